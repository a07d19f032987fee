package com.fenmenia.motor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Client for a remote room: signalling through the puncher, a p2p data channel,
 * the signed hello, the room snapshot, and a local copy of the room kept in
 * lockstep with the room's input frames.
 */
class RemoteRoom {

    enum RoomState { NADA, ARMANDO, SALUDANDO, CONECTANDO, ESPERANDO_ESTADO, ADENTRO, AFUERA }

    volatile RoomState state = RoomState.NADA;
    volatile String exitReason = "";
    /** Por qué se sale cuando la sala cierra con 4101: la clave que se mandó no es la de la sala. */
    static final String WRONG_PASSWORD = "la clave no es esa";
    volatile int localPlayerId = -1;
    volatile long roomFrame;        // the room's frame as of the loaded snapshot
    volatile byte[] stateBytes;     // the raw snapshot bytes
    volatile double latencyEstimate = -1;
    /** Packet counts by protocol type received from the room. */
    final long[] messageCounts = new long[8];
    volatile long bytesReceived;
    volatile int checksumOkCount;
    volatile int checksumBadCount;
    /** The last reason the snapshot could not be loaded (e.g. unsupported stadium). */
    volatile String errorMessage;
    private final ArrayDeque<ChatBox.ChatLine> messages = new ArrayDeque<>();
    private long messageSeq;
    private volatile List<ChatBox.ChatLine> messageSnapshot;
    String relayUrl = defaultRelayUrl();
    String origin = "https://www.haxball.com";
    String clientName = "Motor";
    String clientTag = "py";
    /** Optional room password (sent in the puncher hello). */
    String password = null;
    /** Optional avatar (up to 2 characters, sent in the hello). */
    String avatar = null;
    /** Passed to the puncher connection. */
    String connectToken = null;
    static final int HANDSHAKE_LIMIT = 9;
    IdentityKey signer;             // signs the hello
    Consumer<String> logSink = s -> {};
    /** Extra frames of delay added to our own inputs. */
    volatile int latencyFrames = 0;
    volatile double offsetFrames = 0;   // extra frames added to the drawn frame
    /** How far ahead of the room's copy the last drawn snapshot was (fractional frames). */
    volatile double targetFrame = 0;
    /** An optional gameplay agent (the bot). */
    volatile MatchOverlay botController;
    volatile GhostOverlayRenderer hookListener;
    volatile SoundEngine uiListener;
    volatile StadiumRenderer matchListener;
    /** Set while this room records the match into a replay. */
    volatile boolean recording;
    private ReplayRecorder replayRecorder;
    /** Goal, time-up and victory events for the UI. */
    final BannerOverlay eventQueue = new BannerOverlay();
    /** Ping statistics. */
    final StatsOverlay inputLog = new StatsOverlay();

    static final double FRAME_FACTOR = 60.0 / 1000.0;

