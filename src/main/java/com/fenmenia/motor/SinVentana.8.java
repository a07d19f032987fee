/*
 * Runs scripted training scenarios against the match engine with no window and checks that the
 * bots behave as expected. Every scenario builds its own TrainingScreen or Match, picks a play,
 * sets flags, calls enterPhase, then steps with tick(0) until some condition holds. It then moves
 * discs or turns the ball and steps again while it counts the play's counters. Each result and its
 * message goes to logTrainingStatus, and the booleans are joined with a non-short-circuit &, so
 * every check runs and logs even after one fails. checkDribbleAndWall is the entry that chains the
 * other boolean checks; checkPassToTeammate instead returns a text describing how the pass ended.
 */
package com.fenmenia.motor;

/**
 * Only static methods, so no state is shared between scenarios: each one owns the screen or match
 * it creates.
 */
public final class SinVentana {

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
                Lineup lineup = boss4.currentPlay;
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
        private static boolean checkDribbleAndWall(Stadium stadium) {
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
                        if (Lineup.rebote(v, f)) {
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
                for (Routine r : Routine.routines) {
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
                                Lineup before = screen.currentPlay;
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
                        Lineup play = screen.currentPlay;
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
                        Lineup play = screen.currentPlay;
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
                ok = checkPlayFlow(stadium) & ok;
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
                                Lineup before = screen.currentPlay;
                                // Add up the counters of each play when it is replaced or the run ends.
                                for (int t = 0; t < 14400 && screen.shotsTaken < 5; t++) {
                                        screen.tick(0);
                                        Lineup now = screen.currentPlay;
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
                        Lineup l = boss2.currentPlay;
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
                        for (int k = 0; k < 14 && !Lineup.rebote(b, ball); k++) {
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
                Lineup li = pi.currentPlay;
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
                                Lineup l = boss3.currentPlay;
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

}
