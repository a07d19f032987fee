package com.fenmenia.motor;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

final class TrainingScreen {
    private static final int SCREEN_HEIGHT = 540;

    /** Los tipos de tiro, en el orden del carrusel. */
    static final String[] modeNames = {"PELOTA QUIETA", "MÁQUINA", "PASE", "MANO A MANO"};
    private static final int[] difficultyLimits = {16, 9, 3};
    private static final double[] difficultyTimes = {20.0, 10.0, 4.0};
    /**
     * Indexed by difficulty 0 to 2. The selector always draws exactly three entries.
     */
    static final String[] difficultyNames = {"FÁCIL", "NORMAL", "DIFÍCIL"};
    private static final double[] MISS_CHANCES = {0.0, 0.0, 0.50};
    static final double[] speedFactors = {0.9, 1.2, 1.5};

    int[] hitArea;
    static final int buttonHeight = 110;

    static final Color[] colorsBlue;
    static final Color[] colorsWhites;
    static final Color[] topColors;
    static final Color[] buyColors;

    static final String[] kickDescriptions;
    static final String[][] kickButtonLabels;
    static final String[] kickTags;

    static final Color textColor;
    static final Color labelColor;
    static final Color accentColor;
    static final Color highlightColor;
    static final Color bestTimeColor;

    static final Color[] confirmColors;

    final UiPainter hud;

    enum Action { NADA, VOLVER, TIRADOR, ARQUERO, CIRCUITO, SIGUIENTE, JUGAR, MIRAR, IA }

    /** 0 fácil / 1 normal / 2 difícil */
    int difficulty = 1;
    int kickKind;
    int goalCount;
    int saveCount;
    Leaderboard session;
    boolean finished;
    int level = 1;
    private int phase;

    enum Mode { ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA }

    int stage;
    int attempt;
    final int[] ballStatus = new int[14];
    volatile String statusText;
    volatile long noteExpiry;

    /** Posición animada del carrusel (en índices). */
    double animatedPosition;
    int drawCount;
    private boolean dragging;
    private boolean dragMoved;
    private double dragStartPosition;

    /** Índice del tiro que se está comprando (-1 si ninguno). */
    private int buyingIndex = -1;
    /** Tiro que espera el segundo toque para confirmar la compra (-1 si ninguno). */
    private int confirmIndex = -1;
    /** Hasta cuándo se sostiene el aviso "SEGURO?". */
    private long confirmUntil;

    /** Pedido de jugar (o comprar) el tiro elegido; se atiende en el próximo dibujo del menú. */
    volatile boolean closing;

/* 2. Dibujo del menú. */

