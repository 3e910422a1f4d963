/*
 * Presents one product as a list screen and gathers what its configuration needs before it can
 * start: a lead contact, a valid driving licence, a vehicle and a branch. It then either creates
 * an appointment on the device or hands run parameters to a server sync. onCreate picks a run mode
 * from the product and the launch extras. proceedWithChecks then walks the prerequisites and opens
 * the screen for the first unmet one; each sub-screen returns through onActivityResult, which
 * updates the shared fields (leadContact, licences, vehicle) and calls proceedWithChecks again.
 * refreshItemList rebuilds every row from those fields after each change, and row keys route taps
 * back to handlers. Vehicle searches and syncs run as background tasks that exchange parameters
 * and results through the AppSession singleton, and a sync that returns an inspection closes the
 * activity with the new appointment and inspection in the result intent.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Branches;
import com.pelsabex.autocheck.model.referential.Companies;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Contact;
import com.pelsabex.autocheck.model.transactional.ContactLicence;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.Notifications;
import com.pelsabex.autocheck.model.transactional.Vehicle;
import com.pelsabex.autocheck.model.xml.ProductConfigItem;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import app.list.DrivingLicenceItem;
import app.list.DualColumnListItem;
import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.RealButtonsListItem;
import app.list.SingleValueItem;
import app.list.TextListItem;

import app.base.PermissionIdleActivity;
import app.sync.SyncLogFormatter;
import app.sync.SyncResult;
import app.sync.SyncTask;

import dialogs.DialogUtils;
import dialogs.ProgressDialogFragment;

import session.AppSession;
import session.AppSettings;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Also listens for actions on its own button rows: onItemAction receives the button position from
 * rows keyed action or addlicence, while plain row taps arrive through the list view's item click
 * listener set in onCreate.
 */
public class ProductDetailActivity extends PermissionIdleActivity implements ListItem.ItemActionListener{

    /**
     * Decides which layout refreshItemList builds and which parameters submitSelection sends.
     * VehicleReleaseOrReturn uses buildVehicleItems and the vehicle GUID from the server search;
     * the other two modes share buildNotificationItems.
     */
    private enum ProductRunMode{
        AdHoc,
        VehicleReleaseOrReturn,
        NotificationRunProductForInspection,
    }

    /**
     * Set only when the launch intent carries a companyGUID. It adds the Company section and
     * supplies the company GUID for an appointment created on the device.
     */
    Companies company                           = null;
    /**
     * Chosen once in onCreate; the vehicle search result handler can switch it to AdHoc when no
     * vehicle has been picked.
     */
    ProductRunMode runMode;
    Product product                             = null;
    /**
     * The locally stored vehicle shown in the list. It is loaded from the launch extra or from the
     * vehicle search result, and it is cleared before each search result is read.
     */
    Vehicle vehicle                             = null;
    /**
     * True only for the VehicleReleaseOrReturn setups in onCreate. Together with the three filter
     * fields below it drives the fallback vehicle search in proceedWithChecks and
     * chooseVehicleForProduct.
     */
    boolean needsVehicle;
    String vehicleStatusFilter;
    String vehicleFilterLabel;
    String vehicleSortCodes;
    Notifications notification                  = null;
    Contact leadContact                         = null;
    /**
     * Taken from the launch extra; when true, the Start buttons are replaced by an offline
     * message.
     */
    boolean noNetworkActions;
    /**
     * Product IDs named by the last server vehicle search that differ from the current product. A
     * non-empty list replaces the Start row with one row per alternative; null or empty withholds
     * nothing.
     */
    List<Integer> alternativeProductIds         = null;
    /**
     * Set once the vehicle search returns NoVehicleSelected, so the vehicle prerequisite stops
     * reopening the search.
     */
    boolean noVehicleSelected;
    /**
     * Licence GUIDs captured in storeRunParamsAndSync and put into the result intent after a sync
     * returns an inspection.
     */
    ArrayList<UUID> licenceGuids;

    /**
     * A sticky flag, true once any vehicle has been loaded. It decides whether backing out of the
     * vehicle search closes the whole activity.
     */
    boolean vehicleSelected                     = false;
    /**
     * True when the user has more than one branch and the product uses branches; only then does
     * the branch section appear.
     */
    boolean branchSelectionNeeded;

    /**
     * Lets the first licence failure open the editor without a dialog, while every later failure
     * shows the expired-licence message first.
     */
    boolean licenceWarningShown                 = false;
    /**
     * This field and the two GUID fields below are filled only from the server vehicle search in
     * handleSearchResult and passed on to the sync. The vehicle GUID here is the one the server
     * returned.
     */
    String stockNumber                          = null;
    UUID inspectionGuid                         = null;
    UUID vehicleGuid                            = null;

    /**
     * All branches of the current user, in the same order the branch dialog lists them.
     */
    ArrayList<Branches> branches;
    Branches selectedBranch;

    /**
     * Values typed into free-text rows, keyed by tag; XIRegistration is the only key the list
     * offers. They are sent to the sync as extra info when at least one value is non-empty.
     */
    HashMap<String, String> extraInfoValues;

    /**
     * Chooses between licence records tied to inspections (true) and a licence number and expiry
     * kept on the contact itself (false). It is set once in onCreate from the product.
     */
    boolean useOldLicenceStorage;
    /**
     * This GUID and the next receive the same time-based UUID in onCreate when their product flag
     * is set, and stay null otherwise; licences captured in this session are tied to it.
     */
    UUID licenceInspectionGuid;
    UUID additionalLicenceInspectionGuid;
    /**
     * Licences shown under the lead. The list is rebuilt by buildLicenceList whenever the lead
     * changes or a licence editor returns, and index 0 is treated as the primary licence.
     */
    List<ContactLicence> licences;


