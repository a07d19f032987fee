/*
 * Renders a futsal match into off-screen images without a window and checks the result pixel by
 * pixel, exiting with status 1 if any check fails. One Match and one MatchRenderer are reused
 * throughout. Each block changes one field on the renderer or the match (score, clock,
 * scoreboardStyle, acronyms, logo, crests), renders again and compares the new image with earlier
 * ones inside fixed boxes. It also reads r.buildCount to see how often the still part of the
 * header was rebuilt. The second half draws the TouchOverlay controls and drives its static touch
 * state through touchDown, touchMove and touchUp, with beginFrame and endFrame around every
 * overlay draw. The order matters, because later checks compare against earlier images and build
 * counts.
 */
package com.fenmenia.motor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * Holds only a private static method, so all state lives in locals and in TouchOverlay's static
 * touch state.
 */
public final class SinVentana {

    /**
     * {@code <png> [ancho alto]} (1600 × 738 si no los dan). Dibuja los encabezados y los controles
     * táctiles, los mide y, si se da un png, guarda las hojas.
     */
    private static void renderAndCheckScoreboard(String[] args) throws Exception {
        // When present, args[1] names the output PNG; args[0] is never read here.
        String png = args.length > 1 ? args[1] : null;
        // Width and height are read only when four or more arguments are given, so with exactly
        // three the third is ignored and the 1600 × 738 default is used.
        int W = args.length > 3 ? Integer.parseInt(args[2]) : 1600;
        int H = args.length > 3 ? Integer.parseInt(args[3]) : 738;

        UiPainter ui = new UiPainter();
        // Puts the pointer at negative coordinates, outside every image rendered here.
        ui.mouseX = -1; ui.mouseY = -1;

        Stadium st = Stadium.fromJson(Ventana.leerEstadio("nanduti-futsal-x3"));
        Match m = new Match();
        Player a = new Player("Vos", Team.ROJO), b = new Player("Rival", Team.AZUL);
        m.players.add(a); m.players.add(b);
        m.setup(st);
        // Forty ticks with constant inputs move both players before any image is taken; no more
        // ticks run, so the scene stays fixed for every render below.
        for (int i = 0; i < 40; i++) { a.applyInput(8); b.applyInput(5); m.tick(); }
        // A 3–3 score at 180 seconds is the baseline that the goal and clock checks below change
        // one field at a time.
        m.redGoals = 3; m.blueGoals = 3; m.elapsedTime = 180.0;

        MatchRenderer r = new MatchRenderer();
        r.assets = HaxballAssets.create();
        r.drawMode = -2;
        r.layerState.enabled = false;
        r.painter = ui;
        TouchOverlay ov = new TouchOverlay();
        // el táctil guarda su estado en estáticos: se limpia antes de medir
        TouchOverlay.resetTouch();
        TouchOverlay.beginFrame();
        TouchOverlay.endFrame();

        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The check further down expects r.buildCount to be exactly 1 after this render and the
        // layerCaching-off render that follows.
        r.render(g, W, H, m, 0.0);
        g.dispose();
        // La caja del encabezado mide 508 de ancho y va centrada arriba.
        int cx = W / 2;
        // With W = 1600 the box starts at tx = (1600 − 508) / 2 = 546, so the red band is sampled
        // at x 554 and the blue band at x 1046, both on row 30.
        int tx = (W - 508) / 2;
        int pillarColor  = img.getRGB(tx + 8, 30);        // banda roja
        int awayColor    = img.getRGB(tx + 500, 30);      // banda azul
        int clockColor   = img.getRGB(cx - 70, 16);
        int clockRight   = img.getRGB(cx - 40, 79);       // pestaña del reloj
        // The red band needs red above 130 with green below 40 and blue below 60; the blue band
        // needs red below 30, green below 100 and blue above 90.
        boolean pillarOk = (pillarColor >> 16 & 0xFF) > 130 && (pillarColor >> 8 & 0xFF) < 40
                         && (pillarColor & 0xFF) < 60;
        boolean awayOk   = (awayColor >> 16 & 0xFF) < 30 && (awayColor & 0xFF) > 90
                         && (awayColor >> 8 & 0xFF) < 100;
        boolean clockOk  = (clockColor & 0xFFFFFF) == 0xFFFFFF
                         && (clockRight & 0xFFFFFF) == 0xFFFFFF;
        // The checks are joined with & and &= rather than && so every logResult call runs, even
        // after an earlier one returns false.
        boolean ok = logResult(pillarOk && awayOk,
                "el encabezado va arriba y al medio: la banda roja a la izquierda ("
                + Integer.toHexString(pillarColor & 0xFFFFFF) + ") y la azul a la derecha ("
                + Integer.toHexString(awayColor & 0xFFFFFF) + ")")
            & logResult(clockOk, "el centro y la pestaña del reloj son blancos");
        // La misma escena con el encabezado apagado: lo que cambia tiene que quedar en su caja.
        BufferedImage seco = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // This render is done with layerCaching off; it is the baseline for the footprint check
        // below, for the Guaraní footprint and for the return of the HaxBall scoreboard.
        r.layerCaching = false;
        Graphics2D gs = seco.createGraphics();
        r.render(gs, W, H, m, 0.0);
        gs.dispose();
        // Restored before the next render, so the goal and clock renders go through caching again.
        r.layerCaching = true;
        int fuera = 0, adentro = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            // The header's own box widened by 2 pixels on each side: x from tx − 2 up to tx + 510,
            // rows 0 to 87.
            boolean placa = x >= tx - 2 && x < tx + 508 + 2 && y < 86 + 2;
            // apagado, ahí va el marcador de HaxBall
            boolean marcaDeSocorro = y < 42 && Math.abs(x - cx) < 330;
            // A difference inside the box counts as the header's own pixel; outside the box it is
            // tolerated only in the top 42 rows within 330 pixels of the centre.
            if (img.getRGB(x, y) != seco.getRGB(x, y)) {
                if (placa) adentro++;
                else if (!marcaDeSocorro) fuera++;
            }
        }
        // Besides nothing leaking out, more than 8000 changed pixels inside the box show that the
        // header really painted.
        boolean lugar = fuera == 0 && adentro > 8000;
        ok &= logResult(lugar, "no pinta nada fuera de su lugar (" + adentro + " puntos suyos, "
                + fuera + " de más)");
        int builds = r.buildCount;
        // A count of 1 means the first render built the still part and the layerCaching-off render
        // added no build.
        boolean noArma = builds == 1;
        ok &= logResult(noArma, "su parte quieta se armó una sola vez (" + builds + ")");

