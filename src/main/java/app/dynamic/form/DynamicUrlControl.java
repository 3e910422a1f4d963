/*
 * Shows a read-only row with labelText beside a left icon and, when the row is tapped, opens the
 * control's url in another app. openUrl2 replaces tokens in the url when subFields is set and
 * looks for an activity that can view the result. If one is found, the intent starts through
 * getLauncher(); otherwise a dialog says no app can open it. Because the control always reports
 * itself as read-only, display-only and optional, a form never needs a value from it.
 */
package app.dynamic.form;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;

import app.util.StringUtils;

public class DynamicUrlControl extends DynamicControl {
    View rowView;
    public String displayText;//present to display to the user
    private  TextView valueView;//value 1
    /**
     * getKey returns this field.
     */
    private String value;//the value
    private ImageView leftIcon;


    private void refreshView() {
        applyBackground(rowView);

    }

    public void openUrl2() {
        // A null or empty url makes a tap do nothing.
        if (StringUtils.isEmpty(url)) return;

        String url2 = url;
        if (this.subFields) {
            url2 = replaceTokens(url2);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));

        // The fragment must have its view created.
        PackageManager packageManager = fragment.getView().getContext().getPackageManager();
        // resolveActivity returns null when no installed app can handle the view intent for this
        // uri.
        ComponentName componentName = intent.resolveActivity(packageManager);

        if (componentName != null) {
            getLauncher().startActivity(this,intent);
        }else {
            // The launcher must be a FragmentDynamicForm here, because it supplies the message
            // string.
            AlertDialogs.showOkDialog(((FragmentDynamicForm) getLauncher()).getString(R.string.open_url_no_app_for_url),
                    fragment.getView().getContext(), null);
        }
    }

    public void bindValue() {
        setDisplayText(labelText);
        refreshView();
    }

    public void setDisplayText(String text) {
        displayText  = text;
        if (StringUtils.isEmpty(displayText)) {
            displayText = "";
        }
        SpannableString styledText = new SpannableString(displayText);
        styledText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, displayText.length(), 0);

        // valueView is null until getView2 has found it.
        valueView.setText(styledText, TextView.BufferType.SPANNABLE);
    }

    @Override
    public String getKey() {
        return value;
    }

    @Override
    public int getViewType() {
        return DynamicControl.ControlType.DYNAMIC_URL_LINK_CONTROL.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView) {
        // A new row is inflated on each call, and the tap handler is attached to the whole row.
        rowView = inflater.inflate(R.layout.dynamic_cell_name_lefticon, null);
        valueView = (TextView) rowView.findViewById(R.id.dynamic_cell_name_value_text1);
        leftIcon = (ImageView) rowView.findViewById(R.id.dynamic_cell_name_left_icon_imageView);
        refreshView();

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl2();
            }
        });

        bindValue();
        return rowView;
    }

    @Override
    public boolean isReadOnly() {

        return true;
    }
    @Override
    public boolean isDisplayOnly() {
        return true;
    }

    @Override
    public boolean isOptional()
    {
        return true;
    }

}
