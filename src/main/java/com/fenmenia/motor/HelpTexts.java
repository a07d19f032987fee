/*
 * Builds a fixed table, once at class initialization, that maps each control label to three help
 * texts: a description, a keyboard shortcut and the reason the control can't be used. The static
 * block fills the map through register. After that, lookup and keys only read it. Any slot in an
 * entry may be null. Callers must read the array by position: 0 is the description, 1 the shortcut
 * and 2 the disabled reason.
 */
package com.fenmenia.motor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Textos de ayuda por etiqueta de botón o control: descripción, atajo de
 * teclado y motivo por el que no está disponible.
 */
final class HelpTexts {

	/**
	 * Keys are matched as exact, case-sensitive strings. "Pick" and "Pick!" are separate entries,
	 * and so are "Pause (P)" and "Resume (P)". Each holds its own three-slot array. The map is
	 * written only inside the static initializer.
	 */
	private static final Map<String, String[]> tooltips = new HashMap<>();

	// motivo común de los controles que no se pueden usar con un partido en curso
	private static final String busyMessage = "Con un partido en curso no se puede: primero Stop game.";

	// motivo común de los controles reservados a los admins
	private static final String adminMessage = "Eso lo hace un admin de la sala.";

	static {
		// A null shortcut means the control has no key to show. A null third slot means no reason
		// text is registered for it being unavailable.
		register("Refresh", "Vuelve a pedir la lista de salas.", null, "Ya se está pidiendo la lista…");
		register("Join Room", "Entra a la sala elegida. También con dos toques sobre la sala.", null, "Primero elegí una sala de la lista.");
		register("Create Room", "Abre tu propia sala: la hospeda esta computadora.", null, null);
		register("Join by link", "Entrá a una sala pegando su link de HaxBall (el que te pasan por Discord o WhatsApp).", null, null);
		register("Join", "Entra a la sala del link.", "Enter", "Primero pegá o escribí el link.");
		register("Settings", "Sonido, video, teclas y demás ajustes.", null, null);
		register("Change Nick", "Cambia el nombre con el que entrás a las salas.", null, null);
		register("Show locked", "Muestra también las salas con contraseña.", null, null);
		register("Show full", "Muestra también las salas llenas.", null, null);
		register("Show empty", "Muestra también las salas vacías.", null, null);
		register("Sound", "Apaga o prende el sonido. La barrita de abajo es el volumen.", null, null);
		register("Menu", "El menú de la sala: los equipos, la cancha y salir.", "Esc", "Sin partido el menú ya está a la vista.");
		register("Cog", "Ajustes: sonido, video y teclas.", null, null);
		register("Rec", "Graba una repetición del partido (.hbr2), o la corta. Queda en Descargas.", null, null);
		register("Link", "La dirección de la sala, para invitar gente.", null, null);
		register("Leave", "Salir de la sala y volver a la lista.", null, null);
		register("Auto", "Reparte a los que miran entre los dos equipos.", null, null);
		register("Rand", "Pasa a jugar a uno o dos de los que miran, al azar.", null, null);
		register("Lock", "Traba los equipos: nadie se cambia solo, los mueve un admin.", null, null);
		register("Unlock", "Destraba los equipos: cada uno puede elegir su lado.", null, null);
		// The three reset entries share busyMessage. Changing that one constant changes the reason
		// shown for all of them.
		register("Reset", "Manda a todos a mirar.", null, busyMessage);
		register("ResetRed", "Manda a todo el equipo rojo a mirar.", null, busyMessage);
		register("ResetBlue", "Manda a todo el equipo azul a mirar.", null, busyMessage);
		// Red, Blue and Spectators repeat the same literal reason. Editing one of them leaves the
		// other two unchanged.
		register("Red", "Pasarte al equipo rojo.", null, "Los equipos están trabados, o hay un partido en curso: te mueve un admin.");
		register("Blue", "Pasarte al equipo azul.", null, "Los equipos están trabados, o hay un partido en curso: te mueve un admin.");
		register("Spectators", "Pasarte a mirar.", null, "Los equipos están trabados, o hay un partido en curso: te mueve un admin.");
		register("Time limit", "Cuántos minutos dura el partido (0: sin límite).", null, "Lo cambia un admin, y solo con el partido parado.");
		register("Score limit", "A cuántos goles se gana (0: sin límite).", null, "Lo cambia un admin, y solo con el partido parado.");
		register("Pick", "Elegir la cancha.", null, "Con un partido en curso no se puede cambiar la cancha: primero Stop game.");
		register("Start game", "Arranca el partido.", null, null);
		register("Stop game", "Corta el partido.", null, null);
		register("Pause (P)", "Frena el partido.", "P", null);
		register("Resume (P)", "Sigue el partido.", "P", null);
		register("Pick!", "Pone la cancha elegida. También con dos toques sobre ella.", null, "Primero elegí una cancha de la lista.");
		register("Delete", "Borra la cancha elegida de tu lista.", null, "Solo se borran las canchas que cargaste vos.");
		register("Load", "Carga una cancha de un archivo (.hbs).", null, null);
		register("Export", "Guarda la cancha elegida en un archivo.", null, "Elegí una cancha propia: las de HaxBall no se exportan.");
		// Give Admin, Remove Admin and Kick share adminMessage. Ban registers no reason.
		register("Give Admin", "Le da permisos de admin a este jugador.", null, adminMessage);
		register("Remove Admin", "Le saca los permisos de admin.", null, adminMessage);
		register("Kick", "Echarlo de la sala: antes te pregunta el motivo.", null, adminMessage);
		register("Ban", "Con esto en Yes, además no puede volver a entrar.", null, null);
		register("Show in room list", "Si tu sala sale en la lista de todos, o se entra solo con el link.", null, null);
		register("Max players", "Cuánta gente entra en la sala.", null, null);
		// Create and Ok have a null description and only a disabled reason. A caller that looks
		// them up gets an array whose slot 0 is null.
		register("Create", null, null, "Falta completar lo de arriba.");
		register("Ok", null, null, "Falta escribir algo arriba.");
		register("Open page", "Abre la página de HaxBall en tu navegador.", null, null);
		register("Paste", "Pega lo que copiaste.", "Ctrl+V", null);
		register("Try the check again", "Vuelve a mostrar la casilla acá adentro.", null, null);
		register("By hand", "A mano: sacás el permiso en tu navegador y lo pegás acá.", null, null);
		register("Copy to clipboard", "Copia la dirección, para pegarla donde quieras.", null, null);
		// las casillas de la barra llevan el prefijo barra: para no chocar
		// con las etiquetas de los botones
		register("barra:Grabar", null, null, "Se puede grabar adentro de una sala.");
		// Lookups for these entries must include the prefix. lookup("Kick") returns the admin kick
		// text from above, while lookup("barra:Kick") returns the panel text.
		register("barra:Pantalla completa", "Pone la ventana a pantalla completa, o la saca.", "F11", null);
		register("barra:Kick", "Abre tu panel de Kick en el navegador.", null, null);
		register("barra:Twitch", "Abre tu panel de Twitch en el navegador.", null, null);
		register("barra:Tienda", "Tus monedas y lo que tenés puesto: camiseta, cartel, sonido y animaciones.", null, null);
		register("barra:Configuración", "Rendimiento, pantalla, tu cuenta y las salas.", "F1", null);
		register("barra:Iniciar sesión", "Entrar con tu cuenta de ÑandutíHax: en las salas entrás sin escribir la clave.", null, null);
		register("barra:Cerrar sesión", "Cierra tu sesión y vuelve a la pantalla de inicio. Si estás en una sala, salís de ella. Pide dos toques.", null, null);
		register("barra:Cerrar la aplicación", "Vuelve al inicio, la pantalla de «Tocá cualquier botón» (si estás en una sala, salís de ella). El programa se cierra desde ahí. Pide dos toques.", null, null);
	}

	/**
	 * The private constructor keeps the class to static use only.
	 */
	private HelpTexts() {
	}

	// cada entrada es {descripción, atajo, motivo}; cualquiera puede ser null
	private static void register(String key, String tooltip, String shortcut, String disabledReason) {
		// Each call stores a new array. Registering the same key again replaces the earlier entry
		// without any warning.
		tooltips.put(key, new String[]{tooltip, shortcut, disabledReason});
	}

	/**
	 * @return {descripción, atajo, motivo} de la etiqueta, o null si no hay
	 *         texto registrado.
	 */
	static String[] lookup(String label) {
		// A null label returns null straight away instead of asking the map.
		if (label == null) {
			return null;
		}
		// Returns the stored array itself, not a copy. Every later lookup of that label sees any
		// change a caller writes into it, so callers should treat it as read-only. An unregistered
		// label gives null.
		return tooltips.get(label);
	}

	/**
	 * Etiquetas con texto de ayuda registrado.
	 */
	static Set<String> keys() {
		// This is the map's own key view, not a copy. Its iteration order follows HashMap hashing,
		// not the order the entries were registered in.
		return tooltips.keySet();
	}
}
