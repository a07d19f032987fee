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
 * Las coordenadas son de la cancha de referencia (arco rival en x = 1208.75,
 * costado en y = ±600); {@link Lineup} las lleva a la cancha de verdad y
 * maneja a los catorce mientras se juega.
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
        /** Puesto que la hace y, en un pase, el que la recibe. */
        final int player, receiver;
        /** Hasta dónde la lleva, dónde la recibe o adónde remata. */
        final double x, y;
        /** Los demás que se mueven mientras tanto: {puesto, x, y}. */
        final List<double[]> moves = new ArrayList<>();
        final String name;

        Event(int kind, int player, int receiver, double x, double y, String name, double... moves) {
            this.kind = kind;
            this.player = player;
            this.receiver = receiver;
            this.x = x;
            this.y = y;
            this.name = name;
            for (int i = 0; i + 2 < moves.length; i += 3)
                this.moves.add(new double[] { moves[i], moves[i + 1], moves[i + 2] });
        }
    }

    /** Número de la jugada, de 1 en adelante. */
    final int id;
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
        this.id = id;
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
            new Routine(1, "contra", "Contragolpe", "contra", 0, 5,
                    "El diez sale rápido, toca con el nueve, se la devuelve en la pared y define.",
                    lineup(-1150, 0, -520, -260, -520, 260, -220, 0, 160, -380, 120, 120, 470, 0),
                    carry(5, 300, 90, "SALE EL 10", 6, 540, 20, 4, 420, -330),
                    pass(5, 6, 560, 30, "AL 9", 5, 760, 170),
                    pass(6, 5, 780, 160, "PARED"),
                    shot(5, -70, "REMATE")),
            new Routine(2, "banda", "Por la banda", "banda", 0, 6,
                    "El cinco abre a la punta, el siete se va por la banda y tira el centro para el nueve.",
                    lineup(-1150, 0, -520, -260, -520, 260, -160, -40, 120, -420, 120, 260, 430, 20),
                    pass(3, 4, 260, -430, "ABRE A LA PUNTA", 6, 520, 0),
                    carry(4, 780, -440, "POR LA BANDA", 6, 760, 40, 5, 560, 260),
                    pass(4, 6, 930, 30, "CENTRO"),
                    shot(6, 60, "REMATE")),
            new Routine(3, "triangulo", "Triangulación", "triangulo", 100, 6,
                    "Cinco, diez y siete tocan en triángulo hasta que el nueve queda solo.",
                    lineup(-1150, 0, -520, -260, -520, 260, -100, 0, 200, -380, 260, 160, 520, -40),
                    pass(3, 5, 340, 150, "AL 10", 3, 260, -40),
                    pass(5, 4, 520, -330, "AL 7", 6, 700, 60),
                    pass(4, 6, 820, 40, "AL 9"),
                    shot(6, -60, "REMATE")),
            new Routine(4, "salida", "Salida desde el fondo", "salida", 150, 6,
                    "La saca el arquero: el dos, el cinco y el diez la llevan de área a área.",
                    lineup(-1150, 0, -760, -300, -760, 300, -420, 0, -80, -400, -40, 200, 300, 0),
                    pass(0, 1, -820, -300, "SACA EL ARQUERO", 3, -360, -60),
                    pass(1, 3, -300, -60, "AL 5", 5, 160, 180),
                    pass(3, 5, 200, 170, "AL 10", 6, 640, 40),
                    pass(5, 6, 700, 40, "AL 9"),
                    shot(6, 80, "REMATE")),
            new Routine(5, "lateral", "Sube el lateral", "lateral", 200, 1,
                    "El dos pasa al ataque por afuera: el siete lo habilita, y el lateral entra y define.",
                    lineup(-1150, 0, -380, -300, -520, 260, -160, 0, 160, -300, 160, 200, 460, 40),
                    pass(3, 4, 200, -250, "AL 7", 1, 120, -430),
                    pass(4, 1, 620, -430, "SUBE EL LATERAL", 6, 720, 120),
                    carry(1, 860, -200, "ENTRA EL 2"),
                    shot(1, 60, "REMATE")),
            new Routine(6, "centro", "Centro atrás", "centro", 250, 5,
                    "El nueve arrastra la marca, el siete llega al fondo y la tira atrás para el diez.",
                    lineup(-1150, 0, -520, -260, -520, 260, -200, 0, 240, -380, 220, 120, 540, 0),
                    pass(3, 4, 500, -400, "A LA PUNTA", 6, 960, 150),
                    carry(4, 980, -360, "AL FONDO", 5, 760, -40),
                    pass(4, 5, 780, -40, "ATRÁS"),
                    shot(5, 70, "REMATE")),
            new Routine(7, "filtrado", "Pase filtrado", "filtrado", 300, 6,
                    "El diez encuentra el hueco entre los centrales y el nueve pica solo al arco.",
                    lineup(-1150, 0, -520, -260, -520, 260, -200, 0, 140, -360, 200, 60, 420, 120),
                    pass(3, 5, 320, 50, "AL 10", 6, 460, 60),
                    pass(5, 6, 820, 20, "FILTRADO"),
                    shot(6, -70, "REMATE")),
            new Routine(8, "cambio", "Cambio de frente", "cambio", 350, 6,
                    "Se juntan de un lado para vaciar el otro: cambio de frente a la punta y centro al nueve.",
                    lineup(-1150, 0, -520, -260, -520, 260, -160, -200, 140, -380, 200, 380, 420, -120),
                    pass(3, 5, 520, 420, "CAMBIO DE FRENTE", 6, 640, 60),
                    carry(5, 820, 330, "ENCARA"),
                    pass(5, 6, 880, 40, "CENTRO"),
                    shot(6, -60, "REMATE")),
            new Routine(9, "ole", "El olé", "ole", 400, 5,
                    "El diez encara solo: amaga, se saca al marcador de encima y la cruza.",
                    lineup(-1150, 0, -520, -260, -520, 260, -220, 0, 180, -400, 200, 60, 520, 320),
                    carry(5, 560, -40, "ENCARA", 6, 720, 330),
                    carry(5, 860, 60, "¡OLÉ!"),
                    shot(5, -80, "REMATE")),
    };

    // ===================================================================
    //  La jugada en la cancha
    // ===================================================================

    /**
     * Una jugada en juego: los siete del rojo siguen la secuencia (menos la persona, que maneja
     * su puesto) y los siete del azul defienden según la dificultad.
     */
    static final class Lineup {
        final TrainingScreen screen;
        final Routine routine;
        final Match match;
        final boolean finalPlay;
        final Random random;
        final Player[] red = new Player[7];
        final Player[] blue = new Player[7];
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

        private int step;
        private int tick;
        private int stepTick;
        private TrainingScreen.Outcome pending;
        private boolean passInFlight;
        private int passTick;
        private boolean shotTaken;
        private int shotTick;
        private int blueTouch;
        private int tackleUntil;
        private final double[][] targets = new double[7][];
        private final int[] lastKeys = new int[14];
        private final int[] marks = new int[7];
        private double sx, sy, goalX, goalHalf;

        Lineup(TrainingScreen screen, Routine routine, Match match, boolean finalPlay, Random random) {
            this.screen = screen;
            this.routine = routine;
            this.match = match;
            this.finalPlay = finalPlay;
            this.random = random;
        }

        /** Todos a su lugar de arranque y la pelota al pie del primero que juega. */
        void reset() {
            double[] layout = AiUtil.BotMatch.layoutFor(match.court);
            sx = layout[0] / AiUtil.REF_X;
            sy = layout[1] / AiUtil.REF_Y;
            goalX = layout[0];
            goalHalf = layout[2];
            step = 0;
            tick = 0;
            stepTick = 0;
            pending = null;
            passInFlight = shotTaken = false;
            blueTouch = 0;
            tackleUntil = 0;
            flaggedCount = 0;
            blockedByDefender = keeperCleared = goalOffPlay = false;
            Arrays.fill(lastKeys, 0);
            botsOnField = 0;
            for (int i = 0; i < 7; i++)
                if (red[i] != null && !isPerson(i))
                    botsOnField++;
            double[][] defense = AiUtil.refStats[7];
            for (int i = 0; i < 7; i++) {
                targets[i] = routine.positions[i].clone();
                place(red[i], routine.positions[i][0] * sx, routine.positions[i][1] * sy);
                // El azul espeja la formación de referencia, metida en su mitad.
                double bx = i == 0 ? goalX - 25 : (0.62 - defense[i][0] * 0.35) * goalX;
                place(blue[i], bx, defense[i][1] * layout[1] * 0.8);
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
            Body ball = match.getBall();
            Event first = routine.events.get(0);
            Body starter = red[first.player] == null ? null : red[first.player].body;
            if (starter != null) {
                ball.x = starter.x + starter.radius + ball.radius + 2;
                ball.y = starter.y;
            }
            ball.vx = ball.vy = 0;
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
            notice = e == null ? null : e.name;
            progress = 100;
        }

        int stepIndex() {
            return step;
        }

        /** La acción en curso; null cuando ya se remató. */
        Event currentEvent() {
            return step < routine.events.size() ? routine.events.get(step) : null;
        }

        private boolean isPerson(int slot) {
            return slot == routine.playerSlot && !finalPlay && !autoKeep;
        }

        /** Lo que tiene que hacer la persona ahora. */
        String hint(boolean touch) {
            Event e = currentEvent();
            if (e == null)
                return "Esperá a ver si entra";
            String kick = touch ? "tocá PATEAR" : "X o espacio";
            int me = routine.playerSlot;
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
            if (pending == null)
                follow();
            if (pending == null)
                drive();
            return pending;
        }

        /** Sigue la pelota: si se completó la acción en curso, si la perdió el rojo, si se fue. */
        private void follow() {
            Body ball = match.getBall();
            Event e = currentEvent();
            if (e != null) {
                Body actor = body(red, e.player);
                flaggedCount = actor != null && gap(actor, ball) < 4 ? flaggedCount + 1 : 0;
                if (e.kind == 0 && Math.hypot(ball.x - e.x * sx, ball.y - e.y * sy) < 50 * sx) {
                    next();
                } else if (e.kind == 1) {
                    Body receiver = body(red, e.receiver);
                    if (passInFlight && receiver != null && gap(receiver, ball) < 5) {
                        next();
                    } else if (passInFlight && tick - passTick > 150) {
                        pending = TrainingScreen.Outcome.PERDIDA;
                    }
                }
            } else if (shotTaken) {
                // El remate que toca un defensor o el arquero: atajada.
                for (int i = 0; i < 7 && pending == null; i++) {
                    Body b = body(blue, i);
                    if (b != null && gap(b, ball) < 1) {
                        keeperCleared = i == 0;
                        blockedByDefender = i != 0;
                        pending = TrainingScreen.Outcome.ATAJADA;
                    }
                }
                if (pending != null)
                    return;
                double speed = Math.hypot(ball.vx, ball.vy);
                if (Math.abs(ball.x) > goalX - 2 && Math.abs(ball.y) > goalHalf)
                    pending = TrainingScreen.Outcome.AFUERA;
                else if (tick - shotTick > 40 && speed < 0.5)
                    pending = TrainingScreen.Outcome.AFUERA;
            }
            // Un defensor que se queda con la pelota (y ningún rojo la toca): robada (o cortada, si
            // se está mirando).
            boolean blueOnBall = false;
            for (Player b : blue)
                if (b != null && b.body != null && gap(b.body, ball) < 2)
                    blueOnBall = true;
            for (Player r : red)
                if (r != null && r.body != null && gap(r.body, ball) < 4)
                    blueOnBall = false;
            blueTouch = blueOnBall ? blueTouch + 1 : 0;
            if (pending == null && blueTouch > 30)
                lost();
            // Diez segundos por acción: si no se completa, se acabó el tiempo.
            if (pending == null && tick - stepTick > 600)
                pending = TrainingScreen.Outcome.TIEMPO;
        }

        private void next() {
            step++;
            stepTick = tick;
            passInFlight = false;
            flaggedCount = 0;
            Event e = currentEvent();
            if (e != null)
                for (double[] m : e.moves)
                    targets[(int) m[0]] = new double[] { m[1], m[2] };
            announce();
        }

        private void lost() {
            if (shotTaken) {
                blockedByDefender = true;
                pending = TrainingScreen.Outcome.ATAJADA;
            } else {
                pending = finalPlay ? TrainingScreen.Outcome.CORTADA : TrainingScreen.Outcome.ROBADA;
            }
        }

        /** Alguien pateó. */
        void onKick(Player p) {
            int blueSlot = indexOf(blue, p);
            if (blueSlot >= 0) {
                if (shotTaken) {
                    keeperCleared = blueSlot == 0;
                    blockedByDefender = blueSlot != 0;
                    pending = TrainingScreen.Outcome.ATAJADA;
                } else if (pending == null) {
                    lost();
                }
                return;
            }
            Event e = currentEvent();
            int slot = indexOf(red, p);
            if (e == null || slot < 0)
                return;
            if (slot == e.player && e.kind == 1) {
                passInFlight = true;
                passTick = tick;
            } else if (slot == e.player && e.kind == 2) {
                shotTaken = true;
                shotTick = tick;
                stepTick = tick;
                step++;
                announce();
            } else if (e.kind == 1 && slot == e.receiver && passInFlight) {
                next();
            }
        }

        /** Gol: del rojo al final de la jugada vale; antes, fue fuera de la jugada. */
        void onGoal(Team team) {
            if (pending != null)
                return;
            if (team == Team.ROJO && shotTaken) {
                pending = TrainingScreen.Outcome.GOL;
            } else if (team == Team.ROJO) {
                goalOffPlay = true;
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

        /** Las teclas de los bots de los dos equipos. */
        private void drive() {
            Body ball = match.getBall();
            Event e = currentEvent();
            for (int i = 0; i < 7; i++) {
                Body b = body(red, i);
                if (b == null || isPerson(i))
                    continue;
                int code;
                if (e != null && i == e.player && !(e.kind == 1 && passInFlight)) {
                    code = actorKeys(e, b);
                } else if (e != null && e.kind == 1 && i == e.receiver) {
                    // Con el pase en el aire se pone en el camino de la pelota (entre ella y donde se
                    // frena); si no, espera en la marca.
                    code = Steering.edgeCode(b, e.x * sx, e.y * sy, Steering.MAX_SPEED);
                    double v2 = ball.vx * ball.vx + ball.vy * ball.vy;
                    if (passInFlight && v2 > 1e-6) {
                        double roll = ball.bounce / (1 - ball.bounce);
                        double t = ((b.x - ball.x) * ball.vx + (b.y - ball.y) * ball.vy) / v2;
                        t = Math.max(0, Math.min(roll, t));
                        code = Steering.edgeCode(b, ball.x + ball.vx * t, ball.y + ball.vy * t, Steering.MAX_SPEED);
                    }
                } else {
                    code = Steering.edgeCode(b, targets[i][0] * sx, targets[i][1] * sy, 2.0);
                }
                press(red[i], i, code);
            }
            double[] reaction = { 0.35, 0.6, 0.9 };
            double[] speed = { 1.6, 2.0, 2.4 };
            double[] pressRange = { 0, 160, 240 };
            double[] tackleChance = { 0, 0.0015, 0.004 };
            int level = Math.max(0, Math.min(2, difficulty));
            int presser = -1;
            double pd = pressRange[level] * sx;
            for (int i = 1; i < 7; i++) {
                Body b = body(blue, i);
                if (b != null && Math.hypot(b.x - ball.x, b.y - ball.y) < pd) {
                    pd = Math.hypot(b.x - ball.x, b.y - ball.y);
                    presser = i;
                }
            }
            for (int i = 0; i < 7; i++) {
                Body b = body(blue, i);
                if (b == null)
                    continue;
                if (random.nextDouble() >= reaction[level])
                    continue; // reacciona tarde: sigue con las teclas que tenía
                int code;
                if (i == 0) {
                    double y = Math.max(-goalHalf * 0.9, Math.min(goalHalf * 0.9, ball.y * (0.2 + 0.2 * level)));
                    // Sale a despejar sólo la pelota suelta cerca del arco, no el remate.
                    boolean loose = Math.hypot(ball.vx, ball.vy) < 2;
                    code = loose && Math.hypot(ball.x - goalX, ball.y) < 140 * sx
                            ? clear(b) : Steering.edgeCode(b, goalX - 20, y, speed[level]);
                } else if (i == presser) {
                    // Se para entre la pelota y su arco y, de a ratos (más seguido cuanto más
                    // difícil), se tira a sacarla.
                    if (tick >= tackleUntil && random.nextDouble() < tackleChance[level])
                        tackleUntil = tick + 45;
                    if (tick < tackleUntil) {
                        code = clear(b);
                    } else {
                        double dx = goalX - ball.x, dy = -ball.y, d = Math.max(1, Math.hypot(dx, dy));
                        double keep = b.radius + ball.radius + 50;
                        code = Steering.edgeCode(b, ball.x + dx / d * keep, ball.y + dy / d * keep, speed[level]);
                    }
                } else {
                    // Marca a su hombre desde el lado del arco, a 70 de distancia (a 130 del que
                    // tiene la pelota: a ése lo sale a apretar sólo el más cercano).
                    Body m = body(red, marks[i]);
                    double tx = b.x, ty = b.y;
                    if (m != null) {
                        double dx = goalX - m.x, dy = -m.y, d = Math.max(1, Math.hypot(dx, dy));
                        double away = (e != null && marks[i] == e.player ? 130 : 70) * sx;
                        tx = m.x + dx / d * away;
                        ty = m.y + dy / d * away;
                    }
                    code = Steering.edgeCode(b, tx, ty, speed[level]);
                }
                press(blue[i], 7 + i, code);
            }
        }

        /**
         * Adónde remata: el punto del arco cuya línea pasa más lejos de los defensores y del
         * arquero; NaN si en ninguna queda más de 7 de hueco.
         */
        private double shotTarget() {
            Body ball = match.getBall();
            double best = Double.NaN, bestRoom = 0;
            for (int k = -4; k <= 4; k++) {
                double ty = k * 0.18 * goalHalf;
                double room = 1e9;
                for (int i = 0; i < 7; i++) {
                    Body b = body(blue, i);
                    if (b != null)
                        room = Math.min(room, distanceToLane(ball, goalX, ty, b) - b.radius - ball.radius);
                }
                if (room > bestRoom) {
                    bestRoom = room;
                    best = ty;
                }
            }
            return bestRoom > 7 ? best : Double.NaN;
        }

        /** Distancia de un cuerpo al camino de la pelota hasta (tx, ty). */
        private static double distanceToLane(Body ball, double tx, double ty, Body b) {
            double dx = tx - ball.x, dy = ty - ball.y, len2 = dx * dx + dy * dy;
            if (len2 == 0)
                return Math.hypot(b.x - ball.x, b.y - ball.y);
            double t = Math.max(0, Math.min(1, ((b.x - ball.x) * dx + (b.y - ball.y) * dy) / len2));
            return Math.hypot(ball.x + dx * t - b.x, ball.y + dy * t - b.y);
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
                if (along > 0 && along < 70 * sx && Math.abs(side) < 35) {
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
                if (b != null && distanceToLane(ball, tx, ty, b) < b.radius + ball.radius + margin)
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

        /** El que hace la acción: la lleva, se acomoda para el pase o para el remate y patea. */
        private int actorKeys(Event e, Body b) {
            if (e.kind == 0)
                return dribble(b, e.x * sx, e.y * sy);
            Body ball = match.getBall();
            double tx = e.kind == 1 ? e.x * sx : goalX;
            double ty = e.y * sy;
            if (e.kind == 1) {
                // El pase va al compañero, un poco adelantado hacia su marca; con un defensor en
                // el camino, la lleva hacia él hasta que se abra (a los cuatro segundos, la pasa
                // igual).
                Body mate = body(red, e.receiver);
                if (mate != null) {
                    tx = mate.x + (tx - mate.x) * 0.3;
                    ty = mate.y + (ty - mate.y) * 0.3;
                }
                if (!laneClear(ball, tx, ty, 2) && tick - stepTick < 240)
                    return dribble(b, tx, ty);
            } else if (e.kind == 2) {
                // Sin un hueco para rematar, la lleva hacia el arco hasta que se abra.
                ty = shotTarget();
                if (Double.isNaN(ty))
                    return dribble(b, goalX * 0.85, 0);
            }
            int code = Steering.chooseMove(match, b, tx, ty, true, Double.NaN, 0) & ~Steering.FLAG_SPECIAL;
            // Patea cuando la pelota está a mano y sale hacia el destino: la patada se suma a lo
            // que ya venía andando la pelota.
            double fx = ball.x - b.x, fy = ball.y - b.y, f = Math.hypot(fx, fy);
            double kick = match.court.playerPhysics.kickStrength * ball.mass;
            double vx = f > 0 ? ball.vx + fx / f * kick : 0, vy = f > 0 ? ball.vy + fy / f * kick : 0;
            double v = Math.hypot(vx, vy);
            double gx = tx - ball.x, gy = ty - ball.y, gd = Math.hypot(gx, gy);
            if (gap(b, ball) < 4 && v > 0 && gd > 0 && (vx * gx + vy * gy) / (v * gd) > (e.kind == 2 && tick - stepTick < 150 ? 0.996 : 0.99))
                code |= 16;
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
            double tx = e.kind == 2 ? goalX : e.x * sx;
            double ty = e.y * sy;
            Body actor = body(red, e.player);
            g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(255, 231, 124, 200));
            if (actor != null)
                g.draw(new Line2D.Double(actor.x, actor.y, tx, ty));
            g.setColor(new Color(255, 255, 255, 170));
            g.draw(new Ellipse2D.Double(tx - 22, ty - 22, 44, 44));
            // Sin hud, una fuente fija.
            g.setFont(hud != null ? hud.getScaledFont(4, 14) : new Font("SansSerif", Font.BOLD, 14));
            String text = e.name;
            g.drawString(text, (float) (tx - g.getFontMetrics().stringWidth(text) / 2.0), (float) (ty + 40));
        }
    }
}
