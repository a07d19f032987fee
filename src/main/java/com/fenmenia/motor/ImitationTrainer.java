package com.fenmenia.motor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

/**
 * Utilidades del imitador por clonación conductual: selección de jugadores,
 * muestras de jugadas, recolección de datos y entrenamiento.
 */
final class ImitationTrainer {
  private ImitationTrainer() {}

  // IMITAR_SOLO_PELOTA: solo se generan las muestras del jugador que va a
  // recibir la pelota; las muestras sin pelota se omiten.
  static boolean soloBall = System.getenv("IMITAR_SOLO_PELOTA") != null;
  // IMITAR_SIN_NOVA: en las muestras sin pelota la coordenada 0 no
  // contribuye al error.
  static boolean noNova = System.getenv("IMITAR_SIN_NOVA") != null;
  // IMITAR_PESO: peso de las muestras sin pelota. Por defecto 1.0.
  static double weight = System.getenv("IMITAR_PESO") != null
      ? Double.parseDouble(System.getenv("IMITAR_PESO")) : 1.0;

  private static Formation[][] formationCache;
  private static final Map<Integer, double[][][]> featureCache = new HashMap<>();

  /** Todas las posiciones de jugadores que se usan en la rutina. */
  private static List<Integer> collectPlayerIds(Routine r) {
    List<Integer> all = new ArrayList<>();
    for (Routine.Event e : r.events) {
      if (e.player > 0 && !all.contains(e.player)) all.add(e.player);
      if (e.kind == 1 && e.receiver > 0 && !all.contains(e.receiver)) all.add(e.receiver);
    }
    return all;
  }

  /**
   * Recorta la rutina a los últimos {@code count} jugadores que participan,
   * comenzando en la primera acción que toque a alguno de ellos. Devuelve
   * null si el tamaño no sirve o si la jugada recortada no tiene pases.
   */
  static Formation buildFormation(Routine r, int count) {
    List<Integer> all = collectPlayerIds(r);
    if (count < 2 || count > all.size()) return null;
    // sel is a view of the tail. Indices into sel are the formation's player indices 0..count−1.
    List<Integer> sel = all.subList(all.size() - count, all.size());
    int start = -1;
    for (int i = 0; i < r.events.size(); i++) {
      if (sel.contains(r.events.get(i).player)) { start = i; break; }
    }
    if (start < 0) return null;

    List<int[]> actions = new ArrayList<>();
    List<double[]> actionParams = new ArrayList<>();
    List<double[][]> actionTargets = new ArrayList<>();
    int carrier = -1;
    for (int i = start; i < r.events.size(); i++) {
      Routine.Event e = r.events.get(i);
      int fi = sel.indexOf(e.player);
      int ti = (e.kind == 1) ? sel.indexOf(e.receiver) : -1;
      // The formation ends at the first event that involves a player outside the selection.
      if (fi < 0 || (e.kind == 1 && ti < 0)) break;   // acción fuera de la formación
      actions.add(new int[]{e.kind, fi, ti});
      actionParams.add(new double[]{e.x, e.y});
      List<double[]> tg = new ArrayList<>();
      for (double[] k : e.moves) {
        int ui = sel.indexOf((int) k[0]);
        if (ui >= 0) tg.add(new double[]{ui, k[1], k[2]});
      }
      actionTargets.add(tg.toArray(new double[0][]));
      // carrier is who holds the ball after the event. A kind-2 event ends the play with carrier
      // −2, so no closing action is added.
      carrier = (e.kind == 1) ? ti : fi;
      if (e.kind == 2) { carrier = -2; break; }
    }
    if (carrier >= 0) {
      // cierre: acción de tipo 2 del último portador hacia el arco
      actions.add(new int[]{2, carrier, -1});
      // The closing kind-2 action always has the fixed target (1200, 0) and no moves.
      actionParams.add(new double[]{1200.0, 0.0});
      actionTargets.add(new double[0][]);
    }
    boolean hasPass = false;
    for (int[] a : actions) if (a[0] == 1) hasPass = true;
    if (!hasPass) return null;                      // sin pases no sirve

    double[][] start0 = new double[count][];
    int[] uniforms = new int[count];
    for (int k = 0; k < count; k++) {
      uniforms[k] = sel.get(k);
      start0[k] = r.positions[sel.get(k)].clone();
    }
    return new Formation(r, count, start0, uniforms, actions, actionParams, actionTargets);
  }

