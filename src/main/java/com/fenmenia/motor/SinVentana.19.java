/*
 * Runs the engine without a window in two modes: an offline scenario that plays a short scripted
 * match and saves one rendered frame as a PNG, and a live session that joins a room as a guest and
 * reports on it for a fixed time. renderScenario builds a Match, advances it, then configures a
 * MatchRenderer from comma-separated options before drawing into a 1280×720 image. runSession
 * parses flags, joins through RemoteRoom, polls every 16 ms until a deadline or until it is
 * removed, and finishes by optionally saving a snapshot and a replay before exiting with a status
 * code.
 */
package com.fenmenia.motor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Pruebas del motor sin ventana: arma partidos o entra a salas, y guarda lo que dibuja
 * el motor en archivos PNG.
 */
public final class SinVentana {

    /** Si el color es casi blanco: los tres canales por encima de 185. */
    private static boolean isNearWhite(int rgb) {
        // The shift binds tighter than the mask, so the three terms are red, green and blue. For
        // example 0xC0C0C0 has 192 in every channel and counts as near white, while a channel of
        // exactly 185 (0xB9) makes it false because the test is strictly greater.
        return (rgb >> 16 & 0xff) > 185 && (rgb >> 8 & 0xff) > 185 && (rgb & 0xff) > 185;
    }

    /**
     * Cuenta los píxeles en que algún canal difiere en más de {@code tolerance}. Se recorre
     * el tamaño de la primera imagen.
     */
    private static int countDifferentPixels(BufferedImage first, BufferedImage second, int tolerance) {
        // Both images are read at the same coordinates, so the second must be at least as large as
        // the first or getRGB throws for coordinates out of range.
        int count = 0;
        for (int y = 0; y < first.getHeight(); y++)
            for (int x = 0; x < first.getWidth(); x++) {
                int p = first.getRGB(x, y);
                int q = second.getRGB(x, y);
                // A pixel counts once if any single channel is off by more than the tolerance;
                // with tolerance 5, 0x102030 against 0x10202A differs by 6 in blue and is counted.
                if (Math.abs((p >> 16 & 0xff) - (q >> 16 & 0xff)) > tolerance
                        || Math.abs((p >> 8 & 0xff) - (q >> 8 & 0xff)) > tolerance
                        || Math.abs((p & 0xff) - (q & 0xff)) > tolerance) {
                    count++;
                }
            }
        return count;
    }

