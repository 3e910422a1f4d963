/*
 * A fragment that lists the items of the section currently selected in the session navigation,
 * each with a status icon worked out from the inspection's stored results, and opens an item's
 * detail screen on tap. loadItems parses the inspection result XML and, for each item, uses the
 * first matching result in the section to decide whether it is failed and whether it is complete.
 * When the detail screen returns, onActivityResult copies each result's IsComplete flag onto the
 * navigation tree and recomputes the section's complete flag. It then opens the next or previous
 * item for SaveAndNext or SaveAndPrev, or reloads the list. Read-only sessions cannot open items.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.damagetabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Items;
import com.pelsabex.autocheck.model.referential.TypeResultCode;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.ResultComponent;
import com.pelsabex.autocheck.ui.inspection.damageentry.ItemDetailActivity;

import navigation.SectionNode;
import navigation.TreeNode;

import app.forms.InspectionFormFragment;

import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueImageItem;

import session.AppSession;

import java.util.ArrayList;
import java.util.List;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class ItemListViewController extends InspectionFormFragment
{
    ListItemAdapter adapter;
    List<ListItem> rows;
    ListView listView;
    View rootView;
    public Integer selectedItemId;
    /**
     * Position of the last tapped row; onActivityResult steps it when the detail screen closes
     * with SaveAndNext or SaveAndPrev.
     */
    Integer selectedPosition;

    public ItemListViewController()
    {
        rows = new ArrayList<ListItem>();
        selectedPosition = null;
    }

    private SectionNode currentSection()
    {
        // Assumes the navigation's current node is a section node; the cast fails otherwise.
        return((SectionNode)AppSession.getInstance().navigation.currentNode());
    }

    private void loadItems()
    {
        try
        {
            //read inspection and all it results
            Inspection $inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            // Results are read fresh from the stored inspection each time, so the icons reflect
            // the latest saved data.
            InspectionResultXml $resultXml = new InspectionResultXml($inspection.getResults());

            //we now need to load all the items for the section we are editing
            rows.clear();

            for(TreeNode $itemNode : currentSection().items)
            {
                Items $item = Items.getItems($itemNode.itemId);

                // The row key is the item id as text; openItem parses it back into the id.
                SingleValueImageItem $row = new SingleValueImageItem($item.getReportName(),String.valueOf($item.getItemID().intValue()));

                //find and set the status
                boolean $complete = false;

                boolean $isFail = false;

                for(InspectionResult $result : $resultXml.results)
                {
                    // Results that belong to other sections are skipped, since item ids are
                    // matched only inside the current section.
                    if(Integer.parseInt($result.SectionId) != currentSection().sectionId)
                        continue;

                    if(Integer.parseInt($result.ItemId) == $item.getItemID())
                    {
                        //only the first result for this item is used
                        if($result.TypeResultCodeId == null || $result.TypeResultCodeId.length() == 0)
                            break;

                        //check if the result code is a failure and if all its components are complete
                        TypeResultCode $code = TypeResultCode.getTypeResultCodes(Integer.parseInt($result.TypeResultCodeId));

                        // A failing code is complete only when it has at least one component and
                        // every component's IsComplete is exactly "1"; e.g. components "1" and
                        // null give incomplete, shown as statusfault.
                        if($code.isOfFailType())
                        {
                            $complete = true;
                            $isFail = true;

                            if($result.ResultComponentList != null && $result.ResultComponentList.size() > 0)
                            {
                                for(ResultComponent $component : $result.ResultComponentList)
                                {
                                    if($component.IsComplete == null || !$component.IsComplete.equals("1"))
                                    {
                                        $complete = false;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                $complete = false;
                            }
                        }
                        else
                        {
                            $isFail = false;
                            $complete = true;
                        }

                        // A complete item that needs mandatory aux data but has none stored is
                        // marked incomplete, unless its code is of the NA type, and this also
                        // clears the section's complete flag.
                        if(!$code.isOfNAType() && $complete && $item.getHasAuxData() && $item.getAuxMandatory())
                        {
                            if($result.ResultAuxData == null || $result.ResultAuxData.length() == 0)
                            {
                                $complete = false;

                                ((SectionNode)AppSession.getInstance().navigation.currentNode()).complete = false;
                            }
                        }

                        break;
                    }
                }

                // Complete and failed shows statuscompletefault, complete only shows
                // statuscomplete, failed only shows statusfault, and neither shows no icon.
                if($complete)
                {
                    if($isFail)
                    {
                        $row.setImageResId(R.drawable.statuscompletefault);
                    }
                    else
                    {
                        $row.setImageResId(R.drawable.statuscomplete);
                    }
                }
                else
                {
                    if($isFail)
                    {
                        $row.setImageResId(R.drawable.statusfault);
                    }
                    else
                    {
                        $row.clearImage();
                    }
                }

                rows.add($row);
            }

            // The list is refreshed only after every row has been rebuilt.
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        }
        catch (AppException e)
        {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_item_list_view_controller, container,false);

        listView = (ListView) rootView.findViewById(R.id.itemActivity_listview);

        // The adapter shares the rows list, so loadItems can refill it in place.
        adapter = new ListItemAdapter(AutoCheck.getAppContext(),rows);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> $parent, View $view, int $position, long $id)
            {
                // Stored before opening, so a later save and step can move relative to this row.
                selectedPosition = $position;
                openItem((ListItem)$parent.getItemAtPosition($position));
            }
        });

        loadItems();

        return(rootView);
    }

    protected void openItem(ListItem $item)
    {
        // Read-only sessions do nothing on tap.
        if(AppSession.getInstance().readOnly)
            return;

        try
        {
            int $id = Integer.parseInt($item.getKey());

            // ParentSectionName is always sent as an empty string.
            String $tabName = "";
            Intent $i = new Intent(rootView.getContext(),ItemDetailActivity.class);
            $i.putExtra("ItemID",$id);
            $i.putExtra("ParentSectionName",$tabName);
            $i.putExtra("LaunchedAsDialog",false);

            // A null or empty section name is sent as an empty title.
            String $sectionName = (!StringUtils.isEmpty(currentSection().sectionName) ? currentSection().sectionName : "");

            $i.putExtra("TabTitle",$sectionName);
            // Request code 8997 is what onActivityResult matches to recognise this detail screen.
            startActivityForResult($i,8997);
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * For each result, finds the first displayed section node under an inspection node with the
     * same section id and, in it, the item with the same item id, then sets that item's complete
     * flag. Only that first match is updated, and results with no matching node change nothing.
     */
    private void syncCompletionFromResults()
    {
        try
        {
            Inspection $inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml $resultXml = new InspectionResultXml($inspection.getResults());

            for(InspectionResult $result : $resultXml.results)
            {
                boolean $finished = false;

                for(TreeNode $node : AppSession.getInstance().navigation.nodes)
                {
                    if(!$node.isInspection)
                        continue;

                    for(TreeNode $childNode : $node.children)
                    {
                        // Assumes every child of an inspection node is a section node.
                        SectionNode $sectionNode = (SectionNode)$childNode;

                        if($sectionNode.doNotDisplay)
                            continue;

                        if($sectionNode.sectionId != Integer.parseInt($result.SectionId))
                            continue;

                        for(TreeNode $itemNode : $sectionNode.items)
                        {
                            if($itemNode.itemId == Integer.parseInt($result.ItemId))
                            {
                                $finished = true;
                                // Anything other than exactly "1", including null or "0", marks
                                // the item incomplete.
                                $itemNode.complete = "1".equals($result.IsComplete);
                                break;
                            }
                        }

                        if($finished)
                            break;
                    }

                    if($finished)
                        break;
                }
            }
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public void onActivityResult(int $requestCode, int $resultCode, Intent $data)
    {
        if ($requestCode == 8997)
        {
            // Runs for any return from the detail screen, even when it was cancelled or sent no
            // data.
            syncCompletionFromResults();

            if($data == null)
                return;

            //we might be swiping
            if($data.hasExtra("CloseMode"))
            {
                String $closeMode = $data.getStringExtra("CloseMode");

                // Any other close mode, or none, skips both the section recheck and the list
                // reload.
                if($closeMode != null && ($closeMode.equals("Save") || $closeMode.equals("SaveAndNext") || $closeMode.equals("SaveAndPrev")))
                {
                    boolean $fromSwipingForward = $closeMode.equals("SaveAndNext");
                    boolean $fromSwipingBackward = $closeMode.equals("SaveAndPrev");

                    // Starts true, so a section with no stored results at all is marked complete.
                    boolean $complete = true;

                    //if we come back from this detail form, check that all items are now complete
                    try
                    {
                        Inspection $inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                        InspectionResultXml $resultXml = new InspectionResultXml($inspection.getResults());

                        //get the section we are working with
                        int $sectionId = ((SectionNode)AppSession.getInstance().navigation.currentNode()).sectionId;

                        for(InspectionResult $result : $resultXml.results)
                        {
                            if(Integer.parseInt($result.SectionId) == $sectionId)
                            {
                                // An empty result code leaves code null, which still lets the
                                // mandatory aux data check apply.
                                TypeResultCode $code = null;

                                if($result.TypeResultCodeId != null && $result.TypeResultCodeId.length() > 0)
                                {
                                    $code = TypeResultCode.getTypeResultCodes(Integer.parseInt($result.TypeResultCodeId));
                                }

                                // A single result with an empty or "0" IsComplete makes the whole
                                // section incomplete.
                                if(StringUtils.isEmpty($result.IsComplete) || $result.IsComplete.equals("0"))
                                {
                                    $complete = false;
                                    break;
                                }

                                Items $item = Items.getItems(Integer.parseInt($result.ItemId));

                                if(($code == null || !$code.isOfNAType()) && $item.getHasAuxData() && $item.getAuxMandatory() && StringUtils.isEmpty($result.ResultAuxData))
                                {
                                    $complete = false;
                                    break;
                                }
                            }
                        }

                        // This replaces any complete flag that loadItems set earlier for the
                        // section.
                        AppSession.getInstance().navigation.currentNode().complete = $complete;
                    }
                    catch (AppException e)
                    {
                        ErrorNotifier.showError(e);
                    }

                    // SaveAndNext opens the following row unless the last row was just saved, and
                    // SaveAndPrev mirrors this at the first row; e.g. with 5 rows and
                    // selectedPosition 4, SaveAndNext falls through to loadItems.
                    if($fromSwipingForward && selectedPosition < (rows.size() - 1))
                    {
                        selectedPosition++;
                        openItem((ListItem)listView.getAdapter().getItem(selectedPosition));
                        return;
                    }
                    else if($fromSwipingBackward && selectedPosition > 0)
                    {
                        selectedPosition--;
                        openItem((ListItem)listView.getAdapter().getItem(selectedPosition));
                        return;
                    }

                    // Reached when no step was taken, so the icons are rebuilt from the newly
                    // saved results.
                    loadItems();
                }
            }
        }
    }
}
