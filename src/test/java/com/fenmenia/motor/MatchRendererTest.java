/*
 * Renders matches into off-screen images and checks the pixels. It checks the ball and a red
 * player at the spots the camera math predicts, and the cached pitch layer against a plain redraw.
 * It also checks the scoreboard after a red goal and the stands, which react only when the room
 * reports a goal. Each match is driven with tick and player input and then drawn through render or
 * renderBoard. pixelAt repeats the world-to-screen mapping using the renderer's public camera
 * fields.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class MatchRendererTest {

    @Test
    void aRunningMatchShowsTheBallAndARedPlayerWhereTheCameraPutsThem() throws Exception {
        Stadium stadium;
        try (InputStream in = MatchRendererTest.class.getResourceAsStream("/canchas/nanduti-futsal-x3.hbs")) {
            stadium = Stadium.fromJson(new String(StreamUtils.readAll(in), StandardCharsets.UTF_8));
        }
        Match m = new Match();
        Player red = new Player("Rojo", Team.ROJO), blue = new Player("Azul", Team.AZUL);
        m.players.add(red);
        m.players.add(blue);
        m.setup(stadium);
        // Red runs to the ball and pushes it off the centre spot.
        for (int t = 0; t < 150; t++) {
            // Input 8 is held for all 150 ticks, enough for red to reach the ball and move it past
            // x 0.
            red.setInput(8);
            m.tick();
        }
        assertTrue(MatchRenderer.isMatchActive(m));
        assertTrue(m.getBall().x > 0, "ball " + m.getBall().x);

        MatchRenderer r = new MatchRenderer();
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        r.render(g, 640, 360, m, 0);
        g.dispose();

        Body ball = m.getBall();
        // getRGB on a TYPE_INT_RGB image returns an opaque alpha byte, so both sides are masked to
        // the low 24 bits before comparing.
        assertEquals(ball.color & 0xFFFFFF, pixelAt(img, r, ball.x, ball.y));
        assertEquals(Team.ROJO.color, pixelAt(img, r, red.body.x, red.body.y));
        // The camera follows the ball, held inside the stadium's camera bounds.
        double halfW = 320 / r.cameraScale;
        assertEquals(Math.max(-420 + halfW, Math.min(420 - halfW, ball.x)), r.cameraX, 1e-9);
    }

    @Test
    void theStillPitchIsBuiltOnceThenPastedWhereThePlainDrawingPutsIt() throws Exception {
        Match m = new Match();
        Player red = new Player("Rojo", Team.ROJO);
        m.players.add(red);
        m.setup(Stadium.fromName("Big"));
        MatchRenderer still = new MatchRenderer(), plain = new MatchRenderer();
        // The plain renderer draws the pitch on every frame and is the reference the cached layer
        // is compared against.
        plain.plain = true;
        BufferedImage a = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        BufferedImage b = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        // The camera follows the ball as it rolls: three frames, each from another spot.
        m.getBall().vx = 7;
        for (int frame = 0; frame < 3; frame++) {
            m.tick();
            // Both renderers draw the same match state, each into its own image.
            for (Object[] pair : new Object[][]{{still, a}, {plain, b}}) {
                Graphics2D g = ((BufferedImage) pair[1]).createGraphics();
                ((MatchRenderer) pair[0]).render(g, 640, 360, m, 0.5);
                g.dispose();
            }
            // Pasted on whole pixels, the pitch lies at most a fraction of a pixel off: no channel
            // further than 64 from the plain drawing's, the tolerance the still check uses.
            for (int y = 0; y < 360; y++)
                for (int x = 0; x < 640; x++)
                    for (int shift = 0; shift < 24; shift += 8)
                        assertEquals(b.getRGB(x, y) >> shift & 255, a.getRGB(x, y) >> shift & 255, 64, "frame " + frame + " at " + x + "," + y);
        }
        // The counters show the still renderer built its layer once and pasted it on all three
        // frames, while the plain one used neither path.
        assertNotEquals(0, still.cameraX);
        assertEquals(1, still.capaCanchaArmada);
        assertEquals(3, still.capaCanchaPegada);
        assertEquals(0, plain.capaCanchaArmada + plain.capaCanchaPegada);
        // Mirroring the pitch image builds the layer again.
        still.field.modeMirror = true;
        Graphics2D g = a.createGraphics();
        still.render(g, 640, 360, m, 0.5);
        g.dispose();
        assertEquals(2, still.capaCanchaArmada);
    }

    /** Red's goal goes into blue's goal; the board shows it under RED, on the left, and nothing changes on the right. */
    @Test
    void redsGoalShowsOnRedsSideOfTheBoard() throws Exception {
        Stadium stadium;
        try (InputStream in = MatchRendererTest.class.getResourceAsStream("/canchas/nanduti-futsal-x3.hbs")) {
            stadium = Stadium.fromJson(new String(StreamUtils.readAll(in), StandardCharsets.UTF_8));
        }
        Match m = new Match();
        Player red = new Player("Rojo", Team.ROJO);
        m.players.add(red);
        m.setup(stadium);
        // No blue player is present, so red pushing with input 8 alone carries the ball into
        // blue's goal within the 1200-tick cap.
        for (int t = 0; t < 1200 && m.state != Match.STATE_GOAL; t++) {
            red.setInput(8);
            m.tick();
        }
        assertEquals(1, m.redScore, "the ball went into blue's goal: red's goal");
        MatchRenderer r = new MatchRenderer();
        BufferedImage scored = board(r, m);
        // The board is drawn a second time with red's score set back to 0, so any pixel that
        // differs belongs to red's score.
        m.redScore = 0;
        BufferedImage before = board(r, m);
        int left = 0, right = 0;
        // The 90 rows cover the whole board image, and x 320 splits it into red's half on the left
        // and blue's on the right.
        for (int y = 0; y < 90; y++) for (int x = 0; x < 640; x++)
            if (scored.getRGB(x, y) != before.getRGB(x, y)) { if (x < 320) left++; else right++; }
        assertTrue(left > 40 && right == 0, left + " points changed on red's side, " + right + " on blue's");
    }

    private static BufferedImage board(MatchRenderer r, Match m) {
        BufferedImage img = new BufferedImage(640, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        r.renderBoard(g, 640, m, 0);
        g.dispose();
        return img;
    }

    @Test
    void aGoalOfMyTeamInARoomMakesTheStandsCelebrate() {
        Stadium stadium = Stadium.fromName("Classic");
        Match m = new Match();
        Player me = new Player("Yo", Team.ROJO);
        // The id 3 matches localPlayerId below, which is how the room knows this player is the
        // local one.
        me.id = 3;
        m.players.add(me);
        m.setup(stadium);
        // The room's local copy of the match, with me on red; the window's stands listen to it. A
        // second renderer, not listening, draws the same frames for comparison.
        RemoteRoom room = new RemoteRoom();
        room.roomState = new GameFrame();
        room.roomState.players.add(me);
        room.localPlayerId = 3;
        MatchRenderer r = new MatchRenderer(), plain = new MatchRenderer();
        for (MatchRenderer each : new MatchRenderer[] {r, plain}) {
            // Both stadiums get the same settings (synchronous, a fixed 1/60 s step, the same team
            // key), so the listener is the only difference between them.
            each.stadium.synchronous = true;
            each.stadium.fixedStepSeconds = 1 / 60.0;
            each.stadium.teamKey = "boca";
        }
        // The match reports to room.gameCallbacks, and only r's stadium is registered as the
        // room's match listener.
        room.matchListener = r.stadium;
        m.listener = room.gameCallbacks;
        BufferedImage mine = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        BufferedImage other = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);

        // The kick-off starts play; then the ball crosses blue's goal line: a goal of my team.
        m.getBall().vx = 1;
        m.tick();
        Goal blue = stadium.goals.stream().filter(goal -> goal.team == Team.AZUL).findFirst().orElseThrow();
        // The goal line lies midway between the goal's bounds, and side is the sign of its x. For
        // a line at 370, the ball starts at 367 and moves at +6 per tick into the goal.
        double line = (blue.boundsLeft + blue.boundsRight) / 2, side = Math.signum(line);
        Body ball = m.getBall();
        ball.x = line - side * 3;
        ball.y = (blue.boundsTop + blue.boundsBottom) / 2;
        ball.vx = side * 6;
        for (int t = 0; t < 10 && m.state != Match.STATE_GOAL; t++) m.tick();
        assertEquals(Match.STATE_GOAL, m.state);

        int most = 0;
        // Sixty frames give the celebration time to show; most keeps the largest lastDrawn seen.
        for (int i = 0; i < 60; i++) {
            render(r, mine, m);
            render(plain, other, m);
            most = Math.max(most, r.stadium.lastDrawn);
        }
        // Only the listening renderer counted the goal and is still celebrating; the other one saw
        // nothing.
        assertEquals(1, r.stadium.goalCount);
        assertTrue(r.stadium.isGoalActive());
        assertTrue(most > 0, "the celebration drew nothing");
        assertEquals(0, plain.stadium.goalCount);
        int changed = 0;
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) if (mine.getRGB(x, y) != other.getRGB(x, y)) changed++;
        }
        // More than 500 differing pixels between the two 1280 x 720 frames show the stands were
        // drawn differently.
        assertTrue(changed > 500, "the stands look the same: " + changed);
        // shutdown is called only after all the assertions pass.
        room.shutdown();
    }

    private static void render(MatchRenderer r, BufferedImage img, Match m) {
        Graphics2D g = img.createGraphics();
        r.render(g, img.getWidth(), img.getHeight(), m, 0);
        g.dispose();
    }

    private static int pixelAt(BufferedImage img, MatchRenderer r, double x, double y) {
        // The point is mapped as the screen centre plus its offset from the camera times the
        // scale, then floored. For example, a width of 640, cameraX 10, scale 2 and x 30 give 320
        // + 40 = 360.
        int sx = (int) Math.floor(img.getWidth() / 2.0 + (x - r.cameraX) * r.cameraScale);
        int sy = (int) Math.floor(img.getHeight() / 2.0 + (y - r.cameraY) * r.cameraScale);
        return img.getRGB(sx, sy) & 0xFFFFFF;
    }
}
