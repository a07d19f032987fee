/*
 * Draws a set of touch controls over the game with Java2D and turns finger input into stick
 * directions, a held kick button and one button action per frame. The stick and kick state is
 * static and shared between the touch callbacks and the drawing code, with LOCK guarding the
 * finger ids. Each frame drawHud lays out eight slots, draws them and publishes the stick and kick
 * geometry through setJoyState. A caller that runs clearDirty before drawing and clearJoy after it
 * hides that geometry, and releases any fingers, on frames where the controls were not drawn. The
 * editor (renderScene) drags slots, changes their size and opacity and draws the HUD in preview
 * mode, while serialize and deserialize turn the per-slot settings into a semicolon-separated
 * string and back.
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Controles tactiles: el palo virtual, el boton de patear (la X) y los botones del HUD (datos,
 * ajustes, menu, camara, +/-, escudo, chat y emojis), mas el editor para acomodarlos.
 */
final class TouchOverlay {

    /** Activado con la variable de entorno MOTOR_TACTIL=si. */
    static final boolean tactilEnabled = "si".equalsIgnoreCase(System.getenv("MOTOR_TACTIL"));

    /**
     * Gives every slot its default state: NaN overrides (automatic placement), scale and opacity
     * 1, enabled. Without this call the zero-filled arrays would pin every slot to the top-left
     * corner and give it scale 0 and opacity 0.
     */
    TouchOverlay() {
        resetLayout();
    }

    // Estado del joystick, compartido entre el hilo que dibuja y el que recibe los toques; los ids
    // de los dedos se protegen con LOCK.
    private static final int NO_ID = -1;
    /**
     * Dead zone as a fraction of the base radius: below it no direction bit is set. With a radius
     * of 98 px the finger must be at least 27.44 px from the centre.
     */
    private static final float CENTER_RATIO = 0.28f;
    /**
     * A finger going down this far from the stick centre, relative to its radius, is taken by the
     * stick. With a radius of 98 px a touch up to 119.56 px away is taken, so a slight miss just
     * outside the drawn base still counts.
     */
    private static final float OUTER_RATIO = 1.22f;
    /**
     * Hit radius factor for the kick button. With a radius of 134 px a touch up to 144.72 px from
     * its centre starts a kick.
     */
    private static final float BUTTON_HIT_RATIO = 1.08f;
    /**
     * The knob offset is clamped to this multiple of the base radius. With a radius of 100 px the
     * knob never goes more than 132 px from the centre, however far the finger goes.
     */
    private static final float MAX_DRAG_RATIO = 1.32f;

    /**
     * Guards the two pointer ids and the grouped updates of stick offset and flags. The volatile
     * fields can still be read without it.
     */
    private static final Object LOCK = new Object();

    /**
     * The array is always replaced whole and never written in place. Each reader copies the
     * reference into a local once, so a concurrent swap or nulling cannot change the values
     * halfway through a read.
     */
    private static volatile float[] joyState;      // palo x, y, radio; patear x, y, radio (null = oculto)
    /**
     * Finger id that owns the stick, or NO_ID. It is only read and written under LOCK.
     */
    private static int joyPointerId = NO_ID;
    /**
     * Finger id holding the kick button, or NO_ID. Only one finger at a time can own it.
     */
    private static int buttonPointerId = NO_ID;
    /**
     * Knob offset in pixels from the stick centre, already clamped by updateStick. It goes back to
     * 0 when the stick finger is released.
     */
    private static volatile float stickX;
    private static volatile float stickY;
    /**
     * Bit 1 is up, 2 down, 4 left, 8 right and 0x10 kick held. Up and down follow screen
     * coordinates, so up means a negative y offset.
     */
    private static volatile int stickFlags;
    /**
     * Set by setJoyState while the controls are being drawn and cleared by clearDirty. clearJoy
     * uses it to tell whether the stick was drawn in the current frame.
     */
    private static boolean joyDirty;

    /**
     * Returns 0 while the controls are hidden, even if stale bits are still in stickFlags.
     */
    static int joyFlags() {
        return joyState == null ? 0 : stickFlags;
    }

    /**
     * True while a finger holds the kick button, and always false while the controls are hidden.
     */
    static boolean isButtonHeld() {
        return (joyFlags() & 0x10) != 0;
    }

    /**
     * joyPointerId is not volatile, so it is read under LOCK to get the value written by the touch
     * thread.
     */
    static boolean isStickActive() {
        synchronized (LOCK) {
            return joyPointerId != NO_ID;
        }
    }

    /** Copia del estado actual del joystick, o null si esta oculto. */
    static float[] copyJoyState() {
        // The volatile field is read once into a local so a concurrent null cannot land between
        // the check and the clone. The clone keeps callers from changing the shared array.
        float[] joy = joyState;
        return joy == null ? null : joy.clone();
    }

    /**
     * Un dedo que baja: lo toma el palo si cae dentro de su base, si no el boton de patear.
     * Devuelve si el dedo fue tomado.
     */
    static boolean onPointerDown(int pointerId, float x, float y) {
        // The stick is tested first, so a touch inside both hit areas goes to the stick. Each
        // control takes only one finger: a second finger on a control that is already held falls
        // through to the next test or is rejected.
        synchronized (LOCK) {
            float[] joy = joyState;
            if (joy == null) {
                return false;
            }
            // A radius of 0, which setJoyState uses for a disabled slot, never matches because of
            // the joy[2] > 0 guard.
            if (joy[2] > 0 && joyPointerId == NO_ID
                    && Math.hypot(x - joy[0], y - joy[1]) <= joy[2] * OUTER_RATIO) {
                joyPointerId = pointerId;
                updateStick(joy, x, y);
                return true;
            }
            // Holding the kick only sets bit 0x10. Later moves of that finger never clear it, only
            // onPointerUp or a reset does.
            if (joy[5] > 0 && buttonPointerId == NO_ID
                    && Math.hypot(x - joy[3], y - joy[4]) <= joy[5] * BUTTON_HIT_RATIO) {
                buttonPointerId = pointerId;
                stickFlags |= 0x10;
                return true;
            }
            return false;
        }
    }

    /**
     * A move of the kick finger is consumed with no change. A move of the stick finger recomputes
     * the offset and direction bits. Any other finger is left to the caller by returning false.
     */
    static boolean onPointerMove(int pointerId, float x, float y) {
        synchronized (LOCK) {
            if (pointerId == buttonPointerId) {
                return true;
            }
            if (pointerId != joyPointerId) {
                return false;
            }
            float[] joy = joyState;
            // clearJoy nulls joyState before resetTouch clears the ids, so a move can arrive in
            // between with the id still set and the state already gone.
            if (joy != null) {
                updateStick(joy, x, y);
            }
            return true;
        }
    }

    /**
     * Releasing the stick finger zeroes the offset and keeps only the kick bit. Releasing the kick
     * finger clears only bit 0x10. Returns false for a finger this class did not take.
     */
    static boolean onPointerUp(int pointerId) {
        synchronized (LOCK) {
            if (pointerId == joyPointerId) {
                joyPointerId = NO_ID;
                stickX = 0;
                stickY = 0;
                stickFlags &= 0x10;
                return true;
            }
            if (pointerId == buttonPointerId) {
                buttonPointerId = NO_ID;
                stickFlags &= ~0x10;
                return true;
            }
            return false;
        }
    }

    /** Suelta el palo y el boton de patear. */
    static void resetTouch() {
        // Unlike onPointerUp, this clears the kick bit as well, so both controls end up released
        // and idle.
        synchronized (LOCK) {
            joyPointerId = NO_ID;
            buttonPointerId = NO_ID;
            stickX = 0;
            stickY = 0;
            stickFlags = 0;
        }
    }

    /** Limita el palo a su alcance y, desde el 28% del radio, marca arriba/abajo/izquierda/derecha. */
    private static void updateStick(float[] joy, float px, float py) {
        // Example with a radius of 100 and a finger 200 px right of the centre: len 200 is over
        // maxDrag 132, so the scale is 0.66 and the offset becomes (132, 0). len is not below the
        // dead zone of 28, nx = 1 and ny = 0, so only the right bit 8 is set.
        float dx = px - joy[0];
        float dy = py - joy[1];
        double len = Math.hypot(dx, dy);
        float maxDrag = joy[2] * MAX_DRAG_RATIO;
        if (len > maxDrag) {
            double scale = maxDrag / len;
            dx *= scale;
            dy *= scale;
            len = maxDrag;
        }
        stickX = dx;
        stickY = dy;
        // The kick bit is kept so moving the stick never drops a held kick.
        int flags = stickFlags & 0x10;
        // The radius here is always positive because onPointerDown needs joy[2] > 0 and
        // setJoyState releases the finger when the radius drops to 0. len is then at least a
        // positive threshold, so the division never divides by zero.
        if (len >= joy[2] * CENTER_RATIO) {
            double nx = dx / len;
            double ny = dy / len;
            // Each axis is tested on its own against the unit vector. A 45° diagonal gives 0.707
            // on both axes and sets two bits, while a direction 10° off horizontal gives |ny| =
            // 0.17 and sets only the horizontal bit.
            if (ny < -0.383) flags |= 1;
            if (ny > 0.383) flags |= 2;
            if (nx < -0.383) flags |= 4;
            if (nx > 0.383) flags |= 8;
        }
        stickFlags = flags;
    }

    /**
     * Call before drawing a frame and call clearJoy after it. If drawHud did not reach setJoyState
     * in between, clearJoy hides the controls.
     */
    static void clearDirty() {
        joyDirty = false;
    }

    /** Si desde clearDirty no se dibujaron el palo ni el boton de patear, borra su estado. */
    static void clearJoy() {
        // The early exit reads the volatile field without the lock. The state is only dropped when
        // it exists and was not refreshed this frame.
        if (joyDirty || joyState == null) {
            return;
        }
        synchronized (LOCK) {
            joyState = null;
        }
        // Called after LOCK is released. resetTouch takes the lock itself and also clears the kick
        // bit, so nothing stays pressed while the controls are hidden.
        resetTouch();
    }

    /**
     * Marks the frame as drawn even when nothing changed. When the six values match the current
     * array, no new array is created, so unchanged frames allocate nothing.
     */
    private static void setJoyState(float cx, float cy, float r, float cx2, float cy2, float r2) {
        joyDirty = true;
        float[] s = joyState;
        if (s != null && s[0] == cx && s[1] == cy && s[2] == r
                && s[3] == cx2 && s[4] == cy2 && s[5] == r2) {
            return;
        }
        synchronized (LOCK) {
            joyState = new float[] {cx, cy, r, cx2, cy2, r2};
            // A radius of 0 or less means the slot was disabled. A finger holding it is released
            // here, or the stick would keep driving input from a control that is no longer shown.
            if (r <= 0 && joyPointerId != NO_ID) {
                joyPointerId = NO_ID;
                stickX = 0;
                stickY = 0;
                stickFlags &= 0x10;
            }
            if (r2 <= 0 && buttonPointerId != NO_ID) {
                buttonPointerId = NO_ID;
                stickFlags &= ~0x10;
            }
        }
    }

