/*
 * Stores contact photo records in the ContactImage table and loads them back as ContactImage
 * objects: one by GUID, the active ones for a licence, the active ones for a contact with no
 * licence, or all dirty ones for upload. Each loader runs a query, builds a non-new object for
 * each row, fills it with populateObjectFromCursor and closes the cursor in a finally block. The
 * photo itself is kept outside the database as <GUID>.jpg with a <GUID>.thumb.jpg thumbnail in the
 * app's external files directory. deletePhoto and calculateMD5HashOfFile find those files from the
 * image GUID. Collecting dirty images for sync is gated by AutoCheck.sendPhotos.
 */
package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import hashing.FileHashUtils;

import com.pelsabex.autocheck.AutoCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import database.AutoCheckDatabase;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class ContactImage extends BaseEditableObject {
    /**
     * Rows with IsDirty = 1 are the ones the count and sync queries below pick up.
     */
    public Boolean IsDirty;

    protected UUID ContactImageGUID;
    protected UUID ContactLicenceGUID;
    protected UUID ContactGUID;
    protected String ImageType;
    protected Boolean Inactive;
    protected String MD5;

    protected Integer BytesIndexSentTo;

    /**
     * New records start dirty and active, so they are picked up for sync and appear in the
     * Inactive = 0 queries. Loaded records (false) keep whatever populateObjectFromCursor reads
     * from the row.
     */
    public ContactImage(boolean newRecord) throws AppException {
        super(newRecord);
        if (newRecord) {
            this.setIsDirty(true);
            this.setInactive(false);
        }
    }

    public static ContactImage getContactImage(UUID contactImageGuid) throws AppException {
        Cursor c = null;
        try {
            // LIMIT 1 gives at most one object, and no matching row gives null. Exceptions,
            // including AppException from the constructor, reach the caller after the finally
            // block closes the cursor.
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM ContactImage Where  (ContactImageGUID = ?)  LIMIT 1", new String[]{contactImageGuid.toString()});

            if (c.moveToFirst()) {
                ContactImage o = new ContactImage(false);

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

    public static int getCountOfAllDirtyImages() {
        Cursor c = null;
        try {
            // There is no Inactive filter, so dirty inactive rows are counted too. A query that
            // returns no row counts as 0.
            c = AutoCheckDatabase.rawQuery("SELECT count(*) FROM ContactImage WHERE IsDirty = 1");

            if (c.moveToFirst()) {
                return c.getInt(0);
            }

            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Returns 0 while AutoCheck.sendPhotos is false, as media sync is off, and the real count
     * otherwise. getCountOfAllDirtyImages counts regardless of that flag.
     */
    public static int getNumberOfDirtyImages() {
        if (!AutoCheck.sendPhotos) {
            return 0;
        }

        Cursor c = null;
        try {
            c = AutoCheckDatabase.rawQuery("SELECT count(*) FROM ContactImage WHERE IsDirty = 1");

            if (c.moveToFirst()) {
                return c.getInt(0);
            }

            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Returns only active images linked to the licence. A null GUID gives an empty list without
     * querying. A failure partway through the read is reported, and the rows read so far are
     * returned.
     */
    public static List<ContactImage> getContactImagesForContactLicence(UUID contactLicenceGUID) {
        List<ContactImage> images = new ArrayList<>();
        Cursor c = null;
        try {
            if (contactLicenceGUID != null) {
                c = AutoCheckDatabase.safeRawQuery("SELECT * FROM ContactImage WHERE ContactLicenceGUID=? " +
                        " AND Inactive = 0", new String[]{contactLicenceGUID.toString()});

                while (c.moveToNext()) {
                    ContactImage i = new ContactImage(false);
                    i.populateObjectFromCursor(c);
                    images.add(i);
                }
            }

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        } finally {
            if (c != null)
                c.close();
        }
        return images;
    }

    public static List<ContactImage> getContactImagesWithNullContactLicenceForContact(UUID contactGuid) {
        List<ContactImage> images = new ArrayList<>();
        Cursor c = null;
        try {
            if (contactGuid != null) {
                // Picks active images tied to the contact but to no licence. doesImageExistOfType
                // and ContactLicence fall back to this set when the ContactLicenceGUID is null.
                c = AutoCheckDatabase.safeRawQuery("SELECT * FROM ContactImage WHERE Inactive = 0 AND ContactLicenceGUID IS NULL AND ContactGUID=?", new String[]{contactGuid.toString()});

                while (c.moveToNext()) {
                    ContactImage i = new ContactImage(false);
                    i.populateObjectFromCursor(c);
                    images.add(i);
                }
            }

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        } finally {
            if (c != null)
                c.close();
        }
        return images;
    }

    /**
     * Unlike the list loaders above, this method catches no errors, so query and mapping
     * exceptions reach the caller.
     */
    public static List<ContactImage> getDirtyImagesForSync() throws AppException {
        List<ContactImage> dirtyImages = new ArrayList<>();

        // With photo sync off, the caller gets an empty list and no query runs, in step with
        // getNumberOfDirtyImages returning 0.
        if (!AutoCheck.sendPhotos) {
            return dirtyImages;
        }

        Cursor c = null;
        try {
            // There is no Inactive filter here, so dirty inactive rows are returned for sync as
            // well.
            c = AutoCheckDatabase.rawQuery("SELECT * FROM ContactImage WHERE IsDirty = 1");

            while (c.moveToNext()) {
                ContactImage ci = new ContactImage(false);

                ci.populateObjectFromCursor(c);

                dirtyImages.add(ci);
            }
            return dirtyImages;

        } finally {
            if (c != null)
                c.close();
        }
    }

    public static void deleteContactImagesForContactLicence(UUID contactLicenceGuid) {
        if (contactLicenceGuid == null)
            return;

        try {
            // Removes every row for the licence, active or inactive. Only rows go here; the image
            // files on disk are removed per image by deletePhoto.
            AutoCheckDatabase.executeDelete("ContactImage", "ContactLicenceGUID = ?", new String[]{contactLicenceGuid.toString()});
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    public boolean hasFrontImage() {
        return doesImageExistOfType("LICFRONT");
    }

    public boolean hasBackImage() {
        return doesImageExistOfType("LICBACK");
    }

    /**
     * Searches the images that share this image's licence, or, when that GUID is null, the
     * contact's unlinked images. It looks for one whose type matches ignoring case, so "licfront"
     * matches "LICFRONT". Only active rows are searched, and any failure is reported and counts as
     * no match.
     */
    private boolean doesImageExistOfType(String targetImageType) {
        if (StringUtils.isEmpty(targetImageType)) {
            return false;
        }

        try {
            List<ContactImage> images;
            if (this.ContactLicenceGUID != null) {
                images = ContactImage.getContactImagesForContactLicence(this.ContactLicenceGUID);
            } else {
                images = ContactImage.getContactImagesWithNullContactLicenceForContact(this.ContactGUID);
            }
            for (ContactImage i : images) {
                if (targetImageType.equalsIgnoreCase(i.getImageType())) {
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }

        return false;
    }

    public void deletePhoto() {
        try {
            // Both files are named from the image GUID inside the app's external files directory.
            // The boolean results of delete() are ignored, and the database row is left in place.
            File thumbnailFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), getContactImageGUID().toString() + ".thumb.jpg");
            File imageFileMain = new File(AutoCheck.getAppContext().getExternalFilesDir(null), getContactImageGUID().toString() + ".jpg");

            if (thumbnailFile.exists())
                thumbnailFile.delete();

            if (imageFileMain.exists())
                imageFileMain.delete();
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    public String calculateMD5HashOfFile() {
        try {
            // Hashes only the main .jpg, not the thumbnail, and does not store the result in MD5.
            // A null return means the file is absent or hashing threw.
            File localPhotoFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), getContactImageGUID().toString() + ".jpg");
            if (localPhotoFile.exists()) {
                return FileHashUtils.calculateMD5(localPhotoFile);
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }

        return null;
    }

//====================================================<< MODEL STUFF >>==================================================================================================

//==========(DB METHODS)==========

    @Override
    public String tableName() {
        return "ContactImage";
    }

    @Override
    public String updateWhereClause() {
        try {
            // Matches the row by its GUID written as a quoted literal. If reading the GUID throws,
            // the error is reported and null is returned.
            return String.format("ContactImageGUID = '%s'", this.getContactImageGUID().toString());
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
        return null;
    }


//==========(PROPERTIES)==========

    public Integer getBytesIndexSentTo() throws AppException {
        // Getters read through getValue by column name and cast the result, so a stored value of
        // another type throws ClassCastException.
        return (Integer) getValue("BytesIndexSentTo");
    }

    public void setBytesIndexSentTo(Integer _bytesIndexSentTo) throws AppException {
        setValue("BytesIndexSentTo", _bytesIndexSentTo);
    }

    public UUID getContactGUID() throws AppException {
        return (UUID) getValue("ContactGUID");
    }

    public void setContactGUID(UUID _contactGUID) throws AppException {
        setValue("ContactGUID", _contactGUID);
    }

    public UUID getContactImageGUID() throws AppException {
        return (UUID) getValue("ContactImageGUID");
    }

    public void setContactImageGUID(UUID _contactImageGUID) throws AppException {
        setValue("ContactImageGUID", _contactImageGUID);
    }

    public UUID getContactLicenceGUID() throws AppException {
        return (UUID) getValue("ContactLicenceGUID");
    }

    public void setContactLicenceGUID(UUID _contactLicenceGUID) throws AppException {
        setValue("ContactLicenceGUID", _contactLicenceGUID);
    }

    public String getImageType() throws AppException {
        return (String) getValue("ImageType");
    }

    public void setImageType(String _imageType) throws AppException {
        setValue("ImageType", _imageType);
    }

    public Boolean getInactive() throws AppException {
        return (Boolean) getValue("Inactive");
    }

    public void setInactive(Boolean _inactive) throws AppException {
        setValue("Inactive", _inactive);
    }

    public String getMD5() throws AppException {
        return (String) getValue("MD5");
    }

    public void setMD5(String _md5) throws AppException {
        setValue("MD5", _md5);
    }

}
