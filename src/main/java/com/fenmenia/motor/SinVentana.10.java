/*
 * Runs a scripted self-check of the JUGADA training mode against the given Stadium and returns
 * whether every scenario behaved as expected. Each scenario builds a TrainingScreen with null for
 * its first two arguments and a fixed long, sets playIndex, finalJugada and sometimes difficulty3,
 * and only then calls enterPhase. It then reads currentPlay and the ball, drives the play with
 * tick(0), and re-pins chosen bodies between ticks. Each verdict goes to logTrainingStatus
 * together with a Spanish description built from the observed values, and the verdicts are folded
 * into one boolean.
 */
package com.fenmenia.motor;

public final class SinVentana {

    private static boolean verifyPassScenarios(Stadium stadium) {
        // The four withinReach probes share their first six coordinates and the radius 40 and
        // differ only in the probe point. The points (150,-400) and (150,-270) must come back
        // true, while (150,-150) and (-120,-300) must come back false.
        boolean inRebound = ((Field2.Lineup) null).withinReach(0.0, -300.0,
                150.0, -590.0, 300.0, -300.0, 150.0, -400.0, 40.0);
        boolean ok = ((Field2.Lineup) null).withinReach(0.0, -300.0,
                150.0, -590.0, 300.0, -300.0, 150.0, -270.0, 40.0);
        boolean reachableByDefender = ((Field2.Lineup) null).withinReach(0.0, -300.0,
                150.0, -590.0, 300.0, -300.0, 150.0, -150.0, 40.0);
        boolean reachableByInterior = ((Field2.Lineup) null).withinReach(0.0, -300.0,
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
            Field2.Lineup lineup = view.currentPlay;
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
            Body target = lineup.players[Field2.slotOf(10)].body;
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
            Field2.Lineup lineup = view.currentPlay;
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
            Field2.Lineup lineup = view.currentPlay;
            Body ball = view.match.getBall();
            Body target = lineup.players[Field2.slotOf(5)].body;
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
                Field2.Lineup lineup = view.currentPlay;
                // Starting at step 1, chooseAction gives the next action. The ball is placed at
                // rest, touching the right side of that action's target player.
                lineup.passCount = 1;
                lineup.scoreFlag = 0;
                Field2.Action step = lineup.chooseAction();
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
                Field2.Lineup lineup = view.currentPlay;
                Body ball = view.match.getBall();
                Body target = lineup.players[Field2.slotOf(7)].body;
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
                Field2.Lineup lineup = view.currentPlay;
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
