/*
 * Reads vehicle diagram images from the local Images table and picks which image an inspection
 * uses. Each image or map column stores the picture as hex text. getImageForId decodes the chosen
 * column to bytes and then to a Bitmap, and each of the named getters passes one fixed column name
 * to it. getImageIdForInspection works on the inspection held in AppSession, not on its argument.
 * It tries three sources in order: an image already saved for the inspection, an image matching
 * the body type, and the image flagged as default.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import database.AutoCheckDatabase;
import com.pelsabex.autocheck.model.transactional.InspectionImages;
import session.AppSession;

import java.util.List;
import java.util.UUID;

import app.util.AppException;
import app.util.ErrorNotifier;

public class Images extends ReadOnlyBaseObject {
	 
	 protected Integer ImageId;
	 protected String Name;
	 protected Integer BodyTypeID;
	 protected Integer NumberOfDoorsID;
	 protected Boolean IsDefault;
	 protected Boolean InActive;
	 
	 @Override
	 public String tableName(){		
		 return "Images";	
	 }

	public static Bitmap getImageForId(String columnName, int imageId) {

		Cursor c = null;
		try {
			// The column name goes into the projection, so the one requested column comes back at
			// index 0.
			c = AutoCheckDatabase.queryRows("Images", new String[]{ columnName }, "ImageId = ?", new String[]{ String.valueOf(imageId) });
			// Returns null when there is no row, the column is NULL, or an error occurs; an error
			// is also shown to the user. BitmapFactory also returns null when the bytes are not a
			// decodable image.
			if (c.moveToNext() && !c.isNull(0)) {
				byte[] image = hexStringToByteArray(c.getString(0));

				Bitmap imgBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

				return imgBitmap;
			}
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return  null;
	}

	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// Each pair of hex digits becomes one byte: "1F" gives 1 << 4 plus 15, which is 31. An
		// odd-length string makes charAt(i+1) throw on its last character.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	public static Images getImages(int pImageId) {
		String sql = "SELECT * FROM " + "Images" 
	            + " Where " 
				+ " (ImageId = ?) " + " LIMIT 1"; 

        Cursor rs = AutoCheckDatabase.safeRawQuery(sql , new String[] { String.valueOf(pImageId) } ); 

        try {		        		
        	// Returns the first matching row as an Images object, or null if there is none; the
        	// cursor is closed in either case.
        	while (rs.moveToNext()) {	        			
        		Images obj = new Images();
                obj.populateObjectFromCursor(rs);
                return obj;
        	}
        } finally {
        	rs.close();
        }
        
        return null;
	}
	
	public static Integer getImageIdForInspection(UUID pGuid) {
		
		Integer intImageId;
		Cursor c = null;
		Cursor d = null;
		
		try {

			/* If the inspection already has saved images then return the first saved image Id */
			List<InspectionImages> imgs = InspectionImages.getAllInspectionImagesForInspection(AppSession.getInstance().inspectionId);

			if (imgs.size() > 0) {
				return imgs.get(0).getImageId();
			}

			/* By body type */
			String sql = "SELECT COALESCE(i1.ImageID, l.LookupValue2) as col " +
					"FROM Inspections ins  " +
					"LEFT JOIN Images i1 ON (ins.BodyTypeID = i1.BodyTypeID) AND (i1.NumberOfDoorsID IS NULL) AND (ins.BodyTypeID IS NOT NULL) " +
					"INNER JOIN LookupValues l ON l.LookupID = ins.BodyTypeID " +
					"WHERE ins.InspectionGUID = ?";

			c = AutoCheckDatabase.safeRawQuery(sql , new String[] { AppSession.getInstance().inspectionId.toString() } );

			if (c.moveToNext()) {
				try {
					if (!c.isNull(0)) {
						// The column may hold text, so it is parsed. A value that does not parse
						// is ignored and the default image is used instead.
						intImageId = Integer.parseInt(c.getString(0));
						return intImageId;
					}
				} catch (Exception ex) {
					/* Fall back to the default image */
				}
			}

			// The first row flagged IsDefault is used; if there is none, the method returns null.
			sql = "SELECT ImageId FROM Images WHERE IsDefault = 1";

			d = AutoCheckDatabase.rawQuery(sql);

			if (d.moveToNext()) {
				intImageId = d.getInt(0);
				return intImageId;
			}

		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
			return null;
		} finally {
			// Both cursors are closed in the finally block, whichever return path was taken.
			if (c != null) c.close();
			if (d != null) d.close();
		}

		return null;
	}
	
	/**
	 * @return the BodyTypeID
	 */
	public Integer getBodyTypeID() throws AppException {
		return (Integer) getValue("BodyTypeID");
	}
	
	/**
	 * @return the ImageId
	 */
	public Integer getImageId() throws AppException {
		return (Integer) getValue("ImageId");
	}
	
	/**
	 * @return the InActive
	 */
	public Boolean getInActive() throws AppException {
		return (Boolean) getValue("InActive");
	}
	
	/**
	 * @return the IsDefault
	 */
	public Boolean getIsDefault() throws AppException {
		return (Boolean) getValue("IsDefault");
	}
	
	/**
	 * @return the Name
	 */
	public String getName() throws AppException {
		return (String) getValue("Name");
	}
	
	/**
	 * @return the NumberOfDoorsID
	 */
	public Integer getNumberOfDoorsID() throws AppException {
		return (Integer) getValue("NumberOfDoorsID");
	}

	public static Bitmap getExteriorImageForId(int imageId) {
		return getImageForId("Binary", imageId);
	}

	public static Bitmap getInteriorImageForId(int imageId) {
		return getImageForId("InteriorImage", imageId);
	}
	
	public static Bitmap getUndersideImageForId(int imageId) {
		return getImageForId("UndercarriageImage", imageId);
	}

	public static Bitmap getExteriorMapForId(int imageId) {
		return getImageForId("Map", imageId);
	}

	public static Bitmap getInteriorMapForId(int imageId) {
		return getImageForId("InteriorMap", imageId);
	}

	public static Bitmap getUndersideMapForId(int imageId) {
		return getImageForId("UndercarriageMap", imageId);
	}

	public static Bitmap getDamageImageForId(int imageId) {
		return getImageForId("DamageImage", imageId);
	}

	public static Bitmap getDamageMapForId(int imageId) {
		return getImageForId("DamageMap", imageId);
	}
}
