package com.fenmenia.motor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Los bots: el partido que manejan la red neuronal o el bot de reglas
 * (BotMatch, también para los bots de sala), la evolución de redes
 * (Factory), las jugadas sueltas para medir al imitador (runScenario) y los
 * niveles por pasos simulados.
 */
final class AiUtil {
    private AiUtil() {}

    /** Niveles de la IA de la casa; desde levelNames.length en adelante es "la mejor". */
    static final String[] levelNames = { "principiante", "normal", "avanzado" };
    /** Pasos simulados a partir de los que se alcanza cada nivel. */
    static final long[] levelThresholds = { 5_000_000L, 50_000_000L, 250_000_000L };

    /** Cancha de referencia de las jugadas y de refStats: arco en x = 1208.75, costado en y = 600. */
    static final double REF_X = 1208.75, REF_Y = 600.0;

    /**
     * Formación de referencia por tamaño de equipo, {x/1208.75, y/600}, atacando hacia +x.
     * Con 7 el puesto 0 es el arquero.
     */
    static final double[][][] refStats = {
            {},
            { { -0.20, 0.0 } },
            { { -0.45, 0.0 }, { 0.15, 0.0 } },
            { { -0.50, 0.0 }, { 0.05, -0.35 }, { 0.05, 0.35 } },
            { { -0.55, 0.0 }, { -0.10, -0.40 }, { -0.10, 0.40 }, { 0.30, 0.0 } },
            { { -0.60, -0.25 }, { -0.60, 0.25 }, { -0.15, 0.0 }, { 0.20, -0.40 }, { 0.20, 0.40 } },
            { { -0.60, -0.25 }, { -0.60, 0.25 }, { -0.20, 0.0 }, { 0.10, -0.45 }, { 0.10, 0.45 }, { 0.40, 0.0 } },
            { { -0.92, 0.0 }, { -0.55, -0.30 }, { -0.55, 0.30 }, { -0.20, 0.0 }, { 0.10, -0.45 }, { 0.10, 0.45 },
                    { 0.40, 0.0 } },
    };

    /** Por tamaño de equipo y puesto: 1 si lo maneja la red, 0 si es el arquero (sólo con 7). */
    static final int[][] hasPlayer = new int[8][];

    static {
        for (int n = 0; n < 8; n++) {
            hasPlayer[n] = new int[n];
            Arrays.fill(hasPlayer[n], 1);
        }
        hasPlayer[7][0] = 0;
    }

    /** El nivel alcanzado con tantos pasos, o -1 si todavía ninguno. */
    static int levelFor(long steps) {
        int level = -1;
        for (int i = 0; i < levelThresholds.length; i++)
            if (steps >= levelThresholds[i])
                level = i;
        return level;
    }

