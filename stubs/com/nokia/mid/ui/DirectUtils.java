/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Only what the game calls
 * is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	/**
	 * Returns the Nokia drawing interface for a Graphics.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics() {
		};
	}
}
