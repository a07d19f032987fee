package com.fenmenia.motor;
import java.awt.BasicStroke;

/**
 * Pantalla de ENTRENAMIENTO: minijuegos TIRADOR, ARQUERO, CIRCUITO, JUGADA e IA.
 */
final class TrainingScreen {

    static final int MENU_PASS = 2;
    // Acciones que puede disparar la pantalla
    enum Action { NADA, VOLVER, TIRADOR, ARQUERO, CIRCUITO, SIGUIENTE, JUGAR, MIRAR, IA }

    /**
     * El resultado del minijuego que acaba de terminar.
     */
    enum Outcome { GOL, ATAJADA, AFUERA, TIEMPO, ARRASTRE, DOBLE, FALTA,
                   ROBADA, PERDIDA, CORTADA }
    /**
     * Null while no finished minigame result is held; isFree depends on this.
     */
    Outcome outcome;
    /** Trazo grueso de 5 px, con puntas y uniones redondeadas. ROUND + ROUND. */
    private static final BasicStroke THICKER_STROKE =
            new BasicStroke(5f, BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND);

    // Modos del entrenamiento
    enum Mode {
        ELEGIR,
        TIRADOR,
        ARQUERO,
        CIRCUITO,
        JUGADA,
        IA
    }

    /**
     * Returns false whenever an outcome is set, even if the screen is active.
     */
    boolean isFree() { return isActive() && outcome == null; }
}
