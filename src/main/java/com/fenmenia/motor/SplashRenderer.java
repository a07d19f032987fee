/*
 * Draws a timed splash animation into a bitmap sized in device pixels. resize builds the
 * background, fonts, layout and a list of line and dot stamps sorted by time. renderFrame turns
 * any time from 0 to MAX_TIME into a frame. updateParticles draws each stamp into frameBuffer once
 * its time has passed, and does the same for the logo, the name letters and the tagline when their
 * own animations end. Each frame therefore starts with a blit, and only the moving parts are
 * painted on top. Because frameBuffer only ever accumulates, a time earlier than the previous one
 * triggers resetCache. After FADE_START the intro is frozen once into blurredCache and drawn only
 * outside a growing disc.
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Splash que teje un ñandutí de luz sobre el fondo: primero los rayos y los anillos, después
 * el logo, las letras del nombre y el lema, con una barra de carga debajo; al final un disco
 * que crece desde el logo abre paso al menú.
 */
final class SplashRenderer {

    /** Tiempo máximo del splash, en segundos. */
    static final double MAX_TIME = 8.0;

    /** Desde acá crece el disco de salida intro → menú. */
    static final double FADE_START = 7.25;

    /* Intervalos de cada animación, en segundos. */
    static final double BAR_START = 0.30;
    /**
     * Spoke i starts growing at RING_START + i * RING_STEP, so the last of the 24 spokes starts at
     * 0.30 + 23 * 0.028 = 0.944 s.
     */
    private static final double RING_START = 0.30;
    private static final double RING_STEP = 0.028;
    /**
     * Time each spoke tip takes to travel from the center to maxRadius.
     */
    private static final double RING_SPAN = 0.90;
    private static final double UNIT = 1.0;
    /**
     * Delay between the start times of consecutive rings. Ring i starts weaving at 1.0 + i *
     * ANGLE_STEP.
     */
    private static final double ANGLE_STEP = 0.160;
    /**
     * Time one ring takes to weave all 24 of its segments, so each segment takes 1.25 / 24 ≈ 0.052
     * s.
     */
    private static final double WAVE_SPAN = 1.25;
    /**
     * The logo halo animation runs from 1.75 to 1.75 + 0.65 = 2.40 s. 2.40 s is also when
     * updateParticles stamps the logo for good.
     */
    private static final double LOGO_FADE_START = 1.75;
    private static final double LOGO_FADE_SPAN = 0.65;
    /**
     * The expanding ring around the logo runs from 2.06 to 3.01 s.
     */
    private static final double LOGO_IN_START = 2.06;
    private static final double LOGO_IN_SPAN = 0.95;
    /**
     * The rotating arc starts here, and ARC_SPAN is the time for one full turn of its head.
     */
    private static final double RING_ARC_START = 2.35;
    private static final double ARC_SPAN = 1.50;
    /**
     * Letter i of the name animates from DOT_START + i * LETTER_STEP for LETTER_SPAN seconds.
     */
    private static final double DOT_START = 2.75;
    /** Demora entre una letra del nombre y la siguiente. */
    private static final double LETTER_STEP = 0.05;
    private static final double LETTER_SPAN = 0.42;
    /**
     * The tagline slides in from 3.60 to 4.15 s. updateParticles stamps it at exactly 4.15.
     */
    private static final double FLASH_START = 3.60;
    private static final double FLASH_SPAN = 0.55;

    /**
     * The progress bar fades in from this time over 0.35 s.
     */
    private static final double PERCENT_START = 0.45;
    /**
     * The rotating arc starts closing into a full ring here, over 0.32 s, so it finishes at 7.17
     * s.
     */
    private static final double RING_BURST_START = 6.85;
    private static final double FINAL_SCALE = 1.0;
    /**
     * Number of spokes. Neighbouring spokes are 360 / 24 = 15 degrees apart, and every ring is
     * woven as 24 curved segments between them.
     */
    private static final int SEGMENTS = 24;

    static final String APP_NAME = "\u00d1andut\u00edHax";
    static final String TAGLINE = "Jug\u00e1, sub\u00ed en el ranking y cuid\u00e1 tu nombre.";

    /** Las primeras letras del nombre van en blanco, el resto en el acento. */
    private static final int ACCENT_LETTERS = 7;

    /** Mensajes rotativos de la carga, uno por etapa. */
    static final String[] LOADING_MESSAGES = {
            "Tejiendo el ñandutí…", "Marcando la cancha…", "Inflando la pelota…",
            "Calentando el motor…", "¡A la cancha!"
    };

    /** Momento en que arranca cada etapa de la carga. */
    private static final double[] STAGE_TIMES = { 0.45, 3.55, 4.45, 5.45, 6.55 };

    /** Puntos (tiempo, avance) de la barra de carga. */
    private static final double[][] PROGRESS_CURVE = {
            { 0.45, 0.0 }, { 3.55, 0.22 }, { 4.1, 0.34 }, { 4.45, 0.38 }, { 5.1, 0.58 },
            { 5.45, 0.62 }, { 6.1, 0.86 }, { 6.4, 0.9 }, { 6.85, 1.0 }
    };

    /**
     * Shared colours. RING_FILL, RING_STROKE and RING_EDGE are used only by the knob above the
     * progress bar, and GRADIENT_END only by the bar fill.
     */
    static final Color ACCENT = new Color(0x38B6FF);
    static final Color GLOW = new Color(0xFFE77C);
    static final Color TEXT_LIGHT = new Color(232, 241, 255);
    static final Color TEXT_MUTED = new Color(198, 212, 240);
    private static final Color RING_FILL = new Color(0xFFD43B);
    private static final Color RING_STROKE = new Color(0xB07A00);
    private static final Color RING_EDGE = new Color(0x0A1226);
    private static final Color GRADIENT_END = new Color(0x9BDCFF);

    /**
     * Supplies the gradient background and the scaled fonts used in resize.
     */
    private final UiPainter host;

    /** Fondo: gradiente del host con un halo azul y grano. */
    BufferedImage background;
    /**
     * Logo scaled to logoSize × logoSize. It is null when neither image resource loads, and every
     * place that draws it checks for that.
     */
    BufferedImage logo;

    /* El telar se compone en este bitmap y cada frame arranca por blit (ver resetCache). */
    private BufferedImage frameBuffer;

    /** Cuadro final de la intro, que el disco de salida va recortando. */
    private BufferedImage blurredCache;

    /**
     * Width and height of every bitmap, in device pixels. resize compares them to skip rebuilding
     * when the size is unchanged.
     */
    int width;

    int height;

    /**
     * Center of the web and the logo: horizontally centered, at 38.5% of the height.
     */
    int centerX;

    int centerY;

    /**
     * Side of the scaled logo in device pixels. It is never below 48.
     */
    int logoSize;

    /**
     * Layout factor relative to a 1600×900 reference, clamped to at least 0.5. Most sizes and
     * offsets in the class are multiplied by it.
     */
    double scale;

    /**
     * Radius of the arc and ring around the logo, at 0.61 × logoSize.
     */
    double ringRadius;

    /**
     * Radius that reaches the farthest corner from the center, plus 2%. Spokes, the exit disc and
     * glowFalloff all scale against it.
     */
    double maxRadius;

    /**
     * Rectangle of the progress bar. Its rounded ends use barHeight as the corner diameter.
     */
    double barLeft;

