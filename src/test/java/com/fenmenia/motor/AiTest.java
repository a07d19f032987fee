/*
 * Trains a randomly built model on one masked output, plays a bot match to its end, and runs one
 * factory generation, all from fixed seeds so every run gives the same numbers. Each test then
 * checks the result: the error drops, the score agrees with the winner, and the game counts add
 * up. The model and the factory are also written to text and read back, and must give the same
 * outputs or the same text.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import org.junit.jupiter.api.Test;

class AiTest {

    @Test
    void modelLearnsAMaskedTargetAndRoundTripsItsText() {
        // Seed 3 fixes both the weights and the input, so the before and after values are the same
        // on every run.
        Random random = new Random(3);
        Model model = Model.random(random);
        double[] in = new double[model.inputSize];
        for (int i = 0; i < in.length; i++)
            in[i] = random.nextDouble() * 2 - 1;
        // The scratch arrays are allocated once and passed to every predict and trainSample call,
        // which write their results into act, out and grad.
        double[] act = new double[model.inputSize], out = new double[model.outputSize], grad = new double[model.inputSize];
        model.predict(in, act, out);
        // Only output 1 is true in the mask, so only its distance from 0.9 is compared after
        // training.
        double before = out[1];

        double[] target = new double[model.outputSize];
        target[1] = 0.9;
        boolean[] mask = new boolean[model.outputSize];
        mask[1] = true;
        // The first call's error is the baseline that the 50 later calls on the same sample must
        // bring down.
        double firstError = model.trainSample(in, target, mask, 1.0, 0.05, act, out, grad);
        double error = firstError;
        for (int k = 0; k < 50; k++)
            error = model.trainSample(in, target, mask, 1.0, 0.05, act, out, grad);
        model.predict(in, act, out);
        assertTrue(Math.abs(out[1] - 0.9) < Math.abs(before - 0.9), "la salida 1 se acerca al objetivo");
        assertTrue(error < firstError, "el error baja: " + firstError + " -> " + error);

        // The copy rebuilt from text must predict within 1e-4 of the trained model, so the text
        // form may lose only that much precision in the weights.
        Model copy = Model.fromText(model.toText());
        double[] again = new double[model.outputSize];
        copy.predict(in, new double[model.inputSize], again);
        assertArrayEquals(out, again, 1e-4);
    }

    @Test
    void rulesBotsPlayAMatchToItsEnd() {
        AiUtil.BotMatch m = new AiUtil.BotMatch(AiUtil.Scenario.fieldFor(3), null, null, 5, null, 3);
        m.waitForKickoff = false;
        m.running = false;
        // 60 * 60 * 8 = 28800 steps is a cap, so a match that never finishes fails the assertion
        // instead of looping forever.
        for (int t = 0; t < 60 * 60 * 8 && !m.game.isFinished(); t++)
            m.step();
        assertTrue(m.game.isFinished(), "el partido termina (" + m.game.blueScore + "-" + m.game.redScore + ")");
        assertNotNull(m.game.winner);
        // The winner must agree with the score: ROJO exactly when red scored more.
        assertEquals(m.game.winner == Team.ROJO, m.game.redScore > m.game.blueScore);
        assertTrue(m.shots[0] + m.shots[1] > 0, "hubo remates: " + Arrays.toString(m.shots));
    }

    @Test
    void factoryRunsAGenerationAndKeepsItInText() throws Exception {
        AiUtil.Factory factory = new AiUtil.Factory(null, 11, 3);
        ExecutorService pool = AiUtil.newPool(2);
        try {
            factory.runGeneration(pool);
        } finally {
            // shutdownNow sits in finally so the pool's threads do not outlive the test if
            // runGeneration throws.
            pool.shutdownNow();
        }
        assertEquals(1, factory.generation);
        // One generation plays two games for each population member plus RECORD_GAMES more.
        assertEquals(2L * AiUtil.Factory.POPULATION + AiUtil.Factory.RECORD_GAMES, factory.gamesPlayed);
        assertEquals(1, factory.history.size());
        double[] h = factory.history.get(0);
        assertTrue(h[3] + h[4] <= AiUtil.Factory.RECORD_GAMES);
        assertEquals(AiUtil.Factory.POPULATION, factory.population.size());

        String text = factory.serialize();
        // A factory loaded from text must serialize to exactly the same text.
        AiUtil.Factory loaded = AiUtil.Factory.fromText(null, text, 12);
        assertEquals(text, loaded.serialize());
    }
}