    final Object lock = new Object();
    GameFrame roomState;            // the room's simulation
    long frame;                     // room frame that roomState corresponds to
    long frameSeed;                 // running count of applied actions, checked by the checksum beats
    int stepIndex;
    final ArrayList<Action> pendingInputs = new ArrayList<>();
    private final ArrayList<Action> scheduledInputs = new ArrayList<>();      // our own sent inputs, applied optimistically when drawing
    private final ArrayList<long[]> pendingSyncs = new ArrayList<>(); // {frame, expectedChecksum}
    private long sendSeq = 1;
    private final SampleWindow frameOffsetWindow = new SampleWindow(50);
    private final SampleWindow rttWindow = new SampleWindow(50);
    private int teamSetting = 0;    // last value sent by setTeamSetting
    private boolean roomLocked;
    private double lastPacketTime;

    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sala-remota");
        t.setDaemon(true);
        return t;
    });
    final CompletableFuture<Void> joinFuture = new CompletableFuture<>();
    private final long startNanos = System.nanoTime();

    GameModel transport;
    private RoomSocket handshake;
    private boolean handshakeSent;
    private final Set<GameModel.IceCandidate> sentCandidates = new HashSet<>();
    private ScheduledFuture<?> joinTimeout;
    private ScheduledFuture<?> pingTask;

    static String defaultRelayUrl() {
        String env = System.getenv("MOTOR_CARTERO");
        return env != null && !env.trim().isEmpty() ? env.trim() : "wss://p2p.haxball.com/";
    }

    double elapsedMs() { return (System.nanoTime() - startNanos) / 1e6; }

    void log(String s) { logSink.accept(String.format("[%6.0f ms] %s", elapsedMs(), s)); }

    void chat(String text) {
        if (text != null) addMessage(new ChatBox.ChatLine(text, 1));
    }

    /** Adds one seq-stamped line to the bounded event-chat buffer and invalidates the snapshot. */
    void addMessage(ChatBox.ChatLine line) {
        synchronized (messages) {
            line.timestamp = messageSeq++;
            messages.addLast(line);
            while (messages.size() > 100) messages.removeFirst();
            messageSnapshot = null;
        }
    }

    /** A consistent snapshot of the event-chat lines, rebuilt at most once per change. */
    List<ChatBox.ChatLine> messages() {
        List<ChatBox.ChatLine> out = messageSnapshot;
        if (out != null) return out;
        synchronized (messages) {
            out = new ArrayList<>(messages);
            messageSnapshot = out;
            return out;
        }
    }

    /** The event-chat lines newer than {@code cursor[0]} as plain strings (one per line, type 4 skipped); advances the cursor. */
    List<String> messagesSince(long[] cursor) {
        ArrayList<String> out = new ArrayList<>();
        for (ChatBox.ChatLine m : messages()) {
            if (m.timestamp <= cursor[0] || m.type == 4) continue;
            for (String part : m.text.split("\r?\n")) {
                if (!part.trim().isEmpty()) out.add(part);
            }
            cursor[0] = m.timestamp;
        }
        return out;
    }

    /** The last event-chat lines as plain strings, for a small terminal panel. */
    List<String> recentLines(int max) {
        ArrayList<String> out = new ArrayList<>();
        for (ChatBox.ChatLine m : messages()) {
            for (String part : m.text.split("\\r?\\n")) if (!part.trim().isEmpty()) out.add(part);
        }
        return out.size() > max ? new ArrayList<>(out.subList(out.size() - max, out.size())) : out;
    }

    void submit(Runnable r) {
        try { scheduler.execute(() -> {
            try { r.run(); } catch (Throwable t) { close("error propio: " + t); }
        }); } catch (RejectedExecutionException ignored) {}
    }

    void setState(RoomState s) { state = s; log("→ " + s); }

    void startHandshake(String id) {
        submit(() -> {
            try {
                setState(RoomState.ARMANDO);
                GameModel t = new GameModel();
                transport = t;
                t.onLog = line -> submit(() -> log(line));
                t.onCandidate = c -> submit(() -> {
                    if (handshakeSent && handshake != null && sentCandidates.add(c)) handshake.sendCandidate(c);
                });
                t.onOpen = () -> submit(this::onHandshakeAck);
                t.onClose = () -> submit(() -> close(state == RoomState.ADENTRO
                        ? "se cortó la conexión con la sala"
                        : "no se pudo llegar hasta la sala"));
                t.onPacket = p -> submit(() -> handlePacket(p));
                String offerSdp = t.createOffer(1000);
                setState(RoomState.SALUDANDO);
                handshake = RoomSocket.connect(relayUrl, id, connectToken, origin, new PuncherListener(this));
                List<GameModel.IceCandidate> early = t.localCandidates();           // the candidates gathered so far
                sentCandidates.addAll(early);
                handshake.sendRoomState(false, offerSdp, early, HANDSHAKE_LIMIT, password);
                handshakeSent = true;
                log("saludo mandado con " + early.size() + " candidatos");
                // once gathering finished, notify the puncher
                t.gatheringDone().thenRun(() -> submit(() -> { if (handshake != null) handshake.sendPing(); }));
                scheduleTimeout(12000, "la sala no contestó el saludo");
            } catch (Throwable x) {
                close(NetErrors.describe(x));
            }
        });
    }

    private void startConnect(String sdp, List<GameModel.IceCandidate> ice) {
        if (state != RoomState.SALUDANDO) return;
        setState(RoomState.CONECTANDO);
        log("la sala contestó con " + ice.size() + " candidatos");
        try {
            transport.connect(sdp, ice);
        } catch (Exception e) {
            close(e.getMessage());
            return;
        }
        scheduleTimeout(12000, "no se pudo llegar hasta la sala (el cable no abrió)");
    }

    /** The host finished the handshake: tear the signaling socket down and wait for the room state. */
    private void onHandshakeAck() {
        if (state != RoomState.CONECTANDO && state != RoomState.SALUDANDO) return;
        if (handshake != null) { handshake.close(); handshake = null; }
        setState(RoomState.ESPERANDO_ESTADO);
        scheduleTimeout(10000, "la sala no mandó su estado");
    }

    // --- the p2p data channel ---

    private void handlePacket(byte[] data) {
        if (data.length == 0 || state == RoomState.AFUERA) return;
        lastPacketTime = elapsedMs();
        bytesReceived += data.length;
        ByteReader r = new ByteReader(data);
        int type = r.readByte();
        if (type < messageCounts.length) messageCounts[type]++;
        switch (type) {
            case 0: { // the host's challenge for us to sign
                byte[] challenge = r.readBytes(r.readInt());
                sendSignedHello(challenge);
                break;
            }
            case 1: { // full snapshot
                ByteReader inflated = new ByteReader(ZlibCodec.inflate(r.readRemaining()));
                loadState(inflated);
                break;
            }
            case 2: { // input stream
                if (roomState == null) break;
                synchronized (lock) {
                    Action a = readInput(r);
                    enqueueInput(a);
                    // our own input came back: drop its optimistic copy
                    if (a.target == localPlayerId)
                        for (int i = scheduledInputs.size() - 1; i >= 0; i--)
                            if (scheduledInputs.get(i).ticks == a.ticks) scheduledInputs.remove(i);
                    applySyncs();
                }
                break;
            }
            case 3: { // checksum beat
                long beatFrame = r.readLong();
                long expected = r.readLong();
                if (roomState == null) { frame = beatFrame; break; }
                synchronized (lock) {
                    pendingSyncs.add(new long[]{ beatFrame, expected });
                    applySyncs();
                }
                break;
            }
            case 4: { // ping echo
                double t = r.readDouble();
                double pingTime = r.readDouble();
                double rtt = elapsedMs() - pingTime;
                int ping, pingMax;
                synchronized (lock) {
                    frameOffsetWindow.addSample(t - pingTime * FRAME_FACTOR);
                    rttWindow.addSample(rtt);
                    ping = (int) rttWindow.weightedMedian();
                    pingMax = (int) rttWindow.largestSample();
                }
                latencyEstimate = rttWindow.weightedMedian();
                int i = 0;
                while (i < pingSendTimes.size()) {
                    double sent = pingSendTimes.get(i);
                    if (sent > pingTime) break;
                    inputLog.recordPing(ping, pingMax, sent < pingTime ? -1 : rtt);
                    i++;
                }
                pingSendTimes.subList(0, i).clear();
                break;
            }
            case 5: { // you-were-kicked (false=kick, true=ban)
                boolean ban = r.readByte() != 0;
                String reason = r.readString();
                String byName = r.remaining() > 0 ? r.readString() : "";
                close((ban ? "You were banned" : "You were kicked")
                        + (byName.isEmpty() ? "" : " by " + byName)
                        + (reason.isEmpty() ? "" : " (" + reason + ")"));
                break;
            }
            case 6: { // an action applied right away, outside the frame queue
                if (roomState == null) break;
                synchronized (lock) {
                    int start = r.position();
                    Action a = Action.read(r);
                    a.rawBytes = r.sliceBytes(start, r.position());
                    a.target = 0;
                    a.applyWith(roomState, roomEvents);
                    ReplayRecorder rec = replayRecorder; if (rec != null) rec.recordFrame(frame, a);
                }
                break;
            }
            default:
                break;
        }
    }

    private static Action readInput(ByteReader r) {
        final long atFrame = r.readLong();
        final int inputId = r.readShort();
        final int from = r.readInt();
        final long ticks = r.readLong();
        final int start = r.position();
        Action a = Action.read(r);
        a.rawBytes = r.sliceBytes(start, r.position());
        a.atFrame = atFrame;
        a.inputId = inputId;
        a.target = from;
        a.ticks = ticks;
        return a;
    }

    private void loadState(ByteReader r) {
        localPlayerId = r.readInt();
        long snapFrame = r.readLong();
        long seed = r.readLong();
        int step = r.readShort();
        stateBytes = r.sliceBytes(r.position(), r.position() + r.remaining());
        roomFrame = snapFrame;
        synchronized (lock) {
            frame = snapFrame;
            frameSeed = seed;
            stepIndex = step;
            try {
                roomState = GameFrame.read(r);
                roomState.setListener(gameCallbacks);   // match events
                while (r.remaining() > 0) enqueueInput(readInput(r));
            } catch (Stadium.UnknownStadiumException e) {
                // an unknown stadium: stay in the room without a local copy
                roomState = null;
                errorMessage = e.getMessage();
            }
        }
        if (joinTimeout != null) joinTimeout.cancel(false);
        setState(RoomState.ADENTRO);
        String verdict = roomState == null
                ? " · NO puedo seguir el partido: " + errorMessage
                : " · «" + roomState.name + "» · cancha «" + roomState.stadium.name + "» · "
                + roomState.players.size() + " adentro · "
                + (roomState.match == null ? "sin partido" : "partido en curso");
        log("soy el jugador " + localPlayerId + " · la sala va por el cuadro " + roomFrame
                + " · estado: " + stateBytes.length + " bytes" + verdict);
        pingTask = scheduler.scheduleAtFixedRate(this::sendPing, 0, 500, TimeUnit.MILLISECONDS);
        joinFuture.complete(null);
    }

    // --- goal / time-up / full-time events ---

    /** Last player reported by onKick. */
    private String lastPlayerName;
    private Team lastPlayerTeam;
    /** Goals scored by each kicker since connecting. */
    final Map<String, Integer> scores = new ConcurrentHashMap<>();
    /** The final score of the last match, snapshotted at the final whistle. */
    volatile int[] lastScore;
    // Callbacks for external listeners.
    volatile Consumer<Player> playerListener;
    volatile Consumer<Team> teamListener;

    /** Events of the local copy of the match. */
    final Match.Listener gameCallbacks = new Match.Listener() {
        @Override public void onGoal(Team team) {
            if (lastPlayerName != null && lastPlayerTeam == team) scores.merge(lastPlayerName, 1, Integer::sum);
            Consumer<Team> tl = RemoteRoom.this.teamListener;
            if (tl != null) tl.accept(team);
            SoundEngine ui = uiListener;
            if (ui != null) ui.playEffect(3);
            // cheer if it was my team
            if (hasTeam(roomState, localPlayerId, team)) {
                if (ui != null) ui.playTrack();
                StadiumRenderer ml = RemoteRoom.this.matchListener;
                if (ml != null) ml.refresh();
            }
            GhostOverlayRenderer hl = RemoteRoom.this.hookListener;
            if (hl != null) hl.tryStartFor(team, localPlayerId);
            ReplayRecorder rec = replayRecorder;
            if (rec != null) rec.recordEvent(RemoteRoom.this.frame, team.opponent());
            MatchOverlay c = botController;
            if (c != null && c.active) {
                Match match = roomState == null ? null : roomState.match;
                c.showGoalBanner(team, match == null ? 0 : match.redScore,
                        match == null ? 0 : match.blueScore);
                if (c.matchRoom != null) {
                    c.playGoal(team == lastPlayerTeam ? lastPlayerName : null);
                } else {
                    c.startGoalWatcher();
                }
            } else {
                eventQueue.queueScore(team);
            }
        }
        @Override public void onKick(Player player) {
            if (player != null) { lastPlayerName = player.name; lastPlayerTeam = player.team; }
            Consumer<Player> pl = RemoteRoom.this.playerListener;
            if (pl != null) pl.accept(player);
            SoundEngine ui = uiListener;
            if (ui != null) ui.playEffect(2);
            GhostOverlayRenderer hl = RemoteRoom.this.hookListener;
            if (hl != null) hl.setSource(player);
        }
        @Override public void onTimeUp() {
            MatchOverlay c = botController;
            if (c != null && c.active) return;
            eventQueue.queueTimeUp();
        }
        @Override public void onMatchEnd(Team winner) {
            Match match = roomState == null ? null : roomState.match;
            if (match != null) lastScore = new int[]{ match.redScore, match.blueScore };
            MatchOverlay c = botController;
            if (c == null || !c.active) eventQueue.queueVictory(winner);
            chat((winner == Team.ROJO ? "Red" : "Blue") + " team won the match");
        }
    };

    private boolean desiredFlag, sentFlag;
    private ScheduledFuture<?> flagTask;

    void setOffset(int ms) {
        offsetFrames = Math.max(-200, Math.min(1000, ms)) * FRAME_FACTOR;
    }

    void setLatency(int ms) {
        latencyFrames = (int) (Math.max(0, Math.min(300, ms)) * FRAME_FACTOR);
    }

    /** Sets the flag sent by {@link #sendFlagChange}; changes are sent at most once per second. */
    void scheduleFlag(boolean forward) {
        submit(() -> {
            desiredFlag = forward;
            if (flagTask == null && state == RoomState.ADENTRO) {
                flagTask = scheduler.schedule(() -> {
                    flagTask = null;
                    sendFlagChange();
                }, 1, TimeUnit.SECONDS);
                sendFlagChange();          // first right away
            }
        });
    }

    private void sendFlagChange() {
        if (sentFlag == desiredFlag || state != RoomState.ADENTRO) return;
        sentFlag = desiredFlag;
        synchronized (lock) { sendInputPacket(Action.ofSwitch(desiredFlag)); }
    }

    // --- replays ---

    /**
     * Starts the replay recorder. The base is the room's current snapshot;
     * every applied action is written from that frame on.
     */
    boolean startRecording() {
        synchronized (lock) {
            if (roomState == null || replayRecorder != null || state != RoomState.ADENTRO) return false;
            replayRecorder = new ReplayRecorder(roomState, frame);
            recording = true;
            return true;
        }
    }

    /**
     * Stops the recorder and returns the replay.
     *
     * @return the replay, null if nothing was recording
     */
    byte[] stopRecording() {
        ReplayRecorder rec;
        synchronized (lock) {
            rec = replayRecorder;
            if (rec == null) return null;
            byte[] out = rec.toBytes(frame);
            log("repetición: " + frame + " · " + replayRecorder.frameCount + " acciones · " + out.length + " bytes");
            replayRecorder = null;
            recording = false;
            return out;
        }
    }

    private final ArrayList<Double> pingSendTimes = new ArrayList<>();

    // --- sending input ---

    /** Estimated current frame of the room. */
    double estimateRoomFrame() { return elapsedMs() * FRAME_FACTOR + frameOffsetWindow.weightedMedian(); }

    private void sendInput(Action a) {
        submit(() -> { synchronized (lock) { sendInputPacket(a); } });
    }

    void sendInputPacket(Action a) {
        if (state != RoomState.ADENTRO || transport == null) return;
        long id = sendSeq++;
        boolean sync = Action.isPairCode(a.type);
        long target = 0;
        if (sync) {
            double dist = estimateRoomFrame() - frame;          // frames the room is ahead of our copy
            double dt = Math.max(0, Math.min(MAX_LAG, dist));
            target = frame + (long) dt + latencyFrames;     // apply in the future
        }
        BinaryWriter w = new BinaryWriter(32).writeByte(1)
                .writeLong(target).writeLong(id);
        a.write(w);
        transport.send(0, w.toByteArray());
        if (sync && roomState != null) {          // keep our own action to apply it when drawing
            a.ticks = id;
            a.target = localPlayerId;
            a.atFrame = target;
            insertSorted(scheduledInputs, a);
        }
    }

    /** Sorted insert by frame that bumps the inputId past equal ones within the same frame. */
    private static void insertSorted(ArrayList<Action> list, Action a) {
        int index = 0;
        int id = a.inputId;
        int i = 0;
        while (i < list.size()) {
            Action other = list.get(i);
            long to = other.atFrame, ta = a.atFrame;
            if (to > ta) break;
            if (to == ta) {
                int oi = other.inputId;
                if (oi > id) break;
                if (oi == id) id++;
            }
            index++;
            i++;
        }
        a.inputId = id;
        list.add(index, a);
    }

    // --- catch-up with the room ---

    // The snapshot arrives behind the room: our copy advances only up to the
    // frames whose checksum beat matches.

    /** Number of pending inputs before frame {@code atFrame}. */
    private int indexAfter(long atFrame) {
        int i = 0;
        while (i < pendingInputs.size()) {
            Action a = pendingInputs.get(i);
            if (a.atFrame >= atFrame) break;
            i++;
        }
        return i;
    }

    private void applySyncs() {
        for (int s = 0; s < pendingSyncs.size(); s++) {
            long[] beat = pendingSyncs.get(s);
            long atFrame = beat[0];
            if (atFrame <= frame) continue;
            long expected = (frameSeed + stepIndex + indexAfter(atFrame)) & 0xffffffffL;
            if (beat[1] == expected) advanceFrames((int) (beat[0] - frame));
        }
        pendingSyncs.removeIf(beat -> beat[0] <= frame);
        while (!scheduledInputs.isEmpty() && scheduledInputs.get(0).atFrame < frame) scheduledInputs.remove(0);   // drop stale optimistic inputs
    }

    // --- joining the room ---

    private void sendSignedHello(byte[] challenge) {
        BinaryWriter w = new BinaryWriter(512).writeByte(0);
        byte[] signature = null;
        if (signer != null) {
            try { signature = signer.sign(challenge); } catch (Exception e) {
                log("no se pudo firmar (" + e + "): entro sin llave");
            }
        }
        if (signature == null) w.writeInt(0);
        else w.writeInt(signature.length).writeBytes(signature);
        BinaryWriter inner = new BinaryWriter(128)
                .writeString(clientName)
                .writeString(clientTag)
                .writeNullableString(avatar);
        byte[] body = inner.toByteArray();
        w.writeInt(body.length).writeBytes(body);
        transport.send(0, w.toByteArray());
        log("firma mandada (" + (signature == null ? "sin llave" : "con llave") + ") como «" + clientName + "»");
    }

    // --- keeping it alive ---

    private void sendPing() {
        if (state != RoomState.ADENTRO || transport == null) return;
        if (elapsedMs() - lastPacketTime > 10000) {
            close("la sala dejó de contestar");
            return;
        }
        int delay = latencyEstimate < 0 ? 0 : (int) latencyEstimate;
        double now = elapsedMs(); if (pingSendTimes.size() < 240) pingSendTimes.add(now);
        transport.send(2, new BinaryWriter(16).writeByte(2)
                .writeDouble(now).writeInt(delay).toByteArray());
    }

    /** Applies an input now if it belongs to the current frame's turn, otherwise queues it. */
    void enqueueInput(Action a) {
        if (a.atFrame != frame || a.inputId > stepIndex) {
            insertSorted(pendingInputs, a);
            return;
        }
        stepIndex++;
        a.inputId = stepIndex - 1;
        a.applyWith(roomState, roomEvents);
        ReplayRecorder rec = replayRecorder; if (rec != null) rec.recordFrame(frame, a);
    }

    /** Passes an action to the replay recorder, if one is running. */
    void recordAction(Action a) {
        ReplayRecorder rec = replayRecorder;
        if (rec != null) rec.recordFrame(frame, a);
    }

    void advanceFrames(int count) {
        Action a; int cursor = 0;
        GhostOverlayRenderer ts = hookListener;
        for (int frames = 0; frames < count; frames++) {
            while (cursor < pendingInputs.size() && (a = pendingInputs.get(cursor)).atFrame == frame) {
                a.applyWith(roomState, roomEvents);
                ReplayRecorder rec = replayRecorder; if (rec != null) rec.recordFrame(frame, a);
                stepIndex++; cursor++;
            }
            roomState.step();
            // let the hook listener see each stepped frame
            if (ts != null) ts.captureFrame(roomState, localPlayerId);
            frameSeed += stepIndex;
            stepIndex = 0; frame++;
        }
        // inputs of the current frame that are next in turn apply right away
        while (cursor < pendingInputs.size() && (a = pendingInputs.get(cursor)).atFrame == frame && a.inputId == stepIndex) {
            a.applyWith(roomState, roomEvents);
            ReplayRecorder rec = replayRecorder; if (rec != null) rec.recordFrame(frame, a);
            stepIndex++; cursor++;
        }
        if (cursor > 0) pendingInputs.subList(0, cursor).clear();
    }

    /** Sends a move for yourself. */
    void sendMove(Team team) {
        sendInput(Action.ofTeam(localPlayerId, team));
    }

    /** Sends a tag action: our avatar in the room (null clears it). */
    void setAvatar(String tag) { sendInput(Action.ofTag(tag)); }

    /** Las teclas del jugador propio (los bits de dirección y patada); se mandan solo cuando cambian. */
    void sendKeys(int keys) {
        if (keys == sentKeys) return;
        sentKeys = keys;
        sendInput(Action.ofIndex(keys));
    }
    private int sentKeys = -1;

    /** Sets (or clears) a flag on a player. */
    void sendPlayerFlag(int targetId, boolean enabled) { sendInput(Action.ofIndexFlag(targetId, enabled)); }

    /** Sends the team setting, only when it changed. */
    void setTeamSetting(int value) {
        if (value == teamSetting) return;
        teamSetting = value;
        sendInput(Action.ofSwitch(value == 0));
    }

    void sendLockTeams(boolean lock) { sendInput(Action.ofSetting(lock)); }

    /** Sends a player to a team or to the spectators. */
    void sendPlayerTeam(int targetId, Team team) { sendInput(Action.ofTeam(targetId, team)); }

    void sendKick(int playerId, String reason, boolean ban) { sendInput(Action.ofTextFlag(playerId, reason, ban)); }

    /** Balances the teams by moving random spectators into them. */
    void balanceTeams() {
        submit(() -> {
            synchronized (lock) {
                if (roomState == null) return;
                List<Integer> spectators = new ArrayList<>();
                int red = 0, blue = 0;
                for (Player p : roomState.players) {
                    if (p.team == Team.ESPECTADOR) spectators.add(p.id);
                    else if (p.team == Team.ROJO) red++; else blue++;
                }
                if (spectators.isEmpty()) return;
                Random rng = new Random();
                if (blue == red) {
                    if (spectators.size() < 2) return;
                    sendInputPacket(Action.ofTeam(spectators.remove(rng.nextInt(spectators.size())), Team.ROJO));
                    sendInputPacket(Action.ofTeam(spectators.remove(rng.nextInt(spectators.size())), Team.AZUL));
                } else {
                    int id = spectators.remove(rng.nextInt(spectators.size()));
                    sendInputPacket(Action.ofTeam(id, blue > red ? Team.ROJO : Team.AZUL));
                }
            }
        });
    }

    /** Empties a team by sending all its players to the spectators. */
    void clearTeam(Team team) {
        submit(() -> {
            synchronized (lock) {
                if (roomState == null) return;
                List<Integer> ids = new ArrayList<>();
                for (Player p : roomState.players) if (p.team == team) ids.add(p.id);
                for (int id : ids) sendInputPacket(Action.ofTeam(id, Team.ESPECTADOR));
            }
        });
    }

    /** The room's current stadium. */
    Stadium stadium() {
        synchronized (lock) { return roomState == null ? null : roomState.stadium; }
    }

    /** Sends text to the event chat, same as {@link #chat}. */
    void chatRaw(String text) { chat(text); }

    // --- rendering from the room's snapshot ---

    static final class Snapshot {
        GameFrame room;
        double fraction;
        long frame;
    }

    /** The room's frame and checksum. */
    long[] frameInfo() {
        synchronized (lock) {
            return roomState == null ? null : new long[]{ frame, roomState.checksum() & 0xffffffffL };
        }
    }

    String statusText() {
        synchronized (lock) {
            if (roomState == null) return "sin copia de la sala" + (errorMessage == null ? "" : " (" + errorMessage + ")");
            StringBuilder sb = new StringBuilder("cuadro " + frame + " · " + roomState.players.size() + " adentro");
            Match match = roomState.match;
            if (match == null) sb.append(" · sin partido");
            else {
                Body ball = match.getBall();
                sb.append(String.format(" · %d-%d · %02d:%02d · pelota %.1f, %.1f",
                        match.redScore, match.blueScore,
                        (int) match.elapsedTime / 60, (int) match.elapsedTime % 60,
                        ball.x, ball.y));
                Player me = roomState.findPlayer(localPlayerId);
                if (me != null && me.body != null) {
                    sb.append(String.format(" · yo (%s) %.1f, %.1f",
                            me.team == Team.ROJO ? "rojo" : "azul", me.body.x, me.body.y));
                }
            }
            return sb.toString();
        }
    }

    long currentFrame() {
        synchronized (lock) { return frame; }
    }

    /**
     * A copy of the room's simulation, for drawing, advanced to the estimated
     * current frame: pending and optimistic inputs apply at their frames.
     *
     * @return null if we have nothing to draw
     */
    Snapshot snapshot() {
        synchronized (lock) {
            if (roomState == null) return null;
            Snapshot out = new Snapshot();
            double target = Math.max(0, Math.min(MAX_LAG + Math.max(0, offsetFrames),
                    estimateRoomFrame() - frame + latencyFrames + offsetFrames));
            targetFrame = target;
            int whole = (int) target;
            out.fraction = target - whole;
            long future = frame + whole;
            out.frame = future;
            GameFrame copy = roomState.copy();
            int cursor = 0, optimisticCursor = 0;
            for (long virtualFrame = frame; virtualFrame <= future; virtualFrame++) {
                while (cursor < pendingInputs.size() && pendingInputs.get(cursor).atFrame <= virtualFrame) {
                    Action a = pendingInputs.get(cursor++);
                    if (Action.isPairCode(a.type)) a.apply(copy);
                }
                while (optimisticCursor < scheduledInputs.size() && scheduledInputs.get(optimisticCursor).atFrame <= virtualFrame) {
                    Action a = scheduledInputs.get(optimisticCursor++);
                    if (Action.isPairCode(a.type)) a.apply(copy);
                }
                if (virtualFrame < future) copy.step();
            }
            if (out.fraction > 0) copy.advance(out.fraction);   // sub-frame smoothing
            out.fraction = 0;          // the copy already stops at the interpolated position
            out.room = copy;
            return out;
        }
    }

    private static final int MAX_LAG = 120;

    void sendStart() { sendInput(Action.ofStart()); }
    void sendStop() { sendInput(Action.ofStop()); }
    void sendPauseToggle() { submit(() -> { synchronized (lock) {
        Snapshot s = snapshot();
        if (s == null || s.room.match == null) return;
        sendInputPacket(Action.ofFlag(120 != s.room.match.countdown));
    }}); }
    void sendStadium(Stadium stadium) { sendInput(Action.ofImage(stadium)); }
    void sendRandomTeams() { sendInput(Action.ofBalance()); }
    void sendTeamAssign(Team team, StripedShirt shirt) { sendInput(Action.ofPayloadTeam(team, shirt)); }
    void sendKickRateLimit(int min, int rate, int burst) { sendInput(Action.ofColor(min, rate, burst)); }
    void sendLimit(int which, int value) { sendInput(Action.ofPair(which, value)); }

    // Receives the effects of every action applied to the room's copy.
    private final Action.ActionSink roomEvents = new Action.ActionSink() {
        @Override public void onStart(Player p) { eventQueue.reset(); chat("Game started" + describePlayer(p)); }
        @Override public void onStop(Player p) { if (p != null) chat("Game stopped" + describePlayer(p)); }
        @Override public void onImage(Stadium map, Player p) { if (map.presetIndex < 0) chat("Stadium \"" + map.name + "\" (" + map.checksum() + ") loaded" + describePlayer(p)); }
        @Override public void onToggle(Player p, boolean paused, boolean wasPaused) { if (paused && !wasPaused) chat("Game paused" + describePlayer(p)); }
        @Override public void onRemove(Player c, String reason, boolean ban, Player banner) {
            onPlayerRemoved(c, reason, ban, banner);
            activePlayerIds.remove(c.id);
            SoundEngine ui = uiListener; if (ui != null) ui.playEffect(5);
            chat(reason == null ? c.name + " has left" : c.name + " was " + (ban ? "banned" : "kicked") + describePlayer(banner)
                    + (reason.isEmpty() ? "" : " (" + reason + ")"));
        }
        @Override public void onTeamChange(Player p, Player c, Team team, boolean full) { if (full) chat(c.name + " was moved to " + (team == Team.ROJO ? "Red" : team == Team.AZUL ? "Blue" : "Spectators") + describePlayer(p)); }
        @Override public void onColor(Player p, int c, int d, int a) { chat("Kick Rate Limit set to (min: " + c + ", rate: " + d + ", burst: " + a + ")" + describePlayer(p)); }
        @Override public void onSwap(Player p, Player c) { chat((c.admin ? c.name + " was given admin rights" : c.name + "'s admin rights were taken away") + describePlayer(p)); }
        @Override public void onFlag(Player p, boolean active) { if (active) activePlayerIds.add(p.id); else activePlayerIds.remove(p.id); }
        @Override public void onMute(Player p) {
            double t = elapsedMs(); Double last = lastDesyncReport.get(p.id);
            if (last != null && t - last < 9000) return;
            lastDesyncReport.put(p.id, t);
            chat(p.name + " " + (p.desync ? "has desynchronized" : "is back in sync"));
        }
        @Override public void onJoin(String name, int ratio, int conn, int flag) {
            MatchOverlay c = botController;
            if (c != null) c.handleSignal(name, ratio);
            addMessage(new ChatBox.ChatLine(name, 3, ratio, conn));
            SoundEngine ui = uiListener; if (ui != null) ui.playReaction(flag);
        }
        @Override public void onSpectatorAdd(Player p) { chat(p.name + " has joined"); SoundEngine ui = uiListener; if (ui != null) ui.playEffect(4); }
        @Override public void onRename(Player p, String text) {
            GameFrame rs = roomState;
            Player self = rs == null ? null : rs.findPlayer(localPlayerId);
            boolean mention = self != null && self.name != null && text != null
                    && text.contains("@" + self.name.replace(" ", "_"));
            addMessage(new ChatBox.ChatLine(p.name + ": " + text, mention ? 2 : 0));
            SoundEngine ui = uiListener; if (ui != null) ui.playChatOrHighlight(mention);
        }
        @Override public void onCheck(boolean on) {
            if (on) checksumOkCount++; else checksumBadCount++;
            if (roomLocked != !on) {
                roomLocked = !on;
                Action a = new Action(); a.type = 16; a.flag = roomLocked;
                sendInputPacket(a);
            }
        }
    };

    /** Hook for subclasses, called when a player leaves the room. Empty by default. */
    void onPlayerRemoved(Player leaver, String reason, boolean ban, Player by) {}

    void sendChat(String text) {
        if (text == null || text.isEmpty()) return;
        sendInput(Action.ofText(text));
    }

    // --- small helpers ---

    final Set<Integer> activePlayerIds = ConcurrentHashMap.newKeySet();
    /** When each player's sync change was last reported (9 s cooldown). */
    private final HashMap<Integer, Double> lastDesyncReport = new HashMap<>();

    private static String describePlayer(Player p) { return p == null ? "" : " by " + p.name; }

    static boolean hasTeam(GameFrame r, int playerId, Team team) {
        Player p = r == null ? null : r.findPlayer(playerId);
        return p != null && team != null && team != Team.ESPECTADOR && p.team == team;
    }

    void shutdown() {
        submit(() -> close("me fui"));
        scheduler.shutdown();
        try { scheduler.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    void close(String reason) {
        if (state == RoomState.AFUERA) return;
        exitReason = reason == null ? "" : reason;
        state = RoomState.AFUERA;
        log("→ AFUERA: " + exitReason);
        if (joinTimeout != null) joinTimeout.cancel(false);
        if (pingTask != null) pingTask.cancel(false);
        if (handshake != null) { handshake.close(); handshake = null; }
        GameModel t = transport;
        if (t != null) {
            transport = null;
            t.close();
        }
        joinFuture.completeExceptionally(new IllegalStateException(exitReason));
    }

    boolean awaitJoin(long timeoutMs) {
        try {
            joinFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            submit(() -> close("pasó el tiempo de espera"));
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Each call site passes its own reason for the timeout.
    private void scheduleTimeout(long ms, String reason) {
        if (joinTimeout != null) joinTimeout.cancel(false);
        joinTimeout = scheduler.schedule(() -> close(reason), ms, TimeUnit.MILLISECONDS);
    }

    /** Lo que el cartero le cuenta al que entra: la respuesta del host, sus candidatos y el cierre. */
    static final class PuncherListener {
        private final RemoteRoom room;

        PuncherListener(RemoteRoom room) { this.room = room; }

        void onAnswer(String sdp, List<GameModel.IceCandidate> ice) {
            room.submit(() -> room.startConnect(sdp, ice));
        }

        void onCandidate(GameModel.IceCandidate c) {
            room.submit(() -> { GameModel t = room.transport; if (t != null) t.addRemoteCandidate(c); });
        }

        /** Un cierre antes de abrir el cable es un rechazo; después, no importa. */
        void onClosed(int code) {
            room.submit(() -> {
                if (room.state != RoomState.SALUDANDO && room.state != RoomState.CONECTANDO) return;
                room.close(code == 4100 ? "la sala está llena"
                        : code == 4101 ? WRONG_PASSWORD
                        : code == 4102 ? "te banearon de esta sala"
                        : code == 4103 ? "la sala usa otra versión"
                        : code == 4104 ? "la sala tiene demasiados entrando; probá de nuevo"
                        : code == 4004 ? "la sala no existe (o ya se cerró)"
                        : room.state == RoomState.CONECTANDO ? "se cortó con el servidor antes de abrir el cable"
                        : "el servidor cortó el saludo (" + code + ")");
            });
        }
    }

    /** Keeps the latest samples sorted by value, with weights that decay as they age. */
    static final class SampleWindow {
        private final int capacity;
        private final ArrayList<double[]> samples = new ArrayList<>(); // {value, weight, age}
        private double totalWeight;

        SampleWindow(int capacity) {
            this.capacity = capacity;
        }

        void addSample(double value) {
            int size = samples.size();
            int oldest = 0;
            totalWeight = 0.0;
            for (int i = 0; i < size; i++) {
                double[] s = samples.get(i);
                s[2] += 1.0;
                s[1] *= 0.97;
                if (samples.get(oldest)[2] < s[2]) {
                    oldest = i;
                }
                totalWeight += s[1];
            }
            if (size >= capacity) {
                totalWeight -= samples.get(oldest)[1];
                samples.remove(oldest);
            }
            double[] sample = new double[]{ value, 1.0, 0.0 };
            totalWeight += 1.0;
            int i = 0;
            while (i < samples.size() && samples.get(i)[0] <= value) i++;
            samples.add(i, sample);
        }

        double largestSample() {
            if (samples.isEmpty()) {
                return 0.0;
            }
            return samples.get(samples.size() - 1)[0];
        }

        double weightedMedian() {
            if (samples.isEmpty()) {
                return 0.0;
            }
            if (samples.size() == 1) {
                return samples.get(0)[0];
            }
            double half = totalWeight * 0.5;
            double sum = samples.get(0)[1];
            int i;
            for (i = 0; i < samples.size() - 1 && !(sum >= half); i++, sum += samples.get(i)[1]) {}
            return samples.get(i)[0];
        }
    }

}
