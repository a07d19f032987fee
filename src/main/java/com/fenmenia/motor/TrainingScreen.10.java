package com.fenmenia.motor;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/** Sesión de entrenamiento: circuito, jugadas y el tirador contra el arquero. */
final class TrainingScreen {

    static final String[] difficultyNames = {"FÁCIL", "NORMAL", "DIFÍCIL"};
    private static final int[] difficultyLimits = {16, 9, 3};
    private static final double[] difficultySpeeds = {10, 26, 40};
    static final int GOAL_WIDTH = 18;
    static final int MANO_A_MANO_MODE = 3;
    static final String[] kickKeys = {"", "maquina", "pase", "mano"};
    static final double[] difficultyTimes = {6.2, 7.2, 8.2};
    static final int MATCH_DURATION_SECONDS = 3600;
    static final double defaultScale = 1;
    static final int GOAL_LINE_Y = 110;
    static final double[] speedFactors = {0.9, 1.2, 1.5};
    private static final BasicStroke THIN_STROKE = new BasicStroke(3f);
    private static final BasicStroke thickStroke = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke DASHED_STROKE;
    private static final BasicStroke DOTTED_STROKE;
    static final int LINE_ALPHA = 110;

    final UiPainter hud;
    Mode phase = Mode.ELEGIR;
    int kickKind;
    double farX;
    Match match;
    Leaderboard session;
    boolean finished;
    boolean roundOver;
    int stage = 1;
    private int selectedIndex = -1;
    Outcome outcome;
    boolean deflectable;
    boolean deflected;
    private int bounceCount;
    int deflections;
    int ballsScored;
    int scrollX;
    double aimCenter = 550;
    double goalLeft = -70;
    double goalBottom = 70;
    private double direction = 1.0;
    /** Historial circular de la pelota: x, y, vx, vy. */
    private final double[][] trail = new double[64][4];
    private int trailIndex;
    double aimOffset;
    private double aimY;
    private int iaKickTicks;
    CircuitMap layout = CircuitMap.forLevel(1);
    int pendingCircuit;
    int shotsTaken;
    private boolean checkGoalkeeper;
    boolean autoPlay;
    int currentIndex;
    Routine.Plan currentPlay;
    double selectionPos;
    int hoverShot;
    int[] hitArea;
    int selectedCircuit;
    volatile String statusText;
    private boolean paused;
    private long lastTick2;

    /** Modo de la sesión; la escena dibuja solo lo que corresponde a cada uno. */
    enum Mode { ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA }

    enum Outcome {
        GOL,
        ATAJADA,
        AFUERA,
        TIEMPO,
        ARRASTRE,
        DOBLE,
        FALTA,
        ROBADA,
        PERDIDA,
        CORTADA
    }

