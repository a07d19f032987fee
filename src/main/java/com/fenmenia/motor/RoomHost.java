/*
 * Runs the host side of a room from this process. It registers the room with the signaling server,
 * answers join requests by opening a peer channel, and relays timestamped actions among the peers
 * that have joined. Control comes in through the RoomListener callbacks and the peer channel
 * callbacks, each re-posted through submit and mostly run under lock, and through a 4 ms tick that
 * advances the clock, drives the bots and pushes time syncs, snapshots and listing updates. A peer
 * goes from pendingPeers (waiting for its channel to open) to activePeers (challenge sent) to
 * peersById once its hello is accepted. openRoom must be called first, since it builds the room
 * state and starts both the tick and the connection; close tears all of it down.
 */
package com.fenmenia.motor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Sala abierta desde este proceso: hace de host, recibe a los que entran
 * por el servidor de HaxBall y les reparte las acciones del partido.
 */
final class RoomHost extends RemoteRoom {
    /** Vueltas al armar el partido de los bots: primero los bots, después el resto. */
    static final int PASS_COUNT = 2;

    /** Cada cuántos cuadros se manda la foto completa. */
    static final int FULL_SYNC_TICKS = 600;

    /** Tope de jugadores por equipo para que los bots jueguen. */
    static final int MAX_TEAM_SIZE = 7;

    /** Tope de entradas esperando que abra el canal. */
    static final int MAX_PENDING_JOINS = 16;

    /**
     * Source of the random bytes in the per-peer challenge that handleHello checks the signature
     * against.
     */
    private static final SecureRandom CHALLENGE_RANDOM = new SecureRandom();

    /**
     * Each callback is re-posted through submit, so the signaling thread never touches room state
     * directly.
     */
    private final RoomConnection.RoomListener roomListener = new RoomConnection.RoomListener() {
        @Override
        public void onRoomOpened(String code) {
            submit(() -> {
                roomCode = code;
                log("sala abierta: " + getRoomUrl());
                // The room only counts as entered on the first open. A later onRoomOpened after a
                // reconnect just updates the code and the URL.
                if (state == RoomState.SALUDANDO) {
                    setState(RoomState.ADENTRO);
                    joinFuture.complete(null);
                }
            });
        }

        // The join checks read pendingPeers and activePeers, so they run under the same lock as
        // the tick.
        @Override
        public void onJoinRequest(long peerId, String name, boolean flag, String authKey,
                                  List<GameModel.IceCandidate> candidates, int protocolVersion,
                                  String password) {
            submit(() -> {
                synchronized (lock) {
                    RoomHost.this.onJoinRequest(peerId, name, authKey, candidates, protocolVersion, password);
                }
            });
        }

        @Override
        public void onCandidate(long peerId, GameModel.IceCandidate candidate) {
            // The peer is looked up under the lock, but the candidate is added outside it, so a
            // slow channel call cannot stall the tick.
            submit(() -> {
                PeerConnection peer;
                synchronized (lock) {
                    peer = pendingPeers.get(peerId);
                }
                GameModel channel;
                // Candidates for a peer that is no longer pending are dropped, which covers ones
                // that arrive after the channel opened or timed out.
                if (peer != null && (channel = peer.channel) != null) channel.addRemoteCandidate(candidate);
            });
        }

        // Tells apart a failure before the room ever opened, which closes everything, from a later
        // drop, which keeps current players and only tries to reconnect.
        @Override
        public void onClosed(int code) {
            submit(() -> {
                if (state == RoomState.AFUERA) return;
                RoomConnection signaling = roomConnection;
                // Keeps the id the server handed out, so that a reconnect asks for the same room.
                if (signaling != null && signaling.roomId != null) roomId = signaling.roomId;
                roomConnection = null;
                if (roomCode == null) {
                    // Code 4001 gets its own message, and scheduleReconnect never retries it
                    // either.
                    close(code == 4001
                        ? "el servidor de HaxBall no acept\u00f3 la sala"
                        : "se cort\u00f3 con el servidor de HaxBall antes de que la sala quedara abierta");
                    return;
                }
                chat("* Se cort\u00f3 con el servidor de HaxBall: los que est\u00e1n siguen, pero por ahora no puede entrar nadie nuevo.");
                scheduleReconnect(code);
            });
        }
    };

    /**
     * Opening the signaling connection blocks, so it runs on sendExecutor and hands the result
     * back through submit. roomId is copied first so that the background task uses the value from
     * the moment of the call.
     */
    private void connect() {
        final String roomId = this.roomId;
        sendExecutor.execute(() -> {
            RoomConnection announcer;
            try {
                announcer = token == null
                    ? RoomConnection.openRoom(origin, roomId, roomListener)
                    : RoomConnection.openRoom(token, origin, roomId, roomListener);
                submit(() -> {
                    // The room may have closed while the connection was opening. The new
                    // connection is then closed instead of kept.
                    if (state == RoomState.AFUERA) { announcer.close(); return; }
                    synchronized (lock) {
                        roomConnection = announcer;
                        // A successful connection resets the retry budget, so each later drop
                        // again gets up to three attempts.
                        reconnectAttempts = 0;
                        // Si ya había ficha armada se manda esa; si no, se arma ahora.
                        byte[] again = listingBytes;
                        if (again != null) {
                            announcer.sendPayload(again);
                            listingDirty = false;
                            // Sending directly bypasses flushRoomListing, so the 10-second spacing
                            // is reset here as well.
                            nextListingTime = elapsedMs() + 10000;
                        } else {
                            pushRoomListing();
                        }
                        // The auto-start setting lives with the connection, so it is replayed on
                        // every new connection.
                        if (autoStart) announcer.sendToggle(true);
                    }
                });
            } catch (Throwable error) {
                // Any failure, including a required captcha, goes back to the room thread as a
                // Throwable.
                submit(() -> handleConnectionError(error));
            }
        });
    }

    /**
     * A captcha failure before the room opens sets connectFailed. After the room opens it is
     * mapped to 4001, so it is never retried.
     */
    private void handleConnectionError(Throwable e) {
        String reason = NetErrors.describe(e);
        if (roomCode == null) {
            // La sala todavía no se abrió: se cierra todo.
            if (e instanceof RoomConnection.RecaptchaRequiredException) {
                connectFailed = true;
            }
            close(reason);
            return;
        }
        chat("* La sala dej\u00f3 de estar en el servidor de HaxBall (" + reason
            + "): los que est\u00e1n siguen, pero por ahora no puede entrar nadie nuevo.");
        scheduleReconnect(e instanceof RoomConnection.RecaptchaRequiredException ? 4001 : 0);
    }

