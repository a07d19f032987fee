/*
 * Mixes short game effects, a looping crowd bed, match music, looping applause and a downloaded
 * goal sound into one 44100 Hz 16-bit stereo output line. Files are decoded by decode into
 * interleaved stereo float arrays and handed in through load, setTrack, setClap or playGoal.
 * One-shot sounds go onto a bounded queue as segments, while loops are read straight from volatile
 * array fields. A single daemon thread, started by the first sound that needs it, mixes 512 frames
 * at a time: queued segments, then music or crowd, then applause, then master gain and clipping.
 * Crowd level comes from boostCrowd and onGameTick, and music and applause fade with a deadline
 * that each game tick pushes 0.4 s ahead.
 */
package com.fenmenia.motor;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** Mezclador de sonido del partido: efectos de HaxBall, tribuna, música del
 *  partido, aplausos y el sonido de gol de la casa, todo a PCM estéreo de 44100. */
final class SoundEngine {

    /**
     * Indices into SOUND_FILES, effects and effectCounts; playEffect uses them directly, so a
     * value outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    static final int CHAT = 0;
    static final int HIGHLIGHT = 1;
    static final int KICK = 2;
    static final int GOAL = 3;
    static final int JOIN = 4;
    static final int LEAVE = 5;
    /**
     * The order must match the index constants above and the names in statsLines.
     */
    static final String[] SOUND_FILES = {
            "chat.wav", "highlight.wav", "kick.wav", "goal.wav", "join.wav", "leave.wav"};
    static final String CROWD_FILE = "crowd.ogg";
    static final int SAMPLE_RATE = 44100;
    /**
     * Frames per mix block; at 44100 Hz a block lasts about 11.61 ms, which is the step every fade
     * and timer advances by.
     */
    private static final int BLOCK_SIZE = 512;

    // volumen general e interruptores
    volatile double masterVolume = 1.0;
    /**
     * Read once per block by the mixer; false sets the output gain to zero while the thread keeps
     * writing silence, unlike muted.
     */
    volatile boolean masterEnabled = true;
    /**
     * Gates only the chat effect and the reactions; see playEffect and playReaction.
     */
    volatile boolean sfxEnabled = true;
    volatile boolean highlightEnabled = true;
    volatile boolean musicEnabled = true; // tribuna y música del partido
    volatile boolean goalEnabled = true; // sonido de gol de la casa

    /**
     * Fixed at construction; enqueue and startThread return early, so no audio thread or line is
     * ever opened.
     */
    final boolean muted; // si es true, no suena nada
    /**
     * Receives status and error lines and discards them by default; it must be replaced before
     * load or playback for those lines to be seen.
     */
    Consumer<String> logger = line -> {};
    // --- estadísticas del motor ---
    final int[] effectCounts = new int[SOUND_FILES.length];
    volatile int homeGoals;
    volatile String lastGoalFile = "";
    volatile double goalSeconds;

    /** Pico del nivel de tribuna pedido en la sesión. */
    volatile double peakLevel;

    /**
     * Decoded interleaved stereo samples per SOUND_FILES index; an entry stays null when its file
     * is missing or failed, and playEffect then only counts the request.
     */
    private final float[][] effects = new float[SOUND_FILES.length][];
    private volatile float[] crowd;
    private volatile boolean loaded;

    /**
     * Pending one-shot segments, capped at 48 in enqueue. Its monitor also guards targetLevel,
     * holdTimer and smoothedLevel, so boostCrowd and the mixer update the crowd envelope together.
     */
    private final ArrayList<SoundSegment> queue = new ArrayList<>();
    /**
     * Set once and never cleared, so at most one mixer thread is ever created, even after stop or
     * an audio failure.
     */
    private Thread playerThread;
    private volatile boolean running;

    /**
     * Crowd envelope: targetLevel is what boostCrowd asks for, holdTimer the milliseconds it is
     * kept, and smoothedLevel what the mixer actually plays.
     */
    private double targetLevel;
    private double holdTimer;
    private double smoothedLevel;
    /**
     * Read position in the crowd loop; it wraps at the array end.
     */
    private int crowdPos;

