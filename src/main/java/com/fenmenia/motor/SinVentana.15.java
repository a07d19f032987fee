package com.fenmenia.motor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Pruebas que corren sin abrir ninguna ventana.
 */
public final class SinVentana {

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
                boolean magenta = (still.getRGB(x, y) & 0xFFFFFF) == 0xFF00FF;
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
            r.resetDrag();
            r.onDrag(0, 0, 12);
            r.onDrag(axis == 0 ? 2.4 : 0, axis == 1 ? 2.4 : 0, 12);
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
        r.onDrag(500, 300, 12);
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
                r.onDrag(i * 0.3, 0, 6);
                r.draw(gb, (i * 0.3) % 4, 0, 6, false);
            }
            long t1 = System.nanoTime();
            for (int i = 0; i < frames; i++) {
                r.onDrag(i * 0.3, 0, 6);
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
            r.resetDrag();
            r.onDrag(0, 0, 12);
            r.onDrag(10, 6, 12);
            c.drawImage(draw.apply(false), size, 0, null);
            r.onDrag(20, 18, 12);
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
            mr.phase = -1;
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
        r.phase = -1;
        // Every render advances the ropes by this fixed step, which is why the loops below count
        // renders to measure time.
        r.ropes.fixedStep = 1 / 60.0;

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
        r.phase = -2;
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

}
