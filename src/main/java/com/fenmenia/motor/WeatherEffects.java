/*
 * Draws weather over a rectangular playing area each frame, either by blending straight into a
 * packed RGB int buffer through PixelCanvas or through Java2D calls. render is the per-frame entry
 * point: it reads the volatile weather id once, calls configure when the weather or the area size
 * changes, advances a clamped clock, derives a camera-pan shift, then dispatches to rain,
 * lightning, snow, leaf or fog drawing, all sharing the particle arrays, the random generator and
 * the clock. Fog and night textures are built on daemon threads (rebuildFog, and fogOverlay with
 * runFogJob for a whole canvas), which publish under the object's monitor only while their key or
 * job is still the current one. Static helpers supply the per-weather tint palette, pixel mixing
 * and synthesized looping stereo ambient sounds.
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.Random;

// Efectos de clima sobre la cancha: partículas, tintes, niebla y sonidos de ambiente.
final class WeatherEffects {
    // Ids de clima; el mismo índice da el nombre en WEATHER_NAMES.
    static final String[] WEATHER_IDS = { "", "lluvia", "tormenta", "nieve", "niebla", "otono", "noche" };
    static final String[] WEATHER_NAMES = { "Despejado", "Lluvia", "Tormenta", "Nieve", "Niebla", "Otoño", "Noche" };

    /**
     * Tracing is on only when the environment variable equals exactly "si"; render then prints a
     * status line once every 240 draws.
     */
    private static final boolean TRACE_ENABLED = "si".equals(System.getenv("MOTOR_CLIMA_TRAZA"));
    /**
     * Upper bound on width times height for fogOverlay; the product is computed as a long there so
     * large sizes are compared without int overflow.
     */
    private static final long MAX_FOG_CELLS = 6_000_000L;
    // Cantidad de salpicaduras de lluvia que viven a la vez.
    private static final int MAX_PARTICLES = 160;
    /**
     * Leaf colors as 0xRRGGBB with no alpha byte; configure picks one at random for each leaf.
     */
    private static final int[] AUTUMN_COLORS = { 0xE07A1F, 0xC4471B, 0xE3A82A, 0x8A5222, 0xD2601E, 0xB5311C };
    /**
     * Unit leaf outline used only by the Java2D path of drawLeaves, which scales it by each leaf's
     * size.
     */
    private static final Path2D.Double LEAF_SHAPE = new Path2D.Double();
    // Duración en segundos de los sonidos de ambiente.
    private static final double CLIP_SECONDS = 9.0;
    // Segundos de fundido para cerrar el bucle de sonido.
    private static final double CROSSFADE_SECONDS = 1.0;

    static {
        // Two mirrored cubic curves from (-1,0) to (1,0) close into a pointed lens centred on the
        // origin, so translate, rotate and scale in drawLeaves place it around the leaf position.
        LEAF_SHAPE.moveTo(-1, 0);
        LEAF_SHAPE.curveTo(-0.5, -0.62, 0.45, -0.6, 1, 0);
        LEAF_SHAPE.curveTo(0.45, 0.6, -0.5, 0.62, -1, 0);
        LEAF_SHAPE.closePath();
    }

    /**
     * Written from other threads and read without locking, so render, fogOverlay and the fog
     * worker each copy it into a local once and use that value for the whole call; ids outside
     * WEATHER_IDS draw nothing.
     */
    volatile String weather = "";
    /**
     * When true, render freezes the clock and the pan shift, drawLightning stops its timers, tints
     * and leaf colors go through toGray, and fog uses the grayscale image.
     */
    boolean grayscale;
    // Cancha ya teñida por otro lado: no se agrega el tinte plano.
    boolean reduced;
    // La niebla no se dibuja sobre la cancha.
    boolean fogBlocked;
    // Último cuadro de niebla compuesto en segundo plano.
    private volatile int[] cachedFog;
    // Trabajo de niebla en curso: { pixels, ancho, alto, velocidad }.
    private volatile Object fogJob;
    // Se llama cuando suena un trueno.
    Runnable onStorm;
    /**
     * particleCount mirrors count after each configure; splashCount is how many splashes drawRain
     * found alive in its last frame.
     */
    int particleCount, splashCount;
    /**
     * strikeCount goes up once per lightning flash and thunderCount once per thunder callback,
     * both in drawLightning.
     */
    int strikeCount, thunderCount;
    // Cuadros dibujados píxel a píxel y con Java2D.
    int nativeDraws, javaDraws;
    // Intensidad del relámpago actual, entre 0 y 1.
    double flashStrength;
    // Si es >= 0, cuenta atrás forzada para el próximo relámpago.
    double forcedFlashIn = -1.0;

    /**
     * Fixed seed, so the same sequence of calls gives the same particle layouts and lightning
     * timing.
     */
    private final Random rng = new Random(20261015L);
    /**
     * Null forces configure on the next render with weather; render clears it whenever there is no
     * weather or no area.
     */
    private String lastWeather;
    private int lastWidth, lastHeight;
    /**
     * time is the sum of clamped frame steps and drives the wind, snow drift and leaf gust sines.
     */
    private double time, lastTime;
    // Centro de la cámara en el último cuadro, para arrastrar las partículas con el paneo.
    private double lastPanX = Double.NaN, lastPanY = Double.NaN;

    /**
     * Active particles for the current weather, capped at 3000; the arrays can be longer than
     * this.
     */
    private int count;
    /**
     * Parallel per-particle arrays indexed 0..count-1; configure only replaces them when they must
     * grow, so after a shrink the entries past count are left as they were and never read.
     */
    private float[] particleX = new float[0], particleY = new float[0], particleDepth = new float[0],
            particleSpeed = new float[0], particleSize = new float[0], particlePhase = new float[0],
            particleSpin = new float[0];
    private int[] particleColor = new int[0];

    /**
     * Splash slots form a ring of MAX_PARTICLES; an age of 0.24 s or more marks a slot as dead,
     * which is why configure fills ages with 9.
     */
    private final float[] splashX = new float[MAX_PARTICLES];
    private final float[] splashY = new float[MAX_PARTICLES];
    private final float[] splashAge = new float[MAX_PARTICLES];
    /**
     * Grows without reset; drawRain takes it modulo MAX_PARTICLES, so the oldest slot is
     * overwritten first.
     */
    private int splashIndex;
    /**
     * Fractional splashes carried over between frames, so low spawn rates still produce splashes
     * over several frames.
     */
    private double spawnAccum;

    /**
     * Seconds until the next natural lightning flash; drawLightning leaves it untouched while a
     * forced countdown is running.
     */
    private double nextFlashIn = 5.0;
    // Cuenta atrás hasta el trueno del último relámpago; -1 = ninguno.
    private double nextStrikeIn = -1.0;
    // Edad de cada destello; negativo = espera, -1 = apagado.
    private final double[] boltState = new double[4];

    /**
     * Colour and grayscale fog or night images published by the rebuild thread; null until ready,
     * and isReady checks fogImage.
     */
    private volatile BufferedImage fogImage, fogImageDark;
    /**
     * Alpha texture of the current fog or night image, used by the pixel path via tileRows.
     */
    private volatile RowSpans fogTexture;
    /**
     * fogTint is the colour tileRows spreads with the texture alpha; fogWidth and fogHeight record
     * the size it was built for.
     */
    private volatile int fogTint, fogWidth, fogHeight;
    /**
     * Weather id plus size, for example "niebla1920x1080"; rebuildFog skips work when the key is
     * unchanged.
     */
    private volatile String fogKey;
    /**
     * Horizontal scroll of the fog in pixels, accumulated by render from time and pan.
     */
    private double fogPhase;
    /**
     * Reused every frame; render rebinds it to the caller's buffer and clip.
     */
    private final PixelCanvas canvas = new PixelCanvas();

    /**
     * Returns the matching entry of WEATHER_IDS, or "" for null or any unknown id; matching is
     * exact, so "Lluvia" resolves to "".
     */
    static String resolveWeather(String id) {
        if (id != null) {
            for (String valid : WEATHER_IDS) {
                if (valid.equals(id)) {
                    return valid;
                }
            }
        }
        return "";
    }

    /**
     * Runs on a "clima-niebla" thread for one job: builds the fog alpha texture once, then about
     * ten times a second copies the base canvas into one of two buffers, tiles the fog over it
     * with a time-based scroll, softens the borders and publishes the buffer as cachedFog. It
     * stops when fogOverlay installs another job or the weather leaves fog; interruption or any
     * throwable ends the thread without output.
     */
    private void runFogJob(Object[] job, int[] base, int width, int height, double speed) {
        try {
            BufferedImage[] images = makeFogSky(width, height);
            // Only the top byte of each premultiplied ARGB pixel is used here.
            int[] data = ((DataBufferInt) images[0].getRaster().getDataBuffer()).getData();
            int length = data.length;
            int[] alpha = new int[length];
            for (int i = 0; i < data.length; i++) {
                // Maps 0..255 alpha onto the 0..256 scale the blends use: 255 gives (65535+128)>>8
                // = 256, 128 gives 129 and 0 stays 0.
                alpha[i] = (data[i] >>> 24) * 257 + 128 >> 8;
            }
            ImageSupport.afterRead(images[0]);
            for (int i = 0; i < length; i++) {
                int a = alpha[i];
                // Lifts every alpha about a tenth of the way toward opaque, so fog never fully
                // clears: 0 becomes 26, 100 becomes 100 + 156*26/256 = 115, and 256 stays 256.
                alpha[i] = a + (256 - a) * 26 / 256;
            }
            // Quantum 6 merges near-equal alphas so each row compresses into fewer spans.
            RowSpans spans = new RowSpans(alpha, width, height, 6);
            int size = width * height;
            // Doble búfer: se publica uno mientras se compone el otro.
            int[][] buffers = { new int[size], new int[size] };
            PixelCanvas painter = new PixelCanvas();
            long start = System.nanoTime();
            int frame = 0;
            // Identity check: a newer fogOverlay call replaces fogJob, and this loop then exits.
            while (fogJob == job) {
                // Clears fogJob only if it is still this job, under the lock, so a job started
                // meanwhile is not erased.
                if (!"niebla".equals(weather)) {
                    synchronized (this) {
                        if (fogJob == job) {
                            fogJob = null;
                        }
                    }
                    return;
                }
                int[] target = buffers[frame & 1];
                System.arraycopy(base, 0, target, 0, size);
                // Scroll in pixels is elapsed seconds times 18 times speed, wrapped to the width;
                // after 2 s at speed 1 the offset is 36.
                int offset = (int) Math.floor((System.nanoTime() - start) / 1E09 * 18.0 * speed % width);
                // The whole frame is the clip, so the fog covers the full canvas.
                painter.bind(target, width, 0, 0, width, height);
                painter.tileRows(spans, offset, 0xDDE3EA);
                blendFogEdges(target, base, width, height);
                // Checked under the lock so a stale worker can never publish over the frame of a
                // newer job.
                synchronized (this) {
                    if (fogJob != job) {
                        return;
                    }
                    cachedFog = target;
                }
                // The sleep sets the refresh rate near 10 frames per second; an interrupt here
                // ends the worker through the catch.
                Thread.sleep(100L);
                frame++;
            }
        } catch (InterruptedException e) {
        } catch (Throwable e) {
        }
    }

    // Funde los bordes del cuadro de niebla con la cancha teñida, para que no haya corte.
    private static void blendFogEdges(int[] frame, int[] base, int width, int height) {
        // Borders blend toward the canvas tinted with the fog palette's edge entry.
        long tint = paletteFor("niebla")[1];
        // Band width is 14 % of the smaller side, at least 8 px; for 1920x1080 it is 151 px.
        int band = Math.max(8, (int) (Math.min(width, height) * 0.14));
        for (int y = 0; y < height; y++) {
            // Distance to the nearer top or bottom edge; the loop below takes the minimum with the
            // left and right distances.
            int edgeY = Math.min(y, height - 1 - y);
            boolean nearTopOrBottom = edgeY < band;
            for (int x = 0; x < width; x++) {
                int lastX = width - 1;
                int edge = Math.min(edgeY, Math.min(x, lastX - x));
                if (edge >= band) {
                    // Fuera de la franja se salta directo al borde derecho.
                    if (!nearTopOrBottom) {
                        // After the jump, the loop step lands on lastX - band + 1, whose distance
                        // to the right edge is band - 1, so the next pixel handled is the first
                        // inside the right band and interior pixels are not visited.
                        x = Math.max(x, lastX - band);
                    }
                } else {
                    // Weight of the tinted base: 256 on the outermost pixel, falling smoothly to 0
                    // at the band's inner edge.
                    int weightIn = (int) ((1.0 - smoothstep((double) edge / band)) * 256.0);
                    int keep = 256 - weightIn;
                    int index = y * width + x;
                    int current = frame[index];
                    int tinted = mixRgb(base[index], tint);
                    // Red and blue share one multiply in the 0xFF00FF lanes and green uses the
                    // 0xFF00 lane; keep + weightIn is 256, so no lane overflows. The alpha byte of
                    // the result is zero.
                    frame[index] = (current & 0xFF00FF) * keep + (tinted & 0xFF00FF) * weightIn >>> 8 & 0xFF00FF
                            | (current & 0xFF00) * keep + (tinted & 0xFF00) * weightIn >>> 8 & 0xFF00;
                }
            }
        }
    }

    // Tinte de cada clima: { centro, borde }, alpha/256 en los bits altos y RGB en los bajos.
    static long[] paletteFor(String weather) {
        // Entries are built with pack; unknown ids and clear weather give { 0, 0 }. Fog is
        // transparent at the centre and tinted at the border, and night darkens more toward the
        // border.
        weather = resolveWeather(weather);
        switch (weather) {
            case "lluvia" -> {
                long v = pack(0x1C2733, 0.16);
                return new long[] { v, v };
            }
            case "tormenta" -> {
                long g = pack(0x10161F, 0.30), b = pack(0x10161F, 0.30);
                return new long[] { g, b };
            }
            case "nieve" -> {
                long v = pack(0xEEF4FF, 0.14);
                return new long[] { v, v };
            }
            case "niebla" -> {
                long v = pack(0xDDE3EA, 0.32);
                return new long[] { 0, v };
            }
            case "noche" -> {
                long h = pack(0x050A1C, 0.30), z = pack(0x03061A, 0.64);
                return new long[] { h, z };
            }
            case "otono" -> {
                long v = pack(0xFFA45A, 0.07);
                return new long[] { v, v };
            }
            default -> {
                return new long[] { 0, 0 };
            }
        }
    }

    /**
     * Alpha is rounded to 1/256 units into the high 32 bits and RGB stays in the low 24;
     * pack(0x1C2733, 0.16) stores 41 as alpha, since 0.16 * 256 = 40.96.
     */
    private static long pack(int rgb, double alpha) {
        return (Math.round(alpha * 256) << 32) | (rgb & 0xFFFFFFL);
    }

    // Mezcla un tinte empacado con pack sobre un color RGB, como el camino parejo de lerpPixels.
    static int mixRgb(int rgb, long tint) {
        // The int cast drops the alpha half, leaving the RGB. With alpha 41 each channel becomes
        // (pixel * 215 + tint * 41) >> 8; because the weights add to 256, each lane stays within
        // 16 bits.
        int a = (int) (tint >>> 32), inv = 256 - a, c = (int) tint;
        return ((rgb & 0xFF00FF) * inv + (c & 0xFF00FF) * a >>> 8 & 0xFF00FF)
                | ((rgb & 0xFF00) * inv + (c & 0xFF00) * a >>> 8 & 0xFF00);
    }

    // Tiñe los píxeles; si los dos tintes difieren, pasa del centro al borde con una viñeta.
    static void lerpPixels(int[] pixels, int width, int height, double cx, double cy,
            double rx, double ry, long from, long to) {
        // Equal tints take a flat pass over every pixel. Otherwise a vignette is computed about
        // the buffer centre: d = (dx^4 + dy^4)^(1/4), with dx and dy normalised so d is 1 at the
        // middle of each edge. For example dx = 0.8, dy = 0 gives d = 0.8, t = smoothstep(0.5) =
        // 0.5, so alpha and colour sit halfway between the two tints.
        if (from == to) {
            // Colour times alpha is computed once, leaving only the inverse-weighted pixel term
            // inside the loop.
            int a = (int) (from >>> 32), inv = 256 - a, fr = (int) from;
            int rb = (fr & 0xFF00FF) * a, g = (fr & 0xFF00) * a;
            for (int i = 0; i < pixels.length; i++) {
                int px = pixels[i];
                px = ((px & 0xFF00FF) * inv + rb >>> 8 & 0xFF00FF)
                        | ((px & 0xFF00) * inv + g >>> 8 & 0xFF00);
                pixels[i] = px;
            }
            return;
        }
        int fromAlpha = (int) (from >>> 32), toAlpha = (int) (to >>> 32);
        int fromColor = (int) from, toColor = (int) to;
        double invRx = width / 2.0, invRy = height / 2.0;
        // Each row is mixed into a scratch array and copied back; the results carry no alpha byte.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            double dy = Math.abs(y + 0.5 - invRy) / invRy;
            double dy4 = dy * dy * dy * dy;
            for (int x = 0; x < width; x++) {
                double dx = Math.abs(x + 0.5 - invRx) / invRx, d = Math.sqrt(Math.sqrt(dx * dx * dx * dx + dy4));
                // t is 0 inside d = 0.62, 1 from d = 0.98, and eases between.
                double t = d <= 0.62 ? 0 : d >= 0.98 ? 1 : smoothstep((d - 0.62) / 0.36);
                int alpha = (int) Math.round(fromAlpha + (toAlpha - fromAlpha) * t), inv = 256 - alpha;
                int sr = (int) Math.round(((fromColor >> 16) & 0xFF) * (1 - t) + ((toColor >> 16) & 0xFF) * t);
                int sg = (int) Math.round(((fromColor >> 8) & 0xFF) * (1 - t) + ((toColor >> 8) & 0xFF) * t);
                int sb = (int) Math.round((fromColor & 0xFF) * (1 - t) + (toColor & 0xFF) * t);
                int px = pixels[y * width + x];
                int r = ((px >> 16) & 0xFF) * inv + sr * alpha >> 8;
                int g = ((px >> 8) & 0xFF) * inv + sg * alpha >> 8;
                int b = (px & 0xFF) * inv + sb * alpha >> 8;
                row[x] = (r << 16) | (g << 8) | b;
            }
            System.arraycopy(row, 0, pixels, y * width, width);
        }
    }

    /**
     * Re-seeds the particles for the given weather and area. On a weather change it also kills all
     * splashes, schedules the first flash 3 to 7 s ahead and turns every bolt slot off. Counts are
     * per million pixels: 1920x1080 is 2.0736, giving 746 rain drops, 1078 storm drops, 622 flakes
     * or 62 + 14 = 76 leaves, capped at 3000.
     */
    private void configure(String weather, int width, int height) {
        boolean sameWeather = weather.equals(lastWeather);
        lastWeather = weather;
        lastWidth = width;
        lastHeight = height;
        if (!sameWeather) {
            lastTime = time;
            splashCount = 0;
            Arrays.fill(splashAge, 9f);
            nextFlashIn = rng.nextDouble() * 4.0 + 3.0;
            nextStrikeIn = -1;
            Arrays.fill(boltState, -1);
        }

        double area = (double) width * height / 1000000.0;
        switch (weather) {
            case "lluvia" -> count = (int) (area * 360);
            case "tormenta" -> count = (int) (area * 520);
            case "nieve" -> count = (int) (area * 300);
            case "otono" -> count = (int) (area * 30) + 14;
            default -> count = 0;
        }
        count = Math.min(count, 3000);
        if (particleX.length < count) {
            particleX = new float[count];
            particleY = new float[count];
            particleDepth = new float[count];
            particleSpeed = new float[count];
            particleSize = new float[count];
            particlePhase = new float[count];
            particleSpin = new float[count];
            particleColor = new int[count];
        }

        // Speeds and sizes are tuned for a 1080-pixel-high area and scale with the actual height.
        double depthScale = height / 1080.0;
        for (int i = 0; i < count; i++) {
            particleX[i] = (float) (rng.nextDouble() * width);
            particleY[i] = (float) (rng.nextDouble() * height);
            // Depth runs 0.55..1.45 and scales speed, size and pan response, so near particles
            // move and grow more.
            particleDepth[i] = (float) (0.55 + rng.nextDouble() * 0.9);
            particlePhase[i] = (float) (rng.nextDouble() * Math.PI * 2);
            particleSpin[i] = (float) ((rng.nextDouble() - 0.5) * 6);
            if (weather.equals("lluvia") || weather.equals("tormenta")) {
                // At depth 1 on a 1080-high area, drops fall 850..1300 px/s and streaks are 12..26
                // px long.
                particleSpeed[i] = (float) ((850 + rng.nextDouble() * 450) * particleDepth[i] * depthScale);
                particleSize[i] = (float) ((12 + rng.nextDouble() * 14) * particleDepth[i] * depthScale);
                // For rain the colour slot holds an alpha: 80..160, or 90..170 in storms, since
                // depth / 1.45 caps the random part at 80.
                particleColor[i] = (int) ((weather.equals("tormenta") ? 90 : 80)
                        + rng.nextDouble() * 80 * particleDepth[i] / 1.45);
            } else if (weather.equals("nieve")) {
                particleSpeed[i] = (float) ((38 + rng.nextDouble() * 46) * particleDepth[i] * depthScale);
                // Snow and leaf sizes use at least 0.6 of the height scale, so particles stay
                // visible on small areas.
                particleSize[i] = (float) ((1.1 + rng.nextDouble() * 1.9) * particleDepth[i] * Math.max(0.6, depthScale));
                // Flake alpha 140..240, used by stampDisc or the Java2D fill.
                particleColor[i] = (int) (140 + rng.nextDouble() * 100);
            } else if (weather.equals("otono")) {
                particleSpeed[i] = (float) ((30 + rng.nextDouble() * 40) * particleDepth[i] * depthScale);
                particleSize[i] = (float) ((7 + rng.nextDouble() * 6) * particleDepth[i] * Math.max(0.6, depthScale));
                particleColor[i] = AUTUMN_COLORS[rng.nextInt(AUTUMN_COLORS.length)];
            }
        }
        particleCount = count;

        // Only fog and night use a texture; for other weathers the fields are cleared, so a later
        // fog or night sees a key mismatch and rebuilds.
        if (weather.equals("niebla") || weather.equals("noche")) {
            rebuildFog(weather, width, height);
        } else {
            fogImage = null;
            fogImageDark = null;
            fogTexture = null;
            fogKey = null;
        }
    }

    /**
     * Moves every drop by its speed, the wind slope and the depth-scaled pan shift, wraps it into
     * the area and draws its streak; then spawns and ages splash rings. The Java2D path draws at
     * most 260 streaks and 39 splashes; the pixel path draws all of them.
     */
    private void drawRain(Graphics2D g3, PixelCanvas px, int x, int y, int width, int height, double dt, double wind,
            double shiftX, double shiftY, double depthScale, boolean storm) {
        // Grayscale swaps the bluish white for a neutral light grey.
        int col = grayscale ? 0xE2E2E2 : 0xD9E6F5;
        if (px == null) {
            g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // Stroke width follows the height scale but never goes below 1 px.
            g3.setStroke(new BasicStroke((float) Math.max(1, depthScale)));
        }
        int streaks = px == null ? Math.min(count, 260) : count;
        for (int i = 0; i < count; i++) {
            particleY[i] += (float) (particleSpeed[i] * dt + shiftY * particleDepth[i]);
            particleX[i] += (float) (particleSpeed[i] * wind * dt + shiftX * particleDepth[i]);
            // A drop that passes the bottom by its own length re-enters above with a new random x;
            // one pushed above the top by panning re-enters at the bottom with its x kept.
            if (particleY[i] > height + particleSize[i]) {
                particleY[i] -= height + particleSize[i];
                particleX[i] = (float) (rng.nextDouble() * width);
            } else if (particleY[i] < -particleSize[i]) {
                particleY[i] += height + particleSize[i];
            }
            if (particleX[i] < 0) {
                particleX[i] += width;
            } else if (particleX[i] >= width) {
                particleX[i] -= width;
            }
            if (i < streaks) {
                double length = particleSize[i];
                // The streak runs from the head back up along the wind slope, so its tail lies
                // length px higher and wind * length px to the side; the pixel path fades it
                // toward the tail.
                if (px != null) {
                    px.drawLine(x + particleX[i], y + particleY[i], x + particleX[i] - wind * length,
                            y + particleY[i] - length, col, particleColor[i]);
                } else {
                    g3.setColor(new Color((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF,
                            Math.min(255, particleColor[i] + 30)));
                    g3.drawLine((int) (x + particleX[i]), (int) (y + particleY[i]),
                            (int) (x + particleX[i] - wind * length),
                            (int) (y + particleY[i] - length));
                }
            }
        }
        // Splashes per second are count * 0.40, or 0.55 in storms; 746 drops at dt = 1/60 add
        // about 4.97, so roughly five splashes start each frame.
        spawnAccum += dt * count * (storm ? 0.55 : 0.40);
        for (; spawnAccum >= 1; spawnAccum--) {
            // Modulo over the ring reuses the oldest slot first.
            int index = splashIndex++ % MAX_PARTICLES;
            splashX[index] = (float) (rng.nextDouble() * width);
            splashY[index] = (float) (rng.nextDouble() * height);
            splashAge[index] = 0;
        }
        int splashes = 0;
        if (px == null) {
            g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // Dead slots are skipped without ageing, so their age stays at or above 0.24 until
            // reused.
            if (splashAge[i] >= 0.24f) {
                continue;
            }
            splashAge[i] += (float) dt;
            splashX[i] += (float) shiftX;
            splashY[i] += (float) shiftY;
            // p is the splash's progress over its 0.24 s life; the radius grows from 1.5 to 8.5 px
            // (scaled) and alpha falls from 110 to 0. At age 0.12 s, p = 0.5, r = 5 and alpha =
            // 55.
            double p = Math.min(1, splashAge[i] / 0.24), r = (1.5 + p * 7.0) * Math.max(0.6, depthScale);
            int alpha = (int) ((1 - p) * 110);
            if (alpha <= 0) {
                continue;
            }
            splashes++;
            if (px != null) {
                // Ring height is 0.55 of its width, giving a flattened splash.
                px.drawRing(x + splashX[i], y + splashY[i], r, r * 0.55, col, alpha);
            } else if (splashes < 40) {
                g3.setColor(new Color((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF, alpha));
                g3.drawOval((int) (x + splashX[i] - r), (int) (y + splashY[i] - r * 0.55), (int) (r * 2), (int) (r * 1.1));
            }
        }
        splashCount = splashes;
    }

    /**
     * Counts down to the next flash, starts bolt slots, ages them and fires thunder; then sums the
     * slot envelopes into flashStrength and washes the area with a pale blue. In grayscale no
     * timers move, but the strength is still computed from the frozen slots. Slot values: -1 is
     * off, other negatives wait to light, positives are seconds since lighting; only slots 0 and 1
     * are ever started.
     */
    private void drawLightning(Graphics2D g3, PixelCanvas px, int x, int y, int width, int height, double dt) {
        if (!grayscale) {
            double forced = forcedFlashIn;
            // A forced countdown, when set, replaces the natural one and is clamped at 0, so the
            // flash fires on the frame it reaches zero.
            double remaining = (forced >= 0 ? forced : nextFlashIn) - dt;
            if (forced >= 0) {
                forcedFlashIn = Math.max(0, remaining);
            } else {
                nextFlashIn = remaining;
            }
            // Each flash schedules thunder 0.45..2.25 s later, the next natural flash 6..17 s
            // later, and clears any forced countdown.
            if (remaining <= 0) {
                strikeCount++;
                boltState[0] = 0;
                // A veces un segundo destello sigue poco después del primero.
                boltState[1] = rng.nextDouble() < 0.6 ? -(rng.nextDouble() * 0.1 + 0.09) : -1;
                nextStrikeIn = rng.nextDouble() * 1.8 + 0.45;
                nextFlashIn = rng.nextDouble() * 11 + 6;
                forcedFlashIn = -1;
            }
            for (int i = 0; i < boltState.length; i++) {
                double state = boltState[i];
                // A waiting slot counts up toward zero; on reaching it the slot is set to 0.0001
                // so it counts as lit, since only positive values add to the strength.
                if (state == -1) {
                    continue;
                }
                if (state < 0) {
                    boltState[i] = state + dt;
                    if (boltState[i] >= 0) {
                        boltState[i] = 0.0001;
                    }
                } else {
                    boltState[i] = state + dt;
                    // A lit slot switches off 1.2 s after lighting.
                    if (boltState[i] > 1.2) {
                        boltState[i] = -1;
                    }
                }
            }
            // Thunder fires once when the countdown first drops below zero; it then stays negative
            // until the next flash.
            if (nextStrikeIn >= 0) {
                nextStrikeIn -= dt;
                if (nextStrikeIn < 0) {
                    thunderCount++;
                    Runnable cb = onStorm;
                    if (cb != null) {
                        cb.run();
                    }
                }
            }
        }

        double strength = 0;
        for (double state : boltState) {
            if (state > 0) {
                // Each slot rises linearly to 1 over 0.04 s, then decays with a 0.13 s time
                // constant: at 0.17 s it gives exp(-1) = 0.37. The sum is capped at 1.
                double k = state < 0.04 ? state / 0.04 : Math.exp(-(state - 0.04) / 0.13);
                strength += k;
            }
        }
        strength = Math.min(1, strength);
        flashStrength = strength;
        if (strength > 0.01) {
            // Strengths of 0.01 or less skip the wash; at full strength the wash alpha is 0.55.
            fillTint(g3, px, x, y, width, height, 0xF4F7FF, strength * 0.55);
        }
    }

    /**
     * Moves every flake by its fall speed, a shared slow drift, its own sway and the pan shift,
     * wraps it with a 6 px margin and stamps it; the Java2D path draws at most 220 flakes.
     */
    private void drawSnow(Graphics2D g3, PixelCanvas px, int x, int y, int width, int height, double dt,
            double shiftX, double shiftY, double depthScale) {
        int col = 0xFFFFFF;
        if (px == null) {
            g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // Shared drift ranges from -8 to 28 px/s times the height scale, as sin(time * 0.21)
        // swings.
        double flow = depthScale * 18.0 * Math.sin(time * 0.21) + depthScale * 10.0;
        int flakes = px == null ? Math.min(count, 220) : count;
        for (int i = 0; i < count; i++) {
            // Phase advances 1.02..1.38 rad/s depending on depth and drives the sideways sway.
            particlePhase[i] += (float) (dt * (particleDepth[i] * 0.4 + 0.8));
            particleY[i] += (float) (particleSpeed[i] * dt + shiftY * particleDepth[i]);
            particleX[i] += (float) ((flow * particleDepth[i] + depthScale * 22.0 * Math.sin(particlePhase[i])
                    * particleDepth[i]) * dt + shiftX * particleDepth[i]);
            // Wrapping moves a flake by height + 12, so one leaving 6 px past the bottom reappears
            // 6 px above the top.
            if (particleY[i] > height + 6) {
                particleY[i] -= height + 12;
                particleX[i] = (float) (rng.nextDouble() * width);
            } else if (particleY[i] < -6) {
                particleY[i] += height + 12;
            }
            if (particleX[i] < -6) {
                particleX[i] += width + 12;
            } else if (particleX[i] > width + 6) {
                particleX[i] -= width + 12;
            }
            if (i < flakes) {
                if (px != null) {
                    px.stampDisc(x + particleX[i], y + particleY[i], particleSize[i], col, particleColor[i]);
                } else {
                    g3.setColor(new Color(255, 255, 255, particleColor[i]));
                    double r = particleSize[i];
                    g3.fill(new Ellipse2D.Double(x + particleX[i] - r, y + particleY[i] - r, r * 2, r * 2));
                }
            }
        }
    }

    /**
     * Moves each leaf by a gusting sideways wind, its fall speed with a bob, and the pan shift,
     * wraps it with a 20 px margin, and draws it tumbling. The graphics antialias hint and
     * transform are set here in both paths and restored at the end, so g3 is required even when px
     * is given.
     */
    private void drawLeaves(Graphics2D g3, PixelCanvas px, int x, int y, int width, int height, double dt,
            double shiftX, double shiftY, double depthScale) {
        Object previousAa = g3.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform previous = g3.getTransform();
        // Ráfagas: el viento crece a pulsos irregulares.
        double pulse = 0.8 * Math.max(0, Math.sin(time * 0.45)) * Math.max(0, Math.sin(time * 1.7));
        double flutter = 1.0 + pulse;
        for (int i = 0; i < count; i++) {
            // Phase advances 2.75..3.65 rad/s with depth and drives the sway, bob, spin and flip.
            float phase = particlePhase[i] + (float) (dt * (particleDepth[i] + 2.2));
            particlePhase[i] = phase;
            particleX[i] += (float) ((depthScale * 70.0 * particleDepth[i] * flutter
                    + depthScale * 25.0 * Math.sin(phase * 0.7)) * dt + shiftX * particleDepth[i]);
            particleY[i] += (float) ((particleSpeed[i]
                    + depthScale * 20.0 * Math.cos(particlePhase[i] * 0.5)) * dt + shiftY * particleDepth[i]);
            // A leaf blown past the right edge re-enters 20 px left of the area at a random
            // height.
            if (particleX[i] > width + 20) {
                particleX[i] -= width + 40;
                particleY[i] = (float) (rng.nextDouble() * height);
            } else if (particleX[i] < -20) {
                particleX[i] += width + 40;
            }
            if (particleY[i] > height + 20) {
                particleY[i] -= height + 40;
            } else if (particleY[i] < -20) {
                particleY[i] += height + 40;
            }
            float spin = particlePhase[i];
            double angle = spin * 0.9 + particleSpin[i];
            // flip runs 0.15..1 as the leaf turns, shortening its width without ever reaching
            // zero.
            double flip = 0.15 + Math.abs(Math.cos(spin)) * 0.85;
            int col = grayscale ? toGray(particleColor[i]) : particleColor[i];
            int leafAlpha = 225;

            if (px != null) {
                // The pixel path draws a tapered lens whose half width is 0.62 of size times flip;
                // the Java2D path scales the unit outline instead.
                px.fillEllipse(x + particleX[i], y + particleY[i], particleSize[i], particleSize[i] * 0.62 * flip,
                        angle, col, leafAlpha);
            } else {
                // The saved transform is restored before each leaf so translations and rotations
                // do not accumulate.
                g3.setTransform(previous);
                g3.translate(x + particleX[i], y + particleY[i]);
                g3.rotate(angle);
                g3.scale(particleSize[i], particleSize[i] * flip);
                g3.setColor(new Color((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF, leafAlpha));
                g3.fill(LEAF_SHAPE);
            }
        }
        g3.setTransform(previous);
        // A null hint means none was set before, so the antialias setting made here is left in
        // place.
        if (previousAa != null) {
            g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAa);
        }
    }

    /** Luma BT.709 al 70 % más un 30 % del color original. */
    private static int toGray(int rgb) {
        // Works on RGB without alpha. For 0xE07A1F: luma 137 (truncated), 137 * 0.7 = 95.9, giving
        // red 224*0.3 + 95.9 = 163, green 132 and blue 105.
        int gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        double r = (rgb >> 16) & 0xFF;
        double k = (int) (r * 0.2126 + gr * 0.7152 + b * 0.0722) * 0.7;
        return (int) (r * 0.3 + k) << 16 | (int) (gr * 0.3 + k) << 8 | (int) (b * 0.3 + k);
    }

    /** Teñido plano del área con alpha/256. */
    private void fillTint(Graphics2D g2, PixelCanvas pixels, int x, int y, int width, int height, int color, double alpha) {
        // Alpha is clamped to 0..1 and scaled to 0..256, so 0.16 becomes 41. The pixel path tints
        // the whole bound clip and ignores the passed rectangle; the Java2D path caps alpha at 255
        // and restores the composite afterwards.
        if (grayscale) {
            color = toGray(color);
        }
        int a = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 256);
        if (a <= 0) {
            return;
        }
        if (pixels != null) {
            pixels.fillRows(color, a);
            return;
        }
        Composite old = g2.getComposite();
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setColor(new Color((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Math.min(255, a)));
        g2.fillRect(x, y, width, height);
        g2.setComposite(old);
    }

    /**
     * Draws nothing until the rebuild thread has published both image and texture. The offset is
     * wrapped into 0..tile-1 even when negative: offset -30 with a 1920 tile gives dx = 1890.
     */
    private void drawFog(Graphics2D g3, PixelCanvas px, int x, int y, int width, int height, double offset) {
        BufferedImage image = grayscale ? fogImageDark : fogImage;
        RowSpans span = fogTexture;
        if (image == null || span == null) {
            return;
        }
        int tile = image.getWidth();
        int dx = (int) Math.floor(((offset % tile) + tile) % tile);
        if (px != null) {
            px.tileRows(span, dx, grayscale ? toGray(fogTint) : fogTint);
            return;
        }
        // The first copy starts one tile minus dx to the left, so successive copies cover the area
        // from x to x + width.
        for (int ix = x - (tile - dx); ix < x + width; ix += tile) {
            g3.drawImage(image, ix, y, null);
        }
    }

    // Arma en segundo plano la textura de niebla o noche para este tamaño.
    private synchronized void rebuildFog(String weather, int width, int height) {
        // Runs under the monitor and returns at once when the key matches. Otherwise it records
        // the new key, drops the images and starts a "clima-velo" daemon that builds the night or
        // fog images, turns their alpha into a RowSpans texture and publishes everything only if
        // the key is still current, so when sizes change quickly only the last request is
        // published.
        String key = weather + width + "x" + height;
        if (key.equals(fogKey)) {
            return;
        }
        fogKey = key;
        // The old texture stays but drawFog needs the image too, so nothing is drawn until the new
        // images arrive, and isReady reports false meanwhile.
        fogImage = null;
        fogImageDark = null;
        Thread thread = new Thread(() -> {
            BufferedImage[] made = weather.equals("noche") ? makeNightSky(width, height) : makeFogSky(width, height);
            int[] src = ((DataBufferInt) made[0].getRaster().getDataBuffer()).getData();
            int length = src.length;
            int[] alpha = new int[length];
            for (int i = 0; i < src.length; i++) {
                // Alpha rescaled from 0..255 to 0..256, as in runFogJob.
                alpha[i] = (((src[i] >>> 24) * 257) + 128) >> 8;
            }
            ImageSupport.afterRead(made[0]);
            if (weather.equals("niebla")) {
                for (int i = 0; i < length; i++) {
                    alpha[i] = alpha[i] + ((256 - alpha[i]) * 26 / 256);
                }
            }
            RowSpans rendered = new RowSpans(alpha, width, height, 6);
            synchronized (WeatherEffects.this) {
                if (key.equals(fogKey)) {
                    // Night tints with deep blue and fog with its pale grey, matching the palette
                    // colours.
                    fogTint = weather.equals("noche") ? 0x050A1C : 0xDDE3EA;
                    fogWidth = width;
                    fogHeight = height;
                    fogTexture = rendered;
                    fogImage = made[0];
                    fogImageDark = made[1];
                }
            }
        }, "clima-velo");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Radial gradient centred on the area with radius half the diagonal, so the corners reach the
     * outer stop: alpha 70 at the centre, 120 at 45 % and 205 at the corners. Returns the colour
     * image and its grayscale copy.
     */
    static BufferedImage[] makeNightSky(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g2 = image.createGraphics();
        float radius = (float) (Math.hypot(width, height) / 2);
        RadialGradientPaint paint = new RadialGradientPaint(new Point2D.Double(width / 2.0, height / 2.0),
                radius, new float[]{0, 0.45f, 1}, new Color[]{
                new Color(6, 12, 34, 70),
                new Color(6, 12, 34, 120),
                new Color(3, 6, 20, 205)}, MultipleGradientPaint.CycleMethod.NO_CYCLE);
        g2.setPaint(paint);
        g2.fillRect(0, 0, width, height);
        g2.dispose();
        return new BufferedImage[]{image, grayscaleCopy(image)};
    }

    // Ruido de valor en tres octavas, repetible en horizontal, escalado al tamaño pedido.
    static BufferedImage[] makeFogSky(int width, int height) {
        // Value noise on a small grid: 96 columns and rows in the area's aspect, at least 24, so
        // 1920x1080 gives 54 rows. Three octaves with 4, 8 and 16 lattice cells across and weights
        // summing to 1 are added, with seed 77 so the fog is the same on every call.
        int cols = 96;
        int rows = Math.max(24, (int) Math.round(cols * height / (double) width));
        float[] density = new float[cols * rows];
        Random seeded = new Random(77);
        int[] cellValues = {4, 8, 16};
        double[] weightValues = {0.55, 0.30, 0.15};
        for (int o = 0; o < cellValues.length; o++) {
            int lattice = cellValues[o];
            // Lattice rows follow the aspect, at least 2: with 54 rows the octaves get 2, 5 and 9.
            int latticeRows = Math.max(2, (int) Math.round(lattice * rows / (double) cols));
            float[] values = new float[lattice * latticeRows];
            for (int j = 0; j < values.length; j++) {
                values[j] = seeded.nextFloat();
            }
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    // sx covers 0..lattice across the columns and wraps through x1, while sy spans
                    // exactly 0..latticeRows-1 and is clamped, so only the horizontal direction
                    // tiles.
                    double sx = x * lattice / (double) cols, sy = y * (latticeRows - 1) / (double) Math.max(1, rows - 1);
                    int x0 = (int) sx, y0 = (int) sy;
                    double ux = smoothstep(sx - x0), uy = smoothstep(sy - y0);
                    int x1 = (x0 + 1) % lattice, y1 = Math.min(latticeRows - 1, y0 + 1);
                    double value = (values[y0 * lattice + x0 % lattice] * (1 - ux) + values[y0 * lattice + x1] * ux)
                            * (1 - uy) + (values[y1 * lattice + x0 % lattice] * (1 - ux) + values[y1 * lattice + x1] * ux) * uy;
                    density[y * cols + x] += (float) (value * weightValues[o]);
                }
            }
        }
        // Una columna extra repite la primera para que el mosaico empalme sin costura.
        BufferedImage smallImage = new BufferedImage(cols + 1, rows, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x <= cols; x++) {
                double value = density[y * cols + x % cols];
                // Density below 0.32 is clear and alpha grows with slope 1.25, scaled by 0.62; a
                // density of 1 gives alpha about 0.53.
                double a = Math.max(0, Math.min(1, (value - 0.32) * 1.25)) * 0.62;
                smallImage.setRGB(x, y, ((int) (a * 255) << 24) | 0xDDE3EA);
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Drawing 97 columns at 97/96 of the width pushes the extra column just past the right
        // edge, so bicubic scaling blends the last visible columns toward a copy of the first.
        g.drawImage(smallImage, 0, 0, (int) Math.round(width * (cols + 1) / (double) cols), height, null);
        g.dispose();
        return new BufferedImage[]{image, grayscaleCopy(image)};
    }

    /**
     * Expects 0..1 and returns 3v² - 2v³: 0, 0.5 and 1 map to themselves with flat ends.
     */
    private static double smoothstep(double value) {
        return value * value * (3 - 2 * value);
    }

    /**
     * Keeps each pixel's alpha byte and grays the RGB bits with toGray into a new premultiplied
     * image.
     */
    private static BufferedImage grayscaleCopy(BufferedImage source) {
        BufferedImage gray = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
        int[] in = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
        int[] out = ((DataBufferInt) gray.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < in.length; i++) {
            int rgb = in[i];
            out[i] = (rgb & 0xFF000000) | toGray(rgb & 0xFFFFFF);
        }
        ImageSupport.afterRead(source);
        ImageSupport.afterWrite(gray);
        return gray;
    }

    // Sonido de ambiente en estéreo intercalado; null si el clima no tiene.
    static float[][] soundFor(String weather, int sampleRate) {
        // Returns interleaved stereo float arrays, or null for clear and unknown ids. Looping beds
        // go through normalizeLoop with a per-weather target RMS; storms add two thunder one-shots
        // from different seeds. Fixed seeds give identical audio on every call at a given sample
        // rate.
        switch (resolveWeather(weather)) {
            case "lluvia" -> {
                return new float[][] { normalizeLoop(rainNoise(sampleRate, 1L, false), sampleRate, 0.05) };
            }
            case "niebla" -> {
                return new float[][] { normalizeLoop(windNoise(sampleRate, 6L, 180.0, 0.0, false), sampleRate, 0.02) };
            }
            case "tormenta" -> {
                float[] bed = normalizeLoop(rainNoise(sampleRate, 2L, true), sampleRate, 0.065);
                float[] first = thunder(sampleRate, 3L);
                float[] second = thunder(sampleRate, 4L);
                return new float[][] { bed, first, second };
            }
            case "nieve" -> {
                return new float[][] { normalizeLoop(windNoise(sampleRate, 5L, 260.0, 0.0, false), sampleRate, 0.028) };
            }
            case "noche" -> {
                return new float[][] { normalizeLoop(windNoise(sampleRate, 8L, 160.0, 0.0, true), sampleRate, 0.03) };
            }
            case "otono" -> {
                return new float[][] { normalizeLoop(windNoise(sampleRate, 7L, 520.0, 1.4, false), sampleRate, 0.04) };
            }
            default -> {
                return null;
            }
        }
    }

    // Ruido filtrado con gotas sueltas; en tormenta suma un retumbo grave.
    private static float[] rainNoise(int sampleRate, long seed, boolean storm) {
        // Gaussian noise through a one-pole lowpass then a one-pole highpass gives the hiss;
        // storms add a two-stage lowpassed rumble six times louder. Then damped sines of
        // 1800..6300 Hz with 1.5..5.5 ms decay are added as drops, 1530 per channel for rain or
        // 2340 for storms, 10 % of them 2.2 times louder. One generator feeds both channels, so
        // they differ.
        double rate = sampleRate;
        int frames = (int) (rate * CLIP_SECONDS);
        float[] out = new float[frames * 2];
        Random random = new Random(seed);
        for (int ch = 0; ch < 2; ch++) {
            double low = 0;
            double band = 0;
            double previousLow = 0;
            double rumbleIn = 0;
            double rumble = 0;
            // Coefficients take the form 1 - e^(-2π·fc/rate) for lowpass and e^(-2π·fc/rate) for
            // highpass, keeping the same cutoff at any sample rate.
            double lowpass = 1.0 - Math.exp(-43982.2971502571 / rate); // corte ~7 kHz
            double highpass = Math.exp(-3769.9111843077517 / rate); // corte ~600 Hz
            double rumbleCoef = 1.0 - Math.exp(-691.1503837897545 / rate); // corte ~110 Hz
            int i = 0;
            while (i < frames) {
                low += (random.nextGaussian() - low) * lowpass;
                // Highpass in difference form: the new output is the decayed previous output plus
                // the change in input.
                band = highpass * (band + low - previousLow);
                double value = band * 0.5;
                if (storm) {
                    rumbleIn = rumbleIn + (random.nextGaussian() - rumbleIn) * rumbleCoef;
                    rumble = rumble + (rumbleIn - rumble) * rumbleCoef;
                    value = value + rumble * 6.0;
                }
                out[i * 2 + ch] = (float) value;
                i++;
                previousLow = low;
            }
            int drops = (int) ((storm ? 260 : 170) * CLIP_SECONDS);
            for (int d = 0; d < drops; d++) {
                int start = random.nextInt(frames);
                double freq = random.nextDouble() * 4500.0 + 1800.0;
                double decay = (random.nextDouble() * 0.004 + 0.0015) * rate;
                double amplitude = random.nextDouble() * 0.45 + 0.15;
                double boost = random.nextDouble() < 0.1 ? 2.2 : 1.0;
                double gain = amplitude * boost;
                // Each drop lasts six decay constants and is cut at the clip end; normalizeLoop
                // later fades the tail into the start.
                for (int n = 0; n < decay * 6.0 && start + n < frames; n++) {
                    out[(start + n) * 2 + ch] += (float) (gain * Math.sin(freq * 2 * Math.PI * n / rate)
                            * Math.exp(-n / decay));
                }
            }
        }
        return out;
    }

    // Viento: ruido rosa suave con vaivén lento; opcionalmente ráfagas y chirridos agudos.
    private static float[] windNoise(int sampleRate, long seed, double cutoff, double gustsPerSecond, boolean chirps) {
        // Gaussian noise through two cascaded lowpass stages and a 60 Hz highpass, amplitude-swept
        // by two slow sines; optional bandpassed gust bursts and optional fixed-pitch chirp groups
        // are added per channel. The sweep rates and phase are drawn once, so both channels share
        // them apart from per-channel phase offsets.
        double rate = sampleRate;
        int frames = (int) (rate * CLIP_SECONDS);
        float[] out = new float[frames * 2];
        Random random = new Random(seed);
        double lowpass = 1.0 - Math.exp(cutoff * -(2 * Math.PI) / rate);
        double highpass = Math.exp(-376.99111843077515 / rate); // corte ~60 Hz
        double slowRate = random.nextDouble() * 0.05 + 0.11;
        double slowerRate = random.nextDouble() * 0.1 + 0.29;
        double phase = random.nextDouble() * 6.0;
        for (int ch = 0; ch < 2; ch++) {
            double first = 0;
            double second = 0;
            double filtered = 0;
            double previous = 0;
            int i = 0;
            while (i < frames) {
                double t = i / rate;
                first += (random.nextGaussian() - first) * lowpass;
                second += (first - second) * lowpass;
                // Swell gain is 0.55 ± 0.3 ± 0.15, so it stays between 0.1 and 1.0; slowRate
                // 0.11..0.16 times 9 s rounds to one cycle per clip and slowerRate to three or
                // four.
                double value = highpass * (filtered + second - previous);
                // Las frecuencias del vaivén se redondean para que el bucle cierre.
                out[i * 2 + ch] = (float) (value * 8.0
                        * (Math.sin(Math.round(slowRate * CLIP_SECONDS) * (2 * Math.PI) / CLIP_SECONDS * t + phase + ch) * 0.3
                        + 0.55 + Math.sin(Math.round(slowerRate * CLIP_SECONDS) * (2 * Math.PI) / CLIP_SECONDS * t + ch * 2)
                        * 0.15));
                i++;
                previous = second;
                filtered = value;
            }
            if (gustsPerSecond > 0.0) {
                // Autumn's 1.4 gusts per second give 12 bursts per channel over the 9 s clip.
                int gusts = (int) (gustsPerSecond * CLIP_SECONDS);
                double gustLow = 1.0 - Math.exp(-28274.33388230814 / rate); // corte ~4,5 kHz
                double gustHigh = Math.exp(-11309.733552923255 / rate); // corte ~1,8 kHz
                for (int g = 0; g < gusts; g++) {
                    int start = random.nextInt(frames);
                    // Bursts last 80..280 ms with a half-sine envelope; the random per-sample
                    // boost below adds roughness.
                    int length = (int) ((random.nextDouble() * 0.2 + 0.08) * rate);
                    double low = 0;
                    double band = 0;
                    double previousLow = 0;
                    double amplitude = random.nextDouble() * 0.35 + 0.25;
                    int n = 0;
                    while (n < length && start + n < frames) {
                        low += (random.nextGaussian() - low) * gustLow;
                        band = gustHigh * (band + low - previousLow);
                        double envelope = Math.sin(n * Math.PI / length);
                        int index = (start + n) * 2 + ch;
                        float current = out[index];
                        double value = band * amplitude * envelope;
                        double boost = random.nextDouble() < 0.3 ? 1.6 : 1.0;
                        out[index] = current + (float) (value * boost);
                        n++;
                        previousLow = low;
                    }
                }
            }
            if (chirps) {
                double freq = ch == 0 ? 4600.0 : 4950.0;
                double period = ch == 0 ? 0.78 : 0.93;
                // Grupos de tres chirridos cortos repetidos a lo largo del clip.
                for (double start = ch == 0 ? 0.1 : 0.47; start < 8.8; start += period) {
                    for (int pulse = 0; pulse < 3; pulse++) {
                        int begin = (int) ((start + pulse * 0.034) * rate);
                        int length = (int) (rate * 0.016);
                        for (int n = 0; n < length && begin + n < frames; n++) {
                            out[(begin + n) * 2 + ch] += (float) (Math.sin(freq * 2 * Math.PI * n / rate) * 0.09
                                    * Math.sin(n * Math.PI / length));
                        }
                    }
                }
            }
        }
        return out;
    }

    // Un trueno: chasquido inicial y retumbo grave que se apaga; normalizado a 0,85 de pico.
    private static float[] thunder(int sampleRate, long seed) {
        // Lasts 4.5..5.5 s. A bright crack of lowpassed noise decays with a 60 ms constant and is
        // cut at 0.35 s; a deep rumble rises over 0.18 s, decays with a 1.5 s constant and is
        // modulated by slow lumps of 0.6 and up. The peak over both channels is scaled to 0.85,
        // with a tiny floor so silence cannot divide by zero.
        Random random = new Random(seed);
        double rate = sampleRate;
        int frames = (int) ((random.nextDouble() + 4.5) * rate);
        int total = frames * 2;
        float[] out = new float[total];
        double rumbleCoef = 1.0 - Math.exp(-596.9026041820607 / rate); // corte ~95 Hz
        double crackCoef = 1.0 - Math.exp(-15707.963267948966 / rate); // corte ~2,5 kHz
        double lumpCoef = 1.0 - Math.exp(-37.69911184307752 / rate); // corte ~6 Hz
        double peak = 0;
        for (int ch = 0; ch < 2; ch++) {
            double rumbleIn = 0;
            double rumble = 0;
            double crack = 0;
            double lumps = 0;
            for (int i = 0; i < frames; i++) {
                double t = i / rate;
                rumbleIn += (random.nextGaussian() - rumbleIn) * rumbleCoef;
                rumble += (rumbleIn - rumble) * rumbleCoef;
                crack += (random.nextGaussian() - crack) * crackCoef;
                lumps += (Math.abs(random.nextGaussian()) - lumps) * lumpCoef;
                double crackPart = t < 0.35 ? crack * Math.exp(-t / 0.06) * 1.1 : 0.0;
                double value = crackPart
                        + rumble * 14.0 * Math.min(1.0, t / 0.18) * Math.exp(-t / 1.5) * (lumps * 0.8 + 0.6);
                out[i * 2 + ch] = (float) value;
                peak = Math.max(peak, Math.abs(value));
            }
        }
        float gain = (float) (0.85 / Math.max(1e-06, peak));
        for (int i = 0; i < total; i++) {
            out[i] *= gain;
        }
        return out;
    }

    // Ajusta el volumen RMS y funde el final sobre el principio para que el clip se repita sin salto.
    static float[] normalizeLoop(float[] samples, int sampleRate, double targetRms) {
        // The RMS is taken over all samples of both channels and turned into one gain. The last
        // second is dropped and cross-faded into the first with equal-power weights, so
        // out[length-1] is followed by the wrapped out[0] = samples[length]. At 48000 Hz a 9 s
        // clip of 864000 samples becomes 768000, that is 8 s; the input must be longer than the
        // fade.
        double sum = 0;
        for (float sample : samples) {
            double value = sample;
            sum += value * value;
        }
        float gain = (float) (targetRms / Math.max(1e-09, Math.sqrt(sum / samples.length)));
        int fade = (int) (sampleRate * CROSSFADE_SECONDS) * 2;
        int length = samples.length - fade;
        float[] out = new float[length];
        for (int i = 0; i < length; i++) {
            float sample = samples[i];
            double value = sample;
            if (i < fade) {
                // i / 2 is integer division, so both channels of one frame share the same t.
                double t = i / 2 / (fade / 2.0);
                value = sample * Math.sqrt(t) + samples[length + i] * Math.sqrt(1.0 - t);
            }
            out[i] = (float) (value * gain);
        }
        return out;
    }

    // Cuadro de niebla compuesto sobre la cancha dada; arranca un hilo al cambiar de cancha y
    // devuelve null hasta que haya un cuadro listo.
    int[] fogOverlay(int[] pixels, int width, int height, double speed) {
        // Only for fog, a non-null buffer and at most MAX_FOG_CELLS pixels. The buffer is compared
        // by identity: passing the same array again returns the latest published frame (null until
        // the first one), so callers keep one worker alive by reusing the array. A different array
        // starts a new job, making the old worker exit, and returns null; changes in size or speed
        // with the same array do not restart it.
        if ("niebla".equals(weather) && pixels != null && (long) width * height <= MAX_FOG_CELLS) {
            Object[] current = fogJob instanceof Object[] ? (Object[]) fogJob : null;
            if (current != null && current[0] == pixels) {
                return cachedFog;
            }
            Object[] job = { pixels, width, height, speed };
            synchronized (this) {
                fogJob = job;
                cachedFog = null;
            }
            Thread thread = new Thread(() -> runFogJob(job, pixels, width, height, speed), "clima-niebla");
            thread.setDaemon(true);
            // The worker runs one step below normal priority.
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
            return null;
        }
        return null;
    }

    /**
     * Reads the volatile field once, so the answer reflects a single value.
     */
    boolean notFogWeather() {
        String weather = this.weather;
        return !"niebla".equals(weather);
    }

    long[] currentPalette() {
        return paletteFor(weather);
    }

    /**
     * Per-frame entry. The content rectangle is in user space; centerX, centerY and scale give the
     * camera for the pan shift; pixels is an optional RGB buffer of pixelsW by pixelsH that the
     * pixel path draws into.
     */
    void render(Graphics2D g3, int x, int y, int contentW, int contentH, double centerX, double centerY, double scale,
            double dt, int[] pixels, int pixelsW, int pixelsH) {
        String weather = this.weather;
        // With no weather or an empty area nothing is drawn, and lastWeather is cleared so the
        // next weather reconfigures.
        if (weather == null || weather.isEmpty() || contentW <= 0 || contentH <= 0) {
            lastWeather = null;
            return;
        }
        AffineTransform transform = g3.getTransform();
        double scaleX = transform.getScaleX();
        // Con escala uniforme y sin rotación se pinta directo sobre los píxeles.
        boolean byHand = Flags.drawByHand && pixels != null && scaleX > 0.0 && transform.getScaleY() == scaleX
                && transform.getShearX() == 0.0 && transform.getShearY() == 0.0;
        PixelCanvas px = null;
        if (byHand) {
            x = (int) Math.round(x * scaleX + transform.getTranslateX());
            y = (int) Math.round(y * scaleX + transform.getTranslateY());
            contentW = (int) Math.round(contentW * scaleX);
            contentH = (int) Math.round(contentH * scaleX);
            scale *= scaleX;
            // The clip is the device rectangle cut to the buffer bounds, so partly off-screen
            // areas draw only their visible part.
            px = canvas.bind(pixels, pixelsW, Math.max(0, x), Math.max(0, y), Math.min(pixelsW, x + contentW),
                    Math.min(pixelsH, y + contentH));
            px.setOffset(0.0, 0.0);
            nativeDraws++;
        } else {
            javaDraws++;
        }
        // Changes of 40 px or less keep the current particles rather than reseeding them.
        if (!weather.equals(lastWeather) || Math.abs(contentW - lastWidth) > 40 || Math.abs(contentH - lastHeight) > 40) {
            configure(weather, contentW, contentH);
        }
        // dt is clamped to 0..0.1 s, so a long stall advances the animation at most 0.1 s;
        // grayscale makes it 0 and freezes motion.
        double eventMs = grayscale ? 0 : Math.max(0, Math.min(0.10, dt));
        time += eventMs;
        int parity = nativeDraws + javaDraws;
        if (TRACE_ENABLED && parity % 240 == 0) {
            System.out.println("[clima] " + weather + " · a mano " + nativeDraws
                    + " · con Java " + javaDraws + " · cancha ya teñida " + reduced
                    + " · niebla en la cancha " + fogBlocked
                    + " · " + contentW + "x" + contentH);
        }

        // The camera move converted to screen pixels: moving the centre 5 units right at scale 2
        // gives a shift of -10, pushing particles left by 10 px times their depth. It is 0 on the
        // first frame and in grayscale.
        double shiftX = 0, shiftY = 0;
        if (!Double.isNaN(lastPanX) && !grayscale) {
            shiftX = (lastPanX - centerX) * scale;
            shiftY = (lastPanY - centerY) * scale;
        }
        // Shifts over half the area are treated as a jump, not a pan, and ignored.
        if (Math.abs(shiftX) > contentW / 2.0 || Math.abs(shiftY) > contentH / 2.0) {
            shiftX = 0;
            shiftY = 0;
        }
        lastPanX = centerX;
        lastPanY = centerY;

        // Same 1080-row reference used when configure sized the particles.
        double depthScale = contentH / 1080.0;
        switch (weather) {
            case "lluvia", "tormenta" -> {
                boolean storm = weather.equals("tormenta");
                if (!reduced) {
                    // Same tint values paletteFor gives for these weathers, skipped when reduced
                    // is set.
                    fillTint(g3, px, x, y, contentW, contentH, storm ? 0x10161F : 0x1C2733, storm ? 0.30 : 0.16);
                }
                // Wind is sideways pixels per pixel of fall: 0.07..0.19 for rain and 0.16..0.52
                // for storms as the two sines move.
                double wind = (storm ? 0.34 : 0.13) + (storm ? 0.12 : 0.04) * Math.sin(time * 0.37);
                wind += (storm ? 0.06 : 0.02) * Math.sin(time * 1.3);
                drawRain(g3, px, x, y, contentW, contentH, eventMs, wind, shiftX, shiftY, depthScale, storm);
                if (storm) {
                    drawLightning(g3, px, x, y, contentW, contentH, eventMs);
                }
            }
            case "nieve" -> {
                if (!reduced) {
                    fillTint(g3, px, x, y, contentW, contentH, 0xEEF4FF, 0.14);
                }
                drawSnow(g3, px, x, y, contentW, contentH, eventMs, shiftX, shiftY, depthScale);
            }
            case "otono" -> {
                if (!reduced) {
                    fillTint(g3, px, x, y, contentW, contentH, 0xFFA45A, 0.07);
                }
                drawLeaves(g3, px, x, y, contentW, contentH, eventMs, shiftX, shiftY, depthScale);
            }
            case "niebla" -> {
                if (fogBlocked) {
                    break;
                }
                if (px == null) {
                    fillTint(g3, px, x, y, contentW, contentH, 0xB9C2CC, 0.10);
                }
                // Fog scrolls 22 px/s on a 1080-high area plus 35 % of the horizontal pan.
                fogPhase += eventMs * 22 * depthScale + shiftX * 0.35;
                drawFog(g3, px, x, y, contentW, contentH, fogPhase);
            }
            case "noche" -> {
                if (!reduced) {
                    // Night uses the same tiling draw with a fixed offset, so its vignette does
                    // not move.
                    drawFog(g3, px, x, y, contentW, contentH, 0);
                }
            }
            default -> {
            }
        }
    }

    /**
     * True unless the last configured weather is fog or night and its colour image has not been
     * published.
     */
    boolean isReady() {
        String weather = lastWeather;
        if ((weather == null || (!weather.equals("niebla") && !weather.equals("noche")))) {
            return true;
        }
        return fogImage != null;
    }

    // Dibuja directo sobre un búfer de píxeles RGB, recortado a un rectángulo.
    private static final class PixelCanvas {
        /**
         * Pixels are 0xRRGGBB ints; every blend writes zero to the top byte. The clip is
         * half-open, x0 ≤ x < x1 and y0 ≤ y < y1. DISC_CACHE is shared by all instances and filled
         * on demand; index 0 is never used.
         */
        private static final int[][] DISC_CACHE = new int[64][];
        int[] pixels;
        int stride;
        int clipX0, clipY0, clipX1, clipY1;
        double offsetX, offsetY;

        /**
         * Alpha is on the 0..256 scale; pixels outside the clip or with alpha 0 or less are left
         * alone.
         */
        private void plotPixel(int x, int y, int color, int alpha) {
            if (x < clipX0 || x >= clipX1 || y < clipY0 || y >= clipY1 || alpha <= 0) {
                return;
            }
            int index = y * stride + x;
            int old = pixels[index];
            int inv = 256 - alpha;
            int r = ((old & 0xFF00FF) * inv + (color & 0xFF00FF) * alpha >>> 8) & 0xFF00FF;
            int g = ((old & 0xFF00) * inv + (color & 0xFF00) * alpha >>> 8) & 0xFF00;
            pixels[index] = r | g;
        }

        // Tiñe un tramo de una fila con la textura, desde la columna startX.
        private void tintSpanRow(RowSpans spans, int row, int startX, int length, int dest, int rb, int g) {
            // Spans in a row are sorted by start column and the first starts at 0. The binary
            // search finds the last span starting at or before startX, then the loop blends each
            // span's overlap with startX..startX+length into dest. For spans at 0, 40 and 100,
            // startX 50 and length 80: the search picks 40, blends 50..100 with its alpha, then
            // 100..130 with the third span's.
            int[] rowStarts = spans.rowStarts;
            int span = rowStarts[row];
            int lastSpan = rowStarts[row + 1] - 1;
            int high = lastSpan;
            // Búsqueda binaria del tramo que contiene startX.
            while (span < high) {
                // Rounding mid up makes span advance on each hit, so the search always ends.
                int mid = span + high + 1 >>> 1;
                if (spans.spanX[mid] <= startX) {
                    span = mid;
                    continue;
                }
                high = mid - 1;
            }
            int end = startX + length;
            int cursor = startX;
            int next;
            for (; span <= lastSpan && cursor < end; span++, cursor = next) {
                int spanEnd;
                if (span < lastSpan) {
                    spanEnd = spans.spanX[span + 1];
                } else {
                    spanEnd = spans.width;
                }
                next = Math.min(end, spanEnd);
                int alpha;
                // Zero-alpha spans are skipped, so clear stretches of fog cost no per-pixel work.
                if ((alpha = spans.spanAlpha[span]) > 0 && next > cursor) {
                    blendRun(pixels, dest + (cursor - startX), dest + (next - startX), 256 - alpha, rb * alpha,
                            g * alpha);
                }
            }
        }

        /**
         * rb and g are already multiplied by alpha, and inv is 256 - alpha, so each pixel needs
         * two multiplies.
         */
        private static void blendRun(int[] row, int i0, int i1, int inv, int rb, int g) {
            for (int i = i0; i < i1; i++) {
                int p = row[i];
                p = ((p & 0xFF00FF) * inv + rb >>> 8 & 0xFF00FF)
                        | ((p & 0xFF00) * inv + g >>> 8 & 0xFF00);
                row[i] = p;
            }
        }

        // Máscara de cobertura de un disco, en cuartos de píxel de radio; mask[0] es el lado.
        private static int[] discMask(double radius) {
            // Radius is quantised to quarter pixels, levels 1..63 covering 0.25..15.75 px. Radius
            // 1.3 gives level 5, 1.25 px and side 2 * ceil(2.25) + 1 = 7. Coverage is radius + 0.5
            // minus the distance of the pixel centre, clamped to 0..1 and scaled to 256, giving a
            // one-pixel soft rim.
            int level = Math.max(1, Math.min(63, (int) Math.round(radius * 4)));
            int[] mask = DISC_CACHE[level];
            if (mask != null) {
                return mask;
            }
            double exactRadius = level / 4.0;
            int size = (int) Math.ceil(exactRadius + 1) * 2 + 1;
            mask = new int[size * size + 1];
            mask[0] = size;
            double center = size / 2.0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    double coverage = exactRadius + 0.5 - Math.hypot(x + 0.5 - center, y + 0.5 - center);
                    mask[y * size + 1 + x] = coverage <= 0 ? 0 : (int) (Math.min(1, coverage) * 256);
                }
            }
            DISC_CACHE[level] = mask;
            return mask;
        }

        /**
         * Stride is the buffer's row length; returns this so the call can be chained.
         */
        PixelCanvas bind(int[] pixels, int stride, int x0, int y0, int x1, int y1) {
            this.pixels = pixels;
            this.stride = stride;
            this.clipX0 = x0;
            this.clipY0 = y0;
            this.clipX1 = x1;
            this.clipY1 = y1;
            return this;
        }

        /**
         * Added to coordinates by drawLine, drawRing, stampDisc and fillEllipse; fillRows and
         * tileRows ignore it.
         */
        void setOffset(double ox, double oy) {
            this.offsetX = ox;
            this.offsetY = oy;
        }

        /**
         * Covers the entire clip rectangle with one colour and alpha.
         */
        private void fillRows(int color, int alpha) {
            int inv = 256 - alpha;
            int rb = (color & 0xFF00FF) * alpha;
            int g = (color & 0xFF00) * alpha;
            for (int y = clipY0; y < clipY1; y++) {
                blendRun(pixels, y * stride + clipX0, y * stride + clipX1, inv, rb, g);
            }
        }

        // Repite la textura en mosaico sobre el recorte, corrida dx columnas.
        void tileRows(RowSpans spans, int dx, int color) {
            // start is the texture column shown at the clip's left edge: a tile of 1920 with dx
            // 100 gives 1820, so the texture appears shifted 100 px right. Rows repeat every
            // tileHeight counted from the clip's top. The colour lanes stay unmultiplied because
            // each span multiplies by its own alpha.
            int tile = spans.width;
            int tileHeight = spans.height;
            int rb = color & 0xFF00FF;
            int g = color & 0xFF00;
            int start = ((tile - dx) % tile + tile) % tile;
            int span = clipX1 - clipX0;
            for (int y = clipY0; y < clipY1; y++) {
                int row = (y - clipY0) % tileHeight;
                int dest = y * stride + clipX0;
                int done = Math.min(span, tile - start);
                tintSpanRow(spans, row, start, done, dest, rb, g);
                for (; done < span; done += tile) {
                    tintSpanRow(spans, row, 0, Math.min(tile, span - done), dest + done, rb, g);
                }
            }
        }

        // Línea en punto fijo 16.16 que se desvanece hasta el 20 % del alpha al final.
        void drawLine(double ax, double ay, double bx, double by, int color, int alpha) {
            // One sample per pixel along the longer axis, at least one step. 52429 / 65536 is
            // about 0.8, so alpha drops by 80 % over the line: alpha 100 over 20 steps loses 4 per
            // step and ends at 20. Coordinates stored as 16.16 ints must stay within about ±32767
            // px.
            double dx = bx - ax, dy = by - ay;
            int steps = (int) Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
            int x = (int) ((ax + offsetX) * 65536.0);
            int y = (int) ((ay + offsetY) * 65536.0);
            int stepX = (int) (dx * 65536.0 / steps);
            int stepY = (int) (dy * 65536.0 / steps);
            int alphaFixed = alpha << 16;
            int alphaStep = (int) (alpha * 52429L / steps);
            int rb = color & 0xFF00FF;
            int g = color & 0xFF00;
            for (int i = 0; i <= steps; i++, x += stepX, y += stepY, alphaFixed -= alphaStep) {
                int px = x >> 16, py = y >> 16;
                if (px >= clipX0 && px < clipX1 && py >= clipY0 && py < clipY1) {
                    int index = py * stride + px, old = pixels[index];
                    int a = alphaFixed >> 16, inv = 256 - a;
                    int r2 = ((old & 0xFF00FF) * inv + rb * a >>> 8) & 0xFF00FF;
                    int g2 = ((old & 0xFF00) * inv + g * a >>> 8) & 0xFF00;
                    pixels[index] = r2 | g2;
                }
            }
        }

        /**
         * Plots max(8, 3 * rx) unantialiased points around the ellipse, so larger rings come out
         * as sparse dots.
         */
        void drawRing(double cx, double cy, double rx, double ry, int color, int alpha) {
            int segments = (int) Math.max(8, rx * 3);
            for (int i = 0; i < segments; i++) {
                double angle = 2 * Math.PI * i / segments;
                plotPixel((int) (cx + rx * Math.cos(angle) + offsetX), (int) (cy + ry * Math.sin(angle) + offsetY), color, alpha);
            }
        }

        /**
         * The mask is centred on the rounded position, and each pixel's alpha is scaled by its
         * coverage out of 256.
         */
        void stampDisc(double cx, double cy, double radius, int color, int alpha) {
            int[] mask = discMask(radius);
            int size = mask[0], half = size / 2;
            int sx = (int) Math.round(cx + offsetX) - half, sy = (int) Math.round(cy + offsetY) - half;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int coverage = mask[y * size + 1 + x];
                    if (coverage == 0) {
                        continue;
                    }
                    plotPixel(sx + x, sy + y, color, alpha * coverage >> 8);
                }
            }
        }

        // Hoja rotada: ancho que se afina hacia las puntas, con borde suavizado.
        void fillEllipse(double cx2, double cy2, double rx, double ry, double angle, int color, int alpha) {
            // Fills a lens whose half thickness across the rotated axis is ry * (1 - nx²),
            // tapering to zero at both tips, with a 1 px soft edge. The bounding box of the
            // rotated extents plus 1 px limits the scan, and ry is held at least 0.35 so edge-on
            // leaves stay visible.
            double cosine = Math.cos(angle), sine = Math.sin(angle);
            double cx = cx2 + offsetX, cy = cy2 + offsetY;
            ry = Math.max(0.35, ry);
            double aa = 1;
            double extentX = Math.abs(rx * cosine) + Math.abs(ry * sine) + aa;
            double extentY = Math.abs(rx * sine) + Math.abs(ry * cosine) + aa;
            int x0 = (int) Math.floor(cx - extentX), x1 = (int) Math.ceil(cx + extentX);
            int y0 = (int) Math.floor(cy - extentY), y1 = (int) Math.ceil(cy + extentY);
            for (int py = y0; py <= y1; py++) {
                double y = py + 0.5 - cy;
                for (int px = x0; px <= x1; px++) {
                    double x = px + 0.5 - cx;
                    double sx = x * cosine + y * sine;
                    double sy = -x * sine + y * cosine;
                    double nx = sx / rx;
                    if (nx <= -1 || nx >= 1) {
                        continue;
                    }
                    // Coverage is the distance inside the edge; it is shifted by 0.5 and clamped
                    // so pixels fade out over one pixel.
                    double term = ry * (1 - nx * nx);
                    double coverage = term - Math.abs(sy);
                    if (coverage <= -0.5) {
                        continue;
                    }
                    plotPixel(px, py, color, (int) (alpha * Math.min(1, coverage + 0.5)));
                }
            }
        }
    }

    /** Alpha por fila comprimido en tramos de igual valor, cuantizado a múltiplos de quantum. */
    static final class RowSpans {
        /**
         * Spans of row y occupy indices rowStarts[y] up to rowStarts[y+1] - 1 in spanX and
         * spanAlpha; each row begins with a span at column 0 and spans run to the next start or to
         * width.
         */
        final int width, height;
        final int[] rowStarts;
        final int[] spanX;
        final int[] spanAlpha;

        RowSpans(int[] alpha, int width2, int height2, int quantum) {
            this.width = width2;
            this.height = height2;
            int[] startValues = new int[height2 + 1];
            // Starts with room for four spans per column in total and doubles both arrays when
            // full.
            int[] xValues = new int[width2 * 4];
            int[] alphaValues = new int[xValues.length];
            int count2 = 0;
            for (int y = 0; y < height2; y++) {
                startValues[y] = count2;
                for (int x = 0; x < width2;) {
                    int a = alpha[y * width2 + x];
                    // Rounding to the nearest multiple caps at 256: with quantum 6, alpha 100
                    // becomes 102 and 256 would round to 258, so it is held at 256.
                    int quantizedAlpha = Math.min(256, Math.round(a / (float) quantum) * quantum);
                    int runEnd = x + 1;
                    // A run continues while the next pixel quantises to the same value, so tiny
                    // alpha changes do not split spans.
                    while (runEnd < width2 && Math.min(256, Math.round(alpha[y * width2 + runEnd] / (float) quantum) * quantum) == quantizedAlpha) {
                        runEnd++;
                    }
                    if (count2 == xValues.length) {
                        xValues = Arrays.copyOf(xValues, count2 * 2);
                        alphaValues = Arrays.copyOf(alphaValues, xValues.length);
                    }
                    xValues[count2] = x;
                    alphaValues[count2] = quantizedAlpha;
                    count2++;
                    x = runEnd;
                }
            }
            startValues[height2] = count2;
            this.rowStarts = startValues;
            // Arrays are trimmed to the spans actually produced.
            this.spanX = Arrays.copyOf(xValues, count2);
            this.spanAlpha = Arrays.copyOf(alphaValues, count2);
        }

        /**
         * Total spans across all rows.
         */
        int spanCount() {
            return spanX.length;
        }
    }
}
