package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Holds the window state, the current room and the optional player 2 in the same room. The screen,
 * dialog and room fields are read and changed together on each tick.
 */
public final class Ventana {

    private static final Color ACENTO;

    final MatchRenderer renderer3 = new MatchRenderer();
    private final GhostOverlayRenderer background = new GhostOverlayRenderer();
    private final Player localPlayer = new Player("Vos", Team.ROJO);

    volatile boolean running = true;
    private volatile boolean loading = false;
    private volatile boolean ready = false;
    private volatile boolean closing = false;
    UiPainter renderer;
    private MenuRenderer assetCache;
    // Configuración persistente entre ejecuciones.
    private SettingsStore settings;
    private SoundEngine audio;
    NanduWebClient session;
    private MainMenuRenderer lobby;
    private volatile boolean cycleRequested;
    final String[] chatLines = new String[1024];
    private boolean chatEnabled;
    private boolean chatOpen;
    boolean ready2;
    private long startTime;
    private boolean started;
    final ConcurrentLinkedQueue<Runnable> tasks;
    RoomList roomList;
    private LanSession.LanRoom audioStream;
    private IdentityKey credentials;
    Screen screen;
    private Screen previousScreen;
    Dialog prompt;
    private RemoteRoom room;
    /** La sala del jugador 2. */
    private RemoteRoom guestRoom;
    /** La identidad del jugador 2, distinta a la del 1. */
    private IdentityKey cursorPainter;
    /** La escena de la mitad del jugador 2. */
    private final MatchRenderer escenaAuxiliar;
    final GamepadReader drawer;
    private final BufferedImage[] sprites;

    private volatile RemoteRoom.Snapshot drawState;
    /** El jugador 2 ya entró y se avisó en el chat. */
    private boolean guestJoined;
    private boolean dirty;
    /** Cuántas veces entró un jugador 2. */
    private volatile int cursorTipo;
    private volatile int frameCount2;
    private volatile Map<String, String> avatarKeys;
    String nickname;
    private String claveSala;
    private String joinRoomName;
    private String lastMatchName;
    private String codigoSala;
    private boolean menuOpen;
    private boolean disconnected;
    private boolean roomEnded;
    boolean bookmarked;
    boolean debug;
    private ChatBox chatBox;
    private MatchOverlay renderer2;
    private AuxPanel auxPanel;
    private int lastWidth;
    private boolean paused;
    // El campo "Crear sala": nombre, contraseña y token.
    private final StringBuilder avatarBuffer;
    private final StringBuilder log;
    private final StringBuilder errorBuilder;
    private int capacity;
    private int activeBuffer;
    private boolean dibujarFondo;
    private boolean dibujarBarra;
    private boolean ballKicked;  // el aviso de copiado
    private String downloadedToken;
    private String destination; // coordenadas de la sala, "lat,lon"
    private GameFrame currentMatch;
    private final StringBuilder linkBuffer;
    private String linkValue;
    private final LayerCache audioRequest;
    private long lastTick;
    private boolean closeRequested;
    /** El código de la sala hosteada y el relé por el que se vuelve a ella. */
    private String currentMatchHost;
    private String currentMatchPlace;

    enum Screen { INICIO, LISTA, SALA, ENTRENAMIENTO }

    enum Dialog { NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR,
                  CREAR, TOKEN, CHECK, LINK, AJUSTES, PORLINK }

    /** Muestra la ventana; con MOTOR_EN_PANTALLA=atras queda sin bordes, sin foco y detrás. */
    private static void showFrame(JFrame frame) {
        boolean behind = "atras".equals(System.getenv("MOTOR_EN_PANTALLA"));
        // Showing the window must not take focus from whatever the user has in front.
        frame.setAutoRequestFocus(false);
        if (behind) {
            // setUndecorated throws on a displayable frame, so it is disposed first. pack makes it
            // displayable again with the new decoration.
            frame.dispose();
            frame.setUndecorated(true);
            frame.setFocusableWindowState(false);
            frame.pack();
        }
        // It is shown off screen so nothing flashes in view. Only the behind mode moves it back to
        // the origin, after toBack.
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
        if (image == null) return;
        List<Image> icons = new ArrayList<>();
        // Every size comes from the one image. With no image the window keeps the platform icon.
        int[] sizes = { 16, 20, 24, 32, 40, 48, 64, 128, 256 };
        for (int size : sizes) {
            icons.add(ImageScaler.scaleCached(image, size));
        }
        frame.setIconImages(icons);
    }

