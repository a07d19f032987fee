package com.fenmenia.motor;

/**
 * Un jugador de la sala: quién es, de qué equipo, su disco en la cancha y
 * las teclas que tiene apretadas.
 */
final class Player {

    // ── Quién es ──────────────────────────────────────────────────────

    int id;
    String name;
    Team team;
    /** Derechos de admin de la sala. */
    boolean admin;
    /** Se le desincronizó el estado de la sala. */
    boolean desync;
    /** Código de país. */
    String country;
    /** Avatar corto (dos letras o un emoji). */
    String avatar;
    String statusText;

    // ── En la cancha ──────────────────────────────────────────────────

    /** Su disco en {@code match.world.bodies}; null si no juega. */
    Body body;
    /** Teclas: 1 arriba, 2 abajo, 4 izquierda, 8 derecha, 16 patear. */
    int input;
    boolean kicking;
    int cooldown;
    int stamina;
    /** Puesto de salida dentro de su equipo, 1 en adelante; lo pone Match. */
    int order;
    /** El ping que reparte el host, aparte del puesto de salida. */
    int ping;

    // ── Entrenamiento y pantalla ──────────────────────────────────────

    String label;
    /** Quién lo maneja: 1 una persona, -9 nadie (espectador). */
    int controller;
    String shirt;
    int kicks;
    boolean frozen;
    int idleFrames;

    Player(String name, Team team) {
        this.name = name;
        this.team = team;
    }

    /**
     * Cambia las teclas. La patada se arma sólo al apretar la tecla: mantenerla
     * no vuelve a patear después de que una patada pegó.
     */
    void setInput(int bits) {
        if ((bits & 16) != 0 && (input & 16) == 0)
            kicking = true;
        input = bits;
    }

    /**
     * El disco no viaja acá: lo escribe el partido y la sala lo vuelve a
     * enganchar después de leer.
     */
    void write(BinaryWriter out) {
        out.writeInt(id).writeNullableString(name).writeByte(team.id)
                .writeByte(admin ? 1 : 0).writeByte(desync ? 1 : 0)
                .writeNullableString(country).writeNullableString(avatar)
                .writeNullableString(statusText)
                .writeInt(input).writeByte(kicking ? 1 : 0)
                .writeInt(cooldown).writeInt(stamina)
                .writeInt(order).writeInt(ping);
    }

    /** Lee lo que escribió {@link #write}, en el mismo orden. */
    static Player read(ByteReader in) {
        int id = in.readInt();
        String name = in.readNullableString();
        Player p = new Player(name, Team.fromId(in.readByte()));
        p.id = id;
        p.admin = in.readByte() != 0;
        p.desync = in.readByte() != 0;
        p.country = in.readNullableString();
        p.avatar = in.readNullableString();
        p.statusText = in.readNullableString();
        p.input = in.readInt();
        p.kicking = in.readByte() != 0;
        p.cooldown = in.readInt();
        p.stamina = in.readInt();
        p.order = in.readInt();
        p.ping = in.readInt();
        return p;
    }
}
