package com.fenmenia.motor;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * SinVentana ia ...: la IA sin ventana.
 *
 * <pre>
 * ia evolucion &lt;generaciones&gt; [jugadores] [salida.txt] [red.txt]
 *     entrena por evolución (sigue desde salida.txt si existe; red.txt entra como semilla) y
 *     guarda la población con su récord contra el bot de reglas: es el formato de /ia/nanduti.txt
 *     y de /ia/bots-x&lt;N&gt;.txt
 * ia imitar &lt;jugadores&gt; [vueltas] [épocas] [salida.txt]
 *     junta muestras de las jugadas del entrenamiento, entrena una red que las imita, la mide y
 *     la guarda (sirve de semilla para la evolución)
 * ia analizar &lt;carpeta&gt; &lt;cada&gt; [&lt;carpeta&gt; &lt;cada&gt; ...]
 *     rejuega las grabaciones .hbr2 y cuenta lo que hacen los equipos
 * </pre>
 */
final class AiRunner {
    /** Partidos contra el bot de reglas para el récord que muestra la tarjeta. */
    static final int RECORD_GAMES = 20;

    private AiRunner() {}

    static void run(String[] args) throws Exception {
        String sub = args.length > 1 ? args[1] : "";
        if (sub.equals("evolucion") && args.length >= 3) {
            evolve(Integer.parseInt(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 7,
                    Paths.get(args.length > 4 ? args[4] : "nanduti.txt"),
                    args.length > 5 ? Paths.get(args[5]) : null, System.out);
        } else if (sub.equals("imitar") && args.length >= 3) {
            imitate(Integer.parseInt(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 3,
                    args.length > 4 ? Integer.parseInt(args[4]) : 20,
                    args.length > 5 ? Paths.get(args[5]) : null, System.out);
        } else if (sub.equals("analizar") && args.length >= 4) {
            MatchAnalyzer.runReplays(args);
        } else {
            System.err.println("Uso: ia evolucion <generaciones> [jugadores] [salida.txt] [red.txt]"
                    + "  |  ia imitar <jugadores> [vueltas] [épocas] [salida.txt]"
                    + "  |  ia analizar <carpeta> <cada> [<carpeta> <cada> ...]");
            System.exit(2);
        }
    }

    /** Generaciones de evolución; al final, el récord del campeón y de cada nivel contra el bot de reglas. */
    static AiUtil.Factory evolve(int generations, int teamSize, Path file, Path seedNet, PrintStream out)
            throws Exception {
        long seed = System.nanoTime();
        AiUtil.Factory factory = Files.exists(file)
                ? AiUtil.Factory.fromText(null, new String(Files.readAllBytes(file), StandardCharsets.UTF_8), seed)
                : new AiUtil.Factory(null, seed, teamSize);
        if (factory.teamSize != teamSize)
            throw new IllegalArgumentException(file + " es de " + factory.teamSize + " por equipo, no de " + teamSize);
        if (seedNet != null)
            factory.seeds.add(Model.fromText(new String(Files.readAllBytes(seedNet), StandardCharsets.UTF_8)));
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        ExecutorService pool = AiUtil.newPool(threads);
        try {
            AiUtil.Factory.prepare(teamSize);
            for (int g = 0; g < generations; g++) {
                long start = System.nanoTime();
                factory.runGeneration(pool);
                double[] h = factory.history.get(factory.history.size() - 1);
                out.printf("generación %d: mejor %.2f, media %.2f, contra el bot de reglas %d ganados, %d empates"
                        + " (%d-%d) · %s de pasos · %.1f s%n", factory.generation, h[1], h[2], (int) h[3],
                        (int) h[4], (int) h[5], (int) h[6], AiController.formatSteps(factory.steps),
                        (System.nanoTime() - start) / 1e9);
            }
            StringBuilder text = new StringBuilder(factory.serialize());
            int[] best = record(factory, factory.best, pool);
            text.append("contra ").append(join(best)).append('\n');
            out.println("el campeón contra el bot de reglas: " + describe(best));
            for (int l = 0; l < AiUtil.levelNames.length; l++) {
                if (factory.levelNets[l] == null)
                    continue;
                int[] level = record(factory, factory.levelNets[l], pool);
                text.append("contranivel ").append(l).append(' ').append(join(level)).append('\n');
                out.println("nivel " + AiUtil.levelNames[l] + ": " + describe(level));
            }
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null)
                Files.createDirectories(parent);
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
            out.println("guardada en " + file);
        } finally {
            pool.shutdownNow();
        }
        return factory;
    }

    /** {ganados, empates, perdidos, goles a favor, goles en contra} en RECORD_GAMES partidos. */
    private static int[] record(AiUtil.Factory factory, Model net, ExecutorService pool) throws Exception {
        List<Future<double[]>> games = new ArrayList<>();
        for (int k = 0; k < RECORD_GAMES; k++) {
            long seed = 1000 + k;
            games.add(pool.submit(() -> factory.play(net, null, seed)));
        }
        int[] r = new int[5];
        for (Future<double[]> f : games) {
            double[] g = f.get();
            r[g[2] > g[3] ? 0 : g[2] == g[3] ? 1 : 2]++;
            r[3] += (int) g[2];
            r[4] += (int) g[3];
        }
        return r;
    }

    private static String join(int[] v) {
        StringBuilder sb = new StringBuilder();
        for (int x : v)
            sb.append(sb.length() == 0 ? "" : " ").append(x);
        return sb.toString();
    }

    private static String describe(int[] v) {
        return v[0] + " ganados, " + v[1] + " empates, " + v[2] + " perdidos (" + v[3] + "-" + v[4] + ")";
    }

    /** Clonación conductual: muestras de las jugadas, entrenamiento y medición. */
    static Model imitate(int count, int pairs, int epochs, Path file, PrintStream out) throws Exception {
        long seed = 7;
        out.println("juntando muestras de " + count + " jugadores, " + pairs + " vueltas con gol por jugada");
        ImitationTrainer.Dataset ds = ImitationTrainer.collectDataset(count, pairs, seed, out);
        out.println(ds.size2() + " muestras, " + ds.positiveCount + " con la pelota, " + ds.goalCount + " goles");
        Model model = ImitationTrainer.trainEpochs(Model.random(new Random(seed)), ds, epochs, seed, out);
        double[] ev = ImitationTrainer.evaluate(model, ds);
        out.printf("error %.4f · acierta con la pelota %.0f %% · sin la pelota %.0f %%%n", ev[0], ev[1] * 100,
                ev[2] * 100);
        int[] st = ImitationTrainer.computeStats(model, count, 1, seed);
        out.println("jugando las muestras: " + st[0] + " goles en " + st[3] + " jugadas, " + st[2] + " pases de "
                + st[1] + " pedidos, " + st[4] + " remates, " + st[5] + " robadas");
        if (file != null) {
            Files.write(file, model.toText().getBytes(StandardCharsets.UTF_8));
            out.println("guardada en " + file);
        }
        return model;
    }
}
