package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Dibuja un cuadro del partido con Java2D: el fondo y las líneas de la cancha, las paredes y las
 * redes, los discos, los jugadores y la pelota, con su cámara; encima, el marcador y la línea de
 * estado. Sirve tanto para un Match suelto (partido local, pruebas) como para el estado de una
 * sala (GameFrame), que además trae las camisetas.
 */
final class MatchRenderer {

    /** Medidas del encabezado (las bandas roja y azul con el reloj colgando). */
    private static final int BOARD_WIDTH = 508, BOARD_HEIGHT = 80;
    private static final Color HEADER_RED = new Color(0xC0182A), HEADER_BLUE = new Color(0x0A2F8C),
            BOARD_TEXT = new Color(0x0B1A33), SHADE = new Color(0, 0, 0, 150);
    /** Los encabezados de HaxBall Guaraní y de los torneos: 327 de ancho. */
    private static final int NARROW_BOARD_WIDTH = 327, GUARANI_HEIGHT = 78, TOURNAMENT_HEIGHT = 94;
    private static final Color GUARANI_BAR = new Color(0x16181D), GUARANI_RED = new Color(0xC8102E),
            GUARANI_BLUE = new Color(0x0038A8), TOURNAMENT_BAR = new Color(0x0B1E4E),
            TOURNAMENT_BLUE = new Color(0x1F5BE6), TOURNAMENT_GOLD = new Color(0xF5C542);

    /**
     * La cámara: -3 queda fija en focusX/focusY con la escala scale, -2 muestra la cancha entera
     * y cualquier otro valor (-1, la de siempre, o una guardada 0..7) sigue a la pelota, o al
     * jugador propio en las canchas que lo piden.
     */
    int cameraMode = -1;
    /** La cámara fija (modo -3): centro en unidades de la cancha y píxeles por unidad. */
    double focusX, focusY, scale = 1;
    /** Acercamiento de la cámara que sigue, el de la cámara elegida (lo pone cada cuadro). */
    double zoom = 1;
    /** Centro y escala con que se dibujó el último cuadro. */
    double cameraX, cameraY, cameraScale = 1;
    /** Id del jugador propio, -1 sin ninguno. */
    int localPlayer = -1;

    boolean showNames = true;
    /** Marcador y línea de estado encima de la cancha. */
    boolean showHud = true;
    /** El encabezado grande; apagado va el marcador simple en una línea. */
    boolean showHeader = true;
    /** Siglas de los equipos en el encabezado; null pone RED y BLUE. */
    String redTeamCode, blueTeamCode;
    /** Texto de la línea de abajo (cuadros por segundo, teclas...); null o vacío no se dibuja. */
    String statusLine;

    /** Fuentes y medidas de texto; sin él se usa la fuente del sistema. */
    UiPainter painter;
    /** La imagen de la cancha elegida, calzada sobre la del juego; sin imagen se dibuja el pasto. */
    PitchRenderer pitchRenderer = new PitchRenderer();
    /** Cómo va la imagen de la cancha: modeMirror la da vuelta de izquierda a derecha. */
    static final class FieldView {
        boolean modeMirror;
    }
    final FieldView field = new FieldView();
    /** La hinchada en las tribunas alrededor de la cancha. */
    final StadiumRenderer stadium = new StadiumRenderer();

    /**
     * Los píxeles donde termina el cuadro (el raster de la imagen que recibe el Graphics2D), para
     * los que pegan imágenes directo sobre ellos; null si no se conocen.
     */
    int[] pixels;
    int pixelWidth, pixelHeight;

