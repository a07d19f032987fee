package com.fenmenia.motor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;

/**
 * Records a match in progress: the initial state, the actions and the team events,
 * stored as a short header followed by the compressed data.
 */
final class ReplayRecorder {
    /**
     * Written into the header as a long.
     */
    static final int VERSION = 3;

    // Nombre del archivo de repetición con su fecha y hora, como se guarda.
    static String replayFileName(java.time.LocalDateTime ahora) {
        // Minute resolution, so two saves in the same minute share a name and get the suffix
        // below.
        return String.format("HBReplay-%d-%02d-%02d-%02dh%02dm.hbr2",
                ahora.getYear(), ahora.getMonthValue(), ahora.getDayOfMonth(), ahora.getHour(), ahora.getMinute());
    }

    /**
     * Guarda una repetición en la carpeta dada o, si no se da ninguna, en Descargas (Downloads).
     * Si no existe carpeta Descargas, cae a ~/.fenmenia/motor/repeticiones.
     * Ante un choque de nombre agrega " (2)", " (3)", etc.
     * Devuelve la ruta del archivo guardado.
     */
    static Path saveReplay(byte[] datos, Path carpeta) throws Exception {
        if (carpeta == null) {
            carpeta = Paths.get(System.getProperty("user.home"), "Downloads");
            if (!Files.isDirectory(carpeta)) {
                carpeta = Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "repeticiones");
            }
        }
        Files.createDirectories(carpeta);
        String nombre = replayFileName(LocalDateTime.now());
        Path destino = carpeta.resolve(nombre);
        // Tries " (2)" up to " (99)". If all are taken, the last candidate is overwritten by the
        // move.
        for (int n = 2; Files.exists(destino) && n < 100; n++) {
            destino = carpeta.resolve(nombre.replace(".hbr2", " (" + n + ").hbr2"));
        }
        // Primero se escribe a un .tmp y después se mueve al destino.
        Path tmp = destino.resolveSibling(destino.getFileName() + ".tmp");
        // The destination only appears once fully written. A failed write can leave the .tmp file
        // behind.
        Files.write(tmp, datos);
        Files.move(tmp, destino, StandardCopyOption.REPLACE_EXISTING);
        return destino;
    }

    private final BinaryWriter eventBuffer = new BinaryWriter(1000);
    private final BinaryWriter stateBuffer = new BinaryWriter(16384);
    private final long startTime;
    private long lastFrameTime;
    private long lastEventTime;
    private int eventCount;
    int frameCount;

    ReplayRecorder(GameFrame frame, long start) {
        this.startTime = start;
        this.lastFrameTime = start;
        this.lastEventTime = start;
        // The initial state goes first in the state buffer, and the frames follow it.
        frame.write(this.stateBuffer);
        this.eventBuffer.writeInt(0); // event count placeholder
    }

    void recordFrame(long time, Action move) {
        // Times are stored as deltas from the previous frame; the first is measured from the start
        // time.
        this.stateBuffer.writeVarInt(time - this.lastFrameTime);
        this.lastFrameTime = time;
        this.stateBuffer.writeInt(move.target);
        byte[] raw = move.rawBytes;
        // Pre-encoded bytes are copied verbatim instead of being encoded again.
        if (raw != null) this.stateBuffer.writeBytes(raw);
        else move.write(this.stateBuffer);
        ++this.frameCount;
    }

    void recordEvent(long time, Team team) {
        this.eventBuffer.writeVarInt(time - this.lastEventTime);
        this.eventBuffer.writeString(String.valueOf(team.id));
        this.lastEventTime = time;
        ++this.eventCount;
    }

    byte[] toBytes(long end) {
        // Layout before compression: event count, events, then the state buffer. The header
        // "HBR2", version and duration stay uncompressed.
        this.eventBuffer.setInt(0, this.eventCount);
        this.eventBuffer.writeBytes(this.stateBuffer.toByteArray());
        byte[] compressed = ZlibCodec.deflate(this.eventBuffer.toByteArray());
        BinaryWriter out = new BinaryWriter(compressed.length + 32);
        out.writeBytes("HBR2".getBytes(StandardCharsets.US_ASCII));
        out.writeLong(VERSION);
        out.writeLong(end - this.startTime);
        out.writeBytes(compressed);
        return out.toByteArray();
    }
}
