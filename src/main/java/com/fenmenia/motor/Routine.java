package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Las jugadas del entrenamiento (JUGADA): dónde arranca cada uno de los
 * siete del rojo y la secuencia de acciones (llevarla, pasarla, rematar).
 * Las coordenadas son las de la cancha de las jugadas (arco rival en x = 1208.75,
 * costado en y = ±600): se juegan en el último tercio; {@link Lineup} maneja a
 * los catorce mientras se juega.
 */
final class Routine {

    /** Camiseta de cada puesto del rojo: arquero, dos del fondo, el cinco, las puntas y el nueve. */
    static final String[] shirtLabels = { "1", "2", "3", "5", "7", "10", "9" };
    /** Cómo se llama cada puesto. */
    static final String[] roleNames = { "arquero", "dos", "tres", "cinco", "siete", "diez", "nueve" };

    /** Una acción de la jugada. */
    static final class Event {
        /** 0 la lleva, 1 la pasa, 2 remata. */
        final int kind;
        /** Puesto que la hace y, en un pase, el que la recibe (también playerIndex y target). */
        final int player, receiver, playerIndex, target;
        /** Hasta dónde la lleva, dónde la recibe o adónde remata. */
        final double x, y;
        /** Los demás que se mueven mientras tanto: {puesto, x, y}. */
        final List<double[]> moves = new ArrayList<>();
        final String name;

        Event(int kind, int player, int receiver, double x, double y, String name, double... moves) {
            this.kind = kind;
            this.player = this.playerIndex = player;
            this.receiver = this.target = receiver;
            this.x = x;
            this.y = y;
            this.name = name;
            for (int i = 0; i + 2 < moves.length; i += 3)
                this.moves.add(new double[] { moves[i], moves[i + 1], moves[i + 2] });
        }
    }

    /** Número de la jugada, de 1 en adelante (también playIndex, el de TrainingScreen). */
    final int id, playIndex;
    /** Clave en la tienda y en los récords. */
    final String key;
    final String name;
    final String description;
    /** Marca corta de la jugada (por ejemplo "ole"). */
    final String label;
    /** Precio en la tienda; 0 es gratis. */
    final double cost;
    /** El puesto que maneja la persona: el que la define. */
    final int playerSlot;
    /** Dónde arranca cada puesto, {x, y}. */
    final double[][] positions;
    final List<Event> events;

    Routine(int id, String key, String name, String label, double cost, int playerSlot,
            String description, double[][] positions, Event... events) {
        this.id = this.playIndex = id;
        this.key = key;
        this.name = name;
        this.label = label;
        this.cost = cost;
        this.playerSlot = playerSlot;
        this.description = description;
        this.positions = positions;
        this.events = List.of(events);
    }

    int passCount() {
        int n = 0;
        for (Event e : events)
            if (e.kind == 1)
                n++;
        return n;
    }

    /** El nombre del puesto que la define (el de la persona). */
    String roleName() {
        return roleNames[playerSlot];
    }

    /** Las etiquetas de la tarjeta. */
    List<String> tags() {
        List<String> tags = new ArrayList<>();
        tags.add(passCount() + (passCount() == 1 ? " PASE" : " PASES"));
        for (int i = 1; i < events.size(); i++) {
            Event a = events.get(i - 1), b = events.get(i);
            if (a.kind == 1 && b.kind == 1 && b.receiver == a.player) {
                tags.add("PARED");
                break;
            }
        }
        if (label.equals("ole"))
            tags.add("OLÉ");
        tags.add("REMATA EL " + shirtLabels[playerSlot]);
        return tags;
    }

    /** Cuántos del rojo juegan solos (todos menos la persona). */
    int botCount() {
        return positions.length - 1;
    }

    /** La jugada número {@code number} (1 en adelante); fuera de rango, la primera. */
    static Routine forIndex(int number) {
        return number >= 1 && number <= ALL.length ? ALL[number - 1] : ALL[0];
    }

    /** El puesto que lleva esa camiseta, o -1. */
    static int slotOf(int shirt) {
        for (int i = 0; i < shirtLabels.length; i++)
            if (shirtLabels[i].equals(String.valueOf(shirt)))
                return i;
        return -1;
    }

    private static Event carry(int player, double x, double y, String name, double... moves) {
        return new Event(0, player, -1, x, y, name, moves);
    }

    private static Event pass(int player, int receiver, double x, double y, String name, double... moves) {
        return new Event(1, player, receiver, x, y, name, moves);
    }

    private static Event shot(int player, double y, String name) {
        return new Event(2, player, -1, AiUtil.REF_X, y, name);
    }

    private static double[][] lineup(double... xy) {
        double[][] p = new double[xy.length / 2][];
        for (int i = 0; i < p.length; i++)
            p[i] = new double[] { xy[2 * i], xy[2 * i + 1] };
        return p;
    }

    static final Routine[] ALL = {
            new Routine(1, "contra", "Contragolpe", "contra", 0, 6,
                    "El nueve sale rápido, toca con el diez, que se la devuelve en la pared, y define.",
                    lineup(-1150, 0, 210, -150, 210, 150, 640, -430, 380, 150, 760, -200, 520, -300),
                    pass(6, 5, 780, -190, "AL 10", 6, 990, -210, 4, 640, 200),
                    pass(5, 6, 990, -200, "PARED", 5, 930, 80),
                    shot(6, -40, "REMATE")),
            new Routine(2, "banda", "Por la banda", "banda", 0, 6,
                    "El cinco abre a la punta, el siete se va por la banda y tira el centro para el nueve.",
                    lineup(-1150, 0, 210, -150, 210, 150, 420, -20, 580, -240, 580, 150, 760, 10),
                    pass(3, 4, 660, -250, "ABRE A LA PUNTA", 6, 810, 0),
                    carry(4, 960, -260, "POR LA BANDA", 6, 950, 20, 5, 830, 150),
                    pass(4, 6, 1050, 20, "CENTRO"),
                    shot(6, 30, "REMATE")),
            new Routine(3, "centro", "Centro atrás", "centro", 100, 5,
                    "El nueve arrastra la marca, el siete llega al fondo y la tira atrás para el diez.",
                    lineup(-1150, 0, 210, -150, 210, 150, 390, 0, 650, -220, 640, 70, 820, 0),
                    pass(3, 4, 800, -230, "A LA PUNTA", 6, 1060, 90),
                    carry(4, 1040, -300, "AL FONDO", 5, 930, -20),
                    pass(4, 5, 930, -20, "ATRÁS"),
                    shot(5, 40, "REMATE")),
            new Routine(4, "salida", "Salida desde el fondo", "salida", 150, 6,
                    "La saca el arquero: el dos, el cinco y el diez la llevan de área a área.",
                    lineup(-120, 0, 70, -170, 70, 170, 260, 0, 460, -230, 480, 120, 680, 0),
                    pass(0, 1, 30, -170, "SACA EL ARQUERO", 3, 300, -30),
                    pass(1, 3, 330, -30, "AL 5", 5, 600, 100),
                    pass(3, 5, 620, 100, "AL 10", 6, 880, 20),
                    pass(5, 6, 910, 20, "AL 9"),
                    shot(6, 50, "REMATE")),
            new Routine(5, "lateral", "Sube el lateral", "lateral", 200, 1,
                    "El dos pasa al ataque por afuera: el siete lo habilita, y el lateral entra y define.",
                    lineup(-1150, 0, 290, -170, 210, 150, 420, 0, 600, -170, 600, 120, 770, 20),
                    pass(3, 4, 620, -140, "AL 7", 1, 580, -250),
                    pass(4, 1, 870, -250, "SUBE EL LATERAL", 6, 930, 70),
                    carry(1, 1010, -120, "ENTRA EL 2"),
                    shot(1, 30, "REMATE")),
            new Routine(6, "triangulo", "Triangulación", "triangulo", 250, 6,
                    "Cinco, diez y siete tocan en triángulo hasta que el nueve queda solo.",
                    lineup(-1150, 0, 210, -150, 210, 150, 450, 0, 620, -220, 660, 90, 800, -130),
                    pass(3, 5, 710, 90, "AL 10", 3, 660, -20),
                    pass(5, 4, 810, -190, "AL 7", 6, 910, 30),
                    pass(4, 6, 980, 20, "AL 9"),
                    shot(6, -30, "REMATE")),
            new Routine(7, "filtrado", "Pase filtrado", "filtrado", 300, 6,
                    "El diez encuentra el hueco entre los centrales y el nueve pica solo al arco.",
                    lineup(-1150, 0, 210, -150, 210, 150, 390, 0, 590, -210, 620, 30, 750, 70),
                    pass(3, 5, 690, 30, "AL 10", 6, 770, 30),
                    pass(5, 6, 980, 10, "FILTRADO"),
                    shot(6, -40, "REMATE")),
            new Routine(8, "cambio", "Cambio de frente", "cambio", 350, 6,
                    "Se juntan de un lado para vaciar el otro: cambio de frente a la punta y centro al nueve.",
                    lineup(-1150, 0, 210, -150, 210, 150, 420, -120, 590, -220, 620, 220, 750, -70),
                    pass(3, 5, 810, 300, "CAMBIO DE FRENTE", 6, 880, 30),
                    carry(5, 1010, 300, "ENCARA"),
                    pass(5, 6, 1020, 20, "CENTRO"),
                    shot(6, -30, "REMATE")),
            new Routine(9, "ole", "El olé", "ole", 400, 5,
                    "El diez encara solo por la banda: la tira contra la pared, se saca al marcador de encima y la cruza.",
                    lineup(-1150, 0, 210, -150, 210, 150, 380, 0, 610, -230, 640, -440, 810, 190),
                    carry(5, 900, -440, "ENCARA", 6, 930, 190),
                    carry(5, 1010, -150, "¡OLÉ!"),
                    shot(5, -50, "REMATE")),
    };

    /** Todas las jugadas, en orden. */
    static final List<Routine> all = List.of(ALL);

    // ===================================================================
    //  La jugada en la cancha
    // ===================================================================

    /** Un puesto en la cancha: su disco, su número de puesto, su cartel y qué hace (1 pasa, 2 remata). */
    static final class Slot {
        Body disc;
        final int index;
        String label;
        int team;

        Slot(Body disc, int index, String label, int team) {
            this.disc = disc;
            this.index = index;
            this.label = label;
            this.team = team;
        }
    }

    /** Quién hace la acción de la jugada ahora. */
    static final class Turn {
        int primary;
    }

    /**
     * Una jugada en juego: los siete del rojo siguen la secuencia (menos la persona, que maneja
     * su puesto) y los siete del azul defienden según la dificultad. Cada puesto tiene su marca
     * ({@link #slots}: el i del azul marca al i del rojo); la pelota pasa por estados (en los pies,
     * pase en el aire, suelta, contra la pared, despeje) y los contadores cuentan lo que pasa.
     */
    static final class Lineup {
        /** Qué tan hondo se para el bloque del azul, desde su arco. */
        static final double BLOCK = 700;
        /** La cancha de la última jugada: el pronóstico de la pelota choca contra sus paredes. */
        static Stadium court;
        private static final PhysicsWorld forecast = new PhysicsWorld();

