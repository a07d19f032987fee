package com.fenmenia.motor;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Pantalla de práctica: zonas de tiro, estaciones y el lanzador.
 */
final class TrainingScreen {
    /** Nombres de las dificultades. */
    static final String[] difficultyNames = {"F\u00c1CIL", "NORMAL", "DIF\u00cdCIL"};
    static final int MENU_TRAINING = 0;
    static final int MODE_MACHINE = 1;
    static final int MANO_A_MANO_MODE = 3;
    private static final BasicStroke MEDIUM_STROKE = new BasicStroke(3.0F);
    /**
     * Here 1 and 1 select round caps and round joins.
     */
    private static final BasicStroke CORNER_STROKE = new BasicStroke(4.0F, 1, 1);
    private static final BasicStroke THICK_STROKE = new BasicStroke(5.0F, 1, 1);
    private static final BasicStroke ARROW_STROKE = new BasicStroke(4.0F, 1, 1);
    private static final BasicStroke THIN_STROKE = new BasicStroke(2.0F);
    private static BufferedImage launcherImage;
    private static boolean launcherImageLoaded;
    static final Color HINT_COLOR = new Color(255, 214, 10);
    final UiPainter hud;
    Mode phase = Mode.ELEGIR;
    int aimStage;
    double targetX;
    double targetY;
    double launcherX;
    double launcherY;
    Shot shot;
    private int stepCount;
    /**
     * -1 means nothing is picked; the shown code treats any negative value as none.
     */
    private int pickedIndex = -1;
    private int hoverIndex = -1;
    Overlay overlay;
    private double elapsed;
    double defaultAimX = 550.0;
    private double defaultAimY;
    FieldSetup fieldSetup = FieldSetup.create(1);
    int activeStation = -1;
    int totalBalls;
    int ballsUsed;
    int roundIndex;
    final int[] ballStatus = new int[14];
    private int cursor;
    private boolean dragging;
    boolean completed;
    volatile String message;
    volatile long messageTime;
    private boolean ready;

    enum Mode {
        ELEGIR,
        TIRADOR,
        ARQUERO,
        CIRCUITO,
        JUGADA,
        IA
    }

