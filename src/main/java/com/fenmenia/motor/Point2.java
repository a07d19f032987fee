package com.fenmenia.motor;

/** Vértice de la cancha, con sus valores por defecto. */
final class Point2 {
    /**
     * Coordinates default to zero; only bCoef and the masks set explicit defaults.
     */
    double x;
    double y;
    double bCoef = 1.0;
    int cMask = CollisionMasks.ALL;
    int cGroup = CollisionMasks.WALL;
}
