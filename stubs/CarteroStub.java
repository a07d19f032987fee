/*
 * Sustituto del cartero de internet: el servidor WebSocket que presenta al que entra a una sala
 * con el host (RoomConnection del lado del host, RoomSocket del lado del que entra; MOTOR_CARTERO
 * o --cartero). Sólo presenta: el partido va después por el cable (WebRTC) entre los dos.
 *   - /host?id=ID&token=T abre una sala (con el id pedido, o uno nuevo si viene vacío) y le
 *     contesta {"t":"abierta","codigo":...};
 *   - /entrar?id=CODIGO conecta al que entra con esa sala: lo que manda le llega al host con su
 *     "par" y su "nombre" (su dirección); lo del host con un "par" le llega a ese, y un
 *     {"t":"rechazo","codigo":C} lo corta con ese código. Una sala que no existe corta con 4004;
 *   - la ficha que manda el host ("ficha") se guarda y se muestra por consola;
 *   - GET /permiso es la página del permiso para abrir salas: una casilla que, marcada, pide
 *     /permiso/nuevo y muestra el permiso que este sustituto da (en #token);
 *   - con la opción --casilla no abre una sala sin un permiso que dio él (en el id de /host, de
 *     un solo uso; la sala sale con un código nuevo): a lo demás contesta 403, lo que el juego
 *     toma por "el servidor pide la casilla". Sin la opción abre cualquier sala.
 * Escucha sólo en 127.0.0.1 (o en una dirección de prueba 10.77.0.x dada como segundo argumento,
 * la de ../shared/netns-run).
 *
 * Uso:  java stubs/CarteroStub.java [PUERTO] [DIRECCION] [--casilla]   (0 = uno libre; imprime la dirección)
 * y el juego apuntando acá:  MOTOR_CARTERO=ws://127.0.0.1:PUERTO/
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarteroStub {

    static final SecureRandom RANDOM = new SecureRandom();
    static final Pattern PAR = Pattern.compile("\"par\"\\s*:\\s*(\\d+)");
    static final Pattern CODE = Pattern.compile("\"codigo\"\\s*:\\s*(\\d+)");
    static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();
    static final AtomicLong NEXT_PEER = new AtomicLong(1);
    /** Los permisos dados por /permiso/nuevo y todavía sin usar. */
    static final Set<String> PERMITS = ConcurrentHashMap.newKeySet();
    static boolean requirePermit;
    static final String PERMIT_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Permiso</title></head>"
            + "<body style=\"margin:0;padding:8px;font:14px sans-serif;background:#f9f9f9\">"
            + "<label><input type=\"checkbox\" id=\"casilla\"> No soy un robot</label>"
            + "<p>Tu permiso para abrir una sala: <span id=\"token\"></span></p>"
            + "<script>document.getElementById('casilla').onchange = function () {"
            + " this.disabled = true;"
            + " fetch('/permiso/nuevo').then(function (r) { return r.text(); })"
            + " .then(function (t) { document.getElementById('token').textContent = t; }); };</script>"
            + "</body></html>";

    static final class Room {
        final String code;
        final Peer host;
        final Map<Long, Peer> guests = new ConcurrentHashMap<>();
        Room(String code, Peer host) { this.code = code; this.host = host; }
    }

    public static void main(String[] args) throws Exception {
        requirePermit = Arrays.asList(args).contains("--casilla");
        args = Arrays.stream(args).filter(a -> !a.equals("--casilla")).toArray(String[]::new);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        if (!address.equals("127.0.0.1") && !address.startsWith("10.77.0.")) {
            System.err.println("sólo 127.0.0.1 o una dirección de prueba 10.77.0.x");
            System.exit(2);
        }
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        System.out.println("cartero en ws://" + address + ":" + server.getLocalPort() + "/");
        if (requirePermit) System.out.println("pide el permiso de la casilla para abrir una sala");
        while (true) {
            Socket socket = server.accept();
            Thread t = new Thread(() -> serve(socket), "cartero");
            t.setDaemon(true);
            t.start();
        }
    }

    static void serve(Socket socket) {
        Peer peer = null;
        try {
            socket.setTcpNoDelay(true);
            String path = accept(socket);
            if (path == null) { socket.close(); return; }
            peer = new Peer(socket);
            if (path.startsWith("/host")) {
                String wanted = param(path, "id");
                String code = !requirePermit && wanted != null && !wanted.isEmpty() ? wanted : randomText(11);
                Room room = new Room(code, peer);
                if (ROOMS.putIfAbsent(code, room) != null) { peer.close(4001); return; }
                System.out.println("sala abierta: " + code);
                peer.send("{\"t\":\"abierta\",\"codigo\":\"" + code + "\"}");
                String text;
                while ((text = peer.read()) != null) fromHost(room, text);
                ROOMS.remove(code, room);
                for (Peer g : room.guests.values()) g.close(4000);
                System.out.println("sala cerrada: " + code);
            } else if (path.startsWith("/entrar")) {
                String code = param(path, "id");
                Room room = code == null ? null : ROOMS.get(code);
                if (room == null) { peer.close(4004); return; }
                long id = NEXT_PEER.getAndIncrement();
                room.guests.put(id, peer);
                String name = socket.getInetAddress().getHostAddress();
                String text;
                while ((text = peer.read()) != null) {
                    if (text.startsWith("{")) room.host.send("{\"par\":" + id + ",\"nombre\":\"" + name + "\"," + text.substring(1));
                }
                room.guests.remove(id);
            } else {
                peer.close(4004);
            }
        } catch (IOException e) {
            if (peer != null) peer.close(1011);
        }
    }

    static void fromHost(Room room, String text) {
        if (text.contains("\"t\":\"ficha\"")) {
            Matcher m = Pattern.compile("\"datos\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
            if (m.find()) System.out.println("ficha de " + room.code + ": " + Base64.getDecoder().decode(m.group(1)).length + " bytes");
            return;
        }
        Matcher m = PAR.matcher(text);
        if (!m.find()) return;
        Peer guest = room.guests.get(Long.parseLong(m.group(1)));
        if (guest == null) return;
        if (text.contains("\"t\":\"rechazo\"")) {
            Matcher c = CODE.matcher(text);
            guest.close(c.find() ? Integer.parseInt(c.group(1)) : 4000);
        } else {
            guest.send(text);
        }
    }

    static String param(String path, String name) {
        int q = path.indexOf('?');
        if (q < 0) return null;
        for (String part : path.substring(q + 1).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    static String randomText(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return sb.toString();
    }

    /** El saludo HTTP: el cambio a WebSocket, o la página del permiso. */
    static String accept(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, tail = 0;
        while (tail != 0x0d0a0d0a && (b = in.read()) >= 0) {
            head.write(b);
            if (head.size() > 16384) return null;
            tail = (tail << 8) | b;
        }
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        String[] request = lines[0].split(" ");
        String key = null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) key = line.substring(colon + 1).trim();
        }
        OutputStream out = socket.getOutputStream();
        if (request.length < 2) return null;
        if (key == null) {
            String permit = request[1].startsWith("/permiso/nuevo") ? randomText(24) : null;
            if (permit != null) {
                // Como el de internet, tarda un poco en dar el permiso (la página muestra que lo pide).
                try { Thread.sleep(600); } catch (InterruptedException ignored) {}
                PERMITS.add(permit);
                System.out.println("permiso dado: " + permit);
            }
            byte[] body = (permit != null ? permit : request[1].startsWith("/permiso") ? PERMIT_PAGE
                    : "no hay nada acá").getBytes(StandardCharsets.UTF_8);
            out.write(((request[1].startsWith("/permiso") ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                    + "\r\nContent-Type: " + (permit != null ? "text/plain" : "text/html") + "; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            return null;
        }
        if (requirePermit && request[1].startsWith("/host")) {
            String permit = param(request[1], "id");
            if (permit == null || !PERMITS.remove(permit)) {
                System.out.println("sala sin permiso: rechazada");
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return null;
            }
        }
        String acceptKey;
        try {
            acceptKey = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + acceptKey + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return request[1];
    }

    /** Una punta conectada. */
    static final class Peer {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        String read() {
            try {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                while (true) {
                    int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
                    int opcode = b0 & 0x0f;
                    long length = b1 & 0x7f;
                    if (length == 126) length = in.readUnsignedShort();
                    else if (length == 127) length = in.readLong();
                    if (length > (1 << 20)) return null;
                    byte[] mask = new byte[4];
                    if ((b1 & 0x80) != 0) in.readFully(mask);
                    byte[] payload = new byte[(int) length];
                    in.readFully(payload);
                    for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
                    if (opcode == 8) return null;
                    if (opcode == 9) { write(10, payload); continue; }
                    if (opcode == 10) continue;
                    message.write(payload);
                    if ((b0 & 0x80) != 0) return message.toString(StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                return null;
            }
        }

        void send(String text) { write(1, text.getBytes(StandardCharsets.UTF_8)); }

        void close(int code) {
            write(8, new byte[]{(byte) (code >> 8), (byte) code});
            try { socket.close(); } catch (IOException ignored) {}
        }

        synchronized void write(int opcode, byte[] payload) {
            try {
                ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 10);
                frame.write(0x80 | opcode);
                if (payload.length < 126) frame.write(payload.length);
                else if (payload.length < 65536) { frame.write(126); frame.write(payload.length >> 8); frame.write(payload.length); }
                else { frame.write(127); for (int i = 7; i >= 0; i--) frame.write((int) ((long) payload.length >> (8 * i))); }
                frame.write(payload);
                out.write(frame.toByteArray());
                out.flush();
            } catch (IOException ignored) {}
        }
    }
}
