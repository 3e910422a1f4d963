/*
 * Collects one text or number from the user and returns it to the caller. The static builders pack
 * every option into extras on an intent for this activity. onCreate reads those extras to set up
 * the keyboard, input filters, an optional reason spinner and an optional template list. It also
 * fills the editText, reasonSpinner and reasons fields that done and validate read later. On Done,
 * validate runs its checks in a fixed order and stops at the first failure. Only a clean pass sets
 * RESULT_OK and closes the screen.
 */
package com.pelsabex.autocheck.ui.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.base.PermissionIdleActivity;
import app.util.StringUtils;

/**
 * Text entry screen. The entered text goes back as "NewValue" (and the chosen reason as "Reason")
 * on the launching intent, so the caller's own extras come back with it.
 */
public class FreeTextPopup extends PermissionIdleActivity {
    /**
     * A validation rule is a comparison followed by the name of a field, e.g. ">=Odom"; the
     * caller looks the field up and passes its value as ruleData.
     */
    static final Pattern RULE = Pattern.compile("(>=|<=|!=|<|>|=)(.+)");
    /**
     * Accepts digits and the letters A to Z except I, O and Q. Length is not checked, and the
     * empty string matches, but validate handles empty text before it reaches this check.
     */
    static final Pattern VIN = Pattern.compile("[A-HJ-NPR-Z0-9]*");

    /**
     * Set in onCreate and read by done and validate.
     */
    EditText editText;
    /**
     * reasonSpinner and reasons stay null unless the intent carries ReasonValues, and done and
     * validate treat a null reasonSpinner as "no reason asked for".
     */
    Spinner reasonSpinner;
    List<String> reasons;

    /**
     * Returns the field name after the comparison, or null when the rule does not match. A null
     * rule becomes the text "null", which has no leading operator and so gives null. For " >= Odom
     * ", trimming leaves ">= Odom". Group 1 is ">=" because the alternation tries ">=" before ">",
     * and the name trims to "Odom".
     */
    public static String stripRulePrefix(String rule) {
        Matcher m = RULE.matcher(String.valueOf(rule).trim());
        return m.matches() ? m.group(2).trim() : null;
    }

    /**
     * Every option travels as an extra, and onCreate and validate read them back by the same keys.
     * A maxLength of zero or less means no length limit.
     */
    public static Intent buildIntent(String value, boolean upperCase, boolean multiLine, boolean numeric, boolean allowDecimal,
                                     boolean required, int maxLength, String hint, String invalidChars, boolean vin,
                                     String rule, String ruleData, String ruleMessage, String title, Context context) {
        return new Intent(context, FreeTextPopup.class).putExtra("Value", value).putExtra("UpperCase", upperCase)
                .putExtra("MultiLine", multiLine).putExtra("Numeric", numeric).putExtra("AllowDecimal", allowDecimal)
                .putExtra("Required", required).putExtra("MaxLength", maxLength).putExtra("Hint", hint)
                .putExtra("InvalidChars", invalidChars).putExtra("Vin", vin).putExtra("Rule", rule)
                .putExtra("RuleData", ruleData).putExtra("RuleMessage", ruleMessage).putExtra("Title", title);
    }

    /**
     * The same as buildIntent, but with the VIN check off and no title.
     */
    public static Intent createFullIntent(String value, boolean upperCase, boolean multiLine, boolean numeric, boolean allowDecimal,
                                          boolean required, int maxLength, String hint, String invalidChars,
                                          String rule, String ruleData, String ruleMessage, Context context) {
        return buildIntent(value, upperCase, multiLine, numeric, allowDecimal, required, maxLength, hint, invalidChars, false,
                rule, ruleData, ruleMessage, null, context);
    }

    /** Multi-line text. */
    public static Intent createIntent(String value, boolean upperCase, int maxLength, String rule, String ruleData, String ruleMessage, Context context) {
        return buildIntent(value, upperCase, true, false, false, false, maxLength, null, null, false, rule, ruleData, ruleMessage, null, context);
    }

    /** Single-line text. */
    public static Intent createTextIntent(String value, boolean upperCase, int maxLength, String rule, String ruleData, String ruleMessage, Context context) {
        return buildIntent(value, upperCase, false, false, false, false, maxLength, null, null, false, rule, ruleData, ruleMessage, null, context);
    }

