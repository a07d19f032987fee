package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TrainingScreen {

    // ---- identity ----

    enum Mode {
        ELEGIR,
        TIRADOR,
        ARQUERO,
        CIRCUITO,
        JUGADA,
        IA
    }

    // ---- geometry and tunables ----

    static final String[] difficultyNames = { "FÁCIL", "NORMAL", "DIFÍCIL" };
    /**
     * These arrays are indexed by difficulty value 0..2, in parallel with difficultyNames. The
     * default of 1 is NORMAL.
     */
    private static final int[] difficultyLimits = { 16, 9, 3 };
    private static final double[] difficultySpread = { 0.0, 0.0, 0.5 };
    static final int GOAL_WIDTH = 18;
    static final int MENU_PASS = 2;
    static final String[] kickKeys = { "", "maquina", "pase", "mano" };
    private static final BasicStroke THICK_STROKE = new BasicStroke(4.0F,
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static BufferedImage cachedImage;
    static final Color textColor;
    static final Color labelColor;
    static final Color accentColor;
    static final Color highlightColor;
    static final Color bestTimeColor;
    static final Color missColor;

    // ---- flow & mode ----

    final UiPainter hud;
    Mode phase = Mode.ELEGIR;

    int difficulty = 1;
    int difficulty2 = 1;
    int difficulty3 = 1;
    int kickKind;

    String message2 = "";
    Match match;
    Player goalkeeper;
    int shotsTaken;
    int goals;
    int streak;
    boolean newRecord;
    private final Map<String, Integer> bestScores = new HashMap<>();
    ScoreStore session;
    boolean finished;
    int frame;
    private int selectedIndex = -1;
    Outcome outcome;
    double goalLeft = -70.0;
    double goalBottom = 70.0;
    final AiController aiController = new AiController(this);
    boolean aiLearningMode;
    StringBuilder log;

    String message;
    long messageUntil;

    // ---- circuit mode ----
    int circuitIndex = 1;        // which layout to drive
    CircuitMap layout = CircuitMap.forId(1);
    int checkpointIndex;         // slalom poles passed so far
    int penaltySeconds;
    int attempts;
    int points;
    int activeIndex = -1;

    // ---- shooting station ----
    int ballCount2;
    int activeIndex2;            // current ball of the station, 1-based
    int ballsScored;             // ten points each
    int activeBall = -1;         // ball highlighted as the next one
    /**
     * There is one status slot per ball of the shooting station, which allows at most 14 balls.
     */
    final int[] ballStatus = new int[14];

    int aiLevel;
    boolean finished2;
    double bestTime = -1.0;
    double recordTime = -1.0;
    String bestLabel;
    int ballCount;
    int currentIndex;            // index of the layout's current segment

    // ---- play mode ----
    int playIndex = 1;           // which play to drive
    Field2.Lineup currentPlay;
    boolean playActive;
    int cooldown;

    boolean circuitMode;
    boolean armed;
    int chainLength;
    int pendingCircuit;

    enum Action {
        NADA, VOLVER, TIRADOR, ARQUERO, CIRCUITO,
        SIGUIENTE, JUGAR, MIRAR, IA
    }
    enum Outcome {
        GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA,
        ROBADA, PERDIDA, CORTADA
    }

    // ---- drawing ----

    private void drawIcon(Graphics2D g, int kind, int x, int y,
                          double scale, Color color) {
        // Color and stroke are left changed on g after the icon is drawn. Kinds other than 0, 1
        // and 3 all draw the moving ball.
        g.setColor(color);
        g.setStroke(new BasicStroke((float) (3.0 * scale),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // s is the icon's unit size. The goal frame spans 4s wide and 2s tall around (x, y).
        int s = toPixel(30.0 * scale);
        if (kind == 1) {   // goal frame
            int left = x - 2 * s, top = y - s;
            int right = x + 2 * s, base = y + s;
            g.drawLine(left, top, right, top);
            g.drawLine(left, top, left, base);
            g.drawLine(right, top, right, base);
            g.setStroke(new BasicStroke((float) (1.2 * scale)));
            for (int i = -3; i <= 3; i++)   // net
                g.drawLine(x + i * 2 * s / 4, top, x + i * 2 * s / 4, base);
            // Four rows from top to base, spaced 2s/3 apart.
            for (int i = 0; i <= 3; i++)
                g.drawLine(left, top + i * 2 * s / 3, right, top + i * 2 * s / 3);
            int b = toPixel(11.0 * scale);  // ball
            g.setColor(new Color(0xffd700));
            g.fillOval(x + s - b, y + s / 3 - b, b * 2, b * 2);
            g.setColor(highlightColor);
            g.setStroke(new BasicStroke((float) (1.6 * scale)));
            g.drawOval(x + s - b, y + s / 3 - b, b * 2, b * 2);
        } else if (kind == 3) {   // three cones, a small goal and a ball
            int w = toPixel(9.0 * scale);
            for (int i = 0; i < 3; i++) {
                int bx = x - 2 * s + i * toPixel(22.0 * scale);
                int by = y + (i % 2 == 0 ? toPixel(8.0 * scale) : -toPixel(8.0 * scale));
                g.setColor(new Color(0xff8c1a));
                g.fillPolygon(new int[] { bx - w, bx + w, bx }, new int[] { by + w, by + w, by - w - w / 2 }, 3);
            }
            // The cones left the color orange, so the stroke color and width are set back before
            // drawing the goal.
            g.setColor(color);
            g.setStroke(new BasicStroke((float) (3.0 * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = x + s + toPixel(10.0 * scale);
            g.drawLine(cx, y - s, cx + toPixel(18.0 * scale), y - s);
            g.drawLine(cx, y + s, cx + toPixel(18.0 * scale), y + s);
            g.drawLine(cx + toPixel(18.0 * scale), y - s, cx + toPixel(18.0 * scale), y + s);
            int b = toPixel(8.0 * scale);
            g.setColor(new Color(0xffd700));
            g.fillOval(x + toPixel(14.0 * scale) - b, y - b, b * 2, b * 2);
        } else if (kind == 0) {   // three circles joined by lines
            int r = toPixel(14.0 * scale);
            g.drawOval(x - 2 * s - r, y + s / 2 - r, r * 2, r * 2);
            g.drawOval(x + 2 * s - r, y + s / 2 - r, r * 2, r * 2);
            g.drawOval(x - r, y - s - r, r * 2, r * 2);
            g.drawLine(x - 2 * s + r, y + s / 2 - r / 2, x - r, y - s + r / 2);
            g.drawLine(x + r, y - s + r / 2, x + 2 * s - r, y + s / 2 - r / 2);
        } else {                    // a ball with motion lines behind it
            int r = toPixel(16.0 * scale);
            g.drawOval(x + s - r, y - r, r * 2, r * 2);
            for (int i = 1; i <= 3; i++) {
                int sx = x + s - r - i * toPixel(22.0 * scale);
                int sy = y - r / 2 + i * 2;
                g.drawLine(sx, sy, sx + toPixel(10.0 * scale), sy);
                g.drawLine(sx - toPixel(4.0 * scale), y + r / 2 - i * 2,
                        sx + toPixel(6.0 * scale), y + r / 2 - i * 2);
            }
        }
    }

    private void drawScoreboard(Graphics2D g, int w, int h, double scale) {
        int boxW = toPixel(600 * scale);
        int boxH = toPixel(58 * scale);
        int x = (w - boxW) / 2;
        int y = toPixel(10 * scale);
        g.setColor(new Color(7, 23, 47, 215));
        g.fillRoundRect(x, y, boxW, boxH, toPixel(20 * scale), toPixel(20 * scale));
        g.setColor(new Color(255, 255, 255, 40));
        g.setStroke(new BasicStroke((float) (1.2 * scale)));
        g.drawRoundRect(x, y, boxW - 1, boxH - 1,
                toPixel(20 * scale), toPixel(20 * scale));

        Font labelFont = hud.getScaledFont(2, 11 * scale);
        Font valueFont = hud.getScaledFont(4, 20 * scale);
        // after a goal the final time is shown instead of the running clock
        double lap = outcome == Outcome.GOL ? bestTime : getMatchTime();
        String[] headers = { "VUELTAS", "PUNTOS", "TIEMPO", "CASTIGO", "MEJOR" };
        String[] values = {
            String.valueOf(shotsTaken), String.valueOf(points), formatSeconds(lap),
            penaltySeconds == 0 ? "—" : "+" + penaltySeconds + " s",
            recordTime < 0 ? "—" : formatSeconds(recordTime) };
        // Integer division. At scale 1, 600 / 5 gives 120 per column.
        int colW = boxW / headers.length;
        for (int i = 0; i < headers.length; i++) {
            int cx = x + i * colW;
            g.setColor(labelColor);
            hud.drawCenteredText(g, labelFont, headers[i], cx, colW,
                    y + toPixel(20 * scale));
            // Points are always shown in the best-time color. Time turns accent once the run is
            // finished with no outcome, and the penalty turns red only when nonzero.
            Color c = i == 1 ? bestTimeColor
                    : i == 2 ? (finished2 && outcome == null ? accentColor : textColor)
                    : i == 3 && penaltySeconds > 0 ? missColor : i == 4 ? accentColor : textColor;
            g.setColor(c);
            hud.drawCenteredText(g, valueFont, values[i], cx, colW,
                    y + toPixel(46 * scale));
        }
        // The hitbox name carries the live counters, so it changes whenever any of them does.
        hud.recordHitbox("entrenamiento:circuito:" + shotsTaken + ":" + goals + ":" + checkpointIndex + ":" + penaltySeconds + ":" + attempts, x, y, boxW, boxH);

        // one row of state-colored pills: name, slalom, each segment kind, goal
        List<String> chips = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        chips.add("C" + layout.number + " · " + layout.title.toUpperCase());
        states.add(3);   // the circuit name, drawn blue
        // checkpointIndex can exceed the pole count, so the chip caps the shown count with min.
        boolean cleared = checkpointIndex >= layout.poles.length;
        if (layout.poles.length > 0) {
            chips.add("SLALOM " + Math.min(checkpointIndex, layout.poles.length)
                    + "/" + layout.poles.length);
            states.add(cleared ? 2 : 1);
        }
        for (int kind = 0; kind < layout.labels.length; kind++) {
            int first = layout.firstIndexOfKind(kind), total = layout.countKind(kind);
            // Segments of this kind already passed, clamped to 0..total. For example, first 4,
            // total 3 and currentIndex 6 give 2/3.
            int passed = Math.max(0, Math.min(total, currentIndex - first));
            chips.add(layout.labels[kind] + " " + passed + "/" + total);
            // 2 means done, 1 means in progress (only once the slalom is cleared and this kind has
            // been reached), and 0 means not yet reached.
            states.add(passed >= total ? 2 : (cleared && currentIndex >= first ? 1 : 0));
        }
        chips.add("GOL");
        states.add(outcome == Outcome.GOL ? 2 : currentIndex >= layout.paths.length && cleared ? 1 : 0);
        Font chipFont = hud.getScaledFont(4, 11 * scale);
        int chipGap = toPixel(6 * scale), chipH = toPixel(24 * scale);
        int chipY = y + boxH + toPixel(6 * scale);
        int n = chips.size();
        int[] widths = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            // The width is measured with the same check-mark prefix that is drawn at the later
            // call, so the text fits its pill.
            widths[i] = hud.measureText(g, chipFont, (states.get(i) == 2 ? "✓ " : "") + chips.get(i))
                    + toPixel(22 * scale);
            total += widths[i];
        }
        // Centers the row of pills, counting n - 1 gaps between them.
        int cx = (w - (total + (n - 1) * chipGap)) / 2;
        for (int i = 0; i < n; i++) {
            int s = states.get(i);
            Color fill = s == 3 ? new Color(28, 91, 214, 235)
                    : s == 2 ? new Color(0, 191, 99, 225)
                    : s == 1 ? new Color(255, 231, 124, 235)
                    : new Color(7, 23, 47, 200);
            g.setColor(fill);
            g.fillRoundRect(cx, chipY, widths[i], chipH, chipH, chipH);
            g.setColor(s == 1 ? highlightColor : textColor);
            hud.drawCenteredText(g, chipFont,
                    (s == 2 ? "✓ " : "") + chips.get(i), cx, widths[i],
                    UiPainter.centerTextY(g, chipFont, chipY, chipH));
            cx += widths[i] + chipGap;
        }
        hud.recordHitbox("entrenamiento:jugando:" + String.format("%02d", layout.number), (w - total) / 2, chipY, total, chipH);
        // phase banner, fading in and out
        if (bestLabel != null && ballCount > 0 && outcome == null) {
            // The banner fades in and out as ballCount moves from 110 toward 0. Alpha rises over
            // the first 0.15 of phase and falls over the last 0.30, clamped to 0..1. For example,
            // ballCount 101 gives phase 0.15 and alpha 1, ballCount 9 gives alpha 0.5, and a
            // ballCount above 110 gives alpha 0.
            double phase = (110 - ballCount) / 60.0;
            float alpha = (float) Math.max(0, Math.min(1, Math.min(phase / 0.15,
                    (110 / 60.0 - phase) / 0.30)));
            Font tip = hud.getScaledFont(4, 30 * scale);
            int tipW = hud.measureText(g, tip, bestLabel) + toPixel(60 * scale);
            int tipH = toPixel(54 * scale);
            int tipX = (w - tipW) / 2;
            int tipY = chipY + chipH + toPixel(14 * scale);
            // The composite is saved and restored so the banner's alpha does not carry over into
            // later drawing.
            Composite tipSaved = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g.setColor(new Color(5, 12, 30, 200));
            g.fillRoundRect(tipX, tipY, tipW, tipH, tipH, tipH);
            g.setColor(accentColor);
            g.setStroke(new BasicStroke((float) (2.2 * scale)));
            g.drawRoundRect(tipX, tipY, tipW - 1, tipH - 1, tipH, tipH);
            hud.drawCenteredText(g, tip, bestLabel, tipX, tipW,
                    UiPainter.centerTextY(g, tip, tipY, tipH));
            g.setComposite(tipSaved);
            hud.recordHitbox("entrenamiento:fase:" + bestLabel, tipX, tipY, tipW, tipH);
            // This keeps repaints coming while the banner is fading.
            hud.animating = true;
        }
        // shooting station: caption and one dot per ball of the round
        if (activeIndex >= 0 && outcome == null) {
            // The shown ball number is kept within 1..ballCount2, so an activeIndex2 of 0 reads as
            // ball 1.
            int spot = Math.min(ballCount2, Math.max(1, activeIndex2));
            int hits = ballsScored;
            String spotCaption = "ESTACIÓN DE TIRO  ·  PELOTA " + spot + " DE " + ballCount2
                    + "  ·  ADENTRO " + hits + "  ·  +" + hits * 10 + " PUNTOS";
            Font spotFont = hud.getScaledFont(4, 16 * scale);
            int dot = toPixel(14 * scale), gap = toPixel(6 * scale);
            // The box is wide enough for both the caption and the row of dots, each with 44 units
            // of padding.
            int spotW = Math.max(hud.measureText(g, spotFont, spotCaption) + toPixel(44 * scale),
                    ballCount2 * dot + (ballCount2 - 1) * gap + toPixel(44 * scale));
            int spotH = toPixel(72 * scale);
            int sx = (w - spotW) / 2, sy = h - spotH - toPixel(18 * scale);
            g.setColor(new Color(7, 23, 47, 225));
            g.fillRoundRect(sx, sy, spotW, spotH, toPixel(18 * scale), toPixel(18 * scale));
            g.setColor(new Color(56, 182, 255, 160));
            g.setStroke(new BasicStroke((float) (1.6 * scale)));
            g.drawRoundRect(sx, sy, spotW - 1, spotH - 1, toPixel(18 * scale), toPixel(18 * scale));
            g.setColor(textColor);
            hud.drawCenteredText(g, spotFont, spotCaption, sx, spotW, sy + toPixel(28 * scale));
            int dx = (w - (ballCount2 * dot + (ballCount2 - 1) * gap)) / 2, dy = sy + toPixel(42 * scale);
            int b = activeBall;
            // ballStatus holds 14 entries, so ballCount2 must not exceed 14 or this read throws.
            for (int i = 0; i < ballCount2; i++) {
                int status = ballStatus[i];
                // 1 means scored, 2 means missed, and any other value is pending, with the active
                // ball picked out.
                Color c = status == 1 ? bestTimeColor : status == 2 ? missColor
                        : (i == b ? accentColor : new Color(255, 255, 255, 60));
                g.setColor(c);
                g.fillOval(dx + i * (dot + gap), dy, dot, dot);
            }
            hud.recordHitbox("entrenamiento:estacion:" + activeIndex2 + ":" + ballsScored + ":" + ballCount2, sx, sy, spotW, spotH);
            hud.animating = true;
            // warning for a kick taken from outside the shooting zone
            if (aiLevel > 0) {
                Font pControl = hud.getScaledFont(4, 17 * scale);
                String callout = "¡NO VALE! Pateá desde adentro de la ZONA DE TIRO";
                int cW = hud.measureText(g, pControl, callout) + toPixel(40 * scale);
                int cH = toPixel(38 * scale);
                int cX = (w - cW) / 2, cY = sy - cH - toPixel(10 * scale);
                g.setColor(new Color(120, 24, 24, 225));
                g.fillRoundRect(cX, cY, cW, cH, cH, cH);
                g.setColor(textColor);
                hud.drawCenteredText(g, pControl, callout, cX, cW,
                        UiPainter.centerTextY(g, pControl, cY, cH));
                hud.recordHitbox("entrenamiento:avisodelarea", cX, cY, cW, cH);
            }
        }

        // A finished run with no outcome yet keeps requesting frames.
        if (finished2 && outcome == null) { hud.animating = true; return; }
    }

    /**
     * Each mode family keeps its own difficulty: circuit uses difficulty2, play uses difficulty3,
     * and every other phase uses difficulty.
     */
    int turnLimit() {
        return phase == Mode.CIRCUITO ? difficulty2 : phase == Mode.JUGADA
                ? difficulty3 : difficulty;
    }

    /**
     * Every phase other than JUGADA and ARQUERO is keyed as "tirador". kickKind 0 adds no suffix,
     * and kickKind must stay below 4. For example, ARQUERO with kickKind 2 gives "arquero-pase".
     */
    String phaseKey(Mode mode) {
        if (mode == Mode.JUGADA) return "jugada-" + Field2.forIndex(playIndex).key;
        return (mode == Mode.ARQUERO ? "arquero" : "tirador")
                + (kickKind > 0 ? "-" + kickKeys[kickKind] : "");
    }

    /**
     * For example, "arquero-pase-1".
     */
    String sessionKey() { return phaseKey(phase) + "-" + turnLimit(); }

    /**
     * This is the higher of the in-memory best and the stored session score, or 0 when neither has
     * an entry.
     */
    int bestScore() {
        String key = sessionKey();
        int best = bestScores.getOrDefault(key, 0);
        return session != null ? Math.max(best, session.trainingScore(key)) : best;
    }
    /**
     * With the defaults of -70 and 70, this is 0.
     */
    double midAngle() { return (goalBottom + goalLeft) / 2; }
    boolean isActive() { return phase != Mode.ELEGIR && match != null; }

    void reset() {
        // These flags must be read before phase is set to ELEGIR below, because every later step
        // depends on which mode was left.
        boolean wasCircuit = phase == Mode.CIRCUITO;
        boolean wasShoot = phase == Mode.TIRADOR || phase == Mode.ARQUERO;
        boolean wasPlay = phase == Mode.JUGADA;
        // Leaving IA releases its controller and drops the match, so isActive turns false.
        if (phase == Mode.IA) {
            aiController.release();
            aiLearningMode = true;
            match = null;
        }
        currentPlay = null;
        // This is true only when leaving JUGADA, and only then is the current play selected again.
        playActive = wasPlay;
        cooldown = 0;
        if (playActive) setSelection(playIndex);
        phase = Mode.ELEGIR;
        outcome = null;
        log = null;
        streak = 0;
        newRecord = false;
        finished = false;
        chainLength = 0;
        // remember which kind of mode was left
        circuitMode = wasCircuit;
        if (wasCircuit) setLevel(circuitIndex);
        // armed records that a shooter or goalkeeper session was just left.
        armed = wasShoot;
    }

    void showNotice(String text) {
        message = text;
        // The notice lasts 4 seconds of wall-clock time from the call.
        messageUntil = System.currentTimeMillis() + 4000L;
    }

    void setMessage(String text) {
        // Null is stored as an empty string, and the text is mirrored onto the goalkeeper's label
        // when there is one.
        message2 = text == null ? "" : text;
        if (goalkeeper != null) goalkeeper.label = message2;
    }

}
