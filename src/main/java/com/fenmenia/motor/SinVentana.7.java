/*
 * Runs the training mode headless as a self-check and exits with status 1 if any check fails.
 * runTrainingCheck drives TrainingScreen instances step by step with fixed input flags: shooter
 * and keeper rounds, AI against AI, touch rules, extrapolation and feints. It then calls the other
 * verify methods and paints the real screens onto in-memory images. Each check goes through
 * logTrainingStatus and is folded into one ok flag. The private helpers move the player through
 * circuit spots, gates, cones and stations with the same screen physics, calling moveTo and then
 * step so each placement takes effect.
 */
package com.fenmenia.motor;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Todo sin ventanas: verificar el entrenamiento solo (tiros, atajadas, jugadas, circuitos)
 * y, si le ponés destino, la hoja de bocetos (menú, tirador, circuito y su mapa).
 *
 * Sale con código 1 si algo no anda.
 */
public final class SinVentana {

    /**
     * Verifica el entrenamiento sin mostrar nada y, si outPath no es null, guarda ahí la hoja
     * con el menú, el tirador, el circuito y el mapa del circuito.
     */
    private static void runTrainingCheck(String outPath) throws Exception {
        // Every later check is written as check && ok, so the check runs and logs before ok is
        // read; one failure never stops the others from running.
        boolean ok = true;
        // With the system property entreno.solo set to jugadas, only verifyPlays runs and the
        // process exits right there with 0 or 1.
        if ("jugadas".equals(System.getProperty("entreno.solo"))) {
            ok = verifyPlays(outPath);
            System.out.println(ok ? "OK: las jugadas del entrenamiento andan."
                    : "FALLÓ algo de las jugadas.");
            System.exit(ok ? 0 : 1);
        }

        // Las rondas de tiros tienen tiempo: sin patear, las 12 se terminan solas; con el
        // arquero quieto, la IA patea y hace gol.
        Stadium cancha = Stadium.fromJson(Ventana.stadiumSource("nanduti-futsal-x3"));
        // The first two arguments are null and only step is called on these screens, so none of
        // them paints anything.
        TrainingScreen solo = new TrainingScreen(null, null, 5);
        solo.start(TrainingScreen.Mode.TIRADOR, cancha);
        // The loop is capped at 60 * 180 = 10800 steps, three minutes if one step is a sixtieth of
        // a second, as the seconds figure at 48 assumes.
        for (int f = 0; f < 60 * 180 && solo.shots < 12; f++) {
            solo.step(0);
        }
        // wide == shots requires every one of the idle rounds to be counted as wide, with no goal
        // and no save.
        ok = logTrainingStatus(solo.shots >= 12 && solo.wide == solo.shots,
                "ser tirador sin patear: las rondas se terminan solas por el tiempo (" + solo.shots + " de 12)") && ok;
        TrainingScreen gk = new TrainingScreen(null, null, 6);
        gk.start(TrainingScreen.Mode.ARQUERO, cancha);
        // gkFrames is declared outside the loop so its final count can give the seconds per shot,
        // e.g. 9600 steps over 40 shots is 9600 / 60 / 40 = 4.0 s.
        int gkFrames;
        for (gkFrames = 0; gkFrames < 60 * 600 && gk.shots < 40; gkFrames++) {
            gk.step(0);
        }
        ok = logTrainingStatus(gk.shots >= 40 && gk.goals >= 30,
                "gkear quieto: la IA patea y hace gol (" + gk.goals + " de " + gk.shots + ", "
                        + String.format("%.1f", gkFrames / 60.0 / Math.max(1, gk.shots))
                        + " s por tiro)") && ok;
        // IA contra IA en las tres dificultades.
        int[] s6 = new int[3];
        // maxV and r gather data over all three difficulty runs and are only judged after the
        // loop, at 86 and 89.
        double maxV = 0;
        boolean r = false;
        for (int d = 0; d < 3; d++) {
            // Each difficulty gets its own screen and a different third argument, d + 40, and is
            // capped at 150 shots or 108000 steps.
            TrainingScreen sh = new TrainingScreen(null, null, d + 40);
            sh.difficulty = d;
            sh.shooterMode = 1;
            sh.fastMode = true;
            sh.start(TrainingScreen.Mode.TIRADOR, cancha);
            for (int f = 0; f < 60 * 1800 && sh.shots < 150; f++) {
                sh.step(0);
                // The shooter body is read again after every step, and the measurements below are
                // taken only while the screen reports the play as live.
                Body cuerpoTirador = sh.opponent.body;
                if (sh.isLive()) {
                    double alPie = Math.hypot(sh.match.getBall().x - cuerpoTirador.x,
                            sh.match.getBall().y - cuerpoTirador.y);
                    // Speed is sampled only while the ball is more than 60 units from the shooter,
                    // so moments at the ball do not count toward maxV.
                    if (alPie > 60) {
                        maxV = Math.max(maxV, Math.hypot(cuerpoTirador.vx, cuerpoTirador.vy));
                    }
                    // Phase 3 is what the check at 89 treats as the match ending, so seeing it
                    // even once fails that check.
                    if (sh.match.phase == 3) {
                        r = true;
                    }
                }
            }
            // Saves are stored per difficulty so the next check can compare them; easy, normal,
            // hard must be strictly increasing.
            int at = sh.saves;
            s6[d] = at;
            ok = logTrainingStatus(sh.shots >= 150 && sh.goals > 0 && at > 0,
                    "IA contra IA, arquero " + TrainingScreen.levelNames[d] + ": " + sh.goals + " goles, " + at
                            + " atajadas y " + sh.wide + " afuera en " + sh.shots + " tiros") && ok;
        }
        // La dificultad se tiene que notar: las atajadas crecen de fácil a difícil.
        ok = logTrainingStatus(s6[2] > s6[1] && s6[1] > s6[0],
                "la dificultad se nota: el arquero ataja " + s6[0] + " / " + s6[1] + " / " + s6[2]) && ok;
        // La IA no corre más rápido que la velocidad límite de una persona en esta física.
        PlayerPhysics physics = cancha.physics;
        // a / (1 - damping) is the steady speed where a speed updated as v * damping +
        // acceleration stops changing; 0.02 is slack, taken back out for the printed figure.
        double vMaxPersona = physics.acceleration / (1.0 - physics.damping) + 0.02;
        ok = logTrainingStatus(maxV <= vMaxPersona,
                String.format("la IA corre como una persona: hasta %.2f (una persona llega a %.2f)", maxV,
                        vMaxPersona - 0.02)) && ok;
        ok = logTrainingStatus(!r,
                "el partido no se termina nunca (sin límite de tiempo ni de goles)") && ok;
        // De un toque: llevar la pelota sin patear pierde el tiro.
        TrainingScreen runn = new TrainingScreen(null, null, 11);
        runn.start(TrainingScreen.Mode.TIRADOR, cancha);
        // The player is steered with diffFlags toward the ball for up to 480 steps; the pass
        // condition is ARRASTRE with no goal.
        for (int f = 0; f < 60 * 8 && runn.result == null; f++) {
            runn.step(diffFlags(runn.player.body, runn.match.getBall()));
        }
        ok = logTrainingStatus(runn.result == TrainingScreen.Outcome.ARRASTRE && runn.goals == 0,
                "de un toque: si la llevás sin patear, perdés el tiro (" + runn.result + ")") && ok;
        // Un roce corto, en cambio, no es llevarla.
        TrainingScreen touch = new TrainingScreen(null, null, 11);
        touch.start(TrainingScreen.Mode.TIRADOR, cancha);
        // pisadaEn holds the first step of contact, which counts as centres within the two radii
        // plus 1.5; -1 means no contact yet.
        int pisadaEn = -1;
        for (int f = 0; f < 60 * 4 && touch.result == null; f++) {
            Body bo = touch.match.getBall();
            Body ar = touch.player.body;
            double al = Math.hypot(bo.x - ar.x, bo.y - ar.y);
            if (al <= bo.radius + ar.radius + 1.5 && pisadaEn < 0) {
                pisadaEn = f;
            }
            // Steering stops from the fifth step after contact, e.g. contact at 40 means the loop
            // ends at 45, so the touch stays short.
            if (pisadaEn >= 0 && f - pisadaEn > 4) {
                break;
            }
            touch.step(diffFlags(ar, bo));
        }
        // Up to 60 idle steps let any result settle; the check needs no result and a dribble of 1
        // to 18 steps.
        for (int f = 0; f < 60 && touch.result == null; f++) {
            touch.step(0);
        }
        ok = logTrainingStatus(pisadaEn >= 0 && touch.result == null && touch.dribbleSteps > 0
                        && touch.dribbleSteps <= 18,
                "de un toque: un roce corto no pierde el tiro (llevada " + touch.dribbleSteps + " pasos, "
                        + touch.result + ")") && ok;
        // Patearla dos veces no es dos toques: es un doble toque (falta).
        TrainingScreen dbl = new TrainingScreen(null, null, 12);
        dbl.start(TrainingScreen.Mode.TIRADOR, cancha);
        boolean pateada = false;
        // The run has three states: steer and kick until the ball speed exceeds 1, one idle step,
        // then push the player back onto the ball and kick again.
        boolean quieto = false;
        for (int f = 0; f < 60 * 8 && dbl.result == null; f++) {
            Body bo = dbl.match.getBall();
            Body ar = dbl.player.body;
            double al = Math.hypot(bo.x - ar.x, bo.y - ar.y);
            if (!pateada) {
                int flags = diffFlags(ar, bo);
                // Bit 0x10 is added to the steering flags only within 15 units of contact, so the
                // first kick happens close to the ball.
                if (al < bo.radius + ar.radius + 15.0) {
                    flags |= 0x10;
                }
                dbl.step(flags);
                if (Math.hypot(bo.vx, bo.vy) > 1) {
                    pateada = true;
                }
            } else if (!quieto) {
                dbl.step(0);
                quieto = true;
            } else if (al > bo.radius + ar.radius + 10) {
                // Se pone al jugador pegado a la pelota, del lado de donde viene, y patea otra vez.
                double ux = (bo.x - ar.x) / al;
                double uy = (bo.y - ar.y) / al;
                ar.x = bo.x - ux * (bo.radius + ar.radius + 1);
                ar.y = bo.y - uy * (bo.radius + ar.radius + 1);
                // 16 is the same 0x10 bit set at 134, sent alone; the second kick must make the
                // result DOBLE.
                dbl.step(16);
            } else {
                dbl.step(0);
            }
        }
        ok = logTrainingStatus(pateada && dbl.result == TrainingScreen.Outcome.DOBLE,
                "de un toque: patearla dos veces es doble toque (" + dbl.result + ")") && ok;
        // El extrapolation solo cambia lo que se dibuja, no el partido.
        TrainingScreen real = new TrainingScreen(null, null, 21);
        TrainingScreen inter = new TrainingScreen(null, null, 21);
        // The three screens are built and started identically and stepped in lockstep; only the
        // extrapolation setting differs.
        TrainingScreen vuelta = new TrainingScreen(null, null, 21);
        TrainingScreen.Mode agk = TrainingScreen.Mode.ARQUERO;
        real.start(agk, cancha);
        inter.start(agk, cancha);
        vuelta.start(agk, cancha);
        inter.setExtrapolation(180);
        vuelta.setExtrapolation(-100);
        // pasadas is a ring of the last 64 real ball positions, indexed by f & 63; e.g. at f = 70
        // the slot is 6, and six steps back is (64 & 63) = 0.
        double[][] pasadas = new double[64][];
        int centradas = 0;
        int atrasadas = 0;
        int pasadasOk = 0;
        for (int f = 0; f < 300 * 8; f++) {
            real.step(0);
            inter.step(0);
            vuelta.step(0);
            inter.extrapolate();
            vuelta.extrapolate();
            Body jb = inter.match.getBall();
            pasadas[f & 63] = new double[] { jb.x, jb.y };
            // Steps that are not live, slower than 3 or among the first 10 are skipped; the f >=
            // 10 rule also ensures the slot six steps back is filled.
            if (!inter.isLive() || Math.hypot(jb.vx, jb.vy) < 3.0 || f < 10) {
                continue;
            }
            pasadasOk++;
            Body adel = inter.drawnMatch.getBall();
            // A positive dot product of the drawn offset with the ball velocity means the drawn
            // ball is ahead along its path, and drawnMatch must be a separate object.
            if ((adel.x - jb.x) * jb.vx + (adel.y - jb.y) * jb.vy > 0
                    && inter.drawnMatch != inter.match) {
                centradas++;
            }
            double[] xa = pasadas[(f - 6) & 63];
            Body dibujo = vuelta.drawnMatch.getBall();
            // The -100 screen's drawn ball is compared with the other screen's position six steps
            // earlier, which only works because the three runs stay identical.
            if (Math.hypot(dibujo.x - xa[0], dibujo.y - xa[1]) < 1e-3) {
                atrasadas++;
            }
        }
        // Ball x is compared with exact double equality, so all three runs must produce
        // bit-for-bit the same play and more than 5 shots.
        ok = logTrainingStatus(real.shots == inter.shots && real.goals == inter.goals
                && real.shots == vuelta.shots && real.goals == vuelta.goals
                && real.match.getBall().x == inter.match.getBall().x && real.match.getBall().x == vuelta.match.getBall().x
                && real.shots > 5,
                "/extrapolation: el partido de verdad es el mismo con y sin (" + real.shots + " tiros, "
                        + real.goals + " goles)") && ok;
        // Both drawing checks need over 50 sampled steps and a 95% hit rate, e.g. 200 samples need
        // at least 190.
        ok = logTrainingStatus(pasadasOk > 50 && centradas >= pasadasOk * 0.95,
                "/extrapolation 180: la pelota se dibuja más adelante en su camino (" + centradas
                        + " de " + pasadasOk + ")") && ok;
        ok = logTrainingStatus(pasadasOk > 50 && atrasadas >= pasadasOk * 0.95,
                "/extrapolation -100: la pelota se dibuja donde estaba hace 6 pasos (" + atrasadas + " de "
                        + pasadasOk + ")") && ok;
        // Setting 0 and extrapolating once more must leave drawnMatch as the very same object as
        // match.
        inter.setExtrapolation(0);
        inter.extrapolate();
        ok = logTrainingStatus(inter.drawnMatch == inter.match, "/extrapolation 0: se dibuja el partido tal cual") && ok;
        // En difícil la IA amaga, no mueve la pelota al amagar y después patea al otro lado.
        TrainingScreen fe = new TrainingScreen(null, null, 13);
        fe.difficulty = 2;
        fe.start(TrainingScreen.Mode.ARQUERO, cancha);
        int ff = 0;
        int fgOpuesto = 0;
        boolean sacruzo = false;
        for (int f = 0; f < 60 * 600 && fe.shots < 60; f++) {
            // est keeps the result from before the step, so changes between before and after mark
            // the start and end of a shot.
            TrainingScreen.Outcome est = fe.result;
            fe.step(0);
            // A result going from set to null means a new shot has begun, so the feint mark from
            // the previous shot is cleared.
            if (est != null && fe.result == null) {
                sacruzo = false;
            }
            if (fe.result == null && fe.feinting) {
                sacruzo = true;
            }
            // Only shots that ended with a feint seen while they were in play are counted, and
            // only goals among them.
            if (est == null && fe.result != null && sacruzo) {
                if (fe.result == TrainingScreen.Outcome.GOL) {
                    ff++;
                    // The pass condition compares the sign of the ball offset from goalCenterY
                    // with feintSide.
                    if (Math.signum(fe.match.getBall().y - fe.goalCenterY()) == fe.feintSide) {
                        fgOpuesto++;
                    }
                }
                sacruzo = false;
            }
        }
        // Between 15 and 45 feints are required, which is 25% to 75% of the 60-shot cap.
        ok = logTrainingStatus(fe.feints >= 15 && fe.feints <= 45,
                "en difícil la IA amaga: " + fe.feints + " amagues en " + fe.shots + " tiros") && ok;
        ok = logTrainingStatus(fe.feintBallMoves == 0,
                "amagando no mueve la pelota (la movió " + fe.feintBallMoves + " veces)") && ok;
        ok = logTrainingStatus(ff > 0 && fgOpuesto == ff,
                "después de amagar patea al otro lado (" + fgOpuesto + " de " + ff + " goles)") && ok;
        ok = logTrainingStatus(fe.goals >= fe.shots / 2,
                "con el amague, igual hace gol a un arquero quieto (" + fe.goals + " de " + fe.shots + ")") && ok;
        TrainingScreen nm = new TrainingScreen(null, null, 14);
        // Difficulty 1, normal, must produce no feint at all in up to 30 shots.
        nm.difficulty = 1;
        nm.start(TrainingScreen.Mode.ARQUERO, cancha);
        for (int f = 0; f < 60 * 300 && nm.shots < 30; f++) {
            nm.step(0);
        }
        ok = logTrainingStatus(nm.feints == 0, "en normal no amaga (" + nm.feints + ")") && ok;
        ok = verifyCircuitScenario() && ok;
        ok = verifyShotZone() && ok;
        ok = verifyShootingRoles() && ok;
        ok = verifyPlays(outPath) && ok;
        ok = verifyCircuits(outPath) && ok;

        // Las mismas pantallas de la app, pintadas sobre un lienzo.
        UiPainter painter = new UiPainter();
        // Recording is on so painter.drawn can be checked for the keys that each drawn frame left
        // behind.
        painter.setRecording(true);
        SettingsStore settings = new SettingsStore(true);
        NetClient client = new NetClient(settings, false);
        MainMenuRenderer menuScreen = new MainMenuRenderer(painter, settings, client);
        HomeScreen home = new HomeScreen(painter, client, menuScreen, settings);
        TrainingScreen drill = new TrainingScreen(painter, home,
                9);

        int screenWidth = 1280;
        int screenHeight = 720;
        BufferedImage menuImage = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D menuGfx = menuImage.createGraphics();
        painter.beginFrame();
        drill.draw(menuGfx, screenWidth, screenHeight);
        menuGfx.dispose();
        // The menu must show entries for plays, shots and the circuit, and must lack the two keys
        // tied to the coming-soon and in-testing markers.
        ok = logTrainingStatus(
                painter.drawn.containsKey("entrenamiento:entrar:jugadas")
                        && !painter.drawn.containsKey("entrenamiento:movimientos:proximamente")
                        && painter.drawn.containsKey("entrenamiento:entrar:tiros")
                        && painter.drawn.containsKey("entrenamiento:circuito")
                        && !painter.drawn.containsKey("entrenamiento:circuito:marca"),
                "el menú: Jugadas, Tiros y Circuitos (para todos, sin el cartel de en prueba) se entran con ENTRAR AQUÍ") && ok;

        drill.start(TrainingScreen.Mode.TIRADOR, cancha);
        drill.fastMode = true;
        BufferedImage tirador = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
        Camera cam = new Camera();
        cam.painter = painter;
        cam.view = -1;
        cam.team = drill.player.team;
        cam.showHud = true;
        // Se dibuja cada 4 pasos mientras hay un resultado, hasta ver el marcador y el cartel.
        boolean carrilConFinal = false;
        // Drawing starts only once a result exists, every fourth step, and stops once both key
        // prefixes appear in the same frame; the cap is 720 steps.
        for (int f = 0; f < 12 * 60 && !carrilConFinal; f++) {
            drill.step(0);
            if (drill.result == null || f % 4 != 0) {
                continue;
            }
            Graphics2D g = tirador.createGraphics();
            painter.beginFrame();
            cam.draw(g, screenWidth, screenHeight, drill.match, 0);
            drill.draw(g, screenWidth, screenHeight, false);
            g.dispose();
            carrilConFinal = painter.drawn.keySet().stream().anyMatch(k -> k.startsWith("entrenamiento:resultado:"))
                    && painter.drawn.keySet().stream().anyMatch(k -> k.startsWith("entrenamiento:marcador:"));
        }
        ok = logTrainingStatus(carrilConFinal,
                "en la cancha: el marcador del entrenamiento y el cartel de cómo terminó el tiro") && ok;

        // Circuito: unos pasos en vivo antes de dibujarlo, para que el reloj y la fila avancen.
        TrainingScreen circ = new TrainingScreen(painter, home,
                31);
        // The circuit stadium is built from the JSON of CircuitMap 1, so its bodies match the
        // circuit's stations.
        circ.start(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(CircuitMap.forId(1).toJson()));
        for (int f = 0; f < 30; f++) {
            circ.step(8);
        }
        BufferedImage estacion = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
        cam.team = circ.player.team;
        cam.circuitMarks = circ.circuit.marks;
        cam.circuitZones = circ.circuit.zones;
        // The overlay hands each ball to circuitOverlay, and the marks and zones come from the
        // same circuit, so the camera draws them in the same frame.
        cam.overlay = pelota -> circ.circuitOverlay(pelota);
        // Three frames are painted onto the same image; the key check at 325 sees the last one.
        for (int f = 0; f < 3; f++) {
            Graphics2D g = estacion.createGraphics();
            painter.beginFrame();
            cam.draw(g, screenWidth, screenHeight, circ.match, 0);
            circ.draw(g, screenWidth, screenHeight, false);
            g.dispose();
        }
        ok = logTrainingStatus(painter.drawn.keySet().stream().anyMatch(k -> k.startsWith("entrenamiento:circuito:")),
                "el circuito se dibuja, con su reloj y la fila de cómo vas") && ok;

        // El mapa del circuito (vista -2 de la cámara).
        BufferedImage mapa = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
        cam.view = -2;
        Graphics2D g = mapa.createGraphics();
        painter.beginFrame();
        cam.draw(g, screenWidth, screenHeight, circ.match, 0);
        g.dispose();
        // The view goes back to -1 so later uses of this camera draw the normal field.
        cam.view = -1;

        if (outPath != null) {
            // The sheet stacks the four 1280 x 720 images into one 1280 x 2880 PNG, in the order
            // menu, shooter, circuit, map.
            BufferedImage hoja = new BufferedImage(screenWidth, screenHeight * 4, BufferedImage.TYPE_INT_RGB);
            Graphics2D h = hoja.createGraphics();
            h.drawImage(menuImage, 0, screenHeight * 0, null);
            h.drawImage(tirador, 0, screenHeight * 1, null);
            h.drawImage(estacion, 0, screenHeight * 2, null);
            h.drawImage(mapa, 0, screenHeight * 3, null);
            h.dispose();
            ImageIO.write(hoja, "png", new File(outPath));
            System.out.println("ENTRENAMIENTO: la hoja quedó en " + outPath);
        }
        // The exit comes only after the sheet is written, so a failing run still leaves its
        // images.
        if (!ok) {
            System.exit(1);
        }
        System.out.println("ENTRENAMIENTO: todo bien");
    }

