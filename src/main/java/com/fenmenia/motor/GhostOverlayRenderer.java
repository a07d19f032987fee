package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.function.LongSupplier;

/** Picture-in-picture goal replay drawn in the top-right corner of the match view. */
final class GhostOverlayRenderer {
    /**
     * Segments reach back at most 180 ticks before the trigger and run 45 ticks past it; render
     * converts ticks at 60 per second, so 180 ticks is 3 s.
     */
    static final int LOOKBACK_TICKS = 180, GRACE_TICKS = 45;
    /** Number of frames kept in the replay history ring. */
    static final int HISTORY_SIZE = 512;
    /**
     * A replay is refused if fewer than 30 ticks lie between its earliest allowed tick and the
     * trigger.
     */
    static final int MIN_GAP_TICKS = 30;
    static final double FADE_IN_SECONDS = 0.18;
    static final double HOLD_SECONDS = 0.45;
    static final double FADE_OUT_SECONDS = 0.28;
    static final double FULL_TURN_DEGREES = 360.0;
    private static final int LABEL_PADDING = 12, LABEL_EXTRA_WIDTH = 35, LABEL_RADIUS = 10;
    private static final Color LABEL_BACKGROUND = new Color(6, 12, 26, 205),
            LABEL_TEXT_COLOR = new Color(0xEEF2F8), ACCENT_COLOR = new Color(0x38B6FF),
            SHADOW_COLOR = new Color(0, 0, 0, 95);
    /** Rim shading for the composited picture-in-picture (see applyBorderEffects). */
    private static final int SHADE_LEFT_ALPHA = 140,   // darkening of the outer rim
            SHADE_RIGHT_ALPHA = 62;                    // lightening of the inner rim
    /**
     * Ring slot is frameCounter % HISTORY_SIZE; a frame survives 512 captures, well above the
     * longest segment of 180 + 45 = 225 ticks.
     */
    private final GameFrame.Frame[] frames = new GameFrame.Frame[HISTORY_SIZE];

    /** Latest captured world for real-time preview while no replay segment is queued. */
    private volatile GameFrame.Frame latestFrame;
    private long frameCounter;
    /**
     * Counter value where capture last resumed or the match state returned to 0; replays never
     * reach back before it.
     */
    private long lastStartTick;
    private Match currentMatch;
    private int lastMatchState = -1; private boolean active; private int kickerId = -1;
    /**
     * startTick < 0 means no replay is playing; all replay fields are read under the lock.
     */
    private Team kickerTeam; private long startTick = -1;
    private long segmentStart, segmentEnd, startNanos; private int playCount;
    volatile boolean enabled = true;
    /** Nanosecond time source. */
    LongSupplier clock = System::nanoTime;
    /**
     * startCount counts only shooter-matched starts from tryStartFor.
     */
    volatile int startCount; private MatchRenderer scratchState; private BufferedImage frameImage, labelImage;
    private int[] frameBuffer; private Font labelFont;
    // Per-pixel coverage tables for alpha-only edge AA (precomputed once, used by applyBorderEffects).
    private int[] innerCoverage, middleCoverage, outerCoverage;
    /**
     * Cache of the last restored frame, keyed by play id and tick, so repaints within one tick
     * skip GameFrame.restore.
     */
    private int lastFrameId = -1; private long lastTick = -1; private GameFrame lastFrame;
    /**
     * lastEndTime is the segment position of the previous render; its distance to the current one
     * sets the camera smoothing strength.
     */
    private double smoothX, smoothY, lastEndTime;

    /** Reusable holder for overlay screen rect: { x, y, width, height }. */
    final int[] overlayBounds = new int[4];
    /** Reusable holder for overlay camera state: { centerX, centerY, scale }. */
    final double[] overlayState = new double[3];

    // Stadium and width the idle preview was last drawn for.
    private Stadium lastStadium; private int lastWidth;

    /** Current overlay width in screen pixels. */
    static int overlayWidthFor(int width) { return Math.max(240, Math.min(460, (int) Math.round(width * 0.27))); }

    // Bumped whenever the idle preview is redrawn for a new stadium or width.
    int renderGeneration;