    /** Los carteles de gol, tiempo, victoria y pausa, encima de la cancha; null sin carteles. */
    BannerOverlay bannerOverlay;
    /** El clima sobre la cancha (lluvia, nieve, niebla...); sin clima no dibuja nada. */
    final WeatherEffects climate = new WeatherEffects();
    /** Estilo del encabezado del torneo ("guarani", "nanduti", "torneo"); vacío o null, el de siempre. */
    String scoreboardStyle;
    /** Logo y escudos del torneo; null sin torneo. El logo va arriba del reloj, los escudos en las bandas. */
    java.awt.image.BufferedImage tournamentLogo, redShield, blueShield;
    /** Cuántas veces se armó la parte quieta del encabezado (otro estilo, logo, escudos o escala). */
    int headerCount;
    private List<Object> headerKey;
    private java.awt.image.BufferedImage headerImage;
    /** Lo que se dibuja encima de la cancha con la cámara puesta (las marcas del entrenamiento); null nada. */
    java.util.function.Consumer<Graphics2D> overlayPainter;
    /** Los avatares en los discos de los jugadores. */
    boolean showAvatars = true;
    /** Píxeles que quedan libres abajo y a la izquierda (el chat, los controles táctiles). */
    int bottomMargin, leftInset;
    /** Las redes de los arcos, que se inflan con la pelota. */
    final RopeSimulation ropes = new RopeSimulation();
    /** Los avisos de la sala (carteles de gol del torneo) encima de todo; null sin avisos. */
    MatchOverlay notificaciones;
    /** Ids de los jugadores que están escribiendo; con showIndicators llevan un globito. */
    java.util.Set<Integer> typingPlayers;
    boolean showIndicators = true;
    /** Las camisetas de la sala; apagado, cada equipo va con su color liso. */
    boolean showTeamColors = true;
    /** Liviano: sin tribunas, sin clima y sin redes. */
    boolean lightweight;
    /** Dibuja los discos adelantados entre dos pasos de la física; apagado, donde quedaron. */
    boolean smoothing = true;
    /** La pelota en 3D; null, o sin imagen, va el disco de siempre. */
    BallRenderer ballDrawer;

    /** Las imágenes de los emojis que los jugadores llevan de avatar, y cuántos se dibujaron. */
    EmojiStore emojis;
    int emojiCount;

    /** Los recursos bajados: el pasto, el hockey y el globito de escribir; sin ellos, las franjas. */
    HaxballAssets assets;
    // Lo que la ventana deja acá para otras partes del dibujo que esta clase todavía no hace
    // (banderas, caras, el circuito): se guarda y se lee, nada más.
    boolean hideFaces, hideBanner, forcePreview, scaledPass, paneActive;
    int[] outPixels;
    int outWidth, outHeight;
    /** Cuántas veces se armó la capa quieta de la cancha y en cuántos cuadros se pegó. */
    int capaCanchaArmada, capaCanchaPegada;
    /** Sin la capa: la cancha se dibuja entera en cada cuadro. */
    boolean plain = !LayerCache.layersEnabled;
    /** La cancha quieta, armada para una cancha y un tamaño; el origen de la cancha cae en (capaX, capaY). */
    private java.awt.image.BufferedImage capaCancha;
    private List<Object> capaClave;
    private int capaX, capaY;
    final long[] nsPiezas = new long[5];
    /** Los discos del circuito del entrenamiento: fijos, guardias y los que se ven. */
    java.util.BitSet primaryMask, secondaryMask, goalkeeperMask;

    /** Si el partido corre: sin pausa ni la cuenta que sale de ella (countdown). */
    static boolean isMatchActive(Match match) {
        return match != null && match.countdown == 0;
    }

    /** Ancho y alto del encabezado que dibuja renderBoard, según su estilo. */
    int boardWidth() { return "nanduti".equals(boardStyle()) ? BOARD_WIDTH : NARROW_BOARD_WIDTH; }

    int boardHeight() {
        String style = boardStyle();
        return "guarani".equals(style) ? GUARANI_HEIGHT : "torneo".equals(style) ? TOURNAMENT_HEIGHT : BOARD_HEIGHT;
    }

    /**
     * Dibuja el cuadro entero. alpha es la fracción del paso de física que ya pasó (0..1): cada
     * disco se dibuja adelantado por su velocidad en esa fracción; en pausa, donde quedó.
     */
    void render(Graphics2D g, int w, int h, Match match, double alpha) {
        stadium.match = match;
        drawScene(g, w, h, match.court, match.world.bodies, match.players, null, isMatchActive(match) ? alpha : 0);
        if (showHud) drawOverlay(g, w, h, match);
    }