    /**
     * Allows at most three automatic retries. The counter is reset only when connect succeeds.
     */
    private void scheduleReconnect(int code) {
        if (state == RoomState.AFUERA) return;
        // Un rechazo del servidor no se reintenta; lo demás, hasta tres veces.
        if (code == 4001 || reconnectAttempts >= 3) return;
        reconnectAttempts++;
        // Entre 10 y 60 segundos, al azar.
        long delay = ThreadLocalRandom.current().nextInt(50000) + 10000;
        try {
            scheduler.schedule(() -> {
                // Skips the retry if the room closed or a connection already came back in the
                // meantime.
                if (state == RoomState.AFUERA || roomConnection != null) return;
                connect();
            }, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {}
    }

    // ---------------------------------------------------------------- vuelta

    private void tick() {
        // Runs every 4 ms. Throwables are caught because a periodic task that throws would stop
        // all later runs.
        try {
            synchronized (lock) {
                if (roomState == null || state == RoomState.AFUERA) return;
                syncClock();
                updateBots();
                updateRoom();
            }
        } catch (Throwable t) {
            log("error en la vuelta de la sala: " + t);
        }
    }

    private void syncClock() {
        // The target frame is elapsed ms times 0.06, which is 60 frames per second. For example,
        // 1000 ms since start gives 60, and if frame is 55 the room advances 5 frames.
        long behind = (long) ((elapsedMs() - startTime) * 0.06) - frame;
        // The cap keeps a long stall from trying to catch up on an unbounded number of frames in
        // one tick.
        if (behind > 0) advanceFrames((int) Math.min(behind, 100000));
        // Peers get a time sync at least every 7 frames.
        if (frame - lastPositionTick >= 7) sendTimeSync();
        if (frame - lastFullSyncTick >= FULL_SYNC_TICKS) {
            sendTimeSync();
            sendSnapshot();
        }
    }

    /**
     * Housekeeping that runs on every tick: the ping table every 3 s, a keep-alive to the
     * signaling server every 40 s, removal of peers silent for more than 10 s, and the listing
     * flush.
     */
    private void updateRoom() {
        double now = elapsedMs();
        if (now - lastStateSendTime >= 3000) {
            lastStateSendTime = now;
            sendInputPacket(buildSlotSnapshot());
        }
        RoomConnection signaling = roomConnection;
        if (now - lastSignalingPingTime >= 40000) {
            lastSignalingPingTime = now;
            if (signaling != null) signaling.sendPing();
        }
        // Loops over a copy because dropPeer removes from activePeers while the loop runs.
        for (PeerConnection peer : new ArrayList<>(activePeers)) {
            if (now - peer.lastActiveTime > 10000) {
                peer.channel.close();
                dropPeer(peer);
            }
        }
        flushRoomListing();
    }

    private void sendTimeSync() {
        // Sends nothing if the frame has not moved since the last sync or if nobody is connected.
        // Sending also marks this frame as synced.
        if (frame - lastPositionTick <= 0 || activePeers.isEmpty()) return;
        // Message 3 carries the current frame and frameSeed so peers can line up their clocks.
        byte[] bytes = new BinaryWriter(12)
            .writeByte(3)
            .writeLong(frame)
            .writeLong(frameSeed)
            .toByteArray();
        broadcast(bytes, 2);
        lastPositionTick = frame;
    }

    /**
     * Sends the room-state checksum as a type 2 action. Peers are refused if they send this type
     * themselves.
     */
    private void sendSnapshot() {
        lastFullSyncTick = frame;
        boolean alone = activePeers.isEmpty();
        // With no peers, the checksum is still built when recording, so the recording keeps it.
        if (alone && !recording) return;
        Action snapshot = new Action();
        snapshot.type = 2;
        snapshot.atFrame = frame;
        snapshot.target = 0;
        snapshot.data = new BinaryWriter(4).writeInt(roomState.checksum()).toByteArray();
        if (!alone) {
            // stepIndex only advances for checksums that were actually broadcast. The joining
            // snapshot in handleHello carries the same counter.
            snapshot.inputId = stepIndex++;
            broadcast(serialize(snapshot), 0);
        }
        recordAction(snapshot);
    }

    /**
     * values follows the order of roomState.players. The host and bots have no PeerConnection, so
     * their entry is 0.
     */
    private Action buildSlotSnapshot() {
        Action action = new Action();
        action.type = 17;
        action.values = new int[roomState.players.size()];
        for (int i = 0; i < action.values.length; i++) {
            PeerConnection peer = peersById.get(roomState.players.get(i).id);
            action.values[i] = peer == null ? 0 : peer.ping;
        }
        return action;
    }

    /**
     * Header layout: atFrame as a long, inputId as a short, target as an int, ticks as a long,
     * then the action body.
     */
    private static void encodeAction(Action action, BinaryWriter writer) {
        writer.writeLong(action.atFrame)
            .writeShort(action.inputId)
            .writeInt(action.target)
            .writeLong(action.ticks);
        // Si llegó de un jugador, se reenvían los bytes tal como vinieron.
        if (action.rawBytes != null) writer.writeBytes(action.rawBytes);
        else action.write(writer);
    }

    private static byte[] serialize(Action action) {
        // Leading byte 2 marks a relayed action on the peer channel.
        BinaryWriter writer = new BinaryWriter(64).writeByte(2);
        encodeAction(action, writer);
        return writer.toByteArray();
    }

    /**
     * Peers whose channel is open but who have not passed the hello yet get nothing, because they
     * have not received the joining snapshot.
     */
    private void broadcast(byte[] payload, int priority) {
        for (int i = 0; i < activePeers.size(); i++) {
            PeerConnection peer = activePeers.get(i);
            if (peer.joined) peer.channel.send(priority, payload);
        }
    }

    // ----------------------------------------------------------------- bots

    /**
     * Calcula las teclas de los bots de la sala en cada cuadro y las manda
     * como acciones de esos jugadores cuando cambian.
     */
    private void updateBots() {
        // With no bots or no match running, botMatch is dropped so that a later match builds a
        // fresh one.
        Match match = roomState.match;
        if (botTeams.isEmpty() || match == null) {
            botMatch = null;
            return;
        }
        // The tick runs every 4 ms but a frame lasts about 16.7 ms, so this keeps bots to one step
        // per frame.
        if (frame == lastTickSeen) return;
        lastTickSeen = frame;
        List<Player> red = new ArrayList<>(), blue = new ArrayList<>();
        Set<Player> driven = new HashSet<>();
        // The key combines the match identity with each counted player's id and side. Any change
        // to the match, the roster or a team forces a new BotMatch.
        StringBuilder key = new StringBuilder()
            .append(System.identityHashCode(match)).append(':');
        // Primera vuelta los bots, segunda los demás.
        for (int pass = 0; pass < PASS_COUNT; pass++) {
            for (Player player : roomState.players) {
                boolean isBot = botTeams.containsKey(player.id);
                // Players without a body are skipped. On pass 0 only bots are taken, on pass 1
                // only the others, so bots always come first in each side list.
                if (player.body == null || isBot != (pass == 0)) continue;
                List<Player> side = player.team == Team.ROJO ? red : player.team == Team.AZUL ? blue : null;
                if (side == null) continue;
                side.add(player);
                if (isBot) driven.add(player);
                key.append(player.id).append(player.team == Team.ROJO ? 'r' : 'a');
            }
        }
        // Diagnostic line, printed every 120 frames (about every 2 s) when that environment
        // variable is set.
        if (System.getenv("MOTOR_BOTS_TRAZA") != null && frame % 120 == 0) {
            log("[bots] estado " + match.state
                + " \u00b7 rojo " + red.size() + " \u00b7 azul " + blue.size()
                + " \u00b7 manejados " + driven.size()
                + " \u00b7 jugadores " + roomState.players.size()
                + " \u00b7 teclas " + (botMatch == null ? "-" : botMatch.keys.toString()));
        }
        // Bots only play when at least one of them is counted and both sides have between 1 and
        // MAX_TEAM_SIZE players.
        if (driven.isEmpty() || red.isEmpty() || blue.isEmpty()
            || red.size() > MAX_TEAM_SIZE || blue.size() > MAX_TEAM_SIZE) return;
        if (botMatch == null || !key.toString().equals(botKey)) {
            botMatch = new AiUtil.BotMatch(match, red.toArray(new Player[0]), blue.toArray(new Player[0]), driven, null, null);
            botKey = key.toString();
            // A new BotMatch starts with no model, so resetting the generation makes the check
            // below hand it the current one.
            trainerGeneration = -1;
        }
        // Si el entrenamiento sacó una generación nueva, los bots pasan a usarla.
        AiController.AiSession trainer = this.trainer;
        if (trainer != null && trainer.generation != trainerGeneration) {
            trainerGeneration = trainer.generation;
            // A trained model is adopted only once the trainer reports progress. Both sides then
            // use it and stop exploring.
            if (AiController.hasProgressed(trainer)) {
                Model best = trainer.net;
                botMatch.redNet = best;
                botMatch.blueNet = best;
                botMatch.redExploring = false;
                botMatch.blueExploring = false;
                // The log message appears only the first time a generation is adopted.
                if (botGeneration < 0) log("los bots juegan con lo que aprendieron (generaci\u00f3n " + trainer.generation + ")");
                botGeneration = trainer.generation;
            }
        }
        botMatch.step();
        // Keys are sent only when they differ from the last value sent for that bot, so an
        // unchanged bot costs no traffic.
        for (Player player : driven) {
            Integer pressed = botMatch.keys.get(player);
            // A bot with no entry in keys is treated as pressing nothing (status 0).
            int status = pressed == null ? 0 : pressed;
            Integer previous = botStatusSent.get(player.id);
            if (previous == null || previous != status) {
                botStatusSent.put(player.id, status);
                sendTargeted(player.id, Action.ofIndex(status));
            }
        }
    }

    /**
     * Bot inputs go out like a peer's action, but under the bot's own id. Paired-code types are
     * scheduled 2 frames ahead and the rest at the current frame.
     */
    private void sendTargeted(int playerId, Action action) {
        action.target = playerId;
        action.ticks = 0;
        action.inputId = 0;
        action.atFrame = frame + (Action.isPairCode(action.type) ? 2 : 0);
        enqueueInput(action);
        // The time sync goes out before the action, so peers have the frame it is scheduled
        // against.
        sendTimeSync();
        if (!activePeers.isEmpty()) broadcast(serialize(action), 1);
    }

    // ------------------------------------------------------------ conexiones

    /** Cubeta de fichas: una ficha nueva cada refillRate milisegundos, hasta capacity. */
    static final class TokenBucket {
        private final int capacity;
        private final double refillRate;
        private double tokens;
        private double lastRefill;

        /**
         * The bucket starts full, so a new peer can send a burst of up to capacity messages
         * straight away.
         */
        TokenBucket(int capacity, double refillRate) {
            this.capacity = capacity;
            this.refillRate = refillRate;
            this.tokens = capacity;
            this.lastRefill = System.nanoTime() / 1e6;
        }

        /**
         * Whole refill periods are counted, and lastRefill moves only by those periods, so partial
         * time carries over. For example, with a 16 ms rate and 40 ms elapsed: floor(40/16) = 2
         * tokens, lastRefill moves 32 ms and 8 ms stay banked.
         */
        boolean tryConsume() {
            double now = System.nanoTime() / 1e6;
            double earned = Math.floor((now - lastRefill) / refillRate);
            lastRefill += earned * refillRate;
            tokens += earned;
            // When the bucket is full, the clock is reset to now so that idle time cannot pile up
            // credit beyond capacity.
            if (tokens >= capacity) {
                tokens = capacity;
                lastRefill = now;
            }
            if (tokens < 1) return false;
            tokens -= 1;
            return true;
        }
    }

    private static final class PeerConnection {
        final long peerId;
        final String name;
        final List<String> aliases;
        GameModel channel;
        /**
         * -1 until handleHello gives the peer a player id.
         */
        int slotId = -1;
        boolean joined;
        /**
         * Set once the join has been acknowledged to the signaling server. markLeaving uses it so
         * the ack is sent only once.
         */
        boolean leaving;
        /**
         * Present only between admitPeer and the first hello. handleHello clears it, so a second
         * hello fails.
         */
        byte[] challenge;
        String authKey;
        int ping;
        double lastActiveTime;
        long lastPairFrame;
        /**
         * Up to 100 messages in a burst, refilled at one every 16 ms (62.5 per second).
         */
        final TokenBucket rateLimiter = new TokenBucket(100, 16.0);
        final Map<Integer, TokenBucket> actionLimiters = new HashMap<>();
        /**
         * Ring of the last 15 clamped drift values, used to nudge paired-code actions in
         * handleAction.
         */
        private final double[] driftSamples = new double[15];
        private int sampleIndex;
        private double sampleSum;

        PeerConnection(long peerId, String name, List<String> aliases) {
            this.peerId = peerId;
            this.name = name;
            this.aliases = aliases;
        }

        /**
         * Keeps a running sum: the value being overwritten is subtracted before the new one is
         * added, so the average costs no loop.
         */
        void recordSample(double sample) {
            sampleSum -= driftSamples[sampleIndex];
            driftSamples[sampleIndex] = sample;
            sampleSum += sample;
            if (++sampleIndex >= driftSamples.length) sampleIndex = 0;
        }

        /**
         * Always divides by all 15 slots. Unfilled slots start at zero, so the first few samples
         * pull the average only a little.
         */
        double averageDrift() { return sampleSum / driftSamples.length; }
    }

    // ------------------------------------------------------------------ sala

    String roomName = "";
    volatile String password2; // null si es p\u00fablica
    int maxPlayers = 12;
    boolean listed = true;
    double latitude = Double.NaN;
    double longitude = Double.NaN;
    String customId;
    String token;
    volatile boolean connectFailed;
    /** Código de la sala en el servidor de HaxBall; null hasta que se abre. */
    volatile String roomCode;

    /**
     * Builds a type 6 action with the player id in primary and an optional reason. This file uses
     * it to take a player out when their peer leaves (no reason) or is cut off.
     */
    private static Action buildRoomCreate(int target, String reason) {
        Action action = new Action();
        action.type = 6;
        action.primary = target;
        action.text = reason;
        return action;
    }

    /**
     * In an ICE candidate line the fifth field is the connection address. That address is taken
     * only for server-reflexive (typ srflx) candidates, and it is what bans match against besides
     * the name.
     */
    private static List<String> extractSrflxAddresses(List<GameModel.IceCandidate> candidates) {
        List<String> addresses = new ArrayList<>();
        for (GameModel.IceCandidate candidate : candidates) {
            String[] tokens = candidate.sdp == null ? new String[0] : candidate.sdp.trim().split("\\s+");
            for (int i = 0; i + 1 < tokens.length; i++)
                if ("typ".equals(tokens[i]) && "srflx".equals(tokens[i + 1])
                    && tokens.length > 4) addresses.add(tokens[4]);
        }
        return addresses;
    }

    // ---------------------------------------------- el saludo contra el servidor

    private void onJoinRequest(long peerId, String name, String authKey,
                               List<GameModel.IceCandidate> candidates, int protocolVersion,
                               String password) {
        // Join requests are checked in order: pending queue full (4104), banned name or address
        // (4102), room full (4100), protocol other than 9 (4103), wrong password (4101).
        RoomConnection signaling = roomConnection;
        if (signaling == null || state == RoomState.AFUERA) return;
        if (pendingPeers.size() >= MAX_PENDING_JOINS) { signaling.rejectJoin(peerId, 4104); return; }
        List<String> addresses = extractSrflxAddresses(candidates);
        boolean blocked = bannedNames.contains(name);
        for (String address : addresses) blocked |= bannedNames.contains(address);
        if (blocked) { signaling.rejectJoin(peerId, 4102); return; }
        // One slot is kept for the host, so with maxPlayers 12 only 11 peers can be active.
        if (activePeers.size() >= maxPlayers - 1) {
            signaling.rejectJoin(peerId, 4100);
            return;
        }
        if (protocolVersion != 9) {
            signaling.rejectJoin(peerId, 4103);
            return;
        }
        String roomPassword = this.password2;
        if (roomPassword != null && !roomPassword.equals(password)) {
            signaling.rejectJoin(peerId, 4101);
            return;
        }
        PeerConnection peer = new PeerConnection(peerId, name, addresses);
        GameModel channel;
        try {
            channel = new GameModel();
        } catch (Throwable e) {
            // If the channel cannot be built, the request is still acknowledged to the server and
            // then dropped.
            signaling.sendAck(peerId);
            return;
        }
        peer.channel = channel;
        pendingPeers.put(peerId, peer);
        // Every channel event is re-posted onto the room thread and handled under lock, like the
        // signaling events.
        channel.onOpen = () -> submit(() -> { synchronized (lock) { admitPeer(peer); } });
        channel.onClose = () -> submit(() -> { synchronized (lock) { dropPeer(peer); } });
        channel.onPacket = message -> submit(() -> { synchronized (lock) { handleMessage(peer, message); } });
        // El canal que no abre en 10 segundos se cierra.
        scheduler.schedule(() -> {
            synchronized (lock) {
                if (pendingPeers.get(peerId) == peer) {
                    pendingPeers.remove(peerId);
                    markLeaving(peer);
                    channel.close();
                }
            }
        }, 10, TimeUnit.SECONDS);
        // Creating the answer and sending candidates blocks, so it runs on sendExecutor outside
        // the lock.
        sendExecutor.execute(() -> {
            try {
                String answerSdp = channel.createAnswer(authKey, candidates, 500);
                // The set remembers candidates already sent. Gathering can report a candidate both
                // through onCandidate and in the later loop, and each must go out once.
                Set<GameModel.IceCandidate> seenLock = new HashSet<>(channel.localCandidates());
                signaling.sendRoomInfo(peerId, answerSdp, new ArrayList<>(seenLock));
                channel.onCandidate = candidate -> {
                    // This callback can fire on the channel's own thread at the same time as the
                    // loop below, so both synchronize on the set.
                    synchronized (seenLock) { if (seenLock.add(candidate)) signaling.sendPlayerInfo(peerId, candidate); }
                };
                for (GameModel.IceCandidate candidate : channel.localCandidates()) {
                    synchronized (seenLock) { if (seenLock.add(candidate)) signaling.sendPlayerInfo(peerId, candidate); }
                }
                // Once gathering finishes, the join is acknowledged to the signaling server, if
                // that has not happened already.
                channel.gatheringDone().thenRun(() -> submit(() -> { synchronized (lock) { markLeaving(peer); } }));
            } catch (Throwable e) {
                submit(() -> {
                    synchronized (lock) {
                        // Removes only if the entry is still this peer, so a newer request under
                        // the same id survives.
                        pendingPeers.remove(peerId, peer);
                        markLeaving(peer);
                    }
                    channel.close();
                });
            }
        });
    }

    /**
     * Idempotent: the ack for a peer reaches the signaling server at most once, whichever path
     * gets here first (open, timeout, gathering done or failure).
     */
    private void markLeaving(PeerConnection peer) {
        if (peer.leaving) return;
        peer.leaving = true;
        RoomConnection signaling = roomConnection;
        if (signaling != null) signaling.sendAck(peer.peerId);
    }

    private void admitPeer(PeerConnection peer) {
        // Opening the channel also acknowledges the join if the peer was still pending.
        if (pendingPeers.remove(peer.peerId, peer)) markLeaving(peer);
        if (state == RoomState.AFUERA) return;
        if (activePeers.contains(peer)) return;
        // Capacity is checked again, because other peers may have opened since the request was
        // accepted.
        if (activePeers.size() >= maxPlayers - 1) { peer.channel.close(); return; }
        activePeers.add(peer);
        peer.lastActiveTime = elapsedMs();
        // The challenge is the 8 bytes of a random double. It goes out as message 0 with a length
        // prefix, and the peer must sign it in its hello.
        peer.challenge = new BinaryWriter(8).writeDouble(CHALLENGE_RANDOM.nextDouble()).toByteArray();
        peer.channel.send(0, new BinaryWriter(16).writeByte(0)
            .writeInt(peer.challenge.length).writeBytes(peer.challenge).toByteArray());
    }

    /**
     * Idempotent: a peer that is no longer active returns early, so a close that follows
     * disconnectPeer does nothing more.
     */
    private void dropPeer(PeerConnection peer) {
        pendingPeers.remove(peer.peerId, peer);
        if (!activePeers.remove(peer)) return;
        boolean hadSlot = peer.joined && peersById.remove(peer.slotId, peer);
        // The removal action is sent only if the player is still in the room. A kick that already
        // removed them does not produce a second one.
        if (hadSlot && roomState.findPlayer(peer.slotId) != null) {
            log("se fue el #" + peer.slotId);
            sendInputPacket(buildRoomCreate(peer.slotId, null));
        }
        pushRoomListing();
    }

    /**
     * Used when a peer breaks a protocol rule. The removal is sent with a reason, and the channel
     * is closed right away.
     */
    private void disconnectPeer(PeerConnection peer, Throwable reason) {
        log("corto al #" + peer.slotId + ": " + reason.getMessage());
        activePeers.remove(peer);
        boolean hadSlot = peer.joined && peersById.remove(peer.slotId, peer);
        peer.channel.close();
        if (hadSlot && roomState.findPlayer(peer.slotId) != null) {
            sendInputPacket(buildRoomCreate(peer.slotId, "Bad actor"));
        }
        pushRoomListing();
    }

    private void handleMessage(PeerConnection peer, byte[] message) {
        // syncClock runs first so that frame is current before handleAction clamps the peer's
        // timestamp against it.
        if (!activePeers.contains(peer) || state == RoomState.AFUERA) return;
        syncClock();
        peer.lastActiveTime = elapsedMs();
        try {
            // Each message costs one token. Any RuntimeException from here on, including read
            // errors on a short message, disconnects the peer.
            if (!peer.rateLimiter.tryConsume()) throw new IllegalStateException("manda demasiado seguido");
            ByteReader reader = new ByteReader(message);
            int code = reader.readByte();
            // Before the hello only message 0 is accepted. After it, only 1 (action) and 2 (ping).
            if (!peer.joined) {
                if (code != 0) throw new IllegalStateException("habl\u00f3 antes de presentarse");
                handleHello(peer, reader);
            } else if (code == 1) {
                handleAction(peer, message, reader);
            } else if (code == 2) {
                handlePing(peer, reader);
            } else {
                throw new IllegalStateException("mand\u00f3 un mensaje que no existe (" + code + ")");
            }
        } catch (RuntimeException error) {
            disconnectPeer(peer, error);
        }
    }

    private void handleHello(PeerConnection peer, ByteReader reader) {
        // The hello is a length-prefixed signature followed by a length-prefixed token that holds
        // name, country and an optional avatar. Any bytes left over fail.
        byte[] sig = reader.readBytes(reader.readInt());
        ByteReader token = new ByteReader(reader.readBytes(reader.readInt()));
        if (reader.remaining() > 0) throw new IllegalStateException("sobran bytes en la presentaci\u00f3n");
        byte[] challenge = peer.challenge;
        peer.challenge = null;
        if (challenge == null) throw new IllegalStateException("se present\u00f3 dos veces");
        // An empty signature is allowed and leaves the peer without an auth key.
        peer.authKey = sig.length == 0 ? null : IdentityKey.verify(sig, challenge);
        String avatar;
        String name = token.readString();
        if (name.length() > 25) throw new IllegalStateException("nombre demasiado largo");
        String country = token.readString();
        if (country.length() > 3) throw new IllegalStateException("pa\u00eds demasiado largo");
        avatar = token.readNullableString();
        if (avatar != null && avatar.length() > 2) throw new IllegalStateException("avatar demasiado largo");
        // Ids come from the same counter as bots, so humans and bots never share an id.
        peer.slotId = nextPlayerId++;
        peersById.put(peer.slotId, peer);
        Action join = new Action();
        join.type = 5;
        join.primary = peer.slotId;
        join.text = name;
        join.secondaryText = country;
        join.tertiaryText = avatar;
        // The type 5 join action is queued before the snapshot below is built, so the joiner's own
        // entry is part of the pending inputs it receives.
        sendInputPacket(join);
        log("entr\u00f3 el #" + peer.slotId + " \u00AB" + name + "\u00BB"
            + (peer.authKey == null ? " (sin llave)" : " \u00B7 auth " + peer.authKey));
        pushRoomListing();
        // Set only after the snapshot is built. From now on broadcast includes this peer and
        // handleMessage routes actions to it.
        peer.joined = true;
        // Snapshot layout: slot id, frame, frameSeed, stepIndex, full room state, then every
        // pending input. It is deflated and sent as message 1.
        BinaryWriter snapshot = new BinaryWriter(32768)
            .writeInt(peer.slotId)
            .writeLong(frame)
            .writeLong(frameSeed)
            .writeShort(stepIndex);
        roomState.write(snapshot);
        for (Action item : pendingInputs) encodeAction(item, snapshot);
        byte[] compressed = ZlibCodec.deflate(snapshot.toByteArray());
        peer.channel.send(0, new BinaryWriter(compressed.length + 1)
            .writeByte(1)
            .writeBytes(compressed)
            .toByteArray());
    }

    /**
     * Per-type limits, created lazily for each peer: types 0 and 4 allow 10 with one back every
     * 900 ms, type 11 allows 10 at 2000 ms, and type 16 allows 2 at 10000 ms. Other types have no
     * extra limit.
     */
    private static TokenBucket limiterFor(PeerConnection peer, int code) {
        double rate = 0;
        switch (code) {
            case 0: case 4: rate = 900; break;
            case 11: rate = 2000; break;
            case 16: rate = 10000; break;
            default: break;
        }
        if (rate == 0) return null;
        double finalRate = rate;
        return peer.actionLimiters.computeIfAbsent(code,
            unused -> new TokenBucket(code == 16 ? 2 : 10, finalRate));
    }

    private void handleAction(PeerConnection peer, byte[] message, ByteReader reader) {
        long timestamp = reader.readLong();
        long counter = reader.readLong();
        // start marks where the action body begins, so the same bytes can be copied and forwarded
        // unchanged.
        int start = reader.position();
        int type = reader.readByte();
        TokenBucket limiter = limiterFor(peer, type);
        if (limiter != null && !limiter.tryConsume()) {
            throw new IllegalStateException("demasiadas acciones " + type + " seguidas");
        }
        if (type == 11) {
            Player sender = roomState.findPlayer(peer.slotId);
            // Type 11 from a non-admin is dropped quietly instead of disconnecting the peer.
            if (sender == null || !sender.admin) return;
        } else if (type == 2) {
            throw new IllegalStateException("la suma la manda solo el host");
        }
        ByteReader tail = new ByteReader(message, start, message.length);
        Action action = Action.read(tail);
        if (tail.remaining() > 0) throw new IllegalStateException("sobran bytes en la acci\u00f3n " + type);
        // Chat text over 140 characters is cut down. rawBytes stays null in that case, so
        // encodeAction re-encodes the shortened action instead of forwarding the original bytes.
        if (type == 4 && action.text != null && action.text.length() > 140) {
            action.text = action.text.substring(0, 140);
        } else {
            action.rawBytes = Arrays.copyOfRange(message, start, message.length);
        }
        long expected = frame + 2;
        // The peer's timestamp is clamped to between frame and frame + 20. For example, at frame
        // 100 a timestamp of 130 becomes 120 and one of 90 becomes 100.
        long effective = Math.max(frame, Math.min(frame + 20, timestamp));
        long drift = timestamp - expected;
        if (Action.isPairCode(type)) {
            // A drift below -5 counts as stale and is replaced by frame + 2. Otherwise the drift,
            // clamped to -2..2, is recorded. For example, at frame 100 a timestamp of 95 gives a
            // drift of -7, so the action is scheduled for 102.
            if (drift < -5) effective = expected;
            else peer.recordSample(Math.max(-2L, Math.min(2L, drift)));
            // A peer that has been running consistently behind (average below -0.85) has its early
            // actions pushed to frame + 2.
            if (effective < expected && -0.85 > peer.averageDrift()) effective = expected;
            // Paired-code actions from one peer never go backwards in frame order.
            effective = Math.max(effective, peer.lastPairFrame);
            peer.lastPairFrame = effective;
        }
        action.ticks = counter;
        action.target = peer.slotId;
        action.atFrame = effective;
        action.inputId = 0;
        enqueueInput(action);
        broadcast(serialize(action), 1);
    }

    /**
     * Echoes the peer's counter together with the host's estimated frame. The peer's reported ping
     * is stored for the ping table.
     */
    private void handlePing(PeerConnection peer, ByteReader reader) {
        double count = reader.readDouble();
        peer.ping = reader.readInt();
        if (reader.remaining() > 0) throw new IllegalStateException("sobran bytes en el ping");
        BinaryWriter reply = new BinaryWriter(20)
            .writeByte(4)
            .writeDouble(estimateRoomFrame())
            .writeDouble(count);
        peer.channel.send(2, reply.toByteArray());
    }

    // ----------------------------------------------------------- la lista

    private byte[] buildRoomListing() {
        // Without coordinates the room is left out of the list. The chat notice about it is shown
        // only once.
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            if (!warnedNoLocation) {
                warnedNoLocation = true;
                chat("* No se pudo saber d\u00f3nde est\u00e1s, as\u00ed que la sala no sale en la lista: se entra por el link.");
            }
            return null;
        }
        String name = roomName == null ? "" : roomName;
        String countryCode = clientTag == null ? "" : clientTag;
        // The name is cut to 40 characters and the country to 3, so even 4-byte UTF-8 characters
        // fit in the 256-byte buffer.
        if (name.length() > 40) name = name.substring(0, 40);
        if (countryCode.length() > 3) countryCode = countryCode.substring(0, 3);
        // Little-endian layout: short 9, length-prefixed name, length-prefixed country, latitude
        // and longitude as floats, password flag, maxPlayers, current player count.
        ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 9);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] countryBytes = countryCode.getBytes(StandardCharsets.UTF_8);
        buffer.put((byte) nameBytes.length).put(nameBytes);
        buffer.put((byte) countryBytes.length).put(countryBytes);
        buffer.putFloat((float) latitude).putFloat((float) longitude);
        buffer.put((byte) (password2 != null ? 1 : 0));
        buffer.put((byte) maxPlayers);
        buffer.put((byte) roomState.players.size());
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Only marks the listing dirty when its bytes actually changed, so repeated calls with no
     * change send nothing.
     */
    private void pushRoomListing() {
        if (!listed || roomState == null) return;
        byte[] next = buildRoomListing();
        if (next == null || Arrays.equals(next, listingBytes)) return;
        listingBytes = next;
        listingDirty = true;
        flushRoomListing();
    }

