package com.fenmenia.motor;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pantallas del modo entrenamiento: las cartas del catálogo de circuitos y la
 * tabla de los más rápidos de cada circuito.
 */
final class TrainingScreen {

	static final String[] difficultyNames = { "FÁCIL", "NORMAL", "DIFÍCIL" };
	private static final int[] difficultyLimits = { 16, 9, 3 };

	static final int MENU_PASS = 2;
	static final double[] speedFactors = { 0.9, 1.2, 1.5 };
	static final int MANO_A_MANO_MODE = 3;

	final UiPainter hud;
	static final int buttonHeight = 110;
	static final Color textColor;
	static final Color labelColor;
	static final Color accentColor;
	static final Color highlightColor;
	static final Color bestTimeColor;
	static final Color HIGHLIGHT_COLOR;
	static final Color[] colorsBlue;
	static final Color[] buyColors;
	static final Color[] topColors;
	static final Color[] colorsWhites;
	static final Color colorOverlay;
	private static final Color silverColor;
	private static final Color bronzeColor;
	/** Botón de compra esperando el segundo toque. */
	static final Color[] confirmColors;
	static final Color[] playColors;

	/** Índice en difficultyNames; arranca en NORMAL. */
	int difficulty = 1;
	int scrollOffset;
	int scrollLimit;
	NanduWebClient session;
	boolean finished;
	private int hoveredIndex = -1;

	int activeIndex2;

	private final Map<String, Double> bestTimes = new HashMap<>();
	int chainLength;
	int multiplier;

	/** Circuito con la compra a confirmar, y hasta cuándo vale el primer toque. */
	int pendingCircuit;
	long pendingUntil;

	/** El circuito que está cerrando su compra en otro hilo; evita el doble toque. */
	volatile int buyingCircuit;

	int hoveredCircuit;
	private long lastTick2;

	enum Mode {
		ELEGIR,
		TIRADOR,
		ARQUERO,
		CIRCUITO,
		JUGADA,
		IA
	}

	enum MenuAction {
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

	enum PlayOutcome {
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

