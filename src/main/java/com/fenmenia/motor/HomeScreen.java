/*
 * Draws the whole home screen each frame and reports which control was clicked. drawScreen is the
 * entry point: it paints a cached backdrop, asks the session to refresh its data, then calls
 * drawMenu and the panel helpers in a fixed order. Each helper takes the current MenuAction and
 * hands it back, replaced only when its own control was clicked, so a later click overrides an
 * earlier one. The backdrop, dimmed backdrop, matchmaking panel and grass texture are cached in
 * device pixels until their size changes or clearCache runs. Group photos download on daemon
 * threads into concurrent maps, and the match format is kept in the settings under "nh_formato".
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The home screen: a cached stadium backdrop, the top menu band, the account
 * summary, the group seats, the news tile and the matchmaking controls.
 */
final class HomeScreen {

    /** What a click on the home screen asks for. */
    enum MenuAction {NADA, JUGAR, SALAS, TIENDA, CONFIGURACION, CUENTA,
        /**
         * NADA is the starting value in drawMenu and is returned when nothing on the screen was
         * clicked.
         */
        BUSCAR, CERRAR, AMIGOS, ACTUALIZAR, NOVEDADES, NOVEDAD, ENTRENAMIENTO}

    /** Available match formats. */
    static final String[] FORMATS = {"x1", "x2", "x3", "x4"};

    // Menu palette.
    private static final Color COLOR_SKY_TOP     = new Color(0x051533);
    private static final Color COLOR_NAVY        = new Color(0x0A3A72);
    private static final Color COLOR_DEEP_BLUE   = new Color(0x6E1F4A);
    private static final Color COLOR_GRADIENT_BLUE = new Color(0x35275B);
    private static final Color COLOR_WHITE       = Color.WHITE;
    private static final Color COLOR_SOFT_WHITE  = new Color(0xB7C0D6);
    private static final Color COLOR_ACCENT      = new Color(0x38B6FF);
    private static final Color COLOR_GOLD        = new Color(0xFFE77C);
    /**
     * Used as the text color on white selected buttons and on the yellow accent buttons, where
     * white text would not stand out.
     */
    private static final Color COLOR_HIGHLIGHT   = new Color(0x0B1A33);

    /**
     * Each of these three-color sets is handed whole to renderer.drawToggleButton. The first entry
     * of BUTTON_COLORS has zero alpha, so an unselected menu button adds nothing over the band
     * until the renderer uses its other entries.
     */
    private static final Color[] BUTTON_COLORS =
            {new Color(255, 255, 255, 0), new Color(255, 255, 255, 30), new Color(255, 255, 255, 50)};
    private static final Color[] BUTTON_COLORS_SELECTED =
            {COLOR_WHITE, COLOR_WHITE, new Color(0xE2E8F5)};
    private static final Color[] BUTTON_COLORS_INVITE =
            {new Color(0x1C5BD6), new Color(0x2A6DF0), new Color(0x164AB0)};
    private static final Color[] BUTTON_COLORS_ACCENT =
            {new Color(0xF5E23A), new Color(0xFFF15C), new Color(0xE0CE22)};
    private static final Color[] BUTTON_COLORS_TRAINING =
            {new Color(0x0E8F52), new Color(0x13A862), new Color(0x0B7744)};
    /**
     * Translucent panel fill for the secondary buttons. The update banner also uses its middle
     * entry as the fill of its non-clickable pill.
     */
    private static final Color[] PANEL_COLORS =
            {new Color(10, 22, 52, 205), new Color(16, 34, 76, 225), new Color(20, 44, 90, 235)};

    private final UiPainter renderer;
    private final NanduWebClient session;
    /**
     * Used here only for ownAvatarImage, which supplies the logged-in player's picture to the
     * account button and the podium.
     */
    private final MainMenuRenderer avatarSource;
    /**
     * Holds the chosen match format under the key "nh_formato", read by selectedFormat and written
     * by the format buttons in drawScreen.
     */
    private final PreferenceStore settings;

    // Cached backdrop (rebuilt when its size changes), the grass texture and
    // the darkened copy of the backdrop used behind dialogs.
    private BufferedImage cachedBackdrop;
    private BufferedImage grassTexture;
    /**
     * These sizes are in device pixels, the size of cachedBackdrop itself, so renderBackdrop
     * compares them against the logical size times the transform scale.
     */
    private int cachedBackdropWidth;
    private int cachedBackdropHeight;
    /**
     * Records that loading was tried even when it failed, so a missing texture is looked up once
     * rather than on every rebuild. clearCache resets it.
     */
    private boolean grassLoaded;
    /**
     * Built from cachedBackdrop by renderDarkenedBackdrop and rebuilt only when the backdrop's
     * pixel size changes.
     */
    private BufferedImage cachedOverlay;
    private int cachedOverlayWidth;
    private int cachedOverlayHeight;

    /** The news item picked by clicking the news tile. */
    int noveltyId = -1;

    // Rotation of the news tile: one item every ROTATE_MS. The clock restarts
    // when drawing resumes after a pause.
    private long noveltyRotateStart;
    /**
     * Time of the last drawNoveltyCard call. A gap of more than one second between calls is read
     * as a pause.
     */
    private long lastNoveltyTick;
    /**
     * 7000 ms per news item, so with three items the tile cycles every 21 seconds.
     */
    private static final long ROTATE_MS = 7000;

    // Downscaled copies of images drawn every frame, keyed by the source image.
    private final Map<BufferedImage, Object[]> scaledImageCache = new WeakHashMap<>();

    // When the "Actualizado a la versión" message first appeared: it hides after a few seconds.
    private long updateShownAt;

    /** Photos of the group members, downloaded in the background. */
    private final Map<String, BufferedImage> groupPhotoCache =
            new ConcurrentHashMap<>();
    /**
     * Routes whose download thread has started. Nothing here removes a route, so each route is
     * requested at most once per HomeScreen, whether or not the download succeeds.
     */
    private final Set<String> groupPhotoLoading =
            ConcurrentHashMap.newKeySet();

    // Cache of the matchmaking panel background.
    private BufferedImage cachedPanel;
    /**
     * Device-pixel size of cachedPanel. It is compared against the panel's logical size times the
     * transform scale in drawMatchmakingHeader.
     */
    private int cachedPanelWidth;
    private int cachedPanelHeight;

    /**
     * Only stores the collaborators. No image is loaded or drawn until the first frame.
     */
    HomeScreen(UiPainter renderer, NanduWebClient session, MainMenuRenderer avatarSource,
               PreferenceStore settings) {
        this.renderer = renderer;
        this.session = session;
        this.avatarSource = avatarSource;
        this.settings = settings;
    }

    /**
     * The grass texture from the classpath, loaded once. Null when it is
     * missing or cannot be read.
     */
    private BufferedImage loadGrassTexture() {
        // The flag is set before the read, so an exception or missing resource still counts as
        // loaded and is not retried.
        if (!grassLoaded) {
            grassLoaded = true;
            try {
                // getResourceAsStream returns null when the resource is absent. In that case
                // grassTexture stays null and callers draw without grass.
                InputStream stream = HomeScreen.class.getResourceAsStream(
                        "/estadios/pasto.jpg");
                if (stream != null) {
                    // ImageIO.read returns null when no reader accepts the data, which callers
                    // treat the same as a missing texture. The stream is closed in every case.
                    try { grassTexture = ImageIO.read(stream); }
                    finally { stream.close(); }
                }
            } catch (Exception ignored) {
                // Any read failure leaves a null texture rather than stopping the backdrop or
                // panel from being built.
                grassTexture = null;
            }
        }
        return grassTexture;
    }

    /**
     * The cached, scaled home backdrop: sky, lights, grass in perspective,
     * shadows and the dark top band.
     */
    private BufferedImage renderBackdrop(int width, int height, double scale) {
        // The backdrop is built at device resolution. At 1280x720 with a transform scale of 1.5 it
        // is 1920x1080. Math.max(1, …) keeps a zero-size window from producing a zero dimension,
        // which BufferedImage rejects.
        int backdropWidth = Math.max(1, (int) Math.round(width * scale));
        int backdropHeight = Math.max(1, (int) Math.round(height * scale));
        // Any change of either pixel dimension throws the old image away. A change of content at
        // the same size is not detected here, which is why clearCache exists.
        if (cachedBackdrop == null || cachedBackdropWidth != backdropWidth
                || cachedBackdropHeight != backdropHeight) {
            // Rebuilt only when the size changes.
            BufferedImage backdrop = new BufferedImage(backdropWidth, backdropHeight,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = backdrop.createGraphics();
            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                // Bilinear sampling for the ground rows.
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // The sky takes the top 60% and the ground the rest. At 1080 pixels the horizon
                // row is 648.
                int skyBottom = (int) Math.round(backdropHeight * 0.60);
                // Sky gradient.
                g2d.setPaint(new GradientPaint(0, 0, COLOR_SKY_TOP, 0, skyBottom, COLOR_GRADIENT_BLUE));
                // The fill runs two rows past the horizon. The grass rows drawn later start at
                // skyBottom and paint over them.
                g2d.fillRect(0, 0, backdropWidth, skyBottom + 2);
                // Two colored glows on the sides of the sky.
                g2d.setPaint(new RadialGradientPaint(new Point2D.Double(backdropWidth * 0.12, skyBottom * 0.95),
                        backdropWidth * 0.55f, new float[]{0f, 1f},
                        new Color[]{new Color(110, 31, 74, 190), new Color(110, 31, 74, 0)}));
                g2d.fillRect(0, 0, backdropWidth, skyBottom + 2);
                g2d.setPaint(new RadialGradientPaint(new Point2D.Double(backdropWidth * 0.90, skyBottom * 0.90),
                        backdropWidth * 0.50f, new float[]{0f, 1f},
                        new Color[]{new Color(10, 58, 114, 220), new Color(10, 58, 114, 0)}));
                g2d.fillRect(0, 0, backdropWidth, skyBottom + 2);
                // Two cold spotlights at the top.
                for (int i = 0; i < 2; i++) {
                    double x = i == 0 ? backdropWidth * 0.2 : backdropWidth * 0.8;
                    g2d.setPaint(new RadialGradientPaint(new Point2D.Double(x, backdropHeight * 0.1),
                            (float) (backdropHeight * 0.5), new float[]{0f, 0.25f, 1f},
                            new Color[]{new Color(255, 255, 255, 120), new Color(170, 210, 255, 40),
                                    new Color(170, 210, 255, 0)}));
                    // This fill stops at the horizon, so the spotlights never tint the grass.
                    g2d.fillRect(0, 0, backdropWidth, skyBottom);
                }
                // Grass: each row is a stretched line of the texture, drawn as a
                // trapezoid that widens from 1.05x the screen at the horizon to
                // 3.1x at the bottom. Without a texture it falls back to a flat color.
                BufferedImage grassTexture = loadGrassTexture();
                double topWidth = backdropWidth * 1.05;
                double bottomWidth = backdropWidth * 3.1;
                for (int y = skyBottom; y < backdropHeight; y++) {
                    // t runs from 0 on the horizon row toward 1 on the last row. Math.max(1, …)
                    // guards the division when the ground is zero rows tall.
                    double t = (y - skyBottom) / (double) Math.max(1, backdropHeight - skyBottom);
                    // With a 1920-pixel backdrop the rows widen from 2016 pixels at the horizon to
                    // 5952 at the bottom. At t = 0.5 a row is 3984 pixels wide, centered, so both
                    // ends fall off the image and are clipped.
                    double rowWidth = topWidth + (bottomWidth - topWidth) * t;
                    double center = backdropWidth / 2.0;
                    int x0 = (int) Math.round(center - rowWidth / 2.0);
                    int x1 = (int) Math.round(center + rowWidth / 2.0);
                    if (grassTexture != null) {
                        // Rows near the horizon sample the texture densely and
                        // spread out toward the bottom.
                        double v = t * 3.0 * 0.55 / (t * 2.0 + 1.0) + 0.03;
                        // The clamp keeps v0 + 1 inside the texture when rounding lands on its
                        // last row.
                        int v0 = Math.min(grassTexture.getHeight() - 1, (int) Math.round(v * grassTexture.getHeight()));
                        // Each call stretches a one-pixel-tall strip of the texture, the full
                        // texture width, across the row from x0 to x1. Bilinear interpolation, set
                        // above, smooths this stretch.
                        g2d.drawImage(grassTexture, x0, y, x1, y + 1,
                                0, v0, grassTexture.getWidth(), v0 + 1, null);
                    } else {
                        // Without a texture every ground row gets the same color, so the
                        // perspective cannot be seen.
                        g2d.setColor(new Color(0x2E6B3A)); // flat base when there's no texture
                        g2d.fillRect(0, y, backdropWidth, 1);
                    }
                }
                // Horizon: fog band where the ground joins the sky.
                g2d.setPaint(new GradientPaint(0, skyBottom - backdropHeight * 0.03f,
                        new Color(53, 39, 91, 235), 0, skyBottom + backdropHeight * 0.20f,
                        new Color(53, 39, 91, 0)));
                g2d.fillRect(0, skyBottom - (int) (backdropHeight * 0.03), backdropWidth,
                        (int) (backdropHeight * 0.24));
                // Bottom shadow.
                g2d.setPaint(new GradientPaint(0, backdropHeight * 0.70f, new Color(5, 12, 30, 0),
                        0, backdropHeight, new Color(5, 12, 30, 200)));
                g2d.fillRect(0, (int) (backdropHeight * 0.70), backdropWidth,
                        backdropHeight - (int) (backdropHeight * 0.70));
                // Side shadows so the translucent menu stands out.
                g2d.setPaint(new GradientPaint(0, 0, new Color(4, 10, 26, 170),
                        backdropWidth * 0.36f, 0, new Color(4, 10, 26, 0)));
                g2d.fillRect(0, 0, (int) (backdropWidth * 0.36), backdropHeight);
                g2d.setPaint(new GradientPaint(backdropWidth * 0.64f, 0, new Color(4, 10, 26, 0),
                        backdropWidth, 0, new Color(4, 10, 26, 150)));
                g2d.fillRect((int) (backdropWidth * 0.64), 0, backdropWidth - (int) (backdropWidth * 0.64),
                        backdropHeight);
                // Dark top band behind the menu, with a thin light line under it.
                int bandHeight = (int) Math.round(scale * 64 * uiScale(width, height));
                g2d.setPaint(new GradientPaint(0, 0, new Color(7, 23, 47, 245),
                        0, bandHeight, new Color(7, 23, 47, 205)));
                g2d.fillRect(0, 0, backdropWidth, bandHeight);
                g2d.setColor(new Color(255, 255, 255, 22));
                // A light line at least one device pixel tall sits just under the band.
                // renderDarkenedBackdrop starts its dimming below it, so the line stays visible.
                g2d.fillRect(0, bandHeight, backdropWidth, Math.max(1, (int) Math.round(scale)));
            } finally {
                g2d.dispose();
            }
            // The image and its size are stored only after drawing finishes, so the cache never
            // holds a half-drawn backdrop.
            cachedBackdrop = backdrop;
            cachedBackdropWidth = backdropWidth;
            cachedBackdropHeight = backdropHeight;
        }
        return cachedBackdrop;
    }