    // ── Dibuja la escena según el modo ──
    void paintScene(Graphics2D g2) {
        switch (phase) {
            case IA -> { }
            case JUGADA -> { if (currentPlay != null) currentPlay.draw(g2, hud);}
            case CIRCUITO -> {
                Stroke savedStroke = g2.getStroke();
                // Without a hud, a fixed 34 pt font keeps drawing possible.
                Font mainFont = (hud != null) ? hud.getScaledFont(4, 34.0) : new Font("SansSerif", Font.BOLD, 34);
                Font labelFont = (hud != null) ? hud.getScaledFont(4, 13.0) : new Font("SansSerif", Font.BOLD, 13);

                for (int i = 0; i < layout.defenders.length; i++) {
                    CircuitMap.Defender d = layout.defenders[i];
                    g2.setStroke(DOTTED_STROKE);
                    g2.setColor(new Color(255, 107, 107, 110));
                    g2.draw(new Line2D.Double(d.left, -420, d.left, 420));
                    g2.draw(new Line2D.Double(d.right, -420, d.right, 420));
                    g2.setFont(labelFont);
                    g2.setColor(new Color(255, 200, 200, 170));
                    String tag = (layout.defenders.length == 1)
                            ? "BLOQUE · CUIDADO CON EL DEFENSOR" : "BLOQUE " + (i + 1) + " · DEFENSOR";
                    int tagWidth = g2.getFontMetrics().stringWidth(tag);
                    double centerX = (d.left + d.right) / 2;
                    g2.drawString(tag, (float) (centerX - tagWidth / 2.0), -392f);
                }

                int count = layout.paths.length;
                if (currentIndex < count) {
                    // Only the legs still ahead are drawn, each from a target to the next path.
                    // Math.max keeps a negative currentIndex from indexing below 0.
                    for (int i = Math.max(0, currentIndex); i + 1 < count; i++) {
                        double[] from = targetPosition(i);
                        double[] to = pathPosition(i + 1);
                        g2.setStroke(DASHED_STROKE);
                        g2.setColor(new Color(255, 255, 255, 120));
                        g2.draw(new Line2D.Double(from[0], from[1], to[0], to[1]));
                        drawArrowHead(g2, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2,
                                Math.atan2(to[1] - from[1], to[0] - from[0]), 11, new Color(255, 255, 255, 170));
                    }
                } else {
                    // After the last step, the arrow starts 50 right of the last target at 80% of
                    // its height. It ends at x 544, with y clamped to ±200.
                    double[] last = targetPosition(count - 1);
                    double arrowX = last[0] + 50;
                    double startY = last[1] * 0.8;
                    double goalX = 544;
                    double arrowY = Math.max(-200, Math.min(200, startY));
                    g2.setStroke(thickStroke);
                    g2.setColor(new Color(0, 230, 118, 170));
                    g2.draw(new Line2D.Double(arrowX, startY, goalX, arrowY));
                    drawArrowHead(g2, goalX, arrowY, Math.atan2(arrowY - startY, goalX - arrowX), 16, new Color(0, 230, 118, 220));
                    g2.setFont(labelFont);
                    String label = "¡A TIRAR!";
                    g2.drawString(label, (float) (532 - g2.getFontMetrics().stringWidth(label)), (float) (arrowY - 14));
                }

                for (int i = 0; i < count; i++) {
                    int[] seg = layout.paths[i];
                    boolean isDone = (i < currentIndex);
                    boolean isActive = (i == currentIndex);
                    // seg[0] picks the kind: 0 is a door, 1 is a ring, and any other value is a
                    // station. seg[1] indexes that kind's array.
                    switch (seg[0]) {
                        case 0 -> {
                            double[] door = layout.doors[seg[1]];
                            double size = 84;
                            Rectangle2D.Double doorRect = new Rectangle2D.Double(door[0] - size / 2, door[1] - size / 2, size, size);
                            g2.setColor(isDone ? new Color(140, 150, 168, 70) : (isActive ? new Color(0, 230, 118, 70) : new Color(255, 255, 255, 30)));
                            g2.fill(doorRect);
                            g2.setStroke(isActive ? THIN_STROKE : DOTTED_STROKE);
                            g2.setColor(isDone ? new Color(160, 170, 185, 200) : (isActive ? new Color(0, 230, 118, 255) : new Color(255, 255, 255, 190)));
                            g2.draw(doorRect);
                            g2.setFont(mainFont);
                            String doorText = isDone ? "✓" : String.valueOf(seg[1] + 1);
                            FontMetrics fm = g2.getFontMetrics();
                            g2.setColor(isDone ? new Color(220, 226, 235, 210) : (isActive ? Color.WHITE : new Color(255, 255, 255, 200)));
                            // Shifting down by 0.36 of the ascent roughly centres the text
                            // vertically on the door.
                            g2.drawString(doorText, (float) (door[0] - fm.stringWidth(doorText) / 2.0), (float) (door[1] + fm.getAscent() * 0.36));
                        }
                        case 1 -> {
                            double[] ring = layout.rings[seg[1]];
                            Color color = isDone ? new Color(124, 227, 161, 200) : (isActive ? new Color(255, 231, 124, 255) : new Color(255, 255, 255, 170));
                            // ring[2] is a sign that flips the arc above or below the ring centre.
                            double side = ring[2];
                            Path2D.Double zigZag = new Path2D.Double();
                            zigZag.moveTo(ring[0] - 38, ring[1] + side * 22);
                            zigZag.quadTo(ring[0], ring[1] + side * 48, ring[0] + 38, ring[1] + side * 22);
                            g2.setStroke(thickStroke);
                            g2.setColor(color);
                            g2.draw(zigZag);
                            // The quadratic's end tangent is 2·(38, -26·side), so this angle
                            // points the head along the curve.
                            drawArrowHead(g2, ring[0] + 38, ring[1] + side * 22, Math.atan2(-side * 26, 38), 12, color);
                        }
                        default -> {
                            drawStation(g2, seg[1], isDone, isActive, mainFont, labelFont);
                        }
                    }
                }
                drawTargetZone(g2, currentIndex >= count, labelFont);
                // The loops change the stroke, so the caller's stroke is put back here.
                g2.setStroke(savedStroke);
            }
            default -> drawShotGuide(g2);
        }
    }

