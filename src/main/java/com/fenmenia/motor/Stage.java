package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

/**
 * Un circuito del juego.
 *
 * Guarda los datos de cada circuito (slalom, puertas, conos guía,
 * estaciones de tiro, defensores y discos guardia), arma el mapa en JSON
 * y revisa que los datos no dejen discos encimados o pegados al borde.
 *
 * Cada `a(...)` del armado que agrega una puerta, un cono guía o una
 * estación crea un paso del recorrido, con el rótulo del grupo vigente.
 */
final class Stage {

    // ── La cancha, en unidades del mapa ────────────────────────────────
    static final double FIELD_LEFT = -960;
    static final double FIELD_RIGHT = 960;
    static final double GOAL_BACK = 1004;
    static final double FIELD_HALF_HEIGHT = 420;
    static final double GOAL_HALF_HEIGHT = 80;
    /** donde arranca la pelota. */
    static final double KICKER_X = -860;
    static final double CENTER = 0;
    /** donde aparece el jugador rojo. */
    static final double RED_SPAWN_X = -910;

    static final double POLE_RADIUS = 9;
    static final double PLAYER_RADIUS = 7;
    static final double POLE_SPACING = 80;
    static final double SQUARE_HALF = 42;
    static final double WALL_LENGTH = 130;
    static final double MARGIN = 30;
    /** profundidad de cada arco. */
    static final double ARC_OFFSET = 40;
    static final double LAUNCHER_RADIUS = 24;
    static final double BALL_RADIUS = 6.25;
    /** una estación tiene tres arcos. */
    static final int STATION_POSTS = 3;
    static final int BALLS_PER_STATION = 14;
    static final int ARC_COUNT = 3;
    static final double RECT_HALF_WIDTH = 170;
    static final double RECT_HALF_HEIGHT = 72;
    static final double DEFENDER_REACH = 210;
    /** separación entre los arcos de una estación. */
    static final double ARC_SPACING = 110;
    static final double ARC_DEPTH = 230;
    static final double LAUNCH_SPREAD = 230;
    /** zona frente al área del arco grande. */
    static final double SHOOT_MIN_X = 560;
    static final double SHOOT_MAX_X = 830;
    static final double SHOOT_HALF_Y = 260;
    static final double RING_STEP = 28;

    static final int COLOR_ORANGE = 0xFF8C1A;
    static final int COLOR_GREEN = 0x00E676;
    static final int COLOR_GREY = 0x8C96A8;
    static final int COLOR_RED = 0xFF3B3B;
    static final int COLOR_WHITE = 0xFFFFFF;
    static final int COLOR_BLUE = 0x38B6FF;
    static final int COLOR_PALE = 0x7CE3A1;
    static final int COLOR_PEACH = 0xFFB347;

    // Tipos de paso.
    static final int KIND_POINT = 0;
    static final int KIND_RING = 1;
    static final int KIND_STATION = 2;

    // Discos fijos del principio: la pelota (0) y los dos postes del arco.
    static final int FIRST_GOAL_POST_DISC = 1;
    static final int FIRST_POLE_DISC = 3;

    // ── Los circuitos ──────────────────────────────────────────────────
    static final Stage[] STAGES = buildCircuits();

    // ── Qué tiene cada circuito ────────────────────────────────────────
    final int number;
    final String title;
    final String description;
    /** 0 = gratis. */
    final int price;
    /** tiempo límite del circuito. */
    final int timeLimit;
    /**
     * Slalom poles as {x, y}, in disc order from index 3.
     */
    final double[][] poles;
    /** las puertas: {x, y}. */
    final double[][] doors;
    /**
     * Each guide cone is {x, y, side}. Its side (+1 or -1) puts the passing point 40 (ARC_OFFSET)
     * away in y, which validate checks.
     */
    final double[][] rings;
    final Station[] stations;
    final double[][] cones;
    /** x de los discos guardia frente al arco. */
    final double guardX;
    /** altura de cada disco guardia. */
    final double[] guardYs;
    /** {tipo, índice} por paso, en orden. */
    final int[][] paths;
    /**
     * Holds, per step, the index in `labels` of the group the step was added under. These are
     * label indexes, not KIND_ values.
     */
    final int[] pathKinds;
    final String[] labels;
    final Defender[] defenders;

    // ── Dónde vive cada cosa en la lista de discos del mapa ────────────
    // Orden: [pelota y 2 postes del arco | slalom | conos guía | guardias |
    // estaciones (9 cada una) | conos | pelotas en fila].
    final int ringsStart;
    final int guardsStart;
    final int stationsStart;
    final int conesStart;
    final int ballsStart;
    final int discCount;
    /** los discos fijos del slalom, los conos guía y los conos. */
    final BitSet immovableDiscs = new BitSet();
    /** los discos guardia frente al arco. */
    final BitSet guardDiscs = new BitSet();

    /** el lanzador, el cuadrado y las pelotas en fila de cada estación. */
    final BitSet stationDiscs = new BitSet();

    /** Si el punto cae en la zona frente al área del arco grande. */
    static boolean inShootingZone(double x, double y) {
        // Bounds are inclusive. 830 is the line of the big goal's area, drawn at FIELD_RIGHT -
        // 130.
        return x >= SHOOT_MIN_X && x <= SHOOT_MAX_X && Math.abs(y) <= SHOOT_HALF_Y;
    }