    // Herramientas para recorrer el circuito con la misma física de la pantalla.

    /** Lleva al jugador a un punto del circuito y da un paso. */
    private static void visitSpot(TrainingScreen screen, int spot) {
        // Each spot holds x then y.
        double[] ds = screen.circuit.spots[spot];
        screen.moveTo(ds[0], ds[1]);
        screen.step(0);
    }

    /** Cruza una puerta de lado a lado, arriba o abajo según su dirección (o la contraria). */
    private static void passGate(TrainingScreen screen, int gate, boolean flip) {
        double[] ds = screen.circuit.gates[gate];
        // A gate row holds x, y and a direction; the path runs 40 units off y on that side, e.g.
        // gate {500, 300, 1} is crossed from (494, 340) to (506, 340), or at y 260 when flipped.
        double y = ds[1] + (flip ? -ds[2] : ds[2]) * 40.0;
        screen.moveTo(ds[0] - 6.0, y);
        screen.step(0);
        screen.moveTo(ds[0] + 6.0, y);
        screen.step(0);
    }

    /** La pelota en juego de la estación actual, o null si no hay. */
    private static Body currentStationBall(TrainingScreen screen) {
        // The ball is found by offset: the station's firstBall plus stationBall indexes
        // scene.bodies; either index below zero means no ball.
        if (screen.station >= 0 && screen.stationBall >= 0) {
            return screen.match.scene.bodies.get(
                    screen.circuit.stations[screen.station].firstBall + screen.stationBall);
        }
        return null;
    }