	/**
	 * Draws one catalogue card and returns true only when the card is selected, its circuit is
	 * unlocked and its play button fires this frame. Every other path returns false, including the
	 * buy and confirm buttons, which act through buyCircuit instead.
	 */
	private boolean drawCircuitCard(Graphics2D g, CircuitMap circuit, int x, int y, int width, int height,
			double scale, boolean selected, long now, double progress) {
		String number = String.format("%02d", circuit.number);
		boolean unlocked = isLevelUnlocked(circuit.number);
		// Title and kicker fade as progress grows, with a floor of 0.35. For example, progress 1
		// gives 0.72, which is alpha 183 in the colours below; from about 2.32 up the value stays
		// at 0.35.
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

		if (!selected) {
			// The dimming overlay darkens with progress and caps at alpha 170. Progress 0 gives 70
			// and progress 2 gives 160.
			g.setColor(new Color(4, 10, 28, (int) Math.min(170.0, 70.0 + progress * 45.0)));
			g.fillRoundRect(x, y, width, height, toPixel(scale * 26.0), toPixel(scale * 26.0));
			hud.recordHitbox("entrenamiento:carta:" + number, x, y, width, height);
			// A click selects this card only if no hover is active and the drag was both pressed
			// and released inside it, so a swipe across the carousel does not pick a card.
			if (!isHovered() && hud.isClicked(x, y, width, height) && hud.isDragReleasedIn(x, y, width, height)) {
				// hoveredCircuit is a zero-based index, while circuit numbers start at 1.
				TrainingScreen.this.hoveredCircuit = circuit.number - 1;
			}
			// Unselected cards stop after the title, so only the selected card gets a description,
			// tags and action buttons.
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
		ArrayList<String> tags = new ArrayList<>();
		if (circuit.poles.length > 0)
			tags.add("SLALOM");
		for (String label : circuit.labels)
			tags.add(label);
		// GOL is always added last, so it is the first tag dropped when the row runs out of width.
		tags.add("GOL");
		Font tagFont = hud.getScaledFont(4, scale * 10.0);
		int tagHeight = toPixel(scale * 20.0);
		int tagX = textX;
		for (String label : tags) {
			int tagPadding = hud.measureText(g, tagFont, label) + toPixel(scale * 16.0);
			// Drawing stops at the first tag that does not fit, and any shorter tags after it are
			// skipped too.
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
		// Example output: "45 s  ·  1 defensor  ·  2 estaciones de tiro". The station part is left
		// out entirely when there are none.
		String statsText = circuit.timeLimit + " s  ·  "
				+ (circuit.defenders.length == 0 ? "sin defensores"
						: circuit.defenders.length == 1 ? "1 defensor" : circuit.defenders.length + " defensores")
				+ (stations == 0 ? "" : "  ·  " + stations + (stations == 1 ? " estación" : " estaciones") + " de tiro");
		g.setColor(labelColor);
		g.setFont(metaFont);
		g.drawString(fitText(g, metaFont, statsText, previewWidth), textX, statsY);
		double lapTime = lookupRecord(circuit.number, this.difficulty);
		if (lapTime > 0) {
			g.setColor(bestTimeColor);
			g.drawString("Tu mejor: " + formatSeconds(lapTime), textX, statsY + toPixel(scale * 20.0));
		}

		int actionHeight = toPixel(scale * 50.0);
		int buttonY = y + height - inset - actionHeight;
		int topButtonWidth = toPixel(scale * 84.0);
		Font actionFont = hud.getScaledFont(4, scale * 14.0);
		Font labelFont = hud.getScaledFont(4, scale * 18.0);
		if (hud.drawToggleButton(g, textX, buttonY, topButtonWidth, actionHeight, true,
				topColors, "entrenamiento:top:" + number)) {
			// The TOP button passes this circuit and the current difficulty to drawRankingPanel
			// through chainLength and multiplier.
			this.chainLength = circuit.number;
			multiplier = difficulty;
		}
		hud.setTooltip("entrenamiento:top:" + number, "Los más rápidos de este circuito", null,
			textX, buttonY, topButtonWidth, actionHeight);
		g.setColor(accentColor);
		hud.drawCenteredText(g, actionFont, "TOP", textX, topButtonWidth,
			UiPainter.centerTextY(g, actionFont, buttonY, actionHeight) + hud.pressOffset);

		int playX = textX + topButtonWidth + toPixel(scale * 8.0);
		int playWidth = x + width - inset - playX;
		// An unlocked circuit gets only the play button, and its activation is the method's
		// result.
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

		// This check comes before the confirm state, so a purchase running on another thread
		// always shows the inert label, even within the confirm window.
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
			// Keeps the HUD animating for as long as the purchase is pending.
			hud.animating = true;
			return false;
		}

		// The confirm state holds only for the circuit that took the first tap, and only until
		// pendingUntil. After that the button goes back to the normal buy colours.
		boolean confirming = this.pendingCircuit == circuit.number && now < this.pendingUntil;
		if (hud.drawToggleButton(g, playX, buttonY, playWidth, actionHeight, true,
				confirming ? TrainingScreen.confirmColors : TrainingScreen.buyColors,
				(confirming ? "entrenamiento:confirmar:" : "entrenamiento:comprar:") + number)) {
			buyCircuit(circuit.number);
		}
		// The tooltip id must follow the same comprar/confirmar switch as the button id, or the
		// tooltip would not attach to the button drawn.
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
			// Centres the coin, the 6-unit gap and the price text as one group inside the button.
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
	 * Shows the leaderboard for the circuit in chainLength at the difficulty in multiplier, plus a
	 * summary box with the player's own best.
	 */
	private void drawRankingPanel(Graphics2D g, int screenWidth, int screenHeight, double scale) {
		int chainLength = this.chainLength;
		int modeIndex = this.multiplier;
		// The panel starts at 24% of the screen height. Its width is at most 780 scaled units and
		// always leaves 40 on each side.
		int menuBottom = toPixel(screenHeight * 0.24);
		int width = Math.min(screenWidth - toPixel(scale * 80.0), toPixel(scale * 780.0));
		int x = (screenWidth - width) / 2;
		int height = Math.min(screenHeight - menuBottom - toPixel(scale * 24.0), toPixel(scale * 470.0));
		int padding = toPixel(scale * 22.0);
		drawPanel(g, x, menuBottom, width, height, scale, true);

		Font tabFont = hud.getScaledFont(4, scale * 12.0);
		int tabHeight = toPixel(scale * 30.0);
		// Three equal tabs share the inner width minus two 6-unit gaps.
		int tabWidth = (width - padding * 2 - toPixel(scale * 6.0) * 2) / 3;
		int tabY = menuBottom + toPixel(scale * 18.0);
		for (int i = 0; i < 3; i++) {
			boolean selected = i == modeIndex;
			int tabX = x + padding + i * (tabWidth + toPixel(scale * 6.0));
			// The button is drawn first and the !selected test comes second, so tapping the tab
			// already chosen changes nothing.
			if (hud.drawToggleButton(g, tabX, tabY, tabWidth, tabHeight, true,
					selected ? colorsWhites : topColors, "entrenamiento:topc:" + difficultyNames[i].toLowerCase()) && !selected) {
				multiplier = i;
				// Updating the local copy as well means the board fetched below already matches
				// the new tab in this same frame.
				modeIndex = i;
			}
			g.setColor(selected ? highlightColor : textColor);
			hud.drawCenteredText(g, tabFont, difficultyNames[i], tabX, tabWidth,
					UiPainter.centerTextY(g, tabFont, tabY, tabHeight) + hud.pressOffset);
		}

		// Without a session that is online and not disabled, no board is requested, self stays
		// null and the empty note asks the player to connect.
		boolean signedIn = session != null && session.online && !session.disabled;
		NanduWebClient.Leaderboard board = null;
		if (signedIn) {
			// Called on every frame with false. A null board from circuitBoard is shown as still
			// loading.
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
		g.drawString(Translations.translate("JUGADOR"), nameX, headerY);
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
			// Math.max keeps the hitbox at least 1 pixel tall when the list area collapses on
			// short screens.
			hud.recordHitbox("entrenamiento:topc:" + emptyKey, x, rowY, width, Math.max(1, listEnd - rowY));
		}
		else {
			for (NanduWebClient.TrainingRecord rec : board.entries) {
				// Rows stop before they would overlap the summary box and the 8-unit gap above it.
				if (rowY + rowHeight > listEnd)
					break;
				// The nick comparison ignores case. The player's own row gets the blue highlight
				// in place of the alternating shade.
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
				// Times are stored in centiseconds, so 12345 displays as 123.45 seconds.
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
		// The stroke is set on the shared Graphics2D and not restored afterwards.
		g.setStroke(new BasicStroke((float) (scale * 1.2)));
		g.drawRoundRect(boxX, boxY, boxWidth - 1, boxHeight - 1, toPixel(scale * 12.0), toPixel(scale * 12.0));
		// Local bests are keyed by circuit and difficulty, for example "7-1". A value of -1 means
		// no local time.
		double bestTime = bestTimes.getOrDefault(chainLength + "-" + modeIndex, -1.0);
		int myRecord = 0;
		String summary;
		// Precedence is: not signed in, then the server's record for the player, then the local
		// best, then a never-finished note.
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
			// Converts seconds to centiseconds, so 61.234 becomes 6123, matching the board.mine
			// units used in the hitbox id.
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

}
