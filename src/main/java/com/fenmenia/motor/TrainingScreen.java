/*
 * Runs the training menus and the per-frame logic of each training mode. tick(keys), called once
 * per frame, sets each player's input from the person's keys or from the planners planDefense,
 * planKick, defend and guard. It then advances the Match, stores the ball in a 64-sample trail and
 * judges the attempt in tick2 (shots), update (circuits) or the no-argument tick (plays).
 * enterPhase and startMatch build the Match with a listener whose goal and kick callbacks set the
 * flags those judges read. renderMenu, drawScreen and paintScene draw the menu, the overlay and
 * the world guides.
 */
package com.fenmenia.motor;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Pantalla de ENTRENAMIENTO: minijuegos TIRADOR, ARQUERO, CIRCUITO, JUGADA e IA.
 */
final class TrainingScreen {

 /**
  * Which screen state the trainer is in. In ELEGIR, isActive returns false and tick does nothing.
  * IA hands every frame to aiController, and each of the other modes picks its own judge in tick.
  */
 enum Mode {
  ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA
 }

 /**
  * How an attempt ended. It stays null while the attempt runs, and each judge stops evaluating
  * once it is set. Shots use the first six values; circuits use GOL, ATAJADA, TIEMPO and FALTA.
  * Plays take whatever currentPlay.checkOutcome returns, and CORTADA is counted only in botGoals,
  * never as a shot.
  */
 enum Outcome {
  GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA, ROBADA, PERDIDA, CORTADA
 }

 /** Acción pedida desde los botones de la pantalla. */
 enum Action {
  /**
   * renderMenu and drawScreen return NADA when nothing was chosen in the frame; the caller acts on
   * the other values.
   */
  NADA, VOLVER, TIRADOR, ARQUERO, CIRCUITO, SIGUIENTE, JUGAR, MIRAR, IA
 }

 /**
  * Indexed 0 to 2 by difficulty, circuitDifficulty and playDifficulty. The lowercase forms also
  * end up in hitbox ids such as "entrenamiento:normal".
  */
 static final String[] difficultyNames = { "F\u00C1CIL", "NORMAL", "DIF\u00CDCIL" };

 /**
  * Read delay of the keeper in planDefense, by difficulty: a larger value reads an older trail
  * sample, so FÁCIL (16) reacts much later than DIFÍCIL (3).
  */
 private static final int[] difficultyLimits = { 16, 9, 3 };

 /**
  * Half-width of the random aimOffset added to the keeper's predicted stop point; on NORMAL the
  * offset falls in [-11, 11).
  */
 private static final double[] AIM_SPREAD = { 24.0, 11.0, 4.0 };

 /**
  * Indexed by currentDifficulty in planDefense. Added to the keeper radius, it sets how far the
  * keeper stands out from the goal centre, and twice that sum caps the mano a mano rush.
  */
 private static final double[] difficultySpeeds = { 10.0, 26.0, 40.0 };

 /**
  * Fraction of the goal's half-height at which the AI aims, picked in resetPlay. With posts at -70
  * and 70, NORMAL aims 0.68 × 70 = 47.6 from the centre before jitter.
  */
 private static final double[] AIM_SCALE = { 0.35, 0.68, 0.9 };

 /**
  * Largest random shift, either way, that resetPlay adds to that aim height.
  */
 private static final double[] AIM_JITTER = { 20.0, 10.0, 4.0 };

 /**
  * Chance per attempt that the AI shooter will feint (deflectable). Only the last entry is
  * nonzero, and resetPlay uses that entry whenever the phase is TIRADOR.
  */
 private static final double[] MISS_CHANCES = { 0.0, 0.0, 0.5 };

 /**
  * One frame at 60 per second. extrapolate divides milliseconds by it to get whole steps, and tick
  * passes it to aiController.update truncated to 16.
  */
 static final double frameMillis = 16.666666666666668;

 /**
  * Frames a shot result stays up before tick2 calls resetPlay. The result banner in drawScreen
  * fades to nothing at 1.4 s, which is also 84 frames.
  */
 private static final int shotTimeoutFrames = 84;

 /**
  * Frames the TIRADOR has to shoot. tick2 adds 180 for every kick kind but 0, so the still ball
  * allows 540 frames (9 s) and the other kinds 720 (12 s).
  */
 private static final int SHOT_TIME_LIMIT = 540;

 static final int GOAL_WIDTH = 18;

 static final int MENU_TRAINING = 0;
 static final int MODE_MACHINE = 1;
 static final int MENU_PASS = 2;
 static final int MANO_A_MANO_MODE = 3;

 /**
  * Shot type names indexed by kickKind: 0 still ball, 1 machine, 2 pass, 3 mano a mano, in the
  * same order as kickDescriptions.
  */
 static final String[] modeNames = { "PELOTA QUIETA", "M\u00C1QUINA", "PASE", "MANO A MANO" };
 /**
  * Suffixes for score keys and store items by kick kind. Kind 0 has none, so phaseKey gives plain
  * "tirador" or "arquero" for it.
  */
 static final String[] kickKeys = { "", "maquina", "pase", "mano" };

 /**
  * Pace of the machine's shot when the AI shoots in kind 1. launchBall adds a random [0, 1), so on
  * NORMAL the shot leaves at 7.2 up to 8.2.
  */
 static final double[] difficultyTimes = { 6.2, 7.2, 8.2 };

 private static final int hitRadius = 16;

 static final int MATCH_DURATION_SECONDS = 3600;

 static final int FIELD_MARGIN = 140;

 static final double defaultScale = 1.0;

 static final int GOAL_LINE_Y = 110;

 static final int DEFENDER_COUNT = 10;

 static final double TRAVEL_DISTANCE = 72.0;

 /**
  * Largest push per axis that guard passes to shotTo for the circuit defenders, chosen by
  * circuitDifficulty.
  */
 static final double[] speedFactors = { 0.9, 1.2, 1.5 };