    // ── Helpers de estado de juego ──
    void setPosition(double x, double y) {
        Body ball = match.getBall();
        ball.x = x;
        ball.y = y;
        // Placing the ball also stops it.
        ball.vy = 0;
        ball.vx = 0;
    }

    void setPositionVelocity(double x, double y, double speedX, double speedY) {
        Body ball = match.getBall();
        ball.x = x;
        ball.y = y;
        ball.vx = speedX;
        ball.vy = speedY;
    }

    boolean isUnlocked(int index) {
        Routine routine = Routine.forIndex(index);
        Leaderboard.StoreItem item = (session != null) ? session.moveItem(routine.key) : null;
        // A store entry decides unlock state when present. Otherwise only a routine with cost ≤ 0
        // is open.
        return (item != null) ? (item.free || item.owned) : (routine.cost <= 0);
    }

    String priceLabel(int index) {
        Leaderboard.StoreItem item = (session != null)
                ? session.moveItem(Routine.forIndex(index).key) : null;
        double price = (item != null) ? item.price : Routine.forIndex(index).cost;
        return (price <= 0) ? "GRATIS" : Leaderboard.formatCoins(price);
    }

    void moveSelection(int direction) {
        hoverShot = Math.max(0, Math.min(Routine.catalog.length - 1, hoverShot + direction));
    }

    void setSelection(int option) {
        // option is 1-based and clamped into the catalog; getSelection returns it 1-based again.
        int hoverIndex = Math.max(0, Math.min(Routine.catalog.length - 1, option - 1));
        hoverShot = hoverIndex;
        selectionPos = hoverIndex;
    }

    int getSelection() {
        return hoverShot + 1;
    }

    int[] layoutBox(int count, double offset, double step, int baseWidth, int baseHeight, int left, int top) {
        double intValue = (int) Math.max(0L, Math.min(count - 1, Math.round(offset)));
        // The box shrinks 13% per unit between offset and its nearest index, capped at 2.5 units,
        // so it never drops below 67.5%. For offset 1.4 the factor is 0.948.
        double scaleFactor = 1 - Math.min(Math.abs(intValue - offset), 2.5) * 0.13;
        int scaledWidth = toPixel(baseWidth * scaleFactor);
        int scaledHeight = toPixel(baseHeight * scaleFactor);
        int boxX = toPixel(left / 2.0 + intValue * step - scaledWidth / 2.0);
        int boxY = top + (baseHeight - scaledHeight) / 2;
        return new int[]{boxX, boxY, scaledWidth, scaledHeight};
    }

    boolean isHovered() {
        if (hitArea == null || !hud.hasFrame) return false;
        int boxLeft    = hitArea[0];
        int boxTop     = hitArea[1];
        int boxWidth   = hitArea[2];
        int boxHeight  = hitArea[3];
        // The bounds are half-open, so boxes that share an edge never both match.
        return hud.frameX >= boxLeft && hud.frameX < boxLeft + boxWidth
                && hud.frameY >= boxTop   && hud.frameY < boxTop  + boxHeight;
    }

