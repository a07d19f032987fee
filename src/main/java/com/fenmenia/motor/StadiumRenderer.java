package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * La hinchada: las tribunas alrededor de la cancha con la gente en los colores del club elegido.
 * Se mueven según el modo y festejan un rato después de un gol propio (refresh).
 */
final class StadiumRenderer {

    /** Un club que se puede poner en las tribunas. pattern 1: franjas por fila en vez de por columna. */
    static final class TeamStyle {
        final String key, clubName, stadiumName;
        final int[] colors;
        final int pattern;

        TeamStyle(String key, String clubName, String stadiumName, int pattern, int... colors) {
            this.key = key;
            this.clubName = clubName;
            this.stadiumName = stadiumName;
            this.pattern = pattern;
            this.colors = colors;
        }
    }

    static final TeamStyle[] TEAMS = {
            new TeamStyle("olimpia", "Olimpia", "Estadio Manuel Ferreira", 1, 0xFFFFFF, 0x111111),
            new TeamStyle("madrid", "Real Madrid", "Santiago Bernabéu", 0, 0xFFFFFF, 0xFEBE10, 0x00529F),
            new TeamStyle("hg", "HG", "Arena HG", 0, 0x1B1B1B, 0x38B6FF),
            new TeamStyle("boca", "Boca Juniors", "La Bombonera", 1, 0x00338D, 0xFCB514, 0x00338D),
            new TeamStyle("cerro", "Cerro Porteño", "La Nueva Olla", 0, 0xD50032, 0x00205B),
            new TeamStyle("river", "River Plate", "El Monumental", 0, 0xFFFFFF, 0xE30613),
            new TeamStyle("barcelona", "Barcelona", "Camp Nou", 0, 0xA50044, 0x004D98),
            new TeamStyle("nanduti", "Ñandutí", "El Ñandutí", 0, 0x38B6FF, 0xFFFFFF, 0x0B1A33),
    };

    /** El club por su clave; null si no hay ninguno con esa clave. */
    static TeamStyle findTeam(String key) {
        for (TeamStyle t : TEAMS) if (t.key.equals(key)) return t;
        return null;
    }

    /** Lo que dura un festejo. */
    private static final long CELEBRATION_NANOS = 4_000_000_000L;
    /** Lo hondo de cada tribuna y el lugar de cada persona, en unidades de la cancha. */
    private static final double DEPTH = 60, SEAT = 12;

    /** Clave del club de la hinchada; vacía, tribunas vacías. */
    volatile String teamKey = "";
    /**
     * Quiénes se mueven: 0 todos, 1 solo los de atrás de los arcos, 2 nadie, 3 según la cámara
     * (de cerca todos, de lejos los de atrás de los arcos).
     */
    volatile int mode = 3;
    /** Festejos empezados. */
    volatile int celebrations;
    private volatile long celebrateUntil;

    /** Festejo de un gol propio. */
    void refresh() {
        celebrations++;
        celebrateUntil = System.nanoTime() + CELEBRATION_NANOS;
    }

    boolean isCelebrating() {
        return celebrations > 0 && System.nanoTime() - celebrateUntil < 0;
    }

    /**
     * Dibuja las tribunas en coordenadas de la cancha (el Graphics ya tiene la cámara puesta):
     * arriba y abajo a lo largo de la cancha, y atrás de cada arco.
     */
    void draw(Graphics2D g, Stadium s, double scale) {
        TeamStyle team = findTeam(teamKey);
        if (team == null) return;
        double bw = s.bgWidth > 0 ? s.bgWidth : s.width, bh = s.bgHeight > 0 ? s.bgHeight : s.height;
        double sideX = bw + 50, sideY = bh + 20;
        boolean party = isCelebrating();
        boolean allMove = mode == 0 || mode == 3 && scale >= 1;
        boolean goalsMove = mode != 2;
        double t = System.nanoTime() / 1e9;
        g.setColor(new Color(0x2A2E36));
        g.fill(new Rectangle2D.Double(-sideX, -sideY - DEPTH, 2 * sideX, DEPTH));
        g.fill(new Rectangle2D.Double(-sideX, sideY, 2 * sideX, DEPTH));
        g.fill(new Rectangle2D.Double(-sideX - DEPTH, -sideY - DEPTH, DEPTH, 2 * (sideY + DEPTH)));
        g.fill(new Rectangle2D.Double(sideX, -sideY - DEPTH, DEPTH, 2 * (sideY + DEPTH)));
        int i = 0;
        for (double y = -sideY - DEPTH + SEAT / 2; y < sideY + DEPTH; y += SEAT) {
            for (double x = -sideX - DEPTH + SEAT / 2; x < sideX + DEPTH; x += SEAT, i++) {
                boolean behindGoal = Math.abs(x) > sideX;
                if (!behindGoal && Math.abs(y) < sideY) continue;
                int row = (int) Math.floor(y / SEAT), column = (int) Math.floor(x / SEAT);
                int color = team.colors[Math.floorMod(team.pattern == 1 ? row : column, team.colors.length)];
                double jump = 0;
                if (behindGoal ? goalsMove : allMove) {
                    // Cada uno con su propio ritmo; festejando saltan más alto.
                    jump = Math.sin(t * (party ? 9 : 3) + i * 1.7) * (party ? 3.5 : 1.2);
                }
                g.setColor(new Color(color));
                g.fill(new Ellipse2D.Double(x - 4, y - 4 + jump, 8, 8));
            }
        }
    }
}