        final TrainingScreen screen;
        final Routine routine;
        final Match match;
        final boolean finalJugada;
        final Random random;
        final Player[] red = new Player[7];
        final Player[] blue = new Player[7];
        /** Los de la jugada por puesto, los del otro equipo y los que defienden (los mismos). */
        final Player[] players = red, oppPlayers = blue, defenders = blue;
        /** La marca de cada puesto (el azul i, que marca al i del rojo) y los puestos del rojo. */
        final Slot[] slots = new Slot[7];
        final Slot[] ownSlots = new Slot[7];
        /** El puesto que maneja la persona. */
        Slot selector;
        /** Las acciones planeadas; {@link #passCount} es la que va. */
        final List<Event> sequence;
        /** El que hace la acción ahora. */
        final Turn action = new Turn();
        /** 0 fácil, 1 normal, 2 difícil: cuánto y qué tan rápido defiende el azul. */
        int difficulty = 1;
        /** El puesto de la persona también lo maneja la jugada. */
        boolean autoKeep;
        /** La jugada pide jugar sola aunque la pantalla no lo pida. */
        boolean forceAutoKeep;
        /** Cartel de la acción en curso y su cuenta regresiva (100 a 0, uno por cuadro). */
        String notice;
        int progress;
        /** Cuadros seguidos en que el que hace la acción tiene la pelota; 0 si no la tiene. */
        int flaggedCount;
        boolean blockedByDefender;
        boolean keeperCleared;
        boolean goalOffPlay;
        /** Cuántos del rojo maneja la jugada (todos menos la persona, si juega). */
        int botsOnField;

        /** 1 con un pase (o un autopase) en el aire; 0 con la pelota en los pies. */
        int ballState;
        /** Cómo terminó la pared: 0 olé (con la marca en el medio), 1 sólo picó. */
        int wallResult;
        /** 1 si lo último que se pateó es la acción de la jugada (el pase o el remate). */
        int scoreFlag;
        /** 1 si {@link #selectPlayer} tomó al jugador. */
        int selectedFlag;
        /** 1 si la jugada la arranca el que saca (el primero de la secuencia). */
        int kickoffState;
        /** Qué lado ataca y cuál ataja (1 el rojo, 0 el azul). */
        int actingSide = 1, atajaSide;
        /** Adónde va lo pateado: 1 a un compañero, 2 a la pared; y el puesto cuya marca quedó en el medio. */
        int passTarget, passLocked;
        /** Cuadros hasta el próximo mano a mano (tras el olé, lo que la marca tarda en darse vuelta). */
        int duelCooldown;
        /** Lo último que se dijo de la patada que terminó la jugada. */
        String lastKickValue;
        /** inPlay: el pase en el aire sigue siendo el de la jugada (si se apaga, se fue). */
        boolean deflected, passed, finished, reachedGoal, ended, forceDefense, inPlay, ballDeflected,
                despejoPote, offsideGoal, receiverFlag;
        /** Qué pasó ("la cortó ..."), el cartel de la jugada ("¡OLÉ!") y el último comentario. */
        String actionText, label, lastMessage;
        int angleClosedCount, angleCount, attempts, blockHits, blockStopped, chaseCount, counterAttempts,
                counterSuccess, decisionsSeek, decisionsPass, decisionsFree, decisionsSide, decisionsOther,
                deflections, dribbleCount, dribbleSuccess, encounters, encounterWins, hits, interceptCount, kicks,
                longsDone, passCount, pressureCount, pressures, rebounds, saved, shotsBlocked, slips, steals,
                supportsDone, touches, wallCount, wallPasses, wallWins, wallsDone;

        /** La pelota: siguiendo la jugada, suelta, rearmándola, contra la pared, despejándola. */
        private static final int SCRIPT = 0, LOOSE = 1, REARM = 2, WALL = 3, CLEAR = 4, FREE = 5;
        private int mode;
        private int tick;
        private int stepTick;
        private TrainingScreen.Outcome pending;
        private boolean passInFlight;
        private int passTick;
        private boolean shotTaken;
        private int shotTick;
        private int blueTouch;
        private int tackleUntil;
        private int presser = -1;
        private int holder = -1, lastHolder = -1, lastBlue = -1;
        private int kicker = -1, kickTick;
        /** Con la pelota suelta, el que la va a buscar. */
        private int chaser = -1;
        /** Rearmando: el que la tiene y a quién se la devuelve. */
        private int rearmer = -1, rearmTarget = -1;
        /** El que la tiró contra la pared, desde dónde, dónde picó y su marca. */
        private int wallKicker = -1;
        private double wallX, wallY, bounceX, bounceY;
        private boolean bounced;
        private double aimX, aimY;
        private int clearer = -1, clearTick;
        private int shieldTick, helper = -1;
        /** Después de una pared con el que vino a ayudar, un rato sin cuerpear. */
        private int shieldRest;
        private int encounterWith = -1;
        private int closedTicks;
        private final double[][] targets = new double[7][];
        /** Dónde se para cada azul al arrancar la jugada: su lugar en el bloque. */
        private final double[][] home = new double[7][];
        private final int[] lastKeys = new int[14];
        private final int[] marks = new int[7];
        private double goalX, goalHalf, sideY;

        Lineup(TrainingScreen screen, Routine routine, Match match, boolean finalJugada, Random random) {
            this.screen = screen;
            this.routine = routine;
            this.match = match;
            this.finalJugada = finalJugada;
            this.random = random;
            this.sequence = routine.events;
            this.inPlay = true;
        }

        /** Todos a su lugar de arranque y la pelota al pie del primero que juega. */
        void reset() {
            court = match.court;
            double[] layout = AiUtil.BotMatch.layoutFor(match.court);
            goalX = layout[0];
            goalHalf = layout[2];
            sideY = layout[1];
            passCount = 0;
            tick = 0;
            stepTick = 0;
            pending = null;
            mode = SCRIPT;
            astray = urgent = false;
            passInFlight = shotTaken = false;
            blueTouch = 0;
            tackleUntil = 0;
            presser = chaser = rearmer = rearmTarget = wallKicker = clearer = helper = encounterWith = offer = -1;
            holder = lastHolder = lastBlue = kicker = -1;
            closedTicks = shieldTick = shieldRest = planKind = duelCooldown = beatenUntil = 0;
            layoff = rearmShoot = false;
            flaggedCount = 0;
            ballState = scoreFlag = passTarget = passLocked = 0;
            blockedByDefender = keeperCleared = goalOffPlay = false;
            deflected = passed = finished = reachedGoal = ended = ballDeflected = despejoPote = offsideGoal = false;
            inPlay = true;
            label = null;
            Arrays.fill(lastKeys, 0);
            Arrays.fill(stuckTicks, 0);
            Arrays.fill(sideUntil, 0);
            botsOnField = 0;
            for (int i = 0; i < 7; i++)
                if (red[i] != null && !isPerson(i))
                    botsOnField++;
            for (int i = 0; i < 7; i++) {
                targets[i] = routine.positions[i].clone();
                place(red[i], routine.positions[i][0], routine.positions[i][1]);
            }
            // El azul espeja la formación de referencia, metida en su mitad.
            double[][] defense = AiUtil.refStats[7];
            for (int i = 0; i < 7; i++) {
                double bx = i == 0 ? goalX - 25 : goalX - (0.38 + defense[i][0] * 0.35) * BLOCK;
                place(blue[i], bx, defense[i][1] * BLOCK * 0.4);
                home[i] = new double[] { bx, defense[i][1] * BLOCK * 0.4 };
            }
            // Cada defensor marca al rojo de campo que le queda más cerca.
            boolean[] taken = new boolean[7];
            for (int i = 1; i < 7; i++) {
                int best = 1;
                double bd = 1e18;
                for (int r = 1; r < 7; r++) {
                    if (taken[r] || red[r] == null || red[r].body == null || blue[i] == null || blue[i].body == null)
                        continue;
                    double d = Math.hypot(red[r].body.x - blue[i].body.x, red[r].body.y - blue[i].body.y);
                    if (d < bd) {
                        bd = d;
                        best = r;
                    }
                }
                taken[best] = true;
                marks[i] = best;
            }
            for (int i = 0; i < 7; i++) {
                slots[i] = new Slot(body(blue, i), i, roleNames[i], 2);
                ownSlots[i] = new Slot(body(red, i), i, roleNames[i], 1);
            }
            if (selector == null)
                selector = ownSlots[routine.playerSlot];
            else
                selector = ownSlots[selector.index];
            Body ball = match.getBall();
            Event first = routine.events.get(0);
            Body starter = body(red, first.player);
            if (starter != null) {
                ball.x = starter.x + starter.radius + ball.radius + 2;
                ball.y = starter.y;
            }
            ball.vx = ball.vy = 0;
            for (double[] m : first.moves)
                targets[(int) m[0]] = new double[] { m[1], m[2] };
            action.primary = first.player;
            kickoffState = 1;
            holder = lastHolder = first.player;
            announce();
        }

        private static void place(Player p, double x, double y) {
            if (p == null || p.body == null)
                return;
            p.body.x = x;
            p.body.y = y;
            p.body.vx = p.body.vy = 0;
            p.setInput(0);
        }

        private void announce() {
            Event e = currentEvent();
            // El pase al hueco: al medio, adonde el que lo recibe tiene que picar más de un segundo
            // a toda carrera desde donde espera.
            through = e != null && e.kind == 1 && Math.abs(e.y) < goalHalf
                    && e.x - targets[e.receiver][0] > 60 * top();
            hole = lead = null;
            notice = e == null ? null : e.name;
            progress = 100;
        }

        int stepIndex() {
            return Math.min(passCount, routine.events.size());
        }

        /** La acción en curso; null cuando ya se remató. */
        Event currentEvent() {
            return passCount >= 0 && passCount < routine.events.size() ? routine.events.get(passCount) : null;
        }

        /** El puesto que tiene la jugada ahora: el que hace la acción en curso (o la última, ya rematada). */
        Slot currentSlot() {
            Event e = routine.events.get(Math.max(0, Math.min(passCount, routine.events.size() - 1)));
            return new Slot(body(red, e.player), e.player, e.name, e.kind == 1 ? 1 : e.kind == 2 ? 2 : 0);
        }

        /** La acción de la jugada más cerca de la pelota: la que va mientras no se remató. */
        Event nearestEvent() {
            return shotTaken ? null : currentEvent();
        }

        /** Lo que le toca a la persona ahora: su acción o, si la hace otro, a quién esperar y dónde. */
        Event chooseAction() {
            Event e = currentEvent();
            int me = selector.index;
            if (e == null || e.player == me)
                return e;
            if (e.kind == 1 && e.receiver == me)
                return new Event(3, me, e.player, e.x, e.y, e.name);
            return new Event(3, me, e.player, targets[me][0], targets[me][1], e.name);
        }

        double xOf(Event e) {
            return e.x;
        }

        double yOf(Event e) {
            return e.y;
        }

        double targetX(Event e) {
            return e.kind == 2 ? goalX : e.x;
        }

