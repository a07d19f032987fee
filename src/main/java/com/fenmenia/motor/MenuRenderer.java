/*
 * Draws every menu screen in immediate mode. Each draw method runs once per frame with the
 * Graphics2D and the screen size, paints through the shared UiPainter, polls that painter's mouse
 * state (hover, press, click, wheel, release frame) and returns the one MenuAction the player
 * chose, or NADA. The caller acts on that value and reads any data the method left in fields, such
 * as the selected room or stadium, the pending team move, the picked limit or the focused player.
 * Selections, scroll offsets, an open dropdown, a player drag and the volume slider persist
 * between frames, so one instance must be reused across frames. An open dropdown sets
 * ui.inputLocked while the other controls draw, restores it, is painted last, and reads a release
 * over it on the next frame through ui.hasFrame.
 */
package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntUnaryOperator;

/**
 * Draws the menu screens (room list, dialogs, lobby and top bar) and reports the action the player chose each frame.
 */
final class MenuRenderer {

	/**
	 * Backdrop color behind dialogs. drawDimmer passes it through UiPainter.adaptColor before
	 * filling the screen, so the theme can alter it.
	 */
	private static final Color BACKDROP_COLOR = new Color(0x73, 0x88, 0x5C, 128);
	private static final Color GREY = new Color(128, 128, 128);
	/**
	 * Header text colors of the red and blue columns in the light lobby. The spectator column uses
	 * UiPainter.whiteText instead.
	 */
	private static final Color RED_TEAM = new Color(16746118);
	private static final Color BLUE_TEAM = new Color(12040191);
	/**
	 * Background of the fallback country tag box, drawn when no flag image was painted.
	 */
	private static final Color TAG_BG = new Color(0x2F3C43);
	/**
	 * Floor for the dark lobby's player row height, so rows stay readable on a small card. At s =
	 * 0.5, 36 * s gives 18, which is raised to 22.
	 */
	private static final int MIN_ROW_HEIGHT = 22;
	private static final int BUTTON_ROW_HEIGHT = 30;

	/**
	 * Gold glow for featured rooms in the dark room list. It fades to full transparency across 70
	 * percent of the row width.
	 */
	private static final Color SELECTED_GLOW = new Color(255, 231, 124, 36);
	private static final Color PANEL_SHADOW = new Color(5, 12, 30, 0x99);
	private static final Color RED_TINT = new Color(255, 110, 110, 115);
	private static final Color BLUE_TINT = new Color(120, 160, 255, 115);
	private static final Color RED_ACCENT = new Color(229, 110, 86, 230);
	private static final Color BLUE_ACCENT = new Color(86, 137, 229, 230);
	private static final Color TEAM_RED_TEXT = new Color(16751242);
	private static final Color TEAM_BLUE_TEXT = new Color(10468607);
	/**
	 * Doubles as the gap left under each dark lobby row, since rows draw headerH - 2 high. Plus 3,
	 * it is also the smallest top offset of a centered dialog box.
	 */
	private static final int FOCUS_STROKE = 2;
	private static final int CHECK_SIZE = 20;

	/* Volume slider track (light theme). */
	private static final Color LIGHT_DIVIDER = new Color(5861759);
	/* Volume slider fill colors and track. */
	private static final Color SLIDER_IDLE = new Color(13292762);
	/**
	 * Light-theme slider fill while dragging or while the cursor is over the slider panel.
	 * SLIDER_IDLE is used otherwise.
	 */
	private static final Color SLIDER_ACTIVE = new Color(16251385);
	private static final Color SLIDER_TRACK = new Color(255, 255, 255, 36);
	/**
	 * Record dot color in the light lobby while recording is off. REC_ACTIVE replaces it while
	 * recording is on; in the dark lobby REC_ACTIVE replaces white.
	 */
	private static final Color DIM_ICON = new Color(8947848);
	private static final Color REC_ACTIVE = new Color(14496563);
	private static final int MAIN_PAD = 20;
	private static final int SMALL_PAD = 15;
	/* Logical canvas the dark main screen is drawn on, scaled to the window. */
	private static final int REFERENCE_WIDTH = 1120;
	private static final int REFERENCE_HEIGHT = 576;
	/* Colors of the dark main screen's panels, rows and texts. */
	private static final Color CARD_BG = new Color(14, 22, 49, 246);
	private static final Color CARD_BORDER = new Color(2240600);
	private static final Color BUTTON_FILL = new Color(1252666);
	private static final Color BUTTON_HOVER = new Color(1846101);
	private static final Color BUTTON_BORDER = new Color(857392);
	/**
	 * drawFilledButton compares its border argument by identity with this constant to turn on the
	 * hover and press blend. Only this exact instance gets the animated border.
	 */
	private static final Color BUTTON_STROKE = new Color(2899304);
	/**
	 * Accent that button borders blend toward on hover and press. The spectator column border
	 * blends toward it on hover, and the dark limit list uses it as its outline.
	 */
	private static final Color FOCUS_ACCENT = new Color(5679359);
	/**
	 * Translucent white for the labels and arrows of disabled buttons in the dark lobby.
	 */
	private static final Color ICON_DIM = new Color(255, 255, 255, 90);
	/**
	 * Per-column palette of the dark lobby, used in this order: border, top gradient color, bottom
	 * gradient color and header text. Spectators use a single color for both gradient ends.
	 */
	private static final Color BORDER_RED = new Color(14166076);
	private static final Color GRAD_RED = new Color(6033442);
	private static final Color GRAD_RED_END = new Color(3803672);
	private static final Color TEXT_RED = new Color(8002867);
	private static final Color BORDER_SPECT = new Color(2502735);
	private static final Color GRAD_SPECT = new Color(1712705);
	private static final Color TEXT_SPECT = new Color(2831703);
	private static final Color BORDER_BLUE = new Color(5089023);
	private static final Color GRAD_BLUE = new Color(2841768);
	private static final Color GRAD_BLUE_END = new Color(1718900);
	private static final Color TEXT_BLUE = new Color(4158146);
	/**
	 * Caption and value colors of the limit cards. When the cards are disabled they are blended 25
	 * and 30 percent toward CARD_BG to look faded.
	 */
	private static final Color SCORE_LABEL = new Color(9213880);
	private static final Color SCORE_VALUE = new Color(5679359);
	/**
	 * Color of the stadium name on the pick card.
	 */
	private static final Color DESCRIPTION_TEXT = new Color(15912803);
	/**
	 * Normal, hover and pressed fills of the dark Stop button. The Stop border is a separate
	 * literal color.
	 */
	private static final Color STOP_TOP = new Color(16726843);
	private static final Color STOP_MID = new Color(16734810);
	private static final Color STOP_BOTTOM = new Color(14232620);
	/**
	 * Normal, hover and pressed fills of the dark Start button. Start also passes its top color as
	 * the border, but with width 0, so no border is drawn.
	 */
	private static final Color START_TOP = new Color(48995);
	private static final Color START_MID = new Color(1955450);
	private static final Color START_BOTTOM = new Color(42070);

	/** Shared button/label renderer. */
	private final UiPainter ui;

	/* Id of the room selected in the room list. */
	String selectedRoomId;
	/* Which room-list filter toggles are on (all enabled by default). */
	boolean showLocked = true, showFull = true, showEmpty = true;
	/**
	 * Pixel scroll of the room list. Each wheel step moves it 66 px, and it is clamped every frame
	 * to 0..max(0, content - viewport).
	 */
	private int roomListScroll;
	/* Scroll per team column when there are more players than fit. */
	private final int[] teamScrollOffsets = new int[3];
	/**
	 * Source of the darkened backdrop image. drawBackground uses it only while useImageSource is
	 * also true, and falls back to ui.fillBackground otherwise.
	 */
	HomeScreen imageSource;
	boolean useImageSource;
	/** Lower edge of the header, where the content starts. */
	int headerBottom;
	/** Tells the menu not to draw its background this frame. */
	boolean suppressed;
	/**
	 * Cached derived fonts, each paired with the font it was derived from. Each getter compares by
	 * reference and rebuilds when ui's source font object has been replaced.
	 */
	private Font trackedFont, trackedFontSource, scaledFont, scaledFontSource;
	private Font smallFont, smallFontSource, titleFont, titleFontSource;
	private BufferedImage logoImage;
	private boolean logoLoaded;
	/** Draws the real flag of a country code when available. */
	HaxballAssets assets;
	/** Resolves the label shown before a player's name. */
	MatchOverlay nameFormatter;
	/**
	 * Set by drawCreateRoom to 0 for the room name or 1 for the password when that input field
	 * reports a click.
	 */
	int focusedField;
	/**
	 * Player limit picked from the create-room list, in 2..20 when set there. The caller reads it
	 * after a CUPO result.
	 */
	int selectedMaxPlayers;
	/**
	 * Whether the create-room player-limit list is open. closePopups and hasOpenPopup include it.
	 */
	private boolean maxPlayersOpen;
	/** Screen coordinates of the human-check box. */
	int checkboxX, checkboxY;
	/* Whether the volume slider is shown. */
	private boolean settingsOpen;
	/**
	 * Panel x and volume shown by the slider. drawTopBar stores them each frame for
	 * drawVolumeSlider.
	 */
	private int settingsPanelX;
	private double volumeValue;
	/** The game settings, which the top bar edits directly. */
	PreferenceStore settings;
	/** Called after every settings change. */
	Runnable onSettingChanged = () -> {
	};
	/**
	 * True from a press on the open slider until the mouse is released. While true, the slider
	 * stays open and follows the cursor.
	 */
	private boolean draggingVolume;
	int selectedLimit; // 0 = score, 1 = time
	/**
	 * Row index (0..14) picked in the limit list. The list shows the values 0 to 14, so the index
	 * is also the chosen value. It is read with selectedLimit after a LIMITE result.
	 */
	int limitScroll;
	/**
	 * Id of the player whose row was clicked. It is set together with a JUGADOR result.
	 */
	int focusedPlayerId;
	/* Player dropped on another team and the team it goes to. */
	int pendingPlayerId;
	Team pendingTeam;
	/* Open limit list: < 0 when closed, otherwise 0 = score, 1 = time. */
	int openDropdownIndex = -1;
	/* Drag&drop by holding down a player in the lobby. */
	int draggedPlayerId = -1;
	/**
	 * Set by the caller; it switches the record dot to REC_ACTIVE in both lobby layouts.
	 */
	boolean recording;
	/* Height reserved below the lobby. */
	int footerHeight = 160;
	/* Bounds [x, y, w, h] of the two limit fields from the last draw (anchor of their list). */
	private final int[][] columnBounds = new int[2][];
	/**
	 * Horizontal margin kept on each side when the dark lobby card is scaled to the window.
	 */
	int margin = 12;
	/**
	 * Label of the selected stadium in the picker. It is matched against CourtEntry.label, not the
	 * shown name.
	 */
	String selectedStadiumId;
	private int stadiumListScroll;

	/**
	 * All drawing and all input checks of this class go through this painter, including its shared
	 * pressOffset, inputLocked and hasFrame state.
	 */
	MenuRenderer(final UiPainter ui) {
		this.ui = ui;
	}