    // --- música del partido ---
    private volatile float[] trackLeft;
    private volatile float[] trackRight;
    private volatile float[] trackCenter;
    /** Veces que sonó la pista central. */
    volatile int trackPlays;
    private int trackLeftPos;
    private int trackRightPos;
    volatile double trackVolume = 0.35;
    // --- aplausos ---
    private volatile long activeUntil;
    private double trackLevel;
    private volatile float[] clapSound;
    // tandas de aplausos: playClap las toca en orden
    private volatile float[][] clapFrames;
    private double clapLevel;
    private int clapPos;
    private int clapIndex;
    volatile double crowdVolume = 0.50;
    /** Aplausos sonados. */
    volatile int clapsPlayed;
    /**
     * Decoded goal sounds keyed by URL without its fragment; EMPTY_SAMPLES marks a link that
     * failed, so it is not fetched again.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, float[]> decodeCache =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final float[] EMPTY_SAMPLES = new float[0]; // negativo cacheado (gol que no decodificó)
    /**
     * Built by the first goal download and then reused.
     */
    private java.net.http.HttpClient httpClient; // para bajar el sonido de gol

    SoundEngine(boolean muted) {
        this.muted = muted;
    }

    /** Ganancia de la música: el volumen dado, entre 55 % y 100 % según el
     *  nivel de la tribuna. */
    static double mixGain(double masterVolume, double crowdLevel) {
        // Clamps both inputs to 0..1. For example, volume 0.35 at crowd level 0 gives 0.35 × 0.55
        // ≈ 0.193, and at level 1 it gives 0.35.
        return Math.max(0, Math.min(1, masterVolume))
                * (0.55 + 0.45 * Math.max(0, Math.min(1, crowdLevel)));
    }

    /**
     * Queues samples[start, end) at the given gain and makes sure the mixer runs. Both bounds are
     * clamped to the array and rounded down to even, so a segment never begins on a right-channel
     * value: start 5 and end 7 become 4..6. Empty ranges are dropped.
     */
    private void enqueue(float[] samples, int start, int end, float gain) {
        if (muted || samples == null) return;
        SoundSegment s = new SoundSegment();
        s.samples = samples;
        s.start = Math.max(0, start) & ~1; // cuadrar a estéreo completo
        s.end = Math.min(samples.length, end) & ~1;
        s.gain = gain;
        if (s.start >= s.end) return;
        synchronized (queue) {
            if (queue.size() < 48) queue.add(s); // cola llena: el sonido se descarta
        }
        startThread();
    }

    /**
     * Synchronized so two callers cannot both see playerThread as null and start two mixers.
     */
    private synchronized void startThread() {
        if (muted || playerThread != null) return;
        running = true;
        playerThread = new Thread(this::runAudio, "sonido");
        playerThread.setDaemon(true);
        playerThread.setPriority(Thread.MAX_PRIORITY - 1);
        playerThread.start();
    }

