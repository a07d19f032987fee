package com.fenmenia.motor;
import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class SinVentana {

    private static final int MAGENTA = 0xFF00FF;
    private SinVentana() {}
    public static void main(String[] args) throws Exception {
        // Every command except comprobacion runs headless. This line comes first because the
        // headless property only takes effect if it is set before anything initializes the AWT
        // toolkit.
        if (args.length < 1 || !"comprobacion".equals(args[0])) System.setProperty("java.awt.headless","true");
        // Each branch also requires a minimum argument count, so a known word with too few
        // arguments falls through to the usage message. For example, "tiro cancha.hbs" has two
        // arguments, fails the three-argument test, and exits with code 2.
        if (args.length >= 3 && "tiro".equals(args[0])) replayState(args[1], args[2]);
        else if (args.length >= 3 && "foto".equals(args[0])) renderScenario(args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 90, args.length > 4 ? args[4] : "");
        else if (args.length >= 2 && "quieto".equals(args[0])) { checkStillFrames(args[1]); checkBounce(args[1]); }
        else if (args.length >= 2 && "entrar".equals(args[0])) runSession(args);
        else if (args.length >= 1 && "crear".equals(args[0])) runHost(args);
        else if (args.length >= 2 && "estado".equals(args[0])) inspectSaved(args[1]);
        else if (args.length >= 2 && "carteles".equals(args[0])) playMatches(args[1], args.length > 2 ? args[2] : null);
        else if (args.length >= 2 && "repeticion".equals(args[0])) verifyReplay(args[1]);
        else if (args.length >= 2 && "audio".equals(args[0])) checkAudioFiles(args);
        else if (args.length >= 1 && "librerias".equals(args[0])) checkLibraries(args);
        else if (args.length >= 1 && "mandos".equals(args[0])) runInputSelfTest();
        else if (args.length >= 1 && "lan".equals(args[0])) runLanTest(args);
        else if (args.length >= 1 && "comprobacion".equals(args[0])) runPageTest(args);
        //  uso: fotos [foto salida.png]
        else if (args.length >= 1 && "fotos".equals(args[0])) runPhotoChecks(args);
        else if (args.length >= 2 && "iconos".equals(args[0])) writeDrawingSheet(args[1]);
        else if (args.length >= 2 && "migol".equals(args[0])) runReplayTest(args[1], args.length > 2 ? args[2] : null);
        else if (args.length >= 2 && "arcos".equals(args[0])) runNetTest(args[1], args.length > 2 ? args[2] : null);
        else if (args.length >= 2 && "hinchada".equals(args[0])) checkStadium(args[1], args.length > 2 ? args[2] : null);
        else if (args.length >= 1 && "pelota3d".equals(args[0])) runBallTest(args.length > 1 ? args[1] : null);
        else if (args.length >= 1 && "clima".equals(args[0])) runClimaCheck(args.length > 1 ? args[1] : null);
        else if (args.length >= 1 && "entrenamiento".equals(args[0])) runTrainingCheck(args.length > 1 ? args[1] : null);
        else if (args.length >= 1 && "ia".equals(args[0])) AiRunner.run(args);
        else if (args.length >= 1 && "avatar".equals(args[0])) testAvatar();
        else if (args.length >= 1 && "idioma".equals(args[0])) testTranslations();
        else if (args.length >= 1 && "presentacion".equals(args[0])) runPresentation(args);
        else if (args.length >= 1 && "portada".equals(args[0])) checkCoverScene(args);
        else if (args.length >= 1 && "mando".equals(args[0])) renderAndCheckScoreboard(args);
        else if (args.length >= 1 && "acomodar".equals(args[0])) LayoutChecker.runChecks(args);
        else if (args.length >= 3 && "marcador".equals(args[0])) renderScoreboard(args);
        else {
            // Exit code 2 marks bad usage, which keeps it distinct from the 1 that the checks
            // return on failure.
            System.err.println("Uso: tiro <cancha.hbs> <escenario.json>  |  foto <cancha.hbs> <salida.png> [pasos]  |  entrar <sala o link> [--nick N] [--segundos S]");
            System.exit(2);
        }
    }
    /** FOTOS: cómo se prepara una foto para el perfil (Mi cuenta) y para el
     *  disco de la cancha. Con "fotos <foto> <salida.png>" además mide una
     *  foto de verdad y guarda una hoja con antes y ahora. Sale con 0 si
     *  todo está bien y con 1 si no. */
    private static void runPhotoChecks(String[] args) throws Exception {
        // A 1000 by 1000 one-pixel checkerboard of white and black averages about 127.5 per
        // channel. Any scaler that averages properly must therefore turn it into a flat gray of
        // 127 or 128, while one that samples shows strong spread.
        int side = 1000;
        BufferedImage photo = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) //damero fino: exige de verdad
            photo.setRGB(x, y, ((x + y) & 1) == 0 ? 0xFFFFFF : 0x000000);
        //control: como lo hacía Mi cuenta y como se hacía en la cancha
        int[] bare = greenRange(clipToCircle(photo, 72), 14);
        // The old ways of cropping serve as the control. greenRange results are read as a low and
        // high pair.
        int[] baseFrame = greenRange(makeCircleMask(photo, 128), 24);
        System.out.println("FOTOS control: como se hacía en Mi cuenta, el damero queda entre " + bare[0] + " y " + bare[1] + " (parejo sería 127 o 128)");
        System.out.println("FOTOS control: como se hacía en la cancha, entre " + baseFrame[0] + " y " + baseFrame[1]);
        // If the old crops did not spread by more than 100, the later range checks could pass for
        // any scaler and would prove nothing.
        boolean ok = logFotosCheck(bare[1] - bare[0] > 100,
            "el control se nota (si no, esta prueba no estaría mirando nada)");

        // The second argument to greenRange grows with the target size: 4 for 20 and 51 for 256. A
        // pass requires the whole low-to-high range to sit within 125 to 130.
        for (int want : new int[]{20, 72, 90, 128, 256}) {
            int[] rg = greenRange(ImageScaler.resize(photo, want, want), want / 5);
            ok &= logFotosCheck(rg[0] >= 125 && rg[1] <= 130,
                "achicado a " + want + ", el damero es un gris parejo (" + rg[0] + " a " + rg[1] + ")");
        }
        //y a lo ancho distinto de a lo alto
        int[] stretched = greenRange(ImageScaler.resize(photo, 90, 300), 10);
        ok &= logFotosCheck(stretched[0] >= 125 && stretched[1] <= 130,
            "también si se achica distinto a lo ancho que a lo alto (" + stretched[0] + " a " + stretched[1] + ")");
        //y una más chica que su lugar se agranda
        BufferedImage up = ImageScaler.resize(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), 72, 72);
        // Only the size is checked here, so upscaling from 40 to 72 must produce a 72 by 72 image
        // without throwing.
        ok &= logFotosCheck(up.getWidth() == 72 && up.getHeight() == 72,
            "una foto más chica que su lugar se agranda sin romperse");

        //el redondel: puntos a medio transparentar en el borde, contra el recorte de antes
        BufferedImage circle = ImageScaler.toCircle(photo, 128, false);
        // Soft edges are pixels whose alpha is strictly between 0 and 255. The new circle must
        // have more than 150 of them, a transparent corner, and an opaque centre, while the old
        // clip must have none.
        int soft = 0;
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
            int alpha = circle.getRGB(x, y) >>> 24;
            if (alpha > 0 && alpha < 255) soft++;
        }
        int softBefore = 0;
        BufferedImage clipped = clipToCircle(photo, 128);
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
            int alpha = clipped.getRGB(x, y) >>> 24;
            if (alpha > 0 && alpha < 255) softBefore++;
        }
        ok &= logFotosCheck(circle.getRGB(0, 0) >>> 24 == 0 && circle.getRGB(64, 64) >>> 24 == 255 && soft > 150 && softBefore == 0,
            "el redondel tiene el borde suavizado (" + soft + " puntos a medio transparentar; recortando como antes, " + softBefore + ")");

        //una foto alta: rojo arriba y abajo, verde en el medio
        BufferedImage tall = new BufferedImage(200, 600, BufferedImage.TYPE_INT_RGB);
        // The green band covers rows 200 to 399, which is exactly the centred 200 by 200 square of
        // this 200 by 600 image.
        for (int y = 0; y < 600; y++) for (int x = 0; x < 200; x++)
            tall.setRGB(x, y, y >= 200 && y < 400 ? 0x00C000 : 0xC00000);
        BufferedImage profile = ImageScaler.toCircleClamped(tall);
        BufferedImage disc = ImageScaler.toCircle(tall, 128, false);
        // A width of 200 together with green at rows 6, 100 and 193 means the profile kept only
        // that central square. The red top and bottom were cut away, not squeezed in.
        boolean centered = isGreenPixel(profile.getRGB(100, 6)) && isGreenPixel(profile.getRGB(100, 100))
            && isGreenPixel(profile.getRGB(100, 193));
        ok &= logFotosCheck(profile.getWidth() == 200 && centered,
            "la de perfil es el cuadrado del centro (lo de arriba y lo de abajo no entran)");
        // The disc squeezes the full 600 rows into 128. Row 8 then falls in the upper red part,
        // about row 37 of the source, and the centre stays green.
        ok &= logFotosCheck(!isGreenPixel(disc.getRGB(64, 8)) && isGreenPixel(disc.getRGB(64, 64)),
            "la del disco va entera, apretada en el cuadrado (como en la extensión)");
        BufferedImage prepared = ImageScaler.toCircleClamped(photo);
        // Together with the 200-wide case above, this shows toCircleClamped keeps smaller sources
        // at their size and caps a 1000-pixel source at 256.
        ok &= logFotosCheck(prepared.getWidth() == 256, "una foto grande se guarda de 256, no entera");

        //dibujada a 72 con la pantalla agrandada: mide el ancho y el gris
        for (double scale : new double[]{1.0, 1.25, 1.5}) {
            BufferedImage canvas = new BufferedImage(240, 240, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = canvas.createGraphics();
            g.scale(scale, scale);
            ImageScaler.drawScaled(g, prepared, 8, 8, 72);
            g.dispose();
            int left = 999, right = -1;
            for (int x = 0; x < 240; x++) {
                // The photo is drawn at logical position 8,8 with size 72, so logical row 44
                // passes through its middle. The scan finds the leftmost and rightmost pixels with
                // alpha above 128 on that device row.
                if (canvas.getRGB(x, (int) Math.round(scale * 44.0)) >>> 24 > 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            int width = right - left + 1;
            // At scales 1.0, 1.25 and 1.5 the expected device width is 72, 90 and 108, and the top
            // is 8, 10 and 12. Because the x and y offsets are both 8, the left edge must match
            // the top within one pixel.
            int expected = (int) Math.round(scale * 72.0);
            double top = scale * 8.0;
            // The square read back starts at the measured left edge and the rounded top, with side
            // equal to the measured width. Its gray must stay within 124 to 131, a slightly looser
            // window than for plain resizing.
            int[] rg = greenRange(canvas.getSubimage(left, (int) Math.round(top), width, width), width / 4);
            ok &= logFotosCheck(Math.abs(width - expected) <= 1 && Math.abs(left - Math.round(top)) <= 1L && rg[0] >= 124 && rg[1] <= 131,
                "con la pantalla al " + Math.round(scale * 100.0) + " % ocupa " + width + " píxeles (le tocan " + expected + ") y sigue pareja");
        }

        // This uses reference equality: it passes only if the second request returns the very same
        // image object as the first.
        ok &= logFotosCheck(ImageScaler.scaleCached(prepared, 72) == ImageScaler.scaleCached(prepared, 72),
            "llevarla a un tamaño se hace una sola vez");

        //la nota de la cámara: un JPEG con rojo a la izquierda y azul a la derecha
        BufferedImage upright = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // Red on the left and blue on the right makes every rotation or flip distinguishable by
        // sampling a few points.
        for (int y = 0; y < 20; y++) for (int x = 0; x < 40; x++) upright.setRGB(x, y, x < 20 ? 0xE00000 : 0x0000E0);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(upright, "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        BufferedImage bare2 = ImageScaler.readOrientedImage(plain);
        ok &= logFotosCheck(ImageScaler.readExifOrientation(plain) == 1 && bare2.getWidth() == 40 && isRedPixel(bare2.getRGB(5, 10)),
            "un JPEG sin nota de la cámara se lee tal cual");
        // EXIF orientation 6 needs a quarter turn clockwise to stand upright, 8 a quarter turn the
        // other way, and 3 a half turn. The boolean argument only changes how the note is written,
        // and both forms must read back as 6.
        BufferedImage tiltedR = ImageScaler.readOrientedImage(insertExifOrientation(plain, 6, false));
        BufferedImage tiltedL = ImageScaler.readOrientedImage(insertExifOrientation(plain, 8, true));
        BufferedImage flipped = ImageScaler.readOrientedImage(insertExifOrientation(plain, 3, true));
        ok &= logFotosCheck(ImageScaler.readExifOrientation(insertExifOrientation(plain, 6, false)) == 6
                && ImageScaler.readExifOrientation(insertExifOrientation(plain, 6, true)) == 6,
            "la nota de la cámara se lee, venga escrita de un lado o del otro");
        // After orientation 6 the 40 by 20 image becomes 20 by 40, and the old left (red) column
        // ends up at the top.
        ok &= logFotosCheck(tiltedR.getWidth() == 20 && tiltedR.getHeight() == 40
                && isRedPixel(tiltedR.getRGB(10, 5)) && isBluePixel(tiltedR.getRGB(10, 35)),
            "acostada para un lado (6): queda parada, con lo de la izquierda arriba");
        ok &= logFotosCheck(tiltedL.getWidth() == 20 && tiltedL.getHeight() == 40
                && isBluePixel(tiltedL.getRGB(10, 5)) && isRedPixel(tiltedL.getRGB(10, 35)),
            "acostada para el otro (8): queda parada, con lo de la izquierda abajo");
        ok &= logFotosCheck(flipped.getWidth() == 40 && isBluePixel(flipped.getRGB(5, 10)) && isRedPixel(flipped.getRGB(35, 10)),
            "cabeza abajo (3): queda dada vuelta");
        // The three inputs are a short header fragment, an empty array and three arbitrary bytes.
        // Each must fall back to orientation 1 or a null image rather than throw.
        ok &= logFotosCheck(ImageScaler.readExifOrientation(new byte[]{-1, -40, -1, -31, 0, 40, 69, 120}) == 1
                && ImageScaler.readExifOrientation(new byte[0]) == 1
                && ImageScaler.readOrientedImage(new byte[]{1, 2, 3}) == null,
            "un archivo cortado o que no es una imagen no rompe nada");

        //una foto de verdad: fotos <foto> <salida.png>
        if (args.length >= 3) {
            // When the file cannot be decoded, the result is null, which counts as a failure but
            // still lets the final summary and exit run.
            BufferedImage real = ImageScaler.readOrientedImage(Files.readAllBytes(Paths.get(args[1])));
            if (real == null) { System.out.println("FOTOS MAL: " + args[1] + " no es una imagen"); ok = false; }
            else {
                // The profile timing covers both toCircleClamped and the first scaleCached call.
                // The disc is timed separately, and nanoTime differences are divided by 1e6 to
                // give milliseconds.
                long start = System.nanoTime();
                BufferedImage small = ImageScaler.scaleCached(ImageScaler.toCircleClamped(real), 72);
                double prep = (System.nanoTime() - start) / 1e6;
                long startDisc = System.nanoTime();
                BufferedImage big = ImageScaler.toCircle(real, 128, false);
                double mask = (System.nanoTime() - startDisc) / 1e6;
                BufferedImage oldCard = clipToCircle(real, 72);
                BufferedImage oldDisc = makeCircleMask(real, 128);
                System.out.println("FOTO: " + real.getWidth() + "x" + real.getHeight()
                    + " · prepararla lleva " + String.format(Locale.ROOT, "%.0f", prep)
                    + " ms (perfil) y " + String.format(Locale.ROOT, "%.0f", mask) + " ms (disco)");
                System.out.println("FOTO aspereza (cuánto salta un punto del de al lado; menos es más liso): "
                    + "en Mi cuenta antes " + averageNeighborDelta(oldCard)
                    + " y ahora " + averageNeighborDelta(small)
                    + " · en la cancha antes " + averageNeighborDelta(oldDisc)
                    + " y ahora " + averageNeighborDelta(big));
                // The sheet puts old on the left and new on the right. The 72-pixel cards appear
                // at their natural size and again at 360, and the 128-pixel discs appear at 384,
                // which is three times their size.
                BufferedImage sheet = new BufferedImage(920, 820, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = sheet.createGraphics();
                g.setColor(new Color(0x0D1834));
                g.fillRect(0, 0, 920, 820);
                g.drawImage(oldCard, 10, 10, null);
                g.drawImage(small, 470, 10, null);
                //ampliadas: antes a la izquierda, ahora a la derecha
                g.drawImage(oldCard, 90, 10, 360, 360, null);
                g.drawImage(small, 550, 10, 360, 360, null);
                g.drawImage(oldDisc, 66, 400, 384, 384, null);
                g.drawImage(big, 526, 400, 384, 384, null);
                g.setColor(Color.WHITE);
                g.drawString("antes", 10, 100);
                g.drawString("ahora", 470, 100);
                g.drawString("Mi cuenta (72), a su tamaño y ampliada", 10, 388);
                g.drawString("el disco (128), ampliado", 10, 806);
                g.dispose();
                ImageIO.write(sheet, "png", new File(args[2]));
                System.out.println("FOTO guardada en " + args[2]);
            }
        }
        System.out.println(ok ? "FOTOS BIEN" : "FOTOS MAL");
        // This ends the whole JVM, so no other command can run after this check.
        System.exit(ok ? 0 : 1);
    }
    /**
     * The flag is returned so callers can fold it with &=. Unlike &&, that operator always
     * evaluates the right side, so every check runs and prints its line even after an earlier one
     * has failed.
     */
    private static boolean logFotosCheck(boolean ok, String what) {
        System.out.println((ok ? "FOTOS ok: " : "FOTOS MAL: ") + what);
        return ok;
    }
    private static boolean logMigolCheck(boolean ok, String what) {
        System.out.println((ok ? "MIGOL ok: " : "MIGOL MAL: ") + what);
        return ok;
    }
    private static boolean logAvatarCheck(boolean ok, String what) {
        System.out.println((ok ? "AVATAR ok: " : "AVATAR MAL: ") + what);
        return ok;
    }
    /** Deja el texto en ASCII imprimible: lo demás sale como \\uXXXX, y null
     *  sale como "nada". */
    private static String escapeNonAscii(String text) {
        if (text == null) return "nada";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 32 && c < 127) out.append(c);
            else out.append(String.format("\\u%04X", (int) c));
        }
        return out.toString();
    }
    /*
     * Runs two headless self-checks that print one line per check and stop the JVM with a nonzero
     * status when any check fails. testTranslations switches the global Localizer language, compares
     * translations, then confirms that Renderer measures and wraps translated text; it always ends by
     * calling System.exit. testAvatar points user.home at a temporary folder, checks how
     * Action.readTag trims tags, and checks that avatar values survive a round trip through fresh
     * PreferenceStore instances. It restores user.home and deletes the folder in a finally block.
     */

    private static void testTranslations() {
        // The flag stays 0 or 1 and is ANDed with every result, so one failure keeps it at 0 while
        // the remaining checks still print. At the end, ok ^ 1 turns 1 into exit status 0 and 0
        // into 1.
        int ok = 1;
        int[] counts = Localizer.getLoadedCounts();
        // Passes only when the table holds more than 500 entries and more than 50 assembled
        // fragments.
        ok &= printCheck(counts[0] > 500 && counts[1] > 50,
                "la tabla tiene " + counts[0] + " textos, " + counts[1] + " de ellos pedazos de textos armados") ? 1 : 0;

        Localizer.setLanguage("es");
        // Castellano is the source language, so translate must return its input unchanged.
        ok &= printCheck("Volver".equals(Localizer.translate("Volver"))
                        && "Listo. Te quedan 5 monedas.".equals(Localizer.translate("Listo. Te quedan 5 monedas.")),
                "en castellano no cambia nada") ? 1 : 0;

        // Rows are language, source and expected text. The padded row expects the surrounding
        // spaces to be kept. The last row expects an unknown phrase to come back as is.
        String[][] pares = {
                {"en", "Volver", "Back"},
                {"en", "Mi cuenta", "My account"},
                {"en", "Listo. Te quedan 5 monedas.", "Done. You have 5 coins left."},
                {"en", "Tus amigos · 3", "Your friends · 3"},
                {"en", "  Volver  ", "  Back  "},
                {"pt", "Mi cuenta", "Minha conta"},
                {"pt", "TOCÁ CUALQUIER BOTÓN", "TOQUE QUALQUER BOTÃO"},
                {"gn", "Mi cuenta", "Che kuénta"},
                {"gn", "Volver", "Ejevy"},
                {"fr", "Mi cuenta", "Mon compte"},
                {"fr", "Listo. Te quedan 5 monedas.", "C'est fait. Il te reste 5 pièces."},
                {"en", "Hola, ¿cómo va?", "Hola, ¿cómo va?"},
        };
        for (String[] par : pares) {
            Localizer.setLanguage(par[0]);
            String obtenido = Localizer.translate(par[1]);
            ok &= printCheck(par[2].equals(obtenido), par[0] + ": «" + par[1] + "» → «" + obtenido + "»") ? 1 : 0;
        }

        Localizer.setLanguage("en");
        String traducido = Localizer.translate("Volver");
        // Feeding already translated text back in must leave "Back" as it is.
        ok &= printCheck("Back".equals(Localizer.translate(traducido)), "lo ya traducido no se vuelve a traducir") ? 1 : 0;

        UiPainter probador = new UiPainter();
        Graphics2D pincel = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
        Font fuente = probador.regularFont;

        // With English active, "Configuración" must measure exactly as wide as "Settings", proving
        // measureText translates before measuring. With noLayoutCache set, the width must differ,
        // meaning raw text is measured. The flag is reset before the third measurement.
        int anchoTraducido = probador.measureText(pincel, fuente, "Configuración");
        probador.noLayoutCache = true;
        int anchoCrudo = probador.measureText(pincel, fuente, "Configuración");
        probador.noLayoutCache = false;
        int anchoEnIngles = probador.measureText(pincel, fuente, "Settings");
        ok &= printCheck(anchoTraducido == anchoEnIngles && anchoCrudo != anchoTraducido,
                "lo que se mide es lo traducido (" + anchoTraducido + " px), y con ui.crudo (el chat) el castellano (" + anchoCrudo + " px)") ? 1 : 0;

        // The joined lines must start with the English sentence, so the whole paragraph is
        // translated before it is cut at width 120.
        java.util.List<String> lineas = probador.wrapText(pincel, fuente,
                "Menos cuadros, menos trabajo para tu máquina. En 0 se dibuja uno por cada pasada de tu monitor.", 120);
        ok &= printCheck(String.join(" ", lineas).startsWith("Fewer frames, less work"),
                "un párrafo se traduce entero antes de cortarlo en renglones (" + lineas.size() + ")") ? 1 : 0;

        pincel.dispose();
        Localizer.setLanguage("es");
        System.out.println(ok == 1 ? "IDIOMA BIEN" : "IDIOMA NO ANDA");
        System.exit(ok ^ 1);
    }
    /**
     * Returns the condition so callers can fold it straight into their flag.
     */
    private static boolean printCheck(boolean condition, String detail) {
        System.out.println((condition ? "IDIOMA ok: " : "IDIOMA MAL: ") + detail);
        return condition;
    }
    private static void testAvatar() throws Exception {
        // The real file's modification time, or -1 if it is absent, is compared at the end to show
        // it was never written.
        java.nio.file.Path genuino = PreferenceStore.settingsFile();
        long marcaOriginal = java.nio.file.Files.exists(genuino)
                ? java.nio.file.Files.getLastModifiedTime(genuino).toMillis() : -1L;

        // user.home points to a temporary folder so the real settings file stays untouched
        java.nio.file.Path sandbox = java.nio.file.Files.createTempDirectory("motor-avatar-");
        String hogarGenuino = System.getProperty("user.home");
        boolean passes = true;
        try {
            System.setProperty("user.home", sandbox.toString());
            java.nio.file.Path propio = PreferenceStore.settingsFile();
            // Stops at once if settingsFile does not follow user.home into the sandbox, so no
            // check can write the real file.
            if (propio.equals(genuino) || !propio.startsWith(sandbox)) {
                System.out.println("AVATAR MAL: no se pudo apartar la carpeta de prueba");
                System.exit(1);
            }
            // medio is a lone high surrogate, while fuego is a full surrogate pair.
            String medio = "\uD83D";
            String fuego = "\uD83D\uDD25";

            // Tags keep at most two UTF-16 units without splitting a pair. For "a"+fuego, the
            // first two units would split the pair, so only "a" remains. "⚽9" fits in two units. A
            // lone surrogate or an empty string gives null.
            String[][] etiquetas = {
                    {"xy", "xy"},
                    {"abc", "ab"},
                    {"a", "a"},
                    {fuego, fuego},
                    {fuego + fuego, fuego},
                    {"a" + fuego, "a"},
                    {medio, null},
                    {"", null},
                    {"⚽" + "9", "⚽" + "9"},
            };
            for (String[] caso : etiquetas) {
                String obtenida = Action.readTag(caso[0]);
                passes &= logAvatarCheck(Objects.equals(obtenida, caso[1]),
                        "/avatar " + escapeNonAscii(caso[0]) + " queda en " + escapeNonAscii(obtenida));
            }
            passes &= logAvatarCheck(Action.readTag(null) == null, "sin nada, no hay avatar");

            String[] valores = {"xy", fuego, "⚽", "ñá", "#!", "=:", "\\x", "!a", ":)"};
            for (String valor : valores) {
                // Every read uses a new instance, so the value must come back from the file, not
                // from memory.
                PreferenceStore siSale = new PreferenceStore(false);
                siSale.setValue("avatar", valor);
                String deVuelta = new PreferenceStore(false).getString("avatar", null);
                passes &= logAvatarCheck(valor.equals(deVuelta),
                        "guardado " + escapeNonAscii(valor) + ": al abrir de nuevo se lee " + escapeNonAscii(deVuelta));
            }

            // Setting null must remove the key entirely.
            new PreferenceStore(false).setValue("avatar", null);
            passes &= logAvatarCheck(new PreferenceStore(false).getString("avatar", null) == null,
                    "al borrarlo no queda ninguno guardado");

            // "a" plus a half emoji must be stored as just "a". A later setValue on the same
            // instance must still reach the file.
            PreferenceStore unaLinea = new PreferenceStore(false);
            unaLinea.setValue("avatar", "a" + medio);
            unaLinea.setValue("nh_despues", "1");
            PreferenceStore releido = new PreferenceStore(false);
            passes &= logAvatarCheck("a".equals(releido.getString("avatar", null)),
                    "medio emoji: se guarda sin la mitad suelta (" + escapeNonAscii(releido.getString("avatar", null)) + ")");
            passes &= logAvatarCheck("1".equals(releido.getString("nh_despues", null)),
                    "y los ajustes que se cambian después se siguen guardando");
            passes &= logAvatarCheck(!java.nio.file.Files.exists(propio.resolveSibling("ajustes.properties.tmp")),
                    "sin dejar un archivo a medias");

            long marcaDespues = java.nio.file.Files.exists(genuino)
                    ? java.nio.file.Files.getLastModifiedTime(genuino).toMillis() : -1L;
            passes &= logAvatarCheck(marcaDespues == marcaOriginal,
                    "y todo en una carpeta aparte: lo guardado de verdad no se tocó");
        } finally {
            // Children sort after their parents, so reverse order deletes files before the folders
            // that hold them.
            System.setProperty("user.home", hogarGenuino);
            try (java.util.stream.Stream<java.nio.file.Path> caminos = java.nio.file.Files.walk(sandbox)) {
                caminos.sorted(java.util.Comparator.reverseOrder()).forEach(camino -> camino.toFile().delete());
            }
        }
        // Only a failure exits here; on success the method simply returns.
        System.out.println(passes ? "AVATAR BIEN" : "AVATAR CON FALLAS");
        if (!passes) {
            System.exit(1);
        }
    }
    /*
     * Checks the splash presentation without opening a window by rendering SplashRenderer at chosen
     * instants into images and counting pixels by colour: uncovered magenta, the logo's red, the
     * name's white and the bar's light blue. Each check goes through reportPresentation, and its
     * boolean is folded into one running result. Several renderers share a single UiPainter, and each
     * is built fresh where its state would otherwise carry over between checks. Timing figures are
     * printed at the end, and a contact sheet of sample frames is written when an output path is
     * given. The process exits with code 1 if any check failed.
     */

    /**
     * Controla la presentación ({@link SplashRenderer}): la pinta en distintos
     * instantes y mide cada imagen. Con un segundo argumento guarda además una
     * hoja con cuadros de muestra (y con {@code --cuadros}, cada cuadro en su PNG).
     * Imprime el resultado y sale con código 1 si algún control falló.
     */
    private static void runPresentation(String[] args) throws Exception {
        // --cuadros: además de la hoja, cada cuadro en su PNG.
        final boolean guardarCuadros = Arrays.asList(args).contains("--cuadros");
        // The flag is removed before the positional arguments are counted, so "--cuadros" can
        // appear anywhere without shifting the output path or the size.
        List<String> resto = new ArrayList<>(Arrays.asList(args));
        resto.remove("--cuadros");

        final String salida = resto.size() > 1 ? resto.get(1) : null;
        // Width and height are read only when both are present: with ["x", "out.png", "800",
        // "600"] the size is 800 × 600, but with just ["x", "out.png", "800"] it stays at 1280 ×
        // 720.
        final int ancho = resto.size() > 3 ? Integer.parseInt(resto.get(2)) : 1280;
        final int alto = resto.size() > 3 ? Integer.parseInt(resto.get(3)) : 720;

        final UiPainter pintor = new UiPainter();
        // Every check is combined with &=, which is not short-circuiting, so later checks still
        // run and print after an earlier one fails.
        boolean ok = true;

        // === "El escudo grande va adentro del programa" ==================
        BufferedImage logo = ImageScaler.loadImage("/img/logo.png");
        // The logo counts as present only if it loaded and is at least 400 pixels wide.
        final boolean llego = logo != null && logo.getWidth() >= 400;
        ok &= reportPresentation(llego, "el escudo grande va adentro del programa ("
            + (logo == null ? "NO ESTÁ" : logo.getWidth() + " × " + logo.getHeight()) + ")");

        // === "Arma una ventana con tu escudo y la sigue copiando" ========
        SplashRenderer splash = new SplashRenderer(pintor);

        // 1. En cada uno de estos instantes la presentación tapa toda la
        // ventana: no queda ni un punto del magenta de fondo.
        final double[] fotos = { 0.0, 0.2, 1.0, 2.0, 3.0, 5.0, 7.0, 7.25 };
        // One flag for all instants: a single uncovered pixel at any instant fails this check, but
        // every instant is still reported.
        boolean tapa = true;
        for (double t : fotos) {
            BufferedImage cuadro = renderScene(splash, ancho, alto, t, 1.0);
            int sinTapar = countColor(cuadro, MAGENTA);
            tapa &= reportPresentation(sinTapar == 0,
                "a los " + formatSeconds(t) + " tapa toda la ventana (sin tapar: "
                + sinTapar + " puntos)");
        }
        ok &= tapa;

        // La apertura, con DOS chequeos:
        // (a) el redondel abierto crece, y fuera de él la presentación no
        //     deja ver nada;
        // (b) la imagen a mitad de la apertura coincide con la ventana que
        //     se armó punto por punto, salvo en el filo del redondel.
        int prevSinTapar = 0;
        // The ring must grow strictly from one instant to the next. Because prevSinTapar starts at
        // 0, at least one pixel must already be uncovered at 7.50.
        boolean anilloCreciente = true;
        boolean filete = true;
        // Collects the uncovered share at each instant for the report line, joined with " · ".
        StringBuilder semilla = new StringBuilder();
        for (double t : new double[] { 7.50, 7.60, 7.70, 7.85, 7.98 }) {
            int[] px = livePixels(renderScene(splash, ancho, alto, t, 1.0));
            double aparece = splash.radiusAt(t);
            int sinTapar = 0;
            int fugas = 0;
            for (int y = 0; y < splash.height; y++) {
                for (int x = 0; x < splash.width; x++) {
                    // The mask drops the top byte, so only RGB is compared against magenta.
                    if ((px[y * splash.width + x] & 0xFFFFFF) != MAGENTA) {
                        continue;
                    }
                    sinTapar++;
                    // ¿Queda fuera del redondel abierto? Con un punto y medio
                    // de margen para el filo.
                    if (Math.hypot(x + 0.5 - splash.centerX, y + 0.5 - splash.centerY)
                        > aparece + 1.5) {
                        fugas++;
                    }
                }
            }
            anilloCreciente &= sinTapar > prevSinTapar;
            filete &= fugas == 0;
            if (semilla.length() > 0) {
                semilla.append(" · ");
            }
            // Percentage of the window uncovered, rounded: for example, 92160 uncovered pixels at
            // 1280 × 720 (921600) gives 10 %.
            semilla.append(Math.round(100.0 * sinTapar / (splash.width * splash.height))).append(" %");
            prevSinTapar = sinTapar;
        }
        ok &= reportPresentation(anilloCreciente, "desde los " + formatSeconds(7.25)
            + " se abre cada vez más (" + semilla + " de la ventana)");
        ok &= reportPresentation(filete,
            "y se abre en redondo desde el escudo: fuera de ese redondel no deja ver nada");

        // (b) copiada a mano = recortada de un render: lo que compare
        //     distinto tiene que quedar en el filo del redondel (con
        //     tolerancia), nunca por adentro ni por afuera.
        int diffAdentro = 0;
        int diffAfuera = 0;
        for (double t : new double[] { 7.55, 7.70, 7.85 }) {
            BufferedImage cuadro = renderScene(splash, ancho, alto, t, 1.0);
            // This builds the same frame a second way: fill with magenta, then call renderFrame
            // with the image's own pixel array and size. The result is compared pixel by pixel
            // with the renderScene output.
            BufferedImage ventanaArmada = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
            Graphics2D base = ventanaArmada.createGraphics();
            base.setColor(new Color(MAGENTA));
            base.fillRect(0, 0, ancho, alto);
            splash.renderFrame(base, ancho, alto, t, livePixels(ventanaArmada), ancho, alto);
            base.dispose();
            int[] ar = livePixels(cuadro);
            int[] br = livePixels(ventanaArmada);
            double r = splash.radiusAt(t);
            for (int y = 0; y < alto; y++) {
                for (int x = 0; x < ancho; x++) {
                    int i = y * ancho + x;
                    if ((ar[i] & 0xFFFFFF) == (br[i] & 0xFFFFFF)) {
                        continue;
                    }
                    double d = Math.hypot(x + 0.5 - splash.centerX, y + 0.5 - splash.centerY);
                    // Differences are allowed only within a band around the ring edge whose
                    // half-width grows with scale: at scale 1.0 that is 5 + 2.5 = 7.5 pixels on
                    // either side of the radius.
                    if (Math.abs(d - r) <= splash.scale * 5.0 + 2.5) {
                        diffAdentro++;
                    } else {
                        diffAfuera++;
                    }
                }
            }
        }
        ok &= reportPresentation(diffAfuera == 0,
            "abrirse copiando a mano (la ventana) o recortando Java (una foto) da lo mismo: "
            + "distintos fuera del filo " + diffAfuera + " (en el filo, " + diffAdentro + ")");

        // 2. Y se APAGA: al final no queda ni un puntito de la presentación.
        int sinTapar = countColor(renderScene(splash, ancho, alto, 8.0, 1.0), MAGENTA);
        // At 8.0 s every pixel must still be magenta, meaning the presentation painted nothing at
        // all.
        ok &= reportPresentation(sinTapar == splash.width * splash.height,
            "a los " + formatSeconds(8.0) + " ya no queda nada suyo en la ventana");

        // === "El escudo queda quieto en su lugar y es lo último que se va" ==
        // Se mide: rojo sobre su centro, quieto punto por punto, y entero
        // hasta justo antes de apagarse.
        SplashRenderer escudo = new SplashRenderer(pintor);
        // resize is called directly so that logoSize, centerX and centerY hold values before they
        // are read to size the measuring square.
        escudo.resize(ancho, alto);
        // Half-side of the square around the logo centre: with logoSize 300 it is 120, giving a
        // 240 × 240 region.
        int rojo = (int) (escudo.logoSize * 0.4);
        // Un toque después de que empieza a latir: calculado, no cableado.
        double tFirma = SplashRenderer.getPulseTime() + 0.1;
        BufferedImage plantada = renderScene(escudo, ancho, alto, tFirma, 1.0);
        int cambio = 0;
        // The first comparison instant is 0.7 s after the reference frame. The reference is 0.1 s
        // after the pulse time that SplashRenderer reports.
        double t0 = tFirma + 0.7;
        for (double t : new double[] { t0, 4.5, 6.0, 7.2 }) {
            BufferedImage mas = renderScene(escudo, ancho, alto, t, 1.0);
            // Any pixel in the square that differs from the reference at any of the four instants
            // adds to the count, which must stay at zero.
            cambio += countRgbDiffInBox(plantada, mas, escudo.centerX - rojo, escudo.centerY - rojo, rojo * 2, rojo * 2);
        }
        int pintado = 0;
        int[] pp = livePixels(plantada);
        for (int y = escudo.centerY - rojo; y < escudo.centerY + rojo; y++) {
            for (int x = escudo.centerX - rojo; x < escudo.centerX + rojo; x++) {
                int c = pp[y * escudo.width + x];
                // A pixel counts as the logo's red when R > 150, G < 90 and B < 90.
                if (((c >> 16) & 0xFF) > 150 && ((c >> 8) & 0xFF) < 90 && (c & 0xFF) < 90) {
                    pintado++;
                }
            }
        }
        // The red must fill more than a twentieth of rojo²: with rojo 120 that means more than 720
        // pixels.
        ok &= reportPresentation(pintado > rojo * rojo / 20,
            "el escudo está en su lugar a los " + formatSeconds(tFirma) + " (" + pintado + " puntos de su rojo)");
        ok &= reportPresentation(cambio == 0,
            "y SE QUEDA QUIETO: igual punto por punto a los " + formatSeconds(t0) + ", 4,5, 6 y 7,2 s (distintos: " + cambio + ")");

        // Justo antes del umbral el redondel ya se abre alrededor y el
        // escudo sigue entero; un rato después su centro ya es fondo.
        int face = (int) (escudo.logoSize * 0.2);
        // 5 ms before the renderer's threshold.
        double tCierra = escudo.getFadeThreshold() - 0.005;
        BufferedImage cerrando = renderScene(escudo, ancho, alto, tCierra, 1.0);
        int shrink = countRgbDiffInBox(plantada, cerrando, escudo.centerX - face, escudo.centerY - face, face * 2, face * 2);
        int ringAhora = countColor(cerrando, MAGENTA);
        int[] pDespues = livePixels(renderScene(escudo, ancho, alto, tCierra + 0.3, 1.0));
        // Three conditions together: the inner square (half-side 0.2 × logoSize) is unchanged,
        // some magenta already shows around it, and 0.3 s later the exact centre pixel is magenta.
        boolean seFue = shrink == 0 && ringAhora > 0
            && (pDespues[escudo.centerY * escudo.width + escudo.centerX] & 0xFFFFFF) == MAGENTA;
        ok &= reportPresentation(seFue, "y es lo último que se va: a los " + formatSeconds(tCierra)
            + " el redondel ya se abre alrededor (" + ringAhora + " puntos) y el escudo sigue entero (distintos: " + shrink
            + "); después se apaga");

        // 3. El NOMBRE abajo, blanco, terminó de escribirse y queda quieto.
        BufferedImage aparecido = renderScene(escudo, ancho, alto, escudo.getEndTime() + 0.05, 1.0);
        BufferedImage despuesN = renderScene(escudo, ancho, alto, 6.0, 1.0);
        // The name band runs from 12 to 74 scaled units below the ring radius.
        int y1 = (int) (escudo.centerY + escudo.ringRadius + escudo.scale * 12.0);
        int y2 = (int) (escudo.centerY + escudo.ringRadius + escudo.scale * 28.0 + escudo.scale * 46.0);
        // The band is 360 scaled units wide, centred on centerX.
        int x1 = (int) (escudo.scale * 360);
        int blanco = 0;
        int[] pn = livePixels(aparecido);
        for (int y = y1; y < y2; y++) {
            for (int x = escudo.centerX - x1 / 2; x < escudo.centerX + x1 / 2; x++) {
                int c = pn[y * escudo.width + x];
                // Near-white means all three channels are above 235.
                if ((c & 0xFF) > 235 && ((c >> 8) & 0xFF) > 235 && ((c >> 16) & 0xFF) > 235) {
                    blanco++;
                }
            }
        }
        int quieto = countRgbDiffInBox(aparecido, despuesN, escudo.centerX - x1 / 2, y1, x1, y2 - y1);
        // The name must have more than 400 white pixels just after the duration and must be
        // identical at 6.0 s.
        ok &= reportPresentation(blanco > 400 && quieto == 0, "el nombre termina de escribirse (" + blanco + " puntos) y queda quieto (distintos después: " + quieto + ")");

        // === "La barra nunca retrocede y las frases pasan todas" =========
        boolean monotona = true;
        double anterior = 0;
        List<Integer> frasePase = new ArrayList<>();
        // The slightly raised bound keeps the last sample near 8.0 s, even if repeated addition of
        // 0.005 overshoots by a hair. About 1600 instants are sampled.
        for (double t = 0; t <= 8.000000001; t += 0.005) {
            double p = SplashRenderer.stageProgress(t);
            // The 1e-12 slack allows rounding noise, so only a real decrease fails. The value must
            // also stay within [0, 1].
            monotona &= p >= anterior - 1e-12 && p >= 0 && p <= 1;
            int f = SplashRenderer.stageIndex(t);
            // A stage index is recorded only when it differs from the last one recorded. The
            // comparison unboxes to int, so it is by value.
            if (frasePase.isEmpty() || frasePase.get(frasePase.size() - 1) != f) {
                frasePase.add(f);
            }
            anterior = p;
        }
        // Exact equality is required: progress is 0.0 at 0.3 s and 1.0 at 7.25 s.
        ok &= reportPresentation(monotona
            && SplashRenderer.stageProgress(0.3) == 0.0
            && SplashRenderer.stageProgress(7.25) == 1.0,
            "la barra arranca en 0, no retrocede nunca y llega a 100 antes de abrirse");

        // The stages pass in order with none skipped or repeated only if the recorded sequence is
        // exactly 0, 1, …, n−1.
        boolean pasan = frasePase.size() == SplashRenderer.LOADING_MESSAGES.length;
        for (int i = 0; i < frasePase.size(); i++) {
            pasan &= frasePase.get(i) == i;
        }
        ok &= reportPresentation(pasan,
            "las " + SplashRenderer.LOADING_MESSAGES.length + " frases pasan todas, en orden");

        // La barra se ve llenarse: en la fila del medio de su renglón los
        // puntos celestes crecen de un instante al siguiente.
        int enCelete = -1;
        boolean crece = true;
        StringBuilder lecturas = new StringBuilder();
        for (double t : new double[] { 1.5, 3.0, 4.5, 6.0, 7.1 }) {
            BufferedImage cuadro = renderScene(escudo, ancho, alto, t, 1.0);
            int[] pcu = livePixels(cuadro);
            int filaMedia = (int) (escudo.barTop + escudo.barHeight / 2.0);
            int contada = 0;
            for (int x = (int) escudo.barLeft; x < escudo.barLeft + escudo.barWidth; x++) {
                int c = pcu[filaMedia * escudo.width + x];
                // Light blue means B > 200, G > 140 and R < 190, checked along the bar's middle
                // row.
                if ((c & 0xFF) > 200 && ((c >> 8) & 0xFF) > 140 && ((c >> 16) & 0xFF) < 190) {
                    contada++;
                }
            }
            crece &= contada > enCelete;
            enCelete = contada;
            if (lecturas.length() > 0) {
                lecturas.append(" · ");
            }
            lecturas.append(contada);
        }
        ok &= reportPresentation(crece, "y se la ve llenarse (puntos celestes en su renglón: " + lecturas + ")");

        // === "Un mismo tiempo, una misma imagen; y al volver para atrás ==
        // === arranca de nuevo" ===========================================
        // Llegar al mismo instante de a poco o de un salto tiene que dar la
        // misma imagen.
        SplashRenderer det = new SplashRenderer(pintor);
        // This advances one renderer in 1/60 s steps up to 5 s, so any state it keeps builds up
        // before the comparison with fresh renderers.
        for (double t = 0; t < 5.0; t += 1.0 / 60.0) {
            renderScene(det, ancho, alto, t, 1.0);
        }
        boolean concluye = true;
        for (double t : new double[] { 5.0, 7.2 }) {
            BufferedImage deRuta = renderScene(det, ancho, alto, t, 1.0);
            SplashRenderer directo = new SplashRenderer(pintor);
            int difs = countRgbDiffInBox(deRuta, renderScene(directo, ancho, alto, t, 1.0), 0, 0, ancho, alto);
            concluye &= reportPresentation(difs == 0, "llegar a los " + formatSeconds(t)
                + " de a poco o de un salto da la misma imagen (distintos: " + difs + ")");
        }
        // Going back to 1.0 s must match a fresh renderer and must add exactly one to frameCount.
        int cuadrosAntes = det.frameCount;
        int difsAtras = countRgbDiffInBox(renderScene(det, ancho, alto, 1.0, 1.0),
            renderScene(new SplashRenderer(pintor), ancho, alto, 1.0, 1.0), 0, 0, ancho, alto);
        boolean volvio = difsAtras == 0 && det.frameCount == cuadrosAntes + 1;
        concluye &= reportPresentation(volvio,
            "si el tiempo vuelve para atrás arranca de nuevo (distintos: " + difsAtras + ")");
        ok &= concluye;

        // === "Con la pantalla al 125 % se arma en sus píxeles de verdad" ==
        SplashRenderer alta = new SplashRenderer(pintor);
        BufferedImage altaCuadro = renderScene(alta, ancho, alto, 4.0, 1.25);
        // At 125 % the renderer's own size must be the rounded-up scaled size: 1280 × 720 becomes
        // 1600 × 900. No magenta may remain.
        boolean armadoAlto = alta.width == (int) Math.ceil(ancho * 1.25)
            && alta.height == (int) Math.ceil(alto * 1.25)
            && countColor(altaCuadro, MAGENTA) == 0;
        ok &= reportPresentation(armadoAlto, "con la pantalla al 125 % se arma en los píxeles de verdad ("
            + alta.width + " × " + alta.height + ") y tapa todo");

        // === "¿Cuánto cuesta?" — la medición ==============================
        // a) lo que se arma una sola vez, antes del primer cuadro
        // b) y lo que corre por cuadro, en dos pasadas
        final int anchoGrande = 1920;
        final int altoGrande = 1080;
        SplashRenderer midiendo = new SplashRenderer(pintor);
        // Only resize is timed here. It is reported as the one-off setup cost.
        long t0n = System.nanoTime();
        midiendo.resize(anchoGrande, altoGrande);
        double ms = (System.nanoTime() - t0n) / 1e6;
        BufferedImage cuadroMedido = new BufferedImage(anchoGrande, altoGrande, BufferedImage.TYPE_INT_RGB);
        // Pass 0 includes first-time costs; pass 1 repeats the same instants on the same renderer
        // and image.
        for (int pasada = 0; pasada < 2; pasada++) {
            List<double[]> muestras = new ArrayList<>();
            Graphics2D g2 = cuadroMedido.createGraphics();
            int[] pm = livePixels(cuadroMedido);
            // 1320 samples over 8 s, about 6.06 ms apart. Each sample records its instant and its
            // render time.
            for (double t = 0; t < 8.0; t += 8.0 / 1320) {
                long a = System.nanoTime();
                midiendo.renderFrame(g2, anchoGrande, altoGrande, t, pm, anchoGrande, altoGrande);
                double cms = (System.nanoTime() - a) / 1e6;
                muestras.add(new double[] { t, cms });
            }
            g2.dispose();
            System.out.println("CUESTA (1920 × 1080, "
                + (pasada == 0 ? "la primera vez, como al abrir" : "ya en caliente") + "): "
                + formatPercentiles(muestras, 0.0, 8.0)
                + " · tejiendo: " + formatPercentiles(muestras, 0.3, 2.8)
                + " · después: " + formatPercentiles(muestras, 3.7, 7.25)
                + " · abriéndose: " + formatPercentiles(muestras, 7.25, 8.0));
        }
        // Locale.ROOT keeps the output format independent of the default locale.
        System.out.println(String.format(Locale.ROOT,
            "ARMARLA lleva %.0f ms (una vez, antes del primer cuadro)", ms));

        // === La hoja: cuadros de muestra a lo largo de la presentación ===
        if (salida != null) {
            final double[] frames = { 0.25, 0.7, 1.2, 1.7, 2.0, 2.3, 2.7, 3.0, 3.5, 4.3, 5.3, 6.3, 7.0, 7.45, 7.6, 7.8 };
            final int cols = 4;
            final int frameW = ancho / 2;
            final int frameH = alto / 2;
            // Rows are rounded up: with 16 frames and 4 columns, (16 + 3) / 4 = 4 rows.
            final int rows = (frames.length + cols - 1) / cols;
            BufferedImage sheet = new BufferedImage(cols * frameW, rows * frameH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = sheet.createGraphics();
            UiPainter.setAntialiasing(g);
            // One renderer is reused for all sample frames, which go forward in time.
            SplashRenderer sprite = new SplashRenderer(pintor);
            // Raíz sin extensión: "aver.png" produce aver-01.png…aver-16.png.
            final String raiz = salida.toLowerCase().endsWith(".png") ? salida.substring(0, salida.length() - 4) : salida;
            for (int i = 0; i < frames.length; i++) {
                // Cada cuadro se pinta sobre un fondo que hace de programa.
                BufferedImage suelto = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
                Graphics2D q = suelto.createGraphics();
                UiPainter.setAntialiasing(q);
                // Each frame gets a solid background and a placeholder text, so the splash is seen
                // over something other than magenta.
                q.setColor(new Color(0x16264A));
                q.fillRect(0, 0, ancho, alto);
                q.setColor(new Color(0x8FA3CC));
                q.setFont(pintor.getScaledFont(2, 26.0));
                q.drawString("(acá se ve el programa)", ancho / 2 - 150, alto / 2);
                sprite.render(q, ancho, alto, frames[i]);
                q.dispose();

                if (guardarCuadros) {
                    ImageIO.write(suelto, "png",
                        new File(String.format("%s-%02d.png", raiz, i + 1)));
                }
                // The position in the sheet comes from the index: i = 5 gives column 1 and row 1,
                // so (frameW, frameH).
                int px = (i % cols) * frameW;
                int py = (i / cols) * frameH;
                // Each frame is scaled to half width and height before it is placed, and then
                // labelled with its instant.
                g.drawImage(ImageScaler.resize(suelto, frameW, frameH), px, py, null);
                g.setColor(new Color(255, 255, 255, 200));
                g.setFont(pintor.getScaledFont(2, 13.0));
                g.drawString(formatSeconds(frames[i]), px + 8, py + 18);
            }
            g.dispose();
            ImageIO.write(sheet, "png", new File(salida));
            System.out.println("hoja: " + salida);
        }

        System.out.println(ok ? "PRESENTACION BIEN" : "PRESENTACION CON FALLAS");
        // A nonzero exit code lets a calling script detect that a check failed.
        if (!ok) {
            System.exit(1);
        }
    }
    /*
     * Offscreen checks for screens and a goal replay, with no window. The render helpers draw a title
     * screen or splash scene into TYPE_INT_RGB images pre-filled with magenta, so any pixel left
     * magenta is one nothing painted. runReplayTest drives a ShotDrill and a GhostOverlayRenderer through a table
     * of goal scenarios. It then swaps in a fake clock to check replay timing, overlay placement,
     * fade-out and drawing cost, and can write a PNG sheet of the overlay. Every check's result is
     * folded into one flag that sets the exit status, and the pixel helpers read each image's raster
     * array in place.
     */

    /** PORTADA: pinta la portada sin ventana y controla que tape todo, que estén sus
     *  botones y el nombre, que se agrande con la pantalla y que un clic en sus
     *  botones dé su acción. Con un segundo argumento guarda la portada con sesión.
     *  Sale con 0 si todo está bien y con 1 si no. */
    private static void checkCoverScene(String[] args) throws Exception {
        int width = 1280, height = 720;
        // A los 6 s la entrada ya terminó y la portada queda quieta.
        double time = 6.0;
        UiPainter painter = new UiPainter();
        TitleScreen guest = createCover(painter, "Tito", false);
        BufferedImage drawn = renderScaled(painter, guest, width, height, time, 1.0);
        boolean ok = reportCover(countColor(drawn, MAGENTA) == 0, "la portada tapa toda la pantalla");
        BufferedImage direct = renderFrame(painter, guest, width, height, time);
        ok &= reportCover(countColor(direct, MAGENTA) == 0, "también escribiendo directo en los píxeles de la imagen");
        ok &= reportCover(painter.hitboxes.containsKey(TitleScreen.LOGIN_TEXT) && painter.hitboxes.containsKey(TitleScreen.QUIT_TEXT)
                && painter.hitboxes.containsKey("quien:Jugás sin cuenta como Tito"),
            "sin cuenta: el nombre, INICIAR SESIÓN y CERRAR");

        TitleScreen logged = createCover(painter, "Tito", true);
        renderScaled(painter, logged, width, height, time, 1.0);
        ok &= reportCover(painter.hitboxes.containsKey(TitleScreen.LOGOUT_TEXT) && !painter.hitboxes.containsKey(TitleScreen.LOGIN_TEXT)
                && painter.hitboxes.containsKey("quien:Entrás como Tito"),
            "con cuenta: el nombre y CERRAR SESIÓN");

        // Con la pantalla al 150 % la imagen crece y los botones siguen en medidas de la ventana.
        BufferedImage big = renderScaled(painter, logged, width, height, time, 1.5);
        int[] quit = painter.hitboxes.get(TitleScreen.QUIT_TEXT);
        ok &= reportCover(big.getWidth() == 1920 && big.getHeight() == 1080 && countColor(big, MAGENTA) == 0
                && quit != null && quit[0] + quit[2] <= width && quit[1] + quit[3] <= height,
            "al 150 % ocupa 1920 × 1080 y los botones quedan adentro de 1280 × 720");

        // Un clic en el medio de cada botón da su acción.
        TitleScreen.MenuAction session = renderNamedRegion(painter, guest, width, height, time, TitleScreen.LOGIN_TEXT, 1.0);
        TitleScreen.MenuAction quit2 = renderNamedRegion(painter, guest, width, height, time, TitleScreen.QUIT_TEXT, 1.5);
        ok &= reportCover(session == TitleScreen.MenuAction.SESION && quit2 == TitleScreen.MenuAction.CERRAR,
            "un clic en INICIAR SESIÓN da " + session + " y en CERRAR (al 150 %) da " + quit2);

        guest.showSessionButton = false;
        renderScaled(painter, guest, width, height, time, 1.0);
        ok &= reportCover(!painter.hitboxes.containsKey(TitleScreen.LOGIN_TEXT) && painter.hitboxes.containsKey(TitleScreen.QUIT_TEXT),
            "sin el botón de sesión queda solo CERRAR");

        if (args.length > 1) {
            ImageIO.write(renderScaled(painter, logged, width, height, time, 1.0), "png", new File(args[1]));
            System.out.println("portada: " + args[1]);
        }
        System.out.println(ok ? "PORTADA BIEN" : "PORTADA CON FALLAS");
        System.exit(ok ? 0 : 1);
    }
    /**
     * Prints the verdict with a prefix and returns ok unchanged, so callers can fold it into a
     * running result with &=.
     */
    private static boolean reportCover(boolean ok, String what) {
        System.out.println((ok ? "PORTADA ok: " : "PORTADA MAL: ") + what);
        return ok;
    }
    /**
     * Builds a TitleScreen whose SplashRenderer shares the same painter. Only a logged-in cover
     * gets an avatar: a 96×96 diagonal gradient passed through ImageScaler.toCircleClamped.
     * Otherwise avatar is left as the constructor set it.
     */
    private static TitleScreen createCover(UiPainter painter, String name, boolean logged) {
        TitleScreen title = new TitleScreen(painter, new SplashRenderer(painter));
        title.playerName = name;
        title.loggedIn = logged;
        title.showSessionButton = true;
        title.version = "0.68";
        if (logged) {
            BufferedImage photo = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = photo.createGraphics();
            graphics.setPaint(new GradientPaint(0, 0, new Color(0x38B6FF), 96, 96, new Color(0x6E1F4A)));
            graphics.fillRect(0, 0, 96, 96);
            graphics.dispose();
            title.avatar = ImageScaler.toCircleClamped(photo);
        }
        return title;
    }
    /**
     * Draws one title frame and returns the menu action from title.render. With no target, a new
     * image of ceil(size × scale) is made; for example 1280 at scale 1.5 gives 1920. Only that new
     * image is filled magenta, and a given target keeps what it already holds. The Graphics2D is
     * scaled so title.render still works in logical width and height. painter.endFrame runs before
     * every render, as in the other title helpers here.
     */
    private static TitleScreen.MenuAction renderInto(
            UiPainter painter,
            TitleScreen title,
            int width,
            int height,
            double height3D,
            double scale,
            BufferedImage target
    ) {
        BufferedImage image = target != null ? target
                : new BufferedImage((int) Math.ceil(width * scale),
                (int) Math.ceil(height * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        if (target == null) {
            graphics.setColor(new Color(MAGENTA));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        if (scale != 1.0) {
            graphics.scale(scale, scale);
        }
        painter.endFrame();
        TitleScreen.MenuAction action = title.render(graphics, width, height, height3D);
        graphics.dispose();
        return action;
    }
    /**
     * Makes and magenta-fills the image itself, then passes it as the target so renderInto does
     * not fill it again. The menu action is dropped and the image is returned.
     */
    private static BufferedImage renderScaled(
            UiPainter painter,
            TitleScreen title,
            int width,
            int height,
            double height3D,
            double scale
    ) {
        BufferedImage image = new BufferedImage((int) Math.ceil(width * scale),
                (int) Math.ceil(height * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(MAGENTA));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        renderInto(painter, title, width, height, height3D, scale, image);
        return image;
    }
    /**
     * Unscaled variant: hands renderFrame the image's live backing array and its size
     * alongside the Graphics2D drawing into the same image.
     */
    private static BufferedImage renderFrame(
            UiPainter painter,
            TitleScreen title,
            int width,
            int height,
            double height3D
    ) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // Fondo magenta: lo que no se pinta queda a la vista.
        graphics.setColor(new Color(MAGENTA));
        graphics.fillRect(0, 0, width, height);
        painter.endFrame();
        title.renderFrame(graphics, width, height, height3D,
                livePixels(image), width, height);
        graphics.dispose();
        return image;
    }
    /**
     * Renders once so painter.hitboxes is filled for this frame, then looks up id and returns null
     * if it is absent. Otherwise it aims the pointer at the box centre, reading the box as x, y,
     * width, height. For example {100, 200, 50, 20} gives (125, 210). A second render into a fresh
     * image returns the action produced with the pointer there.
     */
    private static TitleScreen.MenuAction renderNamedRegion(
            UiPainter painter,
            TitleScreen title,
            int width,
            int height,
            double height3D,
            String id,
            double scale
    ) {
        renderScaled(painter, title, width, height, height3D, scale);
        int[] box = painter.hitboxes.get(id);
        if (box == null) {
            return null;
        }
        painter.setPointer(box[0] + box[2] / 2, box[1] + box[3] / 2, false);
        return renderInto(painter, title, width, height, height3D, scale, null);
    }
    private static boolean reportPresentation(boolean ok, String what) {
        System.out.println((ok ? "PRESENTACION ok: " : "PRESENTACION MAL: ") + what);
        return ok;
    }
    /**
     * Formats to two decimals in the root locale, strips a single trailing zero, then uses a comma
     * as the separator. For example 1.5 gives "1.50", then "1.5", then "1,5 s"; 2.0 ends as "2,0
     * s", because "0$" removes only the last character.
     */
    private static String formatSeconds(double value) {
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0$", "").replace('.', ',') + " s";
    }
    /**
     * Returns the raster's own int array, so reads see the current pixels and writes change the
     * image. The cast only succeeds for int-packed images such as TYPE_INT_RGB, which is what
     * every image here uses.
     */
    private static int[] livePixels(BufferedImage image) {
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }
    /**
     * Renders the splash alone, with the same sizing, magenta fill and scaling as renderInto but
     * without painter.endFrame.
     */
    private static BufferedImage renderScene(
            SplashRenderer splash,
            int width,
            int height,
            double height3D,
            double scale
    ) {
        BufferedImage image = new BufferedImage((int) Math.ceil(width * scale),
                (int) Math.ceil(height * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(MAGENTA));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (scale != 1.0) {
            graphics.scale(scale, scale);
        }
        splash.render(graphics, width, height, height3D);
        graphics.dispose();
        return image;
    }
    /**
     * Masks off the top byte so rgb is compared as plain 0xRRGGBB; countColor(img, 0xFF00FF)
     * counts pixels nothing painted.
     */
    private static int countColor(BufferedImage image, int rgb) {
        int count = 0;
        for (int pixel : livePixels(image)) {
            if ((pixel & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }
    /** Cuantos pixeles de la región difieren entre dos imágenes. */
    private static int countRgbDiffInBox(
            BufferedImage a,
            BufferedImage b,
            int x,
            int y,
            int width,
            int height
    ) {
        // Both arrays are indexed with a's width, so b must have a's dimensions. The region is
        // clamped to a's bounds: x = -5 with width 20 checks columns 0 to 14 only.
        int[] pixelsA = livePixels(a);
        int[] pixelsB = livePixels(b);
        int stride = a.getWidth();
        int count = 0;
        for (int py = Math.max(0, y); py < Math.min(a.getHeight(), y + height); py++) {
            for (int px = Math.max(0, x); px < Math.min(stride, x + width); px++) {
                int offset = py * stride + px;
                if ((pixelsA[offset] & 0xFFFFFF) != (pixelsB[offset] & 0xFFFFFF)) {
                    count++;
                }
            }
        }
        return count;
    }
    /**
     * Each sample is {time, value}, and only times in [fromTime, toTime) count; an empty window
     * yields a dash. After sorting, the median is index size/2 (the upper middle for an even
     * count). The 99th percentile is index min(size-1, size*99/100), so 50 values give index 49
     * and 200 give 198; the maximum is the last.
     */
    private static String formatPercentiles(
            List<double[]> samples,
            double fromTime,
            double toTime
    ) {
        List<Double> values = new ArrayList<>();
        for (double[] sample : samples) {
            if (sample[0] >= fromTime && sample[0] < toTime) {
                values.add(sample[1]);
            }
        }
        if (values.isEmpty()) {
            return "—";
        }
        Collections.sort(values);
        return String.format(Locale.ROOT, "%.2f / %.2f / %.2f ms",
                values.get(values.size() / 2),
                values.get(Math.min(values.size() - 1, values.size() * 99 / 100)),
                values.get(values.size() - 1));
    }
    /**
     * Every check runs and logs, even after one fails, because results are folded into ok with &=.
     * The process exits with 1 only at the end.
     */
    private static void runReplayTest(String fieldName, String outputPath) throws Exception {
        Stadium stadium = loadField(fieldName);
        boolean ok = true;

        // Para cada jugada: quién la pateó, en qué arco entró y si la
        // repetición tiene que salir a la vista.
        Object[][] scenarios = {
                {"lo pateé yo y entró en el arco rival", 1, 1, 1, 240, Boolean.TRUE, 1},
                {"lo pateó un compañero", 1, 2, 1, 240, Boolean.TRUE, 0},
                {"lo hizo el rival", 1, 3, -1, 240, Boolean.TRUE, 0},
                {"lo pateé yo y entró en MI arco (en contra)", 1, 1, -1, 240, Boolean.TRUE, 0},
                {"no la pateó nadie", 1, 0, 1, 240, Boolean.TRUE, 0},
                {"mirando de afuera", 4, 1, 1, 240, Boolean.TRUE, 0},
                {"con la perilla apagada", 1, 1, 1, 240, Boolean.FALSE, 0},
                {"a los pocos pasos del saque (no hay jugada que mostrar)", 1, 1, 1, 2, Boolean.TRUE, 0},
        };

        // Each scenario gets a fresh GhostOverlayRenderer and ShotDrill. Column 1 goes to the ShotDrill
        // constructor, column 4 then 2 then 3 to shoot, column 5 sets recorder.enabled, and
        // column 6 is the expected start count.
        for (Object[] scenario : scenarios) {
            GhostOverlayRenderer recorder = new GhostOverlayRenderer();
            recorder.enabled = (Boolean) scenario[5];
            ShotDrill simulation = new ShotDrill(stadium, recorder, (Integer) scenario[1]);
            simulation.shoot((Integer) scenario[4], (Integer) scenario[2], (Integer) scenario[3]);

            // The replay should still be showing exactly when one start is expected.
            // simulation.goals must be 1, or the check fails and the message says the match never
            // reached the goal.
            boolean pasa = (Integer) scenario[6] == 1;
            boolean resultado = simulation.goals == 1
                    && recorder.startCount == (Integer) scenario[6]
                    && recorder.isPlaying() == pasa;
            ok &= logMigolCheck(resultado, scenario[0] + ": " + (pasa ? "sale" : "no sale")
                    + (simulation.goals == 1 ? "" : " (¡el partido de la prueba no llegó al gol!)"));
        }

        // Con un reloj falso que la prueba adelanta a mano.
        GhostOverlayRenderer recorder = new GhostOverlayRenderer();
        // A one-element array lets the lambda read a value the test mutates. GhostOverlayRenderer time starts
        // at 1e9 ns and advances only when the test assigns it.
        long[] fakeClock = new long[]{1_000_000_000L};
        recorder.clock = () -> fakeClock[0];
        ShotDrill simulation = new ShotDrill(stadium, recorder, 1);
        simulation.shoot(400, 1, 1);
        long[] timing = recorder.snapshotTiming();
        // The snapshot must hold exactly 180 instants before the goal (timing[1] − timing[0]) and
        // 45 after it (timing[2] − timing[1]).
        ok &= logMigolCheck(timing[1] - timing[0] == 180 && timing[2] - timing[1] == 45,
                "muestra los " + (timing[1] - timing[0]) + " instantes de antes del gol (tres segundos) y "
                        + (timing[2] - timing[1]) + " de después");

        // Jumps 60 s in nanoseconds, well past any playback, before checking the replay has gone.
        fakeClock[0] += 60_000_000_000L;
        ok &= logMigolCheck(!recorder.isPlaying(), "pasado su tiempo ya no está a la vista");

        simulation.shoot(70, 1, 1);
        timing = recorder.snapshotTiming();
        // A goal 70 steps after kickoff gives the second start. timing[0] == timing[4] means the
        // clip begins at the kickoff mark, so it holds fewer than 180 instants but at least 30.
        ok &= logMigolCheck(recorder.startCount == 2 && timing[0] == timing[4]
                        && timing[1] - timing[0] < 180 && timing[1] - timing[0] >= 30,
                "un gol al segundo de sacar: la repetición arranca en el saque ("
                        + (timing[1] - timing[0]) + " instantes), no muestra el festejo del gol anterior");

        fakeClock[0] += 60_000_000_000L;
        simulation.shoot(1500, 1, 1);
        timing = recorder.snapshotTiming();
        // A 1500-step match stores more than 1024 instants, yet the third replay must still hold
        // the full 180 before the goal.
        ok &= logMigolCheck(recorder.startCount == 3 && timing[3] > 1024
                        && timing[1] - timing[0] == 180,
                "con el partido largo (" + timing[3] + " instantes guardados en una rueda de 512) "
                        + "sigue saliendo entera");

        // El recuadro de la repetición, dibujado encima del juego.
        int frameWidth = 1280;
        int frameHeight = 720;
        // The match is rendered once at time 0.0 into base, which every later shot copies as its
        // backdrop.
        MatchRenderer renderer = new MatchRenderer();
        renderer.assets = HaxballAssets.create();
        renderer.cameraMode = -1;
        renderer.zoom = 1;
        BufferedImage base = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D baseGraphics = base.createGraphics();
        renderer.render(baseGraphics, frameWidth, frameHeight, simulation.room, 0.0);
        baseGraphics.dispose();

        // Steps 75 more times after the goal before the fake-clock samples are taken.
        for (int i = 0; i < 75; i++) {
            simulation.step();
        }

        double replaySeconds = 3.75;
        double goneSeconds = 4.48;
        long timeBase = fakeClock[0];
        double[] frameAgeSeconds = {0.6, 2.2, 3.25, 3.95};
        BufferedImage[] overlay = new BufferedImage[frameAgeSeconds.length];
        int overlayWidth = GhostOverlayRenderer.overlayWidthFor(frameWidth);
        // Height is 16:9 of the width; a 320-wide overlay would be 180 high. Its right edge sits
        // at x = 1268, 12 points inside a 1280 frame.
        int overlayHeight = overlayWidth * 9 / 16;
        // Arriba a la derecha, debajo de la franja de los botones.
        int overlayX = 1268 - overlayWidth;
        int overlayY = 47;
        boolean alineado = true;
        boolean soloSuCuadro = true;
        int pintado = Integer.MAX_VALUE;
        boolean centroLibre = true;
        boolean dentroDeLaCancha = true;
        for (int i = 0; i < frameAgeSeconds.length; i++) {
            // The clock is set to timeBase plus the age in nanoseconds; 2.2 s gives timeBase +
            // 2,200,000,000.
            fakeClock[0] = timeBase + (long) (frameAgeSeconds[i] * 1_000_000_000.0);
            BufferedImage shot = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D shotGraphics = shot.createGraphics();
            shotGraphics.drawImage(base, 0, 0, null);
            recorder.render(shotGraphics, frameWidth, frameHeight, renderer, true);
            shotGraphics.dispose();
            overlay[i] = shot;

            // A second render onto pure magenta isolates what the recorder draws, since the shot
            // above already holds the match.
            BufferedImage mide = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D midiendo = mide.createGraphics();
            midiendo.setColor(new Color(MAGENTA));
            midiendo.fillRect(0, 0, frameWidth, frameHeight);
            recorder.render(midiendo, frameWidth, frameHeight, renderer, true);
            midiendo.dispose();

            // overlayBounds is read after render and must match x, y, width, height exactly at
            // every age.
            int[] bounds = recorder.overlayBounds;
            alineado &= bounds[0] == overlayX && bounds[1] == overlayY
                    && bounds[2] == overlayWidth && bounds[3] == overlayHeight;
            // Todo lo pintado tiene que caer dentro del recuadro.
            int dentro = 0;
            int[] midePx = livePixels(mide);
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < frameWidth; x++) {
                    if ((midePx[y * frameWidth + x] & 0xFFFFFF) == MAGENTA) {
                        continue;
                    }
                    boolean enRecuadro = x >= overlayX && y >= overlayY
                            && x < overlayX + overlayWidth && y < overlayY + overlayHeight;
                    if (enRecuadro) {
                        dentro++;
                    } else {
                        soloSuCuadro = false;
                    }
                }
            }
            // Keeps the smallest painted count across the four ages; any painted point outside the
            // box has already cleared soloSuCuadro.
            pintado = Math.min(pintado, dentro);
            // Las esquinas quedan sin pintar; el borde de arriba sí se pinta.
            centroLibre &= (mide.getRGB(overlayX, overlayY) & 0xFFFFFF) == MAGENTA
                    && (mide.getRGB(overlayX + overlayWidth - 1,
                    overlayY + overlayHeight - 1) & 0xFFFFFF) == MAGENTA
                    && (mide.getRGB(overlayX + overlayWidth / 2, overlayY) & 0xFFFFFF) != MAGENTA;

            // overlayState holds the overlay camera's centre in [0] and [1] and its scale in [2].
            // Half the overlay size divided by scale is its half-view in field units; width 320 at
            // scale 2 gives 80. Added to the centre's absolute value, it must not exceed
            // stadium.width or height, within 1e-6.
            double scale = recorder.overlayState[2];
            dentroDeLaCancha &= Math.abs(recorder.overlayState[0])
                    + overlayWidth * 0.5 / scale <= stadium.width + 1e-6
                    && Math.abs(recorder.overlayState[1])
                    + overlayHeight * 0.5 / scale <= stadium.height + 1e-6;
        }
        ok &= logMigolCheck(alineado, "el recuadro va arriba a la derecha, debajo de la franja "
                + "de los botones (" + overlayWidth + " × " + overlayHeight + " en "
                + overlayX + ", " + overlayY + ", de un juego de " + frameWidth + " × " + frameHeight + ")");
        // Allows up to 160 unpainted corner points but requires at least one, so a fully square
        // fill fails.
        ok &= logMigolCheck(soloSuCuadro && pintado
                        >= overlayWidth * overlayHeight - 160 && pintado < overlayWidth * overlayHeight,
                "pinta su lugar (" + pintado + " de sus " + overlayWidth * overlayHeight
                        + " puntos: todos menos las puntas) y ni un punto de afuera");
        ok &= logMigolCheck(centroLibre, "las puntas son redondas (el punto de cada esquina queda "
                + "como estaba) y el borde no");
        ok &= logMigolCheck(dentroDeLaCancha, "la cámara del recuadro no se sale de la cancha");

        // A los 90 ms todavía entra corriéndose desde la derecha.
        fakeClock[0] = timeBase + 90_000_000L;
        BufferedImage entrando = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D entrandoGraphics = entrando.createGraphics();
        entrandoGraphics.drawImage(base, 0, 0, null);
        recorder.render(entrandoGraphics, frameWidth, frameHeight, renderer, true);
        entrandoGraphics.dispose();
        ok &= logMigolCheck(recorder.overlayBounds[0] > overlayX && recorder.isPlaying(),
                "aparece de a poco, corriéndose desde la derecha (a mitad de camino está "
                        + (recorder.overlayBounds[0] - overlayX) + " puntos corrido)");

        // Pasado su tiempo se fue sola: el cuadro queda igual al de base,
        // punto por punto.
        fakeClock[0] = timeBase + 4_530_000_000L;
        BufferedImage after = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D afterGraphics = after.createGraphics();
        afterGraphics.drawImage(base, 0, 0, null);
        recorder.render(afterGraphics, frameWidth, frameHeight, renderer, true);
        afterGraphics.dispose();
        boolean clean = true;
        for (int y = 0; y < frameHeight && clean; y++) {
            for (int x = 0; x < frameWidth; x++) {
                if (after.getRGB(x, y) != base.getRGB(x, y)) {
                    clean = false;
                    break;
                }
            }
        }
        ok &= logMigolCheck(clean && !recorder.isPlaying(),
                "a los " + String.format(Locale.ROOT, "%.1f", goneSeconds) + " segundos se fue sola: no queda nada dibujado");

        // Y si el partido se corta con la repetición a la vista, se va
        // en el acto.
        fakeClock[0] += 60_000_000_000L;
        // A new goal starts a replay; render is then called with false as its last argument, and
        // the replay must be off afterwards.
        simulation.shoot(300, 1, 1);
        boolean estabaPuesto = recorder.isPlaying();
        Graphics2D apagarGraphics = after.createGraphics();
        recorder.render(apagarGraphics, frameWidth, frameHeight, renderer, false);
        apagarGraphics.dispose();
        ok &= logMigolCheck(estabaPuesto && !recorder.isPlaying(),
                "si el partido se corta con la repetición a la vista, se va en el acto");

        // Cuánto cuesta dibujar el recuadro, cuadro por cuadro.
        fakeClock[0] += 60_000_000_000L;
        simulation.shoot(300, 1, 1);
        long realBase = fakeClock[0];
        for (int i = 0; i < 75; i++) {
            simulation.step();
        }
        BufferedImage benchCanvas = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D benchGraphics = benchCanvas.createGraphics();
        long totalCost = 0;
        int frames = 0;
        // Totals are reset at the start of every pass, so only the third pass is reported and the
        // first two act as warm-up.
        for (int pass = 0; pass < 3; pass++) {
            totalCost = 0;
            frames = 0;
            // Steps of about 6.06 ms from 0.3 s to 3.75 s give roughly 570 frames. Each frame's
            // time is set through the fake clock while cost is measured on the real
            // System.nanoTime.
            for (double second = 0.3; second < replaySeconds; second += 0.006060606060606061) {
                fakeClock[0] = realBase + (long) (second * 1_000_000_000.0);
                long started = System.nanoTime();
                recorder.render(benchGraphics, frameWidth, frameHeight, renderer, true);
                totalCost += System.nanoTime() - started;
                frames++;
            }
        }
        benchGraphics.dispose();
        System.out.println("MIGOL costo: dibujar el recuadro lleva "
                + String.format(Locale.ROOT, "%.3f", totalCost / 1e6 / frames)
                + " ms por cuadro (" + frames + " cuadros, sin el cuadro propio de la ventana)");

        // La hoja: los cuatro cuadros arriba y, abajo, el tercero en grande.
        if (outputPath != null) {
            // Each cell is the overlay plus 10 points of margin per side. With the overlay's right
            // edge at 1268 the crop ends at 1278, inside the 1280 frame, so getSubimage stays in
            // bounds.
            int cellWidth = overlayWidth + 20;
            int cellHeight = overlayHeight + 20;
            int sheetWidth = cellWidth * 2;
            // Four cell heights: two rows for the 2×2 grid of shots and two for the enlarged copy.
            int sheetHeight = cellHeight * 2 + cellHeight * 2;
            BufferedImage sheet = new BufferedImage(sheetWidth, sheetHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D sheetGraphics = sheet.createGraphics();
            for (int i = 0; i < frameAgeSeconds.length; i++) {
                BufferedImage zoom = overlay[i].getSubimage(
                        overlayX - 10, overlayY - 10, cellWidth, cellHeight);
                sheetGraphics.drawImage(zoom, (i % 2) * cellWidth, (i / 2) * cellHeight, null);
            }
            // The third shot (3.25 s) is stretched to twice the cell size with nearest-neighbour
            // sampling, so its pixels stay sharp.
            BufferedImage crop = overlay[2].getSubimage(
                    overlayX - 10, overlayY - 10, cellWidth, cellHeight);
            sheetGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            sheetGraphics.drawImage(crop, 0, cellHeight * 2, sheetWidth, cellHeight * 2, null);
            sheetGraphics.dispose();
            ImageIO.write(sheet, "png", new File(outputPath));
            System.out.println("MIGOL hoja: " + outputPath);
        }

        System.out.println(ok ? "MIGOL BIEN" : "MIGOL CON FALLAS");
        // A nonzero exit status marks failure for whatever launched the run.
        if (!ok) {
            System.exit(1);
        }
    }
    /*
     * Command-line checks for parts of the engine, each run without the usual window flow, plus small
     * image and JPEG helpers. The page test opens a local page in a hidden frame and ticks a checkbox
     * session until it finishes. The drawing test renders every icon onto a PNG sheet and checks each
     * one's shape alone. The LAN test listens for peers for some seconds, and the input test checks
     * gamepad direction bits, the default key maps and gamepad start-up. Each runner prints Spanish
     * status lines, and the page and input tests always end the process with exit code 0 on success
     * and 1 on failure.
     */

    /**
     * Scales src to d×d into a new ARGB image (type 2) whose drawing is clipped to the inscribed
     * ellipse, so pixels outside the circle stay fully transparent.
     */
    private static BufferedImage clipToCircle(BufferedImage src, int d) {
        BufferedImage out = new BufferedImage(d, d, 2);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.clip(new Ellipse2D.Double(0, 0, d, d));
        g.drawImage(src, 0, 0, d, d, null);
        g.dispose();
        return out;
    }
    /**
     * Fills an antialiased white disc first, then draws src with SrcIn so the image survives only
     * where the disc has alpha and takes the disc's soft edge; drawing in the other order would
     * leave only the white disc.
     */
    private static BufferedImage makeCircleMask(BufferedImage src, int d) {
        BufferedImage m = new BufferedImage(d, d, 2);
        Graphics2D mg = m.createGraphics();
        mg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        mg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        mg.setColor(Color.WHITE);
        mg.fill(new Ellipse2D.Double(0, 0, d, d));
        mg.setComposite(AlphaComposite.SrcIn);
        mg.drawImage(src, 0, 0, d, d, null);
        mg.dispose();
        return m;
    }
    /**
     * Returns {min, max} of the green channel over fully opaque pixels, skipping a border trim
     * pixels wide on every side; when no pixel qualifies the result stays {255, 0}, with min above
     * max.
     */
    private static int[] greenRange(BufferedImage img, int trim) {
        int minG = 255;
        int maxG = 0;
        for (int y = trim; y < img.getHeight() - trim; y++) {
            for (int x = trim; x < img.getWidth() - trim; x++) {
                int p;
                // The unsigned shift yields alpha as 0–255; a signed shift would make opaque
                // pixels negative and fail the test.
                if ((p = img.getRGB(x, y)) >>> 24 >= 255) {
                    minG = Math.min(minG, p >> 8 & 0xFF);
                    maxG = Math.max(maxG, p >> 8 & 0xFF);
                }
            }
        }
        return new int[]{minG, maxG};
    }
    /**
     * Averages the absolute per-channel difference between horizontally adjacent pixels that are
     * both opaque; n counts channels, so one pair (10,20,30) and (13,20,24) gives sum 9, n 3 and
     * "3.0".
     */
    private static String averageNeighborDelta(BufferedImage img) {
        long sum = 0;
        long n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x + 1 < img.getWidth(); x++) {
                int p;
                int q;
                if ((p = img.getRGB(x, y)) >>> 24 >= 255 && (q = img.getRGB(x + 1, y)) >>> 24 >= 255) {
                    sum += Math.abs((p >> 16 & 0xFF) - (q >> 16 & 0xFF)) + Math.abs((p >> 8 & 0xFF) - (q >> 8 & 0xFF)) + Math.abs((p & 0xFF) - (q & 0xFF));
                    n += 3;
                }
            }
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale; with no
        // opaque pairs the result is "0.0" rather than a division by zero.
        return String.format(Locale.ROOT, "%.1f", n == 0 ? 0.0 : sum / (double) n);
    }
    /**
     * Red above 150 and blue below 100; green and alpha are not looked at, so red 200, blue 50
     * passes whatever its green.
     */
    private static boolean isRedPixel(int p) {
        if ((p >> 16 & 0xFF) > 150 && (p & 0xFF) < 100) {
            return true;
        }
        return false;
    }
    /**
     * Mirror of isRedPixel: blue above 150 and red below 100, ignoring green and alpha.
     */
    private static boolean isBluePixel(int p) {
        if ((p & 0xFF) > 150 && (p >> 16 & 0xFF) < 100) {
            return true;
        }
        return false;
    }
    /**
     * Unlike the red and blue tests this one also demands full opacity; it needs green above 150
     * and red below 60, with blue ignored.
     */
    private static boolean isGreenPixel(int p) {
        if (p >>> 24 == 255 && (p >> 8 & 0xFF) > 150 && (p >> 16 & 0xFF) < 60) {
            return true;
        }
        return false;
    }
    // Inserts an APP1 Exif segment holding only the orientation tag right after the JPEG's SOI marker;
    // "inte" picks little-endian (II) byte order, otherwise big-endian (MM).
    private static byte[] insertExifOrientation(byte[] jpeg, int orientation, boolean inte) {
        byte[] ifd;
        if (inte) {
            ifd = new byte[]{0x49, 0x49, 0x2A, 0, 0x08, 0, 0, 0, 0x01, 0, 0x12, 0x01, 0x03, 0, 0x01, 0, 0, 0, (byte) orientation, 0, 0, 0, 0, 0, 0, 0};
        } else {
            ifd = new byte[]{0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 0x08, 0, 0x01, 0x01, 0x12, 0, 0x03, 0, 0, 0, 0x01, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        }
        byte[] tiff = ifd;
        // The length field counts itself, the six identifier bytes and the TIFF data, but not the
        // marker: with the 26-byte block, total is 34 and the segment is 36 bytes.
        int total = tiff.length + 8;
        byte[] seg = new byte[tiff.length + 10];
        seg[0] = (byte) 0xFF;
        seg[1] = (byte) 0xE1;
        seg[2] = (byte) (total >> 8);
        seg[3] = (byte) total;
        seg[4] = 0x45;
        seg[5] = 0x78;
        seg[6] = 0x69;
        seg[7] = 0x66;
        // Bytes 8 and 9 stay zero from array creation, closing the identifier before the TIFF data
        // starts at offset 10.
        System.arraycopy(tiff, 0, seg, 10, tiff.length);
        // The first two input bytes are kept, the segment follows them and the rest of the input
        // comes after, so the input must hold at least two bytes.
        byte[] result = new byte[jpeg.length + seg.length];
        result[0] = jpeg[0];
        result[1] = jpeg[1];
        System.arraycopy(seg, 0, result, 2, seg.length);
        System.arraycopy(jpeg, 2, result, 2 + seg.length, jpeg.length - 2);
        return result;
    }
    /**
     * The URL comes from args[1] or RoomConnection.tokenPageUrl(); a URL that NetErrors.isLocalHost rejects ends the
     * process with code 1 before any window is made.
     */
    private static void runPageTest(String[] args) throws Exception {
        String url;
        if (args.length > 1) {
            url = args[1];
        } else {
            url = RoomConnection.tokenPageUrl();
        }
        if (!NetErrors.isLocalHost(url)) {
            System.out.println("POR QUÉ: de prueba solo se abre una página de esta computadora (la de HaxBall la pasa una persona, desde el programa).");
            System.exit(1);
        }

        JFrame frame = new JFrame("prueba de la casilla");
        Canvas canvas = new Canvas();
        // The window is placed far off-screen and never takes focus.
        SwingUtilities.invokeAndWait(() -> {
            canvas.setPreferredSize(new Dimension(640, 360));
            canvas.setBackground(UiPainter.flatBackground);
            frame.add(canvas);
            frame.pack();
            frame.setAutoRequestFocus(false);
            frame.setFocusableWindowState(false);
            frame.setLocation(-30000, -30000);
            frame.setVisible(true);
        });

        // invokeAndWait blocks until the frame is packed and shown on the event thread, so the
        // session opens on a canvas that already exists on screen.
        RoomSession session = RoomSession.start(url, frame, canvas, UiPainter.flatBackground, true, System.out::println);
        RoomSession.RoomState last = null;
        // Ticks about every 50 ms and prints the state only when it changes by reference; there is
        // no timeout, so the loop ends only when the session reports it is finished.
        while (!session.isFinished()) {
            session.moveTo(16 * 10, 16 * 8 + 9);
            if (session.state != last) {
                last = session.state;
                System.out.println("ESTADO: " + last);
            }
            Thread.sleep(50);
        }

        System.out.println("ESTADO: " + session.state);
        if (session.state == RoomSession.RoomState.LISTA) {
            System.out.println("TOKEN: " + session.token);
        } else {
            System.out.println("POR QUÉ: " + session.failure);
        }
        System.out.println("CERRADA");
        System.exit(session.state == RoomSession.RoomState.LISTA ? 0 : 1);
    }
    /**
     * Lays 30 icons out in 7 columns of 150-pixel cells and 110-pixel rows: icon 9 sits at column
     * 2, row 1, so cx 300 and cy 110. Each is drawn at sizes 14, 20 and 48 and once more in a dark
     * colour on a white chip.
     */
    private static void writeDrawingSheet(String path) throws Exception {
        int n = 30;
        int cols = 7;
        int cellW = 16 * 9 + 6;
        BufferedImage sheet = new BufferedImage(1050, 570, 1);
        Graphics2D g = sheet.createGraphics();
        UiPainter.setAntialiasing(g);
        g.setColor(new Color(858164));
        g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
        Font small = new Font("Segoe UI", 0, 11);
        // Starts at 1 and is ANDed with each icon's 0 or 1 result, so a single failing icon clears
        // it for good.
        int ok = 1;
        Set<String> fingerprint = new HashSet<>();
        for (int i = 0; i < n; i++) {
            int cx = i % cols * cellW;
            int cy = i / cols * 110;
            g.setColor(Color.WHITE);
            IconDrawer.drawIcon(g, i, cx + 10, cy + 48, 14);
            IconDrawer.drawIcon(g, i, cx + 34, cy + 42, 20);
            IconDrawer.drawIcon(g, i, cx + 64, cy + 14, 48);
            g.setColor(Color.WHITE);
            g.fillRoundRect(cx + 118, cy + 40, 26, 24, 10, 10);
            g.setColor(new Color(465462));
            IconDrawer.drawIcon(g, i, cx + 124, cy + 45, 14);
            g.setColor(new Color(12042454));
            g.setFont(small);
            g.drawString(i + " " + IconDrawer.getLabel(i), cx + 10, cy + 82);
            // Draw the icon alone in a 32x32 image with a 16x16 square in the middle to check that
            // it paints enough, stays inside the square and differs from the others.
            BufferedImage icon = new BufferedImage(32, 32, 2);
            Graphics2D ig = icon.createGraphics();
            ig.setColor(Color.WHITE);
            IconDrawer.drawIcon(ig, i, 8, 8, 16);
            ig.dispose();
            // Pixels with alpha above 40 count as painted, inside or outside the central square;
            // the fingerprint keeps a stricter alpha above 128 as '1' or '0', giving 1024
            // characters per icon.
            int inA = 0;
            int outA = 0;
            StringBuilder shapeBits = new StringBuilder();
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    int a;
                    if ((a = icon.getRGB(x, y) >>> 24) > 40) {
                        if (x >= 8 && x < 24 && y >= 8 && y < 24) {
                            inA++;
                        } else {
                            outA++;
                        }
                    }
                    int c;
                    if (a > 128) {
                        c = 49;
                    } else {
                        c = 48;
                    }
                    shapeBits.append((char) c);
                }
            }
            // add returns false when the same fingerprint was seen before, so of two identical
            // icons only the later one is reported.
            boolean unique = fingerprint.add(shapeBits.toString());
            int shapeOk;
            // An icon passes with at least 20 painted pixels inside, none outside and a
            // fingerprint of its own.
            if (inA >= 20 && outA == 0 && unique) {
                shapeOk = 1;
            } else {
                shapeOk = 0;
            }
            if (shapeOk == 0) {
                PrintStream out = System.out;
                String extra;
                if (!unique) {
                    extra = "; es igual a otro";
                } else {
                    extra = "";
                }
                out.println("DIBUJO MAL: " + i + " " + IconDrawer.getLabel(i) + " (pinta " + inA + " puntos adentro y " + outA + " afuera de su cuadrado" + extra + ")");
            }
            ok &= shapeOk;
        }
        g.dispose();
        // The sheet is written even when an icon fails, so it can be inspected before the exit
        // with code 1.
        ImageIO.write(sheet, "png", new File(path));
        PrintStream out = System.out;
        String verdict;
        if (ok != 0) {
            verdict = " · todos pintan, ninguno se sale de su cuadrado y no hay dos iguales";
        } else {
            verdict = " · HAY ALGUNO MAL";
        }
        out.println("DIBUJOS: " + n + verdict);
        System.out.println("hoja: " + path);
        if (ok == 0) {
            System.exit(1);
        }
    }
    /**
     * Reads the whole file and decodes it as UTF-8; a relative name resolves against the working
     * directory.
     */
    private static String readTextFile(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
    }
    /**
     * The listening time comes from args[1] as whole seconds, 10 by default; a non-numeric
     * argument throws from parseInt.
     */
    private static void runLanTest(String[] args) throws Exception {
        int seconds;
        if (args.length > 1) {
            seconds = Integer.parseInt(args[1]);
        } else {
            seconds = 10;
        }
        LanSession lan = LanSession.start();
        // Each run of the printer reads lan.livePeers() afresh; installing it as onChange before
        // sleeping prints every change during the wait, and the last run prints the final list.
        Runnable[] show = new Runnable[1];
        show[0] = () -> {
            StringBuilder line = new StringBuilder("LAN: " + lan.livePeers().size());
            for (LanSession.LanPeer p : lan.livePeers()) {
                line.append(" · ").append(p.id).append(" «").append(p.name).append("» ")
                        .append(p.players).append('/').append(p.capacity)
                        .append(p.passwordProtected ? " clave " : " ").append(p.url());
            }
            System.out.println(line);
        };
        lan.onChange = show[0];
        // The 1000L makes the multiplication long, so large second counts don't overflow int.
        Thread.sleep(seconds * 1000L);
        if (lan.listenError != null) {
            System.out.println("LAN PROBLEMA: " + lan.listenError);
        }
        show[0].run();
        lan.close();
    }
    private static void runInputSelfTest() {
        int ok = 0;
        int bad = 0;
        BiConsumer<String, Boolean> check = (desc, good) -> System.out.println((good.booleanValue()
                ? "  \u2713 " : "  \u2717 ") + desc);

        // Each case: stick x and y (thousandths), d-pad up/down/left/right, kick, inverted, expected bits.
        int[][] cases = new int[9][];
        // From the expectations: right gives 8, left 4, up 1 and down 2, diagonals combine
        // (700,-700 gives 9), 0.2 on both axes gives nothing, inversion turns up into 2, and d-pad
        // up, left and kick give 21 = 1 + 4 + 16.
        cases[0] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        cases[1] = new int[]{200, -200, 0, 0, 0, 0, 0, 0, 0};
        cases[2] = new int[]{900, 0, 0, 0, 0, 0, 0, 0, 8};
        cases[3] = new int[]{-900, 0, 0, 0, 0, 0, 0, 0, 4};
        cases[4] = new int[]{0, -900, 0, 0, 0, 0, 0, 0, 1};
        cases[5] = new int[]{0, 900, 0, 0, 0, 0, 0, 0, 2};
        cases[6] = new int[]{700, -700, 0, 0, 0, 0, 0, 0, 9};
        cases[7] = new int[]{0, -900, 0, 0, 0, 0, 0, 1, 2};
        cases[8] = new int[]{0, 0, 1, 0, 1, 0, 1, 0, 21};
        for (int[] e : cases) {
            int got;
            // Thousandths become doubles and the 0/1 flags become booleans by comparing with 1.
            got = GamepadReader.directionBits(e[0] / 1000.0, e[1] / 1000.0, e[2] == 1, e[3] == 1, e[4] == 1, e[5] == 1, e[6] == 1, e[7] == 1);
            boolean good2 = got == e[8];
            if (good2) {
                ok++;
            } else {
                bad++;
            }
            String invertida = e[7] == 1 ? " invertida" : "";
            String quePide;
            if (good2) {
                quePide = "";
            } else {
                quePide = " (esperaba " + e[8] + ")";
            }
            check.accept("palanca " + e[0] / 1000.0 + "," + e[1] / 1000.0 + " cruz " + e[2] + e[3] + e[4] + e[5]
                    + " patea " + e[6] + invertida + " → " + got + quePide, good2);
        }

        // The player-1 map is copied in order and loses every key player 2 also uses; the check
        // passes only if both the rest and player 2 still bind all five actions.
        Map<?, ?> p1 = PreferenceStore.defaultKeys();
        Map<?, ?> p2 = PreferenceStore.defaultKeysPlayer2();
        Map<Object, Object> compartidas = new LinkedHashMap<>(p1);
        compartidas.keySet().removeAll(p2.keySet());
        String[] juntas = new String[]{"Up", "Down", "Left", "Right", "Kick"};
        boolean limpias = true;
        for (String accion : juntas) {
            limpias &= compartidas.containsValue(accion) && p2.containsValue(accion);
        }
        if (limpias) {
            ok++;
        } else {
            bad++;
        }
        check.accept("de fábrica, los dos tienen las cinco acciones sin compartir teclas (al 1 le quedan " + compartidas.keySet() + ")", limpias);

        // A single poll decides start-up: a null statusMessage counts as success, and any message
        // is shown in the failing line.
        GamepadReader gp = new GamepadReader();
        gp.poll();
        boolean arranca = gp.statusMessage == null;
        if (arranca) {
            ok++;
        } else {
            bad++;
        }
        String detalle = arranca ? "" : ": " + gp.statusMessage;
        check.accept("Jamepad arranca" + detalle, arranca);

        // countPressed serves here as the number of connected controllers, each listed with its
        // name and flags.
        System.out.println("  mandos conectados: " + gp.countPressed());
        for (int i = 0; i < gp.countPressed(); i++) {
            System.out.println("    " + (i + 1) + ". " + gp.nameOf(i) + " (aprieta " + gp.flagsOf(i) + ")");
        }

        System.out.println(ok + " bien, " + bad + " mal");
        PrintStream out = System.out;
        String veredicto;
        if (bad == 0) {
            veredicto = "MANDOS BIEN";
        } else {
            veredicto = "MANDOS MAL";
        }
        out.println(veredicto);
        // Exit code 0 only when every check passed, 1 otherwise.
        if (bad != 0) {
            System.exit(1);
        } else {
            System.exit(0);
        }
    }
    /*
     * Runs headless checks that each print their results and then end the process with exit code 0 or
     * 1. One check probes the packaged libraries and decodes sample images. Another replays a recorded
     * .hbr2 match to see whether it reproduces. A third measures the length of audio files. The
     * remaining helpers log weather and training checks, draw one weather frame into an image, copy
     * its pixels, and turn a position difference into direction key bits.
     */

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
        String sala = game.name;
        String cancha = game.stadium.name;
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
                + (m == null ? "sin partido" : ("marcador " + m.redScore + "-" + m.blueScore)));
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
    private static void renderFrame(BufferedImage img, WeatherEffects clima, int x, int y, int ancho, int alto, double tiempo, boolean aPixeles) {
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
    private static int[] pixelCopy(BufferedImage img) {
        // The backing array is cloned so that later drawing into the same image does not change
        // this snapshot.
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData().clone();
    }
    /** Imprime el resultado de una verificación del entrenamiento y lo devuelve. */
    private static boolean logTrainingStatus(boolean ok, String mensaje) {
        System.out.println((ok ? "ENTRENAMIENTO ok: " : "ENTRENAMIENTO MAL: ") + mensaje);
        return ok;
    }
    /**
     * Bits de dirección para ir de {@code desde} hacia {@code hasta}: 8 o 4 según x,
     * 2 o 1 según y; las diferencias de hasta 2 no cuentan.
     */
    private static int diffFlags(Body desde, Body hasta) {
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
    /*
     * Runs the training mode headless as a self-check and exits with status 1 if any check fails.
     * runTrainingCheck drives TrainingScreen instances step by step with fixed input flags: shooter
     * and keeper rounds, AI against AI, touch rules, extrapolation and feints. It then calls the other
     * verify methods and paints the real screens onto in-memory images. Each check goes through
     * logTrainingStatus and is folded into one ok flag. The private helpers move the player through
     * circuit spots, gates, cones and stations with the same screen physics, calling moveTo and then
     * step so each placement takes effect.
     */

    /**
     * Verifica el entrenamiento sin mostrar nada y, si outPath no es null, guarda ahí la hoja
     * con el menú, el tirador, el circuito y el mapa del circuito.
     */
    private static void runTrainingCheck(String outPath) throws Exception {
        // Every later check is written as check && ok, so the check runs and logs before ok is
        // read; one failure never stops the others from running.
        boolean ok = true;
        // With the system property entreno.solo set to jugadas, only verifyPlays runs and the
        // process exits right there with 0 or 1.
        if ("jugadas".equals(System.getProperty("entreno.solo"))) {
            ok = verifyPlays(outPath);
            System.out.println(ok ? "OK: las jugadas del entrenamiento andan."
                    : "FALLÓ algo de las jugadas.");
            System.exit(ok ? 0 : 1);
        }

        // Las rondas de tiros tienen tiempo: sin patear, las 12 se terminan solas; con el
        // arquero quieto, la IA patea y hace gol.
        Stadium cancha = Stadium.fromJson(Ventana.loadCancha("nanduti-futsal-x3"));
        // The first two arguments are null and only step is called on these screens, so none of
        // them paints anything.
        TrainingScreen solo = new TrainingScreen(null, null, 5);
        solo.enterPhase(TrainingScreen.Mode.TIRADOR, cancha);
        // The loop is capped at 60 * 180 = 10800 steps, three minutes if one step is a sixtieth of
        // a second, as the seconds figure in the check below assumes.
        for (int f = 0; f < 60 * 180 && solo.shotsTaken < 12; f++) {
            solo.tick(0);
        }
        // wide == shots requires every one of the idle rounds to be counted as wide, with no goal
        // and no save.
        ok = logTrainingStatus(solo.shotsTaken >= 12 && solo.misses == solo.shotsTaken,
                "ser tirador sin patear: las rondas se terminan solas por el tiempo (" + solo.shotsTaken + " de 12)") && ok;
        TrainingScreen gk = new TrainingScreen(null, null, 6);
        gk.enterPhase(TrainingScreen.Mode.ARQUERO, cancha);
        // gkFrames is declared outside the loop so its final count can give the seconds per shot,
        // e.g. 9600 steps over 40 shots is 9600 / 60 / 40 = 4.0 s.
        int gkFrames;
        for (gkFrames = 0; gkFrames < 60 * 600 && gk.shotsTaken < 40; gkFrames++) {
            gk.tick(0);
        }
        ok = logTrainingStatus(gk.shotsTaken >= 40 && gk.goals >= 30,
                "gkear quieto: la IA patea y hace gol (" + gk.goals + " de " + gk.shotsTaken + ", "
                        + String.format("%.1f", gkFrames / 60.0 / Math.max(1, gk.shotsTaken))
                        + " s por tiro)") && ok;
        // IA contra IA en las tres dificultades.
        int[] s6 = new int[3];
        // maxV and r gather data over all three difficulty runs and are only judged after the
        // loop, by the speed check and the never-ending-match check.
        double maxV = 0;
        boolean r = false;
        for (int d = 0; d < 3; d++) {
            // Each difficulty gets its own screen and a different third argument, d + 40, and is
            // capped at 150 shots or 108000 steps.
            TrainingScreen sh = new TrainingScreen(null, null, d + 40);
            sh.difficulty = d;
            sh.autoKeep = true;
            sh.enterPhase(TrainingScreen.Mode.TIRADOR, cancha);
            for (int f = 0; f < 60 * 1800 && sh.shotsTaken < 150; f++) {
                sh.tick(0);
                // The shooter body is read again after every step, and the measurements below are
                // taken only while the screen reports the play as live.
                Body cuerpoTirador = sh.shooter.body;
                if (sh.isFree()) {
                    double alPie = Math.hypot(sh.match.getBall().x - cuerpoTirador.x,
                            sh.match.getBall().y - cuerpoTirador.y);
                    // Speed is sampled only while the ball is more than 60 units from the shooter,
                    // so moments at the ball do not count toward maxV.
                    if (alPie > 60) {
                        maxV = Math.max(maxV, Math.hypot(cuerpoTirador.vx, cuerpoTirador.vy));
                    }
                    // State 3 is what the never-ending-match check treats as the match ending, so
                    // seeing it even once fails that check.
                    if (sh.match.state == 3) {
                        r = true;
                    }
                }
            }
            // Saves are stored per difficulty so the next check can compare them; easy, normal,
            // hard must be strictly increasing.
            int at = sh.saves;
            s6[d] = at;
            ok = logTrainingStatus(sh.shotsTaken >= 150 && sh.goals > 0 && at > 0,
                    "IA contra IA, arquero " + TrainingScreen.difficultyNames[d] + ": " + sh.goals + " goles, " + at
                            + " atajadas y " + sh.misses + " afuera en " + sh.shotsTaken + " tiros") && ok;
        }
        // La dificultad se tiene que notar: las atajadas crecen de fácil a difícil.
        ok = logTrainingStatus(s6[2] > s6[1] && s6[1] > s6[0],
                "la dificultad se nota: el arquero ataja " + s6[0] + " / " + s6[1] + " / " + s6[2]) && ok;
        // La IA no corre más rápido que la velocidad límite de una persona en esta física.
        PlayerPhysics physics = cancha.playerPhysics;
        // a / (1 - damping) is the steady speed where a speed updated as v * damping +
        // acceleration stops changing; 0.02 is slack, taken back out for the printed figure.
        double vMaxPersona = physics.acceleration / (1.0 - physics.damping) + 0.02;
        ok = logTrainingStatus(maxV <= vMaxPersona,
                String.format("la IA corre como una persona: hasta %.2f (una persona llega a %.2f)", maxV,
                        vMaxPersona - 0.02)) && ok;
        ok = logTrainingStatus(!r,
                "el partido no se termina nunca (sin límite de tiempo ni de goles)") && ok;
        // De un toque: llevar la pelota sin patear pierde el tiro.
        TrainingScreen runn = new TrainingScreen(null, null, 11);
        runn.enterPhase(TrainingScreen.Mode.TIRADOR, cancha);
        // The player is steered with diffFlags toward the ball for up to 480 steps; the pass
        // condition is ARRASTRE with no goal.
        for (int f = 0; f < 60 * 8 && runn.outcome == null; f++) {
            runn.tick(diffFlags(runn.goalkeeper.body, runn.match.getBall()));
        }
        ok = logTrainingStatus(runn.outcome == TrainingScreen.Outcome.ARRASTRE && runn.goals == 0,
                "de un toque: si la llevás sin patear, perdés el tiro (" + runn.outcome + ")") && ok;
        // Un roce corto, en cambio, no es llevarla.
        TrainingScreen touch = new TrainingScreen(null, null, 11);
        touch.enterPhase(TrainingScreen.Mode.TIRADOR, cancha);
        // pisadaEn holds the first step of contact, which counts as centres within the two radii
        // plus 1.5; -1 means no contact yet.
        int pisadaEn = -1;
        for (int f = 0; f < 60 * 4 && touch.outcome == null; f++) {
            Body bo = touch.match.getBall();
            Body ar = touch.goalkeeper.body;
            double al = Math.hypot(bo.x - ar.x, bo.y - ar.y);
            if (al <= bo.radius + ar.radius + 1.5 && pisadaEn < 0) {
                pisadaEn = f;
            }
            // Steering stops from the fifth step after contact, e.g. contact at 40 means the loop
            // ends at 45, so the touch stays short.
            if (pisadaEn >= 0 && f - pisadaEn > 4) {
                break;
            }
            touch.tick(diffFlags(ar, bo));
        }
        // Up to 60 idle steps let any result settle; the check needs no result and a dribble of 1
        // to 18 steps.
        for (int f = 0; f < 60 && touch.outcome == null; f++) {
            touch.tick(0);
        }
        ok = logTrainingStatus(pisadaEn >= 0 && touch.outcome == null && touch.dragFrames > 0
                        && touch.dragFrames <= 18,
                "de un toque: un roce corto no pierde el tiro (llevada " + touch.dragFrames + " pasos, "
                        + touch.outcome + ")") && ok;
        // Patearla dos veces no es dos toques: es un doble toque (falta).
        TrainingScreen dbl = new TrainingScreen(null, null, 12);
        dbl.enterPhase(TrainingScreen.Mode.TIRADOR, cancha);
        boolean pateada = false;
        // The run has three states: steer and kick until the ball speed exceeds 1, one idle step,
        // then push the player back onto the ball and kick again.
        boolean quieto = false;
        for (int f = 0; f < 60 * 8 && dbl.outcome == null; f++) {
            Body bo = dbl.match.getBall();
            Body ar = dbl.goalkeeper.body;
            double al = Math.hypot(bo.x - ar.x, bo.y - ar.y);
            if (!pateada) {
                int flags = diffFlags(ar, bo);
                // Bit 0x10 is added to the steering flags only within 15 units of contact, so the
                // first kick happens close to the ball.
                if (al < bo.radius + ar.radius + 15.0) {
                    flags |= 0x10;
                }
                dbl.tick(flags);
                if (Math.hypot(bo.vx, bo.vy) > 1) {
                    pateada = true;
                }
            } else if (!quieto) {
                dbl.tick(0);
                quieto = true;
            } else if (al > bo.radius + ar.radius + 10) {
                // Se pone al jugador pegado a la pelota, del lado de donde viene, y patea otra vez.
                double ux = (bo.x - ar.x) / al;
                double uy = (bo.y - ar.y) / al;
                ar.x = bo.x - ux * (bo.radius + ar.radius + 1);
                ar.y = bo.y - uy * (bo.radius + ar.radius + 1);
                // 16 is the same 0x10 bit the first kick added, sent alone; the second kick must
                // make the result DOBLE.
                dbl.tick(16);
            } else {
                dbl.tick(0);
            }
        }
        ok = logTrainingStatus(pateada && dbl.outcome == TrainingScreen.Outcome.DOBLE,
                "de un toque: patearla dos veces es doble toque (" + dbl.outcome + ")") && ok;
        // El extrapolation solo cambia lo que se dibuja, no el partido.
        TrainingScreen real = new TrainingScreen(null, null, 21);
        TrainingScreen inter = new TrainingScreen(null, null, 21);
        // The three screens are built and started identically and stepped in lockstep; only the
        // extrapolation setting differs.
        TrainingScreen vuelta = new TrainingScreen(null, null, 21);
        TrainingScreen.Mode agk = TrainingScreen.Mode.ARQUERO;
        real.enterPhase(agk, cancha);
        inter.enterPhase(agk, cancha);
        vuelta.enterPhase(agk, cancha);
        inter.setExtrapolation(180);
        vuelta.setExtrapolation(-100);
        // pasadas is a ring of the last 64 real ball positions, indexed by f & 63; e.g. at f = 70
        // the slot is 6, and six steps back is (64 & 63) = 0.
        double[][] pasadas = new double[64][];
        int centradas = 0;
        int atrasadas = 0;
        int pasadasOk = 0;
        for (int f = 0; f < 300 * 8; f++) {
            real.tick(0);
            inter.tick(0);
            vuelta.tick(0);
            inter.extrapolate();
            vuelta.extrapolate();
            Body jb = inter.match.getBall();
            pasadas[f & 63] = new double[] { jb.x, jb.y };
            // Steps that are not live, slower than 3 or among the first 10 are skipped; the f >=
            // 10 rule also ensures the slot six steps back is filled.
            if (!inter.isFree() || Math.hypot(jb.vx, jb.vy) < 3.0 || f < 10) {
                continue;
            }
            pasadasOk++;
            Body adel = inter.replayMatch.getBall();
            // A positive dot product of the drawn offset with the ball velocity means the drawn
            // ball is ahead along its path, and drawnMatch must be a separate object.
            if ((adel.x - jb.x) * jb.vx + (adel.y - jb.y) * jb.vy > 0
                    && inter.replayMatch != inter.match) {
                centradas++;
            }
            double[] xa = pasadas[(f - 6) & 63];
            Body dibujo = vuelta.replayMatch.getBall();
            // The -100 screen's drawn ball is compared with the other screen's position six steps
            // earlier, which only works because the three runs stay identical.
            if (Math.hypot(dibujo.x - xa[0], dibujo.y - xa[1]) < 1e-3) {
                atrasadas++;
            }
        }
        // Ball x is compared with exact double equality, so all three runs must produce
        // bit-for-bit the same play and more than 5 shots.
        ok = logTrainingStatus(real.shotsTaken == inter.shotsTaken && real.goals == inter.goals
                && real.shotsTaken == vuelta.shotsTaken && real.goals == vuelta.goals
                && real.match.getBall().x == inter.match.getBall().x && real.match.getBall().x == vuelta.match.getBall().x
                && real.shotsTaken > 5,
                "/extrapolation: el partido de verdad es el mismo con y sin (" + real.shotsTaken + " tiros, "
                        + real.goals + " goles)") && ok;
        // Both drawing checks need over 50 sampled steps and a 95% hit rate, e.g. 200 samples need
        // at least 190.
        ok = logTrainingStatus(pasadasOk > 50 && centradas >= pasadasOk * 0.95,
                "/extrapolation 180: la pelota se dibuja más adelante en su camino (" + centradas
                        + " de " + pasadasOk + ")") && ok;
        ok = logTrainingStatus(pasadasOk > 50 && atrasadas >= pasadasOk * 0.95,
                "/extrapolation -100: la pelota se dibuja donde estaba hace 6 pasos (" + atrasadas + " de "
                        + pasadasOk + ")") && ok;
        // Setting 0 and extrapolating once more must leave drawnMatch as the very same object as
        // match.
        inter.setExtrapolation(0);
        inter.extrapolate();
        ok = logTrainingStatus(inter.replayMatch == inter.match, "/extrapolation 0: se dibuja el partido tal cual") && ok;
        // En difícil la IA amaga, no mueve la pelota al amagar y después patea al otro lado.
        TrainingScreen fe = new TrainingScreen(null, null, 13);
        fe.difficulty = 2;
        fe.enterPhase(TrainingScreen.Mode.ARQUERO, cancha);
        int ff = 0;
        int fgOpuesto = 0;
        boolean sacruzo = false;
        for (int f = 0; f < 60 * 600 && fe.shotsTaken < 60; f++) {
            // est keeps the result from before the step, so changes between before and after mark
            // the start and end of a shot.
            TrainingScreen.Outcome est = fe.outcome;
            fe.tick(0);
            // A result going from set to null means a new shot has begun, so the feint mark from
            // the previous shot is cleared.
            if (est != null && fe.outcome == null) {
                sacruzo = false;
            }
            if (fe.outcome == null && fe.feinting) {
                sacruzo = true;
            }
            // Only shots that ended with a feint seen while they were in play are counted, and
            // only goals among them.
            if (est == null && fe.outcome != null && sacruzo) {
                if (fe.outcome == TrainingScreen.Outcome.GOL) {
                    ff++;
                    // The pass condition compares the sign of the ball offset from goalCenterY
                    // with feintSide.
                    if (Math.signum(fe.match.getBall().y - fe.goalCenterY()) == fe.feintSide) {
                        fgOpuesto++;
                    }
                }
                sacruzo = false;
            }
        }
        // Between 15 and 45 feints are required, which is 25% to 75% of the 60-shot cap.
        ok = logTrainingStatus(fe.feints >= 15 && fe.feints <= 45,
                "en difícil la IA amaga: " + fe.feints + " amagues en " + fe.shotsTaken + " tiros") && ok;
        ok = logTrainingStatus(fe.feintBallMoves == 0,
                "amagando no mueve la pelota (la movió " + fe.feintBallMoves + " veces)") && ok;
        ok = logTrainingStatus(ff > 0 && fgOpuesto == ff,
                "después de amagar patea al otro lado (" + fgOpuesto + " de " + ff + " goles)") && ok;
        ok = logTrainingStatus(fe.goals >= fe.shotsTaken / 2,
                "con el amague, igual hace gol a un arquero quieto (" + fe.goals + " de " + fe.shotsTaken + ")") && ok;
        TrainingScreen nm = new TrainingScreen(null, null, 14);
        // Difficulty 1, normal, must produce no feint at all in up to 30 shots.
        nm.difficulty = 1;
        nm.enterPhase(TrainingScreen.Mode.ARQUERO, cancha);
        for (int f = 0; f < 60 * 300 && nm.shotsTaken < 30; f++) {
            nm.tick(0);
        }
        ok = logTrainingStatus(nm.feints == 0, "en normal no amaga (" + nm.feints + ")") && ok;
        ok = verifyCircuitScenario() && ok;
        ok = verifyShotZone() && ok;
        ok = verifyShootingRoles() && ok;
        ok = verifyPlays(outPath) && ok;
        ok = verifyCircuits(outPath) && ok;

        // Las mismas pantallas de la app, pintadas sobre un lienzo.
        UiPainter painter = new UiPainter();
        // Recording is on so painter.hitboxes can be checked for the keys that each drawn frame left
        // behind.
        PreferenceStore settings = new PreferenceStore(true);
        NanduWebClient client = new NanduWebClient(settings, false);
        MainMenuRenderer menuScreen = new MainMenuRenderer(painter, settings, client);
        HomeScreen home = new HomeScreen(painter, client, menuScreen, settings);
        TrainingScreen drill = new TrainingScreen(painter, home,
                9);

        int screenWidth = 1280;
        int screenHeight = 720;
        BufferedImage menuImage = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D menuGfx = menuImage.createGraphics();
        painter.endFrame();
        drill.renderMenu(menuGfx, screenWidth, screenHeight);
        menuGfx.dispose();
        // The menu must show entries for plays, shots and the circuit, and must lack the two keys
        // tied to the coming-soon and in-testing markers.
        ok = logTrainingStatus(
                painter.hitboxes.containsKey("entrenamiento:entrar:jugadas")
                        && !painter.hitboxes.containsKey("entrenamiento:movimientos:proximamente")
                        && painter.hitboxes.containsKey("entrenamiento:entrar:tiros")
                        && painter.hitboxes.containsKey("entrenamiento:circuito")
                        && !painter.hitboxes.containsKey("entrenamiento:circuito:marca"),
                "el menú: Jugadas, Tiros y Circuitos (para todos, sin el cartel de en prueba) se entran con ENTRAR AQUÍ") && ok;

        drill.enterPhase(TrainingScreen.Mode.TIRADOR, cancha);
        BufferedImage tirador = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
        MatchRenderer cam = new MatchRenderer();
        cam.painter = painter;
        cam.cameraMode = -1;
        cam.localPlayer = drill.goalkeeper.id;
        cam.showHud = true;
        // Se dibuja cada 4 pasos mientras hay un resultado, hasta ver el marcador y el cartel.
        boolean carrilConFinal = false;
        // Drawing starts only once a result exists, every fourth step, and stops once both key
        // prefixes appear in the same frame; the cap is 720 steps.
        for (int f = 0; f < 12 * 60 && !carrilConFinal; f++) {
            drill.tick(0);
            if (drill.outcome == null || f % 4 != 0) {
                continue;
            }
            Graphics2D g = tirador.createGraphics();
            painter.endFrame();
            cam.render(g, screenWidth, screenHeight, drill.match, 0);
            drill.drawScreen(g, screenWidth, screenHeight, false);
            g.dispose();
            carrilConFinal = painter.hitboxes.keySet().stream().anyMatch(k -> k.startsWith("entrenamiento:resultado:"))
                    && painter.hitboxes.keySet().stream().anyMatch(k -> k.startsWith("entrenamiento:marcador:"));
        }
        ok = logTrainingStatus(carrilConFinal,
                "en la cancha: el marcador del entrenamiento y el cartel de cómo terminó el tiro") && ok;

        // Circuito: unos pasos en vivo antes de dibujarlo, para que el reloj y la fila avancen.
        TrainingScreen circ = new TrainingScreen(painter, home,
                31);
        // The circuit stadium is built from the JSON of Stage 1, so its bodies match the
        // circuit's stations.
        circ.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(Stage.byNumber(1).toJson()));
        for (int f = 0; f < 30; f++) {
            circ.tick(8);
        }
        BufferedImage estacion = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
        cam.localPlayer = circ.goalkeeper.id;
        cam.primaryMask = circ.layout.immovableDiscs;
        cam.secondaryMask = circ.layout.guardDiscs;
        // The overlay hands each ball to circuitOverlay, and the marks and zones come from the
        // same circuit, so the camera draws them in the same frame.
        cam.overlayPainter = pelota -> circ.paintScene(pelota);
        // Three frames are painted onto the same image; the key check below sees the last one.
        for (int f = 0; f < 3; f++) {
            Graphics2D g = estacion.createGraphics();
            painter.endFrame();
            cam.render(g, screenWidth, screenHeight, circ.match, 0);
            circ.drawScreen(g, screenWidth, screenHeight, false);
            g.dispose();
        }
        ok = logTrainingStatus(painter.hitboxes.keySet().stream().anyMatch(k -> k.startsWith("entrenamiento:circuito:")),
                "el circuito se dibuja, con su reloj y la fila de cómo vas") && ok;

        // El mapa del circuito (vista -2 de la cámara).
        BufferedImage mapa = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
        cam.cameraMode = -2;
        Graphics2D g = mapa.createGraphics();
        painter.endFrame();
        cam.render(g, screenWidth, screenHeight, circ.match, 0);
        g.dispose();
        // The view goes back to -1 so later uses of this camera draw the normal field.
        cam.cameraMode = -1;

        if (outPath != null) {
            // The sheet stacks the four 1280 x 720 images into one 1280 x 2880 PNG, in the order
            // menu, shooter, circuit, map.
            BufferedImage hoja = new BufferedImage(screenWidth, screenHeight * 4, BufferedImage.TYPE_INT_RGB);
            Graphics2D h = hoja.createGraphics();
            h.drawImage(menuImage, 0, screenHeight * 0, null);
            h.drawImage(tirador, 0, screenHeight * 1, null);
            h.drawImage(estacion, 0, screenHeight * 2, null);
            h.drawImage(mapa, 0, screenHeight * 3, null);
            h.dispose();
            ImageIO.write(hoja, "png", new File(outPath));
            System.out.println("ENTRENAMIENTO: la hoja quedó en " + outPath);
        }
        // The exit comes only after the sheet is written, so a failing run still leaves its
        // images.
        if (!ok) {
            System.exit(1);
        }
        System.out.println("ENTRENAMIENTO: todo bien");
    }
    // Herramientas para recorrer el circuito con la misma física de la pantalla.

    /** Lleva al jugador a un punto del circuito y da un paso. */
    private static void walkToWaypoint(TrainingScreen screen, int spot) {
        // Each spot holds x then y.
        double[] ds = screen.layout.doors[spot];
        screen.setPosition(ds[0], ds[1]);
        screen.tick(0);
    }
    /** Cruza una puerta de lado a lado, arriba o abajo según su dirección (o la contraria). */
    private static void passGuideCone(TrainingScreen screen, int gate, boolean flip) {
        double[] ds = screen.layout.rings[gate];
        // A gate row holds x, y and a direction; the path runs 40 units off y on that side, e.g.
        // gate {500, 300, 1} is crossed from (494, 340) to (506, 340), or at y 260 when flipped.
        double y = ds[1] + (flip ? -ds[2] : ds[2]) * 40.0;
        screen.setPosition(ds[0] - 6.0, y);
        screen.tick(0);
        screen.setPosition(ds[0] + 6.0, y);
        screen.tick(0);
    }
    /** La pelota en juego de la estación actual, o null si no hay. */
    private static Body currentPlayerBody(TrainingScreen screen) {
        // The ball is found by offset: the station's queuedBallsDisc plus stationBall indexes
        // world.bodies; either index below zero means no ball.
        if (screen.activeIndex >= 0 && screen.activeBall >= 0) {
            return screen.match.world.bodies.get(
                    screen.layout.stations[screen.activeIndex].queuedBallsDisc + screen.activeBall);
        }
        return null;
    }
    /** Acomoda pelota y jugador mirando al blanco y patea. */
    private static void kickToTarget(TrainingScreen screen, Stage.Station station, int target) {
        Body ball = currentPlayerBody(screen);
        if (ball == null) {
            return;
        }
        double targetX = station.barrierX[target];
        // The ball goes 30% of the way from rectX toward the target x, e.g. rectX 100 and target
        // 200 give 130.
        ball.x = station.rectX + (targetX - station.rectX) * 0.3;
        ball.y = station.rectY;
        ball.vy = 0.0;
        ball.vx = 0.0;
        double dx = targetX - ball.x;
        double dy = station.arcY - ball.y;
        double dist = Math.hypot(dx, dy);
        Body player = screen.goalkeeper.body;
        // The player stands on the line from the target through the ball, on the far side, leaving
        // 2 units between the two bodies.
        player.x = ball.x - dx / dist * (player.radius + ball.radius + 2.0);
        player.y = ball.y - dy / dist * (player.radius + ball.radius + 2.0);
        player.vy = 0.0;
        player.vx = 0.0;
        screen.tick(0);
        // The ball velocity is cleared again after the positioning step, so the kick on the next
        // step starts from a still ball.
        ball.vy = 0.0;
        ball.vx = 0.0;
        screen.tick(16);
    }
    /**
     * Juega una estación hasta salir de ella. Si kick, patea cada pelota nueva al blanco anterior
     * al actual, y vuelve a patear si la misma pelota sigue más de 200 pasos.
     */
    private static void endStation(TrainingScreen screen, int stationIndex, boolean kick) {
        Stage.Station station = screen.layout.stations[stationIndex];
        screen.setPosition(station.squareX, station.squareY);
        screen.tick(0);
        int lastBall = -1;
        int waited = 0;
        // The loop ends once the screen leaves this station or after 14400 steps.
        for (int f = 0; f < 14400 && screen.activeIndex == stationIndex; f++) {
            int ball;
            // waited only counts up while the same ball stays in play, because of the
            // short-circuit; after 201 such steps that ball is kicked again.
            if (kick && (ball = screen.activeBall) >= 0 && (ball != lastBall || ++waited > 200)) {
                kickToTarget(screen, station,
                        (screen.nextBallSlot + station.barrierX.length - 1) % station.barrierX.length);
                waited = 0;
                lastBall = ball;
            } else {
                screen.tick(0);
            }
        }
    }
    /** Un paso del recorrido: 0 es un punto, 1 una puerta y lo demás una estación. */
    private static void runRouteStep(TrainingScreen screen, int step) {
        // Each course row holds a kind then an index into doors, rings or stations.
        int[] is = screen.layout.paths[step];
        if (is[0] == 0) {
            walkToWaypoint(screen, is[1]);
            return;
        }
        if (is[0] == 1) {
            passGuideCone(screen, is[1], false);
            return;
        }
        endStation(screen, is[1], true);
    }
    /**
     * Plays the course from the given step index through the last, with the same handling per step
     * as runRouteStep, e.g. from 0 it runs the whole circuit.
     */
    private static void runRoutesFrom(TrainingScreen screen, int step) {
        for (; step < screen.layout.paths.length; step++) {
            runRouteStep(screen, step);
        }
    }
    /** Zigzag por los conos, pasando una vez por arriba y otra por abajo. */
    private static void runZigzagRoute(TrainingScreen screen) {
        // The sides alternate starting above, so cones are passed at +40, -40, +40 and so on from
        // their y.
        int side = 1;
        for (double[] cone : screen.layout.poles) {
            double offset = side * 40;
            screen.setPosition(cone[0] - 6.0, cone[1] + offset);
            screen.tick(0);
            screen.setPosition(cone[0] + 6.0, cone[1] + offset);
            screen.tick(0);
            side = -side;
        }
    }
    /** Tira la pelota suelta desde arriba y deja correr hasta 20 pasos o hasta un resultado. */
    private static void placeBallAtCorner(TrainingScreen screen) {
        Body ball = screen.match.getBall();
        // The ball is placed at a fixed point with speed 4 along x and freeBall set before
        // stepping.
        ball.x = 962.0;
        ball.y = 30.0;
        ball.vx = 4.0;
        ball.vy = 0.0;
        screen.goalScored = true;
        for (int f = 0; f < 20 && screen.outcome == null; f++) {
            screen.tick(0);
        }
    }
    /*
     * Runs scripted training scenarios against the match engine with no window and checks that the
     * bots behave as expected. Every scenario builds its own TrainingScreen or Match, picks a play,
     * sets flags, calls enterPhase, then steps with tick(0) until some condition holds. It then moves
     * discs or turns the ball and steps again while it counts the play's counters. Each result and its
     * message goes to logTrainingStatus, and the booleans are joined with a non-short-circuit &, so
     * every check runs and logs even after one fails. checkAttackingSkills is the entry that chains the
     * other boolean checks; checkPassToTeammate instead returns a text describing how the pass ended.
     */

        /**
         * Shoots the ball from its current spot towards the nearest defender (or, when
         * {@code aimAtDefender} is false, towards the carried disc with the lane cleared)
         * and reports how the pass ended.
         */
        private static String checkPassToTeammate(Stadium stadium, boolean aimAtDefender) {
                // The two null arguments and the integer are passed as every scenario here passes
                // them; each scenario uses its own integer (704 here, 820 and up below).
                TrainingScreen screen = new TrainingScreen(null, null, 704);
                // playIndex and finalJugada are set before enterPhase, like in every scenario
                // below.
                screen.playIndex = 6;
                screen.finalJugada = true;
                screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                // currentPlay is read only after enterPhase, once the play exists.
                Routine.Lineup lineup = screen.currentPlay;
                Body ball = screen.match.getBall();
                // The carried disc is the team's own slot at the index of the current slot, so it
                // differs from the slots[] discs that are stopped and searched below.
                Body carried = lineup.ownSlots[lineup.currentSlot().index].disc;
                // Stop every slot disc.
                for (int i = 1; i < 7; i++) {
                        Body b = lineup.slots[i].disc;
                        b.vy = 0;
                        b.vx = 0;                        
                }
                double tx = carried.x, ty = carried.y; // default: pass to carried itself
                if (aimAtDefender) {
                        // Pick the slot disc nearest to the ball, between 90 and 420 px away.
                        double best = 1e18;
                        for (int i = 1; i < 7; i++) {
                                Body b = lineup.slots[i].disc;
                                double d = Math.hypot(b.x - ball.x, b.y - ball.y);
                                if (d > 90 && d < 420 && d < best) {
                                        best = d;
                                        tx = b.x;
                                        ty = b.y;                                        
                                }
                        }
                } else {
                        // Push the slot nearest to the passing lane 200 px away from it.
                        for (int i = 1; i < 7; i++) {
                                Body b = lineup.slots[i].disc;                                
                                // nearestSlot is called again on every pass of the loop, after any
                                // earlier push, so a disc moved on an earlier index changes the
                                // answer for later ones.
                                if (lineup.nearestSlot(ball.x, ball.y, tx, ty) == i) {
                                        b.y += 200;
                                }
                        }
                }
                // The direction is normalised and then scaled, so the ball always leaves at speed
                // 6.5 per tick. For example, dx 300 and dy 400 give d 500, vx 3.9 and vy 5.2.
                double dx = tx - ball.x, dy = ty - ball.y, d = Math.hypot(dx, dy);
                ball.vx = dx / d * 6.5;
                ball.vy = dy / d * 6.5;
                // ballState 1 is the value the other scenarios wait for once a pass is in flight.
                lineup.ballState = 1;
                // The receiver verdict is stored on the lineup before stepping, and it must equal
                // aimAtDefender. If it does not, the method returns "salioMal dijo" plus the verdict
                // without running a tick.
                boolean salio = lineup.isReceiver(lineup.currentSlot());
                lineup.receiverFlag = salio;
                if (salio != aimAtDefender) {
                        return "salioMal dijo " + salio;
                }

                // This runs at most 160 ticks and stops early once an outcome is set; the first
                // tick that leaves touches above zero ends the method.
                for (int i = 0; i < 160 && screen.outcome == null; i++) {
                        screen.tick(0);
                        if (lineup.touches > 0) {
                                return "llegó al compañero";
                        }
                }
                // With no touch and no outcome after the loop the result is "nada"; otherwise it
                // is the outcome joined to lastKickValue with a colon.
                TrainingScreen.Outcome oc4 = screen.outcome;
                if (oc4 == null) {
                        return "nada";
                }
                return oc4 + ":" + lineup.lastKickValue;
        }
        /**
         * Checks the bot's wall-bounce forecast against the physics, the olé
         * play, the recovery of a lost pass and the clearance of a blocked
         * shot, then runs the remaining play checks.
         */
        private static boolean checkAttackingSkills(Stadium stadium) {
                // A bare Match steps only the physics, with no training logic. Both limits are set
                // before setup and the state after it.
                Match m = new Match();
                m.timeLimit = 0;
                m.goalLimit = 0;
                m.setup(stadium);
                m.state = 1;
                // The ball starts at y -480 moving further into negative y, so for the check below
                // to pass it must come back with vy > 0.
                Body f = m.getBall();
                f.x = 0;
                f.y = -480;
                f.vx = 3;
                f.vy = -5.5;
                // The bot's own forecast of the same ball, stepped alongside the physics.
                double[] v = new double[] { 0, -480, 3, -5.5 };
                double maxDiff = 0;
                boolean rebo = false;
                for (int i = 0; i < 80; i++) {
                        m.tick();
                        // rebo latches: one reported bounce in the 80 ticks is enough.
                        if (Routine.Lineup.rebote(v, f)) {
                                rebo = true;
                        }
                        maxDiff = Math.max(maxDiff, Math.hypot(v[0] - f.x, v[1] - f.y));
                }
                // Three conditions must all hold: a bounce was reported, the forecast never
                // drifted 4 px or more from the real ball, and the real ball's vy flipped from
                // -5.5 to positive.
                boolean bounceOk = rebo && maxDiff < 4 && f.vy > 0;
                boolean ok = logTrainingStatus(bounceOk, "la pelota contra la banda: "
                                + "el bot la ve rebotar igual que la física "
                                + "(la peor diferencia en 80 pasos: " + String.format("%.2f", maxDiff) + ")");
                Routine ole = null;
                // There is no break, so if several routines carry the label "ole" the last one
                // wins. If none does, ole stays null, the loop below is skipped and the check
                // fails.
                for (Routine r : Routine.all) {
                        if (r.label.equals("ole")) {
                                ole = r;
                        }                        
                }
                int oleIntentos = 0, oleExitos = 0, oleFaltas = 0, golesOle = 0, oleRuns = 0;
                // Two runs: the first with finalJugada true, the second with it false.
                for (int i = 0; i < 2 && ole != null; i++) {
                        TrainingScreen screen = new TrainingScreen(null, null, 820 + i);
                        screen.playIndex = ole.playIndex;
                        screen.finalJugada = (i == 0);
                        screen.autoKeep = true;
                        screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                        // The one-element arrays are only running totals for this run.
                        int[] aroles = new int[1];
                        int[] aexitos = new int[1];
                        // Add up the counters of every play that gets replaced along the way.
                        for (int t = 0; t < 14400 && screen.shotsTaken < 8; t++) {
                                Routine.Lineup before = screen.currentPlay;
                                screen.tick(0);
                                // A replaced play's counters are added at the moment it is swapped
                                // out. The last play's counters are added after the loop, so every
                                // play is counted once.
                                if (screen.currentPlay != before) {
                                        aroles[0] += before.dribbleCount;
                                        aexitos[0] += before.dribbleSuccess;
                                }
                        }
                        oleIntentos += aroles[0] + screen.currentPlay.dribbleCount;
                        oleExitos += aexitos[0] + screen.currentPlay.dribbleSuccess;
                        golesOle += screen.goals;
                        oleFaltas += screen.shotsTaken;
                        oleRuns += screen.currentPlay.wallPasses;
                }
                // oleFaltas sums shotsTaken over both runs, which stop at 8 each, so 14 needs both
                // runs close to their cap. For example, 16 shots need at least 9 olés (16*6/10 = 9
                // in integer math) and 8 goals.
                bounceOk = ole != null && oleFaltas >= 14 && oleExitos >= oleFaltas * 6 / 10 && golesOle >= oleFaltas / 2;
                ok = logTrainingStatus(bounceOk, "el olé: el extremo tira la pelota "
                                + "contra la banda, le gana a su marca y la vuelve a agarrar (" + oleExitos
                                + " olés con su marca en el medio de " + oleIntentos + " tiradas a la pared, "
                                + oleRuns + " solo picaron; "
                                + golesOle + " goles en " + oleFaltas + " jugadas)") & ok;
                int recIntentos = 0, recOk = 0, recTiros = 0;
                // Four runs of play 2. A run is counted only if it reaches the point where the
                // ball is disturbed.
                for (int i = 0; i < 4; i++) {
                        TrainingScreen screen = new TrainingScreen(null, null, 840 + i);
                        screen.playIndex = 2;
                        screen.finalJugada = true;
                        screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                        Routine.Lineup play = screen.currentPlay;
                        // This waits up to 900 ticks for a ball in flight while the current slot
                        // belongs to team 1. A run that times out without an outcome is not
                        // skipped and is still disturbed.
                        for (int k = 0; k < 900 && (play.ballState != 1
                                        || play.currentSlot().team != 1) && screen.outcome == null; k++) {
                                screen.tick(0);
                        }
                        if (screen.outcome != null) {
                                continue;
                        }
                        // Six extra ticks let the pass travel a little before it is changed.
                        for (int k = 0; k < 6; k++) {
                                screen.tick(0);
                        }
                        // Send the ball astray.
                        Body ball = screen.match.getBall();
                        // The ball jumps 320 px towards negative x, its y shrinks to 30 % (200
                        // becomes 60), and it rolls at speed 1 towards negative x.
                        ball.x -= 320;
                        ball.y *= 0.3;
                        ball.vx = -1.0;
                        ball.vy = 0;
                        recIntentos++;
                        boolean toco = false;
                        for (int k = 0; k < 3600 && screen.outcome == null; k++) {
                                screen.tick(0);
                                // toco latches if ballDeflected was true on any tick, even if it
                                // is cleared later.
                                toco |= play.ballDeflected;                                
                        }
                        // A recovery needs both the latched flag and a deflection count above zero
                        // at the end.
                        if (toco && play.deflections > 0) {
                                recOk++;
                        }
                        if (screen.outcome == TrainingScreen.Outcome.GOL) {
                                recTiros++;
                        }                        
                }
                // At least 3 of the 4 runs must reach the disturbance, with 2 recoveries and 2
                // goals among them.
                bounceOk = recIntentos >= 3 && recOk >= 2 && recTiros >= 2;
                ok = logTrainingStatus(bounceOk, "la recuperación: el pase que se perdió lo recuperan, "
                                + "se la pasan hasta el que arranca y la jugada vuelve a empezar ("
                                + recOk + " rearmadas y " + recTiros + " goles en " + recIntentos + ")") & ok;
                int chupIntentos = 0, sacado = 0, despejados = 0;
                String sacadoMsg = "";
                // Three runs of play 6, this time waiting for a ball in flight from a team 2 slot.
                for (int i = 0; i < 3; i++) {
                        TrainingScreen screen = new TrainingScreen(null, null, 860 + i);
                        screen.playIndex = 6;
                        screen.finalJugada = true;                        
                        screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                        Routine.Lineup play = screen.currentPlay;
                        for (int k = 0; k < 1500 && (play.ballState != 1
                                        || play.currentSlot().team != 2) && screen.outcome == null; k++) {
                                screen.tick(0);
                        }
                        if (screen.outcome != null) {
                                continue;
                        }
                        // Put a stopped defender 70 px ahead of the shot.
                        Body ball = screen.match.getBall();
                        Body blocker = play.slots[1].disc;
                        // The 1e-9 floor keeps the division finite for a still ball. With vx 3 and
                        // vy 4, len is 5 and the defender sits 42 px ahead in x and 56 px in y.
                        double len = Math.max(1e-9, Math.hypot(ball.vx, ball.vy));
                        blocker.x = ball.x + ball.vx / len * 70;
                        blocker.y = ball.y + ball.vy / len * 70;
                        blocker.vy = 0;
                        blocker.vx = 0;
                        chupIntentos++;
                        // s is the largest growth of |y| over its value at the moment of the
                        // block; above 60 px it counts as cleared.
                        double a = Math.abs(ball.y);
                        double s = 0;                        
                        for (int k = 0; k < 400 && screen.outcome == null; k++) {
                                screen.tick(0);    
                                s = Math.max(s, Math.abs(screen.match.getBall().y) - a);
                        }
                        // sacadoMsg keeps the status message of the last run that counted, and
                        // that message is compared below.
                        if (screen.outcome == TrainingScreen.Outcome.ATAJADA
                                && play.despejoPote) {
                                sacado++;
                                sacadoMsg = screen.getStatusMessage();
                        }
                        if (s > 60) {
                                despejados++;
                        }                        
                }
                // Every attempted run must end blocked, all but one must also clear more than 60
                // px, and the last message must match exactly.
                bounceOk = chupIntentos >= 2 && sacado == chupIntentos && despejados >= chupIntentos - 1
                        && "¡LA TAPÓ EL DEFENSOR!".equals(sacadoMsg);
                ok = logTrainingStatus(bounceOk, "el despeje: el remate que le pega a un "
                                + "defensor queda tapado y lo despeja a la banda (" + sacado
                                + " de " + chupIntentos + ", a la banda " + despejados + ", «" + sacadoMsg + "»)") & ok;
                // Each chained check runs even if an earlier one failed, because & does not
                // short-circuit.
                ok = verifyPassScenarios(stadium) & ok;
                ok = checkDribbleAndWall(stadium) & ok;
                ok = checkPassing(stadium) & ok;
                ok = checkPressureOle(stadium) & ok;
                ok = checkLostPass(stadium) & ok;                
                return ok;
        }
        /**
         * Checks the pressure on the olé: blues go for the ball, the red that
         * has it decides, a blue cuts an intercepted pass, and the covered
         * teammate is only covered with a blue close on the ball side.
         */
        private static boolean checkPressureOle(Stadium stadium) {
                int azArmado = 0, decisiones = 0, interceptados = 0, intentos = 0, goles = 0;
                // Plays 2, 3, 4 and 9, two runs each. The integer 970+iz*3+m gives 976, 977, 979,
                // 980, 982, 983, 997 and 998, all different.
                for (int iz : new int[] { 2, 3, 4, 9 }) {
                        for (int m = 0; m < 2; m++) {
                                TrainingScreen screen = new TrainingScreen(null, null, 970 + iz * 3 + m);
                                screen.playIndex = iz;
                                // Run 0 plays a final play; run 1 keeps plays going automatically
                                // at playDifficulty 1.
                                if (m == 0) {
                                        screen.finalJugada = true;                                        
                                } else {
                                        screen.autoKeep = true;
                                        screen.playDifficulty = 1;
                                }                                
                                screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                                Routine.Lineup before = screen.currentPlay;
                                // Add up the counters of each play when it is replaced or the run ends.
                                for (int t = 0; t < 14400 && screen.shotsTaken < 5; t++) {
                                        screen.tick(0);
                                        Routine.Lineup now = screen.currentPlay;
                                        // Counters are added when the play is replaced, on the
                                        // last allowed tick, or on the tick that reaches 5 shots,
                                        // which is also when the loop exits. So the final play is
                                        // added exactly once.
                                        if (now != before || t == 14399 || screen.shotsTaken >= 5) {
                                                azArmado += before.pressureCount;
                                                decisiones += before.decisionsSeek + before.decisionsPass
            + before.decisionsFree + before.decisionsSide + before.decisionsOther;
                                                // The interception figure is the sum of attempts and
                                                // successes, not just the successes.
                                                interceptados += before.counterAttempts + before.counterSuccess;
                                                before = now;
                                        }
                                }
                                // intentos sums goals and goles sums shots taken, and the message
                                // prints them in that order as goals in shots.
                                intentos += screen.goals;
                                goles += screen.shotsTaken;
                        }
                }
                // With 8 runs of at most 5 shots, goles >= 30 needs most runs to finish. For
                // example, 32 shots need at least 19 goals.
                boolean pressureOk = azArmado >= 20 && decisiones >= azArmado / 4 && interceptados >= 3
                                && goles >= 30 && intentos >= goles * 6 / 10;
                boolean ok = logTrainingStatus(pressureOk,
                                "el acoso del olé: un azul sale a buscar la pelota (" + azArmado + " veces), "
                                                + "el rojo que la agarra piensa qué hace (" + decisiones
                                                + " decisiones: seguir, otro olé, pasarla o por el costado), "
                                                + "apretado sin olé la suelta a un libre (" + interceptados + "); "
                                                + intentos + " goles en " + goles);
                int bollado = 0, acosoIntentos = 0;
                for (int i = 0; i < 3; i++) {
                        TrainingScreen screen = new TrainingScreen(null, null, 990 + i);
                        screen.playIndex = 9;
                        screen.finalJugada = true;
                        screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                        Routine.Lineup l = screen.currentPlay;
                        // This waits until the pass targets slot 2 and a locked slot index above
                        // zero exists. Runs that end or time out first are skipped without being
                        // counted.
                        for (int k = 0; k < 2400 && (l.passTarget != 2 || l.passLocked <= 0) && screen.outcome == null; k++) {
                                screen.tick(0);                                
                        }
                        if (l.passTarget != 2 || l.passLocked <= 0) {
                                continue;
                        }
                        Body ball = screen.match.getBall();
                        Body lockedDisc = l.slots[l.passLocked].disc;
                        // Forecast the pass up to its bounce and drop that disc 50 px beside
                        // the path, moving into it.
                        double lx = ball.x, ly = ball.y, lvx = ball.vx, lvy = ball.vy;
                        // rebote advances b inside the loop condition. last copies b only after a
                        // step with no bounce, so it ends as the latest state before the bounce,
                        // or the ball's own state if the first step already bounces.
                        double[] b = new double[] { lx, ly, lvx, lvy };
                        double[] last = new double[] { lx, ly, lvx, lvy };
                        for (int k = 0; k < 14 && !Routine.Lineup.rebote(b, ball); k++) {
                                last = b.clone();
                        }
                        double spd = Math.max(1e-9, Math.hypot(last[2], last[3]));
                        // (nx, ny) is the unit normal of the forecast velocity. For a velocity of
                        // (3, 4) it is (-0.8, 0.6), so the disc is put 40 px back in x and 30 px
                        // on in y, and it moves at 2.2 back towards the path.
                        double nx = -last[3] / spd, ny = last[2] / spd;
                        lockedDisc.x = last[0] + nx * 50;
                        lockedDisc.y = last[1] + ny * 50;
                        lockedDisc.vx = -nx * 2.2;
                        lockedDisc.vy = -ny * 2.2;
                        // duelCooldown is cleared before stepping so the locked disc can act on
                        // this pass.
                        l.duelCooldown = 0;
                        acosoIntentos++;
                        // The loop stops on the first new steal or after 120 ticks; only a rise in
                        // steals counts.
                        int avant = l.steals;
                        for (int k = 0; k < 120 && screen.outcome == null && l.steals == avant; k++) {
                                screen.tick(0);
                        }
                        if (l.steals > avant) {
                                bollado++;
                        }
                }
                // Every run that reached the lock must end in a steal, and at least two must get
                // there.
                pressureOk = acosoIntentos >= 2 && bollado == acosoIntentos;
                ok = logTrainingStatus(pressureOk,
                                "el acoso del olé: el azul que llega antes al camino de la pelota "
                                                + "va a ella y se la saca (" + bollado + " de " + acosoIntentos + ")")
                                & ok;
                // isCovered(2): a blue close on the ball side, one behind, one 70 px away.
                TrainingScreen pi = new TrainingScreen(null, null, 999);
                // This is a static check of isCovered with no ticks: only disc positions are set
                // before each call.
                pi.playIndex = 1;
                pi.finalJugada = true;
                pi.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                Routine.Lineup li = pi.currentPlay;
                Body ball2 = pi.match.getBall();
                Body carried2 = li.ownSlots[2].disc;
                // All slot discs out to the side.
                for (int i = 1; i < 7; i++) {
                        Body b = li.slots[i].disc;
                        b.x = -1000;
                        b.y = 500 - i * 60;
                }
                ball2.x = 0;
                ball2.y = 0;
                carried2.x = 400;
                carried2.y = 0;
                // The ball is at the origin and the teammate at (400, 0). The marker at (370, 5)
                // is 30 px from the teammate on the ball side, and it should count as covered.
                Body marked = li.slots[2].disc;
                marked.x = 370;
                marked.y = 5;
                boolean marcado = li.isCovered(2);
                // At x 430 the marker is behind the teammate, on the far side from the ball.
                li.slots[2].disc.x = 430;
                boolean desmarcado = li.isCovered(2);
                li.slots[2].disc.x = 330; // 70 px from the carried disc
                boolean lejos = li.isCovered(2);
                pressureOk = marcado && !desmarcado && !lejos;
                // ok is joined with & so this last geometry check is always logged.
                return ok & logTrainingStatus(pressureOk,
                                "el compañero super marcado: con un azul pegado "
                                                + "del lado de la pelota sí (" + marcado + "), con la marca "
                                                + "de atrás no (" + desmarcado + "), a 70 no (" + lejos + ")");
        }
        /**
         * Turns a wall pass astray and checks that on easy a teammate goes for
         * it and gets it back, and that on hard the blue steals it more often.
         */
        private static boolean checkLostPass(Stadium stadium) {
                int def0 = 0, tom0 = 0, del0 = 0, def2 = 0, tom2 = 0, del2 = 0;
                // Each difficulty runs the same 12 integers, 1200 to 1211, so run i at difficulty
                // 0 and at difficulty 2 start alike.
                for (int dif : new int[] { 0, 2 }) {
                        for (int i = 0; i < 12; i++) {
                                TrainingScreen screen = new TrainingScreen(null, null, 1200 + i);
                                screen.playIndex = 1;
                                screen.autoKeep = true;
                                screen.playDifficulty = dif;
                                screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                                Routine.Lineup l = screen.currentPlay;
                                // Wait for the pass to the "PARED" slot.
                                for (int k = 0; k < 1800 && (l.currentSlot() == null
                            || !l.currentSlot().label.equals("PARED") || l.ballState != 1) && screen.outcome == null; k++) {
                                        screen.tick(0);                                        
                                }
                                // Runs that end or never start that pass are skipped and do not
                                // count towards any tally.
                                if (screen.outcome != null || l.ballState != 1) {
                                        continue;
                                }
                                // Automatic keeping and inPlay are switched off only once the pass
                                // is already in flight.
                                screen.autoKeep = false;
                                l.inPlay = false;
                                Body ball = screen.match.getBall();
                                // Turn the pass 40 to 60 degrees, alternating sides.
                                int off = 40 + (i * 7) % 21;
                                double grados = Math.toRadians(off * (i % 2 == 0 ? 1 : -1));
                                double cs = Math.cos(grados), sn = Math.sin(grados);
                                // The old components are saved first so the second line does not
                                // read the new vx. The rotation keeps the ball's speed.
                                double vx0 = ball.vx, vy0 = ball.vy;
                                ball.vx = vx0 * cs - vy0 * sn;
                                ball.vy = vx0 * sn + vy0 * cs;
                                // Stepping ends once the ball is deflected, an outcome is set, or
                                // 720 ticks pass.
                                for (int k = 0; k < 720 && screen.outcome == null
                                && !l.ballDeflected; k++) {
                                        screen.tick(0);                                        
                                }
                                if (l.interceptCount > 0) {
                                        if (dif == 0) {
                                                def0++;    
                                        } else {
                                                def2++;                                                
                                        }
                                }
                                // lastMessage is checked for null before the text search.
                                if (l.ballDeflected && l.lastMessage != null
                            && l.lastMessage.contains("se iba")) {
                                        if (dif == 0) {
                                                tom0++;    
                                        } else {
                                                tom2++;                                                
                                        }
                                }
                                if (l.shotsBlocked > 0) {
                                        if (dif == 0) {
                                                del0++;    
                                        } else {
                                                del2++;                                                
                                        }                                                
                                }
                        }
                }
                // On easy, at least 8 of 12 runs must see a teammate go for the ball, and at least
                // 6 recoveries are needed, more than the blue's steals. The blue must also steal
                // more on hard than on easy.
                boolean ok = def0 >= 8 && tom0 >= 6 && tom0 > del0 && del2 > del0;
                return logTrainingStatus(ok, "el pase que se va: un compañero sale a buscarla "
                                                + "(" + def0 + " de 12 en fácil) y la recupera ("
                                                + tom0 + "; el azul se la sacó " + del0 + "), y en difícil "
                                                + "el azul se la saca más (" + del2 + ", recuperadas "
                                                + tom2 + ")");
        }
    /*
     * Drives headless training plays through TrainingScreen with fixed seeds and judges bot behaviour
     * by counting events that the play state records. Each scenario builds a new screen and sets
     * playIndex, finalJugada, autoKeep and playDifficulty before enterPhase, then calls tick(0) until a
     * tick cap or a shot count is reached. Some scenarios also move bodies between ticks to force a
     * situation. Counters are summed over seeds, compared with thresholds and handed to
     * logTrainingStatus with a message. The verdicts are joined with the non-short-circuit &, so
     * checkPassing always goes on to checkAngleClosing, which always goes on to checkBodyBlock.
     */

    /**
     * Runs four groups of plays (pressure and steals, passing against a covered line, loose-ball
     * recovery, passes to the user's player) and returns true only when every group and
     * checkAngleClosing pass.
     */
    private static boolean checkPassing(Stadium stadium) {
        int pressures = 0;
        int steals = 0;
        int wallsDone = 0;
        int supportsDone = 0;
        int longsDone = 0;
        int goals = 0;
        int shots = 0;
        int intercepted = 0;
        int chases = 0;
        // Each entry is used both as the play index and as the seed offset, so size 3 plays index
        // 3 with seed 953.
        int[] sizes = {2, 3, 4, 8};
        for (int seed = 0; seed < sizes.length; seed++) {
            int size = sizes[seed];
            TrainingScreen screen = new TrainingScreen(null, null, size + 950);
            screen.playIndex = size;
            screen.finalJugada = false;
            screen.autoKeep = true;
            screen.playDifficulty = 2;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            // Stops after 240 * 60 ticks or once six shots have been taken, whichever comes first.
            for (int t = 0; t < 240 * 60 && screen.shotsTaken < 6; t++) {
                Routine.Lineup s = screen.currentPlay;
                // Possession is read before the tick, so a cut counts only when the rival held the
                // ball on the tick that produced it.
                boolean defending = s.possessionState() == 0;
                TrainingScreen.Outcome before = screen.outcome;
                screen.tick(0);
                // Solo cuenta el corte que llega mientras el rival tenía la pelota.
                if (before == null && screen.outcome == TrainingScreen.Outcome.CORTADA && defending
                        && s.actionText != null && s.actionText.startsWith("la cortó")) {
                    intercepted++;
                }
            }
            // The totals come from whichever play is current when the loop ends, not from a
            // running sum.
            Routine.Lineup s = screen.currentPlay;
            pressures += s.pressures;
            steals += s.steals;
            chases += s.chaseCount;
        }
        // Same setup with playDifficulty 1 and a longer cap, collecting walls, supports, long passes,
        // goals and shots.
        int[] wallSizes = {2, 3, 4, 5, 8};
        for (int seed = 0; seed < wallSizes.length; seed++) {
            int size = wallSizes[seed];
            TrainingScreen screen = new TrainingScreen(null, null, size + 960);
            screen.playIndex = size;
            screen.finalJugada = false;
            screen.autoKeep = true;
            screen.playDifficulty = 1;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            for (int t = 0; t < 420 * 60 && screen.shotsTaken < 6; t++) {
                screen.tick(0);
            }
            Routine.Lineup s = screen.currentPlay;
            wallsDone += s.wallsDone;
            supportsDone += s.supportsDone;
            longsDone += s.longsDone;
            goals += screen.goals;
            shots += screen.shotsTaken;
        }
        // El que arranca la jugada: la pelota queda pegada a su marca y se espera el corte.
        int starterLost = 0;
        int starterTries = 0;
        for (int seed = 0; seed < 4; seed++) {
            TrainingScreen screen = new TrainingScreen(null, null, seed + 990);
            screen.playIndex = 3;
            screen.finalJugada = false;
            screen.autoKeep = true;
            screen.playDifficulty = 2;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            Routine.Lineup s = screen.currentPlay;
            // Seeds whose kickoff is not in state 1 are skipped and do not count toward
            // starterTries.
            if (s.kickoffState != 1) continue;
            starterTries++;
            // Eight ticks let the play start before the ball is moved next to the marker.
            for (int t = 0; t < 8; t++) {
                screen.tick(0);
            }
            Body ball = screen.match.getBall();
            Body rival = s.oppPlayers[s.nearestEvent().playerIndex].body;
            double dx = ball.x - rival.x;
            double dy = ball.y - rival.y;
            // The 1e-9 floor stops a division by zero when the ball sits exactly on the rival's
            // centre.
            double dist = Math.max(1e-9, Math.hypot(dx, dy));
            // Places the ball along the rival-to-ball direction with a 4-unit gap beyond touching
            // distance, keeping the direction it already had.
            ball.x = rival.x + dx / dist * (rival.radius + ball.radius + 4.0);
            ball.y = rival.y + dy / dist * (rival.radius + ball.radius + 4.0);
            ball.vy = 0.0;
            ball.vx = 0.0;
            // Ends early once an outcome appears or possession leaves state 0, capped at 120
            // ticks.
            for (int t = 0; t < 120 && screen.outcome == null && s.possessionState() == 0; t++) {
                screen.tick(0);
            }
            if (screen.outcome == TrainingScreen.Outcome.CORTADA && s.actionText != null
                    && s.actionText.startsWith("la cortó")) {
                starterLost++;
            }
        }
        // Only used in the pressure message; it adds cuts from the first group to cuts forced
        // here.
        int toStarter = intercepted + starterLost;
        // Needs at least three valid seeds and allows one miss, so four tries need three cuts.
        boolean starterOk = logTrainingStatus(starterTries >= 3 && starterLost >= starterTries - 1,
                "el que arranca la jugada también la pierde: su marca lo aprieta y, si se la deja larga, se la quita ("
                + starterLost + " de " + starterTries + ", en difícil)");
        // With &, checkAngleClosing still runs and logs when the starter or pressure check has
        // already failed.
        boolean pressOk = starterOk & logTrainingStatus(pressures >= 20 && steals >= 3 && chases >= 2,
                "la presión: la marca le sale al cruce a cualquier bot que la tenga (" + pressures
                + " veces, en difícil) y se la quita (" + steals + " robos; " + toStarter
                + " al que arranca la jugada); encarando, entra a quitársela " + chases + " veces")
                & checkAngleClosing(stadium);
        // Integer division sets the goal bar: with 24 shots, 24 * 6 / 10 = 14 goals are required.
        boolean passOk = pressOk & logTrainingStatus(
                wallsDone >= 1 && supportsDone + longsDone >= 1 && shots >= 24 && goals >= shots * 6 / 10,
                "con la línea tapada se la pasan entre ellos: " + wallsDone + " paredes, " + supportsDone
                + " apoyos y " + longsDone + " pases largos (en normal), y las jugadas terminan: " + goals
                + " goles en " + shots);
        // Pelota suelta: el jugador elegido queda quieto lejos y la va a buscar otro.
        int recovered = 0;
        int looseTries = 0;
        int rearmed = 0;
        for (int seed = 0; seed < 3; seed++) {
            TrainingScreen screen = new TrainingScreen(null, null, seed + 970);
            screen.playIndex = 1;
            screen.finalJugada = false;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            Routine.Lineup s = screen.currentPlay;
            Body ball = screen.match.getBall();
            // Sends the ball rolling away so it is loose at the start.
            ball.vx = -3.2;
            ball.vy = -1.5;
            s.selectPlayer(s.players[s.action.primary]);
            // Seeds where selecting the primary player does not set selectedFlag to 1 are not
            // counted as tries.
            if (s.selectedFlag != 1) continue;
            looseTries++;
            boolean retaken = false;
            boolean chased = false;
            Body mine = s.players[s.action.primary].body;
            for (int t = 0; t < 8 * 60 && screen.outcome == null && !retaken; t++) {
                screen.tick(0);
                // Pinning the selected player after every tick keeps it away from the ball, so any
                // recovery must come from another body.
                mine.x = 520.0;
                mine.y = 40.0;
                mine.vy = 0.0;
                mine.vx = 0.0;
                // A non-negative bodyIndex at any tick marks that someone went for the ball.
                if (s.bodyIndex() >= 0) chased = true;
                retaken = s.finished && s.reachedGoal;
            }
            // A recovery needs a chase plus either a rearmed play or a ROBADA outcome, so a chase
            // that ends with neither is not counted.
            if (chased && (retaken || screen.outcome == TrainingScreen.Outcome.ROBADA)) recovered++;
            if (retaken) rearmed++;
        }
        // Allows one miss across the valid tries, so three tries need two recoveries.
        boolean looseOk = passOk & logTrainingStatus(looseTries >= 2 && recovered >= looseTries - 1,
                "tu pelota suelta la va a buscar el compañero que llega antes (cualquiera, no solo los de la jugada), y un azul se la disputa: la rearman o te la roban ("
                + recovered + " de " + looseTries + ", rearmadas " + rearmed + ")");
        // El pase al jugador propio: corriendo, adelante suyo; quieto, a su círculo.
        TrainingScreen screen = new TrainingScreen(null, null, 980L);
        screen.playIndex = 1;
        screen.finalJugada = false;
        screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
        Routine.Lineup s = screen.currentPlay;
        // The sides are set before any target is asked for, because the targets below are read
        // from this play state.
        s.actingSide = 1;
        s.atajaSide = 0;
        Routine.Event event = s.nearestEvent();
        Body mine = s.players[s.action.primary].body;
        Body ball = screen.match.getBall();
        Body passer = s.players[event.playerIndex].body;
        // The ball is placed at rest 20 units from the passer so the event starts from a dead
        // ball.
        ball.x = passer.x + 20.0;
        ball.y = passer.y;
        ball.vy = 0.0;
        ball.vx = 0.0;
        // Puts the receiver behind and below the event point and gives it a run mostly along +x.
        mine.x = s.xOf(event) - 160.0;
        mine.y = s.yOf(event) + 40.0;
        mine.vx = 2.3;
        mine.vy = -0.4;
        double[] target = s.targetAt(event);
        // Dot product of the receiver-to-target offset with its velocity: a target 30 units
        // straight ahead along x gives 30 * 2.3 = 69, which clears the bar.
        double lead = (target[0] - mine.x) * mine.vx + (target[1] - mine.y) * mine.vy;
        // unos 25 pasos de adelanto a la velocidad de 2,3
        boolean ahead = s.pointerAt(event) != null && lead > 57.49999999999999;
        // With the receiver stopped, the same call is repeated to see where a pass to a still
        // player goes.
        mine.vy = 0.0;
        mine.vx = 0.0;
        double[] still = s.targetAt(event);
        // Passes when the still target lies within one unit of the event point.
        boolean circled = Math.hypot(still[0] - s.xOf(event), still[1] - s.yOf(event)) < 1.0;
        // The reported lead is lead / 2.3 truncated to an int, and it is reported whether or not
        // the check passes.
        return looseOk & logTrainingStatus(ahead && circled,
                "el pase a vos es filtrado: corriendo, va al espacio adelante tuyo (" + (int) (lead / 2.3)
                + " de adelanto); quieto, al círculo (" + circled + ")");
    }
    /**
     * Plays finishing plays on three seeds, forcing defense until at least one save and one angle
     * are recorded, and also tracks the top speed of outfield players. It returns the angle check
     * joined with checkBodyBlock and the speed check.
     */
    private static boolean checkAngleClosing(Stadium stadium) {
        int angled = 0;
        int angleClosed = 0;
        int saved = 0;
        int cornered = 0;
        int goals = 0;
        int shots = 0;
        double maxSpeed = 0.0;
        int[] sizes = {1, 3, 6};
        for (int seed = 0; seed < sizes.length; seed++) {
            TrainingScreen screen = new TrainingScreen(null, null, 1100L + sizes[seed]);
            screen.playIndex = sizes[seed];
            screen.finalJugada = true;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            for (int t = 0; t < 240 * 60 && screen.shotsTaken < 5; t++) {
                Routine.Lineup s = screen.currentPlay;
                // Re-applied every tick, so it stays on until both saved and angleCount are
                // non-zero.
                if (s.saved == 0 || s.angleCount == 0) s.forceDefense = true;
                TrainingScreen.Outcome before = screen.outcome;
                screen.tick(0);
                // los jugadores de campo, sin el arquero
                for (int p = 1; p < 7; p++) {
                    Body body = s.players[p].body;
                    maxSpeed = Math.max(maxSpeed, Math.hypot(body.vx, body.vy));
                }
                // Counts only the tick where the outcome turns from none to ATAJADA while the play
                // is ended.
                if (before == null && screen.outcome == TrainingScreen.Outcome.ATAJADA && s.ended) cornered++;
            }
            Routine.Lineup s = screen.currentPlay;
            angled += s.angleCount;
            angleClosed += s.angleClosedCount;
            saved += s.saved;
            goals += screen.goals;
            shots += screen.shotsTaken;
        }
        // goals >= shots / 2 uses integer division, so 15 shots need 7 goals.
        boolean handcuff = angleClosed >= 2 && angled >= 2 && saved >= 2 && goals >= shots / 2;
        boolean speedOk = maxSpeed > 2.5;
        boolean ok1 = logTrainingStatus(handcuff, "el ángulo cerrado: la marca se le para entre el que define y el arco, y él no le pega: se la descarga a un compañero ("
            + angled + " descargas, " + angleClosed + " con el ángulo cerrado) y la jugada vuelve a empezar (" + saved
            + " rearmadas; " + goals + " goles en " + shots + ", tapadas " + cornered + ")");
        boolean ok2 = logTrainingStatus(speedOk, "los que corren a su lugar van a lo que da un jugador (la más rápida: "
            + String.format("%.2f", maxSpeed) + ")");
        // The & means checkBodyBlock runs even when the speed check fails.
        boolean ok3 = ok2 & checkBodyBlock(stadium);
        return ok1 & ok3;
    }
    /**
     * El cuerpeo: un azul se para a punto de tocar la pelota, del lado opuesto al verde que la
     * defiende, y se cuenta si el verde se interpone y si un compañero se la da en una pared.
     */
    private static boolean checkBodyBlock(Stadium stadium) {
        int blocked = 0;
        int given = 0;
        int fresh = 0;
        int[] seeds = {1210, 1211, 1212};
        for (int seed : seeds) {
            TrainingScreen screen = new TrainingScreen(null, null, seed);
            screen.playIndex = 2;
            screen.finalJugada = true;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            Routine.Lineup s = screen.currentPlay;
            // Incremented for every seed, so it always ends at three.
            fresh++;
            // Exits on an outcome, on the first blockStopped, or after 6 * 60 ticks.
            for (int t = 0; t < 6 * 60 && screen.outcome == null && s.blockStopped == 0; t++) {
                screen.tick(0);
                Routine.Event event = s.nearestEvent();
                // Stops repositioning once there is no event or the play has finished.
                if (event == null || s.finished) break;
                Body ballBody = screen.match.getBall();
                int index = event.playerIndex;
                Body mine = s.players[index].body;
                // Uses opponent index 1 when the event player's index is 0, otherwise the same
                // index.
                Body redBody = s.oppPlayers[index == 0 ? 1 : index].body;
                double gx = ballBody.x - mine.x;
                double gy = ballBody.y - mine.y;
                double gd = Math.max(1e-9, Math.hypot(gx, gy));
                // Puts the opponent beyond the ball on the line from the player through the ball,
                // 6 units past touching distance, and stops it there every tick.
                double ox = ballBody.x + gx / gd * (redBody.radius + ballBody.radius + 6.0);
                double oy = ballBody.y + gy / gd * (redBody.radius + ballBody.radius + 6.0);
                redBody.x = ox;
                redBody.y = oy;
                redBody.vy = 0.0;
                redBody.vx = 0.0;
            }
            if (s.blockHits > 0) blocked++;
            if (s.blockStopped > 0) given++;
        }
        // Every seed must show a block, and at most one may lack a given ball.
        boolean ok4 = blocked == fresh && given >= fresh - 1;
        boolean ok5 = logTrainingStatus(ok4, "el cuerpeo: con un azul a punto de tocarla se le pone en el medio ("
                + blocked + " de " + fresh + "), y si el azul no se va, un compañero se pone y se la dan en una pared ("
                + given + " de " + fresh + ")");
        return ok5;
    }
    /**
     * Checks first that the bot's ball prediction matches the physics off the back wall, then
     * plays dribbling plays on four seeds and checks encounter and wall counts. It is joined with
     * & so both parts always log.
     */
    private static boolean checkDribbleAndWall(Stadium stadium) {
        // La pelota contra el fondo: la predicción del bot se compara paso a paso con la física.
        Match m = new Match();
        m.timeLimit = 0;
        m.goalLimit = 0;
        m.setup(stadium);
        // State is set to 1 by hand after setup, before any tick.
        m.state = 1;
        Body ball = m.getBall();
        ball.x = 1000.0;
        ball.y = -400.0;
        ball.vx = 6.0;
        ball.vy = -1.5;
        // The prediction starts as the same x, y, vx, vy that were just given to the ball.
        double[] predicted = {1000.0, -400.0, 6.0, -1.5};
        boolean stubHit = false;
        double stubErr = 0.0;
        for (int t = 0; t < 70; t++) {
            m.tick();
            // stubHit latches once any step reports a bounce; later steps cannot clear it.
            if (Routine.Lineup.simulateBounce(predicted, ball)) stubHit = true;
            stubErr = Math.max(stubErr, Math.hypot(predicted[0] - ball.x, predicted[1] - ball.y));
        }
        // Passes only if a bounce was seen, the worst distance between prediction and ball stayed
        // under 4, and the ball ends moving toward negative x.
        boolean benchOk = logTrainingStatus(stubHit && stubErr < 4.0 && ball.vx < 0.0,
                "la pelota contra la pared del fondo: el bot la ve rebotar igual que la física (la peor diferencia en 70 pasos: "
                + String.format("%.2f", stubErr) + ")");
        int encounters = 0;
        int wonH = 0;
        int wallWon = 0;
        int wallBounced = 0;
        int slipped = 0;
        int goals = 0;
        int shots = 0;
        int steals = 0;
        int chases = 0;
        int[] sizes = {2, 3, 4, 8};
        for (int seed = 0; seed < sizes.length; seed++) {
            TrainingScreen screen = new TrainingScreen(null, null, 900L + sizes[seed]);
            screen.playIndex = sizes[seed];
            screen.finalJugada = true;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            // Caps each seed at 300 * 60 ticks or eight shots.
            for (int t = 0; t < 300 * 60 && screen.shotsTaken < 8; t++) {
                screen.tick(0);
            }
            Routine.Lineup s = screen.currentPlay;
            encounters += s.encounters;
            wonH += s.encounterWins;
            wallWon += s.wallWins;
            wallBounced += s.wallCount;
            slipped += s.slips;
            steals += s.steals;
            goals += screen.goals;
            shots += screen.shotsTaken;
            chases += s.chaseCount;
        }
        // Thresholds scale with the totals through integer division: 24 encounters need 8 wall
        // wins and 4 encounter wins, and 28 shots need 21 goals.
        boolean playOk = encounters >= 24 && wallWon >= encounters / 3 && wallBounced >= 1 && wonH >= encounters / 5
                && shots >= 28 && goals >= shots * 3 / 4;
        // Steals and chases appear only in the message and do not affect the verdict.
        return benchOk & logTrainingStatus(playOk, "encarando: la marca sale al cruce (" + encounters + " encares) y se le gana con el olé contra la pared ("
                + wallWon + ", " + wallBounced + " contra el fondo; " + wonH + " ganados), o se suelta a tiempo ("
                + slipped + "); " + goals + " goles en " + shots + " (la marca entró a quitársela "
                + chases + " veces y se la quitó " + steals + ")");
    }
    /*
     * Runs a scripted self-check of the JUGADA training mode against the given Stadium and returns
     * whether every scenario behaved as expected. Each scenario builds a TrainingScreen with null for
     * its first two arguments and a fixed long, sets playIndex, finalJugada and sometimes playDifficulty,
     * and only then calls enterPhase. It then reads currentPlay and the ball, drives the play with
     * tick(0), and re-pins chosen bodies between ticks. Each verdict goes to logTrainingStatus
     * together with a Spanish description built from the observed values, and the verdicts are folded
     * into one boolean.
     */

    private static boolean verifyPassScenarios(Stadium stadium) {
        // The four withinReach probes share their first six coordinates and the radius 40 and
        // differ only in the probe point. The points (150,-400) and (150,-270) must come back
        // true, while (150,-150) and (-120,-300) must come back false.
        boolean inRebound = ((Routine.Lineup) null).withinReach(0.0, -300.0,
                150.0, -590.0, 300.0, -300.0, 150.0, -400.0, 40.0);
        boolean ok = ((Routine.Lineup) null).withinReach(0.0, -300.0,
                150.0, -590.0, 300.0, -300.0, 150.0, -270.0, 40.0);
        boolean reachableByDefender = ((Routine.Lineup) null).withinReach(0.0, -300.0,
                150.0, -590.0, 300.0, -300.0, 150.0, -150.0, 40.0);
        boolean reachableByInterior = ((Routine.Lineup) null).withinReach(0.0, -300.0,
                150.0, -590.0, 300.0, -300.0, -120.0, -300.0, 40.0);
        // Later scenarios combine with &=, so one failure makes the result false while every
        // remaining scenario still runs and logs its own line.
        boolean pass = logTrainingStatus(inRebound
                        && ok
                        && !reachableByDefender
                        && !reachableByInterior,
                "el olé: un azul cuenta como «en el medio» si queda adentro del rebote o pegado a la línea que corrió ("
                        + inRebound + ", " + ok + "), lejos o atrás no (" + reachableByDefender + ", " + reachableByInterior + ")");

        // Trial 0 has nobody between the kick and the catch and expects the wall label. Trial 1
        // drops blue 3 onto the ball's path after the bounce and expects ¡OLÉ! with one attempt
        // counted.
        for (int trial = 0; trial < 2; trial++) {
            // Both trials pass the same 880L, so in setup they differ only in the blue placed
            // before the catch.
            TrainingScreen view = new TrainingScreen(null, null, 880L);
            view.playIndex = 1;
            view.finalJugada = false;
            view.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            Routine.Lineup lineup = view.currentPlay;
            // startX holds the ball Body itself, and startY and startVy below copy its x and y at
            // kickoff for the trial-1 midpoint.
            Body startX = view.match.getBall();
            // defender is the selected player's body, that is, the player being controlled, not a
            // blue.
            Body defender = lineup.players[lineup.selector.index].body;
            // los azules quedan lejos, fuera de la jugada
            for (int i = 1; i < 7; i++) {
                Body defenderBody = lineup.defenders[i].body;
                // The blues sit at x from -860 to -660 and y 450 with zero velocity, far from the
                // play. The same pinning is repeated after every tick so the simulation cannot
                // move them in.
                defenderBody.x = i * 40 - 900;
                defenderBody.y = 450.0;
                defenderBody.vx = 0.0;
                defenderBody.vy = 0.0;
            }
            double startY = startX.x;
            double startVy = startX.y;
            startX.vx = 1.2;
            // The kick velocity is (1.2, -7.0), since -5.0 × 1.4 = -7.0.
            startX.vy = -5.0 * 1.4;
            lineup.reposition(lineup.players[lineup.selector.index]);
            // This is read immediately after reposition, so it records whether the kick itself was
            // taken as an auto-pass: ballState 1 with scoreFlag still 0.
            boolean autoPass = lineup.ballState == 1 && lineup.scoreFlag == 0;
            // sigue hasta que la pelota vuelve lenta de la pared
            for (int step = 0; step < 240 && view.outcome == null
                    && !(Math.abs(startX.y) < 560.0
                    && startX.vy > 0.0
                    && Math.hypot(startX.vx, startX.vy) < 2.5); step++) {
                view.tick(0);
                // The controlled player rides along 45 units below the ball with the ball's
                // velocity, so the player stays with the flight without being placed for the catch
                // yet.
                defender.x = startX.x;
                defender.y = startX.y + 45.0;
                defender.vx = startX.vx;
                defender.vy = startX.vy;
                for (int k = 1; k < 7; k++) {
                    Body defenderBody = lineup.defenders[k].body;
                    defenderBody.x = k * 40 - 900;
                    defenderBody.y = 450.0;
                    defenderBody.vy = 0.0;
                    defenderBody.vx = 0.0;
                }
            }
            boolean continues = view.outcome == null;
            if (trial == 1) {
                Body defenderBody = lineup.defenders[3].body;
                // Blue 3 goes to the midpoint between the kick spot and where the ball slowed. A
                // kick from (0,-300) that slowed at (100,-500) gives (50,-400).
                defenderBody.x = (startY + startX.x) / 2.0;
                defenderBody.y = (startVy + startX.y) / 2.0;
                defenderBody.vy = 0.0;
                defenderBody.vx = 0.0;
            }
            // The player is set just left of the ball with a 1-unit gap beyond the two radii. With
            // radii 20 and 10, the player's centre sits 31 left of the ball's centre. Three ticks
            // then let the catch register.
            defender.x = startX.x - (defender.radius + startX.radius + 1.0);
            defender.y = startX.y;
            defender.vy = 0.0;
            defender.vx = 0.0;
            for (int step = 0; step < 3; step++) {
                view.tick(0);
            }
            // Both branches also require ballState 0, passCount still 0 and no outcome, so the
            // catch must neither advance nor end the play.
            boolean caught = ((trial == 1) ? (lineup.attempts == 1
                    && lineup.wallResult == 0
                    && "¡OLÉ!".equals(lineup.label)) : (lineup.wallResult == 1
                    && lineup.attempts == 0
                    && "¡PICÓ EN LA PARED!".equals(lineup.label)))
                    && lineup.ballState == 0
                    && lineup.passCount == 0
                    && view.outcome == null;
            Body target = lineup.players[Routine.slotOf(10)].body;
            double distanceX = target.x - startX.x;
            double distanceY = target.y - startX.y;
            // Math.max keeps the division finite when the ball sits exactly on the target. The
            // direction is normalised and then scaled to speed 6.5.
            double distance = Math.max(1e-9, Math.hypot(distanceX, distanceY));
            startX.vx = distanceX / distance * (5.0 * 1.3);
            startX.vy = distanceY / distance * (5.0 * 1.3);
            lineup.reposition(lineup.players[lineup.selector.index]);
            // Checked right after reposition, scoreFlag 1 with ballState 0 means this pass was
            // accepted as the play's own step.
            boolean passThrough = lineup.scoreFlag == 1 && lineup.ballState == 0;
            // Up to 400 ticks are allowed for the pass to arrive, which shows up as passCount
            // leaving 0.
            for (int step = 0; step < 400 && view.outcome == null && lineup.passCount == 0; step++) {
                view.tick(0);
            }
            boolean completed = autoPass && continues && caught && passThrough && lineup.passCount >= 1;
            String lookedAt = (trial == 1)
                    ? "con un azul en el medio es tu ¡OLÉ!"
                    : "sin nadie en el medio solo ¡PICÓ EN LA PARED!";
            pass &= logTrainingStatus(completed,
                    "jugándola vos: la pateás contra la pared y no se corta (autopase " + autoPass + ", sigue " + continues + "), "
                            + "la agarrás y " + lookedAt + " (" + caught + ", «" + lineup.label + "»), y después "
                            + "el pase al 10 sí es el de la jugada (" + passThrough + ", paso " + lineup.passCount + ")");
        }
        {
            // arranca en el último paso de la jugada
            TrainingScreen view = new TrainingScreen(null, null, 881L);
            view.playIndex = 1;
            view.finalJugada = false;
            // This case starts at the final step by setting passCount to sequence.size() - 1, with
            // scoreFlag cleared.
            view.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            Routine.Lineup lineup = view.currentPlay;
            lineup.passCount = lineup.sequence.size() - 1;
            lineup.scoreFlag = 0;
            Body ball = view.match.getBall();
            Body defender = lineup.players[lineup.selector.index].body;
            defender.x = 900.0;
            defender.y = -200.0;
            defender.vx = 0.0;
            defender.vy = 0.0;
            // The player stands at (900,-200) and the ball touches the player's right side with a
            // 1-unit gap. The ball is then sent mostly toward negative y at (0.4, -5.4).
            ball.x = defender.radius + 900.0 + ball.radius + 1.0;
            ball.y = -200.0;
            ball.vx = 0.4;
            ball.vy = -5.4;
            lineup.reposition(lineup.players[lineup.selector.index]);
            boolean autoPass = lineup.ballState == 1 && lineup.scoreFlag == 0;
            // All 120 ticks run unless an outcome appears, so continues is true only if the wall
            // bounce ended nothing.
            for (int step = 0; step < 120 && view.outcome == null; step++) {
                view.tick(0);
            }
            boolean continues = view.outcome == null;
            defender.x = ball.x - (defender.radius + ball.radius + 1.0);
            defender.y = ball.y;
            defender.vy = 0.0;
            defender.vx = 0.0;
            // remate hacia el centro del arco
            double distanceX = view.aimCenter - ball.x;
            double distanceY = 0.0 - ball.y;
            double distance = Math.max(1e-9, Math.hypot(distanceX, distanceY));
            ball.vx = distanceX / distance * (5.0 * 1.6);
            ball.vy = distanceY / distance * (5.0 * 1.6);
            lineup.reposition(lineup.players[lineup.selector.index]);
            // Read straight after reposition, this requires the shot to set scoreFlag and clear
            // ballState.
            boolean scored = lineup.scoreFlag == 1 && lineup.ballState == 0;
            boolean completed = autoPass && continues && scored;
            pass &= logTrainingStatus(completed,
                    "jugándola vos, en el remate: contra la pared no es ¡AFUERA! (autopase " + autoPass + ", sigue " + continues + ") y "
                            + "después el remate al arco sí cuenta (" + scored + ")");
        }
        // pase al 5, que no es el de la jugada
        int successes = 0;
        // Pass-to-5 trials use seeds 890 to 892. A trial counts as attempted only when reposition
        // marks the ball both deflected and passed. Its verdict is logged last, in the return
        // statement.
        int attempted = 0;
        String firstDescription = "";
        for (int trial = 0; trial < 3; trial++) {
            TrainingScreen view = new TrainingScreen(null, null, trial + 890);
            view.playIndex = 1;
            view.finalJugada = false;
            view.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            Routine.Lineup lineup = view.currentPlay;
            Body ball = view.match.getBall();
            Body target = lineup.players[Routine.slotOf(5)].body;
            double distanceX = target.x - ball.x;
            double distanceY = target.y - ball.y;
            double distance = Math.max(1e-9, Math.hypot(distanceX, distanceY));
            ball.vx = distanceX / distance * 6.0;
            ball.vy = distanceY / distance * 6.0;
            lineup.reposition(lineup.players[lineup.selector.index]);
            if (lineup.deflected && lineup.passed) {
                attempted++;
                if (firstDescription.isEmpty()) {
                    // Only the first attempted trial's describe(false) text is kept, and the final
                    // check requires it to start with "Se la pasaste al 5".
                    firstDescription = lineup.describe(false);
                }
                for (int step = 0; step < 1200 && view.outcome == null && lineup.hits == 0; step++) {
                    view.tick(0);
                }
                // Success means that within 1200 ticks someone hit the ball, passCount returned to
                // 0, deflected was cleared, and the play did not end.
                if (lineup.hits > 0 && lineup.passCount == 0 && !lineup.deflected && view.outcome == null) {
                    successes++;
                }
            }
        }
        {
            int done = 0;
            int runs = 0;
            long totalTicks = 0L;
            for (int trial = 0; trial < 3; trial++) {
                TrainingScreen view = new TrainingScreen(null, null, 860 + trial);
                view.playIndex = 1;
                view.finalJugada = false;
                view.playDifficulty = 0;
                view.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                Routine.Lineup lineup = view.currentPlay;
                // Starting at step 1, chooseAction gives the next action. The ball is placed at
                // rest, touching the right side of that action's target player.
                lineup.passCount = 1;
                lineup.scoreFlag = 0;
                Routine.Event step = lineup.chooseAction();
                Body defender = lineup.players[lineup.selector.index].body;
                Body ball = view.match.getBall();
                ball.x = lineup.players[step.target].body.x + lineup.players[step.target].body.radius + ball.radius + 1.0;
                ball.y = lineup.players[step.target].body.y;
                ball.vy = 0.0;
                ball.vx = 0.0;
                // The controlled player is held away from the action's target point by (-150 -
                // 40·trial, +170). Trial 2, for example, is offset by (-230, +170).
                double startX = lineup.targetX(step) - 150.0 - trial * 40;
                double startY = lineup.targetY(step) + 170.0;
                runs++;
                boolean notified = false;
                long elapsed = 0;
                // The loop runs at most 480 ticks and stops early when the play ends or passCount
                // moves off 1.
                while (elapsed < 480) {
                    if (view.outcome != null || lineup.passCount != 1) {
                        break;
                    }
                    view.tick(0);
                    defender.x = startX;
                    defender.y = startY;
                    defender.vy = 0.0;
                    defender.vx = 0.0;
                    for (int i = 1; i < 7; i++) {
                        Body defenderBody = lineup.defenders[i].body;
                        defenderBody.x = i * 40 - 900;
                        defenderBody.y = 450.0;
                        defenderBody.vy = 0.0;
                        defenderBody.vx = 0.0;
                    }
                    if (!notified && lineup.scoreFlag == 1) {
                        notified = true;
                        // The tick index at which scoreFlag first becomes 1 is added to
                        // totalTicks. A run that never reaches that point adds nothing, but it
                        // also fails done == runs.
                        totalTicks += elapsed;
                    }
                    elapsed++;
                }
                if (notified && lineup.passCount >= 2 && view.outcome == null) {
                    done++;
                }
            }
            // The average is taken in ticks, and the message divides by 60 to report seconds. For
            // example, 360 total ticks over 3 runs gives 120 ticks, shown as 2.0 s, which is under
            // the 200-tick limit.
            long plausibleTime = totalTicks / Math.max(1, runs);
            pass &= logTrainingStatus(done == runs && plausibleTime < 200,
                    "el pase a vos no espera el lugar exacto: quieto a unos 230 del círculo, el círculo se corre hacia vos y te la pasan ahí ("
                            + done + " de " + runs + ", sale en " + String.format("%.1f", totalTicks / 60.0 / Math.max(1, runs)) + " s; antes esperaba 5 s)");
        }

        {
            int recovered = 0;
            int eligible = 0;
            int succeeded = 0;
            int finish = 0;
            String evidence = "";
            for (int trial = 0; trial < 3; trial++) {
                TrainingScreen view = new TrainingScreen(null, null, 850 + trial);
                view.playIndex = 1;
                view.finalJugada = false;
                view.playDifficulty = 0;
                view.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                Routine.Lineup lineup = view.currentPlay;
                Body ball = view.match.getBall();
                Body target = lineup.players[Routine.slotOf(7)].body;
                // Player 7 is moved to x 880, with y at 170, 210 or 250 depending on the trial,
                // and is stopped there.
                target.x = 880.0;
                target.y = 170.0 + trial * 40;
                target.vy = 0.0;
                target.vx = 0.0;
                for (int i = 1; i < 7; i++) {
                    Body defenderBody = lineup.defenders[i].body;
                    defenderBody.x = i * 40 - 900;
                    defenderBody.y = 450.0;
                    defenderBody.vy = 0.0;
                    defenderBody.vx = 0.0;
                }
                double distanceX = target.x - ball.x;
                double distanceY = target.y - ball.y;
                double distance = Math.max(1e-9, Math.hypot(distanceX, distanceY));
                ball.vx = distanceX / distance * (5.0 * 1.4);
                ball.vy = distanceY / distance * (5.0 * 1.4);
                lineup.reposition(lineup.players[lineup.selector.index]);
                // Only trials where reposition flags the pass as deflected and passed continue.
                // recovered must reach 3 for the scenario to pass.
                if (!lineup.deflected || !lineup.passed) {
                    continue;
                }
                recovered++;
                for (int step = 0; step < 600 && view.outcome == null; step++) {
                    view.tick(0);
                    for (int i = 1; i < 7; i++) {
                        Body defenderBody = lineup.defenders[i].body;
                        defenderBody.x = i * 40 - 900;
                        defenderBody.y = 450.0;
                        defenderBody.vy = 0.0;
                        defenderBody.vx = 0.0;
                    }
                }
                // kicks > 0 after up to 600 ticks means the receiver shot instead of rebuilding
                // the play.
                if (lineup.kicks > 0) {
                    eligible++;
                }
                if (lineup.offsideGoal) {
                    succeeded++;
                    // Every offside goal must end in FALTA with streak 0 and this exact status
                    // message. If no offside goal happens, succeeded == finish holds trivially.
                    if (view.outcome == TrainingScreen.Outcome.FALTA
                            && view.streak == 0
                            && "¡GOL, PERO FUERA DE LA JUGADA!".equals(view.getStatusMessage())) {
                        finish++;
                    }
                }
                evidence += (evidence.isEmpty() ? "" : ", ") + view.outcome + (lineup.offsideGoal ? " (gol fuera de la jugada)" : "");
            }
            pass &= logTrainingStatus(recovered == 3 && eligible == 3 && succeeded == finish,
                    "rompés la jugada pasándosela a uno cerca del arco: remata en vez de rearmarla (" + eligible + " de " + recovered + ": " + evidence + "), y el gol no suma a la racha (" + finish + " de " + succeeded + ")");
        }
        {
            // la pelota se va sola y el jugador queda quieto en su lugar
            int autoPass = 0;
            int recovered = 0;
            String evidence = "";
            for (int trial = 0; trial < 4; trial++) {
                TrainingScreen view = new TrainingScreen(null, null, 870 + trial);
                view.playIndex = 1;
                view.finalJugada = false;
                // Seeds 870 to 873 are used, with playDifficulty alternating 1, 0, 1, 0.
                view.playDifficulty = trial % 2 == 0 ? 1 : 0;
                view.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                Routine.Lineup lineup = view.currentPlay;
                Body ball = view.match.getBall();
                Body qb = lineup.players[lineup.selector.index].body;
                double startX = qb.x;
                double startY = qb.y;
                // The ball is released at (1.6, -5.4) with no reposition call, so the play sees it
                // leave without a kick. The player is re-pinned at the start spot after every
                // tick.
                ball.vx = 3.2 * 0.5;
                ball.vy = -5.4;
                String conclusion = "nada";
                for (int step = 0; step < 1200 && view.outcome == null; step++) {
                    view.tick(0);
                    qb.x = startX;
                    qb.y = startY;
                    qb.vy = 0.0;
                    qb.vx = 0.0;
                    // The loop breaks as soon as a teammate has re-armed the play, so the outcome
                    // checked afterward is still whatever it was at that tick.
                    if (lineup.deflected && lineup.passed) {
                        conclusion = "la rearmó un compañero";
                        break;
                    }
                }
                if (lineup.rebounds > 0) {
                    autoPass++;
                }
                // A ROBADA outcome overrides the teammate conclusion and also counts as recovered.
                if (view.outcome == TrainingScreen.Outcome.ROBADA) {
                    conclusion = "te la robó un azul";
                }
                boolean recoveredBall = !"nada".equals(conclusion);
                if (recoveredBall) {
                    recovered++;
                }
                // The outcome is appended in brackets only when it is set and the conclusion is
                // not already the steal text.
                evidence += (evidence.isEmpty() ? "" : ", ") + conclusion + (view.outcome == null || "te la robó un azul".equals(conclusion) ? "" : " (" + view.outcome + ")");
            }
            pass &= logTrainingStatus(autoPass == 4 && recovered == 4,
                    "se te va sin patearla y te quedás quieto: cuenta como tu autopase (" + autoPass + " de 4) y alguien sale a buscarla (" + evidence + ")");
        }
        // The non-short-circuit & makes this last logTrainingStatus always run, so the pass-to-5
        // line is logged even when earlier scenarios failed.
        return pass & logTrainingStatus(attempted == 3 && successes >= 2 && firstDescription.startsWith("Se la pasaste al 5"),
                "jugándola vos: le pasás al 5 (no era el de la jugada) y la jugada se rearma: te la devuelven y vuelve a empezar ("
                        + successes + " de " + attempted + ", «" + firstDescription + "»)");
    }
    /*
     * Runs headless checks of the training screens. Each check builds a TrainingScreen with null UI
     * and owner arguments and its own fixed long value, then drives it only through repeated tick
     * calls and reads its public counters and outcome. Each result goes through logTrainingStatus and
     * is folded into a running flag with &=, so one failing check makes the method return false but
     * every later check still runs and logs. verifyPlays covers the routines, the defence, the menu
     * hitboxes and the thumbnails, verifyShootingRoles covers shooter and keeper per kick kind, and
     * verifyShotZone covers the circuit shot zone.
     */

    private static boolean verifyPlays(String outPath) throws Exception {
        boolean ok = true;
        // Every routine in this method runs on the same stadium, parsed once from the bundled
        // JSON, so all of them see identical geometry.
        Stadium stadium = Stadium.fromJson(Ventana.loadCancha("nanduti-futsal-x7"));
        // These totals build up over all routines and feed the combined 75% check after the loop.
        int totalGoals = 0, totalShots = 0, totalCuts = 0;
        for (Routine routine : Routine.ALL) {
            // Mirando: la jugada se ejecuta sola y tiene que meter goles sin que la
            // defensa la corte demasiado.
            TrainingScreen mirar = new TrainingScreen(null, null, 500L + routine.id);
            mirar.playIndex = routine.id;
            mirar.finalJugada = true;
            // playIndex and finalJugada are set before enterPhase, so the phase starts with this
            // routine already selected.
            mirar.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            int simTicks = 0;
            // The cap is 60*60*10 = 36000 ticks, which the report below treats as 600 seconds at
            // 60 ticks per second; the loop stops earlier once 10 shots are taken.
            while (simTicks < 60 * 60 * 10 && mirar.shotsTaken < 10) {
                mirar.tick(0);
                simTicks++;
            }
            totalCuts += mirar.botGoals;
            totalGoals += mirar.goals;
            totalShots += mirar.shotsTaken;
            // A routine passes only if it reached 10 shots, scored at least 5, was cut no more
            // than 16 times and ended with streak back at 0.
            boolean worked = mirar.shotsTaken >= 10 && mirar.goals >= 5
                    && mirar.botGoals <= 16 && mirar.streak == 0;
            // The seconds figure divides elapsed time by shots plus cuts, with Math.max(1, …)
            // guarding against zero. For example, 36000 ticks with 10 shots and 2 cuts gives 600 /
            // 12 = 50.0 s each.
            ok &= logTrainingStatus(worked, "J" + routine.id + " " + routine.name
                    + " mirando: " + mirar.goals + " goles en " + mirar.shotsTaken
                    + " (cortadas " + mirar.botGoals + ", "
                    + String.format("%.1f", simTicks / 60.0 / Math.max(1, mirar.shotsTaken + mirar.botGoals))
                    + " s cada una)");

            // Jugando: un bot en tu lugar (fácil); la jugada no puede acabarse por tiempo.
            final TrainingScreen play = new TrainingScreen(null, null, 600L + routine.id);
            play.playIndex = routine.id;
            // autoKeep together with playDifficulty = 0 is the easy setup that the log line calls a
            // bot in your place.
            play.autoKeep = true;
            play.playDifficulty = 0;
            play.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            int timeouts = 0;
            for (int i = 0; i < 60 * 60 * 10 && play.shotsTaken < 8; i++) {
                play.tick(0);
                // This counts every tick on which the outcome reads TIEMPO while a play is active,
                // so one timeout can add more than 1. Only the zero test below matters.
                if (play.outcome == TrainingScreen.Outcome.TIEMPO && play.currentPlay != null) {
                    timeouts++;
                }
            }
            // finishStation returns the record key, which must be "jugada-" followed by the
            // routine's key.
            String finalKey = play.phaseKey(TrainingScreen.Mode.JUGADA);
            // The bot clause passes on its own for routines whose botCount() is 0. Any other
            // routine needs at least one bot on the field in the current play.
            boolean goodPlay = play.shotsTaken >= 8 && play.goals >= 2 && play.botGoals <= 16
                    && timeouts == 0 && finalKey.equals("jugada-" + routine.key)
                    && (play.currentPlay.botsOnField > 0 || routine.botCount() == 0);
            ok &= logTrainingStatus(goodPlay, "J" + routine.id + " jugando (un bot en tu lugar,"
                    + " fácil): " + play.goals + " goles en " + play.shotsTaken
                    + ", " + play.saves + " atajadas, cortadas " + play.botGoals
                    + " (clave " + finalKey + ")");
        }
        // The goal ratio is compared in integers without division. For example, 68 goals in 90
        // shots gives 6800 >= 6750 and passes, while 67 gives 6700 and fails. totalCuts > 0
        // requires the defence to have cut at least once.
        ok &= logTrainingStatus(totalGoals * 100 >= totalShots * 75 && totalCuts > 0,
                "mirando, entre las nueve: " + totalGoals + " goles en " + totalShots
                        + " jugadas, y la defensa cortó " + totalCuts + " (es de verdad)");

        // Quieto en el centro: las jugadas terminan solas, sin gol y sin racha.
        TrainingScreen solo = new TrainingScreen(null, null, 701L);
        solo.playIndex = 3;
        solo.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
        // With no input, routine 3 must end three plays within 60*60*3 = 10800 ticks, with no goal
        // and no streak.
        for (int i = 0; i < 60 * 60 * 3 && solo.shotsTaken < 3; i++) solo.tick(0);
        ok &= logTrainingStatus(solo.shotsTaken >= 3 && solo.goals == 0 && solo.streak == 0,
                "quieto en el centro: las jugadas terminan solas (" + solo.shotsTaken
                        + "), sin gol y sin racha");

        // Quieto con la pelota: en difícil la defensa presiona y la roba; en fácil
        // se acaba el tiempo.
        TrainingScreen sitter = new TrainingScreen(null, null, 702L);
        sitter.playIndex = 1;
        sitter.playDifficulty = 2;
        sitter.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
        // The loop allows at most 720 ticks and stops on the first outcome, so only the first way
        // the play ends is judged.
        for (int i = 0; i < 60 * 12 && sitter.outcome == null; i++) sitter.tick(0);
        ok &= logTrainingStatus(sitter.outcome == TrainingScreen.Outcome.ROBADA
                        && "¡TE LA ROBARON!".equals(sitter.getStatusMessage()),
                "en difícil, quieto con la pelota: la defensa te presiona y te la roba ("
                        + sitter.outcome + ")");
        // This is the same idle setup as the hard case except for playDifficulty = 0, so only the
        // difficulty explains a different outcome.
        TrainingScreen easySit = new TrainingScreen(null, null, 703L);
        easySit.playIndex = 1;
        easySit.playDifficulty = 0;
        easySit.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
        for (int i = 0; i < 60 * 12 && easySit.outcome == null; i++) easySit.tick(0);
        ok &= logTrainingStatus(easySit.outcome == TrainingScreen.Outcome.TIEMPO,
                "en fácil, quieto con la pelota: nadie te la roba, se acaba el tiempo ("
                        + easySit.outcome + ")");

        // La defensa: el pase tirado a un defensor lo corta; el bien dado llega.
        String lost = checkPassToTeammate(stadium, true);
        String made = checkPassToTeammate(stadium, false);
        ok &= logTrainingStatus(lost.startsWith("CORTADA:la cortó el defensor")
                        && made.startsWith("llegó"),
                "la defensa: el pase tirado a un defensor lo corta (" + lost
                        + "); el bien dado llega (" + made + ")");

        ok &= checkAttackingSkills(stadium);


        // El menú: la tarjeta de Jugadas con foto, el carrusel, el top de una jugada
        // y volver de a un escalón.
        {
            // The menu objects are wired in dependency order: settings feed the client, both feed
            // the renderer, and HomeScreen becomes the owner passed to the TrainingScreen.
            UiPainter ui = new UiPainter();
            ui.setDarkMode(true);
            PreferenceStore settings = new PreferenceStore(true);
            NanduWebClient client = new NanduWebClient(settings, false);
            com.fenmenia.motor.MainMenuRenderer menu = new com.fenmenia.motor.MainMenuRenderer(ui, settings, client);
            HomeScreen home = new HomeScreen(ui, client, menu, settings);
            TrainingScreen study = new TrainingScreen(ui, home, 9L);
            java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(1280, 720,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);

            java.awt.Graphics2D gg = frame.createGraphics();
            // endFrame comes before every render. The later checks expect hitboxes such as
            // "entrenamiento:jugar" to disappear after the selection changes, so this order relies
            // on each frame's registrations replacing the earlier ones.
            ui.endFrame();
            study.renderMenu(gg, 1280, 720);
            boolean cardFilled = ui.hitboxes.containsKey("entrenamiento:entrar:jugadas")
                    && !ui.hitboxes.containsKey("entrenamiento:jugadas:proximamente");
            // La 1 se juega o se mira; la 3 se compra.
            study.playActive = true;
            // Selection 1 is the first card, so a right arrow must be registered and a left arrow
            // must not.
            study.setSelection(1);
            ui.endFrame();
            study.renderMenu(gg, 1280, 720);
            boolean touched = ui.hitboxes.containsKey("entrenamiento:jugar")
                    && ui.hitboxes.containsKey("entrenamiento:mirar")
                    && ui.hitboxes.containsKey("entrenamiento:topjugada")
                    && ui.hitboxes.containsKey("entrenamiento:jugada:contra")
                    && ui.hitboxes.containsKey("entrenamiento:jugadas:der")
                    && !ui.hitboxes.containsKey("entrenamiento:jugadas:izq");
            study.setSelection(3);
            ui.endFrame();
            study.renderMenu(gg, 1280, 720);
            // On card 3 the centre buy button replaces the play button, and a left arrow must now
            // appear.
            boolean pricing = ui.hitboxes.containsKey("entrenamiento:comprarjugada:centro")
                    && !ui.hitboxes.containsKey("entrenamiento:jugar")
                    && ui.hitboxes.containsKey("entrenamiento:jugadas:izq");
            // Setting cooldown to 2 switches the menu to its leaderboard view, which must offer
            // the offline and easy tables but not the shooter one.
            study.cooldown = 2;
            ui.endFrame();
            study.renderMenu(gg, 1280, 720);
            boolean clasificacion = ui.hitboxes.containsKey("entrenamiento:tabla:sinweb")
                    && ui.hitboxes.containsKey("entrenamiento:tabla:fácil")
                    && !ui.hitboxes.containsKey("entrenamiento:tabla:tirador");
            // The two goBack calls must each step back one level: the first clears cooldown while
            // keeping playActive, and the second clears playActive. Because && short-circuits, the
            // second call runs only if the first step passed.
            boolean canGoBack = study.goBack() && study.cooldown == 0 && study.playActive
                    && study.goBack() && !study.playActive;
            // The log line prints the five flags side by side, for example
            // "truetruefalsetruetrue", to show which one failed.
            boolean cardOk = cardFilled && touched && pricing && clasificacion && canGoBack;
            ok &= logTrainingStatus(cardOk, "el menú: la tarjeta de Jugadas con foto"
                    + " (ya no dice Próximamente), el carrusel (la 1 se juega o se mira,"
                    + " la 3 se compra), el top de una jugada y volver de a un escalón ("
                    + cardFilled + touched + pricing + clasificacion + canGoBack + ")");
            // En la cancha: el marcador de la jugada y la fila de sus pasos.
            study.playIndex = 5;
            study.finalJugada = false;
            study.autoKeep = true;
            study.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            MatchRenderer court = new MatchRenderer();
            court.painter = ui;
            // The renderer's active index is tied to the training goalkeeper's id.
            court.localPlayer = study.goalkeeper.id;
            court.showHud = true;
            // 90 ticks, 1.5 seconds at 60 per second, pass before drawing, so the match is under
            // way when its zones are captured.
            for (int i = 0; i < 90; i++) study.tick(0);
            // Se pintan unos cuadros para que queden registradas sus zonas.
            for (int i = 0; i < 3; i++) {
                // Each pass disposes the previous Graphics2D, the first pass included, and draws
                // the court and then the screen overlay on a fresh one.
                gg.dispose();
                gg = frame.createGraphics();
                ui.endFrame();
                court.render(gg, 1280, 720, study.match, 0.0);
                study.drawScreen(gg, 1280, 720, false);
            }
            gg.dispose();
            // Only the id prefixes are checked, so any number of scoreboard and step entries
            // satisfies the check.
            boolean placard = ui.hitboxes.keySet().stream()
                            .anyMatch(id -> id.startsWith("entrenamiento:jugadamarcador:"))
                    && ui.hitboxes.keySet().stream()
                            .anyMatch(id -> id.startsWith("entrenamiento:jugando:jugada:lateral:"));
            ok &= logTrainingStatus(placard, "en la cancha: el marcador de la jugada y"
                    + " la fila de sus pasos");

            // Cada carta tiene su foto: el pizarrón de la jugada, sacado del motor.
            boolean pictures = true;
            for (Routine routine : Routine.ALL) {
                // A routine whose thumbnail renders as null fails the whole pictures check.
                pictures &= ThumbnailCache.renderPlay(routine.id) != null;
            }
            ok &= logTrainingStatus(pictures, "la foto de cada carta"
                    + " (el pizarrón de la jugada, sacado del motor)");
            // When outPath is null the image is not written. Otherwise every ".png" in the path is
            // removed before the suffix is added, so "shot.png" becomes "shot-jugada.png".
            if (outPath != null) {
                javax.imageio.ImageIO.write(frame, "png",
                        new java.io.File(outPath.replace(".png", "") + "-jugada.png"));
            }
        }
        return ok;
    }
    private static boolean verifyShootingRoles() throws Exception {
        boolean ok = true;
        Stadium stadium = Stadium.fromJson(Ventana.loadCancha("nanduti-futsal-x3"));
        // Cada tipo de pase, como tirador y como arquero: 60 tiros con goles y
        // atajadas, y el récord guardado bajo su propia clave.
        for (TrainingScreen.Mode role : new TrainingScreen.Mode[] {
                TrainingScreen.Mode.TIRADOR, TrainingScreen.Mode.ARQUERO }) {
            // Kick kinds start at 1. Index 0 is left to the default screen checked after the loop,
            // which keeps the plain keys.
            for (int kind = 1; kind < TrainingScreen.modeNames.length; kind++) {
                // The added 10 for the keeper keeps the two roles apart for the same kind, for
                // example 301 for shooter kind 1 against 311 for keeper kind 1.
                TrainingScreen screen = new TrainingScreen(null, null, 300L + kind + (role == TrainingScreen.Mode.ARQUERO ? 10L : 0L));
                screen.kickKind = kind;
                screen.difficulty = 1;
                screen.autoKeep = true;
                screen.enterPhase(role, stadium);
                // The cap is 60*60*20 = 72000 ticks, 20 minutes at 60 per second; the loop stops
                // as soon as 60 shots are taken.
                for (int i = 0; i < 60 * 60 * 20 && screen.shotsTaken < 60; i++) {
                    screen.tick(0);
                }
                // Kind 2 must leave an active player that is still in the match's player list.
                // Every other kind must leave none.
                boolean cleanEpisode = kind == 2
                        ? screen.activePlayer != null && screen.match.players.contains(screen.activePlayer)
                        : screen.activePlayer == null;
                // Kind 3 is exempt. Other kinds need the helper to touch the ball on all but at
                // most two shots, for example at least 58 touches for 60 shots.
                boolean roamed = kind == 3 || screen.helperTouches >= screen.shotsTaken - 2;
                String finished = screen.phaseKey(role);
                // The expected key is the role prefix plus kickKeys[kind].
                boolean reported = finished.equals((role == TrainingScreen.Mode.ARQUERO
                        ? "arquero-" : "tirador-") + TrainingScreen.kickKeys[kind]);
                boolean worked = screen.shotsTaken >= 60 && screen.goals > 0 && screen.saves > 0
                        && cleanEpisode && roamed && reported;
                ok &= logTrainingStatus(worked, (role == TrainingScreen.Mode.TIRADOR ? "ser tirador" : "gkear")
                        + " · " + TrainingScreen.modeNames[kind] + ": " + screen.goals + " goles, "
                        + screen.saves + " atajadas, " + screen.misses + " afuera en " + screen.shotsTaken
                        + " tiros (la máquina o el pase salieron " + screen.helperTouches
                        + " veces; se escaparon " + screen.outsideCount
                        + ", sacadas antes del tiro " + screen.saveCount + "; clave " + finished + ")");
            }
        }
        // Pelota quieta: conserva su clave de siempre y no lleva compañero.
        TrainingScreen fixed = new TrainingScreen(null, null, 333L);
        fixed.enterPhase(TrainingScreen.Mode.TIRADOR, stadium);
        // finishStation is called twice on the same screen, once per role. Both calls must return
        // the bare keys, and no active player may exist.
        boolean fixedWorks = "tirador".equals(fixed.phaseKey(TrainingScreen.Mode.TIRADOR))
                && "arquero".equals(fixed.phaseKey(TrainingScreen.Mode.ARQUERO))
                && fixed.activePlayer == null;
        ok &= logTrainingStatus(fixedWorks,
                "pelota quieta conserva su récord de siempre (tirador / arquero)"
                        + " y no lleva compañero");
        // Mano a mano: una pelota que entra sin patearla no vale.
        TrainingScreen moving = new TrainingScreen(null, null, 334L);
        moving.kickKind = 3;
        moving.enterPhase(TrainingScreen.Mode.TIRADOR, stadium);
        // The ball is placed and set moving without any kick, so reaching the goal within 30
        // ticks must be refused.
        Body loose = moving.match.getBall();
        loose.x = 556.95;
        loose.y = 0;
        loose.vx = 3;
        loose.vy = 0;
        for (int i = 0; i < 30 && moving.outcome == null; i++) {
            moving.tick(0);
        }
        // The refusal must come out as AFUERA with the kick-required message, and the goal counter
        // must stay at 0.
        boolean refused = moving.outcome == TrainingScreen.Outcome.AFUERA
                && "¡HAY QUE PATEARLA!".equals(moving.getStatusMessage()) && moving.goals == 0;
        ok &= logTrainingStatus(refused, "mano a mano: metida sin patearla no vale ("
                + moving.getStatusMessage() + ")");
        return ok;
    }
    private static boolean verifyShotZone() throws Exception {
        TrainingScreen shots = new TrainingScreen(null, null, 91L);
        shots.circuitIndex = 1;
        // Circuit 1's map is converted to JSON and parsed back as the stadium, so the zone checks
        // use that circuit's layout.
        shots.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(Stage.byNumber(1).toJson()));
        // The player is first moved to -850, 0 for one tick before the shots are placed.
        shots.setPosition(-850, 0);
        shots.tick(0);
        // La zona de tiro del arco grande: la pateada desde adentro cuenta, desde
        // afuera no.
        double[][] spots = {{700, 180}, {400, 0}};
        boolean[] scores = new boolean[2];
        for (int i = 0; i < spots.length; i++) {
            shots.setPosition(spots[i][0], spots[i][1]);
            // Before each shot the player is set 21 units to the ball's left on the same y, with
            // zero velocity.
            shots.goalkeeper.body.x = spots[i][0] - 21.0;
            shots.goalkeeper.body.y = spots[i][1];
            shots.goalkeeper.body.vx = shots.goalkeeper.body.vy = 0;
            shots.tick(0);
            // One tick with 0, four ticks with 16 and a final tick with 0 make up the kick
            // sequence; goalScored is read right after it.
            for (int t = 0; t < 4; t++) shots.tick(16);
            shots.tick(0);
            scores[i] = shots.goalScored;
        }
        // The check passes only if the inside shot scores and the outside shot does not.
        boolean fromAtArc = scores[0] && !scores[1];
        boolean ok = logTrainingStatus(fromAtArc,
                "la zona de tiro del arco grande: pateada desde adentro cuenta ("
                        + scores[0] + "), desde afuera no (" + scores[1] + ")");

        // The route helpers run on the same screen, and 30 idle ticks follow before the foul case.
        runZigzagRoute(shots);
        runRoutesFrom(shots, 0);
        for (int i = 0; i < 30; i++) shots.tick(0);
        // Un gol que no se pateó desde la zona de tiro no cuenta: es falta.
        Body loose = shots.match.getBall();
        loose.x = 962;
        loose.y = 30;
        loose.vx = 4;
        loose.vy = 0;
        // goalScored is cleared here so that a goal from the earlier steps cannot carry over into
        // this check.
        shots.goalScored = false;
        for (int i = 0; i < 20 && shots.outcome == null; i++) shots.tick(0);
        // The outcome must be FALTA with a message that mentions the shot zone, and no goal may be
        // counted.
        boolean farOutstanding = shots.outcome == TrainingScreen.Outcome.FALTA
                && shots.getStatusMessage().contains("ZONA DE TIRO") && shots.goals == 0;
        ok &= logTrainingStatus(farOutstanding, "un gol que no se pateó desde la zona de"
                + " tiro no vale: "
                + (shots.outcome == null ? "sin terminar" : shots.getStatusMessage()));
        // Todas las estaciones de los circuitos tiran para el mismo lado: los arcos
        // arriba y el lanzador abajo a la derecha.
        boolean allShootBack = true;
        for (Stage map : Stage.STAGES) {
            for (Stage.Station s : map.stations) {
                // Every station of every circuit must have a negative side and a shooter x greater
                // than its rectangle's x.
                allShootBack &= s.side < 0 && s.shooterX > s.rectX;
            }
        }
        ok &= logTrainingStatus(allShootBack, "las estaciones de los once circuitos tiran"
                + " para el mismo lado: los arcos arriba y el lanzador abajo a la derecha");
        return ok;
    }
    /*
     * A self-test that drives the training screen's circuit mode tick by tick with the ball and
     * defender moved by hand, and reports each expected behaviour through check. Circuit 1 is built
     * into a Stadium by round-tripping it through JSON. One TrainingScreen runs the full lap: slalom,
     * block doors and guide cones, goal, reset, penalties, an invalid goal and the time limit. Fresh
     * screens with their own seeds then test the defender, the goalkeeper and shots against the line,
     * so no test inherits another's state. Results are ANDed into ok, so every check still runs after
     * one fails.
     */

	/**
	 * El circuito 1 de punta a punta: la cancha leída del JSON que se guarda, el slalom, las
	 * puertas y los conos guía del bloque, los carteles de fase, el reloj, el defensor IA, el
	 * arquero IA y los tiros contra la línea al costado del arco.
	 */
	private static boolean verifyCircuitScenario() throws Exception {
		// The stadium is rebuilt from circuit.toJson() rather than built directly, so the shape
		// logTrainingStatus also covers the JSON reader.
		Stage circuit = Stage.byNumber(1);
		Stadium stadium = Stadium.fromJson(circuit.toJson());
		// la pelota y los dos palos van primero; después, el slalom
		int expectedDiscs = circuit.poles.length + 3 + circuit.rings.length + circuit.guardYs.length;
		Body slalom0 = stadium.discs.get(3);
		Body blocker1 = stadium.discs.get(circuit.ringsStart + 1);
		boolean shaped = stadium.discs.size() == expectedDiscs && stadium.goals.size() == 1 && stadium.followPlayer
				&& slalom0.x == circuit.poles[0][0]
				&& blocker1.x == circuit.rings[1][0] && blocker1.y == circuit.rings[1][1];
		boolean ok = logTrainingStatus(shaped, "la cancha del circuito 1 se lee: " + stadium.discs.size() + " discos (la pelota,"
				+ " los dos palos, el slalom, los conos guía y la barrera), un arco, y la cámara te sigue");

		// The long null is a seed; each scenario gets its own seed so its run is reproducible.
		TrainingScreen trainer = new TrainingScreen(null, null, 51L);
		trainer.enterPhase(TrainingScreen.Mode.CIRCUITO, stadium);
		boolean hasOpponents = trainer.defender != null && trainer.defender.body != null && trainer.match.players.size() == 3;
		// One tick with the ball untouched must leave circuitTicks at 0 and clockStarted false.
		trainer.tick(0);
		boolean clockIdle = !trainer.clockStarted && trainer.circuitTicks == 0;
		runZigzagRoute(trainer);
		boolean zigzagClean = trainer.checkpointIndex == circuit.poles.length && trainer.penaltySeconds == 0;
		List<Body> bodies = trainer.match.world.bodies;
		boolean poleCleared = bodies.get(3).color == 0x7CE3A1;
		boolean phasesAnnounced = trainer.hitCount == 1 && "FASE 2 · BLOQUE".equals(trainer.bannerText);
		// la puerta 2 antes que la 1 no cuenta; la 1 con la pelota adentro sí
		walkToWaypoint(trainer, 1);
		boolean wrongDoorIgnored = trainer.currentIndex == 0 && trainer.attempts == 0;
		walkToWaypoint(trainer, 0);
		boolean firstDoorCounted = trainer.currentIndex == 1 && trainer.attempts == 1
				&& bodies.get(circuit.ringsStart).color == 0xFFB347;
		// Passing the same cone on the wrong side, then the right side, shows that only the side
		// decides whether currentIndex advances.
		passGuideCone(trainer, 0, true);
		boolean wrongSideIgnored = trainer.currentIndex == 1;
		passGuideCone(trainer, 0, false);
		boolean rightSideCounted = trainer.currentIndex == 2 && bodies.get(circuit.ringsStart).color == 0x7CE3A1;
		runRoutesFrom(trainer, 2);
		// blockSteps.length covers all doors and cones, while attempts counts only the three
		// doors.
		boolean blockDone = trainer.currentIndex == circuit.paths.length && trainer.attempts == 3;
		boolean reachedGoal = "¡AL ARCO!".equals(trainer.bannerText);
		// Sixty ticks give one second of play before the ball is moved for the shot.
		for (int i = 0; i < 60; i++) {
			trainer.tick(0);
		}
		placeBallAtCorner(trainer);
		ok &= logTrainingStatus(hasOpponents, "en el circuito hay un defensor IA (además del arquero)");
		ok &= logTrainingStatus(clockIdle, "el reloj no corre hasta que movés la pelota");
		ok &= logTrainingStatus(zigzagClean && poleCleared,
				"el slalom en zigzag: los " + trainer.checkpointIndex + " conos bien pasados (quedan verdes)");
		ok &= logTrainingStatus(phasesAnnounced && reachedGoal,
				"al pasar de fase sale su cartel (" + trainer.hitCount + " anunciadas), y al terminar el"
						+ " recorrido dice ¡AL ARCO!");
		ok &= logTrainingStatus(wrongDoorIgnored && firstDoorCounted,
				"las puertas son cuadrados y van en orden: la 2 antes que la 1 no cuenta, la 1 con la pelota adentro sí");
		ok &= logTrainingStatus(wrongSideIgnored && rightSideCounted,
				"un cono guía pasado del otro lado de su flecha no cuenta; del lado bueno sí");
		ok &= logTrainingStatus(blockDone, "el bloque entero: las tres puertas y los cuatro conos guía");
		boolean goalTimed = trainer.outcome == TrainingScreen.Outcome.GOL && trainer.goals == 1 && trainer.bestTime > 0.0
				&& Math.abs(trainer.lastTime - trainer.circuitTicks / 60.0) < 1e-09;
		ok &= logTrainingStatus(goalTimed, "gol con el bloque hecho: " + trainer.getStatusMessage() + " (el mejor: "
				+ TrainingScreen.formatSeconds(trainer.bestTime) + ")");
		// After 142 more ticks the screen must have reset on its own: no outcome, counters at
		// zero, ball near x = -860 and defender back near its start.
		for (int i = 0; i < 142; i++) {
			trainer.tick(0);
		}
		ok &= logTrainingStatus(trainer.outcome == null && trainer.checkpointIndex == 0 && trainer.attempts == 0
				&& trainer.currentIndex == 0 && !trainer.clockStarted
				&& Math.abs(trainer.match.getBall().x - -860.0) < 1.0
				&& Math.abs(trainer.defender.body.x - circuit.defenders[0].homeX) < 1.0,
				"después del cartel, otra vuelta desde la salida (el defensor vuelve a su lugar)");
		// Cada cono del slalom se pasa de un lado: los mal pasados quedan rojos y suman segundos.
		trainer.setPosition(-850.0, 0.0);
		trainer.tick(0);
		// With offsets {40, 40, -40, 300, -40, 40}, the second pole repeats the first pole's side
		// and the fourth is passed 300 away. That gives exactly two bad poles, so two penalty
		// seconds.
		double[] saltados = {40.0, 40.0, -40.0, 300.0, -40.0, 40.0};
		for (int px = 0; px < circuit.poles.length; px++) {
			double x = circuit.poles[px][0];
			trainer.setPosition(x - 6.0, saltados[px]);
			trainer.tick(0);
			trainer.setPosition(x + 6.0, saltados[px]);
			trainer.tick(0);
		}
		int penalizadosAntes = trainer.penaltySeconds;
		// Body 4 is the second slalom pole (3 + 1), the first one passed on the wrong side.
		boolean marked = trainer.match.world.bodies.get(4).color == 0xFF3B3B;
		Body ballP = trainer.match.getBall();
		// The ball starts at x = 962 moving +4 per tick, and the loop stops at the first outcome,
		// after at most 20 ticks.
		ballP.x = 962.0;
		ballP.y = 0.0;
		ballP.vx = 4.0;
		ballP.vy = 0.0;
		for (int i = 0; i < 20 && trainer.outcome == null; i++) {
			trainer.tick(0);
		}
		// Two penalty seconds must show up in getMatchTime, so it must be at least 2.0.
		boolean lightTouchPunished = penalizadosAntes == 2 && marked && trainer.getMatchTime() >= 2.0;
		ok &= logTrainingStatus(lightTouchPunished,
				"un cono del mismo lado que el anterior y otro salteado por lejos: " + penalizadosAntes
						+ " mal pasados (rojos), +" + penalizadosAntes + " s");
		// Sin el bloque hecho meterla no vale, y se avisa qué falta.
		boolean blockExplained = trainer.outcome == TrainingScreen.Outcome.FALTA
				&& "TE FALTÓ LA PUERTA 1".equals(trainer.getStatusMessage()) && trainer.goals == 1;
		ok &= logTrainingStatus(blockExplained, "meterla sin hacer el bloque no vale: " + trainer.getStatusMessage());

		for (int i = 0; i < 142; i++) {
			trainer.tick(0);
		}
		trainer.setPosition(-850.0, 0.0);
		// 3610 ticks: algo más de un minuto a 60 por segundo
		for (int i = 0; i < 3610 && trainer.outcome == null; i++) {
			trainer.tick(0);
		}
		ok &= logTrainingStatus(trainer.outcome == TrainingScreen.Outcome.TIEMPO,
				"al minuto se acaba el tiempo (" + trainer.getStatusMessage() + ")");

		Stage.Defender guard = circuit.defenders[0];
		TrainingScreen sombra = new TrainingScreen(null, null, 54L);
		sombra.enterPhase(TrainingScreen.Mode.CIRCUITO, stadium);
		sombra.setPosition(-850.0, 0.0);
		sombra.tick(0);
		Body sombraBall = sombra.match.getBall();
		Body sombraDef = sombra.defender.body;
		boolean stayed = true;
		// For 240 ticks (4 s) the ball is held 60 left of and 60 above door 1, and the defender
		// may never drift more than 30 from its spot.
		for (int i = 0; i < 240; i++) {
			double[] door0 = circuit.doors[0];
			sombra.setPosition(door0[0] - 60.0, door0[1] + 60.0);
			sombra.tick(0);
			if (Math.hypot(sombraDef.x - guard.homeX, sombraDef.y - guard.homeY) > 30.0) {
				stayed = false;
			}
		}
		ok &= logTrainingStatus(stayed, "antes de entrar a la puerta 1 el defensor no te sigue: se queda en su lugar");
		walkToWaypoint(sombra, 0);
		sombra.setPosition(guard.homeX - 140.0, -150.0);
		sombra.tick(0);
		boolean blockerMoved = false;
		double defFastest = 0.0;
		// Up to 480 ticks; a ball speed above 1.5 counts as the defender having reached and kicked
		// it, which stops the loop.
		for (int i = 0; i < 480 && !blockerMoved; i++) {
			sombra.tick(0);
			defFastest = Math.max(defFastest, Math.hypot(sombraDef.vx, sombraDef.vy));
			if (Math.hypot(sombraBall.vx, sombraBall.vy) > 1.5) {
				blockerMoved = true;
			}
		}
		ok &= logTrainingStatus(blockerMoved, "el defensor va a la pelota que está en su bloque y la despeja");
		// Con la pelota afuera del bloque, el defensor no tiene que salir a buscarla.
		sombra.setPosition(guard.right + 200.0, 0.0);
		// Starting at -1E09 means the first defender x always replaces it, so stray ends as the
		// furthest x reached.
		double stray = -1E09;
		for (int i = 0; i < 360; i++) {
			// The ball is pinned again every tick so it can't drift back into the block.
			sombra.setPosition(guard.right + 200.0, 0.0);
			sombra.tick(0);
			defFastest = Math.max(defFastest, Math.hypot(sombraDef.vx, sombraDef.vy));
			stray = Math.max(stray, sombraDef.x);
		}
		// velocidad tope de una persona con la física de la cancha
		double meTardoEnLlegar = stadium.playerPhysics.acceleration / (1.0 - stadium.playerPhysics.damping);
		ok &= logTrainingStatus(stray <= guard.right,
				String.format("el defensor no sale de su bloque: con la pelota afuera llegó hasta x = %.0f"
						+ " (el bloque termina en %.0f)", stray, guard.right));
		ok &= logTrainingStatus(defFastest < meTardoEnLlegar * 0.75,
				String.format("el defensor es más lento que vos: hasta %.2f (una persona llega a %.2f)",
						defFastest, meTardoEnLlegar));

		runRoutesFrom(sombra, 0);
		sombra.setPosition(guard.homeX, 230.0);
		boolean escorted = true;
		for (int i = 0; i < 180; i++) {
			// For 180 ticks the ball is pinned at y = 230; if the defender ever comes within 120,
			// it counts as still following.
			sombra.setPosition(guard.homeX, 230.0);
			sombra.tick(0);
			if (Math.hypot(sombraDef.x - guard.homeX, sombraDef.y - 230.0) < 120.0) {
				escorted = false;
			}
		}
		ok &= logTrainingStatus(escorted, "después de la puerta 3 el defensor ya no te sigue");

		// Con el bloque hecho, una pelota que va derecha al medio del arco la ataja el arquero IA.
		TrainingScreen portero = new TrainingScreen(null, null, 52L);
		// Only the circuit difficulty is set. The test expects currentDifficulty() to read 2 here and 0
		// after switching to TIRADOR, so each mode keeps its own setting.
		portero.circuitDifficulty = 2;
		portero.difficulty = 0;
		portero.enterPhase(TrainingScreen.Mode.CIRCUITO, stadium);
		boolean perSeparada = portero.currentDifficulty() == 2;
		portero.setPosition(-850.0, 0.0);
		portero.tick(0);
		runRoutesFrom(portero, 0);
		for (int i = 0; i < 120; i++) {
			portero.tick(0);
		}
		Body pelotaPor = portero.match.getBall();
		// The ball starts at x = 840 on the centre line, moving +3.2 per tick straight at the
		// goal.
		pelotaPor.x = 840.0;
		pelotaPor.y = 0.0;
		pelotaPor.vx = 3.2;
		pelotaPor.vy = 0.0;
		for (int i = 0; i < 200 && portero.outcome == null; i++) {
			portero.tick(0);
		}
		TrainingScreen.Outcome atajada = portero.outcome;
		ok &= logTrainingStatus(atajada == TrainingScreen.Outcome.ATAJADA,
				"el arquero IA ataja una pelota que va al medio (" + atajada + ")");
		// Switching the same screen to TIRADOR with another stadium must also leave defender null.
		portero.enterPhase(TrainingScreen.Mode.TIRADOR, Stadium.fromJson(Ventana.loadCancha("nanduti-futsal-x3")));
		ok &= logTrainingStatus(perSeparada && portero.currentDifficulty() == 0 && portero.defender == null,
				"la dificultad del circuito es aparte de la de Tiros, y en Tiros no hay defensor");

		// Tiros fuertes contra la línea, al costado del arco: ninguno tiene que escaparse por detrás.
		int offTarget = 0;
		int totalShots = 0;
		// 5 kick speeds times 6 aims make 30 shots, each on a new screen with seed 53 so no shot
		// inherits the previous one's state.
		for (double kick : new double[] {6.0, 10.0, 15.0, 20.0, 25.0}) {
			for (double aim : new double[] {-300.0, -150.0, -96.0, 96.0, 150.0, 300.0}) {
				TrainingScreen tirador = new TrainingScreen(null, null, 53L);
				tirador.enterPhase(TrainingScreen.Mode.CIRCUITO, stadium);
				Body pelota = tirador.match.getBall();
				// The shooter is moved to x = 560 before the shot.
				tirador.shooter.body.x = 560.0;
				pelota.x = 900.0;
				pelota.y = aim;
				pelota.vx = kick;
				pelota.vy = 0.0;
				for (int i = 0; i < 90; i++) {
					tirador.tick(0);
				}
				totalShots++;
				// After 90 ticks, a ball past x = 960 counts as having escaped.
				if (pelota.x > 960.0) {
					offTarget++;
				}
			}
		}
		ok &= logTrainingStatus(offTarget == 0, "una pelota fuerte contra la línea, al costado del arco, no se"
				+ " escapa (" + offTarget + " de " + totalShots + " tiros)");
		return ok;
	}
    /*
     * Runs a headless self-check of the training mode and folds every result into one boolean, while
     * logTrainingStatus reports each individual check. It first drives a fresh TrainingScreen through
     * each of the eleven circuits using direct position sets and zero-input ticks. It then walks the
     * circuit-2 launcher station shot by shot, samples 300 seeds for the station's ball count, and
     * checks that circuit 4's two defenders stay in their own blocks. Finally it renders the training
     * menu into off-screen 1280×720 images and checks which hitbox keys the Painter registered. If an
     * output path is given, the frames and circuit thumbnails are stacked into one PNG sheet.
     */

    /**
     * Prueba los once circuitos, la estación del lanzador, los dos defensores del 4 y el menú de
     * entrenamiento; si hay ruta de salida, guarda además una hoja con las capturas.
     */
    private static boolean verifyCircuits(String pngOutOr) throws Exception {
        // ok starts true and is combined with &=, which does not short-circuit, so a failed check
        // makes the result false but every later check still runs and logs its message.
        boolean ok = true;
        Stage[] all = Stage.STAGES;
        // Expects exactly eleven circuits, with 1 and 2 free, 3 priced, and 11 priced above 3; the
        // two prices are printed in the message.
        ok &= logTrainingStatus(all.length == 11
                && Stage.byNumber(1).isFree() && Stage.byNumber(2).isFree()
                && !Stage.byNumber(3).isFree()
                && Stage.byNumber(11).price > Stage.byNumber(3).price,
                "son once: el 1 y el 2 gratis, los demás con precio ("
                        + Stage.byNumber(3).price + " a " + Stage.byNumber(11).price + ")");

        List<String> titles = new ArrayList<>();
        // Indexed by circuit number minus one, so circuit 1 goes to slot 0; slots stay null unless
        // a sheet path was given.
        BufferedImage[] thumbs = new BufferedImage[11];
        for (Stage c : all) {
            titles.add(c.title);
            // An empty list from validate means the circuit passes; otherwise the list is appended
            // to the logged message.
            List<?> bad = c.validate();
            ok &= logTrainingStatus(bad.isEmpty(), "el circuito " + c.number + " ("
                    + c.title + ") está bien armado" + (bad.isEmpty() ? "" : ": " + bad));

            // el estadio del circuito: sus discos, un solo arco y la cámara siguiendo al jugador
            Stadium s = Stadium.fromJson(c.toJson());
            // Round-trips the circuit through JSON and checks the rebuilt stadium: disc count
            // matches discCount, there is exactly one goal, and followPlayer is on.
            boolean built = s.discs.size() == c.discCount && s.goals.size() == 1 && s.followPlayer;
            // Passing null for the painter and home screen keeps this screen off-screen. The seed
            // 70 plus the circuit number gives each circuit its own fixed seed, 71 to 81, so runs
            // repeat.
            TrainingScreen game = new TrainingScreen(null, null, 70 + c.number);
            game.circuitIndex = c.number;
            game.enterPhase(TrainingScreen.Mode.CIRCUITO, s);
            // Besides the piece and player counts, layout must be the very same Stage
            // instance (reference equality), not just an equal one.
            boolean armed = game.match.players.size() == c.defenders.length + 2
                    && game.players.size() == c.defenders.length && game.layout == c;
            // The same start position, x = -850, followed by one tick, is used here and later for
            // the station and the circuit-4 runs.
            game.setPosition(-850, 0);
            game.tick(0);
            runZigzagRoute(game);
            runRoutesFrom(game, 0);
            // After routes run from index 0, every path must be done, no penalty time may be left,
            // one bonus must be recorded per station, and one attempt per door.
            boolean played = game.currentIndex == c.paths.length
                    && game.penaltySeconds == 0
                    && game.bonusCount == c.stations.length
                    && game.attempts == c.doors.length;
            // hay puntos solo si el circuito tiene estaciones
            boolean hasLabel = game.points > 0, hasArrow = c.stations.length > 0;
            // hasLabel == hasArrow ties points to stations both ways: a circuit without stations
            // must end with zero points.
            boolean coherent = armed && built && played && hasLabel == hasArrow;
            // hitCount is read before the extra ticks and placeBallAtCorner. It must be at least labels
            // plus one, so a circuit with 2 labels needs 3 or more announcements.
            int step0 = game.hitCount;
            for (int i = 0; i < 30; i++) game.tick(0);
            placeBallAtCorner(game);
            // la vuelta se cierra con gol, y antes se anunciaron todas las fases más el arco
            coherent &= game.outcome == TrainingScreen.Outcome.GOL
                    && step0 >= c.labels.length + 1;
            // The message uses "sin terminar" when outcome is still null, instead of calling
            // getStatusMessage.
            ok &= logTrainingStatus(coherent, "circuito " + c.number + ": "
                    + s.discs.size() + " discos, " + c.defenders.length + " defensor(es), "
                    + c.paths.length + " pasos en " + c.labels.length + " fase(s) + el arco: "
                    + (game.outcome == null ? "sin terminar" : game.getStatusMessage())
                    + " (fases anunciadas: " + step0 + ", " + game.points + " puntos)");
            if (pngOutOr != null) {
                thumbs[c.number - 1] = ThumbnailCache.renderCircuit(c.number);
            }
        }
        // The HashSet drops duplicate titles, so a size of 11 means all eleven names differ.
        ok &= logTrainingStatus(new HashSet<>(titles).size() == 11,
                "los once tienen nombres distintos");

        // la estación del lanzador, en el circuito 2
        Stage two = Stage.byNumber(2);
        // st0 supplies the sprite indices into spriteVisibility and the station geometry (drop,
        // muzzle, target, goal row) that every later station check measures against.
        Stage.Station st0 = two.stations[0];
        TrainingScreen shop = new TrainingScreen(null, null, 80L);
        shop.circuitIndex = 2;
        shop.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(two.toJson()));
        // This is a reference to the board's body list, kept so the final count can read where
        // each scored ball ended up.
        List<Body> stationPieces = shop.match.world.bodies;
        // The last ball checked is firstBallIndex + 13, the fourteenth, so all 14 stored balls
        // must start visible while the ready sprite is hidden.
        boolean gunReady = shop.spriteVisibility.get(st0.launcherDisc)
                && shop.spriteVisibility.get(st0.squareDisc)
                && !shop.spriteVisibility.get(st0.waitingBallDisc)
                && shop.spriteVisibility.get(st0.queuedBallsDisc)
                && shop.spriteVisibility.get(st0.queuedBallsDisc + 13);
        // sin la pelota dejada, el lanzador no tira
        shop.setPosition(-850, 0);
        shop.tick(0);
        runZigzagRoute(shop);
        for (int i = 0; i < 120; i++) shop.tick(0);
        // After 120 ticks without the ball being dropped, ballsLaunched must still be 0 and
        // activeIndex negative.
        boolean noAutoLaunch = shop.ballsLaunched == 0 && shop.activeIndex < 0;
        // dejada en el cuadrado: queda ahí quieta y arranca la estación
        shop.setPosition(st0.squareX + 10, st0.squareY - 10);
        shop.tick(0);
        Body held = shop.match.getBall();
        // This snapshot of circuitTicks is taken when the station starts. It is compared later to
        // show the clock held still during the station and moved again afterwards.
        int shotsBefore = shop.circuitTicks;
        boolean jammed = shop.activeIndex == 0 && held.mass == 0
                && Math.abs(held.x - st0.squareX) < 0.01 && shop.stationBalls >= 3 && shop.stationBalls <= 14;
        // Waits at most 300 ticks for activeBall to become non-negative. The bound keeps the loop
        // finite if no ball is ever thrown.
        for (int i = 0; i < 300 && shop.activeBall < 0; i++) shop.tick(0);
        Body defender = currentPlayerBody(shop);
        // The current player body stands for the thrown ball. Its speed is 0 when there is no such
        // body, which fails the speed check below.
        double shotSpeed = defender == null ? 0 : Math.hypot(defender.vx, defender.vy);
        // la primera sale por el caño
        boolean near = defender != null && !shop.spriteVisibility.get(st0.queuedBallsDisc)
                && Math.hypot(defender.x - st0.shooterX, defender.y - st0.shooterY) < 76.0;
        // Requires the muzzle to be at least 300 units from the target and the ball to move at
        // speed 3 or more.
        boolean straightShot = Math.hypot(st0.shooterX - st0.rectX, st0.shooterY - st0.rectY) >= 300
                && shotSpeed >= 3;
        // y va hacia el rectángulo de tiro
        double gap = defender == null ? 0
                : Math.hypot(defender.x - st0.rectX, defender.y - st0.rectY);
        for (int i = 0; i < 25; i++) shop.tick(0);
        boolean chasing = defender != null
                && Math.hypot(defender.x - st0.rectX, defender.y - st0.rectY) < gap - 60;
        // se la mete derecho al arco del medio, sin patearla
        defender.x = st0.barrierX[1];
        // Puts the ball 30 units before the goal row on the side it comes from and gives it speed
        // 6 toward the row, so it enters the middle goal without a kick.
        defender.y = st0.arcY - 30 * st0.side;
        defender.vx = 0; defender.vy = 6 * st0.side;
        // Ticks until activeBall goes negative, up to 20 ticks.
        for (int i = 0; i < 20 && shop.activeBall >= 0; i++) shop.tick(0);
        // Checks that the unkicked goal was not counted: nothing scored, lastScore is 1, slot 0
        // status is 2, its sprite is visible again, calloutFrames is positive, and points stay at 0.
        boolean settled = shop.ballsScored == 0 && shop.lastScore == 1
                && shop.ballStatus[0] == 2 && shop.spriteVisibility.get(st0.queuedBallsDisc) && shop.calloutFrames > 0
                && shop.points == 0;
        // la siguiente sí se patea desde el rectángulo al arco 2
        for (int i = 0; i < 400 && shop.activeBall < 0; i++) shop.tick(0);
        Body fieldFly = currentPlayerBody(shop);
        // Aims the next shot at arc 2, then ticks until the first counted score, up to 90 ticks.
        kickToTarget(shop, st0, 2);
        for (int i = 0; i < 90 && shop.ballsScored == 0; i++) shop.tick(0);
        // A kicked goal counts once, brings points to exactly 10, marks slot 1 with status 1, and
        // sets touched (kicked from the rectangle).
        boolean castDown = shop.ballsScored == 1 && shop.points == 10
                && shop.ballStatus[1] == 1 && shop.touched;
        for (int i = 0; i < 150; i++) shop.tick(0);
        // After 150 settling ticks, the kicked ball must lie inside arc 2 with its sprite hidden,
        // and match.state must be 1.
        boolean blocked = fieldFly != null && st0.arcIndexAt(fieldFly.x, fieldFly.y) == 2
                && !shop.spriteVisibility.get(st0.queuedBallsDisc + 1) && shop.match.state == 1;
        // la que no se mete se va y el lanzador tira la siguiente
        for (int i = 0; i < 400 && shop.activeBall < 0; i++) shop.tick(0);
        // The next thrown index must be 2, the third ball. The cycle loop allows up to 540 ticks
        // for cycleCount to reach 2.
        int firstThrow = shop.activeBall;
        for (int i = 0; i < 540 && shop.cycleCount < 2; i++) shop.tick(0);
        boolean cycled = firstThrow == 2 && shop.cycleCount == 2
                && shop.ballStatus[2] == 2 && shop.spriteVisibility.get(st0.queuedBallsDisc + 2);
        // mientras dura la estación el reloj no corre
        boolean timePaused = shop.circuitTicks == shotsBefore;
        // Ball 0 (unkicked) and ball 2 (let go) do not score, so after endStation the check
        // expects ballsBefore minus 2 scored. With 8 balls, that means 6 scored and 60 points.
        int ballsBefore = shop.stationBalls;
        endStation(shop, 0, true);
        Body hauled = shop.match.getBall();
        // After endStation, the station must be closed, with one bonus and currentIndex 1.
        // ballsLaunched must equal the ball count, and the ball must be back at the return point
        // with positive mass and bit 0x40 of its mask set. The idle and ready sprites must also
        // have swapped.
        boolean jammedAgain = shop.activeIndex < 0 && shop.bonusCount == 1
                && shop.currentIndex == 1
                && shop.ballsLaunched == ballsBefore
                && Math.abs(hauled.x - st0.waitX) < 0.01 && Math.abs(hauled.y - st0.waitY) < 0.01
                && hauled.mass > 0 && (hauled.maskBits & 0x40) != 0
                && !shop.spriteVisibility.get(st0.squareDisc)
                && shop.spriteVisibility.get(st0.waitingBallDisc)
                && shop.ballsScored == ballsBefore - 2
                && shop.points == (ballsBefore - 2) * 10;
        // las metidas quedan a la vista, cada una dentro de la red de algún arco
        int atRest = 0, side = 3;
        // One flag per arc index (three arcs). A flag is set when at least one scored ball rests
        // in that arc's net.
        boolean[] rows = new boolean[side];
        for (int i = 0; i < ballsBefore; i++) {
            Body p = stationPieces.get(st0.queuedBallsDisc + i);
            int row = st0.arcIndexAt(p.x, p.y);
            // A ball counts only if its sprite is hidden and arcIndexAt finds an arc for its
            // position; a negative index means it lies outside every net.
            if (!shop.spriteVisibility.get(st0.queuedBallsDisc + i) && row >= 0) {
                atRest++;
                rows[row] = true;
            }
        }
        // rowsUsed is later required to reach min(3, scored), so 2 scored balls need only 2
        // different arcs.
        int rowsUsed = 0;
        for (boolean b : rows) if (b) rowsUsed++;
        boolean celebrated = shop.bannerText != null && shop.bannerText.contains("PUNTOS");
        for (int i = 0; i < 10; i++) shop.tick(0);
        // Ten ticks after the station, circuitTicks must have passed the snapshot, showing the
        // clock runs again.
        boolean tookAgain = shop.circuitTicks > shotsBefore;
        placeBallAtCorner(shop);
        // Station geometry: three strictly increasing goal x values, three station segments with
        // fields 4 and 5 of the first equal to 0 and the station direction, and the goal row at
        // least 210 units from the target y.
        boolean aimable = st0.barrierX.length == 3
                && st0.barrierX[0] < st0.barrierX[1] && st0.barrierX[1] < st0.barrierX[2]
                && two.stationSegments().size() == 3
                && two.stationSegments().get(0)[4] == 0
                && two.stationSegments().get(0)[5] == st0.side
                && Math.abs(st0.arcY - st0.rectY) >= 210;
        // These checks are joined with non-short-circuit &, so every message is logged even after
        // an earlier one fails.
        ok &= logTrainingStatus(gunReady && noAutoLaunch,
                "al arrancar: el lanzador va como imagen, las 14 pelotas guardadas, la que te "
                        + "espera a la vista; y sin dejar la pelota no tira nada")
                & logTrainingStatus(aimable,
                        "los tres arcos de la estación van en fila horizontal (con su red en 3D), "
                                + "lejos del rectángulo de tiro (" + (int) Math.abs(st0.arcY - st0.rectY) + ")")
                & logTrainingStatus(jammed, "dejás la pelota en el cuadrado: queda ahí quieta y "
                        + "la estación arranca con " + shop.stationBalls + " pelotas (de 3 a 14)")
                & logTrainingStatus(near && straightShot && chasing,
                        "el lanzador tira de a una, desde lejos ("
                                + String.format("%.0f", Math.hypot(st0.shooterX - st0.rectX, st0.shooterY - st0.rectY))
                                + ") y rápido (" + String.format("%.1f", shotSpeed)
                                + "): sale por el caño y va al rectángulo")
                & logTrainingStatus(settled,
                        "metida sin patearla desde el rectángulo NO vale: avisa, no suma y se va")
                & logTrainingStatus(castDown && blocked,
                        "pateada desde el rectángulo sí: suma 10 puntos y se queda adentro de la "
                                + "red (no es un gol del partido)")
                & logTrainingStatus(cycled && timePaused,
                        "la que no metés se va, y mientras dura la estación el reloj está frenado")
                & logTrainingStatus(jammedAgain && atRest == ballsBefore - 2 && rowsUsed >= Math.min(3, ballsBefore - 2)
                                && celebrated && tookAgain,
                        "al terminar: tu pelota queda en el cuadrado, seguís con la que esperaba, "
                                + "las " + atRest + " metidas siguen en la red (en " + rowsUsed
                                + " arcos), dice los puntos, y el reloj sigue"
                                + (jammedAgain && celebrated && tookAgain ? ""
                                        : " [termino=" + jammedAgain + " anuncio=" + celebrated
                                                + " sigue=" + tookAgain + " metidas=" + shop.ballsScored
                                                + "/" + ballsBefore + "]"))
                & logTrainingStatus(shop.outcome == TrainingScreen.Outcome.GOL
                                && shop.getStatusMessage().startsWith("\u00a1GOL!"),
                        "y la vuelta se cierra con gol: " + shop.getStatusMessage());
        // cuántas pelotas tira es al azar: nunca menos de 3 ni más de 14
        int minS = 99, maxS = 0;
        // Seeds 1000 to 1299, with the player placed exactly on the drop point. The range must hit
        // both 3 and 14, so both bounds must actually occur.
        for (int seed = 0; seed < 300; seed++) {
            TrainingScreen probe = new TrainingScreen(null, null, 1000 + seed);
            probe.circuitIndex = 2;
            probe.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(two.toJson()));
            probe.setPosition(st0.squareX, st0.squareY);
            probe.tick(0);
            minS = Math.min(minS, probe.stationBalls);
            maxS = Math.max(maxS, probe.stationBalls);
        }
        ok &= logTrainingStatus(minS == 3 && maxS == 14,
                "cuántas pelotas tira es al azar: en 300 estaciones, de " + minS + " a " + maxS
                        + " (nunca más de 14)");
        // en el 4, con dos defensores, cada uno sigue al jugador solo en su bloque
        Stage two4b = Stage.byNumber(4);
        // Fixed seed 81 on circuit 4, which has two defenders.
        TrainingScreen duo = new TrainingScreen(null, null, 81L);
        duo.circuitIndex = 4;
        duo.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(two4b.toJson()));
        duo.setPosition(-850, 0);
        duo.tick(0);
        runZigzagRoute(duo);
        runRouteStep(duo, 0);
        Stage.Defender dz1 = two4b.defenders[0], dz2 = two4b.defenders[1];
        // The bodies are fetched once; the loops below read their live coordinates after every
        // tick.
        Body d1b = duo.players.get(0).body, d2b = duo.players.get(1).body;
        boolean noArrive2 = true, d1Follows = false;
        // The ±1e9 starting values make the first sample replace them in each min and max.
        double tt1Min = 1e9, tt1Max = -1e9, d2MinTt1 = 1e9, d2MaxTt1 = -1e9;
        // bloque 1: el 1 sigue al jugador y el 2 no se mueve de su lugar
        for (int i = 0; i < 240; i++) {
            // Holds the player 50 units left of defender 1's home each tick. Defender 1 must move
            // more than 40 from home at least once, and defender 2 must never drift more than 30
            // from its home.
            duo.setPosition(dz1.homeX - 50, -150);
            duo.tick(0);
            if (Math.hypot(d1b.x - dz1.homeX, d1b.y - dz1.homeY) > 40) d1Follows = true;
            if (Math.hypot(d2b.x - dz2.homeX, d2b.y - dz2.homeY) > 30) noArrive2 = false;
            tt1Min = Math.min(tt1Min, d1b.x); tt1Max = Math.max(tt1Max, d1b.x);
        }
        // los pasos del principio que no piden nada se hacen seguidos, hasta el bloque 2
        for (int turn = 0; turn < two4b.paths.length && two4b.pathKinds[turn] == 0; turn++) {
            if (turn > 0) runRouteStep(duo, turn);
        }
        runRouteStep(duo, two4b.firstIndexOfKind(1));
        // bloque 2: ahora es el 2 el que sigue al jugador
        boolean d2Follows = false;
        for (int i = 0; i < 240; i++) {
            // Holds the player 15 units inside defender 2's left bound. Defender 2 must leave its
            // home by more than 40, and its x range is recorded.
            duo.setPosition(dz2.left + 15, 300);
            duo.tick(0);
            if (Math.hypot(d2b.x - dz2.homeX, d2b.y - dz2.homeY) > 40) d2Follows = true;
            d2MinTt1 = Math.min(d2MinTt1, d2b.x); d2MaxTt1 = Math.max(d2MaxTt1, d2b.x);
        }
        ok &= logTrainingStatus(d1Follows && noArrive2 && d2Follows,
                "con dos defensores, cada uno te sigue en su bloque: el 2 se queda quieto "
                        + "mientras hacés el bloque 1");
        // Each defender's recorded x range must stay within its own minX to maxX.
        ok &= logTrainingStatus(tt1Min >= dz1.left && tt1Max <= dz1.right
                        && d2MinTt1 >= dz2.left && d2MaxTt1 <= dz2.right,
                String.format("y ninguno sale del suyo (el 1 anduvo entre %.0f y %.0f, el 2 entre %.0f y %.0f)",
                        tt1Min, tt1Max, d2MinTt1, d2MaxTt1));

        // las fotos de las cartas las saca el motor
        UiPainter painter = new UiPainter();
        // A Painter in test mode, a Config, a NanduWebClient, an MainMenuRenderer and a HomeScreen are built
        // so the menu has a painter and a home screen to render with. ThumbnailCache.prepare is
        // called before any image is requested.
        PreferenceStore config = new PreferenceStore(true);
        NanduWebClient web = new NanduWebClient(config, false);
        MainMenuRenderer context = new MainMenuRenderer(painter, config, web);
        HomeScreen home = new HomeScreen(painter, web, context, config);
        ThumbnailCache.preload();
        BufferedImage shot = ThumbnailCache.circuitImage(1), shotsImg = ThumbnailCache.shotsImage();
        Set<Integer> tones = new HashSet<>();
        // Samples every 7th pixel in both directions. More than 40 distinct colours, at a width of
        // 720, is taken as a real picture rather than a flat fill.
        for (int py = 0; shot != null && py < shot.getHeight(); py += 7)
            for (int px = 0; px < shot.getWidth(); px += 7) tones.add(shot.getRGB(px, py));
        boolean drawn = shot != null && shotsImg != null && shot.getWidth() == 720 && tones.size() > 40;
        ok &= logTrainingStatus(drawn, "las fotos de las cartas las saca el motor (la del "
                + "circuito 1 tiene " + tones.size() + " tonos)");

        // el menú de entrenamiento, dibujado en una ventana de 1280 × 720
        TrainingScreen menu = new TrainingScreen(painter, home, 9L);
        menu.session = web;
        menu.circuitsAvailable = true;
        final int MW = 1280, MH = 720;
        BufferedImage grid = new BufferedImage(MW, MH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = grid.createGraphics();
        // Every frame in this method follows the same order: endFrame, renderMenu, dispose. The
        // hitbox checks then read the keys recorded after that render.
        painter.endFrame();
        menu.renderMenu(g2, MW, MH);
        g2.dispose();
        // The card view must offer Tiros and Circuitos entries. It must not yet show the circuit
        // mark or the shooter option, which belongs to the Tiros view.
        boolean gridOk = painter.hitboxes.containsKey("entrenamiento:entrar:tiros")
                && painter.hitboxes.containsKey("entrenamiento:circuito")
                && !painter.hitboxes.containsKey("entrenamiento:circuito:marca")
                && !painter.hitboxes.containsKey("entrenamiento:ser tirador");
        ok &= logTrainingStatus(gridOk, "el menú: Tiros y Circuitos son cartas con su foto y "
                + "ENTRAR AQUÍ (Circuitos ya sin el cartel de en prueba)");
        // entrando a Tiros
        menu.armed = true;
        BufferedImage kickView = new BufferedImage(MW, MH, BufferedImage.TYPE_INT_RGB);
        g2 = kickView.createGraphics();
        painter.endFrame();
        menu.renderMenu(g2, MW, MH);
        g2.dispose();
        // goBack must return true and clear armed, taking the menu from the Tiros view back to the
        // cards.
        boolean shootFromMenu = painter.hitboxes.containsKey("entrenamiento:ser tirador")
                && painter.hitboxes.containsKey("entrenamiento:gkear")
                && painter.hitboxes.containsKey("entrenamiento:estadisticas")
                && menu.goBack() && !menu.armed;
        ok &= logTrainingStatus(shootFromMenu, "entrando a Tiros: ser tirador, gkear y las "
                + "estadísticas; Esc vuelve a las cartas");
        boolean kindsOk = true;
        // Every kick tag needs its own type hitbox, and every mode name needs a shooter image.
        for (String t : TrainingScreen.kickTags)
            kindsOk &= painter.hitboxes.containsKey("entrenamiento:tipo:" + t);
        boolean iconsOk = true;
        for (int t = 0; t < TrainingScreen.modeNames.length; t++)
            iconsOk &= ThumbnailCache.shooterImage(t) != null;
        ok &= logTrainingStatus(kindsOk && iconsOk,
                "Tiros: las cuatro cartas (quieta, máquina, pase, mano a mano), cada una con su "
                        + "foto sacada del motor");
        menu.armed = true;
        // After moving one mode to the right, 40 frames are rendered before checking. The same
        // count is used after moveLevel and after the drag release.
        menu.moveMode(1);
        for (int i = 0; i < 40; i++) {
            g2 = kickView.createGraphics();
            painter.endFrame();
            menu.renderMenu(g2, MW, MH);
            g2.dispose();
        }
        // Whether kind 1 is unlocked decides which key must appear: the play button, or the buy
        // button with no play button.
        boolean affordable = menu.isShopItemUnlocked(1);
        // comprada se juega; si no, se ofrece comprarla en lugar de jugar
        boolean machineMove = menu.kickKind == 1 && (affordable
                ? painter.hitboxes.containsKey("entrenamiento:ser tirador")
                : painter.hitboxes.containsKey("entrenamiento:comprartipo:maquina")
                        && !painter.hitboxes.containsKey("entrenamiento:ser tirador"));
        ok &= logTrainingStatus(machineMove, "Tiros: deslizando, la del medio es Máquina y "
                + (affordable ? "se juega" : "sin comprarla se ofrece COMPRAR, no jugar"));
        menu.moveMode(-5); menu.goBack(); menu.circuitMode = true; // arranca en el 1 para armar el lobby
        menu.setLevel(1);
        BufferedImage lobbyGrid = new BufferedImage(MW, MH, BufferedImage.TYPE_INT_RGB);
        // Renders n frames into lobbyGrid, so the image keeps only the last frame drawn.
        Consumer<Integer> paint = n -> { for (int i = 0; i < n; i++) {
            Graphics2D gg = lobbyGrid.createGraphics(); painter.endFrame();
            menu.renderMenu(gg, MW, MH); gg.dispose();
        } };
        paint.accept(1);
        // At level 1, circuit 01 has play and top buttons and circuits 02 and 03 show as cards
        // with no buy button. Only the right arrow appears, since there is nothing to the left.
        boolean lobbyOk = painter.hitboxes.containsKey("entrenamiento:jugar:01")
                && painter.hitboxes.containsKey("entrenamiento:top:01")
                && painter.hitboxes.containsKey("entrenamiento:carta:02")
                && painter.hitboxes.containsKey("entrenamiento:carta:03")
                && !painter.hitboxes.containsKey("entrenamiento:comprar:03")
                && painter.hitboxes.containsKey("entrenamiento:carrusel:der")
                && !painter.hitboxes.containsKey("entrenamiento:carrusel:izq");
        ok &= logTrainingStatus(lobbyOk, "el lobby arranca con el 1 en el medio (JUGAR y TOP) y los de al lado como cartas para traer");
        // Two steps right lands on level 3, which now shows a buy button, with card 01 and the
        // left arrow present.
        menu.moveLevel(+2); paint.accept(40);
        ok &= logTrainingStatus(menu.getLevel() == 3
                        && painter.hitboxes.containsKey("entrenamiento:comprar:03")
                        && painter.hitboxes.containsKey("entrenamiento:carta:01")
                        && painter.hitboxes.containsKey("entrenamiento:carrusel:izq"),
                "deslizándolo (con las flechas) llega el 3: ese se compra");
        // la caja del botón de comprar del 3 entra entera en la ventana
        int[] cb = painter.hitboxes.get("entrenamiento:comprar:03");
        // The box is read as x, y, width, height and must lie fully inside the 1280×720 window.
        boolean cardsFit = cb != null && cb[0] >= 0 && cb[1] >= 0 && cb[0] + cb[2] <= MW && cb[1] + cb[3] <= MH;
        // arrastre con el ratón desde el centro hacia la izquierda
        painter.mousePressed = true; painter.hoverX = 640; painter.hoverY = 360;
        painter.mouseX = 640; paint.accept(1);
        for (int s = 1; s <= 10; s++) {
            // MH / 720.0 is 1.0 here, so mouseX moves from 620 - 59 = 561 at step 1 down to 620 -
            // 592 = 28 at step 10; at step 5 it is 324.
            painter.mouseX = 620 - (int) (592 * Math.min(1.0, s / 10.0) * (MH / 720.0));
            paint.accept(1);
        }
        // After release and 40 frames, the level must be 4 to 6, and ballPos must be within 0.02
        // of hoveredCircuit.
        painter.mousePressed = false; paint.accept(40);
        ok &= logTrainingStatus(menu.getLevel() >= 4 && menu.getLevel() <= 6
                        && Math.abs(menu.ballPos - menu.hoveredCircuit) < 0.02,
                "arrastrándolo con el ratón se desliza: quedó el " + menu.getLevel() + " en el medio")
                & logTrainingStatus(cardsFit, "la carta del medio entra en una ventana de "
                        + MW + " × " + MH);
        // With level 1 and Enter set, this single render must return Action.CIRCUITO and set
        // circuitIndex to 1.
        menu.setLevel(1); menu.buyRequested2 = true; g2 = lobbyGrid.createGraphics(); painter.endFrame();
        TrainingScreen.Action b = menu.renderMenu(g2, MW, MH); g2.dispose();
        ok &= logTrainingStatus(b == TrainingScreen.Action.CIRCUITO && menu.circuitIndex == 1, "Enter juega la carta del medio");
        menu.setLevel(3);
        paint.accept(1);
        BufferedImage topView = new BufferedImage(MW, MH, BufferedImage.TYPE_INT_RGB);
        // chainLength 3 opens the top view for circuit 3. That view must show the no-web tab and
        // the easy difficulty tab.
        menu.chainLength = 3; g2 = topView.createGraphics(); painter.endFrame(); menu.renderMenu(g2, MW, MH); g2.dispose();
        ok &= logTrainingStatus(painter.hitboxes.containsKey("entrenamiento:topc:sinweb")
                && painter.hitboxes.containsKey("entrenamiento:topc:fácil"),
                "el top de un circuito: sus pestañas de dificultad, y sin web lo dice");
        // Esc vuelve de a un escalón: del top al lobby y del lobby a las cartas
        ok &= logTrainingStatus(menu.goBack() && menu.chainLength == 0 && menu.circuitMode
                && menu.goBack() && !menu.circuitMode && !menu.goBack(),
                "Esc vuelve de a un escalón: del top al lobby, del lobby a las cartas");

        if (pngOutOr != null) {
            // The sheet is seven window-heights tall: four menu views, then eleven 640×320
            // thumbnails two per row at a 360 pitch. The last row starts at 4680 and ends at 5000,
            // within the sheet's 5040.
            BufferedImage sheet = new BufferedImage(MW, MH * 7, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = sheet.createGraphics();
            g.drawImage(grid, 0, 0, null);          // las cartas del menú con su foto
            g.drawImage(kickView, 0, MH, null);     // las cartas de Tiros
            g.drawImage(lobbyGrid, 0, MH * 2, null); // el lobby de circuitos
            g.drawImage(topView, 0, MH * 3, null);  // el top de un circuito
            final int B = 640;
            for (int i = 0; i < 11; i++) // debajo, los once circuitos de a dos por fila
                if (thumbs[i] != null) g.drawImage(thumbs[i], (i % 2) * B, MH * 4 + (i / 2) * 360, B, B / 2, null);
            g.dispose();
            // Turns "out.png" into "out-circuitos.png". A path without ".png" stays unchanged, so
            // the sheet is written to that path itself.
            String out = pngOutOr.replace(".png", "-circuitos.png");
            ImageIO.write(sheet, "png", new File(out));
            System.out.println("CIRCUITOS: la hoja quedó en " + out);
        }
        // Returns true only if every check above passed.
        return ok;
    }
    /*
     * Runs windowless self-checks of the weather effects, printing one line per check and ending with
     * exit status 1 if any check failed. For each weather id it renders into an off-screen image until
     * the catalog reports ready. It then counts painted pixels inside and outside the game rectangle,
     * compares successive frames for motion and for stillness while grayscale is set, and repeats the
     * coverage test with the last renderFrame argument false. Later blocks check drawing at 125 %
     * scale, the static palette tint, reduced rain, the storm flash and its callback, 1080p frame cost
     * against a full-screen blend, and the generated noise loops. Every check gets its own new
     * WeatherEffects, and results are folded into one shared allOk flag.
     */

	/** Prueba los climas sin ventana; si {@code outPath} no es null, deja además una hoja con un cuadro de cada clima. */
	private static void runClimaCheck(String outPath) throws Exception {
		// Results are combined with &=, so a failed check does not stop the rest from running and
		// printing.
		boolean allOk = true;
		int w = 1280, h = 720;
		// The game area starts at (40,30) and is 1200x660 inside the 1280x720 frame, which leaves
		// a border where nothing may be painted.
		int x = 40, y = 30, iw = 1200, ih = 660;
		// The sheet is a 3x2 grid of 400x225 cells, one per weather.
		BufferedImage sheet = outPath == null ? null : new BufferedImage(3 * 400, 2 * 225, BufferedImage.TYPE_INT_RGB);
		Graphics2D sg = sheet == null ? null : sheet.createGraphics();
		int cell = 0;

		for (String id : WeatherEffects.WEATHER_IDS) {
			if (id.isEmpty()) continue;
			WeatherEffects world = new WeatherEffects();
			world.weather = id;
			BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

			// Esperamos a que esté listo y dejamos que se asiente.
			for (int t = 0; t < 300 && (!world.isReady() || t <= 0); t++) {
				// The loop always renders at least once (t <= 0). It then continues until
				// isReady() or until 300 passes, so it waits at most about 3 s of 10 ms sleeps.
				renderFrame(frame, world, x, y, iw, ih, 0, true);
				Thread.sleep(10);
			}
			for (int t = 0; t < 90; t++) renderFrame(frame, world, x, y, iw, ih, 0, true);

			int[] px = pixelCopy(frame);
			int insideOk = 0, outsideBad = 0;
			for (int py = 0; py < h; py++)
				for (int px2 = 0; px2 < w; px2++) {
					// A pixel counts as painted when its RGB, with the top byte masked off,
					// differs from 0x3E7D3A, the color the scaled test below fills as background.
					boolean painted = (px[py * w + px2] & 0x00FFFFFF) != 0x3E7D3A;
					// Inside means columns 40..1239 and rows 30..689.
					boolean inside = px2 >= x && px2 < x + iw && py >= y && py < y + ih;
					if (painted && inside) insideOk++;
					if (painted && !inside) outsideBad++;
				}
			// adentro tiene que pintar más de un 5 % del juego, y ni una rayita afuera sobre la cancha
			int minInside = iw * ih / 20;
			// minInside is 1200*660/20 = 39600, so more than 5 % of the game area must be painted,
			// with zero painted pixels in the border.
			boolean fillsGrid = insideOk > minInside && outsideBad == 0;
			allOk &= logClimaStatus(fillsGrid, translateName(id) + ": pinta adentro del juego ("
					+ insideOk + " puntos) y nada afuera (" + outsideBad + ")");

			// la noche no se mueve; en el resto lo que cae tiene que cambiar de lugar entre un cuadro y otro
			for (int t = 0; t < (id.equals("niebla") ? 40 : 1); t++) renderFrame(frame, world, x, y, iw, ih, 0, true);
			// Compares the pixels read before the extra frames with the pixels read after them.
			boolean stillNight = java.util.Arrays.equals(px, pixelCopy(frame));
			boolean wantedNight = id.equals("noche");
			// The expectation flips by weather: "noche" must be identical across frames and every
			// other id must differ.
			allOk &= logClimaStatus(wantedNight ? stillNight : !stillNight,
					translateName(id) + (wantedNight ? ": la noche no se mueve" : ": lo que cae se mueve de un cuadro al otro"));


			// en pausa no puede haber animación
			world.grayscale = true;
			// With grayscale set, two consecutive frames must match exactly. The flag is cleared
			// afterwards so the sheet frames below still animate.
			renderFrame(frame, world, x, y, iw, ih, 0, true);
			int[] gray1 = pixelCopy(frame);
			renderFrame(frame, world, x, y, iw, ih, 0, true);
			allOk &= logClimaStatus(java.util.Arrays.equals(gray1, pixelCopy(frame)),
					translateName(id) + ": en pausa se queda quieto");
			world.grayscale = false;

			// Y el camino sin el cuadro propio (Java) tiene que pintar igual.
			WeatherEffects handmade = new WeatherEffects();
			handmade.weather = id;
			for (int t = 0; t < 300 && (!handmade.isReady() || t <= 0); t++) {
				// Same wait and settle as above, but with the last renderFrame argument false and
				// only 30 settle frames.
				renderFrame(frame, handmade, x, y, iw, ih, 0, false);
				Thread.sleep(10);
			}
			for (int t = 0; t < 30; t++) renderFrame(frame, handmade, x, y, iw, ih, 0, false);
			int[] hand = pixelCopy(frame);
			int iw2 = 0, ob2 = 0;
			for (int py = 0; py < h; py++)
				for (int px2 = 0; px2 < w; px2++) {
					boolean painted = (hand[py * w + px2] & 0x00FFFFFF) != 0x3E7D3A;
					boolean inside = px2 >= x && px2 < x + iw && py >= y && py < y + ih;
					if (painted && inside) iw2++;
					if (painted && !inside) ob2++;
				}
			allOk &= logClimaStatus(iw2 > minInside && ob2 == 0,
					translateName(id) + ": sin el cuadro propio (Java) también pinta adentro (" + iw2
							+ ") y nada afuera (" + ob2 + ")");

			// Cell n lands at column n%3 and row n/3, so cell 4 goes to (400,225), scaled down
			// from 1200x660 to 400x225.
			if (sg != null) sg.drawImage(frame.getSubimage(x, y, iw, ih), (cell % 3) * 400, (cell / 3) * 225, 400, 225, null);
			if (sg != null) {
				// The fresh frame, rendered three more times from world, is drawn over the same
				// cell.
				BufferedImage frame2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				for (int t = 0; t < 3; t++) renderFrame(frame2, world, x, y, iw, ih, 0, true);
				sg.drawImage(frame2.getSubimage(x, y, iw, ih), (cell % 3) * 400, (cell / 3) * 225, 400, 225, null);
			}
			cell++;
		}
		// The PNG is written once, after every weather has filled its cell.
		if (sg != null) { sg.dispose(); javax.imageio.ImageIO.write(sheet, "png", new java.io.File(outPath)); System.out.println("CLIMA: la hoja quedó en " + outPath); }

		// Al 125 % (pantalla a 1600x900) tiene que pintar a mano, adentro del juego y nada afuera.
		for (String id : new String[]{"lluvia", "niebla", "otono"}) {
			WeatherEffects world = new WeatherEffects();
			world.weather = id;
			BufferedImage big = new BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB);
			// bp is the image's own int buffer, so render can write pixels into it directly and
			// the counts below read them back.
			int[] bp = ((java.awt.image.DataBufferInt) big.getRaster().getDataBuffer()).getData();
			for (int t = 0; t < 400; t++) {
				Graphics2D g = big.createGraphics();
				g.setColor(new java.awt.Color(0x3E7D3A));
				g.fillRect(0, 0, 1600, 900);
				// With the 1.25 scale, the clip (40,30,1200,660) covers device columns 50..1549
				// and rows 37.5..862.5, which is why the inside test below uses 50..1550 and
				// 37..863.
				g.scale(1.25, 1.25);
				g.setClip(x, y, iw, ih);
				world.render(g, x, y, iw, ih, 0, 0, 1, 1.0 / 60, bp, 1600, 900);
				g.dispose();
				// Once ready, it stops after more than 30 passes. It sleeps only while not ready,
				// so at most 400 passes run.
				if (t > 30 && world.isReady()) break;
				if (!world.isReady()) Thread.sleep(10);
			}
			int insideB = 0, outsideB = 0;
			for (int py = 0; py < 900; py++)
				for (int px2 = 0; px2 < 1600; px2++) {
					boolean painted = (bp[py * 1600 + px2] & 0x00FFFFFF) != 0x3E7D3A;
					boolean inside = px2 >= 50 && px2 < 1550 && py >= 37 && py < 863;
					if (painted && inside) insideB++;
					if (painted && !inside) outsideB++;
				}
			// 61875 is 1500*825/20, i.e. 5 % of the scaled 1500x825 game area. The check also
			// requires javaDraws == 0 and nativeDraws > 0 for this scaled path.
			allOk &= logClimaStatus(world.javaDraws == 0 && world.nativeDraws > 0
							&& insideB > 61875 && outsideB == 0,
					translateName(id) + ": con la pantalla al 125 % pinta a mano igual (con Java: " + world.javaDraws + " cuadros), adentro (" + insideB + ") y nada afuera (" + outsideB + ")");
		}

		// La lluvia tiñe parejo la cancha ya dibujada.
		int lluviaW = 400, lluviaH = 300, lluviaX0 = 200, lluviaY0 = 150, iluminaranAdentro = 100;
		int[] lluviaPx = new int[lluviaW * lluviaH];
		Arrays.fill(lluviaPx, 0x808080);
		long[] lluviaPal = WeatherEffects.paletteFor("lluvia");
		// A uniform 400x300 gray buffer is run through lerpPixels with the rain palette's two
		// entries.
		WeatherEffects.lerpPixels(lluviaPx, lluviaW, lluviaH, lluviaX0, lluviaY0, 150, iluminaranAdentro, lluviaPal[0], lluviaPal[1]);
		// Every pixel must equal mixRgb(0x808080, palette[0]), so the tint must be even across the
		// buffer and must actually change the gray.
		int iluminaranARoja = WeatherEffects.mixRgb(0x808080, lluviaPal[0]);
		boolean huboColor = true;
		for (int px : lluviaPx) if ((px & 0x00FFFFFF) != iluminaranARoja) huboColor = false;
		allOk &= logClimaStatus(huboColor && iluminaranARoja != 0x808080,
				"la lluvia tiñe la cancha ya dibujada, pareja (" + Integer.toHexString(iluminaranARoja) + ")");
		Arrays.fill(lluviaPx, 0x808080);
		long[] nochePal = WeatherEffects.paletteFor("noche");
		WeatherEffects.lerpPixels(lluviaPx, lluviaW, lluviaH, lluviaX0, lluviaY0, 150, iluminaranAdentro, nochePal[0], nochePal[1]);
		// la noche: clara en el centro de la cancha y oscura lejos
		int adentro = lluviaPx[lluviaY0 * lluviaW + lluviaX0] & 0xFF, afuera = lluviaPx[0] & 0xFF;
		// Only the low byte is compared. The pixel at (200,150) must beat the corner pixel (0) by
		// more than 30 and stay below 128.
		allOk &= logClimaStatus(adentro > afuera + 30 && adentro < 128,
				"la noche: clara en la cancha (" + adentro + ") y oscura lejos (" + afuera + ")");

		// Con la cancha ya teñida, la lluvia pinta solo sus gotas y no toda la pantalla.
		WeatherEffects mojada = new WeatherEffects();
		mojada.weather = "lluvia";
		// reduced is set on this instance before any frame is rendered.
		mojada.reduced = true;
		BufferedImage frameMojado = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int t = 0; t < 60; t++) renderFrame(frameMojado, mojada, x, y, iw, ih, 0, true);
		int[] px = pixelCopy(frameMojado);
		int tocados = 0;
		// The whole 1280x720 frame is counted, border included.
		for (int cu : px) if ((cu & 0x00FFFFFF) != 0x3E7D3A) tocados++;
		// Touched pixels must be more than 1000 but under 1200*660/4 = 198000, so the drops show
		// up without a full-screen wash.
		allOk &= logClimaStatus(tocados > 1000 && tocados < iw * ih / 4,
				"con la cancha ya teñida, la lluvia no tiñe la pantalla: solo pinta sus gotas (" + tocados + " puntos de " + (iw * ih) + ")");

		// La tormenta tiene que dar un relámpago, después el trueno, y la luz se va apagando.
		WeatherEffects tormenta = new WeatherEffects();
		tormenta.weather = "tormenta";
		// A one-element array lets the lambda increment a counter from an effectively-final
		// reference.
		final int[] hits = {0};
		tormenta.onStorm = () -> hits[0]++;
		// forcedFlashIn is preset to 0.1 before the first frame.
		tormenta.forcedFlashIn = 0.1;
		BufferedImage frameTormenta = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		double maxCielo = 0;
		for (int t = 0; t < 200; t++) {
			renderFrame(frameTormenta, tormenta, x, y, iw, ih, 0, true);
			// maxCielo keeps the peak flashStrength seen over 200 frames. The second check below reads
			// only the final value, which must fall under 0.05.
			maxCielo = Math.max(maxCielo, tormenta.flashStrength);
		}
		allOk &= logClimaStatus(tormenta.strikeCount >= 1 && maxCielo > 0.5 && hits[0] >= 1,
				"tormenta: hubo relámpago (" + tormenta.strikeCount + ", la luz llegó a " + Math.round(maxCielo * 100) + " %) y después el trueno (" + hits[0] + ")");
		allOk &= logClimaStatus(tormenta.flashStrength < 0.05,
				"y la luz se apaga sola (" + Math.round(tormenta.flashStrength * 100) + " %)");

		// A 1080, ningún clima puede llevar más que cuatro mezclas de la pantalla entera.
		StringBuilder bar = new StringBuilder();
		double barMax = 0;
		for (String id : WeatherEffects.WEATHER_IDS) {
			if (id.isEmpty()) continue;
			WeatherEffects bw = new WeatherEffects();
			bw.weather = id;
			bw.reduced = true;
			BufferedImage f1080 = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
			for (int t = 0; t < 300 && (!bw.isReady() || t <= 0); t++) {
				renderFrame(f1080, bw, 0, 0, 1920, 1080, 0, true);
				Thread.sleep(10);
			}
			// Here the frame index t is passed as the sixth renderFrame argument, unlike the other
			// calls, which pass 0.
			for (int t = 0; t < 200; t++) renderFrame(f1080, bw, 0, 0, 1920, 1080, t, true);
			final int N = 120;
			long[] ns = new long[N];
			Graphics2D bbg = f1080.createGraphics();
			int[] bbp = ((java.awt.image.DataBufferInt) f1080.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < N; i++) {
				long t0 = System.nanoTime();
				// Each timed call renders straight into the image's buffer with i*2 as that
				// argument and a 1/60 s step.
				bw.render(bbg, 0, 0, 1920, 1080, i * 2, 0, 1, 1.0 / 60, bbp, 1920, 1080);
				ns[i] = System.nanoTime() - t0;
			}
			bbg.dispose();
			java.util.Arrays.sort(ns);
			// After sorting, ns[30] of 120 is the lower quartile, converted from ns to ms.
			double med = ns[N / 4] / 1e6;
			barMax = Math.max(barMax, med);
			// Rounds to two decimals, e.g. 1.2345 ms becomes 1.23.
			bar.append(bar.length() == 0 ? "" : " · ").append(translateName(id)).append(' ').append(Math.round(med * 100) / 100.0)
					.append(bw.javaDraws > 0 ? " (con Java: " + bw.javaDraws + ")" : "");
		}

		// De referencia: lo que cuesta mezclar la pantalla entera.
		BufferedImage macha = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB_PRE);
		java.util.Arrays.fill(((java.awt.image.DataBufferInt) macha.getRaster().getDataBuffer()).getData(), 0x40102030);
		int[] bbg = new int[1920 * 1080];
		int[] bbp = ((java.awt.image.DataBufferInt) macha.getRaster().getDataBuffer()).getData();
		// Sixty untimed warm-up calls come before the 60 timed calls.
		for (int i = 0; i < 60; i++) PixelBlitter.blendSpriteRows(bbp, 1920, 0, 0, bbg, 1920, 0, 0, 1920, 1080, 256);
		final int NK = 60;
		long[] physmed = new long[NK];
		for (int i = 0; i < NK; i++) {
			long t0 = System.nanoTime();
			PixelBlitter.blendSpriteRows(bbp, 1920, 0, 0, bbg, 1920, 0, 0, 1920, 1080, 256);
			physmed[i] = System.nanoTime() - t0;
		}
		java.util.Arrays.sort(physmed);
		double tablaEl = physmed[NK / 4] / 1e6;
		System.out.println("CLIMA: a 1080 un cuadro lleva (ms) " + bar + "  (de referencia, mezclar la pantalla entera: " + Math.round(tablaEl * 100) / 100.0 + " ms)");
		// The limit never drops below 2.5 ms. For example, a 0.9 ms blend gives max(2.5, 3.6) =
		// 3.6 ms.
		allOk &= logClimaStatus(barMax < Math.max(2.5, 4.0 * tablaEl),
				"ninguno lleva más de lo que cuestan 4 mezclas de la pantalla entera (el peor: " + Math.round(barMax * 100) / 100.0 + " ms; una mezcla: " + Math.round(tablaEl * 100) / 100.0 + " ms)");

		// El ruido de cada clima tiene que sonar, con fuerza moderada, y dar la vuelta sin corte.
		for (String id : WeatherEffects.WEATHER_IDS) {
			if (id.isEmpty()) continue;
			long t0 = System.nanoTime();
			float[][] capas = WeatherEffects.soundFor(id, 44100);
			double ms = (System.nanoTime() - t0) / 1e6;
			float[] cama = capas == null ? null : capas[0];
			// Layer 0 must hold more than 44100*6*2 = 529200 samples. The printout divides its
			// length by 2 and by 44100 to report seconds.
			boolean ok = cama != null && cama.length > 44100 * 6 * 2;
			double energia = 0, salto = 0, normal = 0;
			if (ok) {
				for (double sv : cama) energia += sv * sv;
				// normal is the mean absolute step between samples two apart.
				for (int i = 2; i < cama.length; i++) normal += Math.abs(cama[i] - cama[i - 2]);
				normal /= cama.length;
				// salto is the jump across the loop point, last pair to first pair, taken at the
				// same two-sample distance.
				salto = Math.max(Math.abs(cama[0] - cama[cama.length - 2]),
						Math.abs(cama[1] - cama[cama.length - 1]));
			}
			double fuerza = ok ? Math.sqrt(energia / cama.length) : 0;
			// la tormenta tiene que traer tres capas, con la segunda de más de 352800 muestras
			boolean truenos = !id.equals("tormenta") || (capas.length == 3 && capas[1].length > 352800);
			// RMS must lie between 0.01 and 0.1, and the loop jump must stay under 8 times the
			// usual step plus 0.02.
			boolean todoOk = ok && fuerza > 0.01 && fuerza < 0.1 && salto < normal * 8 + 0.02 && truenos;
			allOk &= logClimaStatus(todoOk, translateName(id) + ": suena ("
					+ (ok ? (cama.length / 2 / 44100) + " s" : "nada") + ", fuerza " + Math.round(fuerza * 1000) / 1000.0
					+ "), da la vuelta sin corte (salto " + Math.round(salto * 1000) / 1000.0
					+ " contra " + Math.round(normal * 1000) / 1000.0 + " de siempre)"
					+ (id.equals("tormenta") ? " y tiene sus dos truenos" : "") + "; armarlo llevó " + Math.round(ms) + " ms");
		}

		System.out.println(allOk ? "CLIMA: TODO BIEN" : "CLIMA: HAY COSAS MAL");
		// A failed run ends the JVM with status 1, so a caller can detect it from the exit code.
		if (!allOk) System.exit(1);
	}
	private static String translateName(String id) {
		// Falls back to the raw id when it is not in WEATHER_IDS, so any string is accepted.
		int i = java.util.Arrays.asList(WeatherEffects.WEATHER_IDS).indexOf(id);
		return i < 0 ? id : WeatherEffects.WEATHER_NAMES[i];
	}
	/** Imprime el resultado de una prueba de PELOTA3D.
	 * @param ok Condición que se evalúa.
	 * @param what Descripción humana de la prueba.
	 * @return {@code ok}, para encadenar validaciones.
	 */
	private static boolean printResult(boolean ok, String what) {
		System.out.println((ok ? "PELOTA3D ok: " : "PELOTA3D MAL: ") + what);
		return ok;
	}
	/** Genera una imagen de cuadros de colores para probar texturas.
	 * @return Imagen sintética en formato RGB.
	 */
	private static BufferedImage createTestImage() {
		// The image is 512x256, which makes 16x8 squares of 32 px.
		BufferedImage img = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
		int[] palette = {0xE63946, 0xFFFFFF, 0x118AB2, 0xFFD166, 0x06D6A0, 0x222222};
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 512; x++) {
				// Each square picks palette index (7*cx + 3*cy) % 6. For example, x=40, y=70 gives
				// cx=1, cy=2, so (7+6)%6 = 1 and the pixel is palette[1].
				int checker = ((x / 32) * 7 + (y / 32) * 3) % palette.length;
				img.setRGB(x, y, palette[checker]);
			}
		}
		return img;
	}

    /**
     * Prueba la pelota 3D: pinta justo el redondel y nada afuera; rodando, el
     * dibujo se corre para el mismo lado; un salto de 500 no la hace girar; en
     * pausa sale agrisada; el partido da EXACTAMENTE igual con ella que sin
     * ella. Ademas mide cuanto cuesta dibujarla y, si se pide, guarda una hoja.
     */
    private static void runBallTest(String dump) throws Exception {
        // One renderer serves every check below in order, so each drag it receives carries over
        // into the later checks, the timing loop and the sheet.
        final BallRenderer r = new BallRenderer(null);
        // The picture given here is what all the pixel checks below measure, so any change to it
        // or to the 0.6 shifts their results.
        r.setPreviewImage(createTestImage(), 0.6);
        final int size = 120;
        // Each call fills a magenta background, so a non-magenta pixel afterwards was painted by
        // the renderer. It moves the origin to the image centre, scales by 4 and draws with radius
        // 12, so the ball should reach 12 × 4 = 48 device pixels from the centre.
        Function<Boolean, BufferedImage> draw = paused -> {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D gi = img.createGraphics();
            gi.setColor(new Color(0xFF, 0, 0xFF));
            gi.fillRect(0, 0, size, size);
            gi.translate(size / 2.0, size / 2.0);
            gi.scale(4, 4);
            r.draw(gi, 0, 0, 12, paused);
            gi.dispose();
            return img;
        };
        // This unpaused frame is kept for the coverage check and later as the first panel of the
        // sheet.
        BufferedImage still = draw.apply(false);

        int inside = 0;
        int outside = 0;
        final int radiusPx = 46;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Adding 0.5 measures from each pixel's centre rather than its top-left corner.
                double d = Math.hypot(x + 0.5 - size / 2.0, y + 0.5 - size / 2.0);
                boolean magenta = (still.getRGB(x, y) & 0xFFFFFF) == MAGENTA;
                // The 46 px inner radius and the 49.5 px outer bound leave a band around the
                // expected 48 px edge where antialiased pixels may go either way.
                if (d < radiusPx && !magenta) {
                    inside++;
                }
                if (d > radiusPx + 3.5 && !magenta) {
                    outside++;
                }
            }
        }
        // π × 46² is about 6647, so the check needs more than about 6580 painted pixels inside and
        // none beyond 49.5 px.
        int expected = (int) (Math.PI * radiusPx * radiusPx);
        boolean allOk = printResult(inside > expected * 0.99 && outside == 0,
                "pinta el redondel entero (" + inside + " de " + expected
                        + " puntos) y nada afuera (" + outside + ")");

        double[] shift = new double[2];
        for (int axis = 0; axis < 2; axis++) {
            BufferedImage before = draw.apply(false);
            // The drag history is reset, then anchored at the origin, so the next call is a move
            // of 2.4 along only one axis.
            r.resetRoll();
            r.rollTo(0, 0, 12);
            r.rollTo(axis == 0 ? 2.4 : 0, axis == 1 ? 2.4 : 0, 12);
            BufferedImage after = draw.apply(false);
            // A positive result means the content of the later frame moved toward +x or +y; each
            // axis must move more than one pixel.
            shift[axis] = findBestShift(before, after, axis, size);
        }
        allOk &= printResult(shift[0] > 1.0 && shift[1] > 1.0,
                "rodando a la derecha el dibujo se corre a la derecha ("
                        + shift[0] + " puntos), y rodando para abajo, para abajo (" + shift[1] + ")");

        BufferedImage repoint = draw.apply(false);
        // This single large jump must leave every pixel of the frame unchanged, as shown by
        // comparing the full ARGB arrays.
        r.rollTo(500, 300, 12);
        BufferedImage repointed = draw.apply(false);
        boolean sameAfterKick = Arrays.equals(
                repoint.getRGB(0, 0, size, size, null, 0, size),
                repointed.getRGB(0, 0, size, size, null, 0, size));
        allOk &= printResult(sameAfterKick, "un salto de 500 (el saque) no la hace girar");

        BufferedImage paused = draw.apply(true);
        double avgSat = 0;
        int satPixels = 0;
        // Only the central 60 × 60 square is sampled, which lies inside the ball, so the magenta
        // background does not count. Saturation here is max minus min on the 0 to 255 scale, not
        // divided by max.
        for (int y = 30; y < 90; y++) {
            for (int x = 30; x < 90; x++) {
                int color = paused.getRGB(x, y);
                int mx = Math.max((color >> 16) & 0xFF, Math.max((color >> 8) & 0xFF, color & 0xFF));
                int mn = Math.min((color >> 16) & 0xFF, Math.min((color >> 8) & 0xFF, color & 0xFF));
                avgSat += mx - mn;
                satPixels++;
            }
        }
        avgSat /= satPixels;
        allOk &= printResult(avgSat < 60,
                "en pausa sale agrisada (cuánto color le queda: " + Math.round(avgSat) + " de 255)");

        Stadium stadium = loadField("Classic");
        // Arrays.equals compares the doubles exactly, so even the smallest effect of drawing on
        // the physics makes this check fail.
        double[] atEnd = simulateMatch(stadium, r);
        double[] withoutRenderer = simulateMatch(stadium, null);
        allOk &= printResult(Arrays.equals(atEnd, withoutRenderer),
                "el partido da EXACTAMENTE igual con la pelota 3D dibujándose que"
                        + " sin ella (termina en " + atEnd[0] + ", " + atEnd[1] + ")");

        // Cuanto cuesta dibujarla, con 10 y con 25 puntos de radio.
        double[] cost = new double[2];
        // The drawing radius is 6 and the scale is radius / 6, so the ball covers 10 and then 25
        // pixels. The first 2000 frames are untimed warm-up, and only the next 4000 are measured.
        for (int s = 0; s < cost.length; s++) {
            double radius = s == 0 ? 10 : 25;
            BufferedImage surface = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D gb = surface.createGraphics();
            gb.translate(100, 100);
            gb.scale(radius / 6.0, radius / 6.0);
            int frames = 4000;
            for (int i = 0; i < frames / 2; i++) {
                r.rollTo(i * 0.3, 0, 6);
                r.draw(gb, (i * 0.3) % 4, 0, 6, false);
            }
            long t1 = System.nanoTime();
            for (int i = 0; i < frames; i++) {
                r.rollTo(i * 0.3, 0, 6);
                r.draw(gb, (i * 0.3) % 4, 0, 6, false);
            }
            // The long division by frames truncates to whole nanoseconds before converting to
            // milliseconds.
            cost[s] = (System.nanoTime() - t1) / frames / 1e6;
            gb.dispose();
        }
        // Math.round(x * 1000) / 1000.0 keeps three decimals, for example 0.12345 becomes 0.123.
        System.out.println("PELOTA3D: dibujarla lleva "
                + Math.round(cost[0] * 1000) / 1000.0 + " ms de 10 puntos de radio y "
                + Math.round(cost[1] * 1000) / 1000.0 + " ms de 25");

        if (dump != null) {
            // The sheet holds four 120-pixel panels side by side: the still frame, the frame after
            // dragging to (10, 6), the frame after (20, 18), and the paused frame.
            BufferedImage sheet = new BufferedImage(480, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D c = sheet.createGraphics();
            c.drawImage(still, 0, 0, null);
            r.resetRoll();
            r.rollTo(0, 0, 12);
            r.rollTo(10, 6, 12);
            c.drawImage(draw.apply(false), size, 0, null);
            r.rollTo(20, 18, 12);
            c.drawImage(draw.apply(false), size * 2, 0, null);
            c.drawImage(paused, size * 3, 0, null);
            c.dispose();
            ImageIO.write(sheet, "png", new File(dump));
            System.out.println("PELOTA3D: la hoja quedó en " + dump);
        }
        System.out.println(allOk ? "PELOTA3D: TODO BIEN" : "PELOTA3D: HAY COSAS MAL");
        if (!allOk) {
            // A failing check ends the process with status 1, so a script running these checks can
            // detect the failure.
            System.exit(1);
        }
    }
    /** Que corrimiento de imagen calza mejor, entre -14 y 14 pixeles. */
    private static double findBestShift(BufferedImage before, BufferedImage after,
                                        int axis, int size) {
        // Each candidate shift compares the later frame at (x, y) with the earlier one at (x −
        // shift, y), or the same along y. The mean absolute RGB difference over the central 40 ×
        // 40 window decides, and the smallest wins. With shifts from −14 to 14, the sampled
        // coordinates stay within 26 to 93, inside a 120-pixel image. The strict < keeps the most
        // negative shift when two shifts tie.
        double best = Double.MAX_VALUE;
        int bestShift = 0;
        for (int shift = -14; shift <= 14; shift++) {
            double diff = 0;
            int count = 0;
            for (int y = 40; y < 80; y++) {
                for (int x = 40; x < 80; x++) {
                    int bx = axis == 0 ? x - shift : x;
                    int by = axis == 1 ? y - shift : y;
                    int c1 = before.getRGB(bx, by);
                    int c2 = after.getRGB(x, y);
                    diff += Math.abs(((c1 >> 16) & 0xFF) - ((c2 >> 16) & 0xFF))
                            + Math.abs(((c1 >> 8) & 0xFF) - ((c2 >> 8) & 0xFF))
                            + Math.abs((c1 & 0xFF) - (c2 & 0xFF));
                    count++;
                }
            }
            if (diff / count < best) {
                best = diff / count;
                bestShift = shift;
            }
        }
        return bestShift;
    }
    /**
     * Corre 150 pasos de un partido con la pelota lanzada y devuelve en que
     * punto y con que velocidad termina; con un renderizador nulo no dibuja
     * nada y sirve de referencia.
     */
    private static double[] simulateMatch(Stadium stadium, BallRenderer renderer) {
        Match match = new Match();
        // Both limits are set to 0 before setup, and the ball's velocity is set only after setup,
        // so every run starts from the same state.
        match.goalLimit = 0;
        match.timeLimit = 0;
        match.setup(stadium);
        Body ball = match.getBall();
        ball.vx = 7;
        ball.vy = 2.5;
        // A null renderer means no MatchRenderer is created at all, so the reference run only
        // ticks.
        MatchRenderer mr = renderer == null ? null : new MatchRenderer();
        BufferedImage scratch = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scratch.createGraphics();
        if (mr != null) {
            mr.cameraMode = -1;
            mr.ballDrawer = renderer;
            // The ropes are turned off so the two runs differ only in whether the ball drawer is
            // used.
            mr.ropes.enabled = false;
        }
        for (int i = 0; i < 150; i++) {
            match.tick();
            if (mr != null) {
                mr.render(g, 320, 180, match, 0.5);
            }
        }
        g.dispose();
        Body b = match.getBall();
        // The result is position and velocity, in the order x, y, vx, vy, which callers compare
        // exactly.
        return new double[] {b.x, b.y, b.vx, b.vy};
    }
    /**
     * Returning ok lets callers combine each result with &= while still printing every line.
     */
    private static boolean reportArcos(boolean ok, String descripcion) {
        System.out.println((ok ? "ARCOS ok: " : "ARCOS MAL: ") + descripcion);
        return ok;
    }
    /**
     * La parte que dibuja las redes de los arcos. 1) El partido da EXACTAMENTE
     * igual con ellas que sin ellas. 2) Hay una red por arco. 3) Parado la red
     * queda en su lugar; la pelota que entra la infla un momento y despues
     * vuelve. 4) Prendidas cambian el dibujo, pero no en el medio de la cancha.
     * 5) Cuanto cuestan de dibujar un cuadro entero. Ademas guarda una hoja:
     * arriba el instante de mayor arruga, abajo el arco en reposo.
     */
    private static void runNetTest(String fieldName, String dump) throws Exception {
        Stadium stadium = loadField(fieldName);
        final int w = 1280;
        final int h = 720;

        // El partido tiene que terminar igual con y sin los arcos.
        double[] netted = simulateSteps(stadium, true, null);
        // Like the ball test, these runs must match exactly in every double.
        double[] plain = simulateSteps(stadium, false, null);
        boolean allOk = reportArcos(Arrays.equals(netted, plain),
                "el partido da EXACTAMENTE igual con los arcos dibujándose que sin ellos"
                        + " (la pelota termina en " + netted[0] + ", " + netted[1] + ")");

        MatchRenderer r = new MatchRenderer();
        r.cameraMode = -1;
        // Every render advances the ropes by this fixed step, which is why the loops below count
        // renders to measure time.
        r.ropes.frameTimeOverride = 1 / 60.0;

        BufferedImage scene = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        Match quiet = new Match();
        quiet.goalLimit = 0;
        quiet.timeLimit = 0;
        quiet.setup(stadium);
        for (int i = 0; i < 180; i++) { // tres segundos
            r.render(g, w, h, quiet, 0);
        }
        double calm = r.ropes.maxStretch();
        // There must be exactly one rope set per goal, and the stadium must have at least one
        // goal, so an empty stadium cannot pass.
        allOk &= reportArcos(r.ropes.ropeCount() == stadium.goals.size() && stadium.goals.size() > 0,
                "hay una red por arco (" + r.ropes.ropeCount() + " de " + stadium.goals.size() + ")");
        // After three seconds of renders with nothing happening, the largest displacement must
        // stay below 4.
        allOk &= reportArcos(calm < 4,
                "sin nada adentro, la red queda en su lugar (lo más que se corrió: "
                        + Math.round(calm * 10) / 10.0 + ")");

        // La pelota que entra infla la red; se guarda el instante de mayor arruga.
        final double[] worst = {0};
        final BufferedImage[] worstImage = {null};
        // The callback renders every step into scene through g. Whenever the stretch sets a new
        // maximum, scene is copied into worstImage, which is allocated only once. The copy is
        // needed because scene is overwritten on the next step.
        simulateSteps(stadium, true, (match, step) -> {
            r.render(g, w, h, match, 0);
            double now = r.ropes.maxStretch();
            if (now > worst[0]) {
                worst[0] = now;
                if (worstImage[0] == null) {
                    worstImage[0] = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                }
                Graphics2D copy = worstImage[0].createGraphics();
                copy.drawImage(scene, 0, 0, null);
                copy.dispose();
            }
        });
        // The peak stretch must exceed 6, clearly above the resting limit of 4.
        allOk &= reportArcos(worst[0] > 6,
                "la pelota que entra infla la red (se corrió hasta "
                        + Math.round(worst[0] * 10) / 10.0 + ")");
        // Cuatro segundos despues la red vuelve a su lugar.
        for (int i = 0; i < 240; i++) {
            // The quiet match has nothing moving, so these renders let the ropes settle back.
            r.render(g, w, h, quiet, 0);
        }
        double settled = r.ropes.maxStretch();
        allOk &= reportArcos(settled < 4,
                "cuatro segundos después volvió a su lugar ("
                        + Math.round(settled * 10) / 10.0 + ")");

        // El mismo cuadro con los arcos prendidos y apagados se compara.
        BufferedImage beforeImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D shot = beforeImage.createGraphics();
        // The reference frame is drawn into beforeImage with the ropes off. Afterwards the ropes
        // go back on and only scene is redrawn, so the two images differ by the ropes.
        r.cameraMode = -2;
        r.ropes.enabled = false;
        for (int i = 0; i < 5; i++) {
            r.render(shot, w, h, quiet, 0);
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < 30; i++) {
            r.render(shot, w, h, quiet, 0);
        }
        r.ropes.enabled = true;
        for (int i = 0; i < 3; i++) {
            r.render(g, w, h, quiet, 0);
        }
        int differences = 0;
        int inMiddle = 0;
        // Stepping by 2 in both directions samples one pixel in four. A pixel counts as different
        // when its summed channel difference is at least 40.
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int c1 = scene.getRGB(x, y);
                int c2 = beforeImage.getRGB(x, y);
                int diff = Math.abs(((c1 >> 16) & 0xFF) - ((c2 >> 16) & 0xFF))
                        + Math.abs(((c1 >> 8) & 0xFF) - ((c2 >> 8) & 0xFF))
                        + Math.abs((c1 & 0xFF) - (c2 & 0xFF));
                if (diff >= 40) {
                    differences++;
                    // The middle box is 240 × 160 pixels around the image centre, and no differing
                    // pixel may fall inside it.
                    if (Math.abs(x - w / 2) < 120 && Math.abs(y - h / 2) < 80) {
                        inMiddle++;
                    }
                }
            }
        }
        allOk &= reportArcos(differences > 400,
                "con los arcos prendidos el dibujo cambia (" + differences + " puntos de cada cuatro)");
        allOk &= reportArcos(inMiddle == 0,
                "en el medio de la cancha no cambia nada (" + inMiddle + ")");
        // These contexts are released here because the timing loop below creates a fresh
        // Graphics2D for each frame.
        g.dispose();
        shot.dispose();

        // Cuanto cuesta un cuadro con y sin los arcos.
        int rounds = 9;
        double[] withRopes = new double[rounds];
        double[] withoutRopes = new double[rounds];
        // Each round alternates ropes on and off, 60 frames each, and both images are overwritten.
        // The last frame drawn into scene has the ropes on, which becomes the bottom row of the
        // sheet.
        for (int i = 0; i < rounds; i++) {
            for (int pass = 0; pass < 2; pass++) {
                r.ropes.enabled = pass == 0;
                BufferedImage target = pass == 0 ? scene : beforeImage;
                long t1 = System.nanoTime();
                for (int k = 0; k < 60; k++) {
                    Graphics2D gs = target.createGraphics();
                    r.render(gs, w, h, quiet, 0);
                    gs.dispose();
                }
                (pass == 0 ? withRopes : withoutRopes)[i] =
                        (System.nanoTime() - t1) / 60 / 1e6;
            }
        }
        // The ropes are left on after timing, whatever the last pass set.
        r.ropes.enabled = true;
        Arrays.sort(withRopes);
        Arrays.sort(withoutRopes);
        // After sorting nine samples, index 4 is the median, so a single slow round does not
        // change the reported cost.
        double costWith = withRopes[rounds / 2];
        double costWithout = withoutRopes[rounds / 2];
        System.out.println("ARCOS: un cuadro a " + w + " × " + h + " lleva "
                + Math.round(costWith * 100) / 100.0 + " ms con los arcos y "
                + Math.round(costWithout * 100) / 100.0 + " sin ellos");

        // The sheet is written only when a peak frame was captured. The worst moment goes on top
        // and the resting goal below.
        if (dump != null && worstImage[0] != null) {
            BufferedImage sheet = new BufferedImage(w, h * 2, BufferedImage.TYPE_INT_RGB);
            Graphics2D c = sheet.createGraphics();
            c.drawImage(worstImage[0], 0, 0, null);
            c.drawImage(scene, 0, h, null);
            c.dispose();
            ImageIO.write(sheet, "png", new File(dump));
            System.out.println("ARCOS: la hoja quedó en " + dump);
        }
        System.out.println(allOk ? "ARCOS: TODO BIEN" : "ARCOS: HAY COSAS MAL");
        if (!allOk) {
            System.exit(1);
        }
    }
    /**
     * This follows the same pattern as reportArcos, with its own prefix.
     */
    private static boolean reportStadium(boolean ok, String description) {
        System.out.println((ok ? "ESTADIO ok: " : "ESTADIO MAL: ") + description);
        return ok;
    }
    /** Que parte de un rectangulo de la imagen cae cerca de un color. */
    private static double colorMatchRatio(BufferedImage img, int x0, int y0, int x1, int y1,
                                          int rgb) {
        // The target is split into channels once. A pixel matches when the sum of its absolute
        // channel differences is under 70. For example, (20, 230, 10) against 0x00FF00 gives 20 +
        // 25 + 10 = 55, which matches.
        int tr = (rgb >> 16) & 0xFF;
        int tg = (rgb >> 8) & 0xFF;
        int tb = rgb & 0xFF;
        int matches = 0;
        int total = 0;
        // The rectangle is clipped to the image. An empty or fully outside rectangle gives a total
        // of 0, and the method returns 0 instead of dividing.
        for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x1); x++) {
                int c = img.getRGB(x, y);
                total++;
                if (Math.abs(((c >> 16) & 0xFF) - tr)
                        + Math.abs(((c >> 8) & 0xFF) - tg)
                        + Math.abs((c & 0xFF) - tb) < 70) {
                    matches++;
                }
            }
        }
        return total == 0 ? 0 : matches / (double) total;
    }
    /**
     * Saturacion promedio (max-min sobre max) de un rectangulo de la imagen,
     * mirando un punto de cada cuatro.
     */
    private static double averageSaturation(BufferedImage img, int x0, int y0, int x1, int y1) {
        double total = 0;
        int count = 0;
        for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y1); y += 2) {
            for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x1); x += 2) {
                int c = img.getRGB(x, y);
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                int mx = Math.max(r, Math.max(g, b));
                int mn = Math.min(r, Math.min(g, b));
                // A black pixel counts as 0 to avoid dividing by zero. For example, (200, 100, 50)
                // gives (200 − 50) / 200 = 0.75.
                total += mx == 0 ? 0 : (mx - mn) / (double) mx;
                count++;
            }
        }
        // Like colorMatchRatio, an empty rectangle returns 0.
        return count == 0 ? 0 : total / count;
    }
    /** Cuantos puntos de un rectangulo difieren entre dos imagenes. */
    private static int countDiffPixels(BufferedImage a, BufferedImage b,
                                       int x0, int y0, int x1, int y1) {
        int diff = 0;
        // The bounds come only from a, so b must be at least as large as a. Pixels are compared as
        // exact ARGB values with no tolerance.
        for (int y = Math.max(0, y0); y < Math.min(a.getHeight(), y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(a.getWidth(), x1); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    diff++;
                }
            }
        }
        return diff;
    }
    /*
     * Runs a windowless self-test of the stadium layer and prints one Spanish line per check through
     * reportStadium. It checks the crowd recordings, then drives MatchRenderer frame by frame into
     * off-screen images and compares pixels, counters and timings. Every check is folded into the
     * single `ok` flag, so a failure does not stop the later checks. The same `match` object is shared
     * by all sections: its state and countdown are changed for a stretch and then restored, so later
     * sections start from the original values. The `renderer` instance is also reused, so its build
     * counters add up across sections, and its captured images feed the optional contact sheets at the
     * end.
     */

    // Self-test of the stadium: crowd sounds, stands drawing, celebrations and what each mode costs per frame.
    private static void checkStadium(String field, String savePath) throws Exception {
        // Every screen rectangle checked below comes from this stadium's bounds and size, so a
        // different field moves all the pixel regions.
        Stadium stadium = loadField(field);
        boolean ok = true;
        // Each team style supplies at least three recordings: the first two are checked here for
        // length, loudness and loop seam, and the third (the goal chant) is checked further down.
        for (StadiumRenderer.TeamStyle team : StadiumRenderer.TEAMS) {
            float[][] sounds = StadiumRenderer.loadSounds(team);
            // The messages turn a length into seconds as length / 88.2 / 1000, which is 88200
            // values per second, so 705600 means more than 8 s. The level and seam checks below
            // run only when both recordings pass, because they index into the arrays.
            boolean both = sounds[0].length > 705600 && sounds[1].length > 705600;
            ok &= reportStadium(both,
                    team.stadiumName + ": están los dos sonidos ("
                            + Math.round(sounds[0].length / 88.2) / 1000.0
                            + " y " + Math.round(sounds[1].length / 88.2) / 1000.0 + " s)");
            if (both) {
                // Target RMS by index, 0 for the base sound and 1 for the club sound. The
                // tolerance is 5 %, so 0.07 accepts anything from 0.0665 to 0.0735.
                double[] wantedRms = {0.07, 0.09};
                for (int ch = 0; ch < 2; ch++) {
                    float[] sound = sounds[ch];
                    double rms = 0;
                    for (float v : sound) {
                        // The float square is widened to double when it is added, so the sum does
                        // not lose precision over millions of values.
                        rms += v * v;
                    }
                    rms = Math.sqrt(rms / sound.length);
                    boolean rightLevel = Math.abs(rms - wantedRms[ch]) < wantedRms[ch] * 0.05;
                    ok &= reportStadium(rightLevel, team.stadiumName + (ch == 0 ? " (base)" : " (club)")
                            + ": queda a la fuerza pedida (" + (Math.round(rms * 1000) * 1.0) / 1000.0
                            + " de " + wantedRms[ch] + ")");
                    // the loop point must not jump more than the 99.9th percentile of the inner steps
                    double[] step = new double[sound.length / 2 - 1];
                    // The stride of 2 walks only the even slots of the interleaved data, giving
                    // length / 2 − 1 differences. For 10 values, i takes 0, 2, 4, 6 and fills
                    // step[0..3].
                    for (int i = 0; (i + 2) < sound.length; i += 2) {
                        step[i / 2] = Math.abs(sound[i + 2] - sound[i]);
                    }
                    Arrays.sort(step);
                    // After sorting, the index floor(len × 0.999) picks the step that only 0.1 %
                    // of steps exceed. For 400000 steps that is step[399600], so a few clicks
                    // inside the recording do not set the bar.
                    double typical = step[(int) (step.length * 0.999)];
                    // The seam compares the first pair of slots with the last pair, one slot at a
                    // time, and keeps the larger jump. The wrap-around passes only if neither slot
                    // jumps more than the typical inner step.
                    double jump = Math.max(Math.abs(sound[0] - sound[sound.length - 2]),
                            Math.abs(sound[1] - sound[sound.length - 1]));
                    boolean smooth = jump <= typical;
                    ok &= reportStadium(smooth, team.stadiumName + (ch == 0 ? " (base)" : " (club)")
                            + ": da la vuelta sin corte (salto " + (Math.round(jump * 1000) * 1.0) / 1000.0
                            + ", los de adentro llegan a " + (Math.round(typical * 1000) * 1.0) / 1000.0 + ")");
                }
            }
        }

        // Both calls pass 0.35 as the first argument and differ only in the second, 0.0 against
        // 1.0. The check needs the quiet gain below 0.2, the goal gain above the quiet gain, and
        // the goal gain no higher than 0.35.
        double quietGain = SoundEngine.mixGain(0.35, 0.0);
        double goalGain = SoundEngine.mixGain(0.35, 1.0);
        // This is the combined peak when both recordings play together, hypot(0.07, 0.09) ≈ 0.114.
        // With a quiet gain of 0.15 that gives about 0.0171, or roughly −35 dB. It is only
        // printed.
        double peakLevel = Math.hypot(0.07, 0.09);
        double loudDb = 20 * Math.log10(peakLevel * quietGain);
        boolean quiet = quietGain < 0.2 && goalGain > quietGain
                && goalGain <= 0.35;
        ok &= reportStadium(quiet, "suena bajita: " + (Math.round(quietGain * 100)) + " % del volumen tranquila y "
                + (Math.round(goalGain * 100)) + " % en un gol (unos " + Math.round(loudDb)
                + " dB, debajo de todo)");

        int w = 1280;
        int h = 720;
        // Both scores start at zero before setup. Only state and countdown are changed later, and
        // always restored.
        Match match = new Match();
        match.blueScore = 0;
        match.redScore = 0;
        match.setup(stadium);
        MatchRenderer renderer = new MatchRenderer();
        renderer.field.modeMirror = false;
        // The stands are built synchronously so the next frames can be compared right away. The
        // background-thread section further down leaves this off on purpose.
        renderer.stadium.synchronous = true;
        renderer.stadium.fixedStepSeconds = 1.0 / 60.0;
        renderer.cameraMode = -2;

        BufferedImage pitch = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        BufferedImage stands = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g1 = pitch.createGraphics();
        Graphics2D g2 = stands.createGraphics();

        // The `pitch` image is drawn before any team key is set. Two batches separated by a 300 ms
        // pause make the snapshot follow wall-clock time as well as frame count.
        for (int i = 0; i < 5; i++) {
            renderer.render(g1, w, h, match, 0);
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < 10; i++) {
            renderer.render(g1, w, h, match, 0);
        }
        // With a team key set, three frames into `stands` give the image compared against `pitch`.
        // Inside the pitch rectangle the two must match exactly.
        renderer.stadium.teamKey = "boca";
        for (int i = 0; i < 3; i++) {
            renderer.render(g2, w, h, match, 0);
        }

        // where the pitch lies on screen, shrunk a little so its border does not count
        double[] bounds = StadiumRenderer.computeBounds(stadium);
        // A zero width or height falls back to the content size, with a floor of 420 × 200.
        double fieldW = stadium.width > 0.0 ? stadium.width : Math.max(stadium.bgWidth, 420.0);
        double fieldH = stadium.height > 0.0 ? stadium.height : Math.max(stadium.bgHeight, 200.0);
        // The field is fitted into the full width and 684 px of height. For 420 × 200 this gives
        // min(1280/840, 684/400) = min(1.524, 1.71) = 1.524, centred at x 640 and y 20 + 342 + 16
        // = 378.
        double scale = Math.min(w / (2.0 * fieldW), 684 / (2.0 * fieldH));
        double cx = w / 2.0;
        double cy = 20 + 684 / 2.0 + 16;
        // Bounds are read as left, top, right, bottom. Each edge is pulled 2 px inward.
        int left = (int) (cx + bounds[0] * scale) + 2;
        int right = (int) (cx + bounds[2] * scale) - 2;
        int top = (int) (cy + bounds[1] * scale) + 2;
        int bottom = (int) (cy + bounds[3] * scale) - 2;
        // The top edge is clamped to at least row 90, so nothing above that band counts as pitch.
        int changedInside = countDiffPixels(pitch, stands, left, Math.max(top, 90), right, bottom);
        ok &= reportStadium(changedInside == 0,
                "las tribunas no tapan nada de la cancha (" + changedInside + " puntos distintos adentro)");
        // Pixels around the pitch are the whole-image difference minus the inside difference, and
        // there must be more than 20000 of them.
        int changedAround = countDiffPixels(pitch, stands, 0, 0, w, h) - changedInside;
        ok &= reportStadium(changedAround > 20000,
                "alrededor de la cancha sí cambió todo (" + changedAround + " puntos)");
        ok &= reportStadium(renderer.stadium.playerTotal() > 5000,
                "hay gente en las tribunas (" + renderer.stadium.playerTotal() + " personas)");

        // After the three stand frames the build count must already be 1. It must stay 1 through
        // 120 more frames, which is 123 frames in all.
        int built = renderer.stadium.buildCount;
        for (int i = 0; i < 120; i++) {
            renderer.render(g2, w, h, match, 0);
        }
        ok &= reportStadium(renderer.stadium.buildCount == built && built == 1,
                "las tribunas se dibujan una sola vez (" + renderer.stadium.buildCount + " en 123 cuadros)");

        // `later` gets 30 more frames, half a second at the fixed 1/60 step. The stands must
        // change in more than 30 pixels while the pitch rectangle stays identical.
        BufferedImage later = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g3 = later.createGraphics();
        for (int i = 0; i < 30; i++) {
            renderer.render(g3, w, h, match, 0);
        }
        int changedAnywhere = countDiffPixels(stands, later, 0, 0, w, h);
        int changedOnPitch = countDiffPixels(stands, later, left, Math.max(top, 90), right, bottom);
        ok &= reportStadium(changedAnywhere > 30 && changedOnPitch == 0,
                "medio segundo después la tribuna se movió (" + changedAnywhere + " puntos) y la cancha no ("
                + changedOnPitch + ")");

        // Despite the names, these are sums over 120 frames. Comparing the sums is the same as
        // comparing averages, and they are divided by 120 only for the message.
        int idleAvg = 0;
        int eventAvg = 0;
        for (int i = 0; i < 120; i++) {
            renderer.render(g3, w, h, match, 0);
            idleAvg += renderer.stadium.drawnCount;
        }
        int earlier = match.state;
        // State 2 is held for 120 frames and then the saved state is put back. The check needs
        // more than 2.5 times the idle drawing and a nonzero idle count.
        match.state = 2;
        for (int i = 0; i < 120; i++) {
            renderer.render(g3, w, h, match, 0);
            eventAvg += renderer.stadium.drawnCount;
        }
        match.state = earlier;
        ok &= reportStadium(eventAvg > idleAvg * 2.5 && idleAvg > 0,
                "con un gol la tribuna explota de flashes y bufandas (" + eventAvg / 120
                        + " a la vez, contra " + idleAvg / 120 + ")");

        // `before` is a single frame's count. The peak over 300 frames after startWave must
        // exceed it by more than 40.
        int before = renderer.stadium.drawnCount;
        renderer.stadium.startWave();
        int peak = 0;
        for (int i = 0; i < 300; i++) {
            renderer.render(g3, w, h, match, 0);
            peak = Math.max(peak, renderer.stadium.drawnCount);
        }
        ok &= reportStadium(peak > before + 40,
                "la ola da la vuelta al estadio (hasta " + peak + " moviéndose a la vez)");

        // Saturation is measured in the band from row 680 to the bottom, first on `stands` and
        // then on `later` after three frames with countdown 120. The paused band must fall below
        // 60 % of the coloured one.
        int campo = 680;
        double colorida = averageSaturation(stands, 0, campo, w, h);
        match.countdown = 120;
        for (int i = 0; i < 3; i++) {
            renderer.render(g3, w, h, match, 0);
        }
        double opaco = averageSaturation(later, 0, campo, w, h);
        match.countdown = 0;
        ok &= reportStadium(opaco < colorida * 0.6,
                "en pausa la tribuna va agrisada (saturación " + (Math.round(opaco * 100))
                        + " % contra " + (Math.round(colorida * 100)) + " %)");

        // By now exactly two builds must exist, one coloured and one grey. Five normal frames
        // followed by five paused frames must reuse them instead of building again.
        int buildsBefore = renderer.stadium.buildCount;
        for (int i = 0; i < 5; i++) {
            renderer.render(g3, w, h, match, 0);
        }
        match.countdown = 120;
        for (int i = 0; i < 5; i++) {
            renderer.render(g3, w, h, match, 0);
        }
        match.countdown = 0;
        ok &= reportStadium(renderer.stadium.buildCount == buildsBefore && buildsBefore == 2,
                "pausar y seguir no la vuelve a armar (" + renderer.stadium.buildCount + " en total: la de colores y la gris)");

        // For every team style: after 90 settling frames, one frame goes into that team's own
        // banner image. Both team colours must each reach more than 0.008 saturation share from
        // row 650 down.
        renderer.cameraMode = -1;
        BufferedImage[] banners = new BufferedImage[StadiumRenderer.TEAMS.length];
        for (int t = 0; t < StadiumRenderer.TEAMS.length; t++) {
            StadiumRenderer.TeamStyle team = StadiumRenderer.TEAMS[t];
            renderer.stadium.teamKey = team.id;
            for (int i = 0; i < 90; i++) {
                renderer.render(g3, w, h, match, 0);
            }
            banners[t] = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D gt = banners[t].createGraphics();
            renderer.render(gt, w, h, match, 0);
            gt.dispose();

            StringBuilder note = new StringBuilder();
            boolean both = true;
            for (int c = 0; c < 2; c++) {
                double seen = colorMatchRatio(banners[t], 0, 650, w, h, team.colors[c]);
                // The share is shown as a percent with one decimal; for example 0.0123 gives 12.3,
                // rounds to 12, and prints as 1.2 %.
                note.append(c == 0 ? "" : " y ").append((Math.round(seen * 1000) * 1.0) / 10.0).append(" %");
                boolean enough = seen > 0.008;
                both &= enough;
            }
            ok &= reportStadium(both, team.stadiumName + ": con la cámara de siempre se ven los dos colores de "
                    + team.clubName + " en la tribuna de abajo (" + note + ")");
        }

        // the stands are built in another thread: no frame may stall meanwhile
        MatchRenderer bg = new MatchRenderer();
        bg.field.modeMirror = false;
        bg.cameraMode = -1;
        bg.stadium.teamKey = "river";
        double worstFrame = 0;
        long begin = System.nanoTime();
        int frames = 0;
        while (!bg.stadium.hasCachedFrame() && System.nanoTime() - begin < 10_000_000_000L) {
            long frameStart = System.nanoTime();
            bg.render(g3, w, h, match, 0);
            worstFrame = Math.max(worstFrame, (System.nanoTime() - frameStart) / 1e6);
            frames++;
            try {
                // The 4 ms pause between frames gives the building thread time to run.
                Thread.sleep(4);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        }
        // One more frame is rendered once the loop ends, and the total time printed includes it.
        bg.render(g3, w, h, match, 0);
        double took = (System.nanoTime() - begin) / 1e9;
        ok &= reportStadium(bg.stadium.hasCachedFrame(), "en otro hilo, las tribunas estuvieron en "
                + (Math.round(took * 100) * 1.0) / 100.0 + " s");
        // Every frame drawn while the stands were being built must have taken under 40 ms.
        ok &= reportStadium(worstFrame < 40, "y mientras tanto ningún cuadro se trabó (el peor de "
                + frames + " llevó " + (Math.round(worstFrame * 10) * 1.0) / 10.0 + " ms)");

        // drawing into the renderer's own pixel buffer
        BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The renderer writes straight into the int array behind `frame`; TYPE_INT_RGB is backed
        // by DataBufferInt. Each frame is still passed a Graphics2D on that same image, and mode 0
        // is selected.
        MatchRenderer own = new MatchRenderer();
        own.field.modeMirror = false;
        own.cameraMode = -1;
        own.stadium.synchronous = true;
        own.stadium.fixedStepSeconds = 1.0 / 60.0;
        own.stadium.teamKey = "boca";
        own.stadium.mode = 0;
        own.pixels = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
        own.pixelWidth = w;
        own.pixelHeight = h;
        BufferedImage before5 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 60; i += 1) {
            Graphics2D gf = frame.createGraphics();
            own.render(gf, w, h, match, 0);
            gf.dispose();
        }
        // After 60 frames, more than 5000 sprites must be drawn moving in the last frame.
        int moving = own.stadium.drawnSprites;
        ok &= reportStadium(moving > 5000,
                "con el cuadro propio la gente se dibuja moviéndose (" + moving + " personas en el último cuadro)");
        // `before5` holds a copy of the frame. Twelve more frames, a fifth of a second at 1/60,
        // must change more than 15000 pixels outside the pitch.
        Graphics2D gb = before5.createGraphics();
        gb.drawImage(frame, 0, 0, null);
        gb.dispose();
        for (int i = 0; i < 12; i++) {
            Graphics2D gf = frame.createGraphics();
            own.render(gf, w, h, match, 0);
            gf.dispose();
        }
        // This drawing path uses h / 770 as its scale, 720 / 770 ≈ 0.935, instead of the fitted
        // scale above. The inset is 6 px and the top is clamped to row 120.
        double s2 = h / 770.0;
        int ix0 = (int) (cx + bounds[0] * s2) + 6;
        int ix1 = (int) (cx + bounds[2] * s2) - 6;
        int iy0 = (int) (cy + bounds[1] * s2) + 6;
        int iy1 = (int) (cy + bounds[3] * s2) - 6;
        int inWall = countDiffPixels(before5, frame, 0, 0, w, h)
                - countDiffPixels(before5, frame, ix0, Math.max(iy0, 120), ix1, iy1);
        int onPitch = countDiffPixels(before5, frame, ix0, Math.max(iy0, 120), ix1, iy1);
        ok &= reportStadium(inWall > 15000,
                "en un quinto de segundo la tribuna cambió entera, no solo unos flashes (" + inWall + " puntos)");
        ok &= reportStadium(onPitch == 0, "y la cancha no se tocó (" + onPitch + ")");

        // As a control, the same 12-frame window is measured with the crowd disabled after 30
        // settling frames. It must change fewer than a third as many pixels; for example, 30000
        // moving pixels allows fewer than 10000.
        own.stadium.disabled = true;
        for (int i = 0; i < 30; i++) {
            Graphics2D gf = frame.createGraphics();
            own.render(gf, w, h, match, 0);
            gf.dispose();
        }
        Graphics2D ga = before5.createGraphics();
        ga.drawImage(frame, 0, 0, null);
        ga.dispose();
        for (int i = 0; i < 12; i++) {
            Graphics2D gf = frame.createGraphics();
            own.render(gf, w, h, match, 0);
            gf.dispose();
        }
        int withoutMotion = countDiffPixels(before5, frame, 0, 0, w, h);
        ok &= reportStadium(withoutMotion < inWall / 3,
                "el control: con la gente quieta, en el mismo rato cambia mucho menos (" + withoutMotion + " puntos)");
        own.stadium.disabled = false;

        for (int i = 0; i < 5; i++) {
            Graphics2D gf = frame.createGraphics();
            own.render(gf, w, h, match, 0);
            gf.dispose();
        }
        // Two fixed shirt colours are summed from row 650 down. During state 2 only frames 20 to
        // 39 are sampled, each weighted 1/20, so they form an average; it must beat the resting
        // value by 5 %.
        int yShirt = 650;
        double shirtsAtRest = colorMatchRatio(frame, 0, yShirt, w, h, 0x103B8C)
                + colorMatchRatio(frame, 0, yShirt, w, h, 0xF7C600);
        match.state = 2;
        double shirtsCelebrating = 0;
        for (int i = 0; i < 40; i++) {
            Graphics2D gf = frame.createGraphics();
            own.render(gf, w, h, match, 0);
            gf.dispose();
            if (i >= 20) {
                shirtsCelebrating += (colorMatchRatio(frame, 0, yShirt, w, h, 0x103B8C)
                        + colorMatchRatio(frame, 0, yShirt, w, h, 0xF7C600)) / 20.0;
            }
        }
        match.state = earlier;
        ok &= reportStadium(shirtsCelebrating > shirtsAtRest * 1.05,
                "con un gol salta todo el estadio: la gente se ve más grande ("
                        + (Math.round(shirtsAtRest * 1000) * 1.0) / 10.0 + " % de camisetas → "
                        + (Math.round(shirtsCelebrating * 1000) * 1.0) / 10.0 + " %)");
        // The celebrating frame is saved next to the given path with a -gol suffix.
        if (savePath != null) {
            ImageIO.write(frame, "png", new File(savePath.replace(".png", "-gol.png")));
        }

        // median of 9 runs: moving crowd, still crowd, no stadium
        int bigW = 1920;
        int bigH = 1080;
        BufferedImage big = new BufferedImage(bigW, bigH, BufferedImage.TYPE_INT_RGB);
        own.pixels = ((DataBufferInt) big.getRaster().getDataBuffer()).getData();
        own.pixelWidth = bigW;
        own.pixelHeight = bigH;
        double[][] ms = new double[3][9];
        int shown = 0;
        for (int i = 0; i < 30; i++) {
            Graphics2D gg = big.createGraphics();
            own.render(gg, bigW, bigH, match, 0);
            gg.dispose();
        }
        // Nine rounds run the three variants back to back, so slow drift spreads over all of them:
        // 0 moving crowd, 1 disabled, 2 empty team key. Each gets 5 settling frames and then 30
        // timed frames.
        for (int s = 0; s < 9; s++) {
            for (int m = 0; m < 3; m++) {
                own.stadium.teamKey = m == 2 ? "" : "boca";
                own.stadium.disabled = m == 1;
                for (int i = 0; i < 5; i++) {
                    Graphics2D gg = big.createGraphics();
                    own.render(gg, bigW, bigH, match, 0);
                    gg.dispose();
                }
                long begin2 = System.nanoTime();
                for (int i = 0; i < 30; i++) {
                    Graphics2D gg = big.createGraphics();
                    own.render(gg, bigW, bigH, match, 0);
                    gg.dispose();
                }
                // The nanosecond total is divided by 30 as a long before being turned into
                // milliseconds. The sprite count is kept from the moving variant of the last
                // round.
                ms[m][s] = (System.nanoTime() - begin2) / 30 / 1e6;
                if (m == 0) {
                    shown = own.stadium.drawnSprites;
                }
            }
        }
        // After sorting each row, index 4 is the median of the 9 runs.
        for (double[] m : ms) {
            Arrays.sort(m);
        }
        own.stadium.disabled = false;
        own.stadium.teamKey = "boca";
        System.out.println("ESTADIO: con el cuadro propio a 1920 × 1080: "
                + (Math.round(ms[0][4] * 100) * 1.0) / 100.0 + " ms con la gente moviéndose, "
                + (Math.round(ms[1][4] * 100) * 1.0) / 100.0 + " con la gente quieta y "
                + (Math.round(ms[2][4] * 100) * 1.0) / 100.0 + " sin estadio ("
                + shown + " personas moviéndose a la vista)");
        // The extra cost of the moving crowd may be at most 3.5 times max(1, bare / 1.1). A bare
        // frame of 2.2 ms gives a factor of 2 and an allowance of 7 ms; anything under 1.1 ms
        // keeps the factor at 1 and the allowance at 3.5 ms.
        ok &= reportStadium(ms[0][4] - ms[2][4] < Math.max(1.0, ms[2][4] / 1.1) * 3.5,
                "la gente moviéndose cuesta lo que entra en un cuadro ("
                        + (Math.round((ms[0][4] - ms[2][4]) * 100) * 1.0) / 100.0 + " ms más que sin estadio"
                        + (Math.max(1.0, ms[2][4] / 1.1) > 1.2 ? "; esta máquina va "
                        + (Math.round(Math.max(1.0, ms[2][4] / 1.1) * 10) * 1.0) / 10.0 + " veces más lenta que la de referencia" : "") + ")");

        for (StadiumRenderer.TeamStyle chantTeam : StadiumRenderer.TEAMS) {
            // Index 2 of every team's recordings is the goal chant. It must be longer than 176400
            // values, which is 2 s at 88200 per second.
            float[] chant = StadiumRenderer.loadSounds(chantTeam)[2];
            double level = 0;
            for (float v : chant) {
                level += v * v;
            }
            // An empty chant gets level 0 instead of a division by zero, and so it fails the
            // check.
            level = chant.length == 0 ? 0 : Math.sqrt(level / chant.length);
            boolean heard = chant.length > 176400 && level > 0 && level <= 0.168;
            ok &= reportStadium(heard, chantTeam.stadiumName + ": tiene su grito de gol ("
                    + (Math.round(chant.length / 88.2) * 1.0) / 1000.0 + " s, a "
                    + (Math.round(level * 1000) * 1.0) / 1000.0 + ")");
        }

        // only a goal of the local player's own team is celebrated
        GameFrame scene = new GameFrame();
        Player me = new Player("Yo", Team.ROJO);
        me.id = 3;
        scene.players.add(me);
        Player ghost = new Player("Mira", Team.ESPECTADOR);
        ghost.id = 4;
        scene.players.add(ghost);
        ok &= reportStadium(RemoteRoom.hasTeam(scene, 3, Team.ROJO), "un gol de mi equipo festeja");
        ok &= reportStadium(!RemoteRoom.hasTeam(scene, 3, Team.AZUL), "un gol del rival no festeja");
        ok &= reportStadium(!RemoteRoom.hasTeam(scene, 4, Team.ROJO) && !RemoteRoom.hasTeam(scene, 4, Team.AZUL),
                "mirando de afuera no festeja ningún gol");
        ok &= reportStadium(!RemoteRoom.hasTeam(scene, 9, Team.ROJO) && !RemoteRoom.hasTeam(null, 3, Team.ROJO),
                "sin estar en la sala, tampoco");

        // These labels are indexed by crowdType, so every team's crowdType must lie between 0 and
        // 5.
        String[] suerte = {"papelitos", "la bandera gigante", "el humo y las bengalas",
                "los fuegos artificiales", "el mosaico", "las serpentinas"};
        BufferedImage[] images = new BufferedImage[StadiumRenderer.TEAMS.length];
        int gx0 = (int) (cx + bounds[0] * s2) + 6;
        int gx1 = (int) (cx + bounds[2] * s2) - 6;
        int gy0 = (int) (cy + bounds[1] * s2) + 6;
        int gy1 = (int) (cy + bounds[3] * s2) - 6;
        // Each team gets its own renderer bound to `last`. After 40 normal frames, 30 frames in
        // state 2 alone must start no celebration: goalCount stays 0 and nothing is active.
        for (int c = 0; c < StadiumRenderer.TEAMS.length; c++) {
            StadiumRenderer.TeamStyle celebTeam = StadiumRenderer.TEAMS[c];
            BufferedImage last = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            BufferedImage before6 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            MatchRenderer live = new MatchRenderer();
            live.field.modeMirror = false;
            live.cameraMode = -1;
            live.stadium.synchronous = true;
            live.stadium.fixedStepSeconds = 1.0 / 60.0;
            live.stadium.teamKey = celebTeam.id;
            live.pixels = ((DataBufferInt) last.getRaster().getDataBuffer()).getData();
            live.pixelWidth = w;
            live.pixelHeight = h;
            for (int i = 0; i < 40; i++) {
                Graphics2D gl = last.createGraphics();
                live.render(gl, w, h, match, 0);
                gl.dispose();
            }
            match.state = 2;
            for (int i = 0; i < 30; i++) {
                Graphics2D gl = last.createGraphics();
                live.render(gl, w, h, match, 0);
                gl.dispose();
            }
            match.state = earlier;
            boolean silent = live.stadium.goalCount == 0 && !live.stadium.isGoalActive();
            Graphics2D gb2 = before6.createGraphics();
            gb2.drawImage(last, 0, 0, null);
            gb2.dispose();
            // After markOwnGoalNext and a new stretch of state 2, goalCount must reach exactly 1 and
            // something must be drawn. The pitch is sampled every 15 frames (0, 15, … 135) and
            // must never differ from `before6`.
            live.stadium.markOwnGoalNext();
            match.state = 2;
            int bodies = 0;
            int pitchTouched = 0;
            for (int i = 0; i < 150; i++) {
                Graphics2D gl = last.createGraphics();
                live.render(gl, w, h, match, 0);
                gl.dispose();
                bodies = Math.max(bodies, live.stadium.lastDrawn);
                if (i % 15 == 0) {
                    pitchTouched = Math.max(pitchTouched,
                            countDiffPixels(before6, last, gx0, Math.max(gy0, 120), gx1, gy1));
                }
                // Frame 100 of the celebration is copied out for the contact sheet.
                if (i == 100) {
                    images[c] = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    Graphics2D ge = images[c].createGraphics();
                    ge.drawImage(last, 0, 0, null);
                    ge.dispose();
                }
            }
            match.state = earlier;
            // After the state is restored, 330 frames must be enough for the celebration to end
            // with nothing left drawn.
            for (int i = 0; i < 330; i++) {
                Graphics2D gl = last.createGraphics();
                live.render(gl, w, h, match, 0);
                gl.dispose();
            }
            boolean ended = !live.stadium.isGoalActive() && live.stadium.lastDrawn == 0;
            ok &= reportStadium(silent && live.stadium.goalCount == 1 && bodies > 0
                            && pitchTouched == 0 && ended,
                    celebTeam.stadiumName + ": " + suerte[celebTeam.crowdType] + " sale solo con el gol de tu equipo ("
                            + (silent ? "un gol cualquiera no" : "¡un gol cualquiera sí!") + "), " + bodies
                            + " cosas a la vez, la cancha sin tocar (" + pitchTouched + ") y "
                            + (ended ? "se termina" : "NO se termina"));
        }
        if (savePath != null) {
            int tw = 640;
            int th = 360;
            // The sheet is a 3 × 2 grid of 640 × 360 tiles, column i % 3 and row i / 3, scaled
            // with bilinear filtering. Team i goes to column i % 3, row i / 3.
            BufferedImage sheet = new BufferedImage(tw * 3, th * 2, BufferedImage.TYPE_INT_RGB);
            Graphics2D gp = sheet.createGraphics();
            gp.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            for (int i = 0; i < images.length; i++) {
                gp.drawImage(images[i], (i % 3) * tw, (i / 3) * th, tw, th, null);
            }
            gp.dispose();
            ImageIO.write(sheet, "png", new File(savePath.replace(".png", "-festejos.png")));
        }

        // cost of each crowd mode, plus a run without stadium
        int modeW = 1920;
        int modeH = 1080;
        BufferedImage modeImage = new BufferedImage(modeW, modeH, BufferedImage.TYPE_INT_RGB);
        MatchRenderer modes = new MatchRenderer();
        modes.field.modeMirror = false;
        modes.cameraMode = -1;
        modes.stadium.synchronous = true;
        modes.stadium.fixedStepSeconds = 1.0 / 60.0;
        modes.stadium.teamKey = "boca";
        modes.pixels = ((DataBufferInt) modeImage.getRaster().getDataBuffer()).getData();
        modes.pixelWidth = modeW;
        modes.pixelHeight = modeH;
        // Rows 0–2 time modes 0, 1 and 2, and row 3 uses an empty team key. Row 3 keeps whatever
        // mode was set last, which is 2.
        int[] tried = {0, 1, 2};
        String[] names = {"todos", "las populares", "nadie"};
        double[][] modeMs = new double[4][9];
        int[] modeShown = new int[3];
        for (int i = 0; i < 30; i++) {
            Graphics2D gm = modeImage.createGraphics();
            modes.render(gm, modeW, modeH, match, 0);
            gm.dispose();
        }
        for (int s = 0; s < 9; s++) {
            for (int m = 0; m < 4; m++) {
                modes.stadium.teamKey = m == 3 ? "" : "boca";
                if (m < 3) {
                    modes.stadium.mode = tried[m];
                }
                // Each variant gets 8 settling frames before its 30 timed ones. The sprite counts
                // come from the last of the 9 rounds.
                for (int i = 0; i < 8; i++) {
                    Graphics2D gm = modeImage.createGraphics();
                    modes.render(gm, modeW, modeH, match, 0);
                    gm.dispose();
                }
                long begin3 = System.nanoTime();
                for (int i = 0; i < 30; i++) {
                    Graphics2D gm = modeImage.createGraphics();
                    modes.render(gm, modeW, modeH, match, 0);
                    gm.dispose();
                }
                modeMs[m][s] = (System.nanoTime() - begin3) / 30 / 1e6;
                if (m < 3) {
                    modeShown[m] = modes.stadium.drawnSprites;
                }
            }
        }
        for (double[] row : modeMs) {
            Arrays.sort(row);
        }
        StringBuilder costText = new StringBuilder("ESTADIO: lo que cuesta cada modo a 1920 × 1080:");
        for (int m = 0; m < 3; m++) {
            costText.append(" ").append(names[m]).append(" ")
                    .append((Math.round(modeMs[m][4] * 100) * 1.0) / 100.0)
                    .append(" ms (").append(modeShown[m]).append(" moviéndose) ·");
        }
        costText.append(" sin estadio ")
                .append((Math.round(modeMs[3][4] * 100) * 1.0) / 100.0).append(" ms");
        System.out.println(costText);
        // Sprite counts must drop strictly from mode 0 to mode 1, and mode 2 must draw none.
        ok &= reportStadium(modeShown[0] > modeShown[1] && modeShown[1] > 0 && modeShown[2] == 0,
                "con «las populares» se mueve solo la gente de atrás de los arcos ("
                        + modeShown[1] + " de " + modeShown[0] + "), y con «nadie» ninguno");
        // Mode 1 must be faster than mode 0, and mode 2 may exceed mode 1 by at most 0.15 ms of
        // noise.
        ok &= reportStadium(modeMs[1][4] < modeMs[0][4] && modeMs[2][4] <= modeMs[1][4] + 0.15,
                "y cuesta menos: " + (Math.round((modeMs[0][4] - modeMs[3][4]) * 100) * 1.0) / 100.0
                        + " → " + (Math.round((modeMs[1][4] - modeMs[3][4]) * 100) * 1.0) / 100.0
                        + " → " + (Math.round((modeMs[2][4] - modeMs[3][4]) * 100) * 1.0) / 100.0
                        + " ms más que sin estadio");
        // A freshly built StadiumRenderer must start in mode 3.
        ok &= reportStadium(new StadiumRenderer().mode == 3,
                "de fábrica va el dinámico");

        // dynamic mode: the level follows the camera without ever leaving the stadium undrawn
        modes.stadium.mode = 3;
        modes.stadium.teamKey = "boca";
        modes.stadium.fixedMsPerPerson = 0.0001;
        modes.stadium.threshold = 1.4;
        int[] tries = {-1, 1, 4, 7, -1};
        int[] levelAt = new int[5];
        int[] placed = new int[5];
        int[] moved = new int[5];
        int missesBefore = modes.stadium.cacheMisses;
        for (int i = 0; i < tries.length; i++) {
            modes.cameraMode = tries[i];
            for (int f = 0; f < 260; f++) {
                Graphics2D gm = modeImage.createGraphics();
                modes.render(gm, modeW, modeH, match, 0);
                gm.dispose();
            }
            levelAt[i] = modes.stadium.crowdLevel;
            placed[i] = modes.stadium.visibleCount;
            moved[i] = modes.stadium.drawnSprites;
            System.out.println("ESTADIO: dinámico, cámara " + tries[i] + ": se ven " + placed[i]
                    + " (" + modes.stadium.visibleSeated + " de la popular), nivel " + levelAt[i]
                    + ", se mueven " + moved[i]);
        }
        boolean right6 = true;
        for (int i = 0; i < tries.length; i++) {
            // At level 0, at least 90 % of the visible crowd must move. At level 1, fewer than all
            // of them must.
            if (levelAt[i] == 0 && moved[i] < placed[i] * 0.9) {
                right6 = false;
            }
            if (levelAt[i] == 1 && moved[i] >= placed[i]) {
                right6 = false;
            }
        }
        ok &= reportStadium(right6, "en cada cámara mueve lo que eligió");
        // The first camera must settle above level 0 and camera 7 at level 0. Returning to the
        // first camera must give the same level again.
        ok &= reportStadium(levelAt[0] != 0 && levelAt[3] == 0,
                "con la cancha entera a la vista no se mueven todos, y con la cámara más cerca sí");
        ok &= reportStadium(levelAt[4] == levelAt[0], "al volver a la cámara de antes vuelve al mismo nivel");
        // The cache-miss counter must not grow while the levels switch.
        ok &= reportStadium(modes.stadium.cacheMisses == missesBefore,
                "al cambiar de nivel el estadio nunca queda sin dibujar");
        // fixedMsPerPerson goes back to −1.0 once this section is done.
        modes.stadium.fixedMsPerPerson = -1.0;

        // frame cost of the cached stadium, with and without it
        int costW = 1920;
        int costH = 1080;
        BufferedImage oldFrame = new BufferedImage(costW, costH, BufferedImage.TYPE_INT_RGB);
        // This reuses the first renderer, drawn only through Graphics2D without a pixel buffer, at
        // 1920 × 1080. It alternates the team key with an empty key over 9 rounds of 5 settling
        // and 30 timed frames.
        renderer.stadium.teamKey = "boca";
        for (int i = 0; i < 30; i++) {
            Graphics2D gp = oldFrame.createGraphics();
            renderer.render(gp, costW, costH, match, 0);
            gp.dispose();
        }
        String[] comparing = {"boca", ""};
        double[][] oldMs = new double[2][9];
        for (int s = 0; s < 9; s++) {
            for (int m = 0; m < 2; m++) {
                renderer.stadium.teamKey = comparing[m];
                for (int i = 0; i < 5; i++) {
                    Graphics2D gp = oldFrame.createGraphics();
                    renderer.render(gp, costW, costH, match, 0);
                    gp.dispose();
                }
                long begin4 = System.nanoTime();
                for (int i = 0; i < 30; i++) {
                    Graphics2D gp = oldFrame.createGraphics();
                    renderer.render(gp, costW, costH, match, 0);
                    gp.dispose();
                }
                oldMs[m][s] = (System.nanoTime() - begin4) / 30 / 1e6;
            }
        }
        Arrays.sort(oldMs[0]);
        Arrays.sort(oldMs[1]);
        System.out.println("ESTADIO: un cuadro a 1920 × 1080 lleva "
                + (Math.round(oldMs[0][4] * 100) * 1.0) / 100.0 + " ms con el estadio y "
                + (Math.round(oldMs[1][4] * 100) * 1.0) / 100.0 + " sin él");
        // The same median rule as before applies with a factor of 2.5; a bare frame of 2.2 ms
        // allows 5 ms extra.
        ok &= reportStadium(oldMs[0][4] - oldMs[1][4] < Math.max(1.0, oldMs[1][4] / 1.1) * 2.5,
                "el estadio cuesta poco por cuadro ("
                        + (Math.round((oldMs[0][4] - oldMs[1][4]) * 100) * 1.0) / 100.0 + " ms más)");

        // A 3 × 3 sheet: the team banners fill the top two rows. The bottom row holds a fresh
        // frame taken mid-chant, `stands` and `later`.
        if (savePath != null) {
            int aw = 640;
            int ah = 360;
            BufferedImage sheet = new BufferedImage(aw * 3, ah * 3, BufferedImage.TYPE_INT_RGB);
            Graphics2D gp = sheet.createGraphics();
            gp.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            for (int i = 0; i < banners.length; i++) {
                gp.drawImage(banners[i], (i % 3) * aw, (i / 3) * ah, aw, ah, null);
            }
            // MatchRenderer −2 and the team key are put back so the mid-chant tile matches the earlier
            // stand images. It is taken 160 frames after startWave.
            renderer.cameraMode = -2;
            renderer.stadium.teamKey = "boca";
            BufferedImage warm = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 5; i++) {
                Graphics2D gc = warm.createGraphics();
                renderer.render(gc, w, h, match, 0);
                gc.dispose();
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
            for (int i = 0; i < 5; i++) {
                Graphics2D gc = warm.createGraphics();
                renderer.render(gc, w, h, match, 0);
                gc.dispose();
            }
            renderer.stadium.startWave();
            for (int i = 0; i < 160; i++) {
                Graphics2D gc = warm.createGraphics();
                renderer.render(gc, w, h, match, 0);
                gc.dispose();
            }
            gp.drawImage(warm, 0, ah * 2, aw, ah, null);
            gp.drawImage(stands, aw, ah * 2, aw, ah, null);
            gp.drawImage(later, aw * 2, ah * 2, aw, ah, null);
            gp.dispose();
            ImageIO.write(sheet, "png", new File(savePath));
            // The first team's banner is also saved alone with its own suffix.
            ImageIO.write(banners[0], "png", new File(savePath.replace(".png", "-boca.png")));
            System.out.println("ESTADIO: la hoja quedó en " + savePath);
        }
        g1.dispose();
        g2.dispose();
        g3.dispose();

        // Exit status 1 happens only when at least one check failed. Otherwise the method simply
        // returns.
        System.out.println(ok ? "ESTADIO: TODO BIEN" : "ESTADIO: HAY COSAS MAL");
        if (!ok) {
            System.exit(1);
        }
    }
    /*
     * Runs matches without opening a window to probe the engine. Each routine builds its own Match
     * from a Stadium and sets limits and players before setup(). Some then place the ball or discs.
     * All call tick() in a loop and print what they find to standard output. Fields come through
     * loadField, which accepts a built-in name or a JSON file. Drawing goes through MatchRenderer into
     * off-screen BufferedImage frames, some of them written as PNG files with ImageIO. No state is
     * shared between the routines; each creates its own Match and renderer.
     */

    /**
     * Tira la pelota hacia el arco de más a la derecha, juega 120 pasos (dibujándolos si se pide)
     * y devuelve cómo quedó la pelota: x, y, vx, vy.
     */
    private static double[] simulateSteps(Stadium stadium, boolean render, BiConsumer<Match, Integer> onStep) {
        Match match = new Match();
        // Both limits are set before setup(stadium), the order every routine here follows.
        match.goalLimit = 0;
        match.timeLimit = 0;
        match.setup(stadium);
        // goalX starts at 0, so only goals whose centre lies right of x = 0 can be picked; if
        // there are none, the ball starts at x = -140, y = 0.
        double goalX = 0.0;
        double goalHeight = 0.0;
        for (Goal goal : stadium.goals) {
            // Example: boundsLeft 370 and boundsRight 390 give centre 380, so the ball starts at x
            // = 240; a goal spanning y -70 to 70 gives height 140 and ball y = 21.
            double centerX = (goal.boundsLeft + goal.boundsRight) / 2.0;
            if (centerX > goalX) {
                goalX = centerX;
                goalHeight = Math.abs(goal.boundsBottom - goal.boundsTop);
            }
        }
        Body ball = match.getBall();
        ball.x = goalX - 140.0;
        ball.y = goalHeight * 0.15;
        ball.vx = 9.0;
        ball.vy = 0.4;
        // Renderer, frame and graphics exist only when render is true; the null checks below keep
        // the non-drawing path from touching them.
        MatchRenderer renderer = render ? new MatchRenderer() : null;
        BufferedImage frame = render ? new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB) : null;
        Graphics2D g = render ? frame.createGraphics() : null;
        if (renderer != null) {
            renderer.cameraMode = -1;
            renderer.ropes.frameTimeOverride = 1.0 / 60.0;
        }
        for (int i = 0; i < 120; i++) {
            match.tick();
            // Every step is drawn at fraction 0.5 into the same 320×180 frame, overwriting the
            // previous one; the image is never returned.
            if (renderer != null) renderer.render(g, 320, 180, match, 0.5);
            // The callback receives the step index 0..119 after that step's tick and drawing.
            if (onStep != null) onStep.accept(match, i);
        }
        Body end = match.getBall();
        return new double[]{end.x, end.y, end.vx, end.vy};
    }
    /** Avanza la simulación los pasos pedidos desde un estado en JSON e imprime la pelota en cada paso. */
    private static void replayState(String fieldJsonFile, String stateJsonFile) throws Exception {
        Stadium stadium = loadField(fieldJsonFile);

        Map<String, Object> inputState = Json.asMap(Json.parse(readTextFile(stateJsonFile)));
        // The step count comes from "pasos" and defaults to 300. The cast truncates, so 12.9 runs
        // 12 steps, and zero or a negative count prints an empty list.
        int requestedSteps = (int) Json.optNumber(inputState.get("pasos"), 300);

        Match match = new Match();
        match.goalLimit = 0;
        match.timeLimit = 0;
        match.setup(stadium);

        // Without "pelota" the ball stays where setup put it; each coordinate is overwritten only
        // when its key is present.
        Map<String, Object> ballState = Json.asMap(inputState.get("pelota"));
        Body ball = match.getBall();
        if (ballState != null) {
            if (ballState.get("x") != null) ball.x = Json.optNumber(ballState.get("x"), 0);
            if (ballState.get("y") != null) ball.y = Json.optNumber(ballState.get("y"), 0);
            if (ballState.get("vx") != null) ball.vx = Json.optNumber(ballState.get("vx"), 0);
            if (ballState.get("vy") != null) ball.vy = Json.optNumber(ballState.get("vy"), 0);
        }

        // Discs are applied after the ball, so an entry whose index is the ball's body overrides
        // the "pelota" values. An entry without "i" selects body 0.
        List<Object> discs = Json.asList(inputState.get("discos"));
        if (discs != null) {
            for (Object disc : discs) {
                Map<String, Object> m = Json.asMap(disc);
                Body body = match.world.bodies.get((int) Json.optNumber(m.get("i"), 0));  // el disco N es bodies[N].
                if (m.get("x") != null) body.x = Json.optNumber(m.get("x"), 0);
                if (m.get("y") != null) body.y = Json.optNumber(m.get("y"), 0);
                if (m.get("vx") != null) body.vx = Json.optNumber(m.get("vx"), 0);
                if (m.get("vy") != null) body.vy = Json.optNumber(m.get("vy"), 0);
            }
        }

        // The output is hand-built JSON:
        // {"pasos":[[x,y,vx,vy],...],"goles":[blue,red],"estado":state}. It holds one inner array
        // per tick, read from the Body fetched before the loop.
        StringBuilder result = new StringBuilder();
        result.append("{\"pasos\":[");
        for (int i = 0; i < requestedSteps; i++) {
            match.tick();
            // The comma goes before every entry except the first, so the list never has a leading
            // or trailing comma.
            if (i > 0) result.append(',');
            result.append('[').append(ball.x).append(',').append(ball.y).append(',')
                    .append(ball.vx).append(',').append(ball.vy).append(']');
        }
        result.append("],\"goles\":[").append(match.redScore).append(',').append(match.blueScore)
                .append("],\"estado\":").append(match.state).append('}');
        System.out.println(result);
    }
    /** Resuelve el argumento de campo: acepta un nombre incorporado o un archivo JSON. */
    private static Stadium loadField(String fieldRef) throws Exception {
        // An existing file always wins over a built-in name. A name that fromName does not resolve
        // (null) falls through to being read as a file path.
        Stadium built = new java.io.File(fieldRef).isFile() ? null : Stadium.fromName(fieldRef);
        return built != null ? built : Stadium.fromJson(readTextFile(fieldRef));
    }
    /**
     * Juega dos partidos con el cartel y muestra cuándo aparece y cuánto dura cada aviso. Con una
     * carpeta de fotos, guarda cuadros del cartel a los 9, 60 y 132 pasos de cada cambio, y en el
     * segundo partido también en los pasos 2700 y 3720.
     */
    private static void playMatches(String fieldRef, String photoDir) throws Exception {
        Stadium stadium = loadField(fieldRef);
        // staffX is the largest |boundsLeft| over all goals, starting from 0; the serve below
        // places the ball 12 units inside it.
        double staffX = 0;
        for (Goal goal : stadium.goals)
            staffX = Math.max(staffX, Math.abs(goal.boundsLeft));
        for (int n = 1; n <= 2; n++) {
            final int matchNo = n;
            // Each match gets its own banner. The listener closes over it and over match, queues
            // one banner item per goal, time-up or end event, and prints the tick and clock at
            // which each fired.
            BannerOverlay banner = new BannerOverlay();
            Match match = new Match();
            match.goalLimit = 0;
            match.timeLimit = 1;
            match.players.add(new Player("Rojo", Team.ROJO));
            match.players.add(new Player("Azul", Team.AZUL));
            match.listener = new Match.Listener() {
                @Override
                public void onGoal(Team scorer) {
                    System.out.println("partido " + matchNo + " · aviso: gol " + scorer + " · paso " + match.tickCount + " · reloj " + String.format(Locale.ROOT, "%.2f", match.elapsedTime));
                    banner.queueScore(scorer);
                }

                @Override
                public void onTimeUp() {
                    System.out.println("partido " + matchNo + " · aviso: tiempo cumplido · paso " + match.tickCount + " · reloj " + String.format(Locale.ROOT, "%.2f", match.elapsedTime));
                    banner.queueTimeUp();
                }

                @Override
                public void onMatchEnd(Team winner) {
                    System.out.println("partido " + matchNo + " · aviso: gano " + winner + " · paso " + match.tickCount + " · reloj " + String.format(Locale.ROOT, "%.2f", match.elapsedTime));
                    banner.queueVictory(winner);
                }
            };
            match.setup(stadium);
            String lastText = null;
            long lastChange = 0;
            boolean serveArmed = false;
            int photos = 0;
            // The loop stops after 6000 ticks even if isFinished() never becomes true.
            for (int step = 0; step < 6000 && !match.isFinished(); step++) {
                Body ball = match.getBall();
                // While state is 0, the ball's vertical speed is set to 0.01 before every tick.
                if (match.state == 0) ball.vy = 0.01;
                // Una sola vez por partido, la pelota sale desde cerca de un arco hacia el otro lado.
                boolean readyToServe = matchNo == 1
                        ? (match.state == 1 && match.elapsedTime >= 1.0)
                        : (match.state == 1 && match.elapsedTime >= 63.0);
                // serveArmed makes the placement happen at most once per match. Match 1 serves
                // from the positive side at clock 1.0 and match 2 from the negative side at 63.0.
                // With staffX 370, match 1 puts the ball at x = 358 moving +6 per tick, and match
                // 2 puts it at x = -358 moving -6.
                if (!serveArmed && readyToServe) {
                    serveArmed = true;
                    double side = matchNo == 1 ? 1 : -1;
                    ball.x = side * (staffX - 12);
                    ball.y = 0;
                    ball.vx = side * 6;
                    ball.vy = 0;
                }
                match.tick();
                // The banner advances by exactly 1/60 per tick, regardless of match.elapsedTime.
                banner.advance(1.0 / 60.0);
                String text = banner.currentText();
                // The change test is null-safe: it fires when text appears, disappears or differs.
                // The span that just ended is printed from lastChange to the current tick; for
                // example, text set at tick 100 and replaced at 232 prints 132 steps.
                if (text == null ? lastText != null : !text.equals(lastText)) {
                    if (lastText != null)
                        System.out.println("partido " + matchNo + " · cartel: " + lastText
                                + " · del paso " + lastChange + " al " + match.tickCount + " · " + (match.tickCount - lastChange) + " pasos");
                    lastText = text;
                    lastChange = match.tickCount;
                }
                if (photoDir != null) {
                    // age counts ticks since the last banner change, including a change to no
                    // banner; showing also needs a current text.
                    long age = match.tickCount - lastChange;
                    boolean showing = text != null && (age == 9 || age == 60 || age == 132);
                    // The two fixed ticks in match 2 take a photo whether or not a banner is
                    // shown.
                    int hit = (matchNo == 2 && (match.tickCount == 2700 || match.tickCount == 3720)) ? 1 : 0;
                    if (showing || hit != 0) {
                        BufferedImage frame = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = frame.createGraphics();
                        // A fresh renderer is built per photo, so nothing carries over from
                        // earlier frames.
                        MatchRenderer camera = new MatchRenderer();
                        camera.assets = HaxballAssets.create();
                        camera.cameraMode = -1;  // la cámara de HaxBall
                        camera.bannerOverlay = banner;
                        camera.render(g, frame.getWidth(), frame.getHeight(), match, 0);
                        if (hit != 0) Thread.sleep(450);
                        // The second render draws over the first in the same Graphics, so the
                        // saved image is the second pass; for the fixed-tick photos it happens 450
                        // ms later by the wall clock.
                        camera.render(g, frame.getWidth(), frame.getHeight(), match, 0);
                        g.dispose();
                        // photos restarts for each match, giving names such as
                        // motor-cartel-2-3.png.
                        File out = new File(photoDir, "motor-cartel-" + matchNo + "-" + (++photos) + ".png");
                        ImageIO.write(frame, "png", out);
                        System.out.println("foto: " + out + " · " + (text == null ? "sin cartel" : text + " a los " + age + " pasos")
                                + " · reloj " + (int) match.elapsedTime + " s");
                    }
                }
            }
            // A banner still showing at the end has no closing tick, so it is reported on its own.
            if (lastText != null)
                System.out.println("partido " + matchNo + " · cartel: " + lastText + " · seguía al terminar");
            System.out.println("partido " + matchNo + " · terminó " + match.redScore + "-" + match.blueScore
                    + " · reloj " + String.format(Locale.ROOT, "%.2f", match.elapsedTime) + " · en la fila quedaron " + banner.pendingCount());
        }
        // Las curvas del cartel, muestreadas.
        StringBuilder curves = new StringBuilder("curvas:");
        // This takes 47 samples, from p/40 = -0.05 to 1.10 in steps of 0.025, reaching just past
        // both ends of 0..1; each sample prints the two returned scales.
        for (int p = -2; p <= 44; p++) {
            double[] scales = BannerOverlay.sampleCurves(p / 40.0);
            curves.append(' ').append(scales[0]).append(',').append(scales[1]);
        }
        System.out.println(curves);
    }
    /**
     * Cuenta cuántos píxeles cambian entre dos momentos del mismo paso jugando, en pausa y
     * volviendo de la pausa, con la cancha entera y con la cámara de HaxBall; después compara
     * la imagen quieta con la dibujada.
     */
    private static void checkStillFrames(String fieldRef) throws Exception {
        Stadium stadium = loadField(fieldRef);
        Match match = new Match();
        Player red = new Player("Vos", Team.ROJO);
        Player blue = new Player("Rival", Team.AZUL);
        match.players.add(red);
        match.players.add(blue);
        match.setup(stadium);
        // Seventy ticks of input move the match away from its starting state. Red's input always
        // includes 8 and adds 16 on ticks 0, 12, ..., 60, while blue holds 5.
        for (int i = 0; i < 70; i++) {  // un rato jugando, con teclas
            red.setInput((i % 12 == 0 ? 16 : 0) | 8);
            blue.setInput(5);
            match.tick();
        }
        for (boolean panAndZoom : new boolean[]{false, true}) {
            String view = panAndZoom ? "con la cámara de HaxBall" : "con la cancha entera";
            int computedRun = 0, computedPause = 0, computedResume = 0;
            // Each of the three blocks renders the same tick at fractions 0.1 and 0.9 and counts
            // differing pixels with 0 as third argument. countdown is set to 0, 120 and 60 in
            // turn.
            match.countdown = 0;
            {
                BufferedImage before = renderFrame(match, 0.1, panAndZoom, false, null);
                BufferedImage after = renderFrame(match, 0.9, panAndZoom, false, null);
                computedRun = countDifferentPixels(before, after, 0);
            }
            match.countdown = 120;
            {
                BufferedImage before = renderFrame(match, 0.1, panAndZoom, false, null);
                BufferedImage after = renderFrame(match, 0.9, panAndZoom, false, null);
                computedPause = countDifferentPixels(before, after, 0);
            }
            match.countdown = 60;
            {
                BufferedImage before = renderFrame(match, 0.1, panAndZoom, false, null);
                BufferedImage after = renderFrame(match, 0.9, panAndZoom, false, null);
                computedResume = countDifferentPixels(before, after, 0);
            }
            // countdown goes back to 0, so the still-versus-live pair and the next view start from
            // the running state.
            match.countdown = 0;
            System.out.println("JUGANDO (" + view + "): entre dos momentos del mismo paso cambian " + computedRun + " píxeles");
            System.out.println("EN PAUSA (" + view + "): cambian " + computedPause + " · VOLVIENDO DE LA PAUSA: cambian " + computedResume);
            int[] numeroVivo = new int[2];
            // Both images use the same tick at fraction 0.5. frozen is the normal render, drawn
            // twice so numeroVivo receives lastCropX and lastCropY; live sets plain. The pair is
            // compared with 64 as third argument. The percentage is over 1280×720 = 921600 pixels,
            // so 9216 differing pixels prints 1.00 %.
            BufferedImage frozen = renderFrame(match, 0.5, panAndZoom, false, numeroVivo);
            BufferedImage live = renderFrame(match, 0.5, panAndZoom, true, null);
            int parada = countDifferentPixels(frozen, live, 64);
            System.out.println(String.format(Locale.ROOT,
                    "LO QUIETO (%s): %d píxeles distintos de %d (%.2f %%) · armada %d vez, pegada en %d cuadros",
                    view, parada, frozen.getWidth() * frozen.getHeight(),
                    parada * 100.0 / (frozen.getWidth() * frozen.getHeight()),
                    numeroVivo[0], numeroVivo[1]));
        }
    }
    /**
     * Busca el paso en que la pelota rebota arriba y compara cuánto se pasaría del punto más
     * alto dibujándola en línea recta contra el paso de fracción del motor; después mira si
     * la pelota se mueve en pausa.
     */
    private static void checkBounce(String fieldRef) throws Exception {
        Stadium stadium = loadField(fieldRef);
        advanceMatch(stadium, 400);
        double profundo = Double.MAX_VALUE;
        int contacto = -1;
        // cota starts from advanceMatch's placed ball with no ticks. Over 400 ticks it records the
        // lowest y reached and the first tick where vy turns from negative to positive.
        Match cota = advanceMatch(stadium, 0);
        for (int i = 0; i < 400; i++) {
            double vyAntes = cota.getBall().vy;
            cota.tick();
            profundo = Math.min(profundo, cota.getBall().y);
            // el rebote arriba: la velocidad vertical pasa de negativa a positiva
            if (contacto < 0 && vyAntes < 0 && cota.getBall().vy > 0) contacto = i;
        }
        // A bounce on the very first tick (contacto 0) is rejected along with no bounce at all.
        if (contacto < 1) {
            System.out.println("REBOTE: la pelota no rebotó arriba en esta cancha (no hay qué comparar)");
            return;
        }
        double receta = 0, exacta = 0;
        for (double p : new double[]{0.25, 0.5, 0.75, 0.95}) {
            // Each p replays contacto ticks from the same start, landing on the state just before
            // the tick that contains the bounce; this relies on identical setups ticking to
            // identical states.
            Match m = advanceMatch(stadium, contacto);
            // supuesto extends the pre-bounce velocity in a straight line. For example, y -150, vy
            // -11 and p 0.95 give -160.45; with profundo -155, the straight-line overshoot is
            // 5.45.
            double supuesto = m.getBall().y + m.getBall().vy * p;
            m.advance(p);
            double derecha = m.getBall().y;
            // Both maxima start at 0, so only overshoots past profundo count.
            receta = Math.max(receta, profundo - supuesto);  // en línea recta
            exacta = Math.max(exacta, profundo - derecha);   // con el paso de fracción
        }
        System.out.println(String.format(Locale.ROOT,
                "REBOTE: la pelota rebota en el paso %d · en línea recta se dibujaría hasta %.2f más allá de donde rebota · con el paso de fracción, %.2f",
                contacto, receta, Math.max(0.0, exacta)));
        // Con la pausa puesta, cuánto se mueve la pelota al avanzar una fracción de paso.
        Match parada = advanceMatch(stadium, 5);
        // 120 is the countdown value checkStillFrames labels as paused. The printed figure is |dx|
        // + |dy| after advancing 0.7 of a step.
        parada.countdown = 120;
        double x0 = parada.getBall().x, y0 = parada.getBall().y;
        parada.advance(0.7);
        System.out.println("REBOTE EN PAUSA: la pelota se movió " + (Math.abs(parada.getBall().x - x0) + Math.abs(parada.getBall().y - y0)));
    }
    /**
     * Builds a two-player match on the stadium and places the ball after setup at (60, 0), moving
     * (1.5, -11), so this placement replaces setup's. It then runs the requested number of ticks;
     * with 0 steps it returns the placed state untouched.
     */
    private static Match advanceMatch(Stadium stadium, int steps) {
        Match match = new Match();
        match.players.add(new Player("Vos", Team.ROJO));
        match.players.add(new Player("Rival", Team.AZUL));
        match.setup(stadium);
        Body ball = match.getBall();
        ball.x = 60;
        ball.y = 0;
        ball.vx = 1.5;
        ball.vy = -11;
        for (int i = 0; i < steps; i++) match.tick();
        return match;
    }
    /**
     * Dibuja el estado actual a una fracción del paso, con o sin la cámara de HaxBall; si se
     * pasa cropOut, dibuja dos veces y deja ahí los dos contadores de la imagen quieta.
     */
    private static BufferedImage renderFrame(Match match, double fraction, boolean zoomed, boolean plain, int[] cropOut) {
        // A new renderer per call keeps every frame independent of earlier calls.
        MatchRenderer renderer = new MatchRenderer();
        renderer.assets = HaxballAssets.create();
        renderer.plain = plain;
        if (zoomed) renderer.cameraMode = -1;
        BufferedImage frame = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        // With cropOut the same renderer draws twice, so the counters copied out reflect the
        // second pass; without it, one pass is drawn.
        for (int pass = 0; pass < (cropOut != null ? 2 : 1); pass++) {
            Graphics2D g = frame.createGraphics();
            renderer.render(g, frame.getWidth(), frame.getHeight(), match, fraction);
            g.dispose();
        }
        if (cropOut != null) {
            cropOut[0] = renderer.capaCanchaArmada;
            cropOut[1] = renderer.capaCanchaPegada;
        }
        return frame;
    }
    /**
     * Prints an ok or fail line and returns ok unchanged, so it can sit inside a condition or be
     * chained with &&.
     */
    private static boolean logResult(boolean ok, String description) {
        System.out.println((ok ? "MANDO ok: " : "MANDO MAL: ") + description);
        return ok;
    }
    /**
     * Dibuja el marcador y lo guarda como PNG. args[1] es la fecha, args[2] el archivo de salida
     * y args[3], opcional, el zoom (2 por defecto). La fecha 'torneo' pinta un 3-1.
     */
    private static void renderScoreboard(String[] args) throws Exception {
        // args needs at least three entries; args[3] goes through Double.parseDouble, so a
        // non-number throws.
        double zoom = args.length > 3 ? Double.parseDouble(args[3]) : 2;
        UiPainter painter = new UiPainter();
        MatchRenderer renderer = new MatchRenderer();
        renderer.painter = painter;
        renderer.scoreboardStyle = args[1];
        Match match = new Match();
        // The default board shows 180 s elapsed against a limit of 3; 'torneo' shows blue 3, red 1
        // and 452 s against a limit of 10.
        match.timeLimit = 3;
        match.elapsedTime = 180;
        if ("torneo".equals(args[1])) {
            match.redScore = 3;
            match.blueScore = 1;
            match.timeLimit = 10;
            match.elapsedTime = 452;
        }
        // Six extra units are added below the field height.
        int width = renderer.boardWidth(), height = renderer.boardHeight() + 6;
        // The image is the logical size times zoom, rounded up: width 420 at zoom 1.5 gives 630
        // pixels. g.scale lets renderBoard keep drawing in unscaled units, and ARGB leaves
        // unpainted areas transparent in the PNG.
        BufferedImage img = new BufferedImage((int) Math.ceil(width * zoom), (int) Math.ceil(height * zoom), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.scale(zoom, zoom);
        renderer.renderBoard(g, width, match, 0);
        g.dispose();
        ImageIO.write(img, "png", new File(args[2]));
        System.out.println("Marcador " + args[1] + ": " + img.getWidth() + " × " + img.getHeight() + " → " + args[2]);
    }
    /*
     * Renders a futsal match into off-screen images without a window and checks the result pixel by
     * pixel, exiting with status 1 if any check fails. One Match and one MatchRenderer are reused
     * throughout. Each block changes one field on the renderer or the match (score, clock,
     * scoreboardStyle, acronyms, logo, crests), renders again and compares the new image with earlier
     * ones inside fixed boxes. It also reads r.buildCount to see how often the still part of the
     * header was rebuilt. The second half draws the TouchOverlay controls and drives its static touch
     * state through touchDown, touchMove and touchUp, with beginFrame and endFrame around every
     * overlay draw. The order matters, because later checks compare against earlier images and build
     * counts.
     */

    /**
     * {@code <png> [ancho alto]} (1600 × 738 si no los dan). Dibuja los encabezados y los controles
     * táctiles, los mide y, si se da un png, guarda las hojas.
     */
    private static void renderAndCheckScoreboard(String[] args) throws Exception {
        // When present, args[1] names the output PNG; args[0] is never read here.
        String png = args.length > 1 ? args[1] : null;
        // Width and height are read only when four or more arguments are given, so with exactly
        // three the third is ignored and the 1600 × 738 default is used.
        int W = args.length > 3 ? Integer.parseInt(args[2]) : 1600;
        int H = args.length > 3 ? Integer.parseInt(args[3]) : 738;

        UiPainter ui = new UiPainter();
        // Puts the pointer at negative coordinates, outside every image rendered here.
        ui.mouseX = -1; ui.mouseY = -1;

        Stadium st = Stadium.fromJson(Ventana.loadCancha("nanduti-futsal-x3"));
        Match m = new Match();
        Player a = new Player("Vos", Team.ROJO), b = new Player("Rival", Team.AZUL);
        m.players.add(a); m.players.add(b);
        m.setup(st);
        // Forty ticks with constant inputs move both players before any image is taken; no more
        // ticks run, so the scene stays fixed for every render below.
        for (int i = 0; i < 40; i++) { a.setInput(8); b.setInput(5); m.tick(); }
        // A 3–3 score at 180 seconds is the baseline that the goal and clock checks below change
        // one field at a time.
        m.blueScore = 3; m.redScore = 3; m.elapsedTime = 180.0;

        MatchRenderer r = new MatchRenderer();
        r.assets = HaxballAssets.create();
        r.cameraMode = -2;
        r.painter = ui;
        TouchOverlay ov = new TouchOverlay();
        // el táctil guarda su estado en estáticos: se limpia antes de medir
        TouchOverlay.resetTouch();
        TouchOverlay.clearDirty();
        TouchOverlay.clearJoy();

        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The check further down expects r.buildCount to be exactly 1 after this render and the
        // layerCaching-off render that follows.
        r.render(g, W, H, m, 0.0);
        g.dispose();
        // La caja del encabezado mide 508 de ancho y va centrada arriba.
        int cx = W / 2;
        // With W = 1600 the box starts at tx = (1600 − 508) / 2 = 546, so the red band is sampled
        // at x 554 and the blue band at x 1046, both on row 30.
        int tx = (W - 508) / 2;
        int pillarColor  = img.getRGB(tx + 8, 30);        // banda roja
        int awayColor    = img.getRGB(tx + 500, 30);      // banda azul
        int clockColor   = img.getRGB(cx - 70, 16);
        int clockRight   = img.getRGB(cx - 40, 79);       // pestaña del reloj
        // The red band needs red above 130 with green below 40 and blue below 60; the blue band
        // needs red below 30, green below 100 and blue above 90.
        boolean pillarOk = (pillarColor >> 16 & 0xFF) > 130 && (pillarColor >> 8 & 0xFF) < 40
                         && (pillarColor & 0xFF) < 60;
        boolean awayOk   = (awayColor >> 16 & 0xFF) < 30 && (awayColor & 0xFF) > 90
                         && (awayColor >> 8 & 0xFF) < 100;
        boolean clockOk  = (clockColor & 0xFFFFFF) == 0xFFFFFF
                         && (clockRight & 0xFFFFFF) == 0xFFFFFF;
        // The checks are joined with & and &= rather than && so every logResult call runs, even
        // after an earlier one returns false.
        boolean ok = logResult(pillarOk && awayOk,
                "el encabezado va arriba y al medio: la banda roja a la izquierda ("
                + Integer.toHexString(pillarColor & 0xFFFFFF) + ") y la azul a la derecha ("
                + Integer.toHexString(awayColor & 0xFFFFFF) + ")")
            & logResult(clockOk, "el centro y la pestaña del reloj son blancos");
        // La misma escena con el encabezado apagado: lo que cambia tiene que quedar en su caja.
        BufferedImage seco = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // This render is done with layerCaching off; it is the baseline for the footprint check
        // below, for the Guaraní footprint and for the return of the HaxBall scoreboard.
        r.showHeader = false;
        Graphics2D gs = seco.createGraphics();
        r.render(gs, W, H, m, 0.0);
        gs.dispose();
        // Restored before the next render, so the goal and clock renders go through caching again.
        r.showHeader = true;
        int fuera = 0, adentro = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            // The header's own box widened by 2 pixels on each side: x from tx − 2 up to tx + 510,
            // rows 0 to 87.
            boolean placa = x >= tx - 2 && x < tx + 508 + 2 && y < 86 + 2;
            // apagado, ahí va el marcador de HaxBall
            boolean marcaDeSocorro = y < 42 && Math.abs(x - cx) < 330;
            // A difference inside the box counts as the header's own pixel; outside the box it is
            // tolerated only in the top 42 rows within 330 pixels of the centre.
            if (img.getRGB(x, y) != seco.getRGB(x, y)) {
                if (placa) adentro++;
                else if (!marcaDeSocorro) fuera++;
            }
        }
        // Besides nothing leaking out, more than 8000 changed pixels inside the box show that the
        // header really painted.
        boolean lugar = fuera == 0 && adentro > 8000;
        ok &= logResult(lugar, "no pinta nada fuera de su lugar (" + adentro + " puntos suyos, "
                + fuera + " de más)");
        int builds = r.headerCount;
        // A count of 1 means the first render built the still part and the layerCaching-off render
        // added no build.
        boolean noArma = builds == 1;
        ok &= logResult(noArma, "su parte quieta se armó una sola vez (" + builds + ")");

        // Un gol del rojo: cambia su número y nada más del encabezado.
        m.redScore = 4;
        BufferedImage gol = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gg = gol.createGraphics();
        r.render(gg, W, H, m, 0.0);
        gg.dispose();
        // The box where the red score is expected; with W = 1600 it spans x 716 to 775 and rows 12
        // to 47.
        int BW = 60, BH = 36, bx = cx - 84, by = 12;
        int afuera = countRgbDiffInBox(img, gol, bx, by, BW, BH);
        int ajeno = 0;
        // Every other pixel of the 508 × 86 header box must be identical to the 3–3 image.
        for (int y = 0; y < 86; y++) for (int x = tx; x < tx + 508; x++)
            if ((x < bx || x >= bx + BW || y < by || y >= by + BH)
                && img.getRGB(x, y) != gol.getRGB(x, y)) ajeno++;
        // More than 40 changed pixels in the score box and none anywhere else in the header.
        boolean numeroCorrio = afuera > 40 && ajeno == 0;
        ok &= logResult(numeroCorrio, "un gol del rojo cambia su número y nada más (" + afuera + " puntos en su lugar, " + ajeno + " en el resto)");

        // Un segundo más: cambia el reloj y nada más, sin volver a armar lo quieto.
        m.redScore = 3; m.elapsedTime = 181.0;
        BufferedImage tic = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gt = tic.createGraphics();
        r.render(gt, W, H, m, 0.0);
        gt.dispose();
        // With W = 1600 the clock box spans x 756 to 843 and rows 58 to 81.
        int TW = 88, TH = 24, ltx = cx - 44, lty = 58;
        int clock = countRgbDiffInBox(img, tic, ltx, lty, TW, TH);
        int ajenoReloj = 0;
        for (int y = 0; y < 86; y++) for (int x = tx; x < tx + 508; x++)
            if ((x < ltx || x >= ltx + TW || y < lty || y >= lty + TH)
                && img.getRGB(x, y) != tic.getRGB(x, y)) ajenoReloj++;
        // buildCount must still be 1, so a new clock value is drawn without rebuilding the still
        // part.
        ok &= logResult(clock > 20 && ajenoReloj == 0 && r.headerCount == 1,
                "un segundo más cambia el reloj y nada más, sin volver a armar lo quieto (" + clock
                + " puntos en el reloj, " + ajenoReloj + " afuera)");
        // The time goes back to 180 so that later images share the first image's clock.
        m.elapsedTime = 180.0;
        int sx = cx - 60;
        // With the header off, the red-band sample no longer has the red seen with it on, and the
        // pixel at cx − 60 on row 30 differs between the two images.
        ok &= logResult((seco.getRGB(tx + 8, 30) & 0xFFFFFF) != (pillarColor & 0xFFFFFF)
                && seco.getRGB(sx, 30) != img.getRGB(sx, 30),
                "apagado, vuelve el marcador de HaxBall");

        BufferedImage chica = new BufferedImage(420, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D gc = chica.createGraphics();
        r.render(gc, 420, 400, m, 0.0);
        gc.dispose();
        // Row 30 scaled by 408/508 gives (int) 24.09 = 24; the red side is read at x 12 and the
        // blue side at x 407 of the 420-wide frame.
        int cy = (int) (30 * 408.0 / 508.0);
        int izq = chica.getRGB(12, cy), der = chica.getRGB(407, cy);
        ok &= logResult((izq >> 16 & 0xFF) > 130 && (izq & 0xFF) < 60 && (der & 0xFF) > 90
                && (der >> 16 & 0xFF) < 30,
                "en 420 de ancho se achica y entra entero (rojo en una punta y azul en la otra)");

        // ── el encabezado de HaxBall Guaraní ──
        int buildsAntes = r.headerCount;
        r.scoreboardStyle = "guarani";
        BufferedImage guarani = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gu = guarani.createGraphics();
        r.render(gu, W, H, m, 0.0);
        gu.dispose();
        // The Guaraní header is 327 wide, so with W = 1600 it starts at gx = 636.
        int gx = (W - 327) / 2;
        // Sample points are rounded to the nearest pixel: dark bar at (gx + 14, 35), red at (gx +
        // 130, 18), blue at (gx + 199, 18) and clock tab at (gx + 128, 60).
        int barra = guarani.getRGB(gx + (int) Math.round(13.8), (int) Math.round(34.5));
        int rojo = guarani.getRGB(gx + (int) Math.round(129.95000000000002), (int) Math.round(18.400000000000002));
        int azul = guarani.getRGB(gx + (int) Math.round(198.95000000000002), (int) Math.round(18.400000000000002));
        int pestana = guarani.getRGB(gx + (int) Math.round(128.11), (int) Math.round(60.260000000000005));
        int escudo = 0;
        // The crest is counted as pure white pixels in rows 0 to 12 within 25 pixels of the
        // centre.
        for (int y = 0; y < (int) 13.57; y++) for (int x = cx - 25; x < cx + 25; x++)
            if ((guarani.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) escudo++;
        // Dark bar: all three channels below 40. Red: red above 120 and green below 40. Blue: blue
        // above 70 and red below 50.
        boolean coloresOk = (barra >> 16 & 0xFF) < 40 && (barra >> 8 & 0xFF) < 40 && (barra & 0xFF) < 40
                && (rojo >> 16 & 0xFF) > 120 && (rojo >> 8 & 0xFF) < 40
                && (azul & 0xFF) > 70 && (azul >> 16 & 0xFF) < 50;
        ok &= logResult(coloresOk,
                "el de HaxBall Guaraní: la barra oscura (" + Integer.toHexString(barra & 0xFFFFFF) + "), el rojo ("
                + Integer.toHexString(rojo & 0xFFFFFF) + ") y el azul (" + Integer.toHexString(azul & 0xFFFFFF)
                + ") junto al escudo");
        ok &= logResult((pestana & 0xFFFFFF) == 0xFFFFFF && escudo > 20,
                "la pestaña del reloj es blanca y el escudo HG asoma arriba de la barra (" + escudo
                + " puntos blancos)");
        int deMas = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            // The Guaraní footprint is x from gx − 2 to gx + 328 and rows 0 to 95. Outside it, and
            // outside the same top-centre tolerance, the image must match the header-off render.
            boolean suyo = x >= gx - 2 && x < gx + 329 && y < 96;
            boolean marcaDeSocorro = y < 42 && Math.abs(x - cx) < 330;
            if (!suyo && !marcaDeSocorro && guarani.getRGB(x, y) != seco.getRGB(x, y)) deMas++;
        }
        ok &= logResult(deMas == 0 && r.headerCount == buildsAntes + 1,
                "no pinta fuera de su lugar y se arma una vez (" + deMas + " de más)");
        // Saves a 367 × 104 crop that starts 20 pixels left of the header, named after the given
        // path with ".png" removed and "-guarani.png" appended.
        if (png != null)
            ImageIO.write(guarani.getSubimage(Math.max(0, gx - 20), 0, Math.min(W, 367), 104), "png",
                    new File(png.replace(".png", "") + "-guarani.png"));

        // ── el encabezado de los torneos ──
        int buildsGuarani = r.headerCount;
        r.scoreboardStyle = "torneo";
        r.redTeamCode = "CDS"; r.blueTeamCode = "GUA";
        // Renders a full W × H frame with whatever renderer fields are set at call time; the
        // lambda captures r, m, W and H, so later field changes show up in each call.
        Supplier<BufferedImage> renderAll = () -> {
            BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
            Graphics2D gi = im.createGraphics();
            r.render(gi, W, H, m, 0.0);
            gi.dispose();
            return im;
        };
        BufferedImage torneo = renderAll.get();
        // los puntos se dan en las medidas del dibujo, que va a 0.23
        double esc = 0.23;
        // Converts a point in drawing units to a pixel: (60, 100) lands at (gx + 14, 23), (12,
        // 145) at (gx + 3, 33) and (1408, 145) at (gx + 324, 33), just inside the 327-wide box.
        IntBinaryOperator at = (x, y) -> torneo.getRGB(gx + (int) Math.round(x * esc), (int) Math.round(y * esc));
        int fondo = at.applyAsInt(60, 100);
        int bordeRojo = at.applyAsInt(12, 145);
        int bordeAzul = at.applyAsInt(1408, 145);
        // The background must be dark blue: red below 25, green below 50 and blue between 30 and
        // 90. The left edge must be strongly red and the right edge strongly blue.
        boolean torneoOk = (fondo >> 16 & 0xFF) < 25 && (fondo >> 8 & 0xFF) < 50
                && (fondo & 0xFF) > 30 && (fondo & 0xFF) < 90
                && (bordeRojo >> 16 & 0xFF) > 150 && (bordeRojo & 0xFF) < 120
                && (bordeAzul & 0xFF) > 150 && (bordeAzul >> 16 & 0xFF) < 80;
        ok &= logResult(torneoOk,
                "el de los torneos: la barra azul oscura (" + Integer.toHexString(fondo & 0xFFFFFF)
                + ") con el borde rojo (" + Integer.toHexString(bordeRojo & 0xFFFFFF) + ") y azul ("
                + Integer.toHexString(bordeAzul & 0xFFFFFF) + ")");
        int dorado = 0, logo = 0;
        // Gold means red above 200, green above 130 and blue below 90, counted in rows 73 to 86
        // within 30 pixels of the centre.
        for (int y = (int) 73.60000000000001; y < (int) 87.4; y++) for (int x = cx - 30; x < cx + 30; x++) {
            int c = torneo.getRGB(x, y);
            if ((c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) > 130 && (c & 0xFF) < 90) dorado++;
        }
        for (int y = 0; y < (int) 11.5; y++) for (int x = cx - 25; x < cx + 25; x++) {
            int c = torneo.getRGB(x, y), rr = c >> 16 & 0xFF;
            // The logo count takes pixels in rows 0 to 10 that are either strongly red with little
            // blue or strongly blue with little red.
            if (rr > 180 && (c & 0xFF) < 120 || (c & 0xFF) > 180 && rr < 80) logo++;
        }
        ok &= logResult(dorado > 20 && logo > 10,
                "el reloj es dorado (" + dorado + " puntos) y el logo de la Copa Ñandutí asoma arriba (" + logo
                + " puntos rojos y azules)");
        int buildsTorneo = r.headerCount;
        r.redTeamCode = "ABC";
        BufferedImage otraSigla = renderAll.get();
        int ladoRojo = 0, ladoAzul = 0;
        // Only rows 0 to 54 of the header box are compared, split at the centre column into the
        // red half and the blue half.
        int alto = (int) 55.2;
        for (int y = 0; y < alto; y++) for (int x = gx; x < gx + 327; x++)
            if (otraSigla.getRGB(x, y) != torneo.getRGB(x, y)) {
                if (x < cx) ladoRojo++;
                else ladoAzul++;
            }
        // Changing the red acronym must change only the left half and leave buildCount where it
        // was, so acronyms are drawn without rebuilding the cached image.
        ok &= logResult(ladoRojo > 50 && ladoAzul == 0 && r.headerCount == buildsTorneo,
                "cambiar la sigla de un lado cambia solo ese lado y no rearma la imagen (" + ladoRojo + " puntos)");
        r.redTeamCode = null; r.blueTeamCode = null;
        // Renders once without acronyms. The logo check expects a single build across this render
        // and the logo render, so dropping the acronyms must not rebuild.
        renderAll.get();
        // A fully opaque pure-red 40 × 52 image, so its pixels can be counted by exact colour.
        BufferedImage logoPropio = new BufferedImage(40, 52, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gl = logoPropio.createGraphics();
        gl.setColor(new Color(255, 0, 0));
        gl.fillRect(0, 0, 40, 52);
        gl.dispose();
        r.tournamentLogo = logoPropio;
        BufferedImage conLogo = renderAll.get();
        int rojos = 0;
        // Counts exact 0xFF0000 pixels in rows 0 to 12 within 20 pixels of the centre.
        for (int y = 0; y < (int) 13.8; y++) for (int x = cx - 20; x < cx + 20; x++)
            if ((conLogo.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) rojos++;
        // Also checks, with &, that switching to the tournament style added exactly one build over
        // the Guaraní count.
        ok &= logResult(rojos > 30 && r.headerCount == buildsTorneo + 1,
                "con el logo propio del torneo, va ese (" + rojos + " puntos) y se arma otra vez la imagen")
            & logResult(buildsTorneo == buildsGuarani + 1, "el de los torneos se arma una vez");
        // The same 367-wide crop as the Guaraní one, 102 rows high, saved with "-torneo.png".
        if (png != null)
            ImageIO.write(torneo.getSubimage(Math.max(0, gx - 20), 0, Math.min(W, 367), 102), "png",
                    new File(png.replace(".png", "") + "-torneo.png"));

        // ── la foto de cada club ──
        r.tournamentLogo = null;
        r.redTeamCode = "CDS"; r.blueTeamCode = "GUA";
        // The baseline with acronyms but no crests, compared again once the crests are removed.
        BufferedImage sinEscudos = renderAll.get();
        // Builds a 60 × 70 image filled with one colour; new Color(int) ignores the high byte, so
        // the fill is opaque.
        Function<Integer, BufferedImage> foto = color -> {
            BufferedImage im = new BufferedImage(60, 70, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gf = im.createGraphics();
            gf.setColor(new Color(color));
            gf.fillRect(0, 0, 60, 70);
            gf.dispose();
            return im;
        };
        int buildsSigla = r.headerCount;
        // Pure green and pure magenta are counted by exact value, so the check below tells which
        // side each crest landed on.
        r.redShield = foto.apply(0x00FF00);
        r.blueShield = foto.apply(0xFF00FF);
        BufferedImage conEscudos = renderAll.get();
        int verdeIzq = 0, verdeDer = 0, violetaIzq = 0, violetaDer = 0;
        for (int y = 0; y < alto; y++) for (int x = gx; x < gx + 327; x++) {
            int c = conEscudos.getRGB(x, y) & 0xFFFFFF;
            if (c == 0x00FF00) {
                if (x < cx) verdeIzq++;
                else verdeDer++;
            }
            if (c == 0xFF00FF) {
                if (x < cx) violetaIzq++;
                else violetaDer++;
            }
        }
        // Green only left of the centre and magenta only right of it, with more than 100 pixels
        // each, plus exactly one rebuild for the crests.
        ok &= logResult(verdeIzq > 100 && violetaDer > 100 && verdeDer == 0 && violetaIzq == 0
                && r.headerCount == buildsSigla + 1,
                "en la sala de Torneos, la foto de cada club en su punta (" + verdeIzq + " del rojo, " + violetaDer
                + " del azul) y se arma una vez");
        int blancos = 0;
        // Rows 23 to 45 and x from gx + 45 to gx + 89. Near-white pixels there show that the red
        // acronym sits beside its crest.
        for (int y = (int) 23.0; y < (int) 46.0; y++)
            for (int x = gx + (int) 45.080000000000005; x < gx + (int) 90.16000000000001; x++) {
                int c = conEscudos.getRGB(x, y);
                if ((c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) > 200 && (c & 0xFF) > 200) blancos++;
            }
        ok &= logResult(blancos > 30, "la sigla se corre al lado de la foto (" + blancos + " puntos blancos)");
        if (png != null)
            ImageIO.write(conEscudos.getSubimage(Math.max(0, gx - 20), 0, Math.min(W, 367), 102), "png",
                    new File(png.replace(".png", "") + "-torneo-escudos.png"));
        // Clearing both crests must bring the frame back to the crest-free baseline.
        r.redShield = null; r.blueShield = null;
        BufferedImage otraVez = renderAll.get();
        int distintos = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++)
            if (otraVez.getRGB(x, y) != sinEscudos.getRGB(x, y) && Math.abs(y - (int) 85.56) > 25) distintos++;
        ok &= logResult(distintos == 0,
                "sin los escudos (fuera de la sala de Torneos) queda como antes (" + distintos + " puntos distintos)");

        // ── el mando táctil: palo y X ──
        r.redTeamCode = null; r.blueTeamCode = null;
        // Back to the nanduti style with no acronyms before the touch controls are drawn.
        r.scoreboardStyle = "nanduti";
        BufferedImage hoja = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gh = hoja.createGraphics();
        r.render(gh, W, H, m, 0.0);
        // Before the overlay is drawn there is no control geometry, and a finger near where the
        // stick goes is refused.
        ok &= logResult(TouchOverlay.copyJoyState() == null && !TouchOverlay.onPointerDown(1, 168.0F, H - 175),
                "antes de dibujarlos no hay palo ni X: un dedo ahí no agarra nada");
        // Hit zones from earlier frames are cleared so that only this draw's zones are checked.
        ui.hitboxes.clear();
        TouchOverlay.clearDirty();
        ov.drawHud(gh, ui, W, H, true, false, true);
        TouchOverlay.clearJoy();
        gh.dispose();
        // palo: x, y, radio; X: x, y, radio
        float[] fs = TouchOverlay.copyJoyState();
        double escala = TouchOverlay.computeBaseScale(W, H);
        // Without geometry nothing below can be measured, so the run stops here with status 1.
        if (fs == null) {
            logResult(false, "dibujados con el palo, el palo y la X tienen que estar");
            System.out.println("MANDO: HAY ALGO MAL");
            System.exit(1);
            return;
        }
        // Expected stick centre (168·s, H − 175·s) with radius 98·s, and X centre x W − 167·s with
        // radius 134·s, where s is TouchOverlay.computeBaseScale(W, H). Each must be within one pixel; the
        // X's y is not checked.
        boolean medidas = Math.abs(fs[0] - escala * 168.0) < 1.0 && Math.abs(fs[1] - (H - escala * 175.0)) < 1.0
                && Math.abs(fs[2] - escala * 98.0) < 1.0 && Math.abs(fs[3] - (W - escala * 167.0)) < 1.0
                && Math.abs(fs[5] - escala * 134.0) < 1.0;
        String donde = " (palo en " + Math.round(fs[0]) + ", " + Math.round(fs[1]) + " de radio " + Math.round(fs[2])
                + "; X en " + Math.round(fs[3]) + ", " + Math.round(fs[4]) + " de radio " + Math.round(fs[5]) + ")";
        ok &= logResult(medidas,
                "el palo queda abajo a la izquierda y la X abajo a la derecha, con las medidas del dibujo" + donde);
        String[] zonas = {"tactil:ajustes", "tactil:camara", "tactil:mas", "tactil:menos", "tactil:escudo",
                "tactil:chat", "tactil:palo", "tactil:patear", "tactil:emoji"};
        StringBuilder mal = new StringBuilder();
        boolean pisados = false;
        // Every zone missing from hitboxes is listed by name.
        for (String z : zonas)
            if (!ui.hitboxes.containsKey(z)) mal.append(' ').append(z);
        // The pairwise check runs only when all nine zones exist, since get would return null
        // otherwise. Rectangles are {x, y, width, height}, and the strict comparisons let zones
        // that only share an edge pass.
        for (int i = 0; mal.length() == 0 && i < zonas.length; i++)
            for (int j = i + 1; j < zonas.length; j++) {
                int[] p = ui.hitboxes.get(zonas[i]), q = ui.hitboxes.get(zonas[j]);
                if (p[0] < q[0] + q[2] && q[0] < p[0] + p[2] && p[1] < q[1] + q[3] && q[1] < p[1] + p[3]) {
                    pisados = true;
                    mal.append(' ').append(zonas[i]).append('\u00d7').append(zonas[j]);
                }
            }
        ok &= logResult(mal.length() == 0 && !pisados,
                "están los nueve (AJUSTES, cámara, +, \u2212, escudo, chat, palo, X y el de los emojis) y ninguno se pisa con otro"
                + (mal.length() > 0 ? " \u2014 " + mal : ""));
        int[] menos = ui.hitboxes.get("tactil:menos");
        // The right edge of the minus button must lie left of tx, where the header starts.
        ok &= logResult(menos != null && menos[0] + menos[2] < tx,
                "la fila de arriba termina antes de donde empieza el encabezado ("
                + (menos == null ? "?" : String.valueOf(menos[0] + menos[2])) + " < " + tx + ")");
        // Samples 0.7 of the radius left of the stick centre to read its ring, and 0.7 of the
        // radius above the X centre to read its disc.
        int borde = hoja.getRGB(Math.round(fs[0] - fs[2] * 0.7F), Math.round(fs[1]));
        int pulgar = hoja.getRGB(Math.round(fs[0]), Math.round(fs[1]));
        int cruz = hoja.getRGB(Math.round(fs[3]), Math.round(fs[4]));
        int redondel = hoja.getRGB(Math.round(fs[3]), Math.round(fs[4] - fs[5] * 0.7F));
        ok &= logResult(isNearWhite(pulgar) && !isNearWhite(borde) && isNearWhite(cruz) && !isNearWhite(redondel),
                "el palo es oscuro con el pulgar blanco, y la X es blanca sobre su redondel oscuro");
        int[] chat = ui.hitboxes.get("tactil:chat");
        float px = fs[0], py = fs[1], pr = fs[2], qx = fs[3], qy = fs[4];
        // dirección (x, y) y lo que tiene que mandar el palo corrido hacia ella
        int[][] direcciones = {{1, 0, 8}, {1, 1, 10}, {0, 1, 2}, {-1, 1, 6},
                {-1, 0, 4}, {-1, -1, 5}, {0, -1, 1}, {1, -1, 9}};
        StringBuilder malDir = new StringBuilder();
        // Finger 1 pressed on the stick centre must be accepted and send no bits.
        boolean agarra = TouchOverlay.onPointerDown(1, px, py);
        boolean quieto = TouchOverlay.joyFlags() == 0;
        for (int[] d : direcciones) {
            double hypot = Math.hypot(d[0], d[1]);
            // The direction is normalised with hypot, so every move lands 0.8 of the radius from
            // the centre, diagonals included.
            TouchOverlay.onPointerMove(1, (float) (px + d[0] / hypot * pr * 0.8), (float) (py + d[1] / hypot * pr * 0.8));
            if (TouchOverlay.joyFlags() != d[2])
                malDir.append(' ').append(d[0]).append(',').append(d[1]).append('\u2192').append(TouchOverlay.joyFlags());
        }
        ok &= logResult(agarra && quieto && malDir.length() == 0,
                "el palo: apoyado al medio no manda nada, y corrido manda las ocho direcciones"
                + (malDir.length() > 0 ? " \u2014 mal:" + malDir : ""));
        // A move of 0.2 of the radius must stay inside the dead zone.
        TouchOverlay.onPointerMove(1, px + pr * 0.2F, py);
        boolean zonaMuerta = TouchOverlay.joyFlags() == 0;
        // Four radii right and 0.3 of a radius up must still send only right, 8, with no up bit.
        TouchOverlay.onPointerMove(1, px + pr * 4.0F, py - pr * 0.3F);
        boolean lejos = TouchOverlay.joyFlags() == 8;
        ok &= logResult(zonaMuerta && lejos,
                "apenas corrido no cuenta (la zona muerta), y con el dedo lejos del redondel sigue mandando para ese lado");
        // A second finger on the X adds the kick bit: 8 for right plus 16 gives 24.
        boolean patea = TouchOverlay.onPointerDown(2, qx, qy);
        boolean correPatea = TouchOverlay.joyFlags() == 24;
        // A third finger beside the X, a fourth on the stick, and a move by finger 3, which is not
        // down, must all be refused.
        boolean noRoba = !TouchOverlay.onPointerDown(3, qx + 10.0F, qy) && !TouchOverlay.onPointerDown(4, px, py)
                && !TouchOverlay.onPointerMove(3, px, py);
        boolean igual = TouchOverlay.joyFlags() == 24;
        ok &= logResult(patea && correPatea, "con otro dedo en la X se corre y se patea a la vez")
            & logResult(noRoba && igual, "un tercer dedo sobre un control que ya tiene el suyo no se lo roba ni cambia nada");
        // Releasing finger 1 drops the direction and leaves only the kick, 16.
        TouchOverlay.onPointerUp(1);
        boolean sigueX = TouchOverlay.joyFlags() == 16;
        TouchOverlay.onPointerUp(2);
        // Releasing finger 2 a second time, or finger 7 that was never down, must return false.
        boolean nada = TouchOverlay.joyFlags() == 0 && !TouchOverlay.onPointerUp(2) && !TouchOverlay.onPointerUp(7);
        // Finger 5 is refused at the chat button's centre, 6 pixels inside its bottom-right corner
        // and at the screen centre, and the bits stay 0.
        ok &= logResult(sigueX && nada,
                "levantar el dedo del palo no suelta la X, y al levantar el otro no queda nada apretado")
            & logResult(!TouchOverlay.onPointerDown(5, chat[0] + chat[2] / 2.0F, chat[1] + chat[3] / 2.0F)
                && !TouchOverlay.onPointerDown(5, chat[0] + chat[2] - 6, chat[1] + chat[3] - 6)
                && !TouchOverlay.onPointerDown(5, W / 2.0F, H / 2.0F) && TouchOverlay.joyFlags() == 0,
                "un dedo en la cancha, o en el botón del chat, no agarra ni el palo ni la X");
        // mirando de afuera: se dibuja sin el mando con los dos controles apretados
        TouchOverlay.onPointerDown(1, px + pr * 0.8F, py);
        TouchOverlay.onPointerDown(2, qx, qy);
        Graphics2D gd = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).createGraphics();
        ui.hitboxes.clear();
        TouchOverlay.clearDirty();
        ov.drawHud(gd, ui, W, H, false, false, false);
        TouchOverlay.clearJoy();
        gd.dispose();
        // After this draw the bits are 0, the geometry is gone and no touch is active. The
        // settings button is still a hit zone; the stick is not.
        ok &= logResult(TouchOverlay.joyFlags() == 0 && TouchOverlay.copyJoyState() == null
                && !TouchOverlay.isStickActive() && ui.hitboxes.containsKey("tactil:ajustes")
                && !ui.hitboxes.containsKey("tactil:palo"),
                "mirando de afuera van los botones y no el palo ni la X, y lo que se tenía apretado se suelta");
        // For the saved sheet the frame is drawn twice onto the same image: first with the
        // controls idle, then with finger 1 holding the stick 83·s right and 99·s up.
        if (png != null) {
            r.cameraMode = -1;
            Graphics2D gp = hoja.createGraphics();
            r.render(gp, W, H, m, 0.0);
            ui.hitboxes.clear();
            TouchOverlay.clearDirty();
            ov.drawHud(gp, ui, W, H, true, false, false);
            TouchOverlay.clearJoy();
            TouchOverlay.onPointerDown(1, px, py);
            float k = (float) escala;
            TouchOverlay.onPointerMove(1, px + k * 83.0F, py - k * 99.0F);
            r.render(gp, W, H, m, 0.0);
            ui.hitboxes.clear();
            TouchOverlay.clearDirty();
            ov.drawHud(gp, ui, W, H, true, false, true);
            TouchOverlay.clearJoy();
            gp.dispose();
            // resetTouch clears the static touch state left pressed for the picture.
            TouchOverlay.resetTouch();
            ImageIO.write(hoja, "png", new File(png));
            System.out.println("hoja: " + png + " (" + W + " \u00d7 " + H + ")");
        }
        // The final verdict; a failure exits with status 1.
        System.out.println(ok ? "MANDO BIEN" : "MANDO: HAY ALGO MAL");
        if (!ok) {
            System.exit(1);
        }
    }
    /*
     * Runs the engine without a window in two modes: an offline scenario that plays a short scripted
     * match and saves one rendered frame as a PNG, and a live session that joins a room as a guest and
     * reports on it for a fixed time. renderScenario builds a Match, advances it, then configures a
     * MatchRenderer from comma-separated options before drawing into a 1280×720 image. runSession
     * parses flags, joins through RemoteRoom, polls every 16 ms until a deadline or until it is
     * removed, and finishes by optionally saving a snapshot and a replay before exiting with a status
     * code.
     */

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
            ours.setInput(i % 12 == 0 ? 24 : 8);
            bot.setInput(i < 40 ? 5 : 0);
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
        if (rest.contains("dinamica")) r.cameraMode = -1;
        // Comprobar el modo liviano.
        if (rest.contains("liviano")) r.lightweight = true;
        // Comprobar el dibujo sin suavizado.
        if (rest.contains("sinsuavizar")) r.smoothing = false;
        // El encabezado, con el marcador 3-3 y 180 s de juego.
        if (rest.contains("encabezado")) {
            r.painter = new UiPainter();
            match.redScore = 3; match.blueScore = 3;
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
            overlay.requestedKey = showStadium;
            // The overlay is installed even when buildPitch returns null; the message only reports
            // whether the pitch could be built against the loaded field.
            System.out.println("cancha elegida «" + showStadium + "»: "
                + (overlay.buildPitch(showStadium, field) != null ? "armada"
                    : "NO se pudo armar (no es una cancha nuestra, o esa imagen no está)"));
            r.pitchRenderer = overlay;
        }
        // Comprobar otra pelota: "pelota=ruta.png" la dibuja con esa imagen.
        for (String arg : rest.split(","))
            if (arg.startsWith("pelota=")) {
                BallRenderer ball = new BallRenderer(null);
                // The image path is the text after "pelota="; each later "pelota=" item replaces
                // the previous drawer, and the image is set with a factor of 0.5.
                ball.setPreviewImage(ImageIO.read(new File(arg.substring("pelota=".length()))), 0.5);
                r.ballDrawer = ball;
            }
        // La hinchada: "hinchada=SetNombre" la prende con ese set de camisetas.
        for (String arg : rest.split(","))
            if (arg.startsWith("hinchada=")) {
                // Turning the crowd on sets a fixed step of 1/60, and clears the
                // footer so the crowd drawing is not labeled.
                r.stadium.disabled = false; r.stadium.fixedStepSeconds = 1 / 60.0;
                r.stadium.teamKey = arg.substring("hinchada=".length());
                r.statusLine   = "";
            }
        // Sin hinchada, el pie dice el nombre de la cancha y los pasos.
        if (r.stadium.teamKey == null || r.stadium.teamKey.isEmpty())
            r.statusLine = field.name + " \u00b7 " + steps + " pasos";

        // Con hinchada se dibujan unos cuadros antes de la foto, con una espera en el medio.
        if (!r.stadium.teamKey.isEmpty()) {
            for (int f = 0; f < 5; f++) r.render(g, buf.getWidth(), buf.getHeight(), match, 0);
            Thread.sleep(300);
            for (int f = 0; f < 10; f++) r.render(g, buf.getWidth(), buf.getHeight(), match, 0);
        }
        r.render(g, buf.getWidth(), buf.getHeight(), match, 0);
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
            + " · estado " + match.state + " · " + match.redScore + "-" + match.blueScore);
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
        r.uiListener = sound;
        // Options start at index 2; a flag that takes a value also advances i past it. A missing
        // final value reads as "", which makes Integer.parseInt throw for numeric flags, and
        // unknown flags are ignored.
        for (int i = 2; i < args.length; i++) {
            String k = args[i];
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (k) {
                case "--nick"     -> { r.clientName = v; i++; }
                case "--pais"     -> { r.clientTag = v; i++; }
                case "--clave"    -> { r.password = v; i++; }
                case "--segundos" -> { seconds = Integer.parseInt(v); i++; }
                case "--cartero"  -> { r.relayUrl = v; i++; }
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
            r.clientName = eN;
        }

        // Sin "--sin-llave" se entra firmando con la llave de identidad.
        if (!noId) r.signer = IdentityKey.loadDefault();

        // Routing the room's log lines to standard output keeps them interleaved with this
        // method's own reports.
        r.logSink = System.out::println;
        System.out.println("entrando a la sala " + room + " como «" + r.clientName + "»"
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
        while (System.nanoTime() < deadline && r.state == RemoteRoom.RoomState.ADENTRO) {
            Thread.sleep(16);
            // "--jugar": cada vuelta se manda una jugada.
            if (playMode) r.sendInputPacket(Action.ofIndex(botInput(r)));
            double secSinceStart = (System.nanoTime() - t0) / 1e9;
            // "--pausar N": a los N segundos se aprieta la P, y 1,5 s después otra vez.
            if (pauseAt >= 0 && (pausesDone == 0 && secSinceStart >= pauseAt
                              || pausesDone == 1 && secSinceStart >= pauseAt + 1.5)) {
                pausesDone++;
                RemoteRoom.Snapshot ps = r.snapshot();
                System.out.println("  aprieto la P (" + (pausesDone == 1 ? "pausa" : "sigue") + ") · "
                    + "la veo " + (ps != null && ps.room.match != null
                                   ? "con la pausa en " + ps.room.match.countdown : "sin partido"));
                r.sendPauseToggle();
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
                    + " · sumas " + r.checksumOkCount + " bien, " + r.checksumBadCount + " mal");
                // Lo que dijo la sala desde el último informe.
                for (String line : r.messagesSince(chatCursor)) System.out.println("      sala dice: " + line);
            }
        }
        // Survival is read once after the loop, and the snapshot, the summary message and the exit
        // code all depend on this value.
        boolean survived = (r.state == RemoteRoom.RoomState.ADENTRO);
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
            shot.localPlayer = r.localPlayerId;
            shot.statusLine = "la sala de verdad, dibujada por el motor · cuadro " + snap.frame;
            shot.render(g, photo.getWidth(), photo.getHeight(), snap.room, snap.fraction);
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
        System.out.println("SUMAS: " + r.checksumOkCount + " bien, " + r.checksumBadCount + " mal"
            + (r.errorMessage == null ? "" : " (sin copia: " + r.errorMessage + ")"));
        System.out.println(survived
            ? "ADENTRO " + seconds + " s: la sala avanzó " + frames + " cuadros ("
                  + String.format("%.1f", frames / (double) seconds) + " por segundo)"
            : "ME SACARON: " + r.exitReason);
        r.shutdown();
        // The exit status is 0 only when the session stayed inside and no bad sums were counted;
        // leaving the room or any bad sum gives 1.
        System.exit(survived && r.checksumBadCount == 0 ? 0 : 1);
    }
    /*
     * Runs the engine without a window. runHost opens a room as host from command-line options and
     * environment variables, then polls it about every 16 ms for a fixed number of seconds. During
     * that time it drives a scripted countdown, team fill, match start and kick, plus optional bot
     * input, and exits 0 only if the room stayed open with no desync. inspectSaved reads a saved
     * GameFrame, writes it back, compares bytes and checksums, then walks the pending actions stored
     * after it. ShotDrill steps and records a four-player local room, and botInput turns the current
     * view into a chase-the-ball input bitmask.
     */

    /** Crea una sala como host sin ventana, la tiene abierta unos segundos y reporta lo que pasó. */
    private static void runHost(String[] args) throws Exception {
        // Defaults before parsing are a host named "Host", an unlisted room and 30 seconds. A
        // value of -1 in startAt or kickAt means no start or kick is scheduled.
        RoomHost host = new RoomHost();
        host.clientName = "Host";
        host.roomName = "Sala del motor";
        host.listed = false;
        int seconds = 30;
        int startAt = -1;
        int kickAt = -1;
        boolean play = false;
        boolean red = false;
        boolean redSent = false;
        boolean lan = false;
        String greeting = null;
        String kickName = null;
        String startFlag = null;
        String stadiumFile = null;
        // Parsing starts at index 1, so args[0] is never read here. Options that take a value
        // consume the next argument by setting i = next. When such an option comes last its value
        // is the empty string, which --clave and --token turn into null and Integer.parseInt
        // rejects with NumberFormatException.
        for (int i = 1; i < args.length; i++) {
            String option = args[i];
            int next = i + 1;
            String value;
            if (next < args.length) {
                value = args[next];
            } else {
                value = "";
            }
            if ("--nombre".equals(option)) {
                host.roomName = value;
                i = next;
            } else if ("--nick".equals(option)) {
                host.clientName = value;
                i = next;
            } else if ("--pais".equals(option)) {
                host.clientTag = value;
                i = next;
            } else if ("--clave".equals(option)) {
                if (value.isEmpty()) {
                    value = null;
                }
                host.password2 = value;
                i = next;
            } else if ("--cupo".equals(option)) {
                host.maxPlayers = Integer.parseInt(value);
                i = next;
            } else if ("--segundos".equals(option)) {
                seconds = Integer.parseInt(value);
                i = next;
            } else if ("--arrancar".equals(option)) {
                startAt = Integer.parseInt(value);
                i = next;
            } else if ("--arrancar-cuando".equals(option)) {
                startFlag = value;
                i = next;
            } else if ("--decir".equals(option)) {
                greeting = value;
                i = next;
            } else if ("--cancha".equals(option)) {
                stadiumFile = value;
                i = next;
            } else if ("--origen".equals(option)) {
                if ("nada".equals(value)) {
                    value = null;
                }
                host.origin = value;
                i = next;
            } else if ("--token".equals(option)) {
                if (value.isEmpty()) {
                    value = null;
                }
                host.token = value;
                i = next;
            } else if ("--lista".equals(option)) {
                // --lista expects "lat,lon" and also marks the room as listed. For example
                // "-34.6,-58.4" gives latitude -34.6 and longitude -58.4. A value without a comma
                // throws ArrayIndexOutOfBoundsException at coords[1].
                String[] coords = value.split(",");
                host.listed = true;
                host.latitude = Double.parseDouble(coords[0]);
                host.longitude = Double.parseDouble(coords[1]);
                i = next;
            } else if ("--echar".equals(option)) {
                // --echar NICK SEGUNDO
                kickAt = Integer.parseInt(args[i += 2]);
                kickName = value;
            } else if ("--jugar".equals(option)) {
                play = true;
            } else if ("--rojo".equals(option)) {
                red = true;
            } else if ("--lan".equals(option)) {
                lan = true;
            }
        }
        // Non-empty MOTOR_NICK and MOTOR_SALA override both the defaults and --nick or --nombre,
        // because they are applied after parsing.
        String envNick;
        if ((envNick = System.getenv("MOTOR_NICK")) != null && !envNick.isEmpty()) {
            host.clientName = envNick;
        }
        String envRoom;
        if ((envRoom = System.getenv("MOTOR_SALA")) != null && !envRoom.isEmpty()) {
            host.roomName = envRoom;
        }
        // With --lan, LanPostman.start runs before the room is opened. Here the route is used only
        // to print its local and public addresses.
        if (lan) {
            LanSession.LanRoom route = LanSession.open(host);
            System.out.println("CARTERO LAN: " + route.info.addressFor("127.0.0.1") + " \u00b7 por la red se entra por " + route.address());
        }
        host.logSink = System.out::println;
        System.out.println("creando la sala \u00ab" + host.roomName + "\u00bb como \u00ab" + host.clientName + "\u00bb \u00b7 permiso en "
                + RoomConnection.tokenPageUrl());
        // After open(), the wait is bounded at 40 s. On failure the error is printed, the room is
        // closed and the process exits with status 1 before any stadium or loop work.
        host.openRoom();
        if (!host.awaitJoin(40000L)) {
            System.out.println("NO SE ABRI\u00d3: " + host.exitReason);
            host.shutdown();
            System.exit(1);
        }
        // The stadium file is decoded as UTF-8 JSON and applied only once the room is confirmed
        // open.
        if (stadiumFile != null) {
            host.sendStadium(Stadium.fromJson(new String(Files.readAllBytes(Paths.get(stadiumFile)), StandardCharsets.UTF_8)));
        }
        System.out.println("SALA ABIERTA: " + host.getRoomUrl());
        // end is an absolute nanoTime deadline. seconds * 1000000000L is computed as a long, so
        // large --segundos values don't overflow int. nextReport fires once a second, and begin is
        // the origin of elapsed, the script's clock in seconds.
        long end = System.nanoTime() + seconds * 1000000000L;
        long nextReport = System.nanoTime() + 1000000000L;
        long begin = System.nanoTime();
        int reported = 0;
        int countdownSent = 0;
        // The cursor is held in a one-element array starting at -1, and the same array is passed
        // to every messagesSince call.
        long[] messageCursor = new long[1];
        messageCursor[0] = -1L;
        boolean started = false;
        boolean greeted = false;
        boolean kicked = false;
        boolean desynced = false;
        boolean teamsFilled = false;
        // The loop ends at the deadline or as soon as the status leaves ADENTRO. Each scheduled
        // event fires on the first pass at or after its time, and its flag (greeted, redSent,
        // teamsFilled, started, kicked) keeps it to one firing.
        while (System.nanoTime() < end && host.state == RemoteRoom.RoomState.ADENTRO) {
            Thread.sleep(16L);
            double elapsed = (System.nanoTime() - begin) / 1E09;
            // Cuando aparece el archivo de aviso, el partido arranca en 4 s.
            if (startFlag != null && startAt < 0 && Files.exists(Paths.get(startFlag))) {
                // elapsed is truncated, so a flag first seen at 7.9 s gives startAt 11. The
                // startAt < 0 guard means an --arrancar value wins over the flag file.
                startAt = (int) elapsed + 4;
            }
            if (play) {
                // With --jugar, a freshly computed bot input is sent on every pass.
                host.sendInputPacket(Action.ofIndex(botInput(host)));
            }
            // The greeting is sent once, on the first pass that sees at least one guest.
            if (greeting != null && !greeted && host.peerCount() > 0) {
                greeted = true;
                host.sendChat(greeting);
            }
            // With --rojo, the host moves itself to red 3.6 s before the start. That is earlier
            // than the countdown (3 s) and the team fill (0.6 s), so it is already counted as red
            // when spectators are split.
            if (red && !redSent && startAt >= 0 && elapsed >= startAt - 3.6) {
                redSent = true;
                host.sendPlayerTeam(host.localPlayerId, Team.ROJO);
            }
            // Cuenta regresiva: hasta 7 avisos, uno cada 0,4 s desde 3 s antes del arranque.
            double countdownFrom;
            // The due count is (elapsed - countdownFrom) / 0.4, truncated. With startAt 10,
            // countdownFrom is 7: at 7.2 s nothing is due, and at 7.4 s one signal is due. Only
            // one signal goes out per pass, so a late loop catches up gradually. The seventh
            // signal is due at 9.8 s, just before the start.
            if (startAt >= 0 && !started && elapsed >= (countdownFrom = startAt - 3) && countdownSent < (int) ((elapsed - countdownFrom) / 0.4) && countdownSent < 7) {
                countdownSent++;
                host.signalCountdown();
            }
            // Justo antes de arrancar, reparte a los mirones entre rojo y azul.
            if (startAt >= 0 && !teamsFilled && elapsed >= startAt - 0.6) {
                teamsFilled = true;
                RemoteRoom.Snapshot view;
                // teamsFilled is already true at this point, so if no view exists yet the fill is
                // skipped for good.
                if ((view = host.snapshot()) != null) {
                    // Red and blue are counted first. Then each spectator goes to the side with
                    // fewer players, with red winning ties. For example, 1 red, 2 blue and two
                    // spectators: the first goes red (1 <= 2, now 2-2), the second also red (2 <=
                    // 2), ending 3 red and 2 blue.
                    int reds = 0;
                    int blues = 0;
                    for (Player player : view.room.players) {
                        Team team;
                        if ((team = player.team) == Team.ROJO) {
                            reds++;
                            continue;
                        }
                        if (team == Team.AZUL) {
                            blues++;
                        }
                    }
                    for (Player player : view.room.players) {
                        if (player.team == Team.ESPECTADOR) {
                            Team team;
                            if (reds <= blues) {
                                team = Team.ROJO;
                            } else {
                                team = Team.AZUL;
                            }
                            if (team == Team.ROJO) {
                                reds++;
                            } else {
                                blues++;
                            }
                            host.sendPlayerTeam(player.id, team);
                        }
                    }
                }
            }
            // The match starts once. Both the countdown and the fill check !started or their own
            // flag, so they stop acting after this.
            if (startAt >= 0 && !started && elapsed >= startAt) {
                started = true;
                host.sendStart();
            }
            // The kick is attempted once at kickAt. If several players share the nick, the last
            // one in the list is the target. If none matches, only a message is printed.
            if (kickAt >= 0 && !kicked && elapsed >= kickAt) {
                kicked = true;
                RemoteRoom.Snapshot view = host.snapshot();
                Player target = null;
                if (view != null) {
                    for (Player player : view.room.players) {
                        if (player.name.equals(kickName)) {
                            target = player;
                        }
                    }
                }
                String line;
                if (target == null) {
                    line = "  no est\u00e1 \u00ab" + kickName + "\u00bb para echarlo";
                } else {
                    line = "  echo a \u00ab" + target.name + "\u00bb (#" + target.id + ")";
                }
                System.out.println(line);
                if (target != null) {
                    host.sendKick(target.id, "prueba del motor", false);
                }
            }
            // desynced latches: a single desynced pass makes the run fail at exit even if it later
            // recovers.
            if (host.hasDetachedPlayer()) {
                desynced = true;
            }
            if (System.nanoTime() >= nextReport) {
                // nextReport advances by exactly one second from its previous value rather than
                // from now. reported counts reports, not true elapsed time.
                nextReport += 1000000000L;
                reported++;
                System.out.println("  " + reported + " s \u00b7 " + host.statusText() + " \u00b7 " + host.describePlayers());
                for (String message : host.messagesSince(messageCursor)) {
                    System.out.println("      sala dice: " + message);
                }
            }
        }
        // Drains messages that arrived after the last report before the final summary.
        for (String message : host.messagesSince(messageCursor)) {
            System.out.println("      sala dice: " + message);
        }
        boolean stillOpen = host.state == RemoteRoom.RoomState.ADENTRO;
        System.out.println("GENTE AL FINAL: " + host.describePlayers());
        System.out.println("DESPEGADOS: "
                + (desynced ? "S\u00cd, alguien dej\u00f3 de ver lo mismo que el host" : "ninguno"));
        String verdict;
        if (stillOpen) {
            verdict = "LA SALA ESTUVO ABIERTA " + seconds + " s \u00b7 " + host.statusText();
        } else {
            verdict = "LA SALA SE CAY\u00d3: " + host.exitReason;
        }
        System.out.println(verdict);
        host.shutdown();
        // Exit status is 0 only when the room was still open at the end and no desync was ever
        // seen.
        System.exit(stillOpen && !desynced ? 0 : 1);
    }
    /**
     * Entrada de un jugador automático que persigue la pelota: bits de dirección
     * hacia ella (8 derecha, 4 izquierda, 2 abajo, 1 arriba) y patada 10 ticks de cada 20.
     */
    private static int botInput(RemoteRoom link) {
        RemoteRoom.Snapshot view;
        GameFrame state;
        // Returns 0, meaning no input, when there is no view, no match, or the host has no player
        // or no disc yet.
        if ((view = link.snapshot()) != null && (state = view.room).match != null) {
            Player me;
            if ((me = state.findPlayer(link.localPlayerId)) != null && me.body != null) {
                Body ball = view.room.match.getBall();
                Body mine = me.body;
                int input = 0;
                // Each axis has a 4-unit dead zone: with the ball at x 100 and the player at 97,
                // no horizontal bit is set. The two horizontal bits exclude each other, as do the
                // two vertical ones. For example, the ball to the right and at smaller y gives 8 |
                // 1 = 9.
                if (ball.x > mine.x + 4.0) {
                    input = 8;
                } else if (ball.x < mine.x - 4.0) {
                    input = 4;
                }
                if (ball.y > mine.y + 4.0) {
                    input |= 2;
                } else if (ball.y < mine.y - 4.0) {
                    input |= 1;
                }
                // 0x10 is added on ticks 0-9 of every 20. Tick 45 (45 % 20 = 5) sets it, tick 55
                // (15) does not.
                if (view.frame % 20L < 10L) {
                    return input | 0x10;
                }
                return input;
            }
            return 0;
        }
        return 0;
    }
    /** Lee un estado guardado, lo vuelve a escribir y compara bytes, acciones pendientes y sumas. */
    private static void inspectSaved(String path) throws Exception {
        // GameFrame.read consumes a prefix of the file, and consumed records where the state ends.
        // Any bytes after it are read later as pending actions.
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        ByteReader reader = new ByteReader(bytes);
        GameFrame room = GameFrame.read(reader);
        int consumed = reader.position();
        BinaryWriter writer = new BinaryWriter(bytes.length);
        room.write(writer);
        byte[] rewritten;
        // Bytes are compared only when the rewrite has exactly consumed bytes. On a length
        // mismatch, same is false and firstDiff stays -1, so the result shows no byte offset.
        boolean same = (rewritten = writer.toByteArray()).length == consumed;
        int firstDiff = -1;
        // Setting same to false ends the loop, so firstDiff is the first differing byte.
        for (int i = 0; same && i < consumed; i++) {
            if (rewritten[i] != bytes[i]) {
                same = false;
                firstDiff = i;
            }
        }
        Stadium stadium = room.stadium;
        String matchText;
        if (room.match == null) {
            matchText = "sin partido";
        } else {
            matchText = "partido en curso";
        }
        System.out.println("sala \u00ab" + room.name + "\u00bb \u00b7 cancha \u00ab" + stadium.name + "\u00bb (" + stadium.vertexes.size() + " esquinas, " + room.stadium.segments.size()
                + " paredes, " + room.stadium.discs.size() + " discos, " + room.stadium.joints.size() + " uniones) \u00b7 " + room.players.size() + " jugadores \u00b7 " + matchText);
        for (Player player : room.players) {
            String adminText;
            if (player.admin) {
                adminText = " \u00b7 admin";
            } else {
                adminText = "";
            }
            System.out.println("   #" + player.id + " " + player.name + " \u00b7 " + String.valueOf(player.team) + adminText + " \u00b7 avatar " + player.avatar + " \u00b7 " + player.country);
        }
        System.out.println("l\u00edmites: " + room.scoreLimit + " goles, " + room.timeLimit + " min \u00b7 patadas " + room.kickMin + "/" + room.kickRate
                + "/" + room.kickBurst + " \u00b7 suma " + Integer.toHexString(room.checksum()));
        String comparison;
        if (same) {
            comparison = "IGUAL";
        } else {
            comparison = "DISTINTA" + (firstDiff >= 0 ? " (desde el byte " + firstDiff + ")" : "");
        }
        System.out.println("le\u00edda en " + consumed + " de " + bytes.length + " bytes \u00b7 vuelta a escribir: " + rewritten.length
                + " bytes \u00b7 " + comparison);
        int pending = 0;
        // Everything after the state is parsed as pending actions. Each has a header of long
        // frame, short step, int sender and long seq that is read and discarded before Action.read parses the action
        // itself.
        while (reader.remaining() > 0) {
            // Encabezado de cada acción pendiente, antes de la acción misma.
            reader.readInt();
            reader.readShort();
            reader.readInt();
            reader.readInt();
            Action action = Action.read(reader);
            pending++;
            System.out.println("   acci\u00f3n pendiente: tipo " + action.type);
        }
        System.out.println(pending + " acciones pendientes atr\u00e1s del estado \u00b7 sobran " + reader.remaining() + " bytes");
        // Exit status is 0 only if both the byte round trip and the copy's checksum match the
        // original.
        GameFrame copy = room.copy();
        String copyText;
        if (copy.checksum() == room.checksum()) {
            copyText = " (igual que la original)";
        } else {
            copyText = " (DISTINTA)";
        }
        System.out.println("la copia suma " + Integer.toHexString(copy.checksum()) + copyText);
        System.exit(same && copy.checksum() == room.checksum() ? 0 : 1);
    }
    /** Sala local de cuatro jugadores que corre sola, grabando cada paso, para probar tiros al arco. */
    private static final class ShotDrill {
        /**
         * The drill owns this room. Every step advances it and hands it to the recorder with the
         * fixed input.
         */
        final GameFrame room = new GameFrame();
        final GhostOverlayRenderer recorder;
        final int input;
        /**
         * Largest absolute x among the stadium's goals, or 0 if there are none. shoot places the
         * ball 120 units inside it.
         */
        final double goalX;
        /**
         * Incremented by the listener on every goal. shoot compares it with a saved value to
         * detect its shot scoring.
         */
        int goals;

        ShotDrill(Stadium stadium, GhostOverlayRenderer recorder, int input) {
            this.recorder = recorder;
            this.input = input;
            double farthest = 0.0;
            for (Goal goal : stadium.goals) {
                farthest = Math.max(farthest, Math.abs(goal.boundsLeft));
            }
            goalX = farthest;
            room.stadium = stadium;
            room.scoreLimit = 0;
            room.timeLimit = 0;
            String[] names = {"Vos", "Compa", "Rival", "Mir\u00f3n"};
            Team[] teams = {Team.ROJO, Team.ROJO, Team.AZUL, Team.ESPECTADOR};
            // Ids run 1 to 4 in list order (Vos 1, Compa 2, Rival 3, Mirón 4), because i indexes
            // names and teams before being pre-incremented into the id.
            int i = 0;
            while (i < 4) {
                Player player = new Player(names[i], teams[i]);
                player.id = ++i;
                room.players.add(player);
            }
            // The listener counts goals for shoot and forwards goals and kicks to the room, and
            // the recorder hears both. It is set before startMatch() so the first ticks
            // are covered.
            room.setListener(new Match.Listener() {
                @Override
                public void onGoal(Team team) {
                    goals++;
                    recorder.tryStartFor(team, input);
                }

                @Override
                public void onKick(Player player) {
                    recorder.setSource(player);
                }
            });
            room.startMatch();
        }

        void step() {
            // The room is recorded after it steps, giving one recorded frame per tick.
            room.step();
            recorder.captureFrame(room, input);
        }

        void shoot(int playTicks, int focusId, int side) {
            Match match = room.match;
            // Steps until state is 0, the kickoff wait, for at most 2000 ticks.
            for (int t = 0; t < 2000 && match.state != 0; t++) {
                step();
            }
            int played = 0;
            // Only ticks outside state 0 count toward playTicks, with at most 4000 passes in
            // total. Every player with a disc alternates input 1 and 2 each 45 ticks: t 0-44 gives
            // 1, t 45-89 gives 2.
            for (int t = 0; t < 4000 && played < playTicks; t++) {
                // Mientras espera el saque, un empujón mínimo a la pelota lo destraba.
                if (match.state == 0) {
                    match.getBall().vy = 0.01;
                } else {
                    played++;
                }
                for (Player player : room.players) {
                    if (player.body != null) {
                        player.input = t / 45 % 2 == 0 ? 1 : 2;
                    }
                }
                step();
            }
            // A focusId of 0 or below leaves the recorder's source unchanged.
            if (focusId > 0) {
                recorder.setSource(room.findPlayer(focusId));
            }
            Body ball = match.getBall();
            // The sign of side picks the goal, since it scales both position and speed. With goalX
            // 550 and side 1, the ball starts at x 430 moving +9 per tick. Stepping then stops at
            // the next goal or after 200 ticks.
            ball.x = side * (goalX - 120.0);
            ball.y = 30.0;
            ball.vx = side * 9;
            ball.vy = -1.2;
            int goalsBefore = goals;
            for (int t = 0; t < 200 && goals == goalsBefore; t++) {
                step();
            }
        }
    }
}