    /** Manda la ficha pendiente, como mucho una vez cada 10 segundos. */
    private void flushRoomListing() {
        // Also called from every tick, so a change held back by the 10-second limit goes out once
        // the wait is over.
        RoomConnection signaling = roomConnection;
        if (!listingDirty || signaling == null) return;
        if (elapsedMs() < nextListingTime) return;
        signaling.sendPayload(listingBytes);
        listingDirty = false;
        nextListingTime = elapsedMs() + 10000;
    }

    // --------------------------------------------------------------- control

    String getRoomUrl() {
        // Null until the room opens. The flag is added to the link when a password is set.
        String code = roomCode;
        if (code == null) return null;
        return "https://www.haxball.com/play?c=" + code + (password2 != null ? "&p=1" : "");
    }

    /**
     * Builds a fresh room with the host as player 0 and admin, and resets the clock baselines so
     * syncClock starts from frame zero.
     */
    void openRoom() {
        synchronized (lock) {
            GameFrame room = new GameFrame();
            room.name = roomName;
            room.stadium = Stadium.forIndex(0);
            Player host = new Player(clientName, Team.ESPECTADOR);
            host.id = 0;
            localPlayerId = 0;
            host.admin = true;
            host.country = clientTag;
            host.avatar = avatar;
            room.players.add(host);
            roomState = room;
            room.setListener(gameCallbacks);
            pendingTicks = 0;
            tickFraction = 0.0;
            double now = elapsedMs();
            startTime = now;
            lastStateSendTime = now;
            lastSignalingPingTime = now;
        }
        // A non-blank custom id, trimmed, replaces the room id before the first connect.
        if (customId != null && !customId.trim().isEmpty()) this.roomId = customId.trim();
        setState(RoomState.SALUDANDO);
        // The 4 ms tick runs faster than one frame, so syncClock can keep frame close to wall
        // time.
        scheduler.scheduleAtFixedRate(this::tick, 4, 4, TimeUnit.MILLISECONDS);
        connect();
    }

