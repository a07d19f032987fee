package com.fenmenia.motor;

import java.awt.Canvas;
import java.awt.Color;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javax.swing.JFrame;

/**
 * La casilla de la página del permiso adentro de la ventana: carga la página
 * en un navegador puesto sobre el lienzo y, cuando la persona marca la casilla,
 * devuelve el permiso (token) para abrir la sala.
 *
 * <p>El navegador es el de SWT; este paquete no lo trae, así que
 * {@link #isAvailable()} da false y el permiso se pega a mano.
 */
final class RoomSession {

    enum RoomState { ABRIENDO, ESPERANDO, PIDIENDO, LISTA, FALLO }

    volatile RoomState state = RoomState.ABRIENDO;
    /** El permiso, cuando {@code state} es LISTA. */
    volatile String token;
    /** Por qué no se pudo, cuando {@code state} es FALLO. */
    volatile String failure;
    private final CountDownLatch finished = new CountDownLatch(1);

    /** ¿Hay un navegador para poner adentro de la ventana? */
    static boolean isAvailable() {
        try {
            Class.forName("org.eclipse.swt.browser.Browser", false, RoomSession.class.getClassLoader());
            Class.forName("org.eclipse.swt.awt.SWT_AWT", false, RoomSession.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Abre la página del permiso sobre {@code canvas}; sin navegador termina enseguida en FALLO. */
    static RoomSession start(String url, JFrame frame, Canvas canvas, Color background, boolean debug, Consumer<String> log) {
        RoomSession session = new RoomSession();
        if (log != null) log.accept("[casilla] " + url);
        session.fail("no hay navegador adentro del programa (falta SWT)");
        if (log != null) log.accept("[casilla] " + session.failure);
        return session;
    }

    private void fail(String why) {
        failure = why;
        state = RoomState.FALLO;
        finished.countDown();
    }

    boolean isFinished() {
        return state == RoomState.LISTA || state == RoomState.FALLO;
    }

    /** Dónde está el lienzo en la pantalla, para que el navegador lo siga. */
    void moveTo(int x, int y) {}

    void cancel() {
        if (!isFinished()) fail("cancelada");
    }

    void close() { cancel(); }

    boolean awaitTermination(long ms) {
        try {
            return finished.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
