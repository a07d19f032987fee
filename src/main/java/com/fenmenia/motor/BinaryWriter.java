/*
 * Accumulates bytes in a growable array: fixed-width integers go most significant byte first,
 * floating values go through their raw IEEE 754 bits, and strings go as UTF-8 after a length
 * prefix. Each append method calls ensureCapacity before storing and then advances count, so count
 * is both the data size and the next write position. The patch methods overwrite earlier bytes
 * without moving count. toByteArray returns a copy trimmed to count.
 */
package com.fenmenia.motor;

import java.util.Arrays;

/**
 * Escritor binario pequeño y autocontenido: enteros big-endian, flotantes
 * en formato IEEE 754, y textos UTF-8 con prefijo de tamaño.
 */
final class BinaryWriter {
    /**
     * The array is usually longer than the data; only the first count bytes are meaningful.
     */
    private byte[] buffer;
    private int count;

    BinaryWriter() {
        this(64);
    }

    BinaryWriter(int capacity) {
        // The floor of 8 means even new BinaryWriter(0) starts with room for one double.
        buffer = new byte[Math.max(8, capacity)];
    }

    private void ensureCapacity(int additional) {
        if (count + additional > buffer.length) {
            // Growth doubles the array, or jumps straight to the needed size when one write
            // exceeds double. For example, length 64 with count 60 and 100 more bytes needed grows
            // to 160.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + additional));
        }
    }

    int size() {
        return count;
    }

    int position() {
        return count;
    }

    /**
     * Counts the encoded bytes without encoding, so a length prefix can be written before the
     * text. A valid surrogate pair counts 4 and skips its second char. A lone surrogate counts 3,
     * which matches what writeUtf8 emits for it. For example, "aé€" gives 1+2+3 = 6.
     */
    static int utf8Length(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(i + 1))) {
                length += 4;
                i++;
            } else {
                length += c < 0x80 ? 1 : (c < 0x800 ? 2 : 3);
            }
        }
        return length;
    }

    private void writeUtf8(String text) {
        // Reserves the exact byte count up front, so the loop can store without checking per byte.
        ensureCapacity(utf8Length(text));
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                buffer[count++] = (byte) c;
            } else if (c < 0x800) {
                buffer[count++] = (byte) (0xC0 | (c >> 6));
                buffer[count++] = (byte) (0x80 | (c & 0x3F));
            } else if (Character.isHighSurrogate(c) && i + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(i + 1))) {
                // The pre-increment consumes the low surrogate, so the loop does not encode it a
                // second time.
                int cp = Character.toCodePoint(c, text.charAt(++i));
                buffer[count++] = (byte) (0xF0 | (cp >> 18));
                buffer[count++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
                buffer[count++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
                buffer[count++] = (byte) (0x80 | (cp & 0x3F));
            } else {
                // The three-byte form covers every other char below 0x10000, including unpaired
                // surrogates.
                buffer[count++] = (byte) (0xE0 | (c >> 12));
                buffer[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                buffer[count++] = (byte) (0x80 | (c & 0x3F));
            }
        }
    }

    BinaryWriter writeByte(int value) {
        ensureCapacity(1);
        buffer[count++] = (byte) value;
        return this;
    }

    BinaryWriter writeShort(int value) {
        ensureCapacity(2);
        buffer[count++] = (byte) (value >>> 8);
        buffer[count++] = (byte) value;
        return this;
    }

    BinaryWriter writeInt(int value) {
        ensureCapacity(4);
        buffer[count++] = (byte) (value >>> 24);
        buffer[count++] = (byte) (value >>> 16);
        buffer[count++] = (byte) (value >>> 8);
        buffer[count++] = (byte) value;
        return this;
    }

    BinaryWriter writeLong(long value) {
        return writeInt((int) value);
    }

    BinaryWriter writeFloat(float value) {
        return writeInt(Float.floatToRawIntBits(value));
    }

    /**
     * Stores eight bytes, highest first, shifting from 56 down to 0.
     */
    BinaryWriter writeDouble(double value) {
        long v = Double.doubleToRawLongBits(value);
        ensureCapacity(8);
        for (int shift = 56; shift >= 0; shift -= 8) {
            buffer[count++] = (byte) (v >>> shift);
        }
        return this;
    }

    BinaryWriter writeBytes(byte[] data) {
        return writeBytes(data, 0, data.length);
    }

    BinaryWriter writeBytes(byte[] data, int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
        return this;
    }

    /**
     * Overwrites two bytes at index without growing the array or moving count, so index+1 must
     * already lie inside the buffer.
     */
    BinaryWriter patchShort(int index, int value) {
        buffer[index] = (byte) (value >>> 8);
        buffer[index + 1] = (byte) value;
        return this;
    }

    /** Reescribe cuatro bytes ya escritos, big-endian. */
    BinaryWriter setInt(int index, int value) {
        // The upper 16 bits go at index and the lower 16 at index+2, giving the same layout as
        // writeInt.
        patchShort(index, value >>> 16);
        return patchShort(index + 2, value);
    }

    /**
     * Stores seven bits per byte, lowest group first, with the high bit set on every byte except
     * the last. Masking to 32 bits turns negatives into large unsigned values, which need at most
     * five bytes, the amount reserved. For example, 300 becomes 0xAC 0x02.
     */
    BinaryWriter writeVarInt(long value) {
        long v = value & 0xFFFFFFFFL;
        ensureCapacity(5);
        while (v >= 0x80) {
            buffer[count++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buffer[count++] = (byte) v;
        return this;
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count.
     */
    BinaryWriter writeString(String value) {
        writeVarInt(utf8Length(value));
        writeUtf8(value);
        return this;
    }

    /**
     * Zero is reserved for null, so a non-null string stores its length plus one. An empty string
     * therefore writes 1, which keeps it distinct from null.
     */
    BinaryWriter writeNullableString(String value) {
        if (value == null) {
            return writeVarInt(0);
        }
        writeVarInt(1 + utf8Length(value));
        writeUtf8(value);
        return this;
    }

    byte[] toByteArray() {
        return Arrays.copyOf(buffer, count);
    }
}
