package com.pelsabex.autocheck.ui.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button that a second tap unchecks, so a segmented choice can be cleared.
 */
public class DeselectableRadioButton extends RadioButton {
    public DeselectableRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
