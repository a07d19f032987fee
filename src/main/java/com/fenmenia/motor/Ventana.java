/*
 * Runs the desktop client window. main picks one of two paths: run, a bare local physics test, or
 * iniciar, the full client; each puts a Canvas in a JFrame and drives one loop that steps physics,
 * reads input and draws. AWT listeners and helper threads pass work to the loop through the tasks
 * and eventosTeclado queues and through volatile flags such as running, accionPendiente and
 * pendingMapName. The screen enum and the prompt dialog together decide what drawWindow and
 * drawFrame draw and where onKeyPressed and typeChar send input. Rooms are joined by enterRoom or
 * created by createRoom, both of which go through configureRoom; leaveRoom closes them on a daemon
 * thread. In test mode (debug) the clipboard, browser, file dialogs and saved files are left
 * alone, and a Condition script can drive the screens step by step and check state.
 */
package com.fenmenia.motor;
import com.fenmenia.motor.MenuRenderer.MenuAction;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Ventana {

    /**
     * INICIO is the home screen, LISTA the room list, SALA a room (joined or hosted) and
     * ENTRENAMIENTO the training screens. drawFrame branches on this value first, and onKeyPressed
     * uses it to route keys once no prompt has taken them.
     */
    enum Screen { INICIO, LISTA, SALA, ENTRENAMIENTO }
    /**
     * The modal prompt drawn over the current screen; NADA means none is open. NICK, CLAVE, ECHAR,
     * CREAR, TOKEN and PORLINK each own a StringBuilder that typeChar fills, and each has its own
     * Escape, Enter and Backspace handling in onKeyPressed.
     */
    enum Dialog { NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR, CREAR, TOKEN, CHECK, LINK, AJUSTES, PORLINK }
    /**
     * Slugs of the bundled stadiums that loadCancha resolves. Keys 1 to 4 in run pick them by
     * index; index 0 is the default stadium for run, the fallback stadium and most training modes,
     * and index 3 is the one for plays and AI training.
     */
    private static final String[] MAP_NAMES = {
        "nanduti-futsal-x3", "nanduti-futsal-x4",
        "nanduti-futsal-x5", "nanduti-futsal-x7"
    };
    static final int defaultWidth = 209;
    /**
     * An empty player list, handed to the chat renderer in drawFrame when there is no current
     * match, so it always gets a list to look names up in.
     */
    private static final List<Player> players = new ArrayList<>();
    private static final int frameLimit = 300;
    /**
     * darkBlue and lineColor are the top and bottom of the vertical gradient painted once into the
     * cached frame image in drawWindow when nh_modo is "marco"; highlightColor is the title text
     * colour on that frame.
     */
    private static final java.awt.Color darkBlue  = new java.awt.Color(0x16304F);
    private static final java.awt.Color lineColor = new java.awt.Color(0x070F1B);
    private static final java.awt.Color highlightColor= new java.awt.Color(0xe8f1ff);
    // Parámetros de partida leídos de MOTOR_PARTIDA; si faltan se usan valores por defecto
    private static final int[] matchArgs = parseIntList(System.getenv("MOTOR_PARTIDA"));
    /**
     * Each of these three takes its position in matchArgs or a default. For example
     * MOTOR_PARTIDA=5,2,90 gives 5, 2 and 90000 ms; with only "5" the last two stay 4 and 60000
     * ms.
     */
    private static final int REFRESH_HZ = matchArgs.length > 0 ? matchArgs[0] : 3;
    private static final int matchHalves = matchArgs.length > 1 ? matchArgs[1] : 4;
    private static final long matchDurationMs = matchArgs.length > 2 ? matchArgs[2]*1000L : 60_000;
    /**
     * One physics step at 60 steps per second, about 16.67 ms. run advances its match in steps of
     * this size, and the main loop also uses it as the minimum frame interval while a room has no
     * match.
     */
    private static final double FRAME_MILLIS = 1000.0 / 60.0;
    /**
     * gradientTopA through highlightColor2 are only used by drawHeader: the collapsed and expanded
     * button fills, the hover fill, the border blended toward the accent as it expands, and the F1
     * badge behind and in front.
     */
    private static final java.awt.Color gradientTopA   = new java.awt.Color(10, 18, 38, 170);
    private static final java.awt.Color colorBarra   = new java.awt.Color(13, 24, 52, 244);
    private static final java.awt.Color activeButton = new java.awt.Color(20, 44, 84, 250);
    private static final java.awt.Color borderColor  = new java.awt.Color(255, 255, 255, 56);
    private static final java.awt.Color accentColor  = new java.awt.Color(56, 182, 255, 190);
    private static final java.awt.Color labelColor   = new java.awt.Color(255, 255, 255, 30);
    private static final java.awt.Color highlightColor2 = new java.awt.Color(0xB7C0D6);
    /**
     * Held state indexed by AWT key code; codes of 256 or more are never stored. It is cleared on
     * focus loss, on a fullscreen switch, when the chat opens, when a training mode starts and
     * after a file dialog, so no key stays held across those changes.
     */
    final boolean[] keysDown = new boolean[256];
    /**
     * The physics match used only by run; iniciar draws room snapshots and training matches
     * instead.
     */
    private final Match localMatch = new Match();
    /**
     * The scene renderer shared by both paths. Its pixel, camera, mask and branding fields are
     * written by this class each frame or on settings changes, so their values depend on the order
     * of calls within a frame.
     */
    final MatchRenderer matchRenderer = new MatchRenderer();
    /**
     * Overlay hooked into each room by configureRoom and enabled by nh_repeticion; drawFrame draws
     * it after the scene, and the script's repeticion and migol conditions check it.
     */
    private final GhostOverlayRenderer background = new GhostOverlayRenderer();
    private final Player localPlayer = new Player("Vos", Team.ROJO);
    private final Player rivalPlayer = new Player("Rival", Team.AZUL);
    /**
     * Set to a MAP_NAMES slug by the key listener thread when 1 to 4 is pressed; run's loop reads
     * it, clears it and reloads the stadium on its own thread.
     */
    private volatile String pendingMapName = null;
    /**
     * Loop condition for both run and iniciar. Cleared by window closing, the script's fin, a
     * timed run running out, a script failure and close actions; the loop finishes its current
     * pass before exiting.
     */
    volatile boolean running = true;
    private volatile boolean restartRequested = false;
    private volatile boolean pauseRequested = false;
    private volatile boolean nextStadiumRequested = false;
    /**
     * Preset index used by the C key in run. -1 until a preset is loaded, so the first press gives
     * (−1 + 1) mod the preset count, the first preset.
     */
    private int selectedIndex = -1;
    private int frameCount = 0;
    UiPainter renderer;
    private MenuRenderer menuRenderer;
    private PreferenceStore settings;
    private SoundEngine audio;
    NanduWebClient session;
    SettingsPanel settingsPanel;
    private LobbyRenderer sidebar;
    private MainMenuRenderer lobby;
    private final PerfOverlay entradaRaton = new PerfOverlay();
    private final PitchRenderer pitchRenderer = new PitchRenderer();
    private volatile boolean cycleRequested = false;
    /**
     * Player 1's bindings from key name (as keyCodeName produces) to action name: Up, Down, Left,
     * Right, Kick or ToggleChat. applySettings replaces the whole map, which is why the field is
     * volatile rather than the map being edited.
     */
    private volatile Map<String,String> keyMap = PreferenceStore.defaultKeys();
    /**
     * Names of keys held right now, as a concurrent set because listener threads and the script's
     * baja and sube steps add and remove names while the loop reads it in mapKeysToMask.
     */
    final Set<String> activeKeys = ConcurrentHashMap.newKeySet();
    /**
     * Name table indexed by key code; onKeyPressed reads it and falls back to keyCodeName when the
     * slot is empty or the code is outside 0..1023.
     */
    final String[] keyNames = new String[1024];
    private boolean chatEnabled;
    /**
     * The touch-control overlay; non-null only when touch controls are enabled. Many layout and
     * drawing branches test arena != null to choose the touch layout.
     */
    final TouchOverlay arena;
    private boolean scoreDirty;
    private boolean chatOpen;
    boolean devGlide;
    private long lastGoalTime = -1;
    private long startTime = -1;
    private boolean mobSlideBlocked;
    private final Set<Integer> activeFingers = new HashSet<>();
    private int swipePtrId;
    private double mobCamApplied = 1.0;
    private double keyboardAxisX = 0.0;
    private BufferedImage trailRing;
    private boolean mobTapPending;
    boolean coverShown = false;
    /**
     * True while the window is fullscreen. setFullscreen flips it, F11 and the sidebar choose the
     * direction from it, and OyenteSala reports it.
     */
    volatile boolean compact;
    /**
     * Fullscreen request passed to the loop: -1 means none, 1 means enter fullscreen and 0 means
     * leave. F11, the sidebar and OyenteSala write it; the loop resets it and calls setFullscreen.
     */
    volatile int accionPendiente = -1;
    /**
     * Monitor refresh rate read at startup, 60 Hz when unknown; reported to the settings panel
     * through OyenteSala.getRefreshRate.
     */
    int hzMonitor = 60;
    private int cuadrosUltimos = 0;
    private long lastFrameTime = 0L;
    private final CourtLibrary courtLibrary = new CourtLibrary();
    private JFrame frame;
    private Canvas canvas;
    private String errorMessage;
    private int selectedPlayerId = 0;
    private final StringBuilder echoBuffer = new StringBuilder();
    private boolean banFlag;
    private volatile boolean dialogOpen;
    /**
     * Work queued from the Swing thread, from clipboard and file dialog callbacks and from script
     * steps. The loop drains it near the start of every pass, so these callbacks change state on
     * the loop thread.
     */
    final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    RoomList roomList;
    private LanSession.LanRoom audioStream;
    private IdentityKey credentials;
    Screen screen = Screen.LISTA;
    /**
     * The screen to return to when leaving a room. configureRoom updates it only when entering
     * from outside SALA, so switching rooms keeps the original.
     */
    private Screen previousScreen = Screen.LISTA;
    private HomeScreen homeScreen;
    private TrainingScreen game;
    /**
     * The current prompt; written and read on the loop thread except for
     * OyenteSala.changeKeyBindings, which sets AJUSTES directly.
     */
    Dialog prompt = Dialog.NADA;
    /**
     * The current room connection, a RemoteRoom when joined or a RoomHost when hosting; null
     * outside rooms. leaveRoom clears it before shutting the old one down.
     */
    private RemoteRoom room;
    /**
     * Player 2's own connection to the same room in double mode; null when double mode is off or
     * player 2 has left.
     */
    private RemoteRoom guestRoom;
    /**
     * Player 2's identity key, created on the first startGuest call: a fresh key in test mode,
     * otherwise one loaded from or saved to llave2.txt.
     */
    private IdentityKey cursorPainter;
    /**
     * Second scene renderer that draws player 2's half of the split view; copyStateToGuest copies
     * player 1's camera into it before each split frame.
     */
    private final MatchRenderer escenaAuxiliar = new MatchRenderer();
    final GamepadReader gamepads = new GamepadReader();
    /**
     * One reusable image per half of the split view, index 0 on the left and 1 on the right;
     * drawPane recreates one only when its size changes.
     */
    private final BufferedImage[] sprites = new BufferedImage[2];
    /**
     * Latest snapshot of player 2's room, taken each loop pass by updateGuest; null until player 2
     * is inside, and cleared by startGuest and stopGuest so the split view stops.
     */
    private volatile RemoteRoom.Snapshot drawState;
    private boolean guestJoined;
    private boolean guestTried;
    /**
     * Incremented each time player 2 is seen inside a room for the first time after a start.
     */
    private volatile int cursorTipo;
    /**
     * Count of split-view frames drawn; the script's PARTIDA condition checks it is above zero.
     */
    private volatile int splitFrames;
    /**
     * Player 2's bindings, from settings.getKeyMap(2). When player 2 uses the keyboard these keys
     * are excluded from player 1's mask.
     */
    private volatile Map<String, String> avatarKeys = PreferenceStore.defaultKeysPlayer2();
    private boolean mobWebBar;
    String nickname;
    private String serverUrl;
    private String password;
    private String joinCode;
    private String loadedCancha;
    /**
     * Room code parsed from the startup link. enterRoom uses the command-line relay only when this
     * is null or equals the code being entered.
     */
    private String codigoSala;
    private boolean menuOpen;
    private boolean disconnected;
    private boolean chatEditing;
    boolean debug;
    boolean cortado;
    private boolean eraseHeld;
    private final StringBuilder nickBuffer = new StringBuilder();
    private final StringBuilder passwordBuffer = new StringBuilder();
    private ChatBox chatInput;
    private MatchOverlay matchOverlay;
    private EmojiStore emojiPicker;
    private BallRenderer ballRenderer;
    private Assets assets;
    private int leftClamp;
    private long typingUntil = 0;
    private long contactUntil = 0;
    private long terrainUntil = 0;
    private boolean mobPadOwned;
    private boolean chatMarchBlocked;
    private boolean paused;
    private final StringBuilder roomNameBuffer = new StringBuilder();
    private final StringBuilder menuCode = new StringBuilder();
    private final StringBuilder roomPasswordBuffer = new StringBuilder();
    /**
     * Draft capacity for the create-room form; resetRoomDraft sets 12 and the form's capacity
     * control replaces it.
     */
    private int capacity = 12;
    /**
     * Which create-room field receives typing: 0 the room name, 1 the room password.
     */
    private int activeBuffer;
    /**
     * Whether the room being created will be shown in the public list; the form's LISTED action
     * toggles it.
     */
    private boolean listedDraft = true;
    private boolean dibujarBarra;
    private boolean linkCopied;
    /**
     * The running token check for a hosted room; closed by resetToLobby, startTokenCheck,
     * setFullscreen and the manual choice.
     */
    private RoomSession dialog;
    /**
     * Failure text from the last token check, shown on the token screen; null when none.
     */
    private String downloadedToken;
    private boolean busy;
    private long ultimoToqueMision;
    /**
     * Coordinates given with --donde as "lat,lon"; createRoom uses them instead of the room list's
     * default location when they parse.
     */
    private String destination;
    /**
     * The room state from the latest snapshot; null until the first snapshot arrives after
     * configureRoom. Its match field is null while the room has no game running.
     */
    private GameFrame currentMatch;
    /**
     * A frame holding only the default stadium and no match; drawn behind room menus and under the
     * touch-control editor while no real frame exists.
     */
    private GameFrame fallbackStadium;
    /**
     * leftInset, rightScore, ballX and ballY record the game area drawWindow chose this frame: its
     * x and y offset in the window and its width and height.
     */
    private int leftInset;
    private int rightScore;
    private int ballX;
    private int ballY;
    /**
     * Key events for the loop: {0, keyCode} or {0, keyCode, modifier} for a press, {1, char} for a
     * typed character. Drained each pass, before the tasks queue.
     */
    final ConcurrentLinkedQueue<int[]> eventosTeclado = new ConcurrentLinkedQueue<>();
    private final StringBuilder linkBuffer = new StringBuilder();
    private String linkValue;
    /**
     * crowdChoice is a crowd key forced by a tournament room; crowdLoaded and climateLoaded are
     * the last keys handed to the sound loaders, which the loader threads compare against to drop
     * results that arrive after a newer choice.
     */
    private String crowdChoice;
    private String crowdLoaded;
    private String climateLoaded;
    /**
     * Extrapolation last set by a command this session, kept for the script's entrenoextra
     * condition; null until a command sets it.
     */
    private Integer extrapolationMs;
    /**
     * Window-sized image of the "marco" frame (gradient, logo, title and border), rebuilt only
     * when the size or the theme changes.
     */
    private BufferedImage avatarImage;
    private boolean frameImageDark;
    /**
     * Per-second nanosecond totals for the frame around the game, the game, the sidebar, showing
     * the image and taking snapshots; printed and logged once a second, then reset.
     */
    private long nsMarco;
    private long nsJuego;
    private long nsBarra;
    private long nsMostrar;
    private long nsVista;
    /**
     * Per-second nanosecond totals for the performance meter and input stats (0), the chat (1) and
     * the menus (2) drawn over a room.
     */
    private final long[] timings = new long[3];
    /**
     * Layer caches for the sidebar, chat, input stats and top bar. Each redraws its content only
     * when asked to or when its own rules decide, and counts draws and pastes for the per-second
     * log.
     */
    private final LayerCache capaBarra = new LayerCache(true);
    private final LayerCache chatLayer = new LayerCache(false);
    private final LayerCache statsLayer = new LayerCache(false);
    private final LayerCache topBarLayer = new LayerCache(false);
    /**
     * Performance log; created outside test mode and in test mode only when MOTOR_REGISTRO is set,
     * otherwise null and every log call is skipped.
     */
    private LogWriter cache;
    /**
     * The frame's image in device pixels; coverPixels aliases its int array so renderers and the
     * cover can read and write pixels directly.
     */
    private BufferedImage buffer;
    private int[] coverPixels;
    /**
     * Whether layer caches are used this frame; the loop sets it to true only when layers are
     * enabled and the display has no scaling.
     */
    private boolean capasNativas = LayerCache.layersEnabled;
    private long ultimoDibujo = -1L;
    /**
     * Time the cached frame parts around the game were last fully redrawn; drawWindow forces a
     * full redraw when more than a second has passed.
     */
    private long lastInputTime = 0;
    /**
     * The sidebar layer's nLiberados value at its last full draw; while it is unchanged and no
     * full redraw is due, the sidebar only merges pending changes.
     */
    private int fotogramas = -1;
    /**
     * Signature of what the sidebar last showed; drawWindow repaints the sidebar layer only when a
     * new signature differs.
     */
    private long lastTick = 0;
    /**
     * The frame-skip factor currently applied (draw once every this many refreshes), published for
     * the settings panel.
     */
    volatile int ritmoActual = 1;
    /**
     * The cover screen; non-null while it is shown. The loop draws it instead of the window, and
     * onKeyPressed and typeChar route input to it first.
     */
    TitleScreen coverRenderer;
    /**
     * Nanosecond time the cover started; 0 until its first frame.
     */
    private long coverStart;
    /**
     * True while the cover's sign-in screen is open; Escape on that screen and the sign-in
     * screen's back action clear it.
     */
    boolean cerrado = false;
    /**
     * Set by onKeyPressed when a key that is not a modifier is pressed on the cover; drawSplash
     * reads it as a press that may start the transition and clears it every frame.
     */
    private boolean chatClosed;
    private boolean closeRequested = false;
    private boolean coverAnimating = false;
    private boolean autoForward = false;
    /**
     * True while the touch-control editor is shown; drawWindow then draws only the stadium preview
     * and the editor, and Escape or Enter leave it.
     */
    boolean arenaMode = false;
    private boolean inputBlocked = false;
    /**
     * currentMatchHost and currentMatchPlace let enterRoom send a rejoin of that room code through
     * a specific relay, which takes precedence over the other relay choices.
     */
    private String currentMatchHost;
    private String currentMatchPlace;
    private String lastLine;
    private String matchResult;
    private String oppName;
    private String oppEmail;
    private long matchStartMillis;
    private long endDeadline;
    private boolean dialogShown;
    private boolean tutMobShown;
    private int botCounter = 0;
    /**
     * Per-frame draw times of the cover in test runs, row 0 while it covers everything and row 1
     * while it opens; at most 8192 samples per row are kept.
     */
    private final double[][] coverFrameMs = new double[2][8192];
    private final int[] coverFrameCount = new int[2];
    /**
     * The intro that follows the cover; non-null while shown.
     */
    private SplashRenderer coverState;
    private long introStart;
    private long introBegin;
    private boolean introSkipRequested = false;
    /**
     * Action deferred until the cover or intro opens, used to enter a startup room; run and
     * cleared once, by drawSplash or drawIntro.
     */
    private Runnable aplicarTarea;
    /**
     * Seconds into the intro at which it starts; drawIntro consumes it on the first frame and
     * resets it to 0.
     */
    private double introOffset;
    /**
     * Per-frame intro draw times in test runs: row 0 while covering, row 1 while opening, row 2
     * for the first frames; 4096 samples per row at most.
     */
    private final double[][] introFrameMs = new double[3][4096];
    private final int[] introFrameCount = new int[3];
    private boolean introDone = false;
    /**
     * The AWT cursor type last applied to the canvas; the loop applies a new one on the Swing
     * thread only when it changes.
     */
    private volatile int cursorActual = 0;
    /**
     * The touch overlay is made only when touch controls are enabled, so arena stays null on
     * ordinary desktops.
     */
    public Ventana() {
        arena = TouchOverlay.tactilEnabled ? new TouchOverlay() : null;
    }
    /**
     * Entry point. Options taking a value use the next argument and skip it; an option with no
     * following value is ignored, so "--sala abc --nick" sets sala and leaves nick null. A
     * non-numeric --prueba value fails with a NumberFormatException.
     */
    public static void main(String[] args) throws Exception {
        // A downloaded update may take over the launch with these arguments; when it does, this
        // process does nothing more.
        if (AutoUpdater.launchDownloaded(args)) return;
        int prueba = 0;
        String cancha = null;
        String sala = null;
        String foto = null;
        String nick = null;
        String pais = null;
        String clave = null;
        String cartero = null;
        String guion = null;
        String donde = null;
        boolean local = false;
        boolean lista = false;
        boolean sinLista = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            if ("--prueba".equals(a) && v != null) { prueba = Integer.parseInt(v); i++; }
            else if ("--cancha".equals(a) && v != null) { cancha = v; i++; }
            else if ("--sala".equals(a) && v != null) { sala = v; i++; }
            else if ("--nick".equals(a) && v != null) { nick = v; i++; }
            else if ("--pais".equals(a) && v != null) { pais = v; i++; }
            else if ("--clave".equals(a) && v != null) { clave = v; i++; }
            else if ("--cartero".equals(a) && v != null) { cartero = v; i++; }
            else if ("--foto".equals(a) && v != null) { foto = v; i++; }
            else if ("--guion".equals(a) && v != null) { guion = v; i++; }
            else if ("--donde".equals(a) && v != null) { donde = v; i++; }
            else if ("--local".equals(a)) local = true;
            else if ("--lista".equals(a)) lista = true;
            else if ("--sin-lista".equals(a)) sinLista = true;
        }
        // MOTOR_NICK wins over --nick when it is set and not empty.
        String nickEnv = System.getenv("MOTOR_NICK");
        if (nickEnv != null && !nickEnv.isEmpty()) nick = nickEnv;
        // The bare test runs for --local, for --cancha, or for a timed run with no room, list or
        // script. For example "--prueba 10" alone runs the bare test for 10 seconds, while
        // "--prueba 10 --sala X" runs the full client.
        if (local || cancha != null || (prueba > 0 && sala == null && !lista && guion == null)) {
            new Ventana().run(cancha, prueba);
            return;
        }
        // destination is set before iniciar because createRoom may read it later. iniciar receives
        // pais as tokenInicial, cartero as servidorInicial and clave as claveSala.
        Ventana ventana = new Ventana();
        ventana.destination = donde;
        ventana.iniciar(sala, nick, pais, clave, cartero, prueba, foto, guion, sinLista);
    }
    /**
     * Lookup order: the bundled resource /canchas/<slug>.hbs, then mapas, ../mapas and the current
     * directory; the first one found wins. A slug found nowhere throws IllegalArgumentException.
     */
    static String loadCancha(String slug) throws Exception {
        try (InputStream in = Ventana.class.getResourceAsStream("/canchas/" + slug + ".hbs")) {
            if (in != null) return new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
        }
        for (String dir : new String[]{"mapas", "../mapas", "."}) {
            Path path = Paths.get(dir, slug + ".hbs");
            if (Files.exists(path)) return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("No encuentro la cancha " + slug);
    }

    /** Los enteros de una lista separada por comas, en orden; sin lista, ninguno. */
    private static int[] parseIntList(String text) {
        if (text == null || text.isBlank()) return new int[0];
        // Spaces around commas are allowed, so " 3, 4,60 " gives [3, 4, 60]. A part that is not an
        // integer throws; because matchArgs uses this in a static initializer, that failure
        // happens while the class loads.
        String[] parts = text.trim().split("\\s*,\\s*");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Integer.parseInt(parts[i]);
        return values;
    }

    /** Cuántas limpiezas de memoria hubo desde el arranque y cuántos ms llevaron, sumando los colectores. */
    private static long[] contarLimpiezas() {
        // Collectors report -1 when a count or time is undefined; Math.max turns those into 0 so
        // they add nothing to the totals.
        long cantidad = 0, ms = 0;
        for (java.lang.management.GarbageCollectorMXBean colector : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()) {
            cantidad += Math.max(0, colector.getCollectionCount());
            ms += Math.max(0, colector.getCollectionTime());
        }
        return new long[]{cantidad, ms};
    }

    /**
     * Bare local test: a fixed-step physics loop with the local player against a rival, driven by
     * keys or, in a timed run, by facingBits, followed by timing statistics printed when a time
     * limit was given.
     */
    private void run(String nombreArg, int maxSegundos) throws Exception {
        // The stadium to start with: the argument (a bundled stadium name or a json file),
        // or else the one on key 1.
        Stadium league = null;
        // A path to an existing file is read as JSON below; any other name is first looked up as a
        // preset. When no name is given, MAP_NAMES[0] is loaded.
        if (nombreArg != null && !Files.isRegularFile(Paths.get(nombreArg))) {
            league = Stadium.fromName(nombreArg);
        }
        // When the name matched a preset, the C key continues from that preset's index.
        if (league != null) selectedIndex = league.presetIndex;
        else {
            String text2 = nombreArg != null && Files.isRegularFile(Paths.get(nombreArg))
                ? new String(Files.readAllBytes(Paths.get(nombreArg)), StandardCharsets.UTF_8)
                : loadCancha(nombreArg != null ? nombreArg : MAP_NAMES[0]);
            league = Stadium.fromJson(text2);
        }
        // Two players are added before setup, so the stadium is set up with both.
        localMatch.players.add(localPlayer);
        localMatch.players.add(rivalPlayer);
        BannerOverlay banner = new BannerOverlay();
        matchRenderer.bannerOverlay = banner;
        // Match events are turned into queued banners; the loop advances the banners later while
        // the match is active.
        localMatch.listener = new Match.Listener() {
            @Override public void onGoal(Team team) { banner.queueScore(team); }
            @Override public void onTimeUp() { banner.queueTimeUp(); }
            @Override public void onMatchEnd(Team winner) { banner.queueVictory(winner); }
        };
        localMatch.setup(league);

        matchRenderer.assets = new HaxballAssets();
        // Asset loading is passed true only for an untimed run.
        matchRenderer.assets.startLoading(maxSegundos <= 0);

        // The same test flag iniciar passes: true for a timed run.
        PreferenceStore prefs = new PreferenceStore(maxSegundos > 0);

        String ubicacionCanchaPropiedad;
        ubicacionCanchaPropiedad = System.getProperty("motor.estadio");
        // The motor.estadio system property, when set, overrides the saved stadium image choice.
        pitchRenderer.selectedKey = ubicacionCanchaPropiedad != null
            ? ubicacionCanchaPropiedad : prefs.getString("nh_cancha", "");
        matchRenderer.pitchRenderer = pitchRenderer;
        // La hinchada elegida en los ajustes va en las tribunas, como en las salas.
        if (StadiumRenderer.findTeam(prefs.getString("nh_hinchada", "")) != null) matchRenderer.stadium.teamKey = prefs.getString("nh_hinchada", "");

        Canvas canvas = new Canvas();
        canvas.setPreferredSize(screenSize());
        canvas.setBackground(new Color(0x2A3A40));
        canvas.setIgnoreRepaint(true);

        JFrame frame = new JFrame("Motor \u00d1andut\u00edHax (prueba) \u2014 " + localMatch.court.name);
        // Closing only clears running, so the current pass finishes and the code after the loop
        // prints the statistics and disposes the frame.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                running = false;
            }
        });
        // Runs on the Swing thread: it records held keys and sets volatile request flags that the
        // loop reads, so stadium changes, pause and restart happen on the loop thread.
        KeyAdapter keys = new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                // keysDown has 256 slots, so higher key codes are not recorded as held.
                if (code < keysDown.length) keysDown[code] = true;
                if (code == KeyEvent.VK_R) restartRequested = true;
                if (code == KeyEvent.VK_P) pauseRequested = true;
                if (code == KeyEvent.VK_C) nextStadiumRequested = true;
                if (code == KeyEvent.VK_V) cycleRequested = true;
                // Keys 1 to 4 map to MAP_NAMES indexes 0 to 3.
                if (code >= KeyEvent.VK_1 && code <= KeyEvent.VK_4) {
                    pendingMapName = MAP_NAMES[code - KeyEvent.VK_1];
                }
            }
            @Override public void keyReleased(KeyEvent e) {
                int code = e.getKeyCode();
                if (code < keysDown.length) keysDown[code] = false;
            }
        };
        // Both the canvas and the frame listen, so keys reach the loop whichever of the two has
        // focus.
        canvas.addKeyListener(keys);
        frame.addKeyListener(keys);
        // Switching apps must not leave keys held down.
        frame.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent e) {
                Arrays.fill(keysDown, false);
            }
        });
        // The frame is packed and shown on the Swing thread and this call waits for that, because
        // a buffer strategy can only be created on a canvas that is displayable.
        SwingUtilities.invokeAndWait(() -> {
            frame.add(canvas);
            frame.pack();
            // Timed runs are shown through showFrame, which keeps the window off to the side or
            // behind others.
            if (maxSegundos > 0) {
                showFrame(frame);
                return;
            }
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            canvas.requestFocus();
        });
        // Two buffers: each frame is drawn into the back buffer and then shown.
        canvas.createBufferStrategy(2);

        // With DwmVsync available, each pass waits with DwmVsync.flush; otherwise it waits on a
        // clock using the monitor rate below.
        final boolean usarDwm = DwmVsync.available;
        // The monitor's refresh rate; 60 Hz when it can't be read or is unknown.
        int tasaMonitor = 60;
        try {
            int hz = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDisplayMode().getRefreshRate();
            if (hz > 0) tasaMonitor = hz;
        } catch (Throwable ignorado) {
            // keep 60 Hz
        }

        BufferStrategy strategy = canvas.getBufferStrategy();
        long inicio = System.nanoTime();
        long anterior = inicio;
        double acumulado = 0;
        int frames = 0;
        int pasos = 0;

        // Frame timing statistics, printed at the end of a timed run.
        double sumaDelta = 0, sumaDelta2 = 0, transfMs = 0, peor = 0;
        int midiendo = 0;

        // One physics step at 60 per second, in milliseconds.
        double msPaso = FRAME_MILLIS;

        long comienzoMedicion = inicio;
        long proximoDibujo = inicio;
        long tickPaso = 0; // physics steps since the start

        // One pass per shown frame: apply requests, run whole physics steps, draw, then wait for
        // the next frame.
        for (long ahora; running; anterior = ahora) {
            ahora = System.nanoTime();
            // Real time since the previous pass in milliseconds, used for the statistics before it
            // is clamped.
            double transcurridaMs = (ahora - anterior) / 1_000_000.0;
            // The first 30 frames are left out of the statistics.
            if (midiendo > 30) {
                peor = Math.max(peor, transcurridaMs);
                sumaDelta += transcurridaMs;
                sumaDelta2 += transcurridaMs * transcurridaMs;
            }
            // After a stall, at most 250 ms of physics is run, which at 16.67 ms a step is at most
            // 15 steps, so the simulation does not try to catch up a long pause.
            if (transcurridaMs > 250) transcurridaMs = 250;
            acumulado += transcurridaMs;

            // The stadium change is read and cleared on this thread so setup never runs while the
            // match is ticking or drawing.
            if (pendingMapName != null) {
                String texto = pendingMapName;
                pendingMapName = null;
                localMatch.setup(Stadium.fromJson(loadCancha(texto)));
                final String nuevoTitulo = "Motor \u00d1andut\u00edHax (prueba) \u2014 " + localMatch.court.name;
                // Window titles are set on the Swing thread.
                SwingUtilities.invokeLater(() -> frame.setTitle(nuevoTitulo));
            }

            // V: the next stadium image, wrapping around to none; the choice is saved.
            if (cycleRequested) {
                cycleRequested = false;

                List<PitchRenderer.StadiumInfo> estadios = pitchRenderer.getStadiums();
                int indiceActual = -1;
                // The last stadium whose key equals the selected key is used; an unknown or empty
                // key leaves -1, so the next press picks index 0.
                for (int i = 0; i < estadios.size(); i++) {
                    if (estadios.get(i).key.equals(pitchRenderer.selectedKey)) {
                        indiceActual = i;
                    }
                }
                // Past the last stadium the choice wraps to "", meaning no image. With three
                // stadiums: "" gives index 0, then 1, then 2, then "" again.
                int indiceSiguiente = indiceActual + 1;
                pitchRenderer.selectedKey = indiceSiguiente >= estadios.size()
                    ? "" : estadios.get(indiceSiguiente).key;
                // An empty choice is saved as null rather than an empty string.
                prefs.setValue("nh_cancha",
                    pitchRenderer.selectedKey.isEmpty() ? null : pitchRenderer.selectedKey);
            }

            // C: the next of HaxBall's own stadiums, also shown in the title.
            if (nextStadiumRequested) {
                nextStadiumRequested = false;
                // Wraps modulo the preset count, so from the last preset it returns to index 0.
                selectedIndex = (selectedIndex + 1) % Stadium.NAMES.length;
                localMatch.setup(Stadium.forIndex(selectedIndex));

                final String nuevoTitulo = "Motor \u00d1andut\u00edHax (prueba) \u2014 "
                    + localMatch.court.name + " (de f\u00e1brica de HaxBall)";
                SwingUtilities.invokeLater(() -> frame.setTitle(nuevoTitulo));
            }

            // P: pausa.
            if (pauseRequested) {
                pauseRequested = false;
                // P toggles countdown between 120 and 119: any other value becomes 120, and 120
                // becomes 119.
                if (localMatch.countdown != 120) {
                    localMatch.countdown = 120;
                } else {
                    localMatch.countdown = 119;
                }
            }

            // R, or a finished match: start over on the same stadium.
            if (restartRequested || localMatch.isFinished()) {
                restartRequested = false;
                banner.reset();
                localMatch.setup(localMatch.court);
            }

            // A timed run plays by itself; otherwise the keys held down move the player.
            int dir = maxSegundos > 0
                ? facingBits(tickPaso)
                : keyDirectionBits();
            // Fixed-step accumulator: every whole step in acumulado is run with the same input.
            // For example 40 ms accumulated runs 2 steps and leaves 6.67 ms, which render receives
            // as the fraction 0.4 between steps.
            while (acumulado >= msPaso) {
                localPlayer.setInput(dir);
                localMatch.tick();
                pasos++;
                tickPaso++;
                acumulado -= msPaso;
            }

            // Banners advance by real seconds only while the match is active, so they stay put
            // during countdowns and pauses.
            if (MatchRenderer.isMatchActive(localMatch)) {
                banner.advance(transcurridaMs / 1000.0);
            }

            long iniciodibujo = System.nanoTime();
            boolean midiendoDibujo = false;
            // Drawn again until the buffer contents are neither restored nor lost.
            do {
                // Each try draws the whole frame again; the graphics object is disposed even when
                // rendering throws.
                Graphics2D g = (Graphics2D) strategy.getDrawGraphics();
                try {
                    matchRenderer.render(g, canvas.getWidth(), canvas.getHeight(), localMatch,
                        acumulado / msPaso);
                } finally {
                    g.dispose();
                }
                // Restored contents mean the drawing was lost, so the loop draws again without
                // showing. After show, lost contents also loop back to draw again; only a clean
                // show reaches the statistics, pacing and break below.
                if (!strategy.contentsRestored()) {
                strategy.show();
                if (!strategy.contentsLost()) {
                Toolkit.getDefaultToolkit().sync();
                // Drawing time is counted only after the first 30 shown frames.
                midiendoDibujo = midiendo > 30;
                if (midiendoDibujo) transfMs += (System.nanoTime() - iniciodibujo) / 1_000_000.0;
                frames++;
                midiendo++;
                    // Once a second the status line shows the frames and physics steps counted in
                    // that second, then both counters restart.
                    if (ahora - comienzoMedicion >= 1_000_000_000L) {
                        final int f = frames, s = pasos;
                        matchRenderer.statusLine = f + " cuadros \u00b7 " + s + " pasos por segundo"
                            + (usarDwm ? "" : " (sin fila con el monitor)")
                            + "   \u00b7   flechas o WASD: moverse \u00b7 X o espacio: patear \u00b7 1-4: cancha \u00b7 V: la imagen de la cancha \u00b7 C: las de HaxBall \u00b7 P: pausa \u00b7 R: de nuevo";
                        frames = 0; pasos = 0;
                        comienzoMedicion = ahora;
                    }
                    // A timed run stops by itself.
                    if (maxSegundos > 0 && ahora - inicio > maxSegundos * 1_000_000_000L) {
                        running = false;
                    }
                if (usarDwm) {
                    DwmVsync.flush();
                } else {
                    // Wait for the next frame's time: sleep until 1.5 ms before it, then spin.
                    // More than 50 ms behind, the schedule starts over from now.
                    proximoDibujo += 1_000_000_000L / tasaMonitor;
                    // Example at 60 Hz: the next frame is due 16.67 ms after the previous one.
                    // With 10 ms left, the thread sleeps (10 − 1.5) ms truncated to 8 ms and spins
                    // for the rest; with 1.5 ms left it only spins.
                    long cuanto = proximoDibujo - System.nanoTime();
                    // More than 50 ms late, the schedule restarts from now instead of trying to
                    // catch up.
                    if (cuanto < -50_000_000L) {
                        proximoDibujo = System.nanoTime();
                    } else if (cuanto > 0) {
                        if (cuanto > 2_000_000L) {
                            Thread.sleep((cuanto - 1_500_000L) / 1_000_000L);
                        }
                        while (System.nanoTime() < proximoDibujo) {
                            ImageSupport.spinWait();
                        }
                    }
                }
                break;
                }
                }
            } while (true);
        }

        if (maxSegundos > 0) {
            // medianaMs holds the mean gap over the frames measured after the first 31; the
            // deviation is the square root of the mean of squares minus the squared mean, floored
            // at 0 against rounding below zero.
            double medianaMs = sumaDelta / Math.max(1, midiendo - 31);
            double desviacionMs = Math.sqrt(
                Math.max(0, sumaDelta2 / Math.max(1, midiendo - 31) - medianaMs * medianaMs));
            System.out.println("[motor] cancha: " + localMatch.court.name);
            System.out.println("[motor] monitor: " + tasaMonitor + " Hz \u00b7 en fila con el monitor: "
                + (usarDwm ? "s\u00ed (Windows avisa cada pasada)"
                           : "no, se espera con un reloj (" + DwmVsync.loadError + ")"));
            System.out.printf("[motor] dibujar y mostrar un cuadro lleva %.2f ms%n",
                transfMs / Math.max(1, midiendo - 31));
            System.out.printf("[motor] cuadros: %.1f por segundo \u00b7 cada %.2f ms \u00b7 desparejo %.1f %% \u00b7 el peor hueco %.1f ms%n",
               1000.0 / medianaMs, medianaMs,
               desviacionMs * 100.0 / medianaMs, peor);
            // Steps per second over the whole run, counting the unfinished step's fraction; with a
            // correct fixed step this is 60.
            double pasosPorSegundo = (tickPaso + acumulado / msPaso) * 1e9 / (anterior - inicio);
            System.out.printf("[motor] pasos de la f\u00edsica: %.2f por segundo (tienen que ser 60)%n", pasosPorSegundo);
            Body pelota = localMatch.getBall();
            System.out.println("[motor] marcador " + localMatch.redScore + "-" + localMatch.blueScore
                + " \u00b7 pelota en " + Math.round(pelota.x) + ", " + Math.round(pelota.y)
                + " \u00b7 vos en " + Math.round(localPlayer.body.x) + ", " + Math.round(localPlayer.body.y));
        }
        // The process ends here through ImageSupport.exit after the window is disposed.
        frame.dispose();
        ImageSupport.exit(0);
    }
    /** Con sesión iniciada en la web; sin cliente web, no. */
    final boolean isLoggedIn() {
        return session != null && session.isLoggedIn();
    }

    /**
     * LAN mode is decided by the web client's entry mode; without a web client it is false.
     */
    final boolean isLanGame() {
        return session != null && "lan".equals(session.entryMode());
    }
    /**
     * Saved nickname file under the user's home directory, in .fenmenia/motor.
     */
    private static Path nickFile() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "nick.txt");
    }
    /**
     * Trimmed nickname, or null when the file is missing, unreadable or blank, so callers fall
     * through to other sources.
     */
    private static String readNick() {
        try {
            String apodo = Files.readString(nickFile()).trim();
            return apodo.isEmpty() ? null : apodo;
        } catch (Exception ignorado) {
            return null;
        }
    }
    private static Path cameraFile() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "camara.txt");
    }
    /** The saved camera, -1 when missing or outside -1..7. */
    private static int readCamera() {
        int camara;
        try {
            camara = Integer.parseInt(Files.readString(cameraFile()).trim());
        } catch (Exception ignorado) {
            return -1;
        }
        if (camara >= -1 && camara <= 7) {
            return camara;
        }
        return -1;
    }
    /**
     * The renderer uses the new mode immediately; the mode is written to disk only outside test
     * mode, and a failed write is ignored.
     */
    final void setCameraMode(int mode) {
        matchRenderer.cameraMode = mode;
        if (!debug) {
            try {
                // Written to a temporary file first, then moved over the old one.
                Path archivo = cameraFile();
                Path temporal = archivo.resolveSibling("camara.txt.tmp");
                Files.createDirectories(archivo.getParent());
                Files.writeString(temporal, String.valueOf(mode));
                Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignorado) {
                // the setting just isn't saved
            }
        }
    }
    private static Path chatFile() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "chat.txt");
    }
    /** The saved chat size, 160 when missing or unreadable. */
    private static int readChatSize() {
        // clampWidth pulls a saved value into ChatBox's allowed width range before it is used.
        try {
            return ChatBox.clampWidth(Integer.parseInt(Files.readString(chatFile()).trim()));
        } catch (Exception ignorado) {
            return 160;
        }
    }
    /**
     * Test runs never write the chat size, so scripts do not change the user's saved setting.
     */
    private void saveChatSize(int size) {
        if (!debug) {
            try {
                // Written to a temporary file first, then moved over the old one.
                Path archivo = chatFile();
                Path temporal = archivo.resolveSibling("chat.txt.tmp");
                Files.createDirectories(archivo.getParent());
                Files.writeString(temporal, String.valueOf(size));
                Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignorado) {
                // the setting just isn't saved
            }
        }
    }
    /**
     * Static, so it cannot check debug itself; commitNick and setRememberedName skip it in test
     * mode. The nick goes through PreferenceStore.stripSurrogates before being written.
     */
    private static void saveNick(String apodo) {
        try {
            // Written to a temporary file first, then moved over the old one.
            Path archivo = nickFile();
            Path temporal = archivo.resolveSibling(archivo.getFileName() + ".tmp");
            Files.createDirectories(archivo.getParent());
            Files.writeString(temporal, PreferenceStore.stripSurrogates(apodo));
            Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignorado) {
            // the nick just isn't saved
        }
    }

    private volatile boolean pausado = false;
    private volatile boolean maximizado = false;
    private volatile boolean enfocado = false;
    private int desplazamiento = 0;
    private long ultimoClic;
    private boolean nombreDado;
    /**
     * Flag read by other classes of the package; this class never writes it.
     */
    boolean ocupado;
    private double msDesdeCuadro;
    private long inicioMensaje;
    private boolean marcoListo;
    boolean dragging;
    private volatile int ruedaPendiente;
    private boolean teclaMenuAntes;
    /**
     * Value given with --pais; while set, getRoomTitle returns it ahead of every account or menu
     * source.
     */
    private String token;
    /**
     * The relay URL from --cartero. Note that iniciar's parameter of the same name is the room
     * password; this field is the relay.
     */
    private String claveSala;
    /**
     * Password used on the last enterRoom, null for none; the wrong-password check in the loop
     * only prompts when no password was tried.
     */
    private String lastRoomPassword;
    /**
     * yaEntro marks that this room's first inside pass already ran clearMatchState; habiaPartido
     * remembers whether the previous pass had a match, so the menu closes only when a match
     * begins.
     */
    private boolean yaEntro;
    private boolean habiaPartido;
    boolean pidioClave;
    private long ultimoEnvio;
    private boolean enviando;
    private int cursorTexto;
    private boolean escribiaAntes;
    private boolean mostrarRed;
    private boolean mostrarFps;
    private boolean mostrarAyudaTeclas;
    private String textoCopiado;
    private boolean copiando;
    private int anchoVista;
    private int altoVista;
    private double alfa;
    private int contadorCapturas;
    private long ultimaActividad;
    boolean sinNavegador;
    private boolean capturaPedida;
    private boolean pendienteRecargar;
    private boolean enFondo;
    private boolean navegadorAbierto;
    private boolean modificador;
    /**
     * Builds all subsystems, opens the window and runs the loop until running turns false, then
     * shuts down and exits the process.
     */
    private void iniciar(String enlaceSala, String nick, String tokenInicial, String claveSala, String servidorInicial,
            int segundos, String captura, String archivoGuion, boolean sinRed) throws Exception {
        // Con un tiempo límite o un guion la corrida es una prueba.
        boolean prueba;
        // Both a time limit and a script make the run a test; only a plain interactive start is
        // not one.
        if (segundos <= 0 && archivoGuion == null) {
            prueba = false;
        } else {
            prueba = true;
        }
        // The shared painter is created first because every panel below is built on it.
        renderer = new UiPainter();
        menuRenderer = new MenuRenderer(renderer);
        chatInput = new ChatBox(renderer);
        MatchOverlay nuevasNotificaciones = new MatchOverlay(renderer);
        this.matchOverlay = nuevasNotificaciones;
        menuRenderer.nameFormatter = nuevasNotificaciones;
        if (prueba) {
            nuevasNotificaciones.logger = System.out::println;
        }
        matchRenderer.notificaciones = this.matchOverlay;
        this.matchRenderer.pitchRenderer = pitchRenderer;
        if (prueba) {
            pitchRenderer.statusListener = System.out::println;
        }
        settings = new PreferenceStore(prueba);
        // MOTOR_PREFS holds comma-separated key=value pairs applied over the test settings, for
        // example "nh_dos=true,nh_modo=marco". A pair without '=' or starting with '=' is skipped.
        if (prueba && System.getenv("MOTOR_PREFS") != null) {
            String[] pares = System.getenv("MOTOR_PREFS").split(",");
            for (String par : pares) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    settings.setValue(par.substring(0, igual).trim(), par.substring(igual + 1).trim());
                }
            }
        }
        TouchOverlay mandos;
        // The saved touch-control layout is restored only when touch controls exist.
        if ((mandos = arena) != null) {
            mandos.deserialize(settings.getString("nh_controles", ""));
        }
        audio = new SoundEngine(prueba);
        PreferenceStore prefs = settings;
        boolean web;
        // The web client is disabled only for --sin-lista without MOTOR_WEB; MOTOR_WEB keeps it
        // enabled even then.
        if (sinRed && System.getenv("MOTOR_WEB") == null) {
            web = false;
        } else {
            web = true;
        }
        session = new NanduWebClient(prefs, web);
        // The updater starts only with the web client; in test runs it prints to the console.
        if (web) AutoUpdater.startUpdater(prueba ? System.out::println : null);
        EmojiStore nuevosAmigos = new EmojiStore(session);
        emojiPicker = nuevosAmigos;
        this.matchRenderer.emojis = nuevosAmigos;
        BallRenderer nuevoHistorial = new BallRenderer(session);
        ballRenderer = nuevoHistorial;
        this.matchRenderer.ballDrawer = nuevoHistorial;
        assets = new Assets(session);
        if (prueba) {
            audio.logger = System.out::println;
            session.logger = System.out::println;
        }
        // The match overlay reads room and match data from the web client, and the client's
        // room-list and match-room callbacks feed the overlay.
        this.matchOverlay.matchSource = session;
        this.matchOverlay.soundPlayer = audio;
        session.onRoomList = this.matchOverlay::applyRoomList;
        session.onMatchRoom = this.matchOverlay::updateAssets;
        // The settings panel reads and writes the camera through this window, so a change there is
        // also saved by setCameraMode.
        SettingsPanel nuevosAjustes = new SettingsPanel(renderer, settings);
        settingsPanel = nuevosAjustes;
        nuevosAjustes.viewportModeSupplier = () -> this.matchRenderer.cameraMode;
        settingsPanel.viewportModeSetter = this::setCameraMode;
        settingsPanel.onChange = this::applySettings;
        LobbyRenderer nuevoPerfil = new LobbyRenderer(renderer, session);
        sidebar = nuevoPerfil;
        nuevoPerfil.avatarCache = this.matchOverlay;
        lobby = new MainMenuRenderer(renderer, settings, session);
        homeScreen = new HomeScreen(renderer, session, lobby, settings);
        long semilla;
        // debug is only set from prueba further down, so the seed uses the value it held on
        // entry.
        if (debug) {
            semilla = 7L;
        } else {
            semilla = 0L;
        }
        // The training screen gets the seed chosen above; it reports sounds to the audio engine.
        TrainingScreen nuevoEntrenamiento = new TrainingScreen(renderer, homeScreen, semilla);
        game = nuevoEntrenamiento;
        nuevoEntrenamiento.listener = audio;
        nuevoEntrenamiento.aiLearningMode = "si".equals(System.getenv("MOTOR_ENTRENAMIENTO_IA"));
        TrainingScreen entrenamientoActual = game;
        NanduWebClient redConectada;
        entrenamientoActual.session = redConectada = session;
        // The home screen feeds the lobby and the menu's images only when the web client is
        // enabled.
        if (!redConectada.disabled) {
            HomeScreen ia;
            lobby.homeScreen = ia = homeScreen;
            menuRenderer.imageSource = ia;
        }
        MainMenuRenderer panel = lobby;
        panel.pitchRenderer = pitchRenderer;
        panel.gameSession = new OyenteSala(this);
        MenuRenderer pantallaLista = menuRenderer;
        pantallaLista.settings = settings;
        pantallaLista.onSettingChanged = this::applySettings;
        // The saved chat width is restored outside test mode; tests keep ChatBox's default.
        if (!prueba) {
            chatInput.panelWidth = readChatSize();
        }
        matchRenderer.painter = renderer;
        int camara;
        // Test runs always start with camera -1 rather than the saved camera.
        if (prueba) {
            camara = -1;
        } else {
            camara = readCamera();
        }
        matchRenderer.cameraMode = camara;
        RoomList salas = new RoomList();
        roomList = salas;
        salas.localOnly = sinRed;
        salas.web = session;
        // One asset downloader is shared by the room list menu, the scene, the settings badge and
        // the lobby, so the files are fetched once.
        HaxballAssets descargador = new HaxballAssets();
        if (prueba) {
            descargador.logger = System.out::println;
        }
        menuRenderer.assets = descargador;
        this.matchRenderer.assets = descargador;
        descargador.startLoading(!sinRed);
        settingsPanel.locationBadge = descargador;
        lobby.spriteSheet = descargador;
        // Los sonidos se cargan cuando el descargador termina de buscarlos.
        Thread cargarSonidos = new Thread(() -> {
            // Polls every 500 ms, up to 120 times (about 60 seconds). Sounds load as soon as the
            // status is no longer "sin pedir" and does not begin with "buscando" or "bajando"; if
            // that never happens in time, the thread ends without loading them.
            int intentos = 0;
            while (intentos < 120 && !audio.isLoaded()) {
                String fase;
                if (!(fase = descargador.status).equals("sin pedir") && !fase.startsWith("buscando")
                        && !fase.startsWith("bajando")) {
                    audio.load(HaxballAssets.cacheDir());
                    return;
                }
                try {
                    Thread.sleep(500L);
                    intentos++;
                } catch (InterruptedException interrumpido) {
                    return;
                }
            }
        }, "cargar-sonidos");
        cargarSonidos.setDaemon(true);
        cargarSonidos.start();
        credentials = IdentityKey.loadDefault();
        // The --pais value becomes token and the --cartero value becomes both the stored relay and
        // RoomConnection's relay.
        token = tokenInicial;
        this.claveSala = servidorInicial;
        RoomConnection.relayUrl = servidorInicial;
        String codigo;
        if (enlaceSala == null) {
            codigo = null;
        } else {
            codigo = RoomList.parse(enlaceSala);
        }
        codigoSala = codigo;
        // debug is set here, so every earlier step in this method saw its initial false value.
        debug = prueba;
        courtLibrary.readOnly = prueba;
        String elegido;
        // Nick order: a non-blank --nick or MOTOR_NICK, then none in test mode, then the saved
        // file.
        if (nick != null && !nick.trim().isEmpty()) {
            elegido = nick.trim();
        } else if (prueba) {
            elegido = null;
        } else {
            elegido = readNick();
        }
        nickname = elegido;
        boolean dado;
        if (nick != null && !nick.trim().isEmpty()) {
            dado = true;
        } else {
            dado = false;
        }
        nombreDado = dado;
        NanduWebClient redCuenta;
        // Only without a given nick and with a connected network does the account name replace the
        // saved one; a session whose account is not loaded yet asks for it.
        if (!dado && (redCuenta = session).online) {
            String deCuenta;
            if ((deCuenta = redCuenta.currentNick()) != null) {
                nickname = deCuenta;
            }
            lobby.setPrefilledName(nickname);
            if (session.account == null) {
                session.refreshAccount();
            }
        }
        // Applied only after every component above exists, because applySettings writes into
        // audio, renderers, the lobby and the chat; the screen, cover and intro choices below
        // depend on the settings it applied.
        applySettings();
        // A logged-in user starts on the home screen, and leaving a room returns there.
        if (empiezaEnInicio()) {
            Screen inicial = Screen.INICIO;
            screen = inicial;
            previousScreen = inicial;
        }
        // The cover is preferred; only without it is the intro shown alone.
        if (usaVistaAnimada()) {
            crearVistaAnimada(null);
        } else if (usaPresentacion()) {
            coverState = new SplashRenderer(renderer);
        }
        // The fallback frame gets the default stadium so there is always something to draw behind
        // room menus.
        GameFrame vacio = new GameFrame();
        fallbackStadium = vacio;
        vacio.stadium = Stadium.fromJson(loadCancha(MAP_NAMES[0]));
        Condition guion;
        if (archivoGuion == null) {
            guion = null;
        } else {
            guion = new Condition(archivoGuion);
        }
        Canvas canvas = new Canvas();
        canvas.setPreferredSize(screenSize());
        Color fondo;
        // Without a cover or intro the canvas uses the painter's flat background colour; with one
        // it uses a fixed colour instead.
        if (coverState == null && this.coverRenderer == null) {
            fondo = UiPainter.flatBackground;
        } else {
            fondo = new Color(333107);
        }
        canvas.setBackground(fondo);
        canvas.setIgnoreRepaint(true);
        // Focus traversal is off so Tab reaches the key listeners instead of moving focus; Tab
        // switches create-room fields and opens the chat.
        canvas.setFocusTraversalKeysEnabled(false);
        JFrame frame = new JFrame("Motor \u00d1andut\u00edHax");
        this.frame = frame;
        this.canvas = canvas;
        setIcons(frame);
        // Closing is left to WindowCloser; the window never closes by itself.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowCloser(this));
        // The listeners only queue events and requests; the loop applies them.
        OyenteTeclado oyenteTeclado = new OyenteTeclado(this);
        canvas.addKeyListener(oyenteTeclado);
        frame.addKeyListener(oyenteTeclado);
        MouseHandler oyenteRaton = new MouseHandler(this, canvas);
        canvas.addMouseListener(oyenteRaton);
        canvas.addMouseMotionListener(oyenteRaton);
        canvas.addMouseWheelListener(oyenteRaton);
        frame.addWindowFocusListener(new FocusLossHandler(this));
        SwingUtilities.invokeAndWait(() -> {
            frame.add(canvas);
            frame.pack();
            if (prueba) {
                showFrame(frame);
                return;
            }
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            canvas.requestFocus();
        });
        boolean vsync = DwmVsync.available;
        int hz = 60;
        try {
            int refresco = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDisplayMode().getRefreshRate();
            if (refresco > 0) {
                hz = refresco;
            }
        } catch (Throwable sinDato) {
            // sin dato del monitor se queda en 60 Hz
        }
        hzMonitor = hz;
        // The cover and intro are sized in device pixels: a 1280×720 canvas at a scale of 1.5
        // gives 1920×1080.
        if (coverState != null || this.coverRenderer != null) {
            GraphicsConfiguration configuracion;
            double escalaX;
            if ((configuracion = canvas.getGraphicsConfiguration()) == null) {
                escalaX = 1.0;
            } else {
                escalaX = configuracion.getDefaultTransform().getScaleX();
            }
            double escalaY;
            if (configuracion == null) {
                escalaY = 1.0;
            } else {
                escalaY = configuracion.getDefaultTransform().getScaleY();
            }
            int anchoReal = (int) Math.ceil(Math.max(1, canvas.getWidth()) * escalaX);
            int altoReal = (int) Math.ceil(Math.max(1, canvas.getHeight()) * escalaY);
            TitleScreen animada;
            if ((animada = this.coverRenderer) != null) {
                animada.resize(anchoReal, altoReal);
            } else {
                coverState.resize(anchoReal, altoReal);
            }
        }
        // A room link enters directly, with "Motor" as the fallback name. With a presentation or
        // animated view, entry waits in aplicarTarea.
        if (enlaceSala != null) {
            if (nickname == null) {
                nickname = "Motor";
            }
            String codigoEnlace = RoomList.parse(enlaceSala);
            if (coverState == null && this.coverRenderer == null) {
                enterRoom(codigoEnlace, claveSala);
            } else {
                aplicarTarea = () -> enterRoom(codigoEnlace, claveSala);
            }
        } else {
            // Without a room link the list is fetched, and the nick is asked for unless the cover,
            // intro or login screen will ask for it.
            roomList.refresh();
            if (nickname == null && !esperandoNombre()) {
                beginNickEntry();
            }
        }
        long inicio = System.nanoTime();
        int cuadrosSegundo = 0;
        int cuadrosTotales = 0;
        double peorHueco = 0.0;
        double sumaHuecos = 0.0;
        double sumaCuadrados = 0.0;
        double sumaDibujo = 0.0;
        String tituloActual = "";
        double proximoCuadroMs = 0.0;
        // MOTOR_TRAZA adds per-second trace lines in test runs.
        boolean traza = prueba && System.getenv("MOTOR_TRAZA") != null;
        if (traza) {
            String enFila;
            if (vsync) {
                enFila = "s\u00ed";
            } else {
                enFila = "no (" + DwmVsync.loadError + ")";
            }
            System.out.println("[traza] monitor de " + hz + " Hz \u00b7 en fila con el monitor: " + enFila);
        }
        String rutaRegistro = System.getenv("MOTOR_REGISTRO");
        // The log is always kept outside test mode; in test mode only when MOTOR_REGISTRO gives a
        // path, which then also replaces the default path.
        if (!prueba || rutaRegistro != null) {
            Path ruta;
            if (rutaRegistro != null) {
                ruta = Paths.get(rutaRegistro);
            } else {
                ruta = Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "rendimiento.log");
            }
            LogWriter registro = new LogWriter(ruta);
            this.cache = registro;
            String version = System.getProperty("java.version");
            String enFila;
            if (vsync) {
                enFila = "s\u00ed";
            } else {
                enFila = "no (" + DwmVsync.loadError + ")";
            }
            String conCapas;
            if (LayerCache.layersEnabled) {
                conCapas = "s\u00ed";
            } else {
                conCapas = "no";
            }
            registro.log("==== motor 0.68 \u00b7 Java " + version + " \u00b7 monitor de " + hz
                    + " Hz \u00b7 en fila con el monitor: " + enFila + " \u00b7 capas: " + conCapas + " \u00b7 "
                    + Runtime.getRuntime().availableProcessors() + " n\u00facleos");
            this.cache.log("ajustes: extrapolaci\u00f3n " + loadExtrapolation() + " ms \u00b7 "
                    + resumenAjustes());
        }
        // msTrabajo and msEspera hold the previous pass's work and wait times, used to explain why
        // the current gap lost a refresh.
        double msTrabajo = 0.0;
        double msEspera = 0.0;
        double peorEspera = 0.0;
        double peorAntesDeDibujar = 0.0;
        double peorVista = 0.0;
        boolean medirPerdidas = false;
        int perdidasPorTrabajo = 0;
        int perdidasPorEspera = 0;
        int perdidasOtras = 0;
        int teclasAntes = 0;
        int cambiosTeclas = 0;
        // Baseline garbage-collection counts; each logged second reports the difference and then
        // moves the baseline.
        long[] limpiezasAntes = contarLimpiezas();
        // The training thumbnails are drawn in the background, so the menu finds them ready.
        Thread precarga = new Thread(ThumbnailCache::preload, "precarga");
        precarga.setDaemon(true);
        precarga.start();
        double sumaCuadro = 0.0;
        double peorCuadro = 0.0;
        // At most 1024 frame durations are kept per second for the percentiles.
        int capacidad = 1024;
        double[] duraciones = new double[1024];
        int cantidadDuraciones = 0;
        // Frame skipping adapts automatically only with DwmVsync and when MOTOR_RITMO is not "no";
        // otherwise ritmo stays 1.
        boolean ritmoAutomatico = vsync && !"no".equals(System.getenv("MOTOR_RITMO"));
        double hzReal = hz;
        double msPorRefresco = 1000.0 / hzReal;
        // ritmo: se dibuja un cuadro cada tantos refrescos del monitor
        int ritmo = 1;
        int cuadrosJugando = 0;
        int cuadrosTarde = 0;
        int cuadrosSinMargen = 0;
        int segundosHolgados = 0;
        int segundosApretados = 0;
        int segundosSeguidos = 0;
        boolean jugandoTodoElSegundo = false;
        boolean dibujar = true;
        // lastre: trabajo de relleno para probar el motor con máquinas lentas
        double lastreMin = 0.0;
        double lastreMax = 0.0;
        // MOTOR_LASTRE "0.3-0.6" makes each drawn frame spin for a random 0.3 to 0.6 refresh
        // periods; a single value such as "0.5" spins a fixed half refresh.
        if (prueba && System.getenv("MOTOR_LASTRE") != null) {
            String[] partes = System.getenv("MOTOR_LASTRE").split("-");
            double desde = Double.parseDouble(partes[0]);
            double hasta;
            if (partes.length > 1) {
                hasta = Double.parseDouble(partes[1]);
            } else {
                hasta = desde;
            }
            lastreMin = desde;
            lastreMax = hasta;
        }
        // Fixed seed, so the extra spinning follows the same sequence every run.
        Random azar = new Random(7L);
        // Histogram of refresh gaps between traced frames, buckets 0 to 5 with 5 meaning five or
        // more.
        int[] huecos = new int[6];
        long ultimoCuadroTraza = 0L;
        int pasadasAntes = 0;
        long proximoRefresco = inicio;
        long inicioSegundo = inicio;
        long ultimoDibujoNs = inicio;
        long ultimoTick = inicio;
        long anterior = inicio;
        // One pass per loop iteration; a pass may decide not to draw, but it always reads input,
        // runs queued tasks, talks to the room and waits for the next refresh.
        while (running) {
            long ahora = System.nanoTime();
            // Real gap since the previous pass in milliseconds; it also drives banners and
            // training time.
            double hueco = (ahora - anterior) / 1E06;
            if (cuadrosTotales > 30) {
                peorHueco = Math.max(peorHueco, hueco);
                sumaHuecos += hueco;
                sumaCuadrados += hueco * hueco;
            }
            if (cuadrosTotales > 30 && screen == Screen.SALA) {
                double limiteHueco = 1500.0 / hzReal;
                int comparacion = hueco > limiteHueco ? 1 : hueco == limiteHueco ? 0 : -1;
            }
            // A gap longer than 1.5 refreshes counts as a lost refresh, blamed on work when the
            // previous pass worked longer than a refresh minus 0.8 ms, on waiting when the wait
            // alone exceeded 1.5 refreshes, and on something else otherwise. At 60 Hz a 30 ms gap
            // after 17 ms of work is blamed on work.
            double limitePerdida;
            if (medirPerdidas && hueco > (limitePerdida = msPorRefresco * 1.5)) {
                if (msTrabajo > msPorRefresco - 0.8) {
                    perdidasPorTrabajo++;
                } else if (msEspera > limitePerdida) {
                    perdidasPorEspera++;
                } else {
                    perdidasOtras++;
                }
            }
            // The script advances only on passes that draw, so its steps see the frame's hitboxes
            // and state.
            if (guion != null && dibujar) {
                // A step or condition the script does not understand cuts it as an unreached step does.
                try {
                    guion.advance(ahora);
                } catch (IllegalArgumentException noEntiende) {
                    System.out.println("[guion] \u2717 " + noEntiende.getMessage());
                    cortado = true;
                    running = false;
                }
            }
            int[] evento;
            // Presses carry an optional third element; a non-zero value sets modificador, which
            // the script's repite step uses. Other entries are typed characters.
            while ((evento = eventosTeclado.poll()) != null) {
                if (evento[0] == 0) {
                    boolean conModificador;
                    if (evento.length > 2 && evento[2] != 0) {
                        conModificador = true;
                    } else {
                        conModificador = false;
                    }
                    modificador = conModificador;
                    onKeyPressed(evento[1]);
                    continue;
                }
                typeChar((char) evento[1]);
            }
            Runnable tarea;
            // Queued callbacks run here, so work arriving from the Swing thread changes state on
            // this thread.
            while ((tarea = tasks.poll()) != null) {
                tarea.run();
            }
            // accionPendiente is -1 for no request and 1 for fullscreen; any other
            // non-negative value means windowed. It is reset before being applied.
            if (accionPendiente >= 0) {
                boolean completa;
                if (accionPendiente == 1) {
                    completa = true;
                } else {
                    completa = false;
                }
                accionPendiente = -1;
                setFullscreen(completa);
            }
            // A pass counts as playing in a room whose frame has a match with no menu, prompt or
            // lobby over it, or in a running training session without the lobby.
            boolean toca = true;
            Screen actual;
            GameFrame estadoJuego;
            boolean jugando;
            if ((actual = screen) == Screen.SALA && (estadoJuego = currentMatch) != null && estadoJuego.match != null
                    && !menuOpen && prompt == Dialog.NADA && !lobby.visible
                    || actual == Screen.ENTRENAMIENTO && game.isActive() && !lobby.visible) {
                jugando = true;
            } else {
                jugando = false;
            }
            if (!jugando) {
                jugandoTodoElSegundo = false;
            }
            // Frame cap from settings, 0 meaning none. In a room with no match and no cover or
            // intro, the cap is at least one physics step, so waiting screens draw at most 60
            // frames a second.
            double limite = this.frameIntervalMs;
            GameFrame sinPartido;
            if (screen == Screen.SALA && ((sinPartido = currentMatch) == null || sinPartido.match == null)
                    && coverState == null && this.coverRenderer == null
                    && (limite <= 0.0 || limite < FRAME_MILLIS)) {
                limite = FRAME_MILLIS;
            }
            if (limite > 0.0) {
                double ahoraMs;
                // A quarter interval of slack. With a 20 ms interval due at 100 ms, a pass at 94
                // ms is skipped and one at 96 ms draws and sets the next due time to max(120, 76)
                // = 120. After a long stall the due time becomes now minus one interval, so only
                // one late frame draws at once.
                if ((ahoraMs = ahora / 1E06) < proximoCuadroMs - limite * 0.25) {
                    toca = false;
                } else {
                    proximoCuadroMs = Math.max(proximoCuadroMs + limite, ahoraMs - limite);
                }
            }
            // With ritmo above 1, a frame is drawn only when ritmo − 0.5 refreshes have passed
            // since the last one; for ritmo 2 at 60 Hz that is 25 ms.
            if (toca && ritmo > 1 && (ahora - ultimoTick) / 1E06 < (ritmo - 0.5) * msPorRefresco) {
                dibujar = false;
            } else {
                dibujar = toca;
            }
            if (dibujar) {
                // The painter's frame state is ended before a new frame is drawn.
                renderer.endFrame();
                ultimoTick = ahora;
            }
            NanduWebClient redActual = session;
            // Heartbeat interval in milliseconds: 4 s in a room while the match overlay is active,
            // 15 s there in saving mode, 30 s otherwise.
            int intervalo;
            if (screen == Screen.SALA && this.matchOverlay.active) {
                if (settings.getBoolean("nh_ahorro", false)) {
                    intervalo = 15000;
                } else {
                    intervalo = 4000;
                }
            } else {
                intervalo = 30000;
            }
            redActual.heartbeatMs = intervalo;
            // Pads are polled every pass, drawn or not, so button edges are not missed.
            gamepads.poll();
            RemoteRoom partidaActual;
            RemoteRoom.RoomState dentro;
            if ((partidaActual = room) == null) {
                dentro = null;
            } else {
                dentro = partidaActual.state;
            }
            Screen vista;
            // Work done every pass while inside a room.
            if ((vista = screen) == Screen.SALA && dentro == RemoteRoom.RoomState.ADENTRO) {
                if (!yaEntro) {
                    clearMatchState();
                }
                yaEntro = true;
                // Taking the snapshot is timed into the per-second view total and the worst case.
                long antesDeTomar = System.nanoTime();
                RemoteRoom.Snapshot cuadro = room.snapshot();
                long nsTomado = System.nanoTime() - antesDeTomar;
                this.nsVista += nsTomado;
                peorVista = Math.max(peorVista, nsTomado / 1E06);
                // A null snapshot keeps the previous frame and fraction, so drawing continues with
                // the last state.
                if (cuadro != null) {
                    currentMatch = cuadro.room;
                    alfa = cuadro.fraction;
                }
                if (cuadro != null) {
                    audio.onGameTick(cuadro.room);
                }
                GameFrame conPartido;
                boolean hayPartido;
                if ((conPartido = currentMatch) != null && conPartido.match != null) {
                    hayPartido = true;
                } else {
                    hayPartido = false;
                }
                if (hayPartido && !habiaPartido) {
                    menuOpen = false;
                }
                habiaPartido = hayPartido;
                int teclas;
                // Keys are zero while the chat, a prompt or the lobby is open; a timed run plays
                // by itself with directionBits.
                if (!chatInput.active && prompt == Dialog.NADA && !lobby.visible) {
                    if (segundos > 0) {
                        teclas = directionBits(room, cuadro);
                    } else {
                        teclas = computeInputMask();
                    }
                } else {
                    teclas = 0;
                }
                if (teclas != teclasAntes) {
                    cambiosTeclas++;
                    teclasAntes = teclas;
                }
                // Keys are sent every pass, zero included, so a released key reaches the room.
                room.sendKeys(teclas);
                this.matchRenderer.localPlayer = room.localPlayerId;
                boolean bloquear;
                // Player 2 input is blocked whenever a prompt or the lobby is open; with the chat
                // open it is blocked only when player 2 uses the keyboard.
                if (prompt == Dialog.NADA && !lobby.visible && (!chatInput.active || controlFor(2) != 0)) {
                    bloquear = false;
                } else {
                    bloquear = true;
                }
                updateGuest(bloquear);
                boolean menuPulsado;
                // The Start button toggles the room menu once per press (on the pass it goes
                // down), and only with nothing else open.
                if ((menuPulsado = gamepads.isStartPressed(-1)) && !teclaMenuAntes && prompt == Dialog.NADA
                        && !lobby.visible && !chatInput.active) {
                    menuOpen = !menuOpen;
                }
                teclaMenuAntes = menuPulsado;
                GameFrame enCancha;
                // The room's banners advance by the real gap in seconds only while
                // MatchRenderer.isMatchActive allows, as the local match's do.
                if ((enCancha = currentMatch) != null && MatchRenderer.isMatchActive(enCancha.match)) {
                    room.eventQueue.advance(hueco / 1000.0);
                }
                boolean escribe;
                // The typing flag is sent only when the chat opens or closes.
                if ((escribe = chatInput.active) != escribiaAntes) {
                    escribiaAntes = escribe;
                    room.scheduleFlag(escribe);
                }
                String avisoSala;
                // While the room reports an error, it replaces the status line; otherwise the line
                // is cleared.
                if (room.errorMessage == null) {
                    avisoSala = null;
                } else {
                    avisoSala = "Adentro, pero no puedo mostrar el partido: " + room.errorMessage
                            + "   (Esc: salir de la sala)";
                }
                this.matchRenderer.statusLine = avisoSala;
            } else if (vista == Screen.SALA && dentro == RemoteRoom.RoomState.AFUERA && prompt == Dialog.NADA
                    && !pidioClave && lastRoomPassword == null && RemoteRoom.WRONG_PASSWORD.equals(room.exitReason)) {
                pidioClave = true;
                passwordBuffer.setLength(0);
                prompt = Dialog.CLAVE;
            }
            if (screen == Screen.ENTRENAMIENTO && game.isActive()) {
                // Training input is zero while the lobby, a prompt or the command line is open.
                boolean quieto = !(!lobby.visible && prompt == Dialog.NADA
                        && game.log == null);
                TrainingScreen enMarcha = game;
                int teclasEntrenamiento;
                if (quieto) {
                    teclasEntrenamiento = 0;
                } else {
                    teclasEntrenamiento = computeInputMask();
                }
                avanzarEntrenamiento(enMarcha, hueco, teclasEntrenamiento);
            }
            GameFrame conTitulo;
            String titulo;
            // The title shows the room name, when known, and the stadium name in a room; elsewhere
            // the plain title.
            if (screen == Screen.SALA && (conTitulo = currentMatch) != null) {
                String nombreSala;
                titulo = "Motor \u00d1andut\u00edHax \u2014 "
                        + ((nombreSala = conTitulo.name) == null ? "" : nombreSala + " \u00b7 ")
                        + currentMatch.stadium.name;
            } else {
                titulo = "Motor \u00d1andut\u00edHax";
            }
            // The title is set on the Swing thread and only when it changes.
            if (!titulo.equals(tituloActual)) {
                SwingUtilities.invokeLater(() -> frame.setTitle(titulo));
                tituloActual = titulo;
            }
            if (dibujar) {
                long antesDeDibujar = System.nanoTime();
                // Worst time between the start of the pass and the start of drawing, logged per
                // second.
                peorAntesDeDibujar = Math.max(peorAntesDeDibujar, (antesDeDibujar - ahora) / 1E06);
                msDesdeCuadro = (antesDeDibujar - ultimoDibujoNs) / 1E06;
                int ancho = Math.max(1, canvas.getWidth());
                int alto = Math.max(1, canvas.getHeight());
                double escalaX = 1.0;
                double escalaY = 1.0;
                // Display scaling from the canvas configuration; without a configuration the scale
                // stays 1.
                GraphicsConfiguration configuracion;
                if ((configuracion = canvas.getGraphicsConfiguration()) != null) {
                    escalaX = configuracion.getDefaultTransform().getScaleX();
                    escalaY = configuracion.getDefaultTransform().getScaleY();
                }
                boolean sinEscala;
                if (escalaX == 1.0 && escalaY == 1.0) {
                    sinEscala = true;
                } else {
                    sinEscala = false;
                }
                // Image size in device pixels: a 1280-wide canvas at a scale of 1.25 gives 1600.
                int anchoImagen;
                if (sinEscala) {
                    anchoImagen = ancho;
                } else {
                    anchoImagen = (int) Math.ceil(ancho * escalaX);
                }
                int altoImagen;
                if (sinEscala) {
                    altoImagen = alto;
                } else {
                    altoImagen = (int) Math.ceil(alto * escalaY);
                }
                BufferedImage imagenActual;
                // The image is recreated only when its size changes; coverPixels then points at
                // the new image's array.
                if ((imagenActual = this.buffer) == null || imagenActual.getWidth() != anchoImagen
                        || this.buffer.getHeight() != altoImagen) {
                    BufferedImage nueva = new BufferedImage(anchoImagen, altoImagen, BufferedImage.TYPE_INT_RGB);
                    this.buffer = nueva;
                    this.coverPixels = ((DataBufferInt) nueva.getRaster().getDataBuffer()).getData();
                    ultimoDibujo = -1L;
                }
                boolean directos;
                // capasNativas needs both LayerCache layers and no scaling, but outPixels is handed
                // over whenever there is no scaling.
                if (LayerCache.layersEnabled && sinEscala) {
                    directos = true;
                } else {
                    directos = false;
                }
                capasNativas = directos;
                Graphics2D g = this.buffer.createGraphics();
                if (!sinEscala) {
                    g.scale(escalaX, escalaY);
                }
                // The renderer receives this frame's pixel array and size; the finally block takes
                // the arrays back so nothing keeps a reference to them between frames.
                MatchRenderer conPixeles = this.matchRenderer;
                int[] pixelesDirectos;
                if (sinEscala) {
                    pixelesDirectos = this.coverPixels;
                } else {
                    pixelesDirectos = null;
                }
                conPixeles.outPixels = pixelesDirectos;
                conPixeles.outWidth = anchoImagen;
                conPixeles.outHeight = altoImagen;
                conPixeles.pixels = this.coverPixels;
                conPixeles.pixelWidth = anchoImagen;
                conPixeles.pixelHeight = altoImagen;
                boolean controlesActivos;
                // With touch controls, their dirty flags are cleared before drawing and the
                // joystick after it.
                if (controlesActivos = TouchOverlay.tactilEnabled) {
                    TouchOverlay.clearDirty();
                }
                try {
                    // Exactly one of the three is drawn at top level: the cover first, then the
                    // intro, else the window.
                    if (this.coverRenderer != null) {
                        drawSplash(g, ancho, alto);
                    } else if (coverState != null) {
                        drawIntro(g, ancho, alto);
                    } else {
                        drawWindow(g, ancho, alto);
                    }
                } finally {
                    g.dispose();
                    MatchRenderer sinPixeles = this.matchRenderer;
                    sinPixeles.outPixels = null;
                    sinPixeles.pixels = null;
                }
                if (controlesActivos) {
                    TouchOverlay.clearJoy();
                }
                UiPainter ui;
                int cursor;
                // Text cursor over a text field, hand cursor when hover changed, default
                // otherwise.
                if ((ui = renderer).isOverTextField()) {
                    cursor = Cursor.TEXT_CURSOR;
                } else if (ui.hoverChanged) {
                    cursor = Cursor.HAND_CURSOR;
                } else {
                    cursor = Cursor.DEFAULT_CURSOR;
                }
                if (cursor != cursorActual) {
                    cursorActual = cursor;
                    Cursor elegidoCursor = Cursor.getPredefinedCursor(cursor);
                    SwingUtilities.invokeLater(() -> canvas.setCursor(elegidoCursor));
                }
                if (lastreMax > 0.0) {
                    long finLastre = System.nanoTime()
                            + (long) ((lastreMin + azar.nextDouble() * (lastreMax - lastreMin)) * msPorRefresco * 1E06);
                    while (System.nanoTime() < finLastre) {
                        ImageSupport.spinWait();
                    }
                }
                long antesDeEsperar = System.nanoTime();
                int refrescosAEsperar;
                if (ritmo > 1) {
                    // Extra refreshes to wait so the frame shows on the ritmo-th refresh. With
                    // ritmo 2 at 60 Hz and 5 ms of work, floor((5 + 0.8) / 16.67) is 0, so one
                    // extra flush is done.
                    refrescosAEsperar = ritmo - 1
                            - (int) Math.floor(((System.nanoTime() - ahora) / 1E06 + 0.8) / msPorRefresco);
                } else {
                    refrescosAEsperar = 0;
                }
                for (int vuelta = 0; vuelta < refrescosAEsperar; vuelta++) {
                    DwmVsync.flush();
                }
                long despuesDeEsperar;
                long nsEsperados = (despuesDeEsperar = System.nanoTime()) - antesDeEsperar;
                Graphics2D graficos;
                // The image is copied onto the canvas; with display scaling the transform is reset
                // so the device-pixel image is drawn one to one.
                if ((graficos = (Graphics2D) canvas.getGraphics()) != null) {
                    try {
                        if (!sinEscala) {
                            graficos.setTransform(new AffineTransform());
                        }
                        graficos.drawImage(this.buffer, 0, 0, null);
                    } finally {
                        graficos.dispose();
                    }
                }
                nsMostrar += System.nanoTime() - despuesDeEsperar;
                long antesDeSincronizar = System.nanoTime();
                Toolkit.getDefaultToolkit().sync();
                nsMostrar += System.nanoTime() - antesDeSincronizar;
                // Frame time without the ritmo wait.
                double msCuadro = (System.nanoTime() - antesDeDibujar - nsEsperados) / 1E06;
                if (cuadrosTotales > 30) {
                    sumaDibujo += msCuadro;
                }
                sumaCuadro += msCuadro;
                peorCuadro = Math.max(peorCuadro, msCuadro);
                if (cantidadDuraciones < capacidad) {
                    duraciones[cantidadDuraciones++] = msCuadro;
                }
                cuadrosSegundo++;
                cuadrosTotales++;
                double msPasada;
                // msSinEspera is the pass time minus the ritmo wait.
                double msSinEspera = (msPasada = (System.nanoTime() - ahora) / 1E06) - nsEsperados / 1E06;
                if (traza) {
                    // pasadas is how many refreshes this pass spanned, with 0.8 ms of slack; added
                    // to the refreshes since the last traced frame and minus the previous pasadas,
                    // it gives the bucket for this gap, clamped to 0..5.
                    int pasadas = (int) Math.floor((msPasada + 0.8) / msPorRefresco);
                    long refrescos;
                    if (ultimoCuadroTraza == 0L) {
                        refrescos = 0L;
                    } else {
                        refrescos = Math.round((ahora - ultimoCuadroTraza) / 1E06 / msPorRefresco);
                    }
                    int diferencia = (int) (refrescos + pasadas - pasadasAntes);
                    if (ultimoCuadroTraza != 0L) {
                        huecos[Math.max(0, Math.min(5, diferencia))]++;
                    }
                    pasadasAntes = pasadas;
                    ultimoCuadroTraza = ahora;
                }
                if (jugando) {
                    cuadrosJugando++;
                    // A playing frame is late when its pass took longer than ritmo refreshes minus
                    // 0.8 ms, and has no margin when its work alone exceeded ritmo − 1 refreshes
                    // minus 1.2 ms; both feed the ritmo rule below.
                    if (msPasada > ritmo * msPorRefresco - 0.8) {
                        cuadrosTarde++;
                    }
                    if (msSinEspera > (ritmo - 1) * msPorRefresco - 0.8 - 0.4) {
                        cuadrosSinMargen++;
                    }
                }
                ultimoDibujoNs = antesDeDibujar;
            }
            // Once a second: trace, percentiles, log line, ritmo update, then every per-second
            // counter is reset.
            if (ahora - inicioSegundo >= 1000000000L) {
                if (traza && screen == Screen.SALA) {
                    GameFrame trazado;
                    String situacion;
                    if ((trazado = currentMatch) != null && trazado.match != null) {
                        situacion = "partido";
                    } else {
                        situacion = "sin partido";
                    }
                    int divisor = Math.max(1, cuadrosSegundo);
                    System.out.printf(Locale.ROOT,
                            "[traza] %s \u00b7 cuadros %d de %d (uno cada %d) \u00b7 tarde %d \u00b7 dibujar %.2f ms (el peor %.2f) = marco %.2f + juego %.2f + barra %.2f + mostrar %.2f \u00b7 la vista %.2f%n",
                            situacion, cuadrosSegundo, hz, ritmo, cuadrosTarde, sumaCuadro / divisor, peorCuadro,
                            nsMarco / 1E06 / divisor, nsJuego / 1E06 / divisor, nsBarra / 1E06 / divisor,
                            nsMostrar / 1E06 / divisor, this.nsVista / 1E06 / divisor);
                }
                double mitad = 0.0;
                double casiPeor = 0.0;
                double peor = 0.0;
                if (cantidadDuraciones > 0) {
                    // Percentiles over the kept durations: the median is at index n/2 and the 99%
                    // value at min(n − 1, n·99/100). With 60 frames they are indexes 30 and 59.
                    Arrays.sort(duraciones, 0, cantidadDuraciones);
                    mitad = duraciones[cantidadDuraciones / 2];
                    int ultimaDuracion;
                    casiPeor = duraciones[Math.min(ultimaDuracion = cantidadDuraciones - 1,
                            cantidadDuraciones * 99 / 100)];
                    peor = duraciones[ultimaDuracion];
                }
                RemoteRoom registrada;
                // The log line is written only while logging and fully inside a room.
                if (this.cache != null && screen == Screen.SALA && (registrada = room) != null
                        && registrada.state == RemoteRoom.RoomState.ADENTRO) {
                    GameFrame enJuego;
                    boolean hayPartido;
                    if ((enJuego = currentMatch) != null && enJuego.match != null) {
                        hayPartido = true;
                    } else {
                        hayPartido = false;
                    }
                    Player yo;
                    if (enJuego == null) {
                        yo = null;
                    } else {
                        yo = enJuego.findPlayer(room.localPlayerId);
                    }
                    String situacion;
                    // Situation for the log: no match, playing with a body, watching without one,
                    // or a menu over the match.
                    if (!hayPartido) {
                        situacion = "sin partido";
                    } else if (!menuOpen && prompt == Dialog.NADA && !lobby.visible) {
                        if (yo != null && yo.body != null) {
                            situacion = "JUEGA";
                        } else {
                            situacion = "mira";
                        }
                    } else {
                        situacion = "con un men\u00fa";
                    }
                    // Garbage collections and their milliseconds since the previous logged second.
                    long[] limpiezas = contarLimpiezas();
                    double divisorNs = Math.max(1, cuadrosSegundo) * 1E06;
                    int enCancha = 0;
                    GameFrame conJugadores;
                    if ((conJugadores = currentMatch) != null) {
                        for (Player jugador : conJugadores.players) {
                            if (jugador.body != null) {
                                enCancha++;
                            }
                        }
                    }
                    String cartel;
                    if (this.matchOverlay.hasBanner()) {
                        cartel = "s\u00ed";
                    } else {
                        cartel = "no";
                    }
                    this.cache.log(String.format(Locale.ROOT,
                            "%s \u00b7 cuadros %d de %d (uno cada %d) \u00b7 pasadas perdidas %d (por el trabajo %d, por la espera %d, otra %d) \u00b7 un cuadro lleva %.2f / %.2f / %.2f (la mitad, el 99 %%, el peor) \u00b7 antes de dibujar %.2f \u00b7 la vista %.2f (la peor %.2f) \u00b7 el juego %.2f \u00b7 la barra %.2f \u00b7 mostrar %.2f \u00b7 la peor espera %.1f \u00b7 adelanto %.1f \u00b7 ping %d \u00b7 limpiezas %d (%d ms) \u00b7 en cancha %d \u00b7 cambios de teclas %d \u00b7 cartel %s \u00b7 chat %d \u00b7 c\u00e1mara %d \u00b7 %dx%d \u00b7 capas: cancha %d/%d, chat %d/%d, barra %d/%d",
                            situacion, cuadrosSegundo, hz, ritmo, perdidasPorTrabajo + perdidasPorEspera + perdidasOtras,
                            perdidasPorTrabajo, perdidasPorEspera, perdidasOtras, mitad, casiPeor, peor,
                            peorAntesDeDibujar, this.nsVista / divisorNs, peorVista, nsJuego / divisorNs,
                            nsBarra / divisorNs, nsMostrar / divisorNs, peorEspera, room.offsetFrames,
                            Math.round(room.latencyEstimate), limpiezas[0] - limpiezasAntes[0],
                            limpiezas[1] - limpiezasAntes[1], enCancha, cambiosTeclas, cartel, chatInput.visibleCount,
                            this.matchRenderer.cameraMode, canvas.getWidth(), canvas.getHeight(),
                            this.matchRenderer.capaCanchaArmada, this.matchRenderer.capaCanchaPegada, this.chatLayer.nDibujadas,
                            this.chatLayer.nPegadas, this.capaBarra.nDibujadas, this.capaBarra.nPegadas));
                    limpiezasAntes = limpiezas;
                }
                // The worst wait is a per-second figure and restarts every second.
                peorEspera = 0.0;
                if (traza && screen == Screen.SALA && cantidadDuraciones > 0) {
                    int ultimaDuracion = cantidadDuraciones - 1;
                    System.out.printf(Locale.ROOT,
                            "[reparto] la mitad de los cuadros lleva hasta %.2f ms \u00b7 el 95 %%: %.2f \u00b7 el 99 %%: %.2f \u00b7 el peor: %.2f%n",
                            duraciones[cantidadDuraciones / 2],
                            duraciones[Math.min(ultimaDuracion, cantidadDuraciones * 95 / 100)],
                            duraciones[Math.min(ultimaDuracion, cantidadDuraciones * 99 / 100)],
                            duraciones[ultimaDuracion]);
                }
                if (traza && screen == Screen.SALA) {
                    System.out.println("[huecos] uno cada " + ritmo + " \u00b7 de 1 pasada: " + huecos[1]
                            + " \u00b7 de 2: " + huecos[2] + " \u00b7 de 3: " + huecos[3] + " \u00b7 de 4: " + huecos[4]
                            + " \u00b7 de m\u00e1s: " + huecos[5]);
                }
                if (traza && screen == Screen.SALA) {
                    double divisorNs = Math.max(1, cuadrosSegundo) * 1E06;
                    System.out.printf(Locale.ROOT,
                            "[piezas] fondo %.2f \u00b7 paredes %.2f \u00b7 nombres %.2f \u00b7 discos %.2f \u00b7 carteles y marcador %.2f \u00b7 medidor y ping %.2f \u00b7 chat %.2f \u00b7 men\u00fas %.2f%n",
                            this.matchRenderer.nsPiezas[0] / divisorNs, this.matchRenderer.nsPiezas[1] / divisorNs,
                            this.matchRenderer.nsPiezas[2] / divisorNs, this.matchRenderer.nsPiezas[3] / divisorNs,
                            this.matchRenderer.nsPiezas[4] / divisorNs, timings[0] / divisorNs,
                            timings[1] / divisorNs, timings[2] / divisorNs);
                    MatchRenderer conCapas = this.matchRenderer;
                    int canchaArmada = conCapas.capaCanchaArmada;
                    int canchaPegada = conCapas.capaCanchaPegada;
                    LayerCache barra = this.capaBarra;
                    int barraDibujada = barra.nDibujadas;
                    int barraPegada = barra.nPegadas;
                    LayerCache capaDelChat = this.chatLayer;
                    System.out.println("[capas] la cancha: armada " + canchaArmada + ", pegada " + canchaPegada
                            + " \u00b7 la barra: dibujada " + barraDibujada + ", pegada " + barraPegada
                            + " \u00b7 el chat: dibujado " + capaDelChat.nDibujadas + ", pegado " + capaDelChat.nPegadas);
                }
                // The renderer's and layers' counters restart for the next second.
                MatchRenderer aLimpiar = this.matchRenderer;
                aLimpiar.capaCanchaPegada = 0;
                aLimpiar.capaCanchaArmada = 0;
                LayerCache barraALimpiar = this.capaBarra;
                LayerCache chatALimpiar = this.chatLayer;
                chatALimpiar.nPegadas = 0;
                chatALimpiar.nDibujadas = 0;
                barraALimpiar.nPegadas = 0;
                barraALimpiar.nDibujadas = 0;
                Arrays.fill(aLimpiar.nsPiezas, 0L);
                Arrays.fill(timings, 0L);
                Arrays.fill(huecos, 0);
                this.nsVista = 0L;
                nsMostrar = 0L;
                nsBarra = 0L;
                nsJuego = 0L;
                nsMarco = 0L;
                // El ritmo sube si se llega tarde dos segundos seguidos y baja tras tres con margen.
                int seguidos;
                // Counts whole seconds played in a row; any pass that was not playing sets
                // jugandoTodoElSegundo false and restarts the count.
                if (jugandoTodoElSegundo) {
                    seguidos = segundosSeguidos + 1;
                } else {
                    seguidos = 0;
                }
                int holgados;
                int apretados;
                // After more than 3 such seconds: more than 12% late frames (over 10 frames) in 2
                // seconds raises ritmo, up to 4; at most 4% frames without margin for 3 seconds
                // lowers it. 8 late of 60 is 13.3%, a tight second. Without automatic pacing, or
                // when the second was not fully played, ritmo returns to 1.
                if (ritmoAutomatico && seguidos != 0) {
                    if (seguidos > 3) {
                        if (cuadrosJugando > 10 && cuadrosTarde * 100 > cuadrosJugando * 12) {
                            holgados = 0;
                            if ((apretados = segundosApretados + 1) >= 2) {
                                if (ritmo < 4) {
                                    ritmo++;
                                }
                                apretados = 0;
                            }
                        } else if (ritmo > 1 && cuadrosSinMargen * 100 <= cuadrosJugando * 4) {
                            apretados = 0;
                            if ((holgados = segundosHolgados + 1) >= 3) {
                                ritmo--;
                                holgados = 0;
                            }
                        } else {
                            holgados = 0;
                            apretados = 0;
                        }
                    } else {
                        holgados = 0;
                        apretados = 0;
                    }
                } else {
                    ritmo = 1;
                    holgados = 0;
                    apretados = 0;
                }
                // Changes are logged; an increase also records how many frames were late.
                if (this.cache != null && ritmo != this.ritmoActual) {
                    String porque;
                    if (ritmo > this.ritmoActual) {
                        porque = " (no se llegaba: tarde " + cuadrosTarde + " de " + cuadrosJugando + ")";
                    } else {
                        porque = "";
                    }
                    this.cache.log("---- el ritmo pas\u00f3 a un cuadro cada " + ritmo + porque);
                }
                this.ritmoActual = ritmo;
                RemoteRoom medida;
                // The room's input log receives the frames per second while inside.
                if ((medida = room) != null && medida.state == RemoteRoom.RoomState.ADENTRO) {
                    room.inputLog.recordFps(cuadrosSegundo);
                }
                cuadrosUltimos = cuadrosSegundo;
                cuadrosSegundo = 0;
                jugandoTodoElSegundo = true;
                segundosSeguidos = seguidos;
                segundosApretados = apretados;
                segundosHolgados = holgados;
                cuadrosSinMargen = 0;
                cuadrosTarde = 0;
                cuadrosJugando = 0;
                inicioSegundo = ahora;
                cantidadDuraciones = 0;
                peorCuadro = 0.0;
                sumaCuadro = 0.0;
                peorAntesDeDibujar = 0.0;
                cambiosTeclas = 0;
                perdidasOtras = 0;
                perdidasPorEspera = 0;
                perdidasPorTrabajo = 0;
                peorVista = 0.0;
            }
            // A timed run without a script stops after its seconds; a script ends with fin or its
            // own limits.
            if (segundos > 0 && guion == null && ahora - inicio > segundos * 1000000000L) {
                running = false;
            }
            // A script is cut after 300 seconds and the exit code will be 2.
            if (guion != null && ahora - inicio > 300000000000L) {
                System.out.println("[guion] \u2717 pasaron cinco minutos: se corta");
                cortado = true;
                running = false;
            }
            long antesDeLaPausa = System.nanoTime();
            // Same waiting as run: DwmVsync flush when available, otherwise sleep until 1.5 ms
            // before the next refresh and spin, restarting the schedule when more than 50 ms late.
            if (vsync) {
                DwmVsync.flush();
            } else {
                long falta;
                if ((falta = (proximoRefresco += 1000000000L / hz) - System.nanoTime()) < -50000000L) {
                    proximoRefresco = System.nanoTime();
                } else if (falta > 0L) {
                    if (falta > 2000000L) {
                        Thread.sleep((falta - 1500000L) / 1000000L);
                    }
                    while (System.nanoTime() < proximoRefresco) {
                        ImageSupport.spinWait();
                    }
                }
            }
            // These times are read by the next pass to explain a lost refresh.
            msTrabajo = (antesDeLaPausa - ahora) / 1E06;
            msEspera = (System.nanoTime() - antesDeLaPausa) / 1E06;
            // Losses are measured only while playing at ritmo 1, on drawn passes after the first
            // 30 frames.
            if (jugando && ritmo == 1 && dibujar && cuadrosTotales > 30) {
                medirPerdidas = true;
            } else {
                medirPerdidas = false;
            }
            if (medirPerdidas) {
                peorEspera = Math.max(peorEspera, msEspera);
            }
            // Outside rooms, active training, the cover and the intro, each pass also sleeps 8 ms.
            Screen enReposo;
            if ((enReposo = screen) != Screen.SALA
                    && (enReposo != Screen.ENTRENAMIENTO || !game.isActive()) && coverState == null
                    && this.coverRenderer == null) {
                Thread.sleep(8L);
            }
            if (this.coverRenderer != null && this.enFondo) {
                Thread.sleep(6L);
            }
            anterior = ahora;
        }
        // The final screenshot is drawn off screen at the configured size.
        if (captura != null) {
            saveScreenshot(captura, screenSize().width, screenSize().height);
        }
        if (prueba) {
            double config;
            // Mean and deviation of the gaps after the first 31 frames, as in run.
            double media = sumaHuecos / (config = Math.max(1, cuadrosTotales - 31));
            double desvio = Math.sqrt(Math.max(0.0, sumaCuadrados / config - media * media));
            int propias = 0;
            for (RoomList.RoomEntry sala : roomList.rooms) {
                if (sala.featured) {
                    propias++;
                }
            }
            String pantallaFinal = String.valueOf(screen);
            int cantidadSalas = roomList.rooms.size();
            String avisoLista;
            if (roomList.notice == null) {
                avisoLista = "";
            } else {
                avisoLista = " \u00b7 aviso: " + roomList.notice;
            }
            System.out.println("[motor] pantalla: " + pantallaFinal + " \u00b7 en la lista: " + cantidadSalas
                    + " salas (" + propias + " de \u00d1andut\u00edHax)" + avisoLista);
            RemoteRoom ultimaPartida;
            if ((ultimaPartida = room) != null) {
                System.out.println("[motor] " + ultimaPartida.statusText());
                String estadoFinal = String.valueOf(room.state);
                String motivo;
                if (room.state == RemoteRoom.RoomState.AFUERA) {
                    motivo = " (" + room.exitReason + ")";
                } else {
                    motivo = "";
                }
                System.out.println("[motor] qued\u00f3: " + estadoFinal + motivo + " \u00b7 ping "
                        + Math.round(room.latencyEstimate) + " ms");
                System.out.println("[motor] igual que el host: " + room.checksumOkCount
                        + " comprobaciones bien, " + room.checksumBadCount + " mal");
            }
            System.out.printf(
                    "[motor] cuadros: %.1f por segundo \u00b7 cada %.2f ms \u00b7 desparejo %.1f %% \u00b7 el peor hueco %.1f ms \u00b7 dibujar lleva %.2f ms%n",
                    1000.0 / media, media, desvio * 100.0 / media, peorHueco, sumaDibujo / config);
            System.out.println("[motor] cuadros dibujados: " + cuadrosTotales + " en "
                    + String.format(Locale.ROOT, "%.1f", (anterior - inicio) / 1E09) + " s");
            System.out.println("[motor] habr\u00eda sonado: " + String.join(" \u00b7 ", audio.statsLines()));
        }
        // A recording still running is saved on this thread, so the file is written before the
        // process exits.
        RemoteRoom grabada;
        if ((grabada = room) != null && grabada.recording) {
            saveReplay(room, true);
        }
        NanduWebClient redFinal;
        // Presence is cleared before the room is shut down.
        if (room != null && (redFinal = session) != null) {
            redFinal.setRoom(null, null);
            session.setPlayer1Room(null, null);
        }
        audio.stop();
        RemoteRoom aCerrar;
        if ((aCerrar = room) != null) {
            aCerrar.shutdown();
        }
        frame.dispose();
        // Exit code 2 when the script was cut, 0 otherwise.
        ImageSupport.exit(cortado ? 2 : 0);
    }

    boolean ready2;
    private boolean started;
    private String joinRoomName;
    private boolean roomEnded;
    boolean bookmarked;
    private final StringBuilder tokenBuffer = new StringBuilder();
    /** Muestra la ventana; con MOTOR_EN_PANTALLA=atras queda sin bordes, sin foco y detrás. */
    private static void showFrame(JFrame frame) {
        boolean behind = "atras".equals(System.getenv("MOTOR_EN_PANTALLA"));
        frame.setAutoRequestFocus(false);
        if (behind) {
            // A frame must be disposed before its decoration can be removed; it is then packed
            // again.
            frame.dispose();
            frame.setUndecorated(true);
            frame.setFocusableWindowState(false);
            frame.pack();
        }
        // The frame is first placed far off screen; when behind is set it is sent back and moved
        // to 0,0.
        frame.setLocation(-5000, 0);
        frame.setVisible(true);
        if (behind) {
            frame.toBack();
            frame.setLocation(0, 0);
        }
    }
    /** El ícono de la ventana, escalado a los tamaños habituales. */
    private static void setIcons(JFrame frame) {
        BufferedImage image = ImageScaler.loadImage("/img/icono.png");
        // Without the icon resource the window keeps the default icon.
        if (image == null) return;
        List<Image> icons = new ArrayList<>();
        int[] sizes = { 16, 20, 24, 32, 40, 48, 64, 128, 256 };
        for (int size : sizes) {
            icons.add(ImageScaler.scaleCached(image, size));
        }
        frame.setIconImages(icons);
    }
    /**
     * MOTOR_TAM such as "1280x720" or "1920X1080" (the case is ignored) sets the canvas size; a
     * malformed value falls back to 1280×720.
     */
    private static Dimension screenSize() {
        try {
            String env = System.getenv("MOTOR_TAM");
            if (env != null) { // "1280x720"
                String[] p = env.toLowerCase().split("x");
                return new Dimension(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
            }
        } catch (RuntimeException ignore) { /* formato inválido: el tamaño por defecto */ }
        return new Dimension(1280, 720);
    }
    // ---- Salas ----

    /** Entra a la sala con ese código; un token vacío se toma como ninguno. */
    private void enterRoom(String roomKey, String authToken) {
        // Any current room, player 2 and LAN room are closed first.
        leaveRoom();
        RemoteRoom remote = new RemoteRoom();
        remote.clientName = nickname != null ? nickname : "Motor";
        remote.avatar = loadAvatar();
        String tag = getRoomTitle();
        if (tag != null && !tag.isEmpty()) remote.clientTag = tag;
        // The relay is chosen in order and the last match wins: the stored key, then a list entry
        // with that code, then our own hosted room.
        if (claveSala != null && (codigoSala == null || codigoSala.equals(roomKey))) {
            remote.relayUrl = claveSala;
        }
        // Si la sala es de la lista y trae su relé, se entra por él.
        for (RoomList.RoomEntry e : roomList.rooms) {
            // Every list entry with this code and a link overrides the relay; the last match wins.
            if (e.link != null && e.id.equals(roomKey)) remote.relayUrl = e.link;
        }
        // Volver a tu propia sala por su relé.
        if (currentMatchPlace != null && roomKey.equals(currentMatchHost)) {
            remote.relayUrl = currentMatchPlace;
        }
        if (debug) System.out.println("[motor] entro a " + roomKey + " por " + remote.relayUrl);
        // An empty password is sent as none.
        remote.password = (authToken != null && !authToken.isEmpty()) ? authToken : null;
        remote.signer = credentials;
        if (debug) remote.logSink = System.out::println;
        joinRoomName = roomKey;
        // Remembered so the wrong-password check knows whether a password was tried.
        lastRoomPassword = remote.password;
        // Room, screen and listeners are set up before the handshake starts.
        configureRoom(remote);
        remote.startHandshake(roomKey);
        // Each new room allows one player 2 attempt again.
        guestTried = false;
        // Modo doble: el jugador 2 entra a la misma sala.
        if (isDoubleMode()) startGuest(roomKey, remote);
    }
    // ---- Modo doble ----
    //
    // El jugador 2 entra a la misma sala con otra identidad y se dibuja en su propia mitad.

    /** ¿El usuario está jugando dos? Se guarda en nh_dos. */
    private boolean isDoubleMode() {
        return settings.getBoolean("nh_dos", false);
    }
    /** Qué entrada usa ese jugador: 0 teclado, 1 a 4 el mando de ese número. */
    private int controlFor(int player) {
        // "mando3" gives pad 3, "mando9" is clamped to 4, and "mando" or "mandox" fail to parse
        // and give 0, the keyboard. "teclado" is the keyboard.
        String mode = settings.getString("nh_control_j" + player, "auto");
        if (mode.startsWith("mando")) {
            try {
                return Math.max(1, Math.min(4, Integer.parseInt(mode.substring(5))));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        if (mode.equals("teclado")) {
            return 0;
        }
        // "auto": con dos mandos cada jugador usa uno; con uno solo, lo usa el jugador 2.
        int pads = gamepads.countPressed();
        // Auto mode: with two or more pads pressed, player 1 uses pad 1 and player 2 pad 2; with
        // one, player 1 uses the keyboard and player 2 pad 1; with none, both use the keyboard.
        if (player == 1) {
            return pads >= 2 ? 1 : 0;
        }
        if (pads >= 2) {
            return 2;
        }
        if (pads == 1) {
            return 1;
        }
        return 0;
    }
    private String guestNickname() {
        // Primero el nick que conoce la sesión, después el guardado, y si no, el del 1 con un «2».
        NanduWebClient s = session;
        String name = s == null ? null : s.player2Nick();
        if (name != null) return name;
        String own = settings.getString("nh_nick_j2", "").trim();
        if (!own.isEmpty()) return own;
        String base = nickname != null ? nickname : "Motor";
        // Cut to 23 characters so the name plus " 2" fits in 25, the nick limit typeChar keeps.
        if (base.length() > 23) base = base.substring(0, 23);   // deja lugar al «2»
        return base + " 2";
    }
    /** Entra el segundo jugador a la misma sala, con su propia identidad. */
    private void startGuest(String roomKey, RemoteRoom host) {
        guestTried = true;   // ya se intentó: updateGuest no lo vuelve a lanzar
        try {
            // Test runs use a new key each time; otherwise the key is loaded from, or created in,
            // llave2.txt.
            if (cursorPainter == null) {
                cursorPainter = debug ? IdentityKey.generate() : IdentityKey.loadOrCreate("llave2.txt");
            }
        } catch (Exception e) {
            // The failure is reported in player 1's chat; guestTried is already true, so no new
            // attempt is made in this room.
            host.chatRaw("El jugador 2 no pudo entrar: " + NetErrors.describe(e));
            return;
        }
        RemoteRoom g = new RemoteRoom();
        g.clientName = guestNickname();
        // Player 2 takes player 1's tag, relay and password so it enters the same room the same
        // way.
        g.clientTag  = host.clientTag;   // la misma etiqueta que el jugador 1
        g.relayUrl   = host.relayUrl;
        g.password  = host.password;
        g.signer     = cursorPainter;
        if (debug) {
            g.logSink = line -> System.out.println("[jugador 2] " + line);
            System.out.println("[motor] el jugador 2 entra a " + roomKey + " como " + g.clientName);
        }
        guestRoom = g;
        guestJoined = false;
        drawState = null;   // hasta que entre, su mitad no tiene qué dibujar
        g.startHandshake(roomKey);
    }
    /** Apaga la sala del jugador 2 en un hilo aparte. */
    private void stopGuest() {
        RemoteRoom g = guestRoom;
        guestRoom = null;
        drawState = null;
        if (g == null) return;
        NanduWebClient s = session;
        if (s != null) s.setPlayer2Room(null, null);
        // Shutdown runs on a daemon thread so the loop does not wait for it.
        Thread t = new Thread(g::shutdown, "saliendo-el-jugador-2");
        t.setDaemon(true);
        t.start();
    }
    /**
     * Lleva el modo doble en cada tick: arranca o apaga al jugador 2 según el ajuste, avisa
     * cuando entra o queda afuera y le manda su entrada.
     */
    private void updateGuest(boolean enSala) {
        // Turning double mode off stops player 2 on the next pass.
        if (!isDoubleMode()) {
            if (guestRoom != null) stopGuest();
            return;
        }
        RemoteRoom g = guestRoom;
        if (g == null) {
            // Solo en salas ajenas, y una vez por sala.
            if (!guestTried && joinRoomName != null && !(room instanceof RoomHost)) {
                startGuest(joinRoomName, room);
            }
            return;
        }
        // While inside, each pass takes a snapshot for the split view and sends player 2's input,
        // or zero input when blocked.
        if (g.state == RemoteRoom.RoomState.ADENTRO) {
            if (!guestJoined) {
                guestJoined = true;
                // First pass inside: presence is registered with player 2's public key and the
                // room is told in chat.
                cursorTipo++;
                NanduWebClient s = session;
                IdentityKey k = cursorPainter;
                if (s != null && k != null && joinRoomName != null) {
                    s.setPlayer2Room(joinRoomName, k.getPublicKeyX());
                }
                room.chatRaw(g.clientName + " (jugador 2) entró a la sala");
            }
            drawState = g.snapshot();
            g.setTeamSetting(enSala ? 0 : guestInputMode());
            return;
        }
        if (g.state == RemoteRoom.RoomState.AFUERA) {
            room.chatRaw("El jugador 2 quedó afuera de la sala"
                    + (g.exitReason != null && !g.exitReason.isEmpty() ? ": " + g.exitReason : ""));
            // After leaving, g becomes null. Because guestTried is still true, updateGuest will not
            // rejoin on its own.
            stopGuest();
        }
    }
    /** La entrada del jugador 2: del teclado o del mando que le toca. */
    private int guestInputMode() {
        int control = controlFor(2);
        if (control == 0) {
            // Keyboard player 2 uses its own bindings with nothing excluded.
            return mapKeysToMask(avatarKeys, null);
        }
        // Settings number pads from 1 and the reader from 0.
        return gamepads.flagsOf(control - 1);
    }
    /**
     * Parte la pantalla en dos, una mitad por jugador: cada una se dibuja en su propia imagen y
     * después se pegan lado a lado, con el nombre de cada jugador abajo.
     */
    private void drawSplitView(Graphics2D g, int w, int h, GameFrame state, double tScene, RemoteRoom.Snapshot snap) {
        // Halves for an odd width: 1281 gives 640 on the left and 641 on the right.
        int half = w / 2;
        copyStateToGuest();

        // Player 2's half highlights player 2's own player.
        escenaAuxiliar.localPlayer = guestRoom == null ? -1 : guestRoom.localPlayerId;
        drawPane(g, matchRenderer, 0, 0,    half,     h, state,       tScene);
        // The right half draws player 2's snapshot at its own interpolation fraction.
        drawPane(g, escenaAuxiliar, 1, half, w - half, h, snap.room, snap.fraction);

        // La línea que separa las dos mitades.
        g.setColor(new Color(0x0B1A33));
        // A 4-pixel divider centred on the split.
        g.fillRect(half - 2, 0, 4, h);
        // The overlay is drawn once over the whole width, not per half.
        matchRenderer.drawOverlay(g, w, h, state);
        UiPainter.setAntialiasing(g);
        String nick1 = nickname != null ? nickname : "Motor";
        String nick2 = guestRoom == null ? "" : guestRoom.clientName;
        String[] nombres = { "1 \u00b7 " + nick1, "2 \u00b7 " + nick2 };
        Font font = renderer.getScaledFont(2, 12.0);
        for (int jugador = 0; jugador < 2; jugador++) {
            int x0 = jugador == 0 ? 0 : half;
            int x  = x0 + 12;
            int w1 = renderer.measureText(g, font, nombres[jugador]) + 20;
            // Name pills sit 34 px above the chat area at the bottom.
            int y  = h - matchRenderer.bottomMargin - 34;
            g.setColor(new Color(11, 26, 51, 200));
            g.fillRoundRect(x, y, w1, 24, 24, 24);
            g.setColor(Color.WHITE);
            renderer.drawText(g, font, nombres[jugador], x + 10, UiPainter.centerTextY(g, font, y, 24));
            // Cada mitad es una zona que se puede apretar.
            renderer.recordHitbox("mitad:" + (jugador + 1), x0, 0, jugador == 0 ? half : w - half, h);
        }

        splitFrames++;
    }
    /** Vuelca la escena de una mitad en su imagen y la pega donde le toca. */
    private void drawPane(Graphics2D g, MatchRenderer scene, int i, int x, int ancho, int h,
                                 GameFrame st, double ts) {
        BufferedImage img = sprites[i];
        // The half image is recreated only when the half's size changes; sizes below 1 are raised
        // to 1.
        if (img == null || img.getWidth() != ancho || img.getHeight() != h) {
            sprites[i] = img = new BufferedImage(Math.max(1, ancho), Math.max(1, h),
                    BufferedImage.TYPE_INT_RGB);
        }
        // The image's own int array, handed to the renderer as both its pixel and output arrays.
        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        // La escena dibuja sobre los píxeles de esta imagen; sus buffers propios se guardan y
        // se restauran al terminar, también si falla.
        int[] keepPixels = scene.pixels, keepOut = scene.outPixels;
        int keepPW = scene.pixelWidth, keepPH = scene.pixelHeight;
        int keepOW = scene.outWidth,   keepOH = scene.outHeight;
        boolean keepPane = scene.paneActive;
        scene.pixels = px;   scene.pixelWidth = ancho; scene.pixelHeight = h;
        scene.outPixels = px; scene.outWidth = ancho;  scene.outHeight = h;
        Graphics2D gi = img.createGraphics();
        try {
            // paneActive tells the renderer it is drawing one half.
            scene.paneActive = true;
            scene.render(gi, ancho, h, st, ts);
        } catch (Throwable t) {
            gi.dispose();
            scene.pixels = keepPixels; scene.pixelWidth = keepPW; scene.pixelHeight = keepPH;
            scene.outPixels = keepOut; scene.outWidth = keepOW;   scene.outHeight = keepOH;
            scene.paneActive = keepPane;
            throw t;
        }
        gi.dispose();
        scene.pixels = keepPixels; scene.pixelWidth = keepPW; scene.pixelHeight = keepPH;
        scene.outPixels = keepOut; scene.outWidth = keepOW;   scene.outHeight = keepOH;
        scene.paneActive = keepPane;
        // The image is marked as written before it is pasted at its x offset.
        ImageSupport.afterWrite(img);
        g.drawImage(img, x, 0, null);
    }
    /** Copia a la escena del jugador 2 la cámara y los efectos del jugador 1. */
    private void copyStateToGuest() {
        // Only camera, zoom, focus, banners, names and bottom margin are copied; everything else
        // on the second renderer stays as it was.
        MatchRenderer src = matchRenderer;
        MatchRenderer dst = escenaAuxiliar;
        dst.cameraX = src.cameraX;
        dst.cameraY = src.cameraY;
        dst.zoom = src.zoom;
        dst.focusX = src.focusX;
        dst.focusY = src.focusY;
        dst.bannerOverlay = src.bannerOverlay;
        dst.showNames = src.showNames;
        dst.bottomMargin = src.bottomMargin;
    }
    /** Deja lista una sala recién creada o unida: paneles, sonidos y conexiones entre piezas. */
    private void configureRoom(RemoteRoom r) {
        // A help line is added to the chat of each new room.
        r.addMessage(new ChatBox.ChatLine("Controls:\nMove: WASD or Arrows\nKick: X, Space, Ctrl, Shift, Numpad 0\nView: Numbers 1 to 4", 4));
        // A saved extrapolation is applied to every room and announced in its chat.
        int extra = loadExtrapolation();
        if (extra != 0) {
            r.setOffset(extra);
            r.chatRaw("Extrapolation set to " + extra + " msec");
        }
        room = r;
        r.uiListener = audio;
        // The room reports match events to the stadium crowd and UI events to the audio engine.
        r.matchListener = matchRenderer.stadium;
        currentMatch = null;
        disconnected = false;
        roomEnded = false;
        menuOpen = false;
        paused = false;
        chatInput.reset();
        prompt = Dialog.NADA;
        // previousScreen changes only when entering from outside a room.
        if (screen != Screen.SALA) previousScreen = screen;
        screen = Screen.SALA;
        // The room's event queue becomes the renderer's banner source, replacing run's banner.
        matchRenderer.bannerOverlay = r.eventQueue;
        matchRenderer.typingPlayers = r.activePlayerIds;
        r.botController = matchOverlay;
        background.reset();
        r.hookListener = background;
        // Una sala propia no tiene código todavía.
        String code = r instanceof RoomHost ? null : joinRoomName;
        // The share link is hidden for a local-only list unless MOTOR_WEB is set.
        boolean showLink = !(roomList.localOnly && System.getenv("MOTOR_WEB") == null);
        matchOverlay.setRoomLink(code, showLink);
    }
    /** Borrador limpio del formulario de crear sala. */
    private void resetRoomDraft() {
        roomNameBuffer.setLength(0);
        // Default room name from the nick, for example "Motor's room".
        roomNameBuffer.append(nickname != null ? nickname : "Motor").append("'s room");
        roomPasswordBuffer.setLength(0);
        tokenBuffer.setLength(0);
        capacity = 12;
        listedDraft = true;
        activeBuffer = 0;
        dibujarBarra = false;
        downloadedToken = null;
        prompt = Dialog.CREAR;
    }
    /** Crea la sala con los datos del formulario y entra a ella. */
    private void createRoom() {
        String name = roomNameBuffer.toString();
        // An empty name does nothing and the form stays open.
        if (name.isEmpty()) return;
        // The current room is left before the new one is made.
        leaveRoom();
        RoomHost host = new RoomHost();
        host.clientName = nickname != null ? nickname : "Motor";
        host.avatar = loadAvatar();
        String roomTag = getRoomTitle();
        if (roomTag != null && !roomTag.isEmpty()) {
            host.clientTag = roomTag;
        }
        host.roomName = name;
        host.password2 = roomPasswordBuffer.length() == 0 ? null : roomPasswordBuffer.toString(); // vacío = sin contraseña
        host.maxPlayers = capacity;
        host.listed = listedDraft;
        // Las coordenadas por defecto de la lista; destination, si es válido, las reemplaza.
        host.latitude = roomList.defaultLatitude();
        host.longitude = roomList.defaultLongitude();
        if (destination != null) {
            try {
                // "-25.3, -57.6" gives those two numbers; a missing comma or non-number throws a
                // RuntimeException and the list's coordinates stay.
                String[] p = destination.split(",");
                host.latitude = Double.parseDouble(p[0].trim());
                host.longitude = Double.parseDouble(p[1].trim());
            } catch (RuntimeException ignore) {
                // coordenada inválida: se queda con las de la lista
            }
        }
        // A blank token is sent as none.
        String customId = tokenBuffer.toString().trim();
        host.customId = customId.isEmpty() ? null : customId;
        if (debug) {
            host.logSink = System.out::println;
            System.out.println("[motor] creo la sala \u00ab" + name + "\u00bb para " + host.maxPlayers
                    + (host.password2 != null ? ", con contraseña" : "")
                    + (host.listed ? ", a la vista en la lista" : ", sin anunciar")
                    + (host.customId != null ? ", con un token" : ""));
        }
        // ---- LAN: la sala se abre en la red local. ----
        if (isLanGame()) {
            try {
                audioStream = LanSession.open(host);
                if (debug) System.out.println("[motor] la sala es de la LAN: se entra por " + audioStream.address());
            } catch (IOException e) {
                audioStream = null;
                roomList.errorText = "Sin internet (LAN): no se pudo abrir la sala en la red ("
                        + NetErrors.describe(e) + ").";
                prompt = Dialog.NADA;
                return;
            }
        }
        // An own room has no code to join by, and no password tried.
        joinRoomName = null;
        lastRoomPassword = null;
        bookmarked = false;
        // configureRoom switches to the room screen before the host opens.
        configureRoom(host);
        host.openRoom();
    }
    /** El enlace para compartir la sala actual. */
    private String currentLink() {
        LanSession.LanRoom lanRoom = audioStream;
        // A hosted LAN room is shared by its local address first.
        if (lanRoom != null && room instanceof RoomHost) {
            return "LAN " + lanRoom.address();
        }
        if (room instanceof RoomHost host) {
            String u = host.getRoomUrl();
            // A hosted room shows its own link, or a waiting text until it exists; a joined room
            // shows a join link built from joinRoomName.
            return (u != null) ? u : "Waiting for link";
        }
        return "https://www.haxball.com/play?c=" + joinRoomName;
    }
    /** Copia el texto al portapapeles; en modo de prueba solo lo muestra. */
    private void copyToClipboard(String texto) {
        // The copied notice shows even in test mode.
        linkCopied = true;   // muestra el aviso de "copiado"
        if (debug) {
            System.out.println("[motor] de prueba no se toca el portapapeles (iba: " + texto + ")");
            return;
        }
        // The clipboard is set on the Swing thread and its failures are ignored.
        SwingUtilities.invokeLater(() -> {
            try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(texto), null); }
            catch (Exception ignore) {}
        });
    }
    /** Abre la página del token en el navegador del sistema; en modo de prueba no abre nada. */
    private void openTokenPage() {
        if (debug) {
            System.out.println("[motor] de prueba no se abre el navegador (iba: " + RoomConnection.tokenPageUrl() + ")");
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try { Desktop.getDesktop().browse(URI.create(RoomConnection.tokenPageUrl())); }
            catch (Exception ignore) {}
        });
    }
    /** Pega el token del portapapeles en el formulario, si el diálogo del token sigue abierto.
     *  En modo de prueba no se lee el portapapeles. */
    private void pasteToken() {
        if (debug) {
            System.out.println("[motor] de prueba no se lee el portapapeles: el guion usa «escribe:<token>»");
            return;
        }
        SwingUtilities.invokeLater(() -> {
        try {
            String clip = String.valueOf(Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.stringFlavor)).replaceAll("[^\\x21-\\x7E]", "");
            tasks.add(() -> {
                // Applied on the loop thread; if the token prompt was closed meanwhile, the paste
                // is dropped. At most 300 characters, as typeChar allows.
                if (prompt != Dialog.TOKEN) return; // cerrado mientras se leía
                tokenBuffer.setLength(0);
                tokenBuffer.append(clip, 0, Math.min(clip.length(), 300));
            });
        } catch (Exception ignore) {       // sin texto, portapapeles bloqueado: nada
        }
        });
    }
    /** Abre limpio el diálogo de entrar por enlace. */
    private void resetLinkInput() {
        linkBuffer.setLength(0);
        linkValue = null;
        prompt = Dialog.PORLINK;
    }
    /** Dibuja el diálogo de entrar por enlace y atiende su botón. */
    private void drawDialog(Graphics2D g, int w, int h) {
        menuRenderer.drawBackground(g, w, h);
        // OK submits, CANCEL closes and PASTE reads the clipboard.
        var outcome = menuRenderer.drawJoinByLinkDialog(g, w, h, linkBuffer.toString(), linkValue);
        if (outcome == MenuRenderer.MenuAction.OK) submitLink();
        else if (outcome == MenuRenderer.MenuAction.CANCEL) prompt = Dialog.NADA;
        else if (outcome == MenuRenderer.MenuAction.PASTE) pasteFromClipboard();
    }

    private boolean chatDisabled;
    boolean focused;
    private boolean kickoffDone;
    private double resolutionScale;
    private double frameIntervalMs;
    private boolean blocked;
    /**
     * Wall-clock time the current recording started, 0 when not recording; shown by the sidebar.
     */
    private long recordingStartMs;
    /**
     * True while the password prompt comes from a link with p=1; reset on submit and on leaving.
     */
    boolean linkNeedsPassword;
    private long lastSync;
    private long lastSyncReply;
    private boolean syncPending;
    private long lastStatsMs;
    private long lastPingMs;
    
    /**
     * Returns {code, "1" or "0"}, the second marking a p=1 query part, or null. Text with "c=" and
     * a slash must mention the room site; without a slash it is wrapped as a query. Otherwise a
     * bare code must have no slash or dot. The code is the leading run of letters, digits, '_' and
     * '-', 6 to 20 long: "abc-123_X" is accepted, "abc" is rejected and "abc123 extra" gives
     * "abc123".
     */
    static String[] parseRoomLink(String raw) {
        final String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return null;
        // p=1 is recognised only as a query parameter, at the end or followed by '&'.
        final boolean alwaysShow = s.matches(".*[?&]p=1(&.*)?$");
        if (s.contains("c=")) {
            if (!s.contains("haxball.com") && s.contains("/")) return null; // otro sitio
            String u = s.contains("/") ? s : ("x/?" + s);
            u = RoomList.normalize(u);
            String c = u;
            int e = 0;
            while (e < c.length() && (Character.isLetterOrDigit(c.charAt(e)) || c.charAt(e) == '_' || c.charAt(e) == '-')) e++;
            String code = c.substring(0, e);
            if (code.length() < 6 || code.length() > 20) return null;
            return new String[]{ code, alwaysShow ? "1" : "0" };
        }
        if (s.contains("/") || s.contains(".")) return null;
        int e = 0;
        while (e < s.length() && (Character.isLetterOrDigit(s.charAt(e)) || s.charAt(e) == '_' || s.charAt(e) == '-')) e++;
        String code = s.substring(0, e);
        if (code.length() < 6 || code.length() > 20) return null;
        return new String[]{ code, alwaysShow ? "1" : "0" };
    }
    
    private void submitLink() {
        final String[] parsed = parseRoomLink(linkBuffer.toString());
        if (parsed == null) {
            linkValue = "Ese link no es de una sala de HaxBall.";
            return;
        }
        linkValue = null;
        prompt = Dialog.NADA;
        linkNeedsPassword = false;
        // A link with p=1 asks for the password before entering.
        if ("1".equals(parsed[1])) {
            joinRoomName = parsed[0];
            linkNeedsPassword = true;
            passwordBuffer.setLength(0);
            prompt = Dialog.CLAVE;
            return;
        }
        enterRoom(parsed[0], null);
    }
    
    private void pasteFromClipboard() {
        // El modo de prueba no lee el portapapeles: los guiones escriben el link.
        if (debug) {
            System.out.println("[motor] de prueba no se lee el portapapeles: el guion usa «escribe:<link>»");
            return;
        }
        // El portapapeles se lee en el EDT; lo copiado se procesa en el hilo de juego.
        SwingUtilities.invokeLater(() -> {
            try {
                final Object data = Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getData(DataFlavor.stringFlavor);
                // Whitespace of every kind is removed from the pasted text.
                final String clean = String.valueOf(data).trim().replaceAll("[\r\n\t ]", "");
                tasks.add(() -> {
                    if (prompt != Dialog.PORLINK) return;
                    linkBuffer.setLength(0);
                    linkBuffer.append(clean, 0, Math.min(clean.length(), 300));
                    // A valid pasted link is submitted right away; otherwise the message says
                    // whether nothing or something else was copied.
                    if (parseRoomLink(clean) != null) submitLink();
                    else linkValue = clean.isEmpty() ? "No hay nada copiado." : "Lo copiado no es el link de una sala de HaxBall.";
                });
            } catch (Exception e) {
                // Ni un string hay en el portapapeles.
                tasks.add(() -> {
                    if (prompt == Dialog.PORLINK) linkValue = "No hay nada copiado.";
                });
            }
        });
    }
    
    private void leaveRoom() {
        // Player 2 goes first, then the room and the LAN room are taken out of their fields before
        // they are closed.
        stopGuest();
        final RemoteRoom toClose = room;
        room = null;
        final LanSession.LanRoom streamToClose = audioStream;
        audioStream = null;
        if (streamToClose != null) streamToClose.close();
        if (toClose == null) {
            return;
        }
        // A running recording is saved on its own thread before the room closes.
        if (toClose.recording) saveReplay(toClose, false);
        recordingStartMs = 0L;
        if (session != null) {
            session.setPlayer1Room(null, null);
            session.setRoom(null, null);
        }
        // Checksum counts are read before shutdown so test runs can print them.
        final int checksOk = toClose.checksumOkCount;
        final int checksBad = toClose.checksumBadCount;
        if (debug && checksOk + checksBad > 0) {
            System.out.println("[motor] igual que el host: " + checksOk + " comprobaciones bien, " + checksBad + " mal");
        }
        // Shutdown runs on a daemon thread so the loop keeps drawing.
        final Thread t = new Thread(() -> toClose.shutdown(), "saliendo-de-la-sala");
        t.setDaemon(true);
        t.start();
    }
    
    private void setCrowdChoice(String value) {
        // Called every frame from syncRoomState; the early return keeps settings from being
        // reapplied when nothing changed.
        if (Objects.equals(value, crowdChoice)) return;
        crowdChoice = value;
        applySettings();   // reaplica y carga/descarga el sonido
    }
    
    private void resetToLobby() {
        // Setting accountRefreshMs to 0 asks for a fresh account on the next chance.
        if (session != null) session.accountRefreshMs = 0L;
        if (dialog != null) {
            dialog.close();
            dialog = null;
        }
        leaveRoom();
        menuRenderer.closePopups();
        currentMatch = null;
        prompt = Dialog.NADA;
        menuOpen = false;
        linkNeedsPassword = false;
        chatInput.reset();
        matchOverlay.disconnect();
        pitchRenderer.requestedKey = null;
        ballRenderer.setOverrideImage(null, 0.5);
        setCrowdChoice(null);
        // Tournament branding is cleared so the lobby and the next room start plain.
        matchRenderer.redTeamCode = null;
        matchRenderer.blueTeamCode = null;
        matchRenderer.tournamentLogo = null;
        matchRenderer.redShield = null;
        matchRenderer.blueShield = null;
        matchRenderer.scoreboardStyle = "";
        final Screen backTo = previousScreen;
        // Back to home only when the room was entered from home and the user is still logged in;
        // otherwise the list.
        screen = (backTo == Screen.INICIO && isLoggedIn()) ? Screen.INICIO : Screen.LISTA;
        roomList.refresh();
    }
    
    private void beginNickEntry() {
        // Online and not blocked, the login screen asks for the name: coverShown makes canJoinRoom
        // true.
        if (session != null && session.online && !blocked) {
            coverShown = true;
            lobby.setPrefilledName(nickname);
            return;
        }
        // Otherwise the nick prompt opens, prefilled with the current nick.
        nickBuffer.setLength(0);
        if (nickname != null) nickBuffer.append(nickname);
        prompt = Dialog.NICK;
    }
    private void commitNick() {
        final String n = nickBuffer.toString().trim();
        // A blank nick keeps the prompt open.
        if (n.isEmpty()) return;
        nickname = n;
        if (!debug) saveNick(n);
        prompt = Dialog.NADA;
    }
    private void commitPassword() {
        // La clave escrita va como clave de la sala al entrar.
        final String pass = passwordBuffer.toString();
        prompt = Dialog.NADA;
        // Entering again recreates the room, using the code set when the prompt opened.
        enterRoom(joinRoomName, pass);
    }
    private void backFromRoom() {
        prompt = Dialog.NADA;
        if (screen == Screen.SALA) {
            resetToLobby();
        }
    }
    private static void deleteLast(StringBuilder buf) {
        if (buf.length() > 0) {
            // One code point is removed, so a surrogate pair goes in a single step.
            buf.setLength(buf.offsetByCodePoints(buf.length(), -1));
        }
    }
    
    /**
     * Turns a key code into the name used by bindings: VK_A gives "KeyA", a digit at numpad
     * location "Numpad5", right Shift "ShiftRight", F3 "F3", and an unknown code "Tecla" plus the
     * number. onKeyPressed passes location 1, the standard location, so left or standard names
     * come out.
     */
    static String keyCodeName(int keyCode, int keyLocation) {
        final boolean isRight = (keyLocation == KeyEvent.KEY_LOCATION_RIGHT);
        final boolean isNumpad = (keyLocation == KeyEvent.KEY_LOCATION_NUMPAD);
        if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) return "Key" + (char) keyCode;
        if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
            return (isNumpad ? "Numpad" : "Digit") + (keyCode - KeyEvent.VK_0);
        if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9)
            return "Numpad" + (keyCode - KeyEvent.VK_NUMPAD0);
        if (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) return "F" + (keyCode - KeyEvent.VK_F1 + 1);
        return switch (keyCode) {
            case KeyEvent.VK_SPACE        -> "Space";
            case KeyEvent.VK_ENTER        -> isNumpad ? "NumpadEnter" : "Enter";
            case KeyEvent.VK_TAB          -> "Tab";
            case KeyEvent.VK_BACK_SPACE   -> "Backspace";
            case KeyEvent.VK_DELETE       -> "Delete";
            case KeyEvent.VK_INSERT       -> "Insert";
            case KeyEvent.VK_HOME         -> "Home";
            case KeyEvent.VK_END          -> "End";
            case KeyEvent.VK_PAGE_UP      -> "PageUp";
            case KeyEvent.VK_PAGE_DOWN    -> "PageDown";
            case KeyEvent.VK_ESCAPE       -> "Escape";
            case KeyEvent.VK_UP           -> "ArrowUp";
            case KeyEvent.VK_DOWN         -> "ArrowDown";
            case KeyEvent.VK_LEFT         -> "ArrowLeft";
            case KeyEvent.VK_RIGHT        -> "ArrowRight";
            case KeyEvent.VK_SHIFT        -> isRight ? "ShiftRight" : "ShiftLeft";
            case KeyEvent.VK_CONTROL      -> isRight ? "ControlRight" : "ControlLeft";
            case KeyEvent.VK_ALT          -> isRight ? "AltRight" : "AltLeft";
            case KeyEvent.VK_CAPS_LOCK    -> "CapsLock";
            case KeyEvent.VK_COMMA        -> "Comma";
            case KeyEvent.VK_PERIOD       -> "Period";
            case KeyEvent.VK_SLASH        -> "Slash";
            case KeyEvent.VK_SEMICOLON    -> "Semicolon";
            case KeyEvent.VK_QUOTE        -> "Quote";
            case KeyEvent.VK_OPEN_BRACKET -> "BracketLeft";
            case KeyEvent.VK_CLOSE_BRACKET-> "BracketRight";
            case KeyEvent.VK_BACK_SLASH   -> "Backslash";
            case KeyEvent.VK_MINUS        -> "Minus";
            case KeyEvent.VK_EQUALS       -> "Equal";
            case KeyEvent.VK_BACK_QUOTE   -> "Backquote";
            case KeyEvent.VK_MULTIPLY     -> "NumpadMultiply";
            case KeyEvent.VK_ADD          -> "NumpadAdd";
            case KeyEvent.VK_SUBTRACT     -> "NumpadSubtract";
            case KeyEvent.VK_DECIMAL      -> "NumpadDecimal";
            case KeyEvent.VK_DIVIDE       -> "NumpadDivide";
            default -> "Tecla" + keyCode;
        };
    }
    
    /**
     * Movement bits: 1 up, 2 down, 4 left, 8 right, 16 kick. W and Space give 17. Touch joystick
     * bits are added when touch is on. Outside double mode every pad's flags are added; in double
     * mode only player 1's own pad, if any.
     */
    private int computeInputMask() {
        final boolean dm = isDoubleMode();
        // En modo doble, si el jugador 2 usa el teclado, sus teclas no cuentan para el jugador 1.
        final Map<String, String> p2Keys = (dm && controlFor(2) == 0) ? avatarKeys : null;
        int flags = mapKeysToMask(keyMap, p2Keys);
        if (TouchOverlay.tactilEnabled) flags |= TouchOverlay.joyFlags();  // joystick virtual táctil
        if (!dm) return flags | gamepads.combinedFlags();
        final int source1 = controlFor(1);
        if (source1 > 0) flags |= gamepads.flagsOf(source1 - 1);
        return flags;
    }
    private int mapKeysToMask(Map<String, String> keys, Map<String, String> p2Keys) {
        int flags = 0;
        // While U is held (outside the chat) the arrows cycle emojis, so they are not used for
        // movement.
        final boolean rec = keysDown[KeyEvent.VK_U] && !chatInput.active;
        for (final String keyName : activeKeys) {
            final String action = keys.get(keyName);
            if (action == null) continue;
            if (p2Keys != null && p2Keys.containsKey(keyName)) continue;  // es del jugador 2
            if (rec && (keyName.equals("ArrowLeft") || keyName.equals("ArrowRight"))) continue;
            // Actions without a bit, such as ToggleChat, add nothing.
            switch (action) {
                case "Up"   -> flags |= 1;
                case "Down" -> flags |= 2;
                case "Left" -> flags |= 4;
                case "Right"-> flags |= 8;
                case "Kick" -> flags |= 16;
            }
        }
        return flags;
    }
    private void loadCrowd(String key) {
        StadiumRenderer.TeamStyle team = StadiumRenderer.findTeam(key);
        // An unknown crowd silences the crowd track at once.
        if (team == null) {
            audio.setTrack(null, null, null);
            return;
        }
        Thread t = new Thread(() -> {
            try {
                float[][] s = StadiumRenderer.loadSounds(team);
                // The result is used only if this crowd is still the latest choice; a quicker
                // later choice makes older results be dropped.
                if (key.equals(crowdLoaded))
                    audio.setTrack(s[0], s[1], s[2]);
            } catch (Throwable e) {
                audio.logger.accept("[estadio] no se pudo armar la hinchada de " + team.clubName + ": " + NetErrors.describe(e));
            }
        }, "hinchada");
        t.setDaemon(true);
        t.start();
    }
    
    private void loadClimateSound(String name) {
        // El sonido del clima se arma en otro hilo; sin clima no hay sonido.
        if (name.isEmpty()) {
            audio.setClap(null, null);
            return;
        }
        final Thread t = new Thread(() -> {
            try {
                // Built at 44100 samples per second; the first layer is the main sound and the
                // rest, if any, are passed as extras.
                final float[][] layers = WeatherEffects.soundFor(name, 44100);
                if (name.equals(climateLoaded)) {
                    if (layers == null) audio.setClap(null, null);
                    else audio.setClap(layers[0], layers.length > 1
                            ? Arrays.copyOfRange(layers, 1, layers.length) : null);
                }
            } catch (Throwable e) {
                audio.logger.accept("[clima] no se pudo armar el sonido de " + name + ": " + NetErrors.describe(e));
            }
        }, "clima-sonido");
        t.setDaemon(true);
        t.start();
    }
    /**
     * Reapplies every setting. Cheap values are copied every time; the crowd and climate sounds
     * are rebuilt only when their key changes.
     */
    final void applySettings() {
        // Read-only (test) settings default to Spanish so scripts see the same texts; otherwise
        // the detected language is the default.
        final String def = settings.isReadOnly() ? "es" : Localizer.detectLanguage();
        Localizer.setLanguage(settings.getString("nh_idioma", def));
        audio.masterVolume   = settings.getDouble("sound_volume", 1.0);
        audio.masterEnabled  = settings.getBoolean("sound_main",      true);
        audio.sfxEnabled = settings.getBoolean("sound_chat",      true);
        audio.highlightEnabled = settings.getBoolean("sound_highlight", true);
        audio.musicEnabled = settings.getBoolean("sound_crowd",     true);
        audio.goalEnabled    = settings.getBoolean("nh_sonido_gol", true);
        matchRenderer.showTeamColors = settings.getBoolean("team_colors",  true);
        matchRenderer.showIndicators = settings.getBoolean("show_indicators",  true);
        matchRenderer.showAvatars   = settings.getBoolean("show_avatars",     true);
        matchRenderer.hideFaces  = settings.getBoolean("nh_sin_caras",   false);
        matchRenderer.lightweight     = settings.getBoolean("nh_liviano",     false);
        matchRenderer.smoothing = settings.getBoolean("nh_suavizado", true);
        background.enabled = settings.getBoolean("nh_repeticion", true);
        matchRenderer.ropes.enabled = settings.getBoolean("nh_arcos3d", true);
        String crowd = settings.getString("nh_hinchada", "");
        // A saved crowd is used only if StadiumRenderer knows it. A live
        // crowdChoice that StadiumRenderer knows overrides it.
        if (StadiumRenderer.findTeam(crowd) == null) crowd = "";
        if (crowdChoice != null && StadiumRenderer.findTeam(crowdChoice) != null) crowd = crowdChoice;
        matchRenderer.stadium.teamKey = crowd;
        final String wraw = settings.getString("nh_clima", "");
        final String w = WeatherEffects.resolveWeather(wraw);
        matchRenderer.climate.weather = w;
        audio.crowdVolume = settings.getDouble("nh_clima_volumen", 0.5);
        // El sonido del clima se rearma solo cuando cambia el clima.
        if (!w.equals(climateLoaded)) {
            climateLoaded = w;
            loadClimateSound(w);
        }
        final String crowdMode = settings.getString("nh_hinchada_movimiento", "dinamico");
        matchRenderer.stadium.mode = "todo".equals(crowdMode) ? 0 : "populares".equals(crowdMode) ? 1 : "nada".equals(crowdMode) ? 2 : 3;
        audio.trackVolume = settings.getDouble("nh_hinchada_volumen", 0.35);
        if (!crowd.equals(crowdLoaded)) {
            crowdLoaded = crowd;
            loadCrowd(crowd);
        }
        chatInput.backgroundAlpha = settings.getDouble("chat_opacity", 0.8);
        chatInput.hidden        = chatDisabled || settings.getBoolean("nh_sin_chat", false);
        matchRenderer.showHeader     = settings.getBoolean("nh_encabezado", true);
        // The key maps are swapped whole; held key names are checked against the new map from the
        // next pass.
        keyMap = settings.getPlayerKeys();
        avatarKeys = settings.getKeyMap(2);   // teclas del jugador 2
        gamepads.invertY = settings.getBoolean("nh_mando_invertir", false);
        renderer.setDarkMode(settings.getBoolean("nh_tema", true));
        pitchRenderer.selectedKey = settings.getString("nh_cancha", "");
        // The stadium image is kept only if isCountryCode accepts it: a free stadium, or one the
        // account owns.
        if (!lobby.gameSession.isCountryCode(pitchRenderer.selectedKey)) pitchRenderer.selectedKey = "";
        // Escala interna de render: la de los ajustes por la del motor, acotada a [0.2, 1].
        resolutionScale = Math.max(0.2, Math.min(1.0, settings.getDouble("resolution_scale", 1.0) * settings.getDouble("nh_resolucion", 1.0)));
        // fps_limit 1 gives a fixed frame rate; a positive nh_fps replaces it when lower, or
        // applies alone. nh_fps 30 gives an interval of 33.3 ms; 0 means no cap.
        double fps = settings.getInt("fps_limit", 0) == 1 ? 35.29411764705882 : 0.0;
        final int fpsc = settings.getInt("nh_fps", 0);
        if (fpsc > 0 && (fps == 0.0 || fpsc < fps)) fps = fpsc;
        frameIntervalMs = fps > 0.0 ? 1000.0 / fps : 0.0;
    }
    
    final String activeRoomCode() {
        final RemoteRoom r = room;
        // Only a joined room, fully inside, has a code to report; hosted rooms and rooms still
        // connecting give null.
        if (screen != Screen.SALA || r == null || r instanceof RoomHost
                || r.state != RemoteRoom.RoomState.ADENTRO) return null;
        return joinRoomName;
    }
    
    /**
     * Run on the first pass inside a room: clears per-match caches and timers, then registers
     * presence for joined rooms.
     */
    private void clearMatchState() {
        entradaRaton.reset();
        final HomeScreen home = homeScreen;
        if (home != null) home.clearCache();
        renderer.resetFrame();
        lastSync = 0L;
        lastSyncReply = 0L;
        syncPending = false;
        emojiPicker.clear();
        scoreDirty = false;
        chatOpen = false;
        lastGoalTime = -1L;
        startTime = -1L;
        kickoffDone = false;
        // Presence is set only for joined rooms, with player 1's public key.
        if (!(room instanceof RoomHost) && joinRoomName != null && credentials != null && session != null) {
            session.setPlayer1Room(joinRoomName, credentials.getPublicKeyX());
        }
        if (!(room instanceof RoomHost) && joinRoomName != null && session != null) {
            session.setRoom(joinRoomName, nickname);
        }
    }
    
    /**
     * True while the login screen should be drawn: online, not blocked, outside rooms, with no
     * prompt, and either asked for (coverShown) or no entry mode chosen yet.
     */
    private boolean canJoinRoom() {
        return session != null && session.online && !blocked
                && screen != Screen.SALA && prompt == Dialog.NADA
                && (coverShown || session.entryMode() == null);
    }
    private void openBrowser(String url) {
        if (debug) {
            System.out.println("[motor] de prueba no se abre el navegador (iba: " + url + ")");
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try { Desktop.getDesktop().browse(URI.create(url)); } catch (Exception ignored) { }
        });
    }
    
    private void toggleReplayRecording() {
        if (room == null || room.state != RemoteRoom.RoomState.ADENTRO) return;
        // Recording stops and saves on a second call; a recording that fails to start leaves
        // recordingStartMs unchanged.
        if (room.recording) {
            saveReplay(room, false);
        } else if (room.startRecording()) {
            recordingStartMs = System.currentTimeMillis();   // reloj de la grabadora
            if (debug) System.out.println("[motor] grabando una repetición");
        }
    }
    
    private void saveReplay(RemoteRoom r, boolean inline) {
        // stopRecording gives the bytes, or null when there is nothing to save.
        final byte[] data = r.stopRecording();
        recordingStartMs = 0L;
        if (data == null) return;
        final Runnable persist = () -> {
            try {
                // Destino: la variable de entorno si está puesta; si no, en modo
                // de prueba una carpeta en el tmpdir; si no, ninguno.
                final String env = System.getenv("MOTOR_REPETICIONES");
                // Destination order: MOTOR_REPETICIONES, then a temporary folder in test mode,
                // else null, for ReplayRecorder.saveReplay to handle.
                final Path dest = env != null && !env.isEmpty() ? Paths.get(env)
                        : debug ? Paths.get(System.getProperty("java.io.tmpdir"), "motor-repeticiones") : null;
                final Path path = ReplayRecorder.saveReplay(data, dest);
                if (debug) System.out.println("[motor] repetición guardada: " + path
                        + " (" + data.length + " bytes)");
                r.chatRaw("Replay saved: " + path);
            } catch (Exception e) {
                r.chatRaw("No se pudo guardar la repetición: " + NetErrors.describe(e));
            }
        };
        // Inline runs on the caller's thread; otherwise on a daemon thread.
        if (inline) {
            persist.run();
        } else {
            final Thread t = new Thread(persist, "guardar-repeticion");
            t.setDaemon(true);
            t.start();
        }
    }

    private               double   angle            = 0;
    String listMessage;
    /** true si el cambio se aplicó (la ventana se reconstruyó). */
    private boolean setFullscreen(boolean full) {
        // Asking for the current state does nothing and returns false.
        if (full == compact) return false;
        // compact changes before the test-mode return, so scripts can check it even though the
        // window is not touched.
        compact = full;

        // De prueba no hay ventana real que tocar: solo se anota el estado.
        if (debug) {
            System.out.println("[motor] de prueba no se toca la ventana (pantalla completa: "
                + (full ? "sí" : "no") + ")");
            return false;
        }

        final JFrame       frm = frame;
        final Canvas       cv  = canvas;

        RoomSession session;
        // A running token check is cancelled first, waiting up to 3 seconds; a CHECK prompt falls
        // back to TOKEN.
        if ((session = dialog) != null) {
            session.cancel();
            dialog.awaitTermination(3000L);
            dialog = null;
            if (prompt == Dialog.CHECK) {
                prompt = Dialog.TOKEN;
            }
        }

        try {
            // The frame is disposed, redecorated and shown again on the Swing thread, and the loop
            // waits for it; a failure is ignored.
            SwingUtilities.invokeAndWait(() -> {
                frm.dispose();
                frm.setUndecorated(full);
                frm.setExtendedState(full ? JFrame.MAXIMIZED_BOTH
                                          : JFrame.NORMAL);
                if (!full) {
                    // Restaurar tamaño y posición por defecto al salir
                    // de pantalla completa
                    frm.pack();
                    frm.setLocationRelativeTo(null);
                }
                frm.setVisible(true);
                cv.requestFocus();
            });
        } catch (Exception ignored) {}

        // All keys count as released after the rebuild.
        Arrays.fill(keysDown, false);
        activeKeys.clear();
        return true;
    }
    /**
     * Routes one key press. The order is F11, the touch-control editor, the cover, the intro, the
     * login screen, the open lobby, the lobby drawer, F1, the open prompt and finally the current
     * screen; the first that takes the key returns.
     */
    private void onKeyPressed(int keyCode) {
        String key;
        // keyNames serves as a key-code-to-name table here. Codes outside its 1024 entries, or
        // with no entry, fall back to keyName.
        if (keyCode < 0 || keyCode >= keyNames.length || (key = keyNames[keyCode]) == null) {
            key = keyCodeName(keyCode, 1);
        }
        // F11
        if (keyCode == KeyEvent.VK_F11) {
            // F11 is handled the same on every screen, through the loop's pending request.
            accionPendiente = !compact ? 1 : 0;
            return;
        }
        if (arenaMode) {
            if (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER) {
                leaveArena();
                return;
            }
        } else if (coverRenderer != null) {
            // On the cover's sign-in screen Escape closes it and other keys go to the lobby.
            if (cerrado) {
                if (keyCode == KeyEvent.VK_ESCAPE) {
                    cerrado = false;
                    return;
                }
                lobby.handleKeyPress(keyCode);
                return;
            }
            // A non-modifier key on the cover is recorded for drawSplash unless input is blocked.
            if (isGameKey(keyCode) && !inputBlocked) {
                chatClosed = true;
                return;
            }
        } else if (coverState != null) {
            // Escape, Enter or Space skip the intro.
            if (!inputBlocked && (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_SPACE)) {
                introSkipRequested = true;
                return;
            }
        } else {
            if (canJoinRoom()) {
                lobby.handleKeyPress(keyCode);
                return;
            }
            MainMenuRenderer menu;
            if ((menu = lobby).visible) {
                // F1 también cierra la ayuda
                if (menu.handleKeyPress(keyCode) || keyCode == KeyEvent.VK_F1) {
                    lobby.closeMenu();
                    return;
                }
            } else if (menu.open) {
                if (menu.handleKeyPress(keyCode)) {
                    lobby.beginClose();
                    return;
                }
            } else {
                // F1 opens the lobby only with no prompt and the chat closed.
                if (keyCode == KeyEvent.VK_F1 && prompt == Dialog.NADA && !chatInput.active) {
                    menu.openTab(-1);
                    return;
                }
                Dialog current;
                if ((current = prompt) == Dialog.AJUSTES) {
                    SettingsPanel ajustes;
                    // While a binding is pending, the next key becomes the binding and Escape
                    // cancels it.
                    if ((ajustes = settingsPanel).pendingBinding != null) {
                        if (keyCode == KeyEvent.VK_ESCAPE) {
                            ajustes.pendingBinding = null;
                            return;
                        }
                        ajustes.bindKey(key);
                        return;
                    }
                    // Escape closes settings only when there was no binding to cancel.
                    if (keyCode == KeyEvent.VK_ESCAPE && !ajustes.cancelKeyBinding()) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.NICK) {
                    if (keyCode == KeyEvent.VK_ENTER) {
                        commitNick();
                        return;
                    }
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        // Escape closes the nick prompt only when listMessage is set; otherwise it
                        // stays open.
                        if (listMessage != null) {
                            prompt = Dialog.NADA;
                            return;
                        }
                    } else if (keyCode == KeyEvent.VK_BACK_SPACE) {
                        deleteLast(nickBuffer);
                        return;
                    }
                } else if (current == Dialog.PORLINK) {
                    if (keyCode == KeyEvent.VK_ENTER) {
                        submitLink();
                        return;
                    }
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        prompt = Dialog.NADA;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_BACK_SPACE) {
                        deleteLast(linkBuffer);
                        linkValue = null;
                        return;
                    }
                    // Ctrl+V
                    if (keyCode == KeyEvent.VK_V && keysDown[KeyEvent.VK_CONTROL]) {
                        pasteFromClipboard();
                        return;
                    }
                } else if (current == Dialog.CLAVE) {
                    if (keyCode == KeyEvent.VK_ENTER) {
                        commitPassword();
                        return;
                    }
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        backFromRoom();
                        return;
                    }
                    // Backspace edits the password; other characters arrive through typeChar.
                    if (keyCode == KeyEvent.VK_BACK_SPACE) {
                        deleteLast(passwordBuffer);
                        return;
                    }
                } else if (current == Dialog.CREAR) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        // Escape closes an open popup first; only when none was open does it close
                        // the form.
                        if (!menuRenderer.closePopups()) {
                            prompt = Dialog.NADA;
                            return;
                        }
                    } else {
                        if (keyCode == KeyEvent.VK_ENTER) {
                            createRoom();
                            return;
                        }
                        // Tab alterna entre los dos campos
                        if (keyCode == KeyEvent.VK_TAB) {
                            // activeBuffer alternates between 0 and 1. 0 edits roomNameBuffer and
                            // 1 edits roomPasswordBuffer.
                            activeBuffer = 1 - activeBuffer;
                            return;
                        }
                        if (keyCode == KeyEvent.VK_BACK_SPACE) {
                            deleteLast(activeBuffer == 0 ? roomNameBuffer : roomPasswordBuffer);
                            return;
                        }
                    }
                } else if (current == Dialog.TOKEN) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        // Escape abandons the hosted room and returns to the lobby.
                        resetToLobby();
                        return;
                    }
                    if (keyCode == KeyEvent.VK_ENTER) {
                        // Enter creates the room only with a non-blank token.
                        if (tokenBuffer.toString().trim().length() > 0) {
                            createRoom();
                            return;
                        }
                    } else {
                        if (keyCode == KeyEvent.VK_BACK_SPACE) {
                            deleteLast(tokenBuffer);
                            return;
                        }
                        // Ctrl+V
                        if (keyCode == KeyEvent.VK_V && keysDown[KeyEvent.VK_CONTROL]) {
                            pasteToken();
                            return;
                        }
                    }
                } else if (current == Dialog.CHECK) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        resetToLobby();
                        return;
                    }
                } else if (current == Dialog.LINK) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.SALIR) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.CANCHAS) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.ERROR) {
                    if (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER) {
                        // Escape or Enter on a stadium error return to the stadium picker.
                        prompt = Dialog.CANCHAS;
                        return;
                    }
                } else if (current == Dialog.JUGADOR) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.ECHAR) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        prompt = Dialog.NADA;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_BACK_SPACE) {
                        deleteLast(echoBuffer);
                        return;
                    }
                } else {
                    Screen currentScreen;
                    // Training: the command line takes keys first, then the carousels, then
                    // Escape.
                    if ((currentScreen = screen) == Screen.ENTRENAMIENTO) {
                        TrainingScreen training;
                        StringBuilder command;
                        if ((command = (training = game).log) != null) {
                            if (keyCode == KeyEvent.VK_ESCAPE) {
                                training.log = null;
                                return;
                            }
                            // Enter runs the trimmed command and closes the line.
                            if (keyCode == KeyEvent.VK_ENTER) {
                                String text = command.toString().trim();
                                game.log = null;
                                handleTrainingCommand(text);
                                return;
                            }
                            if (keyCode == KeyEvent.VK_BACK_SPACE) {
                                deleteLast(command);
                                return;
                            }
                        } else {
                            // Enter opens the command line during a running session.
                            if (keyCode == KeyEvent.VK_ENTER && training.isActive()) {
                                game.log = new StringBuilder();
                                return;
                            }
                            TrainingScreen picker;
                            // The plays, circuits and shot kinds carousels of the training menu take the
                            // arrows while no session runs; the first one open handles them.
                            if (!game.isActive() && (picker = game).playActive) {
                                if (keyCode == KeyEvent.VK_LEFT) {
                                    picker.moveSelection(-1);
                                    return;
                                }
                                if (keyCode == KeyEvent.VK_RIGHT) {
                                    picker.moveSelection(1);
                                    return;
                                }
                            }
                            TrainingScreen selector;
                            if (!game.isActive() && (selector = game).circuitMode) {
                                if (keyCode == KeyEvent.VK_LEFT) {
                                    selector.moveLevel(-1);
                                    return;
                                }
                                if (keyCode == KeyEvent.VK_RIGHT) {
                                    selector.moveLevel(1);
                                    return;
                                }
                            }
                            TrainingScreen chooser;
                            if (!game.isActive() && (chooser = game).armed) {
                                if (keyCode == KeyEvent.VK_LEFT) {
                                    chooser.moveMode(-1);
                                    return;
                                }
                                if (keyCode == KeyEvent.VK_RIGHT) {
                                    chooser.moveMode(1);
                                    return;
                                }
                            }
                            if (keyCode == KeyEvent.VK_ESCAPE) {
                                // Escape first ends a running session.
                                if (game.isActive()) {
                                    game.reset();
                                    return;
                                }
                                // Escape first leaves the running session, then goBack closes a sub-screen.
                                // If neither applies, the screen returns to INICIO (with an account) or
                                // LISTA.
                                if (!game.goBack()) {
                                    screen = isLoggedIn() ? Screen.INICIO : Screen.LISTA;
                                    return;
                                }
                            } else {
                            }
                        }
                    } else {
                        RemoteRoom currentRoom;
                        if (currentScreen == Screen.SALA && (currentRoom = room) != null
                                && currentRoom.state == RemoteRoom.RoomState.ADENTRO) {
                            ChatBox chat;
                            if ((chat = chatInput).active) {
                                String line;
                                String text;
                                // handleKey returns a line when the chat submits. Non-empty text
                                // that is not a command is sent; commands are handled by
                                // handleCommand.
                                if ((line = chat.handleKey(keyCode)) != null && !(text = line.trim()).isEmpty()
                                        && !handleCommand(text)) {
                                    room.sendChat(text);
                                    return;
                                }
                            } else {
                                // Tecla asignada a un control del juego
                                boolean bound = keyMap.containsKey(key)
                                        || (isDoubleMode() && controlFor(2) == 0 && avatarKeys.containsKey(key));
                                // U opens the emoji strip when it is not bound to a game action.
                                if (!bound && keyCode == KeyEvent.VK_U) {
                                    if (!inputBlocked) {
                                        toggleEmojiSelection();
                                        return;
                                    }
                                } else {
                                    // K moves the strip back and key code 209 moves it forward,
                                    // when unbound, without sending.
                                    if (!bound && (keyCode == KeyEvent.VK_K || keyCode == 209)) {
                                        cycleEmoji(keyCode == KeyEvent.VK_K ? -1 : 1, false);
                                        return;
                                    }
                                    // U + flechas
                                    if (keysDown[KeyEvent.VK_U] && (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT)) {
                                        if (!inputBlocked) {
                                            cycleEmoji(keyCode == KeyEvent.VK_LEFT ? -1 : 1, true);
                                            return;
                                        }
                                    } else {
                                        // The ToggleChat binding hides or shows the chat and
                                        // reapplies settings.
                                        if ("ToggleChat".equals(keyMap.get(key))) {
                                            chatDisabled = !chatDisabled;
                                            applySettings();
                                            return;
                                        }
                                        // Enter or Tab open the chat and release every key so the
                                        // player stops.
                                        if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB) {
                                            Arrays.fill(keysDown, false);
                                            activeKeys.clear();
                                            chatInput.activate();
                                            return;
                                        }
                                        // Unbound digits 0 to 7 send that emoji of the strip; 8
                                        // returns to the own avatar.
                                        if (!bound && keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_7) {
                                            selectSlot(keyCode - KeyEvent.VK_0);
                                            return;
                                        }
                                        if (!bound && keyCode == KeyEvent.VK_8) {
                                            selectSlot(-1);
                                            return;
                                        }
                                        if (keyCode == KeyEvent.VK_P) {
                                            togglePause();
                                            return;
                                        }
                                        // Escape closes a popup first; with no match it asks to
                                        // leave, otherwise it toggles the room menu.
                                        if (keyCode == KeyEvent.VK_ESCAPE && !menuRenderer.closePopups()) {
                                            if (currentMatch == null) {
                                                prompt = Dialog.SALIR;
                                                return;
                                            }
                                            menuOpen = !menuOpen;
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * "250ms" gives 250, " -40" gives -40 and "abc" gives null. At most 9 digits are read, so the
     * value always fits an int.
     */
    private static Integer parseLeadingInt(String value) {
        // Permit a leading integer with optional whitespace, +/- sign, and at most 9 digits (i32 range)
        Pattern pattern = Pattern.compile("^\\s*([+-]?\\d{1,9})");
        Matcher matcher = pattern.matcher(value == null ? "" : value);
        if (!matcher.find()) return null;
        return Integer.valueOf(matcher.group(1));
    }
    /**
     * "ff0000" gives 0xFF0000; up to 8 digits are read as a long and cast, so "FFFFFFFF" gives -1.
     */
    private static Integer parseLeadingHex(String value) {
        // Permit a leading hexadecimal integer of at most 8 digits
        Pattern pattern = Pattern.compile("^([0-9a-fA-F]{1,8})");
        Matcher matcher = pattern.matcher(value == null ? "" : value);
        if (!matcher.find()) return null;
        long v = Long.parseLong(matcher.group(1), 16);
        return (int) v;
    }
    private static java.nio.file.Path extrapolationFile() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "extrapolacion.txt");
    }
    /** Extrapolación persistida (0 si no hay, no se lee o está fuera de rango). */
    private int loadExtrapolation() {
        if (debug) return 0;
        try {
            int v = Integer.parseInt(Files.readString(extrapolationFile()).trim());
            return (v >= -200 && v <= 1000) ? v : 0;
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Test runs never write; failures are ignored.
     */
    private void saveExtrapolation(int value) {
        if (debug) return;
        try {
            java.nio.file.Path f = extrapolationFile();
            java.nio.file.Path tmp = f.resolveSibling("extrapolacion.txt.tmp");
            Files.createDirectories(f.getParent());
            Files.writeString(tmp, String.valueOf(value));
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }
    private String loadAvatar() {
        return Action.readTag(settings.getString("avatar", null));
    }
    /**
     * Training accepts only slash commands; plain text gets a notice, and room-only commands get a
     * notice too.
     */
    private void handleTrainingCommand(String text) {
        if (text.isEmpty()) return;
        if (text.charAt(0) != '/') {
            game.showNotice("Acá no hay chat: andan /avatar, /clear_avatar y /extrapolation");
            return;
        }

        String[] parts = text.substring(1).trim().split("\\s+");
        String cmd = parts[0];
        switch (cmd) {
            case "kick_ratelimit", "set_password", "clear_password", "clear_bans",
                 "colors", "store", "recaptcha", "handicap", "checksum" -> {
                game.showNotice("/" + parts[0] + " es de una sala: acá no hay");
            }
            case "avatar" -> {
                // /avatar needs exactly one argument after the command.
                if (parts.length != 2) {
                    game.showNotice("Escribí /avatar y hasta dos letras (o un emoji)");
                    return;
                }
                String tag = Action.readTag(parts[1]);
                settings.setValue("avatar", tag);
                game.setMessage(tag);
                game.showNotice("Avatar set");
            }
            case "clear_avatar" -> {
                settings.setValue("avatar", null);
                game.setMessage(null);
                game.showNotice("Avatar cleared");
            }
            case "extrapolation" -> {
                // The value must parse and be within -200 to 1000, the same range
                // loadExtrapolation accepts.
                Integer msec = parts.length == 2 ? parseLeadingInt(parts[1]) : null;
                if (parts.length != 2) {
                    game.showNotice("Extrapolation requires a value in milliseconds.");
                } else if (msec != null && msec >= -200 && msec <= 1000) {
                    saveExtrapolation(msec);
                    extrapolationMs = msec;
                    game.showNotice("Extrapolation set to " + msec + " msec");
                } else {
                    game.showNotice("Extrapolation must be a value between -200 and 1000 milliseconds");
                }
            }
            default -> {
                game.showNotice("Unrecognized command: \"" + parts[0] + "\"");
            }
        }
    }

    private boolean shieldMode;
    private boolean mouseWasPressed;
    // Tira de emojis: freno anti-spam, vuelta al avatar propio, visibilidad
    private long lastSendTime;
    private long idleSince;
    private long emojiExpiry;
    private boolean emojiWarned;
    private boolean stripPinned;
    private int emojiUses;
    private final StringBuilder urlBuffer = new StringBuilder();
    /** Comandos de chat que empiezan con "/"; devuelve true si el texto era un comando. */
    private boolean handleCommand(String raw) {
        // Any text beginning with '/' counts as a command even when it does nothing: a bare "/" or
        // a command with no room returns true, so it is never sent as chat. "hola" returns false.
        if (raw.isEmpty() || raw.charAt(0) != '/' || raw.length() == 1 || room == null) {
            return raw.length() > 0 && raw.charAt(0) == '/';
        }
        // Trailing whitespace is removed and the rest split on single spaces.
        String[] args = raw.substring(1).replaceAll("\\s+$", "").split(" ");
        Stadium canchaActual = (currentMatch == null) ? null : currentMatch.stadium;
        RemoteRoom roomNow = room;
        // Host-only commands need the room to be our own RoomHost.
        RoomHost host = (roomNow instanceof RoomHost) ? (RoomHost) roomNow : null;

        switch (args[0]) {
            case "avatar":
                // /avatar with no value, or more than one, is accepted silently.
                if (args.length == 2) {
                    args[1] = Action.readTag(args[1]);
                    settings.setValue("avatar", args[1]);
                    roomNow.setAvatar(args[1]);
                    roomNow.chatRaw("Avatar set");
                }
                return true;

            case "clear_avatar":
                settings.setValue("avatar", null);
                roomNow.setAvatar(null);
                roomNow.chatRaw("Avatar cleared");
                return true;

            case "clear_password":
                if (host == null) {
                    roomNow.chatRaw("Only the host can change the password");
                    return true;
                }
                host.setPassword(null);
                roomNow.chatRaw("Password cleared");
                return true;

            case "set_password":
                if (args.length != 2) {
                    return true;
                }

                if (host == null) {
                    roomNow.chatRaw("Only the host can change the password");
                    return true;
                }
                host.setPassword(args[1]);
                roomNow.chatRaw("Password set");
                return true;

            case "checksum":
                if (canchaActual == null) {
                    return true;
                }

                // Preset stadiums are reported as original; others with their checksum.
                room.chatRaw(canchaActual.presetIndex >= 0 ? "Current stadium is original: \"" + canchaActual.name + "\"" : "Stadium: \"" + canchaActual.name + "\" (checksum: " + canchaActual.checksum() + ")");
                return true;

            case "clear_bans":
                if (host == null) {
                    roomNow.chatRaw("Only the host can clear bans");
                    return true;
                }
                host.clearBans();
                roomNow.chatRaw("All bans have been cleared");
                return true;


            case "kick_ratelimit":
                // Each value may have trailing text after its leading integer.
                if (args.length < 4) {
                    roomNow.chatRaw("Usage: /kick_ratelimit <min> <rate> <burst>");
                    return true;
                }

                Integer min = parseLeadingInt(args[1]);
                Integer rate = parseLeadingInt(args[2]);
                Integer burst = parseLeadingInt(args[3]);
                if (min == null || rate == null || burst == null) {
                    roomNow.chatRaw("Invalid arguments");
                    return true;
                }
                roomNow.sendKickRateLimit(min, rate, burst);
                return true;

            case "extrapolation":
                Integer extrapolation = (args.length == 2) ? parseLeadingInt(args[1]) : null;
                if (args.length != 2) {
                    roomNow.chatRaw("Extrapolation requires a value in milliseconds.");
                } else if (extrapolation != null && (extrapolation >= -200 && extrapolation <= 1000)) {
                    roomNow.setOffset(extrapolation);
                    saveExtrapolation(extrapolation);
                    extrapolationMs = extrapolation;
                    roomNow.chatRaw("Extrapolation set to " + extrapolation + " msec");
                } else {
                    roomNow.chatRaw("Extrapolation must be a value between -200 and 1000 milliseconds");
                }

                return true;

            case "handicap":
                Integer handicap = (args.length == 2) ? parseLeadingInt(args[1]) : null;
                // The handicap must be 0 to 300 ms.
                if (args.length != 2) {
                    roomNow.chatRaw("Ping handicap requires a value in milliseconds.");
                } else if (handicap != null && (handicap >= 0 && handicap <= 300)) {
                    roomNow.setLatency(handicap);
                    roomNow.chatRaw("Ping handicap set to " + handicap + " msec");
                } else {
                    roomNow.chatRaw("Ping handicap must be a value between 0 and 300 milliseconds");
                }

                return true;

            case "colors":
                // /colors <red|blue> <ángulo|clear> [color base] [colores de franjas...]
                if (args.length < 3) {
                    roomNow.chatRaw("Not enough arguments");
                    return true;
                }

                if (args.length > 7) {
                    roomNow.chatRaw("Too many arguments");
                    return true;
                }
                // Arguments: team, angle or "clear", optional base colour, then up to three stripe
                // colours (seven arguments at most).
                Team team = "red".equals(args[1]) ? Team.ROJO : "blue".equals(args[1]) ? Team.AZUL : null;

                if (team == null) {
                    roomNow.chatRaw("First argument must be either \"red\" or \"blue\"");
                    return true;
                }
                StripedShirt userColors = StripedShirt.fromTeam(team);
                if (!"clear".equals(args[2])) {
                    Integer angle = parseLeadingInt(args[2]);
                    Integer baseColor = (args.length > 3) ? parseLeadingHex(args[3]) : null;
                    // The angle becomes a pattern id from 0 to 255: 90° gives 90·256/360 = 64, and
                    // 360° wraps to 0. Unparsed colours become 0.
                    userColors.patternId = (angle == null) ? 0 : (angle * 256 / 360) & 0xff;
                    userColors.baseColor = baseColor == null ? 0 : baseColor;
                    if (args.length > 4) {
                        userColors.stripeColors = new int[args.length - 4];
                        for (int i = 4; i < args.length; i++) {
                            Integer stripeColor = parseLeadingHex(args[i]);
                            userColors.stripeColors[i - 4] = stripeColor == null ? 0 : stripeColor;
                        }
                    }
                }
                roomNow.sendTeamAssign(team, userColors);
                return true;

            case "store":
                RemoteRoom storeRoom = room;
                // Storing is not done here; a custom stadium and a preset get different messages.
                String errorMessage = (canchaActual == null || canchaActual.presetIndex < 0) ? "Couldn't store stadium (este programa todavía no guarda una cancha que llegó de la sala)" : "Can't store default stadium.";

                storeRoom.chatRaw(errorMessage);
                return true;

            default:
                roomNow.chatRaw("Unrecognized command: \"" + args[0] + "\"");
                return true;
        }
    }
    /** Pausa o reanuda el partido; solo lo puede hacer un admin de la sala. */
    private void togglePause() {
        RemoteRoom roomNow = room;
        GameFrame st;
        if (roomNow == null || (st = currentMatch) == null || st.match == null) {
            return;
        }
        // Only an admin of the current match may pause; the room decides the actual pause.
        Player me = st.findPlayer(roomNow.localPlayerId);
        if (me == null || !me.admin) {
            room.chatRaw("(solo un admin de la sala puede pausar el partido)");
            return;
        }
        room.sendPauseToggle();
    }
    static boolean isEnyeKey(KeyEvent e) {
        char ch = e.getKeyChar();
        return ch == 'ñ' || ch == 'Ñ' || e.getExtendedKeyCode() == 0x010000F1;
    }
    /** Manda a la sala el emoji elegido en la tira; sin emojis avisa una sola vez. */
    private void sendEmoji() {
        if (room == null) {
            return;
        }
        EmojiStore.EmojiEntry emoji = emojiPicker.getCurrent();
        if (emoji == null) {
            // Without emojis, the notice is sent only once until an emoji is available again.
            if (!emojiWarned) {
                room.chatRaw(session.isLoggedIn()
                    ? "No tenés emojis: se consiguen en la tienda de ÑandutíHax"
                    : "Para usar emojis entrá con tu cuenta (" + (arena != null ? "AJUSTES" : "F1") + " → Mi cuenta)");
            }
            emojiWarned = true;
            emojiPicker.invalidate();
            return;
        }
        emojiWarned = false;
        long now = System.currentTimeMillis();
        // Every attempt keeps the strip visible for 1.8 seconds, even a throttled one.
        emojiExpiry = now + 1_800; // mantiene visible la tira
        // Freno local anti-spam
        if (now - lastSendTime < 350) {
            return;
        }
        room.setAvatar(EmojiStore.encode(emoji.number));
        lastSendTime = now;
        emojiUses++;
        // The own avatar returns 2.5 seconds later, through syncRoomState.
        idleSince = now + 2_500; // después vuelve el avatar propio
    }
    /** Avanza la tira de emojis; con send=true además lo manda. Sin tira, manda directo. */
    private void cycleEmoji(int deltaPos, boolean wrap) {
        // With an empty strip the key sends directly.
        if (emojiPicker.getWheel().isEmpty()) {
            sendEmoji();
            return;
        }
        emojiPicker.advance(deltaPos);
        emojiExpiry = System.currentTimeMillis() + 1_800;
        if (wrap) {
            // Sending with wrap clears the throttle so the cycled emoji always goes out.
            lastSendTime = 0; // salta el freno local
            sendEmoji();
        }
    }
    /** Botón de emojis: con uno solo lo manda; con varios abre o cierra la tira. */
    private void toggleEmojiSelection() {
        // With one emoji or none, the button sends; with more, it pins the strip for 6 seconds or
        // unpins it.
        if (emojiPicker.getWheel().size() <= 1) {
            stripPinned = false;
            sendEmoji();
        } else {
            stripPinned = !stripPinned;
            emojiExpiry = stripPinned ? System.currentTimeMillis() + 6_000 : 0;
        }
    }
    /** Toque directo a un emoji de la tira: lo elige y lo manda. */
    private void setEmojiIndex(int i) {
        emojiPicker.index = i;
        stripPinned = false;
        lastSendTime = 0; // elección deliberada → no la traga el freno
        sendEmoji();
    }
    /**
     * Called every frame from drawFrame: refreshes stores, applies or clears tournament branding,
     * and restores the avatar after an emoji.
     */
    private void syncRoomState() {
        emojiPicker.refresh();
        ballRenderer.refresh();
        assets.reset();
        // El branding de torneo del host manda sobre el local
        if (matchOverlay.tournamentActive) {
            String tipo = matchOverlay.scoreboardStyle;
            // Only "guarani" and "nanduti" are kept as given; any other tournament style becomes
            // "torneo".
            matchRenderer.scoreboardStyle = "guarani".equals(tipo) || "nanduti".equals(tipo) ? tipo : "torneo";
            pitchRenderer.requestedKey = matchOverlay.pitchKey;
            ballRenderer.setOverrideImage(matchOverlay.ballTexture, matchOverlay.ballShine);
            setCrowdChoice(matchOverlay.stadiumKey);
            matchRenderer.redTeamCode = matchOverlay.redTeamCode;
            matchRenderer.blueTeamCode = matchOverlay.blueTeamCode;
            matchRenderer.tournamentLogo = matchOverlay.tournamentLogo;
            matchRenderer.redShield = matchOverlay.redShield;
            matchRenderer.blueShield = matchOverlay.blueShield;
        } else {
            // Sala estándar: branding propio
            matchRenderer.scoreboardStyle = assets.scoreboardStyle;
            matchRenderer.redTeamCode = null;
            matchRenderer.blueTeamCode = null;
            matchRenderer.tournamentLogo = null;
            matchRenderer.redShield = null;
            matchRenderer.blueShield = null;
            pitchRenderer.requestedKey = null;
            ballRenderer.setOverrideImage(null, 0.5);
            setCrowdChoice(null);
        }
        // Pasado el tiempo del emoji vuelve el avatar propio
        if (idleSince != 0 && System.currentTimeMillis() >= idleSince) {
            idleSince = 0;
            RemoteRoom roomNow = room;
            if (roomNow != null) {
                roomNow.setAvatar(loadAvatar());
            }
        }
    }
    /** Dibuja la tira de emojis mientras se mantiene U o sigue vigente; en táctil se elige tocando. */
    private void drawEmojiPicker(Graphics2D g, int w) {
        List<EmojiStore.EmojiEntry> wheel = emojiPicker.getWheel();
        long now = System.currentTimeMillis();
        // Pinning ends when the strip's time runs out.
        if (now >= emojiExpiry) {
            stripPinned = false;
        }
        // Drawn only with emojis available, while U is held or the strip's time lasts, and never
        // over the chat.
        if (wheel.isEmpty() || (!keysDown[KeyEvent.VK_U] && now >= emojiExpiry) || chatInput.active) {
            return;
        }
        // Dispositivo táctil: emoji más grande y texto guía para tocar
        boolean tap = arena != null;
        Font font = renderer.getScaledFont(Font.BOLD, tap ? 13 : 11);
        String msg = tap ? (stripPinned ? "Tocá el que querés mostrar" : "Tocá uno para mostrarlo")
                         : (wheel.size() > 1 ? "U lo muestra · K y Ñ cambian" : "U lo muestra");
        // Desktop layout: cells of 44 px with 8 px gaps, so three emojis need 3·44 + 2·8 = 148 px;
        // touch uses 64 and 12.
        int cell = tap ? 64 : 44, gap = tap ? 12 : 8;
        int rowW = wheel.size() * cell + (wheel.size() - 1) * gap;
        int ph = cell + (tap ? 40 : 34);
        final int yTop = 96;
        UiPainter.setAntialiasing(g);
        int pw = Math.max(rowW, renderer.measureText(g, font, msg)) + 24;
        int px = (w - pw) / 2;
        UiPainter.setAntialiasing(g);
        g.setColor(new Color(8, 14, 30, 205));
        g.fillRoundRect(px, yTop, pw, ph, 16, 16);
        // floorMod wraps a negative index: -1 with three emojis selects the last one.
        int selected = Math.floorMod(emojiPicker.index, wheel.size());
        int tappedIdx = -1;
        for (int i = 0; i < wheel.size(); i++) {
            EmojiStore.EmojiEntry emojiEntry = wheel.get(i);
            int cellStep = cell + gap;
            int cellX = px + (pw - rowW) / 2 + i * cellStep, cellY = 104;
            // Hitbox = el slot más la mitad del hueco a cada lado
            int hbX = cellX - gap / 2, hbW = cellStep;
            // A tap counts only when press and release fall in the same cell, padded by half a gap
            // each side.
            if (renderer.isClicked(hbX, cellY - 6, hbW, cell + 12) && renderer.isDragReleasedIn(hbX, cellY - 6, hbW, cell + 12)) {
                tappedIdx = i;
            }
            renderer.recordHitbox("emoji:" + emojiEntry.code, cellX, cellY, cell, cell);
            g.setColor(i == selected ? new Color(56, 182, 255, 70) : new Color(255, 255, 255, 18));
            g.fillRoundRect(cellX, cellY, cell, cell, 12, 12);
            if (i == selected) {
                g.setColor(new Color(56, 182, 255));
                Stroke previous = g.getStroke();
                g.setStroke(new BasicStroke(2));
                g.drawRoundRect(cellX, cellY, cell, cell, 12, 12);
                g.setStroke(previous);
            }
            BufferedImage img = emojiPicker.getImage(emojiEntry.number);
            if (img != null) {
                ImageScaler.drawScaled(g, img, cellX + 6, 104 + 6, cell - 12);
            }
        }
        // The tapped emoji is chosen and sent after the strip is drawn.
        if (tappedIdx >= 0) {
            setEmojiIndex(tappedIdx); // toque al emoji = elegirlo + send
        }
        g.setFont(font);
        g.setColor(new Color(255, 255, 255, 190));
        g.drawString(msg, px + (pw - renderer.measureText(g, font, msg)) / 2f, yTop + ph - 9);
        renderer.recordHitbox("tira de emojis", px, yTop, pw, ph);
    }
    /**
     * Routes one typed character: the cover's sign-in, nothing during the intro, the lobby or
     * login screen, the room chat, the training command line, or the open prompt's buffer.
     */
    private void typeChar(char c) {
        if (coverRenderer != null) {
            if (cerrado) {
                lobby.handleCharTyped(c);
            }
            return;
        }
        if (coverState != null) {
            return;
        }
        if (canJoinRoom() || lobby.visible || lobby.open) {
            lobby.handleCharTyped(c);
            return;
        }
        if (prompt == Dialog.NADA) {
            if (screen == Screen.SALA && chatInput.active) {
                chatInput.typeChar(c);
                return;
            }
            // En training solo entran caracteres si el comando quedó abierto
            if (screen == Screen.ENTRENAMIENTO && game.log != null && game.log.length() < 140) {
                game.log.append(c);
            }
            return;
        }
        StringBuilder targetBuffer;
        int maxLength;
        // Each prompt has a maximum: nick 25, password 30, kick reason 100, room name 40, room
        // password 30, token 300 without spaces, link 300 without control characters.
        switch (prompt) {
            case NICK:
                targetBuffer = nickBuffer;
                maxLength = 25;
                break;

            case CLAVE:
                targetBuffer = passwordBuffer;
                maxLength = 30;
                break;

            case ECHAR:
                targetBuffer = echoBuffer;
                maxLength = 100;
                break;

            case CREAR:
                targetBuffer = (activeBuffer == 0) ? roomNameBuffer : roomPasswordBuffer;
                maxLength = (activeBuffer == 0) ? 40 : 30;
                break;

            case TOKEN:
                if (c == ' ') {
                    return;
                }
                targetBuffer = tokenBuffer;
                maxLength = 300;
                break;

            case PORLINK:
                if (c < 32) {
                    return; // sin caracteres de control (saltos de línea pegados)
                }
                targetBuffer = linkBuffer;
                linkValue = null;
                maxLength = 300;
                break;

            default:
                return;
        }
        if (targetBuffer != null && targetBuffer.length() < maxLength) {
            targetBuffer.append(c);
        }
    }
    /** Botones del panel táctil. */
    private void handleTouchAction(TouchOverlay.TouchAction a) {
        switch (a) {
            case AJUSTES -> lobby.openTab(-1);
            case ESCUDO -> {
                // The shield toggles only online; offline it opens the lobby instead.
                if (session != null && session.online) {
                    shieldMode = !shieldMode;
                } else {
                    lobby.openTab(-1);
                }
            }
            case CHAT -> {
                chatOpen = !chatOpen;
                // Closing the chat also deactivates its input.
                if (!chatOpen) {
                    chatInput.deactivate();
                }
            }
            case MAS -> adjustZoom(1);
            case MENOS -> adjustZoom(-1);
            case CAMARA -> {
                setCameraMode(-1);
                arena.showToast("Cámara: automática");
            }
            case EMOJI -> toggleEmojiSelection();
        }
    }
    /** Zoom de cámara en pasos de 0,25 (nivel 1 = ×1 … nivel 7 = ×2,5). */
    private void adjustZoom(int dir) {
        double current = matchRenderer.zoom > 0.0 ? matchRenderer.zoom : 1.0;
        int nivelZoom = dir > 0 ? 7 : 1;
        for (int step = dir > 0 ? 1 : 7; dir > 0 ? step <= 7 : step >= 1; step += dir > 0 ? 1 : -1) {
            double z = 1.0 + (step - 1) * 0.25;
            if (dir > 0 && z > current + 0.01) {
                nivelZoom = step;
                break;
            }
            if (dir <= 0 && z < current - 0.01) {
                nivelZoom = step;
                break;
            }
        }
        setCameraMode(nivelZoom);
        double z = 1.0 + (nivelZoom - 1) * 0.25;
        // Whole zooms print as integers, others with a comma: "2" or "1,5".
        String label = z == Math.rint(z) ? String.valueOf((int) z) : String.valueOf(z).replace('.', ',');
        arena.showToast("Cámara: " + label + "×");
    }

    private int capIndex;
    private long coverDeadline;
    /**
     * La portada: se dibuja encima de todo y, mientras se abre, deja ver el programa debajo.
     * Al irse da paso a la presentación, si la trae, o directamente al programa.
     */
    private void drawSplash(Graphics2D g, int w, int h) {
        long ahora = System.nanoTime();
        // Zero means the cover has not started. The first frame sets its pitchRenderer.
        if (coverStart == 0L) {
            coverStart = ahora;
            if (debug) {
                System.out.println("[motor] portada: aparece"
                        + (coverRenderer.previousFrame != null ? " (cerrándose sobre lo que se veía)" : ""));
            }
        }
        double t = (ahora - coverStart) / 1.0E9;
        // Once finished and past its hold, the cover is removed; with the intro enabled the intro
        // takes its theme and starts introOffset seconds in.
        if (coverRenderer.isFinished(t) && coverRenderer.isAfterHold(t)) {
            TitleScreen portada = coverRenderer;
            boolean conPresentacion = usaPresentacion();
            SplashRenderer presentacion = portada.theme;
            coverRenderer = null;
            cerrado = false;
            chatClosed = false;
            coverAnimating = false;
            coverDeadline = -1L;
            if (debug) {
                System.out.println(String.format(Locale.ROOT, "[motor] portada: se fue a los %.2f s", t));
                System.out.println("[motor] portada: " + formatTimes(coverFrameMs[0], coverFrameCount[0]) + " tapando todo · "
                        + formatTimes(coverFrameMs[1], coverFrameCount[1]) + " abriéndose (con el programa debajo)");
            }
            if (conPresentacion) {
                coverState = presentacion;
                introStart = 0L;
                introOffset = 0.21999999999999997;
                introSkipRequested = false;
                renderer.resetFrame();
                drawIntro(g, w, h);
                return;
            }
            drawWindow(g, w, h);
            return;
        }
        NanduWebClient cuenta = session;
        // The session button shows only online; a guest shows its entry nick and a logged-in user
        // the account nick.
        boolean enLinea = cuenta != null && cuenta.online;
        boolean conSesion = enLinea && cuenta.isLoggedIn();
        TitleScreen portada = coverRenderer;
        portada.showSessionButton = enLinea;
        portada.loggedIn = conSesion;
        if (conSesion) {
            portada.playerName = session.currentNick();
        } else if (enLinea && "invitado".equals(session.entryMode())) {
            portada.playerName = session.entryNick();
        } else {
            portada.playerName = null;
        }
        coverRenderer.avatar = conSesion ? lobby.ownAvatarImage() : null;
        coverRenderer.version = "0.68";
        boolean pulsado = renderer.framePressed;
        // 0: la portada tapa todo; 1: se está abriendo y el programa se dibuja debajo.
        int abriendo = coverRenderer.isFinished(t) ? 1 : 0;
        boolean alPrincipio = coverRenderer.previousFrame == null && coverRenderer.transitionStart < 0.0 && t < 0.15;
        Runnable tarea;
        // The deferred action, such as entering a startup room, runs once the cover starts
        // opening.
        if (abriendo != 0 && (tarea = aplicarTarea) != null) {
            aplicarTarea = null;
            tarea.run();
        }
        // While opening, and in the first 0.15 s of a new cover, the program is drawn underneath;
        // its hitboxes and click state are then cleared so it does not react under the cover.
        if (abriendo != 0 || alPrincipio) {
            renderer.resetFrame();
            Graphics2D debajo = (Graphics2D) g.create();
            try {
                drawWindow(debajo, w, h);
            } finally {
                debajo.dispose();
            }
            renderer.hitboxes.clear();
            renderer.hoverChanged = false;
            renderer.clickPending = false;
        }
        // The game-area offset is folded into the pointer coordinates, so the cover uses window
        // coordinates.
        if (renderer.clickX != 0 || renderer.clickY != 0) {
            renderer.mouseX += renderer.clickX;
            renderer.mouseY += renderer.clickY;
            renderer.hoverX += renderer.clickX;
            renderer.hoverY += renderer.clickY;
            renderer.clickX = 0;
            renderer.clickY = 0;
        }
        renderer.inputBlocked = false;
        renderer.recordHitbox("portada", 0, 0, w, h);
        if (cerrado) {
            coverRenderer.renderStatic(g, w, h, t);
            if (lobby.drawSignInScreen(g, w, h) == MainMenuRenderer.LoginAction.VOLVER) {
                cerrado = false;
            }
        } else {
            // The cover receives the pixels of the program drawn underneath.
            TitleScreen.MenuAction accion = coverRenderer.renderFrame(g, w, h, t, matchRenderer.pixels, matchRenderer.pixelWidth, matchRenderer.pixelHeight);
            boolean clicAdentro = renderer.isClicked(0, 0, w, h);
            if (accion == TitleScreen.MenuAction.SESION) {
                if (conSesion) {
                    lobby.signOut();
                    if (debug) {
                        System.out.println("[motor] portada: se cerró sesión");
                    }
                } else {
                    cerrado = true;
                    lobby.setPrefilledName(null);
                    if (debug) {
                        System.out.println("[motor] portada: iniciar sesión");
                    }
                }
            } else if (accion == TitleScreen.MenuAction.CERRAR) {
                if (debug) {
                    System.out.println("[motor] portada: cerrar la aplicación");
                }
                running = false;
            } else if ((chatClosed || pulsado || clicAdentro) && coverRenderer.isPromptReady(t)) {
                coverRenderer.beginTransition(t, TouchOverlay.tactilEnabled);
            }
        }
        chatClosed = false;
        coverDeadline = -1L;
        // Test runs record frame times in row 0 while covering and row 1 while opening, skipping
        // the first frames.
        if (debug && !alPrincipio && coverFrameCount[abriendo] < coverFrameMs[abriendo].length) {
            coverFrameMs[abriendo][coverFrameCount[abriendo]++] = (System.nanoTime() - ahora) / 1.0E6;
        }
    }
    /**
     * La presentación que sigue a la portada. A los 7,25 s se abre y deja ver el programa debajo;
     * a los 8 s termina. Un clic la adelanta hasta ese punto.
     */
    private void drawIntro(Graphics2D g, int w, int h) {
        long ahora = System.nanoTime();
        // The first frame sets the start introOffset seconds back, so the intro begins that far
        // in.
        if (introStart == 0) {
            introBegin = ahora;
            introStart = ahora - (long) (introOffset * 1.0E9);
            introOffset = 0;
            if (debug) {
                System.out.println("[motor] presentación: empieza");
            }
        }
        double t = (ahora - introStart) / 1.0E9;
        // A skip or a press before 7.25 s jumps to 7.25 s, where it opens.
        if ((introSkipRequested || renderer.framePressed) && t < 7.25) {
            if (debug) {
                System.out.println(String.format(Locale.ROOT, "[motor] presentación: salteada a los %.1f s", t));
            }
            introStart = ahora - 7250000000L;
            t = 7.25;
        }
        introSkipRequested = false;
        renderer.resetFrame();
        renderer.recordHitbox("presentación", 0, 0, w, h);
        // The deferred action runs once the intro opens.
        if (t >= 7.25) {
            Runnable postHook = aplicarTarea;
            if (postHook != null) {
                aplicarTarea = null;
                postHook.run();
            }
        }
        // Al abrirse y en los primeros cuadros se dibuja el programa debajo; al principio sin mostrarlo.
        boolean fin = t > 7.25, acabo = t >= 8.0, rebobinando = t < 0.26;
        // During the first 0.26 s the program is drawn underneath but its hitboxes are cleared;
        // after 7.25 s it is drawn underneath and can be used.
        if (fin || rebobinando) {
            coverDeadline = -1;
            Graphics2D debajo = (Graphics2D) g.create();
            try {
                drawWindow(debajo, w, h);
            } finally {
                debajo.dispose();
            }
            if (rebobinando) {
                renderer.hitboxes.clear();
                renderer.hoverChanged = false;
                renderer.clickPending = false;
                renderer.recordHitbox("presentación", 0, 0, w, h);
            }
        }
        // At 8 s the intro is removed and this frame draws nothing more.
        if (acabo) {
            coverState = null;
            if (debug) {
                System.out.println(String.format(Locale.ROOT, "[motor] presentación: terminó a los %.2f s de empezar", (ahora - introBegin) / 1.0E9));
                System.out.println("[motor] presentación: " + formatTimes(introFrameMs[0], introFrameCount[0]) + " tapando todo · " + formatTimes(introFrameMs[1], introFrameCount[1]) + " abriéndose (con el programa debajo)");
                System.out.println("[motor] presentación, al principio (dibujando el programa debajo, sin mostrarlo): " + formatTimes(introFrameMs[2], introFrameCount[2]));
            }
            return;
        }
        {
            coverState.renderFrame(g, w, h, t, matchRenderer.pixels, matchRenderer.pixelWidth, matchRenderer.pixelHeight);
            coverDeadline = -1;
            if (debug) {
                int i = fin ? 1 : rebobinando ? 2 : 0;
                if (introFrameCount[i] < introFrameMs[i].length) {
                    introFrameMs[i][introFrameCount[i]++] = (System.nanoTime() - ahora) / 1000000.0;
                }
            }
        }
    }
    /**
     * Summary of n times: the median, the 99% value and the worst, from a sorted copy.
     */
    private static String formatTimes(double[] xs, int n) {
        if (n == 0) {
            return "0 cuadros";
        }
        double[] ordenados = Arrays.copyOf(xs, n);
        Arrays.sort(ordenados);
        return String.format(Locale.ROOT, "%d cuadros de %.2f / %.2f / %.2f ms (la mitad, el 99 %%, el peor)", n, ordenados[n / 2], ordenados[Math.min(n - 1, n * 99 / 100)], ordenados[n - 1]);
    }
    /**
     * Dibuja el programa entero en la ventana: en el modo con barra, el marco alrededor del juego,
     * el juego corrido a su lugar, la barra lateral y, encima, los menús y el globo de ayuda.
     */
    private void drawWindow(Graphics2D g, int larg, int alto) {
        long ahora = System.nanoTime();
        // While the login screen is up, it replaces everything and the pointer offset is zero.
        if (canJoinRoom()) {
            // Pantalla de acceso: el juego queda sin desplazamiento.
            renderer.clickX = 0;
            renderer.clickY = 0;
            coverDeadline = -1;
            lobby.drawLoginScreen(g, larg, alto);
            return;
        }
        // The touch-control editor draws the stadium without the HUD and restores the renderer's
        // flags even when drawing fails.
        if (arenaMode && arena != null) {
            if (renderer.clickX != 0 || renderer.clickY != 0) {
                int px = renderer.clickX, py = renderer.clickY;
                renderer.mouseX += px;
                renderer.mouseY += py;
                renderer.hoverX += px;
                renderer.hoverY += py;
                renderer.clickX = 0;
                renderer.clickY = 0;
            }
            coverDeadline = -1;
            renderer.inputBlocked = false;
            renderer.inputLocked = false;
            boolean listoAlFondo = false;
            GameFrame escenario = currentMatch != null ? currentMatch : fallbackStadium;
            if (escenario != null && escenario.stadium != null) {
                boolean oFin = matchRenderer.forcePreview, oSec = matchRenderer.showHud;
                try {
                    matchRenderer.forcePreview = true;
                    matchRenderer.showHud = false;
                    matchRenderer.render(g, larg, alto, escenario, 0.0);
                    listoAlFondo = true;
                } catch (RuntimeException ignored) {
                    /* si la cancha no se puede dibujar, la escena va sin fondo */
                } finally {
                    matchRenderer.forcePreview = oFin;
                    matchRenderer.showHud = oSec;
                }
            }
            if (arena.renderScene(g, renderer, larg, alto, listoAlFondo)) {
                leaveArena();
            }
            return;
        }
        // pa: 0 sin barra, 2 con barra y marco alrededor del juego.
        int pa = adSlotFor(larg);
        capIndex = pa;
        boolean caches = matchRenderer.pixels != null;
        if (lobby.open && screen != Screen.INICIO) {
            lobby.open = false;
        }
        if (lobby.open) {
            coverDeadline = -1;
        }
        // Clave de lo ya dibujado alrededor del juego: tamaño, barra, tema y menú abierto.
        long smWidth = ((long) larg << 40) | ((long) alto << 20) | ((long) pa << 4) | (UiPainter.darkTheme ? 1 : 0) | (lobby.visible ? 2 : 0);
        // A full redraw of the parts around the game happens without pixel caches, on a key
        // change, after a second, or while a tooltip shows.
        boolean primera = !caches || smWidth != coverDeadline || ahora - lastInputTime > 1000000000L || renderer.tooltipVisible;
        if (caches && primera) {
            coverDeadline = smWidth;
            lastInputTime = ahora;
        }
        // Layout example: 1280×720 with the frame gives the game origin (18, 52) and size 1280 −
        // 300 − 36 = 944 by 720 − 52 − 18 = 650; with the sidebar alone, origin 0 and width 980;
        // with neither, the whole window.
        int fx = pa == 2 ? 18 : 0, fy = pa == 2 ? 52 : 0;
        int cab = pa == 0 ? 0 : 300, caux = larg - cab - fx * 2, vab = alto - fy
                - (pa == 2 ? 18 : 0);
        leftInset = fx;
        rightScore = fy;
        ballX = caux;
        ballY = vab;
        // Las coordenadas del mouse son relativas al juego: si cambia su desplazamiento, se corrigen.
        if (fx != renderer.clickX || fy != renderer.clickY) {
            int pgX = renderer.clickX - fx, pgY = renderer.clickY - fy;
            renderer.mouseX += pgX;
            renderer.mouseY += pgY;
            renderer.hoverX += pgX;
            renderer.hoverY += pgY;
        }
        renderer.clickX = fx;
        renderer.clickY = fy;
        AffineTransform jx = g.getTransform();
        Shape jy = g.getClip();
        if (pa == 2) {
            // El marco entero (fondo, logo, título y borde) se guarda en una imagen del tamaño de la ventana.
            if (avatarImage == null || avatarImage.getWidth() != larg || avatarImage.getHeight() != alto || frameImageDark != UiPainter.darkTheme) {
                avatarImage = new BufferedImage(larg, alto, BufferedImage.TYPE_INT_RGB);
                frameImageDark = UiPainter.darkTheme;
                Graphics2D lg = avatarImage.createGraphics();
                lg.setPaint(new GradientPaint(0, 0, darkBlue, 0, alto, lineColor));
                lg.fillRect(0, 0, larg, alto);
                UiPainter.setAntialiasing(lg);
                int lx = 18;
                BufferedImage la = ImageScaler.logoAtSize(26);
                if (la != null) {
                    lg.drawImage(la, 18, 13, null);
                    lx = 52;
                }
                Font fb = renderer.getScaledFont(2, 15.0), fc = renderer.getScaledFont(0, 11.5);
                lg.setColor(highlightColor);
                int fxabs = renderer.drawText(lg, fb, "ÑandutíHax", lx, UiPainter.centerTextY(lg, fb, 0, 52));
                lg.setColor(new Color(232, 241, 255, 140));
                renderer.drawText(lg, fc, "motor " + "0.68", fxabs + 10, UiPainter.centerTextY(lg, fb, 0, 52));
                lg.setColor(new Color(255, 255, 255, 36));
                lg.drawRect(18 - 1, 52 - 1, larg - 36 + 1, alto - 52 - 18 + 1);
                lg.dispose();
            }
            // On full redraws only the four strips around the game are copied from the cached
            // frame.
            if (primera) {
                drawCover(g, 0, 0, larg, 52);
                drawCover(g, 0, 52, 18, alto - 52);
                drawCover(g, larg - 18, 52, 18, alto - 52);
                drawCover(g, 18, 52 + vab, larg - 36, alto - 52 - vab);
            }
        }
        // The game draws in its own coordinates, clipped to its area.
        g.translate(fx, fy);
        g.clipRect(0, 0, caux, vab);
        long desdeNulo = System.nanoTime();
        nsMarco += desdeNulo - ahora;
        // While a menu, the intro or the cover sits on top, the game takes no input. The flags are
        // cleared right after, the block kept for the sidebar while a menu covers it.
        renderer.inputBlocked = lobby.visible || lobby.open || coverState != null || coverRenderer != null;
        // The game gets input only when nothing covers it.
        drawFrame(g, caux, vab);
        renderer.inputBlocked = lobby.visible || lobby.open;
        renderer.inputLocked = false;
        g.setTransform(jx);
        g.setClip(jy);
        // The transform is restored, then the game offset is applied again for the sidebar, which
        // is drawn just right of the game area.
        g.translate(fx, fy);
        long desdeLibro = System.nanoTime();
        nsJuego += desdeLibro - desdeNulo;
        if (pa != 0) {
            // The sidebar's status text: version, missing sounds and account.
            String estado = "motor " + "0.68" + (audio.isLoaded()
                    ? ""
                    : " · sin los sonidos de HaxBall") + (session.isLoggedIn()
                    ? " · " + session.currentNick()
                    : " · sin cuenta");
            LobbyRenderer.MenuAction lf = LobbyRenderer.MenuAction.NADA;
            GameFrame lg = room != null ? currentMatch : null;
            sidebar.liveScore = lg != null && lg.match != null
                    ? new int[]{lg.match.redScore, lg.match.blueScore}
                    : null;
            sidebar.playerName = nickname;
            sidebar.atTopLevel = usaVistaAnimada();
            sidebar.loggedIn = session.isLoggedIn();
            sidebar.userAvatar = sidebar.loggedIn ? lobby.ownAvatarImage() : null;
            String codigoActiva = activeRoomCode();
            // The sidebar's room options show inside a joined room or our own hosted room.
            boolean calendario = codigoActiva != null
                    || room instanceof RoomHost && room.state == RemoteRoom.RoomState.ADENTRO;
            if (!capasNativas) {
                lf = sidebar.drawScreen(g, caux, 0, vab, codigoActiva, recordingStartMs, calendario, estado);
            } else {
                // Firma de lo que muestra la barra: la capa se vuelve a pintar sólo si cambió.
                long firma = (sidebar.liveScore == null ? -1L : sidebar.liveScore[0] * 1000L + sidebar.liveScore[1]) * 31L
                        + recordingStartMs + (codigoActiva == null ? 0 : codigoActiva.hashCode()) + estado.hashCode()
                        + (nickname == null ? 0 : nickname.hashCode() * 131L) + (sidebar.userAvatar == null ? 0 : 7)
                        + (sidebar.getPendingConfirm() == null ? 0 : sidebar.getPendingConfirm().hashCode() * 13L);
                boolean cambio = firma != lastTick;
                lastTick = firma;
                Graphics2D lienzo = capaBarra.beginLayer(g, renderer, caux, 0, 300, vab, 250.0, cambio);
                if (lienzo != null) {
                    try {
                        lf = sidebar.drawScreen(lienzo, caux, 0, vab, codigoActiva, recordingStartMs, calendario, estado);
                    } finally {
                        capaBarra.endLayer(renderer);
                    }
                }
                // Without a full redraw and with nothing released since the last one, only pending
                // changes are merged; otherwise the whole layer is drawn and its count remembered.
                if (!primera && capaBarra.nLiberados == fotogramas) {
                    capaBarra.mergePending(renderer);
                } else {
                    capaBarra.draw(g, renderer);
                    if (caches) {
                        fotogramas = capaBarra.nLiberados;
                    }
                }
            }
            handleAction(lf);
        } else if (!lobby.visible && (session.online || debug) && prompt == Dialog.NADA && (!(arena != null && screen == Screen.SALA)) && (screen == Screen.SALA || !isLoggedIn())) {
            // Barra propia del modo sin barra lateral.
            drawHeader(g);
        }
        // Los menús van en coordenadas de ventana, encima del juego.
        renderer.inputBlocked = false;
        // Lobby and drawer are drawn in window coordinates by undoing the game offset.
        if (lobby.visible) {
            lobby.render(g, -fx, -fy, larg, alto);
        } else if (lobby.open) {
            lobby.drawMenu(g, -fx, -fy, larg, alto);
        }
        // Globo de ayuda: también en coordenadas de ventana.
        renderer.tooltipVisible = renderer.drawTooltip(g, -fx, -fy, larg - fx, alto - fy);
        g.setTransform(jx); // volver al sistema de coordenadas de toda la ventana
        nsBarra += System.nanoTime() - desdeLibro;
    }

    private volatile boolean suspended = false;
    private int frameIndex;
    private boolean logoExpanded;
    /**
     * COMPLETA requests the opposite of the current fullscreen state through the loop; KICK and
     * TWITCH open those services' dashboard pages.
     */
    private void handleAction(LobbyRenderer.MenuAction action) {
        switch (action) {
            case WEB -> openBrowser(NanduWebClient.baseUrl());
            case TIENDA -> lobby.openTab(MainMenuRenderer.TAB_STORE);
            case GRABAR -> toggleReplayRecording();
            case COMPLETA -> accionPendiente = compact ? 0 : 1;
            case CONFIG -> lobby.openTab(-1);
            case KICK -> openBrowser("https://kick.com/dashboard/stream");
            case TWITCH -> openBrowser("https://dashboard.twitch.tv/stream-manager");
            case ENTRAR -> {
                bookmarked = false;
                enterRoom(RoomList.parse(sidebar.pendingJoinId), null);
            }
            case INICIAR -> {
                lobby.openTab(MainMenuRenderer.TAB_ACCOUNT);
            }
            case SALIR -> {
                lobby.closeMenu();
                onLogout();
            }
            case CERRAR_APP -> {
                if (usaVistaAnimada()) {
                    if (debug) System.out.println("[motor] barra: volver al inicio");
                    crearVistaAnimada(null);
                } else {
                    if (debug) System.out.println("[motor] barra: cerrar la aplicación");
                    running = false;
                }
            }
            default -> {}
        }
    }
    private BufferedImage backBuffer;
    private int idleTicks;
    /**
     * Collapsed it is a 40-px logo button; hovered it expands with a smoothstep curve to show the
     * title and an F1 badge. At progress 0.25 the eased value is 0.156.
     */
    private void drawHeader(Graphics2D g) {
        UiPainter.setAntialiasing(g);
        Font fuenteLogo = renderer.getScaledFont(2, 13.5);
        Font panel = renderer.getScaledFont(1, 10.5);
        int titleWidth = renderer.measureText(g, fuenteLogo, "ÑandutíHax");
        int badgeWidth = renderer.measureText(g, panel, "F1") + 12;
        int expandedWidth = titleWidth + 52 + badgeWidth;
        // El área sensible se agranda mientras el logo está desplegado.
        boolean expanded = renderer.isHovered(12, 50, logoExpanded ? expandedWidth + 12 : 40, 40);
        logoExpanded = expanded;
        double progress = renderer.animate("ÑandutíHax", expanded);
        double t = progress;
        double eased = t * t * (3.0 - 2.0 * t);
        int textWidth = (int) Math.round((expandedWidth - 28) * eased);
        int width = 40 + textWidth;
        boolean hover = renderer.isHoveredWithFocus(12, 50, width, 40);
        int y = 50 + (hover ? 1 : 0);
        Color base = hover ? activeButton : UiPainter.blendColor(gradientTopA, colorBarra, progress);
        g.setColor(base);
        g.fillRoundRect(12, y, width, 40, 16, 16);
        Color border = UiPainter.blendColor(borderColor, accentColor, progress);
        g.setColor(border);
        g.drawRoundRect(12, y, width - 1, 39, 16, 16);

        // Logo de 26 px; si no hay imagen se dibuja el icono de reserva.
        int logoX = 19;
        BufferedImage image = ImageScaler.logoAtSize(26);
        Composite composite = g.getComposite();
        // The logo is slightly faded until fully expanded.
        if (progress < 1.0) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (0.86 + progress * 0.14)));
        if (image != null) {
            ImageScaler.drawLogo(g, logoX, y + 7, 26);
        } else {
            g.setColor(Color.WHITE);
            IconDrawer.drawIcon(g, 4, logoX + 5, y + 12, 16);
        }
        g.setComposite(composite);
        if (progress > 0.0) {
            Shape shape = g.getClip();
            g.clipRect(50, y, Math.max(0, textWidth - 4), 40);
            if (progress < 1.0) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) eased));
            g.setColor(Color.WHITE);
            int textEnd = renderer.drawText(g, fuenteLogo, "ÑandutíHax", 54, UiPainter.centerTextY(g, fuenteLogo, y, 40));
            g.setColor(labelColor);
            int badgeX = textEnd + 10;
            int badgeY = y + 11;
            g.fillRoundRect(badgeX, badgeY, badgeWidth, 18, 7, 7);
            g.setColor(highlightColor2);
            renderer.drawCenteredText(g, panel, "F1", badgeX, badgeWidth, UiPainter.centerTextY(g, panel, badgeY, 18));
            g.setComposite(composite);
            g.setClip(shape);
        }
        renderer.recordHitbox("ÑandutíHax", 12, 50, width, 40);
        // A click released on the button opens the lobby.
        if (renderer.isClicked(12, 50, width, 40) && renderer.isDragReleasedIn(12, 50, width, 40)) {
            logoExpanded = false;
            lobby.openTab(-1);
        }
    }
    /**
     * Draws the room scene: split view in double mode, full resolution at scale 1, or a reduced
     * buffer stretched to the area.
     */
    private void drawScaled(Graphics2D g, int width, int height, GameFrame state, double alpha) {
        RemoteRoom.Snapshot snap;
        // Split view only in a room, for the current frame, once player 2 has a snapshot.
        if (((snap = drawState) != null && snap.room != null && guestRoom != null
                && screen == Screen.SALA && state == currentMatch)) {
            drawSplitView(g, width, height, state, alpha, snap);
            return;
        }
        double factor = resolutionScale;
        if (factor > 0.999) {
            matchRenderer.scaledPass = false;
            matchRenderer.render(g, width, height, state, alpha);
            return;
        }
        // Escala por debajo de la nativa: pinta a un búfer reducido y luego
        // lo amplía al tamaño de la ventana.
        int bw = Math.max(1, (int) Math.round(width * factor));
        int bh = Math.max(1, (int) Math.round(height * factor));
        // Búfer reutilizable: sólo se crea de nuevo si cambia su tamaño.
        if (backBuffer == null || backBuffer.getWidth() != bw || backBuffer.getHeight() != bh) {
            backBuffer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g2 = backBuffer.createGraphics();
        // El caché de píxeles se aparta mientras se pinta en el búfer y se repone al final.
        int[] savedPixels = matchRenderer.pixels;
        // The renderer's pixel array is set aside so it draws through Graphics2D into the smaller
        // buffer, and is restored even on failure.
        matchRenderer.pixels = null;
        // Pinta en coordenadas lógicas (width x height) con una escala de Graphics2D
        // que las lleva al búfer reducido.
        double sx = (double) bw / width, sy = (double) bh / height;
        try {
            g2.scale(sx, sy);
            matchRenderer.scaledPass = true;
            matchRenderer.render(g2, width, height, state, alpha);
        } finally {
            g2.dispose();
            matchRenderer.pixels = savedPixels;
        }
        // Amplía la imagen al tamaño de la ventana sin suavizado.
        RenderingHints.Key k = RenderingHints.KEY_INTERPOLATION;
        Object prev = g.getRenderingHint(k);
        // The buffer is stretched with nearest-neighbour interpolation and the previous hint is
        // restored.
        g.setRenderingHint(k, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(backBuffer, 0, 0, width, height, null);
        if (prev != null) g.setRenderingHint(k, prev);
        // La capa sin escalar se dibuja encima a resolución completa.
        matchRenderer.drawOverlay(g, width, height, state);
    }
    /**
     * Training: the menu when no session runs, which can start a mode; otherwise the running
     * session, its HUD and its result actions.
     */
    private void drawScene(Graphics2D g, int width, int height) {
        if (!game.isActive()) {
            TrainingScreen.Action action = game.renderMenu(g, width, height);
            if (action == TrainingScreen.Action.VOLVER) {
                screen = isLoggedIn() ? Screen.INICIO : Screen.LISTA;
                return;
            }
            if (action == TrainingScreen.Action.TIRADOR) { startGame(TrainingScreen.Mode.TIRADOR); return; }
            if (action == TrainingScreen.Action.ARQUERO) { startGame(TrainingScreen.Mode.ARQUERO); return; }
            // The circuit starts only if circuits are available.
            if (action == TrainingScreen.Action.CIRCUITO && game.circuitsAvailable) { startGame(TrainingScreen.Mode.CIRCUITO); return; }
            if (action == TrainingScreen.Action.JUGAR || action == TrainingScreen.Action.MIRAR) { game.finalJugada = action == TrainingScreen.Action.MIRAR; startGame(TrainingScreen.Mode.JUGADA); return; }
            if (action == TrainingScreen.Action.IA) { startGame(TrainingScreen.Mode.IA); return; }
        } else {
            ballRenderer.refresh();
            // Con la sesión iniciada pero sin cuenta cargada, la pide.
            if (session != null && session.isLoggedIn() && session.account == null) {
                session.refreshAccount();
            }
            // Pasa al almacén la dirección del recurso de la cuenta; si es relativa se le antepone la base.
            if (session != null && session.account != null && session.account.assetPath != null && !matchRenderer.hideBanner) {
                String url = session.account.assetPath;
                String audioKey = game.playerLabel;
                // A relative asset path gets the base URL in front.
                if (!url.startsWith("http")) url = NanduWebClient.baseUrl() + url;
                emojiPicker.setUrl(audioKey, url);
            }
            audio.extendActive();
            Match currentState = game.match;
            matchRenderer.zoom = 0;
            // Las máscaras del circuito sólo se usan en ese modo.
            boolean circuitSpriteMode = game.phase == TrainingScreen.Mode.CIRCUITO;
            // Circuit masks and the goalkeeper mask are set only for circuit mode and cleared
            // after the frame.
            matchRenderer.primaryMask = circuitSpriteMode ? game.layout.immovableDiscs : null;
            matchRenderer.secondaryMask = circuitSpriteMode ? game.layout.guardDiscs : null;
            matchRenderer.overlayPainter = game::paintScene;
            matchRenderer.goalkeeperMask = circuitSpriteMode ? game.spriteVisibility : null;
            // En modo IA sin modelo se dibuja con la cámara -2 (la cancha entera) y después se repone el valor anterior.
            int finalAiMode = matchRenderer.cameraMode;
            boolean iaNandu = game.phase == TrainingScreen.Mode.IA && game.aiController.currentNet() == null;
            if (iaNandu) matchRenderer.cameraMode = -2;
            double factor = resolutionScale;
            if (factor > 0.999) {
                matchRenderer.scaledPass = true;
                matchRenderer.render(g, width, height, currentState, trainingDelta);
            } else {
                int bw = Math.max(1, (int) Math.round(width * factor));
                int bh = Math.max(1, (int) Math.round(height * factor));
                if (backBuffer == null || backBuffer.getWidth() != bw || backBuffer.getHeight() != bh) {
                    backBuffer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_RGB);
                }
                Graphics2D g2 = backBuffer.createGraphics();
                int[] savedPixelCache = matchRenderer.pixels;
                matchRenderer.pixels = null;
                double sx = (double) bw / width, sy = (double) bh / height;
                try {
                    g2.scale(sx, sy);
                    matchRenderer.scaledPass = true;
                    matchRenderer.render(g2, width, height, currentState, trainingDelta);
                } finally {
                    g2.dispose();
                    matchRenderer.pixels = savedPixelCache;
                }
                RenderingHints.Key k = RenderingHints.KEY_INTERPOLATION;
                Object prev = g.getRenderingHint(k);
                g.setRenderingHint(k, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.drawImage(backBuffer, 0, 0, width, height, null);
                if (prev != null) g.setRenderingHint(k, prev);
            }
            matchRenderer.scaledPass = false;
            if (iaNandu) matchRenderer.cameraMode = finalAiMode;
            matchRenderer.primaryMask = null;
            matchRenderer.secondaryMask = null;
            matchRenderer.overlayPainter = null;
            matchRenderer.goalkeeperMask = null;
            // Controles táctiles: sólo se dibujan si existe el overlay.
            TouchOverlay ov = arena;
            if (ov != null) {
                ov.emojiImage = null;
                ov.emojiPressed = false;
                ov.fpsText = String.valueOf(cuadrosUltimos);
                ov.pingText = null;
                ov.menuVisible = false;
                ov.hudHidden = false;
                TouchOverlay.TouchAction overlayAction = ov.drawHud(g, renderer, width, height, prompt == Dialog.NADA && !lobby.visible, false, false);
                // The training HUD handles only settings, camera and zoom buttons.
                if (overlayAction == TouchOverlay.TouchAction.AJUSTES || overlayAction == TouchOverlay.TouchAction.CAMARA
                        || overlayAction == TouchOverlay.TouchAction.MAS || overlayAction == TouchOverlay.TouchAction.MENOS) {
                    handleTouchAction(overlayAction);
                }
            }
            boolean touchMode = arena != null;
            TrainingScreen.Action act = game.drawScreen(g, width, height, touchMode);
            if (act == TrainingScreen.Action.VOLVER) { game.reset(); return; }
            if (act == TrainingScreen.Action.JUGAR) { game.finalJugada = false; startGame(TrainingScreen.Mode.JUGADA); return; }
            // The next play starts only if unlocked; otherwise the screen resets and asks to buy
            // it.
            if (act == TrainingScreen.Action.SIGUIENTE && game.phase == TrainingScreen.Mode.JUGADA) {
                int siguiente = game.playIndex + 1;
                if (game.isPlayUnlocked(siguiente)) {
                    game.playIndex = siguiente;
                    game.finalJugada = false;
                    startGame(TrainingScreen.Mode.JUGADA);
                    return;
                }
                game.playIndex = siguiente;
                game.reset();
                game.showNotice("La jugada " + siguiente + " se compra una vez: tocá COMPRAR");
                return;
            }
            if (act == TrainingScreen.Action.SIGUIENTE) {
                int siguiente = game.layout.number + 1;
                if (game.isLevelUnlocked(siguiente)) { game.circuitIndex = siguiente; startGame(TrainingScreen.Mode.CIRCUITO); }
                else { game.reset(); game.showNotice("El circuito " + siguiente + " se compra una vez: tocá COMPRAR"); }
                return;
            }
        }
    }
    /**
     * Loads the stadium for the mode and enters it; any failure resets the training screen.
     */
    private void startGame(TrainingScreen.Mode mode) {
        try {
            game.playerLabel = nickname;
            game.setMessage(loadAvatar());
            String json;
            if (mode == TrainingScreen.Mode.CIRCUITO) {
                // El circuito arma su cancha por código según su número.
                json = Stage.byNumber(game.circuitIndex).toJson();
            } else {
                // Plays and AI use MAP_NAMES[3]; the rest use MAP_NAMES[0].
                String variante = mode == TrainingScreen.Mode.JUGADA || mode == TrainingScreen.Mode.IA
                        ? MAP_NAMES[3] : MAP_NAMES[0];
                json = loadCancha(variante);
            }
            Stadium stadium = Stadium.fromJson(json);
            game.enterPhase(mode, stadium);
            // Limpia el estado del teclado para que ninguna tecla quede "pegada".
            Arrays.fill(keysDown, false);
            activeKeys.clear();
        } catch (Exception e) {
            game.reset();
        }
    }

    private boolean fadingOut;
    private long lastRender;
    private boolean overlayHidden;
    private String currentMatchId;
    
    /**
     * Per-frame screen dispatch inside the game area: home, training, list and its prompts, or the
     * room with its connecting, disconnected, token and in-match views.
     */
    private void drawFrame(Graphics2D g, int width, int height) {
        // LAN mode has no home screen.
        if (screen == Screen.INICIO && isLanGame()) {
            screen = Screen.LISTA;
        }
        menuRenderer.useImageSource = screen != Screen.SALA && isLoggedIn();
        if (session != null) {
            // Long polling runs only in a room without a match id.
            session.matchmakingLongPoll = screen == Screen.SALA && currentMatchId == null;
        }
        if (session != null) {
            // Friends are fetched every 15 s in a room without the lobby and every 10 s elsewhere.
            session.fetchFriends(screen == Screen.SALA ? "sala" : "inicio",
                    screen == Screen.SALA && !lobby.visible ? 15000L : 10000L);
        }
        // A change in the web client's counter invalidates the asset, ball and emoji caches.
        if (session != null && session.changeCounter != idleTicks) {
            idleTicks = session.changeCounter;
            assets.reset();
            ballRenderer.resetFetchTimer();
            emojiPicker.invalidate();
        }
        syncRoomState();
        if (screen == Screen.INICIO && prompt == Dialog.NADA) {
            HomeScreen.MenuAction action = homeScreen.drawScreen(g, width, height);
            handleMenuAction(action);
            return;
        }

        if (screen == Screen.ENTRENAMIENTO) {
            drawScene(g, width, height);
            return;
        }

        if (screen != Screen.SALA) {
            MenuRenderer.MenuAction menuActionEnum;
            if (prompt == Dialog.AJUSTES) {
                menuRenderer.drawBackground(g, width, height);
                if (settingsPanel.drawPanel(g, width, height)) {
                    prompt = Dialog.NADA;
                }
                return;
            }
            if (prompt == Dialog.NICK) {
                menuRenderer.drawBackground(g, width, height);
                menuActionEnum = menuRenderer.drawNickDialog(g, width, height, nickBuffer.toString());
                if (menuActionEnum == MenuRenderer.MenuAction.OK) {
                    commitNick();
                }
                return;
            }
            if (prompt == Dialog.CLAVE) {
                drawOkMenu(g, width, height);
                return;
            }
            if (prompt == Dialog.PORLINK) {
                drawDialog(g, width, height);
                return;
            }
            if (prompt == Dialog.CREAR) {
                drawCreateRoom(g, width, height);
                return;
            }
            // Logged in, the room list is drawn under the home menu bar, with the backdrop and
            // header space adjusted.
            boolean listMenuVisible = screen == Screen.LISTA && isLoggedIn();
            HomeScreen.MenuAction action = HomeScreen.MenuAction.NADA;
            if (listMenuVisible) {
                UiPainter.setAntialiasing(g);
                g.drawImage(homeScreen.renderDarkenedBackdrop(width, height,
                        g.getTransform().getScaleX()), 0, 0, width, height, null);
                action = homeScreen.drawMenu(g, width, height, 1, false, false);
                menuRenderer.headerBottom = HomeScreen.scaledUnit(width, height) + 8;
                menuRenderer.suppressed = true;
            }

            try {
                menuActionEnum = menuRenderer.drawRoomList(g, width, height, roomList);
            } finally {
                menuRenderer.headerBottom = 0;
                menuRenderer.suppressed = false;
            }

            // Una acción del menú superior tiene prioridad sobre la lista de salas.
            if (action != HomeScreen.MenuAction.NADA) {
                if (action == HomeScreen.MenuAction.JUGAR) {
                    screen = Screen.INICIO;
                    return;
                }
                if (action != HomeScreen.MenuAction.SALAS) {
                    handleMenuAction(action);
                }
                return;
            }

            if (menuActionEnum == MenuRenderer.MenuAction.REFRESH) {
                roomList.refresh();
            } else if (menuActionEnum == MenuRenderer.MenuAction.NICK) {
                beginNickEntry();
            } else if (menuActionEnum == MenuRenderer.MenuAction.SETTINGS) {
                settingsPanel.detectedLocation = getRoomTitle();
                prompt = Dialog.AJUSTES;
            } else if (menuActionEnum == MenuRenderer.MenuAction.CREATE) {
                resetRoomDraft();
            } else if (menuActionEnum == MenuRenderer.MenuAction.PORLINK) {
                resetLinkInput();
            } else if (menuActionEnum == MenuRenderer.MenuAction.JOIN) {
                RoomList.RoomEntry roomEntry = menuRenderer.findSelectedRoom(roomList);
                if (roomEntry != null) {
                    bookmarked = false;
                    // A locked room asks for a password before entering.
                    if (roomEntry.locked) {
                        joinRoomName = roomEntry.id;
                        bookmarked = true;
                        passwordBuffer.setLength(0);
                        prompt = Dialog.CLAVE;
                        return;
                    }
                    enterRoom(roomEntry.id, null);
                }
            }
            return;
        }

        if (room == null) {
            menuRenderer.drawBackground(g, width, height);
            return;
        }
        RemoteRoom.RoomState state = room.state;
        // Outside the room: the password prompt, the token flow for a failed host connection, or
        // the disconnected screen.
        if (state == RemoteRoom.RoomState.AFUERA) {
            if (prompt == Dialog.CLAVE) {
                drawOkMenu(g, width, height);
                return;
            }
            if (room instanceof RoomHost && ((RoomHost) room).connectFailed) {
                drawState(g, width, height);
                return;
            }
            prompt = Dialog.NADA;
            String title = disconnected ? "Disconnected" : "Connection Failed";
            MenuRenderer.MenuAction action = menuRenderer.drawDisconnected(g, width, height, title, room.exitReason);
            if (action == MenuRenderer.MenuAction.OK) {
                resetToLobby();
            }
            return;
        }
        if (state != RemoteRoom.RoomState.ADENTRO) {
            if (room instanceof RoomHost) {
                MenuRenderer.MenuAction action = menuRenderer.drawCreatingRoom(g, width, height);
                if (action == MenuRenderer.MenuAction.CANCEL) {
                    resetToLobby();
                }
                return;
            }
            // Lines grow with the state: one while reaching the master, two while connecting,
            // three while waiting for state.
            List<String> lines = new ArrayList<>();
            lines.add("Connecting to master...");
            if (state == RemoteRoom.RoomState.CONECTANDO || state == RemoteRoom.RoomState.ESPERANDO_ESTADO) {
                lines.add("Connecting to peer...");
            }
            if (state == RemoteRoom.RoomState.ESPERANDO_ESTADO) {
                lines.add("Awaiting state...");
            }
            MenuRenderer.MenuAction action = menuRenderer.drawConnecting(g, width, height, lines);
            if (action == MenuRenderer.MenuAction.CANCEL) {
                resetToLobby();
            }
            return;
        }

        boolean live = false;
        if (currentMatch != null && currentMatch.match != null) {
            live = true;
        }
        if (arena != null) {
            // On touch, the chat hides during live play unless opened, and its margin depends on
            // play.
            chatInput.hidden = live && !chatOpen;
            chatInput.sideMargin = live ? 640 : 242;
        }
        int panelHeight = chatInput.currentHeight();
        // The chat's height becomes the scene's bottom margin and the menu's footer height.
        matchRenderer.bottomMargin = panelHeight;
        matchRenderer.leftInset = (arena != null && live && !menuOpen)
                ? arena.datosX(width, height) + 10
                : 0;
        menuRenderer.footerHeight = panelHeight;
        // Without a match the fallback stadium is drawn with a zero interpolation fraction.
        GameFrame worldState = currentMatch != null ? currentMatch : fallbackStadium;
        double worldAlpha = currentMatch != null ? alfa : 0.0;
        drawScaled(g, width, height, worldState, worldAlpha);
        background.render(g, width, height, matchRenderer, live);
        if (live && prompt == Dialog.NADA && !menuOpen) {
            drawEmojiPicker(g, width);
        }
        long inicioMedidor = System.nanoTime();
        // Medidor de rendimiento opcional.
        if (live && settings.getBoolean("nh_medidor", false)) {
            int medidorX = arena != null && !menuOpen ? arena.datosX(width, height) : 0;
            int medidorY = medidorX != 0 ? 24 : 0;
            g.translate(medidorX, medidorY);
            entradaRaton.draw(g, renderer, cuadrosUltimos, msDesdeCuadro,
                    room instanceof RoomHost ? -1.0 : room.latencyEstimate);
            g.translate(-medidorX, -medidorY);
        }
        boolean chatWasActive = chatInput.active;
        // Game input is locked while a prompt or popup is open.
        boolean entradaTrabada = prompt != Dialog.NADA || menuRenderer.hasOpenPopup();
        renderer.inputLocked = entradaTrabada;
        room.inputLog.hidden = chatInput.fullWidth;
        boolean sinTactil = arena == null;
        // The input stats go under the chat normally, and over it when the chat is full width.
        if (!chatInput.fullWidth && sinTactil) {
            drawOverlay(g, height, live);
        }
        long inicioChat = System.nanoTime();
        List<ChatBox.ChatLine> chat = room.messages();
        List<Player> registered = currentMatch != null ? currentMatch.players : players;
        int[] chatBounds = capasNativas && live ? chatInput.chatBounds(width, height) : null;
        // Con capas nativas, el chat se dibuja en una capa propia.
        if (chatBounds == null) {
            chatInput.renderSafely(g, width, height, chat, registered);
            chatLayer.reset();
        } else {
            Graphics2D lienzoChat = chatLayer.beginLayer(g, renderer,
                    chatBounds[0], chatBounds[1], chatBounds[2], chatBounds[3],
                    250.0, chatInput.hasNewMessages(chat));
            if (lienzoChat != null) {
                try {
                    chatInput.renderSafely(lienzoChat, width, height, chat, registered);
                } finally {
                    chatLayer.endLayer(renderer);
                }
            }
            chatLayer.drawMasked(g, renderer, matchRenderer.pixels, matchRenderer.pixelWidth,
                    matchRenderer.pixelHeight);
        }
        long finChat = System.nanoTime();
        if (chatInput.fullWidth && sinTactil) {
            drawOverlay(g, height, live);
        }
        // Keys are released on the frame the chat opens.
        if (chatInput.active && !chatWasActive) {
            Arrays.fill(keysDown, false);
        }
        // A resize of the chat is saved once it is done.
        if (chatInput.wasOpen) {
            chatInput.wasOpen = false;
            saveChatSize(chatInput.panelWidth);
        }
        renderer.inputLocked = prompt != Dialog.NADA;
        timings[0] += inicioChat - inicioMedidor;
        timings[1] += finChat - inicioChat;
        long inicioMenus = System.nanoTime();
        MenuRenderer.MenuAction menuAction = MenuRenderer.MenuAction.NADA;
        // The top bar uses its layer only with layers, live play and no prompt.
        int[] menuButtonBounds = capasNativas && live && prompt == Dialog.NADA
                ? menuRenderer.getMenuButtonBounds(g, width)
                : null;
        if (arena != null) {
            topBarLayer.reset();
        } else if (menuButtonBounds == null) {
            menuAction = menuRenderer.drawTopBar(g, width, live);
            topBarLayer.reset();
        } else {
            Graphics2D lienzoBarra = topBarLayer.beginLayer(g, renderer, menuButtonBounds[0],
                    menuButtonBounds[1], menuButtonBounds[2], menuButtonBounds[3],
                    250.0, false);
            if (lienzoBarra != null) {
                try {
                    menuAction = menuRenderer.drawTopBar(lienzoBarra, width, live);
                } finally {
                    topBarLayer.endLayer(renderer);
                }
            }
            topBarLayer.drawMasked(g, renderer, matchRenderer.pixels, matchRenderer.pixelWidth,
                    matchRenderer.pixelHeight);
        }
        if (menuAction == MenuRenderer.MenuAction.MENU) {
            menuOpen = !menuOpen;
        } else if (menuAction == MenuRenderer.MenuAction.SETTINGS) {
            settingsPanel.detectedLocation = getRoomTitle();
            prompt = Dialog.AJUSTES;
        }
        // The room menu shows when opened or when no match is live.
        if (currentMatch != null && (menuOpen || !live)) {
            menuRenderer.recording = room.recording;
            menuRenderer.margin = arena != null ? arena.escudoWidth(width, height) : 12;
            menuAction = menuRenderer.drawMainMenu(g, width, height, currentMatch,
                    room.localPlayerId);
            if (menuAction == MenuRenderer.MenuAction.LEAVE) {
                prompt = Dialog.SALIR;
            } else if (menuAction == MenuRenderer.MenuAction.REC) {
                toggleReplayRecording();
            } else if (menuAction == MenuRenderer.MenuAction.LINK) {
                linkCopied = false;
                prompt = Dialog.LINK;
            } else if (menuAction == MenuRenderer.MenuAction.ROJO) {
                room.sendMove(Team.ROJO);
            } else if (menuAction == MenuRenderer.MenuAction.AZUL) {
                room.sendMove(Team.AZUL);
            } else if (menuAction == MenuRenderer.MenuAction.MIRAR) {
                room.sendMove(Team.ESPECTADOR);
            } else if (menuAction == MenuRenderer.MenuAction.PICK) {
                menuRenderer.selectedStadiumId = null;
                prompt = Dialog.CANCHAS;
            } else if (menuAction == MenuRenderer.MenuAction.START) {
                room.sendStart();
            } else if (menuAction == MenuRenderer.MenuAction.STOP) {
                room.sendStop();
            } else if (menuAction == MenuRenderer.MenuAction.PAUSE) {
                room.sendPauseToggle();
            } else if (menuAction == MenuRenderer.MenuAction.LIMITE) {
                room.sendLimit(menuRenderer.selectedLimit,
                        menuRenderer.limitScroll);
            } else if (menuAction == MenuRenderer.MenuAction.MOVER) {
                room.sendPlayerTeam(menuRenderer.pendingPlayerId,
                        menuRenderer.pendingTeam);
            } else if (menuAction == MenuRenderer.MenuAction.AUTO) {
                room.balanceTeams();
            } else if (menuAction == MenuRenderer.MenuAction.RAND) {
                room.sendRandomTeams();
            } else if (menuAction == MenuRenderer.MenuAction.LOCK) {
                room.sendLockTeams(!currentMatch.locked);
            } else if (menuAction == MenuRenderer.MenuAction.RESET) {
                room.clearTeam(Team.AZUL);
                // RESET empties both teams, blue then red.
                room.clearTeam(Team.ROJO);
            } else if (menuAction == MenuRenderer.MenuAction.RESET_ROJO) {
                room.clearTeam(Team.ROJO);
            } else if (menuAction == MenuRenderer.MenuAction.RESET_AZUL) {
                room.clearTeam(Team.AZUL);
            } else if (menuAction == MenuRenderer.MenuAction.JUGADOR) {
                selectedPlayerId = menuRenderer.focusedPlayerId;
                prompt = Dialog.JUGADOR;
            }
        }
        if (arena != null) {
            // The touch HUD needs the own player with a body and nothing open to show the player
            // controls.
            Player propio = currentMatch != null
                    ? currentMatch.findPlayer(room.localPlayerId)
                    : null;
            boolean jugadorVisible = live && !menuOpen && propio != null
                    && propio.body != null && prompt == Dialog.NADA
                    && !lobby.visible && !chatInput.active;
            EmojiStore.EmojiEntry emoji = emojiPicker.getCurrent();
            arena.emojiImage = emoji == null ? null : emojiPicker.getImage(emoji.number);
            arena.emojiPressed = fadingOut;
            arena.fpsText = String.valueOf(cuadrosUltimos);
            arena.pingText = room instanceof RoomHost
                    ? null
                    : room.inputLog.pingKey;
            arena.menuVisible = live;
            arena.hudHidden = !live || menuOpen;
            TouchOverlay.TouchAction touchAction = arena.drawHud(g, renderer, width, height,
                    jugadorVisible, !chatInput.hidden, chatInput.hasNewMessages(chat));
            if (touchAction == TouchOverlay.TouchAction.MENU) {
                if (live) {
                    menuOpen = !menuOpen;
                }
            } else {
                handleTouchAction(touchAction);
            }
        }
        menuRenderer.drawVolumeSlider(g);
        renderer.inputLocked = false;
        timings[2] += System.nanoTime() - inicioMenus;

        // Prompts over the room, drawn last.
        if (prompt == Dialog.SALIR) {
            menuAction = menuRenderer.drawLeaveConfirm(g, width, height);
            if (menuAction == MenuRenderer.MenuAction.LEAVE) {
                resetToLobby();
                return;
            }
            if (menuAction == MenuRenderer.MenuAction.CANCEL) {
                prompt = Dialog.NADA;
                return;
            }
        } else if (prompt == Dialog.LINK) {
            String link = currentLink();
            menuAction = menuRenderer.drawRoomLinkDialog(g, width, height, link, linkCopied);
            if (menuAction == MenuRenderer.MenuAction.CLOSE) {
                prompt = Dialog.NADA;
                return;
            }
            if (menuAction == MenuRenderer.MenuAction.COPY) {
                copyToClipboard(link);
                return;
            }
        } else if (prompt == Dialog.CANCHAS) {
            drawStadiumMenu(g, width, height);
            return;
        } else if (prompt == Dialog.JUGADOR || prompt == Dialog.ECHAR) {
            drawPlayerMenu(g, width, height);
            return;
        } else if (prompt == Dialog.ERROR) {
            menuAction = menuRenderer.drawError(g, width, height, "Error loading stadium",
                    errorMessage);
            if (menuAction == MenuRenderer.MenuAction.OK) {
                prompt = Dialog.CANCHAS;
                return;
            }
        } else if (prompt == Dialog.AJUSTES) {
            menuRenderer.drawBackground(g, width, height);
            if (settingsPanel.drawPanel(g, width, height)) {
                prompt = Dialog.NADA;
            }
            return;
        }
    }
    private void drawOverlay(Graphics2D g, int height, boolean live) {
        // With layers and live play, the input stats are drawn through their own layer; otherwise
        // directly and the layer is reset.
        if (live && capasNativas) {
            int inputLineHeight = room.inputLog.getHeight();
            Graphics2D inputGraphics = statsLayer.beginLayer(g, renderer, 4,
                    height - 4 - inputLineHeight, 108, inputLineHeight,
                    250.0, false);
            if (inputGraphics != null) {
                try {
                    room.inputLog.draw(inputGraphics, renderer, height);
                } finally {
                    statsLayer.endLayer(renderer);
                }
            }
            statsLayer.drawMasked(g, renderer, matchRenderer.pixels, matchRenderer.pixelWidth,
                    matchRenderer.pixelHeight);
            return;
        }
        room.inputLog.draw(g, renderer, height);
        statsLayer.reset();
    }
    private void drawCreateRoom(Graphics2D g, int width, int height) {
        MenuRenderer.MenuAction createAction = menuRenderer.drawCreateRoom(g, width, height,
                roomNameBuffer.toString(), roomPasswordBuffer.toString(), capacity, listedDraft,
                activeBuffer);
        // Each form action changes the draft; only CREATE creates the room.
        if (createAction == MenuRenderer.MenuAction.CAMPO) {
            activeBuffer = menuRenderer.focusedField;
            return;
        }
        if (createAction == MenuRenderer.MenuAction.CUPO) {
            capacity = menuRenderer.selectedMaxPlayers;
            return;
        }
        if (createAction == MenuRenderer.MenuAction.LISTED) {
            listedDraft = !listedDraft;
            return;
        }
        if (createAction == MenuRenderer.MenuAction.CANCEL) {
            menuRenderer.closePopups();
            prompt = Dialog.NADA;
            return;
        }
        if (createAction == MenuRenderer.MenuAction.CREATE) {
            createRoom();
            return;
        }
    }

    private boolean roomHasCustomId;
    // Momento en que empezó la espera de la casilla. Pasados 45 s sin que salga, lo dice.
    private long elapsedNanos;
    private void drawState(Graphics2D graphics, int width, int height) {
        // Al entrar se prepara la pantalla del token y, si se puede, se lanza la comprobación.
        if (prompt != Dialog.TOKEN && prompt != Dialog.CHECK) {
            roomHasCustomId = ((RoomHost) room).customId != null;
            tokenBuffer.setLength(0);
            downloadedToken = null;
            prompt = Dialog.TOKEN;
            busy = canCheckToken();
            // A token check starts automatically only without a custom id and when canCheckToken
            // allows.
            if (!roomHasCustomId && busy) startTokenCheck();
        }
        if (prompt == Dialog.CHECK) {
            drawTokenCheck(graphics, width, height);
            return;
        }

        // Buttons: open the token page, paste, cancel, create or retry the check.
        MenuAction action = menuRenderer.drawTokenDialog(graphics, width, height, tokenBuffer.toString(), roomHasCustomId, downloadedToken, busy);
        if (action == MenuAction.OPEN) {
            openTokenPage();
        } else if (action == MenuAction.PASTE) {
            pasteToken();
        } else if (action == MenuAction.CANCEL) {
            resetToLobby();
        } else if (action == MenuAction.CREATE) {
            createRoom();
        } else if (action == MenuAction.RETRY) {
            startTokenCheck();
        }
    }
    /// La comprobación automática solo se lanza con ventana y lienzo, y si está disponible;
    /// en modo de prueba, solo si la página del token es local.
    private boolean canCheckToken() {
        if (debug && !NetErrors.isLocalHost(RoomConnection.tokenPageUrl())) return false;
        return frame != null && canvas != null && RoomSession.isAvailable();
    }
    /// Cierra la comprobación anterior, si la hay, y lanza otra.
    private void startTokenCheck() {
        if (dialog != null) dialog.close();
        roomHasCustomId = false;
        downloadedToken = null;
        tokenBuffer.setLength(0);
        elapsedNanos = 0;
        dialog = RoomSession.start(RoomConnection.tokenPageUrl(), frame, canvas, MenuRenderer.getPanelColor(), debug, debug ? System.out::println : null);
        prompt = Dialog.CHECK;
    }
    /// Un fotograma de la comprobación: según su estado, crea la sala con el permiso
    /// obtenido, vuelve a pedir el token a mano o sigue esperando.
    private void drawTokenCheck(Graphics2D graphics, int width, int height) {
        RoomSession check = dialog;
        // A missing check falls back to the token screen.
        if (check == null) { prompt = Dialog.TOKEN; menuRenderer.drawBackground(graphics, width, height); return; }
        RoomSession.RoomState state = check.state;
        if (state == RoomSession.RoomState.LISTA) {
            dialog = null;
            tokenBuffer.setLength(0);
            // The token obtained is left in tokenBuffer, the same buffer the token screen shows.
            tokenBuffer.append(check.token);
            if (debug) System.out.println("[motor] la casilla dio el permiso: creo la sala con él");
            menuRenderer.drawBackground(graphics, width, height);
            createRoom();
            return;
        }
        if (state == RoomSession.RoomState.FALLO) {
            dialog = null;
            // The failure text is shown on the token screen.
            downloadedToken = check.failure;
            prompt = Dialog.TOKEN;
            if (debug) System.out.println("[motor] la casilla no sirvió (" + check.failure + "): se pide el token a mano");
            menuRenderer.drawBackground(graphics, width, height);
            return;
        }
        boolean waiting = state == RoomSession.RoomState.ESPERANDO;
        long now = System.currentTimeMillis();
        // Despite its name, elapsedNanos holds the millisecond time waiting started; after 45
        // seconds the text suggests the manual way.
        if (!waiting) elapsedNanos = 0; else if (elapsedNanos == 0) elapsedNanos = now;
        String status = state == RoomSession.RoomState.ABRIENDO
            ? "Cargando la comprobación…"
            : state == RoomSession.RoomState.PIDIENDO ? "Comprobación pasada: pidiendo el permiso…" :
            now - elapsedNanos > 45000 ? "¿No pasa? Con \"By hand\" se hace a mano."
                                       : "Esperando que marques la casilla";
        MenuAction action = menuRenderer.drawCaptchaDialog(graphics, width, height, status, waiting);
        // Sitúa la comprobación en coordenadas de la pantalla.
        if (!lobby.visible) check.moveTo(menuRenderer.checkboxX + renderer.clickX, menuRenderer.checkboxY + renderer.clickY);
        if (action == MenuAction.CANCEL) {
            resetToLobby();
        } else if (action == MenuAction.MANUAL) {
            check.close();
            dialog = null;
            prompt = Dialog.TOKEN;
        }
    }
    // ── Menú administrativo de opciones del jugador
    private void drawPlayerMenu(Graphics2D graphics, int width, int height) {
        // A player who has left closes the menu.
        Player player = currentMatch != null && room != null ? currentMatch.findPlayer(selectedPlayerId) : null;
        if (player == null) {
            prompt = Dialog.NADA;
            return;
        }
        Player me = currentMatch.findPlayer(room.localPlayerId);
        boolean isAdmin = me != null && me.admin;
        if (prompt == Dialog.JUGADOR) {
            MenuAction action = menuRenderer.drawPlayerMenu(graphics, width, height, player, isAdmin);
            if (action == MenuAction.ADMIN) {
                // ADMIN toggles admin for that player.
                room.sendPlayerFlag(player.id, !player.admin);
            } else if (action == MenuAction.KICK) {
                echoBuffer.setLength(0);
                banFlag = false;
                prompt = Dialog.ECHAR;
            } else if (action == MenuAction.CLOSE) {
                prompt = Dialog.NADA;
            }
        } else {
            MenuAction action = menuRenderer.drawKickDialog(graphics, width, height, player, echoBuffer.toString(), banFlag);
            if (action == MenuAction.BAN) {
                banFlag = !banFlag;
            } else if (action == MenuAction.CANCEL) {
                prompt = Dialog.NADA;
            } else if (action == MenuAction.KICK) {
                // The kick is sent with the typed reason and the ban flag.
                room.sendKick(player.id, echoBuffer.toString(), banFlag);
                prompt = Dialog.NADA;
            }
        }
    }
    // ── Selector de estadios del catálogo
    private void drawStadiumMenu(Graphics2D graphics, int width, int height) {
        List<CourtLibrary.CourtEntry> courtNames = courtLibrary.listCourts();
        MenuAction action = menuRenderer.drawStadiumPicker(graphics, width, height, courtNames);
        // Actions other than cancel and load need a selected stadium.
        CourtLibrary.CourtEntry selected = courtLibrary.findCourt(menuRenderer.selectedStadiumId);
        if (action == MenuAction.CANCEL) {
            prompt = Dialog.NADA;
        } else if (action == MenuAction.LOAD) {
            openStadiumDialog(false, null, this::loadStadium);
        } else if (selected != null) {
            if (action == MenuAction.PICK) {
                try {
                    room.sendStadium(courtLibrary.loadCourt(selected));
                    prompt = Dialog.NADA;
                } catch (Exception exception) {
                    showError(exception);
                }
            } else if (action == MenuAction.DELETE) {
                courtLibrary.deleteCourt(selected);
                menuRenderer.selectedStadiumId = null;
            } else if (action == MenuAction.EXPORT) {
                try {
                    String content = courtLibrary.readCourtText(selected);
                    // Characters not allowed in file names become '_': "A/B: x" becomes "A_B_
                    // x.hbs".
                    openStadiumDialog(true, selected.courtName.replaceAll("[\\\\/:*?\"<>|]", "_").trim() + ".hbs", path -> {
                        try {
                            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
                        } catch (Exception writeError) {
                            errorMessage = "No se pudo guardar el archivo.";
                            prompt = Dialog.ERROR;
                        }
                    });
                } catch (Exception exception) {
                    showError(exception);
                }
            }
        }
    }
    private void loadStadium(Path path) {
        if (room == null) return;
        try {
            String text = CourtLibrary.readText(path);
            Stadium stadium = Stadium.fromJson(text);
            // toBytes is called before saving and sending.
            stadium.toBytes(); // Valida el mapa antes de enviarlo
            courtLibrary.saveCourt(text, stadium);
            room.sendStadium(stadium);
            prompt = Dialog.NADA;
        } catch (Exception exception) {
            showError(exception);
        }
    }
    private void showError(Exception exception) {
        // IllegalArgumentException messages are shown as they are; a missing file and any other
        // failure get fixed texts.
        errorMessage = exception instanceof IllegalArgumentException && exception.getMessage() != null
            ? exception.getMessage()
            : exception instanceof NoSuchFileException
                ? "No encuentro ese archivo."
                : "Error loading stadium file.";
        prompt = Dialog.ERROR;
    }
    private void openStadiumDialog(boolean save, String defaultFile, Consumer<Path> onPath) {
        openFileDialog(save ? "Export stadium" : "Load stadium", "*.hbs;*.json;*.json5", save, defaultFile, onPath);
    }
    // ── Selector nativo de archivos en el hilo de Swing; el resultado vuelve por la cola.

    private void openFileDialog(String title, String filter, boolean save, String suggestion, Consumer<Path> onPath) {
        if (debug) {
            // Los guiones de prueba no abren cuadros de archivo.
            System.out.println("[motor] de prueba no se abre el cuadro de archivos: el guion usa «carga:<archivo>»");
            return;
        }
        // Cuando la carga se resuelve por otra vía, no se abre el cuadro.
        if (!save && ImageSupport.tryLoad(filter, path -> tasks.add(() -> onPath.accept(path)))) return;
        // Only one dialog at a time; the flag is cleared when it closes.
        if (dialogOpen) return;
        dialogOpen = true;
        SwingUtilities.invokeLater(() -> {
        try {
            FileDialog dialog = new FileDialog(frame, title, save ? FileDialog.SAVE : FileDialog.LOAD);
            dialog.setFile(save ? suggestion : filter);
            // A modal dialog blocks until closed, so the path is read after the user chooses.
            dialog.setVisible(true);
            String directory = dialog.getDirectory();
            String file = dialog.getFile();
            if (directory != null && file != null) {
                Path path = Paths.get(directory, file);
                tasks.add(() -> onPath.accept(path));
            }
        } finally {
            dialogOpen = false;
            // Se dan por soltadas todas las teclas.
            Arrays.fill(keysDown, false);
            activeKeys.clear();
        }
        });
    }
    private void drawOkMenu(Graphics2D graphics, int width, int height) {
        menuRenderer.drawBackground(graphics, width, height);
        MenuAction action = menuRenderer.drawPasswordDialog(graphics, width, height, passwordBuffer.toString());
        if (action == MenuAction.OK) {
            commitPassword();
        } else if (action == MenuAction.CANCEL) {
            backFromRoom();
        }
    }
    private void saveScreenshot(String path, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics2 = image.createGraphics();
        renderer.resetFrame();
        // The overlay's size is locked while drawing the screenshot and unlocked even on failure.
        matchOverlay.sizeLocked = true;
        try {
            this.drawWindow(graphics2, width, height);
        } catch (Throwable throwable) {
            graphics2.dispose();
            matchOverlay.sizeLocked = false;
            throw throwable;
        }
        graphics2.dispose();
        matchOverlay.sizeLocked = false;
        ImageIO.write(image, "png", new File(path));
    }
    /// Bits de dirección del jugador local de la instantánea hacia el disco, con el golpe
    /// pulsado en la mitad de cada ciclo de 20 fotogramas. Cero si falta algún dato.
    private static int directionBits(RemoteRoom remote, RemoteRoom.Snapshot snapshot) {
        if (snapshot == null || snapshot.room.match == null) return 0;
        Player me = snapshot.room.findPlayer(remote.localPlayerId);
        if (me == null || me.body == null) return 0;
        Body disc = snapshot.room.match.getBall();
        Body self = me.body;
        int bits = 0;
        // A 4-px dead zone: with the disc at x + 10 the right bit 8 is set, at x + 3 no horizontal
        // bit.
        if (disc.x > self.x + 4.0) bits |= 8;
        else if (disc.x < self.x - 4.0) bits |= 4;
        if (disc.y > self.y + 4.0) bits |= 2;
        else if (disc.y < self.y - 4.0) bits |= 1;
        // Golpe alterno: pulsado 10 de cada 20 fotogramas.
        if (snapshot.frame % 20 < 10) bits |= 0x10;
        return bits;
    }
    /// Dirección de las flechas y WASD; X, espacio, Control o Mayúsculas golpean.
    private int keyDirectionBits() {
        int bits = 0;
        if (keysDown[KeyEvent.VK_UP] || keysDown[KeyEvent.VK_W]) bits |= 1;
        if (keysDown[KeyEvent.VK_DOWN] || keysDown[KeyEvent.VK_S]) bits |= 2;
        if (keysDown[KeyEvent.VK_LEFT] || keysDown[KeyEvent.VK_A]) bits |= 4;
        if (keysDown[KeyEvent.VK_RIGHT] || keysDown[KeyEvent.VK_D]) bits |= 8;
        if (keysDown[KeyEvent.VK_X] || keysDown[KeyEvent.VK_SPACE]
            || keysDown[KeyEvent.VK_CONTROL] || keysDown[KeyEvent.VK_SHIFT]) bits |= 0x10;
        return bits;
    }
    /// Lo mismo para el entrenamiento local: el jugador propio hacia el disco, con el golpe
    /// alterno. Cero mientras el jugador no tenga cuerpo.
    private int facingBits(long frame) {
        Body disc = localMatch.getBall();
        Body self = localPlayer.body;
        if (self == null) return 0;
        int bits = 0;
        if (disc.x > self.x + 4.0) bits |= 8;
        else if (disc.x < self.x - 4.0) bits |= 4;
        if (disc.y > self.y + 4.0) bits |= 2;
        else if (disc.y < self.y - 4.0) bits |= 1;
        if (frame % 20 < 10) bits |= 0x10;
        return bits;
    }
    /**
     * Room title in order: the command-line value, the account's flags, the menu flag when logged
     * out, then the list nick.
     */
    String getRoomTitle() {
        if (token != null) return token;
        // Priority order: the country given with --pais, then the assigned flag, then the chosen flag,
        // then the flag saved in the menu (only when not logged in), then the list nick. The result is null if
        // there is no room list.
        NanduWebClient.AccountProfile perfil = session != null && session.isLoggedIn() ? session.account : null;
        if (perfil != null && perfil.flagAssigned != null) return perfil.flagAssigned;
        if (perfil != null && perfil.flagChosen != null) return perfil.flagChosen;
        String menuTitle = lobby == null ? "" : lobby.savedFlagOverrideText();
        if (perfil == null && !menuTitle.isEmpty()) return menuTitle;
        return roomList == null ? null : roomList.nick;
    }
    /// Guion de prueba: pasos separados por «;» o saltos de línea, o leídos de un archivo con «@ruta».
    private final class Condition {
	    /**
	     * lines are the steps, index the current one, cursor the drag phase, lastStamp when the
	     * step began (-1 not begun) and phaseStart when the drag phase began.
	     */
	    private final String[] lines;
	    private int index;
	    private int cursor;
	    private long lastStamp = -1;
	    private long phaseStart;
        private final Map < String, double[] > positions = new HashMap < > ();

	    Condition(String text) throws Exception {
	        if (text.startsWith("@")) text = Files.readString(Paths.get(text.substring(1)));
	        // Splits on ';' or newline with surrounding spaces; "@path" reads the file.
	        lines = text.trim().split("\\s*[;\\n]\\s*");
	    }

	    // Zona del botón por su alias: la exacta o, si no, la primera que lo contenga
	    // (entre las apagadas solo si el alias lo es).
        private int[] findKeyList(String alias) {
            int[] point = renderer.hitboxes.get(alias);
            if (point != null) return point;
            boolean forOff = alias.startsWith("apagado:");
            for (Map.Entry < String, int[] > entry: renderer.hitboxes.entrySet()) {
                if (entry.getKey().startsWith("apagado:") == forOff && entry.getKey().toLowerCase().contains(alias.toLowerCase())) return entry.getValue();
            }
            return null;
        }

	    /// Distancia del jugador a la posición guardada con su alias; -1 si falta alguna.
	    private double distanceTo(String alias) {
	        Player player = findPlayer(alias);
	        double[] start = positions.get(alias.toLowerCase());
	        if (player == null || player.body == null || start == null) return -1;
	        return Math.hypot(player.body.x - start[0], player.body.y - start[1]);
	    }

        /**
         * First player whose name contains the text, ignoring case.
         */
        private Player findPlayer(String name) {
            if (currentMatch == null) return null;
            for (Player player: currentMatch.players) {
                if (player.name != null && player.name.toLowerCase().contains(name.toLowerCase())) return player;
            }
            return null;
        }

        /**
         * Named keys map to their codes; a single uppercase letter other than P maps to its own
         * code and a digit likewise; anything else, including a lowercase letter, maps to Tab.
         */
        private int keyCode(String name) {
            return "F1".equals(name) ? KeyEvent.VK_F1 : "F11".equals(name) ? KeyEvent.VK_F11 : "SHIFT".equals(name) ? KeyEvent.VK_SHIFT : "ALT".equals(name) ? KeyEvent.VK_ALT : "IMPRPANT".equals(name) ? KeyEvent.VK_PRINTSCREEN : "ENIE".equals(name) ? 209 :
            name.length() == 1 && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z' && name.charAt(0) != 'P' ? name.charAt(0) : "ESC".equals(name) ? KeyEvent.VK_ESCAPE : "ENTER".equals(name) ? KeyEvent.VK_ENTER : "BORRAR".equals(name) ? KeyEvent.VK_BACK_SPACE : "P".equals(name) ? KeyEvent.VK_P : "ARRIBA".equals(name) ? KeyEvent.VK_UP : "ABAJO".equals(name) ? KeyEvent.VK_DOWN : "IZQUIERDA".equals(name) ? KeyEvent.VK_LEFT : "DERECHA".equals(name) ? KeyEvent.VK_RIGHT : name.length() == 1 && Character.isDigit(name.charAt(0)) ? name.charAt(0) : KeyEvent.VK_TAB;
        }


        /**
         * Tests one condition; sono and sinsonar are handled at the end, and an unknown condition
         * throws, which cuts the script.
         */
        private boolean matchesCondition(String c2) {
            if (!c2.startsWith("sono:") && !c2.startsWith("sinsonar:")) {
                if (c2.startsWith("tribuna:"))
                    return audio.peakLevel >= Double.parseDouble(c2.substring(8)) - 1e-9;
                if (c2.startsWith("pref:")) { String[] kv = c2.substring(5).split("=", 2);
                    return kv[1].equals(settings.getString(kv[0], "")); }
                if (c2.startsWith("version:")) return c2.substring(8).equals(AutoUpdater.runningVersion());
                if (c2.startsWith("actualizacion:")) return c2.substring(14).equals(AutoUpdater.readyVersion);
                if (c2.startsWith("volumen:")) return Math.abs(settings.getDouble("sound_volume", 1.0) - Double.parseDouble(c2.substring(8))) < 0.07;
                if (c2.startsWith("prefmas:")) { String[] kv = c2.substring(8).split("=", 2);
                    return settings.getDouble(kv[0], -1e18) >= Double.parseDouble(kv[1]) - 1e-9; }
                if (c2.startsWith("prefmenos:")) { String[] kv = c2.substring(10).split("=", 2);
                    return settings.getDouble(kv[0], 1e18) <= Double.parseDouble(kv[1]) + 1e-9; }
                if (c2.startsWith("sinteclas:")) return (computeInputMask() & Integer.parseInt(c2.substring(10))) == 0;
                if (c2.equals("migol")) return background.isPlaying();
                if (c2.equals("sinmigol")) return !background.isPlaying();
                if (c2.startsWith("entreno:"))
                    return game.isActive() && game.phase.name().equalsIgnoreCase(c2.substring(8));
                if (c2.startsWith("entrenoracha:")) return game.streak >= Integer.parseInt(c2.substring(13).trim());
                if (c2.startsWith("entrenorecord:")) return game.bestScore() >= Integer.parseInt(c2.substring(14).trim());
                if (c2.startsWith("recordsmandados:")) {
                    NanduWebClient c = session;
                    return c != null && c.trainingRecordCount >= Integer.parseInt(c2.substring(16).trim());
                }
                if (c2.startsWith("entrenotiros:")) return game.shotsTaken >= Integer.parseInt(c2.substring(13).trim());
                if (c2.startsWith("entrenogoles:")) return game.goals >= Integer.parseInt(c2.substring(13).trim());
                if (c2.startsWith("entrenoatajadas:")) return game.saves >= Integer.parseInt(c2.substring(16).trim());
                if (c2.startsWith("entrenotipo:"))
                    return c2.substring(12).equals(game.kickKind == 0 ? "quieta" : TrainingScreen.kickKeys[game.kickKind]);
                if (c2.equals("entrenofoto")) return game.goalkeeper != null && matchOverlay.getCachedImage(game.playerLabel) != null;
                if (c2.startsWith("entrenoavatar:"))
                    return game.goalkeeper != null && c2.substring(14).equals(game.goalkeeper.avatar);
                if (c2.startsWith("entrenonota:"))
                    return game.message != null && game.messageUntil > System.currentTimeMillis()
                            && game.message.contains(c2.substring(12));
                if (c2.equals("entrenolinea")) return game.log != null;
                if (c2.equals("entrenosinlinea")) return game.log == null;
                if (c2.startsWith("entrenoadelanto:")) return Math.abs(game.aiming - Double.parseDouble(c2.substring(16).trim())) < 0.01;
                if (c2.startsWith("entrenoextra:")) { Integer e = extrapolationMs; return e != null && e == Integer.parseInt(c2.substring(13).trim()); }
                if (c2.startsWith("entrenoresultado:"))
                    return game.outcome != null && game.outcome.name().equalsIgnoreCase(c2.substring(17));
                if (c2.startsWith("circuito:"))
                    return game.isActive() && game.phase == TrainingScreen.Mode.CIRCUITO
                            && game.layout.number == Integer.parseInt(c2.substring(9).trim());
                if (c2.startsWith("fases:")) return game.hitCount >= Integer.parseInt(c2.substring(6).trim());
                if (c2.startsWith("iagen:")) return game.aiController.getOwnAi().generation >= Integer.parseInt(c2.substring(6).trim());
                if (c2.startsWith("iaengen:")) return game.phase == TrainingScreen.Mode.IA && game.aiController.lastGen >= Integer.parseInt(c2.substring(8).trim());
                if (c2.startsWith("iagoles:")) return game.phase == TrainingScreen.Mode.IA && game.match != null
                        && game.match.redScore + game.match.blueScore >= Integer.parseInt(c2.substring(8).trim());
                if (c2.equals("iaparada")) return !game.aiController.getOwnAi().running;
                if (c2.startsWith("jugada:"))
                    return game.isActive() && game.phase == TrainingScreen.Mode.JUGADA
                            && game.playIndex == Integer.parseInt(c2.substring(7).trim());
                if (c2.equals("mirando")) return game.isActive() && game.phase == TrainingScreen.Mode.JUGADA && game.finalJugada;
                if (c2.equals("jugandola")) return game.isActive() && game.phase == TrainingScreen.Mode.JUGADA && !game.finalJugada;
                if (c2.startsWith("jugadapaso:"))
                    return game.currentPlay != null && game.outcome == null
                            && game.currentPlay.stepIndex() >= Integer.parseInt(c2.substring(11).trim());
                if (c2.startsWith("carruseljugadas:"))
                    return game.getSelection() == Integer.parseInt(c2.substring(16).trim())
                            && Math.abs(game.selectionPos - game.hoverShot) < 0.02;
                if (c2.startsWith("carruseltiros:"))
                    return game.drawCount == Integer.parseInt(c2.substring(14).trim())
                            && Math.abs(game.animatedPosition - game.drawCount) < 0.02;
                if (c2.startsWith("carrusel:"))
                    return game.getLevel() == Integer.parseInt(c2.substring(9).trim())
                            && Math.abs(game.ballPos - game.hoveredCircuit) < 0.02;
                if (c2.equals("estacion")) return game.activeIndex >= 0;
                if (c2.startsWith("lanzadas:")) return game.ballsLaunched >= Integer.parseInt(c2.substring(9).trim());
                if (c2.startsWith("tiemposmandados:")) {
                    NanduWebClient c = session;
                    return c != null && c.circuitTimeCount >= Integer.parseInt(c2.substring(16).trim());
                }
                if (c2.startsWith("comprasdecircuitos:")) {
                    NanduWebClient c = session;
                    return c != null && c.circuitPurchaseCount >= Integer.parseInt(c2.substring(19).trim());
                }
                if (c2.startsWith("tengocircuito:")) return game.isLevelUnlocked(Integer.parseInt(c2.substring(14).trim()));
                if (c2.startsWith("migoles:")) return background.startCount == Integer.parseInt(c2.substring(8));
                if (c2.equals("suavizado")) return matchRenderer.smoothing;
                if (c2.equals("sinsuavizado")) return !matchRenderer.smoothing;
                if (c2.equals("liviano")) return matchRenderer.lightweight;
                if (c2.equals("tema")) return UiPainter.darkTheme;
                if (c2.equals("sintema")) return !UiPainter.darkTheme;
                if (c2.startsWith("lacancha:")) return c2.substring(9).equals(pitchRenderer.status);
                if (c2.startsWith("estadio:"))
                    return c2.substring(8).equals(matchRenderer.stadium.teamKey) && StadiumRenderer.findTeam(matchRenderer.stadium.teamKey) != null;
                if (c2.equals("sinestadio")) return matchRenderer.stadium.teamKey.isEmpty();
                if (c2.equals("hinchadasuena")) return audio.hasTrack();
                if (c2.equals("hinchadacallada")) return !audio.hasTrack();
                if (c2.startsWith("idioma:"))
                    return c2.substring(7).equals(Localizer.currentLanguage());
                if (c2.startsWith("traduce:")) {
                    int eq = c2.indexOf('=');
                    return eq > 8 && c2.substring(eq+1).equals(Localizer.translate(c2.substring(8, eq)));
                }
                if (c2.startsWith("clima:"))
                    return c2.substring(6).equals(matchRenderer.climate.weather) && matchRenderer.climate.isReady()
                            && (c2.substring(6).isEmpty() || matchRenderer.climate.particleCount > 0 || matchRenderer.climate.isReady());
                if (c2.equals("sinclima")) return matchRenderer.climate.weather.isEmpty();
                if (c2.equals("climasuena")) return audio.hasClap();
                if (c2.equals("climacallado")) return !audio.hasClap();
                if (c2.startsWith("relampagos:")) return matchRenderer.climate.strikeCount >= Integer.parseInt(c2.substring(11).trim());
                if (c2.startsWith("truenos:")) return audio.clapsPlayed >= Integer.parseInt(c2.substring(8).trim());
                if (c2.startsWith("festejos:")) return matchRenderer.stadium.celebrations == Integer.parseInt(c2.substring(9).trim());
                if (c2.startsWith("gritos:")) return audio.trackPlays == Integer.parseInt(c2.substring(7).trim());
                if (c2.equals("festejando")) return matchRenderer.stadium.isCelebrating();
                if (c2.equals("sinfestejo")) return !matchRenderer.stadium.isCelebrating();
                if (c2.equals("grabando")) return room != null && room.recording;
                if (c2.equals("singrabar")) return room != null && !room.recording;
                if (c2.equals("app")) return lobby.visible;
                if (c2.equals("cajon")) return lobby.open;
                if (c2.equals("pelota3d")) return ballRenderer.canRender() && ballRenderer.loadCount > 0 && ballRenderer.frameCount > 0;
                if (c2.equals("sincajon")) return !lobby.open;
                if (c2.equals("sinapp")) return !lobby.visible;
                if (c2.startsWith("novedadarriba:")) return String.valueOf(lobby.lastSeenNewsId).equals(c2.substring(14));
                if (c2.startsWith("imagenesdenovedades:"))
                    return session.imageCacheSize() >= Integer.parseInt(c2.substring(20));
                if (c2.startsWith("hoja:"))
                    return lobby.visible && MainMenuRenderer.TAB_NAMES[lobby.currentTab].equalsIgnoreCase(c2.substring(5));
                if (c2.equals("portada")) return coverRenderer != null;
                if (c2.equals("sinportada")) return coverRenderer == null;
                if (c2.startsWith("portada")) {
                    if (coverRenderer == null || coverStart == 0) return false;
                    double s = (System.nanoTime() - coverStart) / 1e9;
                    if (c2.equals("portadaescucha")) return coverRenderer.isPromptReady(s) && !cerrado;
                    if (c2.equals("portadaquieta")) return coverRenderer.isAutoStartDue(s) && !cerrado;
                    if (c2.equals("portadaseva")) return coverRenderer.transitionStart >= 0;
                    if (c2.equals("portadallega"))
                        return coverRenderer.isBlending(s) && buffer != null && coverRenderer.isRingDisturbed(coverPixels, buffer.getWidth(), buffer.getHeight(), coverRenderer.getSlideOffset(s));
                    if (c2.equals("portadaabre"))
                        return coverRenderer.isFinished(s) && buffer != null && coverRenderer.isRingDisturbed(coverPixels, buffer.getWidth(), buffer.getHeight(), coverRenderer.getSlideIn(s));
                    throw new IllegalArgumentException("guion: no sé esperar «" + c2 + "»");
                }
                if (c2.equals("ingreso")) return coverRenderer != null && cerrado;
                if (c2.startsWith("armado:")) return c2.substring(7).equals(sidebar.getPendingConfirm());
                if (c2.equals("sinarmar")) return sidebar.getPendingConfirm() == null;
                if (c2.equals("siningreso")) return !cerrado;
                if (c2.equals("presentacion")) return coverState != null;
                if (c2.equals("sinpresentacion")) return coverState == null;
                if (c2.equals("presentaciontapa"))
                    return coverState != null && introStart != 0 && (System.nanoTime() - introStart) / 1e9 < 7.25;
                if (c2.equals("presentacionabre"))
                    return coverState != null && introStart != 0 && (System.nanoTime() - introStart) / 1e9 > 7.25;
                if (c2.equals("presentacionasoma"))
                    return coverState != null && introStart != 0 && buffer != null && coverState.differsFromCache(coverPixels, buffer.getWidth(), buffer.getHeight(), (System.nanoTime() - introStart) / 1e9);
                if (c2.startsWith("camponick:")) return nickBuffer.toString().equals(c2.substring(10));
                if (c2.equals("puerta")) return canJoinRoom();
                if (c2.equals("sinpuerta")) return !canJoinRoom();
                if (c2.startsWith("sesion:")) return c2.substring(7).equalsIgnoreCase(session.currentNick());
                if (c2.equals("sinsesion")) return !session.isLoggedIn();
                if (c2.startsWith("nick:")) return c2.substring(5).equals(nickname);
                if (c2.startsWith("camara:")) return matchRenderer.cameraMode == Integer.parseInt(c2.substring(7));
                if (c2.startsWith("estilo:")) return c2.substring(7).equals(matchRenderer.scoreboardStyle);
                if (c2.startsWith("siglas:")) return c2.substring(7).equals(matchRenderer.redTeamCode + "-" + matchRenderer.blueTeamCode);
                if (c2.equals("logodeltorneo")) return matchRenderer.tournamentLogo != null;
                if (c2.equals("pelotadeltorneo")) return ballRenderer.hasOverride();
                if (c2.equals("sinpelotadeltorneo")) return !ballRenderer.hasOverride();
                if (c2.equals("escudosdeltorneo")) return matchRenderer.redShield != null && matchRenderer.blueShield != null;
                if (c2.equals("sinescudosdeltorneo")) return matchOverlay.redShield == null && matchOverlay.blueShield == null;
                if (c2.startsWith("capa:")) return capIndex == Integer.parseInt(c2.substring(5));
                if (c2.equals("paloagarrado")) return TouchOverlay.isStickActive();
                if (c2.equals("acomodando")) return arenaMode;
                if (c2.equals("sinacomodar")) return !arenaMode;
                if (c2.startsWith("controles:")) return settings.getString("nh_controles","").contains(c2.substring(10));
                if (c2.equals("palosuelto")) return !TouchOverlay.isStickActive();
                if (c2.equals("encabezado")) return matchRenderer.showHeader && matchRenderer.headerCount > 0;
                if (c2.equals("sinencabezado")) return !matchRenderer.showHeader;
                if (c2.startsWith("marcador:")) return matchRenderer.showHeader
                        && c2.substring(9).equals(matchRenderer.scoreboardStyle) && matchRenderer.headerCount > 0;
                if (c2.startsWith("encabezados:")) return matchRenderer.headerCount == Integer.parseInt(c2.substring(12));
                if (c2.startsWith("presencias:")) return session.player1PresenceCount >= Integer.parseInt(c2.substring(11));
                if (c2.equals("completa")) return compact;
                if (c2.equals("sincompleta")) return !compact;
                if (c2.startsWith("teclas:")) return (computeInputMask() & Integer.parseInt(c2.substring(7))) != 0;
                if (c2.startsWith("monedas:")) {
                    NanduWebClient.AccountProfile p = session.account;
                    return p != null && p.coins != null && NanduWebClient.formatCoins(p.coins).equals(c2.substring(8));
                }
                if (c2.startsWith("motivo:"))
                    return room != null && room.state == RemoteRoom.RoomState.AFUERA
                            && room.exitReason != null && room.exitReason.contains(c2.substring(7));
                if (c2.startsWith("admin:")) { Player pl = findPlayer(c2.substring(6)); return pl != null && pl.admin; }
                if (c2.startsWith("sinadmin:")) { Player pl = findPlayer(c2.substring(9)); return pl != null && !pl.admin; }
                if (c2.startsWith("sinjugador:")) return currentMatch != null && findPlayer(c2.substring(11)) == null;
                if (c2.startsWith("avatar:")) {
                    String[] kv = c2.substring(7).split("=", 2); Player pl = findPlayer(kv[0]);
                    return pl != null && kv[1].equals(pl.avatar); }
                if (c2.startsWith("paisde:")) {
                    String[] kv = c2.substring(7).split("=", 2); Player pl = findPlayer(kv[0]);
                    return pl != null && pl.country != null && kv[1].equalsIgnoreCase(pl.country); }
                if (c2.startsWith("sinavatar:")) {
                    Player pl = findPlayer(c2.substring(10)); return pl != null && (pl.avatar == null || pl.avatar.isEmpty()); }
                if (c2.startsWith("semovio:")) return distanceTo(c2.substring(8)) > 30;
                if (c2.startsWith("nosemovio:")) { double d = distanceTo(c2.substring(10)); return d >= 0 && d < 5; }
                if (c2.startsWith("nick2:")) return guestRoom != null && c2.substring(6).equals(guestRoom.clientName);
                if (c2.startsWith("equipo:")) {
                    String[] kv = c2.substring(7).split("="); Player pl = findPlayer(kv[0]);
                    return pl != null && pl.team.name().equalsIgnoreCase(kv[1]); }
                if (c2.startsWith("tiempo:")) return currentMatch != null && currentMatch.timeLimit == Integer.parseInt(c2.substring(7));
                if (c2.startsWith("goles:")) return currentMatch != null && currentMatch.scoreLimit == Integer.parseInt(c2.substring(6));
                if (c2.startsWith("dicho:")) {
                    if (room == null) return false;
                    for (String l2 : room.recentLines(60)) if (l2.contains(c2.substring(6))) return true; return false; }
                if (c2.startsWith("adelanto:")) return room != null && room.targetFrame >= Double.parseDouble(c2.substring(9));
                if (c2.startsWith("cartel:")) { String a = room == null ? null : room.eventQueue.currentText();
                    return a != null && a.equalsIgnoreCase(c2.substring(7)); }
                if (c2.equals("sincartel")) return room != null && room.eventQueue.currentText() == null;
                if (c2.equals("nuestra")) return matchOverlay.active;
                if (c2.equals("ajena")) return !matchOverlay.active;
                if (c2.startsWith("decasa:")) { String d = matchOverlay.matchRoom; return d != null && d.contains(c2.substring(7)); }
                if (c2.equals("sindecasa")) return matchOverlay.matchRoom == null;
                if (c2.startsWith("fotos:")) return matchOverlay.imagesLoaded >= Integer.parseInt(c2.substring(6));
                // Checks the inner part of the own avatar, a fifth of the width in from each edge:
                // the green channel's range must be 12 or less.
                if (c2.equals("mifoto:pareja")) {
                    BufferedImage ff = lobby.ownAvatarImage(); if (ff == null) return false;
                    int lo = 255, hi = 0, mg = ff.getWidth()/5;
                    for (int y = mg; y < ff.getHeight()-mg; y++) for (int x = mg; x < ff.getWidth()-mg; x++) {
                        int g = (ff.getRGB(x,y) >> 8) & 0xff; lo = Math.min(lo, g); hi = Math.max(hi, g); }
                    return (hi - lo) <= 12;
                }
                if (c2.startsWith("emojismandados:")) return emojiUses == Integer.parseInt(c2.substring(15));
                if (c2.startsWith("rueda:")) return emojiPicker.getWheel().size() == Integer.parseInt(c2.substring(6));
                if (c2.startsWith("emojielegido:")) { EmojiStore.EmojiEntry e = emojiPicker.getCurrent(); return e != null && e.code.equals(c2.substring(13)); }
                if (c2.startsWith("conemoji:")) { Player pl = findPlayer(c2.substring(9)); int em = pl == null ? -1 : EmojiStore.decode(pl.avatar);
                    return em >= 0 && emojiPicker.getImage(em) != null && matchRenderer.emojiCount > 0; }
                if (c2.startsWith("sinemoji:")) { Player pl = findPlayer(c2.substring(9)); return pl != null && EmojiStore.decode(pl.avatar) < 0; }
                // "confoto" means a photo was found by the player's nick.
                // "sinfoto" is its exact opposite for a player who exists.
                if (c2.startsWith("confoto:")) { Player pl = findPlayer(c2.substring(8)); return pl != null && matchOverlay.getCachedImage(pl.name) != null; }
                if (c2.startsWith("sinfoto:")) { Player pl = findPlayer(c2.substring(8)); return pl != null && matchOverlay.getCachedImage(pl.name) == null; }
                if (c2.startsWith("clase:")) {
                    String[] kv = c2.substring(6).split(":", 2);
                    // Tipo de línea de chat: 1 nota, 2 resaltado, 3 anuncio, 0 el resto.
                    int tg = "nota".equals(kv[0]) ? 1 : "resaltado".equals(kv[0]) ? 2
                            : "anuncio".equals(kv[0]) ? 3 : 0;
                    if (room == null) return false;
                    for (ChatBox.ChatLine ln : room.messages())
                        if (ln.type == tg && ln.text.contains(kv[1])) return true; return false; }
                if (c2.startsWith("estadisticas:")) return room != null
                        && room.inputLog.describe().contains(c2.substring(13));
                if (c2.startsWith("sinestadisticas:")) return room != null
                        && !room.inputLog.describe().contains(c2.substring(16));
                if (c2.startsWith("altochat:")) return chatInput.currentHeight() == Integer.parseInt(c2.substring(9));
                if (c2.equals("escribiendo")) return chatInput.active;
                if (c2.equals("sinescribir")) return !chatInput.active;
                if (c2.startsWith("escrito:")) return chatInput.input.toString().trim().equals(c2.substring(8).trim());
                if (c2.startsWith("largoescrito:")) return chatInput.input.length() == Integer.parseInt(c2.substring(13));
                if (c2.startsWith("reloj:")) return currentMatch != null && currentMatch.match != null && currentMatch.match.elapsedTime >= Double.parseDouble(c2.substring(6));
                if (c2.startsWith("sugerido:")) { List<String> s = chatInput.getSuggestionLabels(); return s != null && s.contains(c2.substring(9)); }
                if (c2.equals("sinsugeridos")) return chatInput.getSuggestionLabels() == null;
                if (c2.equals("corrido")) return chatInput.getScrollOffset() > 0;
                if (c2.equals("sincorrer")) return chatInput.getScrollOffset() == 0;
                if (c2.startsWith("mensajes:")) return chatInput.visibleCount == Integer.parseInt(c2.substring(9));
                if (c2.startsWith("globito:")) { Player pl = findPlayer(c2.substring(8));
                    return pl != null && room != null && room.activePlayerIds.contains(pl.id); }
                if (c2.startsWith("singlobito:")) { Player pl = findPlayer(c2.substring(11));
                    return pl != null && room != null && !room.activePlayerIds.contains(pl.id); }
                if (c2.startsWith("cuadro:")) return prompt.name().equalsIgnoreCase(c2.substring(7));
                if (c2.startsWith("archivo:")) return Files.exists(Paths.get(c2.substring(8)));
                if (c2.startsWith("exacta:")) return renderer.hitboxes.containsKey(c2.substring(7));
                if (c2.startsWith("sinexacta:")) return !renderer.hitboxes.containsKey(c2.substring(10));
                if (c2.startsWith("zona:")) return findKeyList(c2.substring(5)) != null;
                if (c2.startsWith("sinzona:")) return findKeyList(c2.substring(8)) == null;
                if (c2.startsWith("cancha:")) return currentMatch != null && currentMatch.stadium != null
                        && currentMatch.stadium.name.toLowerCase().contains(c2.substring(7).toLowerCase());
                if (c2.equals("sinayuda")) return renderer.shownTooltipText == null;
                if (c2.startsWith("ayuda:")) {
                    String a = renderer.shownTooltipText;
                    return a != null && (a + " · " + renderer.shownTooltipTitle).toLowerCase().contains(c2.substring(6).toLowerCase()); }
                if (c2.equals("mano")) return cursorActual == Cursor.HAND_CURSOR;
                if (c2.equals("detexto")) return cursorActual == Cursor.TEXT_CURSOR;
                if (c2.equals("sinmano")) return cursorActual == Cursor.DEFAULT_CURSOR;
                switch (c2) {
                    case "DOS": return guestRoom != null && guestRoom.state == RemoteRoom.RoomState.ADENTRO && drawState != null;
                    case "SINDOS": return guestRoom == null;
                    case "PARTIDA": return splitFrames > 0 && drawState != null;
                    case "SINPARTIDO": return currentMatch != null && currentMatch.match == null;
                    case "PARTIDO": return currentMatch != null && currentMatch.match != null;
                    case "DESTRABADOS": return currentMatch != null && !currentMatch.locked;
                    case "TRABADOS": return currentMatch != null && currentMatch.locked;
                    case "ADENTRO": return room != null && room.state == RemoteRoom.RoomState.ADENTRO && currentMatch != null;
                    case "AFUERA": return room != null && room.state == RemoteRoom.RoomState.AFUERA;
                    case "INICIO": return screen == Screen.INICIO && prompt == Dialog.NADA;
                    case "LISTA": return screen == Screen.LISTA && prompt == Dialog.NADA;
                    case "SALAS": return screen == Screen.LISTA && !roomList.loading && !roomList.rooms.isEmpty();
                    case "ENTRENAMIENTO": return screen == Screen.ENTRENAMIENTO && !game.isActive();
                    case "ENTRENANDO": return screen == Screen.ENTRENAMIENTO && game.isActive();
                    case "IA": return screen == Screen.ENTRENAMIENTO && !game.isActive() && game.aiLearningMode;
                    case "IAJUGANDO": return screen == Screen.ENTRENAMIENTO && game.isActive() && game.phase == TrainingScreen.Mode.IA;
                    case "TIROS": return screen == Screen.ENTRENAMIENTO && !game.isActive() && game.armed && !game.finished;
                    case "CIRCUITOS": return screen == Screen.ENTRENAMIENTO && !game.isActive() && game.circuitMode && game.chainLength == 0;
                    case "TOPCIRCUITO": return screen == Screen.ENTRENAMIENTO && !game.isActive() && game.chainLength > 0;
                    case "JUGADAS": return screen == Screen.ENTRENAMIENTO && !game.isActive() && game.playActive && game.cooldown == 0;
                    case "TOPJUGADA": return screen == Screen.ENTRENAMIENTO && !game.isActive() && game.cooldown > 0;
                    case "ESTADISTICAS": return screen == Screen.ENTRENAMIENTO && !game.isActive() && game.finished;
                    default: break;
                }
                throw new IllegalArgumentException("guion: no sé esperar «" + c2 + "»");
            }
            // "sono:x=N" pide al menos N sonidos de x; "sinsonar:x", ninguno.
            boolean si = c2.startsWith("sono:");
            // "sono:gol=2" needs at least 2 goal sounds; "sinsonar:casa" needs zero home goals. An
            // unknown name gives -1, so both forms are false.
            String[] kv = c2.substring(c2.indexOf(':') + 1).split("=");
            int minimo = kv.length > 1 ? Integer.parseInt(kv[1]) : 1;
            int i = Arrays.asList("chat", "resaltado", "patada", "gol", "entra", "sale").indexOf(kv[0]);
            int real = i >= 0 ? audio.effectCounts[i] : ("casa".equals(kv[0]) ? audio.homeGoals : -1);
            if (si) return real >= minimo;
            return real == 0;
        }


        Condition(String[] lines) {
            this.lines = lines;
        }

        /**
         * Prints the step, moves to the next and resets the step timer and drag phase.
         */
        private void markDone(String line) {
            System.out.println("[guion] ✓ " + line);
            index++;
            lastStamp = -1;
            cursor = 0;
        }

        /**
         * Tries the current step once per drawn frame; elapsed counts from when the step began.
         */
        void advance(long now) throws Exception {

            if (index >= lines.length) return;
            if (lastStamp < 0) lastStamp = now;
            long elapsed = (now - lastStamp) / 1_000_000;

            String line = lines[index].trim();
            // An empty step is skipped.
            if (line.isEmpty()) {
                index++;
                lastStamp = -1;
                return;
            }

            int colon = line.indexOf(':');
            String cmd = colon < 0 ? line : line.substring(0, colon);
            String arg = colon < 0 ? "" : line.substring(colon + 1);

            boolean done;
            switch (cmd) {
                case "espera" -> { //espera:500 → pausa en milisegundos (no vence por tiempo)
                    done = elapsed >= Long.parseLong(arg);
                    if (!done) return;
                }
                case "toca" -> { //toca:control → clic en el control

                    int[] r = findKeyList(arg);
                    // Clicks wait 120 ms into the step so the screen has settled.
                    if (r != null && elapsed >= 120) {
                        renderer.setPointer(r[0] + r[2] / 2, r[1] + r[3] / 2, false);
                        done = true;
                    } else {
                        done = false;
                    }
                }
                case "marca" -> { //marca:nombre → guarda la posición actual del jugador llamado así

                    // The mark is taken on the loop thread through the tasks queue.
                    tasks.add(() -> {
                        Player r = findPlayer(arg);
                        if (r == null || r.body == null) return;
                        positions.put(arg.toLowerCase(), new double[]{r.body.x, r.body.y});
                    });
                    done = true;
                }
                case "hasta" -> //hasta:condición → espera hasta que se cumpla
                        done = matchesCondition(arg);
                case "repeticion" ->
                        done = background.tryStartUnconditional();
                case "teclaReal" -> { //teclaReal:tecla → la manda al lienzo como una pulsación real
                    int code = keyCode(arg);
                    Canvas target = canvas;
                    SwingUtilities.invokeLater(() -> target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED,
                            System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
                    done = true;
                }
                case "fin" -> {
                    running = false;
                    done = true;
                }
                case "escribe" -> { //escribe:texto → tipea el texto letra por letra

                    for (char c : arg.toCharArray()) eventosTeclado.add(new int[]{1, c});
                    done = true;
                }
                case "cartel" -> {
                    matchOverlay.showGoalBanner(Team.ROJO, 1, 0);
                    done = true;
                }
                case "cuadro" -> { //cuadro:ruta.png → vuelca lo pintado

                    if (buffer != null) ImageIO.write(buffer, "png", new File(arg));
                    done = buffer != null;
                }
                case "memoria" -> { //memoria:etiqueta → memoria usada (con GC forzado) por la consola


                    Runtime rt = Runtime.getRuntime();
                    System.gc();
                    System.gc();
                    System.out.println("[memoria] " + arg + ": "
                            + Math.round((rt.totalMemory() - rt.freeMemory()) / 1048576d) + " MB");
                    done = true;
                }
                case "sueltadedo" -> { //sueltadedo:n → levanta ese dedo

                    int finger = Integer.parseInt(arg);
                    TouchOverlay.onPointerUp(finger);
                    activeFingers.remove(finger);
                    done = true;
                }
                case "tecla" -> { //tecla:tecla

                    eventosTeclado.add(new int[]{0, keyCode(arg)});
                    done = true;
                }
                case "repite" -> { //repite:tecla → tecla con repetición

                    eventosTeclado.add(new int[]{0, keyCode(arg), 1});
                    done = true;
                }
                case "sube" -> { //sube:tecla → suelta la tecla mantenida

                    activeKeys.remove(arg);
                    done = true;
                }
                case "dedo" -> { //dedo:n=control[+dx,+dy] → apoya o mueve ese dedo

                    int eq = arg.indexOf('=');
                    int finger = Integer.parseInt(arg.substring(0, eq));
                    Matcher m = Pattern.compile(
                                    "^(.*?)(?:([+-]\\d+),([+-]\\d+))?$")
                            .matcher(arg.substring(eq + 1));
                    if (!m.matches()) throw new IllegalArgumentException("guion: no entiendo «" + line + "»");
                    int[] r = findKeyList(m.group(1));
                    done = true;
                    if (r == null || elapsed < 120) {
                        done = false;
                        break;
                    }
                    float x = renderer.clickX + r[0] + r[2] / 2f
                            + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", "")));
                    float y = renderer.clickY + r[1] + r[3] / 2f
                            + (m.group(3) == null ? 0 : Integer.parseInt(m.group(3).replace("+", "")));

                    if (activeFingers.contains(finger)) {
                        TouchOverlay.onPointerMove(finger, x, y);
                    } else if (TouchOverlay.onPointerDown(finger, x, y)) {
                        activeFingers.add(finger);
                    } else {
                        System.out.println("[guion] (ese dedo no cayó en ningún control)");
                    }
                }
                case "arrastra" -> { //arrastra:desde>hasta, o desde>dx,dy relativo al centro de «desde»

                    int sep = arg.indexOf('>');
                    int[] a = findKeyList(arg.substring(0, sep));
                    String to = arg.substring(sep + 1);
                    int[] b = to.matches("[+-]?\\d+,[+-]?\\d+")
                            ? (a == null ? null : new int[]{
                            a[0] + a[2] / 2 + Integer.parseInt(to.split(",")[0].replace("+", "")),
                            a[1] + a[3] / 2 + Integer.parseInt(to.split(",")[1].replace("+", "")), 0, 0})
                            : findKeyList(to);
                    // Tres fases: apretar en el origen, mover al destino, soltar
                    if (cursor == 0 && a != null && elapsed >= 120) {
                        renderer.hoverX = renderer.mouseX = a[0] + a[2] / 2;
                        renderer.hoverY = renderer.mouseY = a[1] + a[3] / 2;
                        renderer.mousePressed = true;
                        cursor = 1;
                        phaseStart = elapsed;
                        done = false;
                    } else if (cursor == 1 && b != null && elapsed >= phaseStart + 150) {
                        renderer.mouseX = b[0] + b[2] / 2;
                        renderer.mouseY = b[1] + b[3] / 2;
                        cursor = 2;
                        phaseStart = elapsed;
                        done = false;
                    } else if (cursor == 2 && elapsed >= phaseStart + 150) {
                        renderer.mousePressed = false;
                        renderer.setPointerEvent(renderer.mouseX, renderer.mouseY, false, renderer.hoverX, renderer.hoverY);
                        done = true;
                    } else {
                        done = false;
                    }
                }
                case "aprieta" -> { //aprieta:tecla → la asigna en la ventana de ajustes, si está esperando una
                    tasks.add(() -> {
                        if (prompt == Dialog.AJUSTES && settingsPanel.pendingBinding != null) settingsPanel.bindKey(arg);
                    });
                    done = true;
                }
                case "baja" -> { //baja:tecla → la deja apretada

                    activeKeys.add(arg);
                    done = true;
                }
                case "carga" -> { //carga:ruta → carga esa cancha


                    Path p = Paths.get(arg);
                    tasks.add(() -> loadStadium(p));
                    done = true;
                }
                case "mueve" -> { //mueve:control → lleva el puntero encima

                    int[] r = findKeyList(arg);
                    if (r != null) {
                        renderer.mouseX = r[0] + r[2] / 2;
                        renderer.mouseY = r[1] + r[3] / 2;
                        done = true;
                    } else {
                        done = false;
                    }
                }
                case "rueda" -> { //rueda:control=tildas → gira la rueda del mouse sobre el control

                    int eq = arg.lastIndexOf('=');
                    int[] r = findKeyList(arg.substring(0, eq));
                    if (r != null && elapsed >= 120) {
                        renderer.mouseX = r[0] + r[2] / 2;
                        renderer.mouseY = r[1] + r[3] / 2;
                        renderer.addWheelDelta(Integer.parseInt(arg.substring(eq + 1)));
                        done = true;
                    } else {
                        done = false;
                    }
                }
                case "derecho" -> { //derecho:control → clic derecho

                    int[] r = findKeyList(arg);
                    if (r != null && elapsed >= 120) {
                        renderer.setPointerPosition(r[0] + r[2] / 2, r[1] + r[3] / 2);
                        done = true;
                    } else {
                        done = false;
                    }
                }
                case "doble" -> { //doble:control → doble clic

                    int[] r = findKeyList(arg);
                    if (r != null && elapsed >= 120) {
                        renderer.setPointer(r[0] + r[2] / 2, r[1] + r[3] / 2, true);
                        done = true;
                    } else {
                        done = false;
                    }
                }
                case "borra" -> { //borra:n → n retrocesos

                    int n = Integer.parseInt(arg);
                    while (n-- > 0) eventosTeclado.add(new int[]{0, KeyEvent.VK_BACK_SPACE});
                    done = true;
                }
                case "foto" -> { //foto:ruta

                    saveScreenshot(arg, screenSize().width, screenSize().height);
                    done = true;
                }
                case "entra" -> { //entra:sala

                    bookmarked = false;
                    enterRoom(arg, null);
                    done = true;
                }
                default -> throw new IllegalArgumentException("guion: no entiendo «" + line + "»");
            }

            // A step not done after 25 seconds cuts the script and lists the visible hitboxes.
            if (done) {
                markDone(line);
            } else if (elapsed > 25_000) {
                // Paso vencido: se corta el guion y se cierra
                System.out.println("[guion] ✗ no se llegó a: " + line + "   (a la vista: "
                        + String.join(" | ", renderer.hitboxes.keySet()) + ")"
                        + (line.contains("encabezados:") ? " · encabezados armados: "
                        + (matchRenderer == null ? "?" : matchRenderer.headerCount) : ""));
                cortado = true;
                running = false;
            }
        }
    }

    private long quitPickStart;
    private boolean switchedOn;
    private String statusText;
    private long modalOpenTime;
    private boolean resized;

    private double zoom;
    private String roomName;
    private long lastPaint;
    private boolean fullscreen;

    /** Los dígitos en la sala: 0 a 7 mandan ese emoji de la rueda; -1 vuelve al avatar propio. */
    private void selectSlot(int slot) {
        // -1 restores the own avatar; 0 to 7 send that emoji if it exists.
        if (slot < 0) {
            idleSince = 0;
            if (room != null) room.setAvatar(loadAvatar());
            return;
        }
        if (slot < emojiPicker.getWheel().size()) setEmojiIndex(slot);
    }

    /** Lo que quedó del entrenamiento para el próximo paso, en ms, y esa parte de un paso (para dibujar). */
    private double trainingMs, trainingDelta;

    /** Adelanta el entrenamiento el tiempo pasado, en pasos de la física de 60 por segundo. */
    private void avanzarEntrenamiento(TrainingScreen t, double ms, int keys) {
        // Like the local match, a long stall runs at most 250 ms of steps.
        trainingMs += Math.min(ms, 250);
        // With a step of 16.67 ms, 40 ms runs two ticks and leaves 6.67 ms, a trainingDelta of 0.4
        // for drawing.
        while (trainingMs >= TrainingScreen.frameMillis) {
            t.tick(keys);
            trainingMs -= TrainingScreen.frameMillis;
        }
        trainingDelta = trainingMs / TrainingScreen.frameMillis;
    }

    /** El nombre lo va a pedir la portada, la presentación o la pantalla de acceso. */
    private boolean esperandoNombre() {
        return coverRenderer != null || coverState != null || canJoinRoom();
    }

    /** Con la sesión iniciada se arranca en la pantalla de inicio; sin ella, en la lista. */
    private boolean empiezaEnInicio() {
        return isLoggedIn();
    }

    /** La portada («Tocá cualquier botón»), según los ajustes. */
    private boolean usaVistaAnimada() {
        return settings.getBoolean("nh_portada", true);
    }

    /** La presentación con el escudo, después de la portada, según los ajustes. */
    private boolean usaPresentacion() {
        return settings.getBoolean("nh_presentacion", true);
    }

    /** Pone la portada; con una imagen, se cierra sobre lo que se veía. */
    private void crearVistaAnimada(BufferedImage anterior) {
        // A new cover with its own intro theme; with an image it closes over what was shown.
        TitleScreen portada = new TitleScreen(renderer, new SplashRenderer(renderer));
        portada.previousFrame = anterior;
        coverRenderer = portada;
        coverStart = 0L;
        cerrado = false;
        chatClosed = false;
        // Sized to the canvas when it exists.
        if (canvas != null) portada.resize(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()));
    }

    /** Los ajustes que cambian el dibujo, en una línea para el registro. */
    private String resumenAjustes() {
        return "cuadros " + settings.getInt("nh_fps", 0) + " \u00b7 resoluci\u00f3n " + settings.getDouble("nh_resolucion", 1.0)
                + " \u00b7 modo " + settings.getString("nh_modo", "barra")
                + " \u00b7 suavizado " + (settings.getBoolean("nh_suavizado", true) ? "s\u00ed" : "no")
                + " \u00b7 liviano " + (settings.getBoolean("nh_liviano", false) ? "s\u00ed" : "no");
    }

    /** Sale del editor de los controles táctiles y guarda cómo quedaron. */
    private void leaveArena() {
        arenaMode = false;
        if (arena != null) settings.setValue("nh_controles", arena.serialize());
    }

    /** En la portada cualquier tecla sirve, menos las que solo acompañan a otra. */
    private static boolean isGameKey(int keyCode) {
        // Modifiers and lock keys do not count as a press on the cover.
        return switch (keyCode) {
            case KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_ALT_GRAPH, KeyEvent.VK_META,
                 KeyEvent.VK_WINDOWS, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_NUM_LOCK, KeyEvent.VK_UNDEFINED -> false;
            default -> true;
        };
    }

    /** Lo que va alrededor del juego según "nh_modo": 0 nada, 1 la barra al costado, 2 la barra y el marco. */
    private int adSlotFor(int width) {
        // "no" gives 0, "marco" 2, and "barra" or any other value 1.
        String modo = settings.getString("nh_modo", "barra");
        return "no".equals(modo) ? 0 : "marco".equals(modo) ? 2 : 1;
    }

    /** Copia de la imagen del marco guardada el rectángulo dado. */
    private void drawCover(Graphics2D g, int x, int y, int w, int h) {
        // Copies the same rectangle from the cached frame image; nothing is drawn without it or
        // for an empty rectangle.
        if (avatarImage == null || w <= 0 || h <= 0) return;
        g.drawImage(avatarImage, x, y, x + w, y + h, x, y, x + w, y + h, null);
    }

    /** Cierra la sesión: sale de la sala si está en una y vuelve a la lista (o a la portada). */
    private void onLogout() {
        // Sign-out leaves any room, returns to the list and shows the cover again if enabled.
        lobby.signOut();
        if (room != null) resetToLobby();
        screen = Screen.LISTA;
        previousScreen = Screen.LISTA;
        if (usaVistaAnimada()) crearVistaAnimada(null);
    }

    /** Lo elegido en el menú de arriba de la pantalla de inicio. */
    private void handleMenuAction(HomeScreen.MenuAction action) {
        switch (action) {
            case JUGAR -> screen = Screen.INICIO;
            case SALAS -> {
                screen = Screen.LISTA;
                roomList.refresh();
            }
            case TIENDA -> lobby.openTab(MainMenuRenderer.TAB_STORE);
            case CONFIGURACION -> lobby.openTab(MainMenuRenderer.TAB_PERFORMANCE);
            case CUENTA -> lobby.openTab(MainMenuRenderer.TAB_ACCOUNT);
            case NOVEDADES -> lobby.openTab(MainMenuRenderer.TAB_NEWS);
            case NOVEDAD -> lobby.showNewsItem(homeScreen.noveltyId);
            case AMIGOS -> lobby.openMenu();
            case BUSCAR -> {
                // BUSCAR starts a search, or cancels the one running.
                if (session.queue != null) session.cancelSearch();
                else session.startSearch(homeScreen.selectedFormat());
            }
            case ACTUALIZAR -> {
                // The program closes only when a restart with the new version is under way.
                if (AutoUpdater.restartWithNewVersion()) running = false;
            }
            case ENTRENAMIENTO -> screen = Screen.ENTRENAMIENTO;
            // With the cover on, closing goes back to it; without it, the program ends.
            case CERRAR -> {
                if (usaVistaAnimada()) crearVistaAnimada(null);
                else running = false;
            }
            default -> {}
        }
    }

    /** Lo que el panel de ajustes y la cuenta (MainMenuRenderer) le piden a la ventana. */
    static final class OyenteSala implements MainMenuRenderer.GameSession {

        private final Ventana window;

        OyenteSala(Ventana window) {
            this.window = window;
        }

        /** La cámara: el panel la lista corrida en uno. */
        @Override public int getCameraMode() { return window.matchRenderer.cameraMode; }

        @Override public void setCameraMode(int mode) { window.setCameraMode(mode); }

        /** Un ajuste cambió: se vuelven a aplicar todos. */
        @Override public void reconnect() { window.applySettings(); }

        @Override public void connectTo(String url) { window.openBrowser(url); }

        @Override public void joinRoom(String url) { window.enterRoom(RoomList.parse(url), null); }

        @Override public void pickFile(Consumer<Path> consumer) {
            window.openFileDialog("Elegir una imagen", "*.png;*.jpg;*.jpeg;*.webp", false, null, consumer);
        }

        /** «Cambiar las teclas»: el cuadro de ajustes con las teclas. */
        @Override public void changeKeyBindings() { window.prompt = Dialog.AJUSTES; }

        /** Como F11: se pide y el bucle lo hace. */
        @Override public void setFullscreen(boolean fullscreen) { window.accionPendiente = fullscreen ? 1 : 0; }

        @Override public boolean isFullscreen() { return window.compact; }

        @Override public int getRefreshRate() { return window.hzMonitor; }

        @Override public int getFrameSkip() { return window.ritmoActual; }

        /** El nombre con que se entró (con cuenta, de invitado o en la red local) queda como el propio. */
        @Override public void setRememberedName(String name, boolean withAccount) {
            // The remembered name also ends the login request; it is saved outside test mode.
            window.nickname = name;
            window.coverShown = false;
            if (!window.debug) saveNick(name);
        }

        /** Nadie la pide. */
        @Override public String getLocalIp() { return null; }

        @Override public boolean isConnected() { return window.room != null; }

        @Override public void signOut() { window.onLogout(); }

        @Override public boolean isLoggedIn() { return window.isLoggedIn(); }

        /** SALAS en el menú de arriba: la lista de salas. */
        @Override public void showRoomList() { window.handleMenuAction(HomeScreen.MenuAction.SALAS); }

        /** «Acomodar los controles»: el editor de los controles táctiles. */
        @Override public void openControlsDialog() { window.arenaMode = window.arena != null; }

        /** Una cancha que no es gratis se usa sólo si la web la cuenta entre las tuyas (loadouts[8], «cancha»). */
        @Override public boolean isCountryCode(String code) {
            // A code not in the list, or a free stadium, is accepted; a paid one needs the item in
            // loadout 8 of the inventory.
            for (PitchRenderer.StadiumInfo s : window.pitchRenderer.getStadiums()) {
                if (!s.key.equals(code) || s.free) continue;
                NanduWebClient.Inventory inv = window.session.inventory;
                NanduWebClient.Loadout mine = inv == null ? null : inv.loadouts[8];
                return mine != null && mine.items.stream().anyMatch(i -> code.equals(i.key));
            }
            return true;
        }
    }
}
