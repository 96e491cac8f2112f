// Stand-in for the Nokia UI API of the phone (com.nokia.mid.ui.DirectGraphics): no registry serves it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Drawing beyond MIDP's Graphics: rotated images, blended polygons and 16-bit pixels. */
public interface DirectGraphics {

    /** Draws the image turned aManipulation (0, 90, 180 or 270) degrees counter-clockwise. */
    void drawImage(Image aImage, int aX, int aY, int aAnchor, int aManipulation);

    void fillPolygon(int[] aXPoints, int aXOffset, int[] aYPoints, int aYOffset, int aCount, int aArgbColor);

    /** Draws pixels of format 444 (4-bit R, G, B) or 4444 (4-bit A, R, G, B), blending the alpha when aTransparency is set. */
    void drawPixels(short[] aPixels, boolean aTransparency, int aOffset, int aScanLength, int aX, int aY,
            int aWidth, int aHeight, int aManipulation, int aFormat);

    /** Reads back, in format 444, what was drawn on the Graphics' target. */
    void getPixels(short[] aPixels, int aOffset, int aScanLength, int aX, int aY, int aWidth, int aHeight, int aFormat);

    /** The colour, with its alpha, of the Graphics calls that follow. */
    void setARGBColor(int aArgbColor);
}
