/*
 * Tests the sound engine's decoders and mixing, and the asset downloader's cache. TestMixers is a
 * MixerProvider whose proxied lines block in open until a latch is released and copy every write
 * into a shared buffer. The mixing test queues two effects, releases the latch and compares the
 * first written block with the decoded samples summed by hand. The downloader test points
 * HaxballAssets at a stub server under a temporary user.home. It loads once from the network and
 * then again from the cache it filled, and restores the static URL and home afterwards.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.jupiter.api.Test;

/** The sound engine's decoders and mixer, and the assets downloader against the stand-in. */
public class SoundAssetsTest {

    /** An audio output for the test (registered in META-INF/services): keeps what the engine writes. */
    public static final class TestMixers extends MixerProvider {
        /**
         * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
         */
        static final Mixer.Info INFO = new Mixer.Info("prueba", "motor", "salida de prueba", "1") {};
        /**
         * Static, so the test reads what the engine's audio thread wrote. Writers and readers both
         * lock on it.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        static final CountDownLatch opened = new CountDownLatch(1);

        @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[]{INFO}; }

        @Override public Mixer getMixer(Mixer.Info info) { return fake(Mixer.class); }

        @SuppressWarnings("unchecked")
        static <T> T fake(Class<T> type) {
            // One dynamic proxy serves both the Mixer and the SourceDataLine, answering by method
            // name. Unlisted methods return 0 or false for primitive results, because a null
            // returned for a primitive type makes the proxy throw.
            return (T) Proxy.newProxyInstance(TestMixers.class.getClassLoader(), new Class<?>[]{type}, (self, m, args) -> {
                switch (m.getName()) {
                    case "isLineSupported": return true;
                    case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
                    case "getMixerInfo": return INFO;
                    case "getLine": return fake(SourceDataLine.class);
                    // open holds the line for up to 10 seconds until the test counts down. This
                    // guarantees both effects are queued before any audio is written, so the first
                    // block contains both.
                    case "open": opened.await(10, TimeUnit.SECONDS); return null; // hasta que la cola esté lista
                    case "write":
                        synchronized (written) { written.write((byte[]) args[0], (int) args[1], (int) args[2]); }
                        // The 2 ms pause paces the writes, and returning the requested length
                        // reports every byte as accepted.
                        Thread.sleep(2);
                        return args[2];
                    // Identity is the only meaningful equality for a proxy.
                    case "equals": return self == args[0];
                    default:
                        Class<?> r = m.getReturnType();
                        if (r == boolean.class) return false;
                        if (r == int.class) return 0;
                        if (r == long.class) return 0L;
                        return r == float.class ? (Object) 0f : null;
                }
            });
        }
    }

    private static byte[] resource(String name) throws Exception {
        return SoundAssetsTest.class.getResourceAsStream("/sonidos/" + name).readAllBytes();
    }

    @Test
    void soundEngineDecodesAWavAndAnOggAndMixesThem() throws Exception {
        // tono.wav: 0.1 s mono 22050 Hz; tono.ogg: 0.2 s stereo 22050 Hz (sox and oggenc)
        byte[] wav = resource("tono.wav"), ogg = resource("tono.ogg");
        // The decoded float samples are the reference the mixed output is checked against.
        float[] kick = SoundEngine.decode(wav), goal = SoundEngine.decode(ogg);
        assertEquals(0.1, SoundEngine.durationSeconds(wav), 0.005);
        assertEquals(0.2, SoundEngine.durationSeconds(ogg), 0.015); // sin recortar al granulepos final
        Path dir = Files.createTempDirectory("sonidos");
        Files.write(dir.resolve("kick.wav"), wav);
        Files.write(dir.resolve("goal.wav"), ogg); // el formato sale de la firma, no del nombre
        // Names the provider class in the system property so AudioSystem takes its SourceDataLine
        // from TestMixers.
        System.setProperty("javax.sound.sampled.SourceDataLine", TestMixers.class.getName());
        SoundEngine engine = new SoundEngine(false);
        try {
            engine.load(dir);
            engine.playEffect(SoundEngine.KICK);
            engine.playEffect(SoundEngine.GOAL);
            // Released only after both playEffect calls, matching the wait in open.
            TestMixers.opened.countDown();
            // Waits up to 10 seconds for 4096 bytes, which covers the 1024 16-bit samples checked
            // below.
            long until = System.currentTimeMillis() + 10_000;
            while (TestMixers.written.size() < 4096 && System.currentTimeMillis() < until) Thread.sleep(10);
        } finally {
            engine.stop();
            System.clearProperty("javax.sound.sampled.SourceDataLine");
        }
        byte[] out;
        synchronized (TestMixers.written) { out = TestMixers.written.toByteArray(); }
        assertTrue(out.length >= 4096, "el motor no escribió audio");
        // Each effect is counted once, so the sum is 2.
        assertEquals(2, engine.effectCounts[SoundEngine.KICK] + engine.effectCounts[SoundEngine.GOAL]);
        // first block: both sounds added sample by sample, to 16-bit little-endian
        for (int i = 0; i < 1024; i++) {
            // Rebuilds a little-endian 16-bit sample. The low byte is masked to 0..255 and the
            // high byte keeps its sign through the shift; bytes 0x00, 0x80 give -32768.
            int got = (short) ((out[i * 2] & 0xff) | (out[i * 2 + 1] << 8));
            float v = kick[i] + goal[i];
            // Clamps the sum to the 16-bit range. For example, 1.2 gives 32767, and 0.5 gives
            // 16383 because 0.5 times 32767 is 16383.5 and the cast truncates. A difference of 1
            // is allowed.
            int want = v > 1 ? Short.MAX_VALUE : v < -1 ? Short.MIN_VALUE : (int) (v * 32767f);
            assertEquals(want, got, 1, "muestra " + i);
        }
    }

    @Test
    void assetsDownloaderFillsItsCacheFromTheStandInAndReadsItBack() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Same single-file launch as the relay tests; the stub's first output line is its base
        // URL.
        Process stub = new ProcessBuilder(java, "stubs/RecursosStub.java", "0").redirectErrorStream(true).start();
        String home = System.getProperty("user.home");
        try {
            String base = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            assertTrue(base != null && base.startsWith("http://127.0.0.1:"), "el sustituto dijo: " + base);
            // A temporary home gives the assets an empty cache directory, so the first load has to
            // download.
            System.setProperty("user.home", Files.createTempDirectory("casa").toString());
            HaxballAssets.BASE_URL = base;

            // Nothing is cached yet, so no flags are available. The latch is released by the first
            // line the loader logs.
            HaxballAssets fresh = HaxballAssets.create();
            assertEquals(0, fresh.flagCount());
            CountDownLatch done = new CountDownLatch(1);
            fresh.logger = line -> done.countDown();
            fresh.startLoading(true);
            assertTrue(done.await(30, TimeUnit.SECONDS));
            assertEquals("recién bajados", fresh.status);

            // A second instance created after the download reads the filled cache: 60 flags, and
            // both images present.
            HaxballAssets cached = HaxballAssets.create();
            assertEquals(60, cached.flagCount());
            assertNotNull(cached.grass);
            assertNotNull(cached.typing);
            SoundEngine sounds = new SoundEngine(true);
            sounds.load(HaxballAssets.cacheDir());
            // The sound engine loads the same cache directory the downloader filled, including the
            // crowd sound.
            assertTrue(sounds.isLoaded() && sounds.hasCrowd());
            CountDownLatch again = new CountDownLatch(1);
            cached.logger = line -> again.countDown();
            // Loading with false reports that it used the saved copy instead of downloading again.
            cached.startLoading(false);
            assertTrue(again.await(10, TimeUnit.SECONDS));
            assertEquals("de lo guardado", cached.status);
        } finally {
            stub.destroy();
            System.setProperty("user.home", home);
            // Restores BASE_URL from baseUrl() because the field is static and was overwritten
            // above.
            HaxballAssets.BASE_URL = HaxballAssets.baseUrl();
        }
    }
}