  /** Formaciones (jugadas recortadas) por tamaño, de 0 a 7 (menos de 2 queda vacío). */
  static synchronized Formation[][] getFormations() {
    if (formationCache != null) return formationCache;
    // Indexed by size 0..7. Sizes 0 and 1 are always empty because buildFormation rejects count <
    // 2.
    Formation[][] all = new Formation[8][];
    for (int n = 0; n < 8; n++) {
      List<Formation> fs = new ArrayList<>();
      for (Routine r : Routine.ALL) {
        Formation f = buildFormation(r, n);
        if (f != null) fs.add(f);
      }
      all[n] = fs.toArray(new Formation[0]);
    }
    formationCache = all;
    return all;
  }

  /** Formación de una muestra: su jugada recortada a la cantidad de
   *  atacantes de la muestra. */
  static Formation formationFor(PlaySample s) {
    Routine r = null;
    // Without a break, the last routine with a matching id wins.
    for (Routine c : Routine.ALL) if (c.id == s.playId) r = c;
    if (r == null) return null;
    // Caps the size at the routine's player count, so a sample with more attackers still maps to a
    // formation.
    return buildFormation(r, Math.min(s.attackerStates.length, collectPlayerIds(r).size()));
  }

  /** Jugada recortada: posiciones iniciales y secuencia de acciones. */
  static final class Formation {
    final Routine routine;
    final int count;
    final double[][] startPositions;
    final int[] kinds;
    final int[] from;
    final int[] to;
    final double[] targetX;
    final double[] targetY;
    final double[][][] moves;
    final int[] uniforms;

    Formation(Routine routine, int count, double[][] startPositions, int[] uniforms,
              List<int[]> actions, List<double[]> params, List<double[][]> moves) {
      this.routine = routine;
      this.count = count;
      this.startPositions = startPositions;
      this.uniforms = uniforms;
      int size = actions.size();
      kinds = new int[size];
      from = new int[size];
      to = new int[size];
      targetX = new double[size];
      targetY = new double[size];
      this.moves = new double[size][][];
      for (int i = 0; i < size; i++) {
        kinds[i] = actions.get(i)[0];
        from[i] = actions.get(i)[1];
        to[i] = actions.get(i)[2];
        targetX[i] = params.get(i)[0];
        targetY[i] = params.get(i)[1];
        this.moves[i] = moves.get(i);
      }
    }

    int actionCount() {
      return kinds.length;
    }

    int passCount() {
      int n = 0;
      for (int k : kinds) if (k == 1) n++;
      return n;
    }

    /** Mayor x entre destinos (sin contar el tipo 2), movimientos y posiciones iniciales. */
    double maxX() {
      double m = -1E09;
      for (int i = 0; i < targetX.length; i++) {
        if (kinds[i] != 2) m = Math.max(m, targetX[i]);
      }
      for (double[][] mv : moves) {
        // In moves, p[1] is x, because entries are {index, x, y}.
        for (double[] p : mv) m = Math.max(m, p[1]);
      }
      // startPositions always holds at least 2 entries, so the −1E09 start never survives.
      for (double[] p : startPositions) m = Math.max(m, p[0]);
      return m;
    }
  }

  // ===================================================================
  //  Selección de jugadores
  // ===================================================================

  /** Posiciones iniciales de la jugada: locales, visitantes y pelota. */
  private static double[][][] extractFeatures(Routine r) {
    Stadium field = AiUtil.Scenario.fieldFor(7);
    // The fixed seed 1234 + id keeps the cached positions the same on every call.
    TrainingScreen ts = new TrainingScreen(null, null, 1234 + r.id);
    ts.playIndex = r.id;
    ts.finalJugada = true;
    ts.enterPhase(TrainingScreen.Mode.JUGADA, field);
    Routine.Lineup lu = ts.currentPlay;
    double[][] home = new double[7][], away = new double[7][];
    for (int i = 0; i < 7; i++) {
      home[i] = new double[]{lu.red[i].body.x, lu.red[i].body.y};
      away[i] = new double[]{lu.blue[i].body.x, lu.blue[i].body.y};
    }
    Body ball = ts.match.getBall();
    // Result: [0] is 7 home {x,y}, [1] is 7 away {x,y}, [2][0] is the ball.
    return new double[][][]{home, away, new double[][]{{ball.x, ball.y}}};
  }

  private static synchronized double[][][] cachedFeatures(Routine r) {
    // Guarded by the method's lock. extractFeatures does not touch featureCache, so
    // computeIfAbsent does not modify the map recursively.
    return featureCache.computeIfAbsent(r.id, k -> extractFeatures(r));
  }

