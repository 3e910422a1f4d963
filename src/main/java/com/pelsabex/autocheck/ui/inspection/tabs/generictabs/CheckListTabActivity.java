/*
 * Shows the current inspection's checklist as a list and lets the user confirm items or record
 * negative details and a photo for them, saving each change back into the inspection's checklist
 * XML. loadItems rebuilds the rows and recomputes allConfirmed, and each row's key is its index
 * into checkList.checkListItems, which is how the click handlers find the item again. A touch
 * listener records where the finger landed, and the item click listener uses that to choose
 * between toggling an item and opening the details activity. Results from the details activity are
 * applied to the item at selectedPosition. allConfirmed decides whether leaving the tab warns the
 * user and whether reset reports acceptance or rejection.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.xml.CheckListItem;
import com.pelsabex.autocheck.model.xml.CheckListXml;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.forms.InspectionFormFragment;
import app.list.CheckListItem2;
import app.list.ListItem;
import app.list.ListItemAdapter;

import session.AppSession;
import session.AppSettings;

import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CheckListTabActivity extends InspectionFormFragment {

    View  rootView           = null;
    ListView listView       = null;
    private ListItemAdapter adapter;
    List<ListItem> items = new ArrayList<>();
    /**
     * Index of the item whose details activity is open; onActivityResult writes to this item, so
     * it is kept in the saved instance state.
     */
    int selectedPosition;
    Inspection inspection;
    CheckListXml checkList = null;
    /**
     * X coordinate of the last touch on the list, written by the touch listener before the item
     * click listener reads it.
     */
    int touchX;
    /**
     * True only when every item is either confirmed or has negative details; recomputed on every
     * loadItems call.
     */
    boolean allConfirmed = false;

    /**
     * Reloads the inspection using the session's inspection id, parses its checklist XML and
     * rebuilds the rows. Row keys are decimal indexes, so the third item gets key "2", and the
     * subtitle is quantity and name, so Quantity 2 and Name "Tyre" give "2 x Tyre".
     */
    private void loadItems()
    {
        try
        {
            // Starts true and is cleared by any unhandled item, so an empty checklist counts as
            // all confirmed.
            allConfirmed = true;
            items.clear();
            inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            checkList = new CheckListXml(inspection.getCheckList());

            int index = 0;
            for (CheckListItem item : checkList.checkListItems)
            {
                boolean hasDetails = !StringUtils.isEmpty(item.NegativeDetails);
                // Only "1", compared without case, means confirmed; null, empty or "0" all mean
                // unconfirmed.
                boolean isConfirmed = !StringUtils.isEmpty(item.IsConfirmed) && item.IsConfirmed.equalsIgnoreCase("1");

                CheckListItem2 listItem = new CheckListItem2(item.Description, String.format("%s x %s", item.Quantity, item.Name), String.format("%d", index), "", isConfirmed, hasDetails);

                items.add(listItem);
                ++index;

                // An item with negative details counts as handled even though it is not confirmed.
                if (!hasDetails && !isConfirmed)
                {
                    allConfirmed = false;
                }
            }

            // Update the ListView to reflect the changes in the adapter
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            // On failure the error is shown and the list may keep only the rows built before the
            // exception.
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public boolean isAvailable()
    {
        // Asks only when some item is unhandled and the warning setting is on; the user's yes or
        // no decides whether the tab may be left.
        if (!allConfirmed && AppSettings.isShowIncompleteWarning())
        {
            return AlertDialogs.askYesNo(getText(R.string.inspection_tab_incompletewarning), rootView.getContext());
        }

        return true;
    }

    @Override
    public void reset()
    {
        // Uses allConfirmed from the most recent loadItems call.
        if (allConfirmed)
        {
            notifyAccepted();
        }
        else
        {
            notifyRejected();
        }
    }

    /**
     * Opens the details activity for any item, whatever its state, and does nothing in read-only
     * sessions; selectedPosition tells onActivityResult which item to update.
     */
    protected void openItemDetails(ListItem item)
    {
        if (AppSession.getInstance().readOnly)
        {
            return;
        }

        int position = Integer.parseInt(item.getKey());
        selectedPosition = position;
        CheckListItem chkListItem = checkList.checkListItems.get(position);
        String details = chkListItem.NegativeDetails;
        // An empty PhotoGuid is passed as null; a non-empty one must parse as a UUID or fromString
        // throws.
        UUID photoGuid = StringUtils.isEmpty(chkListItem.PhotoGuid) ? null : UUID.fromString(chkListItem.PhotoGuid);

        Intent intent = CheckListDetailsActivity.createIntent(details, photoGuid, rootView.getContext());
        // Request code 8970 is the one onActivityResult checks before applying the details.
        startActivityForResult(intent, 8970);
    }

    /**
     * A plain item with neither details nor photo has its confirmation toggled; an item with
     * either opens the details activity instead.
     */
    protected void handleItemClick(ListItem item)
    {
        try
        {
            if (AppSession.getInstance().readOnly)
            {
                return;
            }

            int position = Integer.parseInt(item.getKey());
            CheckListItem chkListItem = checkList.checkListItems.get(position);

            if (StringUtils.isEmpty(chkListItem.NegativeDetails) && StringUtils.isEmpty(chkListItem.PhotoGuid))
            {
                // Flips the flag: "1" becomes "0", and any other value becomes "1".
                chkListItem.IsConfirmed = (StringUtils.isEmpty(chkListItem.IsConfirmed) || !chkListItem.IsConfirmed.equalsIgnoreCase("1")) ? "1" : "0";

                // Writes the whole checklist back as XML and saves it, then reloads so the row and
                // allConfirmed show the new state.
                inspection.setCheckList(checkList.toXml());
                inspection.Save();

                loadItems();
            }
            else
            {
                selectedPosition = Integer.parseInt(item.getKey());
                String details = chkListItem.NegativeDetails;
                UUID photoGuid = StringUtils.isEmpty(chkListItem.PhotoGuid) ? null : UUID.fromString(chkListItem.PhotoGuid);

                Intent intent = CheckListDetailsActivity.createIntent(details, photoGuid, rootView.getContext());
                startActivityForResult(intent, 8970);
            }
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only OK results with this request code are applied; a cancelled details activity leaves
        // the item as it was.
        if (requestCode == 8970 && resultCode == Activity.RESULT_OK)
        {
            try
            {
                // "done" stores the details and photo and clears the confirmation, because the
                // item now carries a negative finding.
                if (data.getStringExtra("CloseMode").equalsIgnoreCase("done"))
                {
                    String details = data.getStringExtra("DetailsText");
                    String photoGuid = data.getStringExtra("PhotoGuid");
                    CheckListItem chkListItem = checkList.checkListItems.get(selectedPosition);

                    chkListItem.NegativeDetails = details;
                    chkListItem.PhotoGuid = photoGuid;
                    chkListItem.IsConfirmed = "0";

                    inspection.setCheckList(checkList.toXml());

                    inspection.Save();
                }
                else
                {
                    // Any other close mode removes the finding: the linked photo media is marked
                    // inactive and saved, and its photo is deleted before the fields are cleared.
                    CheckListItem chkListItem = checkList.checkListItems.get(selectedPosition);

                    if (!StringUtils.isEmpty(chkListItem.PhotoGuid))
                    {
                        try
                        {
                            InspectionMedia media = InspectionMedia.getInspectionMedia(UUID.fromString(chkListItem.PhotoGuid));
                            media.setInactive(true);
                            media.Save();
                            media.deletePhoto();
                        }
                        catch (Exception e)
                        {
                            // A media failure is reported but does not stop the item from being
                            // cleared and saved.
                            ErrorNotifier.showError(e);
                        }
                    }

                    chkListItem.NegativeDetails = null;
                    chkListItem.PhotoGuid = null;
                    chkListItem.IsConfirmed = "0";

                    inspection.setCheckList(checkList.toXml());

                    inspection.Save();
                }

                // Both branches reload so the list and allConfirmed reflect the saved checklist.
                loadItems();
            }
            catch (Exception ex)
            {
                ErrorNotifier.showError(ex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedPosition", selectedPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_check_list_tab, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_check_list_tab, container, false);

        if (savedInstanceState != null)
        {
            // Falls back to the current value when the key is absent.
            selectedPosition = savedInstanceState.getInt("selectedPosition", selectedPosition);
        }

        listView = (ListView) rootView.findViewById(R.id.fragment_dynamic_checklist_listview);
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                touchX = (int) event.getX();
                // Returning false lets the list still handle the tap as an item click.
                return false;
            }
        });

        // Item click listener: a tap near the right edge toggles, elsewhere opens the details
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long l)
            {
                // With a row 1080 px wide the threshold is 830, so a tap at x 900 toggles and a
                // tap at x 500 opens the details.
                if (touchX > v.getWidth() - 250)
                {
                    handleItemClick((ListItem) adapter.getItemAtPosition(position));
                }
                else
                {
                    openItemDetails((ListItem) adapter.getItemAtPosition(position));
                }
            }
        });

        // The adapter must exist before loadItems runs, because loadItems calls into it.
        adapter = new ListItemAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        loadItems();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
