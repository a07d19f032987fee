/*
 * Models one player action on a room's state, with a type code deciding which of the shared
 * parameter fields carry meaning. read decodes an action from a ByteReader and write encodes it to
 * a BinaryWriter, each switching on the type byte that comes first. applyWith then changes a
 * GameFrame and reports the result to an ActionSink, while apply does the same with a sink that
 * ignores everything. None of the factories set target, so it must be filled in before applying,
 * because applyWith uses it for host checks and for looking up the sender. JOIN, SET_TEXT, REORDER
 * and SET_STATS can be read but not written.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Una acción de un jugador sobre la sala: se lee, se escribe y se aplica sobre
 * el estado, avisando a un {@link ActionSink}.
 */
final class Action {

	/**
	 * These codes are the first byte on the wire in both read and write, so changing any value
	 * changes the protocol.
	 */
	static final int JOIN = 0, SWITCH = 1, CHECKSUM = 2, INDEX = 3, RENAME = 4, SPECTATE = 5, REMOVE = 6, START = 7,
			STOP = 8, TOGGLE = 9, SET_LIMIT = 10, IMAGE = 11, TEAM_CHANGE = 12, SETTING = 13, FLAG = 14, BALANCE = 15,
			MUTE = 16, ORDER = 17, TAG = 18, PAYLOAD = 19, REORDER = 20, COLOR = 21, SET_TEXT = 22, SET_STATS = 23;

	/**
	 * Every method is the interface default, so apply can reuse applyWith without reporting
	 * anything.
	 */
	private static final ActionSink NO_OP = new ActionSink() { };

	/** Si el tipo es INDEX o TOGGLE. */
	static boolean isPairCode(int type) {
		return type == INDEX || type == TOGGLE;
	}

	/** Id del jugador que manda la acción. */
	int target;

	// ---- parámetros, según el tipo ---------------------------------------------

	int type, primary, secondary, tertiary;
	/**
	 * The meaning of flag depends on the type: pause for TOGGLE, lock for SETTING, admin for FLAG,
	 * ban for REMOVE, front or back for REORDER, and id-or-index for SET_STATS.
	 */
	boolean flag;
	String text;

	/**
	 * Only SPECTATE uses these two, and applyWith stores them as the new player's country and
	 * avatar.
	 */
	String secondaryText, tertiaryText;

	long ticks;
	int inputId;
	byte[] rawBytes;
	long atFrame;

	/**
	 * Holds the CHECKSUM payload; applyWith reads its first four bytes as the expected checksum.
	 */
	byte[] data;
	/**
	 * Holds ORDER values, which are applied as pings by list position, and REORDER ids, which are
	 * moved to the front or the back.
	 */
	int[] values;
	Stadium image;
	StripedShirt payload;

	/** Atributos a corregir con {@link #SET_STATS}. */
	Double[] doubleValues;
	/**
	 * Color, categoryBits and maskBits, in that order; a null entry leaves that body field
	 * unchanged.
	 */
	Integer[] integerValues;

	// ---- fábricas ----------------------------------------------------------------

	static Action ofIndex(int index) {
		Action action = new Action();
		action.type = INDEX;
		// When applied, the index is stored as the sending player's input.
		action.primary = index;
		return action;
	}

	static Action ofText(String text) {
		Action action = new Action();
		action.type = RENAME;
		/* Se corta a 140 caracteres. */
		action.text = text.length() > 140 ? text.substring(0, 140) : text;
		return action;
	}

	static Action ofTeam(int playerId, Team team) {
		Action action = new Action();
		action.type = TEAM_CHANGE;
		action.primary = playerId;
		// Only the team id travels; applyWith resolves it back with Team.fromId.
		action.secondary = team.id;
		return action;
	}

