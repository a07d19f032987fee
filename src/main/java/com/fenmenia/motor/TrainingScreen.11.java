package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

// Training screen: the mode cards of the main training menu, the sub-screen headers,
// the level and shot-shop helpers and the shared card drawing.
final class TrainingScreen {

    enum Mode { ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA }

    enum Action { NADA, VOLVER, TIRADOR, ARQUERO, CIRCUITO, SIGUIENTE, JUGAR, MIRAR, IA }

    enum Outcome { GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA, ROBADA, PERDIDA, CORTADA }

    /**
     * difficultyNames, difficultyLimits, AIM_JITTER and MISS_CHANCES are parallel arrays, with one
     * entry per difficulty, easiest first.
     */
    static final String[] difficultyNames = {"F\u00c1CIL", "NORMAL", "DIF\u00cdCIL"};
    private static final int[] difficultyLimits = {16, 9, 3};
    private static final double[] AIM_JITTER = {20, 10, 4}, MISS_CHANCES = {0, 0, 0.5};
    /**
     * This is 1000 / 60 milliseconds, one frame at 60 frames per second.
     */
    static final double FRAME_MS = 16.666666666666668;
    private static final int BASE_HEIGHT = 540;
    /** Indices into modeNames and kickKeys. */
    static final int SHOT_STILL = 0;
    static final int SHOT_PASS = 2;
    static final int SHOT_ONE_ON_ONE = 3;
    static final String[] modeNames = {"PELOTA QUIETA", "M\u00c1QUINA", "PASE", "MANO A MANO"};
    static final String[] kickKeys = {"", "maquina", "pase", "mano"};
    static final Color textColor;
    static final Color labelColor;
    static final Color accentColor;
    static final Color[] topColors;
    static final Color colorOverlay;
    static final Color colorGlass;
    static final double[] scoreThresholds;
    static final Color[] playColors;

    final UiPainter hud;
    final ScaledImageCache assets;
    boolean circuitsAvailable = true;
    int kickKind;
    Leaderboard session;
    boolean finished;
    final AiController aiController = new AiController(this);
    boolean aiLearningMode;
    int circuitIndex = 1;
    int activeIndex2;
    final int[] ballStatus = new int[14];
    int playIndex = 1;
    boolean playActive;
    int cooldown;
    boolean circuitMode;
    boolean armed;
    int chainLength;
    volatile String statusText;
    volatile long noteExpiry;
    double ballPos;
    int hoveredCircuit;
    int drawCount;