    // ── El arquero reacciona a la pelota con un retraso según la dificultad ──
    int planDefense(Body goalkeeper, int mask) {
        int lookDelay = difficultyLimits[turnLimit()];
        // The trail holds 64 samples and the mask wraps the index, so the keeper sees the ball
        // lookDelay + 1 samples late. With trailIndex 5 and a delay of 9, (5 - 1 - 9) & 63 reads
        // slot 59. Delays must stay below 64, and turnLimit() must return 0 to 2 to index the
        // difficulty arrays.
        double[] snapshot = trail[(trailIndex - 1 - lookDelay) & 63];
        double goalX = snapshot[0];
        double circleY = snapshot[1];
        double circleSlope = snapshot[2];
        double circleRadius = snapshot[3];
        Body ball = match.getBall();
        double zoneCenter = (goalBottom + goalLeft) / 2;
        double zoneHalfWidth = (goalBottom - goalLeft) / 2;
        double homeX = aimCenter - direction * (goalkeeper.radius + 5);
        // Once the shot is decided, the keeper only walks back to its home spot at speed 1.2.
        if (outcome != null) return clearFlag(shotTo(goalkeeper, homeX, zoneCenter, 1.2), mask);
        double distToBall = Math.hypot(ball.x - goalkeeper.x, ball.y - goalkeeper.y);
        double ballSpeed = Math.hypot(ball.vx, ball.vy);
        // For a slow ball near the goal and near the keeper, the keeper plays it directly instead
        // of guarding the angle.
        if (direction * (aimCenter - ball.x) < 150 && distToBall < 70 && ballSpeed < 3.2) {
            // If the keeper is level with or in front of the ball along the attack direction, it
            // runs onto it. It uses toggleFlag only when the gap between the discs is under 4.
            if (direction * (goalkeeper.x - ball.x) > -2) {
                int command = shotTo(goalkeeper, ball.x, ball.y, 2.5);
                if (distToBall - goalkeeper.radius - ball.radius < 4) return toggleFlag(command, mask);
                return clearFlag(command, mask);
            }
            // If the keeper is behind the ball, it first moves to the goal side of it, 8 units
            // clear.
            double tapX = ball.x + direction * (goalkeeper.radius + ball.radius + 8);
            return clearFlag(shotTo(goalkeeper, tapX, ball.y, 2.5), mask);
        }
        // The delayed sample's vx (slot 2) and vy (slot 3) are named circleSlope and circleRadius.
        // If the ball heads toward the goal faster than 0.8, the keeper extrapolates it in a
        // straight line to its stop x. Dividing by vx is safe because its size is above 0.8 here.
        if (direction * circleSlope > 0.8) {
            double stopX = direction * (goalkeeper.x - homeX) < 0 ? goalkeeper.x : homeX;
            double stopY = circleY + circleRadius * Math.max(0, (stopX - goalX) / circleSlope) + aimOffset;
            return clearFlag(shotTo(goalkeeper, stopX, Math.max(goalLeft - 18, Math.min(goalBottom + 18, stopY)), 2.5), mask);
        }
        double normalX = goalX - aimCenter;
        double normalY = circleY - zoneCenter;
        double magnitude = Math.hypot(normalX, normalY);
        // The floor of 1 avoids dividing by zero when the delayed ball sits on aimCenter at the
        // zone's centre height.
        if (magnitude < 1) magnitude = 1;
        // The keeper stands on the line from the goal centre to the ball, at the difficulty speed
        // plus its radius. On NORMAL with radius 15 that is 41 units out.
        double reachDistance = difficultySpeeds[turnLimit()] + goalkeeper.radius;
        double deflectX = aimCenter + normalX / magnitude * reachDistance;
        double deflectY = zoneCenter + normalY / magnitude * reachDistance;
        // The keeper never stands closer than radius + 4 in front of aimCenter.
        if (direction * (aimCenter - deflectX) < goalkeeper.radius + 4)
            deflectX = aimCenter - direction * (goalkeeper.radius + 4);
        deflectY = Math.max(goalLeft - 6, Math.min(goalBottom + 6, deflectY));
        if (Math.abs(deflectY - zoneCenter) > zoneHalfWidth + 6)
            deflectY = zoneCenter + Math.signum(deflectY - zoneCenter) * (zoneHalfWidth + 6);
        return clearFlag(shotTo(goalkeeper, deflectX, deflectY, 2.5), mask);
    }