    private static Dimension screenSize() {
        try {
            String env = System.getenv("MOTOR_TAM");
            if (env != null) { // "1280x720"
                String[] p = env.toLowerCase().split("x");
                // A missing part or a non-number throws a RuntimeException and falls to 1280x720.
                // For example "800x" fails on p[1].
                return new Dimension(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
            }
        } catch (RuntimeException ignore) { /* formato inválido: el tamaño por defecto */ }
        return new Dimension(1280, 720);
    }

    // ---- Salas ----

    /** Entra a la sala con ese código; un token vacío se toma como ninguno. */
    private void enterRoom(String roomKey, String authToken) {
        // Any previous room, and with it player 2, is closed before the new one is built.
        leaveRoom();
        RemoteRoom remote = new RemoteRoom();
        remote.clientName = nickname != null ? nickname : "Motor";
        remote.avatar = loadAvatar();
        String tag = getRoomTitle();
        if (tag != null && !tag.isEmpty()) remote.clientTag = tag;
        // The relay is chosen in order and the last match wins: the stored key, then a list entry
        // with that name, then our own hosted room.
        if (claveSala != null && (codigoSala == null || codigoSala.equals(roomKey))) {
            remote.relayUrl = claveSala;
        }
        // Si la sala es de la lista y trae su relé, se entra por él.
        for (RoomList.RoomEntry e : roomList.entries) {
            if (e.link != null && e.name.equals(roomKey)) remote.relayUrl = e.link;
        }
        // Volver a tu propia sala por su relé.
        if (currentMatchPlace != null && roomKey.equals(currentMatchHost)) {
            remote.relayUrl = currentMatchPlace;
        }
        if (debug) System.out.println("[motor] entro a " + roomKey + " por " + remote.relayUrl);
        // An empty token and a null token both send no token.
        remote.authToken = (authToken != null && !authToken.isEmpty()) ? authToken : null;
        remote.signer = credentials;
        if (debug) remote.logSink = System.out::println;
        joinRoomName = roomKey;
        lastMatchName = remote.authToken;
        configureRoom(remote);
        remote.startHandshake(roomKey);
        // This lets player 2 be tried once more for this room. startGuest sets it back to true
        // right away.
        dirty = false;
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
        String mode = settings.getString("nh_control_j" + player, "auto");
        if (mode.startsWith("mando")) {
            try {
                // "mando3" gives 3, and values are clamped to 1..4, so "mando9" gives 4. "mando"
                // alone or "mandox" fails to parse and falls back to the keyboard.
                return Math.max(1, Math.min(4, Integer.parseInt(mode.substring(5))));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        if (mode.equals("teclado")) {
            return 0;
        }
        // "auto": con dos mandos cada jugador usa uno; con uno solo, lo usa el jugador 2.
        int pads = drawer.connectedCount();
        // Any player number other than 1 takes the player 2 branch. Zero pads puts both on the
        // keyboard, one pad goes to player 2, and two or more give pad 1 and pad 2.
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
        // With " 2" appended the name is at most 25 characters.
        if (base.length() > 23) base = base.substring(0, 23);   // deja lugar al «2»
        return base + " 2";
    }

    /** Entra el segundo jugador a la misma sala, con su propia identidad. */
    private void startGuest(String roomKey, RemoteRoom host) {
        // This is set before the identity load, so a failure is not retried on every tick.
        dirty = true;   // ya se intentó: updateGuest no lo vuelve a lanzar
        try {
            if (cursorPainter == null) {
                // Debug mode uses a fresh key each run. Otherwise the key file keeps player 2's
                // identity between runs.
                cursorPainter = debug ? IdentityKey.generate() : IdentityKey.loadOrCreate("llave2.txt");
            }
        } catch (Exception e) {
            host.chatRaw("El jugador 2 no pudo entrar: " + NetErrors.describe(e));
            return;
        }
        RemoteRoom g = new RemoteRoom();
        g.clientName = guestNickname();
        g.clientTag  = host.clientTag;   // la misma etiqueta que el jugador 1
        g.relayUrl   = host.relayUrl;
        g.authToken  = host.authToken;
        g.signer     = cursorPainter;
        if (debug) {
            g.logSink = line -> System.out.println("[jugador 2] " + line);
            System.out.println("[motor] el jugador 2 entra a " + roomKey + " como " + g.clientName);
        }
        guestRoom = g;
        guestJoined = false;
        // The right half is drawn from drawState, so it stays empty until player 2 is inside.
        drawState = null;   // hasta que entre, su mitad no tiene qué dibujar
        g.startHandshake(roomKey);
    }

    /** Apaga la sala del jugador 2 en un hilo aparte. */
    private void stopGuest() {
        // The fields are cleared first, so the tick stops using this room at once.
        RemoteRoom g = guestRoom;
        guestRoom = null;
        drawState = null;
        if (g == null) return;
        NanduWebClient s = session;
        if (s != null) s.setPlayer2Room(null, null);
        // The shutdown runs on a daemon thread so it does not block the tick or keep the process
        // alive.
        Thread t = new Thread(g::shutdown, "saliendo-el-jugador-2");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Lleva el modo doble en cada tick: arranca o apaga al jugador 2 según el ajuste, avisa
     * cuando entra o queda afuera y le manda su entrada.
     */
    private void updateGuest(boolean enSala) {
        if (!isDoubleMode()) {
            if (guestRoom != null) stopGuest();
            return;
        }
        RemoteRoom g = guestRoom;
        if (g == null) {
            // Solo en salas ajenas, y una vez por sala.
            if (!dirty && joinRoomName != null && !(room instanceof RoomHost)) {
                startGuest(joinRoomName, room);
            }
            return;
        }
        if (g.state == RemoteRoom.RoomState.ADENTRO) {
            // The join notice and the counter run once per entry, not on every tick in the room.
            if (!guestJoined) {
                guestJoined = true;
                cursorTipo++;
                NanduWebClient s = session;
                IdentityKey k = cursorPainter;
                if (s != null && k != null && joinRoomName != null) {
                    s.setPlayer2Room(joinRoomName, k.getPublicKeyX());
                }
                room.chatRaw(g.clientName + " (jugador 2) entró a la sala");
            }
            drawState = g.snapshot();
            // When enSala is true player 2 sends 0 instead of its read input.
            g.setTeamMode(enSala ? 0 : guestInputMode());
            return;
        }
        if (g.state == RemoteRoom.RoomState.AFUERA) {
            room.chatRaw("El jugador 2 quedó afuera de la sala"
                    + (g.exitReason != null && !g.exitReason.isEmpty() ? ": " + g.exitReason : ""));
            // After leaving, g becomes null. Because dirty is still true, updateGuest will not
            // rejoin on its own.
            stopGuest();
        }
    }

    /** La entrada del jugador 2: del teclado o del mando que le toca. */
    private int guestInputMode() {
        int control = controlFor(2);
        if (control == 0) {
            return keyboardInput(avatarKeys, null);
        }
        // Control 1..4 maps to gamepad index 0..3.
        return drawer.readInput(control - 1);
    }

    /**
     * Parte la pantalla en dos, una mitad por jugador: cada una se dibuja en su propia imagen y
     * después se pegan lado a lado, con el nombre de cada jugador abajo.
     */
    private void drawSplitView(Graphics2D g, int w, int h, GameFrame state, double tScene, RemoteRoom.Snapshot snap) {
        // With an odd width the right half gets the extra pixel. For example 1281 gives 640 and
        // 641.
        int half = w / 2;
        // This is copied before drawing, so both halves use the same camera for this frame.
        copyStateToGuest();

        escenaAuxiliar.selectedPlayer = guestRoom == null ? -1 : guestRoom.localPlayerId;
        drawPane(g, renderer3, 0, 0,    half,     h, state,       tScene);
        drawPane(g, escenaAuxiliar, 1, half, w - half, h, snap.room, snap.fraction);

        // La línea que separa las dos mitades.
        g.setColor(new Color(0x0B1A33));
        // The 4 px bar is centred on the seam: 2 px over each half.
        g.fillRect(half - 2, 0, 4, h);
        renderer3.drawOverlayFrame(g, w, h, state);
        UiPainter.setAntialiasing(g);
        String nick1 = nickname != null ? nickname : "Motor";
        String nick2 = guestRoom == null ? "" : guestRoom.clientName;
        String[] nombres = { "1 \u00b7 " + nick1, "2 \u00b7 " + nick2 };
        Font font = renderer.getScaledFont(2, 12.0);
        for (int jugador = 0; jugador < 2; jugador++) {
            int x0 = jugador == 0 ? 0 : half;
            int x  = x0 + 12;
            int w1 = renderer.measureText(g, font, nombres[jugador]) + 20;
            int y  = h - renderer3.bottomMargin - 34;
            g.setColor(new Color(11, 26, 51, 200));
            g.fillRoundRect(x, y, w1, 24, 24, 24);
            g.setColor(Color.WHITE);
            renderer.drawText(g, font, nombres[jugador], x + 10, UiPainter.centerTextY(g, font, y, 24));
            // Cada mitad es una zona que se puede apretar.
            renderer.recordHitbox("mitad:" + (jugador + 1), x0, 0, jugador == 0 ? half : w - half, h);
        }

        frameCount2++;
    }

    /** Vuelca la escena de una mitad en su imagen y la pega donde le toca. */
    private void drawPane(Graphics2D g, MatchRenderer scene, int i, int x, int ancho, int h,
                                 GameFrame st, double ts) {
        BufferedImage img = sprites[i];
        // The image is only reallocated when the pane size changes. The sizes are kept at least 1
        // because BufferedImage rejects zero sizes.
        if (img == null || img.getWidth() != ancho || img.getHeight() != h) {
            sprites[i] = img = new BufferedImage(Math.max(1, ancho), Math.max(1, h),
                    BufferedImage.TYPE_INT_RGB);
        }
        // The cast holds because the images made here are TYPE_INT_RGB.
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
            scene.paneActive = true;
            scene.renderScene(gi, ancho, h, st, ts);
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
        ImageSupport.afterWrite(img);
        g.drawImage(img, x, 0, null);
    }

    /** Copia a la escena del jugador 2 la cámara y los efectos del jugador 1. */
    private void copyStateToGuest() {
        MatchRenderer src = renderer3;
        MatchRenderer dst = escenaAuxiliar;
        dst.cameraX = src.cameraX;
        dst.cameraY = src.cameraY;
        dst.zoom = src.zoom;
        dst.rotation = src.rotation;
        dst.focusX = src.focusX;
        dst.focusY = src.focusY;
        dst.followBall = src.followBall;
        dst.showNames = src.showNames;
        dst.showGrid = src.showGrid;
        dst.showTrail = src.showTrail;
        dst.lineWidth = src.lineWidth;
        dst.trailAlpha = src.trailAlpha;
        dst.cameraSmoothing = src.cameraSmoothing;
        dst.cameraOffset = src.cameraOffset;
        dst.shake.amount = src.shake.amount;
        dst.tint = src.tint;
        dst.brightness = src.brightness;
        dst.bottomMargin = src.bottomMargin;
        dst.gamma = src.gamma;
        dst.vignette = src.vignette;
        dst.glow = src.glow;
        dst.blurRadius = src.blurRadius;
        dst.grain = src.grain;
        dst.scanlines = src.scanlines;
        dst.chromatic = src.chromatic;
        dst.overlayAlpha = src.overlayAlpha;
        dst.ghost.overlayState = src.ghost.overlayState;
        dst.ghost.lastTrack = src.ghost.lastTrack;
        dst.ghost.lastWidth = src.ghost.lastWidth;
        dst.layerTuning.tuning = src.layerTuning.tuning;
        dst.exposure = src.exposure;
    }

    /** Deja lista una sala recién creada o unida: paneles, sonidos y conexiones entre piezas. */
    private void configureRoom(RemoteRoom r) {
        r.addMessage(new ChatBox.ChatLine("Controls:\nMove: WASD or Arrows\nKick: X, Space, Ctrl, Shift, Numpad 0\nView: Numbers 1 to 4", 4));
        int extra = loadExtrapolation();
        // A value of 0 means no offset and no chat line.
        if (extra != 0) {
            r.setOffset(extra);
            r.chatRaw("Extrapolation set to " + extra + " msec");
        }
        room = r;
        r.uiListener = audio;
        r.matchListener = renderer3.ghost;
        currentMatch = null;
        disconnected = false;
        roomEnded = false;
        menuOpen = false;
        paused = false;
        chatBox.clear();
        prompt = Dialog.NADA;
        // The screen to return to is not overwritten when going from one room straight into
        // another.
        if (screen != Screen.SALA) previousScreen = screen;
        screen = Screen.SALA;
        renderer3.followBall = r.eventQueue;
        renderer3.showNames = r.activePlayerIds;
        r.botController = renderer2;
        background.reset();
        r.hookListener = background;
        // Una sala propia no tiene código todavía.
        String code = r instanceof RoomHost ? null : joinRoomName;
        // The link is hidden only when the list is local-only and MOTOR_WEB is not set.
        boolean showLink = !(roomList.localOnly && System.getenv("MOTOR_WEB") == null);
        renderer2.setRoomCode(code, showLink);
        renderer3.overlayTitle = null;
        renderer3.overlaySubtitle = null;
        renderer3.exposure = null;
        renderer3.overlayText = "";
    }

    /** Borrador limpio del formulario de crear sala. */
    private void resetRoomDraft() {
        avatarBuffer.setLength(0);
        avatarBuffer.append(nickname != null ? nickname : "Motor").append("'s room");
        log.setLength(0);
        errorBuilder.setLength(0);
        // The defaults are 12 players and listed.
        capacity = 12;
        dibujarFondo = true;
        activeBuffer = 0;
        dibujarBarra = false;
        downloadedToken = null;
        prompt = Dialog.CREAR;
    }

    /** Crea la sala con los datos del formulario y entra a ella. */
    private void createRoom() {
        String name = avatarBuffer.toString();
        // An empty name does nothing and keeps the current room, because leaveRoom comes after
        // this check.
        if (name.isEmpty()) return;
        leaveRoom();
        RoomHost host = new RoomHost();
        host.clientName = nickname != null ? nickname : "Motor";
        host.avatar = loadAvatar();
        String roomTag = getRoomTitle();
        if (roomTag != null && !roomTag.isEmpty()) {
            host.clientTag = roomTag;
        }
        host.roomName = name;
        // An empty password field means no password.
        host.password2 = log.length() == 0 ? null : log.toString(); // vacío = sin contraseña
        host.maxPlayers = capacity;
        host.listed = dibujarFondo;
        // Las coordenadas por defecto de la lista; destination, si es válido, las reemplaza.
        host.latitude = roomList.defaultLatitude();
        host.longitude = roomList.defaultLongitude();
        if (destination != null) {
            try {
                // The expected form is "-34.6,-58.4". Parsing stops at the first bad part.
                String[] p = destination.split(",");
                host.latitude = Double.parseDouble(p[0].trim());
                host.longitude = Double.parseDouble(p[1].trim());
            } catch (RuntimeException ignore) {
                // coordenada inválida: se queda con las de la lista
            }
        }
        String customId = errorBuilder.toString().trim();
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
                // If the LAN room fails to open, the old room is already gone and no new one is
                // configured.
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
        // A hosted room clears the joined key, so player 2 is never started for it.
        joinRoomName = null;
        lastMatchName = null;
        bookmarked = false;
        configureRoom(host);
        host.openRoom();
    }

    /** El enlace para compartir la sala actual. */
    private String currentLink() {
        LanSession.LanRoom lanRoom = audioStream;
        // A LAN host shares its local address before any web link.
        if (lanRoom != null && room instanceof RoomHost) {
            return "LAN " + lanRoom.address();
        }
        if (room instanceof RoomHost host) {
            String u = host.getRoomUrl();
            return (u != null) ? u : "Waiting for link";
        }
        // A joined room's link is built from the key it was entered with.
        return "https://www.haxball.com/play?c=" + joinRoomName;
    }

    /** Copia el texto al portapapeles; en modo de prueba solo lo muestra. */
    private void copyToClipboard(String texto) {
        // The copied notice is set even in debug mode, where nothing is copied.
        ballKicked = true;   // muestra el aviso de "copiado"
        if (debug) {
            System.out.println("[motor] de prueba no se toca el portapapeles (iba: " + texto + ")");
            return;
        }
        // The clipboard call runs later on the Swing event thread, and a failure there is ignored.
        SwingUtilities.invokeLater(() -> {
            try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(texto), null); }
            catch (Exception ignore) {}
        });
    }

    /** Abre la página del token en el navegador del sistema; en modo de prueba no abre nada. */
    private void openTokenPage() {
        if (debug) {
            System.out.println("[motor] de prueba no se abre el navegador (iba: https://www.haxball.com/headlesstoken)");
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try { Desktop.getDesktop().browse(URI.create("https://www.haxball.com/headlesstoken")); }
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
            // The form is changed through the task queue. The dialog is checked again when the
            // task runs, and at most 300 characters are kept.
            tasks.add(() -> {
                if (prompt != Dialog.TOKEN) return; // cerrado mientras se leía
                errorBuilder.setLength(0);
                errorBuilder.append(clip, 0, Math.min(clip.length(), 300));
            });
        } catch (Exception ignore) {       // sin texto, portapapeles bloqueado: nada
        }
        });
    }

    /** Abre limpio el diálogo de entrar por enlace. */
    private void resetLinkInput() {
        // The text and the last value are both cleared, so nothing from a previous attempt shows.
        linkBuffer.setLength(0);
        linkValue = null;
        prompt = Dialog.PORLINK;
    }

    /** Dibuja el diálogo de entrar por enlace y atiende su botón. */
    private void drawDialog(Graphics2D g, int w, int h) {
        assetCache.drawBackground(g, w, h);
        var outcome = assetCache.drawJoinByLinkScreen(g, w, h, linkBuffer.toString(), linkValue);
        if (outcome == MenuRenderer.MenuAction.OK) submitLink();
        else if (outcome == MenuRenderer.MenuAction.CANCEL) prompt = Dialog.NADA;
        else if (outcome == MenuRenderer.MenuAction.PASTE) pasteFromClipboard();
    }

}
