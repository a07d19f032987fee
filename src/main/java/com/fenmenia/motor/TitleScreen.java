/*
 * Draws an animated title screen in device pixels. It has three phases. When a snapshot of the
 * previous screen exists, a blend opens first: that snapshot stays visible only inside a circular
 * hole that shrinks away. Next comes an intro timeline in which particles, logo, lettering,
 * tagline, prompt and menu fade in over the background. Last is an exit that zooms the logo away
 * and then grows a hole, leaving the inside of the circle untouched. Callers pass one time value
 * per frame to renderFrame, which runs resize to refresh cached fonts and the pre-composed
 * frameBuffer, then chooses a branch from previousFrame and transitionStart. beginTransition
 * starts the exit, and the time predicates tell the caller when to auto-start, when the screen is
 * finished or when the hold has passed; the menu records hitboxes with the UiPainter and reports a
 * clicked button as a MenuAction.
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Collections;

/**
 * Renderizado de la portada. Dibuja la pantalla de entrada, anima sus fases visuales
 * y registra las zonas de clic del menú.
 */
final class TitleScreen {

    /** Acciones posibles del menú. */
    enum MenuAction {
        /**
         * NADA is what every frame returns when no button click completed, including all frames of
         * the blending and fading-out branches.
         */
        NADA, SESION, CERRAR
    }

    /**
     * Length in seconds of the opening blend from previousFrame; getBlend also shifts the whole
     * intro clock by this amount when a snapshot exists.
     */
    static final double FADE_LIMIT = 0.55;
    /**
     * Intro time after which the cached frameBuffer replaces live logo drawing and isAutoStartDue
     * turns true; the prompt pulse is also offset by it.
     */
    static final double ELEVATION_DELAY = 1.2;
    /**
     * Seconds after transitionStart at which the exit leaves the zoom animation and enters the
     * fading-out branch.
     */
    static final double FADE_OFFSET = 0.62;
    /**
     * Extra wait that isAfterHold adds for an unheld exit, giving 0.62 + 0.7 = 1.32 s after
     * transitionStart.
     */
    static final double HOLD_DELAY = 0.7;
    /**
     * Delay after getBlend before isPromptReady lets the menu take clicks.
     */
    static final double EARLY_OFFSET = 0.3;
    /**
     * These texts go through Localizer.translate before drawing; the untranslated button labels
     * also serve as hitbox names, animation keys and icon lookups.
     */
    static final String PRESS_ANY_KEY_TEXT = "TOCÁ CUALQUIER BOTÓN";
    static final String KEY_OR_CLICK_TEXT = "una tecla o un clic";
    static final String LOGIN_TEXT = "Iniciar sesión";
    static final String LOGOUT_TEXT = "Cerrar sesión";
    static final String QUIT_TEXT = "Cerrar la aplicación";

    private static final Color ACCENT_COLOR = SplashRenderer.ACCENT;
    private static final Color DANGER_COLOR = new Color(0xFF8E8E);
    private static final Color ACCENT_ALT_COLOR = SplashRenderer.GLOW;
    private static final Color SHADOW_COLOR = new Color(0x04121F);
    private static final Color MUTED_COLOR = SplashRenderer.TEXT_LIGHT;
    private static final Color DIM_TEXT_COLOR = new Color(0xA9B6D3);
    private static final double GLOW_STRENGTH = 0.15;
    private static final double MIN_DOT_RADIUS = 2.2;
    private static final double SPINNER_PERIOD = 7.0;
    private static final int PARTICLE_COUNT = 18;

    private final UiPainter renderer;

    final SplashRenderer theme;

    /**
     * Snapshot of the screen shown before this one; when non-null, the first FADE_LIMIT seconds
     * blend away from it and every intro timing is shifted by that amount.
     */
    BufferedImage previousFrame;
    /**
     * Time at which beginTransition ran; a negative value means no exit has started.
     */
    double transitionStart = -1.0;
    /**
     * When true, the exit shows only the background after FADE_OFFSET instead of sliding open, and
     * isFinished stays false; beginTransition sets it from the touch-mode flag.
     */
    boolean held = true;

    String playerName;
    boolean loggedIn;
    boolean showSessionButton = true;
    BufferedImage avatar;
    String version = "";

    /**
     * Background plus the fully revealed logo. resize rebuilds it only when the theme size
     * changes, and renderFrame blits it once the intro has ended.
     */
    private BufferedImage frameBuffer;
    private int frameWidth;
    private int frameHeight;
    /**
     * Theme size that resize last built for; matching values let resize skip rebuilding fonts and
     * the frame buffer.
     */
    private int lastWidth;
    private int lastHeight;
    private double uiScale;

    private Font titleFont;
    private Font hintFont;
    private Font buttonFont;
    private Font nameFont;
    private Font nameValueFont;

    /**
     * Prompt title layout in device pixels, computed in resize from the translated prompt text.
     */
    private float titleX;
    private float titleBaselineY;
    private float titleTextWidth;

    /**
     * Integer bounds around the prompt title, rounded from the float layout in resize.
     */
    int titleLeft;
    int titleTop;
    int titleWidth;
    int titleHeight;

    TitleScreen(UiPainter renderer, SplashRenderer theme) {
        this.renderer = renderer;
        this.theme = theme;
    }

    /**
     * Pulses between 0.58 and 1.0 with a 2.2-second period, starting at 1.0. At elapsed 1.1 the
     * cosine is -1, so wave is 0 and the scale is 0.58; at 2.2 it is back at 1.0. Non-positive
     * elapsed returns 1.0, so the prompt stays steady before the pulse begins.
     */
    static double pulseScale(double elapsed) {
        if (elapsed <= 0) {
            return 1.0;
        }
        double wave = Math.cos(elapsed * 2.0 * Math.PI / 2.2) * 0.5 + 0.5;
        return 0.58 + 0.42 * wave;
    }

