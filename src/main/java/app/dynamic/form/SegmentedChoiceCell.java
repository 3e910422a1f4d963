/*
 * Shows a label and a row of deselectable radio buttons in a SegmentedGroup, one button per
 * option. The chosen option's value string is the control's value. Options are loaded once from
 * the first source that is set: a lookup category, then an SQL query, then the fixed values list.
 * The buttons are recreated from options and selectedValue every time. Each button's id is its
 * option index plus 1000, and a click maps the id back to an index to update selectedValue.
 * getView2 inflates the views, loads the options, refreshes and lays out; onValueSet only
 * refreshes once segmentedGroup exists.
 */
package app.dynamic.form;

import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.pelsabex.autocheck.ui.segmented.DeselectableRadioButton;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import dialogs.LookupOption;
import database.AutoCheckDatabase;
import session.AppSession;

import java.util.ArrayList;
import java.util.List;

public class SegmentedChoiceCell extends DynamicControl {

    private String key;
    public String selectedValue;

    View rootView;
    private TextView titleView;
    private SegmentedGroup segmentedGroup;
    private List<DeselectableRadioButton> optionButtons;
    final List<LookupOption> options = new ArrayList<>();
    public String displayText;

    /**
     * rebuildOptions always passes "" for empty text, so such options show as "unknown". Any
     * exception raised by a click is swallowed. The button is also added to optionButtons, which
     * rebuildOptions must have created first.
     */
    private void addOptionButton(LayoutInflater inflater, SegmentedGroup segmentedGroup, final String buttonText, int id, boolean isSelected) {
        DeselectableRadioButton btn = (DeselectableRadioButton)inflater.inflate(R.layout.deselect_radio_button_item, null);
        btn.setText((StringUtils.isEmpty(buttonText) ? "unknown" : buttonText));
        btn.setId(id);
        btn.setChecked(isSelected);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    RadioButton rb = (RadioButton) v;
                    // Button ids are the option index offset by 1000
                    int id = rb.getId() - 1000;

                    onOptionSelected(id);
                } catch (Exception ex) {}
            }
        });
        segmentedGroup.addView(btn);
        optionButtons.add(btn);
    }

    /**
     * Scans options in order and returns the first index whose value equals the given string. For
     * example, with values "A","B", asking for "B" gives 1. An empty value, no options, or no
     * match gives -1.
     */
    private int indexOfValue(String value)
    {
        if (StringUtils.isEmpty(value))
            return -1;

        if (options == null || options.size() == 0)
            return -1;

        int i = 0;
        for (LookupOption ctrl : options) {
            if (value.equals(ctrl.getValue()))
                return i;
            i++;
        }

        return -1;
    }

    /**
     * The early return makes later calls no-ops, so getView2 and refreshView can both call this
     * without adding duplicate options.
     */
    private void loadOptions() {
        try {
            if (options.size() > 0)
                return;

            if (lookupCategory != null && lookupCategory.length() > 0) {
                for (Lookup lookup : Lookup.getLookupsForCategory(lookupCategory)) {
                    String id;
                    // The displayed text is always the lookup's value. The stored value is chosen
                    // by the flags: useLookupValue wins over useLookupValue2, and with neither set
                    // the numeric lookup ID is used as a string.
                    if (useLookupValue)
                        id = lookup.getLookupValue();
                    else if (useLookupValue2)
                        id = lookup.getLookupValue2();
                    else
                        id = String.valueOf(lookup.getLookupID().intValue());
                    LookupOption option = new LookupOption(lookup.getLookupValue(), id);
                    options.add(option);
                }
            } else if (sqlQuery != null && sqlQuery.length() > 0) {
                // Only the @InspectionGUID placeholder is replaced, with the session's inspection
                // id in single quotes.
                String testSql = sqlQuery
                        .replace("@InspectionGUID", String.format("'%s'", AppSession.getInstance().inspectionId.toString()))
                ;

                Cursor cursor = null;
                try {
                    cursor = AutoCheckDatabase.rawQuery(testSql);

                    while(cursor.moveToNext()) {
                        // Column 1 is the shown text and column 0 the stored value, matching the
                        // (text, value) order used for lookups above.
                        LookupOption opt = new LookupOption(cursor.getString(1), cursor.getString(0));
                        options.add(opt);
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }

            } else {
                // Each fixed value is both the text and the stored value. Only AppException is
                // caught below; other exceptions propagate.
                for (String value : values) {
                    LookupOption option = new LookupOption(value, value);
                    options.add(option);
                }

            }
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
    }

    private void onOptionSelected(int id)
    {
        // Both read-only checks return before the buttons are rebuilt, so nothing on screen
        // changes.
        if (AppSession.getInstance().readOnly)
            return;
        if (readOnly)
            return;

        int oldId = indexOfValue(selectedValue);
        // A change is made when a valid option other than the current one is tapped, or always
        // when nullable. On a nullable control, tapping the selected option unchecks every button
        // and sets the value to null. On a non-nullable control, tapping selected index 1 again
        // skips this block, and the rebuild below shows index 1 checked again.
        if ((id >= 0 && oldId != id) || nullable) {
            String newValue = null;
            if (oldId >= 0 && oldId == id) {
                for (int i = 0; i < optionButtons.size(); i++) {
                    optionButtons.get(i).setChecked(false);
                }
            } else {
                for (int i = 0; i < optionButtons.size(); i++) {
                    optionButtons.get(i).setChecked((i == id));
                }
                // An id outside the options leaves newValue null, so the selection is cleared.
                if (id >= 0 && options.size() > id)
                    newValue = options.get(id).getValue();
            }
            selectedValue = newValue;

            notifyValueChanged();
        }

        // These run even when the selection did not change, so the buttons always match
        // selectedValue again.
        rebuildOptions();
        segmentedGroup.updateBackground();

        applyBackground(rootView);

        onSelectionChanged();
    }

    private void onSelectionChanged() {
    }
    /**
     * A fresh list replaces the old button references, because addOptionButton appends to
     * optionButtons. The button matching selectedValue is checked; with no match, -1 checks none.
     */
    private void rebuildOptions() {
        segmentedGroup.removeAllViews();

        optionButtons = new ArrayList<>(); // Clear any existing options

        int checkedOption = indexOfValue(selectedValue);

        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        int i = 0;
        for (LookupOption opt : options) {
            String text = (StringUtils.isEmpty(opt.getText()) ? "" : opt.getText());
            addOptionButton(inflater, segmentedGroup, text, i + 1000, checkedOption == i);
            i++;
        }

        segmentedGroup.updateBackground();
    }

    /**
     * Options must be loaded before the buttons are rebuilt from them.
     */
    private void refreshView()
    {
        applyBackground(rootView);
        loadOptions();
        rebuildOptions();
    }

    /**
     * An empty value keeps the current selection unless defaultToFirstOption is set, in which case the
     * first option's value is chosen. Options are only filled by loadOptions, so before that this
     * gives null.
     */
    @Override
    public void onValueSet(String value) {
        if (StringUtils.isEmpty(value)) {
            if (defaultToFirstOption) {
                selectedValue = (options == null || options.size() < 1 ? null : options.get(0).getValue());
            }

        } else {
            selectedValue = value;
        }

        if (segmentedGroup != null)
            refreshView();


    }

    /**
     * With fullWidth, both views take the full width. Otherwise the weights are crossed:
     * columnWidth 30 gives the title weight 70 and the group weight 30. Without columnWidth, both
     * get 50.
     */
    public void applyLayoutParams(LayoutInflater inflater)
    {
        // The label is set before the layout parameters. The buttons are recreated at the end,
        // after the group's parameters have changed.
        setDisplayText(labelText);

        if (fullWidth) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );

            titleView.setLayoutParams(layoutParams);
            segmentedGroup.setLayoutParams(layoutParams);

            titleView.setGravity(Gravity.START);
            segmentedGroup.setGravity(Gravity.START);
        } else {
            int titleWidthPercent = 50;
            if (columnWidth != null) {
                titleWidthPercent = columnWidth;
            }
            int spinnerWidthPercent = 100 - titleWidthPercent;

            LinearLayout.LayoutParams titleLayoutParams, spinnerLayoutParams;

            titleLayoutParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, spinnerWidthPercent * 1f
            );
            spinnerLayoutParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, titleWidthPercent * 1f
            );

            titleView.setLayoutParams(titleLayoutParams);
            segmentedGroup.setLayoutParams(spinnerLayoutParams);

            titleView.setGravity(Gravity.START);
            segmentedGroup.setGravity(Gravity.END);
        }
        rebuildOptions();
    }

    public void setDisplayText(String labelText)
    {
        this.displayText = labelText;
        if (StringUtils.isEmpty(displayText))
            displayText = "";

        SpannableString spanString = new SpannableString(this.displayText);
        spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.displayText.length(), 0);
        titleView.setText(spanString, TextView.BufferType.SPANNABLE);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_SEGMENTED_CONTROL.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View reuseview)
    {
        // The layout is chosen by the same fullWidth flag that picks the branch in
        // applyLayoutParams.
        int layoutId;
        if (fullWidth)
            layoutId = R.layout.dynamic_cell_name_segmented_dual;
        else
            layoutId = R.layout.dynamic_cell_name_segmented;

        rootView = inflater.inflate(layoutId, null);

        titleView = (TextView)rootView.findViewById(R.id.dynamic_cell_name_segmented_text1);
        segmentedGroup = (SegmentedGroup)rootView.findViewById(R.id.dynamic_cell_name_segmented_segmentedgroup);

        // refreshView calls loadOptions again, which then returns at once. applyLayoutParams
        // rebuilds the buttons one more time.
        loadOptions();

        refreshView();
        applyLayoutParams(inflater);

        return rootView;
    }

    @Override // DynamicControl
    public String getValue()
    {
        return this.selectedValue;
    }

    @Override // DynamicControl
    public boolean isDisplayOnly()
    {
        // A hidden cell is always display-only. A visible cell is display-only only when an option
        // value is selected.
        if (!this.isVisible())
            return true;

        return !(this.selectedValue == null || this.selectedValue.length() == 0);
    }

}