    /** Ends the current replay. */
    /** Ends the replay only if it is still the given play. */
    private synchronized void stopPlayback(int play) { if (playCount == play) startTick = -1; }

    /** Draws one replay frame into the off-screen inset image. */
    private void drawFrame(GameFrame state, double delta, int width, int height,
            double centerX, double centerY, double scale, MatchRenderer source, double fade) {
        // frameBuffer aliases the raster's int array, so it must be refreshed whenever the image
        // is reallocated; applyBorderEffects writes through it.
        if (frameImage == null || frameImage.getWidth() != width || frameImage.getHeight() != height) {
            frameImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
            frameBuffer = ((DataBufferInt) frameImage.getRaster().getDataBuffer()).getData();
        }
        // The scratch renderer takes over the live renderer's display settings.
        if (scratchState == null) { scratchState = new MatchRenderer(); scratchState.cameraMode = -3; scratchState.showHud = false; }
        MatchRenderer scratch = scratchState;
        scratch.painter = source.painter; scratch.pitchRenderer = source.pitchRenderer;
        scratch.showNames = source.showNames;
        scratch.focusX = centerX; scratch.focusY = centerY; scratch.scale = scale;
        Graphics2D graphics = frameImage.createGraphics();
        try {
            scratchState.render(graphics, width, height, state, delta);
            // Progress bar along the bottom edge.
            graphics.setColor(SHADOW_COLOR); graphics.fillRect(0, height - 5, width, 3);
            // Bar length follows playback progress; fade 0.5 on a 346 px inset fills 173 px.
            graphics.setColor(ACCENT_COLOR); graphics.fillRect(0, height - 5, (int) Math.round(width * fade), 3);
            graphics.drawImage(renderLabel(source.painter), 8, 8, null);
        } finally { graphics.dispose(); }
        // Border shading runs after every draw, so the rim and rounded corners also cut the label
        // and progress bar.
        applyBorderEffects(width, height);
        ImageSupport.afterWrite(frameImage);
    }

    /** Prepares the inset image from the latest live frame while no replay is playing. */
    private void renderIdlePreview(int width, int height, MatchRenderer source, boolean visible) {
        // The volatile frame is read once so the checks and the drawing use the same frame.
        GameFrame.Frame frame = latestFrame; if (!enabled || !visible || frame == null) return;
        int avatar = Math.min(overlayWidthFor(width), width - 24), ghostWidth = avatar;
        // 16:9 inset, same size as the replay.
        int ghostHeight = ghostWidth * 9 / 16;
        // 59 is the 47 px top offset used by render plus a 12 px margin.
        if (ghostWidth < 160 || ghostHeight > height - 59) return;
        // Redrawn only when the stadium or inset width changes, not for each new live frame;
        // renderGeneration marks each redraw.
        if (frame.stadium != lastStadium || ghostWidth != lastWidth) {
            lastStadium = frame.stadium; lastWidth = ghostWidth; renderGeneration++;
            GameFrame preview = GameFrame.restore(frame); Body ball = preview.match.getBall();
            // Centered on the ball; scale ghostHeight / 360 fits 360 world units to the inset
            // height, and fade 0 leaves the bar empty.
            drawFrame(preview, 0, ghostWidth, ghostHeight, ball.x, ball.y, ghostHeight / 360.0, source, 0);
        }
    }

