/*
 * Base type for the configurable fields of a dynamic inspection form. The create method maps a
 * short type code to a concrete subclass and attaches the host fragment and the form listener.
 * After that, setAttribute fills the public configuration fields from attribute codes. Visibility
 * and background depend on isConditionMet, which reads other fields' values through the listener
 * or from the current inspection. Subclasses override the value getters and the event hooks; the
 * base versions return null or fixed defaults.
 */
package app.dynamic.form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import app.forms.InspectionFormFragment;
import app.list.ListItem;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamiclist.DynamicListDetailsActivity;
import dynamic.form.DynamicContactControl;
import photocell.AddVideoControl;
import photocell.DynamicPhotoCell;
import photocell.DynamicSuggestedPhotoCell;
import session.AppSession;
import session.AppSettings;
import app.report.ReportButtonsFragment;
import app.freetext.FreeTextComboControl;
import app.rego.RegoServerControl;
import app.redbook.RedbookValuationControl;
import app.ui.servercheck.ServerCheckControl;
import ui.vehicle.VehiclePickerCell;

/**
 * Acts as a list item so that controls can be shown in a list. The base answers for key, view type
 * and view are neutral, and subclasses are expected to supply real ones.
 */
public class DynamicControl implements ListItem {

    /**
     * The create method assigns this for every control it returns. notifyDone, notifyValueChanged
     * and lookupField call it without a null check, so a control built any other way needs it
     * assigned before those run.
     */
    public FragmentDynamicForm.FieldActionListener listener;

    /**
     * Subclasses call this and notifyValueChanged to push events to the form. Both pass this
     * control, so the listener can tell which field fired.
     */
    protected void notifyDone() {
        listener.onDone(this);
    }

    protected void notifyValueChanged() {
        listener.onValueChanged(this);
    }

    /**
     * The configuration values below are filled by setAttribute from attribute codes. For example,
     * "fUp" with value "1" sets forceUpperCase; any other value, such as "true", leaves the flag
     * false.
     */
    public boolean forceUpperCase;
    public boolean allowBlank;
    public boolean readOnly;
    public boolean nullable;
    public boolean multi;
    public boolean useLookupValue;
    public boolean useLookupValue2;
    public String boldItalic;
    /**
     * Stays null unless "mxL" is given. A non-numeric value throws inside setAttribute, the error
     * is reported, and the field stays null.
     */
    public Integer maxLength;
    public boolean allowDecimal;
    public boolean syncPhotos;
    public boolean promptValueMessage;
    public boolean defaultNow;
    public int defaultFieldId;
    /**
     * Taken from "roleSec", split on commas.
     */
    public String[] roleSections;

    public int order;
    public String condition;
    public String conditionMessage;
    /**
     * Defaults to one row until the "rows" attribute replaces it.
     */
    public Integer rows = 1;
    public Integer columnWidth;
    public boolean fullWidth;
    public boolean autoCorrect;
    public String url;
    public String tag;
    public boolean enableInPlace;

    public String lookupCategory;
    public String lookupCategory2;
    public String sqlQuery;
    public String numberDisplayFormat;
    public boolean showAsDate;
    public boolean useNativeDate;
    public String sourceTable;
    public String itemCodeSource;
    public boolean defaultToFirstOption;
    public String xmk;
    public String xmk2;
    public String gpsXmk;
    public String labelText;
    public String labelText2;
    public String labelText3;
    /**
     * Taken from "Vals", split on commas. String.split drops trailing empty parts, so "a,b," gives
     * two entries while "a,,b" gives three, the middle one empty.
     */
    public String[] values;
    public String[] values2;
    public String invalidChars;
    public String lineCode;

    public String displayFormat;
    public String valueMessage;

    /**
     * Set by "isM". When true, isVisible skips the condition entirely. This is separate from the
     * public multi flag, which is set by "multi".
     */
    private Boolean isMulti = Boolean.FALSE;

    public boolean forceReadOnly;
    public boolean checkOnRead;
    public boolean promptDataEntry;
    public boolean primaryOnly;
    public String dataViewSource;
    public String captionSource;
    public boolean defaultCapturePhoto;
    public String contactType;
    public String columnGroupName;
    public Integer autoPopYear;
    public String checkCaption;

