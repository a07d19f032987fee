package com.fenmenia.motor;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Locale;
import javax.swing.JFrame;

public final class Ventana {
    private static final Color darkBlue = new Color(1454159);
    private static final Color lineColor = new Color(462619);
    private static final Color highlightColor = new Color(15266303);
    private static final Color borderColor;
    private static final Color accentColor;
    final MatchRenderer renderer3 = new MatchRenderer();
    private final GhostOverlayRenderer background = new GhostOverlayRenderer();
    private final Player localPlayer = new Player("Vos", Team.ROJO);
    private final Player rivalTeam = new Player("Rival", Team.AZUL);
    private volatile String pendingText = null;
    volatile boolean running = true;
    private volatile boolean loading = false;
    private volatile boolean ready = false;
    private volatile boolean closing = false;
    private int frameCount = 0;
    UiPainter renderer;
    private MenuRenderer assetCache;
    private SoundEngine audio;
    NanduWebClient session;
    private LobbyRenderer icons;
    private MainMenuRenderer lobby;
    final TouchOverlay arena;
    private int capIndex;
    private double angle;
    private double cursorY;
    private long lastFrameTime2;
    private final CourtLibrary config2;
    private JFrame frame;
    private Canvas canvas;
    private String errorMessage;
    private volatile boolean dialogOpen;
    Screen screen;
    Dialog prompt;
    private RemoteRoom room;
    private IdentityKey cursorPainter;
    private final MatchRenderer escenaAuxiliar;
    final GamepadReader drawer;
    private boolean dirty;
    private volatile int cursorTipo;
    String nickname;
    boolean debug;
    private boolean cortado;
    private BallRenderer almacenBusquedas;
    private long idleSince;
    private int lastWidth;
    private boolean paused;
    private final StringBuilder log;
    private boolean dibujarFondo;
    private boolean dibujarBarra;
    private boolean ballKicked;
    private GameFrame currentMatch;
    private GameFrame fallbackStadium;
    private int leftInset;
    private int rightScore;
    private int ballX;
    private int ballY;
    private BufferedImage avatarImage;
    private boolean frameImageDark;
    private long tiempoJuego;
    private long tiempoVista;
    private long lastSync;
    private long lastFrameTime;
    private final LayerCache capaBarra;
    private boolean capasNativas;
    private long coverDeadline;
    private long lastInputTime;
    private int fotogramas;
    private long lastTick;
    TitleScreen coverRenderer;
    private long coverStart;
    boolean cerrado;
    private boolean chatClosed;
    private boolean closeRequested;
    private boolean coverAnimating;
    boolean arenaMode;
    private final double[][] heatmapValues;
    private final int[] coverOffset;
    private SplashRenderer coverState;
    private long introStart;
    private long introBegin;
    private boolean introSkipRequested;
    private Runnable aplicarTarea;
    private double introOffset;
    private final double[][] introTimes;
    private final int[] counters;

    static enum Screen {
        INICIO,
        LISTA,
        SALA,
        ENTRENAMIENTO;
    }

