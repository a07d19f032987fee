package com.fenmenia.motor;

/** Car handling configuration. */
final class CarTuning {
    /**
     * Plain mutable defaults; no field here is range-checked or clamped.
     */
    double topSpeed = 15.0, steeringGrip = 0.5, brakeGrip = 0.5, airDrag = 0.96, rollingResistance = 0.1,
            slipFriction = 0.07, lateralDamping = 0.96, downforce = 5.0;
    double targetSpeed = 0.0, targetSteer = 0.0, throttleInput = 0.0;
    int gearIndex = 0;
    CarTuning() {}
}
