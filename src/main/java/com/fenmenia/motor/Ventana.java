package com.fenmenia.motor;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JFrame;

public final class Ventana {
    enum Screen { INICIO, LISTA, SALA, ENTRENAMIENTO }
    enum Dialog { NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR, CREAR, TOKEN, CHECK, LINK, AJUSTES, PORLINK }

    private static final String[] MAP_NAMES = {
        "nanduti-futsal-x3", "nanduti-futsal-x4",
        "nanduti-futsal-x5", "nanduti-futsal-x7"
    };
    static final int defaultWidth = 209;
    /**
     * This list is static, so every Ventana instance shares it.
     */
    private static final List<Player> players = new ArrayList<>();
    private static final int frameLimit = 300;
    private static final java.awt.Color darkBlue  = new java.awt.Color(0x16304F);
    private static final java.awt.Color lineColor = new java.awt.Color(0x070F1B);
    private static final java.awt.Color highlightColor= new java.awt.Color(0xe8f1ff);
    // Parámetros de partida leídos de MOTOR_PARTIDA; si faltan se usan valores por defecto
    private static final int[] matchArgs = parseIntList(System.getenv("MOTOR_PARTIDA"));
    /**
     * Values are read by position from MOTOR_PARTIDA: refresh rate, halves, then duration in
     * seconds. Any position that is missing falls back to its default, so a list with one value
     * sets only the refresh rate.
     */
    private static final int REFRESH_HZ = matchArgs.length > 0 ? matchArgs[0] : 3;
    private static final int matchHalves = matchArgs.length > 1 ? matchArgs[1] : 4;
    /**
     * The third value is in seconds. Multiplying by 1000L makes the product a long, so large
     * values do not overflow int. For example, 90 gives 90000 ms. With no third value the default
     * is 60000 ms, which is one minute.
     */
    private static final long matchDurationMs = matchArgs.length > 2 ? matchArgs[2]*1000L : 60_000;
    /**
     * At 60 frames per second each frame lasts about 16.67 ms.
     */
    private static final double FRAME_MILLIS = 1000.0 / 60.0;
    private static final java.awt.Color gradientTopA   = new java.awt.Color(10, 18, 38, 170);
    private static final java.awt.Color colorBarra   = new java.awt.Color(13, 24, 52, 244);
    private static final java.awt.Color activeButton = new java.awt.Color(20, 44, 84, 250);
    private static final java.awt.Color borderColor  = new java.awt.Color(255, 255, 255, 56);
    private static final java.awt.Color accentColor  = new java.awt.Color(56, 182, 255, 190);
    private static final java.awt.Color labelColor   = new java.awt.Color(255, 255, 255, 30);
    private static final java.awt.Color highlightColor2 = new java.awt.Color(0xB7C0D6);
    /**
     * It is indexed by key code, so only codes 0 to 255 fit.
     */
    final boolean[] keysDown = new boolean[256];

    private final Match match = new Match();
    final Camera renderer = new Camera();
    private final GhostOverlayRenderer ghostOverlay = new GhostOverlayRenderer();
    private final Player ownPlayer = new Player("Vos", Team.ROJO);
    private final Player rivalPlayer = new Player("Rival", Team.AZUL);

    private volatile String statusText = null;
    volatile boolean running = true;

    private volatile boolean assetsStarted = false;
    private volatile boolean assetsReady = false;
    private volatile boolean keysInstalled = false;
    private int lastMouseX = -1;

    private int frameCount = 0;
    UiPainter perfOverlay;
    private MenuRenderer menuRenderer;
    private PreferenceStore defaultKeys;
    private SoundEngine inputOverlay;
    NanduWebClient nanduNet;
    SettingsPanel settingsDialog;
    private LobbyRenderer lobbyRenderer;
    private MainMenuRenderer mainMenu;
    private final PerfOverlay perfMeter = new PerfOverlay();
    private final PitchRenderer netDebugOverlay = new PitchRenderer();
    private volatile boolean cycleRequested = false;
    /**
     * The map is replaced as a whole through this volatile field, so readers see either the old
     * map or the new one.
     */
    private volatile Map<String,String> appSettings = PreferenceStore.defaultKeys();
    final Set<String> mobChatLabels = ConcurrentHashMap.newKeySet();
    final String[] mobCornerText = new String[1024];
    private boolean fift1;
    final BuildFlags mobPortraits;
    private boolean liftTriggered;
    private boolean devGlidePrimed;
    boolean devGlide;
    private long joystickDeadline = -1;
    private long spawnCooldownUntil = -1;
    private boolean mobSlideBlocked;
    private final Set<Integer> mobGrantedPointers = new HashSet<>();
    private int swipePtrId;
    private double mobCamApplied = 1.0;
    private double keyboardAxisX = 0.0;
    private BufferedImage trailRing;
    private boolean mobTapPending;
    boolean coverShown = false;
    volatile boolean compact;
    volatile int accionPendiente = -1;
    int frameCount3 = 60;
    private int cuadrosUltimos = 0;
    private double cursorY;
    private long lastFrameTime = 0L;
    private final CourtLibrary config2 = new CourtLibrary();

