/*
 * Console entry point that runs one check or tool without a window, chosen by the first argument
 * and the number of arguments that follow it. The photo check builds synthetic images with known
 * pixels and passes them through the ImageUtil resize, circle, cached-scale and EXIF-orientation
 * routines. It compares the results against the older clipToCircle and makeCircleMask crops and
 * prints one ok or MAL line per check, folding the results into a single flag. That flag becomes
 * the process exit code.
 */
package com.fenmenia.motor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Herramientas y pruebas por consola, sin ventana: la primera palabra de
 * los argumentos elige cuál se corre.
 */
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
        else if (args.length >= 1 && "crear".equals(args[0])) hostRoom(args);
        else if (args.length >= 2 && "estado".equals(args[0])) verifyFile(args[1]);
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

}