    /**
     * Corre un partido de prueba {@code steps} pasos y guarda la foto en {@code outPath};
     * {@code rest} trae las opciones separadas por comas.
     */
    private static void renderScenario(String fieldPath, String outPath, int steps, String rest)
            throws Exception {
        // The match is set up on the loaded field only after both players are added, so setup sees
        // the full roster.
        Stadium field = loadField(fieldPath);
        Match match  = new Match();
        Player ours  = new Player("Vos",   Team.ROJO);
        Player bot   = new Player("Rival", Team.AZUL);
        match.players.add(ours);
        match.players.add(bot);
        match.setup(field);

        // Our player gets input 24 on steps 0, 12, 24 and so on, and 8 on every other step; the
        // rival gets 5 for the first 40 steps and 0 afterwards, so both move the same way on every
        // run.
        for (int i = 0; i < steps; i++) {
            ours.setMoveInput(i % 12 == 0 ? 24 : 8);
            bot.setMoveInput(i < 40 ? 5 : 0);
            match.tick();
        }
        // Simular estados del partido para probar la "foto" de cada momento
        if (rest.contains("pausa")) match.countdown = 120;          // PAUSA
        else if (rest.contains("volviendo")) match.countdown = 60;  // volviendo al juego

        // TYPE_INT_RGB has no alpha, so the saved PNG is opaque and getRGB returns fully opaque
        // colors.
        BufferedImage buf = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = buf.createGraphics();
        MatchRenderer r = new MatchRenderer();
        // The renderer's assets are set before any option reads or replaces its parts, so each
        // option below only overrides one piece.
        r.assets = HaxballAssets.create();
        // Comprobar el modo dinámico
        if (rest.contains("dinamica")) r.dynamicMode = -1;
        // Comprobar el modo liviano.
        if (rest.contains("liviano")) r.lowPerformance = true;
        // Comprobar el dibujo sin suavizado.
        if (rest.contains("sinsuavizar")) r.smoothing = false;
        // El encabezado, con el marcador 3-3 y 180 s de juego.
        if (rest.contains("encabezado")) {
            r.header = new UiPainter();
            match.blueGoals = 3; match.redGoals = 3;
            match.elapsedTime = 180;
        }
        // Comprobar una cancha distinta a la del partido, sin reiniciarlo:
        // "estadio=SuCancha" arma esa y la dibuja.
        String showStadium = null;
        // Every comma-separated item is checked, and when several start with "estadio=" the last
        // one wins.
        for (String arg : rest.split(",")) if (arg.startsWith("estadio=")) showStadium = arg.substring("estadio=".length());
        if (showStadium != null) {
            PitchRenderer overlay = new PitchRenderer();
            overlay.mapKey = showStadium;
            // The overlay is installed even when buildPitch returns null; the message only reports
            // whether the pitch could be built against the loaded field.
            System.out.println("cancha elegida «" + showStadium + "»: "
                + (overlay.buildPitch(showStadium, field) != null ? "armada"
                    : "NO se pudo armar (no es una cancha nuestra, o esa imagen no está)"));
            r.pitch = overlay;
        }
        // Comprobar otra pelota: "pelota=ruta.png" la dibuja con esa imagen.
        for (String arg : rest.split(","))
            if (arg.startsWith("pelota=")) {
                BallDrawer ball = new BallDrawer(null);
                // The image path is the text after "pelota="; each later "pelota=" item replaces
                // the previous drawer, and the image is set with a factor of 0.5.
                ball.setImage(ImageIO.read(new File(arg.substring("pelota=".length()))), 0.5);
                r.ball = ball;
            }
        // La hinchada: "hinchada=SetNombre" la prende con ese set de camisetas.
        for (String arg : rest.split(","))
            if (arg.startsWith("hinchada=")) {
                // Turning the crowd on sets a fixed step of 1/60 and two rows, and clears the
                // footer so the crowd drawing is not labeled.
                r.crowd.enabled = true; r.crowd.timeStep = 1 / 60.0; r.crowd.rows = 2;
                r.showCrowd = true;
                r.crowd.shirtSet = arg.substring("hinchada=".length());
                r.footer   = "";
            }
        // Sin hinchada, el pie dice el nombre de la cancha y los pasos.
        if (r.crowd.shirtSet == null || r.crowd.shirtSet.isEmpty())
            r.footer = field.name + " \u00b7 " + steps + " pasos";

        // Con hinchada se dibujan unos cuadros antes de la foto, con una espera en el medio.
        if (!r.crowd.shirtSet.isEmpty()) {
            for (int f = 0; f < 5; f++) r.draw(g, buf.getWidth(), buf.getHeight(), match, 0);
            Thread.sleep(300);
            for (int f = 0; f < 10; f++) r.draw(g, buf.getWidth(), buf.getHeight(), match, 0);
        }
        r.draw(g, buf.getWidth(), buf.getHeight(), match, 0);
        g.dispose();
        // The PNG is written before the color check, so the file exists even when the check below
        // reports a single color.
        ImageIO.write(buf, "png", new File(outPath));

        // Verificar que hay colores variados (no una pantalla negra)
        Set<Integer> colors = new HashSet<>();
        for (int y = 0; y < buf.getHeight(); y++)
            for (int x = 0; x < buf.getWidth(); x++) colors.add(buf.getRGB(x, y));

        // The count of distinct colors is only printed; a value of 1 would mean a flat screen, but
        // nothing stops or fails on it.
        System.out.println("colores distintos: " + colors.size());
        Body ballBody = match.getBall();
        System.out.println("foto: " + outPath + " · pelota en " + ballBody.x + ", " + ballBody.y
            + " · estado " + match.state + " · " + match.blueGoals + "-" + match.redGoals);
    }