	/**
	 * Builds a TOGGLE action: in applyWith, true sets the match countdown to 120 (paused) and
	 * false releases a countdown of exactly 120.
	 */
	static Action ofFlag(boolean redWins) {
		Action action = new Action();
		action.type = TOGGLE;
		action.flag = redWins;
		return action;
	}

	static Action ofStart() {
		Action action = new Action();
		action.type = START;
		return action;
	}

	static Action ofStop() {
		Action action = new Action();
		action.type = STOP;
		return action;
	}

	static Action ofImage(Stadium stadium) {
		Action action = new Action();
		action.type = IMAGE;
		action.image = stadium;
		return action;
	}

	/**
	 * The first value selects the limit (0 for score, 1 for time) and the second is its value; see
	 * SET_LIMIT in applyWith.
	 */
	static Action ofPair(int first, int second) {
		Action action = new Action();
		action.type = SET_LIMIT;
		action.primary = first;
		action.secondary = second;
		return action;
	}

	/**
	 * Builds a FLAG action, where the first argument is the player id and value is the admin state
	 * to set.
	 */
	static Action ofIndexFlag(int type, boolean value) {
		Action action = new Action();
		action.type = FLAG;
		action.primary = type;
		action.flag = value;
		return action;
	}

	/** Echa a {@code playerId}; el texto se corta a 100 caracteres. */
	static Action ofTextFlag(int playerId, String tag, boolean ban) {
		Action action = new Action();
		action.type = REMOVE;
		action.primary = playerId;
		// A null tag is sent as an empty string rather than as null.
		action.text = truncate(tag != null ? tag : "", 100);
		action.flag = ban;
		return action;
	}

	/**
	 * When the host applies it, flag becomes frame.locked, which blocks players from changing
	 * their own team.
	 */
	static Action ofSetting(boolean formatKey) {
		Action action = new Action();
		action.type = SETTING;
		action.flag = formatKey;
		return action;
	}

	static Action ofBalance() {
		Action action = new Action();
		action.type = BALANCE;
		return action;
	}

	static Action ofSwitch(boolean toRed) {
		Action action = new Action();
		action.type = SWITCH;
		// 0 means red and 1 means the other side; applyWith turns this back into a boolean with
		// primary == 0.
		action.primary = toRed ? 0 : 1;
		return action;
	}

	static Action ofTag(String tag) {
		Action action = new Action();
		action.type = TAG;
		// Only cuts the tag to 2 characters, without the extra cleaning or the empty-to-null step
		// that readTag does.
		action.text = truncate(tag, 2);
		return action;
	}

	static Action ofPayloadTeam(Team team, StripedShirt payload) {
		Action action = new Action();
		action.type = PAYLOAD;
		// applyWith stores the shirt only for team ids 1 or 2, and write sends the id as a single
		// byte.
		action.primary = team.id;
		action.payload = payload;
		return action;
	}

	static Action ofColor(int id, int shirt, int stripes) {
		Action action = new Action();
		action.type = COLOR;
		action.primary = id;
		action.secondary = shirt;
		// The raw values go to the frame, and applyWith clamps them only for the sink
		// notification.
		action.tertiary = stripes;
		return action;
	}

	/** Corta el texto a {@code limit} caracteres. */
	private static String truncate(String text, int limit) {
		// A null text passes through unchanged, and the cut counts UTF-16 units, so it can fall
		// inside a surrogate pair; readTag runs the cut text through
		// PreferenceStore.stripSurrogates afterwards.
		return text != null && text.length() > limit ? text.substring(0, limit) : text;
	}

	/** Limpia y corta el tag; null si queda vacío. */
	static String readTag(String raw) {
		if (raw == null)
			return null;
		String tag = PreferenceStore.stripSurrogates(truncate(raw, 2));
		return tag.isEmpty() ? null : tag;
	}

	// ---- protocolo ------------------------------------------------------------