  static final class Selection {
    final int count;
    final int[] attackers, defenders;   // posiciones originales de la rutina
    final int startIndex;               // índice en events donde empieza la formación
    Selection(int count, int[] attackers, int[] defenders, int startIndex) {
      this.count = count; this.attackers = attackers;
      this.defenders = defenders; this.startIndex = startIndex;
    }
    /**
     * Linear search. Returns −1 if pos is not an attacker.
     */
    int indexOf(int pos) { for (int i = 0; i < attackers.length; i++) if (attackers[i] == pos) return i; return -1; }
  }

  /**
   * Asigna los jugadores a los puestos de referencia de {@code AiUtil.refStats}
   * con la permutación de menor costo cuadrático (ambos conjuntos centrados).
   * {@code sign} espeja el eje x.
   */
  private static int[] bestAssignment(List<Integer> attackers, double[][] feat, int count, double sign) {
    int k = Math.min(count, attackers.size());
    double[][] ref = AiUtil.refStats[k];
    double ax = 0, ay = 0, ex = 0, ey = 0;
    for (int i = 0; i < k; i++) {
      ax += sign * feat[attackers.get(i)][0] / 1208.75;
      ay += feat[attackers.get(i)][1] / 600.0;
      ex += ref[i][0]; ey += ref[i][1];
    }
    // Both point sets are centered, so only relative shape is compared, not absolute position.
    ax /= k; ay /= k; ex /= k; ey /= k;
    final double AX = ax, AY = ay, EX = ex, EY = ey;
    int[] bestPerm = new int[k];
    double[] bestCost = {1E18};
    int[] perm = new int[k];
    for (int i = 0; i < k; i++) perm[i] = i;
    // Brute force over k! orders. At k = 7 that is 5040 permutations of 7 terms each.
    permute(perm, 0, p -> {
      double cost = 0;
      for (int i = 0; i < k; i++) {
        double[] f = feat[attackers.get(p[i])];
        double dx = sign * f[0] / 1208.75 - AX - (ref[i][0] - EX);
        double dy = f[1] / 600.0 - AY - (ref[i][1] - EY);
        // x errors weigh half as much as y errors. Both axes are normalized by 1208.75 and 600
        // first.
        cost += 0.5 * dx * dx + dy * dy;
      }
      // Strict < keeps the first minimum found. p is reused by permute, so it has to be copied.
      if (cost < bestCost[0]) { bestCost[0] = cost; System.arraycopy(p, 0, bestPerm, 0, k); }
    });
    int[] chosen = new int[k];
    // chosen[i] is the player placed in reference slot i of AiUtil.refStats[k].
    for (int i = 0; i < k; i++) chosen[i] = attackers.get(bestPerm[i]);
    return chosen;
  }

  static Selection selectPlayers(Routine r, int count) {
    double[][][] feat = cachedFeatures(r);
    List<Integer> att = new ArrayList<>();
    int startIndex = 0;
    // Con menos de 7: los últimos `count` jugadores que aparecen en la jugada.
    if (count < 7) {
      List<Integer> involved = new ArrayList<>();   // orden de aparición en events
      for (Routine.Event z : r.events) {
        if (!involved.contains(z.player)) involved.add(z.player);
        if (z.kind == 1 && !involved.contains(z.receiver)) involved.add(z.receiver);
      }
      // Keeps the last `count` players in order of first appearance. With fewer players, all of
      // them are kept.
      int start = Math.max(0, involved.size() - count);
      for (int i = start; i < involved.size(); i++) att.add(involved.get(i));
      // Si la jugada tiene menos jugadores que `count`, completar con los
      // más cercanos al primero elegido.
      while (att.size() < count) {
        int best = -1; double bd = 1e18;
        // Filling compares to the first chosen player. The loop starts at 1, so position 0 is
        // never added as filler.
        double[] a0 = feat[0][att.get(0)];
        for (int c = 1; c < 7; c++) {
          if (att.contains(c)) continue;
          double[] f = feat[0][c];
          double d = Math.hypot(f[0] - a0[0], f[1] - a0[1]);
          if (d < bd) { bd = d; best = c; }
        }
        if (best < 0) break;
        att.add(best);
      }
      // Primer evento de un jugador elegido.
      for (int i = 0; i < r.events.size(); i++) if (att.contains(r.events.get(i).player)) { startIndex = i; break; }
    } else {
      for (int i = 0; i < 7; i++) att.add(i);
      startIndex = 0;                                // con 7: todos, desde el inicio
    }
    int[] attackers = bestAssignment(att, feat[0], count, 1.0);
    // la defensa: los mismos puestos en el equipo visitante, campo espejado
    int[] defenders = new int[attackers.length];
    List<Integer> def = new ArrayList<>();
    for (int a : att) def.add(a);
    {
      // Defenders are drawn from the same position numbers on the away side, with x mirrored by
      // sign −1.
      int[] dsel = bestAssignment(def, feat[1], count, -1.0);
      System.arraycopy(dsel, 0, defenders, 0, dsel.length);
    }
    return new Selection(attackers.length, attackers, defenders, startIndex);
  }

