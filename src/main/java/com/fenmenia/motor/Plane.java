package com.fenmenia.motor;

/**
 * Plain value holder; these defaults apply until a caller overwrites them.
 */
final class Plane {
    double normalX;
    double normalY;
    double dist;
    double bCoef = 1.0;
    int cMask = 63;
    int cGroup = 32;
}
