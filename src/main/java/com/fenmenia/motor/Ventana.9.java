package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Top-level window state: the current screen and dialog, the shared renderers and the per-frame
 * flags. Menu actions, header drawing and training mode are driven from here.
 */
public final class Ventana {

    private static final String[] MAP_NAMES = {"nanduti-futsal-x3", "nanduti-futsal-x4", "nanduti-futsal-x5",
            "nanduti-futsal-x7"};
    private static final Color navyColor = new Color(0x16304F);
    private static final Color paleColor = new Color(0xE8F1FF);
    private static final Color gradientTopA;
    private static final Color colorBarra;
    private static final Color activeButton;
    private static final Color borderColor;
    private static final Color accentColor;
    private static final Color labelColor;
    private static final Color highlightColor2;

    /**
     * Pressed-key flags. They are cleared together with activeKeys whenever a training game
     * starts.
     */
    final boolean[] keysDown = new boolean[256];

    final MatchRenderer renderer3 = new MatchRenderer();
    volatile boolean running = true;
    private volatile boolean suspended = false;
    UiPainter renderer;
    private AudioMixer audio;
    NanduWebClient session;
    private LobbyRenderer icons;
    final Set<String> activeKeys = ConcurrentHashMap.newKeySet();

    volatile boolean compact;
    volatile int accionPendiente;
    int frameCount3;
    /** Cuadros por segundo que muestra el overlay táctil. */
    private int cuadrosUltimos;

    private final CourtLibrary config2;
    Screen screen;
    private TrainingScreen game;
    Dialog prompt;
    private RemoteRoom guestRoom;
    private volatile RemoteRoom.Snapshot drawState;

    String nickname;
    boolean bookmarked;
    boolean debug;
    private EmojiStore emojiStore;
    private MatchOverlay matchOverlay;
    Config config;
    private int frameIndex;
    private final StringBuilder log;
    private Integer extrapolationMs;
    private long lastTick;
    private final long[] frameTimes;
    private boolean coverShown;
    private boolean logoExpanded;

    enum Screen { INICIO, LISTA, SALA, ENTRENAMIENTO }
    enum Dialog {
        NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR, CREAR, TOKEN, CHECK, LINK, AJUSTES, PORLINK
    }

    private void handleAction(LobbyRenderer.MenuAction action) {
        switch (action) {
            case WEB -> openBrowser(NanduWebClient.baseUrl());
            case TIENDA -> lobby.setPlayerCount(4);
            case GRABAR -> toggleReplayRecording();
            // This only records a pending request, read elsewhere. The value is 0 while compact is
            // set and 1 otherwise.
            case COMPLETA -> accionPendiente = compact ? 0 : 1;
            case CONFIG -> lobby.setPlayerCount(-1);
            case KICK -> openBrowser("https://kick.com/dashboard/stream");
            case TWITCH -> openBrowser("https://dashboard.twitch.tv/stream-manager");
            case ENTRAR -> {
                bookmarked = false;
                enterRoom(LinkUtil.parse(icons.pendingJoinId), null);
            }
            case INICIAR -> {
                lobby.setPlayerCount(5);
            }
            case SALIR -> {
                lobby.close();
                onLogout();
            }
            // When the cover is enabled, closing only returns to the start screen. Otherwise it
            // stops the main loop.
            case CERRAR_APP -> {
                if (isCoverEnabled()) {
                    if (debug) System.out.println("[motor] barra: volver al inicio");
                    closeRequested = true;
                } else {
                    if (debug) System.out.println("[motor] barra: cerrar la aplicación");
                    running = false;
                }
            }
            default -> {}
        }
    }

    private long lastFrameTime;

    private BufferedImage backBuffer;
    private OverlayPanel lobby;
    private double resolutionScale;
    private GameFrame currentMatch;

    private SoundSystem ballRenderer;

    private int idleTicks;
    final TouchOverlay arena;
    private double angle;
    private int[] coverPixels;