    static enum Dialog {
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
     * La portada: se dibuja encima de todo y, mientras se abre, deja ver el programa debajo.
     * Al irse da paso a la presentación, si la trae, o directamente al programa.
     */
    private void drawSplash(Graphics2D g, int w, int h) {
        long ahora = System.nanoTime();
        // Zero means the cover has not started. The first frame sets its clock.
        if (coverStart == 0L) {
            coverStart = ahora;
            if (debug) {
                System.out.println("[motor] portada: aparece"
                        + (coverRenderer.previousFrame != null ? " (cerrándose sobre lo que se veía)" : ""));
            }
        }
        double t = (ahora - coverStart) / 1.0E9;
        // Once the cover is gone, the intro or the program is drawn in this same frame, so no
        // frame is left blank.
        if (coverRenderer.isGone(t)) {
            TitleScreen portada = coverRenderer;
            boolean conPresentacion = portada.playIntro;
            SplashRenderer presentacion = portada.intro;
            coverRenderer = null;
            cerrado = false;
            chatClosed = false;
            coverAnimating = false;
            coverDeadline = -1L;
            if (debug) {
                System.out.println(String.format(Locale.ROOT, "[motor] portada: se fue a los %.2f s", t));
                System.out.println("[motor] portada: " + formatTimes(heatmapValues[0], coverOffset[0]) + " tapando todo · "
                        + formatTimes(heatmapValues[1], coverOffset[1]) + " abriéndose (con el programa debajo)");
            }
            if (conPresentacion) {
                coverState = presentacion;
                introStart = 0L;
                // The intro starts 0.22 s in. drawIntro subtracts this from its start time.
                introOffset = 0.21999999999999997;
                introSkipRequested = false;
                renderer.resetFrame();
                drawIntro(g, w, h);
                return;
            }
            drawFrame2(g, w, h);
            return;
        }
        NanduWebClient cuenta = session;
        boolean enLinea = cuenta != null && cuenta.online;
        boolean conSesion = enLinea && cuenta.isLoggedIn();
        TitleScreen portada = coverRenderer;
        portada.sessionOnline = enLinea;
        portada.loggedIn = conSesion;
        if (conSesion) {
            portada.userName = session.currentNick();
        } else if (enLinea && "invitado".equals(session.accountKind())) {
            portada.userName = session.guestName();
        } else {
            portada.userName = null;
        }
        coverRenderer.avatar = conSesion ? lobby.openControlsDialog() : null;
        coverRenderer.version = "0.68";
        boolean pulsado = renderer.framePressed;
        // 0: la portada tapa todo; 1: se está abriendo y el programa se dibuja debajo.
        int abriendo = coverRenderer.isOpening(t) ? 1 : 0;
        // For the first 0.15 s of a fresh cover, the program is also drawn underneath.
        boolean alPrincipio = coverRenderer.previousFrame == null && coverRenderer.transitionStart < 0.0 && t < 0.15;
        Runnable tarea;
        // The pending task is cleared before it runs, so it runs only once, on the first opening
        // frame.
        if (abriendo != 0 && (tarea = aplicarTarea) != null) {
            aplicarTarea = null;
            tarea.run();
        }
        if (abriendo != 0 || alPrincipio) {
            renderer.resetFrame();
            Graphics2D debajo = (Graphics2D) g.create();
            try {
                drawFrame2(debajo, w, h);
            } finally {
                debajo.dispose();
            }
            // The cover sits on top, so the hitboxes left by the program drawn underneath must not
            // take clicks.
            renderer.hitboxes.clear();
            renderer.hoverChanged = false;
            renderer.clickPending = false;
        }
        // The cover is drawn in window coordinates, so any game offset is folded into the mouse
        // position and zeroed.
        if (renderer.clickX != 0 || renderer.clickY != 0) {
            renderer.mouseX += renderer.clickX;
            renderer.mouseY += renderer.clickY;
            renderer.hoverX += renderer.clickX;
            renderer.hoverY += renderer.clickY;
            renderer.clickX = 0;
            renderer.clickY = 0;
        }
        renderer.inputBlocked = false;
        // A hitbox over the whole window keeps every click on the cover.
        renderer.recordHitbox("portada", 0, 0, w, h);
        if (cerrado) {
            coverRenderer.drawBackground(g, w, h, t);
            if (lobby.drawSignIn(g, w, h) == MainMenuRenderer.LoginResult.VOLVER) {
                cerrado = false;
            }
        } else {
            TitleScreen.Action accion = coverRenderer.draw(g, w, h, t, renderer3.pixels, renderer3.pixelWidth, renderer3.pixelHeight);
            boolean clicAdentro = renderer.clickedIn(0, 0, w, h);
            if (accion == TitleScreen.Action.SESION) {
                if (conSesion) {
                    lobby.logout();
                    if (debug) {
                        System.out.println("[motor] portada: se cerró sesión");
                    }
                } else {
                    cerrado = true;
                    lobby.startLogin(null);
                    if (debug) {
                        System.out.println("[motor] portada: iniciar sesión");
                    }
                }
            } else if (accion == TitleScreen.Action.CERRAR) {
                if (debug) {
                    System.out.println("[motor] portada: cerrar la aplicación");
                }
                running = false;
            } else if ((chatClosed || pulsado || clicAdentro) && coverRenderer.canDismiss(t)) {
                leaveCover();
            }
        }
        // chatClosed counts for one frame only. -1 makes the next frame with a sidebar repaint the
        // surroundings.
        chatClosed = false;
        coverDeadline = -1L;
        coverAnimating = !renderer.suspended && (cerrado || coverRenderer.isAnimating(t));
        // Frame times are recorded only in debug, never in the first instants, and only while the
        // array has room.
        if (debug && !alPrincipio && coverOffset[abriendo] < heatmapValues[abriendo].length) {
            heatmapValues[abriendo][coverOffset[abriendo]++] = (System.nanoTime() - ahora) / 1.0E6;
        }
    }

