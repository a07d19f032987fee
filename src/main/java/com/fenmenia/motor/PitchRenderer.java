/*
 * Loads the stadium list from a bundled JSON resource and warps a chosen stadium picture so that
 * its lines match the game's own field. findLayout picks the field size by looking for four small
 * marker discs in the game Stadium, and renderPitch cuts the picture into strips and stretches
 * each one separately into world coordinates. resolvePitch is meant to be polled: it starts the
 * build on a daemon thread and returns null with status "armando" until the worker stores its
 * result in cachedPitch. buildPitch does the same work on the calling thread.
 */
package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Prepara la imagen de cada cancha de la carpeta estadios/ y la calza sobre la cancha del juego. */
final class PitchRenderer {

    /**
     * One entry of canchas.json. The image and miniature fields are read and written only while
     * holding this object's lock.
     */
    static final class StadiumInfo {
        String key;
        String name;
        String fileName;
        boolean free = true;
        Double price;
        Map<String, Object> measurements;
        private BufferedImage image;
        private BufferedImage miniature;
        private boolean loading;
        private boolean miniatureRequested;
    }

    /**
     * key has the form "stadiumKey|fieldWidth", width and height are sizes in world units of the
     * finished image, and color is the background RGB taken from the source picture.
     */
    static final class RenderedPitch {
        String key;
        String stadiumKey;
        BufferedImage pitchImage;
        BufferedImage grayImage;
        double width;
        double height;
        int color;
    }

    private final List<StadiumInfo> stadiums = new ArrayList<>();
    /**
     * requestedKey takes priority over selectedKey, but only while it names a listed stadium.
     */
    volatile String selectedKey = "";
    volatile String requestedKey;
    /**
     * Holds one of "normal", "otro-mapa", "fallo", "armando" or "ok:" plus the key, as set by
     * resolvePitch.
     */
    volatile String status = "normal";
    Consumer<String> statusListener = s -> {};

    /**
     * cachedPitch is the last finished build, including failed ones. cachedPitchKey marks a build
     * that is still in flight, so repeated polls do not start duplicate workers.
     */
    private volatile RenderedPitch cachedPitch;
    private volatile String cachedPitchKey;
    /**
     * Keyed by object identity, so two equal but distinct Stadium instances are detected
     * separately.
     */
    private final IdentityHashMap<Stadium, double[]> layoutCache = new IdentityHashMap<>();

    PitchRenderer() {
        try (InputStream in = PitchRenderer.class.getResourceAsStream("/estadios/canchas.json")) {
            if (in == null) return;
            Object parsed = Json.parse(new String(StreamUtils.readAll(in), StandardCharsets.UTF_8));
            List<Object> list = Json.asList(parsed);
            if (list == null) return;
            for (Object o : list) {
                Map<String, Object> m = Json.asMap(o);
                if (m == null) continue;
                StadiumInfo s = new StadiumInfo();
                s.key = Json.optString(m.get("clave"), "");
                s.name = Json.optString(m.get("nombre"), s.key);
                s.fileName = Json.optString(m.get("archivo"), "");
                s.measurements = Json.asMap(m.get("medidas"));
                // Only an explicit false makes a stadium paid; a missing or non-boolean value
                // leaves it free.
                s.free = !Boolean.FALSE.equals(m.get("gratis"));
                if (m.get("precio") instanceof Number) s.price = ((Number) m.get("precio")).doubleValue();
                // Entries with no key are dropped, as are file names with characters other than
                // letters, digits, dot, underscore or dash. This keeps the later "/estadios/" +
                // fileName lookup inside that folder.
                if (s.key.isEmpty() || !s.fileName.matches("[A-Za-z0-9._-]+")) continue;
                stadiums.add(s);
            }
        } catch (Exception ignored) { }
    }

    private StadiumInfo findStadium(String key) {
        for (StadiumInfo st : stadiums) if (st.key.equals(key)) return st;
        return null;
    }

