package com.fenmenia.motor;
import java.awt.BasicStroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class TrainingScreen {

  SoundEngine listener;

  // =====================================================================
  // Configuración general
  // =====================================================================

  enum Mode { ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA }

  /** Nombres de los niveles de dificultad. */
  static final String[] difficultyNames = {
    "FÁCIL", "NORMAL", "DIFÍCIL"};
  private static final int[] difficultyLimits = {16, 9, 3};
  /** Dispersión de la puntería según la dificultad. */
  private static final double[] AIM_SPREAD = {24, 11, 4};
  private static final double[] MISS_CHANCES = {0.0, 0.0, 0.50};
  int difficulty = 1;

  /** Duración de un cuadro en milisegundos. */
  static final double FRAME_MILLIS = 16.666666666666668;
  private static final int BASE_HEIGHT = 540;

  static final double defaultScale = 1.0;

  static final int GOAL_LINE_Y = 110;
  static final double TRAVEL_DISTANCE = 72;
  static final double[] speedFactors = {0.9, 1.2, 1.5};
  static final int DEFENDER_COUNT = 10;

  static final int GOAL_WIDTH = 18;

  static final int MATCH_DURATION_SECONDS = 3600;

  private static BufferedImage cachedImage;

  private static final BasicStroke DOTTED_STROKE;

  // =====================================================================
  // Estado
  // =====================================================================

  private final Random random;
  Match match;
  Player goalkeeper;
  Player shooter;

  boolean autoKeep;

  /** Sesión conectada: cada récord nuevo se sube al marcador. */
  Leaderboard session;

  boolean autoPlay;

  int shotsTaken;
  int goals;
  int saves;
  int misses;
  int actionsTaken;
  /** True justo después de un gol que mejoró el récord. */
  boolean newRecord;

  boolean toggled;
  int choice;

  int level = 1;

  private int hoveredIndex = -1;

  private int hitCount2;

  private boolean hadBallTouch;

  /** Posición inicial de la pelota. */
  private double ballStartX;
  private double ballStartY;

  int stepCount;

  double aimCenter = 550;
  double goalLeft = -70;
  double goalBottom = 70;

  private double direction = 1.0;

  private final double[][] trail = new double[64][4];
  private int trailIndex;

  double aimOffset;

  private final boolean[] flags = new boolean[8];

  // ---- Pruebas en movimiento (Circuito y Jugada) -----------------------
  /** Trazado del recorrido elegido. */
  CircuitMap layout = CircuitMap.forId(1);
  final List<Player> players = new ArrayList<>();
  /** Siguiente cono a cruzar. */
  int checkpointIndex;
  /** Conos cruzados mal. */
  int penaltySeconds;
  int attempts;
  int bonusCount;

  int points;
  /** Estación en la que se están tirando las pelotas (-1 si no hay). */
  int activeIndex = -1;
  int ballCount2;
  int activeIndex2;
  int ballsScored;
  int cycleCount;
  /** Pelota que se disparó (-1 si esperan su turno). */
  int activeBall = -1;
  /** Estado de cada pelota de la estación: 0 pendiente, 1 acierto, 2 fallo. */
  final int[] ballStatus = new int[14];
  private int aiFrames;
  private int recoveryFrames;

  private int cooldown2;

  private boolean blocked;
  boolean touched;

  int aiLevel;
  int lastScore;
  private double aiSkill;
  private int replayLength;
  final BitSet spriteVisibility = new BitSet();

  private String pendingMessage;
  int lastDirection;
  /** Último lado por el que se cruzó un cono. */
  private int lastSide;

  boolean finished2;
  /** Cuadros transcurridos desde que se movió la pelota. */
  int elapsedTicks2;

  private double lastSpeed;
  private double lastAngle;

  // ---- panel de exito ----------------------------------------------------
  Outcome outcome;

  double bestTime = -1;
  double bestScore = -1;
  /** Mejor tiempo por clave de recorrido. */
  private final Map<String, Double> bestTimes = new HashMap<>();

  String bestLabel;

  // ---- bola ----------------------------------------------------------------
  int ballCount;
  int hitCount;
  int currentIndex;
  boolean goalScored;
  boolean fast;
  private boolean checkInside;
  volatile String statusText;

  private boolean armed;
  private long lastTick2;

  // =====================================================================
  // Tipos
  // =====================================================================

  enum Outcome { GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA, ROBADA, PERDIDA, CORTADA }

  private void resetMatch() {
    Body ball = match.getBall();
    match.court.discs.get(0).copyTo(ball);
    ball.x = -860;
    ball.y = 0;
    ball.vy = 0;
    ball.vx = 0;
    ballStartX = ball.x;
    ballStartY = ball.y;
    // Despite their names, lastSpeed and lastAngle hold the ball position from the previous frame.
    // Seeding them with the start position keeps the first update from seeing a cone or guide
    // crossing out of the teleport.
    lastSpeed = ball.x;
    lastAngle = ball.y;

    goalkeeper.body.x = -910;
    goalkeeper.body.y = 0;
    goalkeeper.body.vy = 0;
    goalkeeper.body.vx = 0;
    shooter.body.x = aimCenter - direction * (shooter.body.radius + 6);
    shooter.body.y = (goalBottom + goalLeft) / 2;
    shooter.body.vy = 0;
    shooter.body.vx = 0;

    for (int i = 0; i < players.size(); i++) {
      Body body = players.get(i).body;
      if (body == null) continue;
      CircuitMap.Defender mode = layout.defenders[i];
      body.x = mode.centerY;
      body.y = mode.reach;
      body.vy = 0;
      body.vx = 0;
    }
    for (Player jugador : match.players) {
      jugador.idleFrames = 0;
      jugador.frozen = false;
      jugador.kicks = 0;
    }

    match.state = 1;
    match.timer = 0;
    match.countdown = 0;

    currentIndex = 0;
    points = 0;
    bonusCount = 0;
    attempts = 0;
    penaltySeconds = 0;

    checkpointIndex = 0;
    for (int i = layout.stationsStart;
        i < layout.discCount && i < match.world.bodies.size(); i++) {
      match.court.discs.get(i).copyTo(match.world.bodies.get(i));
    }

    spriteVisibility.clear();
    spriteVisibility.or(layout.stationDiscs);

    activeIndex = -1;
    activeBall = -1;
    pendingMessage = null;
    lastSide = 0;
    finished2 = false;
    elapsedTicks2 = 0;

    hoveredIndex = -1;
    hitCount2 = 0;
    hadBallTouch = false;
    fast = false;
    checkInside = false;
    goalScored = false;
    outcome = null;
    newRecord = false;

    bestLabel = null;
    ballCount = 0;

    // The offset is uniform in [-spread, +spread]. With a spread of 11 it falls between -11 and
    // 11.
    aimOffset = (random.nextDouble() * 2 - 1) * AIM_SPREAD[difficultyIndex()];

    for (double[] point : trail) {
      point[0] = ball.x;
      point[1] = ball.y;
      point[2] = 0;
      point[3] = 0;
    }
    trailIndex = 0;
    Arrays.fill(flags, false);
    refreshColors();
  }

  /** Colores de conos, puertas y estaciones según el avance. */
  private void refreshColors() {
    List<Body> bodies = match.world.bodies;
    for (int i = 0; i < layout.poles.length; i++) {
      // Cone i is body i + 3. Only cones not yet crossed are recoloured, so crossed ones keep the
      // green or red set at the crossing.
      Body cono = bodies.get(i + 3);
      if (i >= checkpointIndex) {
        cono.color = i == checkpointIndex ? 0xFFB347 : 0xFF8C1A;
      }
    }
    for (int index = 0; index < layout.paths.length; index++) {
      int[] path = layout.paths[index];
      int color = index < currentIndex ? 0x7CE3A1
        : index == currentIndex ? 0xFFB347 : 0xFF8C1A;
      // Kind 1 is a guide cone, which recolours its ring body. Kind 2 is a station, which
      // recolours two of its bodies. Kind 0 (a door) gets no colour here.
      if (path[0] == 1) {
        bodies.get(layout.ringsStart + path[1]).color = color;
      } else if (path[0] == 2) {
        int solos = index < currentIndex ? 0x8C96A8
          : index == currentIndex ? 0x00E676 : 0xFFFFFF;
        bodies.get(layout.stations[path[1]].firstVertex).color = solos;
        bodies.get(layout.stations[path[1]].firstVertex + 1).color = solos;
      }
    }
  }

  private void showMessage(String text) {
    bestLabel = text;
    // The message lasts 110 frames, about 1.8 s.
    ballCount = 110;
    hitCount++;
  }

  private void announcePhase() {
    if (currentIndex >= layout.paths.length) {
      showMessage("¡AL ARCO!");
    } else {
      showMessage("FASE " + getSlotCount(layout.pathKinds[currentIndex]) + " · "
        + layout.labels[layout.pathKinds[currentIndex]]);
    }
  }

  private void update() {
    if (ballCount > 0) {
      ballCount--;
      // A queued message appears only when the current one expires.
      if (ballCount == 0 && pendingMessage != null) {
        String text = pendingMessage;
        pendingMessage = null;
        showMessage(text);
      }
    }
    if (aiLevel > 0) aiLevel--;

    if (outcome != null) {
      hitCount2++;
      // The result panel stays up for 140 frames (about 2.3 s at FRAME_MILLIS) before the match
      // resets.
      if (hitCount2 >= 140) resetMatch();
      return;
    }

    Body ball = match.getBall();
    Body shooterBall = shooter.body;
    double previousX = lastSpeed;
    double previousY = lastAngle;
    lastSpeed = ball.x;
    lastAngle = ball.y;
    if (checkInside) {
      checkInside = false;
      // The shooting-zone check uses the position from before this frame, that is, where the ball
      // was kicked from.
      goalScored = CircuitMap.inShootingZone(previousX, previousY);
    }

    // If steps are still pending, the result is FALTA. If all steps are done but the ball was not
    // in the zone, the result is FALTA with fast set. Otherwise it is a goal.
    if (hadBallTouch) {
      if (currentIndex < layout.paths.length) {
        endKick(Outcome.FALTA);
      } else if (!goalScored) {
        fast = true;
        aiLevel = 150;
        endKick(Outcome.FALTA);
      } else {
        endKick(Outcome.GOL);
      }
      return;
    }
    // While a station runs, the rest of update is skipped, so elapsedTicks2 does not advance and
    // the clock pauses.
    if (activeIndex >= 0) {
      updateStation();
      return;
    }

    // El cronómetro arranca cuando la pelota se mueve por primera vez.
    if (!finished2) {
      // Timing starts on a displacement over 0.01 or a speed over 0.001. If there are no cones,
      // the cone phase is empty, so the first phase is announced right away.
      boolean moved = Math.abs(ball.x - ballStartX) > 0.01
        || Math.abs(ball.y - ballStartY) > 0.01
        || ball.vx * ball.vx + ball.vy * ball.vy > 1e-6;
      if (!moved) return;
      finished2 = true;
      if (layout.poles.length == 0) announcePhase();
    }
    elapsedTicks2++;

    // ¿Cruzó el siguiente cono cerca y por el lado contrario al anterior?
    if (checkpointIndex < layout.poles.length) {
      double[] cone = layout.poles[checkpointIndex];
      // A cone counts only when the ball passes its x going forward (x increasing). lastSide
      // starts at 0, so any side is valid for the first cone. After that the side must alternate
      // and the ball must stay within 80 of the cone. A bad pass still advances, but it costs a
      // penalty second.
      if (previousX < cone[0] && ball.x >= cone[0]) {
        double side = ball.y - cone[1];
        int lateralNow = side < 0 ? -1 : 1;
        boolean ok = Math.abs(side) <= 80 && lateralNow != lastSide;
        if (!ok) penaltySeconds++;
        match.world.bodies.get(checkpointIndex + 3).color = ok ? 0x7CE3A1 : 0xFF3B3B;
        lastSide = lateralNow;
        checkpointIndex++;
        refreshColors();
        if (checkpointIndex == layout.poles.length) announcePhase();
      }
    }

    // Siguiente paso del recorrido, en orden: puerta, cono guía o estación.
    if (currentIndex < layout.paths.length) {
      int[] path = layout.paths[currentIndex];
      boolean safe = false;
      if (path[0] == 0) {
        double[] door = layout.doors[path[1]];
        boolean light = Math.abs(ball.x - door[0]) <= 42
          && Math.abs(ball.y - door[1]) <= 42;
        safe = light;
        // A door passes as soon as the ball is within 42 on both axes. currentIndex then moves on,
        // so attempts counts each door once.
        if (light) attempts++;
      } else if (path[0] == 1) {
        double[] ring = layout.rings[path[1]];
        double lateral = ball.y - ring[1];
        // Cruce del cono guía por el lado marcado.
        boolean crossed = previousX < ring[0] && ball.x >= ring[0]
          && Math.signum(lateral) == ring[2]
          && Math.abs(lateral) <= 130;
        safe = crossed;
      } else if (layout.stations[path[1]].inSquare(ball.x, ball.y)) {
        startStation(path[1]);
        return;
      }
      if (safe) {
        currentIndex++;
        if (listener != null) listener.playEffect(2);
        refreshColors();
        // A phase is announced only once all cones are done, and only when the path ends or its
        // kind changes. Consecutive steps of one kind share a single banner.
        if (checkpointIndex >= layout.poles.length
            && (currentIndex >= layout.paths.length
                || layout.pathKinds[currentIndex] != layout.pathKinds[currentIndex - 1])) {
          announcePhase();
        }
      }
    }

    // Contacto con el arquero: se cuentan cuadros hasta decidir la atajada.
    {
      double edgeX = ball.x - shooterBall.x;
      double edgeY = ball.y - shooterBall.y;
      double holdRange = ball.radius + shooterBall.radius + 1.5;
      if (hoveredIndex < 0 && edgeX * edgeX + edgeY * edgeY <= holdRange * holdRange) {
        hoveredIndex = 0;
      }
    }
    if (hoveredIndex >= 0) {
      hoveredIndex++;
      double vx = ball.vx;
      double vy = ball.vy;
      boolean danger = direction * vx < -0.35;
      // hoveredIndex counts frames since contact, and -1 means no contact. The ruling is a save
      // once the ball runs back against direction faster than 0.35 after 6 frames, or once it is
      // nearly still (speed² < 0.2, about 0.45) after 20 frames, or in any case after 150 frames.
      if ((danger && hoveredIndex > 6) || (vx * vx + vy * vy < 0.2 && hoveredIndex > 20) || hoveredIndex > 150) {
        endKick(Outcome.ATAJADA);
        return;
      }
    }

    if (elapsedTicks2 > getDurationSeconds()) {
      endKick(Outcome.TIEMPO);
    }
  }

  private void recordResult(Outcome result) {
    outcome = result;
    hitCount2 = 0;
    ballCount = 0;
    actionsTaken++;
    shotsTaken++;

    newRecord = false;
    if (result == Outcome.GOL) {
      goals++;
      bestTime = getMatchTime();
      String key = getLevelKey();
      double best = bestTimes.getOrDefault(key, -1.0);
      if (best < 0 || bestTime < best) bestTimes.put(key, bestTime);
      // Récord personal: el valor que se publica en el marcador.
      if (bestScore < 0 || bestTime < bestScore) {
        newRecord = true;
        bestScore = bestTime;
        Leaderboard players = session;
        // The upload needs a session, and it needs either autoKeep off or autoPlay on.
        if (players != null && (!autoKeep || autoPlay)) {
          // The score is sent in hundredths of a second, for example 12.34 s becomes 1234.
          players.recordTrainingScore(layout.number, difficulty,
              (int) Math.round(bestTime * 100));
        }
      }
    } else if (result == Outcome.ATAJADA) {
      saves++;
    } else {
      misses++;
    }
  }

  private void startStation(int index) {
    CircuitMap.Station station = layout.stations[index];
    Body ball = match.getBall();
    ball.x = station.ballX;
    ball.y = station.ballY;
    ball.vy = 0;
    ball.vx = 0;
    // Mientras dura la estación la pelota queda quieta; se restaura al salir.
    aiSkill = ball.invMass;
    replayLength = ball.collisionMask;
    ball.invMass = 0;
    ball.collisionMask = 0;
    activeIndex = index;
    // This gives 3 to 14 balls, which matches the 14 slots of ballStatus. The slot range must not
    // grow past that array.
    ballCount2 = 3 + random.nextInt(12);
    cycleCount = 0;
    ballsScored = 0;
    activeIndex2 = 0;
    activeBall = -1;
    Arrays.fill(ballStatus, 0);
    cooldown2 = 80;
    pendingMessage = null;
    blocked = false;
    showMessage("ESTACIÓN DE TIRO · " + ballCount2 + " PELOTAS");
    if (listener != null) listener.playEffect(2);
  }

  private void launchBall(CircuitMap.Station station, int slot) {
    int id = station.fifthVertex + slot;
    Body body = match.world.bodies.get(id);
    double dx = station.rectX - station.squareX;
    double dy = station.rectY - station.squareY;
    double scale = Math.hypot(dx, dy);
    dx /= scale;
    dy /= scale;
    // Sale a 72 del punto de tiro, hacia el rectángulo.
    body.x = station.squareX + dx * 72;
    body.y = station.squareY + dy * 72;
    // Apunta a un punto al azar del rectángulo.
    double aimX = station.rectX + (random.nextDouble() * 2 - 1) * 70;
    double aimY = station.rectY + (random.nextDouble() * 2 - 1) * 25;
    double fwdX = aimX - body.x;
    double fwdY = aimY - body.y;
    double fwdLen = Math.hypot(fwdX, fwdY);
    double shotSpeed = 8.1 + random.nextDouble() * 2.25;
    body.vx = fwdX / fwdLen * shotSpeed;
    body.vy = fwdY / fwdLen * shotSpeed;
    Body discRef = match.court.discs.get(0);
    body.collisionMask = 65;
    body.collisionGroup = discRef.collisionGroup;
    // The sprite bit is cleared on launch and set again whenever the ball is parked.
    spriteVisibility.clear(id);
    activeBall = slot;
    recoveryFrames = 0;
    aiFrames = 0;
    touched = false;
    blocked = false;
    lastDirection++;
    if (listener != null) listener.playEffect(2);
  }

  /**
   * Maneja la pelota que está volando y arma la siguiente al quedar lista
   * la anterior.
   */
  private void updateStation() {
    CircuitMap.Station station = layout.stations[activeIndex];
    List<Body> bodies = match.world.bodies;

    if (activeBall >= 0) {
      Body body = bodies.get(station.fifthVertex + activeBall);
      aiFrames++;
      if (blocked) {
        blocked = false;
        Body arquero = goalkeeper.body;
        // Steps back one frame (x - vx) to test where the ball was when the block was flagged.
        double edgeX = body.x - body.vx;
        double edgeY = body.y - body.vy;
        if (Math.hypot(edgeX - arquero.x, edgeY - arquero.y) < body.radius + arquero.radius + 14) {
          touched = station.inRect(edgeX, edgeY);
        }
      }

      // If the ball reaches the arc untouched, it is a miss and the ball is parked back at the
      // square. If it was touched, it is a hit worth 10 points.
      if (station.hasArcAt(body.x, body.y) && !touched) {
        ballStatus[activeBall] = 2;
        cycleCount++;
        lastScore++;
        aiLevel = 150;
        body.collisionMask = 0;
        body.collisionGroup = 0;
        body.vy = body.vx = 0;
        body.x = station.squareX;
        body.y = station.squareY;
        spriteVisibility.set(station.fifthVertex + activeBall);
        activeBall = -1;
        cooldown2 = 55;
      } else if (station.hasArcAt(body.x, body.y)) {
        ballStatus[activeBall] = 1;
        ballsScored++;
        points += 10;
        activeBall = -1;
        cooldown2 = 55;
        if (listener != null) listener.playEffect(3);
      } else {
        recoveryFrames = Math.hypot(body.vx, body.vy) < 0.1 ? recoveryFrames + 1 : 0;
        boolean lejos = Math.hypot(body.x - station.rectX, body.y - station.rectY) > 560
          || (body.y - station.arcY) * station.side > 65;
        // The shot is given up after 480 frames (about 8 s), or after 40 frames once the ball has
        // been still for 50 frames in a row, or when it lies beyond 560 from the rectangle or 65
        // past the arc line.
        if (aiFrames > 480 || (aiFrames > 40 && recoveryFrames > 50) || lejos) {
          ballStatus[activeBall] = 2;
          cycleCount++;
          body.collisionMask = 0;
          body.collisionGroup = 0;
          body.vy = body.vx = 0;
          body.x = station.squareX;
          body.y = station.squareY;
          spriteVisibility.set(station.fifthVertex + activeBall);
          activeBall = -1;
          cooldown2 = 55;
        }
      }
    } else if (activeIndex2 >= ballCount2) {
      finishStation(station);
    } else if (--cooldown2 <= 0) {
      // Launches use the current slot and then move to the next one. The cooldown counts down only
      // while no ball is in flight.
      launchBall(station, activeIndex2++);
    }
  }

  private void finishStation(CircuitMap.Station station) {
    Body ball = match.getBall();
    spriteVisibility.clear(station.thirdVertex);
    spriteVisibility.set(station.fourthVertex);
    // Devuelve a la pelota su estado físico original.
    ball.invMass = aiSkill;
    ball.collisionMask = replayLength;
    ball.x = station.waitX;
    ball.y = station.waitY;
    ball.vy = 0;
    ball.vx = 0;
    // The ball has just been teleported to the wait point. Reseeding the previous position stops
    // update from reading the jump as a crossing.
    lastSpeed = ball.x;
    lastAngle = ball.y;
    activeIndex = -1;
    bonusCount++;
    currentIndex++;
    refreshColors();
    if (listener != null) listener.playEffect(2);
    // The summary shows first. The next phase banner waits in pendingMessage until the summary
    // expires.
    showMessage(ballsScored + " DE " + ballCount2 + "  ·  +" + (10 * ballsScored) + " PUNTOS");
    pendingMessage = currentIndex >= layout.paths.length ? "¡AL ARCO!"
      : "FASE " + getSlotCount(layout.pathKinds[currentIndex]) + " · "
        + layout.labels[layout.pathKinds[currentIndex]];
  }

  static String formatSeconds(double seconds) {
    // The number is formatted under Locale.ROOT, then the point is swapped for a comma, for
    // example 12.34 gives "12,3 s".
    return String.format(Locale.ROOT, "%.1f", seconds).replace('.', ',') + " s";
  }

  private String describeResult() {
    return switch (outcome) {
      case GOL -> "¡GOL!  " + formatSeconds(bestTime);
      case ATAJADA -> "¡TE LA ATAJÓ!";
      case TIEMPO -> "SE ACABÓ EL TIEMPO";
      case FALTA -> fast ? "¡NO VALE! PATEÁ DESDE LA ZONA DE TIRO"
        : currentIndex >= layout.paths.length ? "TE FALTÓ ALGO"
          : layout.paths[currentIndex][0] == 1 ? "TE FALTÓ UN CONO GUÍA"
            : layout.paths[currentIndex][0] == 2 ? "TE FALTÓ LA ESTACIÓN"
              : "TE FALTÓ LA PUERTA " + (layout.paths[currentIndex][1] + 1);
      default -> "¡AFUERA!";
    };
  }

  private double[] targetPosition(int pathIndex) {
    int[] path = layout.paths[pathIndex];
    if (path[0] == 2) {
      CircuitMap.Station station = layout.stations[path[1]];
      // A station is targeted at its wait point, where the ball lands after the station ends.
      return new double[]{station.waitX, station.waitY};
    }
    return pathPosition(pathIndex);
  }

  /** Punto visible de un paso del recorrido. */
  private double[] pathPosition(int pathIndex) {
    int[] path = layout.paths[pathIndex];
    if (path[0] == 1) {
      double[] ring = layout.rings[path[1]];
      // The visible point sits 42 off the guide cone, toward its marked side.
      return new double[]{ring[0], ring[1] + ring[2] * 42};
    }
    double[] point = layout.pathPoint(pathIndex);
    return new double[]{point[0], point[1]};
  }
}
