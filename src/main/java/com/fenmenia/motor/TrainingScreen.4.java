package com.fenmenia.motor;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// A screen showing a list of moves to practice
final class TrainingScreen {
    static final int GOAL_LINE_Y = 110;
    static final int DEFENDER_COUNT = 10;
    static final double TRAVEL_DISTANCE = 72.0;
    static final double[] speedFactors = {0.90, 1.20, 1.50};
    static final int GOAL_WIDTH = 18;
    static final String[] kickKeys = {"", "maquina", "pase", "mano"};
    static final double[] difficultyTimes = {6.2, 7.2, 8.2};

    static final String[] difficultyNames = {"FÁCIL", "NORMAL", "DIFÍCIL"};
    private static final int[] difficultyLimits = {16, 9, 3};
    private static final double[] AIM_SPREAD = {24.0, 11.0, 4.0};
    private static final double[] AIM_JITTER = {20.0, 10.0, 4.0};
    private static final double[] MISS_CHANCES = {0.0, 0.00, 0.50};
    static final int MATCH_DURATION_SECONDS = 3600;
    static final int MODE_MACHINE = 1;
    static final double defaultScale = 1.0;
    static final int MENU_PASS = 2;
    private static final BasicStroke thickStroke = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke DASHED_STROKE;
    private static final BasicStroke BOLD_STROKE;
    static final Color textColor;
    static final Color accentColor;
    static final Color highlightColor;
    static final Color HIGHLIGHT_COLOR;
    static final Color[] topColors;
    static final Color[] colorsWhites;
    static final Color[] playColors;

    static final int FIELD_MARGIN = 140;

    final UiPainter hud;

    private static final int SCREEN_HEIGHT = 540;

    enum Action {
        NADA, 
        VOLVER, 
        TIRADOR, 
        ARQUERO, 
        CIRCUITO, 
        SIGUIENTE, 
        JUGAR, 
        MIRAR, 
        IA 
    }

    enum Outcome {
        GOL, 
        ATAJADA, 
        AFUERA, 
        TIEMPO, 
        ARRASTRE, 
        DOBLE, 
        FALTA,
        ROBADA, 
        PERDIDA,
        CORTADA 
    }

    SoundEngine listener;
    private final Random random;

    Mode phase = Mode.ELEGIR;
    int difficulty3 = 1; 
    Player activePlayer;                     
    String playerLabel = "Vos";              
    String message2 = "";                      
    boolean autoKeep;                              

    Match match;
    Player goalkeeper, shooter, defender;

    private double lastTime;
    int shotsTaken;
    int goals;
    int saves;
    int misses;
    int actionsTaken;

    int streak;
    boolean newRecord;

    private final Map<String, Integer> bestScores = new HashMap<>();
    Leaderboard session;
    boolean autoPlay;
    int frame;
    int level = 1;                    
    private int elapsedTicks;
    private int hitCount2;
    private boolean hadBallTouch;      
    Outcome outcome;
    int stage;                    

    double aimCenter = 550.0;
    double goalLeft = -0.5 * 140;       
    double goalBottom = 0.5 * 140;
    private double direction = 1.0;       
    private final double[][] trail = new double[64][4];
    private int trailIndex;

    double aimOffset;                     

    double aiming;

    private final byte[][] frameCache = new byte[16][];

    final List<Player> players = new ArrayList<>();
    int activeIndex2;
    int activeBall = -1;
    final int[] ballStatus = new int[14];
    private int aiFrames;
    private boolean paused;
    boolean finished2;

    int playIndex = 1;                
    Field2.Lineup currentPlay;               
    boolean finalJugada;             
    int botGoals;   

    double selectionPos;                    
    int hoverShot;                   
    private boolean dragging;
    private boolean dragMoved;
    private double dragStart;
    private int buyingId;
    private int confirmId;
    private long confirmDeadline;

    volatile boolean buyRequested;
    volatile String statusText;

    volatile long noteExpiry;

    enum Mode { ELEGIR, TIRADOR, ARQUERO, CIRCUITO, JUGADA, IA }

