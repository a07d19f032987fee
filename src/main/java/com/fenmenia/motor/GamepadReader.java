package com.fenmenia.motor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Lectura de los mandos con jamepad (SDL).
 *
 * Se carga POR REFLEXIÓN: si la librería no está (o los binarios no corren en el sistema del
 * usuario), el juego sigue igual sin mandos. Nada se enlaza con el compilador.
 *
 * Usa la API que tienen las versiones SDL de jamepad:
 *   new ControllerManager()
 *   controllerManager.initSDLGamepad()
 *   controllerManager.update()
 *   controllerManager.getState(int) -> ControllerState con campos a, b, x, y, start,
 *                                      isConnected, controllerType, leftStickX, leftStickY
 */
final class GamepadReader {

    /**
     * Null until connect succeeds, and null again after a failed read. poll does nothing while it
     * is null.
     */
    private Object manager;
    volatile String statusMessage;

    /** Mínimo tiempo entre dos lecturas de los mandos: 4 ms. */
    private static final long POLL_NANOS = 4_000_000L;
    private long lastPollNanos;
    private boolean initialized;

    private Method updateMethod, getStateMethod;
    private Field isConnectedField, controllerTypeField, leftStickXField, leftStickYField,
            leftTriggerField, rightTriggerField,
            aButtonField, bButtonField, xButtonField, yButtonField, leftBumperField, rightBumperField,
            dpadUpField, dpadDownField, dpadLeftField, dpadRightField,
            startField;


    /** Si se invierte el eje vertical del stick. */
    volatile boolean invertY;

    /** Zona muerta de los sticks. */
    static final double STICK_DEADZONE = 0.35;

    /** Cuántos mandos se leen. */
    static final int MAX_PADS = 4;

    /**
     * Qué empuja el stick de un mando, en los bits del movimiento. Con invertY se le da la
     * vuelta al eje vertical antes de leer.
     */
    static int directionBits(double axisX, double axisY, boolean up, boolean down,
                             boolean left, boolean right, boolean action, boolean invertY) {
        // Example: axisY = -0.5 sets up (1). With invertY it becomes 0.5 and sets down (2)
        // instead.
        double y = invertY ? -axisY : axisY;
        int bits = 0;
        // Con la zona muerta, un stick que tiembla al soltarlo no enciende nada.
        if (y < -STICK_DEADZONE || up)    bits |= 1; // arriba
        if (y >  STICK_DEADZONE || down)  bits |= 2; // abajo
        if (axisX < -STICK_DEADZONE || left) bits |= 4; // izquierda
        if (axisX >  STICK_DEADZONE || right) bits |= 8; // derecha
        if (action)                  bits |= 0x10;
        return bits;
    }


    private void connect() {
        // Set before the attempt, so a failed load is never retried.
        initialized = true;
        try {
            Class<?> cmClass = Class.forName("com.studiohartman.jamepad.ControllerManager");
            Object cm = cmClass.getConstructor().newInstance();
            cmClass.getMethod("initSDLGamepad").invoke(cm);
            updateMethod = cmClass.getMethod("update");
            getStateMethod = cmClass.getMethod("getState", int.class);

            Class<?> csClass = Class.forName("com.studiohartman.jamepad.ControllerState");
            isConnectedField = csClass.getField("isConnected");
            controllerTypeField = csClass.getField("controllerType");
            leftStickXField = csClass.getField("leftStickX");
            leftStickYField = csClass.getField("leftStickY");
            leftTriggerField = csClass.getField("leftTrigger");
            rightTriggerField = csClass.getField("rightTrigger");
            aButtonField = csClass.getField("a");
            bButtonField = csClass.getField("b");
            xButtonField = csClass.getField("x");
            yButtonField = csClass.getField("y");
            leftBumperField = csClass.getField("lb");
            rightBumperField = csClass.getField("rb");
            startField = csClass.getField("start");
            dpadUpField = csClass.getField("dpadUp");
            dpadDownField = csClass.getField("dpadDown");
            dpadLeftField = csClass.getField("dpadLeft");
            dpadRightField = csClass.getField("dpadRight");

            manager = cm;
            statusMessage = null;
        } catch (ClassNotFoundException noLib) {
            statusMessage = "Falta la librería de los mandos (Jamepad)";
        } catch (Throwable nativeProblem) {
            // cualquier otro fallo al cargar, p. ej. las librerías nativas de SDL
            Throwable cause = nativeProblem;
            if (cause instanceof InvocationTargetException
                    && cause.getCause() != null) cause = cause.getCause();
            statusMessage = "No se pudieron leer los mandos: " + NetErrors.describe(cause);
        }
    }