	/** Lee una acción. Un tipo desconocido lanza IllegalStateException. */
	static Action read(ByteReader in) {
		Action action = new Action();
		// Each case reads its fields in the same order that write emits them, so the two switches
		// must change together.
		action.type = in.readByte();
		switch (action.type) {

		case INDEX:
			action.primary = in.readInt();
			break;
		case TOGGLE:
			action.flag = in.readByte() != 0;
			break;
		case START:
		case STOP:
			break;
		case SET_LIMIT:
			action.primary = in.readInt();
			action.secondary = in.readInt();
			break;
		case IMAGE:
			// The stadium arrives as a 16-bit unsigned length, then zlib-compressed bytes that are
			// inflated and parsed.
			action.image = Stadium.read(new ByteReader(ZlibCodec.inflate(in.readBytes(in.readUnsignedShort()))));
			break;
		case SWITCH:
			action.primary = in.readByte();
			break;
		case SETTING:
			action.flag = in.readByte() != 0;
			break;

		case TEAM_CHANGE:
			action.primary = in.readInt();
			// The team id is read as a varint here.
			action.secondary = in.readVarInt();
			break;
		case REMOVE:
			action.primary = in.readInt();
			action.text = in.readNullableString();
			action.flag = in.readByte() != 0;
			break;
		case RENAME:
			action.text = in.readString();
			break;
		case SPECTATE:
			action.primary = in.readInt();
			action.text = in.readNullableString();
			action.secondaryText = in.readNullableString();
			action.tertiaryText = in.readNullableString();
			break;
		case FLAG:
			action.primary = in.readInt();
			action.flag = in.readByte() != 0;
			break;
		case JOIN:
			action.text = in.readString();
			action.primary = in.readInt();
			// JOIN is followed by a string, an int and two single bytes, which applyWith passes to
			// onJoin in that order.
			action.secondary = in.readByte();
			action.tertiary = in.readByte();
			break;
		case CHECKSUM:
			action.data = in.readBytes(in.readSize());
			break;
		case MUTE:
			action.flag = in.readByte() != 0;
			break;
		case ORDER: {
			/* La lista crece a medida que llegan ids, sin reservar de antemano lo anunciado. */
			int count = in.readSize();
			// Starts with at most 64 slots and doubles when full, never past count, with long math
			// to avoid overflow; for count 200 the size goes 64, then 128 at i=64, then 200 at
			// i=128.
			int[] ids = new int[Math.min(count, 64)];
			for (int i = 0; i < count; i++) {
				if (i == ids.length)
					ids = Arrays.copyOf(ids, (int) Math.min(count, ids.length * 2L));
				ids[i] = in.readSize();
			}
			action.values = ids;
			break;
		}
		case TAG:
			// Incoming tags are cut to 2 characters here as well, and SET_TEXT below does the
			// same.
			action.text = truncate(in.readNullableString(), 2);
			break;
		case SET_TEXT:
			action.text = truncate(in.readNullableString(), 2);
			action.primary = in.readInt();
			break;
		case PAYLOAD:
			action.primary = in.readVarInt();
			action.payload = StripedShirt.read(in);
			break;
		case REORDER:
			action.flag = in.readByte() != 0;
			// The count is a single byte, followed by that many ints.
			action.values = new int[in.readByte()];
			for (int i = 0; i < action.values.length; i++)
				action.values[i] = in.readInt();
			break;
		case BALANCE:
			break;
		case COLOR:
			action.primary = in.readInt();
			action.secondary = in.readInt();
			action.tertiary = in.readInt();
			break;
		case SET_STATS:
			action.primary = in.readInt();
			action.flag = in.readByte() != 0;
			// Both arrays start as all null, and only the attributes flagged in the mask are
			// filled.
			action.doubleValues = new Double[10];
			action.integerValues = new Integer[3];
			/* Cada bit de la máscara indica si viene ese atributo. */
			int mask = in.readUnsignedShort();
			// The low 10 bits map to the float attributes in field order, and the next 3 bits map
			// to the ints; a mask of 0x0403 sets bits 0, 1 and 10, so only x, y and color are
			// read.
			for (int i = 0; i < 10; i++, mask >>>= 1)
				if ((mask & 1) != 0)
					action.doubleValues[i] = (double) in.readFloat(); /* viaja en float */
			for (int i = 0; i < 3; i++, mask >>>= 1)
				if ((mask & 1) != 0)
					action.integerValues[i] = in.readInt();
			break;
		default:
			throw new IllegalStateException("llegó una acción que este motor no conoce (la " + action.type + ")");
		}
		return action;
	}