    private static BufferedImage loadStadiumImage(StadiumInfo s) {
        // loading is set on the first attempt and never cleared, so a later call just returns
        // whatever image holds, even null after a failed read. The lock makes concurrent callers
        // wait for the first read.
        synchronized (s) {
            if (s.loading) return s.image;
            s.loading = true;
            try (InputStream in = PitchRenderer.class.getResourceAsStream("/estadios/" + s.fileName)) {
                BufferedImage raw = in == null ? null : ImageIO.read(in);
                if (raw != null) {
                    // Redrawn into TYPE_INT_RGB, so every later step works on an opaque picture
                    // with a fixed pixel layout.
                    BufferedImage img = new BufferedImage(raw.getWidth(), raw.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.drawImage(raw, 0, 0, null);
                    g.dispose();
                    s.image = img;
                }
            } catch (Exception ignored) {
                s.image = null;
            }
            return s.image;
        }
    }

    /**
     * Accepts only values strictly between 0 and 1; anything else falls back to the default at the
     * same index. For example, "linea": 1.2 yields 0.0297.
     */
    private static double readLayoutValue(Map<String, Object> medidas, int i) {
        Object v = medidas == null ? null : medidas.get(LAYOUT_KEYS[i]);
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d > 0 && d < 1) return d;
        }
        return LAYOUT_DEFAULTS[i];
    }

    private static void drawScaledImage(Graphics2D g, BufferedImage img, double sx, double sy, double sw, double sh,
                                        double dx, double dy, double dw, double dh) {
        // A non-positive or NaN size skips drawing, which also avoids dividing by zero in the
        // scale below.
        if (!(sw > 0 && sh > 0 && dw > 0 && dh > 0)) return;
        Shape oldClip = g.getClip();
        // The clip stops pixels just outside the source rectangle from spilling beyond the
        // destination.
        g.clip(new Rectangle2D.Double(dx, dy, dw, dh));
        AffineTransform t = new AffineTransform();
        t.translate(dx, dy);
        t.scale(dw / sw, dh / sh);
        // Source point (sx, sy) lands on (dx, dy), and (sx+sw, sy+sh) lands on (dx+dw, dy+dh).
        t.translate(-sx, -sy);
        g.drawImage(img, t, null);
        g.setClip(oldClip);
    }

    private static void renderPitch(RenderedPitch rp, BufferedImage src, double[] L, Map<String, Object> medidas) {
        double cx = readLayoutValue(medidas, 0);
        double cy = readLayoutValue(medidas, 1);
        double lineaX = readLayoutValue(medidas, 2);
        double golY = readLayoutValue(medidas, 3);
        double arribaY = readLayoutValue(medidas, 4);
        double paloY = readLayoutValue(medidas, 5);
        double circulo = readLayoutValue(medidas, 6);
        double grosor = readLayoutValue(medidas, 7);
        // Each row of L is unpacked as fieldW, fieldH, goalW, goalA and playerR, in the order used
        // by PITCH_LAYOUTS.
        double fieldW = L[0], fieldH = L[1], goalW = L[2], goalA = L[3], playerR = L[4];

        int W = src.getWidth(), H = src.getHeight();
        // On this return, or on any of the checks below, rp.pitchImage stays null, which callers
        // treat as failure.
        if (W <= 50 || H <= 50) return;

        // The right goal line and the lower rows are mirrored around the centre. With the defaults
        // and W=1000, lineaL is 29.7 and lineaR is 2*0.4997-0.0297 = 0.9697 of W, which is 969.7.
        double gY = golY * W, lineaL = lineaX * W, lineaR = (2 * cx - lineaX) * W;
        double aY = arribaY * H, pY = paloY * H, pY2 = (2 * cy - paloY) * H, aY2 = (2 * cy - arribaY) * H;
        double gr = grosor * W;
        // lL..lAf and rL..rR are the two goal-line stripes, each 2*gr source pixels wide.
        double lL = lineaL - gr, lAf = lineaL + gr, rL = lineaR - gr, rR = lineaR + gr;
        if (!(gY < lineaL && lineaL < lineaR && aY < pY && pY < pY2 && pY2 < aY2 && aY2 < H && lineaR < W)) return;
        if (!(gY < lL && lAf < rL)) return;

        double sxNorm = (fieldW * 2) / (lineaR - lineaL), syNorm = (fieldH * 2) / (aY2 - aY);
        double grosorW = gr * sxNorm;
        double lGoal = fieldW + grosorW;
        // gH scales the area behind each goal line so that source column gY lands exactly at world
        // x = -goalA: -lGoal - lL*gH + gY*gH = -lGoal - (goalA - lGoal).
        double gH = (goalA - lGoal) / (lL - gY);
        if (!(gH > 0)) return;

        // Half extents of the output in world units: the field plus the wider of the two outer
        // margins.
        double halfHeight = fieldH + Math.max(aY, H - aY2) * syNorm;
        double leftHalf = lGoal + Math.max(lL, W - rR) * gH;
        double ppm0 = 1.0 / Math.min(sxNorm, syNorm);
        // One pixel per source pixel on the finer axis, capped so the output is at most about 2048
        // pixels wide. With ppm0 0.855 and leftHalf 600 the cap is 1.707, so scale stays 0.855.
        double scale = Math.min(ppm0, 2048.0 / (leftHalf * 2));
        int nW = Math.max(1, (int) Math.round(leftHalf * 2 * scale));
        int nH = Math.max(1, (int) Math.round(halfHeight * 2 * scale));

        BufferedImage scaled = new BufferedImage(nW, nH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        // Read from pixel (2,2); it fills whatever the strips below do not cover.
        int color = src.getRGB(2, 2) & 0xFFFFFF;
        g.setColor(new Color(color));
        g.fillRect(0, 0, scaled.getWidth(), scaled.getHeight());
        // Puts world (0,0) at the image centre, so the image spans ±leftHalf by ±halfHeight.
        g.setTransform(new AffineTransform(scale, 0, 0, scale, leftHalf * scale, halfHeight * scale));
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Franjas horizontales de la imagen y sus alturas en la cancha del juego.
        double[] srcYs = {0, aY, pY, pY2, aY2, H};
        // The vertical mapping is piecewise: the side lines land on ±fieldH and the rows at palo
        // land on the posts at ±goalW.
        double[] worldYs = {-fieldH - aY * syNorm, -fieldH, -goalW, goalW, fieldH, fieldH + (H - aY2) * syNorm};
        for (int band = 0; band < 5; band++) {
            double y0 = srcYs[band], y1 = srcYs[band + 1];
            double wy0 = worldYs[band], wy1 = worldYs[band + 1];
            // The first four bands take one extra source row and the matching world height, so
            // neighbouring bands overlap and leave no seam. The last band ends at the image
            // bottom.
            double k = band < 4 ? 1 : 0;
            double vAvg = k * (wy1 - wy0) / (y1 - y0);
            double codomainHeight = y1 - y0 + k;
            double destHeight = wy1 - wy0 + vAvg;
            // Left area behind the goal line, stretched by gH.
            drawScaledImage(g, src, 0, y0, lL + 1, codomainHeight,
                    -lGoal - lL * gH, wy0, (lL + 1) * gH, destHeight);
            // Left goal-line stripe at the field scale, starting at the line's outer edge -lGoal.
            drawScaledImage(g, src, lL, srcYs[band], lAf - lL + 1, codomainHeight,
                    -lGoal, worldYs[band], (lAf - lL + 1) * sxNorm, destHeight);
            // Right area behind the goal, starting one pixel early so that it overlaps the stripe.
            drawScaledImage(g, src, rR - 1, srcYs[band], W - rR + 1, codomainHeight,
                    lGoal - gH, worldYs[band], (W - rR + 1) * gH, destHeight);
            drawScaledImage(g, src, rL - 1, srcYs[band], rR - rL + 1, codomainHeight,
                    fieldW - grosorW - sxNorm, worldYs[band], (rR - rL + 1) * sxNorm, destHeight);
        }
        // The field between the stripes is drawn once at full height with the uniform syNorm and
        // no banding.
        drawScaledImage(g, src, lAf, 0, rL - lAf, H,
                -fieldW + grosorW, worldYs[0], (rL - lAf) * sxNorm, H * syNorm);

        double radius = circulo * W;
        double ratio = playerR / radius;
        // The centre circle is redrawn only when its own scale, playerR per source pixel of
        // radius, is at least the larger field scale. It takes a square of half side e (4.5% plus
        // 2 pixels past the radius), centres it on the world origin and clips it to a disc.
        if (ratio >= Math.max(sxNorm, syNorm)) {
            double e = radius * 1.045 + 2;
            Shape cl = g.getClip();
            double pos = -e * ratio;
            double size = e * 2 * ratio;
            g.clip(new Ellipse2D.Double(pos, pos, size, size));
            drawScaledImage(g, src, cx * W - e, cy * H - e, e * 2, e * 2, pos, pos, size, size);
            g.setClip(cl);
        }
        g.dispose();

        BufferedImage gray = new BufferedImage(scaled.getWidth(), scaled.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Direct buffer access works because both images are TYPE_INT_RGB of the same size, so
        // index i is the same pixel in each.
        int[] sr = ((DataBufferInt) scaled.getRaster().getDataBuffer()).getData();
        int[] gr2 = ((DataBufferInt) gray.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < sr.length; i++) {
            int px = sr[i];
            int r = px >> 16 & 0xFF, gg = px >> 8 & 0xFF, b = px & 0xFF;
            // Rec. 709 luma. Each channel keeps 30% of itself and takes 70% of the luma, so pure
            // red (255,0,0) becomes (114,38,38).
            double y = 0.2126 * r + 0.7152 * gg + 0.0722 * b;
            int rr = (int) Math.round(0.3 * r + 0.7 * y);
            int gg2 = (int) Math.round(0.3 * gg + 0.7 * y);
            int bb = (int) Math.round(0.3 * b + 0.7 * y);
            gr2[i] = rr << 16 | gg2 << 8 | bb;
        }
        ImageSupport.prepareColorImage(scaled);
        ImageSupport.prepareGrayImage(gray);
        rp.pitchImage = scaled;
        rp.grayImage = gray;
        rp.width = leftHalf * 2;
        rp.height = halfHeight * 2;
        rp.color = color;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    List<StadiumInfo> getStadiums() { return stadiums; }

    /** Miniatura de la cancha. Si todavia no esta armada devuelve null y la arma en segundo plano. */
    BufferedImage requestMiniature(StadiumInfo s, int width) {
        synchronized (s) {
            // Only the first call starts a worker; later calls get null until the thumbnail is
            // stored. If loading fails, nothing retries.
            if (s.miniature != null || s.miniatureRequested) return s.miniature;
            s.miniatureRequested = true;
        }
        Thread worker = new Thread(() -> {
            BufferedImage src = loadStadiumImage(s);
            if (src == null) return;
            // Keeps the aspect ratio: a 2000x1000 source at width 200 gives h = 100.
            int h = Math.max(1, (int) Math.round((double) width * src.getHeight() / src.getWidth()));
            int curW = src.getWidth(), curH = src.getHeight();
            BufferedImage current = src;
            // Se achica a la mitad mientras se pueda antes de llevarla al tamaño final.
            while ((curW /= 2) >= width) {
                int nh = Math.max(1, curH / 2);
                BufferedImage half = new BufferedImage(curW, nh, BufferedImage.TYPE_INT_RGB);
                Graphics2D gh = half.createGraphics();
                gh.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                gh.drawImage(current, 0, 0, curW, nh, null);
                gh.dispose();
                current = half;
                curH = nh;
            }
            BufferedImage thumb = new BufferedImage(width, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(current, 0, 0, width, h, null);
            g.dispose();
            synchronized (s) { s.miniature = thumb; }
        }, "miniatura-de-cancha");
        worker.setDaemon(true);
        worker.start();
        return null;
    }

    /**
     * Rows are fieldW, fieldH, goalW, goalA and playerR. findLayout matches only columns 0 and 2.
     */
    static final double[][] PITCH_LAYOUTS = {
            {550, 240, 80, 590, 80}, {700.11, 319.81, 90, 740, 106.6},
            {950, 460, 90, 990, 153.4}, {1200, 600, 110, 1250, 180},
    };
    /**
     * LAYOUT_KEYS and LAYOUT_DEFAULTS are index-aligned; renderPitch reads indices 0 to 7 in this
     * order.
     */
    private static final String[] LAYOUT_KEYS = {
            "cx", "cy", "linea", "gol", "arriba", "palo", "circulo", "grosor"};
    private static final double[] LAYOUT_DEFAULTS = {
            0.4997, 0.4992, 0.0297, 0.0082, 0.0762, 0.3818, 0.0560, 0.0021};
    /**
     * Cached for stadiums with no matching row so they are not rescanned. It is compared by
     * reference before being turned into null.
     */
    private static final double[] NO_LAYOUT = new double[0];

    /** Reconoce las medidas del escenario por cuatro discos chicos en (±ancho, ±arco); el resultado queda en cache. */
    double[] findLayout(Stadium stadium) {
        if (stadium == null) return null;
        double[] mejor;
        synchronized (layoutCache) {
            mejor = layoutCache.get(stadium);
            if (mejor == null) {
                mejor = NO_LAYOUT;
                for (double[] l : PITCH_LAYOUTS) {
                    int caras = 0;
                    for (Body d : stadium.discs) {
                        // Only discs with a radius in [0, 8) count as markers.
                        if (d.radius >= 8 || d.radius < 0) continue;
                        if (Math.abs(Math.abs(d.x) - l[0]) < 2.5 && Math.abs(Math.abs(d.y) - l[2]) < 2.5)
                            caras |= (d.x < 0 ? 1 : 2) << (d.y < 0 ? 0 : 2);
                    }
                    if (caras == 0xF) { mejor = l; break; }
                }
                // The whole cache is dropped once it passes 40 entries.
                if (layoutCache.size() > 40) layoutCache.clear();
                layoutCache.put(stadium, mejor);
            }
        }
        return mejor == NO_LAYOUT ? null : mejor;
    }

    /** La cancha dibujada del mapa que se juega. Se arma en segundo plano: no traba el juego. */
    RenderedPitch resolvePitch(Stadium escenario) {
        String key = requestedKey;
        if (key == null || findStadium(key) == null) key = selectedKey;
        if (key == null || key.isEmpty()) { status = "normal"; return null; }
        double[] L = findLayout(escenario);
        if (L == null) { status = "otro-mapa"; return null; }
        final StadiumInfo info = findStadium(key);
        if (info == null) { status = "fallo"; return null; }
        // The key includes the field width, so the same picture on a differently sized field is
        // rebuilt.
        final String buildKey = key + "|" + L[0];
        RenderedPitch rp = cachedPitch;
        if (rp != null && rp.key.equals(buildKey)) {
            status = rp.pitchImage == null ? "fallo" : "ok:" + key;
            return rp.pitchImage == null ? null : rp;
        }
        // A build is started only when none is in flight for this key. A poll with a new key
        // replaces cachedPitchKey and starts its own worker.
        if (!buildKey.equals(cachedPitchKey)) {
            cachedPitchKey = buildKey;
            final double[] ll = L;
            final String stadiumKey = key;
            Thread worker = new Thread(() -> {
                RenderedPitch result = new RenderedPitch();
                result.key = buildKey;
                result.stadiumKey = stadiumKey;
                try {
                    long t = System.nanoTime();
                    BufferedImage src = loadStadiumImage(info);
                    if (src != null) renderPitch(result, src, ll, info.measurements);
                    statusListener.accept(result.pitchImage == null
                            ? "[cancha] «" + stadiumKey + "» no se pudo armar"
                            : "[cancha] «" + stadiumKey + "» calzada con la cancha de " + (int) ll[0] + ": "
                            + result.pitchImage.getWidth() + "x" + result.pitchImage.getHeight()
                            + " en " + (System.nanoTime() - t) / 1_000_000 + " ms");
                } catch (Throwable e) {
                    result.pitchImage = null;
                    statusListener.accept("[cancha] «" + stadiumKey + "» no se pudo armar: " + e);
                }
                // Failed results are stored too, so later polls report "fallo" instead of
                // rebuilding. The in-flight key is cleared only if no newer request has replaced
                // it.
                cachedPitch = result;
                if (buildKey.equals(cachedPitchKey)) cachedPitchKey = null;
            }, "armar-la-cancha");
            worker.setDaemon(true);
            worker.start();
        }
        status = "armando";
        return null;
    }

    /** Arma en el momento la cancha de una clave conocida y la deja como la actual. */
    RenderedPitch buildPitch(String key, Stadium escenario) {
        // Runs on the calling thread, replaces cachedPitch only on success, and leaves status and
        // cachedPitchKey unchanged.
        double[] L = findLayout(escenario);
        StadiumInfo info = findStadium(key);
        if (L == null || info == null) return null;
        RenderedPitch rp = new RenderedPitch();
        rp.key = key + "|" + L[0];
        rp.stadiumKey = key;
        BufferedImage src = loadStadiumImage(info);
        if (src != null) renderPitch(rp, src, L, info.measurements);
        if (rp.pitchImage == null) return null;
        cachedPitch = rp;
        return rp;
    }
}
