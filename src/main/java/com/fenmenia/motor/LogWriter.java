package com.fenmenia.motor;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Escribe el registro en un archivo en segundo plano.
 *
 * Las líneas se ponen en una cola y un hilo las vuelca al archivo, así
 * ninguna línea hace esperar a quien escribe. Si el programa termina antes,
 * lo que quedó en la cola sin volcar se pierde.
 *
 * El archivo no crece para siempre: pasado un tamaño pasa a una copia
 * vieja aparte.
 */
final class LogWriter {

    /** Tamaño máximo del registro antes de rotarlo (dos millones de bytes). */
    private static final long MAX_BYTES = 2_000_000L;

    private final Path file;
    /**
     * Holds at most 4000 pending lines; log() drops lines while it is full.
     */
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(4_000);

    LogWriter(Path file) {
        this.file = file;
        Thread writer = new Thread(this::writeLoop, "registro");
        writer.setDaemon(true);
        writer.setPriority(Thread.MIN_PRIORITY);
        writer.start();
    }

    private void rotateIfLarge() {
        try {
            if (!Files.exists(file) || Files.size(file) <= MAX_BYTES) return;
            // A name without ".log" maps to itself, so the move leaves the file where it is.
            Path old = file.resolveSibling(file.getFileName().toString().replace(".log", ".viejo.log"));
            Files.move(file, old, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // si no se puede rotar, seguimos agregando al mismo archivo
        }
    }

    private void writeLoop() {
        try {
            Files.createDirectories(file.getParent());
        } catch (Exception ignored) {
            // si no se puede crear la carpeta, se intenta escribir igual
        }
        rotateIfLarge();
        int lines = 0;
        while (true) {
            try {
                String line = queue.take();
                // Size is checked only at start and every 120 lines, so the file can grow past
                // MAX_BYTES in between.
                if (++lines % 120 == 0) rotateIfLarge();
                // The file is reopened for each batch so that writes after a rotation go to a new
                // file. The taken line and everything queued since are written in one open.
                try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    out.write(line);
                    out.newLine();
                    String more;
                    while ((more = queue.poll()) != null) {
                        out.write(more);
                        out.newLine();
                    }
                }
                // While sleeping, lines pile up in the queue and are written as one batch on the
                // next pass.
                Thread.sleep(900); // agrupa las escrituras de casi un segundo
            } catch (InterruptedException stopped) {
                return;
            } catch (Exception ignored) {
                try {
                    Thread.sleep(5_000); // espera antes de volver a intentarlo
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }
    }

    /** Pone una línea en la cola del registro (no espera; si la cola está llena la deja caer). */
    void log(String message) {
        LocalTime now = LocalTime.now();
        queue.offer(String.format("%02d:%02d:%02d %s", now.getHour(), now.getMinute(),
                now.getSecond(), message));
    }
}
