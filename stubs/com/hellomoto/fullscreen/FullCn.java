/*
 * Stand-in for a handset maker's full-screen canvas shim, which can't be had here: a plain MIDP
 * Canvas that hands its key events on to the game's upper-case handlers.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	protected final void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		KEYREPEATED(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYREPEATED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);
}