    /** Lo mismo para el estado de una sala; entre partidos se ve la cancha sola. */
    void render(Graphics2D g, int w, int h, GameFrame state, double alpha) {
        stadium.match = state.match;
        if (state.match == null) {
            drawScene(g, w, h, state.stadium, state.stadium.discs, new ArrayList<>(), state.shirts, alpha);
            if (showHud) drawStatus(g, w, h);
            return;
        }
        drawScene(g, w, h, state.match.court, state.match.world.bodies, state.match.players, state.shirts,
                isMatchActive(state.match) ? alpha : 0);
        if (showHud) drawOverlay(g, w, h, state.match);
    }

    /** La capa de arriba, sin escalar: el marcador y la línea de estado. */
    void drawOverlay(Graphics2D g, int w, int h, GameFrame state) {
        if (state.match != null) drawOverlay(g, w, h, state.match);
        else drawStatus(g, w, h);
    }

    void drawOverlay(Graphics2D g, int w, int h, Match match) {
        if (showHeader) renderBoard(g, w, match, 0);
        else drawPlainBoard(g, w, match);
        if (notificaciones != null) notificaciones.drawOverlay(g, 0, 0, w, h, pixels, pixelWidth, pixelHeight);
        if (bannerOverlay != null) {
            AffineTransform saved = g.getTransform();
            g.translate(leftInset + (w - leftInset) / 2.0, (h - bottomMargin) / 2.0);
            bannerOverlay.render(g);
            g.setTransform(saved);
        }
        drawStatus(g, w, h);
    }