    /**
     * Parsed from "sgId"; it stays 0 if the attribute is absent.
     */
    public int segmentId;
    public String reasonRule;
    public String reasonRuleXmk;
    public String reasonRuleCodeField;
    public String reasonRuleItemCode;
    public String reasonLabel;

    public String buttonColour;
    public String buttonTextColour;

    /**
     * Both image settings stay 0 unless "jpegqfactor" and "maximagedimension" are supplied.
     */
    public int jpegQualityFactor;
    public int maxImageDimension;

    public String yesText;
    public String noText;
    public String yesTextColour;
    public String noTextColour;
    public String yesBackColour;
    public String noBackColour;
    public boolean hideBlank;
    public boolean showCode;

    public boolean hideReject;
    public boolean hideButtons;

    public enum ControlType {

        DYNAMIC_TEXTCONTROL,
        DYNAMIC_COMBOBOX,
        DYNAMIC_DATEPICKER,
        DYNAMIC_CHECKBOX,
        DYNAMIC_VEHICLEPICKER,
        DYNAMIC_LABEL,
        DYNAMIC_ADDPHOTO,
        DYNAMIC_ADDPHOTOSUGGESTED,
        DYNAMIC_SIGNATURE,
        DYNAMIC_VIN_VEHICLE,
        DYNAMIC_TERMS_AND_CONDITIONS,
        DYNAMIC_MULTI_SELECT_PICKER,
        DYNAMIC_CONTACT_CONTROL,
        DYNAMIC_COMPLIANICE_CONTROL,
        DYNAMIC_GPS_CONTROL,
        DYNAMIC_FREE_TEXT_COMBO,
        DYNAMIC_NUMERICTEXT_WITHREASON,
        DYNAMIC_REGO_SERVER,
        DYNAMIC_REDBOOK_VALUATION_SERVER,
        DYNAMIC_ODOMETER_CONTROL,
        DYNAMIC_GENERIC_SERVER_CHECK_CONTROL,
        DYNAMIC_CONDITIONAL_LABEL,
        DYNAMIC_SEGMENTED_CONTROL,
        DYNAMIC_ADD_VIDEO_CONTROL,
        DYNAMIC_URL_LINK_CONTROL,
    }

    /**
     * Always set by create. getContext and getLauncher use it whenever activity is null.
     */
    public InspectionFormFragment fragment = null;
    /**
     * When non-null, this takes precedence over the fragment for both the context and the
     * launcher.
     */
    public DynamicListDetailsActivity activity = null;

    public Context getContext() {
        if (activity != null) {
            return activity;
        }
        // Needs the fragment's view to exist, so it can only be used while the fragment has a
        // view; before the view is created or after it is destroyed, getView returns null.
        return fragment.getView().getContext();
    }

    /**
     * Uses the same precedence as getContext(). Both the activity and the fragment serve as the
     * ControlLauncher.
     */
    public ControlLauncher getLauncher() {
        if (activity != null) {
            return activity;
        }
        return fragment;
    }

