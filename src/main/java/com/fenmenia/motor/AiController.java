/*
 * Runs the AI part of the game: a two-card carousel (the bundled house AI and the player's own
 * trainable AI), the in-match scoreboard and banners, and the training side panel. The house AI
 * and its stats are read once from a classpath resource and cached in static fields. The player's
 * AI is an AiSession that evolves a population on a background thread and saves it to disk.
 * drawSelector and drawCard set mode, modeIndex and levelIndex; start then builds a BotMatch from
 * currentNet, update steps it every frame, and release stops training and drops the match.
 */
package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

final class AiController {
    /**
     * MIRAR is set by the house card's watch button, JUGAR by either card's play button (a human
     * takes red player index 6), and ENTRENAR by the own card's train button; only ENTRENAR makes
     * start launch background training and makes drawScoreboard show the training panel.
     */
    enum Mode { MIRAR, JUGAR, ENTRENAR }
    /**
     * Result of the one-time load in loadData; stays null when the resource is missing or fails to
     * parse, and every caller treats null as "no house AI in this build".
     */
    private static AiUtil.Factory cachedData;
    /**
     * Set before the load is attempted, so a failed load is not retried and later calls return the
     * cached null at once.
     */
    private static boolean dataLoaded;
    /**
     * Five numbers from the resource's "contra" line, shown in drawCard as won, tied, lost, goals
     * for and goals against against the rule bot; null when that line is absent.
     */
    static int[] defaultStats;
    /**
     * One slot per entry of AiUtil.levelNames, filled from "contranivel" lines; a slot stays null
     * for levels that have no measured record.
     */
    static final int[][] levelStats = new int[AiUtil.levelNames.length][];
    /**
     * AiSession per team value, created lazily by getSession and kept for the whole process.
     */
    private static final Map<Integer, AiSession> sessions = new HashMap<>();
    static final String[] LEVEL_NAMES = { "PRINCIPIANTE", "NORMAL", "AVANZADO", "MÁXIMO" };
    /**
     * Card titles: index 0 is the house AI and index 1 is the player's own AI; modeIndex,
     * selectedPos and the card loop all use these two indices.
     */
    static final String[] OPPONENT_NAMES = { "LA IA DE CANCHITA", "TU IA" };
    final TrainingScreen view;
    /**
     * When true, sessions get fixed seeds and, unless MOTOR_IA_DIR is set, no save file, so
     * nothing is read from or written to the user's home folder.
     */
    boolean deterministic;
    Mode mode = Mode.MIRAR;
    /**
     * 0 when the house AI is in use, 1 when the player's own AI is; currentNet, currentGen, update
     * and the scoreboard labels all branch on it.
     */
    int modeIndex;
    /**
     * 1 means blue is left without a net (the rule bot, as the UI labels it); 0 means blue uses
     * the same net as red. toggleLearning flips it between these two values.
     */
    int rivalRules = 1;
    AiUtil.BotMatch match;
    Player humanPlayer;
    /**
     * Generation shown on the field; -1 forces update to load the own AI's current net on the next
     * frame, which is why both reset buttons set it.
     */
    int lastGen = -1;
    private AiSession playerAi;
    /**
     * Index into LEVEL_NAMES, starting at the last entry; indices at or past
     * AiUtil.levelNames.length select the population's best net instead of a level snapshot.
     */
    int levelIndex = 3;
    /**
     * Epoch milliseconds until which the "from zero" button waits for its confirming second press;
     * 0 means not armed.
     */
    private long zeroConfirmUntil;
    /**
     * Same confirmation deadline for the "from the house" button; arming one button clears the
     * other's deadline.
     */
    private long homeConfirmUntil;
    /**
     * Carousel position that eases toward selectedPos; fractional values place cards between slots
     * during drags and animation.
     */
    double scrollPos;
    /**
     * Target card index, kept as a double but always set to whole numbers in range by moveMode,
     * clicks and drag release.
     */
    double selectedPos;
    private boolean dragging;
    private boolean dragMoved;
    /**
     * scrollPos captured when a drag starts, so the drag offset is applied from a fixed origin
     * rather than accumulating every frame.
     */
    private double dragStartPos;
    /**
     * Set from outside this class to confirm the current card; drawSelector consumes it once and
     * turns it into a mode and an IA action.
     */
    boolean pendingSelect;

    AiController(TrainingScreen view) {
        this.view = view;
    }

    /** Carga la data una sola vez, del recurso embebido. */
    static synchronized AiUtil.Factory loadData() {
        if (dataLoaded) {
            return cachedData;
        }
        dataLoaded = true;
        // getResourceAsStream returns null when the resource is not packaged, which leaves
        // cachedData null without raising an error.
        try (InputStream in = AiController.class.getResourceAsStream("/ia/nanduti.txt")) {
            if (in != null) {
                String text = new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
                // The house data always uses seed 1, so loading it gives the same Factory on every
                // run.
                cachedData = AiUtil.Factory.fromText(null, text, 1L);
                for (String rawLine : text.split("\n")) {
                    String[] p = rawLine.trim().split(" ");
                    // "contranivel" lines never match this test, because the character after
                    // "contra" is 'n', not a space. Example: "contra 12 3 5 40 22" yields {12, 3,
                    // 5, 40, 22}.
                    if (rawLine.startsWith("contra ")) {
                        defaultStats = new int[] {
                                Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                                Integer.parseInt(p[3]), Integer.parseInt(p[4]),
                                Integer.parseInt(p[5]) };
                    }
                    // Example: "contranivel 2 8 4 8 30 31" stores {8, 4, 8, 30, 31} in
                    // levelStats[2]; a level index outside the array is skipped rather than
                    // failing.
                    if (rawLine.startsWith("contranivel ")) {
                        int level = Integer.parseInt(p[1]);
                        if (level >= 0 && level < levelStats.length) {
                            levelStats[level] = new int[] {
                                    Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]),
                                    Integer.parseInt(p[5]), Integer.parseInt(p[6]) };
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Any read or parse error drops the whole Factory; stats arrays parsed before the
            // error keep whatever was already assigned.
            cachedData = null;
        }
        return cachedData;
    }

    /**
     * Best net of the house data, or null; the class uses a non-null result as the test that the
     * house AI ships with the program.
     */
    static Model loadNet() {
        AiUtil.Factory data = loadData();
        return data != null ? data.best : null;
    }

    /**
     * Returns the cached session for a team or builds one. Its save file is bots-x<team>.txt under
     * MOTOR_IA_DIR if set, otherwise none in deterministic mode, otherwise under the user's home
     * folder.
     */
    static synchronized AiSession getSession(int team, boolean deterministic) {
        AiSession existing = sessions.get(team);
        if (existing != null) {
            return existing;
        }
        String override = System.getenv("MOTOR_IA_DIR");
        String fileName = "bots-x" + team + ".txt";
        Path file = override != null ? Paths.get(override, fileName)
                : deterministic ? null
                        : Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "ia", fileName);
        String startNet = null;
        // A classpath file with the same name, when present, seeds the session if no saved file
        // loads for it.
        try (InputStream in = AiController.class.getResourceAsStream("/ia/" + fileName)) {
            if (in != null) {
                startNet = new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            startNet = null;
        }
        // Leaves two processors free and caps at two threads: 8 processors give 2, 3 give 1, and 1
        // or 2 processors still give 1 thread.
        int threads = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() - 2));
        // Deterministic sessions get seed 17 plus the team value, so each team has a fixed but
        // different seed.
        AiSession session = new AiSession(file, deterministic ? 17 + team : System.nanoTime(), team, threads, startNet);
        sessions.put(team, session);
        return session;
    }

    /**
     * ¿Viene ganando? Mira las últimas 20 generaciones: más ganados que perdidos, o los mismos
     * y con más goles a favor que en contra.
     */
    static boolean hasProgressed(AiSession ai) {
        // Needs at least 20 generations of history; shorter histories always count as not
        // progressed.
        List<double[]> history = ai.getHistory();
        if (history.size() < 20) {
            return false;
        }
        double won = 0;
        double tied = 0;
        double games = 0;
        double goalsFor = 0;
        double goalsAgainst = 0;
        for (int i = history.size() - 20; i < history.size(); i++) {
            double[] gen = history.get(i);
            // Entries 3 to 6 of each generation record are added as wins, ties, goals for and
            // goals against.
            won += gen[3];
            tied += gen[4];
            goalsFor += gen[5];
            goalsAgainst += gen[6];
            games++;
        }
        // Each generation counts as four games. Example: 20 generations are 80 games; with 30 won
        // and 20 tied, lost is 30, so the goal totals decide the result.
        double lost = games * 4 - won - tied;
        return won > lost || (won == lost && goalsFor > goalsAgainst);
    }

    /**
     * Levels past AiUtil.levelNames (the "best" button) are available whenever the data loaded;
     * lower levels need their own snapshot net.
     */
    static boolean hasLevel(int level) {
        AiUtil.Factory data = loadData();
        return data != null && (level >= AiUtil.levelNames.length || data.levelNets[level] != null);
    }

