package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.SwingUtilities;

public final class Ventana {
    private static final Color darkBlue  = new Color(0x16304F);
    private static final Color lineColor = new Color(0x070F1B);
    private static final Color highlightColor = new Color(0xE8F1FF);
    private static final Color borderColor;
    private static final Color accentColor;

    /**
     * Indexed by AWT key code, so only codes below 256 fit.
     */
    final boolean[] keysDown = new boolean[256];

    final MatchRenderer matchRenderer = new MatchRenderer();

    private final GhostOverlayRenderer ghostOverlay = new GhostOverlayRenderer();

    private final Player localPlayer = new Player("Vos", Team.ROJO);
    private final Player rivalPlayer = new Player("Rival", Team.AZUL);

    private volatile String pendingText = null;

    volatile boolean running = true;

    private volatile boolean ready = false;

    private int frameCount = 0;

    UiPainter renderer;

    private MenuRenderer assetCache;

    private SettingsStore settings;

    private SoundEngine audio;

    LobbyClient session;

    private MainMenuRenderer lobby;

    private final PerfOverlay perfOverlay = new PerfOverlay();

    private final PitchRenderer pitchRenderer = new PitchRenderer();

    private volatile Map<String, String> playerKeys = SettingsStore.defaultKeys();

    final Set<String> activeKeys = ConcurrentHashMap.newKeySet();

    final String[] chatLines = new String[1024];

    private boolean chatDisabled;

    final TouchOverlay arena;

    private boolean scoreDirty;

    private boolean chatOpen;

    boolean focused;

    private long lastGoalTime;

    private long startTime;

    private boolean kickoffDone;

    private double resolutionScale;

    private double frameIntervalMs;

    private boolean blocked;

    boolean coverShown;

    private long recordingStartMs;

    final ConcurrentLinkedQueue<Runnable> tasks;

    LinkUtil roomList;

    private LanSession.LanRoom audioStream;

    private IdentityKey credentials;

    Screen screen;

    private Screen previousScreen;

    private HomeScreen animator;

    Dialog prompt;

    private RemoteRoom room;

    final GamepadInput gamepads;

    private volatile Map<String, String> player2Keys;

    String nickname;

    private String joinRoomName;

    private boolean menuOpen;

    boolean linkNeedsPassword;

    boolean debug;

    private final StringBuilder nickBuffer;

    private final StringBuilder passwordBuffer;

    private ChatBox chatInput;

    private MatchOverlay matchOverlay;

    private EmojiStore emojiPicker;

    private BallRenderer ballRenderer;

    CrowdCatalog crowdCatalog;

    PitchCatalog pitchCatalog;

    private long lastSync;

    private long lastSyncReply;

    private boolean syncPending;

    private boolean paused;

    private RoomSession dialog;

    private GameFrame currentMatch;

    private final StringBuilder linkBuffer;

    private String linkValue;

    private String crowdChoice;

    private String crowdLoaded;

    private String climateLoaded;

    private long lastStatsMs;

    private long lastPingMs;

    enum Screen {
        INICIO,
        LISTA,
        SALA,
        ENTRENAMIENTO
    }

