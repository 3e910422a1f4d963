/*
 * Checks what a first start leaves on the device. The launched app opens on the server-address
 * screen. The database is opened at the latest migration version, with its main tables and the
 * newest column present. Settings written through AppSettings survive a delete and reopen of the
 * database, and they are found in the app's shared preferences file on storage.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.pelsabex.autocheck.ui.Settings.URLValidatorActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import database.AutoCheckDatabase;
import database.SchemaMigration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import session.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    final AppDriver app = new AppDriver();

    @Test
    public void freshInstallReachesServerAddressScreen() {
        Activity screen = app.launch();
        assertEquals(URLValidatorActivity.class, screen.getClass());
    }

    @Test
    public void databaseIsCreatedWithEveryMigration() {
        AutoCheckDatabase db = AutoCheckDatabase.getInstance();
        // The version string must equal the highest migration number, so a migration that is not
        // applied when the database is created makes this fail.
        assertEquals(String.valueOf(SchemaMigration.getLatestVersion()), AutoCheckDatabase.getVersionString());
        for (String table : new String[] {"Appointments", "Inspections", "Users", "SystemSettings", "ContactLicence"})
            assertTrue(table, db.tableExists(table));
        // The last migration's column is there.
        Cursor c = AutoCheckDatabase.rawQuery("SELECT InActive FROM InspectionImages");
        assertTrue(c != null);
        c.close();
    }

    @Test
    public void settingsOutliveTheDatabaseAndAreWrittenToStorage() throws Exception {
        AppSettings.setServerUrl("127.0.0.1:8080");
        AppSettings.setUserName("inspector");
        AppSettings.setDaysOfHistory(30);
        // The settings are written before the database is deleted, so reading them back afterwards
        // shows they are not kept in its tables.
        AutoCheckDatabase.deleteAndReopen();
        assertEquals("127.0.0.1:8080", AppSettings.getServerUrl());
        assertEquals(30, AppSettings.getDaysOfHistory());
        Context context = AppDriver.context();
        // Android keeps a SharedPreferences file named AutoCheckSettings as
        // shared_prefs/AutoCheckSettings.xml under the data directory. Reading that file directly
        // shows the values reached storage and were not only held in memory.
        File prefs = new File(context.getDataDir(), "shared_prefs/AutoCheckSettings.xml");
        String stored = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("127.0.0.1:8080") && stored.contains("inspector"));
    }
}