	/** Escribe la acción; los tipos que este motor no manda lanzan IllegalStateException. */
	void write(BinaryWriter out) {
		// The type byte always comes first, so read can dispatch on it.
		out.writeByte(type);
		switch (type) {

		case INDEX:
			out.writeInt(primary);
			break;
		case TOGGLE:
			out.writeByte(flag ? 1 : 0);
			break;
		case START:
		case STOP:
			break;
		case SET_LIMIT:
			out.writeInt(primary).writeInt(secondary);
			break;
		case IMAGE: {
			// The stadium is deflated and prefixed with a 16-bit length, which read decodes with
			// readUnsignedShort.
			byte[] packed = ZlibCodec.deflate(image.toBytes());
			out.writeShort(packed.length).writeBytes(packed);
			break;
		}
		case SWITCH:
			out.writeByte(primary);
			break;
		case SETTING:
			out.writeByte(flag ? 1 : 0);
			break;

		case TEAM_CHANGE:
			// The team id is written as a single byte.
			out.writeInt(primary).writeByte(secondary);
			break;
		case REMOVE:
			out.writeInt(primary).writeNullableString(text).writeByte(flag ? 1 : 0);
			break;
		case RENAME:
			out.writeString(text);
			break;
		case SPECTATE:
			out.writeInt(primary).writeNullableString(text).writeNullableString(secondaryText)
					.writeNullableString(tertiaryText);
			break;
		case FLAG:
			out.writeInt(primary).writeByte(flag ? 1 : 0);
			break;
		case CHECKSUM:
			out.writeVarInt(data.length).writeBytes(data);
			break;
		case MUTE:
			out.writeByte(flag ? 1 : 0);
			break;
		case ORDER:
			// Writes the count and then each id as a varint, matching readSize in read.
			out.writeVarInt(values.length);
			for (int id : values)
				out.writeVarInt(id);
			break;
		case TAG:
			out.writeNullableString(text);
			break;
		case PAYLOAD:
			// The team id is a single byte, followed by the shirt's own encoding.
			out.writeByte(primary);
			payload.write(out);
			break;
		case BALANCE:
			break;
		case COLOR:
			out.writeInt(primary).writeInt(secondary).writeInt(tertiary);
			break;
		default:
			// JOIN, SET_TEXT, REORDER and SET_STATS end up here.
			throw new IllegalStateException("este motor no manda la acción " + type);
		}
	}

	/** Aplica la acción sin avisar a nadie. */
	void apply(GameFrame frame) {
		applyWith(frame, NO_OP);
	}