    /** Acomoda pelota y jugador mirando al blanco y patea. */
    private static void kickToTarget(TrainingScreen screen, CircuitMap.Station station, int target) {
        Body ball = currentStationBall(screen);
        if (ball == null) {
            return;
        }
        double targetX = station.targetXs[target];
        // The ball goes 30% of the way from ballX toward the target x, e.g. ballX 100 and target
        // 200 give 130.
        ball.x = station.ballX + (targetX - station.ballX) * 0.3;
        ball.y = station.ballY;
        ball.vy = 0.0;
        ball.vx = 0.0;
        double dx = targetX - ball.x;
        double dy = station.targetY - ball.y;
        double dist = Math.hypot(dx, dy);
        Body player = screen.player.body;
        // The player stands on the line from the target through the ball, on the far side, leaving
        // 2 units between the two bodies.
        player.x = ball.x - dx / dist * (player.radius + ball.radius + 2.0);
        player.y = ball.y - dy / dist * (player.radius + ball.radius + 2.0);
        player.vy = 0.0;
        player.vx = 0.0;
        screen.step(0);
        // The ball velocity is cleared again after the positioning step, so the kick on the next
        // step starts from a still ball.
        ball.vy = 0.0;
        ball.vx = 0.0;
        screen.step(16);
    }

