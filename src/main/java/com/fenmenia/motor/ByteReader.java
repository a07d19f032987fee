/*
 * Reads big-endian numbers, base-128 VarInts and UTF-8 text from a window of a byte array, moving
 * a cursor forward. Each read first checks through checkAvailable that enough bytes remain before
 * the limit, then advances pos. String readers take a length prefix (VarInt, VarInt plus one, or
 * one unsigned byte) and pass it to readUtf8.
 */
package com.fenmenia.motor;

import java.util.Arrays;

/** Lectura secuencial sobre un {@code byte[]} con posición y límite. */
final class ByteReader {
    private final byte[] data;
    private int pos;
    private final int limit;

    ByteReader(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Reads stay in the range from pos up to limit; limit is exclusive and is not checked against
     * data.length.
     */
    ByteReader(byte[] data, int from, int limit) {
        this.data = data;
        this.pos = from;
        this.limit = limit;
    }

    private void checkAvailable(int bytes) {
        // A negative count is rejected as well, so skip and readBytes never move the cursor
        // backwards.
        if (bytes < 0 || pos + bytes > limit) {
            throw new IllegalStateException("se pidió leer " + bytes + " bytes y quedan " + (limit - pos));
        }
    }

    int remaining() {
        return limit - pos;
    }

    int position() {
        return pos;
    }

    int readUnsignedByte() {
        checkAvailable(1);
        return data[pos++] & 0xFF;
    }

    int readByte() {
        checkAvailable(1);
        return data[pos++];
    }

    int readUnsignedShort() {
        checkAvailable(2);
        int hi = data[pos++] & 0xFF;
        int lo = data[pos++] & 0xFF;
        // High byte first: bytes 0x01 0x02 give 258.
        return (hi << 8) | lo;
    }

    int readShort() {
        // Casting to short sign-extends, so 0xFF 0xFF gives -1 rather than 65535.
        return (short) readUnsignedShort();
    }

    int readInt() {
        checkAvailable(4);
        int b0 = data[pos++] & 0xFF;
        int b1 = data[pos++] & 0xFF;
        int b2 = data[pos++] & 0xFF;
        int b3 = data[pos++] & 0xFF;
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    long readUnsignedInt() {
        // Masking undoes sign extension: bytes FF FF FF FF give 4294967295.
        return readInt() & 0xFFFFFFFFL;
    }

    float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    double readDouble() {
        checkAvailable(8);
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits = (bits << 8) | (data[pos++] & 0xFF);
        }
        return Double.longBitsToDouble(bits);
    }

    /** VarInt base 128; solo cuentan los 5 primeros bytes. */
    int readVarInt() {
        int value = 0;
        int shift = 0;
        int b;
        do {
            b = readUnsignedByte();
            // Each byte adds its low seven bits, lowest group first: 0xAC 0x02 gives 0x2C | (2 <<
            // 7) = 300. Bytes after the fifth are still consumed while their high bit is set, but
            // they add nothing.
            if (shift < 5) {
                value |= (b & 0x7F) << (7 * shift);
            }
            shift++;
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Un tamaño o una cuenta: VarInt, pareja de {@link BinaryWriter#writeVarInt}. */
    int readSize() {
        return readVarInt();
    }

    /** Copia de un tramo absoluto del arreglo, sin mover la posición. */
    byte[] copyRange(int from, int to) {
        // Uses absolute indices and ignores pos and limit.
        return Arrays.copyOfRange(data, from, to);
    }

    byte[] readBytes(int length) {
        checkAvailable(length);
        byte[] out = Arrays.copyOfRange(data, pos, pos + length);
        pos += length;
        return out;
    }

    byte[] readRemaining() {
        return readBytes(limit - pos);
    }

    byte[] readRest() {
        return readRemaining();
    }

    byte[] readBytes() {
        return readRemaining();
    }

    byte[] sliceBytes(int from, int to) {
        return copyRange(from, to);
    }

    void skip(int bytes) {
        checkAvailable(bytes);
        pos += bytes;
    }

    /** Pareja de {@link BinaryWriter#writeLong}: cuatro bytes. */
    long readLong() {
        // The four-byte int is sign-extended to long, so 0xFFFFFFFF gives -1.
        return readInt();
    }

    String readUtf8(int byteLength) {
        checkAvailable(byteLength);
        int end = pos + byteLength;
        StringBuilder sb = new StringBuilder(byteLength);
        while (pos < end) {
            int b0 = data[pos] & 0xFF;
            int cp;
            int extra;
            // The lead byte sets the sequence length, from one to six bytes, and keeps its payload
            // bits.
            if ((b0 & 0x80) == 0) {
                cp = b0;
                extra = 1;
            } else if ((b0 & 0xE0) == 0xC0) {
                cp = b0 & 0x1F;
                extra = 2;
            } else if ((b0 & 0xF0) == 0xE0) {
                cp = b0 & 0x0F;
                extra = 3;
            } else if ((b0 & 0xF8) == 0xF0) {
                cp = b0 & 0x07;
                extra = 4;
            } else if ((b0 & 0xFC) == 0xF8) {
                cp = b0 & 0x03;
                extra = 5;
            } else {
                cp = b0 & 0x01;
                extra = 6;
            }
            // The whole sequence must fit before end, so a length prefix that splits a character
            // throws.
            if (pos + extra > end) {
                throw new IllegalStateException("texto cortado al medio");
            }
            for (int i = 1; i < extra; i++) {
                // Each following byte adds its low six bits: 0xC3 0xA9 gives (0x03 << 6) | 0x29 =
                // 0xE9.
                cp = (cp << 6) | (data[pos + i] & 0x3F);
            }
            pos += extra;
            // Values beyond U+10FFFF are replaced by U+FFFD instead of throwing.
            if (Character.isValidCodePoint(cp)) {
                sb.appendCodePoint(cp);
            } else {
                sb.append('\uFFFD');
            }
        }
        return sb.toString();
    }

    String readString() {
        return readUtf8(readVarInt());
    }

    /** Cadena nullable: VarInt + 1 (0 = null). */
    String readNullableString() {
        int n = readVarInt();
        // A prefix of 0 means null, and n means n - 1 bytes, so an empty string is written as 1.
        return n <= 0 ? null : readUtf8(n - 1);
    }

    /** Cadena con longitud en un byte. */
    String readShortString() {
        return readUtf8(readUnsignedByte());
    }
}
