/*
 * Connects the game to its web server for the account session, friends and group, news, season,
 * store, loadout, room list, matchmaking and training tables. Each public method either returns
 * cached state at once or queues a request on a three-thread daemon pool. When the reply arrives,
 * the matching volatile field is swapped for a new object. The `running` set and the per-topic
 * timestamps drop duplicate or too-frequent loads, and a separate heartbeat thread polls rooms and
 * the search queue. Every request goes through request, get/post and send, which keep `online`
 * current and turn HTTP errors into WebError. Session tokens are read back from PreferenceStore in
 * the constructor and written again on each login or logout.
 */
package com.fenmenia.motor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * El cliente de la web del juego (HTTP + JSON): la cuenta y la sesión, los amigos y el grupo,
 * las novedades, la temporada, la tienda y lo puesto, las salas, la búsqueda de partida y las
 * tablas del entrenamiento.
 *
 * <p>Las pantallas leen los campos volátiles en cada cuadro; los pedidos corren en hilos de fondo
 * y los campos se reemplazan enteros cuando llega la respuesta. Con la web apagada
 * ({@code disabled}) no se toca la red y todo queda en su estado vacío. Los pedidos van con el
 * cuerpo como formulario y las respuestas vienen en JSON con las claves de los campos de acá.
 */
final class NanduWebClient {

    /** Dónde está la web; MOTOR_WEB lo cambia (p. ej. el sustituto de stubs/). */
    static String BASE_URL = webFromEnvironment();

    /**
     * Reads MOTOR_WEB. An unset or whitespace-only value falls back to the built-in address.
     * Otherwise the value is trimmed and every trailing slash is removed, so a value ending in
     * "//" loses both. Paths such as "/api/cuenta" are appended directly, so this keeps a single
     * slash at the join.
     */
    private static String webFromEnvironment() {
        String o = System.getenv("MOTOR_WEB");
        if (o == null || o.trim().isEmpty()) return "https://web.example";
        return o.trim().replaceAll("/+$", "");
    }

    /**
     * Every request path, every relative image address and every relative link from linkAccount is
     * prefixed with this value. BASE_URL is read on each call, so reassigning the static field
     * affects all later requests.
     */
    static String baseUrl() {
        return BASE_URL;
    }

    /**
     * Sent as the User-Agent header, both on API requests built by request() and on image
     * downloads in loadImageBytes.
     */
    private static final String userAgent = "MotorFenmeNia/0.68";

    /**
     * Lo que se puede llevar puesto, en el orden de la tienda: [0] la clave del lugar (la misma en
     * la web), [1] el título, [2] y [3] la cosa en singular y en plural, [4] cómo se consigue,
     * [5] dónde se ve, [6] lo que queda sin elegir nada.
     */
    static final String[][] LOADOUT_SLOTS = {
            {"camiseta", "Camiseta", "camiseta", "camisetas", "comprada", "en tu disco", "La del equipo"},
            {"festejo", "Festejo", "festejo", "festejos", "comprado", "en tus goles", "Sin festejo"},
            {"botines", "Botines", "botín", "botines", "comprados", "en tus pies", "Sin botines"},
            {"red", "Red del arco", "red", "redes", "comprada", "en los arcos de tus salas", "La de siempre"},
            {"sonido", "Sonido de gol", "sonido", "sonidos", "comprado", "en tus goles", "Sin sonido"},
            {"pelota", "Pelota", "pelota", "pelotas", "comprada", "en tus salas", "La de siempre"},
            {"marcador", "Marcador", "marcador", "marcadores", "comprado", "arriba de la cancha", "El de fábrica"},
            {"estadio", "Estadio", "estadio", "estadios", "comprado", "alrededor de la cancha", "Sin estadio"},
            {"cancha", "Cancha", "cancha", "canchas", "comprada", "debajo de todo", "La de siempre"}};

    /**
     * Index of the "sonido" row in LOADOUT_SLOTS. loadInventory copies that loadout into
     * soundLoadout, so this must follow the row if the table is reordered.
     */
    private static final int SOUND_SLOT = 4;

    // ---- lo que leen las pantallas ----

    final boolean disabled;
    /**
     * Set false when http.send throws an IOException and true as soon as any response arrives,
     * including 4xx/5xx replies. Image downloads do not change it.
     */
    volatile boolean online;
    /**
     * Replaced by each successful refreshAccount. It is set to null on login and clearSession, so
     * screens show nothing until the next refresh completes.
     */
    volatile AccountProfile account;
    /**
     * True only while a refreshAccount request is on a worker. It is cleared in the finally block
     * whether the request succeeded or failed.
     */
    volatile boolean accountLoading;
    /**
     * Holds the last refreshAccount failure message, or null after a success.
     */
    volatile String accountError;
    /**
     * Stamped when a refreshAccount attempt ends, whether it succeeded or failed. setCountry and
     * buy set it to 0 before refreshing again.
     */
    volatile long accountRefreshMs;
    /**
     * Mirrors accountError on failure and is cleared on success.
     */
    volatile String accountStatus;
    /**
     * Holds the server's full friends-and-group answer. Both fetchFriends and each friendAction
     * replace it with a new FriendsState.
     */
    volatile FriendsState friendsState;
    /**
     * Error text from the friends calls. Only a successful friendAction resets it to ""; a
     * successful fetchFriends leaves an older message in place.
     */
    volatile String friendsMessage = "";
    /**
     * The last text that searchFriends sent. Replies for any other text are discarded, so only the
     * newest query can write results.
     */
    volatile String friendSearchQuery;
    /**
     * Replaced by the name list from the search reply, or by an empty list on failure. Neither
     * happens if a newer query has started.
     */
    volatile List<String> friendSearchResults = Collections.emptyList();
    volatile boolean friendSearching;
    /**
     * Rebuilt by loadInventory on success. It is set to null on login and clearSession.
     */
    volatile Inventory inventory;
    volatile boolean inventoryLoading;
    /**
     * Stamped at the end of every loadInventory attempt, whether it succeeded or failed.
     */
    volatile long inventoryLoadedMs;
    /**
     * The Inventory loadout at SOUND_SLOT. It stays null if the reply had no "sonido" entry.
     */
    volatile Loadout soundLoadout;
    /**
     * Stays null until the first successful refreshNews. After that it holds the last list
     * received.
     */
    volatile List<NewsItem> news;
    volatile Season season;
    /**
     * Both queue and match are replaced by applySearch on every search reply and set to null by
     * clearSession. The heartbeat keeps polling while queue is set or match is ready.
     */
    volatile QueueState queue;
    volatile MatchState match;
    /**
     * Copied from the "searchBlock" field of the account reply. It is null when the reply has no
     * such field.
     */
    volatile String searchBlock;
    /**
     * Set to the error text when startSearch or cancelSearch fails. It is also set by a "notice"
     * field in any search reply. A successful startSearch clears it.
     */
    volatile String notice;
    /**
     * Replaced by each successful fetchRoomsNow. After a failure the previous list stays and only
     * roomsFailed turns true.
     */
    volatile List<Room> rooms = Collections.emptyList();
    volatile boolean roomsFailed;
    /** Sube con cada cambio de sesión, cuenta o cosas puestas: quien guarda copias las tira. */
    volatile int changeCounter;
    /** Dentro de una sala sin partida: la búsqueda se consulta esperando en la web. */
    volatile boolean matchmakingLongPoll;
    /** Cada cuánto se piden las salas (y se avisa que seguimos acá). */
    volatile int heartbeatMs = 30000;
    /** Sólo las salas propias del juego, sin las de los hosters de afuera. */
    volatile boolean onlyOwnRooms;
    /**
     * Receives diagnostic lines prefixed "[web]". The default lambda discards them.
     */
    volatile Consumer<String> logger = m -> {};
    /** Recibe la lista de salas tal como viene de la web (MatchOverlay.applyRoomList). */
    volatile Consumer<Map<String, Object>> onRoomList;
    /** Recibe la sala de la partida encontrada cuando cambia (MatchOverlay.updateAssets). */
    volatile Consumer<Map<String, Object>> onMatchRoom;
    /**
     * Local counters for training records, circuit times, circuit purchases and player-1 presence
     * updates. Each is incremented before its request is queued, so it counts attempts rather than
     * confirmed writes. This class never resets them.
     */
    volatile int trainingRecordCount;
    volatile int circuitTimeCount;
    volatile int circuitPurchaseCount;
    volatile int player1PresenceCount;