    /**
     * Numeric entry is always single-line and never upper-cased.
     */
    public static Intent createNumericIntent(String value, boolean allowDecimal, int maxLength, String rule, String ruleData, String ruleMessage, Context context) {
        return buildIntent(value, false, false, true, allowDecimal, false, maxLength, null, null, false, rule, ruleData, ruleMessage, null, context);
    }

    /** Multi-line text; tapping a template adds it to the text. */
    public static Intent createTemplateIntent(String value, boolean upperCase, int maxLength, ArrayList<String> templates,
                                              String rule, String ruleData, String ruleMessage, Context context) {
        // The templates ride on a multi-line intent, and onCreate shows a template list only when
        // this extra is present.
        return createIntent(value, upperCase, maxLength, rule, ruleData, ruleMessage, context).putStringArrayListExtra("Templates", templates);
    }

    /**
     * A number with a reason picked from reasonValues (comma-separated). The reason is required
     * when the number passes reasonRule against zero: ">" asks for one whenever the number is
     * above zero.
     */
    public static Intent createReasonIntent(String value, boolean allowDecimal, int maxLength, String reasonRule, String reasonValues,
                                            String reasonLabel, String reasonText, String rule, String ruleData, String ruleMessage, Context context) {
        // reasonText is stored under "Reason", the same key done writes the chosen reason to, so a
        // previous answer is preselected when the screen opens.
        return createNumericIntent(value, allowDecimal, maxLength, rule, ruleData, ruleMessage, context).putExtra("ReasonRule", reasonRule)
                .putExtra("ReasonValues", reasonValues).putExtra("ReasonLabel", reasonLabel).putExtra("Reason", reasonText);
    }

    /**
     * Builds the screen entirely from the launching intent's extras and wires the Done button to
     * done.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_text_popup);
        final Intent intent = getIntent();
        if (intent.getStringExtra("Title") != null) setTitle(intent.getStringExtra("Title"));
        editText = findViewById(R.id.free_text_popup_text);
        boolean numeric = intent.getBooleanExtra("Numeric", false);
        // For numbers, the multi-line flag is skipped, so numeric entry stays on one line.
        int inputType = numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        if (numeric && intent.getBooleanExtra("AllowDecimal", false)) inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        if (!numeric && intent.getBooleanExtra("MultiLine", false)) inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        // A VIN request forces upper case even if UpperCase was not asked for.
        boolean upperCase = intent.getBooleanExtra("UpperCase", false) || intent.getBooleanExtra("Vin", false);
        if (upperCase) inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        editText.setInputType(inputType);
        List<InputFilter> filters = new ArrayList<>();
        // The input type flag only guides the keyboard, while AllCaps also converts typed or
        // pasted lower case.
        if (upperCase) filters.add(new InputFilter.AllCaps());
        if (intent.getIntExtra("MaxLength", 0) > 0) filters.add(new InputFilter.LengthFilter(intent.getIntExtra("MaxLength", 0)));
        editText.setFilters(filters.toArray(new InputFilter[0]));
        editText.setHint(intent.getStringExtra("Hint"));
        editText.setText(intent.getStringExtra("Value"));
        // Puts the cursor after any preset value.
        editText.setSelection(editText.length());

        if (intent.hasExtra("ReasonValues")) {
            // The leading comma makes the first entry an empty string, meaning "no reason". For
            // example, "Worn,Damaged" gives ["", "Worn", "Damaged"].
            reasons = new ArrayList<>(Arrays.asList(("," + intent.getStringExtra("ReasonValues")).split(",")));
            reasonSpinner = findViewById(R.id.free_text_popup_reason);
            reasonSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasons));
            // indexOf returns -1 when the preset reason is null or not in the list, and Math.max
            // turns that into the empty entry at index 0.
            reasonSpinner.setSelection(Math.max(0, reasons.indexOf(intent.getStringExtra("Reason"))));
            reasonSpinner.setVisibility(View.VISIBLE);
            TextView label = findViewById(R.id.free_text_popup_reason_label);
            label.setVisibility(View.VISIBLE);
            if (intent.getStringExtra("ReasonLabel") != null) label.setText(intent.getStringExtra("ReasonLabel"));
        }

        final ArrayList<String> templates = intent.getStringArrayListExtra("Templates");
        if (templates != null) {
            ListView templateList = findViewById(R.id.free_text_popup_templates);
            templateList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, templates));
            // A newline is added only when there is already text, so the first template starts the
            // text with no blank line.
            templateList.setOnItemClickListener((parent, view, position, id) ->
                    editText.append((editText.length() == 0 ? "" : "\n") + templates.get(position)));
        }
        findViewById(R.id.free_text_popup_done).setOnClickListener(v -> done());
    }

    /** Returns the entered text when it passes every rule the caller asked for; else shows why. */
    void done() {
        String text = editText.getText().toString();
        // Choosing the blank first entry gives an empty string, which the reason check in validate
        // treats as no reason.
        String reason = reasonSpinner == null ? null : reasons.get(reasonSpinner.getSelectedItemPosition());
        String error = validate(text, reason);
        if (error != null) {
            editText.setError(error);
            return;
        }
        // Reuses the launching intent so the caller's own extras come back. Any preset "Reason" is
        // overwritten only when a spinner exists.
        Intent result = getIntent().putExtra("NewValue", text);
        if (reasonSpinner != null) result.putExtra("Reason", reason);
        setResult(RESULT_OK, result);
        finish();
    }

