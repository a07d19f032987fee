package com.fenmenia.motor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * El teclado de la ventana: marca las teclas apretadas (por código y por nombre) y deja cada
 * pulsación y cada letra en la cola que atiende el bucle.
 */
class OyenteTeclado extends KeyAdapter {

	final Ventana window;

	OyenteTeclado(final Ventana window) {
		this.window = window;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		int code = event.getKeyCode();
		String name = Ventana.keyCodeName(code, event.getKeyLocation());
		boolean tracked = code >= 0 && code < window.keysDown.length;
		// A press of a key that is already down is the keyboard's repeat.
		boolean repeat = tracked && window.keysDown[code];
		if (tracked) window.keysDown[code] = true;
		// The loop reads the name of each code from this table, with the side of the key.
		if (code >= 0 && code < window.keyNames.length) window.keyNames[code] = name;
		window.activeKeys.add(name);
		window.eventosTeclado.add(new int[]{0, code, repeat ? 1 : 0});
	}

	@Override
	public void keyReleased(KeyEvent event) {
		int code = event.getKeyCode();
		if (code >= 0 && code < window.keysDown.length) window.keysDown[code] = false;
		window.activeKeys.remove(Ventana.keyCodeName(code, event.getKeyLocation()));
	}

	@Override
	public void keyTyped(KeyEvent event) {
		char ch = event.getKeyChar();
		// The ñ key may arrive without its letter on some layouts.
		if (Ventana.isEnyeKey(event) && ch != 'ñ' && ch != 'Ñ') ch = event.isShiftDown() ? 'Ñ' : 'ñ';
		// Enter, backspace and escape already came as presses.
		if (ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch)) return;
		window.eventosTeclado.add(new int[]{1, ch});
	}
}
