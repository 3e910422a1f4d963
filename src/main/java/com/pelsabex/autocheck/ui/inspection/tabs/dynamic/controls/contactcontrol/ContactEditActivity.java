/*
 * Edits one contact as a list of configured fields and saves each change as soon as it is made.
 * newIntent packs the contact id and a comma-separated field list, and onCreate loads the contact,
 * builds one FieldSpec per name and fills the rows through refreshFields. A tap routes by field
 * name: text and numeric fields open a FreeTextPopup whose result comes back through
 * onActivityResult, three lookup-backed fields show a pick dialog, and the approved-debtor flag
 * toggles in place. The tapped field is kept in currentField so the later result or dialog
 * callback knows which field to write, and each write is followed by Save and a rebuild of the
 * rows.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.contactcontrol;

import dialogs.DialogUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.base.PermissionIdleActivity;
import app.list.CheckBoxListItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.TextListItem;
import app.util.AppException;
import app.util.ErrorNotifier;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.transactional.Contact;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import dynamic.form.FieldSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactEditActivity extends PermissionIdleActivity {
    ListView listView;
    ListItemAdapter adapter;
    /**
     * Rows shown by the list; the adapter is built over this same list, and refreshFields clears
     * and refills it in place.
     */
    List<ListItem> items = new ArrayList<ListItem>();
    /**
     * Stays null when the intent carried no ContactGuid extra.
     */
    UUID contactGuid;
    Contact contact;
    /**
     * Row positions match this list one to one, because refreshFields adds exactly one item per
     * spec in the same order, and onFieldClicked relies on that to map a tapped position back to
     * its field.
     */
    List<FieldSpec> screenFields = new ArrayList<FieldSpec>();
    /**
     * Written on each tap and read later by onActivityResult and the dialog callbacks, which run
     * after onFieldClicked has returned.
     */
    FieldSpec currentField;

    /**
     * The ContactGuid extra is added only for a non-null id, so onCreate then reads null and loads
     * no contact; fieldNames is split on commas in onCreate.
     */
    public static Intent newIntent(UUID contactGuid, String fieldNames, Context context) {
        Intent intent = new Intent(context, ContactEditActivity.class);

        if(contactGuid != null)
            intent.putExtra("ContactGuid", contactGuid.toString());

        intent.putExtra("ScreenConfig", fieldNames);

        return intent;

    }

    private void  onFieldClicked(int position)
    {
        Intent intent = null;

        try {

            final FieldSpec fieldSpec = screenFields.get(position);
            // Must be stored before any popup or dialog opens, since the result arrives
            // asynchronously and writes to whatever field this holds.
            currentField = fieldSpec;

            // Matching ignores case; these fields get a text popup seeded with the current value
            // and the contact's length limit for that field.
            if(fieldSpec.fieldName.equalsIgnoreCase("FullName") || fieldSpec.fieldName.equalsIgnoreCase("Address")||
                    fieldSpec.fieldName.equalsIgnoreCase("City") || fieldSpec.fieldName.equalsIgnoreCase("PostalAddress") ||
                    fieldSpec.fieldName.equalsIgnoreCase("Email") || fieldSpec.fieldName.equalsIgnoreCase("ContactTypeCode") ||
                    fieldSpec.fieldName.equalsIgnoreCase("Address2") || fieldSpec.fieldName.equalsIgnoreCase("Address3") ||
                    fieldSpec.fieldName.equalsIgnoreCase("Suburb")   || fieldSpec.fieldName.equalsIgnoreCase("CompanyName") ||
                    fieldSpec.fieldName.equalsIgnoreCase("PostCode")) {
                intent = FreeTextPopup.createTextIntent(contact.getValueForField(fieldSpec.fieldName), false, contact.getLengthForField(fieldSpec.fieldName), null, null, null, this);
                // Request code 8974 is the one onActivityResult checks; text and numeric popups
                // share it, so currentField alone tells which field the result belongs to.
                startActivityForResult(intent, 8974);
            }
            else if(fieldSpec.fieldName.equalsIgnoreCase("DayTimePhone") || fieldSpec.fieldName.equalsIgnoreCase("DaytimePhoneExt")
             || fieldSpec.fieldName.equalsIgnoreCase("AfterHoursPhone")  ||
                    fieldSpec.fieldName.equalsIgnoreCase("Mobile") || fieldSpec.fieldName.equalsIgnoreCase("Fax") ||
                    fieldSpec.fieldName.equalsIgnoreCase("Number") || fieldSpec.fieldName.equalsIgnoreCase("Work"))
            {
                // Same arguments as the text popup, but with the numeric variant of the popup.
                intent = FreeTextPopup.createNumericIntent(contact.getValueForField(fieldSpec.fieldName), false, contact.getLengthForField(fieldSpec.fieldName), null, null, null, this);
                startActivityForResult(intent,8974);
            }
           else if(fieldSpec.fieldName.equalsIgnoreCase("MemberStatusId"))
            {
                try
                {
                    List<String> allItems = new ArrayList<String>();
                    // Held final so the callback can read it; the dialog's which index lines up
                    // with this list because strings is built from it in the same order.
                    final List<Lookup> lookups = Lookup.getLookupsForCategory("MBST");

                    for (Lookup lookup : lookups) {
                        allItems.add(lookup.getLookupValue());
                    }

                    String[] strings = allItems.toArray(new String[allItems.size()]);

                    DialogUtils.showItemDialog(getText(R.string.cancel_appointment_spinner_title), this, strings,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Stores the lookup's ID, not the shown text.
                                ContactEditActivity.this.contact.setValueForField(currentField.fieldName, lookups.get(which).getLookupID());
                                contact.Save();
                                refreshFields();

                            } catch (AppException exception) {
                                ErrorNotifier.showError(exception);
                            }
                            // Runs again after the try, so the rows are rebuilt even when the save
                            // throws.
                            refreshFields();
                        }
                    });
                    return;
                }
                catch (AppException exception)
                {
                    // A lookup load failure is reported both through the notifier and as a short
                    // toast, and no dialog is shown.
                    ErrorNotifier.showError(exception);
                    Toast.makeText(this,exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            else if(fieldSpec.fieldName.equalsIgnoreCase("State"))
            {
                try
                {
                    List<String> allItems = new ArrayList<String>();
                    // Same flow as the member status branch, using the STAT lookup category.
                    final List<Lookup> lookups = Lookup.getLookupsForCategory("STAT");

                    for (Lookup lookup : lookups) {
                        allItems.add(lookup.getLookupValue());
                    }

                    String[] strings = allItems.toArray(new String[allItems.size()]);

                    DialogUtils.showItemDialog(getText(R.string.cancel_appointment_spinner_title), this, strings,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ContactEditActivity.this.contact.setValueForField(currentField.fieldName, lookups.get(which).getLookupID());
                                contact.Save();
                                refreshFields();

                            } catch (AppException exception) {
                                ErrorNotifier.showError(exception);
                            }
                            refreshFields();
                        }
                    });
                    return;
                }
                catch (AppException exception)
                {
                    ErrorNotifier.showError(exception);
                    Toast.makeText(this,exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            else if(fieldSpec.fieldName.equalsIgnoreCase("Salutation"))
            {
                try
                {
                    List<String> allItems = new ArrayList<String>();
                    // Same flow as above over the SALU category, except that the callback stores
                    // the lookup's value text rather than its ID.
                    final List<Lookup> lookups = Lookup.getLookupsForCategory("SALU");

                    for (Lookup lookup : lookups) {
                        allItems.add(lookup.getLookupValue());
                    }

                    String[] strings = allItems.toArray(new String[allItems.size()]);

                    DialogUtils.showItemDialog(getText(R.string.cancel_appointment_spinner_title), this, strings,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ContactEditActivity.this.contact.setValueForField(currentField.fieldName, lookups.get(which).getLookupValue());
                                contact.Save();
                                refreshFields();

                            } catch (AppException exception) {
                                ErrorNotifier.showError(exception);
                            }
                            refreshFields();
                        }
                    });
                    return;
                }
                catch (AppException exception)
                {
                    ErrorNotifier.showError(exception);
                    Toast.makeText(this,exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            else if(fieldSpec.fieldName.equalsIgnoreCase("IsApprovedDebtor"))
            {
                // Flips the stored flag with no dialog and saves at once; a field name matching no
                // branch does nothing on tap.
                contact.setIsApprovedDebtor(!contact.getIsApprovedDebtor());
                contact.Save();
                refreshFields();
                return;
            }
        }
        catch (Exception exception) {
            ErrorNotifier.showError(exception);
        }
    }

    /**
     * Rebuilds every row from screenFields and the contact's current values, then tells the
     * adapter to drop cached views and redraw.
     */
    private void refreshFields()
    {
        try {
            items.clear();

            for (FieldSpec fieldSpec : screenFields) {

                SpannableString caption;

                if(fieldSpec.required)
                {
                    // Required fields get a leading asterisk; for caption "City" the text is
                    // "*City", with red over index 0 to 1 and black over 1 to 5.
                    caption = new SpannableString("*" + fieldSpec.caption);
                    caption.setSpan(new ForegroundColorSpan(Color.RED), 0,1,0);
                    caption.setSpan(new ForegroundColorSpan(Color.BLACK), 1,fieldSpec.caption.length() + 1 ,0);
                }
                else {
                    caption = new SpannableString(fieldSpec.caption);
                    caption.setSpan(new ForegroundColorSpan(Color.BLACK), 0,fieldSpec.caption.length() ,0);
                }

                // The approved-debtor field shows as a checkbox bound to the flag; every other
                // field shows as text with its current value, keyed by field name.
                if(fieldSpec.fieldName.equalsIgnoreCase("IsApprovedDebtor"))
                    items.add(new CheckBoxListItem(caption,contact.getIsApprovedDebtor(),fieldSpec.fieldName, false));
                else
                    items.add(new TextListItem(caption, contact.getValueForField(fieldSpec.fieldName),fieldSpec.fieldName));
            }
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();

        }
        catch (Exception exception) {
            ErrorNotifier.showError(exception);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only OK results with data from the popups are applied; a cancelled popup leaves the
        // contact unchanged.
        if(requestCode == 8974 && resultCode == RESULT_OK && data != null) {
            try {
                contact.setValueForField(currentField.fieldName, data.getStringExtra("NewValue"));
                contact.Save();
                refreshFields();
            } catch (Exception exception) {
                ErrorNotifier.showError(exception);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_edit);
        try {

            Intent intent = getIntent();

            String value = intent.getStringExtra("ContactGuid");

            // A malformed id makes UUID.fromString throw, which the catch below reports.
            contactGuid = value == null ? null : UUID.fromString(value);

            String fieldString = intent.getStringExtra("ScreenConfig");

            if(contactGuid != null)
                contact = Contact.getContact(contactGuid);

            // Each comma-separated entry becomes one FieldSpec, and their order sets the row
            // order.
            for(String field: fieldString.split(","))
                screenFields.add(new FieldSpec(field));


            listView = (ListView) findViewById(R.id.contact_edit_listview);

            listView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            onFieldClicked(position);
                        }
                    });
            // Adapter wraps the same items list that refreshFields mutates, so it must exist
            // before the first refreshFields call.
            adapter = new ListItemAdapter(this, items);
            listView.setAdapter(adapter);
            refreshFields();
        } catch (Exception exception) {
            ErrorNotifier.showError(exception);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }
}
