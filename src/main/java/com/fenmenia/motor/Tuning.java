package com.fenmenia.motor;

/** Tuning values with their defaults. */
final class Tuning {
    /**
     * Offsets default to zero; only scale and the counts set explicit defaults.
     */
    double offsetX;
    double offsetY;
    double scale = 1.0;
    int steps = 63;
    int sampleSize = 32;
}
