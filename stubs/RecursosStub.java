/*
 * Sustituto del sitio de donde el descargador de recursos del juego (el que lee MOTOR_RECURSOS)
 * baja banderas, texturas y sonidos. Sirve, sólo en 127.0.0.1, lo que ese descargador lee, todo
 * hecho acá al arrancar:
 *   /play                   la página del juego, con el <iframe> que apunta a juego/game.html
 *   /juego/game.css         la hoja de estilos con las posiciones de 60 banderas (.f-xx{...})
 *   /juego/images/flags.png la hoja de banderas (16x11 cada una, colores lisos)
 *   /juego/res.dat          un zip con images/{grass,concrete,concrete2,typing}.png y
 *                           sounds/{chat,highlight,kick,goal,join,leave}.wav y sounds/crowd.ogg
 * Los sonidos son tonos cortos en WAV; crowd.ogg también lleva un WAV (el motor reconoce el
 * formato por su firma, no por el nombre).
 *
 * Uso:  java stubs/RecursosStub.java [PUERTO]      (0 = uno libre; imprime la dirección)
 * y el juego apuntando acá:  MOTOR_RECURSOS=http://127.0.0.1:PUERTO/
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class RecursosStub {

    static final String[] CODES = {
            "ar", "br", "py", "uy", "cl", "bo", "pe", "ec", "co", "ve",
            "mx", "us", "ca", "es", "pt", "fr", "it", "de", "gb", "nl",
            "be", "ch", "at", "pl", "cz", "se", "no", "dk", "fi", "ie",
            "gr", "tr", "ru", "ua", "ro", "hu", "hr", "rs", "jp", "kr",
            "cn", "in", "au", "nz", "za", "ng", "eg", "ma", "sn", "gh",
            "cr", "pa", "cu", "do", "gt", "hn", "sv", "ni", "il", "sa"};

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        Map<String, byte[]> files = new HashMap<>();
        files.put("/play", ("<!DOCTYPE html><html><body>"
                + "<iframe src=\"juego/game.html\"></iframe></body></html>").getBytes(StandardCharsets.UTF_8));
        StringBuilder css = new StringBuilder("body{margin:0}\n");
        BufferedImage sheet = new BufferedImage(10 * 16, 19 * 11, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < CODES.length; i++) {
            int x = (i % 10) * 16, y = (i / 10) * 11;
            g.setColor(Color.getHSBColor(i / (float) CODES.length, 0.8f, 0.9f));
            g.fillRect(x, y, 16, 11);
            css.append(".f-").append(CODES[i]).append("{background-position:-")
                    .append(x).append("px -").append(y).append("px}\n");
        }
        // la bandera para códigos desconocidos: columna 5, fila 18
        g.setColor(Color.GRAY);
        g.fillRect(5 * 16, 18 * 11, 16, 11);
        g.dispose();
        files.put("/juego/game.css", css.toString().getBytes(StandardCharsets.UTF_8));
        files.put("/juego/images/flags.png", png(sheet));

        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            put(zip, "images/grass.png", png(texture(new Color(0x4A8A3A), 1)));
            put(zip, "images/concrete.png", png(texture(new Color(0x8A8A8A), 2)));
            put(zip, "images/concrete2.png", png(texture(new Color(0x6E6E6E), 3)));
            put(zip, "images/typing.png", png(texture(Color.WHITE, 4)));
            String[] sounds = {"chat.wav", "highlight.wav", "kick.wav", "goal.wav", "join.wav", "leave.wav"};
            for (int i = 0; i < sounds.length; i++) put(zip, "sounds/" + sounds[i], tone(440 + 110 * i, 0.15));
            put(zip, "sounds/crowd.ogg", tone(200, 0.5));
        }
        files.put("/juego/res.dat", zipBytes.toByteArray());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Un cuadrado de 32x32 del color dado, con algo de granulado. */
    static BufferedImage texture(Color base, long seed) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                int d = random.nextInt(21) - 10;
                image.setRGB(x, y, new Color(clamp(base.getRed() + d), clamp(base.getGreen() + d),
                        clamp(base.getBlue() + d)).getRGB());
            }
        return image;
    }

    static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Un tono senoidal en WAV mono de 16 bits a 22050 Hz. */
    static byte[] tone(double hz, double seconds) throws Exception {
        int rate = 22050, frames = (int) (rate * seconds);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            int s = (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000);
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}
