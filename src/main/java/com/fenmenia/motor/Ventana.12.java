package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JFrame;

public final class Ventana {

    private static final String[] MAP_NAMES = {"nanduti-futsal-x3", "nanduti-futsal-x4",
                                              "nanduti-futsal-x5", "nanduti-futsal-x7"};

    private static final int frameLimit = 300;
    private static final Color darkBlue = new Color(0x16304F);
    private static final Color lineColor = new Color(0x070F1B);
    private static final Color highlightColor = new Color(0xE8F1FF);
    private static final Color colorBarra;
    private static final Color activeButton;
    private static final Color borderColor;
    private static final Color accentColor;

    final MatchRenderer renderer3 = new MatchRenderer();
    private final GhostOverlayRenderer background = new GhostOverlayRenderer();
    private final Player localPlayer = new Player("Vos", Team.ROJO);
    private volatile String pendingText = null;
    private volatile boolean loading = false;
    private int frameCount = 0;
    UiPainter renderer;
    private MenuRenderer assetCache;
    private SettingsStore settings;
    private SoundEngine audio;
    NanduWebClient session;
    SettingsDialog audience;
    private LobbyRenderer icons;
    private MainMenuRenderer lobby;
    private final PerfOverlay entradaRaton = new PerfOverlay();
    private final PitchRenderer clock = new PitchRenderer();
    final Set<String> keysHeld = ConcurrentHashMap.newKeySet();
    final String[] chatLines = new String[1024];
    private boolean chatEnabled;
    private boolean chatOpen;
    boolean ready2;
    private long quitPickStart;
    private int capIndex;
    volatile boolean compact;
    int frameCount3;
    private JFrame frame;
    private volatile boolean dialogOpen;
    final ConcurrentLinkedQueue<Runnable> tasks;
    LinkUtil roomList;
    private Launcher.Entry launchEntry;
    Screen screen;
    private TrainingScreen game;
    Dialog prompt;
    private RemoteRoom room;
    private RemoteRoom guestRoom;
    final GamepadReader drawer;
    private final BufferedImage[] sprites;
    private volatile RemoteRoom.Snapshot drawState;
    private volatile int frameCount2;
    private volatile Map<String, String> avatarKeys;
    private boolean switchedOn;
    String nickname;
    private String joinRoomName;
    private boolean ballKicked;
    private final StringBuilder nickBuffer;
    private ChatBox chatInput;
    private NameFormatter renderer2;
    private EmojiStore emojiPicker;
    private BallRenderer almacenBusquedas;
    Config config;
    private long idleSince;
    private boolean fadingOut;
    private int lastWidth;
    private boolean paused;
    private boolean closeRequested;
    private boolean dibujarBarra;
    private Banner banner;
    private String statusText;
    private boolean busy;
    private long modalOpenTime;
    private GameFrame currentMatch;
    private double ballSpeed;
    private Integer extrapolationMs;
    private long lastFrameTime;
    private final long[] timings;
    private final LayerCache audioRequest;
    private BufferedImage buffer;
    private int[] coverPixels;
    private long lastInputTime;
    TitleScreen coverRenderer;
    private long coverStart;
    boolean cerrado;
    private boolean cortado;
    private boolean resized;
    boolean arenaMode;
    private String currentMatchPlace;
    private String currentMatchHost;
    private String lastLine;
    private long matchStartMillis;
    private long endDeadline;
    private boolean dialogShown;
    private int botCounter;
    private SplashRenderer coverState;
    private long introStart;
    private final double[][] introTimes;
    private final int[] deadPlayerTimers;
    private boolean introDone;
    private volatile int cursorActual;

    enum Screen { INICIO, LISTA, SALA, ENTRENAMIENTO }
    enum Dialog { NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR, CREAR, TOKEN, CHECK, LINK, AJUSTES,
        PORLINK }

