// Stand-in for the Nokia UI API of the phone (com.nokia.mid.ui.DirectUtils): no registry serves it.
// It draws through MIDP 2.0 and, where MIDP has no call for it (reading pixels back, blending alpha),
// through the image and the java.awt.Graphics2D behind MicroEmulator's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private static final int[] ROTATIONS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90
    };

    /** A mutable image decoded from PNG bytes. */
    public static Image createImage(byte[] aData, int aOffset, int aLength) {
        Image decoded = Image.createImage(aData, aOffset, aLength);
        Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    /** The DirectGraphics that draws on aGraphics. */
    public static DirectGraphics getDirectGraphics(final Graphics aGraphics) {
        return new DirectGraphics() {

            public void drawImage(Image aImage, int aX, int aY, int aAnchor, int aManipulation) {
                // Nokia's flip flags are not recognised here: FLIP_HORIZONTAL (0x2000) gives
                // 0x2000 / 90 % 4 = 3, so the image is drawn with TRANS_ROT90 instead of being
                // mirrored as the Nokia API does.
                aGraphics.drawRegion(aImage, 0, 0, aImage.getWidth(), aImage.getHeight(),
                        ROTATIONS[aManipulation / 90 % 4], aX, aY, aAnchor == 0 ? Graphics.TOP | Graphics.LEFT : aAnchor);
            }

            public void fillPolygon(int[] aXPoints, int aXOffset, int[] aYPoints, int aYOffset, int aCount, int aArgbColor) {
                int[] xPoints = new int[aCount];
                int[] yPoints = new int[aCount];
                System.arraycopy(aXPoints, aXOffset, xPoints, 0, aCount);
                System.arraycopy(aYPoints, aYOffset, yPoints, 0, aCount);
                java.awt.Graphics2D graphics = awtGraphics(aGraphics);
                graphics.setColor(new java.awt.Color(aArgbColor, true));
                graphics.fillPolygon(xPoints, yPoints, aCount);
                aGraphics.setColor(aGraphics.getColor());
            }

            public void drawPixels(short[] aPixels, boolean aTransparency, int aOffset, int aScanLength, int aX, int aY,
                    int aWidth, int aHeight, int aManipulation, int aFormat) {
                // aManipulation is ignored in this stub, so the pixels are never rotated or
                // flipped, unlike the Nokia API, which applies it as drawImage does.
                int[] argb = new int[aWidth * aHeight];
                for (int y = 0; y < aHeight; y++) {
                    for (int x = 0; x < aWidth; x++) {
                        int pixel = aPixels[aOffset + y * aScanLength + x];
                        int alpha = aFormat == 4444 ? pixel >> 12 & 0xF : 0xF;
                        argb[y * aWidth + x] = alpha * 0x11 << 24 | (pixel >> 8 & 0xF) * 0x110000
                                | (pixel >> 4 & 0xF) * 0x1100 | (pixel & 0xF) * 0x11;
                    }
                }
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(aWidth, aHeight,
                        aTransparency ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, aWidth, aHeight, argb, 0, aWidth);
                awtGraphics(aGraphics).drawImage(image, aX, aY, null);
            }

            public void getPixels(short[] aPixels, int aOffset, int aScanLength, int aX, int aY, int aWidth, int aHeight,
                    int aFormat) {
                int[] argb = new int[aWidth * aHeight];
                ((Image) call(aGraphics, "getImage")).getRGB(argb, 0, aWidth, aX, aY, aWidth, aHeight);
                for (int y = 0; y < aHeight; y++) {
                    for (int x = 0; x < aWidth; x++) {
                        int pixel = argb[y * aWidth + x];
                        aPixels[aOffset + y * aScanLength + x] = (short) (pixel >> 12 & 0xF00 | pixel >> 8 & 0xF0
                                | pixel >> 4 & 0xF);
                    }
                }
            }

            public void setARGBColor(int aArgbColor) {
                aGraphics.setColor(aArgbColor & 0xFFFFFF);
                awtGraphics(aGraphics).setColor(new java.awt.Color(aArgbColor, true));
            }
        };
    }

    private static java.awt.Graphics2D awtGraphics(Graphics aGraphics) {
        return (java.awt.Graphics2D) call(aGraphics, "getGraphics");
    }

    // MicroEmulator's Graphics has public getImage() and getGraphics(); they are called by name so that
    // this class works whichever class loader loaded MicroEmulator's classes for the MIDlet.
    private static Object call(Object aTarget, String aMethod) {
        try {
            return aTarget.getClass().getMethod(aMethod).invoke(aTarget);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
