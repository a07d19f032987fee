/*
 * Three sides, each with a numeric id, a side sign of -1, 0 or 1, a kickoff mask bit, a mask bit
 * from CollisionMasks and a packed color.
 */
package com.fenmenia.motor;

/** Los bandos. */

enum Team {
    ESPECTADOR(0, 0, -1, 0x00, 0xFFFFFF),
    ROJO(1, -1, CollisionMasks.RED_KO, CollisionMasks.RED, 0xE56E56),
    AZUL(2,  1, CollisionMasks.BLUE_KO, CollisionMasks.BLUE, 0x5689E5);

    final int id;      // 0, 1, 2
    final int side;    // -1, 0 o 1
    final int kickoffBit;
    final int bit;
    final int color;

    Team(int id, int side, int kickoffBit, int bit, int color) {
        this.id = id; this.side = side; this.kickoffBit = kickoffBit; this.bit = bit; this.color = color;
    }

    /**
     * Any id other than 1 or 2, including negatives, falls back to ESPECTADOR.
     */
    static Team fromId(int id) { return id == 1 ? ROJO : (id == 2 ? AZUL : ESPECTADOR); }

    Team opponent() { return this == ROJO ? AZUL : (this == AZUL ? ROJO : ESPECTADOR); }
}