        double targetY(Event e) {
            return e.y;
        }

        /** Adónde va un pase para el de la acción: corriendo, unos 25 pasos adelante suyo; quieto, a su círculo. */
        double[] targetAt(Event e) {
            Body r = body(red, e.playerIndex);
            if (r != null && Math.hypot(r.vx, r.vy) > 0.5)
                return new double[] { r.x + r.vx * 25, r.y + r.vy * 25 };
            return new double[] { xOf(e), yOf(e) };
        }

        /** Adónde apunta la flecha del pase al que corre; null si está quieto. */
        double[] pointerAt(Event e) {
            Body r = body(red, e.playerIndex);
            return r != null && Math.hypot(r.vx, r.vy) > 0.5 ? targetAt(e) : null;
        }

        /** 0 mientras la tiene el azul, 1 si la tiene el rojo, -1 si está suelta. */
        int possessionState() {
            Body ball = match.getBall();
            double rb = 1e9, bb = 1e9;
            for (int i = 0; i < 7; i++) {
                Body r = body(red, i), b = body(blue, i);
                if (r != null)
                    rb = Math.min(rb, gap(r, ball));
                if (b != null)
                    bb = Math.min(bb, gap(b, ball));
            }
            if (Math.min(rb, bb) > 8)
                return -1;
            return bb < rb ? 0 : 1;
        }

        /** El que va a buscar la pelota suelta; -1 si nadie. */
        int bodyIndex() {
            return mode == LOOSE ? chaser : -1;
        }

        /**
         * El compañero {@code slot} está tapado: un azul a menos de 50, del lado de la pelota (a
         * menos de 60 grados de la línea a ella; el que lo marca de costado no le tapa el pase).
         */
        boolean isCovered(int slot) {
            Body mate = ownSlots[slot].disc, ball = match.getBall();
            for (Slot s : slots) {
                Body m = s.disc;
                if (mate == null || m == null)
                    continue;
                double dx = m.x - mate.x, dy = m.y - mate.y, bx = ball.x - mate.x, by = ball.y - mate.y;
                if (Math.hypot(dx, dy) < 50 && dx * bx + dy * by > 0.5 * Math.hypot(dx, dy) * Math.hypot(bx, by))
                    return true;
            }
            return false;
        }

        /** La pelota en el aire sale del puesto: se aleja de su disco (el pase es suyo y no vuelve a él). */
        boolean isReceiver(Slot slot) {
            Body ball = match.getBall(), d = slot.disc;
            return Math.hypot(ball.vx, ball.vy) > 0.5 && ball.vx * (ball.x - d.x) + ball.vy * (ball.y - d.y) > 0;
        }

        /** El disco de la marca que queda más cerca de la línea del pase de (bx, by) a (tx, ty). */
        int nearestSlot(double bx, double by, double tx, double ty) {
            int best = -1;
            double bd = 1e18;
            for (int i = 1; i < 7; i++) {
                Body b = slots[i].disc;
                double d = distanceToLane(bx, by, tx, ty, b.x, b.y);
                if (d < bd) {
                    bd = d;
                    best = i;
                }
            }
            return best;
        }

        /** La persona toma al jugador {@code p} (de su equipo). */
        void selectPlayer(Player p) {
            int i = indexOf(red, p);
            selectedFlag = i >= 0 ? 1 : 0;
            if (i >= 0)
                selector = ownSlots[i];
        }

        /** Lo que se dice del pase que se acaba de dar. */
        String describe(boolean done) {
            int to = aimedAt();
            if (to < 0)
                return done ? "La pelota quedó suelta" : "La pateaste al vacío";
            String who = shirtLabels[to];
            Event e = currentEvent();
            boolean own = e != null && e.kind == 1 && e.receiver == to;
            return (done ? "Le llegó al " : "Se la pasaste al ") + who
                    + (own ? ": el de la jugada" : ": no era el de la jugada, te la devuelve y se rearma");
        }

        /**
         * Un paso del pronóstico de la pelota {x, y, vx, vy} con la física de la cancha (roce y
         * paredes); true si en ese paso rebotó.
         */
        static boolean rebote(double[] v, Body ball) {
            Body b = ball.copy();
            b.x = v[0];
            b.y = v[1];
            b.vx = v[2];
            b.vy = v[3];
            synchronized (forecast) {
                Stadium s = court;
                forecast.bodies.clear();
                forecast.bodies.add(b);
                if (s != null) {
                    forecast.planes = s.planes;
                    forecast.segments = s.segments;
                    forecast.vertexes = s.vertexes;
                }
                forecast.step(1);
                forecast.bodies.clear();
            }
            double ex = v[2] * ball.bounce, ey = v[3] * ball.bounce;
            boolean hit = Math.abs(b.vx - ex) > 1e-6 || Math.abs(b.vy - ey) > 1e-6;
            v[0] = b.x;
            v[1] = b.y;
            v[2] = b.vx;
            v[3] = b.vy;
            return hit;
        }

        /** El pronóstico del bot contra la pared del fondo: el mismo paso de física. */
        static boolean simulateBounce(double[] v, Body ball) {
            return rebote(v, ball);
        }

        /**
         * El punto (px, py) queda en el olé de la carrera de (ax, ay) a (cx, cy) con el pique en
         * (wx, wy): adentro del triángulo del rebote o a menos de {@code r} de la línea que corrió.
         */
        static boolean withinReach(double ax, double ay, double wx, double wy, double cx, double cy,
                double px, double py, double r) {
            double d1 = cross(ax, ay, wx, wy, px, py), d2 = cross(wx, wy, cx, cy, px, py), d3 = cross(cx, cy, ax, ay, px, py);
            boolean inside = (d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0);
            return inside || distanceToLane(ax, ay, cx, cy, px, py) < r;
        }

        private static double cross(double ax, double ay, double bx, double by, double px, double py) {
            return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
        }

        private boolean isPerson(int slot) {
            int me = selector != null ? selector.index : routine.playerSlot;
            return slot == me && !finalJugada && !autoKeep;
        }

        /** Lo que tiene que hacer la persona ahora. */
        String hint(boolean touch) {
            Event e = currentEvent();
            if (e == null)
                return "Esperá a ver si entra";
            String kick = touch ? "tocá PATEAR" : "X o espacio";
            int me = selector.index;
            if (mode == REARM && rearmTarget == me)
                return "Se rearma: te la devuelve el " + shirtLabels[Math.max(0, rearmer)];
            if (e.player == me) {
                if (e.kind == 0)
                    return "Llevala hasta la marca";
                if (e.kind == 1)
                    return "Pasásela al " + shirtLabels[e.receiver] + " (" + kick + ")";
                return "¡Pateá al arco! (" + kick + ")";
            }
            if (e.kind == 1 && e.receiver == me)
                return "Picá a la marca: te la pasa el " + shirtLabels[e.player];
            return "Esperá: la tiene el " + shirtLabels[e.player];
        }

        /** Un cuadro de la jugada (las teclas de los bots) y cómo terminó, si terminó. */
        TrainingScreen.Outcome checkOutcome() {
            tick++;
            if (progress > 0)
                progress--;
            if (duelCooldown > 0)
                duelCooldown--;
            if (pending == null)
                follow();
            if (pending == null)
                drive();
            return pending;
        }

        /** Sigue la pelota: quién la toca, si se completó la acción, si se perdió, si se fue. */
        private void follow() {
            Body ball = match.getBall();
            int nearRed = -1, nearBlue = -1;
            double rg = 1e9, bg = 1e9;
            for (int i = 0; i < 7; i++) {
                Body r = body(red, i), b = body(blue, i);
                if (r != null && gap(r, ball) < rg) {
                    rg = gap(r, ball);
                    nearRed = i;
                }
                if (b != null && gap(b, ball) < bg) {
                    bg = gap(b, ball);
                    nearBlue = i;
                }
            }
            int now = rg < 4 ? nearRed : -1;
            int blueNow = bg < 2 ? nearBlue : -1;
            if ((now >= 0 && now != holder) || (blueNow >= 0 && blueNow != lastBlue))
                hits++;
            if (ballState == 1 && now >= 0 && mode == SCRIPT && !passInFlight && !(now == kicker && tick - kickTick < 4)) {
                touches++;
                ballState = 0;
            }
            if (helper >= 0 && now == helper && now != holder) {
                // El compañero que vino a ayudar se la quedó: se la dan en una pared.
                blockStopped++;
                shieldRest = tick + 300;
                Event h = currentEvent();
                int back = h == null ? helper : h.player;
                helper = -1;
                shieldTick = 0;
                holder = now;
                if (h != null && h.kind == 1 && h.receiver == now)
                    next();
                else
                    startRearm(now, back, false, true);
                return;
            }
            holder = now;
            lastBlue = blueNow;
            if (holder >= 0)
                lastHolder = holder;
            Event e = currentEvent();
            action.primary = holder >= 0 ? holder : e != null ? e.player : action.primary;
            if (kickoffState == 1 && tick > 1 && (holder < 0 || e == null || holder != e.player))
                kickoffState = 0;
            if (e != null) {
                Body actor = body(red, e.player);
                flaggedCount = actor != null && gap(actor, ball) < 4 ? flaggedCount + 1 : 0;
            }
            if (blueNow >= 0 && now < 0 && mode != CLEAR && !(shotTaken && mode == SCRIPT)) {
                // Un azul con la pelota: en un pase o suelta, la corta en el acto; en los pies de
                // un rojo, si se la queda (con el rojo lejos).
                boolean flying = mode == LOOSE || mode == WALL;
                blueTouch++;
                // La pelota en el aire sin pase de la jugada que toca un azul queda cortada.
                boolean pass = mode == SCRIPT && ballState == 1 && !passInFlight;
                if (mode == WALL || pass || blueTouch > (mode == LOOSE ? 30 - 12 * Math.max(0, Math.min(2, difficulty)) : 30)) {
                    steals++;
                    if (mode == LOOSE || astray)
                        shotsBlocked++;
                    if (flying || pass)
                        counterSuccess++;
                    lost(blueNow);
                    return;
                }
            } else {
                blueTouch = 0;
            }
            prevVx = ball.vx;
            prevVy = ball.vy;
            switch (mode) {
                case LOOSE -> followLoose(ball);
                case REARM -> followRearm(ball);
                case WALL -> followWall(ball);
                case CLEAR -> followClear(ball);
                case FREE -> followFree(ball);
                default -> followScript(ball, e);
            }
            // Diez segundos por acción: si la espera es de la persona, se acabó el tiempo; si es de
            // los bots, la apuran (la llevada se da por hecha, el pase y el remate salen como estén).
            if (pending == null && tick - stepTick > 600) {
                Event cur = currentEvent();
                boolean person = cur == null || isPerson(cur.player) || cur.kind == 1 && isPerson(cur.receiver)
                        || mode == REARM && (isPerson(rearmer) || isPerson(rearmTarget));
                if (person) {
                    pending = TrainingScreen.Outcome.TIEMPO;
                } else if (cur.kind == 0 && mode == SCRIPT) {
                    next();
                } else {
                    stepTick = tick;
                    urgent = true;
                }
            }
        }

