package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * La hinchada: las tribunas alrededor de la cancha con la gente en los colores del club elegido.
 * Las tribunas con la gente sentada se arman una vez por club (en otro hilo, o en el del dibujo
 * con synchronous) y se guardan; en pausa van en una copia gris. Cada cuadro se dibuja encima la
 * gente que se mueve según el modo, los flashes y las bufandas (muchos más en un gol), la ola y el
 * festejo de un gol propio, que cada club hace a su manera (crowdType).
 */
final class StadiumRenderer {

    /**
     * Un club que se puede poner en las tribunas. pattern 1: franjas por fila en vez de por columna.
     * crowdType: cómo festeja un gol propio (0 papelitos, 1 la bandera gigante, 2 humo y bengalas,
     * 3 fuegos artificiales, 4 el mosaico, 5 serpentinas).
     */
    static final class TeamStyle {
        /** id es la misma clave que key. */
        final String key, id, clubName, stadiumName;
        final int[] colors;
        final int pattern, crowdType;

        TeamStyle(String key, String clubName, String stadiumName, int pattern, int crowdType, int... colors) {
            this.key = key;
            this.id = key;
            this.clubName = clubName;
            this.stadiumName = stadiumName;
            this.pattern = pattern;
            this.crowdType = crowdType;
            this.colors = colors;
        }
    }

    static final TeamStyle[] TEAMS = {
            new TeamStyle("olimpia", "Olimpia", "Estadio Manuel Ferreira", 1, 1, 0xFFFFFF, 0x111111),
            new TeamStyle("madrid", "Real Madrid", "Santiago Bernabéu", 0, 4, 0xFFFFFF, 0xFEBE10, 0x00529F),
            new TeamStyle("hg", "HG", "Arena HG", 0, 3, 0x1B1B1B, 0x38B6FF),
            new TeamStyle("boca", "Boca Juniors", "La Bombonera", 1, 0, 0x00338D, 0xFCB514, 0x00338D),
            new TeamStyle("cerro", "Cerro Porteño", "La Nueva Olla", 0, 2, 0xD50032, 0x00205B),
            new TeamStyle("river", "River Plate", "El Monumental", 0, 5, 0xFFFFFF, 0xE30613),
            new TeamStyle("barcelona", "Barcelona", "Camp Nou", 0, 4, 0xA50044, 0x004D98),
            new TeamStyle("nanduti", "Ñandutí", "El Ñandutí", 0, 3, 0x38B6FF, 0xFFFFFF, 0x0B1A33),
    };

    /** El club por su clave; null si no hay ninguno con esa clave. */
    static TeamStyle findTeam(String key) {
        for (TeamStyle t : TEAMS) if (t.key.equals(key)) return t;
        return null;
    }

    /** Lo que dura un festejo. */
    private static final long CELEBRATION_NANOS = 4_000_000_000L;
    /**
     * Distancia de las tribunas a la cancha a lo largo (GAP_X) y a lo ancho (GAP_Y), lo hondo de
     * cada tribuna y el lugar de cada persona, en unidades de la cancha.
     */
    private static final double GAP_X = 50, GAP_Y = 20, DEPTH = 600, SEAT = 8;
    /** Lo que dura el festejo de un gol propio y una vuelta de la ola, en segundos del reloj de la gente. */
    private static final double GOAL_SECONDS = 4, WAVE_LAP = 8;
    /** Los escalones, una fila más clara y otra más oscura, y la piel de la gente. */
    private static final int[] STEPS = {0x3A3F4A, 0x30343E};
    private static final int[] SKIN = {0xE0AC69, 0xC68642, 0x8D5524, 0xF1C27D};
    /** Una vuelta del seno en 1024 pasos, para el salto de cada uno. */
    private static final float[] SINE = new float[1024];

    static {
        for (int i = 0; i < SINE.length; i++) SINE[i] = (float) Math.sin(2 * Math.PI * i / SINE.length);
    }

