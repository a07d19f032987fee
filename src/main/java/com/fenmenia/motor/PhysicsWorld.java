package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;

/** 2D physics world of circular bodies with plane, segment and point colliders. */
final class PhysicsWorld {
    final List<Body> bodies = new ArrayList<>();
    List<Point2> vertexes = new ArrayList<>(); List<Segment> segments = new ArrayList<>();
    List<Plane> planes = new ArrayList<>(); List<Joint> joints = new ArrayList<>();

    /** Advances the world by dt. */
    void step(double dt) {
        Body body, other;
        for (int i = 0; i < bodies.size(); i++) {
            // Position moves with the old velocity; velocity then gains accel (not scaled by dt)
            // and is multiplied by bounce.
            body = bodies.get(i); body.x += body.vx * dt; body.y += body.vy * dt;
            body.vx = (body.vx + body.accelX) * body.bounce; body.vy = (body.vy + body.accelY) * body.bounce;
        }
        // Each pair is visited once, with j > i.
        for (int i = 0, last = bodies.size(); i < last; i++) {
            body = bodies.get(i);
            // Pair collision; Body.collideWith owns the momentum exchange.
            for (int j = i + 1; j < last; j++) {
                other = bodies.get(j);
                // Both category/mask filters must accept the pair.
                if ((other.categoryBits & body.maskBits) == 0 || (other.maskBits & body.categoryBits) == 0) continue;
                body.collideWith(other);
            }
            // Massless bodies skip the static colliders.
            if (0 == body.mass) continue;
            // One-sided separator: push the body back, and stop a penetrating velocity.
            for (int j = 0; j < planes.size(); j++) {
                Plane plane = planes.get(j);
                if ((plane.cMask & body.maskBits) == 0 || (plane.cGroup & body.categoryBits) == 0) continue;
                // (normalX, normalY) is the plane normal and dist its offset; positive depth
                // means the circle crosses the plane.
                double depth = plane.dist - (plane.normalX * body.x + plane.normalY * body.y) + body.radius;
                if (0 < depth) {
                    body.x += plane.normalX * depth; body.y += plane.normalY * depth;
                    double dn = body.vx * plane.normalX + body.vy * plane.normalY;
                    // Inward normal speed is reversed by friction * bCoef; at 0.5 an inward 10
                    // leaves outward 5.
                    if (0 > dn) { dn *= body.friction * plane.bCoef + 1; body.vx -= plane.normalX * dn; body.vy -= plane.normalY * dn; }
                }
            }
            // Static segments.
            for (int j = 0; j < segments.size(); j++) {
                Segment edge = segments.get(j);
                if ((edge.cMask & body.maskBits) != 0 && (edge.cGroup & body.categoryBits) != 0) body.collideWithEdge(edge);
            }
            // Static point: push the body out to its radius and remove the inward velocity.
            for (int j = 0; j < vertexes.size(); j++) {
                Point2 circle = vertexes.get(j);
                if ((circle.cMask & body.maskBits) == 0 || (circle.cGroup & body.categoryBits) == 0) continue;
                double nx = body.x - circle.x, ny = body.y - circle.y, d2 = nx * nx + ny * ny;
                // d2 of 0 is skipped because the push direction is undefined.
                if (0 < d2 && d2 <= body.radius * body.radius) {
                    double dist = Math.sqrt(d2); nx /= dist; ny /= dist;
                    double overlap = body.radius - dist; body.x += nx * overlap; body.y += ny * overlap;
                    double dn = nx * body.vx + ny * body.vy; if (0 > dn) {
                        dn *= body.friction * circle.bCoef + 1;
                        body.vx -= nx * dn; body.vy -= ny * dn;
                    }
                }
            }
        }
        // Distance constraints run twice, after motion and collisions.
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < joints.size(); i++) joints.get(i).solve(bodies);
    }
}