        /** Los bots se pasaron de tiempo: la acción sale como esté. */
        private boolean urgent;

        private void followScript(Body ball, Event e) {
            if (e != null) {
                if (e.kind == 0 && Math.hypot(ball.x - e.x, ball.y - e.y) < 40) {
                    next();
                } else if (e.kind == 1 && passInFlight) {
                    if (holder < 0 && !astray && (!inPlay || tick - passTick > 6 && missBy(ball, body(red, e.receiver)) > 40)) {
                        // Se va lejos del que la tenía que recibir: sale a buscarla.
                        astray = true;
                        interceptCount++;
                        lastMessage = "se iba lejos del " + shirtLabels[e.receiver];
                    }
                    if (holder == e.receiver) {
                        touches++;
                        if (astray) {
                            ballDeflected = true;
                            deflections++;
                            lastMessage += ", y la alcanzó";
                        }
                        next();
                    } else if (holder >= 0 && holder != kicker) {
                        touches++;
                        startRearm(holder, e.receiver, false, true);
                    } else if (holder < 0 && tick - passTick > 6 && goesAstray(ball, body(red, e.receiver))) {
                        startLoose("se iba lejos del " + shirtLabels[e.receiver]);
                    } else if (tick - passTick > 150) {
                        startLoose("se iba");
                    }
                } else if (holder < 0 && lastHolder >= 0 && isPerson(lastHolder) && ballState == 0) {
                    // A la persona se le fue sin patearla y no la sigue: cuenta como su autopase.
                    Body me = body(red, lastHolder);
                    if (me != null && gap(me, ball) > 40 && Math.hypot(me.vx, me.vy) < 0.5) {
                        rebounds++;
                        ballState = 1;
                        scoreFlag = 0;
                        startLoose("se te fue");
                    }
                }
            } else if (shotTaken) {
                // El remate que toca el arquero: atajada; el que le pega a un defensor: lo despeja.
                for (int i = 0; i < 7 && pending == null; i++) {
                    Body b = body(blue, i);
                    if (b != null && gap(b, ball) < 1) {
                        ballState = 0;
                        if (i == 0) {
                            keeperCleared = true;
                            ended = true;
                            pending = TrainingScreen.Outcome.ATAJADA;
                        } else {
                            blockedByDefender = true;
                            mode = CLEAR;
                            clearer = i;
                            clearTick = tick;
                        }
                        return;
                    }
                }
                double speed = Math.hypot(ball.vx, ball.vy);
                if (Math.abs(ball.x) > goalX - 2 && Math.abs(ball.y) > goalHalf)
                    pending = TrainingScreen.Outcome.AFUERA;
                else if (tick - shotTick > 40 && speed < 0.5)
                    pending = TrainingScreen.Outcome.AFUERA;
            }
        }

        /** La pelota no le llega: pasa a más de 70 de él y él no llega a ponerse en el camino. */
        private boolean goesAstray(Body ball, Body r) {
            if (r == null)
                return false;
            double v2 = ball.vx * ball.vx + ball.vy * ball.vy;
            if (v2 < 1e-6)
                return true;
            double roll = ball.bounce / (1 - ball.bounce);
            double t = Math.max(0, Math.min(roll, ((r.x - ball.x) * ball.vx + (r.y - ball.y) * ball.vy) / v2));
            double miss = missBy(ball, r);
            // Lo que la pelota tarda en llegar a ese punto contra lo que él tarda en correr hasta allí.
            double ticks = Math.log(Math.max(1e-3, 1 - t * (1 - ball.bounce))) / Math.log(ball.bounce);
            return miss > 60 && miss - r.radius - ball.radius > ticks * top();
        }

        /** Lo que da un jugador corriendo en esta cancha: su aceleración contra el frenado. */
        private static double top() {
            PlayerPhysics f = court == null ? new PlayerPhysics() : court.playerPhysics;
            return f.acceleration * f.damping / (1 - f.damping);
        }

        /** Por cuánto le pasa la pelota (hasta donde se frena) al cuerpo {@code r}. */
        private static double missBy(Body ball, Body r) {
            if (r == null)
                return 0;
            double v2 = ball.vx * ball.vx + ball.vy * ball.vy;
            double roll = ball.bounce / (1 - ball.bounce);
            double t = v2 < 1e-6 ? 0 : Math.max(0, Math.min(roll, ((r.x - ball.x) * ball.vx + (r.y - ball.y) * ball.vy) / v2));
            return Math.hypot(ball.x + ball.vx * t - r.x, ball.y + ball.vy * t - r.y);
        }

        private void startLoose(String why) {
            mode = LOOSE;
            passInFlight = false;
            if (!astray)
                lastMessage = why;
            chaser = -1;
            // Le quedan al menos cuatro segundos para ir a buscarla.
            stepTick = Math.max(stepTick, tick - 360);
        }

        private void followLoose(Body ball) {
            // Sale a buscarla el compañero que llega antes (cualquiera que juegue solo).
            int best = -1;
            double bt = 1e18;
            for (int i = 1; i < 7; i++) {
                Body r = body(red, i);
                if (r == null || isPerson(i))
                    continue;
                double t = Math.hypot(ball.x + ball.vx * 10 - r.x, ball.y + ball.vy * 10 - r.y);
                if (t < bt) {
                    bt = t;
                    best = i;
                }
            }
            if (best >= 0 && chaser < 0 && !astray)
                interceptCount++;
            chaser = best;
            if (holder >= 0) {
                astray = false;
                if (isPerson(holder)) {
                    mode = SCRIPT;
                    ballState = 0;
                    chaser = -1;
                    return;
                }
                ballDeflected = true;
                deflections++;
                lastMessage = (lastMessage == null ? "se iba" : lastMessage) + ", y la recuperó el " + shirtLabels[holder];
                deflected = passed = true;
                finished = reachedGoal = true;
                ballState = 0;
                int starter = routine.events.get(0).player;
                boolean shoot = rearmShoot;
                startRearm(holder, starter, true, false);
                rearmHeld = true;
                rearmShoot = shoot;
            }
        }

        private boolean rearmFlight, rearmHeld, rearmRestart, rearmShoot;

        /** {@code from} la tiene (o se la pasaron) y se la devuelve a {@code to} para seguir la jugada. */
        private void startRearm(int from, int to, boolean restart, boolean held) {
            mode = REARM;
            rearmer = from;
            rearmTarget = to;
            rearmRestart = restart;
            rearmShoot = false;
            rearmFlight = !held;
            rearmHeld = held;
            passInFlight = false;
            chaser = -1;
            if (from == to)
                endRearm();
        }

        private void followRearm(Body ball) {
            if (holder == rearmTarget && (rearmFlight || holder != rearmer)) {
                endRearm();
                return;
            }
            if (holder >= 0 && holder != rearmer && holder != kicker) {
                rearmer = holder;
                rearmFlight = false;
            }
            if (holder == rearmer && rearmer >= 0) {
                rearmFlight = false;
                if (!rearmHeld) {
                    rearmHeld = true;
                    deflected = false;
                }
            }
            int to = rearmHeld ? rearmTarget : rearmer;
            if (rearmFlight && holder < 0 && tick - kickTick > 10 && goesAstray(ball, body(red, to)))
                startLoose("se iba lejos del " + shirtLabels[to]);
        }

        private void endRearm() {
            mode = SCRIPT;
            if (layoff) {
                // Rearmada la jugada, la marca ya no se le para adelante a la fuerza.
                layoff = false;
                saved++;
                closedTicks = 0;
                forceDefense = false;
            }
            deflected = false;
            passInFlight = false;
            ballState = 0;
            if (rearmRestart) {
                passCount = 0;
                stepTick = tick;
                announce();
            } else {
                Event e = currentEvent();
                if (e != null && e.kind == 1 && e.receiver == rearmTarget)
                    next();
                else
                    stepTick = tick;
            }
            rearmer = rearmTarget = -1;
        }

        private void followWall(Body ball) {
            Body k = body(red, wallKicker);
            if (!bounced && holder < 0) {
                double[] v = { ball.x - ball.vx, ball.y - ball.vy, lastVx, lastVy };
                if (Math.abs(ball.vx - lastVx * ball.bounce) > 0.05 || Math.abs(ball.vy - lastVy * ball.bounce) > 0.05) {
                    bounced = true;
                    bounceX = ball.x;
                    bounceY = ball.y;
                }
            }
            lastVx = ball.vx;
            lastVy = ball.vy;
            if (holder == wallKicker && tick - kickTick > 3) {
                caught(ball);
            } else if (holder >= 0 && holder != wallKicker) {
                ballState = 0;
                startRearm(holder, wallKicker, false, true);
            } else if (k != null && tick - kickTick > 240) {
                startLoose("se iba la pared");
            } else if (k != null && isPerson(wallKicker) && Math.hypot(ball.vx, ball.vy) < 0.3 && tick - kickTick > 120
                    && Math.hypot(k.vx, k.vy) < 0.3) {
                startLoose("se te fue");
            }
        }

        private double lastVx, lastVy, prevVx, prevVy;

        /** El que la tiró contra la pared la vuelve a agarrar: olé si su marca quedó en el medio. */
        private void caught(Body ball) {
            ballState = 0;
            mode = SCRIPT;
            passTarget = 0;
            if (!bounced) {
                label = null;
                return;
            }
            boolean middle = false;
            for (int i = 1; i < 7; i++) {
                Body b = body(blue, i);
                if (b != null && withinReach(wallX, wallY, bounceX, bounceY, ball.x, ball.y, b.x, b.y, 40)) {
                    middle = true;
                    beaten = i;
                    beatenUntil = tick + 240;
                }
            }
            if (middle) {
                attempts++;
                dribbleSuccess++;
                wallResult = 0;
                label = "¡OLÉ!";
                if (wallBack)
                    wallCount++;
                if (passLocked > 0)
                    wallWins++;
                duelCooldown = Math.max(duelCooldown, 150);
            } else {
                wallPasses++;
                wallResult = 1;
                label = "¡PICÓ EN LA PARED!";
            }
            notice = label;
            progress = 100;
            encounterWith = -1;
            passLocked = 0;
        }

        private boolean wallBack, astray;
        /** El azul que se comió el olé y hasta cuándo queda atrás. */
        private int beaten = -1, beatenUntil;

        private void followClear(Body ball) {
            if (despejoPote && (tick - clearTick > 40 || Math.abs(ball.y) > sideY * 0.85)) {
                ended = true;
                pending = TrainingScreen.Outcome.ATAJADA;
            } else if (tick - clearTick > 240) {
                ended = true;
                pending = TrainingScreen.Outcome.ATAJADA;
            }
        }

        private void followFree(Body ball) {
            for (int i = 0; i < 7; i++) {
                Body b = body(blue, i);
                if (b != null && gap(b, ball) < 1) {
                    keeperCleared = i == 0;
                    blockedByDefender = i != 0;
                    pending = TrainingScreen.Outcome.ATAJADA;
                    return;
                }
            }
            if (tick - kickTick > 40 && Math.hypot(ball.vx, ball.vy) < 0.5)
                pending = TrainingScreen.Outcome.AFUERA;
        }