    /** Compone el logo, el anillo, las letras y el tagline con transformaciones de animación. */
    private void drawLogo(Graphics2D graphics, double logoAlpha,
                          double letterAlpha, double taglineAlpha,
                          double tracking, double logoScale, double spinnerAlpha) {
        SplashRenderer theme = this.theme;
        int centerX = theme.centerX;
        int centerY = theme.centerY;
        int size = theme.logoSize;
        // Faint full circle at ringRadius scaled with the logo; it is skipped once the scale is
        // nearly zero, so the exit zoom can shrink it away.
        if (spinnerAlpha > 0 && logoScale > 0.02) {
            double radius = theme.ringRadius * logoScale;
            graphics.setColor(SplashRenderer.withAlpha(Color.WHITE, spinnerAlpha * 0.11));
            graphics.setStroke(new BasicStroke((float) Math.max(1.0, uiScale * 1.5)));
            graphics.draw(new Ellipse2D.Double(centerX - radius, centerY - radius, radius * 2, radius * 2));
        }
        if (logoAlpha > 0 && logoScale > 0.02 && theme.logo != null) {
            Composite previous = graphics.getComposite();
            if (logoAlpha < 1.0) {
                graphics.setComposite(AlphaComposite.SrcOver.derive((float) logoAlpha));
            }
            // At scale 1 the image is blitted directly. Otherwise it is scaled about its centre
            // with bilinear filtering, and the previous interpolation hint is put back afterwards.
            if (Math.abs(logoScale - 1.0) < 0.002) {
                graphics.drawImage(theme.logo,
                        centerX - size / 2, centerY - size / 2, null);
            } else {
                AffineTransform transform = new AffineTransform();
                // The origin moves to the logo centre, scaling happens there, and a shift back by
                // half the size follows. The integer size / 2 terms keep the same top-left anchor
                // as the unscaled blit; for an odd size of 101 both paths start at centerX - 50.
                transform.translate(centerX - size / 2 + size / 2.0,
                        centerY - size / 2 + size / 2.0);
                transform.scale(logoScale, logoScale);
                transform.translate(-size / 2.0, -size / 2.0);
                Object interpolation = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(theme.logo, transform, null);
                if (interpolation != null) {
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
                }
            }
            // The composite is restored after both branches, so later drawing is not dimmed.
            graphics.setComposite(previous);
        }
        if (letterAlpha > 0) {
            // Letters are painted one index at a time, 0 to 9, so the theme can spread them apart
            // by the tracking amount.
            for (int index = 0; index < 10; index++) {
                theme.paintLetter(graphics, index, tracking, letterAlpha);
            }
        }
        if (taglineAlpha > 0) {
            theme.paintTagline(graphics, tracking * 0.6, taglineAlpha);
        }
    }

    /**
     * Paints the background everywhere except inside a circle of the given radius around the theme
     * centre, so whatever is already in the graphics stays visible through the hole. The clip is
     * intersected with that area and then restored, so callers keep their own clip.
     */
    private void drawHoleMask(Graphics2D graphics, double radius) {
        Shape previous = graphics.getClip();
        Area area = new Area(new Rectangle2D.Double(0, 0, frameWidth, frameHeight));
        SplashRenderer theme = this.theme;
        area.subtract(new Area(new Ellipse2D.Double(
                theme.centerX - radius, theme.centerY - radius,
                radius * 2, radius * 2)));
        graphics.clip(area);
        graphics.drawImage(theme.background, 0, 0, null);
        graphics.setClip(previous);
    }

    /**
     * Draws a wide, soft halo stroke and then a thin, bright stroke on the same circle to mark the
     * edge of the hole. Nothing is drawn for a zero radius or zero alpha.
     */
    private void drawRing(Graphics2D graphics, double radius, double alpha) {
        if (radius <= 0 || alpha <= 0) {
            return;
        }
        SplashRenderer theme = this.theme;
        Ellipse2D.Double ellipse = new Ellipse2D.Double(
                theme.centerX - radius, theme.centerY - radius,
                radius * 2, radius * 2);
        graphics.setColor(SplashRenderer.withAlpha(ACCENT_COLOR, alpha * 0.22));
        graphics.setStroke(new BasicStroke((float) (uiScale * 9.0)));
        graphics.draw(ellipse);
        graphics.setColor(SplashRenderer.withAlpha(new Color(0xBFE8FF), alpha * 0.95));
        graphics.setStroke(new BasicStroke((float) Math.max(2.4, uiScale * 2.8)));
        graphics.draw(ellipse);
    }

    /**
     * Deterministic hash of two integers into [0, 1): the low 24 bits of the mixed value are
     * divided by 2^24, so the largest result is just under 1. drawParticles passes the particle
     * index as x and a different y for each property, so each property gets its own stable value.
     */
    private static double hashNoise(int x, int y) {
        int value = x * 73856093 ^ y * 19349663 ^ 0x5BD1E995;
        value = (value ^ (value >>> 13)) * 0x5BD1E995;
        value = value ^ (value >>> 15);
        return (value & 0xFFFFFF) / 16777216.0;
    }