    /**
     * With inspection-linked storage, a product that captures a licence for every inspection reads
     * the licences for licenceInspectionGuid. Otherwise the method takes the contact's primary
     * licence and appends any additional licences for additionalLicenceInspectionGuid. With
     * contact storage it yields one unsaved licence built from the contact. A null lead gives an
     * empty list, and after an error the partly built list is returned once the error has been
     * shown.
     */
    private List<ContactLicence> buildLicenceList(Contact leadContact){
        List<ContactLicence> tempList = new LinkedList<>();
        if(leadContact == null){
            return tempList;
        }

        try {
            if(useOldLicenceStorage) {

                List<ContactLicence> inspectionLicences;
                if( product.mustCaptureLicenceForEveryInspection() ){
                    inspectionLicences = ContactLicence.getContactLicencesForInspection(licenceInspectionGuid);
                }
                else{
                    ContactLicence primaryLicence = ContactLicence.getPrimaryContactLicenceForContact(leadContact);
                    if(primaryLicence != null){
                        tempList.add(primaryLicence);
                    }

                    // Without an additional-licence GUID, only the primary licence is returned, or
                    // an empty list if the contact has none.
                    if(additionalLicenceInspectionGuid == null){
                        return tempList;
                    }
                    inspectionLicences = ContactLicence.getAdditionalContactLicencesForInspection(additionalLicenceInspectionGuid);
                }
                tempList.addAll( inspectionLicences );
            }
            else {
                // Both the expiry date and the number must be present. For example, a contact with
                // a number but no expiry gives an empty list and so no licence row on screen.
                if (leadContact.getLicenceExpiryDate() != null && !StringUtils.isEmpty(leadContact.getLicenceNumber())) {
                    ContactLicence tempLicence = ContactLicence.tempBuildContactLicenceWithNullGuidFromContact(leadContact);
                    tempList.add(tempLicence);
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
        return tempList;
    }

    /**
     * Runs from the Clear Notification button. After the user confirms, the notification is marked
     * ACKD and saved, and the activity closes with CloseMode CancelNotification on its own launch
     * intent. A save error is shown and keeps the activity open.
     */
    private void cancelNotification() {
        if(notification != null){
            if(AlertDialogs.askYesNo(getString(R.string.product_detail_confirm_cancel_notification), this )){
                try {

                    notification.setNotificationStatus("ACKD");

                    notification.Save();

                    Intent intent = getIntent();
                    intent.putExtra("CloseMode", "CancelNotification");

                    setResult(RESULT_OK, intent);

                    finish();

                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            }
        }
    }

    /**
     * Reopens the vehicle search for the Change vehicle row. With configured prerequisites it uses
     * the first one that needs a vehicle and does nothing if none does; otherwise it uses the
     * filter chosen in onCreate.
     */
    private void chooseVehicleForProduct() {
        if(product.ArePrerequisitesDefinedInConfig()){
            for (ProductConfigItem pci : product.getPrerequisites()) {
                if(pci.IsPrereqNeedsVehicle()){
                    openVehicleSearch(pci.FilterCode, pci.FilterLabel, true, pci.SortAllBy);
                    return;
                }
            }
        }
        else{
            openVehicleSearch(vehicleStatusFilter, vehicleFilterLabel, true, vehicleSortCodes);
        }
    }

    /**
     * Stops at the first unmet prerequisite and opens the screen that can satisfy it; the result
     * comes back through onActivityResult, which calls this method again. When nothing is missing,
     * it submits at once if autoSubmit is set or the product auto-starts, and otherwise just
     * redraws the list. Notification runs skip both the configured prerequisite loop and the lead
     * and licence checks. Several re-entries pass notification != null, so a notification-launched
     * screen submits as soon as its checks pass.
     */
    private void proceedWithChecks(Boolean autoSubmit) {
        try {
            // Configured prerequisites take priority over the older product-level flags checked in
            // the later branches, and they are tested in their configured order.
            if(runMode != ProductRunMode.NotificationRunProductForInspection && product.ArePrerequisitesDefinedInConfig()){

                for (ProductConfigItem pci : product.getPrerequisites()) {

                    // A staff-type lead needs no search: the current user's staff contact is found
                    // or created, and the checks restart with it.
                    if(pci.IsPrereqLinkedToLead() && leadContact == null){
                        if("STAFF".equalsIgnoreCase(pci.ContactTypeCode)){
                            leadContact = getOrCreateStaffContact();
                            licences = buildLicenceList(leadContact);

                            // The recursive call re-checks everything with the lead now set. The
                            // return below then ends this pass so the loop does not carry on with
                            // state from before the call.
                            proceedWithChecks(notification != null);
                        }
                        else {
                            // Other lead types open the search screen with request code 8953; its
                            // result handler reloads the lead, rebuilds the licences and resumes
                            // the checks.
                            openLeadSearch(null, pci.ScanLicenceCode, pci.AllowScanOnSearch(), pci.AllowScanOnCreate());

                        }
                        return;
                    }
                    else if(pci.IsPrereqLinkedToLead() && leadContact != null && pci.LinkedToLeadNeedsValidLicence() && !hasValidLicence2()){
                        // The first failure opens the licence editor silently. Later failures,
                        // such as returning from the editor with the licence still invalid, first
                        // show the expired-licence message.
                        if(!licenceWarningShown)
                        {
                            licenceWarningShown = true;
                        }
                        else{
                            AlertDialogs.showOkDialog(getString(R.string.product_detail_licence_cannot_have_expired), this, null);
                        }
                        editPrimaryLicence();
                        return;
                    }
                    else if(pci.IsPrereqNeedsVehicle()  && vehicle == null && !noVehicleSelected){
                        openVehicleSearch(pci.FilterCode, pci.FilterLabel, true, pci.SortAllBy);
                        return;
                    }
                }

                if (autoSubmit || product.isAutoStart())
                {
                    submitSelection();
                }
                else{
                    refreshItemList();
                }

            }
            else if(runMode != ProductRunMode.NotificationRunProductForInspection && product.isLinkedToContact() && leadContact == null){
                if( "STAFF".equalsIgnoreCase( product.getLinkedToContactTypeCode() ) )
                {
                    leadContact = getOrCreateStaffContact();
                    licences = buildLicenceList(leadContact);
                    proceedWithChecks(notification != null);
                }
                else {
                    openLeadSearch(product.getLinkedToContactTypeCode(), null, false, false);
                }
            }
            else if(runMode != ProductRunMode.NotificationRunProductForInspection && product.isLinkedToContact() && leadContact != null && product.doesLinkedToContactRequireLicense() && !leadContact.tempOldModeAreLicenceDetailsOnContactValid() ) {
                if (!licenceWarningShown) {
                    licenceWarningShown = true;
                } else {
                    AlertDialogs.showOkDialog(getString(R.string.product_detail_licence_cannot_have_expired), this, null);
                }
                editPrimaryLicence();
            }
            else if(needsVehicle && vehicle == null  && !noVehicleSelected){
                openVehicleSearch(vehicleStatusFilter, vehicleFilterLabel, true, vehicleSortCodes);
            }
            else{
                if (autoSubmit || product.isAutoStart())
                {
                    submitSelection();
                }
                else{
                    refreshItemList();
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Creates the appointment on the device without a server round trip and applies the chosen
     * branch. It then closes with CloseMode NewAppointment, the appointment GUID, a null
     * inspection GUID, the lead's GUID and, when there are licences, their GUIDs under
     * licencesToAttach. On failure the error is shown and the activity stays open.
     */
    private void finishWithNewAppointment(Product product, UUID companyGUID, List<ContactLicence> lics) {
        try {
            UUID appGuid = MainActivity.createAppointment(product, companyGUID);

            // The branch is set after creation because createAppointment takes only the product
            // and the company.
            if(selectedBranch != null){
                Appointment app = Appointment.getAppointment(appGuid);
                if(app != null){
                    app.setBranchGUID(selectedBranch.getBranchGuid());
                    app.Save();
                }
            }

            Intent intent = getIntent();
            intent.putExtra("CloseMode", "NewAppointment");

            intent.putExtra("AppointmentGuid", appGuid);
            // A bare null would match several putExtra overloads, so the cast selects the
            // Serializable one and the key is stored with a null value.
            intent.putExtra("InspectionGuid", (Serializable)null);

            intent.putExtra("LeadContactGuid", leadContact != null ? leadContact.getContactGUID() : null);

            if (lics != null && lics.size() > 0) {
                ArrayList<UUID> licenceGuids = ContactLicence.buildArrayOfUUIDsForLicencesLinkedToInspections(lics);
                intent.putExtra("licencesToAttach", licenceGuids);
            }
            setResult(RESULT_OK, intent);

            finish();
        } catch (Exception e) {
            ErrorNotifier.showError(e);

            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves a STAFF contact under a new time-based GUID, copying the user's names and user ID. It
     * returns null if building or saving throws, which leaves the lead unset for the caller.
     */
    private Contact createStaffContact(Users user) {
        Contact staffContact = null;
        try {
            staffContact = new Contact(true);
            staffContact.setContactGUID( DateUtils.createTimeUuid() );
            staffContact.setContactTypeCode("STAFF");
            staffContact.setLastName( user.getLastName() );
            staffContact.setFirstName( user.getFirstName() );
            staffContact.setFullName( user.getFullName() );
            staffContact.setUserID( user.getUserID() );
            staffContact.Save();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            return null;
        }
        return staffContact;
    }

    /**
     * Check and request any required permissions before starting sync task
     */
    private void checkStoragePermissionThenSync() {
        // Request code 2 keeps this request apart from the vehicle search's request code 1; the
        // sync starts only from the granted callback.
        requestPermissionsFromList(buildPermissionList(null), 2, new PermissionCallback(){

            @Override
            public void onPermissionsGranted( int requestCode ) {
                ProductDetailActivity.this.startSyncTask();
            }

            @Override
            public void onPermissionsDenied( int requestCode ) {
                ProductDetailActivity.this.showStoragePermissionDenied();
            }

        });
    }

    /**
     * With inspection-linked storage and per-inspection capture, only the first licence in the
     * list is checked. Inspection-linked storage without per-inspection capture asks the contact
     * instead. Contact storage checks the number and expiry held on the contact. No lead means
     * false.
     */
    private boolean hasValidLicence2() {
        if(leadContact != null){
            if(useOldLicenceStorage){
                if(product.mustCaptureLicenceForEveryInspection()) {
                    return licences.size() > 0 && (licences.get(0)).hasValidLicence();
                }
                else{
                    return leadContact.hasValidLicenceForOptionalInspection(null);
                }
            }
            else{
                return leadContact.tempOldModeAreLicenceDetailsOnContactValid();
            }
        }
        return false;
    }

    /**
     * Handles four sub-screens by request code: 8955 is the free-text popup, 8965 the vehicle
     * search, 8953 the lead search or editor, and 8951 the licence editor. Branches that resume
     * the prerequisite checks return early, because proceedWithChecks redraws or leaves the screen
     * itself. The rest fall through to one refreshItemList, unless needsUpdate was cleared because
     * the activity is closing.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean needsUpdate = true;
        // Stores the typed value under the TagKey sent by openFreeTextPopup, for example
        // XIRegistration; a missing key stores nothing.
        if(requestCode == 8955){
            if (resultCode == RESULT_OK) {
                String key = data.getStringExtra("TagKey");
                if(key != null){
                    extraInfoValues.put(key, data.getStringExtra("NewValue"));
                }
            }
        }
        else if(requestCode == 8965){
            if (resultCode == RESULT_OK) {
                // The previous vehicle is dropped first, so a failed load leaves no vehicle rather
                // than the old one.
                vehicle = null;
                String returnCode = data.getStringExtra("CloseMode");
                if(returnCode != null)
                {
                    try {
                        String vehicleGUID  = data.getStringExtra("VehicleGuid");
                        // Only a VehicleFound result that carries a GUID loads a vehicle.
                        // NoVehicleSelected records that the user chose to continue without one.
                        if(!StringUtils.isEmpty(vehicleGUID) && "VehicleFound".equalsIgnoreCase(returnCode)){
                            vehicle = Vehicle.getVehicle(UUID.fromString(vehicleGUID));
                        }
                        else if("NoVehicleSelected".equalsIgnoreCase(returnCode)){
                            noVehicleSelected = true;
                        }
                    } catch (Exception e) {
                        vehicle = null;
                        ErrorNotifier.showError(e);
                    }

                    if(vehicle != null){
                        vehicleSelected = true;
                    }
                    // Once any vehicle has been picked in this activity, the method returns here
                    // without the refresh. A newly loaded vehicle goes to onVehicleChosen, which
                    // queries the server or redraws.
                    if(vehicleSelected){
                        if(vehicle != null) {
                            onVehicleChosen();
                        }
                        return;
                    }
                    // Reached when no vehicle has ever been picked, for example after
                    // NoVehicleSelected, so the screen switches to the AdHoc layout before the
                    // refresh below.
                    runMode = ProductRunMode.AdHoc;
                }
            }
            else {
                // Backing out of the vehicle search before any vehicle was picked closes this
                // activity.
                if(!vehicleSelected){

                    finish();
                    return;
                }
            }
        }
        else if(requestCode == 8953){
            if (resultCode == RESULT_OK) {

                try {
                    // The lead GUID comes back as a Serializable UUID; when the extra is absent,
                    // null is passed to the lookup.
                    UUID leadContactGUID = data.hasExtra("LeadContactGuid") ? (UUID)data.getSerializableExtra("LeadContactGuid") : null;
                    leadContact = Contact.getContact(leadContactGUID);
                    licences = buildLicenceList(leadContact);
                } catch (Exception e) {
                    leadContact = null;
                    ErrorNotifier.showError(e);
                }
                // Resumes the checks with autoSubmit false, so Start still waits for the user
                // unless the product auto-starts.
                proceedWithChecks(false);
                return;
            }
            //Do not allow the user to back out if a lead is needed for the product
            try {
                if(resultCode == RESULT_CANCELED && product.getLinkedToLead() && leadContact == null) {
                    cancelAndFinish();
                    needsUpdate = false;
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }
        else if(requestCode == 8951){
            if (resultCode == RESULT_OK) {
                try {
                    // The lead is read again from storage before the returned licence details are
                    // applied to it.
                    leadContact = Contact.getContact(leadContact.getContactGUID());
                    if(!useOldLicenceStorage){
                        try {
                            UUID returnContactGUID = data.hasExtra("returnContactUUID") ? (UUID)data.getSerializableExtra("returnContactUUID") : null;
                            // With contact storage, the editor returns a licence number and expiry
                            // time. They are copied onto the lead only when the returned contact
                            // GUID matches the lead.
                            if(leadContact.getContactGUID().equals(returnContactGUID)){
                                String licNum = data.getStringExtra("returnLicenceNumber");
                                Date licExpDate = new Date();
                                // A missing expiry extra defaults to -1, and the check below then
                                // keeps the existing expiry. Any returned value of 0 or more
                                // replaces it.
                                licExpDate.setTime(data.getLongExtra("returnLicenceExpiryDate", -1));

                                leadContact.setLicenceNumber(licNum);
                                if(licExpDate.getTime() >= 0){
                                    leadContact.setLicenceExpiryDate(licExpDate);
                                }
                                leadContact.Save();
                            }
                        } catch (Exception e) {
                            ErrorNotifier.showError(e);
                        }
                    }
                    licences = buildLicenceList(leadContact);
                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
                proceedWithChecks(notification != null);
                return;
            }
            try {
                // Cancelling the editor closes the activity when the product requires a licence
                // and the lead still has no valid one.
                if(resultCode == RESULT_CANCELED && product.getRequiresLicence() && !(leadContact != null && hasValidLicence2())){
                    cancelAndFinish();
                    needsUpdate = false;
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }

        if(needsUpdate){
            refreshItemList();
        }
    }

    /**
     * Closes with RESULT_CANCELED and hands back the launch intent unchanged.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Pre-fills the popup with the value already stored for the key. The key travels as TagKey and
     * comes back with the new value under request code 8955.
     */
    private void openFreeTextPopup(String key) {
        Intent intent = FreeTextPopup.createFullIntent(extraInfoValues.get(key), true, false, false, false,
                false, 20, null, null, null, null, null,this);

        if(key != null){
            intent.putExtra("TagKey", key);
        }
        startActivityForResult(intent, 8955);
    }

    /**
     * Builds the layout for AdHoc and notification runs. It adds notification, company and lead
     * sections when present, licence rows and an Add Licence button, the product text, an optional
     * extra-info row, the vehicle and branch sections, and finally the Start buttons, the
     * alternatives or a message. Any error is shown and the rows built so far are returned.
     */
    private List<ListItem> buildNotificationItems(boolean noNetworkActions) {
        List<ListItem> listItems = new ArrayList<ListItem>();
        try{
            if(notification != null){
                listItems.add( new HeaderItem("Notification") );
                if(notification.getNotificationDescription() != null && notification.getNotificationDescription().length() > 0)
                    listItems.add( new SingleValueItem(notification.getNotificationDescription(), "") );
                else
                    listItems.add( new SingleValueItem("Notification", "") );
            }
            if(company != null) {
                listItems.add(new HeaderItem("Company"));

                listItems.add(new SingleValueItem(company.getCompanyName(), ""));
            }
            if(product.isLinkedToContact() && leadContact != null){
                String captionFromConfig = product.getLinkedToContactTypeCode();
                if(StringUtils.isEmpty(captionFromConfig)){
                    captionFromConfig = "Lead";
                }
                listItems.add( new HeaderItem(captionFromConfig) );

                // The lead row's key, lead, opens the lead editor on tap, except for STAFF leads.
                listItems.add( new SingleValueItem(leadContact.getLongDescriptionForSearchResults(), "lead") );
                if(licences != null){
                    int licNum = 0;
                    for (ContactLicence licence : licences) {

                        // Each licence row is keyed lic plus its index, for example lic1 for the
                        // second licence, and handleItemClick turns that key back into a list
                        // index.
                        listItems.add( new DrivingLicenceItem( licence.getFullNameForDisplay(),
                                null,
                                "Exp: " + licence.getLicenceExpiryDateForDisplay(),
                                licence.hasFrontImage(),
                                licence.hasBackImage(),
                                licence.hasSecondaryImage(),
                                "lic"+licNum
                        ) );
                        licNum++;
                    }
                }

                if( product.canAddMoreLicences() )
                {
                    // The empty first label leaves only the second button. onItemAction treats any
                    // button on the addlicence row as Add Licence.
                    List<String> menu = new ArrayList<String>();
                    menu.add("");
                    menu.add("Add Licence");

                    RealButtonsListItem rbi = new RealButtonsListItem(menu, "addlicence", this);
                    listItems.add( rbi );
                }
            }

            // The header above the product text is left blank when neither a notification nor a
            // company section was shown.
            if(notification == null && company == null){
                listItems.add( new HeaderItem("") );
            }
            else{
                listItems.add( new HeaderItem("Inspection") );
            }

            if (StringUtils.isEmpty(product.getProductNotes())) {
                SingleValueItem productDescItem = new SingleValueItem(product.getProductDescription(), "", null, true);
                listItems.add(productDescItem);
            } else {
                listItems.add(new SingleValueItem(product.getProductNotes(), ""));
            }

            if(product.getUseExtraInfo() ){

                listItems.add(new HeaderItem("Additional Info"));

                String regoText = SystemSettingsStore.getStringSetting("RegistrationShortText", "Rego");
                // The row key is Xtra plus the tag, so a tap opens the popup for XIRegistration,
                // and the typed value appears here on the next refresh.
                TextListItem regoNumber = new TextListItem(String.format("%s Search", regoText),extraInfoValues.get("XIRegistration"), String.format("Xtra%s", "XIRegistration"));
                listItems.add(regoNumber);
            }
            boolean noVehicleProceedAllowed = false;
            // The vehicle section appears whenever the product needs a vehicle. It has a Change
            // vehicle row, keyed changevehicle, only when a vehicle is loaded.
            if(product.isVehicleNeeded()){
                listItems.add(new HeaderItem("Vehicle"));

                if(vehicle != null){

                    String vehicleDescription = (vehicle.getFullDescription() == null) ? "" : vehicle.getFullDescription();
                    listItems.add( new SingleValueItem(vehicleDescription, "") );

                    listItems.add( new SingleValueItem(String.format("Status: %s", vehicle.getVehicleStatusDescription()), "") );

                    DualColumnListItem vehicleBody = new DualColumnListItem( String.format( "Body: %s",    Lookup.getValue(vehicle.getBodyTypeID()) ),
                                                                             String.format( "Reg: %s",     vehicle.getRegistration() ),
                                                                             "");

                    listItems.add(vehicleBody);

                    listItems.add( new SingleValueItem(String.format("Stock #: %s",   vehicle.getStockNumber()), "") );

                    String vinNumber = (vehicle.getVINNumber() == null) ? "" : vehicle.getVINNumber();

                    listItems.add( new SingleValueItem(String.format("VIN: %s",   vinNumber), "") );

                    String stockListInfo = (vehicle.getStockListInfo() == null) ? "" : vehicle.getStockListInfo();

                    listItems.add( new SingleValueItem(stockListInfo, "") );

                    SingleValueItem changeVehicle = new SingleValueItem("Change vehicle", "changevehicle");
                    listItems.add(changeVehicle);
                }
                else{
                    listItems.add(new SingleValueItem("no vehicle", ""));
                }

                // When noVehicleProceedAllowed is true, the Start row is replaced by alternatives
                // or the branch message.
                noVehicleProceedAllowed = alternativeProductIds != null && alternativeProductIds.size() > 0;
            }

            String branchMessage = null;
            // The row is keyed branch, which opens the chooser; its text is the picked branch's
            // name or Choose Branch.
            if(branchSelectionNeeded && branches != null && branches.size() > 0) {
                listItems.add(new HeaderItem("Branch"));
                String branchText = "Choose Branch";
                if(selectedBranch == null){
                    branchMessage = getString(R.string.product_detail_you_must_select_a_branch);
                    noVehicleProceedAllowed = true;
                }
                else{
                    branchText = selectedBranch.getBranchName();
                }
                listItems.add(new SingleValueItem(branchText, "branch"));
            }

            listItems.add(new HeaderItem(""));

            // Alternatives take precedence over the branch message when both apply.
            if(noVehicleProceedAllowed){

                if(alternativeProductIds != null && alternativeProductIds.size() > 0) {
                    listItems.add( new SingleValueItem(getString(R.string.product_detail_cannot_start_but_choose_alternative), "") );

                    for (Integer id : alternativeProductIds) {

                        // Alternative IDs with no local product are skipped. Each remaining row is
                        // keyed alt plus the ID, for example alt12.
                        Product altProduct = Product.getProduct(id);
                        if(altProduct != null){
                            SingleValueItem altItem = new SingleValueItem(altProduct.getProductDescription(), String.format("alt%d", altProduct.getProductID()));
                            listItems.add(altItem);
                        }
                    }
                }
                else{
                    if(!StringUtils.isEmpty(branchMessage)){
                        listItems.add( new SingleValueItem(branchMessage, "") );
                    }
                }
            }
            else if(!noNetworkActions){

                // The action row holds Start at position 0 and, for a notification, Clear
                // Notification at position 1, matching the positions onItemAction checks.
                if(notification != null) {
                    List<String> menu = new ArrayList<String>();
                    menu.add("Start");
                    menu.add("Clear Notification");

                    RealButtonsListItem rbi = new RealButtonsListItem(menu, "action", this);
                    listItems.add( rbi );
                }
                else{
                    List<String> menu = new ArrayList<String>();
                    menu.add("Start");
                    menu.add("");

                    RealButtonsListItem rbi = new RealButtonsListItem(menu, "action", this);
                    listItems.add( rbi );
                }
            }
            else{
                SingleValueItem offlineMessage = new SingleValueItem(getString(R.string.product_detail_cannot_complete_without_network), "");
                listItems.add(offlineMessage);
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
        return listItems;
    }

    /**
     * Builds the layout for vehicle release or return runs. Unlike buildNotificationItems, it
     * offers alternatives only once a vehicle is loaded, shows Start only with a vehicle, and has
     * no notification, company, licence or extra-info sections. refreshItemList passes in the
     * alternativeProductIds field, so the parameter and the field refer to the same list.
     */
    private List<ListItem> buildVehicleItems(Vehicle vehicle, List<Integer> alternativeProductIds, boolean noNetworkActions) {
        List<ListItem> listItems = new ArrayList<ListItem>();
        try {
            listItems.add( new HeaderItem("") );

            if (StringUtils.isEmpty(product.getProductNotes())) {
                SingleValueItem productDescItem = new SingleValueItem(product.getProductDescription(), "");
                listItems.add(productDescItem);
            } else {
                listItems.add( new SingleValueItem(product.getProductNotes(), "") );
            }

            if(product.getLinkedToLead() && leadContact != null){
                String captionFromConfig = product.getLinkedToContactTypeCode();
                if(StringUtils.isEmpty(captionFromConfig)){
                    captionFromConfig = "Lead";
                }
                listItems.add( new HeaderItem(captionFromConfig) );

                listItems.add( new SingleValueItem(leadContact.getLongDescriptionForSearchResults(), "lead") );
            }

            listItems.add(new HeaderItem("Vehicle"));
            boolean noVehicleProceedAllowed = false;
            if(vehicle != null){

                String vehicleDescription = (vehicle.getFullDescription() == null) ? "" : vehicle.getFullDescription();
                listItems.add( new SingleValueItem(vehicleDescription, "") );

                listItems.add( new SingleValueItem(String.format("Status: %s", vehicle.getVehicleStatusDescription()), "") );

                DualColumnListItem vehicleBody = new DualColumnListItem( String.format( "Body: %s",    Lookup.getValue(vehicle.getBodyTypeID()) ),
                                                                         String.format( "Reg: %s",     vehicle.getRegistration() ),
                                                                         "");

                listItems.add(vehicleBody);

                listItems.add( new SingleValueItem(String.format("Stock #: %s",   vehicle.getStockNumber()), "") );

                String vinNumber = (vehicle.getVINNumber() == null) ? "" : vehicle.getVINNumber();

                listItems.add( new SingleValueItem(String.format("VIN: %s",   vinNumber), "") );

                String stockListInfo = (vehicle.getStockListInfo() == null) ? "" : vehicle.getStockListInfo();

                listItems.add( new SingleValueItem(stockListInfo, "") );

                SingleValueItem changeVehicle = new SingleValueItem("Change vehicle", "changevehicle");
                listItems.add(changeVehicle);

                // Alternatives take effect only when a vehicle is loaded and the server search has
                // named other products for it.
                noVehicleProceedAllowed = this.alternativeProductIds != null && this.alternativeProductIds.size() > 0;
            }
            else{
                listItems.add(new SingleValueItem("no vehicle", ""));
            }

            String branchMessage = null;
            if(branchSelectionNeeded && branches != null && branches.size() > 0) {
                listItems.add(new HeaderItem("Branch"));

                if(selectedBranch != null){
                    listItems.add(new SingleValueItem(selectedBranch.getBranchName(), "branch"));
                }

                // With no branch picked, the row prompts for one and Start is withheld, as in the
                // other layout.
                if(selectedBranch == null){
                    listItems.add(new SingleValueItem("Choose Branch", "branch"));
                    branchMessage = getString(R.string.product_detail_you_must_select_a_branch);
                    noVehicleProceedAllowed = true;
                }
            }

            if(noVehicleProceedAllowed){

                if(alternativeProductIds != null && alternativeProductIds.size() > 0) {
                    listItems.add( new HeaderItem("") );
                    listItems.add( new SingleValueItem(getString(R.string.product_detail_cannot_start_but_choose_alternative), "") );

                    for (Integer id : alternativeProductIds) {

                        Product altProduct = Product.getProduct(id);
                        if(altProduct != null){
                            SingleValueItem altItem = new SingleValueItem(altProduct.getProductDescription(), String.format("alt%d", altProduct.getProductID()));
                            listItems.add(altItem);
                        }
                    }
                }
                else{
                    if(!StringUtils.isEmpty(branchMessage)){
                        listItems.add( new SingleValueItem(branchMessage, "") );
                    }
                }
            }
            else{
                listItems.add( new HeaderItem("") );
                // With a network but no vehicle, no Start button is added.
                if(!noNetworkActions){
                    if(vehicle != null) {
                        List<String> menu = new ArrayList<String>();
                        menu.add("Start");
                        menu.add("");

                        RealButtonsListItem rbi = new RealButtonsListItem( menu, "action", this );
                        listItems.add( rbi );
                    }
                }
                else{
                    SingleValueItem offlineMessage = new SingleValueItem(getString(R.string.product_detail_cannot_complete_without_network), "");
                    listItems.add(offlineMessage);
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }

        return listItems;
    }

    /**
     * Reuses the current user's STAFF contact or creates one. It returns null if any lookup or the
     * creation throws.
     */
    private Contact getOrCreateStaffContact() {
        Contact staffContact = null;
        try {
            Users user = Users.getUserByName(AppSettings.getUserName());

            staffContact = Contact.getContactOfTypeForUser("STAFF", user.getUserID());

            if(staffContact == null){

                staffContact = createStaffContact(user);
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
        return staffContact;
    }

    /**
     * An empty map, or one holding only blank strings, gives false, and submitSelection then sends
     * no extra info.
     */
    private boolean hasExtraInfoValue() {
        for (String value : extraInfoValues.values()) {
            if(!StringUtils.isEmpty(value)){
                return true;
            }
        }
        return false;
    }

    private void openExistingLicence(ContactLicence licence, boolean isAdditional) {
        if(licence == null) return;

        openLicenceActivity(licence, false, isAdditional);
    }

    /**
     * Opens the lead screen on the current lead. It shares request code 8953 with the lead search,
     * so on return the lead is reloaded by GUID and the checks resume.
     */
    private void openLeadEditor() {
        try {
            Intent intent = LeadSearchCreateEditActivity.createIntent(this);
            intent.putExtra("useoldlicencedb", useOldLicenceStorage);
            intent.putExtra("leadContactGuid", this.leadContact.getContactGUID());
            if(licenceInspectionGuid != null) {
                intent.putExtra("licenceinspectionguid", licenceInspectionGuid);
            }
            startActivityForResult(intent, 8953);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Opens a new, non-primary licence tied to the given inspection GUID.
     */
    private void addAdditionalLicence(UUID inspectionGUID) {
        openNewLicenceEditor(inspectionGUID, false);
    }

    /**
     * With contact storage, the editor opens on an unsaved licence built from the contact, as an
     * edit rather than a new record, so the primary flag and the GUID are not used. With
     * inspection-linked storage, a new licence is built from the contact's personal details, tied
     * to the inspection GUID and opened as new; a non-primary one is marked additional.
     */
    private void openNewLicenceEditor(UUID inspectionGUID, boolean isPrimary) {
        try{
            if(!useOldLicenceStorage){
                openLicenceActivity(ContactLicence.tempBuildContactLicenceWithNullGuidFromContact(leadContact), false, false);
            }
            else {
                ContactLicence newLicence = ContactLicence.buildNewLicenceWithPersonalDetailsFromContact(leadContact, isPrimary);
                newLicence.setIsPrimary(isPrimary);
                newLicence.setInspectionGUID(inspectionGUID);
                openLicenceActivity(newLicence, true, !isPrimary);
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Opens a primary licence that is not tied to any inspection.
     */
    private void addPrimaryLicence() {
        addPrimaryLicenceForInspection(null);
    }

    private void addPrimaryLicenceForInspection(UUID inspectionGuid) {
        openNewLicenceEditor(inspectionGuid, true);
    }

    /**
     * Opens the vehicle search with request code 8965. The sort codes are sent only when
     * non-empty.
     */
    @SuppressWarnings("SameParameterValue")
    private void openVehicleSearch(String statusToUse, String statusDescription, Boolean allowStartWithNoVehicle, String sortSearchCodes) {

        Intent intent = VehicleSearchActivity.createIntent(this);
        
        intent.putExtra("allowStartWithNoVehicle", allowStartWithNoVehicle);
        
        // A null status and label fall back to A and Available. The PHOTO and VIDEO setups, which
        // set both to null, therefore search with these defaults.
        String defaultStatusCode = statusToUse == null ? "A" : statusToUse;

        intent.putExtra("vehicleStatusCodeToFilterOn", defaultStatusCode);

        intent.putExtra("searchWithZeroCharacters", true);

        String labelToUse = statusDescription == null ? "Available" : statusDescription;
        intent.putExtra("searchFilterButtonLabelText", labelToUse);
        intent.putExtra("searchAllButtonLabelText", "Search All");
        if(!StringUtils.isEmpty(sortSearchCodes)){
            intent.putExtra("searchallcodestosortby", sortSearchCodes);
        }

        startActivityForResult(intent, 8965);
    }

    /**
     * Lists branch names in the same order as branches, so the tapped position indexes straight
     * back into the list; picking one redraws the screen. Nothing opens when there are no
     * branches.
     */
    private void chooseBranch() {
        try {
            if(branches != null && branches.size() > 0) {
                List<CharSequence> items = new ArrayList<CharSequence>();

                for (Branches branch : branches){
                    items.add(branch.getBranchName());
                }

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        ProductDetailActivity.this.selectedBranch = branches.get(position);

                        ProductDetailActivity.this.refreshItemList();
                    }
                };

                CharSequence title = getText(R.string.product_detail_choose_branch);

                DialogUtils.showItemDialog(
                        title,
                        this,
                        items.toArray(new CharSequence[items.size()]),
                        listener);
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * External storage explanation message
     */
    private void showStoragePermissionDenied() {
        AlertDialogs.showOkDialog(
                "We require permission to access External Storage to store and retrieve images and photographs." +
                        " We cannot connect to the server without these permissions.",
                this, null);
    }

    /**
     * Rebuilds every row from the current fields and sets a fresh adapter, so each change of state
     * is shown by calling this method rather than by editing rows. Any error is shown and the
     * previous list stays.
     */
    private void refreshItemList() {
        try {
            ListView listView = (ListView) findViewById(R.id.product_detail_listview);

            List<ListItem> listItems = new ArrayList<ListItem>();

            switch (runMode) {
                case VehicleReleaseOrReturn:
                    listItems.addAll(buildVehicleItems(vehicle, alternativeProductIds, noNetworkActions));
                    break;
                case AdHoc:
                case NotificationRunProductForInspection:
                    listItems.addAll(buildNotificationItems(noNetworkActions));
                    break;
                default:

                    //list empty
                    break;
            }

            ListItemAdapter adapter = new ListItemAdapter(ProductDetailActivity.this, listItems);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Inspection-linked storage with per-inspection capture edits the first listed licence, or
     * creates one for licenceInspectionGuid. Without per-inspection capture, it edits the
     * contact's primary licence or creates one that is not tied to an inspection. Contact storage
     * always goes through addPrimaryLicence, which builds the licence from the contact's own
     * fields.
     */
    private void editPrimaryLicence() {
        try {
            if (useOldLicenceStorage) {

                ContactLicence licence = null;
                if (product.mustCaptureLicenceForEveryInspection()) {
                    if (licences.size() > 0) {
                        licence = licences.get(0);
                        openLicenceActivity(licence, false, false);
                    } else {
                        addPrimaryLicenceForInspection(licenceInspectionGuid);
                    }
                } else {
                    licence = ContactLicence.getPrimaryContactLicenceForContact(leadContact);
                    if (licence != null)
                        openLicenceActivity(licence, false, false);
                    else
                        addPrimaryLicence();
                }
            }
            else {
                addPrimaryLicence();
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Opens the licence editor with request code 8951. Inspection-linked storage sends either the
     * new-licence fields or the existing licence, plus the additional flag and the product's
     * second-ID settings; contact storage sends the licence alone. A null licence opens nothing.
     */
    private void openLicenceActivity(ContactLicence licence, boolean isNewLicence, boolean isAdditional) {
        if(licence == null) return;

        try {
            Intent intent = LeadLicenceActivity.createIntent(this);
            if(useOldLicenceStorage) {
                if (isNewLicence){
                    LeadLicenceActivity.putNewLicenceExtras(licence.getContactGUID(),
                                                            licence.getInspectionGUID(),
                                                            licence.getLicenceFirstName(),
                                                             licence.getLicenceLastName(),
                                                            licence.getIsPrimary(),
                                                            isAdditional,
                                                            product.getProductConfig().hasRequiredSecondId(),
                                                            product.getProductConfig().hasMandatorySecondId(), intent);

                }
                else{
                    LeadLicenceActivity.putEditLicenceExtras(licence,
                                                            isAdditional,
                                                            product.getProductConfig().hasRequiredSecondId(),
                                                            product.getProductConfig().hasMandatorySecondId(), intent);
                }
            }
            else{
                LeadLicenceActivity.putLicenceExtras(licence, intent);
            }

            startActivityForResult(intent, 8951);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Sets up a server search by vehicle GUID in AppSession and clears any earlier result, so
     * handleSearchResult sees only the answer to this search. A vehicle must already be loaded.
     */
    private void searchVehicleByGuid(){
        try {
            AppSession.getInstance().searchType = "VehicleGuid";
            AppSession.getInstance().searchValue = vehicle.getVehicleGUID().toString();
            AppSession.getInstance().searchResult = null;
            checkPermissionThenSearchVehicle();

        }catch (Exception e){

            ErrorNotifier.showError(e);

            Toast.makeText(this, "Search failed with an error. Please contact admin if this continues..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offline, the vehicle is shown without server checks and any earlier alternatives are
     * dropped. Online, the server is asked which products the vehicle allows, and
     * handleSearchResult continues from there.
     */
    private void onVehicleChosen() {

        if(!AutoCheck.isNetworkAvailable()){
            alternativeProductIds = null;
            refreshItemList();
        }
        else{
            searchVehicleByGuid();
        }
    }

    /**
     * AdHoc acknowledges any notification, then syncs when online. Offline, it creates the
     * appointment on the device unless the product is online-only, in which case nothing more
     * happens. Vehicle release or return sends the stock number and the inspection and vehicle
     * GUIDs from the server search. A notification run acknowledges the notification and syncs
     * only its inspection GUID.
     */
    private void submitSelection() {
        if (runMode == ProductRunMode.AdHoc)
        {
            if (notification != null) {
                try {
                    notification.setNotificationStatus("ACKD");
                    notification.Save();
                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            }
            boolean createWithoutSync = !product.isOnlineOnly();
            try {
                UUID companyGUID = (company == null) ? null : company.getCompanyGUID();
                if (AutoCheck.isNetworkAvailable()) {
                    // Extra info is sent only when the product uses it and at least one value is
                    // filled in; otherwise null is passed.
                    HashMap<String, String> tagValues = null;
                    if (product.getUseExtraInfo()) {
                        if (hasExtraInfoValue()) {
                            tagValues = extraInfoValues;
                        }
                    }
                    boolean isVehicleNeeded = product.isVehicleNeeded();

                    UUID vehicleGUID = (vehicle == null) ? null : vehicle.getVehicleGUID();

                    UUID leadContactGUID = this.leadContact != null ? leadContact.getContactGUID() : null;

                    storeRunParamsAndSync(product,
                                            stockNumber,
                                            inspectionGuid,
                                            vehicleGUID,
                                            tagValues,
                                            leadContactGUID,
                                            companyGUID, licences);
                } else if (createWithoutSync) {
                    finishWithNewAppointment(product, companyGUID, licences);
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else if (runMode == ProductRunMode.VehicleReleaseOrReturn) {
            try {

                UUID leadContactGUID = this.leadContact != null ? leadContact.getContactGUID() : null;

                // vehicleGuid here is the field filled from the server search, not the loaded
                // vehicle's own GUID.
                storeRunParamsAndSync(product,
                                      stockNumber,
                                      inspectionGuid,
                                      vehicleGuid,
                                      null,
                                      leadContactGUID,
                                      null, licences);

            } catch (Exception e) {
                ErrorNotifier.showError(e);

                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else if (runMode == ProductRunMode.NotificationRunProductForInspection)
            try {

                if(notification != null && product != null){
                    notification.setNotificationStatus("ACKD");
                    notification.Save();

                    storeRunParamsAndSync(product,
                            null,
                            notification.getNotificationInspectionGUID(),
                            null,
                            null,
                            null,
                            null, null);
                }

            } catch (Exception e) {
                ErrorNotifier.showError(e);
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Syncs only when there is something for the server to act on: an inspection or vehicle GUID,
     * a stock number, or extra info. Otherwise the appointment is created on the device by
     * finishWithNewAppointment. For example, an AdHoc run with no vehicle, stock number or extra
     * info ends on the device even while online.
     */
    private void storeRunParamsAndSync(Product product, String stockNumber, UUID inspectionGuid, UUID vehicleGuid,
                                       HashMap<String, String> extraInfo, UUID leadContactGuid, UUID additionalCompanyGuid,
                                       List<ContactLicence> licences) {

        if(inspectionGuid != null || vehicleGuid != null || !StringUtils.isEmpty(stockNumber) || (extraInfo != null && extraInfo.size() > 0) )
        {
            try {
                // The sync task is started with only a label, so the run parameters go through the
                // AppSession singleton; handleSyncMessage clears them afterwards.
                AppSession.getInstance().runOptions = null;
                AppSession.getInstance().stockNumber = stockNumber;
                AppSession.getInstance().inspectionGuid = inspectionGuid == null ? null : inspectionGuid.toString();
                AppSession.getInstance().leadContactGuid = leadContactGuid == null ? null : leadContactGuid.toString();
                AppSession.getInstance().vehicleGuid = vehicleGuid == null ? null : vehicleGuid.toString();
                AppSession.getInstance().productId = String.valueOf(product.getProductID());
                AppSession.getInstance().extraInfo = extraInfo;

                // The licence GUIDs are kept in a field until the sync returns, so they can go
                // into the result intent.
                if(licences != null && licences.size() > 0) {
                    licenceGuids = ContactLicence.buildArrayOfUUIDsForLicencesLinkedToInspections(licences);
                }
                else{
                    licenceGuids = null;
                }

                checkStoragePermissionThenSync();
            } catch (Exception e) {
                ErrorNotifier.showError(e);

                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            finishWithNewAppointment(product, additionalCompanyGuid, licences);
        }
    }

    /**
     * Swaps in the tapped alternative product and clears the alternatives so Start comes back. The
     * run mode, vehicle and lead stay as they are, and the prerequisite checks are not rerun.
     */
    private void selectAlternativeProduct(int productId) {

        Product altProduct = Product.getProduct(productId);
        if(altProduct != null){
            product = altProduct;
            alternativeProductIds = null;
            refreshItemList();
        }
    }

    /**
     * Opens the lead search-and-create screen with request code 8953. The contact type, scan code
     * and mandatory search fields are sent only when non-empty. The per-inspection licence GUID is
     * sent only when the product captures a licence for every inspection.
     */
    private void openLeadSearch(String leadContactType, String scanLicenceConfigCode, boolean allowScanOnMobileSearch, boolean allowScanFromCreate ) {
        Intent intent = LeadSearchCreateEditActivity.createIntent(this);

        intent.putExtra("useoldlicencedb", useOldLicenceStorage);

        if ( !StringUtils.isEmpty(leadContactType) ) {
            intent.putExtra("returnContactType", leadContactType);
        }
        if ( !StringUtils.isEmpty(scanLicenceConfigCode) ) {
            intent.putExtra("scanlicenceconfigcode", scanLicenceConfigCode);
        }
        if ( !StringUtils.isEmpty(product.getMandatorySearchFieldsString()) ) {
            intent.putExtra("mandatorySearchFields", product.getMandatorySearchFieldsString());
        }

        intent.putExtra( "allowscanfromsearch", allowScanOnMobileSearch );

        intent.putExtra( "allowscanfromcreate", allowScanFromCreate );

        if ( product.mustCaptureLicenceForEveryInspection() ) {
            intent.putExtra("licenceinspectionguid", licenceInspectionGuid);
        }
        intent.putExtra( "leadcreateconfig", product.getProductConfig().getLeadCreate() );

        startActivityForResult(intent, 8953);
    }

    /**
     * Routes a row tap by its key. Whole keys are compared case-insensitively, but the prefixes
     * lic, Xtra and alt are matched case-sensitively. A row with an empty key does nothing.
     */
    private void handleItemClick(ListItem listItem) {
        try {
            String clickKey = listItem.getKey();
            if(StringUtils.isEmpty(clickKey))return;

            if(clickKey.equalsIgnoreCase("start")){
                submitSelection();
            }
            else if(clickKey.equalsIgnoreCase("lead") ){
                if(leadContact != null ) {
                    if (!"STAFF".equalsIgnoreCase(product.getLinkedToContactTypeCode())) {
                        openLeadEditor();
                    }
                }
            }
            else if(clickKey.startsWith("lic") ){

                // For example, lic2 gives index 2. An index beyond the list is ignored, and any
                // index above 0 opens as an additional licence.
                String selected = clickKey.substring("lic".length());


                if(!StringUtils.isEmpty(selected)) {
                    try{
                        int index = Integer.parseInt(selected);
                        if(index < licences.size()){
                            openExistingLicence(licences.get(index), index > 0);
                        }
                    }
                    catch (Exception e){
                        ErrorNotifier.showError(e);
                        return;
                    }
                }
            }
            else if(clickKey.equalsIgnoreCase("changevehicle") ){
                chooseVehicleForProduct();
            }
            else if(clickKey.startsWith("Xtra") ) {
                // Xtra is four characters long, so XtraXIRegistration yields XIRegistration.
                openFreeTextPopup(clickKey.substring(4));
            }
            else if(clickKey.startsWith("alt") ){
                // alt is three characters long, so alt12 selects product 12; a non-numeric tail is
                // caught below.
                selectAlternativeProduct(Integer.parseInt(clickKey.substring(3)));
            }
            else if(clickKey.equalsIgnoreCase("branch")){
                chooseBranch();
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Toasts the server's message, reads the returned inspection GUID, and clears every run
     * parameter in AppSession before anything else can fail. If the inspection exists locally, the
     * branch is applied to its appointment and the activity closes with CloseMode NewAppointment,
     * both GUIDs and any licence GUIDs. When no GUID is returned, the activity simply stays open.
     */
    private void handleSyncMessage(String message) {
        try {
            if (!StringUtils.isEmpty(message)) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT ).show();
            }

            UUID inspectionGUID;
            try {
                // A GUID that cannot be parsed is treated as none, after the error is shown.
                inspectionGUID = StringUtils.isEmpty(AppSession.getInstance().returnedInspectionGuid) ? null : UUID.fromString(AppSession.getInstance().returnedInspectionGuid);
            } catch (Exception ex2) {
                inspectionGUID = null;

                ErrorNotifier.showError(ex2);
            }

            AppSession.getInstance().inspectionGuid = null;
            AppSession.getInstance().runOptions = null;
            AppSession.getInstance().productId = null;
            AppSession.getInstance().stockNumber = null;
            AppSession.getInstance().vehicleGuid = null;
            AppSession.getInstance().leadContactGuid = null;
            AppSession.getInstance().returnedInspectionGuid = null;
            AppSession.getInstance().extraInfo = null;

            if (inspectionGUID != null) {

                Inspection insp = Inspection.getInspection(inspectionGUID);

                // A GUID with no local inspection leaves the activity open with an explanatory
                // toast.
                if(insp == null){
                    Toast.makeText( this,
                            "The inspection was not returned from the server.\nPlease contact your administrator with the details of this message.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if(selectedBranch != null)
                {
                    Appointment app = Appointment.getAppointment(insp.getAppointmentGUID());

                    if(app != null){
                        app.setBranchGUID(selectedBranch.getBranchGuid());
                        app.Save();
                    }
                }

                Intent intent = getIntent();
                intent.putExtra("CloseMode", "NewAppointment");

                intent.putExtra("AppointmentGuid", insp.getAppointmentGUID());
                intent.putExtra("InspectionGuid", insp.getInspectionGUID());
                if(licenceGuids != null && licenceGuids.size() > 0) {
                    intent.putExtra("licencesToAttach", licenceGuids);
                }
                setResult(RESULT_OK, intent);
                finish();

            }
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);

        }
    }

    /**
     * Consumes the server's answer to the vehicle search from AppSession and stores the stock
     * number and the inspection and vehicle GUIDs it names; unparsable GUIDs become null.
     * InspectionTypes lists the product IDs allowed for the vehicle. If the current product is
     * among them the alternatives are cleared; otherwise the listed IDs become alternatives. In
     * both cases the prerequisite checks resume.
     */
    private void handleSearchResult() {
        String searchResult = AppSession.getInstance().searchResult;

        AppSession.getInstance().searchResult = null;

        // An empty result ends here without resuming the checks.
        if(StringUtils.isEmpty(searchResult)) return;

        String serverMessage = SyncLogFormatter.extractField("ServerMessage", searchResult);

        stockNumber = SyncLogFormatter.extractField("StockNumber", searchResult);

        String inspectionGuidAsString = SyncLogFormatter.extractField("InspectionGuid", searchResult);

        try {
            inspectionGuid      = inspectionGuidAsString == null ? null: UUID.fromString(inspectionGuidAsString);
        } catch (Exception e) {
            inspectionGuid      = null;
            ErrorNotifier.showError(e);
        }

        String vehicleGuidAsString = SyncLogFormatter.extractField("VehicleGuid", searchResult);

        try {

            vehicleGuid         = vehicleGuidAsString == null ? null: UUID.fromString(vehicleGuidAsString);
        } catch (Exception e) {
            vehicleGuid         = null;
            ErrorNotifier.showError(e);
        }

        if (!StringUtils.isEmpty(serverMessage)) {
            Toast.makeText(getApplicationContext(), serverMessage, Toast.LENGTH_SHORT).show();
        }

        String availableProductIds = SyncLogFormatter.extractField("InspectionTypes", searchResult);
        List<Integer> products = new LinkedList<>();
        if(!StringUtils.isEmpty(availableProductIds))
        {
            try{
                StringTokenizer tokenizer = new StringTokenizer(availableProductIds, ",");
                while(tokenizer.hasMoreTokens()){
                    // For example, InspectionTypes of 5,7,9 with current product 7 stops at 7 and
                    // clears the alternatives, while current product 3 makes the alternatives 5, 7
                    // and 9. A token that is not a number empties the list, so nothing is
                    // withheld.
                    Integer productId = Integer.parseInt( tokenizer.nextToken());

                    if(product.getProductID().intValue() == productId.intValue())
                    {
                        alternativeProductIds = null;
                        proceedWithChecks(notification != null);
                        return;
                    }
                    else{
                        products.add(productId);
                    }
                }
            }
            catch(Exception e){
                ErrorNotifier.showError(e);
                products = new LinkedList<>();
            }
        }

        // An empty list withholds nothing; both layouts need at least one ID.
        alternativeProductIds = products;
        proceedWithChecks(notification != null);

    }

    private void startSyncTask() {
        new ProductSyncTask().execute("Sync");
    }

    /**
     * Requests the permission list with request code 1 and runs the vehicle search only when it is
     * granted.
     */
    public void checkPermissionThenSearchVehicle() {
        requestPermissionsFromList(buildPermissionList(null), 1, new PermissionCallback(){

            @Override
            public void onPermissionsGranted( int requestCode ) {
                ProductDetailActivity.this.startVehicleSearchTask();
            }

            @Override
            public void onPermissionsDenied( int requestCode ) {
                ProductDetailActivity.this.showServerPermissionDenied();
            }

        });
    }

    public void startVehicleSearchTask(){
        new SearchVehicleTask().execute("SearchVehicle");
    }

    /**
     * External storage explanation message
     */
    public void showServerPermissionDenied() {
        AlertDialogs.showOkDialog(
                "We require permission to access External Storage to store and retrieve images and photographs." +
                        " We cannot connect to the server to search without these permissions.",
                this, null);
    }

    /**
     * Sets up click routing for the list and loads the product, the user's branches, the company,
     * the notification and the vehicle from the launch intent, then picks the run mode. A failure
     * during setup shows the error and closes the activity.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        extraInfoValues = new HashMap<>();

        ListView listView = (ListView) findViewById(R.id.product_detail_listview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem listItem = (ListItem) parent.getItemAtPosition(position);

                handleItemClick(listItem);

            }
        });
        try {
            Intent intent = getIntent();

            // A missing productID extra becomes -1 for the lookup.
            product = Product.getProduct(intent.getIntExtra("productID", -1));

            Users currentUser = Users.getUserByName(AppSettings.getUserName());
            branches = currentUser.getUniqueListOfAllUsersBranches();
            // For example, a user with exactly one branch never sees the branch section, yet that
            // branch is still preselected below when the product uses branches.
            branchSelectionNeeded = branches.size() > 1 && product.getProductConfig().useBranches();

            // The first branch is preselected when branches are used and either selection is
            // optional or only one branch exists. With three branches and a branch prerequisite
            // that starts blank, this stays null and Start is withheld until a branch is picked.
            // A user without branches gets none.
            selectedBranch = product.getProductConfig().useBranches() && branches.size() > 0
                             && (!product.getProductConfig().startsBlankUserBranch() || branches.size() == 1) ?
                             branches.get(0) : null;

            // The storage flag is read once here and steers all licence handling afterwards.
            useOldLicenceStorage = product.tempUsesNewLicenceStorageMode();
            // One time-based UUID serves both licence GUIDs, so per-inspection and additional
            // licences captured here share the same value.
            UUID newGuid = DateUtils.createTimeUuid();
            licenceInspectionGuid = product.mustCaptureLicenceForEveryInspection() ? newGuid : null;

            additionalLicenceInspectionGuid = product.allowMultipleLicencesToBeCaptured() ? newGuid : null;

            // No lead exists yet, so the list starts empty.
            licences = buildLicenceList(null);

            String companyGUID = intent.getStringExtra("companyGUID");
            if (!StringUtils.isEmpty(companyGUID)) {
                company = Companies.getCompanies(UUID.fromString(companyGUID));
            }

            String notificationGUID = intent.getStringExtra("notificationGUID");

            UUID notificationGuid = (notificationGUID == null) ? null : UUID.fromString(notificationGUID);
            if ( notificationGuid != null) {
                notification = Notifications.getNotifications(notificationGuid);
            }

            noNetworkActions = intent.getBooleanExtra("noActionsAllowedDueToNoNetwork", false);
            String vehicleGUID = intent.getStringExtra("vehicleGUID");
            // A vehicle passed in at launch counts as already picked, so backing out of a later
            // vehicle search does not close the screen.
            vehicle = !StringUtils.isEmpty(vehicleGUID) ? Vehicle.getVehicle(UUID.fromString(vehicleGUID)) : null;
            vehicleSelected = vehicle != null;

            if (product == null )
            {
                finish();
                return;
            }
            else {
                ProductConfigItem vehicleConfig = product.tempGetConfigForPreReqVehicle();
                // Configured prerequisites that include a vehicle keep the AdHoc layout, where the
                // vehicle comes from the prerequisite loop.
                if((product.ArePrerequisitesDefinedInConfig() && product.isVehicleNeeded())){
                    runMode = ProductRunMode.AdHoc;
                }
                else if (vehicleConfig != null) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;


                    // Empty config strings become null, so openVehicleSearch falls back to its
                    // default filter and label.
                    this.vehicleStatusFilter = StringUtils.isEmpty(vehicleConfig.FilterCode) ? null : vehicleConfig.FilterCode;
                    this.vehicleFilterLabel = StringUtils.isEmpty(vehicleConfig.FilterLabel) ? null : vehicleConfig.FilterLabel;
                    this.vehicleSortCodes = vehicleConfig.SortAllBy;
                } else if (product.getProductCode().equalsIgnoreCase("TESTDRIVE")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = "A";
                    this.vehicleFilterLabel = "Available";
                } else if (product.getProductCode().equalsIgnoreCase("TESTDRIVEIN")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = "TEST";
                    this.vehicleFilterLabel = "On Test Drive";
                } else if (product.getProductCode().equalsIgnoreCase("LOANCAR")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = "A";
                    this.vehicleFilterLabel = "Available";
                } else if (product.getProductCode().equalsIgnoreCase("LOANCARIN")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = "LOAN";
                    this.vehicleFilterLabel = "Loan Car";
                } else if (product.getProductCode().equalsIgnoreCase("STAFFCAR")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = "A";
                    this.vehicleFilterLabel = "Available";
                } else if (product.getProductCode().equalsIgnoreCase("STAFFCARIN")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = "STAFF";
                    this.vehicleFilterLabel = "Staff Car";
                } else if (product.getProductCode().equalsIgnoreCase("LOGBOOK")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = "A";
                    this.vehicleFilterLabel = "Available";
                } else if (product.getProductCode().equalsIgnoreCase("LOGBOOKIN")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = "POOL";
                    this.vehicleFilterLabel = "Pool Car";
                } else if (product.getProductCode().equalsIgnoreCase("FTPPHOTO")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = null;
                    this.vehicleFilterLabel = null;
                } else if (product.getProductCode().equalsIgnoreCase("PHOTO")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = null;
                    this.vehicleFilterLabel = null;
                } else if (product.getProductCode().equalsIgnoreCase("FTPVIDEO")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = null;
                    this.vehicleFilterLabel = null;
                } else if (product.getProductCode().equalsIgnoreCase("VIDEO")) {
                    this.runMode = ProductRunMode.VehicleReleaseOrReturn;
                    this.needsVehicle = true;

                    this.vehicleStatusFilter = null;
                    this.vehicleFilterLabel = null;
                } else
                    runMode = notification != null ? ProductRunMode.NotificationRunProductForInspection : ProductRunMode.AdHoc;

            }

        } catch (Exception e) {
            ErrorNotifier.showError(e);

            runMode = ProductRunMode.AdHoc;

            finish();
            return;
        }

        refreshItemList();
        // A notification run waits for the user to press Start or Clear Notification instead of
        // checking prerequisites straight away.
        if( notification == null){
            proceedWithChecks(false);
        }
    }

    /**
     * On the action row, position 0 is Start and position 1 is Clear Notification. Any button on
     * the addlicence row adds a licence tied to additionalLicenceInspectionGuid.
     */
    @Override
    public void onItemAction( int position, ListItem listItem ) {
        if(listItem.getKey().equalsIgnoreCase("action")){
            if(position == 0){
                submitSelection();
            }
            else if(position == 1){
                cancelNotification();
            }
        }
        else if(listItem.getKey().equalsIgnoreCase("addlicence")){
            addAdditionalLicence(additionalLicenceInspectionGuid);
        }
    }

    /**
     * Runs the sync behind a non-cancelable progress dialog and pauses the idle lock while it
     * runs. On completion it first honours a finish request set in AppSession, then shows an error
     * or passes the message to handleSyncMessage.
     */
    private class ProductSyncTask extends SyncTask {

        FragmentTransaction ft;
        ProgressDialogFragment driverSyncProgressDialog;

        @Override
        protected void onPreExecute() {
            cancelIdleLock();
            super.onPreExecute();
            // Any earlier dialog tagged dialog is removed before the new one is shown under the
            // same tag, so only one progress dialog is on screen.
            ft = ProductDetailActivity.this.getFragmentManager().beginTransaction();
            Fragment prev = ProductDetailActivity.this.getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            driverSyncProgressDialog = ProgressDialogFragment.newInstance();
            driverSyncProgressDialog.setCancelable(false);
            driverSyncProgressDialog.show(ft, "dialog");
        }

        @Override
        protected void onPostExecute(SyncResult result ) {
            super.onPostExecute(result);

            driverSyncProgressDialog.dismiss();
            // The idle lock paused in onPreExecute is restarted, and user activity is recorded.
            startIdleLock();
            onUserActivity();

            if(AppSession.getInstance().finishRequested){
                finish();
            }
            else if(result.error){
                Toast.makeText(getApplicationContext(), result.errorMessage, Toast.LENGTH_LONG).show();
            }
            else
                handleSyncMessage(result.message);
        }

        @Override
        protected void onProgressUpdate( SyncResult... values ) {
            super.onProgressUpdate(values);
            SyncResult result = values[0];

            // Each progress update shows its text and detail on two lines in the dialog.
            String message = String.format("%s\n%s", result.text, result.detail);
            driverSyncProgressDialog.setMessage(message);
        }
    }

    /**
     * Runs the server vehicle search behind a progress dialog that, unlike the sync dialog, is not
     * made non-cancelable. On success, a non-empty search result goes to handleSearchResult and an
     * empty one shows a retry message.
     */
    private class SearchVehicleTask extends SyncTask {

        FragmentTransaction ft;
        ProgressDialogFragment driverSyncProgressDialog;

        @Override
        protected void onPreExecute() {
            cancelIdleLock();
            super.onPreExecute();
            ft = ProductDetailActivity.this.getFragmentManager().beginTransaction();
            Fragment prev = ProductDetailActivity.this.getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            driverSyncProgressDialog = ProgressDialogFragment.newInstance();
            driverSyncProgressDialog.show(ft, "dialog");
        }

        @Override
        protected void onPostExecute(SyncResult result ) {
            super.onPostExecute(result);

            driverSyncProgressDialog.dismiss();
            startIdleLock();
            onUserActivity();

            if(AppSession.getInstance().finishRequested){
                finish();
            }
            else if(result.error){
                Toast.makeText(getApplicationContext(), result.errorMessage, Toast.LENGTH_LONG).show();
            }
            else {
                if (!StringUtils.isEmpty(AppSession.getInstance().searchResult)) {
                    //For vehicle searches store the inspection and vehicle guids but don't save

                    handleSearchResult();
                } else {
                    Toast.makeText(getApplicationContext(), "Search failed. Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onProgressUpdate( SyncResult... values ) {
            super.onProgressUpdate(values);
            SyncResult result = values[0];

            String message = String.format("%s\n%s", result.text, result.detail);
            driverSyncProgressDialog.setMessage(message);
        }
    }
}
