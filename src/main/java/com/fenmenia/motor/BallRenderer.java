package com.fenmenia.motor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * La pelota en 3D: una imagen a lo ancho y a lo alto del mundo (longitud y latitud) pegada sobre
 * una esfera que rueda con lo que la pelota avanza. La imagen es la de prueba (setPreviewImage) o
 * la pelota del torneo de la sala (setOverrideImage), que se baja de la web.
 */
final class BallRenderer {

    private final NanduWebClient session;
    /** La imagen que se pega y el brillo de la luz de arriba (0 mate, 1 muy brillante). */
    private BufferedImage texture;
    private double shine = 0.5;
    private BufferedImage preview;
    private double previewShine = 0.5;
    /** La pelota del torneo: su dirección y la imagen cuando ya bajó. */
    private String overrideUrl;
    private double overrideShine = 0.5;
    private BufferedImage overrideImage;
    /** Imágenes puestas y cuadros dibujados desde el arranque. */
    int loadCount, frameCount;
    /** Hacia dónde está girada: columnas de la matriz que lleva la pelota al mundo. */
    private final double[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private double lastX = Double.NaN, lastY = Double.NaN;
    private BufferedImage canvas;

    BallRenderer(NanduWebClient session) {
        this.session = session;
    }

    /** Una imagen puesta a mano (las pruebas), que manda mientras no haya pelota del torneo. */
    void setPreviewImage(BufferedImage image, double shine) {
        preview = image;
        previewShine = shine;
        if (image != null) loadCount++;
        choose();
    }

    /** La pelota del torneo; null vuelve a la de siempre. */
    void setOverrideImage(String url, double shine) {
        overrideShine = shine;
        if (url == null ? overrideUrl == null : url.equals(overrideUrl)) {
            choose();
            return;
        }
        overrideUrl = url;
        overrideImage = null;
        refresh();
    }

    boolean hasOverride() {
        return overrideUrl != null;
    }

    /** Pide a la web la imagen que falta; se llama en cada cuadro. */
    void refresh() {
        if (overrideUrl != null && overrideImage == null && session != null) {
            BufferedImage image = session.imageFor(overrideUrl);
            if (image != null) {
                overrideImage = image;
                loadCount++;
            }
        }
        choose();
    }

    /** Con otra cuenta la imagen del torneo se vuelve a tomar de la web. */
    void resetFetchTimer() {
        overrideImage = null;
        refresh();
    }

    boolean canRender() {
        return texture != null;
    }

    private void choose() {
        boolean withOverride = overrideUrl != null && overrideImage != null;
        texture = withOverride ? overrideImage : preview;
        shine = withOverride ? overrideShine : previewShine;
    }

    /** Olvida dónde estaba: el próximo rollTo solo marca el lugar. */
    void resetRoll() {
        lastX = lastY = Double.NaN;
    }

    /**
     * La pelota pasó a (x, y): gira lo que rodó, el camino sobre el radio, alrededor del eje
     * acostado de costado al camino. Un salto de más de diez radios (un saque, otra cancha) no
     * la hace girar.
     */
    void rollTo(double x, double y, double radius) {
        double dx = x - lastX, dy = y - lastY;
        lastX = x;
        lastY = y;
        double d = Math.hypot(dx, dy);
        if (Double.isNaN(d) || d == 0 || radius <= 0 || d > radius * 10) return;
        double ax = -dy / d, ay = dx / d, angle = d / radius;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        // Rodrigues con el eje (ax, ay, 0).
        double[] turn = {t * ax * ax + c, t * ax * ay, s * ay,
                t * ax * ay, t * ay * ay + c, -s * ax,
                -s * ay, s * ax, c};
        double[] r = rotation.clone();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                rotation[row * 3 + col] = turn[row * 3] * r[col] + turn[row * 3 + 1] * r[3 + col]
                        + turn[row * 3 + 2] * r[6 + col];
            }
        }
    }

    /**
     * Dibuja la pelota con centro (x, y) y ese radio, en las unidades del Graphics: se arma del
     * tamaño que tiene en la pantalla y solo se pinta adentro del redondel. En pausa va en grises.
     */
    void draw(Graphics2D g, double x, double y, double radius, boolean paused) {
        BufferedImage tex = texture;
        if (tex == null || radius <= 0) return;
        AffineTransform at = g.getTransform();
        double scale = Math.max(Math.hypot(at.getScaleX(), at.getShearY()), 1e-6);
        int size = Math.max(2, (int) Math.ceil(2 * radius * scale));
        if (canvas == null || canvas.getWidth() != size) {
            canvas = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        }
        int tw = tex.getWidth(), th = tex.getHeight();
        double half = size / 2.0;
        double[] m = rotation;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                double nx = (px + 0.5 - half) / half, ny = (py + 0.5 - half) / half;
                double rr = nx * nx + ny * ny;
                if (rr > 1) {
                    canvas.setRGB(px, py, 0);
                    continue;
                }
                double nz = Math.sqrt(1 - rr);
                // El punto de la pelota que queda en (nx, ny, nz): la matriz transpuesta.
                double bx = m[0] * nx + m[3] * ny + m[6] * nz;
                double by = m[1] * nx + m[4] * ny + m[7] * nz;
                double bz = m[2] * nx + m[5] * ny + m[8] * nz;
                double u = Math.atan2(bx, bz) / (2 * Math.PI) + 0.5;
                double v = Math.asin(Math.max(-1, Math.min(1, by))) / Math.PI + 0.5;
                int rgb = tex.getRGB(Math.min(tw - 1, (int) (u * tw)), Math.min(th - 1, (int) (v * th)));
                // Luz de arriba a la izquierda y un brillo chico según shine.
                double light = 0.55 + 0.45 * Math.max(0, -0.4 * nx - 0.5 * ny + 0.77 * nz);
                double spot = Math.pow(Math.max(0, -0.35 * nx - 0.45 * ny + 0.82 * nz), 24) * shine * 255;
                int r = (rgb >> 16) & 255, gr = (rgb >> 8) & 255, b = rgb & 255;
                if (paused) r = gr = b = (r * 30 + gr * 59 + b * 11) / 100;
                r = clamp(r * light + spot);
                gr = clamp(gr * light + spot);
                b = clamp(b * light + spot);
                canvas.setRGB(px, py, 0xFF000000 | r << 16 | gr << 8 | b);
            }
        }
        Object interpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(canvas, new AffineTransform(2 * radius / size, 0, 0, 2 * radius / size, x - radius, y - radius), null);
        if (interpolation != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        frameCount++;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
