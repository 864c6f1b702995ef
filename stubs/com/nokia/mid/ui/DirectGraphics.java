package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * member the game calls.
 */
public interface DirectGraphics {

    /**
     * Sets the drawing colour from a 0xAARRGGBB value.
     */
    void setARGBColor(int argb);
}