    private Stage(CircuitBuilder builder) {
        this.number = builder.number;
        this.title = builder.title;
        this.description = builder.description;
        this.price = builder.price;
        this.timeLimit = builder.timeLimit;
        this.poles = builder.poles.toArray(new double[0][]);
        this.doors = builder.posts.toArray(new double[0][]);
        this.rings = builder.rings.toArray(new double[0][]);
        this.stations = builder.stations.toArray(new Station[0]);
        this.cones = builder.cones.toArray(new double[0][]);
        this.guardX = builder.guardX;
        this.guardYs = builder.guardYs;
        this.paths = builder.kinds.toArray(new int[0][]);
        this.pathKinds = new int[builder.kindIndexes.size()];
        for (int i = 0; i < pathKinds.length; i++) {
            this.pathKinds[i] = builder.kindIndexes.get(i);
        }
        this.labels = builder.labels.toArray(new String[0]);
        this.defenders = builder.defenders.toArray(new Defender[0]);

        // Disc indexes follow the order toJson adds discs: 0 the ball, 1 and 2 the goal posts,
        // then slalom poles from 3, guide cones, guards, 9 discs per station, loose cones, and 14
        // queued balls per station. Circuit 1 gives poles 3-8, guide cones 9-12, guards 13-16 and
        // discCount 17. If toJson adds discs in another order, these sums must change with it.
        int ringCount = poles.length + FIRST_POLE_DISC;
        ringsStart = ringCount;
        guardsStart = ringsStart + rings.length;
        stationsStart = guardsStart + guardYs.length;
        conesStart = stationsStart + stations.length * 9;
        ballsStart = conesStart + cones.length;
        int total = ballsStart + stations.length * BALLS_PER_STATION;
        for (int s = 0; s < stations.length; s++) {
            Station station = stations[s];
            // Within a station's 9 discs, 0-5 are the six arc posts (two per arc), 6 the launcher,
            // 7 the square marker and 8 the waiting ball. Its queued balls start at ballsStart + s
            // * 14.
            int base = stationsStart + s * 9;
            station.arcPostsDisc = base;
            station.launcherDisc = base + 6;
            station.squareDisc = base + 7;
            station.waitingBallDisc = base + 8;
            station.queuedBallsDisc = ballsStart + s * BALLS_PER_STATION;
            // Only the launcher, the square and the queued balls go here. The six arc posts and
            // the waiting ball (base + 8) stay out.
            stationDiscs.set(station.launcherDisc);
            stationDiscs.set(station.squareDisc);
            stationDiscs.set(station.queuedBallsDisc, station.queuedBallsDisc + BALLS_PER_STATION);
        }
        discCount = total;

        // Both ranges are half-open. They cover the poles and guide cones up to guardsStart, and
        // the loose cones up to ballsStart. The ball, the goal posts, the guards and the station
        // discs stay out.
        immovableDiscs.set(FIRST_POLE_DISC, guardsStart); // slalom y conos guía
        immovableDiscs.set(conesStart, ballsStart);
        guardDiscs.set(guardsStart, stationsStart);

        // Pasos de cada bloque: los que caen entre sus dos paredes.
        for (Defender defender : defenders) {
            // This loop must run after paths, doors, rings and stations are set, because pathPoint
            // reads them. A step belongs to a block only by its x, strictly between the two walls.
            // Its y plays no part, and a step exactly on a wall counts as outside.
            int first = -1;
            int end = -1;
            for (int p = 0; p < paths.length; p++) {
                double x = pathPoint(p)[0];
                if (x > defender.left && x < defender.right) {
                    if (first < 0) {
                        first = p;
                    }
                    end = p;
                }
            }
            // Both bounds are one past the matching step index. In circuit 1 all seven steps (0-6)
            // lie inside -270..480, giving firstPath 1 and endPath 7. With no step inside, both
            // equal paths.length, which validate reports. Because of the shift, a block whose only
            // inside step is the last one also gets paths.length.
            defender.firstPath = first < 0 ? paths.length : first + 1;
            defender.endPath = end < 0 ? paths.length : end + 1;
        }
    }

    /** El circuito con ese número; el primero si no existe. */
    static Stage byNumber(int number) {
        // Numbers are 1-based. Zero, negatives and anything past the last circuit fall back to
        // circuit 1.
        if (number >= 1 && number <= STAGES.length) {
            return STAGES[number - 1];
        }
        return STAGES[0];
    }

    /**
     * Una estación de tiro: el cuadrado donde se para el jugador, el
     * rectángulo de tiro, tres arcos detrás del rectángulo, el lanzador
     * y la pelota que espera.
     */
    static final class Station {
        final double squareX;
        final double squareY;
        final double rectX;
        final double rectY;
        /** sentido en y de los arcos respecto del rectángulo (+1 o -1). */
        final double side;
        /** media anchura de cada arco de esta estación. */
        final double postHalf;
        /**
         * y of every arc mouth of this station. The back of each arc is at arcY + side * 40.
         */
        final double arcY;
        final double shooterX;
        final double shooterY;

        /** la pelota que espera. */
        final double waitX;
        final double waitY;

        /** x del centro de cada arco; el del medio, frente al rectángulo. */
        final double[] barrierX = new double[STATION_POSTS];
        /**
         * Disc indexes in the map's disc list, set by the Stage constructor.
         */
        int arcPostsDisc;
        int launcherDisc;
        int squareDisc;
        int waitingBallDisc;
        int queuedBallsDisc;

        /**
         * Arcs end up 282 past the rectangle center on the side of `side`, and the launcher 230 on
         * the other side. Circuit 2 (rect -100, 100, side -1, alongSide 1) gets arc mouths at y
         * -182 with backs at -222, arc centers at x -210, -100 and 10, and the launcher at (130,
         * 330).
         */
        Station(
            double squareX,
            double squareY,
            double rectX,
            double rectY,
            double side,
            double alongSide,
            double waitX,
            double waitY,
            double postHalf) {
            this.squareX = squareX;
            this.squareY = squareY;
            this.rectX = rectX;
            this.rectY = rectY;
            this.side = side;
            this.postHalf = postHalf;
            this.waitX = waitX;
            this.waitY = waitY;
            // Los arcos quedan detrás del rectángulo, del lado de `side`.
            this.arcY = rectY + side * 282;
            for (int i = 0; i < STATION_POSTS; i++) {
                barrierX[i] = rectX + (i - 1) * ARC_SPACING;
            }
            this.shooterX = rectX + alongSide * LAUNCH_SPREAD;
            this.shooterY = rectY - side * ARC_DEPTH;
        }

        /** El arco en el que está el punto, o -1. */
        int arcIndexAt(double x, double y) {
            // Depth is measured from the mouth toward the back, so this works for either sign of
            // side. It accepts 3 to 44 against an arc 40 deep. In x it keeps 2 inside each post:
            // with postHalf 30 only |x - center| < 28 counts. Arcs 110 apart with postHalf 30 or
            // less never overlap, so at most one index matches.
            double profundidad = (y - arcY) * side;
            if (profundidad < 3 || profundidad > 44) {
                return -1;
            }
            for (int i = 0; i < barrierX.length; i++) {
                if (Math.abs(x - barrierX[i]) < postHalf - 2) {
                    return i;
                }
            }
            return -1;
        }

        boolean hasArcAt(double x, double y) {
            return arcIndexAt(x, y) >= 0;
        }

        /**
         * Bounds are inclusive here and in inSquare.
         */
        boolean inRect(double x, double y) {
            return Math.abs(x - rectX) <= RECT_HALF_WIDTH && Math.abs(y - rectY) <= RECT_HALF_HEIGHT;
        }

        boolean inSquare(double x, double y) {
            return Math.abs(x - squareX) <= SQUARE_HALF
                && Math.abs(y - squareY) <= SQUARE_HALF;
        }
    }