    @Override
    double estimateRoomFrame() {
        // Same 60-frames-per-second clock as syncClock, plus the 2-frame lead that handleAction
        // expects.
        return (elapsedMs() - startTime) * 0.06 + 2.0;
    }

    /**
     * Inputs from the host itself go out under target 0. Paired-code types are scheduled
     * latencyFrames + 2 ahead.
     */
    @Override
    void sendInputPacket(Action action) {
        if (roomState == null || state == RoomState.AFUERA) return;
        action.target = 0;
        action.ticks = 0;
        action.inputId = 0;
        action.atFrame = frame + (Action.isPairCode(action.type) ? latencyFrames + 2 : 0);
        enqueueInput(action);
        sendTimeSync();
        if (!activePeers.isEmpty()) broadcast(serialize(action), 1);
    }

    /**
     * Resets the generation seen, so the next updateBots adopts the new trainer's model once it
     * has progressed. Training starts outside the lock.
     */
    void setBotTrainer(AiController.AiSession trainer) {
        synchronized (lock) {
            if (this.trainer == trainer) return;
            this.trainer = trainer;
            trainerGeneration = -1;
        }
        if (trainer != null) trainer.startTraining();
    }

    /** Mete un bot en la sala como un jugador más; sus teclas las calcula updateBots. */
    int addBot(String name, Team team) {
        synchronized (lock) {
            // Bots can only be added once the room is open and entered. Otherwise -1 is returned.
            if (roomState == null || state != RoomState.ADENTRO) return -1;
            int botId = nextPlayerId++;
            botTeams.put(botId, team);
            Action join = new Action();
            join.type = 5;
            join.primary = botId;
            join.text = name;
            join.secondaryText = "";
            join.tertiaryText = "\uD83E\uDD16";
            sendInputPacket(join);
            log("entr\u00f3 el bot #" + botId + " \u00AB" + name + "\u00BB para el " + (team == Team.ROJO ? "rojo" : "azul"));
            // The player and team listeners are installed once. They always forward to whichever
            // BotMatch is current, if any.
            if (playerListener == null) {
                playerListener = p -> { AiUtil.BotMatch m = botMatch; if (m != null) m.onPlayerChanged(p); };
                teamListener = t -> { AiUtil.BotMatch m = botMatch; if (m != null) m.onTeamChanged(t); };
            }
            return botId;
        }
    }

