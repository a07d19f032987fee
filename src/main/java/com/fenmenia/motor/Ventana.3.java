package com.fenmenia.motor;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Ventana {
    /** Duración de un cuadro a 60 Hz, en milisegundos. */
    private static final double CUADRO_60HZ_MS = 16.666666666666668;
    /**
     * Only the first stadium is read when the initial state is built.
     */
    private static final String[] ESTADIOS = {"nanduti-futsal-x3", "nanduti-futsal-x4", "nanduti-futsal-x5",
            "nanduti-futsal-x7"};
    private static final Color AZUL_OSCURO = new Color(1454159);
    private static final Color AZUL_NOCHE = new Color(462619);
    private static final Color AZUL_CLARO = new Color(15266303);
    private static final int MARGEN;
    private static final Color COLOR_BORDE;
    private static final Color COLOR_SOMBRA;
    private static final Color COLOR_RESALTE;
    private static final Color COLOR_AVISO;
    final Dibujante dibujante = new Dibujante();
    private final Player jugadorPropio = new Player("Vos", Team.ROJO);
    private final Player jugadorRival = new Player("Rival", Team.AZUL);
    private volatile String avisoPendiente = null;
    volatile boolean corriendo = true;
    private volatile boolean pausado = false;
    private volatile boolean maximizado = false;
    private volatile boolean enfocado = false;
    private int salaElegida = -1;
    private int desplazamiento = 0;
    UiPainter interfaz;
    private PantallaLista lista;
    private Preferencias preferencias;
    private SoundEngine sonidos;
    Red red;
    Ajustes ajustes;
    private Perfil perfil;
    private PanelSala panelSala;
    private final Transiciones transiciones = new Transiciones();
    private final Atajos atajos = new Atajos();
    private volatile Map<String, String> preferenciasIniciales = Preferencias.todas();
    final Controles controles;
    private long ultimoClic;
    private double limiteMs;
    private boolean nombreDado;
    boolean ocupado;
    volatile boolean pedidoCerrar;
    volatile int pedidoPantallaCompleta;
    int hzMonitor;
    private int cuadrosUltimoSegundo;
    private double msDesdeCuadro;
    private long inicioMensaje;
    private final Diagnostico diagnostico;
    private JFrame marco;
    private Canvas lienzo;
    private boolean marcoListo;
    final ConcurrentLinkedQueue<Runnable> tareas;
    ListaSalas listaSalas;
    private Sesion.Estado estadoSesion;
    private Recursos recursos;
    Pantalla pantalla;
    private Pantalla pantallaAnterior;
    private Inteligencia inteligencia;
    private Entrenamiento entrenamiento;
    Dialogo dialogo;
    private Partida partida;
    private Partida partidaAnterior;
    private Recursos recursosVista;
    private final Dibujante dibujanteVista;
    final Teclado teclado;
    private boolean arrastrando;
    private volatile int ruedaPendiente;
    private boolean teclaMenuAntes;
    String nombre;
    private String token;
    private String servidor;
    private String clave;
    private String codigoSala;
    private boolean menuSala;
    private boolean yaEntro;
    private boolean habiaPartido;
    boolean pidioClave;
    boolean depurando;
    private boolean fallo;
    private final StringBuilder entrada;
    private Chat chat;
    private Notificaciones notificaciones;
    private Amigos amigos;
    private Historial historial;
    private Novedades novedades;
    Cuenta cuenta;
    Respaldo respaldo;
    private long ultimoEnvio;
    private boolean enviando;
    private int cursorTexto;
    private boolean escribiaAntes;
    private final StringBuilder textoBuscado;
    private boolean mostrarRed;
    private boolean mostrarFps;
    private boolean mostrarAyudaTeclas;
    private Anfitrion anfitrion;
    private String textoCopiado;
    private boolean copiando;
    private GameFrame estado;
    private GameFrame estadoInicial;
    private int anchoVista;
    private int altoVista;
    private double alfa;
    /**
     * Key events queue for the loop thread; see the loop for their layout.
     */
    final ConcurrentLinkedQueue<int[]> eventosTeclado;
    private long nsMarco;
    private long nsJuego;
    private long nsBarra;
    private long nsMostrar;
    private long nsVista;
    private final long[] nsPiezasExtra;
    private final LayerCache capaBarra;
    private final LayerCache capaChat;
    private RegistroRendimiento registroRendimiento;
    private BufferedImage imagen;
    private int[] pixeles;
    private boolean usaPixelesDirectos;
    private long ultimoDibujo;
    private int contadorCapturas;
    volatile int ritmoActual;
    VistaAnimada vistaAnimada;
    private long ultimaActividad;
    boolean sinNavegador;
    private boolean capturaPedida;
    private boolean pendienteRecargar;
    private boolean enFondo;
    private boolean navegadorAbierto;
    private boolean modificador;
    private VistaPresentacion presentacion;
    private Runnable alEmpezar;
    private volatile int cursorActual;

    enum Pantalla {
        INICIO,
        LISTA,
        SALA,
        ENTRENAMIENTO
    }

    enum Dialogo {
        NADA,
        NICK,
        CLAVE,
        SALIR,
        CANCHAS,
        ERROR,
        JUGADOR,
        ECHAR,
        CREAR,
        TOKEN,
        CHECK,
        LINK,
        AJUSTES,
        PORLINK
    }

    /**
     * Builds all subsystems, opens the window and runs the loop until corriendo turns false, then
     * shuts down and exits the process.
     */
    private void correr(String enlaceSala, String nick, String tokenInicial, String claveSala, String servidorInicial,
            int segundos, String captura, String archivoGuion, boolean sinRed) throws Exception {
        // Con un tiempo límite o un guion la corrida es una prueba.
        boolean prueba;
        // A run is a test when it has a time limit or a script.
        if (segundos <= 0 && archivoGuion == null) {
            prueba = false;
        } else {
            prueba = true;
        }
        interfaz = new UiPainter();
        lista = new PantallaLista(interfaz);
        chat = new Chat(interfaz);
        Notificaciones nuevasNotificaciones = new Notificaciones(interfaz);
        this.notificaciones = nuevasNotificaciones;
        lista.notificaciones = nuevasNotificaciones;
        if (prueba) {
            nuevasNotificaciones.traza = System.out::println;
        }
        dibujante.notificaciones = this.notificaciones;
        dibujante.cartel.alMostrar = () -> {
            SoundEngine actuales;
            if ((actuales = sonidos) != null) {
                actuales.silenciar();
            }
        };
        this.dibujante.atajos = atajos;
        if (prueba) {
            atajos.traza = System.out::println;
        }
        preferencias = new Preferencias(prueba);
        // MOTOR_PREFS is a comma-separated list of key=value pairs, trimmed. Pairs with no '=' or
        // an empty key are skipped.
        if (prueba && System.getenv("MOTOR_PREFS") != null) {
            String[] pares = System.getenv("MOTOR_PREFS").split(",");
            for (String par : pares) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    preferencias.poner(par.substring(0, igual).trim(), par.substring(igual + 1).trim());
                }
            }
        }
        Controles mandos;
        if ((mandos = controles) != null) {
            mandos.configurar(preferencias.texto("nh_controles", ""));
        }
        sonidos = new SoundEngine(prueba);
        Preferencias prefs = preferencias;
        boolean web;
        // The web stays on unless running without network and MOTOR_WEB is unset.
        if (sinRed && System.getenv("MOTOR_WEB") == null) {
            web = false;
        } else {
            web = true;
        }
        red = new Red(prefs, web);
        Navegador.ponerTraza(System.out::println);
        Amigos nuevosAmigos = new Amigos(red);
        amigos = nuevosAmigos;
        this.dibujante.amigos = nuevosAmigos;
        Historial nuevoHistorial = new Historial(red);
        historial = nuevoHistorial;
        this.dibujante.historial = nuevoHistorial;
        novedades = new Novedades(red);
        Cuenta nuevaCuenta = new Cuenta(red, preferencias);
        this.cuenta = nuevaCuenta;
        // Respaldo copies this flag below, so it must be set first.
        nuevaCuenta.local = prueba && System.getenv("MOTOR_WEB") == null;
        Respaldo nuevoRespaldo = new Respaldo(red, preferencias, atajos);
        respaldo = nuevoRespaldo;
        nuevoRespaldo.local = this.cuenta.local;
        if (prueba) {
            sonidos.traza = System.out::println;
            red.traza = System.out::println;
        }
        this.notificaciones.red = red;
        this.notificaciones.sonidos = sonidos;
        red.alRecibir = this.notificaciones::recibir;
        red.alCambiar = this.notificaciones::cambiar;
        Ajustes nuevosAjustes = new Ajustes(interfaz, preferencias);
        ajustes = nuevosAjustes;
        nuevosAjustes.camaraActual = () -> this.dibujante.camara;
        ajustes.alCambiarCamara = this::cambiarCamara;
        ajustes.alAplicar = this::aplicarAjustes;
        ajustes.alCerrar = this::alCerrarAjustes;
        Perfil nuevoPerfil = new Perfil(interfaz, red);
        perfil = nuevoPerfil;
        nuevoPerfil.notificaciones = this.notificaciones;
        panelSala = new PanelSala(interfaz, preferencias, red);
        inteligencia = new Inteligencia(interfaz, red, panelSala, preferencias);
        long semilla;
        // depurando is only set from prueba further down, so the seed uses the value it held on
        // entry.
        if (depurando) {
            semilla = 7L;
        } else {
            semilla = 0L;
        }
        Entrenamiento nuevoEntrenamiento = new Entrenamiento(interfaz, inteligencia, semilla);
        entrenamiento = nuevoEntrenamiento;
        nuevoEntrenamiento.sonidos = sonidos;
        nuevoEntrenamiento.iaEntrena = "si".equals(System.getenv("MOTOR_ENTRENAMIENTO_IA"));
        Entrenamiento entrenamientoActual = entrenamiento;
        Red redConectada;
        entrenamientoActual.red = redConectada = red;
        entrenamientoActual.depurar = prueba;
        entrenamientoActual.medidor.activo = prueba;
        // The panel and the list only get the AI when the network is connected.
        if (redConectada.conectado) {
            Inteligencia ia;
            panelSala.inteligencia = ia = inteligencia;
            lista.inteligencia = ia;
        }
        PanelSala panel = panelSala;
        panel.atajos = atajos;
        panel.oyente = new OyenteSala(this);
        PantallaLista pantallaLista = lista;
        pantallaLista.preferencias = preferencias;
        pantallaLista.alAplicar = this::aplicarAjustes;
        if (!prueba) {
            chat.limite = limiteChat();
        }
        dibujante.interfaz = interfaz;
        dibujante.listo = true;
        int camara;
        if (prueba) {
            camara = -1;
        } else {
            camara = camaraGuardada();
        }
        dibujante.camara = camara;
        ListaSalas salas = new ListaSalas();
        listaSalas = salas;
        salas.sinRed = sinRed;
        salas.filtrar(soloPropias());
        red.soloPropias = soloPropias();
        HaxballAssets descargador = new HaxballAssets();
        if (prueba) {
            descargador.traza = System.out::println;
        }
        lista.descargador = descargador;
        this.dibujante.descargador = descargador;
        descargador.iniciar(!sinRed);
        ajustes.descargador = descargador;
        panelSala.descargador = descargador;
        // Los sonidos se cargan cuando el descargador termina de buscarlos.
        Thread cargarSonidos = new Thread(() -> {
            int intentos = 0;
            while (intentos < 120 && !sonidos.cargados()) {
                String fase;
                if (!(fase = descargador.estado).equals("sin pedir") && !fase.startsWith("buscando")
                        && !fase.startsWith("bajando")) {
                    sonidos.cargar(HaxballAssets.carpetaSonidos());
                    return;
                }
                try {
                    Thread.sleep(500L);
                    intentos++;
                } catch (InterruptedException interrumpido) {
                    return;
                }
            }
        }, "cargar-sonidos");
        // A daemon thread, so it does not keep the JVM alive at exit.
        cargarSonidos.setDaemon(true);
        cargarSonidos.start();
        recursos = Recursos.cargar();
        token = tokenInicial;
        servidor = servidorInicial;
        String codigo;
        if (enlaceSala == null) {
            codigo = null;
        } else {
            codigo = ListaSalas.codigoDe(enlaceSala);
        }
        codigoSala = codigo;
        // Set after the subsystems are built, so nothing above sees this value.
        depurando = prueba;
        diagnostico.detallado = prueba;
        String elegido;
        // A blank nick counts as none. Test runs without a nick keep the name null.
        if (nick != null && !nick.trim().isEmpty()) {
            elegido = nick.trim();
        } else if (prueba) {
            elegido = null;
        } else {
            elegido = nombreDePreferencias();
        }
        nombre = elegido;
        boolean dado;
        if (nick != null && !nick.trim().isEmpty()) {
            dado = true;
        } else {
            dado = false;
        }
        nombreDado = dado;
        Red redCuenta;
        // Only without a given nick and with a connected network does the account name replace the
        // saved one; an expired session is renewed.
        if (!dado && (redCuenta = red).conectado) {
            String deCuenta;
            if ((deCuenta = redCuenta.nombreDeCuenta()) != null) {
                nombre = deCuenta;
            }
            panelSala.ponerNombre(nombre);
            if (red.sesionVencida()) {
                red.renovar();
            }
        }
        aplicarAjustes();
        if (empiezaEnInicio()) {
            Pantalla inicial = Pantalla.INICIO;
            pantalla = inicial;
            pantallaAnterior = inicial;
        }
        if (usaVistaAnimada()) {
            crearVistaAnimada((BufferedImage) null);
        } else if (usaPresentacion()) {
            presentacion = new VistaPresentacion(interfaz);
        }
        GameFrame vacio = new GameFrame();
        estadoInicial = vacio;
        vacio.estadio = Estadios.leer(rutaRecurso(ESTADIOS[0]));
        Guion guion;
        if (archivoGuion == null) {
            guion = null;
        } else {
            guion = new Guion(archivoGuion);
        }
        Canvas canvas = new Canvas();
        canvas.setPreferredSize(tamanoInicial());
        Color fondo;
        if (presentacion == null && this.vistaAnimada == null) {
            fondo = UiPainter.flatBackground;
        } else {
            fondo = new Color(333107);
        }
        canvas.setBackground(fondo);
        // The loop paints the canvas itself, so system repaints are ignored.
        canvas.setIgnoreRepaint(true);
        // Lets Tab reach the key listeners instead of moving focus.
        canvas.setFocusTraversalKeysEnabled(false);
        JFrame frame = new JFrame("Motor \u00d1andut\u00edHax");
        marco = frame;
        lienzo = canvas;
        prepararMarco(frame);
        // Closing is left to OyenteVentana; the window never closes by itself.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new OyenteVentana(this));
        OyenteTeclado oyenteTeclado = new OyenteTeclado(this);
        canvas.addKeyListener(oyenteTeclado);
        frame.addKeyListener(oyenteTeclado);
        OyenteRaton oyenteRaton = new OyenteRaton(this, canvas);
        canvas.addMouseListener(oyenteRaton);
        canvas.addMouseMotionListener(oyenteRaton);
        canvas.addMouseWheelListener(oyenteRaton);
        frame.addWindowFocusListener(new OyenteFoco(this));
        // Blocks until the frame is packed on the event thread, so the canvas size is known to the
        // scale code below. Test runs prepare the frame without ever showing it.
        SwingUtilities.invokeAndWait(() -> {
            frame.add(canvas);
            frame.pack();
            if (prueba) {
                prepararSinMostrar(frame);
                return;
            }
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            canvas.requestFocus();
        });
        boolean vsync = Sincronia.disponible;
        int hz = 60;
        try {
            int refresco = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDisplayMode().getRefreshRate();
            // A refresh rate of 0, meaning unknown, keeps 60 Hz.
            if (refresco > 0) {
                hz = refresco;
            }
        } catch (Throwable sinDato) {
            // sin dato del monitor se queda en 60 Hz
        }
        hzMonitor = hz;
        // Views are sized in device pixels; for example, an 800x600 canvas at 1.5 scale becomes
        // 1200x900.
        if (presentacion != null || this.vistaAnimada != null) {
            GraphicsConfiguration configuracion;
            double escalaX;
            if ((configuracion = canvas.getGraphicsConfiguration()) == null) {
                escalaX = 1.0;
            } else {
                escalaX = configuracion.getDefaultTransform().getScaleX();
            }
            double escalaY;
            if (configuracion == null) {
                escalaY = 1.0;
            } else {
                escalaY = configuracion.getDefaultTransform().getScaleY();
            }
            int anchoReal = (int) Math.ceil(Math.max(1, canvas.getWidth()) * escalaX);
            int altoReal = (int) Math.ceil(Math.max(1, canvas.getHeight()) * escalaY);
            VistaAnimada animada;
            if ((animada = this.vistaAnimada) != null) {
                animada.redimensionar(anchoReal, altoReal);
            } else {
                presentacion.redimensionar(anchoReal, altoReal);
            }
        }
        // A room link enters directly, with "Motor" as the fallback name. With a presentation or
        // animated view, entry waits in alEmpezar.
        if (enlaceSala != null) {
            if (nombre == null) {
                nombre = "Motor";
            }
            String codigoEnlace = ListaSalas.codigoDe(enlaceSala);
            if (presentacion == null && this.vistaAnimada == null) {
                entrarSala(codigoEnlace, claveSala);
            } else {
                alEmpezar = () -> entrarSala(codigoEnlace, claveSala);
            }
        } else {
            listaSalas.actualizar();
            if (nombre == null && !esperandoNombre()) {
                pedirNombre();
            }
        }
        long inicio = System.nanoTime();
        int cuadrosSegundo = 0;
        int cuadrosTotales = 0;
        double peorHueco = 0.0;
        double sumaHuecos = 0.0;
        double sumaCuadrados = 0.0;
        double sumaDibujo = 0.0;
        String tituloActual = "";
        double proximoCuadroMs = 0.0;
        boolean traza = prueba && System.getenv("MOTOR_TRAZA") != null;
        if (traza) {
            String enFila;
            if (vsync) {
                enFila = "s\u00ed";
            } else {
                enFila = "no (" + Sincronia.motivo + ")";
            }
            System.out.println("[traza] monitor de " + hz + " Hz \u00b7 en fila con el monitor: " + enFila);
        }
        String rutaRegistro = System.getenv("MOTOR_REGISTRO");
        // Normal runs always log performance; test runs log only when MOTOR_REGISTRO is set.
        if (!prueba || rutaRegistro != null) {
            Path ruta;
            if (rutaRegistro != null) {
                ruta = Paths.get(rutaRegistro);
            } else {
                ruta = Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "rendimiento.log");
            }
            RegistroRendimiento registro = new RegistroRendimiento(ruta);
            this.registroRendimiento = registro;
            String version = System.getProperty("java.version");
            String enFila;
            if (vsync) {
                enFila = "s\u00ed";
            } else {
                enFila = "no (" + Sincronia.motivo + ")";
            }
            String conCapas;
            if (LayerCache.layersEnabled) {
                conCapas = "s\u00ed";
            } else {
                conCapas = "no";
            }
            registro.escribir("==== motor 0.68 \u00b7 Java " + version + " \u00b7 monitor de " + hz
                    + " Hz \u00b7 en fila con el monitor: " + enFila + " \u00b7 capas: " + conCapas + " \u00b7 "
                    + Runtime.getRuntime().availableProcessors() + " n\u00facleos");
            this.registroRendimiento.escribir("ajustes: extrapolaci\u00f3n " + extrapolacionMs() + " ms \u00b7 "
                    + resumenAjustes());
        }
        double msTrabajo = 0.0;
        double msEspera = 0.0;
        double peorEspera = 0.0;
        double peorAntesDeDibujar = 0.0;
        double peorVista = 0.0;
        boolean medirPerdidas = false;
        int perdidasPorTrabajo = 0;
        int perdidasPorEspera = 0;
        int perdidasOtras = 0;
        int teclasAntes = 0;
        int cambiosTeclas = 0;
        long[] limpiezasAntes = contarLimpiezas();
        Precarga.iniciar();
        double sumaCuadro = 0.0;
        double peorCuadro = 0.0;
        // Holds at most 1024 durations per second; samples beyond that in the same second are not
        // kept.
        int capacidad = 1024;
        double[] duraciones = new double[1024];
        int cantidadDuraciones = 0;
        boolean ritmoAutomatico = vsync && !"no".equals(System.getenv("MOTOR_RITMO"));
        double hzReal = hz;
        double msPorRefresco = 1000.0 / hzReal;
        // The smoothing factor is a tenth of the refresh period in ms, clamped to 0.45..0.7. At 60
        // Hz, 1.67 becomes 0.7; at 144 Hz it is 0.69; at 240 Hz, 0.42 becomes 0.45.
        this.dibujante.suavizado.factor = Math.max(0.45, Math.min(0.7, msPorRefresco * 0.1));
        // ritmo: se dibuja un cuadro cada tantos refrescos del monitor
        int ritmo = 1;
        int cuadrosJugando = 0;
        int cuadrosTarde = 0;
        int cuadrosSinMargen = 0;
        int segundosHolgados = 0;
        int segundosApretados = 0;
        int segundosSeguidos = 0;
        boolean jugandoTodoElSegundo = false;
        boolean dibujar = true;
        // lastre: trabajo de relleno para probar el motor con máquinas lentas
        double lastreMin = 0.0;
        double lastreMax = 0.0;
        // MOTOR_LASTRE is "a-b" or "a", in fractions of a refresh; a value that is not a number
        // throws out of correr.
        if (prueba && System.getenv("MOTOR_LASTRE") != null) {
            String[] partes = System.getenv("MOTOR_LASTRE").split("-");
            double desde = Double.parseDouble(partes[0]);
            double hasta;
            if (partes.length > 1) {
                hasta = Double.parseDouble(partes[1]);
            } else {
                hasta = desde;
            }
            lastreMin = desde;
            lastreMax = hasta;
        }
        // A fixed seed repeats the same ballast from run to run.
        Random azar = new Random(7L);
        // Indexes 0..5; index 5 collects gaps of five or more passes.
        int[] huecos = new int[6];
        long ultimoCuadroTraza = 0L;
        int pasadasAntes = 0;
        long proximoRefresco = inicio;
        long inicioSegundo = inicio;
        long ultimoDibujoNs = inicio;
        long ultimoTick = inicio;
        long anterior = inicio;
        while (corriendo) {
            long ahora = System.nanoTime();
            double hueco = (ahora - anterior) / 1E06;
            // The first 30 frames are a warm-up and are kept out of the gap statistics.
            if (cuadrosTotales > 30) {
                peorHueco = Math.max(peorHueco, hueco);
                sumaHuecos += hueco;
                sumaCuadrados += hueco * hueco;
            }
            if (cuadrosTotales > 30 && pantalla == Pantalla.SALA) {
                double limiteHueco = 1500.0 / hzReal;
                int comparacion = hueco > limiteHueco ? 1 : hueco == limiteHueco ? 0 : -1;
            }
            double limitePerdida;
            // A pass is lost when its gap exceeds 1.5 refreshes, which is 25 ms at 60 Hz. It is
            // blamed on work when the previous pass worked more than a refresh minus 0.8 ms (15.87
            // ms at 60 Hz). It is blamed on waiting when the wait alone exceeded the 25 ms.
            // Anything else counts as other.
            if (medirPerdidas && hueco > (limitePerdida = msPorRefresco * 1.5)) {
                if (msTrabajo > msPorRefresco - 0.8) {
                    perdidasPorTrabajo++;
                } else if (msEspera > limitePerdida) {
                    perdidasPorEspera++;
                } else {
                    perdidasOtras++;
                }
            }
            if (guion != null && dibujar) {
                guion.avanzar(ahora);
            }
            int[] evento;
            // Events are int arrays. Kind 0 is a key press with the code at [1] and an optional
            // nonzero modifier flag at [2]; any other kind is a typed character at [1].
            while ((evento = eventosTeclado.poll()) != null) {
                if (evento[0] == 0) {
                    boolean conModificador;
                    if (evento.length > 2 && evento[2] != 0) {
                        conModificador = true;
                    } else {
                        conModificador = false;
                    }
                    modificador = conModificador;
                    teclaPulsada(evento[1]);
                    continue;
                }
                caracterTecleado((char) evento[1]);
            }
            Runnable tarea;
            // Work queued from other threads runs here on the loop thread, before this pass's
            // drawing.
            while ((tarea = tareas.poll()) != null) {
                tarea.run();
            }
            if (this.pendienteRecargar) {
                this.pendienteRecargar = false;
                recargar();
            }
            // pedidoPantallaCompleta is -1 for no request and 1 for fullscreen; any other
            // non-negative value means windowed. It is reset before being applied.
            if (pedidoPantallaCompleta >= 0) {
                boolean completa;
                if (pedidoPantallaCompleta == 1) {
                    completa = true;
                } else {
                    completa = false;
                }
                pedidoPantallaCompleta = -1;
                ponerPantallaCompleta(completa);
            }
            boolean toca = true;
            Pantalla actual;
            GameFrame estadoJuego;
            boolean jugando;
            if ((actual = pantalla) == Pantalla.SALA && (estadoJuego = estado) != null && estadoJuego.partido != null
                    && !menuSala && dialogo == Dialogo.NADA && !panelSala.abierto
                    || actual == Pantalla.ENTRENAMIENTO && entrenamiento.enJuego() && !panelSala.abierto) {
                jugando = true;
            } else {
                jugando = false;
            }
            if (!jugando) {
                jugandoTodoElSegundo = false;
            }
            double limite = this.limiteMs;
            GameFrame sinPartido;
            // In a room with no match, and with no presentation or animated view, frames are
            // capped at no faster than 60 Hz. A limit of zero or less also gets this cap here.
            if (pantalla == Pantalla.SALA && ((sinPartido = estado) == null || sinPartido.partido == null)
                    && presentacion == null && this.vistaAnimada == null
                    && (limite <= 0.0 || limite < CUADRO_60HZ_MS)) {
                limite = CUADRO_60HZ_MS;
            }
            // Frame cap: a pass is skipped when it comes more than a quarter of the limit early.
            // With a 16.67 ms limit and the next frame due at 100 ms, a pass at 95 ms is skipped
            // and one at 96 ms draws. The max() keeps the schedule at most one limit behind now,
            // so a long stall gives no burst of catch-up frames.
            if (limite > 0.0) {
                double ahoraMs;
                if ((ahoraMs = ahora / 1E06) < proximoCuadroMs - limite * 0.25) {
                    toca = false;
                } else {
                    proximoCuadroMs = Math.max(proximoCuadroMs + limite, ahoraMs - limite);
                }
            }
            // With a rhythm of n above 1, a frame is drawn only once n - 0.5 refreshes have passed
            // since the last tick. For n = 2 at 60 Hz that is 25 ms.
            if (toca && ritmo > 1 && (ahora - ultimoTick) / 1E06 < (ritmo - 0.5) * msPorRefresco) {
                dibujar = false;
            } else {
                dibujar = toca;
            }
            if (dibujar) {
                interfaz.empezarCuadro();
                ultimoTick = ahora;
            }
            Red redActual = red;
            int intervalo;
            // The heartbeat is 4 s in a room with attentive notifications, 15 s there under
            // nh_ahorro, and 30 s otherwise.
            if (pantalla == Pantalla.SALA && this.notificaciones.atento) {
                if (preferencias.siNo("nh_ahorro", false)) {
                    intervalo = 15000;
                } else {
                    intervalo = 4000;
                }
            } else {
                intervalo = 30000;
            }
            redActual.intervaloLatido = intervalo;
            teclado.actualizar();
            Partida partidaActual;
            Partida.Estado dentro;
            if ((partidaActual = partida) == null) {
                dentro = null;
            } else {
                dentro = partidaActual.estado;
            }
            Pantalla vista;
            if ((vista = pantalla) == Pantalla.SALA && dentro == Partida.Estado.ADENTRO) {
                if (!yaEntro) {
                    alEntrarSala();
                }
                yaEntro = true;
                atenderSala();
                long antesDeTomar = System.nanoTime();
                Partida.Cuadro cuadro = partida.tomarCuadro();
                long nsTomado = System.nanoTime() - antesDeTomar;
                this.nsVista += nsTomado;
                peorVista = Math.max(peorVista, nsTomado / 1E06);
                if (cuadro != null) {
                    estado = cuadro.estado;
                    alfa = cuadro.alfa;
                }
                if (cuadro != null) {
                    sonidos.seguir(cuadro.estado);
                }
                GameFrame conPartido;
                boolean hayPartido;
                if ((conPartido = estado) != null && conPartido.partido != null) {
                    hayPartido = true;
                } else {
                    hayPartido = false;
                }
                // The room menu closes when a match starts.
                if (hayPartido && !habiaPartido) {
                    menuSala = false;
                }
                habiaPartido = hayPartido;
                int teclas;
                if (!chat.escribiendo && dialogo == Dialogo.NADA && !panelSala.abierto) {
                    if (segundos > 0) {
                        teclas = teclasDePrueba(partida, cuadro);
                    } else {
                        teclas = teclasActuales();
                    }
                } else {
                    teclas = 0;
                }
                if (teclas != teclasAntes) {
                    cambiosTeclas++;
                    teclasAntes = teclas;
                }
                partida.enviarTeclas(teclas);
                this.dibujante.miId = partida.miId;
                boolean bloquear;
                // Controls stay free only with no dialog and a closed panel. While chatting they
                // stay free only if estadoTecla(2) is nonzero.
                if (dialogo == Dialogo.NADA && !panelSala.abierto && (!chat.escribiendo || estadoTecla(2) != 0)) {
                    bloquear = false;
                } else {
                    bloquear = true;
                }
                bloquearControles(bloquear);
                boolean menuPulsado;
                // The menu toggles on the press edge only, so holding the key does not flicker it.
                if ((menuPulsado = teclado.pulsada(-1)) && !teclaMenuAntes && dialogo == Dialogo.NADA
                        && !panelSala.abierto && !chat.escribiendo) {
                    menuSala = !menuSala;
                }
                teclaMenuAntes = menuPulsado;
                GameFrame enCancha;
                // The match clock advances by the real gap in seconds only while Dibujante.corre
                // allows.
                if ((enCancha = estado) != null && Dibujante.corre(enCancha.partido)) {
                    partida.reloj.avanzar(hueco / 1000.0);
                }
                boolean escribe;
                // The typing state is sent only when it changes.
                if ((escribe = chat.escribiendo) != escribiaAntes) {
                    escribiaAntes = escribe;
                    partida.avisarEscribiendo(escribe);
                }
                String avisoSala;
                if (partida.error == null) {
                    avisoSala = null;
                } else {
                    avisoSala = "Adentro, pero no puedo mostrar el partido: " + partida.error
                            + "   (Esc: salir de la sala)";
                }
                this.dibujante.aviso = avisoSala;
            } else if (vista == Pantalla.SALA && dentro == Partida.Estado.AFUERA && dialogo == Dialogo.NADA
                    && !pidioClave && clave == null && Textos.texto(4101).equals(partida.motivo)) {
                pidioClave = true;
                entrada.setLength(0);
                dialogo = Dialogo.CLAVE;
            }
            if (pantalla == Pantalla.ENTRENAMIENTO && entrenamiento.enJuego()) {
                // While a panel, dialog or training menu is open, training still advances with
                // zero keys.
                boolean quieto = !(!panelSala.abierto && dialogo == Dialogo.NADA
                        && entrenamiento.menuAbierto == null);
                Entrenamiento enMarcha = entrenamiento;
                int teclasEntrenamiento;
                if (quieto) {
                    teclasEntrenamiento = 0;
                } else {
                    teclasEntrenamiento = teclasActuales();
                }
                enMarcha.avanzar(hueco, teclasEntrenamiento);
            }
            GameFrame conTitulo;
            String titulo;
            if (pantalla == Pantalla.SALA && (conTitulo = estado) != null) {
                String nombreSala;
                titulo = "Motor \u00d1andut\u00edHax \u2014 "
                        + ((nombreSala = conTitulo.nombre) == null ? "" : nombreSala + " \u00b7 ")
                        + estado.estadio.nombre;
            } else {
                titulo = "Motor \u00d1andut\u00edHax";
            }
            // The title is set on the event thread, and only when it changes.
            if (!titulo.equals(tituloActual)) {
                SwingUtilities.invokeLater(() -> frame.setTitle(titulo));
                tituloActual = titulo;
            }
            if (dibujar) {
                long antesDeDibujar = System.nanoTime();
                peorAntesDeDibujar = Math.max(peorAntesDeDibujar, (antesDeDibujar - ahora) / 1E06);
                msDesdeCuadro = (antesDeDibujar - ultimoDibujoNs) / 1E06;
                // Clamped to at least 1 because BufferedImage rejects zero width or height.
                int ancho = Math.max(1, canvas.getWidth());
                int alto = Math.max(1, canvas.getHeight());
                double escalaX = 1.0;
                double escalaY = 1.0;
                GraphicsConfiguration configuracion;
                if ((configuracion = canvas.getGraphicsConfiguration()) != null) {
                    escalaX = configuracion.getDefaultTransform().getScaleX();
                    escalaY = configuracion.getDefaultTransform().getScaleY();
                }
                boolean sinEscala;
                if (escalaX == 1.0 && escalaY == 1.0) {
                    sinEscala = true;
                } else {
                    sinEscala = false;
                }
                int anchoImagen;
                if (sinEscala) {
                    anchoImagen = ancho;
                } else {
                    anchoImagen = (int) Math.ceil(ancho * escalaX);
                }
                int altoImagen;
                if (sinEscala) {
                    altoImagen = alto;
                } else {
                    altoImagen = (int) Math.ceil(alto * escalaY);
                }
                BufferedImage imagenActual;
                // A new image is made only when the device size changes. pixeles always refers to
                // the current image's own int array, so writing to it changes the image.
                if ((imagenActual = this.imagen) == null || imagenActual.getWidth() != anchoImagen
                        || this.imagen.getHeight() != altoImagen) {
                    BufferedImage nueva = new BufferedImage(anchoImagen, altoImagen, BufferedImage.TYPE_INT_RGB);
                    this.imagen = nueva;
                    this.pixeles = ((DataBufferInt) nueva.getRaster().getDataBuffer()).getData();
                    ultimoDibujo = -1L;
                }
                // The browser is opened at most once, and only with an animated view and no
                // sinNavegador.
                if (Navegador.pendiente != null && !navegadorAbierto && this.vistaAnimada != null
                        && !this.sinNavegador) {
                    navegadorAbierto = true;
                    Navegador.abrir();
                }
                boolean directos;
                // usaPixelesDirectos needs both Capa and no scaling, but pixelesDirectos is handed
                // over whenever there is no scaling.
                if (LayerCache.layersEnabled && sinEscala) {
                    directos = true;
                } else {
                    directos = false;
                }
                usaPixelesDirectos = directos;
                Graphics2D g = this.imagen.createGraphics();
                if (!sinEscala) {
                    g.scale(escalaX, escalaY);
                }
                Dibujante conPixeles = this.dibujante;
                int[] pixelesDirectos;
                if (sinEscala) {
                    pixelesDirectos = this.pixeles;
                } else {
                    pixelesDirectos = null;
                }
                conPixeles.pixelesDirectos = pixelesDirectos;
                conPixeles.anchoDirecto = anchoImagen;
                conPixeles.altoDirecto = altoImagen;
                conPixeles.pixeles = this.pixeles;
                conPixeles.anchoPixeles = anchoImagen;
                conPixeles.altoPixeles = altoImagen;
                interfaz.medida = -1.0;
                boolean controlesActivos;
                // Controls are paused only if they were active, and are resumed after the frame.
                if (controlesActivos = Controles.activos) {
                    Controles.pausar();
                }
                try {
                    if (this.vistaAnimada != null) {
                        dibujarVistaAnimada(g, ancho, alto);
                    } else if (presentacion != null) {
                        dibujarPresentacion(g, ancho, alto);
                    } else {
                        dibujarVentana(g, ancho, alto);
                    }
                } finally {
                    g.dispose();
                    Dibujante sinPixeles = this.dibujante;
                    sinPixeles.pixelesDirectos = null;
                    sinPixeles.pixeles = null;
                }
                interfaz.terminarCuadro();
                if (controlesActivos) {
                    Controles.reanudar();
                }
                UiPainter ui;
                int cursor;
                if ((ui = interfaz).sobreTexto) {
                    cursor = Cursor.TEXT_CURSOR;
                } else if (ui.sobreBoton) {
                    cursor = Cursor.HAND_CURSOR;
                } else {
                    cursor = Cursor.DEFAULT_CURSOR;
                }
                // The cursor is changed on the event thread, and only when its type differs.
                if (cursor != cursorActual) {
                    cursorActual = cursor;
                    Cursor elegidoCursor = Cursor.getPredefinedCursor(cursor);
                    SwingUtilities.invokeLater(() -> canvas.setCursor(elegidoCursor));
                }
                // The busy-wait lasts a random time between the bounds; "0.5-1" at 60 Hz gives 8.3
                // to 16.7 ms.
                if (lastreMax > 0.0) {
                    long finLastre = System.nanoTime()
                            + (long) ((lastreMin + azar.nextDouble() * (lastreMax - lastreMin)) * msPorRefresco * 1E06);
                    while (System.nanoTime() < finLastre) {
                        ImageSupport.spinWait();
                    }
                }
                long antesDeEsperar = System.nanoTime();
                int refrescosAEsperar;
                // Extra refreshes to wait are the rhythm minus one, minus the refreshes this pass
                // already used. With rhythm 3 at 60 Hz and a 20 ms pass, floor(20.8 / 16.67) = 1,
                // so one refresh is waited. A zero or negative count waits none.
                if (ritmo > 1) {
                    refrescosAEsperar = ritmo - 1
                            - (int) Math.floor(((System.nanoTime() - ahora) / 1E06 + 0.8) / msPorRefresco);
                } else {
                    refrescosAEsperar = 0;
                }
                for (int vuelta = 0; vuelta < refrescosAEsperar; vuelta++) {
                    Sincronia.esperarRefresco();
                }
                long despuesDeEsperar;
                long nsEsperados = (despuesDeEsperar = System.nanoTime()) - antesDeEsperar;
                Graphics2D graficos;
                // getGraphics gives null while the canvas is not displayable, as in hidden test
                // runs; the frame is then simply not shown.
                if ((graficos = (Graphics2D) canvas.getGraphics()) != null) {
                    try {
                        // The image is already device-sized, so the identity transform draws it
                        // 1:1 instead of scaling it a second time.
                        if (!sinEscala) {
                            graficos.setTransform(new AffineTransform());
                        }
                        graficos.drawImage(this.imagen, 0, 0, null);
                    } finally {
                        graficos.dispose();
                    }
                }
                nsMostrar += System.nanoTime() - despuesDeEsperar;
                long antesDeSincronizar = System.nanoTime();
                Toolkit.getDefaultToolkit().sync();
                nsMostrar += System.nanoTime() - antesDeSincronizar;
                // Frame time leaves out the refresh waiting.
                double msCuadro = (System.nanoTime() - antesDeDibujar - nsEsperados) / 1E06;
                if (cuadrosTotales > 30) {
                    sumaDibujo += msCuadro;
                }
                sumaCuadro += msCuadro;
                peorCuadro = Math.max(peorCuadro, msCuadro);
                if (cantidadDuraciones < capacidad) {
                    duraciones[cantidadDuraciones++] = msCuadro;
                }
                cuadrosSegundo++;
                cuadrosTotales++;
                double msPasada;
                double msSinEspera = (msPasada = (System.nanoTime() - ahora) / 1E06) - nsEsperados / 1E06;
                if (traza) {
                    int pasadas = (int) Math.floor((msPasada + 0.8) / msPorRefresco);
                    long refrescos;
                    if (ultimoCuadroTraza == 0L) {
                        refrescos = 0L;
                    } else {
                        refrescos = Math.round((ahora - ultimoCuadroTraza) / 1E06 / msPorRefresco);
                    }
                    int diferencia = (int) (refrescos + pasadas - pasadasAntes);
                    if (ultimoCuadroTraza != 0L) {
                        huecos[Math.max(0, Math.min(5, diferencia))]++;
                    }
                    pasadasAntes = pasadas;
                    ultimoCuadroTraza = ahora;
                }
                if (jugando) {
                    cuadrosJugando++;
                    // Late means the pass took longer than rhythm refreshes minus 0.8 ms, which is
                    // 15.87 ms at rhythm 1 and 60 Hz. At rhythm 1 the margin test below always
                    // counts; it only decides anything when the rhythm is above 1, where it is
                    // 15.47 ms for rhythm 2 at 60 Hz.
                    if (msPasada > ritmo * msPorRefresco - 0.8) {
                        cuadrosTarde++;
                    }
                    if (msSinEspera > (ritmo - 1) * msPorRefresco - 0.8 - 0.4) {
                        cuadrosSinMargen++;
                    }
                }
                ultimoDibujoNs = antesDeDibujar;
            }
            if (ahora - inicioSegundo >= 1000000000L) {
                if (traza && pantalla == Pantalla.SALA) {
                    GameFrame trazado;
                    String situacion;
                    if ((trazado = estado) != null && trazado.partido != null) {
                        situacion = "partido";
                    } else {
                        situacion = "sin partido";
                    }
                    int divisor = Math.max(1, cuadrosSegundo);
                    System.out.printf(Locale.ROOT,
                            "[traza] %s \u00b7 cuadros %d de %d (uno cada %d) \u00b7 tarde %d \u00b7 dibujar %.2f ms (el peor %.2f) = marco %.2f + juego %.2f + barra %.2f + mostrar %.2f \u00b7 la vista %.2f%n",
                            situacion, cuadrosSegundo, hz, ritmo, cuadrosTarde, sumaCuadro / divisor, peorCuadro,
                            nsMarco / 1E06 / divisor, nsJuego / 1E06 / divisor, nsBarra / 1E06 / divisor,
                            nsMostrar / 1E06 / divisor, this.nsVista / 1E06 / divisor);
                }
                double mitad = 0.0;
                double casiPeor = 0.0;
                double peor = 0.0;
                // Indexes come from sorted durations. With 100 samples the median is at 50 and the
                // 99 % value at 99; with 60 samples, 60 * 99 / 100 = 59 is the last one.
                if (cantidadDuraciones > 0) {
                    Arrays.sort(duraciones, 0, cantidadDuraciones);
                    mitad = duraciones[cantidadDuraciones / 2];
                    int ultimaDuracion;
                    casiPeor = duraciones[Math.min(ultimaDuracion = cantidadDuraciones - 1,
                            cantidadDuraciones * 99 / 100)];
                    peor = duraciones[ultimaDuracion];
                }
                Partida registrada;
                if (this.registroRendimiento != null && pantalla == Pantalla.SALA && (registrada = partida) != null
                        && registrada.estado == Partida.Estado.ADENTRO) {
                    GameFrame enJuego;
                    boolean hayPartido;
                    if ((enJuego = estado) != null && enJuego.partido != null) {
                        hayPartido = true;
                    } else {
                        hayPartido = false;
                    }
                    Player yo;
                    if (enJuego == null) {
                        yo = null;
                    } else {
                        yo = enJuego.jugador(partida.miId);
                    }
                    String situacion;
                    if (!hayPartido) {
                        situacion = "sin partido";
                    } else if (!menuSala && dialogo == Dialogo.NADA && !panelSala.abierto) {
                        if (yo != null && yo.cuerpo != null) {
                            situacion = "JUEGA";
                        } else {
                            situacion = "mira";
                        }
                    } else {
                        situacion = "con un men\u00fa";
                    }
                    long[] limpiezas = contarLimpiezas();
                    double divisorNs = Math.max(1, cuadrosSegundo) * 1E06;
                    int enCancha = 0;
                    GameFrame conJugadores;
                    if ((conJugadores = estado) != null) {
                        for (Player jugador : conJugadores.jugadores) {
                            if (jugador.cuerpo != null) {
                                enCancha++;
                            }
                        }
                    }
                    String cartel;
                    if (this.notificaciones.hayCartel()) {
                        cartel = "s\u00ed";
                    } else {
                        cartel = "no";
                    }
                    this.registroRendimiento.escribir(String.format(Locale.ROOT,
                            "%s \u00b7 cuadros %d de %d (uno cada %d) \u00b7 pasadas perdidas %d (por el trabajo %d, por la espera %d, otra %d) \u00b7 un cuadro lleva %.2f / %.2f / %.2f (la mitad, el 99 %%, el peor) \u00b7 antes de dibujar %.2f \u00b7 la vista %.2f (la peor %.2f) \u00b7 el juego %.2f \u00b7 la barra %.2f \u00b7 mostrar %.2f \u00b7 la peor espera %.1f \u00b7 adelanto %.1f \u00b7 ping %d \u00b7 limpiezas %d (%d ms) \u00b7 en cancha %d \u00b7 cambios de teclas %d \u00b7 cartel %s \u00b7 chat %d \u00b7 c\u00e1mara %d \u00b7 %dx%d \u00b7 capas: cancha %d/%d, chat %d/%d, barra %d/%d",
                            situacion, cuadrosSegundo, hz, ritmo, perdidasPorTrabajo + perdidasPorEspera + perdidasOtras,
                            perdidasPorTrabajo, perdidasPorEspera, perdidasOtras, mitad, casiPeor, peor,
                            peorAntesDeDibujar, this.nsVista / divisorNs, peorVista, nsJuego / divisorNs,
                            nsBarra / divisorNs, nsMostrar / divisorNs, peorEspera, partida.adelanto,
                            Math.round(partida.ping), limpiezas[0] - limpiezasAntes[0],
                            limpiezas[1] - limpiezasAntes[1], enCancha, cambiosTeclas, cartel, chat.cantidad(),
                            this.dibujante.camara, canvas.getWidth(), canvas.getHeight(),
                            this.dibujante.capaCanchaArmada, this.dibujante.capaCanchaPegada, this.capaChat.dibujadas,
                            this.capaChat.pegadas, this.capaBarra.dibujadas, this.capaBarra.pegadas));
                    limpiezasAntes = limpiezas;
                }
                peorEspera = 0.0;
                if (traza && pantalla == Pantalla.SALA && cantidadDuraciones > 0) {
                    int ultimaDuracion = cantidadDuraciones - 1;
                    System.out.printf(Locale.ROOT,
                            "[reparto] la mitad de los cuadros lleva hasta %.2f ms \u00b7 el 95 %%: %.2f \u00b7 el 99 %%: %.2f \u00b7 el peor: %.2f%n",
                            duraciones[cantidadDuraciones / 2],
                            duraciones[Math.min(ultimaDuracion, cantidadDuraciones * 95 / 100)],
                            duraciones[Math.min(ultimaDuracion, cantidadDuraciones * 99 / 100)],
                            duraciones[ultimaDuracion]);
                }
                if (traza && pantalla == Pantalla.SALA) {
                    System.out.println("[huecos] uno cada " + ritmo + " \u00b7 de 1 pasada: " + huecos[1]
                            + " \u00b7 de 2: " + huecos[2] + " \u00b7 de 3: " + huecos[3] + " \u00b7 de 4: " + huecos[4]
                            + " \u00b7 de m\u00e1s: " + huecos[5]);
                }
                if (traza && pantalla == Pantalla.SALA) {
                    double divisorNs = Math.max(1, cuadrosSegundo) * 1E06;
                    System.out.printf(Locale.ROOT,
                            "[piezas] fondo %.2f \u00b7 paredes %.2f \u00b7 nombres %.2f \u00b7 discos %.2f \u00b7 carteles y marcador %.2f \u00b7 medidor y ping %.2f \u00b7 chat %.2f \u00b7 men\u00fas %.2f%n",
                            this.dibujante.nsPiezas[0] / divisorNs, this.dibujante.nsPiezas[1] / divisorNs,
                            this.dibujante.nsPiezas[2] / divisorNs, this.dibujante.nsPiezas[3] / divisorNs,
                            this.dibujante.nsPiezas[4] / divisorNs, nsPiezasExtra[0] / divisorNs,
                            nsPiezasExtra[1] / divisorNs, nsPiezasExtra[2] / divisorNs);
                    Dibujante conCapas = this.dibujante;
                    int canchaArmada = conCapas.capaCanchaArmada;
                    int canchaPegada = conCapas.capaCanchaPegada;
                    LayerCache barra = this.capaBarra;
                    int barraDibujada = barra.dibujadas;
                    int barraPegada = barra.pegadas;
                    LayerCache capaDelChat = this.capaChat;
                    System.out.println("[capas] la cancha: armada " + canchaArmada + ", pegada " + canchaPegada
                            + " \u00b7 la barra: dibujada " + barraDibujada + ", pegada " + barraPegada
                            + " \u00b7 el chat: dibujado " + capaDelChat.dibujadas + ", pegado " + capaDelChat.pegadas);
                }
                // Per-second counters restart for the next second.
                Dibujante aLimpiar = this.dibujante;
                aLimpiar.capaCanchaPegada = 0;
                aLimpiar.capaCanchaArmada = 0;
                LayerCache barraALimpiar = this.capaBarra;
                LayerCache chatALimpiar = this.capaChat;
                chatALimpiar.pegadas = 0;
                chatALimpiar.dibujadas = 0;
                barraALimpiar.pegadas = 0;
                barraALimpiar.dibujadas = 0;
                Arrays.fill(aLimpiar.nsPiezas, 0L);
                Arrays.fill(nsPiezasExtra, 0L);
                Arrays.fill(huecos, 0);
                this.nsVista = 0L;
                nsMostrar = 0L;
                nsBarra = 0L;
                nsJuego = 0L;
                nsMarco = 0L;
                // El ritmo sube si se llega tarde dos segundos seguidos y baja tras tres con margen.
                int seguidos;
                // jugandoTodoElSegundo is set true at the start of each second and cleared by any
                // non-playing pass, so seguidos counts only whole seconds spent playing.
                if (jugandoTodoElSegundo) {
                    seguidos = segundosSeguidos + 1;
                } else {
                    seguidos = 0;
                }
                int holgados;
                int apretados;
                // Rhythm only changes after more than three straight seconds of play. A second is
                // tight when over 10 frames were played and more than 12 % were late; for example,
                // 7 late of 50 gives 700 > 600. Two tight seconds in a row raise the rhythm,
                // capped at 4. A second is relaxed when the rhythm is above 1 and at most 4 % of
                // frames lacked margin; three relaxed seconds lower it by one. Any other second
                // clears both counters.
                if (ritmoAutomatico && seguidos != 0) {
                    if (seguidos > 3) {
                        if (cuadrosJugando > 10 && cuadrosTarde * 100 > cuadrosJugando * 12) {
                            holgados = 0;
                            if ((apretados = segundosApretados + 1) >= 2) {
                                if (ritmo < 4) {
                                    ritmo++;
                                }
                                apretados = 0;
                            }
                        } else if (ritmo > 1 && cuadrosSinMargen * 100 <= cuadrosJugando * 4) {
                            apretados = 0;
                            if ((holgados = segundosHolgados + 1) >= 3) {
                                ritmo--;
                                holgados = 0;
                            }
                        } else {
                            holgados = 0;
                            apretados = 0;
                        }
                    } else {
                        holgados = 0;
                        apretados = 0;
                    }
                } else {
                    // Without automatic rhythm, or after any pass that was not play, the rhythm
                    // drops straight back to one frame per refresh.
                    ritmo = 1;
                    holgados = 0;
                    apretados = 0;
                }
                // Logged only when the rhythm changes; a rise also records how many frames were
                // late.
                if (this.registroRendimiento != null && ritmo != this.ritmoActual) {
                    String porque;
                    if (ritmo > this.ritmoActual) {
                        porque = " (no se llegaba: tarde " + cuadrosTarde + " de " + cuadrosJugando + ")";
                    } else {
                        porque = "";
                    }
                    this.registroRendimiento.escribir("---- el ritmo pas\u00f3 a un cuadro cada " + ritmo + porque);
                }
                this.ritmoActual = ritmo;
                Partida medida;
                if ((medida = partida) != null && medida.estado == Partida.Estado.ADENTRO) {
                    partida.estadisticas.anotarCuadros(cuadrosSegundo);
                }
                cuadrosUltimoSegundo = cuadrosSegundo;
                cuadrosSegundo = 0;
                jugandoTodoElSegundo = true;
                segundosSeguidos = seguidos;
                segundosApretados = apretados;
                segundosHolgados = holgados;
                cuadrosSinMargen = 0;
                cuadrosTarde = 0;
                cuadrosJugando = 0;
                inicioSegundo = ahora;
                cantidadDuraciones = 0;
                peorCuadro = 0.0;
                sumaCuadro = 0.0;
                peorAntesDeDibujar = 0.0;
                cambiosTeclas = 0;
                perdidasOtras = 0;
                perdidasPorEspera = 0;
                perdidasPorTrabajo = 0;
                peorVista = 0.0;
            }
            // Timed runs stop after segundos only when no script is driving them.
            if (segundos > 0 && guion == null && ahora - inicio > segundos * 1000000000L) {
                corriendo = false;
            }
            // Scripts are cut at 300 s and the exit code becomes 2.
            if (guion != null && ahora - inicio > 300000000000L) {
                System.out.println("[guion] \u2717 pasaron cinco minutos: se corta");
                fallo = true;
                corriendo = false;
            }
            long antesDeLaPausa = System.nanoTime();
            // Without vsync the next tick is 1e9 / hz ns ahead, which is 16,666,666 ns at 60 Hz.
            // Falling more than 50 ms behind resyncs to now instead of racing to catch up. When
            // more than 2 ms early, the loop sleeps all but about 1.5 ms and spins the rest; for
            // example, 10 ms early sleeps 8 ms.
            if (vsync) {
                Sincronia.esperarRefresco();
            } else {
                long falta;
                if ((falta = (proximoRefresco += 1000000000L / hz) - System.nanoTime()) < -50000000L) {
                    proximoRefresco = System.nanoTime();
                } else if (falta > 0L) {
                    if (falta > 2000000L) {
                        Thread.sleep((falta - 1500000L) / 1000000L);
                    }
                    while (System.nanoTime() < proximoRefresco) {
                        ImageSupport.spinWait();
                    }
                }
            }
            // These two values feed the lost-pass classification at the top of the next pass.
            msTrabajo = (antesDeLaPausa - ahora) / 1E06;
            msEspera = (System.nanoTime() - antesDeLaPausa) / 1E06;
            // Lost passes are only counted at rhythm 1, while playing, on drawn frames, after the
            // first 30 frames.
            if (jugando && ritmo == 1 && dibujar && cuadrosTotales > 30) {
                medirPerdidas = true;
            } else {
                medirPerdidas = false;
            }
            if (medirPerdidas) {
                peorEspera = Math.max(peorEspera, msEspera);
            }
            // Idle screens sleep 8 ms more per pass, and an animated view in the background sleeps
            // 6 ms.
            Pantalla enReposo;
            if ((enReposo = pantalla) != Pantalla.SALA
                    && (enReposo != Pantalla.ENTRENAMIENTO || !entrenamiento.enJuego()) && presentacion == null
                    && this.vistaAnimada == null) {
                Thread.sleep(8L);
            }
            if (this.vistaAnimada != null && this.enFondo) {
                Thread.sleep(6L);
            }
            anterior = ahora;
        }
        if (captura != null) {
            guardarCaptura(captura, tamanoInicial().width, tamanoInicial().height);
        }
        if (prueba) {
            double cuenta;
            // The divisor is kept at least 1 so short runs do not divide by zero.
            double media = sumaHuecos / (cuenta = Math.max(1, cuadrosTotales - 31));
            double desvio = Math.sqrt(Math.max(0.0, sumaCuadrados / cuenta - media * media));
            int propias = 0;
            for (ListaSalas.Entrada sala : listaSalas.salas) {
                if (sala.propia) {
                    propias++;
                }
            }
            String pantallaFinal = String.valueOf(pantalla);
            int cantidadSalas = listaSalas.salas.size();
            String avisoLista;
            if (listaSalas.aviso == null) {
                avisoLista = "";
            } else {
                avisoLista = " \u00b7 aviso: " + listaSalas.aviso;
            }
            System.out.println("[motor] pantalla: " + pantallaFinal + " \u00b7 en la lista: " + cantidadSalas
                    + " salas (" + propias + " de \u00d1andut\u00edHax)" + avisoLista);
            Partida ultimaPartida;
            if ((ultimaPartida = partida) != null) {
                System.out.println("[motor] " + ultimaPartida.resumen());
                String estadoFinal = String.valueOf(partida.estado);
                String motivo;
                if (partida.estado == Partida.Estado.AFUERA) {
                    motivo = " (" + partida.motivo + ")";
                } else {
                    motivo = "";
                }
                System.out.println("[motor] qued\u00f3: " + estadoFinal + motivo + " \u00b7 ping "
                        + Math.round(partida.ping) + " ms");
                System.out.println("[motor] igual que el host: " + partida.comprobacionesBien
                        + " comprobaciones bien, " + partida.comprobacionesMal + " mal");
            }
            System.out.printf(
                    "[motor] cuadros: %.1f por segundo \u00b7 cada %.2f ms \u00b7 desparejo %.1f %% \u00b7 el peor hueco %.1f ms \u00b7 dibujar lleva %.2f ms%n",
                    1000.0 / media, media, desvio * 100.0 / media, peorHueco, sumaDibujo / cuenta);
            System.out.println("[motor] cuadros dibujados: " + cuadrosTotales + " en "
                    + String.format(Locale.ROOT, "%.1f", (anterior - inicio) / 1E09) + " s");
            System.out.println("[motor] habr\u00eda sonado: " + String.join(" \u00b7 ", sonidos.sonados()));
        }
        Partida grabada;
        if ((grabada = partida) != null && grabada.grabando) {
            guardarGrabacion(partida, true);
        }
        Red redFinal;
        // Leaving the room is announced with nulls before shutdown.
        if (partida != null && (redFinal = red) != null) {
            redFinal.avisarSala((String) null, (String) null);
            red.avisarPartido(null, null);
        }
        Anfitrion anfitrionActual;
        if ((anfitrionActual = anfitrion) != null) {
            anfitrionActual.detener();
            anfitrion.esperar(4000L);
            anfitrion = null;
        }
        sonidos.cerrar();
        Partida aCerrar;
        if ((aCerrar = partida) != null) {
            aCerrar.cerrar();
        }
        frame.dispose();
        // Exits with 2 on failure, otherwise 0.
        ImageSupport.exit(fallo ? 2 : 0);
    }
}