	/**
	 * Aplica la acción sobre el estado y avisa al que corresponda, para que la
	 * misma lógica alimente al host y al jugador sin dos copias iguales.
	 */
	void applyWith(GameFrame frame, ActionSink sink) {
		// target is the sender's id; SPECTATE, JOIN, SET_TEXT, ORDER, REORDER and SET_STATS take
		// effect only when it is 0.
		switch (type) {

		case INDEX:
			// Input from an id with no player is ignored.
			Player index = frame.findPlayer(target);
			if (index != null)
				index.setInput(primary);
			break;

		case COLOR:
			/* Se avisa con los valores acotados. */
			if (frame.isHost(target)) {
				// The sink gets the first two values clamped to 0-255 and the third to 0-100, so
				// (300, -5, 150) is reported as 255, 0, 100.
				frame.setKickLimits(primary, secondary, tertiary);
				sink.onColor(frame.findPlayer(target), Math.max(0, Math.min(255, primary)),
						Math.max(0, Math.min(255, secondary)), Math.max(0, Math.min(100, tertiary)));
			}
			break;

		case SWITCH:
			Player switching = frame.findPlayer(target);
			if (switching != null)
				sink.onFlag(switching, primary == 0);
			break;

		case CHECKSUM:
			// A payload shorter than four bytes is dropped without calling onCheck.
			if (data.length < 4)
				break;
			int expected = new ByteReader(data).readInt();
			sink.onCheck(frame.checksum() == expected);
			break;

		case TEAM_CHANGE:
			Player moving = frame.findPlayer(primary);
			if (moving == null)
				break;
			Player requester = frame.findPlayer(target);
			// The host may move anyone, but other players may move only themselves, and only when
			// the room is unlocked and no match is running.
			boolean allowed = frame.isHost(target) || (moving == requester && !frame.locked && frame.match == null);
			Team team = Team.fromId(secondary);
			// Moving a player into the team they are already in changes nothing and reports
			// nothing.
			if (allowed && moving.team != team) {
				frame.assignTeam(moving, team);
				sink.onTeamChange(requester, moving, team, frame.match != null);
			}
			break;

		case SETTING:
			// Only the host can lock or unlock the room.
			if (frame.isHost(target))
				frame.locked = flag;
			break;

		case FLAG:
			if (frame.isHost(target)) {
				Player swapping = frame.findPlayer(primary);
				// Player id 0 never changes admin state, and the sink hears only about real
				// changes.
				if (swapping != null && swapping.id != 0 && swapping.admin != flag) {
					swapping.admin = flag;
					sink.onSwap(frame.findPlayer(target), swapping);
				}
			}
			break;

		case REMOVE:
			// Player id 0 cannot be removed, and only the host can remove players.
			if (primary != 0 && frame.isHost(target)) {
				Player victim = frame.findPlayer(primary);
				if (victim != null) {
					// The booter is looked up before the list changes.
					Player booter = frame.findPlayer(target);
					frame.players.remove(victim);
					// During a match the victim's body is also taken out of the world's bodies.
					if (frame.match != null && victim.body != null)
						frame.match.world.bodies.remove(victim.body);
					sink.onRemove(victim, text, flag, booter);
				}
			}
			break;

		case SPECTATE:
			// Only id 0 may add a spectator, which is built from text and the given id.
			if (target == 0) {
				Player returning = new Player(text, Team.ESPECTADOR);
				returning.id = primary;
				returning.country = secondaryText;
				returning.avatar = tertiaryText;
				frame.players.add(returning);
				sink.onSpectatorAdd(returning);
			}
			break;

		case JOIN:
			// JOIN changes no state here; it only reports its fields to the sink.
			if (target == 0)
				sink.onJoin(text, primary, secondary, tertiary);
			break;

		case BALANCE:
			if (!frame.isHost(target))
				break;
			List<Player> waiting = new ArrayList<>();
			int reds = 0, blues = 0;
			// Collects spectators in list order and counts the red and blue players.
			for (Player awaiting : frame.players) {
				if (awaiting.team == Team.ESPECTADOR)
					waiting.add(awaiting);
				if (awaiting.team == Team.ROJO)
					reds++;
				else if (awaiting.team == Team.AZUL)
					blues++;
			}
			if (waiting.isEmpty())
				break;
			Player balancer = frame.findPlayer(target);
			// With equal teams, the first two spectators go one to red and one to blue; otherwise
			// the first spectator joins the smaller side, so 2 red against 1 blue sends them to
			// blue.
			if (blues == reds) {
				if (waiting.size() < 2)
					break;
				frame.assignTeam(waiting.get(0), Team.ROJO);
				sink.onTeamChange(balancer, waiting.get(0), Team.ROJO, frame.match != null);
				frame.assignTeam(waiting.get(1), Team.AZUL);
				sink.onTeamChange(balancer, waiting.get(1), Team.AZUL, frame.match != null);
			} else {
				Team filling = blues > reds ? Team.ROJO : Team.AZUL;
				frame.assignTeam(waiting.get(0), filling);
				sink.onTeamChange(balancer, waiting.get(0), filling, frame.match != null);
			}
			break;

		case MUTE:
			Player muted = frame.findPlayer(target);
			// Sets the sender's desync field and reports only when the value changes.
			if (muted != null && muted.desync != flag) {
				muted.desync = flag;
				sink.onMute(muted);
			}
			break;

		case SET_TEXT:
			Player relabeled = frame.findPlayer(primary);
			// Only id 0 may set another player's status text.
			if (relabeled != null && target == 0)
				relabeled.statusText = text;
			break;

		case ORDER:
			// Pings are assigned by list position, and any extra values or extra players are
			// ignored.
			if (target == 0)
				for (int i = 0; i < frame.players.size() && i < values.length; i++)
					frame.players.get(i).ping = values[i];
			break;

		case PAYLOAD:
			if (frame.isHost(target) && (primary == 1 || primary == 2))
				frame.shirts[primary] = payload;
			break;

		case REORDER:
			if (target != 0)
				break;
			/* Los ids listados pasan adelante o atrás, en el orden dado. */
			Map<Integer, Player> byId = new LinkedHashMap<>();
			for (Player reordered : frame.players)
				byId.put(reordered.id, reordered);
			List<Player> front = new ArrayList<>();
			// Players [1,2,3,4] with values [3,9,1] become [3,1,2,4] when flag is set and
			// [2,4,3,1] when it is not; the unknown id 9 is skipped, and a repeated id matches
			// only once.
			for (int id : values) {
				Player promoted = byId.remove(id);
				if (promoted != null)
					front.add(promoted);
			}
			List<Player> remaining = new ArrayList<>(byId.values());
			frame.players.clear();
			if (flag) {
				frame.players.addAll(front);
				frame.players.addAll(remaining);
			} else {
				frame.players.addAll(remaining);
				frame.players.addAll(front);
			}
			break;

		case RENAME:
			Player renamed = frame.findPlayer(target);
			if (renamed != null)
				sink.onRename(renamed, text);
			break;

		case TAG:
			Player tagged = frame.findPlayer(target);
			if (tagged != null)
				tagged.avatar = text;
			break;

		case SET_STATS:
			// Only id 0 may change body attributes, and only during a match.
			if (target != 0 || frame.match == null)
				break;
			/* El disco viene por id de jugador o por posición en la lista de cuerpos. */
			Body stats;
			// If flag is set, primary is a player id; otherwise it is an index into the world's
			// bodies, and an out-of-range index is ignored.
			if (flag) {
				Player statsPlayer = frame.findPlayer(primary);
				stats = statsPlayer == null ? null : statsPlayer.body;
			} else
				stats = (primary >= 0 && primary < frame.match.world.bodies.size()) ? frame.match.world.bodies.get(primary)
						: null;
			if (stats == null)
				break;
			// Each non-null entry overwrites one body field in the same order used by the read
			// mask.
			if (doubleValues[0] != null)
				stats.x = doubleValues[0];
			if (doubleValues[1] != null)
				stats.y = doubleValues[1];
			if (doubleValues[2] != null)
				stats.vx = doubleValues[2];
			if (doubleValues[3] != null)
				stats.vy = doubleValues[3];
			if (doubleValues[4] != null)
				stats.accelX = doubleValues[4];
			if (doubleValues[5] != null)
				stats.accelY = doubleValues[5];
			if (doubleValues[6] != null)
				stats.radius = doubleValues[6];
			if (doubleValues[7] != null)
				stats.friction = doubleValues[7];
			if (doubleValues[8] != null)
				stats.mass = doubleValues[8];
			if (doubleValues[9] != null)
				stats.bounce = doubleValues[9];
			if (integerValues[0] != null)
				stats.color = integerValues[0];
			if (integerValues[1] != null)
				stats.categoryBits = integerValues[1];
			if (integerValues[2] != null)
				stats.maskBits = integerValues[2];
			break;

		case IMAGE:
			// Only the host can change the stadium, and only when no match is running.
			if (frame.isHost(target) && frame.match == null) {
				frame.stadium = image;
				sink.onImage(image, frame.findPlayer(target));
			}
			break;

		case START:
			// A match starts only at the host's request when none is running, and stops only at
			// the host's request while one is running.
			if (frame.isHost(target) && frame.match == null) {
				frame.startMatch();
				sink.onStart(frame.findPlayer(target));
			}
			break;

		case STOP:
			if (frame.isHost(target) && frame.match != null) {
				frame.stopMatch();
				sink.onStop(frame.findPlayer(target));
			}
			break;

		case TOGGLE:
			/* Un countdown de 120 marca la pausa; al quitarla baja a 119. */
			Match paused = frame.match;
			if (paused != null && frame.isHost(target)) {
				int before = paused.countdown;
				// running is taken from the countdown before this action changes it.
				boolean wasPaused = 2 * 60 == before;
				boolean running = before > 0;
				if (flag)
					paused.countdown = 2 * 60;
				else if (before == 2 * 60)
					paused.countdown = 2 * 60 - 1;
				// The sink is called only when the pause state flips; a countdown of 120 with flag
				// false becomes 119 and is reported, while a countdown of 50 stays as it is and is
				// not reported.
				if (wasPaused != flag)
					sink.onToggle(frame.findPlayer(target), flag, running);
			}
			break;

		case SET_LIMIT:
			if (frame.isHost(target) && frame.match == null) {
				// Clamped to 0-99. primary 0 is the score limit, 1 the time limit, and any other
				// value is ignored.
				int goals = Math.max(0, Math.min(99, secondary));
				if (primary == 0)
					frame.scoreLimit = goals;
				else if (primary == 1)
					frame.timeLimit = goals;
			}
			break;

		default:
			// Any other type has no effect when applied.
			break;
		}
	}

