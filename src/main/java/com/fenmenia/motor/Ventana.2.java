package com.fenmenia.motor;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Ventana {

    // Bundled stadiums, picked with keys 1-4; the first one is the default.
    private static final String[] MAP_NAMES = {
        "nanduti-futsal-x3", "nanduti-futsal-x4",
        "nanduti-futsal-x5", "nanduti-futsal-x7",
    };

    private static final Color darkBlue = new Color(0x16304F);
    private static final Color lineColor = new Color(0x070F1B);
    private static final Color highlightColor = new Color(0xE8F1FF);
    private static Color colorBarra;
    private static Color activeButton;

    /** Which keys are held down (indexed by the KeyEvent codes). */
    final boolean[] keysDown = new boolean[256];

    private final Match game2 = new Match();
    final Camera renderer3 = new Camera();
    private final Recorder background = new Recorder();
    private final Player localPlayer = new Player("Vos", Team.ROJO);
    private final Player rivalTeam = new Player("Rival", Team.AZUL);

    /** Name of a stadium requested with keys 1-4 (thread-safe). */
    private volatile String pendingText = null;
    /** Whether the loop is still running (thread-safe). */
    volatile boolean running = true;
    /** Whether they're asking for the match to be started over (key R). */
    private volatile boolean loading = false;
    /** Set by key P. */
    private volatile boolean ready = false;
    /** Set by key C: moves on to the next of HaxBall's own stadiums. */
    private volatile boolean closing = false;
    /** Index of the HaxBall stadium in use, -1 when none. */
    private int selectedIndex = -1;

    Leaderboard session;

    private final PitchRenderer clock = new PitchRenderer();
    /** Set by key V: moves on to the next stadium image. */
    private volatile boolean cycleRequested = false;
    private volatile Map<String, String> keyMap = PreferenceStore.defaultKeys();
    private long startTime;
    int frameCount3;

    private CelebrationRules guestRoom;
    boolean debug;

    private BallRenderer almacenBusquedas;

    private Assets assets;

    boolean cerrado;

    enum Pantalla {
        INICIO,
        LISTA,
        SALA,
        ENTRENAMIENTO
    }

    enum Dialogo {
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

    private void run(String nombreArg, int maxSegundos) throws Exception {
        // The stadium to start with: the argument (a bundled stadium name or a json file),
        // or else the one on key 1.
        Stadium league = null;
        // A path to an existing regular file is always read as json, never looked up by name.
        if (nombreArg != null && !Files.isRegularFile(Paths.get(nombreArg))) {
            league = Stadium.fromName(nombreArg);
        }
        // Remembering the index lets key C continue from this stadium.
        if (league != null) selectedIndex = league.presetIndex;
        else {
            String text2 = nombreArg != null
                ? new String(Files.readAllBytes(Paths.get(nombreArg)), StandardCharsets.UTF_8)
                : readStadiumText(MAP_NAMES[0]);
            league = Stadium.fromJson(text2);
        }
        game2.players.add(localPlayer);
        game2.players.add(rivalTeam);
        BannerOverlay banner = new BannerOverlay();
        renderer3.bannerOverlay = banner;
        game2.listener = new Match.Listener() {
            @Override public void onGoal(Team team) { banner.queueScore(team); }
            @Override public void onTimeUp() { banner.queueTimeUp(); }
            @Override public void onMatchEnd(Team winner) { banner.queueVictory(winner); }
        };
        game2.setup(league);

        renderer3.clickTarget = new HaxballAssets();
        renderer3.clickTarget.startLoading(maxSegundos <= 0);

        PreferenceStore prefs = new PreferenceStore(maxSegundos > 0);

        String ubicacionCanchaPropiedad;
        ubicacionCanchaPropiedad = System.getProperty("motor.estadio");
        // The motor.estadio property overrides the saved choice; without either, "" is used.
        clock.selectedKey = ubicacionCanchaPropiedad != null
            ? ubicacionCanchaPropiedad : prefs.getString("nh_cancha", "");
        renderer3.pitchRenderer = clock;

        Canvas canvas = new Canvas();
        canvas.setPreferredSize(screenSize());
        canvas.setBackground(new Color(0x2A3A40));
        canvas.setIgnoreRepaint(true);

        JFrame frame = new JFrame("Motor \u00d1andut\u00edHax (prueba) \u2014 " + game2.court.name);
        // Closing only clears running, so the loop finishes its frame, prints the timed-run report
        // and then disposes the frame itself.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                running = false;
            }
        });
        KeyAdapter keys = new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                // Codes of 256 or more are not tracked as held, though the one-shot keys below
                // still work.
                if (code < keysDown.length) keysDown[code] = true;
                if (code == KeyEvent.VK_R) loading = true;
                if (code == KeyEvent.VK_P) ready = true;
                if (code == KeyEvent.VK_C) closing = true;
                if (code == KeyEvent.VK_V) cycleRequested = true;
                if (code >= KeyEvent.VK_1 && code <= KeyEvent.VK_4) {
                    // VK_1..VK_4 are consecutive, so this maps them to 0..3.
                    pendingText = MAP_NAMES[code - KeyEvent.VK_1];
                }
            }
            @Override public void keyReleased(KeyEvent e) {
                int code = e.getKeyCode();
                if (code < keysDown.length) keysDown[code] = false;
            }
        };
        canvas.addKeyListener(keys);
        // Registered on both, since either the frame or the canvas may hold focus.
        frame.addKeyListener(keys);
        // Switching apps must not leave keys held down.
        frame.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent e) {
                Arrays.fill(keysDown, false);
            }
        });
        // invokeAndWait makes the canvas displayable before createBufferStrategy below, which
        // needs that.
        SwingUtilities.invokeAndWait(() -> {
            frame.add(canvas);
            frame.pack();
            // A timed run is shown by showWindow, without centering or asking for focus.
            if (maxSegundos > 0) {
                showWindow(frame);
                return;
            }
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            canvas.requestFocus();
        });
        canvas.createBufferStrategy(2);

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
        double msPaso = 16.666666666666668;

        long comienzoMedicion = inicio;
        long proximoDibujo = inicio;
        long tickPaso = 0; // physics steps since the start

        // Fixed-step loop: frame time piles up in acumulado and is spent in whole physics steps.
        // anterior takes this frame's time only after the body, so the next delta spans the whole
        // frame including drawing and waiting.
        for (long ahora; running; anterior = ahora) {
            ahora = System.nanoTime();
            double transccidaMs = (ahora - anterior) / 1_000_000.0;
            // The first 30 frames are left out of the statistics.
            if (midiendo > 30) {
                peor = Math.max(peor, transccidaMs);
                sumaDelta += transccidaMs;
                sumaDelta2 += transccidaMs * transccidaMs;
            }
            // Capped after the statistics take the raw value, so one long stall runs at most 250 /
            // 16.67 = 15 physics steps instead of a burst large enough to stall the next frame
            // too.
            if (transccidaMs > 250) transccidaMs = 250;
            acumulado += transccidaMs;

            // Key handlers only set volatile fields, so the match is set up only on this loop
            // thread. The title goes back through invokeLater because Swing components belong to
            // the event thread.
            if (pendingText != null) {
                String texto = pendingText;
                pendingText = null;
                game2.setup(Stadium.fromJson(readStadiumText(texto)));
                final String nuevoTitulo = "Motor \u00d1andut\u00edHax (prueba) \u2014 " + game2.court.name;
                SwingUtilities.invokeLater(() -> frame.setTitle(nuevoTitulo));
            }

            // V: the next stadium image, wrapping around to none; the choice is saved.
            if (cycleRequested) {
                cycleRequested = false;

                List<PitchRenderer.StadiumInfo> estadios = clock.getStadios();
                int indiceActual = -1;
                for (int i = 0; i < estadios.size(); i++) {
                    if (estadios.get(i).key.equals(clock.selectedKey)) {
                        indiceActual = i;
                    }
                }
                int indiceSiguiente = indiceActual + 1;
                // A key not in the list, including "", leaves indiceActual at -1, so the next
                // choice is the first image. After the last one it is "", none. With an empty list
                // it is always "". None is stored as null.
                clock.selectedKey = indiceSiguiente >= estadios.size()
                    ? "" : estadios.get(indiceSiguiente).key;
                prefs.setValue("nh_cancha",
                    clock.selectedKey.isEmpty() ? null : (Object) clock.selectedKey);
            }

            // C: the next of HaxBall's own stadiums, also shown in the title.
            if (closing) {
                closing = false;
                // Starting from -1, the first press gives 0. After the last index it wraps to 0. A
                // stadium from a name keeps its presetIndex, so C moves on from that one.
                selectedIndex = (selectedIndex + 1) % Stadium.NAMES.length;
                game2.setup(Stadium.forIndex(selectedIndex));

                final String nuevoTitulo = "Motor \u00d1andut\u00edHax (prueba) \u2014 "
                    + game2.court.name + " (de f\u00e1brica de HaxBall)";
                SwingUtilities.invokeLater(() -> frame.setTitle(nuevoTitulo));
            }

            // P: pausa.
            if (ready) {
                ready = false;
                // Any countdown other than 120 becomes 120, and 120 becomes 119, so repeated
                // presses alternate between the two.
                if (game2.countdown != 120) {
                    game2.countdown = 120;
                } else {
                    game2.countdown = 119;
                }
            }

            // R, or a finished match: start over on the same stadium.
            if (loading || game2.isFinished()) {
                loading = false;
                banner.reset();
                game2.setup(game2.court);
            }

            // A timed run plays by itself; otherwise the keys held down move the player.
            int dir = maxSegundos > 0
                ? facingBits(tickPaso)
                : keyDirectionBits();
            // The direction is read once per frame and applied to every step run in it. The
            // leftover below one step stays in acumulado for the next frame.
            while (acumulado >= msPaso) {
                localPlayer.applyInput(dir);
                game2.tick();
                pasos++;
                tickPaso++;
                acumulado -= msPaso;
            }

            // The banner advances by the clamped frame time, and only while the match is active.
            if (Camera.isMatchActive(game2)) {
                banner.advance(transccidaMs / 1000.0);
            }

            long iniciodibujo = System.nanoTime();
            boolean dibujoUnNanosegundo = false;
            // Drawn again until the buffer contents are neither restored nor lost.
            do {
                Graphics2D g = (Graphics2D) strategy.getDrawGraphics();
                try {
                    // The last argument is the fraction of a step still pending, in 0..1 (e.g. 8.3
                    // ms left gives 0.5), for drawing between two physics states.
                    renderer3.render(g, canvas.getWidth(), canvas.getHeight(), game2,
                        acumulado / msPaso);
                } finally {
                    g.dispose();
                }
                if (!strategy.contentsRestored()) {
                strategy.show();
                if (!strategy.contentsLost()) {
                Toolkit.getDefaultToolkit().sync();
                dibujoUnNanosegundo = midiendo > 30;
                if (dibujoUnNanosegundo) transfMs += (System.nanoTime() - iniciodibujo) / 1_000_000.0;
                frames++;
                midiendo++;
                    // Once a second the status line shows the frames and steps of that second, and
                    // both counters restart.
                    if (ahora - comienzoMedicion >= 1_000_000_000L) {
                        final int f = frames, s = pasos;
                        renderer3.statusLine = f + " cuadros \u00b7 " + s + " pasos por segundo"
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
                    long cuanto = proximoDibujo - System.nanoTime();
                    // More than 50 ms behind, the wait is skipped so the frames don't hurry to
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
            // Mean of the measured deltas and their deviation as sqrt(E[x²] - mean²), clamped at 0
            // against rounding. Samples start when midiendo passes 30, hence midiendo - 31, at
            // least 1. E.g. deltas 16 and 18: mean 17, E[x²] 290, deviation 1 ms, uneven 5.9 %.
            double medianaMs = sumaDelta / Math.max(1, midiendo - 31);
            double desviacionMs = Math.sqrt(
                Math.max(0, sumaDelta2 / Math.max(1, midiendo - 31) - medianaMs * medianaMs));
            System.out.println("[motor] cancha: " + game2.court.name);
            System.out.println("[motor] monitor: " + tasaMonitor + " Hz \u00b7 en fila con el monitor: "
                + (usarDwm ? "s\u00ed (Windows avisa cada pasada)"
                           : "no, se espera con un reloj (" + DwmVsync.loadError + ")"));
            System.out.printf("[motor] dibujar y mostrar un cuadro lleva %.2f ms%n",
                transfMs / Math.max(1, midiendo - 31));
            System.out.printf("[motor] cuadros: %.1f por segundo \u00b7 cada %.2f ms \u00b7 desparejo %.1f %% \u00b7 el peor hueco %.1f ms%n",
               1000.0 / medianaMs, medianaMs,
               desviacionMs * 100.0 / medianaMs, peor);
            // Counts the partial step still in the accumulator. Divides by the time up to the last
            // frame start, not the exit time.
            double pasool = (tickPaso + acumulado / msPaso) * 1e9 / (anterior - inicio);
            System.out.printf("[motor] pasos de la f\u00edsica: %.2f por segundo (tienen que ser 60)%n", pasool);
            Body pelota = game2.getBall();
            System.out.println("[motor] marcador " + game2.blueGoals + "-" + game2.redGoals
                + " \u00b7 pelota en " + Math.round(pelota.x) + ", " + Math.round(pelota.y)
                + " \u00b7 vos en " + Math.round(localPlayer.disc.x) + ", " + Math.round(localPlayer.disc.y));
        }
        frame.dispose();
        ImageSupport.exit(0);
    }

    final boolean isLanGame() {
        // False when there is no session.
        return session != null && "lan".equals(session.entryMode());
    }

    private static Path nickFile() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "nick.txt");
    }

    private static String readNick() {
        try {
            // Whitespace is trimmed. A blank or unreadable file gives null.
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
     * The mode always applies to the camera at once, but is saved only outside debug.
     */
    final void setCameraMode(int mode) {
        renderer3.cameraMode = mode;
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
        try {
            // Any number read is passed through Chat.clampSize. 160 is used only when reading or
            // parsing fails.
            return Chat.clampSize(Integer.parseInt(Files.readString(chatFile()).trim()));
        } catch (Exception ignorado) {
            return 160;
        }
    }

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

    private static void saveNick(String apodo) {
        try {
            // Written to a temporary file first, then moved over the old one.
            Path archivo = nickFile();
            // The temporary file is nick.txt.tmp beside the real one, so the move stays within one
            // directory.
            Path temporal = archivo.resolveSibling(archivo.getFileName() + ".tmp");
            Files.createDirectories(archivo.getParent());
            Files.writeString(temporal, PreferenceStore.stripSurrogates(apodo));
            Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignorado) {
            // the nick just isn't saved
        }
    }
}