    /**
     * Defensor del lado azul: su bloque va de `left` a `right`, con una
     * pared invisible para el azul en cada borde.
     */
    static final class Defender {
        final double left;
        final double right;
        final double homeX;
        final double homeY;
        /** los pasos del bloque: [firstPath, endPath). */
        int firstPath;
        int endPath;

        Defender(double left, double right, double homeX, double homeY) {
            this.left = left;
            this.right = right;
            this.homeX = homeX;
            this.homeY = homeY;
        }
    }

    /** Dónde queda un paso: la puerta, el cuadrado de la estación o el cono guía. */
    double[] pathPoint(int path) {
        // Only KIND_POINT and KIND_STATION are tested. Any other kind is read as a guide cone.
        int[] record = paths[path];
        if (record[0] == KIND_POINT) {
            return doors[record[1]];
        }
        if (record[0] == KIND_STATION) {
            Station station = stations[record[1]];
            return new double[] {station.squareX, station.squareY};
        }
        return rings[record[1]];
    }

    /** Los arcos de todas las estaciones, en orden. */
    List<double[]> stationSegments() {
        // Each entry holds eight numbers: the mouth from (x0, y0) to (x1, y1), the direction (0,
        // side) from mouth to back, the depth 40 and the post radius 6.
        List<double[]> segments = new ArrayList<>();
        for (Station station : stations) {
            for (double x : station.barrierX) {
                segments.add(new double[] {
                    x - station.postHalf, station.arcY,
                    x + station.postHalf, station.arcY,
                    0, station.side,
                    ARC_OFFSET, POLE_RADIUS - 3});
            }
        }
        return segments;
    }

    /** Un circuito sin precio. */
    boolean isFree() {
        // A negative price also counts as free.
        return this.price <= 0;
    }

    int doorCount() {
        return doors.length;
    }