    // --- posicion y tamano de los controles ---------------------------------------------------
    static final int SLOT_FILA = 0;
    /**
     * Slot indices index every per-slot array and the two string arrays below. SLOT_IDS must stay
     * in the same order: its entries are the saved keys and the hitbox id suffixes.
     */
    static final int SLOT_ESCUDO = 1;
    static final int SLOT_CHAT = 2;
    static final int SLOT_PALO = 3;
    static final int SLOT_PATEAR = 4;
    static final int SLOT_EMOJI = 5;
    static final int SLOT_ARRIBA = 6;
    static final int SLOT_DATOS = 7;
    /**
     * Length of every per-slot array.
     */
    static final int SLOT_COUNT = 8;
    static final String[] SLOT_IDS = {"fila", "escudo", "chat", "palo", "patear", "emoji", "arriba", "datos"};
    static final String[] SLOT_LABELS = {"La cámara, + y −", "El escudo", "El chat", "El palo (correr)",
        "Patear (la X)", "Los emojis", "Ajustes y Menú", "FPS y ping"};
    /** Tamano natural de cada mando (se multiplica por su escala). */
    private static final double[] BASE_SIZES = {65, 72, 112, 196, 268, 100, 52, 43};
    /** Tamano minimo de cada mando en unidades de pantalla. */
    private static final double[] MAX_SIZES = {7.5, 9.0, 9.0, 20.0, 22.0, 9.0, 7.5, 5.0};
    /**
     * Upper bound of the slotScale boost on small screens.
     */
    static final double MAX_SCALE = 2.2;
    /**
     * Bottom of the size slider, shown as 10% and also used as the lower clamp when loading.
     */
    static final double MIN_SCALE = 0.1;
    /**
     * Top of the size slider, shown as 250% and used as the upper clamp when loading.
     */
    static final double MAX_BUTTON_SCALE = 2.5;
    /**
     * The global scale read by deserialize is clamped to MIN_GLOBAL_SCALE..MAX_GLOBAL_SCALE. A
     * broken value gives NaN, which clamps to 0.6.
     */
    static final double MIN_GLOBAL_SCALE = 0.6;
    static final double MAX_GLOBAL_SCALE = 1.8;
    /**
     * Grid spacing in pixels before the base screen scale is applied. renderScene never lets it go
     * below 12 px.
     */
    static final int GRID_BASE = 40;

    /** Posicion elegida como fraccion de la pantalla (NaN = automatica). */
    final double[] overrideX = new double[SLOT_COUNT];
    /**
     * Y fraction of the screen height for each slot. deserialize sets overrideX and overrideY
     * together or makes both NaN, and dragging always sets both.
     */
    final double[] overrideY = new double[SLOT_COUNT];
    /**
     * Per-slot multiplier from the editor's size slider. It is part of the product in scaleFor.
     */
    final double[] buttonScale = new double[SLOT_COUNT];
    /**
     * Per-slot opacity from 0 to 1, turned into an alpha composite by applySlotAlpha.
     */
    final double[] buttonOpacity = new double[SLOT_COUNT];
    /**
     * A disabled slot is skipped in play, drawn faint in the editor preview, and published with
     * radius 0 for the stick and kick.
     */
    final boolean[] buttonDisabled = new boolean[SLOT_COUNT];
    double globalScale = 1.0;
    boolean gridVisible;

    /** Textos de FPS y ping; null = no se muestran. */
    String fpsText;
    String pingText;
    /** Muestra el boton Menu al lado de Ajustes. */
    boolean menuVisible;
    /** Oculta la camara, +/-, el aviso, el chat, los emojis, el palo y la X. */
    boolean hudHidden;

    /** Imagen del boton de emojis; null dibuja una carita. */
    BufferedImage emojiImage;

    /** Dibuja un aro azul sobre el boton de emojis. */
    boolean emojiPressed;

    // Posicion calculada de cada mando en pixeles: centro x, y; mitad de ancho, mitad de alto.
    private final double[][] layout = new double[SLOT_COUNT][4];

    // Escalas con que se armaron las formas (-1 = sin armar).
    private double cachedBigScale = -1;
    /**
     * -1 can never equal a real scale, because every scale is a product of positive factors, so
     * the first buildShapes call always builds all three shapes.
     */
    private double cachedMidScale = -1;
    private double cachedSmallScale = -1;

    // Formas de los iconos, rearmadas solo cuando cambia su escala.
    private Path2D.Double kickShape;
    private Path2D.Double chatShape;
    private Path2D.Double cameraShape;
    /**
     * One ellipse reused for circles in drawDisk, the slider knob, the emoji ring and the fallback
     * face. Each user sets its frame right before filling or drawing it.
     */
    private final Ellipse2D.Double scratchCircle = new Ellipse2D.Double();

    // Aviso flotante debajo de la camara.
    private String toastText;
    /**
     * Start time from System.nanoTime. drawHud uses it to compute the toast's age and fade.
     */
    private long toastStartNanos;

    // Dibujo de vista previa para el editor: sin toques ni joystick.
    private boolean previewMode;

    /**
     * Slot shown in the editor panel, or -1. It is set when a press starts on a slot and cleared
     * by Restablecer.
     */
    int selectedSlot = -1;
    /**
     * Slot being dragged during the current press, or -1.
     */
    private int dragSlot = -1;
    /**
     * Finger position minus the slot centre, taken when the press starts. It keeps the slot from
     * jumping so its centre lands under the finger.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Becomes true once the finger moves more than 4 px and then stays true until release. It
     * separates a tap that only selects from a drag that moves.
     */
    private boolean dragMoved;
    // Ya se proceso el comienzo de la pulsacion actual.
    private boolean dragging;

    /** Escala extra para que ningun mando quede por debajo de su tamano minimo en pantalla. */
    static double slotScale(int slot) {
        // Enlarges a slot when the screen factor from ImageSupport.scale would make it smaller
        // than its MAX_SIZES entry. For the stick, BASE_SIZES 196 and MAX_SIZES 20: a factor of
        // 0.05 gives 20 / 9.8 = 2.04, a factor of 0.2 gives 0.51 and then 1. The result is always
        // between 1 and 2.2, and a zero, negative or NaN factor gives 1.
        double factor = ImageSupport.scale;
        if (!(factor > 0)) {
            return 1.0;
        }
        return Math.max(1.0, Math.min(MAX_SCALE, MAX_SIZES[slot] / (BASE_SIZES[slot] * factor)));
    }

    private static String formatNumber(double value) {
        // Rounds to three decimals to keep saved strings short: 0.123456 becomes 0.123, and 1
        // becomes "1.0".
        return String.valueOf(Math.round(value * 1000.0) / 1000.0);
    }