    Team getBotTeam(int playerId) {
        synchronized (lock) { return botTeams.get(playerId); }
    }

    /**
     * Counts only bots on that side, not human players.
     */
    int countTeam(Team team) {
        synchronized (lock) {
            int count = 0;
            for (Team t : botTeams.values()) if (t == team) count++;
            return count;
        }
    }

    @Override
    void onPlayerRemoved(Player subject, String reason, boolean banned, Player by) {
        // Removing a bot also forgets its last keys and drops botMatch, so the next frame rebuilds
        // it without that bot.
        if (botTeams.remove(subject.id) != null) {
            botStatusSent.remove(subject.id);
            botMatch = null;
            return;
        }
        PeerConnection peer = peersById.remove(subject.id);
        if (peer == null) return;
        activePeers.remove(peer);
        // A ban blocks the name and every server-reflexive address seen in the peer's join
        // request.
        if (banned) {
            bannedNames.add(peer.name);
            bannedNames.addAll(peer.aliases);
        }
        if (reason != null) {
            // Message 5 tells the player the reason, whether it was a ban, and who did it.
            peer.channel.send(0, new BinaryWriter(64)
                .writeByte(5)
                .writeByte(banned ? 1 : 0)
                .writeString(reason)
                .writeString(by == null ? "" : by.name)
                .toByteArray());
        }
        log((banned ? "baneado" : "echado") + " el #" + subject.id + " \u00AB" + subject.name + "\u00BB");
        // Se cierra un poco después para que llegue el aviso.
        GameModel channel = peer.channel;
        // If the scheduler no longer accepts tasks, the channel is closed at once.
        try { scheduler.schedule(channel::close, 400, TimeUnit.MILLISECONDS); }
        catch (RejectedExecutionException ignored) { channel.close(); }
        pushRoomListing();
    }

