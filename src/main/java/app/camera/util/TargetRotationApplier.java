/*
 * Hands rotation to the builder unless its configuration already holds that value, and when both
 * old and new values are set and their x.b_2.b results differ by 90 modulo 180, gives the builder
 * the stored size with width and height swapped.
 */
package app.camera.util;

import android.util.Size;

import w.s0_2;
import w.t1_2;

public final class TargetRotationApplier {
    public static void applyTargetRotation(t1_2.a_2<?, ?, ?> builder,
                                           int rotation) {
        s0_2 configuration = (s0_2)builder.d();
        int currentRotation = configuration.D(-1);
        if (currentRotation == -1 || currentRotation != rotation) {
            ((s0_2.a_2)builder).a(rotation);
        }

        // A -1 on either side, or an unchanged value, leaves the size as it is.
        if (currentRotation == -1 || rotation == -1 || currentRotation == rotation) {
            return;
        }

        if (Math.abs(x.b_2.b(rotation) - x.b_2.b(currentRotation)) % 180 == 90) {
            Size resolution = configuration.B(null);

            if (resolution != null) {
                ((s0_2.a_2)builder).b(new Size(resolution.getHeight(), resolution.getWidth()));
            }
        }
    }
}