  /**
   * Swaps are undone after each branch, so the array ends in its starting order. The sink receives
   * the same array every time.
   */
  private static void permute(int[] a, int k, Consumer<int[]> sink) {
    if (k == a.length) { sink.accept(a); return; }
    for (int i = k; i < a.length; i++) {
      int t = a[k]; a[k] = a[i]; a[i] = t;
      permute(a, k + 1, sink);
      t = a[k]; a[k] = a[i]; a[i] = t;
    }
  }

  // ===================================================================
  //  Muestras de jugadas
  // ===================================================================

  static final class PlaySample {
    final int playId; final String playName;
    final double[][] attackerStates, defenderStates;   // posiciones escaladas al campo
    final double[] ballState;                          // {x,y} de la pelota
    final int[][] passPairs;                           // pases {desde, hacia} en índices de la selección
    final int[] order;                                 // posiciones originales de los atacantes
    PlaySample(int playId, String playName, double[][] attackerStates, double[][] defenderStates,
               double[] ballState, int[][] passPairs, int[] order) {
      this.playId = playId; this.playName = playName; this.attackerStates = attackerStates;
      this.defenderStates = defenderStates; this.ballState = ballState; this.passPairs = passPairs;
      this.order = order;
    }
  }

  /**
   * Muestras de jugada para {@code count} jugadores: posiciones iniciales
   * escaladas al campo de ese tamaño, pelota y pases entre los elegidos.
   * Se guardan en caché por tamaño.
   */
  static synchronized PlaySample[] loadSamples(int count) {
    PlaySample[] cached = sampleCache.get(count);
    if (cached != null) return cached;
    double[] lay = AiUtil.BotMatch.layoutFor(AiUtil.Scenario.fieldFor(count));
    // Scales from the 1208.75×600 reference to the target field. For example, lay[0] = 604.375
    // gives sX = 0.5.
    double sX = lay[0] / AiUtil.REF_X, sY = lay[1] / AiUtil.REF_Y;
    List<PlaySample> all = new ArrayList<>();
    for (Routine r : Routine.ALL) {
      Selection sel = selectPlayers(r, count);
      double[][][] feat = cachedFeatures(r);
      int k = sel.count;
      double[][] atkFrame = new double[k][2], defFrame = new double[k][2];
      for (int i = 0; i < sel.count; i++) {
        double[] a = feat[0][sel.attackers[i]];
        atkFrame[i] = new double[]{a[0] * sX, a[1] * sY};
        double[] d = feat[1][sel.defenders[i]];
        defFrame[i] = new double[]{d[0] * sX, d[1] * sY};
      }
      // pelota: la inicial si la formación empieza con la jugada; si no,
      // junto al jugador del primer evento de la formación
      double[] ballFrame;
      int pateador = sel.startIndex;
      if (pateador == 0) ballFrame = new double[]{feat[2][0][0] * sX, feat[2][0][1] * sY};
      else {
        double[] pj = feat[0][r.events.get(pateador).player];
        // The ball is placed 16 units ahead in x of the first selected event's player.
        ballFrame = new double[]{pj[0] * sX + 16.0, pj[1] * sY};
      }
      List<int[]> pp = new ArrayList<>();
      for (int i = sel.startIndex; i < r.events.size(); i++) {
        Routine.Event e = r.events.get(i);
        if (e.kind != 1) continue;
        int f = sel.indexOf(e.player), t = sel.indexOf(e.receiver);
        // Only passes with both ends inside the selection are kept, as selection indices.
        if (f >= 0 && t >= 0) pp.add(new int[]{f, t});
      }
      all.add(new PlaySample(r.id, r.name, atkFrame, defFrame, ballFrame,
          pp.toArray(new int[0][]), sel.attackers.clone()));
    }
    PlaySample[] out = all.toArray(new PlaySample[0]);
    // sampleCache is only touched under this method's lock.
    sampleCache.put(count, out);
    return out;
  }