    /**
     * Builds a fresh match of seven red and seven blue players for the play at playIndex, aims at
     * the blue goal and zeroes every counter for the run.
     */
    private void startMatch(Stadium stadium) {
        phase = Mode.JUGADA;
        Field2 f = Field2.forIndex(playIndex);
        // The index is read back from the Field2 that forIndex returned, not kept as passed in.
        playIndex = f.index;

        match = new Match();
        match.redScore = 0;
        match.blueScore = 0;
        activePlayer = null;
        defender = null;

        players.clear();
        Field2.Lineup lineup = new Field2.Lineup(this, f, match, finalJugada, random);
        lineup.difficulty = difficulty3;
        for (int i = 0; i < 7; i++) {
            // In a final play no red player is the user, so every red player gets a null name and
            // a numbered shirt.
            boolean isPlayer = i == f.playerSlot && !finalJugada;
            Player p = new Player(isPlayer
                    ? (playerLabel != null && !playerLabel.isEmpty() ? playerLabel : "Vos") : null,
                    Team.ROJO);
            // Red ids are 3 to 9 by slot, except the slot in f.playerSlot, which takes 1; blue ids
            // below are 2 for the keeper and 11 to 16, so no two of the 14 players share an id.
            p.id = i == f.playerSlot ? 1 : i + 3; 
            p.shirt = isPlayer ? (message2 == null ? "" : message2)
                    : String.valueOf(Field2.shirtLabels[i]);
            lineup.red[i] = p;
            match.players.add(p);
        }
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
        match.listener = new Match.Listener() {
            @Override
            public void onGoal(Team scoringTeam) {
                Field2.Lineup cur = currentPlay;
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
                // Kicks after a result are still heard but no longer reach the lineup, so they
                // can't change a play that has already ended.
                if (outcome == null) {
                    Field2.Lineup cur = currentPlay;
                    if (cur != null) {
                        cur.onKick(kicker);
                    }
                }
            }
        };
        match.setup(stadium);
        Goal blueGoal = null;
        // With several blue goals the last one wins, because the loop never breaks.
        for (Goal goal : stadium.goals) {
            Goal gm = goal;
            if (gm.team == Team.AZUL) {
                blueGoal = gm;
            }
        }
        // With no goal marked blue, the goal farthest right by boundsLeft is taken.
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
            // Min and max make the range hold whichever of top and bottom is larger.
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
        lastTime = 0.0;
        Arrays.fill(frameCache, null);
        // This runs after frameCache is cleared.
        if (aiming < 0.0) {
            storeSnapshot();
        }
        if (session != null && !finalJugada) {
            // Only regular plays are recorded with the session; final plays are not.
            session.registerPlay(modeKey(Mode.JUGADA), turnLimit(), true);
        }
        resetPlay();
    }

    // Puts the match and the current play back at kickoff and clears the ball trail
    private void startPlay() {
        Match m = match;
        m.state = 1;
        m.stateTicks = 0;
        m.ticks = 0;
        Field2.Lineup lineup = currentPlay;
        // forceAutoKeep on the lineup turns auto keeping on even when the screen setting is off.
        lineup.autoKeep = lineup.forceAutoKeep || autoKeep;
        lineup.reset();
        elapsedTicks = 0;
        hitCount2 = 0;
        hadBallTouch = false;
        outcome = null;
        // The offset is uniform in [-spread, spread); on NORMAL, spread 11.0 and a draw of 0.75
        // give (1.5 - 1) * 11 = 5.5. turnLimit() must lie in 0..2 to index AIM_SPREAD.
        aimOffset = (random.nextDouble() * 2.0 - 1.0) * AIM_SPREAD[turnLimit()];
        Body ball = m.getBall();
        // Every trail point is put back at the ball with zeroed last fields, so nothing from the
        // previous play is drawn.
        for (double[] point : trail) {
            point[0] = ball.x;
            point[1] = ball.y;
            point[2] = 0.0;
            point[3] = 0.0;
        }
        trailIndex = 0;
    }