    /** Recorta al rango; NaN da el minimo. */
    private static double clamp(double value, double min, double max) {
        // NaN fails both comparisons inside max and min, so it is handled on its own and sent to
        // the lower bound.
        if (Double.isNaN(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Computes the automatic positions in a fixed order, because some slots are placed relative to
     * slots already placed: the shield under the top row, the chat above the stick, the emoji
     * button above the kick. When an anchor slot has been moved, a dependent slot that is still
     * automatic follows it.
     */
    private void layoutButtons(int width, int height) {
        double sFila = scaleFor(SLOT_FILA, width, height);
        double sEscudo = scaleFor(SLOT_ESCUDO, width, height);
        double sChat = scaleFor(SLOT_CHAT, width, height);
        double sPalo = scaleFor(SLOT_PALO, width, height);
        double sPatear = scaleFor(SLOT_PATEAR, width, height);
        double sEmoji = scaleFor(SLOT_EMOJI, width, height);
        double sArriba = scaleFor(SLOT_ARRIBA, width, height);
        double sDatos = scaleFor(SLOT_DATOS, width, height);
        // 298 is the FPS box 119 plus the gap 10 plus the ping box 169 that drawHud draws in this
        // slot.
        double dw = 298 * sDatos;
        double dh = 43 * sDatos;
        placeSlot(SLOT_DATOS, 48 * sDatos + dw / 2, 9 * sDatos + dh / 2, dw / 2, dh / 2, width, height);
        // 223 is three 67-wide buttons (camera, +, -) with two gaps of 11.
        double filaW = 223 * sFila;
        double filaH = 65 * sFila;
        // The camera row starts 45 scaled units below the stats box, which sits 9 units from the
        // top.
        placeSlot(SLOT_FILA, 48 * sFila + filaW / 2, 9 * sDatos + dh + 45 * sFila + filaH / 2, filaW / 2, filaH / 2, width, height);
        // 304 is Ajustes 159 plus the gap 11 plus Menu 134.
        double arribaW = 304 * sArriba;
        double arribaH = 52 * sArriba;
        // The centre y of arribaH / 2 puts the top edge at y = 0. drawLabelButton draws the
        // rounded top above that edge and clips it off.
        placeSlot(SLOT_ARRIBA, width - 50 * sArriba - arribaW / 2, arribaH / 2, arribaW / 2, arribaH / 2, width, height);
        // Escudo debajo del extremo derecho de la fila de arriba.
        double eW = 36 * sEscudo;
        // The shield's right edge lines up with the top row's right edge, and its top sits 7
        // scaled units below that row. eW is used as the radius for both half-sizes.
        placeSlot(SLOT_ESCUDO, layout[SLOT_ARRIBA][0] + layout[SLOT_ARRIBA][2] - eW, layout[SLOT_ARRIBA][1] + layout[SLOT_ARRIBA][3] + 7 * sEscudo + eW, eW, eW, width, height);
        double palo = 98 * sPalo;
        // Stick base of radius 98·s, centred 168·s from the left and 175·s up from the bottom.
        placeSlot(SLOT_PALO, 168 * sPalo, height - 175 * sPalo, palo, palo, width, height);
        double chatR = 56 * sChat;
        // The chat bubble goes 19·s from the left edge, with its bottom 9·sPalo above the top of
        // the stick base.
        placeSlot(SLOT_CHAT, 19 * sChat + chatR, layout[SLOT_PALO][1] - palo - 9 * sPalo - chatR, chatR, chatR, width, height);
        // Si el chat automatico choca con la fila de la camara, se lo corre a la derecha del palo.
        if (Double.isNaN(overrideX[SLOT_CHAT]) && layout[SLOT_CHAT][1] - chatR < layout[SLOT_FILA][1] + layout[SLOT_FILA][3] + 8 * sChat) {
            // Fallback position: just right of the stick base with a 14·s gap, its top level with
            // the top of the base.
            placeSlot(SLOT_CHAT, layout[SLOT_PALO][0] + palo + 14 * sChat + chatR, layout[SLOT_PALO][1] - palo + chatR, chatR, chatR, width, height);
        }
        double pat = 134 * sPatear;
        // Kick button of radius 134·s, centred 167·s from the right edge and 175·s up from the
        // bottom.
        placeSlot(SLOT_PATEAR, width - 167 * sPatear, height - 175 * sPatear, pat, pat, width, height);
        double emoji = 50 * sEmoji;
        // Arriba a la izquierda de la X.
        placeSlot(SLOT_EMOJI, layout[SLOT_PATEAR][0] + pat - 20 * sPatear - emoji, layout[SLOT_PATEAR][1] - pat - 14 * sPatear - emoji, emoji, emoji, width, height);
    }

    /**
     * Stores the centre and half-sizes in layout. A saved override replaces the computed centre,
     * taken as a fraction of the current width or height.
     */
    private void placeSlot(int slot, double x, double y, double hw, double hh, int width, int height) {
        if (!Double.isNaN(overrideX[slot])) {
            x = overrideX[slot] * width;
        }
        if (!Double.isNaN(overrideY[slot])) {
            y = overrideY[slot] * height;
        }
        // Una posicion guardada puede quedar afuera si cambio el tamano: vuelve a caer adentro.
        // (La posicion automatica no se recorta.)
        if (!Double.isNaN(overrideX[slot])) {
            // Clamping the centre by the half-sizes keeps the whole slot on screen. Example: width
            // 800, fraction 0.99 and half-width 50 give x = 792, clamped to 750.
            x = Math.max(hw, Math.min(width - hw, x));
            y = Math.max(hh, Math.min(height - hh, y));
        }
        layout[slot][0] = x;
        layout[slot][1] = y;
        layout[slot][2] = hw;
        layout[slot][3] = hh;
    }

    /** Escala base segun el tamano de la pantalla, entre 0.55 y 1. */
    static double computeBaseScale(int width, int height) {
        // Examples: 1920×1080 gives min(1.5, 1.745), capped to 1. 800×480 gives min(0.667, 0.727)
        // = 0.667. 600×300 gives 0.417, raised to the 0.55 floor.
        return Math.max(0.55, Math.min(1.0, Math.min(height / 720.0, width / 1100.0)));
    }

    // Formas de la X, el chat y la camara, rearmadas solo si cambia su escala.
    private void buildShapes(double sCamara, double sChat, double sPatear) {
        // The cache is compared by exact double equality, so any change of scale rebuilds. The
        // shapes are centred on the origin and drawn after a translate.
        if (cachedBigScale != sPatear) {
            cachedBigScale = sPatear;
            // The X is two parallelograms, each notch wide, from corner to opposite corner. They
            // are filled as one path.
            kickShape = new Path2D.Double();
            double w = 46 * sPatear, h = 43 * sPatear, notch = 28 * sPatear;
            kickShape.moveTo(-w, -h);
            kickShape.lineTo(-w + notch, -h);
            kickShape.lineTo(w, h);
            kickShape.lineTo(w - notch, h);
            kickShape.closePath();
            kickShape.moveTo(-w + notch, h);
            kickShape.lineTo(-w, h);
            kickShape.lineTo(w - notch, -h);
            kickShape.lineTo(w, -h);
            kickShape.closePath();
        }
        if (cachedMidScale != sChat) {
            cachedMidScale = sChat;
            chatShape = new Path2D.Double();
            double r = 19 * sChat;
            // An open arc from −112° spanning 328° leaves a gap at the lower left. The line to
            // (−16, 18.5) and closePath turn that gap into the speech-bubble tail.
            chatShape.append(new Arc2D.Double(-r, -16 * sChat, 38 * sChat, 29 * sChat, -112, 328, Arc2D.OPEN), false);
            chatShape.lineTo(-16 * sChat, 18.5 * sChat);
            chatShape.closePath();
        }
        if (cachedSmallScale != sCamara) {
            cachedSmallScale = sCamara;
            cameraShape = new Path2D.Double();
            // The camera outline is drawn 1.25 times larger than the slot scale.
            double u = sCamara * 1.25;
            cameraShape.append(new RoundRectangle2D.Double(-14 * u, -7.5 * u, 28 * u, 18 * u, 5 * u, 5 * u), false);
            cameraShape.moveTo(-6 * u, -7.5 * u);
            cameraShape.lineTo(-3.5 * u, -11 * u);
            cameraShape.lineTo(3.5 * u, -11 * u);
            cameraShape.lineTo(6 * u, -7.5 * u);
            cameraShape.append(new Ellipse2D.Double(-5.2 * u, -3.7 * u, 10.4 * u, 10.4 * u), false);
            cameraShape.append(new Ellipse2D.Double(-2.6 * u, -1.1 * u, 5.2 * u, 5.2 * u), false);
            return;
        }
    }

    private static int roundToInt(double value) {
        // Math.round rounds halves up, so 2.5 becomes 3 and −2.5 becomes −2.
        return (int) Math.round(value);
    }

    /**
     * Dark fill for idle buttons. It blends toward PANEL_BG as the hover animation rises, and is
     * replaced by ACTIVE_FILL while pressed.
     */
    private static final Color PANEL_BG_DARK = new Color(6, 12, 26, 226);
    private static final Color PANEL_BG_FADE = new Color(6, 12, 26, 172);
    private static final Color PANEL_BG = new Color(13, 24, 54, 240);
    private static final Color ACTIVE_FILL = new Color(22, 48, 92, 0xf4);

    private static final double FPS_BOX_WIDTH = 119.0;
    private static final double PING_BOX_WIDTH = 169.0;
    private static final double STAT_GAP = 10.0;
    private static final double STAT_HEIGHT = 43.0;
    private static final double CAMERA_WIDTH = 67.0;
    private static final double CAMERA_HEIGHT = 65.0;
    private static final double CAMERA_GAP = 11.0;
    private static final double SETTINGS_WIDTH = 159.0;
    private static final double MENU_WIDTH = 134.0;
    private static final double TOP_GAP = 11.0;
    private static final double TOP_HEIGHT = 52.0;

    // Paleta del HUD.
    private static final Color RING_FILL = new Color(21, 32, 68, 0xfa);
    private static final Color ACCENT = new Color(56, 182, 255, 0xf0);
    private static final Color KNOB_ACTIVE = Color.WHITE;
    private static final Color KNOB_LIGHT = new Color(255, 255, 255, 236);
    private static final Color YELLOW_DOT = new Color(255, 231, 124);
    private static final Color TOAST_BG = new Color(6, 12, 26, 226);
    private static final Color CARD_BG = new Color(13, 22, 48, 0xe8);
    private static final Color CARD_BORDER = new Color(0x2a3c68);
    private static final Color VALUE_TEXT = new Color(0x56a8ff);
    private static final Color GRAD_TOP = new Color(0x2b3a40);
    private static final Color GRAD_BOTTOM = new Color(0x25333a);
    private static final Color FAINT_FILL = new Color(255, 255, 255, 26);

    // Paleta del editor.
    private static final Color EDITOR_BG = new Color(14, 26, 54, 0xee);
    private static final Color EDITOR_BORDER = new Color(0x223258);
    private static final Color HIGHLIGHT = new Color(0x4da3ff);
    private static final Color MUTED_TEXT = new Color(0xb7c0d6);
    private static final Color BTN_TOP = new Color(0x00bf63);
    private static final Color BTN_BOTTOM = new Color(0x1dd67a);
    private static final Color GRID_LIGHT = new Color(255, 255, 255, 60);
    private static final Color GRID_DARK = new Color(255, 255, 255, 26);
    private static final Color SLIDER_TRACK = new Color(0x0a1430);
    private static final Color SLIDER_EDGE = new Color(0x1b2a4e);

    private boolean isVisible(int slot) {
        // The editor preview draws disabled slots too, so they can be selected and enabled again.
        return previewMode || !buttonDisabled[slot];
    }

    /**
     * The composite is always derived from the frame's base composite, so one slot's alpha never
     * stacks on another's. In the preview a disabled slot with opacity 0.5 gets 0.15, and an
     * opacity of 0 is raised to 0.12 so it stays visible for editing. In play, opacity 0 draws
     * nothing.
     */
    private void applySlotAlpha(Graphics2D gfx, Composite base, int slot) {
        // En la vista previa los deshabilitados se ven tenues y ningun mando desaparece del todo.
        double alpha = buttonOpacity[slot] * (previewMode && buttonDisabled[slot] ? 0.3 : 1);
        if (previewMode) {
            alpha = Math.max(alpha, 0.12);
        }
        // Nearly full opacity goes back to the base composite instead of deriving an alpha
        // composite.
        if (alpha >= 0.999) {
            gfx.setComposite(base);
        } else {
            gfx.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0, Math.min(1, alpha))));
        }
    }

    /** Caja con un prefijo y su valor. Devuelve la X justo despues de la caja. */
    private int drawStatRow(Graphics2D gfx, UiPainter r, String prefix, String value, int x, int y, int w, int h, double S) {
        // The box grows to fit its text: with w = 119, a prefix of 60 px, a value of 40 px and a
        // padding of 24 it becomes 124 px. The returned right edge lets the caller chain the next
        // box.
        Font numFont = r.getScaledFont(4, 21 * S);
        int prefixWidth = r.measureText(gfx, numFont, prefix + " ");
        int valueWidth = r.measureText(gfx, numFont, value);
        int boxWidth = Math.max(w, prefixWidth + valueWidth + roundToInt(24 * S));
        // The box is inset by S on every side and stroked 2·S wide, so the border stays inside
        // x..x+boxWidth.
        double offset = S;
        RoundRectangle2D.Double box = new RoundRectangle2D.Double(x + offset, y + offset, boxWidth - 2 * offset,
            h - 2 * offset, 12 * S, 12 * S);
        gfx.setColor(CARD_BG);
        gfx.fill(box);
        gfx.setStroke(new BasicStroke((float) (2 * offset)));
        gfx.setColor(CARD_BORDER);
        gfx.draw(box);
        // The prefix and value are centred together as one block inside the box.
        int blockX = x + (boxWidth - prefixWidth - valueWidth) / 2;
        int lblY = r.centerTextY(gfx, numFont, y, h);
        gfx.setColor(Color.WHITE);
        r.drawText(gfx, numFont, prefix + " ", blockX, lblY);
        gfx.setColor(VALUE_TEXT);
        r.drawText(gfx, numFont, value, blockX + r.measureText(gfx, numFont, prefix + " "), lblY);
        return x + boxWidth;
    }

