package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;

/** Pantalla del entrenamiento. */
final class TrainingScreen {

    /**
     * Indexed by difficulty, from 0 to 2, and shown in the stats line.
     */
    static final String[] difficultyNames = { "FÁCIL", "NORMAL", "DIFÍCIL" };
    private static final int[] difficultyLimits = { 16, 9, 3 };
    /** Índices de algunos modos de tiro en modeNames. */
    static final int MENU_PASS = 2;
    static final int MANO_A_MANO_MODE = 3;
    /**
     * Indexed by kickKind. MENU_PASS and MANO_A_MANO_MODE point at "PASE" and "MANO A MANO".
     */
    static final String[] modeNames = { "PELOTA QUIETA", "MÁQUINA", "PASE", "MANO A MANO" };
    /** Clave de cada modo de tiro (vacía para pelota quieta). */
    static final String[] kickKeys = { "", "maquina", "pase", "mano" };
    static final double[] difficultyTimes = { 6.2, 7.2, 8.2 };
    /** Modo de entrenamiento activo (ELEGIR mientras se elige). */
    enum Mode { ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA }
    private static final BasicStroke thickStroke = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke BOLD_STROKE;
    /** Colores fijos de la UI de entrenamiento. */
    static final Color textColor;
    static final Color labelColor;
    static final Color accentColor;
    static final Color highlightColor;
    static final Color bestTimeColor;
    static final Color missColor;
    static final Color HIGHLIGHT_COLOR;
    /** Colores del botón SIGUIENTE cuando hay que comprarlo. */
    static final Color[] buyColors;
    /** Colores del botón VOLVER. */
    static final Color[] topColors;
    /** Colores del botón SIGUIENTE cuando ya está desbloqueado. */
    static final Color[] playColors;
    final UiPainter hud;
    // Estado de la tanda.
    Mode phase = Mode.ELEGIR;
    int difficulty = 1; // por defecto NORMAL
    /** Modo de tiro elegido, índice en modeNames. */
    int kickKind;
    /** Si patea la IA en lugar del jugador. */
    boolean autoKeep;
    int shotsTaken;
    int goals, saves, misses;
    int streak;            // goles (o atajadas, arquero) seguidos
    boolean newRecord;     // destello de "¡NUEVO RÉCORD!" de la última tanda
    boolean autoPlay;
    /**
     * -1 means nothing is selected. Only then is the hint shown for tirador and arquero.
     */
    private int selectedIndex = -1;
    private int resultTicks; // cuadros desde que apareció el resultado
    /** Resultado mostrado al terminar una tanda. */
    enum Outcome { GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA, ROBADA, PERDIDA, CORTADA }
    Outcome outcome;
    int stage;
    private int pendingTicks;
    private int iaDelay;
    final AiTrainingView aiView = new AiTrainingView(this);
    StringBuilder log;  // texto que se está escribiendo, null si no se escribe
    String message;     // aviso del entrenamiento
    long messageUntil;  // instante hasta el que se muestra el aviso
    CircuitMap layout = CircuitMap.forId(1); // circuito actual
    int points;         // puntos de la tanda en el circuito
    int activeIndex;
    int penaltySeconds; // segundos de castigo
    boolean finished;
    double bestTime = -1; // récord del circuito (-1 = sin récord)
    String bestLabel;
    int playIndex = 1;
    Routine.Lineup currentPlay;
    boolean finalJugada;
    int pendingCircuit;
    // Se escribe desde otro hilo.
    volatile String statusText;
    private long lastTick;

    /** Acción pedida desde los botones de la pantalla. */
    enum Action { NADA, VOLVER, TIRADOR, ARQUERO, CIRCUITO, SIGUIENTE, JUGAR, MIRAR, IA }