    /** Clave del club de la hinchada; vacía, tribunas vacías. */
    volatile String teamKey = "";
    /**
     * Quiénes se mueven: 0 todos, 1 solo los de atrás de los arcos, 2 nadie, 3 según lo que cuesta
     * (de cerca todos, de lejos los de atrás de los arcos o nadie).
     */
    volatile int mode = 3;
    /** Festejos empezados. */
    volatile int celebrations;
    private volatile long celebrateUntil;

    /** Arma las tribunas en el hilo del dibujo; apagado las arma otro hilo y mientras tanto no se ven. */
    volatile boolean synchronous;
    /** Segundos que avanza la gente por cuadro; 0 o menos sigue el reloj. */
    volatile double fixedStepSeconds;
    /** La gente quieta: se ven las tribunas, pero nadie se mueve, ni flashes ni festejos. */
    volatile boolean disabled;
    /**
     * El modo 3 elige el nivel (0 todos se mueven, 1 los de atrás de los arcos, 2 nadie) por lo que
     * costaría mover a los que se ven: threshold son los ms que puede llevar; fixedMsPerPerson, si no es
     * negativo, fija los ms por persona en vez de medirlos.
     */
    volatile double fixedMsPerPerson = -1, threshold = 1;
    /** El partido que se dibuja (el gol, la pausa); null sin partido. */
    volatile Match match;

    /** Veces que se armaron tribunas (las de colores y las grises). */
    volatile int buildCount;
    /** Cuadros en que las tribunas no estaban listas para dibujar. */
    int cacheMisses;
    /** Del último cuadro: flashes, bufandas y gente de la ola; gente que se movió; gente a la vista y
     *  de ella la de atrás de los arcos; cosas del festejo; el nivel. */
    int drawnCount, drawnSprites, visibleCount, visibleSeated, lastDrawn, crowdLevel;
    /** Festejos de gol propio empezados. */
    int goalCount;

    private volatile Stands stands;
    private volatile boolean building;
    private double clock, goalStart = -1e9, waveStart = -1e9, markedAt = -1e9;
    private long lastNanos;
    private volatile boolean marked;
    /** Lo que cuesta mover a una persona, en ms, medido. */
    private double msPerPerson = 0.0002;
    private final Map<Integer, Color> colors = new HashMap<>();

    /** Festejo de un gol propio. */
    void refresh() {
        celebrations++;
        celebrateUntil = System.nanoTime() + CELEBRATION_NANOS;
        markOwnGoalNext();
    }

    boolean isCelebrating() {
        return celebrations > 0 && System.nanoTime() - celebrateUntil < 0;
    }

    /** El próximo gol es del equipo propio: cuando el partido lo muestre, la tribuna lo festeja. */
    void markOwnGoalNext() {
        marked = true;
        markedAt = clock;
    }

    /** La ola: da la vuelta al estadio dos veces. */
    void startWave() {
        waveStart = clock;
    }

    boolean isGoalActive() {
        return clock - goalStart < GOAL_SECONDS;
    }

    /** Las tribunas de colores están armadas para el club de ahora. */
    boolean hasCachedFrame() {
        Stands st = stands;
        return st != null && st.key.equals(teamKey);
    }

    /** La gente en las tribunas armadas. */
    int playerTotal() {
        Stands st = stands;
        return st == null ? 0 : st.x.length;
    }

    /** La cancha (el fondo, o la cámara sin fondo): izquierda, arriba, derecha, abajo. */
    static double[] computeBounds(Stadium s) {
        double bw = s.bgWidth > 0 ? s.bgWidth : s.width, bh = s.bgHeight > 0 ? s.bgHeight : s.height;
        return new double[] {-bw, -bh, bw, bh};
    }

    /** Las tribunas de un club alrededor de una cancha: la gente y sus imágenes, de colores y gris. */
    private static final class Stands {
        final String key;
        final double innerX, innerY, outerX, outerY, res;
        /** El ritmo de cada uno (0..1023) y si levanta la bufanda en los goles (< 0.06) o siempre (< 0.004). */
        final float[] x, y, angle, phase, scarf;
        /** rowStart[r]: la primera persona de la fila r (van por filas, de arriba abajo). */
        final int[] shirt, skin, row, rowStart;
        final boolean[] popular;
        /** Arriba, abajo, izquierda y derecha: [x0, y0, x1, y1] de cada una. */
        final double[][] rects = new double[4][];
        final BufferedImage[] color = new BufferedImage[4];
        volatile BufferedImage[] grey;