  private static final Map<Integer, PlaySample[]> sampleCache = new HashMap<>();

  // ===================================================================
  //  Recolección de datos y entrenamiento
  // ===================================================================

  static final class Dataset {
    final List<double[]> inputs = new ArrayList<>(), targets = new ArrayList<>();
    final List<boolean[]> masks = new ArrayList<>();
    final List<Double> weights = new ArrayList<>();
    int goalCount, positiveCount;
    int size2() { return inputs.size(); }
  }

  /** Copia superficial del dataset. */
  static Dataset copyDataset(Dataset d) {
    Dataset c = new Dataset();
    // Rows are shared: editing a target array affects both datasets. Appending to the copy does
    // not change the original.
    c.inputs.addAll(d.inputs); c.targets.addAll(d.targets);
    c.masks.addAll(d.masks); c.weights.addAll(d.weights);
    c.goalCount = d.goalCount; c.positiveCount = d.positiveCount;
    return c;
  }

  /**
   * Juega cada rutina en la pantalla de entrenamiento y junta muestras
   * etiquetadas de las vueltas que terminan en gol, hasta {@code pairs}
   * vueltas con gol por jugada.
   */
  static Dataset collectDataset(int count, int pairs, long seed, PrintStream out) {
    Dataset ds = new Dataset();
    Stadium field = AiUtil.Scenario.fieldFor(7);
    for (Routine r : Routine.ALL) {
      Selection sel = selectPlayers(r, count);
      TrainingScreen wr = new TrainingScreen(null, null, seed + r.id * 101L);
      wr.playIndex = r.id;
      wr.finalJugada = true;
      wr.enterPhase(TrainingScreen.Mode.JUGADA, field);
      Routine.Lineup lu = wr.currentPlay;
      Player[] home = new Player[sel.count], away = new Player[sel.count];
      for (int i = 0; i < sel.count; i++) {
        home[i] = lu.red[sel.attackers[i]];
        away[i] = lu.blue[sel.defenders[i]];
      }
      // Features are built from the selected players only, while the full 7-a-side play runs.
      AiUtil.BotMatch feat = new AiUtil.BotMatch(wr.match, home, away, new HashSet<>(), null, null);
      int done = 0;
      boolean baseListo = sel.startIndex == 0;
      List<Frame> buf = new ArrayList<>();
      int kicked[] = new int[1];
      Match.Listener prev = wr.match.listener;
      // reenvía los eventos al oyente anterior y marca qué locales patearon
      wr.match.listener = new Match.Listener() {
        @Override public void onGoal(Team team) {
          if (prev != null) prev.onGoal(team);
        }
        @Override public void onKick(Player kicker) {
          if (prev != null) prev.onKick(kicker);
          // Bit i marks home index i, matching the kickMask test with 1 << pos.
          for (int i = 0; i < 7; i++) if (lu.red[i] == kicker) kicked[0] |= (1 << i);
        }
      };
      // Budget of 2400 ticks per requested goal. The loop also stops once `pairs` goals are
      // labeled.
      for (int tk = 0; tk < pairs * 2400 && done < pairs; tk++) {
        // kickMask holds only the kicks reported during this tick, because the mask is cleared
        // before each tick.
        kicked[0] = 0;
        wr.tick(0);
        if (wr.outcome != null) {
          if (!buf.isEmpty()) {
            // Only buffers ending in GOL are labeled. Any other outcome discards the buffer and
            // waits again for the start condition.
            if (wr.outcome == TrainingScreen.Outcome.GOL) { addLabeledSamples(ds, buf, sel, count, true); done++; ds.goalCount++; }
            buf.clear();
            baseListo = sel.startIndex == 0;
          }
          continue;
        }
        Frame fr = new Frame();
        Body ball = wr.match.getBall();
        fr.ballX = ball.x; fr.ballY = ball.y;
        double best = 1e18;
        for (int i = 0; i < 7; i++) {
          fr.xs[i] = lu.red[i].body.x; fr.ys[i] = lu.red[i].body.y;
          double dd = (lu.red[i].body.x - fr.ballX) * (lu.red[i].body.x - fr.ballX)
              + (lu.red[i].body.y - fr.ballY) * (lu.red[i].body.y - fr.ballY);
          // A home player counts as touching the ball within 3 units beyond the sum of the radii.
          // Among several, the closest is taken.
          if (dd < (ball.radius + lu.red[i].body.radius + 3.0) * (ball.radius + lu.red[i].body.radius + 3.0) && dd < best) {
            best = dd; fr.nearestPlayer = i;
          }
        }
        fr.kickMask = kicked[0];
        Routine.Event le = lu.currentEvent();
        if (lu.flaggedCount != 0 && le != null) fr.ballOwner = le.player;
        // Recording starts at the first frame a selected player touches the ball, unless the
        // selection starts at event 0.
        if (!baseListo && fr.nearestPlayer >= 0 && sel.indexOf(fr.nearestPlayer) >= 0) baseListo = true;
        // buf.size() is taken before adding, so buffered frames 0, 3, 6… get input features. The
        // rest are kept only for label lookahead.
        if (baseListo && buf.size() % 3 == 0) {     // rasgos de entrada cada 3 cuadros
          fr.targets = new double[sel.count][];
          for (int i = 0; i < sel.count; i++) {
            if (AiUtil.hasPlayer[sel.count][i] == 0) continue;
            double[] fe = new double[70];
            feat.fillFeatures(home, away, i, 1.0, fe);
            fr.targets[i] = fe;
          }
        }
        if (baseListo) buf.add(fr);
      }
      if (out != null) out.printf("  jugada %d (%s): %d vueltas con gol%n", r.id, r.name, done);
    }
    return ds;
  }

