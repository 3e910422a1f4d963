package camera.config;

import android.annotation.SuppressLint;
import android.hardware.camera2.CaptureRequest;

import camera.options.RequestOptions;
import camera.quirks.DeviceQuirkRegistry;
import camera.quirks.ZslControlQuirk;

/**
 * Applies CONTROL_ENABLE_ZSL request option based on capture mode if quirk is present.
 */
public class ZslRequestApplier {

    /**
     * Applies the ZSL option to the given request builder for the specified capture mode.
     *
     * @param captureMode the capture mode
     * @param builder     the request options builder
     */
    @SuppressLint("NewApi")
    public void applyForMode(int captureMode, RequestOptions.Builder builder) {
        // Without ZslControlQuirk the request keeps whatever ZSL setting the builder already
        // holds.
        if (DeviceQuirkRegistry.get(ZslControlQuirk.class) == null) {
            return;
        }

        // Mode 0 turns ZSL on and mode 1 turns it off. Any other mode leaves the option unset.
        switch (captureMode) {
            case 0:
                builder.setOption(CaptureRequest.CONTROL_ENABLE_ZSL, true);
                break;
            case 1:
                builder.setOption(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                break;
            default:
                break;
        }
    }
}
