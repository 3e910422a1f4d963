/*
 * Shows a read-only number computed from other answers in the form. When onShow runs, it finds the
 * {field} placeholders in displayFormat and replaces each one with that field's numeric value from
 * the current inspection's form data. It then evaluates the resulting arithmetic text with exp4j
 * and formats the result into value. getView2 binds the two text views, and layoutCell sizes them
 * and writes value into the value view, so the cell shows whatever the last onShow computed before
 * layout. formData is a cache that onShow clears before each pass of lookups.
 */
package app.dynamic.form;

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
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;

import session.AppSession;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//CalculatedCell
public class CalculatedCell extends DynamicControl {

    View rootView;
    public String label;
    public String value;

    public boolean required4 = false;
    public boolean hidden = false;
    public boolean readOnly2 = false;

    private String key;

    private TextView labelView;
    private TextView valueView;

    /**
     * Cache for lookupNumericValue; while it is null, the next lookup reloads it from the
     * session's inspection.
     */
    FormData formData = null;

    /**
     * Returns the text after each '{' up to the next '}', in order and with repeats kept;
     * "{a}*{b}+{a}" gives a, b, a. The pattern does not require a closing brace, so "{a" still
     * yields "a".
     */
    private List<String> extractFieldNames(String formatString) {

        Pattern r = Pattern.compile("\\{([^\\}]+)");
        Matcher m = r.matcher(formatString);
        List<String> fieldNames = new ArrayList<>();
        int lastFound = -1;
        // Searching again from one past the previous match start moves on to the next opening
        // brace.
        while (m.find(lastFound + 1)) {

            lastFound = m.start();
            fieldNames.add(m.group(1));

        }
        return fieldNames;
    }

    /**
     * A missing or empty value counts as 0.0. Any failure, such as loading the inspection or
     * parsing "abc", is reported through ErrorNotifier and also yields 0.0, so one bad field does
     * not stop the calculation.
     */
    private double lookupNumericValue(String key) {

        try {

            // Form data is loaded once per show and cached for the lookups of that calculation.
            if (formData == null) {
                Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                formData = new FormData(i.getFormData());
            }

            String val = formData.getValueForKey(key);
            if (StringUtils.isEmpty(val)) {
                return 0.0;
            }
            // Double.parseDouble accepts forms such as "12", "12.5" or "1e3"; anything else throws
            // and is caught below.
            return Double.parseDouble(val);

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
            return 0.0;
        }
    }

    private void updateValueView() {

        if (value != null && value.length() > 0) {
            valueView.setText(value);
        } else {
            valueView.setText("");
        }
    }

    @Override
    public void onValueSet(String val) {

        value = val;

    }

    public void layoutCell() {

        setLabel(labelText);

        if (this.fullWidth == true) {

            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            labelView.setLayoutParams(textLP);
            valueView.setLayoutParams(textLP);
            labelView.setGravity(Gravity.START);
            valueView.setGravity(Gravity.START);
        } else {
            // A missing columnWidth defaults to 50. The label gets weight 100-w and the value gets
            // w, so w=30 gives the value 30% of the row and the label 70%.
            int w = columnWidth != null ? columnWidth : 50;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ((100 - w) * 1.0f));
            labelView.setLayoutParams(lp);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, w * 1.0f);
            valueView.setLayoutParams(lp2);
            labelView.setGravity(Gravity.START);
            valueView.setGravity(Gravity.END);
        }
        updateValueView();
    }


    public void setLabel(String val) {

        label = val;

        if (StringUtils.isEmpty(label)) {
            label = "";
        }
        // create a new "spannable" from the label
        Spannable spannable = new SpannableString(label);
        // colour the whole label black
        spannable.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                0,
                label.length(),
                0);
        labelView.setText(spannable, TextView.BufferType.SPANNABLE);
    }


    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getViewType() {

        return ControlType.DYNAMIC_LABEL.ordinal();
    }


    @Override
    public View getView2(LayoutInflater inflater, View convertView) {

        // A recycled view keeps the layout it was first inflated with, so the fullWidth choice
        // only takes effect when a new view is inflated.
        if (convertView == null) {

            rootView = inflater.inflate(this.fullWidth ?
                            R.layout.dynamic_cell_name_value_dual :
                            R.layout.dynamic_cell_name_value
                    , null);
        } else {
            rootView = convertView;
        }

        labelView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text1);
        valueView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text2);
        valueView.setTextColor(Color.BLACK);


        layoutCell();

        return rootView;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isDisplayOnly() {
        // Always true: the cell only displays a computed result and takes no input.
        return true;
    }

    @Override
    public boolean isOptional() {
        return super.isOptional();
    }


    @Override
    public void onShow() {

        if (!StringUtils.isEmpty(displayFormat)) {

            String exp = displayFormat;

            // Clearing the cache makes each show read the currently saved answers, loading them
            // once for all placeholders.
            formData = null;
            List<String> fieldNames = extractFieldNames(exp);

            for (String fn : fieldNames) {

                double val = lookupNumericValue(fn);
                // Every occurrence of the placeholder is replaced at once, so a repeated name
                // finds nothing left on its later passes. Example: "{a}*{b}" with a=2 and b=3.5
                // becomes "2.0*3.5".
                exp = exp.replace(String.format("{%s}", fn), String.valueOf(val));

            }

            // Evaluates the substituted text, so "2.0*3.5" gives 7.0. This call is not inside a
            // try block, so text exp4j cannot parse throws out of onShow.
            double result = new ExpressionBuilder(exp).build().evaluate();


            // With no numberDisplayFormat the result shows two decimals (7.0 becomes "7.00"). "c"
            // in any letter case uses the currency formatter. Anything else is used as a
            // String.format pattern with the double as its only argument, for example "%.1f".
            if (StringUtils.isEmpty(numberDisplayFormat)) {
                value = String.format("%.2f", result);
            } else if (numberDisplayFormat.equalsIgnoreCase("c")) {
                value = DateUtils.formatCurrency(result);
            } else {
                value = String.format(numberDisplayFormat, result);
            }


        }

    }

    @Override
    public void onHide() {
        super.onHide();
    }
}