    private JFrame frame;
    private Canvas canvas;
    private String errorMessage;
    private int selectedIndex = 0;
    private final StringBuilder echoBuffer = new StringBuilder();
    private boolean banFlag;
    private volatile boolean dialogOpen;
    /**
     * A concurrent queue, so work can be posted from other threads without locking.
     */
    final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    LinkUtil rooms;
    private LanSession.LanRoom lanRoom;
    private IdentityKey localProfile;
    /**
     * The list screen is both the starting screen and the default screen to return to.
     */
    Screen screen = Screen.LISTA;
    private Screen returnScreen = Screen.LISTA;
    private HomeScreen home;
    private TrainingScreen training;
    Dialog dialog = Dialog.NADA;
    private RemoteRoom remoteRoom;
    private RemoteRoom pendingRemote;
    private IdentityKey remoteProfile;
    private final Camera mobPovCamera = new Camera();
    final GamepadReader mobDrawer = new GamepadReader();
    private final BufferedImage[] mobControlSeats = new BufferedImage[2];
    private volatile RemoteRoom.Snapshot mobSkyDraw;
    private boolean mobSkySolid;
    private boolean skyMobBar;
    private volatile int mobSkyPhase;
    private volatile int currentMobHeldRow;
    private volatile Map<String, String> pendingAvatarKeys = PreferenceStore.defaultKeysPlayer2();
    private boolean mobWebBar;
    String impXMl;
    private String serverUrl;
    private String password;
    private String joinCode;
    private String loadedCancha;
    private String codigoSala;
    private boolean passwordInput;
    private boolean requestClose;
    private boolean chatEditing;
    boolean debug;
    boolean cortado;
    private boolean eraseHeld;
    private final StringBuilder nickBuffer = new StringBuilder();
    private final StringBuilder passwordBuffer = new StringBuilder();
    private ChatBox chatInput;
    private MatchOverlay argsLabel;
    private EmojiStore emotIcons;
    private BallRenderer emotionPicker;
    private Assets assets;
    Config config;
    private int lastDevCam = -1;
    private int leftClamp;
    Cursor2 cursor2;
    private int hitIndex = -1;
    private long typingUntil = 0;
    private long contactUntil = 0;
    private long terrainUntil = 0;
    private boolean mobPadOwned;
    private boolean chatMarchBlocked;
    private int fanSongIdx;
    private boolean hudIdlePhase;
    private final StringBuilder menuNick = new StringBuilder();
    private final StringBuilder menuCode = new StringBuilder();
    private final StringBuilder log = new StringBuilder();
    private int evtSinDisparo = 12;
    private int snapBallPos;
    private boolean pushToChat = true;
    private boolean listenModeOn;
    private boolean deferredSmFull;
    private RoomSession menu;
    private String menuJugadores;
    private boolean menuLoading;
    private long ultimoToqueMision;
    private String destination;
    private GameFrame mainPanel;
    private GameFrame gamePanel;
    private int paddingTop;
    private int lCtrlHeld;
    private int pitchCenterX;
    private int pitchCenterY;
    private double pitchHeight;
    /**
     * A concurrent queue, so goal events can be added from another thread while they are being
     * read.
     */
    final ConcurrentLinkedQueue<int[]> goalEvents = new ConcurrentLinkedQueue<>();
    private final StringBuilder codigoBuffer = new StringBuilder();
    private String codigoIngresado;
    private String tournamentMatchId;
    private String inviteRoomId;
    private String serverRoomId;
    private Integer menuEstado;
    private BufferedImage lobbyCanvas;
    private boolean menuJoinedMission;
    private long pisarCamaraHasta;
    private long weatherAmbientTimer;
    private long soundToneTimer;
    private long guardBallUntil;
    private long kickZoneSeenHalf;
    private final long[] autoGuestKeepalive = new long[3];
    private final LayerCache paintTimer = new LayerCache(true);
    private final LayerCache tickTimer = new LayerCache(false);
    private final LayerCache netTimer = new LayerCache(false);
    private final LayerCache audioTimer = new LayerCache(false);
    private LogWriter logWriter;
    private BufferedImage screenBuffer;
    private int[] pxFrame;
    private boolean canvasReady = LayerCache.layersEnabled;
    private long renderNextAt = -1L;
    private long compactResumeAt = 0;
    private int fotogramas = -1;
    private long lastTick = 0;
    volatile int mode = 1;
    TitleScreen titleScreen;
    private long coverStart;
    boolean closed = false;
    private boolean sfxOn;
    private boolean mobSfxSoftened = false;
    private boolean noListen = false;
    private boolean autoForward = false;
    boolean oneShot = false;
    private boolean kickPending = false;
    private String resultadoAplicado;
    private String savedOwnerId;
    private String savedLocalSide;
    private String matchResult;
    private String oppName;
    private String oppEmail;
    private long pendingKickoffWallMs;
    private long invOverlayUntil;
    private boolean predBypassLogged;
    private boolean tutMobShown;
    private int introRow = 0;
    /**
     * There are two sample rows of 8192 entries each. The matching entry in traceCounts holds how
     * many entries of that row are filled.
     */
    private final double[][] traceSamples = new double[2][8192];
    private final int[] traceCounts = new int[2];
    private GlobalTimer globalTimer;
    private long mobBoostUntil;
    private long staleSkipUntil;
    private boolean fadedInAlready = false;
    private Runnable pendingApply;
    private double introMultiplier;
    /**
     * There are three rows of 4096 samples. introSampleCount keeps one fill count per row.
     */
    private final double[][] introHotspots = new double[3][4096];
    private final int[] introSampleCount = new int[3];
    private boolean introWindDue = false;
    private volatile int cursorActual = 0;