        private void next() {
            astray = false;
            urgent = false;
            inPlay = true;
            passCount++;
            stepTick = tick;
            passInFlight = false;
            ballState = 0;
            flaggedCount = 0;
            Event e = currentEvent();
            if (e != null)
                for (double[] m : e.moves)
                    targets[(int) m[0]] = new double[] { m[1], m[2] };
            announce();
        }

        /** El azul {@code who} se quedó con la pelota. */
        private void lost(int who) {
            String by = who == 0 ? "el arquero" : "el defensor";
            if (shotTaken) {
                blockedByDefender = who != 0;
                keeperCleared = who == 0;
                pending = TrainingScreen.Outcome.ATAJADA;
                return;
            }
            boolean mine = lastHolder >= 0 && isPerson(lastHolder);
            actionText = (mine ? "te la robó " : "la cortó ") + by;
            lastKickValue = actionText;
            pending = mine ? TrainingScreen.Outcome.ROBADA : TrainingScreen.Outcome.CORTADA;
        }

        /** Alguien pateó. */
        void onKick(Player p) {
            int blueSlot = indexOf(blue, p);
            if (blueSlot >= 0) {
                if (mode == CLEAR && blueSlot == clearer) {
                    despejoPote = true;
                    clearTick = tick;
                } else if (shotTaken && mode != CLEAR) {
                    keeperCleared = blueSlot == 0;
                    blockedByDefender = blueSlot != 0;
                    pending = TrainingScreen.Outcome.ATAJADA;
                } else if (pending == null && mode != CLEAR) {
                    steals++;
                    lost(blueSlot);
                }
                return;
            }
            int slot = indexOf(red, p);
            if (slot < 0)
                return;
            kicker = slot;
            kickTick = tick;
            reposition(p);
        }

        /** El rojo {@code p} acaba de patear: según adónde va la pelota, qué fue. */
        void reposition(Player p) {
            int slot = indexOf(red, p);
            if (slot < 0)
                return;
            kicker = slot;
            kickTick = tick;
            Body ball = match.getBall();
            Event e = currentEvent();
            if (mode == FREE || (mode == SCRIPT && shotTaken))
                return;
            if (mode == WALL && slot == wallKicker) {
                mode = SCRIPT;
                ballState = 0;
            }
            if (mode == REARM && slot == rearmer) {
                if (shootsAtGoal(ball)) {
                    kicks++;
                    mode = FREE;
                } else {
                    rearmFlight = true;
                }
                return;
            }
            if (mode == SCRIPT && e != null && e.player == slot) {
                // El pase de la jugada: el del bot, siempre; el de la persona, si va hacia el que
                // lo tiene que recibir.
                boolean planned = planKind > 0 && planner == slot;
                if (e.kind == 1 && (!isPerson(slot) && !planned || aimedAt() == e.receiver || aimsAt(e.receiver))) {
                    scoreFlag = 1;
                    ballState = isPerson(slot) ? 0 : 1;
                    passTarget = 1;
                    passInFlight = true;
                    passTick = tick;
                    return;
                }
                if (e.kind == 2 && (!isPerson(slot) && !layoff || shootsAtGoal(ball))) {
                    scoreFlag = 1;
                    ballState = isPerson(slot) ? 0 : 1;
                    kicks++;
                    shotTaken = true;
                    shotTick = tick;
                    stepTick = tick;
                    passCount++;
                    announce();
                    return;
                }
            }
            if (mode == SCRIPT && e != null && e.kind == 1 && passInFlight && slot == e.receiver) {
                next();
                return;
            }
            if (!isPerson(slot) && !(planKind > 0 && planner == slot)) {
                // Un bot que la toca sin haberlo planeado: la sigue llevando.
                return;
            }
            int to = planKind == 1 && slot == planner ? planMate : aimedAt();
            if (to >= 0 && to != slot && !(planKind == 2 && slot == planner)) {
                // A un compañero que no era el de la jugada: la jugada se rearma con él.
                deflected = passed = true;
                scoreFlag = 0;
                passTarget = 1;
                planKind = 0;
                startRearm(to, slot, isPerson(slot), false);
                rearmShoot = isPerson(slot);
                kicker = slot;
                return;
            }
            if (shootsAtGoal(ball) && !(planKind == 2 && slot == planner)) {
                // Un remate fuera de la jugada: si entra, no vale.
                kicks++;
                mode = FREE;
                return;
            }
            // Contra la pared o al vacío: su autopase.
            ballState = 1;
            scoreFlag = 0;
            passTarget = 2;
            mode = WALL;
            wallKicker = slot;
            wallX = ball.x;
            wallY = ball.y;
            bounced = false;
            lastVx = ball.vx;
            lastVy = ball.vy;
            dribbleCount++;
            wallBack = Math.abs(ball.vx) > Math.abs(ball.vy);
            if (planKind == 2 && slot == planner) {
                passLocked = Math.max(1, encounterWith);
                duelCooldown = OLE_LATE;
            }
            planKind = 0;
        }

        /** El compañero hacia el que va la pelota (a menos de 25 de su línea; no el que la pateó), o -1. */
        private int aimedAt() {
            Body ball = match.getBall();
            double v = Math.hypot(ball.vx, ball.vy);
            if (v < 0.5)
                return -1;
            int best = -1;
            double bd = 1e18;
            for (int i = 0; i < 7; i++) {
                Body r = body(red, i);
                if (r == null || i == kicker)
                    continue;
                double dx = r.x - ball.x, dy = r.y - ball.y, along = (dx * ball.vx + dy * ball.vy) / v;
                double side = Math.abs(dx * ball.vy - dy * ball.vx) / v;
                if (along > r.radius && side < r.radius + ball.radius + 12 && along < bd) {
                    bd = along;
                    best = i;
                }
            }
            return best;
        }

        /** La pelota sale hacia el compañero {@code slot} (a menos de 10 grados). */
        private boolean aimsAt(int slot) {
            Body ball = match.getBall(), r = body(red, slot);
            double v = Math.hypot(ball.vx, ball.vy), dx = r == null ? 0 : r.x - ball.x, dy = r == null ? 0 : r.y - ball.y;
            return v > 0.5 && r != null && (ball.vx * dx + ball.vy * dy) / (v * Math.max(1e-9, Math.hypot(dx, dy))) > 0.985;
        }

        /** La pelota va al arco rival (entre los palos, con algo de margen). */
        private boolean shootsAtGoal(Body ball) {
            if (ball.vx <= 0.5)
                return false;
            double t = (goalX - ball.x) / ball.vx;
            double y = ball.y + ball.vy * t;
            return Math.abs(y) < goalHalf + 30;
        }

        /** Gol: del rojo al final de la jugada vale; antes, fue fuera de la jugada. */
        void onGoal(Team team) {
            if (pending != null)
                return;
            if (team == Team.ROJO && shotTaken && mode == SCRIPT) {
                pending = TrainingScreen.Outcome.GOL;
            } else if (team == Team.ROJO) {
                goalOffPlay = true;
                offsideGoal = true;
                pending = TrainingScreen.Outcome.FALTA;
            } else {
                pending = TrainingScreen.Outcome.AFUERA;
            }
        }

        private static int indexOf(Player[] team, Player p) {
            for (int i = 0; i < team.length; i++)
                if (team[i] == p)
                    return i;
            return -1;
        }

        private static Body body(Player[] team, int slot) {
            return slot >= 0 && slot < team.length && team[slot] != null ? team[slot].body : null;
        }

        private static double gap(Body a, Body ball) {
            return Math.hypot(a.x - ball.x, a.y - ball.y) - a.radius - ball.radius;
        }

        private int planKind, planMate = -1;
        private int planner = -1;

        /** Las teclas de los bots de los dos equipos. */
        private void drive() {
            Body ball = match.getBall();
            Event e = currentEvent();
            int level = Math.max(0, Math.min(2, difficulty));
            updatePressure(ball, e, level);
            for (int i = 0; i < 7; i++) {
                Body b = body(red, i);
                if (b == null || isPerson(i))
                    continue;
                press(red[i], i, unstick(i, b, redKeys(i, b, ball, e)));
            }
            double[] reaction = { 0.35, 0.6, 0.9 };
            double[] speed = { 1.6, 2.0, 2.4 };
            double[] tackleChance = { 0, 0.0015, 0.004 };
            int contester = mode == LOOSE || mode == WALL || (mode == REARM && rearmFlight) ? nearestBlue(ball) : -1;
            // La pelota suelta que quedó más cerca de un azul que de cualquier rojo: la va a sacar.
            int taker = mode == SCRIPT && holder < 0 && !passInFlight && !shotTaken && level == 2 ? freeBallTaker(ball) : -1;
            for (int i = 0; i < 7; i++) {
                Body b = body(blue, i);
                if (b == null)
                    continue;
                if (random.nextDouble() >= reaction[level] && !(mode == CLEAR && i == clearer) && !(forceDefense && i == shooterMark()))
                    continue; // reacciona tarde: sigue con las teclas que tenía
                int code;
                if (mode == WALL && i == passLocked && duelCooldown > 0) {
                    // En el olé, la marca que quedó en el medio se da vuelta tarde: se frena.
                    code = 0;
                } else if (mode == CLEAR && i == clearer) {
                    // Despeja a la banda más cercana.
                    double side = ball.y >= 0 ? 1 : -1;
                    code = kickToward(b, ball.x - 40, side * sideY, 0.8);
                } else if (i == 0) {
                    double y = Math.max(-goalHalf * 0.9, Math.min(goalHalf * 0.9, ball.y * (0.2 + 0.2 * level)));
                    // Sale a despejar sólo la pelota suelta cerca del arco, no el remate (ni la
                    // que ya despeja un defensor).
                    boolean loose = Math.hypot(ball.vx, ball.vy) < 2 && mode != CLEAR;
                    code = loose && Math.hypot(ball.x - goalX, ball.y) < 80
                            ? clear(b) : Steering.edgeCode(b, goalX - 20, y, speed[level]);
                } else if (i == taker) {
                    code = clear(b);
                    if (gap(b, ball) < 4)
                        code |= 16;
                } else if (i == contester) {
                    // La pelota suelta o contra la pared: va a ella el azul que llega antes.
                    code = Steering.edgeCode(b, ball.x + ball.vx * 6, ball.y + ball.vy * 6, speed[level] + 0.2);
                } else if (forceDefense && i == shooterMark() && shotTaken == false && e != null && e.kind == 2) {
                    // Le cierra el ángulo al que define: entre la pelota y el arco, pegado, a todo
                    // lo que da.
                    double dx = goalX - ball.x, dy = -ball.y, d = Math.max(1, Math.hypot(dx, dy));
                    double keep = b.radius + ball.radius + 14;
                    code = Steering.edgeCode(b, ball.x + dx / d * keep, ball.y + dy / d * keep, top() + 0.2);
                } else if (i == presser) {
                    // Se para entre la pelota y su arco y, de a ratos (más seguido cuanto más
                    // difícil), se tira a sacarla.
                    if (tick >= tackleUntil && random.nextDouble() < tackleChance[level]) {
                        tackleUntil = tick + (level == 2 ? 90 : 45);
                        chaseCount++;
                    }
                    if (tick < tackleUntil) {
                        code = clear(b);
                    } else {
                        double dx = goalX - ball.x, dy = -ball.y, d = Math.max(1, Math.hypot(dx, dy));
                        double keep = b.radius + ball.radius + 50;
                        code = Steering.edgeCode(b, ball.x + dx / d * keep, ball.y + dy / d * keep, speed[level]);
                    }
                } else {
                    // Marca a su hombre desde el lado del arco, a 70 de distancia (a 130 del que
                    // tiene la pelota: a ése lo sale a apretar sólo el más cercano); el que se comió
                    // el olé lo sigue un rato de atrás.
                    Body m = body(red, marks[i]);
                    double tx = b.x, ty = b.y;
                    if (mode == REARM && rearmRestart) {
                        // La jugada se rearma desde atrás: el azul vuelve a su lugar en el bloque.
                        tx = home[i][0];
                        ty = home[i][1];
                    } else if (m != null) {
                        double dx = goalX - m.x, dy = -m.y, d = Math.max(1, Math.hypot(dx, dy));
                        double away = i == beaten && tick < beatenUntil ? -40 : e != null && marks[i] == e.player ? 75 : 40;
                        tx = m.x + dx / d * away;
                        ty = m.y + dy / d * away;
                    }
                    code = Steering.edgeCode(b, tx, ty, speed[level]);
                }
                press(blue[i], 7 + i, code);
            }
        }

