/*
 * Turns a text control into a barcode field: instead of opening a free-text popup, it launches a
 * camera scanner activity through the control's launcher. A system setting picks which of two
 * scanner activities to use, and the control is marked as waiting for a scan.
 */
package app.dynamic.form;

import android.content.Intent;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.ui.helpers.NRMSimpleBarcodeScanner.NRMSimpleCameraScannerActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.ScanBarcodeActivity;
import session.AppSession;

public class BarcodeControl extends DynamicTextControl {

    @Override
    public void openFreeTextPopup() {
        // When scanning is disabled for the session, or the control is read-only, nothing opens at
        // all, because the base popup is not called either.
        if (!AppSession.getInstance().scannerDisabled && !readOnly) {
            // If the setting is absent, this defaults to false, so the newer camera scanner is
            // used.
            boolean useOldScanner = SystemSettingsStore.getBooleanSetting("TEMPUseOldBarcodeScanner", false);
            Intent barcodeIntent = null;
            if (useOldScanner)
            {
                barcodeIntent = new Intent(AutoCheck.getAppContext(), ScanBarcodeActivity.class);
            }
            else
            {
                barcodeIntent = new Intent(AutoCheck.getAppContext(), NRMSimpleCameraScannerActivity.class);
            }

            // The flag is set before the launch, so it is already true when the scanner activity
            // starts.
            awaitingScan = true;
            getLauncher().startActivity(this, barcodeIntent);
        }
    }
}
