/*
 * Closing the window only clears window.running and does nothing else here.
 */
package com.fenmenia.motor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloser extends WindowAdapter {

	final Ventana window;

	WindowCloser(final Ventana window) {
		this.window = window;
	}

	@Override
	public void windowClosing(WindowEvent event) {
		window.running = false;
	}

}