	/** Recibe los avisos de {@link #applyWith}; por defecto no hace nada. */
	interface ActionSink {

		/**
		 * Called only for JOIN with target 0, receiving text, primary, secondary and tertiary in
		 * that order.
		 */
		default void onJoin(String authKey, int accountId, int generation, int soul) {
		}

		default void onSwap(Player moved, Player other) {
		}

		default void onSpectatorAdd(Player spectator) {
		}

		/**
		 * Receives the clamped values, not the raw ones stored in the frame.
		 */
		default void onColor(Player player, int shirt, int stripes, int angle) {
		}

		default void onFlag(Player player, boolean on) {
		}

		/**
		 * matchRunning is whether frame.match was non-null at the moment of the change.
		 */
		default void onTeamChange(Player requester, Player moved, Team team, boolean matchRunning) {
		}

		default void onRename(Player player, String tag) {
		}

		/**
		 * name receives the removal text, which can be empty or null.
		 */
		default void onRemove(Player moved, String name, boolean ban, Player requester) {
		}

		default void onMute(Player player) {
		}

		default void onImage(Stadium image, Player by) {
		}

		/**
		 * on is the requested pause state, and matchRunning is whether the countdown was above
		 * zero before the change.
		 */
		default void onToggle(Player by, boolean on, boolean matchRunning) {
		}

		default void onStart(Player by) {
		}

		default void onStop(Player by) {
		}

		/** Si el checksum recibido coincide con el del estado. */
		default void onCheck(boolean dataOk) {
		}
	}

}
