package com.fenmenia.motor;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Ventana {

    static final int defaultWidth = 209;
    private static final String[] MAP_NAMES = {"nanduti-futsal-x3", "nanduti-futsal-x4", "nanduti-futsal-x5", "nanduti-futsal-x7"};
    private final Set<Integer> activeFingers;

    private JFrame frame;
    private Canvas canvas;
    private static final List<Player> players = new ArrayList<>();
    private static final int frameLimit = 300;
    private static final Color darkBlue = new Color(0x16304F);
    private static final Color lineColor = new Color(0x070F1B);
    private static final Color highlightColor = new Color(0xE8F1FF);

    final MatchRenderer renderer3 = new MatchRenderer();
    private final GhostOverlayRenderer background = new GhostOverlayRenderer();

    volatile boolean running = true;
    UiPainter renderer;
    SettingsDialog audience;
    final Set<String> activeKeys = ConcurrentHashMap.newKeySet();

    private long startTime;
    private double zoom;
    private final StringBuilder log;
    private long lastFrameTime;
    private long lastTick;
    private final LayerCache audioRequest;
    private String roomName;
    final ConcurrentLinkedQueue<Runnable> tasks;
    Dialog prompt;
    final GameFrame gameState;
    boolean bookmarked;
    private boolean cortado;
    private LobbyPanel lobbyPanel;
    final ConcurrentLinkedQueue<int[]> eventosEntrada;
    private final long[] frameTimes;
    private final LogWriter cache;
    private StatusPanel statusPanel;
    private BufferedImage buffer;
    private long lastPaint;
    private boolean fullscreen;
    private boolean closing;

    enum Dialog {NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR, CREAR, TOKEN, CHECK, LINK, AJUSTES, PORLINK}

    /**
     * El guion: comandos ejecutados en orden, cada uno cuando se cumple su condición.
     */
    private final class Condition {
        private final String[] lines;
        private int index;
        /**
         * Phase of a drag: 0 press, 1 move, 2 release. markDone resets it to 0.
         */
        private int cursor;
        /**
         * -1 means the current step has not started timing yet.
         */
        private long lastStamp;
        private long phaseStart;
        /**
         * Keyed by lower-cased player name.
         */
        private final Map<String, double[]> positions;

        Condition(String[] lines) {
            this.lines = lines;
            this.positions = new HashMap<>();
            this.lastStamp = -1L;
        }

        private void markDone(String line) {
            System.out.println("[guion] ✓ " + line);
            index++;
            lastStamp = -1;
            cursor = 0;
        }

        void advance(long now) throws Exception {

            // Past the last line every call does nothing. The script itself ends the run only
            // through "fin" or the timeout.
            if (index >= lines.length) return;
            if (lastStamp < 0) lastStamp = now;
            // Milliseconds since this step first ran. lastStamp is reset to -1 whenever a step
            // finishes, so each step is timed on its own: 250_000_000 ns gives 250 ms.
            long elapsed = (now - lastStamp) / 1_000_000;

            String line = lines[index].trim();
            // Blank lines are skipped without logging and restart the step timer.
            if (line.isEmpty()) {
                index++;
                lastStamp = -1;
                return;
            }

            // Only the first colon splits, so the argument may contain more colons.
            int colon = line.indexOf(':');
            String cmd = colon < 0 ? line : line.substring(0, colon);
            String arg = colon < 0 ? "" : line.substring(colon + 1);

            boolean done;
            switch (cmd) {
                // The early return skips the timeout check at the end, which is why a pause never
                // expires. When the pause is over, control falls out of the switch to markDone.
                case "espera" -> { //espera:500 → pausa en milisegundos (no vence por tiempo)
                    done = elapsed >= Long.parseLong(arg);
                    if (!done) return;
                }
                case "toca" -> { //toca:control → clic en el control

                    int[] r = findKeyList(arg);
                    // The control must be found and the step must be at least 120 ms old before
                    // the click. Otherwise the step waits, up to the 25 s limit.
                    if (r != null && elapsed >= 120) {
                        renderer.setPointer(r[0] + r[2] / 2, r[1] + r[3] / 2, false);
                        done = true;
                    } else {
                        done = false;
                    }
                }
                case "marca" -> { //marca:nombre → guarda la posición actual del jugador llamado así

                    // This runs later through the tasks queue, but the step counts as done now. If
                    // the player or its body is missing, nothing is stored.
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
                    // The canvas is captured now, so the event goes to the canvas of this step and
                    // not to whatever the field holds when the Swing thread runs.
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

                    // Typed characters are queued tagged 1 and key codes tagged 0. "repite" adds a
                    // third element, 1, to ask for repetition.
                    for (char c : arg.toCharArray()) eventosEntrada.add(new int[]{1, c});
                    done = true;
                }
                case "cartel" -> {
                    lobbyPanel.showLobbyHeader(Team.ROJO, 1, 0);
                    done = true;
                }
                case "cuadro" -> { //cuadro:ruta.png → vuelca lo pintado

                    // Without a painted buffer the step stays pending and is retried until the
                    // timeout.
                    if (buffer != null) ImageIO.write(buffer, "png", new File(arg));
                    done = buffer != null;
                }
                case "memoria" -> { //memoria:etiqueta → memoria usada (con GC forzado) por la consola


                    Runtime rt = Runtime.getRuntime();
                    // System.gc is only a request, so it is called twice before measuring. Bytes
                    // are shown in whole MB: 52_428_800 bytes prints as 50 MB.
                    System.gc();
                    System.gc();
                    System.out.println("[memoria] " + arg + ": "
                            + Math.round((rt.totalMemory() - rt.freeMemory()) / 1048576d) + " MB");
                    done = true;
                }
                case "sueltadedo" -> { //sueltadedo:n → levanta ese dedo

                    int finger = Integer.parseInt(arg);
                    TouchOverlay.onPointerUp2(finger);
                    activeFingers.remove(finger);
                    done = true;
                }
                case "tecla" -> { //tecla:tecla

                    eventosEntrada.add(new int[]{0, keyCode(arg)});
                    done = true;
                }
                case "repite" -> { //repite:tecla → tecla con repetición

                    eventosEntrada.add(new int[]{0, keyCode(arg), 1});
                    done = true;
                }
                case "sube" -> { //sube:tecla → suelta la tecla mantenida

                    activeKeys.remove(arg);
                    done = true;
                }
                case "dedo" -> { //dedo:n=control[+dx,+dy] → apoya o mueve ese dedo

                    // The argument must contain '='. Without it substring(0, -1) throws and the
                    // exception leaves advance.
                    int eq = arg.indexOf('=');
                    int finger = Integer.parseInt(arg.substring(0, eq));
                    // Group 1 takes the control name lazily, so an optional trailing signed pair
                    // is split off. "2=saque+10,-5" gives finger 2, control "saque" and offsets 10
                    // and -5.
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
                    // Finger positions add renderer.clickX/clickY to the control's centre plus the
                    // optional offset. For r = {100,40,60,20}, clickX 0 and "+10", x is 140.
                    float x = renderer.clickX + r[0] + r[2] / 2f
                            + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", "")));
                    float y = renderer.clickY + r[1] + r[3] / 2f
                            + (m.group(3) == null ? 0 : Integer.parseInt(m.group(3).replace("+", "")));

                    // A finger already down is moved. Otherwise it is recorded as down only when
                    // onPointerDown2 reports a hit. The step finishes either way.
                    if (activeFingers.contains(finger)) {
                        TouchOverlay.onPointerMove2(finger, x, y);
                    } else if (TouchOverlay.onPointerDown2(finger, x, y)) {
                        activeFingers.add(finger);
                    } else {
                        System.out.println("[guion] (ese dedo no cayó en ningún control)");
                    }
                }
                case "arrastra" -> { //arrastra:desde>hasta, o desde>dx,dy relativo al centro de «desde»

                    int sep = arg.indexOf('>');
                    int[] a = findKeyList(arg.substring(0, sep));
                    String to = arg.substring(sep + 1);
                    // A relative target "dx,dy" is offset from the centre of the source control
                    // and given zero width and height, so the later centre calculation leaves it
                    // unchanged. For source {100,40,60,20} and "+10,-5" the target is (140,45). If
                    // the source is not found, the target is null too.
                    int[] b = to.matches("[+-]?\\d+,[+-]?\\d+")
                            ? (a == null ? null : new int[]{
                            a[0] + a[2] / 2 + Integer.parseInt(to.split(",")[0].replace("+", "")),
                            a[1] + a[3] / 2 + Integer.parseInt(to.split(",")[1].replace("+", "")), 0, 0})
                            : findKeyList(to);
                    // Tres fases: apretar en el origen, mover al destino, soltar
                    if (cursor == 0 && a != null && elapsed >= 120) {
                        // Each phase waits on the one before: the press needs 120 ms into the
                        // step, and the move and release need 150 ms more each, so a drag takes at
                        // least 420 ms. hoverX/hoverY keep the press point so the release can
                        // report where the drag began.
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
                    // The binding is applied on the tasks queue, and only while the settings
                    // dialog is open and waiting for a key. The step is done regardless.
                    tasks.add(() -> {
                        if (prompt == Dialog.AJUSTES && audience.pendingBinding != null) audience.bindKey(arg);
                    });
                    done = true;
                }
                case "baja" -> { //baja:tecla → la deja apretada

                    activeKeys.add(arg);
                    done = true;
                }
                case "carga" -> { //carga:ruta → carga esa cancha


                    // The path is parsed here, so a malformed one throws from this step and not
                    // inside the queued task.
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

                    // lastIndexOf lets the control name itself contain '='.
                    int eq = arg.lastIndexOf('=');
                    int[] r = findKeyList(arg.substring(0, eq));
                    if (r != null && elapsed >= 120) {
                        renderer.mouseX = r[0] + r[2] / 2;
                        renderer.mouseY = r[1] + r[3] / 2;
                        renderer.scroll(Integer.parseInt(arg.substring(eq + 1)));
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
                    while (n-- > 0) eventosEntrada.add(new int[]{0, KeyEvent.VK_BACK_SPACE});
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
                // An unknown command throws out of advance.
                default -> throw new IllegalArgumentException("guion: no entiendo «" + line + "»");
            }

            if (done) {
                markDone(line);
            } else if (elapsed > 25_000) {
                // Paso vencido: se corta el guion y se cierra
                System.out.println("[guion] ✗ no se llegó a: " + line + "   (a la vista: "
                        + String.join(" | ", renderer.hitboxes.keySet()) + ")"
                        + (line.contains("encabezados:") ? " · encabezados armados: "
                        + (renderer3 == null ? "?" : renderer3.headerCount) : ""));
                // A step not finished within 25 s marks the run as cut and stops it. The log lists
                // the hitbox names on screen at that moment.
                cortado = true;
                running = false;
            }
        }
    }
}