    /**
     * `pathKinds` holds label indexes, so this counts the steps of one label group. In circuit 4
     * (labels "BLOQUE 1" and "BLOQUE 2") it holds {0,0,0,1,1,1,1,1}, so countKind(1) is 5.
     */
    int countKind(int kind) {
        int count = 0;
        for (int pathKind : pathKinds) {
            if (pathKind == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first step of that label group, or paths.length when the group has no step. For
     * group 1 of circuit 4 it returns 3.
     */
    int firstIndexOfKind(int kind) {
        for (int i = 0; i < pathKinds.length; i++) {
            if (pathKinds[i] == kind) {
                return i;
            }
        }
        return paths.length;
    }

    private static final class CircuitBuilder {
        final int number;
        final String title;
        final String description;
        final int price;
        final int timeLimit;
        final List<double[]> poles = new ArrayList<>();
        final List<double[]> posts = new ArrayList<>();
        final List<double[]> rings = new ArrayList<>();
        final List<double[]> cones = new ArrayList<>();
        final List<Station> stations = new ArrayList<>();
        final List<int[]> kinds = new ArrayList<>();
        final List<Integer> kindIndexes = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<Defender> defenders = new ArrayList<>();
        double guardX = 770;

        /**
         * Four guards 28 apart at x 770 by default. The a(x, ys...) form replaces both the x and
         * the heights.
         */
        double[] guardYs = new double[] {-42, -14, 14, 42};

        CircuitBuilder(int number, String title, String description, int price, int timeLimit) {
            this.number = number;
            this.title = title;
            this.description = description;
            this.price = price;
            this.timeLimit = timeLimit;
        }

        /**
         * A step added before any label gets a "RECORRIDO" group at index 0. A label only applies
         * to steps added after it, so two labels in a row leave the first one without steps.
         */
        private int ensureLabelIndex() {
            if (labels.isEmpty()) {
                labels.add("RECORRIDO");
            }
            return labels.size() - 1;
        }

        /** un slalom en línea: todos los postes a la misma altura. */
        CircuitBuilder b(double y, double... xs) {
            // This form is picked by passing one number and then a double[]. The number is the
            // shared y.
            for (double x : xs) {
                poles.add(new double[] {x, y});
            }
            return this;
        }

        /** un slalom con puntos libres: pares {x, y}. */
        CircuitBuilder b(double... xys) {
            // An odd count drops the last number. Loose cones do the same.
            for (int i = 0; i + 1 < xys.length; i += 2) {
                poles.add(new double[] {xys[i], xys[i + 1]});
            }
            return this;
        }

        /** Rótulo del grupo de pasos que vienen. */
        CircuitBuilder a(String label) {
            labels.add(label);
            return this;
        }

        /** una puerta. */
        CircuitBuilder a(double x, double y) {
            kinds.add(new int[] {KIND_POINT, posts.size()});
            kindIndexes.add(ensureLabelIndex());
            posts.add(new double[] {x, y});
            return this;
        }

        /** un cono guía; `rings` da de qué lado queda su paso. */
        CircuitBuilder a(double x, double y, double rings) {
            kinds.add(new int[] {KIND_RING, this.rings.size()});
            kindIndexes.add(ensureLabelIndex());
            this.rings.add(new double[] {x, y, rings});
            return this;
        }

        /** estación de tiro con arcos de 30 de media anchura. */
        CircuitBuilder a(double x, double y, double rectX, double rectY,
            double side, double alongSide, double waitX, double waitY) {
            // The 8-argument form gives arcs a postHalf of 30. The 9-argument form sets it.
            return a(x, y, rectX, rectY, side, alongSide, waitX, waitY, 30);
        }

        /** estación de tres arcos con arcos más o menos anchos. */
        CircuitBuilder a(double x, double y, double rectX, double rectY,
            double side, double alongSide, double waitX, double waitY, double postHalf) {
            kinds.add(new int[] {KIND_STATION, stations.size()});
            kindIndexes.add(ensureLabelIndex());
            stations.add(new Station(x, y, rectX, rectY,
                side, alongSide, waitX, waitY, postHalf));
            return this;
        }

        /** conos sueltos: pares {x, y}. */
        CircuitBuilder a(double... xys) {
            // Pass loose cones as one explicit double[]. Loose numbers in counts of 2, 3, 4, 8 or
            // 9 resolve to the door, guide cone, defender or station overloads, and a number
            // followed by an array resolves to the guard overload.
            for (int i = 0; i + 1 < xys.length; i += 2) {
                cones.add(new double[] {xys[i], xys[i + 1]});
            }
            return this;
        }

        /** defensor azul con su bloque entre left y right. */
        CircuitBuilder a(double left, double right, double homeX, double homeY) {
            defenders.add(new Defender(left, right, homeX, homeY));
            return this;
        }

        /** discos guardia en x, a las alturas dadas. */
        CircuitBuilder a(double x, double... ys) {
            // The array is kept as passed, and the Stage keeps the same array. An empty ys gives
            // no guards.
            this.guardX = x;
            this.guardYs = ys;
            return this;
        }

        /**
         * The fixed-arity b() wins over b(double...), so a bare `.b()` builds the stage and never
         * adds an empty slalom.
         */
        Stage b() {
            return new Stage(this);
        }
    }

    private static Stage[] buildCircuits() {
        List<Stage> stages = new ArrayList<>();

        // Coordenadas (x, y) en unidades del mapa.

        // 1 El clásico: zigzag, el bloque con defensor y el arco.
        stages.add(new CircuitBuilder(1, "El Clásico",
                "Zigzag, el bloque con defensor y el arco.", 0, 60)
            .b(0, new double[] {-740, -660, -580, -500, -420, -340})
            .a("BLOQUE")
            .a(-170, -235)
            .a(-70, -95, 1)
            .a(10, 95, -1)
            .a(110, 225)
            .a(210, 70, 1)
            .a(295, -70, -1)
            .a(390, -205)
            .a(-270, 480, 110, 0).b());          // defensor

        // 2 Arcos de práctica: slalom corto y una estación de tiro.
        stages.add(new CircuitBuilder(2, "Arcos de práctica",
                "Un slalom corto y una estación de tiro: el lanzador te tira pelotas y las metés en los arcos.", 0, 60)
            .b(0, new double[] {-740, -660, -580, -500})
            .a("ESTACIÓN")
            .a(-380, 120, -100, 100, -1, 1, 330, 0)
            .a(new double[] {480, 150}).b());    // cono

        // 3 Zigzag cerrado: ocho conos pegados, puertas y estación.
        stages.add(new CircuitBuilder(3, "Zigzag cerrado",
                "Ocho conos pegados, dos puertas y una estación de tiro.", 500, 70)
            .b(0, new double[] {-770, -715, -660, -605, -550, -495, -440, -385})
            .a("PUERTAS")
            .a(-250, -250)
            .a(-160, -60, 1)
            .a(-70, 230)
            .a("ESTACIÓN")
            .a(60, 100, 300, 100, -1, 1, 640, -60).b());

        // 4 Doble bloque: dos bloques, cada uno con su defensor.
        stages.add(new CircuitBuilder(4, "Doble bloque",
                "Dos bloques, cada uno con su defensor.", 750, 75)
            .b(0, new double[] {-760, -690, -620, -550, -480})
            .a("BLOQUE 1")
            .a(-320, -220)
            .a(-220, -40, 1)
            .a(-120, 210)
            .a(-390, -40, -260, 80)              // defensor
            .a("BLOQUE 2")
            .a(80, -230)
            .a(180, 60, -1)
            .a(280, 220)
            .a(380, -50, 1)
            .a(480, -210)
            .a(10, 560, 280, 0).b());            // defensor

        // 5 La diagonal: slalom en diagonal, puertas en escalera y estación.
        stages.add(new CircuitBuilder(5, "La diagonal",
                "Slalom en diagonal, puertas en escalera y una estación de tiro.", 1000, 75)
            .b(new double[] {-740, 140, -670, 90, -600, 40, -530, -10, -460, -60, -390, -110})
            .a("ESCALERA")
            .a(-260, -260)
            .a(-150, -120)
            .a(-40, 20)
            .a(70, 160)
            .a("ESTACIÓN")
            .a(180, 290, 350, 80, -1, 1, 640, -100)
            .a(new double[] {-160, 80}).b());    // cono

        // 6 Punter\u00eda: dos estaciones y arcos cada vez m\u00e1s chicos.
        stages.add(new CircuitBuilder(6, "Punter\u00eda",
                "Dos estaciones de tiro con arcos cada vez m\u00e1s chicos.", 1250, 75)
            .b(0, new double[] {-760, -690, -620, -550})
            .a("ESTACI\u00d3N 1")
            .a(-540, 160, -300, 80, -1, 1, -50, 60, 24)
            .a("ESTACI\u00d3N 2")
            .a(20, 260, 250, 100, -1, 1, 600, -80, 20)
            .b());

        // 7 El laberinto: puertas entre conos guía y obstáculos, y estación.
        stages.add(new CircuitBuilder(7, "El laberinto",
                "Tres puertas entre conos gu\u00eda y obst\u00e1culos, y una estaci\u00f3n de tiro.", 1500, 90)
            .b(0, new double[] {-760, -690, -620, -550, -480, -410})
            .a("LABERINTO")
            .a(-260, -300)
            .a(-170, -200, 1)
            .a(-80, -40)
            .a(10, 60, 1)
            .a(100, 300)
            .a("ESTACI\u00d3N")
            .a(230, 250, 420, 60, -1, 1, 680, -60)
            .a(new double[] {-80, -150, 100, 150, -170, -330}) // conos
            .b());

        // 8 Contraataque: dos bloques defendidos y tiro final.
        stages.add(new CircuitBuilder(8, "Contraataque",
                "Dos defensores encima y una estaci\u00f3n de tiro al final.", 1750, 75)
            .b(0, new double[] {-760, -690, -620, -550})
            .a("BLOQUE 1")
            .a(-400, -200)
            .a(-200, 200)
            .a(-470, -120, -300, 0)              // defensor
            .a("BLOQUE 2")
            .a(-30, -220)
            .a(60, 40, -1)
            .a(150, 220)
            .a(-80, 200, 60, -60)                // defensor
            .a("ESTACI\u00d3N")
            .a(310, 250, 450, 40, -1, 1, 690, -60)
            .b());

        // 9 Doble estación de tiro.
        stages.add(new CircuitBuilder(9, "Doble estaci\u00f3n",
                "Dos estaciones de tiro seguidas.", 2000, 80)
            .b(0, new double[] {-760, -690, -620, -550, -480})
            .a("ESTACI\u00d3N 1")
            .a(-445, 130, -200, 60, -1, 1, 40, -200)
            .a("ESTACI\u00d3N 2")
            .a(210, 230, 420, 60, -1, 1, 680, -60)
            .b());

        // 10 La muralla: defensor, estación, pared de conos y barrera ancha.
        CircuitBuilder muralla = new CircuitBuilder(10, "La muralla",
                "Un defensor, una estaci\u00f3n de tiro, una pared de conos y una barrera ancha.", 2500, 90)
            .b(0, new double[] {-770, -710, -650, -590, -530, -470, -410, -350})
            .a("PUERTAS")
            .a(-220, -240)
            .a(-120, -40, 1)
            .a(-20, 220)
            .a(-290, 40, -120, 80)                  // defensor
            .a("ESTACI\u00d3N")
            .a(100, 260, 290, 80, -1, 1, 560, -70)
            .a("FINAL")
            .a(730, 140)
            .a(new double[] {640, -360, 640, -310, 640, -260, 640, -210, 640, -50, 640, 0,
                640, 50, 640, 210, 640, 260, 640, 310, 640, 360});
        // A number followed by an array sets guards: five at x 770 in place of the default four.
        stages.add(muralla.a(770, new double[] {-56, -28, 0, 28, 56}).b());

        // 11 El desafío final: todo junto.
        CircuitBuilder desafio = new CircuitBuilder(11, "El desaf\u00edo final",
                "Todo junto: el examen de los circuitos.", 3000, 100)
            .b(new double[] {-770, -150, -710, -110, -650, -70, -590, -30, -530, 10, -470, 50,
                -410, 90, -350, 130})
            .a("BLOQUE")
            .a(-240, -260)
            .a(-150, -60, 1)
            .a(-60, 200)
            .a(40, 40, -1)
            .a(130, -220)
            .a(-310, 190, -60, 0)                   // defensor
            .a("ESTACI\u00d3N")
            .a(160, 50, 400, 60, -1, 1, 700, 60)
            .a("FINAL")
            .a(720, 260)
            .a(new double[] {-150, 330});           // cono
        stages.add(desafio.a(770, new double[] {-56, -28, 0, 28, 56}).b());
        return stages.toArray(new Stage[0]);
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale, so the numbers
     * stay valid JSON. Values are rounded to 2 decimals.
     */
    private static String formatNumber(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }


    private static String segmentJson(
        List<String> vertexes,
        double x0,
        double y0,
        double x1,
        double y1,
        String extra) {
        // The segment's two vertexes are appended here and referenced by position. Every segment
        // must therefore use the same `vertexes` list, and nothing else may add to it.
        int v0 = vertexes.size();
        vertexes.add("{\"x\":" + formatNumber(x0) + ",\"y\":" + formatNumber(y0) + ",\"cMask\":[]}");
        vertexes.add("{\"x\":" + formatNumber(x1) + ",\"y\":" + formatNumber(y1) + ",\"cMask\":[]}");
        return "{\"v0\":" + v0 + ",\"v1\":" + (v0 + 1) + "," + extra + "}";
    }

    /**
     * A marker only: invMass 0 and empty cGroup and cMask, so nothing collides with it.
     */
    private static String discJson(double x, double y) {
        return "{\"pos\":[" + formatNumber(x) + "," + formatNumber(y) + "],"
            + "\"radius\":" + formatNumber(BALL_RADIUS) + ","
            + "\"invMass\":0,\"color\":\"FFD700\",\"cGroup\":[],\"cMask\":[]}";
    }

    /**
     * invMass 0 keeps the disc in place. Its cMask stops the ball and both teams.
     */
    private static String wallJson(double x, double y, double radius, int color) {
        return "{\"pos\":[" + formatNumber(x) + "," + formatNumber(y) + "],"
            + "\"radius\":" + formatNumber(radius) + ","
            + "\"invMass\":0,\"bCoef\":0.5,"
            + "\"color\":\"" + String.format("%06X", color) + "\","
            + "\"cGroup\":[\"wall\"],\"cMask\":[\"ball\",\"red\",\"blue\"]}";
    }

    String toJson() {
        ArrayList<String> vertexes = new ArrayList<>();
        List<String> segments = new ArrayList<>();
        List<String> discs = new ArrayList<>();
        List<String> planes = new ArrayList<>();

        // ── Paredes ────────────────────────────────────────────────────
        // Detrás de la línea derecha, paredes invisibles para la pelota,
        // y el arco grande.
        for (double t = 40; t >= 5; t -= 5) {
            // Eight invisible ball-only walls at x 1000, 995, ..., 965. Each leaves |y| < 88 open,
            // so the ball can still enter between the goal posts at ±80.
            double wx = FIELD_RIGHT + t;
            segments.add(segmentJson(vertexes, wx, -FIELD_HALF_HEIGHT, wx, -88,
                "\"vis\":false,\"bCoef\":1,\"cMask\":[\"ball\"]"));
            segments.add(segmentJson(vertexes, wx, 88, wx, FIELD_HALF_HEIGHT,
                "\"vis\":false,\"bCoef\":1,\"cMask\":[\"ball\"]"));
        }
        segments.add(segmentJson(vertexes, FIELD_RIGHT, -FIELD_HALF_HEIGHT, FIELD_RIGHT, -GOAL_HALF_HEIGHT,
            "\"vis\":true,\"bCoef\":1,\"color\":\"FFFFFF\",\"cMask\":[\"ball\",\"red\",\"blue\"]"));
        segments.add(segmentJson(vertexes, FIELD_RIGHT, GOAL_HALF_HEIGHT, FIELD_RIGHT, FIELD_HALF_HEIGHT,
            "\"vis\":true,\"bCoef\":1,\"color\":\"FFFFFF\",\"cMask\":[\"ball\",\"red\",\"blue\"]"));
        segments.add(segmentJson(vertexes, FIELD_RIGHT, -GOAL_HALF_HEIGHT, GOAL_BACK, -GOAL_HALF_HEIGHT,
            "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));
        segments.add(segmentJson(vertexes, GOAL_BACK, -GOAL_HALF_HEIGHT, GOAL_BACK, GOAL_HALF_HEIGHT,
            "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));
        segments.add(segmentJson(vertexes, GOAL_BACK, GOAL_HALF_HEIGHT, FIELD_RIGHT, GOAL_HALF_HEIGHT,
            "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));

        // Líneas de la cancha: lados, fondo izquierdo y la marca de salida.
        segments.add(segmentJson(vertexes, FIELD_LEFT, -FIELD_HALF_HEIGHT, FIELD_RIGHT, -FIELD_HALF_HEIGHT,
            "\"vis\":true,\"color\":\"FFFFFF\",\"cMask\":[]"));
        segments.add(segmentJson(vertexes, FIELD_LEFT, FIELD_HALF_HEIGHT, FIELD_RIGHT, FIELD_HALF_HEIGHT,
            "\"vis\":true,\"color\":\"FFFFFF\",\"cMask\":[]"));
        segments.add(segmentJson(vertexes, FIELD_LEFT, -FIELD_HALF_HEIGHT, FIELD_LEFT, FIELD_HALF_HEIGHT,
            "\"vis\":true,\"color\":\"FFFFFF\",\"cMask\":[]"));
        segments.add(segmentJson(vertexes, -820, -60, -820, 60,
            "\"vis\":true,\"color\":\"E8F5E0\",\"cMask\":[]"));
        // El área del arco grande, de 830 a la línea y de -170 a 170.
        segments.add(segmentJson(vertexes, FIELD_RIGHT, -170, FIELD_RIGHT - 130, -170,
            "\"vis\":true,\"color\":\"E8F5E0\",\"cMask\":[]"));
        segments.add(segmentJson(vertexes, FIELD_RIGHT - 130, -170, FIELD_RIGHT - 130, 170,
            "\"vis\":true,\"color\":\"E8F5E0\",\"cMask\":[]"));
        segments.add(segmentJson(vertexes, FIELD_RIGHT - 130, 170, FIELD_RIGHT, 170,
            "\"vis\":true,\"color\":\"E8F5E0\",\"cMask\":[]"));

        // Paredes de cada bloque, invisibles y solo para el azul.
        String wallStyle = "\"vis\":false,\"bCoef\":0.2,\"cMask\":[\"blue\"]";
        for (Defender defender : defenders) {
            segments.add(segmentJson(vertexes, defender.left,
                -FIELD_HALF_HEIGHT, defender.left, FIELD_HALF_HEIGHT, wallStyle));
            segments.add(segmentJson(vertexes, defender.right,
                -FIELD_HALF_HEIGHT, defender.right, FIELD_HALF_HEIGHT, wallStyle));
        }

        // ── Los arcos de las estaciones: tres lados y la línea de la boca.
        String arcStyle = "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\","
            + "\"cMask\":[\"ball\"]";
        for (Station station : stations) {
            for (double x : station.barrierX) {
                // This is the signed depth, ±40, not station.side.
                double side = station.side * ARC_OFFSET;
                segments.add(segmentJson(vertexes, x - station.postHalf,
                    station.arcY, x - station.postHalf, station.arcY + side, arcStyle));
                segments.add(segmentJson(vertexes, x - station.postHalf,
                    station.arcY + side, x + station.postHalf, station.arcY + side, arcStyle));
                segments.add(segmentJson(vertexes, x + station.postHalf,
                    station.arcY + side, x + station.postHalf, station.arcY, arcStyle));
                // la línea de la boca del arco, solo dibujada
                segments.add(segmentJson(vertexes, x - station.postHalf, station.arcY,
                    x + station.postHalf, station.arcY,
                    "\"vis\":true,\"color\":\"FFFFFF\",\"cMask\":[]"));
            }
        }

        // ── Planos que cierran la cancha ───────────────────────────────
        planes.add("{\"normal\":[1,0],\"dist\":" + formatNumber(FIELD_LEFT) + ","
            + "\"bCoef\":0.8,\"cMask\":[\"ball\",\"red\",\"blue\"]" + "}");
        planes.add("{\"normal\":[0,1],\"dist\":" + formatNumber(-FIELD_HALF_HEIGHT) + ","
            + "\"bCoef\":0.8,\"cMask\":[\"ball\",\"red\",\"blue\"]" + "}");
        planes.add("{\"normal\":[0,-1],\"dist\":" + formatNumber(-FIELD_HALF_HEIGHT) + ","
            + "\"bCoef\":0.8,\"cMask\":[\"ball\",\"red\",\"blue\"]" + "}");
        // This last limit sits at x 1008, 4 behind the goal back at 1004.
        planes.add("{\"normal\":[-1,0],\"dist\":" + formatNumber(-1008) + ","
            + "\"bCoef\":0.8,\"cMask\":[\"ball\",\"red\",\"blue\"]" + "}");

        // ── Discos, en el mismo orden que los índices del constructor ──
        // La pelota.
        discs.add("{\"radius\":6.25,\"color\":\"FFD700\",\"bCoef\":0.4,"
            + "\"invMass\":1.7,\"damping\":0.99,"
            + "\"cGroup\":[\"ball\",\"kick\",\"score\"],"
            + "\"pos\":[" + formatNumber(-860) + "," + formatNumber(0) + "]}");

        // Los postes del arco grande.
        discs.add(wallJson(FIELD_RIGHT, -GOAL_HALF_HEIGHT, 8, COLOR_WHITE));
        discs.add(wallJson(FIELD_RIGHT, GOAL_HALF_HEIGHT, 8, COLOR_WHITE));
        for (double[] pole : poles) {
            discs.add(wallJson(pole[0], pole[1], 9, COLOR_ORANGE));
        }
        for (double[] ring : rings) {
            discs.add(wallJson(ring[0], ring[1], 9, COLOR_ORANGE));
        }
        for (double guardY : guardYs) {
            discs.add(wallJson(guardX, guardY, 9, COLOR_ORANGE));
        }
        // Per station these 9 discs go in this order: six arc posts, launcher, square marker,
        // waiting ball. The order must match the offsets set in the constructor.
        for (Station station : stations) {
            for (double x : station.barrierX) {
                discs.add(wallJson(x - station.postHalf, station.arcY,
                    POLE_RADIUS - 3, COLOR_WHITE)); // Poste izquierdo
                discs.add(wallJson(x + station.postHalf, station.arcY,
                    POLE_RADIUS - 3, COLOR_WHITE)); // Poste derecho
            }
            // El lanzador, el cuadrado y la pelota que espera.
            discs.add(wallJson(station.shooterX, station.shooterY,
                LAUNCHER_RADIUS, 0x3B4A63));
            discs.add(discJson(station.squareX, station.squareY));
            discs.add(discJson(station.waitX, station.waitY));
        }
        for (double[] cone : cones) {
            discs.add(wallJson(cone[0], cone[1], 9, COLOR_ORANGE));
        }
        // Pelotas en fila: 14 por estación, sin colisiones, apiladas sobre
        // el lanzador.
        for (int s = 0; s < stations.length; s++) {
            // The queued balls all share the launcher's position. With empty cGroup and cMask they
            // overlap without colliding.
            Station station = stations[s];
            for (int ball = 0; ball < BALLS_PER_STATION; ball++) {
                discs.add("{\"radius\":" + formatNumber(BALL_RADIUS)
                    + ",\"color\":\"FFD700\",\"bCoef\":0.4,\"invMass\":1.7,"
                    + "\"damping\":0.99,\"cGroup\":[],\"cMask\":[],"
                    + "\"pos\":["
                    + formatNumber(station.shooterX)
                    + "," + formatNumber(station.shooterY) + "]}");
            }
        }

        StringBuilder json = new StringBuilder();
        json.append("{\"name\":\"Circuito ").append(number).append(" · ").append(title);
        // A width of 1010 and a height of 460 leave 50 and 40 beyond the field that bg draws.
        json.append("\",\"width\":").append(formatNumber(FIELD_RIGHT + 50));
        json.append(",\"height\":").append(formatNumber(FIELD_HALF_HEIGHT + 40));
        json.append(",\"cameraFollow\":\"player\",\"spawnDistance\":300");
        json.append(",\"bg\":{\"type\":\"grass\",\"width\":").append(formatNumber(FIELD_RIGHT))
            .append(",\"height\":").append(formatNumber(FIELD_HALF_HEIGHT))
            .append(",\"kickOffRadius\":0,\"cornerRadius\":0}");
        json.append(",\"redSpawnPoints\":[[").append(formatNumber(RED_SPAWN_X)).append(",0]]");
        json.append(",\"blueSpawnPoints\":[[").append(formatNumber(FIELD_RIGHT - 20)).append(",0]]");
        json.append(",\"playerPhysics\":{\"bCoef\":0,\"acceleration\":0.11,"
            + "\"kickingAcceleration\":0.083,\"kickStrength\":5}");
        // "disc0" names the first disc, so the ball must stay the first one added.
        json.append(",\"ballPhysics\":\"disc0\"");
        json.append(",\"vertexes\":[").append(String.join(",", vertexes)).append("]");
        json.append(",\"segments\":[").append(String.join(",", segments)).append("]");
        // The goal line sits at x 968.95, 8.95 past the field line at 960, between the posts at
        // ±80.
        json.append(",\"goals\":[{\"p0\":[").append(formatNumber(GOAL_BACK - 35.05))
            .append(",").append(formatNumber(-GOAL_HALF_HEIGHT)).append("],\"p1\":[")
            .append(formatNumber(GOAL_BACK - 35.05)).append(",")
            .append(formatNumber(GOAL_HALF_HEIGHT))
            .append("],\"team\":\"blue\"}]");
        json.append(",\"discs\":[").append(String.join(",", discs)).append("]");
        json.append(",\"planes\":[").append(String.join(",", planes)).append("]");
        json.append(",\"traits\":{}}");
        return json.toString();
    }

    /**
     * Returns one message per failed check, so an empty list means every check passed. The same
     * disc can add several messages.
     */
    List<String> validate() {
        List<String> errors = new ArrayList<>();
        // {x, y, radio, clase, índice de estación (-1 si no aplica)}
        // clase: 0 poste o cono, 1 barrera, 2 guardia, 3 lanzador,
        // 4 pelota que espera.
        ArrayList<double[]> items = new ArrayList<>();
        for (double[] pole : poles) {
            items.add(new double[] {pole[0], pole[1], POLE_RADIUS, 0, -1});
        }
        for (double[] ring : rings) {
            items.add(new double[] {ring[0], ring[1], POLE_RADIUS, 0, -1});
        }
        for (double y : guardYs) {
            items.add(new double[] {guardX, y, POLE_RADIUS, 2, -1});
        }
        for (int s = 0; s < stations.length; s++) {
            Station station = stations[s];
            for (double x : station.barrierX) {
                items.add(new double[] {x - station.postHalf, station.arcY,
                    POLE_RADIUS - 3, 1, s});
                items.add(new double[] {x + station.postHalf, station.arcY,
                    POLE_RADIUS - 3, 1, s});
            }
            items.add(new double[] {station.shooterX, station.shooterY,
                LAUNCHER_RADIUS, 3, s});
            items.add(new double[] {station.waitX, station.waitY,
                BALL_RADIUS, 4, s});
        }
        for (double[] cone : cones) {
            items.add(new double[] {cone[0], cone[1], POLE_RADIUS, 0, -1});
        }

        // Cada disco adentro de la cancha y lejos del borde.
        for (double[] item : items) {
            // Fails when x is beyond ±840 or |y| is beyond 390, which is 120 and 30 short of the
            // field edges.
            if (item[0] < -840
                || item[0] > 840
                || Math.abs(item[1]) > 390) {
                errors.add(String.format(Locale.ROOT,
                    "un disco afuera o pegado al borde: (%.0f, %.0f)", item[0], item[1]));
            }
        }
        // Ningún par pegado, salvo dos guardias entre sí o dos barreras de
        // la misma estación.
        for (int i = 0; i < items.size(); i++) {
            // Disc edges must be at least 30 apart. Two poles of radius 9 need centers 48 apart,
            // so the 55 spacing of circuit 3 passes.
            for (int j = i + 1; j < items.size(); j++) {
                double[] p = items.get(i);
                double[] q = items.get(j);
                // Pairs exempt here could fail otherwise: guards stand 28 apart, and one arc's
                // posts stand 2 * postHalf apart, which is 40 at postHalf 20, under the 42 the
                // check needs.
                if (p[3] == 2 && q[3] == 2) {
                    continue;
                }
                if (p[3] == 1 && q[3] == 1 && p[4] == q[4]) {
                    continue;
                }
                if (Math.hypot(p[0] - q[0], p[1] - q[1]) < p[2] + q[2] + 30) {
                    errors.add(String.format(Locale.ROOT,
                        "dos discos casi pegados: (%.0f, %.0f) y (%.0f, %.0f)",
                        p[0], p[1], q[0], q[1]));
                }
            }
        }
        // Las puertas: lejos del borde y del arco, y sin discos adentro.
        for (double[] door : doors) {
            // The door square (half 42) must keep 20 from a side line (358 + 42 = 400), and its
            // center may be no further right than 810.
            if (Math.abs(door[1]) > 358 || door[0] > FIELD_RIGHT - 150) {
                errors.add("una puerta pegada al borde: " + (int) door[0] + ", " + (int) door[1]);
            }
            for (double[] item : items) {
                // A pole of radius 9 fails when its center is within 63 of the door center on both
                // axes (9 + 42 + 12).
                if (Math.abs(item[0] - door[0]) < item[2] + SQUARE_HALF + 12
                    && Math.abs(item[1] - door[1]) < item[2] + SQUARE_HALF + 12) {
                    errors.add("un disco adentro (o al borde) de la puerta "
                        + (int) door[0] + ", " + (int) door[1]);
                }
            }
        }
        // El lado por donde se pasa cada cono guía no puede tener ningún
        // disco encima.
        for (double[] ring : rings) {
            double cx = ring[0];
            // The passing point is 40 from the cone in y, on its side. Circuit 1's cone at (-70,
            // -95) with side +1 gives (-70, -55).
            double cy = ring[1] + ring[2] * ARC_OFFSET;
            for (double[] item : items) {
                // Items are skipped by exact position, so any other item on the same spot is
                // skipped too.
                if (item[0] == ring[0] && item[1] == ring[1]) {
                    continue;
                }
                // A pole (radius 9) must keep its center 34 from the passing point.
                if (Math.hypot(item[0] - cx, item[1] - cy) < item[2] + 25) {
                    errors.add("el lado del cono guía " + (int) ring[0] + ", "
                        + (int) ring[1] + " está tapado");
                }
            }
        }

        for (int s = 0; s < stations.length; s++) {
            Station station = stations[s];
            String name = "la estación " + (s + 1);
            // el lanzador, dentro de la cancha y lejos del arco.
            if (Math.abs(station.shooterY) > 376 || station.shooterX > FIELD_RIGHT - 250
                || station.shooterX < FIELD_LEFT + 100) {
                // Launcher limits: |y| up to 376, and x from -860 to 710.
                errors.add(name + ": el lanzador queda afuera de la cancha o pegado al arco grande");
            }
            // los arcos, el rectángulo y el cuadrado, dentro de la cancha.
            if (Math.abs(station.arcY + station.side * ARC_OFFSET) > 390) {
                errors.add(name + ": los arcos quedan pegados al borde");
            }
            // rectX can be at most 520: 520 + 170 + 20 = 710.
            if (station.rectX + RECT_HALF_WIDTH + 20 > FIELD_RIGHT - 250) {
                errors.add(name + ": el rectángulo está muy cerca del arco grande");
            }
            if (Math.abs(station.squareY) > 358 || Math.abs(station.waitY) > 390) {
                errors.add(name + ": el cuadrado o la pelota que espera, pegados al borde");
            }

            // La zona de tiro va del frente del rectángulo al fondo de los arcos.
            double gateTop = Math.min(station.rectY - station.side * RECT_HALF_HEIGHT,
                station.arcY + station.side * ARC_OFFSET);
            double gateBottom = Math.max(station.rectY - station.side * RECT_HALF_HEIGHT,
                station.arcY + station.side * ARC_OFFSET);
            // With the 20 margin, circuit 2's zone runs in x from -290 to 90. In y it runs from
            // 172 (the rectangle edge on the launcher side, rectY - side * 72) to -222 (the arc
            // backs).
            double rectMin = station.rectX - RECT_HALF_WIDTH - 20;
            double rectMax = station.rectX + RECT_HALF_WIDTH + 20;
            // Strict bounds, so a square only touching the zone passes.
            if (station.squareX + SQUARE_HALF > rectMin && station.squareX - SQUARE_HALF < rectMax
                && station.squareY + SQUARE_HALF > gateTop && station.squareY - SQUARE_HALF < gateBottom) {
                errors.add(name + ": el cuadrado pisa la zona de tiro");
            }
            // The waiting ball is tested by its center only, with no radius.
            if (station.waitX > rectMin && station.waitX < rectMax
                && station.waitY > gateTop && station.waitY < gateBottom) {
                errors.add(name + ": la pelota que espera está en la zona de tiro");
            }
            // Ninguna estación dentro del bloque de un defensor.
            for (Defender defender : defenders) {
                // Only x is compared. Any x-overlap between the rectangle and a block fails,
                // whatever the y.
                if (station.rectX + RECT_HALF_WIDTH > defender.left
                    && station.rectX - RECT_HALF_WIDTH < defender.right) {
                    errors.add(name + ": está adentro del bloque de un defensor");
                }
            }

            for (int i = 0; i < items.size(); i++) {
                double[] item = items.get(i);
                // Las barreras, el lanzador y la pelota de la propia
                // estación no cuentan.
                if (item[4] == s && (item[3] == 1 || item[3] == 3 || item[3] == 4)) {
                    continue;
                }
                // The margins are the item's radius in x, and its radius + 10 in y.
                if (item[0] > rectMin - item[2]
                    && item[0] < rectMax + item[2]
                    && item[1] > gateTop - item[2] - 10
                    && item[1] < gateBottom + item[2] + 10) {
                    errors.add(name + ": algo tapa la zona de tiro ("
                        + (int) item[0] + ", " + (int) item[1] + ")");
                }
                // y que ninguno tape el tiro del lanzador al rectángulo.
                double dx = station.rectX - station.shooterX;
                // The shot runs from the launcher center to the rectangle center. t is the
                // projection on that line, and only items strictly between the ends (0 < t < 1)
                // count. An item fails when its edge is within 30 of the line.
                double dy = station.rectY - station.shooterY;
                double length = Math.hypot(dx, dy);
                double t = ((item[0] - station.shooterX) * dx
                    + (item[1] - station.shooterY) * dy) / (length * length);
                if (t > 0 && t < 1
                    && Math.abs((item[0] - station.shooterX) * dy
                        - (item[1] - station.shooterY) * dx) / length < item[2] + 30
                    && !(item[3] == 3 && item[4] == s)) {
                    errors.add(name + ": algo tapa el tiro del lanzador ("
                        + (int) item[0] + ", " + (int) item[1] + ")");
                }
                // An item of radius r fails within r + 54 of the square center on both axes (42 +
                // 7 + 5).
                if (Math.abs(item[0] - station.squareX)
                    < item[2] + SQUARE_HALF + PLAYER_RADIUS + 5
                    && Math.abs(item[1] - station.squareY)
                        < item[2] + SQUARE_HALF + PLAYER_RADIUS + 5) {
                    errors.add(name + ": un disco adentro del cuadrado");
                }
            }
        }

        // Cada bloque lejos del arco grande, con su defensor adentro, sin
        // pisar el slalom ni otro bloque, y con algún paso.
        for (int i = 0; i < defenders.length; i++) {
            Defender defender = defenders[i];
            if (defender.right > 680) {
                errors.add("el bloque " + (i + 1) + " llega al arco grande"
                    + " (el arquero es azul: lo frenaría)");
            }
            if (defender.homeX <= defender.left + 20 || defender.homeX >= defender.right - 20) {
                errors.add("el defensor " + (i + 1) + " espera afuera de su bloque");
            }
            for (double[] pole : poles) {
                // A pole strictly between the walls fails, while one exactly on a wall passes.
                if (pole[0] > defender.left && pole[0] < defender.right) {
                    errors.add("el bloque " + (i + 1) + " pisa el slalom");
                }
            }

            if (defender.firstPath >= paths.length) {
                errors.add("el bloque " + (i + 1) + " no tiene ningún paso adentro");
            }
            for (int j = i + 1; j < defenders.length; j++) {
                // Open intervals, so two blocks sharing a wall exactly pass.
                if (defender.left < defenders[j].right && defenders[j].left < defender.right) {
                    errors.add("los bloques " + (i + 1) + " y " + (j + 1) + " se pisan");
                }
            }
        }
        if (paths.length == 0) {
            errors.add("no tiene ningún paso");
        }
        return errors;
    }
}