    /** Boton de la fila de arriba, con el borde superior fuera del recorte. Devuelve si se toco y se solto adentro. */
    private boolean drawLabelButton(Graphics2D gfx, UiPainter r, String id, int x, int y, int w, int h, double S) {
        // The hit area reaches press pixels below the button, so a finger landing just under the
        // visible edge still counts. A click needs both isClicked and isDragReleasedIn on that
        // area.
        int press = Math.max(3, roundToInt(6 * S));
        boolean clicked = !previewMode && r.isClicked(x, y, w, h + press) && r.isDragReleasedIn(x, y, w, h + press);
        boolean pressed = !previewMode && r.isHoveredWithFocus(x, y, w, h + press);
        double hoverGlow = previewMode ? 0 : r.animate(id, r.isHovered(x, y, w, h + press));
        // pressOffset is set on the painter so the caller can shift this button's icon and text
        // down 1 px while it is pressed.
        r.pressOffset = pressed ? 1 : 0;

        double lw = 3 * S;
        double rad = 22 * S;
        // The shape starts rad above y and the clip cuts everything above y, so only the two
        // bottom corners show rounded and the button looks attached to the top edge.
        RoundRectangle2D.Double borde = new RoundRectangle2D.Double(
            x + lw / 2, y - rad + r.pressOffset, w - lw, h + rad - lw / 2, rad, rad);
        Shape clipGuardado = gfx.getClip();
        gfx.clipRect(x - 4, y, w + 8, h + 8);
        gfx.setColor(pressed ? ACTIVE_FILL : UiPainter.blendColor(PANEL_BG_DARK, PANEL_BG, hoverGlow));
        gfx.fill(borde);
        gfx.setStroke(new BasicStroke((float) lw));
        gfx.setColor(pressed ? ACCENT : UiPainter.blendColor(RING_FILL, ACCENT, hoverGlow * 0.55));
        gfx.draw(borde);
        // The saved clip is restored before anything else is drawn.
        gfx.setClip(clipGuardado);

        if (!previewMode) {
            // The hitbox covers only the visible w×h, without the extra press strip. The preview
            // records none, so the editor's own hitboxes are the ones that apply.
            r.recordHitbox(id, x, y, w, h);
        }
        return clicked;
    }

    /** Boton redondeado (camara, + y -). Devuelve si se toco y se solto adentro. */
    private boolean drawRoundButton(Graphics2D gfx, UiPainter r, String id, int x, int y, int w, int h, double S) {
        // La zona sensible es algo mas grande que el boton.
        int padX = Math.max(2, roundToInt(3 * S));
        int padY = Math.max(3, roundToInt(5 * S));
        boolean clicked = !previewMode && r.isClicked(x - padX, y - padY, w + 2 * padX, h + 2 * padY)
            && r.isDragReleasedIn(x - padX, y - padY, w + 2 * padX, h + 2 * padY);
        boolean pressed = !previewMode && r.isHoveredWithFocus(x - padX, y - padY, w + 2 * padX, h + 2 * padY);
        double hoverGlow = previewMode ? 0 : r.animate(id, r.isHovered(x - padX, y - padY, w + 2 * padX, h + 2 * padY));
        r.pressOffset = pressed ? 1 : 0;
        double lw = 3 * S;
        RoundRectangle2D.Double pill = new RoundRectangle2D.Double(x + lw / 2, y + lw / 2 + r.pressOffset, w - lw, h - lw, 26 * S, 26 * S);
        gfx.setColor(pressed ? ACTIVE_FILL : UiPainter.blendColor(PANEL_BG_DARK, PANEL_BG, hoverGlow));
        gfx.fill(pill);
        gfx.setStroke(new BasicStroke((float) lw));
        gfx.setColor(pressed ? ACCENT : UiPainter.blendColor(RING_FILL, ACCENT, hoverGlow * 0.55));
        gfx.draw(pill);
        if (!previewMode) {
            r.recordHitbox(id, x, y, w, h);
        }
        return clicked;
    }

    /** Boton redondo con aro (escudo, chat, emojis). Devuelve si se toco y se solto adentro. */
    private boolean drawCircleButton(Graphics2D gfx, UiPainter r, String id, int cx, int cy, int radius, double S,
                                     Color fill, double strokeFactor) {
        // The hit test uses the circle's square bounding box, so its corners outside the circle
        // also count as touches.
        boolean clicked = !previewMode && r.isClicked(cx - radius, cy - radius, radius * 2, radius * 2)
            && r.isDragReleasedIn(cx - radius, cy - radius, radius * 2, radius * 2);
        boolean pressed = !previewMode && r.isHoveredWithFocus(cx - radius, cy - radius, radius * 2, radius * 2);
        double hoverGlow = previewMode ? 0 : r.animate(id, r.isHovered(cx - radius, cy - radius, radius * 2, radius * 2));
        r.pressOffset = pressed ? 1 : 0;
        // While pressed, the disk is drawn 1 px lower with accent colours, matching the
        // pressOffset given to the caller.
        drawDisk(gfx, cx, cy + (pressed ? 1 : 0), radius, strokeFactor * S,
            pressed ? ACCENT : UiPainter.blendColor(RING_FILL, ACCENT, hoverGlow * 0.55),
            pressed ? ACTIVE_FILL : UiPainter.blendColor(fill, PANEL_BG, hoverGlow));
        if (!previewMode) {
            r.recordHitbox(id, cx - radius, cy - radius, radius * 2, radius * 2);
        }
        return clicked;
    }

