package com.fenmenia.motor;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Point;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * La casilla de la página del permiso adentro de la ventana: carga la página
 * en un navegador puesto sobre el lienzo y, cuando la persona marca la casilla,
 * devuelve el permiso (token) para abrir la sala.
 *
 * <p>El navegador es el de SWT (WebKitGTK), metido con {@code SWT_AWT} en un
 * lienzo propio que se pone encima del de la ventana, donde {@link #moveTo}
 * diga. La página espera que se marque su casilla (ESPERANDO), la pide
 * (PIDIENDO) y muestra el permiso en {@code #token} (LISTA). De prueba
 * ({@code debug}) y con una página de esta computadora la casilla la marca el
 * programa. Sin SWT {@link #isAvailable()} da false y el permiso se pega a mano.
 */
final class RoomSession {

    enum RoomState { ABRIENDO, ESPERANDO, PIDIENDO, LISTA, FALLO }

    /** El tamaño del recuadro donde MenuRenderer.drawCaptchaDialog deja lugar a la casilla. */
    private static final int WIDTH = 320, HEIGHT = 86;
    /** Lo que se lee de la página: si cargó, la casilla (-1 no hay, 0 sin marcar, 1 marcada) y el permiso. */
    private static final String READ_PAGE = "var c = document.querySelector('input[type=checkbox]');"
            + "var t = document.getElementById('token');"
            + "return document.readyState + '|' + (c ? (c.checked ? 1 : 0) : -1) + '|' + (t ? t.textContent.trim() : '');";

    volatile RoomState state = RoomState.ABRIENDO;
    /** El permiso, cuando {@code state} es LISTA. */
    volatile String token;
    /** Por qué no se pudo, cuando {@code state} es FALLO. */
    volatile String failure;
    private final CountDownLatch finished = new CountDownLatch(1);
    private final Consumer<String> log;
    private final boolean selfTick;
    private volatile Canvas holder;
    private Canvas canvas;
    private volatile Page page;
    private long waitingSince;
    private Point placed;

    private RoomSession(Consumer<String> log, boolean selfTick) {
        this.log = log;
        this.selfTick = selfTick;
    }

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
        RoomSession session = new RoomSession(log, debug && NetErrors.isLocalHost(url));
        session.say(url);
        if (!isAvailable()) {
            session.finish(RoomState.FALLO, "no hay navegador adentro del programa (falta SWT)");
            return session;
        }
        Thread opener = new Thread(() -> session.open(url, frame, canvas, background), "casilla");
        opener.setDaemon(true);
        opener.start();
        return session;
    }

    private void say(String text) {
        if (log != null) log.accept("[casilla] " + text);
    }

    /** Fuera del hilo de Swing y del de SWT: prueba la página y la abre en el navegador. */
    private void open(String url, JFrame frame, Canvas canvas, Color background) {
        try {
            HttpResponse<Void> answer = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).build(),
                            HttpResponse.BodyHandlers.discarding());
            if (answer.statusCode() != 200) throw new IllegalStateException("la página contestó " + answer.statusCode());
        } catch (Exception e) {
            finish(RoomState.FALLO, "no se pudo cargar la página del permiso (" + NetErrors.describe(e) + ")");
            return;
        }
        try {
            page = new Page();
            page.open(url, frame, canvas, background);
        } catch (Throwable e) {
            finish(RoomState.FALLO, "el navegador de SWT no arrancó (" + e + ")");
        }
    }

    /**
     * Termina una sola vez: cierra el navegador y saca su lienzo; recién entonces
     * awaitTermination deja seguir (la ventana puede rehacerse sin él).
     */
    private void finish(RoomState end, String why) {
        synchronized (this) {
            if (isFinished()) return;
            failure = why;
            state = end;
        }
        if (why != null) say(why);
        Runnable removeHolder = () -> SwingUtilities.invokeLater(() -> {
            Canvas h = holder;
            if (h != null && h.getParent() != null) h.getParent().remove(h);
            finished.countDown();
        });
        if (page == null) removeHolder.run(); else page.dispose(removeHolder);
    }

    boolean isFinished() {
        return state == RoomState.LISTA || state == RoomState.FALLO;
    }

    /** Dónde va la casilla en el lienzo de la ventana; el navegador la sigue. */
    void moveTo(int x, int y) {
        Canvas h = holder;
        Point at = new Point(x, y);
        if (h == null || isFinished() || at.equals(placed)) return;
        placed = at;
        SwingUtilities.invokeLater(() -> {
            if (h.getParent() != null) h.setLocation(SwingUtilities.convertPoint(canvas, at, h.getParent()));
        });
    }

    void cancel() {
        finish(RoomState.FALLO, "cancelada");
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

    /** Lo que toca SWT, aparte: sin SWT esta clase no se carga. */
    private final class Page {
        /** El navegador vive en un solo Display, con su propio hilo, para todas las casillas. */
        private static Display display;
        private Display swt;
        private Shell shell;

        /** Pone el lienzo del navegador en la ventana y carga la página en el hilo de SWT. */
        void open(String url, JFrame frame, Canvas canvas, Color background) throws Exception {
            swt = display();
            SwingUtilities.invokeAndWait(() -> {
                if (isFinished()) return;
                Canvas h = new Canvas();
                h.setBackground(background);
                // Fuera de la vista hasta que moveTo diga dónde va.
                h.setBounds(-2 * WIDTH, -2 * HEIGHT, WIDTH, HEIGHT);
                // Que el lienzo sea de los que reciben una ventana ajena (XEmbed): si no, el
                // navegador queda adentro sin que nadie lo muestre. Sólo éste.
                String xembed = System.getProperty("sun.awt.xembedserver");
                System.setProperty("sun.awt.xembedserver", "true");
                try {
                    frame.getLayeredPane().add(h, JLayeredPane.POPUP_LAYER);
                } finally {
                    if (xembed == null) System.clearProperty("sun.awt.xembedserver");
                    else System.setProperty("sun.awt.xembedserver", xembed);
                }
                RoomSession.this.canvas = canvas;
                holder = h;
            });
            swt.asyncExec(() -> {
                if (isFinished() || holder == null) return;
                try {
                    shell = SWT_AWT.new_Shell(swt, holder);
                    shell.setLayout(new FillLayout());
                    shell.setBackground(new org.eclipse.swt.graphics.Color(background.getRed(), background.getGreen(), background.getBlue()));
                    Browser browser = new Browser(shell, SWT.NONE);
                    shell.setSize(WIDTH, HEIGHT);
                    shell.layout();
                    browser.setUrl(url);
                    swt.timerExec(200, () -> poll(browser));
                } catch (Throwable e) {
                    finish(RoomState.FALLO, "el navegador de SWT no arrancó (" + e.getMessage() + ")");
                }
            });
        }

        /** En el hilo de SWT, cada 200 ms: lee la página y pasa de estado. */
        private void poll(Browser browser) {
            if (isFinished() || browser.isDisposed()) return;
            String[] read;
            try {
                read = String.valueOf(browser.evaluate(READ_PAGE)).split("\\|", 3);
            } catch (Throwable e) {
                read = new String[]{"loading"};
            }
            if (read.length == 3 && !read[2].isEmpty()) {
                token = read[2];
                say("permiso leído de la página");
                finish(RoomState.LISTA, null);
                return;
            }
            if (read.length == 3 && "complete".equals(read[0])) {
                RoomState next = "1".equals(read[1]) ? RoomState.PIDIENDO : RoomState.ESPERANDO;
                synchronized (RoomSession.this) {
                    if (isFinished()) return;
                    if (next != state) say(next.name());
                    state = next;
                }
                if (next == RoomState.ESPERANDO && waitingSince == 0) waitingSince = System.currentTimeMillis();
                // De prueba nadie la marca: el programa lo hace al segundo de verla.
                if (selfTick && "0".equals(read[1]) && System.currentTimeMillis() - waitingSince > 1000) {
                    say("de prueba, la casilla la marca el programa");
                    browser.execute("document.querySelector('input[type=checkbox]').click();");
                }
            }
            swt.timerExec(200, () -> poll(browser));
        }

        /** Cierra el navegador en el hilo de SWT y después corre {@code then}. */
        void dispose(Runnable then) {
            try {
                swt.asyncExec(() -> {
                    if (shell != null && !shell.isDisposed()) shell.dispose();
                    then.run();
                });
            } catch (Throwable e) {
                then.run();
            }
        }

        /** El Display de SWT, uno para todas las casillas, con su propio hilo. */
        private static synchronized Display display() throws Exception {
            if (display != null && !display.isDisposed()) return display;
            CompletableFuture<Display> made = new CompletableFuture<>();
            Thread loop = new Thread(() -> {
                Display d;
                try {
                    d = new Display();
                } catch (Throwable e) {
                    made.completeExceptionally(e);
                    return;
                }
                made.complete(d);
                while (!d.isDisposed()) {
                    try {
                        if (!d.readAndDispatch()) d.sleep();
                    } catch (Throwable e) {
                        // Un error de una página no para el hilo de las demás.
                    }
                }
            }, "casilla-swt");
            loop.setDaemon(true);
            loop.start();
            try {
                display = made.get(30, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            return display;
        }
    }
}