    public Ventana() {
        // This is only created when tactile input is enabled; otherwise it stays null, so readers
        // must check for null.
        mobPortraits = BuildFlags.tactilEnabled ? new BuildFlags() : null;
    }

    public static void main(String[] args) throws Exception {
        // When the updater reports it launched a downloaded copy, this process ends here without
        // reading any arguments.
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
            // A flag that takes a value consumes the next argument only when one exists, so a
            // trailing flag with no value is ignored. A non-numeric --prueba throws
            // NumberFormatException out of main. Unknown arguments are skipped.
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
        // A non-empty MOTOR_NICK overrides --nick. An empty variable leaves the argument value in
        // place.
        String nickEnv = System.getenv("MOTOR_NICK");
        if (nickEnv != null && !nickEnv.isEmpty()) nick = nickEnv;
        // This runs the local game when --local or --cancha is given, or when --prueba is positive
        // and none of --sala, --lista or --guion is set. On this path the nick, country, key and
        // other values are not passed on.
        if (local || cancha != null || (prueba > 0 && sala == null && !lista && guion == null)) {
            new Ventana().run(cancha, prueba);
            return;
        }
        Ventana ventana = new Ventana();
        ventana.destination = donde;
        ventana.iniciar(sala, nick, pais, clave, cartero, prueba, foto, guion, sinLista);
    }

    static String loadCancha(String slug) throws Exception {
        // The classpath resource is checked first. A null stream is allowed in try-with-resources;
        // it is simply not closed.
        try (InputStream in = Ventana.class.getResourceAsStream("/canchas/" + slug + ".hbs")) {
            if (in != null) return new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
        }
        // The directories are relative to the working directory and are tried in this order; the
        // first file found wins.
        for (String dir : new String[]{"mapas", "../mapas", "."}) {
            Path path = Paths.get(dir, slug + ".hbs");
            if (Files.exists(path)) return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        }
        // This is thrown only after the classpath and every directory have been checked.
        throw new IllegalArgumentException("No encuentro la cancha " + slug);
    }
}
