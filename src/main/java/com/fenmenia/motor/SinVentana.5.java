/*
 * Command-line checks for parts of the engine, each run without the usual window flow, plus small
 * image and JPEG helpers. The page test opens a local page in a hidden frame and ticks a checkbox
 * session until it finishes. The drawing test renders every icon onto a PNG sheet and checks each
 * one's shape alone. The LAN test listens for peers for some seconds, and the input test checks
 * gamepad direction bits, the default key maps and gamepad start-up. Each runner prints Spanish
 * status lines, and the page and input tests always end the process with exit code 0 on success
 * and 1 on failure.
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class SinVentana {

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
     * The URL comes from args[1] or TestPages.defaultUrl(); a URL that LocalUrls rejects ends the
     * process with code 1 before any window is made.
     */
    private static void runPageTest(String[] args) throws Exception {
        String url;
        if (args.length > 1) {
            url = args[1];
        } else {
            url = TestPages.defaultUrl();
        }
        if (!LocalUrls.isLocal(url)) {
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
        CheckboxSession session = CheckboxSession.open(url, frame, canvas, UiPainter.flatBackground, true, System.out::println);
        CheckboxSession.State last = null;
        // Ticks about every 50 ms and prints the state only when it changes by reference; there is
        // no timeout, so the loop ends only when the session reports it is finished.
        while (!session.isFinished()) {
            session.tick(16 * 10, 16 * 8 + 9);
            if (session.state != last) {
                last = session.state;
                System.out.println("ESTADO: " + last);
            }
            Thread.sleep(50);
        }

        System.out.println("ESTADO: " + session.state);
        if (session.state == CheckboxSession.State.LISTA) {
            System.out.println("TOKEN: " + session.token);
        } else {
            System.out.println("POR QUÉ: " + session.error);
        }
        System.out.println("CERRADA");
        System.exit(session.state == CheckboxSession.State.LISTA ? 0 : 1);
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
        LanScanner lan = LanScanner.open();
        // Each run of the printer reads lan.peers() afresh; installing it as onChange before
        // sleeping prints every change during the wait, and the last run prints the final list.
        Runnable[] show = new Runnable[1];
        show[0] = () -> {
            StringBuilder line = new StringBuilder("LAN: " + lan.peers().size());
            for (LanScanner.Peer p : lan.peers()) {
                line.append(" · ").append(p.name).append(" «").append(p.label).append("» ")
                        .append(p.count).append('/').append(p.capacity)
                        .append(p.passworded ? " clave " : " ").append(p.status());
            }
            System.out.println(line);
        };
        lan.onChange = show[0];
        // The 1000L makes the multiplication long, so large second counts don't overflow int.
        Thread.sleep(seconds * 1000L);
        if (lan.error != null) {
            System.out.println("LAN PROBLEMA: " + lan.error);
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
}
