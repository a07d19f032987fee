/*
 * Loads HaxBall's flag sheet, flag positions, pitch textures and sounds from a local cache, and
 * downloads them from the game site when the cache is missing or tagged differently. create()
 * reads the cache on the caller's thread. startLoading() runs at most one daemon worker, which
 * rereads the cache, checks it with isComplete(), and may call download() and then read the cache
 * again. Downloaded files become live only through that second loadCached(), so the volatile
 * fields change in one place, while drawing threads read them through drawFlag().
 */
package com.fenmenia.motor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Recursos de HaxBall: la hoja de banderas con sus posiciones y las
 * texturas del pasto y el hockey, más algunos sonidos. Se bajan del juego
 * una vez y quedan en un cache local ('motor/haxball/').
 *
 * La página trae las banderas en UNA hoja grande y las posiciones en su
 * hoja de estilos; de res.dat (un zip) salen las texturas y los sonidos.
 */
final class HaxballAssets {

    /** Dónde se bajan; MOTOR_RECURSOS lo cambia (p. ej. el sustituto de stubs/). */
    static String BASE_URL = baseUrl();
    /**
     * Sent by fetchBytes on every request.
     */
    private static final String USER_AGENT = "MotorFenmeNia/0.5";
    /**
     * Each flag sprite is 16x11 pixels, and drawFlag copies exactly this rectangle.
     */
    static final int SPRITE_WIDTH = 16;
    static final int SPRITE_HEIGHT = 11;
    /**
     * Sheet position used when a code has no entry in flagPositions; drawFlag still checks that it
     * fits inside the sheet.
     */
    private static final int[] FLAG_FALLBACK = new int[]{5 * SPRITE_WIDTH, 18 * SPRITE_HEIGHT};
    /** Con la tanda se invalidan los cache viejos. */
    private static final String TANDA_TAG = "3";

    static String baseUrl() {
        String o = System.getenv("MOTOR_RECURSOS");
        if (o == null || o.trim().isEmpty()) return "https://www.haxball.com/";
        return o.trim().replaceAll("/+$", "") + "/";
    }

    /**
     * loadCached reads from this directory and download writes to it.
     */
    static Path cacheDir() {
        return Paths.get(System.getProperty("user.home"),
                ".fenmenia", "motor", "haxball");
    }

    /** La hoja entera de banderas. null hasta que carga. */
    volatile BufferedImage flags;
    /** Texturas del pasto y el hockey. null si no están. */
    volatile BufferedImage grass;
    volatile BufferedImage concrete;
    volatile BufferedImage concrete2;
    volatile BufferedImage typing;
    /**
     * Read from tanda.txt; isComplete requires it to equal TANDA_TAG, so a cache written under
     * another tag is fetched again.
     */
    private volatile String tanda = "";
    /**
     * Replaced as a whole and never changed after assignment, so drawFlag sees either the old map
     * or the new one.
     */
    private volatile Map<String, int[]> flagPositions = new HashMap<>();
    volatile String status = "sin pedir";
    /**
     * Discards messages by default; it must be set before startLoading because the worker calls it
     * in its finally block.
     */
    Consumer<String> logger = msg -> {
    };
    /**
     * Read and written only inside the synchronized startLoading.
     */
    private boolean started;

    /**
     * Reads the cache synchronously so saved assets are usable before any thread starts; any
     * Throwable leaves whatever fields were already set.
     */
    static HaxballAssets create() {
        HaxballAssets assets = new HaxballAssets();
        try {
            assets.loadCached();
        } catch (Throwable ignored) {
        }
        return assets;
    }

    /**
     * typing is not required for completeness.
     */
    private boolean isComplete() {
        return flags != null && !flagPositions.isEmpty() && grass != null
                && concrete != null && concrete2 != null && TANDA_TAG.equals(tanda);
    }