    enum Dialog {
        NADA,
        NICK,
        CLAVE,
        SALIR,
        CANCHAS,
        ERROR,
        JUGADOR,
        ECHAR,
        CREAR,
        TOKEN,
        CHECK,
        LINK,
        AJUSTES,
        PORLINK
    }

    
    /**
     * Turns pasted text into {code, flag}, or returns null when it is not a room link. The flag is
     * "1" only when p=1 is the last query parameter or is followed by '&'. Null, blank or
     * whitespace-only input gives null.
     */
    static String[] parseRoomLink(String raw) {
        final String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return null;
        final boolean alwaysShow = s.matches(".*[?&]p=1(&.*)?$");
        if (s.contains("c=")) {
            // A text with "c=" and a slash must mention haxball.com. A bare "c=..." with no slash
            // gets a dummy "x/?" prefix so LinkUtil.normalize sees a URL shape.
            if (!s.contains("haxball.com") && s.contains("/")) return null; // otro sitio
            String u = s.contains("/") ? s : ("x/?" + s);
            u = LinkUtil.normalize(u);
            String c = u;
            int e = 0;
            while (e < c.length() && (Character.isLetterOrDigit(c.charAt(e)) || c.charAt(e) == '_' || c.charAt(e) == '-')) e++;
            String code = c.substring(0, e);
            // Only codes of 6 to 20 characters are accepted. A 5-character run is rejected, not
            // padded.
            if (code.length() < 6 || code.length() > 20) return null;
            return new String[]{ code, alwaysShow ? "1" : "0" };
        }
        // A bare code cannot contain '/' or '.'. This keeps URLs from other sites and domain-like
        // text from being read as codes.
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
        // With p=1 the room code is kept in joinRoomName and the password dialog opens first.
        // commitPassword then calls enterRoom with that name.
        if ("1".equals(parsed[1])) {
            joinRoomName = parsed[0];
            linkNeedsPassword = true;
            passwordBuffer.setLength(0);
            prompt = Dialog.CLAVE;
            return;
        }
        enterRoom(parsed[0], (String) null);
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
                final String clean = String.valueOf(data).trim().replaceAll("[\r\n\t ]", "");
                tasks.add(() -> {
                    // The dialog may have closed while the clipboard was being read. In that case
                    // the pasted text is dropped.
                    if (prompt != Dialog.PORLINK) return;
                    linkBuffer.setLength(0);
                    // The buffer shows at most 300 characters, but parsing uses the full cleaned
                    // text.
                    linkBuffer.append(clean, 0, Math.min(clean.length(), 300));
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
        // The room and stream fields are cleared before anything is closed, so later code never
        // sees a room that is shutting down.
        stopGuest();
        final RemoteRoom toClose = room;
        room = null;
        final LanSession.LanRoom streamToClose = audioStream;
        audioStream = null;
        if (streamToClose != null) streamToClose.close();
        if (toClose == null) {
            return;
        }
        // An active recording is saved before shutdown. It uses inline=false, so the file is
        // written on its own thread.
        if (toClose.recording) saveReplay(toClose, false);
        recordingStartMs = 0L;
        if (session != null) {
            session.setPlayer1Room(null, null);
            session.setRoom(null, null);
        }
        final int checksOk = toClose.checksPassed;
        final int checksBad = toClose.checksFailed;
        if (debug && checksOk + checksBad > 0) {
            System.out.println("[motor] igual que el host: " + checksOk + " comprobaciones bien, " + checksBad + " mal");
        }
        // Shutdown runs on a daemon thread so the caller is not blocked and the JVM can still
        // exit.
        final Thread t = new Thread(() -> toClose.shutdown(), "saliendo-de-la-sala");
        t.setDaemon(true);
        t.start();
    }

    
    private void setCrowdChoice(String value) {
        // Objects.equals covers null. Setting the same value, including null twice, does not
        // re-run applySettings.
        if (Objects.equals(value, crowdChoice)) return;
        crowdChoice = value;
        applySettings();   // reaplica y carga/descarga el sonido
    }

    
    private void resetToLobby() {
        if (session != null) session.accountRefreshMs = 0L;
        if (dialog != null) {
            dialog.close();
            dialog = null;
        }
        leaveRoom();
        assetCache.clearCache();
        currentMatch = null;
        prompt = Dialog.NADA;
        menuOpen = false;
        linkNeedsPassword = false;
        chatInput.reset();
        matchOverlay.reset();
        pitchRenderer.requestedKey = null;
        ballRenderer.setOverrideImage(null, 0.5);
        // Clearing the crowd override calls applySettings, which may reload the crowd sound.
        setCrowdChoice(null);
        matchRenderer.cameraTarget = null;
        matchRenderer.cameraOverride = null;
        matchRenderer.cameraLock = null;
        matchRenderer.cameraLockY = null;
        matchRenderer.cameraLockX = null;
        matchRenderer.cameraMode = "";
        // After leaving a room, INICIO is shown again only if the player came from INICIO and is
        // still logged in. In every other case LISTA is shown.
        final Screen backTo = previousScreen;
        screen = (backTo == Screen.INICIO && isLoggedIn()) ? Screen.INICIO : Screen.LISTA;
        roomList.refresh();
    }

    
    private void beginNickEntry() {
        // When online and not blocked, the nick is edited in the lobby instead of the NICK dialog.
        if (session != null && session.online && !blocked) {
            coverShown = true;
            lobby.editNick(nickname);
            return;
        }
        nickBuffer.setLength(0);
        if (nickname != null) nickBuffer.append(nickname);
        prompt = Dialog.NICK;
    }

    private void commitNick() {
        final String n = nickBuffer.toString().trim();
        // A blank nick keeps the dialog open and the old nick. In debug mode the nick is not
        // saved.
        if (n.isEmpty()) return;
        nickname = n;
        if (!debug) saveNick(n);
        prompt = Dialog.NADA;
    }

    private void commitPassword() {
        // La clave escrita va como clave de la sala al entrar.
        final String pass = passwordBuffer.toString();
        prompt = Dialog.NADA;
        enterRoom(joinRoomName, pass);
    }

    private void backFromRoom() {
        prompt = Dialog.NADA;
        if (screen == Screen.SALA) {
            resetToLobby();
        }
    }

    /**
     * Removes a whole code point, so a surrogate pair such as an emoji is never split. An empty
     * buffer is left alone.
     */
    private static void deleteLastCodePoint(StringBuilder buf) {
        if (buf.length() > 0) {
            buf.setLength(buf.offsetByCodePoints(buf.length(), -1));
        }
    }

    
    /**
     * Builds names in the style of DOM KeyboardEvent.code, such as "KeyA", "Digit1" and
     * "ShiftRight". Unknown codes become "Tecla" plus the number.
     */
    static String keyCodeName(int keyCode, int keyLocation) {
        final boolean isRight = (keyLocation == KeyEvent.KEY_LOCATION_RIGHT);
        final boolean isNumpad = (keyLocation == KeyEvent.KEY_LOCATION_NUMPAD);
        // VK_A..VK_Z match ASCII 'A'..'Z', so the cast gives the letter. For example, 65 gives
        // "KeyA".
        if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) return "Key" + (char) keyCode;
        if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
            return (isNumpad ? "Numpad" : "Digit") + (keyCode - KeyEvent.VK_0);
        if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9)
            return "Numpad" + (keyCode - KeyEvent.VK_NUMPAD0);
        // For example, VK_F5 gives "F5". Keys above F12 fall through to the default.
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

    
    private int computeInputMask() {
        final boolean dm = isDoubleMode();
        // En modo doble, si el jugador 2 usa el teclado, sus teclas no cuentan para el jugador 1.
        final Map<String, String> p2Keys = (dm && controlSourceFor(2) == 0) ? player2Keys : null;
        int flags = mapKeysToMask(playerKeys, p2Keys);
        if (TouchOverlay.tactilEnabled) flags |= TouchOverlay.joyFlags();  // joystick virtual táctil
        // In single mode every gamepad feeds player 1. In double mode only player 1's source does,
        // where source n>0 means gamepad n-1.
        if (!dm) return flags | gamepads.combinedFlags();
        final int source1 = controlSourceFor(1);
        if (source1 > 0) flags |= gamepads.flagsOf(source1 - 1);
        return flags;
    }

    /**
     * Mask bits: Up=1, Down=2, Left=4, Right=8, Kick=16. Several keys bound to one action OR into
     * the same bit, and unknown actions add nothing.
     */
    private int mapKeysToMask(Map<String, String> keys, Map<String, String> p2Keys) {
        int flags = 0;
        // While U is held outside chat, the left and right arrows are left out of the mask.
        final boolean rec = keysDown[KeyEvent.VK_U] && !chatInput.active;
        for (final String keyName : activeKeys) {
            final String action = keys.get(keyName);
            if (action == null) continue;
            if (p2Keys != null && p2Keys.containsKey(keyName)) continue;  // es del jugador 2
            if (rec && (keyName.equals("ArrowLeft") || keyName.equals("ArrowRight"))) continue;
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
        // An empty or unknown key stops the crowd track right away.
        if (team == null) {
            audio.setTrack(null, null, null);
            return;
        }
        Thread t = new Thread(() -> {
            try {
                float[][] s = StadiumRenderer.buildChantSamples(team);
                // The chant is built off-thread. It is installed only if this key is still the
                // latest loaded crowd, so a slow, stale build cannot replace a newer choice.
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
                // Samples are built for 44100 Hz.
                final float[][] layers = WeatherEffects.noiseLayers(name, 44100);
                // Same staleness check as the crowd. Layer 0 is the main sound, and the remaining
                // layers, if any, go as the extra array. A single layer passes null.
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

    final void applySettings() {
        // A read-only settings store defaults the language to "es" instead of detecting it.
        final String def = settings.isReadOnly() ? "es" : Localizer.detectLanguage();
        Localizer.setLanguage(settings.getString("nh_idioma", def));
        audio.masterVolume   = settings.getDouble("sound_volume", 1.0);
        audio.masterEnabled  = settings.getBoolean("sound_main",      true);
        audio.chatSoundEnabled = settings.getBoolean("sound_chat",      true);
        audio.highlightEnabled = settings.getBoolean("sound_highlight", true);
        audio.crowdSoundEnabled = settings.getBoolean("sound_crowd",     true);
        audio.goalEnabled    = settings.getBoolean("nh_sonido_gol", true);
        matchRenderer.showTeamColors = settings.getBoolean("team_colors",  true);
        matchRenderer.showIndicators = settings.getBoolean("show_indicators",  true);
        matchRenderer.showAvatars   = settings.getBoolean("show_avatars",     true);
        matchRenderer.hideFaces  = settings.getBoolean("nh_sin_caras",   false);
        matchRenderer.lightweight     = settings.getBoolean("nh_liviano",     false);
        matchRenderer.smoothing = settings.getBoolean("nh_suavizado", true);
        ghostOverlay.enabled = settings.getBoolean("nh_repeticion", true);
        matchRenderer.goalRenderer.arcs3d = settings.getBoolean("nh_arcos3d", true);
        String crowd = settings.getString("nh_hinchada", "");
        // A saved crowd is used only if both StadiumRenderer and the crowd catalog know it. A live
        // crowdChoice that StadiumRenderer knows overrides it.
        if (StadiumRenderer.findTeam(crowd) == null || crowdCatalog == null || !crowdCatalog.hasTeam(crowd)) crowd = "";
        if (crowdChoice != null && StadiumRenderer.findTeam(crowdChoice) != null) crowd = crowdChoice;
        matchRenderer.stadiumRenderer.teamKey = crowd;
        final String wraw = settings.getString("nh_clima", "");
        final String w = WeatherEffects.resolveWeather(wraw);
        matchRenderer.weatherEffects.weather = w;
        audio.climateVolume = settings.getDouble("nh_clima_volumen", 0.5);
        // El sonido del clima se rearma solo cuando cambia el clima.
        if (!w.equals(climateLoaded)) {
            climateLoaded = w;
            loadClimateSound(w);
        }
        final String crowdMode = settings.getString("nh_hinchada_movimiento", "dinamico");
        matchRenderer.stadiumRenderer.mode = "todo".equals(crowdMode) ? 0 : "populares".equals(crowdMode) ? 1 : "nada".equals(crowdMode) ? 2 : 3;
        audio.trackVolume = settings.getDouble("nh_hinchada_volumen", 0.35);
        if (!crowd.equals(crowdLoaded)) {
            crowdLoaded = crowd;
            loadCrowd(crowd);
        }
        chatInput.backgroundAlpha = settings.getDouble("chat_opacity", 0.8);
        chatInput.focusHeight   = settings.getInt("chat_focus_height", 140);
        chatInput.fullBackground = "full".equals(settings.getString("chat_bg_mode", "compact"));
        chatInput.hidden        = chatDisabled || settings.getBoolean("nh_sin_chat", false);
        matchRenderer.showHeader     = settings.getBoolean("nh_encabezado", true);
        playerKeys = settings.getPlayerKeys();
        player2Keys = settings.getKeyMap(2);   // teclas del jugador 2
        gamepads.invertY = settings.getBoolean("nh_mando_invertir", false);
        renderer.setDarkMode(settings.getBoolean("nh_tema", true));
        pitchRenderer.selectedKey = settings.getString("nh_cancha", "");
        if (pitchCatalog != null && !pitchCatalog.hasPitch(pitchRenderer.selectedKey)) pitchRenderer.selectedKey = "";
        // Escala interna de render: la de los ajustes por la del motor, acotada a [0.2, 1].
        resolutionScale = Math.max(0.2, Math.min(1.0, settings.getDouble("resolution_scale", 1.0) * settings.getDouble("nh_resolucion", 1.0)));
        // fps_limit=1 caps the rate at 35.294 fps, about 28.33 ms per frame. A positive nh_fps
        // replaces the cap only if it is lower: nh_fps=30 gives 33.3 ms, while nh_fps=60 stays at
        // 28.33 ms. The interval is 0.0 when neither setting imposes a limit.
        double fps = settings.getInt("fps_limit", 0) == 1 ? 35.29411764705882 : 0.0;
        final int fpsc = settings.getInt("nh_fps", 0);
        if (fpsc > 0 && (fps == 0.0 || fpsc < fps)) fps = fpsc;
        frameIntervalMs = fps > 0.0 ? 1000.0 / fps : 0.0;
    }

    
    /**
     * Returns the joined code only while in the SALA screen as a guest (not RoomHost) with state
     * ADENTRO. Otherwise it returns null.
     */
    final String activeRoomCode() {
        final RemoteRoom r = room;
        if (screen != Screen.SALA || r == null || r instanceof RoomHost
                || r.state != RemoteRoom.RoomState.ADENTRO) return null;
        return joinRoomName;
    }

    
    private void clearMatchState() {
        perfOverlay.reset();
        final HomeScreen home = animator;
        if (home != null) home.stop();
        renderer.resetView();
        lastSync = 0L;
        lastSyncReply = 0L;
        syncPending = false;
        emojiPicker.clear();
        scoreDirty = false;
        chatOpen = false;
        // -1 marks "no goal yet" and "not started", as opposed to a real timestamp.
        lastGoalTime = -1L;
        startTime = -1L;
        kickoffDone = false;
        // Only guests publish their room to the session. The public key is sent only when
        // credentials exist.
        if (!(room instanceof RoomHost) && joinRoomName != null && credentials != null && session != null) {
            session.setPlayer1Room(joinRoomName, credentials.getPublicKeyX());
        }
        if (!(room instanceof RoomHost) && joinRoomName != null && session != null) {
            session.setRoom(joinRoomName, nickname);
        }
    }

    
    /**
     * Joining needs an online, unblocked session, no open dialog, a screen other than SALA, and
     * either the cover shown or no entry mode pending.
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
            // Browser failures are ignored. In debug mode the URL is printed instead of opened.
            try { Desktop.getDesktop().browse(URI.create(url)); } catch (Exception ignored) { }
        });
    }

    
    private void toggleReplayRecording() {
        if (room == null || room.state != RemoteRoom.RoomState.ADENTRO) return;
        if (room.recording) {
            saveReplay(room, false);
        } else if (room.startRecording()) {
            recordingStartMs = System.currentTimeMillis();   // reloj de la grabadora
            if (debug) System.out.println("[motor] grabando una repetición");
        }
    }

    
    private void saveReplay(RemoteRoom r, boolean inline) {
        final byte[] data = r.stopRecording();
        recordingStartMs = 0L;
        // Nothing is written when there was no recording data.
        if (data == null) return;
        final Runnable persist = () -> {
            try {
                // Destino: la variable de entorno si está puesta; si no, en modo
                // de prueba una carpeta en el tmpdir; si no, ninguno.
                final String env = System.getenv("MOTOR_REPETICIONES");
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
        // inline=true writes on the caller's thread. Otherwise a daemon thread writes the file,
        // which may not finish if the JVM exits.
        if (inline) {
            persist.run();
        } else {
            final Thread t = new Thread(persist, "guardar-repeticion");
            t.setDaemon(true);
            t.start();
        }
    }

    
}
