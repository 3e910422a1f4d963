/*
 * Exercises the FreeTextPopup activity through its static intent factories. Each test builds an
 * intent carrying one kind of rule, starts the popup, types a value and presses the done button.
 * enter returns the NewValue extra only when the popup is finishing, so null means the entry was
 * refused. A refused popup stays open with an error on its text field, which lets one popup be
 * tried with a bad value and then a good one.
 */
package com.pelsabex.autocheck.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelsabex.autocheck.AppDriver;
import com.pelsabex.autocheck.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeTextPopupTest {
    final Context context = AppDriver.context();

    /**
     * setup() runs the activity through create, start and resume, so its views exist and have been
     * filled from the intent before the test types.
     */
    static Activity start(Intent intent) {
        return Robolectric.buildActivity(FreeTextPopup.class, intent).setup().get();
    }

    static EditText text(Activity popup) {
        return popup.findViewById(R.id.free_text_popup_text);
    }

    /** Types text and presses OK; returns the entered value, or null when the popup refused it. */
    static String enter(Activity popup, String value) {
        text(popup).setText(value);
        popup.findViewById(R.id.free_text_popup_done).performClick();
        // A popup that is still open counts as a refusal; the result intent is read only from a
        // popup that is finishing.
        return popup.isFinishing() ? shadowOf(popup).getResultIntent().getStringExtra("NewValue") : null;
    }

    static String enter(Intent intent, String value) {
        return enter(start(intent), value);
    }

    @Test
    public void returnsTheTextOnTheLaunchingIntent() {
        // The TagKey extra is added to the launching intent and then checked on the result, which
        // shows the popup passes the caller's extras back.
        Activity popup = start(FreeTextPopup.createTextIntent("old", false, 100, null, null, null, context).putExtra("TagKey", "colour"));
        assertEquals("old", text(popup).getText().toString());
        assertEquals("new", enter(popup, "new"));
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertEquals("colour", shadowOf(popup).getResultIntent().getStringExtra("TagKey"));
    }

    @Test
    public void upperCaseAndMaximumLength() {
        Intent intent = FreeTextPopup.createFullIntent(null, true, false, false, false, false, 4, null, null, null, null, null, context);
        // With upper case on and a maximum length of 4, abcdef comes back as ABCD: cut to four
        // characters and raised to capitals.
        assertEquals("ABCD", enter(intent, "abcdef"));
        assertEquals("abc", enter(FreeTextPopup.createIntent(null, false, 1000, null, null, null, context), "abc"));
    }

    @Test
    public void numericAndDecimal() {
        // With decimals off, 12.5 and 12a are both refused and 12 passes. With decimals on, 12.5
        // passes, 1.2.3 with two points is refused, and an empty entry is accepted because the
        // field is not required.
        assertNull(enter(FreeTextPopup.createNumericIntent(null, false, 10, null, null, null, context), "12.5"));
        assertNull(enter(FreeTextPopup.createNumericIntent(null, false, 10, null, null, null, context), "12a"));
        assertEquals("12", enter(FreeTextPopup.createNumericIntent(null, false, 10, null, null, null, context), "12"));
        assertEquals("12.5", enter(FreeTextPopup.createNumericIntent(null, true, 10, null, null, null, context), "12.5"));
        assertNull(enter(FreeTextPopup.createNumericIntent(null, true, 10, null, null, null, context), "1.2.3"));
        assertEquals("", enter(FreeTextPopup.createNumericIntent(null, true, 10, null, null, null, context), ""));
    }

    @Test
    public void requiredEntry() {
        // Only one of the flags is true, and the test shows it makes the entry required. Stock,
        // passed just before the context, becomes the popup's title.
        Activity popup = start(FreeTextPopup.buildIntent(null, false, false, false, false, true, 10, null, null, false, null, null, null, "Stock", context));
        assertEquals("Stock", popup.getTitle().toString());
        assertNull(enter(popup, ""));
        assertEquals(popup.getString(R.string.free_text_popup_required), text(popup).getError().toString());
        assertEquals("S1", enter(popup, "S1"));
    }

    @Test
    public void charactersNotAllowed() {
        // The not-allowed list #,@@ is split on commas, so # alone is refused and @@ is refused as
        // a pair, but a single @ passes.
        Intent intent = FreeTextPopup.buildIntent(null, false, false, false, false, false, 10, null, "#,@@", false, null, null, null, null, context);
        assertNull(enter(intent, "a#b"));
        assertNull(enter(intent, "a@@b"));
        assertEquals("a@b", enter(intent, "a@b"));
    }

    @Test
    public void vin() {
        // Lower-case input is raised to capitals before the check. A letter O standing where a
        // digit should be, or a hyphen, makes the entry refused.
        Intent intent = FreeTextPopup.buildIntent(null, false, false, false, false, false, 20, null, null, true, null, null, null, null, context);
        assertEquals("1HGCM82633A004352", enter(intent, "1hgcm82633a004352"));
        assertNull(enter(intent, "1HGCM8263OA004352"));
        assertNull(enter(intent, "1HGCM-82633"));
    }

    @Test
    public void validationRuleWithItsMessage() {
        // stripRulePrefix drops a leading comparison and any space after it, so >= Odom gives
        // Odom. Text with no comparison gives null.
        assertEquals("Odom", FreeTextPopup.stripRulePrefix(">= Odom"));
        assertEquals("Odom", FreeTextPopup.stripRulePrefix("<Odom"));
        assertNull(FreeTextPopup.stripRulePrefix("Odom"));
        // The rule >=Odom is checked against 1000: 999 is refused with the given message set as
        // the field's error, and 1000, being equal, passes.
        Activity popup = start(FreeTextPopup.createNumericIntent(null, false, 10, ">=Odom", "1000", "Below the last reading", context));
        assertNull(enter(popup, "999"));
        assertEquals("Below the last reading", text(popup).getError().toString());
        assertEquals("1000", enter(popup, "1000"));
        assertEquals("5", enter(FreeTextPopup.createNumericIntent(null, false, 10, "!=Odom", "4", null, context), "5"));
        // The rule =Colour with the value Red refuses Blue, because the entry must equal the
        // field's value.
        assertNull(enter(FreeTextPopup.createTextIntent(null, false, 10, "=Colour", "Red", null, context), "Blue"));
        // A field with no value yet does not hold the entry back.
        assertEquals("1", enter(FreeTextPopup.createNumericIntent(null, false, 10, ">Odom", null, null, context), "1"));
    }

    @Test
    public void templatesAddToTheText() {
        ArrayList<String> templates = new ArrayList<>(Arrays.asList("Scratched", "Dented"));
        Activity popup = start(FreeTextPopup.createTemplateIntent("", false, 2000, templates, null, null, null, context));
        ListView list = popup.findViewById(R.id.free_text_popup_templates);
        // Each clicked template row is added to the text, with the second on a new line, giving
        // Scratched, then a line break, then Dented.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertEquals("Scratched\nDented", enter(popup, text(popup).getText().toString()));
    }

    @Test
    public void reasonListAndItsRule() {
        // Value 3, rule >, reasons Damaged and Missing, with Missing preselected. The preselected
        // position is 2 and Damaged is at 1, so position 0 holds an entry that counts as no
        // reason.
        Intent intent = FreeTextPopup.createReasonIntent("3", false, 10, ">", "Damaged,Missing", "Why?", "Missing", null, null, null, context);
        Activity popup = start(intent);
        Spinner reasons = popup.findViewById(R.id.free_text_popup_reason);
        assertEquals(2, reasons.getSelectedItemPosition());
        reasons.setSelection(0);
        // 5 is above zero, so under the rule > a reason is needed, and position 0 gives none.
        assertNull(enter(popup, "5"));
        assertEquals(popup.getString(R.string.free_text_popup_reason_required), text(popup).getError().toString());
        reasons.setSelection(1);
        assertEquals("5", enter(popup, "5"));
        assertEquals("Damaged", shadowOf(popup).getResultIntent().getStringExtra("Reason"));
        // Nothing above zero, so no reason is needed.
        popup = start(FreeTextPopup.createReasonIntent(null, false, 10, ">", "Damaged", null, null, null, null, null, context));
        // 0 is not above zero, so no reason is needed and the Reason extra comes back empty.
        assertEquals("0", enter(popup, "0"));
        assertTrue(shadowOf(popup).getResultIntent().getStringExtra("Reason").isEmpty());
    }
}
