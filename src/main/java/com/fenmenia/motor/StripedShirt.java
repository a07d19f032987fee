/*
 * Holds a shirt's pattern id, base color and up to three stripe colors, and reads and writes them
 * as a pattern byte, base int, count byte and one int per stripe.
 */
package com.fenmenia.motor;

/** Shirt pattern: a base color and up to three stripe colors. */
final class StripedShirt {
    /** Solid kit using the team color. */
    static StripedShirt fromTeam(Team team) {
        // The team color becomes the single stripe, and baseColor stays at its default.
        StripedShirt shirt = new StripedShirt(); shirt.stripeColors = new int[]{team.color}; return shirt;
    }
    static StripedShirt read(ByteReader reader) {
        StripedShirt shirt = new StripedShirt(); shirt.patternId = reader.readByte(); shirt.baseColor = reader.readInt();
        // A count above three is rejected before the array is allocated.
        int i = reader.readByte(); if (i > 3) throw new IllegalStateException("una camiseta con más de tres franjas");
        shirt.stripeColors = new int[i]; for (i = 0; i < shirt.stripeColors.length; i++) shirt.stripeColors[i] = reader.readInt(); return shirt;
    }
    void write(BinaryWriter writer) {
        writer.writeByte(patternId).writeInt(baseColor).writeByte(stripeColors.length);
        for (int c : stripeColors) writer.writeInt(c);
    }
    int patternId, baseColor = 0xFFFFFF; int[] stripeColors = new int[0];
}