    // ---- lo de adentro ----

    private final PreferenceStore prefs;
    /**
     * Null when the client is disabled.
     */
    private final HttpClient http;
    /**
     * Null when disabled. Every method that submits work here first checks disabled or
     * isLoggedIn(), and isLoggedIn() is false whenever disabled is set.
     */
    private final ExecutorService work;
    /**
     * Player 1's bearer token. It counts as a live session only while System.currentTimeMillis()
     * is below expiresMs.
     */
    private volatile String token;
    private volatile long expiresMs;
    private volatile String nick;
    /**
     * Player 2 session. Only the token and nick are kept; no expiry is tracked, and player2Nick
     * treats any non-null token as signed in.
     */
    private volatile String token2;
    private volatile String nick2;
    /**
     * Fetch timestamps compared against each topic's minimum interval. They are written before the
     * request starts, so a call made while one is in flight is also held back.
     */
    private volatile long friendsFetchedMs;
    private volatile boolean friendsLoading;
    private volatile long newsFetchedMs;
    private volatile long seasonFetchedMs;
    private volatile long roomsFetchedMs;
    /**
     * Set by refreshRoomsSoon. The heartbeat consumes it on its next 250 ms pass.
     */
    private volatile boolean roomsSoon;
    /**
     * Server clock minus local clock, estimated by fetchRoomsNow from the reply's "ahora" field.
     */
    private volatile long serverClockOffsetMs;
    /**
     * Start time of the last search poll. The heartbeat uses it to poll at most once per 1000 ms.
     */
    private volatile long matchPolledMs;
    /**
     * The last match map handed to onMatchRoom. applySearch compares it with equals so the
     * listener fires only on a change.
     */
    private volatile Map<String, Object> matchRoom;
    /**
     * Swapped for a new map on every update instead of being edited in place, so a reader never
     * sees a half-built map.
     */
    private volatile Map<String, Integer> trainingScores = new HashMap<>();
    /**
     * Board caches keyed "t:kind-level" for training streaks and "c:circuit-level" for circuit
     * times. Removing a key from boardsFetchedMs lets the next refresh fetch even without force.
     */
    private final Map<String, Leaderboard> boards = new ConcurrentHashMap<>();
    private final Map<String, Long> boardsFetchedMs = new ConcurrentHashMap<>();
    /**
     * Store catalogs, each replaced whole by loadStore. Lookups return null until the first load.
     */
    private volatile Map<String, StoreItem> shots = new HashMap<>();
    private volatile Map<String, StoreItem> moves = new HashMap<>();
    private volatile Map<Integer, CircuitItem> circuits = new HashMap<>();
    private final Map<String, Long> storeFetchedMs = new ConcurrentHashMap<>();
    /**
     * Downloaded images by address. An address is added to imagesLoading when its download starts
     * and is never removed, so each address is requested at most once, even if the download
     * failed.
     */
    private final Map<String, BufferedImage> images = new ConcurrentHashMap<>();
    private final Set<String> imagesLoading = ConcurrentHashMap.newKeySet();
    /**
     * Names of loads in progress: "cuenta", "inventario", "novedades", "temporada" and board keys.
     * add returns false when a load is already running, and the caller then drops its request.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    /**
     * Restores both sessions and the expiry from prefs before checking disabled. When disabled, no
     * HTTP client, pool or heartbeat thread is created, and isLoggedIn stays false anyway.
     */
    NanduWebClient(PreferenceStore prefs, boolean webEnabled) {
        this.prefs = prefs;
        this.disabled = !webEnabled;
        // An empty stored string counts as no session.
        token = emptyToNull(prefs.getString("nh_sesion", ""));
        nick = emptyToNull(prefs.getString("nh_sesion_nick", ""));
        // The expiry was written as a long and is read back as a double, then cast to long.
        expiresMs = (long) prefs.getDouble("nh_sesion_vence", 0);
        token2 = emptyToNull(prefs.getString("nh_sesion_j2", ""));
        nick2 = emptyToNull(prefs.getString("nh_sesion_j2_nick", ""));
        if (disabled) {
            http = null;
            work = null;
            return;
        }
        // HTTP/1.1 with an 8-second connect timeout that follows normal redirects. Per-request
        // timeouts are set separately, 30 s in request() and 20 s for images.
        http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        // Three daemon workers, so pending requests never keep the JVM alive at exit.
        work = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "web-nanduti");
            t.setDaemon(true);
            return t;
        });
        // The heartbeat runs for the client's lifetime and stops only if interrupted.
        Thread beat = new Thread(this::heartbeat, "web-nanduti-latido");
        beat.setDaemon(true);
        beat.start();
    }

    // ---- la sesión ----

    boolean isLoggedIn() {
        // This is the gate for all account calls: it needs a token and an unexpired local expiry,
        // and is always false when disabled.
        return !disabled && token != null && System.currentTimeMillis() < expiresMs;
    }

    String currentNick() {
        return isLoggedIn() ? nick : null;
    }

    /** Las horas que le quedan a la sesión abierta. */
    int hoursLeft() {
        // Integer division floors the result, so 90 minutes left gives 1. After expiry the
        // difference is negative and max clamps it to 0.
        return (int) Math.max(0, (expiresMs - System.currentTimeMillis()) / 3_600_000L);
    }

    /**
     * On success it replaces player 1's session and persists it. It then drops the cached account,
     * friends, inventory and sound loadout so screens fetch them for the new user, and bumps
     * changeCounter. The training records load on the same worker. If that load fails, the failure
     * is only logged and the callback still gets null.
     */
    void login(String nick, String password, Consumer<String> cb) {
        async(cb, () -> {
            Map<String, Object> r = post("/api/entrar", null, "nick", nick, "clave", password);
            token = Json.optString(r.get("token"), null);
            this.nick = Json.optString(r.get("nick"), nick);
            // Expiry is local now plus the server's hoursLeft, which defaults to 72. For example,
            // 1.5 hours gives now + 5,400,000 ms.
            expiresMs = System.currentTimeMillis() + (long) (Json.optNumber(r.get("hoursLeft"), 72) * 3_600_000L);
            prefs.setValue("nh_sesion", token);
            prefs.setValue("nh_sesion_nick", this.nick);
            prefs.setValue("nh_sesion_vence", expiresMs);
            account = null;
            friendsState = null;
            inventory = null;
            soundLoadout = null;
            friendsFetchedMs = 0;
            changeCounter++;
            try {
                loadTrainingScores();
            } catch (Exception e) {
                logger.accept("[web] sin tus récords del entrenamiento: " + NetErrors.describe(e));
            }
        });
    }

    /**
     * Unlike login, it stores only token2 and nick2. It sets no expiry and clears no player-1
     * state.
     */
    void loginPlayer2(String nick, String password, Consumer<String> cb) {
        async(cb, () -> {
            Map<String, Object> r = post("/api/entrar", null, "nick", nick, "clave", password);
            token2 = Json.optString(r.get("token"), null);
            nick2 = Json.optString(r.get("nick"), nick);
            prefs.setValue("nh_sesion_j2", token2);
            prefs.setValue("nh_sesion_j2_nick", nick2);
        });
    }

    String player2Nick() {
        return token2 == null ? null : nick2;
    }

    /**
     * Clears the local session and every account-bound cache right away, even when disabled. A
     * logout is then posted with the old token as best effort, and its failure is ignored.
     * refreshAccount also calls this on a 401.
     */
    void clearSession() {
        String old = token;
        token = null;
        nick = null;
        expiresMs = 0;
        prefs.setValue("nh_sesion", null);
        prefs.setValue("nh_sesion_nick", null);
        prefs.setValue("nh_sesion_vence", null);
        account = null;
        friendsState = null;
        inventory = null;
        soundLoadout = null;
        queue = null;
        match = null;
        trainingScores = new HashMap<>();
        changeCounter++;
        // The token must be captured in `old` before it is nulled above, because the logout
        // request needs it.
        if (old != null && !disabled) work.execute(() -> {
            try { post("/api/salir", old); } catch (Exception ignored) { }
        });
    }

    /**
     * Player 2 logout is local only: nothing is sent to the server.
     */
    void clearSession2() {
        token2 = null;
        nick2 = null;
        prefs.setValue("nh_sesion_j2", null);
        prefs.setValue("nh_sesion_j2_nick", null);
    }

    /** Cómo entró el jugador: "cuenta", "invitado" o "lan", con el nombre que eligió. */
    void setEntry(String mode, String nick) {
        // The entry mode and name live in prefs apart from the session token, so they survive
        // restarts and clearSession.
        prefs.setValue("nh_entrada", mode);
        prefs.setValue("nh_entrada_nick", nick);
    }

    String entryMode() {
        // A missing or empty pref reads as null.
        return emptyToNull(prefs.getString("nh_entrada", ""));
    }

    String entryNick() {
        return emptyToNull(prefs.getString("nh_entrada_nick", ""));
    }

    void clearEntry() {
        prefs.setValue("nh_entrada", null);
        prefs.setValue("nh_entrada_nick", null);
    }

    /** Si el nombre ya es de una cuenta; sin web contesta que no. */
    void checkNickTaken(String nick, Consumer<Boolean> cb) {
        // When disabled, it answers false immediately on the caller's thread. Otherwise the
        // callback runs on a worker thread.
        if (disabled) { cb.accept(false); return; }
        work.execute(() -> {
            boolean taken = false;
            try {
                // Boolean.TRUE.equals makes a missing or non-boolean "taken" count as false. A
                // network error is logged and also answers false.
                taken = Boolean.TRUE.equals(get("/api/nick?nick=" + enc(nick), null).get("taken"));
            } catch (Exception e) {
                logger.accept("[web] no se pudo mirar el nombre: " + NetErrors.describe(e));
            }
            cb.accept(taken);
        });
    }

    /** Pide la dirección para vincular la cuenta; contesta {dirección, null} o {null, error}. */
    void linkAccount(String provider, Consumer<String[]> cb) {
        // Without a live session it answers on the caller's thread with an error in slot 1 and no
        // request.
        if (!isLoggedIn()) { cb.accept(new String[]{null, "Entrá con tu cuenta primero"}); return; }
        work.execute(() -> {
            try {
                Map<String, Object> r = get("/api/vincular?con=" + enc(provider), token);
                String url = Json.optString(r.get("url"), null);
                // A relative address from the server is made absolute. The "http" prefix test also
                // matches https.
                if (url != null && !url.startsWith("http")) url = baseUrl() + url;
                cb.accept(new String[]{url, null});
            } catch (Exception e) {
                cb.accept(new String[]{null, message(e)});
            }
        });
    }

    /**
     * The "cuenta" entry in `running` drops overlapping calls. On success it updates the expiry,
     * searchBlock and account, then loads the inventory on the same worker before the finally
     * block frees the slot.
     */
    void refreshAccount() {
        if (!isLoggedIn() || !running.add("cuenta")) return;
        accountLoading = true;
        work.execute(() -> {
            try {
                Map<String, Object> r = get("/api/cuenta", token);
                AccountProfile p = new AccountProfile(r);
                // If the reply lacks hoursLeft, the current remaining hours are reused. hoursLeft
                // floors, so 2.9 hours left becomes now + 2 hours.
                expiresMs = System.currentTimeMillis() + (long) (Json.optNumber(r.get("hoursLeft"), hoursLeft()) * 3_600_000L);
                searchBlock = Json.optString(r.get("searchBlock"), null);
                account = p;
                accountError = null;
                accountStatus = null;
                changeCounter++;
                loadInventory();
            } catch (Exception e) {
                accountError = message(e);
                accountStatus = accountError;
                // A 401 means the server rejected the token, so the local session is cleared as
                // well.
                if (e instanceof WebError w && w.status == 401) clearSession();
            } finally {
                accountRefreshMs = System.currentTimeMillis();
                accountLoading = false;
                running.remove("cuenta");
            }
        });
    }

    /**
     * A null code is sent as "", which is how the server receives no country. The following
     * refreshAccount runs on another worker, so the callback reports only the result of the post.
     */
    void setCountry(String code, Consumer<String> cb) {
        async(cb, () -> {
            post("/api/pais", token, "pais", code == null ? "" : code);
            accountRefreshMs = 0;
            refreshAccount();
        });
    }

    /**
     * The body is the raw image bytes with the caller's content type, not a form. The account
     * refresh follows only if send did not throw.
     */
    void uploadAvatar(byte[] image, String type, Consumer<String> cb) {
        async(cb, () -> {
            HttpRequest.Builder b = request("/api/foto", token).header("Content-Type", type)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(image));
            send(b.build());
            refreshAccount();
        });
    }

    // ---- dónde está cada uno ----

    /** Avisa en qué sala está el jugador 1 (null, null al salir). */
    void setRoom(String code, String nick) {
        // On leaving, the room and nick are both null. post skips null values, so the body is
        // empty.
        presence("/api/presencia", token, "sala", code, "nick", nick);
    }

    /** Avisa la sala del jugador 1 con su clave pública (la que firma su entrada). */
    void setPlayer1Room(String code, String publicKeyX) {
        // The counter moves only when logged in. presence skips the request entirely when the
        // token is null.
        if (isLoggedIn()) player1PresenceCount++;
        presence("/api/presencia/clave", token, "sala", code, "clave", publicKeyX);
    }

    void setPlayer2Room(String code, String publicKeyX) {
        presence("/api/presencia/clave", token2, "sala", code, "clave", publicKeyX);
    }

    /**
     * Skipped when disabled or when that player has no token. Failures are only logged, so callers
     * get no result.
     */
    private void presence(String path, String who, String... form) {
        if (disabled || who == null) return;
        work.execute(() -> {
            try { post(path, who, form); } catch (Exception e) {
                logger.accept("[web] no se pudo avisar la sala: " + NetErrors.describe(e));
            }
        });
    }

    // ---- amigos y grupo ----

    /** Trae los amigos si pasó el intervalo; {@code where} es dónde está uno ("inicio", "sala"). */
    void fetchFriends(String where, long minIntervalMs) {
        // Returns if not logged in, if a fetch is in progress, or if minIntervalMs has not passed.
        // The timestamp is set before the request, so a failed fetch also waits a full interval.
        if (!isLoggedIn() || friendsLoading) return;
        if (System.currentTimeMillis() - friendsFetchedMs < minIntervalMs) return;
        friendsLoading = true;
        friendsFetchedMs = System.currentTimeMillis();
        work.execute(() -> {
            try {
                // The own nick becomes the default group leader when the reply has no "leader".
                friendsState = new FriendsState(get("/api/amigos?donde=" + enc(where), token), nick);
            } catch (Exception e) {
                friendsMessage = message(e);
            } finally {
                friendsLoading = false;
            }
        });
    }

    /**
     * Zeroing the timestamp and passing interval 0 forces a fetch, unless one is already running.
     */
    void refreshFriendsFor(String where) {
        friendsFetchedMs = 0;
        fetchFriends(where, 0);
    }

    /** Se llama en cada cuadro con lo escrito; busca desde dos letras y una vez por texto. */
    void searchFriends(String query) {
        // Meant to be called every frame. Anything shorter than two characters, or equal to the
        // last query, returns early. Because the query is never cleared, the same text is not
        // searched again even after a failure.
        if (!isLoggedIn() || query == null || query.length() < 2 || query.equals(friendSearchQuery)) return;
        friendSearchQuery = query;
        friendSearching = true;
        work.execute(() -> {
            try {
                List<Object> found = Json.asList(get("/api/amigos/buscar?q=" + enc(query), token).get("nicks"));
                List<String> nicks = new ArrayList<>();
                // Only string entries of "nicks" are kept.
                if (found != null) for (Object o : found) if (o instanceof String s) nicks.add(s);
                // A reply is applied only if the user has not typed something else meanwhile. The
                // same check below guards the empty list on failure and the searching flag.
                if (query.equals(friendSearchQuery)) friendSearchResults = nicks;
            } catch (Exception e) {
                if (query.equals(friendSearchQuery)) friendSearchResults = Collections.emptyList();
            } finally {
                if (query.equals(friendSearchQuery)) friendSearching = false;
            }
        });
    }

    void sendFriendRequest(String nick) {
        friendAction("/api/amigos/pedir", "nick", nick);
    }

    void respondFriendRequest(String nick, boolean accept) {
        friendAction("/api/amigos/responder", "nick", nick, "si", String.valueOf(accept));
    }

    void removeFriend(String nick) {
        friendAction("/api/amigos/quitar", "nick", nick);
    }

    void inviteToGroup(String nick) {
        friendAction("/api/grupo/invitar", "nick", nick);
    }

    void kickFromGroup(String nick) {
        friendAction("/api/grupo/echar", "nick", nick);
    }

    void leaveGroup() {
        friendAction("/api/grupo/salir");
    }

    void respondGroupInvite(String id, boolean accept) {
        friendAction("/api/grupo/responder", "id", id, "si", String.valueOf(accept));
    }

    /**
     * Each action returns the whole friends-and-group state, which replaces friendsState directly.
     * `form` holds alternating key, value pairs.
     */
    private void friendAction(String path, String... form) {
        if (!isLoggedIn()) return;
        work.execute(() -> {
            try {
                friendsState = new FriendsState(post(path, token, form), nick);
                friendsMessage = "";
            } catch (Exception e) {
                friendsMessage = message(e);
            }
        });
    }

    // ---- novedades, temporada e imágenes ----

    /** Trae las novedades, a lo sumo cada cinco minutos. */
    void refreshNews() {
        // At most one news request every 300,000 ms, and never two at once.
        if (disabled || System.currentTimeMillis() - newsFetchedMs < 300_000L || !running.add("novedades")) return;
        newsFetchedMs = System.currentTimeMillis();
        work.execute(() -> {
            try {
                List<NewsItem> list = new ArrayList<>();
                List<Object> items = Json.asList(get("/api/novedades", null).get("news"));
                if (items != null) for (Object o : items) list.add(new NewsItem(Json.asMap(o)));
                news = list;
            } catch (Exception e) {
                // On failure the stamp is set 270 s in the past, so the next attempt can happen
                // after 30 s instead of 5 minutes.
                newsFetchedMs = System.currentTimeMillis() - 270_000L;
                logger.accept("[web] sin novedades: " + NetErrors.describe(e));
            } finally {
                running.remove("novedades");
            }
        });
    }

    /**
     * Same throttle and retry scheme as refreshNews. A failure here is not logged.
     */
    void refreshSeason() {
        if (disabled || System.currentTimeMillis() - seasonFetchedMs < 300_000L || !running.add("temporada")) return;
        seasonFetchedMs = System.currentTimeMillis();
        work.execute(() -> {
            try {
                season = new Season(get("/api/temporada", null));
            } catch (Exception e) {
                // 300,000 − 270,000 means a retry after 30 s.
                seasonFetchedMs = System.currentTimeMillis() - 270_000L;
            } finally {
                running.remove("temporada");
            }
        });
    }

    /** La imagen de la dirección, o null mientras baja (se pide una sola vez). */
    BufferedImage imageFor(String url) {
        // Returns the cached image, or null while it is not ready. Only the first call for an
        // address starts a download; later calls find it in imagesLoading and return null.
        if (url == null || disabled) return null;
        BufferedImage image = images.get(url);
        if (image != null || !imagesLoading.add(url)) return image;
        work.execute(() -> {
            try {
                BufferedImage read = ImageIO.read(new ByteArrayInputStream(loadImageBytes(url)));
                // ImageIO.read returns null for a format it cannot decode. Nothing is cached then,
                // and the address is not requested again.
                if (read != null) images.put(url, read);
            } catch (Exception e) {
                logger.accept("[web] no bajó la imagen " + url + ": " + NetErrors.describe(e));
            }
        });
        return null;
    }

    int imageCacheSize() {
        return images.size();
    }

    /** Los bytes de la dirección (relativa a la web si no empieza con http); espera la respuesta. */
    byte[] loadImageBytes(String url) throws IOException, InterruptedException {
        // Blocks the calling thread for up to 20 s. Only status 200 is accepted. No Authorization
        // header is sent and `online` is not touched.
        if (disabled) throw new IOException("sin web");
        String full = url.startsWith("http") ? url : baseUrl() + url;
        HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(full))
                .timeout(Duration.ofSeconds(20)).header("User-Agent", userAgent).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode());
        return r.body();
    }

    // ---- tienda y cosas puestas ----

    void refreshInventory() {
        // Queues loadInventory, which itself drops the call if one is already running.
        if (!isLoggedIn()) return;
        work.execute(this::loadInventory);
    }

    /**
     * Runs on whatever thread calls it: a worker from refreshInventory, refreshAccount or the
     * loadout callbacks. `running` stops two loads overlapping, and the stamp is written whether
     * the load succeeded or failed.
     */
    private void loadInventory() {
        if (!running.add("inventario")) return;
        inventoryLoading = true;
        try {
            Inventory inv = new Inventory(get("/api/inventario", token));
            inventory = inv;
            // May be null if the reply had no sound loadout.
            soundLoadout = inv.loadouts[SOUND_SLOT];
            changeCounter++;
        } catch (Exception e) {
            logger.accept("[web] no se pudieron traer tus cosas: " + NetErrors.describe(e));
        } finally {
            inventoryLoadedMs = System.currentTimeMillis();
            inventoryLoading = false;
            running.remove("inventario");
        }
    }

    /** Se pone el ítem {@code key} en el lugar {@code slot} (null: lo de fábrica). */
    void chooseLoadoutItem(int slot, String key, Consumer<String> cb) {
        // `slot` indexes LOADOUT_SLOTS, and its key column names the place on the server. A null
        // key is sent as "" to restore the default. The inventory reload runs before the callback,
        // unless another load already holds "inventario".
        async(cb, () -> {
            post("/api/puesto", token, "lugar", LOADOUT_SLOTS[slot][0], "clave", key == null ? "" : key);
            loadInventory();
        });
    }

    /** Cómo suena el gol: null el puesto, "auto" al azar parejo, "manual" con los porcentajes. */
    void rollRandomSound(String mode, Map<String, Integer> weights, Consumer<String> cb) {
        // Weights are encoded on the caller's thread as comma-joined "key:value" pairs in the
        // map's iteration order. For example, a→70 and b→30 becomes "a:70,b:30".
        StringBuilder w = new StringBuilder();
        for (Map.Entry<String, Integer> e : weights.entrySet()) {
            if (w.length() > 0) w.append(',');
            w.append(e.getKey()).append(':').append(e.getValue());
        }
        async(cb, () -> {
            post("/api/sonido", token, "modo", mode == null ? "" : mode, "pesos", w.toString());
            loadInventory();
        });
    }

    /** Las monedas como se muestran: 1.250 o 12,5. */
    static String formatCoins(double coins) {
        // Uses Spanish-Argentina symbols: dot for thousands, comma for decimals, and at most two
        // decimals. For example, 1250 → "1.250", 12.5 → "12,5", 3.456 → "3,46".
        DecimalFormat f = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(new Locale("es", "AR")));
        return f.format(coins);
    }

    // ---- salas ----

    /** La sala por su clave, su código o su link. */
    Room findRoom(String id) {
        // A linear scan of the current list. An id matches if it equals the room's id, its code or
        // its link. A null id returns null.
        if (id == null) return null;
        for (Room r : rooms) {
            if (id.equals(r.key) || id.equals(r.linkKey) || id.equals(r.link)) return r;
        }
        return null;
    }

    /** Pide las salas en la próxima vuelta del latido. */
    void refreshRoomsSoon() {
        // Only raises the flag; the heartbeat does the fetch within about 250 ms.
        roomsSoon = true;
    }

    /** Pide la lista de salas y espera; null si no se pudo. */
    Map<String, Object> fetchRoomsNow() {
        // Blocks the caller; the heartbeat calls it. With onlyOwnRooms it adds "?propias=1". It
        // returns the raw reply, or null on any failure.
        if (disabled) return null;
        try {
            long asked = System.currentTimeMillis();
            Map<String, Object> data = get("/api/salas" + (onlyOwnRooms ? "?propias=1" : ""), token);
            if (data.get("ahora") instanceof Number n) {
                // The server time is matched against the midpoint of send and receive. For
                // example, sent at 1000, received at 1200, "ahora" 5100 gives offset 5100 − 1100 =
                // 4000 ms.
                serverClockOffsetMs = n.longValue() - (asked + System.currentTimeMillis()) / 2;
            }
            List<Room> list = new ArrayList<>();
            List<Object> salas = Json.asList(data.get("salas"));
            if (salas != null) for (Object o : salas) {
                Map<String, Object> m = Json.asMap(o);
                if (m != null) list.add(new Room(m));
            }
            // The list is replaced before the listener runs, so the listener and findRoom agree.
            // Non-map entries are skipped.
            rooms = list;
            roomsFailed = false;
            roomsFetchedMs = System.currentTimeMillis();
            Consumer<Map<String, Object>> listener = onRoomList;
            if (listener != null) listener.accept(data);
            return data;
        } catch (Exception e) {
            // The previous rooms list stays in place, and only the failure flag changes.
            roomsFailed = true;
            logger.accept("[web] no se pudieron leer las salas: " + NetErrors.describe(e));
            return null;
        }
    }

    /** La hora de la web, en ms. */
    long serverNowMs() {
        // Local time plus the offset from the last room fetch. It stays at local time until a
        // reply carries "ahora".
        return System.currentTimeMillis() + serverClockOffsetMs;
    }

    // ---- búsqueda de partida ----

    /** Entra a la cola en el formato ("x3", "x4"...); el grupo entra con su líder. */
    void startSearch(String format) {
        // A successful reply is applied at once through applySearch and clears notice. An error
        // becomes the notice.
        if (!isLoggedIn()) return;
        work.execute(() -> {
            try {
                applySearch(post("/api/buscar", token, "formato", format));
                notice = null;
            } catch (Exception e) {
                notice = message(e);
            }
        });
    }

    void cancelSearch() {
        if (!isLoggedIn()) return;
        work.execute(() -> {
            try {
                applySearch(post("/api/buscar/cancelar", token));
            } catch (Exception e) {
                notice = message(e);
            }
        });
    }

    /**
     * The stamp is written before the request, so the once-per-second spacing counts from the
     * start. When matchmakingLongPoll is set, "espera=20" is added to the query.
     */
    private void pollSearch() throws IOException, InterruptedException {
        matchPolledMs = System.currentTimeMillis();
        applySearch(get("/api/buscar" + (matchmakingLongPoll ? "?espera=20" : ""), token));
    }

    /**
     * A missing queue or match map becomes null. notice is overwritten only when the reply has
     * one. onMatchRoom fires only when the match map differs from the last one passed. matchRoom
     * is not reset when match turns null, so a later identical map does not fire again.
     */
    private void applySearch(Map<String, Object> r) {
        Map<String, Object> q = Json.asMap(r.get("queue"));
        Map<String, Object> m = Json.asMap(r.get("match"));
        queue = q == null ? null : new QueueState(q);
        match = m == null ? null : new MatchState(m);
        String n = Json.optString(r.get("notice"), null);
        if (n != null) notice = n;
        if (m != null && !m.equals(matchRoom)) {
            matchRoom = m;
            Consumer<Map<String, Object>> listener = onMatchRoom;
            if (listener != null) listener.accept(m);
        }
    }

    /** Las salas cada {@code heartbeatMs} (o enseguida si se pidió) y la cola mientras se busca. */
    private void heartbeat() {
        // Wakes every 250 ms. Rooms are fetched when flagged or when heartbeatMs has passed. The
        // search is polled at most once a second while logged in and queued, holding a ready
        // match, or long-polling. An interrupt ends the thread. Any other error is logged and
        // followed by a 2 s pause.
        while (true) {
            try {
                long now = System.currentTimeMillis();
                if (roomsSoon || now - roomsFetchedMs >= heartbeatMs) {
                    roomsSoon = false;
                    // A successful fetch stamps roomsFetchedMs itself. On failure the stamp is set
                    // here, so the retry waits a full heartbeatMs instead of firing every 250 ms.
                    if (fetchRoomsNow() == null) roomsFetchedMs = now;
                }
                MatchState m = match;
                if (isLoggedIn() && (queue != null || (m != null && m.isReady()) || matchmakingLongPoll)
                        && now - matchPolledMs >= 1000) {
                    pollSearch();
                }
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                logger.accept("[web] la búsqueda no contestó: " + NetErrors.describe(e));
                try { Thread.sleep(2000); } catch (InterruptedException stop) { return; }
            }
        }
    }

    // ---- entrenamiento ----

    /** El récord de la cuenta para la clave ("arquero-pase-1", "jugada-x-2"); 0 si no hay. */
    int trainingScore(String key) {
        // The map holds the records loaded at login and any local bests raised by submitScore. An
        // unknown key returns 0.
        Integer v = trainingScores.get(key);
        return v == null ? 0 : v;
    }

    /** Manda una racha (goles, atajadas, jugadas seguidas) de {@code kind} en la dificultad. */
    void submitScore(String kind, int level, int value) {
        // The local best is raised at once by copying the map and merging with max. For example, a
        // stored 5 and a new 3 keep 5. After a successful post, the board's timestamp is removed
        // so the next refreshTrainingBoard fetches without force.
        if (!isLoggedIn()) return;
        trainingRecordCount++;
        String key = kind + "-" + level;
        Map<String, Integer> scores = new HashMap<>(trainingScores);
        scores.merge(key, value, Math::max);
        trainingScores = scores;
        work.execute(() -> {
            try {
                post("/api/entrenamiento/record", token, "tipo", kind, "nivel", String.valueOf(level),
                        "valor", String.valueOf(value));
                boardsFetchedMs.remove("t:" + key);
            } catch (Exception e) {
                logger.accept("[web] no se mandó el récord: " + NetErrors.describe(e));
            }
        });
    }

    /** Manda el tiempo de un circuito, en centésimas. */
    void recordTrainingScore(int circuit, int level, int centiseconds) {
        // Keeps no local best. A successful post clears the matching "c:" board timestamp so the
        // table reloads.
        if (!isLoggedIn()) return;
        circuitTimeCount++;
        work.execute(() -> {
            try {
                post("/api/circuitos/tiempo", token, "circuito", String.valueOf(circuit),
                        "nivel", String.valueOf(level), "centesimas", String.valueOf(centiseconds));
                boardsFetchedMs.remove("c:" + circuit + "-" + level);
            } catch (Exception e) {
                logger.accept("[web] no se mandó el tiempo: " + NetErrors.describe(e));
            }
        });
    }

    /** Cuenta una jugada hecha (para las estadísticas de la web). */
    void registerPlay(String kind, int level, boolean completed) {
        // Fire-and-forget: a failure is only logged.
        if (!isLoggedIn()) return;
        work.execute(() -> {
            try {
                post("/api/entrenamiento/jugada", token, "tipo", kind, "nivel", String.valueOf(level),
                        "completa", String.valueOf(completed));
            } catch (Exception e) {
                logger.accept("[web] no se contó la jugada: " + NetErrors.describe(e));
            }
        });
    }

    /**
     * The key "t:kind-level" must match the one used by trainingBoard and submitScore.
     */
    void refreshTrainingBoard(String kind, int level, boolean force) {
        refreshBoard("t:" + kind + "-" + level,
                "/api/entrenamiento/tabla?tipo=" + enc(kind) + "&nivel=" + level, force);
    }

    /** La tabla de rachas; null mientras carga. */
    Leaderboard trainingBoard(String kind, int level) {
        // Null until the first load finishes. After a failed load it is a board whose error field
        // is set.
        return boards.get("t:" + kind + "-" + level);
    }

    void refreshCircuitBoard(int circuit, int level, boolean force) {
        refreshBoard("c:" + circuit + "-" + level,
                "/api/circuitos/tabla?circuito=" + circuit + "&nivel=" + level, force);
    }

    /** La tabla de tiempos del circuito; null mientras carga. */
    Leaderboard circuitBoard(int circuit, int level) {
        return boards.get("c:" + circuit + "-" + level);
    }

    /**
     * Skips if the board was fetched less than 60,000 ms ago, unless force is set. It also skips
     * if the same key is already loading. The stamp is written before the request.
     */
    private void refreshBoard(String key, String path, boolean force) {
        if (disabled) return;
        Long last = boardsFetchedMs.get(key);
        if (!force && last != null && System.currentTimeMillis() - last < 60_000L) return;
        if (!running.add(key)) return;
        boardsFetchedMs.put(key, System.currentTimeMillis());
        work.execute(() -> {
            try {
                boards.put(key, new Leaderboard(get(path, token)));
            } catch (Exception e) {
                // Map.of() gives no entries and no own record. The error is stored so the screen
                // stops waiting on null.
                Leaderboard failed = new Leaderboard(Map.of());
                failed.error = message(e);
                boards.put(key, failed);
            } finally {
                running.remove(key);
            }
        });
    }

    /**
     * Runs on the login worker. Only numeric values are kept, and the whole map is replaced.
     */
    private void loadTrainingScores() throws IOException, InterruptedException {
        Map<String, Object> r = Json.asMap(get("/api/entrenamiento/records", token).get("records"));
        Map<String, Integer> scores = new HashMap<>();
        if (r != null) for (Map.Entry<String, Object> e : r.entrySet()) {
            if (e.getValue() instanceof Number n) scores.put(e.getKey(), n.intValue());
        }
        trainingScores = scores;
    }

    void refreshShots(boolean force) {
        refreshStore("tiros", force);
    }

    void refreshMoves(boolean force) {
        refreshStore("jugadas", force);
    }

    void refreshCircuits(boolean force) {
        refreshStore("circuitos", force);
    }

    /**
     * Null until the "tiros" catalog has loaded, or if the key is unknown.
     */
    StoreItem shotItem(String key) {
        return shots.get(key);
    }

    StoreItem moveItem(String key) {
        return moves.get(key);
    }

    CircuitItem circuit(int number) {
        return circuits.get(number);
    }

    void buyShot(String key, Consumer<String> cb) {
        buy("tiros", key, cb);
    }

    void buyMove(String key, Consumer<String> cb) {
        buy("jugadas", key, cb);
    }

    /**
     * Counted even when the purchase fails or the client is disabled.
     */
    void buyCircuit(int number, Consumer<String> cb) {
        circuitPurchaseCount++;
        buy("circuitos", String.valueOf(number), cb);
    }

    /**
     * After the purchase post, the store stamp is removed and that catalog reloads on the same
     * worker. The account is refreshed afterwards. A failure anywhere in this chain reaches the
     * callback as an error.
     */
    private void buy(String kind, String key, Consumer<String> cb) {
        async(cb, () -> {
            post("/api/tienda/comprar", token, "tipo", kind, "clave", key);
            storeFetchedMs.remove(kind);
            loadStore(kind);
            accountRefreshMs = 0;
            refreshAccount();
        });
    }

    /**
     * Throttled to one load per kind every 120,000 ms unless forced. Unlike the boards, there is
     * no in-flight check.
     */
    private void refreshStore(String kind, boolean force) {
        if (disabled) return;
        Long last = storeFetchedMs.get(kind);
        if (!force && last != null && System.currentTimeMillis() - last < 120_000L) return;
        storeFetchedMs.put(kind, System.currentTimeMillis());
        work.execute(() -> {
            try {
                loadStore(kind);
            } catch (Exception e) {
                // A failure sets the stamp back 100 s, so a retry is allowed after 20 s.
                storeFetchedMs.put(kind, System.currentTimeMillis() - 100_000L);
                logger.accept("[web] sin la tienda de " + kind + ": " + NetErrors.describe(e));
            }
        });
    }

    /**
     * If "items" is missing, the current catalog is kept. Circuit keys are parsed with
     * Integer.parseInt, so a non-numeric key throws and nothing is replaced.
     */
    private void loadStore(String kind) throws IOException, InterruptedException {
        Map<String, Object> items = Json.asMap(get("/api/tienda/" + kind, token).get("items"));
        if (items == null) return;
        if (kind.equals("circuitos")) {
            Map<Integer, CircuitItem> map = new HashMap<>();
            for (Map.Entry<String, Object> e : items.entrySet()) {
                map.put(Integer.parseInt(e.getKey()), new CircuitItem(Json.asMap(e.getValue())));
            }
            circuits = map;
        } else {
            Map<String, StoreItem> map = new HashMap<>();
            for (Map.Entry<String, Object> e : items.entrySet()) {
                map.put(e.getKey(), new StoreItem(Json.asMap(e.getValue())));
            }
            // Any kind other than "tiros" and "circuitos" is stored as moves.
            if (kind.equals("tiros")) shots = map; else moves = map;
        }
    }

    // ---- HTTP ----

    /** Un error que contestó la web, con su mensaje para mostrar. */
    static final class WebError extends IOException {
        /**
         * The HTTP status from the server. refreshAccount checks it for 401.
         */
        final int status;

        WebError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    /** Corre el pedido en el fondo; el callback recibe null si salió bien o el error para mostrar. */
    private void async(Consumer<String> cb, Call call) {
        // When disabled, it answers on the caller's thread with a fixed message. Otherwise the
        // callback runs on a worker with null on success or the display text of the exception. No
        // login check is made here.
        if (disabled) { cb.accept("Sin conexión con ÑandutíHax"); return; }
        work.execute(() -> {
            String error = null;
            try {
                call.run();
            } catch (Exception e) {
                error = message(e);
            }
            cb.accept(error);
        });
    }

    /**
     * A WebError already carries the server's text. Anything else is wrapped with
     * NetErrors.describe.
     */
    private static String message(Exception e) {
        if (e instanceof WebError) return e.getMessage();
        return "No se pudo hablar con ÑandutíHax (" + NetErrors.describe(e) + ")";
    }

    /**
     * Every API request gets a 30 s timeout and the User-Agent. A bearer header is added only when
     * a token is given.
     */
    private HttpRequest.Builder request(String path, String auth) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .timeout(Duration.ofSeconds(30)).header("User-Agent", userAgent);
        if (auth != null) b.header("Authorization", "Bearer " + auth);
        return b;
    }

    private Map<String, Object> get(String path, String auth) throws IOException, InterruptedException {
        return send(request(path, auth).GET().build());
    }

    /**
     * `form` is read as key, value pairs. A pair with a null value is left out, and an odd
     * trailing key is ignored. For example, ("nick","ana","clave",null) gives the body "nick=ana".
     */
    private Map<String, Object> post(String path, String auth, String... form) throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2) {
            if (form[i + 1] == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(enc(form[i])).append('=').append(enc(form[i + 1]));
        }
        return send(request(path, auth).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    /**
     * A network IOException sets online false and is rethrown. Any response sets it true. A blank
     * body or a non-object JSON body becomes an empty map. A status of 400 or more throws WebError
     * with the body's "error", or "La web contestó 404" when a 404 has none.
     */
    private Map<String, Object> send(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> r;
        try {
            r = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            online = false;
            throw e;
        }
        online = true;
        Map<String, Object> data = r.body().isBlank() ? new LinkedHashMap<>() : Json.asMap(Json.parse(r.body()));
        if (data == null) data = new LinkedHashMap<>();
        if (r.statusCode() >= 400) {
            throw new WebError(r.statusCode(), Json.optString(data.get("error"), "La web contestó " + r.statusCode()));
        }
        return data;
    }

    /**
     * A null value is encoded as an empty string. URLEncoder writes spaces as '+'.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * Lets prefs' default "" and a real empty value both mean absent.
     */
    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String str(Map<String, Object> m, String key) {
        return Json.optString(m.get(key), null);
    }

    /**
     * Returns null when the key is missing or not a number, so callers can tell absence apart from
     * 0.
     */
    private static Integer integer(Map<String, Object> m, String key) {
        return m.get(key) instanceof Number n ? n.intValue() : null;
    }

    /**
     * The cast truncates toward zero, so 3.9 becomes 3.
     */
    private static int number(Map<String, Object> m, String key, int fallback) {
        return (int) Json.optNumber(m.get(key), fallback);
    }

    /**
     * Only a JSON true counts; a missing key, false or any other value gives false.
     */
    private static boolean flag(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    /**
     * A missing or non-list value gives an empty list, and non-object entries are skipped. The
     * record constructors can therefore loop without null checks.
     */
    private static List<Map<String, Object>> maps(Object list) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> items = Json.asList(list);
        if (items != null) for (Object o : items) {
            Map<String, Object> m = Json.asMap(o);
            if (m != null) out.add(m);
        }
        return out;
    }

    // ---- lo que contesta la web ----

    static final class AccountProfile {
        /**
         * String and boxed fields stay null when the reply lacks them, so screens can hide them.
         */
        final String nick, avatarUrl, assetPath, division, divisionName, divisionColor, divisionPrefix,
                nextDivision, discordUser, twitchUser, flagChosen, flagAssigned, flagAssignedBy, flagDetected;
        final Double coins;
        final Integer elo, goals, wins, losses, matches, rank, points, pointsToNext, divisionFloor;
        final int coinPrice;
        final boolean twitchAvailable, flagValid;

        AccountProfile(Map<String, Object> m) {
            nick = str(m, "nick");
            // Null rather than 0 when the reply has no numeric "coins".
            coins = m.get("coins") instanceof Number n ? n.doubleValue() : null;
            avatarUrl = str(m, "avatarUrl");
            assetPath = str(m, "assetPath");
            // Defaults to 0 when absent.
            coinPrice = number(m, "coinPrice", 0);
            elo = integer(m, "elo");
            goals = integer(m, "goals");
            wins = integer(m, "wins");
            losses = integer(m, "losses");
            matches = integer(m, "matches");
            rank = integer(m, "rank");
            points = integer(m, "points");
            pointsToNext = integer(m, "pointsToNext");
            division = str(m, "division");
            divisionName = str(m, "divisionName");
            divisionColor = str(m, "divisionColor");
            divisionFloor = integer(m, "divisionFloor");
            divisionPrefix = str(m, "divisionPrefix");
            nextDivision = str(m, "nextDivision");
            discordUser = str(m, "discordUser");
            twitchUser = str(m, "twitchUser");
            twitchAvailable = flag(m, "twitchAvailable");
            flagChosen = str(m, "flagChosen");
            flagAssigned = str(m, "flagAssigned");
            flagAssignedBy = str(m, "flagAssignedBy");
            flagDetected = str(m, "flagDetected");
            flagValid = flag(m, "flagValid");
        }
    }

    /**
     * One entry of the friends or received-requests lists.
     */
    static final class Friend {
        final String nick, where;
        final boolean online, inMyGroup;

        Friend(Map<String, Object> m) {
            nick = str(m, "nick");
            online = flag(m, "online");
            where = str(m, "where");
            inMyGroup = flag(m, "inMyGroup");
        }
    }

    /**
     * A pending group invitation. Its id is what respondGroupInvite sends back.
     */
    static final class FriendInvite {
        final String id, from, photo;

        FriendInvite(Map<String, Object> m) {
            id = str(m, "id");
            from = str(m, "from");
            photo = str(m, "photo");
        }
    }

    /**
     * A member of the current group.
     */
    static final class GroupMember {
        final String nick, photo;
        final boolean online;

        GroupMember(Map<String, Object> m) {
            nick = str(m, "nick");
            online = flag(m, "online");
            photo = str(m, "photo");
        }
    }

    /**
     * Each list is empty when the reply lacks it. "sent" keeps only string entries.
     */
    static final class FriendsState {
        final List<Friend> friends = new ArrayList<>(), received = new ArrayList<>();
        final List<String> sent = new ArrayList<>();
        final List<FriendInvite> invitations = new ArrayList<>();
        final List<GroupMember> members = new ArrayList<>();
        final String leader;
        final int maxGroup;

        FriendsState(Map<String, Object> m, String me) {
            for (Map<String, Object> f : maps(m.get("friends"))) friends.add(new Friend(f));
            for (Map<String, Object> f : maps(m.get("received"))) received.add(new Friend(f));
            List<Object> s = Json.asList(m.get("sent"));
            if (s != null) for (Object o : s) if (o instanceof String n) sent.add(n);
            for (Map<String, Object> i : maps(m.get("invitations"))) invitations.add(new FriendInvite(i));
            for (Map<String, Object> g : maps(m.get("members"))) members.add(new GroupMember(g));
            // Without a "leader" field, the caller's own nick is treated as leader.
            leader = Json.optString(m.get("leader"), me);
            // Defaults to 4 when the reply has no "maxGroup".
            maxGroup = number(m, "maxGroup", 4);
        }

        /** En un grupo con alguien más. */
        boolean isBusy() {
            // True once the member list holds two or more entries.
            return members.size() > 1;
        }

        boolean isLeader(String nick) {
            // The comparison ignores case. A null nick never counts as leader.
            return nick != null && nick.equalsIgnoreCase(leader);
        }
    }

    /**
     * One ownable item in a loadout place.
     */
    static final class LoadoutItem {
        final String key, name;
        final int count;
        final boolean canUse;

        LoadoutItem(Map<String, Object> m) {
            key = str(m, "key");
            name = str(m, "name");
            // Defaults to 1 when absent.
            count = number(m, "count", 1);
            canUse = flag(m, "canUse");
        }
    }

    /**
     * LinkedHashMap keeps the server's order of the weights, so rollRandomSound can send them back
     * in the same order.
     */
    static final class Loadout {
        final List<LoadoutItem> items = new ArrayList<>();
        final String selected, randomMode;
        final Map<String, Integer> weights = new LinkedHashMap<>();

        Loadout(Map<String, Object> m) {
            for (Map<String, Object> i : maps(m.get("items"))) items.add(new LoadoutItem(i));
            selected = str(m, "selected");
            randomMode = str(m, "randomMode");
            Map<String, Object> w = Json.asMap(m.get("weights"));
            if (w != null) for (Map.Entry<String, Object> e : w.entrySet()) {
                if (e.getValue() instanceof Number n) weights.put(e.getKey(), n.intValue());
            }
        }
    }

    /**
     * Each loadout is looked up by column 0 of its LOADOUT_SLOTS row. If "loadouts" is missing,
     * every entry stays null.
     */
    static final class Inventory {
        final Double coins;
        /** Uno por lugar de LOADOUT_SLOTS; null el que no vino. */
        final Loadout[] loadouts = new Loadout[LOADOUT_SLOTS.length];

        Inventory(Map<String, Object> m) {
            coins = m.get("coins") instanceof Number n ? n.doubleValue() : null;
            Map<String, Object> all = Json.asMap(m.get("loadouts"));
            for (int i = 0; all != null && i < loadouts.length; i++) {
                Map<String, Object> one = Json.asMap(all.get(LOADOUT_SLOTS[i][0]));
                if (one != null) loadouts[i] = new Loadout(one);
            }
        }
    }

    /**
     * id is −1 and timeMs is 0 when the reply lacks them.
     */
    static final class NewsItem {
        final int id;
        final String title, body, imageUrl;
        final long timeMs;

        NewsItem(Map<String, Object> m) {
            id = number(m, "id", -1);
            title = str(m, "title");
            body = str(m, "body");
            timeMs = (long) Json.optNumber(m.get("timeMs"), 0);
            imageUrl = str(m, "imageUrl");
        }
    }

    /**
     * The number defaults to 0, and daysLeft stays null when absent.
     */
    static final class Season {
        final int number;
        final Integer daysLeft;

        Season(Map<String, Object> m) {
            number = number(m, "number", 0);
            daysLeft = integer(m, "daysLeft");
        }
    }

    /**
     * startedAt falls back to the local time at parse, and botCountdown to −1 when absent.
     */
    static final class QueueState {
        final int found, needed, botCountdown;
        final long startedAt;

        QueueState(Map<String, Object> m) {
            found = number(m, "found", 0);
            needed = number(m, "needed", 0);
            startedAt = (long) Json.optNumber(m.get("startedAt"), System.currentTimeMillis());
            botCountdown = number(m, "botCountdown", -1);
        }
    }

    /**
     * One match from the search reply. The scores default to 0 and winner stays null until the
     * server sends it.
     */
    static final class MatchState {
        final String id, status, roomLink, reason;
        /** null mientras no terminó; 0 empate, 1 rojo, 2 azul. */
        final Integer winner;
        final int scoreRed, scoreBlue;
        final boolean penalized;
        /** Los puntos que ganó o perdió cada uno, por nick en minúsculas. */
        final Map<String, Object> pointsDelta;
        private final Map<String, Object> teams;

        MatchState(Map<String, Object> m) {
            id = str(m, "id");
            status = str(m, "status");
            roomLink = str(m, "roomLink");
            reason = str(m, "reason");
            winner = integer(m, "winner");
            scoreRed = number(m, "scoreRed", 0);
            scoreBlue = number(m, "scoreBlue", 0);
            penalized = flag(m, "penalized");
            Map<String, Object> d = Json.asMap(m.get("pointsDelta"));
            Map<String, Object> deltas = new HashMap<>();
            if (d != null) for (Map.Entry<String, Object> e : d.entrySet()) {
                // Keys are lowercased here so that lookups by a lowercased nick find them. Values
                // are truncated to int, and non-numeric ones are skipped.
                if (e.getValue() instanceof Number n) deltas.put(e.getKey().toLowerCase(), n.intValue());
            }
            pointsDelta = deltas;
            Map<String, Object> t = Json.asMap(m.get("teams"));
            // An empty map when the reply has no "teams", so teamOf returns 0 for everyone.
            teams = t == null ? Map.of() : t;
        }

        /** La partida está armada y hay que ir a jugarla. */
        boolean isReady() {
            // Only the status string "lista" counts as ready. The heartbeat keeps polling while it
            // holds.
            return "lista".equals(status);
        }

        /** 1 rojo, 2 azul, 0 si no juega. */
        int teamOf(String nick) {
            // Looks up the nick in lowercase, so the server's team keys must be lowercase. A
            // missing or non-numeric value gives 0.
            Object team = teams.get(nick.toLowerCase());
            return team instanceof Number n ? n.intValue() : 0;
        }
    }

    /**
     * One player in a room listing. team defaults to 0 and elo stays null when absent.
     */
    static final class RoomPlayer {
        final String name, emoji;
        /** 0 mirando, 1 rojo, 2 azul. */
        final int team;
        final Integer elo;

        RoomPlayer(Map<String, Object> m) {
            name = str(m, "nombre");
            team = number(m, "equipo", 0);
            elo = integer(m, "elo");
            emoji = str(m, "emoji");
        }
    }

    /** Una sala de la lista de la web (las claves en castellano, como las lee MatchOverlay). */
    static final class Room {
        /**
         * key comes from "id", linkKey from "codigo", and joinUrl from "entrar". findRoom compares
         * against key, linkKey and link.
         */
        final String key, name, link, linkKey, joinUrl, country;
        final boolean open, inGame, lastGoal;
        final int playerCount, capacity, redScore, blueScore;
        final List<RoomPlayer> players = new ArrayList<>();

        Room(Map<String, Object> m) {
            key = str(m, "id");
            name = str(m, "nombre");
            link = str(m, "link");
            linkKey = str(m, "codigo");
            joinUrl = str(m, "entrar");
            open = flag(m, "abierta");
            inGame = flag(m, "jugando");
            playerCount = number(m, "gente", 0);
            capacity = number(m, "cupo", 0);
            country = str(m, "pais");
            redScore = number(m, "rojo", 0);
            blueScore = number(m, "azul", 0);
            // Any non-null "ultimoGol" value counts as true. Its content is not read.
            lastGoal = m.get("ultimoGol") != null;
            for (Map<String, Object> p : maps(m.get("jugadores"))) players.add(new RoomPlayer(p));
        }
    }

    /**
     * position, centiseconds and streak default to 0, and achievedMs to 0, when absent.
     */
    static final class TrainingRecord {
        final String nick;
        final int position, centiseconds, streak;
        final long achievedMs;

        TrainingRecord(Map<String, Object> m) {
            nick = str(m, "nick");
            position = number(m, "position", 0);
            achievedMs = (long) Json.optNumber(m.get("achievedMs"), 0);
            centiseconds = number(m, "centiseconds", 0);
            streak = number(m, "streak", 0);
        }
    }

    /** Una tabla del entrenamiento: los primeros y el puesto propio. */
    static final class Leaderboard {
        final List<TrainingRecord> entries = new ArrayList<>();
        final TrainingRecord mine;
        /**
         * Not final, so refreshBoard can set the message on the empty board it builds after a
         * failure.
         */
        String error;

        Leaderboard(Map<String, Object> m) {
            for (Map<String, Object> e : maps(m.get("entries"))) entries.add(new TrainingRecord(e));
            Map<String, Object> own = Json.asMap(m.get("mine"));
            mine = own == null ? null : new TrainingRecord(own);
            error = str(m, "error");
        }
    }

    /**
     * Fields the store screens need. price defaults to 0 and the flags to false.
     */
    static final class StoreItem {
        final boolean free, owned;
        final double price;

        StoreItem(Map<String, Object> m) {
            free = flag(m, "free");
            owned = flag(m, "owned");
            price = Json.optNumber(m.get("price"), 0);
        }
    }

    /**
     * Same shape as StoreItem without the free flag. circuit() returns it by number.
     */
    static final class CircuitItem {
        final boolean owned;
        final double price;

        CircuitItem(Map<String, Object> m) {
            owned = flag(m, "owned");
            price = Json.optNumber(m.get("price"), 0);
        }
    }
}