    /** Cached "TU GOL" badge, rebuilt when the font changes. */
    private BufferedImage renderLabel(UiPainter painter) {
        Font labelFont = painter != null ? painter.getScaledFont(2, 10.5) : new Font(Font.SANS_SERIF, Font.BOLD, 11);
        // Rebuilt only when the requested font differs by equals from the cached one.
        if (labelImage != null && labelFont.equals(this.labelFont)) return labelImage;
        String label = "TU GOL"; BufferedImage measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D measureGraphics = measure.createGraphics(); SplashRenderer.applyHints(measureGraphics);
        int textWidth = painter != null ? painter.measureText(measureGraphics, labelFont, label)
                : measureGraphics.getFontMetrics(labelFont).stringWidth(label);
        // Text starts at x 24 and gets 9 px after it; a corner arc equal to the height gives round
        // ends.
        measureGraphics.dispose(); int width = textWidth + 33, height = 20;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D graphics = image.createGraphics(); SplashRenderer.applyHints(graphics);
        graphics.setColor(LABEL_BACKGROUND);
        graphics.fill(new RoundRectangle2D.Double(0, 0, width, height, height, height));
        graphics.setColor(ACCENT_COLOR); IconDrawer.drawIcon(graphics, 0, 8.0, 4.5, 11.0);
        graphics.setColor(LABEL_TEXT_COLOR);
        if (painter != null) painter.drawText(graphics, labelFont, label, 24, 14);
        else { graphics.setFont(labelFont); graphics.drawString(label, 24, 14); }
        graphics.dispose(); labelImage = image; this.labelFont = labelFont; return image;
    }

    /**
     * 6x6-supersampled coverage (0..256) of the rounded corner and of its two rim rings
     * for each of the 100 corner pixels. Precomputed once.
     */
    private void buildCoverageTables() {
        // 36 samples per pixel; corner must match the 10 px corner used by applyBorderEffects.
        final int SS = 6, corner = 10;
        innerCoverage = new int[corner * corner]; middleCoverage = new int[corner * corner];
        outerCoverage = new int[corner * corner];
        for (int y = 0; y < corner; y++) for (int x = 0; x < corner; x++) {
            int inner = 0, middle = 0, outer = 0;
            for (int sy = 0; sy < SS; sy++) for (int sx = 0; sx < SS; sx++) {
                // Distance of each subpixel center from the arc center at (10, 10) of the top-left
                // corner.
                double fx = corner - (x + (sx + .5) / SS), fy = corner - (y + (sy + .5) / SS);
                double distance = Math.sqrt(fx * fx + fy * fy);
                if (distance <= corner) inner++;
                // middle covers radii 9..10 (outermost line), outer covers 8..9 (the line inside
                // it).
                if (distance <= corner && distance > corner - 1) middle++;
                if (distance <= corner - 1 && distance > corner - 2) outer++;
            }
            // Scaled to 0..256: all 36 samples give 256, 18 give 128.
            int total = SS * SS; innerCoverage[y * corner + x] = inner * 256 / total;
            middleCoverage[y * corner + x] = middle * 256 / total;
            outerCoverage[y * corner + x] = outer * 256 / total;
        }
    }

    /** Blends the RGB channels of src toward the gray level dst by weight (0..256), keeping alpha. */
    private static int blendColor(int src, int dst, int weight) {
        // Weight 0 keeps src, 256 gives dst; red 200 toward 0 at weight 140 yields 90, since the
        // shift rounds down.
        int sr = (src >> 16) & 0xFF, sg = (src >> 8) & 0xFF, sb = src & 0xFF;
        return (src & 0xFF000000) | ((sr + ((dst - sr) * weight >> 8)) << 16)
                | ((sg + ((dst - sg) * weight >> 8)) << 8) | (sb + ((dst - sb) * weight >> 8));
    }

