/*
 * Edits one driver licence record (names, number, expiry date, and photos of the front, back and
 * an optional secondary ID) as rows in a RecyclerView, then saves it or hands its values back to
 * the caller. A caller fills the launch intent with one of the three static put…Extras helpers,
 * and onCreate reads those flags to build the licence: a new record with a fresh GUID, an existing
 * record loaded by GUID, or an unsaved temporary one built from extras. rebuildItems recreates all
 * rows from the licence and its images, while refreshValidation only updates highlights, the Done
 * button and the error row in place. Photo rows open ViewPhotoActivity, and its result reloads the
 * images from storage and rebuilds the list.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import dialogs.DialogUtils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.transactional.ContactImage;
import com.pelsabex.autocheck.model.transactional.ContactLicence;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.photocontrol.ViewPhotoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import app.ui.list.SinglePhotoAndTitleListItem;
import app.ui.list.SingleTextFieldListItem;
import app.ui.list.SingleValueListItem;
import app.ui.list.ItemAdapter;
import app.ui.list.NameValueItem;
import app.ui.list.RealButtonsItem;
import app.ui.list.Item;

import app.base.PermissionIdleActivity;

/**
 * Acts as the Item.Listener for every row it creates, so clicks, button presses and finished text
 * edits on any row come back to onItemClicked, onItemButtonClicked and onItemSelected here.
 */
public class LeadLicenceActivity extends PermissionIdleActivity implements Item.Listener {

    LinearLayout baseLayout;
    RecyclerView recyclerView;
    ItemAdapter adapter;
    /**
     * Row references kept after each rebuild so that onActivityResult can push new bitmaps
     * straight onto the photo rows. secondImageItem stays null until a rebuild runs with
     * secondIdRequired set.
     */
    SinglePhotoAndTitleListItem frontImageItem;
    SinglePhotoAndTitleListItem backImageItem;
    SinglePhotoAndTitleListItem secondImageItem;
    /**
     * Kept so that setExpiryDate and clearExpiryDate can change the shown date text without
     * rebuilding the whole list.
     */
    NameValueItem expiryDateItem;
    ContactLicence licence;
    /**
     * Set only by loadImages, from the stored images of type LICFRONT, LICBACK and SECONDID. A
     * null value means no photo of that kind exists yet, which validation and row highlighting
     * both test.
     */
    ContactImage frontImage;
    ContactImage backImage;
    ContactImage secondImage;
    /**
     * The same list instance is handed to ItemAdapter in onCreate, so rebuildItems edits it in
     * place and then notifies the adapter. Replacing the list object would leave the adapter
     * showing the old rows.
     */
    List<Item> items = new ArrayList<>();
    /**
     * Set from the tempUseOldDBLicenceMode extra. When true, Done writes nothing to the database
     * and instead copies the licence values into the result intent through putReturnExtras.
     */
    boolean useOldDbLicence = false;
    /**
     * When true, leaving with Back deletes any images already stored under the new licence GUID,
     * so an abandoned new licence leaves no photos behind.
     */
    boolean creatingNewLicence = false;
    boolean canEditName = false;
    /**
     * secondIdRequired decides whether the Secondary ID row is shown at all. secondIdMandatory
     * additionally makes a missing secondary photo a validation error unless an override reason is
     * chosen.
     */
    boolean secondIdRequired = false;
    boolean secondIdMandatory = false;
    /**
     * Filled in onCreate from the SIOR lookup category before the first rebuild. When it is empty,
     * a mandatory secondary ID cannot be waived and the override row is not shown.
     */
    List<Lookup> overrideReasons = new ArrayList<>();


    public static Intent createIntent(Context context) {
        return new Intent(context, LeadLicenceActivity.class);
    }

