package camera.config;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import camera.core.QuirkSet;
import camera.options.RequestOptions;
import camera.quirks.AeFpsRangeQuirk;

/**
 * Applies AE target-FPS preferences from Quirks by extracting target FPS range.
 */
public class FpsRangeApplier {

    /**
     * Null when no AeFpsRangeQuirk is registered. It is read once here, so later calls to applyTo
     * always reuse this value.
     */
    private final Range<Integer> fpsRange;

    public FpsRangeApplier(QuirkSet characteristics) {
        AeFpsRangeQuirk fpsQuirk = characteristics.get(AeFpsRangeQuirk.class);
        this.fpsRange = fpsQuirk == null ? null : fpsQuirk.getTargetFpsRange();
    }

    /**
     * Applies the target FPS range if available.
     *
     * @param optionsBuilder builder to which AE target-FPS options are applied
     */
    public void applyTo(RequestOptions.Builder optionsBuilder) {
        // With no range, the builder is left untouched rather than given a null option.
        if (fpsRange != null) {
            optionsBuilder.setOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        }
    }
}
