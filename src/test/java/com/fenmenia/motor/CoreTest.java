/*
 * Loads each bundled stadium through a helper that reads it from the classpath and parses its
 * JSON. The physics tests then drive Match through player input bits, or by placing the ball
 * directly, and assert on scores, state, positions and velocities after a bounded number of ticks.
 * The last test writes a stadium to bytes, reads it back and compares the checksums.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The stadiums that ship, the physics and a match played out through the players' keys. */
class CoreTest {

    private static Stadium bundled(String slug) throws Exception {
        // The resource path is /canchas/<slug>.hbs. The slug is the assertion message, so a
        // missing file fails with its name instead of breaking inside readAll.
        try (InputStream in = CoreTest.class.getResourceAsStream("/canchas/" + slug + ".hbs")) {
            assertNotNull(in, slug);
            return Stadium.fromJson(new String(StreamUtils.readAll(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    void everyBundledStadiumLoads() throws Exception {
        for (String slug : new String[]{"nanduti-futsal-x3", "nanduti-futsal-x4", "nanduti-futsal-x5",
                "nanduti-futsal-x7", "Training"}) {
            Stadium s = bundled(slug);
            // Every shipped stadium must have exactly two goals, red's listed first, plus a
            // non-empty set of red spawn points and the same number on each side.
            assertEquals(2, s.goals.size(), slug);
            assertEquals(Team.ROJO, s.goals.get(0).team, slug);
            assertEquals(Team.AZUL, s.goals.get(1).team, slug);
            assertFalse(s.redSpawnPoints.isEmpty(), slug);
            assertEquals(s.redSpawnPoints.size(), s.blueSpawnPoints.size(), slug);
        }
    }

    @Test
    void everyCataloguePitchImageFitsTheX5Stadium() throws Exception {
        PitchRenderer pitches = new PitchRenderer();
        Stadium x5 = bundled("nanduti-futsal-x5");
        assertFalse(pitches.getStadiums().isEmpty());
        // Every catalogue entry, looked up by its key, must produce a pitch for the x5 stadium.
        for (PitchRenderer.StadiumInfo s : pitches.getStadiums()) assertNotNull(pitches.buildPitch(s.key, x5), s.key);
    }

    @Test
    void playersCarryAndKickTheBallIntoTheGoalAndTheMatchRestartsFromKickoff() throws Exception {
        Match m = new Match();
        Player red = new Player("Rojo", Team.ROJO), blue = new Player("Azul", Team.AZUL);
        m.players.add(red);
        m.players.add(blue);
        m.setup(bundled("nanduti-futsal-x3"));
        List<Team> scorers = new ArrayList<>();
        m.listener = new Match.Listener() {
            @Override public void onGoal(Team anotador) { scorers.add(anotador); }
        };
        // The start positions set by setup are kept so the kickoff reset can be compared to them
        // exactly.
        double redStartX = red.body.x, blueStartX = blue.body.x;

        // Red runs right, takes the ball along and kicks it once it has pushed it past 200;
        // blue gets out of the way.
        blue.setInput(1);
        for (int t = 0; t < 1200 && m.state != Match.STATE_GOAL; t++) {
            // The input is a bit set: 8 alone while the ball is at x 200 or less, then 8 | 16 = 24
            // once it passes.
            red.setInput(m.getBall().x > 200 ? 8 | 16 : 8);
            m.tick();
        }
        assertEquals(Match.STATE_GOAL, m.state);
        assertEquals(List.of(Team.ROJO), scorers);
        // The ball went into blue's goal: a goal for red.
        assertEquals(1, m.redScore);
        assertEquals(0, m.blueScore);

        // Both inputs are cleared so nobody moves while the goal pause runs out and the kickoff is
        // laid out.
        red.setInput(0);
        blue.setInput(0);
        // The goal state is given at most 200 ticks to pass into the kickoff.
        for (int t = 0; t < 200 && m.state == Match.STATE_GOAL; t++) m.tick();
        assertEquals(Match.STATE_KICKOFF, m.state);
        // After the reset the ball is back at x 0 with no speed, and both players stand exactly
        // where setup first put them.
        assertEquals(0, m.getBall().x);
        assertEquals(0, m.getBall().vx);
        assertEquals(redStartX, red.body.x);
        assertEquals(blueStartX, blue.body.x);
    }

    @Test
    void aPlayerMovedToTheSpectatorsLeavesNoDiscOnThePitchAfterTheKickoff() throws Exception {
        Match m = new Match();
        Player red = new Player("Rojo", Team.ROJO);
        m.players.add(red);
        m.setup(bundled("nanduti-futsal-x3"));
        Body disc = red.body;
        assertTrue(m.world.bodies.contains(disc));
        red.team = Team.ESPECTADOR;
        // The team change only shows after resetPositions, which must clear the player's body and
        // remove its disc from world.bodies.
        m.resetPositions();
        assertNull(red.body);
        assertFalse(m.world.bodies.contains(disc));
    }

    @Test
    void theBallBouncesOffTheWall() throws Exception {
        Match m = new Match();
        m.setup(bundled("nanduti-futsal-x3"));
        Body ball = m.getBall();
        // The ball starts at y 250 moving 5 per tick toward the line at y 270. Within 10 ticks vy
        // must change sign and the ball's edge must not pass 270, with 0.001 of slack.
        ball.x = 100;
        ball.y = 250;
        ball.vy = 5;
        for (int t = 0; t < 10; t++) m.tick();
        assertTrue(ball.vy < 0, "vy " + ball.vy);
        assertTrue(ball.y + ball.radius <= 270.001, "y " + ball.y);
    }

    @Test
    void aStadiumReadBackFromItsBytesHasTheSameChecksum() throws Exception {
        Stadium s = bundled("nanduti-futsal-x3");
        Stadium back = Stadium.read(new ByteReader(s.toBytes()));
        // Without the received bytes, the checksum comes from the fields that were read.
        back.cachedBytes = null;
        // The two checksums match only if the fields read back from bytes encode the same stadium
        // as the one parsed from JSON.
        assertEquals(s.checksum(), back.checksum());
        assertEquals(s.segments.size(), back.segments.size());
    }
}
