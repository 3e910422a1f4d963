/*
 * Form tab that inflates a layout with two text views, clears the id text and shows the inherited
 * form name as the tab key.
 */
package app.ui.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import app.forms.InspectionFormFragment;

import app.util.StringUtils;

public class UnknownFormTab extends InspectionFormFragment {
    View rootView = null;
    TextView idText;
    TextView keyText;

    private void initialize() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_unknown_form_tab, container, false);
        idText = (TextView) rootView.findViewById(R.id.text_tab_id);
        keyText = (TextView) rootView.findViewById(R.id.text_tab_key);

        idText.setText("");
        // When StringUtils.isEmpty reports formName empty, the tab shows "TabKey: nil"; otherwise
        // the name follows the "TabKey: " prefix.
        keyText.setText(StringUtils.isEmpty(formName) ? "TabKey: nil" : "TabKey: " + formName);

        initialize();
        return rootView;
    }
}
