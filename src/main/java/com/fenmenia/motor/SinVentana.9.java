/*
 * Drives headless training plays through TrainingScreen with fixed seeds and judges bot behaviour
 * by counting events that the play state records. Each scenario builds a new screen and sets
 * playIndex, finalJugada, autoKeep and difficulty3 before enterPhase, then calls tick(0) until a
 * tick cap or a shot count is reached. Some scenarios also move bodies between ticks to force a
 * situation. Counters are summed over seeds, compared with thresholds and handed to
 * logTrainingStatus with a message. The verdicts are joined with the non-short-circuit &, so
 * checkPassing always goes on to checkAngleClosing, which always goes on to checkBodyBlock.
 */
package com.fenmenia.motor;

/**
 * Holds only static checks, and each scenario creates its own screen or match, so no state is
 * carried between runs.
 */
public final class SinVentana {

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
            screen.difficulty3 = 2;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            // Stops after 240 * 60 ticks or once six shots have been taken, whichever comes first.
            for (int t = 0; t < 240 * 60 && screen.shotsTaken < 6; t++) {
                Field2.Lineup s = screen.currentPlay;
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
            Field2.Lineup s = screen.currentPlay;
            pressures += s.pressures;
            steals += s.steals;
            chases += s.chaseCount;
        }
        // Same setup with difficulty3 1 and a longer cap, collecting walls, supports, long passes,
        // goals and shots.
        int[] wallSizes = {2, 3, 4, 5, 8};
        for (int seed = 0; seed < wallSizes.length; seed++) {
            int size = wallSizes[seed];
            TrainingScreen screen = new TrainingScreen(null, null, size + 960);
            screen.playIndex = size;
            screen.finalJugada = false;
            screen.autoKeep = true;
            screen.difficulty3 = 1;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            for (int t = 0; t < 420 * 60 && screen.shotsTaken < 6; t++) {
                screen.tick(0);
            }
            Field2.Lineup s = screen.currentPlay;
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
            screen.difficulty3 = 2;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            Field2.Lineup s = screen.currentPlay;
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
            Field2.Lineup s = screen.currentPlay;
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
        Field2.Lineup s = screen.currentPlay;
        // The sides are set before any target is asked for, because the targets below are read
        // from this play state.
        s.actingSide = 1;
        s.atajaSide = 0;
        Field2.Event event = s.nearestEvent();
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
                Field2.Lineup s = screen.currentPlay;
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
            Field2.Lineup s = screen.currentPlay;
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
            Field2.Lineup s = screen.currentPlay;
            // Incremented for every seed, so it always ends at three.
            fresh++;
            // Exits on an outcome, on the first blockStopped, or after 6 * 60 ticks.
            for (int t = 0; t < 6 * 60 && screen.outcome == null && s.blockStopped == 0; t++) {
                screen.tick(0);
                Field2.Event event = s.nearestEvent();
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
        m.homeScore = 0;
        m.awayScore = 0;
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
            if (Field2.Lineup.simulateBounce(predicted, ball)) stubHit = true;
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
            Field2.Lineup s = screen.currentPlay;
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

}
