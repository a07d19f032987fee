/*
 * Turns lists of layer names into int bit masks and tests whether two bodies' masks let them
 * collide; maskOf ORs one bit per known name, and intersects checks the pair in both directions.
 */
package com.fenmenia.motor;

import java.util.List;

final class CollisionMasks {
    static final int BALL = 1;
    static final int RED = 1 << 1;
    static final int BLUE = 1 << 2;
    static final int RED_KO = 1 << 3;
    static final int BLUE_KO = 1 << 4;
    static final int WALL = 1 << 5;
    static final int KICK = 1 << 6;
    static final int SCORE = 1 << 7;
    /**
     * The four group bits sit at the top of the int, bits 28 to 31; GROUP_3 is 1 << 31, which is
     * Integer.MIN_VALUE, so a mask holding it is negative.
     */
    static final int GROUP_0 = 1 << 28;
    static final int GROUP_1 = 1 << 29;
    static final int GROUP_2 = 1 << 30;
    static final int GROUP_3 = -2147483648;
    /**
     * ALL is 63, the six lowest bits BALL through WALL, so "all" leaves out KICK, SCORE and the
     * groups; SOLIDS is 39, the BALL, RED, BLUE and WALL bits.
     */
    static final int ALL = 63;
    static final int SOLIDS = 39;

    private CollisionMasks() {}

    static int maskOf(Object spec) {
        List<Object> list = Json.asList(spec);
        if (list == null) {
            throw new IllegalArgumentException("Las capas de choque van como una lista");
        }
        int mask = 0;
        for (Object item : list) {
            int bits;
            // Unknown names, including a null entry (String.valueOf gives "null"), add nothing,
            // repeats are harmless, and an empty list yields 0. Example: ["red", "wall", "x"]
            // gives 2 | 32 = 34.
            switch (String.valueOf(item)) {
                case "ball":
                    bits = BALL;
                    break;
                case "red":
                    bits = RED;
                    break;
                case "blue":
                    bits = BLUE;
                    break;
                case "redKO":
                    bits = RED_KO;
                    break;
                case "blueKO":
                    bits = BLUE_KO;
                    break;
                case "wall":
                    bits = WALL;
                    break;
                case "kick":
                    bits = KICK;
                    break;
                case "score":
                    bits = SCORE;
                    break;
                case "c0":
                    bits = GROUP_0;
                    break;
                case "c1":
                    bits = GROUP_1;
                    break;
                case "c2":
                    bits = GROUP_2;
                    break;
                case "c3":
                    bits = GROUP_3;
                    break;
                case "all":
                    bits = ALL;
                    break;
                default:
                    continue;
            }
            mask |= bits;
        }
        return mask;
    }

    /**
     * A red body with bits 2 and mask 33 meets a ball with bits 1: 33 & 1 is nonzero, so the
     * result depends on the ball's mask also holding bit 2.
     */
    static boolean intersects(int maskA, int maskB, int bitsA, int bitsB) {
        return (maskA & bitsB) != 0 && (maskB & bitsA) != 0;
    }
}
