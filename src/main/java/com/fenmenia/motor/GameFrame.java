package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * El estado de una sala: jugadores, cancha, límites y el partido en curso.
 * El host y los que entran lo llevan al mismo paso aplicando las mismas
 * acciones; las repeticiones guardan el de arranque.
 */
final class GameFrame {

    /** Los de la sala, en orden; el partido comparte esta misma lista. */
    final List<Player> players = new ArrayList<>();
    /** null entre partidos. */
    Match match;
    Stadium stadium;
    String name = "";
    /** Equipos trabados: solo el admin mueve gente. */
    boolean locked;
    /** Límite de goles y de minutos; 0 lo desactiva. */
    int scoreLimit = 3, timeLimit = 3;
    /** Límite de patadas (mínimo, ritmo y ráfaga). */
    int kickMin, kickRate, kickBurst;
    /** Camisetas por id de equipo; solo cambian la 1 (rojo) y la 2 (azul). */
    final StripedShirt[] shirts = {
            StripedShirt.fromTeam(Team.ESPECTADOR), StripedShirt.fromTeam(Team.ROJO), StripedShirt.fromTeam(Team.AZUL) };

    private Match.Listener listener;

    // ---- jugadores ----------------------------------------------------------

    Player findPlayer(int id) {
        for (Player p : players)
            if (p.id == id)
                return p;
        return null;
    }

    /** Si el jugador existe y es admin. */
    boolean isHost(int id) {
        Player p = findPlayer(id);
        return p != null && p.admin;
    }

    /** Pasa al jugador a un equipo; con partido, le da o le saca su disco. */
    void assignTeam(Player p, Team team) {
        p.team = team;
        if (match == null)
            return;
        if (team == Team.ESPECTADOR && p.body != null)
            match.world.bodies.remove(p.body);
        match.createBody(p);
    }

    void setKickLimits(int min, int rate, int burst) {
        kickMin = Math.max(0, Math.min(255, min));
        kickRate = Math.max(0, Math.min(255, rate));
        kickBurst = Math.max(0, Math.min(100, burst));
    }

    // ---- partido ------------------------------------------------------------

    void setListener(Match.Listener l) {
        listener = l;
        if (match != null)
            match.listener = l;
    }

    void startMatch() {
        Match m = new Match();
        m.players = players;
        m.goalLimit = scoreLimit;
        m.timeLimit = timeLimit;
        m.listener = listener;
        m.setup(stadium);
        match = m;
    }

    void stopMatch() {
        match = null;
        for (Player p : players)
            p.body = null;
    }

    /** Un cuadro; el partido terminado se levanta solo al acabar su pausa final. */
    void step() {
        if (match == null)
            return;
        match.tick();
        if (match.isFinished())
            stopMatch();
    }

    /** Avanza una fracción de cuadro, para dibujar entre dos cuadros. */
    void advance(double fraction) {
        if (match != null)
            match.advance(fraction);
    }

    // ---- bytes ----------------------------------------------------------------

    /** Suma del estado entero, tal como se escribe. */
    int checksum() {
        BinaryWriter out = new BinaryWriter(4096);
        write(out);
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        return (int) crc.getValue();
    }

    /** Copia sin el listener; comparte la cancha, que no cambia durante el partido. */
    GameFrame copy() {
        BinaryWriter out = new BinaryWriter(4096);
        writeRoom(out);
        return readRoom(new ByteReader(out.toByteArray()), stadium);
    }

    void write(BinaryWriter out) {
        stadium.write(out);
        writeRoom(out);
    }

    static GameFrame read(ByteReader in) {
        Stadium stadium = Stadium.read(in);
        return readRoom(in, stadium);
    }

    /** Todo menos la cancha. */
    private void writeRoom(BinaryWriter out) {
        out.writeNullableString(name);
        out.writeByte(locked ? 1 : 0);
        out.writeInt(scoreLimit).writeInt(timeLimit);
        out.writeInt(kickMin).writeInt(kickRate).writeInt(kickBurst);
        shirts[1].write(out);
        shirts[2].write(out);
        out.writeVarInt(players.size());
        for (Player p : players)
            p.write(out);
        out.writeByte(match != null ? 1 : 0);
        if (match == null)
            return;
        match.write(out);
        // Cada jugador vuelve a su disco por su lugar en la lista de cuerpos (0 = sin disco).
        for (Player p : players)
            out.writeVarInt(p.body == null ? 0 : match.world.bodies.indexOf(p.body) + 1);
    }

    private static GameFrame readRoom(ByteReader in, Stadium stadium) {
        GameFrame f = new GameFrame();
        f.stadium = stadium;
        f.name = in.readNullableString();
        f.locked = in.readByte() != 0;
        f.scoreLimit = in.readInt();
        f.timeLimit = in.readInt();
        f.kickMin = in.readInt();
        f.kickRate = in.readInt();
        f.kickBurst = in.readInt();
        f.shirts[1] = StripedShirt.read(in);
        f.shirts[2] = StripedShirt.read(in);
        int count = in.readVarInt();
        for (int i = 0; i < count; i++)
            f.players.add(Player.read(in));
        if (in.readByte() == 0)
            return f;
        Match m = Match.read(in, stadium);
        m.players = f.players;
        m.goalLimit = f.scoreLimit;
        m.timeLimit = f.timeLimit;
        for (Player p : f.players) {
            int slot = in.readVarInt();
            p.body = slot == 0 ? null : m.world.bodies.get(slot - 1);
        }
        f.match = m;
        return f;
    }

    // ---- cuadros guardados ------------------------------------------------------

    /** Un cuadro guardado tal cual, para volver a verlo después. */
    static final class Frame {
        final Stadium stadium;
        private final byte[] bytes;

        private Frame(Stadium stadium, byte[] bytes) {
            this.stadium = stadium;
            this.bytes = bytes;
        }
    }

    Frame capture() {
        BinaryWriter out = new BinaryWriter(4096);
        writeRoom(out);
        return new Frame(stadium, out.toByteArray());
    }

    static GameFrame restore(Frame frame) {
        return readRoom(new ByteReader(frame.bytes), frame.stadium);
    }
}
