// Stand-in for the Woosim printer SDK's com.woosim.printer.WoosimImage (vendor jar "WoosimLib",
// served by no registry). printBitmap turns the given area of a bitmap into printer raster bytes:
// each pixel darker than mid-grey becomes a printed dot, packed 8 dots
// a byte, most significant bit first, sent as one ESC/POS "GS v 0" raster image command.
package com.woosim.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

public class WoosimImage {
    public static byte[] printBitmap(int x, int y, int width, int height, Bitmap bitmap) {
        if (bitmap == null) return new byte[0];
        int w = Math.max(0, Math.min(width, bitmap.getWidth() - x));
        int h = Math.max(0, Math.min(height, bitmap.getHeight() - y));
        int bytesPerRow = (w + 7) / 8;
        byte[] out = new byte[8 + bytesPerRow * h];
        out[0] = 0x1D; out[1] = 0x76; out[2] = 0x30; out[3] = 0x00;
        out[4] = (byte) (bytesPerRow & 0xFF); out[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        out[6] = (byte) (h & 0xFF); out[7] = (byte) ((h >> 8) & 0xFF);
        int[] row = new int[w];
        for (int r = 0; r < h; r++) {
            bitmap.getPixels(row, 0, w, x, y + r, w, 1);
            for (int c = 0; c < w; c++) {
                int p = row[c];
                int a = Color.alpha(p);
                int lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                // Transparent pixels count as paper (white).
                lum = (lum * a + 255 * (255 - a)) / 255;
                if (lum < 128) {
                    out[8 + r * bytesPerRow + c / 8] |= (byte) (0x80 >> (c % 8));
                }
            }
        }
        return out;
    }
}
