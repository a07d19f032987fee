/*
 * Runs windowless self-checks of the weather effects, printing one line per check and ending with
 * exit status 1 if any check failed. For each weather id it renders into an off-screen image until
 * the catalog reports ready. It then counts painted pixels inside and outside the game rectangle,
 * compares successive frames for motion and for stillness while grayscale is set, and repeats the
 * coverage test with the last renderFrame argument false. Later blocks check drawing at 125 %
 * scale, the static palette tint, reduced rain, the storm flash and its callback, 1080p frame cost
 * against a full-screen blend, and the generated noise loops. Every check gets its own new
 * WeatherCatalog, and results are folded into one shared allOk flag.
 */
package com.fenmenia.motor;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Holds only static helpers; nothing here needs an instance.
 */
public final class SinVentana {

	/** Prueba los climas sin ventana; si {@code outPath} no es null, deja además una hoja con un cuadro de cada clima. */
	private static void runClimaCheck(String outPath) throws Exception {
		// Results are combined with &=, so a failed check does not stop the rest from running and
		// printing.
		boolean allOk = true;
		int w = 1280, h = 720;
		// The game area starts at (40,30) and is 1200x660 inside the 1280x720 frame, which leaves
		// a border where nothing may be painted.
		int x = 40, y = 30, iw = 1200, ih = 660;
		// The sheet is a 3x2 grid of 400x225 cells, one per weather.
		BufferedImage sheet = outPath == null ? null : new BufferedImage(3 * 400, 2 * 225, BufferedImage.TYPE_INT_RGB);
		Graphics2D sg = sheet == null ? null : sheet.createGraphics();
		int cell = 0;

		for (String id : WeatherCatalog.WEATHER_IDS) {
			if (id.isEmpty()) continue;
			WeatherCatalog world = new WeatherCatalog();
			world.weather = id;
			BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

			// Esperamos a que esté listo y dejamos que se asiente.
			for (int t = 0; t < 300 && (!world.isReady() || t <= 0); t++) {
				// The loop always renders at least once (t <= 0). It then continues until
				// isReady() or until 300 passes, so it waits at most about 3 s of 10 ms sleeps.
				renderFrame(frame, world, x, y, iw, ih, 0, true);
				Thread.sleep(10);
			}
			for (int t = 0; t < 90; t++) renderFrame(frame, world, x, y, iw, ih, 0, true);

			int[] px = getPixels(frame);
			int insideOk = 0, outsideBad = 0;
			for (int py = 0; py < h; py++)
				for (int px2 = 0; px2 < w; px2++) {
					// A pixel counts as painted when its RGB, with the top byte masked off,
					// differs from 0x3E7D3A, the color the scaled test below fills as background.
					boolean painted = (px[py * w + px2] & 0x00FFFFFF) != 0x3E7D3A;
					// Inside means columns 40..1239 and rows 30..689.
					boolean inside = px2 >= x && px2 < x + iw && py >= y && py < y + ih;
					if (painted && inside) insideOk++;
					if (painted && !inside) outsideBad++;
				}
			// adentro tiene que pintar más de un 5 % del juego, y ni una rayita afuera sobre la cancha
			int minInside = iw * ih / 20;
			// minInside is 1200*660/20 = 39600, so more than 5 % of the game area must be painted,
			// with zero painted pixels in the border.
			boolean fillsGrid = insideOk > minInside && outsideBad == 0;
			allOk &= logClimaStatus(fillsGrid, translateName(id) + ": pinta adentro del juego ("
					+ insideOk + " puntos) y nada afuera (" + outsideBad + ")");

			// la noche no se mueve; en el resto lo que cae tiene que cambiar de lugar entre un cuadro y otro
			for (int t = 0; t < (id.equals("niebla") ? 40 : 1); t++) renderFrame(frame, world, x, y, iw, ih, 0, true);
			// Compares the pixels read before the extra frames with the pixels read after them.
			boolean stillNight = java.util.Arrays.equals(px, getPixels(frame));
			boolean wantedNight = id.equals("noche");
			// The expectation flips by weather: "noche" must be identical across frames and every
			// other id must differ.
			allOk &= logClimaStatus(wantedNight ? stillNight : !stillNight,
					translateName(id) + (wantedNight ? ": la noche no se mueve" : ": lo que cae se mueve de un cuadro al otro"));


			// en pausa no puede haber animación
			world.grayscale = true;
			// With grayscale set, two consecutive frames must match exactly. The flag is cleared
			// afterwards so the sheet frames below still animate.
			renderFrame(frame, world, x, y, iw, ih, 0, true);
			int[] gray1 = getPixels(frame);
			renderFrame(frame, world, x, y, iw, ih, 0, true);
			allOk &= logClimaStatus(java.util.Arrays.equals(gray1, getPixels(frame)),
					translateName(id) + ": en pausa se queda quieto");
			world.grayscale = false;

			// Y el camino sin el cuadro propio (Java) tiene que pintar igual.
			WeatherCatalog handmade = new WeatherCatalog();
			handmade.weather = id;
			for (int t = 0; t < 300 && (!handmade.isReady() || t <= 0); t++) {
				// Same wait and settle as above, but with the last renderFrame argument false and
				// only 30 settle frames.
				renderFrame(frame, handmade, x, y, iw, ih, 0, false);
				Thread.sleep(10);
			}
			for (int t = 0; t < 30; t++) renderFrame(frame, handmade, x, y, iw, ih, 0, false);
			int[] hand = getPixels(frame);
			int iw2 = 0, ob2 = 0;
			for (int py = 0; py < h; py++)
				for (int px2 = 0; px2 < w; px2++) {
					boolean painted = (hand[py * w + px2] & 0x00FFFFFF) != 0x3E7D3A;
					boolean inside = px2 >= x && px2 < x + iw && py >= y && py < y + ih;
					if (painted && inside) iw2++;
					if (painted && !inside) ob2++;
				}
			allOk &= logClimaStatus(iw2 > minInside && ob2 == 0,
					translateName(id) + ": sin el cuadro propio (Java) también pinta adentro (" + iw2
							+ ") y nada afuera (" + ob2 + ")");

			// Cell n lands at column n%3 and row n/3, so cell 4 goes to (400,225), scaled down
			// from 1200x660 to 400x225.
			if (sg != null) sg.drawImage(frame.getSubimage(x, y, iw, ih), (cell % 3) * 400, (cell / 3) * 225, 400, 225, null);
			if (sg != null) {
				// The fresh frame, rendered three more times from world, is drawn over the same
				// cell.
				BufferedImage frame2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				for (int t = 0; t < 3; t++) renderFrame(frame2, world, x, y, iw, ih, 0, true);
				sg.drawImage(frame2.getSubimage(x, y, iw, ih), (cell % 3) * 400, (cell / 3) * 225, 400, 225, null);
			}
			cell++;
		}
		// The PNG is written once, after every weather has filled its cell.
		if (sg != null) { sg.dispose(); javax.imageio.ImageIO.write(sheet, "png", new java.io.File(outPath)); System.out.println("CLIMA: la hoja quedó en " + outPath); }

		// Al 125 % (pantalla a 1600x900) tiene que pintar a mano, adentro del juego y nada afuera.
		for (String id : new String[]{"lluvia", "niebla", "otono"}) {
			WeatherCatalog world = new WeatherCatalog();
			world.weather = id;
			BufferedImage big = new BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB);
			// bp is the image's own int buffer, so render can write pixels into it directly and
			// the counts below read them back.
			int[] bp = ((java.awt.image.DataBufferInt) big.getRaster().getDataBuffer()).getData();
			for (int t = 0; t < 400; t++) {
				Graphics2D g = big.createGraphics();
				g.setColor(new java.awt.Color(0x3E7D3A));
				g.fillRect(0, 0, 1600, 900);
				// With the 1.25 scale, the clip (40,30,1200,660) covers device columns 50..1549
				// and rows 37.5..862.5, which is why the inside test below uses 50..1550 and
				// 37..863.
				g.scale(1.25, 1.25);
				g.setClip(x, y, iw, ih);
				world.render(g, x, y, iw, ih, 0, 0, 1, 1.0 / 60, bp, 1600, 900);
				g.dispose();
				// Once ready, it stops after more than 30 passes. It sleeps only while not ready,
				// so at most 400 passes run.
				if (t > 30 && world.isReady()) break;
				if (!world.isReady()) Thread.sleep(10);
			}
			int insideB = 0, outsideB = 0;
			for (int py = 0; py < 900; py++)
				for (int px2 = 0; px2 < 1600; px2++) {
					boolean painted = (bp[py * 1600 + px2] & 0x00FFFFFF) != 0x3E7D3A;
					boolean inside = px2 >= 50 && px2 < 1550 && py >= 37 && py < 863;
					if (painted && inside) insideB++;
					if (painted && !inside) outsideB++;
				}
			// 61875 is 1500*825/20, i.e. 5 % of the scaled 1500x825 game area. The check also
			// requires javaDraws == 0 and nativeDraws > 0 for this scaled path.
			allOk &= logClimaStatus(world.javaDraws == 0 && world.nativeDraws > 0
							&& insideB > 61875 && outsideB == 0,
					translateName(id) + ": con la pantalla al 125 % pinta a mano igual (con Java: " + world.javaDraws + " cuadros), adentro (" + insideB + ") y nada afuera (" + outsideB + ")");
		}

