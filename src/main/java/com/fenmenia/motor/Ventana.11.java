package com.fenmenia.motor;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.fenmenia.motor.MenuRenderer.ConfirmRoom;

public final class Ventana  {
    private static final List<Player> playerList = new ArrayList<>();
    private static final Color darkBlue = new Color(0x16304F);
    private static final Color lineColor = new Color(0x070F1B);
    private static final Color highlightColor = new Color(0xE8F1FF);

    final boolean[] keysDown = new boolean[256];
    private final Match game2 = new Match();
    final MatchRenderer renderer3 = new MatchRenderer();
    private final GhostOverlayRenderer background = new GhostOverlayRenderer();
    private final Player localPlayer = new Player("Vos", Team.ROJO);
    private volatile String pendingText = null;
    UiPainter renderer;
    private MenuRenderer assetCache;
    NanduWebClient session;
    private MainMenuRenderer lobby;
    private volatile Map<String, String> keyBindings = SettingsStore.defaultKeys();
    final Set<String> activeKeys = ConcurrentHashMap.newKeySet();
    final String[] chatLines = new String[1024];
    private boolean chatEnabled;
    private boolean scoreDirty;
    private final CourtLibrary config2;

    private JFrame frame;
    private Canvas canvas;
    private String errorMessage;
    private int selectedIndex2;

    private final StringBuilder echoBuffer;
    private boolean banFlag;
    private volatile boolean dialogOpen;
    final ConcurrentLinkedQueue<Runnable> tasks;
    RoomList roomList;
    Dialog prompt;
    private RemoteRoom room;
    private String joinRoomName;
    boolean debug;
    private final StringBuilder passwordBuffer;
    private MatchOverlay renderer2;
    private int lastWidth;
    private boolean paused;
    private final StringBuilder log;
    private final StringBuilder errorBuilder;
    private boolean roomHasCustomId;
    // La comprobación automática en curso, si la hay.
    private RoomSession dialog;
    private String downloadedToken;
    private boolean busy;
    // Momento en que empezó la espera de la casilla. Pasados 45 s sin que salga, lo dice.
    private long elapsedNanos;
    private GameFrame currentMatch;

    private final long[] timings;
    private long lastTick;
    boolean cerrado;
    private boolean chatClosed;
    private boolean coverAnimating;