    // ---------------------------------------------------- panel de administraci\u00f3n

    void setPassword(String newPassword) {
        // An empty or null password makes the room public. The listing is refreshed because it
        // carries the password flag.
        submit(() -> {
            synchronized (lock) {
                password2 = newPassword == null || newPassword.isEmpty() ? null : newPassword;
                pushRoomListing();
            }
        });
    }

    void clearBans() { submit(() -> { synchronized (lock) { bannedNames.clear(); } }); }

    void setAutoStart(boolean enabled) {
        submit(() -> {
            // Stored as well as sent, so connect can replay it on a reconnect.
            autoStart = enabled;
            RoomConnection signaling = roomConnection;
            if (signaling != null) signaling.sendToggle(enabled);
        });
    }

    /** Una descripci\u00f3n corta de cada jugador de la sala. */
    String describePlayers() {
        synchronized (lock) {
            if (roomState == null) return "sin sala";
            StringBuilder line = new StringBuilder();
            for (Player player : roomState.players) {
                if (line.length() > 0) line.append(" \u00B7 ");
                PeerConnection peer = peersById.get(player.id);
                line.append('#').append(player.id).append(' ').append(player.name)
                    .append(player.admin ? " (admin)" : "")
                    .append(player.team == Team.ROJO ? " rojo" : player.team == Team.AZUL ? " azul" : "")
                    .append(peer == null ? "" : " ping " + peer.ping
                        + (peer.authKey == null ? " sin-llave" : " con-llave"))
                    .append(player.desync ? " DESPEGADO" : "");
            }
            return line.toString();
        }
    }

