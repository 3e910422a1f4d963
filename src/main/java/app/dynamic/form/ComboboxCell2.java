/*
 * Shows a dynamic-form cell whose value is a comma-separated list of integer IDs chosen in a
 * separate multiselect activity. getView2 inflates the row and shows either the looked-up names of
 * the selection (full width) or a count. A click runs openSelector, which launches MultiselectList
 * with the lookup category and the current selection. onActivityResult takes the returned ID list,
 * rebuilds selectedIds from it through getValue, notifies the listener and redraws. selectedIds
 * (set by onValueSet) and selectedItems hold the same selection as a string and as a list;
 * updateSelectionText rebuilds the list from the string.
 */
package app.dynamic.form;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.MultiselectList;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import database.AutoCheckDatabase;
import dialogs.LookupOption;
import session.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * A combobox. Allows the user to view a popup with a list of values to select from.
 */
public class ComboboxCell2 extends DynamicControl {
    private String key;
    View cellView;
    private TextView labelView;
    private TextView selectionView;
    /**
     * Label text shown in labelView; setDisplayValue turns null into "".
     */
    public String displayValue;
    /**
     * Selection as stored, e.g. "4, 9"; updateSelectionText parses it into selectedItems.
     */
    public String selectedIds;

    /**
     * Cache filled by loadOptions on first use and never cleared.
     */
    final List<LookupOption> options = new ArrayList<LookupOption>();
    /**
     * Parsed selection IDs; sent to the selector and replaced by the list it returns.
     */
    ArrayList<Integer> selectedItems = new ArrayList<Integer>();

