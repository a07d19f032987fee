package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Ventana {

    final boolean[] keysDown = new boolean[256];
    final Camera renderer3 = new Camera();
    private int frameCount = 0;
    UiPainter renderer;
    private SettingsStore settings;
    private static final Color lineColor = new Color(0x070F1B);

    private MainMenuRenderer lobby;

    private final PitchRenderer clock = new PitchRenderer();
    private static final Color borderColor;
    private static final Color accentColor;


    /** Pantalla en la que está el juego. */
    enum Screen { INICIO, LISTA, SALA, ENTRENAMIENTO }

    // Hitboxes del panel táctil virtual
    final TouchOverlay arena;

    NanduWebClient session;
    private EmojiStore emojiPicker;
    private BallRenderer almacenBusquedas;
    private Assets assets;
    private Config config;
    Screen screen;
    private TrainingMode game;
    private RemoteRoom room;
    private GameFrame currentMatch;

    // Tareas pendientes para el hilo del juego
    final ConcurrentLinkedQueue<Runnable> pendingTasks;
    private final LayerCache progressLayer;

    Dialog prompt;
    private final StringBuilder nickBuffer;
    private final StringBuilder passwordBuffer;
    private final StringBuilder echoBuffer;
    private boolean chatOpen; // el chat táctil debe abrirse explícitamente
    private boolean shieldMode;
    private ChatBox chatInput;
    private boolean mouseWasPressed;
    AudioStore audio;
    private final LayerCache blueKit;

    final Set<String> activeKeys = ConcurrentHashMap.newKeySet();

    // Tira de emojis: freno anti-spam, vuelta al avatar propio, visibilidad
    private long lastSendTime;
    /**
     * Time in ms when the emoji avatar is replaced by the player's own. 0 means no restore is
     * pending.
     */
    private long idleSince;
    /**
     * Time in ms until which the emoji strip stays visible.
     */
    private long emojiExpiry;
    private boolean emojiWarned;
    private boolean stripPinned;
    private int emojiUses;

    private final StringBuilder avatarBuffer;
    private final StringBuilder errorBuilder;
    private final StringBuilder urlBuffer;
    private int activeBuffer; // campo texto activo: 0=avatarBuffer, otro=errorBuilder
    private final StringBuilder linkBuffer;
    private String linkValue;
    private Integer extrapolationMs;
    private final long[] timings;
    private JoystickState remoteHuman;
    private long lastTick;
    CoverRenderer coverRenderer;
    boolean cerrado;
    private boolean chatClosed;
    private boolean closeRequested;
    private CoverState coverState;

    /** Comandos de chat que empiezan con "/"; devuelve true si el texto era un comando. */
    private boolean handleCommand(String raw) {
        // A bare "/", or any slash text with no room, is reported as a command so it is swallowed
        // without running. Empty text returns false.
        if (raw.isEmpty() || raw.charAt(0) != '/' || raw.length() == 1 || room == null) {
            return raw.length() > 0 && raw.charAt(0) == '/';
        }
        // Trailing whitespace is dropped before splitting on single spaces. Repeated inner spaces
        // produce empty arguments that count toward args.length.
        String[] args = raw.substring(1).replaceAll("\\s+$", "").split(" ");
        Stadium canchaActual = (currentMatch == null) ? null : currentMatch.stadium;
        RemoteRoom roomNow = room;
        RoomHost host = (roomNow instanceof RoomHost) ? (RoomHost) roomNow : null;

        switch (args[0]) {
            case "avatar":
                if (args.length == 2) {
                    args[1] = Action.readTag(args[1]);
                    settings.setValue("avatar", (Object) args[1]);
                    roomNow.setAvatar(args[1]);
                    roomNow.addNotice("Avatar set");
                }
                return true;

            case "clear_avatar":
                settings.setValue("avatar", (Object) null);
                roomNow.setAvatar(null);
                roomNow.addNotice("Avatar cleared");
                return true;

            case "clear_password":
                if (host == null) {
                    roomNow.addNotice("Only the host can change the password");
                    return true;
                }
                host.setPassword(null);
                roomNow.addNotice("Password cleared");
                return true;

            case "set_password":
                if (args.length != 2) {
                    return true;
                }

                if (host == null) {
                    roomNow.addNotice("Only the host can change the password");
                    return true;
                }
                host.setPassword(args[1]);
                roomNow.addNotice("Password set");
                return true;

            case "checksum":
                if (canchaActual == null) {
                    return true;
                }

                // A non-negative presetIndex marks a built-in stadium, which gets its name only.
                // Any other stadium also shows its checksum.
                room.addNotice(canchaActual.presetIndex >= 0 ? "Current stadium is original: \"" + canchaActual.name + "\"" : "Stadium: \"" + canchaActual.name + "\" (checksum: " + canchaActual.checksum() + ")");
                return true;

            case "clear_bans":
                if (host == null) {
                    roomNow.addNotice("Only the host can clear bans");
                    return true;
                }
                host.clearBans();
                roomNow.addNotice("All bans have been cleared");
                return true;

            case "recaptcha":
                if (host == null) {
                    roomNow.addNotice("Only the host can set recaptcha mode");
                    return true;
                }

                if (args.length != 2 || (!"on".equals(args[1]) && !"off".equals(args[1]))) {
                    roomNow.addNotice("Usage: /recaptcha <on|off>");
                    return true;
                }
                host.setRecaptcha("on".equals(args[1]));
                roomNow.addNotice("Room join Recaptcha " + ("on".equals(args[1]) ? "enabled" : "disabled"));
                return true;

            case "kick_ratelimit":
                if (args.length < 4) {
                    roomNow.addNotice("Usage: /kick_ratelimit <min> <rate> <burst>");
                    return true;
                }

                // Arguments after the third are ignored.
                Integer min = parseLeadingInt(args[1]);
                Integer rate = parseLeadingInt(args[2]);
                Integer burst = parseLeadingInt(args[3]);
                if (min == null || rate == null || burst == null) {
                    roomNow.addNotice("Invalid arguments");
                    return true;
                }
                roomNow.setKickRateLimit(min, rate, burst);
                return true;

            case "extrapolation":
                Integer extrapolation = (args.length == 2) ? parseLeadingInt(args[1]) : null;
                if (args.length != 2) {
                    roomNow.addNotice("Extrapolation requires a value in milliseconds.");
                } else if (extrapolation != null && (extrapolation >= -200 && extrapolation <= 1000)) {
                    roomNow.setExtrapolation(extrapolation);
                    saveExtrapolation(extrapolation);
                    extrapolationMs = extrapolation;
                    roomNow.addNotice("Extrapolation set to " + extrapolation + " msec");
                } else {
                    roomNow.addNotice("Extrapolation must be a value between -200 and 1000 milliseconds");
                }

                return true;

            case "handicap":
                Integer handicap = (args.length == 2) ? parseLeadingInt(args[1]) : null;
                if (args.length != 2) {
                    roomNow.addNotice("Ping handicap requires a value in milliseconds.");
                } else if (handicap != null && (handicap >= 0 && handicap <= 300)) {
                    roomNow.setPingHandicap(handicap);
                    roomNow.addNotice("Ping handicap set to " + handicap + " msec");
                } else {
                    roomNow.addNotice("Ping handicap must be a value between 0 and 300 milliseconds");
                }

                return true;

            case "colors":
                // /colors <red|blue> <ángulo|clear> [color base] [colores de franjas...]
                if (args.length < 3) {
                    roomNow.addNotice("Not enough arguments");
                    return true;
                }

                // Seven arguments at most leaves room for up to three stripe colours after the
                // base colour.
                if (args.length > 7) {
                    roomNow.addNotice("Too many arguments");
                    return true;
                }
                Team team = "red".equals(args[1]) ? Team.ROJO : "blue".equals(args[1]) ? Team.AZUL : null;

                if (team == null) {
                    roomNow.addNotice("First argument must be either \"red\" or \"blue\"");
                    return true;
                }
                StripedShirt userColors = StripedShirt.forTeam(team);
                // With "clear", the object from forTeam is sent without changes.
                if (!"clear".equals(args[2])) {
                    Integer angle = parseLeadingInt(args[2]);
                    Integer baseColor = (args.length > 3) ? parseLeadingHex(args[3]) : null;
                    // Maps degrees onto a 0–255 byte: 90 gives 64, 360 gives 256 & 0xff = 0, and
                    // -90 gives -64 & 0xff = 192. A non-numeric angle becomes 0.
                    userColors.patternId = (angle == null) ? 0 : (angle * 256 / 360) & 0xff;
                    userColors.baseColor = baseColor == null ? 0 : baseColor;
                    if (args.length > 4) {
                        // One stripe per extra argument. An unparsable hex value becomes 0 instead
                        // of being skipped.
                        userColors.stripeColors = new int[args.length - 4];
                        for (int i = 4; i < args.length; i++) {
                            Integer stripeColor = parseLeadingHex(args[i]);
                            userColors.stripeColors[i - 4] = stripeColor == null ? 0 : stripeColor;
                        }
                    }
                }
                roomNow.setTeamColors(team, userColors);
                return true;

            case "store":
                RemoteRoom storeRoom = room;
                String errorMessage = (canchaActual == null || canchaActual.presetIndex < 0) ? "Couldn't store stadium (este programa todavía no guarda una cancha que llegó de la sala)" : "Can't store default stadium.";

                storeRoom.addNotice(errorMessage);
                return true;

            default:
                roomNow.addNotice("Unrecognized command: \"" + args[0] + "\"");
                return true;
        }
    }

    /** Pausa o reanuda el partido; solo lo puede hacer un admin de la sala. */
    private void togglePause() {
        RemoteRoom roomNow = room;
        GameFrame st;
        // Only works while a match is actually running. Without a room or a match, it returns
        // without any notice.
        if (roomNow == null || (st = currentMatch) == null || st.runningMatch == null) {
            return;
        }
        Player me = st.playerById(roomNow.ownPlayerId);
        if (me == null || !me.admin) {
            room.addNotice("(solo un admin de la sala puede pausar el partido)");
            return;
        }
        room.requestPause();
    }

    private static boolean isEnyeKey(KeyEvent e) {
        char ch = e.getKeyChar();
        // Also matches by extended key code, which KeyEvent builds as 0x01000000 plus the code
        // point, for cases where the key char does not arrive as ñ.
        return ch == 'ñ' || ch == 'Ñ' || e.getExtendedKeyCode() == 0x010000F1;
    }

    /** Manda a la sala el emoji elegido en la tira; sin emojis avisa una sola vez. */
    private void sendEmoji() {
        if (room == null) {
            return;
        }
        EmojiStore.EmojiEntry emoji = emojiPicker.getCurrent();
        if (emoji == null) {
            if (!emojiWarned) {
                room.addNotice(session.isLoggedIn()
                    ? "No tenés emojis: se consiguen en la tienda de ÑandutíHax"
                    : "Para usar emojis entrá con tu cuenta (" + (arena != null ? "AJUSTES" : "F1") + " → Mi cuenta)");
            }
            // The warning is shown once and is re-armed only after an emoji is successfully
            // picked.
            emojiWarned = true;
            emojiPicker.invalidate();
            return;
        }
        emojiWarned = false;
        long now = System.currentTimeMillis();
        // The strip visibility is extended even when the send below is throttled.
        emojiExpiry = now + 1_800; // mantiene visible la tira
        // Freno local anti-spam
        if (now - lastSendTime < 350) {
            return;
        }
        room.setAvatar(EmojiStore.encode(emoji.number));
        lastSendTime = now;
        emojiUses++;
        // syncRoomState restores the player's own avatar once this time has passed.
        idleSince = now + 2_500; // después vuelve el avatar propio
    }

    /** Avanza la tira de emojis; con send=true además lo manda. Sin tira, manda directo. */
    private void cycleEmoji(int deltaPos, boolean wrap) {
        if (emojiPicker.getWheel().isEmpty()) {
            sendEmoji();
            return;
        }
        emojiPicker.advance(deltaPos);
        emojiExpiry = System.currentTimeMillis() + 1_800;
        if (wrap) {
            // Setting lastSendTime to 0 makes now - lastSendTime far above 350, so this send
            // always passes.
            lastSendTime = 0; // salta el freno local
            sendEmoji();
        }
    }

    /** Botón de emojis: con uno solo lo manda; con varios abre o cierra la tira. */
    private void toggleEmojiSelection() {
        // With zero or one emoji there is nothing to choose, so the button sends right away.
        if (emojiPicker.getWheel().size() <= 1) {
            stripPinned = false;
            sendEmoji();
        } else {
            stripPinned = !stripPinned;
            // A pinned strip stays up for 6 s. Unpinning hides it immediately by expiring it.
            emojiExpiry = stripPinned ? System.currentTimeMillis() + 6_000 : 0;
        }
    }

    /** Toque directo a un emoji de la tira: lo elige y lo manda. */
    private void setEmojiIndex(int i) {
        emojiPicker.index = i;
        stripPinned = false;
        lastSendTime = 0; // elección deliberada → no la traga el freno
        sendEmoji();
    }

    private void syncRoomState() {
        emojiPicker.refresh();
        almacenBusquedas.refresh();
        assets.reset();
        // El branding de torneo del host manda sobre el local
        if (config.tournament) {
            String tipo = config.courtKind;
            // Only "guarani" and "nanduti" are kept. Any other tournament court kind, including
            // null, becomes "torneo".
            renderer3.courtKind = "guarani".equals(tipo) || "nanduti".equals(tipo) ? tipo : "torneo";
            clock.requestedKey = config.trophyKey;
            almacenBusquedas.setOverrideImage(config.overrideImage, config.overrideScale);
            setCrowdChoice(config.crowd);
            renderer3.redTeamCode = config.redTeamCode;
            renderer3.blueTeamCode = config.blueTeamCode;
            renderer3.tournamentLogo = config.tournamentLogo;
            renderer3.redShield = config.redShield;
            renderer3.blueShield = config.blueShield;
        } else {
            // Sala estándar: branding propio
            renderer3.courtKind = assets.defaultCourt;
            renderer3.redTeamCode = null;
            renderer3.blueTeamCode = null;
            renderer3.tournamentLogo = null;
            renderer3.redShield = null;
            renderer3.blueShield = null;
            clock.requestedKey = null;
            almacenBusquedas.setOverrideImage(null, 0.5);
            setCrowdChoice(null);
        }
        // Pasado el tiempo del emoji vuelve el avatar propio
        if (idleSince != 0 && System.currentTimeMillis() >= idleSince) {
            idleSince = 0;
            RemoteRoom roomNow = room;
            if (roomNow != null) {
                roomNow.setAvatar(loadAvatar());
            }
        }
    }

    /** Dibuja la tira de emojis mientras se mantiene U o sigue vigente; en táctil se elige tocando. */
    private void drawEmojiPicker(Graphics2D g, int w) {
        List<EmojiStore.EmojiEntry> wheel = emojiPicker.getWheel();
        long now = System.currentTimeMillis();
        // Once the visibility time runs out, a pinned strip also loses its pin.
        if (now >= emojiExpiry) {
            stripPinned = false;
        }
        // The strip is hidden while chat input is active. Otherwise it shows while U is held or
        // until the expiry time.
        if (wheel.isEmpty() || (!keysDown[KeyEvent.VK_U] && now >= emojiExpiry) || chatInput.active) {
            return;
        }
        // Dispositivo táctil: emoji más grande y texto guía para tocar
        boolean tap = arena != null;
        Font font = renderer.getScaledFont(Font.BOLD, tap ? 13 : 11);
        String msg = tap ? (stripPinned ? "Tocá el que querés mostrar" : "Tocá uno para mostrarlo")
                         : (wheel.size() > 1 ? "U lo muestra · K y Ñ cambian" : "U lo muestra");
        int cell = tap ? 64 : 44, gap = tap ? 12 : 8;
        // Width of the emoji row. For 3 emojis it is 3*64 + 2*12 = 216 on touch and 3*44 + 2*8 =
        // 148 otherwise.
        int rowW = wheel.size() * cell + (wheel.size() - 1) * gap;
        int ph = cell + (tap ? 40 : 34);
        final int yTop = 96;
        UiPainter.setAntialiasing(g);
        int pw = Math.max(rowW, renderer.measureText(g, font, msg)) + 24;
        int px = (w - pw) / 2;
        UiPainter.setAntialiasing(g);
        g.setColor(new Color(8, 14, 30, 205));
        g.fillRoundRect(px, yTop, pw, ph, 16, 16);
        // floorMod keeps a negative or oversized index in range. With 5 entries, -1 selects 4 and
        // 6 selects 1.
        int selected = Math.floorMod(emojiPicker.index, wheel.size());
        int tappedIdx = -1;
        for (int i = 0; i < wheel.size(); i++) {
            EmojiStore.EmojiEntry emojiEntry = wheel.get(i);
            int cellStep = cell + gap;
            int cellX = px + (pw - rowW) / 2 + i * cellStep, cellY = 104;
            // Hitbox = el slot más la mitad del hueco a cada lado
            int hbX = cellX - gap / 2, hbW = cellStep;
            // A tap counts only when the press and the drag release both land inside the same
            // cell's hitbox.
            if (renderer.isClicked(hbX, cellY - 6, hbW, cell + 12) && renderer.isDragReleasedIn(hbX, cellY - 6, hbW, cell + 12)) {
                tappedIdx = i;
            }
            renderer.recordHitbox("emoji:" + emojiEntry.code, cellX, cellY, cell, cell);
            g.setColor(i == selected ? new Color(56, 182, 255, 70) : new Color(255, 255, 255, 18));
            g.fillRoundRect(cellX, cellY, cell, cell, 12, 12);
            if (i == selected) {
                g.setColor(new Color(56, 182, 255));
                Stroke previous = g.getStroke();
                g.setStroke(new BasicStroke(2));
                g.drawRoundRect(cellX, cellY, cell, cell, 12, 12);
                // Restores the stroke so later drawing on g keeps the original line width.
                g.setStroke(previous);
            }
            BufferedImage img = emojiPicker.getImage(emojiEntry.number);
            if (img != null) {
                ImageScaler.drawScaled(g, img, cellX + 6, 104 + 6, cell - 12);
            }
        }
        // The choice is applied after the loop, so this frame still draws the previous selection.
        if (tappedIdx >= 0) {
            setEmojiIndex(tappedIdx); // toque al emoji = elegirlo + send
        }
        g.setFont(font);
        g.setColor(new Color(255, 255, 255, 190));
        g.drawString(msg, px + (pw - renderer.measureText(g, font, msg)) / 2f, yTop + ph - 9);
        renderer.recordHitbox("tira de emojis", px, yTop, pw, ph);
    }

    private void typeChar(char c) {
        // While the cover is shown, typed characters go to the lobby only when cerrado is set.
        // They never reach any other target.
        if (coverRenderer != null) {
            if (cerrado) {
                lobby.handleCharTyped(c);
            }
            return;
        }
        if (coverState != null) {
            return;
        }
        if (lobbyCapturesKeys() || lobby.visible || lobby.open) {
            lobby.handleCharTyped(c);
            return;
        }
        // Los diálogos se distinguen por su posición en el enum
        int ordinal = prompt.ordinal();
        if (ordinal == 0) {
            if (screen == Screen.SALA && chatInput.active) {
                chatInput.typeChar(c);
                return;
            }
            // En training solo entran caracteres si el comando quedó abierto
            if (screen == Screen.ENTRENAMIENTO && game.log != null && game.log.length() < 140) {
                game.log.append(c);
            }
            return;
        }
        StringBuilder targetBuffer;
        int maxLength;
        switch (ordinal) {
            case 1:
                targetBuffer = nickBuffer;
                maxLength = 25;
                break;

            case 2:
                targetBuffer = passwordBuffer;
                maxLength = 30;
                break;

            case 7:
                targetBuffer = echoBuffer;
                maxLength = 100;
                break;

            case 8:
                targetBuffer = (activeBuffer == 0) ? avatarBuffer : errorBuilder;
                maxLength = (activeBuffer == 0) ? 40 : 30;
                break;

            case 9:
                // Spaces are rejected in the URL field.
                if (c == ' ') {
                    return;
                }
                targetBuffer = urlBuffer;
                maxLength = 300;
                break;

            case 13:
                if (c < 32) {
                    return; // sin caracteres de control (saltos de línea pegados)
                }
                targetBuffer = linkBuffer;
                // Editing the link discards the previously held linkValue.
                linkValue = null;
                maxLength = 300;
                break;

            default:
                return;
        }
        // Characters past maxLength are dropped without any feedback.
        if (targetBuffer != null && targetBuffer.length() < maxLength) {
            targetBuffer.append(c);
        }
    }

    /** Botones del panel táctil. */
    private void handleTouchAction(TouchOverlay.TouchAction a) {
        switch (a) {
            case AJUSTES -> lobby.setPlayerCount(-1);
            case ESCUDO -> {
                // Outside an online session, the shield button does the same as AJUSTES.
                if (session != null && session.online) {
                    shieldMode = !shieldMode;
                } else {
                    lobby.setPlayerCount(-1);
                }
            }
            case CHAT -> {
                chatOpen = !chatOpen;
                // Closing the chat also deactivates its input so it stops capturing keys.
                if (!chatOpen) {
                    chatInput.deactivate();
                }
            }
            case MAS -> adjustZoom(1);
            case MENOS -> adjustZoom(-1);
            case CAMARA -> {
                saveCamera(-1);
                arena.showToast("Cámara: automática");
            }
            case EMOJI -> toggleEmojiSelection();
        }
    }

    /** Zoom de cámara en pasos de 0,25 (nivel 1 = ×1 … nivel 7 = ×2,5). */
    private void adjustZoom(int dir) {
        // A zoom of 0 or less is treated as ×1.
        double current = renderer3.zoom > 0.0 ? renderer3.zoom : 1.0;
        // If no level lies beyond the current zoom, this stays at the end level (7 or 1), so
        // repeated presses clamp there.
        int ippai = dir > 0 ? 7 : 1;
        // Walks the seven levels (z = 1 + (step-1)*0.25) upward when zooming in and downward when
        // zooming out, stopping at the first level beyond the current zoom. The 0.01 margin makes
        // a zoom already on a level move to the next one. Example: at 1.3, zooming in gives level
        // 3 (1.5) and zooming out gives level 2 (1.25).
        for (int step = dir > 0 ? 1 : 7; dir > 0 ? step <= 7 : step >= 1; step += dir > 0 ? 1 : -1) {
            double z = 1.0 + (step - 1) * 0.25;
            if (dir > 0 && z > current + 0.01) {
                ippai = step;
                break;
            }
            if (dir <= 0 && z < current - 0.01) {
                ippai = step;
                break;
            }
        }
        saveCamera(ippai);
        double z = 1.0 + (ippai - 1) * 0.25;
        // Whole zooms print as "2" and fractional ones use a comma, as in "1,25".
        String label = z == Math.rint(z) ? String.valueOf((int) z) : String.valueOf(z).replace('.', ',');
        arena.showToast("Cámara: " + label + "×");
    }
}