        // Un gol del rojo: cambia su número y nada más del encabezado.
        m.redGoals = 4;
        BufferedImage gol = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gg = gol.createGraphics();
        r.render(gg, W, H, m, 0.0);
        gg.dispose();
        // The box where the red score is expected; with W = 1600 it spans x 716 to 775 and rows 12
        // to 47.
        int BW = 60, BH = 36, bx = cx - 84, by = 12;
        int afuera = countDiffPixels(img, gol, bx, by, BW, BH);
        int ajeno = 0;
        // Every other pixel of the 508 × 86 header box must be identical to the 3–3 image.
        for (int y = 0; y < 86; y++) for (int x = tx; x < tx + 508; x++)
            if ((x < bx || x >= bx + BW || y < by || y >= by + BH)
                && img.getRGB(x, y) != gol.getRGB(x, y)) ajeno++;
        // More than 40 changed pixels in the score box and none anywhere else in the header.
        boolean numeroCorrio = afuera > 40 && ajeno == 0;
        ok &= logResult(numeroCorrio, "un gol del rojo cambia su número y nada más (" + afuera + " puntos en su lugar, " + ajeno + " en el resto)");

        // Un segundo más: cambia el reloj y nada más, sin volver a armar lo quieto.
        m.redGoals = 3; m.elapsedTime = 181.0;
        BufferedImage tic = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gt = tic.createGraphics();
        r.render(gt, W, H, m, 0.0);
        gt.dispose();
        // With W = 1600 the clock box spans x 756 to 843 and rows 58 to 81.
        int TW = 88, TH = 24, ltx = cx - 44, lty = 58;
        int clock = countDiffPixels(img, tic, ltx, lty, TW, TH);
        int ajenoReloj = 0;
        for (int y = 0; y < 86; y++) for (int x = tx; x < tx + 508; x++)
            if ((x < ltx || x >= ltx + TW || y < lty || y >= lty + TH)
                && img.getRGB(x, y) != tic.getRGB(x, y)) ajenoReloj++;
        // buildCount must still be 1, so a new clock value is drawn without rebuilding the still
        // part.
        ok &= logResult(clock > 20 && ajenoReloj == 0 && r.buildCount == 1,
                "un segundo más cambia el reloj y nada más, sin volver a armar lo quieto (" + clock
                + " puntos en el reloj, " + ajenoReloj + " afuera)");
        // The time goes back to 180 so that later images share the first image's clock.
        m.elapsedTime = 180.0;
        int sx = cx - 60;
        // With the header off, the red-band sample no longer has the red seen with it on, and the
        // pixel at cx − 60 on row 30 differs between the two images.
        ok &= logResult((seco.getRGB(tx + 8, 30) & 0xFFFFFF) != (pillarColor & 0xFFFFFF)
                && seco.getRGB(sx, 30) != img.getRGB(sx, 30),
                "apagado, vuelve el marcador de HaxBall");

