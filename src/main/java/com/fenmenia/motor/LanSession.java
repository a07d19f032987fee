package com.fenmenia.motor;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Descubrimiento de partidas por LAN mediante avisos UDP. */
final class LanSession implements Closeable {

    /** Identificador de protocolo en cada aviso UDP. */
    static final String MAGIC = "NHLAN1";
    /** Expiración sin noticias: varias tandas de aviso. */
    private static final long PEER_TIMEOUT_MS = 4500;

    /** Par vivo descubierto por la red. */
    static final class LanPeer {
        String id = "";      // identificador corto del token
        String name = "";    // nombre de la habitación
        String host = "";    // IP de quien anuncia
        int port;            // puerto del servidor de ese par
        int players;
        int capacity;
        boolean passwordProtected;
        /**
         * The receiver's wall-clock time of the last accepted announcement.
         */
        long lastSeen;

        /** dirección para conectarse, en ws:// */
        String url() {
            return "ws://" + host + ":" + port + "/";
        }
    }

    // concurrentes: los rellena el hilo de recepción y los leen otros hilos
    private final Map<String, LanPeer> peers = new ConcurrentHashMap<>();
    private volatile DatagramSocket socket;
    private volatile boolean closed;
    /** Se llama cuando cambia la lista de pares. */
    volatile Runnable onChange;
    /** No null si no pudo escuchar (puerto tomado, sin red...): la lista queda vacía. */
    volatile String listenError;

    /** Puertos UDP de aviso; MOTOR_LAN_AVISO fija uno solo. */
    static int[] ports() {
        // An empty or unparseable MOTOR_LAN_AVISO falls back to the three defaults. Listener and
        // announcer both call this, so both sides must see the same value.
        try {
            String env = System.getenv("MOTOR_LAN_AVISO");
            if (env != null && !env.trim().isEmpty()) {
                return new int[]{Integer.parseInt(env.trim())};
            }
        } catch (RuntimeException ignored) {}
        return new int[]{38137, 38138, 38139};
    }

    /** Arranca la escucha. No lanza: un fallo se deja en {@code listenError}. */
    static LanSession start() {
        LanSession session = new LanSession();
        // Paired with setLanActive(false) in close().
        ImageSupport.setLanActive(true);
        Thread listener = new Thread(session::listenLoop, "lan-oido");
        listener.setDaemon(true);
        listener.start();
        return session;
    }

    private void listenLoop() {
        // Ata el primer puerto libre de la lista, con SO_REUSEADDR y difusión.
        Exception lastError = null;
        for (int candidate : ports()) {
            DatagramSocket s;
            try {
                // Created unbound so that SO_REUSEADDR can be set before bind, because Java
                // applies it only at bind time.
                s = new DatagramSocket(null);
            } catch (Exception e) {
                lastError = e;
                continue;
            }
            try {
                s.setReuseAddress(true);
                s.setBroadcast(true);
                s.bind(new InetSocketAddress(candidate));
                // The one-second timeout wakes receive regularly. This lets the loop check the
                // closed flag and expire stale peers even when the network is silent.
                s.setSoTimeout(1000);
            } catch (Exception e) {
                s.close();
                lastError = e;
                continue;
            }
            this.socket = s;
            if (closed) {
                s.close();
                return;
            }
            break;
        }
        // This happens only if every candidate port failed. The thread then ends and the list
        // stays empty.
        if (socket == null) {
            this.listenError = "no se pudo escuchar la red: " + NetErrors.describe(lastError);
            return;
        }
        // Datagrams longer than 2048 bytes are cut to that size. The buffer is reused, so
        // handlePacket gets a String copy before the next receive.
        byte[] buffer = new byte[2048];
        String lastSummary = "";
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handlePacket(new String(packet.getData(), packet.getOffset(), packet.getLength(),
                        StandardCharsets.UTF_8), packet.getAddress().getHostAddress());
            } catch (SocketTimeoutException timeout) {
            } catch (Exception e) {
                // close() closes the socket, which makes a blocked receive throw. Any other error
                // just moves on to the next round.
                if (closed) {
                    return;
                }
            }
            // expira a quien lleva mucho sin avisar
            long now = System.currentTimeMillis();
            // Runs after every packet or timeout, so expiry lags at most about one second behind
            // PEER_TIMEOUT_MS.
            peers.values().removeIf(p -> now - p.lastSeen > PEER_TIMEOUT_MS);

