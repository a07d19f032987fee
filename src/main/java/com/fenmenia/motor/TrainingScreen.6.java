package com.fenmenia.motor;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class TrainingScreen {
    static final String[] MODE_NAMES = {
            "PELOTA QUIETA", "MÁQUINA", "PASE", "MANO A MANO"};
    /**
     * Clave de cada tipo de tiro, para los puntajes y la compra. El modo
     * PELOTA QUIETA no tiene clave.
     */
    static final String[] KICK_KEYS = {"", "maquina", "pase", "mano"};
    static final String[] DIFFICULTY_NAMES = {"FÁCIL", "NORMAL", "DIFÍCIL"};
    static final double[] SPEED_FACTORS = {0.9, 1.2, 1.5};
    private static final double[] AIM_JITTER = {20.0, 10.0, 4.0};
    /** Duración de un frame a 60 por segundo, en ms. */
    static final double FRAME_MS = 1000.0 / 60.0;
    static final Color TEXT_COLOR;
    static final Color ACCENT_COLOR;
    static final Color HIGHLIGHT_COLOR;
    /** Colores de los botones sin seleccionar y seleccionados. */
    static final Color[] TOP_COLORS;
    static final Color[] COLORS_WHITES;

    enum Mode { ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA }

    enum Action { NADA, VOLVER, TIRADOR, ARQUERO, CIRCUITO, SIGUIENTE, JUGAR, MIRAR, IA }

    enum Outcome { GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA, ROBADA, PERDIDA, CORTADA }

    final UiPainter hud;
    int difficulty = 1;
    int difficulty2 = 1;
    /** Mejores puntajes locales por clave de modo, tipo de tiro y dificultad. */
    private final Map<String, Integer> bestScores = new HashMap<>();
    /** La sesión de cuenta: circuitos, puntajes remotos y compra de tipos de tiro. */
    Leaderboard session;

    int stage;
    /** Número del circuito elegido en la rueda. */
    int circuitIndex = 1;
    int[] hitArea;
    int pendingCircuit;
    long pendingUntil;
    /** Nota temporal al pie de la pantalla y hasta cuándo se muestra. */
    volatile String statusText;
    volatile long noteExpiry;
    /**
     * Posición de la rueda como número FLOTANTE de niveles. Entera = un
     * nivel, en medio = arrastrándola o acomodándose.
     */
    double ballPos;
    /** Nivel entero hacia el que converge la posición de la rueda. */
    int hoveredCircuit;
    private boolean dragging2;
    /** Si el arrastre ya pasó el umbral y mueve la rueda. */
    private boolean paused;
    /** Posición de la rueda al empezar el arrastre. */
    private double dragStart2;
    /** Pedido de jugar el nivel elegido, o de comprarlo si no está desbloqueado. */
    volatile boolean buyRequested2;
    /** Tipo de tiro cuya compra está en curso (-1 = ninguna). */
    private int buyingIndex = -1;
    /** Compra que espera un segundo toque para confirmarse, y hasta cuándo vale. */
    private int confirmIndex = -1;
    private long lastTick2;

    private int bestScore(int difficulty, boolean goalieMode) {
        String mode = goalieMode ? "arquero" : "tirador";
        String shot = difficulty > 0 ? "-" + KICK_KEYS[difficulty] : "";
        // For example, goalie mode with shot 2 and this.difficulty 1 gives "arquero-pase-1"; shot
        // 0 gives "arquero-1".
        String key = mode + shot + "-" + this.difficulty;
        int local = bestScores.getOrDefault(key, 0);
        // The remote score replaces the local one only when it is higher.
        if (session != null) { local = Math.max(local, session.trainingScore(key)); }
        return local;
    }

    private void buyShotType(int difficulty) {
        if (session == null || !session.online || session.disabled) {
            showToast("Sin conexión con ÑandutíHax: no se puede comprar"); return; }
        if (!session.isLoggedIn()) {
            showToast("Entrá con tu cuenta para comprar tipos de tiro"); return; }
        long now = System.currentTimeMillis();
        // Two-tap purchase: the first tap for a type, or a tap after the window has passed, only
        // arms the confirmation for 3500 ms. A second tap on the same type inside that window
        // buys.
        if (confirmIndex != difficulty || now > lastTick2) {
            confirmIndex = difficulty;
            lastTick2 = now + 3500;
            return;
        }
        confirmIndex = -1;
        buyingIndex = difficulty;
        session.buyShot(KICK_KEYS[difficulty], error -> {
            // The callback clears the in-progress mark before showing the toast, whether the
            // purchase failed or succeeded.
            buyingIndex = -1;
            showToast(error != null ? error : "¡Listo! " + MODE_NAMES[difficulty] + " ya es tuyo");
        });
    }

    /**
     * Dibuja la pantalla de circuitos: dificultad, monedas, rueda de niveles
     * y puntos; devuelve la acción elegida en este frame.
     */
    private Action drawTraining(Graphics2D g, int width, int height, double f) {
        if (session != null) {
            session.refreshCircuits(false);
        }
        int count = CircuitMap.stages.length;
        Font smallFont = hud.getScaledFont(4, 12 * f);
        int btnH = toPixel(30 * f);
        int btnW = toPixel(110 * f);
        int gap = toPixel(6 * f);
        int y = toPixel(height * 0.225);
        int startX = (width - (btnW * 3 + gap * 2)) / 2;
        for (int i = 0; i < 3; i++) {
            boolean sel = (i == difficulty2);
            int x = startX + i * (btnW + gap);
            String id = "entrenamiento:circuito:" + DIFFICULTY_NAMES[i].toLowerCase();
            // A click on the already selected difficulty changes nothing.
            if (hud.drawToggleButton(g, x, y, btnW, btnH, true, sel ? COLORS_WHITES : TOP_COLORS, id) && !sel) {
                difficulty2 = i;
            }
            hud.setTooltip(id,
                    "El arquero y los defensores " + (i == 0 ? "tardan en reaccionar y se equivocan seguido" : i == 1 ? "juegan como alguien que sabe" : "casi no se equivocan"),
                    null, x, y, btnW, btnH);
            g.setColor(sel ? HIGHLIGHT_COLOR : TEXT_COLOR);
            hud.drawCenteredText(g, smallFont, DIFFICULTY_NAMES[i],
                    x, btnW, UiPainter.centerTextY(g, smallFont, y, btnH) + hud.pressOffset);
        }
        Leaderboard.UserProfile user = session != null ? session.user : null;
        if (user != null && user.balance != null) {
            Font coinFont = hud.getScaledFont(4, 14 * f);
            String amount = Leaderboard.formatCoins(user.balance);
            int coinW = hud.measureText(g, coinFont, amount) + toPixel(52 * f);
            int coinX = width - coinW - toPixel(40 * f);
            int coinY = y;
            int coinH = btnH;
            g.setColor(new Color(7, 23, 47, 215));
            g.fillRoundRect(coinX, coinY, coinW, coinH, coinH, coinH);
            BufferedImage coin = ImageScaler.loadImage("/img/moneda.png");
            ImageScaler.drawScaled(g, coin, coinX + toPixel(8 * f), coinY + (coinH - toPixel(20 * f)) / 2, toPixel(20 * f));
            g.setColor(ACCENT_COLOR);
            g.setFont(coinFont);
            g.drawString(amount, coinX + toPixel(36 * f), UiPainter.centerTextY(g, coinFont, coinY, coinH));
            hud.recordHitbox("entrenamiento:monedas", coinX, coinY, coinW, coinH);
        }
        int mapTop = y + btnH + toPixel(16 * f);
        int mapH = height - toPixel(70 * f) - mapTop;
        // The map area is never shorter than 300*f, even if this pushes it below the screen.
        mapH = Math.max(toPixel(300 * f), mapH);
        // The card is at most 400*f wide and at most 78% of the map height.
        int mapSize = Math.min(toPixel(400 * f), (int) (mapH * 0.78));
        // Cards are spaced at 74% of their width, so neighbours overlap the centre card.
        double pitch = mapSize * 0.74;
        boolean inDrag = !hud.inputLocked && !hud.inputBlocked
                && hud.hoverY >= mapTop && hud.hoverY < mapTop + mapH && hud.hoverX >= 0;
        if (hud.mousePressed && inDrag) {
            if (!dragging2) {
                dragging2 = true;
                paused = false;
                dragStart2 = ballPos;
            }
            int dragDx = hud.mouseX - hud.hoverX;
            // The wheel only moves once the drag passes 10*f pixels, so a plain click on a card
            // does not shift it.
            if (Math.abs(dragDx) > toPixel(10 * f)) {
                paused = true;
            }
            if (paused) {
                // One pitch of drag moves the wheel one level. It may overshoot the ends by 0.4 of
                // a level, so with 10 circuits it stays in -0.4..9.4.
                ballPos = Math.max(-0.4, Math.min(count - 0.6, dragStart2 - dragDx / pitch));
            }
        } else if (dragging2) {
            dragging2 = false;
            if (paused) {
                // On release after a real drag, the wheel snaps to the nearest level, kept within
                // 0..count-1.
                hoveredCircuit = (int) Math.max(0, Math.min(count - 1, Math.round(ballPos)));
                hud.resetFrame();
            }
        }
        if (hud.frameWheel != 0 && !dragging2) {
            // Each wheel event moves exactly one level whatever its size, and is consumed so it is
            // not applied again.
            moveLevel(hud.frameWheel > 0 ? 1 : -1);
            hud.frameWheel = 0;
        }
        if (!dragging2) {
            double gapTo = hoveredCircuit - ballPos;
            // Each frame covers 22% of the remaining gap, so a gap of 1 becomes 0.78, then about
            // 0.61. Under 0.002 it lands exactly on the level.
            ballPos = Math.abs(gapTo) < 0.002 ? hoveredCircuit : ballPos + gapTo * 0.22;
        }
        // Keeps frames coming until the wheel has settled.
        if (dragging2 || Math.abs(hoveredCircuit - ballPos) > 0.001) {
            hud.animating = true;
        }
        Action action = Action.NADA;
        long now = System.currentTimeMillis();
        Integer[] drawOrder = new Integer[count];
        for (int i = 0; i < count; i++) {
            drawOrder[i] = i;
        }
        final double focusPos = ballPos;
        // Los más lejanos primero, para que el del centro quede encima
        Arrays.sort(drawOrder, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(Math.abs(b - focusPos), Math.abs(a - focusPos));
            }
        });
        hitArea = layoutBox(count, focusPos, pitch, mapSize, mapH, width, mapTop);
        for (int slot = 0; slot < count; slot++) {
            int stage = drawOrder[slot];
            double dist = stage - focusPos;
            // Cards more than 3.2 levels from the focus are not drawn.
            if (Math.abs(dist) > 3.2) {
                continue;
            }
            // Scale is 1.0 at the centre and 0.87 one level away. It bottoms out at 0.675 from 2.5
            // levels on.
            double zoom = 1.0 - Math.min(Math.abs(dist), 2.5) * 0.13;
            int w = toPixel(mapSize * zoom);
            int h = toPixel(mapH * zoom);
            int x = toPixel(width / 2.0 + dist * pitch - w / 2.0);
            int y2 = mapTop + (mapH - h) / 2;
            // Only the target level counts as hovered, and only while it sits within half a level
            // of the centre.
            boolean isHover = stage == hoveredCircuit && Math.abs(dist) < 0.5;
            if (drawCircuitCard(g, CircuitMap.stages[stage], x, y2, w, h, f * zoom, isHover, now, Math.abs(dist))) {
                circuitIndex = CircuitMap.stages[stage].number;
                action = Action.CIRCUITO;
            }
        }
        double arrowSize = 56 * f;
        int arrowW = toPixel(arrowSize);
        int arrowH = toPixel(arrowSize);
        int arrowY = mapTop + (mapH - arrowH) / 2;
        int midX = width / 2;
        // The arrows are centred on the left and right edges of the centre card.
        int leftArrowX = midX - mapSize / 2 - arrowW / 2;
        int rightArrowX = midX + mapSize / 2 - arrowW / 2;
        Font arrowFont = hud.getScaledFont(4, 30 * f);
        Color[] arrowColors = {new Color(12, 30, 66), new Color(28, 91, 214), new Color(18, 60, 150)};
        // No arrow is drawn on the side where the wheel is already at its end.
        if (hoveredCircuit > 0) {
            if (hud.drawToggleButton(g, leftArrowX, arrowY, arrowW, arrowH, true, arrowColors, "entrenamiento:carrusel:izq")) {
                moveLevel(-1);
            }
            g.setColor(TEXT_COLOR);
            hud.drawCenteredText(g, arrowFont, "‹", leftArrowX, arrowW, UiPainter.centerTextY(g, arrowFont, arrowY, arrowH) + hud.pressOffset);
        }
        if (hoveredCircuit < count - 1) {
            if (hud.drawToggleButton(g, rightArrowX, arrowY, arrowW, arrowH, true, arrowColors, "entrenamiento:carrusel:der")) {
                moveLevel(1);
            }
            g.setColor(TEXT_COLOR);
            hud.drawCenteredText(g, arrowFont, "›", rightArrowX, arrowW, UiPainter.centerTextY(g, arrowFont, arrowY, arrowH) + hud.pressOffset);
        }
        int dotSize = toPixel(9 * f);
        int dotGap = toPixel(10 * f);
        int dotsStartX = (width - (dotSize * count + dotGap * (count - 1))) / 2;
        int dotsY = mapTop + mapH + toPixel(14 * f);
        for (int stage = 0; stage < count; stage++) {
            int dx = dotsStartX + stage * (dotSize + dotGap);
            // Stages are 0-based here and levels are 1-based, so stage 0 asks about level 1.
            g.setColor(stage == hoveredCircuit ? ACCENT_COLOR : (isLevelUnlocked(stage + 1) ? new Color(255, 255, 255, 150) : new Color(255, 255, 255, 60)));
            g.fillOval(dx, dotsY, dotSize, dotSize);
            // The hit area is wider than the dot and three dots tall, starting one dot above it,
            // so small dots are easy to hit.
            if (hud.isClicked(dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3)
                    && hud.isDragReleasedIn(dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3)) {
                hoveredCircuit = stage;
            }
            // The number is zero-padded, so stage 0 gives "punto:01".
            hud.recordHitbox("entrenamiento:punto:" + String.format("%02d", stage + 1),
                    dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3);
        }
        // The volatile text is read once so the check and the drawing use the same value.
        String note = statusText;
        if (note != null && noteExpiry > now) {
            Font noteFont = hud.getScaledFont(4, 14 * f);
            int noteW = hud.measureText(g, noteFont, note) + toPixel(40 * f);
            int noteH = toPixel(34 * f);
            int noteX = (width - noteW) / 2;
            int noteY = height - noteH - toPixel(10 * f);
            g.setColor(new Color(7, 23, 47, 230));
            g.fillRoundRect(noteX, noteY, noteW, noteH, noteH, noteH);
            g.setColor(ACCENT_COLOR);
            hud.drawCenteredText(g, noteFont, note, noteX, noteW, UiPainter.centerTextY(g, noteFont, noteY, noteH));
            hud.recordHitbox("entrenamiento:nota:" + note, noteX, noteY, noteW, noteH);
            hud.animating = true;
        }
        if (pendingCircuit != 0 && now < pendingUntil) {
            hud.animating = true;
        }
        // The request is cleared at once so it is handled only once. An unlocked level starts
        // right away; otherwise it is bought.
        if (buyRequested2) {
            buyRequested2 = false;
            if (isLevelUnlocked(getLevel())) {
                circuitIndex = getLevel();
                return Action.CIRCUITO;
            }
            buyCircuit(getLevel());
        }
        return action;
    }

}