    /**
     * La presentación que sigue a la portada. A los 7,25 s se abre y deja ver el programa debajo;
     * a los 8 s termina. Un clic la adelanta hasta ese punto.
     */
    private void drawIntro(Graphics2D g, int w, int h) {
        long ahora = System.nanoTime();
        // The start is moved back by introOffset so t begins there. introBegin keeps the real
        // start for the total-time log.
        if (introStart == 0) {
            introBegin = ahora;
            introStart = ahora - (long) (introOffset * 1.0E9);
            introOffset = 0;
            if (debug) {
                System.out.println("[motor] presentación: empieza");
            }
        }
        double t = (ahora - introStart) / 1.0E9;
        // Skipping moves the start back so that t lands exactly on 7.25 s (7,250,000,000 ns).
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
        // The pending task runs on the first frame at or after 7.25 s and is cleared before it
        // runs.
        if (t >= 7.25) {
            Runnable postHook = aplicarTarea;
            if (postHook != null) {
                aplicarTarea = null;
                postHook.run();
            }
        }
        // Al abrirse y en los primeros cuadros se dibuja el programa debajo; al principio sin mostrarlo.
        boolean fin = t > 7.25, acabo = t >= 8.0, rebobinando = t < 0.26;
        if (fin || rebobinando) {
            coverDeadline = -1;
            Graphics2D debajo = (Graphics2D) g.create();
            try {
                drawFrame2(debajo, w, h);
            } finally {
                debajo.dispose();
            }
            // While the program is drawn hidden, its hitboxes are dropped and the intro's
            // full-window hitbox is put back.
            if (rebobinando) {
                renderer.hitboxes.clear();
                renderer.hoverChanged = false;
                renderer.clickPending = false;
                renderer.recordHitbox("presentación", 0, 0, w, h);
            }
        }
        // From 8 s the intro is not drawn. The program was already drawn this frame because fin is
        // true.
        if (acabo) {
            coverState = null;
            if (debug) {
                System.out.println(String.format(Locale.ROOT, "[motor] presentación: terminó a los %.2f s de empezar", (ahora - introBegin) / 1.0E9));
                System.out.println("[motor] presentación: " + formatTimes(introTimes[0], counters[0]) + " tapando todo · " + formatTimes(introTimes[1], counters[1]) + " abriéndose (con el programa debajo)");
                System.out.println("[motor] presentación, al principio (dibujando el programa debajo, sin mostrarlo): " + formatTimes(introTimes[2], counters[2]));
            }
            return;
        }
        {
            coverState.renderFrame(g, w, h, t, renderer3.pixels, renderer3.pixelWidth, renderer3.pixelHeight);
            coverDeadline = -1;
            if (debug) {
                // Buckets: 0 covering everything, 1 opening, 2 the first instants.
                int i = fin ? 1 : rebobinando ? 2 : 0;
                if (counters[i] < introTimes[i].length) {
                    introTimes[i][counters[i]++] = (System.nanoTime() - ahora) / 1000000.0;
                }
            }
        }
    }

    private static String formatTimes(double[] xs, int n) {
        // With no samples there is nothing to sort.
        if (n == 0) {
            return "0 cuadros";
        }
        // Only the first n samples are sorted, so unused slots don't count. With n = 200 the
        // indexes are 100, 198 and 199. With n = 50 the 99 % and the worst are both index 49.
        double[] ordenados = Arrays.copyOf(xs, n);
        Arrays.sort(ordenados);
        return String.format(Locale.ROOT, "%d cuadros de %.2f / %.2f / %.2f ms (la mitad, el 99 %%, el peor)", n, ordenados[n / 2], ordenados[Math.min(n - 1, n * 99 / 100)], ordenados[n - 1]);
    }

