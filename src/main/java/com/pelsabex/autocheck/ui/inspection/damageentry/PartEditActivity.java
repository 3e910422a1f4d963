/*
 * Shows a three-row list for one part (its name, current cost and new cost) taken from the
 * launching intent, lets the user edit only the new cost through a numeric popup, and hands the
 * values back when the save menu item is chosen. onCreate reads the extras and wires the list to
 * the rows list; refreshRows rebuilds those rows from the partName, currentCost and newCost
 * fields. onRowClicked starts the popup, and onActivityResult stores the popup's value and then
 * rebuilds the rows. pendingRequest records which row opened the popup, so the result reaches the
 * right field.
 */
package com.pelsabex.autocheck.ui.inspection.damageentry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.base.PermissionIdleActivity;

import app.list.DualLineItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.TextListItem;

import app.util.ErrorNotifier;
import app.util.StringUtils;

public class PartEditActivity extends PermissionIdleActivity
{
    ListItemAdapter adapter;
    /**
     * Backing list shared with the adapter; refreshRows clears and refills this same instance, so
     * the adapter sees changes without being recreated.
     */
    List<ListItem> rows;
    ListView listView;
    public Integer partId;
    public String partName;
    /**
     * Costs are kept as unformatted strings; a value that does not parse as BigDecimal makes
     * refreshRows stop with an error after the rows were cleared.
     */
    public String currentCost;
    public String newCost;
    /**
     * Position of the row whose popup is open, or -1 when none; cleared in onCreate and after
     * every activity result.
     */
    private int pendingRequest = -1;

    public PartEditActivity()
    {
        rows = new ArrayList<ListItem>();
    }

    @Override
    protected void onCreate(Bundle $savedInstanceState)
    {
        super.onCreate($savedInstanceState);

        setContentView(R.layout.activity_part_edit);

        pendingRequest = -1;

        try
        {
            Intent $i = getIntent();
            // A missing PartId gives -1, and any of the string extras may be null.
            partId = getIntent().getIntExtra("PartId",-1);
            partName = getIntent().getStringExtra("PartName");
            currentCost = getIntent().getStringExtra("CurrentCost");
            newCost = getIntent().getStringExtra("NewCost");

            listView = (ListView) findViewById(R.id.part_edit_listview);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> $parent, View $view, int $position, long $id)
                {
                    onRowClicked($position);
                }
            });

            // The adapter has to exist before refreshRows runs, because refreshRows notifies it.
            adapter = new ListItemAdapter(this, rows);
            listView.setAdapter(adapter);

            refreshRows();
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    private void refreshRows()
    {
        try
        {
            rows.clear();

            String $newValue = null;
            // A null current cost shows as a zero amount, while a null or empty new cost leaves
            // the New Cost row blank.
            BigDecimal $oldCostDecimal = new BigDecimal(0);

            if(currentCost != null)
            {
                $oldCostDecimal = new BigDecimal(currentCost);
            }

            BigDecimal $costDecimal = null;

            // newCost is tested with isEmpty, so an empty string counts as no value here, unlike
            // currentCost which is only checked for null.
            if(!StringUtils.isEmpty(newCost))
            {
                $costDecimal = new BigDecimal(newCost);
            }


            // Row keys "0", "1" and "2" follow the list positions, and onRowClicked treats only
            // position 2 as editable.
            DualLineItem $partRow = new DualLineItem("Part","","0",partName);
            rows.add($partRow);

            // Formats with the device's default-locale currency, e.g. BigDecimal("12.5") appears
            // as "$12.50" under a US locale.
            TextListItem $oldCostRow = new TextListItem("Current Cost",NumberFormat.getCurrencyInstance().format($oldCostDecimal),"1");
            rows.add($oldCostRow);

            if($costDecimal != null)
            {
                $newValue = NumberFormat.getCurrencyInstance().format($costDecimal);
            }

            TextListItem $costRow = new TextListItem("New Cost",$newValue,"2");
            rows.add($costRow);

            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    private void onRowClicked(int $position)
    {
        //edit the item
        if($position == 2)
        {
            // Remembered so onActivityResult knows the returned value belongs to the New Cost row.
            pendingRequest = 2;

            // The popup is seeded with the raw newCost string, not the formatted text shown in the
            // row; its result comes back under request code 8961.
            Intent $i = FreeTextPopup.createNumericIntent(newCost,true,8,null,null,null,this);
            startActivityForResult($i,8961);
        }
    }

    @Override
    public void onActivityResult(int $requestCode, int $resultCode, Intent $data)
    {
        // Another request code or a cancelled popup leaves newCost unchanged, but pendingRequest
        // is still cleared and the rows are redrawn.
        if($requestCode == 8961 && $resultCode == RESULT_OK)
        {
            switch (pendingRequest)
            {
                case 2:
                    // The popup's raw text replaces newCost and is parsed again by refreshRows.
                    newCost = $data.getStringExtra("NewValue");
                    break;
            }
        }

        pendingRequest = -1;

        refreshRows();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu $menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_part_edit, $menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem $item)
    {
        // Handle action bar item clicks here.
        int $id = $item.getItemId();

        if ($id == R.id.partedit_part_save)
        {
            // The launching intent is reused as the result, so its original extras, including
            // CurrentCost, travel back next to these overwritten ones.
            Intent $i = getIntent();
            $i.putExtra("CloseMode","Save");
            $i.putExtra("PartId",partId);
            $i.putExtra("PartName",partName);
            $i.putExtra("NewCost",newCost);

            // An embedded activity sets the result on its parent, which is the activity its caller
            // started.
            if(this.getParent() == null)
            {
                setResult(Activity.RESULT_OK,$i);
            }
            else
            {
                this.getParent().setResult(Activity.RESULT_OK,$i);
            }

            finish();
            return(true);
        }

        // Other menu items fall back to the base class handling.
        return super.onOptionsItemSelected($item);
    }
}