		// La lluvia tiñe parejo la cancha ya dibujada.
		int lluviaW = 400, lluviaH = 300, lluviaX0 = 200, lluviaY0 = 150, iluminaranAdentro = 100;
		int[] lluviaPx = new int[lluviaW * lluviaH];
		Arrays.fill(lluviaPx, 0x808080);
		long[] lluviaPal = WeatherCatalog.paletteFor("lluvia");
		// A uniform 400x300 gray buffer is run through lerpPixels with the rain palette's two
		// entries.
		WeatherCatalog.lerpPixels(lluviaPx, lluviaW, lluviaH, lluviaX0, lluviaY0, 150, iluminaranAdentro, lluviaPal[0], lluviaPal[1]);
		// Every pixel must equal mixRgb(0x808080, palette[0]), so the tint must be even across the
		// buffer and must actually change the gray.
		int iluminaranARoja = Camera.mixRgb(0x808080, lluviaPal[0]);
		boolean huboColor = true;
		for (int px : lluviaPx) if ((px & 0x00FFFFFF) != iluminaranARoja) huboColor = false;
		allOk &= logClimaStatus(huboColor && iluminaranARoja != 0x808080,
				"la lluvia tiñe la cancha ya dibujada, pareja (" + Integer.toHexString(iluminaranARoja) + ")");
		Arrays.fill(lluviaPx, 0x808080);
		long[] nochePal = WeatherCatalog.paletteFor("noche");
		WeatherCatalog.lerpPixels(lluviaPx, lluviaW, lluviaH, lluviaX0, lluviaY0, 150, iluminaranAdentro, nochePal[0], nochePal[1]);
		// la noche: clara en el centro de la cancha y oscura lejos
		int adentro = lluviaPx[lluviaY0 * lluviaW + lluviaX0] & 0xFF, afuera = lluviaPx[0] & 0xFF;
		// Only the low byte is compared. The pixel at (200,150) must beat the corner pixel (0) by
		// more than 30 and stay below 128.
		allOk &= logClimaStatus(adentro > afuera + 30 && adentro < 128,
				"la noche: clara en la cancha (" + adentro + ") y oscura lejos (" + afuera + ")");

