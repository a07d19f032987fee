/*
 * Keeps 720x360 preview images in a map keyed by short strings: "c"+circuit, "tiros", "t"+mode,
 * "j"+routine id, "ia0" and "ia1:"+frame bucket. On a miss, a getter claims the key in pending and
 * submits its render to a single daemon thread, and returns null until that thread stores the
 * result. preload fills the same map on the caller's thread with the same keys and render methods,
 * so later getters return its images. Each render builds a training screen or bot match, advances
 * it some ticks, sets up a MatchRenderer camera and draws onto a new canvas; any exception yields
 * null.
 */
package com.fenmenia.motor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cached preview images for the menu options, each rendered with {@link MatchRenderer}.
 *
 * The getters return the cached image, or null on a miss; a miss queues the render on the
 * background {@code fotos-del-entreno} worker, which stores the finished image in a ConcurrentHashMap.
 */
final class ThumbnailCache {

    /**
     * Size of every canvas, the size passed to each render call, and the box renderPlay fits its
     * scale into.
     */
    static final int WIDTH = 720;
    static final int HEIGHT = 360;

    /**
     * Finished renders by key, written both by the worker thread and by preload's caller, hence a
     * concurrent map.
     */
    private static final Map<String, BufferedImage> images = new ConcurrentHashMap<>();
    /**
     * Keys whose render has been submitted; a key is removed only when submission is rejected, so
     * each key is queued at most once even if its render fails or returns null.
     */
    private static final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * One thread, so renders run one at a time in submission order; daemon, so a queued render
     * does not keep the JVM alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "fotos-del-entreno");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Like a Supplier, but render may throw checked exceptions, which the worker task catches.
     */
    private interface ImageSupplier { BufferedImage render() throws Exception; }

    private ThumbnailCache() {}

    /** Non-blocking getters: the rendered image if it is ready, otherwise null. */
    static BufferedImage circuitImage(int circuitIndex) {
        // Circuit 4 maps to key "c4", the same key preload uses for a stage numbered 4.
        return getOrLoad("c" + circuitIndex, () -> renderCircuit(circuitIndex));
    }

    static BufferedImage shotsImage() {
        return getOrLoad("tiros", ThumbnailCache::renderShots);
    }

    static BufferedImage shooterImage(int mode) {
        return getOrLoad("t" + mode, () -> renderShooter(mode));
    }

    static BufferedImage playImage(int index) {
        return getOrLoad("j" + index, () -> renderPlay(index));
    }

    static BufferedImage aiImage(int seed) {
        // Only seed 0 has an image; any other seed returns null and queues nothing.
        return seed == 0 ? getOrLoad("ia0", () -> renderAiMatch(AiController.loadNet(), 0)) : null;
    }

    static BufferedImage aiFrame(int seed, Model model, int frame) {
        if (seed == 0) {
            return aiImage(0);
        }
        // Frames are bucketed by 25, so frames 0..24 share "ia1:0" and frame 60 uses "ia1:2"; the
        // first request in a bucket decides the model and seed the image is rendered with.
        return getOrLoad("ia1:" + frame / 25, () -> renderAiMatch(model, frame));
    }

    /**
     * Still of a short headless bot match after 360 steps, framed around the ball;
     * a null model is replaced by a random one from the seed.
     */
    static BufferedImage renderAiMatch(Model model, int seed) {
        try {
            Stadium stadium = AiUtil.Factory.build();
            // A null model gets a random one seeded with seed + 5, so seed 0 uses Random(5).
            Model dna = model != null ? model : AiUtil.randomTrack(new Random(seed + 5));
            // Both sides play with the same model.
            AiUtil.BotMatch match = new AiUtil.BotMatch(stadium, dna, dna, seed + 31, null);
            match.running = false;
            for (int frame = 0; frame < 360; frame++) {
                match.step();
            }
            Body ball = match.game.getBall();
            BufferedImage image = newCanvas();
            Graphics2D g = image.createGraphics();
            applyHints(g);
            MatchRenderer cam = new MatchRenderer();
            cam.cameraMode = -3;
            // Focus is clamped to [-560, 560] by [-300, 300]; a ball at x = 700 gives focusX 560.
            cam.focusX = Math.max(-560, Math.min(560, ball.x));
            cam.focusY = Math.max(-300, Math.min(300, ball.y));
            cam.scale = 0.52;
            cam.localPlayer = -9;
            // Draws the same game state three times onto the same canvas with identical arguments.
            for (int i = 0; i < 3; i++) {
                cam.render(g, WIDTH, HEIGHT, match.game, 0);
            }
            g.dispose();
            return image;
        } catch (Exception failure) {
            return null;
        }
    }

    /** Renders every missing option image into the cache on the calling thread. */
    static void preload() {
        // computeIfAbsent skips keys already rendered, and a null render stores nothing; pending
        // is not touched, so a render already queued for the same key may later overwrite the
        // entry.
        for (Stage map : Stage.STAGES) {
            images.computeIfAbsent("c" + map.number, key -> renderCircuit(map.number));
        }
        images.computeIfAbsent("tiros", key -> renderShots());
        // Covers mode 0 too, stored under "t0" even though its render is the "tiros" image.
        for (int mode = 0; mode < TrainingScreen.modeNames.length; mode++) {
            // Copy of the loop counter so the lambda captures a fixed value.
            int m = mode;
            images.computeIfAbsent("t" + m, key -> renderShooter(m));
        }
        for (Routine routine : Routine.ALL) {
            images.computeIfAbsent("j" + routine.id, key -> renderPlay(routine.id));
        }
    }

    /** Frame of a shooting mode 30 ticks in; mode 0 reuses the shots image. */
    static BufferedImage renderShooter(int mode) {
        if (mode == 0) {
            return renderShots();
        }
        try {
            Stadium stadium = AiUtil.Scenario.fieldFor(3);
            // The seed 20 + mode makes each mode's preview repeatable.
            TrainingScreen screen = new TrainingScreen(null, null, 20 + mode);
            screen.kickKind = mode;
            screen.enterPhase(TrainingScreen.Mode.TIRADOR, stadium);
            for (int frame = 0; frame < 30; frame++) {
                screen.tick(0);
            }
            BufferedImage image = newCanvas();
            Graphics2D g = image.createGraphics();
            applyHints(g);
            MatchRenderer cam = new MatchRenderer();
            cam.cameraMode = -3;
            // The camera sits 235 units left of the shooter, horizontally level with y = 0.
            cam.focusX = screen.shooter.body.x - 235;
            cam.focusY = 0;
            cam.scale = 1.0;
            cam.localPlayer = screen.goalkeeper.id;
            for (int i = 0; i < 3; i++) {
                cam.render(g, WIDTH, HEIGHT, screen.match, 0);
            }
            g.dispose();
            return image;
        } catch (Exception failure) {
            return null;
        }
    }

    /** Frame of play routine #i, scaled to fit its starting positions and moves. */
    static BufferedImage renderPlay(int i) {
        try {
            Stadium stadium = AiUtil.Scenario.fieldFor(7);
            // The seed 40 + i makes each routine's preview repeatable.
            TrainingScreen screen = new TrainingScreen(null, null, 40 + i);
            screen.playIndex = i;
            screen.finalJugada = true;
            screen.enterPhase(TrainingScreen.Mode.JUGADA, stadium);
            Routine routine = Routine.forIndex(i);
            double minX = 1e9;
            // maxX stays fixed at 1208, so the horizontal span runs from the leftmost starting
            // disc to x = 1208.
            double maxX = 1208.0;
            double minY = 1e9;
            double maxY = -1e9;
            for (int disc = 1; disc < 7; disc++) { // bounds of the starting positions of discs 1..6
                minX = Math.min(minX, routine.positions[disc][0]);
                minY = Math.min(minY, routine.positions[disc][1]);
                maxY = Math.max(maxY, routine.positions[disc][1]);
            }
            for (Routine.Event action : routine.events) { // vertical bounds of every action except kind 2
                if (action.kind != 2) {
                    minY = Math.min(minY, action.y);
                    maxY = Math.max(maxY, action.y);
                }
            }
            // Guarantees at least the band -130..130 vertically, even for flat routines.
            minY = Math.min(minY, -130);
            maxY = Math.max(maxY, 130);
            BufferedImage image = newCanvas();
            Graphics2D g = image.createGraphics();
            applyHints(g);
            MatchRenderer cam = new MatchRenderer();
            cam.cameraMode = -3;
            // With minX 600 and the vertical band -130..130, focus is (944, 0) and scale is
            // min(720/808, 360/410) ≈ 0.878, the height limiting.
            cam.focusX = (minX + maxX) / 2.0 + 40;
            cam.focusY = (minY + maxY) / 2.0;
            cam.scale = Math.min(WIDTH / (maxX - minX + 200.0), HEIGHT / (maxY - minY + 150.0));
            cam.localPlayer = screen.goalkeeper.id;
            for (int i2 = 0; i2 < 3; i2++) {
                cam.render(g, WIDTH, HEIGHT, screen.match, 0);
            }
            g.dispose();
            return image;
        } catch (Exception failure) {
            return null;
        }
    }

    /** Cache hit, or queue the render on the worker and return null (nothing to draw yet). */
    private static BufferedImage getOrLoad(String key, ImageSupplier supplier) {
        BufferedImage image = images.get(key);
        // The && means a hit never touches pending, and add returning false stops a second
        // submission for a key already queued.
        if (image == null && pending.add(key)) {
            try {
                worker.execute(() -> {
                    try {
                        BufferedImage rendered = supplier.render();
                        // A null render leaves the map unchanged, and the key stays pending, so
                        // the getter keeps returning null.
                        if (rendered != null) {
                            images.put(key, rendered);
                        }
                    } catch (Throwable ignored) {
                        // a failed render leaves the option without an image
                    }
                });
            } catch (RuntimeException ignored) {
                pending.remove(key); // task rejected: allow a retry on the next call
            }
        }
        // Returns the value read before submitting, so a first miss returns null even if the
        // render finishes at once.
        return image;
    }

    /** An opaque RGB canvas of the thumbnail size. */
    private static BufferedImage newCanvas() {
        // No alpha channel; pixels start black until the renderer paints them.
        return new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Sets antialiasing and bilinear interpolation on each canvas before any render call.
     */
    private static void applyHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /** Frame of circuit #number as laid out when the phase starts. */
    static BufferedImage renderCircuit(int number) {
        try {
            Stage map = Stage.byNumber(number);
            // Round-tripping the stage through JSON gives this render its own Stadium instance.
            Stadium stadium = Stadium.fromJson(map.toJson());
            TrainingScreen screen = new TrainingScreen(null, null, 3L);
            screen.circuitIndex = number;
            screen.enterPhase(TrainingScreen.Mode.CIRCUITO, stadium);
            BufferedImage image = newCanvas();
            Graphics2D g = image.createGraphics();
            applyHints(g);
            MatchRenderer cam = new MatchRenderer();
            // Unlike the other renders, it sets no focus or scale; the stage's disc masks, the
            // screen's visibility mask and its scene painter decide what is drawn.
            cam.cameraMode = -2;
            cam.primaryMask = map.immovableDiscs;
            cam.secondaryMask = map.guardDiscs;
            cam.goalkeeperMask = screen.spriteVisibility;
            cam.overlayPainter = screen::paintScene;
            for (int i = 0; i < 3; i++) {
                cam.render(g, WIDTH, HEIGHT, screen.match, 0);
            }
            g.dispose();
            return image;
        } catch (Exception failure) {
            return null;
        }
    }

    /** Shooting drill 40 ticks in, framed between the ball and the shooter. */
    static BufferedImage renderShots() {
        try {
            Stadium stadium = AiUtil.Scenario.fieldFor(3);
            TrainingScreen screen = new TrainingScreen(null, null, 11L);
            screen.enterPhase(TrainingScreen.Mode.TIRADOR, stadium);
            for (int frame = 0; frame < 40; frame++) {
                screen.tick(0);
            }
            Body ball = screen.match.getBall();
            BufferedImage image = newCanvas();
            Graphics2D g = image.createGraphics();
            applyHints(g);
            MatchRenderer cam = new MatchRenderer();
            cam.cameraMode = -3;
            Body shooter = screen.shooter.body;
            // Horizontal focus sits two thirds of the way from ball to shooter: ball x 0 and
            // shooter x 300 give 200; vertically it is the midpoint.
            cam.focusX = (ball.x + 2 * shooter.x) / 3.0;
            cam.focusY = (ball.y + shooter.y) / 2.0;
            cam.scale = 1.45;
            cam.localPlayer = screen.goalkeeper.id;
            for (int i = 0; i < 3; i++) {
                cam.render(g, WIDTH, HEIGHT, screen.match, 0);
            }
            g.dispose();
            return image;
        } catch (Exception failure) {
            return null;
        }
    }
}