    /**
     * Prefers the .thumb.jpg file over the full .jpg, both named by the image GUID in the app's
     * external files directory. Returns null when neither file exists, when decoding gives
     * nothing, or on any error, and the error is reported.
     */
    private Bitmap loadImageBitmap(ContactImage image) {
        if (image == null) {
            return  null;
        }
        try {
            File imageFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), image.getContactImageGUID().toString() + ".jpg");
            File thumbFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), image.getContactImageGUID().toString() + ".thumb.jpg");
            String usePath = "";
            if (thumbFile.exists()) {
                usePath = thumbFile.getPath();
            } else {
                if (imageFile.exists()) {
                    usePath = imageFile.getPath();
                } else {
                    return  null;
                }
            }
            return BitmapFactory.decodeFile(usePath);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }
    /**
     * Lists the lookup values in the same order as the lookups list, so the tapped index which
     * maps straight back to lookups.get(which). Nothing is shown when the list is null or empty.
     */
    private void showOverrideReasonDialog(final List<Lookup> lookups) {
        try {
            if (lookups == null || lookups.size() == 0) {
                return;
            }
            List<CharSequence> options = new ArrayList<>();
            for (Lookup opt: lookups) {
                options.add(opt.getLookupValue());
            }
            CharSequence[] optionsArray = options.toArray(new CharSequence[options.size()]);
            DialogUtils.showStringItemDialog("Override Reason", this, optionsArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Stores the chosen reason's ID on the licence and then rebuilds, which
                        // drops the highlight from the secondary ID row and fills in the override
                        // row's text.
                        int overrideReasonId = lookups.get(which).getLookupID();
                        licence.setSecondImageOverrideReasonId(overrideReasonId);
                        rebuildItems();
                    } catch (Exception errInner) {
                        ErrorNotifier.showError(errInner);
                        Toast.makeText(AutoCheck.getAppContext(), "An error occured: " + errInner.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception err) {
            ErrorNotifier.showError(err);
            Toast.makeText(AutoCheck.getAppContext(), "An error occured: " + err.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the images from storage first, because both the row highlights and the validation
     * message depend on frontImage, backImage and secondImage. Each row starts highlighted through
     * setSelected when its data is missing.
     */
    private void rebuildItems() {
        try {
            loadImages(licence);

            items.clear();
            // With canEditName, the names are editable text fields keyed firstname and lastname.
            // Otherwise they are read-only rows whose RO-prefixed keys match no branch in
            // refreshValidation, isFieldMissing or applyFieldValue, so the names cannot change.
            if (canEditName) {
                SingleTextFieldListItem firstNameItem =
                        new SingleTextFieldListItem("First Name", licence.getLicenceFirstName(),
                                InputType.TYPE_TEXT_FLAG_CAP_WORDS, "firstname", null, LeadLicenceActivity.this);
                // Only the editable text rows are marked as text fields. refreshValidation and
                // onItemClicked use isTextField to tell them apart from the other rows.
                firstNameItem.markAsTextField();
                firstNameItem.setSelected(StringUtils.isEmpty(licence.getLicenceFirstName()));
                items.add(firstNameItem);
                SingleTextFieldListItem lastNameItem =
                        new SingleTextFieldListItem("Last Name", licence.getLicenceLastName(),
                                InputType.TYPE_TEXT_FLAG_CAP_WORDS, "lastname", null, LeadLicenceActivity.this);
                lastNameItem.markAsTextField();
                lastNameItem.setSelected(StringUtils.isEmpty(licence.getLicenceLastName()));
                items.add(lastNameItem);
            } else {
                NameValueItem firstNameItem = new NameValueItem("First Name", licence.getLicenceFirstName(), "ROfirstname", LeadLicenceActivity.this);
                items.add(firstNameItem);
                NameValueItem lastNameItem = new NameValueItem("Last Name", licence.getLicenceLastName(), "ROlastname", LeadLicenceActivity.this);
                items.add(lastNameItem);
            }

            SingleTextFieldListItem licenceNumberItem =
                    new SingleTextFieldListItem("Licence Number", licence.getLicenceNumber(),
                            InputType.TYPE_CLASS_TEXT, "licencenumber", null, LeadLicenceActivity.this);
            licenceNumberItem.markAsTextField();
            licenceNumberItem.setSelected(StringUtils.isEmpty(licence.getLicenceNumber()));
            items.add(licenceNumberItem);

            NameValueItem expiryItem =
                new NameValueItem("Expiry Date", licence.getLicenceExpiryDateForDisplay(), "expirydate", this);
            // The key expirydate here is matched without regard to case by the expiryDate checks
            // in refreshValidation and clearExpiryDate.
            expiryItem.setSelected(!licence.hasValidExpiryDate());
            expiryDateItem = expiryItem;
            items.add(expiryDateItem);

            SinglePhotoAndTitleListItem frontImageItem = new SinglePhotoAndTitleListItem("Front", "frontimage", null, this);
            frontImageItem.setSelected(frontImage == null);
            this.frontImageItem = frontImageItem;
            setImageOnItem(frontImageItem, frontImage);
            items.add(frontImageItem);

            SinglePhotoAndTitleListItem backImageItem = new SinglePhotoAndTitleListItem("Back", "backimage", null, this);
            backImageItem.setSelected(backImage == null);
            this.backImageItem = backImageItem;
            setImageOnItem(backImageItem, backImage);
            items.add(backImageItem);

            // The secondary photo row is highlighted only when the ID is mandatory, no photo
            // exists and no override reason has been chosen. Once either a photo or a reason is
            // present, the row counts as satisfied.
            if (secondIdRequired) {
                SinglePhotoAndTitleListItem secondImageItem = new SinglePhotoAndTitleListItem("Secondary ID", "secondimage", null, this);
                secondImageItem.setSelected(secondIdMandatory && secondImage == null && licence.getSecondImageOverrideReasonId() == null);
                this.secondImageItem = secondImageItem;
                setImageOnItem(secondImageItem, secondImage);
                items.add(secondImageItem);

                // The override row appears only while a mandatory secondary photo is missing and
                // at least one reason is available. Its text is the chosen reason's value looked
                // up by ID, or empty when none is chosen yet.
                if (secondIdMandatory && secondImage == null && overrideReasons.size() > 0) {
                    Lookup lk = (licence.getSecondImageOverrideReasonId() != null) ? Lookup.getLookupValues(licence.getSecondImageOverrideReasonId()) : null;
                    NameValueItem secondOverrideReasonItem = new NameValueItem("Missing ID Override", lk != null ? lk.getLookupValue() : "", "secondoverride", this);
                    secondOverrideReasonItem.setSelected(licence.getSecondImageOverrideReasonId() != null ? false : true);
                    items.add(secondOverrideReasonItem);
                }
            }

            List<String> saveLabels = new ArrayList<>();
            saveLabels.add("Done");
            saveLabels.add("");
            RealButtonsItem saveButton = new RealButtonsItem(saveLabels, "save", this);
            // Done is enabled only when validationMessage returns an empty result. The error row
            // below shows that same message, so a disabled button always has its reason displayed.
            saveButton.setEnabled(StringUtils.isEmpty(validationMessage(licence, frontImage, backImage)));
            items.add(saveButton);
            items.add(new SingleValueListItem(validationMessage(licence, frontImage, backImage), "errormessage", null, this));

            // Called after the list is fully rebuilt. The adapter must already exist, which is why
            // onCreate creates it before the first rebuild.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Shown by onItemButtonClicked when Done is pressed but hasValidLicence fails. Both dialog
     * callbacks do nothing, so the user stays on this screen to correct the details.
     */
    private void showLicenceExpiredMessage() {
        AlertDialogs.showOkDialog(getString(R.string.product_detail_licence_cannot_have_expired), this, new AlertDialogs.ImageDialogListener() {
            @Override
            public void onConfirm() { }

            @Override
            public void onCancel() { }
        });
    }

    /**
     * Updates existing rows in place, applying the same highlight rules as rebuildItems, so the
     * list is not rebuilt and an open text field is not disturbed while the user types. The
     * validation message is worked out once and shared by the Done button and the error row.
     */
    private void refreshValidation() {
        String errorMessage = validationMessage(licence, frontImage, backImage);
        boolean isValid = StringUtils.isEmpty(errorMessage);

        for (Item item : items) {
            try {
                // Text-field rows are checked first, so text fields take their highlight from
                // isFieldMissing whatever their key.
                if (item.isTextField()) {
                    item.setSelected(isFieldMissing(licence, item.getKey()));
                } else if (item.getKey().equalsIgnoreCase("expiryDate")) {
                    item.setSelected(!licence.hasValidExpiryDate());
                } else if (item.getKey().equalsIgnoreCase("frontimage")) {
                    item.setSelected(frontImage == null);
                } else if (item.getKey().equalsIgnoreCase("backimage")) {
                    item.setSelected(backImage == null);
                } else if (item.getKey().equalsIgnoreCase("secondimage")) {
                    // The secondary photo row and the override row share one condition, so
                    // choosing a reason or adding a photo clears the highlight on both.
                    item.setSelected(secondIdMandatory && secondImage == null && licence.getSecondImageOverrideReasonId() == null);
                } else if (item.getKey().equalsIgnoreCase("secondoverride")) {
                    item.setSelected(secondIdMandatory && secondImage == null && licence.getSecondImageOverrideReasonId() == null);
                } else if (StringUtils.isEmpty(item.getKey())) {
                    // items without a key need no update
                } else if (item.getKey().equalsIgnoreCase("save")) {
                    ((RealButtonsItem)item).setEnabled(isValid);
                } else if (item.getKey().equalsIgnoreCase("errormessage")) {
                    ((SingleValueListItem)item).setValue(errorMessage);
                }
            } catch (Exception innerException) {
                // a failing item is skipped
            }
        }
    }
    /**
     * Clears all three image fields before the lookup, so a photo removed in the viewer does not
     * linger. When several stored images have the same type, the last one returned wins. A licence
     * without a GUID, as in the temporary mode, gets the contact's images that have no licence
     * attached.
     */
    private void loadImages(ContactLicence contactLicence) {
        this.frontImage = null;
        this.backImage = null;
        this.secondImage = null;
        try {
            if (contactLicence != null) {
                List<ContactImage> contactLicenceImages = null;
                if (contactLicence.getContactLicenceGUID() != null) {
                    contactLicenceImages = ContactImage.getContactImagesForContactLicence(contactLicence.getContactLicenceGUID());
                } else {
                    contactLicenceImages = ContactImage.getContactImagesWithNullContactLicenceForContact(contactLicence.getContactGUID());
                }
                for (ContactImage image : contactLicenceImages) {
                    if (image.getImageType().equalsIgnoreCase("LICFRONT")) {
                        this.frontImage = image;
                    } else if (image.getImageType().equalsIgnoreCase("LICBACK")) {
                        this.backImage = image;
                    } else if (image.getImageType().equalsIgnoreCase("SECONDID")) {
                        this.secondImage = image;
                    }
                }
            }
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }
    }

    /**
     * Covers only the three editable text keys: licencenumber, firstname and lastname. Any other
     * key, or an empty key, counts as not missing.
     */
    private boolean isFieldMissing(ContactLicence licence, String itemKey) {
        boolean result = false;

        try {
            if (StringUtils.isEmpty(itemKey)) {
                return false;
            }

            if (itemKey.equalsIgnoreCase("licencenumber")) {
                result = StringUtils.isEmpty(licence.getLicenceNumber());
            } else if (itemKey.equalsIgnoreCase("firstname")) {
                result = StringUtils.isEmpty(licence.getLicenceFirstName());
            } else if (itemKey.equalsIgnoreCase("lastname")) {
                result = StringUtils.isEmpty(licence.getLicenceLastName());
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }


        return result;
    }

    /**
     * Prepares a launch for the temporary mode: the licence is rebuilt from these extras and never
     * saved here. Name editing and new-record handling are turned off. The expiry date travels as
     * epoch milliseconds and is read back with a default of -1.
     */
    public static void putLicenceExtras(ContactLicence licence, Intent intent) {
        if (intent == null || licence == null) {
            return;
        }
        try {
            intent.putExtra("contactUUID", licence.getContactGUID());

            if (!StringUtils.isEmpty(licence.getLicenceNumber())) {
                intent.putExtra("tempOldLicenceNumber", licence.getLicenceNumber());
            }
            if (licence.getLicenceExpiryDate() != null) {
                intent.putExtra("tempOldLicenceExpiryDate",
                        licence.getLicenceExpiryDate().getTime());
            }
            if (!StringUtils.isEmpty(licence.getLicenceFirstName())) {
                intent.putExtra("firstName", licence.getLicenceFirstName());
            }
            if (!StringUtils.isEmpty(licence.getLicenceLastName())) {
                intent.putExtra("lastName", licence.getLicenceLastName());
            }

            intent.putExtra("canEditName", false);
            intent.putExtra("tempUseOldDBLicenceMode", true);
            intent.putExtra("creatingNewLicence", false);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Writes into the same intent that finishWithResultOk returns as the result, so the caller
     * receives these return-prefixed values next to the original launch extras. Optional values
     * are put only when present, so the caller must check whether each extra exists.
     */
    private void putReturnExtras(ContactLicence licence, Intent intent) {
        try {
            intent.putExtra("returnContactLicenceUUID", licence.getContactLicenceGUID());
            intent.putExtra("returnContactUUID", licence.getContactGUID());
            intent.putExtra("returnIsPrimary", licence.getIsPrimary());

            if (licence.getInspectionGUID() != null) {
                intent.putExtra("returnInspectionUUID", licence.getInspectionGUID());
            }
            if (!StringUtils.isEmpty(licence.getLicenceNumber())) {
                intent.putExtra("returnLicenceNumber", licence.getLicenceNumber());
            }
            if (licence.getLicenceExpiryDate() != null) {
                intent.putExtra("returnLicenceExpiryDate", licence.getLicenceExpiryDate().getTime());
            }
            if (licence.getLicenceDateOfBirth() != null) {
                intent.putExtra("returnLicenceDateOfBirth", licence.getLicenceDateOfBirth().getTime());
            }
            if (!StringUtils.isEmpty(licence.getLicenceFirstName())) {
                intent.putExtra("returnFirstName", licence.getLicenceFirstName());
            }
            if (!StringUtils.isEmpty(licence.getLicenceLastName())) {
                intent.putExtra("returnLastName", licence.getLicenceLastName());
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Builds an unsaved primary licence with a null licence GUID. Because of that null GUID,
     * loadImages falls back to the contact's images that have no licence attached, and Back
     * deletes nothing.
     */
    private ContactLicence licenceFromTempExtras(Intent intent) {
        try {
            ContactLicence result = new ContactLicence(true);
            UUID contactGuid = intent.hasExtra("contactUUID") ? (UUID)intent.getSerializableExtra("contactUUID") : null;
            result.setContactGUID(contactGuid);

            String licenceNumber = intent.getStringExtra("tempOldLicenceNumber");
            if (!StringUtils.isEmpty(licenceNumber)) {
                result.setLicenceNumber(licenceNumber);
            }
            Date expiryDate = new Date();
            // A missing extra gives -1, and any negative time is treated as no expiry date. For
            // example, when no tempOldLicenceExpiryDate was sent, getTime() is -1 and the date is
            // left unset.
            expiryDate.setTime(intent.getLongExtra("tempOldLicenceExpiryDate", -1));
            if (expiryDate.getTime() >= 0) {
                result.setLicenceExpiryDate(expiryDate);
            }

            result.setLicenceFirstName(intent.getStringExtra("firstName"));
            result.setLicenceLastName(intent.getStringExtra("lastName"));
            result.setIsPrimary(true);
            result.setContactLicenceGUID(null);

            return result;
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }

    /**
     * Writes one edited text value into the matching licence field. Keys other than the three
     * editable ones, including the RO-prefixed read-only name keys, are ignored.
     */
    private void applyFieldValue(String value, ContactLicence licence, String itemKey) {
        try {
            if (StringUtils.isEmpty(itemKey)) {
                return;
            }
            if (itemKey.equalsIgnoreCase("licencenumber")) {
                licence.setLicenceNumber(value);
            } else if (itemKey.equalsIgnoreCase("firstname")) {
                licence.setLicenceFirstName(value);
            } else if (itemKey.equalsIgnoreCase("lastname")) {
                licence.setLicenceLastName(value);
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Prepares a launch that creates a new licence. Nothing is added when either the intent or
     * contactGuid is null, and the names are passed only when they are not empty.
     */
    public static void putNewLicenceExtras(UUID contactGuid, UUID inspectionGuid,
                                           String firstName, String lastName, boolean isPrimary,
                                           boolean canEditName, boolean isSecondIdRequired,
                                           boolean isSecondIdMandatory, Intent intent) {
        if (intent == null || contactGuid == null) {
            return;
        }
        try {
            intent.putExtra("contactUUID", contactGuid);

            if (inspectionGuid != null) {
                intent.putExtra("inspectionUUID", inspectionGuid);
            }

            if (!StringUtils.isEmpty(firstName)) {
                intent.putExtra("firstName", firstName);
            }

            if (!StringUtils.isEmpty(lastName)) {
                intent.putExtra("lastName", lastName);
            }

            intent.putExtra("isPrimary", isPrimary);
            intent.putExtra("canEditName", canEditName);
            intent.putExtra("secondIdRequired", isSecondIdRequired);
            intent.putExtra("secondIdMandatory", isSecondIdMandatory);
            intent.putExtra("creatingNewLicence", true);
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }
    }

    /**
     * Prepares a launch that edits a stored licence, which onCreate loads by contactLicenceUUID.
     * The GUID extra is left out when the licence has none.
     */
    public static void putEditLicenceExtras(ContactLicence licence, boolean canEditName, boolean isSecondIdRequired, boolean isSecondIdMandatory, Intent intent) {
        if (intent == null || licence == null) {
            return;
        }
        try {
            if (licence.getContactLicenceGUID() != null) {
                intent.putExtra("contactLicenceUUID", licence.getContactLicenceGUID());
            }
            intent.putExtra("canEditName", canEditName);
            intent.putExtra("secondIdRequired", isSecondIdRequired);
            intent.putExtra("secondIdMandatory", isSecondIdMandatory);
            intent.putExtra("creatingNewLicence", false);
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }
    }

    /**
     * Gives the new licence a time-based GUID straight away, so photos taken before saving are
     * already stored under that GUID. This is also what allows onBackPressed to delete them if the
     * user leaves.
     */
    private ContactLicence licenceFromNewExtras(Intent intent) {
        try {
            ContactLicence result = new ContactLicence(true);
            result.setContactLicenceGUID(DateUtils.createTimeUuid());

            UUID inspectionGuid = intent.hasExtra("inspectionUUID") ? (UUID)intent.getSerializableExtra("inspectionUUID") : null;
            result.setInspectionGUID(inspectionGuid);

            UUID contactGuid = intent.hasExtra("contactUUID") ? (UUID)intent.getSerializableExtra("contactUUID") : null;
            result.setContactGUID(contactGuid);

            boolean isPrimary = intent.getBooleanExtra("isPrimary", false);
            result.setIsPrimary(isPrimary);

            result.setLicenceFirstName(intent.getStringExtra("firstName"));
            result.setLicenceLastName(intent.getStringExtra("lastName"));

            return result;
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }

    /**
     * Runs when the date picker's Clear button is pressed. It refreshes validation even when the
     * key does not match, which re-highlights the expiry row and disables Done.
     */
    private void clearExpiryDate(String itemKey) {
        try {
            if (itemKey.equalsIgnoreCase("expiryDate")) {

                licence.setLicenceExpiryDate(null);
                if (expiryDateItem != null) {
                    expiryDateItem.setSecondaryText(null);
                }
            }
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }

        refreshValidation();
    }

    /**
     * The month is zero-based as DatePicker supplies it, matching Calendar.MONTH, so 0 means
     * January. Hours, minutes and seconds are set to zero before the date is stored.
     */
    private void setExpiryDate(int year, int month, int day, String itemKey) {
        try {
            if (itemKey.equalsIgnoreCase("expiryDate")) {
                Date theDate = new Date(year, month, day);
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, day, 0, 0, 0);

                licence.setLicenceExpiryDate(cal.getTime());

                if (expiryDateItem != null) {
                    expiryDateItem.setSecondaryText(licence.getLicenceExpiryDateForDisplay());
                }
            }
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }

        refreshValidation();
    }


    /**
     * A null image clears the row's picture. An image record whose files are missing or cannot be
     * decoded shows the missingimage drawable instead, so a broken photo looks different from a
     * photo that was never taken.
     */
    private void setImageOnItem(SinglePhotoAndTitleListItem item, ContactImage image) {
        if (item == null) {
            return;
        }
        if (image == null) {
            item.setImageResource(null);
            return;
        }
        Bitmap preview = loadImageBitmap(image);
        if (preview != null) {
            item.setImageBitmap(preview);
        } else {
            item.setImageResource(R.drawable.missingimage);
        }
    }

    /**
     * Returns the launch intent itself as the result. In temporary mode putReturnExtras must fill
     * it before this call, or the caller receives none of the returned values.
     */
    private void finishWithResultOk() {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    private void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * The checks run in a fixed order and only the first failure is reported: licence number and
     * expiry date, then both licence photos, then the secondary ID. A null result means the
     * licence is complete. The secondary ID check reads the secondImage and licence fields, not
     * the parameters.
     */
    private String validationMessage(ContactLicence contactLicence, ContactImage frontImage, ContactImage backImage) {
        if (contactLicence == null) {
            return "No details provided";
        }
        try {
            if (StringUtils.isEmpty(contactLicence.getLicenceNumber()) || !contactLicence.hasValidExpiryDate()) {
                return "You must provide licence number and valid expiry date";
            }
            else if (frontImage == null || backImage == null) {
                return "You must provide photos of the licence front and back";
            }
            else if (secondIdRequired && secondIdMandatory && secondImage == null) {
                // With no override reasons loaded, a mandatory secondary photo cannot be waived,
                // so only the stricter message applies.
                if (this.overrideReasons.size() == 0) {
                    return "You must provide a secondary ID";
                } else {
                    if (!licence.hasSecondaryImageOverride()) {
                        return "You must provide a secondary ID or a reason for not doing so";
                    }
                }
            }
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }

        return null;
    }

    /**
     * Opens on the existing expiry date, or on today when there is none. The neutral Clear button
     * removes the date, and choosing a date is routed through setExpiryDate with the same item
     * key.
     */
    public void showDatePicker(Date existingDate, final String itemKey) {
        try {
            if (existingDate == null) {
                existingDate = new Date();
            }

            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    setExpiryDate(year, monthOfYear, dayOfMonth, itemKey);
                }
            };

            Calendar cal = Calendar.getInstance();
            cal.setTime(existingDate);
            DatePickerDialog pickerDialog = new DatePickerDialog(recyclerView.getContext(), listener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            pickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Clear",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearExpiryDate(itemKey);
                            dialog.dismiss();
                        }
                    });
            pickerDialog.show();
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }
    }

    /**
     * A null imageGuid opens the viewer with no photo to show. The licence GUID, when present, is
     * passed along with the image type so a photo taken there can be linked to this licence, and
     * onActivityResult picks it up afterwards.
     */
    public void openPhotoViewer(UUID imageGuid, String name, String type, UUID contactGuid, UUID licenceGuid) {
        Intent viewPhotoIntent = new Intent(AutoCheck.getAppContext(), ViewPhotoActivity.class);
        viewPhotoIntent.putExtra("photoGuid", imageGuid == null ? null : imageGuid.toString());
        viewPhotoIntent.putExtra("useCaption", name);
        viewPhotoIntent.putExtra("isContactImage", true);
        viewPhotoIntent.putExtra("imageType", type);
        viewPhotoIntent.putExtra("contactGuid", contactGuid.toString());
        viewPhotoIntent.putExtra("maximagedimension", 0);
        viewPhotoIntent.putExtra("jpegqfactor", InspectionMedia.getJpegQFactorForInspection(null, false));
        if (licenceGuid != null) {
            viewPhotoIntent.putExtra("contactLicenceGuid", licenceGuid.toString());
        }
        // onActivityResult does not test this request code, so any returning activity causes the
        // images to be reloaded and the list to be rebuilt.
        startActivityForResult(viewPhotoIntent, 8951);
    }

    @Override
    public void onItemButtonClicked(int index, Item item) {
        // Only the save key is handled. In normal modes the licence is saved to the database. In
        // temporary mode its values are returned instead. Either way the activity closes with
        // RESULT_OK, unless saving throws, in which case it stays open after the error is
        // reported.
        if (item.getKey().equalsIgnoreCase("save")) {
            if (licence.hasValidLicence()) {
                try {
                    if (!useOldDbLicence) {
                        licence.Save();
                    } else {
                        putReturnExtras(licence, getIntent());
                    }
                    finishWithResultOk();
                } catch (Exception err){
                    ErrorNotifier.showError(err);
                }
            } else {
                showLicenceExpiredMessage();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // New bitmaps are loaded only for a RESULT_OK return, while validation refresh and the
        // rebuild below happen for every result.
        if (resultCode == Activity.RESULT_OK) {
            loadImages(licence);
            frontImageItem.setImageBitmap(loadImageBitmap(frontImage));
            backImageItem.setImageBitmap(loadImageBitmap(backImage));
            if (secondImageItem != null) {
                secondImageItem.setImageBitmap(loadImageBitmap(secondImage));
            }
        }
        refreshValidation();
        try {
            // A secondary photo now present makes any earlier override reason unnecessary, so the
            // reason is cleared before the rebuild. This stops a stale reason from being kept with
            // the licence.
            if (secondIdRequired && secondImage != null) {
                licence.setSecondImageOverrideReasonId(null);
            }
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }
        rebuildItems();
    }

    @Override
    public void onBackPressed() {
        try {
            // Only a licence being created has its images deleted on Back. Existing licences keep
            // their photos even when the user leaves without pressing Done.
            if (creatingNewLicence) {
                if (licence.getContactLicenceGUID() != null) {
                    ContactImage.deleteContactImagesForContactLicence(licence.getContactLicenceGUID());
                }
            }
        } catch (Exception err) {
            ErrorNotifier.showError(err);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_licence_edit);

        baseLayout = (LinearLayout) findViewById(R.id.lead_licence_edit_baselinearlayout);

        recyclerView = (RecyclerView) findViewById(R.id.lead_licence_edit_recyclerview);
        try {
            Intent callIntent = getIntent();
            // Every mode flag defaults to false, so a launch without extras is treated as editing
            // an existing licence, with no contactLicenceUUID.
            canEditName = callIntent.getBooleanExtra("canEditName", false);
            secondIdRequired = callIntent.getBooleanExtra("secondIdRequired", false);
            secondIdMandatory = callIntent.getBooleanExtra("secondIdMandatory", false);
            useOldDbLicence = callIntent.getBooleanExtra("tempUseOldDBLicenceMode", false);
            creatingNewLicence = callIntent.getBooleanExtra("creatingNewLicence", false);

            if (!useOldDbLicence) {
                if (creatingNewLicence) {
                    this.licence = licenceFromNewExtras(callIntent);
                } else {
                    UUID contactLicenceUUID = callIntent.hasExtra("contactLicenceUUID") ? (UUID)callIntent.getSerializableExtra("contactLicenceUUID") : null;
                    this.licence = ContactLicence.getContactLicence(contactLicenceUUID);
                }
            } else {
                this.licence = licenceFromTempExtras(callIntent);
            }

            // A licence that could not be built or found ends the activity at once with
            // RESULT_CANCELED, before the adapter and rows are created.
            if (this.licence == null) {
                Toast.makeText(this, "Unable to build record", Toast.LENGTH_SHORT).show();
                finishWithCancel();
                return;
            }
        } catch (Exception err) {
            ErrorNotifier.showError(err);

        }
        adapter = new ItemAdapter(items);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Override reasons must be loaded before the first rebuild, because both the override row
        // and validationMessage depend on whether any exist.
        overrideReasons = Lookup.getLookupsForCategory("SIOR");
        rebuildItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lead_licence_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(Item item) {
        try {
            // The item's label text is taken as the new field value for its key, then validation
            // is refreshed in place rather than rebuilding, which would replace the row being
            // edited.
            applyFieldValue(item.getLabel(), licence, item.getKey());
            refreshValidation();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
        hideKeyboard(item.getView());
    }

    @Override
    public void onItemClicked(Item item) {
        // Text rows are unbound, while clicks on any other row clear focus from the list, so a
        // field that was being edited loses focus before a dialog or the photo viewer opens.
        if (item.isTextField()) {
            item.unbind();
        } else {
            if (getCurrentFocus() != null) {
                recyclerView.clearFocus();
            }
        }

        try {
            if (item.getKey().equalsIgnoreCase("frontimage")) {
                UUID photoGuid = frontImage == null ? null : frontImage.getContactImageGUID();
                openPhotoViewer(photoGuid, "Licence Front", "LICFRONT",
                        licence.getContactGUID(), licence.getContactLicenceGUID());
            } else if (item.getKey().equalsIgnoreCase("backimage")) {
                UUID photoGuid = backImage == null ? null : backImage.getContactImageGUID();
                openPhotoViewer(photoGuid, "Licence Back", "LICBACK",
                        licence.getContactGUID(), licence.getContactLicenceGUID());
            } else if (item.getKey().equalsIgnoreCase("secondimage")) {
                UUID photoGuid = secondImage == null ? null : secondImage.getContactImageGUID();
                openPhotoViewer(photoGuid, "Secondary ID", "SECONDID",
                        licence.getContactGUID(), licence.getContactLicenceGUID());
            } else if (item.getKey().equalsIgnoreCase("secondoverride")) {
                // The chosen reason is saved by the dialog's own click handler, which then
                // rebuilds the rows.
                showOverrideReasonDialog(overrideReasons);
            } else if (item.getKey().equalsIgnoreCase("expirydate")) {
                // A null expiry date is allowed here, and showDatePicker then starts on today.
                Date existingDate = licence.getLicenceExpiryDate();
                showDatePicker(existingDate, item.getKey());
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }
}
