/*
 * Shows the app's user preferences as a flat list and lets the user edit them in place.
 * buildSettingsList reads each value from AppSettings and SystemSettingsStore into ListItem rows,
 * and each row is tagged with a string key. The click listener set in onCreate hands the tapped
 * row to onSettingClicked, which dispatches on that key, ignoring case. Each edit writes straight
 * to AppSettings and then rebuilds the whole list, so the rows show the stored values rather than
 * a local copy. The database-clear row instead wipes and reopens the database and closes the
 * screen.
 */
package com.pelsabex.autocheck.ui.Settings;

import dialogs.DialogUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import database.AutoCheckDatabase;

import java.util.ArrayList;
import java.util.List;

import app.list.CheckBoxListItem;
import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.TextListItem;

import app.base.PermissionIdleActivity;

import session.AppSettings;

public class SettingsActivity extends PermissionIdleActivity {

    /**
     * Matches the row's key against the keys assigned in buildSettingsList. Header rows and the
     * "gps" row match no branch, so tapping them does nothing. The option dialogs store a value
     * only when an item is picked.
     */
    private void onSettingClicked(final ListItem listItem) {
        if (listItem.getKey().equalsIgnoreCase("dayshistory")){
            // The picked index is mapped back to its label, which is parsed as an int; for
            // example, index 11 stores 20 days.
            final CharSequence opts[] = new CharSequence[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "20", "30", "60", "120", "365"};
            DialogUtils.showItemDialog(getText(R.string.settings_days_of_history), this, opts,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppSettings.setDaysOfHistory(Integer.parseInt(opts[which].toString()));
                            buildSettingsList();
                        }
                    });
        } else if (listItem.getKey().equalsIgnoreCase("shrinkphotos")) {
            // Offers percentages in steps of ten; index 3 parses to 30.
            final CharSequence opts[] = new CharSequence[] {"0", "10", "20", "30", "40", "50", "60", "70", "80", "90"};
            DialogUtils.showItemDialog(getText(R.string.settings_shrink_photos), this, opts,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppSettings.setShrinkPhotos(Integer.parseInt(opts[which].toString()));
                            buildSettingsList();
                        }
                    });
        } else if (listItem.getKey().equalsIgnoreCase("syncphotos")) {
            final CharSequence opts[] = new CharSequence[] { getText(R.string.settings_photo_sync_always), getText(R.string.settings_photo_sync_never), getText(R.string.settings_photo_sync_prompt)};
            DialogUtils.showItemDialog(getText(R.string.settings_sync_photos), this, opts,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the code Inspection_main compares against, in the order of
                            // the labels above; buildSettingsList shows it back as the row value.
                            AppSettings.setSyncPhotos(new String[] { "always", "never", "prompt" }[which]);
                            buildSettingsList();
                        }
                    });
        } else if (listItem.getKey().equalsIgnoreCase("clear")) {
            // Only the positive button acts; any other button leaves the data and the screen as
            // they were.
            AlertDialogs.showMessage(getText(R.string.clear_database_warning), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which==DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        // Clears the reset flag before the database is deleted and reopened. The
                        // activity then finishes instead of rebuilding the list.
                        AppSettings.setResetRequired(false);
                        AutoCheckDatabase.deleteAndReopen();
                        SettingsActivity.this.finish();
                    }
                }
            });
        } else if (listItem.getKey().equalsIgnoreCase("warn")) {
            // Flips the stored flag; the checkbox row shows the new state only because the list is
            // rebuilt afterwards.
            AppSettings.setShowIncompleteWarning(!AppSettings.isShowIncompleteWarning());
            buildSettingsList();
        } else if (listItem.getKey().equalsIgnoreCase("privacy")) {
            openPrivacyPolicy();
        } else if (listItem.getKey().equalsIgnoreCase("about")) {
            startActivity(new Intent(this, AboutActivity.class));
        }

    }

    private void openPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/app-privacy-policy"));
        startActivity(browserIntent);
    }

    /**
     * Builds a fresh adapter on each call instead of updating rows, so every edit path calls it
     * after writing a setting. The empty HeaderItems split the rows into groups.
     */
    private void buildSettingsList() {
        ListView settings = (ListView) findViewById(R.id.settings_listview);
        List<ListItem> listItems = new ArrayList<>();

        listItems.add(new HeaderItem(""));
        listItems.add(new CheckBoxListItem(getText(R.string.settings_warn_of_incomplete), AppSettings.isShowIncompleteWarning(), "warn", false));
        listItems.add(new TextListItem(getText(R.string.settings_days_of_history), String.valueOf(AppSettings.getDaysOfHistory()), "dayshistory"));
        // The shrink-photos row appears only when InspectionMedia reports the older compression
        // path, so its click branch can only be reached then.
        if (!InspectionMedia.areWeUsingNewJpegQFactorForImageCompression()) {
            listItems.add(new TextListItem(getText(R.string.settings_shrink_photos), String.valueOf(AppSettings.getShrinkPhotos()), "shrinkphotos"));
        }
        listItems.add(new TextListItem(getText(R.string.settings_sync_photos), AppSettings.getSyncPhotos(), "syncphotos"));
        listItems.add(new HeaderItem(""));
        // GPS state is shown read-only. With polling off, the row keeps the fixed text; otherwise
        // the stored interval is formatted in, so "30" gives "GPS enabled. Rate 30 seconds". An
        // unset interval leaves the rate blank.
        boolean gpsOn = SystemSettingsStore.getBooleanSetting("PollingEnabled", false);
        String gpsInfo = "GPS not running";
        if (gpsOn) {
            String frequency = SystemSettingsStore.getStringSetting("PollingInterval", "");
            gpsInfo = String.format("GPS enabled. Rate %s seconds", frequency);
        }
        listItems.add(new TextListItem(getText(R.string.settings_gps_settings), gpsInfo, "gps"));
        listItems.add(new HeaderItem(""));
        listItems.add(new TextListItem(getText(R.string.settings_clear_database), "", "clear"));
        listItems.add(new HeaderItem(""));
        listItems.add(new TextListItem(getText(R.string.settings_view_privacy_policy), "", "privacy"));
        listItems.add(new HeaderItem(""));
        listItems.add(new TextListItem(getText(R.string.settings_about), "", "about"));

        settings.setAdapter(new ListItemAdapter(this, listItems));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        buildSettingsList();

        // The listener is attached once here; later rebuilds only swap the adapter, so the
        // listener keeps working. The position is resolved through the adapter, which returns the
        // ListItem built for that row.
        ListView list = (ListView) findViewById(R.id.settings_listview);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position,long id) {
                onSettingClicked((ListItem) adapter.getItemAtPosition(position));
            }
        });
    }
}