 private static final BasicStroke THIN_STROKE = new BasicStroke(3f);
 private static final BasicStroke thickStroke = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
 private static final BasicStroke THICKER_STROKE = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
 private static final BasicStroke DASHED_STROKE = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
   new float[] { 14f, 12f }, 0f);
 private static final BasicStroke DOTTED_STROKE = new BasicStroke(2.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
   new float[] { 10f, 8f }, 0f);
 private static final BasicStroke BOLD_STROKE = new BasicStroke(1.4f);
 private static final BasicStroke THINNER_STROKE = new BasicStroke(2.0F);

 /**
  * Cached launcher picture. loadLauncherImage fills it on first use, and it stays null when the
  * resource is missing or cannot be read.
  */
 private static BufferedImage launcherImage;
 /**
  * Set before the first load attempt, so a failed load is not retried on later frames.
  */
 private static boolean launcherImageLoaded;

 static final int buttonHeight = 110;
 static final int crossbarY = 50;

 /**
  * Distance short of the goal centre, plus a random 0 to 60, at which the mano a mano AI stops
  * carrying the ball and shoots (farX in setupKick), by difficulty.
  */
 static final double[] arcRadii = { 150.0, 120.0, 90.0 };

 /**
  * Push strength for the AI's dribble toward goal in aimAt, by difficulty.
  */
 static final double[] aimSpeeds = { 2.1, 2.4, 2.7 };

 static final Color textColor = Color.WHITE;
 static final Color labelColor = new Color(0xB7C0D6);
 static final Color accentColor = new Color(0xFFE77C);
 static final Color highlightColor = new Color(0x0B1A33);
 static final Color bestTimeColor = new Color(0x00BF63);
 static final Color missColor = new Color(0xFF6B6B);
 static final Color HIGHLIGHT_COLOR = new Color(0x38B6FF);
 static final Color[] colorsBlue = { new Color(0x1C5BD6), new Color(0x2A6DF0), new Color(0x164AB0) };
 static final Color[] buyColors = { new Color(0xF5E23A), new Color(0xFFF15C), new Color(0xE0CE22) };
 static final Color[] topColors = { new Color(10, 22, 52, 205), new Color(16, 34, 76, 225), new Color(20, 44, 90, 235) };
 static final Color[] colorsWhites = { Color.WHITE, Color.WHITE, new Color(0xE2E8F5) };
 static final Color colorOverlay = new Color(9, 20, 46, 230);
 static final Color colorGlass = new Color(255, 255, 255, 38);
 private static final Color silverColor = new Color(0xC9D2E3);
 private static final Color bronzeColor = new Color(0xD99A5B);
 static final Color[] confirmColors = { new Color(0xE0533D), new Color(0xF0654E), new Color(0xC94530) };
 static final Color calloutColor = new Color(255, 214, 10);

 /**
  * Card texts of the shot types, in kickKind order.
  */
 static final String[] kickDescriptions = {
   "La pelota quieta frente al arco: pate\u00E1s de un toque y la IA ataja, o al rev\u00E9s.",
   "Una m\u00E1quina desde la banda te la tira y la remat\u00E1s de primera. Atajando, te remata al arco.",
   "Un compa\u00F1ero IA te da el pase y la defin\u00EDs. Atajando, la define de primera el tirador IA.",
   "Arranc\u00E1s con la pelota lejos, la llev\u00E1s y defin\u00EDs contra el arquero que sale a achicar." };
 /**
  * Chip labels drawn on the centred shot card, one row per kick kind; drawShotCard stops at the
  * first chip that would overflow the card.
  */
 static final String[][] kickButtonLabels = { { "UN TOQUE", "TIRADOR", "GKEAR" }, { "DE PRIMERA", "M\u00C1QUINA", "GKEAR" },
   { "PASE", "DE PRIMERA", "GKEAR" }, { "LLEVALA", "DEFIN\u00CD", "GKEAR" } };

 /**
  * Fallback price per kick kind when the session has no store item. Index 0 is 0, so
  * shopPriceLabel shows GRATIS for the still ball.
  */
 static final double[] scoreThresholds = { 0.0, 500.0, 750.0, 1000.0 };
 /**
  * Hitbox tags for the shot type cards and dots, in kickKind order.
  */
 static final String[] kickTags = { "quieta", "maquina", "pase", "mano" };

 static final Color[] playColors = { new Color(0x00BF63), new Color(0x1DD67A), new Color(0x00A456) };

 /**
  * Painter used for fonts, buttons, hitboxes, tooltips and the pointer state that the menus and
  * overlays read every frame.
  */
 final UiPainter hud;
 final HomeScreen assets;
 /**
  * Sound sink; each call site checks it for null, so the trainer runs silent without one.
  */
 SoundEngine listener;
 /**
  * Source of all placements, aims and waits in the training modes.
  */
 private final Random random;

 Mode phase = Mode.ELEGIR;
 /**
  * Difficulty for shots. Circuits and plays keep their own values, and currentDifficulty picks
  * among the three by phase.
  */
 int difficulty = 1;
 int circuitDifficulty = 1;
 /**
  * When false, the menu shows a placeholder card in place of the circuits entry.
  */
 boolean circuitsAvailable = true;
 int playDifficulty = 1;
 /**
  * Shot type in play, 0 to 3 in modeNames order. While the shot types menu is drawn, it is
  * overwritten every frame from the carousel.
  */
 int kickKind;
 /**
  * The teammate who passes in kind 2, built by enterPhase; null in every other setup.
  */
 Player activePlayer;
 /**
  * Spot where the ball should be struck in kinds 1 and 2, set by setupKick and drawn as the
  * "REMATÁ ACÁ" ring.
  */
 double circleX;
 double circleY;
 /**
  * Position of the machine in kind 1, or of the pass's start in kind 2; the launcher is drawn
  * here.
  */
 double arrowX;
 double arrowY;
 /**
  * x where the mano a mano AI stops dribbling and turns to shoot.
  */
 double farX;
 /**
  * Frames left before the machine fires (launchBall) or the passer starts moving (defend).
  */
 int pendingStops;
 /**
  * Frames since the feed went out. launchBall counts it once feedLaunched is set, and tick2 uses
  * it to end a feed nobody strikes.
  */
 int frames;
 /**
  * True once the machine fired or the passer kicked; resetPlay clears it for the next attempt.
  */
 boolean feedLaunched;
 /**
  * Counters of feeds sent, lost passes, pre-shot saves and balls that went in without a shot;
  * enterPhase zeroes them.
  */
 int helperTouches;
 int outsideCount;
 int saveCount;
 int missCount;
 /**
  * Set by tick2 when a feed was lost, so getStatusMessage shows the lost-pass text.
  */
 boolean defended;
 boolean ballStolen;
 /**
  * Set when a goal came before any shot, so getStatusMessage asks for a real kick.
  */
 boolean ballOut;
 /**
  * Name of the person's player; null or empty falls back to "Vos".
  */
 String playerLabel = "Vos";
 String playerAlias = "";
 /**
  * When true, the person's player is driven by the planners instead of keys, and records are
  * submitted only if autoPlay is also set.
  */
 boolean autoKeep;
 int focusedOption = -1;
 /**
  * Live match of the current phase; null in the menu before any phase and after leaving IA mode.
  */
 Match match;
 Player goalkeeper;
 Player shooter;
 /**
  * First circuit guard, or null when the circuit has none or the phase is not a circuit.
  */
 Player defender;
 double viewOffset;
 private double viewTarget;
 /**
  * Attempt tallies shown by the overlays; enterPhase and startMatch zero them.
  */
 int shotsTaken;
 int goals;
 int saves;
 int misses;
 int actionsTaken;
 /**
  * Consecutive successes in the current phase; endKick and recordEvent raise it and reset it on a
  * failure.
  */
 int streak;
 boolean newRecord;
 /**
  * Local best streaks keyed like sessionKey, for example "tirador-pase-1"; bestScore takes the
  * larger of this and the session's value.
  */
 private final Map<String, Integer> bestScores = new HashMap<String, Integer>();
 /**
  * Optional online session. Its users check it for null, and purchases and boards also check
  * online and disabled.
  */
 NanduWebClient session;
 boolean autoPlay;
 /**
  * When set, renderMenu shows the shot leaderboard for kickKind.
  */
 boolean finished;
 /**
  * Role tab of that leaderboard: 0 shooter, 1 keeper.
  */
 int menuSelection;
 /**
  * Difficulty tab of the leaderboards, 0 to 2.
  */
 int level = 1;
 /**
  * Frames since the attempt started; tick2 compares it with the pre-shot time limits.
  */
 private int elapsedTicks;
 /**
  * -1 until the shooter kicks; from then on tick2 raises it each frame, so it counts frames since
  * the shot.
  */
 private int selectedIndex = -1;
 /**
  * -1 until the ball touches the keeper after the shot (or in a circuit); then it counts frames
  * since that contact and decides saves in tick2 and update.
  */
 private int hoveredIndex = -1;
 /**
  * Frames since the outcome was set; each judge starts the next attempt when it reaches its limit.
  */
 private int resultFrames;
 /**
  * Set by the onGoal listener; the judge reads it on its next pass to turn the goal into a result.
  */
 private boolean hadBallTouch;
 Outcome outcome;
 /**
  * Where the ball was last seen at rest, used to tell whether it has moved.
  */
 private double ballStartX;
 private double ballStartY;
 /**
  * True once the ball left the shooter's reach after the kick; touching it again after that is a
  * double touch.
  */
 private boolean passLeft;
 /**
  * Frames the TIRADOR has stayed in contact with a moving ball before shooting; more than 18 ends
  * the attempt as ARRASTRE.
  */
 int dragFrames;
 /**
  * Drawn by resetPlay from MISS_CHANCES; when true, planKick feints once during the attempt.
  */
 boolean deflectable;
 /**
  * True from the feint on until resetPlay; feintFrames counts the 16 frames the AI spends backing
  * off.
  */
 boolean feinting;
 private int feintFrames;
 /**
  * Feints made since the phase began.
  */
 int feints;
 /**
  * Times the ball was seen moving before the shot outside the TIRADOR carry check.
  */
 int stage;
 /**
  * +1 when the feint leaves the aim at or beyond the goal centre's larger y side, -1 otherwise.
  */
 int feintSide;
 /** Veces que la pelota se movió mientras la IA amagaba (los 16 cuadros que se echa atrás). */
 int feintBallMoves;
 /**
  * x of the target goal's centre; enterPhase and startMatch overwrite it from the stadium.
  */
 double aimCenter = 550.0;
 /**
  * Smaller and larger y of the target goal's opening, despite the names; enterPhase takes the min
  * and max of the goal bounds.
  */
 double goalLeft = -70.0;
 double goalBottom = 70.0;
 /**
  * +1 means attacking toward larger x; positions are computed as aimCenter minus direction times a
  * distance.
  */
 private double direction = 1.0;
 /**
  * Ring of the last 64 ball samples (x, y, vx, vy), written by tick after each match step and read
  * late by planDefense.
  */
 private final double[][] trail = new double[64][4];
 private int trailIndex;
 /**
  * Random error added to the keeper's predicted stop y in planDefense; drawn again at each reset.
  */
 double aimOffset;
 /**
  * y the AI shooter aims at; a feint mirrors it across the goal centre.
  */
 private double aimY;
 /**
  * Frames the AI waits before moving to shoot, 30 to 69, set in resetPlay.
  */
 private int iaKickTicks;
 /**
  * Kick toggle state per controlled player, indexed by the mask argument of toggleFlag and
  * clearFlag: 0 the person's player, 1 the AI shooter or keeper, 2 the passer, 3 upward the
  * circuit guards.
  */
 private final boolean[] flags = new boolean[8];
 final AiController aiController = new AiController(this);
 /**
  * When set, renderMenu shows the AI controller's selector instead of the training menu.
  */
 boolean aiLearningMode;
 /**
  * Text being typed, or null when not typing; drawScreen shows it with a blinking cursor in place
  * of the notice.
  */
 StringBuilder log;
 /**
  * A notice set by showNotice and shown until messageUntil, 4 seconds later.
  */
 String message;
 long messageUntil;
 /**
  * Extrapolation in milliseconds from setExtrapolation: positive draws ahead of the match,
  * negative draws stored past frames.
  */
 double aiming;
 private int snapshotCursor;
 // Ring buffer of the last 16 serialized world states, keyed by frame number.
 private final byte[][] frameCache = new byte[16][];
 /**
  * Frame number held by each cache slot, so extrapolate can tell whether a slot still holds the
  * frame it wants.
  */
 private final long[] frameCacheKey = new long[16];
 /**
  * Advanced once per extrapolate call while extrapolation is negative.
  */
 private long frameCounter;
 /**
  * Match to draw, built by extrapolate; the live match itself when extrapolation is 0.
  */
 Match replayMatch;
 double replayTime;
 /**
  * Circuit number, 1-based, used by enterPhase to load layout.
  */
 int circuitIndex = 1;
 Stage layout = Stage.byNumber(1);
 /**
  * The circuit guards, one per layout defender and in the same order.
  */
 final List<Player> players = new ArrayList<Player>();
 /**
  * Slalom poles passed so far.
  */
 int checkpointIndex;
 /**
  * Seconds added to the lap time, one per badly taken pole.
  */
 int penaltySeconds;
 /**
  * Doors passed in the lap.
  */
 int attempts;
 /**
  * Shooting stations finished in the lap.
  */
 int bonusCount;
 /**
  * 10 per station ball scored.
  */
 int points;
 /**
  * Station running, or -1; while it is not -1, update only runs updateStation.
  */
 int activeIndex = -1;
 /**
  * Balls in the running station, 3 to 14.
  */
 int stationBalls;
 /**
  * Next queued ball to launch; ballsScored counts hits and cycleCount misses in the station.
  */
 int nextBallSlot;
 int ballsScored;
 int cycleCount;
 /**
  * Slot of the ball in flight, or -1 between launches.
  */
 int activeBall = -1;
 /**
  * Per-slot result of the running station: 0 pending, 1 scored, 2 missed; its 14 slots match the
  * largest stationBalls.
  */
 final int[] ballStatus = new int[14];
 /**
  * Frames since the current station ball was launched.
  */
 private int aiFrames;
 /**
  * Consecutive frames that ball has been nearly still.
  */
 private int recoveryFrames;
 /**
  * Frames to wait before the next station launch.
  */
 private int launchCooldown;
 /**
  * Set by onKick when the person kicks during a station; updateStation consumes it on its next
  * pass.
  */
 boolean blocked;
 /**
  * True when that kick was taken inside the station's zone; a ball that reaches the goal without
  * it counts as missed.
  */
 boolean touched;
 /**
  * Frames left for the "from the zone" warning; update counts it down and drawScoreboard shows it
  * while positive.
  */
 int calloutFrames;
 /**
  * Station balls that went in after a kick from outside the zone.
  */
 int lastScore;
 /**
  * Ball mass and collision mask saved by startStation and restored by finishStation.
  */
 private double savedBallMass;
 private int savedBallMaskBits;
 /**
  * Bits by body index that the station logic sets and clears; resetMatch restores them from
  * layout.stationDiscs.
  */
 final BitSet spriteVisibility = new BitSet();
 /**
  * Banner to show once the current one runs out.
  */
 private String pendingMessage;
 /**
  * Station balls launched since the trainer was built.
  */
 int ballsLaunched;
 /**
  * Side of the ball at the previous slalom pole: -1 below, 1 above, 0 before the first pole so
  * either side counts.
  */
 private int lastSide;
 /**
  * True once the ball first moved in the lap; circuitTicks counts frames from then, except while a
  * station runs.
  */
 boolean clockStarted;
 int circuitTicks;
 private double prevBallX;
 private double prevBallY;
 /**
  * Time of the last completed lap in seconds, penalties included; -1 until one.
  */
 double bestTime = -1.0;
 /**
  * Personal best for the current circuit and difficulty, loaded by enterPhase; -1 when none.
  */
 double lastTime = -1.0;
 /**
  * Best lap per "number-difficulty" key, for example "3-1".
  */
 private final Map<String, Double> bestTimes = new HashMap<String, Double>();
 /**
  * Banner text and the frames it has left; drawScoreboard fades it over those 110 frames.
  */
 String bannerText;
 int bannerFrames;
 /**
  * Banners shown so far.
  */
 int hitCount;
 /**
  * Next step of layout.paths to complete; equal to its length once only the goal remains.
  */
 int currentIndex;
 /**
  * Whether the last kick before the goal came from the shooting zone, as judged by update.
  */
 boolean goalScored;
 /**
  * Set when the goal came from outside the zone, to pick the matching FALTA text.
  */
 boolean fast;
 /**
  * Set by onKick when the person kicks outside a station; update judges the zone on its next pass.
  */
 private boolean checkInside;
 /**
  * Play number, 1-based as Routine.forIndex takes it.
  */
 int playIndex = 1;
 /**
  * Lineup of the running play; null outside JUGADA.
  */
 Routine.Lineup currentPlay;
 /**
  * When set, renderMenu shows the plays carousel.
  */
 boolean playActive;
 /**
  * Watch mode: the bots run the play, the person's player takes no keys, and results leave the
  * streak alone.
  */
 boolean finalJugada;
 /**
  * Play number whose leaderboard is open, or 0.
  */
 int cooldown;
 /**
  * Plays cut short (CORTADA), counted apart from shots.
  */
 int botGoals;
 /**
  * Animated position of the plays carousel in card units; it eases toward hoverShot.
  */
 double selectionPos;
 /**
  * Selected play, 0-based.
  */
 int hoverShot;
 /**
  * Drag state of the plays carousel: a press is in progress, it has moved past the tap threshold,
  * and the position at the press.
  */
 private boolean dragging;
 private boolean dragMoved;
 private double dragStart;
 /**
  * Play being bought, the play armed for a second tap, and when that arming ends.
  */
 private int buyingId;
 private int confirmId;
 private long confirmDeadline;
 /**
  * Request to play or buy the selected play, set from outside the draw loop and handled by
  * drawPlaysMenu.
  */
 volatile boolean buyRequested;
 /**
  * Rectangle of the centred card from layoutBox, read by isHovered.
  */
 int[] hitArea;
 /**
  * When set, renderMenu shows the circuits carousel.
  */
 boolean circuitMode;
 /**
  * When set, renderMenu shows the shot types carousel.
  */
 boolean armed;
 /**
  * Circuit number whose ranking is open, or 0.
  */
 int chainLength;
 /**
  * Difficulty tab of that ranking.
  */
 int multiplier = 1;
 /**
  * Circuit armed for a second purchase tap, and when that arming ends.
  */
 int pendingCircuit;
 long pendingUntil;
 /**
  * Circuit whose purchase is running, or 0; the purchase callback clears it.
  */
 volatile int buyingCircuit;
 /**
  * Toast text and its expiry, set by showToast for 5 seconds.
  */
 volatile String statusText;
 volatile long noteExpiry;
 /**
  * Animated position of the circuits carousel; hoveredCircuit is its 0-based selection.
  */
 double ballPos;
 int hoveredCircuit;
 /**
  * Drag state of the circuits carousel.
  */
 private boolean dragging2;
 private boolean dragMoved2;
 private double dragStart2;
 /**
  * Request to play or buy the selected circuit.
  */
 volatile boolean buyRequested2;
 /**
  * Animated position of the shot types carousel; drawCount is its selection.
  */
 double animatedPosition;
 int drawCount;
 /**
  * Drag state of the shot types carousel.
  */
 private boolean dragging3;
 private boolean dragMoved3;
 private double dragStart3;
 /**
  * Shot type being bought, the one armed for a second tap, and when that arming ends; -1 means
  * none.
  */
 private int buyingIndex = -1;
 private int confirmIndex = -1;
 private long confirmUntil;
 /**
  * Request to play or buy the selected shot type.
  */
 volatile boolean buyRequested3;

 TrainingScreen(UiPainter painter, HomeScreen customization, long randomSeed) {
  hud = painter;
  assets = customization;
  // A seed of 0 gives an unseeded Random; any other seed repeats the same sequence of draws.
  random = randomSeed == 0 ? new Random() : new Random(randomSeed);
 }

 /**
  * Places ball, helper and kicker for kick kinds 1 to 3; kind 0 matches no case and keeps what
  * resetPlay set. The body passed as keeper is the kicking player's body (resetPlay passes
  * shooter().body), and oy is the goal centre's y.
  */
 private void setupKick(Body ball, Body keeper, double oy) {
  boolean shooterActs = phase == Mode.TIRADOR;
  double side = random.nextBoolean() ? 1.0 : -1.0;
  switch (kickKind) {
   // Machine: with the person shooting, the strike spot lies 190 to 270 before the goal, the
   // machine 40 to 150 behind it and 215 to one side, and the kicker 60 behind the spot. With the
   // AI shooting, the machine sits 260 to 340 out and the kicker is sent 540 back.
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
    // The machine's target: the strike spot when the person shoots, else the goal at the aim
    // height.
    double tx = shooterActs ? circleX : aimCenter;
    double ty = shooterActs ? circleY : aimY;
    double adx = tx - arrowX;
    double ady = ty - arrowY;
    double ad = Math.hypot(adx, ady);
    // The ball starts 72 along the line from the machine toward its target: with the target 300
    // across and 400 down (distance 500), it lands 43.2 across and 57.6 down.
    ball.x = arrowX + adx / ad * 72.0;
    ball.y = arrowY + ady / ad * 72.0;
    // The machine fires after 70 to 109 frames.
    pendingStops = random.nextInt(40) + 70;
    break;
   // Pass: the strike spot lies 170 to 240 before the goal and the pass starts 300 to 380 out, 175
   // to one side.
   case 2:
    circleX = aimCenter - direction * (random.nextDouble() * 70.0 + 170.0);
    circleY = oy + (random.nextDouble() * 2.0 - 1.0) * 70.0;
    double passX = aimCenter - direction * (random.nextDouble() * 80.0 + 300.0);
    arrowX = passX;
    double passY = oy + side * 175.0;
    arrowY = passY;
    ball.x = passX;
    ball.y = passY;
    Player passer = activePlayer;
    // The passer stands 55 behind the ball on the line toward the strike spot, at rest, which is
    // where defend walks it before it kicks.
    if (passer != null && passer.body != null) {
     double ddx = circleX - passX;
     double ddy = circleY - passY;
     double dd = Math.hypot(ddx, ddy);
     passer.body.x = ball.x - ddx / dd * 55.0;
     passer.body.y = ball.y - ddy / dd * 55.0;
     passer.body.vy = 0.0;
     passer.body.vx = 0.0;
    }
    // The kicker waits near the strike spot, farther back when the person kicks.
    keeper.x = circleX - direction * (shooterActs ? 75.0 : 40.0);
    keeper.y = circleY - side * (shooterActs ? 55.0 : 20.0);
    // The passer waits 50 to 89 frames before moving.
    pendingStops = random.nextInt(40) + 50;
    break;
   // Mano a mano: the ball starts 330 to 380 out with the kicker 24 behind it. On NORMAL, farX is
   // 120 to 180 short of the goal centre.
   case 3:
    ball.x = aimCenter - direction * (random.nextDouble() * 50.0 + 330.0);
    ball.y = oy + (random.nextDouble() * 2.0 - 1.0) * 60.0;
    keeper.x = ball.x - direction * 24.0;
    keeper.y = ball.y;
    farX = aimCenter - direction * (arcRadii[difficulty] + random.nextDouble() * 60.0);
    break;
  }
  // Everything starts at rest, and the start position is kept so tick2 can tell the first
  // movement.
  ball.vy = 0.0;
  ball.vx = 0.0;
  keeper.vy = 0.0;
  keeper.vx = 0.0;
  ballStartX = ball.x;
  ballStartY = ball.y;
 }

 /**
  * Runs each frame from tick2 until the outcome. After the feed it only counts frames; before it,
  * only kind 1 counts pendingStops down (the && skips the decrement for other kinds), and at zero
  * the machine fires.
  */
 private void launchBall() {
  if (feedLaunched) {
   frames++;
   return;
  }
  if (kickKind == 1 && --pendingStops <= 0) {
   Body ball = match.getBall();
   boolean shooterActs = phase == Mode.TIRADOR;
   // With the AI shooting, the target lies 6 past the goal centre line at aimY, inside the goal.
   double targetX = shooterActs ? circleX : aimCenter + direction * 6.0;
   double targetY = shooterActs ? circleY : aimY;
   double ddx = targetX - ball.x;
   double ddy = targetY - ball.y;
   double dd = Math.hypot(ddx, ddy);
   // Speed falls by the factor bounce each frame, so n frames cover pace × (1 − bounce^n) / (1 −
   // bounce). With bounce 0.99 and n = 40 that factor is about 33.1, so a 331-unit gap needs a
   // start speed near 10.
   double pace;
   if (shooterActs) {
    // start speed at which the decaying ball covers the distance in 40 to 55 frames
    pace = dd * (1.0 - ball.bounce) / (1.0 - Math.pow(ball.bounce, random.nextInt(16) + 40));
   } else {
    // On NORMAL the machine shot leaves at 7.2 to 8.2.
    pace = difficultyTimes[difficulty] + random.nextDouble();
   }
   ball.vx = ddx / dd * pace;
   ball.vy = ddy / dd * pace;
   // Once set, later calls take the first branch and only count frames.
   feedLaunched = true;
   helperTouches++;
   ballStartX = ball.x;
   ballStartY = ball.y;
   // With the AI shooting, the machine's ball is itself the shot, so the post-shot checks of tick2
   // start now.
   if (!shooterActs) {
    selectedIndex = 0;
   }
   if (listener != null) {
    listener.playEffect(2);
   }
  }
 }

 /**
  * Writes the match, then every player followed by its body's index in world.bodies plus one, with
  * 0 for a player without a body; restoreWorld reads the same layout.
  */
 private byte[] serializeWorld() {
  BinaryWriter out = new BinaryWriter(1024);
  match.write(out);
  for (Player player : match.players) {
   player.write(out);
   out.writeVarInt(player.body == null ? 0 : match.world.bodies.indexOf(player.body) + 1);
  }
  return out.toByteArray();
 }

 /**
  * Stores the current world in slot frameCounter mod 16, overwriting the frame 16 steps older, and
  * records which frame the slot holds.
  */
 private void storeSnapshot() {
  int slot = (int) (frameCounter % 16);
  frameCache[slot] = serializeWorld();
  frameCacheKey[slot] = frameCounter;
 }

 /**
  * Builds a separate Match from serialized bytes for drawing; the live match is not changed.
  */
 private Match restoreWorld(byte[] data) {
  ByteReader in = new ByteReader(data);
  // Players must be read back in the same order and count as serializeWorld wrote them. The count is
  // taken from the live match.
  Match world = Match.read(in, match.court);
  // The copy never ends on its own when extrapolate ticks it, and its tuning values come from the
  // live match.
  world.timeLimit = 0;
  world.goalLimit = 0;
  world.kickCooldown = match.kickCooldown;
  world.fatigueCost = match.fatigueCost;
  world.staminaRecovery = match.staminaRecovery;
  for (int i = 0; i < match.players.size(); i++) {
   Player player = Player.read(in);
   int slot = in.readVarInt();
   // A slot of 0 means no body; any other slot points into the restored world's body list.
   player.body = slot == 0 ? null : world.world.bodies.get(slot - 1);
   world.players.add(player);
  }
  return world;
 }

 /**
  * Judges a shot attempt each frame; in CIRCUITO it only calls update. It runs after match.tick,
  * so this frame's contacts and goals are already visible.
  */
 private void tick2() {
  if (phase != Mode.CIRCUITO) {
   elapsedTicks++;
   if (outcome != null) {
    // The result stays for shotTimeoutFrames before the next attempt is set up.
    if (++resultFrames >= shotTimeoutFrames) {
     resetPlay();
    }
   } else {
    Body ball = match.getBall();
    Player goalie = keeper();
    // launchBall runs before the checks so a feed fired this frame is seen by them.
    launchBall();
    // A goal was signalled. It counts only after a shot; a ball that went in without a shot ends
    // as AFUERA with ballOut set.
    if (hadBallTouch) {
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
    // Contact radius: the two radii plus 1.5 of slack.
    double catchR = ball.radius + goalie.body.radius + 1.5;
    // After the shot, the first keeper contact starts the save counter.
    if (selectedIndex >= 0 && hoveredIndex < 0 && gx * gx + gy * gy <= catchR * catchR) {
     hoveredIndex = 0;
    }
    // Before the shot, a keeper touch ends as a save, except with the still ball and when the AI
    // shoots the machine ball.
    if (selectedIndex < 0 && kickKind != 0 && !(kickKind == 1 && !(phase == Mode.TIRADOR)) && gx * gx + gy * gy <= catchR * catchR) {
     ballStolen = true;
     saveCount++;
     endKick(Outcome.ATAJADA);
     return;
    }
    // With no shot after 900 frames (15 s), the person loses on time as shooter; as keeper the
    // attempt ends as AFUERA.
    if (selectedIndex < 0 && elapsedTicks > 15 * 60) {
     endKick(phase == Mode.TIRADOR ? Outcome.TIEMPO : Outcome.AFUERA);
     return;
    }
    // A feed the shooter must strike: the machine ball for the TIRADOR, or any pass.
    if (selectedIndex < 0 && feedLaunched && (kickKind == 2 || (kickKind == 1 && phase == Mode.TIRADOR))) {
     Player shooter = shooter();
     double bvx = ball.vx;
     double bvy = ball.vy;
     double speed2 = bvx * bvx + bvy * bvy;
     double heldDist = Math.hypot(ball.x - shooter.body.x, ball.y - shooter.body.y);
     // Lost if it strays more than 248 from the goal centre's y, passes the goal line or runs more
     // than 280 from the strike spot; also if after 30 frames it nearly stopped (squared speed
     // under 0.05) more than 80 from the shooter, or after 360 frames.
     boolean outKick = Math.abs(ball.y - (goalBottom + goalLeft) / 2.0) > 248.0 || direction * (ball.x - aimCenter) > 0.0
                        || Math.hypot(ball.x - circleX, ball.y - circleY) > 280.0;
     boolean stalled = frames > 30 && speed2 < 0.05 && heldDist > 80.0;
     boolean expired = frames > 6 * 60;
     if (outKick || stalled || expired) {
      defended = true;
      outsideCount++;
      endKick(Outcome.AFUERA);
      return;
     }
    }
    // Before the shot, look for the ball leaving its last known position or having any speed.
    if (selectedIndex < 0) {
     if (Math.abs(ball.x - ballStartX) > 0.01 || Math.abs(ball.y - ballStartY) > 0.01
                            || ball.vx * ball.vx + ball.vy * ball.vy > 1.0E-6) {
      // The TIRADOR may touch the ball only once, except in mano a mano: staying in contact with a
      // moving ball for more than 18 frames ends as ARRASTRE.
      if (phase == Mode.TIRADOR && kickKind != 3) {
       Player shooter = shooter();
       double hx = ball.x - shooter.body.x;
       double hy = ball.y - shooter.body.y;
       double holdR = ball.radius + shooter.body.radius + 1.5;
       if (hx * hx + hy * hy <= holdR * holdR && ++dragFrames > 18) {
        endKick(Outcome.ARRASTRE);
        return;
       }
      } else {
       // In the other cases, count the move and rebase the reference so the next move is measured
       // from here.
       stage++;
       if (feinting && feintFrames < 16) feintBallMoves++;
       ballStartX = ball.x;
       ballStartY = ball.y;
      }
     }
     // Time to shoot as TIRADOR, counted from the attempt start: 540 frames for the still ball,
     // 720 for the other kinds.
     if (phase == Mode.TIRADOR && elapsedTicks > (kickKind == 0 ? 0 : 180) + SHOT_TIME_LIMIT) {
      endKick(Outcome.TIEMPO);
      return;
     }
    } else {
     // After the shot, count frames since it.
     selectedIndex++;
     // Double touch: once the ball has left the shooter's reach (0.5 of slack, tighter than the
     // contact test), touching it again before any keeper contact ends as DOBLE.
     if (phase == Mode.TIRADOR && hoveredIndex < 0) {
      Player shooter = shooter();
      double bx = ball.x - shooter.body.x;
      double by = ball.y - shooter.body.y;
      double hitReach = ball.radius + shooter.body.radius + 0.5;
      if (bx * bx + by * by <= hitReach * hitReach) {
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
     // Ball moving away from the goal faster than 0.35 per frame.
     boolean backward = direction * bvx < -0.35;
     // Ball within its radius plus 3 of the goal line.
     boolean atEnd = direction * (aimCenter - ball.x) < ball.radius + 3.0;
     // Reaching the line outside the opening without a keeper touch is a miss.
     if (hoveredIndex < 0 && atEnd && (ball.y < goalLeft || ball.y > goalBottom)) {
      endKick(Outcome.AFUERA);
      return;
     }
     if (hoveredIndex >= 0) {
      // After a keeper touch it is a save once the ball heads back (after 6 frames), nearly stops
      // (after 20) or 150 frames pass; a goal in that time arrives first through hadBallTouch.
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

 /**
  * Sets the outcome of a shot attempt and updates tallies and streak; circuit results go to
  * recordResult instead.
  */
 private void endKick(Outcome result) {
  if (phase == Mode.CIRCUITO) {
   recordResult(result);
   return;
  }
  outcome = result;
  resultFrames = 0;
  actionsTaken++;
  shotsTaken++;
  if (result == Outcome.GOL) {
   goals++;
  } else if (result == Outcome.ATAJADA) {
   saves++;
  } else {
   misses++;
  }
  boolean shooterActs = phase == Mode.TIRADOR;
  // Success is a goal as shooter or a save as keeper.
  boolean success = shooterActs ? result == Outcome.GOL : result == Outcome.ATAJADA;
  // as keeper, only a conceded goal breaks the streak
  boolean failed = shooterActs || result == Outcome.GOL;
  // Cleared on every result so the record banner only shows on the attempt that set it.
  newRecord = false;
  if (success) {
   streak++;
   // newRecord is set only when the streak beats the stored best, and the score is reported only
   // then.
   if (streak > bestScore()) {
    newRecord = true;
    bestScores.put(sessionKey(), streak);
    // Reported only when the person played (not autoKeep) or autoPlay is on; the key is phaseKey,
    // for example "arquero-pase" at difficulty 1.
    if (session != null && (!autoKeep || autoPlay)) {
     session.submitScore(phaseKey(phase), difficulty, streak);
    }
   }
  } else if (failed) {
   streak = 0;
  }
 }

 /**
  * Whether the result was good for the person, used to colour the result banner: a goal as
  * shooter, anything but a goal as keeper, and a goal in circuits and plays.
  */
 private boolean wasGoal() {
  if (outcome == null) {
   return false;
  }
  if (phase == Mode.CIRCUITO || phase == Mode.JUGADA) {
   return outcome == Outcome.GOL;
  }
  return phase == Mode.TIRADOR ? outcome == Outcome.GOL : outcome != Outcome.GOL;
 }

 /**
  * goalkeeper is always the player's own disc and shooter the AI's: the one who kicks is the player
  * as TIRADOR and the AI otherwise.
  */
 private Player shooter() {
  return phase == Mode.TIRADOR ? goalkeeper : shooter;
 }

 /**
  * Mirror of shooter(): the player defending the goal in the current role.
  */
 private Player keeper() {
  return phase == Mode.TIRADOR ? shooter : goalkeeper;
 }

 /**
  * Arranca un modo en la cancha dada. Los tiros y el circuito arman acá su partido (la persona,
  * el arquero de la IA y el compañero o los defensores); la jugada lo arma en startMatch y la IA
  * en su controlador.
  */
 void enterPhase(Mode mode, Stadium stadium) {
  phase = mode;
  outcome = null;
  // IA mode builds its match inside the controller and returns before the limits at the end are
  // set.
  if (mode == Mode.IA) {
   aiController.start(stadium);
   return;
  }
  if (mode == Mode.JUGADA) {
   startMatch(stadium);
  } else {
   // Shots and circuits: a fresh match with the person's player (id 1, red) and the AI (id 2,
   // blue, shirt "1").
   match = new Match();
   players.clear();
   activePlayer = null;
   defender = null;
   goalkeeper = new Player(playerLabel != null && !playerLabel.isEmpty() ? playerLabel : "Vos", Team.ROJO);
   goalkeeper.id = 1;
   goalkeeper.shirt = playerAlias == null ? "" : playerAlias;
   shooter = new Player(null, Team.AZUL);
   shooter.id = 2;
   shooter.shirt = "1";
   match.players.add(goalkeeper);
   match.players.add(shooter);
   // Circuit guards take ids from 3 upward and match layout.defenders by position.
   if (mode == Mode.CIRCUITO) {
    layout = Stage.byNumber(circuitIndex);
    for (int i = 0; i < layout.defenders.length; i++) {
     Player guard = new Player(null, Team.AZUL);
     guard.id = i + 3;
     players.add(guard);
     match.players.add(guard);
    }
    defender = players.isEmpty() ? null : players.get(0);
   } else if (kickKind == 2) {
    // El compañero que da el pase juega para el que patea.
    activePlayer = new Player(null, mode == Mode.TIRADOR ? Team.ROJO : Team.AZUL);
    activePlayer.id = 3;
    match.players.add(activePlayer);
   }
   // The listener links match events to the judges: onGoal only raises hadBallTouch, which tick2
   // or update reads on its next pass.
   match.listener = new Match.Listener() {
    @Override
    public void onGoal(Team scoringTeam) {
     hadBallTouch = true;
     if (listener != null) {
      listener.playEffect(3);
     }
    }

    @Override
    public void onKick(Player kicker) {
     if (listener != null) {
      listener.playEffect(2);
     }
     // Kicks after the result do not count.
     if (outcome != null) {
      return;
     }
     if (phase == Mode.CIRCUITO) {
      // En una estación la patada va a la pelota lanzada; si no, se mira desde dónde se pateó.
      if (kicker == goalkeeper && activeIndex >= 0) {
       blocked = true;
      } else if (kicker == goalkeeper) {
       checkInside = true;
      }
     } else if (kicker == activePlayer && !feedLaunched) {
      // El pase del compañero: desde acá se cuentan los cuadros de vuelo.
      feedLaunched = true;
      frames = 0;
      helperTouches++;
     } else if (kicker == shooter() && selectedIndex < 0) {
      selectedIndex = 0;
      passLeft = false;
     } else if (kicker == shooter() && passLeft) {
      // Patearla otra vez después de que salió del pie es doble toque.
      endKick(Outcome.DOBLE);
     }
    }
   };
   match.setup(stadium);
   // El arco azul (el último, si hay varios); sin ninguno azul, el de más a la derecha.
   Goal target = null;
   for (Goal goal : stadium.goals) {
    if (target == null || goal.team == Team.AZUL || target.team != Team.AZUL && goal.boundsLeft > target.boundsLeft) {
     target = goal;
    }
   }
   // goalLeft and goalBottom take the smaller and larger bound, so the order of top and bottom in
   // the goal does not matter.
   if (target != null) {
    aimCenter = (target.boundsLeft + target.boundsRight) / 2.0;
    goalLeft = Math.min(target.boundsTop, target.boundsBottom);
    goalBottom = Math.max(target.boundsTop, target.boundsBottom);
   }
   direction = 1.0;
   // Tallies restart with every phase entry.
   actionsTaken = shotsTaken = goals = saves = misses = streak = 0;
   helperTouches = outsideCount = saveCount = missCount = feints = 0;
   newRecord = false;
   if (mode == Mode.CIRCUITO) {
    // Personal best for this circuit and difficulty, or -1 when none yet.
    lastTime = bestTimes.getOrDefault(layout.number + "-" + circuitDifficulty, -1.0);
    resetMatch();
   } else {
    resetPlay();
   }
  }
  // El entrenamiento no termina nunca por tiempo ni por goles.
  match.timeLimit = 0;
  match.goalLimit = 0;
 }

 /**
  * El siguiente intento: la jugada vuelve a su arranque; en los tiros la pelota espera frente al
  * arco (setupKick la acomoda para la máquina, el pase y el mano a mano) y la IA elige su remate.
  */
 private void resetPlay() {
  if (phase == Mode.JUGADA) {
   startPlay();
   return;
  }
  // Put the match back into play with timer and countdown cleared.
  match.state = 1;
  match.timer = 0;
  match.countdown = 0;
  Body ball = match.getBall();
  Body kicker = shooter().body;
  Body keeper = keeper().body;
  // Still-ball setup: the ball lands 100 to 180 before the goal within 100 of its centre height,
  // the kicker 60 behind it, and the keeper just in front of the goal centre; setupKick then
  // rearranges kinds 1 to 3.
  ball.x = aimCenter - direction * (random.nextDouble() * 80.0 + 100.0);
  ball.y = goalCenterY() + (random.nextDouble() * 2.0 - 1.0) * 100.0;
  kicker.x = ball.x - direction * 60.0;
  kicker.y = ball.y;
  keeper.x = aimCenter - direction * (keeper.radius + 5.0);
  keeper.y = goalCenterY();
  keeper.vx = 0.0;
  keeper.vy = 0.0;
  setupKick(ball, kicker, goalCenterY());
  // La IA remata a un costado, más cerca del palo cuanto más difícil; en difícil, a veces amaga.
  // Con la pelota quieta o llevándola, al palo de su lado (cruzada, le pega al arquero del medio);
  // la que le llega, a cualquiera. Cuando patea por la persona (autoKeep como tirador) la
  // dificultad es la del arquero: remata como en difícil.
  int aim = phase == Mode.TIRADOR ? 2 : difficulty;
  // Still ball and mano a mano aim at the side the ball is on; the 1e-9 sends an exact centre to
  // +1. With the ball 30 past the centre on NORMAL and posts at ±70, aimY is 47.6 ± 10 from the
  // centre.
  double side = kickKind == 0 || kickKind == 3 ? Math.signum(ball.y - goalCenterY() + 1e-9)
    : random.nextBoolean() ? 1.0 : -1.0;
  aimY = goalCenterY() + side * (goalBottom - goalLeft) / 2.0 * AIM_SCALE[aim]
    + (random.nextDouble() * 2.0 - 1.0) * AIM_JITTER[aim];
  if (kickKind == 1 && phase != Mode.TIRADOR) {
   // The machine's ball sits toward this play's aim point.
   double adx = aimCenter - arrowX;
   double ady = aimY - arrowY;
   double ad = Math.hypot(adx, ady);
   ball.x = arrowX + adx / ad * 72.0;
   ball.y = arrowY + ady / ad * 72.0;
   ballStartX = ball.x;
   ballStartY = ball.y;
  }
  // Only DIFÍCIL, or the TIRADOR phase, can draw a feint.
  deflectable = random.nextDouble() < MISS_CHANCES[aim];
  // The keeper's error uses the phase's difficulty, not the aim level used above.
  aimOffset = (random.nextDouble() * 2.0 - 1.0) * AIM_SPREAD[currentDifficulty()];
  // AI wait before it moves to shoot.
  iaKickTicks = random.nextInt(40) + 30;
  outcome = null;
  // Clear every per-attempt flag so the judges start fresh.
  elapsedTicks = 0;
  resultFrames = 0;
  selectedIndex = -1;
  hoveredIndex = -1;
  hadBallTouch = false;
  passLeft = false;
  feedLaunched = false;
  feinting = false;
  ballOut = false;
  ballStolen = false;
  defended = false;
  frames = 0;
  dragFrames = 0;
  stage = 0;
  feintFrames = 0;
  Arrays.fill(flags, false);
  // Fill the whole trail with the resting ball so the keeper's delayed read does not see the
  // previous attempt.
  for (double[] point : trail) {
   point[0] = ball.x;
   point[1] = ball.y;
   point[2] = 0.0;
   point[3] = 0.0;
  }
  trailIndex = 0;
  // Clear held inputs so no key or kick carries over.
  for (Player player : match.players) {
   player.setInput(0);
  }
 }

 /**
  * Un cuadro del entrenamiento: las teclas de la persona (o de la IA por ella, con autoKeep), las de
  * los bots, la física y cómo va el intento.
  */
 void tick(int keys) {
  if (phase == Mode.IA) {
   // Keys go to the person's player only when its controller is 1; the AI controller runs the
   // rest.
   if (goalkeeper != null && goalkeeper.controller == 1) {
    goalkeeper.setInput(keys);
   }
   aiController.update((int) frameMillis);
   return;
  }
  // Menu state or no match: nothing to advance.
  if (!isActive()) {
   return;
  }
  boolean shooterActs = phase == Mode.TIRADOR;
  if (phase == Mode.JUGADA) {
   // In plays the person's keys are used unless the lineup plays for them or the bots run the
   // play.
   if (!currentPlay.autoKeep && !finalJugada) {
    goalkeeper.setInput(keys);
   }
  } else if (phase == Mode.CIRCUITO) {
   // Circuit: the AI keeper uses flag 1 and each guard flag 3 plus its index.
   goalkeeper.setInput(keys);
   shooter.setInput(planDefense(shooter.body, 1));
   for (int i = 0; i < players.size(); i++) {
    players.get(i).setInput(guard(players.get(i).body, i));
   }
  } else {
   // Shots: the person's player follows keys, or with autoKeep the planner for its role; the AI
   // takes the other role, and the passer, when present, uses defend.
   goalkeeper.setInput(!autoKeep ? keys : shooterActs ? planKick(goalkeeper.body, 0) : planDefense(goalkeeper.body, 0));
   shooter.setInput(shooterActs ? planDefense(shooter.body, 1) : planKick(shooter.body, 1));
   if (activePlayer != null) {
    activePlayer.setInput(defend(activePlayer.body, 2));
   }
  }
  // The match advances before the trail sample and the judge, so both see this frame's positions.
  match.tick();
  // The keeper reads the ball from this trail, some frames late.
  Body ball = match.getBall();
  // & 63 wraps the write index into the 64 slots.
  double[] point = trail[trailIndex++ & 63];
  point[0] = ball.x;
  point[1] = ball.y;
  point[2] = ball.vx;
  point[3] = ball.vy;
  // Plays are judged by the no-argument tick, shots and circuits by tick2.
  if (phase == Mode.JUGADA) {
   tick();
  } else {
   tick2();
  }
 }

 /**
  * El defensor {@code index} del circuito: mientras dura su bloque va a la pelota que entra en él y
  * la despeja; si no, vuelve a su lugar. Nunca sale del bloque y corre más lento que una persona.
  */
 private int guard(Body body, int index) {
  Stage.Defender block = layout.defenders[index];
  Body ball = match.getBall();
  double speed = speedFactors[circuitDifficulty];
  // A guard works only while there is no result, no station runs, and the current step lies in its
  // block's path range.
  boolean onDuty = outcome == null && activeIndex < 0 && currentIndex >= block.firstPath && currentIndex < block.endPath;
  if (onDuty && ball.x > block.left && ball.x < block.right) {
   int keys = shotTo(body, ball.x, ball.y, speed);
   // Within 4 of touching, the kick bit alternates through toggleFlag; farther away it is
   // released.
   if (Math.hypot(ball.x - body.x, ball.y - body.y) - ball.radius - body.radius < 4) {
    return toggleFlag(keys, 3 + index);
   }
   return clearFlag(keys, 3 + index);
  }
  // Off duty: back to its home spot with the kick released.
  return clearFlag(shotTo(body, block.homeX, block.homeY, speed), 3 + index);
 }

 /** El cartel de cómo terminó el intento; null mientras se juega. */
 String getStatusMessage() {
  if (outcome == null) {
   return null;
  }
  if (phase == Mode.CIRCUITO) {
   return describeResult();
  }
  if (phase == Mode.JUGADA) {
   return eventMessage();
  }
  boolean shooterActs = phase == Mode.TIRADOR;
  switch (outcome) {
   case GOL:
    return shooterActs ? "¡GOL!" : "¡TE HICIERON GOL!";
   case ATAJADA:
    return shooterActs ? "¡TE LA ATAJÓ!" : "¡LA ATAJASTE!";
   case TIEMPO:
    return "SE ACABÓ EL TIEMPO";
   case ARRASTRE:
    return "¡LA LLEVASTE! ES DE UN TOQUE";
   case DOBLE:
    return "¡DOBLE TOQUE!";
   // A miss shows the untouched-goal text first, then the lost-pass text, then plain AFUERA.
   default:
    return ballOut ? "¡HAY QUE PATEARLA!" : defended ? "¡SE PERDIÓ EL PASE!" : "¡AFUERA!";
  }
 }


  /**
   * Puts the circuit back at its start for a new lap: ball, players, guards, station discs,
   * counters and colours.
   */
  private void resetMatch() {
    Body ball = match.getBall();
    // The ball takes the properties of court disc 0 before being placed at the kick-off spot.
    match.court.discs.get(0).copyTo(ball);
    ball.x = Stage.KICKER_X;
    ball.y = 0;
    ball.vy = 0;
    ball.vx = 0;
    ballStartX = ball.x;
    ballStartY = ball.y;
    // prevBallX and prevBallY hold the ball position from the previous frame.
    // Seeding them with the start position keeps the first update from seeing a cone or guide
    // crossing out of the teleport.
    prevBallX = ball.x;
    prevBallY = ball.y;

    // The person's player goes to the red spawn and the AI keeper just in front of the goal
    // centre.
    goalkeeper.body.x = Stage.RED_SPAWN_X;
    goalkeeper.body.y = 0;
    goalkeeper.body.vy = 0;
    goalkeeper.body.vx = 0;
    shooter.body.x = aimCenter - direction * (shooter.body.radius + 6);
    shooter.body.y = (goalBottom + goalLeft) / 2;
    shooter.body.vy = 0;
    shooter.body.vx = 0;

    // Guards return home; a guard without a body is skipped.
    for (int i = 0; i < players.size(); i++) {
      Body body = players.get(i).body;
      if (body == null) continue;
      Stage.Defender mode = layout.defenders[i];
      body.x = mode.homeX;
      body.y = mode.homeY;
      body.vy = 0;
      body.vx = 0;
    }
    // Players' idle, frozen and kick counters start fresh.
    for (Player jugador : match.players) {
      jugador.idleFrames = 0;
      jugador.frozen = false;
      jugador.kicks = 0;
    }

    match.state = 1;
    match.timer = 0;
    match.countdown = 0;

    // Lap counters to zero.
    currentIndex = 0;
    points = 0;
    bonusCount = 0;
    attempts = 0;
    penaltySeconds = 0;

    checkpointIndex = 0;
    // Station discs are restored from the court, from stationsStart up to discCount and never past
    // the bodies the world holds.
    for (int i = layout.stationsStart;
        i < layout.discCount && i < match.world.bodies.size(); i++) {
      match.court.discs.get(i).copyTo(match.world.bodies.get(i));
    }

    // Visibility restarts from the layout's station disc set.
    spriteVisibility.clear();
    spriteVisibility.or(layout.stationDiscs);

    // No station running and no queued banner; lastSide 0 lets the first pole be passed on either
    // side.
    activeIndex = -1;
    activeBall = -1;
    pendingMessage = null;
    lastSide = 0;
    clockStarted = false;
    circuitTicks = 0;

    hoveredIndex = -1;
    resultFrames = 0;
    hadBallTouch = false;
    fast = false;
    checkInside = false;
    goalScored = false;
    outcome = null;
    newRecord = false;

    bannerText = null;
    bannerFrames = 0;

    // New keeper error for the lap.
    aimOffset = (random.nextDouble() * 2 - 1) * AIM_SPREAD[currentDifficulty()];

    for (double[] point : trail) {
      point[0] = ball.x;
      point[1] = ball.y;
      point[2] = 0;
      point[3] = 0;
    }
    trailIndex = 0;
    // Release all kick toggles, then recolour to match the reset progress.
    Arrays.fill(flags, false);
    refreshColors();
  }

  /** Colores de conos, puertas y estaciones según el avance. */
  private void refreshColors() {
    List<Body> bodies = match.world.bodies;
    // Poles from checkpointIndex on: the next one peach, the rest orange; poles already passed
    // keep the pale or red mark update gave them.
    for (int i = 0; i < layout.poles.length; i++) {
      Body cono = bodies.get(i + Stage.FIRST_POLE_DISC);
      if (i >= checkpointIndex) {
        cono.color = i == checkpointIndex ? Stage.COLOR_PEACH : Stage.COLOR_ORANGE;
      }
    }
    // Guide cones show done, current or pending, and stations colour both arc post discs grey,
    // green or white; doors are not recoloured here, since paintScene draws their state.
    for (int index = 0; index < layout.paths.length; index++) {
      int[] path = layout.paths[index];
      int color = index < currentIndex ? Stage.COLOR_PALE
        : index == currentIndex ? Stage.COLOR_PEACH : Stage.COLOR_ORANGE;
      if (path[0] == 1) {
        bodies.get(layout.ringsStart + path[1]).color = color;
      } else if (path[0] == 2) {
        int solos = index < currentIndex ? Stage.COLOR_GREY
          : index == currentIndex ? Stage.COLOR_GREEN : Stage.COLOR_WHITE;
        bodies.get(layout.stations[path[1]].arcPostsDisc).color = solos;
        bodies.get(layout.stations[path[1]].arcPostsDisc + 1).color = solos;
      }
    }
  }

  /**
   * Shows a banner for 110 frames, replacing any running one.
   */
  private void showMessage(String text) {
    bannerText = text;
    bannerFrames = 110;
    hitCount++;
  }

  /**
   * Announces the goal once every step is done, else the group of the current step with its phase
   * number from getSlotCount.
   */
  private void announcePhase() {
    if (currentIndex >= layout.paths.length) {
      showMessage("¡AL ARCO!");
    } else {
      showMessage("FASE " + getSlotCount(layout.pathKinds[currentIndex]) + " · "
        + layout.labels[layout.pathKinds[currentIndex]]);
    }
  }

  /**
   * Judges a circuit lap each frame after match.tick: banners, result timing, slalom, path steps,
   * keeper contact and the time limit, in that order.
   */
  private void update() {
    if (bannerFrames > 0) {
      bannerFrames--;
      // A queued banner shows as soon as the current one ends.
      if (bannerFrames == 0 && pendingMessage != null) {
        String text = pendingMessage;
        pendingMessage = null;
        showMessage(text);
      }
    }
    if (calloutFrames > 0) calloutFrames--;

    if (outcome != null) {
      resultFrames++;
      // The result panel stays up for 140 frames (about 2.3 s at frameMillis) before the match
      // resets.
      if (resultFrames >= 140) resetMatch();
      return;
    }

    Body ball = match.getBall();
    Body shooterBall = shooter.body;
    // Keep last frame's ball position, which is where the ball was when this frame's kick
    // happened, then store the current one for the next pass.
    double previousX = prevBallX;
    double previousY = prevBallY;
    prevBallX = ball.x;
    prevBallY = ball.y;
    // A kick was taken: judge the zone from where the ball was when kicked.
    if (checkInside) {
      checkInside = false;
      goalScored = Stage.inShootingZone(previousX, previousY);
    }

    // Goal: with steps left it is FALTA for the missing step; with all done but kicked from
    // outside the zone, FALTA with the zone warning; otherwise GOL.
    if (hadBallTouch) {
      if (currentIndex < layout.paths.length) {
        endKick(Outcome.FALTA);
      } else if (!goalScored) {
        fast = true;
        calloutFrames = 150;
        endKick(Outcome.FALTA);
      } else {
        endKick(Outcome.GOL);
      }
      return;
    }
    // While a station runs, the rest of update is skipped, so circuitTicks does not advance and
    // the clock pauses.
    if (activeIndex >= 0) {
      updateStation();
      return;
    }

    // El cronómetro arranca cuando la pelota se mueve por primera vez.
    if (!clockStarted) {
      boolean moved = Math.abs(ball.x - ballStartX) > 0.01
        || Math.abs(ball.y - ballStartY) > 0.01
        || ball.vx * ball.vx + ball.vy * ball.vy > 1e-6;
      // Nothing below runs and the clock stays at zero until the ball moves.
      if (!moved) return;
      clockStarted = true;
      // Without slalom the first phase is announced now; otherwise it is announced when the last
      // pole is passed.
      if (layout.poles.length == 0) announcePhase();
    }
    circuitTicks++;

    // ¿Cruzó el siguiente cono cerca y por el lado contrario al anterior?
    if (checkpointIndex < layout.poles.length) {
      double[] cone = layout.poles[checkpointIndex];
      // A crossing is the ball going from left of the pole's x to at or past it in this frame; a
      // right-to-left pass is not counted.
      if (previousX < cone[0] && ball.x >= cone[0]) {
        double side = ball.y - cone[1];
        int lateralNow = side < 0 ? -1 : 1;
        // Good when within 80 of the pole and on the other side from the previous pole: after
        // passing one below (-1), passing the next 30 above gives +1 and counts. A bad pass costs
        // one penalty second and turns the pole red.
        boolean ok = Math.abs(side) <= 80 && lateralNow != lastSide;
        if (!ok) penaltySeconds++;
        match.world.bodies.get(checkpointIndex + Stage.FIRST_POLE_DISC).color = ok ? Stage.COLOR_PALE : Stage.COLOR_RED;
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
      // A door counts when the ball's centre is inside the square of half-size SQUARE_HALF around
      // it.
      if (path[0] == 0) {
        double[] door = layout.doors[path[1]];
        boolean light = Math.abs(ball.x - door[0]) <= Stage.SQUARE_HALF
          && Math.abs(ball.y - door[1]) <= Stage.SQUARE_HALF;
        safe = light;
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
      // On success move to the next step; when the slalom is done and the kind of step changes,
      // announce the new phase.
      if (safe) {
        currentIndex++;
        if (listener != null) listener.playEffect(2);
        refreshColors();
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
    // Save rules as in tick2: the ball heading back after 6 frames, nearly stopped after 20, or
    // 150 frames after contact.
    if (hoveredIndex >= 0) {
      hoveredIndex++;
      double vx = ball.vx;
      double vy = ball.vy;
      boolean danger = direction * vx < -0.35;
      if ((danger && hoveredIndex > 6) || (vx * vx + vy * vy < 0.2 && hoveredIndex > 20) || hoveredIndex > 150) {
        endKick(Outcome.ATAJADA);
        return;
      }
    }

    // The limit counts circuitTicks only, so penalty seconds do not bring it closer; a 60-second
    // limit is 3600 frames.
    if (circuitTicks > layout.timeLimit * 60) {
      endKick(Outcome.TIEMPO);
    }
  }

  /**
   * Records a circuit result; only a goal carries a lap time.
   */
  private void recordResult(Outcome result) {
    outcome = result;
    resultFrames = 0;
    bannerFrames = 0;
    actionsTaken++;
    shotsTaken++;

    newRecord = false;
    if (result == Outcome.GOL) {
      goals++;
      // This lap's time, penalties included.
      bestTime = getMatchTime();
      String key = layout.number + "-" + circuitDifficulty;
      double best = bestTimes.getOrDefault(key, -1.0);
      // The map keeps the lowest lap per circuit and difficulty.
      if (best < 0 || bestTime < best) bestTimes.put(key, bestTime);
      // Récord personal: el valor que se publica en el marcador.
      if (lastTime < 0 || bestTime < lastTime) {
        newRecord = true;
        lastTime = bestTime;
        NanduWebClient players = session;
        // Sent in hundredths: 32.456 s becomes 3246.
        if (players != null && (!autoKeep || autoPlay)) {
          players.recordTrainingScore(layout.number, circuitDifficulty,
              (int) Math.round(bestTime * 100));
        }
      }
    } else if (result == Outcome.ATAJADA) {
      saves++;
    } else {
      misses++;
    }
  }

  /**
   * Starts shooting station index: the person's ball is parked in the station square and held
   * there while balls come from the launcher.
   */
  private void startStation(int index) {
    Stage.Station station = layout.stations[index];
    Body ball = match.getBall();
    ball.x = station.squareX;
    ball.y = station.squareY;
    ball.vy = 0;
    ball.vx = 0;
    // Mientras dura la estación la pelota queda quieta; se restaura al salir.
    savedBallMass = ball.mass;
    savedBallMaskBits = ball.maskBits;
    // Mass and mask are zeroed while parked; finishStation puts the saved values back.
    ball.mass = 0;
    ball.maskBits = 0;
    activeIndex = index;
    // 3 to 14 balls, never more than the 14 slots of ballStatus.
    stationBalls = 3 + random.nextInt(12);
    cycleCount = 0;
    ballsScored = 0;
    nextBallSlot = 0;
    activeBall = -1;
    Arrays.fill(ballStatus, 0);
    // 80 frames before the first launch.
    launchCooldown = 80;
    pendingMessage = null;
    blocked = false;
    showMessage("ESTACIÓN DE TIRO · " + stationBalls + " PELOTAS");
    if (listener != null) listener.playEffect(2);
  }

  /**
   * Fires queued ball slot from the station's launcher toward a random point of the zone.
   */
  private void launchBall(Stage.Station station, int slot) {
    // Queued ball discs follow queuedBallsDisc in slot order.
    int id = station.queuedBallsDisc + slot;
    Body body = match.world.bodies.get(id);
    double dx = station.rectX - station.shooterX;
    double dy = station.rectY - station.shooterY;
    double scale = Math.hypot(dx, dy);
    dx /= scale;
    dy /= scale;
    // Sale a 72 del punto de tiro, hacia el rectángulo.
    body.x = station.shooterX + dx * 72;
    body.y = station.shooterY + dy * 72;
    // Apunta a un punto al azar del rectángulo.
    double aimX = station.rectX + (random.nextDouble() * 2 - 1) * 70;
    double aimY = station.rectY + (random.nextDouble() * 2 - 1) * 25;
    double fwdX = aimX - body.x;
    double fwdY = aimY - body.y;
    double fwdLen = Math.hypot(fwdX, fwdY);
    // Speed 8.1 to 10.35 along the line to the aim point.
    double shotSpeed = 8.1 + random.nextDouble() * 2.25;
    body.vx = fwdX / fwdLen * shotSpeed;
    body.vy = fwdY / fwdLen * shotSpeed;
    // The ball takes the category bits of court disc 0 and the mask set here, and its visibility
    // bit is cleared.
    Body discRef = match.court.discs.get(0);
    body.maskBits = 65;
    body.categoryBits = discRef.categoryBits;
    spriteVisibility.clear(id);
    // Per-ball counters restart.
    activeBall = slot;
    recoveryFrames = 0;
    aiFrames = 0;
    touched = false;
    blocked = false;
    ballsLaunched++;
    if (listener != null) listener.playEffect(2);
  }

  /**
   * Maneja la pelota que está volando y arma la siguiente al quedar lista
   * la anterior.
   */
  private void updateStation() {
    Stage.Station station = layout.stations[activeIndex];
    List<Body> bodies = match.world.bodies;

    if (activeBall >= 0) {
      Body body = bodies.get(station.queuedBallsDisc + activeBall);
      aiFrames++;
      // The person kicked: the ball's position one step back is taken as the strike point, and if
      // the person's player was within both radii plus 14 of it, touched records whether that
      // point lay inside the zone.
      if (blocked) {
        blocked = false;
        Body arquero = goalkeeper.body;
        double edgeX = body.x - body.vx;
        double edgeY = body.y - body.vy;
        if (Math.hypot(edgeX - arquero.x, edgeY - arquero.y) < body.radius + arquero.radius + 14) {
          touched = station.inRect(edgeX, edgeY);
        }
      }

      // A ball reaching the goal without an in-zone kick is a miss with the outside-zone warning,
      // and it is parked back at the square.
      if (station.hasArcAt(body.x, body.y) && !touched) {
        ballStatus[activeBall] = 2;
        cycleCount++;
        lastScore++;
        calloutFrames = 150;
        body.maskBits = 0;
        body.categoryBits = 0;
        body.vy = body.vx = 0;
        body.x = station.squareX;
        body.y = station.squareY;
        spriteVisibility.set(station.queuedBallsDisc + activeBall);
        activeBall = -1;
        launchCooldown = 55;
      } else if (station.hasArcAt(body.x, body.y)) {
        ballStatus[activeBall] = 1;
        ballsScored++;
        points += 10;
        activeBall = -1;
        launchCooldown = 55;
        if (listener != null) listener.playEffect(3);
      } else {
        // Counts consecutive frames below 0.1 speed and restarts on any movement.
        recoveryFrames = Math.hypot(body.vx, body.vy) < 0.1 ? recoveryFrames + 1 : 0;
        // Lost when more than 560 from the zone centre, or more than 65 past the goal line on the
        // station's side.
        boolean lejos = Math.hypot(body.x - station.rectX, body.y - station.rectY) > 560
          || (body.y - station.arcY) * station.side > 65;
        // Missed after 480 frames, after more than 50 still frames once 40 have passed, or when
        // lost.
        if (aiFrames > 480 || (aiFrames > 40 && recoveryFrames > 50) || lejos) {
          ballStatus[activeBall] = 2;
          cycleCount++;
          body.maskBits = 0;
          body.categoryBits = 0;
          body.vy = body.vx = 0;
          body.x = station.squareX;
          body.y = station.squareY;
          spriteVisibility.set(station.queuedBallsDisc + activeBall);
          activeBall = -1;
          launchCooldown = 55;
        }
      }
    } else if (nextBallSlot >= stationBalls) {
      finishStation(station);
    } else if (--launchCooldown <= 0) {
      launchBall(station, nextBallSlot++);
    }
  }

  /**
   * Ends the station: restores the ball, moves it to the wait spot and advances the path.
   */
  private void finishStation(Stage.Station station) {
    Body ball = match.getBall();
    // The square disc's bit is cleared and the waiting ball's bit set.
    spriteVisibility.clear(station.squareDisc);
    spriteVisibility.set(station.waitingBallDisc);
    // Devuelve a la pelota su estado físico original.
    ball.mass = savedBallMass;
    ball.maskBits = savedBallMaskBits;
    ball.x = station.waitX;
    ball.y = station.waitY;
    ball.vy = 0;
    ball.vx = 0;
    // Previous position reset so update sees no crossing from the move.
    prevBallX = ball.x;
    prevBallY = ball.y;
    activeIndex = -1;
    bonusCount++;
    currentIndex++;
    refreshColors();
    if (listener != null) listener.playEffect(2);
    // Shows the score now and queues the next phase banner for when this one ends.
    showMessage(ballsScored + " DE " + stationBalls + "  ·  +" + (10 * ballsScored) + " PUNTOS");
    pendingMessage = currentIndex >= layout.paths.length ? "¡AL ARCO!"
      : "FASE " + getSlotCount(layout.pathKinds[currentIndex]) + " · "
        + layout.labels[layout.pathKinds[currentIndex]];
  }

  /** Tiempo de la vuelta en segundos, con los segundos de castigo sumados. */
  double getMatchTime() {
    // 1830 ticks and 2 penalty seconds give 30.5 + 2 = 32.5.
    return circuitTicks / 60.0 + penaltySeconds;
  }

  /** Número de fase de un grupo de pasos: si hay slalom, el slalom es la fase 1. */
  private int getSlotCount(int kind) {
    // Kind 1 on a circuit with slalom is phase 3; kind 0 without slalom is phase 1.
    return kind + (layout.poles.length > 0 ? 2 : 1);
  }

  /**
   * One decimal with a comma, for example 32.46 becomes "32,5 s"; Locale.ROOT fixes the dot that
   * is then replaced.
   */
  static String formatSeconds(double seconds) {
    return String.format(Locale.ROOT, "%.1f", seconds).replace('.', ',') + " s";
  }

  /**
   * The circuit result text; FALTA names the first step still pending, with doors numbered from 1.
   */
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

  /**
   * Where an arrow to the next step starts: a station's wait spot, where the ball ends up after
   * it; otherwise the step's visible point.
   */
  private double[] targetPosition(int pathIndex) {
    int[] path = layout.paths[pathIndex];
    if (path[0] == 2) {
      Stage.Station station = layout.stations[path[1]];
      return new double[]{station.waitX, station.waitY};
    }
    return pathPosition(pathIndex);
  }

  /** Punto visible de un paso del recorrido. */
  private double[] pathPosition(int pathIndex) {
    // Guide cones are drawn 42 off their centre on the marked side.
    int[] path = layout.paths[pathIndex];
    if (path[0] == 1) {
      double[] ring = layout.rings[path[1]];
      return new double[]{ring[0], ring[1] + ring[2] * 42};
    }
    double[] point = layout.pathPoint(pathIndex);
    return new double[]{point[0], point[1]};
  }

    /** Dibuja la zona de tiro fija a la derecha de la barrera. */
    private void drawShootingZone(Graphics2D g, boolean active, Font font) {
        // The zone is fixed in world coordinates: x 560 to 830, y -260 to 260, centred at x 695.
        double left = 560.0;
        double right = 830.0;
        double halfHeight = 260.0;
        RoundRectangle2D.Double zone = new RoundRectangle2D.Double(left, -260.0, 270.0, 520.0, 22.0, 22.0);
        if (active) {
            g.setColor(new Color(255, 214, 10, 70));
            g.fill(zone);
        }
        BasicStroke stroke;
        if (active) {
            stroke = THICKER_STROKE;
        } else {
            stroke = THINNER_STROKE;
        }
        g.setStroke(stroke);
        Color color;
        if (active) {
            color = new Color(255, 214, 10, 255);
        } else {
            color = new Color(255, 255, 255, 120);
        }
        g.setColor(color);
        g.draw(zone);
        if (active) {
            // esquineros de la zona
            g.setStroke(thickStroke);
            double tick = 28.0;
            // Each corner gets two 28-long strokes, one along x and one along y, both pointing
            // inward.
            for (int side = 0; side <= 1; side++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    double x;
                    if (side == 0) {
                        x = left;
                    } else {
                        x = right;
                    }
                    double y = sign * halfHeight;
                    double dx;
                    if (side == 0) {
                        dx = tick;
                    } else {
                        dx = -28.0;
                    }
                    g.draw(new Line2D.Double(x, y, x + dx, y));
                    g.draw(new Line2D.Double(x, y, x, y - sign * tick));
                }
            }
        }
        double centerX = 695.0;
        g.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 2.3F));
        FontMetrics metrics = g.getFontMetrics();
        String title = "ZONA DE TIRO";
        // The title sits near the top edge, lowered by part of the ascent.
        float titleY = (float) (-226.0 + metrics.getAscent() * 0.35);
        if (active) {
            g.setColor(new Color(0, 0, 0, 110));
            g.drawString(title, (float) (centerX - metrics.stringWidth(title) / 2.0 + 2.0), titleY + 2.0F);
        }
        int titleAlpha;
        if (active) {
            titleAlpha = 245;
        } else {
            titleAlpha = 120;
        }
        g.setColor(new Color(255, 255, 255, titleAlpha));
        g.drawString(title, (float) (centerX - metrics.stringWidth(title) / 2.0), titleY);
        g.setFont(font);
        FontMetrics smallMetrics = g.getFontMetrics();
        String[] lines = new String[2];
        lines[0] = "rode\u00e1 la barrera por derecha o izquierda";
        lines[1] = "y pate\u00e1 desde ac\u00e1 adentro";
        double lineHeight = smallMetrics.getAscent() + 4;
        for (int i = 0; i < 2; i++) {
            int lineAlpha;
            if (active) {
                lineAlpha = 220;
            } else {
                lineAlpha = 110;
            }
            g.setColor(new Color(255, 255, 255, lineAlpha));
            String line = lines[i];
            float x = (float) (centerX - smallMetrics.stringWidth(line) / 2.0);
            // The two lines end at y 230, the second on that baseline and the first one lineHeight
            // above.
            g.drawString(line, x, (float) (230.0 - (1 - i) * lineHeight));
        }
        if (active) {
            Stage setup = layout;
            double[] barrierYs = setup.guardYs;
            // With guards, two arrows run from x 590 to 30 past guardX, 70 above the first and 70
            // below the last guard's y.
            if (barrierYs.length > 0) {
                // flechas que rodean la barrera por arriba y por abajo
                double barrierX = setup.guardX;
                double topY = barrierYs[0] - 70.0;
                double bottomY = barrierYs[barrierYs.length - 1] + 70.0;
                Color arrowColor = new Color(255, 231, 124, 230);
                double[] ys = new double[2];
                ys[0] = topY;
                ys[1] = bottomY;
                for (int i = 0; i < 2; i++) {
                    double y = ys[i];
                    g.setStroke(thickStroke);
                    g.setColor(arrowColor);
                    double endX = barrierX + 30.0;
                    g.draw(new Line2D.Double(590.0, y, endX, y));
                    drawArrowHead(g, endX, y, 0.0, 13.0, arrowColor);
                }
            }
        }
    }

    /** Dibuja la mira del remate y el lanzador apuntando. */
    private void drawAimGuide(Graphics2D g) {
        // Nothing is drawn without a match, nor for the still ball (kick kind 0).
        if (match != null && this.kickKind != 0) {
            Stroke oldStroke = g.getStroke();
            boolean shooter = phase == Mode.TIRADOR;
            int stage = this.kickKind;
            // The ring shows on stage 1 or 2 in shooter mode but only on stage 2 otherwise, and
            // never once the kick has an outcome or the shot is already taken.
            if ((stage == 1 || stage == 2) && (shooter || stage == 2) && outcome == null && selectedIndex < 0) {
                double radius = 26.0;
                g.setStroke(THINNER_STROKE);
                int alpha;
                if (shooter) {
                    alpha = 230;
                } else {
                    alpha = 120;
                }
                g.setColor(new Color(255, 214, 10, alpha));
                g.draw(new Ellipse2D.Double(this.circleX - radius, this.circleY - radius, 52.0, 52.0));
                if (shooter) {
                    UiPainter painter = this.hud;
                    Font font;
                    if (painter != null) {
                        font = painter.getScaledFont(4, 12.0);
                    } else {
                        font = new Font("SansSerif", Font.BOLD, 12);
                    }
                    g.setFont(font);
                    g.drawString("REMAT\u00c1 AC\u00c1",
                            (float) (this.circleX - g.getFontMetrics().stringWidth("REMAT\u00c1 AC\u00c1") / 2.0),
                            (float) (this.circleY - radius - 8.0));
                }
            }
            // The machine turns toward its target: the strike spot when the person shoots, the aim
            // point in the goal otherwise.
            if (this.kickKind == 1) {
                double aimX;
                if (shooter) {
                    aimX = this.circleX;
                } else {
                    aimX = aimCenter;
                }
                double aimY;
                if (shooter) {
                    aimY = this.circleY;
                } else {
                    aimY = this.aimY;
                }
                double fromX = this.arrowX;
                double fromY = this.arrowY;
                double angle = Math.atan2(aimY - fromY, aimX - fromX);
                drawLauncher(g, fromX, fromY, angle);
            }
            g.setStroke(oldStroke);
        }
    }

    /** Dibuja el lanzador en (x, y) girado; sin imagen cae a la forma vectorial. */
    private void drawLauncher(Graphics2D g, double x, double y, double angle) {
        BufferedImage image = loadLauncherImage();
        AffineTransform oldTransform = g.getTransform();
        g.translate(x, y);
        g.rotate(angle);
        if (image != null) {
            // The picture is drawn 104.4 wide with its height from the aspect ratio, centred
            // across its axis and shifted 36.54 back along it from the pivot.
            double width = 104.39999999999999;
            double height = image.getHeight() * width / image.getWidth();
            RenderingHints.Key key = RenderingHints.KEY_INTERPOLATION;
            Object oldHint = g.getRenderingHint(key);
            g.setRenderingHint(key, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            AffineTransform imageTransform = AffineTransform.getTranslateInstance(-36.53999999999999, -height / 2.0);
            imageTransform.scale(width / image.getWidth(), height / image.getHeight());
            g.drawImage(image, imageTransform, null);
            // The old hint is put back only when one was set.
            if (oldHint != null) {
                g.setRenderingHint(key, oldHint);
            }
        } else {
            // Without a picture, a rounded square with a bar along +x is drawn instead.
            g.setColor(new Color(3885667));
            g.fill(new RoundRectangle2D.Double(-24.0, -24.0, 48.0, 48.0, 10.0, 10.0));
            g.setColor(new Color(10135224));
            g.fill(new Rectangle2D.Double(14.399999999999999, -6.0, 57.6, 12.0));
        }
        g.setTransform(oldTransform);
    }

    /** Carga una sola vez la imagen del lanzador; null si no está o falla. */
    static synchronized BufferedImage loadLauncherImage() {
        if (!launcherImageLoaded) {
            // The flag is set before reading, so a missing or broken file is tried once;
            // synchronized so two callers do not both load it.
            launcherImageLoaded = true;
            try (InputStream stream = TrainingScreen.class.getResourceAsStream("/img/lanzador.png")) {
                if (stream != null) {
                    launcherImage = ImageIO.read(stream);
                }
            } catch (Exception e) {
                // sin imagen se usa el lanzador vectorial
            }
        }
        return launcherImage;
    }

    /** Dibuja una estación: lugar de la pelota, zona de tiro, flechas y lanzador. */
    private void drawStation(Graphics2D g, int index, boolean occupied, boolean highlighted, Font font, Font labelFont) {
        // The index must be valid for layout.stations.
        Stage.Station station = layout.stations[index];
        // With activeIndex at -1 no station is selected.
        boolean selected = activeIndex == index;
        double half = 42.0;
        Rectangle2D.Double spot = new Rectangle2D.Double(station.squareX - half, station.squareY - half, 84.0, 84.0);
        Color spotFill;
        // occupied comes from paintScene as "step already done" and greys everything; highlighted
        // is "current step" and selected is "station running".
        if (occupied) {
            spotFill = new Color(140, 150, 168, 70);
        } else if (!highlighted && !selected) {
            spotFill = new Color(255, 255, 255, 30);
        } else {
            spotFill = new Color(56, 182, 255, 70);
        }
        g.setColor(spotFill);
        g.fill(spot);
        BasicStroke stroke;
        if (!highlighted && !selected) {
            stroke = THINNER_STROKE;
        } else {
            stroke = THIN_STROKE;
        }
        g.setStroke(stroke);
        Color spotLine;
        if (occupied) {
            spotLine = new Color(160, 170, 185, 200);
        } else if (!highlighted && !selected) {
            spotLine = new Color(255, 255, 255, 190);
        } else {
            spotLine = new Color(56, 182, 255, 255);
        }
        g.setColor(spotLine);
        g.draw(spot);
        g.setFont(labelFont);
        FontMetrics metrics = g.getFontMetrics();
        String spotText;
        if (occupied) {
            spotText = "TU PELOTA";
        } else if (selected) {
            spotText = "ESTACI\u00d3N";
        } else {
            spotText = "DEJ\u00c1 LA PELOTA AC\u00c1";
        }
        int spotTextAlpha;
        if (occupied) {
            spotTextAlpha = 160;
        } else {
            spotTextAlpha = 230;
        }
        g.setColor(new Color(255, 255, 255, spotTextAlpha));
        g.drawString(spotText, (float) (station.squareX - metrics.stringWidth(spotText) / 2.0),
                (float) (station.squareY - half - 8.0));
        double zoneHalfWidth = 170.0;
        double zoneHalfHeight = 72.0;
        // Zone outline: 340 by 144 around the rectangle's centre.
        RoundRectangle2D.Double zone = new RoundRectangle2D.Double(station.rectX - zoneHalfWidth,
                station.rectY - zoneHalfHeight, 340.0, 144.0, 18.0, 18.0);
        Color zoneColor;
        if (occupied) {
            zoneColor = new Color(160, 170, 185);
        } else {
            zoneColor = new Color(255, 214, 10);
        }
        int fillAlpha;
        if (selected) {
            fillAlpha = 95;
        } else if (occupied) {
            fillAlpha = 35;
        } else {
            fillAlpha = 60;
        }
        g.setColor(new Color(zoneColor.getRed(), zoneColor.getGreen(), zoneColor.getBlue(), fillAlpha));
        g.fill(zone);
        g.setStroke(THICKER_STROKE);
        int lineAlpha;
        if (selected) {
            lineAlpha = 255;
        } else if (occupied) {
            lineAlpha = 150;
        } else {
            lineAlpha = 220;
        }
        g.setColor(new Color(zoneColor.getRed(), zoneColor.getGreen(), zoneColor.getBlue(), lineAlpha));
        g.draw(zone);
        // esquineros de la zona
        g.setStroke(thickStroke);
        double tick = 22.0;
        // Four corners, each with two 22-long strokes pointing inward.
        for (int signX = -1; signX <= 1; signX += 2) {
            for (int signY = -1; signY <= 1; signY += 2) {
                double x = station.rectX + signX * zoneHalfWidth;
                double y = station.rectY + signY * zoneHalfHeight;
                g.draw(new Line2D.Double(x, y, x - signX * tick, y));
                g.draw(new Line2D.Double(x, y, x, y - signY * tick));
            }
        }
        g.setFont(labelFont.deriveFont(Font.BOLD, labelFont.getSize2D() * 2.4F));
        FontMetrics titleMetrics = g.getFontMetrics();
        String title = "ZONA DE TIRO";
        g.setColor(new Color(0, 0, 0, 110));
        g.drawString(title, (float) (station.rectX - titleMetrics.stringWidth(title) / 2.0 + 2.0),
                (float) (station.rectY + titleMetrics.getAscent() * 0.35 + 2.0));
        int titleAlpha;
        if (occupied) {
            titleAlpha = 140;
        } else {
            titleAlpha = 240;
        }
        g.setColor(new Color(255, 255, 255, titleAlpha));
        g.drawString(title, (float) (station.rectX - titleMetrics.stringWidth(title) / 2.0),
                (float) (station.rectY + titleMetrics.getAscent() * 0.35));
        String hint = "pate\u00e1 desde ac\u00e1 adentro";
        g.setFont(labelFont);
        int hintAlpha;
        if (occupied) {
            hintAlpha = 120;
        } else {
            hintAlpha = 210;
        }
        g.setColor(new Color(255, 255, 255, hintAlpha));
        // The hint is measured with the label font's metrics taken earlier, the same font it is
        // drawn in.
        g.drawString(hint, (float) (station.rectX - metrics.stringWidth(hint) / 2.0),
                (float) (station.rectY + titleMetrics.getAscent() * 0.35 + metrics.getAscent() + 6.0));
        if (selected || highlighted) {
            // flechas desde la zona hacia cada blanco
            double[] targetXs;
            // One arrow per barrierX value, from 88 beyond the zone on the station's side toward
            // 26 short of the goal line, starting 35% of the way from the zone centre's x toward
            // the tip's x.
            for (int t = 0; t < (targetXs = station.barrierX).length; t++) {
                double tipX = targetXs[t];
                double side = station.side;
                double startY = station.rectY + side * 88.0;
                double tipY = station.arcY - side * 26.0;
                double zoneX = station.rectX;
                double startX = zoneX + (tipX - zoneX) * 0.35;
                g.setStroke(thickStroke);
                int arrowAlpha;
                if (selected) {
                    arrowAlpha = 170;
                } else {
                    arrowAlpha = 90;
                }
                g.setColor(new Color(255, 231, 124, arrowAlpha));
                g.draw(new Line2D.Double(startX, startY, tipX, tipY));
                double angle = Math.atan2(tipY - startY, tipX - startX);
                int headAlpha;
                if (selected) {
                    headAlpha = 230;
                } else {
                    headAlpha = 120;
                }
                drawArrowHead(g, tipX, tipY, angle, 13.0, new Color(255, 231, 124, headAlpha));
            }
        }
        if (selected) {
            String callout = "\u00a1METELA EN CUALQUIERA!";
            g.setColor(calloutColor);
            float x = (float) (station.rectX - metrics.stringWidth(callout) / 2.0);
            double goalY = station.arcY;
            double side = station.side;
            // The callout sits 62 past the goal line on the station's side, 10 further when that
            // side is not negative.
            g.drawString(callout, x, (float) (goalY + side * 62.0 + (side < 0.0 ? 0 : 10)));
        }
        // lanzador de la estación apuntando al centro de la zona
        double angle = Math.atan2(station.rectY - station.shooterY, station.rectX - station.shooterX);
        BufferedImage image = loadLauncherImage();
        AffineTransform oldTransform = g.getTransform();
        g.translate(station.shooterX, station.shooterY);
        g.rotate(angle);
        if (image != null) {
            double width = 104.39999999999999;
            double height = image.getHeight() * width / image.getWidth();
            RenderingHints.Key key = RenderingHints.KEY_INTERPOLATION;
            Object oldHint = g.getRenderingHint(key);
            g.setRenderingHint(key, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            AffineTransform imageTransform = AffineTransform.getTranslateInstance(-36.53999999999999, -height / 2.0);
            imageTransform.scale(width / image.getWidth(), height / image.getHeight());
            g.drawImage(image, imageTransform, null);
            if (oldHint != null) {
                g.setRenderingHint(key, oldHint);
            }
        } else {
            g.setColor(new Color(3885667));
            g.fill(new RoundRectangle2D.Double(-24.0, -24.0, 48.0, 48.0, 10.0, 10.0));
            g.setColor(new Color(10135224));
            g.fill(new Rectangle2D.Double(14.399999999999999, -6.0, 57.6, 12.0));
        }
        g.setTransform(oldTransform);
        if (selected) {
            String remaining = stationBalls - nextBallSlot + " EN EL LANZADOR";
            g.setColor(Color.WHITE);
            float x = (float) (station.shooterX - metrics.stringWidth(remaining) / 2.0);
            double launcherY = station.shooterY;
            // The remaining count goes above the launcher when it is above the zone, below it
            // otherwise.
            int offset = launcherY < station.rectY ? -46 : 58;
            g.drawString(remaining, x, (float) (launcherY + offset));
        }
        // Until the station is done, a ring marks where play continues after it.
        if (!occupied) {
            g.setStroke(THINNER_STROKE);
            g.setColor(new Color(255, 255, 255, 150));
            g.draw(new Ellipse2D.Double(station.waitX - 20.0, station.waitY - 20.0, 40.0, 40.0));
            g.drawString("DESPU\u00c9S SEGU\u00cdS AC\u00c1",
                    (float) (station.waitX - metrics.stringWidth("DESPU\u00c9S SEGU\u00cdS AC\u00c1") / 2.0),
                    (float) (station.waitY + 36.0));
        }
    }

    /** Punta de flecha triangular en (x, y) apuntando según el ángulo. */
    private static void drawArrowHead(Graphics2D g, double x, double y, double angle, double size, Color color) {
        Path2D.Double head = new Path2D.Double();
        // Tip 0.6 × size ahead, base corners 0.7 × size out at ±2.5 rad; size 13 puts the tip 7.8
        // ahead.
        head.moveTo(x + Math.cos(angle) * size * 0.6, y + Math.sin(angle) * size * 0.6);
        double leftAngle = angle + 2.5;
        head.lineTo(x + Math.cos(leftAngle) * size * 0.7, y + Math.sin(leftAngle) * size * 0.7);
        double rightAngle = angle - 2.5;
        head.lineTo(x + Math.cos(rightAngle) * size * 0.7, y + Math.sin(rightAngle) * size * 0.7);
        head.closePath();
        g.setColor(color);
        g.fill(head);
    }


    /**
     * Builds a seven-a-side play match from the routine for playIndex and starts its first run.
     */
    private void startMatch(Stadium stadium) {
        phase = Mode.JUGADA;
        Routine f = Routine.forIndex(playIndex);
        // The index is read back from the Routine that forIndex returned, not kept as passed in.
        playIndex = f.id;

        match = new Match();
        match.blueScore = 0;
        match.redScore = 0;
        activePlayer = null;
        defender = null;

        players.clear();
        Routine.Lineup lineup = new Routine.Lineup(this, f, match, finalJugada, random);
        lineup.difficulty = playDifficulty;
        // Red: the person's slot is id 1 (nameless in watch mode); the others take id i + 3.
        for (int i = 0; i < 7; i++) {
            boolean isPlayer = i == f.playerSlot && !finalJugada;
            Player p = new Player(isPlayer
                    ? (playerLabel != null && !playerLabel.isEmpty() ? playerLabel : "Vos") : null,
                    Team.ROJO);
            p.id = i == f.playerSlot ? 1 : i + 3; 
            p.shirt = isPlayer ? (playerAlias == null ? "" : playerAlias)
                    : String.valueOf(Routine.shirtLabels[i]);
            lineup.red[i] = p;
            match.players.add(p);
        }
        // Blue: index 0 is id 2 with shirt "1" and becomes the AI keeper; the rest take id i + 10.
        for (int i = 0; i < 7; i++) {
            Player b = new Player(null, Team.AZUL);
            b.id = i == 0 ? 2 : i + 10; 
            b.shirt = i == 0 ? "1" : "";
            lineup.blue[i] = b;
            match.players.add(b);
        }
        goalkeeper = lineup.red[f.playerSlot];
        shooter = lineup.blue[0];
        currentPlay = lineup;
        // Goals and kicks are forwarded to the lineup; kicks after a result are not.
        match.listener = new Match.Listener() {
            @Override
            public void onGoal(Team scoringTeam) {
                Routine.Lineup cur = currentPlay;
                if (cur != null) {
                    cur.onGoal(scoringTeam);
                }
                SoundEngine l = listener;
                if (l != null) {
                    l.playEffect(3);
                }
            }

            @Override
            public void onKick(Player kicker) {
                SoundEngine l = listener;
                if (l != null) {
                    l.playEffect(2);
                }
                if (outcome == null) {
                    Routine.Lineup cur = currentPlay;
                    if (cur != null) {
                        cur.onKick(kicker);
                    }
                }
            }
        };
        match.setup(stadium);
        // Target goal: the last blue one; with none, the one with the largest left bound.
        Goal blueGoal = null;
        for (Goal goal : stadium.goals) {
            Goal gm = goal;
            if (gm.team == Team.AZUL) {
                blueGoal = gm;
            }
        }
        if (blueGoal == null) {
            for (Goal goal : stadium.goals) {
                Goal gm = goal;
                if (blueGoal == null || gm.boundsLeft > blueGoal.boundsLeft) {
                    blueGoal = gm;
                }
            }
        }
        if (blueGoal != null) {
            aimCenter = (blueGoal.boundsLeft + blueGoal.boundsRight) / 2.0;
            goalLeft = Math.min(blueGoal.boundsTop, blueGoal.boundsBottom);
            goalBottom = Math.max(blueGoal.boundsTop, blueGoal.boundsBottom);
        }
        direction = 1.0;
        botGoals = 0;
        actionsTaken = 0;
        misses = 0;
        saves = 0;
        goals = 0;
        shotsTaken = 0;
        streak = 0;
        newRecord = false;
        viewTarget = 0.0;
        // Stored frames belong to the old match; with negative extrapolation the first frame is
        // stored at once.
        Arrays.fill(frameCache, null);
        if (aiming < 0.0) {
            storeSnapshot();
        }
        // The play is registered online only when the person plays it.
        if (session != null && !finalJugada) {
            session.registerPlay(phaseKey(Mode.JUGADA), currentDifficulty(), true);
        }
        resetPlay();
    }

    // Puts the match and the current play back at kickoff and clears the ball trail
    private void startPlay() {
        Match m = match;
        m.state = 1;
        m.timer = 0;
        m.countdown = 0;
        Routine.Lineup lineup = currentPlay;
        // The lineup plays for the person when the routine forces it or autoKeep is set.
        lineup.autoKeep = lineup.forceAutoKeep || autoKeep;
        lineup.reset();
        elapsedTicks = 0;
        resultFrames = 0;
        hadBallTouch = false;
        outcome = null;
        // The offset is uniform in [-spread, spread); on NORMAL, spread 11.0 and a draw of 0.75
        // give (1.5 - 1) * 11 = 5.5. currentDifficulty() must lie in 0..2 to index AIM_SPREAD.
        aimOffset = (random.nextDouble() * 2.0 - 1.0) * AIM_SPREAD[currentDifficulty()];
        Body ball = m.getBall();
        for (double[] point : trail) {
            point[0] = ball.x;
            point[1] = ball.y;
            point[2] = 0.0;
            point[3] = 0.0;
        }
        trailIndex = 0;
    }

    /**
     * Draws the plays carousel with its difficulty buttons, coin pill, arrows, dots and toast, and
     * returns the chosen action.
     */
    private Action drawPlaysMenu(Graphics2D g, int w, int h, double s) {
        Action result = Action.NADA;
        if (session != null) {
            session.refreshMoves(false);
        }
        int count = Routine.ALL.length;
        Font diffFont = hud.getScaledFont(4, 12 * s);
        int diffH = toPixel(30 * s);
        int diffW = toPixel(110 * s);
        int diffGap = toPixel(6 * s);
        int diffY = toPixel(h * 0.225);
        // Three difficulty buttons centred in a row at 22.5% of the height.
        int diffX0 = (w - diffW * 3 - diffGap * 2) / 2;
        for (int i = 0; i < 3; i++) {
            boolean selected = (i == playDifficulty);
            int x = diffX0 + i * (diffW + diffGap);
            String hitbox = "entrenamiento:jugada:" + difficultyNames[i].toLowerCase();
            if (hud.drawToggleButton(g, x, diffY, diffW, diffH, true, selected ? colorsWhites : topColors, hitbox)) {
                if (!selected) {
                    playDifficulty = i;
                }
            }
            hud.setTooltip(hitbox,
                    (i == 0) ? "La defensa no te presiona y el arquero tarda en reaccionar"
                    : (i == 1) ? "Un defensor te presiona cuando la tenés y el arquero sabe"
                    : "Te presionan dos, rápido, y el arquero casi no se equivoca",
                    null, x, diffY, diffW, diffH);
            g.setColor(selected ? highlightColor : textColor);
            hud.drawCenteredText(g, diffFont, difficultyNames[i], x, diffW, UiPainter.centerTextY(g, diffFont, diffY, diffH) + hud.pressOffset);
        }

        NanduWebClient.AccountProfile profile = session != null ? session.account : null;
        if (profile != null && profile.coins != null) {
            Font coinFont = hud.getScaledFont(4, 14 * s);
            String coinText = NanduWebClient.formatCoins(profile.coins);
            int icon = toPixel(20 * s);
            int pillW = hud.measureText(g, coinFont, coinText) + toPixel(52 * s);
            int pillX = w - pillW - toPixel(40 * s);
            int pillH = diffH;
            g.setColor(new Color(7, 23, 47, 215));
            g.fillRoundRect(pillX, diffY, pillW, pillH, pillH, pillH);
            BufferedImage coin = ImageScaler.loadImage("/img/moneda.png");
            ImageScaler.drawScaled(g, coin, pillX + toPixel(8 * s), diffY + (pillH - icon) / 2, icon);
            g.setColor(accentColor);
            g.setFont(coinFont);
            g.drawString(coinText, pillX + toPixel(36 * s), UiPainter.centerTextY(g, coinFont, diffY, pillH));
            hud.recordHitbox("entrenamiento:monedas", pillX, diffY, pillW, pillH);
        }
        int listTop = diffY + diffH + toPixel(16 * s);
        int listBottom = h - toPixel(70 * s);
        // The list takes the space left, but at least 300 scaled units.
        int viewH = Math.max(toPixel(300 * s), listBottom - listTop);

        // Cards are at most 400 wide and 78% of the list height; neighbours sit 0.74 of a card
        // width apart.
        int cardW = Math.min(toPixel(400 * s), (int) (viewH * 0.78));
        double cardStep = cardW * 0.74;

        boolean inList = hud.hoverY >= listTop && hud.hoverY < listTop + viewH && hud.hoverX >= 0;
        // A press inside the list becomes a drag once dx = mouseX − hoverX passes 10 units; the
        // position then follows it in card units, clamped to -0.4..count−0.6. With cards 222
        // apart, a dx of −111 from position 2 gives 2.5.
        if (hud.mousePressed && inList && !hud.inputLocked && !hud.inputBlocked) {
            if (!dragging) {
                dragging = true;
                dragMoved = false;
                dragStart = selectionPos;
            }
            int dx = hud.mouseX - hud.hoverX;
            if (Math.abs(dx) > toPixel(10 * s)) {
                dragMoved = true;
            }
            if (dragMoved) {
                selectionPos = Math.max(-0.4, Math.min(count - 0.6, dragStart - dx / cardStep));
            }
        } else if (dragging) {
            // On release a drag snaps the selection to the nearest card; a tap leaves it to the
            // card buttons.
            dragging = false;
            if (dragMoved) {

                hoverShot = (int) Math.max(0, Math.min(count - 1, Math.round(selectionPos)));
                hud.resetFrame();
            }
        }
        // Each wheel step moves one card, and the wheel is consumed.
        if (hud.frameWheel != 0 && !dragging) {
            moveSelection(hud.frameWheel > 0 ? 1 : -1);
            hud.frameWheel = 0;
        }
        // Ease 22% of the gap per frame and snap under 0.002, so a gap of 1 shrinks to 0.78 after
        // one frame.
        if (!dragging) {
            double gap = hoverShot - selectionPos;
            selectionPos = Math.abs(gap) < 0.002 ? hoverShot : selectionPos + gap * 0.22;
        }
        // Keep frames coming while dragging or easing.
        if (dragging || Math.abs(hoverShot - selectionPos) > 0.001) {
            hud.animating = true;
        }
        long now = System.currentTimeMillis();

        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        double center = selectionPos;
        // Farthest cards first, so the centered one is drawn on top
        Arrays.sort(order, (p, q) -> Double.compare(Math.abs(q - center), Math.abs(p - center)));
        hitArea = layoutBox(count, center, cardStep, cardW, viewH, w, listTop);

        // Cards more than 3.2 away are skipped; the rest shrink by 13% per card of distance up to
        // 2.5, so a neighbour draws at 0.87.
        for (int i : order) {
            double dist = i - center;
            if (Math.abs(dist) > 3.2) {
                continue; 
            }
            double t = Math.min(Math.abs(dist), 2.5);
            double scaleAt = 1.0 - t * 0.13;
            int cw = toPixel(cardW * scaleAt);
            int ch = toPixel(viewH * scaleAt);
            int cx = toPixel(w / 2.0 + dist * cardStep - cw / 2.0);
            int cy = listTop + (viewH - ch) / 2;
            // Only the selected card near the centre is drawn as active, with its buttons.
            boolean centered = (i == hoverShot && Math.abs(dist) < 0.5);
            // Play numbers passed on are 1-based, while order and Routine.ALL are 0-based.
            Action a = drawPlayCard(g, i + 1, cx, cy, cw, ch, s * scaleAt, centered, now, Math.abs(dist));
            if (a != Action.NADA) {
                result = a;
            }
        }

        int arrow = toPixel(56 * s);
        int arrowY = listTop + (viewH - arrow) / 2;
        int leftArrowX = w / 2 - cardW / 2 - arrow / 2;
        int rightArrowX = w / 2 + cardW / 2 - arrow / 2;
        Font ar = hud.getScaledFont(4, 30 * s);
        Color[] arrowColors = {new Color(12, 30, 66), new Color(28, 91, 214), new Color(18, 60, 150)};
        // Arrows show only when there is a card on that side.
        if (hoverShot > 0) {
            if (hud.drawToggleButton(g, leftArrowX, arrowY, arrow, arrow, true, arrowColors, "entrenamiento:jugadas:izq")) {
                moveSelection(-1);
            }
            g.setColor(textColor);
            hud.drawCenteredText(g, ar, "\u2039", leftArrowX, arrow, UiPainter.centerTextY(g, ar, arrowY, arrow) + hud.pressOffset);
        }
        if (hoverShot < count - 1) {
            if (hud.drawToggleButton(g, rightArrowX, arrowY, arrow, arrow, true, arrowColors, "entrenamiento:jugadas:der")) {
                moveSelection(1);
            }
            g.setColor(textColor);
            hud.drawCenteredText(g, ar, "\u203a", rightArrowX, arrow, UiPainter.centerTextY(g, ar, arrowY, arrow) + hud.pressOffset);
        }

        int dot = toPixel(9 * s);
        int dotGap = toPixel(10 * s);
        int dotsW = count * dot + (count - 1) * dotGap;
        int dotsX = (w - dotsW) / 2;
        int dotsY = listTop + viewH + toPixel(14 * s);
        // One dot per play, brighter when unlocked; clicking near one selects its play.
        for (int i = 0; i < count; i++) {
            int dx = dotsX + i * (dot + dotGap);
            g.setColor(i == hoverShot ? accentColor
                    : isPlayUnlocked(i + 1) ? new Color(255, 255, 255, 150) : new Color(255, 255, 255, 60));
            g.fillOval(dx, dotsY, dot, dot);
            if (hud.isClicked(dx - dotGap / 2, dotsY - dot, dot + dotGap, dot * 3)
                    && hud.isDragReleasedIn(dx - dotGap / 2, dotsY - dot, dot + dotGap, dot * 3)) {
                hoverShot = i;
            }
            hud.recordHitbox("entrenamiento:puntojugada:" + Routine.ALL[i].id, dx - dotGap / 2, dotsY - dot, dot + dotGap, dot * 3);
        }

        String note = statusText;
        if (note != null && noteExpiry > now) {
            Font toast = hud.getScaledFont(4, 14 * s);
            int tw = hud.measureText(g, toast, note) + toPixel(40 * s);
            int th = toPixel(34 * s);
            int tx = (w - tw) / 2;
            int ty = h - th - toPixel(10 * s);
            g.setColor(new Color(7, 23, 47, 230));
            g.fillRoundRect(tx, ty, tw, th, th, th);
            g.setColor(accentColor);
            hud.drawCenteredText(g, toast, note, tx, tw, UiPainter.centerTextY(g, toast, ty, th));
            hud.recordHitbox("entrenamiento:nota:" + note, tx, ty, tw, th);
            hud.animating = true;
        }
        // Keep frames coming while a confirmation is armed, so the button returns to the buy look
        // when it runs out.
        if (confirmId != 0 && now < confirmDeadline) {
            hud.animating = true;
        }
        // A request plays the selected play when unlocked, else starts or confirms its purchase.
        if (buyRequested) {
            buyRequested = false;
            if (isPlayUnlocked(getSelection())) {
                playIndex = getSelection();
                return Action.JUGAR;
            }
            buyShot(getSelection());
        }
        return result;
    }

    /**
     * Judges a play each frame: after a result it waits 110 frames (50 for CORTADA) and restarts;
     * otherwise it asks the lineup for an outcome.
     */
    private void tick() {
        elapsedTicks++;
        if (outcome != null) {
            resultFrames++;
            if (resultFrames >= (outcome == Outcome.CORTADA ? 50 : 110)) {
                resetPlay();
            }
            return;
        }
        Outcome done = currentPlay.checkOutcome();
        if (done != null) {
            recordEvent(done);
        }
    }

    /**
     * Records a play result and its streak.
     */
    private void recordEvent(Outcome result) {
        outcome = result;
        resultFrames = 0;
        newRecord = false;

        // A cut play is counted apart and is not a shot.
        if (result == Outcome.CORTADA) {
            botGoals++;             
            return;
        }
        actionsTaken++; 
        shotsTaken++; 
        if (result == Outcome.GOL) {
            goals++; 
        } else if (result == Outcome.ATAJADA) {
            saves++; 
        } else {
            misses++;
        }

        // In watch mode tallies count but the streak and record do not.
        if (finalJugada) {
            return;
        }

        if (result != Outcome.GOL) {
            streak = 0;
            return;
        }
        streak++;
        // A record updates the local best and is reported when the person played or autoPlay is
        // set.
        if (streak > bestScore()) {
            newRecord = true;
            bestScores.put(sessionKey(), streak);

            if (session != null && (!autoKeep || autoPlay)) {
                session.submitScore(phaseKey(Mode.JUGADA), currentDifficulty(), streak);
            }
        }
    }

    /**
     * The play result text; saves and FALTA name the lineup's reason when it gives one.
     */
    private String eventMessage() {
        switch (outcome) {
            case GOL:     return finalJugada ? "¡GOL!" : "¡GOLAZO!";

            case ATAJADA:
                if (currentPlay != null && currentPlay.blockedByDefender) {
                    return finalJugada ? "¡LA TAPÓ EL DEFENSOR!" : "¡TE LA TAPÓ EL DEFENSOR!";
                }
                // Event: Goalkeeper saves the ball
                if (currentPlay != null && currentPlay.keeperCleared) {
                    return "¡TE LA SACÓ EL ARQUERO!";
                }
                return finalJugada ? "¡LA ATAJÓ!" : "¡TE LA ATAJÓ!";

            // Event: time
            case TIEMPO:  return "SE ACABÓ EL TIEMPO";

            case FALTA:
                if (currentPlay != null && currentPlay.goalOffPlay) {
                    return "¡GOL, PERO FUERA DE LA JUGADA!";
                }
                return "¡SEGUÍ LA JUGADA!";
            case ROBADA:  return "¡TE LA ROBARON!";

            case PERDIDA: return "¡SE PERDIÓ EL PASE!";
            case CORTADA: return "SE CORTÓ: OTRA VEZ";
            default:      return "¡AFUERA!";      
        }
    }

    /**
     * Key prefix "jugada-" plus the routine key of play j.
     */
    static String shotId(int j) {
        return "jugada-" + Routine.forIndex(j).key;
    }

    private int streakFor(int j) {
        // Bests are kept per play and per difficulty, for example "jugada-" + key + "-1" on NORMAL,
        // and the higher of the local and the session value wins.
        String key = shotId(j) + "-" + playDifficulty;
        int local = bestScores.getOrDefault(key, 0);
        return session != null ? Math.max(local, session.trainingScore(key)) : local;
    }

    /**
     * Buys play index in two taps; it needs an online, enabled session and a logged-in account.
     */
    private void buyShot(int index) {
        if (session == null || !session.online || session.disabled) {
            showToast("Sin conexión con CanchaNet: no se puede comprar");
            return;
        }
        if (!session.isLoggedIn()) {
            showToast("Entrá con tu cuenta para comprar jugadas");
            return;
        }
        long now = System.currentTimeMillis();
        // A new index or an expired arm only arms the purchase for 3.5 seconds.
        if (confirmId != index || now > confirmDeadline) {
            // First press arms the purchase; pressing again before the deadline buys it
            confirmId = index;
            confirmDeadline = now + 3500;
            return;
        }
        // Second tap in time: clear the arm, mark the play as buying and start the purchase; the
        // callback clears the mark and shows the result.
        confirmId = 0;
        buyingId = index;
        session.buyMove(Routine.forIndex(index).key, err -> {
            buyingId = 0;
            showToast(err == null ? "¡Listo! " + Routine.forIndex(index).name + " ya es tuya" : err);
        });
    }



  /** Dibuja la tarjeta de una jugada: imagen, descripción y los botones TOP,
      JUGAR/MIRAR o COMPRAR. Devuelve la acción elegida. */
  private Action drawPlayCard(Graphics2D g, int index, int x, int y, int w, int h, double scale, boolean hover, long now, double pulse) {
    Routine routine;
    String id = (routine = Routine.forIndex(index)).key;
    boolean owned;
    boolean unlocked = owned = isPlayUnlocked(index);
    // Cards fade with distance from the centre, 0.28 per card and never below 0.35; one card off
    // draws at 0.72.
    float grateAlpha = (float) Math.max(0.35, 1.0 - pulse * 0.28);
    drawPanel(g, x, y, w, h, scale, hover);
    int pad = toPixel(scale * 14);
    int imageW = w - pad * 2;
    int imageH = imageW / 2;
    BufferedImage image = ThumbnailCache.playImage(index);

    int imageX = x + pad;
    int imageY = y + pad;
    drawRoundedImage(g, image, imageX, imageY, imageW, imageH, toPixel(scale * 16), grateAlpha);
    // Locked plays show their price over the picture.
    if (!unlocked) {
      Font lockFont = hud.getScaledFont(4, scale * 13);
      String lockLabel = "\uD83D\uDD12 " + priceLabel(index);
      int lockW = hud.measureText(g, lockFont, lockLabel) + toPixel(scale * 24);
      int lockH = toPixel(scale * 28);
      int lockX = imageX + toPixel(scale * 10);
      int lockY = imageY + toPixel(scale * 10);
      g.setColor(new Color(7, 23, 47, 220));
      g.fillRoundRect(lockX, lockY, lockW, lockH, lockH, lockH);
      g.setColor(accentColor);
      hud.drawCenteredText(g, lockFont, lockLabel, lockX, lockW, UiPainter.centerTextY(g, lockFont, lockY, lockH));
    }
    int textY = imageY + imageH + toPixel(scale * 26);
    Font badgeFont = this.hud.getScaledFont(4, scale * 12);
    Font titleFont = this.hud.getScaledFont(4, scale * 24);
    Font bodyFont = this.hud.getScaledFont(0, scale * 13);
    Font metaFont = this.hud.getScaledFont(2, scale * 12);
    g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(),
        (int) (grateAlpha * 255f)));
    g.setFont(badgeFont);
    // GRATIS for routines with no cost, TUYA for owned ones.
    String badge = routine.cost <= 0.0 ? "  ·  GRATIS" : (owned ? "  ·  TUYA" : "");
    g.drawString("JUGADA " + index + badge, imageX, textY);
    textY += toPixel(scale * 28);
    g.setColor(new Color(255, 255, 255, (int) (grateAlpha * 255f)));
    g.setFont(titleFont);
    g.drawString(fitText(g, titleFont, routine.name.toUpperCase(), imageW), imageX, textY);
    // Side cards get a dark veil and select themselves on a click, unless the pointer is over the
    // centred card.
    if (!hover) {
      g.setColor(new Color(4, 10, 28, (int) Math.min(170, 70 + pulse * 45)));
      g.fillRoundRect(x, y, w, h, toPixel(scale * 26), toPixel(scale * 26));
      this.hud.recordHitbox("entrenamiento:jugada:" + id, x, y, w, h);
      if (!isHovered() && this.hud.isClicked(x, y, w, h) && this.hud.isDragReleasedIn(x, y, w, h)) {
        hoverShot = index - 1;
      }
      return Action.NADA;
    }
    this.hud.recordHitbox("entrenamiento:jugada:" + id, x, y, w, toPixel(scale * 40));
    textY += toPixel(scale * 22);
    g.setColor(labelColor);
    for (String line : this.hud.wrapText(g, bodyFont, routine.description, imageW)) {
      g.setFont(bodyFont);
      g.drawString(line, imageX, textY);
      textY += toPixel(scale * 18);
    }
    int pillY = textY + toPixel(scale * 4);
    Font pillFont = hud.getScaledFont(4, scale * 10);
    int pillH = toPixel(scale * 20);
    int pillX = imageX;
    // Tag pills stop at the first that would pass the card's right padding.
    for (String pp : routine.tags()) {
      int pillW = hud.measureText(g, pillFont, pp) + toPixel(scale * 16);
      if (pillX + pillW > x + w - pad)
        break;
      g.setColor(new Color(56, 182, 255, 60));
      g.fillRoundRect(pillX, pillY, pillW, pillH, pillH, pillH);
      g.setColor(textColor);
      hud.drawCenteredText(g, pillFont, pp, pillX, pillW, UiPainter.centerTextY(g, pillFont, pillY, pillH));
      pillX += pillW + toPixel(scale * 6);
    }
    textY = pillY + pillH + toPixel(scale * 20);
    g.setColor(labelColor);
    g.setFont(metaFont);
    int pases = routine.passCount();
    String footer = "7 vs 7  ·  " + pases + (routine.passCount() == 1 ? " pase" : " pases")
        + "  ·  la definís vos (el " + routine.roleName() + ")";
    g.drawString(fitText(g, metaFont, footer, imageW), imageX, textY);
    textY += toPixel(scale * 20);
    int record = streakFor(index);
    g.setColor(record > 0 ? bestTimeColor : labelColor);
    String line = record > 0 ? ("Tu récord: " + record + (record == 1 ? " jugada" : " jugadas seguidas") + " con gol")
        : ("Todavía sin récord en " + difficultyNames[playDifficulty].toLowerCase());
    g.drawString(fitText(g, metaFont, line, imageW), imageX, textY);
    int buttonH = toPixel(scale * 50);
    int buttonY = y + h - pad - buttonH;
    int buttonGap = toPixel(scale * 8);
    int TOP_W = toPixel(scale * 70);
    int buttonX = imageX + TOP_W + buttonGap;
    int buttonW = imageW - TOP_W - buttonGap;
    int laneW = (buttonW - buttonGap) / 2;
    Font btnF = this.hud.getScaledFont(4, scale * 13);
    Font emphF = this.hud.getScaledFont(4, scale * 14);
    Font subF = this.hud.getScaledFont(2, scale * 10);
    // TOP opens this play's leaderboard at the current play difficulty.
    if (this.hud.drawToggleButton(g, imageX, buttonY, TOP_W, buttonH, true, topColors, "entrenamiento:topjugada")) {
      cooldown = index;
      level = playDifficulty;
    }
    this.hud.setTooltip("entrenamiento:topjugada", "El top de " + routine.name.toLowerCase()
        + ": las jugadas seguidas terminadas en gol", null, imageX, buttonY, TOP_W, buttonH);
    g.setColor(accentColor);
    this.hud.drawCenteredText(g, btnF, "TOP", imageX, TOP_W,
        UiPainter.centerTextY(g, btnF, buttonY, buttonH) + this.hud.pressOffset);
    // Owned plays offer JUGAR and MIRAR; both set playIndex and return their action.
    if (owned) {
      Action action = Action.NADA;
      if (this.hud.drawToggleButton(g, buttonX, buttonY, laneW, buttonH, true, playColors, "entrenamiento:jugar")) {
        playIndex = index;
        action = Action.JUGAR;
      }
      this.hud.setTooltip("entrenamiento:jugar", "Vos sos el " + routine.roleName()
          + ": seguí la jugada y definila (Enter)", null, buttonX, buttonY, laneW, buttonH);
      g.setColor(textColor);
      this.hud.drawCenteredText(g, emphF, "JUGAR", buttonX, laneW,
          UiPainter.centerTextY(g, emphF, buttonY, buttonH) - toPixel(scale * 5) + this.hud.pressOffset);
      g.setColor(new Color(255, 255, 255, 200));
      this.hud.drawCenteredText(g, subF, "la definís vos", buttonX, laneW,
          buttonY + buttonH - buttonGap + this.hud.pressOffset);
      int watchX = buttonX + laneW + buttonGap;
      if (this.hud.drawToggleButton(g, watchX, buttonY, laneW, buttonH, true, colorsBlue, "entrenamiento:mirar")) {
        playIndex = index;
        action = Action.MIRAR;
      }
      this.hud.setTooltip("entrenamiento:mirar", "La hacen los bots, hasta el gol", null, watchX, buttonY, laneW, buttonH);
      g.setColor(textColor);
      this.hud.drawCenteredText(g, emphF, "MIRAR", watchX, laneW,
          UiPainter.centerTextY(g, emphF, buttonY, buttonH) - toPixel(scale * 5) + this.hud.pressOffset);
      g.setColor(new Color(255, 255, 255, 190));
      this.hud.drawCenteredText(g, subF, "la hacen los bots", watchX, laneW,
          buttonY + buttonH - toPixel(scale * 8) + this.hud.pressOffset);
      return action;
    }
    // While buying, a disabled placeholder replaces the buy button.
    if (buyingId == index) {
      g.setColor(new Color(16, 34, 76, 225));
      g.fillRoundRect(buttonX, buttonY, buttonW, buttonH, toPixel(scale * 12), toPixel(scale * 12));
      g.setColor(labelColor);
      hud.drawCenteredText(g, btnF, "COMPRANDO…", buttonX, buttonW, UiPainter.centerTextY(g, btnF, buttonY, buttonH));
      this.hud.recordHitbox("entrenamiento:comprandojugada:" + id, buttonX, buttonY, buttonW, buttonH);
      this.hud.animating = true;
      return Action.NADA;
    }
    // An armed confirmation turns the button into the confirm style until the deadline.
    boolean confirming = confirmId == index && now < confirmDeadline;
    String buyTag = confirming ? ("entrenamiento:confirmarjugada:" + id) : ("entrenamiento:comprarjugada:" + id);
    if (this.hud.drawToggleButton(g, buttonX, buttonY, buttonW, buttonH, true, confirming ? confirmColors : buyColors,
        buyTag)) {
      buyShot(index);
    }
    this.hud.setTooltip(buyTag, confirming ? "Tocá otra vez para comprarla" : "Se compra una vez y queda tuya", null,
        buttonX, buttonY, buttonW, buttonH);
    if (confirming) {
      g.setColor(textColor);
      hud.drawCenteredText(g, btnF, "¿SEGURO? TOCÁ OTRA VEZ", buttonX, buttonW,
          UiPainter.centerTextY(g, btnF, buttonY, buttonH) + this.hud.pressOffset);
    } else {
      String label = priceLabel(index);
      int iconSize = toPixel(scale * 20);
      int textW = hud.measureText(g, btnF, "COMPRAR · " + label);
      int rowX = buttonX + (buttonW - textW - iconSize - toPixel(scale * 6)) / 2;
      BufferedImage coinImage = ImageScaler.loadImage("/img/moneda.png");
      ImageScaler.drawScaled(g, coinImage, rowX, buttonY + (buttonH - iconSize) / 2 + this.hud.pressOffset, iconSize);
      g.setColor(highlightColor);
      g.setFont(btnF);
      g.drawString("COMPRAR · " + label, rowX + iconSize + toPixel(scale * 6),
          UiPainter.centerTextY(g, btnF, buttonY, buttonH) + this.hud.pressOffset);
    }
    return Action.NADA;
  }

  /** Dibuja el marcador de arriba, los pasos de la jugada y el aviso en curso. */
  private void drawStatsPanel(Graphics2D g, int cx, int y, double scale) {
    int sw = toPixel(scale * 600);
    int sh = toPixel(scale * 58);
    int sx = (cx - sw) / 2;
    int sy = toPixel(scale * 10);
    g.setColor(new Color(7, 23, 47, 215));
    g.fillRoundRect(sx, sy, sw, sh, toPixel(scale * 20), toPixel(scale * 20));
    g.setColor(new Color(255, 255, 255, 40));
    g.setStroke(new BasicStroke((float) (scale * 1.2)));
    g.drawRoundRect(sx, sy, sw - 1, sh - 1, toPixel(scale * 20), toPixel(scale * 20));
    Font lblF = hud.getScaledFont(2, scale * 11);
    Font valF = hud.getScaledFont(4, scale * 20);
    String[] lbls;
    String[] vals;
    // Watch mode shows cut plays in place of misses and streak; misses are shots minus goals.
    if (finalJugada) {
      lbls = new String[] { "JUGADAS", "GOLES", "ATAJADAS", "CORTADAS", "MIRANDO" };
      vals = new String[] { shotsTaken + "", goals + "", saves + "", botGoals + "", "BOTS" };
    } else {
      lbls = new String[] { "JUGADAS", "GOLES", "FALLADAS", "RACHA", "R\u00c9CORD" };
      vals = new String[] { shotsTaken + "", goals + "", (shotsTaken - goals) + "", streak + "", bestScore() + "" };
    }
    int cw = sw / 5;
    for (int i = 0; i < 5; i++) {
      int ccx = sx + i * cw;
      g.setColor(labelColor);
      hud.drawCenteredText(g, lblF, lbls[i], ccx, cw, sy + toPixel(scale * 20));
      Color vc = i == 1 ? bestTimeColor
          : (i == 2 && !finalJugada && shotsTaken > goals)
              ? missColor
              : (i == 4 ? accentColor : textColor);
      g.setColor(vc);
      hud.drawCenteredText(g, valF, vals[i], ccx, cw, sy + toPixel(scale * 46));
    }
    this.hud.recordHitbox("entrenamiento:jugadamarcador:" + shotsTaken + ":" + goals + ":" + botGoals, sx, sy, sw, sh);
    if (!finalJugada) {
      this.hud.recordHitbox("entrenamiento:racha:" + streak + ":" + bestScore(), sx, sy, sw, sh);
    }
    Routine routine;
    if (currentPlay != null) {
      routine = currentPlay.routine;
    } else {
      routine = Routine.forIndex(playIndex);
    }
    int shotIndex;
    if (currentPlay != null) {
      shotIndex = currentPlay.stepIndex();
    } else {
      shotIndex = 0;
    }
    // Estado de cada chip: 3 título, 2 paso hecho, 1 paso en curso, 0 pendiente.
    List<String> tags = new ArrayList<>();
    List<Integer> pplColors = new ArrayList<>();
    tags.add("J" + routine.id + " · " + routine.name.toUpperCase()
        + (finalJugada ? " · MIRANDO" : " · " + difficultyNames[playDifficulty]));
    pplColors.add(3);
    // A step is done when before the lineup's step index or when the play ended in a goal, and
    // current when it is the step index with no result yet.
    for (int i = 0; i < routine.events.size(); i++) {
      tags.add(routine.events.get(i).name);
      pplColors.add(i < shotIndex || outcome == Outcome.GOL ? 2 : (i == shotIndex && outcome == null ? 1 : 0));
    }
    Font ppF = this.hud.getScaledFont(4, scale * 11);
    int ppGap = toPixel(scale * 6);
    int pph = toPixel(scale * 24);
    int chipY = sy + sh + toPixel(scale * 6);
    int n = tags.size();
    int[] widths = new int[n];
    int totalW = 0;
    for (int i = 0; i < n; i++) {
      int chipW = hud.measureText(g, ppF, (pplColors.get(i) == 2 ? "✓ " : "") + tags.get(i)) + toPixel(scale * 22);
      widths[i] = chipW;
      totalW += chipW;
    }
    // Chips are centred as one row.
    int psx = (cx - (totalW + (n - 1) * ppGap)) / 2;
    for (int i = 0; i < n; i++) {
      int kPpc = pplColors.get(i);
      Color bgC = kPpc == 3 ? new Color(28, 91, 214, 235)
          : (kPpc == 2 ? new Color(0, 191, 99, 225)
              : (kPpc == 1 ? new Color(255, 231, 124, 235) : new Color(7, 23, 47, 200)));
      g.setColor(bgC);
      g.fillRoundRect(psx, chipY, widths[i], pph, pph, pph);
      g.setColor(kPpc == 1 ? highlightColor : textColor);
      hud.drawCenteredText(g, ppF, (kPpc == 2 ? "✓ " : "") + tags.get(i), psx, widths[i],
          UiPainter.centerTextY(g, ppF, chipY, pph));
      psx += widths[i] + ppGap;
    }
    this.hud.recordHitbox("entrenamiento:jugando:jugada:" + routine.key + ":" + shotIndex,
        (cx - totalW) / 2, chipY, totalW, pph);
    Routine.Lineup announcement;
    if ((announcement = currentPlay) != null && announcement.notice != null && announcement.progress > 0
        && outcome == null) {
      // t = (100 − progress) / 60 seconds; alpha rises over the first 0.15 and falls over the last
      // 0.3 before 100/60, so progress 91 gives full alpha and progress 0 gives none.
      double t = (100 - announcement.progress) / 60.0;
      float alpha = (float) Math
          .max(0.0, Math.min(1.0, Math.min(t / 0.15, (100.0 / 60.0 - t) / 0.3)));
      Font bigF = hud.getScaledFont(4, scale * 30);
      String noticeText = currentPlay.notice;
      int bw = hud.measureText(g, bigF, noticeText) + toPixel(scale * 60);
      int noticeHeight = toPixel(scale * 54);
      int noticeX = (cx - bw) / 2;
      int noticeY = chipY + pph + toPixel(scale * 14);
      Composite composite = g.getComposite();
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      g.setColor(new Color(5, 12, 30, 200));
      g.fillRoundRect(noticeX, noticeY, bw, noticeHeight, noticeHeight, noticeHeight);
      // Notices that start with "¡OLÉ" get an orange border.
      g.setColor(noticeText.startsWith("\u00a1OL\u00c9") ? new Color(255, 150, 60) : accentColor);
      g.setStroke(new BasicStroke((float) (scale * 2.2)));
      g.drawRoundRect(noticeX, noticeY, bw - 1, noticeHeight - 1, noticeHeight, noticeHeight);
      hud.drawCenteredText(g, bigF, noticeText, noticeX, bw,
          UiPainter.centerTextY(g, bigF, noticeY, noticeHeight));
      g.setComposite(composite);
      this.hud.recordHitbox("entrenamiento:jugadaaviso:" + noticeText, noticeX, noticeY, bw, noticeHeight);
    }
    // Asks for another frame on every call, so the play overlay keeps redrawing.
    hud.animating = true;
  }

  /** Arma los bits de dirección (8/4 en x, 2/1 en y) que llevan la velocidad
      del disco hacia el objetivo, con el empuje limitado a strength. */
  private static int shotTo(Body disc, double targetX, double targetY, double strength) {
    // Target 10 to the right with strength 2.5 gives a wanted speed of 1.4; with the disc already
    // at 0.5 the difference 0.9 sets bit 8. Within 0.05 of the wanted speed no bit is set, and
    // strength 0 only brakes.
    double rx = Math.max(-strength, Math.min(strength, (targetX - disc.x) * 0.14));
    double ry = Math.max(-strength, Math.min(strength, (targetY - disc.y) * 0.14));
    double dirX = rx - disc.vx;
    double dirY = ry - disc.vy;
    int mask = 0;
    if (dirX > 0.05) {
      mask |= 8;
    } else if (dirX < -0.05) {
      mask |= 4;
    }
    if (dirY > 0.05) {
      mask |= 2;
    } else if (dirY < -0.05) {
      mask |= 1;
    }
    return mask;
  }

  /** Prende o apaga una bandera y pone o quita el bit 16 de la máscara. */
  private int toggleFlag(int mask, int flag) {
    boolean[] setf = flags;
    boolean on = setf[flag];
    // Consecutive calls flip the stored flag, so bit 16 is set on one call and cleared on the
    // next.
    setf[flag] = !on;
    if (!on) {
      return mask | 16;
    }
    return mask & ~16;
  }

  /** Apaga la bandera y quita el bit 16 de la máscara. */
  private int clearFlag(int mask, int flag) {
    flags[flag] = false;
    return mask & ~16;
  }


    /**
     * Best streak for a shot type (the parameter is a kickKind index) in the given role at the
     * selected difficulty field: type 2 as keeper on NORMAL reads "arquero-pase-1". The larger of
     * the local and the session value wins.
     */
    private int bestScore(int difficulty, boolean goalieMode) {
        String mode = goalieMode ? "arquero" : "tirador";
        String shot = difficulty > 0 ? "-" + kickKeys[difficulty] : "";
        String key = mode + shot + "-" + this.difficulty;
        int local = bestScores.getOrDefault(key, 0);
        if (session != null) { local = Math.max(local, session.trainingScore(key)); }
        return local;
    }

    /**
     * Buys a shot type in two taps, with the same checks as buyShot; confirmIndex arms it for 3.5
     * seconds.
     */
    private void buyShotType(int difficulty) {
        if (session == null || !session.online || session.disabled) {
            showToast("Sin conexión con ÑandutíHax: no se puede comprar"); return; }
        if (!session.isLoggedIn()) {
            showToast("Entrá con tu cuenta para comprar tipos de tiro"); return; }
        long now = System.currentTimeMillis();
        if (confirmIndex != difficulty || now > confirmUntil) {
            confirmIndex = difficulty;
            confirmUntil = now + 3500;
            return;
        }
        confirmIndex = -1;
        buyingIndex = difficulty;
        session.buyShot(kickKeys[difficulty], error -> {
            buyingIndex = -1;
            showToast(error != null ? error : "¡Listo! " + modeNames[difficulty] + " ya es tuyo");
        });
    }

    /**
     * Dibuja la pantalla de circuitos: dificultad, monedas, rueda de niveles
     * y puntos; devuelve la acción elegida en este frame.
     */
    private Action drawCircuitsMenu(Graphics2D g, int width, int height, double f) {
        if (session != null) {
            session.refreshCircuits(false);
        }
        int count = Stage.STAGES.length;
        Font smallFont = hud.getScaledFont(4, 12 * f);
        int btnH = toPixel(30 * f);
        int btnW = toPixel(110 * f);
        int gap = toPixel(6 * f);
        // Same layout as the plays menu, with its own drag fields and circuit numbers counted from
        // 1.
        int y = toPixel(height * 0.225);
        int startX = (width - (btnW * 3 + gap * 2)) / 2;
        for (int i = 0; i < 3; i++) {
            boolean sel = (i == circuitDifficulty);
            int x = startX + i * (btnW + gap);
            String id = "entrenamiento:circuito:" + difficultyNames[i].toLowerCase();
            if (hud.drawToggleButton(g, x, y, btnW, btnH, true, sel ? colorsWhites : topColors, id) && !sel) {
                circuitDifficulty = i;
            }
            hud.setTooltip(id,
                    "El arquero y los defensores " + (i == 0 ? "tardan en reaccionar y se equivocan seguido" : i == 1 ? "juegan como alguien que sabe" : "casi no se equivocan"),
                    null, x, y, btnW, btnH);
            g.setColor(sel ? highlightColor : textColor);
            hud.drawCenteredText(g, smallFont, difficultyNames[i],
                    x, btnW, UiPainter.centerTextY(g, smallFont, y, btnH) + hud.pressOffset);
        }
        NanduWebClient.AccountProfile user = session != null ? session.account : null;
        if (user != null && user.coins != null) {
            Font coinFont = hud.getScaledFont(4, 14 * f);
            String amount = NanduWebClient.formatCoins(user.coins);
            int coinW = hud.measureText(g, coinFont, amount) + toPixel(52 * f);
            int coinX = width - coinW - toPixel(40 * f);
            int coinY = y;
            int coinH = btnH;
            g.setColor(new Color(7, 23, 47, 215));
            g.fillRoundRect(coinX, coinY, coinW, coinH, coinH, coinH);
            BufferedImage coin = ImageScaler.loadImage("/img/moneda.png");
            ImageScaler.drawScaled(g, coin, coinX + toPixel(8 * f), coinY + (coinH - toPixel(20 * f)) / 2, toPixel(20 * f));
            g.setColor(accentColor);
            g.setFont(coinFont);
            g.drawString(amount, coinX + toPixel(36 * f), UiPainter.centerTextY(g, coinFont, coinY, coinH));
            hud.recordHitbox("entrenamiento:monedas", coinX, coinY, coinW, coinH);
        }
        int mapTop = y + btnH + toPixel(16 * f);
        int mapH = height - toPixel(70 * f) - mapTop;
        mapH = Math.max(toPixel(300 * f), mapH);
        int mapSize = Math.min(toPixel(400 * f), (int) (mapH * 0.78));
        double pitch = mapSize * 0.74;
        boolean inDrag = !hud.inputLocked && !hud.inputBlocked
                && hud.hoverY >= mapTop && hud.hoverY < mapTop + mapH && hud.hoverX >= 0;
        if (hud.mousePressed && inDrag) {
            if (!dragging2) {
                dragging2 = true;
                dragMoved2 = false;
                dragStart2 = ballPos;
            }
            int dragDx = hud.mouseX - hud.hoverX;
            if (Math.abs(dragDx) > toPixel(10 * f)) {
                dragMoved2 = true;
            }
            if (dragMoved2) {
                ballPos = Math.max(-0.4, Math.min(count - 0.6, dragStart2 - dragDx / pitch));
            }
        } else if (dragging2) {
            dragging2 = false;
            if (dragMoved2) {
                hoveredCircuit = (int) Math.max(0, Math.min(count - 1, Math.round(ballPos)));
                hud.resetFrame();
            }
        }
        if (hud.frameWheel != 0 && !dragging2) {
            moveLevel(hud.frameWheel > 0 ? 1 : -1);
            hud.frameWheel = 0;
        }
        if (!dragging2) {
            double gapTo = hoveredCircuit - ballPos;
            ballPos = Math.abs(gapTo) < 0.002 ? hoveredCircuit : ballPos + gapTo * 0.22;
        }
        if (dragging2 || Math.abs(hoveredCircuit - ballPos) > 0.001) {
            hud.animating = true;
        }
        Action action = Action.NADA;
        long now = System.currentTimeMillis();
        Integer[] drawOrder = new Integer[count];
        for (int i = 0; i < count; i++) {
            drawOrder[i] = i;
        }
        final double focusPos = ballPos;
        // Los más lejanos primero, para que el del centro quede encima
        Arrays.sort(drawOrder, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(Math.abs(b - focusPos), Math.abs(a - focusPos));
            }
        });
        hitArea = layoutBox(count, focusPos, pitch, mapSize, mapH, width, mapTop);
        for (int slot = 0; slot < count; slot++) {
            int stage = drawOrder[slot];
            double dist = stage - focusPos;
            if (Math.abs(dist) > 3.2) {
                continue;
            }
            double zoom = 1.0 - Math.min(Math.abs(dist), 2.5) * 0.13;
            int w = toPixel(mapSize * zoom);
            int h = toPixel(mapH * zoom);
            int x = toPixel(width / 2.0 + dist * pitch - w / 2.0);
            int y2 = mapTop + (mapH - h) / 2;
            boolean isHover = stage == hoveredCircuit && Math.abs(dist) < 0.5;
            // A JUGAR press on the centred card picks its circuit and returns CIRCUITO.
            if (drawCircuitCard(g, Stage.STAGES[stage], x, y2, w, h, f * zoom, isHover, now, Math.abs(dist))) {
                circuitIndex = Stage.STAGES[stage].number;
                action = Action.CIRCUITO;
            }
        }
        double arrowSize = 56 * f;
        int arrowW = toPixel(arrowSize);
        int arrowH = toPixel(arrowSize);
        int arrowY = mapTop + (mapH - arrowH) / 2;
        int midX = width / 2;
        int leftArrowX = midX - mapSize / 2 - arrowW / 2;
        int rightArrowX = midX + mapSize / 2 - arrowW / 2;
        Font arrowFont = hud.getScaledFont(4, 30 * f);
        Color[] arrowColors = {new Color(12, 30, 66), new Color(28, 91, 214), new Color(18, 60, 150)};
        if (hoveredCircuit > 0) {
            if (hud.drawToggleButton(g, leftArrowX, arrowY, arrowW, arrowH, true, arrowColors, "entrenamiento:carrusel:izq")) {
                moveLevel(-1);
            }
            g.setColor(textColor);
            hud.drawCenteredText(g, arrowFont, "‹", leftArrowX, arrowW, UiPainter.centerTextY(g, arrowFont, arrowY, arrowH) + hud.pressOffset);
        }
        if (hoveredCircuit < count - 1) {
            if (hud.drawToggleButton(g, rightArrowX, arrowY, arrowW, arrowH, true, arrowColors, "entrenamiento:carrusel:der")) {
                moveLevel(1);
            }
            g.setColor(textColor);
            hud.drawCenteredText(g, arrowFont, "›", rightArrowX, arrowW, UiPainter.centerTextY(g, arrowFont, arrowY, arrowH) + hud.pressOffset);
        }
        int dotSize = toPixel(9 * f);
        int dotGap = toPixel(10 * f);
        int dotsStartX = (width - (dotSize * count + dotGap * (count - 1))) / 2;
        int dotsY = mapTop + mapH + toPixel(14 * f);
        for (int stage = 0; stage < count; stage++) {
            int dx = dotsStartX + stage * (dotSize + dotGap);
            g.setColor(stage == hoveredCircuit ? accentColor : (isLevelUnlocked(stage + 1) ? new Color(255, 255, 255, 150) : new Color(255, 255, 255, 60)));
            g.fillOval(dx, dotsY, dotSize, dotSize);
            if (hud.isClicked(dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3)
                    && hud.isDragReleasedIn(dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3)) {
                hoveredCircuit = stage;
            }
            hud.recordHitbox("entrenamiento:punto:" + String.format("%02d", stage + 1),
                    dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3);
        }
        String note = statusText;
        if (note != null && noteExpiry > now) {
            Font noteFont = hud.getScaledFont(4, 14 * f);
            int noteW = hud.measureText(g, noteFont, note) + toPixel(40 * f);
            int noteH = toPixel(34 * f);
            int noteX = (width - noteW) / 2;
            int noteY = height - noteH - toPixel(10 * f);
            g.setColor(new Color(7, 23, 47, 230));
            g.fillRoundRect(noteX, noteY, noteW, noteH, noteH, noteH);
            g.setColor(accentColor);
            hud.drawCenteredText(g, noteFont, note, noteX, noteW, UiPainter.centerTextY(g, noteFont, noteY, noteH));
            hud.recordHitbox("entrenamiento:nota:" + note, noteX, noteY, noteW, noteH);
            hud.animating = true;
        }
        if (pendingCircuit != 0 && now < pendingUntil) {
            hud.animating = true;
        }
        // A request plays the selected circuit when unlocked, else starts or confirms its
        // purchase.
        if (buyRequested2) {
            buyRequested2 = false;
            if (isLevelUnlocked(getLevel())) {
                circuitIndex = getLevel();
                return Action.CIRCUITO;
            }
            buyCircuit(getLevel());
        }
        return action;
    }


/* 2. Dibujo del menú. */

    /** El menú de entrenamiento; devuelve la acción elegida (NADA si no hubo ninguna). */
    private Action drawShotTypesMenu(Graphics2D g, int width, int height, double scale) {
        Action action = Action.NADA;
        if (session != null) {
            session.refreshShots(false);
        }
        int count = modeNames.length;
        // Selector de dificultad y monedas.
        Font diffFont = hud.getScaledFont(4, 12.0 * scale);
        int diffH = toPixel(30.0 * scale);
        int diffW = toPixel(110.0 * scale);
        int diffGap = toPixel(6.0 * scale);
        int diffY = toPixel(height * 0.225);
        int diffX = (width - 3 * diffW - 2 * diffGap) / 2;
        for (int i = 0; i < 3; i++) {
            boolean chosen = i == difficulty;
            int x = diffX + i * (diffW + diffGap);
            String tipKey = "entrenamiento:" + difficultyNames[i].toLowerCase();
            if (hud.drawToggleButton(g, x, diffY, diffW, diffH, true, chosen ? colorsWhites : topColors, tipKey) && !chosen) {
                difficulty = i;
            }
            hud.setTooltip(tipKey, "La IA " + (i == 0 ? "tarda en reaccionar y se equivoca seguido" : i == 1 ? "juega como alguien que sabe" : "casi no se equivoca (y, si patea ella, amaga el lado)"), null, x, diffY, diffW, diffH);
            g.setColor(chosen ? highlightColor : textColor);
            hud.drawCenteredText(g, diffFont, difficultyNames[i], x, diffW, UiPainter.centerTextY(g, diffFont, diffY, diffH) + hud.pressOffset);
        }

        NanduWebClient.AccountProfile profile = session != null ? session.account : null;
        if (profile != null && profile.coins != null) {
            Font coinsFont = hud.getScaledFont(4, 14.0 * scale);
            String coinsText = NanduWebClient.formatCoins(profile.coins);
            int pillW = hud.measureText(g, coinsFont, coinsText) + toPixel(52.0 * scale);
            int pillX = width - pillW - toPixel(40.0 * scale);
            g.setColor(new Color(7, 23, 47, 215));
            g.fillRoundRect(pillX, diffY, pillW, diffH, diffH, diffH);
            ImageScaler.drawScaled(g, ImageScaler.loadImage("/img/moneda.png"), pillX + toPixel(8.0 * scale), diffY + (diffH - toPixel(20.0 * scale)) / 2, toPixel(20.0 * scale));
            g.setColor(accentColor);
            g.setFont(coinsFont);
            g.drawString(coinsText, pillX + toPixel(36.0 * scale), UiPainter.centerTextY(g, coinsFont, diffY, diffH));
            hud.recordHitbox("entrenamiento:monedas", pillX, diffY, pillW, diffH);
        }

        int carouselY = diffY + diffH + toPixel(16.0 * scale);
        int carouselBottom = height - toPixel(70.0 * scale);
        int carouselH = Math.max(toPixel(300.0 * scale), carouselBottom - carouselY);
        // Carrusel: una card al centro, grande y brillante; las demás de costado,
        // oscuras y achicadas. Se mueve con la rueda/arrastre y se centra solo.
        int cardH = (int) (carouselH * 0.78);
        int cardW = Math.min(toPixel(400.0 * scale), cardH);
        double spacing = cardW * 0.74;
        // Arrastre horizontal de las cards: persigue el dedo y, al soltar, se clava al tipo que quedó más cerca.
        boolean inCarousel = hud.hoverY >= carouselY && hud.hoverY < carouselY + carouselH && hud.hoverX >= 0;
        if (hud.mousePressed && inCarousel && !hud.inputLocked && !hud.inputBlocked) {
            if (!dragging3) {
                dragging3 = true;
                dragMoved3 = false;
                dragStart3 = animatedPosition;
            }
            int dragDx = hud.mouseX - hud.hoverX;
            // Movement under 10 px still counts as a tap. Once past the threshold, dragMoved3 stays
            // true until release.
            if (Math.abs(dragDx) > toPixel(10.0 * scale)) dragMoved3 = true;
            if (dragMoved3) animatedPosition = Math.max(-0.4, Math.min(count - 0.6, dragStart3 - dragDx / spacing));
        } else if (dragging3) {
            dragging3 = false;
            if (dragMoved3) {
                drawCount = (int) Math.max(0, Math.min(count - 1, Math.round(animatedPosition)));
                hud.resetFrame();
            }
        }
        if (hud.frameWheel != 0 && !dragging3) {
            moveMode(hud.frameWheel > 0 ? 1 : -1);
            hud.frameWheel = 0;
        }
        if (!dragging3) {
            double gap = drawCount - animatedPosition;
            animatedPosition = Math.abs(gap) < 0.002 ? drawCount : animatedPosition + gap * 0.22;
        }
        if (dragging3 || Math.abs(drawCount - animatedPosition) > 0.001) hud.animating = true;
        // The carousel sets kickKind on every frame, so the kind a phase starts with is the card
        // at the centre.
        kickKind = drawCount;

        long now = System.currentTimeMillis();
        // Las laterales más alejadas se dibujan primero (quedan atrás), y al centro al final.
        Integer[] order = new Integer[count];
        for (int i0 = 0; i0 < count; i0++) order[i0] = i0;
        double posNow = animatedPosition;
        Arrays.sort(order, (o1, o2) -> Double.compare(Math.abs(o2 - posNow), Math.abs(o1 - posNow)));
        hitArea = layoutBox(count, animatedPosition, spacing, cardW, carouselH, width, carouselY);
        for (int idx : order) {
            double offset = idx - animatedPosition;
            if (Math.abs(offset) > 3.2) continue;
            double s = 1.0 - Math.min(Math.abs(offset), 2.5) * 0.13;
            int w = toPixel(cardW * s);
            int h = toPixel(carouselH * s);
            int x = toPixel(width / 2.0 + offset * spacing - w / 2.0);
            int y = carouselY + (carouselH - h) / 2;
            boolean center = idx == drawCount && Math.abs(offset) < 0.5;
            Action done = drawShotCard(g, idx, x, y, w, h, scale * s, center, now, Math.abs(offset));
            if (done != Action.NADA) action = done;
        }

        // Flechas laterales (solo si hay a dónde ir).
        int arrowSize = toPixel(56.0 * scale);
        int arrowY = carouselY + (carouselH - arrowSize) / 2;
        int leftArrowX = width / 2 - cardW / 2 - arrowSize / 2;
        int rightArrowX = width / 2 + cardW / 2 - arrowSize / 2;
        Font arrowFont = hud.getScaledFont(4, 30.0 * scale);
        Color[] arrowColors = {new Color(12, 30, 66), new Color(28, 91, 214), new Color(18, 60, 150)};
        if (drawCount > 0) {
            if (hud.drawToggleButton(g, leftArrowX, arrowY, arrowSize, arrowSize, true, arrowColors, "entrenamiento:tiros:izq")) {
                moveMode(-1);
            }
            g.setColor(textColor);
            hud.drawCenteredText(g, arrowFont, "‹", leftArrowX, arrowSize, UiPainter.centerTextY(g, arrowFont, arrowY, arrowSize) + hud.pressOffset);
        }
        if (drawCount < count - 1) {
            if (hud.drawToggleButton(g, rightArrowX, arrowY, arrowSize, arrowSize, true, arrowColors, "entrenamiento:tiros:der")) {
                moveMode(1);
            }
            g.setColor(textColor);
            hud.drawCenteredText(g, arrowFont, "›", rightArrowX, arrowSize, UiPainter.centerTextY(g, arrowFont, arrowY, arrowSize) + hud.pressOffset);
        }

        // Indicadores de página (puntos) centrados debajo del carrusel — un punto por tipo de tiro.
        int dotSize = toPixel(9.0 * scale);
        int dotGap = toPixel(10.0 * scale);
        int dotsW = count * dotSize + (count - 1) * dotGap;
        int dotsX = (width - dotsW) / 2;
        int dotsY = carouselY + carouselH + toPixel(14.0 * scale);
        for (int i = 0; i < count; i++) {
            int dx = dotsX + i * (dotSize + dotGap);
            g.setColor(i == drawCount ? accentColor : isShopItemUnlocked(i) ? new Color(255, 255, 255, 150) : new Color(255, 255, 255, 60));
            g.fillOval(dx, dotsY, dotSize, dotSize);
            if (hud.isClicked(dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3) && hud.isDragReleasedIn(dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3)) {
                drawCount = i;
            }
            hud.recordHitbox("entrenamiento:puntotiro:" + kickTags[i], dx - dotGap / 2, dotsY - dotSize, dotSize + dotGap, dotSize * 3);
        }

        // Aviso temporal (nota) abajo al centro.
        String note = statusText;
        if (note != null && noteExpiry > now) {
            Font noteFont = hud.getScaledFont(4, 14.0 * scale);
            int toastW = hud.measureText(g, noteFont, note) + toPixel(40.0 * scale);
            int toastH = toPixel(34.0 * scale);
            int toastX = (width - toastW) / 2;
            int toastY = height - toastH - toPixel(10.0 * scale);
            g.setColor(new Color(7, 23, 47, 230));
            g.fillRoundRect(toastX, toastY, toastW, toastH, toastH, toastH);
            g.setColor(accentColor);
            hud.drawCenteredText(g, noteFont, note, toastX, toastW, UiPainter.centerTextY(g, noteFont, toastY, toastH));
            hud.recordHitbox("entrenamiento:nota:" + note, toastX, toastY, toastW, toastH);
            hud.animating = true;
        }

        if (confirmIndex >= 0 && now < confirmUntil) hud.animating = true;

        // A request enters TIRADOR for an unlocked type, else starts or confirms its purchase.
        if (buyRequested3) {
            buyRequested3 = false;
            if (isShopItemUnlocked(drawCount)) {
                kickKind = drawCount;
                return Action.TIRADOR;
            } else {
                buyShotType(drawCount);
            }
        }
        return action;
    }

    /** Una card del carrusel del entrenamiento (imagen arriba, textos, récord, botones). */
    private Action drawShotCard(Graphics2D g, int idx, int x, int y, int w, int h, double s, boolean isCenter, long now, double proximity) {
        String typeToken = kickTags[idx];
        boolean unlocked = isShopItemUnlocked(idx);
        float alpha = (float) Math.max(0.35, 1.0 - proximity * 0.28);
        drawPanel(g, x, y, w, h, s, isCenter);

        // Imagen.
        int pad = toPixel(14.0 * s);
        int innerW = w - 2 * pad;
        int imgH = innerW / 2;
        BufferedImage thumb = ThumbnailCache.shooterImage(idx);
        drawRoundedImage(g, thumb, x + pad, y + pad, innerW, imgH, toPixel(16.0 * s), alpha);

        // Etiqueta de precio 🔒 (tipos todavía sin comprar), sobre la imagen (arriba a la izquierda).
        if (!unlocked) {
            Font badgeFont = hud.getScaledFont(4, 13.0 * s);
            String priceText = "🔒 " + shopPriceLabel(idx);
            int badgeW = hud.measureText(g, badgeFont, priceText) + toPixel(24.0 * s);
            int badgeH = toPixel(28.0 * s);
            int badgeX = x + pad + toPixel(10.0 * s);
            int badgeY = y + pad + toPixel(10.0 * s);
            g.setColor(new Color(7, 23, 47, 220));
            g.fillRoundRect(badgeX, badgeY, badgeW, badgeH, badgeH, badgeH);
            g.setColor(accentColor);
            hud.drawCenteredText(g, badgeFont, priceText, badgeX, badgeW, UiPainter.centerTextY(g, badgeFont, badgeY, badgeH));
        }

        int textY = y + pad + imgH + toPixel(26.0 * s);
        Font eyebrowFont = hud.getScaledFont(4, 12.0 * s);
        Font nameFont = hud.getScaledFont(4, 24.0 * s);
        Font bodyFont = hud.getScaledFont(0, 13.0 * s);
        Font smallFont = hud.getScaledFont(2, 12.0 * s);

        // Eyebrow: "TIRO N" + ("GRATIS" o "TUYO").
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) (alpha * 255)));
        g.setFont(eyebrowFont);
        // Type 0 is always free; the others show TUYO when owned.
        String tag = idx == 0 ? "  ·  GRATIS" : unlocked ? "  ·  TUYO" : "";
        g.drawString("TIRO " + (idx + 1) + tag, x + pad, textY);

        // Título del tiro.
        textY += toPixel(28.0 * s);
        g.setColor(new Color(255, 255, 255, (int) (alpha * 255)));
        g.setFont(nameFont);
        g.drawString(fitText(g, nameFont, modeNames[idx], innerW), x + pad, textY);

        if (!isCenter) {
            g.setColor(new Color(4, 10, 28, (int) Math.min(170.0, 70.0 + proximity * 45.0)));
            g.fillRoundRect(x, y, w, h, toPixel(26.0 * s), toPixel(26.0 * s));
            hud.recordHitbox("entrenamiento:tipo:" + typeToken, x, y, w, h);
            if (!isHovered() && hud.isClicked(x, y, w, h) && hud.isDragReleasedIn(x, y, w, h)) {
                drawCount = idx;
            }
            return Action.NADA;
        }
        hud.recordHitbox("entrenamiento:tipo:" + typeToken, x, y, w, toPixel(40.0 * s));

        // Descripción (varias líneas).
        int textCursor = textY + toPixel(22.0 * s);
        g.setColor(labelColor);
        for (String line : hud.wrapText(g, bodyFont, kickDescriptions[idx], innerW)) {
            g.setFont(bodyFont);
            g.drawString(line, x + pad, textCursor);
            textCursor += toPixel(18.0 * s);
        }

        // Etiquetas de los tiros de este tipo.
        textCursor += toPixel(4.0 * s);
        Font chipFont = hud.getScaledFont(4, 10.0 * s);
        int chipH = toPixel(20.0 * s);
        int chipX = x + pad;
        for (String label : kickButtonLabels[idx]) {
            int chipW = hud.measureText(g, chipFont, label) + toPixel(16.0 * s);
            if (chipX + chipW > x + w - pad) break;
            g.setColor(new Color(56, 182, 255, 60));
            g.fillRoundRect(chipX, textCursor, chipW, chipH, chipH, chipH);
            g.setColor(textColor);
            hud.drawCenteredText(g, chipFont, label, chipX, chipW, UiPainter.centerTextY(g, chipFont, textCursor, chipH));
            chipX += chipW + toPixel(6.0 * s);
        }

        // Línea de récord, debajo de las etiquetas.
        textCursor += chipH + toPixel(20.0 * s);
        // Both records use the shooter and keeper keys of this type at the selected difficulty;
        // the record line shows when either is above 0.
        int recordSolo = bestScore(idx, false);
        int recordSolf = bestScore(idx, true);
        int recordSum = recordSolo + recordSolf;
        g.setColor(recordSum > 0 ? bestTimeColor : labelColor);
        g.setFont(smallFont);
        String recordText = recordSum > 0 ? "Tu récord: " + recordSolo + " gol" + (recordSolo == 1 ? "" : "es") + " seguidos · " + recordSolf + " atajada" + (recordSolf == 1 ? "" : "s") : "Todavía sin récord en " + difficultyNames[difficulty].toLowerCase();
        g.drawString(fitText(g, smallFont, recordText, innerW), x + pad, textCursor);

        // Botones al pie de la card: TOP + "SER TIRADOR" + "GKEAR" si ya le pertenece, COMPRAR si no.
        int btnH = toPixel(50.0 * s);
        int btnY = y + h - pad - btnH;
        int topW = toPixel(70.0 * s);
        int gap = toPixel(8.0 * s);
        int mainX = x + pad + topW + gap;
        int mainW = innerW - topW - gap;
        int mainHalfW = (mainW - gap) / 2;
        Font topFont = hud.getScaledFont(4, 13.0 * s);
        Font mainFont = hud.getScaledFont(4, 14.0 * s);
        Font mainSubFont = hud.getScaledFont(2, 10.0 * s);

        // TOP opens the shot leaderboard for this type at the current difficulty.
        if (hud.drawToggleButton(g, x + pad, btnY, topW, btnH, true, topColors, "entrenamiento:estadisticas")) {
            finished = true;
            kickKind = idx;
            level = difficulty;
        }
        hud.setTooltip("entrenamiento:estadisticas", "El top de " + modeNames[idx].toLowerCase() + ": los goles o las atajadas seguidas sin fallar", null, x + pad, btnY, topW, btnH);
        g.setColor(accentColor);
        hud.drawCenteredText(g, topFont, "TOP", x + pad, topW, UiPainter.centerTextY(g, topFont, btnY, btnH) + hud.pressOffset);

        if (unlocked) {
            Action result = Action.NADA;
            if (hud.drawToggleButton(g, mainX, btnY, mainHalfW, btnH, true, buyColors, "entrenamiento:ser tirador")) {
                kickKind = idx;
                result = Action.TIRADOR;
            }
            hud.setTooltip("entrenamiento:ser tirador", idx == 3 ? "Vos la llevás y definís, y una IA ataja (Enter)" : "Vos pateás y una IA ataja (Enter)", null, mainX, btnY, mainHalfW, btnH);
            g.setColor(highlightColor);
            hud.drawCenteredText(g, mainFont, "TIRADOR", mainX, mainHalfW, UiPainter.centerTextY(g, mainFont, btnY, btnH) - toPixel(5.0 * s) + hud.pressOffset);
            g.setColor(new Color(11, 26, 51, 190));
            hud.drawCenteredText(g, mainSubFont, "vos pateás", mainX, mainHalfW, btnY + btnH - toPixel(8.0 * s) + hud.pressOffset);

            int gkearX = mainX + mainHalfW + gap;
            if (hud.drawToggleButton(g, gkearX, btnY, mainHalfW, btnH, true, colorsBlue, "entrenamiento:gkear")) {
                kickKind = idx;
                result = Action.ARQUERO;
            }
            hud.setTooltip("entrenamiento:gkear", "Vos atajás y una IA patea", null, gkearX, btnY, mainHalfW, btnH);
            g.setColor(textColor);
            hud.drawCenteredText(g, mainFont, "GKEAR", gkearX, mainHalfW, UiPainter.centerTextY(g, mainFont, btnY, btnH) - toPixel(5.0 * s) + hud.pressOffset);
            g.setColor(new Color(255, 255, 255, 190));
            hud.drawCenteredText(g, mainSubFont, "vos atajás", gkearX, mainHalfW, btnY + btnH - toPixel(8.0 * s) + hud.pressOffset);
            return result;
        }

        if (buyingIndex == idx) {
            g.setColor(new Color(16, 34, 76, 225));
            g.fillRoundRect(mainX, btnY, mainW, btnH, toPixel(12.0 * s), toPixel(12.0 * s));
            g.setColor(labelColor);
            hud.drawCenteredText(g, topFont, "COMPRANDO…", mainX, mainW, UiPainter.centerTextY(g, topFont, btnY, btnH));
            hud.recordHitbox("entrenamiento:comprandotipo:" + typeToken, mainX, btnY, mainW, btnH);
            hud.animating = true;
            return Action.NADA;
        }

        boolean awaitingConfirm = confirmIndex == idx && now < confirmUntil;
        String tipKey = awaitingConfirm ? "entrenamiento:confirmartipo:" + typeToken : "entrenamiento:comprartipo:" + typeToken;
        Color[] fill = awaitingConfirm ? confirmColors : buyColors;
        if (hud.drawToggleButton(g, mainX, btnY, mainW, btnH, true, fill, tipKey)) {
            buyShotType(idx);
        }
        hud.setTooltip(tipKey, awaitingConfirm ? "Tocá otra vez para comprarlo" : "Se compra una vez y queda tuyo", null, mainX, btnY, mainW, btnH);
        if (awaitingConfirm) {
            g.setColor(textColor);
            hud.drawCenteredText(g, topFont, "¿SEGURO? TOCÁ OTRA VEZ", mainX, mainW, UiPainter.centerTextY(g, topFont, btnY, btnH) + hud.pressOffset);
        } else {
            String price = shopPriceLabel(idx);
            int coin = toPixel(20.0 * s);
            int contentW = hud.measureText(g, topFont, "COMPRAR · " + price) + coin + toPixel(6.0 * s);
            int contentX = mainX + (mainW - contentW) / 2;
            ImageScaler.drawScaled(g, ImageScaler.loadImage("/img/moneda.png"), contentX, btnY + (btnH - coin) / 2 + hud.pressOffset, coin);
            g.setColor(highlightColor);
            g.setFont(topFont);
            g.drawString("COMPRAR · " + price, contentX + coin + toPixel(6.0 * s), UiPainter.centerTextY(g, topFont, btnY, btnH) + hud.pressOffset);
        }
        return Action.NADA;
    }




	/**
	 * Draws one circuit card; returns true only when JUGAR is pressed on the centred, unlocked
	 * card.
	 */
	private boolean drawCircuitCard(Graphics2D g, Stage circuit, int x, int y, int width, int height,
			double scale, boolean selected, long now, double progress) {
		String number = String.format("%02d", circuit.number);
		boolean unlocked = isLevelUnlocked(circuit.number);
		// Fade by distance as in the other carousels.
		float horizon = (float) Math.max(0.35, 1.0 - progress * 0.28);
		drawPanel(g, x, y, width, height, scale, selected);

		int inset = toPixel(scale * 14.0);
		int previewWidth = width - inset * 2;
		int previewHeight = previewWidth / 2;
		BufferedImage preview = ThumbnailCache.circuitImage(circuit.number);
		drawRoundedImage(g, preview, x + inset, y + inset, previewWidth, previewHeight,
				toPixel(scale * 16.0), horizon);
		if (!unlocked) {
			Font lockFont = hud.getScaledFont(4, scale * 13.0);
			String label = "🔒 " + levelPriceLabel(circuit.number);
			int lockWidth = hud.measureText(g, lockFont, label) + toPixel(scale * 24.0);
			int lockHeight = toPixel(scale * 28.0);
			int lockX = x + inset + toPixel(scale * 10.0);
			int lockY = y + inset + toPixel(scale * 10.0);
			g.setColor(new Color(7, 23, 47, 220));
			g.fillRoundRect(lockX, lockY, lockWidth, lockHeight, lockHeight, lockHeight);
			g.setColor(accentColor);
			hud.drawCenteredText(g, lockFont, label, lockX, lockWidth,
					UiPainter.centerTextY(g, lockFont, lockY, lockHeight));
		}

		int textX = x + inset;
		int textY = y + inset + previewHeight + toPixel(scale * 26.0);
		Font smallFont = hud.getScaledFont(4, scale * 12.0);
		Font titleFont = hud.getScaledFont(4, scale * 24.0);
		Font bodyFont = hud.getScaledFont(0, scale * 13.0);
		Font metaFont = hud.getScaledFont(2, scale * 12.0);
		g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(),
				(int) (horizon * 255)));
		g.setFont(smallFont);
		int circuitNumber = circuit.number;
		String kicker = "CIRCUITO " + circuitNumber
				+ (circuit.isFree() ? "  ·  GRATIS" : unlocked ? "  ·  TUYO" : "");
		g.drawString(kicker, textX, textY);
		int titleY = textY + toPixel(scale * 28.0);
		g.setColor(new Color(255, 255, 255, (int) (horizon * 255)));
		g.setFont(titleFont);
		g.drawString(fitText(g, titleFont, circuit.title.toUpperCase(), previewWidth), textX, titleY);

		// Side cards get a dark veil, and a click selects the circuit (number − 1) unless the
		// pointer is over the centred card.
		if (!selected) {
			g.setColor(new Color(4, 10, 28, (int) Math.min(170.0, 70.0 + progress * 45.0)));
			g.fillRoundRect(x, y, width, height, toPixel(scale * 26.0), toPixel(scale * 26.0));
			hud.recordHitbox("entrenamiento:carta:" + number, x, y, width, height);
			if (!isHovered() && hud.isClicked(x, y, width, height) && hud.isDragReleasedIn(x, y, width, height)) {
				TrainingScreen.this.hoveredCircuit = circuit.number - 1;
			}
			return false;
		}

		int bodyY = titleY + toPixel(scale * 22.0);
		g.setColor(labelColor);
		for (String line : hud.wrapText(g, bodyFont, circuit.description, previewWidth)) {
			g.setFont(bodyFont);
			g.drawString(line, textX, bodyY);
			bodyY += toPixel(scale * 18.0);
		}

		int tagY = bodyY + toPixel(scale * 4.0);
		// Tags: SLALOM when the circuit has poles, its labels, then GOL.
		ArrayList<String> tags = new ArrayList<>();
		if (circuit.poles.length > 0)
			tags.add("SLALOM");
		for (String label : circuit.labels)
			tags.add(label);
		tags.add("GOL");
		Font tagFont = hud.getScaledFont(4, scale * 10.0);
		int tagHeight = toPixel(scale * 20.0);
		int tagX = textX;
		for (String label : tags) {
			int tagPadding = hud.measureText(g, tagFont, label) + toPixel(scale * 16.0);
			if (tagX + tagPadding > x + width - inset)
				break;
			g.setColor(new Color(56, 182, 255, 60));
			g.fillRoundRect(tagX, tagY, tagPadding, tagHeight, tagHeight, tagHeight);
			g.setColor(textColor);
			hud.drawCenteredText(g, tagFont, label, tagX, tagPadding,
					UiPainter.centerTextY(g, tagFont, tagY, tagHeight));
			tagX += tagPadding + toPixel(scale * 6.0);
		}

		int statsY = tagY + tagHeight + toPixel(scale * 20.0);
		int stations = circuit.stations.length;
		// Time limit, guards and stations, with singular and plural words.
		String statsText = circuit.timeLimit + " s  ·  "
				+ (circuit.defenders.length == 0 ? "sin defensores"
						: circuit.defenders.length == 1 ? "1 defensor" : circuit.defenders.length + " defensores")
				+ (stations == 0 ? "" : "  ·  " + stations + (stations == 1 ? " estación" : " estaciones") + " de tiro");
		g.setColor(labelColor);
		g.setFont(metaFont);
		g.drawString(fitText(g, metaFont, statsText, previewWidth), textX, statsY);
		// Best lap at the current circuit difficulty, shown only when one exists.
		double lapTime = bestTimes.getOrDefault(circuit.number + "-" + this.circuitDifficulty, -1.0);
		if (lapTime > 0) {
			g.setColor(bestTimeColor);
			g.drawString("Tu mejor: " + formatSeconds(lapTime), textX, statsY + toPixel(scale * 20.0));
		}

		int actionHeight = toPixel(scale * 50.0);
		int buttonY = y + height - inset - actionHeight;
		int topButtonWidth = toPixel(scale * 84.0);
		Font actionFont = hud.getScaledFont(4, scale * 14.0);
		Font labelFont = hud.getScaledFont(4, scale * 18.0);
		// TOP opens the ranking for this circuit at this difficulty.
		if (hud.drawToggleButton(g, textX, buttonY, topButtonWidth, actionHeight, true,
				topColors, "entrenamiento:top:" + number)) {
			this.chainLength = circuit.number;
			multiplier = circuitDifficulty;
		}
		hud.setTooltip("entrenamiento:top:" + number, "Los más rápidos de este circuito", null,
			textX, buttonY, topButtonWidth, actionHeight);
		g.setColor(accentColor);
		hud.drawCenteredText(g, actionFont, "TOP", textX, topButtonWidth,
			UiPainter.centerTextY(g, actionFont, buttonY, actionHeight) + hud.pressOffset);

		int playX = textX + topButtonWidth + toPixel(scale * 8.0);
		int playWidth = x + width - inset - playX;
		if (unlocked) {
			boolean activated = hud.drawToggleButton(g, playX, buttonY, playWidth, actionHeight,
					true, playColors, "entrenamiento:jugar:" + number);
			hud.setTooltip("entrenamiento:jugar:" + number, "Jugar este circuito (Enter)", null, playX, buttonY,
					playWidth, actionHeight);
			g.setColor(textColor);
			hud.drawCenteredText(g, labelFont, "JUGAR  ›", playX, playWidth,
					UiPainter.centerTextY(g, labelFont, buttonY, actionHeight) + hud.pressOffset);
			return activated;
		}

		// While buying, a disabled placeholder replaces the buy button.
		if (this.buyingCircuit == circuit.number) {
			// Compra en curso: el botón no se puede volver a tocar.
			g.setColor(new Color(16, 34, 76, 225));
			g.fillRoundRect(playX, buttonY, playWidth, actionHeight,
					toPixel(scale * 12.0), toPixel(scale * 12.0));
			g.setColor(labelColor);
			hud.drawCenteredText(g, actionFont, "COMPRANDO…", playX, playWidth,
					UiPainter.centerTextY(g, actionFont, buttonY, actionHeight));
			hud.recordHitbox("entrenamiento:comprando:" + number, playX, buttonY, playWidth,
					actionHeight);
			hud.animating = true;
			return false;
		}

		boolean confirming = this.pendingCircuit == circuit.number && now < this.pendingUntil;
		if (hud.drawToggleButton(g, playX, buttonY, playWidth, actionHeight, true,
				confirming ? TrainingScreen.confirmColors : TrainingScreen.buyColors,
				(confirming ? "entrenamiento:confirmar:" : "entrenamiento:comprar:") + number)) {
			buyCircuit(circuit.number);
		}
		hud.setTooltip((confirming ? "entrenamiento:confirmar:" : "entrenamiento:comprar:") + number,
				confirming ? "Tocá otra vez para comprarlo" : "Se compra una vez y queda tuyo", null,
				playX, buttonY, playWidth, actionHeight);
		if (confirming) {
			g.setColor(textColor);
			hud.drawCenteredText(g, actionFont, "¿SEGURO? TOCÁ OTRA VEZ", playX, playWidth,
					UiPainter.centerTextY(g, actionFont, buttonY, actionHeight) + hud.pressOffset);
		}
		else {
			String price = levelPriceLabel(circuit.number);
			int iconSize = toPixel(scale * 20.0);
			int handX = playX + (playWidth - hud.measureText(g, actionFont, "COMPRAR · " + price)
					- iconSize - toPixel(scale * 6.0)) / 2;
			ImageScaler.drawScaled(g, ImageScaler.loadImage("/img/moneda.png"), handX,
					buttonY + (actionHeight - iconSize) / 2 + hud.pressOffset, iconSize);
			g.setColor(highlightColor);
			g.setFont(actionFont);
			g.drawString("COMPRAR · " + price, handX + iconSize + toPixel(scale * 6.0),
					UiPainter.centerTextY(g, actionFont, buttonY, actionHeight) + hud.pressOffset);
		}
		return false;
	}

	/**
	 * Draws the fastest laps of circuit chainLength at difficulty multiplier, with difficulty
	 * tabs, rows and a summary of the person's time.
	 */
	private void drawRankingPanel(Graphics2D g, int screenWidth, int screenHeight, double scale) {
		int chainLength = this.chainLength;
		int modeIndex = this.multiplier;
		int menuBottom = toPixel(screenHeight * 0.24);
		int width = Math.min(screenWidth - toPixel(scale * 80.0), toPixel(scale * 780.0));
		int x = (screenWidth - width) / 2;
		int height = Math.min(screenHeight - menuBottom - toPixel(scale * 24.0), toPixel(scale * 470.0));
		int padding = toPixel(scale * 22.0);
		drawPanel(g, x, menuBottom, width, height, scale, true);

		Font tabFont = hud.getScaledFont(4, scale * 12.0);
		int tabHeight = toPixel(scale * 30.0);
		int tabWidth = (width - padding * 2 - toPixel(scale * 6.0) * 2) / 3;
		int tabY = menuBottom + toPixel(scale * 18.0);
		for (int i = 0; i < 3; i++) {
			boolean selected = i == modeIndex;
			int tabX = x + padding + i * (tabWidth + toPixel(scale * 6.0));
			// A tab press changes the difficulty at once, so this frame already reads the new
			// board.
			if (hud.drawToggleButton(g, tabX, tabY, tabWidth, tabHeight, true,
					selected ? colorsWhites : topColors, "entrenamiento:topc:" + difficultyNames[i].toLowerCase()) && !selected) {
				multiplier = i;
				modeIndex = i;
			}
			g.setColor(selected ? highlightColor : textColor);
			hud.drawCenteredText(g, tabFont, difficultyNames[i], tabX, tabWidth,
					UiPainter.centerTextY(g, tabFont, tabY, tabHeight) + hud.pressOffset);
		}

		// The board is fetched only with an online, enabled session; until it arrives, null shows
		// a loading note and keeps frames coming.
		boolean signedIn = session != null && session.online && !session.disabled;
		NanduWebClient.Leaderboard board = null;
		if (signedIn) {
			session.refreshCircuitBoard(chainLength, modeIndex, false);
			board = session.circuitBoard(chainLength, modeIndex);
		}

		int innerX = x + padding;
		int innerWidth = width - padding * 2;
		int rowX = innerX;
		int rowWidth = innerWidth;
		int dateWidth = toPixel(scale * 110.0);
		int timeWidth = toPixel(scale * 170.0);
		int dateX = innerX + innerWidth - dateWidth;
		int timeX = dateX - timeWidth;
		int rankX = innerX + toPixel(scale * 10.0);
		int nameX = innerX + toPixel(scale * 62.0);
		int headerY = tabY + tabHeight + toPixel(scale * 26.0);
		Font headFont = hud.getScaledFont(2, scale * 11.0);
		Font nameFont = hud.getScaledFont(2, scale * 15.0);
		Font timeFont = hud.getScaledFont(4, scale * 16.0);
		Font dateFont = hud.getScaledFont(1, scale * 13.0);
		g.setColor(labelColor);
		g.setFont(headFont);
		g.drawString("#", rankX + toPixel(scale * 6.0), headerY);
		g.drawString(Localizer.translate("JUGADOR"), nameX, headerY);
		hud.drawCenteredText(g, headFont, "TIEMPO", timeX, timeWidth, headerY);
		hud.drawCenteredText(g, headFont, "LOGRADO", dateX, dateWidth, headerY);

		int rowHeight = toPixel(scale * 30.0);
		int rowY = headerY + toPixel(scale * 8.0);
		int authorBoxHeight = toPixel(scale * 38.0);
		int listEnd = menuBottom + height - padding - authorBoxHeight - toPixel(scale * 8.0);
		String self = signedIn ? session.currentNick() : null;
		int shown = 0;
		String emptyNote = null;
		String emptyKey = null;
		// The empty note picks, in order: no connection, loading, server error, empty board.
		if (!signedIn) {
			emptyNote = "Sin conexión con ÑanduTíHax: la tabla no se puede ver";
			emptyKey = "sinweb";
		}
		else if (board == null) {
			emptyNote = "Cargando la tabla…";
			emptyKey = "cargando";
			hud.animating = true;
		}
		else if (board.entries.isEmpty() && board.error != null) {
			emptyKey = "problema";
			emptyNote = board.error;
		}
		else if (board.entries.isEmpty()) {
			emptyNote = "Todavía nadie terminó este circuito acá. ¡Sé el primero!";
			emptyKey = "vacia";
		}
		if (emptyNote != null) {
			g.setColor(labelColor);
			hud.drawCenteredText(g, dateFont, emptyNote, x, width, (rowY + listEnd) / 2);
			hud.recordHitbox("entrenamiento:topc:" + emptyKey, x, rowY, width, Math.max(1, listEnd - rowY));
		}
		else {
			for (NanduWebClient.TrainingRecord rec : board.entries) {
				// Rows stop when the next would pass listEnd, above the summary box.
				if (rowY + rowHeight > listEnd)
					break;
				// The person's row is matched by nick ignoring case and tinted; other rows
				// alternate a faint band.
				boolean mine = self != null && self.equalsIgnoreCase(rec.nick);
				if (mine) {
					g.setColor(new Color(56, 182, 255, 55));
					g.fillRoundRect(rowX, rowY, rowWidth, rowHeight, toPixel(scale * 10.0), toPixel(scale * 10.0));
				}
				else if (shown % 2 == 0) {
					g.setColor(new Color(255, 255, 255, 12));
					g.fillRoundRect(rowX, rowY, rowWidth, rowHeight, toPixel(scale * 10.0), toPixel(scale * 10.0));
				}
				int markSize = toPixel(scale * 11.0);
				int markCenter = rankX + toPixel(scale * 12.0);
				int markY = rowY + rowHeight / 2;
				// Places 1 to 3 get a gold, silver or bronze disc behind the number.
				Color medalStroke = rec.position == 1 ? accentColor
						: rec.position == 2 ? silverColor : rec.position == 3 ? bronzeColor : null;
				Font rankFont = hud.getScaledFont(4, scale * 12.0);
				if (medalStroke != null) {
					g.setColor(medalStroke);
					g.fillOval(markCenter - markSize, markY - markSize, markSize * 2, markSize * 2);
					g.setColor(highlightColor);
				}
				else
					g.setColor(labelColor);
				hud.drawCenteredText(g, rankFont, String.valueOf(rec.position),
						markCenter - markSize, markSize * 2,
						UiPainter.centerTextY(g, rankFont, markY - markSize, markSize * 2));

				g.setColor(mine ? HIGHLIGHT_COLOR : textColor);
				g.setFont(nameFont);
				int nickRoom = timeX - nameX - toPixel(scale * 10.0);
				g.drawString(fitText(g, nameFont, rec.nick, nickRoom), nameX,
						UiPainter.centerTextY(g, nameFont, rowY, rowHeight));

				g.setColor(rec.position == 1 ? accentColor : bestTimeColor);
				// Times come in hundredths: 3246 shows as "32,5 s".
				hud.drawCenteredText(g, timeFont, formatSeconds(rec.centiseconds / 100.0),
						timeX, timeWidth, UiPainter.centerTextY(g, timeFont, rowY, rowHeight));

				g.setColor(labelColor);
				hud.drawCenteredText(g, dateFont, formatDate(rec.achievedMs),
						dateX, dateWidth, UiPainter.centerTextY(g, dateFont, rowY, rowHeight));
				hud.recordHitbox("entrenamiento:filac:" + rec.position + ":" + rec.nick + ":" + rec.centiseconds,
						rowX, rowY, rowWidth, rowHeight);
				shown++;
				rowY += rowHeight;
			}
		}

		int boxX = innerX;
		int boxY = menuBottom + height - padding - authorBoxHeight;
		int boxWidth = innerWidth;
		int boxHeight = authorBoxHeight;
		g.setColor(new Color(7, 23, 47, 220));
		g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, toPixel(scale * 12.0), toPixel(scale * 12.0));
		g.setColor(new Color(56, 182, 255, 110));
		g.setStroke(new BasicStroke((float) (scale * 1.2)));
		g.drawRoundRect(boxX, boxY, boxWidth - 1, boxHeight - 1, toPixel(scale * 12.0), toPixel(scale * 12.0));
		// Summary: a sign-in prompt (with this session's best, if any), the server's best and
		// place, the local best, or none yet.
		double bestTime = bestTimes.getOrDefault(chainLength + "-" + modeIndex, -1.0);
		int myRecord = 0;
		String summary;
		if (self == null) {
			summary = "Entrá con tu cuenta para que tu tiempo quede en la tabla"
					+ (bestTime > 0 ? "  ·  esta vez: " + formatSeconds(bestTime) : "");
		}
		else if (board != null && board.mine != null) {
			myRecord = board.mine.centiseconds;
			summary = "TU MEJOR: " + formatSeconds(board.mine.centiseconds / 100.0)
					+ "  ·  PUESTO #" + board.mine.position;
		}
		else if (bestTime > 0) {
			myRecord = (int) Math.round(bestTime * 100.0);
			summary = "TU MEJOR: " + formatSeconds(bestTime);
		}
		else
			summary = "Todavía no terminaste este circuito";
		Font summaryFont = hud.getScaledFont(4, scale * 14.0);
		g.setColor(myRecord > 0 ? textColor : labelColor);
		hud.drawCenteredText(g, summaryFont, summary, boxX, boxWidth,
				UiPainter.centerTextY(g, summaryFont, boxY, boxHeight));
		hud.recordHitbox("entrenamiento:topc:yo:" + myRecord, boxX, boxY, boxWidth, boxHeight);
	}


    // ---- drawing ----

    private void drawIcon(Graphics2D g, int kind, int x, int y,
                          double scale, Color color) {
        g.setColor(color);
        g.setStroke(new BasicStroke((float) (3.0 * scale),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int s = toPixel(30.0 * scale);
        if (kind == 1) {   // goal frame
            int left = x - 2 * s, top = y - s;
            int right = x + 2 * s, base = y + s;
            g.drawLine(left, top, right, top);
            g.drawLine(left, top, left, base);
            g.drawLine(right, top, right, base);
            g.setStroke(new BasicStroke((float) (1.2 * scale)));
            // Seven net lines s/2 apart span ±1.5 s inside the ±2 s frame.
            for (int i = -3; i <= 3; i++)   // net
                g.drawLine(x + i * 2 * s / 4, top, x + i * 2 * s / 4, base);
            for (int i = 0; i <= 3; i++)
                g.drawLine(left, top + i * 2 * s / 3, right, top + i * 2 * s / 3);
            int b = toPixel(11.0 * scale);  // ball
            g.setColor(new Color(0xffd700));
            g.fillOval(x + s - b, y + s / 3 - b, b * 2, b * 2);
            g.setColor(highlightColor);
            g.setStroke(new BasicStroke((float) (1.6 * scale)));
            g.drawOval(x + s - b, y + s / 3 - b, b * 2, b * 2);
        } else if (kind == 3) {   // three cones, a small goal and a ball
            int w = toPixel(9.0 * scale);
            for (int i = 0; i < 3; i++) {
                int bx = x - 2 * s + i * toPixel(22.0 * scale);
                int by = y + (i % 2 == 0 ? toPixel(8.0 * scale) : -toPixel(8.0 * scale));
                g.setColor(new Color(0xff8c1a));
                g.fillPolygon(new int[] { bx - w, bx + w, bx }, new int[] { by + w, by + w, by - w - w / 2 }, 3);
            }
            g.setColor(color);
            g.setStroke(new BasicStroke((float) (3.0 * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = x + s + toPixel(10.0 * scale);
            g.drawLine(cx, y - s, cx + toPixel(18.0 * scale), y - s);
            g.drawLine(cx, y + s, cx + toPixel(18.0 * scale), y + s);
            g.drawLine(cx + toPixel(18.0 * scale), y - s, cx + toPixel(18.0 * scale), y + s);
            int b = toPixel(8.0 * scale);
            g.setColor(new Color(0xffd700));
            g.fillOval(x + toPixel(14.0 * scale) - b, y - b, b * 2, b * 2);
        } else if (kind == 0) {   // three circles joined by lines
            int r = toPixel(14.0 * scale);
            g.drawOval(x - 2 * s - r, y + s / 2 - r, r * 2, r * 2);
            g.drawOval(x + 2 * s - r, y + s / 2 - r, r * 2, r * 2);
            g.drawOval(x - r, y - s - r, r * 2, r * 2);
            g.drawLine(x - 2 * s + r, y + s / 2 - r / 2, x - r, y - s + r / 2);
            g.drawLine(x + r, y - s + r / 2, x + 2 * s - r, y + s / 2 - r / 2);
        } else {                    // a ball with motion lines behind it
            int r = toPixel(16.0 * scale);
            g.drawOval(x + s - r, y - r, r * 2, r * 2);
            for (int i = 1; i <= 3; i++) {
                int sx = x + s - r - i * toPixel(22.0 * scale);
                int sy = y - r / 2 + i * 2;
                g.drawLine(sx, sy, sx + toPixel(10.0 * scale), sy);
                g.drawLine(sx - toPixel(4.0 * scale), y + r / 2 - i * 2,
                        sx + toPixel(6.0 * scale), y + r / 2 - i * 2);
            }
        }
    }

    /**
     * Draws the circuit overlay: stats box, progress chips, phase banner and station panel.
     */
    private void drawScoreboard(Graphics2D g, int w, int h, double scale) {
        int boxW = toPixel(600 * scale);
        int boxH = toPixel(58 * scale);
        int x = (w - boxW) / 2;
        int y = toPixel(10 * scale);
        g.setColor(new Color(7, 23, 47, 215));
        g.fillRoundRect(x, y, boxW, boxH, toPixel(20 * scale), toPixel(20 * scale));
        g.setColor(new Color(255, 255, 255, 40));
        g.setStroke(new BasicStroke((float) (1.2 * scale)));
        g.drawRoundRect(x, y, boxW - 1, boxH - 1,
                toPixel(20 * scale), toPixel(20 * scale));

        Font labelFont = hud.getScaledFont(2, 11 * scale);
        Font valueFont = hud.getScaledFont(4, 20 * scale);
        // after a goal the final time is shown instead of the running clock
        double lap = outcome == Outcome.GOL ? bestTime : getMatchTime();
        String[] headers = { "VUELTAS", "PUNTOS", "TIEMPO", "CASTIGO", "MEJOR" };
        // Penalty and personal best show a dash when there is none.
        String[] values = {
            String.valueOf(shotsTaken), String.valueOf(points), formatSeconds(lap),
            penaltySeconds == 0 ? "—" : "+" + penaltySeconds + " s",
            lastTime < 0 ? "—" : formatSeconds(lastTime) };
        int colW = boxW / headers.length;
        for (int i = 0; i < headers.length; i++) {
            int cx = x + i * colW;
            g.setColor(labelColor);
            hud.drawCenteredText(g, labelFont, headers[i], cx, colW,
                    y + toPixel(20 * scale));
            Color c = i == 1 ? bestTimeColor
                    : i == 2 ? (clockStarted && outcome == null ? accentColor : textColor)
                    : i == 3 && penaltySeconds > 0 ? missColor : i == 4 ? accentColor : textColor;
            g.setColor(c);
            hud.drawCenteredText(g, valueFont, values[i], cx, colW,
                    y + toPixel(46 * scale));
        }
        hud.recordHitbox("entrenamiento:circuito:" + shotsTaken + ":" + goals + ":" + checkpointIndex + ":" + penaltySeconds + ":" + attempts, x, y, boxW, boxH);

        // one row of state-colored pills: name, slalom, each segment kind, goal
        List<String> chips = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        chips.add("C" + layout.number + " · " + layout.title.toUpperCase());
        states.add(3);   // the circuit name, drawn blue
        // True once every slalom pole is passed.
        boolean cleared = checkpointIndex >= layout.poles.length;
        if (layout.poles.length > 0) {
            chips.add("SLALOM " + Math.min(checkpointIndex, layout.poles.length)
                    + "/" + layout.poles.length);
            states.add(cleared ? 2 : 1);
        }
        // One chip per step kind: passed counts steps past the kind's first index, clamped to
        // 0..total; the chip is current once the slalom is done and play has reached the kind.
        for (int kind = 0; kind < layout.labels.length; kind++) {
            int first = layout.firstIndexOfKind(kind), total = layout.countKind(kind);
            int passed = Math.max(0, Math.min(total, currentIndex - first));
            chips.add(layout.labels[kind] + " " + passed + "/" + total);
            states.add(passed >= total ? 2 : (cleared && currentIndex >= first ? 1 : 0));
        }
        chips.add("GOL");
        // GOL is done after a goal and current once every step and pole is done.
        states.add(outcome == Outcome.GOL ? 2 : currentIndex >= layout.paths.length && cleared ? 1 : 0);
        Font chipFont = hud.getScaledFont(4, 11 * scale);
        int chipGap = toPixel(6 * scale), chipH = toPixel(24 * scale);
        int chipY = y + boxH + toPixel(6 * scale);
        int n = chips.size();
        int[] widths = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            widths[i] = hud.measureText(g, chipFont, (states.get(i) == 2 ? "✓ " : "") + chips.get(i))
                    + toPixel(22 * scale);
            total += widths[i];
        }
        int cx = (w - (total + (n - 1) * chipGap)) / 2;
        for (int i = 0; i < n; i++) {
            int s = states.get(i);
            Color fill = s == 3 ? new Color(28, 91, 214, 235)
                    : s == 2 ? new Color(0, 191, 99, 225)
                    : s == 1 ? new Color(255, 231, 124, 235)
                    : new Color(7, 23, 47, 200);
            g.setColor(fill);
            g.fillRoundRect(cx, chipY, widths[i], chipH, chipH, chipH);
            g.setColor(s == 1 ? highlightColor : textColor);
            hud.drawCenteredText(g, chipFont,
                    (s == 2 ? "✓ " : "") + chips.get(i), cx, widths[i],
                    UiPainter.centerTextY(g, chipFont, chipY, chipH));
            cx += widths[i] + chipGap;
        }
        hud.recordHitbox("entrenamiento:jugando:" + String.format("%02d", layout.number), (w - total) / 2, chipY, total, chipH);
        // phase banner, fading in and out
        if (bannerText != null && bannerFrames > 0 && outcome == null) {
            // The banner fades in and out as bannerFrames moves from 110 toward 0. Alpha rises over
            // the first 0.15 of phase and falls over the last 0.30, clamped to 0..1. For example,
            // bannerFrames 101 gives phase 0.15 and alpha 1, bannerFrames 9 gives alpha 0.5, and a
            // bannerFrames above 110 gives alpha 0.
            double phase = (110 - bannerFrames) / 60.0;
            float alpha = (float) Math.max(0, Math.min(1, Math.min(phase / 0.15,
                    (110 / 60.0 - phase) / 0.30)));
            Font tip = hud.getScaledFont(4, 30 * scale);
            int tipW = hud.measureText(g, tip, bannerText) + toPixel(60 * scale);
            int tipH = toPixel(54 * scale);
            int tipX = (w - tipW) / 2;
            int tipY = chipY + chipH + toPixel(14 * scale);
            Composite tipSaved = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g.setColor(new Color(5, 12, 30, 200));
            g.fillRoundRect(tipX, tipY, tipW, tipH, tipH, tipH);
            g.setColor(accentColor);
            g.setStroke(new BasicStroke((float) (2.2 * scale)));
            g.drawRoundRect(tipX, tipY, tipW - 1, tipH - 1, tipH, tipH);
            hud.drawCenteredText(g, tip, bannerText, tipX, tipW,
                    UiPainter.centerTextY(g, tip, tipY, tipH));
            g.setComposite(tipSaved);
            hud.recordHitbox("entrenamiento:fase:" + bannerText, tipX, tipY, tipW, tipH);
            hud.animating = true;
        }
        // shooting station: caption and one dot per ball of the round
        if (activeIndex >= 0 && outcome == null) {
            // The shown ball number is kept within 1..stationBalls, so an nextBallSlot of 0 reads as
            // ball 1.
            int spot = Math.min(stationBalls, Math.max(1, nextBallSlot));
            int hits = ballsScored;
            String spotCaption = "ESTACIÓN DE TIRO  ·  PELOTA " + spot + " DE " + stationBalls
                    + "  ·  ADENTRO " + hits + "  ·  +" + hits * 10 + " PUNTOS";
            Font spotFont = hud.getScaledFont(4, 16 * scale);
            int dot = toPixel(14 * scale), gap = toPixel(6 * scale);
            int spotW = Math.max(hud.measureText(g, spotFont, spotCaption) + toPixel(44 * scale),
                    stationBalls * dot + (stationBalls - 1) * gap + toPixel(44 * scale));
            int spotH = toPixel(72 * scale);
            int sx = (w - spotW) / 2, sy = h - spotH - toPixel(18 * scale);
            g.setColor(new Color(7, 23, 47, 225));
            g.fillRoundRect(sx, sy, spotW, spotH, toPixel(18 * scale), toPixel(18 * scale));
            g.setColor(new Color(56, 182, 255, 160));
            g.setStroke(new BasicStroke((float) (1.6 * scale)));
            g.drawRoundRect(sx, sy, spotW - 1, spotH - 1, toPixel(18 * scale), toPixel(18 * scale));
            g.setColor(textColor);
            hud.drawCenteredText(g, spotFont, spotCaption, sx, spotW, sy + toPixel(28 * scale));
            int dx = (w - (stationBalls * dot + (stationBalls - 1) * gap)) / 2, dy = sy + toPixel(42 * scale);
            int b = activeBall;
            // ballStatus holds 14 entries, so stationBalls must not exceed 14 or this read throws.
            for (int i = 0; i < stationBalls; i++) {
                int status = ballStatus[i];
                Color c = status == 1 ? bestTimeColor : status == 2 ? missColor
                        : (i == b ? accentColor : new Color(255, 255, 255, 60));
                g.setColor(c);
                g.fillOval(dx + i * (dot + gap), dy, dot, dot);
            }
            hud.recordHitbox("entrenamiento:estacion:" + nextBallSlot + ":" + ballsScored + ":" + stationBalls, sx, sy, spotW, spotH);
            hud.animating = true;
            // warning for a kick taken from outside the shooting zone
            if (calloutFrames > 0) {
                Font pControl = hud.getScaledFont(4, 17 * scale);
                String callout = "¡NO VALE! Pateá desde adentro de la ZONA DE TIRO";
                int cW = hud.measureText(g, pControl, callout) + toPixel(40 * scale);
                int cH = toPixel(38 * scale);
                int cX = (w - cW) / 2, cY = sy - cH - toPixel(10 * scale);
                g.setColor(new Color(120, 24, 24, 225));
                g.fillRoundRect(cX, cY, cW, cH, cH, cH);
                g.setColor(textColor);
                hud.drawCenteredText(g, pControl, callout, cX, cW,
                        UiPainter.centerTextY(g, pControl, cY, cH));
                hud.recordHitbox("entrenamiento:avisodelarea", cX, cY, cW, cH);
            }
        }

        // While the clock runs, keep frames coming so the time updates.
        if (clockStarted && outcome == null) { hud.animating = true; return; }
    }

    /**
     * Each mode family keeps its own difficulty: circuit uses circuitDifficulty, play uses playDifficulty,
     * and every other phase uses difficulty.
     */
    int currentDifficulty() {
        return phase == Mode.CIRCUITO ? circuitDifficulty : phase == Mode.JUGADA
                ? playDifficulty : difficulty;
    }

    /**
     * Score key of a mode: "jugada-" plus the play key, or "arquero" or "tirador" plus the kick
     * suffix; ARQUERO with kind 1 gives "arquero-maquina", and any mode other than ARQUERO gets
     * the "tirador" form.
     */
    String phaseKey(Mode mode) {
        if (mode == Mode.JUGADA) return "jugada-" + Routine.forIndex(playIndex).key;
        return (mode == Mode.ARQUERO ? "arquero" : "tirador")
                + (kickKind > 0 ? "-" + kickKeys[kickKind] : "");
    }

    /**
     * Adds the phase's difficulty: TIRADOR, kind 2, NORMAL gives "tirador-pase-1".
     */
    String sessionKey() { return phaseKey(phase) + "-" + currentDifficulty(); }

    /**
     * The larger of the local best and the session's for the current key.
     */
    int bestScore() {
        String key = sessionKey();
        int best = bestScores.getOrDefault(key, 0);
        return session != null ? Math.max(best, session.trainingScore(key)) : best;
    }
    /**
     * Midpoint of the goal opening's y range: 0 for -70 and 70.
     */
    double goalCenterY() { return (goalBottom + goalLeft) / 2; }
    boolean isActive() { return phase != Mode.ELEGIR && match != null; }

    /**
     * Leaves the running mode for the menu and reopens the sub-screen that mode belongs to: plays
     * at the current play, circuits at the current circuit, or shot types.
     */
    void reset() {
        boolean wasCircuit = phase == Mode.CIRCUITO;
        boolean wasShoot = phase == Mode.TIRADOR || phase == Mode.ARQUERO;
        boolean wasPlay = phase == Mode.JUGADA;
        // Leaving IA releases the controller, drops its match and reopens the AI screen.
        if (phase == Mode.IA) {
            aiController.release();
            aiLearningMode = true;
            match = null;
        }
        currentPlay = null;
        playActive = wasPlay;
        cooldown = 0;
        if (playActive) setSelection(playIndex);
        phase = Mode.ELEGIR;
        outcome = null;
        log = null;
        streak = 0;
        newRecord = false;
        finished = false;
        chainLength = 0;
        // remember which kind of mode was left
        circuitMode = wasCircuit;
        if (wasCircuit) setLevel(circuitIndex);
        armed = wasShoot;
    }

    void showNotice(String text) {
        message = text;
        messageUntil = System.currentTimeMillis() + 4000L;
    }

    /**
     * Sets the alias shown on the person's player; null becomes empty, and the live player takes
     * it too when there is one.
     */
    void setMessage(String text) {
        playerAlias = text == null ? "" : text;
        if (goalkeeper != null) goalkeeper.label = playerAlias;
    }


    // ── Dibuja la escena según el modo ──
    void paintScene(Graphics2D g2) {
        switch (phase) {
            case IA -> { }
            case JUGADA -> { if (currentPlay != null) currentPlay.draw(g2, hud);}
            case CIRCUITO -> {
                Stroke savedStroke = g2.getStroke();
                Font mainFont = (hud != null) ? hud.getScaledFont(4, 34.0) : new Font("SansSerif", Font.BOLD, 34);
                Font labelFont = (hud != null) ? hud.getScaledFont(4, 13.0) : new Font("SansSerif", Font.BOLD, 13);

                // Each guard's block is marked by dotted lines at its left and right x from -420
                // to 420, labelled above.
                for (int i = 0; i < layout.defenders.length; i++) {
                    Stage.Defender d = layout.defenders[i];
                    g2.setStroke(DOTTED_STROKE);
                    g2.setColor(new Color(255, 107, 107, 110));
                    g2.draw(new Line2D.Double(d.left, -420, d.left, 420));
                    g2.draw(new Line2D.Double(d.right, -420, d.right, 420));
                    g2.setFont(labelFont);
                    g2.setColor(new Color(255, 200, 200, 170));
                    String tag = (layout.defenders.length == 1)
                            ? "BLOQUE · CUIDADO CON EL DEFENSOR" : "BLOQUE " + (i + 1) + " · DEFENSOR";
                    int tagWidth = g2.getFontMetrics().stringWidth(tag);
                    double centerX = (d.left + d.right) / 2;
                    g2.drawString(tag, (float) (centerX - tagWidth / 2.0), -392f);
                }

                int count = layout.paths.length;
                // Dashed arrows link each remaining step to the next, with the head at the
                // midpoint.
                if (currentIndex < count) {
                    for (int i = Math.max(0, currentIndex); i + 1 < count; i++) {
                        double[] from = targetPosition(i);
                        double[] to = pathPosition(i + 1);
                        g2.setStroke(DASHED_STROKE);
                        g2.setColor(new Color(255, 255, 255, 120));
                        g2.draw(new Line2D.Double(from[0], from[1], to[0], to[1]));
                        drawArrowHead(g2, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2,
                                Math.atan2(to[1] - from[1], to[0] - from[0]), 11, new Color(255, 255, 255, 170));
                    }
                } else {
                    // All steps done: a green arrow from 50 past the last step, at 0.8 of its
                    // height, toward x 544 with its end clamped to ±200.
                    double[] last = targetPosition(count - 1);
                    double arrowX = last[0] + 50;
                    double startY = last[1] * 0.8;
                    double goalX = 544;
                    double arrowY = Math.max(-200, Math.min(200, startY));
                    g2.setStroke(thickStroke);
                    g2.setColor(new Color(0, 230, 118, 170));
                    g2.draw(new Line2D.Double(arrowX, startY, goalX, arrowY));
                    drawArrowHead(g2, goalX, arrowY, Math.atan2(arrowY - startY, goalX - arrowX), 16, new Color(0, 230, 118, 220));
                    g2.setFont(labelFont);
                    String label = "¡A TIRAR!";
                    g2.drawString(label, (float) (532 - g2.getFontMetrics().stringWidth(label)), (float) (arrowY - 14));
                }

                // Doors draw as 84-unit squares with their number or a tick, guide cones as a
                // curved arrow on the marked side, and stations through drawStation with done as
                // occupied and current as highlighted.
                for (int i = 0; i < count; i++) {
                    int[] seg = layout.paths[i];
                    boolean isDone = (i < currentIndex);
                    boolean isActive = (i == currentIndex);
                    switch (seg[0]) {
                        case 0 -> {
                            double[] door = layout.doors[seg[1]];
                            double size = 84;
                            Rectangle2D.Double doorRect = new Rectangle2D.Double(door[0] - size / 2, door[1] - size / 2, size, size);
                            g2.setColor(isDone ? new Color(140, 150, 168, 70) : (isActive ? new Color(0, 230, 118, 70) : new Color(255, 255, 255, 30)));
                            g2.fill(doorRect);
                            g2.setStroke(isActive ? THIN_STROKE : DOTTED_STROKE);
                            g2.setColor(isDone ? new Color(160, 170, 185, 200) : (isActive ? new Color(0, 230, 118, 255) : new Color(255, 255, 255, 190)));
                            g2.draw(doorRect);
                            g2.setFont(mainFont);
                            String doorText = isDone ? "✓" : String.valueOf(seg[1] + 1);
                            FontMetrics fm = g2.getFontMetrics();
                            g2.setColor(isDone ? new Color(220, 226, 235, 210) : (isActive ? Color.WHITE : new Color(255, 255, 255, 200)));
                            g2.drawString(doorText, (float) (door[0] - fm.stringWidth(doorText) / 2.0), (float) (door[1] + fm.getAscent() * 0.36));
                        }
                        case 1 -> {
                            double[] ring = layout.rings[seg[1]];
                            Color color = isDone ? new Color(124, 227, 161, 200) : (isActive ? new Color(255, 231, 124, 255) : new Color(255, 255, 255, 170));
                            double side = ring[2];
                            Path2D.Double zigZag = new Path2D.Double();
                            zigZag.moveTo(ring[0] - 38, ring[1] + side * 22);
                            zigZag.quadTo(ring[0], ring[1] + side * 48, ring[0] + 38, ring[1] + side * 22);
                            g2.setStroke(thickStroke);
                            g2.setColor(color);
                            g2.draw(zigZag);
                            drawArrowHead(g2, ring[0] + 38, ring[1] + side * 22, Math.atan2(-side * 26, 38), 12, color);
                        }
                        default -> {
                            drawStation(g2, seg[1], isDone, isActive, mainFont, labelFont);
                        }
                    }
                }
                // The shooting zone lights up once every step is done.
                drawShootingZone(g2, currentIndex >= count, labelFont);
                g2.setStroke(savedStroke);
            }
            default -> drawAimGuide(g2);
        }
    }

    // ── Helpers de estado de juego ──
    void setPosition(double x, double y) {
        Body ball = match.getBall();
        ball.x = x;
        ball.y = y;
        ball.vy = 0;
        ball.vx = 0;
    }

    /**
     * Puts the ball at x, y with the given velocity.
     */
    void setPositionVelocity(double x, double y, double speedX, double speedY) {
        Body ball = match.getBall();
        ball.x = x;
        ball.y = y;
        ball.vx = speedX;
        ball.vy = speedY;
    }

    /**
     * Store data decides when the session has an item (free or owned); otherwise routines with a
     * cost of 0 or less are open.
     */
    boolean isPlayUnlocked(int index) {
        Routine routine = Routine.forIndex(index);
        NanduWebClient.StoreItem item = (session != null) ? session.moveItem(routine.key) : null;
        return (item != null) ? (item.free || item.owned) : (routine.cost <= 0);
    }

    /**
     * Store price when known, else the routine's cost; 0 or less reads GRATIS.
     */
    String priceLabel(int index) {
        NanduWebClient.StoreItem item = (session != null)
                ? session.moveItem(Routine.forIndex(index).key) : null;
        double price = (item != null) ? item.price : Routine.forIndex(index).cost;
        return (price <= 0) ? "GRATIS" : NanduWebClient.formatCoins(price);
    }

    void moveSelection(int direction) {
        hoverShot = Math.max(0, Math.min(Routine.ALL.length - 1, hoverShot + direction));
    }

    /**
     * Takes a 1-based play number, clamps it, and jumps the carousel there without easing.
     */
    void setSelection(int option) {
        int hoverIndex = Math.max(0, Math.min(Routine.ALL.length - 1, option - 1));
        hoverShot = hoverIndex;
        selectionPos = hoverIndex;
    }

    /**
     * The selected play as a 1-based number.
     */
    int getSelection() {
        return hoverShot + 1;
    }

    /**
     * Rectangle of the card nearest the carousel position, computed as the draw loops do; left
     * receives the screen width, so left / 2 is the centre. Width 1280, position 2.3, step 222,
     * base width 300: card 2, offset −0.3, scale 0.961, width 288, x = 640 − 66.6 − 144 → 429.
     */
    int[] layoutBox(int count, double offset, double step, int baseWidth, int baseHeight, int left, int top) {
        double intValue = (int) Math.max(0L, Math.min(count - 1, Math.round(offset)));
        double scaleFactor = 1 - Math.min(Math.abs(intValue - offset), 2.5) * 0.13;
        int scaledWidth = toPixel(baseWidth * scaleFactor);
        int scaledHeight = toPixel(baseHeight * scaleFactor);
        int boxX = toPixel(left / 2.0 + (intValue - offset) * step - scaledWidth / 2.0);
        int boxY = top + (baseHeight - scaledHeight) / 2;
        return new int[]{boxX, boxY, scaledWidth, scaledHeight};
    }

    /**
     * True when the frame point lies in hitArea; side cards use it so a click on the centred card
     * does not also select them.
     */
    boolean isHovered() {
        if (hitArea == null || !hud.hasFrame) return false;
        int boxLeft    = hitArea[0];
        int boxTop     = hitArea[1];
        int boxWidth   = hitArea[2];
        int boxHeight  = hitArea[3];
        return hud.frameX >= boxLeft && hud.frameX < boxLeft + boxWidth
                && hud.frameY >= boxTop   && hud.frameY < boxTop  + boxHeight;
    }

    // ── El arquero reacciona a la pelota con un retraso según la dificultad ──
    int planDefense(Body goalkeeper, int mask) {
        int lookDelay = difficultyLimits[currentDifficulty()];
        // The trail holds 64 samples and the mask wraps the index, so the keeper sees the ball
        // lookDelay + 1 samples late. With trailIndex 5 and a delay of 9, (5 - 1 - 9) & 63 reads
        // slot 59. Delays must stay below 64, and currentDifficulty() must return 0 to 2 to index the
        // difficulty arrays.
        double[] snapshot = trail[(trailIndex - 1 - lookDelay) & 63];
        double seenX = snapshot[0];
        double seenY = snapshot[1];
        double seenVx = snapshot[2];
        double seenVy = snapshot[3];
        Body ball = match.getBall();
        double zoneCenter = (goalBottom + goalLeft) / 2;
        double zoneHalfWidth = (goalBottom - goalLeft) / 2;
        double homeX = aimCenter - direction * (goalkeeper.radius + 5);
        // With a result, the keeper walks home slowly and releases the kick.
        if (outcome != null) return clearFlag(shotTo(goalkeeper, homeX, zoneCenter, 1.2), mask);
        double distToBall = Math.hypot(ball.x - goalkeeper.x, ball.y - goalkeeper.y);
        double ballSpeed = Math.hypot(ball.vx, ball.vy);
        // Loose, slow ball near goal (within 150 of the line, 70 of the keeper, under 3.2 speed):
        // clear it.
        if (direction * (aimCenter - ball.x) < 150 && distToBall < 70 && ballSpeed < 3.2) {
            // From the goal side, go at the ball and kick when within 4 of touching; otherwise
            // head for a point just past the ball to get back on the goal side.
            if (direction * (goalkeeper.x - ball.x) > -2) {
                int command = shotTo(goalkeeper, ball.x, ball.y, 2.5);
                if (distToBall - goalkeeper.radius - ball.radius < 4) return toggleFlag(command, mask);
                return clearFlag(command, mask);
            }
            double tapX = ball.x + direction * (goalkeeper.radius + ball.radius + 8);
            return clearFlag(shotTo(goalkeeper, tapX, ball.y, 2.5), mask);
        }
        // Mano a mano: hasta el remate el arquero sale a achicar, sobre la línea del arco a la
        // pelota: a mitad de camino, y a lo sumo el doble de lo que sale en un tiro.
        if (kickKind == 3 && selectedIndex < 0 && phase != Mode.CIRCUITO) {
            double toBall = Math.hypot(ball.x - aimCenter, ball.y - zoneCenter);
            double out = Math.min(toBall / 2, 2 * (difficultySpeeds[currentDifficulty()] + goalkeeper.radius)) / toBall;
            return clearFlag(shotTo(goalkeeper, aimCenter + (ball.x - aimCenter) * out,
                    zoneCenter + (ball.y - zoneCenter) * out, 2.5), mask);
        }
        // If the ball heads toward the goal faster than 0.8, the keeper extrapolates it in a
        // straight line to its stop x. Dividing by vx is safe because its size is above 0.8 here.
        if (direction * seenVx > 0.8) {
            // The keeper stops at its own x if it already came out past home, else at home. Ball
            // seen at x 300, y 20 moving 4 and 1 per frame with stopX 500 gets there in 50 frames
            // at y 70, plus aimOffset, clamped to the posts ±18.
            double stopX = direction * (goalkeeper.x - homeX) < 0 ? goalkeeper.x : homeX;
            double stopY = seenY + seenVy * Math.max(0, (stopX - seenX) / seenVx) + aimOffset;
            return clearFlag(shotTo(goalkeeper, stopX, Math.max(goalLeft - 18, Math.min(goalBottom + 18, stopY)), 2.5), mask);
        }
        // Otherwise stand on the line from the goal centre to the delayed ball, reach units out,
        // at least radius + 4 in front of the line and within the posts ±6; on NORMAL with a
        // radius of 15 the reach is 41.
        double normalX = seenX - aimCenter;
        double normalY = seenY - zoneCenter;
        double magnitude = Math.hypot(normalX, normalY);
        if (magnitude < 1) magnitude = 1;
        double reachDistance = difficultySpeeds[currentDifficulty()] + goalkeeper.radius;
        double deflectX = aimCenter + normalX / magnitude * reachDistance;
        double deflectY = zoneCenter + normalY / magnitude * reachDistance;
        if (direction * (aimCenter - deflectX) < goalkeeper.radius + 4)
            deflectX = aimCenter - direction * (goalkeeper.radius + 4);
        deflectY = Math.max(goalLeft - 6, Math.min(goalBottom + 6, deflectY));
        if (Math.abs(deflectY - zoneCenter) > zoneHalfWidth + 6)
            deflectY = zoneCenter + Math.signum(deflectY - zoneCenter) * (zoneHalfWidth + 6);
        return clearFlag(shotTo(goalkeeper, deflectX, deflectY, 2.5), mask);
    }

    // ── El tirador controlado por la IA se acomoda detrás de la pelota y la empuja hacia el objetivo ──
    int planKick(Body kicker, int mask) {
        Body ball = match.getBall();
        // After a result or once the shot is taken, stand still: aiming at its own spot with
        // strength 0 only brakes.
        if (outcome != null || selectedIndex >= 0) return clearFlag(shotTo(kicker, kicker.x, kicker.y, 0), mask);
        // When the person keeps goal against the machine, the AI shooter stays put.
        if (kickKind == 1 && phase == Mode.ARQUERO) return clearFlag(shotTo(kicker, kicker.x, kicker.y, 0), mask);
        // Machine and pass feeds are struck through decideDefense.
        if (kickKind == 1 || kickKind == 2) return decideDefense(kicker, mask);
        // Mano a mano: after the wait, dribble with aimAt until the ball reaches farX, then shoot
        // through decideDefense.
        if (kickKind == 3 && direction * (farX - ball.x) > 0) {
            if (iaKickTicks > 0) {
                --iaKickTicks;
                return clearFlag(shotTo(kicker, kicker.x, kicker.y, 0), mask);
            }
            return clearFlag(aimAt(kicker), mask);
        }
        if (kickKind == 3) return decideDefense(kicker, mask);
        // Still ball: wait iaKickTicks, then get behind the ball on the line to the aim point.
        if (iaKickTicks > 0) {
            --iaKickTicks;
            return clearFlag(shotTo(kicker, kicker.x, kicker.y, 0), mask);
        }
        double dx = aimCenter - ball.x;
        double dy = aimY - ball.y;
        double len = Math.hypot(dx, dy);
        double ux = dx / len, uy = dy / len;
        double standOff = ball.radius + kicker.radius + 1.2;
        double targetX = ball.x - ux * standOff;
        double targetY = ball.y - uy * standOff;
        // When not well behind the ball (its projection on the shot line past −standOff / 2), go
        // round it 40 back and 36 to the side it is already on.
        if ((kicker.x - ball.x) * ux + (kicker.y - ball.y) * uy > -standOff * 0.5) {
            // Rodea la pelota por el lado en que ya está
            double side = ((kicker.x - ball.x) * -uy + (kicker.y - ball.y) * ux) >= 0 ? 1 : -1;
            double offset = 36;
            return clearFlag(shotTo(kicker, ball.x - ux * 40 - uy * offset * side,
                    ball.y - uy * 40 + ux * offset * side, 2.5), mask);
        }
        double alignment = Math.hypot(targetX - kicker.x, targetY - kicker.y);

        // The feint happens at most once per shot. aimY is mirrored across the goal centre; with
        // goalLeft -70 and goalBottom 70, an aim of 40 becomes -40. The recursive call ends
        // because feinting is now true.
        if (deflectable && !feinting && alignment < 6) {
            feinting = true;
            feints++;
            feintFrames = 0;
            double centerY = (goalBottom + goalLeft) / 2;
            aimY = centerY * 2 - aimY;
            feintSide = (aimY > centerY) ? 1 : -1;
            return planKick(kicker, mask);
        }
        // For 16 frames after the feint, back off to standOff + 7 from the ball on the current
        // line, then approach again toward the mirrored aim.
        if (feinting && feintFrames < 16) {
            feintFrames++;
            double spot = (standOff + 7) / Math.hypot(kicker.x - ball.x, kicker.y - ball.y);
            return clearFlag(shotTo(kicker, ball.x + (kicker.x - ball.x) * spot, ball.y + (kicker.y - ball.y) * spot, 2.2), mask);
        }

        // Slow to 0.9 within 12 of the spot, and kick (alternating bit 16) within 3.2.
        int result = shotTo(kicker, targetX, targetY, (alignment < 12 ? 0.9 : 2.5));
        return (alignment < 3.2) ? toggleFlag(result, mask) : clearFlag(result, mask);
    }


    /**
     * Draws the training menu or one of its sub-screens and returns the action chosen this frame.
     */
    Action renderMenu(Graphics2D g, int width, int height) {
        UiPainter.setAntialiasing(g);
        double thinW = g.getTransform().getScaleX();
        g.drawImage(assets.renderDarkenedBackdrop(width, height, thinW), 0, 0, width, height, null);
        double scale = HomeScreen.uiScale(width, height);
        Action action = Action.NADA;
        int backX = toPixel(scale * 40), backY = toPixel(scale * 10);
        int backW = toPixel(scale * 150), backH = toPixel(scale * 44);
        // The back button first closes an open sub-screen; only at the top level does it leave.
        if (hud.drawToggleButton(g, backX, backY, backW, backH, true, topColors, "entrenamiento:volver") && !goBack()) {
            action = Action.VOLVER;
        }
        Font backFont = hud.getScaledFont(4, scale * 16);
        g.setColor(textColor);
        hud.drawCenteredText(g, backFont, "\u2039  VOLVER", backX, backW,
                UiPainter.centerTextY(g, backFont, backY, backH) + hud.pressOffset);

        Font titleFont = hud.getScaledFont(4, scale * 46);
        Font subFont = hud.getScaledFont(1, scale * 16);
        g.setColor(textColor);
        String caption;
        String subLine;
        // Caption and subline follow the same order as goBack, so the title matches the sub-screen
        // shown below it.
        if (aiLearningMode) {
            caption = "IA QUE APRENDE";
        } else if (cooldown > 0) {
            caption = "TOP · " + Routine.forIndex(cooldown).name.toUpperCase();
        } else if (playActive) {
            caption = "JUGADAS";
        } else if (chainLength > 0) {
            caption = "TOP · CIRCUITO " + chainLength;
        } else if (circuitMode) {
            caption = "CIRCUITOS";
        } else if (finished) {
            caption = "TOP · " + modeNames[kickKind];
        } else if (armed) {
            caption = "TIROS";
        } else {
            caption = "ENTRENAMIENTO";
        }
        if (aiLearningMode) {
            subLine = "Una red neuronal que aprende sola, por evolución: juega miles de partidos y los mejores cerebros dejan hijos.";
        } else if (cooldown > 0) {
            subLine = "El récord de cada uno: las jugadas seguidas terminadas en gol, en " + Routine.forIndex(cooldown).name + ".";
        } else if (playActive) {
            subLine = "Siete contra siete con bots: mirá la jugada o hacela vos. Las dos primeras son gratis; las demás se compran una vez.";
        } else if (chainLength > 0) {
            subLine = Stage.byNumber(chainLength).title + ": los más rápidos (con los castigos), por dificultad.";
        } else if (circuitMode) {
            subLine = "Deslizá las cartas y elegí uno. El 1 y el 2 son gratis; los demás se compran una vez.";
        } else if (armed && !finished) {
            subLine = "Deslizá las cartas y elegí un tipo de tiro. Pelota quieta es gratis; los demás se compran una vez.";
        } else if (finished) {
            subLine = "El récord de cada uno: la racha más larga sin fallar, en Tiros · " + modeNames[kickKind] + ".";
        } else {
            subLine = "Practicá solo, contra la IA. No suma puntaje ni monedas.";
        }
        hud.drawCenteredText(g, titleFont, caption, 0, width, toPixel(height * 0.16));
        g.setColor(labelColor);
        hud.drawCenteredText(g, subFont, subLine, 0, width, toPixel(height * 0.16 + scale * 32));

        // Each sub-screen returns early after its full-screen hitbox.
        if (aiLearningMode) {
            action = aiController.drawSelector(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (cooldown > 0) {
            drawLeaderboard(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (playActive) {
            action = drawPlaysMenu(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (chainLength > 0) {
            drawRankingPanel(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (circuitMode) {
            action = drawCircuitsMenu(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (finished) {
            drawLeaderboard(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }
        if (armed) {
            action = drawShotTypesMenu(g, width, height, scale);
            hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
            return action;
        }

        // Four mode cards in one centred row.
        int gap = toPixel(scale * 24), cardW = toPixel(scale * 320);
        // Four cards fit the width with a 60-unit margin and three gaps; the height is at most 62%
        // of the screen.
        cardW = Math.min(cardW, (width - toPixel(scale * 60) - 3 * gap) / 4);
        int cardH = toPixel(Math.min(scale * 430, height * 0.62));
        int startX = (width - (4 * cardW + 3 * gap)) / 2, cardY = toPixel(height * 0.25);
        if (drawModeCard(g, startX, cardY, cardW, cardH, scale, ThumbnailCache.playImage(playIndex), "JUGADAS",
                "Siete contra siete con bots: paredes, centros, cambios de frente y más, hasta el gol.",
                "entrenamiento:entrar:jugadas", null)) {
            playActive = true;
            setSelection(playIndex);
        }
        if (drawModeCard(g, startX + cardW + gap, cardY, cardW, cardH, scale, ThumbnailCache.shotsImage(), "TIROS",
                "Uno contra uno frente al arco: pateás vos o atajás vos.", "entrenamiento:entrar:tiros", null)) {
            armed = true;
        }
        // The third card leads to circuits, or draws a placeholder card when circuits are off.
        if (circuitsAvailable) {
            if (drawModeCard(g, startX + (cardW + gap) * 2, cardY, cardW, cardH, scale, ThumbnailCache.circuitImage(circuitIndex), "CIRCUITOS",
                    "Once circuitos con fases: slalom, puertas, defensores y estaciones de tiro.",
                    "entrenamiento:circuito", null)) {
                circuitMode = true;
                setLevel(circuitIndex);
            }
        } else {
            drawTrainingCard(g, startX + (cardW + gap) * 2, cardY, cardW, cardH, scale, "MOVIMIENTOS",
                    "Once circuitos con fases: slalom, puertas, defensores y estaciones de tiro.", 3);
        }
        if (drawModeCard(g, startX + (cardW + gap) * 3, cardY, cardW, cardH, scale, ThumbnailCache.aiImage(0), "IA QUE APRENDE",
                "Siete contra siete de pura IA, que aprende sola jugando miles de partidos. Mirala, jugá con ella o entrená la tuya.",
                "entrenamiento:entrar:ia", "NUEVO")) {
            aiLearningMode = true;
        }
        hud.recordHitbox("entrenamiento:menu", 0, 0, width, height);
        return action;
    }

    /**
     * Rounded dark panel with a blue glow border, or a faint glass one when glow is false.
     */
    void drawPanel(Graphics2D g, int x, int y, int width, int height, double scale, boolean glow) {
        g.setColor(colorOverlay);
        g.fillRoundRect(x, y, width, height, toPixel(scale * 26), toPixel(scale * 26));
        g.setColor(glow ? new Color(56, 182, 255, 140) : colorGlass);
        g.setStroke(new BasicStroke((float) (glow ? scale * 2.0 : scale * 1.2)));
        g.drawRoundRect(x, y, width - 1, height - 1, toPixel(scale * 26), toPixel(scale * 26));
    }

    /**
     * Cuts characters off the end until the text plus an ellipsis fits; it stops at one character,
     * returning that plus the ellipsis even when it does not fit.
     */
    String fitText(Graphics2D g, Font font, String text, int width) {
        if (hud.measureText(g, font, text) <= width) return text;
        while (text.length() > 1 && hud.measureText(g, font, text + "…") > width) text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    /**
     * Toast for the menus, shown 5 seconds.
     */
    void showToast(String text) {
        statusText = text;
        noteExpiry = System.currentTimeMillis() + 5000L;
    }

    /**
     * Store data decides when present (owned only); otherwise the circuit's free flag.
     */
    boolean isLevelUnlocked(int index) {
        NanduWebClient.CircuitItem item = session != null ? session.circuit(index) : null;
        return item != null ? item.owned : Stage.byNumber(index).isFree();
    }

    /**
     * Store price when known, else the circuit's own price; 0 or less reads GRATIS.
     */
    String levelPriceLabel(int index) {
        NanduWebClient.CircuitItem item = session != null ? session.circuit(index) : null;
        double price = item != null ? item.price : Stage.byNumber(index).price;
        return price <= 0 ? "GRATIS" : NanduWebClient.formatCoins(price);
    }

    /** Closes the innermost open sub-screen; false when none is open. */
    boolean goBack() {
        if (aiLearningMode) { aiLearningMode = false; return true; }
        if (cooldown > 0) { cooldown = 0; return true; }
        if (playActive) { playActive = false; return true; }
        if (chainLength > 0) { chainLength = 0; return true; }
        if (circuitMode) { circuitMode = false; return true; }
        if (finished) { finished = false; return true; }
        if (armed) { armed = false; return true; }
        return false;
    }

    void moveLevel(int delta) {
        hoveredCircuit = Math.max(0, Math.min(Stage.STAGES.length - 1, hoveredCircuit + delta));
    }

    /**
     * Takes a 1-based circuit number, clamps it, and jumps the carousel there without easing.
     */
    void setLevel(int index) {
        hoveredCircuit = Math.max(0, Math.min(Stage.STAGES.length - 1, index - 1));
        ballPos = hoveredCircuit;
    }

    int getLevel() { return hoveredCircuit + 1; }

    /**
     * Type 0 is always open; the others need a store item that is free or owned, so without a
     * session they stay locked.
     */
    boolean isShopItemUnlocked(int index) {
        if (index == 0) return true;
        NanduWebClient.StoreItem item = session != null ? session.shotItem(kickKeys[index]) : null;
        return item != null && (item.free || item.owned);
    }

    /**
     * Store price when known, else the scoreThresholds entry; 0 or less reads GRATIS.
     */
    String shopPriceLabel(int index) {
        NanduWebClient.StoreItem item = session != null ? session.shotItem(kickKeys[index]) : null;
        double price = item != null ? item.price : scoreThresholds[index];
        return price <= 0 ? "GRATIS" : NanduWebClient.formatCoins(price);
    }

    void moveMode(int delta) {
        drawCount = Math.max(0, Math.min(modeNames.length - 1, drawCount + delta));
    }

    /**
     * Scales the image to cover the rounded box at the given alpha, then outlines it: a 400 × 300
     * image in 200 × 100 scales by 0.5 to 200 × 150 and loses 25 top and bottom to the clip. A
     * null image gets a green fill and a request for another frame.
     */
    void drawRoundedImage(Graphics2D g, BufferedImage image, int x, int y, int width, int height, int radius, float alpha) {
        Shape prevClip = g.getClip();
        g.clip(new java.awt.geom.RoundRectangle2D.Double(x, y, width, height, radius, radius));
        Composite prevComp = g.getComposite();
        if (alpha < 1f) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        if (image != null) {
            Object prevInterp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Cover the rounded area, cropping whatever overflows.
            double scale = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
            int dw = (int) Math.round(image.getWidth() * scale), dh = (int) Math.round(image.getHeight() * scale);
            g.drawImage(image, x + (width - dw) / 2, y + (height - dh) / 2, dw, dh, null);
            if (prevInterp != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, prevInterp);
        } else {
            g.setColor(new Color(0x2E5E2A));
            g.fill(new java.awt.geom.RoundRectangle2D.Double(x, y, width, height, radius, radius));
            hud.animating = true;
        }
        // Composite and clip are restored before the outline, so it is drawn fully opaque and
        // uncut.
        g.setComposite(prevComp);
        g.setClip(prevClip);
        g.setColor(new Color(255, 255, 255, 60));
        g.setStroke(new BasicStroke(1.2f));
        g.draw(new java.awt.geom.RoundRectangle2D.Double(x, y, width, height, radius, radius));
    }

    boolean isCurrentLevelUnlocked() { return isLevelUnlocked(getLevel()); }

    /** Draws a mode card: picture on top, then title, description and the enter button; true when clicked. */
    boolean drawModeCard(Graphics2D g, int x, int y, int width, int height, double scale,
                     BufferedImage illustration, String title, String description, String id, String tag) {
        drawPanel(g, x, y, width, height, scale, true);
        int margin = toPixel(scale * 14);
        int imageW = width - 2 * margin, imageH = (int) (imageW * 0.52);
        int imageX = x + margin, imageT = y + margin;
        drawRoundedImage(g, illustration, imageX, imageT, imageW, imageH, toPixel(scale * 18), 1f);
        if (tag != null) {
            Font badge = hud.getScaledFont(4, scale * 10);
            int chipW = hud.measureText(g, badge, tag) + toPixel(scale * 18), chipH = toPixel(scale * 20);
            int chipX = imageX + toPixel(scale * 8), chipY = imageT + toPixel(scale * 8);
            g.setColor(new Color(7, 23, 47, 220));
            g.fillRoundRect(chipX, chipY, chipW, chipH, chipH, chipH);
            g.setColor(accentColor);
            hud.drawCenteredText(g, badge, tag, chipX, chipW, UiPainter.centerTextY(g, badge, chipY, chipH));
            hud.recordHitbox(id + ":marca", chipX, chipY, chipW, chipH);
        }
        Font titleFont = hud.getScaledFont(4, scale * 26);
        Font bodyFont = hud.getScaledFont(0, scale * 14);
        int titleY = imageT + imageH + toPixel(scale * 38);
        g.setColor(textColor);
        hud.drawCenteredText(g, titleFont, title, x, width, titleY);
        int bodyY = titleY + toPixel(scale * 26);
        g.setColor(labelColor);
        for (String line : hud.wrapText(g, bodyFont, description, width - toPixel(scale * 48))) {
            hud.drawCenteredText(g, bodyFont, line, x, width, bodyY);
            bodyY += toPixel(scale * 20);
        }
        int btnW = width - toPixel(scale * 44), btnH = toPixel(scale * 54);
        int btnX = x + toPixel(scale * 22), btnY = y + height - toPixel(scale * 20) - btnH;
        boolean clicked = hud.drawToggleButton(g, btnX, btnY, btnW, btnH, true, playColors, id);
        hud.setTooltip(id, "Entrar a " + title.toLowerCase(), null, btnX, btnY, btnW, btnH);
        Font btnFont = hud.getScaledFont(4, scale * 20);
        g.setColor(textColor);
        hud.drawCenteredText(g, btnFont, "ENTRAR AQUÍ  ›", btnX, btnW, UiPainter.centerTextY(g, btnFont, btnY, btnH) + hud.pressOffset);
        return clicked;
    }


    /**
     * Dibuja el entrenamiento según el estado y devuelve la acción
     * a ejecutar al hacer clic.
     */
    Action drawScreen(Graphics2D g, int width, int height, boolean touch) {
        UiPainter.setAntialiasing(g);
        double scale = HomeScreen.uiScale(width, height);
        Action action = Action.NADA;
        // IA mode has its own overlay.
        if (phase == Mode.IA) return aiController.drawScoreboard(g, width, height, scale, touch);
        boolean shooter = phase == Mode.TIRADOR;
        if (phase == Mode.CIRCUITO) {
            drawScoreboard(g, width, height, scale);
        } else if (phase == Mode.JUGADA) {
            drawStatsPanel(g, width, height, scale);
        } else {
        // Barra compacta de estadísticas arriba al centro, con la tanda actual y el récord.
        int panelWidth = toPixel(560 * scale);
        int panelHeight = toPixel(58 * scale);
        int panelX = (width - panelWidth) / 2, panelY = toPixel(10 * scale);
        g.setColor(new Color(7, 23, 47, 215));
        g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, toPixel(20 * scale), toPixel(20 * scale));
        g.setColor(new Color(255, 255, 255, 40));
        g.setStroke(new BasicStroke((float) (1.2 * scale)));
        g.drawRoundRect(panelX, panelY, panelWidth - 1, panelHeight - 1, toPixel(20 * scale), toPixel(20 * scale));
        Font labelFont = hud.getScaledFont(2, 11 * scale);
        Font valueFont = hud.getScaledFont(4, 20 * scale);
        String[] labels = shooter
                ? new String[] { "TIROS", "GOLES", "ATAJADAS", "FALLADOS", "EFECTIVIDAD" }
                : new String[] { "TIROS", "ATAJADAS", "GOLES", "AFUERA", "EFECTIVIDAD" };
        // Keeper effectiveness counts every attempt that was not a goal: 10 shots with 6 saves and
        // 2 misses read 80 %.
        int successes = shooter ? goals : saves + misses;
        String accuracy = shotsTaken == 0 ? "—" : Math.round(successes * 100.0 / shotsTaken) + " %";
        String[] values = shooter
                ? new String[] { "" + shotsTaken, "" + goals, "" + saves, "" + misses, accuracy }
                : new String[] { "" + shotsTaken, "" + saves, "" + goals, "" + misses, accuracy };
        int colWidth = panelWidth / 5;
        for (int c = 0; c < 5; c++) {
            int cx = panelX + c * colWidth;
            g.setColor(labelColor);
            hud.drawCenteredText(g, labelFont, labels[c], cx, colWidth, panelY + toPixel(20 * scale));
            g.setColor(c == 1 ? bestTimeColor
                    : c == 2 && !shooter ? missColor
                    : textColor);
            hud.drawCenteredText(g, valueFont, values[c], cx, colWidth, panelY + toPixel(46 * scale));
        }
        hud.recordHitbox("entrenamiento:marcador:" + shotsTaken + ":" + goals + ":" + saves + ":" + misses,
                panelX, panelY, panelWidth, panelHeight);
        Font statsFont = hud.getScaledFont(4, 12 * scale);
        String role = shooter ? "SER TIRADOR" : "GKEAR";
        String kickLabel = kickKind > 0 ? "  ·  " + modeNames[kickKind] : "";
        String stats = role + kickLabel + "  ·  " + difficultyNames[difficulty]
                + "  ·  RACHA " + streak + "  ·  RÉCORD " + bestScore();
        int statsWidth = hud.measureText(g, statsFont, stats) + toPixel(28 * scale);
        int statsHeight = toPixel(24 * scale);
        int sx = (width - statsWidth) / 2, sy = panelY + panelHeight + toPixel(6 * scale);
        g.setColor(shooter ? new Color(245, 226, 58, 220) : new Color(28, 91, 214, 230));
        g.fillRoundRect(sx, sy, statsWidth, statsHeight, statsHeight, statsHeight);
        g.setColor(shooter ? highlightColor : textColor);
        hud.drawCenteredText(g, statsFont, stats, sx, statsWidth, UiPainter.centerTextY(g, statsFont, sy, statsHeight));
        hud.recordHitbox("entrenamiento:racha:" + streak + ":" + bestScore(), sx, sy, statsWidth, statsHeight);
        }

        // Botón VOLVER: arriba a la derecha en pantalla táctil, si no a la izquierda.
        int topButtonWidth = toPixel(132 * scale), topButtonHeight = toPixel(40 * scale);
        // Back button on the right on touch screens, on the left otherwise.
        int topX = touch ? width - topButtonWidth - toPixel(16 * scale) : toPixel(16 * scale);
        int topY = toPixel(14 * scale);
        if (hud.drawToggleButton(g, topX, topY, topButtonWidth, topButtonHeight, true, topColors, "entrenamiento:salir")) {
            action = Action.VOLVER;
        }
        hud.setTooltip("entrenamiento:salir", "Volver a elegir el entrenamiento", touch ? null : "Esc", topX, topY, topButtonWidth, topButtonHeight);
        Font topFont = hud.getScaledFont(4, 14 * scale);
        g.setColor(textColor);
        hud.drawCenteredText(g, topFont, "‹  VOLVER", topX, topButtonWidth, UiPainter.centerTextY(g, topFont, topY, topButtonHeight) + hud.pressOffset);
        // Siguiente circuito: aparece tras el primer gol, si quedan circuitos.
        if (phase == Mode.CIRCUITO && goals > 0 && layout.number < Stage.STAGES.length) {
            Stage nextCircuit = Stage.byNumber(layout.number + 1);
            boolean nextUnlocked = isLevelUnlocked(nextCircuit.number);
            int nextButtonWidth = toPixel(210 * scale), nextButtonHeight = toPixel(46 * scale);
            int nextX = width - nextButtonWidth - toPixel(16 * scale);
            int nextY = touch ? topY + topButtonHeight + toPixel(8 * scale) : topY;
            if (hud.drawToggleButton(g, nextX, nextY, nextButtonWidth, nextButtonHeight, true, nextUnlocked ? playColors : buyColors, "entrenamiento:siguiente")) {
                action = Action.SIGUIENTE;
            }
            hud.setTooltip("entrenamiento:siguiente", nextUnlocked
                    ? "Pasar al circuito " + nextCircuit.number + ": " + nextCircuit.title
                    : "El circuito " + nextCircuit.number + " se compra una vez con ÑanduCoins", null,
                    nextX, nextY, nextButtonWidth, nextButtonHeight);
            Font nextFont = hud.getScaledFont(4, 15 * scale);
            Font nextSubFont = hud.getScaledFont(2, 10 * scale);
            // Palabra arriba y, debajo, el circuito y su precio si falta comprarlo.
            g.setColor(nextUnlocked ? textColor : highlightColor);
            hud.drawCenteredText(g, nextFont, "SIGUIENTE  ›", nextX, nextButtonWidth, UiPainter.centerTextY(g, nextFont, nextY, nextButtonHeight) - toPixel(6 * scale) + hud.pressOffset);
            g.setColor(nextUnlocked ? new Color(255, 255, 255, 210) : new Color(11, 26, 51, 200));
            hud.drawCenteredText(g, nextSubFont, "C" + nextCircuit.number + " · " + nextCircuit.title
                    + (nextUnlocked ? "" : " · " + levelPriceLabel(nextCircuit.number)), nextX, nextButtonWidth, nextY + nextButtonHeight - toPixel(9 * scale) + hud.pressOffset);
        }
        // En la jugada: la siguiente jugada o, en la final, el botón "JUGALA VOS".
        if (phase == Mode.JUGADA) {
            // The next play is offered after a goal when another play exists; in watch mode the
            // button offers to play this one yourself.
            int pa = playIndex + 1;
            boolean verLooked = finalJugada || goals > 0 && pa <= Routine.ALL.length;
            if (verLooked) {
                boolean pbPlayUnlocked = finalJugada || isPlayUnlocked(pa);
                int jugadaWidth = toPixel(210 * scale), jugadaHeight = toPixel(46 * scale);
                int jugadaX = width - jugadaWidth - toPixel(16 * scale);
                int jugadaY = touch ? topY + topButtonHeight + toPixel(8 * scale) : topY;
                if (hud.drawToggleButton(g, jugadaX, jugadaY, jugadaWidth, jugadaHeight, true, pbPlayUnlocked ? playColors : buyColors,
                        finalJugada ? "entrenamiento:jugalavos" : "entrenamiento:siguiente")) {
                    action = finalJugada ? Action.JUGAR : Action.SIGUIENTE;
                }
                hud.setTooltip(finalJugada ? "entrenamiento:jugalavos" : "entrenamiento:siguiente", finalJugada
                        ? "Hacé esta misma jugada vos: la definís vos"
                        : (pbPlayUnlocked ? "Pasar a la jugada " + pa + ": " + Routine.forIndex(pa).name
                                : "La jugada " + pa + " se compra una vez con ÑanduCoins"), null,
                        jugadaX, jugadaY, jugadaWidth, jugadaHeight);
                Font jugadaFont = hud.getScaledFont(4, 15 * scale);
                Font jugadaSubFont = hud.getScaledFont(2, 10 * scale);
                g.setColor(pbPlayUnlocked ? textColor : highlightColor);
                hud.drawCenteredText(g, jugadaFont, finalJugada ? "JUGALA VOS  ›" : "SIGUIENTE  ›", jugadaX, jugadaWidth, UiPainter.centerTextY(g, jugadaFont, jugadaY, jugadaHeight) - toPixel(6 * scale) + hud.pressOffset);
                g.setColor(pbPlayUnlocked ? new Color(255, 255, 255, 210) : new Color(11, 26, 51, 200));
                hud.drawCenteredText(g, jugadaSubFont, finalJugada
                        ? "la definís vos (el " + Routine.forIndex(playIndex).roleName() + ")"
                        : "J" + pa + " · " + Routine.forIndex(pa).name + (pbPlayUnlocked ? "" : " · " + priceLabel(pa)),
                        jugadaX, jugadaWidth, jugadaY + jugadaHeight - toPixel(9 * scale) + hud.pressOffset);
            }
        }
        // Ayuda según el modo, mientras no haya resultado.
        boolean hasHint = phase == Mode.JUGADA ? outcome == null && currentPlay != null
                : phase == Mode.CIRCUITO ? outcome == null && !clockStarted
                : outcome == null && selectedIndex < 0;
        if (hasHint) {
            String hint = phase == Mode.JUGADA ? currentPlay.hint(touch)
                    : phase == Mode.CIRCUITO ? (layout.number == 1
                            ? "Zigzag entre los conos, seguí las flechas por las 3 puertas (el defensor te sigue) y metela al arco"
                            : layout.description + " Seguí las flechas y metela al arco")
                            : shooter && kickKind == 1 ? "La máquina te la tira: rematala de primera al arco con " + (touch ? "la X" : "X o Espacio")
                            : shooter && kickKind == 2 ? "Tu compañero te da el pase: definí de primera con " + (touch ? "la X" : "X o Espacio")
                            : shooter && kickKind == 3 ? "Llevala y definí: el arquero sale a achicar (la tenés que patear)"
                            : shooter ? touch ? "De un toque: acercate y pateá al arco con la X (si la llevás, perdés)"
                            : "De un toque: acercate y pateá al arco con " + (autoKeep ? "la IA" : "X o Espacio") + " (si la llevás, perdés)"
                            : kickKind == 1 ? "¡Atajala! La máquina te remata al arco"
                            : kickKind == 2 ? "El compañero le pasa al tirador y él la define de primera: ¡atajala!"
                            : kickKind == 3 ? "El tirador viene llevándola: salí a achicar o esperalo"
                            : iaKickTicks > 0 ? "Preparate: la IA va a patear" : "¡Atajala! Ponete entre la pelota y el arco";
            Font hintFont = hud.getScaledFont(2, 15 * scale);
            int hintWidth = hud.measureText(g, hintFont, hint) + toPixel(36 * scale);
            int hintHeight = toPixel(36 * scale);
            int hx = (width - hintWidth) / 2, hy = height - hintHeight - toPixel(touch ? 150 : 40);
            g.setColor(new Color(7, 23, 47, 190));
            g.fillRoundRect(hx, hy, hintWidth, hintHeight, hintHeight, hintHeight);
            g.setColor(textColor);
            hud.drawCenteredText(g, hintFont, hint, hx, hintWidth, UiPainter.centerTextY(g, hintFont, hy, hintHeight));
        }
        // Texto que se está escribiendo (con cursor parpadeante) o el aviso vigente.
        Font messageFont = hud.getScaledFont(2, 14 * scale);
        int hudStatusX = toPixel(16 * scale);
        int messageHeight = toPixel(36 * scale);
        // The message row sits above the hint when one shows.
        int hudStatusY = height - messageHeight - toPixel(touch ? 150 : 40) - (hasHint ? messageHeight + toPixel(10 * scale) : 0);
        long now = System.currentTimeMillis();
        String shown = null;
        boolean typing = log != null;
        if (typing) {
            // The cursor blinks every 500 ms.
            shown = "› " + log + (now / 500 % 2 == 0 ? "|" : " ");
        } else if (message != null && messageUntil > now) {
            shown = message;
        }
        if (shown != null) {
            int messageWidth = Math.max(toPixel(420 * scale), hud.measureText(g, messageFont, shown) + toPixel(32 * scale));
            g.setColor(new Color(7, 23, 47, typing ? 235 : 200));
            g.fillRoundRect(hudStatusX, hudStatusY, messageWidth, messageHeight, toPixel(12 * scale), toPixel(12 * scale));
            if (typing) {
                g.setColor(HIGHLIGHT_COLOR);
                g.setStroke(new BasicStroke((float) (1.5 * scale)));
                g.drawRoundRect(hudStatusX, hudStatusY, messageWidth - 1, messageHeight - 1, toPixel(12 * scale), toPixel(12 * scale));
            }
            g.setColor(typing ? textColor : accentColor);
            g.setFont(messageFont);
            g.drawString(shown, hudStatusX + toPixel(16 * scale), UiPainter.centerTextY(g, messageFont, hudStatusY, messageHeight));
            if (typing) hud.drawEmptyHint(g, hudStatusY, messageHeight);
            hud.animating = true;
        } else if (!touch) {
            g.setColor(labelColor);
            g.setFont(hud.getScaledFont(1, 12 * scale));
            g.drawString("Enter: /avatar · /extrapolation", hudStatusX, hudStatusY + messageHeight - toPixel(10 * scale));
        }
        // Cartel grande del resultado, con aparición y desvanecido animados.
        String status = getStatusMessage();
        if (status != null) {
            double age = resultFrames / 60.0;
            // Fades in over the first 0.12 s and out over the last 0.25 s before 1.4 s, with
            // resultFrames counted at 60 per second. For example, 6 ticks gives 0.83 and 78 ticks
            // (1.3 s) gives 0.4. From 84 ticks on, alpha stays 0.
            float alpha = (float) Math.max(0, Math.min(1, Math.min(age / 0.12, (1.4 - age) / 0.25)));
            // The text pops from 0.82 to about 1.01 over the first 0.18 s; at 0.09 s it is 0.82 +
            // 0.194 × sin 45° ≈ 0.96.
            double pop = age < 0.18 ? Math.sin(age / 0.18 * Math.PI / 2) * 0.18 * 1.08 + 0.82 : 1;
            Font bigFont = hud.getScaledFont(4, 64 * scale * pop);
            boolean goal = wasGoal();
            int textY = toPixel(height * 0.42);
            int statusWidth = hud.measureText(g, bigFont, status) + toPixel(80 * scale);
            int statusHeight = toPixel(110 * scale * pop);
            int statusBoxY = textY - statusHeight / 2, statusBoxX = (width - statusWidth) / 2;
            Composite previousComposite = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g.setColor(new Color(5, 12, 30, 190));
            g.fillRoundRect(statusBoxX, statusBoxY, statusWidth, statusHeight, toPixel(30 * scale), toPixel(30 * scale));
            // Border: green when good for the person, red for a conceded goal, yellow otherwise.
            g.setColor(goal ? bestTimeColor : outcome == Outcome.GOL ? missColor : accentColor);
            g.setStroke(new BasicStroke((float) (3 * scale)));
            g.drawRoundRect(statusBoxX, statusBoxY, statusWidth - 1, statusHeight - 1, toPixel(30 * scale), toPixel(30 * scale));
            hud.drawCenteredText(g, bigFont, status, 0, width, UiPainter.centerTextY(g, bigFont, statusBoxY, statusHeight));
            // Debajo del cartel: récord nuevo o racha de 2 o más; en el circuito,
            // el tiempo tras un gol; en la jugada final, nada.
            boolean celebrar = phase == Mode.JUGADA ? !finalJugada && (newRecord || goal && streak >= 2)
                    : phase == Mode.CIRCUITO ? outcome == Outcome.GOL : newRecord || goal && streak >= 2;
            if (celebrar) {
                String celebration = phase == Mode.JUGADA ? (newRecord ? "¡NUEVO RÉCORD!  " : "RACHA DE ") + streak + (streak == 1 ? " JUGADA" : " JUGADAS SEGUIDAS")
                        : phase == Mode.CIRCUITO ? (newRecord ? "¡TU MEJOR TIEMPO!" : "Tu mejor: " + formatSeconds(bestTime))
                                + (layout.stations.length > 0 ? "  ·  " + points + " puntos" : "")
                                + (penaltySeconds > 0 ? "  ·  " + penaltySeconds + " s de castigo" : "")
                        : (newRecord ? "¡NUEVO RÉCORD!  " : "RACHA DE ") + streak + (shooter ? (streak == 1 ? " GOL" : " GOLES SEGUIDOS")
                                : (streak == 1 ? " ATAJADA" : " ATAJADAS SEGUIDAS"));
                Font celebrationFont = hud.getScaledFont(4, 18 * scale);
                int celebrationWidth = hud.measureText(g, celebrationFont, celebration) + toPixel(36 * scale);
                int celebrationHeight = toPixel(34 * scale);
                int celebrationX = (width - celebrationWidth) / 2, celebrationY = textY + statusHeight / 2 + toPixel(10 * scale);
                g.setColor(newRecord ? accentColor : new Color(7, 23, 47, 215));
                g.fillRoundRect(celebrationX, celebrationY, celebrationWidth, celebrationHeight, celebrationHeight, celebrationHeight);
                g.setColor(newRecord ? highlightColor : bestTimeColor);
                hud.drawCenteredText(g, celebrationFont, celebration, celebrationX, celebrationWidth, UiPainter.centerTextY(g, celebrationFont, celebrationY, celebrationHeight));
                if (newRecord) hud.recordHitbox("entrenamiento:recordnuevo:" + streak, celebrationX, celebrationY, celebrationWidth, celebrationHeight);
            }
            g.setComposite(previousComposite);
            hud.recordHitbox("entrenamiento:resultado:" + outcome.name().toLowerCase(), statusBoxX, statusBoxY, statusWidth, statusHeight);
            hud.animating = true;
        }
        return action;
    }


    /**
     * True while an attempt is running.
     */
    boolean isFree() { return isActive() && outcome == null; }

    /** /extrapolation en ms (aiming): cambia solo lo que se dibuja, nunca el partido. */
    void setExtrapolation(int msec) {
        aiming = msec;
        // Stored frames are dropped whenever the setting changes.
        Arrays.fill(frameCache, null);
    }

    /**
     * Arma replayMatch, el partido que se dibuja: con extrapolación positiva, una copia adelantada
     * esos ms; con negativa, el cuadro guardado de hace esos ms; con 0, el partido tal cual.
     */
    void extrapolate() {
        // 50 ms gives round(3.0) = 3 steps.
        int steps = (int) Math.round(Math.abs(aiming) / frameMillis);
        // Negative: store this frame and draw the one steps back when its slot still holds it (15
        // back at most), else the live match; each call advances the frame, so it must run once
        // per frame.
        if (aiming < 0.0) {
            frameCounter++;
            storeSnapshot();
            long wanted = frameCounter - steps;
            int slot = (int) (Math.max(0, wanted) % 16);
            replayMatch = wanted >= 0 && frameCacheKey[slot] == wanted && frameCache[slot] != null
                    ? restoreWorld(frameCache[slot]) : match;
        } else if (steps > 0) {
            // Positive: a copy made through serialize and restore and ticked ahead; the live match
            // is untouched.
            Match ahead = restoreWorld(serializeWorld());
            for (int i = 0; i < steps; i++) {
                ahead.tick();
            }
            replayMatch = ahead;
        } else {
            replayMatch = match;
        }
    }


    /**
     * Dribble step for the mano a mano AI toward a point halfway between aimY and the goal centre
     * (aimY 60 with centre 0 gives 30). In front of the ball it goes round; behind it, it pushes
     * at aimSpeeds toward a spot 6 inside contact so it keeps nudging the ball.
     */
    private int aimAt(Body target) {
        Body ball = match.getBall();
        double dx = aimCenter - ball.x;
        double dy = aimY * 0.50 + (goalBottom + goalLeft) / 4 - ball.y;
        double length = Math.hypot(dx, dy);
        double ux = dx / length;
        double uy = dy / length;
        double reach = ball.radius + target.radius + 1.2;
        // Si el jugador ya está delante de la pelota, la rodea por un costado.
        if ((target.x - ball.x) * ux + (target.y - ball.y) * uy > -reach * 0.5) {
            double side = ((target.x - ball.x) * -uy + (target.y - ball.y) * ux) >= 0 ? 1 : -1;
            return shotTo(target,
                ball.x - ux * 40 - uy * 36 * side,
                ball.y - uy * 40 + ux * 36 * side, 2.5);
        }
        return shotTo(target, ball.x - ux * (reach - 6), ball.y - uy * (reach - 6),
            aimSpeeds[difficulty]);
    }

    /**
     * Moves the AI to strike the feed or the carried ball toward goal, or waits behind the strike
     * spot before the feed.
     */
    private int decideDefense(Body target, int flag) {
        Body ball = match.getBall();
        if (feedLaunched || kickKind == 3) {
            // Look ahead one step per 3.5 of distance, at most 22, letting speed decay by bounce
            // each step; 70 away gives 20 steps.
            int steps = (int) Math.min(22, Math.hypot(ball.x - target.x, ball.y - target.y) / 3.5);
            double tx = ball.x, ty = ball.y, tvx = ball.vx, tvy = ball.vy;
            for (int i = 0; i < steps; i++) {
                tx += tvx;
                ty += tvy;
                tvx *= ball.bounce;
                tvy *= ball.bounce;
            }
            double[] unit = interceptDirection(tx, ty, tvx, tvy, ball.mass);
            // Stand just behind the predicted ball, opposite the kick direction that sends it to
            // goal.
            double rest = ball.radius + target.radius + 2.0;
            int aim = shotTo(target, tx - unit[0] * rest, ty - unit[1] * rest, 2.7);
            double[] current = interceptDirection(ball.x, ball.y, ball.vx, ball.vy, ball.mass);
            double currentDistance = Math.hypot(ball.x - target.x, ball.y - target.y);
            double nx = (ball.x - target.x) / Math.max(1e-9, currentDistance);
            double ny = (ball.y - target.y) / Math.max(1e-9, currentDistance);
            // A dot product above 0.90 means the player-to-ball line is within about 25 degrees of
            // the needed kick; the mano a mano shot asks for 0.99, about 8 degrees, so it goes
            // where it aims. The flag is toggled only when close and aligned like this;
            // otherwise it is cleared.
            boolean aligned = nx * current[0] + ny * current[1] > (kickKind == 3 ? 0.99 : 0.90);
            if (currentDistance < ball.radius + target.radius + 4.0 && aligned) {
                return toggleFlag(aim, flag);
            }
            return clearFlag(aim, flag);
        }
        // Before the feed: wait 34 behind the strike spot on the line to the aim point.
        double dx = aimCenter - circleX;
        double dy = aimY - circleY;
        double length = Math.hypot(dx, dy);
        double x = circleX - dx / length * 34;
        double y = circleY - dy / length * 34;
        return clearFlag(shotTo(target, x, y, 2.0), flag);
    }

    // Dirección del remate que, sumada a la velocidad actual de la pelota, la manda hacia el arco.
    private double[] interceptDirection(double bx, double by, double bvx, double bvy, double mass) {
        double horizon = match.court.playerPhysics.kickStrength * mass;
        double dx = aimCenter - bx;
        double dy = aimY - by;
        double distance = Math.hypot(dx, dy);
        double ux = dx / distance;
        double uy = dy / distance;
        // The ball's velocity across the line to goal (lost) is cancelled and the rest of the kick
        // goes along it. Goal straight ahead, ball moving 3 sideways, horizon 5: the kick is (4,
        // −3), and adding the ball's (0, 3) leaves (4, 0). When the sideways part exceeds the
        // horizon, the kick only cancels it.
        double along = bvx * ux + bvy * uy;
        double lostX = bvx - along * ux;
        double lostY = bvy - along * uy;
        double perpendicular = Math.sqrt(Math.max(0, horizon * horizon - lostX * lostX - lostY * lostY));
        double outX = perpendicular * ux - lostX;
        double outY = perpendicular * uy - lostY;
        double length = Math.hypot(outX, outY);
        // A zero result falls back to the straight line to goal.
        if (length < 1e-9) return new double[] { ux, uy };
        return new double[] { outX / length, outY / length };
    }

    /**
     * Drives the passer in kind 2.
     */
    private int defend(Body target, int flag) {
        Body ball = match.getBall();
        // After the pass or a result, stand still.
        if (feedLaunched || outcome != null) {
            return clearFlag(shotTo(target, target.x, target.y, 0), flag);
        }
        // Count pendingStops down before moving.
        if (pendingStops > 0) {
            pendingStops--;
            return clearFlag(shotTo(target, target.x, target.y, 0), flag);
        }
        // Then get behind the ball on the line to the strike spot, slowing within 12 and kicking
        // within 3.2.
        double dx = circleX - ball.x;
        double dy = circleY - ball.y;
        double length = Math.hypot(dx, dy);
        double ux = dx / length;
        double uy = dy / length;
        double reach = ball.radius + target.radius + 1.2;
        double spotX = ball.x - ux * reach;
        double spotY = ball.y - uy * reach;
        double arriveDistance = Math.hypot(spotX - target.x, spotY - target.y);
        int aim = shotTo(target, spotX, spotY, arriveDistance < 12 ? 0.9 : 2.5);
        if (arriveDistance < 3.2) {
            return toggleFlag(aim, flag);
        }
        return clearFlag(aim, flag);
    }

    /**
     * Rounds to the nearest int: 12.5 gives 13.
     */
    static int toPixel(double value) {
        return (int) Math.round(value);
    }

    /**
     * A card with an icon and a PRÓXIMAMENTE badge and no button.
     */
    private void drawTrainingCard(Graphics2D g, int x, int y, int w, int h, double s, String title,
        String subtitle, int flag) {
        drawPanel(g, x, y, w, h, s, false);
        drawIcon(g, flag, x + w / 2, y + toPixel(92 * s), s, new Color(255, 255, 255, 110));
        Font titleFont = hud.getScaledFont(4, 26 * s);
        Font descFont = hud.getScaledFont(0, 14 * s);
        g.setColor(new Color(255, 255, 255, 170));
        hud.drawCenteredText(g, titleFont, title, x, w, y + toPixel(190 * s));
        g.setColor(new Color(183, 192, 214));
        int currentY = y + toPixel(222 * s);
        for (String line : hud.wrapText(g, descFont, subtitle, w - toPixel(48 * s))) {
            hud.drawCenteredText(g, descFont, line, x, w, currentY);
            currentY += toPixel(20 * s);
        }
        Font badgeFont = hud.getScaledFont(4, 15 * s);
        int bw = toPixel(190 * s);
        int bh = toPixel(40 * s);
        int bx = x + (w - bw) / 2;
        int by = y + h - bh - toPixel(26 * s);
        g.setColor(new Color(255, 231, 124, 40));
        g.fillRoundRect(bx, by, bw, bh, bh, bh);
        g.setColor(accentColor);
        g.setStroke(new BasicStroke((float) (1.4 * s)));
        g.drawRoundRect(bx, by, bw - 1, bh - 1, bh, bh);
        hud.drawCenteredText(g, badgeFont, "PRÓXIMAMENTE", bx, bw, UiPainter.centerTextY(g, badgeFont, by, bh));
        hud.recordHitbox("entrenamiento:" + title.toLowerCase() + ":proximamente", x, y, w, h);
    }

    /**
     * Day/month/year in a fixed zone with no padding, or an empty string for 0 or less.
     */
    private static String formatDate(long timestamp) {
        if (timestamp <= 0) return "";
        LocalDate date = Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("America/Asuncion")).toLocalDate();
        return date.getDayOfMonth() + "/" + date.getMonthValue() + "/" + date.getYear();
    }

    /**
     * Shows the streak leaderboard of a play (when cooldown is set) or of a shot type, with role
     * and difficulty tabs and the person's summary.
     */
    private void drawLeaderboard(Graphics2D g, int w, int h, double s) {
        int panelWidth = Math.min(w - toPixel(80 * s), toPixel(780 * s));
        int px = (w - panelWidth) / 2;
        int py = toPixel(h * 0.24);
        int ph = Math.min(h - py - toPixel(24 * s), toPixel(470 * s));
        int pad = toPixel(22 * s);
        drawPanel(g, px, py, panelWidth, ph, s, true);

        int contentWidth = panelWidth - pad * 2;
        Font tabFont = hud.getScaledFont(4, 14 * s);
        int tabWidth = (contentWidth - toPixel(8 * s)) / 2;
        int tabHeight = toPixel(36 * s);
        int tabY = py + toPixel(18 * s);
        String[] tabLabels = { "SER TIRADOR", "GKEAR" };
        String[] tabIds = { "entrenamiento:tabla:tirador", "entrenamiento:tabla:gkear" };
        boolean circuloOpen = cooldown > 0;
        // Role tabs only for shot types.
        for (int i = 0; i < 2 && !circuloOpen; i++) {
            boolean current = i == menuSelection;
            int buttonX = px + pad + i * (tabWidth + toPixel(8 * s));
            if (hud.drawToggleButton(g, buttonX, tabY, tabWidth, tabHeight, true,
                current ? (i == 0 ? buyColors : colorsBlue) : topColors, tabIds[i])) {
                if (!current) menuSelection = i;
            }
            g.setColor(current && i == 0 ? highlightColor : textColor);
            hud.drawCenteredText(g, tabFont, tabLabels[i], buttonX, tabWidth,
                UiPainter.centerTextY(g, tabFont, tabY, tabHeight) + hud.pressOffset);
        }

        Font tinyFont = hud.getScaledFont(4, 12 * s);
        int levelHeight = toPixel(28 * s);
        int levelWidth = (contentWidth - toPixel(6 * s) * 2) / 3;
        int levelY = circuloOpen ? tabY : tabY + tabHeight + toPixel(10 * s);
        for (int i = 0; i < 3; i++) {
            boolean current = i == level;
            int buttonX = px + pad + i * (levelWidth + toPixel(6 * s));
            if (hud.drawToggleButton(g, buttonX, levelY, levelWidth, levelHeight, true,
                current ? colorsWhites : topColors, "entrenamiento:tabla:" + difficultyNames[i].toLowerCase())) {
                if (!current) level = i;
            }
            g.setColor(current ? highlightColor : textColor);
            hud.drawCenteredText(g, tinyFont, difficultyNames[i], buttonX, levelWidth,
                UiPainter.centerTextY(g, tinyFont, levelY, levelHeight) + hud.pressOffset);
        }

        // Board key: the play's id, or the role plus kick suffix such as "tirador-pase".
        String kind = circuloOpen ? shotId(cooldown)
            : (menuSelection == 0 ? "tirador" : "arquero") + (kickKind > 0 ? "-" + kickKeys[kickKind] : "");
        NanduWebClient.Leaderboard ranking = null;
        boolean online = session != null && session.online && !session.disabled;
        if (online) {
            session.refreshTrainingBoard(kind, level, false);
            ranking = session.trainingBoard(kind, level);
        }

        int tableX = px + pad;
        int tableWidth = contentWidth;
        int breakWidth = toPixel(110 * s);
        int streakWidth = toPixel(170 * s);
        int breakX = tableX + tableWidth - breakWidth;
        int streakX = breakX - toPixel(170 * s);
        int playerX = tableX + toPixel(10 * s);
        int nickX = tableX + toPixel(62 * s);
        int headerY = levelY + levelHeight + toPixel(26 * s);
        Font headFont = hud.getScaledFont(2, 11 * s);
        Font rowFont = hud.getScaledFont(2, 15 * s);
        Font nameBold = hud.getScaledFont(4, 16 * s);
        Font numberFont = hud.getScaledFont(1, 13 * s);
        g.setColor(labelColor);
        g.setFont(headFont);
        g.drawString("#", playerX + toPixel(6 * s), headerY);
        g.drawString(Localizer.translate("JUGADOR"), nickX, headerY);
        String streakHeader = circuloOpen ? "JUGADAS SEGUIDAS"
            : menuSelection == 0 ? "GOLES SEGUIDOS" : "ATAJADAS SEGUIDAS";
        hud.drawCenteredText(g, headFont, streakHeader, streakX, streakWidth, headerY);
        hud.drawCenteredText(g, headFont, "LOGRADO", breakX, breakWidth, headerY);

        int rowHeight = toPixel(30 * s);
        int rowY = headerY + toPixel(8 * s);
        int reasonHeight = toPixel(38 * s);
        int reasonY = py + ph - pad - reasonHeight;
        int lastRowY = reasonY - toPixel(8 * s);
        String me = online ? session.currentNick() : null;

        String message = null;
        String tabId = null;
        // Empty note in the same order as the circuit ranking: no connection, loading, server
        // error, empty board.
        if (!online) {
            message = "Sin conexión con ÑandutíHax: la tabla no se puede ver";
            tabId = "sinweb";
        } else if (ranking == null) {
            message = "Cargando la tabla…";
            tabId = "cargando";
            hud.animating = true;
        } else if (ranking.entries.isEmpty() && ranking.error != null) {
            message = ranking.error;
            tabId = "problema";
        } else if (ranking.entries.isEmpty()) {
            message = "Todavía nadie tiene récord acá. ¡Sé el primero!";
            tabId = "vacia";
        }

        if (message != null) {
            g.setColor(labelColor);
            hud.drawCenteredText(g, numberFont, message, px, panelWidth, (rowY + lastRowY) / 2);
            hud.recordHitbox("entrenamiento:tabla:" + tabId, px, rowY, panelWidth, Math.max(1, lastRowY - rowY));
        } else {
            int position = 0;
            for (NanduWebClient.TrainingRecord entry : ranking.entries) {
                if (rowY + rowHeight > lastRowY) break;
                boolean mine = me != null && me.equalsIgnoreCase(entry.nick);
                if (mine) {
                    g.setColor(new Color(56, 182, 255, 55));
                    g.fillRoundRect(tableX, rowY, tableWidth, rowHeight, toPixel(10 * s), toPixel(10 * s));
                } else if (position % 2 == 0) {
                    g.setColor(new Color(255, 255, 255, 12));
                    g.fillRoundRect(tableX, rowY, tableWidth, rowHeight, toPixel(10 * s), toPixel(10 * s));
                }

                int circleRadius = toPixel(11 * s);
                int circleX = playerX + toPixel(12 * s);
                int circleY = rowY + rowHeight / 2;
                Color chip = entry.position == 1 ? accentColor
                    : entry.position == 2 ? silverColor
                    : entry.position == 3 ? bronzeColor : null;
                Font numberBold = hud.getScaledFont(4, 12 * s);
                if (chip != null) {
                    g.setColor(chip);
                    g.fillOval(circleX - circleRadius, circleY - circleRadius, circleRadius * 2, circleRadius * 2);
                    g.setColor(highlightColor);
                } else {
                    g.setColor(labelColor);
                }
                hud.drawCenteredText(g, numberBold, String.valueOf(entry.position), circleX - circleRadius,
                    circleRadius * 2, UiPainter.centerTextY(g, numberBold, circleY - circleRadius, circleRadius * 2));

                g.setColor(mine ? HIGHLIGHT_COLOR : textColor);
                g.setFont(rowFont);
                g.drawString(fitText(g, rowFont, entry.nick, streakX - nickX - toPixel(10 * s)), nickX,
                    UiPainter.centerTextY(g, rowFont, rowY, rowHeight));
                g.setColor(entry.position == 1 ? accentColor : bestTimeColor);
                hud.drawCenteredText(g, nameBold, String.valueOf(entry.streak), streakX, streakWidth,
                    UiPainter.centerTextY(g, nameBold, rowY, rowHeight));
                g.setColor(labelColor);
                hud.drawCenteredText(g, numberFont, formatDate(entry.achievedMs), breakX, breakWidth,
                    UiPainter.centerTextY(g, numberFont, rowY, rowHeight));
                hud.recordHitbox("entrenamiento:fila:" + entry.position + ":" + entry.nick + ":" + entry.streak,
                    tableX, rowY, tableWidth, rowHeight);
                rowY += rowHeight;
                position++;
            }
        }

        g.setColor(new Color(7, 23, 47, 220));
        g.fillRoundRect(tableX, reasonY, tableWidth, reasonHeight, toPixel(12 * s), toPixel(12 * s));
        g.setColor(new Color(56, 182, 255, 110));
        g.setStroke(new BasicStroke((float) (1.2 * s)));
        g.drawRoundRect(tableX, reasonY, tableWidth - 1, reasonHeight - 1, toPixel(12 * s), toPixel(12 * s));
        String unit = circuloOpen ? " jugadas seguidas" : menuSelection == 0 ? " goles seguidos" : " atajadas seguidas";
        String boardKey = kind + "-" + level;
        // The local best reads the board key plus difficulty, the same form as sessionKey.
        int mineScore = bestScores.getOrDefault(boardKey, 0);
        String reason;
        if (me == null) {
            reason = "Entrá con tu cuenta para que tu récord quede en la tabla"
                + (mineScore > 0 ? "  ·  esta vez: " + mineScore + unit : "");
            mineScore = 0;
        } else if (ranking != null && ranking.mine != null) {
            mineScore = ranking.mine.streak;
            reason = "TU RÉCORD: " + mineScore + unit + "  ·  PUESTO #" + ranking.mine.position;
        } else if (mineScore > 0) {
            reason = "TU RÉCORD: " + mineScore + unit;
        } else {
            reason = "Todavía no tenés récord acá";
            mineScore = 0;
        }
        Font reasonFont = hud.getScaledFont(4, 14 * s);
        g.setColor(mineScore > 0 ? textColor : labelColor);
        hud.drawCenteredText(g, reasonFont, reason, tableX, tableWidth,
            UiPainter.centerTextY(g, reasonFont, reasonY, reasonHeight));
        hud.recordHitbox("entrenamiento:tabla:yo:" + mineScore, tableX, reasonY, tableWidth, reasonHeight);
    }

    /**
     * Buys a circuit in two taps within 3.5 s with the same checks as buyShot; buyingCircuit holds
     * the number until the callback clears it.
     */
    private void buyCircuit(int number) {
        if (session == null || !session.online || session.disabled) {
            showToast("Sin conexión con ÑandutíHax: no se puede comprar");
            return;
        }
        if (!session.isLoggedIn()) {
            showToast("Entrá con tu cuenta para comprar circuitos");
            return;
        }
        long now = System.currentTimeMillis();
        if (pendingCircuit != number || now > pendingUntil) {
            pendingCircuit = number;
            pendingUntil = now + 3500;
            return;
        }
        pendingCircuit = 0;
        buyingCircuit = number;
        session.buyCircuit(number, message -> {
            buyingCircuit = 0;
            showToast(message == null ? "¡Listo! El circuito " + number + " ya es tuyo" : message);
        });
    }
}
