package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. MIDP graphics
 * have no alpha channel, so the alpha byte of a colour is dropped.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                graphics.setColor(argb & 0xFFFFFF);
            }
        };
    }

    /**
     * A new mutable image of the given size, filled with the colour.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
