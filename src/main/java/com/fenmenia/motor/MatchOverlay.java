/*
 * Draws animated text banners over a game view and loads per-room media (avatars, team shields, a
 * tournament logo, goal sounds) from the web once a room is recognized. Room data comes in through
 * applyRoomList, updateAssets and handleSignal, which set the shared active flag and replace whole
 * maps of URLs. Image downloads run on one background executor, created by setRoomLink,
 * setMatchmakingRoom or putSoundUrl and shut down by disconnect. showBanner and showGoalBanner
 * create banners, a separate render thread pre-renders them into BannerFrames, and drawOverlay
 * draws them each frame, fading and scaling along Bézier curves. Goal sounds come from
 * pickWeighted over the room's sound table (playGoal) or from a short polling thread that waits
 * for the web to report the latest goal (startGoalWatcher).
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

final class MatchOverlay {

    /**
     * Relative media paths are prefixed with this base; paths starting with "http" are used as
     * they are.
     */
    static String baseUrl() {
        return NanduWebClient.baseUrl();
    }

    // Zero-width prefixes that mark signed messages in the chat
    static final String markerPrefixA = "\u200B\u2062", markerPlain = "\u200B\u200B", markerStart = "\u200B\u200C",
            markerWin = "\u200B\u2060", markerTime = "\u200B\u2061";
    /**
     * hasMarker accepts any of these, but handleSignal then tests only the start, win, time and
     * plain markers, in that order, so a message carrying only markerPrefixA turns the overlay on
     * without showing a banner.
     */
    private static final String[] markers = {markerPrefixA, markerPlain, markerStart, markerWin, markerTime};

    /**
     * Substring test, so a marker anywhere in the message counts, not only at its start.
     */
    private static boolean hasMarker(String t) {
        for (String m : markers) if (t.contains(m)) return true;
        return false;
    }

    /**
     * Delay between showGoalBanner and the goal banner replacing the current one; it is added to
     * the banner's startMs.
     */
    private static final int goalBannerMs = 900;
    /**
     * Banner age in ms at which the fade-out begins; drawOverlay and currentBannerText both drop
     * the banner 300 ms after this.
     */
    private static final int animEndMs = 3200;
    private static final String userAgent = "MotorFenmeNia/0.4";
    private static final int iconSize = 128;

    /**
     * The strip is 34% of the screen height, never under 90 px: 720 gives 244.8, rounded to 245,
     * while 200 gives 68, raised to 90.
     */
    private static int bannerHeight(int screenHeight) { return (int) Math.round(Math.max(90, screenHeight * 0.34)); }

    /**
     * Set by applyRoomList, setMatchmakingRoom or handleSignal. While false, drawOverlay draws
     * nothing, findAvatarUrl skips room avatars and lookupCountry returns its fallback.
     */
    volatile boolean active;

    /**
     * Non-null enables updateAssets and playGoal, and the id is part of the seed for the weighted
     * sound pick.
     */
    volatile String matchRoom;

    private final UiPainter host;

    /**
     * Lower-cased player name to avatar URL. This class swaps the volatile maps for new ones and
     * does not edit them in place, so a reader holding one sees a stable snapshot.
     */
    private volatile Map<String, String> avatarUrls = new HashMap<>();

    /**
     * Lower-cased team key to its raw sound entry, which may hold an "azar" list that pickWeighted
     * chooses from.
     */
    private volatile Map<String, Object> sounds = new HashMap<>();

    /**
     * Last room map given to updateAssets, compared by identity so the same object is not parsed
     * twice.
     */
    private volatile Map<String, Object> roomData;
    /**
     * Goals counted in the current matchmaking room, guarded by this object's lock; reset on room
     * change and disconnect.
     */
    private int goalCounter;

    volatile int soundsPlayed;

    /**
     * Receives log lines; by default it drops them.
     */
    Consumer<String> logger = m -> {};
    /**
     * Room link being watched; applyRoomList and the goal watcher compare it with
     * RoomList.normalize of each listed link.
     */
    private volatile String roomLink;

    /**
     * Avatars from the web room list; findAvatarUrl reads them after avatarUrls and only while
     * active.
     */
    private volatile Map<String, String> roomAvatarUrls = new HashMap<>();

    /**
     * URL to circular portrait, or blankImage after a failed load, so getCachedImage can tell a
     * failure (blank) from a load still pending (absent).
     */
    private final ConcurrentHashMap<String, BufferedImage> thumbnailCache = new ConcurrentHashMap<>();

    /**
     * Shared marker for failed loads, always compared by identity.
     */
    private static final BufferedImage blankImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    /**
     * URL to icon: the portrait itself for square sources, otherwise a second circle made with
     * toCircle's last argument set to true.
     */
    private final ConcurrentHashMap<String, BufferedImage> iconCache = new ConcurrentHashMap<>();

    /**
     * Palette key ("inicio", "victoria", "tiempo") to hex color strings from the room list;
     * showBanner hands the array for its key to the new banner.
     */
    private final Map<String, String[]> bannerPalettes = new ConcurrentHashMap<>();

    volatile NanduWebClient matchSource;

    volatile SoundEngine soundPlayer;
    /**
     * Background worker for downloads; null until created. Tasks read it into a local first, since
     * disconnect or setRoomLink can replace it.
     */
    private ScheduledExecutorService executor;
    private HttpClient httpClient;

    /**
     * Server time of the last goal a watcher claimed, so two watchers do not play the same goal.
     */
    private volatile long lastGoalStamp;

    volatile int roomUpdates;
    volatile int imagesLoaded;

    /**
     * currentBanner is the one drawn; pendingBanner waits until its startMs and drawOverlay then
     * promotes it.
     */
    private volatile Banner currentBanner, pendingBanner;

    /**
     * Newest frames from the render thread; drawOverlay uses them only when both the banner and
     * the size match.
     */
    private volatile BannerFrames cachedFrames;

    /**
     * Pre-rendered pieces of one banner at one size: the text card, the dark gradient strip, and
     * both combined for the steady phase.
     */
    private static final class BannerFrames {
        Banner banner;
        int width, height;
        BufferedImage textImage, fadeImage, glowImage;
    }

    /**
     * A single daemon thread, so frame builds run one at a time, in order, and the latest finished
     * build is the one left in cachedFrames.
     */
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cartel-de-la-casa");
        t.setDaemon(true);
        return t;
    });
    /**
     * Last banner and size sent to the render thread, guarded by renderExecutor's lock.
     */
    private Banner lastRenderBanner;
    private int lastWidth, lastHeight;
    private volatile int screenWidth;
    private volatile int screenHeight;
    /**
     * Frames built on the drawing thread when sizeLocked is set, kept apart from cachedFrames.
     */
    private BannerFrames spareFrames;

    /**
     * The tournament fields below are set by applyTournament and cleared by resetTournament,
     * except ballShine, which keeps its last value.
     */
    volatile boolean tournamentActive;
    volatile String redTeamCode;
    volatile String blueTeamCode;
    volatile BufferedImage tournamentLogo;
    private volatile String tournamentLogoUrl;
    volatile BufferedImage redShield;
    volatile BufferedImage blueShield;
    private volatile String redShieldUrl;
    private volatile String blueShieldUrl;
    /**
     * Shield URL as given (relative or absolute) to decoded image; disconnect does not clear it.
     */
    private final Map<String, BufferedImage> shieldCache = new ConcurrentHashMap<>();
    volatile String scoreboardStyle;
    volatile String pitchKey;
    volatile String ballTexture;
    volatile String stadiumKey;
    volatile double ballShine = 0.5;
    /**
     * Lower-cased player name to country code.
     */
    private volatile Map<String, String> countries = new HashMap<>();

    /**
     * Widths under 50 or heights under 1 are ignored. A request for the same Banner object and
     * size as the last one is dropped even while its build is still running, and the check-and-set
     * runs under the lock so two threads cannot queue the same build.
     */
    private void scheduleRender(Banner b, int w, int h) {
        if (b == null || w < 50 || h < 1) return;
        synchronized (renderExecutor) {
            if (lastRenderBanner == b && lastWidth == w && lastHeight == h) return;
            lastRenderBanner = b;
            lastWidth = w;
            lastHeight = h;
        }
        renderExecutor.execute(() -> {
            try {
                cachedFrames = buildFrames(b, w, h);
            } catch (Throwable t) {
                // A failed build drops the banner only if it is still current, so a newer banner
                // shown meanwhile is kept.
                if (currentBanner == b) currentBanner = null;
            }
        });
    }

    /**
     * The card has width up to w but its own height, and it is centered on the strip; a card 300
     * px tall on a 245 px strip lands at y = -55 / 2 = -27, so its padding is cut off top and
     * bottom.
     */
    private BannerFrames buildFrames(Banner banner, int w, int h) {
        BannerFrames bf = new BannerFrames();
        bf.banner = banner;
        bf.width = w;
        bf.height = h;
        bf.textImage = renderBannerText(banner, w);
        bf.fadeImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D fg = bf.fadeImage.createGraphics();
        // Same dark color at alpha 0 and 128, so the gradient changes only opacity: clear at the
        // edges and about half opaque between 18% and 82% of the height.
        Color tr = new Color(8, 12, 16, 0), to = new Color(8, 12, 16, 128);
        fg.setPaint(new LinearGradientPaint(0, 0, 0, h,
                new float[]{0f, 0.18f, 0.82f, 1f}, new Color[]{tr, to, to, tr}));
        fg.fillRect(0, 0, w, h);
        fg.dispose();
        bf.glowImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D gg = bf.glowImage.createGraphics();
        // The glow image is fade plus text in one picture, letting drawOverlay draw it with a
        // single blit while the banner is fully shown.
        gg.drawImage(bf.fadeImage, 0, 0, null);
        int x = (w - bf.textImage.getWidth()) / 2, y = (h - bf.textImage.getHeight()) / 2;
        gg.drawImage(bf.textImage, x, y, null);
        gg.dispose();
        return bf;
    }

    MatchOverlay(UiPainter host) {
        this.host = host;
    }

    /**
     * ballShine and shieldCache are left as they are.
     */
    private void resetTournament() {
        tournamentActive = false;
        redTeamCode = blueTeamCode = null;
        tournamentLogo = null;
        tournamentLogoUrl = null;
        scoreboardStyle = pitchKey = ballTexture = stadiumKey = null;
        redShield = blueShield = null;
        redShieldUrl = blueShieldUrl = null;
    }

    /**
     * A null url clears that side and the same URL is a no-op. Otherwise the cached image, or
     * null, is shown at once and a missing one is fetched on the executor. The task assigns the
     * image only to a side whose URL still matches, so a late result for a replaced URL goes to
     * the cache but is not shown. If the executor refuses the task, the URL is cleared so a later
     * call tries again.
     */
    private void loadShield(boolean red, String url) {
        if (url == null) {
            if (red) {
                redShield = null;
                redShieldUrl = null;
            } else {
                blueShield = null;
                blueShieldUrl = null;
            }
            return;
        }
        String current = red ? redShieldUrl : blueShieldUrl;
        if (url.equals(current)) return;
        if (red) redShieldUrl = url;
        else blueShieldUrl = url;
        BufferedImage cached = shieldCache.get(url);
        if (red) redShield = cached;
        else blueShield = cached;
        ExecutorService pool = executor;
        if (cached != null || pool == null) return;
        try {
            pool.execute(() -> {
                try {
                    String full = url.startsWith("http") ? url : baseUrl() + url;
                    BufferedImage img = ImageScaler.readOrientedImage(fetchBytes(full));
                    if (img != null) {
                        shieldCache.put(url, img);
                        if (url.equals(redShieldUrl)) redShield = img;
                        if (url.equals(blueShieldUrl)) blueShield = img;
                    }
                } catch (Throwable ignored) {}
            });
        } catch (RuntimeException inApago) {
            if (red) redShieldUrl = null;
            else blueShieldUrl = null;
        }
    }

    /**
     * Each missing level of the "torneo" object leaves its fields null; "brillo" replaces
     * ballShine only when it is a number.
     */
    private void applyTournament(Map<String, Object> roomEntry) {
        tournamentActive = true;
        Map<String, Object> torneo = Json.asMap(roomEntry.get("torneo"));
        redTeamCode = torneo == null ? null : Json.optString(torneo.get("siglaRojo"), null);
        blueTeamCode = torneo == null ? null : Json.optString(torneo.get("siglaAzul"), null);
        Map<String, Object> marcador = torneo == null ? null : Json.asMap(torneo.get("marcador"));
        scoreboardStyle = marcador == null ? null : Json.optString(marcador.get("estilo"), null);
        Map<String, Object> cancha = torneo == null ? null : Json.asMap(torneo.get("cancha"));
        pitchKey = cancha == null ? null : Json.optString(cancha.get("clave"), null);
        Map<String, Object> estadio = torneo == null ? null : Json.asMap(torneo.get("estadio"));
        stadiumKey = estadio == null ? null : Json.optString(estadio.get("clave"), null);
        Map<String, Object> pelota = torneo == null ? null : Json.asMap(torneo.get("pelota"));
        if (pelota != null && pelota.get("brillo") instanceof Number)
            ballShine = ((Number) pelota.get("brillo")).doubleValue();
        ballTexture = pelota == null ? null : Json.optString(pelota.get("textura"), null);
        loadShield(true, torneo == null ? null : Json.optString(torneo.get("escudoRojo"), null));
        loadShield(false, torneo == null ? null : Json.optString(torneo.get("escudoAzul"), null));
        String logoUrl = torneo == null ? null : Json.optString(torneo.get("logoUrl"), null);
        // A URL ending in the default logo path counts as no logo.
        if (logoUrl == null || logoUrl.endsWith("/img/torneo-logo.png")) {
            tournamentLogo = null;
            tournamentLogoUrl = null;
            return;
        }
        // The same URL is already set, so its image or its pending load is kept.
        if (logoUrl.equals(tournamentLogoUrl)) return;
        tournamentLogoUrl = logoUrl;
        ExecutorService pool = executor;
        if (pool == null) return;
        try {
            pool.execute(() -> {
                try {
                    String full = logoUrl.startsWith("http") ? logoUrl : baseUrl() + logoUrl;
                    BufferedImage img = ImageScaler.readOrientedImage(fetchBytes(full));
                    // Stored only if the logo URL has not changed since; a null decode result also
                    // clears the image.
                    if (logoUrl.equals(tournamentLogoUrl)) tournamentLogo = img;
                } catch (Throwable ignored) {}
            });
        } catch (RuntimeException inApago) {
            tournamentLogoUrl = null;
        }
    }

    // Picks one of the weighted "azar" options, always the same one for a given seed
    static Map<String, Object> pickWeighted(Map<String, Object> entry, String seed) {
        // A null entry gives null, and an entry without an "azar" list is itself the choice.
        if (entry == null) return null;
        List<Object> azar = Json.asList(entry.get("azar"));
        if (azar == null) return entry;
        // Negative or missing weights count as zero; if every weight is zero there is no choice
        // and null is returned.
        double total = 0;
        for (Object o : azar) {
            Map<String, Object> opt = Json.asMap(o);
            if (opt != null) total += Math.max(0, Json.optNumber(opt.get("peso"), 0));
        }
        if (total <= 0) return null;
        // Seeding Random with the seed's hash makes the roll repeat for the same seed string.
        double roll = new Random(seed.hashCode()).nextDouble() * total;
        Map<String, Object> last = null;
        for (Object o : azar) {
            Map<String, Object> opt = Json.asMap(o);
            double peso = opt == null ? 0 : Math.max(0, Json.optNumber(opt.get("peso"), 0));
            if (peso <= 0) continue;
            // Walks the options, subtracting each weight: weights 1 and 3 give a total of 4, and a
            // roll of 2.5 passes the first (2.5 ≥ 1, leaving 1.5) and picks the second (1.5 < 3).
            if (roll < peso) return opt;
            roll -= peso;
            last = opt;
        }
        // Reached only if rounding leaves the roll at or above the summed weights; the last
        // positive option is returned.
        return last;
    }

    /**
     * FileCache is keyed by the full URL; download throws on a bad reply, so only successful
     * bodies are stored.
     */
    private byte[] fetchBytes(String url) throws Exception {
        byte[] cached = FileCache.getBytes(url);
        if (cached != null) return cached;
        byte[] live = download(url);
        FileCache.putBytes(url, live);
        return live;
    }

    /**
     * Any status other than 200, or a body over the limit, throws; the callers catch it and treat
     * the load as failed. The whole body is read before its size is checked.
     */
    private byte[] download(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", userAgent).GET().build();
        HttpResponse<byte[]> res = httpClient.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() != 200) throw new IllegalStateException("la web contestó " + res.statusCode());
        // The limit is maxBodyKb * 1000, i.e. 4,000,000 bytes.
        if (res.body().length > maxBodyKb * 1000) throw new IllegalStateException("llegó algo demasiado grande");
        return res.body();
    }

    /**
     * Every outcome writes thumbnailCache, either the portrait or blankImage, so each queued URL
     * ends up marked as loaded or failed.
     */
    private void loadAvatar(String url) {
        try {
            String full = url.startsWith("http") ? url : baseUrl() + url;
            BufferedImage img = ImageScaler.readOrientedImage(fetchBytes(full));
            if (img != null) {
                BufferedImage portrait = ImageScaler.toCircle(img, iconSize, false);
                iconCache.put(url, img.getWidth() == img.getHeight()
                        ? portrait : ImageScaler.toCircle(img, iconSize, true));
                thumbnailCache.put(url, portrait);
                imagesLoaded++;
            } else thumbnailCache.put(url, blankImage);
        } catch (Throwable t) {
            thumbnailCache.put(url, blankImage);
        }
    }

    /**
     * Lookup order: match avatars, then room-list avatars while active, then the preloaded URLs in
     * soundUrls, all by the lower-cased name.
     */
    private String findAvatarUrl(String frame) {
        String key = frame.toLowerCase();
        String url = avatarUrls.get(key);
        if (url == null && active) url = roomAvatarUrls.get(key);
        if (url != null) return url;
        return soundUrls.get(key);
    }

    private static final int maxBodyKb = 4000;

    /**
     * Delays before each of the nine room-list fetches, 2500 ms in all, not counting time spent
     * fetching.
     */
    private static final int[] goalRetryDelaysMs = {0, 150, 150, 150, 200, 300, 400, 500, 650};

    /**
     * Always disconnects first. The link is kept even without highestQuality, so applyRoomList
     * still matches it, but with no executor no images are fetched. With both set it builds the
     * HTTP client and worker, then asks the source for an early refresh so applyRoomList runs
     * soon.
     */
    synchronized void setRoomLink(String roomLink, boolean highestQuality) {
        disconnect();
        this.roomLink = roomLink;
        active = false;
        resetTournament();
        currentBanner = null;
        pendingBanner = null;
        if (roomLink == null || !highestQuality) return;
        httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "lo-de-fenmenia");
            t.setDaemon(true);
            return t;
        });
        NanduWebClient src = matchSource;
        if (src != null) src.refreshRoomsSoon();
    }

    /**
     * Image caches are kept, and queuedUrls keeps only URLs already loaded, so a loaded URL is not
     * queued again after reconnecting.
     */
    synchronized void disconnect() {
        // shutdownNow interrupts running loads; URLs with no entry in thumbnailCache are dropped
        // from queuedUrls so they can be queued again.
        if (executor != null) executor.shutdownNow();
        queuedUrls.removeIf(u -> !thumbnailCache.containsKey(u));
        executor = null;
        roomLink = null;
        active = false;
        resetTournament();
        matchRoom = null;
        // New maps replace the old ones instead of clearing them, so a task still reading an old
        // map is not affected.
        avatarUrls = new HashMap<>();
        soundUrls = new HashMap<>();
        sounds = new HashMap<>();
        roomData = null;
        goalCounter = 0;
        currentBanner = null;
        pendingBanner = null;
    }

    /**
     * A null room is ignored. Resetting goalCounter restarts the goal numbering for the new room.
     * The worker is created only when none exists, so roomLink and loaded images stay.
     */
    synchronized void setMatchmakingRoom(String room, boolean highestQuality) {
        if (room == null) return;
        matchRoom = room;
        goalCounter = 0;
        if (!active) {
            active = true;
            logger.accept("[nuestra] la sala es de una partida del matchmaking: es de la casa");
        }
        if (highestQuality && executor == null) {
            httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "lo-de-fenmenia");
                t.setDaemon(true);
                return t;
            });
        }
    }

    void updateAssets(Map<String, Object> room) {
        // Needs a matchmaking room and a new room map object.
        if (room == null || room == roomData || matchRoom == null) return;
        roomData = room;
        try {
            Map<String, Object> avatares = Json.asMap(room.get("avatares"));
            Map<String, String> map = new HashMap<>();
            if (avatares != null) for (Map.Entry<String, Object> e : avatares.entrySet())
                if (e.getValue() instanceof String) map.put(e.getKey().toLowerCase(), (String) e.getValue());
            avatarUrls = map;
            Map<String, Object> sonidos = Json.asMap(room.get("sonidos"));
            Map<String, Object> sfx = new HashMap<>();
            if (sonidos != null) for (Map.Entry<String, Object> e : sonidos.entrySet())
                sfx.put(e.getKey().toLowerCase(), e.getValue());
            sounds = sfx;
            ExecutorService pool = executor;
            // Without an executor nothing is queued.
            if (pool == null) return;
            for (String url : map.values())
                if (queuedUrls.add(url)) try { pool.execute(() -> loadAvatar(url)); }
                catch (RuntimeException inApago) { queuedUrls.remove(url); }
        } catch (Throwable t) {
            logger.accept("[nuestra] no se entendió lo de la partida: " + NetErrors.describe(t));
        }
    }

    /**
     * The goal is counted before checking the sound player or team, so numbering follows the goals
     * even when nothing plays. The seed is room, count and team, such as "abc#2#red", so the same
     * room replays the same picks. Missing "volumen" defaults to 1, "desde" to 0 and "hasta" to
     * -1.
     */
    void playGoal(String team) {
        String room = matchRoom;
        if (room == null) return;
        final int n;
        synchronized (this) { n = ++goalCounter; }
        SoundEngine p = soundPlayer;
        if (p == null || team == null) return;
        Map<String, Object> entry = Json.asMap(sounds.get(team.toLowerCase()));
        Map<String, Object> sel = pickWeighted(entry, room + "#" + n + "#" + team.toLowerCase());
        String url = sel == null ? null : Json.optString(sel.get("audio"), null);
        if (url == null) return;
        double hasta = sel.get("hasta") instanceof Number ? ((Number) sel.get("hasta")).doubleValue() : -1;
        soundsPlayed++;
        logger.accept("[nuestra] gol de " + team + " en la partida: suena " + Json.optString(sel.get("nombre"), url));
        p.playGoal(url.startsWith("http") ? url : baseUrl() + url,
                Json.optNumber(sel.get("volumen"), 1), Json.optNumber(sel.get("desde"), 0), hasta);
    }

    void applyRoomList(Map<String, Object> data) {
        if (data == null) return;
        try {
        // Nothing is done until a room link or a matchmaking room is set.
        if (roomLink == null && matchRoom == null) return;
        roomUpdates++;
        List<Object> salas = Json.asList(data.get("salas"));
        if (salas != null) for (Object roomValue : salas) {
            Map<String, Object> entry = Json.asMap(roomValue);
            String link = entry == null ? null : Json.optString(entry.get("link"), null);
            // Only the entry whose normalized link equals roomLink is used; it turns the overlay
            // on and, when its key is "torneos", loads the tournament.
            if (link == null || roomLink == null || !roomLink.equals(RoomList.normalize(link))) continue;
            if (!active) {
                active = true;
                logger.accept("[nuestra] la sala es de ÑandutíHax (lo dice la web)");
            }
            if ("torneos".equals(Json.optString(entry.get("clave"), null)))
                applyTournament(entry);
        }
        String[] clavesColores = {"inicio", "victoria", "tiempo"};
        for (String clave : clavesColores) {
            Map<String, Object> cfg = Json.asMap(data.get(clave));
            List<Object> colores = cfg == null ? null : Json.asList(cfg.get("colores"));
            // A missing or empty color list removes that palette; String.valueOf turns any
            // non-string entry into text.
            if (colores == null || colores.isEmpty()) bannerPalettes.remove(clave);
            else {
                String[] lista = new String[colores.size()];
                for (int i = 0; i < lista.length; i++) lista[i] = String.valueOf(colores.get(i));
                bannerPalettes.put(clave, lista);
            }
        }
        Map<String, Object> asignados = Json.asMap(data.get("paisesAsignados"));
        // Countries are replaced only when the list carries "paisesAsignados"; room avatars below
        // are always replaced, with an empty map when absent.
        if (asignados != null) {
            Map<String, String> codigos = new HashMap<>();
            for (Map.Entry<String, Object> e : asignados.entrySet())
                if (e.getValue() instanceof String) codigos.put(e.getKey().toLowerCase(), (String) e.getValue());
            countries = codigos;
        }
        Map<String, Object> avatares = Json.asMap(data.get("avatares"));
        Map<String, String> map = new HashMap<>();
        if (avatares != null) for (Map.Entry<String, Object> e : avatares.entrySet())
            if (e.getValue() instanceof String) map.put(e.getKey().toLowerCase(), (String) e.getValue());
        roomAvatarUrls = map;
        ExecutorService pool = executor;
        // Images are queued only once the room is recognized and a worker exists.
        if (!active || pool == null) return;
        for (String url : map.values())
            if (queuedUrls.add(url)) try { pool.execute(() -> loadAvatar(url)); }
            catch (RuntimeException inApago) { queuedUrls.remove(url); }
        } catch (Throwable t) {
            logger.accept("[nuestra] no se entendió lo que mandó la web: " + NetErrors.describe(t));
        }
    }

    String lookupCountry(String frame, String fallback) {
        // The name is trimmed and lower-cased before lookup, and the code is returned in lower
        // case; an inactive overlay, a null name or an unknown name gives the fallback.
        if (!active || frame == null) return fallback;
        String sigla = countries.get(frame.trim().toLowerCase());
        return sigla == null ? fallback : sigla.toLowerCase();
    }

    void setCountries(Map<String, String> codes) {
        // A null map becomes an empty one; a given map is kept as it is.
        countries = codes == null ? new HashMap<>() : codes;
    }

    private volatile Map<String, String> soundUrls = new HashMap<>();
    /**
     * URLs already handed to the executor; disconnect keeps only the ones that finished loading.
     */
    private final Set<String> queuedUrls = ConcurrentHashMap.newKeySet();

    void preloadUrls(Map<String, String> urls) {
        if (urls == null) return;
        // The given map replaces soundUrls whole; it is not merged.
        soundUrls = urls;
        ExecutorService pool = executor;
        if (pool == null) return;
        for (String url : urls.values())
            if (queuedUrls.add(url)) try { pool.execute(() -> loadAvatar(url)); }
            catch (RuntimeException inApago) { queuedUrls.remove(url); }
    }

    synchronized void putSoundUrl(String name, String url) {
        if (name == null || url == null) return;
        // The same URL under the same name is skipped only while a worker exists; otherwise the
        // worker is created first.
        if (url.equals(soundUrls.get(name.toLowerCase())) && executor != null) return;
        if (executor == null) {
            httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "lo-de-fenmenia");
                t.setDaemon(true);
                return t;
            });
        }
        // Copying before adding leaves the current map untouched for readers; queuedUrls then
        // filters out URLs already queued, so only the new one is loaded.
        Map<String, String> add = new HashMap<>(soundUrls);
        add.put(name.toLowerCase(), url);
        preloadUrls(add);
    }

    void startGoalWatcher() {
        NanduWebClient src = matchSource;
        SoundEngine player = soundPlayer;
        String link = roomLink;
        // Needs a source that is online, a sound player, a room link and a recognized room; the
        // link is kept in a local so the thread can notice a room change.
        if (src == null || player == null || link == null || !src.online || !active) return;
        Thread watcher = new Thread(() -> {
            try {
                // Polls the web a few times until the room reports a fresh goal
                for (int delay : goalRetryDelaysMs) {
                    if (delay > 0) Thread.sleep(delay);
                    // Stops as soon as the watched room changes.
                    if (!link.equals(roomLink)) return;
                    Map<String, Object> data = src.fetchRoomsNow();
                    if (data == null) continue;
                    long ahora = src.serverNowMs();
                    List<Object> salas = Json.asList(data.get("salas"));
                    if (salas == null) continue;
                    for (Object value : salas) {
                        Map<String, Object> sala = Json.asMap(value);
                        String vivo = sala == null ? null : Json.optString(sala.get("link"), null);
                        if (vivo == null || !link.equals(RoomList.normalize(vivo))) continue;
                        Map<String, Object> gol = Json.asMap(sala.get("ultimoGol"));
                        if (gol == null) continue;
                        if (!(gol.get("cuando") instanceof Number)) continue;
                        long cuando = ((Number) gol.get("cuando")).longValue();
                        // A goal is accepted only if its server time is within 4000 ms of the
                        // server's now: now 10000 and goal 5500 differ by 4500, so it is skipped.
                        if (ahora - cuando > 4000) continue;
                        if (cuando == lastGoalStamp) continue;
                        Map<String, Object> sonido = Json.asMap(gol.get("sonido"));
                        boolean anticipado = Boolean.TRUE.equals(gol.get("anticipado"));
                        // An anticipated goal without a sound is not claimed, so a later fetch can
                        // still bring its sound.
                        if (sonido == null && anticipado) continue;
                        synchronized (MatchOverlay.this) {
                            // Checked again under the lock, so of two watchers seeing the same
                            // goal only one claims it and plays it.
                            if (cuando == lastGoalStamp) continue;
                            lastGoalStamp = cuando;
                        }
                        if (sonido == null) {
                            logger.accept("[nuestra] ese gol no tiene sonido puesto");
                            return;
                        }
                        String audio = Json.optString(sonido.get("audio"), null);
                        if (audio == null) return;
                        double hasta = sonido.get("hasta") instanceof Number
                                ? ((Number) sonido.get("hasta")).doubleValue() : -1;
                        player.playGoal(audio.startsWith("http") ? audio : baseUrl() + audio,
                                Json.optNumber(sonido.get("volumen"), 1),
                                Json.optNumber(sonido.get("desde"), 0), hasta);
                        return;
                    }
                }
                // All nine fetches ran without finding a fresh, unclaimed goal.
                logger.accept("[nuestra] el gol no llegó a la web a tiempo: no suena nada");
            } catch (InterruptedException ignorada) {
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                logger.accept("[nuestra] no se pudo buscar el sonido del gol: " + NetErrors.describe(t));
            }
        }, "sonido-del-gol");
        watcher.setDaemon(true);
        watcher.start();
    }

    BufferedImage getAvatarImage(String frame) {
        // Returns the icon only when a non-blank portrait is cached; the icon map may still lack
        // it, giving null.
        return getCachedImage(frame) == null ? null : iconCache.get(findAvatarUrl(frame));
    }

    BufferedImage getCachedImage(String frame) {
        if (frame == null) return null;
        String url = findAvatarUrl(frame);
        if (url == null) return null;
        BufferedImage img = thumbnailCache.get(url);
        return img == blankImage ? null : img;
    }

    void handleSignal(String text, int color) {
        if (text == null || !hasMarker(text)) return;
        if (!active) {
            active = true;
            logger.accept("[nuestra] la sala es de ÑandutíHax (llegó un aviso firmado)");
        }
        // The matching marker is removed and the rest becomes the banner; the win and time banners
        // are drawn at scale 1.1.
        if (text.contains(markerStart)) showBanner(text.replace(markerStart, "").trim(), color, 1.0, "inicio");
        else if (text.contains(markerWin)) showBanner(text.replace(markerWin, "").trim(), color, 1.1, "victoria");
        else if (text.contains(markerTime)) showBanner(text.replace(markerTime, "").trim(), color, 1.1, "tiempo");
        else if (text.contains(markerPlain)) showBanner(text.replace(markerPlain, "").trim(), color, 1.0, null);
    }

    private void showBanner(String text, int color, double scale, String paletteKey) {
        // A new banner cancels any goal banner still waiting to start.
        pendingBanner = null;
        text = text.trim().replaceAll("\\s+", " ");
        // Whitespace runs collapse to single spaces; text left empty shows nothing.
        if (text.isEmpty()) return;
        Banner b = new Banner();
        b.text = text;
        // A negative color means white; otherwise only the low 24 bits are kept, so 0x1FF8800
        // becomes 0xFF8800.
        b.color = color >= 0 ? color & 0xFFFFFF : 0xFFFFFF;
        b.scale = scale;
        b.colors = paletteKey == null ? null : bannerPalettes.get(paletteKey);
        // The banner's age is measured from startMs.
        b.startMs = System.nanoTime() / 1_000_000L;
        currentBanner = b;
        // Frames are requested at the last known screen size; drawOverlay asks again if the size
        // differs.
        scheduleRender(b, screenWidth, bannerHeight(screenHeight));
    }

    /**
     * startMs is a millisecond reading of System.nanoTime; drawOverlay may push it later while
     * frames are not ready.
     */
    private static final class Banner {
        String text;
        int color;
        double scale;
        String[] colors;
        long startMs;
    }

    /**
     * The banner waits as pending for goalBannerMs and uses the scorer's color without palette; a
     * 2 to 1 score reads "¡GOL! 2 - 1".
     */
    void showGoalBanner(Team scorer, int homeScore, int awayScore) {
        Banner b = new Banner();
        b.text = "¡GOL! " + homeScore + " - " + awayScore;
        b.color = scorer.color;
        b.scale = 1.1;
        b.startMs = System.nanoTime() / 1_000_000L + goalBannerMs;
        pendingBanner = b;
        scheduleRender(b, screenWidth, bannerHeight(screenHeight));
    }

    String currentBannerText() {
        Banner b = currentBanner;
        // Text is reported until 300 ms after the fade-out begins, the same limit drawOverlay
        // uses.
        if (b == null || System.nanoTime() / 1_000_000L - b.startMs > animEndMs + 300) return null;
        return b.text;
    }

    void draw(Graphics2D g, int x, int y, int width, int height) {
        // No video buffer is passed.
        drawOverlay(g, x, y, width, height, null, 0, 0);
    }

    boolean hasBanner() {
        return currentBanner != null && active;
    }

    /**
     * When true, drawOverlay stops recording the screen size and builds frames on the calling
     * thread.
     */
    boolean sizeLocked;

    void drawOverlay(Graphics2D g, int x, int y, int width, int height,
                     int[] video, int videoW, int videoH) {
        // Each frame records the size, promotes a due pending banner, then draws the current one
        // if its frames match the size. From 300 ms to animEndMs it blits the glow image; before
        // and after, it fades and scales the parts.
        long now = System.nanoTime() / 1_000_000L;
        if (!sizeLocked) {
            screenWidth = width;
            screenHeight = height;
        }
        Banner pending = pendingBanner;
        if (pending != null && now >= pending.startMs) {
            pendingBanner = null;
            // A pending banner is dropped without being shown while the overlay is inactive.
            if (active) currentBanner = pending;
        }
        Banner banner = currentBanner;
        if (banner == null || !active || width < 50 || height < 50) return;
        // The strip starts 28% down: height 720 puts it at 202 (201.6 rounded), 245 px tall.
        int bannerY = y + (int) Math.round(height * 0.28);
        int bannerH = bannerHeight(height);
        BannerFrames bf = cachedFrames;
        // With a locked size the frames are built right here instead of on the render thread
        if (sizeLocked && (bf == null || bf.banner != banner || bf.width != width || bf.height != bannerH)) {
            BannerFrames spare = spareFrames;
            if (spare == null || spare.banner != banner || spare.width != width || spare.height != bannerH)
                spareFrames = buildFrames(banner, width, bannerH);
            bf = spareFrames;
        }
        // Frames for another banner or size: a build is requested and nothing is drawn this frame.
        if (bf == null || bf.banner != banner || bf.width != width || bf.height != bannerH) {
            scheduleRender(banner, width, bannerH);
            // The animation clock does not start until this banner's frames exist
            if (bf == null || bf.banner != banner) banner.startMs = Math.max(banner.startMs, now);
            return;
        }
        long age = now - banner.startMs;
        if (age > animEndMs + 300) {
            currentBanner = null;
            return;
        }
        BufferedImage textImg = bf.textImage, fadeImg = bf.fadeImage, glowImg = bf.glowImage;
        // At full blend 256 the glow goes in one call; when drawImageClipped returns true nothing
        // else is drawn, otherwise g draws it.
        if (age >= 300 && age <= animEndMs) {
            if (PixelBlitter.drawImageClipped(g, glowImg, x, bannerY, video, videoW, videoH, 256))
                return;
            g.drawImage(glowImg, x, bannerY, null);
            return;
        }
        // Opacity rises over 180 ms: at age 90 the curve input is 0.5, solved at t ≈ 0.70, giving
        // o ≈ 0.80 and blend round(0.80 × 256) = 205. After animEndMs it falls back to 0 in 180
        // ms.
        double o = age < animEndMs ? bezierEase(age / 180.0, 0.25, 0.10, 0.25, 1.0)
                : 1.0 - bezierEase((age - animEndMs) / 180.0, 0.25, 0.10, 0.25, 1.0);
        // Scale grows from 0.86 to 1.0 over 280 ms; the 1.50 control point lets it pass 1.0
        // briefly, e.g. about 1.01 near the curve's middle. On fade-out it shrinks back toward
        // 0.86.
        double s = age < animEndMs ? 0.86 + 0.14 * bezierEase(age / 280.0, 0.20, 1.50, 0.40, 1.0)
                : 1.0 - 0.14 * bezierEase((age - animEndMs) / 280.0, 0.20, 1.50, 0.40, 1.0);
        if (o <= 0) return;
        Composite cc = g.getComposite();
        int blend = (int) Math.round(Math.min(1, o) * 256);
        // If the blitter drew the fade but not the text, the fallback below draws only the text.
        boolean fadeDone = PixelBlitter.drawImageClipped(g, fadeImg, x, bannerY, video, videoW, videoH, blend);
        if (fadeDone && PixelBlitter.drawImageScaled(g, textImg,
                x + (width - textImg.getWidth()) / 2 + textImg.getWidth() / 2.0,
                bannerY + (bannerH - textImg.getHeight()) / 2 + textImg.getHeight() / 2.0,
                s, video, videoW, videoH, blend)) return;
        // The fallback saves composite, transform and interpolation hint and restores each, so
        // later drawing through g is unchanged.
        g.setComposite(AlphaComposite.SrcOver.derive((float) Math.min(1, o)));
        if (!fadeDone) g.drawImage(fadeImg, x, bannerY, null);
        AffineTransform at = g.getTransform();
        Object oh = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Scaling around the strip's center keeps the text centered at every scale.
        g.translate(x + width / 2.0, bannerY + bannerH / 2.0);
        g.scale(s, s);
        g.drawImage(textImg, -textImg.getWidth() / 2, -textImg.getHeight() / 2, null);
        g.setTransform(at);
        if (oh != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oh);
        g.setComposite(cc);
    }

    private Graphics2D scratchCanvas;

    /**
     * One 1x1 canvas, made on first use and kept, serves only for measuring text.
     */
    private Graphics2D scratchGraphics() {
        if (scratchCanvas == null)
            scratchCanvas = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        return scratchCanvas;
    }

    private BufferedImage renderBannerText(Banner banner, int width) {
        // Font size is scale × width / 26, held between 16 and 40: width 520 at scale 1.0 gives
        // 20, and 1280 at 1.1 gives 54.15, cut to 40.
        float size = (float) Math.max(16, Math.min(40, banner.scale * width / 26.0));
        Font font = host.boldFont.deriveFont(Font.BOLD, size);
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        int maxWidth = Math.max(60, width - 32);
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Greedy word wrap at width minus 32 (at least 60); a word wider than that still gets a
        // line of its own.
        for (String word : banner.text.split(" ", -1)) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && host.measureText(g, font, candidate.trim()) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        lines.add(line.toString());
        // With size 20 the line height is 25, so two lines and 30 px padding top and bottom give
        // an image 110 px tall.
        int lineHeight = (int) Math.ceil(size * 1.25);
        int pad = 30;
        int imgH = pad * 2 + lines.size() * lineHeight;
        // The baseline centers ascent plus descent inside the first line's height.
        int baseline = pad + (lineHeight - g.getFontMetrics(font).getAscent()
                - g.getFontMetrics(font).getDescent()) / 2 + g.getFontMetrics(font).getAscent();
        g.dispose();

        // Blurred black copy of the text used as its shadow
        BufferedImage img = new BufferedImage(width, imgH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = img.createGraphics();
        pg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        pg.setColor(Color.BLACK);
        for (int i = 0; i < lines.size(); i++) {
            String txt = lines.get(i);
            // The shadow copy is drawn 3 px below where the text goes.
            host.drawText(pg, font, txt, (width - host.measureText(pg, font, txt)) / 2, baseline + i * lineHeight + 3);
        }
        pg.dispose();
        float[] k = new float[15];
        Arrays.fill(k, 1f / 15);
        ConvolveOp bh = new ConvolveOp(new Kernel(15, 1, k), ConvolveOp.EDGE_ZERO_FILL, null);
        ConvolveOp bv = new ConvolveOp(new Kernel(1, 15, k), ConvolveOp.EDGE_ZERO_FILL, null);
        // Two passes of a 15-tap box blur, horizontal then vertical; with edge zero fill the outer
        // 7 px on each side become empty, and the 30 px padding keeps text clear of them.
        for (int pass = 0; pass < 2; pass++) img = bv.filter(bh.filter(img, null), null);

        int maxLine = 0;
        for (String txt : lines)
            maxLine = Math.max(maxLine, host.measureText(scratchGraphics(), font, txt));
        // The card is the widest line plus padding, never wider than the strip; translating by
        // -cardX lets the full-width coordinates used so far land inside it.
        int cardW = Math.min(width, maxLine + pad * 2);
        int cardX = (width - cardW) / 2;
        BufferedImage card = new BufferedImage(cardW, imgH, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D cg = card.createGraphics();
        cg.translate(-cardX, 0);
        cg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Shadow drawn at 85% opacity before the colored text.
        cg.setComposite(AlphaComposite.SrcOver.derive(0.85f));
        cg.drawImage(img, 0, 0, null);
        cg.setComposite(AlphaComposite.SrcOver);
        // Text is drawn in runs of equal color; the color index advances per code point and per line
        int ci = 0;
        for (int i = 0; i < lines.size(); i++) {
            String txt = lines.get(i);
            int x = (width - host.measureText(cg, font, txt)) / 2;
            int y = baseline + i * lineHeight;
            StringBuilder run = new StringBuilder();
            Color runColor = null;
            for (int cp = 0; cp < txt.length(); ) {
                int code = txt.codePointAt(cp);
                Color c = bannerColor(banner, ci++);
                if (!c.equals(runColor) && run.length() > 0) {
                    cg.setColor(runColor);
                    // drawText's return value is where the next run starts on the line.
                    x = host.drawText(cg, font, run.toString(), x, y);
                    run.setLength(0);
                }
                runColor = c;
                run.appendCodePoint(code);
                cp += Character.charCount(code);
            }
            if (run.length() > 0) {
                cg.setColor(runColor);
                host.drawText(cg, font, run.toString(), x, y);
            }
            // Skipping one index per line break means a three-color palette on "AB" and "C" gives
            // A index 0, B index 1 and C index 3, clamped to the last color.
            ci++;
        }
        cg.dispose();
        return card;
    }

    private static Color bannerColor(Banner b, int index) {
        // No palette means the banner's single color.
        if (b.colors == null || b.colors.length == 0) return new Color(b.color);
        // Indexes past the end reuse the last color.
        String hex = b.colors[Math.min(index, b.colors.length - 1)];
        // A leading "#" is removed and alpha bits dropped; text that does not parse, including
        // eight-digit values over 7FFFFFFF, falls back to the banner color.
        try { return new Color(Integer.parseInt(hex.replace("#", ""), 16) & 0xFFFFFF); }
        catch (Exception invalido) { return new Color(b.color); }
    }

    // Cubic Bézier easing: solves x(t) = x by Newton's method, then returns y(t)
    private static double bezierEase(double x, double x1, double y1, double x2, double y2) {
        // End points are fixed at (0,0) and (1,1), and inputs outside 0..1 clamp to them.
        if (x <= 0) return 0;
        if (x >= 1) return 1;
        // At most ten Newton steps, stopping early on a flat slope; t is held inside 0..1 after
        // each step.
        double t = x;
        for (int i = 0; i < 10; i++) {
            double mt = 1 - t;
            double bx = 3 * mt * mt * t * x1 + 3 * mt * t * t * x2 + t * t * t - x;
            double dx = 3 * mt * mt * x1 + 6 * mt * t * (x2 - x1) + 3 * t * t * (1 - x2);
            if (Math.abs(dx) < 1e-6) break;
            t = Math.max(0, Math.min(1, t - bx / dx));
        }
        double mt = 1 - t;
        // The y value at the solved t; a control y above 1, such as the scale curve's 1.50, makes
        // results overshoot 1.
        return 3 * mt * mt * t * y1 + 3 * mt * t * t * y2 + t * t * t;
    }
}
