package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Ventana {
    private static final List<Player> players = new ArrayList<>();
    private static final Color darkBlue = new Color(1454159);
    private static final Color highlightColor = new Color(15266303);
    private static final int REFRESH_HZ;
    private static final Color activeButton;
    private static final Color borderColor;
    /**
     * Pressed state of each key, indexed by key code from 0 to 255. It is cleared when the chat
     * takes focus.
     */
    final boolean[] keysDown = new boolean[256];
    final Camera renderer3 = new Camera();
    private final GhostOverlayRenderer background = new GhostOverlayRenderer();
    private final Player localPlayer = new Player("Vos", Team.ROJO);
    private volatile String pendingText = null;
    private volatile boolean loading = false;
    UiPainter renderer;
    private MenuRenderer assetCache;
    private NetOverlay net_indicator;
    Session session;
    SettingsDialog audience;
    private LobbyPanel lobby;
    private final PerfOverlay entradaRaton = new PerfOverlay();
    final TouchOverlay arena;
    private boolean chatOpen;
    private double angle;
    private int cuadrosUltimos;
    private double cursorY;
    private String errorMessage;
    private int selectedIndex2;
    final ConcurrentLinkedQueue<Runnable> tasks;
    LinkUtil roomList;
    Screen screen;
    private HomeScreen animator;
    Dialog prompt;
    private RemoteRoom room;
    private String joinRoomName;
    private boolean menuOpen;
    private boolean disconnected;
    boolean bookmarked;
    private boolean cortado;
    private final StringBuilder nickBuffer;
    private final StringBuilder passwordBuffer;
    private ChatBox chatInput;
    private EmojiStore emojiPicker;
    private BallRenderer almacenBusquedas;
    private Assets assets;
    Config config;
    private int lastSeenMode;
    private int idleTicks;
    Cursor2 comunicador;
    private int focusIndex;
    private boolean fadingOut;
    private int lastWidth;
    private boolean paused;
    private final StringBuilder avatarBuffer;
    private final StringBuilder log;
    private int capacity;
    private int activeBuffer;
    private boolean dibujarFondo;
    private boolean ballKicked;
    private GameFrame currentMatch;
    private GameFrame fallbackStadium;
    private double ballSpeed;
    /**
     * Accumulated nanoseconds per drawing section. It is only ever added to in drawFrame.
     */
    private final long[] timings;
    private final LayerCache audioRequest;
    private final LayerCache blueKit;
    private final LayerCache mapRequest;
    private LogWriter cache;
    private boolean capasNativas;
    private long lastTick;
    private long lastRender;
    boolean cerrado;
    private boolean coverAnimating;
    private boolean closeRequested;
    private boolean overlayHidden;
    private String currentMatchId;

    enum Screen { INICIO, LISTA, SALA, ENTRENAMIENTO }

    enum Dialog { NADA, NICK, CLAVE, SALIR, CANCHAS, ERROR, JUGADOR, ECHAR, CREAR, TOKEN, CHECK, LINK, AJUSTES, PORLINK }

    
    /**
     * Draws one frame and advances the UI state from what was clicked. The screen and the open
     * dialog choose one branch, and most branches return early. Dialogs over the room are drawn
     * last so they stay on top.
     */
    private void drawFrame(Graphics2D g, int width, int height) {
        // On the home screen a LAN game jumps straight to the room list.
        if (screen == Screen.INICIO && isLanGame()) {
            screen = Screen.LISTA;
        }
        assetCache.useImageSource = screen != Screen.SALA && isLoggedIn();
        if (session != null) {
            // Long polling is used only inside a room that has no match id yet.
            session.matchmakingLongPoll = screen == Screen.SALA && currentMatchId == null;
        }
        if (session != null) {
            session.fetchFriends(screen == Screen.SALA ? "sala" : "inicio",
                    screen == Screen.SALA && !lobby.visible ? 15000L : 10000L);
        }
        // The caches are reset only once per change of the session counter, because idleTicks
        // remembers the last value seen.
        if (session != null && session.changeCounter != idleTicks) {
            idleTicks = session.changeCounter;
            config.reset();
            comunicador.reset();
            assets.reset();
            almacenBusquedas.resetFetchTimer();
            emojiPicker.invalidate();
        }
        updateMatchState();
        config.update();
        // applySettings runs only when the mode or focus index actually changes, not on every
        // frame.
        if (config.mode != lastSeenMode) {
            lastSeenMode = config.mode;
            applySettings();
        }
        comunicador.update();
        if (comunicador.index != focusIndex) {
            focusIndex = comunicador.index;
            applySettings();
        }
        // The home screen owns the whole frame only when no dialog is open. Otherwise the dialog
        // branches below handle it.
        if (screen == Screen.INICIO && prompt == Dialog.NADA) {
            HomeScreen.MenuAction action = animator.drawScreen(g, width, height);
            handleMenuAction(action);
            return;
        }

        if (screen == Screen.ENTRENAMIENTO) {
            drawScene(g, width, height);
            return;
        }

        if (screen != Screen.SALA) {
            MenuRenderer.MenuAction menuActionEnum;
            if (prompt == Dialog.AJUSTES) {
                assetCache.drawBackground(g, width, height);
                if (audience.drawPanel(g, width, height)) {
                    prompt = Dialog.NADA;
                }
                return;
            }
            if (prompt == Dialog.NICK) {
                assetCache.drawBackground(g, width, height);
                menuActionEnum = assetCache.drawNickScreen(g, width, height, nickBuffer.toString());
                if (menuActionEnum == MenuRenderer.MenuAction.OK) {
                    commitNick();
                }
                return;
            }
            if (prompt == Dialog.CLAVE) {
                drawOkMenu(g, width, height);
                return;
            }
            if (prompt == Dialog.PORLINK) {
                drawDialog(g, width, height);
                return;
            }
            if (prompt == Dialog.CREAR) {
                drawCreateRoom(g, width, height);
                return;
            }
            boolean listMenuVisible = screen == Screen.LISTA && isLoggedIn();
            HomeScreen.MenuAction action = HomeScreen.MenuAction.NADA;
            if (listMenuVisible) {
                UiPainter.prepareScreen(g);
                g.drawImage(animator.renderDarkenedBackdrop(width, height,
                        g.getTransform().getScaleX()), 0, 0, width, height, null);
                action = animator.drawMenu(g, width, height, 1, false, false);
                assetCache.headerBottom = HomeScreen.scaledUnit(width, height) + 8;
                assetCache.headerVisible = true;
            }

            // The header flags are set only for this call and are cleared in finally, so an
            // exception cannot leave them set for other screens.
            try {
                menuActionEnum = assetCache.drawRoomListScreen(g, width, height, roomList);
            } finally {
                assetCache.headerBottom = 0;
                assetCache.headerVisible = false;
            }

            // Una acción del menú superior tiene prioridad sobre la lista de salas.
            if (action != HomeScreen.MenuAction.NADA) {
                // JUGAR goes back to the home screen. SALAS is ignored here because the list is
                // already showing.
                if (action == HomeScreen.MenuAction.JUGAR) {
                    screen = Screen.INICIO;
                    return;
                }
                if (action != HomeScreen.MenuAction.SALAS) {
                    handleMenuAction(action);
                }
                return;
            }

            if (menuActionEnum == MenuRenderer.MenuAction.REFRESH) {
                roomList.refresh();
            } else if (menuActionEnum == MenuRenderer.MenuAction.NICK) {
                beginNickEntry();
            } else if (menuActionEnum == MenuRenderer.MenuAction.SETTINGS) {
                audience.detectedLocation = getRoomTitle();
                prompt = Dialog.AJUSTES;
            } else if (menuActionEnum == MenuRenderer.MenuAction.CREATE) {
                resetRoomDraft();
            } else if (menuActionEnum == MenuRenderer.MenuAction.PORLINK) {
                resetLinkInput();
            } else if (menuActionEnum == MenuRenderer.MenuAction.JOIN) {
                LinkUtil.RoomEntry roomEntry = assetCache.findSelectedRoom(roomList);
                if (roomEntry != null) {
                    bookmarked = false;
                    // Rooms with a password store the id and open the password dialog instead of
                    // joining. bookmarked stays true only on this path.
                    if (roomEntry.hasPassword) {
                        joinRoomName = roomEntry.id;
                        bookmarked = true;
                        passwordBuffer.setLength(0);
                        prompt = Dialog.CLAVE;
                        return;
                    }
                    enterRoom(roomEntry.id, (String) null);
                }
            }
            return;
        }

        if (room == null) {
            assetCache.drawBackground(g, width, height);
            return;
        }
        RemoteRoom.RoomState state = room.state;
        // While outside the room, a pending password prompt still wins. A host whose connection
        // failed gets its own screen. Any other dialog is dropped in favour of the closed notice.
        if (state == RemoteRoom.RoomState.AFUERA) {
            if (prompt == Dialog.CLAVE) {
                drawOkMenu(g, width, height);
                return;
            }
            if (room instanceof RoomHost && ((RoomHost) room).connectFailed) {
                drawState(g, width, height);
                return;
            }
            prompt = Dialog.NADA;
            String title = disconnected ? "Disconnected" : "Connection Failed";
            MenuRenderer.MenuAction action = assetCache.drawClosedDialog(g, width, height, title, room.exitReason);
            if (action == MenuRenderer.MenuAction.OK) {
                resetToLobby();
            }
            return;
        }
        if (state != RemoteRoom.RoomState.ADENTRO) {
            if (room instanceof RoomHost) {
                MenuRenderer.MenuAction action = assetCache.drawCreatingScreen(g, width, height);
                if (action == MenuRenderer.MenuAction.CANCEL) {
                    resetToLobby();
                }
                return;
            }
            // Lines build up with the state. For example, ESPERANDO_ESTADO shows all three lines,
            // while CONECTANDO shows the first two.
            List<String> lines = new ArrayList<>();
            lines.add("Connecting to master...");
            if (state == RemoteRoom.RoomState.CONECTANDO || state == RemoteRoom.RoomState.ESPERANDO_ESTADO) {
                lines.add("Connecting to peer...");
            }
            if (state == RemoteRoom.RoomState.ESPERANDO_ESTADO) {
                lines.add("Awaiting state...");
            }
            MenuRenderer.MenuAction action = assetCache.drawConnectingScreen(g, width, height, lines);
            if (action == MenuRenderer.MenuAction.CANCEL) {
                resetToLobby();
            }
            return;
        }

        boolean live = false;
        if (currentMatch != null && currentMatch.activeGame != null) {
            live = true;
        }
        if (arena != null) {
            // The chat is hidden only during live play without chatOpen, and the side margin is
            // 640 during play and 242 otherwise.
            chatInput.hidden = live && !chatOpen;
            chatInput.sideMargin = live ? 640 : 242;
        }
        int panelHeight = chatInput.currentHeight();
        renderer3.chatHeight = panelHeight;
        // During live play with a touch overlay and the menu closed, the view is shifted by the
        // HUD's datosX plus 10.
        renderer3.leftInset = (arena != null && live && !menuOpen)
                ? arena.datosX(width, height) + 10
                : 0;
        (assetCache).chatHeight = panelHeight;
        // Without a match the fallback stadium is drawn with zero ball speed.
        GameFrame worldState = currentMatch != null ? currentMatch : fallbackStadium;
        double worldSpeed = currentMatch != null ? ballSpeed : 0.0;
        drawScaled(g, width, height, worldState, worldSpeed);
        background.render(g, width, height, renderer3, live);
        if (live && prompt == Dialog.NADA && !menuOpen) {
            drawEmojiPicker(g, width);
        }
        long velocinor = System.nanoTime();
        // Medidor de rendimiento opcional.
        if (live && net_indicator.getBoolean("nh_medidor", false)) {
            int portera = arena != null && !menuOpen ? arena.datosX(width, height) : 0;
            int ech = portera != 0 ? 24 : 0;
            // With a touch overlay and the menu closed, the meter moves right past the HUD and 24
            // down. The translate is undone right after drawing, so later drawing keeps the
            // original origin.
            g.translate(portera, ech);
            entradaRaton.draw(g, renderer, cuadrosUltimos, cursorY,
                    room instanceof RoomHost ? -1.0 : room.latencyEstimate);
            g.translate(-portera, -ech);
        }
        boolean chatWasActive = chatInput.active;
        boolean expected = prompt != Dialog.NADA || (assetCache).hasPendingClick();
        renderer.inputLocked = expected;
        room.inputLog.expanded = chatInput.fullWidth;
        boolean hud = arena == null;
        if (!chatInput.fullWidth && hud) {
            drawOverlay(g, height, live);
        }
        long ultimoRegQua = System.nanoTime();
        List<ChatEntry> chat = room.messages();
        List<Player> registered = currentMatch != null ? currentMatch.players : players;
        int[] chatBounds = capasNativas && live ? chatInput.chatBounds(width, height) : null;
        // Con capas nativas, el chat se dibuja en una capa propia.
        if (chatBounds == null) {
            chatInput.renderChat(g, width, height, chat, registered);
            audioRequest.reset();
        } else {
            // beginLayer may return null. In that case nothing is redrawn into the layer, but the
            // existing layer is still composited by drawMasked. endLayer runs in finally so an
            // exception does not leave the layer open.
            Graphics2D ventanaMasNuevo = audioRequest.beginLayer(g, renderer,
                    chatBounds[0], chatBounds[1], chatBounds[2], chatBounds[3],
                    250.0, chatInput.hasNewMessages(chat));
            if (ventanaMasNuevo != null) {
                try {
                    chatInput.renderChat(ventanaMasNuevo, width, height, chat, registered);
                } finally {
                    audioRequest.endLayer(renderer);
                }
            }
            audioRequest.drawMasked(g, renderer, renderer3.viewX, renderer3.viewY,
                    renderer3.zoom);
        }
        long mapaFiltrado = System.nanoTime();
        if (chatInput.fullWidth && hud) {
            drawOverlay(g, height, live);
        }
        // Held keys are cleared on the frame the chat becomes active, so a key pressed before
        // typing started does not stay down in the game.
        if (chatInput.active && !chatWasActive) {
            Arrays.fill(keysDown, false);
        }
        if (chatInput.wasOpen) {
            chatInput.wasOpen = false;
            saveChat(chatInput.panelWidth);
        }
        renderer.inputLocked = prompt != Dialog.NADA;
        timings[0] += ultimoRegQua - velocinor;
        timings[1] += mapaFiltrado - ultimoRegQua;
        long liquidityNado = System.nanoTime();
        MenuRenderer.MenuAction menuAction = MenuRenderer.MenuAction.NADA;
        int[] menuButtonBounds = capasNativas && live && prompt == Dialog.NADA
                ? (assetCache).getMenuBounds(g, width)
                : null;
        if (arena != null) {
            mapRequest.reset();
        } else if (menuButtonBounds == null) {
            menuAction = (assetCache).drawTopBar(g, width, live);
            mapRequest.reset();
        } else {
            Graphics2D cellColors = mapRequest.beginLayer(g, renderer, menuButtonBounds[0],
                    menuButtonBounds[1], menuButtonBounds[2], menuButtonBounds[3],
                    250.0, false);
            if (cellColors != null) {
                try {
                    menuAction = (assetCache).drawTopBar(cellColors, width, live);
                } finally {
                    mapRequest.endLayer(renderer);
                }
            }
            mapRequest.drawMasked(g, renderer, renderer3.viewX, renderer3.viewY,
                    renderer3.zoom);
        }
        if (menuAction == MenuRenderer.MenuAction.MENU) {
            menuOpen = !menuOpen;
        } else if (menuAction == MenuRenderer.MenuAction.SETTINGS) {
            audience.detectedLocation = getRoomTitle();
            prompt = Dialog.AJUSTES;
        }
        // The room menu is drawn whenever a match exists and either the menu is open or no game is
        // running.
        if (currentMatch != null && (menuOpen || !live)) {
            assetCache.recording = room.recording;
            assetCache.sideInset = arena != null ? arena.escudoWidth(width, height) : 12;
            menuAction = (assetCache).drawMainScreen(g, width, height, currentMatch,
                    room.localPlayerId);
            if (menuAction == MenuRenderer.MenuAction.LEAVE) {
                prompt = Dialog.SALIR;
            } else if (menuAction == MenuRenderer.MenuAction.REC) {
                toggleReplayRecording();
            } else if (menuAction == MenuRenderer.MenuAction.LINK) {
                ballKicked = false;
                prompt = Dialog.LINK;
            } else if (menuAction == MenuRenderer.MenuAction.ROJO) {
                room.joinTeam(Team.ROJO);
            } else if (menuAction == MenuRenderer.MenuAction.AZUL) {
                room.joinTeam(Team.AZUL);
            } else if (menuAction == MenuRenderer.MenuAction.MIRAR) {
                room.joinTeam(Team.ESPECTADOR);
            } else if (menuAction == MenuRenderer.MenuAction.PICK) {
                (assetCache).selectedStadium = null;
                prompt = Dialog.CANCHAS;
            } else if (menuAction == MenuRenderer.MenuAction.START) {
                room.startGame();
            } else if (menuAction == MenuRenderer.MenuAction.STOP) {
                room.stopGame();
            } else if (menuAction == MenuRenderer.MenuAction.PAUSE) {
                room.pauseGame();
            } else if (menuAction == MenuRenderer.MenuAction.LIMITE) {
                room.sendKickRate((assetCache).kickRate,
                        (assetCache).kickBurst);
            } else if (menuAction == MenuRenderer.MenuAction.MOVER) {
                room.sendPlayerTeam((assetCache).movedPlayer,
                        (assetCache).movedTeam);
            } else if (menuAction == MenuRenderer.MenuAction.AUTO) {
                room.autoFill();
            } else if (menuAction == MenuRenderer.MenuAction.RAND) {
                room.randomizeTeams();
            } else if (menuAction == MenuRenderer.MenuAction.LOCK) {
                room.setTeamsLocked(!currentMatch.teamsLocked);
            } else if (menuAction == MenuRenderer.MenuAction.RESET) {
                // RESET clears both teams, blue first and then red.
                room.resetTeam(Team.AZUL);
                room.resetTeam(Team.ROJO);
            } else if (menuAction == MenuRenderer.MenuAction.RESET_ROJO) {
                room.resetTeam(Team.ROJO);
            } else if (menuAction == MenuRenderer.MenuAction.RESET_AZUL) {
                room.resetTeam(Team.AZUL);
            } else if (menuAction == MenuRenderer.MenuAction.JUGADOR) {
                selectedIndex2 = (assetCache).selectedPlayer;
                prompt = Dialog.JUGADOR;
            }
        }
        if (arena != null) {
            Player vergüenza = currentMatch != null
                    ? currentMatch.findPlayer(room.localPlayerId)
                    : null;
            // The player controls show only for a live game with the menu closed, a local player
            // that has a disc, no dialog, the lobby hidden and the chat inactive.
            boolean jugadorVisible = live && !menuOpen && vergüenza != null
                    && vergüenza.disc != null && prompt == Dialog.NADA
                    && !(lobby).visible && !chatInput.active;
            EmojiStore.EmojiEntry emoji = emojiPicker.getCurrent();
            arena.emojiImage = emoji == null ? null : emojiPicker.getImage(emoji.number);
            arena.emojiPressed = fadingOut;
            arena.fpsText = String.valueOf(cuadrosUltimos);
            arena.pingText = room instanceof RoomHost
                    ? null
                    : room.inputLog.pingLabel;
            arena.menuVisible = live;
            arena.hudHidden = !live || menuOpen;
            TouchOverlay.TouchAction touchAction = arena.drawHud(g, renderer, width, height,
                    jugadorVisible, !chatInput.hidden, updateChatActivity(chat));
            if (touchAction == TouchOverlay.TouchAction.MENU) {
                // The touch MENU button toggles the menu only while a game is live.
                if (live) {
                    menuOpen = !menuOpen;
                }
            } else {
                handleTouchAction(touchAction);
            }
        }
        (assetCache).drawVolumeSlider(g);
        renderer.inputLocked = false;
        timings[2] += System.nanoTime() - liquidityNado;

        if (prompt == Dialog.SALIR) {
            menuAction = assetCache.drawLeaveConfirm(g, width, height);
            if (menuAction == MenuRenderer.MenuAction.LEAVE) {
                resetToLobby();
                return;
            }
            if (menuAction == MenuRenderer.MenuAction.CANCEL) {
                prompt = Dialog.NADA;
                return;
            }
        } else if (prompt == Dialog.LINK) {
            String link = currentLink();
            menuAction = assetCache.drawRoomLinkScreen(g, width, height, link, ballKicked);
            if (menuAction == MenuRenderer.MenuAction.CLOSE) {
                prompt = Dialog.NADA;
                return;
            }
            if (menuAction == MenuRenderer.MenuAction.COPY) {
                copyToClipboard(link);
                return;
            }
        } else if (prompt == Dialog.CANCHAS) {
            drawStadiumMenu(g, width, height);
            return;
        } else if (prompt == Dialog.JUGADOR || prompt == Dialog.ECHAR) {
            drawPlayerMenu(g, width, height);
            return;
        } else if (prompt == Dialog.ERROR) {
            menuAction = assetCache.drawErrorDialog(g, width, height, "Error loading stadium",
                    errorMessage);
            if (menuAction == MenuRenderer.MenuAction.OK) {
                // Confirming the stadium load error goes back to the stadium picker.
                prompt = Dialog.CANCHAS;
                return;
            }
        } else if (prompt == Dialog.AJUSTES) {
            assetCache.fillBackground(g, width, height);
            if (audience.drawPanel(g, width, height)) {
                prompt = Dialog.NADA;
            }
            return;
        }
    }

    /**
     * Draws the room's input log in the bottom-left corner. With native layers and a live game it
     * is drawn into a layer 108 wide, with its top at height - 4 - line height (for example 720 -
     * 4 - 20 = 696). Otherwise it is drawn directly and the layer is reset.
     */
    private void drawOverlay(Graphics2D g, int height, boolean live) {
        if (live && capasNativas) {
            int inputLineHeight = room.inputLog.getHeight();
            Graphics2D inputGraphics = blueKit.beginLayer(g, renderer, 4,
                    height - 4 - inputLineHeight, 108, inputLineHeight,
                    250.0, false);
            if (inputGraphics != null) {
                try {
                    room.inputLog.draw(inputGraphics, renderer, height);
                } finally {
                    blueKit.endLayer(renderer);
                }
            }
            blueKit.drawMasked(g, renderer, renderer3.viewX, renderer3.viewY,
                    renderer3.zoom);
            return;
        }
        room.inputLog.draw(g, renderer, height);
        blueKit.reset();
    }

    /**
     * Each action changes one field of the room draft and returns, so at most one change is
     * applied per frame.
     */
    private void drawCreateRoom(Graphics2D g, int width, int height) {
        MenuRenderer.MenuAction createAction = (assetCache).drawCreateRoomScreen(g, width, height,
                avatarBuffer.toString(), log.toString(), capacity, dibujarFondo,
                activeBuffer);
        if (createAction == MenuRenderer.MenuAction.CAMPO) {
            activeBuffer = (assetCache).selectedField;
            return;
        }
        if (createAction == MenuRenderer.MenuAction.CUPO) {
            capacity = (assetCache).selectedCapacity;
            return;
        }
        if (createAction == MenuRenderer.MenuAction.LISTED) {
            dibujarFondo = !dibujarFondo;
            return;
        }
        if (createAction == MenuRenderer.MenuAction.CANCEL) {
            (assetCache).consumeClicks();
            prompt = Dialog.NADA;
            return;
        }
        if (createAction == MenuRenderer.MenuAction.CREATE) {
            createRoom();
            return;
        }
    }

}
