package com.fenmenia.motor;

import java.io.IOException;
import java.io.InputStream;

/** Lectura completa de un flujo, con un techo opcional. */
final class StreamUtils {

    private StreamUtils() {}

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Lee hasta el final; si el flujo trae más de {@code max} bytes, falla en vez de cortarlo. */
    static byte[] readAll(InputStream in, int max) throws IOException {
        byte[] data = in.readNBytes(max + 1);
        if (data.length > max) throw new IOException("el flujo se pasa de " + max + " bytes");
        return data;
    }
}