    /**
     * Border treatment on the composited inset image: a 2px rim (darkened outer line,
     * lightened inner line) and 10px rounded corners with an alpha mask from 6x6
     * supersampling. Pixel shading comes from the precomputed LUTs.
     */
    private void applyBorderEffects(int width, int height) {
        if (innerCoverage == null) buildCoverageTables();
        int[] px = frameBuffer, CO = innerCoverage, CM = middleCoverage, CT = outerCoverage;
        final int corner = 10;
        // Flat edge bands only — corners are handled by the LUT below.
        for (int x = corner; x < width - corner; x++) {
            // top 2px
            px[x] = blendColor(px[x], 0, SHADE_LEFT_ALPHA);
            px[width + x] = blendColor(px[width + x], 255, SHADE_RIGHT_ALPHA);
            // bottom 2px
            px[(height - 1) * width + x] = blendColor(px[(height - 1) * width + x], 0, SHADE_LEFT_ALPHA);
            px[(height - 2) * width + x] = blendColor(px[(height - 2) * width + x], 255, SHADE_RIGHT_ALPHA);
        }
        for (int y = corner; y < height - corner; y++) {
            // left 2px
            int row = y * width;
            px[row] = blendColor(px[row], 0, SHADE_LEFT_ALPHA);
            px[row + 1] = blendColor(px[row + 1], 255, SHADE_RIGHT_ALPHA);
            // right 2px
            px[row + width - 1] = blendColor(px[row + width - 1], 0, SHADE_LEFT_ALPHA);
            px[row + width - 2] = blendColor(px[row + width - 2], 255, SHADE_RIGHT_ALPHA);
        }
        // Corner LUT — the top-left tables are mirrored into all four corners.
        for (int y = 0; y < corner; y++) for (int x = 0; x < corner; x++) {
            // Ring coverage is prescaled by the rim strength, so a fully covered ring pixel
            // matches the flat edge shading.
            int co = CO[y * corner + x], cm = CM[y * corner + x] * SHADE_LEFT_ALPHA >> 8,
                    ct = CT[y * corner + x] * SHADE_RIGHT_ALPHA >> 8;
            for (int quadrant = 0; quadrant < 4; quadrant++) {
                // Bit 0 mirrors x, bit 1 mirrors y; the inset is at least 160x90, so the four
                // corners never overlap.
                int tx = (quadrant & 1) == 0 ? x : width - 1 - x,
                        ty = (quadrant & 2) == 0 ? y : height - 1 - y;
                int pOff = ty * width + tx;
                if (co == 0) px[pOff] = 0;
                else {
                    // Shade step: shadow + highlight blend in-place on the working buffer.
                    int shaded = blendColor(px[pOff], 0, cm); shaded = blendColor(shaded, 255, ct);
                    // Premultiplied pixels: alpha and all channels scale by co / 256, and the
                    // pixel's previous alpha is replaced; co 128 gives alpha 127.
                    if (co < 256) shaded = (co * 255 >> 8) << 24
                            | ((shaded >> 16) & 255) * co >> 8 << 16
                            | ((shaded >> 8) & 255) * co >> 8 << 8
                            | (shaded & 255) * co >> 8;
                    px[pOff] = shaded;
                }
            }
        }
    }
    /** Discards the replay history and any active playback. */
    synchronized void reset() {
        // frameCounter returns to 0, so the ring fills again from slot 0.
        Arrays.fill(frames, null); frameCounter = lastStartTick = 0L; currentMatch = null;
        lastMatchState = -1; active = false; kickerId = -1; kickerTeam = null; startTick = -1L; latestFrame = null;
    }

