/*
 * Offscreen checks for screens and a goal replay, with no window. The render helpers draw a title
 * screen or splash scene into TYPE_INT_RGB images pre-filled with magenta, so any pixel left
 * magenta is one nothing painted. runReplayTest drives a Simulation and a Recorder through a table
 * of goal scenarios. It then swaps in a fake clock to check replay timing, overlay placement,
 * fade-out and drawing cost, and can write a PNG sheet of the overlay. Every check's result is
 * folded into one flag that sets the exit status, and the pixel helpers read each image's raster
 * array in place.
 */
package com.fenmenia.motor;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public final class SinVentana {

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
            graphics.setColor(new Color(0xFF00FF));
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
        graphics.setColor(new Color(0xFF00FF));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        renderInto(painter, title, width, height, height3D, scale, image);
        return image;
    }

    /**
     * Unscaled variant: hands renderWithPixels the image's live backing array and its size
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
        graphics.setColor(new Color(0xFF00FF));
        graphics.fillRect(0, 0, width, height);
        painter.endFrame();
        title.renderWithPixels(graphics, width, height, height3D,
                getPixels2(image), width, height);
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
    private static int[] getPixels2(BufferedImage image) {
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
        graphics.setColor(new Color(0xFF00FF));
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
        for (int pixel : getPixels2(image)) {
            if ((pixel & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }

    /** Cuantos pixeles de la región difieren entre dos imágenes. */
    private static int countDiffPixels2(
            BufferedImage a,
            BufferedImage b,
            int x,
            int y,
            int width,
            int height
    ) {
        // Both arrays are indexed with a's width, so b must have a's dimensions. The region is
        // clamped to a's bounds: x = -5 with width 20 checks columns 0 to 14 only.
        int[] pixelsA = getPixels2(a);
        int[] pixelsB = getPixels2(b);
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

        // Each scenario gets a fresh Recorder and Simulation. Column 1 goes to the Simulation
        // constructor, column 4 then 2 then 3 to playScenario, column 5 sets recorder.enabled, and
        // column 6 is the expected start count.
        for (Object[] scenario : scenarios) {
            Recorder recorder = new Recorder();
            recorder.enabled = (Boolean) scenario[5];
            Simulation simulation = new Simulation(stadium, recorder, (Integer) scenario[1]);
            simulation.playScenario((Integer) scenario[4], (Integer) scenario[2], (Integer) scenario[3]);

            // The replay should still be showing exactly when one start is expected.
            // simulation.events must be 1, or the check fails and the message says the match never
            // reached the goal.
            boolean pasa = (Integer) scenario[6] == 1;
            boolean resultado = simulation.events == 1
                    && recorder.startCount == (Integer) scenario[6]
                    && recorder.isPlaying() == pasa;
            ok &= logMigolCheck(resultado, scenario[0] + ": " + (pasa ? "sale" : "no sale")
                    + (simulation.events == 1 ? "" : " (¡el partido de la prueba no llegó al gol!)"));
        }

        // Con un reloj falso que la prueba adelanta a mano.
        Recorder recorder = new Recorder();
        // A one-element array lets the lambda read a value the test mutates. Recorder time starts
        // at 1e9 ns and advances only when the test assigns it.
        long[] fakeClock = new long[]{1_000_000_000L};
        recorder.clock = () -> fakeClock[0];
        Simulation simulation = new Simulation(stadium, recorder, 1);
        simulation.playScenario(400, 1, 1);
        long[] timing = recorder.snapshotTiming();
        // The snapshot must hold exactly 180 instants before the goal (timing[1] − timing[0]) and
        // 45 after it (timing[2] − timing[1]).
        ok &= logMigolCheck(timing[1] - timing[0] == 180 && timing[2] - timing[1] == 45,
                "muestra los " + (timing[1] - timing[0]) + " instantes de antes del gol (tres segundos) y "
                        + (timing[2] - timing[1]) + " de después");

        // Jumps 60 s in nanoseconds, well past any playback, before checking the replay has gone.
        fakeClock[0] += 60_000_000_000L;
        ok &= logMigolCheck(!recorder.isPlaying(), "pasado su tiempo ya no está a la vista");

        simulation.playScenario(70, 1, 1);
        timing = recorder.snapshotTiming();
        // A goal 70 steps after kickoff gives the second start. timing[0] == timing[4] means the
        // clip begins at the kickoff mark, so it holds fewer than 180 instants but at least 30.
        ok &= logMigolCheck(recorder.startCount == 2 && timing[0] == timing[4]
                        && timing[1] - timing[0] < 180 && timing[1] - timing[0] >= 30,
                "un gol al segundo de sacar: la repetición arranca en el saque ("
                        + (timing[1] - timing[0]) + " instantes), no muestra el festejo del gol anterior");

        fakeClock[0] += 60_000_000_000L;
        simulation.playScenario(1500, 1, 1);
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
        renderer.clickTargetId = HaxballAssets.create();
        renderer.focusIndex = -1;
        renderer.zoom = 1;
        BufferedImage base = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D baseGraphics = base.createGraphics();
        renderer.render(baseGraphics, frameWidth, frameHeight, simulation.world, 0.0);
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
        int overlayWidth = Recorder.overlayWidthFor(frameWidth);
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
            midiendo.setColor(new Color(0xFF00FF));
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
            int[] midePx = getPixels2(mide);
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < frameWidth; x++) {
                    if ((midePx[y * frameWidth + x] & 0xFFFFFF) == 0xFF00FF) {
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
            centroLibre &= (mide.getRGB(overlayX, overlayY) & 0xFFFFFF) == 0xFF00FF
                    && (mide.getRGB(overlayX + overlayWidth - 1,
                    overlayY + overlayHeight - 1) & 0xFFFFFF) == 0xFF00FF
                    && (mide.getRGB(overlayX + overlayWidth / 2, overlayY) & 0xFFFFFF) != 0xFF00FF;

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
        simulation.playScenario(300, 1, 1);
        boolean estabaPuesto = recorder.isPlaying();
        Graphics2D apagarGraphics = after.createGraphics();
        recorder.render(apagarGraphics, frameWidth, frameHeight, renderer, false);
        apagarGraphics.dispose();
        ok &= logMigolCheck(estabaPuesto && !recorder.isPlaying(),
                "si el partido se corta con la repetición a la vista, se va en el acto");

        // Cuánto cuesta dibujar el recuadro, cuadro por cuadro.
        fakeClock[0] += 60_000_000_000L;
        simulation.playScenario(300, 1, 1);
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
}
