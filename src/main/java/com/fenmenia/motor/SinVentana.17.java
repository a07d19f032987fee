/*
 * Runs matches without opening a window to probe the engine. Each routine builds its own Match
 * from a Stadium and sets limits and players before setup(). Some then place the ball or discs.
 * All call tick() in a loop and print what they find to standard output. Fields come through
 * loadField, which accepts a built-in name or a JSON file. Drawing goes through MatchRenderer into
 * off-screen BufferedImage frames, some of them written as PNG files with ImageIO. No state is
 * shared between the routines; each creates its own Match and renderer.
 */
package com.fenmenia.motor;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

public final class SinVentana {

    /**
     * Tira la pelota hacia el arco de más a la derecha, juega 120 pasos (dibujándolos si se pide)
     * y devuelve cómo quedó la pelota: x, y, vx, vy.
     */
    private static double[] shootAtRightGoal(Stadium stadium, boolean render, BiConsumer<Match, Integer> onStep) {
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
            renderer.focusIndex = -1;
            renderer.frameClock.step = 1.0 / 60.0;
        }
        for (int i = 0; i < 120; i++) {
            match.tick();
            // Every step is drawn at fraction 0.5 into the same 320×180 frame, overwriting the
            // previous one; the image is never returned.
            if (renderer != null) renderer.renderMatch(g, 320, 180, match, 0.5);
            // The callback receives the step index 0..119 after that step's tick and drawing.
            if (onStep != null) onStep.accept(match, i);
        }
        Body end = match.getBall();
        return new double[]{end.x, end.y, end.vx, end.vy};
    }

    /** Avanza la simulación los pasos pedidos desde un estado en JSON e imprime la pelota en cada paso. */
    private static void replayState(String fieldJsonFile, String stateJsonFile) throws Exception {
        Stadium stadium = loadField(fieldJsonFile);

        Map<String, Object> inputState = JsonParser.asMap(JsonParser.parse(readTextFile(stateJsonFile)));
        // The step count comes from "pasos" and defaults to 300. The cast truncates, so 12.9 runs
        // 12 steps, and zero or a negative count prints an empty list.
        int requestedSteps = (int) JsonParser.optNumber(inputState.get("pasos"), 300);

        Match match = new Match();
        match.goalLimit = 0;
        match.timeLimit = 0;
        match.setup(stadium);

        // Without "pelota" the ball stays where setup put it; each coordinate is overwritten only
        // when its key is present.
        Map<String, Object> ballState = JsonParser.asMap(inputState.get("pelota"));
        Body ball = match.getBall();
        if (ballState != null) {
            if (ballState.get("x") != null) ball.x = JsonParser.optNumber(ballState.get("x"), 0);
            if (ballState.get("y") != null) ball.y = JsonParser.optNumber(ballState.get("y"), 0);
            if (ballState.get("vx") != null) ball.vx = JsonParser.optNumber(ballState.get("vx"), 0);
            if (ballState.get("vy") != null) ball.vy = JsonParser.optNumber(ballState.get("vy"), 0);
        }

        // Discs are applied after the ball, so an entry whose index is the ball's body overrides
        // the "pelota" values. An entry without "i" selects body 0.
        List<Object> discs = JsonParser.asList(inputState.get("discos"));
        if (discs != null) {
            for (Object disc : discs) {
                Map<String, Object> m = JsonParser.asMap(disc);
                Body body = match.world.bodies.get((int) JsonParser.optNumber(m.get("i"), 0));  // el disco N es bodies[N].
                if (m.get("x") != null) body.x = JsonParser.optNumber(m.get("x"), 0);
                if (m.get("y") != null) body.y = JsonParser.optNumber(m.get("y"), 0);
                if (m.get("vx") != null) body.vx = JsonParser.optNumber(m.get("vx"), 0);
                if (m.get("vy") != null) body.vy = JsonParser.optNumber(m.get("vy"), 0);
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
        result.append("],\"goles\":[").append(match.blueGoals).append(',').append(match.redGoals)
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
                        camera.focusIndex = -1;  // la cámara de HaxBall
                        camera.labelGap = 160;
                        camera.banner = banner;
                        camera.renderMatch(g, frame.getWidth(), frame.getHeight(), match, 0);
                        if (hit != 0) Thread.sleep(450);
                        // The second render draws over the first in the same Graphics, so the
                        // saved image is the second pass; for the fixed-tick photos it happens 450
                        // ms later by the wall clock.
                        camera.renderMatch(g, frame.getWidth(), frame.getHeight(), match, 0);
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
            System.out.println("partido " + matchNo + " · terminó " + match.blueGoals + "-" + match.redGoals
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
                computedRun = countDiffPixels(before, after, 0);
            }
            match.countdown = 120;
            {
                BufferedImage before = renderFrame(match, 0.1, panAndZoom, false, null);
                BufferedImage after = renderFrame(match, 0.9, panAndZoom, false, null);
                computedPause = countDiffPixels(before, after, 0);
            }
            match.countdown = 60;
            {
                BufferedImage before = renderFrame(match, 0.1, panAndZoom, false, null);
                BufferedImage after = renderFrame(match, 0.9, panAndZoom, false, null);
                computedResume = countDiffPixels(before, after, 0);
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
            int parada = countDiffPixels(frozen, live, 64);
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
        if (zoomed) renderer.focusIndex = -1;
        BufferedImage frame = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        // With cropOut the same renderer draws twice, so the counters copied out reflect the
        // second pass; without it, one pass is drawn.
        for (int pass = 0; pass < (cropOut != null ? 2 : 1); pass++) {
            Graphics2D g = frame.createGraphics();
            renderer.renderMatch(g, frame.getWidth(), frame.getHeight(), match, fraction);
            g.dispose();
        }
        if (cropOut != null) {
            cropOut[0] = renderer.lastCropX;
            cropOut[1] = renderer.lastCropY;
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
        renderer.stadiumName = args[1];
        Match match = new Match();
        // The default board shows 180 s elapsed against a limit of 3; 'torneo' shows blue 3, red 1
        // and 452 s against a limit of 10.
        match.timeLimit = 3;
        match.elapsedTime = 180;
        if ("torneo".equals(args[1])) {
            match.blueGoals = 3;
            match.redGoals = 1;
            match.timeLimit = 10;
            match.elapsedTime = 452;
        }
        // Six extra units are added below the field height.
        int width = renderer.fieldWidth(), height = renderer.fieldHeight() + 6;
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
}