    /**
     * Dibuja el programa entero en la ventana: en el modo con barra, el marco alrededor del juego,
     * el juego corrido a su lugar, la barra lateral y, encima, los menús y el globo de ayuda.
     */
    private void drawFrame2(Graphics2D g, int larg, int alto) {
        long ahora = System.nanoTime();
        if (canJoinRoom()) {
            // Pantalla de acceso: el juego queda sin desplazamiento.
            renderer.clickX = 0;
            renderer.clickY = 0;
            // -1 forces the surroundings to be repainted the next time the frame is drawn with a
            // sidebar.
            coverDeadline = -1;
            lobby.drawLoginScreen(g, larg, alto);
            return;
        }
        if (arenaMode && arena != null) {
            // The arena draws in window coordinates, so the current offset is folded into the
            // mouse position and then zeroed.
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
            if (escenario != null && escenario.pitch != null) {
                // Save the preview and HUD flags and restore them in finally, even if drawing the
                // pitch throws.
                boolean oFin = renderer3.forcePreview, oSec = renderer3.showHud;
                try {
                    renderer3.forcePreview = true;
                    renderer3.showHud = false;
                    renderer3.drawMatch(g, larg, alto, escenario, 0.0);
                    listoAlFondo = true;
                } catch (RuntimeException ignored) {
                    /* si la cancha no se puede dibujar, la escena va sin fondo */
                } finally {
                    renderer3.forcePreview = oFin;
                    renderer3.showHud = oSec;
                }
            }
            if (arena.renderScene(g, renderer, larg, alto, listoAlFondo)) {
                resetMatchState();
            }
            return;
        }
        // pa: 0 sin barra, 2 con barra y marco alrededor del juego.
        int pa = adSlotFor(larg);
        capIndex = pa;
        boolean caches = renderer3.pixels != null;
        if (lobby.open && screen != Screen.INICIO) {
            lobby.open = false;
        }
        if (lobby.open) {
            coverDeadline = -1;
        }
        // Clave de lo ya dibujado alrededor del juego: tamaño, barra, tema y menú abierto.
        long smWidth = ((long) larg << 40) | ((long) alto << 20) | ((long) pa << 4) | (UiPainter.darkTheme ? 1 : 0) | (lobby.visible ? 2 : 0);
        // Repaint the surroundings when there are no game pixels, the key changed, a second has
        // passed since the last repaint, or the tooltip showed last frame. The tooltip is drawn in
        // window coordinates over the frame. The key is never negative, so any code that sets
        // coverDeadline to -1 forces this repaint.
        boolean primera = !caches || smWidth != coverDeadline || ahora - lastInputTime > 1000000000L || renderer.tooltipVisible;
        if (caches && primera) {
            coverDeadline = smWidth;
            lastInputTime = ahora;
        }
        // With pa 2 the game sits 18 px from the left and 52 px from the top, with an 18 px bottom
        // margin and a 300 px sidebar. At 1280×720 that leaves 1280-300-36 = 944 by 720-52-18 =
        // 650. Any other nonzero pa keeps the sidebar but adds no offset.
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
                Graphics2D lg = (Graphics2D) avatarImage.createGraphics();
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
                // The border runs one pixel outside the game area on every side.
                lg.drawRect(18 - 1, 52 - 1, larg - 36 + 1, alto - 52 - 18 + 1);
                lg.dispose();
            }
            // Copy only the four strips around the game from the cached image. Between repaints
            // those pixels are left as they are.
            if (primera) {
                drawCover(g, 0, 0, larg, 52);
                drawCover(g, 0, 52, 18, alto - 52);
                drawCover(g, larg - 18, 52, 18, alto - 52);
                drawCover(g, 18, 52 + vab, larg - 36, alto - 52 - vab);
            }
        }
        g.translate(fx, fy);
        // Clip to the game rectangle so the game cannot paint over the frame or the sidebar.
        g.clipRect(0, 0, caux, vab);
        long desdeNulo = System.nanoTime();
        tiempoJuego += desdeNulo - ahora;
        // While a menu, the intro or the cover sits on top, the game takes no input. The flags are
        // cleared right after so the sidebar and menus still get it.
        renderer.inputBlocked = lobby.visible || lobby.open || coverState != null || coverRenderer != null;
        drawFrame(g, caux, vab);
        renderer.inputBlocked = false;
        renderer.inputLocked = false;
        // Undo the game's translate and clip, then move back to the game origin. The sidebar is
        // drawn at x = caux, just right of the game.
        g.setTransform(jx);
        g.setClip(jy);
        g.translate(fx, fy);
        long desdeLibro = System.nanoTime();
        tiempoVista += desdeLibro - desdeNulo;
        if (pa != 0) {
            String estado = "motor " + "0.68" + (audio.isLoaded()
                    ? ""
                    : " · sin los sonidos de HaxBall") + (session.isLoggedIn()
                    ? " · " + session.currentNick()
                    : " · sin cuenta");
            LobbyRenderer.MenuAction lf = LobbyRenderer.MenuAction.NADA;
            GameFrame lg = room != null ? currentMatch : null;
            // Blue goals come first, then red.
            icons.liveScore = lg != null && lg.match != null
                    ? new int[]{lg.match.blueGoals, lg.match.redGoals}
                    : null;
            icons.playerName = nickname;
            icons.atTopLevel = isCoverEnabled();
            icons.loggedIn = session.isLoggedIn();
            icons.userAvatar = icons.loggedIn ? lobby.openControlsDialog() : null;
            String codigoActiva = activeRoomCode();
            boolean calendario = codigoActiva != null
                    || room instanceof RoomHost && room.state == RoomState.ADENTRO;
            if (!capasNativas) {
                lf = icons.drawScreen(g, caux, 0, vab, codigoActiva, lastFrameTime2, calendario, estado);
            } else {
                // Firma de lo que muestra la barra: la capa se vuelve a pintar sólo si cambió.
                long firma = (icons.liveScore == null ? -1L : icons.liveScore[0] * 1000L + icons.liveScore[1]) * 31L
                        + lastFrameTime2 + (codigoActiva == null ? 0 : codigoActiva.hashCode()) + estado.hashCode()
                        + (nickname == null ? 0 : nickname.hashCode() * 131L) + (icons.userAvatar == null ? 0 : 7)
                        + (icons.getPendingConfirm() == null ? 0 : icons.getPendingConfirm().hashCode() * 13L);
                boolean cambio = firma != lastTick;
                lastTick = firma;
                Graphics2D lienzo = capaBarra.beginLayer(g, renderer, caux, 0, 300, vab, 250.0, cambio);
                if (lienzo != null) {
                    try {
                        lf = icons.drawScreen(lienzo, caux, 0, vab, codigoActiva, lastFrameTime2, calendario, estado);
                    } finally {
                        capaBarra.endLayer(renderer);
                    }
                }
                // If nothing was repainted around the game and the layer's releaseCount matches
                // the one recorded at the last full draw, only pending changes are merged.
                // Otherwise the whole layer is drawn and the count is recorded again.
                if (!primera && capaBarra.releaseCount == fotogramas) {
                    capaBarra.mergePending(renderer);
                } else {
                    capaBarra.draw(g, renderer);
                    if (caches) {
                        fotogramas = capaBarra.releaseCount;
                    }
                }
            }
            handleAction(lf);
        } else if (!lobby.visible && (session.online || debug) && prompt == Dialog.NADA && (!(arena != null && screen == Screen.SALA)) && (screen == Screen.SALA || !isLoggedIn())) {
            // Barra propia del modo sin barra lateral.
            drawHeader(g);
        }
        // Los menús van en coordenadas de ventana, encima del juego.
        if (lobby.visible) {
            lobby.drawMenuOverlay(g, -fx, -fy, larg, alto);
        } else if (lobby.open) {
            lobby.drawMenu(g, -fx, -fy, larg, alto);
        }
        // Globo de ayuda: también en coordenadas de ventana.
        renderer.tooltipVisible = renderer.drawTooltip(g, -fx, -fy, larg - fx, alto - fy);
        g.setTransform(jx); // volver al sistema de coordenadas de toda la ventana
        lastSync += System.nanoTime() - desdeLibro;
    }
}