        private final int[] stuckTicks = new int[7], sideUntil = new int[7], sideCode = new int[7];

        /**
         * El rojo que empuja y no avanza (trabado contra otro quieto) se corre de costado un
         * rato, para rodearlo.
         */
        private int unstick(int i, Body b, int code) {
            if (tick < sideUntil[i])
                return sideCode[i] | (code & 16);
            boolean against = false;
            for (int k = 1; k < 14; k++) {
                Body o = k < 7 ? body(blue, k) : body(red, k - 7);
                if (o != null && o != b && Math.hypot(o.x - b.x, o.y - b.y) < o.radius + b.radius + 3)
                    against = true;
            }
            stuckTicks[i] = against && (code & 15) != 0 && Math.hypot(b.vx, b.vy) < 0.15
                    && gap(b, match.getBall()) > 8 ? stuckTicks[i] + 1 : 0;
            if (stuckTicks[i] < 45)
                return code;
            stuckTicks[i] = 0;
            int dx = (code & 8) != 0 ? 1 : (code & 4) != 0 ? -1 : 0, dy = (code & 2) != 0 ? 1 : (code & 1) != 0 ? -1 : 0;
            int sign = random.nextBoolean() ? 1 : -1, rx = -dy * sign, ry = dx * sign;
            sideCode[i] = (rx > 0 ? 8 : rx < 0 ? 4 : 0) | (ry > 0 ? 2 : ry < 0 ? 1 : 0);
            sideUntil[i] = tick + 30;
            return sideCode[i];
        }

        /** El azul a menos de 40 de la pelota y más cerca que todos los rojos, o -1. */
        private int freeBallTaker(Body ball) {
            int best = nearestBlue(ball);
            Body b = body(blue, best);
            if (b == null || gap(b, ball) > 40 || Math.hypot(ball.vx, ball.vy) > 1)
                return -1;
            for (int i = 0; i < 7; i++) {
                Body r = body(red, i);
                if (r != null && (gap(r, ball) <= gap(b, ball) || gap(r, ball) < 25))
                    return -1;
            }
            return best;
        }

        private int shooterMark() {
            Event e = currentEvent();
            if (e == null)
                return -1;
            // La marca del que define: el azul que lo marca.
            for (int i = 1; i < 7; i++)
                if (marks[i] == e.player)
                    return i;
            return Math.max(1, e.player);
        }

        private int nearestBlue(Body ball) {
            int best = -1;
            double bd = 1e18;
            for (int i = 1; i < 7; i++) {
                Body b = body(blue, i);
                if (b == null)
                    continue;
                double d = Math.hypot(ball.x + ball.vx * 8 - b.x, ball.y + ball.vy * 8 - b.y);
                if (d < bd) {
                    bd = d;
                    best = i;
                }
            }
            return best;
        }

        /** El azul que sale a apretar al que tiene la pelota (el más cercano, según la dificultad; no el que se comió el olé). */
        private void updatePressure(Body ball, Event e, int level) {
            double[] pressRange = { 0, 95, 140 };
            int p = -1;
            double pd = pressRange[level];
            if (holder >= 0 && mode != LOOSE && mode != CLEAR) {
                for (int i = 1; i < 7; i++) {
                    Body b = body(blue, i);
                    if (b != null && Math.hypot(b.x - ball.x, b.y - ball.y) < pd && !(i == beaten && tick < beatenUntil)) {
                        pd = Math.hypot(b.x - ball.x, b.y - ball.y);
                        p = i;
                    }
                }
            }
            if (p >= 0 && p != presser) {
                pressures++;
                pressureCount++;
            }
            presser = p;
        }

        /** Las teclas del rojo {@code i}. */
        private int redKeys(int i, Body b, Body ball, Event e) {
            if (mode == LOOSE && i == chaser) {
                double tx = ball.x + ball.vx * 8, ty = ball.y + ball.vy * 8;
                // Con un azul en el camino, lo rodea por el costado libre (detrás de él no la alcanza).
                double dx = tx - b.x, dy = ty - b.y, d = Math.max(1, Math.hypot(dx, dy));
                for (int k = 1; k < 7; k++) {
                    Body o = body(blue, k);
                    if (o == null)
                        continue;
                    double ax = o.x - b.x, ay = o.y - b.y;
                    double along = (ax * dx + ay * dy) / d, side = (ay * dx - ax * dy) / d;
                    if (along > 0 && along < Math.min(d, 60) && Math.abs(side) < b.radius + o.radius) {
                        double turn = side > 0 ? -1 : 1;
                        tx = b.x + dx / d * along - dy / d * 45 * turn;
                        ty = b.y + dy / d * along + dx / d * 45 * turn;
                        break;
                    }
                }
                return Steering.edgeCode(b, tx, ty, Steering.MAX_SPEED + 0.3);
            }
            if (mode == REARM && i == rearmer && !rearmFlight) {
                if (rearmShoot && b.x > goalX * 0.6) {
                    // Cerca del arco, el que la recibió remata en vez de rearmarla.
                    double ty = shotTarget(7);
                    if (Double.isNaN(ty) && tick - kickTick < 150)
                        return dribble(b, goalX - 105, 0);
                    return kickToward(b, goalX, Double.isNaN(ty) ? 0 : ty, 0.99);
                }
                Body to = body(red, rearmTarget);
                if (to == null)
                    return 0;
                return kickToward(b, to.x, to.y, 0.995);
            }
            if (mode == REARM && (i == rearmTarget || i == rearmer))
                return receive(b, ball, b.x, b.y);
            if (mode == WALL && i == wallKicker) {
                // Corre a donde la pelota vuelve de la pared, por afuera de su marca.
                double[] v = { ball.x, ball.y, ball.vx, ball.vy };
                for (int k = 0; k < 12; k++)
                    rebote(v, ball);
                return Steering.edgeCode(b, v[0], v[1], Steering.MAX_SPEED + 0.3);
            }
            if (mode == SCRIPT && e != null && i == e.player && !(e.kind == 1 && passInFlight) && !shotTaken)
                return actorKeys(e, b);
            if (mode == SCRIPT && e != null && e.kind == 1 && i == e.receiver) {
                // El pase al hueco: pica adonde va la pelota, no vuelve a buscarla.
                if (through && passInFlight && lead != null && Math.hypot(ball.vx, ball.vy) > 1.5)
                    return Steering.edgeCode(b, lead[0], lead[1], Steering.MAX_SPEED + 0.3);
                return receive(b, ball, e.x, e.y);
            }
            if (helper == i) {
                // Se acerca al que tiene la pelota trabada y se la lleva.
                return Steering.edgeCode(b, ball.x, ball.y, Steering.MAX_SPEED + 0.3);
            }
            if (i == offer && mode == SCRIPT && e != null && e.kind == 2 && !shotTaken && !layoff && closedTicks > 45) {
                // Con el ángulo cerrado, se ofrece al costado del que define, un poco atrás y hacia el medio.
                return Steering.edgeCode(b, ball.x - 60, ball.y - (ball.y >= 0 ? 140 : -140), Steering.MAX_SPEED + 0.3);
            }
            // Corre a su lugar: lejos, a todo lo que da; cerca, despacio.
            double tx = targets[i][0], ty = targets[i][1];
            return Steering.edgeCode(b, tx, ty, Math.hypot(tx - b.x, ty - b.y) > 120 ? 3.0 : 2.0);
        }

        /** Con un pase en el aire se pone en el camino de la pelota; si no, espera en (x, y). */
        private int receive(Body b, Body ball, double x, double y) {
            int code = Steering.edgeCode(b, x, y, Steering.MAX_SPEED);
            double v2 = ball.vx * ball.vx + ball.vy * ball.vy;
            boolean flying = passInFlight || (mode == REARM && rearmFlight) || ballState == 1;
            if (flying && (v2 < 2.25 || lastBlue >= 0))
                return Steering.edgeCode(b, ball.x, ball.y, Steering.MAX_SPEED + 0.3);
            if (flying && v2 > 1e-2) {
                double roll = ball.bounce / (1 - ball.bounce);
                double t = ((b.x - ball.x) * ball.vx + (b.y - ball.y) * ball.vy) / v2;
                // Sale al encuentro: un poco antes de donde la pelota le pasa.
                t = Math.max(0, Math.min(roll, t)) * 0.6;
                code = Steering.edgeCode(b, ball.x + ball.vx * t, ball.y + ball.vy * t, Steering.MAX_SPEED + 0.3);
            }
            return code;
        }

        /** Se acomoda para patear hacia (tx, ty) y patea cuando pie, pelota y destino quedan en línea. */
        private int kickToward(Body b, double tx, double ty, double precision) {
            Body ball = match.getBall();
            int code = Steering.chooseMove(match, b, tx, ty, true, Double.NaN, 0) & ~Steering.FLAG_SPECIAL;
            double fx = ball.x - b.x, fy = ball.y - b.y, f = Math.hypot(fx, fy);
            double kick = match.court.playerPhysics.kickStrength * ball.mass;
            double vx = f > 0 ? ball.vx + fx / f * kick : 0, vy = f > 0 ? ball.vy + fy / f * kick : 0;
            double v = Math.hypot(vx, vy);
            double gx = tx - ball.x, gy = ty - ball.y, gd = Math.hypot(gx, gy);
            // Al arco, además, la pelota tiene que ir entre los palos (a medio radio de cada uno).
            boolean in = tx != goalX || vx > 0 && Math.abs(ball.y + vy * (goalX - ball.x) / vx) < goalHalf - ball.radius / 2;
            if (gap(b, ball) < 4 && v > 0 && gd > 0 && (vx * gx + vy * gy) / (v * gd) > precision && in)
                code |= 16;
            return code;
        }

