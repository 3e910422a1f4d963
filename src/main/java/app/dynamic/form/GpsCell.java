/*
 * Captures the device's GPS position into a form cell as "lat,lon" text. A tap leads to
 * startLocating when neither the session nor the cell is read-only and fine-location permission is
 * granted. startLocating shows a non-cancelable progress dialog, registers this object for GPS
 * updates and schedules a 30-second timeout. onLocationChanged keeps the most accurate reading and
 * accepts it at once when it is within 10 metres; otherwise the timeout or a late reading calls
 * finishLocating, which stops updates and asks the user whether to use the best reading.
 * Acceptance sets value, refreshes the view, notifies listener and calls onLocationAccepted.
 */
package app.dynamic.form;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;

import dialogs.ProgressDialogFragment;
import session.AppSession;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GpsCell extends DynamicControl implements LocationListener {

    View rootView;
    public String label;
    public String value;
    private String key;

    private TextView labelView;
    private TextView valueView;

    /*
     * the GPS Listener and all required stuff
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending timeout from the static single-thread scheduler shared by every GpsCell; null once
     * it has been cancelled.
     */
    ScheduledFuture<?> timeoutTask;
    boolean gpsEnabled = false;
    Location lastLocation = null;
    /**
     * -1 means no reading has been taken yet; otherwise it holds the accuracy in metres of
     * lastLocation, where lower is better.
     */
    private float bestAccuracy = -1;
    // Declaring a Location Manager
    protected LocationManager locationManager;
    // progress dialog
    ProgressDialogFragment progressDialog;
    FragmentTransaction fragmentTransaction;

    /**
     * Set just before updates are requested; onLocationChanged measures its own 30-second limit
     * from this time.
     */
    Date fixStartTime;

    private void startLocating() {

        try {

            // Forgetting the previous best means the first reading of this run always becomes the
            // candidate.
            bestAccuracy = -1;
            lastLocation = null;

            // Any existing fragment tagged "dialog" is removed in the same transaction that adds
            // the new progress dialog, so only one is shown.
            fragmentTransaction = ((FragmentDynamicForm) getLauncher()).getFragmentManager().beginTransaction();
            Fragment prev = ((FragmentDynamicForm) getLauncher()).getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                fragmentTransaction.remove(prev);
            }

            fragmentTransaction.addToBackStack(null);

            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.setCancelable(false);
            // The transaction is executed at once so the dialog is attached before setMessage is
            // called on it.
            progressDialog.show(fragmentTransaction, "dialog");
            ((FragmentDynamicForm) getLauncher()).getFragmentManager().executePendingTransactions();

            progressDialog.setMessage("Getting Location");

            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // getting the GPS status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // With GPS off, the dialog closes and the method returns before the timeout is
            // scheduled, so nothing further happens.
            if (!gpsEnabled) {
                // GPS is off, so no fix will arrive
                progressDialog.dismiss();
                return;
            }

            fixStartTime = new Date();
            // check GPS and start getting coordinates

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0 , 0, this);

        } catch (Exception ex) {
            // On any failure the dialog is closed; control then falls through and still schedules
            // the timeout below.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        //give up waiting after 30 seconds
        Runnable finishLocating = new Runnable() {
                // Runs on the scheduler's thread, so the work is posted to the activity's UI
                // thread, where Android requires dialog and view changes to happen.
                public void run() {
                    // code to execute during timeout
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTimeout();
                        }
                    });
                }
            };

        // Cancelled by stopLocating or finishLocating. If it fires, onTimeout closes the dialog
        // and finishLocating offers the best reading so far.
        timeoutTask = scheduler.schedule(finishLocating, 30, TimeUnit.SECONDS);

    }

    /**
     * Executing pending transactions applies the dismissal before finishLocating shows its prompt;
     * errors are reported rather than thrown.
     */
    private void onTimeout() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                ((FragmentDynamicForm) getLauncher()).getFragmentManager().executePendingTransactions();
            }

            finishLocating();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }


    /**
     * Calls applyBackground on the root view before filling the value text; a null or empty value
     * shows as blank.
     */
    private void updateValueView() {
        applyBackground(rootView);
        if (value != null && value.length() > 0) {
            valueView.setText(value);
        } else {
            valueView.setText("");
        }
    }


    @Override
    public void onValueSet(String val) {

        value = val;
    }

    public void onCellTapped() {

        //do not permit tapping the cell if the session or the cell is read-only

        if (!AppSession.getInstance().readOnly && !readOnly) {
            startIfPermitted();
        }

    }

    public void updateLayout() {

        setLabel(labelText);

        if (this.fullWidth == true) {

            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            labelView.setLayoutParams(textLP);
            valueView.setLayoutParams(textLP);
            labelView.setGravity(Gravity.START);
            valueView.setGravity(Gravity.START);
        } else {
            // A missing columnWidth defaults to 50. The label gets weight 100-w and the value gets
            // w, so w=20 gives the value one fifth of the row.
            int w = columnWidth != null ? columnWidth : 50;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ((100 - w) * 1.0f));
            labelView.setLayoutParams(lp);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, w * 1.0f);
            valueView.setLayoutParams(lp2);
            labelView.setGravity(Gravity.START);
            valueView.setGravity(Gravity.END);
        }
        updateValueView();
    }


    public void setLabel(String val) {

        label = val;

        if (StringUtils.isEmpty(label)) {
            label = "";
        }
        // create a new "spannable" from the label
        Spannable spannable = new SpannableString(label);
        // colour the whole label black
        spannable.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                0,
                label.length(),
                0);
        labelView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_GPS_CONTROL.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView) {

        // A new view is inflated on every call and convertView is ignored, so the click listener
        // and view fields always belong to the returned view.
        rootView = inflater.inflate(fullWidth ?
                        R.layout.dynamic_cell_name_value_dual :
                        R.layout.dynamic_cell_name_value
                , null);
        labelView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text1);
        valueView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text2);
        valueView.setTextColor(Color.BLACK);

        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onCellTapped();
            }
        });


        updateLayout();


        return rootView;
    }

    @Override
    public void onLocationChanged(Location location) {

        // A reading becomes the new best if it is the first one, or if it reports a non-zero
        // accuracy below the best so far. Example: readings of 25, 40, 12 and 8 metres keep 25,
        // skip 40, keep 12, then accept 8.
        if ((location.getAccuracy() != 0.0f && location.getAccuracy() < bestAccuracy) || (bestAccuracy == -1)) {

            lastLocation = location;

            bestAccuracy = location.getAccuracy();

            if (lastLocation != null) {
                // A fix within 10 metres is accepted without asking: the dialog closes, updates
                // and the timeout stop, and the position is stored.
                if (lastLocation.getAccuracy() <= 10) {

                    progressDialog.dismiss();
                    stopLocating();
                    // Locale.US keeps the decimal separator a dot, so the comma only separates the
                    // two numbers, e.g. "-33.92490000,18.42410000".
                    value = String.format(Locale.US, "%.8f,%.8f",
                            lastLocation.getLatitude(), lastLocation.getLongitude());
                    updateValueView();

                    listener.onValueChanged(this);

                    onLocationAccepted();

                } else {
                    //wait for more accurate values
                    if (progressDialog != null) {
                        // Shows the current best accuracy rounded to whole metres; 12.4 gives
                        // "Refining location (12M)".
                        progressDialog.setMessage(String.format("Refining location (%.0fM)", lastLocation.getAccuracy()));
                        ((FragmentDynamicForm) getLauncher()).getFragmentManager().executePendingTransactions();
                    }
                    // This check only runs when a reading improves on the best but is still above
                    // 10 metres; a reading 30000 ms or more after fixStartTime ends the search
                    // here, even if the timeout has not fired.
                    Date now = new Date();

                    //if 30 seconds have passed, finish up
                    if (now.getTime() >= (fixStartTime.getTime() + 1000 * 30)) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            ((FragmentDynamicForm) getLauncher()).getFragmentManager().executePendingTransactions();
                        }
                        finishLocating();
                    }
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Stop using GPS listener

     */
    public void stopLocating(){

        // Called after a fix within 10 metres; it cancels the timeout and unregisters updates
        // without prompting. Both fields are nulled, so repeated calls do nothing.
        if(timeoutTask != null) {
            timeoutTask.cancel(true);
            timeoutTask = null;
        }

        if(locationManager != null){
            locationManager.removeUpdates(GpsCell.this);
            locationManager = null;
        }
    }

    /**
     * Stops updates and the timeout, then asks whether to use the best reading, showing its
     * accuracy to two decimals. With no reading, nothing is shown and value is unchanged.
     */
    public void finishLocating() {

        if(locationManager != null){
            locationManager.removeUpdates(GpsCell.this);
            locationManager = null;
        }

        if(timeoutTask != null) {
            timeoutTask.cancel(true);
            timeoutTask = null;
        }

        if (lastLocation != null) {

            AlertDialogs.showOkCancel(String.format("Unable to get an accurate position. Accuracy: %.2fM.\nDo you wish to use this reading?", lastLocation.getAccuracy()), getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only the positive button stores the reading; cancel leaves the previous
                    // value in place.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        //ok click
                        dialog.dismiss();
                        value = String.format(Locale.US, "%.8f,%.8f",
                                lastLocation.getLatitude(), lastLocation.getLongitude());
                        updateValueView();
                        listener.onValueChanged(GpsCell.this);
                        onLocationAccepted();
                    }
                }
            });
        }


    }

    /**
     * Without ACCESS_FINE_LOCATION granted, the tap does nothing; no permission request is made
     * here.
     */
    public void startIfPermitted() {

        //only start locating once the user has granted access to the gps
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocating();
        }

    }

    /**
     * Empty hook called after a reading is accepted, for subclasses to override.
     */
    public void onLocationAccepted() {

    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isDisplayOnly() {
        // A hidden cell returns true; a visible one returns true only once a location string has
        // been stored.
        if (!isVisible()) {
            return true;
        }
        return !(value == null || value.length() == 0);

    }


    @Override
    public boolean isOptional() {
        return super.isOptional();
    }



}
