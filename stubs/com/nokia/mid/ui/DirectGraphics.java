/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. The game only asks
 * for one per frame and calls none of its drawing methods, so none are here.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