    /** Hilos de fondo (daemon, prioridad mínima) para jugar partidos en paralelo. */
    static ExecutorService newPool(int threads) {
        return Executors.newFixedThreadPool(Math.max(1, threads), task -> {
            Thread t = new Thread(task, "ia-partidos");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    /** Una red al azar: la que se muestra cuando no hay nada entrenado. */
    static Model randomTrack(Random random) {
        return Model.random(random);
    }

    // ===================================================================
    //  Canchas
    // ===================================================================

    static final class Scenario {
        private static final Map<String, String> texts = new HashMap<>();

        private Scenario() {}

        /** La cancha de futsal que corresponde a tantos jugadores por equipo. */
        static Stadium fieldFor(int count) {
            String slug = count <= 3 ? "nanduti-futsal-x3" : count == 4 ? "nanduti-futsal-x4"
                    : count <= 6 ? "nanduti-futsal-x5" : "nanduti-futsal-x7";
            String text;
            synchronized (texts) {
                text = texts.get(slug);
                if (text == null) {
                    try (InputStream in = AiUtil.class.getResourceAsStream("/canchas/" + slug + ".hbs")) {
                        if (in == null)
                            throw new IllegalStateException("falta la cancha " + slug);
                        text = new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException("no se pudo leer la cancha " + slug, e);
                    }
                    texts.put(slug, text);
                }
            }
            return Stadium.fromJson(text);
        }
    }

    /** Lo que pasó en una jugada suelta: goles, pases, remates y pelotas robadas por la defensa. */
    static final class Result {
        int goals, passes, shots, tackles;
    }

    /**
     * Juega una muestra de jugada: los atacantes (rojo, con {@code attack}) arrancan en
     * {@code attackers} y la defensa (azul, {@code defense} o el bot de reglas) en {@code defenders},
     * con la pelota en {@code ballAt}. {@code reaction}
     * es la parte de los cuadros en que la defensa reacciona; con {@code rivalIdle} la defensa no
     * se mueve. Termina con el primer gol o a los 10 segundos.
     */
    static Result runScenario(Stadium field, Model attack, Model defense, long seed, double reaction,
            int count, boolean rivalIdle, double[][] attackers, double[][] defenders, double[] ballAt,
            boolean soloIncumbent) {
        BotMatch m = new BotMatch(field, attack, defense, seed, null, count);
        m.waitForKickoff = false;
        m.trainingOnly = rivalIdle;
        m.soloIncumbent = soloIncumbent;
        m.blueReaction = reaction;
        m.running = false;
        Match g = m.game;
        g.state = Match.STATE_PLAYING;
        for (int i = 0; i < count; i++) {
            Body a = m.redTeam[i].body, d = m.blueTeam[i].body;
            if (i < attackers.length) {
                a.x = attackers[i][0];
                a.y = attackers[i][1];
            }
            if (i < defenders.length) {
                d.x = defenders[i][0];
                d.y = defenders[i][1];
            }
        }
        Body ball = g.getBall();
        ball.x = ballAt[0];
        ball.y = ballAt[1];
        ball.vx = ball.vy = 0;
        for (int t = 0; t < 600 && g.state == Match.STATE_PLAYING; t++)
            m.step();
        Result r = new Result();
        r.goals = g.redScore;
        r.passes = m.passes[0];
        r.shots = m.shots[0];
        r.tackles = m.steals[1];
        return r;
    }

    // ===================================================================
    //  El partido de bots
    // ===================================================================

    static final class BotMatch {
        final Match game;
        final Player[] redTeam;
        final Player[] blueTeam;
        /** Los que maneja este partido; null: todos menos {@link #controlled}. */
        private final Set<Player> driven;
        /** Con partido propio se avanza la física y las teclas van directo al jugador. */
        private final boolean ownMatch;
        private final Stadium stadium;
        /** Teclas de cada bot manejado (1 arriba, 2 abajo, 4 izquierda, 8 derecha, 16 patear). */
        final Map<Player, Integer> keys = new HashMap<>();
        /** El jugador de la persona: ningún bot lo toca. */
        Player controlled;
        /** Red de cada equipo; null es el bot de reglas. */
        Model redNet, blueNet;
        /** Al terminar un partido arranca otro. */
        boolean running = true;
        /** En cada saque los bots esperan un segundo y medio antes de moverse. */
        boolean waitForKickoff = true;
        /** Sólo entrena el rojo: el azul se queda quieto. */
        boolean trainingOnly;
        /** Ruido en las salidas de la red, para probar cosas nuevas. */
        boolean redExploring, blueExploring;
        /** Con la red sólo decide el que está más cerca de la pelota; el resto se ubica. */
        boolean soloIncumbent;
        /** Parte de los cuadros en que decide el azul (1: siempre). */
        double blueReaction = 1;

        int tick;
        int wallPassTick = -1000;
        int trickTick = -1000;
        boolean trickWasOle;
        int playTick = -1000;
        String playName;

        /** Por equipo (0 rojo, 1 azul): pases, remates, pelotas robadas. */
        final int[] passes = new int[2], shots = new int[2], steals = new int[2];
        /** Suma por cuadro del avance de la pelota hacia el arco rojo o azul, y cuadros amontonados. */
        final double[] progress = new double[2];
        final int[] crowded = new int[2];
        int playedTicks;

        private final Random random;
        private final double[] layout;
        private final double[] features = new double[Model.INPUTS];
        private final double[] act = new double[Model.INPUTS];
        private final double[] out = new double[Model.OUTPUTS];
        private int kickoffTick;
        private Player lastKicker, prevKicker;
        private int lastKickTick = -1000, prevKickTick = -1000;
        private int possessionPasses;
        private boolean rivalNearBall, wallBounce;
        private double lastBallVx, lastBallVy;

        BotMatch(Stadium stadium, Model red, Model blue, long seed, String[] names) {
            this(stadium, red, blue, seed, names, 7);
        }

        /** Partido propio en la cancha dada, {@code teamSize} por lado; names pone nombre a los rojos. */
        BotMatch(Stadium stadium, Model red, Model blue, long seed, String[] names, int teamSize) {
            this.stadium = stadium;
            this.random = new Random(seed);
            this.redNet = red;
            this.blueNet = blue;
            this.driven = null;
            this.ownMatch = true;
            game = new Match();
            redTeam = new Player[teamSize];
            blueTeam = new Player[teamSize];
            for (int i = 0; i < teamSize; i++) {
                String name = names != null && i < names.length && names[i] != null ? names[i] : "" + (i + 1);
                redTeam[i] = new Player(name, Team.ROJO);
                redTeam[i].id = i + 1;
                redTeam[i].label = name;
                game.addPlayer(redTeam[i]);
            }
            for (int i = 0; i < teamSize; i++) {
                blueTeam[i] = new Player("" + (i + 1), Team.AZUL);
                blueTeam[i].id = teamSize + i + 1;
                blueTeam[i].label = blueTeam[i].name;
                game.addPlayer(blueTeam[i]);
            }
            game.setup(stadium);
            scatter();
            layout = layoutFor(stadium);
            game.listener = new Match.Listener() {
                @Override
                public void onGoal(Team team) {
                    goalScored(team);
                }

                @Override
                public void onKick(Player kicker) {
                    kicked(kicker);
                }
            };
        }

        /**
         * Bots de una sala: el partido es de la sala (no se avanza acá) y sólo se calculan las
         * teclas de {@code driven}, que quedan en {@link #keys}.
         */
        BotMatch(Match match, Player[] red, Player[] blue, Set<Player> driven, Model redNet, Model blueNet) {
            this.game = match;
            this.redTeam = red;
            this.blueTeam = blue;
            this.driven = driven;
            this.redNet = redNet;
            this.blueNet = blueNet;
            this.ownMatch = false;
            this.stadium = match.court;
            this.random = new Random(System.identityHashCode(match));
            layout = layoutFor(match.court);
        }

        /** Corre a cada uno unas unidades de su lugar de salida, para que la semilla cambie el partido. */
        private void scatter() {
            for (Player p : game.players) {
                if (p.body == null)
                    continue;
                p.body.x += (random.nextDouble() * 2 - 1) * 8;
                p.body.y += (random.nextDouble() * 2 - 1) * 8;
            }
        }

        /**
         * Medidas de la cancha para normalizar: {x del arco, medio alto, medio ancho del arco}.
         * Sin arcos, las de la cancha de referencia.
         */
        static double[] layoutFor(Stadium s) {
            if (s == null || s.goals.isEmpty())
                return new double[] { REF_X, REF_Y, 100 };
            Goal g = s.goals.get(0);
            double halfY = s.bgHeight > 0 ? s.bgHeight : s.height;
            return new double[] { Math.abs(g.boundsLeft), halfY, Math.abs(g.boundsBottom - g.boundsTop) / 2.0 };
        }

        /** Un cuadro: decide las teclas de los bots y, si el partido es propio, lo avanza. */
        void step() {
            tick++;
            if (ownMatch && game.isFinished()) {
                if (!running)
                    return;
                game.setup(stadium);
                scatter();
            }
            boolean waiting = waitForKickoff && game.state == Match.STATE_KICKOFF && tick - kickoffTick < 90;
            boolean paused = game.state == Match.STATE_GOAL || game.state == Match.STATE_FINISHED;
            decideTeam(redTeam, blueTeam, 1.0, redNet, redExploring, waiting || paused, false);
            boolean blueIdle = waiting || paused || trainingOnly
                    || (blueReaction < 1 && random.nextDouble() >= blueReaction);
            decideTeam(blueTeam, redTeam, -1.0, blueNet, blueExploring, blueIdle, blueReaction < 1);
            if (ownMatch)
                game.tick();
            if (game.state != Match.STATE_KICKOFF)
                kickoffTick = tick;
            watchBall();
        }

        private boolean isDriven(Player p) {
            if (p == controlled || p.body == null)
                return false;
            return driven == null || driven.contains(p);
        }

        private void setKeys(Player p, int code) {
            Integer before = keys.get(p);
            // La patada se arma al apretar: si ya estaba apretada, este cuadro se suelta.
            if ((code & 16) != 0 && before != null && (before & 16) != 0)
                code &= ~16;
            keys.put(p, code);
            if (ownMatch)
                p.setInput(code);
        }

        /** {@code keep}: si no decide este cuadro, mantiene las teclas que tenía. */
        private void decideTeam(Player[] own, Player[] opp, double sign, Model net, boolean exploring,
                boolean idle, boolean keep) {
            if (idle) {
                for (Player p : own)
                    if (isDriven(p) && !(keep && keys.containsKey(p)))
                        setKeys(p, 0);
                return;
            }
            int n = own.length;
            int nearest = nearestToBall(own);
            for (int i = 0; i < n; i++) {
                Player p = own[i];
                if (!isDriven(p))
                    continue;
                boolean keeper = n < hasPlayer.length && i < n && hasPlayer[n][i] == 0;
                int code;
                if (net == null || keeper || (soloIncumbent && i != nearest)) {
                    code = net == null || keeper ? rulesKeys(own, i, sign, nearest) : placeKeys(own, i, sign);
                } else {
                    fillFeatures(own, opp, i, sign, features);
                    net.predict(features, act, out);
                    if (exploring)
                        for (int o = 0; o < out.length; o++)
                            out[o] = Math.max(-1, Math.min(1, out[o] + random.nextGaussian() * 0.3));
                    code = netKeys(p.body, own.length, i, sign, out);
                }
                setKeys(p, code);
            }
        }

        private int nearestToBall(Player[] own) {
            Body ball = game.getBall();
            int best = -1;
            double bd = 1e18;
            for (int i = 0; i < own.length; i++) {
                Body b = own[i].body;
                if (b == null)
                    continue;
                double d = Math.hypot(b.x - ball.x, b.y - ball.y);
                if (d < bd) {
                    bd = d;
                    best = i;
                }
            }
            return best;
        }

        /** Lo que dicen las salidas de la red, en teclas. */
        private int netKeys(Body body, int n, int i, double sign, double[] o) {
            Body ball = game.getBall();
            if (o[0] > 0) {
                // Va por la pelota y la lleva hacia el destino; patea si la tiene a mano.
                double tx = sign * o[1] * layout[0];
                double ty = o[2] * layout[1];
                int code = Steering.steerToward(game, body, tx, ty, Steering.MAX_SPEED);
                if (o[3] > 0 && touching(body, ball, 4))
                    code |= 16;
                return code;
            }
            // Se ubica: referencia del puesto corrida hacia la pelota, más lo que diga la red.
            double[] rs = refSlot(n, i);
            double ballX = sign * ball.x;
            double tx = ballX * 0.45 + rs[0] * layout[0] * 0.80 + o[1] * 0.35 * layout[0];
            double ty = ball.y * 0.25 + rs[1] * layout[1] * 0.75 + o[2] * 0.35 * layout[1];
            return Steering.edgeCode(body, sign * tx, ty, Steering.MAX_SPEED);
        }

        private static double[] refSlot(int n, int i) {
            if (n < refStats.length && i < refStats[n].length)
                return refStats[n][i];
            return new double[] { 0, 0 };
        }

        private static boolean touching(Body body, Body ball, double gap) {
            return Math.hypot(body.x - ball.x, body.y - ball.y) - body.radius - ball.radius < gap;
        }

        /** Sin red: se ubica en su puesto mirando la pelota. */
        private int placeKeys(Player[] own, int i, double sign) {
            Body ball = game.getBall();
            double[] rs = refSlot(own.length, i);
            double tx = sign * ball.x * 0.45 + rs[0] * layout[0] * 0.80;
            double ty = ball.y * 0.25 + rs[1] * layout[1] * 0.75;
            return Steering.edgeCode(own[i].body, sign * tx, ty, Steering.MAX_SPEED);
        }

        /**
         * El bot de reglas: el más cercano va por la pelota (la lleva al arco, o la despeja si
         * está en su mitad) y patea con la línea libre; el arquero cuida el arco; el resto se
         * ubica.
         */
        private int rulesKeys(Player[] own, int i, double sign, int nearest) {
            Body body = own[i].body;
            Body ball = game.getBall();
            int n = own.length;
            boolean keeper = n < hasPlayer.length && hasPlayer[n][i] == 0;
            double goalX = sign * layout[0];
            double ownGoalX = -goalX;
            if (keeper) {
                double near = Math.hypot(ball.x - ownGoalX, ball.y);
                if (near > layout[0] * 0.35) {
                    double y = Math.max(-layout[2] * 0.8, Math.min(layout[2] * 0.8, ball.y * 0.5));
                    return Steering.edgeCode(body, ownGoalX + sign * 25, y, Steering.MAX_SPEED);
                }
            } else if (i != nearest) {
                return placeKeys(own, i, sign);
            }
            boolean defending = sign * ball.x < 0;
            int code;
            if (defending || keeper) {
                code = Steering.chooseMove(game, body, goalX, 0, true, goalX, layout[2]);
                if ((code & Steering.FLAG_SPECIAL) != 0)
                    code = (code & ~Steering.FLAG_SPECIAL) | 16;
            } else {
                code = Steering.steerToward(game, body, goalX, 0, Steering.MAX_SPEED);
                if (Steering.hasClearLine(game, body, goalX, 0, goalX, layout[2])
                        && Math.abs(goalX - ball.x) < layout[0] * 0.8)
                    code |= 16;
            }
            return code;
        }

        /**
         * Lo que ve el jugador {@code i} de {@code own}, normalizado y espejado con {@code sign}
         * para que siempre ataque hacia +x. 70 valores.
         */
        void fillFeatures(Player[] own, Player[] opp, int i, double sign, double[] fe) {
            Arrays.fill(fe, 0);
            double lx = layout[0], ly = layout[1];
            Body me = own[i].body;
            Body ball = game.getBall();
            double mx = sign * me.x / lx, my = me.y / ly;
            double bx = sign * ball.x / lx, by = ball.y / ly;
            fe[0] = mx;
            fe[1] = my;
            fe[2] = sign * me.vx / 3;
            fe[3] = me.vy / 3;
            fe[4] = bx;
            fe[5] = by;
            fe[6] = sign * ball.vx / 3;
            fe[7] = ball.vy / 3;
            fe[8] = bx - mx;
            fe[9] = by - my;
            // Compañeros (hasta 6) y rivales (hasta 7): posición relativa.
            int k = 10;
            for (int j = 0; j < own.length && k < 22; j++) {
                if (j == i)
                    continue;
                Body b = own[j].body;
                if (b != null) {
                    fe[k] = sign * b.x / lx - mx;
                    fe[k + 1] = b.y / ly - my;
                }
                k += 2;
            }
            k = 22;
            for (int j = 0; j < opp.length && k < 36; j++) {
                Body b = opp[j].body;
                if (b != null) {
                    fe[k] = sign * b.x / lx - mx;
                    fe[k + 1] = b.y / ly - my;
                }
                k += 2;
            }
            double[] rs = refSlot(own.length, i);
            fe[36] = rs[0];
            fe[37] = rs[1];
            fe[38] = own.length / 7.0;
            double myDist = Math.hypot(ball.x - me.x, ball.y - me.y);
            fe[39] = myDist / lx;
            double ownBest = 1e18, oppBest = 1e18;
            for (Player p : own)
                if (p.body != null && p != own[i])
                    ownBest = Math.min(ownBest, Math.hypot(ball.x - p.body.x, ball.y - p.body.y));
            for (Player p : opp)
                if (p.body != null)
                    oppBest = Math.min(oppBest, Math.hypot(ball.x - p.body.x, ball.y - p.body.y));
            fe[40] = myDist <= ownBest ? 1 : -1;
            fe[41] = oppBest < Math.min(myDist, ownBest) ? 1 : -1;
            fe[42] = 1 - mx;
            fe[43] = -my;
            fe[44] = -1 - mx;
            fe[45] = -my;
            // Marcador visto desde este equipo.
            int diff = sign > 0 ? game.redScore - game.blueScore : game.blueScore - game.redScore;
            fe[46] = Math.max(-3, Math.min(3, diff)) / 3.0;
            fe[47] = game.state == Match.STATE_PLAYING ? 1 : -1;
            if (i < 7)
                fe[48 + i] = 1;
            fe[55] = 1;
        }

        /** Un jugador pateó: pases, paredes, olés y robos. */
        void kicked(Player p) {
            int side = p.team == Team.ROJO ? 0 : 1;
            Body ball = game.getBall();
            if (lastKicker != null && lastKicker != p) {
                if (lastKicker.team == p.team) {
                    passes[side]++;
                    possessionPasses++;
                    // A le da a B y B se la devuelve a A: pared.
                    if (prevKicker == p && tick - prevKickTick < 150)
                        wallPassTick = tick;
                } else {
                    steals[side]++;
                    possessionPasses = 0;
                }
            } else if (lastKicker == p && tick - lastKickTick < 120) {
                // La volvió a tocar él mismo: pasó a un rival o picó en la pared.
                if (rivalNearBall || wallBounce) {
                    trickTick = tick;
                    trickWasOle = rivalNearBall;
                }
            }
            double sign = side == 0 ? 1 : -1;
            if (sign * ball.vx > 0) {
                double t = (sign * layout[0] - ball.x) / ball.vx;
                if (t > 0 && Math.abs(ball.y + ball.vy * t) < layout[2])
                    shots[side]++;
            }
            prevKicker = lastKicker;
            prevKickTick = lastKickTick;
            lastKicker = p;
            lastKickTick = tick;
            rivalNearBall = false;
            wallBounce = false;
        }

        /** Gol de {@code team}: si vino de varios pases o de una pared, se le pone nombre a la jugada. */
        void goalScored(Team team) {
            if (lastKicker != null && lastKicker.team == team) {
                if (tick - wallPassTick < 240) {
                    playName = "pared";
                    playTick = tick;
                } else if (possessionPasses >= 3) {
                    playName = possessionPasses + " toques";
                    playTick = tick;
                }
            }
            possessionPasses = 0;
            lastKicker = prevKicker = null;
        }

        /** Un jugador de la sala cambió (entró, salió o se fue del equipo). */
        void onPlayerChanged(Player p) {
            keys.remove(p);
            if (p == lastKicker)
                lastKicker = null;
            if (p == prevKicker)
                prevKicker = null;
        }

        /** Cambió la gente de un equipo: se pierde el hilo de la posesión. */
        void onTeamChanged(Team team) {
            possessionPasses = 0;
            lastKicker = prevKicker = null;
        }

        /** Después de cada cuadro: rebotes, rivales cerca de la pelota y datos para la evolución. */
        private void watchBall() {
            Body ball = game.getBall();
            boolean flipped = (lastBallVx != 0 && Math.signum(ball.vx) == -Math.signum(lastBallVx))
                    || (lastBallVy != 0 && Math.signum(ball.vy) == -Math.signum(lastBallVy));
            if (flipped && (Math.abs(ball.y) > layout[1] - 30 || Math.abs(ball.x) > layout[0] - 30))
                wallBounce = true;
            lastBallVx = ball.vx;
            lastBallVy = ball.vy;
            if (lastKicker != null) {
                Player[] rivals = lastKicker.team == Team.ROJO ? blueTeam : redTeam;
                for (Player r : rivals)
                    if (r.body != null && touching(r.body, ball, 12))
                        rivalNearBall = true;
            }
            if (game.state != Match.STATE_PLAYING)
                return;
            playedTicks++;
            progress[0] += ball.x / layout[0];
            progress[1] -= ball.x / layout[0];
            for (int side = 0; side < 2; side++) {
                int near = 0;
                for (Player p : side == 0 ? redTeam : blueTeam)
                    if (p.body != null && Math.hypot(p.body.x - ball.x, p.body.y - ball.y) < 110)
                        near++;
                if (near > 2)
                    crowded[side]++;
            }
        }
    }

    // ===================================================================
    //  La evolución
    // ===================================================================

    /**
     * Una población de redes que aprende por evolución: cada generación, 40 cerebros juegan dos
     * partidos de 50 segundos (contra el bot de reglas y contra el campeón), pasan los 4 mejores
     * y el resto son hijos de los buenos con cambios al azar. El campeón juega después 4 partidos
     * contra el bot de reglas para el historial.
     */
    static final class Factory {
        static final int POPULATION = 40, KEEP = 4, GAME_TICKS = 3000, RECORD_GAMES = 4;

        final int teamSize;
        /** La cancha de los partidos; null: la de futsal para teamSize. */
        final Stadium field;
        Model best;
        final Model[] levelNets = new Model[levelNames.length];
        final long[] levelSteps = new long[levelNames.length];
        final int[] levelGenerations = new int[levelNames.length];
        long steps;
        int generation;
        long gamesPlayed;
        /** Por generación: {generación, mejor puntaje, puntaje medio, ganados, empatados, GF, GC}. */
        final List<double[]> history = new ArrayList<>();
        /** Redes que entran a la población en la próxima generación. */
        final List<Model> seeds = new ArrayList<>();
        List<Model> population = new ArrayList<>();
        private final Random random;

        Factory(Stadium field, long seed, int teamSize) {
            this.field = field;
            this.teamSize = teamSize;
            this.random = new Random(seed);
            for (int i = 0; i < POPULATION; i++)
                population.add(Model.random(random));
            best = population.get(0);
        }

        /** La cancha de 7 de los partidos de la IA. */
        static Stadium build() {
            return Scenario.fieldFor(7);
        }

        /** Deja lista la cancha del tamaño dado antes de entrenar. */
        static void prepare(int teamSize) {
            Scenario.fieldFor(teamSize);
        }

        static Factory copyOf(Stadium field, Factory from, long seed) {
            Factory f = new Factory(field, seed, from.teamSize);
            f.population.clear();
            for (Model m : from.population)
                f.population.add(m.copy());
            f.best = from.best.copy();
            for (int l = 0; l < levelNames.length; l++) {
                f.levelNets[l] = from.levelNets[l] == null ? null : from.levelNets[l].copy();
                f.levelSteps[l] = from.levelSteps[l];
                f.levelGenerations[l] = from.levelGenerations[l];
            }
            f.steps = from.steps;
            f.generation = from.generation;
            f.gamesPlayed = from.gamesPlayed;
            return f;
        }

        private Stadium stadium() {
            return field != null ? field : Scenario.fieldFor(teamSize);
        }

        /** Una generación entera; los partidos se reparten en el pool. */
        void runGeneration(ExecutorService pool) throws Exception {
            for (Model s : seeds)
                population.add(s.copy());
            seeds.clear();
            long base = random.nextLong();
            Model champion = best.copy();
            int size = population.size();
            double[] score = new double[size];
            List<Future<double[]>> games = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                Model brain = population.get(i);
                long seed = base + i * 7919L;
                games.add(pool.submit(() -> {
                    double[] a = play(brain, null, seed);
                    double[] b = play(brain, champion, seed + 1);
                    return new double[] { a[0] + b[0], a[1] + b[1] };
                }));
            }
            for (int i = 0; i < size; i++) {
                double[] r = games.get(i).get();
                score[i] = r[0];
                steps += (long) r[1];
            }
            gamesPlayed += 2L * size;
            Integer[] order = new Integer[size];
            for (int i = 0; i < size; i++)
                order[i] = i;
            Arrays.sort(order, Comparator.comparingDouble(i -> -score[i]));
            double mean = 0;
            for (double v : score)
                mean += v / size;
            best = population.get(order[0]).copy();

            // Los mejores pasan; el resto, hijos de dos de los diez mejores con cambios al azar.
            List<Model> next = new ArrayList<>();
            for (int k = 0; k < Math.min(KEEP, size); k++)
                next.add(population.get(order[k]));
            int parents = Math.min(10, size);
            while (next.size() < POPULATION) {
                Model a = population.get(order[random.nextInt(parents)]);
                Model b = population.get(order[random.nextInt(parents)]);
                Model child = Model.crossover(a, b, random);
                child.mutate(random, 0.1, 0.2);
                next.add(child);
            }
            population = next;
            generation++;

            // El campeón contra el bot de reglas, para el historial.
            List<Future<double[]>> record = new ArrayList<>();
            Model b = best;
            for (int k = 0; k < RECORD_GAMES; k++) {
                long seed = base - 1 - k;
                record.add(pool.submit(() -> play(b, null, seed)));
            }
            double won = 0, tied = 0, goalsFor = 0, goalsAgainst = 0;
            for (Future<double[]> f : record) {
                double[] r = f.get();
                steps += (long) r[1];
                goalsFor += r[2];
                goalsAgainst += r[3];
                if (r[2] > r[3])
                    won++;
                else if (r[2] == r[3])
                    tied++;
            }
            gamesPlayed += RECORD_GAMES;
            synchronized (history) {
                history.add(new double[] { generation, score[order[0]], mean, won, tied, goalsFor, goalsAgainst });
            }
            for (int l = 0; l < levelNames.length; l++) {
                if (levelNets[l] == null && steps >= levelThresholds[l]) {
                    levelNets[l] = best.copy();
                    levelSteps[l] = steps;
                    levelGenerations[l] = generation;
                }
            }
        }

        /**
         * Un partido de 50 segundos del rojo con {@code red} contra {@code blue} (null: bot de
         * reglas). Devuelve {puntaje del rojo, pasos simulados, goles a favor, goles en contra}.
         */
        double[] play(Model red, Model blue, long seed) {
            BotMatch m = new BotMatch(stadium(), red, blue, seed, null, teamSize);
            m.waitForKickoff = false;
            m.running = false;
            m.game.timeLimit = 0;
            m.game.goalLimit = 0;
            int t = 0;
            for (; t < GAME_TICKS; t++) {
                m.step();
                // Sin pausa larga después de un gol.
                if (m.game.state == Match.STATE_GOAL && m.game.timer > 1)
                    m.game.timer = 1;
            }
            double goalsFor = m.game.redScore, goalsAgainst = m.game.blueScore;
            double played = Math.max(1, m.playedTicks);
            double score = 3 * (goalsFor - goalsAgainst) + m.progress[0] / played
                    - 0.5 * m.crowded[0] / played + 0.2 * m.passes[0];
            return new double[] { score, t, goalsFor, goalsAgainst };
        }

        /** Todo en texto: cabecera, niveles, historial, campeón y población. */
        String serialize() {
            StringBuilder sb = new StringBuilder();
            sb.append("fabrica ").append(teamSize).append(' ').append(generation).append(' ')
                    .append(steps).append(' ').append(gamesPlayed).append('\n');
            for (int l = 0; l < levelNames.length; l++)
                if (levelNets[l] != null)
                    sb.append("nivel ").append(l).append(' ').append(levelSteps[l]).append(' ')
                            .append(levelGenerations[l]).append(' ').append(levelNets[l].toText()).append('\n');
            synchronized (history) {
                for (double[] h : history) {
                    sb.append("historia");
                    for (double v : h)
                        sb.append(' ').append(String.format(Locale.ROOT, "%.4f", v));
                    sb.append('\n');
                }
            }
            sb.append("mejor ").append(best.toText()).append('\n');
            for (Model m : population)
                sb.append("uno ").append(m.toText()).append('\n');
            return sb.toString();
        }

        /** Lee lo que escribió {@link #serialize}; las líneas que no conoce las salta. */
        static Factory fromText(Stadium field, String text, long seed) {
            Factory f = null;
            List<Model> population = new ArrayList<>();
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                int space = line.indexOf(' ');
                if (space < 0)
                    continue;
                String kind = line.substring(0, space);
                String rest = line.substring(space + 1);
                String[] p = rest.split(" ");
                switch (kind) {
                    case "fabrica" -> {
                        f = new Factory(field, seed, Integer.parseInt(p[0]));
                        f.generation = Integer.parseInt(p[1]);
                        f.steps = Long.parseLong(p[2]);
                        f.gamesPlayed = Long.parseLong(p[3]);
                    }
                    case "nivel" -> {
                        int l = Integer.parseInt(p[0]);
                        if (f != null && l >= 0 && l < levelNames.length) {
                            f.levelSteps[l] = Long.parseLong(p[1]);
                            f.levelGenerations[l] = Integer.parseInt(p[2]);
                            f.levelNets[l] = Model.fromText(rest.substring(p[0].length() + p[1].length()
                                    + p[2].length() + 3));
                        }
                    }
                    case "historia" -> {
                        if (f != null) {
                            double[] h = new double[p.length];
                            for (int i = 0; i < p.length; i++)
                                h[i] = Double.parseDouble(p[i]);
                            f.history.add(h);
                        }
                    }
                    case "mejor" -> {
                        if (f != null)
                            f.best = Model.fromText(rest);
                    }
                    case "uno" -> population.add(Model.fromText(rest));
                    default -> {
                    }
                }
            }
            if (f == null)
                throw new IllegalArgumentException("no es una población de la IA");
            if (population.isEmpty()) {
                f.population.set(0, f.best.copy());
            } else {
                f.population = population;
                while (f.population.size() < POPULATION) {
                    Model child = f.best.copy();
                    child.mutate(f.random, 0.1, 0.2);
                    f.population.add(child);
                }
            }
            return f;
        }
    }
}
