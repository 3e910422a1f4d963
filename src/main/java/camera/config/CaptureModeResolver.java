package camera.config;

import camera.core.OutputConfig;
import camera.info.CameraDetails;
import camera.quirks.CameraQuirkRegistry;
import camera.quirks.CaptureModeForcingQuirk;
import camera.quirks.CaptureModeOverrideQuirk;
import camera.quirks.DefaultCaptureModeQuirk;
import camera.quirks.DeviceQuirkRegistry;

/**
 * Resolves the capture mode based on quirks, output configuration,
 * and camera-specific logic.
 */
public class CaptureModeResolver {

    /**
     * Determines the appropriate capture mode for the given output configuration and camera info.
     *
     * @param outputConfig       the image output configuration
     * @param cameraId           the camera identifier used for quirk resolution
     * @param cameraInfoInternal camera info for fallback logic
     * @return resolved capture mode constant
     */
    public int resolve(
            OutputConfig outputConfig,
            String cameraId,
            CameraDetails cameraInfoInternal
    ) {
        // First check for a quirk that forces mode 1 for this output configuration
        CaptureModeForcingQuirk forcingQuirk = DeviceQuirkRegistry.get(CaptureModeForcingQuirk.class);
        // The forcing check has to stay ahead of the device override. Otherwise a device-supplied
        // mode would hide the forced mode 1 for this output configuration.
        if (forcingQuirk != null && forcingQuirk.appliesTo(outputConfig)) {
            return 1;
        }

        // Then check for a device quirk that supplies the capture mode
        CaptureModeOverrideQuirk captureModeQuirk = DeviceQuirkRegistry.get(CaptureModeOverrideQuirk.class);
        if (captureModeQuirk != null) {
            // A device-wide mode wins over any camera-specific default, whatever the camera.
            return captureModeQuirk.getCaptureMode();
        }

        // Finally, fall back to camera-specific default if available
        DefaultCaptureModeQuirk fallbackCaptureMode = CameraQuirkRegistry.get(cameraId, cameraInfoInternal).get(DefaultCaptureModeQuirk.class);
        // cameraId and cameraInfoInternal are used only here, once both device-wide quirks are
        // absent.
        if (fallbackCaptureMode != null) {
            return fallbackCaptureMode.getCaptureMode();
        }

        // Standard default
        return 3;
    }
}
