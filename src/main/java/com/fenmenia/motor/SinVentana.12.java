/*
 * A self-test that drives the training screen's circuit mode tick by tick with the ball and
 * defender moved by hand, and reports each expected behaviour through check. Circuit 1 is built
 * into a Stadium by round-tripping it through JSON. One TrainingScreen runs the full lap: slalom,
 * block doors and guide cones, goal, reset, penalties, an invalid goal and the time limit. Fresh
 * screens with their own seeds then test the defender, the goalkeeper and shots against the line,
 * so no test inherits another's state. Results are ANDed into ok, so every check still runs after
 * one fails.
 */
package com.fenmenia.motor;
import java.util.List;

/**
 * Holds the scenario checks as static methods; there is no instance state.
 */
public final class SinVentana {

	/**
	 * El circuito 1 de punta a punta: la cancha leída del JSON que se guarda, el slalom, las
	 * puertas y los conos guía del bloque, los carteles de fase, el reloj, el defensor IA, el
	 * arquero IA y los tiros contra la línea al costado del arco.
	 */
	private static boolean verifyCircuitScenario() throws Exception {
		// The stadium is rebuilt from circuit.toJson() rather than built directly, so the shape
		// check also covers the JSON reader.
		CircuitMap circuit = CircuitMap.forId(1);
		Stadium stadium = Stadium.fromJson(circuit.toJson());
		// la pelota y los dos palos van primero; después, el slalom
		int expectedDiscs = circuit.poles.length + 3 + circuit.rings.length + circuit.guardYs.length;
		Body slalom0 = stadium.discs.get(3);
		Body blocker1 = stadium.discs.get(circuit.ringsStart + 1);
		boolean shaped = stadium.discs.size() == expectedDiscs && stadium.goals.size() == 1 && stadium.followPlayer
				&& slalom0.x == circuit.poles[0][0]
				&& blocker1.x == circuit.rings[1][0] && blocker1.y == circuit.rings[1][1];
		boolean ok = check(shaped, "la cancha del circuito 1 se lee: " + stadium.discs.size() + " discos (la pelota,"
				+ " los dos palos, el slalom, los conos guía y la barrera), un arco, y la cámara te sigue");

		// The long null is a seed; each scenario gets its own seed so its run is reproducible.
		TrainingScreen trainer = new TrainingScreen(null, null, 51L);
		trainer.enterPhase(TrainingScreen.TrainingMode.CIRCUITO, stadium);
		boolean hasOpponents = trainer.defender != null && trainer.defender.body != null && trainer.world.teams.size() == 3;
		// One tick with the ball untouched must leave elapsedTicks2 at 0 and finished2 false.
		trainer.tick(0);
		boolean clockIdle = !trainer.finished2 && trainer.elapsedTicks2 == 0;
		runZigzagRoute(trainer);
		boolean zigzagClean = trainer.checkpointIndex == circuit.poles.length && trainer.penaltySeconds == 0;
		List<Body> bodies = trainer.world.scene.bodies;
		boolean poleCleared = bodies.get(3).color == 0x7CE3A1;
		boolean phasesAnnounced = trainer.hitCount == 1 && "FASE 2 · BLOQUE".equals(trainer.bestLabel);
		// la puerta 2 antes que la 1 no cuenta; la 1 con la pelota adentro sí
		runRoutesFrom(trainer, 1);
		boolean wrongDoorIgnored = trainer.currentIndex == 0 && trainer.attempts == 0;
		runRoutesFrom(trainer, 0);
		boolean firstDoorCounted = trainer.currentIndex == 1 && trainer.attempts == 1
				&& bodies.get(circuit.ringsStart).color == 0xFFB347;
		// Passing the same cone on the wrong side, then the right side, shows that only the side
		// decides whether currentIndex advances.
		passGuideCone(trainer, 0, true);
		boolean wrongSideIgnored = trainer.currentIndex == 1;
		passGuideCone(trainer, 0, false);
		boolean rightSideCounted = trainer.currentIndex == 2 && bodies.get(circuit.ringsStart).color == 0x7CE3A1;
		walkToWaypoint(trainer, 2);
		// blockSteps.length covers all doors and cones, while attempts counts only the three
		// doors.
		boolean blockDone = trainer.currentIndex == circuit.blockSteps.length && trainer.attempts == 3;
		boolean reachedGoal = "¡AL ARCO!".equals(trainer.bestLabel);
		// Sixty ticks give one second of play before the ball is moved for the shot.
		for (int i = 0; i < 60; i++) {
			trainer.tick(0);
		}
		placeBallAtCorner(trainer);
		ok &= check(hasOpponents, "en el circuito hay un defensor IA (además del arquero)");
		ok &= check(clockIdle, "el reloj no corre hasta que movés la pelota");
		ok &= check(zigzagClean && poleCleared,
				"el slalom en zigzag: los " + trainer.checkpointIndex + " conos bien pasados (quedan verdes)");
		ok &= check(phasesAnnounced && reachedGoal,
				"al pasar de fase sale su cartel (" + trainer.hitCount + " anunciadas), y al terminar el"
						+ " recorrido dice ¡AL ARCO!");
		ok &= check(wrongDoorIgnored && firstDoorCounted,
				"las puertas son cuadrados y van en orden: la 2 antes que la 1 no cuenta, la 1 con la pelota adentro sí");
		ok &= check(wrongSideIgnored && rightSideCounted,
				"un cono guía pasado del otro lado de su flecha no cuenta; del lado bueno sí");
		ok &= check(blockDone, "el bloque entero: las tres puertas y los cuatro conos guía");
		boolean goalTimed = trainer.outcome == TrainingScreen.Outcome.GOL && trainer.goals == 1 && trainer.bestTime > 0.0
				&& Math.abs(trainer.lastTime - trainer.elapsedTicks2 / 60.0) < 1e-09;
		ok &= check(goalTimed, "gol con el bloque hecho: " + trainer.getStatusMessage() + " (el mejor: "
				+ TrainingScreen.formatTime(trainer.bestTime) + ")");
		// After 142 more ticks the screen must have reset on its own: no outcome, counters at
		// zero, ball near x = -860 and defender back near its start.
		for (int i = 0; i < 142; i++) {
			trainer.tick(0);
		}
		ok &= check(trainer.outcome == null && trainer.checkpointIndex == 0 && trainer.attempts == 0
				&& trainer.currentIndex == 0 && !trainer.finished2
				&& Math.abs(trainer.world.ball().x - -860.0) < 1.0
				&& Math.abs(trainer.defender.body.x - circuit.defenders[0].centerY) < 1.0,
				"después del cartel, otra vuelta desde la salida (el defensor vuelve a su lugar)");
		// Cada cono del slalom se pasa de un lado: los mal pasados quedan rojos y suman segundos.
		trainer.setPosition(-850.0, 0.0);
		trainer.tick(0);
		// With offsets {40, 40, -40, 300, -40, 40}, the second pole repeats the first pole's side
		// and the fourth is passed 300 away. That gives exactly two bad poles, so two penalty
		// seconds.
		double[] saltados = {40.0, 40.0, -40.0, 300.0, -40.0, 40.0};
		for (int px = 0; px < circuit.poles.length; px++) {
			double x = circuit.poles[px][0];
			trainer.setPosition(x - 6.0, saltados[px]);
			trainer.tick(0);
			trainer.setPosition(x + 6.0, saltados[px]);
			trainer.tick(0);
		}
		int penalizadosAntes = trainer.penaltySeconds;
		// Body 4 is the second slalom pole (3 + 1), the first one passed on the wrong side.
		boolean marked = trainer.world.scene.bodies.get(4).color == 0xFF3B3B;
		Body ballP = trainer.world.ball();
		// The ball starts at x = 962 moving +4 per tick, and the loop stops at the first outcome,
		// after at most 20 ticks.
		ballP.x = 962.0;
		ballP.y = 0.0;
		ballP.vx = 4.0;
		ballP.vy = 0.0;
		for (int i = 0; i < 20 && trainer.outcome == null; i++) {
			trainer.tick(0);
		}
		// Two penalty seconds must show up in getMatchTime, so it must be at least 2.0.
		boolean lightTouchPunished = penalizadosAntes == 2 && marked && trainer.getMatchTime() >= 2.0;
		ok &= check(lightTouchPunished,
				"un cono del mismo lado que el anterior y otro salteado por lejos: " + penalizadosAntes
						+ " mal pasados (rojos), +" + penalizadosAntes + " s");
		// Sin el bloque hecho meterla no vale, y se avisa qué falta.
		boolean blockExplained = trainer.outcome == TrainingScreen.Outcome.FALTA
				&& "TE FALTÓ LA PUERTA 1".equals(trainer.getStatusMessage()) && trainer.goals == 1;
		ok &= check(blockExplained, "meterla sin hacer el bloque no vale: " + trainer.getStatusMessage());

		for (int i = 0; i < 142; i++) {
			trainer.tick(0);
		}
		trainer.setPosition(-850.0, 0.0);
		// 3610 ticks: algo más de un minuto a 60 por segundo
		for (int i = 0; i < 3610 && trainer.outcome == null; i++) {
			trainer.tick(0);
		}
		ok &= check(trainer.outcome == TrainingScreen.Outcome.TIEMPO,
				"al minuto se acaba el tiempo (" + trainer.getStatusMessage() + ")");

		CircuitMap.Defender guard = circuit.defenders[0];
		TrainingScreen sombra = new TrainingScreen(null, null, 54L);
		sombra.enterPhase(TrainingScreen.TrainingMode.CIRCUITO, stadium);
		sombra.setPosition(-850.0, 0.0);
		sombra.tick(0);
		Body sombraBall = sombra.world.ball();
		Body sombraDef = sombra.defender.body;
		boolean stayed = true;
		// For 240 ticks (4 s) the ball is held 60 left of and 60 above door 1, and the defender
		// may never drift more than 30 from its spot.
		for (int i = 0; i < 240; i++) {
			double[] door0 = circuit.doors[0];
			sombra.setPosition(door0[0] - 60.0, door0[1] + 60.0);
			sombra.tick(0);
			if (Math.hypot(sombraDef.x - guard.centerY, sombraDef.y - guard.reach) > 30.0) {
				stayed = false;
			}
		}
		ok &= check(stayed, "antes de entrar a la puerta 1 el defensor no te sigue: se queda en su lugar");
		runRoutesFrom(sombra, 0);
		sombra.setPosition(guard.centerY - 140.0, -150.0);
		sombra.tick(0);
		boolean blockerMoved = false;
		double defFastest = 0.0;
		// Up to 480 ticks; a ball speed above 1.5 counts as the defender having reached and kicked
		// it, which stops the loop.
		for (int i = 0; i < 480 && !blockerMoved; i++) {
			sombra.tick(0);
			defFastest = Math.max(defFastest, Math.hypot(sombraDef.vx, sombraDef.vy));
			if (Math.hypot(sombraBall.vx, sombraBall.vy) > 1.5) {
				blockerMoved = true;
			}
		}
		ok &= check(blockerMoved, "el defensor va a la pelota que está en su bloque y la despeja");
		// Con la pelota afuera del bloque, el defensor no tiene que salir a buscarla.
		sombra.setPosition(guard.right + 200.0, 0.0);
		// Starting at -1E09 means the first defender x always replaces it, so stray ends as the
		// furthest x reached.
		double stray = -1E09;
		for (int i = 0; i < 360; i++) {
			// The ball is pinned again every tick so it can't drift back into the block.
			sombra.setPosition(guard.right + 200.0, 0.0);
			sombra.tick(0);
			defFastest = Math.max(defFastest, Math.hypot(sombraDef.vx, sombraDef.vy));
			stray = Math.max(stray, sombraDef.x);
		}
		// velocidad tope de una persona con la física de la cancha
		double meTardoEnLlegar = stadium.playerPhysics.rollingResistance / (1.0 - stadium.playerPhysics.airDrag);
		ok &= check(stray <= guard.right,
				String.format("el defensor no sale de su bloque: con la pelota afuera llegó hasta x = %.0f"
						+ " (el bloque termina en %.0f)", stray, guard.right));
		ok &= check(defFastest < meTardoEnLlegar * 0.75,
				String.format("el defensor es más lento que vos: hasta %.2f (una persona llega a %.2f)",
						defFastest, meTardoEnLlegar));

		walkToWaypoint(sombra, 0);
		sombra.setPosition(guard.centerY, 230.0);
		boolean escorted = true;
		for (int i = 0; i < 180; i++) {
			// For 180 ticks the ball is pinned at y = 230; if the defender ever comes within 120,
			// it counts as still following.
			sombra.setPosition(guard.centerY, 230.0);
			sombra.tick(0);
			if (Math.hypot(sombraDef.x - guard.centerY, sombraDef.y - 230.0) < 120.0) {
				escorted = false;
			}
		}
		ok &= check(escorted, "después de la puerta 3 el defensor ya no te sigue");

		// Con el bloque hecho, una pelota que va derecha al medio del arco la ataja el arquero IA.
		TrainingScreen portero = new TrainingScreen(null, null, 52L);
		// Only the circuit difficulty is set. The test expects turnLimit() to read 2 here and 0
		// after switching to TIRADOR, so each mode keeps its own setting.
		portero.difficulty2 = 2;
		portero.difficulty = 0;
		portero.enterPhase(TrainingScreen.TrainingMode.CIRCUITO, stadium);
		boolean perSeparada = portero.turnLimit() == 2;
		portero.setPosition(-850.0, 0.0);
		portero.tick(0);
		walkToWaypoint(portero, 0);
		for (int i = 0; i < 120; i++) {
			portero.tick(0);
		}
		Body pelotaPor = portero.world.ball();
		// The ball starts at x = 840 on the centre line, moving +3.2 per tick straight at the
		// goal.
		pelotaPor.x = 840.0;
		pelotaPor.y = 0.0;
		pelotaPor.vx = 3.2;
		pelotaPor.vy = 0.0;
		for (int i = 0; i < 200 && portero.outcome == null; i++) {
			portero.tick(0);
		}
		TrainingScreen.Outcome atajada = portero.outcome;
		ok &= check(atajada == TrainingScreen.Outcome.ATAJADA,
				"el arquero IA ataja una pelota que va al medio (" + atajada + ")");
		// Switching the same screen to TIRADOR with another stadium must also leave defender null.
		portero.enterPhase(TrainingScreen.TrainingMode.TIRADOR, Stadium.fromJson(Ventana.stadiumJson("nanduti-futsal-x3")));
		ok &= check(perSeparada && portero.turnLimit() == 0 && portero.defender == null,
				"la dificultad del circuito es aparte de la de Tiros, y en Tiros no hay defensor");

		// Tiros fuertes contra la línea, al costado del arco: ninguno tiene que escaparse por detrás.
		int offTarget = 0;
		int totalShots = 0;
		// 5 kick speeds times 6 aims make 30 shots, each on a new screen with seed 53 so no shot
		// inherits the previous one's state.
		for (double kick : new double[] {6.0, 10.0, 15.0, 20.0, 25.0}) {
			for (double aim : new double[] {-300.0, -150.0, -96.0, 96.0, 150.0, 300.0}) {
				TrainingScreen tirador = new TrainingScreen(null, null, 53L);
				tirador.enterPhase(TrainingScreen.TrainingMode.CIRCUITO, stadium);
				Body pelota = tirador.world.ball();
				// The shooter is moved to x = 560 before the shot.
				tirador.shooter.body.x = 560.0;
				pelota.x = 900.0;
				pelota.y = aim;
				pelota.vx = kick;
				pelota.vy = 0.0;
				for (int i = 0; i < 90; i++) {
					tirador.tick(0);
				}
				totalShots++;
				// After 90 ticks, a ball past x = 960 counts as having escaped.
				if (pelota.x > 960.0) {
					offTarget++;
				}
			}
		}
		ok &= check(offTarget == 0, "una pelota fuerte contra la línea, al costado del arco, no se"
				+ " escapa (" + offTarget + " de " + totalShots + " tiros)");
		return ok;
	}

}
