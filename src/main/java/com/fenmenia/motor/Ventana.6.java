package com.fenmenia.motor;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Ventana {

    // ── Colors ────────────────────────────────────────────────────────
    private static final Color lineColor    = new Color(0x070F1B);
    private static final Color accentColor;

    final        boolean[] keysDown      = new boolean[256];
    final        MatchRenderer renderer3      = new MatchRenderer();
    private final Player localPlayer     = new Player("Vos", Team.ROJO);
    private volatile String pendingText = null;
    volatile boolean         running       = true;
    private volatile boolean        ready         = false;
    private volatile boolean        closing       = false;

    private int     frameCount   = 0;
    private MenuRenderer      assetCache;
    private SettingsStore        settings;
    SettingsDialog           audience;
    private MainMenuRenderer             lobby;

    private final PitchRenderer    clock    = new PitchRenderer();

    private volatile Map<String, String>  keyMap        = SettingsStore.defaultKeys();
    final            Set<String>          activeKeys    = ConcurrentHashMap.newKeySet();
    final            String[]             chatLines    = new String[1024];
    private          boolean              chatEnabled   = false;

    private               double   angle            = 0;
    volatile boolean compact      = false;

    // Pantalla completa pedida con F11: 1 si hay que entrar, 0 si hay que salir.
    volatile int accionPendiente = 0;

    private JFrame      frame;
    private Canvas      canvas2;
    private final StringBuilder echoBuffer;
    Screen       screen;
    private TrainingScreen       game;
    Dialog prompt;
    private RemoteRoom room;
    private volatile Map<String, String> avatarKeys;
    String listMessage;
    private boolean menuOpen;
    boolean       debug;
    private final StringBuilder nickBuffer;
    private final StringBuilder claveBuffer;
    private ChatBox chatInput;
    private MatchOverlay renderer2;
    Config       config;
    private final StringBuilder avatarBuffer;
    private final StringBuilder log;
    private final StringBuilder mensajeError;
    private int       activeBuffer;
    private RoomSession dialog;
    private GameFrame             currentMatch;
    private final StringBuilder linkBuffer;

    private String linkValue;
    private Integer extrapolationMs;
    private final LayerCache audioRequest;
    private BufferedImage      mainBuffer;
    TitleScreen     coverRenderer;
    boolean          cerrado;
    private boolean chatClosed;
    private boolean closeRequested;
    boolean           arenaMode;
    private boolean           inputBlocked;
    private SplashRenderer coverState;
    private boolean render4;

    enum Screen { INICIO, LISTA, SALA, ENTRENAMIENTO }
    enum Dialog { NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR, CREAR, TOKEN, CHECK, LINK,
                  AJUSTES, PORLINK }

    /** true si el cambio se aplicó (la ventana se reconstruyó). */
    private boolean setFullscreen(boolean full) {
        // compact is updated before the debug check, so in debug mode the new state is still
        // recorded even though false is returned.
        if (full == compact) return false;
        compact = full;

        // De prueba no hay ventana real que tocar: solo se anota el estado.
        if (debug) {
            System.out.println("[motor] de prueba no se toca la ventana (pantalla completa: "
                + (full ? "sí" : "no") + ")");
            return false;
        }

        final JFrame       frm = frame;
        final Canvas       cv  = canvas2;

        // Any running RoomSession is cancelled and waited on for up to 3000 ms before the frame is
        // rebuilt.
        RoomSession session;
        if ((session = dialog) != null) {
            session.cancel();
            dialog.awaitTermination(3000L);
            dialog = null;
            // A CHECK in progress was just aborted, so the dialog falls back to TOKEN to ask
            // again.
            if (prompt == Dialog.CHECK) {
                prompt = Dialog.TOKEN;
            }
        }

        try {
            // invokeAndWait rebuilds the frame on the event thread and blocks until it is done.
            // Any failure is swallowed, so this still returns true afterwards.
            SwingUtilities.invokeAndWait(() -> {
                frm.dispose();
                // setUndecorated is only allowed on a frame that is not displayable, which is why
                // dispose() has to come first.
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

        // Held keys are cleared so that no key stays marked down from before the rebuild.
        Arrays.fill(keysDown, false);
        activeKeys.clear();
        return true;
    }

    private void onKeyPressed(int keyCode) {
        String key;
        // chatLines serves as a key-code-to-name table here. Codes outside its 1024 entries, or
        // with no entry, fall back to keyName.
        if (keyCode < 0 || keyCode >= chatLines.length || (key = chatLines[keyCode]) == null) {
            key = keyName(keyCode, 1);
        }
        // F11
        if (keyCode == 122) {
            // F11 only records the request, 1 to enter and 0 to leave. setFullscreen is not called
            // from this method.
            accionPendiente = !compact ? 1 : 0;
            return;
        }
        // The checks run in this order: arena mode first, then coverRenderer, then coverState, and
        // only then the menus, dialogs and screens.
        if (arenaMode) {
            if (keyCode == 27 || keyCode == 10) {
                leaveArena();
                return;
            }
        } else if (coverRenderer != null) {
            if (cerrado) {
                if (keyCode == 27) {
                    cerrado = false;
                    return;
                }
                lobby.handleKey(keyCode);
                return;
            }
            if (isGameKey(keyCode) && !inputBlocked) {
                chatClosed = true;
                return;
            }
        } else if (coverState != null) {
            if (!inputBlocked && (keyCode == 27 || keyCode == 10 || keyCode == 32)) {
                render4 = true;
                return;
            }
        } else {
            if (isOverlayOpen()) {
                lobby.handleKey(keyCode);
                return;
            }
            MainMenuRenderer menu;
            if ((menu = lobby).helpVisible) {
                // F1 también cierra la ayuda
                if (menu.handleKey(keyCode) || keyCode == 112) {
                    lobby.closeHelp();
                    return;
                }
            } else if (menu.panelVisible) {
                if (menu.handleKey(keyCode)) {
                    lobby.closePanel();
                    return;
                }
            } else {
                // F1 opens help only when no dialog is shown and the chat input is inactive.
                if (keyCode == 112 && prompt == Dialog.NADA && !chatInput.active) {
                    menu.openHelp(-1);
                    return;
                }
                Dialog current;
                if ((current = prompt) == Dialog.AJUSTES) {
                    SettingsDialog ajustes;
                    // While a key is being captured, Escape cancels the capture instead of being
                    // bound. Every other key is bound by its name, including fallback names.
                    if ((ajustes = audience).capturing != null) {
                        if (keyCode == 27) {
                            ajustes.capturing = null;
                            return;
                        }
                        ajustes.bindKey(key);
                        return;
                    }
                    // Escape closes settings only when back() reports there is nothing to step
                    // back to.
                    if (keyCode == 27 && !ajustes.back()) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.NICK) {
                    if (keyCode == 10) {
                        confirmNick();
                        return;
                    }
                    if (keyCode == 27) {
                        // Escape dismisses the nick dialog only when listMessage is set. Otherwise
                        // it stays open until a nick is confirmed.
                        if (listMessage != null) {
                            prompt = Dialog.NADA;
                            return;
                        }
                    } else if (keyCode == 8) {
                        deleteLast(nickBuffer);
                        return;
                    }
                } else if (current == Dialog.PORLINK) {
                    if (keyCode == 10) {
                        joinByLink();
                        return;
                    }
                    if (keyCode == 27) {
                        prompt = Dialog.NADA;
                        return;
                    }
                    if (keyCode == 8) {
                        deleteLast(linkBuffer);
                        // The cached linkValue is dropped whenever the typed link changes.
                        linkValue = null;
                        return;
                    }
                    // Ctrl+V
                    if (keyCode == 86 && keysDown[17]) {
                        pasteLink();
                        return;
                    }
                } else if (current == Dialog.CLAVE) {
                    if (keyCode == 10) {
                        confirmPassword();
                        return;
                    }
                    if (keyCode == 27) {
                        cancelPassword();
                        return;
                    }
                    if (keyCode == 8) {
                        deleteLast(claveBuffer);
                        return;
                    }
                } else if (current == Dialog.CREAR) {
                    if (keyCode == 27) {
                        // consumeEscape gets the first chance at Escape. The dialog closes only if
                        // it declines.
                        if (!assetCache.consumeEscape()) {
                            prompt = Dialog.NADA;
                            return;
                        }
                    } else {
                        if (keyCode == 10) {
                            createRoom();
                            return;
                        }
                        // Tab alterna entre los dos campos
                        if (keyCode == 9) {
                            // activeBuffer alternates between 0 and 1. 0 edits avatarBuffer and 1
                            // edits log.
                            activeBuffer = 1 - activeBuffer;
                            return;
                        }
                        if (keyCode == 8) {
                            deleteLast(activeBuffer == 0 ? avatarBuffer : log);
                            return;
                        }
                    }
                } else if (current == Dialog.TOKEN) {
                    if (keyCode == 27) {
                        cancelToken();
                        return;
                    }
                    if (keyCode == 10) {
                        // Enter submits only when the token is not blank after trimming.
                        if (mensajeError.toString().trim().length() > 0) {
                            createRoom();
                            return;
                        }
                    } else {
                        if (keyCode == 8) {
                            deleteLast(mensajeError);
                            return;
                        }
                        // Ctrl+V
                        if (keyCode == 86 && keysDown[17]) {
                            pasteToken();
                            return;
                        }
                    }
                } else if (current == Dialog.CHECK) {
                    if (keyCode == 27) {
                        cancelToken();
                        return;
                    }
                } else if (current == Dialog.LINK) {
                    if (keyCode == 27) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.SALIR) {
                    if (keyCode == 27) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.CANCHAS) {
                    if (keyCode == 27) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.ERROR) {
                    if (keyCode == 27 || keyCode == 10) {
                        // Closing an error returns to the CANCHAS dialog, not to NADA.
                        prompt = Dialog.CANCHAS;
                        return;
                    }
                } else if (current == Dialog.JUGADOR) {
                    if (keyCode == 27) {
                        prompt = Dialog.NADA;
                        return;
                    }
                } else if (current == Dialog.ECHAR) {
                    if (keyCode == 27) {
                        prompt = Dialog.NADA;
                        return;
                    }
                    if (keyCode == 8) {
                        deleteLast(echoBuffer);
                        return;
                    }
                } else {
                    Screen currentScreen;
                    if ((currentScreen = screen) == Screen.ENTRENAMIENTO) {
                        TrainingScreen training;
                        StringBuilder command;
                        if ((command = (training = game).commandInput) != null) {
                            if (keyCode == 27) {
                                training.commandInput = null;
                                return;
                            }
                            if (keyCode == 10) {
                                // The text is read before commandInput is cleared, because both
                                // names refer to the same TrainingScreen.
                                String text = command.toString().trim();
                                game.commandInput = null;
                                handleTrainingCommand(text);
                                return;
                            }
                            if (keyCode == 8) {
                                deleteLast(command);
                                return;
                            }
                        } else {
                            // Enter opens the command line only while the training menu is open.
                            if (keyCode == 10 && training.isMenuOpen()) {
                                game.commandInput = new StringBuilder();
                                return;
                            }
                            TrainingScreen picker;
                            // The picker, list, selector and chooser take arrows and Enter only
                            // while the menu is closed. The picker and selector also ignore keys
                            // until their cooldown reaches 0, and the chooser while it is busy.
                            // The first one open that matches the key handles it. Any other key
                            // falls through.
                            if (!game.isMenuOpen() && (picker = game).pickerOpen && picker.pickerCooldown == 0) {
                                if (keyCode == 37) {
                                    picker.movePicker(-1);
                                    return;
                                }
                                if (keyCode == 39) {
                                    picker.movePicker(1);
                                    return;
                                }
                                if (keyCode == 10) {
                                    picker.pickerConfirmed = true;
                                    return;
                                }
                            }
                            TrainingScreen withList;
                            if (!game.isMenuOpen() && (withList = game).listOpen) {
                                if (keyCode == 37) {
                                    withList.list.move(-1);
                                    return;
                                }
                                if (keyCode == 39) {
                                    withList.list.move(1);
                                    return;
                                }
                                if (keyCode == 10) {
                                    withList.list.confirmed = true;
                                    return;
                                }
                            }
                            TrainingScreen selector;
                            if (!game.isMenuOpen() && (selector = game).selectorOpen && selector.selectorCooldown == 0) {
                                if (keyCode == 37) {
                                    selector.moveSelector(-1);
                                    return;
                                }
                                if (keyCode == 39) {
                                    selector.moveSelector(1);
                                    return;
                                }
                                if (keyCode == 10) {
                                    selector.selectorConfirmed = true;
                                    return;
                                }
                            }
                            TrainingScreen chooser;
                            if (!game.isMenuOpen() && (chooser = game).chooserOpen && !chooser.chooserBusy) {
                                if (keyCode == 37) {
                                    chooser.moveChooser(-1);
                                    return;
                                }
                                if (keyCode == 39) {
                                    chooser.moveChooser(1);
                                    return;
                                }
                                if (keyCode == 10) {
                                    chooser.chooserConfirmed = true;
                                    return;
                                }
                            }
                            // Digits that are mapped in keyMap go to the game instead of slot
                            // selection.
                            boolean bound = keyMap.containsKey(key);
                            if (keyCode == 27) {
                                if (game.isMenuOpen()) {
                                    game.closeMenu();
                                    return;
                                }
                                // Escape first closes the menu, then gives handleEscape a chance.
                                // If neither applies, the screen returns to INICIO or LISTA
                                // depending on where the session started.
                                if (!game.handleEscape()) {
                                    screen = startedFromHome() ? Screen.INICIO : Screen.LISTA;
                                    return;
                                }
                            } else {
                                // Teclas '0'..'7' eligen, '8' deselecciona
                                if (game.isMenuOpen() && !bound && keyCode >= 48 && keyCode <= 55) {
                                    selectSlot(keyCode - 48);
                                    return;
                                }
                                if (game.isMenuOpen() && !bound && keyCode == 56) {
                                    selectSlot(-1);
                                    return;
                                }
                            }
                        }
                    } else {
                        RemoteRoom currentRoom;
                        // Room keys are handled only on the SALA screen and only while the room
                        // state is ADENTRO.
                        if (currentScreen == Screen.SALA && (currentRoom = room) != null
                                && currentRoom.state == RemoteRoom.State.ADENTRO) {
                            ChatBox chat;
                            if ((chat = chatInput).active) {
                                String line;
                                String text;
                                // A chat line is sent only if it is non-empty after trimming and
                                // handleRoomCommand did not consume it.
                                if ((line = chat.handleKey(keyCode)) != null && !(text = line.trim()).isEmpty()
                                        && !handleRoomCommand(text)) {
                                    room.sendChat(text);
                                    return;
                                }
                            } else {
                                // Tecla asignada a un control del juego
                                boolean bound = keyMap.containsKey(key)
                                        || (altKeysEnabled() && setting(2) == 0 && avatarKeys.containsKey(key));
                                if (!bound && keyCode == 85) {
                                    // If input is blocked, U does nothing here.
                                    if (!inputBlocked) {
                                        handleUKey();
                                        return;
                                    }
                                } else {
                                    if (!bound && (keyCode == 75 || keyCode == 209)) {
                                        changeSelection(keyCode == 75 ? -1 : 1, false);
                                        return;
                                    }
                                    // U + flechas
                                    if (keysDown[85] && (keyCode == 37 || keyCode == 39)) {
                                        if (!inputBlocked) {
                                            changeSelection(keyCode == 37 ? -1 : 1, true);
                                            return;
                                        }
                                    } else {
                                        // ToggleChat is matched by its action name, so it follows
                                        // whatever key is mapped to it.
                                        if ("ToggleChat".equals(keyMap.get(key))) {
                                            chatEnabled = !chatEnabled;
                                            relayout();
                                            return;
                                        }
                                        if (keyCode == 10 || keyCode == 9) {
                                            // Held keys are cleared before typing starts, so no
                                            // movement stays pressed while the chat has focus.
                                            Arrays.fill(keysDown, false);
                                            activeKeys.clear();
                                            chatInput.open();
                                            return;
                                        }
                                        if (!bound && keyCode >= 48 && keyCode <= 55) {
                                            selectSlot(keyCode - 48);
                                            return;
                                        }
                                        if (!bound && keyCode == 56) {
                                            selectSlot(-1);
                                            return;
                                        }
                                        if (keyCode == 80) {
                                            handlePKey();
                                            return;
                                        }
                                        // In a room, Escape asks to leave when there is no current
                                        // match. During a match it toggles the menu instead.
                                        if (keyCode == 27 && !assetCache.consumeEscape()) {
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

    private static Integer parseLeadingInt(String value) {
        // Permit a leading integer with optional whitespace, +/- sign, and at most 9 digits (i32 range)
        Pattern pattern = Pattern.compile("^\\s*([+-]?\\d{1,9})");
        Matcher matcher = pattern.matcher(value == null ? "" : value);
        if (!matcher.find()) return null;
        return Integer.valueOf(matcher.group(1));
    }
    private static Integer parseLeadingHex(String value) {
        // Permit a leading hexadecimal integer of at most 8 digits
        Pattern pattern = Pattern.compile("^([0-9a-fA-F]{1,8})");
        Matcher matcher = pattern.matcher(value == null ? "" : value);
        if (!matcher.find()) return null;
        // Up to 8 hex digits are parsed as a long and then narrowed, so values above the int range
        // wrap around: "ffffffff" gives 4294967295, which becomes -1. Unlike the decimal parser,
        // no leading whitespace is accepted.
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
            // Values outside -200..1000, a missing file or an unreadable file all give 0. This
            // matches the range accepted by /extrapolation.
            int v = Integer.parseInt(Files.readString(extrapolationFile()).trim());
            return (v >= -200 && v <= 1000) ? v : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private void saveExtrapolation(int value) {
        if (debug) return;
        try {
            java.nio.file.Path f = extrapolationFile();
            // The value is written to a sibling temp file first, so the real file only changes
            // through the move and never holds a partial write.
            java.nio.file.Path tmp = f.resolveSibling("extrapolacion.txt.tmp");
            Files.createDirectories(f.getParent());
            Files.writeString(tmp, String.valueOf(value));
            // REPLACE_EXISTING is needed because the file exists after the first save. Any I/O
            // failure is silently ignored.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    private String loadAvatar() {
        return Action.readTag(settings.getString("avatar", null));
    }

    private void handleTrainingCommand(String text) {
        if (text.isEmpty()) return;
        if (text.charAt(0) != '/') {
            game.showNotice("Acá no hay chat: andan /avatar, /clear_avatar y /extrapolation");
            return;
        }

        // The split runs after the slash is removed and the rest is trimmed. A bare "/" gives
        // parts[0] == "", which lands in the default case.
        String[] parts = text.substring(1).trim().split("\\s+");
        String cmd = parts[0];
        switch (cmd) {
            // These commands only apply inside a room and are rejected here by name.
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
                // Only the leading integer is parsed, so "/extrapolation 50ms" sets 50.
                Integer msec = parts.length == 2 ? parseLeadingInt(parts[1]) : null;
                if (parts.length != 2) {
                    game.showNotice("Extrapolation requires a value in milliseconds.");
                } else if (msec != null && msec >= -200 && msec <= 1000) {
                    // The value is saved before it is applied. A failed save still applies it for
                    // the current session.
                    saveExtrapolation(msec);
                    extrapolationMs = msec;
                    game.setSpeed(msec);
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
}
