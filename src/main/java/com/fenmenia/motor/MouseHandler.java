/*
 * Turns AWT mouse events on the canvas into state on the Ventana's renderer, storing positions
 * relative to renderer.clickX and clickY. A left press followed by a release becomes one pointer
 * event that carries both positions and whether it was a double click. When the touch overlay is
 * enabled and accepts a left press, window.dragging is set, and drags and the next left release go
 * to TouchOverlay instead.
 */
package com.fenmenia.motor;

import java.awt.Canvas;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

class MouseHandler extends MouseAdapter {

	final Canvas canvas;
	final Ventana window;

	MouseHandler(final Ventana window, final Canvas canvas) {
		this.canvas = canvas;
		this.window = window;
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		// Positions are stored relative to the renderer's clickX/clickY offset.
		window.renderer.mouseX = event.getX() - window.renderer.clickX;
		window.renderer.mouseY = event.getY() - window.renderer.clickY;
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		// While the overlay owns the press, drags move its pointer 0 instead of the cursor.
		if (window.dragging)
			TouchOverlay.onPointerMove(0, event.getX(), event.getY());
		else
			mouseMoved(event);
	}

	@Override
	public void mouseExited(MouseEvent event) {
		// -1 marks the pointer as being outside the canvas.
		window.renderer.mouseX = -1;
		window.renderer.mouseY = -1;
	}

	@Override
	public void mousePressed(MouseEvent event) {
		if (TouchOverlay.tactilEnabled && event.getButton() == MouseEvent.BUTTON1
				&& TouchOverlay.onPointerDown(0, event.getX(), event.getY())) {
			window.dragging = true;
			return;
		}
		mouseMoved(event);
		if (event.getButton() == MouseEvent.BUTTON1) {
			// Keeps the press position so that the release can report both ends.
			window.renderer.hoverX = event.getX() - window.renderer.clickX;
			window.renderer.hoverY = event.getY() - window.renderer.clickY;
			window.renderer.mousePressed = true;
		}
		// Takes keyboard focus so that keys reach the canvas.
		canvas.requestFocusInWindow();
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		if (window.dragging) {
			// Other buttons released during an overlay drag are ignored.
			if (event.getButton() == MouseEvent.BUTTON1) {
				window.dragging = false;
				TouchOverlay.onPointerUp(0);
			}
			return;
		}
		mouseMoved(event);
		// Right button: only moves the pointer position, with no click event.
		if (event.getButton() == MouseEvent.BUTTON3) {
			window.renderer.setPointerPosition(event.getX() - window.renderer.clickX,
					event.getY() - window.renderer.clickY);
			return;
		}
		if (event.getButton() != MouseEvent.BUTTON1)
			return;
		window.renderer.mousePressed = false;
		// A click count of 2 or more is reported as a double click.
		window.renderer.setPointerEvent(event.getX() - window.renderer.clickX,
				event.getY() - window.renderer.clickY, event.getClickCount() >= 2, window.renderer.hoverX,
				window.renderer.hoverY);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent event) {
		window.renderer.addWheelDelta(event.getWheelRotation());
	}

}