		// Con la cancha ya teñida, la lluvia pinta solo sus gotas y no toda la pantalla.
		WeatherCatalog mojada = new WeatherCatalog();
		mojada.weather = "lluvia";
		// reduced is set on this instance before any frame is rendered.
		mojada.reduced = true;
		BufferedImage frameMojado = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int t = 0; t < 60; t++) renderFrame(frameMojado, mojada, x, y, iw, ih, 0, true);
		int[] px = getPixels(frameMojado);
		int tocados = 0;
		// The whole 1280x720 frame is counted, border included.
		for (int cu : px) if ((cu & 0x00FFFFFF) != 0x3E7D3A) tocados++;
		// Touched pixels must be more than 1000 but under 1200*660/4 = 198000, so the drops show
		// up without a full-screen wash.
		allOk &= logClimaStatus(tocados > 1000 && tocados < iw * ih / 4,
				"con la cancha ya teñida, la lluvia no tiñe la pantalla: solo pinta sus gotas (" + tocados + " puntos de " + (iw * ih) + ")");

		// La tormenta tiene que dar un relámpago, después el trueno, y la luz se va apagando.
		WeatherCatalog tormenta = new WeatherCatalog();
		tormenta.weather = "tormenta";
		// A one-element array lets the lambda increment a counter from an effectively-final
		// reference.
		final int[] hits = {0};
		tormenta.onStorm = () -> hits[0]++;
		// flashTimer is preset to 0.1 before the first frame.
		tormenta.flashTimer = 0.1;
		BufferedImage frameTormenta = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		double maxCielo = 0;
		for (int t = 0; t < 200; t++) {
			renderFrame(frameTormenta, tormenta, x, y, iw, ih, 0, true);
			// maxCielo keeps the peak wetness seen over 200 frames. The second check below reads
			// only the final value, which must fall under 0.05.
			maxCielo = Math.max(maxCielo, tormenta.wetness);
		}
		allOk &= logClimaStatus(tormenta.strikeCount >= 1 && maxCielo > 0.5 && hits[0] >= 1,
				"tormenta: hubo relámpago (" + tormenta.strikeCount + ", la luz llegó a " + Math.round(maxCielo * 100) + " %) y después el trueno (" + hits[0] + ")");
		allOk &= logClimaStatus(tormenta.wetness < 0.05,
				"y la luz se apaga sola (" + Math.round(tormenta.wetness * 100) + " %)");

		// A 1080, ningún clima puede llevar más que cuatro mezclas de la pantalla entera.
		StringBuilder bar = new StringBuilder();
		double barMax = 0;
		for (String id : WeatherCatalog.WEATHER_IDS) {
			if (id.isEmpty()) continue;
			WeatherCatalog bw = new WeatherCatalog();
			bw.weather = id;
			bw.reduced = true;
			BufferedImage f1080 = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
			for (int t = 0; t < 300 && (!bw.isReady() || t <= 0); t++) {
				renderFrame(f1080, bw, 0, 0, 1920, 1080, 0, true);
				Thread.sleep(10);
			}
			// Here the frame index t is passed as the sixth renderFrame argument, unlike the other
			// calls, which pass 0.
			for (int t = 0; t < 200; t++) renderFrame(f1080, bw, 0, 0, 1920, 1080, t, true);
			final int N = 120;
			long[] ns = new long[N];
			Graphics2D bbg = f1080.createGraphics();
			int[] bbp = ((java.awt.image.DataBufferInt) f1080.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < N; i++) {
				long t0 = System.nanoTime();
				// Each timed call renders straight into the image's buffer with i*2 as that
				// argument and a 1/60 s step.
				bw.render(bbg, 0, 0, 1920, 1080, i * 2, 0, 1, 1.0 / 60, bbp, 1920, 1080);
				ns[i] = System.nanoTime() - t0;
			}
			bbg.dispose();
			java.util.Arrays.sort(ns);
			// After sorting, ns[30] of 120 is the lower quartile, converted from ns to ms.
			double med = ns[N / 4] / 1e6;
			barMax = Math.max(barMax, med);
			// Rounds to two decimals, e.g. 1.2345 ms becomes 1.23.
			bar.append(bar.length() == 0 ? "" : " · ").append(translateName(id)).append(' ').append(Math.round(med * 100) / 100.0)
					.append(bw.javaDraws > 0 ? " (con Java: " + bw.javaDraws + ")" : "");
		}

		// De referencia: lo que cuesta mezclar la pantalla entera.
		BufferedImage macha = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB_PRE);
		java.util.Arrays.fill(((java.awt.image.DataBufferInt) macha.getRaster().getDataBuffer()).getData(), 0x40102030);
		int[] bbg = new int[1920 * 1080];
		int[] bbp = ((java.awt.image.DataBufferInt) macha.getRaster().getDataBuffer()).getData();
		// Sixty untimed warm-up calls come before the 60 timed calls.
		for (int i = 0; i < 60; i++) PixelBlender.blendSpriteRows(bbp, 1920, 0, 0, bbg, 1920, 0, 0, 1920, 1080, 256);
		final int NK = 60;
		long[] physmed = new long[NK];
		for (int i = 0; i < NK; i++) {
			long t0 = System.nanoTime();
			PixelBlender.blendSpriteRows(bbp, 1920, 0, 0, bbg, 1920, 0, 0, 1920, 1080, 256);
			physmed[i] = System.nanoTime() - t0;
		}
		java.util.Arrays.sort(physmed);
		double tablaEl = physmed[NK / 4] / 1e6;
		System.out.println("CLIMA: a 1080 un cuadro lleva (ms) " + bar + "  (de referencia, mezclar la pantalla entera: " + Math.round(tablaEl * 100) / 100.0 + " ms)");
		// The limit never drops below 2.5 ms. For example, a 0.9 ms blend gives max(2.5, 3.6) =
		// 3.6 ms.
		allOk &= logClimaStatus(barMax < Math.max(2.5, 4.0 * tablaEl),
				"ninguno lleva más de lo que cuestan 4 mezclas de la pantalla entera (el peor: " + Math.round(barMax * 100) / 100.0 + " ms; una mezcla: " + Math.round(tablaEl * 100) / 100.0 + " ms)");

		// El ruido de cada clima tiene que sonar, con fuerza moderada, y dar la vuelta sin corte.
		for (String id : WeatherCatalog.WEATHER_IDS) {
			if (id.isEmpty()) continue;
			long t0 = System.nanoTime();
			float[][] capas = WeatherCatalog.noiseLayers(id, 44100);
			double ms = (System.nanoTime() - t0) / 1e6;
			float[] cama = capas == null ? null : capas[0];
			// Layer 0 must hold more than 44100*6*2 = 529200 samples. The printout divides its
			// length by 2 and by 44100 to report seconds.
			boolean ok = cama != null && cama.length > 44100 * 6 * 2;
			double energia = 0, salto = 0, normal = 0;
			if (ok) {
				for (double sv : cama) energia += sv * sv;
				// normal is the mean absolute step between samples two apart.
				for (int i = 2; i < cama.length; i++) normal += Math.abs(cama[i] - cama[i - 2]);
				normal /= cama.length;
				// salto is the jump across the loop point, last pair to first pair, taken at the
				// same two-sample distance.
				salto = Math.max(Math.abs(cama[0] - cama[cama.length - 2]),
						Math.abs(cama[1] - cama[cama.length - 1]));
			}
			double fuerza = ok ? Math.sqrt(energia / cama.length) : 0;
			// la tormenta tiene que traer tres capas, con la segunda de más de 352800 muestras
			boolean truenos = !id.equals("tormenta") || (capas.length == 3 && capas[1].length > 352800);
			// RMS must lie between 0.01 and 0.1, and the loop jump must stay under 8 times the
			// usual step plus 0.02.
			boolean todoOk = ok && fuerza > 0.01 && fuerza < 0.1 && salto < normal * 8 + 0.02 && truenos;
			allOk &= logClimaStatus(todoOk, translateName(id) + ": suena ("
					+ (ok ? (cama.length / 2 / 44100) + " s" : "nada") + ", fuerza " + Math.round(fuerza * 1000) / 1000.0
					+ "), da la vuelta sin corte (salto " + Math.round(salto * 1000) / 1000.0
					+ " contra " + Math.round(normal * 1000) / 1000.0 + " de siempre)"
					+ (id.equals("tormenta") ? " y tiene sus dos truenos" : "") + "; armarlo llevó " + Math.round(ms) + " ms");
		}

		System.out.println(allOk ? "CLIMA: TODO BIEN" : "CLIMA: HAY COSAS MAL");
		// A failed run ends the JVM with status 1, so a caller can detect it from the exit code.
		if (!allOk) System.exit(1);
	}

	private static String translateName(String id) {
		// Falls back to the raw id when it is not in WEATHER_IDS, so any string is accepted.
		int i = java.util.Arrays.asList(WeatherCatalog.WEATHER_IDS).indexOf(id);
		return i < 0 ? id : WeatherCatalog.WEATHER_NAMES[i];
	}

	/** Imprime el resultado de una prueba de PELOTA3D.
	 * @param ok Condición que se evalúa.
	 * @param what Descripción humana de la prueba.
	 * @return {@code ok}, para encadenar validaciones.
	 */
	private static boolean printResult(boolean ok, String what) {
		System.out.println((ok ? "PELOTA3D ok: " : "PELOTA3D MAL: ") + what);
		return ok;
	}

	/** Genera una imagen de cuadros de colores para probar texturas.
	 * @return Imagen sintética en formato RGB.
	 */
	private static BufferedImage createTestImage() {
		// The image is 512x256, which makes 16x8 squares of 32 px.
		BufferedImage img = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
		int[] palette = {0xE63946, 0xFFFFFF, 0x118AB2, 0xFFD166, 0x06D6A0, 0x222222};
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 512; x++) {
				// Each square picks palette index (7*cx + 3*cy) % 6. For example, x=40, y=70 gives
				// cx=1, cy=2, so (7+6)%6 = 1 and the pixel is palette[1].
				int checker = ((x / 32) * 7 + (y / 32) * 3) % palette.length;
				img.setRGB(x, y, palette[checker]);
			}
		}
		return img;
	}
}
