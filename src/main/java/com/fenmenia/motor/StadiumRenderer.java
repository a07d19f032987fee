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

    /** Lo que dura cada vuelta de la hinchada, en segundos; todo lo que suena da vueltas enteras en ella. */
    private static final double LOOP_SECONDS = 9.0;
    private static final int RATE = 44100;

    /**
     * Los sonidos de la hinchada del club, en estéreo intercalado a 44100 por segundo: [0] el
     * murmullo de fondo y [1] el canto del club, dos vueltas de 9 s que empalman sin corte, y [2]
     * el grito de gol, que suena una vez. El canto sale de los colores del club: cada club
     * canta en su tono y a su ritmo.
     */
    static float[][] loadSounds(TeamStyle team) {
        int frames = (int) (LOOP_SECONDS * RATE);
        int seed = team.key.hashCode();
        java.util.Random rng = new java.util.Random(seed);
        // El murmullo: ruido filtrado, cada lado con el suyo; el final se funde con el principio.
        float[] base = new float[frames * 2];
        int fade = RATE / 2;
        for (int ch = 0; ch < 2; ch++) {
            double[] noise = new double[frames + fade];
            double low = 0, slow = 0;
            for (int i = 0; i < noise.length; i++) {
                low += (rng.nextGaussian() - low) * 0.08;
                slow += (rng.nextGaussian() - slow) * 0.0004;
                noise[i] = low * (1 + 0.4 * slow);
            }
            for (int i = 0; i < frames; i++) {
                double v = noise[i];
                if (i < fade) v = v * i / fade + noise[frames + i] * (1 - (double) i / fade);
                base[i * 2 + ch] = (float) v;
            }
        }
        // El canto: voces en el tono del club, golpes de bombo y palmas a su ritmo. Las
        // frecuencias son múltiplos de 1/9 Hz, así cada vuelta termina donde empieza.
        float[] chant = new float[frames * 2];
        int color = team.colors[0] ^ team.colors[team.colors.length - 1] << 3;
        double step = 1 / LOOP_SECONDS;
        double pitch = Math.round((180 + Math.floorMod(color, 90)) / step) * step;
        int beats = 16 + 2 * Math.floorMod(seed, 3);
        for (int i = 0; i < frames; i++) {
            double t = (double) i / RATE;
            double beat = t * beats / LOOP_SECONDS;
            double phase = beat - Math.floor(beat);
            int n = (int) beat;
            // La melodía sube y baja de a pares de golpes: una nota por cada dos.
            double note = pitch * (1 + 0.25 * ((n / 2 + Math.floorMod(seed >> (n % 8), 3)) % 3) / 2.0);
            note = Math.round(note / step) * step;
            double voice = 0;
            for (int h = 1; h <= 4; h++) voice += Math.sin(2 * Math.PI * note * h * t) / h;
            double vowel = Math.sin(Math.PI * Math.min(1, phase * 1.3));
            double drum = n % 2 == 0 ? Math.exp(-phase * 18) * Math.sin(2 * Math.PI * 60 * step * Math.round(1 / step) * t) : 0;
            double clap = n % 4 == 3 ? Math.exp(-phase * 40) * (rng.nextDouble() * 2 - 1) : 0;
            double v = voice * vowel * 0.5 + drum * 0.8 + clap * 0.4;
            chant[i * 2] = (float) (v * (0.9 + 0.1 * Math.sin(2 * Math.PI * step * t)));
            chant[i * 2 + 1] = (float) (v * (0.9 - 0.1 * Math.sin(2 * Math.PI * step * t)));
        }
        // El grito de gol: tres segundos que suben y se apagan.
        int goalFrames = 3 * RATE;
        float[] goal = new float[goalFrames * 2];
        for (int i = 0; i < goalFrames; i++) {
            double t = (double) i / RATE;
            double env = Math.min(1, t * 4) * Math.exp(-Math.max(0, t - 1.8) * 2.5);
            double v = 0;
            for (int h = 1; h <= 5; h++) v += Math.sin(2 * Math.PI * pitch * 1.5 * h * t) / h;
            v = (v * 0.6 + (rng.nextDouble() * 2 - 1) * 0.3) * env;
            goal[i * 2] = (float) v;
            goal[i * 2 + 1] = (float) v;
        }
        scaleToRms(base, 0.07);
        scaleToRms(chant, 0.09);
        scaleToRms(goal, 0.12);
        return new float[][] {base, chant, goal};
    }

    /** Lleva el sonido a esa fuerza (raíz del promedio de los cuadrados). */
    private static void scaleToRms(float[] sound, double target) {
        double sum = 0;
        for (float v : sound) sum += v * v;
        double rms = Math.sqrt(sum / sound.length);
        if (rms == 0) return;
        float k = (float) (target / rms);
        for (int i = 0; i < sound.length; i++) sound[i] *= k;
    }
}
