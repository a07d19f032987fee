package com.fenmenia.motor;

import java.net.URLEncoder;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * El lado del host en el cartero (WebSocket): abre la sala, recibe a los que
 * quieren entrar con su oferta y les devuelve la respuesta, y publica la ficha
 * de la sala para la lista.
 */
final class RoomConnection {

    /** Lo que el cartero le cuenta al host. */
    interface RoomListener {
        void onRoomOpened(String code);

        void onJoinRequest(long peerId, String name, boolean flag, String authKey,
                           List<GameModel.IceCandidate> candidates, int protocolVersion, String password);

        void onCandidate(long peerId, GameModel.IceCandidate candidate);

        void onClosed(int code);
    }

    /** El cartero no abre la sala sin el permiso de la casilla. */
    static final class RecaptchaRequiredException extends IllegalStateException {
        RecaptchaRequiredException() {
            super("el servidor pide el permiso de la casilla (reCAPTCHA) para abrir la sala");
        }
    }

    /** El cartero de internet; null: el de MOTOR_CARTERO ({@link RemoteRoom#defaultRelayUrl}). */
    static volatile String relayUrl;

    /** El id con que se abrió; con él se vuelve a abrir la misma sala. */
    volatile String roomId;
    private final WebSocket socket;

    private RoomConnection(String roomId, WebSocket socket) {
        this.roomId = roomId;
        this.socket = socket;
    }

    /**
     * La página donde se saca el permiso (el token) a mano: MOTOR_PERMISO, o la
     * página {@code permiso} del cartero.
     */
    static String tokenPageUrl() {
        String env = System.getenv("MOTOR_PERMISO");
        if (env != null && !env.trim().isEmpty()) return env.trim();
        String relay = RoomSocket.withSlash(relayUrl != null ? relayUrl : RemoteRoom.defaultRelayUrl());
        return relay.replaceFirst("^ws", "http") + "permiso";
    }

    static RoomConnection openRoom(String origin, String roomId, RoomListener listener) throws Exception {
        return openRoom(null, origin, roomId, listener);
    }

    /**
     * Abre la sala en el cartero. Con el token de una sala de la LAN de este
     * proceso se usa su cartero local; si no, el de MOTOR_CARTERO.
     */
    static RoomConnection openRoom(String token, String origin, String roomId, RoomListener listener) throws Exception {
        LanHost lan = LanHost.forToken(token);
        String base = lan != null ? lan.addressFor("127.0.0.1")
                : RoomSocket.withSlash(relayUrl != null ? relayUrl : RemoteRoom.defaultRelayUrl());
        String url = base + "host?id=" + URLEncoder.encode(roomId == null ? "" : roomId, StandardCharsets.UTF_8)
                + (token == null ? "" : "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
        RoomConnection[] self = new RoomConnection[1];
        String[] opened = new String[1];
        WebSocket ws = RoomSocket.dial(url, origin, text -> {
            Map<String, Object> m = Json.asMap(Json.parse(text));
            String type = Json.optString(m.get("t"), "");
            long peer = (long) Json.optNumber(m.get("par"), -1);
            if (type.equals("abierta")) {
                String code = Json.optString(m.get("codigo"), "");
                opened[0] = code;
                if (self[0] != null) self[0].roomId = code;
                listener.onRoomOpened(code);
            } else if (type.equals("entrar")) {
                Object password = m.get("clave");
                listener.onJoinRequest(peer, Json.optString(m.get("nombre"), ""),
                        Boolean.TRUE.equals(m.get("flag")), Json.optString(m.get("oferta"), ""),
                        RoomSocket.readCandidates(m.get("candidatos")), (int) Json.optNumber(m.get("version"), 0),
                        password == null ? null : Json.optString(password, null));
            } else if (type.equals("candidato")) {
                listener.onCandidate(peer, RoomSocket.readCandidate(m.get("c")));
            }
        }, listener::onClosed);
        RoomConnection connection = new RoomConnection(roomId, ws);
        self[0] = connection;
        if (opened[0] != null) connection.roomId = opened[0];
        return connection;
    }

    /** La respuesta del host para ese par, con sus candidatos. */
    void sendRoomInfo(long peerId, String answerSdp, List<GameModel.IceCandidate> candidates) {
        send("{\"t\":\"respuesta\",\"par\":" + peerId + ",\"sdp\":" + RoomSocket.quote(answerSdp)
                + ",\"candidatos\":" + RoomSocket.writeCandidates(candidates) + "}");
    }

    /** Un candidato más del host para ese par. */
    void sendPlayerInfo(long peerId, GameModel.IceCandidate candidate) {
        send("{\"t\":\"candidato\",\"par\":" + peerId + ",\"c\":" + RoomSocket.writeCandidate(candidate) + "}");
    }

    /** El host terminó con ese par. */
    void sendAck(long peerId) { send("{\"t\":\"listo\",\"par\":" + peerId + "}"); }

    /** No lo deja entrar; el cartero le corta con ese código. */
    void rejectJoin(long peerId, int code) { send("{\"t\":\"rechazo\",\"par\":" + peerId + ",\"codigo\":" + code + "}"); }

    /** La ficha de la sala para la lista. */
    void sendPayload(byte[] listing) {
        send("{\"t\":\"ficha\",\"datos\":\"" + Base64.getEncoder().encodeToString(listing) + "\"}");
    }

    /** Pedir (o no) la casilla a los que entran. */
    void sendToggle(boolean enabled) { send("{\"t\":\"casilla\",\"on\":" + enabled + "}"); }

    void sendPing() { send("{\"t\":\"ping\"}"); }

    void close() {
        try { socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(2, TimeUnit.SECONDS); } catch (Exception ignored) {}
        socket.abort();
    }

    private synchronized void send(String text) {
        try {
            socket.sendText(text, true).get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Un cartero caído se nota en onClosed.
        }
    }
}