    /**
     * Dibuja el entrenamiento según el estado y devuelve la acción
     * a ejecutar al hacer clic.
     */
    Action drawScreen(Graphics2D g, int width, int height, boolean touch) {
        UiPainter.setAntialiasing(g);
        double scale = ScaledImageCache.uiScale(width, height);
        Action action = Action.NADA;
        // The IA mode draws its whole screen itself and returns here, so none of the panels or
        // buttons below are drawn for it.
        if (phase == Mode.IA) return aiView.draw(g, width, height, scale, touch);
        boolean shooter = phase == Mode.TIRADOR;
        if (phase == Mode.CIRCUITO) {
            drawScoreboard(g, width, height, scale);
        } else if (phase == Mode.JUGADA) {
            drawStatsPanel(g, width, height, scale);
        } else {
        // Barra compacta de estadísticas arriba al centro, con la tanda actual y el récord.
        int panelWidth = toPixel(560 * scale);
        int panelHeight = toPixel(58 * scale);
        int panelX = (width - panelWidth) / 2, panelY = toPixel(10 * scale);
        g.setColor(new Color(7, 23, 47, 215));
        g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, toPixel(20 * scale), toPixel(20 * scale));
        g.setColor(new Color(255, 255, 255, 40));
        g.setStroke(new BasicStroke((float) (1.2 * scale)));
        g.drawRoundRect(panelX, panelY, panelWidth - 1, panelHeight - 1, toPixel(20 * scale), toPixel(20 * scale));
        Font labelFont = hud.getScaledFont(2, 11 * scale);
        Font valueFont = hud.getScaledFont(4, 20 * scale);
        String[] labels = shooter
                ? new String[] { "TIROS", "GOLES", "ATAJADAS", "FALLADOS", "EFECTIVIDAD" }
                : new String[] { "TIROS", "ATAJADAS", "GOLES", "AFUERA", "EFECTIVIDAD" };
        // For the keeper, every shot that did not go in counts as a success, so misses are added
        // to saves.
        int successes = shooter ? goals : saves + misses;
        // With no shots yet, a dash is shown instead of dividing by zero. Otherwise the value is
        // rounded, so 2 of 3 shows "67 %".
        String accuracy = shotsTaken == 0 ? "—" : Math.round(successes * 100.0 / shotsTaken) + " %";
        String[] values = shooter
                ? new String[] { "" + shotsTaken, "" + goals, "" + saves, "" + misses, accuracy }
                : new String[] { "" + shotsTaken, "" + saves, "" + goals, "" + misses, accuracy };
        // Integer division, so a width that is not a multiple of 5 leaves a few pixels unused at
        // the right. At scale 1 the panel is 560 px and each column is 112 px.
        int colWidth = panelWidth / 5;
        for (int c = 0; c < 5; c++) {
            int cx = panelX + c * colWidth;
            g.setColor(labelColor);
            hud.drawCenteredText(g, labelFont, labels[c], cx, colWidth, panelY + toPixel(20 * scale));
            // Column 1 (goals for the shooter, saves for the keeper) always uses bestTimeColor.
            // Column 2 uses missColor only for the keeper, where it holds the goals conceded.
            g.setColor(c == 1 ? bestTimeColor
                    : c == 2 && !shooter ? missColor
                    : textColor);
            hud.drawCenteredText(g, valueFont, values[c], cx, colWidth, panelY + toPixel(46 * scale));
        }
        // The hitbox id includes the current counts, so it changes every time a shot is recorded.
        hud.recordHitbox("entrenamiento:marcador:" + shotsTaken + ":" + goals + ":" + saves + ":" + misses,
                panelX, panelY, panelWidth, panelHeight);
        Font statsFont = hud.getScaledFont(4, 12 * scale);
        String role = shooter ? "SER TIRADOR" : "GKEAR";
        // Pelota quieta (index 0) adds no mode label.
        String kickLabel = kickKind > 0 ? "  ·  " + modeNames[kickKind] : "";
        String stats = role + kickLabel + "  ·  " + difficultyNames[difficulty]
                + "  ·  RACHA " + streak + "  ·  RÉCORD " + bestScore();
        int statsWidth = hud.measureText(g, statsFont, stats) + toPixel(28 * scale);
        int statsHeight = toPixel(24 * scale);
        int sx = (width - statsWidth) / 2, sy = panelY + panelHeight + toPixel(6 * scale);
        g.setColor(shooter ? new Color(245, 226, 58, 220) : new Color(28, 91, 214, 230));
        // An arc equal to the height gives the box rounded pill ends.
        g.fillRoundRect(sx, sy, statsWidth, statsHeight, statsHeight, statsHeight);
        g.setColor(shooter ? highlightColor : textColor);
        hud.drawCenteredText(g, statsFont, stats, sx, statsWidth, UiPainter.centerTextY(g, statsFont, sy, statsHeight));
        hud.recordHitbox("entrenamiento:racha:" + streak + ":" + bestScore(), sx, sy, statsWidth, statsHeight);
        }

