/*
 * Text control for a VIN: on an isOptional check, an empty value or one of exactly 17 characters
 * passes, and any other length returns the user's answer to a prompt; for example, 18 characters
 * asks the "more than 17" question.
 */
package app.dynamic.form;

import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.util.StringUtils;

public class DynamicVinControl extends DynamicTextControl {

    @Override
    public boolean isOptional() {
        if (!StringUtils.isEmpty(value)) {
            if (value.length() > 17 ) {
                return AlertDialogs.askYesNo("VIN has more than 17 characters specified. Continue with save?", fragment.getView().getContext());
            } else {
                if (value.length() < 17) {
                    return AlertDialogs.askYesNo("VIN has less than 17 characters specified. Continue with save?", fragment.getView().getContext());
                }
            }
        }
        return true;
    }

}