  private static void addLabeledSamples(Dataset ds, List<Frame> fr, Selection sel, int count, boolean goal) {
    // T is the last frame index. The caller passes only a non-empty buffer.
    int T = fr.size() - 1;
    int[] nextHolder = new int[T + 1];
    int[] nextHolderT = new int[T + 1];
    int h = -1, ht = Integer.MAX_VALUE;
    // Scans backwards so that nextHolder[t] is the nearest player touching the ball at frame t or
    // later, and nextHolderT[t] is that frame.
    for (int t = T; t >= 0; t--) {
      if (fr.get(t).nearestPlayer >= 0) { h = fr.get(t).nearestPlayer; ht = t; }
      nextHolder[t] = h;
      nextHolderT[t] = ht;
    }
    double sX = 1208.75, sY = 600.0;
    for (int i = 0; i <= T; i++) {
      Frame f = fr.get(i);
      if (f.targets == null) continue;
      for (int w = 0; w < sel.count; w++) {
        if (f.targets[w] == null) continue;
        int pos = sel.attackers[w];
        double[] outs = new double[7];
        boolean[] zs = new boolean[7];
        double wgt;
        // A player gets holder labels only if it is the next to touch the ball within 75 frames.
        // When no later frame has a touch, ht stays Integer.MAX_VALUE and the test fails.
        if (nextHolder[i] == pos && nextHolderT[i] - i <= 75) {
          // el jugador tiene la pelota dentro de 75 cuadros: etiqueta de portador
          outs[0] = 1.0;
          int kt = -1;
          // Looks for this player's kick within 40 frames, stopping early when another player
          // touches the ball.
          for (int t2 = i; t2 <= Math.min(T, i + 40) && (fr.get(t2).nearestPlayer < 0 || fr.get(t2).nearestPlayer == pos); t2++)
            if ((fr.get(t2).kickMask & (1 << pos)) != 0) { kt = t2; break; }
          double bx, by;
          if (kt >= 0) {
            outs[3] = 1.0;
            int rec = -1;
            // The search starts 3 frames after the kick and skips frames where only the kicker is
            // near. The receiver is the first other player touching the ball within 150 frames.
            for (int t2 = kt + 3; t2 <= Math.min(T, kt + 150); t2++)
              if (fr.get(t2).nearestPlayer >= 0 && fr.get(t2).nearestPlayer != pos) { rec = t2; break; }
            if (rec >= 0) { bx = fr.get(rec).ballX; by = fr.get(rec).ballY; }
            else if (goal && T - kt < 150) { bx = sX; by = 0; }
            else { Frame u = fr.get(Math.min(T, kt + 40)); bx = u.ballX; by = u.ballY; }
          } else {
            outs[3] = -1.0;
            Frame u = fr.get(Math.min(T, i + 40));
            // sin pateo: destino a 2× el avance de los próximos 40 cuadros
            bx = fr.get(i).xs[pos] + (u.xs[pos] - fr.get(i).xs[pos]) * 2.0;
            by = fr.get(i).ys[pos] + (u.ys[pos] - fr.get(i).ys[pos]) * 2.0;
          }
          outs[1] = bx / sX;
          outs[2] = by / sY;
          outs[4] = f.ballOwner == pos ? 1.0 : -1.0;
          // Coordinates 5 and 6 are never unmasked here, so labeled samples never train them.
          zs[0] = zs[1] = zs[2] = zs[3] = zs[4] = true;
          wgt = 3.0;
          ds.positiveCount++;
        } else {
          // sin pelota: posición a 45 cuadros relativa a la referencia y la pelota
          if (soloBall) continue;
          outs[0] = -1.0;
          Frame post = fr.get(Math.min(T, i + 45));
          double[] rs = AiUtil.refStats[sel.count][w];
          // Worked example: ball x 100 and rs[0] 0.2 give tkx = 45 + 0.2·1208.75·0.8 = 238.4.
          double tkx = f.ballX * 0.45 + (rs[0] * sX) * 0.80;
          double tky = f.ballY * 0.25 + (rs[1] * sY) * 0.75;
          // 423.0625 is 0.35 × 1208.75 and 210 is 0.35 × 600.
          outs[1] = (post.xs[pos] - tkx) / 423.0625;
          outs[2] = (post.ys[pos] - tky) / 210.0;
          zs[0] = !noNova; zs[1] = zs[2] = true;
          wgt = weight;
        }
        // Every target is clamped to ±0.97, so a target of 1.0 is stored as 0.97.
        for (int j = 0; j < 7; j++) outs[j] = Math.max(-0.97, Math.min(0.97, outs[j]));
        ds.inputs.add(f.targets[w]);
        ds.targets.add(outs);
        ds.masks.add(zs);
        ds.weights.add(wgt);
      }
    }
  }

