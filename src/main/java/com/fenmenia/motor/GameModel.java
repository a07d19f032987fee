package com.fenmenia.motor;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * El cable con una sala: una conexión WebRTC con tres canales de datos
 * (0 seguro y en orden, 1 las acciones del host, 2 pings sin reintentos).
 * El que entra arma la oferta; el host, la respuesta.
 */
final class GameModel {

    /** Un candidato ICE tal como viaja por el cartero. */
    static final class IceCandidate {
        final String sdp;
        final String sdpMid;
        final int sdpMLineIndex;

        IceCandidate(String sdp, String sdpMid, int sdpMLineIndex) {
            this.sdp = sdp;
            this.sdpMid = sdpMid;
            this.sdpMLineIndex = sdpMLineIndex;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof IceCandidate)) return false;
            IceCandidate c = (IceCandidate) o;
            return Objects.equals(sdp, c.sdp) && Objects.equals(sdpMid, c.sdpMid) && sdpMLineIndex == c.sdpMLineIndex;
        }

        @Override public int hashCode() { return Objects.hash(sdp, sdpMid, sdpMLineIndex); }

        @Override public String toString() { return sdp; }
    }

    /** Una sola fábrica por proceso: la parte nativa se carga una vez. */
    private static PeerConnectionFactory factory;

    private static synchronized PeerConnectionFactory factory() {
        if (factory == null) factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
        return factory;
    }

    /**
     * Los servidores STUN salen de MOTOR_STUN (separados por comas); sin ella
     * no hay ninguno y solo se ofrecen las direcciones propias.
     */
    static List<RTCIceServer> iceServers() {
        List<RTCIceServer> out = new ArrayList<>();
        String env = System.getenv("MOTOR_STUN");
        if (env == null || env.trim().isEmpty()) return out;
        RTCIceServer server = new RTCIceServer();
        server.urls = new ArrayList<>();
        for (String url : env.split(",")) if (!url.trim().isEmpty()) server.urls.add(url.trim());
        out.add(server);
        return out;
    }

    volatile Consumer<String> onLog;
    volatile Consumer<IceCandidate> onCandidate;
    volatile Consumer<byte[]> onPacket;
    volatile Runnable onOpen;
    volatile Runnable onClose;

    private final RTCPeerConnection connection;
    private final RTCDataChannel[] channels = new RTCDataChannel[3];
    private final List<IceCandidate> candidates = new ArrayList<>();
    private final CompletableFuture<Void> gathered = new CompletableFuture<>();
    private volatile boolean opened, closed;

    GameModel() {
        RTCConfiguration config = new RTCConfiguration();
        config.iceServers = iceServers();
        connection = factory().createPeerConnection(config, new PeerConnectionObserver() {
            @Override public void onIceCandidate(RTCIceCandidate c) {
                IceCandidate candidate = new IceCandidate(c.sdp, c.sdpMid, c.sdpMLineIndex);
                synchronized (candidates) { candidates.add(candidate); }
                Consumer<IceCandidate> listener = onCandidate;
                if (listener != null) listener.accept(candidate);
            }

            @Override public void onIceGatheringChange(RTCIceGatheringState state) {
                if (state == RTCIceGatheringState.COMPLETE) gathered.complete(null);
            }

            @Override public void onConnectionChange(RTCPeerConnectionState state) {
                log("conexión " + state);
                // DISCONNECTED puede volver solo; los silencios largos los corta la sala.
                if (state == RTCPeerConnectionState.FAILED || state == RTCPeerConnectionState.CLOSED) lost();
            }
        });
        // Los tres canales se acuerdan de antemano (mismo id en las dos puntas).
        for (int i = 0; i < channels.length; i++) {
            RTCDataChannelInit init = new RTCDataChannelInit();
            init.negotiated = true;
            init.id = i;
            init.ordered = i != 2;
            if (i == 2) init.maxRetransmits = 0;
            RTCDataChannel channel = connection.createDataChannel("canal" + i, init);
            channels[i] = channel;
            channel.registerObserver(new RTCDataChannelObserver() {
                @Override public void onBufferedAmountChange(long previous) {}

                @Override public void onStateChange() {
                    RTCDataChannelState state = channel.getState();
                    if (state == RTCDataChannelState.OPEN) channelOpened();
                    else if (state == RTCDataChannelState.CLOSED) lost();
                }

                @Override public void onMessage(RTCDataChannelBuffer buffer) {
                    ByteBuffer data = buffer.data;
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    Consumer<byte[]> listener = onPacket;
                    if (listener != null) listener.accept(bytes);
                }
            });
        }
    }

    private void log(String line) {
        Consumer<String> listener = onLog;
        if (listener != null) listener.accept("[cable] " + line);
    }

    /** Abierto cuando los tres canales lo están; avisa una sola vez. */
    private synchronized void channelOpened() {
        if (opened || closed) return;
        for (RTCDataChannel channel : channels) if (channel.getState() != RTCDataChannelState.OPEN) return;
        opened = true;
        Runnable listener = onOpen;
        if (listener != null) listener.run();
    }

    private void lost() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        Runnable listener = onClose;
        if (listener != null) listener.run();
    }

    /** Arma la oferta y espera hasta {@code gatherMs} a que junte candidatos. */
    String createOffer(int gatherMs) throws Exception {
        CompletableFuture<RTCSessionDescription> offer = new CompletableFuture<>();
        connection.createOffer(new RTCOfferOptions(), described(offer));
        RTCSessionDescription local = offer.get(10, TimeUnit.SECONDS);
        apply(local, true);
        awaitGathering(gatherMs);
        return local.sdp;
    }

    /** Toma la oferta del que entra, con sus candidatos, y arma la respuesta. */
    String createAnswer(String remoteSdp, List<IceCandidate> remoteCandidates, int gatherMs) throws Exception {
        apply(new RTCSessionDescription(RTCSdpType.OFFER, remoteSdp), false);
        for (IceCandidate c : remoteCandidates) addRemoteCandidate(c);
        CompletableFuture<RTCSessionDescription> answer = new CompletableFuture<>();
        connection.createAnswer(new RTCAnswerOptions(), described(answer));
        RTCSessionDescription local = answer.get(10, TimeUnit.SECONDS);
        apply(local, true);
        awaitGathering(gatherMs);
        return local.sdp;
    }

    /** Toma la respuesta del host, con sus candidatos. */
    void connect(String sdp, List<IceCandidate> remoteCandidates) throws Exception {
        apply(new RTCSessionDescription(RTCSdpType.ANSWER, sdp), false);
        for (IceCandidate c : remoteCandidates) addRemoteCandidate(c);
    }

    void addRemoteCandidate(IceCandidate c) {
        if (closed || c == null || c.sdp == null || c.sdp.isEmpty()) return;
        connection.addIceCandidate(new RTCIceCandidate(c.sdpMid == null ? "0" : c.sdpMid, c.sdpMLineIndex, c.sdp));
    }

    /** Los candidatos propios juntados hasta ahora. */
    List<IceCandidate> localCandidates() {
        synchronized (candidates) { return new ArrayList<>(candidates); }
    }

    /** Se completa cuando terminó de juntar candidatos. */
    CompletableFuture<Void> gatheringDone() { return gathered; }

    void send(int channel, byte[] data) {
        RTCDataChannel c = channels[channel];
        if (closed || c.getState() != RTCDataChannelState.OPEN) return;
        try {
            c.send(new RTCDataChannelBuffer(ByteBuffer.wrap(data), true));
        } catch (Exception e) {
            log("no se pudo mandar por el canal " + channel + ": " + e.getMessage());
        }
    }

    void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        for (RTCDataChannel channel : channels) {
            channel.unregisterObserver();
            channel.close();
            channel.dispose();
        }
        connection.close();
    }

    private void awaitGathering(int gatherMs) throws InterruptedException {
        try {
            gathered.get(gatherMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException | java.util.concurrent.ExecutionException ignored) {
            // Lo que falte llega después por onCandidate.
        }
    }

    private void apply(RTCSessionDescription description, boolean local) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        SetSessionDescriptionObserver observer = new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { done.complete(null); }
            @Override public void onFailure(String error) { done.completeExceptionally(new IllegalStateException(error)); }
        };
        if (local) connection.setLocalDescription(description, observer);
        else connection.setRemoteDescription(description, observer);
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException("la descripción no sirvió: " + e.getCause().getMessage());
        }
    }

    private static CreateSessionDescriptionObserver described(CompletableFuture<RTCSessionDescription> out) {
        return new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription d) { out.complete(d); }
            @Override public void onFailure(String error) { out.completeExceptionally(new IllegalStateException(error)); }
        };
    }
}