        Stands(String key, double[] b, TeamStyle team) {
            this.key = key;
            innerX = b[2] + GAP_X;
            innerY = b[3] + GAP_Y;
            outerX = Math.ceil((innerX + DEPTH) / SEAT) * SEAT;
            outerY = Math.ceil((innerY + DEPTH) / SEAT) * SEAT;
            // Las imágenes van a un punto por unidad, menos en las canchas enormes.
            res = Math.min(1, Math.sqrt(8e6 / (4 * outerX * outerY)));
            rects[0] = new double[] {-outerX, -outerY, outerX, -innerY};
            rects[1] = new double[] {-outerX, innerY, outerX, outerY};
            rects[2] = new double[] {-outerX, -innerY, -innerX, innerY};
            rects[3] = new double[] {innerX, -innerY, outerX, innerY};
            int rows = (int) (2 * outerY / SEAT), cols = (int) (2 * outerX / SEAT);
            float[] px = new float[rows * cols], py = new float[rows * cols];
            int[] pr = new int[rows * cols], pc = new int[rows * cols];
            int n = 0;
            int seed = team.key.hashCode();
            rowStart = new int[rows + 1];
            for (int r = 0; r < rows; r++) {
                rowStart[r] = n;
                double cy = -outerY + SEAT / 2 + r * SEAT;
                for (int c = 0; c < cols; c++) {
                    double cx = -outerX + SEAT / 2 + c * SEAT;
                    if (Math.abs(cx) < innerX + SEAT / 2 && Math.abs(cy) < innerY + SEAT / 2) continue;
                    // Algunos lugares quedan vacíos.
                    if (unit(seed + r, c) < 0.07) continue;
                    px[n] = (float) cx;
                    py[n] = (float) cy;
                    pr[n] = r;
                    pc[n++] = c;
                }
            }
            rowStart[rows] = n;
            x = Arrays.copyOf(px, n);
            y = Arrays.copyOf(py, n);
            row = Arrays.copyOf(pr, n);
            angle = new float[n];
            phase = new float[n];
            scarf = new float[n];
            shirt = new int[n];
            skin = new int[n];
            popular = new boolean[n];
            for (int i = 0; i < n; i++) {
                angle[i] = (float) Math.atan2(y[i], x[i]);
                phase[i] = hash(seed, ~i) & (SINE.length - 1);
                scarf[i] = (float) unit(~seed, i);
                shirt[i] = team.colors[Math.floorMod(team.pattern == 1 ? row[i] : pc[i], team.colors.length)];
                skin[i] = SKIN[hash(seed, i) & 3];
                popular[i] = Math.abs(y[i]) < innerY;
            }
            for (int k = 0; k < 4; k++) {
                double[] rc = rects[k];
                BufferedImage img = new BufferedImage(Math.max(1, (int) Math.ceil((rc[2] - rc[0]) * res)),
                        Math.max(1, (int) Math.ceil((rc[3] - rc[1]) * res)), BufferedImage.TYPE_INT_RGB);
                int[] data = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                int w = img.getWidth();
                for (int iy = 0; iy < img.getHeight(); iy++) {
                    int r = (int) Math.floor((rc[1] + (iy + 0.5) / res + outerY) / SEAT);
                    Arrays.fill(data, iy * w, (iy + 1) * w, STEPS[r & 1]);
                }
                for (int i = 0; i < n; i++) {
                    fill(data, w, img.getHeight(), rc, x[i] - 3, y[i] - 1, x[i] + 3, y[i] + 3, shirt[i]);
                    fill(data, w, img.getHeight(), rc, x[i] - 1.5, y[i] - 4, x[i] + 1.5, y[i] - 1, skin[i]);
                }
                color[k] = img;
            }
        }