    /** Condiciones que el guion espera antes de seguir. */
    private final class Condition {
        private final String[] lines;
        private int index;
        private long startTime;
        private final Map<String, double[]> pos;

        /**
         * Evaluates one wait condition of the script. The tests run top to bottom, so exact names
         * must stay ahead of any prefix they share. "portada" is matched by equals before the
         * startsWith("portada") block, which throws on any "portada…" it does not know. An unknown
         * condition is an error, not false. The sound conditions are left out of the chain and
         * handled at the end.
         */
        private boolean matchesCondition(String c2) {
            if (!c2.startsWith("sono:") && !c2.startsWith("sinsonar:")) {
                if (c2.startsWith("tribuna:"))
                    return audio.peakLevel >= Double.parseDouble(c2.substring(8)) - 1e-9;
                // The argument must contain '='. The limit of 2 keeps any further '=' inside the
                // expected value.
                if (c2.startsWith("pref:")) { String[] kv = c2.substring(5).split("=", 2);
                    return kv[1].equals(settings.getString(kv[0], "")); }
                if (c2.startsWith("version:")) return c2.substring(8).equals(AutoUpdater.runningVersion());
                if (c2.startsWith("actualizacion:")) return c2.substring(14).equals(AutoUpdater.readyVersion);
                // The volume matches within 0.07, so "volumen:0.5" accepts 0.44 through 0.56.
                if (c2.startsWith("volumen:")) return Math.abs(settings.getDouble("sound_volume", 1.0) - Double.parseDouble(c2.substring(8))) < 0.07;
                if (c2.startsWith("prefmas:")) { String[] kv = c2.substring(8).split("=", 2);
                    // The fallbacks of −1e18 here and 1e18 below make a missing key fail any
                    // realistic threshold. The 1e-9 slack lets a stored value equal to the
                    // threshold pass despite rounding.
                    return settings.getDouble(kv[0], -1e18) >= Double.parseDouble(kv[1]) - 1e-9; }
                if (c2.startsWith("prefmenos:")) { String[] kv = c2.substring(10).split("=", 2);
                    return settings.getDouble(kv[0], 1e18) <= Double.parseDouble(kv[1]) + 1e-9; }
                // The number is a bit mask of inputs. "sinteclas:3" holds only while bits 0 and 1
                // are both clear. "teclas:" below holds when any listed bit is set.
                if (c2.startsWith("sinteclas:")) return (computeInputMask() & Integer.parseInt(c2.substring(10))) == 0;
                if (c2.equals("migol")) return background.isPlaying();
                if (c2.equals("sinmigol")) return !background.isPlaying();
                if (c2.startsWith("entreno:"))
                    return game.isActive() && game.phase.name().equalsIgnoreCase(c2.substring(8));
                if (c2.startsWith("entrenoracha:")) return game.streak >= Integer.parseInt(c2.substring(13).trim());
                if (c2.startsWith("entrenorecord:")) return game.bestScore() >= Integer.parseInt(c2.substring(14).trim());
                if (c2.startsWith("recordsmandados:")) {
                    // The session is read once into a local, so the null check and the count use
                    // the same client.
                    NanduWebClient c = session;
                    return c != null && c.trainingRecordCount >= Integer.parseInt(c2.substring(16).trim());
                }
                if (c2.startsWith("entrenotiros:")) return game.shotsTaken >= Integer.parseInt(c2.substring(13).trim());
                if (c2.startsWith("entrenogoles:")) return game.goals >= Integer.parseInt(c2.substring(13).trim());
                if (c2.startsWith("entrenoatajadas:")) return game.saves >= Integer.parseInt(c2.substring(16).trim());
                if (c2.startsWith("entrenotipo:"))
                    return c2.substring(12).equals(game.kickKind == 0 ? "quieta" : TrainingScreen.kickKeys[game.kickKind]);
                if (c2.equals("entrenofoto")) return game.goalkeeper != null && renderer2.photoFor(game.playerLabel) != null;
                if (c2.startsWith("entrenoavatar:"))
                    return game.goalkeeper != null && c2.substring(14).equals(game.goalkeeper.avatar);
                if (c2.startsWith("entrenonota:"))
                    return game.message != null && game.messageUntil > System.currentTimeMillis()
                            && game.message.contains(c2.substring(12));
                if (c2.equals("entrenolinea")) return game.log != null;
                if (c2.equals("entrenosinlinea")) return game.log == null;
                if (c2.startsWith("entrenoadelanto:")) return Math.abs(game.aiming - Double.parseDouble(c2.substring(16).trim())) < 0.01;
                // It is copied to a local and checked for null before unboxing for the comparison.
                if (c2.startsWith("entrenoextra:")) { Integer e = extrapolationMs; return e != null && e == Integer.parseInt(c2.substring(13).trim()); }
                if (c2.startsWith("entrenoresultado:"))
                    return game.outcome != null && game.outcome.name().equalsIgnoreCase(c2.substring(17));
                if (c2.startsWith("circuito:"))
                    return game.isActive() && game.phase == TrainingScreen.Mode.CIRCUITO
                            && game.layout.circuitId == Integer.parseInt(c2.substring(9).trim());
                if (c2.startsWith("fases:")) return game.hitCount >= Integer.parseInt(c2.substring(6).trim());
                if (c2.startsWith("iagen:")) return game.aiController.state().generation >= Integer.parseInt(c2.substring(6).trim());
                if (c2.startsWith("iaengen:")) return game.phase == TrainingScreen.Mode.IA && game.aiController.currentGeneration >= Integer.parseInt(c2.substring(8).trim());
                if (c2.startsWith("iagoles:")) return game.phase == TrainingScreen.Mode.IA && game.match != null
                        && game.match.blueGoals + game.match.redGoals >= Integer.parseInt(c2.substring(8).trim());
                if (c2.equals("iaparada")) return !game.aiController.state().running;
                if (c2.startsWith("jugada:"))
                    return game.isActive() && game.phase == TrainingScreen.Mode.JUGADA
                            && game.playIndex == Integer.parseInt(c2.substring(7).trim());
                if (c2.equals("mirando")) return game.isActive() && game.phase == TrainingScreen.Mode.JUGADA && game.finalJugada;
                if (c2.equals("jugandola")) return game.isActive() && game.phase == TrainingScreen.Mode.JUGADA && !game.finalJugada;
                if (c2.startsWith("jugadapaso:"))
                    return game.currentPlay != null && game.outcome == null
                            && game.currentPlay.step >= Integer.parseInt(c2.substring(11).trim());
                // Both the chosen index must match and the carousel must have finished sliding to
                // it, that is, be within 0.02 of its target. This holds for all three carousel
                // conditions.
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
                if (c2.startsWith("lanzadas:")) return game.lastDirection >= Integer.parseInt(c2.substring(9).trim());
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
                if (c2.equals("suavizado")) return renderer3.smoothing;
                if (c2.equals("sinsuavizado")) return !renderer3.smoothing;
                if (c2.equals("liviano")) return renderer3.lightweight;
                if (c2.equals("tema")) return UiPainter.darkTheme;
                if (c2.equals("sintema")) return !UiPainter.darkTheme;
                if (c2.startsWith("lacancha:")) return c2.substring(9).equals(clock.status);
                // Holds only once the stadium with that name has loaded. A matching name alone is
                // not enough.
                if (c2.startsWith("estadio:"))
                    return c2.substring(8).equals(renderer3.stadium.name) && renderer3.stadium.isLoaded();
                if (c2.equals("sinestadio")) return renderer3.stadium.name.isEmpty();
                if (c2.equals("hinchadasuena")) return audio.hasTrack();
                if (c2.equals("hinchadacallada")) return !audio.hasTrack();
                if (c2.startsWith("idioma:"))
                    return c2.substring(7).equals(Translations.currentLanguage());
                if (c2.startsWith("traduce:")) {
                    int eq = c2.indexOf('=');
                    // eq > 8 requires a non-empty key between "traduce:" (8 characters) and '='.
                    // For "traduce:hola=hello", eq is 12, the key is "hola" and the expected text
                    // is "hello".
                    return eq > 8 && c2.substring(eq+1).equals(Translations.translate(c2.substring(8, eq)));
                }
                if (c2.startsWith("clima:"))
                    return c2.substring(6).equals(renderer3.climate.weather) && renderer3.climate.isReady()
                            && (c2.substring(6).isEmpty() || renderer3.climate.particleCount > 0 || renderer3.climate.isReady());
                if (c2.equals("sinclima")) return renderer3.climate.weather.isEmpty();
                if (c2.equals("climasuena")) return audio.hasClap();
                if (c2.equals("climacallado")) return !audio.hasClap();
                if (c2.startsWith("relampagos:")) return renderer3.climate.strikeCount >= Integer.parseInt(c2.substring(11).trim());
                if (c2.startsWith("truenos:")) return audio.clapsPlayed >= Integer.parseInt(c2.substring(8).trim());
                if (c2.startsWith("festejos:")) return renderer3.stadium.celebrations == Integer.parseInt(c2.substring(9).trim());
                if (c2.startsWith("gritos:")) return audio.trackPlays == Integer.parseInt(c2.substring(7).trim());
                if (c2.equals("festejando")) return renderer3.stadium.isCelebrating();
                if (c2.equals("sinfestejo")) return !renderer3.stadium.isCelebrating();
                if (c2.equals("grabando")) return room != null && room.recording;
                if (c2.equals("singrabar")) return room != null && !room.recording;
                if (c2.equals("app")) return lobby.visible;
                if (c2.equals("cajon")) return lobby.open;
                if (c2.equals("pelota3d")) return almacenBusquedas.canRender() && almacenBusquedas.loadCount > 0 && almacenBusquedas.frameCount > 0;
                if (c2.equals("sincajon")) return !lobby.open;
                if (c2.equals("sinapp")) return !lobby.visible;
                if (c2.startsWith("novedadarriba:")) return String.valueOf(lobby.topNewsIndex).equals(c2.substring(14));
                if (c2.startsWith("imagenesdenovedades:"))
                    return session.imageCacheSize() >= Integer.parseInt(c2.substring(20));
                if (c2.startsWith("hoja:"))
                    return lobby.visible && MainMenuRenderer.TAB_NAMES[lobby.currentTab].equalsIgnoreCase(c2.substring(5));
                if (c2.equals("portada")) return coverRenderer != null;
                if (c2.equals("sinportada")) return coverRenderer == null;
                // Reached only for longer "portada…" names. Each one needs the cover to exist and
                // its start time to be set. s is the number of seconds since then, so 1.5e9 ns
                // gives 1.5 s.
                if (c2.startsWith("portada")) {
                    if (coverRenderer == null || coverStart == 0) return false;
                    double s = (System.nanoTime() - coverStart) / 1e9;
                    if (c2.equals("portadaescucha")) return coverRenderer.isPromptReady(s) && !cerrado;
                    if (c2.equals("portadaquieta")) return coverRenderer.isAutoStartDue(s) && !cerrado;
                    if (c2.equals("portadaseva")) return coverRenderer.exitTime >= 0;
                    if (c2.equals("portadallega"))
                        return coverRenderer.isBlending(s) && buffer != null && coverRenderer.isRingDisturbed(coverPixels, buffer.getWidth(), buffer.getHeight(), coverRenderer.getSlideOffset(s));
                    if (c2.equals("portadaabre"))
                        return coverRenderer.isFinished(s) && buffer != null && coverRenderer.isRingDisturbed(coverPixels, buffer.getWidth(), buffer.getHeight(), coverRenderer.getSlideIn(s));
                    throw new IllegalArgumentException("guion: no sé esperar «" + c2 + "»");
                }
                // Counts as entered only while the cover still exists.
                if (c2.equals("ingreso")) return coverRenderer != null && cerrado;
                if (c2.startsWith("armado:")) return c2.substring(7).equals(icons.getPendingConfirm());
                if (c2.equals("sinarmar")) return icons.getPendingConfirm() == null;
                if (c2.equals("siningreso")) return !cerrado;
                if (c2.equals("presentacion")) return coverState != null;
                if (c2.equals("sinpresentacion")) return coverState == null;
                // At exactly 7.25 s neither "presentaciontapa" nor "presentacionabre" holds,
                // because both comparisons are strict.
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
                if (c2.startsWith("camara:")) return renderer3.cameraMode == Integer.parseInt(c2.substring(7));
                if (c2.startsWith("estilo:")) return c2.substring(7).equals(renderer3.scoreboardStyle);
                // The expected form is the two codes joined by '-', for example "siglas:AAA-BBB".
                if (c2.startsWith("siglas:")) return c2.substring(7).equals(renderer3.homeCode + "-" + renderer3.awayCode);
                if (c2.equals("logodeltorneo")) return renderer3.tournamentLogo != null;
                if (c2.equals("pelotadeltorneo")) return almacenBusquedas.hasOverride();
                if (c2.equals("sinpelotadeltorneo")) return !almacenBusquedas.hasOverride();
                if (c2.equals("escudosdeltorneo")) return renderer3.homeCrest != null && renderer3.awayCrest != null;
                if (c2.equals("sinescudosdeltorneo")) return !renderer2.crestsPending && renderer2.homeCrest == null && renderer2.awayCrest == null;
                if (c2.startsWith("capa:")) return capIndex == Integer.parseInt(c2.substring(5));
                if (c2.equals("paloagarrado")) return TouchOverlay.isStickActive();
                if (c2.equals("acomodando")) return arenaMode;
                if (c2.equals("sinacomodar")) return !arenaMode;
                // Matches part of the stored controls text. A missing key is read as empty.
                if (c2.startsWith("controles:")) return settings.getString("nh_controles","").contains(c2.substring(10));
                if (c2.equals("palosuelto")) return !TouchOverlay.isStickActive();
                // Needs the header to have been drawn at least once, not just switched on.
                if (c2.equals("encabezado")) return renderer3.showHeader && renderer3.headerCount > 0;
                if (c2.equals("sinencabezado")) return !renderer3.showHeader;
                // The header must be shown, use this scoreboard style and have been drawn at least
                // once.
                if (c2.startsWith("marcador:")) return renderer3.showHeader
                        && c2.substring(9).equals(renderer3.scoreboardStyle) && renderer3.headerCount > 0;
                if (c2.startsWith("encabezados:")) return renderer3.headerCount == Integer.parseInt(c2.substring(12));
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
                // A player who is not found makes both "admin:" and "sinadmin:" false.
                if (c2.startsWith("admin:")) { Player pl = findPlayer(c2.substring(6)); return pl != null && pl.admin; }
                if (c2.startsWith("sinadmin:")) { Player pl = findPlayer(c2.substring(9)); return pl != null && !pl.admin; }
                // Holds only while a match exists and no player has that name.
                if (c2.startsWith("sinjugador:")) return currentMatch != null && findPlayer(c2.substring(11)) == null;
                if (c2.startsWith("avatar:")) {
                    String[] kv = c2.substring(7).split("=", 2); Player pl = findPlayer(kv[0]);
                    return pl != null && kv[1].equals(pl.avatar); }
                if (c2.startsWith("paisde:")) {
                    String[] kv = c2.substring(7).split("=", 2); Player pl = findPlayer(kv[0]);
                    return pl != null && pl.country != null && kv[1].equalsIgnoreCase(pl.country); }
                if (c2.startsWith("sinavatar:")) {
                    Player pl = findPlayer(c2.substring(10)); return pl != null && (pl.avatar == null || pl.avatar.isEmpty()); }
                // "semovio" needs a distance above 30. "nosemovio" needs one in [0, 5), so a
                // negative distance fails.
                if (c2.startsWith("semovio:")) return distanceTo(c2.substring(8)) > 30;
                if (c2.startsWith("nosemovio:")) { double d = distanceTo(c2.substring(10)); return d >= 0 && d < 5; }
                if (c2.startsWith("nick2:")) return guestRoom != null && c2.substring(6).equals(guestRoom.clientName);
                if (c2.startsWith("equipo:")) {
                    // The split has no limit. Only the text between the first and second '=' is
                    // compared as the team name.
                    String[] kv = c2.substring(7).split("="); Player pl = findPlayer(kv[0]);
                    return pl != null && pl.team.name().equalsIgnoreCase(kv[1]); }
                if (c2.startsWith("tiempo:")) return currentMatch != null && currentMatch.half == Integer.parseInt(c2.substring(7));
                if (c2.startsWith("goles:")) return currentMatch != null && currentMatch.goals == Integer.parseInt(c2.substring(6));
                if (c2.startsWith("dicho:")) {
                    if (room == null) return false;
                    // Only the room's last 60 lines are searched. The expected text is a plain
                    // substring.
                    for (String l2 : room.recentLines(60)) if (l2.contains(c2.substring(6))) return true; return false; }
                if (c2.startsWith("adelanto:")) return room != null && room.targetFrame >= Double.parseDouble(c2.substring(9));
                // The current event is compared without regard to case. With no room, "cartel:" is
                // false.
                if (c2.startsWith("cartel:")) { String a = room == null ? null : room.eventQueue.current();
                    return a != null && a.equalsIgnoreCase(c2.substring(7)); }
                // This is false when there is no room, not true.
                if (c2.equals("sincartel")) return room != null && room.eventQueue.current() == null;
                if (c2.equals("nuestra")) return renderer2.ours;
                if (c2.equals("ajena")) return !renderer2.ours;
                if (c2.startsWith("decasa:")) { String d = renderer2.homeLabel(); return d != null && d.contains(c2.substring(7)); }
                if (c2.equals("sindecasa")) return renderer2.homeLabel() == null;
                if (c2.startsWith("fotos:")) return renderer2.photoCount >= Integer.parseInt(c2.substring(6));
                if (c2.equals("mifoto:pareja")) {
                    BufferedImage ff = lobby.getPhoto(); if (ff == null) return false;
                    // Checks that the central part of the photo is nearly one flat shade. A fifth
                    // of the width is cut from every side, and only the green channel is read. For
                    // a 100×100 image, mg is 20, so the loop scans x and y from 20 to 79. The
                    // condition holds when the darkest and brightest green differ by at most 12.
                    // If the height is at most 2×mg (for example 100 wide by 30 high), nothing is
                    // scanned. Then hi − lo is −255, so an empty region counts as uniform.
                    int lo = 255, hi = 0, mg = ff.getWidth()/5;
                    for (int y = mg; y < ff.getHeight()-mg; y++) for (int x = mg; x < ff.getWidth()-mg; x++) {
                        int g = (ff.getRGB(x,y) >> 8) & 0xff; lo = Math.min(lo, g); hi = Math.max(hi, g); }
                    return (hi - lo) <= 12;
                }
                if (c2.startsWith("emojismandados:")) return lastWidth == Integer.parseInt(c2.substring(15));
                if (c2.startsWith("rueda:")) return emojiPicker.getWheel().size() == Integer.parseInt(c2.substring(6));
                if (c2.startsWith("emojielegido:")) { EmojiStore.EmojiEntry e = emojiPicker.getCurrent(); return e != null && e.code.equals(c2.substring(13)); }
                // A missing player gives −1, which fails the em >= 0 test. The emoji must also
                // have an image, and at least one emoji must have been drawn.
                if (c2.startsWith("conemoji:")) { Player pl = findPlayer(c2.substring(9)); int em = pl == null ? -1 : EmojiStore.decode(pl.avatar);
                    return em >= 0 && emojiPicker.getImage(em) != null && renderer3.emojiCount > 0; }
                if (c2.startsWith("sinemoji:")) { Player pl = findPlayer(c2.substring(9)); return pl != null && EmojiStore.decode(pl.avatar) < 0; }
                // "confoto" means the player has no custom image but a photo was found by nick.
                // "sinfoto" is its exact opposite for a player who exists.
                if (c2.startsWith("confoto:")) { Player pl = findPlayer(c2.substring(8)); return pl != null && pl.customImage == null && renderer2.photoFor(pl.nick) != null; }
                if (c2.startsWith("sinfoto:")) { Player pl = findPlayer(c2.substring(8)); return pl != null && (pl.customImage != null || renderer2.photoFor(pl.nick) == null); }
                if (c2.startsWith("clase:")) {
                    String[] kv = c2.substring(6).split(":", 2);
                    // Tipo de línea de chat: 1 nota, 2 resaltado, 3 anuncio, 0 el resto.
                    int tg = "nota".equals(kv[0]) ? 1 : "resaltado".equals(kv[0]) ? 2
                            : "anuncio".equals(kv[0]) ? 3 : 0;
                    // Looks for a chat message of the chosen type whose text contains everything
                    // after the second ':'. An unlisted type name matches type 0.
                    if (room == null) return false;
                    for (ChatBox.ChatLine ln : room.messages())
                        if (ln.type == tg && ln.text.contains(kv[1])) return true; return false; }
                if (c2.startsWith("estadisticas:")) return room != null
                        && room.inputLog.text().contains(c2.substring(13));
                if (c2.startsWith("sinestadisticas:")) return room != null
                        && !room.inputLog.text().contains(c2.substring(16));
                if (c2.startsWith("altochat:")) return chatInput.getHeight() == Integer.parseInt(c2.substring(9));
                if (c2.equals("escribiendo")) return chatInput.active;
                if (c2.equals("sinescribir")) return !chatInput.active;
                // Both sides are trimmed, so surrounding spaces are ignored.
                if (c2.startsWith("escrito:")) return chatInput.input.toString().trim().equals(c2.substring(8).trim());
                if (c2.startsWith("largoescrito:")) return chatInput.input.length() == Integer.parseInt(c2.substring(13));
                if (c2.startsWith("reloj:")) return currentMatch != null && currentMatch.state != null && currentMatch.state.elapsedTime >= Double.parseDouble(c2.substring(6));
                if (c2.startsWith("sugerido:")) { List<String> s = chatInput.suggestions(); return s != null && s.contains(c2.substring(9)); }
                if (c2.equals("sinsugeridos")) return chatInput.suggestions() == null;
                if (c2.equals("corrido")) return chatInput.scrollOffset() > 0;
                if (c2.equals("sincorrer")) return chatInput.scrollOffset() == 0;
                if (c2.startsWith("mensajes:")) return chatInput.visibleCount == Integer.parseInt(c2.substring(9));
                if (c2.startsWith("globito:")) { Player pl = findPlayer(c2.substring(8));
                    return pl != null && room != null && room.activePlayerIds.contains(pl.id); }
                if (c2.startsWith("singlobito:")) { Player pl = findPlayer(c2.substring(11));
                    return pl != null && room != null && !room.activePlayerIds.contains(pl.id); }
                if (c2.startsWith("cuadro:")) return prompt.name().equalsIgnoreCase(c2.substring(7));
                // The path is relative to the working directory unless it is given as absolute.
                if (c2.startsWith("archivo:")) return Files.exists(Paths.get(c2.substring(8)));
                if (c2.startsWith("exacta:")) return renderer.exactMatches.containsKey(c2.substring(7));
                if (c2.startsWith("sinexacta:")) return !renderer.exactMatches.containsKey(c2.substring(10));
                if (c2.startsWith("zona:")) return findKeyList(c2.substring(5)) != null;
                if (c2.startsWith("sinzona:")) return findKeyList(c2.substring(8)) == null;
                // Matches part of the court name, ignoring case.
                if (c2.startsWith("cancha:")) return currentMatch != null && currentMatch.court != null
                        && currentMatch.court.name.toLowerCase().contains(c2.substring(7).toLowerCase());
                if (c2.equals("sinayuda")) return renderer.shownTooltipText == null;
                if (c2.startsWith("ayuda:")) {
                    String a = renderer.shownTooltipText;
                    // The tooltip text and title are joined with " · " and matched without regard
                    // to case. The search text can therefore hit either part.
                    return a != null && (a + " · " + renderer.shownTooltipTitle).toLowerCase().contains(c2.substring(6).toLowerCase()); }
                if (c2.equals("mano")) return cursorActual == Cursor.HAND_CURSOR;
                if (c2.equals("detexto")) return cursorActual == Cursor.TEXT_CURSOR;
                if (c2.equals("sinmano")) return cursorActual == Cursor.DEFAULT_CURSOR;
                // Upper-case names for exact states, checked only after every prefix test has
                // failed.
                switch (c2) {
                    case "DOS": return guestRoom != null && guestRoom.state == RemoteRoom.RoomState.ADENTRO && drawState != null;
                    case "SINDOS": return guestRoom == null;
                    // Needs at least one frame counted and a snapshot to draw.
                    case "PARTIDA": return frameCount2 > 0 && drawState != null;
                    case "SINPARTIDO": return currentMatch != null && currentMatch.state == null;
                    case "PARTIDO": return currentMatch != null && currentMatch.state != null;
                    case "DESTRABADOS": return currentMatch != null && !currentMatch.locked;
                    case "TRABADOS": return currentMatch != null && currentMatch.locked;
                    case "ADENTRO": return room != null && room.state == RemoteRoom.RoomState.ADENTRO && currentMatch != null;
                    case "AFUERA": return room != null && room.state == RemoteRoom.RoomState.AFUERA;
                    // "INICIO" and "LISTA" count only while no dialog is open.
                    case "INICIO": return screen == Screen.INICIO && prompt == Dialog.NADA;
                    case "LISTA": return screen == Screen.LISTA && prompt == Dialog.NADA;
                    // Holds only once the list has finished loading and holds at least one room.
                    case "SALAS": return screen == Screen.LISTA && !roomList.loading && roomList.count > 0;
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
            // The name is taken from after the first ':' and split on every '='. A name holding
            // '=' therefore cannot be matched.
            String[] kv = c2.substring(c2.indexOf(':') + 1).split("=");
            // With no "=N", at least one sound is required. So "sono:gol" means the goal sound
            // played once or more.
            int minimo = kv.length > 1 ? Integer.parseInt(kv[1]) : 1;
            // The position in this list is the index into audio.effectCounts, so the order must
            // match that array. For example, "sono:gol=2" reads effectCounts[3] and needs it to be
            // 2 or more.
            int i = Arrays.asList("chat", "resaltado", "patada", "gol", "entra", "sale").indexOf(kv[0]);
            // "casa" reads homeGoals instead. Any other unknown name gives −1, which makes both
            // "sono:" and "sinsonar:" false rather than throwing.
            int real = i >= 0 ? audio.effectCounts[i] : ("casa".equals(kv[0]) ? audio.homeGoals : -1);
            if (si) return real >= minimo;
            return real == 0;
        }
    }

}
