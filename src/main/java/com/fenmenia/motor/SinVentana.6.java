/*
 * Runs headless checks that each print their results and then end the process with exit code 0 or
 * 1. One check probes the packaged libraries and decodes sample images. Another replays a recorded
 * .hbr2 match to see whether it reproduces. A third measures the length of audio files. The
 * remaining helpers log weather and training checks, draw one weather frame into an image, copy
 * its pixels, and turn a position difference into direction key bits.
 */
package com.fenmenia.motor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Verificaciones que se corren sin abrir ninguna ventana.
 */
public final class SinVentana {

    /**
     * Dice qué librerías hay en el paquete y, además, intenta leer con {@code ImageIO}
     * cada imagen pasada desde el segundo argumento.
     */
    private static void checkLibraries(String[] imagenes) throws Exception {
        // Each row pairs a readable label with a fully qualified class name whose presence stands
        // for that library.
        String[][] libs = {
                {"WebRTC (hablar con una sala)", "dev.onvoid.webrtc.PeerConnectionFactory"},
                {"JOrbis (audio en OGG)", "com.jcraft.jorbis.Info"},
                {"JOgg (audio en OGG)", "com.jcraft.jogg.SyncState"},
                {"JLayer (audio en MP3)", "javazoom.jl.decoder.Bitstream"},
                {"el lector de WebP", "com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi"},
                {"el lector de WebP (su base)", "com.twelvemonkeys.imageio.ImageReaderBase"},
                {"el lector de WebP (los datos)", "com.twelvemonkeys.imageio.metadata.Directory"},
                {"el lector de WebP (lo común)", "com.twelvemonkeys.lang.Validate"},
                {"el lector de WebP (la entrada)", "com.twelvemonkeys.io.enc.Decoder"},
                {"el lector de WebP (la imagen)", "com.twelvemonkeys.image.ImageUtil"},
                {"SWT (la casilla de HaxBall adentro de la ventana)", "org.eclipse.swt.browser.Browser"},
                {"SWT (su puente con las ventanas de Java)", "org.eclipse.swt.awt.SWT_AWT"},
                {"Jamepad (los mandos)", "com.studiohartman.jamepad.ControllerManager"},
                {"el cargador de la parte nativa de Jamepad", "com.badlogic.gdx.utils.SharedLibraryLoader"}
        };
        ClassLoader cl = SinVentana.class.getClassLoader();
        boolean bien = true;
        for (String[] t : libs) {
            boolean ok;
            try {
                // Passing false means the class is loaded but not initialized, so its static
                // initializers do not run during the probe. Throwable is caught because a missing
                // dependency can show up as a linkage error as well as ClassNotFoundException.
                Class.forName(t[1], false, cl);
                ok = true;
            } catch (Throwable e) {
                ok = false;
            }
            System.out.println((ok ? "LIBRERIA ok: " : "LIBRERIA FALTA: ") + t[0]);
            // A single failure makes the whole check fail, but the loop keeps going so that every
            // library is reported.
            bien &= ok;
        }
        // The Windows native part is looked up as a classpath resource, not as a class.
        if (cl.getResource("webrtc-java-windows-x86_64.dll") == null) {
            System.out.println("LIBRERIA FALTA: WebRTC (la parte de Windows)");
            bien = false;
        } else {
            System.out.println("LIBRERIA ok: WebRTC (la parte de Windows)");
        }
        // This only passes if a WebP reader is registered with ImageIO, which the class probes
        // above cannot show.
        if (!ImageIO.getImageReadersByFormatName("webp").hasNext()) {
            System.out.println("LIBRERIA FALTA: Java ya sabe leer WebP");
            bien = false;
        } else {
            System.out.println("LIBRERIA ok: Java ya sabe leer WebP");
        }
        // Index 0 is skipped, so the images start at the second argument.
        for (int i = 1; i < imagenes.length; i++) {
            String nombre = new File(imagenes[i]).getName();
            try (ImageInputStream in = ImageIO.createImageInputStream(new File(imagenes[i]))) {
                // createImageInputStream can return null when no stream can be made for the file,
                // and that case is reported like a file no reader accepts.
                Iterator<ImageReader> lectores = in == null ? null : ImageIO.getImageReaders(in);
                if (lectores == null || !lectores.hasNext()) {
                    System.out.println("IMAGEN ROTA: " + nombre + " (nadie la sabe leer)");
                    bien = false;
                } else {
                    ImageReader r = lectores.next();
                    r.setInput(in);
                    // Only the first image in the file (index 0) is decoded, using the first
                    // matching reader.
                    BufferedImage img = r.read(0);
                    System.out.println("IMAGEN " + r.getFormatName().toUpperCase(Locale.ROOT)
                            + ": " + img.getWidth() + "x" + img.getHeight() + " · " + nombre);
                    r.dispose();
                }
            } catch (Throwable e) {
                System.out.println("IMAGEN ROTA: " + nombre + " (" + e + ")");
                bien = false;
            }
        }
        System.out.println(bien ? "LIBRERIAS BIEN" : "LIBRERIAS MAL");
        System.exit(bien ? 0 : 1);
    }

