package com.fenmenia.motor;

/**
 * Lo que la cuenta tiene puesto para sus salas (la web lo manda con el inventario): por ahora el
 * marcador elegido, que va en el encabezado cuando la sala no es de un torneo.
 */
final class Assets {

    private final NanduWebClient session;
    /** El estilo del marcador de la cuenta; vacío, el de fábrica. */
    String scoreboardStyle = "";

    Assets(NanduWebClient session) {
        this.session = session;
    }

    /** Vuelve a leer lo puesto; sin sesión o sin inventario, lo de fábrica. */
    void reset() {
        NanduWebClient.Inventory inventory = session != null && session.isLoggedIn() ? session.inventory : null;
        String chosen = null;
        for (int i = 0; inventory != null && i < NanduWebClient.LOADOUT_SLOTS.length; i++) {
            NanduWebClient.Loadout loadout = inventory.loadouts[i];
            if ("marcador".equals(NanduWebClient.LOADOUT_SLOTS[i][0]) && loadout != null) chosen = loadout.selected;
        }
        scoreboardStyle = chosen == null ? "" : chosen;
    }
}
