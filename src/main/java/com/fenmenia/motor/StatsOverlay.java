package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Panel de estadísticas en la esquina inferior izquierda: líneas de ping
 * y fps y, una vez recibido un ping, un gráfico con su historia.
 *
 * El gráfico es un buffer circular de 32×64 px, una columna por
 * medición, escalado a 0-400 de ping.
 */
final class StatsOverlay {

	private static final int GRAPH_WIDTH = 32;
	private static final int GRAPH_HEIGHT = 64;
	private static final int PING_SCALE_MAX = 400;
	private static final Color BACKGROUND_LIGHT = new Color(26, 33, 37, 77);
	private static final Color TEXT_SHADOW = new Color(0, 0, 0, 170);
	private static final Color PING_COLOR = new Color(0x32FF32);
	private static final Color FAILED_PING_COLOR = new Color(0xC13535);
	private static final Color BACKGROUND_DARK = new Color(9, 18, 42, 115);

	private String pingText = "";
	private String fpsText = "";
	// último ping en forma "ping-position"; null hasta la primera medición
	volatile String pingKey;
	private final BufferedImage pingGraph = new BufferedImage(GRAPH_WIDTH, GRAPH_HEIGHT, BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage pingGraphScrolled = new BufferedImage(GRAPH_WIDTH, GRAPH_HEIGHT, BufferedImage.TYPE_INT_ARGB);
	private final Rectangle2D.Double graphBar = new Rectangle2D.Double();
	private int graphColumn;
	private boolean hasGraph;
	boolean hidden;

	// un netPing negativo se dibuja como barra fija de 150 en otro color
	synchronized void recordPing(int ping, int position, double netPing) {
		pingText = "Ping: " + ping + " - " + position;
		pingKey = ping + "-" + position;
		hasGraph = true;
		Graphics2D graph = pingGraph.createGraphics();
		int column = graphColumn;
		// The next column wraps from 31 back to 0.
		graphColumn = (column + 1) >= GRAPH_WIDTH ? 0 : column + 1;
		graph.setComposite(AlphaComposite.Clear);
		// The column is cleared first so its old bar disappears; SrcOver alone would draw on top
		// of it.
		graph.fillRect(column, 0, 1, GRAPH_HEIGHT);
		graph.setComposite(AlphaComposite.SrcOver);
		graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (netPing < 0.0) {
			netPing = 150.0;
			graph.setColor(FAILED_PING_COLOR);
		} else {
			graph.setColor(PING_COLOR);
		}
		// The bar is scaled to 0–400 ping: 200 gives 32 px and the failed value 150 gives 24 px.
		// Above 400 the bar is cut off at the image top.
		double bar = netPing * GRAPH_HEIGHT / PING_SCALE_MAX;
		graphBar.setRect(column, GRAPH_HEIGHT - bar, 1, bar);
		graph.fill(graphBar);
		graph.dispose();
		// rota el buffer circular para que la columna recién escrita quede a la derecha
		Graphics2D scrolled = pingGraphScrolled.createGraphics();
		scrolled.setComposite(AlphaComposite.Clear);
		scrolled.fillRect(0, 0, GRAPH_WIDTH, GRAPH_HEIGHT);
		scrolled.setComposite(AlphaComposite.SrcOver);
		// With column 5, the first copy puts columns 0..5 at x 26..31 and the second puts columns
		// 6..31 at x 0..25.
		scrolled.drawImage(pingGraph, GRAPH_WIDTH - 1 - column, 0, null);
		scrolled.drawImage(pingGraph, -column - 1, 0, null);
		scrolled.dispose();
	}

	synchronized void recordFps(int fps) {
		fpsText = "Fps: " + fps;
	}

	synchronized String describe() {
		return (pingText.isEmpty() ? "" : pingText + " · ") + fpsText
				+ (hasGraph ? " · con gráfico" : "");
	}

	// alto del panel: 21 px por línea de texto, más el gráfico si lo hay
	synchronized int getHeight() {
		// Uses the same formula as panelHeight in draw, so both must change together. With both
		// lines and the graph it is 8 + 42 + 69 = 119.
		return 8 + 21 * ((pingText.isEmpty() ? 0 : 1) + (fpsText.isEmpty() ? 0 : 1))
				+ (hasGraph ? GRAPH_HEIGHT + 5 : 0);
	}

	synchronized void draw(Graphics2D graphics, UiPainter renderer, int screenHeight) {
		// The panel bottom sits 4 px above the screen edge.
		int graphY = screenHeight - 4;
		int panelHeight = 8 + 21 * ((pingText.isEmpty() ? 0 : 1) + (fpsText.isEmpty() ? 0 : 1))
				+ (hasGraph ? GRAPH_HEIGHT + 5 : 0);
		int panelY = graphY - panelHeight;
		if (!hidden) {
			graphics.setColor(UiPainter.darkTheme ? BACKGROUND_DARK : BACKGROUND_LIGHT);
			if (UiPainter.darkTheme) {
			    graphics.fillRoundRect(4, panelY, 108, panelHeight, 20, 20);
			} else {
			    graphics.fillRect(4, panelY, 108, panelHeight);
			}
		}
		FontMetrics metrics = graphics.getFontMetrics(renderer.regularFont);
		// This baseline centres the text vertically in a 21 px line.
		int baseline = (21 - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent();
		int lineY = panelY + 4;
		for (String line : new String[]{pingText, fpsText}) {
			if (line.isEmpty()) {
				continue;
			}
			int textY = lineY + baseline;
			graphics.setColor(TEXT_SHADOW);
			renderer.drawText(graphics, renderer.regularFont, line, 9, textY + 1);
			renderer.drawText(graphics, renderer.regularFont, line, 8, textY + 1);
			graphics.setColor(Color.WHITE);
			renderer.drawText(graphics, renderer.regularFont, line, 8, textY);
			lineY += 21;
		}
		if (hasGraph) {
			Object filter = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			// Nearest neighbour keeps the 1 px columns sharp when the 32 px graph is stretched to
			// 100 px. The previous hint is put back only when one was set.
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			graphics.drawImage(pingGraphScrolled, 8, lineY, 100, GRAPH_HEIGHT, null);
			if (filter != null) {
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, filter);
			}
		}
		// The hitbox is registered even when the panel is hidden, with the same size as the drawn
		// panel.
		renderer.recordHitbox("estadisticas", 4, panelY, 108, panelHeight);
	}
}