    private void drawHeader(Graphics2D g) {
        UiPainter.setAntialiasing(g);
        Font fuenteLogo = renderer.getScaledFont(2, 13.5);
        Font panel = renderer.getScaledFont(1, 10.5);
        int titleWidth = renderer.measureText(g, fuenteLogo, "ÑandutíHax");
        int badgeWidth = renderer.measureText(g, panel, "F1") + 12;
        // Full header width: the title plus 52 px for the logo and gaps plus the F1 badge. With a
        // title of 90 and a badge of 30 this is 172, so the fully open button is 40 + 144 = 184 px
        // wide.
        int expandedWidth = titleWidth + 52 + badgeWidth;
        // El área sensible se agranda mientras el logo está desplegado.
        boolean expanded = renderer.isHovered(12, 50, logoExpanded ? expandedWidth + 12 : 40, 40);
        logoExpanded = expanded;
        double progress = renderer.animate("ÑandutíHax", expanded);
        double t = progress;
        // Smoothstep easing, t²(3 − 2t), starts and ends slowly. t = 0.5 gives 0.5, and t = 0.25
        // gives 0.15625.
        double eased = t * t * (3.0 - 2.0 * t);
        int textWidth = (int) Math.round((expandedWidth - 28) * eased);
        int width = 40 + textWidth;
        boolean hover = renderer.isHoveredWithFocus(12, 50, width, 40);
        // The button shifts one pixel down while hovered.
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
        // The logo fades from 0.86 to full opacity as progress goes from 0 to 1. Composite changes
        // happen only below 1 and are undone right after.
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
            // Text and badge are clipped to the revealed width minus 4. Math.max keeps the clip
            // width from going negative while the label is nearly closed.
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
            // Composite and clip are restored so that later drawing is neither faded nor clipped.
            g.setComposite(composite);
            g.setClip(shape);
        }
        renderer.recordHitbox("ÑandutíHax", 12, 50, width, 40);
        // A click counts only if the press and the drag release both happen inside the button. It
        // collapses the logo and makes the same call as the CONFIG action.
        if (renderer.isClicked(12, 50, width, 40) && renderer.isDragReleasedIn(12, 50, width, 40)) {
            logoExpanded = false;
            lobby.setPlayerCount(-1);
        }
    }

    private boolean closeRequested;
    private long coverStart;

    /**
     * A guest room snapshot takes precedence over resolution scaling. drawState is read once into
     * snap because another thread can replace it, so the null checks and the split view see the
     * same snapshot.
     */
    private void drawScaled(Graphics2D g, int width, int height, GameFrame state, double scale) {
        RemoteRoom.Snapshot snap;
        if (((snap = drawState) != null && snap.room != null && guestRoom != null
                && screen == Screen.SALA && state == currentMatch)) {
            drawSplitView(g, width, height, state, scale, snap);
            return;
        }
        double factor = resolutionScale;
        // Factors within 0.001 of 1 count as native size, so no back buffer is made for them.
        if (factor > 0.999) {
            renderer3.scaledPass = false;
            renderer3.draw(g, width, height, state, scale);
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
        int[] savedPixels = renderer3.pixelCache;
        renderer3.pixelCache = null;
        // Pinta en coordenadas lógicas (width x height) con una escala de Graphics2D
        // que las lleva al búfer reducido.
        double sx = (double) bw / width, sy = (double) bh / height;
        try {
            g2.scale(sx, sy);
            renderer3.scaledPass = true;
            renderer3.draw(g2, width, height, state, scale);
        } finally {
            g2.dispose();
            renderer3.pixelCache = savedPixels;
        }
        // Amplía la imagen al tamaño de la ventana sin suavizado.
        RenderingHints.Key k = RenderingHints.KEY_INTERPOLATION;
        Object prev = g.getRenderingHint(k);
        // Nearest-neighbour upscaling keeps pixels sharp instead of blurring the reduced frame.
        g.setRenderingHint(k, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(backBuffer, 0, 0, width, height, null);
        if (prev != null) g.setRenderingHint(k, prev);
        // La capa sin escalar se dibuja encima a resolución completa.
        renderer3.drawOverlay(g, width, height, state);
    }

    private long lastFrameTime2;

    /**
     * Draws the training menu when no game is active, or a game frame otherwise. Every branch that
     * starts, resets or leaves a game returns at once, so the rest of the frame is not drawn with
     * old state.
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
            // The circuit choice is ignored unless circuits are available.
            if (action == TrainingScreen.Action.CIRCUITO && game.circuitsAvailable) { startGame(TrainingScreen.Mode.CIRCUITO); return; }
            // MIRAR starts the same play as JUGAR, but with finalJugada set.
            if (action == TrainingScreen.Action.JUGAR || action == TrainingScreen.Action.MIRAR) { game.finalJugada = action == TrainingScreen.Action.MIRAR; startGame(TrainingScreen.Mode.JUGADA); return; }
            if (action == TrainingScreen.Action.IA) { startGame(TrainingScreen.Mode.IA); return; }
        } else {
            ballRenderer.refresh();
            // Con la sesión iniciada pero sin cuenta cargada, la pide.
            if (session != null && session.isLoggedIn() && session.account == null) {
                session.refreshAccount();
            }
            // Pasa al almacén la dirección del recurso de la cuenta; si es relativa se le antepone la base.
            if (session != null && session.account != null && session.account.assetPath != null && !renderer3.hideBanner) {
                String url = session.account.assetPath;
                String audioKey = game.playerLabel;
                // The "http" check also matches "https". Any other value is treated as a path
                // under the base URL.
                if (!url.startsWith("http")) url = NanduWebClient.baseUrl() + url;
                emojiStore.setUrl(audioKey, url);
            }
            audio.extendActive();
            game.stepReplay();
            Match currentState = game.currentState;
            renderer3.goalkeeperImage = game.goalkeeper.image;
            renderer3.goalkeeperAlt = null;
            renderer3.pendingFrames = 0;
            renderer3.zoomLevel = 0;
            // Las máscaras del circuito sólo se usan en ese modo.
            boolean circuitSpriteMode = game.phase == TrainingScreen.Mode.CIRCUITO;
            renderer3.primaryMask = circuitSpriteMode ? game.layout.primaryMask : null;
            renderer3.secondaryMask = circuitSpriteMode ? game.layout.secondaryMask : null;
            renderer3.overlayPainter = game::paintOverlay;
            renderer3.goalkeeperMask = circuitSpriteMode ? game.spriteVisibility : null;
            // En modo IA sin modelo se dibuja con aiMode = -2 y después se repone el valor anterior.
            int finalAiMode = renderer3.aiMode;
            boolean iaNandu = game.phase == TrainingScreen.Mode.IA && game.aiController.model == null;
            if (iaNandu) renderer3.aiMode = -2;
            double factor = resolutionScale;
            if (factor > 0.999) {
                renderer3.scaledPass = true;
                renderer3.drawMatch(g, width, height, currentState, game.pendingDelta);
            } else {
                int bw = Math.max(1, (int) Math.round(width * factor));
                int bh = Math.max(1, (int) Math.round(height * factor));
                if (backBuffer == null || backBuffer.getWidth() != bw || backBuffer.getHeight() != bh) {
                    backBuffer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_RGB);
                }
                Graphics2D g2 = backBuffer.createGraphics();
                int[] savedPixelCache = renderer3.pixelCache;
                renderer3.pixelCache = null;
                double sx = (double) bw / width, sy = (double) bh / height;
                try {
                    g2.scale(sx, sy);
                    renderer3.scaledPass = true;
                    renderer3.drawMatch(g2, width, height, currentState, game.pendingDelta);
                } finally {
                    g2.dispose();
                    renderer3.pixelCache = savedPixelCache;
                }
                RenderingHints.Key k = RenderingHints.KEY_INTERPOLATION;
                Object prev = g.getRenderingHint(k);
                g.setRenderingHint(k, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.drawImage(backBuffer, 0, 0, width, height, null);
                if (prev != null) g.setRenderingHint(k, prev);
            }
            // Per-frame renderer settings are cleared so that other screens and drawScaled do not
            // inherit this game's masks or overlay painter.
            renderer3.scaledPass = false;
            if (iaNandu) renderer3.aiMode = finalAiMode;
            renderer3.primaryMask = null;
            renderer3.secondaryMask = null;
            renderer3.overlayPainter = null;
            renderer3.goalkeeperMask = null;
            // Controles táctiles: sólo se dibujan si existe el overlay.
            TouchOverlay ov = arena;
            if (ov != null) {
                ov.emojiImage = null;
                ov.emojiPressed = false;
                ov.fpsText = String.valueOf(cuadrosUltimos);
                ov.pingText = null;
                ov.menuVisible = false;
                ov.hudHidden = false;
                TouchOverlay.Action overlayAction = ov.drawHud(g, renderer, width, height, prompt == Dialog.NADA && !lobby.visible, false, false);
                // Only these four overlay actions are handled here. Any other result is ignored.
                if (overlayAction == TouchOverlay.Action.AJUSTES || overlayAction == TouchOverlay.Action.CAMARA
                        || overlayAction == TouchOverlay.Action.MAS || overlayAction == TouchOverlay.Action.MENOS) {
                    handleOverlayAction(overlayAction);
                }
            }
            boolean touchMode = arena != null;
            TrainingScreen.Action act = game.drawScreen(g, width, height, touchMode);
            if (act == TrainingScreen.Action.VOLVER) { game.reset(); return; }
            if (act == TrainingScreen.Action.JUGAR) { game.finalJugada = false; startGame(TrainingScreen.Mode.JUGADA); return; }
            // A locked play still moves playIndex forward. The game is then reset and the purchase
            // message is shown instead of starting the play.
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
                game.showError("La jugada " + siguiente + " se compra una vez: tocá COMPRAR");
                return;
            }
            // Circuits advance from the current layout number. circuitIndex changes only when the
            // next circuit is unlocked.
            if (act == TrainingScreen.Action.SIGUIENTE) {
                int siguiente = game.layout.number + 1;
                if (game.isLevelUnlocked(siguiente)) { game.circuitIndex = siguiente; startGame(TrainingScreen.Mode.CIRCUITO); }
                else { game.reset(); game.showError("El circuito " + siguiente + " se compra una vez: tocá COMPRAR"); }
                return;
            }
        }
    }

    /**
     * Prepares the game for the chosen mode and starts it. If anything fails, including loading or
     * parsing the court, the game is reset and the key state is left as it was.
     */
    private void startGame(TrainingScreen.Mode mode) {
        try {
            game.playerLabel = nickname;
            game.message2 = loadAvatar();
            // A value already held in extrapolationMs takes precedence over the loaded one.
            int extrapolation = extrapolationMs != null ? extrapolationMs : loadExtrapolation();
            game.setSpeed(extrapolation);
            String json;
            if (mode == TrainingScreen.Mode.CIRCUITO) {
                // El circuito arma su cancha por código según su número.
                json = CircuitMap.forId(game.circuitIndex).toJson();
            } else {
                // Plays and the AI mode use MAP_NAMES[3]. All other non-circuit modes use
                // MAP_NAMES[0].
                String variante = mode == TrainingScreen.Mode.JUGADA || mode == TrainingScreen.Mode.IA
                        ? MAP_NAMES[3] : MAP_NAMES[0];
                json = loadCancha(variante);
            }
            Stadium stadium = Stadium.fromJson(json);
            game.enterPhase(mode, stadium);
            // The circuit pitch is built only after enterPhase has run with the new stadium.
            if (mode == TrainingScreen.Mode.CIRCUITO) {
                renderer3.pitchRenderer.buildPitch(stadium, game.layout.geometry());
            }
            // Limpia el estado del teclado para que ninguna tecla quede "pegada".
            Arrays.fill(keysDown, false);
            activeKeys.clear();
        } catch (Exception e) {
            game.reset();
        }
    }

}