    /**
     * Rejuega un {@code .hbr2} sin abrir ninguna ventana: carga el estado guardado, vuelve
     * a aplicar las acciones, avanza los mismos cuadros y compara los goles y las sumas
     * con los grabados.
     */
    private static void verifyReplay(String archivo) throws Exception {
        byte[] datos = Files.readAllBytes(Paths.get(archivo));
        ByteReader r = new ByteReader(datos);
        // The header is 4 ASCII magic bytes, then a version long and the recorded frame count.
        // Everything after it is zlib-compressed.
        String magia = new String(r.readBytes(4), StandardCharsets.US_ASCII);
        long version = r.readLong();
        long cuadrosGrabados = r.readLong();
        ByteReader perif = new ByteReader(ZlibCodec.inflate(r.readRest()));
        int nGoles = perif.readInt();
        List<String> golesGrabados = new ArrayList<>();
        long t = 0;
        // Goal times are stored as deltas. For example, varints 120 then 30 give goals at frames
        // 120 and 150, each kept as "frame:text" so it can be compared with the replayed list.
        for (int i = 0; i < nGoles; i++) {
            t += perif.readVarInt();
            golesGrabados.add(t + ":" + perif.readString());
        }
        // The state is read from the same reader right after the goals, so whatever is left in
        // perif is the action stream.
        GameFrame game = GameFrame.read(perif);
        List<String> golesRejugados = new ArrayList<>();
        // One-element arrays let the anonymous listeners change the counters even though local
        // variables they capture must be effectively final.
        long[] cuadro = {0};
        game.setListener(new Match.Listener() {
            @Override public void onGoal(Team equipo) {
                // The opponent's id is recorded here, in the same "frame:id" shape as the stored
                // goals, because the final equals check compares the two lists string by string.
                golesRejugados.add(cuadro[0] + ":" + equipo.opponent().id);
            }
        });
        int[] suma = {0, 0};
        Action.ActionSink espejoDeSuma = new Action.ActionSink() {
            @Override public void onCheck(boolean bien) {
                if (bien) suma[0]++; else suma[1]++;
            }
        };
        // Cuántas acciones hubo de cada tipo.
        int[] tipoHist = new int[24];
        // Types outside 0..23 still count in acciones but are left out of the histogram.
        final int MAX_TIPO = 24;
        int acciones = 0;
        // The room, court, player count and match presence are taken before any action runs, so
        // the report shows the starting state.
        String sala = game.roomName;
        String cancha = game.court.name;
        int enCancha = game.players.size();
        boolean tenia = game.match != null;
        while (perif.remaining() > 0) {
            int dt = perif.readVarInt();
            // Each record first steps dt frames, then applies the action, so every action lands on
            // the same frame as when it was recorded.
            for (int i = 0; i < dt; i++) { game.step(); cuadro[0]++; }
            int id = perif.readInt();
            Action a = Action.read(perif);
            // The id read just before the action becomes its target.
            a.target = id;
            a.applyWith(game, espejoDeSuma);
            acciones++;
            int t3 = a.type;
            if (t3 >= 0 && t3 < MAX_TIPO) tipoHist[t3]++;
        }
        // This runs the frames left after the last action. If the replay has already gone past the
        // recorded count, nothing runs here and the frame check below fails.
        while (cuadro[0] < cuadrosGrabados) { game.step(); cuadro[0]++; }

        System.out.println("REPETICION: " + magia + " versión " + version
                + " · " + cuadrosGrabados + " cuadros (" + String.format(Locale.ROOT, "%.1f", cuadrosGrabados / 60.0)
                + " s) · " + datos.length + " bytes");
        System.out.println("  sala «" + sala + "» · cancha «" + cancha + "» · "
                + enCancha + " adentro al empezar · " + (tenia ? "con partido" : "sin partido"));
        System.out.println("  acciones: " + acciones + " (teclas " + tipoHist[3]
                + " · chat " + tipoHist[4] + " · entra " + tipoHist[5]
                + " · sale " + tipoHist[6] + " · arrancar "
                + tipoHist[7] + " · parar " + tipoHist[8]
                + " · sumas " + tipoHist[2] + " · pings " + tipoHist[17] + ")");
        System.out.println("  goles anotados: " + golesGrabados + " · goles al rejugarla: " + golesRejugados);
        Match m = game.match;
        System.out.println("  al final: " + game.players.size() + " adentro · "
                + (m == null ? "sin partido" : ("marcador " + m.blueGoals + "-" + m.redGoals)));
        System.out.println("SUMAS AL REJUGARLA: " + suma[0] + " bien, " + suma[1] + " mal");

        // A replay passes only if the magic and version match, no check reported a mismatch, the
        // goals match in both order and frame, and exactly the recorded number of frames ran.
        boolean bien = "HBR2".equals(magia) && version == 3 && suma[1] == 0
                && golesGrabados.equals(golesRejugados) && cuadro[0] == cuadrosGrabados;
        System.out.println(bien ? "REPETICION BIEN" : "REPETICION MAL");
        System.exit(bien ? 0 : 1);
    }

