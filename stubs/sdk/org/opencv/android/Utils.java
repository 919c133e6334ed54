// Stand-in for OpenCV for Android's org.opencv.android.Utils (bitmap <-> Mat), which only the
// Android build of OpenCV has. Does the conversion with the served org.openpnp:opencv Mat:
// an ARGB_8888 bitmap becomes an 8-bit 4-channel RGBA Mat, as on Android, and a 1-, 3- (RGB) or
// 4-channel (RGBA) 8-bit Mat is written back into an ARGB_8888 bitmap of the same size.
package org.opencv.android;

import android.graphics.Bitmap;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.cols() != bmp.getWidth() || mat.rows() != bmp.getHeight()) {
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        }
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            rgba = mat;
        }
        int w = mat.cols(), h = mat.rows();
        byte[] bytes = new byte[w * h * 4];
        rgba.get(0, 0, bytes);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = ((bytes[i * 4 + 3] & 0xFF) << 24) | ((bytes[i * 4] & 0xFF) << 16)
                    | ((bytes[i * 4 + 1] & 0xFF) << 8) | (bytes[i * 4 + 2] & 0xFF);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
