// Stand-in for OpenCV for Android's org.opencv.android.OpenCVLoader, which only the Android build
// of OpenCV has. It loads the native library of the served org.openpnp:opencv (Linux x86_64/ARMv8
// natives, same org.opencv API) through nu.pattern.OpenCV.loadLocally().
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    /** Loads the packaged native library; true once it is loaded. */
    public static synchronized boolean initLocal() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                loaded = false;
            }
        }
        return loaded;
    }
}