    /**
     * Entra a una sala de verdad como invitado, sin ventana, y cuenta cuántos cuadros
     * avanza la sala mientras se está adentro.
     */
    private static void runSession(String[] args) throws Exception {
        // args[0] is not read here, and args[1] is the room, either a bare code or a full link.
        String room = args[1];
        // Aceptar el enlace entero: "https://salas.example/?c=CODIGO&p=..." se queda con CODIGO.
        int ci = room.indexOf("c=");
        // A link containing "c=ABC&p=1" becomes "ABC": everything after the first "c=" is kept,
        // then cut at the next '&'. A bare code without '/' is left untouched.
        if (room.contains("/") && ci >= 0) {
            room = room.substring(ci + "c=".length());
            int amp = room.indexOf('&');
            if (amp >= 0) room = room.substring(0, amp);
        }
        RemoteRoom r = new RemoteRoom();
        int seconds = 8;
        int pauseAt = -1;            // "--pausar 5" → aprieta la P a los 5 s
        int stadiumsEvery = -1;      // "--mandar-canchas 20" → empieza a mandar canchas a los 20 s
        boolean noId = false;        // "--sin-llave" → entra sin llave
        boolean playMode = false;    // "--jugar" → aprieta las flechas como un jugador
        String sendStatePath = null;
        String chatAfter = null;
        String snapshotPath = null;
        String comparePath = null;
        String recordPath = null;
        SoundEngine sound = new SoundEngine(true);
        r.sound = sound;
        // Options start at index 2; a flag that takes a value also advances i past it. A missing
        // final value reads as "", which makes Integer.parseInt throw for numeric flags, and
        // unknown flags are ignored.
        for (int i = 2; i < args.length; i++) {
            String k = args[i];
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (k) {
                case "--nick"     -> { r.nick = v; i++; }
                case "--pais"     -> { r.country = v; i++; }
                case "--clave"    -> { r.password = v; i++; }
                case "--segundos" -> { seconds = Integer.parseInt(v); i++; }
                case "--cartero"  -> { r.relay = v; i++; }
                // The value "nada" clears the origin to null instead of setting it.
                case "--origen"   -> { r.origin = "nada".equals(v) ? null : v; i++; }
                case "--estado"   -> { sendStatePath = v; i++; }
                case "--decir"    -> { chatAfter = v; i++; }
                case "--foto"     -> { snapshotPath = v; i++; }
                case "--pausar"   -> { pauseAt = Integer.parseInt(v); i++; }
                case "--comparar-canchas" -> { comparePath = v; i++; }
                case "--mandar-canchas"   -> { stadiumsEvery = Integer.parseInt(v); i++; }
                case "--sin-llave"        -> noId = true;
                case "--jugar"            -> playMode = true;
                case "--grabar"           -> { recordPath = v; i++; }
            }
        }
        // El nick también puede venir de la variable de entorno MOTOR_NICK.
        String eN = System.getenv("MOTOR_NICK");
        // This check runs after the flag loop, so a non-empty MOTOR_NICK overrides "--nick"
        // whatever their order.
        if (eN != null && !eN.isEmpty()) {
            r.nick = eN;
        }

        // Sin "--sin-llave" se entra firmando con la llave de identidad.
        if (!noId) r.signer = IdentityKey.loadDefault();

        // Routing the room's log lines to standard output keeps them interleaved with this
        // method's own reports.
        r.logSink = System.out::println;
        System.out.println("entrando a la sala " + room + " como «" + r.nick + "»"
            + (r.signer == null ? " (sin llave)" : " · auth " + r.signer.getPublicKeyX()));
        r.startHandshake(room);

        // If the join does not complete within the 40_000 limit, the reason is printed, the room
        // is shut down and the process exits with status 1.
        if (!r.awaitJoin(40_000)) {
            System.out.println("NO ENTRÉ: " + r.exitReason);
            r.shutdown();
            System.exit(1);
        }
        // "--estado": se guarda el estado tal como la sala lo mandó al entrar.
        if (sendStatePath != null) Files.write(Paths.get(sendStatePath), r.stateBytes);
        // "--decir": un mensaje al chat apenas se entra.
        if (chatAfter != null) r.sendChat(chatAfter);

        if (recordPath != null)
            System.out.println("  grabando una repetición: " + r.startRecording());

        // The frame counter is sampled right after joining so the final count covers only the time
        // spent inside.
        long baseFrame = r.currentFrame();
        // The 1_000_000_000L literal is a long, so the multiplication is done in long and does not
        // overflow for large second counts.
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        long nextReport = System.nanoTime() + 1_000_000_000L;
        int reports = 0, pausesDone = 0, stadiumsSent = 0;
        // The chat cursor lives in a one-element array so the same value can be handed to
        // messagesSince by reference, and it is shared by the per-second reports and the final
        // flush after the loop.
        long[] chatCursor = {-1};
        // t0 is taken before the album is loaded, so time spent reading stadium files counts
        // toward the pause and send schedules.
        long t0 = System.nanoTime();
        // "--comparar-canchas": las canchas .hbs de esa carpeta, por nombre.
        Map<String, Stadium> album = new LinkedHashMap<>();
        if (comparePath != null)
            try (var s = Files.list(Paths.get(comparePath))) {
                // Sorting the directory listing makes the album order, and therefore the send
                // order, the same on every run; when two files share a stadium name, the later one
                // replaces the value but keeps the first one's position.
                for (Path p : (Iterable<Path>) s.sorted()::iterator)
                    if (p.toString().toLowerCase().endsWith(".hbs")) {
                        Stadium sta = Stadium.fromJson(readTextFile(p.toString()));
                        album.put(sta.name, sta);
                    }
            }
        List<Stadium> toSend = new ArrayList<>(album.values());
        Stadium lastMatched = null;

        // The loop stops at the deadline or as soon as the room state is no longer ADENTRO,
        // polling about every 16 ms.
        while (System.nanoTime() < deadline && r.roomState == RemoteRoom.RoomState.ADENTRO) {
            Thread.sleep(16);
            // "--jugar": cada vuelta se manda una jugada.
            if (playMode) r.enqueueInput(directionFlags(r));
            double secSinceStart = (System.nanoTime() - t0) / 1e9;
            // "--pausar N": a los N segundos se aprieta la P, y 1,5 s después otra vez.
            if (pauseAt >= 0 && (pausesDone == 0 && secSinceStart >= pauseAt
                              || pausesDone == 1 && secSinceStart >= pauseAt + 1.5)) {
                pausesDone++;
                RemoteRoom.Snapshot ps = r.snapshot();
                System.out.println("  aprieto la P (" + (pausesDone == 1 ? "pausa" : "sigue") + ") · "
                    + "la veo " + (ps != null && ps.room.state != null
                                   ? "con la pausa en " + ps.room.state.countdown : "sin partido"));
                r.togglePause();
            }
            // Cuando la sala cambia de cancha, se la compara byte a byte con la del álbum
            // que tiene el mismo nombre.
            Stadium cur = comparePath == null ? null : r.stadium();
            // The comparison uses reference identity, so each stadium object the room reports is
            // compared only once, and the same stadium reported again as a new object is compared
            // again.
            if (cur != null && cur != lastMatched) {
                Stadium source = album.get(cur.name);
                if (source == null) System.out.println("  CANCHA «" + cur.name + "»: no está en " + comparePath + " (no se compara)");
                else {
                    byte[] localBytes = source.toBytes(), hostBytes = cur.toBytes();
                    int firstDiff = -1;
                    // The loop stops at the first mismatch. If a 100-byte local stadium matches
                    // the first 100 bytes of a 120-byte host stadium, firstDiff becomes 100.
                    for (int i = 0; i < Math.min(localBytes.length, hostBytes.length) && firstDiff < 0; i++)
                        if (localBytes[i] != hostBytes[i]) firstDiff = i;
                    // Si una es el comienzo de la otra, difieren donde termina la más corta.
                    if (firstDiff < 0 && localBytes.length != hostBytes.length) firstDiff = Math.min(localBytes.length, hostBytes.length);
                    System.out.println("  CANCHA «" + cur.name + "»: " + (firstDiff < 0
                        ? "ID\u00c9NTICA a la del host (" + localBytes.length + " bytes, c\u00f3digo " + source.checksum() + ")"
                        : "DISTINTA desde el byte " + firstDiff + " (ac\u00e1 " + localBytes.length + " bytes, el host " + hostBytes.length + ")"));
                }
                lastMatched = cur;
            }
            // El muestrario: desde "--mandar-canchas N" segundos, cada 1,5 s le manda a la
            // sala una cancha del álbum.
            if (stadiumsEvery >= 0 && stadiumsSent < toSend.size()
                    && secSinceStart >= stadiumsEvery + stadiumsSent * 1.5) {
                Stadium s = toSend.get(stadiumsSent++);
                System.out.println("  mando la cancha «" + s.name + "» (" + s.toBytes().length + " bytes)");
                r.sendStadium(s);
            }
            if (System.nanoTime() >= nextReport) {
                // The next report time is advanced by exactly one second instead of reset from
                // now, so reports stay on whole-second marks; after a slow pass the missed marks
                // are caught up one per pass.
                nextReport += 1_000_000_000L;
                reports++;
                // A negative latency estimate prints as "?" instead of a number.
                System.out.println("  " + reports + " s · " + r.statusText()
                    + " · ping " + (r.latencyEstimate < 0 ? "?" : String.format("%.0f ms", r.latencyEstimate))
                    + " · acciones " + r.messageCounts[2]
                    + " · sumas " + r.goodSums + " bien, " + r.badSums + " mal");
                // Lo que dijo la sala desde el último informe.
                for (String line : r.messagesSince(chatCursor)) System.out.println("      sala dice: " + line);
            }
        }
        // Survival is read once after the loop, and the snapshot, the summary message and the exit
        // code all depend on this value.
        boolean survived = (r.roomState == RemoteRoom.RoomState.ADENTRO);
        // A last flush prints room messages that arrived after the final report.
        for (String line : r.messagesSince(chatCursor)) System.out.println("      sala dice: " + line);
        // Frames per second at the end divides this count by the requested seconds, not by the
        // measured time inside.
        long frames = r.currentFrame() - baseFrame;
        // "--foto": el motor dibuja el último estado de la sala.
        RemoteRoom.Snapshot snap;
        // A snapshot is drawn only if the session is still inside and the room returns a snapshot;
        // the frame uses the snapshot's fraction, whereas the offline scenario always passes 0.
        if (snapshotPath != null && survived && (snap = r.snapshot()) != null) {
            BufferedImage photo = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = photo.createGraphics();
            MatchRenderer shot = new MatchRenderer();
            shot.localPlayer = r.localPlayer;
            shot.chatLines = r.recentLines(8);
            shot.footer = "la sala de verdad, dibujada por el motor · cuadro " + snap.frame;
            shot.draw(g, photo.getWidth(), photo.getHeight(), snap.room, snap.fraction);
            g.dispose();
            ImageIO.write(photo, "png", new File(snapshotPath));
            System.out.println("foto: " + snapshotPath);
        }
        // "--grabar": se guarda la repetición.
        byte[] replay; if (recordPath != null && (replay = r.stopRecording()) != null) {
            // The replay is written only when recording was requested and stopRecording returns
            // bytes.
            Files.write(Paths.get(recordPath), replay);
            System.out.println("REPETICION GUARDADA: " + recordPath + " (" + replay.length + " bytes)");
        }

        System.out.println("SONIDOS: " + String.join(" ", sound.statsLines()));
        System.out.println("SUMAS: " + r.goodSums + " bien, " + r.badSums + " mal"
            + (r.errorMessage == null ? "" : " (sin copia: " + r.errorMessage + ")"));
        System.out.println(survived
            ? "ADENTRO " + seconds + " s: la sala avanzó " + frames + " cuadros ("
                  + String.format("%.1f", frames / (double) seconds) + " por segundo)"
            : "ME SACARON: " + r.exitReason);
        r.shutdown();
        // The exit status is 0 only when the session stayed inside and no bad sums were counted;
        // leaving the room or any bad sum gives 1.
        System.exit(survived && r.badSums == 0 ? 0 : 1);
    }
}