    boolean hasDetachedPlayer() {
        synchronized (lock) {
            if (roomState == null) return false;
            for (Player player : roomState.players) if (player.desync) return true;
            return false;
        }
    }

    /**
     * Counts peers that passed the hello. Peers that are only pending or have only been admitted
     * are not counted.
     */
    int peerCount() { synchronized (lock) { return peersById.size(); } }

    private int countdownSignals;

    /** Un aviso de la cuenta regresiva antes del arranque: el chat de la sala cuenta de 7 a 1. */
    void signalCountdown() {
        // Successive calls give 7, 6, 5, 4, 3, 2, 1. When the count reaches 1 the counter resets,
        // so the next call starts again at 7.
        int left = Math.max(1, 7 - countdownSignals++);
        if (left == 1) countdownSignals = 0;
        sendChat(String.valueOf(left));
    }

    @Override
    void close(String reason) {
        // super.close switches the state to AFUERA, so the flag is read first to make a second
        // close do nothing here.
        boolean alreadyClosed = state == RoomState.AFUERA;
        super.close(reason);
        if (alreadyClosed) return;
        // All active and pending channels are closed and every peer table is cleared under the
        // lock, so the tick cannot see half-removed peers.
        synchronized (lock) {
            for (PeerConnection peer : activePeers) peer.channel.close();
            for (PeerConnection peer : pendingPeers.values()) {
                GameModel channel = peer.channel;
                if (channel != null) channel.close();
            }
            activePeers.clear();
            peersById.clear();
            pendingPeers.clear();
        }
        RoomConnection signaling = roomConnection;
        roomConnection = null;
        if (signaling != null) signaling.close();
        // Stops background answer creation and connection attempts that are still running.
        sendExecutor.shutdownNow();
        AiController.AiSession trainer = this.trainer;
        this.trainer = null;
        if (trainer != null) trainer.requestStop();
    }

