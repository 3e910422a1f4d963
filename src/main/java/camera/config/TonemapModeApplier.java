package camera.config;

import android.hardware.camera2.CaptureRequest;

import camera.core.CaptureSetup;
import camera.options.RequestOptions;
import camera.quirks.DeviceQuirkRegistry;
import camera.quirks.TonemapQuirk;

/**
 * Applies TONEMAP_MODE preference from quirks to the request options.
 */
public class TonemapModeApplier {

    /**
     * Adds TONEMAP_MODE setting to the capture setup builder if quirk is present.
     *
     * @param builder the builder to which TONEMAP_MODE is applied
     */
    public static void applyTo(CaptureSetup.Builder builder) {
        TonemapQuirk quirk = DeviceQuirkRegistry.get(TonemapQuirk.class);

        if (quirk == null) {
            return; // No quirk present, skip application
        }

        // A fresh builder holds only TONEMAP_MODE, so addOptions receives just that one key and
        // nothing else from earlier options.
        RequestOptions.Builder optionsBuilder = new RequestOptions.Builder();

        optionsBuilder.setOption(
                CaptureRequest.TONEMAP_MODE,
                CaptureRequest.TONEMAP_MODE_HIGH_QUALITY
        );

        builder.addOptions(optionsBuilder.build());
    }
}
