package com.fenmenia.motor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

/**
 * Caché en disco de lo bajado de la web, por dirección: un archivo por URL
 * dentro de la carpeta de los recursos (la del descargador de recursos),
 * así lo ya bajado sirve también sin red.
 */
final class FileCache {

    private FileCache() {}

    /** El archivo de una dirección: su SHA-256 en hexadecimal. */
    static Path fileFor(String url) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte b : hash) name.append(String.format("%02x", b & 0xff));
        return HaxballAssets.cacheDir().resolve("web").resolve(name.toString());
    }

    /** Lo guardado para esa dirección, o null si no hay nada (o no se pudo leer). */
    static byte[] getBytes(String url) {
        try {
            Path file = fileFor(url);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Guarda lo bajado; si no se puede escribir, sigue sin caché. */
    static void putBytes(String url, byte[] data) {
        try {
            Path file = fileFor(url);
            Files.createDirectories(file.getParent());
            HaxballAssets.writeAtomic(file, data);
        } catch (Exception ignored) {
        }
    }
}
