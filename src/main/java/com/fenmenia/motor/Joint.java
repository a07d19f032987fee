/*
 * Solves one distance constraint between two bodies, picked by index in the body list: it pulls
 * positions and velocities back into the allowed length range, or applies a spring impulse when
 * strength is finite.
 */
package com.fenmenia.motor;

import java.util.List;

/** Keeps two bodies within a distance range, either rigidly or as a spring. */
final class Joint {
    int d0, d1, color = 0; double minLength = 100.0, maxLength = 100.0, strength = Double.POSITIVE_INFINITY;
    /** Impulse solver with mass-weighted correction and optional finite spring force. */
    void solve(List<Body> bodies) {
        Body a = d0 < bodies.size() ? bodies.get(d0) : null, b = d1 < bodies.size() ? bodies.get(d1) : null;
        if (a == null || b == null) return;
        double dx = a.x - b.x, dy = a.y - b.y, distance = Math.sqrt(dx * dx + dy * dy);
        if (0 >= distance) return;
        double nx = dx / distance, ny = dy / distance, ratio = a.mass / (a.mass + b.mass);
        // A NaN ratio means both masses are zero, so the correction splits evenly.
        if (ratio != ratio) ratio = .5;
        double target, error, allowed;
        // Equal limits make a rigid rod (allowed 0). Allowed 1 or -1 marks a joint that is too
        // short or too long, and lengths inside the range need no work.
        if (minLength >= maxLength) { target = minLength; error = target - distance; allowed = 0; }
        else if (distance <= minLength) { target = minLength; error = target - distance; allowed = 1; }
        else {
            if (!(distance >= maxLength)) return;
            target = maxLength; error = target - distance; allowed = -1;
        }
        // A finite strength applies only a mass-scaled velocity impulse, without position
        // correction.
        if (!Double.isInfinite(strength) && !Double.isNaN(strength)) {
            double impulse = strength * error * 0.5; double ix = nx * impulse, iy = ny * impulse;
            a.vx += ix * a.mass; a.vy += iy * a.mass; b.vx -= ix * b.mass; b.vy -= iy * b.mass; return;
        }
        // With equal masses, limits of 100 and a distance of 110, error is -10 and each body moves
        // 2.5 toward the other, so one solve leaves 105.
        double correction = error * ratio; a.x += nx * correction * 0.5; a.y += ny * correction * 0.5;
        correction = error - correction; b.x -= nx * correction * 0.5; b.y -= ny * correction * 0.5;
        double separating;
        // Velocity is changed only when it does not already carry the pair back toward the range;
        // a rigid joint is always corrected.
        if (!(0 >= (separating = nx * (a.vx - b.vx) + ny * (a.vy - b.vy)) * allowed)) return;
        double impulse = separating * ratio; a.vx -= nx * impulse; a.vy -= ny * impulse;
        separating -= impulse; b.vx += nx * separating; b.vy += ny * separating;
    }
}
