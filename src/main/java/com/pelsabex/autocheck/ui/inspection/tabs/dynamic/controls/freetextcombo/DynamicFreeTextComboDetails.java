/*
 * Lets the user pick a value from a string list passed in the ListValues extra, narrowing it as
 * they type, and returns the choice to the caller. Each change to the search box reruns
 * filterItems, which rebuilds the shared items list from listValues. Tapping a row returns that
 * row's key in the SelectedValue extra with RESULT_OK and finishes. When nothing matches, the
 * single row offered carries the typed text as its key, so the text itself goes back as a new
 * value.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.freetextcombo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.list.DualLineItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;
import app.util.StringUtils;

import com.google.common.base.Predicates;

import com.google.common.collect.Collections2;

import com.pelsabex.autocheck.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.base.PermissionIdleActivity;

public class DynamicFreeTextComboDetails extends PermissionIdleActivity {

    EditText searchBox;
    ListView resultList;
    /**
     * Shared with the adapter; filterItems refills it and onItemClick reads keys from it by
     * position.
     */
    List<ListItem> items;
    ListItemAdapter adapter;
    /**
     * Full list from the caller; filtering builds new lists and never changes this one.
     */
    ArrayList<String> listValues;

    private void filterItems() {
        adapter.clear();
        items.clear();

        // With an empty search, the full list is shown as is.
        ArrayList<String> filtered = listValues;
        String search =  String.valueOf(searchBox.getText());

        if(!StringUtils.isEmpty(search))
        {
            // Case-insensitive match on the literal search text
            filtered = new ArrayList<String>(Collections2.filter(listValues, Predicates.containsPattern("(?i)" + Pattern.quote(search))));
        }

        if(filtered.isEmpty())
        {
            // For typed "abc" with no match, this is the only row, with key "abc" and a prompt to
            // add it.
            items.add(new DualLineItem(search, "", search, "Tap to add..."));
        }
        else
        {
            for (String value : filtered) {
                items.add(new SingleValueItem(value, value));
            }
        }

        adapter.invalidateCache();
        adapter.notifyDataSetChanged();
        // Lets the options menu be rebuilt after each filter pass.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_free_text_combo_details);

        listValues = getIntent().getStringArrayListExtra("ListValues");

        searchBox = (EditText) findViewById(R.id.dynamic_free_text_combo_details_search);
        resultList = (ListView) findViewById(R.id.dynamic_free_text_combo_details_list_view);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // A SingleValueItem's key is its value, and the no-match row's key is the search
                // text, so either way the returned string is what the row shows.
                String value = items.get(position).getKey();

                Intent resultIntent = new Intent();
                resultIntent.putExtra("SelectedValue", value);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }

        });

        items = new ArrayList<ListItem>();
        adapter = new ListItemAdapter(this, items);
        resultList.setAdapter(adapter);

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering reruns on every keystroke.
                filterItems();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Fills the list before anything is typed, so all values show at first.
        filterItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dynamic_free_text_combo_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id is read but not used; handling is left to the base class.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