    /**
     * El encabezado, centrado en un ancho dado y desde y, con el estilo de scoreboardStyle. Su parte
     * quieta (fondos, logo y escudos) es una imagen que se arma de nuevo solo con otro estilo, otro
     * logo, otros escudos u otra escala; encima van las siglas, los goles de cada equipo en su lado y
     * el reloj. El de siempre: la banda roja a la izquierda, la azul a la derecha, los goles en el
     * centro blanco y el reloj en la pestaña que cuelga debajo. El de HaxBall Guaraní: una barra
     * oscura de 327 con el rojo y el azul junto al escudo HG, que asoma arriba, y la pestaña blanca
     * del reloj. El de los torneos: una barra azul oscura con el borde rojo y el azul, el reloj
     * dorado, el logo del torneo (o el de la Copa Ñandutí) arriba y la foto de cada club en su punta,
     * con la sigla a su lado.
     */
    void renderBoard(Graphics2D g, int width, Match match, int y) {
        String style = boardStyle();
        int bw = boardWidth(), x = (width - bw) / 2, cx = width / 2;
        AffineTransform t = g.getTransform();
        double s = t.getScaleX();
        List<Object> key = java.util.Arrays.asList(style, s, tournamentLogo, redShield, blueShield);
        if (!key.equals(headerKey)) {
            headerKey = key;
            headerCount++;
            headerImage = new java.awt.image.BufferedImage((int) Math.ceil(bw * s), (int) Math.ceil(boardHeight() * s),
                    java.awt.image.BufferedImage.TYPE_INT_ARGB);
            Graphics2D hg = headerImage.createGraphics();
            hg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            hg.scale(s, s);
            drawStillHeader(hg, style, bw);
            hg.dispose();
        }
        java.awt.geom.Point2D at = t.transform(new java.awt.geom.Point2D.Double(x, y), null);
        g.setTransform(AffineTransform.getTranslateInstance(Math.round(at.getX()), Math.round(at.getY())));
        g.drawImage(headerImage, 0, 0, null);
        g.setTransform(t);

        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        String red = redTeamCode != null ? redTeamCode : "RED", blue = blueTeamCode != null ? blueTeamCode : "BLUE";
        String redScore = String.valueOf(match.redScore), blueScore = String.valueOf(match.blueScore);
        if ("guarani".equals(style)) {
            g.setColor(Color.WHITE);
            drawCentered(g, font(2, 14), red, x + 37, y + 32);
            drawCentered(g, font(2, 14), blue, x + bw - 37, y + 32);
            drawCentered(g, font(2, 24), redScore, cx - 54, y + 32);
            drawCentered(g, font(2, 24), blueScore, cx + 54, y + 32);
            g.setColor(BOARD_TEXT);
            drawCentered(g, font(2, 15), clockText(match), cx, y + 63);
        } else if ("torneo".equals(style)) {
            g.setColor(Color.WHITE);
            drawCentered(g, font(2, 18), red, x + (redShield != null ? 66 : 40), y + 42);
            drawCentered(g, font(2, 18), blue, x + bw - (blueShield != null ? 66 : 40), y + 42);
            drawCentered(g, font(2, 26), redScore, cx - 36, y + 42);
            drawCentered(g, font(2, 26), blueScore, cx + 36, y + 42);
            g.setColor(TOURNAMENT_GOLD);
            drawCentered(g, font(2, 17), clockText(match), cx, y + 78);
        } else {
            int band = 56;
            g.setColor(Color.WHITE);
            drawCentered(g, font(2, 20), red, (x + cx - 90) / 2, y + band / 2);
            drawCentered(g, font(2, 20), blue, (cx + 90 + x + BOARD_WIDTH) / 2, y + band / 2);
            g.setColor(BOARD_TEXT);
            drawCentered(g, font(2, 30), redScore, cx - 54, y + band / 2);
            drawCentered(g, font(2, 30), "-", cx, y + band / 2);
            drawCentered(g, font(2, 30), blueScore, cx + 54, y + band / 2);
            drawCentered(g, font(2, 17), clockText(match), cx, y + band + (BOARD_HEIGHT - band) / 2);
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
    }

    /** "guarani", "torneo" o, cualquier otro, el de siempre ("nanduti"). */
    private String boardStyle() {
        return "guarani".equals(scoreboardStyle) || "torneo".equals(scoreboardStyle) ? scoreboardStyle : "nanduti";
    }

    /** La parte quieta del encabezado, desde 0, 0 y en un ancho bw. */
    private void drawStillHeader(Graphics2D g, String style, int bw) {
        double c = bw / 2.0;
        if ("guarani".equals(style)) {
            g.setColor(Color.WHITE);
            g.fill(new RoundRectangle2D.Double(c - 44, 40, 88, 36, 14, 14));
            g.setColor(GUARANI_BAR);
            g.fill(new Rectangle2D.Double(0, 14, bw, 36));
            g.setColor(GUARANI_RED);
            g.fill(new Rectangle2D.Double(c - 90, 14, 72, 36));
            g.setColor(GUARANI_BLUE);
            g.fill(new Rectangle2D.Double(c + 18, 14, 72, 36));
            // El escudo HG, blanco, asoma arriba de la barra.
            Path2D.Double shield = new Path2D.Double();
            shield.moveTo(c - 17, 0);
            shield.lineTo(c + 17, 0);
            shield.lineTo(c + 17, 26);
            shield.quadTo(c + 17, 38, c, 46);
            shield.quadTo(c - 17, 38, c - 17, 26);
            shield.closePath();
            g.setColor(Color.WHITE);
            g.fill(shield);
            g.setColor(BOARD_TEXT);
            drawCentered(g, font(2, 13), "HG", c, 20);
        } else if ("torneo".equals(style)) {
            g.setColor(TOURNAMENT_BAR);
            g.fill(new RoundRectangle2D.Double(c - 42, 50, 84, 42, 14, 14));
            g.fill(new Rectangle2D.Double(0, 22, bw, 40));
            g.setColor(HEADER_RED);
            g.fill(new Rectangle2D.Double(0, 22, 7, 40));
            g.setColor(TOURNAMENT_BLUE);
            g.fill(new Rectangle2D.Double(bw - 7, 22, 7, 40));
            if (redShield != null) g.drawImage(redShield, 10, 25, 30, 34, null);
            if (blueShield != null) g.drawImage(blueShield, bw - 40, 25, 30, 34, null);
            if (tournamentLogo != null) {
                double lw = 30.0 * tournamentLogo.getWidth() / tournamentLogo.getHeight();
                g.drawImage(tournamentLogo, (int) Math.round(c - lw / 2), 0, (int) Math.round(lw), 30, null);
            } else {
                // La Copa Ñandutí: la copa mitad roja y mitad azul, con el pie dorado.
                Shape clip = g.getClip();
                Ellipse2D.Double bowl = new Ellipse2D.Double(c - 12, -14, 24, 30);
                g.clip(new Rectangle2D.Double(c - 12, 0, 12, 16));
                g.setColor(HEADER_RED);
                g.fill(bowl);
                g.setClip(clip);
                g.clip(new Rectangle2D.Double(c, 0, 12, 16));
                g.setColor(TOURNAMENT_BLUE);
                g.fill(bowl);
                g.setClip(clip);
                g.setColor(TOURNAMENT_GOLD);
                g.fill(new Rectangle2D.Double(c - 2, 15, 4, 5));
                g.fill(new RoundRectangle2D.Double(c - 8, 19, 16, 4, 3, 3));
            }
        } else {
            int band = 56, cx = bw / 2;
            g.setColor(HEADER_RED);
            g.fillRect(0, 0, cx - 90, band);
            g.setColor(HEADER_BLUE);
            g.fillRect(cx + 90, 0, bw - cx - 90, band);
            g.setColor(Color.WHITE);
            g.fillRect(cx - 90, 0, 180, band);
            // La pestaña del reloj: solo las esquinas de abajo van redondeadas.
            g.fillRoundRect(cx - 50, band - 16, 100, BOARD_HEIGHT - band + 16, 16, 16);
            if (redShield != null) g.drawImage(redShield, 6, 6, band - 12, band - 12, null);
            if (blueShield != null) g.drawImage(blueShield, bw - band + 6, 6, band - 12, band - 12, null);
            if (tournamentLogo != null) g.drawImage(tournamentLogo, cx - 14, band + 4, 28, 28, null);
        }
    }

    /** El marcador simple: una línea arriba y al medio. */
    private void drawPlainBoard(Graphics2D g, int w, Match match) {
        Font f = font(2, 15);
        String text = (redTeamCode != null ? redTeamCode : "RED") + " " + match.redScore + " - " + match.blueScore + " "
                + (blueTeamCode != null ? blueTeamCode : "BLUE") + "   " + clockText(match);
        int tw = g.getFontMetrics(f).stringWidth(text) + 24;
        g.setColor(SHADE);
        g.fillRoundRect((w - tw) / 2, 6, tw, 28, 10, 10);
        g.setColor(Color.WHITE);
        drawCentered(g, f, text, w / 2, 20);
    }

    private void drawStatus(Graphics2D g, int w, int h) {
        String text = statusLine;
        if (text == null || text.isEmpty()) return;
        Font f = font(0, 12);
        FontMetrics fm = g.getFontMetrics(f);
        g.setColor(SHADE);
        g.fillRect(leftInset, h - bottomMargin - fm.getHeight() - 8, Math.min(w, fm.stringWidth(text) + 16), fm.getHeight() + 8);
        g.setColor(Color.WHITE);
        g.setFont(f);
        g.drawString(text, leftInset + 8, h - bottomMargin - 4 - fm.getDescent());
    }

    private static String clockText(Match match) {
        int seconds = (int) match.elapsedTime;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private Font font(int variant, double size) {
        return painter != null ? painter.getScaledFont(variant, size) : new Font(Font.SANS_SERIF, Font.BOLD, (int) size);
    }

    /** Texto centrado en un punto, a lo ancho y a lo alto. */
    private static void drawCentered(Graphics2D g, Font f, String text, double x, double y) {
        FontMetrics fm = g.getFontMetrics(f);
        g.setFont(f);
        g.drawString(text, (float) (x - fm.stringWidth(text) / 2.0), (float) (y + (fm.getAscent() - fm.getDescent()) / 2.0));
    }

    // ---- la cancha y los discos ------------------------------------------

    /** Ubica la cámara según el modo; deja el resultado en cameraX, cameraY y cameraScale. */
    private void placeCamera(int w, int h, Stadium s, Body target, double alpha) {
        if (cameraMode == -3) {
            cameraX = focusX;
            cameraY = focusY;
            cameraScale = scale;
            return;
        }
        if (cameraMode == -2) {
            cameraX = 0;
            cameraY = 0;
            cameraScale = Math.min(w / (2 * Math.max(s.width, 1)), h / (2 * Math.max(s.height, 1)));
            return;
        }
        // Las cámaras guardadas 1..7 acercan de ×1 a ×2,5 en pasos de 0,25; las demás van a ×1.
        zoom = cameraMode >= 1 && cameraMode <= 7 ? 1 + (cameraMode - 1) * 0.25 : 1;
        double sc = zoom;
        // La cancha puede limitar cuánto se ve a lo ancho.
        if (s.maxViewWidth > 0) sc = Math.max(sc, w / s.maxViewWidth);
        double tx = target == null ? 0 : target.x + target.vx * alpha;
        double ty = target == null ? 0 : target.y + target.vy * alpha;
        // Centro limitado al rectángulo de la cámara de la cancha (width × height son medias
        // medidas alrededor de 0); si la vista ya es más grande, queda en el medio.
        double halfW = w * .5 / sc, halfH = h * .5 / sc;
        cameraX = halfW >= s.width ? 0 : Math.max(-s.width + halfW, Math.min(s.width - halfW, tx));
        cameraY = halfH >= s.height ? 0 : Math.max(-s.height + halfH, Math.min(s.height - halfH, ty));
        cameraScale = sc;
    }

    private void drawScene(Graphics2D g, int w, int h, Stadium s, List<Body> bodies, List<Player> players,
                           StripedShirt[] shirts, double alpha) {
        Body ball = bodies.isEmpty() ? null : bodies.get(0);
        Body follow = ball;
        if (s.followPlayer) {
            for (Player p : players) if (p.id == localPlayer && p.body != null) follow = p.body;
        }
        if (!smoothing) alpha = 0;
        placeCamera(w, h, s, follow, alpha);
        long now = System.nanoTime();
        double dt = lastClimateNanos == 0 ? 0 : (now - lastClimateNanos) / 1e9;
        lastClimateNanos = now;

        g.setColor(new Color(s.bgColor));
        g.fillRect(0, 0, w, h);
        AffineTransform saved = g.getTransform();
        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(w / 2.0, h / 2.0);
        g.scale(cameraScale, cameraScale);
        g.translate(-cameraX, -cameraY);
        try {
            if (plain) drawPitch(g, s);
            else pastePitch(g, s);
            if (!lightweight) stadium.draw(g, s, saved.createTransformedShape(new Rectangle2D.Double(0, 0, w, h)).getBounds(), pixels, pixelWidth, pixelHeight);
            if (!lightweight) {
                ropes.update(s, bodies, 1, dt);
                ropes.drawRopes(g, -s.width, -s.height, s.width, s.height);
            }
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (Segment seg : s.segments) {
                if (!seg.vis) continue;
                g.setColor(new Color(seg.color));
                g.draw(segmentShape(seg));
            }
            // Discos de la cancha (palos y demás): todos menos la pelota y los de los jugadores.
            List<Body> own = new ArrayList<>();
            for (Player p : players) if (p.body != null) own.add(p.body);
            g.setStroke(new BasicStroke(2f));
            for (int i = 1; i < bodies.size(); i++) {
                Body d = bodies.get(i);
                if (own.contains(d) || d.color == 0xFFFFFFFF) continue;
                drawDisc(g, d, alpha, new Color(d.color), Color.BLACK);
            }
            for (Player p : players) {
                if (p.body != null) drawPlayer(g, p, shirts, alpha);
            }
            if (ball != null && ball.color != 0xFFFFFFFF) {
                if (ballDrawer != null && ballDrawer.canRender()) {
                    double bx = ball.x + ball.vx * alpha, by = ball.y + ball.vy * alpha;
                    ballDrawer.rollTo(bx, by, ball.radius);
                    ballDrawer.draw(g, bx, by, ball.radius, false);
                } else {
                    drawDisc(g, ball, alpha, new Color(ball.color), Color.BLACK);
                }
            }
            if (overlayPainter != null) overlayPainter.accept(g);
        } finally {
            g.setTransform(saved);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
        }
        if (!lightweight) climate.render(g, 0, 0, w, h, cameraX, cameraY, cameraScale, dt, pixels, pixelWidth, pixelHeight);
    }
    private long lastClimateNanos;

    /**
     * La cancha desde su capa: se arma una vez por cancha, tamaño y texturas, con la escala con
     * que se dibuja, y en cada cuadro se pega en su lugar.
     */
    private void pastePitch(Graphics2D g, Stadium s) {
        AffineTransform t = g.getTransform();
        PitchRenderer.RenderedPitch rp = pitchRenderer == null ? null : pitchRenderer.resolvePitch(s);
        HaxballAssets a = assets;
        // La capa abarca el fondo y la imagen de la cancha, con lugar para el grosor de las líneas.
        int hw = (int) Math.ceil((Math.max(s.bgWidth, rp == null ? 0 : rp.width / 2) + 4) * t.getScaleX());
        int hh = (int) Math.ceil((Math.max(s.bgHeight, rp == null ? 0 : rp.height / 2) + 4) * t.getScaleY());
        List<Object> clave = java.util.Arrays.asList(s, t.getScaleX(), t.getScaleY(), rp,
                a == null ? null : a.grass, a == null ? null : a.concrete, field.modeMirror);
        if (!clave.equals(capaClave)) {
            capaX = hw;
            capaY = hh;
            capaCancha = new java.awt.image.BufferedImage(Math.max(1, 2 * capaX), Math.max(1, 2 * capaY),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            Graphics2D cg = capaCancha.createGraphics();
            cg.setColor(new Color(s.bgColor));
            cg.fillRect(0, 0, capaCancha.getWidth(), capaCancha.getHeight());
            cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            cg.translate(capaX, capaY);
            cg.scale(t.getScaleX(), t.getScaleY());
            drawPitch(cg, s);
            cg.dispose();
            capaClave = clave;
            capaCanchaArmada++;
        }
        g.setTransform(new AffineTransform());
        g.drawImage(capaCancha, (int) Math.floor(t.getTranslateX()) - capaX, (int) Math.floor(t.getTranslateY()) - capaY, null);
        g.setTransform(t);
        capaCanchaPegada++;
    }

    /** El fondo: la imagen de la cancha si hay una calzada, si no el pasto con sus líneas. */
    private void drawPitch(Graphics2D g, Stadium s) {
        PitchRenderer.RenderedPitch rp = pitchRenderer == null ? null : pitchRenderer.resolvePitch(s);
        if (rp != null) {
            AffineTransform at = new AffineTransform();
            if (field.modeMirror) at.scale(-1, 1);
            at.translate(-rp.width / 2, -rp.height / 2);
            at.scale(rp.width / rp.pitchImage.getWidth(), rp.height / rp.pitchImage.getHeight());
            g.drawImage(rp.pitchImage, at, null);
            return;
        }
        if (s.bgType == 0) return;
        double bw = s.bgWidth, bh = s.bgHeight;
        java.awt.image.BufferedImage texture = assets == null ? null
                : s.bgType == 1 ? assets.grass : s.bgType == 2 ? assets.concrete : null;
        if (texture != null) {
            // La textura bajada, repetida en unidades de la cancha.
            g.setPaint(new java.awt.TexturePaint(texture, new Rectangle2D.Double(0, 0, texture.getWidth(), texture.getHeight())));
            g.fill(new Rectangle2D.Double(-bw, -bh, 2 * bw, 2 * bh));
        } else if (s.bgType == 1) {
            // Franjas de pasto, una más oscura cada dos, a lo ancho de la cancha.
            int c = s.bgColor;
            Color light = new Color(c);
            Color dark = new Color((c >> 16 & 255) * 9 / 10, (c >> 8 & 255) * 9 / 10, (c & 255) * 9 / 10);
            int stripes = 10;
            double sw = 2 * bw / stripes;
            for (int i = 0; i < stripes; i++) {
                g.setColor(i % 2 == 0 ? light : dark);
                g.fill(new Rectangle2D.Double(-bw + i * sw, -bh, sw, 2 * bh));
            }
        }
        g.setColor(new Color(0xC7E6BD));
        g.setStroke(new BasicStroke(3f));
        double r = s.cornerRadius;
        g.draw(new RoundRectangle2D.Double(-bw, -bh, 2 * bw, 2 * bh, 2 * r, 2 * r));
        g.draw(new Line2D.Double(0, -bh, 0, bh));
        double k = s.kickOffRadius;
        if (k > 0) g.draw(new Ellipse2D.Double(-k, -k, 2 * k, 2 * k));
    }

    /** Un segmento recto, o el arco que pasa por sus dos puntas con la curva que tiene. */
    private static Shape segmentShape(Segment seg) {
        if (Double.isInfinite(seg.cotHalf)) return new Line2D.Double(seg.start.x, seg.start.y, seg.end.x, seg.end.y);
        double a0 = Math.atan2(seg.start.y - seg.centerY, seg.start.x - seg.centerX);
        double a1 = Math.atan2(seg.end.y - seg.centerY, seg.end.x - seg.centerX);
        // El ángulo que abarca el arco sale de cotHalf = 1 / tan(ángulo / 2); el sentido es el que
        // lleva de una punta a la otra.
        double sweep = 2 * Math.atan2(1, seg.cotHalf);
        double plus = Math.abs(Math.IEEEremainder(a0 + sweep - a1, 2 * Math.PI));
        double minus = Math.abs(Math.IEEEremainder(a0 - sweep - a1, 2 * Math.PI));
        if (minus < plus) sweep = -sweep;
        Path2D.Double path = new Path2D.Double();
        int steps = Math.max(8, (int) (Math.abs(sweep) * 16));
        for (int i = 0; i <= steps; i++) {
            double a = a0 + sweep * i / steps;
            double x = seg.centerX + seg.length * Math.cos(a), y = seg.centerY + seg.length * Math.sin(a);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        return path;
    }

    private static void drawDisc(Graphics2D g, Body d, double alpha, Color fill, Color edge) {
        double x = d.x + d.vx * alpha, y = d.y + d.vy * alpha, r = d.radius;
        Ellipse2D.Double circle = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
        g.setColor(fill);
        g.fill(circle);
        g.setColor(edge);
        g.draw(circle);
    }

    /** El disco del jugador con las franjas de su camiseta, su avatar y su nombre. */
    private void drawPlayer(Graphics2D g, Player p, StripedShirt[] shirts, double alpha) {
        Body d = p.body;
        double x = d.x + d.vx * alpha, y = d.y + d.vy * alpha, r = d.radius;
        StripedShirt shirt = showTeamColors && shirts != null && p.team.id < shirts.length ? shirts[p.team.id] : null;
        int[] stripes = shirt != null && shirt.stripeColors.length > 0 ? shirt.stripeColors : new int[]{p.team.color};
        Ellipse2D.Double circle = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
        Shape clip = g.getClip();
        g.clip(circle);
        for (int i = 0; i < stripes.length; i++) {
            g.setColor(new Color(stripes[i]));
            g.fill(new Rectangle2D.Double(x - r + i * 2 * r / stripes.length, y - r, 2 * r / stripes.length + 0.5, 2 * r));
        }
        g.setClip(clip);
        // Borde blanco mientras tiene la patada apretada.
        g.setColor(p.kicking ? Color.WHITE : Color.BLACK);
        g.draw(circle);
        // Un emoji va con su imagen, si ya bajó; nunca como letra.
        int emoji = EmojiStore.decode(p.avatar);
        java.awt.image.BufferedImage face = emoji >= 0 && emojis != null ? emojis.getImage(emoji) : null;
        if (showAvatars && face != null) {
            g.drawImage(face, new AffineTransform(1.4 * r / face.getWidth(), 0, 0, 1.4 * r / face.getHeight(),
                    x - 0.7 * r, y - 0.7 * r), null);
            emojiCount++;
        } else if (showAvatars && emoji < 0 && p.avatar != null && !p.avatar.isEmpty()) {
            g.setColor(new Color(shirt != null ? shirt.baseColor : 0xFFFFFF));
            drawCentered(g, font(2, Math.max(1, r)), p.avatar, x, y);
        }
        if (showNames && p.name != null && !p.name.isEmpty()) {
            g.setColor(Color.WHITE);
            drawCentered(g, font(0, 10), p.name, x, y + r + 12);
        }
        // El globito de quien está escribiendo, arriba del disco.
        java.awt.image.BufferedImage typing = assets == null ? null : assets.typing;
        if (showIndicators && typingPlayers != null && typingPlayers.contains(p.id) && typing != null) {
            double k = 14.0 / typing.getHeight();
            g.drawImage(typing, new AffineTransform(k, 0, 0, k, x - typing.getWidth() * k / 2, y - r - 18), null);
        } else if (showIndicators && typingPlayers != null && typingPlayers.contains(p.id)) {
            g.setColor(Color.WHITE);
            g.fill(new RoundRectangle2D.Double(x - 9, y - r - 16, 18, 11, 6, 6));
            g.setColor(BOARD_TEXT);
            drawCentered(g, font(2, 9), "...", x, y - r - 11);
        }
    }
}