            // Y refresca la vista si cambió algo (entró uno nuevo o alguien refrescó aforo).
            String summary = peerSummary();
            if (!summary.equals(lastSummary)) {
                // Read once because onChange is volatile and may be replaced from another thread.
                // The listener runs on this receiving thread.
                Runnable listener = onChange;
                if (listener != null) {
                    try {
                        listener.run();
                    } catch (RuntimeException ignored) {}
                }
                // Updated even when there is no listener, so a listener set later is first called
                // only at the next change.
                lastSummary = summary;
            }
        }
    }

    private void handlePacket(String text, String fromHost) {
        if (!text.startsWith(MAGIC + "\n")) {
            return;
        }
        try {
            Map<String, Object> map = Json.asMap(Json.parse(text.substring(MAGIC.length() + 1)));
            LanPeer peer = new LanPeer();
            peer.id = Json.optString(map.get("id"), "");
            peer.port = (int) Json.optNumber(map.get("puerto"), 0.0);
            // A missing or zero "puerto" gives 0 and drops the packet. So does an id outside 3–40
            // characters of letters, digits, '_' or '-'.
            if (!peer.id.matches("[0-9a-zA-Z_-]{3,40}") || peer.port <= 0 || peer.port > 65535) {
                return;
            }
            peer.name = Json.optString(map.get("nombre"), "");
            if (peer.name.length() > 60) {
                peer.name = peer.name.substring(0, 60);
            }
            // The double-to-int cast saturates and the clamp keeps the result in 0..99. For
            // example, "gente" 1e9 gives 99 and -5 gives 0.
            peer.players = Math.max(0, Math.min(99, (int) Json.optNumber(map.get("gente"), 0.0)));
            peer.capacity = Math.max(0, Math.min(99, (int) Json.optNumber(map.get("cupo"), 0.0)));
            peer.passwordProtected = Json.optNumber(map.get("clave"), 0.0) != 0;
            // El host no va en el aviso: lo pone quien escucha, que es la IP fiable del emisor.
            peer.host = fromHost;
            peer.lastSeen = System.currentTimeMillis();
            // Keyed by id and port, not by host, so the same game heard through two addresses
            // becomes one entry.
            String key = peer.id + ":" + peer.port;
            // Si la misma partida llega por 127.0.0.1 y por su IP de la LAN, se conserva
            // la IP de la LAN.
            LanPeer kept = peers.get(key);
            if (kept != null && peer.lastSeen - kept.lastSeen <= PEER_TIMEOUT_MS
                    && (!isLoopbackAddress(kept.host) || isLoopbackAddress(fromHost))) {
                peer.host = kept.host;
            }
            peers.put(key, peer);
        } catch (RuntimeException ignored) {
        }
    }

    /** ¿Es una dirección de esta misma máquina? (127.x o ::1). */
    private static boolean isLoopbackAddress(String host) {
        // A text test that covers both spellings of the IPv6 loopback address.
        return host.startsWith("127.") || host.equals("::1") || host.equals("0:0:0:0:0:0:0:1");
    }

    /** Firma barata para detectar cambios de la lista (alta, baja o cambio de aforo). */
    private String peerSummary() {
        // lastSeen is left out, so a peer that merely re-announces is not a change. A new name,
        // player count or capacity is.
        StringBuilder sb = new StringBuilder();
        for (LanPeer peer : livePeers()) {
            sb.append(peer.host).append(':').append(peer.port).append('/').append(peer.id)
                    .append('|').append(peer.name).append('|').append(peer.players).append('/')
                    .append(peer.capacity).append(peer.passwordProtected ? "c" : "").append(';');
        }
        return sb.toString();
    }

    /** Datos que el emisor lee en cada aviso. */
    interface Announcer {
        String name();
        int players();
        int capacity();
        boolean hasPassword();
    }

    /**
     * Emite un aviso por segundo hasta que se cierre el {@link Closeable} devuelto.
     */
    static Closeable broadcastLoop(String peerId, int port, Announcer announcer) {
        // The flag lives in an array so the lambdas can share it. The interrupt in the returned
        // Closeable ends a pending sleep with InterruptedException, which leaves the loop through
        // the outer catch.
        boolean[] stop = {false};
        Thread thread = new Thread(() -> {
            // Any exception outside a single send, including one thrown by the announcer, ends
            // this thread silently.
            try (DatagramSocket s = new DatagramSocket()) {
                s.setBroadcast(true);
                while (!stop[0]) {
                    // Rebuilt every round, so changes to the room name, player count or capacity
                    // reach listeners within about a second.
                    byte[] bytes = (MAGIC + "\n{\"id\":" + quote(peerId) + ",\"puerto\":" + port
                            + ",\"nombre\":" + quote(announcer.name())
                            + ",\"gente\":" + announcer.players() + ",\"cupo\":" + announcer.capacity()
                            + ",\"clave\":" + (announcer.hasPassword() ? 1 : 0) + "}")
                            .getBytes(StandardCharsets.UTF_8);
                    // Se manda a cada dirección de difusión y a cada puerto de ports().
                    for (InetAddress target : broadcastAddresses()) {
                        // Every port from ports() is targeted, so a listener that bound any of
                        // them hears the announcement.
                        for (int candidate : ports()) {
                            try {
                                // A failed send to one address or port is skipped so the remaining
                                // sends still go out.
                                s.send(new DatagramPacket(bytes, bytes.length, target, candidate));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    Thread.sleep(1000);
                }
            } catch (Exception ignored) {
            }
        }, "lan-aviso");
        thread.setDaemon(true);
        thread.start();
        return () -> {
            stop[0] = true;
            thread.interrupt();
        };
    }

    /**
     * Abre el servidor local y empieza a anunciar {@code room} en la misma red.
     */
    static LanRoom open(RoomHost room) throws IOException {
        LanHost info = LanHost.open(0);
        room.token = info.token();
        room.listed = false;
        room.customId = null;
        Closeable closer = broadcastLoop(info.id(), info.port(), new Announcer() {
            @Override
            public String name() {
                return room.roomName == null ? "" : room.roomName;
            }

            @Override
            public int players() {
                // Reported as 1 while room.roomState is null.
                return room.roomState == null ? 1 : room.roomState.players.size();
            }

            @Override
            public int capacity() {
                return room.maxPlayers;
            }

            @Override
            public boolean hasPassword() {
                // "clave" is sent as 1 exactly when password2 is set.
                return room.password2 != null;
            }
        });
        return new LanRoom(info, closer);
    }

    /** Direcciones a las que mandar el aviso para que lo vea cualquier par. */
    private static Set<InetAddress> broadcastAddresses() {
        // LinkedHashSet drops duplicates and keeps insertion order.
        Set<InetAddress> targets = new LinkedHashSet<>();
        // Las difusiones por interfaz.
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    if (address.getBroadcast() != null) {
                        targets.add(address.getBroadcast());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Dirección amplia.
        try {
            targets.add(InetAddress.getByName("255.255.255.255"));
        } catch (Exception ignored) {
        }
        // Y el bucle local, para procesos de la misma máquina.
        try {
            targets.add(InetAddress.getByName("127.0.0.1"));
        } catch (Exception ignored) {
        }
        return targets;
    }

    /**
     * Las IPv4 locales, para que el anfitrión se dé como dirección. Primero la que
     * se usaría para salir (un "connect" UDP no manda nada, solo pide qué origen
     * pondría el SO); detrás, las interfaces físicas y al final las que parecen
     * virtuales.
     */
    static List<String> localAddresses() {
        String outbound = null;
        try (DatagramSocket probe = new DatagramSocket()) {
            // This only asks for a route; the target never receives anything. A wildcard or
            // loopback answer is discarded.
            probe.connect(InetAddress.getByName("192.0.2.1"), 9);
            InetAddress local = probe.getLocalAddress();
            if (local instanceof Inet4Address && !local.isAnyLocalAddress()
                    && !local.isLoopbackAddress()) {
                outbound = local.getHostAddress();
            }
        } catch (Exception ignored) {
        }
        // Las demás interfaces con red, separando las que parecen virtuales de las
        // físicas: así la física sale primero y la virtual queda al final.
        List<String> physical = new ArrayList<>();
        List<String> virtual = new ArrayList<>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) {
                    continue;
                }
                // Lowercased with Locale.ROOT so the substring test does not depend on the default
                // locale.
                String name = (iface.getName() + " " + iface.getDisplayName()).toLowerCase(Locale.ROOT);
                boolean isVirtual = iface.isVirtual()
                        || name.matches(".*(virtual|vethernet|hyper-v|wsl|docker|vmware|vbox|loopback|tap-|tun|vpn|warp|bluetooth).*");
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    InetAddress inet = address.getAddress();
                    // IPv6 and link-local addresses are never offered.
                    if (!(inet instanceof Inet4Address) || inet.isLinkLocalAddress()) {
                        continue;
                    }
                    (isVirtual ? virtual : physical).add(inet.getHostAddress());
                }
            }
        } catch (Exception ignored) {
        }
        List<String> result = new ArrayList<>();
        if (outbound != null) {
            result.add(outbound);
        }
        for (String ip : physical) {
            // Each address is kept once, in its first position, so the outbound address is not
            // repeated among the physical ones.
            if (!result.contains(ip)) {
                result.add(ip);
            }
        }
        for (String ip : virtual) {
            if (!result.contains(ip)) {
                result.add(ip);
            }
        }
        return result;
    }

    /** Un aviso UDP en marcha: el servidor propio más lo que hay que cerrar para cortarlo. */
    static final class LanRoom implements Closeable {
        final LanHost info;
        private final Closeable closer;

        LanRoom(LanHost info, Closeable closer) {
            this.info = info;
            this.closer = closer;
        }

        /** La dirección por la que me llaman: la primera interfaz, más el puerto. */
        String address() {
            // Recomputed on every call. With no usable address, it falls back to 127.0.0.1.
            List<String> ips = localAddresses();
            return (ips.isEmpty() ? "127.0.0.1" : ips.get(0)) + ":" + info.port();
        }

        @Override
        public void close() {
            // An IOException here is ignored so that the server is always closed.
            try {
                closer.close();
            } catch (IOException ignored) {
            }
            info.close();
        }
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Quotes and backslashes are escaped, and control characters become spaces. So a"b
            // goes out as "a\"b", and no newline can enter the packet.
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** Pares vivos, ordenados por nombre para que el menú sea estable. */
    List<LanPeer> livePeers() {
        long now = System.currentTimeMillis();
        List<LanPeer> out = new ArrayList<>();
        for (LanPeer peer : peers.values()) {
            // Filtered again here because the map is swept only by the listener thread between
            // receives.
            if (now - peer.lastSeen <= PEER_TIMEOUT_MS) {
                out.add(peer);
            }
        }
        out.sort((a, b) -> {
            // Sorted by case-insensitive name first, then by host plus port as text, so peers with
            // equal names keep a fixed order.
            int byName = a.name.compareToIgnoreCase(b.name);
            return byName != 0 ? byName : (a.host + a.port).compareTo(b.host + b.port);
        });
        return out;
    }

    @Override
    public void close() {
        // Set before the socket is closed, so the exception this causes in receive is seen as a
        // shutdown and ends the loop.
        closed = true;
        ImageSupport.setLanActive(false);
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