  // ===================================================================
  //  Aumento de datos por simulación
  // ===================================================================

  /**
   * Juega {@code games} partidos con el modelo y agrega como muestras las
   * salidas del propio modelo en los estados visitados (cada 6 cuadros,
   * con la jugada en curso). En los juegos impares el segundo modelo queda
   * vacío y solo se etiqueta el lado local. Devuelve el número de muestras
   * agregadas.
   */
  static int augmentDataset(Dataset ds, Model model, int count, int games,
                            double weight, long seed) {
    Stadium field = AiUtil.Scenario.fieldFor(count);
    boolean fullField = count != 7;
    double[] hiddenAct = new double[model.inputSize];
    int sizeBefore = ds.size2();
    for (int gm = 0; gm < games; gm++) {
      // In odd games only the home side is labeled. In even games both sides run the model and
      // both are labeled.
      boolean modelA = (gm % 2 == 1);
      Model mB = modelA ? null : model;
      AiUtil.BotMatch m = new AiUtil.BotMatch(field, model, mB, seed + gm * 7919L, null, count);
      if (modelA && fullField) m.trainingOnly = true;
      m.game.listener = new Match.Listener() {
        @Override public void onGoal(Team scorer) { m.goalScored(scorer); }
        @Override public void onKick(Player kicker) { m.kicked(kicker); }
      };
      for (int f = 0; f < 3000; f++) {
        m.step();
        // While in state 2, the timer is cut to at most 1.
        if (m.game.state == 2 && m.game.timer > 1) m.game.timer = 1;
        // Samples every 6th frame, and only in state 1.
        if (f % 6 != 0 || m.game.state != 1) continue;
        for (int side = 0; side < (modelA ? 1 : 2); side++) {
          var blue = side == 0 ? m.redTeam : m.blueTeam;
          var red  = side == 0 ? m.blueTeam : m.redTeam;
          for (int j = 0; j < blue.length; j++) {
            if (blue[j].body == null || AiUtil.hasPlayer[blue.length][j] == 0) continue;
            double[] fe = new double[70];
            double sgn = side == 0 ? 1.0 : -1.0;
            double[] outs = new double[7];
            m.fillFeatures(blue, red, j, sgn, fe);
            // The targets are the model's own clamped outputs with all 7 coordinates unmasked.
            // hiddenAct is only a work buffer.
            model.predict(fe, hiddenAct, outs);
            boolean[] zs = new boolean[7];
            Arrays.fill(zs, true);
            for (int j2 = 0; j2 < 7; j2++) outs[j2] = Math.max(-0.97, Math.min(0.97, outs[j2]));
            ds.inputs.add(fe);
            ds.targets.add(outs);
            ds.masks.add(zs);
            ds.weights.add(weight);
          }
        }
      }
    }
    return ds.size2() - sizeBefore;
  }