    /**
     * Steps behind a level's snapshot; returns the data's total steps for the best button or for a
     * level without a snapshot, and 0 without data.
     */
    static long stepsForLevel(int level) {
        AiUtil.Factory data = loadData();
        if (data == null) {
            return 0;
        }
        return level < AiUtil.levelNames.length && data.levelNets[level] != null ? data.levelSteps[level] : data.steps;
    }

    static String formatSteps(long steps) {
        // Below 100 million one decimal is kept and a trailing ",0" dropped: 2,500,000 gives "2,5
        // M", 3,000,000 gives "3 M" and 150,000,000 gives "150 M".
        double millions = steps / 1_000_000.0;
        String text = millions >= 100 ? String.format("%.0f", millions) : String.format("%.1f", millions);
        return text.replace('.', ',').replace(",0", "") + " M";
    }

    static String levelName(long steps) {
        // A negative index from AiUtil.levelFor means the step count has not reached the first
        // level.
        int index = AiUtil.levelFor(steps);
        return index < 0 ? "SIN NIVEL" : LEVEL_NAMES[index];
    }

    /**
     * Flips between rule-bot and mirror rivals and applies it to a running match at once, instead
     * of waiting for the next start.
     */
    private void toggleLearning() {
        rivalRules = 1 - rivalRules;
        AiUtil.BotMatch m = match;
        if (m != null) {
            m.blueNet = rivalRules == 1 ? null : m.redNet;
        }
    }

