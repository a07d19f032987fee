package com.fenmenia.motor;

/** Chequeos de SinVentana que quedan aparte, fuera del build, porque usan motores que el código no
 *  tiene; usan los ayudantes de SinVentana (logTrainingStatus, reportStadium, countDiffPixels,
 *  averageSaturation, colorMatchRatio).
 *  - Las tribunas dibujadas (la parte de "hinchada" después del sonido): un StadiumRenderer que arma
 *    la tribuna una vez, la guarda gris en pausa, cuenta lo que dibuja (buildCount, drawnCount,
 *    drawnSprites), hace la ola (startChant) y festeja los goles; su lugar era el final de
 *    SinVentana.checkStadium, antes del cartel de ESTADIO. */
final class SinVentanaAparte {
    static boolean tribunas(Stadium stadium, String savePath, boolean ok) throws Exception {
        int w = 1280;
        int h = 720;
        // Both scores start at zero before setup. Only state and countdown are changed later, and
        // always restored.
        Match match = new Match();
        match.redGoals = 0;
        match.blueGoals = 0;
        match.setup(stadium);
        MatchRenderer renderer = new MatchRenderer();
        renderer.field.modeMirror = false;
        // The stands are built synchronously so the next frames can be compared right away. The
        // background-thread section further down leaves this off on purpose.
        renderer.stadium.synchronous = true;
        renderer.stadium.fixedScale = 1.0 / 60.0;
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

        // `before` is a single frame's count. The peak over 300 frames after startChant must
        // exceed it by more than 40.
        int before = renderer.stadium.drawnCount;
        renderer.stadium.startChant();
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
        own.stadium.fixedScale = 1.0 / 60.0;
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
            live.stadium.fixedScale = 1.0 / 60.0;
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
            // After markDirty and a new stretch of state 2, goalCount must reach exactly 1 and
            // something must be drawn. The pitch is sampled every 15 frames (0, 15, … 135) and
            // must never differ from `before6`.
            live.stadium.markDirty();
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
        modes.stadium.fixedScale = 1.0 / 60.0;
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
        modes.stadium.fixedLevel = 0.0001;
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
        // fixedLevel goes back to −1.0 once this section is done.
        modes.stadium.fixedLevel = -1.0;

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
            // stand images. It is taken 160 frames after startChant.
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
            renderer.stadium.startChant();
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
        return ok;
    }

}