  static Model trainEpochs(Model base, Dataset ds, int epochs, long seed, PrintStream out) {
    // Trains a copy, so base is unchanged.
    Model m = base.copy();
    int n = ds.size2();
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < n; i++) order.add(i);
    Random rnd = new Random(seed);
    double[] act = new double[m.inputSize], outs = new double[m.outputSize],
        grad = new double[m.inputSize];
    for (int ep = 0; ep < epochs; ep++) {
      // The seeded Random makes the shuffle order reproducible.
      Collections.shuffle(order, rnd);
      double errSum = 0, wSum = 0;
      // The rate falls linearly from 0.01 at the first epoch to 0.002 at the last. With one epoch
      // it stays 0.01.
      double tasa = 0.01 * (1.0 - 0.8 * ep / Math.max(1, epochs - 1));
      for (int p : order) {
        double w = ds.weights.get(p);
        errSum += w * m.trainSample(ds.inputs.get(p), ds.targets.get(p), ds.masks.get(p),
            w, tasa, act, outs, grad);
        wSum += w;
      }
      // Prints the weighted mean error. Math.max avoids division by zero on an empty dataset.
      if (out != null) out.printf("  época %d: error %.4f%n", ep + 1, errSum / Math.max(1, wSum));
    }
    return m;
  }

  /** {error cuadrático ponderado, acierto en positivos, acierto en negativos}
   *  según el signo de la coordenada 0. */
  static double[] evaluate(Model m, Dataset ds) {
    double[] act = new double[m.inputSize], outs = new double[m.outputSize];
    double err = 0, wSum = 0;
    int acierto = 0, posTot = 0, especificidad = 0, negTot = 0;
    for (int i = 0; i < ds.size2(); i++) {
      m.predict(ds.inputs.get(i), act, outs);
      double[] out = ds.targets.get(i);
      boolean[] zs = ds.masks.get(i);
      double w = ds.weights.get(i);
      for (int j = 0; j < out.length; j++) {
        if (!zs[j]) continue;
          // Squared error is summed over unmasked coordinates but divided by total weight, not by
          // coordinate count.
          err += w * (outs[j] - out[j]) * (outs[j] - out[j]);
      }
        wSum += w;
      // Classification is by the sign of coordinate 0. A target of exactly 0 counts as negative.
      if (out[0] > 0) { posTot++; if (outs[0] > 0) acierto++; }
      else { negTot++; if (outs[0] <= 0) especificidad++; }
    }
    return new double[]{
        err / Math.max(1, wSum),
        posTot == 0 ? 0 : (double) acierto / posTot,
        negTot == 0 ? 0 : (double) especificidad / negTot
    };
  }

  private static final class Frame {
    final double[] xs = new double[7], ys = new double[7];
    double ballX, ballY;
    int nearestPlayer = -1, kickMask, ballOwner = -1;
    double[][] targets;
  }

  // ===================================================================
  //  Evaluación de la jugada entrenada
  // ===================================================================

  static int[] computeStats(Model m, int count, int games, long seed) {
    return computeStatsFiltered(m, count, games, seed, false);
  }

  /** Juega cada muestra {@code games} veces y suma los resultados;
   *  {@code soloIncumbent} se pasa tal cual a la simulación. */
  static int[] computeStatsFiltered(Model m, int count, int games, long seed,
                                    boolean soloIncumbent) {
    PlaySample[] samples = loadSamples(count);
    Stadium field = AiUtil.Scenario.fieldFor(count);
    boolean winA = count != 7;
    int[] acc = new int[6];   // goles, objetivos, pases, partidos, remates, entradas
    for (int g = 0; g < games; g++) {
      for (PlaySample s : samples) {
        // The seed varies by game and by play, so each run gets its own stream.
        AiUtil.Result r = AiUtil.runScenario(field, m, null, seed + g * 977L + s.playId, 0.25,
            count, winA, s.attackerStates, s.defenderStates, s.ballState, soloIncumbent);
        // acc[1] adds the sample's pass count on every run, giving the total of passes the play
        // asks for.
        acc[0] += r.goals; acc[1] += s.passPairs.length; acc[2] += r.passes;
        acc[3] += 1;
        acc[4] += r.shots;
        acc[5] += r.tackles;
      }
    }
    return acc;
  }

}