        private int planTick;

        /** El pase planeado: el que la pide se la da a ese compañero, apuntándole a donde está. */
        private int planPass(Body b, Body to, int mate, int passer, double precision) {
            aimX = to.x;
            aimY = to.y;
            planKind = 1;
            planMate = mate;
            planner = passer;
            planTick = tick;
            return kickToward(b, aimX, aimY, precision);
        }

        /** El que hace la acción: la lleva, se acomoda para el pase o para el remate y patea. */
        private int actorKeys(Event e, Body b) {
            Body ball = match.getBall();
            if (planKind > 0 && planner == e.player) {
                if (planKind == 2 && tick - planTick < 90 && gap(b, ball) < 30)
                    return wallKick(b, ball);
                if (planKind == 1 && tick - planTick < 45 && gap(b, ball) < 30)
                    return kickToward(b, aimX, aimY, layoff ? 0.98 : 0.99);
                planKind = 0;
            }
            boolean has = gap(b, ball) < 6;
            if (has && e.kind == 2) {
                Body m = body(blue, shooterMark());
                closedTicks = Double.isNaN(shotTarget(7)) ? closedTicks + 1 : 0;
                // Con la marca parada en la línea al arco, se la descarga a un compañero.
                if (closedTicks > 45 && m != null && Math.hypot(m.x - ball.x, m.y - ball.y) < 60
                        && distanceToLane(ball.x, ball.y, goalX, 0, m.x, m.y) < m.radius + ball.radius + 10) {
                    int mate = freeMate(e.player, ball, forceDefense ? m : null);
                    if (mate >= 0) {
                        if (!layoff) {
                            layoff = true;
                            angleCount++;
                            if (distanceToLane(ball.x, ball.y, goalX, 0, m.x, m.y) < m.radius + ball.radius + 10)
                                angleClosedCount++;
                        }
                        return planPass(b, body(red, mate), mate, e.player, 0.98);
                    }
                    // Con la marca pegada y sin uno libre, el compañero más cercano se le acerca
                    // para la descarga.
                    if (forceDefense)
                        offer = nearestMate(e.player, ball);
                }
            }
            if (has && mode == SCRIPT) {
                int guard = shield(e, b, ball);
                if (guard >= 0)
                    return guard;
                int duel = duel(e, b, ball);
                if (duel >= 0)
                    return duel;
            }
            if (e.kind == 0 && mode == SCRIPT && duelCooldown == 0 && markComing(ball, 260) >= 0
                    && sideY - Math.abs(ball.y) < 260 && ball.x < goalX - 150)
                // Con la marca saliéndole por la banda, la lleva hacia la banda, del lado de adentro
                // de la pelota, para tirarla contra la pared en el mano a mano.
                return dribble(b, ball.x + 120, ball.y + (ball.y >= 0 ? 60 : -60));
            if (e.kind == 0)
                return dribble(b, e.x, e.y);
            double tx = e.kind == 1 ? e.x : goalX;
            double ty = e.y;
            double precision = e.kind == 2 && tick - stepTick < 150 ? 0.996 : 0.99;
            if (e.kind == 1) {
                // El pase va al compañero, un poco adelantado hacia su marca (a la persona, a
                // ella o adelante suyo si corre); con un defensor en el camino, la lleva hacia él
                // hasta que se abra (a los cuatro segundos, la pasa igual).
                Body mate = body(red, e.receiver);
                if (mate != null && isPerson(e.receiver)) {
                    boolean running = Math.hypot(mate.vx, mate.vy) > 0.5;
                    tx = mate.x + (running ? mate.vx * 25 : 0);
                    ty = mate.y + (running ? mate.vy * 25 : 0);
                    precision = 0.998;
                } else if (mate != null) {
                    tx = mate.x + (tx - mate.x) * 0.3;
                    ty = mate.y + (ty - mate.y) * 0.3;
                    if (through) {
                        // Con la línea tapada, el pase al hueco entre los defensores.
                        if (gapFor(ball, tx, ty) != null) {
                            tx = hole[0];
                            ty = hole[1];
                        }
                        lead = new double[] { tx, ty };
                    }
                }
                // Recién ganado el olé, con su marca atrás, la da enseguida: no espera a que se abra.
                if (!urgent && tick >= beatenUntil && tick - stepTick < 240 && !laneClear(ball, tx, ty, tick - stepTick < 120 ? 8 : 2))
                    return dribble(b, tx, ty);
                if (!urgent && planKind == 0 && !laneClear(ball, tx, ty, 2)) {
                    // Con la línea tapada, se la da a uno libre que se la devuelve.
                    int free = freeMate(e.player, ball, null);
                    if (free >= 0 && free != e.receiver)
                        return passToFree(e, b, ball, free);
                }
                precision = Math.max(precision, 0.995);
            } else if (e.kind == 2) {
                // Sin un hueco para rematar, la lleva hacia el arco hasta que se abra.
                ty = shotTarget(7);
                // Apurado y sin hueco: remata por donde más lugar queda, no al medio.
                if (urgent && Double.isNaN(ty))
                    ty = shotTarget(Double.NEGATIVE_INFINITY);
                else if (Double.isNaN(ty) || Math.hypot(goalX - ball.x, ball.y) > 380)
                    return dribble(b, goalX - 105, 0);
            }
            return kickToward(b, tx, ty, precision);
        }

        private boolean layoff;
        /** Con el ángulo cerrado y nadie libre, el compañero que se acerca a ofrecerse. */
        private int offer = -1;

        /** El compañero de campo más cerca de la pelota, o -1. */
        private int nearestMate(int from, Body ball) {
            int best = -1;
            double bd = 1e18;
            for (int i = 1; i < 7; i++) {
                Body r = body(red, i);
                if (i != from && r != null && Math.hypot(r.x - ball.x, r.y - ball.y) < bd) {
                    bd = Math.hypot(r.x - ball.x, r.y - ball.y);
                    best = i;
                }
            }
            return best;
        }

        /** El pase de la acción va al hueco ({@link #announce}); el hueco elegido y adónde va el pase. */
        private boolean through;
        private double[] hole, lead;

        /**
         * Con la línea a (tx, ty) tapada, el hueco entre los defensores: el punto más cercano al
         * costado de (tx, ty) con la línea limpia de sobra, para que ninguno llegue a cruzarse. El
         * elegido se mantiene mientras su línea siga limpia, para que el que pasa se acomode; null
         * con la línea a (tx, ty) limpia o si no hay hueco.
         */
        private double[] gapFor(Body ball, double tx, double ty) {
            if (laneClear(ball, tx, ty, 8))
                return hole = null;
            if (hole != null && laneClear(ball, hole[0], hole[1], 2))
                return hole;
            hole = null;
            for (int k = 1; k <= 5 && hole == null; k++)
                for (int s = -1; s <= 1 && hole == null; s += 2) {
                    double py = ty + s * k * 30;
                    if (Math.abs(py) < sideY - 60 && laneClear(ball, tx, py, 20))
                        hole = new double[] { tx, py };
                }
            return hole;
        }

        /**
         * El compañero libre (sin marca encima y con la línea limpia, hasta donde llega la pelota
         * pateada) más cerca del arco, o -1.
         */
        private int freeMate(int from, Body ball, Body mark) {
            int best = -1;
            double bx = -1e18;
            for (int i = 1; i < 7; i++) {
                Body r = body(red, i);
                if (i == from || r == null || isCovered(i) || !laneClear(ball, r.x, r.y, 4))
                    continue;
                double d = Math.hypot(r.x - ball.x, r.y - ball.y);
                // Con la marca pegada a la pelota, sólo al que se la puede dar: el lugar para
                // patearle (del otro lado de la pelota) no lo ocupa la marca.
                double touch = mark == null ? 0 : mark.radius + ball.radius;
                if (mark != null && Math.hypot(ball.x - (r.x - ball.x) / d * touch - mark.x, ball.y - (r.y - ball.y) / d * touch - mark.y) < 2 * mark.radius + 2)
                    continue;
                if (d > 50 && d < reach(ball) && r.x > bx) {
                    bx = r.x;
                    best = i;
                }
            }
            return best;
        }

        /** Hasta dónde llega la pelota pateada de parado: la patada contra su frenado. */
        private double reach(Body ball) {
            return match.court.playerPhysics.kickStrength * ball.mass * ball.bounce / (1 - ball.bounce);
        }

        /**
         * El cuerpeo: con un azul a punto de tocar la pelota, se queda con ella tapándola; si el azul
         * no se va, un compañero se acerca y se la dan.
         */
        private int shield(Event e, Body b, Body ball) {
            int near = -1;
            if (tick < shieldRest)
                return -1;
            for (int i = 1; i < 7; i++) {
                Body o = body(blue, i);
                if (o != null && gap(o, ball) < 10 && Math.hypot(o.vx, o.vy) < 0.11)
                    near = i;
            }
            if (near < 0) {
                if (shieldTick > 0 && tick - shieldTick > 10)
                    shieldTick = 0;
                helper = -1;
                return -1;
            }
            if (shieldTick == 0) {
                shieldTick = tick;
                blockHits++;
            }
            if (tick - shieldTick > 30 && helper < 0) {
                double bd = 1e18;
                for (int i = 1; i < 7; i++) {
                    Body r = body(red, i);
                    if (i == e.player || r == null || isPerson(i))
                        continue;
                    double d = Math.hypot(r.x - ball.x, r.y - ball.y);
                    if (d < bd) {
                        bd = d;
                        helper = i;
                    }
                }
            }
            // Se planta entre la pelota y el azul, del lado de la pelota, mientras llega la ayuda;
            // con el compañero encima, le deja la pelota.
            if (tick - shieldTick > 120)
                return -1;
            Body h = body(red, helper);
            if (h != null && gap(h, ball) < 30)
                return Steering.edgeCode(b, 2 * b.x - ball.x, 2 * b.y - ball.y, 1.0);
            return Steering.edgeCode(b, b.x, b.y, 1.0);
        }

