/*
 * Reads, creates, renumbers and deletes rows of the InspectionImages table: images placed on an
 * inspection by location type and x/y point, optionally linked to a result and component in the
 * parent Inspection's results XML. Finders bind keys into safeRawQuery, fill non-new objects with
 * populateObjectFromCursor and close cursors in finally. createNewInspectionImage only builds an
 * object in memory. The three delete paths remove rows and record each deleted GUID in the
 * Tombstone table; clearDamageForInspection and delete also strip the linked component from the
 * results XML.
 */
package com.pelsabex.autocheck.model.transactional;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelsabex.autocheck.model.referential.TypeResultCode;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.ResultComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import database.AutoCheckDatabase;
import session.AppSession;

public class InspectionImages extends BaseEditableObject {

    protected UUID InspectionImageGUID;


    protected UUID InspectionGUID;
 

    protected Integer ImageId;

    protected Integer ImageTypeID;

    protected String CommentIds;

    protected String FreeTextComments;

    protected Integer RefNo;

    protected Boolean ToConfirm;

    protected Integer ImageCoordY;

    protected Integer ImageCoordX;

    protected Boolean CanEdit;

    protected Integer ItemID;

    protected Date CreatedOn;

    protected Boolean IsExisting;

    protected Integer InspectionResultComponentId;

    protected Integer InspectionResultId;

	protected UUID InspectionMediaGUID;

	public Boolean InActive;
    public Boolean IsDirty;

    public InspectionImages(boolean isNew) throws AppException{
        super(isNew);
        if (isNew) this.setIsDirty(true);
    }

    @Override
    public String tableName() {
        return "InspectionImages";
    }

