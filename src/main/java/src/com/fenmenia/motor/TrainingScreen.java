package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

// This file holds one section of the TrainingScreen class: the training card and
// leaderboard drawing, the date formatting, the circuit purchase, and the shot-defence logic.
// Members declared in other sections that this code uses:
//   void showToast(String message)
//   static String shotId(int id)
//   private int toggleFlag(int index, int flag)
//   private int clearFlag(int index, int flag)
//   int shotTo(Disc target, double x, double y, double speed)
//   void drawPanel(Graphics2D g, int x, int y, int w, int h, double s, boolean highlighted)
//   void drawIcon(Graphics2D g, int icon, int centerX, int y, double s, Color color)
//   String fitText(Graphics2D g, Font font, String text, int maxWidth)
final class TrainingScreen {
    enum Mode { ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA }

    enum Outcome { GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA, ROBADA, PERDIDA, CORTADA }

    static final String[] difficultyNames = { "FÁCIL", "NORMAL", "DIFÍCIL" };
    private static final int[] difficultyLimits = { 16, 9, 3 };
    // Nombre interno de cada modalidad, usado en la clave de la tabla.
    static final String[] kickKeys = { "", "maquina", "pase", "mano" };
    static final int GOAL_LINE_Y = 110;
    static final double[] speedFactors = { 0.9, 1.2, 1.5 };
    static final double[] aimSpeeds;
    static final Color textColor;
    static final Color labelColor;
    static final Color accentColor;
    static final Color highlightColor;
    static final Color bestTimeColor;
    static final Color HIGHLIGHT_COLOR;
    static final Color[] colorsBlue;
    static final Color[] buyColors;
    static final Color[] topColors;
    static final Color[] colorsWhites;
    private static final Color silverColor;
    private static final Color bronzeColor;

    final Renderer hud;
    int difficulty = 1;
    int kickKind, level = 1;
    private final Map<String, Integer> bestScores = new HashMap<>();
    boolean autoPlay;
    Match match;

    Leaderboard session;
    boolean started;
    boolean paused;
    int frame;

    private int hoveredIndex = -1;

    Outcome outcome;
    int stage;
    double circleX, circleY;
    double aimCenter = 550.0;
    double goalLeft = -70.0;
    double goalBottom = 70.0;
    private double aimY;
    int pendingStops;
    boolean finished2;
    int cooldown;
    int pendingCircuit;
    long pendingUntil;
    volatile int buyingCircuit;
    volatile String statusText;
    private long timestampMs;

    private int aimAt(Disc target) {
        Disc ball = match.getBall();
        double dx = aimCenter - ball.x;
        // With the default goalBottom 70 and goalLeft -70 the second term is 0, so the target
        // height is half of aimY.
        double dy = aimY * 0.50 + (goalBottom + goalLeft) / 4 - ball.y;
        double length = Math.hypot(dx, dy);
        double ux = dx / length;
        double uy = dy / length;
        double reach = ball.radius + target.radius + 1.2;
        // Si el jugador ya está delante de la pelota, la rodea por un costado.
        if ((target.x - ball.x) * ux + (target.y - ball.y) * uy > -reach * 0.5) {
            // The side comes from the sign of the cross product, so the player circles round on
            // the side it already occupies.
            double side = ((target.x - ball.x) * -uy + (target.y - ball.y) * ux) >= 0 ? 1 : -1;
            return shotTo(target,
                ball.x - ux * 40 - uy * 36 * side,
                ball.y - uy * 40 + ux * 36 * side, 2.5);
        }
        // Aims 6 units short of the touching distance, so the player overlaps the ball and
        // actually hits it.
        return shotTo(target, ball.x - ux * (reach - 6), ball.y - uy * (reach - 6),
            aimSpeeds[difficulty]);
    }

