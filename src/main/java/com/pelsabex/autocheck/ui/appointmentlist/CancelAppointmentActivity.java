/*
 * Collects a cancellation reason (a "CANC" lookup) and free-text comments for one appointment,
 * then saves the cancellation after confirmation. The list has tappable rows keyed "reason" and
 * "details". handleItemClick opens either a lookup picker or a free-text popup (request 8991), and
 * each path ends in loadDetails, which redraws from the comments and cancelReasonId fields. The
 * done menu item checks isDataComplete and asks for confirmation; saveCancellation then writes the
 * data and returns "Mode" = "Cancelled", while back returns "Unchanged". Launch extras decide what
 * is written: from a notification, only the reason and comments; otherwise, the appointment and an
 * optional inspection are also set to cancelled.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import dialogs.DialogUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueImageItem;

import app.base.PermissionIdleActivity;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class CancelAppointmentActivity
	extends PermissionIdleActivity
{
	ListView detailListView = null;
    ListItemAdapter detailAdapter;
    
    String comments = null;
    /**
     * Lookup ID of the chosen reason. It stays null until one is picked, and while null
     * loadDetails shows the prompt text instead.
     */
    Integer cancelReasonId = null;
    String appointmentGuid = null;
    String inspectionGuid = null;
    
    /**
     * True when the "CancelReasonMandatory" setting is false. Together with
     * cancellingFromNotification, it enables the relaxed rules in isDataComplete.
     */
    boolean reasonOptional = false;
    /**
     * Set from the "CancellingFromNotification" extra. It changes both the validation and what
     * saveCancellation writes.
     */
    boolean cancellingFromNotification = false;
    
    
	/**
	 * decode tap, e.g. on the details to edit the comments, or on the reason to pick one
	 * @param item
	 */
	private void handleItemClick(final ListItem item)
	{
		// Keys come from the rows built in loadDetails: "details" opens the comment editor, and
		// any other key opens the reason picker.
		if (item.getKey().equalsIgnoreCase("details"))
		{
			// edit complaint details
			Intent intent = FreeTextPopup.createIntent(this.comments, false, 1000, null, null, null, this);
			// The popup's answer comes back in onActivityResult, which copies its "NewValue" extra
			// into comments.
			this.startActivityForResult(intent, 8991);
		}
		else
		{
			// which lookup
			try
			{
				// Kept final so the dialog callback can map the tapped index back to a lookup ID.
				// The labels are built in the same order, so index "which" matches.
				final List<Lookup> lookups = Lookup.getLookupsForCategory("CANC");
				
				// convert array
				List<String> values = new ArrayList<String>();
				for (Lookup value : lookups)
				{
					values.add(value.getLookupValue());
				}
				
				// bring up selector dialog
				DialogUtils.showItemDialog(	getText(R.string.cancel_appointment_spinner_title),
											CancelAppointmentActivity.this,
											values.toArray(new CharSequence[values.size()]),
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													try
													{
														cancelReasonId = lookups.get(which).getLookupID();
													}
													catch (AppException ex)
													{
														ErrorNotifier.showError(ex);
													}
													// The redraw runs even if reading the ID failed,
													// which leaves the previous reason shown.
													loadDetails();
												}
											});
			}
			catch (AppException ex)
			{
				ErrorNotifier.showError(ex);
				Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * is all the data present to do the cancellation
	 */
	private boolean isDataComplete()
	{
		// A reason plus non-empty comments always passes. Otherwise, the relaxed rules apply only
		// when rejecting from a notification or when the reason is optional. Under those rules, a
		// chosen reason passes on its own unless its second lookup value is "Y" (any case), which
		// also requires comments. For example, with the relaxed rules, a reason whose value2 is
		// "Y" and no comments gives false, while an empty value2 gives true. Without a reason the
		// method returns false.
		try
		{
			if (!StringUtils.isEmpty(this.comments) 
					&& this.cancelReasonId != null)
			{
				return true;
			}
			else if (this.cancellingFromNotification 
					|| this.reasonOptional)
			{
				// code
				if (this.cancelReasonId != null)
				{
					Lookup lookup = Lookup.getLookupValues(this.cancelReasonId);
					if (StringUtils.isEmpty(lookup.getLookupValue2()) 
							|| !lookup.getLookupValue2().equalsIgnoreCase("Y"))
					{
						// comments optional
						return true;
					}
					else
					{
						if (!StringUtils.isEmpty(this.comments))
						{
							return true;
						}
					}
				}
			}
		}
		catch(AppException ex)
		{
			ErrorNotifier.showError(ex);
			return true;
		}
		return false;
	}

	/**
	 * perform the cancel, and then close
	 */
	private void saveCancellation()
	{
		try
		{
			// The notification path does not set the appointment status or touch any inspection;
			// the calling screen marks its notification rejected instead.
			if (this.cancellingFromNotification)
			{
				Appointment appointment = Appointment.getAppointment(UUID.fromString(this.appointmentGuid));
				appointment.setCancelReasonID(this.cancelReasonId);
				appointment.setComments(this.comments);
				appointment.Save();
				
				// pass back to activity
				Intent intent = new Intent();
				intent.putExtra("Mode", "Cancelled");
				// "Mode" = "Cancelled" is the value the notification screen checks before it marks
				// its row "REJT".
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			else
			{
				// cancel appointment
				Appointment appointment = Appointment.getAppointment(UUID.fromString(this.appointmentGuid));
				appointment.setCancelReasonID(this.cancelReasonId);
				appointment.setComments(this.comments);
				// On the direct path the appointment is set to cancelled, and so is the linked
				// inspection when an "InspectionGuid" extra was given.
				appointment.setAppointmentStatusCode(Inspection.APPOINTMENT_STATUS_CANCELLED);
				appointment.Save();

				// cancel inspection
				if (!StringUtils.isEmpty(this.inspectionGuid))
				{
					Inspection inspection = Inspection.getInspection(UUID.fromString(this.inspectionGuid));
					inspection.setInspectionStatus(Inspection.STATUS_CANCELLED);
					inspection.Save();
				}
				
				// pass back to activity
				Intent intent = new Intent();
				intent.putExtra("Mode", "Cancelled");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
		catch (AppException ex)
		{
			// After a failed save the screen stays open and nothing is returned, so the user can
			// try again.
			ErrorNotifier.showError(ex);
			Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds the whole list (two headers, the reason row and the details row) from the fields
	 * each time. The "reason" and "details" keys drive handleItemClick.
	 */
	private void loadDetails()
	{
		try
		{
			List<ListItem> items = new ArrayList<ListItem>();

			items.add(new HeaderItem(this.getString(R.string.cancel_appointment_reasonheading)));

			// reason
			String details = this.getString(R.string.cancel_appointment_taptpenter);
			if (this.cancelReasonId != null)
			{
				Lookup lookup = Lookup.getLookupValues(this.cancelReasonId);
				details = lookup.getLookupValue();
			}					
			items.add(new SingleValueImageItem(details, String.format("reason")));

			// details
			items.add(new HeaderItem(this.getString(R.string.cancel_appointment_detailsheader)));

			details = StringUtils.isEmpty(this.comments) ? this.getString(R.string.cancel_appointment_taptpenter)
					: this.comments;
			items.add(new SingleValueImageItem(details,
					String.format("details")));

			this.detailAdapter = new ListItemAdapter(
					CancelAppointmentActivity.this, items);
			this.detailListView.setAdapter(this.detailAdapter);
		}
		catch (AppException ex)
		{
			ErrorNotifier.showError(ex);
			Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}	
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// result ok?
		if (resultCode == Activity.RESULT_OK)
		{
			// Only a RESULT_OK reply replaces comments; a dismissed popup keeps the old text. The
			// only request started here is 8991, so the request code is not checked.
			this.comments = data.getStringExtra("NewValue");
		}
		
		this.loadDetails();
	}

	
    @Override
    public void onBackPressed()
    { 
		Intent intent = new Intent();
		intent.putExtra("Mode", "Unchanged");
		// Back still reports RESULT_OK, with "Unchanged" as the mode. Callers therefore tell a
		// back-out from a save by the extra, not by the result code.
		setResult(Activity.RESULT_OK, intent);
		finish();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_appointment);

		// hook up handlers to the listview
		this.detailListView = (ListView) this.findViewById(R.id.cancel_appointment_activity_listview);
		this.detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				handleItemClick((ListItem) parent.getItemAtPosition(position));
			}
		});

		// Drawing before the extras are read works because the list depends only on comments and
		// cancelReasonId, and both are null at this point.
		this.loadDetails();
		
		// appointment (and optional inspection) to cancel
		Intent intent = this.getIntent();
		this.appointmentGuid = intent.getStringExtra("AppointmentGuid");
		if (intent.hasExtra("InspectionGuid"))
		{
			this.inspectionGuid = intent.getStringExtra("InspectionGuid");
		}
		
		// if rejecting an appointment from a notification
		this.cancellingFromNotification = intent.getBooleanExtra("CancellingFromNotification", false);
		
		// is the selection optional?
		this.reasonOptional = !SystemSettingsStore.getBooleanSetting("CancelReasonMandatory", true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cancel_appointment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_cancel_appointment_done)
		{
			// check all good
			if (!this.isDataComplete())
			{
				// On a validation failure the screen shows a toast and stays open, without showing
				// the confirmation dialog.
				Toast.makeText(this, this.getString(R.string.cancel_appointment_incompletedata), Toast.LENGTH_SHORT).show();
				return true;
			}
			
			// confirm cancellation?
			String confirmMessage = this.getString(R.string.cancel_appointment_warning);
			AlertDialogs.showOkCancel(confirmMessage, this, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only the positive button saves; any other choice dismisses the dialog and
					// writes nothing.
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						saveCancellation();
					}
				}
			});
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