    @Override
    public String updateWhereClause() {
        try {
            // The image GUID is put into the clause as a quoted literal. If the getter throws
            // AppException, the error is shown and null is returned instead of a clause.
            return String.format("InspectionImageGUID = '%s'", this.getInspectionImageGUID().toString());
        }
        catch (AppException e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }

    /**
     * createNewInspectionImage maps these to 0, 1 and 2 by an explicit switch, while the location
     * finder queries with ordinal(). The two agree only while the constants keep this order, so
     * reordering or inserting one changes which ImageTypeID the finder asks for.
     */
    public enum ImageLocation {
        Exterior,
        Interior,
        Underside
    }

    /**
     * LIMIT 1 on the GUID key returns at most one object, or null when no row has that GUID. A
     * null argument throws NullPointerException at toString().
     */
    public static InspectionImages getInspectionImages(UUID inspectionImageGuid) throws  AppException{
        Cursor cursor = null;
        InspectionImages obj = null;

        try
        {
            String rawQuery = "SELECT * FROM InspectionImages Where  (InspectionImageGUID = ?)  LIMIT 1";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[] { inspectionImageGuid.toString()});
            if (cursor.moveToFirst()) {
                // We found something, return our object
                obj = new InspectionImages(false);
                obj.populateObjectFromCursor(cursor);
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return obj;
    }

    public static InspectionImages getInspectionImages(UUID inspectionGuid,
                                                       Integer inspectionResultComponentId,
                                                       Integer inspectionResultId) throws  AppException{
        Cursor cursor = null;
        InspectionImages obj = null;
        // Unlike the GUID finder, any null key returns null without querying. This is why
        // clearDamageForInspectionResult quietly does nothing for images not yet linked to a
        // result.
        if (inspectionGuid == null
                || inspectionResultComponentId == null
                || inspectionResultId == null )
            return null;
        try
        {
            // Images made by createNewInspectionImage have both result ids null, and = ? never
            // matches NULL. Such images are therefore not found here until both ids are set and
            // saved.
            String rawQuery = "SELECT * FROM InspectionImages Where  (InspectionGUID = ?"
                    + " AND InspectionResultComponentId = ?"
                    + " AND InspectionResultId = ?)"
                    + "  LIMIT 1";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[] { inspectionGuid.toString(),
                                                            inspectionResultComponentId.toString(),
                                                            inspectionResultId.toString()} );
            if (cursor.moveToFirst()) {
                // We found something, return our object
                obj = new InspectionImages(false);
                obj.populateObjectFromCursor(cursor);
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return obj;
    }

    public static InspectionImages createNewInspectionImage(UUID inspectionGuid,
                                                                 int imageId,
                                                                 ImageLocation locationType,
                                                                 Integer xCoord,
                                                                 Integer yCoord) throws AppException {
        int iLocationType = 0;
        // The switch has no default, so iLocationType keeps 0 only if a new constant is added
        // unhandled. A null locationType throws NullPointerException at the switch itself.
        switch (locationType) {

            case Exterior:
                iLocationType = 0;
                break;
            case Interior:
                iLocationType = 1;
                break;
            case Underside:
                iLocationType = 2;
                break;
        }
        return createNewInspectionImage(inspectionGuid, imageId, iLocationType, xCoord, yCoord);
    }

    /**
     * Builds a fresh dirty object with a new GUID and defaults: RefNo 0, editable, not existing,
     * not to confirm, active, no result link. No Save is called here, so the row reaches the
     * database only when the caller saves it.
     */
    public static InspectionImages createNewInspectionImage(UUID inspectionGuid,
                                                                 int imageId,
                                                                 int locationType,
                                                                 Integer xCoord,
                                                                 Integer yCoord) throws AppException{
        InspectionImages myInspectionImages;
        myInspectionImages = new InspectionImages(true);
        myInspectionImages.setInspectionImageGUID(DateUtils.createTimeUuid());
        myInspectionImages.setInspectionResultComponentId(null);
        myInspectionImages.setInspectionResultId(null);
        myInspectionImages.setInspectionGUID(inspectionGuid);
        myInspectionImages.setImageTypeID(locationType);
        myInspectionImages.setImageId(imageId);
        // RefNo stays 0 until renumberImagesForInspection gives each image of the inspection its
        // sequence number.
        myInspectionImages.setRefNo(0);
        myInspectionImages.setImageCoordX(xCoord);
        myInspectionImages.setImageCoordY(yCoord);
        myInspectionImages.setCreatedOn(new Date());
        myInspectionImages.setCanEdit(true);
        myInspectionImages.setIsExisting(false);
        myInspectionImages.setToConfirm(false);
        myInspectionImages.setItemID(null);
        myInspectionImages.setCommentIds(null);
		myInspectionImages.setInActive(false);
        return myInspectionImages;
    }


    /**
     * count(*) always yields exactly one row, so the final return false is reached only if the
     * cursor has no row. Inactive images are counted too, since there is no InActive filter.
     */
    public static boolean anyInspectionImagesForInspection(UUID inspectionGuid) {
        Cursor cursor = null;
        try
        {
            String rawQuery = "SELECT count(*) FROM InspectionImages Where (InspectionGUID = ?)";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[] { inspectionGuid.toString() } );
            if (cursor.moveToNext()) {
                // We found something, return our object
                int rowCnt = cursor.getInt(0);
                return rowCnt > 0  ? true : false;
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Passes locationType.ordinal() as the ImageTypeID key, so Interior queries 1. The result
     * includes inactive images and comes in no set order; an empty list means no match.
     */
    public static List<InspectionImages> getAllInspectionImagesForInspection(UUID inspectionGuid,
                                                                                   ImageLocation locationType) throws AppException {
        List<InspectionImages> inspectionImagesList = new ArrayList<InspectionImages>();
        Cursor cursor = null;

        try
        {
            String rawQuery = "SELECT * FROM InspectionImages Where (InspectionGUID = ? AND ImageTypeID = ?)";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[] { inspectionGuid.toString(),
                                                                String.valueOf(locationType.ordinal())});
            while (cursor.moveToNext()) {
                // Got another, add it to the list
                InspectionImages obj = new InspectionImages(false);
                obj.populateObjectFromCursor(cursor);
                inspectionImagesList.add(obj);
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return inspectionImagesList;
    }

    /**
     * Returns every image of the inspection, inactive ones included, in cursor order. It is the
     * list that clearDamageForInspection walks.
     */
    public static List<InspectionImages> getAllInspectionImagesForInspection(UUID
                                                                                     
                                                                                      inspectionGuid) throws AppException {
        List<InspectionImages> inspectionImagesList = new ArrayList<InspectionImages>();
        Cursor cursor = null;

        try
        {
            String rawQuery = "SELECT * FROM InspectionImages Where (InspectionGUID = ?)";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[] { inspectionGuid.toString()});
            while (cursor.moveToNext()) {
                // Got another, add it to the list
                InspectionImages obj = new InspectionImages(false);
                obj.populateObjectFromCursor(cursor);
                inspectionImagesList.add(obj);
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return inspectionImagesList;
    }

    /**
     * Numbers the images from 1 in ImageTypeID order, so exteriors come before interiors, then
     * undersides. For example, two exterior images and one interior image get RefNo 1, 2 and 3.
     * Within one type the order is whatever the cursor yields, and inactive images are numbered
     * too.
     */
    public static void renumberImagesForInspection(UUID inspectionGuid) throws AppException {
        Cursor cursor = null;
        int i = 1;

        try
        {
            String rawQuery = "SELECT * FROM InspectionImages WHERE (InspectionGUID = ?) ORDER BY ImageTypeID";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[] { inspectionGuid.toString()});
            while (cursor.moveToNext()) {
                // Renumber each image in turn
                InspectionImages obj = new InspectionImages(false);
                obj.populateObjectFromCursor(cursor);
                obj.setRefNo(i);
                ++i;
                // Each row is saved on its own while the cursor over the same table is still open.
                // A failure partway leaves the earlier rows renumbered and the later ones
                // unchanged.
                obj.Save();
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
    }





    public UUID getInspectionImageGUID()  throws  AppException{ return (UUID) getValue("InspectionImageGUID");}

    public void setInspectionImageGUID(UUID InspectionImageGUID)  throws  AppException{ setValue("InspectionImageGUID", InspectionImageGUID); }


    public UUID getInspectionGUID()  throws  AppException{ return (UUID) getValue("InspectionGUID");}

    public void setInspectionGUID(UUID InspectionGUID)  throws  AppException{ setValue("InspectionGUID", InspectionGUID); }


    public Integer getImageId()  throws  AppException{ return (Integer) getValue("ImageId");}

    public void setImageId(Integer ImageId)  throws  AppException{ setValue("ImageId", ImageId); }

    public Integer getImageTypeID()  throws  AppException{ return (Integer) getValue("ImageTypeID");}

    public void setImageTypeID(Integer ImageTypeID)  throws  AppException{ setValue("ImageTypeID", ImageTypeID); }

    public String getCommentIds()  throws  AppException{ return (String) getValue("CommentIds");}

    public void setCommentIds(String CommentIds)  throws  AppException{ setValue("CommentIds", CommentIds); }

    public String getFreeTextComments()  throws  AppException{ return (String) getValue("FreeTextComments");}

    public void setFreeTextComments(String FreeTextComments)  throws  AppException{ setValue("FreeTextComments", FreeTextComments); }

    public Integer getRefNo()  throws  AppException{ return (Integer) getValue("RefNo");}

    public void setRefNo(Integer RefNo)  throws  AppException{ setValue("RefNo", RefNo); }

    public Boolean getToConfirm()  throws  AppException{ return (Boolean) getValue("ToConfirm");}

    public void setToConfirm(Boolean ToConfirm)  throws  AppException{ setValue("ToConfirm", ToConfirm); }

    public Integer getImageCoordY()  throws  AppException{ return (Integer) getValue("ImageCoordY");}

    public void setImageCoordY(Integer ImageCoordY)  throws  AppException{ setValue("ImageCoordY", ImageCoordY); }

    public Integer getImageCoordX()  throws  AppException{ return (Integer) getValue("ImageCoordX");}

    public void setImageCoordX(Integer ImageCoordX)  throws  AppException{ setValue("ImageCoordX", ImageCoordX); }

    public Boolean getCanEdit()  throws  AppException{ return (Boolean) getValue("CanEdit");}

    public void setCanEdit(Boolean CanEdit)  throws  AppException{ setValue("CanEdit", CanEdit); }

    public Integer getItemID()  throws  AppException{ return (Integer) getValue("ItemID");}

    public void setItemID(Integer ItemID)  throws  AppException{ setValue("ItemID", ItemID); }

    public Date getCreatedOn()  throws  AppException{ return (Date) getValue("CreatedOn");}

    public void setCreatedOn(Date CreatedOn)  throws  AppException{ setValue("CreatedOn", CreatedOn); }

    public Boolean getIsExisting()  throws  AppException{ return (Boolean) getValue("IsExisting");}

    public void setIsExisting(Boolean IsExisting)  throws  AppException{ setValue("IsExisting", IsExisting); }

    public Integer getInspectionResultComponentId()  throws  AppException{ return (Integer) getValue("InspectionResultComponentId");}

    public void setInspectionResultComponentId(Integer InspectionResultComponentId)  throws  AppException{ setValue("InspectionResultComponentId", InspectionResultComponentId); }

    public Integer getInspectionResultId()  throws  AppException{ return (Integer) getValue("InspectionResultId");}

    public void setInspectionResultId(Integer InspectionResultId)  throws  AppException{ setValue("InspectionResultId", InspectionResultId); }

	public UUID getInspectionMediaGUID()  throws  AppException{ return (UUID) getValue("InspectionMediaGUID");}

    public void setInspectionMediaGUID(UUID InspectionMediaGUID)  throws  AppException{ setValue("InspectionMediaGUID", InspectionMediaGUID);}

	public Boolean getInActive()  throws  AppException{ return (Boolean) getValue("InActive");}

	public void setInActive(Boolean isInactive)  throws  AppException{ setValue("InActive", isInactive);}

    public String getUpdatedByUserName() throws AppException {return (String) getValue("UpdatedByUserName");}

    public void setUpdatedByUserName(String username) throws AppException {setValue("UpdatedByUserName", username);}

    /**
     * For each image of the inspection, this first edits the results XML if the image is linked,
     * then hard-deletes the row and inserts a Tombstone row. Any exception is caught and shown. A
     * failure midway leaves the images already handled deleted and the rest untouched.
     */
    public static void clearDamageForInspection(UUID inspectionGuid) {
        try {
            List<InspectionImages> damages = InspectionImages.getAllInspectionImagesForInspection(inspectionGuid);

            for (InspectionImages damage : damages) {

                // Load the result xml
                Inspection parentInspection = Inspection.getInspection(inspectionGuid);
                InspectionResultXml irx = new InspectionResultXml(parentInspection.getResults());

                if (damage.getInspectionResultComponentId() != null && damage.getInspectionResultId() != null) {
                    // Match the corresponding damage/component tag and remove it
                    for (InspectionResult ir : irx.results) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric ResultId.
                        // The outer catch handles it, which ends processing of all the remaining
                        // images.
                        if (Integer.parseInt(ir.ResultId) == damage.getInspectionResultId().intValue()) {
                            int i = 0;
                            String resultGuid=null;
                            // i counts the components before the match. For component ids 5, 7 and
                            // 9 and a damage id of 7, the loop stops with i = 1. With no match, i
                            // ends equal to the list size, so the guarded remove below deletes
                            // nothing.
                            for (ResultComponent rc : ir.ResultComponentList) {
                                if (Integer.parseInt(rc.ResultComponentId) == damage.getInspectionResultComponentId().intValue()) {
                                    resultGuid =rc.PhotoGuids;
                                    break;
                                }
                                ++i;
                            }
                            StringUtils.isEmpty(resultGuid);
							if (i < ir.ResultComponentList.size()) ir.ResultComponentList.remove(i);
							// this is where we pass the result
							if (ir.ResultComponentList == null || ir.ResultComponentList.size() == 0) {
								TypeResultCode passCode = TypeResultCode
										.getFirstPassedCodeForItemWithType(AppSession
												.getInstance().vehicleTypeId);
								ir.TypeResultCodeId = String.valueOf(passCode.getTypeResultCodeId());
								ir.IsComplete = "1";
							}
                            // The XML is written back and the inspection saved only for the first
                            // result whose id matches. The break then skips the other results.
                            parentInspection.setResults(irx.toXml());
                            parentInspection.Save();
                            break;
                        }
                    }
                }

                // Hard delete the image record
                AutoCheckDatabase.executeDelete("InspectionImages",
                        "InspectionImageGuid = ?",
                        new String[] {damage.getInspectionImageGUID().toString()} );

                // Insert a tombstone record
                ContentValues cv = new ContentValues();
                // The Tombstone row is written directly through ContentValues with IsDirty set to
                // "1". The other two delete paths use the TombStone class for the same job.
                cv.put("TableName", "InspectionImages");
                cv.put("RecordGuid", damage.getInspectionImageGUID().toString());
                cv.put("IsDirty", "1");
                AutoCheckDatabase.insertRow("Tombstone", cv);

            }
        }
        catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Deletes only the single image the LIMIT 1 finder returns and leaves the results XML alone.
     * Null keys or no match make it return without changes, and exceptions are caught and shown.
     */
    public static void clearDamageForInspectionResult(UUID inspectionGuid, Integer inspectionResultComponentId, Integer inspectionResultId) {
        try {
            InspectionImages damage = InspectionImages.getInspectionImages(inspectionGuid, inspectionResultComponentId, inspectionResultId);
            if (damage == null) return;


                // Hard delete the image record
                AutoCheckDatabase.executeDelete("InspectionImages",
                        "InspectionImageGUID = ?",
                        new String[] {damage.getInspectionImageGUID().toString()} );

            // The tombstone is created as new, given the table name and the deleted GUID, and
            // saved.
            TombStone ts = new TombStone(true);
            ts.setTableName("InspectionImages");
            ts.setRecordGuid(damage.getInspectionImageGUID().toString());
            ts.Save();


        }
        catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Hard-deletes this image and removes its component from the result XML of the inspection in
     * AppSession.getInstance().inspectionId, not from this record's InspectionGUID. It then deactivates
     * linked media and writes a TombStone. The session's current inspection must therefore be the
     * image's own inspection.
     */
    public void delete()throws AppException
    {
        // hard-delete this record
        AutoCheckDatabase.deleteRows("InspectionImages", "InspectionImageGUID = ?", new String[]{this.InspectionImageGUID.toString()});
        // also delete the corresponding inspection results damage code entries

        Inspection parentInspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
        // The row is already deleted before this point, so an exception while the XML is read or
        // edited leaves the image gone with no tombstone written.
        InspectionResultXml irx = new InspectionResultXml(parentInspection.getResults());

            // Match the corresponding damage/component tag and remove it
            for (InspectionResult ir : irx.results) {
                // Without a result id, no result matches, and the XML is neither changed nor
                // saved.
                if (this.getInspectionResultId() != null) {
                    if (Integer.parseInt(ir.ResultId) == this.getInspectionResultId().intValue()) {
                        int i = 0;
                        String resultGuid=null;
                        for (ResultComponent rc : ir.ResultComponentList) {
                            // With a null component id, nothing matches and i runs to the list
                            // size. No component is removed, but an empty list still leads to the
                            // result being marked passed.
                            if ( this.getInspectionResultComponentId() != null) {
                                if (Integer.parseInt(rc.ResultComponentId)
                                        == this.getInspectionResultComponentId().intValue()) {
                                    resultGuid =rc.PhotoGuids;
                                    break;
                                }
                            }
                            ++i;
                        }

                        //remove all the photos linked to this result component
                        if (resultGuid != null && resultGuid.length() > 0) {
                            // PhotoGuids holds a comma-separated list of UUID strings. Each one is
                            // deactivated, saved and has its photo deleted. UUID.fromString throws
                            // on a malformed entry, which stops the method before the tombstone is
                            // written.
                            String[] array=resultGuid.split("\\,");
                            for (String photo:array) {
                                InspectionMedia im= InspectionMedia.getInspectionMedia(UUID.fromString(photo));
                                im.setInactive(true);
                                im.Save();
                                im.deletePhoto();
                            }
                        }
                        if (i < ir.ResultComponentList.size()) ir.ResultComponentList.remove(i);
                        // this is where we pass the result
                        if (ir.ResultComponentList.size() == 0) {
                            TypeResultCode passCode = TypeResultCode.getFirstPassedCodeForItemWithType(AppSession.getInstance().vehicleTypeId);
                            ir.TypeResultCodeId = String.valueOf(passCode.getTypeResultCodeId().intValue());
                            ir.IsComplete = "1";
                        }
                        parentInspection.setResults(irx.toXml());
                        parentInspection.Save();
                        break;
                    }
                }
            }

        // Media linked to this image's GUID are deactivated and have their photos deleted as well,
        // separately from any photos listed in the component's PhotoGuids.
        List<InspectionMedia> ims=InspectionMedia.getInspectionMediaForInspectionImage(this.InspectionImageGUID);
        for(InspectionMedia im:ims )
        {
            im.setInactive(true);
            im.Save();
            im.deletePhoto();
        }

        // Insert a tombstone record
        TombStone ts = new TombStone(true);
        ts.setRecordGuid(this.InspectionImageGUID.toString());
        ts.setTableName("InspectionImages");
        ts.Save();
    }

	
}