    private int decideDefense(Disc target, int flag) {
        Disc ball = match.getBall();
        if (autoPlay || kickKind == 3) {
            // Looks ahead one frame per 3.5 units of distance, at most 22 frames. A player 35
            // units away predicts 10 frames; one 100 units away stops at 22.
            int steps = (int) Math.min(22, Math.hypot(ball.x - target.x, ball.y - target.y) / 3.5);
            double tx = ball.x, ty = ball.y, tvx = ball.vx, tvy = ball.vy;
            for (int i = 0; i < steps; i++) {
                tx += tvx;
                ty += tvy;
                // The velocity is damped by the ball's bounce factor each frame, so the forecast
                // slows the way the ball does.
                tvx *= ball.bounce;
                tvy *= ball.bounce;
            }
            double[] unit = interceptDirection(tx, ty, tvx, tvy, ball.mass);
            double rest = ball.radius + target.radius + 2.0;
            // Stands rest units behind the predicted ball, opposite the kick direction, so contact
            // pushes it the way interceptDirection chose.
            int aim = shotTo(target, tx - unit[0] * rest, ty - unit[1] * rest, 2.7);
            double[] current = interceptDirection(ball.x, ball.y, ball.vx, ball.vy, ball.mass);
            double currentDistance = Math.hypot(ball.x - target.x, ball.y - target.y);
            double nx = (ball.x - target.x) / Math.max(1e-9, currentDistance);
            double ny = (ball.y - target.y) / Math.max(1e-9, currentDistance);
            // A dot product above 0.90 means the player-to-ball line is within about 25 degrees of
            // the needed kick. The flag is toggled only when close and aligned like this;
            // otherwise it is cleared.
            boolean aligned = nx * current[0] + ny * current[1] > 0.90;
            if (currentDistance < ball.radius + target.radius + 4.0 && aligned) {
                return toggleFlag(aim, flag);
            }
            return clearFlag(aim, flag);
        }
        double dx = aimCenter - circleX;
        double dy = aimY - circleY;
        double length = Math.hypot(dx, dy);
        double x = circleX - dx / length * 34;
        double y = circleY - dy / length * 34;
        return clearFlag(shotTo(target, x, y, 2.0), flag);
    }

    // Dirección del remate que, sumada a la velocidad actual de la pelota, la manda hacia el arco.
    private double[] interceptDirection(double bx, double by, double bvx, double bvy, double mass) {
        double horizon = match.court.playerPhysics.kickStrength * mass;
        double dx = aimCenter - bx;
        double dy = aimY - by;
        double distance = Math.hypot(dx, dy);
        double ux = dx / distance;
        double uy = dy / distance;
        double along = bvx * ux + bvy * uy;
        double lostX = bvx - along * ux;
        double lostY = bvy - along * uy;
        double perpendicular = Math.sqrt(Math.max(0, horizon * horizon - lostX * lostX - lostY * lostY));
        double outX = perpendicular * ux - lostX;
        double outY = perpendicular * uy - lostY;
        double length = Math.hypot(outX, outY);
        if (length < 1e-9) return new double[] { ux, uy };
        return new double[] { outX / length, outY / length };
    }

    private int defend(Disc target, int flag) {
        Disc ball = match.getBall();
        if (autoPlay || outcome != null) {
            return clearFlag(shotTo(target, target.x, target.y, 0), flag);
        }
        // Each pending stop spends one call standing still, before any chasing resumes.
        if (pendingStops > 0) {
            pendingStops--;
            return clearFlag(shotTo(target, target.x, target.y, 0), flag);
        }
        double dx = circleX - ball.x;
        double dy = circleY - ball.y;
        double length = Math.hypot(dx, dy);
        double ux = dx / length;
        double uy = dy / length;
        double reach = ball.radius + target.radius + 1.2;
        double spotX = ball.x - ux * reach;
        double spotY = ball.y - uy * reach;
        double arriveDistance = Math.hypot(spotX - target.x, spotY - target.y);
        // Slows to 0.9 within 12 units of the spot to avoid overshooting. The flag toggles only
        // within 3.2 units.
        int aim = shotTo(target, spotX, spotY, arriveDistance < 12 ? 0.9 : 2.5);
        if (arriveDistance < 3.2) {
            return toggleFlag(aim, flag);
        }
        return clearFlag(aim, flag);
    }

    /**
     * All layout values go through here, rounded to the nearest pixel.
     */
    static int toPixel(double value) {
        return (int) Math.round(value);
    }