    /**
     * Juega una estación hasta salir de ella. Si kick, patea cada pelota nueva al blanco anterior
     * al actual, y vuelve a patear si la misma pelota sigue más de 200 pasos.
     */
    private static void runStation(TrainingScreen screen, int stationIndex, boolean kick) {
        CircuitMap.Station station = screen.circuit.stations[stationIndex];
        screen.moveTo(station.startX, station.startY);
        screen.step(0);
        int lastBall = -1;
        int waited = 0;
        // The loop ends once the screen leaves this station or after 14400 steps.
        for (int f = 0; f < 14400 && screen.station == stationIndex; f++) {
            int ball;
            // waited only counts up while the same ball stays in play, because of the
            // short-circuit; after 201 such steps that ball is kicked again.
            if (kick && (ball = screen.stationBall) >= 0 && (ball != lastBall || ++waited > 200)) {
                kickToTarget(screen, station,
                        (screen.passTarget + station.targetXs.length - 1) % station.targetXs.length);
                waited = 0;
                lastBall = ball;
            } else {
                screen.step(0);
            }
        }
    }

    /** Un paso del recorrido: 0 es un punto, 1 una puerta y lo demás una estación. */
    private static void runCourseStep(TrainingScreen screen, int step) {
        // Each course row holds a kind then an index into spots, gates or stations.
        int[] is = screen.circuit.course[step];
        if (is[0] == 0) {
            visitSpot(screen, is[1]);
            return;
        }
        if (is[0] == 1) {
            passGate(screen, is[1], false);
            return;
        }
        runStation(screen, is[1], true);
    }

