package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class TrainingScreen {
  // ── Estado ───────────────────────────────────────────────────────────
  /** Nombres de los niveles de dificultad. */
  static final String[] difficultyNames = { "F\u00c1CIL", "NORMAL", "DIF\u00cdCIL" };

  /**
   * Indexed by difficulty, in the same order as difficultyNames; the three entries must stay
   * aligned.
   */
  private static final int[] difficultyLimits = { 16, 9, 3 };
  private static final double[] AIM_JITTER = { 20.0, 10.0, 4.0 };

  static final int MANO_A_MANO_MODE = 3;

  static final int GOAL_LINE_Y = 110;

  /**
   * One factor per difficulty, in the order of difficultyNames.
   */
  static final double[] speedFactors = { 0.90, 1.20, 1.50 };

  private static final BasicStroke THIN_STROKE = new BasicStroke(3f);
  private static final BasicStroke thickStroke = new BasicStroke(4f, BasicStroke.CAP_ROUND,
      BasicStroke.JOIN_ROUND);
  private static final BasicStroke THICKER_STROKE = new BasicStroke(5f, BasicStroke.CAP_ROUND,
      BasicStroke.JOIN_ROUND);

  static final int BASE_OFFSET = 110;

  // ── Paleta ───────────────────────────────────────────────────────────
  static final Color textColor;
  static final Color labelColor;
  static final Color accentColor;
  static final Color highlightColor;
  /** El color del récord y de los goles. */
  static final Color bestTimeColor;
  /** La cifra de las falladas. */
  static final Color missColor;
  /** Botón MIRAR. */
  static final Color[] colorsBlue;
  /** Botón COMPRAR. */
  static final Color[] buyColors;
  /** Botón TOP. */
  static final Color[] topColors;
  /** Botón para confirmar la compra. */
  static final Color[] confirmColors;
  /** Botón JUGAR. */
  static final Color[] playColors;

  final UiPainter hud;

  // Dificultad (índice en difficultyNames; arranca en NORMAL).
  int difficulty = 1;

  // Marcador
  int shotsTaken;
  int goals;
  int saves;
  int streak;
  /** Dificultad con la que se abre el top. */
  int level = 1;
  private int elapsedTicks;
  private int selectedIndex = -1;

  /** Resultado de la jugada en curso; null mientras la jugada sigue. */
  Outcome outcome;

  int stage;

  /** Estado de cada bandera que alterna toggleFlag. */
  private final boolean[] flags = new boolean[8];

  int activeIndex2;

  boolean finished2;

  int playIndex = 1;

  Routine.Lineup currentPlay;

  /** La jugada la hacen los bots y el jugador mira. */
  boolean watchingBots;

  /** Jugada cuyo top se abre. */
  int topPlayIndex;

  int botGoals;
  int hoverShot;

  private long lastTick2;

  private int buyingId;

  private int confirmId;

  private long confirmDeadline;

  enum Mode {
    ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA
  }

  enum Action {
    NADA, VOLVER, TIRADOR, ARQUERO, CIRCUITO, SIGUIENTE, JUGAR, MIRAR, IA
  }

  /** Resultado de una jugada. */
  enum Outcome {
    GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA, ROBADA, PERDIDA, CORTADA
  }

  /** Dibuja la tarjeta de una jugada: imagen, descripción y los botones TOP,
      JUGAR/MIRAR o COMPRAR. Devuelve la acción elegida. */
  private Action drawPlayCard(Graphics2D g, int index, int x, int y, int w, int h, double scale, boolean hover, long now, double pulse) {
    Routine routine;
    String id = (routine = Routine.byIndex(index)).tag;
    boolean owned;
    boolean unlocked = owned = isOwned(index);
    // pulse 0 gives alpha 1.0 and pulse 1 gives 0.72. The 0.35 floor is reached near pulse 2.32.
    float grateAlpha = (float) Math.max(0.35, 1.0 - pulse * 0.28);
    drawPanel(g, x, y, w, h, scale, hover);
    int pad = toPixel(scale * 14);
    int imageW = w - pad * 2;
    // The thumbnail is always twice as wide as it is tall.
    int imageH = imageW / 2;
    BufferedImage image = ThumbnailCache.playImage(index);

    int imageX = x + pad;
    int imageY = y + pad;
    drawRoundedImage(g, image, imageX, imageY, imageW, imageH, toPixel(scale * 16), grateAlpha);
    if (!unlocked) {
      Font lockFont = hud.getScaledFont(4, scale * 13);
      String lockLabel = "\uD83D\uDD12 " + priceLabel(index);
      int lockW = hud.measureText(g, lockFont, lockLabel) + toPixel(scale * 24);
      int lockH = toPixel(scale * 28);
      int lockX = imageX + toPixel(scale * 10);
      int lockY = imageY + toPixel(scale * 10);
      g.setColor(new Color(7, 23, 47, 220));
      g.fillRoundRect(lockX, lockY, lockW, lockH, lockH, lockH);
      g.setColor(accentColor);
      hud.drawCenteredText(g, lockFont, lockLabel, lockX, lockW, UiPainter.centerTextY(g, lockFont, lockY, lockH));
    }
    int textY = imageY + imageH + toPixel(scale * 26);
    Font badgeFont = this.hud.getScaledFont(4, scale * 12);
    Font titleFont = this.hud.getScaledFont(4, scale * 24);
    Font bodyFont = this.hud.getScaledFont(0, scale * 13);
    Font metaFont = this.hud.getScaledFont(2, scale * 12);
    g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(),
        (int) (grateAlpha * 255f)));
    g.setFont(badgeFont);
    // A price of zero or less shows GRATIS even when owned. TUYA shows only for owned cards with a
    // positive price.
    String badge = routine.price <= 0.0 ? "  ·  GRATIS" : (owned ? "  ·  TUYA" : "");
    g.drawString("JUGADA " + index + badge, imageX, textY);
    textY += toPixel(scale * 28);
    g.setColor(new Color(255, 255, 255, (int) (grateAlpha * 255f)));
    g.setFont(titleFont);
    g.drawString(fitText(g, titleFont, routine.name.toUpperCase(), imageW), imageX, textY);
    // Only the hovered card draws its description, tags and buttons. Every other card gets a dark
    // overlay and returns NADA here.
    if (!hover) {
      g.setColor(new Color(4, 10, 28, (int) Math.min(170, 70 + pulse * 45)));
      g.fillRoundRect(x, y, w, h, toPixel(scale * 26), toPixel(scale * 26));
      this.hud.recordHitbox("entrenamiento:jugada:" + id, x, y, w, h);
      if (!isHovered() && this.hud.isClicked(x, y, w, h) && this.hud.isDragReleasedIn(x, y, w, h)) {
        // Card indices start at 1, so hoverShot holds the zero-based position.
        hoverShot = index - 1;
      }
      return Action.NADA;
    }
    // When hovered, the card's own hitbox covers only the top strip, 40*scale high.
    this.hud.recordHitbox("entrenamiento:jugada:" + id, x, y, w, toPixel(scale * 40));
    textY += toPixel(scale * 22);
    g.setColor(labelColor);
    for (String line : this.hud.wrapText(g, bodyFont, routine.description, imageW)) {
      g.setFont(bodyFont);
      g.drawString(line, imageX, textY);
      textY += toPixel(scale * 18);
    }
    int pillY = textY + toPixel(scale * 4);
    Font pillFont = hud.getScaledFont(4, scale * 10);
    int pillH = toPixel(scale * 20);
    int pillX = imageX;
    for (String pp : routine.tags()) {
      int pillW = hud.measureText(g, pillFont, pp) + toPixel(scale * 16);
      // The first tag that would overflow the right padding stops the loop, so later tags are
      // dropped even if they are shorter.
      if (pillX + pillW > x + w - pad)
        break;
      g.setColor(new Color(56, 182, 255, 60));
      g.fillRoundRect(pillX, pillY, pillW, pillH, pillH, pillH);
      g.setColor(textColor);
      hud.drawCenteredText(g, pillFont, pp, pillX, pillW, UiPainter.centerTextY(g, pillFont, pillY, pillH));
      pillX += pillW + toPixel(scale * 6);
    }
    textY = pillY + pillH + toPixel(scale * 20);
    g.setColor(labelColor);
    g.setFont(metaFont);
    int pases = routine.passCount();
    String footer = "7 vs 7  ·  " + pases + (routine.passCount() == 1 ? " pase" : " pases")
        + "  ·  la definís vos (el " + routine.roleName() + ")";
    g.drawString(fitText(g, metaFont, footer, imageW), imageX, textY);
    textY += toPixel(scale * 20);
    int record = streakFor(index);
    g.setColor(record > 0 ? bestTimeColor : labelColor);
    String line = record > 0 ? ("Tu récord: " + record + (record == 1 ? " jugada" : " jugadas seguidas") + " con gol")
        : ("Todavía sin récord en " + difficultyNames[difficulty].toLowerCase());
    g.drawString(fitText(g, metaFont, line, imageW), imageX, textY);
    int buttonH = toPixel(scale * 50);
    int buttonY = y + h - pad - buttonH;
    int buttonGap = toPixel(scale * 8);
    // Layout example at scale 1: with imageW 372, TOP takes 70 plus an 8 gap, buttonW is 294, and
    // each of the two lanes is (294 - 8) / 2 = 143.
    int TOP_W = toPixel(scale * 70);
    int buttonX = imageX + TOP_W + buttonGap;
    int buttonW = imageW - TOP_W - buttonGap;
    int laneW = (buttonW - buttonGap) / 2;
    Font btnF = this.hud.getScaledFont(4, scale * 13);
    Font emphF = this.hud.getScaledFont(4, scale * 14);
    Font subF = this.hud.getScaledFont(2, scale * 10);
    // The top opens at the difficulty selected now.
    if (this.hud.drawToggleButton(g, imageX, buttonY, TOP_W, buttonH, true, topColors, "entrenamiento:topjugada")) {
      topPlayIndex = index;
      level = difficulty;
    }
    this.hud.setTooltip("entrenamiento:topjugada", "El top de " + routine.name.toLowerCase()
        + ": las jugadas seguidas terminadas en gol", null, imageX, buttonY, TOP_W, buttonH);
    g.setColor(accentColor);
    this.hud.drawCenteredText(g, btnF, "TOP", imageX, TOP_W,
        UiPainter.centerTextY(g, btnF, buttonY, buttonH) + this.hud.pressOffset);
    if (owned) {
      Action action = Action.NADA;
      // Both buttons set playIndex. If both report a click in the same frame, MIRAR wins because
      // it is checked last.
      if (this.hud.drawToggleButton(g, buttonX, buttonY, laneW, buttonH, true, playColors, "entrenamiento:jugar")) {
        playIndex = index;
        action = Action.JUGAR;
      }
      this.hud.setTooltip("entrenamiento:jugar", "Vos sos el " + routine.roleName()
          + ": seguí la jugada y definila (Enter)", null, buttonX, buttonY, laneW, buttonH);
      g.setColor(textColor);
      this.hud.drawCenteredText(g, emphF, "JUGAR", buttonX, laneW,
          UiPainter.centerTextY(g, emphF, buttonY, buttonH) - toPixel(scale * 5) + this.hud.pressOffset);
      g.setColor(new Color(255, 255, 255, 200));
      this.hud.drawCenteredText(g, subF, "la definís vos", buttonX, laneW,
          buttonY + buttonH - buttonGap + this.hud.pressOffset);
      int watchX = buttonX + laneW + buttonGap;
      if (this.hud.drawToggleButton(g, watchX, buttonY, laneW, buttonH, true, colorsBlue, "entrenamiento:mirar")) {
        playIndex = index;
        action = Action.MIRAR;
      }
      this.hud.setTooltip("entrenamiento:mirar", "La hacen los bots, hasta el gol", null, watchX, buttonY, laneW, buttonH);
      g.setColor(textColor);
      this.hud.drawCenteredText(g, emphF, "MIRAR", watchX, laneW,
          UiPainter.centerTextY(g, emphF, buttonY, buttonH) - toPixel(scale * 5) + this.hud.pressOffset);
      g.setColor(new Color(255, 255, 255, 190));
      this.hud.drawCenteredText(g, subF, "la hacen los bots", watchX, laneW,
          buttonY + buttonH - toPixel(scale * 8) + this.hud.pressOffset);
      return action;
    }
    // While a purchase is pending, a plain label replaces the button, so there is nothing to click
    // again. animating keeps frames coming until the state changes.
    if (buyingId == index) {
      g.setColor(new Color(16, 34, 76, 225));
      g.fillRoundRect(buttonX, buttonY, buttonW, buttonH, toPixel(scale * 12), toPixel(scale * 12));
      g.setColor(labelColor);
      hud.drawCenteredText(g, btnF, "COMPRANDO…", buttonX, buttonW, UiPainter.centerTextY(g, btnF, buttonY, buttonH));
      this.hud.recordHitbox("entrenamiento:comprandojugada:" + id, buttonX, buttonY, buttonW, buttonH);
      this.hud.animating = true;
      return Action.NADA;
    }
    // The confirm state lasts only while now is before confirmDeadline. After that the normal buy
    // button returns on its own.
    boolean confirming = confirmId == index && now < confirmDeadline;
    String buyTag = confirming ? ("entrenamiento:confirmarjugada:" + id) : ("entrenamiento:comprarjugada:" + id);
    if (this.hud.drawToggleButton(g, buttonX, buttonY, buttonW, buttonH, true, confirming ? confirmColors : buyColors,
        buyTag)) {
      buyShot(index);
    }
    this.hud.setTooltip(buyTag, confirming ? "Tocá otra vez para comprarla" : "Se compra una vez y queda tuya", null,
        buttonX, buttonY, buttonW, buttonH);
    if (confirming) {
      g.setColor(textColor);
      hud.drawCenteredText(g, btnF, "¿SEGURO? TOCÁ OTRA VEZ", buttonX, buttonW,
          UiPainter.centerTextY(g, btnF, buttonY, buttonH) + this.hud.pressOffset);
    } else {
      String label = priceLabel(index);
      int iconSize = toPixel(scale * 20);
      int textW = hud.measureText(g, btnF, "COMPRAR · " + label);
      int rowX = buttonX + (buttonW - textW - iconSize - toPixel(scale * 6)) / 2;
      BufferedImage coinImage = ImageScaler.loadImage("/img/moneda.png");
      ImageScaler.drawScaled(g, coinImage, rowX, buttonY + (buttonH - iconSize) / 2 + this.hud.pressOffset, iconSize);
      g.setColor(highlightColor);
      g.setFont(btnF);
      g.drawString("COMPRAR · " + label, rowX + iconSize + toPixel(scale * 6),
          UiPainter.centerTextY(g, btnF, buttonY, buttonH) + this.hud.pressOffset);
    }
    return Action.NADA;
  }

  /** Dibuja el marcador de arriba, los pasos de la jugada y el aviso en curso. */
  private void drawStatsPanel(Graphics2D g, int cx, int y, double scale) {
    int sw = toPixel(scale * 600);
    int sh = toPixel(scale * 58);
    // cx is used as the full width, not a centre. With cx 1280 and scale 1, sw is 600 and sx is
    // 340.
    int sx = (cx - sw) / 2;
    int sy = toPixel(scale * 10);
    g.setColor(new Color(7, 23, 47, 215));
    g.fillRoundRect(sx, sy, sw, sh, toPixel(scale * 20), toPixel(scale * 20));
    g.setColor(new Color(255, 255, 255, 40));
    g.setStroke(new BasicStroke((float) (scale * 1.2)));
    g.drawRoundRect(sx, sy, sw - 1, sh - 1, toPixel(scale * 20), toPixel(scale * 20));
    Font lblF = hud.getScaledFont(2, scale * 11);
    Font valF = hud.getScaledFont(4, scale * 20);
    String[] lbls;
    String[] vals;
    if (watchingBots) {
      lbls = new String[] { "JUGADAS", "GOLES", "ATAJADAS", "CORTADAS", "MIRANDO" };
      vals = new String[] { shotsTaken + "", goals + "", saves + "", botGoals + "", "BOTS" };
    } else {
      lbls = new String[] { "JUGADAS", "GOLES", "FALLADAS", "RACHA", "R\u00c9CORD" };
      // Misses are derived as shotsTaken minus goals. Column 2 switches to missColor only when
      // that difference is positive and the player is playing, not watching.
      vals = new String[] { shotsTaken + "", goals + "", (shotsTaken - goals) + "", streak + "", bestScore() + "" };
    }
    // Five equal columns, matching the five labels and values of either mode.
    int cw = sw / 5;
    for (int i = 0; i < 5; i++) {
      int ccx = sx + i * cw;
      g.setColor(labelColor);
      hud.drawCenteredText(g, lblF, lbls[i], ccx, cw, sy + toPixel(scale * 20));
      Color vc = i == 1 ? bestTimeColor
          : (i == 2 && !watchingBots && shotsTaken > goals)
              ? missColor
              : (i == 4 ? accentColor : textColor);
      g.setColor(vc);
      hud.drawCenteredText(g, valF, vals[i], ccx, cw, sy + toPixel(scale * 46));
    }
    // The tag embeds the current counts, so it changes whenever the score changes.
    this.hud.recordHitbox("entrenamiento:jugadamarcador:" + shotsTaken + ":" + goals + ":" + botGoals, sx, sy, sw, sh);
    if (!watchingBots) {
      this.hud.recordHitbox("entrenamiento:racha:" + streak + ":" + bestScore(), sx, sy, sw, sh);
    }
    Routine routine;
    if (currentPlay != null) {
      routine = currentPlay.routine;
    } else {
      routine = Routine.byIndex(playIndex);
    }
    int shotIndex;
    if (currentPlay != null) {
      shotIndex = currentPlay.stepIndex();
    } else {
      shotIndex = 0;
    }
    // Estado de cada chip: 3 título, 2 paso hecho, 1 paso en curso, 0 pendiente.
    List<String> tags = new ArrayList<>();
    List<Integer> pplColors = new ArrayList<>();
    tags.add("J" + routine.number + " · " + routine.name.toUpperCase()
        + (watchingBots ? " · MIRANDO" : " · " + difficultyNames[difficulty]));
    pplColors.add(3);
    for (int i = 0; i < routine.steps.size(); i++) {
      tags.add(routine.steps.get(i).name);
      // A goal marks every step done. The current step shows as in progress only while outcome is
      // null, so after any other outcome it falls back to pending.
      pplColors.add(i < shotIndex || outcome == Outcome.GOL ? 2 : (i == shotIndex && outcome == null ? 1 : 0));
    }
    Font ppF = this.hud.getScaledFont(4, scale * 11);
    int ppGap = toPixel(scale * 6);
    int pph = toPixel(scale * 24);
    int chipY = sy + sh + toPixel(scale * 6);
    int n = tags.size();
    int[] widths = new int[n];
    int totalW = 0;
    for (int i = 0; i < n; i++) {
      int chipW = hud.measureText(g, ppF, (pplColors.get(i) == 2 ? "✓ " : "") + tags.get(i)) + toPixel(scale * 22);
      widths[i] = chipW;
      totalW += chipW;
    }
    int psx = (cx - (totalW + (n - 1) * ppGap)) / 2;
    for (int i = 0; i < n; i++) {
      int kPpc = pplColors.get(i);
      Color bgC = kPpc == 3 ? new Color(28, 91, 214, 235)
          : (kPpc == 2 ? new Color(0, 191, 99, 225)
              : (kPpc == 1 ? new Color(255, 231, 124, 235) : new Color(7, 23, 47, 200)));
      g.setColor(bgC);
      g.fillRoundRect(psx, chipY, widths[i], pph, pph, pph);
      g.setColor(kPpc == 1 ? highlightColor : textColor);
      hud.drawCenteredText(g, ppF, (kPpc == 2 ? "✓ " : "") + tags.get(i), psx, widths[i],
          UiPainter.centerTextY(g, ppF, chipY, pph));
      psx += widths[i] + ppGap;
    }
    this.hud.recordHitbox("entrenamiento:jugando:jugada:" + routine.tag + ":" + shotIndex,
        (cx - totalW) / 2, chipY, totalW, pph);
    Routine.Lineup announcement;
    if ((announcement = currentPlay) != null && announcement.notice != null && announcement.progress > 0
        && outcome == null) {
      // t runs from 0 when progress is 100 up to 100/60 when progress reaches 0. Alpha rises over
      // the first 0.15 of t and falls over the last 0.3. For example, progress 91 gives t 0.15 and
      // full alpha, and progress 9 gives t about 1.52 and alpha 0.5. Progress above 100 makes t
      // negative, which clamps alpha to 0.
      double t = (100 - announcement.progress) / 60.0;
      float alpha = (float) Math
          .max(0.0, Math.min(1.0, Math.min(t / 0.15, (100.0 / 60.0 - t) / 0.3)));
      Font bigF = hud.getScaledFont(4, scale * 30);
      String noticeText = currentPlay.notice;
      int bw = hud.measureText(g, bigF, noticeText) + toPixel(scale * 60);
      int noticeHeight = toPixel(scale * 54);
      int noticeX = (cx - bw) / 2;
      int noticeY = chipY + pph + toPixel(scale * 14);
      // The composite is saved and restored so the fade applies only to the notice, not to
      // whatever is drawn afterwards.
      Composite composite = g.getComposite();
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      g.setColor(new Color(5, 12, 30, 200));
      g.fillRoundRect(noticeX, noticeY, bw, noticeHeight, noticeHeight, noticeHeight);
      // Notices starting with "¡OLÉ" get an orange border; every other notice uses accentColor.
      g.setColor(noticeText.startsWith("\u00a1OL\u00c9") ? new Color(255, 150, 60) : accentColor);
      g.setStroke(new BasicStroke((float) (scale * 2.2)));
      g.drawRoundRect(noticeX, noticeY, bw - 1, noticeHeight - 1, noticeHeight, noticeHeight);
      hud.drawCenteredText(g, bigF, noticeText, noticeX, bw,
          UiPainter.centerTextY(g, bigF, noticeY, noticeHeight));
      g.setComposite(composite);
      this.hud.recordHitbox("entrenamiento:jugadaaviso:" + noticeText, noticeX, noticeY, bw, noticeHeight);
    }
    hud.animating = true;
  }

  /** Arma los bits de dirección (8/4 en x, 2/1 en y) que llevan la velocidad
      del disco hacia el objetivo, con el empuje limitado a strength. */
  private static int shotTo(Body disc, double targetX, double targetY, double strength) {
    // Each axis asks for a velocity of 0.14 per unit of distance to the target, clamped to
    // ±strength. For example, a target 100 units to the right asks for 14, so with strength 3 it
    // asks for 3.
    double rx = Math.max(-strength, Math.min(strength, (targetX - disc.x) * 0.14));
    double ry = Math.max(-strength, Math.min(strength, (targetY - disc.y) * 0.14));
    // The bits steer by velocity error, not by position. A disc already moving faster than the
    // clamped request gets the opposite bit so it brakes.
    double dirX = rx - disc.vx;
    double dirY = ry - disc.vy;
    int mask = 0;
    // The 0.05 dead band leaves an axis's bits off once the velocity is close enough, so the
    // direction does not flip every tick around the target speed.
    if (dirX > 0.05) {
      mask |= 8;
    } else if (dirX < -0.05) {
      mask |= 4;
    }
    // A positive y error sets 2 and a negative one sets 1. Both axes are independent, so a
    // diagonal yields two bits, such as 8|2.
    if (dirY > 0.05) {
      mask |= 2;
    } else if (dirY < -0.05) {
      mask |= 1;
    }
    return mask;
  }

  /** Prende o apaga una bandera y pone o quita el bit 16 de la máscara. */
  private int toggleFlag(int mask, int flag) {
    // flag must be 0..7, the length of flags, or the array access throws. Bit 16 in the result
    // reflects the new state of the flag, not the old one.
    boolean[] setf = flags;
    boolean on = setf[flag];
    setf[flag] = !on;
    if (!on) {
      return mask | 16;
    }
    return mask & ~16;
  }

  /** Apaga la bandera y quita el bit 16 de la máscara. */
  private int clearFlag(int mask, int flag) {
    // Unlike toggleFlag, this always ends with the flag off and bit 16 cleared, whatever the
    // previous state.
    flags[flag] = false;
    return mask & ~16;
  }
}
