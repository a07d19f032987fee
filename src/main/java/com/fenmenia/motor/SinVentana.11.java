/*
 * Runs headless checks of the training screens. Each check builds a TrainingScreen with null UI
 * and owner arguments and its own fixed long value, then drives it only through repeated tick
 * calls and reads its public counters and outcome. Each result goes through logTrainingStatus and
 * is folded into a running flag with &=, so one failing check makes the method return false but
 * every later check still runs and logs. verifyPlays covers the routines, the defence, the menu
 * hitboxes and the thumbnails, verifyShootingRoles covers shooter and keeper per kick kind, and
 * verifyShotZone covers the circuit shot zone.
 */
package com.fenmenia.motor;

public final class SinVentana {

    private static boolean verifyPlays(String outPath) throws Exception {
        boolean ok = true;
        // Every routine in this method runs on the same stadium, parsed once from the bundled
        // JSON, so all of them see identical geometry.
        Stadium stadium = Stadium.fromJson(Ventana.loadStadiumJson("nanduti-futsal-x7"));
        // These totals build up over all routines and feed the combined 75% check after the loop.
        int totalGoals = 0, totalShots = 0, totalCuts = 0;
        for (Routine routine : Routine.all) {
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
            ok &= logTrainingStatus(worked, "J" + routine.id + " " + routine.title
                    + " mirando: " + mirar.goals + " goles en " + mirar.shotsTaken
                    + " (cortadas " + mirar.botGoals + ", "
                    + String.format("%.1f", simTicks / 60.0 / Math.max(1, mirar.shotsTaken + mirar.botGoals))
                    + " s cada una)");

            // Jugando: un bot en tu lugar (fácil); la jugada no puede acabarse por tiempo.
            final TrainingScreen play = new TrainingScreen(null, null, 600L + routine.id);
            play.playIndex = routine.id;
            // autoKeep together with difficulty3 = 0 is the easy setup that the log line calls a
            // bot in your place.
            play.autoKeep = true;
            play.difficulty3 = 0;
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
            String finalKey = play.finishStation(TrainingScreen.Mode.JUGADA);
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
        sitter.difficulty3 = 2;
        sitter.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
        // The loop allows at most 720 ticks and stops on the first outcome, so only the first way
        // the play ends is judged.
        for (int i = 0; i < 60 * 12 && sitter.outcome == null; i++) sitter.tick(0);
        ok &= logTrainingStatus(sitter.outcome == TrainingScreen.Outcome.ROBADA
                        && "¡TE LA ROBARON!".equals(sitter.getStatusMessage()),
                "en difícil, quieto con la pelota: la defensa te presiona y te la roba ("
                        + sitter.outcome + ")");
        // This is the same idle setup as the hard case except for difficulty3 = 0, so only the
        // difficulty explains a different outcome.
        TrainingScreen easySit = new TrainingScreen(null, null, 703L);
        easySit.playIndex = 1;
        easySit.difficulty3 = 0;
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
            SettingsStore settings = new SettingsStore(true);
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
            court.ui = ui;
            court.hoverIndex = -1;
            // The renderer's active index is tied to the training goalkeeper's id.
            court.activeIndex = study.goalkeeper.id;
            court.showOverlay = true;
            // Events the renderer reports are forwarded to the screen's recordEvent.
            court.recorder = thrown -> study.recordEvent(thrown);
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
            for (Routine routine : Routine.all) {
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
        Stadium stadium = Stadium.fromJson(Ventana.loadStadiumJson("nanduti-futsal-x3"));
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
                String finished = screen.finishStation(role);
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
        boolean fixedWorks = "tirador".equals(fixed.finishStation(TrainingScreen.Mode.TIRADOR))
                && "arquero".equals(fixed.finishStation(TrainingScreen.Mode.ARQUERO))
                && fixed.activePlayer == null;
        ok &= logTrainingStatus(fixedWorks,
                "pelota quieta conserva su récord de siempre (tirador / arquero)"
                        + " y no lleva compañero");
        // Mano a mano: una pelota que entra sin patearla no vale.
        TrainingScreen moving = new TrainingScreen(null, null, 334L);
        moving.kickKind = 3;
        moving.enterPhase(TrainingScreen.Mode.TIRADOR, stadium);
        // The extra disc is placed and set moving without any kick, so reaching the goal within 30
        // ticks must be refused.
        Body loose = moving.match.newDisc();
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
        shots.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(CircuitMap.forId(1).toJson()));
        // The player is first moved to -850, 0 for one tick before the shots are placed.
        shots.setPosition(-850, 0);
        shots.tick(0);
        // La zona de tiro del arco grande: la pateada desde adentro cuenta, desde
        // afuera no.
        double[][] spots = {{700, 180}, {400, 0}};
        boolean[] scores = new boolean[2];
        for (int i = 0; i < spots.length; i++) {
            shots.setPosition(spots[i][0], spots[i][1]);
            // Before each shot the ball is set 21 units to the player's left on the same y, with
            // zero velocity.
            shots.goalkeeper.ball.x = spots[i][0] - 21.0;
            shots.goalkeeper.ball.y = spots[i][1];
            shots.goalkeeper.ball.vx = shots.goalkeeper.ball.vy = 0;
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
        Body loose = shots.match.newDisc();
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
        for (CircuitMap map : CircuitMap.CIRCUITS) {
            for (CircuitMap.Station s : map.stations) {
                // Every station of every circuit must have a negative side and a shooter x greater
                // than its rectangle's x.
                allShootBack &= s.side < 0 && s.shooterX > s.rectX;
            }
        }
        ok &= logTrainingStatus(allShootBack, "las estaciones de los once circuitos tiran"
                + " para el mismo lado: los arcos arriba y el lanzador abajo a la derecha");
        return ok;
    }

}
