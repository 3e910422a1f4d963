package org.opencv.android;

/**
 * Stand-in for the OpenCV Android SDK's OpenCVLoader (not in the JVM OpenCV jar): loads the
 * native library bundled with org.openpnp:opencv for this machine.
 */
public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
