/*
 * Compresses and decompresses byte arrays as raw deflate streams with no zlib header or checksum,
 * so both ends must use this raw mode. deflate drains the compressor in 4 KB chunks; inflate reads
 * in 8 KB chunks and stops at a size cap.
 */
package com.fenmenia.motor;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Deflate sin cabecera (raw), con el Deflater/Inflater del propio JDK. */
final class ZlibCodec {

    private ZlibCodec() {}

    static byte[] deflate(byte[] plain) {
        Deflater compressor = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try {
            compressor.setInput(plain);
            // finish() marks the end of input, so the loop runs until every block, the final one
            // included, has been written out.
            compressor.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(plain.length / 2 + 32);
            byte[] buffer = new byte[4096];
            while (!compressor.finished()) {
                out.write(buffer, 0, compressor.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            compressor.end();
        }
    }

    /** Techo de lo que se va a descomprimir: protege de una bomba comprimida. */
    static final int MAX_INFLATED_SIZE = 32 * 1024 * 1024;

    static byte[] inflate(byte[] packed) {
        Inflater decompressor = new Inflater(true);
        try {
            decompressor.setInput(packed);
            ByteArrayOutputStream out = new ByteArrayOutputStream(packed.length * 4 + 64);
            byte[] buffer = new byte[8192];
            while (!decompressor.finished()) {
                int n = decompressor.inflate(buffer);
                // A truncated stream leaves needsInput true while finished stays false; that case
                // is reported instead of looping again.
                if (n == 0) {
                    // Sin salida: si falta entrada o diccionario, no hay más que sacar.
                    if (decompressor.needsInput() || decompressor.needsDictionary()) {
                        throw new IllegalStateException("no se pudo descomprimir: flujo incompleto");
                    }
                } else {
                    out.write(buffer, 0, n);
                    // The check runs after each write, so the output can pass the cap by up to
                    // 8192 bytes before the exception fires.
                    if (out.size() > MAX_INFLATED_SIZE) {
                        throw new IllegalStateException(
                                "lo comprimido se pasa de " + MAX_INFLATED_SIZE + " bytes al abrirlo");
                    }
                }
            }
            return out.toByteArray();
        } catch (DataFormatException corrupt) {
            // Corrupt data is rethrown as the same unchecked type as the truncation and size
            // errors.
            throw new IllegalStateException("no se pudo descomprimir: " + corrupt.getMessage());
        } finally {
            decompressor.end();
        }
    }
}