    // ------------------------------------------------------------ el estado

    private final List<PeerConnection> activePeers = new ArrayList<>();
    /**
     * Peers that passed the hello, keyed by player id.
     */
    private final Map<Integer, PeerConnection> peersById = new HashMap<>();
    /**
     * Join requests whose channel has not opened yet, keyed by the server's peer id.
     */
    private final Map<Long, PeerConnection> pendingPeers = new HashMap<>();
    /**
     * Holds both player names and server-reflexive addresses. onJoinRequest checks both against
     * it.
     */
    private final Set<String> bannedNames = new HashSet<>();
    private int nextPlayerId = 1; // el 0 es el host
    private int pendingTicks;
    private double tickFraction;

    /**
     * Frame of the last time sync. sendTimeSync and syncClock compare against it.
     */
    private long lastPositionTick;
    private long lastFullSyncTick;

    private double startTime;
    private double lastStateSendTime;
    private double lastSignalingPingTime;

    /**
     * Null while disconnected. Retries check it to avoid opening a second connection.
     */
    private volatile RoomConnection roomConnection;
    private volatile String roomId = "";
    /**
     * Daemon threads, so pending connection work never keeps the process alive.
     */
    private final ExecutorService sendExecutor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "sala-propia-saludos");
        thread.setDaemon(true);
        return thread;
    });

    /** La última ficha armada para la lista de salas. */
    private byte[] listingBytes;
    /**
     * True while a changed listing is waiting for the 10-second spacing or for a connection.
     */
    private boolean listingDirty;
    private boolean warnedNoLocation;
    private boolean autoStart;
    private double nextListingTime;
    /**
     * Reconnect attempts since the last successful connect. scheduleReconnect stops at 3.
     */
    private int reconnectAttempts;

    // --- los bots ---
    /** Bots de la sala: id -> lado. */
    private final Map<Integer, Team> botTeams = new LinkedHashMap<>();
    /**
     * Rebuilt whenever botKey changes, and dropped when a bot leaves or the match ends.
     */
    private AiUtil.BotMatch botMatch;
    private String botKey = "";
    /** Último cuadro en que se calcularon los bots. */
    private long lastTickSeen = -1;
    /**
     * Last key status sent for each bot, so updateBots only sends changes.
     */
    private final Map<Integer, Integer> botStatusSent = new HashMap<>();
    private AiController.AiSession trainer;
    /**
     * -1 until a trained generation is first adopted. It is also read from outside the room
     * thread.
     */
    volatile int botGeneration = -1;
    /**
     * Trainer generation already checked by updateBots. -1 forces a new check.
     */
    private int trainerGeneration = -1;
}
