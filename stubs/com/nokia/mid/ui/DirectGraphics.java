/*
 * Stand-in for Nokia's UI API interface com.nokia.mid.ui.DirectGraphics, which no registry
 * serves: only the ARGB polygon fill that the game calls.
 */
package com.nokia.mid.ui;

/**
 * Declares only fillPolygon; Nokia's interface also declares other drawing methods and constants.
 */
public interface DirectGraphics
{
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