    /** Carita de respaldo del boton de emojis: contorno, dos ojos y sonrisa. */
    private void drawGearIcon(Graphics2D gfx, double cx, double cy, double radius, double S) {
        gfx.setColor(Color.WHITE);
        gfx.setStroke(new BasicStroke((float) (S * 2.3), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        scratchCircle.setFrame(cx - radius, cy - radius, radius * 2, radius * 2);
        gfx.draw(scratchCircle);
        double eye = S * 2.6;
        double eyeOffset = radius * 0.38;
        double eyeY = cy - radius * 0.3 - eye;
        scratchCircle.setFrame(cx - eyeOffset - eye, eyeY, eye * 2, eye * 2);
        gfx.fill(scratchCircle);
        scratchCircle.setFrame(cx + eyeOffset - eye, eyeY, eye * 2, eye * 2);
        gfx.fill(scratchCircle);
        gfx.draw(new Arc2D.Double(cx - radius * 0.55, cy - radius * 0.5, radius * 1.1, radius * 1.1, 205, 130, Arc2D.OPEN));
    }

    /** Circulo relleno con su aro, el trazo entero por dentro del radio. */
    private void drawDisk(Graphics2D gfx, double cx, double cy, double r, double sw,
                                 Color border, Color fill) {
        // The frame is inset by half the stroke width, so the outer edge of the stroke lands
        // exactly at radius r. Example: r = 50 and sw = 5 give a 95 px ellipse whose stroke
        // reaches 50 px from the centre.
        scratchCircle.setFrame(
            cx - r + sw / 2,
            cy - r + sw / 2,
            r * 2 - sw,
            r * 2 - sw);
        gfx.setColor(fill);
        gfx.fill(scratchCircle);
        gfx.setStroke(new BasicStroke((float) sw));
        gfx.setColor(border);
        gfx.draw(scratchCircle);
    }

    /** Titulo del editor: pildora oscura con "EDITOR DE BOTONES". */
    private void drawEditorTitle(Graphics2D gfx, UiPainter r, int width) {
        // Unlike the HUD, the title uses fixed pixel sizes. The pill is the text width plus 28 px
        // of padding on each side.
        Font tituloFont = r.getScaledFont(4, 26.0);
        int partA = r.measureText(gfx, tituloFont, "EDITOR");
        int partB = r.measureText(gfx, tituloFont, " DE BOTONES");
        int pillW = partA + partB + 56;
        int pillH = 60;
        int x = (width - pillW) / 2;
        int y = 18;
        RoundRectangle2D.Double pill = new RoundRectangle2D.Double(x, y, pillW, pillH, 20, 20);
        gfx.setColor(EDITOR_BG);
        gfx.fill(pill);
        gfx.setStroke(new BasicStroke(2.5f));
        gfx.setColor(EDITOR_BORDER);
        gfx.draw(pill);
        int ty = r.centerTextY(gfx, tituloFont, y, pillH);
        gfx.setColor(HIGHLIGHT);
        r.drawText(gfx, tituloFont, "EDITOR", x + 28, ty);
        gfx.setColor(Color.WHITE);
        r.drawText(gfx, tituloFont, " DE BOTONES", x + 28 + partA, ty);
    }

    private int[] slotBounds(int slot) {
        // The slot's box is padded by 6 px on every side for picking and the selection frame.
        // Example: centre (100, 200) with half-sizes 50 gives (44, 144, 112, 112).
        double pad = 6;
        int l = roundToInt(layout[slot][0] - layout[slot][2] - pad);
        int t = roundToInt(layout[slot][1] - layout[slot][3] - pad);
        int w = roundToInt((layout[slot][2] + pad) * 2);
        int h = roundToInt((layout[slot][3] + pad) * 2);
        return new int[] {l, t, w, h};
    }

    /** El panel va arriba, o abajo si taparia el mando elegido. */
    private int[] computePanelBounds(int width, int height) {
        // The panel is at most 710 px wide with at least 20 px margins, centred at y = 92. On a
        // 1280-wide screen it spans x 285 to 995.
        int pmw = Math.min(710, width - 40);
        int pmh = 268;
        int pmx = (width - pmw) / 2;
        int pmy = 92;
        if (selectedSlot >= 0) {
            int[] b = slotBounds(selectedSlot);
            // Standard overlap test between two rectangles. Any overlap with the selected slot
            // moves the panel to 16 px above the bottom edge.
            if (b[0] < pmx + pmw && b[0] + b[2] > pmx && b[1] < pmy + pmh && b[1] + b[3] > pmy) {
                pmy = height - pmh - 16;
            }
        }
        return new int[] {pmx, pmy, pmw, pmh};
    }

    /** Panel de tamano y opacidad del mando elegido. Devuelve true si se toco "Listo". */
    private boolean drawSettingsPanel(Graphics2D gfx, UiPainter r, int width, int height, int[] box) {
        int pmx = box[0], pmy = box[1], pmw = box[2], pmh = box[3];
        boolean listo = false;
        RoundRectangle2D.Double panel = new RoundRectangle2D.Double(pmx, pmy, pmw, pmh, 80, 80);
        gfx.setColor(EDITOR_BG);
        gfx.fill(panel);
        gfx.setColor(EDITOR_BORDER);
        gfx.setStroke(new BasicStroke(2f));
        gfx.draw(panel);

        Font titleFont = r.getScaledFont(4, 18.0);
        Font sliderFont = r.getScaledFont(4, 16.0);
        Font bodyFont = r.getScaledFont(4, 16.0);
        int sliderW = pmw - 110;
        int px = pmx + 55;
        boolean hasSel = selectedSlot >= 0;

        gfx.setColor(Color.WHITE);
        r.drawText(gfx, titleFont, hasSel ? "Tamaño · " + SLOT_LABELS[selectedSlot] : "Tamaño", px, pmy + 48);
        if (hasSel) {
            // The slider value is updated before drawing, so the knob and percentage show this
            // frame's drag. Without a selection the slider is not updated and only its empty track
            // is drawn.
            buttonScale[selectedSlot] = r.updateSliderValue("acomodar:tamano", px, pmy + 46, sliderW, 28, MIN_SCALE, MAX_BUTTON_SCALE, 0.05,
                buttonScale[selectedSlot]);
        }
        // The scale is mapped to 0..1 over 0.1..2.5: scale 1 gives (1 − 0.1) / 2.4 = 0.375. −1
        // means nothing is selected.
        drawSlider(gfx, px, pmy + 60, sliderW, hasSel ? (buttonScale[selectedSlot] - MIN_SCALE) / (MAX_BUTTON_SCALE - MIN_SCALE) : -1);
        gfx.setColor(MUTED_TEXT);
        r.drawText(gfx, sliderFont, "10%", px, pmy + 90);
        r.drawRightText(gfx, sliderFont, "250%", px + sliderW, pmy + 90);
        gfx.setColor(HIGHLIGHT);
        r.drawCenteredText(gfx, sliderFont, hasSel ? Math.round(buttonScale[selectedSlot] * 100) + "%" : "Tocá un botón", px, sliderW, pmy + 90);

        gfx.setColor(Color.WHITE);
        r.drawText(gfx, titleFont, "Opacidad", px, pmy + 128);
        if (hasSel) {
            buttonOpacity[selectedSlot] = r.updateSliderValue("acomodar:opacidad", px, pmy + 126, sliderW, 28, 0.0, 1.0, 0.05,
                buttonOpacity[selectedSlot]);
        }
        drawSlider(gfx, px, pmy + 140, sliderW, hasSel ? buttonOpacity[selectedSlot] : -1);
        gfx.setColor(MUTED_TEXT);
        r.drawText(gfx, sliderFont, "0%", px, pmy + 170);
        r.drawRightText(gfx, sliderFont, "100%", px + sliderW, pmy + 170);
        gfx.setColor(HIGHLIGHT);
        r.drawCenteredText(gfx, sliderFont, hasSel ? Math.round(buttonOpacity[selectedSlot] * 100) + "%" : "—", px, sliderW, pmy + 170);

        int row2Y = pmy + 194;
        // The disable checkbox is greyed out and unclickable without a selection, so the toggle
        // below only runs when a slot is chosen.
        if (drawCheckbox(gfx, r, "acomodar:apagar", px, row2Y, "Deshabilitar botón", hasSel && buttonDisabled[selectedSlot],
            hasSel)) {
            if (hasSel) {
                buttonDisabled[selectedSlot] = !buttonDisabled[selectedSlot];
            }
        }
        if (drawCheckbox(gfx, r, "acomodar:cuadricula", px, pmy + 232, "Activar cuadrícula", gridVisible, true)) {
            gridVisible = !gridVisible;
        }

        int btnW = 150;
        int btnH = 40;
        int readyX = pmx + pmw - btnW - 55;
        int resetX = readyX - btnW - 12;
        int bwy = pmy + 212;
        // Restablecer clears every slot, the global scale and the grid, and deselects the slot, so
        // the panel goes back to its empty state.
        if (drawTextButton(gfx, r, "acomodar:todo", resetX, bwy, btnW, btnH, "Restablecer", bodyFont, true)) {
            resetLayout();
            selectedSlot = -1;
        }
        // "Listo": degradado verde propio de este boton.
        boolean readyHover = r.isHovered(readyX, bwy, btnW, btnH);
        int readyPress = r.isHoveredWithFocus(readyX, bwy, btnW, btnH) ? 1 : 0;
        double readyGlow = r.animate("acomodar:listo", readyHover);
        if (readyHover) {
            r.hoverChanged = true;
        }
        gfx.setColor(readyPress != 0 ? new Color(0x00a456) : UiPainter.blendColor(BTN_TOP, BTN_BOTTOM, readyGlow));
        gfx.fillRoundRect(readyX, bwy + readyPress, btnW, btnH, 14, 14);
        gfx.setColor(Color.WHITE);
        r.drawCenteredText(gfx, bodyFont, "Listo", readyX, btnW, r.centerTextY(gfx, bodyFont, bwy, btnH) + readyPress);
        r.recordHitbox("acomodar:listo", readyX, bwy, btnW, btnH);
        // Like the other buttons, it counts only when the press and the release both fall inside
        // it.
        if (r.isClicked(readyX, bwy, btnW, btnH) && r.isDragReleasedIn(readyX, bwy, btnW, btnH)) {
            listo = true;
        }
        return listo;
    }

    private void drawSlider(Graphics2D gfx, int x, int y, int w, double t) {
        double trackH = 12;
        // The track is 12 px tall with fully rounded ends, centred on y.
        RoundRectangle2D.Double track = new RoundRectangle2D.Double(x, y - trackH / 2, w, trackH, trackH, trackH);
        gfx.setColor(SLIDER_TRACK);
        gfx.fill(track);
        gfx.setStroke(new BasicStroke(1.5f));
        gfx.setColor(SLIDER_EDGE);
        gfx.draw(track);
        if (t < 0) {
            return; // nada seleccionado todavia
        }
        // t is clamped to 0..1. The filled part is at least trackH wide so its rounded end still
        // draws at t = 0, and the knob is a 20 px circle centred on the value.
        double knob = x + Math.max(0, Math.min(1, t)) * w;
        gfx.setColor(Color.WHITE);
        gfx.fill(new RoundRectangle2D.Double(x, y - trackH / 2, Math.max(trackH, knob - x), trackH, trackH, trackH));
        gfx.setColor(HIGHLIGHT);
        scratchCircle.setFrame(knob - 10, y - 10, 20, 20);
        gfx.fill(scratchCircle);
    }

    /** Casilla con tilde azul. / Toda la fila (casilla+texto) es sensible al clic. */
    private boolean drawCheckbox(Graphics2D gfx, UiPainter r, String id, int x, int cy, String text,
                                        boolean checked, boolean enabled) {
        // Fixed pixel layout: the text, an 18 px gap, then a 26 px box in a 32 px row. The hit
        // width textEnd + 44 − x is the text plus 18 plus 26.
        Font font = r.getScaledFont(4, 18.0);
        int textWidth = r.measureText(gfx, font, text);
        int box = 26;
        int textEnd = x + textWidth;
        int boxLeft = textEnd + 18;
        int rowH = 32;
        gfx.setColor(enabled ? Color.WHITE : new Color(255, 255, 255, 110));
        r.drawText(gfx, font, text, x, r.centerTextY(gfx, font, cy, rowH));
        // Centres the box vertically in the row: (32 − 26) / 2 = 3 px below cy.
        double boxY = cy + (rowH - box) / 2.0;
        RoundRectangle2D.Double rect = new RoundRectangle2D.Double(boxLeft, boxY, box, box, 9, 9);
        if (checked) {
            gfx.setColor(HIGHLIGHT);
            gfx.fill(rect);
        }
        gfx.setStroke(new BasicStroke(2.5f));
        gfx.setColor(enabled ? HIGHLIGHT : new Color(77, 163, 255, 110));
        gfx.draw(rect);
        if (checked) {
            gfx.setColor(Color.WHITE);
            gfx.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D.Double tick = new Path2D.Double();
            double midY = cy + rowH / 2.0;
            // The tick starts 7 px inside the box (textEnd + 25 = boxLeft + 7), dips 5 px at its
            // middle and rises to the right.
            tick.moveTo(textEnd + 25, midY);
            tick.lineTo(boxLeft + 11.5, midY + 5);
            tick.lineTo(boxLeft + 19.5, midY - 5);
            gfx.draw(tick);
        }
        int hitW = textEnd + 44 - x;
        // A disabled checkbox is drawn but records no hitbox and never reports a click.
        if (!enabled) {
            return false;
        }
        if (r.isHovered(x, cy, hitW, rowH)) {
            r.hoverChanged = true;
        }
        r.recordHitbox(id, x, cy, hitW, rowH);
        return r.isClicked(x, cy, hitW, rowH) && r.isDragReleasedIn(x, cy, hitW, rowH);
    }

    /** Pildita discreta para una accion de texto.
     * @return true si se toco y se solto adentro. */
    private boolean drawTextButton(Graphics2D gfx, UiPainter r, String id, int x, int y, int w, int h,
                                          String text, Font font, boolean enabled) {
        // Disabled buttons ignore hover and press, draw a faint fill and return false before
        // recording a hitbox.
        boolean hover = enabled && r.isHovered(x, y, w, h);
        int press = enabled && r.isHoveredWithFocus(x, y, w, h) ? 1 : 0;
        double entra = r.animate(id, hover);
        if (hover) {
            r.hoverChanged = true;
        }
        gfx.setColor(!enabled ? new Color(255, 255, 255, 14)
            : press != 0 ? ACTIVE_FILL : UiPainter.blendColor(new Color(0x10224a), new Color(0x1c4696), entra));
        gfx.fillRoundRect(x, y + press, w, h, 14, 14);
        gfx.setColor(EDITOR_BORDER);
        gfx.setStroke(new BasicStroke(1.5f));
        gfx.drawRoundRect(x, y + press, w - 1, h - 1, 14, 14);
        gfx.setColor(enabled ? Color.WHITE : new Color(255, 255, 255, 90));
        r.drawCenteredText(gfx, font, text, x, w, r.centerTextY(gfx, font, y, h) + press);
        if (!enabled) {
            return false;
        }
        r.recordHitbox(id, x, y, w, h);
        return r.isClicked(x, y, w, h) && r.isDragReleasedIn(x, y, w, h);
    }

    /**
     * The range is half-open, so a point on the right or bottom edge belongs to the next slot, not
     * this one.
     */
    private boolean slotContains(int slot, int px, int py) {
        int[] bounds = slotBounds(slot);
        return px >= bounds[0] && px < bounds[0] + bounds[2]
            && py >= bounds[1] && py < bounds[1] + bounds[3];
    }

    // --- persistencia del diseno: "todos=1.0;grilla=1;id=x:y:escala[:opacidad:apagado];..." ---------

    void resetLayout() {
        // Used by the constructor, by deserialize before parsing and by Restablecer.
        for (int i = 0; i < SLOT_COUNT; i++) {
            resetSlot(i);
        }
        globalScale = 1.0;
        gridVisible = false;
    }

    void resetSlot(int slot) {
        // NaN means the slot's position comes from layoutButtons.
        overrideX[slot] = Double.NaN;
        overrideY[slot] = Double.NaN;
        buttonScale[slot] = 1;
        buttonOpacity[slot] = 1;
        buttonDisabled[slot] = false;
    }

    String serialize() {
        StringBuilder out = new StringBuilder("todos=").append(formatNumber(globalScale));
        if (gridVisible) {
            out.append(";grilla=1");
        }
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Opacidad y apagado solo si alguno se aparto del valor por defecto.
            boolean ocultos = buttonOpacity[i] != 1 || buttonDisabled[i];
            // Only overrideX is checked for the position because the two coordinates are always
            // set or cleared together.
            if (Double.isNaN(overrideX[i]) && buttonScale[i] == 1 && !ocultos) {
                continue;
            }
            out.append(';').append(SLOT_IDS[i]).append('=')
                .append(Double.isNaN(overrideX[i]) ? "-" : formatNumber(overrideX[i])).append(':')
                .append(Double.isNaN(overrideY[i]) ? "-" : formatNumber(overrideY[i])).append(':')
                .append(formatNumber(buttonScale[i]));
            if (ocultos) {
                out.append(':').append(formatNumber(buttonOpacity[i])).append(':')
                    .append(buttonDisabled[i] ? 1 : 0);
            }
        }
        return out.toString();
    }

    void deserialize(String layoutString) {
        // Starts from defaults, so any slot or key missing from the string keeps its default
        // value. A null string simply gives the defaults.
        resetLayout();
        if (layoutString == null) {
            return;
        }
        // Pieces without '=' are skipped, and only the first '=' splits key from value, so stray
        // text between separators does no harm.
        for (String chunk : layoutString.split(";")) {
            int eq = chunk.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = chunk.substring(0, eq).trim();
            String value = chunk.substring(eq + 1).trim();
            try {
                // Values are clamped to the ranges the editor allows, so a hand-edited string
                // cannot push scales or fractions out of range.
                if (key.equals("todos")) {
                    globalScale = clamp(Double.parseDouble(value), MIN_GLOBAL_SCALE, MAX_GLOBAL_SCALE);
                    continue;
                }
                if (key.equals("grilla")) {
                    // Any value other than "1" turns the grid off.
                    gridVisible = value.equals("1");
                    continue;
                }
                // 3 partes = sin opacidad ni apagado; 5 = con ellos. Otra cantidad se ignora.
                int slot = Arrays.asList(SLOT_IDS).indexOf(key);
                String[] parts = value.split(":");
                if (slot >= 0 && (parts.length == 3 || parts.length == 5)) {
                    overrideX[slot] = parts[0].equals("-") ? Double.NaN : clamp(Double.parseDouble(parts[0]), 0, 1);
                    overrideY[slot] = parts[1].equals("-") ? Double.NaN : clamp(Double.parseDouble(parts[1]), 0, 1);
                    // A half-set position becomes fully automatic, since placeSlot clamps only
                    // when X is set.
                    if (Double.isNaN(overrideX[slot]) || Double.isNaN(overrideY[slot])) {
                        overrideX[slot] = overrideY[slot] = Double.NaN;
                    }
                    buttonScale[slot] = clamp(Double.parseDouble(parts[2]), MIN_SCALE, MAX_BUTTON_SCALE);
                    if (parts.length == 5) {
                        buttonOpacity[slot] = clamp(Double.parseDouble(parts[3]), 0, 1);
                        buttonDisabled[slot] = parts[4].equals("1");
                    }
                }
            } catch (NumberFormatException ignored) {
                // valor roto: el resto se conserva
            }
        }
    }

    /**
     * Multiplies the four factors. Example: base 0.8, slot boost 1, global 1.2 and slot 1.5 give
     * 1.44.
     */
    double scaleFor(int slot, int width, int height) {
        return computeBaseScale(width, height) * slotScale(slot) * globalScale * buttonScale[slot];
    }

    /**
     * Recomputes the layout and returns the x just right of the stats box plus a 7·s gap. With
     * scale 1 the centre is at 197 with half-width 149, giving 353. Returns 0 when the box is
     * disabled or its top is at or below 20% of the height.
     */
    int datosX(int width, int height) {
        layoutButtons(width, height);
        double s = scaleFor(SLOT_DATOS, width, height);
        if (buttonDisabled[SLOT_DATOS] || layout[SLOT_DATOS][1] - layout[SLOT_DATOS][3] >= height * 0.2) {
            return 0;
        }
        return roundToInt(layout[SLOT_DATOS][0] + layout[SLOT_DATOS][2] + 7 * s);
    }

    int escudoWidth(int width, int height) {
        layoutButtons(width, height);
        int margen = 12;
        double izquierda = layout[SLOT_ESCUDO][0] - layout[SLOT_ESCUDO][2];
        // A width other than the 12 px margin comes back only when the shield is enabled, its left
        // edge is in the right 40% of the screen and its centre is in the top 30%. Example: width
        // 1280 and left edge 1150 give 138.
        if (buttonDisabled[SLOT_ESCUDO] || izquierda < width * 0.6 || layout[SLOT_ESCUDO][1] > height * 0.3) {
            return margen;
        }
        return Math.max(margen, roundToInt(width - izquierda + 8.0));
    }

    /** Muestra un aviso breve debajo de la camara; se desvanece solo. */
    void showToast(String text) {
        // A new toast replaces any current one and restarts the timer.
        toastText = text;
        toastStartNanos = System.nanoTime();
    }

    /**
     * Dibuja los mandos y devuelve que boton se toco en este fotograma.
     */
    TouchAction drawHud(Graphics2D gfx, UiPainter r, int width, int height, boolean showSticks,
                               boolean chatVisible, boolean chatBadge) {
        // The stroke, stroke-control hint and composite saved here are put back before returning.
        // The transform is put back after each translate.
        UiPainter.setAntialiasing(gfx);
        // Control de trazo PURE mientras se dibuja; al salir se restaura el anterior.
        RenderingHints.Key strokeKey = RenderingHints.KEY_STROKE_CONTROL;
        Object strokePrevio = gfx.getRenderingHint(strokeKey);
        gfx.setRenderingHint(strokeKey, RenderingHints.VALUE_STROKE_PURE);
        Stroke strokePrevioObj = gfx.getStroke();
        AffineTransform transPrevio = gfx.getTransform();
        Composite compPrevio = gfx.getComposite();
        // The layout runs first because the scales read below and the slot positions depend on it.
        // The shapes are rebuilt only when their scale changed.
        layoutButtons(width, height);
        double sCamara = scaleFor(SLOT_FILA, width, height);
        double sEscudo = scaleFor(SLOT_ESCUDO, width, height);
        double sChat = scaleFor(SLOT_CHAT, width, height);
        double sPalo = scaleFor(SLOT_PALO, width, height);
        double sPatear = scaleFor(SLOT_PATEAR, width, height);
        double sEmoji = scaleFor(SLOT_EMOJI, width, height);
        double sArriba = scaleFor(SLOT_ARRIBA, width, height);
        double sDatos = scaleFor(SLOT_DATOS, width, height);
        buildShapes(sCamara, sChat, sPatear);
        // Stays NADA unless a button reports a click. If several report one in the same frame, the
        // last one drawn wins, in this order: Ajustes, Menu, shield, camera, +, −, chat, emoji.
        TouchAction action = TouchAction.NADA;

        // Con hudHidden se ocultan la camara, el chat y los mandos; la vista previa los muestra siempre.
        boolean showHud = previewMode || !hudHidden;

        // The stats slot is drawn only when some text is set, or in the preview where sample
        // values fill in.
        if (isVisible(SLOT_DATOS) && (fpsText != null || pingText != null || previewMode)) {
            applySlotAlpha(gfx, compPrevio, SLOT_DATOS);
            int dx = roundToInt(layout[SLOT_DATOS][0] - layout[SLOT_DATOS][2]);
            int dy = roundToInt(layout[SLOT_DATOS][1] - layout[SLOT_DATOS][3]);
            int dh = roundToInt(43 * sDatos);
            // En la vista previa se muestran valores de ejemplo.
            String fps = fpsText != null ? fpsText : previewMode ? "120" : null;
            String ping = pingText != null ? pingText : previewMode ? "30-60" : null;
            if (fps != null) {
                // The ping box follows the FPS box after a 10·s gap. With no FPS text it starts at
                // the slot's left edge.
                dx = drawStatRow(gfx, r, "FPS:", fps, dx, dy, roundToInt(119 * sDatos), dh, sDatos) + roundToInt(10 * sDatos);
            }
            if (ping != null) {
                drawStatRow(gfx, r, "PING:", ping, dx, dy, roundToInt(169 * sDatos), dh, sDatos);
            }
            if (!previewMode) {
                // The hitbox spans the whole slot width even when only one of the two boxes is
                // drawn.
                r.recordHitbox("tactil:datos", roundToInt(layout[SLOT_DATOS][0] - layout[SLOT_DATOS][2]), dy, roundToInt(layout[SLOT_DATOS][2] * 2), dh);
            }
            gfx.setComposite(compPrevio);
        }

        if (isVisible(SLOT_ARRIBA)) {
            applySlotAlpha(gfx, compPrevio, SLOT_ARRIBA);
            // Sin el boton Menu, Ajustes se corre a la derecha.
            int btn3X = roundToInt(layout[SLOT_ARRIBA][0] - layout[SLOT_ARRIBA][2]);
            int btn3W = roundToInt(159 * sArriba);
            int btn3H = roundToInt(52 * sArriba);
            int btn3RightW = roundToInt(134 * sArriba);
            // This local hides the field so the preview always shows Menu.
            boolean menuVisible = this.menuVisible || previewMode;
            if (!menuVisible) {
                // Without Menu, Ajustes moves right by Menu's width plus the gap, so the row stays
                // right-aligned.
                btn3X += btn3RightW + roundToInt(11 * sArriba);
            }
            int btn3Y = roundToInt(layout[SLOT_ARRIBA][1] - layout[SLOT_ARRIBA][3]);
            // Boton Ajustes.
            Font btn3Font = r.getScaledFont(4, 25 * sArriba);
            if (drawLabelButton(gfx, r, "tactil:ajustes", btn3X, btn3Y, btn3W, btn3H, sArriba)) {
                action = TouchAction.AJUSTES;
            }
            int gw = roundToInt(24 * sArriba);
            // The icon (24) and the label after an 8 px gap are centred together. The label starts
            // 32 = 24 + 8 after the icon.
            int settingsW = gw + roundToInt(8 * sArriba) + r.measureText(gfx, btn3Font, "Ajustes");
            int settingsX = btn3X + (btn3W - settingsW) / 2;
            gfx.setColor(Color.WHITE);
            IconDrawer.drawIcon(gfx, IconDrawer.indexOfLabel("Settings"),
                settingsX, btn3Y + btn3H / 2.0 - 12 * sArriba + r.pressOffset, 24 * sArriba);
            r.drawText(gfx, btn3Font, "Ajustes", settingsX + roundToInt(32 * sArriba),
                r.centerTextY(gfx, btn3Font, btn3Y, btn3H) + r.pressOffset);
            if (menuVisible) {
                int menuX = btn3X + btn3W + roundToInt(11 * sArriba);
                boolean menuClick = drawLabelButton(gfx, r, "tactil:menu", menuX, btn3Y, btn3RightW, btn3H, sArriba);
                if (menuClick) {
                    action = TouchAction.MENU;
                }
                // Icono de tres barras y texto, centrados en el boton.
                int menuGw = roundToInt(20 * sArriba);
                int menuW = menuGw + roundToInt(6 * sArriba) + r.measureText(gfx, btn3Font, "Menú");
                int menuX2 = menuX + (btn3RightW - menuW) / 2;
                int my = btn3Y + btn3H / 2 + r.pressOffset;
                // Three bars 6.5·s apart, at least 2 px thick. The "Menú" label starts 26 = 20 + 6
                // after them.
                int barH = Math.max(2, roundToInt(3 * sArriba));
                gfx.setColor(Color.WHITE);
                for (int k = -1; k <= 1; k++) {
                    gfx.fillRoundRect(menuX2, my + k * roundToInt(6.5 * sArriba) - barH / 2, roundToInt(menuGw), barH, barH, barH);
                }
                r.drawText(gfx, btn3Font, "Menú", menuX2 + roundToInt(26 * sArriba), r.centerTextY(gfx, btn3Font, btn3Y, btn3H) + r.pressOffset);
            }
            gfx.setComposite(compPrevio);
        }

        // Escudo con el logo.
        int escudoSize = roundToInt(36 * sEscudo);
        int sx = roundToInt(layout[SLOT_ESCUDO][0]);
        int sy = roundToInt(layout[SLOT_ESCUDO][1]);
        if (isVisible(SLOT_ESCUDO)) {
            applySlotAlpha(gfx, compPrevio, SLOT_ESCUDO);
            if (drawCircleButton(gfx, r, "tactil:escudo", sx, sy, escudoSize, sEscudo, PANEL_BG_DARK, 3.5)) {
                action = TouchAction.ESCUDO;
            }
            int sLogo = roundToInt(sEscudo * 54);
            // The logo is centred on the shield and moves with its press offset.
            ImageScaler.drawLogo(gfx, sx - sLogo / 2, sy - sLogo / 2 + r.pressOffset, sLogo);
            gfx.setComposite(compPrevio);
        }

        // Camara, + y -.
        if (showHud && isVisible(SLOT_FILA)) {
            applySlotAlpha(gfx, compPrevio, SLOT_FILA);
            int filaY = roundToInt(layout[SLOT_FILA][1] - layout[SLOT_FILA][3]);
            int filaH = roundToInt(65 * sCamara);
            int fotoW = roundToInt(67 * sCamara);
            int btn1X = roundToInt(layout[SLOT_FILA][0] - layout[SLOT_FILA][2]);
            if (drawRoundButton(gfx, r, "tactil:camara", btn1X, filaY, fotoW, filaH, sCamara)) {
                action = TouchAction.CAMARA;
            }
            // The origin moves to the camera button's centre, 1.5·s lower, because cameraShape is
            // built around (0, 0). The saved transform is restored right after.
            gfx.translate(btn1X + fotoW / 2.0, filaY + filaH / 2.0 + sCamara * 1.5 + r.pressOffset);
            gfx.setColor(Color.WHITE);
            gfx.setStroke(new BasicStroke((float) (2.1 * sCamara), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            gfx.draw(cameraShape);
            gfx.setTransform(transPrevio);
            // The + button sits right of the camera with the same 11·s gap. Its cross is two
            // rectangles 32·s long and 2·bl thick.
            int mx = btn1X + fotoW + roundToInt(11 * sCamara);
            int bs = roundToInt(16 * sCamara);
            int bl = Math.max(2, roundToInt(5 * sCamara));
            if (drawRoundButton(gfx, r, "tactil:mas", mx, filaY, fotoW, filaH, sCamara)) {
                action = TouchAction.MAS;
            }
            int mcx = mx + fotoW / 2;
            int mcy = filaY + filaH / 2 + r.pressOffset;
            gfx.setColor(Color.WHITE);
            gfx.fillRect(mcx - bs, mcy - bl, bs * 2, bl * 2);
            gfx.fillRect(mcx - bl, mcy - bs, bl * 2, bs * 2);
            int mnx = mx + fotoW + roundToInt(11 * sCamara);
            if (drawRoundButton(gfx, r, "tactil:menos", mnx, filaY, fotoW, filaH, sCamara)) {
                action = TouchAction.MENOS;
            }
            int mncx = mnx + fotoW / 2;
            int mncy = filaY + filaH / 2 + r.pressOffset;
            gfx.setColor(Color.WHITE);
            // The minus sign is the horizontal bar of the plus alone.
            gfx.fillRect(mncx - bs, mncy - bl, bs * 2, bl * 2);
            gfx.setComposite(compPrevio);
        }

        // Aviso flotante debajo de la fila de la camara: aparece, dura y se desvanece.
        if (toastText != null && !previewMode && showHud) {
            // The age counts from showToast, not from the first draw, so a toast posted while the
            // HUD was hidden may already have expired.
            double vida = (System.nanoTime() - toastStartNanos) / 1_000_000_000.0;
            if (vida > 1.6) {
                toastText = null;
            } else {
                // The fade rises over 0.12 s and falls over the last 0.3 s of the 1.6 s. Age 0.06
                // gives 0.5, age 0.8 gives 1 and age 1.45 gives 0.5.
                float envelope = (float) Math.max(0, Math.min(1,
                    Math.min(vida / 0.12, (1.6 - vida) / 0.3)));
                Font toastFont = r.getScaledFont(2, 15 * sCamara);
                int toastW = r.measureText(gfx, toastFont, toastText) + roundToInt(24 * sCamara);
                int toastH = roundToInt(32 * sCamara);
                int toastX = roundToInt(layout[SLOT_FILA][0] - layout[SLOT_FILA][2]);
                int toastY = roundToInt(layout[SLOT_FILA][1] + layout[SLOT_FILA][3] + 10 * sCamara);
                // A toast wider than the space to its right is moved left, but never past x = 0.
                if (toastX + toastW > width) {
                    toastX = Math.max(0, width - toastW);
                }
                gfx.setComposite(AlphaComposite.SrcOver.derive(envelope));
                gfx.setColor(TOAST_BG);
                gfx.fillRoundRect(toastX, toastY, toastW, toastH, toastH, toastH);
                gfx.setColor(Color.WHITE);
                r.drawCenteredText(gfx, toastFont, toastText, toastX, toastW, r.centerTextY(gfx, toastFont, toastY, toastH));
                gfx.setComposite(compPrevio);
            }
        }

        // Burbuja del chat.
        if (showHud && isVisible(SLOT_CHAT)) {
            applySlotAlpha(gfx, compPrevio, SLOT_CHAT);
            int bubbleR = roundToInt(layout[SLOT_CHAT][2]);
            int bx = roundToInt(layout[SLOT_CHAT][0]);
            int by = roundToInt(layout[SLOT_CHAT][1]);
            if (drawCircleButton(gfx, r, "tactil:chat", bx, by, bubbleR, sChat, PANEL_BG_DARK, 4.5)) {
                action = TouchAction.CHAT;
            }
            // El icono va celeste con el chat abierto.
            gfx.translate(bx, by + r.pressOffset);
            gfx.setColor(chatVisible ? ACCENT : Color.WHITE);
            gfx.setStroke(new BasicStroke((float) (2.3 * sChat), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            gfx.draw(chatShape);
            gfx.setTransform(transPrevio);
            // Punto amarillo de mensaje nuevo mientras el chat esta cerrado.
            if (chatBadge && !chatVisible) {
                // The badge sits up and right at 0.68 of the bubble radius, on a 2 px ring in the
                // panel colour so it stands out from the bubble's border.
                int br = roundToInt(9 * sChat);
                int starX = bx + roundToInt(bubbleR * 0.68);
                int starY = by - roundToInt(bubbleR * 0.68);
                gfx.setColor(RING_FILL);
                gfx.fillOval(starX - br - 2, starY - br - 2, br * 2 + 4, br * 2 + 4);
                gfx.setColor(YELLOW_DOT);
                gfx.fillOval(starX - br, starY - br, br * 2, br * 2);
            }
            gfx.setComposite(compPrevio);
        }

        // Mandos de juego; no se dibujan con la entrada bloqueada.
        if (showHud && showSticks && (previewMode || !(r.inputLocked || r.inputBlocked))) {
            // In the preview the controls always look idle, whatever fingers the game holds.
            boolean joyActive = !previewMode && isStickActive();
            boolean kickActive = !previewMode && isButtonHeld();
            double joyRadius = layout[SLOT_PALO][2];
            double tactilX = layout[SLOT_PALO][0];
            double tactilY = layout[SLOT_PALO][1];
            double buttonRadius = layout[SLOT_PATEAR][2];
            double buttonX = layout[SLOT_PATEAR][0];
            double buttonY = layout[SLOT_PATEAR][1];

            // Boton de emojis.
            if (isVisible(SLOT_EMOJI)) {
                applySlotAlpha(gfx, compPrevio, SLOT_EMOJI);
                int es = roundToInt(layout[SLOT_EMOJI][2]);
                int ex = roundToInt(layout[SLOT_EMOJI][0]);
                int ey = roundToInt(layout[SLOT_EMOJI][1]);
                if (drawCircleButton(gfx, r, "tactil:emoji", ex, ey, es, sEmoji, PANEL_BG_DARK, 4.0)) {
                    action = TouchAction.EMOJI;
                }
                if (emojiPressed && !previewMode) {
                    gfx.setStroke(new BasicStroke((float) (3 * sEmoji)));
                    gfx.setColor(ACCENT);
                    scratchCircle.setFrame(ex - es + 2 * sEmoji, ey - es + 2 * sEmoji + r.pressOffset, es * 2 - 4 * sEmoji, es * 2 - 4 * sEmoji);
                    gfx.draw(scratchCircle);
                }
                // Sin imagen se dibuja una carita.
                if (emojiImage != null) {
                    int draw = roundToInt(58 * sEmoji);
                    ImageScaler.drawScaled(gfx, emojiImage, ex - draw / 2, ey - draw / 2 + r.pressOffset, draw);
                } else {
                    drawGearIcon(gfx, ex, ey + r.pressOffset, 19 * sEmoji, sEmoji);
                }
                gfx.setComposite(compPrevio);
            }
            // Cleared so the emoji button's press offset does not move the stick or the kick.
            r.pressOffset = 0;

            // Palo: base y perilla que sigue al dedo (centrada en la vista previa).
            if (isVisible(SLOT_PALO)) {
                applySlotAlpha(gfx, compPrevio, SLOT_PALO);
                drawDisk(gfx, tactilX, tactilY, joyRadius, 5 * sPalo, RING_FILL, PANEL_BG_FADE);
                double knobVuelo = 40 * sPalo;
                // The offsets are differences from the centre, so the clickX/clickY shift used in
                // setJoyState cancels out and they apply directly to the drawn base.
                float ox = previewMode ? 0 : stickX;
                float oy = previewMode ? 0 : stickY;
                scratchCircle.setFrame(tactilX + ox - knobVuelo, tactilY + oy - knobVuelo, knobVuelo * 2, knobVuelo * 2);
                gfx.setColor(joyActive ? KNOB_ACTIVE : KNOB_LIGHT);
                gfx.fill(scratchCircle);
                gfx.setComposite(compPrevio);
            }

            // Boton de patear (la X): al mantenerlo se pinta azul y la X baja.
            if (isVisible(SLOT_PATEAR)) {
                applySlotAlpha(gfx, compPrevio, SLOT_PATEAR);
                double bw = 6 * sPatear;
                drawDisk(gfx, buttonX, buttonY, buttonRadius, bw,
                    kickActive ? ACCENT : RING_FILL, kickActive ? ACTIVE_FILL : PANEL_BG_FADE);
                // While held, the X drops 2·s to look pressed, then the transform is restored.
                double dx = kickActive ? 2.0 * sPatear : 0;
                gfx.translate(buttonX, buttonY + dx);
                gfx.setColor(Color.WHITE);
                gfx.fill(kickShape);
                gfx.setTransform(transPrevio);
                gfx.setComposite(compPrevio);
            }

            // Zonas de toque y estado del joystick, solo fuera de la vista previa.
            if (!previewMode) {
                if (!buttonDisabled[SLOT_PALO]) {
                    r.recordHitbox("tactil:palo", roundToInt(tactilX - joyRadius), roundToInt(tactilY - joyRadius), roundToInt(joyRadius * 2.0), roundToInt(joyRadius * 2.0));
                }
                if (!buttonDisabled[SLOT_PATEAR]) {
                    r.recordHitbox("tactil:patear", roundToInt(buttonX - buttonRadius), roundToInt(buttonY - buttonRadius), roundToInt(buttonRadius * 2.0), roundToInt(buttonRadius * 2.0));
                }
                // The centres are stored shifted by the painter's clickX/clickY, and the touch
                // callbacks compare pointer coordinates against these shifted values. A disabled
                // stick or kick gets radius 0: it cannot be hit, and a finger on it is released.
                setJoyState((float) (r.clickX + tactilX), (float) (r.clickY + tactilY),
                    buttonDisabled[SLOT_PALO] ? 0 : (float) joyRadius,
                    (float) (r.clickX + buttonX), (float) (r.clickY + buttonY),
                    buttonDisabled[SLOT_PATEAR] ? 0 : (float) buttonRadius);
            }
        }
        gfx.setComposite(compPrevio);

        r.pressOffset = 0;
        gfx.setStroke(strokePrevioObj);
        // When there was no hint before, the default value is set instead of null.
        gfx.setRenderingHint(strokeKey, strokePrevio != null ? strokePrevio : RenderingHints.VALUE_STROKE_DEFAULT);
        return action;
    }

    // --- modo edicion: arrastrar los mandos y ajustar su tamano y opacidad --------------
    boolean render(Graphics2D gfx, UiPainter r, int width, int height) {
        // Editor with its own sample pitch as the background.
        return renderScene(gfx, r, width, height, false);
    }

    /**
     * Dibuja el editor de botones. Con usarMundoReal no se pinta el fondo de cancha de ejemplo.
     * Devuelve true si se toco "Listo".
     */
    boolean renderScene(Graphics2D gfx, UiPainter r, int width, int height, boolean usarMundoReal) {
        UiPainter.setAntialiasing(gfx);
        if (!usarMundoReal) {
            // A sample pitch drawn in fixed pixels: a border inset 64 px, a halfway line and a 200
            // px centre circle.
            gfx.setPaint(new GradientPaint(0, 0, GRAD_TOP, 0, height, GRAD_BOTTOM));
            gfx.fillRect(0, 0, width, height);
            gfx.setColor(new Color(255, 255, 255, 70));
            gfx.setStroke(new BasicStroke(5f));
            gfx.drawRect(64, 64, width - 128, height - 128);
            gfx.drawLine(width / 2, 64, width / 2, height - 64);
            gfx.drawOval(width / 2 - 100, height / 2 - 100, 200, 200);
        }
        if (gridVisible) {
            // The spacing follows the base screen scale, at least 12 px: scale 1 gives 40 px, with
            // every fourth line brighter (x = 0, 160, 320, ...).
            int grid = Math.max(12, roundToInt(computeBaseScale(width, height) * GRID_BASE));
            for (int x = 0; x <= width; x += grid) {
                gfx.setColor(x / grid % 4 == 0 ? GRID_LIGHT : GRID_DARK);
                gfx.fillRect(x, 0, 1, height);
            }
            for (int y = 0; y <= height; y += grid) {
                gfx.setColor(y / grid % 4 == 0 ? GRID_LIGHT : GRID_DARK);
                gfx.fillRect(0, y, width, 1);
            }
        }
        layoutButtons(width, height);

        // El panel se calcula antes para no empezar un arrastre sobre el.
        int[] pm = computePanelBounds(width, height);
        if (r.mousePressed) {
            // Picking runs only on the first frame of a press. Slots are tried from the highest
            // index down, so that one wins where slots overlap. A press on empty space keeps the
            // current selection.
            if (!dragging) {
                dragging = true;
                if (r.hoverX < pm[0] || r.hoverX >= pm[0] + pm[2] || r.hoverY < pm[1] || r.hoverY >= pm[1] + pm[3]) {
                    for (int i = SLOT_COUNT - 1; i >= 0; i--) {
                        if (slotContains(i, r.hoverX, r.hoverY)) {
                            dragSlot = i;
                            selectedSlot = i;
                            dragOffsetX = r.hoverX - layout[i][0];
                            dragOffsetY = r.hoverY - layout[i][1];
                            dragMoved = false;
                            break;
                        }
                    }
                }
            }
            if (dragSlot >= 0) {
                double nx = r.mouseX - dragOffsetX;
                double ny = r.mouseY - dragOffsetY;
                // A tap only selects: the slot moves only once the finger goes more than 4 px, and
                // after that it follows every frame.
                if (Math.hypot(nx - layout[dragSlot][0], ny - layout[dragSlot][1]) > 4 || dragMoved) {
                    dragMoved = true;
                    // The centre is clamped so the slot stays fully on screen and is stored as a
                    // fraction. The layout is then rebuilt so dependent automatic slots follow.
                    overrideX[dragSlot] = Math.max(layout[dragSlot][2], Math.min(width - layout[dragSlot][2], nx)) / width;
                    overrideY[dragSlot] = Math.max(layout[dragSlot][3], Math.min(height - layout[dragSlot][3], ny)) / height;
                    layoutButtons(width, height);
                }
            }
        } else {
            if (dragSlot >= 0 && dragMoved) {
                if (gridVisible) {
                    int grid = Math.max(12, roundToInt(computeBaseScale(width, height) * GRID_BASE));
                    // On release the centre snaps to the nearest grid line: grid 40 and x = 183
                    // give round(4.575) = 5, so x = 200. It is then clamped again.
                    double sx = Math.round(layout[dragSlot][0] / grid) * grid;
                    double sy = Math.round(layout[dragSlot][1] / grid) * grid;
                    overrideX[dragSlot] = Math.max(layout[dragSlot][2], Math.min(width - layout[dragSlot][2], sx)) / width;
                    overrideY[dragSlot] = Math.max(layout[dragSlot][3], Math.min(height - layout[dragSlot][3], sy)) / height;
                    layoutButtons(width, height);
                }
                // Only after a real drag, so a simple tap on a slot still reaches the panel.
                r.resetFrame(); // la soltada del arrastre no cuenta como toque
            }
            // Any release ends the press, so the next press picks a slot again.
            dragSlot = -1;
            dragging = false;
        }

        // Los mandos se dibujan en vista previa, con el HUD completo.
        boolean prevHudHidden = hudHidden;
        // The preview forces the whole HUD visible and draws the controls without clicks, hitboxes
        // or setJoyState. The finally block restores both flags even if drawing throws.
        previewMode = true;
        hudHidden = false;
        try {
            // Sticks on, chat closed and no badge, so every slot shows in its neutral look.
            drawHud(gfx, r, width, height, true, false, false);
        } finally {
            previewMode = false;
            hudHidden = prevHudHidden;
        }

        // Marco del seleccionado + los hitboxes de todos (para que se puedan tocar).
        for (int i = 0; i < SLOT_COUNT; i++) {
            int[] b = slotBounds(i);
            if (i == selectedSlot) {
                gfx.setColor(new Color(77, 163, 255, 60));
                gfx.setStroke(new BasicStroke(8f));
                gfx.drawRoundRect(b[0], b[1], b[2], b[3], 24, 24);
                gfx.setColor(HIGHLIGHT);
                gfx.setStroke(new BasicStroke(3f));
                gfx.drawRoundRect(b[0], b[1], b[2], b[3], 24, 24);
            }
            r.recordHitbox("acomodar:" + SLOT_IDS[i], b[0], b[1], b[2], b[3]);
        }

        drawEditorTitle(gfx, r, width);
        // During a drag the panel is neither drawn nor tested, so Listo cannot fire by accident.
        if (dragSlot >= 0 && dragMoved) {
            return false; // se estaba moviendo un mando: ningun boton de la pantalla se toco
        }
        return drawSettingsPanel(gfx, r, width, height, pm);
    }

    /**
     * Result of drawHud for one frame. NADA means no button was clicked.
     */
    enum TouchAction { NADA, AJUSTES, MENU, CAMARA, MAS, MENOS, ESCUDO, CHAT, EMOJI }
}