    /** Dibuja la zona de tiro fija a la derecha de la barrera. */
    private void drawShootingZone(Graphics2D g, boolean active, Font font) {
        double left = 560.0;
        double right = 830.0;
        double halfHeight = 260.0;
        RoundRectangle2D.Double zone = new RoundRectangle2D.Double(left, -260.0, 270.0, 520.0, 22.0, 22.0);
        if (active) {
            g.setColor(new Color(255, 214, 10, 70));
            g.fill(zone);
        }
        BasicStroke stroke;
        if (active) {
            stroke = THICK_STROKE;
        } else {
            stroke = THIN_STROKE;
        }
        g.setStroke(stroke);
        Color color;
        if (active) {
            color = new Color(255, 214, 10, 255);
        } else {
            color = new Color(255, 255, 255, 120);
        }
        g.setColor(color);
        g.draw(zone);
        if (active) {
            // esquineros de la zona
            g.setStroke(CORNER_STROKE);
            double tick = 28.0;
            // Each corner tick points into the box, so the top-left corner (560, -260) draws to
            // (588, -260) and to (560, -232).
            for (int side = 0; side <= 1; side++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    double x;
                    if (side == 0) {
                        x = left;
                    } else {
                        x = right;
                    }
                    double y = sign * halfHeight;
                    double dx;
                    if (side == 0) {
                        dx = tick;
                    } else {
                        dx = -28.0;
                    }
                    g.draw(new Line2D.Double(x, y, x + dx, y));
                    g.draw(new Line2D.Double(x, y, x, y - sign * tick));
                }
            }
        }
        // This is the midpoint of the zone's x range, 560 to 830.
        double centerX = 695.0;
        g.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 2.3F));
        FontMetrics metrics = g.getFontMetrics();
        String title = "ZONA DE TIRO";
        // Moving the baseline down by 35% of the ascent roughly centres the capitals on the given
        // y.
        float titleY = (float) (-226.0 + metrics.getAscent() * 0.35);
        if (active) {
            g.setColor(new Color(0, 0, 0, 110));
            // The shadow is drawn first, 2 units down and right, so the main title covers it.
            g.drawString(title, (float) (centerX - metrics.stringWidth(title) / 2.0 + 2.0), titleY + 2.0F);
        }
        int titleAlpha;
        if (active) {
            titleAlpha = 245;
        } else {
            titleAlpha = 120;
        }
        g.setColor(new Color(255, 255, 255, titleAlpha));
        g.drawString(title, (float) (centerX - metrics.stringWidth(title) / 2.0), titleY);
        g.setFont(font);
        FontMetrics smallMetrics = g.getFontMetrics();
        String[] lines = new String[2];
        lines[0] = "rode\u00e1 la barrera por derecha o izquierda";
        lines[1] = "y pate\u00e1 desde ac\u00e1 adentro";
        double lineHeight = smallMetrics.getAscent() + 4;
        for (int i = 0; i < 2; i++) {
            int lineAlpha;
            if (active) {
                lineAlpha = 220;
            } else {
                lineAlpha = 110;
            }
            g.setColor(new Color(255, 255, 255, lineAlpha));
            String line = lines[i];
            float x = (float) (centerX - smallMetrics.stringWidth(line) / 2.0);
            // The last line sits at y 230 and the first one line height above it.
            g.drawString(line, x, (float) (230.0 - (1 - i) * lineHeight));
        }
        if (active) {
            FieldSetup setup = fieldSetup;
            double[] barrierYs = setup.barrierYs;
            // With no barrier entries no arrows are drawn; otherwise the arrows run 70 units
            // beyond the first and last entries.
            if (barrierYs.length > 0) {
                // flechas que rodean la barrera por arriba y por abajo
                double barrierX = setup.barrierX;
                double topY = barrierYs[0] - 70.0;
                double bottomY = barrierYs[barrierYs.length - 1] + 70.0;
                Color arrowColor = new Color(255, 231, 124, 230);
                double[] ys = new double[2];
                ys[0] = topY;
                ys[1] = bottomY;
                for (int i = 0; i < 2; i++) {
                    double y = ys[i];
                    g.setStroke(ARROW_STROKE);
                    g.setColor(arrowColor);
                    double endX = barrierX + 30.0;
                    g.draw(new Line2D.Double(590.0, y, endX, y));
                    // The head always points along +x, whatever the line's direction.
                    drawArrowHead(g, endX, y, 0.0, 13.0, arrowColor);
                }
            }
        }
    }

    /** Dibuja la mira del remate y el lanzador apuntando. */
    private void drawAimGuide(Graphics2D g) {
        // Nothing is drawn until a shot exists and aiming has started.
        if (shot != null && this.aimStage != 0) {
            Stroke oldStroke = g.getStroke();
            boolean shooter = phase == Mode.TIRADOR;
            int stage = this.aimStage;
            // The ring shows on stage 1 or 2 in shooter mode but only on stage 2 otherwise, and
            // never while an overlay is open or an item is picked.
            if ((stage == 1 || stage == 2) && (shooter || stage == 2) && overlay == null && pickedIndex < 0) {
                double radius = 26.0;
                g.setStroke(THIN_STROKE);
                int alpha;
                if (shooter) {
                    alpha = 230;
                } else {
                    alpha = 120;
                }
                g.setColor(new Color(255, 214, 10, alpha));
                g.draw(new Ellipse2D.Double(this.targetX - radius, this.targetY - radius, 52.0, 52.0));
                if (shooter) {
                    UiPainter painter = this.hud;
                    Font font;
                    // Without a HUD painter a plain 12 pt bold sans serif font is used.
                    if (painter != null) {
                        font = painter.font(4, 12.0);
                    } else {
                        font = new Font("SansSerif", Font.BOLD, 12);
                    }
                    g.setFont(font);
                    g.drawString("REMAT\u00c1 AC\u00c1",
                            (float) (this.targetX - g.getFontMetrics().stringWidth("REMAT\u00c1 AC\u00c1") / 2.0),
                            (float) (this.targetY - radius - 8.0));
                }
            }
            // The launcher is drawn only on stage 1, aimed at the target in shooter mode and at
            // the default aim point otherwise.
            if (this.aimStage == 1) {
                double aimX;
                if (shooter) {
                    aimX = this.targetX;
                } else {
                    aimX = defaultAimX;
                }
                double aimY;
                if (shooter) {
                    aimY = this.targetY;
                } else {
                    aimY = defaultAimY;
                }
                double fromX = this.launcherX;
                double fromY = this.launcherY;
                double angle = Math.atan2(aimY - fromY, aimX - fromX);
                drawLauncher(g, fromX, fromY, angle);
            }
            // The stroke is restored because the ring changes it.
            g.setStroke(oldStroke);
        }
    }

    /** Dibuja el lanzador en (x, y) girado; sin imagen cae a la forma vectorial. */
    private void drawLauncher(Graphics2D g, double x, double y, double angle) {
        BufferedImage image = loadLauncherImage();
        AffineTransform oldTransform = g.getTransform();
        g.translate(x, y);
        g.rotate(angle);
        if (image != null) {
            double width = 104.39999999999999;
            // The height follows the image's aspect ratio, so a 200×100 image is drawn 104.4×52.2.
            double height = image.getHeight() * width / image.getWidth();
            RenderingHints.Key key = RenderingHints.KEY_INTERPOLATION;
            Object oldHint = g.getRenderingHint(key);
            g.setRenderingHint(key, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The pivot sits 36.54 units into the scaled image, which is 35% of the 104.4 width,
            // so the launcher turns about that point rather than about its left edge.
            AffineTransform imageTransform = AffineTransform.getTranslateInstance(-36.53999999999999, -height / 2.0);
            imageTransform.scale(width / image.getWidth(), height / image.getHeight());
            g.drawImage(image, imageTransform, null);
            // The previous hint is put back only when it was non-null.
            if (oldHint != null) {
                g.setRenderingHint(key, oldHint);
            }
        } else {
            g.setColor(new Color(3885667));
            g.fill(new RoundRectangle2D.Double(-24.0, -24.0, 48.0, 48.0, 10.0, 10.0));
            g.setColor(new Color(10135224));
            g.fill(new Rectangle2D.Double(14.399999999999999, -6.0, 57.6, 12.0));
        }
        // The transform is restored so that later drawing is not translated or rotated.
        g.setTransform(oldTransform);
    }

    /** Carga una sola vez la imagen del lanzador; null si no está o falla. */
    static synchronized BufferedImage loadLauncherImage() {
        if (!launcherImageLoaded) {
            // The flag is set before the read, so a missing or unreadable image is tried only once
            // and later calls return null straight away instead of reading again.
            launcherImageLoaded = true;
            try (InputStream stream = TrainingScreen.class.getResourceAsStream("/img/lanzador.png")) {
                if (stream != null) {
                    launcherImage = ImageIO.read(stream);
                }
            } catch (Exception e) {
                // sin imagen se usa el lanzador vectorial
            }
        }
        return launcherImage;
    }

    /** Dibuja una estación: lugar de la pelota, zona de tiro, flechas y lanzador. */
    private void drawStation(Graphics2D g, int index, boolean occupied, boolean highlighted, Font font, Font labelFont) {
        // The index must be valid for fieldSetup.stations.
        FieldSetup.Station station = fieldSetup.stations[index];
        // With activeStation at -1 no station is selected.
        boolean selected = activeStation == index;
        double half = 42.0;
        // The 84×84 spot is centred on the ball position.
        Rectangle2D.Double spot = new Rectangle2D.Double(station.ballX - half, station.ballY - half, 84.0, 84.0);
        Color spotFill;
        // An occupied station takes the grey style even when it is highlighted or selected.
        if (occupied) {
            spotFill = new Color(140, 150, 168, 70);
        } else if (!highlighted && !selected) {
            spotFill = new Color(255, 255, 255, 30);
        } else {
            spotFill = new Color(56, 182, 255, 70);
        }
        g.setColor(spotFill);
        g.fill(spot);
        BasicStroke stroke;
        if (!highlighted && !selected) {
            stroke = THIN_STROKE;
        } else {
            stroke = MEDIUM_STROKE;
        }
        g.setStroke(stroke);
        Color spotLine;
        if (occupied) {
            spotLine = new Color(160, 170, 185, 200);
        } else if (!highlighted && !selected) {
            spotLine = new Color(255, 255, 255, 190);
        } else {
            spotLine = new Color(56, 182, 255, 255);
        }
        g.setColor(spotLine);
        g.draw(spot);
        g.setFont(labelFont);
        FontMetrics metrics = g.getFontMetrics();
        String spotText;
        if (occupied) {
            spotText = "TU PELOTA";
        } else if (selected) {
            spotText = "ESTACI\u00d3N";
        } else {
            spotText = "DEJ\u00c1 LA PELOTA AC\u00c1";
        }
        int spotTextAlpha;
        if (occupied) {
            spotTextAlpha = 160;
        } else {
            spotTextAlpha = 230;
        }
        g.setColor(new Color(255, 255, 255, spotTextAlpha));
        g.drawString(spotText, (float) (station.ballX - metrics.stringWidth(spotText) / 2.0),
                (float) (station.ballY - half - 8.0));
        double zoneHalfWidth = 170.0;
        double zoneHalfHeight = 72.0;
        // The 340×144 zone is centred on the zone point.
        RoundRectangle2D.Double zone = new RoundRectangle2D.Double(station.zoneX - zoneHalfWidth,
                station.zoneY - zoneHalfHeight, 340.0, 144.0, 18.0, 18.0);
        Color zoneColor;
        if (occupied) {
            zoneColor = new Color(160, 170, 185);
        } else {
            zoneColor = new Color(255, 214, 10);
        }
        int fillAlpha;
        if (selected) {
            fillAlpha = 95;
        } else if (occupied) {
            fillAlpha = 35;
        } else {
            fillAlpha = 60;
        }
        g.setColor(new Color(zoneColor.getRed(), zoneColor.getGreen(), zoneColor.getBlue(), fillAlpha));
        g.fill(zone);
        g.setStroke(THICK_STROKE);
        int lineAlpha;
        if (selected) {
            lineAlpha = 255;
        } else if (occupied) {
            lineAlpha = 150;
        } else {
            lineAlpha = 220;
        }
        g.setColor(new Color(zoneColor.getRed(), zoneColor.getGreen(), zoneColor.getBlue(), lineAlpha));
        g.draw(zone);
        // esquineros de la zona
        g.setStroke(CORNER_STROKE);
        double tick = 22.0;
        for (int signX = -1; signX <= 1; signX += 2) {
            for (int signY = -1; signY <= 1; signY += 2) {
                // The ticks run 22 units inward from each of the four corners.
                double x = station.zoneX + signX * zoneHalfWidth;
                double y = station.zoneY + signY * zoneHalfHeight;
                g.draw(new Line2D.Double(x, y, x - signX * tick, y));
                g.draw(new Line2D.Double(x, y, x, y - signY * tick));
            }
        }
        g.setFont(labelFont.deriveFont(Font.BOLD, labelFont.getSize2D() * 2.4F));
        FontMetrics titleMetrics = g.getFontMetrics();
        String title = "ZONA DE TIRO";
        g.setColor(new Color(0, 0, 0, 110));
        g.drawString(title, (float) (station.zoneX - titleMetrics.stringWidth(title) / 2.0 + 2.0),
                (float) (station.zoneY + titleMetrics.getAscent() * 0.35 + 2.0));
        int titleAlpha;
        if (occupied) {
            titleAlpha = 140;
        } else {
            titleAlpha = 240;
        }
        g.setColor(new Color(255, 255, 255, titleAlpha));
        g.drawString(title, (float) (station.zoneX - titleMetrics.stringWidth(title) / 2.0),
                (float) (station.zoneY + titleMetrics.getAscent() * 0.35));
        String hint = "pate\u00e1 desde ac\u00e1 adentro";
        g.setFont(labelFont);
        int hintAlpha;
        if (occupied) {
            hintAlpha = 120;
        } else {
            hintAlpha = 210;
        }
        g.setColor(new Color(255, 255, 255, hintAlpha));
        // This uses metrics taken from labelFont, the font set just before, not the title metrics.
        g.drawString(hint, (float) (station.zoneX - metrics.stringWidth(hint) / 2.0),
                (float) (station.zoneY + titleMetrics.getAscent() * 0.35 + metrics.getAscent() + 6.0));
        if (selected || highlighted) {
            // flechas desde la zona hacia cada blanco
            double[] targetXs;
            for (int t = 0; t < (targetXs = station.targetXs).length; t++) {
                double tipX = targetXs[t];
                double side = station.side;
                // The start is 88 units from the zone centre on the goal side, 16 beyond the
                // zone's 72 half height, and the tip stops 26 short of goalY.
                double startY = station.zoneY + side * 88.0;
                double tipY = station.goalY - side * 26.0;
                double zoneX = station.zoneX;
                // The arrow starts 35% of the way from the zone centre toward its target, so zoneX
                // 400 and tipX 600 give startX 470.
                double startX = zoneX + (tipX - zoneX) * 0.35;
                g.setStroke(ARROW_STROKE);
                int arrowAlpha;
                if (selected) {
                    arrowAlpha = 170;
                } else {
                    arrowAlpha = 90;
                }
                g.setColor(new Color(255, 231, 124, arrowAlpha));
                g.draw(new Line2D.Double(startX, startY, tipX, tipY));
                double angle = Math.atan2(tipY - startY, tipX - startX);
                int headAlpha;
                if (selected) {
                    headAlpha = 230;
                } else {
                    headAlpha = 120;
                }
                drawArrowHead(g, tipX, tipY, angle, 13.0, new Color(255, 231, 124, headAlpha));
            }
        }
        if (selected) {
            String callout = "\u00a1METELA EN CUALQUIERA!";
            g.setColor(HINT_COLOR);
            float x = (float) (station.zoneX - metrics.stringWidth(callout) / 2.0);
            double goalY = station.goalY;
            double side = station.side;
            // The callout sits 62 units from the goal line toward the zone, plus 10 more when side
            // is not negative.
            g.drawString(callout, x, (float) (goalY + side * 62.0 + (side < 0.0 ? 0 : 10)));
        }
        // lanzador de la estación apuntando al centro de la zona
        double angle = Math.atan2(station.zoneY - station.launcherY, station.zoneX - station.launcherX);
        BufferedImage image = loadLauncherImage();
        AffineTransform oldTransform = g.getTransform();
        g.translate(station.launcherX, station.launcherY);
        g.rotate(angle);
        if (image != null) {
            double width = 104.39999999999999;
            double height = image.getHeight() * width / image.getWidth();
            RenderingHints.Key key = RenderingHints.KEY_INTERPOLATION;
            Object oldHint = g.getRenderingHint(key);
            g.setRenderingHint(key, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            AffineTransform imageTransform = AffineTransform.getTranslateInstance(-36.53999999999999, -height / 2.0);
            imageTransform.scale(width / image.getWidth(), height / image.getHeight());
            g.drawImage(image, imageTransform, null);
            if (oldHint != null) {
                g.setRenderingHint(key, oldHint);
            }
        } else {
            g.setColor(new Color(3885667));
            g.fill(new RoundRectangle2D.Double(-24.0, -24.0, 48.0, 48.0, 10.0, 10.0));
            g.setColor(new Color(10135224));
            g.fill(new Rectangle2D.Double(14.399999999999999, -6.0, 57.6, 12.0));
        }
        g.setTransform(oldTransform);
        if (selected) {
            // Subtraction runs before concatenation here, so 10 total and 3 used reads "7 EN EL
            // LANZADOR".
            String remaining = totalBalls - ballsUsed + " EN EL LANZADOR";
            g.setColor(Color.WHITE);
            float x = (float) (station.launcherX - metrics.stringWidth(remaining) / 2.0);
            double launcherY = station.launcherY;
            // The count goes above the launcher when it sits above the zone, and below it
            // otherwise.
            int offset = launcherY < station.zoneY ? -46 : 58;
            g.drawString(remaining, x, (float) (launcherY + offset));
        }
        if (!occupied) {
            g.setStroke(THIN_STROKE);
            g.setColor(new Color(255, 255, 255, 150));
            // The next-position ring is 40 across and its label is 36 below its centre, in
            // labelFont.
            g.draw(new Ellipse2D.Double(station.nextX - 20.0, station.nextY - 20.0, 40.0, 40.0));
            g.drawString("DESPU\u00c9S SEGU\u00cdS AC\u00c1",
                    (float) (station.nextX - metrics.stringWidth("DESPU\u00c9S SEGU\u00cdS AC\u00c1") / 2.0),
                    (float) (station.nextY + 36.0));
        }
    }

    /** Punta de flecha triangular en (x, y) apuntando según el ángulo. */
    private static void drawArrowHead(Graphics2D g, double x, double y, double angle, double size, Color color) {
        Path2D.Double head = new Path2D.Double();
        // The tip lies 0.6·size ahead and the back corners 0.7·size out at ±2.5 rad, so size 13
        // gives a tip 7.8 ahead and corners 9.1 away.
        head.moveTo(x + Math.cos(angle) * size * 0.6, y + Math.sin(angle) * size * 0.6);
        double leftAngle = angle + 2.5;
        head.lineTo(x + Math.cos(leftAngle) * size * 0.7, y + Math.sin(leftAngle) * size * 0.7);
        double rightAngle = angle - 2.5;
        head.lineTo(x + Math.cos(rightAngle) * size * 0.7, y + Math.sin(rightAngle) * size * 0.7);
        head.closePath();
        // The colour is set here, so callers need not set it first.
        g.setColor(color);
        g.fill(head);
    }
}
