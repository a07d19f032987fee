/*
 * Handles the joining side of the WebSocket handshake through the relay. connect builds the
 * "entrar" address and opens the socket with dial. Incoming JSON objects are routed by their "t"
 * field: an answer and a lone candidate go to the PuncherListener, and any other type is ignored.
 * The send methods write JSON text frames one at a time. The static helpers below (dial, quote,
 * the candidate readers and writers) are also used by RoomConnection, the host side.
 */
package com.fenmenia.motor;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * El saludo del que entra, por el cartero (WebSocket): manda la oferta y sus
 * candidatos y recibe la respuesta del host. Se cierra cuando abre el cable.
 */
final class RoomSocket {

    private final WebSocket socket;

    private RoomSocket(WebSocket socket) {
        this.socket = socket;
    }

    /** Se conecta al cartero en {@code url} para entrar a la sala {@code id}. */
    static RoomSocket connect(String url, String id, String token, String origin, RemoteRoom.PuncherListener listener)
            throws Exception {
        String address = withSlash(url) + "entrar?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8)
                + (token == null ? "" : "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
        // This callback runs on the WebSocket's listener thread. A RuntimeException thrown from it
        // is swallowed by dial, so a malformed message is simply dropped.
        WebSocket ws = dial(address, origin, text -> {
            Map<String, Object> m = Json.asMap(Json.parse(text));
            String type = Json.optString(m.get("t"), "");
            if (type.equals("respuesta")) {
                listener.onAnswer(Json.optString(m.get("sdp"), ""), readCandidates(m.get("candidatos")));
            } else if (type.equals("candidato")) {
                listener.onCandidate(readCandidate(m.get("c")));
            }
        }, listener::onClosed);
        return new RoomSocket(ws);
    }

    /** La oferta: {@code flag} va tal cual al host; {@code password} es la clave de la sala. */
    void sendRoomState(boolean flag, String offerSdp, List<GameModel.IceCandidate> candidates, int version, String password) {
        // flag and version are written as bare JSON literals. A null password is sent as JSON null
        // rather than as a quoted string.
        send("{\"t\":\"entrar\",\"flag\":" + flag + ",\"oferta\":" + quote(offerSdp)
                + ",\"candidatos\":" + writeCandidates(candidates) + ",\"version\":" + version
                + ",\"clave\":" + (password == null ? "null" : quote(password)) + "}");
    }

    void sendCandidate(GameModel.IceCandidate c) {
        send("{\"t\":\"candidato\",\"c\":" + writeCandidate(c) + "}");
    }

    void sendPing() { send("{\"t\":\"ping\"}"); }

    void close() {
        // The close handshake gets at most 2 s. abort then runs regardless, so the connection is
        // released even if the relay never replies.
        try { socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(2, TimeUnit.SECONDS); } catch (Exception ignored) {}
        socket.abort();
    }

    /**
     * Being synchronized and waiting on each send keeps a frame from starting before the previous
     * one has finished. Timeouts and send errors are discarded.
     */
    private synchronized void send(String text) {
        try {
            socket.sendText(text, true).get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Si el cartero ya no está, el plazo de la sala se encarga.
        }
    }

    // --- lo que comparten las dos puntas del cartero ---

    static String withSlash(String url) { return url.endsWith("/") ? url : url + "/"; }

    /**
     * Abre el WebSocket y entrega cada texto entero a {@code onText} y el código
     * de cierre a {@code onClose} (1006 si se cortó sin cierre). Un 403 al
     * saludar es que el cartero pide la casilla.
     */
    static WebSocket dial(String url, String origin, Consumer<String> onText, IntConsumer onClose) throws Exception {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        WebSocket.Builder builder = client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10));
        if (origin != null) builder.header("Origin", origin);
        WebSocket.Listener listener = new WebSocket.Listener() {
            // Collects the fragments of one message. For example, "{\"t\":" followed by
            // "\"ping\"}" with last=true reaches onText as a single string.
            private final StringBuilder parts = new StringBuilder();
            // Makes sure the close callback fires at most once, even if an error and a close are
            // both reported.
            private boolean closed;

            @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                parts.append(data);
                if (last) {
                    String text = parts.toString();
                    parts.setLength(0);
                    try { onText.accept(text); } catch (RuntimeException ignored) {}
                }
                // Asks for the next message after each fragment. Without this call, delivery stops
                // after the first one.
                ws.request(1);
                return null;
            }

            @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                if (!closed) { closed = true; onClose.accept(statusCode); }
                return null;
            }

            @Override public void onError(WebSocket ws, Throwable error) {
                // 1006 stands for an abnormal closure with no close frame.
                if (!closed) { closed = true; onClose.accept(1006); }
            }
        };
        try {
            return builder.buildAsync(URI.create(url), listener).get(15, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // A handshake rejected with 403 becomes RecaptchaRequiredException. Any other cause is
            // rethrown unwrapped when it is an Exception.
            if (e.getCause() instanceof WebSocketHandshakeException
                    && ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode() == 403) {
                throw new RoomConnection.RecaptchaRequiredException();
            }
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    static String quote(String value) { return LanHost.WebSocketFrames.quote(value); }

    static String writeCandidate(GameModel.IceCandidate c) {
        // A null sdpMid is written as JSON null, and the line index is written as a number under
        // "linea".
        return "{\"sdp\":" + quote(c.sdp) + ",\"mid\":" + (c.sdpMid == null ? "null" : quote(c.sdpMid))
                + ",\"linea\":" + c.sdpMLineIndex + "}";
    }

    static String writeCandidates(List<GameModel.IceCandidate> candidates) {
        StringBuilder sb = new StringBuilder("[");
        for (GameModel.IceCandidate c : candidates) {
            // A comma goes before every element except the first, so an empty list yields "[]".
            if (sb.length() > 1) sb.append(',');
            sb.append(writeCandidate(c));
        }
        return sb.append(']').toString();
    }

    static GameModel.IceCandidate readCandidate(Object value) {
        Map<String, Object> m = Json.asMap(value);
        Object mid = m.get("mid");
        // Missing fields fall back to defaults: sdp "", mid null and linea 0.
        return new GameModel.IceCandidate(Json.optString(m.get("sdp"), ""),
                mid == null ? null : Json.optString(mid, null), (int) Json.optNumber(m.get("linea"), 0));
    }

    static List<GameModel.IceCandidate> readCandidates(Object value) {
        List<GameModel.IceCandidate> out = new ArrayList<>();
        // An absent "candidatos" key gives an empty, mutable list instead of failing.
        if (value == null) return out;
        for (Object item : Json.asList(value)) out.add(readCandidate(item));
        return out;
    }
}
