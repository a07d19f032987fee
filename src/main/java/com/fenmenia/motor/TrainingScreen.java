package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class TrainingScreen {

 enum Mode {
  ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA
 }

 enum Outcome {
  GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA, ROBADA, PERDIDA, CORTADA
 }

 static final String[] difficultyNames = { "F\u00C1CIL", "NORMAL", "DIF\u00CDCIL" };

 /**
  * Per-difficulty arrays are indexed by difficulty, which runs from 0 to 2.
  */
 private static final int[] difficultyLimits = { 16, 9, 3 };

 private static final double[] AIM_SPREAD = { 24.0, 11.0, 4.0 };

 private static final double[] AIM_JITTER = { 10.0, 26.0, 40.0 };

 private static final double[] AIM_SCALE = { 0.35, 0.68, 0.9 };

 private static final double[] ERROR_MARGINS = { 20.0, 10.0, 4.0 };

 private static final double[] MISS_CHANCES = { 0.0, 0.0, 0.5 };

 /**
  * Length of one frame at 60 fps, in milliseconds.
  */
 static final double frameMillis = 16.666666666666668;

 /**
  * 84 frames, about 1.4 s.
  */
 private static final int shotTimeoutFrames = 84;

 /**
  * 540 frames, which is 9 s.
  */
 private static final int SHOT_TIME_LIMIT = 540;

 static final int GOAL_WIDTH = 18;

 static final int MENU_TRAINING = 0;
 static final int MODE_MACHINE = 1;
 static final int MENU_PASS = 2;
 static final int MANO_A_MANO_MODE = 3;

 static final String[] modeNames = { "PELOTA QUIETA", "M\u00C1QUINA", "PASE", "MANO A MANO" };
 static final String[] kickKeys = { "", "maquina", "pase", "mano" };

 static final double[] difficultyTimes = { 6.2, 7.2, 8.2 };

 private static final int hitRadius = 16;

 static final int MATCH_DURATION_SECONDS = 3600;

 static final int FIELD_MARGIN = 140;

 static final double defaultScale = 1.0;

 static final int ROW_HEIGHT = 110;

 static final int TIRADOR_LIMIT = 10;

 static final double MACHINE_BALL_OFFSET = 72.0;

 static final double[] speedFactors = { 0.9, 1.2, 1.5 };

 private static final BasicStroke THIN_STROKE = new BasicStroke(3f);
 private static final BasicStroke thickStroke = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
 private static final BasicStroke THICKER_STROKE = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
 private static final BasicStroke DASHED_STROKE = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
   new float[] { 14f, 12f }, 0f);
 private static final BasicStroke DOTTED_STROKE = new BasicStroke(2.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
   new float[] { 10f, 8f }, 0f);
 private static final BasicStroke BOLD_STROKE = new BasicStroke(1.4f);

 private static BufferedImage fieldImage;
 private static boolean fieldImageLoaded;

 static final int buttonHeight = 110;
 static final int crossbarY = 50;

 static final double[] arcRadii = { 270.0, 230.0, 190.0 };

 static final double[] aimSpeeds = { 2.1, 2.4, 2.7 };

 static final Color textColor = Color.WHITE;
 static final Color labelColor = new Color(0xB7C0D6);
 static final Color highlightColor = new Color(0xFFE77C);
 static final Color navyColor = new Color(0x0B1A33);
 static final Color greenColor = new Color(0x00BF63);
 static final Color redColor = new Color(0xFF6B6B);
 static final Color HIGHLIGHT_COLOR = new Color(0x38B6FF);
 static final Color[] colorsBlue = { new Color(0x1C5BD6), new Color(0x2A6DF0), new Color(0x164AB0) };
 static final Color[] colorsYellow = { new Color(0xF5E23A), new Color(0xFFF15C), new Color(0xE0CE22) };
 static final Color[] colorsPanel = { new Color(10, 22, 52, 205), new Color(16, 34, 76, 225), new Color(20, 44, 90, 235) };
 static final Color[] colorsWhites = { Color.WHITE, Color.WHITE, new Color(0xE2E8F5) };
 static final Color colorOverlay = new Color(9, 20, 46, 230);
 static final Color colorGlass = new Color(255, 255, 255, 38);
 private static final Color mutedColor = new Color(0xC9D2E3);
 private static final Color bronzeColor = new Color(0xD99A5B);
 static final Color[] colorsRed = { new Color(0xE0533D), new Color(0xF0654E), new Color(0xC94530) };

 static final String[] kickDescriptions = {
   "La pelota quieta frente al arco: pate\u00E1s de un toque y la IA ataja, o al rev\u00E9s.",
   "Una m\u00E1quina desde la banda te la tira y la remat\u00E1s de primera. Atajando, te remata al arco.",
   "Un compa\u00F1ero IA te da el pase y la defin\u00EDs. Atajando, la define de primera el tirador IA.",
   "Arranc\u00E1s con la pelota lejos, la llev\u00E1s y defin\u00EDs contra el arquero que sale a achicar." };
 static final String[][] kickButtonLabels = { { "UN TOQUE", "TIRADOR", "GKEAR" }, { "DE PRIMERA", "M\u00C1QUINA", "GKEAR" },
   { "PASE", "DE PRIMERA", "GKEAR" }, { "LLEVALA", "DEFIN\u00CD", "GKEAR" } };

 static final double[] scoreThresholds = { 0.0, 500.0, 750.0, 1000.0 };
 static final String[] kickTags = { "quieta", "maquina", "pase", "mano" };

 static final Color[] playColors = { new Color(0x00BF63), new Color(0x1DD67A), new Color(0x00A456) };

 final UiPainter hud;
 final HomeScreen assets;
 SoundEngine listener;
 private final Random random;

 Mode phase = Mode.ELEGIR;
 int difficulty = 1;
 int pendingDifficulty = 1;
 boolean playerShoots = true;
 int pendingKickKind = 1;
 int kickKind;
 Player activePlayer2;
 double circleX;
 double circleY;
 double arrowX;
 double arrowY;
 double farX;
 int pendingStops;
 int frames;
 boolean autoPlay2;
 int helperTouches;
 int outsideCount;
 int saveCount;
 int missCount;
 boolean defended;
 boolean ballStolen;
 boolean ballOut;
 String playerName = "Vos";
 String opponentName = "";
 boolean autoKeep;
 int focusedOption = -1;
 Match match;
 Player shooterPlayer;
 Player keeperPlayer;
 Player helperPlayer;
 double viewOffset;
 private double viewTarget;
 int shotsTaken;
 int goals;
 int saves;
 int misses;
 int completed;
 int streak;
 boolean findMin;
 private final Map<String, Integer> bestScores = new HashMap<String, Integer>();
 ScoreClient session;
 boolean autoPlay;
 boolean paused;
 int menuSelection;
 int speedSetting = 1;
 private int elapsedTicks;
 private int selectedIndex = -1;
 private int hoveredIndex = -1;
 private int hitCount2;
 private boolean hadBallTouch;
 Outcome outcome;
 private double ballStartX;
 private double ballStartY;
 private boolean passLeft;
 int dragFrames;
 boolean showHelp;
 boolean showStats;
 private int menuTimer;
 int restarts;
 int stage;
 int touches;
 double aimCenter = 550.0;
 double goalLeft = -70.0;
 double goalBottom = 70.0;
 private double direction = 1.0;
 private final double[][] trail = new double[64][4];
 private int trailIndex;
 double elapsed;
 private double aimY;
 private int iaKickTicks;
 private final boolean[] flags = new boolean[8];
 final AiController aiController = new AiController(this);
 boolean typingName;
 StringBuilder nameInput;
 String message;
 long messageTime;
 double messageAlpha;
 private int snapshotCursor;
 // Ring buffer of the last 16 serialized world states, keyed by frame number.
 private final byte[][] frameCache = new byte[16][];
 /**
  * The stored frame number tells whether a slot still holds the wanted frame or was overwritten 16
  * frames later.
  */
 private final long[] frameCacheKey = new long[16];
 private long frameCounter;
 Match replayMatch;
 double replayTime;
 int circuitLevel = 1;
 CircuitMap layout = CircuitMap.create(1);
 final List<Player> players = new ArrayList<Player>();
 int checkpointIndex;
 int penaltySeconds;
 int attempts;
 int bonusCount;
 int points;
 int selectedPlayer = -1;
 int ballCount;
 int activeRunner;
 int ballsScored;
 int cycleCount;
 int activeBall = -1;
 final int[] ballStatus = new int[14];
 private int aiFrames;
 private int recoveryFrames;
 private int cooldown;
 private boolean checkGoalkeeper;
 boolean checkOutside;
 int aiLevel;
 int lastScore;
 private double aiSkill;
 private int drawCount;
 final BitSet spriteVisibility = new BitSet();
 private String lastKey;
 int shotCount;
 private int bounceFrames;
 boolean replaying;
 int replayFrame;
 private double hoverScale;
 private double hoverTarget;
 double bestTime = -1.0;
 double lastTime = -1.0;
 private final Map<String, Double> bestTimes = new HashMap<String, Double>();
 String circuitName;
 int circuitGoals;
 int circuitShots;
 int circuitStation;
 boolean circuitStarted;
 boolean circuitFinished;
 private boolean circuitSaved;
 int circuitRound = 1;
 Routine.Lineup shooterLineup;
 boolean playActive;
 boolean playOver;
 int playScore;
 int playRecord;
 double playTime;
 int playFrames;
 private boolean dragging;
 private boolean dragMoved;
 private double dragStart;
 private int dragX;
 private int dragY;
 private long pressTime;
 volatile boolean buyRequested;
 int[] unlocked;
 boolean shopOpen;
 boolean shopBusy;
 int shopIndex;
 int shopPage = 1;
 int coins;
 long coinsTime;
 volatile int buyingCircuit;
 volatile String statusText;
 volatile long statusTime;
 double iaSpeed;
 int iaLevel;
 private boolean iaRunning;
 private boolean iaPaused;
 private double iaTimer;
 volatile boolean iaRequested;
 double fadeAlpha;
 int fadeFrames;
 private boolean confirmOpen;
 private boolean confirmHover;
 private double confirmScale;
 private int buyingIndex = -1;
 private int confirmIndex = -1;
 private long lastTick;
 volatile boolean refreshRequested;

 TrainingScreen(UiPainter painter, HomeScreen customization, long randomSeed) {
  hud = painter;
  assets = customization;
  // A seed of 0 gives an unseeded generator, and any other seed makes plays repeatable.
  random = randomSeed == 0 ? new Random() : new Random(randomSeed);
 }

 private void setupKick(Body ball, Body keeper, double oy) {
  boolean shooterActs = phase == Mode.TIRADOR;
  double side = random.nextBoolean() ? 1.0 : -1.0;
  switch (kickKind) {
   case 1:
    if (shooterActs) {
     circleX = aimCenter - direction * (random.nextDouble() * 80.0 + 190.0);
     circleY = oy + (random.nextDouble() * 2.0 - 1.0) * 80.0;
     arrowX = circleX - direction * (random.nextDouble() * 110.0 + 40.0);
     arrowY = oy + side * 215.0;
     keeper.x = circleX - direction * 60.0;
     keeper.y = circleY - side * 30.0;
    } else {
     arrowX = aimCenter - direction * (random.nextDouble() * 80.0 + 260.0);
     arrowY = oy + (random.nextDouble() * 2.0 - 1.0) * 140.0;
     keeper.x = aimCenter - direction * 540.0;
     keeper.y = oy - side * 210.0;
    }
    double tx = shooterActs ? circleX : aimCenter;
    double ty = shooterActs ? circleY : aimY;
    double adx = tx - arrowX;
    double ady = ty - arrowY;
    double ad = Math.hypot(adx, ady);
    // The ball sits 72 from the machine, toward the target. ad is never zero because the target
    // lies at least 135 to the side or 260 ahead.
    ball.x = arrowX + adx / ad * 72.0;
    ball.y = arrowY + ady / ad * 72.0;
    // Countdown in frames before the machine shoots: 70 to 109.
    pendingStops = random.nextInt(40) + 70;
    break;
   case 2:
    circleX = aimCenter - direction * (random.nextDouble() * 70.0 + 170.0);
    circleY = oy + (random.nextDouble() * 2.0 - 1.0) * 70.0;
    double passX = aimCenter - direction * (random.nextDouble() * 80.0 + 300.0);
    arrowX = passX;
    double passY = oy + side * 175.0;
    arrowY = passY;
    ball.x = passX;
    ball.y = passY;
    Player passer = activePlayer2;
    if (passer != null && passer.body != null) {
     double ddx = circleX - passX;
     double ddy = circleY - passY;
     double dd = Math.hypot(ddx, ddy);
     passer.body.x = ball.x - ddx / dd * 55.0;
     passer.body.y = ball.y - ddy / dd * 55.0;
     passer.body.vy = 0.0;
     passer.body.vx = 0.0;
    }
    keeper.x = circleX - direction * (shooterActs ? 75.0 : 40.0);
    keeper.y = circleY - side * (shooterActs ? 55.0 : 20.0);
    pendingStops = random.nextInt(40) + 50;
    break;
   case 3:
    ball.x = aimCenter - direction * (random.nextDouble() * 50.0 + 330.0);
    ball.y = oy + (random.nextDouble() * 2.0 - 1.0) * 60.0;
    keeper.x = ball.x - direction * 24.0;
    keeper.y = ball.y;
    // difficulty must be 0 to 2, since it indexes arcRadii.
    farX = aimCenter - direction * (arcRadii[difficulty] + random.nextDouble() * 60.0);
    break;
  }
  // Every kind, including the still ball with no case, starts at rest, and its start point is the
  // reference for detecting the first move.
  ball.vy = 0.0;
  ball.vx = 0.0;
  keeper.vy = 0.0;
  keeper.vx = 0.0;
  ballStartX = ball.x;
  ballStartY = ball.y;
 }

 private void launchBall() {
  // After the launch this only counts frames of the ball's flight.
  if (autoPlay2) {
   frames++;
   return;
  }
  // Only the machine kick is launched here, once its countdown reaches zero.
  if (kickKind == 1 && --pendingStops <= 0) {
   Body ball = match.getBall();
   boolean shooterActs = phase == Mode.TIRADOR;
   double targetX = shooterActs ? circleX : aimCenter + direction * 6.0;
   double targetY = shooterActs ? circleY : aimY;
   double ddx = targetX - ball.x;
   double ddy = targetY - ball.y;
   double dd = Math.hypot(ddx, ddy);
   double pace;
   if (shooterActs) {
    // start speed at which the decaying ball covers the distance in 40 to 55 frames
    pace = dd * (1.0 - ball.bounce) / (1.0 - Math.pow(ball.bounce, random.nextInt(16) + 40));
   } else {
    // Shot toward the goal as keeper: base speed for the difficulty plus up to 1, e.g. 7.2 to 8.2
    // on normal.
    pace = difficultyTimes[difficulty] + random.nextDouble();
   }
   ball.vx = ddx / dd * pace;
   ball.vy = ddy / dd * pace;
   autoPlay2 = true;
   helperTouches++;
   ballStartX = ball.x;
   ballStartY = ball.y;
   if (!shooterActs) {
    // Marks the machine's shot as already taken, so the keeper's checks apply from this frame on.
    selectedIndex = 0;
   }
   if (listener != null) {
    listener.playEffect(2);
   }
  }
 }

 private byte[] serializeWorld() {
  BinaryWriter out = new BinaryWriter(1024);
  match.write(out);
  for (Player player : match.players) {
   player.writeTo(out, match.world.name);
  }
  return out.toByteArray();
 }

 private void storeSnapshot() {
  int slot = (int) (frameCounter % 16);
  frameCache[slot] = serializeWorld();
  frameCacheKey[slot] = frameCounter;
 }

 private Match restoreWorld(byte[] data) {
  ByteReader in = new ByteReader(data);
  // Players must be read back in the same order and count as writeTo wrote them. The count is
  // taken from the live match.
  Match world = Match.read(in, match.court);
  world.timeLimit = 0;
  world.goalLimit = 0;
  // The limits are cleared so a restored state never ends on time or goals. These tuning values
  // come from the live match, not the snapshot.
  world.kickCooldown = match.kickCooldown;
  world.fatigueCost = match.fatigueCost;
  world.staminaRecovery = match.staminaRecovery;
  for (int i = 0; i < match.players.size(); i++) {
   world.players.add(Player.readFrom(in, world.world.name));
  }
  return world;
 }

 private void tick2() {
  if (phase != Mode.CIRCUITO) {
   elapsedTicks++;
   if (outcome != null) {
    // A finished result stays on screen for 84 frames (about 1.4 s) before the next play is set
    // up.
    if (++hitCount2 >= shotTimeoutFrames) {
     resetPlay();
    }
   } else {
    Body ball = match.getBall();
    Player goalie = keeper();
    launchBall();
    if (hadBallTouch) {
     // selectedIndex stays -1 until the shot is taken and then counts the frames since, so a touch
     // before the shot is scored as a miss.
     if (selectedIndex >= 0) {
      endKick(Outcome.GOL);
      return;
     }
     ballOut = true;
     missCount++;
     endKick(Outcome.AFUERA);
     return;
    }
    double gx = ball.x - goalie.body.x;
    double gy = ball.y - goalie.body.y;
    double catchR = ball.radius + goalie.body.radius + 1.5;
    // hoveredIndex likewise stays -1 until the keeper first touches the shot, then counts frames.
    if (selectedIndex >= 0 && hoveredIndex < 0 && gx * gx + gy * gy <= catchR * catchR) {
     hoveredIndex = 0;
    }
    // Before the shot, the keeper touching the ball counts as a steal, except with the still ball
    // (kind 0) and with the machine kick while the player keeps goal.
    if (selectedIndex < 0 && kickKind != 0 && !(kickKind == 1 && !(phase == Mode.TIRADOR)) && gx * gx + gy * gy <= catchR * catchR) {
     ballStolen = true;
     saveCount++;
     endKick(Outcome.ATAJADA);
     return;
    }
    // 900 frames, which is 15 s at 60 fps.
    if (selectedIndex < 0 && elapsedTicks > 15 * 60) {
     endKick(phase == Mode.TIRADOR ? Outcome.TIEMPO : Outcome.AFUERA);
     return;
    }
    if (selectedIndex < 0 && autoPlay2 && (kickKind == 2 || (kickKind == 1 && phase == Mode.TIRADOR))) {
     Player shooter = shooter();
     double bvx = ball.vx;
     double bvy = ball.vy;
     double speed2 = bvx * bvx + bvy * bvy;
     double heldDist = Math.hypot(ball.x - shooter.body.x, ball.y - shooter.body.y);
     // The pass counts as lost if it strays more than 248 from the goal's mid line, crosses the
     // goal line, or ends up more than 280 from the receiving point.
     boolean outKick = Math.abs(ball.y - (goalBottom + goalLeft) / 2.0) > 248.0 || direction * (ball.x - aimCenter) > 0.0
                        || Math.hypot(ball.x - circleX, ball.y - circleY) > 280.0;
     // The ball counts as stalled only if it is almost stopped after 30 frames while the shooter
     // is more than 80 away. A ball at the shooter's feet is still in play.
     boolean stalled = frames > 30 && speed2 < 0.05 && heldDist > 80.0;
     // 360 frames, which is 6 s at 60 fps.
     boolean expired = frames > 6 * 60;
     if (outKick || stalled || expired) {
      defended = true;
      outsideCount++;
      endKick(Outcome.AFUERA);
      return;
     }
    }
    if (selectedIndex < 0) {
     if (Math.abs(ball.x - ballStartX) > 0.01 || Math.abs(ball.y - ballStartY) > 0.01
                            || ball.vx * ball.vx + ball.vy * ball.vy > 1.0E-6) {
      if (phase == Mode.TIRADOR && kickKind != 3) {
       Player shooter = shooter();
       double hx = ball.x - shooter.body.x;
       double hy = ball.y - shooter.body.y;
       double holdR = ball.radius + shooter.body.radius + 1.5;
       // dragFrames is not reset here, so more than 18 frames of contact in total before the shot
       // end the attempt as a drag.
       if (hx * hx + hy * hy <= holdR * holdR && ++dragFrames > 18) {
        endKick(Outcome.ARRASTRE);
        return;
       }
      } else {
       // Outside the shooter's own kicks, each move of the ball advances the stage and becomes the
       // new rest point.
       stage++;
       ballStartX = ball.x;
       ballStartY = ball.y;
      }
     }
     // For example, the still ball allows 540 frames (9 s) and the other kinds allow 720 frames
     // (12 s), counted from elapsedTicks.
     if (phase == Mode.TIRADOR && elapsedTicks > (kickKind == 0 ? 0 : 180) + SHOT_TIME_LIMIT) {
      endKick(Outcome.TIEMPO);
      return;
     }
    } else {
     selectedIndex++;
     if (phase == Mode.TIRADOR && hoveredIndex < 0) {
      Player shooter = shooter();
      double bx = ball.x - shooter.body.x;
      double by = ball.y - shooter.body.y;
      double hitReach = ball.radius + shooter.body.radius + 0.5;
      if (bx * bx + by * by <= hitReach * hitReach) {
       // A second touch only counts once the ball has left the shooter's reach. The 0.5 margin is
       // tighter than the 1.5 used for holding, so rubbing contact at release is not a double
       // touch.
       if (passLeft) {
        endKick(Outcome.DOBLE);
        return;
       }
      } else {
       passLeft = true;
      }
     }
     if (hoveredIndex >= 0) {
      hoveredIndex++;
     }
     double bvx = ball.vx;
     double bvy = ball.vy;
     double speed2 = bvx * bvx + bvy * bvy;
     boolean backward = direction * bvx < -0.35;
     boolean atEnd = direction * (aimCenter - ball.x) < ball.radius + 3.0;
     if (hoveredIndex < 0 && atEnd && (ball.y < goalLeft || ball.y > goalBottom)) {
      endKick(Outcome.AFUERA);
      return;
     }
     if (hoveredIndex >= 0) {
      // After keeper contact, the shot counts as saved if the ball rolls back after 6 frames,
      // slows down after 20, or after 150 frames regardless.
      if (backward && hoveredIndex > 6 || speed2 < 0.2 && hoveredIndex > 20 || hoveredIndex > 150) {
       endKick(Outcome.ATAJADA);
       return;
      }
     } else if (speed2 < 0.1 && selectedIndex > 30 || backward && selectedIndex > 20 || selectedIndex > 300) {
      endKick(Outcome.AFUERA);
      return;
     }
    }
   }
   return;
  }
  update();
 }

 private void endKick(Outcome result) {
  if (phase == Mode.CIRCUITO) {
   recordResult(result);
   return;
  }
  outcome = result;
  hitCount2 = 0;
  completed++;
  shotsTaken++;
  if (result == Outcome.GOL) {
   goals++;
  } else if (result == Outcome.ATAJADA) {
   saves++;
  } else {
   misses++;
  }
  boolean shooterActs = phase == Mode.TIRADOR;
  boolean success = shooterActs ? result == Outcome.GOL : result == Outcome.ATAJADA;
  // as keeper, only a conceded goal breaks the streak
  boolean failed = shooterActs || result == Outcome.GOL;
  findMin = false;
  if (success) {
   streak++;
   // findMin is set only when the streak beats the stored best, and the score is reported only
   // then.
   if (streak > bestScore()) {
    findMin = true;
    bestScores.put(sessionKey(), streak);
    if (session != null && (!autoKeep || autoPlay)) {
     session.recordTrainingScore(finishStation(phase), difficulty, streak);
    }
   }
  } else if (failed) {
   streak = 0;
  }
 }

 private boolean wasGoal() {
  if (outcome == null) {
   return false;
  }
  if (phase == Mode.CIRCUITO || phase == Mode.JUGADA) {
   return outcome == Outcome.GOL;
  }
  // In keeper phases this is true for every outcome except GOL, so a save, a miss or a timeout all
  // return true.
  return phase == Mode.TIRADOR ? outcome == Outcome.GOL : outcome != Outcome.GOL;
 }

}