    /** Dibuja partículas decorativas que suben con movimiento pseudoaleatorio. */
    private void drawParticles(Graphics2D graphics, double time, double fade) {
        if (fade <= 0) {
            return;
        }
        // Each particle wraps over the frame height plus 80 scaled pixels, so it starts 40 below
        // the bottom edge and leaves 40 above the top.
        double travel = frameHeight + uiScale * 80.0;
        Ellipse2D.Double particle = new Ellipse2D.Double();
        for (int index = 0; index < PARTICLE_COUNT; index++) {
            // Even indices sit in a band from 3% to 33% of the width and odd ones from 67% to 97%,
            // leaving the centre column clear.
            double depth = index % 2 == 0
                    ? 0.03 + hashNoise(index, 1) * 0.30
                    : 0.67 + hashNoise(index, 1) * 0.30;
            double speed = (9.0 + hashNoise(index, 2) * 15.0) * uiScale;
            // The modulo keeps the climb within one travel span. y starts at frameHeight + 40
            // scaled pixels, drops by time * speed, and jumps back after travel pixels. The hashed
            // offset staggers the particles so they don't rise together.
            double baseY = frameHeight + uiScale * 40.0
                    - (time * speed + hashNoise(index, 3) * travel) % travel;
            double baseX = depth * frameWidth
                    + Math.sin(time * (0.30 + 0.45 * hashNoise(index, 4))
                    + 6.283 * hashNoise(index, 5))
                    * (10.0 + 24.0 * hashNoise(index, 6)) * uiScale;
            double size = Math.max(1.2, (1.3 + 1.6 * hashNoise(index, 7)) * uiScale);
            // Flicker stays between 0.3 and 1.0.
            double flicker = 0.3 + 0.7 * (Math.sin(time * (0.9 + 1.5 * hashNoise(index, 8))
                    + 6.283 * hashNoise(index, 9)) * 0.5 + 0.5);
            // Alpha is smoothed down within 110 scaled pixels of the top and 70 of the bottom, so
            // particles appear and vanish gradually at the edges.
            double alpha = fade * flicker
                    * SplashRenderer.smoothstep(SplashRenderer.clampRatio(baseY, 0.0, uiScale * 110.0))
                    * SplashRenderer.smoothstep(SplashRenderer.clampRatio(frameHeight - baseY, 0.0, uiScale * 70.0));
            // Nearly invisible particles are skipped entirely.
            if (alpha <= 0.01) {
                continue;
            }
            // Indices 4, 9 and 14 use the accent colour; the other fifteen use the alternate
            // colour.
            Color color = index % 5 == 4 ? ACCENT_COLOR : ACCENT_ALT_COLOR;
            // A large faint halo 6.4 sizes across is drawn first, then a solid core two sizes
            // across.
            graphics.setColor(SplashRenderer.withAlpha(color, alpha * 0.15));
            particle.setFrame(baseX - size * 3.2, baseY - size * 3.2, size * 6.4, size * 6.4);
            graphics.fill(particle);
            graphics.setColor(SplashRenderer.withAlpha(color, alpha * 0.85));
            particle.setFrame(baseX - size, baseY - size, size * 2, size * 2);
            graphics.fill(particle);
        }
    }

