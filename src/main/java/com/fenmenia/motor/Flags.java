package com.fenmenia.motor;

/**
 * Interruptores del dibujo por software. Siguen a MOTOR_CAPAS como las capas
 * (LayerCache): con "no" todo vuelve a pasar por Java2D.
 */
final class Flags {
    /** Composición a mano sobre el raster int (PixelBlitter). */
    static boolean enabled = LayerCache.layersEnabled;
    /** El clima pinta sus partículas directo en los píxeles del cuadro. */
    static boolean drawByHand = LayerCache.layersEnabled;

    private Flags() {
    }
}
