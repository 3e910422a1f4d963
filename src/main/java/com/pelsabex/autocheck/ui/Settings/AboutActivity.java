package com.pelsabex.autocheck.ui.Settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import java.util.Date;

import database.AutoCheckDatabase;
import app.util.DateUtils;
import app.util.ErrorNotifier;

import app.base.PermissionIdleActivity;

public class AboutActivity extends PermissionIdleActivity {

    private void closeActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);


        try {
            TextView appVersions = findViewById(R.id.about_app_versions);
            TextView copyright = findViewById(R.id.about_txtcopyright);
            Button closeButton = findViewById(R.id.about_close_button);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity();
                }
            });
            PackageManager manager = getPackageManager();
            // Looks up this app's own package. Flag 0 asks for no extra info, and versionName is
            // the only field read from the result.
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            String versions = getText(R.string.about_application_version) + " " + info.versionName + " " +
                    getText(R.string.about_database_version) + " " + AutoCheckDatabase.getVersionString();
            appVersions.setText(versions);

            // The year is taken from the current date each time the screen is created, so the line
            // follows the device clock.
            copyright.setText(String.format("\u00a9 %s Sample Company", String.valueOf(DateUtils.extractYear(new Date()))));

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
