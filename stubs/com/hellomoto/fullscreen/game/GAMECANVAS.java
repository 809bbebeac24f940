// Stand-in for the phone-porting library's game canvas (com.hellomoto.fullscreen):
// a GameCanvas that hands the phone's key events to the game's KEYPRESSED / KEYRELEASED.
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {

	protected GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}
}
