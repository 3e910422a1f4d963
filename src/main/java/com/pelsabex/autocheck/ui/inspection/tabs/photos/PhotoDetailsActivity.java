/*
 * Shows and edits three properties of one inspection media record: its caption, its
 * display-on-first-page flag and its exclude-from-report flag. refreshDetailRows builds the rows
 * in a fixed order of caption, default and exclude. onDetailRowClicked maps positions 0, 1 and 2
 * to those same rows, so the two methods must keep the same order. The caption is edited in a
 * FreeTextPopup and applied in onActivityResult, while a flag is toggled on click. Every change is
 * saved to the record at once and the rows are then rebuilt from it.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.photos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.base.PermissionIdleActivity;
import app.list.CheckBoxListItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.TextListItem;
import app.util.AppException;
import app.util.ErrorNotifier;
import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PhotoDetailsActivity extends PermissionIdleActivity {
    private ListItemAdapter detailsAdapter;
    public ListView detailsListView;
    String mediaGuid;
    /**
     * Loaded once in onCreate; each edit changes this instance and saves it.
     */
    InspectionMedia media;
    List<ListItem> detailItems = new ArrayList();

    /**
     * Position 0 opens the caption editor with the current caption. Positions 1 and 2 toggle their
     * flag: for example, a true flag sets newValue to false, saves false and redraws the row
     * unchecked. Any other position returns without changes.
     */
    private void onDetailRowClicked(int position) {
        try {
            if (position == 0) {
                startActivityForResult(FreeTextPopup.createTextIntent(this.media.getCaption(), false, 100, null, null, null, this), 8977);
                return;
            }
            // newValue starts true and is cleared when the flag is already set, so each click
            // toggles the flag.
            boolean newValue = true;
            if (position == 1) {
                if (this.media.getDisplayOnFirstPage().booleanValue()) {
                    newValue = false;
                }
                this.media.setDisplayOnFirstPage(Boolean.valueOf(newValue));
                this.media.Save();
            } else if (position == 2) {
                if (this.media.getExcludeFromReport().booleanValue()) {
                    newValue = false;
                }
                this.media.setExcludeFromReport(Boolean.valueOf(newValue));
                this.media.Save();
            } else {
                return;
            }
            refreshDetailRows();
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Used by InspectionPhotoList, which passes the row key string; onCreate parses it as a UUID.
     */
    public static Intent createIntent(String mediaGuid, Context context) {
        Intent intent = new Intent(context, PhotoDetailsActivity.class);
        intent.putExtra("InspectionMediaGuid", mediaGuid);
        return intent;
    }

    /**
     * The row order here must match the positions tested in onDetailRowClicked.
     */
    private void refreshDetailRows() {
        try {
            this.detailItems.clear();
            this.detailItems.add(new TextListItem(getString(R.string.photo_details_photocaption), this.media.getCaption(), "caption"));
            this.detailItems.add(new CheckBoxListItem(getString(R.string.photo_details_isdefault), this.media.getDisplayOnFirstPage().booleanValue(), "default", false));
            this.detailItems.add(new CheckBoxListItem(getString(R.string.photo_details_excludefromreport), this.media.getExcludeFromReport().booleanValue(), "exclude", false));
            this.detailsAdapter.invalidateCache();
            this.detailsAdapter.notifyDataSetChanged();
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * The request code is not checked. The caption editor is the only activity started from here,
     * so any OK result is taken as a new caption from its "NewValue" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                this.media.setCaption(data.getStringExtra("NewValue"));
                this.media.Save();
                refreshDetailRows();
            } catch (AppException e) {
                ErrorNotifier.showError(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_photo_details);
        this.detailsListView = findViewById(R.id.photo_details_listview);
        this.detailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                PhotoDetailsActivity.this.onDetailRowClicked(i);
            }
        });
        // The adapter is attached before the record is loaded, so the list stays empty if the
        // lookup fails.
        this.detailsAdapter = new ListItemAdapter(AutoCheck.getAppContext(), this.detailItems);
        this.detailsListView.setAdapter(this.detailsAdapter);
        this.mediaGuid = getIntent().getStringExtra("InspectionMediaGuid");
        try {
            this.media = InspectionMedia.getInspectionMedia(UUID.fromString(this.mediaGuid));
            refreshDetailRows();
        } catch (AppException e) {
            ErrorNotifier.showError(e);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_details, menu);
        return true;
    }

    /**
     * Menu item selections are left entirely to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        menuItem.getItemId();
        return super.onOptionsItemSelected(menuItem);
    }
}