    /**
     * Fills options once, from the first source that is set: the lookup category (label is the
     * lookup value, value is the lookup ID as text), else the SQL query, else the static values.
     * The early return on a non-empty list means later changes to these sources are not picked up.
     * An AppException is reported through ErrorNotifier instead of propagating.
     */
    private void loadOptions() {
        try {
            if (options.size() > 0) return;

            if (lookupCategory != null && lookupCategory.length() > 0) {
                List<Lookup> lookups = Lookup.getLookupsForCategory(lookupCategory);
                for (Lookup lookup : lookups) {
                    options.add(new LookupOption(lookup.getLookupValue(), String.valueOf(lookup.getLookupID().intValue())));
                }
            } else if (sqlQuery != null && sqlQuery.length() > 0) {
                // The @InspectionGUID placeholder becomes the current inspection ID in single
                // quotes, so "... = @InspectionGUID" runs as "... = '<id>'".
                String query = sqlQuery.replace("@InspectionGUID", String.format("'%s'", AppSession.getInstance().inspectionId.toString()));
                Cursor cursor = null;
                try {
                    cursor = AutoCheckDatabase.rawQuery(query);
                    while (cursor.moveToNext()) {
                        // Column 0 is the option value and column 1 its label.
                        options.add(new LookupOption(cursor.getString(1), cursor.getString(0)));
                    }
                } finally {
                    // Closing in finally releases the cursor even if reading a row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // With no category or query, each static value serves as both label and value.
                for (String item : values) {
                    options.add(new LookupOption(item, item));
                }
            }
        } catch (AppException ex){
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Full width lists the lookup name of each ID joined by ", "; otherwise it shows a count, e.g.
     * "4,9" gives "2 selected". A null or empty selectedIds clears the text but leaves
     * selectedItems unchanged.
     */
    private void updateSelectionText() {
        applyBackground(cellView);
        loadOptions();
        if (selectedIds != null && selectedIds.length() > 0) {
            selectedItems.clear();
            String[] split = selectedIds.split(",");
            for (String s : split) {
                // Entries are trimmed, so "4, 9" parses as 4 and 9; an entry that is not an
                // integer makes parseInt throw.
                int i = Integer.parseInt(s.trim());
                selectedItems.add(i);
            }
            if (fullWidth) {
                StringBuilder sb = new StringBuilder();
                for (Integer integer : selectedItems) {
                    if (sb.length() > 0) sb.append(", ");
                    // Names come from Lookup.getValue by ID, not from options.
                    sb.append(Lookup.getValue(integer));
                }
                selectionView.setText(sb.toString());
            } else {
                selectionView.setText(String.format("%d selected", selectedItems.size()));
            }
        } else {
            selectionView.setText("");
        }

    }

    @Override
    public void onValueSet(String value) {
        this.selectedIds = value;
    }

    /**
     * Returns without action in a read-only session. Passing this control to the fragment's
     * startActivity routes the result back to onActivityResult. Any exception is reported, not
     * thrown.
     */
    public void openSelector() {
        try {
            if (AppSession.getInstance().readOnly){
                return;
            }
            Intent intent = new Intent(fragment.getView().getContext(), MultiselectList.class);
            intent.putExtra("LookupCategory", lookupCategory);
            intent.putIntegerArrayListExtra("SelectedItems", selectedItems);
            fragment.startActivity(this, intent);
        } catch (Exception ex){
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Full width gives label and selection the whole row, both start-aligned. Otherwise the row is
     * split by weight: columnWidth (default 50) goes to the selection and the rest to the label,
     * e.g. columnWidth 30 gives the label 70 and the selection 30.
     */
    public void applyLayout() {
        setDisplayValue(labelText);
        if (fullWidth) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelView.setLayoutParams(layoutParams);
            selectionView.setLayoutParams(layoutParams);
            labelView.setGravity(Gravity.START);
            selectionView.setGravity(Gravity.START);
        } else {
            int weight1 = columnWidth != null ? columnWidth : 50;
            int weight2 = 100 - weight1;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, weight2*1.0f);
            labelView.setLayoutParams(layoutParams);
            layoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, weight1*1.0f);
            selectionView.setLayoutParams(layoutParams);
            labelView.setGravity(Gravity.START);
            selectionView.setGravity(Gravity.END);
        }
    }

    /**
     * Null or empty text becomes "", so the span range 0 to length is always valid.
     */
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
        if (StringUtils.isEmpty(displayValue)) {
            this.displayValue = "";
        }
        Spannable spann = new SpannableString(this.displayValue);
        spann.setSpan(new ForegroundColorSpan(Color.BLACK),
                0, this.displayValue.length(), 0);
        labelView.setText(spann, TextView.BufferType.SPANNABLE);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_COMBOBOX.ordinal();
    }

    @Override
    public View getView2(LayoutInflater layoutInflater, View convertView) {
        // convertView is ignored and a new view is always inflated. The layout depends on
        // fullWidth.
        cellView =  layoutInflater.inflate(fullWidth ?
                R.layout.dynamic_cell_name_value_dual : R.layout.dynamic_cell_name_value, null);
        labelView = (TextView) cellView.findViewById(R.id.dynamic_cell_name_value_text1);
        selectionView = (TextView) cellView.findViewById(R.id.dynamic_cell_name_value_text2);

        // Needs selectionView found first, since it writes to it; it also triggers loadOptions.
        updateSelectionText();

        selectionView.setTextColor(Color.BLACK);

        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelector();
            }
        });

        applyLayout();

        return cellView;
    }

    /**
     * Joins IDs with commas and no spaces, e.g. [4, 9] gives "4,9"; an empty selection gives "".
     */
    @Override
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        for (Integer selectedItem : selectedItems) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(selectedItem.toString());
        }
        return sb.toString();
    }

    /**
     * Hidden cells count as display-only; visible ones become display-only once selectedIds is
     * non-empty.
     */
    @Override
    public boolean isDisplayOnly() {
        if (!isVisible()) {
            return true;
        }
        return !(selectedIds == null || selectedIds.length() == 0);
    }


    /**
     * Only RESULT_OK is handled, so cancelling keeps the old selection. selectedIds is recomputed
     * before updateSelectionText parses it back, which keeps both forms in step. The listener is
     * notified before the redraw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK){
            selectedItems = data.getIntegerArrayListExtra("SelectedItems");
            selectedIds = getValue();
            forceReadOnly = true;
            listener.onValueChanged(this);
            updateSelectionText();
        }
    }
}