    private void runAudio() {
        SourceDataLine line = null;
        try {
            AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
            line = AudioSystem.getSourceDataLine(format);
            // Line buffer of 512 × 4 × 4 = 8192 bytes: 2048 frames, or four mix blocks (about 46
            // ms). write blocks while the buffer is full, which paces the loop to real time.
            line.open(format, BLOCK_SIZE * 4 * 4);
            line.start();

            // 1024 interleaved floats make 512 stereo frames; out holds them as 2048 little-endian
            // 16-bit bytes.
            float[] block = new float[BLOCK_SIZE * 2];
            byte[] out = new byte[block.length * 2];
            double hold = 1000.0 * BLOCK_SIZE / SAMPLE_RATE; // milisegundos por bloque
            // Per-block smoothing factor of about 0.017 for an 11.61 ms block, so smoothedLevel
            // closes roughly 1.7 % of its gap to targetLevel each block.
            double alpha = 1 - Math.pow(0.975, hold / 17.0);
            while (running) {
                Arrays.fill(block, 0f);
                // Volatile arrays are copied to locals once per block, so a swap during mixing
                // cannot mix two different arrays in one block.
                float[] crowdSample = crowd;
                double crowdNow;
                synchronized (queue) {
                    // Walks backwards so that removing a finished segment by index does not skip
                    // the next one. Each segment adds at most one block; a shorter tail leaves the
                    // rest of the block untouched.
                    for (int i = queue.size() - 1; i >= 0; i--) {
                        SoundSegment s = queue.get(i);
                        int n = Math.min(block.length, s.end - s.start);
                        for (int j = 0; j < n; j++) block[j] += s.samples[s.start + j] * s.gain;
                        s.start += n;
                        if (s.start >= s.end) queue.remove(i);
                    }
                    smoothedLevel += (targetLevel - smoothedLevel) * alpha;
                    // The 166.7 ms hold set by boostCrowd runs out on about the 15th block; the
                    // target then drops to 0 and the level decays.
                    holdTimer -= hold;
                    if (holdTimer <= 0) { holdTimer = 0; targetLevel = 0; }
                    // Snaps the end of the decay to silence instead of letting it creep toward
                    // zero indefinitely.
                    if (targetLevel <= 0 && smoothedLevel < 0.05) smoothedLevel = 0;
                    crowdNow = musicEnabled ? smoothedLevel : 0;
                }
                // --- la música del partido: fuera del candado; si hay pistas,
                //     la tribuna se calla ---
                float[] tLeft = trackLeft;
                float[] tRight = trackRight;
                boolean hasEntry = musicEnabled && (tLeft != null || tRight != null);
                boolean pinned = hasEntry && System.nanoTime() < activeUntil; // ¿sigue activo el partido?
                // Each block closes 11.61 / 1500 ≈ 0.77 % of the gap, which gives a time constant
                // of about 1.5 s.
                trackLevel += ((pinned ? 1.0 : 0.0) - trackLevel) * (hold / 1500.0); // fundido de segundo y medio
                if (trackLevel < 0.001 && !pinned) trackLevel = 0;
                if (hasEntry) {
                    // Even though the crowd bed itself is silenced below, the crowd level still
                    // shapes the music loudness through mixGain.
                    float g = (float) (trackLevel * mixGain(trackVolume, crowdNow));
                    if (g > 0) {
                        // The left and right tracks are each full interleaved arrays added over
                        // the whole block, so both sound together, each looping at its own length.
                        if (tLeft != null)
                            for (int i = 0; i < block.length; i++) {
                                if (trackLeftPos >= tLeft.length) trackLeftPos = 0;
                                block[i] += tLeft[trackLeftPos++] * g;
                            }
                        if (tRight != null)
                            for (int i = 0; i < block.length; i++) {
                                if (trackRightPos >= tRight.length) trackRightPos = 0;
                                block[i] += tRight[trackRightPos++] * g;
                            }
                    }
                    crowdNow = 0;
                }
                // --- aplausos en bucle mientras el partido sigue activo ---
                float[] clap = clapSound;
                // Applause ignores musicEnabled; it follows only the activeUntil deadline and
                // crowdVolume.
                boolean clapNow = clap != null && System.nanoTime() < activeUntil;
                clapLevel += ((clapNow ? 1.0 : 0.0) - clapLevel) * (hold / 2000.0); // fundido de dos segundos
                if (clapLevel < 0.001 && !clapNow) clapLevel = 0;
                if (clap != null && clapLevel > 0) {
                    float g = (float) (clapLevel * Math.max(0, Math.min(1, crowdVolume)));
                    for (int i = 0; i < block.length; i++) {
                        if (clapPos >= clap.length) clapPos = 0;
                        block[i] += clap[clapPos++] * g;
                    }
                }
                // Skipped while music is present, because crowdNow was zeroed above.
                if (crowdSample != null && crowdSample.length > 1 && crowdNow > 0) {
                    for (int i = 0; i < block.length; i++) {
                        block[i] += crowdSample[crowdPos] * (float) crowdNow;
                        crowdPos = crowdPos + 1 >= crowdSample.length ? 0 : crowdPos + 1;
                    }
                }
                // Master gain is applied after all sources are summed, so the sum can exceed 1 and
                // is clipped below.
                float master = masterEnabled ? (float) Math.max(0, Math.min(1, masterVolume)) : 0;
                for (int i = 0; i < block.length; i++) {
                    float v = block[i] * master;
                    // Hard clip to the 16-bit range; for example, 0.5 becomes 16383 and 1.2
                    // becomes 32767.
                    int s = v > 1 ? Short.MAX_VALUE : v < -1 ? Short.MIN_VALUE : (int) (v * 32767f);
                    // The low byte comes first, matching the little-endian format opened above.
                    out[i * 2] = (byte) s;
                    out[i * 2 + 1] = (byte) (s >> 8);
                }
                line.write(out, 0, out.length);
            }
        } catch (Throwable t) {
            // Any failure ends the thread; because playerThread stays set, no new thread is
            // started afterwards.
            logger.accept("[sonido] no hay salida de audio: " + NetErrors.describe(t)); // el juego sigue mudo
        } finally {
            if (line != null) {
                try {
                    line.close();
                } catch (Throwable ignored) {
                    // un fallo al cerrar la línea se ignora
                }
            }
        }
    }

    // --- decodificación a PCM float estéreo de 44100 ---