        /** Un rectángulo de la cancha pintado en la imagen de una tribuna. */
        private void fill(int[] data, int w, int h, double[] rc, double x0, double y0, double x1, double y1, int rgb) {
            int ix0 = Math.max(0, (int) Math.round((x0 - rc[0]) * res)), ix1 = Math.min(w, (int) Math.round((x1 - rc[0]) * res));
            int iy0 = Math.max(0, (int) Math.round((y0 - rc[1]) * res)), iy1 = Math.min(h, (int) Math.round((y1 - rc[1]) * res));
            if (ix0 >= ix1) return;
            for (int iy = iy0; iy < iy1; iy++) Arrays.fill(data, iy * w + ix0, iy * w + ix1, rgb);
        }

        BufferedImage[] makeGrey() {
            BufferedImage[] out = new BufferedImage[4];
            for (int k = 0; k < 4; k++) {
                BufferedImage img = new BufferedImage(color[k].getWidth(), color[k].getHeight(), BufferedImage.TYPE_INT_RGB);
                int[] src = ((DataBufferInt) color[k].getRaster().getDataBuffer()).getData();
                int[] dst = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < src.length; i++) {
                    int c = src[i];
                    int l = (((c >> 16) & 255) * 30 + ((c >> 8) & 255) * 59 + (c & 255) * 11) / 130;
                    dst[i] = l << 16 | l << 8 | l;
                }
                out[k] = img;
            }
            return out;
        }
    }

    private static int hash(int a, int b) {
        int h = a * 0x9E3779B1 ^ (b + 0x7F4A7C15) * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        return h ^ h >>> 12;
    }

    /** Un número entre 0 y 1 que sale siempre igual de a y b. */
    private static double unit(int a, int b) {
        return (hash(a, b) >>> 8) / (double) (1 << 24);
    }

    /** Las tribunas listas para esta cancha y este club (y su copia gris); null mientras se arman en otro hilo. */
    private Stands ready(Stadium s, TeamStyle team, boolean grey) {
        double[] b = computeBounds(s);
        Stands st = stands;
        boolean fits = st != null && st.key.equals(team.key) && st.innerX == b[2] + GAP_X && st.innerY == b[3] + GAP_Y;
        if (fits && (!grey || st.grey != null) || building) return fits ? st : null;
        Stands old = fits ? st : null;
        Runnable job = () -> {
            try {
                Stands made = old != null ? old : new Stands(team.key, b, team);
                if (old != null) made.grey = made.makeGrey();
                buildCount++;
                stands = made;
            } finally {
                building = false;
            }
        };
        building = true;
        if (synchronous) {
            job.run();
            return stands;
        }
        Thread t = new Thread(job, "tribunas");
        t.setDaemon(true);
        t.start();
        return old;
    }

    // El cuadro que se está dibujando: de unidades de la cancha a puntos (x·sx + tx), dónde se puede
    // pintar, y los píxeles del cuadro, o sin ellos el Graphics sin transformación.
    private double sx, sy, tx, ty;
    private int clipX0, clipY0, clipX1, clipY1, pixelStride, lastVisible, lastPopular;
    private int[] target;
    private Graphics2D pen;

    /**
     * Dibuja las tribunas en coordenadas de la cancha (el Graphics ya tiene la cámara puesta): las
     * armadas, y encima lo que se mueve. frame es el cuadro en puntos del dispositivo; pixels, si no
     * es null, es el cuadro de pixelWidth × pixelHeight donde dibuja g: la gente va directo ahí.
     */
    void draw(Graphics2D g, Stadium s, Rectangle frame, int[] pixels, int pixelWidth, int pixelHeight) {
        drawnCount = drawnSprites = visibleCount = visibleSeated = lastDrawn = 0;
        TeamStyle team = findTeam(teamKey);
        if (team == null) return;
        long now = System.nanoTime();
        clock += fixedStepSeconds > 0 ? fixedStepSeconds : lastNanos == 0 ? 0 : Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;
        Match m = match;
        boolean paused = m != null && m.countdown > 0;
        boolean goal = m != null && m.state == Match.STATE_GOAL && !paused;
        Stands st = ready(s, team, paused);
        if (st == null || paused && st.grey == null) cacheMisses++;
        if (st == null) return;
        if (marked && clock - markedAt > 3) marked = false;
        if (marked && goal) {
            marked = false;
            goalCount++;
            goalStart = clock;
        }
        BufferedImage[] images = paused && st.grey != null ? st.grey : st.color;
        Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        for (int k = 0; k < 4; k++) {
            double[] rc = st.rects[k];
            g.drawImage(images[k], new AffineTransform(1 / st.res, 0, 0, 1 / st.res, rc[0], rc[1]), null);
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);

        AffineTransform camera = g.getTransform();
        sx = camera.getScaleX();
        sy = camera.getScaleY();
        tx = camera.getTranslateX();
        ty = camera.getTranslateY();
        if (camera.getShearX() != 0 || camera.getShearY() != 0 || sx <= 0 || sy <= 0) return;
        Shape clip = g.getClip();
        Rectangle area = clip == null ? frame : frame.intersection(camera.createTransformedShape(clip).getBounds());
        boolean direct = pixels != null && pixelWidth > 0 && pixelHeight > 0 && pixels.length >= pixelWidth * pixelHeight;
        if (direct) area = area.intersection(new Rectangle(pixelWidth, pixelHeight));
        if (area.isEmpty()) return;
        clipX0 = area.x;
        clipY0 = area.y;
        clipX1 = area.x + area.width;
        clipY1 = area.y + area.height;
        target = direct ? pixels : null;
        pixelStride = pixelWidth;
        pen = g;
        // Lo que se ve, en la cancha; la gente, con su lugar entero y los de abajo que se paran.
        double vx0 = (clipX0 - tx) / sx, vx1 = (clipX1 - tx) / sx, vy0 = (clipY0 - ty) / sy, vy1 = (clipY1 - ty) / sy;
        double fx0 = vx0 - SEAT / 2, fx1 = vx1 + SEAT / 2, fy0 = vy0 - SEAT / 2, fy1 = vy1 + 1.5 * SEAT;

        int level = Math.min(mode, 2);
        if (mode == 3) {
            double each = fixedMsPerPerson >= 0 ? fixedMsPerPerson : msPerPerson;
            int want = lastVisible * each <= threshold ? 0 : lastPopular * each <= threshold ? 1 : 2;
            int easy = lastVisible * each <= threshold * 0.8 ? 0 : lastPopular * each <= threshold * 0.8 ? 1 : 2;
            level = Math.max(want, Math.min(crowdLevel, easy));
        }
        crowdLevel = level;
        boolean still = paused || disabled;
        boolean party = goal || isCelebrating();
        double amp = party ? 3.5 : 2, speed = party ? 11 : 3, grow = goal ? 1 : 0;
        double wave = clock - waveStart < 2 * WAVE_LAP ? -Math.PI / 2 + 2 * Math.PI * (clock - waveStart) / WAVE_LAP : Double.NaN;
        boolean waving = !Double.isNaN(wave);
        int tick = (int) Math.floor(clock * 20);
        double shift = tick * 0.6180339887 % 1;
        double beat = clock * speed * SINE.length / (2 * Math.PI);
        double flashes = goal ? 0.02 : 0.003, scarves = goal ? 0.06 : 0.004;
        int visible = 0, popular = 0, moved = 0, extra = 0;
        long start = System.nanoTime();
        begin();
        int firstRow = (int) Math.max(0, Math.min(st.rowStart.length - 1, Math.floor((fy0 + st.outerY) / SEAT)));
        int lastRow = (int) Math.max(0, Math.min(st.rowStart.length - 1, Math.ceil((fy1 + st.outerY) / SEAT)));
        for (int i = st.rowStart[firstRow]; i < st.rowStart[lastRow]; i++) {
            double x = st.x[i], y = st.y[i];
            if (x < fx0 || x > fx1 || y < fy0 || y > fy1) continue;
            visible++;
            if (st.popular[i]) popular++;
            if (still) continue;
            int step = STEPS[st.row[i] & 1];
            double j = 0;
            if (waving && Math.abs(Math.IEEEremainder(st.angle[i] - wave, 2 * Math.PI)) < 0.3) {
                // En la ola se paran con los brazos arriba.
                j = 3;
                rect(x - 4, y - 4, x + 4, y + 4, step);
                rect(x - 3, y - 4, x + 3, y, st.shirt[i]);
                rect(x - 1.5, y - 7, x + 1.5, y - 4, st.skin[i]);
                rect(x - 3, y - 10, x - 2, y - 5, st.skin[i]);
                rect(x + 2, y - 10, x + 3, y - 5, st.skin[i]);
                extra++;
            } else if (level == 0 || level == 1 && st.popular[i]) {
                // Cada uno se para y se sienta a su ritmo; en un gol saltan más alto y se ven más grandes.
                j = amp * (0.5 + 0.5 * SINE[(int) (beat + st.phase[i]) & (SINE.length - 1)]);
                if (target != null) {
                    stand(x, y, j, grow, st.shirt[i], st.skin[i]);
                } else {
                    rect(x - 3 - grow / 2, y - 1 - grow - j, x + 3 + grow / 2, grow > 0 ? y + 3 : y - 1, st.shirt[i]);
                    rect(x - 1.5 - grow / 2, y - 4 - grow - j, x + 1.5 + grow / 2, y - 1 - grow - j, st.skin[i]);
                }
                moved++;
            }
            if (mode == 2) continue;
            double top = y - 4 - grow - j;
            double luck = st.phase[i] * 0.0137 + shift;
            if (luck - (int) luck < flashes) {
                rect(x - 1, top - 2.5, x + 1, top, 0xFFFFFF);
                rect(x - 2.5, top - 1.5, x + 2.5, top - 1, 0xFFFFFF);
                extra++;
            } else if (st.scarf[i] < scarves) {
                double swing = 0.7 * Math.sin(clock * 6 + i);
                rect(x - 4, top - 2 + swing, x, top - 0.5 + swing, team.colors[0]);
                rect(x, top - 2 - swing, x + 4, top - 0.5 - swing, team.colors[1 % team.colors.length]);
                extra++;
            }
        }
        // Lo que cuesta cada uno se mide cuando se mueven (hasta 1 µs: los primeros cuadros van
        // lentos); si nadie se mueve, de a poco se vuelve a probar con más gente.
        if (moved > 0 && fixedMsPerPerson < 0) {
            msPerPerson = (msPerPerson + Math.min(0.001, (System.nanoTime() - start) / 1e6 / moved)) / 2;
        } else if (!still) {
            msPerPerson *= 0.97;
        }
        int items = still || !isGoalActive() ? 0 : celebrate(g, camera, st, team, vx0, vy0, vx1, vy1);
        end(camera);
        lastVisible = visibleCount = visible;
        lastPopular = visibleSeated = popular;
        drawnSprites = moved;
        drawnCount = extra;
        lastDrawn = items;
    }

    /** Sin los píxeles del cuadro, la gente se pinta con el Graphics sin cámara ni suavizado. */
    private Object smoothing;

    private void begin() {
        if (target != null) return;
        smoothing = pen.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        pen.setTransform(new AffineTransform());
        pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    private void end(AffineTransform camera) {
        if (target != null) return;
        pen.setTransform(camera);
        pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, smoothing);
    }

    /**
     * Una persona que se para j unidades, directo en los píxeles: la tribuna armada ya la tiene
     * sentada, así que basta estirarle la camiseta hacia arriba y ponerle la cabeza encima; en un gol
     * (grow) se ve entera más grande.
     */
    private void stand(double x, double y, double j, double grow, int shirt, int skin) {
        int lift = (int) (j * sy + 0.5), up = (int) (grow * sy + 0.5);
        if (lift == 0 && up == 0) return;
        double px = x * sx + tx, py = y * sy + ty;
        int widen = (int) (grow / 2 * sx + 0.5);
        int neck = (int) (py - sy + 0.5), top = neck - lift - up, head = top - (int) (3 * sy + 0.5);
        fill((int) (px - 3 * sx + 0.5) - widen, (int) (px + 3 * sx + 0.5) + widen, top,
                up > 0 ? (int) (py + 3 * sy + 0.5) : neck, shirt);
        fill((int) (px - 1.5 * sx + 0.5) - widen, (int) (px + 1.5 * sx + 0.5) + widen, head, top, skin);
    }

    private void fill(int x0, int x1, int y0, int y1, int rgb) {
        x0 = Math.max(x0, clipX0);
        x1 = Math.min(x1, clipX1);
        y0 = Math.max(y0, clipY0);
        y1 = Math.min(y1, clipY1);
        int c = 0xFF000000 | rgb;
        for (int r = y0; r < y1; r++) {
            for (int k = r * pixelStride + x0, e = r * pixelStride + x1; k < e; k++) target[k] = c;
        }
    }

    /** Un rectángulo en unidades de la cancha, pintado en puntos enteros del cuadro. */
    private void rect(double x0, double y0, double x1, double y1, int rgb) {
        int px0 = Math.max(clipX0, (int) Math.round(x0 * sx + tx)), px1 = Math.min(clipX1, (int) Math.round(x1 * sx + tx));
        int py0 = Math.max(clipY0, (int) Math.round(y0 * sy + ty)), py1 = Math.min(clipY1, (int) Math.round(y1 * sy + ty));
        if (px0 >= px1 || py0 >= py1) return;
        if (target != null) {
            int c = 0xFF000000 | rgb;
            for (int r = py0; r < py1; r++) Arrays.fill(target, r * pixelStride + px0, r * pixelStride + px1, c);
        } else {
            pen.setColor(colors.computeIfAbsent(rgb, Color::new));
            pen.fillRect(px0, py0, px1 - px0, py1 - py0);
        }
    }

    /** Un círculo de radio r en (x, y) cae entero en las tribunas, sin tocar la cancha. */
    private static boolean inStands(Stands st, double x, double y, double r) {
        return (Math.abs(x) - r >= st.innerX || Math.abs(y) - r >= st.innerY)
                && Math.abs(x) + r <= st.outerX && Math.abs(y) + r <= st.outerY;
    }

    /**
     * El festejo de un gol propio, a la manera del club; todo queda en las tribunas. Devuelve cuántas
     * cosas se dibujaron a la vista.
     */
    private int celebrate(Graphics2D g, AffineTransform camera, Stands st, TeamStyle team,
                          double fx0, double fy0, double fx1, double fy1) {
        double t = clock - goalStart;
        int seed = goalCount * 7919, n = st.x.length, drawn = 0;
        int[] palette = Arrays.copyOf(team.colors, team.colors.length + 1);
        palette[team.colors.length] = 0xFFFFFF;
        switch (team.crowdType) {
            case 0 -> {
                // Papelitos que caen sobre la tribuna.
                for (int k = 0; k < 1500; k++) {
                    int p = Math.floorMod(hash(seed, k), n);
                    double x = st.x[p] + 4 * Math.sin(t * 3 + k), y = st.y[p] - 30 + (t * 25 + unit(seed, k) * 30) % 30;
                    if (!inStands(st, x, y, 2) || x < fx0 || x > fx1 || y < fy0 || y > fy1) continue;
                    rect(x - 1, y - 0.7, x + 1, y + 0.7, palette[k % palette.length]);
                    drawn++;
                }
            }
            case 1 -> {
                // La bandera gigante que se despliega sobre las dos tribunas largas.
                double half = Math.min(st.innerX * 0.7, 300), high = 100 * Math.min(1, t / 0.8);
                int columns = 24;
                for (int side = -1; side <= 1; side += 2) {
                    for (int c = 0; c < columns; c++) {
                        double x0 = -half + 2 * half * c / columns, x1 = x0 + 2 * half / columns;
                        double lift = 3 * Math.sin(t * 4 + c * 0.5);
                        double y0 = side > 0 ? st.innerY + 16 + lift : -st.innerY - 16 - high + lift;
                        double y1 = y0 + high;
                        if (x1 < fx0 || x0 > fx1 || y1 < fy0 || y0 > fy1 || high <= 0) continue;
                        rect(x0, y0, x1, y1, team.colors[c * team.colors.length / columns]);
                        drawn++;
                    }
                }
            }
            case 4 -> {
                // El mosaico: la tribuna se llena de carteles en los colores del club.
                double size = 16;
                for (double y = Math.floor(fy0 / size) * size + size / 2; y < fy1; y += size) {
                    for (double x = Math.floor(fx0 / size) * size + size / 2; x < fx1; x += size) {
                        int ix = (int) Math.floor(x / size), iy = (int) Math.floor(y / size);
                        if (!inStands(st, x, y, size * 0.75) || unit(ix, iy) > t) continue;
                        rect(x - size / 2, y - size / 2, x + size / 2, y + size / 2,
                                team.colors[Math.floorMod((ix + iy) / 3, team.colors.length)]);
                        drawn++;
                    }
                }
            }
            default -> {
            }
        }
        end(camera);
        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        switch (team.crowdType) {
            case 2 -> {
                // Bengalas rojas atrás de los arcos y su humo que sube.
                for (int k = 0; k < 300; k++) {
                    int p = Math.floorMod(hash(seed, k), n);
                    if (!st.popular[p]) continue;
                    double x = st.x[p], y = st.y[p];
                    for (int puff = 2; puff >= 0; puff--) {
                        double r = 6 + puff * 3 + t, py = y - puff * 8 - t * 6;
                        if (!inStands(st, x, py, r) || x + r < fx0 || x - r > fx1 || py + r < fy0 || py - r > fy1) continue;
                        g.setColor(new Color(200, 200, 200, 90));
                        g.fill(new Ellipse2D.Double(x - r, py - r, 2 * r, 2 * r));
                        drawn++;
                    }
                    double glow = 2.5 + Math.abs(Math.sin(t * 17 + k));
                    if (!inStands(st, x, y - 5, glow) || x < fx0 || x > fx1 || y < fy0 || y > fy1) continue;
                    g.setColor(new Color(0xFF3B1F));
                    g.fill(new Ellipse2D.Double(x - glow, y - 5 - glow, 2 * glow, 2 * glow));
                    drawn++;
                }
            }
            case 3 -> {
                // Fuegos artificiales que revientan sobre la tribuna, uno atrás del otro.
                for (int b = 0; b < 14; b++) {
                    double age = t - b * 0.25;
                    if (age < 0 || age > 1.2) continue;
                    int p = Math.floorMod(hash(seed, b), n);
                    double x = st.x[p], y = st.y[p], r = 40 * age / 1.2;
                    if (!inStands(st, x, y, 44)) continue;
                    g.setColor(new Color(palette[b % palette.length]));
                    for (int k = 0; k < 16; k++) {
                        double a = 2 * Math.PI * k / 16, kx = x + r * Math.cos(a), ky = y + r * Math.sin(a);
                        if (kx < fx0 || kx > fx1 || ky < fy0 || ky > fy1) continue;
                        g.fill(new Ellipse2D.Double(kx - 1.5, ky - 1.5, 3, 3));
                        drawn++;
                    }
                }
            }
            case 5 -> {
                // Serpentinas que vuelan desde la tribuna.
                Stroke stroke = g.getStroke();
                g.setStroke(new BasicStroke(1.2f));
                for (int k = 0; k < 400; k++) {
                    int p = Math.floorMod(hash(seed, k), n);
                    double x = st.x[p], y = st.y[p], reach = Math.min(1, t * 2) * 4;
                    if (!inStands(st, x, y - 8 * reach, 5) || !inStands(st, x, y, 5)
                            || x < fx0 || x > fx1 || y < fy0 || y > fy1) continue;
                    g.setColor(new Color(palette[k % palette.length]));
                    double lx = x, ly = y;
                    for (int s = 1; s <= 8; s++) {
                        double nx = x + 3 * Math.sin(t * 5 + s * 0.8 + k), ny = y - s * reach;
                        g.draw(new Line2D.Double(lx, ly, nx, ny));
                        lx = nx;
                        ly = ny;
                    }
                    drawn++;
                }
                g.setStroke(stroke);
            }
            default -> {
            }
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
        begin();
        return drawn;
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