    /** El menú de entrenamiento; devuelve la acción elegida (NADA si no hubo ninguna). */
    private Action drawScreen(Graphics2D g, int width, int height, double scale) {
        Action action = Action.NADA;
        if (session != null) {
            session.refreshShots(false);
        }
        int count = modeNames.length;
        // Selector de dificultad y monedas.
        Font diffFont = hud.getScaledFont(4, 12.0 * scale);
        int diffH = toPixel(30.0 * scale);
        int diffW = toPixel(110.0 * scale);
        int diffGap = toPixel(6.0 * scale);
        int diffY = toPixel(height * 0.225);
        // Centres three equal buttons with two gaps between them.
        int diffX = (width - 3 * diffW - 2 * diffGap) / 2;
        for (int i = 0; i < 3; i++) {
            boolean chosen = i == difficulty;
            int x = diffX + i * (diffW + diffGap);
            String tipKey = "entrenamiento:" + difficultyNames[i].toLowerCase();
            // A click on the already chosen difficulty changes nothing.
            if (hud.drawToggleButton(g, x, diffY, diffW, diffH, true, chosen ? colorsWhites : topColors, tipKey) && !chosen) {
                difficulty = i;
            }
            hud.setTooltip(tipKey, "La IA " + (i == 0 ? "tarda en reaccionar y se equivoca seguido" : i == 1 ? "juega como alguien que sabe" : "casi no se equivoca (y, si patea ella, amaga el lado)"), null, x, diffY, diffW, diffH);
            g.setColor(chosen ? highlightColor : textColor);
            hud.drawCenteredText(g, diffFont, difficultyNames[i], x, diffW, UiPainter.centerTextY(g, diffFont, diffY, diffH) + hud.pressOffset);
        }

        Leaderboard.LocalProfile profile = session != null ? session.account : null;
        // The coin pill appears only with a profile whose coins are known.
        if (profile != null && profile.coins != null) {
            Font coinsFont = hud.getScaledFont(4, 14.0 * scale);
            String coinsText = Leaderboard.formatCoins(profile.coins);
            int pillW = hud.measureText(g, coinsFont, coinsText) + toPixel(52.0 * scale);
            int pillX = width - pillW - toPixel(40.0 * scale);
            g.setColor(new Color(7, 23, 47, 215));
            g.fillRoundRect(pillX, diffY, pillW, diffH, diffH, diffH);
            ImageScaler.drawScaled(g, ImageScaler.loadImage("/img/moneda.png"), pillX + toPixel(8.0 * scale), diffY + (diffH - toPixel(20.0 * scale)) / 2, toPixel(20.0 * scale));
            g.setColor(accentColor);
            g.setFont(coinsFont);
            g.drawString(coinsText, pillX + toPixel(36.0 * scale), UiPainter.centerTextY(g, coinsFont, diffY, diffH));
            hud.recordHitbox("entrenamiento:monedas", pillX, diffY, pillW, diffH);
        }

        int carouselY = diffY + diffH + toPixel(16.0 * scale);
        int carouselBottom = height - toPixel(70.0 * scale);
        // Height never drops below 300 px scaled, even if that runs past carouselBottom.
        int carouselH = Math.max(toPixel(300.0 * scale), carouselBottom - carouselY);
        // Carrusel: una card al centro, grande y brillante; las demás de costado,
        // oscuras y achicadas. Se mueve con la rueda/arrastre y se centra solo.
        int cardH = (int) (carouselH * 0.78);
        // Card width is capped at 400 px scaled and never exceeds the card height.
        int cardW = Math.min(toPixel(400.0 * scale), cardH);
        double spacing = cardW * 0.74;
        // Arrastre horizontal de las cards: persigue el dedo y, al soltar, se clava al tipo que quedó más cerca.
        boolean inCarousel = hud.hoverY >= carouselY && hud.hoverY < carouselY + carouselH && hud.hoverX >= 0;
        if (hud.mousePressed && inCarousel && !hud.inputLocked && !hud.inputBlocked) {
            if (!dragging) {
                dragging = true;
                dragMoved = false;
                dragStartPosition = animatedPosition;
            }
            int dragDx = hud.mouseX - hud.hoverX;
            // Movement under 10 px still counts as a tap. Once past the threshold, dragMoved stays
            // true until release.
            if (Math.abs(dragDx) > toPixel(10.0 * scale)) dragMoved = true;
            // Drag sets the position directly. Moving left gives a negative dragDx and raises the
            // position. The clamp allows 0.4 of overscroll past each end, so with four modes the
            // range is -0.4 to 3.4. For example, with spacing 296 px, a 148 px drag moves half a
            // card.
            if (dragMoved) animatedPosition = Math.max(-0.4, Math.min(count - 0.6, dragStartPosition - dragDx / spacing));
        } else if (dragging) {
            dragging = false;
            if (dragMoved) {
                // On release the position is rounded and clamped to a valid index. The easing
                // below then settles the overscroll back onto it.
                drawCount = (int) Math.max(0, Math.min(count - 1, Math.round(animatedPosition)));
                hud.resetFrame();
            }
        }
        // The wheel is ignored during a drag and left pending. Otherwise it is consumed here, so
        // each frame moves at most one step.
        if (hud.frameWheel != 0 && !dragging) {
            moveMode(hud.frameWheel > 0 ? 1 : -1);
            hud.frameWheel = 0;
        }
        if (!dragging) {
            double gap = drawCount - animatedPosition;
            // Eases 22% of the remaining gap each frame, so a gap of 1.0 becomes 0.78, then 0.61.
            // Below 0.002 it snaps exactly to drawCount so the easing ends.
            animatedPosition = Math.abs(gap) < 0.002 ? drawCount : animatedPosition + gap * 0.22;
        }
        // The 0.001 threshold sits under the 0.002 snap, so once snapped the menu stops requesting
        // frames.
        if (dragging || Math.abs(drawCount - animatedPosition) > 0.001) hud.animating = true;
        // The chosen type always tracks the carousel target, even while it is still easing.
        kickKind = drawCount;

        long now = System.currentTimeMillis();
        // Las laterales más alejadas se dibujan primero (quedan atrás), y al centro al final.
        Integer[] order = new Integer[count];
        for (int i0 = 0; i0 < count; i0++) order[i0] = i0;
        double posNow = animatedPosition;
        // Sorts by distance to the current position, largest first, which gives the back-to-front
        // drawing order. posNow is a copy because the lambda needs an effectively final value.
        Arrays.sort(order, (o1, o2) -> Double.compare(Math.abs(o2 - posNow), Math.abs(o1 - posNow)));
        hitArea = layoutBox(count, animatedPosition, spacing, cardW, carouselH, width, carouselY);
        for (int idx : order) {
            double offset = idx - animatedPosition;
            // Cards more than 3.2 positions away are off-screen and are skipped.
            if (Math.abs(offset) > 3.2) continue;
            // Scale shrinks 13% per card of distance, capped at 2.5 cards. A distance of 1 gives
            // 0.87; 2.5 or more gives 0.675.
            double s = 1.0 - Math.min(Math.abs(offset), 2.5) * 0.13;
            int w = toPixel(cardW * s);
            int h = toPixel(carouselH * s);
            int x = toPixel(width / 2.0 + offset * spacing - w / 2.0);
            int y = carouselY + (carouselH - h) / 2;
            // A card is central only when it is the selected one and within half a card of the
            // middle. While easing from far away, no card is central and no card shows buttons.
            boolean center = idx == drawCount && Math.abs(offset) < 0.5;
            Action done = drawShotCard(g, idx, x, y, w, h, scale * s, center, now, Math.abs(offset));
            // The last card drawn that returns an action wins. The central card is drawn last, and
            // only it can return one.
            if (done != Action.NADA) action = done;
        }

        // Flechas laterales (solo si hay a dónde ir).
        int arrowSize = toPixel(56.0 * scale);
        int arrowY = carouselY + (carouselH - arrowSize) / 2;
        // Arrows straddle the edges of the central card, half inside and half outside.
        int leftArrowX = width / 2 - cardW / 2 - arrowSize / 2;
        int rightArrowX = width / 2 + cardW / 2 - arrowSize / 2;
        Font arrowFont = hud.getScaledFont(4, 30.0 * scale);
        Color[] arrowColors = {new Color(12, 30, 66), new Color(28, 91, 214), new Color(18, 60, 150)};
        if (drawCount > 0) {
            if (hud.drawToggleButton(g, leftArrowX, arrowY, arrowSize, arrowSize, true, arrowColors, "entrenamiento:tiros:izq")) {
                moveMode(-1);
            }
            g.setColor(textColor);
            hud.drawCenteredText(g, arrowFont, "‹", leftArrowX, arrowSize, UiPainter.centerTextY(g, arrowFont, arrowY, arrowSize) + hud.pressOffset);
        }
        if (drawCount < count - 1) {
            if (hud.drawToggleButton(g, rightArrowX, arrowY, arrowSize, arrowSize, true, arrowColors, "entrenamiento:tiros:der")) {
                moveMode(1);
            }
            g.setColor(textColor);
            hud.drawCenteredText(g, arrowFont, "›", rightArrowX, arrowSize, UiPainter.centerTextY(g, arrowFont, arrowY, arrowSize) + hud.pressOffset);
        }

        // Indicadores de página (puntos) centrados debajo del carrusel — un punto por tipo de tiro.
        int dotSize = toPixel(9.0 * scale);
        int dotGap = toPixel(10.0 * scale);
        int dotsW = count * dotSize + (count - 1) * dotGap;
        int dotsX = (width - dotsW) / 2;
        int dotsY = carouselY + carouselH + toPixel(14.0 * scale);
        for (int i = 0; i < count; i++) {
            int dx = dotsX + i * (dotSize + dotGap);
            // The selected dot uses the accent colour. Owned types are brighter than locked ones.
            g.setColor(i == drawCount ? accentColor : isShopItemUnlocked(i) ? new Color(255, 255, 255, 150) : new Color(255, 255, 255, 60));
            g.fillOval(dx, dotsY, dotSize, dotSize);
            // Both the press and the release must fall inside the dot's enlarged box, which is
            // three dots tall.
            if (hud.isClicked(dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3) && hud.isDragReleasedIn(dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3)) {
                drawCount = i;
            }
            hud.recordHitbox("entrenamiento:puntotiro:" + kickTags[i], dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3);
        }

        // Aviso temporal (nota) abajo al centro.
        String note = statusText;
        if (note != null && noteExpiry > now) {
            Font noteFont = hud.getScaledFont(4, 14.0 * scale);
            int toastW = hud.measureText(g, noteFont, note) + toPixel(40.0 * scale);
            int toastH = toPixel(34.0 * scale);
            int toastX = (width - toastW) / 2;
            int toastY = height - toastH - toPixel(10.0 * scale);
            g.setColor(new Color(7, 23, 47, 230));
            g.fillRoundRect(toastX, toastY, toastW, toastH, toastH, toastH);
            g.setColor(accentColor);
            hud.drawCenteredText(g, noteFont, note, toastX, toastW, UiPainter.centerTextY(g, noteFont, toastY, toastH));
            // The hitbox key includes the note text, so each distinct note gets its own key.
            hud.recordHitbox("entrenamiento:nota:" + note, toastX, toastY, toastW, toastH);
            hud.animating = true;
        }

        // Keeps frames coming during the confirmation window, so the card switches back to the buy
        // label when it expires.
        if (confirmIndex >= 0 && now < confirmUntil) hud.animating = true;

        // A pending request is consumed once. It returns TIRADOR for an owned type, replacing any
        // card action, or starts the purchase and lets this frame's action stand.
        if (closing) {
            closing = false;
            if (isShopItemUnlocked(drawCount)) {
                kickKind = drawCount;
                return Action.TIRADOR;
            } else {
                buyShotType(drawCount);
            }
        }
        return action;
    }