    Action renderMenu(Graphics2D g, int width, int height) {
        UiPainter.setAntialiasing(g);
        // The horizontal scale of the current transform is passed on so the backdrop can account
        // for it, for example 2.0 on a doubled display.
        double thinW = g.getTransform().getScaleX();
        g.drawImage(assets.renderDarkenedBackdrop(width, height, thinW), 0, 0, width, height, null);
        double scale = ScaledImageCache.uiScale(width, height);
        Action action = Action.NADA;
        int backX = toPixel(scale * 40), backY = toPixel(scale * 10);
        int backW = toPixel(scale * 150), backH = toPixel(scale * 44);
        // The back button first closes an open sub-screen; only at the top level does it leave.
        if (hud.drawToggleButton(g, backX, backY, backW, backH, true, topColors, "entrenamiento:volver") && !goBack()) {
            action = Action.VOLVER;
        }
        Font backFont = hud.getScaledFont(4, scale * 16);
        g.setColor(textColor);
        hud.drawCenteredText(g, backFont, "\u2039  VOLVER", backX, backW,
                UiPainter.centerTextY(g, backFont, backY, backH) + hud.pressOffset);

        Font titleFont = hud.getScaledFont(4, scale * 46);
        Font subFont = hud.getScaledFont(1, scale * 16);
        g.setColor(textColor);
        String caption;
        String subLine;
        // The order of these checks matches goBack. The title shown always belongs to the
        // sub-screen that the back button closes first.
        if (aiLearningMode) {
            caption = "IA QUE APRENDE";
        } else if (cooldown > 0) {
            // A positive cooldown is the routine id whose leaderboard is open.
            caption = "TOP · " + Routine.forId(cooldown).title.toUpperCase();
        } else if (playActive) {
            caption = "JUGADAS";
        } else if (chainLength > 0) {
            caption = "TOP · CIRCUITO " + chainLength;
        } else if (circuitMode) {
            caption = "CIRCUITOS";
        } else if (finished) {
            // kickKind indexes modeNames, so it must stay within 0 to 3.
            caption = "TOP · " + modeNames[kickKind];
        } else if (armed) {
            caption = "TIROS";
        } else {
            caption = "ENTRENAMIENTO";
        }
        if (aiLearningMode) {
            subLine = "Una red neuronal que aprende sola, por evolución: juega miles de partidos y los mejores cerebros dejan hijos.";
        } else if (cooldown > 0) {
            subLine = "El récord de cada uno: las jugadas seguidas terminadas en gol, en " + Routine.forId(cooldown).title + ".";
        } else if (playActive) {
            subLine = "Siete contra siete con bots: mirá la jugada o hacela vos. Las dos primeras son gratis; las demás se compran una vez.";
        } else if (chainLength > 0) {
            subLine = CircuitMap.forId(chainLength).title + ": los más rápidos (con los castigos), por dificultad.";
        } else if (circuitMode) {
            subLine = "Deslizá las cartas y elegí uno. El 1 y el 2 son gratis; los demás se compran una vez.";
        } else if (armed && !finished) {
            subLine = "Deslizá las cartas y elegí un tipo de tiro. Pelota quieta es gratis; los demás se compran una vez.";
        } else if (finished) {
            subLine = "El récord de cada uno: la racha más larga sin fallar, en Tiros · " + modeNames[kickKind] + ".";
        } else {
            subLine = "Practicá solo, contra la IA. No suma puntaje ni monedas.";
        }
        hud.drawCenteredText(g, titleFont, caption, 0, width, toPixel(height * 0.16));
        g.setColor(labelColor);
        hud.drawCenteredText(g, subFont, subLine, 0, width, toPixel(height * 0.16 + scale * 32));

        // Each sub-screen returns early, and each one first records the full-screen menu hitbox,
        // just as the mode-card path does at the end.
        if (aiLearningMode) {
            action = aiController.drawSelector(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (cooldown > 0) {
            drawLeaderboard(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (playActive) {
            action = drawShotMenu(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (chainLength > 0) {
            drawRankingPanel(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (circuitMode) {
            action = drawTraining(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (finished) {
            drawLeaderboard(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (armed) {
            action = drawScreen(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }

        // Four mode cards in one centred row.
        int gap = toPixel(scale * 24), cardW = toPixel(scale * 320);
        // Four cards and three gaps must fit inside the width less a 60-unit margin, so the
        // 320-unit card shrinks on narrow screens. At scale 1 and width 1280 the card is (1280 -
        // 60 - 72) / 4 = 287, and the row of 1220 starts at x = 30.
        cardW = Math.min(cardW, (width - toPixel(scale * 60) - 3 * gap) / 4);
        int cardH = toPixel(Math.min(scale * 430, height * 0.62));
        int startX = (width - (4 * cardW + 3 * gap)) / 2, cardY = toPixel(height * 0.25);
        if (drawModeCard(g, startX, cardY, cardW, cardH, scale, ThumbnailCache.playImage(playIndex), "JUGADAS",
                "Siete contra siete con bots: paredes, centros, cambios de frente y más, hasta el gol.",
                "entrenamiento:entrar:jugadas", null)) {
            playActive = true;
            setSelection(playIndex);
        }
        if (drawModeCard(g, startX + cardW + gap, cardY, cardW, cardH, scale, ThumbnailCache.shotsImage(), "TIROS",
                "Uno contra uno frente al arco: pateás vos o atajás vos.", "entrenamiento:entrar:tiros", null)) {
            armed = true;
        }
        if (circuitsAvailable) {
            if (drawModeCard(g, startX + (cardW + gap) * 2, cardY, cardW, cardH, scale, ThumbnailCache.circuitImage(circuitIndex), "CIRCUITOS",
                    "Once circuitos con fases: slalom, puertas, defensores y estaciones de tiro.",
                    "entrenamiento:circuito", null)) {
                circuitMode = true;
                // circuitIndex is 1-based, as setLevel expects.
                setLevel(circuitIndex);
            }
        } else {
            // When circuits are unavailable, this slot draws a plain card, and nothing here
            // changes the screen state.
            drawTrainingCard(g, startX + (cardW + gap) * 2, cardY, cardW, cardH, scale, "MOVIMIENTOS",
                    "Once circuitos con fases: slalom, puertas, defensores y estaciones de tiro.", 3);
        }
        if (drawModeCard(g, startX + (cardW + gap) * 3, cardY, cardW, cardH, scale, ThumbnailCache.aiImage(0), "IA QUE APRENDE",
                "Siete contra siete de pura IA, que aprende sola jugando miles de partidos. Mirala, jugá con ella o entrená la tuya.",
                "entrenamiento:entrar:ia", "NUEVO")) {
            aiLearningMode = true;
        }
        hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
        return action;
    }

    void drawPanel(Graphics2D g, int x, int y, int width, int height, double scale, boolean glow) {
        g.setColor(colorOverlay);
        g.fillRoundRect(x, y, width, height, toPixel(scale * 26), toPixel(scale * 26));
        g.setColor(glow ? new Color(56, 182, 255, 140) : colorGlass);
        g.setStroke(new BasicStroke((float) (glow ? scale * 2.0 : scale * 1.2)));
        // An outline spans width + 1 by height + 1 pixels in Java2D, so subtracting 1 keeps the
        // border on the filled area.
        g.drawRoundRect(x, y, width - 1, height - 1, toPixel(scale * 26), toPixel(scale * 26));
    }

    String fitText(Graphics2D g, Font font, String text, int width) {
        if (hud.measureText(g, font, text) <= width) return text;
        while (text.length() > 1 && hud.measureText(g, font, text + "…") > width) text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    void showToast(String text) {
        statusText = text;
        // The message stays for five seconds from now.
        noteExpiry = System.currentTimeMillis() + 5000L;
    }

    /**
     * The session's circuit entry decides ownership. Only when there is no session or no entry
     * does the map's free flag apply.
     */
    boolean isLevelUnlocked(int index) {
        Leaderboard.CircuitItem item = session != null ? session.circuit(index) : null;
        return item != null ? item.owned : CircuitMap.forId(index).isFree();
    }

    String levelPriceLabel(int index) {
        Leaderboard.CircuitItem item = session != null ? session.circuit(index) : null;
        double price = item != null ? item.price : CircuitMap.forId(index).price;
        // A price of zero or less is shown as free and never as a coin amount.
        return price <= 0 ? "GRATIS" : Leaderboard.formatCoins(price);
    }

    /** Closes the innermost open sub-screen; false when none is open. */
    boolean goBack() {
        if (aiLearningMode) { aiLearningMode = false; return true; }
        if (cooldown > 0) { cooldown = 0; return true; }
        if (playActive) { playActive = false; return true; }
        if (chainLength > 0) { chainLength = 0; return true; }
        if (circuitMode) { circuitMode = false; return true; }
        if (finished) { finished = false; return true; }
        if (armed) { armed = false; return true; }
        return false;
    }

    void moveLevel(int delta) {
        // This clamps at both ends with no wrap. Moving left from card 0 stays on 0.
        hoveredCircuit = Math.max(0, Math.min(CircuitMap.CIRCUITS.length - 1, hoveredCircuit + delta));
    }

    /**
     * Levels are 1-based outside and hoveredCircuit is 0-based. Out-of-range input is clamped, and
     * ballPos is moved to the same card.
     */
    void setLevel(int index) {
        hoveredCircuit = Math.max(0, Math.min(CircuitMap.CIRCUITS.length - 1, index - 1));
        ballPos = hoveredCircuit;
    }

    int getLevel() { return hoveredCircuit + 1; }

    /**
     * Shot kind 0 is always unlocked without consulting the session. Any other kind stays locked
     * when there is no session or no store item, unless that item is free or owned.
     */
    boolean isShopItemUnlocked(int index) {
        if (index == 0) return true;
        Leaderboard.StoreItem item = session != null ? session.shotItem(kickKeys[index]) : null;
        return item != null && (item.free || item.owned);
    }

    String shopPriceLabel(int index) {
        Leaderboard.StoreItem item = session != null ? session.shotItem(kickKeys[index]) : null;
        // With no store item, the price falls back to scoreThresholds, indexed by shot kind.
        double price = item != null ? item.price : scoreThresholds[index];
        return price <= 0 ? "GRATIS" : Leaderboard.formatCoins(price);
    }

    void moveMode(int delta) {
        // drawCount stays within the range of modeNames.
        drawCount = Math.max(0, Math.min(modeNames.length - 1, drawCount + delta));
    }

    void drawRoundedImage(Graphics2D g, BufferedImage image, int x, int y, int width, int height, int radius, float alpha) {
        Shape prevClip = g.getClip();
        g.clip(new java.awt.geom.RoundRectangle2D.Double(x, y, width, height, radius, radius));
        Composite prevComp = g.getComposite();
        if (alpha < 1f) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        if (image != null) {
            Object prevInterp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Cover the rounded area, cropping whatever overflows.
            double scale = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
            int dw = (int) Math.round(image.getWidth() * scale), dh = (int) Math.round(image.getHeight() * scale);
            g.drawImage(image, x + (width - dw) / 2, y + (height - dh) / 2, dw, dh, null);
            // A null previous hint means none was set, so bilinear stays in effect afterwards.
            if (prevInterp != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, prevInterp);
        } else {
            g.setColor(new Color(0x2E5E2A));
            g.fill(new java.awt.geom.RoundRectangle2D.Double(x, y, width, height, radius, radius));
            hud.animating = true;
        }
        // The clip and composite are restored before the outline, so the border is drawn at full
        // opacity and is not cut in half by the rounded clip.
        g.setComposite(prevComp);
        g.setClip(prevClip);
        g.setColor(new Color(255, 255, 255, 60));
        g.setStroke(new BasicStroke(1.2f));
        g.draw(new java.awt.geom.RoundRectangle2D.Double(x, y, width, height, radius, radius));
    }

    boolean isCurrentLevelUnlocked() { return isLevelUnlocked(getLevel()); }

    /** Draws a mode card: picture on top, then title, description and the enter button; true when clicked. */
    boolean drawModeCard(Graphics2D g, int x, int y, int width, int height, double scale,
                     BufferedImage illustration, String title, String description, String id, String tag) {
        drawPanel(g, x, y, width, height, scale, true);
        int margin = toPixel(scale * 14);
        // The picture height is 52% of its width. A 287-wide card with 14-unit margins gives
        // 259x134.
        int imageW = width - 2 * margin, imageH = (int) (imageW * 0.52);
        int imageX = x + margin, imageT = y + margin;
        drawRoundedImage(g, illustration, imageX, imageT, imageW, imageH, toPixel(scale * 18), 1f);
        if (tag != null) {
            Font badge = hud.getScaledFont(4, scale * 10);
            int chipW = hud.measureText(g, badge, tag) + toPixel(scale * 18), chipH = toPixel(scale * 20);
            int chipX = imageX + toPixel(scale * 8), chipY = imageT + toPixel(scale * 8);
            g.setColor(new Color(7, 23, 47, 220));
            g.fillRoundRect(chipX, chipY, chipW, chipH, chipH, chipH);
            g.setColor(accentColor);
            hud.drawCenteredText(g, badge, tag, chipX, chipW, UiPainter.centerTextY(g, badge, chipY, chipH));
            // The badge records its own hitbox, separate from the enter button's.
            hud.recordHitbox(id + ":marca", chipX, chipY, chipW, chipH);
        }
        Font titleFont = hud.getScaledFont(4, scale * 26);
        Font bodyFont = hud.getScaledFont(0, scale * 14);
        int titleY = imageT + imageH + toPixel(scale * 38);
        g.setColor(textColor);
        hud.drawCenteredText(g, titleFont, title, x, width, titleY);
        int bodyY = titleY + toPixel(scale * 26);
        g.setColor(labelColor);
        for (String line : hud.wrapText(g, bodyFont, description, width - toPixel(scale * 48))) {
            hud.drawCenteredText(g, bodyFont, line, x, width, bodyY);
            bodyY += toPixel(scale * 20);
        }
        int btnW = width - toPixel(scale * 44), btnH = toPixel(scale * 54);
        // The button is anchored to the card's bottom edge whatever the length of the description.
        int btnX = x + toPixel(scale * 22), btnY = y + height - toPixel(scale * 20) - btnH;
        boolean clicked = hud.drawToggleButton(g, btnX, btnY, btnW, btnH, true, playColors, id);
        hud.setTooltip(id, "Entrar a " + title.toLowerCase(), null, btnX, btnY, btnW, btnH);
        Font btnFont = hud.getScaledFont(4, scale * 20);
        g.setColor(textColor);
        // pressOffset moves the label together with the pressed button.
        hud.drawCenteredText(g, btnFont, "ENTRAR AQUÍ  ›", btnX, btnW, UiPainter.centerTextY(g, btnFont, btnY, btnH) + hud.pressOffset);
        return clicked;
    }
}
