/*
 * Shows one notification with its description, an optional link and an Acknowledge button, and
 * records the user's response. onCreate wires row clicks, loads the notification named by the
 * notificationGUID extra and then calls loadRows. Clicks on the link row go to onRowClicked, while
 * button presses arrive through onItemAction. A button press saves a new status on the
 * notification and closes the screen with RESULT_OK.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Notifications;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.base.PermissionIdleActivity;

import app.list.HeaderItem;
import app.list.IconFactory;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.RealButtonsListItem;
import app.list.SingleValueItem;
import app.list.SingleValueLeftImageWrappingItem;

import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NotificationDashboardSimpleNotificationDetailActivity extends PermissionIdleActivity implements ListItem.ItemActionListener {

    /**
     * Null when the intent had no GUID or loading failed, and loadRows then leaves the list empty.
     */
    Notifications notification;
    /**
     * Loaded only for notifications of the appointment creation or change kind.
     */
    Appointment appointment;
    Product product;

    ListView listView;

    /**
     * Only the row keyed url reacts. Its address opens in whatever app handles ACTION_VIEW, and
     * when no app can handle it, a dialog says so instead.
     */
    private void onRowClicked(ListItem listItem) {
        try {
            String selectedKey = listItem.getKey();

            if (StringUtils.isEmpty(selectedKey))
                return;

            if (selectedKey.equalsIgnoreCase("url")) {
                if (!StringUtils.isEmpty(notification.getNotificationURL())) {
                    // notification url is present
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getNotificationURL()));
                    if (browserIntent.resolveActivity(getPackageManager()) == null) {
                        AlertDialogs.showOkDialog(getString(R.string.noification_simple_notification_no_app_for_url), this, null);
                        return;
                    }
                    startActivity(browserIntent);
                    return;
                }
            }
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Rows in order: a Description header and the text, then a Link header and the URL row only
     * when there is a URL, then an empty header and the button row.
     */
    private void loadRows()
    {
        if (notification == null)
            return;

        try {

            List<ListItem> rows = new ArrayList<ListItem>();

            HeaderItem blk0 = new HeaderItem("Description");
            rows.add(blk0);

            SingleValueItem item1 = new SingleValueItem(notification.getNotificationDescription(), "tag");
            rows.add(item1);

            if (!StringUtils.isEmpty(notification.getNotificationURL())) {
                HeaderItem blk1 = new HeaderItem("Link");
                rows.add(blk1);

                // notification has a link
                SingleValueLeftImageWrappingItem item2 = new SingleValueLeftImageWrappingItem(notification.getNotificationURL(), "url");
                item2.setImage(IconFactory.forCode("EXTLINK"));
                rows.add(item2);
            }

            HeaderItem blk2 = new HeaderItem("");
            rows.add(blk2);

            List<String> labels = new ArrayList<String>();
            // append the acknowledge button
            labels.add("Acknowledge");
            // The second label is blank; onItemAction treats index 0 as Acknowledge.
            labels.add("");
            RealButtonsListItem butItem = new RealButtonsListItem(labels, "action", this);

            rows.add(butItem);

            ListItemAdapter adap = new ListItemAdapter(this, rows);
            listView.setAdapter(adap);
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_detail);

        listView  = (ListView)findViewById(R.id.notification_detail_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onRowClicked((ListItem) adapterView.getItemAtPosition(i));
            }
        });


        // get the notification guid
        try {
            Intent guidIntent = getIntent();
            String gstr = guidIntent.getStringExtra("notificationGUID");
            // A missing extra leaves guid null, so nothing is loaded.
            UUID guid = gstr == null ? null : UUID.fromString(gstr);

            if (guid != null) {
                notification = Notifications.getNotifications(guid);

                // The appointment is fetched only for the appointment creation or change kind, and
                // the product only when that appointment was found.
                boolean ntype = notification.isAcknowledgeAppointmentCreationOrChange();
                if (ntype) {
                    appointment = Appointment.getAppointment(notification.getNotificationAppointmentGUID());
                    if (appointment != null) {
                        product = Product.getProduct(appointment.getProductID());
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }

        loadRows();

    }


    @Override
    public void onItemAction(int itemIndex, ListItem listItem) {
        String selectedKey = listItem.getKey();
        if (selectedKey.equalsIgnoreCase("action")) {
            try {
                if (itemIndex == 0) {
                    // acknowledged
                    notification.setNotificationStatus("ACKD");
                    notification.Save();
                    setResult(Activity.RESULT_OK, this.getIntent());
                    finish();
                    return;
                }
                if (itemIndex == 1) {
                    // rejected
                    notification.setNotificationStatus("REJT");
                    notification.Save();
                    setResult(Activity.RESULT_OK, this.getIntent());
                    finish();
                    return;
                }
            }
            catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }
    }

}