	/**
	 * Enables the anti-aliasing render hints that make the vector shapes smooth.
	 */
	static void applyRenderHints(final Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/** Returns a cached version of boldFont with slightly wider letter spacing. */
	private Font getTrackedFont() {
		// Rebuilds when the cache is empty or ui.boldFont is a different object from the one
		// cached. It derives the font at 11.5 and then adds 6 percent letter tracking.
		if (trackedFont == null || trackedFontSource != ui.boldFont) {
			Map<TextAttribute, Object> a = new HashMap<>();
			a.put(TextAttribute.TRACKING, 0.06f);
			trackedFont = ui.boldFont.deriveFont(11.5f).deriveFont(a);
			trackedFontSource = ui.boldFont;
		}
		return trackedFont;
	}

	/** Caches a variant of boldFont at the size of regularFont. */
	private Font getScaledFont() {
		if (scaledFont == null || scaledFontSource != ui.boldFont) {
			// Used for featured room names, so they appear bold at the normal row text size.
			scaledFont = ui.boldFont.deriveFont(ui.regularFont.getSize2D());
			scaledFontSource = ui.boldFont;
		}
		return scaledFont;
	}

	/** Returns regularFont at 12px. */
	private Font getSmallFont() {
		if (smallFont == null || smallFontSource != ui.regularFont) {
			smallFont = ui.regularFont.deriveFont(12f);
			smallFontSource = ui.regularFont;
		}
		return smallFont;
	}

	/** Returns a version of boldFont at the size of mediumFont. */
	private Font getTitleFont() {
		if (titleFont == null || titleFontSource != ui.boldFont) {
			titleFont = ui.boldFont.deriveFont(ui.mediumFont.getSize2D());
			titleFontSource = ui.boldFont;
		}
		return titleFont;
	}

	/** The small logo image, loaded only once. */
	private BufferedImage getLogoImage() {
		// The flag is set before loading, so the image is read at most once. A load that returns
		// null is kept as null and is not retried.
		if (!logoLoaded) {
			logoLoaded = true;
			logoImage = ImageScaler.loadImage("/img/logo-chico.png");
		}
		return logoImage;
	}

	/**
	 * True when the filter toggles leave a room visible (featured always is).
	 */
	private boolean isRoomVisible(final RoomList.RoomEntry r) {
		// Featured rooms bypass every filter. Otherwise each disabled toggle hides its kind. For
		// example, with showFull off a room with 10 of 10 players is hidden, and with showEmpty
		// off a room with 0 players is hidden.
		if (r.featured) {
			return true;
		}
		if (!showLocked && r.locked) {
			return false;
		}
		if (!showFull && r.players >= r.capacity) {
			return false;
		}
		if (!showEmpty && r.players == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Splits the translated text into lines that fit within the given width.
	 */
	private List<String> wrapText(final Graphics2D g, final Font font, final String text, final int maxWidth) {
		List<String> lines = new ArrayList<>();
		// Text is translated before wrapping, so widths are measured on the language that is
		// shown.
		String value = Localizer.translate(text);
		StringBuilder line = new StringBuilder();
		// Greedy wrap: a word joins the current line while the joined line still fits maxWidth,
		// otherwise it starts a new line. A single word wider than maxWidth still gets a line of
		// its own, because the width check only runs once the line holds a word. Blank text yields
		// an empty list, since its lone empty token leaves the line empty.
		for (String word : value.trim().split("\\s+")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && ui.measureText(g, font, candidate) > maxWidth) {
				lines.add(line.toString());
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(candidate);
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}

	/** Tag shown before a player's name (country code unless the formatter says otherwise). */
	private String getPlayerLabel(final Player p) {
		// Without a formatter the player's country code is used as is. With one, the formatter may
		// substitute another label based on the player's name.
		return nameFormatter == null ? p.country : nameFormatter.lookupCountry(p.name, p.country);
	}

	/**
	 * Draws a country tag: the real flag when available, else the uppercase code on a small box.
	 */
	private void drawTag(final Graphics2D g, final String text, final int x, final int y) {
		// The flag is tried first, 2 px to the right. Only when it is not drawn does the 20x12 box
		// appear, with the uppercase code centered across its 20 px width and its baseline 10 px
		// below y.
		if (assets != null && assets.drawFlag(g, text, x + 2, y)) {
			return;
		}
		g.setColor(TAG_BG);
		g.fillRoundRect(x, y, 20, 12, 4, 4);
		g.setColor(UiPainter.mutedText);
		ui.drawCenteredText(g, ui.smallFont, text.toUpperCase(), x, 20, y + 10);
	}

	/* Centered modal box, returned as [x, y]. */
	private int[] drawCenteredBox(final Graphics2D g, final int screenW, final int screenH, final int w, final int h) {
		applyRenderHints(g);
		// x is not clamped, so a box wider than the screen starts left of 0. y is at least 5
		// (FOCUS_STROKE + 3). For example, a screen 400 high and a box 131 high give y = 134.
		final int x = (screenW - w) / 2;
		final int y = Math.max(FOCUS_STROKE + 3, (screenH - h) / 2);
		ui.drawPanel(g, x, y, w, h);
		return new int[] {
				x, y
		};
	}

	/** Panel background color. */
	static Color getPanelColor() {
		return UiPainter.buttonColor;
	}

	/** True when the point (mx, my) is inside the box. */
	private static boolean isInside(final int mx, final int my, final int x, final int y, final int w, final int h) {
		// Half-open test: the left and top edges count as inside, the right and bottom edges do
		// not. A point at x + w is therefore outside.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/*
	 * Position of the open limit list: right below its field, or above when it
	 * does not fit before the limit.
	 */
	private int computeListY(final int anchor, final int limit) {
		// The anchor is the y of the time field, and the score field (index 0) sits 27 px lower,
		// hence the offset. The 302 px list normally starts 22 px below the anchor. If it would
		// pass limit - 4, it opens above instead, clamped to 4. Example: anchor 300, time list,
		// limit 720 gives 624 <= 716, so y = 322. With limit 600 it does not fit, and 300 - 302 =
		// -2 is raised to 4.
		int start = anchor + (openDropdownIndex == 0 ? 27 : 0);
		int listHeight = 302;
		if (start + listHeight + 22 > limit - 4) {
			return Math.max(4, start - listHeight);
		}
		return start + 22;
	}

	/**
	 * Filled button with hover and press; true when clicked.
	 */
	private boolean drawFilledButton(final Graphics2D g, final int x, final int y, final int w, final int h, final String id, final boolean enabled, final Color fill, final Color hoverFill, final Color pressedFill, final Color border, final double radius, final double borderWidth) {
		// Hover drives the color animation keyed by id. "Pressed" uses isHoverOnly, which here
		// marks a held press over the box. Disabled buttons report neither state.
		final boolean hovered = enabled && ui.isHovered(x, y, w, h);
		final boolean pressed = enabled && ui.isHoverOnly(x, y, w, h);
		final double hoverAnim = ui.animate(id, hovered);
		if (hovered) {
			ui.hoverChanged = true;
		}
		// Pressed: moves down 1px and uses the pressed fill.
		ui.pressOffset = pressed ? 1 : 0;
		// The shape is inset by half the border width so the stroke, which is centered on the
		// outline, stays inside w x h. It also moves down by pressOffset. Callers read
		// ui.pressOffset right after this call to shift their own label by the same pixel, before
		// the next button overwrites it.
		final RoundRectangle2D.Double shape = new RoundRectangle2D.Double(x + borderWidth / 2.0, y + borderWidth / 2.0 + ui.pressOffset, w - borderWidth, h - borderWidth, radius, radius);
		// Fill choice: a pressed button uses pressedFill; a disabled one uses fill at alpha 120;
		// otherwise fill is blended toward hoverFill by the hover animation.
		Color baseFill = pressedFill;
		if (!enabled) {
			baseFill = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 120);
		} else if (!pressed) {
			baseFill = UiPainter.blendColor(fill, hoverFill, hoverAnim);
		}
		g.setColor(baseFill);
		g.fill(shape);
		if (borderWidth > 0) {
			g.setStroke(new BasicStroke((float) borderWidth));
			Color strokeColor = border;
			// Disabled borders drop to alpha 90. Only the BUTTON_STROKE instance blends toward
			// FOCUS_ACCENT: fully when pressed and up to 80 percent on hover. Other borders stay
			// fixed.
			if (!enabled) {
				strokeColor = new Color(border.getRed(), border.getGreen(), border.getBlue(), 90);
			} else if (border == BUTTON_STROKE) {
				strokeColor = UiPainter.blendColor(border, FOCUS_ACCENT, pressed ? 1.0 : hoverAnim * 0.8);
			}
			g.setColor(strokeColor);
			g.draw(shape);
		}
		// A disabled button's hitbox id gets the "apagado:" prefix, so its record differs from an
		// enabled one.
		ui.recordHitbox(enabled ? id : "apagado:" + id, x, y, w, h);
		ui.registerTooltip(id, enabled, x, y, w, h);
		// The click goes through consumeClick, so a consumed click is not seen by
		// another control checked later in the same frame.
		if (enabled && ui.consumeClick(x, y, w, h)) {
			return true;
		}
		return false;
	}

	/* Lobby in the dark theme: one scaled card with team columns, limits and actions. */
	private MenuAction drawMainScreenDark(final Graphics2D g, final int screenW, final int screenH, final GameFrame state, final int myId) {

		applyRenderHints(g);
		UiPainter.setAntialiasing(g);

		/* ===== Canvas sized to the window ===== */
		int chatBottom = screenH - 35 - Math.max(0, Math.min(footerHeight, screenH - 305));
		// The card's height budget keeps footerHeight free below the chat, capped so at least 305
		// px remain, plus 35 px more. For example, screenH 720 and footerHeight 160 give
		// chatBottom 525 and availH 515.
		int availW = screenW - margin * 2;
		int availH = chatBottom - 10;
		double scale = availW / (double) REFERENCE_WIDTH;
		// One scale s fits the 1120x576 reference canvas to both the width and the height, and
		// never exceeds 1. Example: screenW 1144 with margin 12 gives availW 1120, and availH 515
		// gives 515 / 576 ≈ 0.894. The result is w = 1001, h = 515, x = 71 and y = 40.
		final double s = Math.min(1.0, Math.min(scale, availH / (double) REFERENCE_HEIGHT));
		int w = (int) Math.round(REFERENCE_WIDTH * s);
		int h = (int) Math.round(REFERENCE_HEIGHT * s);
		final int x = (screenW - w) / 2;
		final int y = 40 + Math.max(0, (availH - h) / 2);
		Player me = state.findPlayer(myId);
		boolean isAdmin = me != null && me.admin;
		boolean inMatch = state.match != null;
		MenuAction result = MenuAction.NADA;
		// Helpers mapping reference-canvas units. sc scales a length as a double, ox and oy map a
		// reference x or y into the card, and sz rounds a scaled length.
		DoubleUnaryOperator sc = v -> v * s;
		IntUnaryOperator ox = v -> x + (int) Math.round(v * s);
		IntUnaryOperator oy = v -> y + (int) Math.round(v * s);
		IntUnaryOperator sz = v -> (int) Math.round(v * s);
		/* The three team columns and the left stack of limit/pick fields. */
		int[] colX = {
				ox.applyAsInt(81), ox.applyAsInt(449), ox.applyAsInt(697)
		};
		int[] colW = {
				sz.applyAsInt(340), sz.applyAsInt(222), sz.applyAsInt(341)
		};
		int colY = oy.applyAsInt(82), colH = sz.applyAsInt(252);
		int fieldX = ox.applyAsInt(81), fieldW = sz.applyAsInt(268), fieldH = sz.applyAsInt(42);
		int[] fieldY = {
				oy.applyAsInt(382), oy.applyAsInt(434), oy.applyAsInt(486)
		};
		// The score and time card bounds are stored every frame before popupPosition reads them.
		// The open list is anchored beside these cards.
		columnBounds[0] = new int[] {
				fieldX, fieldY[0], fieldW, fieldH
		};
		columnBounds[1] = new int[] {
				fieldX, fieldY[1], fieldW, fieldH
		};
		// These parallel arrays share column indexes: 0 red, 1 spectators, 2 blue. colLabels also
		// serves as the animation, hitbox and tooltip id of each column.
		Team[] colTeams = {
				Team.ROJO, Team.ESPECTADOR, Team.AZUL
		};
		String[] colLabels = {
				"Red", "Spectators", "Blue"
		};
		String[] colShort = {
				"RED", "SPECT", "BLUE"
		};
		MenuAction[] colPick = {
				MenuAction.ROJO, MenuAction.MIRAR, MenuAction.AZUL
		};

		// Locked input or no admin means none of the editing controls exist.
		boolean wasLocked = ui.inputLocked;
		// Input locked from outside, or a viewer who is not admin, closes the dropdown and cancels
		// any drag before anything is drawn.
		if (wasLocked || !isAdmin) {
			openDropdownIndex = -1;
			draggedPlayerId = -1;
		}

		// Starting a match closes the limit list.
		if (inMatch) {
			openDropdownIndex = -1;
		}
		// The list width scales with s, but its height stays 302 px: 15 rows of 20 px plus 1 px of
		// border at the top and bottom.
		final int popupW = sz.applyAsInt(110);
		final int popupH = 302;
		int[] dropPos = null;
		if (openDropdownIndex >= 0) {
			dropPos = popupPosition(openDropdownIndex, popupW, popupH, screenW, screenH);
		}
		// A release over the open list picks a value.
		if (openDropdownIndex >= 0 && ui.hasFrame) {
			// The test covers the 300 px of rows below the 1 px top border. The row is (frameY -
			// top - 1) / 20, clamped to 0..14. A release 65 px below the list top gives 64 / 20 =
			// 3, so value 3 is picked for the field in openDropdownIndex. Any release, inside or
			// outside, closes the list and clears ui.hasFrame.
			boolean inside = isInside(ui.frameX, ui.frameY, dropPos[0], dropPos[1] + 1, popupW, 300);
			if (inside) {
				selectedLimit = openDropdownIndex;
				limitScroll = Math.max(0, Math.min(14, (ui.frameY - dropPos[1] - 1) / 20));
				result = MenuAction.LIMITE;
			}
			openDropdownIndex = -1;
			ui.hasFrame = false;
		}
		// Drag&drop: release over a team column moves the dragged player.
		if (draggedPlayerId >= 0) {
			// A dragged player who left the room cancels the drag. While the button is held
			// nothing happens. On release, the drop target is the column under ui.mouseX/mouseY; a
			// drop on the player's own team or outside every column only ends the drag.
			Player dragged = state.findPlayer(draggedPlayerId);
			if (dragged == null) {
				draggedPlayerId = -1;
			} else if (!ui.mousePressed) {
				for (int i = 0; i < 3; i++) {
					if (isInside(ui.mouseX, ui.mouseY, colX[i], colY, colW[i], colH) && dragged.team != colTeams[i]) {
						pendingPlayerId = dragged.id;
						pendingTeam = colTeams[i];
						result = MenuAction.MOVER;
					}
				}
				draggedPlayerId = -1;
				ui.hasFrame = false;
			}
		}
		// An open list locks out the rest of the controls.
		if (openDropdownIndex >= 0) {
			ui.inputLocked = true;
		}

		/* ===== Card ===== */
		RoundRectangle2D.Double card = new RoundRectangle2D.Double(x, y, w, h, sc.applyAsDouble(68), sc.applyAsDouble(68));
		// Shadow: the same rounded shape moved 6 units down in translucent black. It is painted
		// before the card, so only its lower edge shows.
		g.setColor(new Color(0, 0, 0, 0x46));
		g.fill(new RoundRectangle2D.Double(x, y + sc.applyAsDouble(6), w, h, sc.applyAsDouble(68), sc.applyAsDouble(68)));

		g.setColor(CARD_BG);
		g.fill(card);
		g.setStroke(new BasicStroke((float) Math.max(1.0, sc.applyAsDouble(1.5))));
		g.setColor(CARD_BORDER);
		g.draw(card);

		/* Room name + gradient divider. */
		int contentX = ox.applyAsInt(35), dividerY = oy.applyAsInt(51);
		int heading2Y = oy.applyAsInt(38);
		int statusY = ox.applyAsInt(1082); // Right end of the divider.
		int adminButtonsX = ox.applyAsInt(490);
		Font tFont = ui.getScaledFont(4, s * 26.0);
		g.setColor(UiPainter.whiteText);
		// Leaves room for the admin buttons on the right.
		int titleRight = isAdmin ? adminButtonsX : statusY;
		// The room name is clipped to end 16 units before the admin buttons, or before the
		// divider's right end when there are none.
		ui.drawClippedText(g, tFont, state.name, contentX, heading2Y, titleRight - contentX - sz.applyAsInt(16));
		/* Divider from red to blue. */
		float dashLength = contentX;
		float nextTop = statusY;
		float[] marker = {
				0.0f, 0.5f, 1.0f
		};
		Color[] step = {
				new Color(14693450), new Color(10181887), new Color(4169983)
		};
		// A horizontal gradient with stops at 0, 0.5 and 1 spans the divider from contentX to its
		// right end. It fills a bar at least 1 px tall.
		g.setPaint(new LinearGradientPaint(dashLength, 0, nextTop, 0, marker, step));
		g.fillRect(contentX, dividerY, statusY - contentX, Math.max(1, sz.applyAsInt(2)));

		/* Auto team / Random / Lock / Reset as a row of secondary buttons. */
		if (isAdmin) {
			String lockLabel;
			if (state.locked) {
				lockLabel = "Unlock";
			} else {
				lockLabel = "Lock";
			}
			String[] icons = {
					"Auto", "Rand", lockLabel, "Reset"
			};
			MenuAction[] actions = {
					MenuAction.AUTO, MenuAction.RAND, MenuAction.LOCK, MenuAction.RESET
			};
			final int iconSize = sz.applyAsInt(143);
			final int iconY = sz.applyAsInt(34);
			final int toggleY = oy.applyAsInt(8);
			Font btnFont = ui.getScaledFont(4, s * 20.0);
			for (int k = 0; k < icons.length; k++) {
				// Admin buttons are 143 units wide on a 150-unit pitch starting at reference x
				// 490. Only Reset (index 3) is disabled during a match. When several fire in one
				// frame, the later one wins.
				int ix = adminButtonsX + k * sz.applyAsInt(150);
				boolean enabled = k != 3 || !inMatch;
				if (drawFilledButton(g, ix, toggleY, iconSize, iconY, icons[k], enabled, BUTTON_FILL, BUTTON_HOVER, BUTTON_BORDER, BUTTON_STROKE, sc.applyAsDouble(8), Math.max(1, sc.applyAsDouble(1.5)))) {
					result = actions[k];
				}
				g.setColor(enabled ? UiPainter.whiteText : ICON_DIM);
				// The label uses the pressOffset just set by its own button, so it sinks together
				// with the pressed button.
				ui.drawCenteredText(g, btnFont, icons[k], ix, iconSize, UiPainter.centerTextY(g, btnFont, toggleY, iconY) + ui.pressOffset);
			}
		}
		/* Equal side-by-side team columns with a colored border. */
		boolean enabled = !state.locked && !inMatch;
		Color[] borders = {
				BORDER_RED, BORDER_SPECT, BORDER_BLUE
		};
		Color[] backdrops = {
				GRAD_RED, GRAD_SPECT, GRAD_BLUE
		};
		Color[] tops = {
				GRAD_RED_END, GRAD_SPECT, GRAD_BLUE_END
		};
		Color[] texts = {
				TEXT_RED, TEXT_SPECT, TEXT_BLUE
		};
		double round = sc.applyAsDouble(30);
		int headerH = Math.max(MIN_ROW_HEIGHT, sz.applyAsInt(36));
		for (int k = 0; k < 3; k++) {
			int boxX = colX[k], boxY = colY, wZ = colW[k], height = colH;
			RoundRectangle2D.Double shadow = new RoundRectangle2D.Double(boxX, boxY, wZ, height, round, round);
			// Hover highlighting is suppressed during a drag. Its animation, keyed by the column
			// label, lightens the top gradient color up to 6 percent toward white.
			boolean bodyHover = enabled && draggedPlayerId < 0 && ui.isHovered(boxX, boxY, wZ, height);
			double bw = ui.animate(colLabels[k], bodyHover);
			int boxBottom = boxY + height;
			g.setPaint(new GradientPaint(0.0f, boxY, UiPainter.blendColor(backdrops[k], Color.WHITE, bw * 0.06), 0.0f, boxBottom, tops[k]));
			g.fill(shadow);
			/* Header label in uppercase and bold, shrunk to the width. */
			double headingSize = s * 110.0;
			Font heading = ui.getScaledFont(4, headingSize);
			// The large header text is measured at 110 units. When it is wider than the column
			// less 24 units, it is re-derived at size * available / measured. For example, a
			// measured width of 300 with 276 available gives 110 * 276 / 300 ≈ 101.2.
			int total = ui.measureText(g, heading, colShort[k]);
			if (total > wZ - sz.applyAsInt(24)) {
				heading = ui.getScaledFont(4, headingSize * (wZ - sz.applyAsInt(24)) / total);
			}
			g.setColor(texts[k]);
			ui.drawCenteredText(g, heading, colShort[k], boxX, wZ, UiPainter.centerTextY(g, heading, boxY, height));
			// Spectators get a thinner border (2 units instead of 3), never below 1.5 px. Only
			// that border blends toward FOCUS_ACCENT on hover, up to 60 percent.
			g.setStroke(new BasicStroke((float) Math.max(1.5, sc.applyAsDouble(k == 1 ? 2 : 3))));
			g.setColor(k == 1 ? UiPainter.blendColor(borders[k], FOCUS_ACCENT, bw * 0.6) : borders[k]);
			g.draw(shadow);
			ui.recordHitbox("lista:" + colLabels[k], boxX, boxY, wZ, height);
			/* Scrolling list of this team's players (with scrollbar if needed). */
			List<Player> group = new ArrayList<>();
			for (Player p : state.players) {
				if (p.team == colTeams[k]) {
					group.add(p);
				}
			}
			// Rows are inset 12 units from the column's top and bottom, and each row is headerH
			// tall. The wheel scrolls two rows per step while the cursor is over the column. The
			// offset is clamped to 0..max(0, totalH - rowsH).
			int rowsY = boxY + sz.applyAsInt(12), rowsH = height - sz.applyAsInt(24);
			int totalH = group.size() * headerH;
			if (ui.isHovered(boxX, boxY, wZ, height)) {
				teamScrollOffsets[k] += ui.frameWheel * headerH * 2;
			}
			int rows = totalH - rowsH;
			teamScrollOffsets[k] = Math.max(0, Math.min(teamScrollOffsets[k], Math.max(0, rows)));
			boolean rowClicked = false;
			// The previous clip is saved and restored after the rows. The row area is the
			// intersection of the rounded column and the inner rectangle, so rows stay inside the
			// rounded corners.
			Shape holder = g.getClip();
			g.clip(shadow);
			g.clipRect(boxX, rowsY, wZ, rowsH);
			double nameSize = s * 19.0;
			Font inner = ui.getScaledFont(2, Math.max(12.0, nameSize));
			Font small = ui.getScaledFont(4, Math.max(12.0, nameSize));
			Font box = ui.getScaledFont(1, Math.max(10.0, s * 14.0));
			for (int j = 0; j < group.size(); j++) {
				Player p = group.get(j);
				int y0 = rowsY + j * headerH - teamScrollOffsets[k];
				// top is the row top clamped to the list top. clip is the height left before the 2
				// px gap or the list bottom. Rows scrolled fully out have clip <= 0 and are
				// skipped, so they get no hitbox and no input either.
				int top = Math.max(y0, rowsY), clip = Math.min(y0 + headerH - FOCUS_STROKE, rowsY + rowsH) - top;
				if (clip <= 0) {
					continue;
				}
				int rx = boxX + sz.applyAsInt(10), rw = wZ - sz.applyAsInt(20);
				/* Hover pad over the whole row when the cursor is on it. */
				if (p.id != draggedPlayerId && ui.isHovered(rx, top, rw, clip)) {
					g.setColor(new Color(255, 255, 255, 30));
					g.fillRoundRect(rx, y0, rw, headerH - FOCUS_STROKE, 14, 14);
					ui.hoverChanged = true;
				}
				int middle = UiPainter.centerTextY(g, inner, y0, headerH - FOCUS_STROKE);
				int px = rx + sz.applyAsInt(10), pr = rx + rw - sz.applyAsInt(10);
				String tag = getPlayerLabel(p);
				// A non-empty tag takes a fixed 23 px before the name, whatever the scale.
				if (tag != null && !tag.isEmpty()) {
					drawTag(g, tag, px, y0 + (headerH - 13) / 2);
					px += 23;
				}
				String num = String.valueOf(p.ping);
				// The ping column is at least 26 px wide, and the name is clipped to the space
				// left before it less 6 px.
				int numW = Math.max(26, ui.measureText(g, box, num));
				// The row of the player being dragged turns grey. Admins show in gold and in the
				// bolder font.
				Color col = p.id == draggedPlayerId ? GREY : (p.admin ? UiPainter.goldColor : UiPainter.whiteText);
				g.setColor(col);
				ui.drawClippedText(g, p.admin ? small : inner, p.name, px, middle, pr - numW - px - 6);
				g.setColor(p.id == draggedPlayerId ? GREY : new Color(255, 255, 255, 130));
				ui.drawRightText(g, box, num, pr, middle);
				ui.recordHitbox("jugador:" + p.name, rx, top, rw, clip);
				// Admins start a drag only once the cursor moved past a small threshold.
				if (isAdmin && draggedPlayerId < 0 && ui.isHoverOnly(rx, top, rw, clip)
						&& (Math.abs(ui.mouseX - ui.hoverX) > 4 || Math.abs(ui.mouseY - ui.hoverY) > 4)) {
					draggedPlayerId = p.id;
				}

				// A click that was not the end of a drag opens the player. rowClicked keeps that
				// same click from also joining the column's team below.
				if (ui.isDragReleasedIn(rx, top, rw, clip) && ui.isClicked(rx, top, rw, clip)) {
					focusedPlayerId = p.id;
					result = MenuAction.JUGADOR;
					rowClicked = true;
				}
			}
			g.setClip(holder);
			/* Scroll bar when they do not all fit. */
			if (totalH > rowsH) {
				long visible = rowsH;
				int thumbH = Math.max(20, (int) (visible * visible / totalH));
				g.setColor(new Color(255, 255, 255, 70));
				g.fillRoundRect(boxX + wZ - sz.applyAsInt(10), rowsY + (int) ((long) (rowsH - thumbH) * teamScrollOffsets[k] / rows), 5, thumbH, 5, 5);
			}
			// While teams are closed, the column's hitbox id carries the disabled prefix.
			ui.recordHitbox(enabled ? colLabels[k] : "apagado:" + colLabels[k], boxX, boxY, wZ, height);
			ui.registerTooltip(colLabels[k], enabled, boxX, boxY, wZ, height);
			if (enabled && bodyHover && !rowClicked && draggedPlayerId < 0) {
				ui.hoverChanged = true;
			}
			// The reset overlay is a 36-unit square in the bottom corner: right for red, left for
			// blue. It is tested against ui.frameX/frameY first, so a click on it does not also
			// join the team.
			final int overlay = sz.applyAsInt(36);
			int oX = k == 0 ? boxX + wZ - overlay - sz.applyAsInt(10) : boxX + sz.applyAsInt(10);
			int oY = boxBottom - overlay - sz.applyAsInt(10);
			boolean overlayHover = isAdmin && k != 1 && isInside(ui.frameX, ui.frameY, oX, oY, overlay, overlay);
			// Clicking the column (not a row nor its reset button) joins that team.
			if (enabled && !rowClicked && !overlayHover && draggedPlayerId < 0 && ui.consumeClick(boxX, boxY, wZ, height)) {
				result = colPick[k];
			}
			if (isAdmin && k != 1) {
				int iconSize = sz.applyAsInt(36);
				int iconX = k == 0 ? boxX + wZ - iconSize - sz.applyAsInt(10) : boxX + sz.applyAsInt(10);
				int iconY = boxBottom - iconSize - sz.applyAsInt(10);
				String ovId = (k == 0 ? "ResetRed" : "ResetBlue");
				// The corner radius equals the size, so the button is a circle, and it is disabled
				// during a match. The arrow points right on red and left on blue, nudged 1 px to
				// balance the triangle.
				if (drawFilledButton(g, iconX, iconY, iconSize, iconSize, ovId, !inMatch, new Color(0, 0, 0, 90), new Color(0, 0, 0, 140), new Color(0, 0, 0, 170), new Color(255, 255, 255, 60), iconSize, 1)) {
					result = k == 0 ? MenuAction.RESET_ROJO : MenuAction.RESET_AZUL;
				}
				int cx = iconX + iconSize / 2, cy = iconY + iconSize / 2 + ui.pressOffset, half = sz.applyAsInt(6);
				g.setColor(inMatch ? ICON_DIM : UiPainter.whiteText);
				if (k == 0) {
					g.fillPolygon(new int[] {
							cx - half + 1, cx - half + 1, cx + half + 1
					}, new int[] {
							cy - half, cy + half, cy
					}, 3);
				} else {
					g.fillPolygon(new int[] {
							cx + half - 1, cx + half - 1, cx - half - 1
					}, new int[] {
							cy - half, cy + half, cy
					}, 3);
				}
			}
		}
		/* Limits + pick: cards with a name and trailing value. */
		boolean panels = isAdmin && !inMatch;
		double captionSize = s * 23.0;
		Font captionFont = ui.getScaledFont(1, captionSize);
		Font valueFont2 = ui.getScaledFont(4, s * 27.0);
		Font pickFont = ui.getScaledFont(4, captionSize);
		String[] limNames = {
				"Score limit", "Time limit"
		};
		int[] values = {
				state.scoreLimit, state.timeLimit
		};
		for (int k = 0; k < 2; k++) {
			int fy = fieldY[k];
			// A click opens the list for this card and clears ui.hasFrame. The list's release
			// check then waits for a new release frame instead of taking this click as a pick.
			if (drawFilledButton(g, fieldX, fy, fieldW, fieldH, limNames[k], panels, BUTTON_FILL, BUTTON_HOVER, BUTTON_BORDER, BUTTON_STROKE, sc.applyAsDouble(22), Math.max(1, sc.applyAsDouble(2)))) {
				openDropdownIndex = k;
				ui.hasFrame = false;
			}
			g.setColor(panels ? SCORE_LABEL : UiPainter.blendColor(SCORE_LABEL, CARD_BG, 0.25));
			ui.drawText(g, captionFont, limNames[k], fieldX + sz.applyAsInt(20), UiPainter.centerTextY(g, captionFont, fy, fieldH) + ui.pressOffset);
			g.setColor(panels ? SCORE_VALUE : UiPainter.blendColor(SCORE_VALUE, CARD_BG, 0.3));
			// The value is right-aligned 36 units before the card's right edge.
			ui.drawRightText(g, valueFont2, String.valueOf(values[k]), fieldX + fieldW - sz.applyAsInt(36), UiPainter.centerTextY(g, valueFont2, fy, fieldH) + ui.pressOffset);
		}
		// The pick card: a button for admins, a plain card for guests.
		int py = fieldY[2];
		if (isAdmin) {
			if (drawFilledButton(g, fieldX, py, fieldW, fieldH, "Pick", !inMatch, BUTTON_FILL, BUTTON_HOVER, BUTTON_BORDER, BUTTON_STROKE, sc.applyAsDouble(22), Math.max(1, sc.applyAsDouble(2)))) {
				result = MenuAction.PICK;
			}
		} else {
			// Guests get the same card inset by 1 px, with no hover, no press and no hitbox.
			RoundRectangle2D.Double pickFill = new RoundRectangle2D.Double(fieldX + 1, py + 1, fieldW - 2, fieldH - 2, sc.applyAsDouble(22), sc.applyAsDouble(22));
			g.setColor(BUTTON_FILL);
			g.fill(pickFill);
			g.setStroke(new BasicStroke((float) Math.max(1.0, sc.applyAsDouble(2))));
			g.setColor(BUTTON_STROKE);
			g.draw(pickFill);
		}
		// Shrinks the stadium name until it fits the card (down to 16 units).
		String pickText;
		if (state.stadium == null) {
			pickText = "";
		} else {
			pickText = state.stadium.name;
		}
		// Each pass derives the font at captionSize and then lowers captionSize by one unit (s).
		// The loop stops at 16 units or once the name fits the card less 40 units; a name still
		// too wide is clipped when drawn.
		while (captionSize > s * 16.0 && ui.measureText(g, pickFont, pickText) > fieldW - sz.applyAsInt(40)) {
			pickFont = ui.getScaledFont(4, captionSize);
			captionSize -= s;
		}

		// The stadium name starts 20 units into the card, and only the admin button makes it sink
		// with the press.
		int py2 = fieldX + sz.applyAsInt(20);
		g.setColor(DESCRIPTION_TEXT);
		ui.drawClippedText(g, pickFont, state.stadium == null ? "" : state.stadium.name, py2, UiPainter.centerTextY(g, pickFont, py, fieldH) + (isAdmin ? ui.pressOffset : 0), fieldW - sz.applyAsInt(40));
		// Resets the shared offset so later drawing that does not follow its own button is not
		// shifted.
		ui.pressOffset = 0;
		// Start / Stop + Pause and the action buttons.
		final int cardY = oy.applyAsInt(464);
		int iconSize = sz.applyAsInt(64);
		Font actionFont = ui.getScaledFont(4, s * 32.0);
		// Admins see Start outside a match, or Stop and Pause during one. Guests get neither.
		if (isAdmin && !inMatch) {
			int ux = ox.applyAsInt(430), uw = sz.applyAsInt(357);
			Color start = START_TOP;
			if (drawFilledButton(g, ux, cardY, uw, iconSize, "Start game", true, start, START_MID, START_BOTTOM, start, sc.applyAsDouble(12), 0)) {
				result = MenuAction.START;
			}
			g.setColor(UiPainter.whiteText);
			ui.drawCenteredText(g, actionFont, "Start game", ux, uw, UiPainter.centerTextY(g, actionFont, cardY, iconSize) + ui.pressOffset);
		} else if (isAdmin) {
			int sx = ox.applyAsInt(430), sw = sz.applyAsInt(270);
			if (drawFilledButton(g, sx, cardY, sw, iconSize, "Stop game", true, STOP_TOP, STOP_MID, STOP_BOTTOM, new Color(16743034), sc.applyAsDouble(12), Math.max(1, sc.applyAsDouble(2)))) {
				result = MenuAction.STOP;
			}
			g.setColor(UiPainter.whiteText);
			ui.drawCenteredText(g, actionFont, "Stop game", sx, sw, UiPainter.centerTextY(g, actionFont, cardY, iconSize) + ui.pressOffset);
			// Shown as paused only when the match countdown is exactly 120. The pause button then reads
			// Resume and shows a play triangle instead of two bars.
			boolean paused = state.match.countdown == 120;
			int pux = ox.applyAsInt(717), pw = sz.applyAsInt(70);
			if (drawFilledButton(g, pux, cardY, pw, iconSize, paused ? "Resume (P)" : "Pause (P)", true, BUTTON_FILL, BUTTON_HOVER, BUTTON_BORDER, BUTTON_STROKE, sc.applyAsDouble(12), Math.max(1, sc.applyAsDouble(2)))) {
				result = MenuAction.PAUSE;
			}
			// The icon center of the pause button, shifted down with its press.
			int mx = pux + pw / 2, my = cardY + iconSize / 2 + ui.pressOffset;
			g.setColor(UiPainter.whiteText);
			if (paused) {
				g.fillPolygon(new int[] {
						mx - sz.applyAsInt(9), mx - sz.applyAsInt(9), mx + sz.applyAsInt(12)
				}, new int[] {
						my - sz.applyAsInt(14), my + sz.applyAsInt(14), my
				}, 3);
			} else {
				int barW = sz.applyAsInt(7), barH = sz.applyAsInt(28);
				g.fillRoundRect(mx - sz.applyAsInt(11), my - barH / 2, barW, barH, 3, 3);
				g.fillRoundRect(mx + sz.applyAsInt(4), my - barH / 2, barW, barH, 3, 3);
			}
		}
		// Action row: recording dot, link and leave icons.
		final int row = sz.applyAsInt(66);
		// Rec, Link and Leave are enabled for everyone. They are 66 units wide on a 75-unit pitch
		// from reference x 867, and their labels double as button ids. Rec draws a dot; the others
		// use IconDrawer icons looked up by label.
		final String[] icons = {
				"Rec", "Link", "Leave"
		};
		final MenuAction[] actions = {
				MenuAction.REC, MenuAction.LINK, MenuAction.LEAVE
		};
		for (int k = 0; k < icons.length; k++) {
			int ix = ox.applyAsInt(k * 75 + 867);
			if (drawFilledButton(g, ix, cardY, row, iconSize, icons[k], true, BUTTON_FILL, BUTTON_HOVER, BUTTON_BORDER, BUTTON_STROKE, sc.applyAsDouble(12), Math.max(1, sc.applyAsDouble(2)))) {
				result = actions[k];
			}
			int cx = ix + row / 2, cy = cardY + iconSize / 2 + ui.pressOffset;
			if (k == 0) {
				int d = sz.applyAsInt(14);
				g.setColor(recording ? REC_ACTIVE : UiPainter.whiteText);
				g.fillOval(cx - d, cy - d, d * 2, d * 2);
			} else {
				double size = sc.applyAsDouble(30);
				g.setColor(UiPainter.whiteText);
				IconDrawer.drawIcon(g, IconDrawer.indexOfLabel(icons[k]), cx - size / 2, cy - size / 2, size);
			}
		}
		// The shared offset and the saved input lock are restored before the overlays, so the
		// ghost and the list draw and react normally.
		ui.pressOffset = 0;
		ui.inputLocked = wasLocked;

		/* Ghost with the player name attached to the cursor while dragging. */
		if (draggedPlayerId >= 0) {
			Player dragged = state.findPlayer(draggedPlayerId);
			if (dragged != null) {
				// The ghost is at most 260 px wide and 32 px tall, centered on the cursor. It is
				// drawn after the card, so it stays on top.
				int ghostWidth = Math.min(sz.applyAsInt(260), 260);
				int ghostX = ui.mouseX - ghostWidth / 2, ghostY = ui.mouseY - 16;
				g.setColor(new Color(13, 24, 52, 235));
				g.fillRoundRect(ghostX, ghostY, ghostWidth, 32, 16, 16);
				g.setColor(UiPainter.focusRing);
				g.drawRoundRect(ghostX, ghostY, ghostWidth - 1, 31, 16, 16);
				g.setColor(dragged.admin ? UiPainter.goldColor : UiPainter.whiteText);
				ui.drawClippedText(g, ui.mediumFont, dragged.name, ghostX + 10, UiPainter.centerTextY(g, ui.mediumFont, ghostY, 32), ghostWidth - 20);
			}
		}
		// Limit list on top of everything.
		if (openDropdownIndex >= 0 && !wasLocked) {
			int[] pos = popupPosition(openDropdownIndex, popupW, popupH, screenW, screenH);
			final int current = openDropdownIndex == 0 ? state.scoreLimit : state.timeLimit;
			g.setColor(new Color(857392));
			g.fillRoundRect(pos[0], pos[1], popupW, popupH, 12, 12);
			g.setColor(FOCUS_ACCENT);
			g.drawRoundRect(pos[0], pos[1], popupW - 1, 301, 12, 12);
			for (int k = 0; k < 15; k++) {
				int rowY = pos[1] + 1 + k * 20;
				boolean hot = ui.isHovered(pos[0] + 1, rowY, popupW - 2, 20);
				if (hot) {
					ui.hoverChanged = true;
				}
				if (hot || k == current) {
					g.setColor(hot ? new Color(1982074) : new Color(1451853));
					g.fillRect(pos[0] + 2, rowY, popupW - 4, 20);
				}
				g.setColor(k == current ? SCORE_VALUE : UiPainter.whiteText);
				ui.drawText(g, ui.regularFont, String.valueOf(k), pos[0] + 12, UiPainter.centerTextY(g, ui.regularFont, rowY, 20));
				ui.recordHitbox("opcion:" + k, pos[0] + 1, rowY, popupW - 2, 20);
			}
		}
		return result;
	}

	/* Position of the limit list next to the field it belongs to, kept inside the screen. */
	private int[] popupPosition(final int index, final int w, final int h, final int screenW, final int screenH) {
		// Before the first dark draw the bounds are null and the list goes to (4, 4). Otherwise it
		// sits 8 px right of the field, centered on it and kept 4 px inside the screen. Example: a
		// field at x 100, y 400, 268x42 on a 1280x720 screen gives x 376 and y 270.
		int[] bounds = columnBounds[index];
		if (bounds == null) {
			return new int[] {
					4, 4
			};
		}
		int px = Math.min(screenW - w - 4, bounds[0] + bounds[2] + 8);
		int py = Math.max(4, Math.min(screenH - h - 4, bounds[1] + bounds[3] / 2 - h / 2));
		return new int[] {
				px, py
		};
	}

	/* Label to the left of a lobby field. */
	private void drawFieldLabel(final Graphics2D g, final int x, final int y, final String text) {
		g.setColor(UiPainter.secondaryText);
		// The label is centered on a 22 px row starting at y, matching the 22 px value fields
		// beside it.
		Font font = UiPainter.darkTheme ? ui.semiboldFont : ui.regularFont;
		ui.drawText(g, font, text, x, UiPainter.centerTextY(g, font, y, 22));
	}

	/* Lock/Unlock button with a padlock icon. */
	private boolean drawLockButton(final Graphics2D g, final int x, final int y, final int w, final boolean locked) {
		String label = locked ? "Unlock" : "Lock";
		// The padlock body is 10x8 with a 6x11 shackle arc above it. Icon and label are centered
		// as one group: iconW (17 dark, 14 light) plus the label width.
		int h = UiPainter.getRowHeight();
		boolean clicked = ui.drawToggleButton(g, x, y, w, h, true, UiPainter.buttonGradient, label);
		int top = y + ui.pressOffset;
		int iconW = UiPainter.darkTheme ? 17 : 14;
		int lx = x + (w - (iconW + ui.measureText(g, ui.boldFont, label))) / 2;
		int ly = top + h / 2;
		g.setColor(UiPainter.whiteText);
		g.fillRoundRect(lx, ly - 1, 10, 8, 2, 2);
		Stroke stroke = g.getStroke();
		g.setStroke(new BasicStroke(1.6F));
		// The open shackle is drawn shifted to the left.
		g.drawArc(locked ? lx + 2 : lx + 6, ly - 7, 6, 11, 0, 180);
		g.setStroke(stroke);
		ui.drawText(g, ui.boldFont, label, lx + iconW, ui.centerBoldTextY(g, top, h));
		return clicked;
	}

	/* Width of an action button with an icon for the given label. */
	private int actionButtonWidth(final Graphics2D g, final String text) {
		// The extra 51 px hold the icon and padding. drawActionButton puts the icon at x + 20 and
		// the text at x + 36.
		return ui.measureText(g, ui.boldFont, text) + 51;
	}

	/* Action button with an icon: 0 = play, 1 = stop, otherwise pause. */
	private boolean drawActionButton(final Graphics2D g, final int x, final int y, final int w, final int kind, final String text, final Color[] colors) {
		int h = UiPainter.getRowHeight();
		boolean clicked = ui.drawToggleButton(g, x, y, w, h, true, colors, text);
		int top = y + ui.pressOffset;
		g.setColor(ui.pickTextColor(colors, true, UiPainter.whiteText));
		int ix = x + 20;
		int cy = top + h / 2;
		// kind 0 draws a 10 px play triangle, 1 draws a 10 px square, and any other value draws
		// two 4 px bars.
		if (kind == 0) {
			g.fillPolygon(new int[] {
					ix, ix, x + 30
			}, new int[] {
					cy - 6, cy + 6, cy
			}, 3);
		} else if (kind == 1) {
			g.fillRect(ix, cy - 5, 10, 10);
		} else {
			g.fillRect(ix, cy - 5, 4, 10);
			g.fillRect(x + 26, cy - 5, 4, 10);
		}
		ui.drawText(g, ui.boldFont, text, x + 36, ui.centerBoldTextY(g, top, h));
		return clicked;
	}

	/**
	 * Skips everything while suppressed. Otherwise it requests the darkened image at the current
	 * transform's x scale and stretches it over the screen.
	 */
	void drawBackground(final Graphics2D g, final int screenW, final int screenH) {
		if (suppressed) {
			return;
		}
		if (useImageSource && imageSource != null) {
			g.drawImage(imageSource.renderDarkenedBackdrop(screenW, screenH, g.getTransform().getScaleX()), 0, 0, screenW, screenH, null);
			return;
		}
		ui.fillBackground(g, 0, 0, screenW, screenH);
	}

	/* Translucent layer over the whole screen behind a dialog. */
	void drawDimmer(final Graphics2D g, final int screenW, final int screenH) {
		g.setColor(UiPainter.adaptColor(BACKDROP_COLOR));
		g.fillRect(0, 0, screenW, screenH);
	}

	/* The selected room, if it is still listed and visible. */
	RoomList.RoomEntry findSelectedRoom(final RoomList list) {
		// Returns null when nothing is selected, when the room has left the list, or when a filter
		// now hides it. A hidden selection is therefore treated like no selection.
		if (selectedRoomId == null) {
			return null;
		}
		for (RoomList.RoomEntry entry : list.rooms) {
			if (entry.id.equals(selectedRoomId) && isRoomVisible(entry)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Room browser: filters the rooms, shows an optional notice, a scrolling table and a column of
	 * action buttons. Clicking a row stores selectedRoomId.
	 */
	MenuAction drawRoomList(final Graphics2D g, final int screenW, final int screenH, final RoomList rooms) {
		applyRenderHints(g);
		drawBackground(g, screenW, screenH);
		MenuAction result = MenuAction.NADA;
		List<RoomList.RoomEntry> visible = new ArrayList<>();
		// Only visible rooms count toward the player total shown in the status line.
		int totalPlayers = 0;
		for (RoomList.RoomEntry r : rooms.rooms) {
			if (isRoomVisible(r)) {
				visible.add(r);
				totalPlayers += r.players;
			}
		}
		int panelW = Math.min(UiPainter.darkTheme ? 760 : 650, screenW - 10);
		String notice = rooms.notice;
		// The optional notice is wrapped to the panel width less 20 px. Its panel is 21 px per
		// line plus 26, and the list panel is pushed down by that height.
		List<String> noticeLines = notice == null ? null : wrapText(g, ui.regularFont, notice, panelW - 20);
		int noticeH = noticeLines == null ? 0 : noticeLines.size() * 21 + 26;
		// The list panel height is clamped to 240..700 within the space below the header, and both
		// panels are centered vertically in what remains. Example: screenH 720, headerBottom 50
		// and no notice give panelH 660 and panelY 55.
		int panelH = Math.max(240, Math.min(700, screenH - headerBottom - 10 - noticeH));
		int panelX = (screenW - panelW) / 2;
		int panelY = headerBottom + 5 + Math.max(0, (screenH - headerBottom - 10 - panelH - noticeH) / 2);
		if (noticeLines != null) {
			ui.drawPanel(g, panelX, panelY, panelW, noticeH - 6);
			g.setColor(UiPainter.whiteText);
			for (int i = 0; i < noticeLines.size(); i++) {
				ui.drawText(g, ui.regularFont, noticeLines.get(i), panelX + 10, panelY + 25 + i * 21);
			}
			panelY += noticeH;
		}
		ui.drawPanel(g, panelX, panelY, panelW, panelH);
		int innerX = panelX + 10;
		int innerW = panelW - 20;
		int panelBottom = panelY + panelH;
		int innerBottom = panelBottom - 10;
		int titleBottom = ui.drawSectionHeaderShort(g, "Room list", innerX, panelY + 10, innerW);
		g.setColor(UiPainter.secondaryText);
		String status;
		// "Loading" shows only while nothing is visible yet. Once rooms arrive, the count replaces
		// it even if loading continues.
		if (rooms.loading && visible.isEmpty()) {
			status = "Loading...";
		} else {
			status = totalPlayers + " players in " + visible.size() + " rooms";
		}
		ui.drawRightText(g, ui.regularFont, status, panelX + panelW - 12, panelY + 33);
		ui.drawText(g, ui.regularFont, "Tip: Join rooms near you to reduce lag.", innerX, titleBottom + 12);
		int buttonsY = titleBottom + 20;
		int buttonH = UiPainter.getRowHeight();
		// One width serves the whole button column: the widest of three labels less 4, but at
		// least 128.
		int buttonW = Math.max(128,
				Math.max(ui.getButtonWidth(g, "Join by link"),
						Math.max(ui.getButtonWidth(g, "Create Room"), ui.getButtonWidth(g, "Change Nick"))) - 4);
		int buttonX = innerX + innerW - buttonW;
		// The selection counts only if its room is visible, so Join is disabled while the selected
		// room is filtered out.
		RoomList.RoomEntry selected = null;
		for (RoomList.RoomEntry r : visible) {
			if (r.id.equals(selectedRoomId)) {
				selected = r;
			}
		}
		// Later buttons overwrite result, so if several fire in one frame the last one checked
		// wins. Refresh is disabled while loading.
		if (ui.drawButton(g, buttonX, buttonsY, buttonW, buttonH, "Refresh", !rooms.loading)) {
			result = MenuAction.REFRESH;
		}
		if (ui.drawIconButton(g, buttonX, buttonsY + buttonH + 6, buttonW, buttonH, "Join Room", selected != null)) {
			result = MenuAction.JOIN;
		}
		int step = buttonH + 6;
		if (ui.drawIconButton(g, buttonX, buttonsY + step * 2, buttonW, buttonH, "Create Room", true)) {
			result = MenuAction.CREATE;
		}
		if (ui.drawButton(g, buttonX, buttonsY + step * 3, buttonW, buttonH, "Join by link", true)) {
			result = MenuAction.PORLINK;
		}
		// Settings and Change Nick are anchored to the panel bottom; the other four buttons hang
		// from the top.
		int lastY = innerBottom - buttonH;
		if (ui.drawButton(g, buttonX, lastY - step, buttonW, buttonH, "Settings", true)) {
			result = MenuAction.SETTINGS;
		}
		if (ui.drawButton(g, buttonX, lastY, buttonW, buttonH, "Change Nick", true)) {
			result = MenuAction.NICK;
		}
		// The table takes the width left of the button column. Names get all but the last 207 px,
		// which hold the players, pass and distance columns at +6, +66 and +106.
		int listW = panelW - 26 - buttonW;
		int rowW = listW - 12;
		int nameW = listW - 207;
		int colsX = innerX + nameW;
		if (UiPainter.darkTheme) {
			Font font = getTrackedFont();
			int headY = UiPainter.centerTextY(g, font, buttonsY, 25);
			g.setColor(UiPainter.secondaryText);
			ui.drawText(g, font, "NAME", panelX + 12, headY);
			ui.drawText(g, font, "PLAYERS", colsX + 6, headY);
			ui.drawText(g, font, "PASS", colsX + 66, headY);
			ui.drawText(g, font, "DISTANCE", colsX + 106, headY);
			g.setColor(UiPainter.borderColor);
			g.fillRect(innerX, titleBottom + 45, listW, 1);
		} else {
			int headY = UiPainter.centerTextY(g, ui.regularFont, buttonsY, 25);
			g.setColor(UiPainter.whiteText);
			ui.drawText(g, ui.regularFont, "Name", innerX, headY);
			ui.drawText(g, ui.regularFont, "Players", colsX + 6, headY);
			ui.drawText(g, ui.regularFont, "Pass", colsX + 66, headY);
			ui.drawText(g, ui.regularFont, "Distance", colsX + 106, headY);
			g.setColor(GREY);
			g.fillRect(innerX, titleBottom + 45, listW, 2);
		}
		// Rows are 22 px. The wheel moves 66 px (three rows) per step, clamped to 0..max(0,
		// content - viewport).
		int listY = titleBottom + 52;
		int listH = panelBottom - 46 - listY;
		int contentH = visible.size() * 22;
		if (ui.isHovered(innerX, listY, listW, listH)) {
			roomListScroll += ui.frameWheel * 66;
		}
		int maxScroll = contentH - listH;
		roomListScroll = Math.max(0, Math.min(roomListScroll, Math.max(0, maxScroll)));
		Shape clip = g.getClip();
		g.clipRect(innerX, listY, listW, listH);
		// Iteration starts at the first row that can show (scroll / 22) and stops at the first row
		// starting at or below the list bottom. With scroll 50 it starts at row 2, drawn 6 px
		// above the list top and clipped.
		for (int i = roomListScroll / 22; i < visible.size(); i++) {
			RoomList.RoomEntry room = visible.get(i);
			int rowY = listY + i * 22 - roomListScroll;
			int listBottom = listY + listH;
			if (rowY >= listBottom) {
				break;
			}
			int top = Math.max(rowY, listY);
			int rowBottom = rowY + 22;
			int bottom = Math.min(rowBottom, listBottom);
			boolean isSelected = room.id.equals(selectedRoomId);
			// Featured styling exists only in the dark theme: a fading gold glow, a 3 px gold bar
			// on the left, and a bold name indented 9 px.
			boolean featured = UiPainter.darkTheme && room.featured;
			if (featured) {
				Paint paint = g.getPaint();
				float fx = innerX;
				g.setPaint(new GradientPaint(fx, 0.0F, SELECTED_GLOW, fx + rowW * 0.7F, 0.0F, new Color(255, 231, 124, 0)));
				g.fillRect(innerX, rowY, rowW, 22);
				g.setPaint(paint);
				g.setColor(UiPainter.goldColor);
				g.fillRect(innerX, rowY, 3, 22);
			}
			// Selection takes precedence over hover. The hover test uses only the visible part of
			// the row.
			if (isSelected || ui.isHovered(innerX, top, rowW, bottom - top)) {
				g.setColor(isSelected ? UiPainter.highlightColor : UiPainter.hoverFill);
				g.fillRect(innerX, rowY, rowW, 22);
			}
			// Rooms below version 9 are drawn muted.
			boolean outdated = room.version < 9;
			Color nameColor = outdated ? UiPainter.mutedText : UiPainter.whiteText;
			Color infoColor = outdated ? UiPainter.mutedText : UiPainter.secondaryText;
			g.setColor(nameColor);
			Font font = featured ? getScaledFont() : ui.regularFont;
			int textY = UiPainter.centerTextY(g, ui.regularFont, rowY, 22);
			ui.drawClippedText(g, font, room.name, innerX + (featured ? 9 : 2), textY, nameW - (featured ? 13 : 6));
			g.setColor(infoColor);
			ui.drawText(g, ui.regularFont, room.players + "/" + room.capacity, colsX + 6, textY);
			ui.drawText(g, ui.regularFont, room.locked ? "Yes" : "No", colsX + 66, textY);
			int distanceX = colsX + 106;
			// A country tag takes the start of the distance column and pushes the distance 24 px
			// right. A NaN distance shows a dash.
			if (!room.countryCode.isEmpty()) {
				drawTag(g, room.countryCode, distanceX, rowY + 5);
				distanceX = colsX + 130;
			}
			g.setColor(infoColor);
			ui.drawText(g, ui.regularFont, Double.isNaN(room.distance) ? "\u2014" : (int) room.distance + "km", distanceX, textY);
			// Hitboxes are recorded only for rows that lie fully inside the list.
			if (rowY >= listY && rowBottom <= listBottom) {
				ui.recordHitbox("fila:" + room.name, innerX, rowY, rowW, 22);
			}
			// A click selects the room. When ui.clicked is also set, the same frame returns JOIN.
			if (ui.isClicked(innerX, top, rowW, bottom - top)) {
				selectedRoomId = room.id;
				if (ui.clicked) {
					result = MenuAction.JOIN;
				}
			}
		}
		g.setClip(clip);
		// The thumb is at least 25 px and uses the same proportional math as the team columns.
		// maxScroll is positive inside this guard.
		if (contentH > listH) {
			long visibleH = listH;
			int thumbH = Math.max(25, (int) (visibleH * visibleH / contentH));
			g.setColor(UiPainter.pressedFill);
			g.fillRoundRect(innerX + listW - 8, listY + (int) ((long) (listH - thumbH) * roomListScroll / maxScroll), 7, thumbH, 7, 7);
		}
		// The toggles sit 30 px above the panel bottom. Each returns its new state and writes its
		// drawn width into widthOut, so the next starts 6 px after it. Because the visible list
		// was built at the top, changes take effect on the next frame.
		int checkY = panelBottom - 30;
		int[] widthOut = new int[1];
		showLocked = ui.drawSelectorRow(g, innerX, checkY, 20, "Show locked", showLocked, widthOut);
		int checkX = innerX + (widthOut[0] + 6);
		showFull = ui.drawSelectorRow(g, checkX, checkY, 20, "Show full", showFull, widthOut);
		checkX += widthOut[0] + 6;
		showEmpty = ui.drawSelectorRow(g, checkX, checkY, 20, "Show empty", showEmpty, widthOut);
		return result;
	}

	/**
	 * Nickname entry. The dark theme adds the logo above a wider box.
	 */
	MenuAction drawNickDialog(final Graphics2D g, final int screenW, final int screenH, final String nick) {
		if (UiPainter.darkTheme) {
			int boxW = Math.min(340, screenW - 10);
			int boxH = 142;
			applyRenderHints(g);
			BufferedImage logo = getLogoImage();
			// When the logo loaded, 130 px above the box are kept for the 112 px image. boxY
			// centers box and logo together and is at least logoSpace + 5, so the logo starts at y
			// 5 or lower on screen.
			int logoSpace = logo == null ? 0 : 130;
			int boxX = (screenW - boxW) / 2;
			int boxY = Math.max(logoSpace + 5, (screenH - boxH - logoSpace) / 2 + logoSpace);
			if (logo != null) {
				RenderingHints.Key key = RenderingHints.KEY_INTERPOLATION;
				Object previous = g.getRenderingHint(key);
				g.setRenderingHint(key, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(logo, (screenW - 112) / 2, boxY - logoSpace, 112, 112, null);
				// The old interpolation hint is put back only when one was set before.
				if (previous != null) {
					g.setRenderingHint(key, previous);
				}
			}
			ui.drawPanel(g, boxX, boxY, boxW, boxH);
			int innerX = boxX + 10;
			int innerW = boxW - 20;
			int fieldY = ui.drawSectionHeaderShort(g, "Choose nickname", innerX, boxY + 10, innerW);
			ui.drawTextField(g, innerX, fieldY, innerW, "Nick:", nick, false);
			// Ok needs a nick that is not blank after trimming.
			if (ui.drawIconButton(g, innerX, fieldY + 36, innerW, 30, "Ok", !nick.trim().isEmpty())) {
				return MenuAction.OK;
			}
			return MenuAction.NADA;
		}
		int[] pos = drawCenteredBox(g, screenW, screenH, 300, 131);
		int fieldY = ui.drawSectionHeaderShort(g, "Choose nickname", pos[0] + 10, pos[1] + 10, 280);
		ui.drawTextField(g, pos[0] + 10, fieldY, 280, "Nick:", nick, false);
		if (ui.drawButton(g, pos[0] + 100, fieldY + 32, 100, 25, "Ok", !nick.trim().isEmpty())) {
			return MenuAction.OK;
		}
		return MenuAction.NADA;
	}

	/**
	 * Password prompt with Cancel and Ok side by side.
	 */
	MenuAction drawPasswordDialog(final Graphics2D g, final int screenW, final int screenH, final String password) {
		int[] pos = drawCenteredBox(g, screenW, screenH, 300, UiPainter.getRowHeight() + 116);
		int fieldY = ui.drawSectionHeaderShort(g, "Password required", pos[0] + 10, pos[1] + 10, 280);
		ui.drawTextField(g, pos[0] + 10, fieldY, 280, "Password:", password, false);
		int buttonW = 137;
		MenuAction result = MenuAction.NADA;
		int buttonY = fieldY + 42;
		if (ui.drawButton(g, pos[0] + 10, buttonY, buttonW, UiPainter.getRowHeight(), "Cancel", true)) {
			result = MenuAction.CANCEL;
		}
		// Ok returns at once, so it takes precedence over Cancel in the same frame.
		if (ui.drawIconButton(g, pos[0] + 153, buttonY, buttonW, UiPainter.getRowHeight(), "Ok", true)) {
			return MenuAction.OK;
		}
		return result;
	}

	/**
	 * Join-by-link dialog. A non-null problem is shown in red under the hint and gets its own
	 * hitbox.
	 */
	MenuAction drawJoinByLinkDialog(final Graphics2D g, final int screenW, final int screenH, final String link, final String problem) {
		String hint = "Peg\u00e1 el link de la sala (haxball.com/play?c=\u2026)";
		// The box widens to fit the hint plus 40 px, from 380 up to the screen width less 10. It
		// grows 20 px when a problem is shown.
		int boxW = Math.min(screenW - 10, Math.max(380, ui.measureText(g, ui.regularFont, hint) + 40));
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, (problem != null ? 20 : 0) + 128 + UiPainter.getRowHeight() + 10);
		int innerX = pos[0] + 10;
		int innerW = boxW - 20;
		int fieldY = ui.drawSectionHeaderShort(g, "Join by link", innerX, pos[1] + 10, innerW);
		ui.drawTextField(g, innerX, fieldY, innerW, "Link:", link, false);
		ui.recordHitbox("campo:link", innerX, fieldY, innerW, 26);
		g.setColor(UiPainter.secondaryText);
		ui.drawText(g, ui.regularFont, hint, innerX, fieldY + 48);
		int nextY = fieldY + 54;
		if (problem != null) {
			g.setColor(new Color(16746118));
			ui.drawText(g, ui.regularFont, problem, innerX, fieldY + 68);
			ui.recordHitbox("problema del link", innerX, nextY, innerW, 20);
			nextY = fieldY + 74;
		}
		int buttonY = nextY + 10;
		// Paste and Cancel get (boxW - 32) / 3 each and Join takes the rest. Join is enabled only
		// for a link that is not blank.
		int buttonW = (boxW - 32) / 3;
		MenuAction result = MenuAction.NADA;
		if (ui.drawButton(g, innerX, buttonY, buttonW, UiPainter.getRowHeight(), "Paste", true)) {
			result = MenuAction.PASTE;
		}
		if (ui.drawButton(g, innerX + buttonW + 6, buttonY, buttonW, UiPainter.getRowHeight(), "Cancel", true)) {
			result = MenuAction.CANCEL;
		}
		int joinOffset = (buttonW + 6) * 2;
		if (ui.drawIconButton(g, innerX + joinOffset, buttonY, innerW - joinOffset, UiPainter.getRowHeight(), "Join", !link.trim().isEmpty())) {
			return MenuAction.OK;
		}
		return result;
	}

	MenuAction drawConnecting(final Graphics2D g, final int screenW, final int screenH, final List<String> lines) {
		drawBackground(g, screenW, screenH);
		// The box is a fixed 300x300. Status lines run 20 px apart under the header, and Cancel
		// sits in the bottom-right corner.
		int[] pos = drawCenteredBox(g, screenW, screenH, 300, 300);
		int textY = ui.drawSectionHeaderShort(g, "Connecting", pos[0] + 10, pos[1] + 10, 280);
		g.setColor(UiPainter.whiteText);
		for (int i = 0; i < lines.size(); i++) {
			ui.drawText(g, ui.regularFont, lines.get(i), pos[0] + 10, textY + 12 + i * 20);
		}
		int cancelW = ui.getButtonWidth(g, "Cancel");
		if (ui.drawIconButtonColored(g, pos[0] + 290 - cancelW, pos[1] + 290 - UiPainter.getRowHeight(), cancelW, UiPainter.getRowHeight(), "Cancel", true, UiPainter.selectedGradient, UiPainter.whiteText, "Cancel")) {
			return MenuAction.CANCEL;
		}
		return MenuAction.NADA;
	}

	/**
	 * Create-room form. The field values come from the caller, while the player-limit list state
	 * lives in maxPlayersOpen.
	 */
	MenuAction drawCreateRoom(final Graphics2D g, final int screenW, final int screenH, final String roomName, final String password, final int maxPlayers, final boolean listed, final int focused) {
		drawBackground(g, screenW, screenH);
		applyRenderHints(g);
		int boxW = Math.min(350, screenW - 10);
		int boxH = UiPainter.getRowHeight() + 166 + UiPainter.getRowHeight() + 10;
		int boxX = (screenW - boxW) / 2;
		int boxY = Math.max(5, (screenH - boxH) / 2);
		int innerX = boxX + 10;
		int innerW = boxW - 20;
		int titleY = boxY + 10;
		int nameY = boxY + 64;
		MenuAction result = MenuAction.NADA;
		int optionCount = 19;
		// Each of the 19 options is 12..20 px tall, so the whole list fits the screen height less
		// 12. For example, screenH 300 gives 288 / 19 = 15 px rows. The list opens 152 px below
		// the box top, moved up to end 4 px above the screen bottom, but not above y 4.
		int optionH = Math.max(12, Math.min(20, (screenH - 12) / optionCount));
		int optionsH = optionH * optionCount;
		int listH = optionsH + 2;
		int listX = boxX + 125;
		int listW = boxW - 138;
		int dropdownY = boxY + 128;
		int listY = Math.max(4, Math.min(boxY + 152, screenH - 4 - listH));
		// A release over the open list picks the player limit (2..20).
		if (maxPlayersOpen && ui.hasFrame) {
			if (isInside(ui.frameX, ui.frameY, listX, listY + 1, listW, optionsH)) {
				// Example with 15 px rows: a release 46 px below the list top gives (46 - 1) / 15
				// = 3. The index is clamped to 0..18 before 2 is added, so the limit becomes 5.
				selectedMaxPlayers = Math.max(0, Math.min(18, (ui.frameY - listY - 1) / optionH)) + 2;
				result = MenuAction.CUPO;
			}
			maxPlayersOpen = false;
			ui.hasFrame = false;
		}
		boolean wasLocked = ui.inputLocked;
		// While the list is open the form controls draw with input locked. The lock is restored
		// before the list is drawn, so its rows react.
		if (maxPlayersOpen) {
			ui.inputLocked = true;
		}
		ui.drawPanel(g, boxX, boxY, boxW, boxH);
		ui.drawSectionHeaderShort(g, "Create room", innerX, titleY, innerW);
		// A click on a field moves the focus there and returns CAMPO. The focused parameter, not
		// focusedField, decides which field is drawn as focused.
		if (ui.drawInputField(g, innerX, nameY, innerW, "Room name:", 100, roomName, focused == 0, "Room name")) {
			focusedField = 0;
			result = MenuAction.CAMPO;
		}
		if (ui.drawInputField(g, innerX, boxY + 96, innerW, "Password:", 100, password, focused == 1, "Password")) {
			focusedField = 1;
			result = MenuAction.CAMPO;
		}
		if (UiPainter.darkTheme) {
			g.setColor(UiPainter.secondaryText);
			ui.drawText(g, ui.semiboldFont, "Max players:", boxX + 12, UiPainter.centerTextY(g, ui.semiboldFont, dropdownY, 26));
			// A click on the value button opens the list. The dark theme places it on the label
			// row; the light one places it 2 px lower and 22 px tall.
			if (ui.drawOutlinedButton(g, listX, dropdownY, boxW - 135, 26, String.valueOf(maxPlayers), true, "Max players")) {
				maxPlayersOpen = true;
			}
		} else {
			g.setColor(UiPainter.buttonGradient[0]);
			g.fillRoundRect(innerX, dropdownY, innerW, 26, 10, 10);
			g.setColor(UiPainter.whiteText);
			ui.drawText(g, ui.regularFont, "Max players:", boxX + 15, UiPainter.centerTextY(g, ui.regularFont, dropdownY, 26));
			if (ui.drawOutlinedButton(g, listX, boxY + 130, listW, 22, String.valueOf(maxPlayers), true, "Max players")) {
				maxPlayersOpen = true;
			}
		}
		int listedY = boxY + 160;
		if (ui.drawIconButtonColored(g, innerX, listedY, innerW, UiPainter.getRowHeight(), "Show in room list: " + (listed ? "Yes" : "No"), true, UiPainter.buttonGradient, UiPainter.whiteText, "Show in room list")) {
			result = MenuAction.LISTED;
		}
		int halfW = (boxW - 26) / 2;
		if (ui.drawButton(g, innerX, listedY + UiPainter.getFieldHeight(), halfW, UiPainter.getRowHeight(), "Cancel", true)) {
			result = MenuAction.CANCEL;
		}
		// Create is enabled once the room name is non-empty. Since later checks overwrite result,
		// Create takes precedence over Cancel and Listed in the same frame.
		if (ui.drawIconButton(g, innerX + halfW + 6, listedY + UiPainter.getFieldHeight(), innerW - halfW - 6, UiPainter.getRowHeight(), "Create", !roomName.isEmpty())) {
			result = MenuAction.CREATE;
		}
		ui.inputLocked = wasLocked;
		if (maxPlayersOpen) {
			g.setColor(UiPainter.buttonColor);
			g.fillRect(listX, listY, listW, listH);
			g.setColor(UiPainter.buttonGradient[0]);
			g.drawRect(listX, listY, boxW - 139, optionsH + 1);
			Font font = optionH < 18 ? ui.smallFont : ui.regularFont;
			for (int i = 0; i < optionCount; i++) {
				int itemY = listY + 1 + i * optionH;
				int itemX = boxX + 126;
				int itemW = boxW - 140;
				boolean hot = ui.isHovered(itemX, itemY, itemW, optionH);
				if (hot) {
					ui.hoverChanged = true;
				}
				// Values are index + 2. The row of the current maxPlayers is highlighted, and each
				// row records a hitbox under its value.
				if (hot || i + 2 == maxPlayers) {
					g.setColor(hot ? UiPainter.buttonGradient[1] : UiPainter.highlightColor);
					g.fillRect(itemX, itemY, itemW, optionH);
				}
				g.setColor(UiPainter.whiteText);
				int value = i + 2;
				ui.drawText(g, font, String.valueOf(value), boxX + 131, UiPainter.centerTextY(g, font, itemY, optionH));
				ui.recordHitbox("cupo:" + value, itemX, itemY, itemW, optionH);
			}
		}
		return result;
	}

	/**
	 * Wait screen shown while a room is being created; its only control is Cancel.
	 */
	MenuAction drawCreatingRoom(final Graphics2D g, final int screenW, final int screenH) {
		drawBackground(g, screenW, screenH);
		// The box holds the header, one status line and a bottom-right Cancel button.
		int boxH = UiPainter.getRowHeight() + 110;
		int[] pos = drawCenteredBox(g, screenW, screenH, 300, boxH);
		int textY = ui.drawSectionHeaderShort(g, "Creating room", pos[0] + 10, pos[1] + 10, 280);
		Color textColor = UiPainter.whiteText;
		g.setColor(textColor);
		ui.drawText(g, ui.regularFont, "Connecting...", pos[0] + 10, textY + 12);
		int cancelW = ui.getButtonWidth(g, "Cancel");
		if (ui.drawIconButtonColored(g, pos[0] + 290 - cancelW, pos[1] + boxH - 10 - UiPainter.getRowHeight(), cancelW, UiPainter.getRowHeight(), "Cancel", true, UiPainter.selectedGradient, textColor, "Cancel")) {
			return MenuAction.CANCEL;
		}
		return MenuAction.NADA;
	}

	/**
	 * Shorthand without a note and without the retry button.
	 */
	MenuAction drawTokenDialog(final Graphics2D g, final int screenW, final int screenH, final String token, final boolean rejected) {
		return drawTokenDialog(g, screenW, screenH, token, rejected, null, false);
	}

	/* Manual headless-token entry: instructions, token field and its buttons. */
	MenuAction drawTokenDialog(final Graphics2D g, final int screenW, final int screenH, final String token, final boolean rejected, final String note, final boolean showRetry) {
		drawBackground(g, screenW, screenH);
		applyRenderHints(g);
		int boxW = Math.min(480, screenW - 10);
		int innerW = boxW - 20;
		List<String> lines = new ArrayList<>();
		// A rejection text or a note comes first, followed by a blank line. That first blank line
		// also marks where the gold highlighting stops.
		boolean hasNote = rejected || (note != null && !note.isEmpty());
		if (rejected) {
			lines.addAll(wrapText(g, ui.regularFont,
					"HaxBall no acept\u00f3 ese token: puede estar vencido (duran unos minutos) o mal copiado. Hay que sacar otro.",
					innerW));
			lines.add("");
		} else if (hasNote) {
			lines.addAll(wrapText(g, ui.regularFont, note + " Se puede hacer a mano, ac\u00e1 abajo.", innerW));
			lines.add("");
		}
		lines.addAll(wrapText(g, ui.regularFont,
				"HaxBall pide comprobar que sos una persona antes de dejarte abrir una sala. Se hace en tu navegador, una vez por sala:",
				innerW));
		lines.add("");
		lines.addAll(wrapText(g, ui.regularFont, "1. Toc\u00e1 \"Open page\": se abre haxball.com/headlesstoken.", innerW));
		lines.addAll(wrapText(g, ui.regularFont, "2. Resolv\u00e9 ah\u00ed la comprobaci\u00f3n y copi\u00e1 el token que te da.",
				innerW));
		lines.addAll(wrapText(g, ui.regularFont, "3. Volv\u00e9 ac\u00e1, toc\u00e1 \"Paste\" y despu\u00e9s \"Create\".", innerW));
		int buttonH = UiPainter.getRowHeight();
		int spacing = UiPainter.getFieldHeight();
		// Box height: 20 px per text line, 104 px for header and field, two button rows, plus one
		// more row when the retry button shows.
		int boxH = lines.size() * 20 + 104 + buttonH + 6 + buttonH;
		int retryH = showRetry ? buttonH + 6 : 0;
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, boxH + retryH + 10);
		int innerX = pos[0] + 10;
		int textY = ui.drawSectionHeaderShort(g, "Only humans", innerX, pos[1] + 10, innerW);
		if (rejected) {
			ui.recordHitbox("token rechazado", innerX, textY, innerW, 20);
		} else if (hasNote) {
			ui.recordHitbox("nota del token", innerX, textY, innerW, 20);
		}
		for (int i = 0; i < lines.size(); i++) {
			// The note lines (before the first blank line) are highlighted.
			g.setColor(hasNote && i < lines.indexOf("") ? UiPainter.goldColor : UiPainter.whiteText);
			ui.drawText(g, ui.regularFont, lines.get(i), innerX, textY + 12 + i * 20);
		}
		// The token field sits below the text. Buttons form a 2x2 grid: Open page and Paste, then
		// Cancel and Create. Create is enabled only for a token that is not blank.
		int fieldY = textY + (lines.size() * 20 + 8);
		ui.drawTextField(g, innerX, fieldY, innerW, "Token:", token, false);
		MenuAction result = MenuAction.NADA;
		int halfW = (boxW - 26) / 2;
		int buttonY = fieldY + 32;
		if (ui.drawButton(g, innerX, buttonY, halfW, buttonH, "Open page", true)) {
			result = MenuAction.OPEN;
		}
		int rightX = innerX + halfW + 6;
		int rightW = innerW - halfW - 6;
		if (ui.drawButton(g, rightX, buttonY, rightW, buttonH, "Paste", true)) {
			result = MenuAction.PASTE;
		}
		int secondY = buttonY + spacing;
		if (ui.drawButton(g, innerX, secondY, halfW, buttonH, "Cancel", true)) {
			result = MenuAction.CANCEL;
		}
		if (ui.drawIconButton(g, rightX, secondY, rightW, buttonH, "Create", !token.trim().isEmpty())) {
			result = MenuAction.CREATE;
		}
		// Retry returns at once, so it takes precedence over every other button in the same frame.
		if (showRetry && ui.drawButton(g, innerX, buttonY + spacing * 2, innerW, buttonH, "Try the check again", true)) {
			return MenuAction.RETRY;
		}
		return result;
	}

	/* Human check in progress: the box where the check is shown plus its status line. */
	MenuAction drawCaptchaDialog(final Graphics2D g, final int screenW, final int screenH, final String status, final boolean visible) {
		drawBackground(g, screenW, screenH);
		applyRenderHints(g);
		int boxW = Math.min(440, screenW - 10);
		int innerW = boxW - 20;
		List<String> lines = new ArrayList<>();
		lines.addAll(wrapText(g, ui.regularFont, "HaxBall pide comprobar que sos una persona antes de dejarte abrir una sala.", innerW));
		lines.addAll(wrapText(g, ui.regularFont, "Marc\u00e1 la casilla: apenas pase, la sala se crea sola.", innerW));
		int checkW = 320;
		int checkH = 86;
		int frameH = 94;
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, lines.size() * 20 + 210 + UiPainter.getRowHeight() + 10);
		int innerX = pos[0] + 10;
		int textY = ui.drawSectionHeaderShort(g, "Only humans", innerX, pos[1] + 10, innerW);
		g.setColor(UiPainter.whiteText);
		for (int i = 0; i < lines.size(); i++) {
			ui.drawText(g, ui.regularFont, lines.get(i), innerX, textY + 12 + i * 20);
		}
		// The 328x94 frame is centered in the box. checkboxX/Y record its inner 320x86 area, 4 px
		// in, so other code can place the check there.
		int frameY = textY + (lines.size() * 20 + 12);
		int checkX = pos[0] + (boxW - checkW) / 2;
		int frameX = checkX - 4;
		g.setColor(getPanelColor());
		g.fillRoundRect(frameX, frameY, 328, frameH, 12, 12);
		g.setColor(UiPainter.darkTheme ? UiPainter.borderColor : new Color(255, 255, 255, 30));
		g.drawRoundRect(frameX, frameY, 327, 93, 12, 12);
		checkboxX = checkX;
		checkboxY = frameY + 4;
		ui.recordHitbox("casilla", checkX, checkboxY, checkW, checkH);
		if (!visible) {
			// Three loading dots while the check is not shown yet.
			int active = (int) (System.nanoTime() / 300000000L % 3L);
			// The active dot advances every 300 ms. For example, nanoTime 1.05e9 gives 3 % 3 = 0,
			// so the first dot is lit.
			for (int i = 0; i < 3; i++) {
				g.setColor(i == active ? UiPainter.focusRing : new Color(255, 255, 255, 60));
				g.fillOval(checkX + 138 + i * 18, frameY + 43, 8, 8);
			}
		} else {
			// Once the check is visible, a second hitbox marks it as shown.
			ui.recordHitbox("casilla a la vista", checkboxX, checkboxY, checkW, checkH);
		}
		int statusY = frameY + 102;
		g.setColor(UiPainter.goldColor);
		ui.drawCenteredText(g, ui.regularFont, status, innerX, innerW, frameY + 116);
		ui.recordHitbox("comprobando", innerX, statusY, innerW, 20);
		int buttonY = frameY + 134;
		int halfW = (boxW - 26) / 2;
		MenuAction result = MenuAction.NADA;
		if (ui.drawButton(g, innerX, buttonY, halfW, UiPainter.getRowHeight(), "Cancel", true)) {
			result = MenuAction.CANCEL;
		}
		// By hand returns at once, so it takes precedence over Cancel.
		if (ui.drawButton(g, innerX + halfW + 6, buttonY, innerW - halfW - 6, UiPainter.getRowHeight(), "By hand", true)) {
			return MenuAction.MANUAL;
		}
		return result;
	}

	/**
	 * Shows the room link with Close and Copy. highlighted draws a selection band behind the link
	 * text.
	 */
	MenuAction drawRoomLinkDialog(final Graphics2D g, final int screenW, final int screenH, final String link, final boolean highlighted) {
		drawDimmer(g, screenW, screenH);
		applyRenderHints(g);
		int linkW = ui.measureText(g, ui.regularFont, link);
		// The width fits the longer of the explanation and the link plus 22, adds 20, and is
		// capped at screenW - 10. The outer max lets 300 take precedence on narrow screens.
		int boxW = Math.max(300,
				Math.min(screenW - 10,
						Math.max(ui.measureText(g, ui.regularFont, "Use this url to link others directly into this room."), linkW + 22) + 20));
		int innerW = boxW - 20;
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, UiPainter.getRowHeight() + 138);
		int boxX = pos[0];
		int innerX = boxX + 10;
		int textY = ui.drawSectionHeaderShort(g, "Room link", innerX, pos[1] + 10, innerW);
		Color textColor = UiPainter.whiteText;
		g.setColor(textColor);
		ui.drawText(g, ui.regularFont, "Use this url to link others directly into this room.", innerX, textY + 12);
		g.setColor(UiPainter.buttonColor);
		int fieldY = textY + 28;
		g.fillRoundRect(innerX, fieldY, innerW, 26, UiPainter.darkTheme ? UiPainter.getCornerRadius() : 8, UiPainter.darkTheme ? UiPainter.getCornerRadius() : 8);
		if (UiPainter.darkTheme) {
			g.setColor(UiPainter.borderColor);
			g.drawRoundRect(innerX, fieldY, boxW - 21, 25, UiPainter.getCornerRadius(), UiPainter.getCornerRadius());
		}
		// The band is as wide as the link plus 2 px, at most boxW - 38.
		if (highlighted) {
			g.setColor(UiPainter.buttonGradient[1]);
			g.fillRect(boxX + 19, textY + 33, Math.min(linkW + 2, boxW - 38), 16);
		}
		g.setColor(textColor);
		ui.drawClippedText(g, ui.regularFont, link, boxX + 20, UiPainter.centerTextY(g, ui.regularFont, fieldY, 26), boxW - 40);
		ui.recordHitbox("link:" + link, innerX, fieldY, innerW, 26);
		int halfW = (boxW - 26) / 2;
		MenuAction result = MenuAction.NADA;
		int buttonY = textY + 64;
		if (ui.drawButton(g, innerX, buttonY, halfW, UiPainter.getRowHeight(), "Close", true)) {
			result = MenuAction.CLOSE;
		}
		// Copy returns at once, so it takes precedence over Close.
		if (ui.drawButton(g, innerX + halfW + 6, buttonY, innerW - halfW - 6, UiPainter.getRowHeight(), "Copy to clipboard", true)) {
			return MenuAction.COPY;
		}
		return result;
	}

	/**
	 * Disconnection notice, with the reason wrapped to 280 px and an Ok button.
	 */
	MenuAction drawDisconnected(final Graphics2D g, final int screenW, final int screenH, final String title, final String reason) {
		drawBackground(g, screenW, screenH);
		applyRenderHints(g);
		int boxW = 300;
		String message;
		if (reason != null && !reason.isEmpty()) {
			// Only the first character of the reason is uppercased. A null or empty reason shows a
			// default text.
			message = Character.toUpperCase(reason.charAt(0)) + reason.substring(1);
		} else {
			message = "Connection closed";
		}
		List<String> lines = wrapText(g, ui.regularFont, message, 280);
		// The box grows 20 px per wrapped line, and Ok sits in its bottom-right corner.
		int boxH = lines.size() * 20 + 84 + UiPainter.getRowHeight() + 10;
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, boxH);
		int textY = ui.drawSectionHeaderShort(g, title, pos[0] + 10, pos[1] + 10, 280);
		g.setColor(UiPainter.whiteText);
		for (int i = 0; i < lines.size(); i++) {
			ui.drawText(g, ui.regularFont, lines.get(i), pos[0] + 10, textY + 12 + i * 20);
		}
		int okW = ui.getButtonWidth(g, "Ok");
		if (ui.drawButtonWithColors(g, pos[0] + 290 - okW, pos[1] + boxH - 10 - UiPainter.getRowHeight(), okW, UiPainter.getRowHeight(), "Ok", true, UiPainter.pressedGradient, "Ok")) {
			return MenuAction.OK;
		}
		return MenuAction.NADA;
	}

	MenuAction drawLeaveConfirm(final Graphics2D g, final int screenW, final int screenH) {
		drawDimmer(g, screenW, screenH);
		int[] pos = drawCenteredBox(g, screenW, screenH, 320, UiPainter.getRowHeight() + 104);
		int textY = ui.drawSectionHeaderShort(g, "Leave room?", pos[0] + 10, pos[1] + 10, 300);
		Color textColor = UiPainter.whiteText;
		g.setColor(textColor);
		ui.drawText(g, ui.regularFont, "Are you sure you want to leave the room?", pos[0] + 10, textY + 12);
		int buttonW = 147;
		MenuAction result = MenuAction.NADA;
		int buttonY = textY + 30;
		if (ui.drawButton(g, pos[0] + 10, buttonY, buttonW, UiPainter.getRowHeight(), "Cancel", true)) {
			result = MenuAction.CANCEL;
		}
		// Leave returns at once, so it takes precedence over Cancel.
		if (ui.drawIconButtonColored(g, pos[0] + 163, buttonY, buttonW, UiPainter.getRowHeight(), "Leave", true, UiPainter.buttonGradient, textColor, "Leave!")) {
			return MenuAction.LEAVE;
		}
		return result;
	}

	/* Vertical volume slider under the sound button, when open. */
	void drawVolumeSlider(final Graphics2D g) {
		if (!settingsOpen) {
			return;
		}
		int x = settingsPanelX;
		// The slider is fixed below the top bar: a 30x120 panel from y 31 and a 10 px wide, 100 px
		// tall track from y 41 to 141.
		int y = 31;
		int w = 30;
		int h = 120;
		g.setColor(UiPainter.panelColor);
		int radius = UiPainter.darkTheme ? 20 : 10;
		g.fillRoundRect(x, y, w, h, radius, radius);
		if (UiPainter.darkTheme) {
			g.setColor(UiPainter.borderColor);
			g.drawRoundRect(x, y, 29, 119, 20, 20);
		}
		g.setColor(UiPainter.darkTheme ? SLIDER_TRACK : LIGHT_DIVIDER);
		int trackX = x + 10;
		g.fillRoundRect(trackX, 41, 10, 100, 10, 10);
		// The fill grows up from the track bottom. Volume 0.35 gives 35 px, drawn from y 106 to
		// 141 and clipped to the rounded track.
		int fill = (int) Math.round(volumeValue * 100.0);
		Shape clip = g.getClip();
		g.clip(new RoundRectangle2D.Double(trackX, 41, 10.0, 100.0, 10.0, 10.0));
		Color fillColor;
		if (UiPainter.darkTheme) {
			fillColor = UiPainter.focusRing;
		} else if (!draggingVolume && (ui.mouseX < x || ui.mouseX >= x + w || ui.mouseY < y || ui.mouseY >= 151)) {
			fillColor = SLIDER_IDLE;
		} else {
			fillColor = SLIDER_ACTIVE;
		}
		g.setColor(fillColor);
		g.fillRect(trackX, 141 - fill, 10, fill);
		g.setClip(clip);
	}

	/* Bounds [x, y, w, h] of the top bar, or null while the volume slider is open. */
	int[] getMenuButtonBounds(final Graphics2D g, final int screenW) {
		// The width equals drawTopBar's bar, the menu label width plus 121, and the height covers
		// the 36 px bar. It returns null while the slider is open or being dragged.
		if (!settingsOpen && !draggingVolume) {
			int barW = ui.measureText(g, ui.boldFont, "Menu") + 121;
			return new int[] {
					screenW - barW, 0, barW, 36
			};
		}
		return null;
	}

	/* Top-right bar: sound (with volume slider), menu and settings buttons. */
	MenuAction drawTopBar(final Graphics2D g, final int screenW, final boolean menuEnabled) {
		applyRenderHints(g);
		int iconW = 33;
		int menuTextW = ui.measureText(g, ui.boldFont, "Menu");
		int menuW = menuTextW + 35;
		// The bar is anchored to the right edge and starts at y -10, so only its lower rounded
		// corners show.
		int barX = screenW - (menuTextW + 121);
		g.setColor(UiPainter.panelColor);
		int barW = menuTextW + 131;
		int radius = UiPainter.darkTheme ? 28 : 10;
		g.fillRoundRect(barX, -10, barW, 45, radius, radius);
		if (UiPainter.darkTheme) {
			g.setColor(UiPainter.borderColor);
			g.drawRoundRect(barX, -10, barW, 44, 28, 28);
		}
		MenuAction result = MenuAction.NADA;
		Stroke stroke = g.getStroke();
		int soundX = barX + 6;
		double volume;
		if (settings == null) {
			volume = 1.0;
		} else {
			// The stored volume is clamped to 0..1. Without settings it reads as full volume with
			// sound on, and the slider cannot open.
			volume = Math.max(0.0, Math.min(1.0, settings.getDouble("sound_volume", 1.0)));
		}
		boolean soundOn = settings == null || settings.getBoolean("sound_main", true);
		int sliderX = barX + 7;
		int sliderY = 31;
		int sliderW = 30;
		int sliderH = 120;
		// A release ends the drag. A new drag starts only if the slider was open on the previous
		// frame and a press is held over it.
		if (!ui.mousePressed) {
			draggingVolume = false;
		}
		boolean wasOpen = settingsOpen;
		if (settings != null && !draggingVolume && wasOpen && ui.isHoverOnly(sliderX, sliderY, sliderW, sliderH)) {
			draggingVolume = true;
		}
		// The slider stays open while dragging, while hovering the sound button, or while hovering
		// the slider if it was already open. That lets the cursor move from the button down onto
		// the slider.
		boolean open = settings != null
				&& (draggingVolume || ui.isHovered(soundX, 4, iconW, 27) || wasOpen && ui.isHovered(sliderX, sliderY, sliderW, sliderH));
		if (draggingVolume) {
			// The cursor y maps to volume over the 100 px track; mouseY 66 gives 1 - 25 / 100 =
			// 0.75. The value is stored rounded to 3 decimals and also turns sound on. The store
			// is only written when the value differs or sound was off, so a still cursor does not
			// write every frame.
			double dragged = Math.max(0.0, Math.min(1.0, 1.0 - (ui.mouseY - 41) / 100.0));
			if (Math.abs(dragged - volume) > 1e-09 || !soundOn) {
				soundOn = true;
				settings.setValue("sound_volume", Double.valueOf(Math.round(dragged * 1000.0) / 1000.0));
				settings.setValue("sound_main", Boolean.TRUE);
				onSettingChanged.run();
				volume = dragged;
			}
		}
		// The sound button flips sound_main. While muted, the shown volume is 0, so the speaker
		// gets a cross.
		if (ui.drawToggleButton(g, soundX, 4, iconW, 27, true, UiPainter.buttonGradient, "Sound") && settings != null) {
			soundOn = !soundOn;
			settings.setValue("sound_main", Boolean.valueOf(soundOn));
			onSettingChanged.run();
		}
		if (!soundOn) {
			volume = 0.0;
		}
		Color iconColor = UiPainter.whiteText;
		g.setColor(iconColor);
		// Speaker icon.
		int offset = ui.pressOffset;
		int speakerY = offset + 14;
		g.fillRect(barX + 14, speakerY, 4, 7);
		int coneX = barX + 17;
		int coneEnd = barX + 23;
		int coneTop = offset + 10;
		int coneBottom = offset + 24;
		g.fillPolygon(new int[] {
				coneX, coneEnd, coneEnd
		}, new int[] {
				offset + 17, coneTop, coneBottom
		}, 3);
		g.setStroke(new BasicStroke(1.7F, 1, 1));
		// A cross is drawn when silent, one wave above 0 and a second wave above 0.5.
		if (volume <= 0.0) {
			int crossX = barX + 26;
			int crossEnd = barX + 32;
			int crossBottom = offset + 20;
			g.drawLine(crossX, speakerY, crossEnd, crossBottom);
			g.drawLine(crossX, crossBottom, crossEnd, speakerY);
		} else {
			g.drawArc(barX + 21, offset + 13, 8, 8, -55, 110);
			if (volume > 0.5) {
				g.drawArc(barX + 19, coneTop, 14, 14, -55, 110);
			}
		}
		g.setStroke(stroke);
		int menuX = barX + 43;
		if (ui.drawToggleButton(g, menuX, 4, menuW, 27, menuEnabled, UiPainter.buttonGradient, "Menu")) {
			result = MenuAction.MENU;
		}
		// menuOffset captures the Menu button's press before the cog button changes
		// ui.pressOffset.
		int menuOffset = ui.pressOffset;
		if (!menuEnabled) {
			iconColor = UiPainter.mutedText;
		}
		g.setColor(iconColor);
		g.setStroke(new BasicStroke(2.0F));
		// Three 12 px lines, 5 px apart, form the menu icon; they are muted when menuEnabled is
		// false.
		for (int i = 0; i < 3; i++) {
			int lineY = i * 5 + 12 + menuOffset;
			g.drawLine(barX + 51, lineY, barX + 63, lineY);
		}
		g.setStroke(stroke);
		ui.drawText(g, ui.boldFont, "Menu", barX + 70, ui.centerBoldTextY(g, menuOffset + 4, 27));
		int menuRight = menuX + menuW;
		if (ui.drawToggleButton(g, menuRight + 4, 4, iconW, 27, true, UiPainter.buttonGradient, "Cog")) {
			result = MenuAction.SETTINGS;
		}
		// Cog icon: eight teeth around a ring.
		g.setColor(UiPainter.whiteText);
		int cogX = menuRight + 20;
		int cogOffset = ui.pressOffset;
		int cogY = cogOffset + 17;
		AffineTransform transform = g.getTransform();
		// Each tooth is rotated a further 45 degrees (pi / 4) about the cog center. The transform
		// is restored after each tooth so the rotations do not add up.
		for (int i = 0; i < 8; i++) {
			g.rotate(i * 0.7853981633974483, cogX, cogY);
			g.fillRect(menuRight + 18, cogOffset + 9, 4, 5);
			g.setTransform(transform);
		}
		g.setStroke(new BasicStroke(3.2F));
		g.draw(new Ellipse2D.Double(cogX - 4.5, cogY - 4.5, 9.0, 9.0));
		g.setStroke(stroke);
		// These results of the frame are saved for drawVolumeSlider and for the next frame's open
		// check.
		settingsOpen = open;
		settingsPanelX = sliderX;
		volumeValue = volume;
		if (open) {
			int trackTop = 41;
			ui.recordHitbox("Volume", barX + 17, trackTop, 10, 100);
			drawVolumeSlider(g);
			// A click on the slider sets the volume from the release y and turns sound on, the
			// same way a drag does.
			if (ui.isClicked(sliderX, sliderY, sliderW, sliderH)) {
				double value = Math.max(0.0, Math.min(1.0, 1.0 - (ui.frameY - trackTop) / 100.0));
				settings.setValue("sound_volume", Double.valueOf(Math.round(value * 1000.0) / 1000.0));
				settings.setValue("sound_main", Boolean.TRUE);
				onSettingChanged.run();
				return result;
			}
		}
		return result;
	}

	/* Closes any open list or drag; true if something was open. */
	boolean closePopups() {
		// Uses the same condition as hasOpenPopup and returns it, while clearing the dropdown, the
		// drag and the player-limit list.
		boolean wasOpen = openDropdownIndex >= 0 || draggedPlayerId >= 0 || maxPlayersOpen;
		openDropdownIndex = -1;
		draggedPlayerId = -1;
		maxPlayersOpen = false;
		return wasOpen;
	}

	/**
	 * Checks the same three states as closePopups without changing any of them.
	 */
	boolean hasOpenPopup() {
		if (openDropdownIndex < 0 && draggedPlayerId < 0 && !maxPlayersOpen) {
			return false;
		}
		return true;
	}

	/* Lobby of the current room. */
	MenuAction drawMainMenu(final Graphics2D g, final int screenW, final int screenH, final GameFrame state, final int myId) {
		// The dark theme uses the scaled card layout. The rest of this method is the fixed-size
		// light layout.
		if (UiPainter.darkTheme) {
			return drawMainScreenDark(g, screenW, screenH, state, myId);
		}
		applyRenderHints(g);
		// Same vertical budget as the dark lobby. The panel is up to 900 wide and 260..550 tall,
		// starting 40 px from the top.
		int chatBottom = screenH - 35 - Math.max(0, Math.min(footerHeight, screenH - 305));
		int panelW = Math.min(900, screenW);
		int availH = chatBottom - 10;
		int panelH = Math.max(260, Math.min(550, availH));
		int panelX = (screenW - panelW) / 2;
		int topGap = Math.max(0, (availH - panelH) / 2);
		int panelY = 40 + topGap;
		int innerX = panelX + 10;
		int innerW = panelW - 20;
		Player me = state.findPlayer(myId);
		boolean isAdmin = me != null && me.admin;
		boolean inMatch = state.match != null;
		MenuAction result = MenuAction.NADA;
		int buttonH = UiPainter.getRowHeight();
		int spacing = UiPainter.getFieldHeight();
		int headerY = topGap + 50;
		int columnsY = topGap + 104;
		int controlsBottom = panelY + panelH - 30;
		// Layout is built bottom-up. Admins get an action row at actionY, and the time, score and
		// stadium rows sit 96, 69 and 42 px above it. The team columns run from columnsY down to
		// 111 px above actionY.
		int actionY = controlsBottom - (isAdmin ? buttonH : 0);
		int timeY = actionY - 96;
		int labelX = panelX + (panelW - 300) / 2;
		int columnsH = actionY - 111 - columnsY;
		int adminW = isAdmin ? 86 : 0;
		// Column width is a third of the panel less the admin buttons, clamped to 60..220. Admins
		// get up to 89 px of extra spacing around the group. Example: panelW 900 for an admin
		// gives colW 220, colsW 672, extra 89 and colsX = innerX + 102.
		int colW = Math.max(60, Math.min(220, (panelW - 32 - adminW) / 3));
		int colsW = colW * 3 + 12;
		int extra = isAdmin ? Math.max(0, Math.min(89, innerW - adminW - colsW)) : 0;
		int colsX = innerX + (innerW - (adminW + colsW + extra)) / 2 + adminW;
		int listY = columnsY + spacing;
		int listH = columnsH - spacing;
		Team[] colTeams = {
				Team.ROJO, Team.ESPECTADOR, Team.AZUL
		};
		String[] colLabels = {
				"Red", "Spectators", "Blue"
		};
		Color[] colColors = {
				RED_TEAM, UiPainter.whiteText, BLUE_TEAM
		};
		MenuAction[] colPick = {
				MenuAction.ROJO, MenuAction.MIRAR, MenuAction.AZUL
		};
		boolean wasLocked = ui.inputLocked;
		if (wasLocked || !isAdmin) {
			openDropdownIndex = -1;
			draggedPlayerId = -1;
		}
		if (inMatch) {
			openDropdownIndex = -1;
		}
		int valueX = labelX + 90;
		int popupW = 100;
		int popupH = 302;
		// A release over the open list picks a value.
		if (openDropdownIndex >= 0 && ui.hasFrame) {
			// The same computeListY(timeY, screenH) call is used when drawing the list at 2065, so
			// the hit test and the drawn rows line up.
			int popupY = computeListY(timeY, screenH);
			if (isInside(ui.frameX, ui.frameY, valueX, popupY + 1, popupW, 300)) {
				selectedLimit = openDropdownIndex;
				limitScroll = Math.max(0, Math.min(14, (ui.frameY - popupY - 1) / 20));
				result = MenuAction.LIMITE;
			}
			openDropdownIndex = -1;
			ui.hasFrame = false;
		}
		// Drag&drop: release over a team column moves the dragged player.
		if (draggedPlayerId >= 0) {
			Player dragged = state.findPlayer(draggedPlayerId);
			if (dragged == null) {
				draggedPlayerId = -1;
			} else if (!ui.mousePressed) {
				for (int i = 0; i < 3; i++) {
					// Column i starts at colsX + i * (colW + 6), matching where the columns are
					// drawn below.
					if (isInside(ui.mouseX, ui.mouseY, colsX + i * (colW + 6), columnsY, colW, columnsH) && dragged.team != colTeams[i]) {
						pendingPlayerId = dragged.id;
						pendingTeam = colTeams[i];
						result = MenuAction.MOVER;
					}
				}
				draggedPlayerId = -1;
				ui.hasFrame = false;
			}
		}
		if (openDropdownIndex >= 0) {
			ui.inputLocked = true;
		}
		ui.drawPanel(g, panelX, panelY, panelW, panelH);
		int leaveW = ui.getButtonWidth(g, "Leave");
		int linkW = ui.getButtonWidth(g, "Link");
		// The buttons are centered on the 25 px header row. Leave, Link and Rec line up from the
		// right edge with 6 px gaps, and the room name is clipped to the width left.
		int buttonY = headerY - (buttonH - 25) / 2;
		int leaveX = panelX + panelW - 10 - leaveW;
		if (ui.drawButton(g, leaveX, buttonY, leaveW, buttonH, "Leave", true)) {
			result = MenuAction.LEAVE;
		}
		int linkX = leaveX - 6 - linkW;
		if (ui.drawButton(g, linkX, buttonY, linkW, buttonH, "Link", true)) {
			result = MenuAction.LINK;
		}
		int recW = ui.measureText(g, ui.boldFont, "Rec") + 45;
		int recX = linkX - 6 - recW;
		if (ui.drawToggleButton(g, recX, buttonY, recW, buttonH, true, UiPainter.buttonGradient, "Rec")) {
			result = MenuAction.REC;
		}
		int offset = ui.pressOffset;
		g.setColor(recording ? REC_ACTIVE : DIM_ICON);
		int halfH = buttonH / 2;
		g.fillOval(recX + 15, buttonY + halfH - 5 + offset, 10, 10);
		Color textColor = UiPainter.whiteText;
		g.setColor(textColor);
		ui.drawText(g, ui.boldFont, "Rec", recX + 30, ui.centerBoldTextY(g, buttonY + offset, buttonH));
		ui.drawSectionHeader(g, state.name, innerX, headerY, innerW, innerW - leaveW - linkW - recW - 28);
		boolean limitsEnabled = isAdmin && !inMatch;
		drawFieldLabel(g, labelX, timeY, "Time limit");
		if (ui.drawOutlinedButton(g, valueX, timeY, 100, 22, String.valueOf(state.timeLimit), limitsEnabled, "Time limit")) {
			openDropdownIndex = 1;
		}
		int scoreY = actionY - 69;
		drawFieldLabel(g, labelX, scoreY, "Score limit");
		if (ui.drawOutlinedButton(g, valueX, scoreY, 100, 22, String.valueOf(state.scoreLimit), limitsEnabled, "Score limit")) {
			openDropdownIndex = 0;
		}
		int stadiumY = actionY - 42;
		drawFieldLabel(g, labelX, stadiumY, "Stadium");
		// Stadiums with presetIndex below 0 show their name in gold. For admins, the Pick button
		// takes pickW + 6 px of the 210 px name width.
		boolean customStadium = state.stadium != null && state.stadium.presetIndex < 0;
		int pickW = isAdmin ? ui.getButtonWidth(g, "Pick") : 0;
		if (customStadium) {
			textColor = UiPainter.goldColor;
		}
		g.setColor(textColor);
		String stadiumName = state.stadium == null ? "" : state.stadium.name;
		ui.drawClippedText(g, ui.regularFont, stadiumName, valueX, UiPainter.centerTextY(g, ui.regularFont, stadiumY, 22), 210 - (isAdmin ? pickW + 6 : 0));
		if (isAdmin && ui.drawButton(g, labelX + 300 - pickW, actionY - 31 - halfH, pickW, buttonH, "Pick", !inMatch)) {
			result = MenuAction.PICK;
		}
		// Start is centered alone. During a match, Stop and Pause are centered together with a 6
		// px gap, and Pause uses the same countdown test as the dark layout.
		if (isAdmin && !inMatch) {
			int startW = actionButtonWidth(g, "Start game");
			if (drawActionButton(g, panelX + (panelW - startW) / 2, actionY, startW, 0, "Start game", UiPainter.disabledGradient)) {
				result = MenuAction.START;
			}
		} else if (isAdmin) {
			String pauseLabel = state.match.countdown == 120 ? "Resume (P)" : "Pause (P)";
			int stopW = actionButtonWidth(g, "Stop game");
			int pauseW = actionButtonWidth(g, pauseLabel);
			int stopX = panelX + (panelW - stopW - 6 - pauseW) / 2;
			if (drawActionButton(g, stopX, actionY, stopW, 1, "Stop game", UiPainter.dangerGradient)) {
				result = MenuAction.STOP;
			}
			if (drawActionButton(g, stopX + stopW + 6, actionY, pauseW, 2, pauseLabel, UiPainter.buttonGradient)) {
				result = MenuAction.PAUSE;
			}
		}
		if (isAdmin) {
			int adminX = colsX - 86;
			// The admin buttons stack 80 px wide to the left of the columns, centered vertically
			// on them.
			int adminY = columnsY + Math.max(0, (columnsH - (buttonH * 4 + 18)) / 2);
			if (ui.drawButton(g, adminX, adminY, 80, buttonH, "Auto", true)) {
				result = MenuAction.AUTO;
			}
			if (ui.drawButton(g, adminX, adminY + spacing, 80, buttonH, "Rand", true)) {
				result = MenuAction.RAND;
			}
			if (drawLockButton(g, adminX, adminY + spacing * 2, 80, state.locked)) {
				result = MenuAction.LOCK;
			}
			if (ui.drawButton(g, adminX, adminY + spacing * 3, 80, buttonH, "Reset", !inMatch)) {
				result = MenuAction.RESET;
			}
		}
		boolean teamsEnabled = !state.locked && !inMatch;
		for (int k = 0; k < 3; k++) {
			int colX = colsX + k * (colW + 6);
			ui.recordHitbox("lista:" + colLabels[k], colX, columnsY, colW, columnsH);
			// The header button width is at least 100 and at most colW. A reset button is added
			// only if 46 more px fit, and header plus reset are centered as one group.
			int headerW = Math.min(colW, Math.max(100, ui.getButtonWidth(g, colLabels[k])));
			boolean hasReset = isAdmin && colTeams[k] != Team.ESPECTADOR && colW >= headerW + 46;
			boolean red = colTeams[k] == Team.ROJO;
			int resetX = colX + (colW - (headerW + (hasReset ? 46 : 0))) / 2;
			// Red keeps its reset button on the right, blue on the left.
			int headerX = hasReset && !red ? resetX + 46 : resetX;
			Color headerColor;
			if (!UiPainter.darkTheme) {
				headerColor = colColors[k];
			} else if (k == 0) {
				headerColor = TEAM_RED_TEXT;
			} else if (k == 2) {
				headerColor = TEAM_BLUE_TEXT;
			} else {
				headerColor = UiPainter.whiteText;
			}
			String label = colLabels[k];
			if (ui.drawIconButtonColored(g, headerX, columnsY, headerW, buttonH, label, teamsEnabled, UiPainter.buttonGradient, headerColor, label)) {
				result = colPick[k];
			}
			if (UiPainter.darkTheme && k != 1 && teamsEnabled) {
				Color tint = k == 0 ? RED_TINT : BLUE_TINT;
				g.setColor(UiPainter.blendColor(tint, UiPainter.focusOutline, ui.animate(colLabels[k], ui.isHovered(headerX, columnsY, headerW, buttonH))));
				g.drawRoundRect(headerX, columnsY + ui.pressOffset, headerW - 1, buttonH - 1, UiPainter.getCornerRadius(), UiPainter.getCornerRadius());
			}
			// For red the reset button moves after the header. For blue it stays at resetX, left
			// of the shifted header.
			if (hasReset) {
				if (red) {
					resetX = headerX + headerW + 6;
				}
				int centerY = columnsY + halfH;
				String resetId = red ? "ResetRed" : "ResetBlue";
				if (ui.drawToggleButton(g, resetX, columnsY, 40, buttonH, !inMatch, UiPainter.buttonGradient, resetId)) {
					result = red ? MenuAction.RESET_ROJO : MenuAction.RESET_AZUL;
				}
				int arrowY = centerY + ui.pressOffset;
				g.setColor(inMatch ? UiPainter.mutedText : UiPainter.whiteText);
				if (red) {
					g.fillPolygon(new int[] {
							resetX + 16, resetX + 16, resetX + 25
					}, new int[] {
							arrowY - 6, arrowY + 6, arrowY
					}, 3);
				} else {
					g.fillPolygon(new int[] {
							resetX + 24, resetX + 24, resetX + 15
					}, new int[] {
							arrowY - 6, arrowY + 6, arrowY
					}, 3);
				}
			}
			if (UiPainter.darkTheme) {
				Shape clip = g.getClip();
				RoundRectangle2D.Double listShape = new RoundRectangle2D.Double(colX, listY, colW, listH, 20.0, 20.0);
				g.setColor(PANEL_SHADOW);
				g.fill(listShape);
				if (k != 1) {
					g.clip(listShape);
					g.setColor(k == 0 ? RED_ACCENT : BLUE_ACCENT);
					g.fillRect(colX, listY, colW, 3);
					g.setClip(clip);
				}
				Color outline;
				if (k == 0) {
					outline = RED_TINT;
				} else if (k == 2) {
					outline = BLUE_TINT;
				} else {
					outline = UiPainter.borderColor;
				}
				g.setColor(outline);
				g.drawRoundRect(colX, listY, colW - 1, listH - 1, 20, 20);
			} else {
				g.setColor(UiPainter.buttonColor);
				g.fillRect(colX, listY, colW, listH);
			}
			List<Player> group = new ArrayList<>();
			for (Player p : state.players) {
				if (p.team == colTeams[k]) {
					group.add(p);
				}
			}
			// Light rows are 30 px apart and 28 px tall, with 2 px of top padding. The wheel moves
			// 60 px, two rows, per step.
			int contentH = group.size() * 30 + 2;
			if (ui.isHovered(colX, listY, colW, listH)) {
				teamScrollOffsets[k] += ui.frameWheel * 60;
			}
			int maxScroll = contentH - listH;
			teamScrollOffsets[k] = Math.max(0, Math.min(teamScrollOffsets[k], Math.max(0, maxScroll)));
			Shape clip = g.getClip();
			g.clipRect(colX, listY, colW, listH);
			for (int j = 0; j < group.size(); j++) {
				Player p = group.get(j);
				int rowY = listY + (UiPainter.darkTheme ? 6 : 2) + j * 30 - teamScrollOffsets[k];
				int drawY = rowY;
				int top = Math.max(rowY, listY);
				// visibleH is the part of the row inside the list. Rows with none of it are
				// skipped entirely.
				int visibleH = Math.min(rowY + 28, listY + listH) - top;
				if (visibleH > 0) {
					if (p.id != draggedPlayerId) {
						int hoverX = colX + 2;
						int hoverW = colW - 4;
						if (ui.isHovered(hoverX, top, hoverW, visibleH)) {
							g.setColor(UiPainter.hoverFill);
							if (UiPainter.darkTheme) {
								g.fillRoundRect(colX + 4, drawY, colW - 8, 28, 16, 16);
							} else {
								g.fillRect(hoverX, drawY, hoverW, 28);
							}
						}
					}
					int textY = UiPainter.centerTextY(g, ui.mediumFont, drawY, 28);
					int nameX = colX + (UiPainter.darkTheme ? 10 : 6);
					int rightX = colX + colW - (UiPainter.darkTheme ? 10 : 6);
					String tag = getPlayerLabel(p);
					if (tag != null && !tag.isEmpty()) {
						// With a tag, drawY moves 8 px down to place the tag box and the name
						// shifts 23 px right. textY was computed earlier, so the name keeps its
						// row center.
						drawY += 8;
						drawTag(g, tag, nameX, drawY);
						nameX += 23;
					}
					String num = String.valueOf(p.ping);
					Font numberFont = UiPainter.darkTheme ? getSmallFont() : ui.mediumFont;
					Font nameFont = UiPainter.darkTheme && p.admin ? getTitleFont() : ui.mediumFont;
					int numW = Math.max(30, ui.measureText(g, numberFont, num));
					Color nameColor;
					if (p.id == draggedPlayerId) {
						nameColor = GREY;
					} else if (p.admin) {
						nameColor = UiPainter.goldColor;
					} else {
						nameColor = UiPainter.whiteText;
					}
					g.setColor(nameColor);
					ui.drawClippedText(g, nameFont, p.name, nameX, textY, rightX - numW - nameX - 4);
					g.setColor(p.id == draggedPlayerId ? GREY : UiPainter.secondaryText);
					ui.drawRightText(g, numberFont, num, rightX, textY);
					int hitX = colX + 2;
					int hitW = colW - 4;
					ui.recordHitbox("jugador:" + p.name, hitX, top, hitW, visibleH);
					// Admins start a drag only once the cursor moved past a small threshold.
					if (isAdmin && draggedPlayerId < 0 && ui.isHoverOnly(hitX, top, hitW, visibleH)
							&& (Math.abs(ui.mouseX - ui.hoverX) > 4 || Math.abs(ui.mouseY - ui.hoverY) > 4)) {
						draggedPlayerId = p.id;
					}
					if (ui.isDragReleasedIn(hitX, top, hitW, visibleH) && ui.isClicked(hitX, top, hitW, visibleH)) {
						focusedPlayerId = p.id;
						result = MenuAction.JUGADOR;
					}
				}
			}
			g.setClip(clip);
			// The thumb is at least 20 px. maxScroll is positive here because the content exceeds
			// the list.
			if (contentH > listH) {
				long visible = listH;
				int thumbH = Math.max(20, (int) (visible * visible / contentH));
				g.setColor(UiPainter.pressedFill);
				g.fillRoundRect(colX + colW - 6, listY + (int) ((long) (listH - thumbH) * teamScrollOffsets[k] / maxScroll), 5, thumbH, 5, 5);
			}
		}
		ui.inputLocked = wasLocked;
		/* Ghost with the player name attached to the cursor while dragging. */
		Player dragged = draggedPlayerId >= 0 ? state.findPlayer(draggedPlayerId) : null;
		if (dragged != null) {
			// The ghost is at most colW - 4 and 200 px wide, 28 px tall, and centered on the
			// cursor.
			int ghostW = Math.min(colW - 4, 200);
			int ghostX = ui.mouseX - ghostW / 2;
			int ghostY = ui.mouseY - 14;
			g.setColor(UiPainter.darkTheme ? new Color(13, 24, 52, 235) : new Color(27, 35, 40, 225));
			g.fillRoundRect(ghostX, ghostY, ghostW, 28, UiPainter.darkTheme ? 16 : 8, UiPainter.darkTheme ? 16 : 8);
			g.setColor(UiPainter.darkTheme ? UiPainter.focusRing : UiPainter.buttonGradient[1]);
			g.drawRoundRect(ghostX, ghostY, ghostW - 1, 27, UiPainter.darkTheme ? 16 : 8, UiPainter.darkTheme ? 16 : 8);
			g.setColor(dragged.admin ? UiPainter.goldColor : UiPainter.whiteText);
			ui.drawClippedText(g, ui.mediumFont, dragged.name, ghostX + 8, UiPainter.centerTextY(g, ui.mediumFont, ghostY, 28), ghostW - 16);
		}
		// Limit list on top of everything.
		if (openDropdownIndex >= 0 && !wasLocked) {
			int popupY = computeListY(timeY, screenH);
			int current = openDropdownIndex == 0 ? state.scoreLimit : state.timeLimit;
			g.setColor(UiPainter.buttonColor);
			g.fillRect(valueX, popupY, popupW, popupH);
			g.setColor(UiPainter.buttonGradient[0]);
			g.drawRect(valueX, popupY, 99, 301);
			for (int k = 0; k < 15; k++) {
				int itemY = popupY + 1 + k * 20;
				int itemW = 98;
				// Rows are 98 px wide and start 1 px inside the list's left edge at valueX, so the
				// hover rows line up with the release test above.
				int itemX = labelX + 91;
				boolean hot = ui.isHovered(itemX, itemY, itemW, 20);
				if (hot) {
					ui.hoverChanged = true;
				}
				if (hot || k == current) {
					g.setColor(hot ? UiPainter.buttonGradient[1] : UiPainter.highlightColor);
					g.fillRect(itemX, itemY, itemW, 20);
				}
				g.setColor(UiPainter.whiteText);
				ui.drawText(g, ui.regularFont, String.valueOf(k), labelX + 96, UiPainter.centerTextY(g, ui.regularFont, itemY, 20));
				ui.recordHitbox("opcion:" + k, itemX, itemY, itemW, 20);
			}
		}
		return result;
	}

	/**
	 * Stadium picker: a scrolling list of entries with Pick, Delete, Load, Export and Cancel.
	 */
	MenuAction drawStadiumPicker(final Graphics2D g, final int screenW, final int screenH, final List<CourtLibrary.CourtEntry> stadiums) {
		drawDimmer(g, screenW, screenH);
		// The box is up to 400x400, kept within the screen less 10 px.
		int boxW = Math.min(400, screenW - 10);
		int boxH = Math.min(400, screenH - 10);
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, boxH);
		int boxX = pos[0];
		int innerX = boxX + 10;
		int innerW = boxW - 20;
		int bottom = pos[1] + boxH - 10;
		int listY = ui.drawSectionHeaderShort(g, "Pick a stadium", innerX, pos[1] + 10, innerW);
		MenuAction result = MenuAction.NADA;
		CourtLibrary.CourtEntry selected = null;
		for (CourtLibrary.CourtEntry entry : stadiums) {
			// The selection is found by label; if labels repeat, the last match is taken.
			if (entry.label.equals(selectedStadiumId)) {
				selected = entry;
			}
		}
		int buttonH = UiPainter.getRowHeight();
		int spacing = UiPainter.getFieldHeight();
		int buttonX = innerX + innerW - 100;
		// Pick needs a selection, Delete a selection that has a file, and Export a selection with
		// builtinIndex below 0. Load is always enabled. Later buttons overwrite result.
		if (ui.drawIconButtonColored(g, buttonX, listY, 100, buttonH, "Pick", selected != null, UiPainter.buttonGradient, UiPainter.whiteText, "Pick!")) {
			result = MenuAction.PICK;
		}
		if (ui.drawButton(g, buttonX, listY + spacing, 100, buttonH, "Delete", selected != null && selected.file != null)) {
			result = MenuAction.DELETE;
		}
		if (ui.drawButton(g, buttonX, listY + spacing * 2, 100, buttonH, "Load", true)) {
			result = MenuAction.LOAD;
		}
		if (ui.drawButton(g, buttonX, listY + spacing * 3, 100, buttonH, "Export", selected != null && selected.builtinIndex < 0)) {
			result = MenuAction.EXPORT;
		}
		if (ui.drawButton(g, buttonX, bottom - buttonH, 100, buttonH, "Cancel", true)) {
			result = MenuAction.CANCEL;
		}
		int listW = boxW - 126;
		// Same 22 px rows, 66 px wheel step and partial first row as the room list.
		int listH = bottom - listY;
		int rowW = boxW - 138;
		int contentH = stadiums.size() * 22;
		if (ui.isHovered(innerX, listY, listW, listH)) {
			stadiumListScroll += ui.frameWheel * 66;
		}
		int maxScroll = contentH - listH;
		stadiumListScroll = Math.max(0, Math.min(stadiumListScroll, Math.max(0, maxScroll)));
		Shape clip = g.getClip();
		g.clipRect(innerX, listY, listW, listH);
		for (int i = stadiumListScroll / 22; i < stadiums.size(); i++) {
			CourtLibrary.CourtEntry entry = stadiums.get(i);
			int rowY = listY + i * 22 - stadiumListScroll;
			int listBottom = listY + listH;
			if (rowY >= listBottom) {
				break;
			}
			int top = Math.max(rowY, listY);
			int rowBottom = rowY + 22;
			int visibleBottom = Math.min(rowBottom, listBottom);
			boolean isSelected = entry.label.equals(selectedStadiumId);
			if (isSelected || ui.isHovered(innerX, top, rowW, visibleBottom - top)) {
				g.setColor(isSelected ? UiPainter.highlightColor : UiPainter.hoverFill);
				g.fillRect(innerX, rowY, rowW, 22);
			}
			// Entries with builtinIndex below 0 are drawn in gold.
			g.setColor(entry.builtinIndex < 0 ? UiPainter.goldColor : UiPainter.whiteText);
			ui.drawClippedText(g, ui.regularFont, entry.courtName, boxX + 16, UiPainter.centerTextY(g, ui.regularFont, rowY, 22), boxW - 146);
			if (rowY >= listY && rowBottom <= listBottom) {
				ui.recordHitbox("cancha:" + entry.courtName, innerX, rowY, rowW, 22);
			}
			// A click selects the entry. When ui.clicked is also set, the same frame returns PICK.
			if (ui.isClicked(innerX, top, rowW, visibleBottom - top)) {
				selectedStadiumId = entry.label;
				if (ui.clicked) {
					result = MenuAction.PICK;
				}
			}
		}
		g.setClip(clip);
		if (contentH > listH) {
			long visible = listH;
			int thumbH = Math.max(25, (int) (visible * visible / contentH));
			g.setColor(UiPainter.pressedFill);
			g.fillRoundRect(innerX + listW - 8, listY + (int) ((long) (listH - thumbH) * stadiumListScroll / maxScroll), 7, thumbH, 7, 7);
			return result;
		}
		return result;
	}

	/**
	 * Error box with the message wrapped to 280 px and a centered Ok button.
	 */
	MenuAction drawError(final Graphics2D g, final int screenW, final int screenH, final String title, String message) {
		drawDimmer(g, screenW, screenH);
		applyRenderHints(g);
		int boxW = 300;
		Font font = ui.regularFont;
		// A null or empty message falls back to a default, so the box always has a line of text.
		if (message == null || message.isEmpty()) {
			message = "Error";
		}
		List<String> lines = wrapText(g, font, message, 280);
		int boxH = lines.size() * 20 + 76 + UiPainter.getRowHeight() + 10;
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, boxH);
		int textY = ui.drawSectionHeaderShort(g, title, pos[0] + 10, pos[1] + 10, 280);
		g.setColor(UiPainter.whiteText);
		for (int i = 0; i < lines.size(); i++) {
			ui.drawText(g, ui.regularFont, lines.get(i), pos[0] + 10, textY + 12 + i * 20);
		}
		if (ui.drawButton(g, pos[0] + 100, pos[1] + boxH - 10 - UiPainter.getRowHeight(), 100, UiPainter.getRowHeight(), "Ok", true)) {
			return MenuAction.OK;
		}
		return MenuAction.NADA;
	}

	/**
	 * Per-player menu: toggle admin, kick, or close.
	 */
	MenuAction drawPlayerMenu(final Graphics2D g, final int screenW, final int screenH, final Player player, final boolean canModerate) {
		drawDimmer(g, screenW, screenH);
		applyRenderHints(g);
		// The width fits the name in the title font plus 20, from 200 up to 420 or the screen
		// width less 10.
		int boxW = Math.max(200, Math.min(Math.min(420, screenW - 10), ui.measureText(g, ui.titleFont, player.name) + 20));
		int buttonH = UiPainter.getRowHeight();
		int spacing = UiPainter.getFieldHeight();
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, buttonH + 70 + buttonH + 6 + buttonH + 10);
		int innerX = pos[0] + 10;
		int innerW = boxW - 20;
		int buttonY = ui.drawSectionHeaderShort(g, player.name, innerX, pos[1] + 10, innerW);
		// The player with id 0 cannot be moderated.
		boolean enabled = canModerate && player.id != 0;
		MenuAction result = MenuAction.NADA;
		// The admin label follows the player's current status. Close returns at once, so it takes
		// precedence over the other two.
		if (ui.drawButton(g, innerX, buttonY, innerW, buttonH, player.admin ? "Remove Admin" : "Give Admin", enabled)) {
			result = MenuAction.ADMIN;
		}
		if (ui.drawButton(g, innerX, buttonY + spacing, innerW, buttonH, "Kick", enabled)) {
			result = MenuAction.KICK;
		}
		if (ui.drawButton(g, innerX, buttonY + spacing * 2, innerW, buttonH, "Close", true)) {
			return MenuAction.CLOSE;
		}
		return result;
	}