        // Botón VOLVER: arriba a la derecha en pantalla táctil, si no a la izquierda.
        int topButtonWidth = toPixel(132 * scale), topButtonHeight = toPixel(40 * scale);
        // On touch screens VOLVER moves to the right, which is why the SIGUIENTE buttons drop
        // below it there.
        int topX = touch ? width - topButtonWidth - toPixel(16 * scale) : toPixel(16 * scale);
        int topY = toPixel(14 * scale);
        if (hud.drawToggleButton(g, topX, topY, topButtonWidth, topButtonHeight, true, topColors, "entrenamiento:salir")) {
            action = Action.VOLVER;
        }
        hud.setTooltip("entrenamiento:salir", "Volver a elegir el entrenamiento", touch ? null : "Esc", topX, topY, topButtonWidth, topButtonHeight);
        Font topFont = hud.getScaledFont(4, 14 * scale);
        g.setColor(textColor);
        hud.drawCenteredText(g, topFont, "‹  VOLVER", topX, topButtonWidth, UiPainter.centerTextY(g, topFont, topY, topButtonHeight) + hud.pressOffset);
        // Siguiente circuito: aparece tras el primer gol, si quedan circuitos.
        if (phase == Mode.CIRCUITO && goals > 0 && layout.number < CircuitMap.ALL.length) {
            CircuitMap nextCircuit = CircuitMap.forId(layout.number + 1);
            boolean nextUnlocked = isLevelUnlocked(nextCircuit.number);
            int nextButtonWidth = toPixel(210 * scale), nextButtonHeight = toPixel(46 * scale);
            int nextX = width - nextButtonWidth - toPixel(16 * scale);
            // Without touch, VOLVER is on the left and this button shares its top row. With touch,
            // it sits under VOLVER, 8 scaled px lower.
            int nextY = touch ? topY + topButtonHeight + toPixel(8 * scale) : topY;
            if (hud.drawToggleButton(g, nextX, nextY, nextButtonWidth, nextButtonHeight, true, nextUnlocked ? playColors : buyColors, "entrenamiento:siguiente")) {
                action = Action.SIGUIENTE;
            }
            hud.setTooltip("entrenamiento:siguiente", nextUnlocked
                    ? "Pasar al circuito " + nextCircuit.number + ": " + nextCircuit.title
                    : "El circuito " + nextCircuit.number + " se compra una vez con ÑanduCoins", null,
                    nextX, nextY, nextButtonWidth, nextButtonHeight);
            Font nextFont = hud.getScaledFont(4, 15 * scale);
            Font nextSubFont = hud.getScaledFont(2, 10 * scale);
            // Palabra arriba y, debajo, el circuito y su precio si falta comprarlo.
            g.setColor(nextUnlocked ? textColor : highlightColor);
            // Raised 6 scaled px to leave room for the subtitle near the bottom edge.
            hud.drawCenteredText(g, nextFont, "SIGUIENTE  ›", nextX, nextButtonWidth, UiPainter.centerTextY(g, nextFont, nextY, nextButtonHeight) - toPixel(6 * scale) + hud.pressOffset);
            g.setColor(nextUnlocked ? new Color(255, 255, 255, 210) : new Color(11, 26, 51, 200));
            hud.drawCenteredText(g, nextSubFont, "C" + nextCircuit.number + " · " + nextCircuit.title
                    + (nextUnlocked ? "" : " · " + levelPriceLabel(nextCircuit.number)), nextX, nextButtonWidth, nextY + nextButtonHeight - toPixel(9 * scale) + hud.pressOffset);
        }
        // En la jugada: la siguiente jugada o, en la final, el botón "JUGALA VOS".
        if (phase == Mode.JUGADA) {
            int pa = playIndex + 1;
            // && binds tighter than ||. The final play always shows the button, while other plays
            // need a goal and a following play.
            boolean verLooked = finalJugada || goals > 0 && pa <= Routine.ALL.length;
            if (verLooked) {
                // The final play's button always uses the unlocked colours.
                boolean pbPlayUnlocked = finalJugada || isPlayUnlocked(pa);
                int jugadaWidth = toPixel(210 * scale), jugadaHeight = toPixel(46 * scale);
                int jugadaX = width - jugadaWidth - toPixel(16 * scale);
                int jugadaY = touch ? topY + topButtonHeight + toPixel(8 * scale) : topY;
                if (hud.drawToggleButton(g, jugadaX, jugadaY, jugadaWidth, jugadaHeight, true, pbPlayUnlocked ? playColors : buyColors,
                        finalJugada ? "entrenamiento:jugalavos" : "entrenamiento:siguiente")) {
                    // One button region serves both cases: JUGAR in the final play, SIGUIENTE
                    // otherwise.
                    action = finalJugada ? Action.JUGAR : Action.SIGUIENTE;
                }
                hud.setTooltip(finalJugada ? "entrenamiento:jugalavos" : "entrenamiento:siguiente", finalJugada
                        ? "Hacé esta misma jugada vos: la definís vos"
                        : (pbPlayUnlocked ? "Pasar a la jugada " + pa + ": " + Routine.byNumber(pa).title
                                : "La jugada " + pa + " se compra una vez con ÑanduCoins"), null,
                        jugadaX, jugadaY, jugadaWidth, jugadaHeight);
                Font jugadaFont = hud.getScaledFont(4, 15 * scale);
                Font jugadaSubFont = hud.getScaledFont(2, 10 * scale);
                g.setColor(pbPlayUnlocked ? textColor : highlightColor);
                hud.drawCenteredText(g, jugadaFont, finalJugada ? "JUGALA VOS  ›" : "SIGUIENTE  ›", jugadaX, jugadaWidth, UiPainter.centerTextY(g, jugadaFont, jugadaY, jugadaHeight) - toPixel(6 * scale) + hud.pressOffset);
                g.setColor(pbPlayUnlocked ? new Color(255, 255, 255, 210) : new Color(11, 26, 51, 200));
                hud.drawCenteredText(g, jugadaSubFont, finalJugada
                        ? "la definís vos (el " + Routine.byNumber(playIndex).finisherName() + ")"
                        : "J" + pa + " · " + Routine.byNumber(pa).title + (pbPlayUnlocked ? "" : " · " + priceLabel(pa)),
                        jugadaX, jugadaWidth, jugadaY + jugadaHeight - toPixel(9 * scale) + hud.pressOffset);
            }
        }
        // Ayuda según el modo, mientras no haya resultado.
        boolean hasHint = phase == Mode.JUGADA ? outcome == null && currentPlay != null
                : phase == Mode.CIRCUITO ? outcome == null && !finished
                : outcome == null && selectedIndex < 0;
        if (hasHint) {
            // currentPlay is non-null here because hasHint requires it in JUGADA. kickKind 0 falls
            // through to the plain shooter or keeper text.
            String hint = phase == Mode.JUGADA ? currentPlay.hint(touch)
                    : phase == Mode.CIRCUITO ? (layout.number == 1
                            ? "Zigzag entre los conos, seguí las flechas por las 3 puertas (el defensor te sigue) y metela al arco"
                            : layout.tip + " Seguí las flechas y metela al arco")
                            : shooter && kickKind == 1 ? "La máquina te la tira: rematala de primera al arco con " + (touch ? "la X" : "X o Espacio")
                            : shooter && kickKind == 2 ? "Tu compañero te da el pase: definí de primera con " + (touch ? "la X" : "X o Espacio")
                            : shooter && kickKind == 3 ? "Llevala y definí: el arquero sale a achicar (la tenés que patear)"
                            : shooter ? touch ? "De un toque: acercate y pateá al arco con la X (si la llevás, perdés)"
                            : "De un toque: acercate y pateá al arco con " + (autoKeep ? "la IA" : "X o Espacio") + " (si la llevás, perdés)"
                            : kickKind == 1 ? "¡Atajala! La máquina te remata al arco"
                            : kickKind == 2 ? "El compañero le pasa al tirador y él la define de primera: ¡atajala!"
                            : kickKind == 3 ? "El tirador viene llevándola: salí a achicar o esperalo"
                            : iaDelay > 0 ? "Preparate: la IA va a patear" : "¡Atajala! Ponete entre la pelota y el arco";
            Font hintFont = hud.getScaledFont(2, 15 * scale);
            int hintWidth = hud.measureText(g, hintFont, hint) + toPixel(36 * scale);
            int hintHeight = toPixel(36 * scale);
            int hx = (width - hintWidth) / 2, hy = height - hintHeight - toPixel(touch ? 150 : 40);
            g.setColor(new Color(7, 23, 47, 190));
            g.fillRoundRect(hx, hy, hintWidth, hintHeight, hintHeight, hintHeight);
            g.setColor(textColor);
            hud.drawCenteredText(g, hintFont, hint, hx, hintWidth, UiPainter.centerTextY(g, hintFont, hy, hintHeight));
        }
        // Texto que se está escribiendo (con cursor parpadeante) o el aviso vigente.
        Font messageFont = hud.getScaledFont(2, 14 * scale);
        int hudStatusX = toPixel(16 * scale);
        int messageHeight = toPixel(36 * scale);
        // The hint and message boxes are both 36 scaled px high. With a hint, the message sits
        // directly above it with a 10 scaled px gap.
        int hudStatusY = height - messageHeight - toPixel(touch ? 150 : 40) - (hasHint ? messageHeight + toPixel(10 * scale) : 0);
        long now = System.currentTimeMillis();
        String shown = null;
        boolean typing = log != null;
        if (typing) {
            // The cursor toggles every 500 ms. Text being typed takes priority over any pending
            // message.
            shown = "› " + log + (now / 500 % 2 == 0 ? "|" : " ");
        } else if (message != null && messageUntil > now) {
            shown = message;
        }
        if (shown != null) {
            // At least 420 scaled px wide, so short messages keep a steady box size.
            int messageWidth = Math.max(toPixel(420 * scale), hud.measureText(g, messageFont, shown) + toPixel(32 * scale));
            g.setColor(new Color(7, 23, 47, typing ? 235 : 200));
            g.fillRoundRect(hudStatusX, hudStatusY, messageWidth, messageHeight, toPixel(12 * scale), toPixel(12 * scale));
            if (typing) {
                g.setColor(HIGHLIGHT_COLOR);
                g.setStroke(new BasicStroke((float) (1.5 * scale)));
                g.drawRoundRect(hudStatusX, hudStatusY, messageWidth - 1, messageHeight - 1, toPixel(12 * scale), toPixel(12 * scale));
            }
            g.setColor(typing ? textColor : accentColor);
            g.setFont(messageFont);
            g.drawString(shown, hudStatusX + toPixel(16 * scale), UiPainter.centerTextY(g, messageFont, hudStatusY, messageHeight));
            if (typing) hud.drawEmptyHint(g, hudStatusY, messageHeight);
            // Set because the blinking cursor and the message expiry change over time even without
            // input.
            hud.animating = true;
        } else if (!touch) {
            g.setColor(labelColor);
            g.setFont(hud.getScaledFont(1, 12 * scale));
            g.drawString("Enter: /avatar · /extrapolation", hudStatusX, hudStatusY + messageHeight - toPixel(10 * scale));
        }
        // Cartel grande del resultado, con aparición y desvanecido animados.
        String status = getStatusMessage();
        if (status != null) {
            double age = resultTicks / 60.0;
            // Fades in over the first 0.12 s and out over the last 0.25 s before 1.4 s, with
            // resultTicks counted at 60 per second. For example, 6 ticks gives 0.83 and 78 ticks
            // (1.3 s) gives 0.4. From 84 ticks on, alpha stays 0.
            float alpha = (float) Math.max(0, Math.min(1, Math.min(age / 0.12, (1.4 - age) / 0.25)));
            // Grows from 0.82 to about 1.014 during the first 0.18 s, then snaps to 1, which gives
            // a slight overshoot. Both the font size and the box height scale with it.
            double pop = age < 0.18 ? Math.sin(age / 0.18 * Math.PI / 2) * 0.18 * 1.08 + 0.82 : 1;
            Font bigFont = hud.getScaledFont(4, 64 * scale * pop);
            boolean goal = wasGoal();
            int textY = toPixel(height * 0.42);
            int statusWidth = hud.measureText(g, bigFont, status) + toPixel(80 * scale);
            int statusHeight = toPixel(110 * scale * pop);
            int statusBoxY = textY - statusHeight / 2, statusBoxX = (width - statusWidth) / 2;
            // Saved here and restored after the celebration line. This way the fade alpha covers
            // the banner and the line below it but not later drawing.
            Composite previousComposite = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g.setColor(new Color(5, 12, 30, 190));
            g.fillRoundRect(statusBoxX, statusBoxY, statusWidth, statusHeight, toPixel(30 * scale), toPixel(30 * scale));
            // When wasGoal() is false but the outcome is still GOL, the border takes missColor.
            g.setColor(goal ? bestTimeColor : outcome == Outcome.GOL ? missColor : accentColor);
            g.setStroke(new BasicStroke((float) (3 * scale)));
            g.drawRoundRect(statusBoxX, statusBoxY, statusWidth - 1, statusHeight - 1, toPixel(30 * scale), toPixel(30 * scale));
            hud.drawCenteredText(g, bigFont, status, 0, width, UiPainter.centerTextY(g, bigFont, statusBoxY, statusHeight));
            // Debajo del cartel: récord nuevo o racha de 2 o más; en el circuito,
            // el tiempo tras un gol; en la jugada final, nada.
            boolean celebrar = phase == Mode.JUGADA ? !finalJugada && (newRecord || goal && streak >= 2)
                    : phase == Mode.CIRCUITO ? outcome == Outcome.GOL : newRecord || goal && streak >= 2;
            if (celebrar) {
                // Singular wording is used only for a streak of exactly 1. In the circuit, points
                // appear only when the layout has targets, and the penalty only when it is above
                // zero.
                String celebration = phase == Mode.JUGADA ? (newRecord ? "¡NUEVO RÉCORD!  " : "RACHA DE ") + streak + (streak == 1 ? " JUGADA" : " JUGADAS SEGUIDAS")
                        : phase == Mode.CIRCUITO ? (newRecord ? "¡TU MEJOR TIEMPO!" : "Tu mejor: " + formatSeconds(bestTime))
                                + (layout.targets.length > 0 ? "  ·  " + points + " puntos" : "")
                                + (penaltySeconds > 0 ? "  ·  " + penaltySeconds + " s de castigo" : "")
                        : (newRecord ? "¡NUEVO RÉCORD!  " : "RACHA DE ") + streak + (shooter ? (streak == 1 ? " GOL" : " GOLES SEGUIDOS")
                                : (streak == 1 ? " ATAJADA" : " ATAJADAS SEGUIDAS"));
                Font celebrationFont = hud.getScaledFont(4, 18 * scale);
                int celebrationWidth = hud.measureText(g, celebrationFont, celebration) + toPixel(36 * scale);
                int celebrationHeight = toPixel(34 * scale);
                int celebrationX = (width - celebrationWidth) / 2, celebrationY = textY + statusHeight / 2 + toPixel(10 * scale);
                g.setColor(newRecord ? accentColor : new Color(7, 23, 47, 215));
                g.fillRoundRect(celebrationX, celebrationY, celebrationWidth, celebrationHeight, celebrationHeight, celebrationHeight);
                g.setColor(newRecord ? highlightColor : bestTimeColor);
                hud.drawCenteredText(g, celebrationFont, celebration, celebrationX, celebrationWidth, UiPainter.centerTextY(g, celebrationFont, celebrationY, celebrationHeight));
                if (newRecord) hud.recordHitbox("entrenamiento:recordnuevo:" + streak, celebrationX, celebrationY, celebrationWidth, celebrationHeight);
            }
            g.setComposite(previousComposite);
            // outcome must be set whenever getStatusMessage() returns text, because its name is
            // read here.
            hud.recordHitbox("entrenamiento:resultado:" + outcome.name().toLowerCase(), statusBoxX, statusBoxY, statusWidth, statusHeight);
            hud.animating = true;
        }
        return action;
    }

}