    private void drawState(Graphics2D graphics, int width, int height) {
        // Al entrar se prepara la pantalla del token y, si se puede, se lanza la comprobación.
        if (prompt != Dialog.TOKEN && prompt != Dialog.CHECK) {
            // This cast requires room to be a HostRoom whenever this screen opens. Any other room
            // type throws ClassCastException.
            roomHasCustomId = ((HostRoom) room).customId != null;
            errorBuilder.setLength(0);
            downloadedToken = null;
            prompt = Dialog.TOKEN;
            busy = canCheckToken();
            // The automatic check starts only for a room without its own id. Otherwise the token
            // screen waits for the user.
            if (!roomHasCustomId && busy) startTokenCheck();
        }
        if (prompt == Dialog.CHECK) {
            drawTokenCheck(graphics, width, height);
            return;
        }

        ConfirmRoom action = assetCache.drawTokenScreen(graphics, width, height, errorBuilder.toString(), roomHasCustomId, downloadedToken, busy);
        if (action == ConfirmRoom.OPEN) {
            openTokenPage();
        } else if (action == ConfirmRoom.PASTE) {
            pasteFromClipboard();
        } else if (action == ConfirmRoom.CANCEL) {
            resetToLobby();
        } else if (action == ConfirmRoom.CREATE) {
            createRoom();
        } else if (action == ConfirmRoom.RETRY) {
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
        // The previous check is closed before a new one starts, so two checks never run at once.
        if (dialog != null) dialog.close();
        roomHasCustomId = false;
        downloadedToken = null;
        errorBuilder.setLength(0);
        elapsedNanos = 0;
        dialog = RoomSession.start(RoomConnection.tokenPageUrl(), frame, canvas, MenuRenderer.getPanelColor(), debug, debug ? System.out::println : null);
        prompt = Dialog.CHECK;
    }

    /// Un fotograma de la comprobación: según su estado, crea la sala con el permiso
    /// obtenido, vuelve a pedir el token a mano o sigue esperando.
    private void drawTokenCheck(Graphics2D graphics, int width, int height) {
        // The field is read once, so this frame acts on a single check and a single state even if
        // they change meanwhile.
        RoomSession check = dialog;
        if (check == null) { prompt = Dialog.TOKEN; assetCache.drawBackground(graphics, width, height); return; }
        RoomSession.RoomState state = check.state;
        if (state == RoomSession.RoomState.LISTA) {
            // The reference is dropped before createRoom, so a finished check is never closed or
            // reused later.
            dialog = null;
            errorBuilder.setLength(0);
            // The token obtained is left in errorBuilder, the same buffer the token screen shows.
            errorBuilder.append(check.token);
            if (debug) System.out.println("[motor] la casilla dio el permiso: creo la sala con él");
            assetCache.drawBackground(graphics, width, height);
            createRoom();
            return;
        }
        if (state == RoomSession.RoomState.FALLO) {
            dialog = null;
            // The failure text goes into downloadedToken, which the token screen shows when the
            // user falls back to entering it by hand.
            downloadedToken = check.failure;
            prompt = Dialog.TOKEN;
            if (debug) System.out.println("[motor] la casilla no sirvió (" + check.failure + "): se pide el token a mano");
            assetCache.drawBackground(graphics, width, height);
            return;
        }
        boolean waiting = state == RoomSession.RoomState.ESPERANDO;
        long now = System.currentTimeMillis();
        // elapsedNanos holds a currentTimeMillis() timestamp in milliseconds, with 0 meaning "not
        // started". It restarts every time the state leaves ESPERANDO, so the 45000 ms hint counts
        // only the current wait.
        if (!waiting) elapsedNanos = 0; else if (elapsedNanos == 0) elapsedNanos = now;
        String status = state == RoomSession.RoomState.ABRIENDO
            ? "Cargando la comprobación…"
            : state == RoomSession.RoomState.PIDIENDO ? "Comprobación pasada: pidiendo el permiso…" :
            now - elapsedNanos > 45000 ? "¿No pasa? Con \"By hand\" se hace a mano."
                                       : "Esperando que marques la casilla";
        ConfirmRoom action = assetCache.drawHumanCheckScreen(graphics, width, height, status, waiting);
        // Sitúa la comprobación en coordenadas de la pantalla.
        if (!lobby.visible) check.moveTo(assetCache.originX + renderer.clickX, assetCache.originY + renderer.clickY);
        if (action == ConfirmRoom.CANCEL) {
            resetToLobby();
        } else if (action == ConfirmRoom.MANUAL) {
            // The check is closed before the reference is dropped, so it does not linger behind
            // the manual screen.
            check.close();
            dialog = null;
            prompt = Dialog.TOKEN;
        }
    }

    // ── Menú administrativo de opciones del jugador
    private void drawPlayerMenu(Graphics2D graphics, int width, int height) {
        // If the selected player has left the match, the menu closes on the next frame.
        Player player = currentMatch != null && room != null ? currentMatch.playerById(selectedIndex2) : null;
        if (player == null) {
            prompt = Dialog.NADA;
            return;
        }
        // With no local player found, the menu is drawn as for a non-admin.
        Player me = currentMatch.playerById(room.localPlayerId);
        boolean isAdmin = me != null && me.admin;
        if (prompt == Dialog.JUGADOR) {
            ConfirmRoom action = assetCache.drawAdminMenu(graphics, width, height, player, isAdmin);
            if (action == ConfirmRoom.ADMIN) {
                room.sendPlayerFlag(player.id, !player.admin);
            } else if (action == ConfirmRoom.KICK) {
                // The reason and the ban choice start empty each time the kick dialog opens.
                echoBuffer.setLength(0);
                banFlag = false;
                prompt = Dialog.ECHAR;
            } else if (action == ConfirmRoom.CLOSE) {
                prompt = Dialog.NADA;
            }
        } else {
            ConfirmRoom action = assetCache.drawKickDialog(graphics, width, height, player, echoBuffer.toString(), banFlag);
            if (action == ConfirmRoom.BAN) {
                banFlag = !banFlag;
            } else if (action == ConfirmRoom.CANCEL) {
                prompt = Dialog.NADA;
            } else if (action == ConfirmRoom.KICK) {
                room.sendPlayerMessage(player.id, echoBuffer.toString(), banFlag);
                prompt = Dialog.NADA;
            }
        }
    }

    // ── Selector de estadios del catálogo
    private void drawStadiumMenu(Graphics2D graphics, int width, int height) {
        List<String> courtNames = config2.listCourts();
        ConfirmRoom action = assetCache.drawStadiumScreen(graphics, width, height, courtNames);
        // With nothing selected, PICK, DELETE and EXPORT do nothing.
        CourtLibrary.CourtEntry selected = config2.findCourt(assetCache.selectedCourt);
        if (action == ConfirmRoom.CANCEL) {
            prompt = Dialog.NADA;
        } else if (action == ConfirmRoom.LOAD) {
            openStadiumDialog(false, null, this::loadStadium);
        } else if (selected != null) {
            if (action == ConfirmRoom.PICK) {
                try {
                    room.sendStadium(config2.loadCourt(selected));
                    prompt = Dialog.NADA;
                } catch (Exception exception) {
                    showError(exception);
                }
            } else if (action == ConfirmRoom.DELETE) {
                config2.deleteCourt(selected);
                assetCache.selectedCourt = null;
            } else if (action == ConfirmRoom.EXPORT) {
                try {
                    // The text is read before the dialog opens, so the file written is what the
                    // court held at that moment.
                    String content = config2.readCourtText(selected);
                    // Characters not allowed in Windows file names become "_", so a court named
                    // "A/B: C" is suggested as "A_B_ C.hbs".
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
            // Validation comes first, so a map that fails is neither saved to the library nor
            // sent.
            stadium.toBytes(); // Valida el mapa antes de enviarlo
            config2.saveCourt(text, stadium);
            room.sendStadium(stadium);
            prompt = Dialog.NADA;
        } catch (Exception exception) {
            showError(exception);
        }
    }

    private void showError(Exception exception) {
        // Only an IllegalArgumentException with a message is shown verbatim. Everything else gets
        // a fixed text.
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
        // Only one file dialog at a time. The flag is volatile because the Swing thread clears it.
        if (dialogOpen) return;
        dialogOpen = true;
        SwingUtilities.invokeLater(() -> {
        try {
            FileDialog dialog = new FileDialog(frame, title, save ? FileDialog.SAVE : FileDialog.LOAD);
            dialog.setFile(save ? suggestion : filter);
            // A FileDialog is modal, so this call blocks until the user closes it.
            dialog.setVisible(true);
            String directory = dialog.getDirectory();
            String file = dialog.getFile();
            if (directory != null && file != null) {
                Path path = Paths.get(directory, file);
                // A cancelled dialog leaves directory or file null, and then nothing is queued.
                tasks.add(() -> onPath.accept(path));
            }
        } finally {
            // This sits in finally so a failing dialog still allows the next one.
            dialogOpen = false;
            // Se dan por soltadas todas las teclas.
            Arrays.fill(keysDown, false);
            activeKeys.clear();
        }
        });
    }

    private void drawOkMenu(Graphics2D graphics, int width, int height) {
        assetCache.drawBackground(graphics, width, height);
        ConfirmRoom action = assetCache.drawPasswordScreen(graphics, width, height, passwordBuffer.toString());
        if (action == ConfirmRoom.OK) {
            commitPassword();
        } else if (action == ConfirmRoom.CANCEL) {
            backFromRoom();
        }
    }

    private void saveScreenshot(String path, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics2 = image.createGraphics();
        // screenshotMode is reset on both success and failure. The PNG is written only after a
        // clean draw.
        renderer.resetFrame();
        renderer2.screenshotMode = true;
        try {
            this.drawFrame2(graphics2, width, height);
        } catch (Throwable throwable) {
            graphics2.dispose();
            renderer2.screenshotMode = false;
            throw throwable;
        }
        graphics2.dispose();
        renderer2.screenshotMode = false;
        ImageIO.write(image, "png", new File(path));
    }

    /// Bits de dirección del jugador local de la instantánea hacia el disco, con el golpe
    /// pulsado en la mitad de cada ciclo de 20 fotogramas. Cero si falta algún dato.
    private static int directionBits(RemoteRoom remote, RemoteRoom.Snapshot snapshot) {
        // Bits: 1 up, 2 down, 4 left, 8 right, 0x10 kick, the same layout keyDirectionBits uses.
        if (snapshot == null || snapshot.room.simulation == null) return 0;
        Player me = snapshot.room.playerById(remote.localPlayerId);
        if (me == null || me.body == null) return 0;
        Body disc = snapshot.room.simulation.getBall();
        Body self = me.body;
        int bits = 0;
        // There is a 4-unit dead zone per axis. With self at (0, 0) and the disc at (10, -2), only
        // 8 is set, and on frame 5 the result is 8|0x10 = 24.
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
        // Opposite keys held together set both bits, for example up plus down gives 3. The
        // automatic versions set at most one bit per axis.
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
        // Only the player's body is checked for null. The disc is used as returned.
        Body disc = game2.getBall();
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

    String getRoomTitle() {
        if (joinRoomName != null) return joinRoomName;
        // Priority order: the joined room's name, then the assigned flag, then the chosen flag,
        // then the menu nick (only when not logged in), then the list nick. The result is null if
        // there is no room list.
        NanduWebClient.AccountProfile perfil = session != null && session.isLoggedIn() ? session.account : null;
        if (perfil != null && perfil.flagAssigned != null) return perfil.flagAssigned;
        if (perfil != null && perfil.flagChosen != null) return perfil.flagChosen;
        String menuTitle = lobby == null ? "" : lobby.nickText();
        if (perfil == null && !menuTitle.isEmpty()) return menuTitle;
        return roomList == null ? null : roomList.nick;
    }

    enum Screen {
        INICIO,
        LISTA,
        SALA,
        ENTRENAMIENTO
    }

    // Diálogo o pantalla superpuesta que está abierta.
    enum Dialog {
        NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR, CREAR, TOKEN, CHECK, LINK, AJUSTES, PORLINK
    }

    /// Guion de prueba: pasos separados por «;» o saltos de línea, o leídos de un archivo con «@ruta».
    private final class Condition {
	    private final String[] lines;
	    private int index;
	    private int cursor;
	    private long lastStamp = -1;
	    private long phaseStart;
        private final Map < String, double[] > positions = new HashMap < > ();

	    Condition(String text) throws Exception {
	        // A leading "@" means the rest is a path whose whole content is the script.
	        if (text.startsWith("@")) text = Files.readString(Paths.get(text.substring(1)));
	        // Whitespace around each separator is dropped, so "a ; b\n c" gives the steps a, b and
	        // c.
	        lines = text.trim().split("\\s*[;\\n]\\s*");
	    }

	    // Zona del botón por su alias: la exacta o, si no, la primera que lo contenga
	    // (entre las apagadas solo si el alias lo es).
        private int[] findKeyList(String alias) {
            int[] point = renderer.hitboxes.get(alias);
            if (point != null) return point;
            // Entries prefixed "apagado:" match only aliases with that same prefix, and the others
            // only aliases without it.
            boolean forOff = alias.startsWith("apagado:");
            for (Map.Entry < String, int[] > entry: renderer.hitboxes.entrySet()) {
                // The match is case-insensitive containment. With several hits, the first in the
                // map's iteration order wins.
                if (entry.getKey().startsWith("apagado:") == forOff && entry.getKey().toLowerCase().contains(alias.toLowerCase())) return entry.getValue();
            }
            return null;
        }

	    /// Distancia del jugador a la posición guardada con su alias; -1 si falta alguna.
	    private double distanceTo(String alias) {
	        Player player = findPlayer(alias);
	        // Positions are stored under the lowercased alias. -1 means the player, its body or
	        // the saved position is missing.
	        double[] start = positions.get(alias.toLowerCase());
	        if (player == null || player.body == null || start == null) return -1;
	        return Math.hypot(player.body.x - start[0], player.body.y - start[1]);
	    }

        private Player findPlayer(String name) {
            if (currentMatch == null) return null;
            for (Player player: currentMatch.players) {
                // A case-insensitive substring of the name is enough, and the first player in
                // match order is taken.
                if (player.name != null && player.name.toLowerCase().contains(name.toLowerCase())) return player;
            }
            return null;
        }

        private int keyCode(String name) {
            // Single uppercase letters other than P, and single digits, use their own character as
            // the key code. Lowercase letters and unknown names fall through to TAB.
            return "F1".equals(name) ? KeyEvent.VK_F1 : "F11".equals(name) ? KeyEvent.VK_F11 : "SHIFT".equals(name) ? KeyEvent.VK_SHIFT : "ALT".equals(name) ? KeyEvent.VK_ALT : "IMPRPANT".equals(name) ? KeyEvent.VK_PRINTSCREEN : "ENIE".equals(name) ? 209 :
            name.length() == 1 && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z' && name.charAt(0) != 'P' ? name.charAt(0) : "ESC".equals(name) ? KeyEvent.VK_ESCAPE : "ENTER".equals(name) ? KeyEvent.VK_ENTER : "BORRAR".equals(name) ? KeyEvent.VK_BACK_SPACE : "P".equals(name) ? KeyEvent.VK_P : "ARRIBA".equals(name) ? KeyEvent.VK_UP : "ABAJO".equals(name) ? KeyEvent.VK_DOWN : "IZQUIERDA".equals(name) ? KeyEvent.VK_LEFT : "DERECHA".equals(name) ? KeyEvent.VK_RIGHT : name.length() == 1 && Character.isDigit(name.charAt(0)) ? name.charAt(0) : KeyEvent.VK_TAB;
        }
	}
}