    /** Duración en segundos del audio decodificado. */
    static double durationSeconds(byte[] file) throws Exception {
        // Decodes the whole file to measure it; 88200 interleaved values are 44100 frames, which
        // is 1.0 s.
        return decode(file).length / 2.0 / SAMPLE_RATE; // intercalado estéreo
    }

    /**
     * Chooses the decoder by magic bytes, either an Ogg page header or a RIFF header; anything
     * else goes to the MP3 path, which throws if it finds no frames. Each path returns interleaved
     * stereo floats at SAMPLE_RATE.
     */
    static float[] decode(byte[] file) throws Exception {
        if (file.length > 4 && file[0] == 'O' && file[1] == 'g' && file[2] == 'g' && file[3] == 'S')
            return decodeOgg(file);
        if (file.length > 12 && file[0] == 'R' && file[1] == 'I' && file[2] == 'F' && file[3] == 'F')
            return decodeWav(file);
        return decodeMp3(file); // lo demás se prueba como MP3
    }

    /**
     * Vorbis decoding with the JOgg/JOrbis classes. It feeds the sync layer 4096 bytes at a time
     * and reads the three header packets. It then pulls PCM per channel into growable buffers
     * until an end-of-stream page or the end of the input.
     */
    private static float[] decodeOgg(byte[] file) throws Exception {
        SyncState oy = new SyncState();
        StreamState os = new StreamState();
        Page og = new Page();
        Packet op = new Packet();
        Info vi = new Info();
        Comment vc = new Comment();
        DspState vd = new DspState();
        Block vb = new Block(vd);
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(file);

        oy.init();
        int index = oy.buffer(4096);
        // read returns -1 at the end of the input; the clamp keeps wrote from ever getting a
        // negative count.
        oy.wrote(Math.max(0, in.read(oy.data, index, 4096)));
        if (oy.pageout(og) != 1) throw new IllegalStateException("no es un OGG");
        os.init(og.serialno());
        vi.init();
        vc.init();
        if (os.pagein(og) < 0 || os.packetout(op) != 1 || vi.synthesis_headerin(vc, op) < 0)
            throw new IllegalStateException("no es un OGG de audio (Vorbis)");
        // las otras dos cabeceras del estándar
        for (int headers = 0; headers < 2; ) {
            // A result of 0 means more bytes are needed; the loop refills and retries until both
            // remaining headers are read, which may take several pages.
            int res = oy.pageout(og);
            if (res == 0) {
                index = oy.buffer(4096);
                int got = in.read(oy.data, index, 4096);
                if (got <= 0 && headers < 2) throw new IllegalStateException("OGG cortado");
                oy.wrote(Math.max(0, got));
                continue;
            }
            if (res == 1) {
                os.pagein(og);
                while (headers < 2 && (res = os.packetout(op)) != 0) {
                    if (res == -1) throw new IllegalStateException("OGG roto");
                    vi.synthesis_headerin(vc, op);
                    headers++;
                }
            }
        }
        // Decoder state can only be set up once all three headers are in vi.
        vd.synthesis_init(vi);
        vb.init(vd);

        GrowableSamples[] channels = new GrowableSamples[vi.channels];
        for (int c = 0; c < channels.length; c++) channels[c] = new GrowableSamples();
        float[][][] pcm = new float[1][][];
        // For each channel, info receives the offset of the first new sample inside pcm[0][c].
        int[] info = new int[channels.length];
        boolean eos = false;
        while (!eos) {
            int res = oy.pageout(og);
            if (res == 0) {
                index = oy.buffer(4096);
                int n = in.read(oy.data, index, 4096);
                if (n <= 0) break;
                oy.wrote(n);
                continue;
            }
            if (res == -1) continue; // página dañada: se sigue
            os.pagein(og);
            while ((res = os.packetout(op)) != 0) {
                if (res == -1) continue;
                // A packet that fails synthesis is not fed to the decoder, but the PCM already
                // pending is still drained.
                if (vb.synthesis(op) == 0) vd.synthesis_blockin(vb);
                int samples;
                while ((samples = vd.synthesis_pcmout(pcm, info)) > 0) {
                    for (int c = 0; c < channels.length; c++) {
                        float[] chan = pcm[0][c];
                        int offset = info[c];
                        for (int i = 0; i < samples; i++) channels[c].add(chan[offset + i]);
                    }
                    // Marks the samples as consumed, so the next pcmout returns only new ones.
                    vd.synthesis_read(samples);
                }
            }
            if (og.eos() != 0) eos = true;
        }
        float[][] chans = new float[channels.length][];
        for (int c = 0; c < chans.length; c++) chans[c] = channels[c].samples;
        // The frame count comes from channel 0, and resample ignores any channel beyond the first
        // two.
        return resample(chans, channels[0].length, vi.rate);
    }