    /**
     * Type codes are matched ignoring case, so "TXT" and "txt" both give a plain text control. An
     * unrecognised code returns null without assigning the fragment or the listener, so callers
     * must handle null. A null code throws on the first comparison.
     */
    public static DynamicControl create(String controlType, InspectionFormFragment fragment ,FragmentDynamicForm.FieldActionListener formListener) {

        DynamicControl result = null;
        // "ntxt", "txt", "email" and "mltxt" all build DynamicTextControl. Of these, only "mltxt"
        // sets multiLine and only "email" sets requireEntry.
        if (controlType.equalsIgnoreCase("ntxt")) {
            result = new DynamicTextControl();
            ((DynamicTextControl)result).numericOnly = true;
            ((DynamicTextControl) result).multiLine = false;
        } else if (controlType.equalsIgnoreCase("rsnNtxt"))
        {
            result = new NumericReasonCell();
            ((NumericReasonCell)result).mandatory = true;
            ((NumericReasonCell) result).currencyFormat = true;
            ((NumericReasonCell) result).locked = false;
        } else if (controlType.equalsIgnoreCase("txt") ) {
            result = new DynamicTextControl();
            ((DynamicTextControl)result).numericOnly = false;
            ((DynamicTextControl) result).multiLine = false;
        } else if (controlType.equalsIgnoreCase("vintxt")) {
            // Of the text-based codes, only "vintxt" sets encodeValue.
            result = new DynamicVinControl();
            ((DynamicVinControl)result).numericOnly = false;
            ((DynamicVinControl) result).multiLine = false;
            ((DynamicVinControl) result).encodeValue = true;
        } else if (controlType.equalsIgnoreCase("mltxt")) {
            result = new DynamicTextControl();
            ((DynamicTextControl) result).numericOnly = false;
            ((DynamicTextControl) result).multiLine = true;
        } else if (controlType.equalsIgnoreCase("cmbo") ) {
            result = new ComboboxCell();
        } else if (controlType.equalsIgnoreCase("segcmbo")) {
            result = new SegmentedChoiceCell();
        } else if (controlType.equalsIgnoreCase("dtepck") ) {
            result = new DateCell();
            // "dtepck" and "NDate" build the same cell class and differ only in useNativeDate.
            result.useNativeDate = false;
        } else if (controlType.equalsIgnoreCase("NDate") ) {
            result = new DateCell();
            result.useNativeDate = true;
        } else if (controlType.equalsIgnoreCase("email") ) {
            result = new DynamicTextControl();
            ((DynamicTextControl)result).numericOnly = false;
            ((DynamicTextControl) result).multiLine = false;
            ((DynamicTextControl) result).requireEntry = true;
        } else if (controlType.equalsIgnoreCase("Chkbo") ) {
            result = new CheckboxCell();
        } else if (controlType.equalsIgnoreCase("RedSrc") || controlType.equalsIgnoreCase("capP")) {
            // Two different codes give the same vehicle picker.
            result = new VehiclePickerCell();
        } else if (controlType.equalsIgnoreCase("Body") ) {
            result = new BodyTypeCell();
        } else if (controlType.equalsIgnoreCase("BarC") ) {
            // A barcode field is a text control whose popup starts a scanner instead of text
            // entry.
            result = new BarcodeControl();
            ((BarcodeControl)result).numericOnly = false;
            ((BarcodeControl) result).multiLine = false;
        }
        else if (controlType.equalsIgnoreCase("lbl") ) {
            result = new CalculatedCell();
        } else if (controlType.equalsIgnoreCase("condLbl") ) {
            result = new NameCell();
        } else if (controlType.equalsIgnoreCase("addpic") ) {
            result = new DynamicPhotoCell();
        } else if (controlType.equalsIgnoreCase("addpicsg") ) {
            result = new DynamicSuggestedPhotoCell();
        }
        else if (controlType.equalsIgnoreCase("addvid") ) {
            result = new AddVideoControl();
        }
        else if (controlType.equalsIgnoreCase("cbut") ) {
            result = new ButtonGroupCell();
        } else if (controlType.equalsIgnoreCase("sigImg") ) {
            result = new PhotoCell();
        } else if(controlType.equalsIgnoreCase("vinV")){
            result = new DynamicVehicleControl();
            // This is the only branch that sets isVinControl.
            result.isVinControl=true;
        } else if (controlType.equalsIgnoreCase("tAndC") ) {
            result = new TermsCell();
        } else if (controlType.equalsIgnoreCase("SideSide") ) {
            result = new LookupCell();
        } else if (controlType.equalsIgnoreCase("MMNVPik") ) {
            result = new VehicleTypeCell();
        } else if (controlType.equalsIgnoreCase("mPick") ) {
            result = new ComboboxCell2();
        } else if (controlType.equalsIgnoreCase("conts")) {
            result = new DynamicContactControl();
        } else if (controlType.equalsIgnoreCase("CmpPl")) {
            result = new CompliancePlateCell();
        } else if (controlType.equalsIgnoreCase("GPS")) {
            result = new GpsCell();
        } else if (controlType.equalsIgnoreCase("FTCmb")) {
            result = new FreeTextComboControl();
        } else if (controlType.equalsIgnoreCase("repV")) {
            // Assigning this to result means ReportButtonsFragment is itself a DynamicControl
            // subtype.
            result = new ReportButtonsFragment();
        } else if (controlType.equalsIgnoreCase("RegoSrvr")) {
            result = new RegoServerControl();
        } else if (controlType.equalsIgnoreCase("RedSrvrVal")) {
            result = new RedbookValuationControl();
        } else if (controlType.equalsIgnoreCase("Odo")) {
            result = new OdometerCell();
        } else if (controlType.equalsIgnoreCase("GenWebSrvr")) {
            result = new ServerCheckControl();
        }
        else if (controlType.equalsIgnoreCase("Url")) {
            result = new DynamicUrlControl();
        }

        // The activity is never set here, so getContext() and getLauncher() fall back to this
        // fragment.
        if (result != null)
        {
            result.fragment = fragment;
        }

        if (result == null)
            return null;

        // Every returned control gets the listener, which notifyDone() and lookupField() depend on.
        result.listener = formListener;
        return result;
    }

