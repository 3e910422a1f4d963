package com.pelsabex.autocheck.ui.helpers;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelsabex.autocheck.R;

import java.util.ArrayList;

import app.base.PermissionIdleActivity;

/**
 * Ticks any number of the strings passed in "Strings". The ticked ones go back as "SelectedItems"
 * on the launching intent, so its "tag" comes back too.
 */
public class TextListMultiSelectActivity extends PermissionIdleActivity {
    ListView listView;
    ArrayList<String> strings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_list_multi_select);
        strings = getIntent().getStringArrayListExtra("Strings");
        if (strings == null) strings = new ArrayList<>();
        listView = findViewById(R.id.text_list_multi_select_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, strings));
        findViewById(R.id.text_list_multi_select_done).setOnClickListener(v -> done());
    }

    void done() {
        ArrayList<String> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < strings.size(); i++) {
            if (checked.get(i)) selected.add(strings.get(i));
        }
        setResult(RESULT_OK, getIntent().putStringArrayListExtra("SelectedItems", selected));
        finish();
    }
}