    /**
     * The visual scale of the home screen: 1.0 at 1280x720, clamped
     * between 0.8 and 1.5.
     */
    static double uiScale(int width, int height) {
        // The smaller of the two ratios decides, so the layout fits both ways. 1920x1080 gives
        // 1.5, 1024x768 gives min(0.8, 1.07) = 0.8, and 800x600 gives 0.625, which is raised to
        // 0.8.
        return Math.max(0.8, Math.min(1.5, Math.min(width / 1280.0, height / 720.0)));
    }

    /** Rounds to whole pixels. */
    private static int roundPx(double value) {
        // Math.round rounds halves up, so 10.5 becomes 11 and -10.5 becomes -10.
        return (int) Math.round(value);
    }

    /** The height of the top band: 64 px at scale 1. */
    static int scaledUnit(int width, int height) {
        // At uiScale 1.5 this is 96, the same band height that drawMenu computes.
        return roundPx(uiScale(width, height) * 64.0);
    }

    /**
     * News tile: it rotates between the first news items, with image and
     * title. A click opens the news.
     */
    private MenuAction drawNoveltyCard(Graphics2D g, int x, int y, int width, int height,
                                       double scale, MenuAction action) {
        // The tile draws nothing and passes the action through when there are no news items or
        // when the space is shorter than 60 pixels at scale 1.
        List<NanduWebClient.NewsItem> list = session.news;
        if (list == null || list.isEmpty() || height < roundPx(60 * scale)) {
            return action;
        }
        // Only the first three items take part in the rotation, and the page dots match that
        // count.
        int n = Math.min(3, list.size());
        long now = System.currentTimeMillis();
        // When the tile was not drawn for over a second, the rotation restarts at item 0 rather
        // than jumping to wherever the clock would have reached.
        if (now - lastNoveltyTick > 1000) {
            noveltyRotateStart = now; // drawing resumed after a pause: restart the rotation
        }
        lastNoveltyTick = now;
        // Elapsed time divided by ROTATE_MS, modulo the item count. With three items and 15
        // seconds elapsed, 15000 / 7000 = 2, and 2 % 3 = 2, so the third item shows.
        int index = (int) (((now - noveltyRotateStart) / ROTATE_MS) % n);
        NanduWebClient.NewsItem item = list.get(index);

        String hoverId = "inicio:novedad";
        // The whole tile is one button. A true result is treated as a click on the item shown in
        // this frame, whose id goes to noveltyId for the caller to open.
        if (renderer.drawToggleButton(g, x, y, width, height, true, PANEL_COLORS, hoverId)) {
            action = MenuAction.NOVEDAD;
            noveltyId = item.id;
        }
        renderer.setTooltip(hoverId, "Abre las novedades: lo que cambió en ÑandutíHax", null, x, y, width, height);
        // The hitbox id carries the item id, so each rotated item is recorded under its own name.
        renderer.recordHitbox("inicio:novedad:" + item.id, x, y, width, height);

        int pad = roundPx(8 * scale);
        // Contents are shifted by the renderer's press offset so they move together with the
        // pressed button.
        int pressHover = renderer.pressOffset;
        int innerHeight = height - pad * 2;
        int imageWidth;
        // Width of a 1200x630 image filling the inner height.
        int maxImageWidth = roundPx(innerHeight * 1200 / 630.0);
        if (item.imageUrl != null) {
            BufferedImage preview = session.imageFor(item.imageUrl);
            if (preview != null) {
                // The image fills the inner height with its own proportion, up to 55% of the tile.
                imageWidth = Math.min(roundPx(width * 0.55),
                        roundPx((double) (innerHeight * preview.getWidth()) / preview.getHeight()));
                int imageHeight = roundPx((double) (imageWidth * preview.getHeight()) / preview.getWidth());
                // The preview is centered vertically in the tile rather than aligned to the
                // padding.
                int previewY = y + (height - imageHeight) / 2 + pressHover;
                drawCachedImage(g, preview, x + pad, previewY, imageWidth, imageHeight);
                renderer.recordHitbox("inicio:novedad-imagen", x + pad, previewY, imageWidth, imageHeight);
            } else {
                // Image still loading: soft placeholder block.
                imageWidth = Math.min(roundPx(width * 0.55), maxImageWidth);
                g.setColor(new Color(255, 255, 255, 18));
                g.fillRoundRect(x + pad, y + pad + pressHover, imageWidth, innerHeight,
                        roundPx(10 * scale), roundPx(10 * scale));
            }
        } else {
            // With no image URL the text starts right after the padding, 8 more pixels in from the
            // left.
            imageWidth = 0;
        }

        int textX = x + pad + (imageWidth > 0 ? imageWidth + roundPx(12 * scale) : roundPx(8 * scale));
        // The width left between the text start and the right padding. Every text line below is
        // clipped or wrapped to it.
        int textWidth = x + width - pad - textX;
        Font labelFont = renderer.getScaledFont(4, 11 * scale);
        Font titleFont = renderer.getScaledFont(4, 15 * scale);
        Font dateFont = renderer.getScaledFont(2, 11.5 * scale);
        int textY = y + pad + roundPx(14 * scale) + pressHover;
        g.setColor(COLOR_GOLD);
        renderer.drawText(g, labelFont, "NOVEDAD", textX, textY);
        g.setColor(COLOR_SOFT_WHITE);
        // The date line is skipped when formatDate returns an empty string.
        String date = MainMenuRenderer.formatDate(item.timeMs);
        if (!date.isEmpty()) {
            renderer.drawClippedText(g, dateFont, date, textX, textY + roundPx(16 * scale), textWidth);
        }
        // Title, wrapped to as many lines as fit.
        g.setColor(COLOR_WHITE);
        List<String> lines = renderer.wrapText(g, titleFont, item.title, textWidth);
        // Title lines start 38 pixels below the label and are 19 pixels apart. At scale 1 with a
        // height of 134, (134 − 8 − 66) / 19 + 1 = 4 lines fit. At least one line is always
        // allowed.
        int maxLines = Math.max(1, (height - pad - roundPx(66 * scale)) / roundPx(19 * scale) + 1);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            String line = lines.get(i);
            // When the wrapped title has more lines than fit, the last line drawn ends with an
            // ellipsis.
            if (i == maxLines - 1 && lines.size() > maxLines) {
                line = line + "…";
            }
            renderer.drawClippedText(g, titleFont, line, textX, textY + roundPx(38 * scale) + i * roundPx(19 * scale), textWidth);
        }
        // Page dots: the current item is highlighted.
        if (n > 1) {
            int dot = roundPx(6 * scale);
            int gap = roundPx(5 * scale);
            // The dots are right-aligned. Three 6-pixel dots with 5-pixel gaps take 3×6 + 2×5 = 28
            // pixels from the right padding.
            int dotsX = x + width - pad - (n * dot + (n - 1) * gap);
            int dotsY = y + height - pad - dot + pressHover;
            for (int i = 0; i < n; i++) {
                g.setColor(i == index ? COLOR_ACCENT : new Color(255, 255, 255, 70));
                g.fill(new Ellipse2D.Double(dotsX + i * (dot + gap), dotsY, dot, dot));
            }
            // Repaints are requested only when there is more than one item, since a single item
            // never rotates.
            renderer.animating = true; // keep repainting so the tile rotates
        }
        return action;
    }

    /**
     * Draws an image at the given size; when the source is larger than the
     * device-space size, a downscaled copy is cached and reused.
     */
    private void drawCachedImage(Graphics2D g, BufferedImage preview, int x, int y, int width, int height) {
        // The transform's scale turns the logical size into the device pixels that will actually
        // be drawn.
        AffineTransform tr = g.getTransform();
        int exactW = Math.max(1, roundPx(width * tr.getScaleX()));
        int exactH = Math.max(1, roundPx(height * tr.getScaleY()));
        BufferedImage image = preview;
        // Only downscaling uses the cache. A source at or below the device width is drawn as it is
        // and scaled by drawImage.
        if (exactW < image.getWidth()) {
            Object[] cached = scaledImageCache.get(image);
            // A stored copy is reused only when it was made for this exact device width. Otherwise
            // a new one replaces it.
            if (cached != null && (Integer) cached[0] == exactW) {
                image = (BufferedImage) cached[1];
            } else {
                BufferedImage scaled = ImageScaler.resize(image, exactW, exactH);
                // Each source image keeps a single entry, holding its width and the scaled copy.
                // The WeakHashMap holds its keys weakly, so an entry can go once the source image
                // is no longer referenced elsewhere.
                scaledImageCache.put(image, new Object[]{exactW, scaled});
                image = scaled;
            }
        }
        g.drawImage(image, x, y, width, height, null);
    }

    /**
     * Update banner under the top band: a button when an update is ready,
     * a line while it downloads, and a message for a few seconds after an
     * update was applied. Nothing when there is no update.
     */
    private MenuAction drawUpdateBanner(Graphics2D g, int width, double scale, int headerH, MenuAction action) {
        // The three static fields are each read once, so every check below in this call sees the
        // same values.
        String readyTo = AutoUpdater.readyVersion;
        String downloadingTo = AutoUpdater.downloadingVersion;
        String updatedTo = AutoUpdater.newerVersion;
        String text;
        boolean ready;
        // Precedence is ready, then downloading, then already updated. Only the ready case
        // produces a clickable button.
        if (readyTo != null) {
            text = "Versión " + readyTo + " lista  ·  ACTUALIZAR AHORA";
            ready = true;
        } else if (downloadingTo != null) {
            text = "Bajando la versión " + downloadingTo + "…";
            ready = false;
        } else if (updatedTo != null) {
            // The clock starts on the first frame the message shows. From then on the message
            // disappears 12 seconds later.
            if (updateShownAt == 0) updateShownAt = System.currentTimeMillis();
            if (System.currentTimeMillis() - updateShownAt > 12000) return action; // hides on its own
            text = "¡Actualizado a la versión " + updatedTo + "!";
            ready = false;
        } else {
            return action;
        }

        Font font = renderer.getScaledFont(4, 15 * scale);
        int textWidth = renderer.measureText(g, font, text);
        // The banner is sized to its text plus 22 pixels on each side, centered across the full
        // width and placed 14 pixels below the top band.
        int bannerH = roundPx(38 * scale);
        int bannerW = textWidth + roundPx(44 * scale);
        int bannerX = (width - bannerW) / 2;
        int bannerY = headerH + roundPx(14 * scale);
        if (ready) {
            // Only the ready state returns ACTUALIZAR. The other two states draw a plain pill that
            // ignores clicks.
            if (renderer.drawToggleButton(g, bannerX, bannerY, bannerW, bannerH, true, BUTTON_COLORS_ACCENT,
                    "inicio:actualizar")) {
                action = MenuAction.ACTUALIZAR;
            }
            renderer.setTooltip("inicio:actualizar",
                    "Cierra el programa y lo vuelve a abrir con la versión nueva (si no, se estrena la próxima vez que lo abras)",
                    null, bannerX, bannerY, bannerW, bannerH);
            g.setColor(COLOR_HIGHLIGHT);
        } else {
            g.setColor(PANEL_COLORS[1]);
            // Arc sizes equal to the height round each end of the pill into a half circle.
            g.fillRoundRect(bannerX, bannerY, bannerW, bannerH, bannerH, bannerH);
            // In this branch readyTo is null, so gold marks the "updated" message and white marks
            // the download line.
            g.setColor(updatedTo != null && readyTo == null && downloadingTo == null
                    ? COLOR_GOLD : COLOR_WHITE);
            // The hitbox name reports which of the two passive states is showing.
            renderer.recordHitbox("inicio:" + (downloadingTo != null ? "bajando" : "actualizado"),
                    bannerX, bannerY, bannerW, bannerH);
        }
        // The press offset applies only to the clickable ready button, since the passive pill
        // never moves.
        renderer.drawCenteredText(g, font, text, bannerX, bannerW,
                UiPainter.centerTextY(g, font, bannerY, bannerH) + (ready ? renderer.pressOffset : 0));
        return action;
    }

    /** Amigos tab on the right edge: opens the social menu, with online and pending badges. */
    private MenuAction drawFriendsTab(Graphics2D g, int width, int height, double scale,
                                      MenuAction action) {
        // The tab is 46 by 168 pixels at scale 1, fixed to the right edge with its top at 40% of
        // the screen height.
        int tabWidth = roundPx(46 * scale);
        int tabHeight = roundPx(168 * scale);
        int x = width - tabWidth;
        int topY = roundPx(height * 0.4);
        NanduWebClient.FriendsState state = session.friendsState;
        // Both counters stay 0 until the session has friend data, so no badges show before then.
        int online = 0;
        int pending = 0;
        if (state != null) {
            for (NanduWebClient.Friend friend : state.friends) {
                if (friend.online) online++;
            }
            // Pending counts received requests plus invitations, the same sum drawMenu uses for
            // its badge.
            pending = state.received.size() + state.invitations.size();
        }
        String tabId = "inicio:amigos-lengueta";
        // The button reaches past the screen edge so only the tab shows.
        boolean pressed = renderer.drawToggleButton(g, x, topY, tabWidth + roundPx(20 * scale), tabHeight,
                true, PANEL_COLORS, tabId);
        // The tooltip area uses the visible width, not the wider button.
        renderer.setTooltip(tabId, "Tus amigos: agregá, aceptá pedidos e invitá a tu grupo",
                null, x, topY, tabWidth, tabHeight);
        if (pressed) {
            action = MenuAction.AMIGOS;
        }
        int press = renderer.pressOffset;
        int cx = x + tabWidth / 2;
        int iconY = topY + roundPx(30 * scale) + press;
        // Two-person icon.
        g.setColor(COLOR_WHITE);
        g.fillOval(cx - roundPx(9 * scale), iconY - roundPx(9 * scale), roundPx(10 * scale), roundPx(10 * scale));
        g.fillRoundRect(cx - roundPx(13 * scale), iconY + roundPx(3 * scale), roundPx(18 * scale),
                roundPx(11 * scale), roundPx(10 * scale), roundPx(10 * scale));
        g.setColor(COLOR_SOFT_WHITE);
        g.fillOval(cx + roundPx(1 * scale), iconY - roundPx(7 * scale), roundPx(9 * scale), roundPx(9 * scale));
        g.fillRoundRect(cx - roundPx(1 * scale), iconY + roundPx(4 * scale), roundPx(15 * scale),
                roundPx(9 * scale), roundPx(9 * scale), roundPx(9 * scale));
        // Vertical label.
        Font font = renderer.getScaledFont(4, 13 * scale);
        // The transform is saved and restored around the rotation. Otherwise every later drawing
        // call this frame would be rotated.
        AffineTransform previous = g.getTransform();
        g.translate(cx + roundPx(5 * scale), topY + tabHeight - roundPx(22 * scale) + press);
        // A −90° rotation makes the label read from bottom to top, starting 22 pixels above the
        // bottom of the tab.
        g.rotate(-Math.PI / 2);
        g.setColor(COLOR_WHITE);
        renderer.drawText(g, font, "AMIGOS", 0, 0);
        g.setTransform(previous);
        // The online count is drawn beside a dot below the icon. Unlike the menu badge, it is not
        // capped.
        if (online > 0) {
            Font countFont = renderer.getScaledFont(4, 11 * scale);
            int dotY = iconY + roundPx(26 * scale);
            g.setColor(new Color(0x00BF63));
            g.fillOval(cx - roundPx(14 * scale), dotY - roundPx(5 * scale), roundPx(9 * scale), roundPx(9 * scale));
            g.setColor(COLOR_WHITE);
            renderer.drawText(g, countFont, String.valueOf(online), cx - roundPx(2 * scale), dotY + roundPx(4 * scale));
        }
        // The badge sits a third of its size above and to the left of the tab's top corner, so it
        // overhangs the tab.
        if (pending > 0) {
            int badgeSize = roundPx(20 * scale);
            g.setColor(new Color(0xFF3131)); // red: pending requests and invitations
            int offset = badgeSize / 3;
            int badgeX = x - offset;
            int badgeY = topY - offset;
            g.fillOval(badgeX, badgeY, badgeSize, badgeSize);
            Font countFont = renderer.getScaledFont(4, 11 * scale);
            g.setColor(COLOR_WHITE);
            renderer.drawCenteredText(g, countFont, String.valueOf(pending), badgeX, badgeSize,
                    UiPainter.centerTextY(g, countFont, badgeY, badgeSize));
        }
        return action;
    }

    /** The number of players per team in the current format (x3 -> 3). */
    int playerCount() {
        // The second character of the format is a digit, so "x4" gives '4' − '0' = 4. This holds
        // because every entry in FORMATS has a single digit.
        return selectedFormat().charAt(1) - '0';
    }

    /** The chosen format, with x3 as the fallback. */
    String selectedFormat() {
        // Any stored value that is not one of FORMATS, including an old or edited one, falls back
        // to "x3".
        String saved = settings.getString("nh_formato", "x3");
        for (String candidate : FORMATS) {
            if (candidate.equals(saved)) return candidate;
        }
        return "x3";
    }

    /** Drops the cached images so they are rebuilt. */
    void clearCache() { cachedBackdrop = null; cachedOverlay = null; cachedPanel = null; grassTexture = null; grassLoaded = false; }

    /** The label of the account button: the nick, or Entrar. */
    String accountLabel() {
        // Logged in, the profile nick comes first, then the session's current nick. Logged out,
        // the entry nick is used.
        NanduWebClient.AccountProfile profile = session.account;
        String name = session.isLoggedIn()
                ? (profile != null && profile.nick != null ? profile.nick : session.currentNick())
                : session.entryNick();
        // A null or empty name becomes "Entrar", which also gives capitalize an "E" for the
        // account circle.
        return (name == null || name.isEmpty()) ? "Entrar" : name;
    }

    /**
     * The top menu band: logo, a row of text buttons, the optional close
     * button, the account button and the coins. Returns what was clicked.
     */
    MenuAction drawMenu(Graphics2D g, int width, int height, int selected,
                        boolean paused, boolean showCloseButton) {
        // The band and its buttons follow uiScale, so at 1920x1080 every measurement below is
        // multiplied by 1.5.
        double scale = uiScale(width, height);
        MenuAction action = MenuAction.NADA;

        int bandHeight = roundPx(64 * scale);
        // The logo is 44 pixels tall, 10 pixels from the top of a 64-pixel band.
        ImageScaler.drawLogo(g, roundPx(22 * scale), roundPx(10 * scale), roundPx(44 * scale));

        // While a match is running, "Jugar" becomes "Volver al juego" and the
        // rooms button is left out.
        int startX = roundPx(84 * scale);
        // An empty label makes the loop skip the slot, so while paused the rooms button takes no
        // space and later buttons move left.
        String[] labels = {
                paused ? "VOLVER AL JUEGO" : "JUGAR",
                paused ? "" : "BUSCAR SALAS",
                "TIENDA", "AMIGOS", "NOVEDADES", "CONFIGURACIÓN"};
        // Keys are compared with the selected argument: 0 highlights the first button, 3
        // highlights CONFIGURACIÓN, and 5 is reserved for the account button. drawScreen passes 0.
        int[] keys = {0, 1, 2, 4, 6, 3};
        MenuAction[] actions = {
                MenuAction.JUGAR, MenuAction.SALAS, MenuAction.TIENDA,
                MenuAction.AMIGOS, MenuAction.NOVEDADES, MenuAction.CONFIGURACION};
        // The first tooltip exists only while paused. A null entry shows no tooltip.
        String[] tips = {
                paused ? "Cerrar esto y volver al partido" : null,
                "La lista de salas de HaxBall, con las de ÑandutíHax arriba",
                "Tus camisetas, animaciones, carteles y sonidos",
                "Tus amigos y tu grupo",
                "Lo que cambió en ÑandutíHax",
                "Configuración de ÑandutíHax (F1)"};
        NanduWebClient.FriendsState social = session.friendsState;
        // Without friend data the badge count is 0 and no badge is drawn.
        int pendientes = social == null ? 0 : social.received.size() + social.invitations.size();
        Font labelFont = renderer.getScaledFont(4, 15 * scale);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].isEmpty()) continue; // slot left out
            int textWidth = renderer.measureText(g, labelFont, labels[i]);
            int buttonWidth = textWidth + roundPx(30 * scale);
            int buttonHeight = roundPx(36 * scale);
            // The button is centered vertically in the band, so at scale 1 it sits (64 − 36) / 2 =
            // 14 pixels from the top.
            int buttonY = (bandHeight - buttonHeight) / 2;
            boolean sel = keys[i] == selected;
            // The first button always uses the id "inicio:jugar", whatever its label, so its hover
            // state survives the paused label change. The others use their lower-cased label, such
            // as "inicio:tienda".
            String hoverId = "inicio:" + (i == 0 ? "jugar" : labels[i].toLowerCase());
            if (renderer.drawToggleButton(g, startX, buttonY, buttonWidth, buttonHeight, true,
                    sel ? BUTTON_COLORS_SELECTED : BUTTON_COLORS, hoverId)) {
                // Buttons are checked left to right, and each click replaces the action. The
                // close, account and coin buttons after this loop can replace it again.
                action = actions[i];
            }
            // A selected button shows no tooltip. Only CONFIGURACIÓN carries the "F1" shortcut
            // hint.
            if (tips[i] != null && !sel) {
                renderer.setTooltip(hoverId, tips[i], actions[i] == MenuAction.CONFIGURACION ? "F1" : null,
                        startX, buttonY, buttonWidth, buttonHeight);
            }
            g.setColor(sel ? COLOR_HIGHLIGHT : COLOR_WHITE);
            renderer.drawCenteredText(g, labelFont, labels[i], startX, buttonWidth,
                    UiPainter.centerTextY(g, labelFont, buttonY, buttonHeight) + renderer.pressOffset);
            if (actions[i] == MenuAction.AMIGOS && pendientes > 0) {
                int badgeSize = roundPx(20 * scale);
                int badgeX = startX + buttonWidth - badgeSize / 2 - roundPx(2 * scale);
                int badgeY = buttonY - roundPx(5 * scale);
                g.setColor(new Color(0xFF3131)); // red: pending requests and invitations
                g.fill(new Ellipse2D.Double(badgeX, badgeY, badgeSize, badgeSize));
                Font badgeFont = renderer.getScaledFont(4, 11.5 * scale);
                g.setColor(COLOR_WHITE);
                // The badge shows at most 9, while the hitbox id keeps the full count.
                renderer.drawCenteredText(g, badgeFont, String.valueOf(Math.min(pendientes, 9)),
                        badgeX, badgeSize, UiPainter.centerTextY(g, badgeFont, badgeY, badgeSize));
                renderer.recordHitbox("inicio:pendientes:" + pendientes, badgeX, badgeY, badgeSize, badgeSize);
            }
            // The next button starts 6 pixels after this one, so the row's length depends on the
            // measured label widths.
            startX += buttonWidth + roundPx(6 * scale);
        }

        // The close button sits at the right edge; the account button goes to its left.
        int rightX = width - roundPx(22 * scale);
        int buttonDim = roundPx(40 * scale);
        int buttonY = (bandHeight - buttonDim) / 2;
        // With showCloseButton, the close button takes the right edge and rightX moves left past it plus a 10
        // px gap. The account and coin buttons are placed from rightX.
        if (showCloseButton) {
            // The close button takes the rightmost square, 40 pixels at scale 1.
            int exitX = rightX - buttonDim;
            if (renderer.drawToggleButton(g, exitX, buttonY, buttonDim, buttonDim,
                    true, PANEL_COLORS, "Cerrar la app")) {
                action = MenuAction.CERRAR;
            }
            g.setColor(COLOR_WHITE);
            Stroke previous = g.getStroke();
            // The cross is drawn with round caps and a stroke scaled with the UI. The previous
            // stroke is put back afterwards, so later drawing is unaffected.
            g.setStroke(new BasicStroke((float) (2 * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int pad = roundPx(14 * scale);
            int top = buttonY + renderer.pressOffset;
            g.drawLine(exitX + pad, top + pad, exitX + buttonDim - pad, top + buttonDim - pad);
            g.drawLine(exitX + pad, top + buttonDim - pad, exitX + buttonDim - pad, top + pad);
            g.setStroke(previous);
            // The account button is then placed 10 pixels to the left of the close button.
            rightX = exitX - roundPx(10 * scale);
        }

        // Account button.
        NanduWebClient.AccountProfile profile = session.account;
        boolean logged = session.isLoggedIn();
        Font accountFont = renderer.getScaledFont(2, 14 * scale);
        String accountText = accountLabel();
        // The width is the text plus 58 pixels: an 8-pixel margin, the 28-pixel avatar, and the
        // gap before the text, which starts at 44.
        int accountWidth = renderer.measureText(g, accountFont, accountText) + roundPx(58 * scale);
        int accountX = rightX - accountWidth;
        if (renderer.drawToggleButton(g, accountX, buttonY, accountWidth, buttonDim,
                true, selected == 5 ? BUTTON_COLORS_SELECTED : PANEL_COLORS, "inicio:cuenta")) {
            action = MenuAction.CUENTA;
        }
        renderer.setTooltip("inicio:cuenta",
                logged ? "Mi cuenta: tu foto, Discord, Twitch y tus números" : "Entrar con tu cuenta",
                null, accountX, buttonY, accountWidth, buttonDim);
        // Round avatar when logged in, the initial otherwise.
        int avatarSize = roundPx(28 * scale);
        // Only a logged-in player asks for an avatar image. Otherwise, or when it returns null, a
        // colored circle with the label's initial is drawn.
        BufferedImage avatar = logged ? avatarSource.ownAvatarImage() : null;
        if (avatar != null) {
            ImageScaler.drawScaled(g, avatar, accountX + roundPx(8 * scale),
                    buttonY + (buttonDim - avatarSize) / 2 + renderer.pressOffset, avatarSize);
        } else {
            g.setColor(new Color(0xE56E56));
            g.fill(new Ellipse2D.Double(accountX + 8 * scale,
                    buttonY + (buttonDim - avatarSize) / 2.0 + renderer.pressOffset, avatarSize, avatarSize));
            g.setColor(COLOR_WHITE);
            Font initialFont = renderer.getScaledFont(4, 14 * scale);
            renderer.drawCenteredText(g, initialFont, capitalize(accountText),
                    accountX + roundPx(8 * scale), avatarSize,
                    UiPainter.centerTextY(g, initialFont, buttonY + (buttonDim - avatarSize) / 2, avatarSize) + renderer.pressOffset);
        }
        // When the button is selected, its text uses the dark highlight color to stay readable on
        // the white fill.
        g.setColor(selected == 5 ? COLOR_HIGHLIGHT : COLOR_WHITE);
        renderer.drawText(g, accountFont, accountText,
                accountX + roundPx(44 * scale), UiPainter.centerTextY(g, accountFont, buttonY, buttonDim) + renderer.pressOffset);

        // Coins to the left of the account, with the coin image.
        if (logged && profile != null && profile.coins != null) {
            String coinText = NanduWebClient.formatCoins(profile.coins);
            Font coinFont = renderer.getScaledFont(4, 16 * scale);
            int coinWidth = renderer.measureText(g, coinFont, coinText) + roundPx(56 * scale);
            // The coin button ends 10 pixels left of the account button, so its position follows
            // the account label's width.
            int coinX = accountX - roundPx(10 * scale) - coinWidth;
            if (renderer.drawToggleButton(g, coinX, buttonY, coinWidth, buttonDim, true,
                    PANEL_COLORS, "inicio:monedas")) {
                action = MenuAction.TIENDA;
            }
            renderer.setTooltip("inicio:monedas", "Tus ÑanduCoins: se ganan jugando y se gastan en la tienda",
                    null, coinX, buttonY, coinWidth, buttonDim);
            BufferedImage coinImage = ImageScaler.loadImage("/img/moneda.png");
            ImageScaler.drawScaled(g, coinImage, coinX + roundPx(10 * scale),
                    buttonY + (buttonDim - roundPx(26 * scale)) / 2 + renderer.pressOffset, roundPx(26 * scale));
            g.setColor(COLOR_GOLD);
            renderer.drawText(g, coinFont, coinText, coinX + roundPx(44 * scale),
                    UiPainter.centerTextY(g, coinFont, buttonY, buttonDim) + renderer.pressOffset);
        }
        return action;
    }

    /**
     * The backdrop with everything under the top band darkened; used as the
     * base behind dialogs.
     */
    BufferedImage renderDarkenedBackdrop(int width, int height, double scale) {
        // The dimmed copy is built from the cached backdrop, so asking for it first builds or
        // reuses the backdrop at the same size.
        BufferedImage backdrop = renderBackdrop(width, height, scale);
        // Only a change of the backdrop's pixel size rebuilds the overlay. clearCache also drops
        // it.
        if (cachedOverlay == null || cachedOverlayWidth != backdrop.getWidth()
                || cachedOverlayHeight != backdrop.getHeight()) {
            BufferedImage overlay = new BufferedImage(backdrop.getWidth(), backdrop.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D og = overlay.createGraphics();
            try {
                og.drawImage(backdrop, 0, 0, null);
                // The same band height as renderBackdrop, in device pixels, so the dimming starts
                // just below the band and its light line.
                int bandHeight = roundPx(64 * uiScale(width, height) * scale);
                og.setColor(new Color(5, 12, 30, 200));
                // The fill is given the full image height from its start row. Anything past the
                // bottom is clipped.
                og.fillRect(0, bandHeight + Math.max(1, roundPx(scale)), overlay.getWidth(), overlay.getHeight());
            } finally {
                og.dispose();
            }
            cachedOverlay = overlay;
            cachedOverlayWidth = overlay.getWidth();
            cachedOverlayHeight = overlay.getHeight();
        }
        return cachedOverlay;
    }

    /** The complete home screen: backdrop, menu and every panel. Returns what was clicked. */
    MenuAction drawScreen(Graphics2D g, int width, int height) {
        UiPainter.setAntialiasing(g);
        // The backdrop is built at the transform's device scale, then drawn back at the logical
        // width and height. The transform maps it one-to-one onto device pixels.
        g.drawImage(renderBackdrop(width, height, g.getTransform().getScaleX()), 0, 0, width, height, null);
        // Keep the season, news, friends and account data fresh.
        session.refreshSeason();
        session.refreshNews();
        session.fetchFriends("inicio", 10000);
        // The account is fetched again when missing or when the last refresh is more than 900000
        // ms old, which is 15 minutes.
        if (session.isLoggedIn() && (session.account == null
                || System.currentTimeMillis() - session.accountRefreshMs > 900000)) {
            session.refreshAccount();
        }
        double scale = uiScale(width, height);
        // The home screen always highlights key 0, is never paused, and shows no close button in
        // its band.
        MenuAction result = drawMenu(g, width, height, 0, false, false);
        int bannerH = roundPx(64 * scale);
        NanduWebClient.AccountProfile profile = session.account;
        boolean logged = session.isLoggedIn();
        String name = accountLabel();
        BufferedImage avatar = logged ? avatarSource.ownAvatarImage() : null;

        // Left column: season and account summary.
        int leftX = roundPx(56 * scale);
        int topY = bannerH + roundPx(70 * scale);
        int leftWidth = roundPx(420 * scale);
        NanduWebClient.Season season = session.season;
        Font brandFont = renderer.getScaledFont(4, 20 * scale);
        Font seasonFont = renderer.getScaledFont(4, 62 * scale);
        Font smallFont = renderer.getScaledFont(2, 15 * scale);
        Font rankFont = renderer.getScaledFont(4, 19 * scale);
        g.setColor(COLOR_ACCENT);
        renderer.drawText(g, brandFont, "ÑANDUTÍHAX", leftX, topY);
        drawShadowedText(g, seasonFont, season == null ? "TEMPORADA" : "TEMPORADA " + season.number,
                leftX, topY + roundPx(60 * scale));
        g.setColor(COLOR_SOFT_WHITE);
        String daysText;
        // No season data gives an empty line. A season with no day count reads as ongoing, and
        // exactly one day uses the singular form.
        if (season == null) {
            daysText = "";
        } else if (season.daysLeft == null) {
            daysText = "En curso";
        } else if (season.daysLeft.intValue() == 1) {
            daysText = "Queda 1 día";
        } else {
            daysText = "Quedan " + season.daysLeft + " días";
        }
        renderer.drawText(g, smallFont, daysText, leftX + roundPx(4 * scale), topY + roundPx(88 * scale));
        int infoY = topY + roundPx(132 * scale);
        // The division block needs a logged-in player with a loaded points value. A logged-in
        // player without it sees the status line, and a guest sees the sign-in prompt.
        if (logged && profile != null && profile.points != null) {
            Color divisionColor = parseColor(profile.divisionColor, COLOR_ACCENT);
            String prefix = profile.divisionPrefix == null ? "" : profile.divisionPrefix + " ";
            String divisionName = profile.divisionName == null ? profile.division : profile.divisionName;
            g.setColor(divisionColor);
            // The returned value is used as the x where the points text continues on the same
            // line.
            int afterDivision = renderer.drawText(g, rankFont, prefix + divisionName.toUpperCase(), leftX, infoY);
            g.setColor(COLOR_WHITE);
            String rankText = profile.rank != null ? "  ·  #" + profile.rank : "";
            renderer.drawText(g, rankFont, "  ·  " + profile.points + " PTS" + rankText, afterDivision, infoY);
            // Progress toward the next division, in ten segments.
            int barY = infoY + roundPx(14 * scale);
            int barH = roundPx(10 * scale);
            int segments = 10;
            double progress;
            // No points-to-next value means the top division, so the bar is full. Otherwise
            // progress is points above the floor over the span to the next division. With 350
            // points, floor 300 and 150 to go, that is 50 / 200 = 0.25. A minimum of 0.03 always
            // leaves a sliver.
            if (profile.pointsToNext == null) {
                progress = 1.0;
            } else {
                int points = profile.points;
                int floor = profile.divisionFloor == null ? 0 : profile.divisionFloor;
                progress = Math.max(0.03, Math.min(1.0, (double) (points - floor)
                        / Math.max(1, profile.points.intValue() + profile.pointsToNext.intValue() - floor)));
            }
            int segGap = roundPx(4 * scale);
            // Ten segments share the width with nine gaps. At scale 1 this is (420 − 36) / 10 = 38
            // pixels each.
            int segW = (leftWidth - segGap * 9) / segments;
            for (int i = 0; i < segments; i++) {
                int segX = leftX + i * (segW + segGap);
                g.setColor(new Color(255, 255, 255, 40));
                g.fillRoundRect(segX, barY, segW, barH, barH, barH);
                // Each segment takes its part of progress × 10. For 0.25, that is 2.5, so segments
                // 0 and 1 are full, segment 2 is half full, and the rest are empty.
                double fill = Math.max(0.0, Math.min(1.0, progress * segments - i));
                if (fill > 0.0) {
                    g.setColor(divisionColor);
                    // A partly filled segment is at least barH wide, so its rounded ends still
                    // look round.
                    g.fillRoundRect(segX, barY, Math.max(barH, roundPx(segW * fill)), barH, barH, barH);
                }
            }
            g.setColor(COLOR_SOFT_WHITE);
            String nextText = profile.pointsToNext == null
                    ? "Estás en la división más alta"
                    : "Te faltan " + profile.pointsToNext + " puntos para " + profile.nextDivision;
            int barBottom = barY + barH;
            renderer.drawText(g, smallFont, nextText, leftX, barBottom + roundPx(24 * scale));
            int buttonH = roundPx(52 * scale);
            // The button starts one button height below the bar. The line of text about the next
            // division sits in that space.
            int buttonY = barBottom + buttonH;
            if (renderer.drawToggleButton(g, leftX, buttonY, leftWidth, buttonH, true, BUTTON_COLORS_INVITE,
                    "inicio:ver mi cuenta")) {
                result = MenuAction.CUENTA;
            }
            Font buttonFont = renderer.getScaledFont(4, 20 * scale);
            g.setColor(COLOR_WHITE);
            renderer.drawCenteredText(g, buttonFont, "VER MI CUENTA", leftX, leftWidth,
                    UiPainter.centerTextY(g, buttonFont, buttonY, buttonH) + renderer.pressOffset);
            // The stat rows begin 34 pixels below the button and are 30 pixels apart, with values
            // 130 pixels in from the labels. Missing counts show as 0.
            int statY = buttonY + (buttonH + roundPx(34 * scale));
            String[][] stats = {
                    {"PARTIDOS", String.valueOf(profile.matches == null ? 0 : profile.matches.intValue())},
                    {"GANADOS", String.valueOf(profile.wins == null ? 0 : profile.wins.intValue())},
                    {"GOLES", String.valueOf(profile.goals == null ? 0 : profile.goals.intValue())}};
            Font statLabelFont = renderer.getScaledFont(2, 16 * scale);
            Font statValueFont = renderer.getScaledFont(4, 18 * scale);
            for (String[] stat : stats) {
                g.setColor(COLOR_ACCENT);
                renderer.drawText(g, statLabelFont, stat[0], leftX, statY);
                g.setColor(COLOR_WHITE);
                renderer.drawText(g, statValueFont, stat[1], leftX + roundPx(130 * scale), statY);
                statY += roundPx(30 * scale);
            }
        } else if (logged) {
            g.setColor(COLOR_SOFT_WHITE);
            renderer.drawText(g, smallFont,
                    session.accountStatus != null ? session.accountStatus : "Trayendo tu cuenta…", leftX, infoY);
        } else {
            g.setColor(COLOR_WHITE);
            renderer.drawText(g, rankFont, "JUGÁS SIN CUENTA", leftX, infoY);
            g.setColor(COLOR_SOFT_WHITE);
            renderer.drawText(g, smallFont, "Entrá con tu cuenta para ver tu división y sumar puntos",
                    leftX, infoY + roundPx(28 * scale));
            int buttonY = infoY + roundPx(54 * scale);
            int buttonH = roundPx(52 * scale);
            if (renderer.drawToggleButton(g, leftX, buttonY, leftWidth, buttonH, true, BUTTON_COLORS_INVITE,
                    "inicio:iniciar sesión")) {
                result = MenuAction.CUENTA;
            }
            Font buttonFont = renderer.getScaledFont(4, 20 * scale);
            g.setColor(COLOR_WHITE);
            renderer.drawCenteredText(g, buttonFont, "INICIAR SESIÓN", leftX, leftWidth,
                    UiPainter.centerTextY(g, buttonFont, buttonY, buttonH) + renderer.pressOffset);
        }

        // Center: the player's podium and the group seats.
        int centerX = width / 2;
        // The podium center sits at 82% of the height. The group seats sit lower, at 88%.
        double podiumY = height * 0.82;
        NanduWebClient.AccountProfile cardProfile = logged ? profile : null;
        drawPlayerCard(g, centerX, roundPx(podiumY), scale, avatar, name, cardProfile);
        // The action returned so far is passed through the seats, so a click there can replace a
        // click in the menu or left column.
        MenuAction action = drawFriendsGroupSection(g, centerX, roundPx(height * 0.88), scale, result);
        NanduWebClient.FriendsState group = session.friendsState;
        // The leader label shows only for a busy group whose leader is the current player.
        if (group != null && group.isBusy() && group.isLeader(session.currentNick())) {
            Font leaderFont = renderer.getScaledFont(4, 12 * scale);
            g.setColor(COLOR_GOLD);
            renderer.drawCenteredText(g, leaderFont, "LÍDER DEL GRUPO", centerX - roundPx(120 * scale),
                    roundPx(240 * scale), roundPx(podiumY - scale * 34 - scale * 216 - scale * 78));
        }
        drawInviteCard(g, width, scale);

        // Right column: news, matchmaking panel with the format selector, and the play buttons.
        int panelWidth = roundPx(380 * scale);
        int panelX = width - roundPx(56 * scale) - panelWidth;
        int headerY = bannerH + roundPx(150 * scale);
        action = drawNoveltyCard(g, panelX, bannerH + roundPx(16 * scale), panelWidth,
                headerY - roundPx(14 * scale) - bannerH - roundPx(16 * scale), scale, action);
        int headerHeight = roundPx(160 * scale);
        drawMatchmakingHeader(g, panelX, headerY, panelWidth, headerHeight, scale);
        Font formatFont = renderer.getScaledFont(4, 22 * scale);
        int formatH = roundPx(40 * scale);
        int formatX = panelX + roundPx(18 * scale);
        // Four buttons share the panel width, less the margins of 18 and 16 and three 6-pixel
        // gaps. At scale 1 that is (380 − 34 − 18) / 4 = 82 pixels each.
        int formatW = (panelWidth - roundPx(18 * scale) - roundPx(16 * scale)
                - (FORMATS.length - 1) * roundPx(6 * scale)) / FORMATS.length;
        int headerBottom = headerY + headerHeight;
        // The format row sits 16 pixels above the bottom of the header, over the header's cached
        // background.
        int formatY = headerBottom - formatH - roundPx(16 * scale);
        String format = selectedFormat();
        for (int i = 0; i < FORMATS.length; i++) {
            boolean chosen = FORMATS[i].equals(format);
            int fx = formatX + i * (formatW + roundPx(6 * scale));
            // A click saves a format only when it is not already the chosen one. The new choice
            // takes effect from the next call to selectedFormat.
            if (renderer.drawToggleButton(g, fx, formatY, formatW, formatH, true,
                    chosen ? BUTTON_COLORS_SELECTED : PANEL_COLORS, "inicio:" + FORMATS[i]) && !chosen) {
                settings.setValue("nh_formato", (Object) FORMATS[i]);
            }
            // The digit after the 'x' gives the players per side, as in playerCount.
            int players = FORMATS[i].charAt(1) - '0';
            renderer.setTooltip("inicio:" + FORMATS[i], "Partidos de " + players + " contra " + players,
                    null, fx, formatY, formatW, formatH);
            g.setColor(chosen ? COLOR_HIGHLIGHT : COLOR_WHITE);
            renderer.drawCenteredText(g, formatFont, FORMATS[i].toUpperCase(), fx, formatW,
                    UiPainter.centerTextY(g, formatFont, formatY, formatH) + renderer.pressOffset);
        }

        int rowY = headerBottom + roundPx(18 * scale);
        int rowH = roundPx(64 * scale);
        int rowGap = roundPx(10 * scale);
        // The row splits its width after a 10-pixel gap: 55% for rooms and the rest for training.
        // At scale 1 that is 203 and 167 pixels.
        int rowInner = panelWidth - rowGap;
        int roomsW = rowInner * 55 / 100;
        int trainingW = rowInner - roomsW;
        int trainingX = panelX + roomsW + rowGap;
        if (renderer.drawToggleButton(g, panelX, rowY, roomsW, rowH, true, BUTTON_COLORS_INVITE,
                "inicio:buscar salas")) {
            action = MenuAction.SALAS;
        }
        renderer.setTooltip("inicio:buscar salas", "La lista de salas de HaxBall, con las de ÑandutíHax arriba",
                null, panelX, rowY, roomsW, rowH);
        Font roomsFont = renderer.getScaledFont(4, 20 * scale);
        Color textColor = COLOR_WHITE;
        g.setColor(textColor);
        renderer.drawCenteredText(g, roomsFont, "BUSCAR SALAS", panelX, roomsW,
                UiPainter.centerTextY(g, roomsFont, rowY, rowH) + renderer.pressOffset);
        if (renderer.drawToggleButton(g, trainingX, rowY, trainingW, rowH, true, BUTTON_COLORS_TRAINING,
                "inicio:entrenamiento")) {
            action = MenuAction.ENTRENAMIENTO;
        }
        renderer.setTooltip("inicio:entrenamiento", "Practicá tiros contra la IA, sin internet",
                null, trainingX, rowY, trainingW, rowH);
        Font trainingFont = renderer.getScaledFont(4, 15 * scale);
        g.setColor(textColor);
        renderer.drawCenteredText(g, trainingFont, "ENTRENAMIENTO", trainingX, trainingW,
                UiPainter.centerTextY(g, trainingFont, rowY, rowH) + renderer.pressOffset);

        // Matchmaking button.
        int searchY = rowY + rowH + roundPx(16 * scale);
        int searchH = roundPx(80 * scale);
        NanduWebClient.QueueState queue = session.queue;
        NanduWebClient.MatchState match = session.match;
        boolean matchReady = match != null && match.isReady();
        String me = session.currentNick();
        // A group larger than one team of the chosen format cannot search. For example, four
        // members in x3.
        boolean overflow = group != null && group.members.size() > playerCount();
        // Searching is blocked only when the player is in a busy group and is not its leader.
        boolean canSearch = !(group != null && group.isBusy() && !group.isLeader(me));
        String blockMessage;
        // The first message that applies wins: not logged in, then group too large, then not the
        // leader, then the session's own block. If none applies, the message is null.
        if (!logged) {
            blockMessage = "Entrá con tu cuenta para buscar partida";
        } else if (overflow) {
            blockMessage = "Tu grupo no entra en " + format + ": elegí otro formato";
        } else if (!canSearch) {
            blockMessage = "Busca el líder del grupo (" + group.leader + ")";
        } else {
            blockMessage = session.searchBlock;
        }
        // blockReason is set only when the message equals the session's block text. Only those
        // messages get split on ':' and recorded as a block hitbox.
        String blockReason = blockMessage != null && blockMessage.equals(session.searchBlock) ? blockMessage : null;
        // Having a queue counts as searching only until a match is ready.
        boolean searching = queue != null && !matchReady;
        // While searching the button stays enabled, so a click can cancel even when a block
        // message exists. A ready match disables it.
        boolean enabled = !matchReady && (searching || blockMessage == null);
        if (renderer.drawToggleButton(g, panelX, searchY, panelWidth, searchH, enabled, BUTTON_COLORS_ACCENT,
                "inicio:buscar partida")) {
            action = MenuAction.BUSCAR;
        }
        String searchTip;
        if (searching) {
            searchTip = "Tocá para dejar de buscar";
        } else if (matchReady) {
            searchTip = "Ya tenés una partida";
        } else if (blockMessage != null) {
            searchTip = blockMessage;
        } else {
            searchTip = "Busca gente para un partido " + format;
        }
        renderer.setTooltip("inicio:buscar partida", searchTip, null, panelX, searchY, panelWidth, searchH);
        if (!enabled) {
            // Washed-out look for the disabled button.
            withComposite(g, 0.38f, () -> {
                g.setColor(BUTTON_COLORS_ACCENT[0]);
                g.fillRoundRect(panelX, searchY, panelWidth, searchH, UiPainter.getCornerRadius(), UiPainter.getCornerRadius());
            });
        }
        Font searchFont = renderer.getScaledFont(4, 36 * scale);
        Font searchSubFont = renderer.getScaledFont(2, 13 * scale);
        String searchTitle;
        String searchSub;
        if (matchReady) {
            searchTitle = "PARTIDA LISTA";
            searchSub = match.roomLink == null ? "Abriendo la sala…" : "Entrando a la sala…";
        } else if (searching) {
            // Whole seconds since the search started, never negative if the clock goes backwards.
            long elapsed = Math.max(0L, (System.currentTimeMillis() - queue.startedAt) / 1000L);
            // Zero to three dots, changing every 400 ms, so the pattern repeats every 1.6 seconds.
            searchTitle = "BUSCANDO" + ".".repeat((int) (System.currentTimeMillis() / 400L % 4L));
            String bots;
            // The bot part shows only while a countdown is set and players are still missing. At
            // zero seconds it reads as filling with bots.
            if (queue.botCountdown >= 0 && queue.found < queue.needed) {
                bots = queue.botCountdown > 0 ? " · bots en " + queue.botCountdown + " s" : " · completando con bots";
            } else {
                bots = "";
            }
            // For example, 75 seconds with 3 of 6 players found gives "1:15 · 3 de 6 · tocá para
            // cancelar". The found count is capped at the number needed.
            searchSub = String.format("%d:%02d · %d de %d%s · tocá para cancelar",
                    elapsed / 60L, elapsed % 60L, Math.min(queue.found, queue.needed), queue.needed, bots);
            renderer.animating = true;
        } else {
            searchTitle = "BUSCAR PARTIDA";
            // A block reason "title: detail" shows only its title on the button.
            if (blockReason != null && blockReason.contains(":")) {
                blockMessage = blockReason.substring(0, blockReason.indexOf(':'));
            }
            searchSub = blockMessage;
        }
        g.setColor(enabled ? COLOR_HIGHLIGHT : new Color(11, 26, 51, 150));
        renderer.drawCenteredText(g, searchFont, searchTitle, panelX, panelWidth,
                UiPainter.centerTextY(g, searchFont, searchY, searchH)
                        - (searchSub != null ? roundPx(8 * scale) : 0) + renderer.pressOffset);
        if (searchSub != null) {
            g.setColor(new Color(11, 26, 51, enabled ? 200 : 170));
            renderer.drawCenteredText(g, searchSubFont, searchSub, panelX, panelWidth,
                    searchY + searchH - roundPx(14 * scale) + renderer.pressOffset);
        }
        // The hitbox name records which of the three button states is showing.
        renderer.recordHitbox(matchReady ? "inicio:partida lista"
                        : searching ? "inicio:buscando" : "inicio:sin buscar",
                panelX, searchY, panelWidth, searchH);

        // Under the button: last result, annulled match, notice or block detail.
        int belowY = searchY + searchH + roundPx(14 * scale);
        // Only one line shows below the button. The order is a finished match's result, then an
        // annulled match, then the session notice, then the detail of a block reason.
        if (match != null && !matchReady && match.winner != null) {
            // A null nick is looked up as an empty string.
            int myTeam = match.teamOf(me == null ? "" : me);
            // A winner of 0 is a draw. Any other value is compared with the player's team to tell
            // a win from a loss.
            boolean draw = match.winner.intValue() == 0;
            boolean won = !draw && match.winner.intValue() == myTeam;
            // Point changes are looked up by the lower-cased nick. A missing entry leaves the
            // points out of the line.
            Integer delta = (Integer) match.pointsDelta.get(me == null ? "" : me.toLowerCase());
            String resultText = (draw ? "EMPATE" : won ? "GANASTE" : "PERDISTE")
                    + "  " + match.scoreRed + " - " + match.scoreBlue;
            if (delta != null) {
                resultText = resultText + "   " + (delta.intValue() >= 0 ? "+" : "") + delta + " pts";
            }
            int resultH = roundPx(50 * scale);
            g.setColor(new Color(7, 23, 47, 215));
            g.fillRoundRect(panelX, belowY, panelWidth, resultH, roundPx(22 * scale), roundPx(22 * scale));
            Color border;
            if (draw) {
                border = new Color(56, 182, 255, 200);
            } else if (won) {
                border = new Color(0, 191, 99, 220);
            } else {
                border = new Color(255, 107, 107, 220);
            }
            g.setColor(border);
            g.setStroke(new BasicStroke((float) (2 * scale)));
            g.drawRoundRect(panelX + 1, belowY + 1, panelWidth - 2, resultH - 2,
                    roundPx(22 * scale), roundPx(22 * scale));
            Font resultFont = renderer.getScaledFont(4, 18 * scale);
            // On a draw textColor keeps its white value from the row above. Wins are green and
            // losses red.
            if (!draw) {
                textColor = won ? new Color(0x00BF63) : new Color(0xFF6B6B);
            }
            g.setColor(textColor);
            renderer.drawCenteredText(g, resultFont, resultText, panelX, panelWidth,
                    UiPainter.centerTextY(g, resultFont, belowY, resultH));
            renderer.recordHitbox("inicio:resultado:" + resultText, panelX, belowY, panelWidth, roundPx(50 * scale));
        } else if (match != null && "anulada".equals(match.status)) {
            // A penalized annulment shows the reason alone, in red. Otherwise a neutral sentence
            // is drawn, with the reason appended when there is one.
            g.setColor(match.penalized ? new Color(0xFF6B6B) : COLOR_SOFT_WHITE);
            String annulled = match.penalized
                    ? match.reason
                    : "La partida se anuló" + (match.reason != null ? ": " + match.reason : "");
            renderer.drawCenteredText(g, searchSubFont, annulled, panelX, panelWidth, belowY + roundPx(18 * scale));
            renderer.recordHitbox("inicio:anulada", panelX, belowY, panelWidth, roundPx(24 * scale));
        } else if (session.notice != null && !session.notice.isEmpty() && !matchReady && !searching) {
            g.setColor(new Color(0xFF9B9B));
            renderer.drawCenteredText(g, searchSubFont, session.notice, panelX, panelWidth, belowY + roundPx(18 * scale));
            renderer.recordHitbox("aviso:" + session.notice, panelX, belowY, panelWidth, roundPx(24 * scale));
        } else if (blockReason != null && blockReason.contains(":") && !matchReady && !searching) {
            g.setColor(new Color(0xFF9B9B));
            renderer.drawCenteredText(g, renderer.getScaledFont(2, 12 * scale),
                    blockReason.substring(blockReason.indexOf(':') + 1).trim(), panelX, panelWidth,
                    belowY + roundPx(18 * scale));
        }
        if (blockReason != null) {
            // This hitbox covers the search button and carries the full block reason.
            renderer.recordHitbox("bloqueo:" + blockReason, panelX, searchY, panelWidth, searchH);
        }

        // The friends tab is drawn after the panels, so it sits on top of them and its click takes
        // precedence.
        action = drawFriendsTab(g, width, height, scale, action);
        // The keyboard hint is left out while the touch overlay is on.
        if (!TouchOverlay.tactilEnabled) {
            Font hintFont = renderer.getScaledFont(2, 13 * scale);
            g.setColor(new Color(255, 255, 255, 150));
            renderer.drawText(g, hintFont, "F1  Configuración     F11  Pantalla completa",
                    leftX, height - roundPx(22 * scale));
        }
        // The update banner comes last: it is drawn over everything and its click overrides all
        // others.
        action = drawUpdateBanner(g, width, scale, bannerH, action);
        // The whole screen is recorded as one final hitbox, after all the controls' own.
        renderer.recordHitbox("inicio", 0, 0, width, height);
        return action;
    }

    /** The upper-cased first character of a name, or "?". */
    private static String capitalize(String name) {
        // The null and empty checks keep codePointAt from failing on an empty name.
        if (name == null || name.isEmpty()) return "?";
        // Working by code point keeps a character outside the basic plane whole, where charAt
        // would split it. "ñandu" gives "Ñ".
        int codePoint = name.codePointAt(0);
        return new String(Character.toChars(Character.toUpperCase(codePoint)));
    }

    /** Parses a hex color ("#RRGGBB" or "RRGGBB"), or returns the fallback. */
    private static Color parseColor(String hex, Color fallback) {
        try {
            // Every '#' is removed before parsing, so "#38B6FF" and "38B6FF" give the same opaque
            // color. Any other parse failure returns the fallback.
            if (hex != null) return new Color(Integer.parseInt(hex.replace("#", ""), 16));
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * The photo of a group member, by relative path or full URL, downloaded in
     * the background and cut to a circle. Returns null while it loads.
     */
    private BufferedImage loadGroupPhoto(String route) {
        // A null route draws the initial instead and starts no download.
        if (route == null) return null;
        BufferedImage photo = groupPhotoCache.get(route);
        if (photo != null) return photo;
        // Set.add returns true only for the first caller, so each route starts one thread even
        // though this runs every frame.
        if (groupPhotoLoading.add(route)) {
            Thread loader = new Thread(() -> {
                try {
                    // A route starting with "http" is used as it is. Anything else is appended to
                    // the client's base URL.
                    String url = route.startsWith("http") ? route : NanduWebClient.baseUrl() + route;
                    BufferedImage source = ImageScaler.readOrientedImage(session.loadImageBytes(url));
                    if (source != null) {
                        // Only a decoded image is stored, already cut to a circle. Failures store
                        // nothing, and the slot keeps its initial.
                        groupPhotoCache.put(route, ImageScaler.toCircleClamped(source));
                    }
                } catch (Exception ignored) {
                } // without a photo the slot keeps showing the initial
            }, "foto-del-grupo");
            // Daemon threads do not keep the program running if a download is still in progress at
            // exit.
            loader.setDaemon(true);
            loader.start();
        }
        // The first calls return null while the thread works. The photo appears on a later frame
        // once it is in groupPhotoCache.
        return null;
    }

    /** Horizontal offsets of the group seats from the center, in units of scale. */
    private static final int[] SEAT_OFFSETS = {155, -155, -305};

    /**
     * The group seats around the player's podium: one per other member, then
     * "+" slots up to the group size. A "+" slot opens the friends menu, or
     * the account when not logged in.
     */
    private MenuAction drawFriendsGroupSection(Graphics2D g, int x, int y, double scale,
                                               MenuAction action) {
        NanduWebClient.FriendsState state = session.friendsState;
        boolean logged = session.isLoggedIn();
        String me = session.currentNick();
        List<NanduWebClient.GroupMember> others = new ArrayList<>();
        if (state != null) {
            for (NanduWebClient.GroupMember member : state.members) {
                // The player is not shown as a seat of their own group.
                if (me != null && member.nick.equalsIgnoreCase(me)) continue;
                // The list keeps the server's order, so the first other member takes the right
                // seat.
                others.add(member);
            }
        }
        // Seats are the larger of the other members and the team size minus one, limited by the
        // group maximum and by the three offsets. With no data in x3: min(3, max(0, min(4, 3) −
        // 1)) = 2 empty slots. In x4 with a maximum of 4 there are three.
        int total = Math.min(SEAT_OFFSETS.length, Math.max(others.size(),
                Math.min(state == null ? 4 : state.maxGroup, playerCount()) - 1));
        // Half the avatar size: avatars are 92 pixels wide at scale 1.
        double spacing = 46 * scale;
        for (int i = 0; i < total; i++) {
            int sx = roundPx(x + SEAT_OFFSETS[i] * scale);
            if (i < others.size()) {
                NanduWebClient.GroupMember member = others.get(i);
                double floorW = 116 * scale;
                double floorH = 26 * scale;
                // Light pool under the seat, dimmer for offline members.
                g.setPaint(new RadialGradientPaint(
                        new Point2D.Double(sx, y), (float) (floorW * 0.62),
                        new float[]{0f, 1f},
                        new Color[]{new Color(140, 220, 255, member.online ? 170 : 60), new Color(56, 182, 255, 0)}));
                // The glow ellipse is 1.24 times the seat disc, with the alpha lowered for offline
                // members.
                g.fill(new Ellipse2D.Double(sx - floorW * 0.62, y - floorH * 0.62, floorW * 1.24, floorH * 1.24));
                // Seat disc.
                g.setColor(new Color(225, 240, 255, member.online ? 220 : 110));
                g.fill(new Ellipse2D.Double(sx - floorW / 2.0, y - floorH / 2.0, floorW, floorH));
                // Photo, or the initial while it has none.
                int avatarSize = roundPx(spacing * 2);
                int ax = roundPx(sx - spacing);
                // The avatar's bottom sits 20 pixels above the seat's center line.
                int ay = roundPx(y - 20 * scale - spacing * 2);
                BufferedImage photo = loadGroupPhoto(member.photo);
                if (photo != null) {
                    ImageScaler.drawScaled(g, photo, ax, ay, avatarSize);
                } else {
                    g.setColor(new Color(0x5689E5));
                    g.fill(new Ellipse2D.Double(ax, ay, avatarSize, avatarSize));
                    Font initialFont = renderer.getScaledFont(4, spacing * 1.05);
                    g.setColor(COLOR_WHITE);
                    renderer.drawCenteredText(g, initialFont, capitalize(member.nick), ax, avatarSize,
                            UiPainter.centerTextY(g, initialFont, ay, avatarSize));
                }
                // An offline member's photo or initial is covered with a dark translucent circle.
                if (!member.online) {
                    // Offline: darken the photo.
                    g.setColor(new Color(5, 12, 30, 140));
                    g.fill(new Ellipse2D.Double(ax, ay, avatarSize, avatarSize));
                }
                g.setColor(new Color(0x0A1022));
                g.setStroke(new BasicStroke((float) (4 * scale)));
                g.draw(new Ellipse2D.Double(ax, ay, avatarSize, avatarSize));
                // Name above the photo.
                Font nameFont = renderer.getScaledFont(4, 15 * scale);
                g.setColor(COLOR_WHITE);
                renderer.drawCenteredText(g, nameFont, member.nick, sx - roundPx(90 * scale), roundPx(180 * scale),
                        ay - roundPx(10 * scale));
                // The state is non-null here, since members only come from it.
                if (state.leader != null && state.leader.equalsIgnoreCase(member.nick)) {
                    Font leaderFont = renderer.getScaledFont(4, 11 * scale);
                    g.setColor(COLOR_GOLD);
                    renderer.drawCenteredText(g, leaderFont, "LÍDER", sx - roundPx(60 * scale), roundPx(120 * scale),
                            ay - roundPx(30 * scale));
                }
                // The hitbox is named after the member's nick.
                renderer.recordHitbox("grupo:" + member.nick, ax, ay, avatarSize, avatarSize);
                // A filled seat is complete, so the code skips the "+" slot drawing below.
                continue;
            }
            // Empty slot: a "+" button.
            int plusDiameter = roundPx(64 * scale);
            int px = sx - plusDiameter / 2;
            // The "+" button is 64 pixels wide, centered where a member's avatar would be.
            int py = roundPx(y - 20 * scale - spacing - plusDiameter / 2.0);
            String hoverId = "grupo:+" + (i + 1);
            if (renderer.drawToggleButton(g, px, py, plusDiameter, plusDiameter, true, PANEL_COLORS, hoverId)) {
                // Clicking opens the friends menu for a logged-in player, or the account screen
                // for a guest.
                action = logged ? MenuAction.AMIGOS : MenuAction.CUENTA;
            }
            renderer.setTooltip(hoverId,
                    logged ? "Invitar a un amigo a tu grupo" : "Entrá con tu cuenta para invitar amigos",
                    null, px, py, plusDiameter, plusDiameter);
            g.setColor(new Color(255, 255, 255, 210));
            // The arms start 30% in from each side, so the cross spans 40% of the button. At 64
            // pixels that is a 19-pixel inset and 26-pixel bars.
            int arm = roundPx(plusDiameter * 0.30);
            int thick = Math.max(2, roundPx(4 * scale));
            // The cross follows the press offset, like the labels of other buttons.
            int cy = py + renderer.pressOffset + plusDiameter / 2;
            g.fillRect(px + arm, cy - thick / 2, plusDiameter - arm * 2, thick);
            g.fillRect(px + plusDiameter / 2 - thick / 2, py + renderer.pressOffset + arm, thick, plusDiameter - arm * 2);
        }
        return action;
    }

    /**
     * Card for the first pending group invitation, at the top right, with
     * UNIRME and NO buttons.
     */
    private void drawInviteCard(Graphics2D g, int width, double scale) {
        NanduWebClient.FriendsState state = session.friendsState;
        // Only the first pending invitation gets a card. Nothing is drawn without friend data or
        // invitations.
        if (state == null || state.invitations.isEmpty()) return;
        NanduWebClient.FriendInvite invite = state.invitations.get(0);
        int cardW = roundPx(380 * scale);
        // The card shares the right column's position and width, starting 16 pixels below the
        // 64-pixel band.
        int cardX = width - roundPx(56 * scale) - cardW;
        int cardY = roundPx(64 * scale) + roundPx(16 * scale);
        int cardH = roundPx(116 * scale);
        g.setColor(new Color(10, 22, 52, 235));
        g.fillRoundRect(cardX, cardY, cardW, cardH, roundPx(20 * scale), roundPx(20 * scale));
        g.setColor(new Color(56, 182, 255, 220));
        g.setStroke(new BasicStroke((float) (2 * scale)));
        g.drawRoundRect(cardX, cardY, cardW, cardH, roundPx(20 * scale), roundPx(20 * scale));
        int avatarSize = roundPx(44 * scale);
        BufferedImage photo = loadGroupPhoto(invite.photo);
        if (photo != null) {
            ImageScaler.drawScaled(g, photo, cardX + roundPx(16 * scale),
                    cardY + roundPx(14 * scale), avatarSize);
        } else {
            g.setColor(new Color(0x5689E5));
            g.fill(new Ellipse2D.Double(cardX + 16 * scale, cardY + 14 * scale, avatarSize, avatarSize));
            Font initialFont = renderer.getScaledFont(4, 20 * scale);
            g.setColor(COLOR_WHITE);
            renderer.drawCenteredText(g, initialFont, capitalize(invite.from), cardX + roundPx(16 * scale), avatarSize,
                    UiPainter.centerTextY(g, initialFont, cardY + roundPx(14 * scale), avatarSize));
        }
        Font nameFont = renderer.getScaledFont(4, 16 * scale);
        Font bodyFont = renderer.getScaledFont(2, 13 * scale);
        g.setColor(COLOR_WHITE);
        renderer.drawText(g, nameFont, invite.from, cardX + roundPx(72 * scale), cardY + roundPx(34 * scale));
        g.setColor(COLOR_SOFT_WHITE);
        renderer.drawText(g, bodyFont, "te invita a su grupo", cardX + roundPx(72 * scale), cardY + roundPx(54 * scale));
        // Two equal buttons fill the card, less the 16-pixel margins and a 10-pixel gap: (380 − 32
        // − 10) / 2 = 169 pixels at scale 1.
        int btnW = (cardW - roundPx(16 * scale) * 2 - roundPx(10 * scale)) / 2;
        int btnH = roundPx(36 * scale);
        int btnY = cardY + cardH - btnH - roundPx(12 * scale);
        Font btnFont = renderer.getScaledFont(4, 15 * scale);
        if (renderer.drawToggleButton(g, cardX + roundPx(16 * scale), btnY, btnW, btnH, true,
                BUTTON_COLORS_INVITE, "invitacion:unirme")) {
            // The answer goes straight to the session from inside the drawing code, with no
            // MenuAction for the caller.
            session.respondGroupInvite(invite.id, true);
        }
        g.setColor(COLOR_WHITE);
        renderer.drawCenteredText(g, btnFont, "UNIRME", cardX + roundPx(16 * scale), btnW,
                UiPainter.centerTextY(g, btnFont, btnY, btnH) + renderer.pressOffset);
        if (renderer.drawToggleButton(g, cardX + roundPx(16 * scale) + btnW + roundPx(10 * scale), btnY, btnW, btnH, true,
                PANEL_COLORS, "invitacion:no")) {
            session.respondGroupInvite(invite.id, false);
        }
        g.setColor(COLOR_WHITE);
        renderer.drawCenteredText(g, btnFont, "NO", cardX + roundPx(16 * scale) + btnW + roundPx(10 * scale),
                btnW, UiPainter.centerTextY(g, btnFont, btnY, btnH) + renderer.pressOffset);
    }

    /** Matchmaking panel: cached grass background, the format title and the group status. */
    private void drawMatchmakingHeader(Graphics2D g, int x, int y, int width, int height, double scale) {
        // The background image is built at device resolution and drawn back at logical size, so it
        // stays sharp on scaled displays.
        double dpiScale = g.getTransform().getScaleX();
        int pw = roundPx(width * dpiScale);
        int ph = roundPx(height * dpiScale);
        // The cached background depends only on its pixel size. Title and status text are drawn
        // fresh over it each frame.
        if (cachedPanel == null || cachedPanelWidth != pw || cachedPanelHeight != ph) {
            // ARGB keeps the corners outside the rounded clip transparent over the backdrop.
            BufferedImage panel = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
            Graphics2D panelG = panel.createGraphics();
            try {
                panelG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                panelG.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Grass texture cropped to the rounded card, then a dark gradient and a neon border.
                panelG.setClip(new RoundRectangle2D.Double(0, 0, pw, ph, 22 * dpiScale, 22 * dpiScale));
                BufferedImage grass = loadGrassTexture();
                if (grass != null) {
                    // The texture is scaled to cover the card and enlarged 25% more, then
                    // centered. For a 570x240 card and a 1024x1024 texture: max(0.557, 0.234) ×
                    // 1.25 ≈ 0.696, giving 713x713.
                    double fit = Math.max(pw / (double) grass.getWidth(), ph / (double) grass.getHeight()) * 1.25;
                    int iw = roundPx(grass.getWidth() * fit);
                    int ih = roundPx(grass.getHeight() * fit);
                    panelG.drawImage(ImageScaler.resize(grass, Math.max(1, iw), Math.max(1, ih)), (pw - iw) / 2, (ph - ih) / 2, null);
                }
                panelG.setPaint(new GradientPaint(0, 0, new Color(7, 23, 47, 70),
                        0, ph, new Color(7, 23, 47, 235)));
                panelG.fillRect(0, 0, pw, ph);
                // The clip is cleared before the border, so the border's outer half is not cut off
                // by the rounded clip.
                panelG.setClip(null);
                panelG.setColor(new Color(56, 182, 255, 200));
                panelG.setStroke(new BasicStroke((float) (2 * dpiScale)));
                // The outline is inset by one device pixel, half the stroke width, so the 2-pixel
                // stroke stays inside the image.
                panelG.draw(new RoundRectangle2D.Double(dpiScale, dpiScale, pw - 2 * dpiScale, ph - 2 * dpiScale, 22 * dpiScale, 22 * dpiScale));
            } finally {
                panelG.dispose();
            }
            cachedPanel = panel;
            cachedPanelWidth = pw;
            cachedPanelHeight = ph;
        }
        // Drawn at logical size: the graphics transform maps the device-sized image back
        // one-to-one.
        g.drawImage(cachedPanel, x, y, width, height, null);

        Font eyebrowFont = renderer.getScaledFont(2, 13 * scale);
        Font titleFont = renderer.getScaledFont(4, 26 * scale);
        Font detailFont = renderer.getScaledFont(1, 13 * scale);
        g.setColor(COLOR_ACCENT);
        renderer.drawText(g, eyebrowFont, "MATCHMAKING", x + roundPx(18 * scale), y + roundPx(32 * scale));
        g.setColor(COLOR_WHITE);
        renderer.drawText(g, titleFont, "FUTSAL " + selectedFormat().toUpperCase(), x + roundPx(18 * scale), y + roundPx(64 * scale));
        NanduWebClient.FriendsState state = session.friendsState;
        // The same check as drawScreen's: more group members than players per side in the chosen
        // format.
        boolean overflow = state != null && state.members.size() > playerCount();
        g.setColor(overflow ? COLOR_GOLD : COLOR_SOFT_WHITE);
        String detail;
        // In order: a group too large in gold, then the size of a busy group against the team
        // size, then a prompt to pick a format.
        if (overflow) {
            detail = "Tu grupo es de " + state.members.size() + ": en " + selectedFormat() + " entran " + playerCount();
        } else if (state != null && state.isBusy()) {
            detail = "Grupo de " + state.members.size() + " de " + playerCount();
        } else {
            detail = "Elegí el formato";
        }
        renderer.drawText(g, detailFont, detail, x + roundPx(18 * scale), y + roundPx(90 * scale));
    }

    /**
     * The player's podium: a glowing disc with two rotating arcs, the avatar
     * (or the initial) above it, the name, and the division line when a
     * profile is given.
     */
    private void drawPlayerCard(Graphics2D g, int x, int y, double scale, BufferedImage avatar,
                                String name, NanduWebClient.AccountProfile profile) {
        // The arcs take their angle from the monotonic clock, so their speed does not depend on
        // how often frames are drawn.
        double seconds = System.nanoTime() / 1E09;
        double podiumW = scale * 240;
        double podiumH = scale * 52;
        double cx = x;
        double cy = y;
        g.setPaint(new RadialGradientPaint(new Point2D.Double(cx, cy), (float) (podiumW * 0.62),
                new float[]{0f, 0.55f, 1f},
                new Color[]{new Color(140, 220, 255, 230), new Color(56, 182, 255, 120), new Color(56, 182, 255, 0)},
                MultipleGradientPaint.CycleMethod.NO_CYCLE));
        // The glow ellipse is 1.24 times the disc, and its radial gradient fades to zero alpha at
        // the edge.
        g.fill(new Ellipse2D.Double(cx - podiumW * 0.62, cy - podiumH * 0.62, podiumW * 1.24, podiumH * 1.24));
        g.setColor(new Color(225, 240, 255, 235));
        double discX = cx - podiumW / 2.0;
        double discY = cy - podiumH / 2.0;
        g.fill(new Ellipse2D.Double(discX, discY, podiumW, podiumH));
        g.setColor(new Color(170, 215, 245));
        g.setStroke(new BasicStroke((float) (scale * 3)));
        g.draw(new Ellipse2D.Double(discX, discY, podiumW, podiumH));
        // Two arcs turning at 40 degrees per second.
        g.setColor(new Color(56, 182, 255, 220));
        g.setStroke(new BasicStroke((float) (scale * 3.5), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // At 40 degrees per second, 10.5 seconds gives 420 % 360 = 60 degrees.
        double angle = seconds * 40.0 % 360.0;
        double arcX = cx - podiumW * 0.42;
        double arcY = cy - podiumH * 0.42;
        double arcW = podiumW * 0.84;
        double arcH = podiumH * 0.84;
        g.draw(new Arc2D.Double(arcX, arcY, arcW, arcH, angle, 70.0, Arc2D.OPEN));
        // The second arc starts 180 degrees after the first, so the two 70-degree arcs stay on
        // opposite sides.
        g.draw(new Arc2D.Double(arcX, arcY, arcW, arcH, angle + 180.0, 70.0, Arc2D.OPEN));
        // Glow behind the avatar.
        double radius = scale * 108;
        // The avatar is 216 pixels across at scale 1. Its center is 34 pixels plus one radius
        // above the podium center, so its bottom clears the disc.
        double avatarCenterY = cy - scale * 34 - radius;
        double glowRadius = radius * 1.9;
        // The glow is centered a third of a radius below the avatar center and reaches 1.9 radii
        // out.
        double glowY = avatarCenterY + radius * 0.35;
        g.setPaint(new RadialGradientPaint(new Point2D.Double(cx, glowY), (float) glowRadius,
                new float[]{0f, 0.5f, 1f},
                new Color[]{new Color(140, 220, 255, 120), new Color(90, 190, 255, 45), new Color(56, 182, 255, 0)}));
        g.fill(new Ellipse2D.Double(cx - glowRadius, glowY - glowRadius, glowRadius * 2.0, glowRadius * 2.0));
        g.setColor(new Color(0, 0, 0, 60));
        // A soft dark ellipse just above the podium center, 1.6 radii wide, drawn under the
        // avatar.
        g.fill(new Ellipse2D.Double(cx - radius * 0.8, cy - scale * 12, radius * 1.6, scale * 22));
        int avatarSize = roundPx(radius * 2.0);
        int ax = roundPx(cx - radius);
        int ay = roundPx(avatarCenterY - radius);
        if (avatar != null) {
            ImageScaler.drawScaled(g, avatar, ax, ay, avatarSize);
        } else {
            g.setColor(new Color(0xE56E56));
            g.fill(new Ellipse2D.Double(ax, ay, avatarSize, avatarSize));
            // The initial's font is sized to the avatar radius, about half the circle's diameter.
            Font initialFont = renderer.getScaledFont(4, radius * 1.05);
            g.setColor(COLOR_WHITE);
            renderer.drawCenteredText(g, initialFont, capitalize(name), ax, avatarSize,
                    UiPainter.centerTextY(g, initialFont, ay, avatarSize));
        }
        g.setColor(new Color(10, 16, 34));
        g.setStroke(new BasicStroke((float) (scale * 6)));
        g.draw(new Ellipse2D.Double(ax, ay, avatarSize, avatarSize));
        // Name with a drop shadow.
        double nameSize = scale * 24;
        Font nameFont = renderer.getScaledFont(4, nameSize);
        Font divisionFont = renderer.getScaledFont(2, scale * 15);
        // The name baseline sits 46 pixels above the avatar top. drawScreen's leader label is
        // placed relative to this same geometry.
        int nameY = ay - roundPx(scale * 46);
        if (name == null) {
            // A null name is drawn as empty text, so measuring and drawing do not receive null.
            name = "";
        }
        int nameWidth = renderer.measureText(g, nameFont, name);
        g.setColor(new Color(0, 0, 0, 120));
        int nameX = x - nameWidth / 2;
        // The shadow copy is offset 2 pixels right and down and drawn before the white text.
        renderer.drawText(g, nameFont, name, nameX + 2, nameY + 2);
        g.setColor(COLOR_WHITE);
        renderer.drawText(g, nameFont, name, nameX, nameY);
        // The division line needs a profile with points, and drawScreen passes a profile only for
        // a logged-in player.
        if (profile != null && profile.points != null) {
            String prefix = profile.divisionPrefix == null ? "" : profile.divisionPrefix + " ";
            String divisionName = profile.divisionName == null ? "" : profile.divisionName;
            String line = prefix + divisionName + "  ·  " + profile.points;
            g.setColor(parseColor(profile.divisionColor, COLOR_ACCENT));
            renderer.drawCenteredText(g, divisionFont, line, x - roundPx(scale * 200), roundPx(scale * 400),
                    nameY + roundPx(nameSize));
        }
    }

    // ---- Additional helpers ---------------------------------------------------------------

    /** Runs the drawing action with the given extra opacity. */
    private static void withComposite(Graphics2D g, float alpha, Action action) {
        Composite previous = g.getComposite();
        // Sets a SrcOver composite at the given alpha, replacing the current composite rather than
        // combining with it.
        g.setComposite(AlphaComposite.SrcOver.derive(alpha));
        try {
            action.run();
        } finally {
            // The earlier composite comes back even if the action throws, so later drawing keeps
            // its normal opacity.
            g.setComposite(previous);
        }
    }

    /**
     * Draws a dark copy 3 pixels right and 4 pixels down, then the white text over it.
     */
    private void drawShadowedText(Graphics2D g, Font font, String text, int x, int y) {
        g.setColor(new Color(0, 0, 0, 110));
        renderer.drawText(g, font, text, x + 3, y + 4);
        g.setColor(COLOR_WHITE);
        renderer.drawText(g, font, text, x, y);
    }

    /**
     * A no-argument drawing callback for withComposite, used here by the lambda in drawScreen.
     */
    private interface Action {
        void run();
    }

}