    /** Lee el estado de los mandos, como mucho una vez cada 4 ms. */
    void poll() {
        long now = System.nanoTime();
        // Calls within 4 ms of the last read return at once and leave the previous state in place.
        if (now - lastPollNanos < POLL_NANOS) return;
        lastPollNanos = now;
        if (!initialized) connect();
        if (manager == null) return;
        try {
            updateMethod.invoke(manager);
                for (int i = 0; i < MAX_PADS; i++) {
                    Object st = getStateMethod.invoke(manager, i);
                    boolean conectado = isConnectedField.getBoolean(st);
                    padPressed[i] = conectado;
                    // A disconnected slot clears its flags and start flag. Its name stays, but
                    // every reader checks padPressed first.
                    if (!conectado) { padFlags[i] = 0; padStart[i] = false; continue; }
                    // Sin tipo conocido, el mando se llama "Mando".
                    Object type = controllerTypeField.get(st);
                    padNames[i] = (type == null) ? "Mando" : String.valueOf(type);

                    // Any face button, either bumper, or a trigger past 0.5 all count as the
                    // single action bit.
                    padFlags[i] = directionBits(
                        leftStickXField.getFloat(st), leftStickYField.getFloat(st),
                        dpadUpField.getBoolean(st), dpadDownField.getBoolean(st),
                        dpadLeftField.getBoolean(st), dpadRightField.getBoolean(st),
                        aButtonField.getBoolean(st) || bButtonField.getBoolean(st)
                              || xButtonField.getBoolean(st)  || yButtonField.getBoolean(st)
                              || leftBumperField.getBoolean(st)  || rightBumperField.getBoolean(st)
                              || leftTriggerField.getFloat(st) > 0.5f
                              || rightTriggerField.getFloat(st) > 0.5f,
                        invertY);
                    padStart[i] = startField.getBoolean(st);
                }
        } catch (Throwable disconnectedMidPoll) {
            // Si la lectura falla, los mandos se dan por perdidos y no se vuelven a leer.
            statusMessage = "Los mandos dejaron de responder: " + NetErrors.describe(disconnectedMidPoll);
            // From here on poll returns early. padStart and padNames keep their old values, but
            // readers gate them on padPressed, which is now all false.
            manager = null;
            Arrays.fill(padPressed, false);
            Arrays.fill(padFlags, 0);
        }
    }

    boolean isPressed(int i) {
        // Out-of-range indexes answer false instead of throwing.
        return i >= 0 && i < MAX_PADS && padPressed[i];
    }

    int countPressed() {
        int n = 0;
        for (boolean b : padPressed) if (b) n++;
        return n;
    }

    /** La ranura del mando conectado número n, o -1 si no hay tantos. */
    int findPressedSlot(int pressedIndex) {
        for (int slot = 0; slot < MAX_PADS; slot++) {
            // Counts connected slots in order. With slots 1 and 3 connected, n = 0 gives 1, n = 1
            // gives 3 and n = 2 gives -1.
            if (padPressed[slot] && pressedIndex-- == 0) return slot;
        }
        return -1;
    }

    /** Las flechas del mando conectado número n. */
    int flagsOf(int pressedIndex) {
        int slot = findPressedSlot(pressedIndex);
        return slot < 0 ? 0 : padFlags[slot];
    }

    /** Las flechas de todos los conectados, juntas. */
    int combinedFlags() {
        int flags = 0;
        for (int slot = 0; slot < MAX_PADS; slot++) {
            if (padPressed[slot]) flags |= padFlags[slot];
        }
        return flags;
    }

    /** Si el mando conectado número n pulsa start; con -1, cualquiera. */
    boolean isStartPressed(int slot) {
        // Any negative argument means any connected pad, not only -1.
        if (slot < 0) {
            for (int i = 0; i < MAX_PADS; i++) {
                if (padPressed[i] && padStart[i]) return true;
            }
            return false;
        }
        int i = findPressedSlot(slot);
        return i >= 0 && padStart[i];
    }

    String nameOf(int pressedIndex) {
        int slot = findPressedSlot(pressedIndex);
        return slot < 0 ? null : padNames[slot];
    }

    // Estado por ranura de mando.
    private final boolean[] padPressed = new boolean[MAX_PADS];
    private final String[] padNames = new String[MAX_PADS];
    private final int[] padFlags = new int[MAX_PADS];
    private final boolean[] padStart = new boolean[MAX_PADS];
}