    double barTop;

    double barWidth;

    double barHeight;

    Font footerFont;

    private Font logoFont;

    private Font taglineFont;

    private Font textFont;

    private Font boldTextFont;

    /**
     * Width of each prefix of APP_NAME in logoFont. Entry i is where letter i begins, and the last
     * entry is the width of the whole name.
     */
    private float[] letterOffsets;

    private float logoX;

    private float taglineX;

    /**
     * Baselines of the name and the tagline, computed in resize.
     */
    float logoY;

    float taglineY;

    /**
     * Time when the last letter finishes animating, so the letters can be stamped: 9 * 0.05 + 2.75
     * + 0.42 = 3.62 s.
     */
    private double ringTime;

    /**
     * sortKey of the last spark, i.e. when the weaving ends. paintRings stops drawing tips shortly
     * after it.
     */
    private double particleEnd;

    /**
     * First time at which the exit disc covers the logo. The logo drawn over the disc starts
     * fading from here.
     */
    private double fadeThreshold;

    /* Chispas del telar, ordenadas por sortKey: mientras el tiempo avanza, recorrerlas es
       avanzar un puntero. */
    private Spark[] particles = new Spark[0];

    /**
     * Parallel arrays indexed by ring: radius, start time, first segment and weaving direction (+1
     * or -1). buildParticles fills them and paintRings reads them to place the glowing tip.
     */
    private double[] ringRadii = new double[0];

    private double[] ringStarts = new double[0];

    private int[] ringOffsets = new int[0];

    private int[] ringDirections = new int[0];

    /**
     * Stroke used for every stamped thread, at least 1 px wide.
     */
    private BasicStroke ringStroke;

    /* Color base de las hebras con un alfa por entrada. */
    private final Color[] colorCache = new Color[256];

    /**
     * Index of the first spark not yet stamped into frameBuffer. It only moves forward until
     * resetCache sets it back to 0.
     */
    private int particleIndex;

    /**
     * Set once the logo, the letters and the tagline have been stamped. After that paintFrame and
     * paintLogoHalo stop animating them.
     */
    private boolean logoDrawn;

    private boolean ringDrawn;

    private boolean fadeDrawn;

    /**
     * Starts at -1 so that the first frame at time 0 is never taken as a rewind.
     */
    private double lastTime = -1;

    /** Cuántas veces se reinició el telar desde el último resize. */
    int frameCount;

    SplashRenderer(UiPainter host) {
        this.host = host;
        // Pre-builds one colour for each alpha value from 0 to 255. A spark's colorIndex picks its
        // colour without allocating a new one while stamping.
        for (int i = 0; i < colorCache.length; i++) {
            colorCache[i] = new Color(190, 220, 255, i);
        }
    }

    /** Momento en que el logo queda asentado. */
    static double getPulseTime() {
        // Matches LOGO_FADE_START + LOGO_FADE_SPAN and the 2.4 s at which updateParticles stamps
        // the logo.
        return 2.4;
    }

    /** Progreso 0-1 clampeado. */
    static double clampRatio(double value, double start, double span) {
        // Maps value linearly onto 0-1 and clamps the result. For example, clampRatio(3.0, 2.75,
        // 0.42) = 0.25 / 0.42 ≈ 0.595, while any value before start gives 0 and any value past
        // start + span gives 1.
        return Math.max(0, Math.min(1, (value - start) / span));
    }

    /** S-curve para disparos secos (logo, arco, flash). */
    static double smoothstep(double t) {
        // Expects t in 0-1. It returns 0, 0.5 and 1 at t = 0, 0.5 and 1, with zero slope at both
        // ends.
        return t * t * (3 - 2 * t);
    }

    /** Salida cúbica. */
    static double easeOutCubic(double t) {
        // Fast start and slow finish: easeOutCubic(0.5) = 1 - 0.125 = 0.875.
        double inv = 1 - t;
        return 1 - inv * inv * inv;
    }

    /** Entrada-salida cúbica (disco de salida). */
    static double easeInOutCubic(double t) {
        // Cubic in the first half and mirrored in the second: 0.25 gives 0.0625, 0.5 gives 0.5 and
        // 0.75 gives 0.9375.
        return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
    }

    /** Rebote corto del logo al entrar. */
    static double easeOutBack(double t) {
        // Goes from 0 at t = 0 to 1 at t = 1 but overshoots in between. At t = 0.8 it gives about
        // 1.046, so the logo briefly grows past its final size.
        double shifted = t - 1;
        return 2.70158 * shifted * shifted * shifted + 1 + shifted * 1.70158 * shifted;
    }

