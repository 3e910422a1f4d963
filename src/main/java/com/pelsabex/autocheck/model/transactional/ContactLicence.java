/*
 * Models a licence record in the ContactLicence table, tied to a contact and optionally to an
 * inspection, and decides whether that record is complete. Static loaders query by GUID,
 * inspection or contact, skip inactive rows and map each row through populateObjectFromCursor.
 * Builders create new unsaved licences from a Contact's details. The completeness checks combine
 * the licence number, the expiry date and the images found through ContactImage. A licence without
 * a GUID looks at the contact's images that have no licence. Getters read the fields directly,
 * while setters go through setValue by column name.
 */
package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import database.AutoCheckDatabase;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class ContactLicence extends BaseEditableObject {

    public Boolean IsDirty;

    protected UUID ContactLicenceGUID;
    protected UUID ContactGUID;
    protected UUID InspectionGUID;
    protected String LicenceNumber;
    protected Date LicenceExpiryDate;
    protected String LicenceFirstName;
    protected String LicenceLastName;
    protected Boolean IsPrimary;
    protected Date LicenceDateOfBirth;
    protected Boolean InActive;
    protected Integer SecondImageOverrideReasonId;

    /**
     * New records start dirty and active; loaded ones (false) take their values from the cursor
     * row.
     */
    public ContactLicence(boolean newRecord) throws AppException {
        super(newRecord);
        if (newRecord) {
            this.setIsDirty(true);
            this.setInactive(false);
        }
    }

    public static ContactLicence getContactLicence(UUID contactLicenceGuid) throws AppException {
        // A null GUID returns null before any query. Otherwise at most one row is read, and a
        // missing row also gives null.
        if (contactLicenceGuid == null) return null;

        Cursor c = null;
        try {
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM ContactLicence Where  (ContactLicenceGUID = ?)  LIMIT 1", new String[]{contactLicenceGuid.toString()});

            if (c.moveToFirst()) {
                ContactLicence o = new ContactLicence(false);

                o.populateObjectFromCursor(c);
                return o;

            } else {
                return null;
            }

        } finally {
            if (c != null)
                c.close();
        }
    }

    public static List<ContactLicence> getContactLicencesForInspection(UUID inspectionGuid) {
        List<ContactLicence> licences = new ArrayList<>();
        Cursor c = null;
        try {
            if (inspectionGuid != null) {
                // Sorting by IsPrimary DESC puts primary licences first, so when a primary exists
                // it is at index 0.
                c = AutoCheckDatabase.safeRawQuery("SELECT * FROM ContactLicence WHERE InspectionGUID=? AND Inactive = 0 ORDER by IsPrimary DESC", new String[]{inspectionGuid.toString()});

                while (c.moveToNext()) {
                    ContactLicence l = new ContactLicence(false);
                    l.populateObjectFromCursor(c);
                    licences.add(l);
                }
            }

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        } finally {
            if (c != null)
                c.close();
        }
        return licences;
    }

    public static List<ContactLicence> getAdditionalContactLicencesForInspection(UUID inspectionGuid) {
        List<ContactLicence> licences = new ArrayList<>();
        if (inspectionGuid == null)
            return licences;

        Cursor c = null;
        try {
            // Same inspection and Inactive filter but without primary licences, so one primary
            // plus two others returns the two others.
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM ContactLicence WHERE InspectionGUID=? AND IsPrimary = 0 AND Inactive = 0", new String[]{inspectionGuid.toString()});

            while (c.moveToNext()) {
                ContactLicence l = new ContactLicence(false);
                l.populateObjectFromCursor(c);
                licences.add(l);
            }

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        } finally {
            if (c != null)
                c.close();
        }

        return licences;
    }

    /**
     * Keeps the GUIDs of licences that have both a GUID and an inspection. A null list or a
     * failing getter is reported, and the GUIDs gathered so far are returned.
     */
    public static ArrayList<UUID> buildArrayOfUUIDsForLicencesLinkedToInspections(List<ContactLicence> licences) {
        ArrayList<UUID> licenceGuids = new ArrayList<>();

        try {
            for (ContactLicence l : licences) {
                if (l.getContactLicenceGUID() != null && l.getInspectionGUID() != null) {
                    licenceGuids.add(l.getContactLicenceGUID());
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }

        return licenceGuids;
    }

    public static ContactLicence getPrimaryContactLicenceForContact(Contact contact) throws AppException {
        if (contact == null || contact.getContactGUID() == null)
            return null;

        Cursor c = null;
        try {
            // Selects the contact's primary licence that has no inspection, as opposed to the
            // per-inspection one found by the next method.
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM ContactLicence WHERE ContactGUID=? AND InspectionGUID IS NULL AND IsPrimary = 1 AND Inactive = 0 LIMIT 1",
                    new String[]{contact.getContactGUID().toString()});

            if (c.moveToFirst()) {
                ContactLicence l = new ContactLicence(false);
                l.populateObjectFromCursor(c);
                return l;
            }

            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static ContactLicence getPrimaryContactLicenceForContactAndInspection(Contact contact, UUID inspectionGuid) throws AppException {
        // A null contact, contact GUID or inspection GUID returns null without querying. Otherwise
        // both contact and inspection must match.
        if (contact == null || contact.getContactGUID() == null || inspectionGuid == null)
            return null;

        Cursor c = null;
        try {
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM ContactLicence WHERE ContactGUID=? AND InspectionGUID = ? AND IsPrimary = 1 AND Inactive = 0 LIMIT 1",
                    new String[]{contact.getContactGUID().toString(), inspectionGuid.toString()});

            if (c.moveToFirst()) {
                ContactLicence l = new ContactLicence(false);
                l.populateObjectFromCursor(c);
                return l;
            }

            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static ContactLicence tempBuildContactLicenceWithNullGuidFromContact(Contact o) {
        // Starts from a new licence carrying names and date of birth. It then clears the GUID,
        // copies the licence number and expiry from the Contact and marks the licence primary.
        // With no GUID, its image checks use the contact's images that have no licence. If the
        // build fails, null comes back and the setters are skipped.
        ContactLicence licence = buildNewLicenceWithPersonalDetailsFromContact(o, true);

        if (licence != null) {
            try {
                licence.setContactLicenceGUID(null);
                licence.setLicenceNumber(o.getLicenceNumber());
                licence.setLicenceExpiryDate(o.getLicenceExpiryDate());
                licence.setIsPrimary(true);
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }

        return licence;
    }

    public static ContactLicence buildNewLicenceWithPersonalDetailsFromContact(Contact contact, boolean includeNames) {
        try {
            ContactLicence licence = new ContactLicence(true);

            // Gets a fresh time-based UUID. Inspection, number and expiry are cleared explicitly
            // for the caller to fill in.
            licence.setContactLicenceGUID(DateUtils.createTimeUuid());
            licence.setContactGUID(contact.ContactGUID);
            licence.setInspectionGUID(null);
            licence.setLicenceNumber(null);
            licence.setLicenceExpiryDate(null);

            // Names are copied only when includeNames is true; the date of birth is always copied.
            if (includeNames) {
                licence.setLicenceFirstName(contact.getFirstName());
                licence.setLicenceLastName(contact.getLastName());
            }

            licence.setLicenceDateOfBirth(contact.getDateOfBirth());

            return licence;
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }

    public boolean hasValidLicence() {
        // The && chain stops at the first check that fails, so the number and expiry are tested
        // before the two image checks, which each run a database query. The SECONDID image is not
        // part of this test.
        return
                !StringUtils.isEmpty(this.getLicenceNumber()) &&
                        this.hasValidExpiryDate() &&
                        this.hasFrontImage() &&
                        this.hasBackImage();
    }

    public boolean hasFrontImage() {
        return checkIfImageExists("LICFRONT");
    }

    public boolean hasBackImage() {
        return checkIfImageExists("LICBACK");
    }

    /**
     * Chooses images by this licence's GUID when it has one, and otherwise takes the contact's
     * active images with no licence. It matches the type ignoring case, and any exception is
     * reported and treated as no image.
     */
    private boolean checkIfImageExists(String targetImageType) {
        try {
            if (StringUtils.isEmpty(targetImageType))
                return false;

            List<ContactImage> images = new ArrayList<>();

            if (this.getContactLicenceGUID() != null) {
                images = ContactImage.getContactImagesForContactLicence(this.getContactLicenceGUID());
            } else {
                images = ContactImage.getContactImagesWithNullContactLicenceForContact(this.getContactGUID());
            }

            for (ContactImage i : images) {
                if (targetImageType.equalsIgnoreCase(i.getImageType())) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            return false;
        }
    }

    public boolean hasSecondaryImage() {
        return checkIfImageExists("SECONDID");
    }

    /**
     * True once any override reason id is set, whatever its value, including 0.
     */
    public boolean hasSecondaryImageOverride() {
        return this.SecondImageOverrideReasonId != null;
    }

    public boolean hasValidExpiryDate() {
        // Compares against the current instant, not the calendar day. A Date holding today at
        // 00:00, checked at 10:00 the same day, counts as expired, and a null expiry is invalid.
        return this.getLicenceExpiryDate() != null && !this.getLicenceExpiryDate().before(new Date());
    }

    public String getFullNameForDisplay() {
        // Missing names become empty strings. With both missing the result is a single space, and
        // with only a first name it is that name followed by a space.
        String firstName = StringUtils.isEmpty(this.getLicenceFirstName()) ? "" : this.getLicenceFirstName();
        String lastName = StringUtils.isEmpty(this.getLicenceLastName()) ? "" : this.getLicenceLastName();

        return firstName + " " + lastName;
    }

    public String getLicenceExpiryDateForDisplay() {
        Date expiryDate = this.getLicenceExpiryDate();

        if (expiryDate == null)
            return null;

        // Formats as a four-digit year, two-digit month and two-digit day joined by slashes. A
        // null expiry yields null rather than an empty string.
        return new SimpleDateFormat("yyyy/MM/dd").format(expiryDate);
    }

//====================================================<< MODEL STUFF >>==================================================================================================

//==========(DB METHODS)==========

    @Override
    public String tableName() {
        return "ContactLicence";
    }

    @Override
    public String updateWhereClause() {
        // Matches the row by its GUID written as a quoted literal.
        return String.format("ContactLicenceGUID = '%s'", this.getContactLicenceGUID().toString());
    }

////==========(PROPERTIES)==========

    public UUID getContactGUID() {
        // Returns the backing field directly, unlike ContactImage, which reads through getValue.
        return ContactGUID;
    }

    public void setContactGUID(UUID _contactGUID) throws AppException {
        setValue("ContactGUID", _contactGUID);
    }

    public UUID getContactLicenceGUID() {
        return ContactLicenceGUID;
    }

    public void setContactLicenceGUID(UUID _contactLicenceGUID) throws AppException {
        setValue("ContactLicenceGUID", _contactLicenceGUID);
    }

    public Boolean getInactive() {
        // The backing field and the column are spelled InActive, which setInactive uses. The
        // queries above filter on Inactive, and SQLite matches column names without regard to
        // case.
        return InActive;
    }

    public void setInactive(Boolean _inactive) throws AppException {
        setValue("InActive", _inactive);
    }

    public UUID getInspectionGUID() {
        return InspectionGUID;
    }

    public void setInspectionGUID(UUID _inspectionGUID) throws AppException {
        setValue("InspectionGUID", _inspectionGUID);
    }

    public Boolean getIsPrimary() {
        return IsPrimary;
    }

    public void setIsPrimary(Boolean _isPrimary) throws AppException {
        setValue("IsPrimary", _isPrimary);
    }

    public Date getLicenceDateOfBirth() {
        return LicenceDateOfBirth;
    }

    public void setLicenceDateOfBirth(Date _licenceDOB) throws AppException {
        setValue("LicenceDateOfBirth", _licenceDOB);
    }

    public Date getLicenceExpiryDate() {
        return LicenceExpiryDate;
    }

    public void setLicenceExpiryDate(Date _licenceExpiryDate) throws AppException {
        setValue("LicenceExpiryDate", _licenceExpiryDate);
    }

    public void setLicenceExpiryFromDateAsString(String expiryDate) {
        try {
            // If parsing throws, setValue is never reached, the previous expiry stays and nothing
            // is reported.
            this.setValue("LicenceExpiryDate", DateUtils.parseDate(expiryDate));
        } catch (Exception e) {
        }
    }

    public String getLicenceFirstName() {
        return LicenceFirstName;
    }

    public void setLicenceFirstName(String _licenceFirstName) throws AppException {
        setValue("LicenceFirstName", _licenceFirstName);
    }

    public String getLicenceLastName() {
        return LicenceLastName;
    }

    public void setLicenceLastName(String _licenceLastName) throws AppException {
        setValue("LicenceLastName", _licenceLastName);
    }

    public String getLicenceNumber() {
        return LicenceNumber;
    }

    public void setLicenceNumber(String _licenceNumber) throws AppException {
        setValue("LicenceNumber", _licenceNumber);
    }

    /**
     * A non-null value here makes hasSecondaryImageOverride return true.
     */
    public Integer getSecondImageOverrideReasonId() {
        return SecondImageOverrideReasonId;
    }

    public void setSecondImageOverrideReasonId(Integer _secondImageOverrideReasonId) throws AppException {
        setValue("SecondImageOverrideReasonId", _secondImageOverrideReasonId);
    }

}
