package com.fenmenia.motor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

/** Al perder el foco (alt-tab, click fuera…) olvida todas las teclas. */
class FocusLossHandler extends WindowAdapter {

	final Ventana window;

	FocusLossHandler(final Ventana window) {
		this.window = window;
	}

	@Override
	public void windowLostFocus(WindowEvent event) {
		Arrays.fill(window.keysDown, false);
		window.activeKeys.clear();
		// The mouse press is cleared too, so no button stays held after focus returns.
		window.renderer.mousePressed = false;
	}

}