    private static float[] decodeWav(byte[] file) throws Exception {
        // Asks AudioSystem for 16-bit signed little-endian data at the original rate and channel
        // count, so the loop below handles just one layout.
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(new java.io.ByteArrayInputStream(file));
             AudioInputStream pcm = AudioSystem.getAudioInputStream(
                     new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, raw.getFormat().getSampleRate(),
                             16, raw.getFormat().getChannels(), raw.getFormat().getChannels() * 2,
                             raw.getFormat().getSampleRate(), false), raw)) {
            AudioFormat format = raw.getFormat();
            byte[] data = StreamUtils.readAll(pcm);
            int channels = format.getChannels();
            int frames = data.length / 2 / channels;
            float[][] planar = new float[channels][frames];
            for (int i = 0; i < frames; i++)
                for (int c = 0; c < channels; c++) {
                    int offset = (i * channels + c) * 2;
                    // Frame i, channel c starts at byte (i × channels + c) × 2; for example, frame
                    // 3, channel 1 of 2 starts at byte 14. The low byte is masked, the high byte
                    // keeps its sign, and the result is scaled by 1/32768.
                    planar[c][i] = (short) ((data[offset] & 0xff) | (data[offset + 1] << 8)) / 32768f;
                }
            return resample(planar, frames, format.getSampleRate());
        }
    }

    /**
     * Linear interpolation to SAMPLE_RATE, interleaved as stereo, with mono copied to both sides.
     * For example, 22050 frames at 22050 Hz give 44100 output frames with step 0.5, so output
     * frame 1 lies halfway between source frames 0 and 1. Returns an empty array when there are no
     * frames or channels.
     */
    private static float[] resample(float[][] planar, int frames, double sourceRate) {
        if (frames <= 0 || planar.length == 0) return new float[0];
        float[] left = planar[0];
        float[] right = planar.length > 1 ? planar[1] : left;
        // Rounding down keeps i × step below frames, so base never passes the last source frame.
        int target = (int) Math.floor(frames * (double) SAMPLE_RATE / sourceRate); // nada de pasarse del final
        float[] out = new float[target * 2];
        double step = sourceRate / SAMPLE_RATE;
        for (int i = 0; i < target; i++) {
            double position = i * step;
            int base = (int) position;
            // On the last source frame next equals base, so that value is held.
            int next = Math.min(frames - 1, base + 1);
            float fraction = (float) (position - base);
            out[i * 2] = left[base] + (left[next] - left[base]) * fraction;
            out[i * 2 + 1] = right[base] + (right[next] - right[base]) * fraction;
        }
        return out;
    }

    /** MP3 → PCM estéreo 44100: se arma el buffer entero y se remuestrea de una vez. */
    private static float[] decodeMp3(byte[] file) throws Exception {
        Bitstream bitstream = new Bitstream(new java.io.ByteArrayInputStream(file));
        Decoder decoder = new Decoder();
        GrowableSamples left = new GrowableSamples();
        GrowableSamples right = new GrowableSamples();
        int rate = 0;
        try {
            // Each frame decodes to interleaved shorts; the rate kept is the one reported for the
            // last frame.
            for (Header header; (header = bitstream.readFrame()) != null; ) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                short[] s = buffer.getBuffer();
                int n = buffer.getBufferLength();
                int ch = buffer.getChannelCount();
                rate = buffer.getSampleFrequency();
                for (int i = 0; i + ch <= n; i += ch) {
                    left.add(s[i] / 32768f);
                    right.add((ch > 1 ? s[i + 1] : s[i]) / 32768f);
                }
                bitstream.closeFrame();
            }
        } finally {
            try { bitstream.close(); } catch (Exception ignored) {}
        }
        // No decoded frame means the input was not MP3 either, which is how unknown formats get
        // rejected.
        if (rate == 0 || left.length == 0)
            throw new IllegalStateException("no es un audio que se pueda leer (MP3, OGG o WAV)");
        return resample(new float[][]{left.samples, right.samples}, left.length, rate);
    }

    /**
     * Append-only float list that starts with 65536 slots and doubles when full; only the first
     * length values of samples are valid.
     */
    private static final class GrowableSamples {
        float[] samples = new float[65536];
        int length;

        void add(float v) {
            if (length == samples.length) samples = Arrays.copyOf(samples, length * 2);
            samples[length++] = v;
        }
    }

    /** Idempotente. Con archivos rotos los omite y sigue con el resto. */
    synchronized void load(java.nio.file.Path dir) {
        if (loaded) return;
        int good = 0;
        for (int i = 0; i < SOUND_FILES.length; i++) {
            try {
                if (effects[i] == null) {
                    java.nio.file.Path file = dir.resolve(SOUND_FILES[i]);
                    if (!Files.isRegularFile(file)) continue;
                    effects[i] = decode(Files.readAllBytes(file));
                }
            } catch (Throwable t) {
                logger.accept("[sonido] no se pudo leer " + SOUND_FILES[i] + ": " + NetErrors.describe(t));
                continue;
            }
            good++;
        }
        try {
            java.nio.file.Path tribuna = dir.resolve(CROWD_FILE);
            if (crowd == null && Files.isRegularFile(tribuna)) crowd = decode(Files.readAllBytes(tribuna));
        } catch (Throwable t) {
            logger.accept("[sonido] no se pudo leer la tribuna: " + NetErrors.describe(t));
        }
        loaded = good == SOUND_FILES.length;
        logger.accept("[sonido] sonidos de HaxBall: " + good + " de " + SOUND_FILES.length
                + " · tribuna: " + (crowd != null ? "sí" : "no"));
    }

    boolean isLoaded() {
        return loaded;
    }

    /** El aplauso en bucle y las tandas sueltas (o null). Enciende el motor si
     *  hay aplauso. */
    void setClap(float[] samples, float[][] frames) {
        // An empty or one-value array counts as none.
        clapSound = (samples == null || samples.length <= 1) ? null : samples;
        // clapIndex is not reset, so a new set of frames continues the rotation where the old one
        // stopped.
        clapFrames = frames;
        clapPos = 0;
        if (clapSound != null) startThread();
    }

    boolean hasClap() { return clapSound != null; }

    /** La siguiente tanda, en orden, algo más fuerte que el aplauso en bucle. */
    void playClap() {
        // Cycles through frames in order; clapIndex 5 with 3 frames picks frame 2. The gain is
        // crowdVolume × 1.4 capped at 1, so 0.5 gives 0.7 and anything from about 0.72 gives 1. It
        // does not depend on activeUntil.
        float[][] frames = clapFrames;
        if (frames == null || frames.length == 0) return;
        clapsPlayed++;
        float[] wav = frames[clapIndex++ % frames.length];
        enqueue(wav, 0, wav.length,
                (float) Math.min(1, Math.max(0, Math.min(1, crowdVolume)) * 1.4));
    }

    /** Las pistas de música (o null): izquierda, derecha y una central que se
     *  toca aparte. Enciende el motor si hay izquierda o derecha. */
    void setTrack(float[] left, float[] right, float[] center) {
        // Arrays of length 0 or 1 count as absent, as in setClap.
        trackLeft = (left == null || left.length <= 1) ? null : left;
        trackRight = (right == null || right.length <= 1) ? null : right;
        trackCenter = (center == null || center.length <= 1) ? null : center;
        if (trackLeft != null || trackRight != null) startThread();
    }

    /** Toca la pista central una vez, si hay música de partido. */
    void playTrack() {
        // The centre track is queued as a one-shot at trackVolume × 1.8 capped at 1 (0.35 gives
        // 0.63), on top of the looping side tracks.
        float[] center = trackCenter;
        if (center == null || !musicEnabled || !hasTrack()) return;
        trackPlays++;
        enqueue(center, 0, center.length,
                (float) Math.min(1, Math.max(0, Math.min(1, trackVolume)) * 1.8));
    }

    boolean hasTrack() {
        return trackLeft != null || trackRight != null;
    }

    boolean hasCrowd() {
        return crowd != null;
    }

    void playEffect(int index) {
        // Only chat and highlight have their own switches. The other effects are silenced only by
        // master or muted.
        if (index == CHAT && !sfxEnabled) return;
        if (index == HIGHLIGHT && !highlightEnabled) return;
        // Counted even when the effect file is missing, so statsLines reflects requests rather
        // than sounds heard.
        effectCounts[index]++;
        float[] effect = effects[index];
        if (effect != null) enqueue(effect, 0, effect.length, 1f);
    }

    /** Con mención suena el resaltado (si está activo); si no, el chat. */
    void playChatOrHighlight(boolean mention) {
        // When there is a mention but the highlight is off, the call falls through to the chat
        // sound.
        if (mention && highlightEnabled) {
            playEffect(HIGHLIGHT);
            return;
        }
        if (!sfxEnabled) return;
        effectCounts[CHAT]++;
        float[] effect = effects[CHAT];
        if (effect != null) enqueue(effect, 0, effect.length, 1f);
    }

    /** Botón 1: chat, botón 2: resaltado; solo si los efectos están activos. */
    void playReaction(int button) {
        if (!sfxEnabled) return;
        // Both buttons depend on sfxEnabled, so button 2 stays silent when effects are off even if
        // highlightEnabled is true. Other buttons are ignored and not counted.
        int index = button == 1 ? CHAT : button == 2 ? HIGHLIGHT : -1;
        if (index < 0) return;
        effectCounts[index]++;
        float[] effect = effects[index];
        if (effect != null) enqueue(effect, 0, effect.length, 1f);
    }

    /** Sube la tribuna al nivel pedido y lo mantiene un sexto de segundo. */
    void boostCrowd(double level) {
        // peakLevel only records the highest level requested; it does not affect mixing.
        if (level > peakLevel) peakLevel = level;
        synchronized (queue) {
            // A new call replaces the target, even with a lower level, and restarts the hold.
            targetLevel = level;
            holdTimer = 1000.0 / 6.0; // milisegundos
        }
        // Without a crowd loop the mixer is not started by this call.
        if (crowd != null) {
            startThread(); // no-op si el motor está mudo
        }
    }

    /** Mantiene la música y los aplausos 0,4 s más. */
    void extendActive() {
        // onGameTick sets the same deadline; calls must keep arriving at least every 0.4 s to keep
        // music and applause up.
        activeUntil = System.nanoTime() + 400_000_000L;
    }

    /** Por tick del partido: sube la tribuna en el saque y cuando la pelota
     *  pasa al último jugador del equipo contrario. */
    void onGameTick(GameFrame state) {
        // Every tick that has a match pushes activeUntil forward, even outside play.
        Match match = state == null ? null : state.match;
        if (match == null) return;
        activeUntil = System.nanoTime() + 400_000_000L;
        if (match.state == Match.STATE_GOAL) {
            // In the goal state the crowd is raised to full only once the countdown has reached
            // zero.
            if (match.countdown <= 0) boostCrowd(1.0);
            return;
        }
        if (match.state != Match.STATE_PLAYING) return;
        Body ball = match.getBall();
        Body nearRed = null, lastRed = null, nearBlue = null, lastBlue = null;
        double bestRed = 0, bestBlue = 0;
        // For each team, finds the disc nearest the ball by squared distance and the last
        // defender; players without a disc or on another team are skipped.
        for (int i = 0; i < state.players.size(); i++) {
            Player player = state.players.get(i);
            Body disc = player.body;
            if (disc == null) continue;
            double dx = disc.x - ball.x, dy = disc.y - ball.y;
            double dist2 = dx * dx + dy * dy;
            if (player.team == Team.ROJO) {
                // The last defender: red keeps its disc with the smallest x, blue the one with the
                // largest x.
                if (lastRed == null || lastRed.x > disc.x) lastRed = disc;
                if (nearRed == null || dist2 < bestRed) { bestRed = dist2; nearRed = disc; }
            } else if (player.team == Team.AZUL) {
                if (lastBlue == null || lastBlue.x < disc.x) lastBlue = disc;
                if (nearBlue == null || dist2 < bestBlue) { bestBlue = dist2; nearBlue = disc; }
            }
        }
        // Both teams need at least one disc. nearRed and nearBlue are set alongside lastRed and
        // lastBlue, so they are non-null here.
        if (lastBlue == null || lastRed == null || match.countdown > 0) return;
        // la pelota y el más cercano de un equipo ya pasaron al último del otro
        if (nearRed.x > lastBlue.x && ball.x > lastBlue.x && ball.x > 20.0) boostCrowd(0.3);
        if (nearBlue.x < lastRed.x && ball.x < lastRed.x && ball.x < -20.0) boostCrowd(0.3);
    }

    // ---- sonido de gol de la casa ----------------------------------------

    /** Baja (o saca de caché) el sonido de gol y lo toca en un hilo aparte,
     *  recortado entre startSec y endSec (endSec negativo: hasta el final). */
    void playGoal(String url, double volume, double startSec, double endSec) {
        // If the goal switch is off or the URL is null or empty, nothing plays.
        if (!goalEnabled || url == null || url.isEmpty()) return;
        // The fragment after '#' is dropped, so links that differ only there share one cache
        // entry.
        String file = url.split("#")[0];
        // Download and decoding run off the caller's thread, and each call gets its own daemon
        // thread.
        Thread worker = new Thread(() -> {
            try {
                // Lookup order: decoded samples in memory, then raw bytes from FileCache, then
                // HTTP.
                float[] samples = decodeCache.get(file);
                if (samples == null) {
                    byte[] bytes = FileCache.getBytes(file);
                    if (bytes != null) {
                        // caché en disco
                        samples = decode(bytes);
                        decodeCache.put(file, samples);
                    }
                }
                if (samples == null) {
                    if (httpClient == null)
                        httpClient = java.net.http.HttpClient.newBuilder()
                                .version(java.net.http.HttpClient.Version.HTTP_1_1)
                                .connectTimeout(java.time.Duration.ofSeconds(8))
                                .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
                                .build();
                    java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(
                                    java.net.URI.create(file)).timeout(java.time.Duration.ofSeconds(12))
                            .header("User-Agent", "MotorFenmeNia/0.5").GET().build();
                    java.net.http.HttpResponse<byte[]> response =
                            httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
                    // 200 and 206 are accepted; any other status is a failure and ends up cached
                    // as EMPTY_SAMPLES below.
                    if (response.statusCode() != 200 && response.statusCode() != 206)
                        throw new IllegalStateException("la web contestó " + response.statusCode());
                    // Bodies over 4,000,000 bytes are refused before decoding.
                    if (response.body().length > 4_000_000)
                        throw new IllegalStateException("llegó algo demasiado grande");
                    samples = decode(response.body());
                    decodeCache.put(file, samples);
                    // Only bytes that decoded into sound are written to the disk cache.
                    if (samples != EMPTY_SAMPLES && samples.length > 0)
                        FileCache.putBytes(file, response.body()); // de acá en más, offline también
                }
                if (samples == EMPTY_SAMPLES || samples.length == 0) return;
                // Converts seconds to interleaved values: 1.5 s gives (int) 66150 × 2 = 132300,
                // which is always even.
                int start = (int) (Math.max(0, startSec) * SAMPLE_RATE) * 2; // en muestras intercaladas
                int end = endSec < 0 ? samples.length
                        : Math.min(samples.length, (int) (endSec * SAMPLE_RATE) * 2);
                // An empty or inverted range, such as a startSec past the end, falls back to the
                // whole clip.
                if (start >= end) { start = 0; end = samples.length; }
                homeGoals++;
                lastGoalFile = file;
                goalSeconds = (end - start) / 2.0 / SAMPLE_RATE;
                // Logs the URL from its last "/api/" onward, or the whole URL when it has none.
                logger.accept(String.format(java.util.Locale.ROOT,
                        "[sonido] gol de la casa: %.2f s de %s", goalSeconds,
                        file.substring(Math.max(0, file.lastIndexOf("/api/")))));
                enqueue(samples, start, end, (float) Math.max(0, Math.min(1, volume)));
            } catch (Throwable t) {
                // putIfAbsent leaves in place an entry already stored for this URL.
                decodeCache.putIfAbsent(file, EMPTY_SAMPLES); // no reintentar un enlace roto
                logger.accept("[sonido] el sonido de gol no se pudo tocar: " + NetErrors.describe(t));
            }
        }, "sonido-de-gol");
        worker.setDaemon(true);
        worker.start();
    }

    void stop() {
        // The mixer finishes its current block, leaves the loop and closes the line; since
        // playerThread stays set, later sounds do not start a new thread.
        running = false;
    }

    /** Contadores de sonidos, como líneas nombre=valor. */
    java.util.List<String> statsLines() {
        // The names follow SOUND_FILES order, and the last line adds the goal-sound count.
        java.util.List<String> lines = new java.util.ArrayList<>();
        String[] names = {"chat", "resaltado", "patada", "gol", "entra", "sale"};
        for (int i = 0; i < effectCounts.length; i++)
            lines.add(names[i] + "=" + effectCounts[i]);
        lines.add("deLaCasa=" + homeGoals);
        return lines;
    }

    /**
     * One queued one-shot sound; start advances by up to one block per mix pass, and the segment
     * is removed once start reaches end.
     */
    private static final class SoundSegment {
        float[] samples;
        int start;
        int end;
        float gain;
    }
}