    /**
     * Draws a rotating comet arc around the logo. It turns once every SPINNER_PERIOD seconds from
     * the top (-90 degrees), and its 96-degree trail is cut into 32 segments. Nothing is drawn at
     * zero fade or a radius under 2.
     */
    private void drawSpinner(Graphics2D graphics, double time,
                             double fade, double radius) {
        if (fade <= 0 || radius < 2) {
            return;
        }
        SplashRenderer theme = this.theme;
        int centerPixelX = theme.centerX;
        int centerPixelY = theme.centerY;
        double rotationSeconds = SPINNER_PERIOD;
        double baseAngle = -90.0 + time * 360.0 / rotationSeconds;
        double sweep = 96.0;
        int segmentCount = 32;
        graphics.setStroke(new BasicStroke((float) Math.max(1.6, uiScale * 2.6),
                BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        Arc2D.Double arc = new Arc2D.Double();
        for (int index = 0; index < segmentCount; index++) {
            // Segment opacity grows along the trail as position^1.7. The first segment gets about
            // 0.03 of fade and the last 0.85, so the trail thins out behind its bright end.
            double position = (index + 1.0) / segmentCount;
            double position_curvado = Math.pow(position, 1.7);
            graphics.setColor(SplashRenderer.withAlpha(ACCENT_COLOR,
                    fade * (0.03 + 0.82 * position_curvado)));
            // Each segment covers its 1/32 share of the sweep plus 0.25 degrees of overlap, so no
            // seams show. The start is negated because Arc2D angles run counterclockwise on
            // screen, while the dot below applies baseAngle through cos and sin with y pointing
            // down.
            double segmentStart = baseAngle - sweep * (1.0 - position);
            double segmentExtent = sweep / segmentCount + 0.25;
            arc.setArc(centerPixelX - radius, centerPixelY - radius,
                    radius * 2, radius * 2, -segmentStart, segmentExtent, Arc2D.OPEN);
            graphics.draw(arc);
        }
        // The dot sits at baseAngle, the opaque end of the trail. It is drawn as a translucent
        // halo and then a solid core whose radius is at least MIN_DOT_RADIUS.
        double angle = Math.toRadians(baseAngle);
        double tailX = centerPixelX + radius * Math.cos(angle);
        double tailY = centerPixelY + radius * Math.sin(angle);
        double dotRadius = Math.max(MIN_DOT_RADIUS, uiScale * 3.3);
        Color color = ACCENT_ALT_COLOR;
        graphics.setColor(SplashRenderer.withAlpha(color, fade * 0.26));
        graphics.fill(new Ellipse2D.Double(
                tailX - dotRadius * 2.2, tailY - dotRadius * 2.2,
                dotRadius * 4.4, dotRadius * 4.4));
        graphics.setColor(SplashRenderer.withAlpha(color, fade));
        graphics.fill(new Ellipse2D.Double(
                tailX - dotRadius, tailY - dotRadius,
                dotRadius * 2, dotRadius * 2));
    }

    /**
     * During the exit, flashes a small dot at the logo centre and then expands a ring; time here
     * is the transition age. The dot's appear window starts at 0.28 s and its fade window at 0.48
     * s, and the ring progress starts at 0.42 s.
     */
    private void drawPromptGlow(Graphics2D graphics, double time) {
        SplashRenderer theme = this.theme;
        double appear = SplashRenderer.smoothstep(SplashRenderer.clampRatio(time, 0.28, 0.16));
        double fade = 1 - SplashRenderer.clampRatio(time, 0.48, 0.12);
        if (appear > 0 && fade > 0) {
            double size = Math.max(2.5, uiScale * 5.0) * appear;
            graphics.setColor(SplashRenderer.withAlpha(ACCENT_ALT_COLOR, fade * 0.20));
            graphics.fill(new Ellipse2D.Double(
                    theme.centerX - size * 3.4, theme.centerY - size * 3.4,
                    size * 6.8, size * 6.8));
            graphics.setColor(SplashRenderer.withAlpha(Color.WHITE, fade * 0.95));
            graphics.fill(new Ellipse2D.Double(
                    theme.centerX - size, theme.centerY - size,
                    size * 2, size * 2));
        }
        double ring = SplashRenderer.clampRatio(time, 0.42, 0.20);
        theme.paintRing(graphics, ring, theme.logoSize * 0.08, theme.logoSize * 0.86,
                ACCENT_ALT_COLOR, 0.75);
    }

    /** Dibuja el texto principal y la pista de continuación según la fase de transición. */
    private void drawPressPrompt(Graphics2D graphics, double time,
                                 double transitionAge, double prompt) {
        if (prompt <= 0) {
            return;
        }
        // A started transition freezes the pulse at full scale and stretches the side lines
        // instead.
        boolean exiting = transitionAge >= 0;
        double scale = exiting ? 1.0 : pulseScale(time - ELEVATION_DELAY);
        double alpha = prompt * scale;
        double separation = uiScale * 58.0;
        // While idle, (scale - 0.58) / 0.42 maps the pulse to 0..1, so the lines breathe between
        // 0.72 and 1.0 of their 58-pixel length. On exit they grow from 1 to 3.6 times that length
        // within the first 0.26 s.
        double direction = exiting
                ? 1 + 2.6 * SplashRenderer.easeOutCubic(SplashRenderer.clampRatio(transitionAge, 0.0, 0.26))
                : 0.72 + 0.28 * (scale - 0.58) / 0.42;
        double length = separation * direction;
        double gap = uiScale * 20.0;
        float baseline = (float) (titleBaselineY - titleFont.getSize2D() * 0.34);
        float thickness = (float) Math.max(1.2, uiScale * 1.6);
        // side is -1 for the left line and +1 for the right. Each line runs outward from a gap
        // beside the text, fading from 0.85 alpha at the text to transparent at its tip; Math.min
        // picks the rectangle's left edge for either side.
        for (int side = -1; side <= 1; side += 2) {
            double edgeX = side < 0 ? titleX - gap : titleX + titleTextWidth + gap;
            double tip = edgeX + side * length;
            graphics.setPaint(new GradientPaint((float) edgeX, 0, SplashRenderer.withAlpha(ACCENT_COLOR, alpha * 0.85),
                    (float) tip, 0, SplashRenderer.withAlpha(ACCENT_COLOR, 0.0)));
            graphics.fill(new Rectangle2D.Double(Math.min(edgeX, tip),
                    baseline - thickness / 2f, length, thickness));
        }
        graphics.setFont(titleFont);
        graphics.setColor(SplashRenderer.withAlpha(Color.WHITE, alpha));
        graphics.drawString(Localizer.translate(PRESS_ANY_KEY_TEXT), titleX, titleBaselineY);
        graphics.setFont(hintFont);
        // The hint fades out within 0.12 s of the exit starting, faster than the title.
        graphics.setColor(SplashRenderer.withAlpha(DIM_TEXT_COLOR,
                prompt * 0.80 * (exiting ? 1 - SplashRenderer.clampRatio(transitionAge, 0.0, 0.12) : 1.0)));
        String text = Localizer.translate(KEY_OR_CLICK_TEXT);
        // Centred on the theme centre, 29 scaled pixels below the title baseline.
        graphics.drawString(text,
                (float) (theme.centerX - SplashRenderer.textWidth(graphics, hintFont, text) / 2.0),
                (float) (titleBaselineY + uiScale * 29.0));
    }

    /**
     * Writes the version at the bottom left and the translated full-screen hint right-aligned,
     * each 22 scaled pixels from its side and 20 from the bottom. Nothing is drawn without a
     * footer font.
     */
    private void drawFooter(Graphics2D graphics, double alpha) {
        if (theme.footerFont == null) {
            return;
        }
        graphics.setFont(theme.footerFont);
        graphics.setColor(SplashRenderer.withAlpha(MUTED_COLOR, alpha * 0.42));
        float baseline = (float) (frameHeight - uiScale * 20.0);
        graphics.drawString("motor " + version, (float) (uiScale * 22.0), baseline);
        String hint = Localizer.translate("F11: pantalla completa");
        graphics.drawString(hint, (float) (frameWidth - uiScale * 22.0
                - SplashRenderer.textWidth(graphics, theme.footerFont, hint)), baseline);
    }

    /**
     * When a snapshot exists, the intro clock starts after the blend, so every intro timing shifts
     * by 0.55 s.
     */
    double getBlend() {
        return previousFrame != null ? FADE_LIMIT : 0.0;
    }

    /**
     * True only during the first FADE_LIMIT seconds, and only when a snapshot exists.
     */
    boolean isBlending(double time) {
        return previousFrame != null && time < FADE_LIMIT;
    }

    /**
     * With a snapshot the prompt is ready from 0.85 s, without one from 0.3 s; it is never ready
     * once an exit has begun.
     */
    boolean isPromptReady(double time) {
        return transitionStart < 0 && time >= getBlend() + EARLY_OFFSET;
    }

    /**
     * With a snapshot this turns true at 1.75 s, otherwise at 1.2 s, and only before an exit.
     */
    boolean isAutoStartDue(double time) {
        return transitionStart < 0 && time >= getBlend() + ELEVATION_DELAY;
    }

    /**
     * Starts the exit at most once: later calls return false and keep the first start time and
     * held flag.
     */
    boolean beginTransition(double time, boolean isTouchMode) {
        if (transitionStart >= 0) {
            return false;
        }
        transitionStart = time;
        held = isTouchMode;
        return true;
    }

    /**
     * With transitionStart at 2.0, fading out begins at 2.62.
     */
    boolean isFadingOut(double time) {
        return transitionStart >= 0 && time >= transitionStart + FADE_OFFSET;
    }

    /**
     * A held transition never counts as finished, because held keeps the value beginTransition
     * gave it.
     */
    boolean isFinished(double time) {
        return isFadingOut(time) && !held;
    }

    /**
     * With transitionStart at 2.0, a held exit is past the hold at 2.62 and an unheld one at 3.32.
     */
    boolean isAfterHold(double time) {
        if (transitionStart < 0) {
            return false;
        }
        double end = transitionStart + FADE_OFFSET + (held ? 0 : HOLD_DELAY);
        return time >= end;
    }

    /**
     * Radius of the blend hole. It starts at the theme's maxRadius plus 14 scaled pixels and
     * shrinks as the eased progress over the 0.55 s blend rises.
     */
    double getSlideOffset(double time) {
        SplashRenderer theme = this.theme;
        double maxRadius = theme.maxRadius + theme.scale * 14.0;
        return maxRadius * (1.0 - SplashRenderer.easeInOutCubic(
                SplashRenderer.clampRatio(time, 0.0, 0.55)));
    }

    /**
     * Radius of the exit hole. It is zero until isFinished, then grows toward the same maximum
     * over a 0.70 s window counted from transitionStart + FADE_OFFSET.
     */
    double getSlideIn(double time) {
        if (!isFinished(time)) {
            return 0;
        }
        SplashRenderer theme = this.theme;
        double maxRadius = theme.maxRadius + theme.scale * 14.0;
        return maxRadius * SplashRenderer.easeInOutCubic(
                SplashRenderer.clampRatio(time, transitionStart + FADE_OFFSET, 0.70));
    }

    /**
     * Resizes the theme first and then works from the theme's own size, not the arguments.
     * Everything after the check runs only on the first call or when that size changes.
     */
    void resize(int width, int height) {
        theme.resize(width, height);
        if (frameBuffer != null && lastWidth == theme.width && lastHeight == theme.height) {
            return;
        }
        frameWidth = lastWidth = theme.width;
        frameHeight = lastHeight = theme.height;
        uiScale = theme.scale;

        // Antialiased context with fractional metrics and no transform, so the measured width does
        // not depend on the target graphics.
        FontRenderContext context = new FontRenderContext(null, true, true);
        titleFont = renderer.getScaledFont(2, Math.max(16.0, uiScale * 28.0))
                .deriveFont(Collections.singletonMap(TextAttribute.TRACKING, Float.valueOf(0.15f)));
        hintFont = renderer.getScaledFont(0, Math.max(11.5, uiScale * 13.5));
        buttonFont = renderer.getScaledFont(2, Math.max(12.5, uiScale * 14.0));
        nameFont = renderer.getScaledFont(0, Math.max(12.0, uiScale * 14.0));
        nameValueFont = renderer.getScaledFont(2, Math.max(12.0, uiScale * 14.0));
        // Tracking also adds space after the last glyph, so 0.15 of the font size is removed to
        // centre the visible text.
        float visualWidth = (float) (titleFont.getStringBounds(
                Localizer.translate(PRESS_ANY_KEY_TEXT), context).getWidth()
                - titleFont.getSize2D() * 0.15);
        titleTextWidth = visualWidth;
        titleX = theme.centerX - visualWidth / 2f;
        // Places the baseline at 75.2% of the frame height, but never less than 60 scaled pixels
        // below the tagline, rounded to a whole pixel.
        titleBaselineY = Math.round(Math.max(theme.taglineY + uiScale * 60.0, frameHeight * 0.752));
        titleLeft = (int) titleX;
        titleWidth = (int) Math.ceil(titleTextWidth);
        titleHeight = (int) Math.ceil(titleFont.getSize2D() * 1.1);
        // The box top lies 86% of the box height above the baseline; the box height is 1.1 times
        // the font size.
        titleTop = (int) (titleBaselineY - titleHeight * 0.86);

        // Pre-composes the background and the fully revealed logo with no tracking, matching the
        // intro's end state, so later frames can blit it in one drawImage.
        frameBuffer = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = frameBuffer.createGraphics();
        graphics.drawImage(theme.background, 0, 0, null);
        SplashRenderer.applyHints(graphics);
        drawLogo(graphics, 1.0, 1.0, 1.0, 0.0, 1.0, 1.0);
        graphics.dispose();
    }

    /**
     * Same as renderFrame without a pixel array, so the fast path is never taken.
     */
    MenuAction render(Graphics2D graphics, int width, int height, double time) {
        return renderFrame(graphics, width, height, time, null, 0, 0);
    }

    /** Renderiza la portada y el snapshot de transición. */
    MenuAction renderFrame(Graphics2D graphics, int width, int height,
                           double time, int[] frame, int frameWidth, int frameHeight) {
        // Works on a copy of the graphics so the transform and hints set here don't reach the
        // caller; the copy is disposed in finally.
        Graphics2D context = (Graphics2D) graphics.create();
        try {
            AffineTransform transform = context.getTransform();
            // Scale is stripped and only the translation kept, so drawing happens in device
            // pixels. A zero scale counts as 1, because hitboxes are later divided by it. resize
            // gets the logical size times that scale, rounded up.
            double scaleX = transform.getScaleX() == 0 ? 1.0 : transform.getScaleX();
            double scaleY = transform.getScaleY() == 0 ? 1.0 : transform.getScaleY();
            context.setTransform(AffineTransform.getTranslateInstance(
                    transform.getTranslateX(), transform.getTranslateY()));
            resize((int) Math.ceil(width * scaleX), (int) Math.ceil(height * scaleY));
            SplashRenderer.applyHints(context);

            // The fast path writes straight into the caller's int pixel array. It is taken only
            // when the array matches this screen's size and the original transform is identity, so
            // array indices equal device pixels.
            boolean fastPath = frame != null
                    && frameWidth == this.frameWidth
                    && frameHeight == this.frameHeight
                    && frame.length >= this.frameWidth * this.frameHeight
                    && transform.isIdentity();
            int[] sourcePixels = fastPath
                    ? ((DataBufferInt) theme.background.getRaster().getDataBuffer()).getData()
                    : null;
            int centerX = theme.centerX;
            int centerY = theme.centerY;

            if (isBlending(time)) {
                double offset = getSlideOffset(time);
                // A snapshot from another size can't be lined up, so the background is drawn
                // instead and no ring is shown.
                boolean snapshotReady = previousFrame.getWidth() == this.frameWidth
                        && previousFrame.getHeight() == this.frameHeight;
                if (!snapshotReady) {
                    context.drawImage(theme.background, 0, 0, null);
                } else if (fastPath) {
                    // Copies the whole snapshot into the array, then passes background pixels, the
                    // array and the hole radius to copyCircleRows, in the place where the slow
                    // branch calls drawHoleMask.
                    System.arraycopy(
                            ((DataBufferInt) previousFrame.getRaster().getDataBuffer()).getData(),
                            0, frame, 0, this.frameWidth * this.frameHeight);
                    SplashRenderer.copyCircleRows(sourcePixels, frame,
                            this.frameWidth, this.frameHeight, centerX, centerY, offset);
                } else {
                    context.drawImage(previousFrame, 0, 0, null);
                    drawHoleMask(context, offset);
                }
                if (snapshotReady) {
                    // The ring fades in over the first 0.10 s of the blend and out over the 0.10 s
                    // starting at 0.45 s.
                    double opening = SplashRenderer.clampRatio(time, 0.0, 0.10);
                    double closing = 1.0 - SplashRenderer.clampRatio(time, FADE_LIMIT - 0.1, 0.10);
                    drawRing(context, offset, Math.min(1.0, opening) * closing);
                }
                // While blending, no menu is drawn and nothing can be clicked.
                return MenuAction.NADA;
            }
            if (isFadingOut(time)) {
                // A held exit shows only the background. Otherwise the hole grows, and only the
                // background outside it is drawn, leaving the inside of the circle as the caller
                // left it.
                if (held) {
                    context.drawImage(theme.background, 0, 0, null);
                } else {
                    double offset = getSlideIn(time);
                    if (fastPath) {
                        SplashRenderer.copyCircleRows(sourcePixels, frame,
                                this.frameWidth, this.frameHeight, centerX, centerY, offset);
                    } else {
                        drawHoleMask(context, offset);
                    }
                    // The ring fades in during the first 0.12 s of the slide.
                    drawRing(context, offset, Math.min(1.0,
                            SplashRenderer.clampRatio(time, transitionStart + FADE_OFFSET, 0.12)));
                }
                return MenuAction.NADA;
            }

            // Intro time excludes the blend; transitionAge stays -1 until beginTransition runs.
            double introTime = time - getBlend();
            double transitionAge = transitionStart < 0 ? -1.0 : time - transitionStart;
            boolean transitioning = transitionAge >= 0;
            boolean animationFinished = introTime >= ELEVATION_DELAY;

            // Staggered fade-ins on the intro clock: particles from 0, logo from 0.05, letters
            // from 0.30, tagline and spinner from 0.50, prompt from 0.75 and menu from 0.85.
            double logoAlpha = SplashRenderer.smoothstep(SplashRenderer.clampRatio(introTime, 0.05, 0.45));
            double letterAlpha = SplashRenderer.smoothstep(SplashRenderer.clampRatio(introTime, 0.30, 0.45));
            double taglineAlpha = SplashRenderer.smoothstep(SplashRenderer.clampRatio(introTime, 0.50, 0.45));
            double promptAlpha = SplashRenderer.smoothstep(SplashRenderer.clampRatio(introTime, 0.75, 0.40));
            double menuAlpha = SplashRenderer.smoothstep(SplashRenderer.clampRatio(introTime, 0.85, 0.30));
            double spinnerAlpha = SplashRenderer.smoothstep(SplashRenderer.clampRatio(introTime, 0.50, 0.50));
            double particleAlpha = SplashRenderer.smoothstep(SplashRenderer.clampRatio(introTime, 0.0, 1.0));
            // Letter spacing starts at 10 scaled pixels and eases to zero within the letter
            // window.
            double tracking = (1.0 - SplashRenderer.easeOutCubic(SplashRenderer.clampRatio(introTime, 0.30, 0.45)))
                    * 10.0 * uiScale;
            double zoom = 1.0;

            if (transitioning) {
                // Exit zoom on a window starting 0.08 s into the transition. The logo swells to
                // 1.06 over the first quarter of the window, then shrinks along a 2.4 power toward
                // zero. At exitTime 0.625, ((0.625 - 0.25) / 0.75)^2.4 is about 0.19, which gives
                // a zoom of about 0.86.
                double exitTime = SplashRenderer.clampRatio(transitionAge, 0.08, 0.38);
                if (exitTime > 0.0 && exitTime < 0.25) {
                    zoom = 1.0 + 0.06 * SplashRenderer.smoothstep(exitTime / 0.25);
                } else if (exitTime >= 0.25) {
                    zoom = 1.06 * (1.0 - Math.pow((exitTime - 0.25) / 0.75, 2.4));
                }
                // Each element fades out on its own schedule once the exit starts; the logo fades
                // only in the last fifth of the zoom window.
                logoAlpha *= 1.0 - SplashRenderer.clampRatio(exitTime, 0.80, 0.20);
                taglineAlpha *= 1.0 - SplashRenderer.clampRatio(transitionAge, 0.02, 0.18);
                promptAlpha *= 1.0 - SplashRenderer.clampRatio(transitionAge, 0.06, 0.22);
                menuAlpha *= 1.0 - SplashRenderer.clampRatio(transitionAge, 0.0, 0.16);
                spinnerAlpha *= 1.0 - SplashRenderer.clampRatio(transitionAge, 0.0, 0.22);
                particleAlpha *= 1.0 - SplashRenderer.clampRatio(transitionAge, 0.05, 0.45);
            }

            // Once the intro is over and no exit is running, the cached frameBuffer replaces live
            // logo drawing.
            if (animationFinished && !transitioning) {
                context.drawImage(frameBuffer, 0, 0, null);
            } else {
                context.drawImage(theme.background, 0, 0, null);
                if (!transitioning) {
                    // Before the exit, the faint circle in drawLogo takes the logo's alpha.
                    drawLogo(context, logoAlpha, letterAlpha, taglineAlpha,
                            tracking, 1.0, logoAlpha);
                } else {
                    // During the exit, drawLogo skips the letters. Instead each index spreads by
                    // up to 16 scaled pixels while fading, starting 0.012 s after the previous
                    // one, and is skipped once its window ends.
                    drawLogo(context, logoAlpha, 0.0, taglineAlpha, 0.0, zoom, spinnerAlpha);
                    for (int index = 0; index < 10; index++) {
                        double splitTime = SplashRenderer.clampRatio(transitionAge,
                                0.04 + index * 0.012, 0.20);
                        if (splitTime < 1.0) {
                            double eased = SplashRenderer.smoothstep(splitTime);
                            theme.paintLetter(context, index, eased * 16.0 * uiScale,
                                    letterAlpha * (1.0 - splitTime));
                        }
                    }
                }
            }

            drawParticles(context, time, particleAlpha);
            // The spinner runs on the intro clock, and its radius follows the zoom, so it shrinks
            // away with the logo.
            drawSpinner(context, introTime, spinnerAlpha, theme.ringRadius * zoom);
            if (transitioning) {
                drawPromptGlow(context, transitionAge);
            }
            drawPressPrompt(context, introTime, transitionAge, promptAlpha);
            if (menuAlpha <= 0.0) {
                return MenuAction.NADA;
            }
            // Hitboxes and clicks are taken only while the prompt is ready and the menu is almost
            // opaque, so buttons ignore input during the fade-in and after an exit starts. The
            // render scales let hitboxes be mapped back to logical coordinates.
            return drawMenu(context, menuAlpha, isPromptReady(time) && menuAlpha > 0.98,
                    scaleX, scaleY);
        } finally {
            context.dispose();
        }
    }

    /**
     * Draws only the background, full-strength particles and the footer, with the same
     * device-pixel setup as renderFrame; no logo, prompt or menu.
     */
    void renderStatic(Graphics2D graphics, int width, int height, double time) {
        Graphics2D context = (Graphics2D) graphics.create();
        try {
            AffineTransform transform = context.getTransform();
            context.setTransform(AffineTransform.getTranslateInstance(
                    transform.getTranslateX(), transform.getTranslateY()));
            resize((int) Math.ceil(width * (transform.getScaleX() == 0 ? 1.0 : transform.getScaleX())),
                    (int) Math.ceil(height * (transform.getScaleY() == 0 ? 1.0 : transform.getScaleY())));
            SplashRenderer.applyHints(context);
            context.drawImage(theme.background, 0, 0, null);
            drawParticles(context, time, 1.0);
            drawFooter(context, 1.0);
        } finally {
            context.dispose();
        }
    }

    /**
     * Samples 96 points on a circle of 60% of the radius around the centre and counts those whose
     * RGB differs from the background; the result is true when at least 24 differ. A missing
     * background, mismatched sizes or a radius under half the logo size all give false. Points
     * outside the frame are skipped, but the threshold stays 24.
     */
    boolean isRingDisturbed(int[] frame, int frameWidth, int frameHeight, double radius) {
        if (frame == null || theme.background == null
                || frameWidth != this.frameWidth || frameHeight != this.frameHeight
                || frame.length < this.frameWidth * this.frameHeight
                || radius < theme.logoSize * 0.5) {
            return false;
        }
        int[] source = ((DataBufferInt) theme.background.getRaster().getDataBuffer()).getData();
        int differences = 0;
        int samples = 96;
        for (int index = 0; index < samples; index++) {
            double angle = 2 * Math.PI * index / samples;
            int x = (int) (theme.centerX + (radius * 0.60) * Math.cos(angle));
            int y = (int) (theme.centerY + (radius * 0.60) * Math.sin(angle));
            if (x < 0 || y < 0 || x >= this.frameWidth || y >= this.frameHeight) {
                continue;
            }
            if ((frame[y * this.frameWidth + x] & 0xFFFFFF)
                    != (source[y * this.frameWidth + x] & 0xFFFFFF)) {
                differences++;
            }
        }
        return differences >= samples / 4;
    }

    private MenuAction drawMenu(Graphics2D graphics, double alpha, boolean captureHitboxes,
                                double renderScaleX, double renderScaleY) {
        // The whole menu fades through the composite, which finally restores even if drawing
        // throws.
        Composite previous = graphics.getComposite();
        if (alpha < 1.0) {
            graphics.setComposite(AlphaComposite.SrcOver.derive((float) alpha));
        }
        try {
            double uiScale = this.uiScale;
            // Buttons are at least 32 pixels high, and 40 scaled pixels are left between their
            // bottom and the frame edge.
            int height = (int) Math.round(Math.max(32.0, 40.0 * uiScale));
            int top = (int) Math.round(frameHeight - 40.0 * uiScale - height);
            // The player line is skipped for a null or empty name. The avatar appears only when
            // logged in with an image, and avatar, prefix and name are centred as one group.
            if (playerName != null && !playerName.isEmpty()) {
                String prefix = loggedIn ? "Entrás como " : "Jugás sin cuenta como ";
                String translatedPrefix = Localizer.translate(prefix);
                double prefixWidth = SplashRenderer.textWidth(graphics, nameFont, translatedPrefix);
                double nameWidth = SplashRenderer.textWidth(graphics, nameValueFont, playerName);
                int avatarSize = loggedIn && avatar != null
                        ? (int) Math.round(Math.max(20.0, 26.0 * uiScale)) : 0;
                int avatarGap = avatarSize > 0 ? (int) Math.round(9.0 * uiScale) : 0;
                double totalWidth = avatarSize + avatarGap + prefixWidth + nameWidth;
                double startX = theme.centerX - totalWidth / 2.0;
                float textY = (float) (top - 18.0 * uiScale);
                if (avatarSize > 0) {
                    ImageScaler.drawScaled(graphics, avatar, (int) Math.round(startX),
                            (int) Math.round(textY - avatarSize * 0.72), avatarSize);
                }
                double labelX = startX + avatarSize + avatarGap;
                graphics.setFont(nameFont);
                graphics.setColor(DIM_TEXT_COLOR);
                graphics.drawString(translatedPrefix, (float) labelX, textY);
                graphics.setFont(nameValueFont);
                graphics.setColor(Color.WHITE);
                graphics.drawString(playerName, (float) (labelX + prefixWidth), textY);
                if (captureHitboxes) {
                    // The hitbox name uses the untranslated prefix, and its coordinates are
                    // divided by the render scale.
                    renderer.recordHitbox("quien:" + prefix + playerName,
                            (int) ((theme.centerX - totalWidth / 2.0) / renderScaleX),
                            (int) ((textY - 18.0 * uiScale) / renderScaleY),
                            (int) Math.ceil(totalWidth / renderScaleX),
                            (int) Math.ceil((26.0 * uiScale) / renderScaleY));
                }
            }

            // With showSessionButton off, only the quit button is drawn, and the gap between
            // buttons is dropped from the centring.
            String sessionText = !showSessionButton ? null
                    : (loggedIn ? LOGOUT_TEXT : LOGIN_TEXT);
            double padding = 18.0 * uiScale;
            double iconAndGap = 23.0 * uiScale;
            double gap = 14.0 * uiScale;
            // A button's width is 23 scaled pixels for icon and gap, plus the translated text,
            // plus 18 scaled pixels of padding on each side.
            double sessionWidth = sessionText == null ? 0
                    : iconAndGap + SplashRenderer.textWidth(graphics, buttonFont,
                            Localizer.translate(sessionText)) + padding * 2.0;
            double quitWidth = iconAndGap + SplashRenderer.textWidth(graphics, buttonFont,
                    Localizer.translate(QUIT_TEXT)) + padding * 2.0;
            double start = theme.centerX
                    - (sessionWidth + (sessionText == null ? 0 : gap) + quitWidth) / 2.0;
            MenuAction action = MenuAction.NADA;
            if (sessionText != null) {
                if (drawButton(graphics, sessionText, start, top, sessionWidth, height,
                        false, captureHitboxes, renderScaleX, renderScaleY)) {
                    action = MenuAction.SESION;
                }
                start += sessionWidth + gap;
            }
            // Both buttons are always drawn; if both reported a click, quit would win because it
            // is assigned last.
            if (drawButton(graphics, QUIT_TEXT, start, top, quitWidth, height,
                    true, captureHitboxes, renderScaleX, renderScaleY)) {
                action = MenuAction.CERRAR;
            }
            // The footer is asked for full alpha, but the faded composite still applies.
            drawFooter(graphics, 1.0);
            return action;
        } finally {
            graphics.setComposite(previous);
        }
    }

    /**
     * Draws one pill-shaped button. It returns true only when hitboxes are captured and both the
     * press and the drag release land inside it.
     */
    private boolean drawButton(Graphics2D graphics, String label, double x, int y,
                               double width, int height, boolean danger,
                               boolean captureHitboxes, double renderScaleX, double renderScaleY) {
        // Hitboxes are in logical units: position is floored and size rounded up after dividing by
        // the render scale, so the box covers the whole drawn button.
        int hitboxX = (int) Math.floor(x / renderScaleX);
        int hitboxY = (int) Math.floor(y / renderScaleY);
        int hitboxWidth = (int) Math.ceil(width / renderScaleX);
        int hitboxHeight = (int) Math.ceil(height / renderScaleY);
        boolean hovered = captureHitboxes && renderer.isHovered(
                hitboxX, hitboxY, hitboxWidth, hitboxHeight);
        boolean focusedAndHovered = captureHitboxes && renderer.isHoveredWithFocus(
                hitboxX, hitboxY, hitboxWidth, hitboxHeight);
        // The hover animation is keyed by the untranslated label.
        double animation = renderer.animate("portada:" + label, hovered);
        // A focused, hovered button is nudged down one pixel and gets the accent fill with a
        // full-accent outline.
        double offsetY = y + (focusedAndHovered ? 1 : 0);
        RoundRectangle2D.Double shape = new RoundRectangle2D.Double(
                x, offsetY, width, height, height, height);
        graphics.setColor(focusedAndHovered ? SplashRenderer.withAlpha(ACCENT_COLOR, 0.24)
                : SplashRenderer.withAlpha(Color.WHITE, 0.06 + 0.09 * animation));
        graphics.fill(shape);
        Color outline = SplashRenderer.withAlpha(Color.WHITE, 0.22);
        Color accent = SplashRenderer.withAlpha(danger ? DANGER_COLOR : ACCENT_COLOR, 0.95);
        graphics.setColor(UiPainter.blendColor(outline, accent, focusedAndHovered ? 1.0 : animation));
        graphics.setStroke(new BasicStroke((float) Math.max(1.0, uiScale * 1.2)));
        // The outline is inset by half a pixel so the stroke lies on pixel centres.
        graphics.draw(new RoundRectangle2D.Double(x + 0.5, offsetY + 0.5,
                width - 1, height - 1, height - 1, height - 1));
        graphics.setColor(UiPainter.blendColor(MUTED_COLOR, Color.WHITE, animation));
        String text = Localizer.translate(label);
        double textWidth = SplashRenderer.textWidth(graphics, buttonFont, text);
        double iconSize = Math.max(13.0, 15.0 * uiScale);
        // Icon and text are centred as one block, whose width is the text plus 23 scaled pixels
        // for the icon and gap.
        double contentX = x + (width - textWidth - 23.0 * uiScale) / 2.0;
        IconDrawer.drawIcon(graphics, IconDrawer.indexOfLabel(label),
                contentX, offsetY + (height - iconSize) / 2.0, iconSize);
        graphics.setFont(buttonFont);
        FontMetrics metrics = graphics.getFontMetrics(buttonFont);
        // The text is centred vertically from the font height and ascent.
        graphics.drawString(text, (float) (contentX + 23.0 * uiScale),
                (float) (offsetY + (height - metrics.getHeight()) / 2.0 + metrics.getAscent()));
        // Without capture, nothing is recorded and no click is reported.
        if (!captureHitboxes) {
            return false;
        }
        renderer.recordHitbox(label, hitboxX, hitboxY, hitboxWidth, hitboxHeight);
        return renderer.isClicked(hitboxX, hitboxY, hitboxWidth, hitboxHeight)
                && renderer.isDragReleasedIn(hitboxX, hitboxY, hitboxWidth, hitboxHeight);
    }
}