    public void onValueSet(String value)
    {
        // default base implementation, can be overriden by derived
    }

    /**
     * The xmk2 counterpart of onValueSet. The base ignores the value, which matches
     * getSecondaryValue returning null.
     */
    public void onSecondaryValueSet(String value)
    {
        // do nothing
    }

    public void onShow() {

    }

    public void onHide() {
    }

    // Supported forms: field=#value, field=# (empty), field=* (any value),
    // field=lookupValue2, field.gt.#value and field.gt.otherField
    public boolean isConditionMet(String conditionString) {

        // Any exception is reported through ErrorNotifier and the method then returns false. One
        // example is a non-numeric value reaching Integer.parseInt below.
        try {
            // A null or empty condition counts as not met. Through isVisible, this hides any
            // control that has no "condM", unless "isM" is set.
            if (StringUtils.isEmpty(conditionString))
            {
                return false;
            }


            String[] conditionElements = null;

            // The equality form is tested first, so a string that contains both "=" and ".gt." is
            // parsed as an equality.
            if (conditionString.contains("=")) {
                // A second "=" yields more than two parts and the condition is not met. Because
                // split drops trailing empty parts, "field=" yields one part and is not met
                // either.
                conditionElements = conditionString.split("=");
                if (conditionElements.length == 2) {
                    String field1 = conditionElements[0];
                    String field2 = conditionElements[1];

                    // The left side is always a field reference; the right side decides which kind
                    // of comparison follows.
                    String value1 = resolveValue(field1);

                    // "colour=#red" is met when value1 equals "red", ignoring case. A bare
                    // "colour=#" is met only when value1 is null or empty.
                    if (!StringUtils.isEmpty(field2) && field2.substring(0, 1).equalsIgnoreCase("#")) {
                        if (field2.length() > 1) {
                            field2 = field2.substring(1);
                            return field2.equalsIgnoreCase(value1);
                        }
                        return StringUtils.isEmpty(value1);
                    }

                    // An asterisk matches any non-empty value, and anything written after it is
                    // ignored.
                    if (!StringUtils.isEmpty(field2) && field2.substring(0, 1).equalsIgnoreCase("*")) {
                        return !StringUtils.isEmpty(value1);
                    }

                    // Otherwise value1 is treated as a lookup id, and the right side is compared,
                    // ignoring case, with that lookup's lookupValue2. For example, "body=SEDAN" is
                    // met when the field holds 12 and the lookup for 12 has lookupValue2 "sedan".
                    // A non-numeric value1 makes parseInt throw, which ends in false.
                    if (!StringUtils.isEmpty(value1)) {
                        Lookup comboValue = Lookup.getLookupValues(Integer.parseInt(value1));
                        if (comboValue != null && comboValue.getLookupValue2() != null && comboValue.getLookupValue2().equalsIgnoreCase(field2))
                            return true;
                    }

                    return false;
                }
            } else if (conditionString.contains(".gt.")) {
                // The dots are escaped because split takes a regular expression, where an
                // unescaped dot matches any character.
                conditionElements = conditionString.split("\\.gt\\.");

                if (conditionElements.length == 2) {
                    String field1 = conditionElements[0];
                    String field2 = conditionElements[1];

                    String value1 = resolveValue(field1);
                    String value2 = null;
                    // A right side that starts with "#" is a literal, and "#" alone makes the
                    // condition unmet. Anything else is resolved as a field reference, in the same
                    // way as the left side.
                    if (!StringUtils.isEmpty(field2) && field2.substring(0, 1).equalsIgnoreCase("#")) {
                        if (field2.length() > 1) {
                            value2 = field2.substring(1);
                        } else {
                            return false;
                        }
                    } else {
                        value2 = resolveValue(field2);
                    }


                    // If either side is null or empty, the condition is not met.
                    if (!StringUtils.isEmpty(value1) && !StringUtils.isEmpty(value2)) {
                        // Numeric comparison applies only when value1 passes
                        // StringUtils.isNumeric. If value1 is numeric but value2 is not, the
                        // result is false; there is no fallback to comparing text. When both are
                        // numeric, they are compared as doubles, so "10" is greater than "9".
                        if (StringUtils.isNumeric(value1)) {
                            if (StringUtils.isNumeric(value2)) {
                                if (Double.parseDouble(value1) > Double.parseDouble(value2)) {
                                    return true;
                                }
                            }

                            return false;
                        }
                        // A non-numeric left value is compared as text, ignoring case, so "beta"
                        // is greater than "Alpha".
                        int comp = value1.compareToIgnoreCase(value2);
                        return comp > 0;
                    }

                    return false;
                }
            }
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }

        // Also reached when neither "=" nor ".gt." is present, or when splitting gives the wrong
        // number of parts.
        return false;
    }