    String validate(String text, String reason) {
        Intent intent = getIntent();
        // Empty text ends validation here, so a field that is not required skips every later
        // check, including the reason rule.
        if (text.isEmpty()) {
            return intent.getBooleanExtra("Required", false) ? getString(R.string.free_text_popup_required) : null;
        }
        // Signs, exponents and a bare dot fail. With decimals allowed, "12.5" passes but "12." and
        // "-3" do not.
        if (intent.getBooleanExtra("Numeric", false)
                && !text.matches(intent.getBooleanExtra("AllowDecimal", false) ? "[0-9]+(\\.[0-9]+)?" : "[0-9]+")) {
            return getString(R.string.free_text_popup_not_a_number);
        }
        if (!StringUtils.isEmpty(intent.getStringExtra("InvalidChars"))) {
            // Each comma-separated piece is a forbidden substring, and empty pieces, as in "a,,b",
            // are ignored.
            for (String invalid : intent.getStringExtra("InvalidChars").split(",")) {
                if (!invalid.isEmpty() && text.contains(invalid)) return getString(R.string.free_text_popup_invalid_characters);
            }
        }
        if (intent.getBooleanExtra("Vin", false) && !VIN.matcher(text).matches()) {
            return getString(R.string.free_text_popup_invalid_vin);
        }
        // A missing rule becomes "null", which never matches, so no comparison is made. The rule
        // is also skipped when RuleData is empty.
        Matcher rule = RULE.matcher(String.valueOf(intent.getStringExtra("Rule")).trim());
        String ruleData = intent.getStringExtra("RuleData");
        // For the rule ">=Odom" with RuleData "1200", the text "1150" compares as -1. holds(">=",
        // -1) is false, so the caller's RuleMessage, or the default message, is shown.
        if (rule.matches() && !StringUtils.isEmpty(ruleData) && !holds(rule.group(1), compare(text, ruleData))) {
            String message = intent.getStringExtra("RuleMessage");
            return StringUtils.isEmpty(message) ? getString(R.string.free_text_popup_rule_failed) : message;
        }
        // compare(text, "0") decides the sign. With ReasonRule ">", the text "3" gives 1, so a
        // blank reason fails. A null ReasonRule never requires a reason.
        if (reasonSpinner != null && StringUtils.isEmpty(reason) && holds(intent.getStringExtra("ReasonRule"), compare(text, "0"))) {
            return getString(R.string.free_text_popup_reason_required);
        }
        return null;
    }

    /** Numbers compare as numbers, anything else as text (ignoring case). */
    static int compare(String a, String b) {
        // Parses both values as numbers, so "10" is above "9". If either value fails to parse,
        // they are compared as text, where "10" sorts before "9".
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    static boolean holds(String op, int comparison) {
        // A missing operator never holds.
        if (op == null) return false;
        // "!=" needs its own branch because its "=" would otherwise make equal values pass.
        if (op.equals("!=")) return comparison != 0;
        // Each character in the operator allows one sign of the comparison. For example, "<="
        // holds for -1 and 0 but not 1, and an operator with none of these characters never holds.
        return (comparison > 0 && op.contains(">")) || (comparison < 0 && op.contains("<")) || (comparison == 0 && op.contains("="));
    }
}