	/**
	 * Kick dialog with a reason field and a ban toggle.
	 */
	MenuAction drawKickDialog(final Graphics2D g, final int screenW, final int screenH, final Player player, final String reason, final boolean ban) {
		drawDimmer(g, screenW, screenH);
		applyRenderHints(g);
		String title = "Kick " + player.name;
		int maxW = Math.min(460, screenW - 10);
		// The width fits the title, within 300..min(460, screenW - 10). The outer max lets 300
		// take precedence on narrow screens.
		int boxW = Math.max(300, Math.min(maxW, ui.measureText(g, ui.titleFont, title) + 20));
		int buttonH = UiPainter.getRowHeight();
		int spacing = UiPainter.getFieldHeight();
		int[] pos = drawCenteredBox(g, screenW, screenH, boxW, buttonH + 102 + buttonH + 10);
		int innerX = pos[0] + 10;
		int innerW = boxW - 20;
		int fieldY = ui.drawSectionHeaderShort(g, title, innerX, pos[1] + 10, innerW);
		ui.drawTextField(g, innerX, fieldY, innerW, "Reason:", reason, false);
		MenuAction result = MenuAction.NADA;
		String banLabel = "Ban from rejoining: " + (ban ? "Yes" : "No");
		int banY = fieldY + 32;
		if (ui.drawToggleButton(g, innerX, banY, innerW, buttonH, true, UiPainter.buttonGradient, "Ban")) {
			result = MenuAction.BAN;
		}
		int offset = ui.pressOffset;
		// The icon and label are centered as one group: a 12 px circle with a diagonal stroke, a 6
		// px gap, then the label.
		int iconX = innerX + (innerW - (ui.measureText(g, ui.boldFont, banLabel) + 18)) / 2;
		int iconY = banY + buttonH / 2 + offset;
		Color textColor = UiPainter.whiteText;
		g.setColor(textColor);
		// "No entry" icon before the label.
		Stroke stroke = g.getStroke();
		g.setStroke(new BasicStroke(1.6F));
		g.drawOval(iconX, iconY - 6, 12, 12);
		g.drawLine(iconX + 2, iconY - 4, iconX + 10, iconY + 4);
		g.setStroke(stroke);
		ui.drawText(g, ui.boldFont, banLabel, iconX + 18, ui.centerBoldTextY(g, banY + offset, buttonH));
		int halfW = (boxW - 26) / 2;
		int buttonY = banY + spacing;
		if (ui.drawButton(g, innerX, buttonY, halfW, buttonH, "Cancel", true)) {
			result = MenuAction.CANCEL;
		}
		// Kick returns at once, so it takes precedence over Ban and Cancel.
		if (ui.drawIconButtonColored(g, innerX + halfW + 6, buttonY, innerW - halfW - 6, buttonH, "Kick", true, UiPainter.buttonGradient, textColor, "Kick!")) {
			return MenuAction.KICK;
		}
		return result;
	}

	/**
	 * Outcome of one frame of a menu screen. Some values come with data left in fields: MOVER with
	 * pendingPlayerId and pendingTeam, LIMITE with selectedLimit and limitScroll, JUGADOR with
	 * focusedPlayerId, and CUPO with selectedMaxPlayers.
	 */
	enum MenuAction {
		/**
		 * Returned by every draw method when no control fired this frame.
		 */
		NADA,
		REFRESH,
		JOIN,
		NICK,
		OK,
		CANCEL,
		MENU,
		LEAVE,
		ROJO,
		AZUL,
		MIRAR,
		PICK,
		START,
		STOP,
		PAUSE,
		DELETE,
		LOAD,
		EXPORT,
		LIMITE,
		JUGADOR,
		MOVER,
		AUTO,
		RAND,
		LOCK,
		RESET,
		RESET_ROJO,
		RESET_AZUL,
		ADMIN,
		KICK,
		CLOSE,
		BAN,
		CREATE,
		CAMPO,
		CUPO,
		LISTED,
		OPEN,
		PASTE,
		LINK,
		COPY,
		MANUAL,
		RETRY,
		SETTINGS,
		REC,
		PORLINK
	}
}
