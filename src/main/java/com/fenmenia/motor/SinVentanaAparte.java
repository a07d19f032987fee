package com.fenmenia.motor;

/** Chequeos de SinVentana que quedan aparte, fuera del build, porque usan un motor que el código no
 *  tiene; usan los ayudantes de SinVentana (logTrainingStatus y los demás).
 *  - Las jugadas del entrenamiento: un motor de jugadas por puestos (Routine.Lineup con slots,
 *    currentSlot() y sus contadores) que Routine.Lineup no tiene; su lugar en
 *    SinVentana.verifyPlays era el de defensaYAtaque. */
final class SinVentanaAparte {
    static boolean defensaYAtaque(Stadium stadium) {
        boolean ok = true;
        // La defensa: el pase tirado a un defensor lo corta; el bien dado llega.
        String lost = checkPassToTeammate(stadium, true);
        String made = checkPassToTeammate(stadium, false);
        ok &= logTrainingStatus(lost.startsWith("CORTADA:la cortó el defensor")
                        && made.startsWith("llegó"),
                "la defensa: el pase tirado a un defensor lo corta (" + lost
                        + "); el bien dado llega (" + made + ")");

        ok &= checkAttackingSkills(stadium);
        return ok;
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
         * Shoots the ball from its current spot towards a teammate (or, when
         * {@code boss} is false, towards the carried disc with the lane cleared)
         * and reports how the pass ended.
         */
        private static String checkPassToTeammate(Stadium stadium, boolean boss) {
                // The two null arguments and the integer are passed as every scenario here passes
                // them; each scenario uses its own integer (704 here, 820 and up below).
                TrainingScreen boss4 = new TrainingScreen(null, null, 704);
                // playIndex and finalJugada are set before enterPhase, like in every scenario
                // below.
                boss4.playIndex = 6;
                boss4.finalJugada = true;
                boss4.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                // currentPlay is read only after enterPhase, once the play exists.
                Routine.Lineup lineup = boss4.currentPlay;
                Body ball = boss4.match.getBall();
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
                if (boss) {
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
                // boss. If it does not, the method returns "salioMal dijo" plus the verdict
                // without running a tick.
                boolean salio = lineup.isReceiver(lineup.currentSlot());
                lineup.receiverFlag = salio;
                if (salio != boss) {
                        return "salioMal dijo " + salio;
                }

                // This runs at most 160 ticks and stops early once an outcome is set; the first
                // tick that leaves touches above zero ends the method.
                for (int i = 0; i < 160 && boss4.outcome == null; i++) {
                        boss4.tick(0);
                        if (lineup.touches > 0) {
                                return "llegó al compañero";
                        }
                }
                // With no touch and no outcome after the loop the result is "nada"; otherwise it
                // is the outcome joined to lastKickValue with a colon.
                TrainingScreen.Outcome oc4 = boss4.outcome;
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
                        Body boss = play.slots[1].disc;
                        // The 1e-9 floor keeps the division finite for a still ball. With vx 3 and
                        // vy 4, len is 5 and the defender sits 42 px ahead in x and 56 px in y.
                        double len = Math.max(1e-9, Math.hypot(ball.vx, ball.vy));
                        boss.x = ball.x + ball.vx / len * 70;
                        boss.y = ball.y + ball.vy / len * 70;
                        boss.vy = 0;
                        boss.vx = 0;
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
                                // at difficulty3 1.
                                if (m == 0) {
                                        screen.finalJugada = true;                                        
                                } else {
                                        screen.autoKeep = true;
                                        screen.difficulty3 = 1;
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
                        TrainingScreen boss2 = new TrainingScreen(null, null, 990 + i);
                        boss2.playIndex = 9;
                        boss2.finalJugada = true;
                        boss2.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                        Routine.Lineup l = boss2.currentPlay;
                        // This waits until the pass targets slot 2 and a locked slot index above
                        // zero exists. Runs that end or time out first are skipped without being
                        // counted.
                        for (int k = 0; k < 2400 && (l.passTarget != 2 || l.passLocked <= 0) && boss2.outcome == null; k++) {
                                boss2.tick(0);                                
                        }
                        if (l.passTarget != 2 || l.passLocked <= 0) {
                                continue;
                        }
                        Body ball = boss2.match.getBall();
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
                                last = (double[]) b.clone();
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
                        for (int k = 0; k < 120 && boss2.outcome == null && l.steals == avant; k++) {
                                boss2.tick(0);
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
                                TrainingScreen boss3 = new TrainingScreen(null, null, 1200 + i);
                                boss3.playIndex = 1;
                                boss3.autoKeep = true;
                                boss3.difficulty3 = dif;
                                boss3.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
                                Routine.Lineup l = boss3.currentPlay;
                                // Wait for the pass to the "PARED" slot.
                                for (int k = 0; k < 1800 && (l.currentSlot() == null
                            || !l.currentSlot().label.equals("PARED") || l.ballState != 1) && boss3.outcome == null; k++) {
                                        boss3.tick(0);                                        
                                }
                                // Runs that end or never start that pass are skipped and do not
                                // count towards any tally.
                                if (boss3.outcome != null || l.ballState != 1) {
                                        continue;
                                }
                                // Automatic keeping and inPlay are switched off only once the pass
                                // is already in flight.
                                boss3.autoKeep = false;
                                l.inPlay = false;
                                Body ball = boss3.match.getBall();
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
                                for (int k = 0; k < 720 && boss3.outcome == null
                                && !l.ballDeflected; k++) {
                                        boss3.tick(0);                                        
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
     * playIndex, finalJugada, autoKeep and difficulty3 before enterPhase, then calls tick(0) until a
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
            screen.difficulty3 = 2;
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
            screen.difficulty3 = 2;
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
     * its first two arguments and a fixed long, sets playIndex, finalJugada and sometimes difficulty3,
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
                    && lineup.ballStatus == 0
                    && "¡OLÉ!".equals(lineup.label)) : (lineup.ballStatus == 1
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
                view.difficulty3 = 0;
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
                view.difficulty3 = 0;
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
                // Seeds 870 to 873 are used, with difficulty3 alternating 1, 0, 1, 0.
                view.difficulty3 = trial % 2 == 0 ? 1 : 0;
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
}
