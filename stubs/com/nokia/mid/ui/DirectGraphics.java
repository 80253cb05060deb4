// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawPixels turns
// ARGB4444 into ARGB8888 and draws it on the MIDP 2.0 Graphics as an RGB image, which clips.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics g;

    DirectGraphics(Graphics g) {
	this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			   int x, int y, int width, int height, int manipulation, int format) {
	int[] rgb = new int[width * height];
	for (int row = 0; row < height; row++) {
	    for (int col = 0; col < width; col++) {
		int p = pixels[offset + row * scanlength + col];
		// each 4-bit channel n becomes n*17 in 8 bits
		int argb = ((p & 0xf000) << 12 | (p & 0x0f00) << 8 | (p & 0x00f0) << 4 | p & 0x000f) * 17;
		if (!transparency)
		    argb |= 0xff000000;
		int dx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
		int dy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
		rgb[dy * width + dx] = argb;
	    }
	}
	g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