    /**
     * Mide la duración de cada audio pasado desde el segundo argumento y dice cuál no se
     * pudo leer; el formato se adivina por los primeros bytes.
     */
    private static void checkAudioFiles(String[] archivos) throws Exception {
        boolean bien = true;
        for (int i = 1; i < archivos.length; i++) {
            try {
                byte[] datos = Files.readAllBytes(Paths.get(archivos[i]));
                // The format is guessed from the first two bytes: "Og" gives OGG, "RI" gives WAV,
                // and anything else, including files of 4 bytes or fewer, gives MP3. This label is
                // only printed; SoundEngine.durationSeconds receives the raw bytes.
                String formato = datos.length > 4 && datos[0] == 'O' && datos[1] == 'g' ? "OGG"
                        : datos.length > 4 && datos[0] == 'R' && datos[1] == 'I' ? "WAV" : "MP3";
                System.out.println("AUDIO " + formato + ": " + String.format(Locale.ROOT,
                                "%.2f", SoundEngine.durationSeconds(datos)) + " s · "
                        + new File(archivos[i]).getName());
            } catch (Throwable e) {
                System.out.println("AUDIO ROTO: " + new File(archivos[i]).getName() + " (" + e + ")");
                bien = false;
            }
        }
        System.exit(bien ? 0 : 1);
    }

    /** Imprime el resultado de una verificación del clima y lo devuelve. */
    private static boolean logClimaStatus(boolean ok, String mensaje) {
        System.out.println((ok ? "CLIMA ok: " : "CLIMA MAL: ") + mensaje);
        // Returning ok lets callers fold several checks into one result.
        return ok;
    }

    /** Pinta el fondo y deja que el clima dibuje un cuadro dentro del recorte; con
     *  {@code aPixeles} le pasa además los píxeles de la imagen. */
    private static void renderFrame(BufferedImage img, WeatherCatalog clima, int x, int y, int ancho, int alto, double tiempo, boolean aPixeles) {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3E7D3A));
        // The whole image is filled before the clip is set, so the area outside the clip keeps the
        // background.
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setClip(x, y, ancho, alto);
        // The cast assumes an int-backed raster, so the image must use one of the int pixel types.
        int[] buf = aPixeles
                ? ((DataBufferInt) img.getRaster().getDataBuffer()).getData() : null;
        // The image width and height are passed along so the renderer can index buf as rows of
        // pixels.
        clima.render(g, x, y, ancho, alto, tiempo, 0.0, 1.0, 0.016666666666666666, buf, img.getWidth(), img.getHeight());
        g.dispose();
    }

    private static int[] getPixels(BufferedImage img) {
        // The backing array is cloned so that later drawing into the same image does not change
        // this snapshot.
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData().clone();
    }

    /** Imprime el resultado de una verificación del entrenamiento y lo devuelve. */
    private static boolean logEntrenamientoStatus(boolean ok, String mensaje) {
        System.out.println((ok ? "ENTRENAMIENTO ok: " : "ENTRENAMIENTO MAL: ") + mensaje);
        return ok;
    }

    /**
     * Bits de dirección para ir de {@code desde} hacia {@code hasta}: 8 o 4 según x,
     * 2 o 1 según y; las diferencias de hasta 2 no cuentan.
     */
    private static int keysToward(Body desde, Body hasta) {
        int teclas = 0;
        // Differences within ±2 count as already aligned. For example, going from (0,0) to (5,-3)
        // gives 8 for x, then adds 1 for y, for a result of 9.
        if (hasta.x - desde.x > 2.0) {
            teclas = 8;
        } else if (hasta.x - desde.x < -2.0) {
            teclas = 4;
        }
        if (hasta.y - desde.y > 2.0) {
            return teclas | 2;
        }
        if (hasta.y - desde.y < -2.0) {
            return teclas | 1;
        }
        return teclas;
    }
}
