package com.fenmenia.motor;

/** Física de los jugadores de la cancha. */
final class PlayerPhysics {
    /**
     * Plain mutable defaults; no field here is range-checked or clamped.
     */
    double radius = 15.0, bCoef = 0.5, invMass = 0.5, damping = 0.96, acceleration = 0.1,
            kickingAcceleration = 0.07, kickingDamping = 0.96, kickStrength = 5.0;
    double kickback = 0.0, gravityX = 0.0, gravityY = 0.0;
    int cGroup = 0;
    PlayerPhysics() {}
}