    /**
     * This is the single point through which resolveValue reads another field's current value from
     * the form.
     */
    protected String lookupField(String field)
    {
        return listener.getFormValue(field);
    }

    // Accepts a plain field key, "ics|column" for the current inspection or "xmk|key"
    public String resolveValue(String fieldString) {
        try {
            if (StringUtils.isEmpty(fieldString))
                return null;

            // The pipe is escaped because a bare "|" in a regular expression matches the empty
            // string and would split between every character.
            String[] fieldElements = fieldString.split("\\|");

            // A key without a pipe goes to the form exactly as written.
            if (fieldElements.length == 1) {
                return lookupField(fieldString);
            }

            else if (fieldElements.length == 2) {
                // Prefixes are matched ignoring case. "ics|column" reads the named column from the
                // inspection whose id the session holds; any exception on the way is reported and
                // null is returned.
                if (fieldElements[0].equalsIgnoreCase("ics")) {
                    Inspection currentInspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                    return currentInspection.getColumnAsString(fieldElements[1]);
                }
                // "xmk|key" resolves the same way as a plain key, using only the part after the
                // pipe.
                if (fieldElements[0].equalsIgnoreCase("xmk")) {
                    return lookupField(fieldElements[1]);
                }
            }
        }
        catch (Exception ex)
        {
            ErrorNotifier.showError(ex);
        }

        // Null is also the result for three or more parts or for an unknown prefix, such as
        // "abc|x".
        return null;
    }