    /**
     * Plays the course from the given step index through the last, with the same handling per step
     * as runCourseStep, e.g. from 0 it runs the whole circuit.
     */
    private static void runCourseFrom(TrainingScreen screen, int step) {
        for (; step < screen.circuit.course.length; step++) {
            runCourseStep(screen, step);
        }
    }

    /** Zigzag por los conos, pasando una vez por arriba y otra por abajo. */
    private static void slalomCones(TrainingScreen screen) {
        // The sides alternate starting above, so cones are passed at +40, -40, +40 and so on from
        // their y.
        int side = 1;
        for (double[] cone : screen.circuit.cones) {
            double offset = side * 40;
            screen.moveTo(cone[0] - 6.0, cone[1] + offset);
            screen.step(0);
            screen.moveTo(cone[0] + 6.0, cone[1] + offset);
            screen.step(0);
            side = -side;
        }
    }

    /** Tira la pelota suelta desde arriba y deja correr hasta 20 pasos o hasta un resultado. */
    private static void rollBallIn(TrainingScreen screen) {
        Body ball = screen.match.getBall();
        // The ball is placed at a fixed point with speed 4 along x and freeBall set before
        // stepping.
        ball.x = 962.0;
        ball.y = 30.0;
        ball.vx = 4.0;
        ball.vy = 0.0;
        screen.freeBall = true;
        for (int f = 0; f < 20 && screen.result == null; f++) {
            screen.step(0);
        }
    }
}