    /** Una card del carrusel del entrenamiento (imagen arriba, textos, récord, botones). */
    private Action drawShotCard(Graphics2D g, int idx, int x, int y, int w, int h, double s, boolean isCenter, long now, double proximity) {
        String typeToken = kickTags[idx];
        boolean unlocked = isShopItemUnlocked(idx);
        // Fades with distance from the centre, never below 0.35. A distance of 1 gives 0.72; 2.32
        // or more gives the floor.
        float alpha = (float) Math.max(0.35, 1.0 - proximity * 0.28);
        drawPanel(g, x, y, w, h, s, isCenter);

        // Imagen.
        int pad = toPixel(14.0 * s);
        int innerW = w - 2 * pad;
        // The thumbnail area is twice as wide as it is tall.
        int imgH = innerW / 2;
        BufferedImage thumb = ThumbnailCache.shooterImage(idx);
        drawRoundedImage(g, thumb, x + pad, y + pad, innerW, imgH, toPixel(16.0 * s), alpha);

        // Etiqueta de precio 🔒 (tipos todavía sin comprar), sobre la imagen (arriba a la izquierda).
        if (!unlocked) {
            Font badgeFont = hud.getScaledFont(4, 13.0 * s);
            String priceText = "🔒 " + shopPriceLabel(idx);
            int badgeW = hud.measureText(g, badgeFont, priceText) + toPixel(24.0 * s);
            int badgeH = toPixel(28.0 * s);
            int badgeX = x + pad + toPixel(10.0 * s);
            int badgeY = y + pad + toPixel(10.0 * s);
            g.setColor(new Color(7, 23, 47, 220));
            g.fillRoundRect(badgeX, badgeY, badgeW, badgeH, badgeH, badgeH);
            g.setColor(accentColor);
            hud.drawCenteredText(g, badgeFont, priceText, badgeX, badgeW, UiPainter.centerTextY(g, badgeFont, badgeY, badgeH));
        }

        int textY = y + pad + imgH + toPixel(26.0 * s);
        Font eyebrowFont = hud.getScaledFont(4, 12.0 * s);
        Font nameFont = hud.getScaledFont(4, 24.0 * s);
        Font bodyFont = hud.getScaledFont(0, 13.0 * s);
        Font smallFont = hud.getScaledFont(2, 12.0 * s);

        // Eyebrow: "TIRO N" + ("GRATIS" o "TUYO").
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) (alpha * 255)));
        g.setFont(eyebrowFont);
        // Type 0 is always labelled free; others are labelled only once owned.
        String tag = idx == 0 ? "  ·  GRATIS" : unlocked ? "  ·  TUYO" : "";
        g.drawString("TIRO " + (idx + 1) + tag, x + pad, textY);

        // Título del tiro.
        textY += toPixel(28.0 * s);
        g.setColor(new Color(255, 255, 255, (int) (alpha * 255)));
        g.setFont(nameFont);
        g.drawString(fitText(g, nameFont, modeNames[idx], innerW), x + pad, textY);

        if (!isCenter) {
            // The overlay darkens with distance, 70 + 45 per card, capped at 170. A distance of 1
            // gives 115.
            g.setColor(new Color(4, 10, 28, (int) Math.min(170.0, 70.0 + proximity * 45.0)));
            g.fillRoundRect(x, y, w, h, toPixel(26.0 * s), toPixel(26.0 * s));
            hud.recordHitbox("entrenamiento:tipo:" + typeToken, x, y, w, h);
            // Tapping a side card only selects it, and side cards always return NADA.
            if (!isHovered() && hud.isClicked(x, y, w, h) && hud.isDragReleasedIn(x, y, w, h)) {
                drawCount = idx;
            }
            return Action.NADA;
        }
        // Only the header strip, 40 px scaled, is recorded for the central card, leaving the
        // buttons below with their own hitboxes.
        hud.recordHitbox("entrenamiento:tipo:" + typeToken, x, y, w, toPixel(40.0 * s));

        // Descripción (varias líneas).
        int textCursor = textY + toPixel(22.0 * s);
        g.setColor(labelColor);
        for (String line : hud.wrapText(g, bodyFont, kickDescriptions[idx], innerW)) {
            g.setFont(bodyFont);
            g.drawString(line, x + pad, textCursor);
            textCursor += toPixel(18.0 * s);
        }

        // Etiquetas de los tiros de este tipo.
        textCursor += toPixel(4.0 * s);
        Font chipFont = hud.getScaledFont(4, 10.0 * s);
        int chipH = toPixel(20.0 * s);
        int chipX = x + pad;
        for (String label : kickButtonLabels[idx]) {
            int chipW = hud.measureText(g, chipFont, label) + toPixel(16.0 * s);
            // The first label that doesn't fit ends the row, and later shorter labels are dropped
            // too.
            if (chipX + chipW > x + w - pad) break;
            g.setColor(new Color(56, 182, 255, 60));
            g.fillRoundRect(chipX, textCursor, chipW, chipH, chipH, chipH);
            g.setColor(textColor);
            hud.drawCenteredText(g, chipFont, label, chipX, chipW, UiPainter.centerTextY(g, chipFont, textCursor, chipH));
            chipX += chipW + toPixel(6.0 * s);
        }

        // Línea de récord, debajo de las etiquetas.
        textCursor += chipH + toPixel(20.0 * s);
        int recordSolo = bestScore(idx, false);
        int recordSolf = bestScore(idx, true);
        int recordSum = recordSolo + recordSolf;
        g.setColor(recordSum > 0 ? bestTimeColor : labelColor);
        g.setFont(smallFont);
        // With no record yet, the message names the current difficulty.
        String recordText = recordSum > 0 ? "Tu récord: " + recordSolo + " gol" + (recordSolo == 1 ? "" : "es") + " seguidos · " + recordSolf + " atajada" + (recordSolf == 1 ? "" : "s") : "Todavía sin récord en " + difficultyNames[difficulty].toLowerCase();
        g.drawString(fitText(g, smallFont, recordText, innerW), x + pad, textCursor);

        // Botones al pie de la card: TOP + "SER TIRADOR" + "GKEAR" si ya le pertenece, COMPRAR si no.
        int btnH = toPixel(50.0 * s);
        int btnY = y + h - pad - btnH;
        int topW = toPixel(70.0 * s);
        int gap = toPixel(8.0 * s);
        int mainX = x + pad + topW + gap;
        int mainW = innerW - topW - gap;
        // Two equal halves share the space right of TOP, separated by one gap.
        int mainHalfW = (mainW - gap) / 2;
        Font topFont = hud.getScaledFont(4, 13.0 * s);
        Font mainFont = hud.getScaledFont(4, 14.0 * s);
        Font mainSubFont = hud.getScaledFont(2, 10.0 * s);

        if (hud.drawToggleButton(g, x + pad, btnY, topW, btnH, true, topColors, "entrenamiento:estadisticas")) {
            finished = true;
            kickKind = idx;
            // level takes the difficulty index, 0 to 2.
            level = difficulty;
        }
        hud.setTooltip("entrenamiento:estadisticas", "El top de " + modeNames[idx].toLowerCase() + ": los goles o las atajadas seguidas sin fallar", null, x + pad, btnY, topW, btnH);
        g.setColor(accentColor);
        hud.drawCenteredText(g, topFont, "TOP", x + pad, topW, UiPainter.centerTextY(g, topFont, btnY, btnH) + hud.pressOffset);

        if (unlocked) {
            Action result = Action.NADA;
            if (hud.drawToggleButton(g, mainX, btnY, mainHalfW, btnH, true, buyColors, "entrenamiento:ser tirador")) {
                kickKind = idx;
                result = Action.TIRADOR;
            }
            hud.setTooltip("entrenamiento:ser tirador", idx == 3 ? "Vos la llevás y definís, y una IA ataja (Enter)" : "Vos pateás y una IA ataja (Enter)", null, mainX, btnY, mainHalfW, btnH);
            g.setColor(highlightColor);
            hud.drawCenteredText(g, mainFont, "TIRADOR", mainX, mainHalfW, UiPainter.centerTextY(g, mainFont, btnY, btnH) - toPixel(5.0 * s) + hud.pressOffset);
            g.setColor(new Color(11, 26, 51, 190));
            hud.drawCenteredText(g, mainSubFont, "vos pateás", mainX, mainHalfW, btnY + btnH - toPixel(8.0 * s) + hud.pressOffset);

            int gkearX = mainX + mainHalfW + gap;
            // If both buttons report a press in the same frame, ARQUERO wins because it is
            // assigned last.
            if (hud.drawToggleButton(g, gkearX, btnY, mainHalfW, btnH, true, colorsBlue, "entrenamiento:gkear")) {
                kickKind = idx;
                result = Action.ARQUERO;
            }
            hud.setTooltip("entrenamiento:gkear", "Vos atajás y una IA patea", null, gkearX, btnY, mainHalfW, btnH);
            g.setColor(textColor);
            hud.drawCenteredText(g, mainFont, "GKEAR", gkearX, mainHalfW, UiPainter.centerTextY(g, mainFont, btnY, btnH) - toPixel(5.0 * s) + hud.pressOffset);
            g.setColor(new Color(255, 255, 255, 190));
            hud.drawCenteredText(g, mainSubFont, "vos atajás", gkearX, mainHalfW, btnY + btnH - toPixel(8.0 * s) + hud.pressOffset);
            return result;
        }

        // While a purchase is in progress, the button is replaced by a plain label with no action,
        // and redrawing continues until the purchase ends.
        if (buyingIndex == idx) {
            g.setColor(new Color(16, 34, 76, 225));
            g.fillRoundRect(mainX, btnY, mainW, btnH, toPixel(12.0 * s), toPixel(12.0 * s));
            g.setColor(labelColor);
            hud.drawCenteredText(g, topFont, "COMPRANDO…", mainX, mainW, UiPainter.centerTextY(g, topFont, btnY, btnH));
            hud.recordHitbox("entrenamiento:comprandotipo:" + typeToken, mainX, btnY, mainW, btnH);
            hud.animating = true;
            return Action.NADA;
        }

        // The confirmation prompt lasts only until confirmUntil. After that the normal buy label
        // returns.
        boolean awaitingConfirm = confirmIndex == idx && now < confirmUntil;
        String tipKey = awaitingConfirm ? "entrenamiento:confirmartipo:" + typeToken : "entrenamiento:comprartipo:" + typeToken;
        Color[] fill = awaitingConfirm ? confirmColors : buyColors;
        if (hud.drawToggleButton(g, mainX, btnY, mainW, btnH, true, fill, tipKey)) {
            buyShotType(idx);
        }
        hud.setTooltip(tipKey, awaitingConfirm ? "Tocá otra vez para comprarlo" : "Se compra una vez y queda tuyo", null, mainX, btnY, mainW, btnH);
        if (awaitingConfirm) {
            g.setColor(textColor);
            hud.drawCenteredText(g, topFont, "¿SEGURO? TOCÁ OTRA VEZ", mainX, mainW, UiPainter.centerTextY(g, topFont, btnY, btnH) + hud.pressOffset);
        } else {
            String price = shopPriceLabel(idx);
            int coin = toPixel(20.0 * s);
            int contentW = hud.measureText(g, topFont, "COMPRAR · " + price) + coin + toPixel(6.0 * s);
            int contentX = mainX + (mainW - contentW) / 2;
            // The coin icon and price text are measured together so the pair is centred as one
            // block.
            ImageScaler.drawScaled(g, ImageScaler.loadImage("/img/moneda.png"), contentX, btnY + (btnH - coin) / 2 + hud.pressOffset, coin);
            g.setColor(highlightColor);
            g.setFont(topFont);
            g.drawString("COMPRAR · " + price, contentX + coin + toPixel(6.0 * s), UiPainter.centerTextY(g, topFont, btnY, btnH) + hud.pressOffset);
        }
        return Action.NADA;
    }

}
