/*
 * Shows the details of an appointment notification and lets the user accept, reject or acknowledge
 * it. onCreate reads the AllowNotificationRejection setting, loads the notification named by the
 * notificationGUID extra along with its appointment and product, then calls buildRows. The setting
 * decides whether the last row offers Accept and Reject or a single Acknowledge button.
 * onItemAction saves the chosen status and closes the screen.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Notifications;

import app.base.PermissionIdleActivity;

import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.RealButtonsListItem;
import app.list.SingleValueItem;

import app.util.ErrorNotifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NotificationDetailActivity extends PermissionIdleActivity implements ListItem.ItemActionListener {

    Notifications notification;
    Appointment appointment;
    Product product;
    /**
     * Taken from the AllowNotificationRejection setting, false when unset; it picks the button
     * labels.
     */
    Boolean allowRejection;

    /**
     * Lines show the created time with the notification type, the booking reference, the product
     * description, the new time, the original time and the notes; any missing value shows as blank
     * text. Times use the pattern h:mm a dd/MM, so a quarter past two in the afternoon reads 2:15
     * PM followed by day/month.
     */
    private void buildRows()
    {
        if (notification == null)
            return;

        try {
            ListView listView  = (ListView)findViewById(R.id.notification_detail_listview);
            List<ListItem> rows = new ArrayList<ListItem>();

            HeaderItem blk0 = new HeaderItem("");
            rows.add(blk0);

            SingleValueItem item1;
            SimpleDateFormat fmt = new SimpleDateFormat("h:mm a dd/MM");

            String infoString = String.format("%s %s",
                    notification.getNotificationDateCreated() == null ? "" : fmt.format(notification.getNotificationDateCreated()),
                    notification.getNotificationTypeAsTextForUI());
            item1 = new SingleValueItem(infoString, "tag");
            rows.add(item1);

            infoString = String.format("Booking Ref: %s",  appointment == null ? "" : appointment.getBookingRef());
            item1 = new SingleValueItem(infoString, "tag");
            rows.add(item1);

            String sProdDesc = "";
            if (product != null)
                sProdDesc = product.getProductDescription();
            item1 = new SingleValueItem(sProdDesc, "tag");
            rows.add(item1);

            infoString = String.format("New Time: %s",  notification.getNewDate() == null ? "" : fmt.format(notification.getNewDate()));
            item1 = new SingleValueItem(infoString, "tag");
            rows.add(item1);

            infoString = String.format("Original Time: %s",  notification.getOriginalDate() == null ? "" : fmt.format(notification.getOriginalDate()));
            item1 = new SingleValueItem(infoString, "tag");
            rows.add(item1);

            infoString = String.format("Notes: %s",  notification.Notes == null ? "" : notification.Notes);
            item1 = new SingleValueItem(infoString, "tag");
            rows.add(item1);

            HeaderItem blk2 = new HeaderItem("");
            rows.add(blk2);

            // Unboxed only here. It is assigned before notification in onCreate, so it is not null
            // once the check on notification above has passed.
            if (allowRejection) {
                List<String> labels = new ArrayList<String>();
                // append the accept and reject buttons
                labels.add("Accept");
                labels.add("Reject");
                RealButtonsListItem butItem = new RealButtonsListItem(labels, "action", this);

                rows.add(butItem);
            }
            else {
                List<String> labels = new ArrayList<String>();
                // append the acknowledge button
                labels.add("Acknowledge");
                labels.add("");
                RealButtonsListItem butItem = new RealButtonsListItem(labels, "action", this);

                rows.add(butItem);
            }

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

        // get the notification guid
        try {
            // Read first, so it is set whenever notification ends up loaded.
            allowRejection = SystemSettingsStore.getBooleanSetting("AllowNotificationRejection", false);

            notification = null;

            Intent guidIntent = getIntent();
            String gstr = guidIntent.getStringExtra("notificationGUID");
            UUID guid = gstr == null ? null : UUID.fromString(gstr);

            if (guid != null) {
                notification = Notifications.getNotifications(guid);

                boolean ntype = notification.isAcknowledgeAppointmentCreationOrChange();
                if (ntype) {
                    appointment = Appointment.getAppointment(notification.getNotificationAppointmentGUID());
                    if (appointment != null) {
                        // Copies the appointment's notes onto the notification in memory so the
                        // Notes line shows them.
                        notification.Notes = appointment.getNotes();
                        product = Product.getProduct(appointment.getProductID());
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }

        buildRows();

    }


    /**
     * Index 0 (Accept or Acknowledge) saves status ACKD and index 1 (Reject) saves REJT. After a
     * successful save, the screen returns RESULT_OK with its launching intent. A failed save is
     * reported and the screen stays open.
     */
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
