/*
 * Drives TrainingScreen's training modes with no window, by calling tick directly: a corner shot,
 * a double touch, a circuit lap that ends in a timed goal, the carousel's card box and two watched
 * plays. Each test builds a screen with a fixed seed, then picks a mode and a field through
 * enterPhase. It places the player with setPosition or lineUp, kicks with one tick(16) and then
 * runs tick(0) until outcome is set. Every wait loop has a cap, so a run that never ends fails its
 * assertion instead of hanging.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrainingTest {

    /** Pone a la persona detrás de la pelota, mirando a (tx, ty). */
    private static void lineUp(TrainingScreen screen, double tx, double ty) {
        Body ball = screen.match.getBall();
        Body me = screen.goalkeeper.body;
        double d = Math.hypot(tx - ball.x, ty - ball.y);
        me.x = ball.x - (tx - ball.x) / d * (me.radius + ball.radius + 2);
        me.y = ball.y - (ty - ball.y) / d * (me.radius + ball.radius + 2);
        // Zeroing the speed keeps the body from drifting off the line before the kick.
        me.vx = me.vy = 0;
    }

    @Test
    void aShotKickedIntoTheCornerIsAGoalAndStartsTheStreak() {
        TrainingScreen screen = new TrainingScreen(null, null, 7);
        screen.difficulty = 0;
        screen.enterPhase(TrainingScreen.Mode.TIRADOR, AiUtil.Scenario.fieldFor(3));
        screen.setPosition(screen.aimCenter - 70, screen.goalBottom - 16);
        lineUp(screen, screen.aimCenter + 20, screen.goalBottom - 16);
        // Each kick in these tests is this tick(16) after lineUp. The tick(0) calls that follow
        // only let the ball travel.
        screen.tick(16);
        for (int i = 0; i < 120 && screen.outcome == null; i++)
            screen.tick(0);
        assertEquals(TrainingScreen.Outcome.GOL, screen.outcome);
        assertEquals("¡GOL!", screen.getStatusMessage());
        assertEquals(1, screen.goals);
        assertEquals(1, screen.streak);
        assertTrue(screen.newRecord);
        // The first goal at difficulty 0 sets the record, so the stored best score is 1.
        assertEquals(1, screen.bestScore(), "récord de tirador-0 guardado");
        // El cartel dura su rato y después se arma el tiro siguiente.
        for (int i = 0; i < 90; i++)
            screen.tick(0);
        // After 90 more ticks the banner is gone and outcome is null again, with the goal counted
        // as one shot taken.
        assertNull(screen.outcome);
        assertEquals(1, screen.shotsTaken);
    }

    @Test
    void kickingTheBallAgainAfterItLeftTheFootIsADoubleTouch() {
        TrainingScreen screen = new TrainingScreen(null, null, 12);
        screen.enterPhase(TrainingScreen.Mode.TIRADOR, AiUtil.Scenario.fieldFor(3));
        lineUp(screen, screen.aimCenter, screen.goalCenterY());
        screen.tick(16);
        // Five plain ticks move the ball away from the foot and do not yet produce an outcome.
        for (int i = 0; i < 5; i++)
            screen.tick(0);
        assertNull(screen.outcome);
        // Standing behind the moving ball again and kicking a second time gives DOBLE, with no
        // goal counted.
        lineUp(screen, screen.aimCenter, screen.goalCenterY());
        screen.tick(16);
        assertEquals(TrainingScreen.Outcome.DOBLE, screen.outcome);
        assertEquals("¡DOBLE TOQUE!", screen.getStatusMessage());
        assertEquals(0, screen.goals);
    }

    @Test
    void aCircuitLapWithTheBlockDoneRecordsItsTime() {
        Stage circuit = Stage.byNumber(1);
        TrainingScreen screen = new TrainingScreen(null, null, 51);
        screen.circuitDifficulty = 0;
        screen.enterPhase(TrainingScreen.Mode.CIRCUITO, Stadium.fromJson(circuit.toJson()));
        assertNotNull(screen.defender);
        int side = 1;
        // Each pole is crossed from 6 px left to 6 px right, 40 px above or below it, and side
        // flips every pole so the run weaves.
        for (double[] pole : circuit.poles) {
            screen.setPosition(pole[0] - 6, pole[1] + side * 40);
            screen.tick(0);
            screen.setPosition(pole[0] + 6, pole[1] + side * 40);
            screen.tick(0);
            side = -side;
        }
        for (int[] step : circuit.paths) {
            // In a path step, step[0] == 0 means a door, touched at its coordinates. Any other
            // value means a ring, crossed like a pole, with ring[2] choosing the side.
            if (step[0] == 0) {
                screen.setPosition(circuit.doors[step[1]][0], circuit.doors[step[1]][1]);
                screen.tick(0);
            } else {
                double[] ring = circuit.rings[step[1]];
                screen.setPosition(ring[0] - 6, ring[1] + ring[2] * 40);
                screen.tick(0);
                screen.setPosition(ring[0] + 6, ring[1] + ring[2] * 40);
                screen.tick(0);
            }
        }
        // Every path step counted and no penalty seconds are needed before the closing shot.
        assertEquals(circuit.paths.length, screen.currentIndex);
        assertEquals(0, screen.penaltySeconds);
        // Desde la zona de tiro, al palo de arriba.
        screen.setPosition(820, 0);
        lineUp(screen, screen.aimCenter + 20, screen.goalLeft + 18);
        // One plain tick at the shooting spot comes before the kicking tick.
        screen.tick(0);
        screen.tick(16);
        for (int i = 0; i < 200 && screen.outcome == null; i++)
            screen.tick(0);
        assertEquals(TrainingScreen.Outcome.GOL, screen.outcome, screen.getStatusMessage());
        assertTrue(screen.bestTime > 0);
        // The lap time equals the match clock at the goal, and lastTime holds the same value as
        // the new best.
        assertEquals(screen.getMatchTime(), screen.bestTime, 1e-9);
        assertEquals(screen.bestTime, screen.lastTime, 1e-9);
        assertTrue(screen.getStatusMessage().startsWith("¡GOL!"));
    }

    @Test
    void theCarouselsHoverBoxLiesOnTheCentredCard() {
        TrainingScreen screen = new TrainingScreen(null, null, 7);
        // The third of five cards, settled in the middle of a 1000 px strip: its box is centred.
        int[] box = screen.layoutBox(5, 2.0, 300, 200, 300, 1000, 50);
        // 400 is (1000 - 200) / 2, the left edge that centres the 200 px box in the 1000 px strip.
        assertEquals(400, box[0]);
        assertEquals(200, box[2]);
    }

    @Test
    void aWatchedPlayEndsInAnOutcomeThatCounts() {
        TrainingScreen screen = new TrainingScreen(null, null, 42);
        screen.playIndex = 2;
        screen.finalJugada = true;
        screen.enterPhase(TrainingScreen.Mode.JUGADA, AiUtil.Scenario.fieldFor(7));
        // The cap is 3600 ticks.
        for (int i = 0; i < 60 * 60 && screen.outcome == null; i++)
            screen.tick(0);
        assertNotNull(screen.outcome);
        assertNotNull(screen.getStatusMessage());
        // Exactly one of the two counters goes up: a finished shot, or a bot goal when the play is
        // cut off.
        assertEquals(1, screen.shotsTaken + screen.botGoals, "la jugada cuenta como tiro o como cortada");
    }

    @Test
    void aWatchedPlayReachesItsGoalThroughItsSlots() throws Exception {
        TrainingScreen screen = new TrainingScreen(null, null, 505);
        screen.playIndex = 5;
        screen.finalJugada = true;
        screen.enterPhase(TrainingScreen.Mode.JUGADA, Stadium.fromJson(Ventana.loadCancha("nanduti-futsal-x7")));
        Routine.Lineup play = screen.currentPlay;
        java.util.List<Integer> slots = new java.util.ArrayList<>();
        for (int i = 0; i < 60 * 60 && screen.outcome == null; i++) {
            // A slot index is added only when it differs from the last one recorded, so slots
            // holds the order of slot changes.
            if (slots.isEmpty() || slots.get(slots.size() - 1) != play.currentSlot().index)
                slots.add(play.currentSlot().index);
            screen.tick(0);
        }
        assertEquals(TrainingScreen.Outcome.GOL, screen.outcome);
        assertEquals(play.sequence.size(), play.passCount, "hizo todas las acciones de la jugada");
        // The expected order is the slots 3, 4 and then 1.
        assertEquals(java.util.List.of(3, 4, 1), slots, "la pelota pasó por sus puestos: el 5, el 7 y el lateral");
        assertEquals(2, play.currentSlot().team, "el último puesto es el que remata");
    }
}