    private void drawTrainingCard(Graphics2D g, int x, int y, int w, int h, double s, String title,
        String subtitle, int flag) {
        drawPanel(g, x, y, w, h, s, false);
        drawIcon(g, flag, x + w / 2, y + toPixel(92 * s), s, new Color(255, 255, 255, 110));
        Font titleFont = hud.getScaledFont(4, 26 * s);
        Font descFont = hud.getScaledFont(0, 14 * s);
        g.setColor(new Color(255, 255, 255, 170));
        hud.drawCenteredText(g, titleFont, title, x, w, y + toPixel(190 * s));
        g.setColor(new Color(183, 192, 214));
        int currentY = y + toPixel(222 * s);
        for (String line : hud.wrapText(g, descFont, subtitle, w - toPixel(48 * s))) {
            hud.drawCenteredText(g, descFont, line, x, w, currentY);
            currentY += toPixel(20 * s);
        }
        Font badgeFont = hud.getScaledFont(4, 15 * s);
        int bw = toPixel(190 * s);
        int bh = toPixel(40 * s);
        int bx = x + (w - bw) / 2;
        int by = y + h - bh - toPixel(26 * s);
        g.setColor(new Color(255, 231, 124, 40));
        g.fillRoundRect(bx, by, bw, bh, bh, bh);
        g.setColor(accentColor);
        g.setStroke(new BasicStroke((float) (1.4 * s)));
        g.drawRoundRect(bx, by, bw - 1, bh - 1, bh, bh);
        hud.drawCenteredText(g, badgeFont, "PRÓXIMAMENTE", bx, bw, Renderer.centerTextY(g, badgeFont, by, bh));
        // The hitbox id uses the lower-cased title, so titles must be unique per screen.
        hud.recordHitbox("entrenamiento:" + title.toLowerCase() + ":proximamente", x, y, w, h);
    }