        /**
         * El mano a mano: la marca le sale al cruce. Cerca de la banda o del fondo, la tira contra la
         * pared y la va a buscar por el otro lado (el olé); si no, con la línea limpia la suelta, o
         * la encara por el costado.
         */
        private int duel(Event e, Body b, Body ball) {
            if (encounterWith >= 0) {
                Body m = body(blue, encounterWith);
                if (m != null && m.x < ball.x - 30) {
                    encounterWins++;
                    encounterWith = -1;
                }
            }
            if (e.kind == 2)
                return -1;
            if (duelCooldown > 0) {
                // Con la marca todavía encima, al llegar a la pared juega el olé sin esperar.
                Body w = body(blue, encounterWith);
                if (w == null || urgent || oleTry == encounters || w.x < ball.x - 10 || Math.hypot(w.x - ball.x, w.y - ball.y) > 90
                        || laneOpen(e, ball))
                    return -1;
                return Math.max(-1, ole(e, ball));
            }
            // En el olé, el que encara sale a buscar el mano a mano desde más lejos.
            int m = markAhead(ball, routine.label.equals("ole") ? 160 : 90);
            double sideRoom = sideY - Math.abs(ball.y), backRoom = goalX - ball.x;
            // Por la banda, también la marca que le sale al cruce desde adentro.
            if (m < 0 && sideRoom < 260 && ball.x < goalX - 150)
                m = markComing(ball, 130);
            if (m < 0)
                return -1;
            // La misma marca que sigue encima es el mismo encare: se cuenta una vez.
            if (m != encounterWith)
                encounters++;
            duelCooldown = 150;
            encounterWith = m;
            // Con la línea del pase limpia, la suelta a tiempo.
            if (laneOpen(e, ball)) {
                slips++;
                decisionsPass++;
                counterAttempts++;
                return -1;
            }
            int ole = ole(e, ball);
            if (ole > -2)
                return ole;
            if (Math.abs(body(blue, m).y - ball.y) < 20)
                decisionsSide++;
            else
                decisionsSeek++;
            return -1;
        }

        /** Es un pase y la línea al compañero está limpia. */
        private boolean laneOpen(Event e, Body ball) {
            Body mate = body(red, e.receiver);
            return e.kind == 1 && mate != null && laneClear(ball, mate.x, mate.y, 2);
        }

        /** Cerca de la banda o del fondo, el olé contra la pared; -2 si no hay pared cerca. */
        private int ole(Event e, Body ball) {
            double sideRoom = sideY - Math.abs(ball.y), backRoom = goalX - ball.x;
            double side = ball.y >= 0 ? 1 : -1;
            if (sideRoom < 260 && sideRoom > 60 && ball.x < goalX - 150) {
                // Contra la banda, casi derecho: vuelve hacia él, con su marca quedando en el medio.
                double wall = side * (sideY - ball.radius);
                aimX = ball.x + 20;
                aimY = 2 * wall - ball.y;
                return planWall(e, true);
            }
            if (backRoom < 300 && Math.abs(ball.y) > goalHalf + 120) {
                // Contra el fondo, lejos del arco: vuelve hacia el medio, al costado del arco.
                double wall = goalX - ball.radius;
                aimX = 2 * wall - ball.x;
                aimY = ball.y - side * 130;
                return planWall(e, false);
            }
            return -2;
        }

        /** El azul más cerca de la pelota, adelante suyo y a menos de {@code md}, o -1. */
        private int markAhead(Body ball, double md) {
            int m = -1;
            for (int i = 1; i < 7; i++) {
                Body o = body(blue, i);
                if (o != null && o.x > ball.x - 10 && Math.hypot(o.x - ball.x, o.y - ball.y) < md) {
                    md = Math.hypot(o.x - ball.x, o.y - ball.y);
                    m = i;
                }
            }
            return m;
        }

        /** Un azul a menos de {@code md} de la pelota y más cerca que ella del arco: la marca que sale al cruce. */
        private int markComing(Body ball, double md) {
            double g = Math.hypot(goalX - ball.x, ball.y);
            int m = -1;
            for (int i = 1; i < 7; i++) {
                Body o = body(blue, i);
                if (o != null && Math.hypot(o.x - ball.x, o.y - ball.y) < md && Math.hypot(goalX - o.x, o.y) < g) {
                    md = Math.hypot(o.x - ball.x, o.y - ball.y);
                    m = i;
                }
            }
            return m;
        }

        /** Le da la pelota al compañero libre {@code free}: una pared, un apoyo atrás o un pase largo. */
        private int passToFree(Event e, Body b, Body ball, int free) {
            decisionsFree++;
            counterAttempts++;
            Body to = body(red, free);
            double d = Math.hypot(to.x - ball.x, to.y - ball.y);
            if (d > 300)
                longsDone++;
            else if (to.x < ball.x)
                supportsDone++;
            else
                wallsDone++;
            return planPass(b, to, free, e.player, 0.995);
        }

        /** Cuadros que la marca que quedó en el medio del olé tarda en darse vuelta. */
        private static final int OLE_LATE = 80;

        /** El olé: la tira contra la pared sólo si el camino hasta el pique le pasa al costado de la marca. */
        private int wallKick(Body b, Body ball) {
            int code = kickToward(b, aimX, aimY, 0.98);
            double fx = ball.x - b.x, fy = ball.y - b.y, f = Math.max(1e-9, Math.hypot(fx, fy));
            double ax = aimX - ball.x, ay = aimY - ball.y, a = Math.max(1e-9, Math.hypot(ax, ay));
            double kick = match.court.playerPhysics.kickStrength * ball.mass;
            // Ya detrás de la pelota que rueda: la alcanza por donde el toque, sumado a lo que rueda,
            // la manda a la pared (adelantándose a lo que va a rodar).
            double dx = ax / a * kick - ball.vx, dy = ay / a * kick - ball.vy;
            double d = Math.max(1e-9, Math.hypot(dx, dy)), touch = b.radius + ball.radius;
            if (planBack && gap(b, ball) >= 4 && (fx * dx + fy * dy) / (f * d) > 0.95)
                code = Steering.edgeCode(b, ball.x - dx / d * touch + ball.vx * 6, ball.y - dy / d * touch + ball.vy * 6, 2.6);
            double vx = ball.vx + fx / f * kick, vy = ball.vy + fy / f * kick, v = Math.max(1e-9, Math.hypot(vx, vy));
            // Con la pelota rodando, alcanza con que vaya a la pared más o menos derecho.
            if (planBack && gap(b, ball) < 4 && (vx * ax + vy * ay) / (v * a) > 0.95)
                code |= 16;
            // La mitad del camino hasta el pique, libre de la marca.
            double half = Math.hypot(ax, ay) / 2;
            if (!laneClear(ball, ball.x + vx / v * half, ball.y + vy / v * half, 8))
                code &= ~16;
            return code;
        }

        /** El encare en el que ya probó el olé (uno por encare); si lo planeó contra el fondo. */
        private int oleTry = -1;
        private boolean planBack;

        private int planWall(Event e, boolean side) {
            Body b = body(red, e.player), ball = match.getBall();
            // Sólo si ya está del lado de adentro de la pelota (contra el fondo, detrás) para tirarla hacia la pared.
            double ax = aimX - ball.x, ay = aimY - ball.y, bx = ball.x - b.x, by = ball.y - b.y;
            if ((ax * bx + ay * by) / Math.max(1e-9, Math.hypot(ax, ay) * Math.hypot(bx, by)) < (side ? 0 : 0.5))
                return -1;
            decisionsOther++;
            oleTry = encounters;
            planBack = !side;
            planKind = 2;
            planner = e.player;
            planTick = tick;
            return kickToward(body(red, e.player), aimX, aimY, 0.98);
        }

        /**
         * Adónde remata: el punto del arco cuya línea pasa más lejos de los defensores y del
         * arquero; NaN si en ninguna queda más de {@code need} de hueco.
         */
        private double shotTarget(double need) {
            Body ball = match.getBall();
            double best = Double.NaN, bestRoom = Double.NEGATIVE_INFINITY;
            for (int k = -4; k <= 4; k++) {
                double ty = k * 0.18 * goalHalf;
                double room = 1e9;
                for (int i = 0; i < 7; i++) {
                    Body b = body(blue, i);
                    if (b != null)
                        room = Math.min(room, distanceToLane(ball.x, ball.y, goalX, ty, b.x, b.y) - b.radius - ball.radius);
                }
                if (room > bestRoom) {
                    bestRoom = room;
                    best = ty;
                }
            }
            return bestRoom > need ? best : Double.NaN;
        }

        /** Distancia del punto (px, py) al camino de (ax, ay) a (tx, ty). */
        private static double distanceToLane(double ax, double ay, double tx, double ty, double px, double py) {
            double dx = tx - ax, dy = ty - ay, len2 = dx * dx + dy * dy;
            if (len2 == 0)
                return Math.hypot(px - ax, py - ay);
            double t = Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
            return Math.hypot(ax + dx * t - px, ay + dy * t - py);
        }

        /** La lleva hacia (tx, ty); con un defensor adelante, lo gambetea por el costado libre. */
        private int dribble(Body b, double tx, double ty) {
            Body ball = match.getBall();
            double dx = tx - ball.x, dy = ty - ball.y, d = Math.max(1, Math.hypot(dx, dy));
            for (Player p : blue) {
                if (p == null || p.body == null)
                    continue;
                double ax = p.body.x - ball.x, ay = p.body.y - ball.y;
                double along = (ax * dx + ay * dy) / d, side = (ay * dx - ax * dy) / d;
                if (along > 0 && along < 40 && Math.abs(side) < 35) {
                    double turn = side > 0 ? -1 : 1;
                    tx = ball.x + dx / d * 40 - dy / d * 45 * turn;
                    ty = ball.y + dy / d * 40 + dx / d * 45 * turn;
                    break;
                }
            }
            return Steering.steerToward(match, b, tx, ty, 2.0);
        }

        /** Ningún defensor de campo a menos de un cuerpo (más margin) de la línea de la pelota al punto. */
        private boolean laneClear(Body ball, double tx, double ty, double margin) {
            for (int i = 1; i < 7; i++) {
                Body b = body(blue, i);
                if (b != null && distanceToLane(ball.x, ball.y, tx, ty, b.x, b.y) < b.radius + ball.radius + margin)
                    return false;
            }
            return true;
        }

        /** Un defensor va a la pelota y la revienta hacia el otro arco. */
        private int clear(Body b) {
            int code = Steering.chooseMove(match, b, -goalX, 0, true, -goalX, goalHalf);
            if ((code & Steering.FLAG_SPECIAL) != 0)
                code = (code & ~Steering.FLAG_SPECIAL) | 16;
            return code;
        }

        /** Aprieta las teclas; la patada se suelta un cuadro para poder volver a armarla. */
        private void press(Player p, int index, int code) {
            if ((code & 16) != 0 && (lastKeys[index] & 16) != 0)
                code &= ~16;
            lastKeys[index] = code;
            p.setInput(code);
        }

        /** La marca de la acción en curso y la flecha desde el que la hace (en coordenadas de la cancha). */
        void draw(Graphics2D g, UiPainter hud) {
            Event e = currentEvent();
            if (e == null || pending != null)
                return;
            double tx = e.kind == 2 ? goalX : e.x;
            double ty = e.y;
            Body actor = body(red, e.player);
            g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(255, 231, 124, 200));
            if (actor != null)
                g.draw(new Line2D.Double(actor.x, actor.y, tx, ty));
            g.setColor(new Color(255, 255, 255, 170));
            g.draw(new Ellipse2D.Double(tx - 22, ty - 22, 44, 44));
            // Sin hud, una fuente fija.
            g.setFont(hud != null ? hud.getScaledFont(4, 14) : new Font("SansSerif", Font.BOLD, 14));
            String text = label != null && progress > 0 ? label : e.name;
            g.drawString(text, (float) (tx - g.getFontMetrics().stringWidth(text) / 2.0), (float) (ty + 40));
        }
    }
}
