/*
 * Collects one contact log entry for an appointment and saves it. onCreate reads the appointment
 * GUID from the launching intent, loads the appointment and its contacts, and draws a list whose
 * rows come from buildRows. Every row click goes through onRowClicked, which opens a picker or the
 * free-text notes screen, stores the choice in a field and calls refreshList to redraw. The fields
 * logTypeId, selectedContact, hour, minute and notes are the state shared by the pickers, the list
 * and saveLog. The Save menu action needs a log type, calls saveLog, and finishes with RESULT_OK
 * only when logSaved was set.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.AppointmentLog;
import com.pelsabex.autocheck.model.transactional.Contact;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import app.base.PermissionIdleActivity;

import app.list.DualLineItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;

import dialogs.DialogUtils;

import session.AppSettings;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class NewAppointmentLogActivity extends PermissionIdleActivity {

    /**
     * Bound in onCreate, and refreshList replaces its adapter on each redraw, so it must be set
     * before the first refreshList call.
     */
    ListView listView;

    private UUID appointmentGuid;
    /**
     * Contacts linked to the appointment. When this is null or empty the Contact row is left out
     * and the contact picker cannot be reached.
     */
    private List<Contact> contacts;
    /**
     * Lookup ID of the chosen log type. It is null until picked, and saving is refused while it is
     * null.
     */
    private Integer logTypeId;
    private Contact selectedContact;
    /**
     * Confirmed time as a 24-hour value. The picker yields 1 to 23 for hour and a multiple of 5
     * from 0 to 55 for minute; both start null and clearTime nulls both.
     */
    private Integer hour;
    private Integer minute;
    private String notes;
    private Appointment appointment;
    /**
     * Set only after alog.Save() returns, so the Save menu action can tell a failed save from a
     * good one.
     */
    private boolean logSaved;

    /**
     * Row order from the last buildRows call.
     */
    private List<RowType> rowTypes;

    /**
     * Turns spinner positions back into values, mirroring how onRowClicked fills the two spinners:
     * position p gives hour p + 1 and minute 5 * p. For example, positions 12 and 3 give hour 13
     * and minute 15. A position past the end of either list leaves that field unchanged.
     */
    private void applyTimeSelection(int selectedHour, int selectedMinute)
    {
        int count = 0;
        Integer numHours = (Integer)0;
        // Visits hours 1 to 23, with count trailing one behind the hour.
        while (numHours < 23) {
            numHours++;
            if (count == selectedHour) {
                // this remains as a 24 hour time, it is decoded into am/pm when used
                hour =  numHours;
            }
            count++;
        }
        Integer numMinutes = (Integer)0;
        count = 0;
        // Steps through 0, 5, ..., 55, twelve values in all.
        while (numMinutes < 59) {
            if (count == selectedMinute) {
                minute = numMinutes;
            }
            numMinutes+=5;
            count++;
        }
        // Redraw so the time row shows the new value.
        refreshList();
    }

    /**
     * Kinds of row the list can show; buildRows picks which ones appear and in what order.
     */
    public enum RowType {
        // if there are any contacts we show the contact choice
        Contact,
        // the log type is always required
        LogType,
        // time appointmnet confirmed by contact doing contact log is optional
        AppointmentTime,
        // optional notes recorded for the log
        Notes,
    }

    /**
     * Rebuilds the whole adapter from the current field values after every change, so rows never
     * hold their own state. The key given to each row (contact, logtype, time, notes) is what
     * onRowClicked later matches on.
     */
    private void refreshList()
    {
        try {

            rowTypes = buildRows();
            List<ListItem> rows = new ArrayList<ListItem>();
            DualLineItem li;
            for (RowType t : rowTypes) {
                switch (t) {
                    case LogType:
                        String logTypeText = "";
                        if (logTypeId != null) {
                            // Resolves the stored ID to its display text on every redraw.
                            Lookup lk = Lookup.getLookupValues(logTypeId);
                            logTypeText = lk.getLookupValue();
                        }
                        li = new DualLineItem("Log Type", "", "logtype", logTypeText);
                        // An empty log type row is highlighted to mark the one field that saving
                        // requires.
                        li.highlighted = (logTypeText.length() == 0);
                        rows.add(li);
                        break;
                    case Contact:
                        String contactText = selectedContact == null ? "" : selectedContact.getFullName();
                        li = new DualLineItem("Contact", "", "contact", contactText);
                        rows.add(li);
                        break;
                    case AppointmentTime:
                        String apptTimeText = "";
                        try {
                            // Text is built only when both parts exist. Otherwise both are nulled,
                            // so a half-set time never reaches saveLog.
                            if (hour != null && minute != null) {
                                // do am/pm conversion
                                boolean am = true;
                                Integer displayHour = hour;
                                // Converts 24-hour to 12-hour time: hour 13 with minute 5 gives
                                // displayHour 1 and the text 1:05 PM, while hour 9 stays 9 AM.
                                if (displayHour > 11) {
                                    displayHour = (displayHour-12);
                                    am = false;
                                }
                                // noon is shown as 12 PM
                                if (displayHour == 0) {
                                    displayHour = 12;
                                }
                                apptTimeText = String.format("%d:%02d %s", displayHour, minute, am ? "AM" : "PM");
                            }
                            else {
                                hour = null;
                                minute = null;
                            }
                        }
                        catch (Exception e) {
                            ErrorNotifier.showError(e);
                            hour = null;
                            minute = null;
                        }
                        li = new DualLineItem("Confirmed Appointment Time", "", "time", apptTimeText);
                        rows.add(li);
                        break;
                    case Notes:
                        String noteText = formatNotes(notes);
                        SingleValueItem si = new SingleValueItem(noteText, "notes");
                        rows.add(si);
                        break;
                }
            }
            // A fresh adapter is made each time, so the whole list is redrawn.
            ListItemAdapter adap = new ListItemAdapter(this, rows);
            listView.setAdapter(adap);
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * The Contact row comes first and only when there are contacts. The other three rows are
     * always present, in fixed order.
     */
    private List<RowType> buildRows() {
        ArrayList<RowType> ret = new ArrayList<RowType>();
        if (contacts != null && contacts.size() > 0) {
            ret.add(RowType.Contact);
        }
        // log type row is always included
        ret.add(RowType.LogType);
        // appointment time confirm row is always included
        ret.add(RowType.AppointmentTime);
        // notes row is always included
        ret.add(RowType.Notes);

        return ret;
    }

    /**
     * The notes row always starts with the Notes: label, and non-empty notes follow on a new line.
     * Null and empty notes both give just the label.
     */
    private String formatNotes(String note) {
        String ret = "Notes:";
        if (note != null && note.length() > 0) {
            ret = String.format("Notes:\n%s", note);
        }
        return ret;
    }

    private boolean hasLogType() { return logTypeId != null; }

    /**
     * Save this log to the appointment
     */
    private void saveLog()
    {
        // Cleared first, so a throw anywhere below leaves it false and the caller keeps the screen
        // open.
        logSaved = false;
        try {
            // Builds a new log stamped with a time-based GUID, the current time and the signed-in
            // user name.
            AppointmentLog alog = new AppointmentLog(true);
            Date tnow = new Date();
            alog.setAppointmentLogGUID(DateUtils.createTimeUuid());
            alog.setInspectionAppointmentGUID(appointmentGuid);
            alog.setLogDateTime(tnow);
            alog.setUpdatedOn(tnow);
            alog.setUpdatedByUserName(AppSettings.getUserName());

            if (logTypeId != null)
                alog.setLogTypeID(logTypeId);
            if (selectedContact != null)
                alog.setContactGUID(selectedContact.getContactGUID());
            // The confirmed time keeps the appointment's own date and only swaps in hour and
            // minute, with seconds zeroed. A 13:15 pick on a 9:00 appointment gives the same day
            // at 13:15. These Date setters work in the device's local time zone.
            if (hour != null && minute != null) {
                Date confirmedTime = new Date(appointment.getAppointmentDateTime().getTime());
                confirmedTime.setHours(hour);
                confirmedTime.setMinutes(minute);
                confirmedTime.setSeconds(0);
                alog.setAppointmentTimeConfirmationFromDate(confirmedTime);
            }
            if (!StringUtils.isEmpty(notes)) {
                alog.setNotes(notes);
            }
            // If Save or any step above throws, the catch reports it and logSaved stays false.
            alog.Save();
            logSaved = true;
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Called by the Clear button of the time dialog; it drops both parts together.
     */
    private void clearTime() {
        hour = null;
        minute = null;
        refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resCode, Intent data) {
        super.onActivityResult(requestCode, resCode, data);
        switch (resCode)
        {
            case Activity.RESULT_OK:
                notes = data.getStringExtra("NewValue");
        }
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_appointment_log);
        Intent guidIntent = getIntent();
        // Without an appointment GUID there is nothing to log against, so the screen closes at
        // once.
        if (guidIntent.getStringExtra("appointmentGuid") == null) {
            this.finish();
            return;
        }
        appointmentGuid = UUID.fromString(guidIntent.getStringExtra("appointmentGuid"));
        // If loading fails, the error is reported and the screen still opens. A null contacts list
        // means no Contact row, and a null appointment makes a save that includes a confirmed time
        // end in saveLog's catch.
        try {
            // get the appointment data
            this.appointment = Appointment.getAppointment(appointmentGuid);
            // get the possible contacts the appointment
            contacts = Contact.getContactsForAppointment(appointmentGuid);
            // defaults
            this.selectedContact = null;
            this.logTypeId = null;
            this.hour = null;
            this.minute = null;
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        listView = (ListView)findViewById(R.id.newappointmentlog_listview);
        // Each row click is passed to onRowClicked with the ListItem the adapter holds at that
        // position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onRowClicked((ListItem) adapterView.getItemAtPosition(i));
            }
        });
        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_appointment_log, menu);
        return true;
    }

    /**
     * Back closes without a result. Save refuses to go on without a log type and stays open when
     * saveLog failed; otherwise it hands the launching intent back with CloseMode set to
     * NewAppointmentLog and RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_appointment_log_new_back) {
            finish();
            return true;
        }
        else if (id == R.id.action_appointment_log_new_save) {
            // The log type is the only field checked before saving.
            if (!hasLogType()) {
                AlertDialogs.showOkDialog("You must select a Log Type before you can add the contact log",this, null);
                return true;
            }
            saveLog();
            if (!logSaved) {
                return true;
            }
            // Reuses the intent that started this screen, so its appointmentGuid extra goes back
            // with the result.
            Intent intent = getIntent();
            intent.putExtra("CloseMode", "NewAppointmentLog");
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the editor for the clicked row, chosen by the key refreshList gave it. Each editor
     * stores its choice in a field and calls refreshList. Each branch returns right after opening
     * its editor, so the code after the branches runs only when an AppException was caught.
     */
    protected void onRowClicked(ListItem listItem) {
        try {
            String selectedKey = listItem.getKey();
            Toast text = null;
            if (selectedKey == "contact") {
                try {
                    List<CharSequence> cl = new ArrayList<CharSequence>();
                    // With no contacts list there is nothing to pick, so no dialog opens.
                    if (contacts != null) {
                        for (Contact c : contacts) {
                            cl.add(c.getFullName());
                        }

                        // Names are listed in the same order as contacts, so a picked index maps
                        // straight back into that list.
                        DialogUtils.showItemDialogWithClear(getText(R.string.appointment_log_contact_title), this,
                                cl.toArray(new CharSequence[cl.size()]), true, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int selectedLogType) {
                                        try {
                                            // A negative index clears the selected contact; any
                                            // other index picks that contact.
                                            if (selectedLogType < 0) {
                                                selectedContact = null;
                                            } else {
                                                selectedContact = contacts.get(selectedLogType);
                                            }
                                        } catch (Exception ex) {
                                            ErrorNotifier.showError(ex);
                                        }
                                        refreshList();
                                    }
                                });
                    }
                    return;
                } catch (AppException appException) {
                    ErrorNotifier.showError(appException);
                    text = Toast.makeText(this, appException.getLocalizedMessage(), Toast.LENGTH_SHORT);
                }
            }
            else if (selectedKey == "logtype") {
                try {
                    List<CharSequence> cl = new ArrayList<CharSequence>();

                    // Log types come from the ALOG lookup category. The names and the lookups list
                    // share the same order, so the clicked index selects the matching lookup ID.
                    List<Lookup> lookups = Lookup.getLookupsForCategory("ALOG");
                    if (lookups != null) {
                        for (Lookup l : lookups) {
                            cl.add(l.getLookupValue());
                        }

                        DialogUtils.showItemDialog(getText(R.string.appointment_log_type_title), this,
                        cl.toArray(new CharSequence[cl.size()]), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int selectedLogType) {
                                try {
                                    logTypeId = lookups.get(selectedLogType).getLookupID();
                                } catch (AppException ex) {
                                    ErrorNotifier.showError(ex);
                                }
                                refreshList();
                            }
                        });
                    }
                    return;
                } catch (AppException appException) {
                    ErrorNotifier.showError(appException);
                    text = Toast.makeText(this, appException.getLocalizedMessage(), Toast.LENGTH_SHORT);
                }
            }
            else if (selectedKey == "time") {
                // select the time confirmation
                List<CharSequence> clHours =  new ArrayList<CharSequence>();
                // Hour choices 01 to 23 as two-digit strings, 23 entries; applyTimeSelection
                // relies on this exact order.
                Integer numHours = (Integer)0;
                while (numHours < 23) {
                    numHours++;
                    clHours.add(String.format("%02d", numHours));
                }
                List<CharSequence> clMin =  new ArrayList<CharSequence>();
                // Minute choices 00 to 55 in steps of 5, 12 entries.
                Integer numMinutes = (Integer)0;
                while (numMinutes < 59) {
                    clMin.add(String.format("%02d", numMinutes));
                    numMinutes+=5;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(listView.getContext());

                // Custom centred title for the time dialog.
                TextView titleView = new TextView(listView.getContext());
                titleView.setText("Select");
                titleView.setPadding(10, 10, 10, 10);
                titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                titleView.setTextColor(Color.rgb(0, 153, 204));
                titleView.setTextSize(23);
                builder.setCustomTitle(titleView);

                // Inflates the two-spinner layout through the application context.
                LayoutInflater inflater = (LayoutInflater) AutoCheck.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View timeView = inflater.inflate(R.layout.dual_spinner_dialog, null);
                final Spinner hourSpinner = (Spinner) timeView.findViewById(R.id.dual_spinner_dialog_spinner1);
                final Spinner minuteSpinner = (Spinner) timeView.findViewById(R.id.dual_spinner_dialog_spinner2);
                // Ok applies the spinner positions, and the only other button wired to this
                // listener, Clear, nulls the time. Cancelling the dialog calls neither, so the
                // time stays as it was.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == Dialog.BUTTON_POSITIVE){
                            applyTimeSelection(hourSpinner.getSelectedItemPosition(), minuteSpinner.getSelectedItemPosition());
                        }
                        else {
                            // clear the selected time
                            clearTime();
                        }
                    }
                };

                builder.setView(timeView);
                builder.setCancelable(true);
                builder.setNeutralButton("Clear", onClickListener);
                builder.setPositiveButton("Ok", onClickListener);


                builder.setView(timeView);
                builder.setCancelable(true);
                builder.setNeutralButton("Clear", onClickListener);
                builder.setPositiveButton("Ok", onClickListener);

                // Drop-down rows are drawn with black text.
                ArrayAdapter<CharSequence> hourAdapter = new ArrayAdapter<CharSequence>(listView.getContext(),
                        android.R.layout.simple_spinner_item, clHours.toArray(new CharSequence[clHours.size()])) {
                    @Override
                    public View getDropDownView(int position, View convertView,
                                                ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) view.findViewById(android.R.id.text1);

                        tv.setTextColor(Color.BLACK);
                        return view;
                    }
                };
                hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                hourSpinner.setAdapter(hourAdapter);
                // Preselects the stored hour by looking up its two-digit text; hour 13 finds "13"
                // at position 12.
                if (hour != null) {
                    hourSpinner.setSelection(hourAdapter.getPosition(String.format("%02d",hour)), true);
                }

                ArrayAdapter<CharSequence> minuteAdapter = new ArrayAdapter<CharSequence>(listView.getContext(),
                        android.R.layout.simple_spinner_item, clMin.toArray(new CharSequence[clMin.size()])) {
                    @Override
                    public View getDropDownView(int position, View convertView,
                                                ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) view.findViewById(android.R.id.text1);

                        tv.setTextColor(Color.BLACK);
                        return view;
                    }
                };
                minuteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                minuteSpinner.setAdapter(minuteAdapter);
                // The same lookup for minutes: 15 finds position 3.
                if (minute != null) {
                    minuteSpinner.setSelection(minuteAdapter.getPosition(String.format("%02d",minute)), true);
                }

                builder.show();
                return;
            }
            else if (selectedKey == "notes") {
                try {
                    // Opens the free-text popup seeded with the current notes; its result arrives
                    // in onActivityResult.
                    Intent ip = FreeTextPopup.createIntent(this.notes,
                            false, 5000,
                            null, null, null, this);
                    startActivityForResult(ip, 8991);
                }
                catch (Exception ex) {
                    ErrorNotifier.showError(ex);
                }
                return;
            }
            else {
                return;
            }
            // Reached only after an AppException in the contact or log type branch, and both of
            // those set text first.
            text.show();
            return;
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

}
