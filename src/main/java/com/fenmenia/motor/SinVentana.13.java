/*
 * Runs a headless self-check of the training mode and folds every result into one boolean, while
 * logTrainingStatus reports each individual check. It first drives a fresh TrainingScreen through
 * each of the eleven circuits using direct position sets and zero-input ticks. It then walks the
 * circuit-2 launcher station shot by shot, samples 300 seeds for the station's ball count, and
 * checks that circuit 4's two defenders stay in their own blocks. Finally it renders the training
 * menu into off-screen 1280×720 images and checks which hitbox keys the Painter registered. If an
 * output path is given, the frames and circuit thumbnails are stacked into one PNG sheet.
 */
package com.fenmenia.motor;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Holds only a static check, so every scenario builds its own TrainingScreen and no state carries
 * over between them.
 */
public final class SinVentana {

    /**
     * Prueba los once circuitos, la estación del lanzador, los dos defensores del 4 y el menú de
     * entrenamiento; si hay ruta de salida, guarda además una hoja con las capturas.
     */
    private static boolean verifyCircuits(String pngOutOr) throws Exception {
        // ok starts true and is combined with &=, which does not short-circuit, so a failed check
        // makes the result false but every later check still runs and logs its message.
        boolean ok = true;
        CircuitMap[] all = CircuitMap.CIRCUITS;
        // Expects exactly eleven circuits, with 1 and 2 free, 3 priced, and 11 priced above 3; the
        // two prices are printed in the message.
        ok &= logTrainingStatus(all.length == 11
                && CircuitMap.forId(1).isFree() && CircuitMap.forId(2).isFree()
                && !CircuitMap.forId(3).isFree()
                && CircuitMap.forId(11).price > CircuitMap.forId(3).price,
                "son once: el 1 y el 2 gratis, los demás con precio ("
                        + CircuitMap.forId(3).price + " a " + CircuitMap.forId(11).price + ")");

        List<String> titles = new ArrayList<>();
        // Indexed by circuit number minus one, so circuit 1 goes to slot 0; slots stay null unless
        // a sheet path was given.
        BufferedImage[] thumbs = new BufferedImage[11];
        for (CircuitMap c : all) {
            titles.add(c.title);
            // An empty list from validate means the circuit passes; otherwise the list is appended
            // to the logged message.
            List<?> bad = c.validate();
            ok &= logTrainingStatus(bad.isEmpty(), "el circuito " + c.number + " ("
                    + c.title + ") está bien armado" + (bad.isEmpty() ? "" : ": " + bad));

            // el estadio del circuito: sus discos, un solo arco y la cámara siguiendo al jugador
            Stadium s = Stadium.fromJson(c.toJson());
            // Round-trips the circuit through JSON and checks the rebuilt stadium: disc count
            // matches discCount, there is exactly one goal, and followPlayer is on.
            boolean built = s.discs.size() == c.discCount && s.goals.size() == 1 && s.followPlayer;
            // Passing null for the painter and home screen keeps this screen off-screen. The seed
            // 70 plus the circuit number gives each circuit its own fixed seed, 71 to 81, so runs
            // repeat.
            TrainingScreen game = new TrainingScreen(null, null, 70 + c.number);
            game.circuitIndex = c.number;
            game.enterPhase(TrainingScreen.Mode.CIRCUITO, s);
            // Besides the piece and player counts, layout must be the very same CircuitMap
            // instance (reference equality), not just an equal one.
            boolean armed = game.match.pieces.size() == c.defenders.length + 2
                    && game.players.size() == c.defenders.length && game.layout == c;
            // The same start position, x = -850, followed by one tick, is used here and later for
            // the station and the circuit-4 runs.
            game.setPosition(-850, 0);
            game.tick(0);
            placeBallAtCorner(game);
            runRoutesFrom(game, 0);
            // After routes run from index 0, every path must be done, no penalty time may be left,
            // one bonus must be recorded per station, and one attempt per door.
            boolean played = game.currentIndex == c.paths.length
                    && game.penaltySeconds == 0
                    && game.bonusCount == c.stations.length
                    && game.attempts == c.doors.length;
            // hay puntos solo si el circuito tiene estaciones
            boolean hasLabel = game.points > 0, hasArrow = c.stations.length > 0;
            // hasLabel == hasArrow ties points to stations both ways: a circuit without stations
            // must end with zero points.
            boolean coherent = armed && built && played && hasLabel == hasArrow;
            // hitCount is read before the extra ticks and finishLap. It must be at least labels
            // plus one, so a circuit with 2 labels needs 3 or more announcements.
            int step0 = game.hitCount;
            for (int i = 0; i < 30; i++) game.tick(0);
            finishLap(game);
            // la vuelta se cierra con gol, y antes se anunciaron todas las fases más el arco
            coherent &= game.outcome == TrainingScreen.Outcome.GOL
                    && step0 >= c.labels.length + 1;
            // The message uses "sin terminar" when outcome is still null, instead of calling
            // getStatusMessage.
            ok &= logTrainingStatus(coherent, "circuito " + c.number + ": "
                    + s.discs.size() + " discos, " + c.defenders.length + " defensor(es), "
                    + c.paths.length + " pasos en " + c.labels.length + " fase(s) + el arco: "
                    + (game.outcome == null ? "sin terminar" : game.getStatusMessage())
                    + " (fases anunciadas: " + step0 + ", " + game.points + " puntos)");
            if (pngOutOr != null) {
                thumbs[c.number - 1] = ThumbnailCache.renderCircuit(c.number);
            }
        }
        // The HashSet drops duplicate titles, so a size of 11 means all eleven names differ.
        ok &= logTrainingStatus(new HashSet<>(titles).size() == 11,
                "los once tienen nombres distintos");

        // la estación del lanzador, en el circuito 2
        CircuitMap two = CircuitMap.forId(2);
        // st0 supplies the sprite indices into spriteVisibility and the station geometry (drop,
        // muzzle, target, goal row) that every later station check measures against.
        CircuitMap.Station st0 = two.stations[0];
        TrainingScreen shop = new TrainingScreen(null, null, 80L);
        shop.circuitIndex = 2;
        shop.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(two.toJson()));
        // This is a reference to the board's body list, kept so the final count can read where
        // each scored ball ended up.
        List<Body> stationPieces = shop.match.board.bodies;
        // The last ball checked is firstBallIndex + 13, the fourteenth, so all 14 stored balls
        // must start visible while the ready sprite is hidden.
        boolean gunReady = shop.spriteVisibility.get(st0.launcherIndex)
                && shop.spriteVisibility.get(st0.idleIndex)
                && !shop.spriteVisibility.get(st0.readyIndex)
                && shop.spriteVisibility.get(st0.firstBallIndex)
                && shop.spriteVisibility.get(st0.firstBallIndex + 13);
        // sin la pelota dejada, el lanzador no tira
        shop.setPosition(-850, 0);
        shop.tick(0);
        placeBallAtCorner(shop);
        for (int i = 0; i < 120; i++) shop.tick(0);
        // After 120 ticks without the ball being dropped, lastDirection must still be 0 and
        // activeIndex negative.
        boolean noAutoLaunch = shop.lastDirection == 0 && shop.activeIndex < 0;
        // dejada en el cuadrado: queda ahí quieta y arranca la estación
        shop.setPosition(st0.dropX + 10, st0.dropY - 10);
        shop.tick(0);
        Body held = shop.match.getBall();
        // This snapshot of elapsedTicks2 is taken when the station starts. It is compared later to
        // show the clock held still during the station and moved again afterwards.
        int shotsBefore = shop.elapsedTicks2;
        boolean jammed = shop.activeIndex == 0 && held.mass == 0
                && Math.abs(held.x - st0.dropX) < 0.01 && shop.ballCount2 >= 3 && shop.ballCount2 <= 14;
        // Waits at most 300 ticks for activeBall to become non-negative. The bound keeps the loop
        // finite if no ball is ever thrown.
        for (int i = 0; i < 300 && shop.activeBall < 0; i++) shop.tick(0);
        Body defender = currentPlayerBody(shop);
        // The current player body stands for the thrown ball. Its speed is 0 when there is no such
        // body, which fails the speed check below.
        double shotSpeed = defender == null ? 0 : Math.hypot(defender.vx, defender.vy);
        // la primera sale por el caño
        boolean near = defender != null && !shop.spriteVisibility.get(st0.firstBallIndex)
                && Math.hypot(defender.x - st0.muzzleX, defender.y - st0.muzzleY) < 76.0;
        // Requires the muzzle to be at least 300 units from the target and the ball to move at
        // speed 3 or more.
        boolean straightShot = Math.hypot(st0.muzzleX - st0.targetX, st0.muzzleY - st0.targetY) >= 300
                && shotSpeed >= 3;
        // y va hacia el rectángulo de tiro
        double gap = defender == null ? 0
                : Math.hypot(defender.x - st0.targetX, defender.y - st0.targetY);
        for (int i = 0; i < 25; i++) shop.tick(0);
        boolean chasing = defender != null
                && Math.hypot(defender.x - st0.targetX, defender.y - st0.targetY) < gap - 60;
        // se la mete derecho al arco del medio, sin patearla
        defender.x = st0.goalXs[1];
        // Puts the ball 30 units before the goal row on the side it comes from and gives it speed
        // 6 toward the row, so it enters the middle goal without a kick.
        defender.y = st0.goalRowY - 30 * st0.direction;
        defender.vx = 0; defender.vy = 6 * st0.direction;
        // Ticks until activeBall goes negative, up to 20 ticks.
        for (int i = 0; i < 20 && shop.activeBall >= 0; i++) shop.tick(0);
        // Checks that the unkicked goal was not counted: nothing scored, lastScore is 1, slot 0
        // status is 2, its sprite is visible again, aiLevel is positive, and points stay at 0.
        boolean settled = shop.ballsScored == 0 && shop.lastScore == 1
                && shop.ballStatus[0] == 2 && shop.spriteVisibility.get(st0.firstBallIndex) && shop.aiLevel > 0
                && shop.points == 0;
        // la siguiente sí se patea desde el rectángulo al arco 2
        for (int i = 0; i < 400 && shop.activeBall < 0; i++) shop.tick(0);
        Body fieldFly = currentPlayerBody(shop);
        // Aims the next shot at arc 2, then ticks until the first counted score, up to 90 ticks.
        placeKeeperForShot(shop, st0, 2);
        for (int i = 0; i < 90 && shop.ballsScored == 0; i++) shop.tick(0);
        // A kicked goal counts once, brings points to exactly 10, marks slot 1 with status 1, and
        // sets the blocked flag.
        boolean castDown = shop.ballsScored == 1 && shop.points == 10
                && shop.ballStatus[1] == 1 && shop.blocked;
        for (int i = 0; i < 150; i++) shop.tick(0);
        // After 150 settling ticks, the kicked ball must lie inside arc 2 with its sprite hidden,
        // and match.state must be 1.
        boolean blocked = fieldFly != null && st0.arcIndexAt(fieldFly.x, fieldFly.y) == 2
                && !shop.spriteVisibility.get(st0.firstBallIndex + 1) && shop.match.state == 1;
        // la que no se mete se va y el lanzador tira la siguiente
        for (int i = 0; i < 400 && shop.activeBall < 0; i++) shop.tick(0);
        // The next thrown index must be 2, the third ball. The cycle loop allows up to 540 ticks
        // for cycleCount to reach 2.
        int firstThrow = shop.activeBall;
        for (int i = 0; i < 540 && shop.cycleCount < 2; i++) shop.tick(0);
        boolean cycled = firstThrow == 2 && shop.cycleCount == 2
                && shop.ballStatus[2] == 2 && shop.spriteVisibility.get(st0.firstBallIndex + 2);
        // mientras dura la estación el reloj no corre
        boolean timePaused = shop.elapsedTicks2 == shotsBefore;
        // Ball 0 (unkicked) and ball 2 (let go) do not score, so after endStation the check
        // expects ballsBefore minus 2 scored. With 8 balls, that means 6 scored and 60 points.
        int ballsBefore = shop.ballCount2;
        endStation(shop, 0, true);
        Body hauled = shop.match.getBall();
        // After endStation, the station must be closed, with one bonus and currentIndex 1.
        // lastDirection must equal the ball count, and the ball must be back at the return point
        // with positive mass and bit 0x40 of its mask set. The idle and ready sprites must also
        // have swapped.
        boolean jammedAgain = shop.activeIndex < 0 && shop.bonusCount == 1
                && shop.currentIndex == 1
                && shop.lastDirection == ballsBefore
                && Math.abs(hauled.x - st0.returnX) < 0.01 && Math.abs(hauled.y - st0.returnY) < 0.01
                && hauled.mass > 0 && (hauled.maskBits & 0x40) != 0
                && !shop.spriteVisibility.get(st0.idleIndex)
                && shop.spriteVisibility.get(st0.readyIndex)
                && shop.ballsScored == ballsBefore - 2
                && shop.points == (ballsBefore - 2) * 10;
        // las metidas quedan a la vista, cada una dentro de la red de algún arco
        int atRest = 0, side = 3;
        // One flag per arc index (three arcs). A flag is set when at least one scored ball rests
        // in that arc's net.
        boolean[] rows = new boolean[side];
        for (int i = 0; i < ballsBefore; i++) {
            Body p = stationPieces.get(st0.firstBallIndex + i);
            int row = st0.arcIndexAt(p.x, p.y);
            // A ball counts only if its sprite is hidden and arcIndexAt finds an arc for its
            // position; a negative index means it lies outside every net.
            if (!shop.spriteVisibility.get(st0.firstBallIndex + i) && row >= 0) {
                atRest++;
                rows[row] = true;
            }
        }
        // rowsUsed is later required to reach min(3, scored), so 2 scored balls need only 2
        // different arcs.
        int rowsUsed = 0;
        for (boolean b : rows) if (b) rowsUsed++;
        boolean celebrated = shop.bestLabel != null && shop.bestLabel.contains("PUNTOS");
        for (int i = 0; i < 10; i++) shop.tick(0);
        // Ten ticks after the station, elapsedTicks2 must have passed the snapshot, showing the
        // clock runs again.
        boolean tookAgain = shop.elapsedTicks2 > shotsBefore;
        finishLap(shop);
        // Station geometry: three strictly increasing goal x values, three station segments with
        // fields 4 and 5 of the first equal to 0 and the station direction, and the goal row at
        // least 210 units from the target y.
        boolean aimable = st0.goalXs.length == 3
                && st0.goalXs[0] < st0.goalXs[1] && st0.goalXs[1] < st0.goalXs[2]
                && two.stationSegments().size() == 3
                && two.stationSegments().get(0)[4] == 0
                && two.stationSegments().get(0)[5] == st0.direction
                && Math.abs(st0.goalRowY - st0.targetY) >= 210;
        // These checks are joined with non-short-circuit &, so every message is logged even after
        // an earlier one fails.
        ok &= logTrainingStatus(gunReady && noAutoLaunch,
                "al arrancar: el lanzador va como imagen, las 14 pelotas guardadas, la que te "
                        + "espera a la vista; y sin dejar la pelota no tira nada")
                & logTrainingStatus(aimable,
                        "los tres arcos de la estación van en fila horizontal (con su red en 3D), "
                                + "lejos del rectángulo de tiro (" + (int) Math.abs(st0.goalRowY - st0.targetY) + ")")
                & logTrainingStatus(jammed, "dejás la pelota en el cuadrado: queda ahí quieta y "
                        + "la estación arranca con " + shop.ballCount2 + " pelotas (de 3 a 14)")
                & logTrainingStatus(near && straightShot && chasing,
                        "el lanzador tira de a una, desde lejos ("
                                + String.format("%.0f", Math.hypot(st0.muzzleX - st0.targetX, st0.muzzleY - st0.targetY))
                                + ") y rápido (" + String.format("%.1f", shotSpeed)
                                + "): sale por el caño y va al rectángulo")
                & logTrainingStatus(settled,
                        "metida sin patearla desde el rectángulo NO vale: avisa, no suma y se va")
                & logTrainingStatus(castDown && blocked,
                        "pateada desde el rectángulo sí: suma 10 puntos y se queda adentro de la "
                                + "red (no es un gol del partido)")
                & logTrainingStatus(cycled && timePaused,
                        "la que no metés se va, y mientras dura la estación el reloj está frenado")
                & logTrainingStatus(jammedAgain && atRest == ballsBefore - 2 && rowsUsed >= Math.min(3, ballsBefore - 2)
                                && celebrated && tookAgain,
                        "al terminar: tu pelota queda en el cuadrado, seguís con la que esperaba, "
                                + "las " + atRest + " metidas siguen en la red (en " + rowsUsed
                                + " arcos), dice los puntos, y el reloj sigue"
                                + (jammedAgain && celebrated && tookAgain ? ""
                                        : " [termino=" + jammedAgain + " anuncio=" + celebrated
                                                + " sigue=" + tookAgain + " metidas=" + shop.ballsScored
                                                + "/" + ballsBefore + "]"))
                & logTrainingStatus(shop.outcome == TrainingScreen.Outcome.GOL
                                && shop.getStatusMessage().startsWith("\u00a1GOL!"),
                        "y la vuelta se cierra con gol: " + shop.getStatusMessage());
        // cuántas pelotas tira es al azar: nunca menos de 3 ni más de 14
        int minS = 99, maxS = 0;
        // Seeds 1000 to 1299, with the player placed exactly on the drop point. The range must hit
        // both 3 and 14, so both bounds must actually occur.
        for (int seed = 0; seed < 300; seed++) {
            TrainingScreen probe = new TrainingScreen(null, null, 1000 + seed);
            probe.circuitIndex = 2;
            probe.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(two.toJson()));
            probe.setPosition(st0.dropX, st0.dropY);
            probe.tick(0);
            minS = Math.min(minS, probe.ballCount2);
            maxS = Math.max(maxS, probe.ballCount2);
        }
        ok &= logTrainingStatus(minS == 3 && maxS == 14,
                "cuántas pelotas tira es al azar: en 300 estaciones, de " + minS + " a " + maxS
                        + " (nunca más de 14)");
        // en el 4, con dos defensores, cada uno sigue al jugador solo en su bloque
        CircuitMap two4b = CircuitMap.forId(4);
        // Fixed seed 81 on circuit 4, which has two defenders.
        TrainingScreen duo = new TrainingScreen(null, null, 81L);
        duo.circuitIndex = 4;
        duo.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(two4b.toJson()));
        duo.setPosition(-850, 0);
        duo.tick(0);
        placeBallAtCorner(duo);
        runRouteStep(duo, 0);
        CircuitMap.Defender dz1 = two4b.defenders[0], dz2 = two4b.defenders[1];
        // The bodies are fetched once; the loops below read their live coordinates after every
        // tick.
        Body d1b = duo.players.get(0).body, d2b = duo.players.get(1).body;
        boolean noArrive2 = true, d1Follows = false;
        // The ±1e9 starting values make the first sample replace them in each min and max.
        double tt1Min = 1e9, tt1Max = -1e9, d2MinTt1 = 1e9, d2MaxTt1 = -1e9;
        // bloque 1: el 1 sigue al jugador y el 2 no se mueve de su lugar
        for (int i = 0; i < 240; i++) {
            // Holds the player 50 units left of defender 1's home each tick. Defender 1 must move
            // more than 40 from home at least once, and defender 2 must never drift more than 30
            // from its home.
            duo.setPosition(dz1.homeX - 50, -150);
            duo.tick(0);
            if (Math.hypot(d1b.x - dz1.homeX, d1b.y - dz1.homeY) > 40) d1Follows = true;
            if (Math.hypot(d2b.x - dz2.homeX, d2b.y - dz2.homeY) > 30) noArrive2 = false;
            tt1Min = Math.min(tt1Min, d1b.x); tt1Max = Math.max(tt1Max, d1b.x);
        }
        // los pasos del principio que no piden nada se hacen seguidos, hasta el bloque 2
        for (int turn = 0; turn < two4b.paths.length && two4b.pathKinds[turn] == 0; turn++) {
            if (turn > 0) runRouteStep(duo, turn);
        }
        runRouteStep(duo, two4b.firstIndexOfKind(1));
        // bloque 2: ahora es el 2 el que sigue al jugador
        boolean d2Follows = false;
        for (int i = 0; i < 240; i++) {
            // Holds the player 15 units inside defender 2's left bound. Defender 2 must leave its
            // home by more than 40, and its x range is recorded.
            duo.setPosition(dz2.minX + 15, 300);
            duo.tick(0);
            if (Math.hypot(d2b.x - dz2.homeX, d2b.y - dz2.homeY) > 40) d2Follows = true;
            d2MinTt1 = Math.min(d2MinTt1, d2b.x); d2MaxTt1 = Math.max(d2MaxTt1, d2b.x);
        }
        ok &= logTrainingStatus(d1Follows && noArrive2 && d2Follows,
                "con dos defensores, cada uno te sigue en su bloque: el 2 se queda quieto "
                        + "mientras hacés el bloque 1");
        // Each defender's recorded x range must stay within its own minX to maxX.
        ok &= logTrainingStatus(tt1Min >= dz1.minX && tt1Max <= dz1.maxX
                        && d2MinTt1 >= dz2.minX && d2MaxTt1 <= dz2.maxX,
                String.format("y ninguno sale del suyo (el 1 anduvo entre %.0f y %.0f, el 2 entre %.0f y %.0f)",
                        tt1Min, tt1Max, d2MinTt1, d2MaxTt1));

        // las fotos de las cartas las saca el motor
        UiPainter painter = new UiPainter();
        // A Painter in test mode, a Config, a WebSession, an AppContext and a HomeScreen are built
        // so the menu has a painter and a home screen to render with. ThumbnailCache.prepare is
        // called before any image is requested.
        painter.setTestMode(true);
        Config config = new Config(true);
        WebSession web = new WebSession(config, false);
        AppContext context = new AppContext(painter, config, web);
        HomeScreen home = new HomeScreen(painter, web, context, config);
        ThumbnailCache.prepare();
        BufferedImage shot = ThumbnailCache.circuitImage(1), shotsImg = ThumbnailCache.shotsImage();
        Set<Integer> tones = new HashSet<>();
        // Samples every 7th pixel in both directions. More than 40 distinct colours, at a width of
        // 720, is taken as a real picture rather than a flat fill.
        for (int py = 0; shot != null && py < shot.getHeight(); py += 7)
            for (int px = 0; px < shot.getWidth(); px += 7) tones.add(shot.getRGB(px, py));
        boolean drawn = shot != null && shotsImg != null && shot.getWidth() == 720 && tones.size() > 40;
        ok &= logTrainingStatus(drawn, "las fotos de las cartas las saca el motor (la del "
                + "circuito 1 tiene " + tones.size() + " tonos)");

        // el menú de entrenamiento, dibujado en una ventana de 1280 × 720
        TrainingScreen menu = new TrainingScreen(painter, home, 9L);
        menu.session = web;
        menu.circuitsAvailable = true;
        final int MW = 1280, MH = 720;
        BufferedImage grid = new BufferedImage(MW, MH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = grid.createGraphics();
        // Every frame in this method follows the same order: endFrame, renderMenu, dispose. The
        // hitbox checks then read the keys recorded after that render.
        painter.endFrame();
        menu.renderMenu(g2, MW, MH);
        g2.dispose();
        // The card view must offer Tiros and Circuitos entries. It must not yet show the circuit
        // mark or the shooter option, which belongs to the Tiros view.
        boolean gridOk = painter.hitboxes.containsKey("entrenamiento:entrar:tiros")
                && painter.hitboxes.containsKey("entrenamiento:circuito")
                && !painter.hitboxes.containsKey("entrenamiento:circuito:marca")
                && !painter.hitboxes.containsKey("entrenamiento:ser tirador");
        ok &= logTrainingStatus(gridOk, "el menú: Tiros y Circuitos son cartas con su foto y "
                + "ENTRAR AQUÍ (Circuitos ya sin el cartel de en prueba)");
        // entrando a Tiros
        menu.armed = true;
        BufferedImage kickView = new BufferedImage(MW, MH, BufferedImage.TYPE_INT_RGB);
        g2 = kickView.createGraphics();
        painter.endFrame();
        menu.renderMenu(g2, MW, MH);
        g2.dispose();
        // goBack must return true and clear armed, taking the menu from the Tiros view back to the
        // cards.
        boolean shootFromMenu = painter.hitboxes.containsKey("entrenamiento:ser tirador")
                && painter.hitboxes.containsKey("entrenamiento:gkear")
                && painter.hitboxes.containsKey("entrenamiento:estadisticas")
                && menu.goBack() && !menu.armed;
        ok &= logTrainingStatus(shootFromMenu, "entrando a Tiros: ser tirador, gkear y las "
                + "estadísticas; Esc vuelve a las cartas");
        boolean kindsOk = true;
        // Every kick tag needs its own type hitbox, and every mode name needs a shooter image.
        for (String t : TrainingScreen.kickTags)
            kindsOk &= painter.hitboxes.containsKey("entrenamiento:tipo:" + t);
        boolean iconsOk = true;
        for (int t = 0; t < TrainingScreen.modeNames.length; t++)
            iconsOk &= ThumbnailCache.shooterImage(t) != null;
        ok &= logTrainingStatus(kindsOk && iconsOk,
                "Tiros: las cuatro cartas (quieta, máquina, pase, mano a mano), cada una con su "
                        + "foto sacada del motor");
        menu.armed = true;
        // After moving one mode to the right, 40 frames are rendered before checking. The same
        // count is used after moveLevel and after the drag release.
        menu.moveMode(1);
        for (int i = 0; i < 40; i++) {
            g2 = kickView.createGraphics();
            painter.endFrame();
            menu.renderMenu(g2, MW, MH);
            g2.dispose();
        }
        // Whether kind 1 is unlocked decides which key must appear: the play button, or the buy
        // button with no play button.
        boolean affordable = menu.isShopItemUnlocked(1);
        // comprada se juega; si no, se ofrece comprarla en lugar de jugar
        boolean machineMove = menu.kickKind == 1 && (affordable
                ? painter.hitboxes.containsKey("entrenamiento:ser tirador")
                : painter.hitboxes.containsKey("entrenamiento:comprartipo:maquina")
                        && !painter.hitboxes.containsKey("entrenamiento:ser tirador"));
        ok &= logTrainingStatus(machineMove, "Tiros: deslizando, la del medio es Máquina y "
                + (affordable ? "se juega" : "sin comprarla se ofrece COMPRAR, no jugar"));
        menu.moveMode(-5); menu.goBack(); menu.buyRequested2 = true; // arranca en el 1 para armar el lobby
        menu.setLevel(1);
        BufferedImage lobbyGrid = new BufferedImage(MW, MH, BufferedImage.TYPE_INT_RGB);
        // Renders n frames into lobbyGrid, so the image keeps only the last frame drawn.
        Consumer<Integer> paint = n -> { for (int i = 0; i < n; i++) {
            Graphics2D gg = lobbyGrid.createGraphics(); painter.endFrame();
            menu.renderMenu(gg, MW, MH); gg.dispose();
        } };
        paint.accept(1);
        // At level 1, circuit 01 has play and top buttons and circuits 02 and 03 show as cards
        // with no buy button. Only the right arrow appears, since there is nothing to the left.
        boolean lobbyOk = painter.hitboxes.containsKey("entrenamiento:jugar:01")
                && painter.hitboxes.containsKey("entrenamiento:top:01")
                && painter.hitboxes.containsKey("entrenamiento:carta:02")
                && painter.hitboxes.containsKey("entrenamiento:carta:03")
                && !painter.hitboxes.containsKey("entrenamiento:comprar:03")
                && painter.hitboxes.containsKey("entrenamiento:carrusel:der")
                && !painter.hitboxes.containsKey("entrenamiento:carrusel:izq");
        ok &= logTrainingStatus(lobbyOk, "el lobby arranca con el 1 en el medio (JUGAR y TOP) y los de al lado como cartas para traer");
        // Two steps right lands on level 3, which now shows a buy button, with card 01 and the
        // left arrow present.
        menu.moveLevel(+2); paint.accept(40);
        ok &= logTrainingStatus(menu.getLevel() == 3
                        && painter.hitboxes.containsKey("entrenamiento:comprar:03")
                        && painter.hitboxes.containsKey("entrenamiento:carta:01")
                        && painter.hitboxes.containsKey("entrenamiento:carrusel:izq"),
                "deslizándolo (con las flechas) llega el 3: ese se compra");
        // la caja del botón de comprar del 3 entra entera en la ventana
        int[] cb = painter.hitboxes.get("entrenamiento:comprar:03");
        // The box is read as x, y, width, height and must lie fully inside the 1280×720 window.
        boolean cardsFit = cb != null && cb[0] >= 0 && cb[1] >= 0 && cb[0] + cb[2] <= MW && cb[1] + cb[3] <= MH;
        // arrastre con el ratón desde el centro hacia la izquierda
        painter.mousePressed = true; painter.hoverX = 640; painter.hoverY = 360;
        painter.mouseX = 640; paint.accept(1);
        for (int s = 1; s <= 10; s++) {
            // MH / 720.0 is 1.0 here, so mouseX moves from 620 - 59 = 561 at step 1 down to 620 -
            // 592 = 28 at step 10; at step 5 it is 324.
            painter.mouseX = 620 - (int) (592 * Math.min(1.0, s / 10.0) * (MH / 720.0));
            paint.accept(1);
        }
        // After release and 40 frames, the level must be 4 to 6, and ballPos must be within 0.02
        // of hoveredCircuit.
        painter.mousePressed = false; paint.accept(40);
        ok &= logTrainingStatus(menu.getLevel() >= 4 && menu.getLevel() <= 6
                        && Math.abs(menu.ballPos - menu.hoveredCircuit) < 0.02,
                "arrastrándolo con el ratón se desliza: quedó el " + menu.getLevel() + " en el medio")
                & logTrainingStatus(cardsFit, "la carta del medio entra en una ventana de "
                        + MW + " × " + MH);
        // With level 1 and Enter set, this single render must return Action.CIRCUITO and set
        // circuitIndex to 1.
        menu.setLevel(1); menu.enterPressed = true; g2 = lobbyGrid.createGraphics(); painter.endFrame();
        TrainingScreen.Action b = menu.renderMenu(g2, MW, MH); g2.dispose();
        ok &= logTrainingStatus(b == TrainingScreen.Action.CIRCUITO && menu.circuitIndex == 1, "Enter juega la carta del medio");
        menu.setLevel(3);
        paint.accept(1);
        BufferedImage topView = new BufferedImage(MW, MH, BufferedImage.TYPE_INT_RGB);
        // chainLength 3 opens the top view for circuit 3. That view must show the no-web tab and
        // the easy difficulty tab.
        menu.chainLength = 3; g2 = topView.createGraphics(); painter.endFrame(); menu.renderMenu(g2, MW, MH); g2.dispose();
        ok &= logTrainingStatus(painter.hitboxes.containsKey("entrenamiento:topc:sinweb")
                && painter.hitboxes.containsKey("entrenamiento:topc:fácil"),
                "el top de un circuito: sus pestañas de dificultad, y sin web lo dice");
        // Esc vuelve de a un escalón: del top al lobby y del lobby a las cartas
        ok &= logTrainingStatus(menu.goBack() && menu.chainLength == 0 && menu.buyRequested2
                && menu.goBack() && !menu.buyRequested2 && !menu.goBack(),
                "Esc vuelve de a un escalón: del top al lobby, del lobby a las cartas");

        if (pngOutOr != null) {
            // The sheet is seven window-heights tall: four menu views, then eleven 640×320
            // thumbnails two per row at a 360 pitch. The last row starts at 4680 and ends at 5000,
            // within the sheet's 5040.
            BufferedImage sheet = new BufferedImage(MW, MH * 7, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = sheet.createGraphics();
            g.drawImage(grid, 0, 0, null);          // las cartas del menú con su foto
            g.drawImage(kickView, 0, MH, null);     // las cartas de Tiros
            g.drawImage(lobbyGrid, 0, MH * 2, null); // el lobby de circuitos
            g.drawImage(topView, 0, MH * 3, null);  // el top de un circuito
            final int B = 640;
            for (int i = 0; i < 11; i++) // debajo, los once circuitos de a dos por fila
                if (thumbs[i] != null) g.drawImage(thumbs[i], (i % 2) * B, MH * 4 + (i / 2) * 360, B, B / 2, null);
            g.dispose();
            // Turns "out.png" into "out-circuitos.png". A path without ".png" stays unchanged, so
            // the sheet is written to that path itself.
            String out = pngOutOr.replace(".png", "-circuitos.png");
            ImageIO.write(sheet, "png", new File(out));
            System.out.println("CIRCUITOS: la hoja quedó en " + out);
        }
        // Returns true only if every check above passed.
        return ok;
    }

}
