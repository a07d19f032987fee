package com.fenmenia.motor;

/**
 * Plain value holder; these defaults apply until a caller overwrites them.
 */
final class BallPhysics {
    double drag;
    double bounce;
    double spin;
    double scale = 1.0;
    int mask = 63;
    int bits = 32;
}
