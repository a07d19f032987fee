/*
 * Queues announcement banners and animates the one at the front. Each banner's text lines are
 * rendered once into cached images with a drop shadow, and each row is faded and slid along two
 * Hermite spline curves of normalized time. advance accumulates time steps and drops the front
 * banner once its duration has passed. render reads the front banner and its elapsed time together
 * under the lock, then draws outside it, placing rows around the graphics origin.
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;

final class BannerOverlay {
    // Knots of five values each: x, p0, m0, p1, m1; the last entry is the final x.
    private static final Spline alphaCurve = new Spline(
            0.0,  0.0, 2.0, 1.0, 0.0,
            0.35, 1.0, 0.0, 1.0, 0.0,
            0.7,  1.0, 0.0, 0.0, 0.0,
            1.0);
    /**
     * Slide goes from -1 to 0, holds still between 0.35 and 0.65, then moves to 1, so a row enters
     * from one side and leaves toward the other.
     */
    private static final Spline slideCurve = new Spline(
            0.0,  -1.0, 3.0, 0.0, 0.0,
            0.35,  0.0, 0.0, 0.0, 0.0,
            0.65,  0.0, 0.0, 1.0, 3.0,
            1.0);

    private static final Font fontBig = new Font("Arial Black", 0, 70);

    static final Banner timeUpBanner   = new Banner(0xFFFFFF, new String[]{"Time is", "Up!"});
    static final Banner redWinBanner   = new Banner(0xE56E56, new String[]{"Red is", "Victorious!"});
    static final Banner redScoreBanner = new Banner(0xE56E56, new String[]{"Red", "Scores!"});
    static final Banner blueWinBanner  = new Banner(0x098BC3, new String[]{"Blue is", "Victorious!"});
    static final Banner blueScoreBanner = new Banner(0x098BC3, new String[]{"Blue", "Scores!"});
    static final Banner pausedBanner   = new Banner(0xFFFFFF, new String[]{"Game", "Paused"});
    
    static double[] sampleCurves(double x) {
        // The slide value is returned unscaled, before the 180 factor.
        return new double[] { alphaCurve.evaluate(x), slideCurve.evaluate(x) };
    }

    private final ArrayDeque<Banner> queue = new ArrayDeque<>();
    private double elapsed;

    final static class Spline {
        private final double[] controlPoints;

        Spline(double ... controlPoints) {
            this.controlPoints = controlPoints.clone();
        }
        
        /**
         * Below the first knot it returns that knot's p0, and at or past the final x it returns
         * the last segment's p1, which sits two slots before the final x.
         */
        double evaluate(double x) {
            final double[] cp = controlPoints;
            final int len = controlPoints.length-1;
            if (x <= cp[0]) return cp[1];
            if (x >= cp[len]) return cp[len-2];
            
            // Binary search over the knot x values at multiples of 5; it ends with iHi on the last
            // knot strictly below x.
            int iLo = 0, iHi = len/5;
            do {
                int mid = iHi + iLo >>> 1;
                if (x > controlPoints[mid * 5])
                    iLo = mid + 1;
                else
                    iHi = mid - 1;
            } while (iLo <= iHi);
            int i5 = iHi*5;
            
            // mu is the position within the segment, in (0, 1], for example 0.5 at x = 0.175 on
            // alphaCurve's first segment.
            double mu = (x - cp[i5]) / (cp[i5+5] - cp[i5]);
            double mu2 = mu * mu;
            double mu3 = mu * mu2;

            // Tangents weight the basis directly, unscaled by segment width; at mu = 0.5 the alpha
            // curve gives 0.125*2 + 0.5*1 = 0.75.
            return (2*mu3 - 3*mu2 + 1)*cp[i5+1]
                  + (mu3 - 2*mu2 + mu)*cp[i5+2]
                  + (-2*mu3 + 3*mu2)*cp[i5+3]
                  + (mu3 - mu2)*cp[i5+4];
        }
    }
    
    final static class Banner {
        final String[] lines;
        final int color;
        
        /**
         * Filled lazily by renderLines with one image per line, reused by both draw methods.
         */
        private BufferedImage[] rendered;

        Banner(int color, String ... lines) {
            this.color = color;
            this.lines = lines;
        }
        
        private BufferedImage[] renderLines() {
            BufferedImage[] rendered = this.rendered;
            if (rendered != null) return rendered;

            int lineCount = lines.length;
            rendered = new BufferedImage[lineCount];
            FontRenderContext frc = new FontRenderContext(null, true, true);
            for (int i = 0; i < lineCount; ++i) {
                String str = lines[i];
                Font font = fontBig;
                LineMetrics metrics = font.getLineMetrics(str, frc);
                // With the baseline at ybias + 45, the glyphs' vertical middle lands on row 45,
                // the centre of the 90-pixel-high image.
                double ybias = (metrics.getAscent() - metrics.getDescent()) / 2.0;
                // The extra 7 pixels leave room for the shadow, drawn 7 pixels right of and 7
                // below the coloured text.
                int w = (int)Math.ceil(font.getStringBounds(str, frc).getWidth()) + 7;
                BufferedImage img = new BufferedImage(Math.max(8, w), 90, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setFont(font);
                g.setColor(Color.BLACK);
                g.drawString(str, 7, (float)(ybias + 52));
                g.setColor(new Color(color & 0xFFFFFF));
                g.drawString(str, 0, (float)(ybias + 45));
                g.dispose();
                rendered[i] = img;
            }
            this.rendered = rendered;
            
            return rendered;
        }
        
        /**
         * 0.1155 s equals 0.05 units of normalized time on the 2.31 s scale, so the last row,
         * delayed (n-1)*0.05, reaches x = 1 exactly at this duration.
         */
        double duration() { return (lines.length - 1)*0.1155 + 2.31; }
        String text() { return String.join(" ", lines); }

        void draw(Graphics2D g, double elapsed) {
            BufferedImage[] rendered = renderLines();
            final double alphaTimeScale = 2.31;
            final double rowDelay = 0.05;

            double x0 = elapsed / alphaTimeScale;
            Composite orig = g.getComposite();
            Object origInterp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            for (int i = 0; i < rendered.length; ++i) {
                double x = x0 - i*rowDelay;
                double a = alphaCurve.evaluate(x);
                // Rows are 70 pixels apart and centred on the origin vertically; two lines sit at
                // y = -35 and y = 35.
                double y = -35*(rendered.length-1) + i*70,
                        slideX = slideCurve.evaluate(x)*180;
                if (a <= 0) continue;
                // AlphaComposite.derive rejects alpha above 1, hence the clamp; a is already known
                // to be positive here.
                g.setComposite(AlphaComposite.SrcOver.derive((float)Math.min(1, a)));
                // Odd rows move mirrored, so at x = 0 row 0 starts 180 pixels left and row 1
                // starts 180 pixels right.
                final double xsign = (i&1) != 0 ? -1 : 1;
                BufferedImage img = rendered[i];
                AffineTransform xform = AffineTransform.getTranslateInstance(
                        slideX*xsign - img.getWidth()*.5, y - rendered[i].getHeight()*.5);
                g.drawImage(img, xform, null);
            }
            g.setComposite(orig);
            if (origInterp != null)
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, origInterp);
        }
        
        /**
         * Same vertical layout as draw, but fully opaque and without sliding.
         */
        void drawCentered(Graphics2D g) {
            BufferedImage[] rendered = renderLines();
            for (int i = 0; i < rendered.length; ++i) {
                BufferedImage img = rendered[i];
                AffineTransform xform = AffineTransform.getTranslateInstance(
                        -img.getWidth()*.5, -35*(rendered.length-1) + i*70 - rendered[i].getHeight()*.5);
                g.drawImage(img, xform, null);
            }
        }
    }
    
    synchronized void enqueue(Banner banner) { queue.addLast(banner); }
    synchronized void reset() { queue.clear(); elapsed = 0; }

    /**
     * Time only accumulates while a banner is showing. On expiry elapsed restarts at 0, discarding
     * any overshoot, and at most one banner is removed per call.
     */
    synchronized void advance(double dt) {
        if (queue.isEmpty()) return;
        elapsed += dt;
        if (elapsed > queue.peekFirst().duration()) {
            elapsed = 0;
            queue.removeFirst();
        }
    }
    
    synchronized String currentText() {
        return queue.isEmpty() ? null : queue.peekFirst().text();
    }
    
    synchronized int pendingCount() { return queue.size(); }
    
    void render(Graphics2D g) {
        Banner banner;
        double elapsed;
        // Reading both fields under one lock keeps the banner and its elapsed time consistent,
        // while drawing happens without holding the monitor.
        synchronized (this) {
            banner = queue.peekFirst();
            elapsed = this.elapsed;
        }
        final boolean showBanner = banner != null;
        if (!showBanner) return;
        banner.draw(g, elapsed);
    }
 
    /**
     * Any side other than ROJO, null included, queues the blue banner.
     */
    void queueScore(Team side) {
        enqueue(side == Team.ROJO ? redScoreBanner : blueScoreBanner);
    }
    
    void queueVictory(Team side) {
        enqueue(side == Team.ROJO ? redWinBanner : blueWinBanner);
    }

    void queueTimeUp() {
        enqueue(timeUpBanner);
    }
}