    /** Lo ya traído en otra corrida, leído del cache local. */
    private void loadCached() throws Exception {
        Path dir = cacheDir();
        if (!Files.isDirectory(dir)) {
            return;
        }
        // Each image becomes null if its file is missing or unreadable, so a reread after download
        // overwrites earlier values, with null too.
        flags = readImage(dir.resolve("flags.png"));
        grass = readImage(dir.resolve("grass.png"));
        concrete = readImage(dir.resolve("concrete.png"));
        concrete2 = readImage(dir.resolve("concrete2.png"));
        typing = readImage(dir.resolve("typing.png"));
        try {
            tanda = Files.isRegularFile(dir.resolve("tanda.txt"))
                    ? Files.readString(dir.resolve("tanda.txt")).trim() : "";
        } catch (Exception ignored) {
            tanda = "";
        }
        Path mapFile = dir.resolve("flags.txt");
        if (Files.isRegularFile(mapFile)) {
            Map<String, int[]> positions = new HashMap<>();
            for (String line : Files.readAllLines(mapFile, StandardCharsets.UTF_8)) {
                // Expects "code x y", so "ar 80 198" maps "ar" to {80, 198}; lines with a
                // different part count or bad numbers are skipped.
                String[] parts = line.trim().split(" ");
                if (parts.length != 3) {
                    continue;
                }
                try {
                    positions.put(parts[0], new int[]{
                            Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
                } catch (NumberFormatException ignored) {
                }
            }
            // The map is replaced only when flags.txt exists.
            flagPositions = positions;
        }
    }

    private static BufferedImage readImage(Path file) {
        try {
            if (!Files.isRegularFile(file)) {
                return null;
            }
            BufferedImage raw = ImageIO.read(file.toFile());
            if (raw == null) {
                return null;
            }
            // Redrawing into TYPE_INT_ARGB gives every image the same pixel layout, whatever the
            // PNG format.
            BufferedImage copy = new BufferedImage(
                    raw.getWidth(), raw.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = copy.createGraphics();
            g.drawImage(raw, 0, 0, null);
            g.dispose();
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    private void download() throws Exception {
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        status = "buscando dónde está el juego";
        // The play page is searched for the iframe whose src ends in game.html; group 1 is the
        // prefix before that name.
        String gameHtml = new String(fetchBytes(http, BASE_URL + "play"), StandardCharsets.UTF_8);
        Matcher iframe = Pattern.compile("<iframe[^>]*src=\"([^\"]*?)game\\.html\"")
                .matcher(gameHtml);
        if (!iframe.find()) {
            throw new IllegalStateException("la página de HaxBall no trae el juego (¿una verificación?)");
        }
        // Resolving against BASE_URL handles relative src values: a prefix "g/1/" under base
        // ".../" gives base + "g/1/".
        String gameUrl = URI.create(BASE_URL).resolve(iframe.group(1)).toString();
        Path dir = cacheDir();
        Files.createDirectories(dir);

        // El CSS de la página trae, una a una, las posiciones de las banderas.
        status = "bajando las banderas";
        String gameCss = new String(fetchBytes(http, gameUrl + "game.css"), StandardCharsets.UTF_8);
        StringBuilder mapLines = new StringBuilder();
        int flagCount = 0;
        // Rules look like ".f-xx{background-position:-80px -198px}". The offsets are negated so
        // flags.txt holds positive sheet coordinates ("xx 80 198").
        Matcher flagRule = Pattern.compile("\\.f-([a-z0-9]+)\\{background-position:"
                + "(-?\\d+)(?:px)? (-?\\d+)(?:px)?\\}").matcher(gameCss);
        while (flagRule.find()) {
            mapLines.append(flagRule.group(1)).append(' ')
                    .append(-Integer.parseInt(flagRule.group(2))).append(' ')
                    .append(-Integer.parseInt(flagRule.group(3))).append('\n');
            flagCount++;
        }
        // Fewer than 50 rules throws before anything is written, so the existing cache stays as it
        // was.
        if (flagCount < 50) {
            throw new IllegalStateException("la hoja de estilos de HaxBall no trae las banderas donde se esperaba");
        }

        byte[] flagSheet = fetchBytes(http, gameUrl + "images/flags.png");
        // The sheet is decoded once only as a check; the raw bytes are what get stored.
        if (ImageIO.read(new ByteArrayInputStream(flagSheet)) == null) {
            throw new IllegalStateException("lo que llegó como banderas no es una imagen");
        }
        // flags.png and flags.txt are written only after both the CSS and the image passed their
        // checks.
        writeAtomic(dir.resolve("flags.png"), flagSheet);
        writeAtomic(dir.resolve("flags.txt"), mapLines.toString().getBytes(StandardCharsets.UTF_8));

        // Las texturas y los sonidos viajan en res.dat, un zip; se guardan
        // sólo las entradas conocidas.
        status = "bajando las texturas";
        byte[] resDat = fetchBytes(http, gameUrl + "res.dat");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(resDat))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Only these four entries map to output names; every other image entry is skipped.
                String imgOut = "images/grass.png".equals(name) ? "grass.png"
                        : "images/concrete.png".equals(name) ? "concrete.png"
                        : "images/concrete2.png".equals(name) ? "concrete2.png"
                        : "images/typing.png".equals(name) ? "typing.png" : null;
                String soundOut = null;
                if (name.startsWith("sounds/")) {
                    String n = name.substring("sounds/".length());
                    for (String wanted : SoundEngine.SOUND_FILES) {
                        if (wanted.equals(n)) {
                            soundOut = wanted;
                        }
                    }
                    // crowd.ogg is kept besides the names in SoundEngine.SOUND_FILES.
                    if ("crowd.ogg".equals(n)) {
                        soundOut = n;
                    }
                }
                if (soundOut != null) {
                    // Sound entries are read with a cap of 3_000_000 bytes passed to
                    // StreamUtils.readAll.
                    byte[] snd = StreamUtils.readAll(zip, 3_000_000);
                    // Saved only when longer than 12 bytes and starting with a RIFF or OggS
                    // header.
                    if (snd.length > 12 && ((snd[0] == 'R' && snd[1] == 'I' && snd[2] == 'F' && snd[3] == 'F')
                            || (snd[0] == 'O' && snd[1] == 'g' && snd[2] == 'g' && snd[3] == 'S'))) {
                        writeAtomic(dir.resolve(soundOut), snd);
                    }
                    // Sound entries never reach the image branch.
                    continue;
                }
                if (imgOut == null) {
                    continue;
                }
                byte[] png = StreamUtils.readAll(zip, 2_000_000);
                // Written only if ImageIO can decode it.
                if (ImageIO.read(new ByteArrayInputStream(png)) != null) {
                    writeAtomic(dir.resolve(imgOut), png);
                }
            }
        }
        // tanda.txt is written last, so an interrupted download leaves no matching tag and the
        // next run downloads again.
        writeAtomic(dir.resolve("tanda.txt"), TANDA_TAG.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] fetchBytes(HttpClient http, String url) throws Exception {
        HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", USER_AGENT)
                .GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 fails; the message names only the last path segment.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HaxBall contestó " + response.statusCode()
                    + " a " + url.substring(url.lastIndexOf('/') + 1));
        }
        // The body is already fully in memory when this size check runs.
        if (response.body().length > 5_000_000) {
            throw new IllegalStateException("llegó algo demasiado grande");
        }
        return response.body();
    }

    static void writeAtomic(Path target, byte[] data) throws Exception {
        // Data goes to a sibling ".tmp" first; the target changes only when the move runs, so an
        // interrupted write leaves just the temporary file.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Only the first call starts a worker; later calls return at once, whatever allowDownload they
     * pass.
     */
    synchronized void startLoading(boolean allowDownload) {
        if (started) {
            return;
        }
        started = true;
        Thread worker = new Thread(() -> {
            try {
                // The cache is read again because create() may have read it before another run
                // filled it.
                loadCached();
                if (isComplete()) {
                    status = "de lo guardado";
                } else if (!allowDownload) {
                    status = "falta bajarlos";
                } else {
                    download();
                    loadCached();
                    status = isComplete() ? "recién bajados" : "incompletos";
                }
            } catch (Throwable trouble) {
                // NetErrors.describe passes this class's IllegalStateException messages through
                // unchanged.
                status = "no se pudieron traer: " + NetErrors.describe(trouble);
            } finally {
                // Always logs, on success or failure.
                logger.accept("[recursos] " + status + " · banderas: "
                        + (flags == null ? "no" : flagPositions.size())
                        + " · pasto: " + (grass != null)
                        + " · hockey: " + (concrete != null && concrete2 != null));
            }
        }, "recursos-de-haxball");
        // Daemon, so a pending download never keeps the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    boolean drawFlag(Graphics2D g, String cc, int dx, int dy) {
        // Local copy so a concurrent reload can't swap the sheet between the checks and the draw.
        BufferedImage sheet = flags;
        if (sheet == null || cc == null) {
            return false;
        }
        // Lowercased because the CSS pattern captures only lowercase codes.
        int[] src = flagPositions.get(cc.toLowerCase());
        if (src == null) {
            src = FLAG_FALLBACK;
        }
        // Rejects positions outside the sheet instead of drawing a clipped sprite.
        if (src[0] < 0 || src[1] < 0
                || src[0] + SPRITE_WIDTH > sheet.getWidth()
                || src[1] + SPRITE_HEIGHT > sheet.getHeight()) {
            return false;
        }
        // For src {80, 198} this copies source x 80–96, y 198–209 to the same-size rectangle at
        // (dx, dy).
        g.drawImage(sheet, dx, dy, dx + SPRITE_WIDTH, dy + SPRITE_HEIGHT,
                src[0], src[1], src[0] + SPRITE_WIDTH, src[1] + SPRITE_HEIGHT, null);
        return true;
    }

    int flagCount() {
        // Returns 0 until the sheet loads, even when positions are already known.
        return flags == null ? 0 : flagPositions.size();
    }
}