    /** El mismo color con un alfa de 0 a 1. */
    static Color withAlpha(Color color, double alpha) {
        // Rounds the alpha to 0-255 and clamps it there. An alpha of 0.5 gives round(127.5) = 128.
        int a = Math.max(0, Math.min(255, (int) Math.round(alpha * 255)));
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), a);
    }

    /** Halo azul alrededor del logo sobre el fondo, con grano para que el degradé no haga bandas. */
    private void paintBackgroundGlow() {
        // Writes pixels straight into the raster. The cast relies on background being
        // TYPE_INT_RGB, which resize guarantees.
        int[] pixels = ((DataBufferInt) background.getRaster().getDataBuffer()).getData();
        // The glow covers a circle of radius 0.62 × height. Its bounding box is clamped to the
        // image so the loops never index outside the pixel array.
        double radius = height * 0.62;
        int minX = Math.max(0, (int) (centerX - radius));
        int maxX = Math.min(width, (int) (centerX + radius) + 1);
        int minY = Math.max(0, (int) (centerY - radius));
        int maxY = Math.min(height, (int) (centerY + radius) + 1);
        // Fixed seed, so the grain pattern is the same on every rebuild at a given size.
        int noise = 0x9E3779B9;
        for (int y = minY; y < maxY; y++) {
            double dy = y - centerY;
            for (int x = minX; x < maxX; x++) {
                double dx = x - centerX;
                double dist = Math.sqrt(dx * dx + dy * dy) / radius;
                // Pixels outside the circle keep the host gradient untouched.
                if (dist >= 1) {
                    continue;
                }
                double inv = 1 - dist;
                // Strength of the blend toward the accent, equal to 0.2 × inv^2.5. It is 0.2 at
                // the center, about 0.035 at half the radius, and 0 at the edge.
                double amount = inv * 0.2 * inv * Math.sqrt(inv);
                int index = y * width + x;
                int rgb = pixels[index];
                // xorshift: ruido barato para el tramado
                noise ^= noise << 13;
                noise ^= noise >>> 17;
                noise ^= noise << 5;
                double red = rgb >> 16 & 0xFF;
                double green = rgb >> 8 & 0xFF;
                // Each channel blends toward ACCENT's channels (56, 182, 255). It then gets a
                // random fraction in [0, 1) from its own 10 bits of noise before truncation, which
                // dithers the gradient instead of leaving flat bands.
                int r = (int) (red + (56 - red) * amount + (noise & 0x3FF) / 1024.0);
                int g = (int) (green + (182 - green) * amount + (noise >> 10 & 0x3FF) / 1024.0);
                double blue = rgb & 0xFF;
                int b = (int) (blue + (255 - blue) * amount + (noise >> 20 & 0x3FF) / 1024.0);
                // The blend never goes below zero but the added noise can exceed 255, hence the
                // clamp. Alpha is not written because the image is RGB.
                pixels[index] = Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
            }
        }
        ImageSupport.afterWrite(background);
    }

    /** Brillo de una hebra según su radio: máximo en el centro, nulo en el borde del disco. */
    private double glowFalloff(double d) {
        // Falls from 0.26 at the center to 0 at maxRadius. At half the radius it is 0.5^1.35 ×
        // 0.26 ≈ 0.10.
        return Math.pow(Math.max(0, 1 - d / maxRadius), 1.35) * 0.26;
    }

    private static double angleFor(int step) {
        // Spokes are offset by half a segment: spoke 0 lies at 7.5°, spoke 1 at 22.5°, and so on
        // in steps of 15°.
        return step * 2 * Math.PI / SEGMENTS + Math.PI / SEGMENTS;
    }

    /** Punto de la trama curva entre dos rayos vecinos (Bézier cuadrática hacia el centro). */
    private void pointOnCurve(double r, int start, int direction, double t, double[] out) {
        double a0 = angleFor(start);
        // The end spoke is the neighbour on the side given by direction, so -1 weaves the segment
        // the other way round.
        double a1 = a0 + direction * 2 * Math.PI / SEGMENTS;
        double am = (a0 + a1) / 2;
        // The chord midpoint lies at r·cos(π/24) from the center. Putting the control point at 90%
        // of that bends every segment inward toward the center.
        double sag = r * Math.cos(Math.PI / SEGMENTS) * 0.9;
        double x0 = centerX + r * Math.cos(a0);
        double y0 = centerY + r * Math.sin(a0);
        double x2 = centerX + r * Math.cos(a1);
        double y2 = centerY + r * Math.sin(a1);
        double x1 = centerX + sag * Math.cos(am);
        double y1 = centerY + sag * Math.sin(am);
        // Standard quadratic Bézier evaluated at t. The result goes into out so callers can reuse
        // one array instead of allocating per point.
        double inv = 1 - t;
        out[0] = inv * inv * x0 + 2 * inv * t * x1 + t * t * x2;
        out[1] = inv * inv * y0 + 2 * inv * t * y1 + t * t * y2;
    }

    private void buildParticles() {
        List<Spark> out = new ArrayList<Spark>();
        // Spoke pieces are about 13 px long at scale 1, never under 8 px, and start at least 6 px
        // from the center.
        double step = Math.max(8, scale * 13);
        double start = Math.max(6, scale * 10);
        // Rayos: cada tramo se enciende cuando la punta de su rayo lo alcanza.
        for (int i = 0; i < SEGMENTS; i++) {
            double cosA = Math.cos(angleFor(i));
            double sinA = Math.sin(angleFor(i));
            // Start time of this spoke. It matches the spoke formula in paintRings so stamps and
            // tips stay in sync.
            double spokeStart = i * RING_STEP + RING_START;
            // The last piece is clipped to maxRadius, so it may be shorter than step.
            for (double nearR = start; nearR < maxRadius; nearR += step) {
                double farR = Math.min(maxRadius, nearR + step);
                // Inverts easeOutCubic. The tip drawn by paintRings is at maxRadius × (1 - (1 -
                // a)^3), so solving for a gives the moment the tip reaches farR, and the piece is
                // stamped exactly as the tip passes it.
                double stampTime = spokeStart + (1 - Math.cbrt(1 - farR / maxRadius)) * RING_SPAN;
                out.add(new Spark(stampTime, false, centerX + cosA * nearR, centerY + sinA * nearR,
                        centerX + cosA * farR, centerY + sinA * farR, glowFalloff((nearR + farR) / 2)));
            }
        }
        // Anillos: cada uno más ancho que el anterior, tejido segmento a segmento.
        List<double[]> rings = new ArrayList<double[]>();
        // Radii grow geometrically from 0.8 × logoSize. With logoSize 269 they are 215, 267, 331
        // and so on, until one would reach maxRadius. Start times are 1.00, 1.16, 1.32 and so on.
        for (double r = logoSize * 0.80, i = 0; r < maxRadius; r *= 1.24, i++) {
            rings.add(new double[] { r, i * ANGLE_STEP + 1.0 });
        }
        ringRadii = new double[rings.size()];
        ringStarts = new double[rings.size()];
        ringOffsets = new int[rings.size()];
        ringDirections = new int[rings.size()];
        for (int ring = 0; ring < rings.size(); ring++) {
            double r = rings.get(ring)[0], ringStart = rings.get(ring)[1];
            ringRadii[ring] = r;
            ringStarts[ring] = ringStart;
            // Each ring begins 5 segments further round than the previous one. Ring 0 starts at
            // segment 0, ring 1 at segment 5, and ring 5 at segment 1, because 25 mod 24 = 1.
            ringOffsets[ring] = ring * 5 % SEGMENTS;
            // Even rings weave clockwise in segment order and odd rings the other way.
            ringDirections[ring] = ring % 2 == 0 ? 1 : -1;
            double glow = glowFalloff(r);
            double[] point = new double[2], next = new double[2];
            // Each curved segment is approximated by 4 straight pieces.
            int samples = 4;
            for (int lap = 0; lap < SEGMENTS; lap++) {
                // floorMod keeps the index in 0-23 when the direction is negative. With offset 5,
                // direction -1 and lap 7 it gives floorMod(-2, 24) = 22.
                int segment = Math.floorMod(ringOffsets[ring] + ringDirections[ring] * lap, SEGMENTS);
                for (int sample = 0; sample < samples; sample++) {
                    pointOnCurve(r, segment, ringDirections[ring], (double) sample / samples, point);
                    pointOnCurve(r, segment, ringDirections[ring], (double) (sample + 1) / samples, next);
                    // Each piece is stamped when the ring's tip reaches its far end. Piece 2 of
                    // lap 3 lands at ringStart + (3 + 3/4) × 1.25 / 24 ≈ ringStart + 0.195 s.
                    out.add(new Spark(ringStart + (lap + (sample + 1.0) / samples) * WAVE_SPAN / SEGMENTS,
                            false, point[0], point[1], next[0], next[1], glow));
                }
                // A knot dot closes each segment at its end point, which is the last value of
                // next. For dots, endX holds the radius and endY is unused. The dot is about twice
                // as bright as the thread, capped at full alpha.
                out.add(new Spark(ringStart + (lap + 1.0) * WAVE_SPAN / SEGMENTS, true, next[0], next[1],
                        Math.max(1.2, scale * 1.7), 0, Math.min(1, glow * 1.9)));
            }
        }
        // Sorting by time lets updateParticles stamp by moving a single index forward. List.sort
        // is stable, so sparks with equal times keep the order in which they were built.
        out.sort(new Comparator<Spark>() {
            @Override
            public int compare(Spark a, Spark b) {
                return Double.compare(a.sortKey, b.sortKey);
            }
        });
        particles = out.toArray(new Spark[0]);
        // Time of the last stamp, or 0 when there are no sparks.
        particleEnd = particles.length == 0 ? 0 : particles[particles.length - 1].sortKey;
    }

    /* Estado previo al telar: blit barato al retroceder. */
    private void resetCache() {
        // Restores the bare background. Everything stamped earlier is gone, so replaying from
        // particleIndex 0 rebuilds the web for any earlier time.
        Graphics2D g = frameBuffer.createGraphics();
        g.drawImage(background, 0, 0, null);
        g.dispose();
        particleIndex = 0;
        fadeDrawn = false;
        ringDrawn = false;
        logoDrawn = false;
        // Without this reset, the next call could see a smaller time than the stale lastTime and
        // reset again.
        lastTime = -1;
        // Drops the frozen intro so it is rebuilt from the restored state the next time the fade
        // starts.
        blurredCache = null;
        frameCount++;
    }

    /** Renderizado anti-dentado con trazos exactos. */
    static void applyHints(Graphics2D graphics) {
        UiPainter.setAntialiasing(graphics);
        // Pure stroke control stops Java2D from snapping strokes to pixels, so thin threads land
        // at their exact sub-pixel positions.
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /** Estampa en el bitmap del telar todo lo que ya quedó fijo hasta este momento. */
    private void updateParticles(double time) {
        // Decides first whether anything is due, so frames with nothing new avoid creating a
        // Graphics at all.
        boolean shouldDraw = particleIndex < particles.length && particles[particleIndex].sortKey <= time;
        // The logo becomes permanent at 2.4 s, the letters at ringTime and the tagline at 4.15 s,
        // each just as its entry animation ends.
        boolean shouldLogo = !logoDrawn && time >= 2.4;
        boolean shouldRing = !ringDrawn && time >= ringTime;
        boolean shouldFade = !fadeDrawn && time >= 4.15;
        lastTime = time;
        if (!shouldDraw && !shouldLogo && !shouldRing && !shouldFade) {
            return;
        }

        Graphics2D g = frameBuffer.createGraphics();
        applyHints(g);
        g.setStroke(ringStroke);
        Line2D.Float segment = new Line2D.Float();
        Ellipse2D.Float dot = new Ellipse2D.Float();
        // Stamps every spark whose time has been reached, in time order, and leaves particleIndex
        // at the first future spark.
        while (particleIndex < particles.length && particles[particleIndex].sortKey <= time) {
            Spark particle = particles[particleIndex++];
            // An alpha index of 0 is fully transparent, so drawing it would change nothing.
            if (particle.colorIndex <= 0) {
                continue;
            }
            g.setColor(colorCache[particle.colorIndex]);
            if (particle.isDot) {
                // For dots, endX is the radius. The circle is centered on the start point and
                // spans 2 × radius.
                dot.setFrame(particle.startX - particle.endX, particle.startY - particle.endX, particle.endX * 2, particle.endX * 2);
                g.fill(dot);
            } else {
                segment.setLine(particle.startX, particle.startY, particle.endX, particle.endY);
                g.draw(segment);
            }
        }
        // Stamped after the threads so the logo covers any thread crossing it.
        if (shouldLogo) {
            if (logo != null) {
                g.drawImage(logo, centerX - logoSize / 2, centerY - logoSize / 2, null);
            }
            logoDrawn = true;
        }
        if (shouldRing) {
            // Stamps all ten characters of APP_NAME at rest, with no offset and full alpha,
            // exactly as the last frame of their animation left them.
            for (int letter = 0; letter < 10; letter++) {
                paintLetter(g, letter, 0, 1);
            }
            ringDrawn = true;
        }
        if (shouldFade) {
            paintTagline(g, 0, 1);
            fadeDrawn = true;
        }
        g.dispose();
    }

    private void paintFrame(Graphics2D g, double time) {
        // Starts from the stamped web and draws only the parts that change every frame on top of
        // it.
        g.drawImage(frameBuffer, 0, 0, null);
        paintRings(g, time);
        double logoAlpha = clampRatio(time, LOGO_IN_START, LOGO_IN_SPAN);
        // A ring grows from 0.50 to 1.05 × logoSize while the logo enters, from 2.06 to 3.01 s.
        paintRing(g, logoAlpha, logoSize * 0.50, logoSize * 1.05, ACCENT, 0.55);
        paintLogoHalo(g, time);
        paintProgressArc(g, time);
        // The second burst ring runs from 6.89 s to about 7.25 s (FADE_START), growing from
        // ringRadius to 1.45 × ringRadius.
        double burst = clampRatio(time, 6.89, 0.3600000000000004);

        paintRing(g, burst, ringRadius, ringRadius * 1.45, GLOW, 0.55);
        // Until the letters are stamped, each one slides up from 18 × scale px below its baseline.
        // Its opacity reaches full a little before the slide ends, because the alpha is a × 2.2
        // capped at 1.
        if (!ringDrawn) {
            for (int i = 0; i < 10; i++) {
                double a = clampRatio(time, i * LETTER_STEP + DOT_START, LETTER_SPAN);
                if (a > 0) {
                    paintLetter(g, i, (1 - easeOutCubic(a)) * 18 * scale, Math.min(1, a * 2.2));
                }
            }
        }
        // Until it is stamped, the tagline rises from 10 × scale px below and fades in along a
        // smoothstep curve.
        if (!fadeDrawn) {
            double a = clampRatio(time, FLASH_START, FLASH_SPAN);
            if (a > 0) {
                paintTagline(g, (1 - easeOutCubic(a)) * 10 * scale, smoothstep(a));
            }
        }
        paintProgressBar(g, time);
        paintFooter(g, time);
    }

    /** Copia del cuadro guardado solo lo que queda fuera del círculo; lo de adentro no se
        toca. El que llama garantiza tamaños iguales: acá todo es aritmética de índices. */
    static void copyCircleRows(int[] frame, int[] blurred, int width, int height,
                               double centerX, double centerY, double drawRadius) {
        // Pixel centers are tested at +0.5, so a row is either entirely outside the circle and
        // copied whole, or split around the circle's chord.
        for (int yy = 0; yy < height; yy++) {
            double dy = (yy + 0.5) - centerY;
            int row = yy * width;
            double dx2 = drawRadius * drawRadius - dy * dy;
            if (dx2 <= 0) {
                System.arraycopy(frame, row, blurred, row, width);
                continue;
            }
            double dx = Math.sqrt(dx2);
            // Example with centerX 960 and dx 100: end = ceil(859.5) = 860 and beginOut =
            // floor(1060.5) = 1060. Columns 0-859 and 1060 onward are copied from frame into
            // blurred, and columns 860-1059 are left untouched.
            int end = Math.max(0, Math.min(width, (int) Math.ceil(centerX - dx - 0.5)));
            int beginOut = Math.max(0, Math.min(width, (int) Math.floor(centerX + dx + 0.5)));
            // Both ends are clamped to 0..width, so a chord wider than the image copies nothing on
            // that side.
            if (end > 0) {
                System.arraycopy(frame, row, blurred, row, end);
            }
            if (beginOut < width) {
                System.arraycopy(frame, row + beginOut, blurred, row + beginOut, width - beginOut);
            }
        }
    }

    /** Puntas luminosas de los rayos y anillos mientras se tejen. */
    private void paintRings(Graphics2D g, double time) {
        // Tips are drawn only while weaving is under way, with 0.05 s of slack after the last
        // stamp.
        if (time < RING_START || time > particleEnd + 0.05) {
            return;
        }
        double[] point = new double[2];
        for (int spoke = 0; spoke < SEGMENTS; spoke++) {
            // Same start time as in buildParticles, and a stays in the open range (0, 1), so a
            // spoke's tip disappears once the spoke is complete.
            double a = (time - RING_START - spoke * RING_STEP) / RING_SPAN;
            if (a <= 0 || a >= 1) {
                continue;
            }
            // The tip follows easeOutCubic, which is the curve buildParticles inverts to time each
            // stamp.
            double rTip = maxRadius * easeOutCubic(a);
            paintGlowDot(g, centerX + Math.cos(angleFor(spoke)) * rTip, centerY + Math.sin(angleFor(spoke)) * rTip, rTip);
        }
        for (int ring = 0; ring < ringRadii.length; ring++) {
            double a = clampRatio(time, ringStarts[ring], WAVE_SPAN);
            if (a <= 0 || a >= 1) {
                continue;
            }
            // a × 24 splits into a segment index and a fraction within that segment. At a = 0.5
            // the tip is at the start of segment 12 of the weaving order.
            double arc = a * SEGMENTS;
            int segment = Math.min(SEGMENTS - 1, (int) arc);
            // Maps the weaving order back to the actual segment, in the same way buildParticles
            // does.
            int orientation = Math.floorMod(ringOffsets[ring] + ringDirections[ring] * segment, SEGMENTS);
            pointOnCurve(ringRadii[ring], orientation, ringDirections[ring], arc - segment, point);
            paintGlowDot(g, point[0], point[1], ringRadii[ring]);
        }
    }

    private void paintGlowDot(Graphics2D g, double x, double y, double radius) {
        // Skips tips more than 8 px outside the image, where no part of their glow could show.
        if (x < -8 || y < -8 || x > width + 8 || y > height + 8) {
            return;
        }
        // Tips near the center are at full brightness. Farther out the brightness drops but never
        // below 0.22, so tips near the edge stay visible.
        double glow = Math.max(0.22, Math.min(1, glowFalloff(radius) * 5));
        double dotSize = Math.max(1.6, scale * 2.1);
        g.setColor(withAlpha(GLOW, glow * 0.22));
        // A faint halo 2.4 times the dot radius is drawn first, then the solid dot on top.
        g.fill(new Ellipse2D.Double(x - dotSize * 2.4, y - dotSize * 2.4, dotSize * 4.8, dotSize * 4.8));
        g.setColor(withAlpha(GLOW, glow));
        g.fill(new Ellipse2D.Double(x - dotSize, y - dotSize, dotSize * 2, dotSize * 2));
    }

    private void paintLogoHalo(Graphics2D g, double time) {
        // Draws the logo only between 1.75 s and the moment it is stamped. When logo is null there
        // is nothing to scale.
        double a = clampRatio(time, LOGO_FADE_START, LOGO_FADE_SPAN);
        if (a <= 0 || logoDrawn || logo == null) {
            return;
        }
        double appear = easeOutBack(a);
        // The logo grows from 55% to 100% of its size, with a slight overshoot from easeOutBack.
        double scaleFactor = 0.55 + 0.45 * appear;
        Composite previous = g.getComposite();
        // Opacity reaches 1 after the first 30% of the animation, while the scaling continues.
        g.setComposite(AlphaComposite.SrcOver.derive((float) Math.min(1, a / 0.30)));
        // When the factor is practically 1, the logo is drawn unscaled at its pixel grid position,
        // skipping resampling.
        if (Math.abs(scaleFactor - 1) < 0.002) {
            g.drawImage(logo, centerX - logoSize / 2, centerY - logoSize / 2, null);
        } else {
            // Scales about the logo's center: move to the center, scale, then shift back by half
            // the logo size.
            AffineTransform transform = new AffineTransform();
            transform.translate(centerX - logoSize / 2 + logoSize / 2.0,
                    centerY - logoSize / 2 + logoSize / 2.0);
            transform.scale(scaleFactor, scaleFactor);
            transform.translate(-logoSize / 2.0, -logoSize / 2.0);
            Object previousHint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(logo, transform, null);
            if (previousHint != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previousHint);
            }
        }
        // Restores the composite so the drawing that follows in paintFrame is not made
        // translucent.
        g.setComposite(previous);
    }

    /** Arco giratorio alrededor del logo; al completarse queda como anillo fijo. */
    private void paintProgressArc(Graphics2D g, double time) {
        // Fades in from 2.35 to 2.80 s and stays at 1 afterwards.
        double a = smoothstep(clampRatio(time, RING_ARC_START, 0.45));
        if (a <= 0) {
            return;
        }
        double refine = smoothstep(clampRatio(time, RING_BURST_START, 0.32));
        // This is the full diameter of the ring around the logo.
        double diameterPadding = ringRadius * 2;

        Ellipse2D.Double circle = new Ellipse2D.Double(centerX - ringRadius, centerY - ringRadius,
                diameterPadding, diameterPadding);
        // A faint full circle is drawn under the moving arc, at up to 10% alpha.
        g.setColor(withAlpha(Color.WHITE, a * 0.10));
        g.setStroke(new BasicStroke((float) Math.max(1, scale * 1.5)));
        g.draw(circle);
        float width = (float) Math.max(2, scale * 3.2);
        // Once closed (from 7.17 s), a solid ring is drawn. It starts whiter and thicker and eases
        // to the plain accent colour and base width over 0.45 s.
        if (refine >= 1) {
            double fade = 1 - clampRatio(time, 7.17, 0.45);
            g.setColor(withAlpha(UiPainter.blendColor(ACCENT, Color.WHITE, fade * 0.55), 0.95));
            g.setStroke(new BasicStroke(width + (float) (scale * 1.6 * fade)));
            g.draw(circle);
            return;
        }
        // The head angle turns 360° every ARC_SPAN seconds, starting at -90°, which is the top of
        // the circle because y grows downward.
        double start = (time - RING_ARC_START) * 360 / ARC_SPAN - 90;
        // The arc's length grows from 115° to the full 360° while refine goes from 0 to 1.
        double extent = 115 + refine * 245;
        int pieces = 44;
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        Arc2D.Double part = new Arc2D.Double();
        for (int i = 0; i < pieces; i++) {
            double rightRatio = (i + 1) / (double) pieces;
            // Pieces fade from nearly transparent at the tail to bright at the head, which makes
            // the arc look like a comet. As refine grows, every piece blends toward a uniform
            // 0.95.
            double intensity = (0.04 + 0.96 * Math.pow(rightRatio, 1.6))
                    + (0.95 - (0.04 + 0.96 * Math.pow(rightRatio, 1.6))) * refine;
            g.setColor(withAlpha(ACCENT, a * intensity));
            // Arc2D measures angles counterclockwise on screen, so the start is negated to match
            // the screen angle used for the spark. Each piece overlaps the next by 0.25° so no gap
            // shows between them.
            part.setArc(centerX - ringRadius, centerY - ringRadius, diameterPadding,
                    diameterPadding, -(start - extent * (1 - rightRatio)),
                    extent / pieces + 0.25, Arc2D.OPEN);
            g.draw(part);
        }
        // The spark marks the arc's head and fades out as the arc closes into a ring.
        double sparkAlpha = a * (1 - refine);
        if (sparkAlpha > 0) {
            double angle = Math.toRadians(start);
            double sparkX = centerX + ringRadius * Math.cos(angle);
            double sparkY = centerY + ringRadius * Math.sin(angle);
            double sparkSize = Math.max(2.4, scale * 3.6);
            g.setColor(withAlpha(GLOW, sparkAlpha * 0.28));
            g.fill(new Ellipse2D.Double(sparkX - sparkSize * 2.2, sparkY - sparkSize * 2.2,
                    sparkSize * 4.4, sparkSize * 4.4));
            g.setColor(withAlpha(GLOW, sparkAlpha));
            g.fill(new Ellipse2D.Double(sparkX - sparkSize, sparkY - sparkSize,
                    sparkSize * 2, sparkSize * 2));
        }
    }

    /** Ancho de un texto con la fuente dada. */
    static double textWidth(Graphics2D graphics, Font font, String text) {
        return font.getStringBounds(text, graphics.getFontRenderContext()).getWidth();
    }

    private void paintProgressBar(Graphics2D g, double time) {
        // Fades in from 0.45 to 0.80 s. The bar, the knob and both text lines are all multiplied
        // by this alpha.
        double a = smoothstep(clampRatio(time, PERCENT_START, 0.35));
        if (a <= 0) {
            return;
        }
        double progress = stageProgress(time);
        double fillWidth = barWidth * progress;

        g.setColor(withAlpha(Color.WHITE, a * 0.13));
        g.fill(new RoundRectangle2D.Double(barLeft, barTop, barWidth, barHeight, barHeight, barHeight));
        if (fillWidth > 0.5) {
            // The fill is at least barHeight wide, so its rounded ends never collapse at small
            // progress.
            RoundRectangle2D.Double fill = new RoundRectangle2D.Double(barLeft, barTop, Math.max(barHeight, fillWidth), barHeight, barHeight, barHeight);
            // The gradient spans the whole bar rather than the fill, so a point keeps its colour
            // as the fill grows past it.
            g.setPaint(new GradientPaint((float) barLeft, 0, withAlpha(ACCENT, a), (float) (barLeft + barWidth), 0, withAlpha(GRADIENT_END, a)));
            g.fill(fill);
            // A highlight crosses the fill once every 1 / 0.75 ≈ 1.33 s. It starts one sweep-width
            // before the fill and ends one sweep-width after it.
            double sweep = 46 * scale, sx = barLeft - sweep + (time * 0.75 % 1) * (fillWidth + sweep * 2);
            Shape clipShape = g.getClip();
            // The clip keeps the highlight inside the rounded fill. The previous clip is restored
            // right after.
            g.clip(fill);
            g.setPaint(new LinearGradientPaint((float) (sx - sweep), 0, (float) (sx + sweep), 0,
                    new float[] { 0, 0.5f, 1 }, new Color[] { new Color(255, 255, 255, 0), withAlpha(Color.WHITE, a * 0.7), new Color(255, 255, 255, 0) }));
            g.fill(new Rectangle2D.Double(sx - sweep, barTop, sweep * 2, barHeight));
            g.setClip(clipShape);
        }
        // The knob's ellipse spans twice knobDiameter. It sits above the bar with a small gap, and
        // its center tracks the end of the fill.
        double knobDiameter = Math.max(6, scale * 8.5), knobCenterX = barLeft + fillWidth, knobCenterY = barTop - knobDiameter - Math.max(1, scale * 1.5);
        // Distance travelled divided by the ellipse's radius is the angle a rolling ball turns, in
        // radians. The stripe drawn below rotates by that angle, so the knob looks as if it rolls
        // along the bar.
        double travel = fillWidth / knobDiameter;
        Ellipse2D.Double knob = new Ellipse2D.Double(knobCenterX - knobDiameter, knobCenterY - knobDiameter, knobDiameter * 2, knobDiameter * 2);
        g.setColor(withAlpha(RING_FILL, a)); // relleno: la perilla sigue el progreso
        g.fill(knob);
        g.setColor(withAlpha(RING_STROKE, a));
        g.setStroke(new BasicStroke((float) Math.max(1.2, scale * 1.6), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Arc2D.Double(knobCenterX - knobDiameter * 0.52, knobCenterY - knobDiameter * 0.52, knobDiameter * 1.04, knobDiameter * 1.04, -Math.toDegrees(travel), 165, Arc2D.OPEN));
        g.setColor(withAlpha(RING_EDGE, a));
        g.setStroke(new BasicStroke((float) Math.max(1.1, scale * 1.5)));
        g.draw(knob);
        g.setColor(withAlpha(Color.WHITE, a * 0.55));
        g.fill(new Ellipse2D.Double(knobCenterX - knobDiameter * 0.58, knobCenterY - knobDiameter * 0.62, knobDiameter * 0.46, knobDiameter * 0.34));

        double barBottom = barTop + barHeight;
        double textY = barBottom + 26 * scale;
        int stage = stageIndex(time);
        // Stage 0 counts as already settled. Every later stage plays a 0.26 s transition.
        double stageAge = stage == 0 ? 1 : clampRatio(time, STAGE_TIMES[stage], 0.26);
        if (stage > 0 && stageAge < 1) {
            // During a transition the previous message slides up 9 × scale px and is gone once
            // stageAge reaches about 0.59.
            paintLoadingLine(g, stage - 1, textY - easeOutCubic(stageAge) * 9 * scale, a * Math.max(0, 1 - stageAge * 1.7));
        }
        // The current message rises from 9 × scale px below the baseline and fades in.
        paintLoadingLine(g, stage, textY + (1 - easeOutCubic(stageAge)) * 9 * scale, a * smoothstep(stageAge));

        String pct = Math.round(progress * 100) + " %";
        g.setFont(textFont);
        g.setColor(withAlpha(TEXT_MUTED, a * 0.85));
        // The percentage is right-aligned to the bar's end, on the same baseline as the message.
        g.drawString(pct, (float) (barLeft + barWidth - textWidth(g, textFont, pct)), (float) textY);
    }

    /** Avance de la barra de carga: tramos suaves entre los puntos de la tabla. */
    static double stageProgress(double time) {
        double[][] curve = PROGRESS_CURVE;
        // The table must be sorted by time. Before its first point the result is 0, and at or
        // after its last point it is 1.
        if (time <= curve[0][0]) {
            return 0;
        }
        for (int i = 1; i < curve.length; i++) {
            if (time < curve[i][0]) {
                // Smoothstep between the two surrounding points. At 4.275 s, halfway between (4.1,
                // 0.34) and (4.45, 0.38), it gives 0.34 + 0.04 × 0.5 = 0.36.
                return curve[i - 1][1] + (curve[i][1] - curve[i - 1][1])
                        * smoothstep(clampRatio(time, curve[i - 1][0], curve[i][0] - curve[i - 1][0]));
            }
        }
        return 1;
    }

    /** Qué mensaje de carga toca ahora. */
    static int stageIndex(double time) {
        int stage = 0;
        // Counts the stage start times already reached after the first. At 5.0 s the result is 2,
        // because 3.55 and 4.45 have passed but 5.45 has not.
        while (stage + 1 < STAGE_TIMES.length && time >= STAGE_TIMES[stage + 1]) {
            stage++;
        }
        return stage;
    }

    private void paintFooter(Graphics2D g, double time) {
        // Fades in from 1.0 to 1.6 s and never goes above 42% alpha.
        double a = smoothstep(clampRatio(time, 1.0, 0.6)) * 0.42;
        if (a <= 0) {
            return;
        }
        g.setFont(footerFont);
        g.setColor(withAlpha(TEXT_LIGHT, a));
        float y = (float) (height - scale * 20);
        g.drawString("motor 0.68", (float) (scale * 22), y);
        String label = Localizer.translate("Esc o un clic: saltar");
        // The translated hint is right-aligned with the same 22 × scale margin as the left text.
        g.drawString(label, (float) (width - scale * 22 - textWidth(g, footerFont, label)), y);
    }

    /** Momento en que terminan las letras y el tejido. */
    double getEndTime() {
        // The later of the last letter finishing and the last stamp.
        return Math.max(ringTime, particleEnd);
    }

    /** Momento en que el disco de salida ya pasó el logo. */
    double getFadeThreshold() {
        return fadeThreshold;
    }

    double radiusAt(double time) {
        // Radius of the exit disc. It is 0 until FADE_START, then grows to maxRadius plus a margin
        // of 14 × scale by MAX_TIME. At 7.625 s the eased ratio is 0.5, so the disc is half that
        // size.
        if (time <= FADE_START) {
            return 0;
        }
        return (maxRadius + 14 * scale) * easeInOutCubic(clampRatio(time, FADE_START, MAX_TIME - FADE_START));
    }

    void resize(int deviceWidth, int deviceHeight) {
        // Sizes below 1 are raised to 1 so the image constructors never get zero.
        deviceWidth = Math.max(1, deviceWidth);
        deviceHeight = Math.max(1, deviceHeight);
        // Same size as before with buffers already built means nothing to rebuild, so the stamped
        // state survives.
        if (frameBuffer != null && deviceWidth == width && deviceHeight == height) {
            return;
        }
        width = deviceWidth;
        height = deviceHeight;
        // A 1920×1080 target gives scale = min(1.2, 1.2) = 1.2. An 800×600 target gives min(0.5,
        // 0.667) = 0.5, which is also the floor.
        scale = Math.max(0.5, Math.min(width / 1600.0, height / 900.0));
        centerX = width / 2;
        centerY = (int) Math.round(height * 0.385);
        logoSize = Math.max(48, (int) Math.round(224 * scale));
        ringRadius = logoSize * 0.61;
        // Disco que cubre hasta la esquina más lejana, con margen para que el borde no recorte.
        maxRadius = Math.hypot(Math.max(centerX, width - centerX), Math.max(centerY, height - centerY)) * 1.02;
        // The background is painted, then the glow is added, before resetCache copies it into
        // frameBuffer at the end of resize.
        background = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D bg = background.createGraphics();
        host.paintGradientBackground(bg, 0, 0, width, height);
        bg.dispose();
        paintBackgroundGlow();
        frameBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        BufferedImage rawLogo = ImageScaler.loadImage("/img/logo.png");
        if (rawLogo == null) {
            rawLogo = ImageScaler.loadImage("/img/logo-chico.png");
        }
        logo = rawLogo == null ? null : ImageScaler.resize(rawLogo, logoSize, logoSize);
        // Measures text with anti-aliasing and fractional metrics, without needing any Graphics.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        logoFont = host.getScaledFont(4, 58 * scale);
        taglineFont = host.getScaledFont(1, Math.max(13, 17.5 * scale));
        textFont = host.getScaledFont(1, Math.max(12, 14 * scale));
        boldTextFont = host.getScaledFont(2, Math.max(12, 14 * scale));
        footerFont = host.getScaledFont(0, Math.max(11, 11.5 * scale));
        letterOffsets = new float[APP_NAME.length() + 1];
        for (int i = 0; i <= APP_NAME.length(); i++) {
            // Letters are placed at the width of the text before them rather than one glyph width
            // at a time, so the name drawn letter by letter lines up with how the whole string
            // measures.
            letterOffsets[i] = (float) logoFont.getStringBounds(APP_NAME.substring(0, i), frc).getWidth();
        }
        // The visual height of "H" is used as the cap height to drop the baseline below the ring.
        double logoHeight = logoFont.createGlyphVector(frc, "H").getVisualBounds().getHeight();

        // Centers the name on its total width, which is the last prefix entry.
        logoX = centerX - letterOffsets[APP_NAME.length()] / 2f;
        logoY = (float) (centerY + ringRadius + 28 * scale + logoHeight);
        double tagline = taglineFont.getStringBounds(Localizer.translate(TAGLINE), frc).getWidth();
        taglineX = (float) (centerX - tagline / 2);
        taglineY = (float) (logoY + 34 * scale);
        ringTime = 9 * LETTER_STEP + DOT_START + LETTER_SPAN;
        barWidth = Math.min(width * 0.36, 440 * scale);
        barHeight = Math.max(4, Math.round(5 * scale));
        barLeft = centerX - barWidth / 2;
        barTop = Math.round(height * 0.815);
        // Stays at MAX_TIME if the disc never reaches the logo within the splash.
        fadeThreshold = MAX_TIME;
        // Barrido fino: primer momento en que el disco de salida cubre el logo.
        for (double t = FADE_START; t <= MAX_TIME; t += 0.004) {
            if (radiusAt(t) >= logoSize * 0.76) {
                fadeThreshold = t;
                break;
            }
        }
        ringStroke = new BasicStroke((float) Math.max(1, scale * 1.1), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        // The sparks depend on maxRadius, logoSize and scale, so they are rebuilt on every size
        // change, and the web is restarted from the bare background.
        buildParticles();
        resetCache();
        // resetCache has just incremented the counter, so zeroing it here means resets are counted
        // from this resize onward.
        frameCount = 0;
    }

    /**
     * Dibuja en píxeles de dispositivo: el bitmap nace con la escala del transform y se
     * pinta solo con su traslación, así las hebras quedan nítidas también en Hi-DPI.
     */
    void render(Graphics2D g, int renderWidth, int renderHeight, double time) {
        // With no destination array, the exit disc is always drawn through a clip.
        renderFrame(g, renderWidth, renderHeight, time, null, 0, 0);
    }

    void renderFrame(Graphics2D graphics, int renderWidth, int renderHeight, double time,
                     int[] dest, int destW, int destH) {
        // Works on a copy so the transform, clip, stroke and hints set here never leak back to the
        // caller's Graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            AffineTransform deviceTransform = g.getTransform();
            // Only the translation is kept. The bitmaps are already sized in device pixels, so
            // they are drawn one-to-one instead of being scaled again.
            g.setTransform(AffineTransform.getTranslateInstance(deviceTransform.getTranslateX(), deviceTransform.getTranslateY()));
            int deviceWidth = (int) Math.ceil(renderWidth * deviceTransform.getScaleX());
            int deviceHeight = (int) Math.ceil(renderHeight * deviceTransform.getScaleY());
            resize(deviceWidth, deviceHeight);
            // Times outside 0..MAX_TIME are clamped before anything depends on them.
            time = Math.max(0, Math.min(MAX_TIME, time));
            // frameBuffer only holds stamps up to lastTime, so going back in time requires a reset
            // and a replay.
            if (time < lastTime) {
                resetCache();
            }
            updateParticles(time);
            applyHints(g);
            double drawRadius = radiusAt(time);
            if (drawRadius <= 0) {
                paintFrame(g, time);
                return;
            }
            // Built once per fade: the intro frozen at FADE_START, using frameBuffer, which by now
            // holds every stamp up to the current time. resetCache drops it after a rewind.
            if (blurredCache == null) {
                blurredCache = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D cache = blurredCache.createGraphics();
                applyHints(cache);
                paintFrame(cache, FADE_START);
                cache.dispose();
            }
            // Con un dest del mismo tamaño y sin transform, las filas fuera del disco se copian
            // directo; si no, se recorta con un Area.
            if (dest == null || destW != width || destH != height || dest.length < width * height
                    || !deviceTransform.isIdentity()) {
                Shape previousClip = g.getClip();
                Area outside = new Area(new Rectangle2D.Double(0, 0, width, height));
                // The clip is the whole image minus the disc, so only the area outside the disc is
                // drawn.
                outside.subtract(new Area(new Ellipse2D.Double(centerX - drawRadius, centerY - drawRadius, drawRadius * 2, drawRadius * 2)));
                g.clip(outside);
                g.drawImage(blurredCache, 0, 0, null);
                g.setClip(previousClip);
            } else {
                int[] src = ((DataBufferInt) blurredCache.getRaster().getDataBuffer()).getData();
                // Copies the frozen frame into dest outside the disc and leaves the pixels inside
                // the disc as they are.
                copyCircleRows(src, dest, width, height, centerX, centerY, drawRadius);
            }
            // The rim around the disc reaches full strength within 0.12 s of the fade starting.
            double rimAlpha = Math.min(1, clampRatio(time, FADE_START, 0.12));
            Ellipse2D.Double rimRing = new Ellipse2D.Double(centerX - drawRadius, centerY - drawRadius, drawRadius * 2, drawRadius * 2);
            g.setColor(withAlpha(ACCENT, rimAlpha * 0.22));
            // A wide faint stroke and a narrow bright one drawn on the same circle make the
            // glowing rim.
            g.setStroke(new BasicStroke((float) (9 * scale)));
            g.draw(rimRing);
            g.setColor(withAlpha(new Color(0xBFE8FF), rimAlpha * 0.95));
            g.setStroke(new BasicStroke((float) Math.max(2.4, scale * 2.8)));
            g.draw(rimRing);
            // The logo is drawn over the disc at full opacity until the disc reaches it, then
            // fades out over 0.22 s.
            double logoAlpha = 1 - clampRatio(time, fadeThreshold, 0.22);
            if (logoAlpha > 0 && logo != null) {
                Composite previousComposite = g.getComposite();
                g.setComposite(AlphaComposite.SrcOver.derive((float) logoAlpha));
                g.drawImage(logo, centerX - logoSize / 2, centerY - logoSize / 2, null);
                g.setComposite(previousComposite);
            }
        } finally {
            g.dispose();
        }
    }

    /** ¿El cuadro dado difiere del guardado sobre un círculo dentro del disco de salida?
        Se toman 96 muestras; basta que cambie un cuarto. */
    boolean differsFromCache(int[] frame, int frameW, int frameH, double time) {
        // Gives up, returning false, when there is no frozen frame or the frame does not match the
        // bitmap size.
        if (blurredCache == null || frame == null || frameW != width || frameH != height
                || frame.length < width * height) {
            return false;
        }
        // Samples a circle at 60% of the disc radius, which lies inside the disc, where the frozen
        // frame is not drawn.
        double drawRadius = radiusAt(time) * 0.60;
        if (drawRadius < logoSize * 0.55) {
            return false; // el disco todavía no salió del logo
        }
        int[] cached = ((DataBufferInt) blurredCache.getRaster().getDataBuffer()).getData();
        int differing = 0;
        int samples = 96;
        for (int i = 0; i < samples; i++) {
            double a = i * 2 * Math.PI / samples;
            // 96 points evenly spaced around the circle, 3.75° apart. Points outside the image are
            // skipped and do not count.
            int x = (int) (centerX + drawRadius * Math.cos(a));
            int y = (int) (centerY + drawRadius * Math.sin(a));
            if (x < 0 || y < 0 || x >= width || y >= height) {
                continue;
            }
            // Only the RGB bits are compared, so differences in the alpha byte are ignored.
            if ((frame[y * width + x] & 0xFFFFFF) != (cached[y * width + x] & 0xFFFFFF)) {
                differing++;
            }
        }
        return differing >= 24; // un cuarto de las muestras cambió
    }

    /** Un anillo que se expande y se desvanece; `amt` va de 0 a 1. */
    void paintRing(Graphics2D g, double amt, double r1, double r2,
                                   Color color, double peakAlpha) {
        // Draws nothing at either end of its range, so a finished ring leaves no trace.
        if (amt <= 0 || amt >= 1) {
            return;
        }
        double eased = easeOutCubic(amt);
        double r = r1 + (r2 - r1) * eased;
        // Fades out quadratically as it grows. At amt 0.5 the radius is 87.5% of the way from r1
        // to r2 and the alpha is peakAlpha × 0.25.
        g.setColor(withAlpha(color, peakAlpha * (1 - amt) * (1 - amt)));
        // The stroke thins from 2.6 to 1.1 × scale as the ring grows, never under 1 px.
        g.setStroke(new BasicStroke((float) Math.max(1, (2.6 - 1.5 * amt) * scale)));
        double d = 2 * r;
        g.draw(new Ellipse2D.Double(centerX - r, centerY - r, d, d));
    }

    void paintLetter(Graphics2D g, int index, double dy, double alpha) {
        g.setFont(logoFont);
        // Letters with an index below ACCENT_LETTERS are white, and the rest use the accent
        // colour.
        g.setColor(withAlpha(index < ACCENT_LETTERS ? Color.WHITE : ACCENT, alpha));
        // Each character is drawn at its prefix offset, so the letters line up with the whole
        // name. index must be within 0 to APP_NAME.length() - 1.
        g.drawString(APP_NAME.substring(index, index + 1), logoX + letterOffsets[index], (float) (logoY + dy));
    }

    void paintTagline(Graphics2D g, double dy, double alpha) {
        g.setFont(taglineFont);
        // The tagline never goes above 72% alpha, even when alpha is 1.
        g.setColor(withAlpha(TEXT_LIGHT, alpha * 0.72));
        g.drawString(Localizer.translate(TAGLINE), taglineX, (float) (taglineY + dy));
    }

    private void paintLoadingLine(Graphics2D g, int index, double y, double alpha) {
        if (alpha <= 0) {
            return;
        }
        // Only the last message is drawn in bold white. The others use the muted colour and the
        // regular font.
        boolean highlight = index == LOADING_MESSAGES.length - 1;
        g.setFont(highlight ? boldTextFont : textFont);
        g.setColor(withAlpha(highlight ? Color.WHITE : TEXT_MUTED, alpha));
        g.drawString(Localizer.translate(LOADING_MESSAGES[index]), (float) barLeft, (float) y);
    }

    /**
     * One stamp of the web: a line from start to end, or for a dot a circle centered on start
     * whose radius is stored in endX. The coordinates are floats to keep the array small.
     */
    private static final class Spark {
        final double sortKey;
        final boolean isDot;
        final float startX;
        final float startY;
        final float endX;
        final float endY;
        final int colorIndex;

        Spark(double sortKey, boolean isDot, double startX, double startY,
                     double endX, double endY, double alpha) {
            this.sortKey = sortKey;
            this.isDot = isDot;
            this.startX = (float) startX;
            this.startY = (float) startY;
            this.endX = (float) endX;
            this.endY = (float) endY;
            // Turns the 0-1 alpha into an index into colorCache, rounded and clamped to 0-255.
            this.colorIndex = Math.max(0, Math.min(255, (int) Math.round(alpha * 255)));
        }
    }
}