    /**
     * Side panel for ENTRENAR mode: status, generation, pace, level, record against the rule bot,
     * a rolling chart and three buttons that act on the own AI.
     */
    private void drawTrainPanel(Graphics2D g, int width, int height, double scale) {
        UiPainter hud = view.hud;
        AiSession ai = getOwnAi();
        // Panel is 360 scaled pixels wide, anchored 16 from the right edge and 96 from the top;
        // its height is capped so at least 110 scaled pixels stay free below the top.
        int panelWidth = view.toPixel(360 * scale);
        int panelHeight = Math.min(view.toPixel(560 * scale), height - view.toPixel(110 * scale));
        int panelX = width - panelWidth - view.toPixel(16 * scale);
        int panelY = view.toPixel(96 * scale);

        g.setColor(new Color(7, 23, 47, 228));
        g.fillRoundRect(panelX, panelY, panelWidth, panelHeight,
                view.toPixel(22 * scale), view.toPixel(22 * scale));
        g.setColor(new Color(56, 182, 255, 110));
        g.setStroke(new BasicStroke((float) (1.6 * scale)));
        g.drawRoundRect(panelX, panelY, panelWidth - 1, panelHeight - 1,
                view.toPixel(22 * scale), view.toPixel(22 * scale));

        int padding = view.toPixel(18 * scale);
        int textX = panelX + padding;
        int textY = panelY + view.toPixel(30 * scale);
        int innerWidth = panelWidth - padding * 2;
        // Training means the thread runs and is not paused; running while paused is shown as
        // paused, and not running as stopped.
        boolean training = ai.running && !ai.paused;

        // Estado y progreso.
        g.setColor(training ? TrainingScreen.bestTimeColor : TrainingScreen.accentColor);
        g.setFont(hud.getScaledFont(4, 12 * scale));
        g.drawString(training ? "● APRENDIENDO" : ai.running ? "❚❚ EN PAUSA" : "○ DETENIDA", textX, textY);
        textY += view.toPixel(36 * scale);

        g.setColor(TrainingScreen.textColor);
        g.setFont(hud.getScaledFont(4, 30 * scale));
        g.drawString("GENERACIÓN " + ai.generation, textX, textY);
        // The hitbox key carries the generation number, so each new generation records a
        // differently named region.
        hud.recordHitbox("ia:generacion:" + ai.generation, textX, textY - view.toPixel(30 * scale),
                innerWidth, view.toPixel(34 * scale));
        textY += view.toPixel(22 * scale);

        g.setColor(TrainingScreen.labelColor);
        Font smallFont = hud.getScaledFont(2, 12 * scale);
        g.setFont(smallFont);
        // Grouping commas are turned into dots, so 12,345 games show as 12.345.
        String pace = String.format("%,d partidos jugados", ai.gamesPlayed).replace(',', '.');
        if (training && ai.gamesPerSecond > 0) {
            pace += String.format("  ·  %.0f por segundo", ai.gamesPerSecond);
        }
        g.drawString(view.fitText(g, smallFont, pace, innerWidth), textX, textY);
        textY += view.toPixel(20 * scale);

        // The next level is levelFor plus one; with no level yet (-1) the hint points at the first
        // threshold, and at the top level the hint is empty.
        int myLevel = AiUtil.levelFor(ai.steps);
        int nextIndex = myLevel + 1;
        String nextText = nextIndex < AiUtil.levelNames.length
                ? "  ·  " + LEVEL_NAMES[nextIndex].toLowerCase() + " a los " + formatSteps(AiUtil.levelThresholds[nextIndex])
                : "";
        g.setColor(myLevel >= 0 ? TrainingScreen.accentColor : TrainingScreen.labelColor);
        g.drawString(view.fitText(g, smallFont, "NIVEL " + levelName(ai.steps)
                + "  ·  " + formatSteps(ai.steps) + " de pasos" + nextText, innerWidth), textX, textY);
        hud.recordHitbox("ia:nivel:"
                + (myLevel < 0 ? "ninguno" : AiUtil.levelNames[myLevel].toLowerCase()),
                textX, textY - view.toPixel(14 * scale), innerWidth, view.toPixel(18 * scale));
        textY += view.toPixel(28 * scale);

        // Récord contra el bot de reglas.
        double[] record = ai.recentTotals(10);
        g.setColor(TrainingScreen.textColor);
        g.setFont(hud.getScaledFont(4, 13 * scale));
        g.drawString("CONTRA EL BOT DE REGLAS", textX, textY);
        textY += view.toPixel(20 * scale);
        // Highlighted only when more than half the recent games were won: with ten generations
        // that is 40 games, so 21 wins or more.
        g.setColor(record[2] > 0 && record[0] > record[2] / 2 ? TrainingScreen.bestTimeColor
                : TrainingScreen.labelColor);
        g.setFont(smallFont);
        g.drawString(record[2] == 0 ? "Todavía no jugó: arranca en la primera generación"
                : "Ganó " + (int) record[0] + " y empató " + (int) record[1]
                        + " de los últimos " + (int) record[2] + " partidos", textX, textY);
        textY += view.toPixel(14 * scale);

        // Gráfico: desempeño por generación.
        int chartHeight = view.toPixel(130 * scale);
        g.setColor(new Color(255, 255, 255, 18));
        g.fillRoundRect(textX, textY, innerWidth, chartHeight,
                view.toPixel(10 * scale), view.toPixel(10 * scale));
        g.setColor(new Color(255, 255, 255, 50));
        float dash = (float) (4 * scale);
        g.setStroke(new BasicStroke((float) scale, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10, new float[] { dash, dash }, 0));
        int midLine = textY + chartHeight / 2;
        g.drawLine(textX, midLine, textX + innerWidth, midLine);
        g.setFont(hud.getScaledFont(2, 9 * scale));
        g.drawString("100%", textX + view.toPixel(4 * scale), textY + view.toPixel(11 * scale));
        g.drawString("50%", textX + view.toPixel(4 * scale), midLine - view.toPixel(3 * scale));

        List<double[]> history = ai.getHistory();
        // A path needs two points, so with zero or one generation only a placeholder message is
        // drawn.
        if (history.size() < 2) {
            g.setColor(TrainingScreen.labelColor);
            hud.drawCenteredText(g, smallFont, "El gráfico sale a partir de la generación 2",
                    textX, innerWidth, midLine + view.toPixel(18 * scale));
        } else {
            int n = history.size();
            int window = 10;
            Path2D.Double line = new Path2D.Double();
            double sum = 0;
            for (int i = 0; i < n; i++) {
                double[] gen = history.get(i);
                // Per-generation score is wins plus half the ties over four games: 3 wins and 1
                // tie give 3.5 / 4 = 0.875.
                sum += (gen[3] + gen[4] * 0.5) / 4.0;
                // Keeps a sliding sum of the last ten scores by removing the score that leaves the
                // window, so each point costs one add and one subtract.
                if (i >= window) {
                    double[] out = history.get(i - window);
                    sum -= (out[3] + out[4] * 0.5) / 4.0;
                }
                // Divides by the points seen so far until the window fills: the third point
                // averages three scores, the twelfth averages ten.
                double fraction = sum / Math.min(i + 1, window);
                // Points are spread evenly from the left to the right edge, since n is at least 2
                // here; y keeps a 3-pixel margin at top and bottom.
                double x = textX + (double) i / (n - 1) * innerWidth;
                double y = textY + chartHeight - fraction * (chartHeight - view.toPixel(6 * scale))
                        - view.toPixel(3 * scale);
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            g.setStroke(new BasicStroke((float) (2 * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(TrainingScreen.accentColor);
            g.draw(line);
            g.setColor(TrainingScreen.labelColor);
            g.drawString("gen 1", textX + view.toPixel(4 * scale), textY + chartHeight - view.toPixel(4 * scale));
            String lastLabel = "gen " + n;
            g.drawString(lastLabel, textX + innerWidth - hud.measureText(g, g.getFont(), lastLabel)
                    - view.toPixel(4 * scale), textY + chartHeight - view.toPixel(4 * scale));
        }
        textY += chartHeight + view.toPixel(24 * scale);

        // Cómo aprende.
        g.setColor(TrainingScreen.textColor);
        g.setFont(hud.getScaledFont(4, 13 * scale));
        g.drawString("CÓMO APRENDE", textX, textY);
        textY += view.toPixel(18 * scale);
        Font explainFont = hud.getScaledFont(0, 12 * scale);
        g.setColor(TrainingScreen.labelColor);
        // Wrapped explanation lines stop before reaching the area kept for the buttons and the
        // error message.
        int explainLimit = panelY + panelHeight - view.toPixel(66 * scale);
        for (String line : hud.wrapText(g, explainFont,
                "Cada generación son 40 cerebros distintos. Cada uno juega dos partidos de 50 segundos: "
                        + "le suman los goles, llevar la pelota al arco rival y no amontonarse. Los 4 mejores "
                        + "pasan tal cual y el resto son hijos de los buenos, con cambios al azar. "
                        + "En la cancha juega el campeón de la última.", innerWidth)) {
            if (textY > explainLimit) {
                break;
            }
            g.setFont(explainFont);
            g.drawString(line, textX, textY);
            textY += view.toPixel(16 * scale);
        }

        // Botones. El primero dice QUÉ HARÁ si se lo toca.
        int buttonHeight = view.toPixel(40 * scale);
        int buttonY = panelY + panelHeight - padding - buttonHeight;
        int spacing = view.toPixel(8 * scale);
        // Three equal buttons with two gaps across the inner width.
        int buttonWidth = (innerWidth - spacing * 2) / 3;
        long now = System.currentTimeMillis();
        Font buttonFont = hud.getScaledFont(4, 12 * scale);
        // The key follows the state, so the pause and resume buttons are recorded and tooltipped
        // as different controls.
        String pauseKey = ai.paused ? "ia:seguir" : "ia:pausar";
        boolean pressedPause = hud.drawToggleButton(g, textX, buttonY, buttonWidth, buttonHeight,
                true, ai.paused ? TrainingScreen.playColors : TrainingScreen.colorsBlue, pauseKey);
        // Toggling also starts the trainer when it is not running; pressing PAUSAR while stopped
        // therefore starts a thread that sits in its paused sleep.
        if (pressedPause) {
            ai.paused = !ai.paused;
            if (!ai.running) {
                ai.startTraining();
            }
        }
        hud.setTooltip(pauseKey, ai.paused ? "Que siga aprendiendo" : "Que deje de aprender (el partido sigue)",
                null, textX, buttonY, buttonWidth, buttonHeight);
        g.setColor(TrainingScreen.textColor);
        hud.drawCenteredText(g, buttonFont, ai.paused ? "SEGUIR" : "PAUSAR",
                textX, buttonWidth, UiPainter.centerTextY(g, buttonFont, buttonY, buttonHeight) + hud.pressOffset);

        // Two-step confirmation: the first press arms the button for 3.5 seconds and disarms the
        // other reset button; a second press inside that window acts.
        boolean zeroArmed = now < zeroConfirmUntil;
        String zeroKey = zeroArmed ? "ia:confirmardecero" : "ia:decero";
        int zeroX = textX + buttonWidth + spacing;
        boolean pressedZero = hud.drawToggleButton(g, zeroX, buttonY, buttonWidth, buttonHeight,
                true, zeroArmed ? TrainingScreen.confirmColors : TrainingScreen.topColors, zeroKey);
        if (pressedZero) {
            if (zeroArmed) {
                zeroConfirmUntil = 0;
                // reset goes through runTask, so with a live thread the new population is created
                // between generations, not in the middle of one.
                ai.reset();
                lastGen = -1;
            } else {
                zeroConfirmUntil = now + 3500;
                homeConfirmUntil = 0;
            }
        }
        hud.setTooltip(zeroKey, zeroArmed ? "Tocá otra vez: se borra lo que aprendió"
                : "Volver a la generación 0 (no sabe nada)", null, zeroX, buttonY, buttonWidth, buttonHeight);
        g.setColor(zeroArmed ? TrainingScreen.textColor : TrainingScreen.accentColor);
        hud.drawCenteredText(g, buttonFont, zeroArmed ? "¿SEGURO?" : "DE CERO",
                zeroX, buttonWidth, UiPainter.centerTextY(g, buttonFont, buttonY, buttonHeight) + hud.pressOffset);

        boolean homeArmed = now < homeConfirmUntil;
        String homeKey = homeArmed ? "ia:confirmardesdelacasa" : "ia:desdelacasa";
        int homeX = zeroX + buttonWidth + spacing;
        // The "from the house" button is drawn only when the house AI ships, since resetToHome
        // needs its data.
        if (loadNet() != null) {
            boolean pressedHome = hud.drawToggleButton(g, homeX, buttonY, buttonWidth, buttonHeight,
                    true, homeArmed ? TrainingScreen.confirmColors : TrainingScreen.topColors, homeKey);
            if (pressedHome) {
                if (homeArmed) {
                    homeConfirmUntil = 0;
                    ai.resetToHome();
                    lastGen = -1;
                } else {
                    homeConfirmUntil = now + 3500;
                    zeroConfirmUntil = 0;
                }
            }
            hud.setTooltip(homeKey, homeArmed ? "Tocá otra vez: tu IA arranca desde la de Canchita"
                    : "Que tu IA arranque desde la de Canchita (ya entrenada)",
                    null, homeX, buttonY, buttonWidth, buttonHeight);
            g.setColor(homeArmed ? TrainingScreen.textColor : TrainingScreen.accentColor);
            Font tinyFont = hud.getScaledFont(4, 10 * scale);
            hud.drawCenteredText(g, tinyFont, homeArmed ? "¿SEGURO?" : "DESDE LA CASA",
                    homeX, buttonWidth, UiPainter.centerTextY(g, buttonFont, buttonY, buttonHeight) + hud.pressOffset);
        }

        // While either confirmation is armed, the HUD's animating flag is set, as for the timed
        // banners in drawScoreboard.
        if (zeroArmed || homeArmed) {
            hud.animating = true;
        }
        // Last save or training error from the session, drawn in red just above the buttons.
        if (ai.lastMessage != null) {
            g.setColor(new Color(0xFF6B6B));
            g.setFont(smallFont);
            g.drawString(view.fitText(g, smallFont, ai.lastMessage, innerWidth), textX, buttonY - view.toPixel(8 * scale));
        }
        // Whole-panel hitbox recorded after all the inner regions.
        hud.recordHitbox("ia:panel", panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * Draws one carousel card and returns the action chosen on it. Cards that are not selected are
     * dimmed and only answer a click by becoming the selection.
     */
    private TrainingScreen.Action drawCard(Graphics2D g, int i, int x, int y, int width, int height, double scale,
            boolean selected, double distance) {
        TrainingScreen.Action action = TrainingScreen.Action.NADA;
        UiPainter hud = view.hud;
        // Cards fade with distance from the center: distance 0 gives 1, distance 1 gives 0.72, and
        // from about 2.3 on the value stays at 0.35.
        float fade = (float) Math.max(0.35, 1 - distance * 0.28);
        view.drawPanel(g, x, y, width, height, scale, selected);

        int pad = view.toPixel(14 * scale);
        int imgWidth = width - pad * 2;
        // Thumbnail area is half as tall as it is wide.
        int imgHeight = imgWidth / 2;
        // Card 1's frame is built from the own AI's current net and generation.
        BufferedImage thumb = i == 0 ? ThumbnailCache.aiImage(0)
                : ThumbnailCache.aiFrame(1, getOwnAi().net, getOwnAi().generation);
        int imgX = x + pad;
        int imgY = y + pad;
        view.drawRoundedImage(g, thumb, imgX, imgY, imgWidth, imgHeight, view.toPixel(16 * scale), fade);

        // Badge de generación, sobre la foto.
        boolean hasHouseAi = loadNet() != null;
        // Card 0 shows the house data's generation, or 0 when the house AI is absent.
        int generation = i == 0 ? (hasHouseAi ? loadData().generation : 0) : getOwnAi().generation;
        Font badgeFont = hud.getScaledFont(4, 12 * scale);
        String badgeText = "GEN " + generation;
        int badgeWidth = hud.measureText(g, badgeFont, badgeText) + view.toPixel(22 * scale);
        int badgeHeight = view.toPixel(26 * scale);
        int badgePad = view.toPixel(10 * scale);
        g.setColor(new Color(7, 23, 47, 220));
        g.fillRoundRect(imgX + badgePad, imgY + badgePad, badgeWidth, badgeHeight, badgeHeight, badgeHeight);
        g.setColor(TrainingScreen.accentColor);
        hud.drawCenteredText(g, badgeFont, badgeText, imgX + badgePad, badgeWidth,
                UiPainter.centerTextY(g, badgeFont, imgY + badgePad, badgeHeight));

        // Título y descripción.
        int textY = imgY + imgHeight + view.toPixel(26 * scale);
        Font kickerFont = hud.getScaledFont(4, 12 * scale);
        Font titleFont = hud.getScaledFont(4, 24 * scale);
        Font bodyFont = hud.getScaledFont(0, 13 * scale);
        Font smallFont = hud.getScaledFont(2, 12 * scale);
        // Text alpha follows the fade, so distant cards have fainter kicker and title.
        int alpha = (int) (fade * 255);
        Color kickerColor = new Color(TrainingScreen.accentColor.getRed(), TrainingScreen.accentColor.getGreen(),
                TrainingScreen.accentColor.getBlue(), alpha);

        g.setColor(kickerColor);
        g.setFont(kickerFont);
        g.drawString(i == 0 ? "ENTRENADA ACÁ  ·  GRATIS" : "LA ENTRENÁS VOS  ·  GRATIS", imgX, textY);
        textY += view.toPixel(28 * scale);
        g.setColor(new Color(255, 255, 255, alpha));
        g.setFont(titleFont);
        g.drawString(view.fitText(g, titleFont, OPPONENT_NAMES[i], imgWidth), imgX, textY);

        // Unselected cards get a dark overlay whose alpha grows with distance, 115 at distance 1
        // and capped at 170, and return before any buttons are drawn.
        if (!selected) {
            g.setColor(new Color(4, 10, 28, (int) Math.min(170, 70 + distance * 45)));
            g.fillRoundRect(x, y, width, height, view.toPixel(26 * scale), view.toPixel(26 * scale));
            hud.recordHitbox("entrenamiento:carta:ia" + i, x, y, width, height);
            // A click selects the card only if the press and the drag release both land on it and
            // the view is not hovered, so the end of a carousel drag does not select.
            if (!view.isHovered() && hud.isClicked(x, y, width, height)
                    && hud.isDragReleasedIn(x, y, width, height)) {
                selectedPos = i;
            }
            return TrainingScreen.Action.NADA;
        }

        // Selected card records only a 40-pixel strip at its top, leaving the rest to its inner
        // buttons.
        hud.recordHitbox("entrenamiento:carta:ia" + i, x, y, width, view.toPixel(40 * scale));
        textY += view.toPixel(22 * scale);

        // Descripción.
        String description = i == 0
                ? "Una red neuronal que aprendió sola: jugó "
                        + (hasHouseAi ? String.format("%,d", loadData().gamesPlayed).replace(',', '.') : "muchos")
                        + " partidos contra ella misma, generación tras generación. Mirala o jugá con ella."
                : "Arranca sin saber nada y aprende mientras la mirás: miles de partidos de fondo, y en la cancha el campeón de la última generación.";
        g.setColor(TrainingScreen.labelColor);
        for (String line : hud.wrapText(g, bodyFont, description, imgWidth)) {
            g.setFont(bodyFont);
            g.drawString(line, imgX, textY);
            textY += view.toPixel(18 * scale);
        }

        // Datos técnicos.
        textY += view.toPixel(4 * scale);
        Font tagFont = hud.getScaledFont(4, 10 * scale);
        int tagHeight = view.toPixel(20 * scale);
        // Card 1, and card 0 without house data, show feature tags; card 0 with house data shows
        // the level buttons instead.
        if (i != 0 || !hasHouseAi) {
            String[] techTags = { "7 VS 7", "RED NEURONAL", "EVOLUCIÓN", "SIN SALA" };
            int tagX = imgX;
            for (String techTag : techTags) {
                int tagWidth = hud.measureText(g, tagFont, techTag) + view.toPixel(16 * scale);
                // Tags that would cross the card's right padding are dropped along with all the
                // tags after them.
                if (tagX + tagWidth > x + width - pad) {
                    break;
                }
                g.setColor(new Color(56, 182, 255, 60));
                g.fillRoundRect(tagX, textY, tagWidth, tagHeight, tagHeight, tagHeight);
                g.setColor(TrainingScreen.textColor);
                hud.drawCenteredText(g, tagFont, techTag, tagX, tagWidth,
                        UiPainter.centerTextY(g, tagFont, textY, tagHeight));
                tagX += tagWidth + view.toPixel(6 * scale);
            }
            textY += tagHeight + view.toPixel(20 * scale);
            if (i == 1) {
                long steps = getOwnAi().steps;
                g.setColor(AiUtil.levelFor(steps) >= 0 ? TrainingScreen.accentColor : TrainingScreen.labelColor);
                g.setFont(smallFont);
                g.drawString(view.fitText(g, smallFont, "Nivel " + levelName(steps).toLowerCase() + "  ·  "
                        + formatSteps(steps) + " de pasos simulados", imgWidth), imgX, textY);
                textY += view.toPixel(18 * scale);
            }
        } else {
            // Botones de nivel.
            int levelButtons = LEVEL_NAMES.length;
            int levelGap = view.toPixel(5 * scale);
            // Four level buttons with three gaps share the image width.
            int levelWidth = (imgWidth - levelGap * (levelButtons - 1)) / levelButtons;
            int levelHeight = view.toPixel(26 * scale);
            for (int l = 0; l < levelButtons; l++) {
                int lx = imgX + l * (levelWidth + levelGap);
                // Unavailable levels get a plain dim pill with no button or tooltip.
                boolean available = hasLevel(l);
                boolean active = l == levelIndex;
                String key = "ia:nivel:" + LEVEL_NAMES[l].toLowerCase();
                if (available) {
                    boolean pressed = hud.drawToggleButton(g, lx, textY, levelWidth, levelHeight, true,
                            active ? TrainingScreen.colorsWhites : TrainingScreen.topColors, key);
                    // Pressing the active level does nothing; another level becomes levelIndex and
                    // changes the net chosen by currentNet.
                    if (pressed && !active) {
                        levelIndex = l;
                    }
                    // Levels with a snapshot name its step count and generation; the last button
                    // describes the best net.
                    hud.setTooltip(key, l < AiUtil.levelNames.length
                            ? "Como jugaba a los " + formatSteps(stepsForLevel(l))
                                    + " de pasos (generación " + loadData().levelGenerations[l] + ")"
                            : "La mejor: la de todas las generaciones",
                            null, lx, textY, levelWidth, levelHeight);
                } else {
                    g.setColor(new Color(255, 255, 255, 18));
                    g.fillRoundRect(lx, textY, levelWidth, levelHeight, levelHeight, levelHeight);
                }
                g.setColor(active ? TrainingScreen.highlightColor
                        : available ? TrainingScreen.textColor : new Color(255, 255, 255, 80));
                Font levelFont = hud.getScaledFont(4, 9.5 * scale);
                hud.drawCenteredText(g, levelFont, LEVEL_NAMES[l], lx, levelWidth,
                        UiPainter.centerTextY(g, tagFont, textY, levelHeight) + (available ? hud.pressOffset : 0));
            }
            textY += levelHeight + view.toPixel(18 * scale);
            g.setColor(TrainingScreen.labelColor);
            g.setFont(smallFont);
            // Summary under the level buttons reflects the selected level, through stepsForLevel
            // and currentGen(0).
            g.drawString(view.fitText(g, smallFont, formatSteps(stepsForLevel(levelIndex))
                    + " de pasos simulados  ·  generación " + currentGen(0), imgWidth), imgX, textY);
            textY += view.toPixel(18 * scale);
        }

        g.setFont(smallFont);
        if (i == 0) {
            // Contra el bot de reglas con el nivel elegido.
            int[] vs = levelIndex < AiUtil.levelNames.length ? levelStats[levelIndex] : defaultStats;
            g.setColor(vs != null ? TrainingScreen.bestTimeColor : TrainingScreen.labelColor);
            // No record has two cases: the house AI exists but this level was not measured, or the
            // house AI is absent.
            String vsText = vs == null ? (hasHouseAi ? "Contra el bot de reglas: sin medir"
                    : "No viene en este programa: entrená la tuya")
                    : "Al bot de reglas: " + vs[0] + " ganados, " + vs[1] + " empates, " + vs[2]
                            + " perdidos (" + vs[3] + "-" + vs[4] + ")";
            g.drawString(view.fitText(g, smallFont, vsText, imgWidth), imgX, textY);
        } else {
            // Tu IA: partidos jugados y su récord reciente contra el bot de reglas.
            AiSession ai = getOwnAi();
            // Record line shows wins out of the last ten generations' games, and only once at
            // least one generation exists.
            double[] last = ai.recentTotals(10);
            g.setColor(TrainingScreen.labelColor);
            String recordText = String.format("%,d partidos jugados", ai.gamesPlayed).replace(',', '.')
                    + (last[2] > 0 ? "  ·  ganó " + (int) last[0] + " de " + (int) last[2]
                            + " al bot de reglas" : "");
            g.drawString(view.fitText(g, smallFont, recordText, imgWidth), imgX, textY);
        }

        // Botones de acción.
        int buttonHeight = view.toPixel(50 * scale);
        int buttonY = y + height - pad - buttonHeight;
        int buttonGap = view.toPixel(8 * scale);
        // Two action buttons share the image width; the play button takes the right half.
        int buttonWidth = (imgWidth - buttonGap) / 2;
        int playX = imgX + buttonWidth + buttonGap;
        Font primaryFont = hud.getScaledFont(4, 14 * scale);
        Font noteFont = hud.getScaledFont(2, 10 * scale);

        if (i == 0) {
            // Without house data card 0 ends with a note and offers no watch or play buttons.
            if (!hasHouseAi) {
                g.setColor(TrainingScreen.labelColor);
                hud.drawCenteredText(g, smallFont, "Esta versión no trae la IA entrenada",
                        imgX, imgWidth, buttonY + buttonHeight / 2);
                return action;
            }
            if (hud.drawToggleButton(g, imgX, buttonY, buttonWidth, buttonHeight, true,
                    TrainingScreen.colorsBlue, "ia:mirar")) {
                // Watch uses the house AI (modeIndex 0), while train uses the own AI (modeIndex
                // 1).
                modeIndex = 0;
                mode = Mode.MIRAR;
                action = TrainingScreen.Action.IA;
            }
            hud.setTooltip("ia:mirar", "Los catorce son la IA (o el azul, el bot de reglas)", "Enter",
                    imgX, buttonY, buttonWidth, buttonHeight);
            g.setColor(TrainingScreen.textColor);
            hud.drawCenteredText(g, primaryFont, "MIRAR", imgX, buttonWidth,
                    UiPainter.centerTextY(g, primaryFont, buttonY, buttonHeight) - view.toPixel(5 * scale) + hud.pressOffset);
            g.setColor(new Color(255, 255, 255, 190));
            hud.drawCenteredText(g, noteFont, "juega sola", imgX, buttonWidth,
                    buttonY + buttonHeight - view.toPixel(8 * scale) + hud.pressOffset);
        } else {
            if (hud.drawToggleButton(g, imgX, buttonY, buttonWidth, buttonHeight, true,
                    TrainingScreen.playColors, "ia:entrenar")) {
                modeIndex = 1;
                mode = Mode.ENTRENAR;
                action = TrainingScreen.Action.IA;
            }
            hud.setTooltip("ia:entrenar", "Aprende de fondo mientras mirás al campeón de cada generación", "Enter",
                    imgX, buttonY, buttonWidth, buttonHeight);
            g.setColor(TrainingScreen.textColor);
            hud.drawCenteredText(g, primaryFont, "ENTRENAR", imgX, buttonWidth,
                    UiPainter.centerTextY(g, primaryFont, buttonY, buttonHeight) - view.toPixel(5 * scale) + hud.pressOffset);
            g.setColor(new Color(255, 255, 255, 200));
            hud.drawCenteredText(g, noteFont, "y mirarla aprender", imgX, buttonWidth,
                    buttonY + buttonHeight - view.toPixel(8 * scale) + hud.pressOffset);
        }
        String playKey = "ia:jugar";
        if (hud.drawToggleButton(g, playX, buttonY, buttonWidth, buttonHeight, true,
                i == 0 ? TrainingScreen.playColors : TrainingScreen.colorsBlue, playKey)) {
            // Play sets modeIndex to the card index, so playing uses whichever AI's card it was
            // pressed on.
            modeIndex = i;
            mode = Mode.JUGAR;
            action = TrainingScreen.Action.IA;
        }
        hud.setTooltip(playKey, "Sos el 7 del rojo: tus compañeros y los rivales son la IA", null,
                playX, buttonY, buttonWidth, buttonHeight);
        g.setColor(TrainingScreen.textColor);
        hud.drawCenteredText(g, primaryFont, "JUGAR", playX, buttonWidth,
                UiPainter.centerTextY(g, primaryFont, buttonY, buttonHeight) - view.toPixel(5 * scale) + hud.pressOffset);
        g.setColor(new Color(255, 255, 255, 200));
        hud.drawCenteredText(g, noteFont, "con ella", playX, buttonWidth,
                buttonY + buttonHeight - view.toPixel(8 * scale) + hud.pressOffset);
        return action;
    }

    /**
     * Created on first use and kept. It saves to tu-ia.txt with the same folder rules as
     * getSession, seed 11 in deterministic mode, team size 7, no thread cap and no starting text.
     */
    AiSession getOwnAi() {
        if (playerAi == null) {
            String override = System.getenv("MOTOR_IA_DIR");
            Path file = override != null ? Paths.get(override, "tu-ia.txt")
                    : deterministic ? null
                            : Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "ia", "tu-ia.txt");
            playerAi = new AiSession(file, deterministic ? 11 : System.nanoTime());
        }
        return playerAi;
    }

    /**
     * La IA con la que se está jugando o mirando, según lo elegido en el panel.
     * Null si no viene la IA de la casa.
     */
    Model currentNet() {
        // Own AI's current net; update replaces it in the match when a new generation appears.
        if (modeIndex == 1) {
            return getOwnAi().net;
        }
        AiUtil.Factory data = loadData();
        if (data == null) {
            return null;
        }
        // Falls back to the best net when levelIndex is the best button or that level has no
        // snapshot.
        Model level = levelIndex < AiUtil.levelNames.length ? data.levelNets[levelIndex] : null;
        return level != null ? level : data.best;
    }

    /**
     * Generation that matches the net currentNet returns for the same selection: the own AI's, the
     * level snapshot's, or the best net's.
     */
    int currentGen(int card) {
        if (card == 1) {
            return getOwnAi().generation;
        }
        AiUtil.Factory data = loadData();
        return data == null ? 0
                : levelIndex < AiUtil.levelNames.length && data.levelNets[levelIndex] != null
                        ? data.levelGenerations[levelIndex] : data.generation;
    }

    /**
     * Builds a new BotMatch for the chosen mode and net, sets up the human or a spectator, and
     * routes kicks and goals to the match and sound effects.
     */
    void start(Stadium pitch) {
        Model net = currentNet();
        String[] names = new String[7];
        if (mode == Mode.JUGAR) {
            // Only the seventh red slot gets a name, and only when a human plays; the view's label
            // is used unless null or empty.
            names[6] = view.playerLabel != null && !view.playerLabel.isEmpty() ? view.playerLabel : "Vos";
        }
        // Red always plays with net; blue gets null when rivalRules is 1 and the same net
        // otherwise, the same rule toggleLearning applies.
        match = new AiUtil.BotMatch(pitch, net, rivalRules == 1 ? null : net, System.nanoTime(), names);
        match.waitForKickoff = false;
        // Recording the generation here keeps update from replacing the net it just placed on the
        // next frame.
        lastGen = currentGen(modeIndex);
        humanPlayer = null;

        if (mode == Mode.JUGAR) {
            // The human takes red index 6 and is made the match's controlled player; controller 1
            // marks it for human input.
            humanPlayer = match.redTeam[6];
            humanPlayer.controller = 1;
            humanPlayer.label = view.playerAlias != null ? view.playerAlias : "";
            match.controlled = humanPlayer;
            view.goalkeeper = humanPlayer;
        } else {
            // Without a human, a spectator player with controller -9 fills the view's goalkeeper
            // slot.
            Player spectator = new Player(null, Team.ESPECTADOR);
            spectator.controller = -9;
            view.goalkeeper = spectator;
        }
        view.shooter = match.blueTeam[0];
        view.match = match.game;
        // The listener checks match for null because release can clear it while the game object
        // still reports events.
        view.match.listener = new Match.Listener() {
            @Override
            public void onKick(Player kicker) {
                if (match != null) {
                    match.kicked(kicker);
                }
                if (view.listener != null) {
                    view.listener.playEffect(2);
                }
            }

            @Override
            public void onGoal(Team team) {
                if (match != null) {
                    match.goalScored(team);
                }
                if (view.listener != null) {
                    view.listener.playEffect(3);
                }
            }
        };

        // Only ENTRENAR starts the own AI's trainer here; in other modes it keeps whatever state
        // it had.
        if (mode == Mode.ENTRENAR) {
            getOwnAi().startTraining();
        }
    }

    /** Avanza el partido; si tu IA sacó una generación nueva, la pone en la cancha. */
    void update(int dt) {
        if (match == null) {
            return;
        }
        // When the trainer publishes a new generation, red gets the new net, and so does blue when
        // it mirrors red; this happens only for the own AI and before the step.
        if (modeIndex == 1 && playerAi != null && playerAi.generation != lastGen) {
            Model net = playerAi.net;
            match.redNet = net;
            if (rivalRules == 0) {
                match.blueNet = net;
            }
            lastGen = playerAi.generation;
        }
        match.step();
    }

    /**
     * Asks the trainer to stop after its current generation; the thread then runs any pending task
     * and saves before ending.
     */
    void release() {
        if (playerAi != null) {
            playerAi.requestStop();
        }
        match = null;
        humanPlayer = null;
    }

    /** Marcador y panel de la IA en la cancha. Devuelve VOLVER si se tocó "volver". */
    TrainingScreen.Action drawScoreboard(Graphics2D g, int width, int height, double scale, boolean controlling) {
        TrainingScreen.Action action = TrainingScreen.Action.NADA;
        UiPainter hud = view.hud;
        AiUtil.BotMatch m = match;
        if (m == null) {
            return action;
        }
        // Scoreboard values are read from the match's real-time game object, not from the BotMatch
        // itself.
        Match realtime = m.game;

        // Barra de marcador superior.
        int barWidth = view.toPixel(470 * scale);
        int barHeight = view.toPixel(58 * scale);
        int barX = (width - barWidth) / 2;
        int barY = view.toPixel(10 * scale);
        g.setColor(new Color(7, 23, 47, 215));
        g.fillRoundRect(barX, barY, barWidth, barHeight, view.toPixel(20 * scale), view.toPixel(20 * scale));
        g.setColor(new Color(255, 255, 255, 40));
        g.setStroke(new BasicStroke((float) (1.2 * scale)));
        g.drawRoundRect(barX, barY, barWidth - 1, barHeight - 1,
                view.toPixel(20 * scale), view.toPixel(20 * scale));

        Font captionFont = hud.getScaledFont(2, 11 * scale);
        Font scoreFont = hud.getScaledFont(4, 26 * scale);
        Font clockFont = hud.getScaledFont(4, 18 * scale);
        // Bar split into five equal slots: red name, red score, clock, blue score, blue name.
        int segment = barWidth / 5;
        g.setColor(new Color(0xE56E56));
        hud.drawCenteredText(g, hud.getScaledFont(4, 15 * scale), "ROJO",
                barX, segment, barY + view.toPixel(36 * scale));
        g.setColor(TrainingScreen.textColor);
        hud.drawCenteredText(g, scoreFont, "" + realtime.redScore, barX + segment, segment,
                barY + view.toPixel(42 * scale));
        // Elapsed seconds as m:ss with a padded second count: 75 gives "1:15", 65 gives "1:05".
        int timeLeft = (int) realtime.elapsedTime;
        g.setColor(TrainingScreen.labelColor);
        hud.drawCenteredText(g, captionFont, "TIEMPO", barX + segment * 2, segment, barY + view.toPixel(20 * scale));
        g.setColor(TrainingScreen.accentColor);
        hud.drawCenteredText(g, clockFont, (timeLeft / 60) + ":" + (timeLeft % 60 < 10 ? "0" : "")
                + timeLeft % 60, barX + segment * 2, segment, barY + view.toPixel(44 * scale));
        g.setColor(TrainingScreen.textColor);
        hud.drawCenteredText(g, scoreFont, "" + realtime.blueScore, barX + segment * 3, segment, barY + view.toPixel(42 * scale));
        g.setColor(new Color(0x5689E5));
        hud.drawCenteredText(g, hud.getScaledFont(4, 15 * scale), "AZUL",
                barX + segment * 4, segment, barY + view.toPixel(36 * scale));
        hud.recordHitbox("ia:marcador:" + realtime.redScore + ":" + realtime.blueScore, barX, barY, barWidth, barHeight);

        // Etiquetas bajo el marcador.
        Font tagFont = hud.getScaledFont(4, 12 * scale);
        // Red is named by the AI in use and the generation on the field; blue repeats that name
        // when it mirrors red.
        String leftName = (modeIndex == 0 ? "IA DE CANCHITA · " + LEVEL_NAMES[levelIndex] : "TU IA")
                + " · GEN " + lastGen;
        String redName = leftName + (humanPlayer != null ? " + VOS" : "");
        String rightName = rivalRules == 1 ? "BOT DE REGLAS" : leftName;
        String tagText = "ROJO: " + redName + "   ·   AZUL: " + rightName;
        int tagWidth = hud.measureText(g, tagFont, tagText) + view.toPixel(28 * scale);
        int tagHeight = view.toPixel(24 * scale);
        int tagX = (width - tagWidth) / 2;
        int tagY = barY + barHeight + view.toPixel(6 * scale);
        g.setColor(new Color(28, 91, 214, 230));
        g.fillRoundRect(tagX, tagY, tagWidth, tagHeight, tagHeight, tagHeight);
        g.setColor(TrainingScreen.textColor);
        hud.drawCenteredText(g, tagFont, tagText, tagX, tagWidth, UiPainter.centerTextY(g, tagFont, tagY, tagHeight));
        hud.recordHitbox("ia:enCancha:gen" + lastGen + ":"
                + (rivalRules == 1 ? "reglas" : "misma"), tagX, tagY, tagWidth, tagHeight);

        // Botón volver.
        int backWidth = view.toPixel(132 * scale);
        int backHeight = view.toPixel(40 * scale);
        // When the player is controlling, the back and rival buttons move to the right edge, and
        // the Esc hint is dropped from the back tooltip.
        int backX = controlling ? width - backWidth - view.toPixel(16 * scale) : view.toPixel(16 * scale);
        int backY = view.toPixel(14 * scale);
        if (hud.drawToggleButton(g, backX, backY, backWidth, backHeight, true,
                TrainingScreen.topColors, "entrenamiento:salir")) {
            action = TrainingScreen.Action.VOLVER;
        }
        hud.setTooltip("entrenamiento:salir", "Volver a elegir la IA", controlling ? null : "Esc",
                backX, backY, backWidth, backHeight);
        Font backFont = hud.getScaledFont(4, 14 * scale);
        g.setColor(TrainingScreen.textColor);
        hud.drawCenteredText(g, backFont, "‹  VOLVER", backX, backWidth,
                UiPainter.centerTextY(g, backFont, backY, backHeight) + hud.pressOffset);

        // Rival: contra quién juega.
        int rivalWidth = view.toPixel(200 * scale);
        int rivalHeight = view.toPixel(40 * scale);
        int rivalX = controlling ? width - rivalWidth - view.toPixel(16 * scale) : view.toPixel(16 * scale);
        int rivalY = backY + backHeight + view.toPixel(10 * scale);
        if (hud.drawToggleButton(g, rivalX, rivalY, rivalWidth, rivalHeight, true,
                TrainingScreen.topColors, "ia:rival")) {
            // Switches the rival in the running match right away through toggleLearning.
            toggleLearning();
        }
        hud.setTooltip("ia:rival", rivalRules == 1 ? "Que juegue contra ella misma"
                : "Que juegue contra el bot de reglas (escrito a mano)", null, rivalX, rivalY, rivalWidth, rivalHeight);
        g.setColor(TrainingScreen.accentColor);
        hud.drawCenteredText(g, hud.getScaledFont(4, 12 * scale), "RIVAL: "
                        + (rivalRules == 1 ? "BOT DE REGLAS" : "ELLA MISMA"),
                rivalX, rivalWidth, UiPainter.centerTextY(g, tagFont, rivalY, rivalHeight) + hud.pressOffset);

        // Cartel de la jugada contra la pared.
        int tick = m.tick;
        int wallPassTick = m.wallPassTick;
        // Wall-pass banner shows for 90 ticks after the pass, but only when the pass came after
        // the last trick; otherwise the trick banner, "olé" or bounce, shows for its own 90 ticks.
        boolean justWall = tick - wallPassTick < 90 && wallPassTick > m.trickTick;
        if (justWall || tick - m.trickTick < 90) {
            Font popFont = hud.getScaledFont(4, 34 * scale);
            String popText = justWall ? "¡PASE POR LA PARED!"
                    : m.trickWasOle ? "¡OLÉ!" : "¡PICÓ EN LA PARED!";
            int popWidth = hud.measureText(g, popFont, popText) + view.toPixel(50 * scale);
            int popHeight = view.toPixel(56 * scale);
            int popX = (width - popWidth) / 2;
            int popY = view.toPixel(height * 0.22);
            g.setColor(new Color(7, 23, 47, 220));
            g.fillRoundRect(popX, popY, popWidth, popHeight, popHeight, popHeight);
            g.setColor(TrainingScreen.accentColor);
            hud.drawCenteredText(g, popFont, popText, popX, popWidth, UiPainter.centerTextY(g, popFont, popY, popHeight));
            hud.recordHitbox("ia:ole:" + (justWall ? "pared" : m.trickWasOle ? "ole" : "picada"), popX, popY, popWidth, popHeight);
            hud.animating = true;
        }

        // Cartel con el nombre de la jugada.
        if (m.tick - m.playTick < 120 && m.playName != null) {
            Font centroFont = hud.getScaledFont(4, 24 * scale);
            String centroText = "JUGADA · " + m.playName.toUpperCase();
            int centroWidth = hud.measureText(g, centroFont, centroText) + view.toPixel(44 * scale);
            int centroHeight = view.toPixel(44 * scale);
            int centroX = (width - centroWidth) / 2;
            int centroY = view.toPixel(height * 0.22) + view.toPixel(64 * scale);
            g.setColor(new Color(7, 23, 47, 220));
            g.fillRoundRect(centroX, centroY, centroWidth, centroHeight, centroHeight, centroHeight);
            g.setColor(TrainingScreen.calloutColor);
            hud.drawCenteredText(g, centroFont, centroText, centroX, centroWidth,
                    UiPainter.centerTextY(g, centroFont, centroY, centroHeight));
            hud.recordHitbox("ia:jugada:" + m.playName, centroX, centroY, centroWidth, centroHeight);
            hud.animating = true;
        }

        // Training mode shows the training panel; other modes show a bottom hint that depends on
        // whether a human plays.
        if (mode == Mode.ENTRENAR) {
            drawTrainPanel(g, width, height, scale);
        } else {
            // Leyenda de la pantalla.
            Font hintFont = hud.getScaledFont(2, 13 * scale);
            String hint = humanPlayer != null
                    ? "Sos el 7 (la punta, en el rojo): tus seis compañeros y los siete rivales son la IA"
                    : "Una red neuronal maneja a los catorce: cada uno ve la cancha desde su lugar y decide para dónde correr y cuándo patear";
            int hintWidth = Math.min(width - view.toPixel(40 * scale),
                    hud.measureText(g, hintFont, hint) + view.toPixel(32 * scale));
            int hintHeight = view.toPixel(30 * scale);
            int hintX = (width - hintWidth) / 2;
            int hintY = height - hintHeight - view.toPixel(14 * scale);
            g.setColor(new Color(7, 23, 47, 200));
            g.fillRoundRect(hintX, hintY, hintWidth, hintHeight, hintHeight, hintHeight);
            g.setColor(TrainingScreen.labelColor);
            hud.drawCenteredText(g, hintFont, view.fitText(g, hintFont, hint, hintWidth - view.toPixel(24 * scale)),
                    hintX, hintWidth, UiPainter.centerTextY(g, hintFont, hintY, hintHeight));
        }
        return action;
    }

    void moveMode(int delta) {
        // Clamps to the two cards: moving left from 0 or right from 1 leaves the selection where
        // it is.
        selectedPos = Math.max(0, Math.min(OPPONENT_NAMES.length - 1, selectedPos + delta));
    }

    /**
     * Draws the carousel, handles dragging, the wheel, arrows and dots, and returns the action
     * from a card button or from pendingSelect.
     */
    TrainingScreen.Action drawSelector(Graphics2D g, int width, int height, double scale) {
        UiPainter hud = view.hud;
        TrainingScreen.Action action = TrainingScreen.Action.NADA;
        int count = OPPONENT_NAMES.length;
        // Card area starts at 23% of the height and stops 70 scaled pixels above the bottom, but
        // is never shorter than 300 scaled pixels.
        int clipY = view.toPixel(height * 0.23);
        int clipBottom = height - view.toPixel(70 * scale);
        int clipHeight = Math.max(view.toPixel(300 * scale), clipBottom - clipY);
        int cardWidth = Math.min(view.toPixel(420 * scale), (int) (clipHeight * 0.8));
        // Cards step 78% of a card width apart, so neighbours overlap the center card.
        double cardSpacing = cardWidth * 0.78;

        boolean hover = hud.hoverY >= clipY && hud.hoverY < clipY + clipHeight && hud.hoverX >= 0;
        // A press inside the card band starts a drag only when input is neither locked nor
        // blocked; the start position is captured once per press.
        if (hud.mousePressed && hover && !hud.inputLocked && !hud.inputBlocked) {
            if (!dragging) {
                dragging = true;
                dragMoved = false;
                dragStartPos = scrollPos;
            }
            int dragDelta = hud.mouseX - hud.hoverX;
            // Movement under 10 scaled pixels is still a click, so tapping a card or button does
            // not scroll the carousel.
            if (Math.abs(dragDelta) > view.toPixel(10 * scale)) {
                dragMoved = true;
            }
            if (dragMoved) {
                // Dragging one card spacing to the left advances one card; with two cards
                // scrollPos stays between -0.4 and 1.4.
                scrollPos = Math.max(-0.4, Math.min(count - 0.6, dragStartPos - dragDelta / cardSpacing));
            }
        } else if (dragging) {
            dragging = false;
            if (dragMoved) {
                selectedPos = (int) Math.max(0, Math.min(count - 1, Math.round(scrollPos)));
                hud.resetFrame();
            }
        }
        // Each wheel frame moves one card at most, whatever its size, and the wheel is consumed so
        // it is not applied again.
        if (hud.frameWheel != 0 && !dragging) {
            moveMode(hud.frameWheel > 0 ? 1 : -1);
            hud.frameWheel = 0;
        }
        if (!dragging) {
            // Eases 22% of the remaining distance per frame and snaps once within 0.002, so the
            // animation ends on an exact index.
            scrollPos = Math.abs(selectedPos - scrollPos) < 0.002 ? selectedPos
                    : scrollPos + (selectedPos - scrollPos) * 0.22;
        }
        if (dragging || Math.abs(selectedPos - scrollPos) > 0.001) {
            hud.animating = true;
        }

        view.hitArea = view.layoutBox(count, scrollPos, cardSpacing, cardWidth, clipHeight, width, clipY);

        // Se dibujan primero las cartas más lejanas.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        double pivot = scrollPos;
        Arrays.sort(order, (left, right) -> Double.compare(Math.abs(right - pivot), Math.abs(left - pivot)));
        for (int i : order) {
            double distance = i - pivot;
            // Cards shrink 13% per unit of distance, down to 67.5% at 2.5 and beyond; a neighbour
            // at distance 1 is drawn at 87%.
            double factor = 1 - Math.min(Math.abs(distance), 2.5) * 0.13;
            int cardW = view.toPixel(cardWidth * factor);
            int cardH = view.toPixel(clipHeight * factor);
            int cardX = view.toPixel(width / 2.0 + distance * cardSpacing - cardW / 2.0);
            int cardY = clipY + (clipHeight - cardH) / 2;
            // Only the card under selectedPos that is also within half a slot of the scroll
            // position is drawn as selected, so a card still sliding in shows as unselected.
            TrainingScreen.Action cardAction = drawCard(g, i, cardX, cardY, cardW, cardH,
                    scale * factor, i == (int) selectedPos && Math.abs(distance) < 0.5, Math.abs(distance));
            if (cardAction != TrainingScreen.Action.NADA) {
                action = cardAction;
            }
        }

        // Flechas de navegación.
        int arrowSize = view.toPixel(56 * scale);
        int arrowHeight = view.toPixel(56 * scale);
        int arrowY = clipY + (clipHeight - arrowHeight) / 2;
        int leftX = width / 2 - cardWidth / 2 - arrowSize / 2;
        // Arrows straddle the edges of the center card's full-size outline.
        int rightX = width / 2 + cardWidth / 2 - arrowSize / 2;
        Font arrowFont = hud.getScaledFont(4, 30 * scale);
        Color[] arrowColors = { new Color(12, 30, 66), new Color(28, 91, 214), new Color(18, 60, 150) };
        // Each arrow is drawn only when there is a card in its direction.
        if (selectedPos > 0) {
            if (hud.drawToggleButton(g, leftX, arrowY, arrowSize, arrowHeight, true, arrowColors, "entrenamiento:ia:izq")) {
                moveMode(-1);
            }
            g.setColor(TrainingScreen.textColor);
            hud.drawCenteredText(g, arrowFont, "‹", leftX, arrowSize, UiPainter.centerTextY(g, arrowFont, arrowY, arrowHeight) + hud.pressOffset);
        }
        if (selectedPos < count - 1) {
            if (hud.drawToggleButton(g, rightX, arrowY, arrowSize, arrowHeight, true, arrowColors, "entrenamiento:ia:der")) {
                moveMode(1);
            }
            g.setColor(TrainingScreen.textColor);
            hud.drawCenteredText(g, arrowFont, "›", rightX, arrowSize, UiPainter.centerTextY(g, arrowFont, arrowY, arrowHeight) + hud.pressOffset);
        }

        // Puntos de paginación.
        int dotSize = view.toPixel(9 * scale);
        int dotSpacing = view.toPixel(10 * scale);
        int dotsWidth = count * dotSize + (count - 1) * dotSpacing;
        int dotsX = (width - dotsWidth) / 2;
        int dotY = clipY + clipHeight + view.toPixel(14 * scale);
        for (int i = 0; i < count; i++) {
            int dotX = dotsX + i * (dotSize + dotSpacing);
            g.setColor(i == (int) selectedPos ? TrainingScreen.accentColor : new Color(255, 255, 255, 150));
            g.fillOval(dotX, dotY, dotSize, dotSize);
            // Dot hit areas are wider and three times taller than the dots, and need both press
            // and release inside them.
            if (hud.isClicked(dotX - dotSpacing / 2, dotY - dotSize, dotSize + dotSpacing, dotSize * 3)
                    && hud.isDragReleasedIn(dotX - dotSpacing / 2, dotY - dotSize, dotSize + dotSpacing, dotSize * 3)) {
                selectedPos = i;
            }
            hud.recordHitbox("entrenamiento:puntoia:" + i, dotX - dotSpacing / 2, dotY - dotSize,
                    dotSize + dotSpacing, dotSize * 3);
        }

        // A pending confirmation maps card 0 to watching and card 1 to training, and returns IA so
        // the caller can start the match.
        if (pendingSelect) {
            pendingSelect = false;
            modeIndex = (int) selectedPos;
            if (modeIndex == 0) {
                mode = Mode.MIRAR;
                action = TrainingScreen.Action.IA;
            } else {
                mode = Mode.ENTRENAR;
                action = TrainingScreen.Action.IA;
            }
        }
        return action;
    }

    /** Una IA que aprende en un hilo de fondo y se guarda en disco cada tantas generaciones. */
    static final class AiSession {
        /**
         * Save file path; null means the session never reads or writes a file.
         */
        final Path file;
        /**
         * Evolving population, replaced wholesale by reset tasks. Those tasks run on the trainer
         * thread while it lives, so generations and replacement do not overlap there.
         */
        private AiUtil.Factory population;
        private final long seed;
        /**
         * Fields below are written by the trainer thread and read by the drawing code, hence
         * volatile.
         */
        volatile Model net;
        volatile int generation;
        volatile long gamesPlayed;
        volatile long steps;
        volatile double gamesPerSecond;
        volatile boolean paused;
        volatile boolean running;
        volatile boolean busy;
        volatile String lastMessage;
        private volatile boolean stopRequested;
        /**
         * At most one task waits; a newer runTask call while the thread lives replaces an older
         * one that has not run yet.
         */
        private volatile Runnable pendingTask;
        /**
         * Snapshot of the population's history, guarded by this object's lock through syncState
         * and getHistory.
         */
        private final List<double[]> history = new ArrayList<>();
        private Thread thread;
        final int teamSize;
        final int maxThreads;
        /**
         * Saves every tenth generation, plus once when the loop stops.
         */
        int saveEvery = 10;

        AiSession(Path file, long seed) {
            this(file, seed, 7, 0, null);
        }

        /**
         * Source order: the saved file if it loads with a matching team size, else a copy of
         * startText's population with its history and best net added as a seed, else a fresh
         * population.
         */
        AiSession(Path file, long seed, int teamSize, int maxThreads, String startText) {
            this.file = file;
            this.seed = seed;
            this.teamSize = teamSize;
            this.maxThreads = maxThreads;
            AiUtil.Factory loaded = null;
            if (file != null) {
                try {
                    if (Files.exists(file)) {
                        loaded = AiUtil.Factory.fromText(null,
                                new String(Files.readAllBytes(file), StandardCharsets.UTF_8), seed);
                    }
                } catch (Exception e) {
                    loaded = null;
                }
            }
            // A saved population built for another team size is discarded, not adapted.
            if (loaded != null && loaded.teamSize != teamSize) {
                loaded = null;
            }
            // Sin archivo propio, arranca desde la IA embebida (si hay).
            if (loaded == null && startText != null) {
                AiUtil.Factory start;
                try {
                    start = AiUtil.Factory.fromText(null, startText, seed);
                } catch (Exception e) {
                    start = null;
                }
                if (start != null && start.teamSize == teamSize) {
                    // Fresh copy of the starting population with this session's seed, so sessions
                    // sharing startText do not share a Factory.
                    loaded = AiUtil.Factory.copyOf(null, start, seed);
                    loaded.history.addAll(start.history);
                    loaded.seeds.add(start.best.copy());
                }
            }
            if (loaded == null) {
                loaded = new AiUtil.Factory(null, seed, teamSize);
            }
            population = loaded;
            syncState();
        }

        /**
         * Publishes population state to the fields the UI reads; net is set from best.copy(), not
         * from the population's own best reference.
         */
        private synchronized void syncState() {
            net = population.best.copy();
            generation = population.generation;
            gamesPlayed = population.gamesPlayed;
            steps = population.steps;
            history.clear();
            history.addAll(population.history);
        }

        /**
         * Trainer thread body. Each pass runs any pending task, waits while paused, otherwise runs
         * one generation, measures its rate, publishes state and saves on schedule.
         */
        private void trainLoop() {
            // All processors but one, at least one, further capped by maxThreads when that is
            // positive: 8 processors and maxThreads 2 give 2.
            int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
            if (maxThreads > 0) {
                threads = Math.min(threads, maxThreads);
            }
            ExecutorService pool = AiUtil.newPool(threads);
            try {
                AiUtil.Factory.prepare(teamSize);
                while (!stopRequested) {
                    Runnable task = pendingTask;
                    if (task != null) {
                        // Cleared before running so a task posted while this one runs is kept for
                        // the next pass.
                        pendingTask = null;
                        task.run();
                        syncState();
                    }
                    if (paused) {
                        // Polls every 80 ms while paused, which also lets a pending task or a stop
                        // request be picked up.
                        Thread.sleep(80);
                        continue;
                    }
                    long start = System.nanoTime();
                    long gamesBefore = population.gamesPlayed;
                    // busy is true only while a generation runs and is cleared even if the
                    // generation throws.
                    busy = true;
                    try {
                        population.runGeneration(pool);
                    } finally {
                        busy = false;
                    }
                    double seconds = (System.nanoTime() - start) / 1e9;
                    // Games finished in this generation divided by its wall time; a zero duration
                    // reports 0 instead of dividing.
                    gamesPerSecond = seconds > 0 ? (population.gamesPlayed - gamesBefore) / seconds : 0;
                    syncState();
                    if (population.generation % saveEvery == 0) {
                        save();
                    }
                }
                // A task posted right before the stop still runs, so a reset is not lost when
                // training is stopped.
                Runnable task = pendingTask;
                if (task != null) {
                    pendingTask = null;
                    task.run();
                    syncState();
                }
                save();
            } catch (InterruptedException e) {
                save();
            } catch (Exception e) {
                // Other failures end training with a message for the panel and skip the final
                // save.
                lastMessage = "No se pudo seguir entrenando: " + e.getMessage();
            } finally {
                // Shuts down the pool and clears running on every exit path, so startTraining can
                // start a new thread later.
                pool.shutdownNow();
                running = false;
            }
        }

        /** Escribe a un temporal y lo reemplaza, para no dejar el archivo a medias. */
        private void save() {
            if (file == null) {
                return;
            }
            try {
                Files.createDirectories(file.getParent());
                // Writes the serialized population to a sibling ".tmp" file, then moves it over
                // the target with REPLACE_EXISTING.
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.write(temp, population.serialize().getBytes(StandardCharsets.UTF_8));
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                lastMessage = "No se pudo guardar tu IA: " + e.getMessage();
            }
        }

        synchronized List<double[]> getHistory() {
            // Returns a copy taken under the lock, so callers iterate without racing syncState.
            return new ArrayList<>(history);
        }

        /** Ganados, empatados y partidos jugados en las últimas generaciones. */
        double[] recentTotals(int count) {
            List<double[]> recent = getHistory();
            double won = 0;
            double tied = 0;
            double games = 0;
            // Uses at most the last count generations; an empty history returns three zeros.
            for (int i = Math.max(0, recent.size() - count); i < recent.size(); i++) {
                won += recent.get(i)[3];
                tied += recent.get(i)[4];
                games++;
            }
            // Third value is games, at four per generation: 10 generations give 40.
            return new double[] { won, tied, games * 4 };
        }

        synchronized void startTraining() {
            Thread current = thread;
            // A live thread only has its stop request cleared, so a stop asked for earlier is
            // cancelled and the same thread keeps training.
            if (current != null && current.isAlive()) {
                stopRequested = false;
                return;
            }
            stopRequested = false;
            running = true;
            // Daemon thread at minimum priority, so it does not keep the process alive and yields
            // to the game.
            thread = new Thread(this::trainLoop, "ia-que-aprende-entrenador");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        void requestStop() {
            stopRequested = true;
        }

        /** Si el hilo está vivo, la tarea corre entre generaciones; si no, corre ya. */
        void runTask(Runnable task) {
            // With a live thread the task waits for the next pass of trainLoop; otherwise it runs
            // on the caller's thread and the state is published at once.
            Thread current = thread;
            if (current != null && current.isAlive()) {
                pendingTask = task;
                return;
            }
            task.run();
            syncState();
        }

        void reset() {
            runTask(() -> {
                // New random population with this session's seed mixed with the current time,
                // saved immediately so the old file is overwritten.
                population = new AiUtil.Factory(null, seed ^ System.nanoTime(), teamSize);
                save();
            });
        }

        void resetToHome() {
            // Does nothing when the house AI is absent.
            if (loadNet() == null) {
                return;
            }
            AiUtil.Factory home = loadData();
            runTask(() -> {
                // Copies the house population with a new mixed seed, so later training diverges
                // from the house data, and saves it right away.
                population = AiUtil.Factory.copyOf(null, home, seed ^ System.nanoTime());
                save();
            });
        }
    }
}
