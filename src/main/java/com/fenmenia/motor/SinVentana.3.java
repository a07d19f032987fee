/*
 * Checks the splash presentation without opening a window by rendering SplashRenderer at chosen
 * instants into images and counting pixels by colour: uncovered magenta, the logo's red, the
 * name's white and the bar's light blue. Each check goes through reportPresentation, and its
 * boolean is folded into one running result. Several renderers share a single UiPainter, and each
 * is built fresh where its state would otherwise carry over between checks. Timing figures are
 * printed at the end, and a contact sheet of sample frames is written when an output path is
 * given. The process exits with code 1 if any check failed.
 */
package com.fenmenia.motor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Controles que se corren sin abrir ninguna ventana: se pinta en imágenes
 * y se mide lo que quedó pintado.
 */
public final class SinVentana {

    /**
     * Controla la presentación ({@link SplashRenderer}): la pinta en distintos
     * instantes y mide cada imagen. Con un segundo argumento guarda además una
     * hoja con cuadros de muestra (y con {@code --cuadros}, cada cuadro en su PNG).
     * Imprime el resultado y sale con código 1 si algún control falló.
     */
    private static void runPresentation(String[] args) throws Exception {
        // --cuadros: además de la hoja, cada cuadro en su PNG.
        final boolean guardarCuadros = Arrays.asList(args).contains("--cuadros");
        // The flag is removed before the positional arguments are counted, so "--cuadros" can
        // appear anywhere without shifting the output path or the size.
        List<String> resto = new ArrayList<>(Arrays.asList(args));
        resto.remove("--cuadros");

        final String salida = resto.size() > 1 ? resto.get(1) : null;
        // Width and height are read only when both are present: with ["x", "out.png", "800",
        // "600"] the size is 800 × 600, but with just ["x", "out.png", "800"] it stays at 1280 ×
        // 720.
        final int ancho = resto.size() > 3 ? Integer.parseInt(resto.get(2)) : 1280;
        final int alto = resto.size() > 3 ? Integer.parseInt(resto.get(3)) : 720;

        final UiPainter pintor = new UiPainter();
        // Every check is combined with &=, which is not short-circuiting, so later checks still
        // run and print after an earlier one fails.
        boolean ok = true;

        // === "El escudo grande va adentro del programa" ==================
        BufferedImage logo = LobbyRecursos.cargarImagen("/img/logo.png");
        // The logo counts as present only if it loaded and is at least 400 pixels wide.
        final boolean llego = logo != null && logo.getWidth() >= 400;
        ok &= reportPresentation(llego, "el escudo grande va adentro del programa ("
            + (logo == null ? "NO ESTÁ" : logo.getWidth() + " × " + logo.getHeight()) + ")");

        // === "Arma una ventana con tu escudo y la sigue copiando" ========
        SplashRenderer splash = new SplashRenderer(pintor);

        // 1. En cada uno de estos instantes la presentación tapa toda la
        // ventana: no queda ni un punto del magenta de fondo.
        final double[] fotos = { 0.0, 0.2, 1.0, 2.0, 3.0, 5.0, 7.0, 7.25 };
        // One flag for all instants: a single uncovered pixel at any instant fails this check, but
        // every instant is still reported.
        boolean tapa = true;
        for (double t : fotos) {
            BufferedImage cuadro = renderScene(splash, ancho, alto, t, 1.0);
            int sinTapar = countColor(cuadro, 0xFF00FF);
            tapa &= reportPresentation(sinTapar == 0,
                "a los " + formatSeconds(t) + " tapa toda la ventana (sin tapar: "
                + sinTapar + " puntos)");
        }
        ok &= tapa;

        // La apertura, con DOS chequeos:
        // (a) el redondel abierto crece, y fuera de él la presentación no
        //     deja ver nada;
        // (b) la imagen a mitad de la apertura coincide con la ventana que
        //     se armó punto por punto, salvo en el filo del redondel.
        int prevSinTapar = 0;
        // The ring must grow strictly from one instant to the next. Because prevSinTapar starts at
        // 0, at least one pixel must already be uncovered at 7.50.
        boolean anilloCreciente = true;
        boolean filete = true;
        // Collects the uncovered share at each instant for the report line, joined with " · ".
        StringBuilder semilla = new StringBuilder();
        for (double t : new double[] { 7.50, 7.60, 7.70, 7.85, 7.98 }) {
            int[] px = getPixels2(renderScene(splash, ancho, alto, t, 1.0));
            double aparece = splash.radiusAt(t);
            int sinTapar = 0;
            int fugas = 0;
            for (int y = 0; y < splash.height; y++) {
                for (int x = 0; x < splash.width; x++) {
                    // The mask drops the top byte, so only RGB is compared against magenta.
                    if ((px[y * splash.width + x] & 0xFFFFFF) != 0xFF00FF) {
                        continue;
                    }
                    sinTapar++;
                    // ¿Queda fuera del redondel abierto? Con un punto y medio
                    // de margen para el filo.
                    if (Math.hypot(x + 0.5 - splash.centerX, y + 0.5 - splash.centerY)
                        > aparece + 1.5) {
                        fugas++;
                    }
                }
            }
            anilloCreciente &= sinTapar > prevSinTapar;
            filete &= fugas == 0;
            if (semilla.length() > 0) {
                semilla.append(" · ");
            }
            // Percentage of the window uncovered, rounded: for example, 92160 uncovered pixels at
            // 1280 × 720 (921600) gives 10 %.
            semilla.append(Math.round(100.0 * sinTapar / (splash.width * splash.height))).append(" %");
            prevSinTapar = sinTapar;
        }
        ok &= reportPresentation(anilloCreciente, "desde los " + formatSeconds(7.25)
            + " se abre cada vez más (" + semilla + " de la ventana)");
        ok &= reportPresentation(filete,
            "y se abre en redondo desde el escudo: fuera de ese redondel no deja ver nada");

        // (b) copiada a mano = recortada de un render: lo que compare
        //     distinto tiene que quedar en el filo del redondel (con
        //     tolerancia), nunca por adentro ni por afuera.
        int diffAdentro = 0;
        int diffAfuera = 0;
        for (double t : new double[] { 7.55, 7.70, 7.85 }) {
            BufferedImage cuadro = renderScene(splash, ancho, alto, t, 1.0);
            // This builds the same frame a second way: fill with magenta, then call renderFrame
            // with the image's own pixel array and size. The result is compared pixel by pixel
            // with the renderScene output.
            BufferedImage ventanaArmada = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
            Graphics2D base = ventanaArmada.createGraphics();
            base.setColor(new Color(0xFF00FF));
            base.fillRect(0, 0, ancho, alto);
            splash.renderFrame(base, ancho, alto, t, getPixels2(ventanaArmada), ancho, alto);
            base.dispose();
            int[] ar = getPixels2(cuadro);
            int[] br = getPixels2(ventanaArmada);
            double r = splash.radiusAt(t);
            for (int y = 0; y < alto; y++) {
                for (int x = 0; x < ancho; x++) {
                    int i = y * ancho + x;
                    if ((ar[i] & 0xFFFFFF) == (br[i] & 0xFFFFFF)) {
                        continue;
                    }
                    double d = Math.hypot(x + 0.5 - splash.centerX, y + 0.5 - splash.centerY);
                    // Differences are allowed only within a band around the ring edge whose
                    // half-width grows with scale: at scale 1.0 that is 5 + 2.5 = 7.5 pixels on
                    // either side of the radius.
                    if (Math.abs(d - r) <= splash.scale * 5.0 + 2.5) {
                        diffAdentro++;
                    } else {
                        diffAfuera++;
                    }
                }
            }
        }
        ok &= reportPresentation(diffAfuera == 0,
            "abrirse copiando a mano (la ventana) o recortando Java (una foto) da lo mismo: "
            + "distintos fuera del filo " + diffAfuera + " (en el filo, " + diffAdentro + ")");

        // 2. Y se APAGA: al final no queda ni un puntito de la presentación.
        int sinTapar = countColor(renderScene(splash, ancho, alto, 8.0, 1.0), 0xFF00FF);
        // At 8.0 s every pixel must still be magenta, meaning the presentation painted nothing at
        // all.
        ok &= reportPresentation(sinTapar == splash.width * splash.height,
            "a los " + formatSeconds(8.0) + " ya no queda nada suyo en la ventana");

        // === "El escudo queda quieto en su lugar y es lo último que se va" ==
        // Se mide: rojo sobre su centro, quieto punto por punto, y entero
        // hasta justo antes de apagarse.
        SplashRenderer escudo = new SplashRenderer(pintor);
        // resize is called directly so that logoSize, centerX and centerY hold values before they
        // are read to size the measuring square.
        escudo.resize(ancho, alto);
        // Half-side of the square around the logo centre: with logoSize 300 it is 120, giving a
        // 240 × 240 region.
        int rojo = (int) (escudo.logoSize * 0.4);
        // Un toque después de que empieza a latir: calculado, no cableado.
        double tFirma = SplashRenderer.getPulseTime() + 0.1;
        BufferedImage plantada = renderScene(escudo, ancho, alto, tFirma, 1.0);
        int cambio = 0;
        // The first comparison instant is 0.7 s after the reference frame. The reference is 0.1 s
        // after the pulse time that SplashRenderer reports.
        double t0 = tFirma + 0.7;
        for (double t : new double[] { t0, 4.5, 6.0, 7.2 }) {
            BufferedImage mas = renderScene(escudo, ancho, alto, t, 1.0);
            // Any pixel in the square that differs from the reference at any of the four instants
            // adds to the count, which must stay at zero.
            cambio += countDiffPixels2(plantada, mas, escudo.centerX - rojo, escudo.centerY - rojo, rojo * 2, rojo * 2);
        }
        int pintado = 0;
        int[] pp = getPixels2(plantada);
        for (int y = escudo.centerY - rojo; y < escudo.centerY + rojo; y++) {
            for (int x = escudo.centerX - rojo; x < escudo.centerX + rojo; x++) {
                int c = pp[y * escudo.width + x];
                // A pixel counts as the logo's red when R > 150, G < 90 and B < 90.
                if (((c >> 16) & 0xFF) > 150 && ((c >> 8) & 0xFF) < 90 && (c & 0xFF) < 90) {
                    pintado++;
                }
            }
        }
        // The red must fill more than a twentieth of rojo²: with rojo 120 that means more than 720
        // pixels.
        ok &= reportPresentation(pintado > rojo * rojo / 20,
            "el escudo está en su lugar a los " + formatSeconds(tFirma) + " (" + pintado + " puntos de su rojo)");
        ok &= reportPresentation(cambio == 0,
            "y SE QUEDA QUIETO: igual punto por punto a los " + formatSeconds(t0) + ", 4,5, 6 y 7,2 s (distintos: " + cambio + ")");

        // Justo antes del umbral el redondel ya se abre alrededor y el
        // escudo sigue entero; un rato después su centro ya es fondo.
        int face = (int) (escudo.logoSize * 0.2);
        // 5 ms before the renderer's threshold.
        double tCierra = escudo.getThreshold() - 0.005;
        BufferedImage cerrando = renderScene(escudo, ancho, alto, tCierra, 1.0);
        int shrink = countDiffPixels2(plantada, cerrando, escudo.centerX - face, escudo.centerY - face, face * 2, face * 2);
        int ringAhora = countColor(cerrando, 0xFF00FF);
        int[] pDespues = getPixels2(renderScene(escudo, ancho, alto, tCierra + 0.3, 1.0));
        // Three conditions together: the inner square (half-side 0.2 × logoSize) is unchanged,
        // some magenta already shows around it, and 0.3 s later the exact centre pixel is magenta.
        boolean seFue = shrink == 0 && ringAhora > 0
            && (pDespues[escudo.centerY * escudo.width + escudo.centerX] & 0xFFFFFF) == 0xFF00FF;
        ok &= reportPresentation(seFue, "y es lo último que se va: a los " + formatSeconds(tCierra)
            + " el redondel ya se abre alrededor (" + ringAhora + " puntos) y el escudo sigue entero (distintos: " + shrink
            + "); después se apaga");

        // 3. El NOMBRE abajo, blanco, terminó de escribirse y queda quieto.
        BufferedImage aparecido = renderScene(escudo, ancho, alto, escudo.getDuration() + 0.05, 1.0);
        BufferedImage despuesN = renderScene(escudo, ancho, alto, 6.0, 1.0);
        // The name band runs from 12 to 74 scaled units below the ring radius.
        int y1 = (int) (escudo.centerY + escudo.ringRadius + escudo.scale * 12.0);
        int y2 = (int) (escudo.centerY + escudo.ringRadius + escudo.scale * 28.0 + escudo.scale * 46.0);
        // The band is 360 scaled units wide, centred on centerX.
        int x1 = (int) (escudo.scale * 360);
        int blanco = 0;
        int[] pn = getPixels2(aparecido);
        for (int y = y1; y < y2; y++) {
            for (int x = escudo.centerX - x1 / 2; x < escudo.centerX + x1 / 2; x++) {
                int c = pn[y * escudo.width + x];
                // Near-white means all three channels are above 235.
                if ((c & 0xFF) > 235 && ((c >> 8) & 0xFF) > 235 && ((c >> 16) & 0xFF) > 235) {
                    blanco++;
                }
            }
        }
        int quieto = countDiffPixels2(aparecido, despuesN, escudo.centerX - x1 / 2, y1, x1, y2 - y1);
        // The name must have more than 400 white pixels just after the duration and must be
        // identical at 6.0 s.
        ok &= reportPresentation(blanco > 400 && quieto == 0, "el nombre termina de escribirse (" + blanco + " puntos) y queda quieto (distintos después: " + quieto + ")");

        // === "La barra nunca retrocede y las frases pasan todas" =========
        boolean monotona = true;
        double anterior = 0;
        List<Integer> frasePase = new ArrayList<>();
        // The slightly raised bound keeps the last sample near 8.0 s, even if repeated addition of
        // 0.005 overshoots by a hair. About 1600 instants are sampled.
        for (double t = 0; t <= 8.000000001; t += 0.005) {
            double p = SplashRenderer.stageProgress(t);
            // The 1e-12 slack allows rounding noise, so only a real decrease fails. The value must
            // also stay within [0, 1].
            monotona &= p >= anterior - 1e-12 && p >= 0 && p <= 1;
            int f = SplashRenderer.stageIndex(t);
            // A stage index is recorded only when it differs from the last one recorded. The
            // comparison unboxes to int, so it is by value.
            if (frasePase.isEmpty() || frasePase.get(frasePase.size() - 1) != f) {
                frasePase.add(f);
            }
            anterior = p;
        }
        // Exact equality is required: progress is 0.0 at 0.3 s and 1.0 at 7.25 s.
        ok &= reportPresentation(monotona
            && SplashRenderer.stageProgress(0.3) == 0.0
            && SplashRenderer.stageProgress(7.25) == 1.0,
            "la barra arranca en 0, no retrocede nunca y llega a 100 antes de abrirse");

        // The stages pass in order with none skipped or repeated only if the recorded sequence is
        // exactly 0, 1, …, n−1.
        boolean pasan = frasePase.size() == SplashRenderer.LOADING_MESSAGES.length;
        for (int i = 0; i < frasePase.size(); i++) {
            pasan &= frasePase.get(i) == i;
        }
        ok &= reportPresentation(pasan,
            "las " + SplashRenderer.LOADING_MESSAGES.length + " frases pasan todas, en orden");

        // La barra se ve llenarse: en la fila del medio de su renglón los
        // puntos celestes crecen de un instante al siguiente.
        int enCelete = -1;
        boolean crece = true;
        StringBuilder lecturas = new StringBuilder();
        for (double t : new double[] { 1.5, 3.0, 4.5, 6.0, 7.1 }) {
            BufferedImage cuadro = renderScene(escudo, ancho, alto, t, 1.0);
            int[] pcu = getPixels2(cuadro);
            int filaMedia = (int) (escudo.barTop + escudo.barHeight / 2.0);
            int contada = 0;
            for (int x = (int) escudo.barLeft; x < escudo.barLeft + escudo.barWidth; x++) {
                int c = pcu[filaMedia * escudo.width + x];
                // Light blue means B > 200, G > 140 and R < 190, checked along the bar's middle
                // row.
                if ((c & 0xFF) > 200 && ((c >> 8) & 0xFF) > 140 && ((c >> 16) & 0xFF) < 190) {
                    contada++;
                }
            }
            crece &= contada > enCelete;
            enCelete = contada;
            if (lecturas.length() > 0) {
                lecturas.append(" · ");
            }
            lecturas.append(contada);
        }
        ok &= reportPresentation(crece, "y se la ve llenarse (puntos celestes en su renglón: " + lecturas + ")");

        // === "Un mismo tiempo, una misma imagen; y al volver para atrás ==
        // === arranca de nuevo" ===========================================
        // Llegar al mismo instante de a poco o de un salto tiene que dar la
        // misma imagen.
        SplashRenderer det = new SplashRenderer(pintor);
        // This advances one renderer in 1/60 s steps up to 5 s, so any state it keeps builds up
        // before the comparison with fresh renderers.
        for (double t = 0; t < 5.0; t += 1.0 / 60.0) {
            renderScene(det, ancho, alto, t, 1.0);
        }
        boolean concluye = true;
        for (double t : new double[] { 5.0, 7.2 }) {
            BufferedImage deRuta = renderScene(det, ancho, alto, t, 1.0);
            SplashRenderer directo = new SplashRenderer(pintor);
            int difs = countDiffPixels2(deRuta, renderScene(directo, ancho, alto, t, 1.0), 0, 0, ancho, alto);
            concluye &= reportPresentation(difs == 0, "llegar a los " + formatSeconds(t)
                + " de a poco o de un salto da la misma imagen (distintos: " + difs + ")");
        }
        // Going back to 1.0 s must match a fresh renderer and must add exactly one to frameCount.
        int cuadrosAntes = det.frameCount;
        int difsAtras = countDiffPixels2(renderScene(det, ancho, alto, 1.0, 1.0),
            renderScene(new SplashRenderer(pintor), ancho, alto, 1.0, 1.0), 0, 0, ancho, alto);
        boolean volvio = difsAtras == 0 && det.frameCount == cuadrosAntes + 1;
        concluye &= reportPresentation(volvio,
            "si el tiempo vuelve para atrás arranca de nuevo (distintos: " + difsAtras + ")");
        ok &= concluye;

        // === "Con la pantalla al 125 % se arma en sus píxeles de verdad" ==
        SplashRenderer alta = new SplashRenderer(pintor);
        BufferedImage altaCuadro = renderScene(alta, ancho, alto, 4.0, 1.25);
        // At 125 % the renderer's own size must be the rounded-up scaled size: 1280 × 720 becomes
        // 1600 × 900. No magenta may remain.
        boolean armadoAlto = alta.width == (int) Math.ceil(ancho * 1.25)
            && alta.height == (int) Math.ceil(alto * 1.25)
            && countColor(altaCuadro, 0xFF00FF) == 0;
        ok &= reportPresentation(armadoAlto, "con la pantalla al 125 % se arma en los píxeles de verdad ("
            + alta.width + " × " + alta.height + ") y tapa todo");

        // === "¿Cuánto cuesta?" — la medición ==============================
        // a) lo que se arma una sola vez, antes del primer cuadro
        // b) y lo que corre por cuadro, en dos pasadas
        final int anchoGrande = 1920;
        final int altoGrande = 1080;
        SplashRenderer midiendo = new SplashRenderer(pintor);
        // Only resize is timed here. It is reported as the one-off setup cost.
        long t0n = System.nanoTime();
        midiendo.resize(anchoGrande, altoGrande);
        double ms = (System.nanoTime() - t0n) / 1e6;
        BufferedImage cuadroMedido = new BufferedImage(anchoGrande, altoGrande, BufferedImage.TYPE_INT_RGB);
        // Pass 0 includes first-time costs; pass 1 repeats the same instants on the same renderer
        // and image.
        for (int pasada = 0; pasada < 2; pasada++) {
            List<double[]> muestras = new ArrayList<>();
            Graphics2D g2 = cuadroMedido.createGraphics();
            int[] pm = getPixels2(cuadroMedido);
            // 1320 samples over 8 s, about 6.06 ms apart. Each sample records its instant and its
            // render time.
            for (double t = 0; t < 8.0; t += 8.0 / 1320) {
                long a = System.nanoTime();
                midiendo.renderFrame(g2, anchoGrande, altoGrande, t, pm, anchoGrande, altoGrande);
                double cms = (System.nanoTime() - a) / 1e6;
                muestras.add(new double[] { t, cms });
            }
            g2.dispose();
            System.out.println("CUESTA (1920 × 1080, "
                + (pasada == 0 ? "la primera vez, como al abrir" : "ya en caliente") + "): "
                + formatPercentiles(muestras, 0.0, 8.0)
                + " · tejiendo: " + formatPercentiles(muestras, 0.3, 2.8)
                + " · después: " + formatPercentiles(muestras, 3.7, 7.25)
                + " · abriéndose: " + formatPercentiles(muestras, 7.25, 8.0));
        }
        // Locale.ROOT keeps the output format independent of the default locale.
        System.out.println(String.format(Locale.ROOT,
            "ARMARLA lleva %.0f ms (una vez, antes del primer cuadro)", ms));

        // === La hoja: cuadros de muestra a lo largo de la presentación ===
        if (salida != null) {
            final double[] frames = { 0.25, 0.7, 1.2, 1.7, 2.0, 2.3, 2.7, 3.0, 3.5, 4.3, 5.3, 6.3, 7.0, 7.45, 7.6, 7.8 };
            final int cols = 4;
            final int frameW = ancho / 2;
            final int frameH = alto / 2;
            // Rows are rounded up: with 16 frames and 4 columns, (16 + 3) / 4 = 4 rows.
            final int rows = (frames.length + cols - 1) / cols;
            BufferedImage sheet = new BufferedImage(cols * frameW, rows * frameH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = sheet.createGraphics();
            UiPainter.setAntialiasing(g);
            // One renderer is reused for all sample frames, which go forward in time.
            SplashRenderer sprite = new SplashRenderer(pintor);
            // Raíz sin extensión: "aver.png" produce aver-01.png…aver-16.png.
            final String raiz = salida.toLowerCase().endsWith(".png") ? salida.substring(0, salida.length() - 4) : salida;
            for (int i = 0; i < frames.length; i++) {
                // Cada cuadro se pinta sobre un fondo que hace de programa.
                BufferedImage suelto = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
                Graphics2D q = suelto.createGraphics();
                UiPainter.setAntialiasing(q);
                // Each frame gets a solid background and a placeholder text, so the splash is seen
                // over something other than magenta.
                q.setColor(new Color(0x16264A));
                q.fillRect(0, 0, ancho, alto);
                q.setColor(new Color(0x8FA3CC));
                q.setFont(pintor.getScaledFont(2, 26.0));
                q.drawString("(acá se ve el programa)", ancho / 2 - 150, alto / 2);
                sprite.render(q, ancho, alto, frames[i]);
                q.dispose();

                if (guardarCuadros) {
                    ImageIO.write(suelto, "png",
                        new File(String.format("%s-%02d.png", raiz, i + 1)));
                }
                // The position in the sheet comes from the index: i = 5 gives column 1 and row 1,
                // so (frameW, frameH).
                int px = (i % cols) * frameW;
                int py = (i / cols) * frameH;
                // Each frame is scaled to half width and height before it is placed, and then
                // labelled with its instant.
                g.drawImage(ImageScaler.resize(suelto, frameW, frameH), px, py, null);
                g.setColor(new Color(255, 255, 255, 200));
                g.setFont(pintor.getScaledFont(2, 13.0));
                g.drawString(formatSeconds(frames[i]), px + 8, py + 18);
            }
            g.dispose();
            ImageIO.write(sheet, "png", new File(salida));
            System.out.println("hoja: " + salida);
        }

        System.out.println(ok ? "PRESENTACION BIEN" : "PRESENTACION CON FALLAS");
        // A nonzero exit code lets a calling script detect that a check failed.
        if (!ok) {
            System.exit(1);
        }
    }

}
