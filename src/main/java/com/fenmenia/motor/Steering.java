/*
 * Turns a wish to reach, circle or kick the ball into a four-bit direction code for a body.
 * edgeCode and edgeCodeAt compare a desired velocity with the current one; steerAround picks a
 * detour point when the body is on the wrong side. steerToward and chooseMove choose the approach,
 * using puntaTiro for the kick direction and hasClearLine to decide on FLAG_SPECIAL.
 */
package com.fenmenia.motor;

final class Steering {
    /**
     * Bit 30 lies above the four direction bits, so both can share one int.
     */
    static final int FLAG_SPECIAL = 1 << 30;
    static final double MAX_SPEED = 2.4;

    private Steering() {
    }

    // Direction bits: 8 for +x, 4 for -x, 2 for +y, 1 for -y.
    static int edgeCode(Body body, double targetX, double targetY, double maxVel) {
        // Desired velocity is 0.14 of the offset, clamped to ±maxVel; a bit is set only when it
        // differs from the current velocity by more than 0.05. Example: a target 50 to the right
        // with vx 0 gives 7, clamped to 2.6, so bit 8.
        double desVx = Math.max(-maxVel, Math.min(maxVel, (targetX - body.x) * 0.14));
        double desVy = Math.max(-maxVel, Math.min(maxVel, (targetY - body.y) * 0.14));
        double dx = desVx - body.vx;
        double dy = desVy - body.vy;
        int code = 0;
        if (dx > 0.05) {
            code |= 8;
        } else if (dx < -0.05) {
            code |= 4;
        }
        if (dy > 0.05) {
            code |= 2;
        } else if (dy < -0.05) {
            code |= 1;
        }
        return code;
    }

    static int edgeCodeAt(Body body, double desVx, double desVy) {
        double dx = desVx - body.vx;
        double dy = desVy - body.vy;
        int code = 0;
        if (dx > 0.05) {
            code |= 8;
        } else if (dx < -0.05) {
            code |= 4;
        }
        if (dy > 0.05) {
            code |= 2;
        } else if (dy < -0.05) {
            code |= 1;
        }
        return code;
    }

    static int steerAround(Body body, double cx, double cy,
                                   double dx, double dy, double offset) {
        // (tx, ty) is (dx, dy) turned a quarter turn, flipped to the body's side, with a tie going
        // to +1.
        double tx = -dy;
        double ty = dx;
        double side = (body.x - cx) * tx + (body.y - cy) * ty >= 0 ? 1 : -1;
        tx *= side;
        ty *= side;

        double along = (body.x - cx) * dx + (body.y - cy) * dy;
        // A body ahead of the center along the push direction goes offset + 26 to the side;
        // otherwise to a point offset + 16 behind and 12 aside.
        if (along > 0) {
            double detour = offset + 26;
            return edgeCode(body, cx + tx * detour - 6 * dx, cy + ty * detour - 6 * dy, 2.6);
        }
        double back = offset + 16;
        return edgeCode(body, cx - dx * back + 12 * tx, cy - dy * back + 12 * ty, 2.6);
    }

    static int steerToward(Match match, Body body, double goalX, double goalY, double speed) {
        Body ball = match.getBall();
        double sx = goalX - ball.x;
        double sy = goalY - ball.y;
        double sd = Math.max(1e-9, Math.hypot(sx, sy));
        sx /= sd;
        sy /= sd;

        // At 100 units with speed 3, 0.03 per unit gives 3, capped by kickV = min(2.7, MAX_SPEED)
        // = 2.4.
        double kickV = Math.min(speed * 0.9, MAX_SPEED);
        double tvx = sx * Math.min(kickV, Math.max(0.8, sd * 0.03));
        double tvy = sy * Math.min(kickV, Math.max(0.8, sd * 0.03));
        double dvx = tvx - ball.vx;
        double dvy = tvy - ball.vy;
        // Away from that velocity, the push follows the change still needed, whose length is at
        // least 0.25 so the division never sees zero.
        boolean nearProj = Math.hypot(dvx, dvy) < 0.25;
        if (!nearProj) {
            sx = dvx / Math.hypot(dvx, dvy);
            sy = dvy / Math.hypot(dvx, dvy);
        }

        double approachDist = ball.radius + body.radius + 1.2;
        if ((body.x - ball.x) * sx + (body.y - ball.y) * sy > -approachDist * 0.5) {
            return steerAround(body, ball.x + ball.vx * 4, ball.y + ball.vy * 4,
                    sx, sy, approachDist);
        }

        // True when the body sits more than 12 units off the push line sideways.
        boolean behindBall = Math.abs((body.x - ball.x) * -sy
                + (body.y - ball.y) * sx) > 12;
        double off = behindBall ? approachDist + 4 : approachDist - 1.5;
        double ax = ball.x - sx * off + ball.vx * 3;
        double ay = ball.y - sy * off + ball.vy * 3;
        // More than 10 units beyond contact, eight more ticks of ball travel are added as lead.
        if (Math.hypot(body.x - ball.x, body.y - ball.y) - approachDist > 10) {
            return edgeCode(body, ax + ball.vx * 8, ay + ball.vy * 8, 2.7);
        }
        double look = behindBall ? 0 : (nearProj ? 0.3 : 0.9);
        // Up close, velocity mixes the ball's, a lead along the push and 0.18 of the gap, scaled
        // down to maxV.
        double lx = ball.vx + sx * look + (ax - body.x) * 0.18;
        double ly = ball.vy + sy * look + (ay - body.y) * 0.18;
        double maxV = behindBall ? 2.6 : speed;
        double len = Math.hypot(lx, ly);
        if (len > maxV) {
            double scale = maxV / len;
            lx *= scale;
            ly *= scale;
        }
        return edgeCodeAt(body, lx, ly);
    }