        BufferedImage chica = new BufferedImage(420, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D gc = chica.createGraphics();
        r.render(gc, 420, 400, m, 0.0);
        gc.dispose();
        // Row 30 scaled by 408/508 gives (int) 24.09 = 24; the red side is read at x 12 and the
        // blue side at x 407 of the 420-wide frame.
        int cy = (int) (30 * 408.0 / 508.0);
        int izq = chica.getRGB(12, cy), der = chica.getRGB(407, cy);
        ok &= logResult((izq >> 16 & 0xFF) > 130 && (izq & 0xFF) < 60 && (der & 0xFF) > 90
                && (der >> 16 & 0xFF) < 30,
                "en 420 de ancho se achica y entra entero (rojo en una punta y azul en la otra)");

        // ── el encabezado de HaxBall Guaraní ──
        int buildsAntes = r.buildCount;
        r.scoreboardStyle = "guarani";
        BufferedImage guarani = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gu = guarani.createGraphics();
        r.render(gu, W, H, m, 0.0);
        gu.dispose();
        // The Guaraní header is 327 wide, so with W = 1600 it starts at gx = 636.
        int gx = (W - 327) / 2;
        // Sample points are rounded to the nearest pixel: dark bar at (gx + 14, 35), red at (gx +
        // 130, 18), blue at (gx + 199, 18) and clock tab at (gx + 128, 60).
        int barra = guarani.getRGB(gx + (int) Math.round(13.8), (int) Math.round(34.5));
        int rojo = guarani.getRGB(gx + (int) Math.round(129.95000000000002), (int) Math.round(18.400000000000002));
        int azul = guarani.getRGB(gx + (int) Math.round(198.95000000000002), (int) Math.round(18.400000000000002));
        int pestana = guarani.getRGB(gx + (int) Math.round(128.11), (int) Math.round(60.260000000000005));
        int escudo = 0;
        // The crest is counted as pure white pixels in rows 0 to 12 within 25 pixels of the
        // centre.
        for (int y = 0; y < (int) 13.57; y++) for (int x = cx - 25; x < cx + 25; x++)
            if ((guarani.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) escudo++;
        // Dark bar: all three channels below 40. Red: red above 120 and green below 40. Blue: blue
        // above 70 and red below 50.
        boolean coloresOk = (barra >> 16 & 0xFF) < 40 && (barra >> 8 & 0xFF) < 40 && (barra & 0xFF) < 40
                && (rojo >> 16 & 0xFF) > 120 && (rojo >> 8 & 0xFF) < 40
                && (azul & 0xFF) > 70 && (azul >> 16 & 0xFF) < 50;
        ok &= logResult(coloresOk,
                "el de HaxBall Guaraní: la barra oscura (" + Integer.toHexString(barra & 0xFFFFFF) + "), el rojo ("
                + Integer.toHexString(rojo & 0xFFFFFF) + ") y el azul (" + Integer.toHexString(azul & 0xFFFFFF)
                + ") junto al escudo");
        ok &= logResult((pestana & 0xFFFFFF) == 0xFFFFFF && escudo > 20,
                "la pestaña del reloj es blanca y el escudo HG asoma arriba de la barra (" + escudo
                + " puntos blancos)");
        int deMas = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            // The Guaraní footprint is x from gx − 2 to gx + 328 and rows 0 to 95. Outside it, and
            // outside the same top-centre tolerance, the image must match the header-off render.
            boolean suyo = x >= gx - 2 && x < gx + 329 && y < 96;
            boolean marcaDeSocorro = y < 42 && Math.abs(x - cx) < 330;
            if (!suyo && !marcaDeSocorro && guarani.getRGB(x, y) != seco.getRGB(x, y)) deMas++;
        }
        ok &= logResult(deMas == 0 && r.buildCount == buildsAntes + 1,
                "no pinta fuera de su lugar y se arma una vez (" + deMas + " de más)");
        // Saves a 367 × 104 crop that starts 20 pixels left of the header, named after the given
        // path with ".png" removed and "-guarani.png" appended.
        if (png != null)
            ImageIO.write(guarani.getSubimage(Math.max(0, gx - 20), 0, Math.min(W, 367), 104), "png",
                    new File(png.replace(".png", "") + "-guarani.png"));

        // ── el encabezado de los torneos ──
        int buildsGuarani = r.buildCount;
        r.scoreboardStyle = "torneo";
        r.redAcronym = "CDS"; r.blueAcronym = "GUA";
        // Renders a full W × H frame with whatever renderer fields are set at call time; the
        // lambda captures r, m, W and H, so later field changes show up in each call.
        Supplier<BufferedImage> renderAll = () -> {
            BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
            Graphics2D gi = im.createGraphics();
            r.render(gi, W, H, m, 0.0);
            gi.dispose();
            return im;
        };
        BufferedImage torneo = renderAll.get();
        // los puntos se dan en las medidas del dibujo, que va a 0.23
        double esc = 0.23;
        // Converts a point in drawing units to a pixel: (60, 100) lands at (gx + 14, 23), (12,
        // 145) at (gx + 3, 33) and (1408, 145) at (gx + 324, 33), just inside the 327-wide box.
        IntBinaryOperator at = (x, y) -> torneo.getRGB(gx + (int) Math.round(x * esc), (int) Math.round(y * esc));
        int fondo = at.applyAsInt(60, 100);
        int bordeRojo = at.applyAsInt(12, 145);
        int bordeAzul = at.applyAsInt(1408, 145);
        // The background must be dark blue: red below 25, green below 50 and blue between 30 and
        // 90. The left edge must be strongly red and the right edge strongly blue.
        boolean torneoOk = (fondo >> 16 & 0xFF) < 25 && (fondo >> 8 & 0xFF) < 50
                && (fondo & 0xFF) > 30 && (fondo & 0xFF) < 90
                && (bordeRojo >> 16 & 0xFF) > 150 && (bordeRojo & 0xFF) < 120
                && (bordeAzul & 0xFF) > 150 && (bordeAzul >> 16 & 0xFF) < 80;
        ok &= logResult(torneoOk,
                "el de los torneos: la barra azul oscura (" + Integer.toHexString(fondo & 0xFFFFFF)
                + ") con el borde rojo (" + Integer.toHexString(bordeRojo & 0xFFFFFF) + ") y azul ("
                + Integer.toHexString(bordeAzul & 0xFFFFFF) + ")");
        int dorado = 0, logo = 0;
        // Gold means red above 200, green above 130 and blue below 90, counted in rows 73 to 86
        // within 30 pixels of the centre.
        for (int y = (int) 73.60000000000001; y < (int) 87.4; y++) for (int x = cx - 30; x < cx + 30; x++) {
            int c = torneo.getRGB(x, y);
            if ((c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) > 130 && (c & 0xFF) < 90) dorado++;
        }
        for (int y = 0; y < (int) 11.5; y++) for (int x = cx - 25; x < cx + 25; x++) {
            int c = torneo.getRGB(x, y), rr = c >> 16 & 0xFF;
            // The logo count takes pixels in rows 0 to 10 that are either strongly red with little
            // blue or strongly blue with little red.
            if (rr > 180 && (c & 0xFF) < 120 || (c & 0xFF) > 180 && rr < 80) logo++;
        }
        ok &= logResult(dorado > 20 && logo > 10,
                "el reloj es dorado (" + dorado + " puntos) y el logo de la Copa Ñandutí asoma arriba (" + logo
                + " puntos rojos y azules)");
        int buildsTorneo = r.buildCount;
        r.redAcronym = "ABC";
        BufferedImage otraSigla = renderAll.get();
        int ladoRojo = 0, ladoAzul = 0;
        // Only rows 0 to 54 of the header box are compared, split at the centre column into the
        // red half and the blue half.
        int alto = (int) 55.2;
        for (int y = 0; y < alto; y++) for (int x = gx; x < gx + 327; x++)
            if (otraSigla.getRGB(x, y) != torneo.getRGB(x, y)) {
                if (x < cx) ladoRojo++;
                else ladoAzul++;
            }
        // Changing the red acronym must change only the left half and leave buildCount where it
        // was, so acronyms are drawn without rebuilding the cached image.
        ok &= logResult(ladoRojo > 50 && ladoAzul == 0 && r.buildCount == buildsTorneo,
                "cambiar la sigla de un lado cambia solo ese lado y no rearma la imagen (" + ladoRojo + " puntos)");
        r.redAcronym = null; r.blueAcronym = null;
        // Renders once without acronyms. The logo check expects a single build across this render
        // and the logo render, so dropping the acronyms must not rebuild.
        renderAll.get();
        // A fully opaque pure-red 40 × 52 image, so its pixels can be counted by exact colour.
        BufferedImage logoPropio = new BufferedImage(40, 52, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gl = logoPropio.createGraphics();
        gl.setColor(new Color(255, 0, 0));
        gl.fillRect(0, 0, 40, 52);
        gl.dispose();
        r.tournamentLogo = logoPropio;
        BufferedImage conLogo = renderAll.get();
        int rojos = 0;
        // Counts exact 0xFF0000 pixels in rows 0 to 12 within 20 pixels of the centre.
        for (int y = 0; y < (int) 13.8; y++) for (int x = cx - 20; x < cx + 20; x++)
            if ((conLogo.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) rojos++;
        // Also checks, with &, that switching to the tournament style added exactly one build over
        // the Guaraní count.
        ok &= logResult(rojos > 30 && r.buildCount == buildsTorneo + 1,
                "con el logo propio del torneo, va ese (" + rojos + " puntos) y se arma otra vez la imagen")
            & logResult(buildsTorneo == buildsGuarani + 1, "el de los torneos se arma una vez");
        // The same 367-wide crop as the Guaraní one, 102 rows high, saved with "-torneo.png".
        if (png != null)
            ImageIO.write(torneo.getSubimage(Math.max(0, gx - 20), 0, Math.min(W, 367), 102), "png",
                    new File(png.replace(".png", "") + "-torneo.png"));

        // ── la foto de cada club ──
        r.tournamentLogo = null;
        r.redAcronym = "CDS"; r.blueAcronym = "GUA";
        // The baseline with acronyms but no crests, compared again once the crests are removed.
        BufferedImage sinEscudos = renderAll.get();
        // Builds a 60 × 70 image filled with one colour; new Color(int) ignores the high byte, so
        // the fill is opaque.
        Function<Integer, BufferedImage> foto = color -> {
            BufferedImage im = new BufferedImage(60, 70, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gf = im.createGraphics();
            gf.setColor(new Color(color));
            gf.fillRect(0, 0, 60, 70);
            gf.dispose();
            return im;
        };
        int buildsSigla = r.buildCount;
        // Pure green and pure magenta are counted by exact value, so the check below tells which
        // side each crest landed on.
        r.redCrest = foto.apply(0x00FF00);
        r.blueCrest = foto.apply(0xFF00FF);
        BufferedImage conEscudos = renderAll.get();
        int verdeIzq = 0, verdeDer = 0, violetaIzq = 0, violetaDer = 0;
        for (int y = 0; y < alto; y++) for (int x = gx; x < gx + 327; x++) {
            int c = conEscudos.getRGB(x, y) & 0xFFFFFF;
            if (c == 0x00FF00) {
                if (x < cx) verdeIzq++;
                else verdeDer++;
            }
            if (c == 0xFF00FF) {
                if (x < cx) violetaIzq++;
                else violetaDer++;
            }
        }
        // Green only left of the centre and magenta only right of it, with more than 100 pixels
        // each, plus exactly one rebuild for the crests.
        ok &= logResult(verdeIzq > 100 && violetaDer > 100 && verdeDer == 0 && violetaIzq == 0
                && r.buildCount == buildsSigla + 1,
                "en la sala de Torneos, la foto de cada club en su punta (" + verdeIzq + " del rojo, " + violetaDer
                + " del azul) y se arma una vez");
        int blancos = 0;
        // Rows 23 to 45 and x from gx + 45 to gx + 89. Near-white pixels there show that the red
        // acronym sits beside its crest.
        for (int y = (int) 23.0; y < (int) 46.0; y++)
            for (int x = gx + (int) 45.080000000000005; x < gx + (int) 90.16000000000001; x++) {
                int c = conEscudos.getRGB(x, y);
                if ((c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) > 200 && (c & 0xFF) > 200) blancos++;
            }
        ok &= logResult(blancos > 30, "la sigla se corre al lado de la foto (" + blancos + " puntos blancos)");
        if (png != null)
            ImageIO.write(conEscudos.getSubimage(Math.max(0, gx - 20), 0, Math.min(W, 367), 102), "png",
                    new File(png.replace(".png", "") + "-torneo-escudos.png"));
        // Clearing both crests must bring the frame back to the crest-free baseline.
        r.redCrest = null; r.blueCrest = null;
        BufferedImage otraVez = renderAll.get();
        int distintos = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++)
            if (otraVez.getRGB(x, y) != sinEscudos.getRGB(x, y) && Math.abs(y - (int) 85.56) > 25) distintos++;
        ok &= logResult(distintos == 0,
                "sin los escudos (fuera de la sala de Torneos) queda como antes (" + distintos + " puntos distintos)");

        // ── el mando táctil: palo y X ──
        r.redAcronym = null; r.blueAcronym = null;
        // Back to the nanduti style with no acronyms before the touch controls are drawn.
        r.scoreboardStyle = "nanduti";
        BufferedImage hoja = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gh = hoja.createGraphics();
        r.render(gh, W, H, m, 0.0);
        // Before the overlay is drawn there is no control geometry, and a finger near where the
        // stick goes is refused.
        ok &= logResult(TouchOverlay.controlGeometry() == null && !TouchOverlay.touchDown(1, 168.0F, H - 175),
                "antes de dibujarlos no hay palo ni X: un dedo ahí no agarra nada");
        // Hit zones from earlier frames are cleared so that only this draw's zones are checked.
        ui.clearHitZones();
        TouchOverlay.beginFrame();
        ov.draw(gh, ui, W, H, true, false, true);
        TouchOverlay.endFrame();
        gh.dispose();
        // palo: x, y, radio; X: x, y, radio
        float[] fs = TouchOverlay.controlGeometry();
        double escala = TouchOverlay.scale(W, H);
        // Without geometry nothing below can be measured, so the run stops here with status 1.
        if (fs == null) {
            logResult(false, "dibujados con el palo, el palo y la X tienen que estar");
            System.out.println("MANDO: HAY ALGO MAL");
            System.exit(1);
            return;
        }
        // Expected stick centre (168·s, H − 175·s) with radius 98·s, and X centre x W − 167·s with
        // radius 134·s, where s is TouchOverlay.scale(W, H). Each must be within one pixel; the
        // X's y is not checked.
        boolean medidas = Math.abs(fs[0] - escala * 168.0) < 1.0 && Math.abs(fs[1] - (H - escala * 175.0)) < 1.0
                && Math.abs(fs[2] - escala * 98.0) < 1.0 && Math.abs(fs[3] - (W - escala * 167.0)) < 1.0
                && Math.abs(fs[5] - escala * 134.0) < 1.0;
        String donde = " (palo en " + Math.round(fs[0]) + ", " + Math.round(fs[1]) + " de radio " + Math.round(fs[2])
                + "; X en " + Math.round(fs[3]) + ", " + Math.round(fs[4]) + " de radio " + Math.round(fs[5]) + ")";
        ok &= logResult(medidas,
                "el palo queda abajo a la izquierda y la X abajo a la derecha, con las medidas del dibujo" + donde);
        String[] zonas = {"tactil:ajustes", "tactil:camara", "tactil:mas", "tactil:menos", "tactil:escudo",
                "tactil:chat", "tactil:palo", "tactil:patear", "tactil:emoji"};
        StringBuilder mal = new StringBuilder();
        boolean pisados = false;
        // Every zone missing from hitZones is listed by name.
        for (String z : zonas)
            if (!ui.hitZones.containsKey(z)) mal.append(' ').append(z);
        // The pairwise check runs only when all nine zones exist, since get would return null
        // otherwise. Rectangles are {x, y, width, height}, and the strict comparisons let zones
        // that only share an edge pass.
        for (int i = 0; mal.length() == 0 && i < zonas.length; i++)
            for (int j = i + 1; j < zonas.length; j++) {
                int[] p = ui.hitZones.get(zonas[i]), q = ui.hitZones.get(zonas[j]);
                if (p[0] < q[0] + q[2] && q[0] < p[0] + p[2] && p[1] < q[1] + q[3] && q[1] < p[1] + p[3]) {
                    pisados = true;
                    mal.append(' ').append(zonas[i]).append('\u00d7').append(zonas[j]);
                }
            }
        ok &= logResult(mal.length() == 0 && !pisados,
                "están los nueve (AJUSTES, cámara, +, \u2212, escudo, chat, palo, X y el de los emojis) y ninguno se pisa con otro"
                + (mal.length() > 0 ? " \u2014 " + mal : ""));
        int[] menos = ui.hitZones.get("tactil:menos");
        // The right edge of the minus button must lie left of tx, where the header starts.
        ok &= logResult(menos != null && menos[0] + menos[2] < tx,
                "la fila de arriba termina antes de donde empieza el encabezado ("
                + (menos == null ? "?" : String.valueOf(menos[0] + menos[2])) + " < " + tx + ")");
        // Samples 0.7 of the radius left of the stick centre to read its ring, and 0.7 of the
        // radius above the X centre to read its disc.
        int borde = hoja.getRGB(Math.round(fs[0] - fs[2] * 0.7F), Math.round(fs[1]));
        int pulgar = hoja.getRGB(Math.round(fs[0]), Math.round(fs[1]));
        int cruz = hoja.getRGB(Math.round(fs[3]), Math.round(fs[4]));
        int redondel = hoja.getRGB(Math.round(fs[3]), Math.round(fs[4] - fs[5] * 0.7F));
        ok &= logResult(esClaro(pulgar) && !esClaro(borde) && esClaro(cruz) && !esClaro(redondel),
                "el palo es oscuro con el pulgar blanco, y la X es blanca sobre su redondel oscuro");
        int[] chat = ui.hitZones.get("tactil:chat");
        float px = fs[0], py = fs[1], pr = fs[2], qx = fs[3], qy = fs[4];
        // dirección (x, y) y lo que tiene que mandar el palo corrido hacia ella
        int[][] direcciones = {{1, 0, 8}, {1, 1, 10}, {0, 1, 2}, {-1, 1, 6},
                {-1, 0, 4}, {-1, -1, 5}, {0, -1, 1}, {1, -1, 9}};
        StringBuilder malDir = new StringBuilder();
        // Finger 1 pressed on the stick centre must be accepted and send no bits.
        boolean agarra = TouchOverlay.touchDown(1, px, py);
        boolean quieto = TouchOverlay.inputBits() == 0;
        for (int[] d : direcciones) {
            double hypot = Math.hypot(d[0], d[1]);
            // The direction is normalised with hypot, so every move lands 0.8 of the radius from
            // the centre, diagonals included.
            TouchOverlay.touchMove(1, (float) (px + d[0] / hypot * pr * 0.8), (float) (py + d[1] / hypot * pr * 0.8));
            if (TouchOverlay.inputBits() != d[2])
                malDir.append(' ').append(d[0]).append(',').append(d[1]).append('\u2192').append(TouchOverlay.inputBits());
        }
        ok &= logResult(agarra && quieto && malDir.length() == 0,
                "el palo: apoyado al medio no manda nada, y corrido manda las ocho direcciones"
                + (malDir.length() > 0 ? " \u2014 mal:" + malDir : ""));
        // A move of 0.2 of the radius must stay inside the dead zone.
        TouchOverlay.touchMove(1, px + pr * 0.2F, py);
        boolean zonaMuerta = TouchOverlay.inputBits() == 0;
        // Four radii right and 0.3 of a radius up must still send only right, 8, with no up bit.
        TouchOverlay.touchMove(1, px + pr * 4.0F, py - pr * 0.3F);
        boolean lejos = TouchOverlay.inputBits() == 8;
        ok &= logResult(zonaMuerta && lejos,
                "apenas corrido no cuenta (la zona muerta), y con el dedo lejos del redondel sigue mandando para ese lado");
        // A second finger on the X adds the kick bit: 8 for right plus 16 gives 24.
        boolean patea = TouchOverlay.touchDown(2, qx, qy);
        boolean correPatea = TouchOverlay.inputBits() == 24;
        // A third finger beside the X, a fourth on the stick, and a move by finger 3, which is not
        // down, must all be refused.
        boolean noRoba = !TouchOverlay.touchDown(3, qx + 10.0F, qy) && !TouchOverlay.touchDown(4, px, py)
                && !TouchOverlay.touchMove(3, px, py);
        boolean igual = TouchOverlay.inputBits() == 24;
        ok &= logResult(patea && correPatea, "con otro dedo en la X se corre y se patea a la vez")
            & logResult(noRoba && igual, "un tercer dedo sobre un control que ya tiene el suyo no se lo roba ni cambia nada");
        // Releasing finger 1 drops the direction and leaves only the kick, 16.
        TouchOverlay.touchUp(1);
        boolean sigueX = TouchOverlay.inputBits() == 16;
        TouchOverlay.touchUp(2);
        // Releasing finger 2 a second time, or finger 7 that was never down, must return false.
        boolean nada = TouchOverlay.inputBits() == 0 && !TouchOverlay.touchUp(2) && !TouchOverlay.touchUp(7);
        // Finger 5 is refused at the chat button's centre, 6 pixels inside its bottom-right corner
        // and at the screen centre, and the bits stay 0.
        ok &= logResult(sigueX && nada,
                "levantar el dedo del palo no suelta la X, y al levantar el otro no queda nada apretado")
            & logResult(!TouchOverlay.touchDown(5, chat[0] + chat[2] / 2.0F, chat[1] + chat[3] / 2.0F)
                && !TouchOverlay.touchDown(5, chat[0] + chat[2] - 6, chat[1] + chat[3] - 6)
                && !TouchOverlay.touchDown(5, W / 2.0F, H / 2.0F) && TouchOverlay.inputBits() == 0,
                "un dedo en la cancha, o en el botón del chat, no agarra ni el palo ni la X");
        // mirando de afuera: se dibuja sin el mando con los dos controles apretados
        TouchOverlay.touchDown(1, px + pr * 0.8F, py);
        TouchOverlay.touchDown(2, qx, qy);
        Graphics2D gd = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).createGraphics();
        ui.clearHitZones();
        TouchOverlay.beginFrame();
        ov.draw(gd, ui, W, H, false, false, false);
        TouchOverlay.endFrame();
        gd.dispose();
        // After this draw the bits are 0, the geometry is gone and no touch is active. The
        // settings button is still a hit zone; the stick is not.
        ok &= logResult(TouchOverlay.inputBits() == 0 && TouchOverlay.controlGeometry() == null
                && !TouchOverlay.hasActiveTouch() && ui.hitZones.containsKey("tactil:ajustes")
                && !ui.hitZones.containsKey("tactil:palo"),
                "mirando de afuera van los botones y no el palo ni la X, y lo que se tenía apretado se suelta");
        // For the saved sheet the frame is drawn twice onto the same image: first with the
        // controls idle, then with finger 1 holding the stick 83·s right and 99·s up.
        if (png != null) {
            r.drawMode = -1;
            Graphics2D gp = hoja.createGraphics();
            r.render(gp, W, H, m, 0.0);
            ui.clearHitZones();
            TouchOverlay.beginFrame();
            ov.draw(gp, ui, W, H, true, false, false);
            TouchOverlay.endFrame();
            TouchOverlay.touchDown(1, px, py);
            float k = (float) escala;
            TouchOverlay.touchMove(1, px + k * 83.0F, py - k * 99.0F);
            r.render(gp, W, H, m, 0.0);
            ui.clearHitZones();
            TouchOverlay.beginFrame();
            ov.draw(gp, ui, W, H, true, false, true);
            TouchOverlay.endFrame();
            gp.dispose();
            // resetTouch clears the static touch state left pressed for the picture.
            TouchOverlay.resetTouch();
            ImageIO.write(hoja, "png", new File(png));
            System.out.println("hoja: " + png + " (" + W + " \u00d7 " + H + ")");
        }
        // The final verdict; a failure exits with status 1.
        System.out.println(ok ? "MANDO BIEN" : "MANDO: HAY ALGO MAL");
        if (!ok) {
            System.exit(1);
        }
    }

}