    /** Records one simulated frame into the history ring. */
    synchronized void captureFrame(GameFrame state, int localPlayerId) {
        Match snapshot = state == null ? null : state.match;
        // Match identity changed: the remembered shooter and the activity state belong to the old
        // match.
        if (snapshot != currentMatch) { currentMatch = snapshot; kickerId = -1; kickerTeam = null; lastMatchState = -1; active = false; }
        if (snapshot == null || !enabled) { active = false; return; }
        // Countdown frames are not recorded and leave active unchanged.
        if (snapshot.countdown > 0) return;
        Player local = state.findPlayer(localPlayerId);
        if (local == null || local.body == null) { active = false; return; }
        // Reads as !active || (state == 0 && previous state != 0).
        if (!active || snapshot.state == 0 && lastMatchState != 0) lastStartTick = frameCounter;
        active = true; lastMatchState = snapshot.state;
        GameFrame.Frame commitFrame = state.capture();
        // The ring slot and latestFrame are written before the counter advances, so frameCounter -
        // 1 is always a filled slot.
        frames[(int) (frameCounter % HISTORY_SIZE)] = commitFrame; latestFrame = commitFrame; frameCounter++;
    }
    /** Remembers the player whose shot may start the next replay. */
    synchronized void setSource(Player shooter) {
        // A null shooter keeps the previous target.
        if (shooter == null) return; kickerId = shooter.id; kickerTeam = shooter.team;
    }
    /** Starts a replay if the given team and player match the remembered shooter. */
    synchronized boolean tryStartFor(Team scoringTeam, int playerId) {
        // The team must be the same object stored by setSource, compared by identity.
        if (!enabled || playerId < 0 || kickerId != playerId
                || kickerTeam != scoringTeam || !active) return false;
        // Counter 1000 with lastStartTick 900 gives max(900, 820) = 900, a 100 tick gap;
        // lastStartTick 980 leaves 20 and is refused.
        long earliest = Math.max(lastStartTick, frameCounter - LOOKBACK_TICKS);
        if (frameCounter - earliest < MIN_GAP_TICKS) return false;
        // segmentEnd is ahead of the counter, so playback uses frames captured after the trigger.
        startTick = frameCounter; segmentStart = earliest; segmentEnd = startTick + GRACE_TICKS;
        // The new playCount invalidates the render cache and snaps the camera.
        startNanos = clock.getAsLong(); playCount++; startCount++; return true;
    }
    /** Starts a replay without checking the shooter. */
    synchronized boolean tryStartUnconditional() {
        if (!enabled || !active) return false;
        long earliest = Math.max(lastStartTick, frameCounter - LOOKBACK_TICKS);
        if (frameCounter - earliest < MIN_GAP_TICKS) return false;
        startTick = frameCounter; segmentStart = earliest; segmentEnd = startTick + GRACE_TICKS;
        startNanos = clock.getAsLong(); playCount++; return true;
    }
    /** Returns the replay timing fields in one consistent read. */
    synchronized long[] snapshotTiming() { return new long[]{segmentStart, startTick, segmentEnd, frameCounter, lastStartTick}; }
    /** Whether replay playback is currently active. */
    boolean isPlaying() {
        // Fields are copied under the lock; timing is computed outside it.
        long tick, startFrame, endFrame, wall; synchronized (this) { tick = startTick; startFrame = segmentStart; endFrame = segmentEnd; wall = startNanos; }
        if (tick < 0 || !enabled) return false;
        // A 225 tick segment lasts 3.75 + 0.45 + 0.28 = 4.48 s.
        double elapsed = (clock.getAsLong() - wall) / 1e9, duration = (endFrame - startFrame) / 60.0 + HOLD_SECONDS + FADE_OUT_SECONDS;
        return elapsed < duration;
    }
    /** Renders the replay inset, or prepares the live preview when no replay is active. */
    void render(Graphics2D graphics, int width, int height, MatchRenderer source, boolean avatarsVisible) {
        long tick, startFrame, endFrame, wall, capturedCount; int currentPlay;
        synchronized (this) { tick = startTick; startFrame = segmentStart; endFrame = segmentEnd; wall = startNanos; currentPlay = playCount; capturedCount = frameCounter; }
        if (tick < 0) { renderIdlePreview(width, height, source, avatarsVisible); return; }
        // Disabling or hiding the inset ends the replay; it does not pause.
        if (!enabled || !avatarsVisible) { stopPlayback(currentPlay); return; }
        double elapsed = (clock.getAsLong() - wall) / 1e9, holdAt = (endFrame - startFrame) / 60.0;
        // A clock reading earlier than the start counts as time zero.
        if (elapsed < 0) elapsed = 0;
        if (elapsed >= holdAt + HOLD_SECONDS + FADE_OUT_SECONDS) { stopPlayback(currentPlay); return; }
        int ghostWidth = Math.min(overlayWidthFor(width), width - 24), ghostHeight = ghostWidth * 9 / 16;
        if (ghostWidth < 160 || ghostHeight > height - 59) return;
        // Capped at the segment length so the last frame holds through the hold and fade-out.
        double frameTime = Math.min(endFrame - startFrame, elapsed * 60);
        // 1.01 s elapsed is 60.6 ticks: tick start + 60 with delta 0.6.
        double integralTime = frameTime; long primaryTick = startFrame + (long) integralTime; double delta = integralTime - (long) integralTime; long newestFrame = capturedCount - 1;
        // Ticks not yet captured fall back to the newest frame.
        if (primaryTick > newestFrame) { primaryTick = newestFrame; delta = 0; }
        // Ticks already overwritten in the ring fall back to the oldest kept frame.
        if (primaryTick < capturedCount - HISTORY_SIZE) { primaryTick = capturedCount - HISTORY_SIZE; delta = 0; }
        if (primaryTick < 0) return;
        if (currentPlay != lastFrameId || primaryTick != lastTick || lastFrame == null) {
            GameFrame.Frame selected;
            // The slot is read under the lock because captureFrame may overwrite it.
            synchronized (this) { selected = frames[(int) (primaryTick % HISTORY_SIZE)]; }
            if (selected == null) return;
            lastFrame = GameFrame.restore(selected); lastTick = primaryTick;
        }
        GameFrame state = lastFrame;
        Stadium track = state.stadium;
        Body ball = state.match.getBall();
        // Ball position is extrapolated by the sub-tick fraction for smooth motion.
        double scale = ghostHeight / 360.0, desiredX = ball.x + ball.vx * delta, desiredY = ball.y + ball.vy * delta;
        if (currentPlay != lastFrameId) { smoothX = desiredX; smoothY = desiredY; }
        else {
            // Strength 1 - 0.88^gap, where gap counts ticks advanced: 1 tick gives 0.12, 2 give
            // 0.2256, 0 leaves the camera still.
            double gap = Math.max(0, startFrame + frameTime - lastEndTime),
                    alpha = 1 - Math.pow(.88, gap); smoothX += (desiredX - smoothX) * alpha; smoothY += (desiredY - smoothY) * alpha;
        }
        lastFrameId = currentPlay; lastEndTime = startFrame + frameTime;
        double camHalfWidth = ghostWidth * .5 / scale, camHalfHeight = ghostHeight * .5 / scale;
        // Camera bounds are treated as half-extents around 0, with minimums of 420 and 200 when
        // the stadium sets none.
        double areaWidth = track.width > 0 ? track.width : Math.max(track.width, 420), areaHeight = track.height > 0 ? track.height : Math.max(track.height, 200);
        smoothX = camHalfWidth >= areaWidth ? 0 : Math.max(-areaWidth + camHalfWidth, Math.min(areaWidth - camHalfWidth, smoothX));
        smoothY = camHalfHeight >= areaHeight ? 0 : Math.max(-areaHeight + camHalfHeight, Math.min(areaHeight - camHalfHeight, smoothY));
        overlayState[0] = smoothX; overlayState[1] = smoothY; overlayState[2] = scale;
        drawFrame(lastFrame, delta, ghostWidth, ghostHeight, smoothX, smoothY, scale, source, Math.min(1, elapsed / holdAt));
        // appear rises 0..1 over 0.18 s; drawn stays 1 until the hold ends, then falls to 0 over
        // 0.28 s.
        double appear = Math.min(1, elapsed / FADE_IN_SECONDS), drawn = elapsed <= holdAt + HOLD_SECONDS ? 1 : Math.max(0, 1 - (elapsed - holdAt - HOLD_SECONDS) / FADE_OUT_SECONDS);
        // Slide-in offset (1 - appear)² * 14 px: 14 px at start, 3.5 px halfway.
        int ghostX = width - 12 - ghostWidth + (int) Math.round((1 - appear) * (1 - appear) * 14), ghostY = 47;
        // 256 means opaque; then the composite is left unchanged.
        int alpha = (int) Math.round(appear * 256 * drawn);
        overlayBounds[0] = ghostX; overlayBounds[1] = ghostY; overlayBounds[2] = ghostWidth; overlayBounds[3] = ghostHeight;
        // A true result from drawImageClipped ends here; otherwise the plain drawImage path below
        // runs.
        if (alpha <= 0 || PixelBlitter.drawImageClipped(graphics, frameImage, ghostX, ghostY, source.pixels, source.pixelWidth, source.pixelHeight, alpha)) return;
        Composite restore = graphics.getComposite(); if (alpha < 256) graphics.setComposite(AlphaComposite.SrcOver.derive(alpha / 256f));
        graphics.drawImage(frameImage, ghostX, ghostY, null); graphics.setComposite(restore);
    }
}