    private Action drawShotMenu(Graphics2D g, int w, int h, double s) {
        Action result = Action.NADA;
        if (session != null) {
            session.refreshMoves(false);
        }
        int count = Field2.ALL.length;
        Font diffFont = hud.getScaledFont(4, 12 * s);
        int diffH = toPixel(30 * s);
        int diffW = toPixel(110 * s);
        int diffGap = toPixel(6 * s);
        int diffY = toPixel(h * 0.225);
        // Starts the row so its three buttons and two gaps are centered in the width w.
        int diffX0 = (w - diffW * 3 - diffGap * 2) / 2;
        for (int i = 0; i < 3; i++) {
            boolean selected = (i == difficulty3);
            int x = diffX0 + i * (diffW + diffGap);
            String hitbox = "entrenamiento:jugada:" + difficultyNames[i].toLowerCase();
            if (hud.drawToggleButton(g, x, diffY, diffW, diffH, true, selected ? colorsWhites : topColors, hitbox)) {
                if (!selected) {
                    difficulty3 = i;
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

        Leaderboard.AccountProfile profile = session != null ? session.account : null;
        if (profile != null && profile.coins != null) {
            Font coinFont = hud.getScaledFont(4, 14 * s);
            String coinText = Leaderboard.formatCoins(profile.coins);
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
        int viewH = Math.max(toPixel(300 * s), listBottom - listTop);

        int cardW = Math.min(toPixel(400 * s), (int) (viewH * 0.78));
        double cardStep = cardW * 0.74;

        boolean inList = hud.hoverY >= listTop && hud.hoverY < listTop + viewH && hud.hoverX >= 0;
        if (hud.mousePressed && inList && !hud.inputLocked && !hud.inputBlocked) {
            if (!dragging) {
                dragging = true;
                dragMoved = false;
                dragStart = selectionPos;
            }
            int dx = hud.mouseX - hud.hoverX;
            // Pointer moves of 10 * s pixels or less don't count as a drag, so a plain click on a
            // card still works.
            if (Math.abs(dx) > toPixel(10 * s)) {
                dragMoved = true;
            }
            if (dragMoved) {
                // The strip may overshoot either end by 0.4 of a card while dragging; with 5 plays
                // the range is -0.4 to 4.4.
                selectionPos = Math.max(-0.4, Math.min(count - 0.6, dragStart - dx / cardStep));
            }
        } else if (dragging) {
            dragging = false;
            if (dragMoved) {

                // On release the selection snaps to the nearest card, kept in 0..count-1; a
                // position of 2.6 selects card 3.
                hoverShot = (int) Math.max(0, Math.min(count - 1, Math.round(selectionPos)));
                hud.resetFrame();
            }
        }
        // The wheel is ignored during a drag, and the turn is consumed so it moves only one card.
        if (hud.frameWheel != 0 && !dragging) {
            moveSelection(hud.frameWheel > 0 ? 1 : -1);
            hud.frameWheel = 0;
        }
        if (!dragging) {
            double gap = hoverShot - selectionPos;
            // Each frame covers 22% of the remaining gap, so a gap of 1 becomes 0.78 and then
            // 0.61; under 0.002 it snaps exactly.
            selectionPos = Math.abs(gap) < 0.002 ? hoverShot : selectionPos + gap * 0.22;
        }
        // Repaints continue until the strip settles, since nothing else moves it between frames.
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

        for (int i : order) {
            double dist = i - center;
            // Cards more than 3.2 slots from center are not drawn.
            if (Math.abs(dist) > 3.2) {
                continue; 
            }
            // Size drops 13% per slot and stops at 2.5 slots, so scale is 0.87 one slot out and
            // never below 0.675.
            double t = Math.min(Math.abs(dist), 2.5);
            double scaleAt = 1.0 - t * 0.13;
            int cw = toPixel(cardW * scaleAt);
            int ch = toPixel(viewH * scaleAt);
            int cx = toPixel(w / 2.0 + dist * cardStep - cw / 2.0);
            int cy = listTop + (viewH - ch) / 2;
            // Only the selected card, once within half a slot of center, is treated as centered.
            boolean centered = (i == hoverShot && Math.abs(dist) < 0.5);
            // Play numbers passed on are 1-based, while order and Field2.ALL are 0-based.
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
        // Each arrow appears only when there is a card on that side.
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
        for (int i = 0; i < count; i++) {
            int dx = dotsX + i * (dot + dotGap);
            g.setColor(i == hoverShot ? accentColor
                    : isLocked(i + 1) ? new Color(255, 255, 255, 150) : new Color(255, 255, 255, 60));
            g.fillOval(dx, dotsY, dot, dot);
            // A dot is selected only when press and release both fall inside its box.
            if (hud.isClicked(dx - dotGap / 2, dotsY - dot, dot + dotGap, dot * 3)
                    && hud.isDragReleasedIn(dx - dotGap / 2, dotsY - dot, dot + dotGap, dot * 3)) {
                hoverShot = i;
            }
            hud.recordHitbox("entrenamiento:puntojugada:" + Field2.ALL[i].id, dx - dotGap / 2, dotsY - dot, dot + dotGap, dot * 3);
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
        // Repaints continue while a purchase is armed and its deadline hasn't passed.
        if (confirmId != 0 && now < confirmDeadline) {
            hud.animating = true;
        }
        // The flag is cleared first, so each request is handled only once.
        if (buyRequested) {
            buyRequested = false;
            if (isLocked(getSelection())) {
                playIndex = getSelection();
                return Action.JUGAR;
            }
            buyShot(getSelection());
        }
        return result;
    }

    private void tick() {
        elapsedTicks++;
        if (outcome != null) {
            hitCount2++;
            // A result stays on screen for 110 ticks before the next play, but a cut play restarts
            // after 50; no outcome check runs in the meantime.
            if (hitCount2 >= (outcome == Outcome.CORTADA ? 50 : 110)) {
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
     * Saves the result and updates totals, the streak and the local best.
     */
    private void recordEvent(Outcome result) {
        outcome = result;
        hitCount2 = 0;
        newRecord = false;

        // A cut play only adds to botGoals; it counts as no shot and leaves the streak alone.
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

        // In a final play the totals still count, but the streak and the records never change.
        if (finalJugada) {
            return;
        }

        if (result != Outcome.GOL) {
            streak = 0;
            return;
        }
        streak++;
        // bestScore() is read before the map is updated, so only a streak that beats it strictly
        // sets newRecord.
        if (streak > bestScore()) {
            newRecord = true;
            bestScores.put(sessionKey(), streak);

            // Scores are sent only when keeping is manual, or when autoPlay is on.
            if (session != null && (!autoKeep || autoPlay)) {
                session.submitScore(modeKey(Mode.JUGADA), turnLimit(), streak);
            }
        }
    }

    private String eventMessage() {
        // outcome must be set here, since a switch on null throws NullPointerException; AFUERA,
        // ARRASTRE and DOBLE all fall to the default text.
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

    static String shotId(int j) {
        return "jugada-" + Field2.forIndex(j).id;
    }

    private int streakFor(int j) {
        // Bests are kept per play and per difficulty, for example "jugada-" + id + "-1" on NORMAL,
        // and the higher of the local and the session value wins.
        String key = shotId(j) + "-" + difficulty3;
        int local = bestScores.getOrDefault(key, 0);
        return session != null ? Math.max(local, session.trainingScore(key)) : local;
    }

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
        // An earlier arm for another play, or one past its deadline, only arms this one again and
        // buys nothing.
        if (confirmId != index || now > confirmDeadline) {
            // First press arms the purchase; pressing again before the deadline buys it
            confirmId = index;
            confirmDeadline = now + 3500;
            return;
        }
        // The confirmation is spent before the request is sent, so a third press needs a new pair
        // of presses.
        confirmId = 0;
        buyingId = index;
        session.buyMove(Field2.forIndex(index).id, err -> {
            buyingId = 0;
            showToast(err == null ? "¡Listo! " + Field2.forIndex(index).name + " ya es tuya" : err);
        });
    }

    int[] hitArea;

    static final String[] MODE_NAMES = {"PELOTA QUIETA", "MÁQUINA", "PASE", "MANO A MANO"};

    double ballPos;

    private boolean paused2;
}
