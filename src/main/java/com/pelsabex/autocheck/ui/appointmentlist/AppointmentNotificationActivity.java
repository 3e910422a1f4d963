/*
 * Shows the signed-in user's unacknowledged notifications as a list and lets them accept or reject
 * each one. loadNotifications rebuilds the whole list from storage and closes the screen once none
 * remain. It runs at creation, after each accept, and after every return from another activity.
 * Accepting marks the row "ACKD" directly. Rejecting opens CancelAppointmentActivity with request
 * code 8990, and the row is marked "REJT" only if that screen reports "Cancelled". The chosen
 * notification's GUID is kept in selectedGuid and saved with instance state, so onActivityResult
 * can find the row after the round trip.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Toast;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.model.transactional.Notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.NotificationListItem;

import app.base.PermissionIdleActivity;

import session.AppSettings;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;

public class AppointmentNotificationActivity
	extends PermissionIdleActivity implements NotificationListItem.NotificationListener
{
	/**
	 * Replaced with a new adapter on every load rather than updated in place.
	 */
	ListItemAdapter notificationAdapter;
	
	String statusText = null;
	Integer selectedId = null;
	String pendingGuid = null;
	String pendingMode = null;
	
	ListView notificationListView = null;
	
	/**
	 * Read once in onCreate from the "AllowNotificationRejection" system setting, defaulting to
	 * false, and copied into every list item that is built.
	 */
	boolean allowRejection = false;
	
	/**
	 * GUID of the notification last acted on. onAction sets it and onActivityResult reads it back,
	 * so it must survive recreation through onSaveInstanceState.
	 */
	UUID selectedGuid = null;
	
	
	/**
	 * load notifications for inspector
	 */
	private void loadNotifications()
	{
		try
		{
			List<ListItem> items = new ArrayList<ListItem>();
			
			Users user = Users.getUserByName(AppSettings.getUserName());
			
			List<Notifications> notifications = Notifications.getUnacknowledgedNotificationsForUser(user.getUserID());
			// An empty result finishes the activity. Because every action ends in a reload,
			// handling the last notification closes the screen.
			if (notifications == null || notifications.size() == 0)
			{
				this.finish();
				return;
			}
			
			for (Notifications row : notifications)
			{
				NotificationListItem item = new NotificationListItem();
				item.allowReject = this.allowRejection;
				
				// For example, a notification created at 14:05 on 3 March shows as "14:05 03/03 "
				// followed by its type text. A null creation date leaves only a leading space
				// before the type.
				item.line1 = String.format("%s %s",
										row.getNotificationDateCreated() == null ? "" : DateUtils.formatWithPattern("HH:mm dd/MM", row.getNotificationDateCreated()),
										row.NotificationTypeAsText);
				
				item.line2 = String.format("Booking Ref: %s", row.BookingRef);
				
				item.line3 = row.ProductDescription;
				
				item.line4 = String.format("New Time: %s", row.getNewDate() == null ? "" : DateUtils.formatWithPattern("HH:mm dd/MM", row.getNewDate()));
				
				item.line5 = String.format("Original Time: %s", row.getOriginalDate() == null ? "" : DateUtils.formatWithPattern("HH:mm dd/MM", row.getOriginalDate()));
				
				item.line6 = String.format("Notes: %s", row.Notes);
				

				// setting the info
				item.key = row.getNotificationGUID().toString();
				// Registering this activity routes the item's Accept and Reject taps to onAction.
				// The key set above is the notification GUID string, which onAction parses back
				// with UUID.fromString.
				item.addListener(this);
				
				items.add(item);
			}

			this.notificationAdapter = new ListItemAdapter(this, items);
			this.notificationListView.setAdapter(this.notificationAdapter);

		}
		catch (Exception ex)
		{
			// Failures are reported and also shown as a short toast; the list keeps whatever
			// adapter it had before.
			ErrorNotifier.showError(ex);
			Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// CancelAppointmentActivity (8990) always sets "Mode", to "Cancelled" after saving or to
		// "Unchanged" on back; only "Cancelled" rejects the notification. Other results (the idle
		// lock screen's) carry no data.
		if (requestCode == 8990 && data.getStringExtra("Mode").equals("Cancelled"))
		{
			try
			{
				// update to reflect the rejection
				Notifications row = Notifications.getNotifications(this.selectedGuid);
				row.setNotificationStatus("REJT");
				row.Save();
			}
			catch (AppException ex)
			{
				ErrorNotifier.showError(ex);
			}
		}
		
		// The reload runs for every result, including the "Unchanged" back-out, so the list always
		// reflects what is stored.
		this.loadNotifications();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_notification);
		
		if (savedInstanceState != null)
		{
			this.selectedGuid = (UUID) savedInstanceState.getSerializable("selectedGuid");
		}
		
		this.allowRejection = SystemSettingsStore.getBooleanSetting("AllowNotificationRejection", false);

		// Must be looked up before loadNotifications, which sets its adapter on this view.
		this.notificationListView = (ListView) this.findViewById(R.id.appointment_notifications_listview);
		
		this.loadNotifications();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("selectedGuid", this.selectedGuid);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.appointment_notification, menu);
		return true;
	}


	@Override
	public void onAction(NotificationListItem.NotificationEvent event)
	{
		try
		{
			// Stored before the cancel screen is started, so the reject path in onActivityResult
			// knows which notification to update.
			this.selectedGuid = UUID.fromString(event.item.getKey());
			Notifications row = Notifications.getNotifications(this.selectedGuid);
			if (event.action.equalsIgnoreCase("Accept"))
			{
				row.setNotificationStatus("ACKD");
				row.Save();
			}
			else if (event.action.equalsIgnoreCase("Reject"))
			{
				// let the user cancel the appointment; the notification is rejected on return
				
				Intent intent = new Intent(this, CancelAppointmentActivity.class);
				intent.putExtra("AppointmentGuid", row.getNotificationAppointmentGUID().toString());
				intent.putExtra("CancellingFromNotification", true);
	            // Request code 8990 is the value onActivityResult matches to recognise the cancel
	            // screen's reply.
	            startActivityForResult(intent, 8990);
	            
	            // now wait for return response from appointment cancel activity
	            return;
			}
			
			// Only the accept path and unrecognised actions reach this reload. Reject returns
			// early and reloads when the result arrives.
			this.loadNotifications();
		}
		catch (Exception ex)
		{
			ErrorNotifier.showError(ex);
		}
	}
	

}
