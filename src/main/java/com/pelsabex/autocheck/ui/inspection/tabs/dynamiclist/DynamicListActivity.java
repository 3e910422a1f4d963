/*
 * Shows the current inspection's dynamic list entries as rows of label and value pairs and keeps
 * the form told whether every mandatory field has a value. loadItems reads the entries' XML from
 * the Inspection and pairs each field defined in the tab's Fields XML with the entry's stored
 * value, using the field labels as names. Adding or tapping a row opens
 * DynamicListDetailsActivity, and onActivityResult reloads the rows afterwards. A swipe asks for
 * confirmation, removes the entry from the XML, saves the inspection and reloads. The
 * allRequiredPresent flag worked out during loading decides whether reset() reports accepted or
 * rejected.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamiclist;

import dialogs.LookupOption;
import dialogs.SwipeDeleteHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.forms.InspectionFormFragment;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.NameValueArrayListItem;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlNode;
import app.xml.tree.XmlTreeParser;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.Tabs;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.DynamicListItem;
import com.pelsabex.autocheck.model.xml.DynamicListXml;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import session.AppSession;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class DynamicListActivity extends InspectionFormFragment {
    Button addButton;
    ListView listView;
    private View rootView = null;
    private ListItemAdapter adapter;

    /**
     * Backs the adapter, with one row per dynamic list entry in stored order and the entry's
     * LineId as the row key.
     */
    private List<ListItem> items = new ArrayList<ListItem>();
    /**
     * Cleared by any entry with a mandatory field that has no stored value; reset() reads it.
     */
    boolean allRequiredPresent = true;

    private void openItemDetails(ListItem item) {
        try {
            // The row key is parsed back into the LineId that the details screen opens;
            // openNewItemDetails passes null for a new entry.
            Intent intent = DynamicListDetailsActivity.newIntent(Integer.parseInt(item.getKey()), formName, rootView.getContext());
            startActivityForResult(intent, 8972);
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    private void openNewItemDetails() {
        try {
            Intent intent = DynamicListDetailsActivity.newIntent(null, formName, rootView.getContext());
            startActivityForResult(intent,8972);
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    private void deleteItems(int[] positions) {
        try {
            // positions[0] is used as an index into the stored entry list, which matches the row
            // order because loadItems adds rows in the same order.
            Inspection ins = Inspection.getInspection(AppSession.getInstance().inspectionId);
            DynamicListXml list = new DynamicListXml(ins.getDynamicList());
            list.dynamicListItems.remove(positions[0]);

            // The changed list is written back and saved before reloading, so the rows show what
            // was stored.
            ins.setDynamicList(list.toXml());
            ins.Save();

            loadItems();
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
    }

    private void confirmDelete(final int[] positions) {
        AlertDialogs.showOkCancel("Are you sure you wish to delete this item?", rootView.getContext(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE, so only the OK button deletes.
                if (which == -1) {
                    dialog.dismiss();
                    deleteItems(positions);
                }
            }
        });
    }

    /**
     * Rebuilds every row from stored data and works out allRequiredPresent again as it goes.
     */
    private void loadItems() {
        try {
            Inspection ins = Inspection.getInspection(AppSession.getInstance().inspectionId);

            String fields = Tabs.getTabByKey(formName).getFields();

            DynamicListXml list = new DynamicListXml(ins.getDynamicList());
            items.clear();
            allRequiredPresent = true;

            // The Fields XML is parsed once, and each entry then walks its top-level field nodes
            // in order.
            XmlNode root = new XmlTreeParser().parse(new ByteArrayInputStream(fields.getBytes()));
            for(DynamicListItem it: list.dynamicListItems) {
                List<String> names = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                AttributedTagNode child = (AttributedTagNode)root.getFirstChild();
                // The do-while reads the first child before checking it, so the Fields XML is
                // expected to hold at least one field node.
                do { // need to get the friendly names from the Fields data
                    String variable = null;
                    String label = "";
                    String controlType = null;
                    boolean mandatory = false;
                    Iterator<XmlAttribute> atit = child.getAttributes().iterator();
                    while(atit.hasNext()) {
                        XmlAttribute att = atit.next();
                        // The attributes give the field's key (xmK), its label (lblT), its control
                        // type (cTyp) and, for the value "1", whether it is mandatory (isM).
                        if(att.getName().equalsIgnoreCase("xmK")) {
                            variable = att.getValue();
                        } else if(att.getName().equalsIgnoreCase("lblT")) {
                            label = att.getValue();
                        } else if(att.getName().equalsIgnoreCase("cTyp")) {
                            controlType = att.getValue();
                        } else if(att.getName().equalsIgnoreCase("isM")) {
                            mandatory = att.getValue().equalsIgnoreCase("1");
                        }
                    }

                    // names and values gain exactly one entry per field, so the pairs stay aligned.
                    names.add(label);
                    boolean found = false;
                    for(LookupOption dli: it.DataList) {
                        if(dli.getKey().equalsIgnoreCase(variable)) {
                            // For "cmbo" fields the stored value is a lookup ID, shown as its
                            // Lookup text; an empty ID shows as "".
                            if("cmbo".equalsIgnoreCase(controlType)) {
                                String key = dli.getValue();
                                if (StringUtils.isEmpty(key)) {
                                    values.add("");
                                } else {
                                    values.add(Lookup.getValue(Integer.parseInt(key)));
                                }
                            } else {
                                values.add(dli.getValue());
                            }

                            found = true;
                            break;
                        }
                    }

                    // A field with no stored value still gets a " " placeholder so names and
                    // values stay aligned, and a missing mandatory one marks the list as
                    // incomplete.
                    if(!found) {
                        values.add(" ");
                        if(mandatory) {
                            allRequiredPresent = false;
                        }
                    }

                    child = (AttributedTagNode)child.getNextSibling();
                } while(child != null);

                items.add(new NameValueArrayListItem(names.toArray(new String[0]), values.toArray(new String[0]), String.valueOf(it.LineId)));
            }

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        } finally {
            // The refresh is in finally, so the list redraws even if loading failed partway.
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        }
    }

    private void setupSwipeDelete() {
        // Every row may be swiped, and each swipe is routed through the confirmation dialog.
        SwipeDeleteHelper.Callback cb = new SwipeDeleteHelper.Callback() {
            @Override
            public boolean canDelete(int position) {
                return true;
            }

            @Override
            public void onDelete(ListView listView, int[] reverseSortedPositions) {
                confirmDelete(reverseSortedPositions);
            }
        };

        SwipeDeleteHelper helper = new SwipeDeleteHelper(listView, cb);
        listView.setOnTouchListener(helper);
        listView.setOnScrollListener(helper.getScrollListener());
    }

    @Override
    public void reset() {
        if(allRequiredPresent) {
            notifyAccepted();
        } else {
            notifyRejected();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rows are reloaded for every returning request, whatever its code or result, before the
        // base class handles it.
        loadItems();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_dynamic_list, container, false);
        addButton = (Button)rootView.findViewById(R.id.dynamic_list_add_button);
        listView = (ListView)rootView.findViewById(R.id.dynamic_list_listview);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewItemDetails();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItemDetails(items.get(position));
            }
        });

        setupSwipeDelete();

        // The adapter shares the items list, so loadItems only has to change items and notify.
        adapter = new ListItemAdapter(AutoCheck.getAppContext(), items);
        listView.setAdapter(adapter);

        // Rows are filled before the view is returned, after the adapter exists, because loadItems
        // refreshes it in finally.
        loadItems();

        return rootView;
    }
}
