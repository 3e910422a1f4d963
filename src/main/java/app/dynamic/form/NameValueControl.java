package app.dynamic.form;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import app.util.StringUtils;

/**
 * A control drawn as its label and its text value on one row (two rows when it fills the width);
 * a tap on the row calls onTap. Once it holds a value it is display-only.
 */
public abstract class NameValueControl extends DynamicControl {

    public String value;
    View rootView;
    private TextView labelView;
    private TextView valueView;

    protected abstract void onTap();

    protected void refreshView() {
        applyBackground(rootView);
        labelView.setText(StringUtils.isEmpty(labelText) ? "" : labelText);
        valueView.setText(StringUtils.isEmpty(value) ? "" : value);
    }

    @Override
    public void onValueSet(String value) {
        this.value = value;
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView) {
        rootView = inflater.inflate(fullWidth ? R.layout.dynamic_cell_name_value_dual : R.layout.dynamic_cell_name_value, null);
        labelView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text1);
        valueView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text2);
        labelView.setTextColor(Color.BLACK);
        valueView.setTextColor(Color.BLACK);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
        refreshView();
        return rootView;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isDisplayOnly() {
        if (!isVisible())
            return true;
        return !StringUtils.isEmpty(value);
    }
}