    private static String formatDate(long timestamp) {
        // Zero or negative means no date, and shows as an empty cell.
        if (timestamp <= 0) return "";
        LocalDate date = Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("America/Asuncion")).toLocalDate();
        // Day/month/year without zero padding, in the Asunción time zone.
        return date.getDayOfMonth() + "/" + date.getMonthValue() + "/" + date.getYear();
    }

    private void drawLeaderboard(Graphics2D g, int w, int h, double s) {
        int panelWidth = Math.min(w - toPixel(80 * s), toPixel(780 * s));
        int px = (w - panelWidth) / 2;
        int py = toPixel(h * 0.24);
        int ph = Math.min(h - py - toPixel(24 * s), toPixel(470 * s));
        int pad = toPixel(22 * s);
        drawPanel(g, px, py, panelWidth, ph, s, true);

        int contentWidth = panelWidth - pad * 2;
        Font tabFont = hud.getScaledFont(4, 14 * s);
        // Two tabs share the content width with one 8·s gap; the level row below fits three
        // buttons with two 6·s gaps.
        int tabWidth = (contentWidth - toPixel(8 * s)) / 2;
        int tabHeight = toPixel(36 * s);
        int tabY = py + toPixel(18 * s);
        String[] tabLabels = { "SER TIRADOR", "GKEAR" };
        String[] tabIds = { "entrenamiento:tabla:tirador", "entrenamiento:tabla:gkear" };
        // While cooldown is positive the circuit board is shown: the tabs are not drawn, and the
        // level row moves up into their place.
        boolean circuloOpen = cooldown > 0;
        for (int i = 0; i < 2 && !circuloOpen; i++) {
            boolean current = i == frame;
            int buttonX = px + pad + i * (tabWidth + toPixel(8 * s));
            if (hud.drawToggleButton(g, buttonX, tabY, tabWidth, tabHeight, true,
                current ? (i == 0 ? buyColors : colorsBlue) : topColors, tabIds[i])) {
                // Tab and level clicks only write the index; the new board is fetched on the next
                // draw.
                if (!current) frame = i;
            }
            g.setColor(current && i == 0 ? highlightColor : textColor);
            hud.drawCenteredText(g, tabFont, tabLabels[i], buttonX, tabWidth,
                Renderer.centerTextY(g, tabFont, tabY, tabHeight) + hud.pressOffset);
        }

        Font tinyFont = hud.getScaledFont(4, 12 * s);
        int levelHeight = toPixel(28 * s);
        int levelWidth = (contentWidth - toPixel(6 * s) * 2) / 3;
        int levelY = circuloOpen ? tabY : tabY + tabHeight + toPixel(10 * s);
        for (int i = 0; i < 3; i++) {
            boolean current = i == level;
            int buttonX = px + pad + i * (levelWidth + toPixel(6 * s));
            if (hud.drawToggleButton(g, buttonX, levelY, levelWidth, levelHeight, true,
                current ? colorsWhites : topColors, "entrenamiento:tabla:" + difficultyNames[i].toLowerCase())) {
                if (!current) level = i;
            }
            g.setColor(current ? highlightColor : textColor);
            hud.drawCenteredText(g, tinyFont, difficultyNames[i], buttonX, levelWidth,
                Renderer.centerTextY(g, tinyFont, levelY, levelHeight) + hud.pressOffset);
        }

        // The board key is the circuit id when a circuit is open. Otherwise it is the role plus
        // the kick kind when kickKind > 0, such as "arquero-pase" for frame 1 and kickKind 2.
        // kickKeys[0] is never appended.
        String kind = circuloOpen ? shotId(cooldown)
            : (frame == 0 ? "tirador" : "arquero") + (kickKind > 0 ? "-" + kickKeys[kickKind] : "");
        Leaderboard.Ranking ranking = null;
        boolean online = session != null && session.online && !session.disabled;
        if (online) {
            // Called on every draw. ranking stays null until the board is available, which selects
            // the loading message.
            session.refreshTrainingBoard(kind, level, false);
            ranking = session.trainingBoard(kind, level);
        }

        int tableX = px + pad;
        int tableWidth = contentWidth;
        int breakWidth = toPixel(110 * s);
        int streakWidth = toPixel(170 * s);
        int breakX = tableX + tableWidth - breakWidth;
        // The streak column starts 170·s left of the date column, matching streakWidth, so the two
        // columns touch.
        int streakX = breakX - toPixel(170 * s);
        int playerX = tableX + toPixel(10 * s);
        int nickX = tableX + toPixel(62 * s);
        int headerY = levelY + levelHeight + toPixel(26 * s);
        Font headFont = hud.getScaledFont(2, 11 * s);
        Font rowFont = hud.getScaledFont(2, 15 * s);
        Font nameBold = hud.getScaledFont(4, 16 * s);
        Font numberFont = hud.getScaledFont(1, 13 * s);
        g.setColor(labelColor);
        g.setFont(headFont);
        g.drawString("#", playerX + toPixel(6 * s), headerY);
        g.drawString(Localizer.translate("JUGADOR"), nickX, headerY);
        String streakHeader = circuloOpen ? "JUGADAS SEGUIDAS"
            : frame == 0 ? "GOLES SEGUIDOS" : "ATAJADAS SEGUIDAS";
        hud.drawCenteredText(g, headFont, streakHeader, streakX, streakWidth, headerY);
        hud.drawCenteredText(g, headFont, "LOGRADO", breakX, breakWidth, headerY);

        int rowHeight = toPixel(30 * s);
        int rowY = headerY + toPixel(8 * s);
        int reasonHeight = toPixel(38 * s);
        int reasonY = py + ph - pad - reasonHeight;
        int lastRowY = reasonY - toPixel(8 * s);
        String me = online ? session.currentNick() : null;

        String message = null;
        String tabId = null;
        if (!online) {
            message = "Sin conexión con ÑandutíHax: la tabla no se puede ver";
            tabId = "sinweb";
        } else if (ranking == null) {
            message = "Cargando la tabla…";
            tabId = "cargando";
            // Keeps the screen redrawing while the table loads.
            hud.animating = true;
        } else if (ranking.entries.isEmpty() && ranking.error != null) {
            message = ranking.error;
            tabId = "problema";
        } else if (ranking.entries.isEmpty()) {
            message = "Todavía nadie tiene récord acá. ¡Sé el primero!";
            tabId = "vacia";
        }

        if (message != null) {
            g.setColor(labelColor);
            hud.drawCenteredText(g, numberFont, message, px, panelWidth, (rowY + lastRowY) / 2);
            hud.recordHitbox("entrenamiento:tabla:" + tabId, px, rowY, panelWidth, Math.max(1, lastRowY - rowY));
        } else {
            int position = 0;
            for (Leaderboard.ScoreEntry entry : ranking.entries) {
                // Rows that would reach into the record strip at the bottom are not drawn.
                if (rowY + rowHeight > lastRowY) break;
                // The own row is matched by nick, ignoring case.
                boolean mine = me != null && me.equalsIgnoreCase(entry.nick);
                if (mine) {
                    g.setColor(new Color(56, 182, 255, 55));
                    g.fillRoundRect(tableX, rowY, tableWidth, rowHeight, toPixel(10 * s), toPixel(10 * s));
                } else if (position % 2 == 0) {
                    g.setColor(new Color(255, 255, 255, 12));
                    g.fillRoundRect(tableX, rowY, tableWidth, rowHeight, toPixel(10 * s), toPixel(10 * s));
                }

                int circleRadius = toPixel(11 * s);
                int circleX = playerX + toPixel(12 * s);
                int circleY = rowY + rowHeight / 2;
                // Only positions 1 to 3 get a coloured chip; the others show a plain number.
                Color chip = entry.position == 1 ? accentColor
                    : entry.position == 2 ? silverColor
                    : entry.position == 3 ? bronzeColor : null;
                Font numberBold = hud.getScaledFont(4, 12 * s);
                if (chip != null) {
                    g.setColor(chip);
                    g.fillOval(circleX - circleRadius, circleY - circleRadius, circleRadius * 2, circleRadius * 2);
                    g.setColor(highlightColor);
                } else {
                    g.setColor(labelColor);
                }
                hud.drawCenteredText(g, numberBold, String.valueOf(entry.position), circleX - circleRadius,
                    circleRadius * 2, Renderer.centerTextY(g, numberBold, circleY - circleRadius, circleRadius * 2));

                g.setColor(mine ? HIGHLIGHT_COLOR : textColor);
                g.setFont(rowFont);
                g.drawString(fitText(g, rowFont, entry.nick, streakX - nickX - toPixel(10 * s)), nickX,
                    Renderer.centerTextY(g, rowFont, rowY, rowHeight));
                g.setColor(entry.position == 1 ? accentColor : bestTimeColor);
                hud.drawCenteredText(g, nameBold, String.valueOf(entry.streak), streakX, streakWidth,
                    Renderer.centerTextY(g, nameBold, rowY, rowHeight));
                g.setColor(labelColor);
                hud.drawCenteredText(g, numberFont, formatDate(entry.achievedMs), breakX, breakWidth,
                    Renderer.centerTextY(g, numberFont, rowY, rowHeight));
                hud.recordHitbox("entrenamiento:fila:" + entry.position + ":" + entry.nick + ":" + entry.streak,
                    tableX, rowY, tableWidth, rowHeight);
                rowY += rowHeight;
                position++;
            }
        }

        g.setColor(new Color(7, 23, 47, 220));
        g.fillRoundRect(tableX, reasonY, tableWidth, reasonHeight, toPixel(12 * s), toPixel(12 * s));
        g.setColor(new Color(56, 182, 255, 110));
        g.setStroke(new BasicStroke((float) (1.2 * s)));
        g.drawRoundRect(tableX, reasonY, tableWidth - 1, reasonHeight - 1, toPixel(12 * s), toPixel(12 * s));
        String unit = circuloOpen ? " jugadas seguidas" : frame == 0 ? " goles seguidos" : " atajadas seguidas";
        // The same kind-level key indexes the local best scores, so each mode and difficulty keeps
        // its own record.
        String boardKey = kind + "-" + level;
        int mineScore = bestScores.getOrDefault(boardKey, 0);
        String reason;
        if (me == null) {
            reason = "Entrá con tu cuenta para que tu récord quede en la tabla"
                + (mineScore > 0 ? "  ·  esta vez: " + mineScore + unit : "");
            // Without a login the local score is only mentioned in the text. It is reset so the
            // hitbox id and colour treat it as no record.
            mineScore = 0;
        } else if (ranking != null && ranking.mine != null) {
            mineScore = ranking.mine.streak;
            reason = "TU RÉCORD: " + mineScore + unit + "  ·  PUESTO #" + ranking.mine.position;
        } else if (mineScore > 0) {
            reason = "TU RÉCORD: " + mineScore + unit;
        } else {
            reason = "Todavía no tenés récord acá";
            mineScore = 0;
        }
        Font reasonFont = hud.getScaledFont(4, 14 * s);
        g.setColor(mineScore > 0 ? textColor : labelColor);
        hud.drawCenteredText(g, reasonFont, reason, tableX, tableWidth,
            Renderer.centerTextY(g, reasonFont, reasonY, reasonHeight));
        // The hitbox id carries the score that is shown, 0 when none.
        hud.recordHitbox("entrenamiento:tabla:yo:" + mineScore, tableX, reasonY, tableWidth, reasonHeight);
    }

    private void buyCircuit(int number) {
        if (session == null || !session.online || session.disabled) {
            showToast("Sin conexión con ÑandutíHax: no se puede comprar");
            return;
        }
        if (!session.isLoggedIn()) {
            showToast("Entrá con tu cuenta para comprar circuitos");
            return;
        }
        long now = System.currentTimeMillis();
        // Buying takes two clicks. The first click, or a click on a different circuit, or one
        // after the 3500 ms window, only arms the purchase. A second click on the same circuit
        // inside the window buys it.
        if (pendingCircuit != number || now > pendingUntil) {
            pendingCircuit = number;
            pendingUntil = now + 3500;
            return;
        }
        // Disarms before the request, so a further click has to arm again.
        pendingCircuit = 0;
        buyingCircuit = number;
        // The callback clears buyingCircuit. A null message means success; any other message is
        // shown as it is.
        session.buyCircuit(number, message -> {
            buyingCircuit = 0;
            showToast(message == null ? "¡Listo! El circuito " + number + " ya es tuyo" : message);
        });
    }
}
