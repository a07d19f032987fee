/*
 * A court plane for the physics step, with default bounce and collision masks.
 */
package com.fenmenia.motor;

final class Plane {
    double normalX;
    double normalY;
    double dist;
    double bCoef = 1.0;
    int cMask = CollisionMasks.ALL;
    int cGroup = CollisionMasks.WALL;
}
