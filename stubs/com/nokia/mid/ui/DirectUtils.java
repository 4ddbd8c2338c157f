/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DirectUtils, which no registry serves:
 * hands out a DirectGraphics that fills polygons on a MIDP Graphics, scanline by scanline, with
 * the alpha of the ARGB colour (an RGB image with alpha, drawn with drawImage: MicroEmulator copies
 * drawRGB's pixels without blending them).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Offers only getDirectGraphics; Nokia's class also has createImage methods.
 */
public final class DirectUtils
{
    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb)
            {
                if(n < 3)
                    return;
                int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
                for(int i = 0; i < n; i++)
                {
                    top = Math.min(top, ys[yOff + i]);
                    bottom = Math.max(bottom, ys[yOff + i]);
                }
                int[] cross = new int[n];
                for(int y = top; y < bottom; y++)
                {
                    // even-odd rule at the centre of the pixel row
                    int count = 0;
                    for(int i = 0, j = n - 1; i < n; j = i++)
                    {
                        int yi = ys[yOff + i], yj = ys[yOff + j];
                        if((yi <= y) != (yj <= y))
                            cross[count++] = xs[xOff + i] + (int)(((long)(xs[xOff + j] - xs[xOff + i]) * (2 * (y - yi) + 1)) / (2 * (yj - yi)));
                    }
                    java.util.Arrays.sort(cross, 0, count);
                    for(int k = 0; k + 1 < count; k += 2)
                    {
                        int w = cross[k + 1] - cross[k];
                        if(w <= 0)
                            continue;
                        int[] row = new int[w];
                        java.util.Arrays.fill(row, argb);
                        g.drawImage(Image.createRGBImage(row, w, 1, true), cross[k], y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        };
    }
}