    /**
     * Evaluates conditionMessage, which is set by "condM", not condition, which is set by "cond".
     * Each call re-reads the referenced field values through the listener.
     */
    public boolean isVisible() {

        return (isMulti) ? true : isConditionMet(conditionMessage);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * With these base defaults a control is display-only, not read-only and optional. Because
     * applyBackground checks isDisplayOnly, a subclass that keeps this default never receives the
     * highlight colour.
     */
    public boolean isDisplayOnly() {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isOptional() {

        return true;
    }

    /**
     * Base controls hold no value, and getContents is likewise null.
     */
    public String getValue() {

        return null;
    }

    /**
     * The secondary value, stored under xmk2; onSecondaryValueSet sets it. Base controls have none.
     */
    public String getSecondaryValue() {
        return null;
    }

    public String getContents() {

        return null;
    }

    /**
     * The highlight colour is used only when the control is both visible and accepts input; any
     * other control gets plain white. A null view is skipped before isVisible runs, so no
     * condition is evaluated in that case.
     */
    public void applyBackground(View view) {
        if (view == null)
            return;

        final int backgroundColor;
        if (isVisible() && !isDisplayOnly()) {

            backgroundColor = AppSession.getInstance().getHighlightColor();
        } else {
            backgroundColor = Color.parseColor("#FFFFFF");
        }

        view.setBackgroundColor(backgroundColor);
    }

    /**
     * Attribute names are matched ignoring case, and the first matching branch wins; unknown names
     * are silently ignored. Integer attributes go through Integer.parseInt, so "abc" for "Ord"
     * throws, is reported via ErrorNotifier, and leaves order unchanged. A null value throws for
     * recognised names, and a null attribute throws on the first comparison.
     */
    public void setAttribute(String attribute, String value) {

        try{
            // Whole-string comparison keeps similar names apart: "dFI" sets defaultToFirstOption
            // while "dFId" sets defaultFieldId, and "xmK" and "xmK2" set different fields.
            if (attribute.equalsIgnoreCase("bIt"))
                allowBlank = value.equals("1");
            else if (attribute.equalsIgnoreCase("cWd"))
                columnWidth = Integer.parseInt(value);
            else if (attribute.equalsIgnoreCase("blIT"))
                boldItalic = value;
            else if (attribute.equalsIgnoreCase("rows"))
                rows = Integer.parseInt(value);
            else if (attribute.equalsIgnoreCase("fUp"))
                forceUpperCase = value.equals("1");
            else if (attribute.equalsIgnoreCase("mxL"))
                maxLength = Integer.parseInt(value);
            else if (attribute.equalsIgnoreCase("isM"))
                isMulti = value.equals("1");
            else if (attribute.equalsIgnoreCase("fWC")) {
                fullWidth = value.equals("1");
            }
            else if (attribute.equalsIgnoreCase("isql")) {
                // The query text is stored exactly as given; nothing in this method runs it.
                sqlQuery = value;
            } else if (attribute.equalsIgnoreCase("nDF")) {
                numberDisplayFormat = value;
            } else if (attribute.equalsIgnoreCase("aD"))
                allowDecimal = value.equals("1");
            else if (attribute.equalsIgnoreCase("sAD"))
                showAsDate = value.equals("1");
            else if (attribute.equalsIgnoreCase("sTUT"))
                sourceTable = value;
            else if (attribute.equalsIgnoreCase("iCS"))
                itemCodeSource = value;
            else if (attribute.equalsIgnoreCase("dFI"))
                defaultToFirstOption = value.equals("1");
            else if (attribute.equalsIgnoreCase("xmK"))
                xmk = value;
            else if (attribute.equalsIgnoreCase("xGPS"))
                gpsXmk = value;
            else if (attribute.equalsIgnoreCase("xmK2"))
                xmk2 = value;
            else if (attribute.equalsIgnoreCase("lblT"))
                labelText = value;
            else if (attribute.equalsIgnoreCase("lbl2T"))
                labelText2 = value;
            else if (attribute.equalsIgnoreCase("lbl3T"))
                labelText3 = value;
            else if (attribute.equalsIgnoreCase("luCat"))
                lookupCategory = value;
            else if (attribute.equalsIgnoreCase("luCat2"))
                lookupCategory2 = value;
            else if (attribute.equalsIgnoreCase("Vals"))
                values = value.split("\\,");
            else if (attribute.equalsIgnoreCase("Vals2"))
                values2 = value.split(",");
            else if (attribute.equalsIgnoreCase("rChar"))
                invalidChars = value;
            else if (attribute.equalsIgnoreCase("cOR"))
                checkOnRead = value.equals("1");
            else if (attribute.equalsIgnoreCase("uFSL"))
                useFieldSearchList = value.equals("1");
            else if (attribute.equalsIgnoreCase("liCd"))
                lineCode = value;
            else if (attribute.equalsIgnoreCase("dFrm"))
                displayFormat = value;
            else if (attribute.equalsIgnoreCase("vMsg"))
                valueMessage = value;
            else if (attribute.equalsIgnoreCase("fRL"))
                forceReadOnly = value.equals("1");
            else if (attribute.equalsIgnoreCase("pVM"))
                promptValueMessage = value.equals("1");
            else if (attribute.equalsIgnoreCase("dfNow"))
                defaultNow = value.equals("1");
            else if (attribute.equalsIgnoreCase("dCP"))
                defaultCapturePhoto = value.equals("1");
            else if (attribute.equalsIgnoreCase("pDE"))
                promptDataEntry = value.equals("1");
            else if (attribute.equalsIgnoreCase("priOnl"))
                primaryOnly = value.equals("1");
            else if (attribute.equalsIgnoreCase("aPY"))
                autoPopYear = Integer.parseInt(value);
            else if (attribute.equalsIgnoreCase("dvS"))
                dataViewSource = value;
            else if (attribute.equalsIgnoreCase("cSC"))
                captionSource = value;
            else if (attribute.equalsIgnoreCase("contT"))
                contactType = value;
            else if (attribute.equalsIgnoreCase("condM"))
                conditionMessage = value;
            else if (attribute.equalsIgnoreCase("capt"))
                caption = value;
            else if (attribute.equalsIgnoreCase("cGN"))
                columnGroupName = value;
            else if (attribute.equalsIgnoreCase("aCor"))
                autoCorrect = value.equals("1");
            else if (attribute.equalsIgnoreCase("hideFind"))
                hideFind = value.equals("1");
            else if (attribute.equalsIgnoreCase("eIP"))
                enableInPlace = value.equals("1");
            else if (attribute.equalsIgnoreCase("dFId"))
                defaultFieldId = Integer.parseInt(value);
            else if (attribute.equalsIgnoreCase("roleSec"))
                roleSections = value.split(",");
            else if (attribute.equalsIgnoreCase("cCapt"))
                checkCaption = value;

            else if (attribute.equalsIgnoreCase("sgId"))
                segmentId = Integer.parseInt(value);
            else if (attribute.equalsIgnoreCase("rsnRule"))
                reasonRule = value;
            else if (attribute.equalsIgnoreCase("rsnRlXmk"))
                reasonRuleXmk = value;
            else if (attribute.equalsIgnoreCase("rsnRliCS"))
                reasonRuleItemCode = value;
            else if (attribute.equalsIgnoreCase("rsnRlCoFld"))
                reasonRuleCodeField = value;
            else if (attribute.equalsIgnoreCase("rsnLbl"))
                reasonLabel = value;
            else if (attribute.equalsIgnoreCase("auxWSFlds"))
                auxWsFields = value;
            else if (attribute.equalsIgnoreCase("btnCol"))
                buttonColour = value;
            else if (attribute.equalsIgnoreCase("btnTxtCol"))
                buttonTextColour = value;
            else if (attribute.equalsIgnoreCase("srvValXmk"))
                serverValueXmk = value;
            else if (attribute.equalsIgnoreCase("srvValDtXmk"))
                serverValueDateXmk = value;
            else if (attribute.equalsIgnoreCase("srvValDscXmk"))
                serverValueDescXmk = value;
            else if (attribute.equalsIgnoreCase("srvValNtXmk"))
                serverValueNoteXmk = value;
            else if (attribute.equalsIgnoreCase("valChngdXmk"))
                valueChangedXmk = value;
            else if (attribute.equalsIgnoreCase("vldtRule"))
                validationRule = value;
            else if (attribute.equalsIgnoreCase("vldtMsg"))
                validationMessage = value;
            else if (attribute.equalsIgnoreCase("barCdBtn"))
                barcodeButton = value.equals("1");
            else if (attribute.equalsIgnoreCase("reqC"))
                required = value.equals("1");
            else if (attribute.equalsIgnoreCase("sndWSFlds"))
                sendWsFields = value;
            else if (attribute.equalsIgnoreCase("rcvWSFlds"))
                receiveWsFields = value;
            else if (attribute.equalsIgnoreCase("WSAction"))
                wsAction = value;
            else if (attribute.equalsIgnoreCase("WSErrMsg"))
                wsErrorMessage = value;
            else if (attribute.equalsIgnoreCase("WSSrvMsg"))
                wsServerMessage = value;
            else if (attribute.equalsIgnoreCase("Tag"))
                tag = value;
            else if (attribute.equalsIgnoreCase("Ord"))
                order = Integer.parseInt(value);
            else if (attribute.equalsIgnoreCase("hideReject"))
                hideReject = value.equals("1");
            else if (attribute.equalsIgnoreCase("hideButtons"))
                hideButtons = value.equals("1");
            else if (attribute.equalsIgnoreCase("jpegqfactor"))
                jpegQualityFactor = Integer.parseInt(value);
            else if (attribute.equalsIgnoreCase("maximagedimension"))
                maxImageDimension = Integer.parseInt(value);
            else if(attribute.equalsIgnoreCase("url"))
                url = value;
            else if (attribute.equalsIgnoreCase("cond"))
                condition = value;
            else if (attribute.equalsIgnoreCase("yTxt"))
                yesText = value;
            else if (attribute.equalsIgnoreCase("nTxt"))
                noText = value;
            else if (attribute.equalsIgnoreCase("hideBlank"))
                hideBlank = value.equals("1");
            else if (attribute.equalsIgnoreCase("yTCol"))
                yesTextColour = value;
            else if (attribute.equalsIgnoreCase("yBCol"))
                yesBackColour = value;
            else if (attribute.equalsIgnoreCase("nTCol"))
                noTextColour = value;
            else if (attribute.equalsIgnoreCase("nBCol"))
                noBackColour = value;
            else if (attribute.equalsIgnoreCase("showCode"))
                showCode = value.equals("1");
            else if (attribute.equalsIgnoreCase("nullable"))
                nullable = value.equals("1");
            else if (attribute.equalsIgnoreCase("useLV"))
                useLookupValue = value.equals("1");
            else if (attribute.equalsIgnoreCase("useLV2"))
                useLookupValue2 = value.equals("1");
            else if (attribute.equalsIgnoreCase("defPhoto"))
                defaultPhoto = value.equals("1");
            else if (attribute.equalsIgnoreCase("sync"))
                sync = value.equals("1");
            else if (attribute.equalsIgnoreCase("syncPhotos"))
                syncPhotos = value.equals("1");
            else if (attribute.equalsIgnoreCase("subFields"))
                subFields = value.equals("1");
            else if (attribute.equalsIgnoreCase("multi"))
                multi = value.equals("1");
        }
        catch (Exception ex)
        {
            // Only the attribute being set is affected, and fields assigned by earlier calls keep
            // their values.
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * These fields are assigned by setAttribute just like those declared above. Each one stays
     * false or null until its attribute arrives.
     */
    public boolean defaultPhoto;
    public boolean subFields;
    public boolean useFieldSearchList;
    public String auxWsFields;
    public String sendWsFields;
    public String receiveWsFields;
    public String wsAction;
    public String wsErrorMessage;
    public String wsServerMessage;
    public String serverValueXmk;
    public String serverValueDateXmk;
    public String serverValueDescXmk;
    public String serverValueNoteXmk;
    public String valueChangedXmk;
    public String validationRule;
    public String validationMessage;
    public boolean barcodeButton;
    public boolean required;
    public boolean sync;
    public String caption;

    /**
     * Replaces every occurrence of each known token. If text is null, the first replace throws,
     * the error is reported, and null is returned.
     */
    public String replaceTokens(String text) {

        try{

            // The inspection is fetched before any replacement, so an exception here returns the
            // text untouched.
            Inspection currentInspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

            // Both "[SyncURL]" and "[BaseURL]" become the configured server address.
            text = text.replace("[SyncURL]", AppSettings.getServerAddress());
            text = text.replace("[BaseURL]", AppSettings.getServerAddress());

            Users currentUser = Users.getUserByName(AppSettings.getUserName());
            // When no user matches the stored user name, the token becomes an empty string instead
            // of staying in the text.
            text = text.replace("[UserKey]", currentUser == null ? "" : currentUser.getUserKey());

            // With no current inspection, or a null GUID, the matching token stays in the text.
            // For example, "[BaseURL]/v/[VehicleGuid]" with no inspection keeps "[VehicleGuid]"
            // literally.
            if(currentInspection != null)
            {
                if (currentInspection.getVehicleGuid() != null) {
                    text = text.replace("[VehicleGuid]", currentInspection.getVehicleGuid().toString());
                }

                if (currentInspection.getInspectionGUID() != null) {
                    text = text.replace("[InspectionGuid]", currentInspection.getInspectionGUID().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Text is reassigned after each step, so a failure part way through keeps the
            // replacements already made.
            ErrorNotifier.showError(ex);
        }

        return text;
    }

    public boolean isVinControl = false;
    /**
     * Set by the "hideFind" attribute; it stays false otherwise.
     */
    public boolean hideFind = false;


        @Override
        public String getKey() {
            return null;

    }

        /**
         * Every control that does not override this reports view type 0.
         */
        @Override
        public int getViewType() {
            return 0;

    }

        @Override
        public View getView2(LayoutInflater inflater, View view) {
            return null;
    }
}