    static double[] puntaTiro(Match match, double bx, double by,
                              double vx, double vy, double xGoal, double yGoal) {
        double vKick = match.court.playerPhysics.kickStrength * match.getBall().mass;
        double dx = xGoal - bx;
        double dy = yGoal - by;
        double dist = Math.max(1e-9, Math.hypot(dx, dy));
        dx /= dist;
        dy /= dist;
        // The kick cancels the sideways part and spends the rest of vKick toward the goal.
        // Example: direction (1, 0), velocity (0, 0.5), vKick 1 gives (0.866, -0.5).
        double dot = vx * dx + vy * dy;
        double px = vx - dot * dx;
        double py = vy - dot * dy;
        double mor = Math.sqrt(Math.max(0, vKick * vKick - px * px - py * py));
        double px2 = mor * dx - px;
        double py2 = mor * dy - py;
        double mp = Math.hypot(px2, py2);
        if (mp < 1e-9) {
            return new double[] {dx, dy};
        }
        return new double[] {px2 / mp, py2 / mp};
    }

    static boolean hasClearLine(Match match, Body body, double px, double py,
                                double xGoal, double yGoal) {
        Body ball = match.getBall();
        double bx = ball.x - body.x;
        double by = ball.y - body.y;
        double sb = Math.hypot(bx, by);
        // Only a body within 4 units of touching the ball can have a clear line.
        if (sb < 1e-9 || sb - ball.radius - body.radius >= 4) {
            return false;
        }
        double vKick = match.court.playerPhysics.kickStrength * ball.mass;
        double tx = ball.vx + bx / sb * vKick;
        double ty = ball.vy + by / sb * vKick;
        double st = Math.hypot(tx, ty);
        double lx = px - ball.x;
        double ly = py - ball.y;
        if (tx * lx + ty * ly <= 0) {
            return false;
        }
        // Past |xGoal| - 1 the crossing y must lie within yGoal - 18; a zero tx fails first, so
        // the divisor is nonzero.
        if (!Double.isNaN(xGoal) && Math.abs(px) >= Math.abs(xGoal) - 1) {
            if (tx * Math.signum(xGoal) <= 0) {
                return false;
            }
            return Math.abs(ball.y + ty * (xGoal - ball.x) / tx) < yGoal - 18;
        }
        double desviacion = Math.abs(tx * ly - ty * lx) / st;
        double dist = Math.hypot(lx, ly);
        boolean aBalon = ball.vx * ball.vx + ball.vy * ball.vy > 0.36;
        // At 200 units the margin is 45 for a ball moving faster than 0.6 (50 clamped) and 15
        // otherwise.
        double margen = aBalon ? Math.max(18, Math.min(45, dist * 0.25))
                               : Math.max(12, Math.min(30, dist * 0.075));
        return desviacion <= margen;
    }

    static int chooseMove(Match match, Body body, double goalX, double goalY,
                          boolean defending, double xGoal, double yGoal) {
        Body ball = match.getBall();
        double bw = ball.vx * ball.vx + ball.vy * ball.vy;
        double standoff = ball.radius + body.radius + 1.2;

        if (bw < 0.36) {
            double vx = goalX - ball.x;
            double vy = goalY - ball.y;
            double vd = Math.max(1e-9, Math.hypot(vx, vy));
            vx /= vd;
            vy /= vd;
            if ((body.x - ball.x) * vx + (body.y - ball.y) * vy
                    > -standoff * 0.5) {
                return steerAround(body, ball.x, ball.y, vx, vy, standoff);
            }
            // Defending stands 1.5 inside contact distance, attacking 9 beyond; within 12 units
            // the cap drops to 1.4.
            double off = defending ? standoff - 1.5 : standoff + 9;
            double ax = ball.x - vx * off + ball.vx * 5;
            double ay = ball.y - vy * off + ball.vy * 5;
            double farAtras = Math.hypot(ax - body.x, ay - body.y);
            int code = edgeCode(body, ax, ay, farAtras < 12 ? 1.4 : 2.6);
            if (defending && farAtras < 6
                    && hasClearLine(match, body, goalX, goalY, xGoal, yGoal)) {
                code |= FLAG_SPECIAL;
            }
            return code;
        }

        double dAB = Math.hypot(ball.x - body.x, ball.y - body.y);
        // One tick per 3.5 units beyond standoff + 4, at most 22: 60 units with standoff 20 gives
        // 10, each scaling velocity by ball.bounce.
        int ticks = (int) Math.min(22, Math.max(0, dAB - standoff - 4) / 3.5);
        double px = ball.x;
        double py = ball.y;
        double pvx = ball.vx;
        double pvy = ball.vy;
        for (int q = 0; q < ticks; q++) {
            px += pvx;
            py += pvy;
            double roz = ball.bounce;
            pvx *= roz;
            pvy *= roz;
        }
        double[] shot = puntaTiro(match, px, py, pvx, pvy, goalX, goalY);
        double shx = shot[0];
        double shy = shot[1];
        // The detour needs the wrong side and a ball within 70 units; otherwise the body heads
        // standoff + 0.8 behind the predicted point.
        if ((body.x - px) * shx + (body.y - py) * shy > -standoff * 0.5
                && dAB < 70) {
            return steerAround(body, px, py, shx, shy, standoff);
        }
        int code = edgeCode(body, px - shx * (standoff + 0.8),
                                   py - shy * (standoff + 0.8), 2.7);
        if (defending && hasClearLine(match, body, goalX, goalY, xGoal, yGoal)) {
            code |= FLAG_SPECIAL;
        }
        return code;
    }
}