    // ── El tirador controlado por la IA se acomoda detrás de la pelota y la empuja hacia el objetivo ──
    int planKick(Body kicker, int mask) {
        Body ball = match.getBall();
        // While an outcome or a selection stands, the kicker stays still.
        if (outcome != null || selectedIndex >= 0) return clearFlag(shotTo(kicker, kicker.x, kicker.y, 0), mask);
        if (kickKind == 1 && phase == Mode.ARQUERO) return clearFlag(shotTo(kicker, kicker.x, kicker.y, 0), mask);
        if (kickKind == 1 || kickKind == 2) return decideDefense(kicker, mask);
        // In mode 3, while the ball is short of farX, the kicker waits out iaKickTicks and then
        // aims.
        if (kickKind == 3 && direction * (farX - ball.x) > 0) {
            if (iaKickTicks > 0) {
                --iaKickTicks;
                return clearFlag(shotTo(kicker, kicker.x, kicker.y, 0), mask);
            }
            return clearFlag(aimAt(kicker), mask);
        }
        if (kickKind == 3) return decideDefense(kicker, mask);
        if (iaKickTicks > 0) {
            --iaKickTicks;
            return clearFlag(shotTo(kicker, kicker.x, kicker.y, 0), mask);
        }
        double dx = aimCenter - ball.x;
        double dy = aimY - ball.y;
        double len = Math.hypot(dx, dy);
        double ux = dx / len, uy = dy / len;
        double standOff = ball.radius + kicker.radius + 1.2;
        double targetX = ball.x - ux * standOff;
        double targetY = ball.y - uy * standOff;
        // A projection above -standOff/2 means the kicker is not behind the ball. It circles round
        // on its current side, 40 back and 36 across, so it does not push the ball the wrong way.
        if ((kicker.x - ball.x) * ux + (kicker.y - ball.y) * uy > -standOff * 0.5) {
            // Rodea la pelota por el lado en que ya está
            double side = ((kicker.x - ball.x) * -uy + (kicker.y - ball.y) * ux) >= 0 ? 1 : -1;
            double offset = 36;
            return clearFlag(shotTo(kicker, ball.x - ux * 40 - uy * offset * side,
                    ball.y - uy * 40 + ux * offset * side, 2.5), mask);
        }
        double alignment = Math.hypot(targetX - kicker.x, targetY - kicker.y);

        // The feint happens at most once per shot. aimY is mirrored across the goal centre; with
        // goalLeft -70 and goalBottom 70, an aim of 40 becomes -40. The recursive call ends
        // because deflected is now true.
        if (deflectable && !deflected && alignment < 6) {
            deflected = true;
            deflections++;
            bounceCount = 0;
            double centerY = (goalBottom + goalLeft) / 2;
            aimY = centerY * 2 - aimY;
            scrollX = (aimY > centerY) ? 1 : -1;
            return planKick(kicker, mask);
        }
        // For 16 calls after the feint, the kicker holds 7 units further back before approaching
        // again.
        if (deflected && bounceCount < 16) {
            bounceCount++;
            double spot = standOff + 7;
            return clearFlag(shotTo(kicker, ball.x - ux * spot, ball.y - uy * spot, 2.2), mask);
        }

        // The kicker slows to 0.9 within 12 units and kicks within 3.2.
        int result = shotTo(kicker, targetX, targetY, (alignment < 12 ? 0.9 : 2.5));
        return (alignment < 3.2) ? toggleFlag(result, mask) : clearFlag(result, mask);
    }
}
