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
        assertEquals(ball.color & 0xFFFFFF, pixelAt(img, r, ball.x, ball.y));
        assertEquals(Team.ROJO.color, pixelAt(img, r, red.body.x, red.body.y));
        // The camera follows the ball, held inside the stadium's camera bounds.
        double halfW = 320 / r.cameraScale;
        assertEquals(Math.max(-420 + halfW, Math.min(420 - halfW, ball.x)), r.cameraX, 1e-9);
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
        for (int t = 0; t < 1200 && m.state != Match.STATE_GOAL; t++) {
            red.setInput(8);
            m.tick();
        }
        assertEquals(1, m.blueGoals, "the ball went into blue's goal: red's goal");
        MatchRenderer r = new MatchRenderer();
        BufferedImage scored = board(r, m);
        m.blueGoals = 0;
        BufferedImage before = board(r, m);
        int left = 0, right = 0;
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

    private static int pixelAt(BufferedImage img, MatchRenderer r, double x, double y) {
        int sx = (int) Math.floor(img.getWidth() / 2.0 + (x - r.cameraX) * r.cameraScale);
        int sy = (int) Math.floor(img.getHeight() / 2.0 + (y - r.cameraY) * r.cameraScale);
        return img.getRGB(sx, sy) & 0xFFFFFF;
    }
}
