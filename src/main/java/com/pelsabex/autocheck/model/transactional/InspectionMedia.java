package com.pelsabex.autocheck.model.transactional;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import hashing.FileHashUtils;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;

import session.AppSession;
import database.AutoCheckDatabase;
import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class InspectionMedia extends BaseEditableObject {

    protected String Tag;
    protected Date CreatedOn;
    protected String MD5;
    protected Integer InspectionResultId;
    protected Integer BytesIndexSentTo;
    protected Boolean DisplayOnFirstPage;
    protected String FullFileName;
    protected Integer Ordinal;
    protected String Caption;
    protected UUID InspectionGUID;
    protected UUID InspectionMediaGUID;
    protected String MediaType;
    protected Boolean ExcludeFromReport;
    protected Boolean Inactive;
    protected UUID InspectionImageGuid;

    public Boolean IsDirty;

    public InspectionMedia(boolean isNewObject) throws AppException {
        super(isNewObject);
        // New records start dirty so the IsDirty = 1 queries pick them up for sync.
        if (isNewObject) {
        	setIsDirty(Boolean.TRUE);
        }
    }

    /**
     * Apply the orientation to the given bitmap
     * 
     * @param bitmap
     * @param orientation
     *            - Exif orientation info.
     * @return The rotated bitmap.
     */
    public static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }

        int rotate = 0;

        // Only the three pure rotations are applied. Normal and mirrored orientations return the
        // same bitmap instance unchanged, so the result may not be a separate copy.
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotate = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotate = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotate = 270;
            break;
        default:
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Setting rotation
        Matrix mtx = new Matrix();
        // For 90 and 270 degrees the output swaps its sides, so 4000x3000 becomes 3000x4000.
        mtx.postRotate(rotate);

        // Rotating Bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Decides whether the newer image compression/size logic applies. This is
     * simply based on whether or not we have a JpegQFactor system setting
     * defined. If the setting can't be read the old image compression is used.
     */
    public static boolean areWeUsingNewJpegQFactorForImageCompression() {
    	// Any non-zero JpegQFactor, negative included, selects the new logic. A missing or
    	// unreadable setting stays at 0 and selects the old logic.
    	int jpegQFactor = 0;
    	try {
    		jpegQFactor = SystemSettingsStore.getIntSetting("JpegQFactor", 0);
    	} catch (Exception ignored) {}
    	return (jpegQFactor != 0);
    }

    /**
     * Builds a revised file given a filename. Will be to the external files
     * folder on the users device and will end with a '.jpg' but will have the
     * given file name first. If the given fileName parm is null or empty then
     * the resulting file will be the external files folder itself.
     * 
     * @param fileName
     *            file name to use in front of the '.jpg'
     * @returns File based on the given file name sitting in the user profile
     *          external files folder.
     */
    public static File buildFileForImage(String fileName) {
        return new File(AutoCheck.getAppContext().getExternalFilesDir(null), StringUtils.isEmpty(fileName) ? "" : fileName + ".jpg");
    }

    /**
     * Builds a revised file given a guid. Will be to the external files
     * folder on the users device and will end with a '.jpg' but will have the
     * given guid first. If the given guid is null then the resulting file will
     * be the external files folder itself.
     * 
     * @param guid
     *            guid to use in front of the '.jpg'
     * @returns File based on the given guid sitting in the user profile
     *          external files folder.
     */
    public static File buildFileForImage(UUID guid) {
        return new File(AutoCheck.getAppContext().getExternalFilesDir(null), guid == null ? "" : guid.toString() + ".jpg");
    }

    /**
     * Builds a revised file given a filename. Will be to the external files
     * folder on the users device and will end with a '.thumb.jpg' but will have
     * the given file name first. If the given fileName parm is null or empty
     * then the resulting file will be the external files folder itself.
     * 
     * @param fileName
     *            file name to use in front of the '.thumb.jpg'
     * @returns File based on the given file name sitting in the user profile
     *          external files folder.
     */
    public static File buildFileForImageThumbnail(String fileName) {
        return new File(AutoCheck.getAppContext().getExternalFilesDir(null), StringUtils.isEmpty(fileName) ? "" : fileName + ".thumb.jpg");
    }

    /**
     * Builds a revised file given a guid. Will be to the external files
     * folder on the users device and will end with a '.thumb.jpg' but will have
     * the given guid first. If the given guid is null then the resulting file
     * will be the external files folder itself.
     * 
     * @param guid
     *            guid to use in front of the '.thumb.jpg'
     * @returns File based on the given guid sitting in the user profile
     *          external files folder.
     */
    public static File buildFileForImageThumbnail(UUID guid) {
        return new File(AutoCheck.getAppContext().getExternalFilesDir(null), guid == null ? "" : guid.toString() + ".thumb.jpg");
    }

    public static File buildFileForVideo(UUID guid) {
        return new File(AutoCheck.getAppContext().getExternalFilesDir(null), guid == null ? "" : guid.toString() + ".mp4");
    }

    /**
     * Given a BitmapFactory.Options object and the required height and width
     * values it will calculate the sample size to scale the image by.
     * 
     * @param data
     * @param reqWidth
     * @param reqHeight
     * @return the insample size
     */
    public static int calculateInSampleSize(BitmapFactory.Options data, int reqWidth, int reqHeight) {
        // find the original image height/width
        final int height = data.outHeight;
        final int width = data.outWidth;
        // default sample size of 1 (same size as original)
        int inSampleSize = 1;

        // if the height or width of the original image is bigger then the
        // requested size then increase the insample size by a multiple of 2
        if (height > reqHeight || width > reqWidth) {
            // half of the images height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // calculate the sample size
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        // return the sample size
        return inSampleSize;
    }
    
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream is = new FileInputStream(sourceFile);
        try {
            // An existing destination file is overwritten from the start.
            OutputStream os = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop; the data is copied in 1 KB
                // chunks.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }
    
    /**
     * Given the location of the full size image file this will create a small
     * thumbnail out of the file. Then it returns the small thumbnail bit map.
     * 
     * @param fullImageFileLocation
     * @return
     */
    public static Bitmap createThumbnailFromImage(String fullImageFileLocation) {

        if (StringUtils.isEmpty(fullImageFileLocation)) {
            return null;
        }

        final int THUMBNAIL_SIZE = 400;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(fullImageFileLocation, options);

        int DesiredHeight = THUMBNAIL_SIZE;
        int DesiredWidth = THUMBNAIL_SIZE;

        int height = options.outHeight;
        int width = options.outWidth;

        // These are whole-number ratios against the 400 pixel target. For example, 4000x3000 gives
        // 10 and 7, and the smaller ratio of 7 is used so the shorter side stays at least 400. A
        // side under 400 gives 0, which the decoder treats like 1, meaning no subsampling.
        int heightRatio = height / DesiredHeight;
        int widthRatio = width / DesiredWidth;

        // When the bounds decode fails, for example on a missing or unreadable file, outWidth and
        // outHeight come back non-positive, so no thumbnail is produced. The ratios above divide
        // by the constant, so computing them first cannot divide by zero.
        if (height <= 0 || width <= 0) {
            return null;
        }

        int ratio = Math.min(widthRatio, heightRatio);

        options.inJustDecodeBounds = false;
        // The decoder rounds a non-power-of-two sample size down to a power of two, so a ratio of
        // 7 samples every 4th pixel. 4000x3000 then becomes about 1000x750, not 571x428.
        options.inSampleSize = ratio;

        options.inPurgeable = true;

        return BitmapFactory.decodeFile(fullImageFileLocation, options);
    }

    /**
     * The file path that the media store gives (its DATA column) for a picked image, or null when
     * the provider gives no row or no such column.
     */
    public static String getPickedImagePath(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null)
            return null;
        try {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens an image at its full size without any scaling.
     * 
     * @param file
     * @return
     */
    public static Bitmap decodeSampledBitmap(final File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(file.getPath(), options);

        return bm;
    }

    /**
     * Opens an image file and scales it down (as specified) such that the
     * application does not blow its memory while generating an in memory only
     * bitmap.
     * 
     * @param maxSize
     *            - of the resulting bitmap. negative numbers reduce each
     *            dimension by that percentage (so -75 would take the image to
     *            25% in each dimension),0 is the absolute size alone, positive
     *            values force the image to not be larger than that number of
     *            pixels in any dimension.
     * 
     * @return the resulting bitmap
     */
    public static Bitmap decodeSampledBitmap(final File file, int maxSize) {
        BitmapFactory.Options bitMapOptions = new BitmapFactory.Options();
        // just read the options to get the images original size
        bitMapOptions.inJustDecodeBounds = true;
        // read the options
        BitmapFactory.decodeFile(file.getAbsolutePath(), bitMapOptions);
        // These are assigned only in the positive maxSize branch; the other two branches return
        // before they are read.
        int width;
        int height;

        if (maxSize < 0) {
            // A negative maxSize is a percentage to cut from each side, so it becomes the
            // percentage to keep: -75 becomes 100 - 75 = 25, and -25 becomes 75.
            maxSize = 100 - -maxSize;
            // calculate the maximum width/height possible at this percentage
            final int maxWidth = ((bitMapOptions.outWidth / 100) * maxSize);
            final int maxHeight = ((bitMapOptions.outHeight / 100) * maxSize);
            // calculate the correct insample size
            bitMapOptions.inSampleSize = calculateInSampleSize(bitMapOptions, maxWidth, maxHeight);
            bitMapOptions.inJustDecodeBounds = false;
            // decode to a correctly sized bitmap
            return BitmapFactory.decodeFile(file.getPath(), bitMapOptions);

        } else if (maxSize == 0) {
            // we won't decide the insample size just load the bitmap giving it
            // nothing
            bitMapOptions.inJustDecodeBounds = false;
            // decode to a correctly sized bitmap
            return BitmapFactory.decodeFile(file.getPath(), bitMapOptions);

        } else {
            // since we don't want to enlarge images we need to get the
            // dimensions of the original. After we get them we want to figure
            // out which dimension is bigger.
            width = bitMapOptions.outWidth;
            height = bitMapOptions.outHeight;
            // find out which side is bigger and scale it down to the requested
            // size, scaling the other side by the same ratio.
            if (width > height) {
                // Only the longer side is capped, and the other side is scaled by the same ratio,
                // multiplying before dividing to keep precision. For example, 4000x3000 with
                // maxSize 1000 gives height 3000 * 1000 / 4000 = 750. A square image takes the
                // height branch. An image already within maxSize keeps its own size.
                if (width > maxSize) {
                    height = height * maxSize / width;
                    width = maxSize;
                }

            } else if (height > maxSize) {
                width = width * maxSize / height;
                height = maxSize;
            }
        }

        // only do the resize if it makes since. say 0,0 as the size of the
        // requested image... we'd simply save out a 0 pixel tall bitmap...
        if (width > 0 && height > 0) {
            // cause we already set it up above to just lookup the image size we
            // have to turn this off to actually read the file
            bitMapOptions.inJustDecodeBounds = false;
            // read in the image and use the createScaledBitmap command so
            // we have exactly the right size always.
            return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath(), bitMapOptions), width, height, true);
        } else {
            return null;
        }
    }

    /**
     * Deletes a photo given the file name (no path, just the filename +.jpg
     * will be removed if found)
     * 
     * @param fileName
     */
    public static void deletePhoto(String fileName) {
        try {
            // An empty fileName resolves to the external files folder itself, so exists() is then
            // true and delete() is called on that folder.
            File photoFile = buildFileForImage(fileName);
            if (photoFile != null && photoFile.exists()) {
                photoFile.delete();
            }
            // now do the thumbnail
            photoFile = buildFileForImageThumbnail(fileName);
            if (photoFile != null && photoFile.exists()) {
                photoFile.delete();
            }
        } catch (Exception exe) {
            ErrorNotifier.showError(exe);
        }
    }

    /**
     * Gets a count of all InspectionMedia records that have IsDirty=TRUE.
     * 
     * @return
     */
    public static int getCountOfAllDirtyMedia() {
        Cursor cursor = null;
        int rc = 0;
        try {
            // This counts across all inspections and, unlike getDirtyCountForInspection, includes
            // inactive rows.
            cursor = AutoCheckDatabase.rawQuery("SELECT COUNT(*) FROM InspectionMedia WHERE IsDirty = 1");

            if (cursor.moveToFirst()) {
                rc = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rc;
    }

    public static int getDirtyCountForInspection(UUID inspectionGuid) {
        if (inspectionGuid == null) {
            return 0;
        }
        Cursor cursor = null;
        int rc = 0;
        try {
            cursor = AutoCheckDatabase.safeRawQuery("SELECT COUNT(*) FROM InspectionMedia WHERE InspectionGuid = ? AND IsDirty = 1 AND InActive = 0",
                    new String[] { inspectionGuid.toString() });

            if (cursor.moveToFirst()) {
                rc = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rc;
    }

    public static List<InspectionMedia> getDirtyImagesForSync() throws AppException {
        List<InspectionMedia> images = new ArrayList<InspectionMedia>();
        // The list is always empty while media sync is off, whatever rows are dirty.
        if(!AutoCheck.sendPhotos){
            return images;
        }

        String sql = "SELECT * FROM InspectionMedia WHERE IsDirty = 1";

        if(!AutoCheck.isVideoSyncEnabled()){
            // Video rows are kept out of the sync list unless video sync is enabled.
            sql += " AND MediaType <> 'VIDEO'";
        }

        Cursor cursor = null;
        try {
            cursor = AutoCheckDatabase.rawQuery(sql);
            while (cursor.moveToNext()) {
                BaseEditableObject obj = new InspectionMedia(false);
                obj.populateObjectFromCursor(cursor);
                images.add((InspectionMedia) obj);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return images;
    }

    public static InspectionMedia getInspectionMedia(UUID inspectionMediaGUID) throws AppException {
        Cursor cursor = null;
        InspectionMedia item = null;
        try {
            // The GUID must be non-null because toString is called on it. The result is null when
            // no row matches.
            cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM InspectionMedia Where  (InspectionMediaGUID = ?)  LIMIT 1",
                    new String[] { inspectionMediaGUID.toString() });
            if (cursor.moveToFirst()) {
                item = new InspectionMedia(false);
                item.populateObjectFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Get List of InspectionMedia objects associated with the specified
     * inspection.
     * 
     * @param InspectionGuid
     *            The InspectionGuid for all returned InspectionMedia records.
     * @return A list of InspectionMedia objects.
     */
    public static List<InspectionMedia> getInspectionMediaForInspection(UUID InspectionGuid) throws AppException {
        List<InspectionMedia> images = new ArrayList<InspectionMedia>();
        if (InspectionGuid != null) {
            Cursor cursor = null;
            try {
                // LIKE with no wildcard works as a case-insensitive equality for ASCII in SQLite,
                // so 'Photo' and 'PHOTO' also match. Rows come newest-inserted first because of
                // the RowId descending order.
                cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM InspectionMedia WHERE (InspectionGuid = ?) AND InActive = 0 AND (MediaType like 'photo' OR MediaType like 'video' OR MediaType like 'image') Order by RowId desc",
                        new String[] { InspectionGuid.toString() });

                while (cursor.moveToNext()) {
                    BaseEditableObject obj = new InspectionMedia(false);
                    obj.populateObjectFromCursor(cursor);
                    images.add((InspectionMedia) obj);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return images;
    }

    /**
     * Get List of InspectionMedia objects associated with the specified
     * inspection image.
     * 
     * @param InspectionImageGuid
     *            The InspectionImageGuid for all returned InspectionMedia records.
     * @return A list of InspectionMedia objects.
     * @throws AppException
     */
    public static ArrayList<InspectionMedia> getInspectionMediaForInspectionImage(UUID InspectionImageGuid) throws AppException {
        ArrayList<InspectionMedia> images = new ArrayList<InspectionMedia>();

        if (InspectionImageGuid != null) {
            Cursor cursor = null;
            try {
                cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM InspectionMedia WHERE (InspectionImageGuid = ?) AND InActive = 0",
                        new String[] { InspectionImageGuid.toString() });

                while (cursor.moveToNext()) {
                    BaseEditableObject obj = new InspectionMedia(false);
                    obj.populateObjectFromCursor(cursor);
                    images.add((InspectionMedia) obj);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return images;
    }

    /**
     * Get List of all InspectionMedia objects associated with the specified
     * inspection, including signature objects
     * 
     * @param InspectionGuid
     *            The InspectionGuid for all returned InspectionMedia records.
     * @return A list of InspectionMedia objects.
     * @throws AppException
     */
    public static List<InspectionMedia> getInspectionMediaForInspectionIncludingSignatures(UUID InspectionGuid) throws AppException {
        List<InspectionMedia> images = new ArrayList<InspectionMedia>();
        Cursor cursor = null;
        try {
            // No null check is made here, so the GUID must be non-null. Signature rows come back
            // because MediaType is not filtered.
            cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM InspectionMedia WHERE InspectionGuid = ? AND InActive = 0",
                    new String[] { InspectionGuid.toString() });

            while (cursor.moveToNext()) {
                BaseEditableObject obj = new InspectionMedia(false);
                obj.populateObjectFromCursor(cursor);
                images.add((InspectionMedia) obj);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return images;
    }

    /**
     * Get List of all InspectionMedia objects associated with the specified
     * inspection, including signature objects but excluding videos
     * 
     * @param InspectionGuid
     *            The InspectionGuid for all returned InspectionMedia records.
     * @return A list of InspectionMedia objects.
     * @throws AppException
     */
    public static List<InspectionMedia> getInspectionMediaForInspectionIncludingSignaturesExludingVideo(UUID InspectionGuid) throws AppException {

        List<InspectionMedia> images = new ArrayList<InspectionMedia>();
        Cursor cursor = null;
        try {
            // The GUID must be non-null. Only the exact upper-case value 'VIDEO' is excluded,
            // because <> compares case-sensitively.
            cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM InspectionMedia WHERE InspectionGuid = ? AND InActive = 0 AND MediaType <> 'VIDEO'",
                    new String[] { InspectionGuid.toString() });

            while (cursor.moveToNext()) {
                BaseEditableObject obj = new InspectionMedia(false);
                obj.populateObjectFromCursor(cursor);
                images.add((InspectionMedia) obj);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return images;
    }

    public static int getJpegQFactorForInspection(UUID inspectionGUID, boolean largeImage) {
        // -1 means no scrub value was given, so a non-large image falls to the default of 50 when
        // no global JpegQFactor is set.
        return getJpegQFactorForInspection(inspectionGUID, largeImage, -1);
    }

    public static int getJpegQFactorForInspection(UUID inspectionGUID, boolean isLargeImage, int scrubValueForLargeImages) {
        int rc = 0;
        try {
            rc = SystemSettingsStore.getIntSetting("JpegQFactor", 0);
        } catch (Exception e) {
            // just eat the error. it may not exist yet, etc...
        }
        // A JpegQFactor of 0, whether unset or unreadable, means the quality comes from the
        // arguments alone. A large image always gets 100. Otherwise the scrub value is capped at
        // 100, and anything at or below 0 becomes 50. For example, scrub 80 gives 80, scrub 150
        // gives 100, and the default -1 gives 50.
        if (rc == 0) {
            // the large image option or if it was passed in how much to scrub
            // it down... just a default for when nothing else applies
            rc = scrubValueForLargeImages;
            int maxRC = 100;// that's all jpeg compression does... doesn't make
                            // sense to ask for more than we know we can ever
                            // supply

            if (scrubValueForLargeImages > maxRC) {
                rc = maxRC;
            }
            if (isLargeImage) {
                rc = maxRC; // just don't scrub
            } else if (rc <= 0) {
                rc = 50; // just the default
            }
        } else {
            // we have a default size, but now we have to go to the product
            // level to check if the product is overriding that
            try {

                Inspection insp = Inspection.getInspection(inspectionGUID);
                if (insp != null) {
                    Product prod = Product.getProduct(insp.getProductID());
                    if (prod != null) {
                        rc = prod.getJpegQFactorWithFallbackValue(rc);

                    }
                }

            } catch (Exception e) {
                // just don't do anything...
            }

        }
        return rc;
    }

    /**
     * Gives back the maximum image dimension for the given inspection. With the
     * old image compression logic this is a negative percentage to reduce the
     * image by; with the new logic it is a pixel size.
     * 
     * @param InspectionGUID
     * @return
     */
    public static int getMaxImageDimensionForInspection(UUID InspectionGUID) {
        int rc;
        Inspection insp = null;
        try {
            insp = Inspection.getInspection(InspectionGUID);
        } catch (Exception ignored) {
            // just eat the exception
        }
        // Under the old logic the value returned is a negated percentage, matching the
        // negative-maxSize rule of decodeSampledBitmap. For example, a reduction of 25 returns
        // -25, which decodes at 75% per side. A product percent of 0 is accepted and returns 0,
        // which means decoding at full size.
        if (!areWeUsingNewJpegQFactorForImageCompression()) {

            // we aren't using the new fancy way to say how big we want images
            // to be. We can only use and return the percentage we want to use.
            rc = AppSession.getDefaultImageReductionPercent();
            try {
                if (insp != null) {
                    Product prod = Product.getProduct(insp.getProductID());
                    if (prod != null) {
                        int productPercent = prod.getProductConfig().getPhotoCompression();
                        // A negative product percent counts as not set and leaves the session
                        // default in place.
                        if (productPercent >= 0) {
                            rc = productPercent;
                        }
                    }
                }
            } catch(Exception e){}
            return -rc;

        } else {
            // the global default must be set to use the new way things work
        	  rc = SystemSettingsStore.getIntSetting("MaxImageDimension", 0);
              try {
                  if (insp != null) {
                      Product prod = Product.getProduct(insp.getProductID());
                      if (prod != null) {
                          return (prod.getImageMaximumDimensionWithFallbackValue(rc));
                      }
                  }
              } catch (Exception e) {
              }
        }
        return rc;

    }

    /**
     * Gets a count of the number of InspectionMedia records that have
     * IsDirty=TRUE.
     * 
     * @return
     */
    public static int getNumberOfDirtyImages() {

        if(!AutoCheck.sendPhotos){
            return 0;
        }

        Cursor cursor = null;
        int rc = 0;
        try {

            String sql = "SELECT count(*) FROM InspectionMedia WHERE IsDirty = 1";

            if(!AutoCheck.isVideoSyncEnabled()){
                sql += " AND MediaType <> 'VIDEO'";
            }

            cursor = AutoCheckDatabase.rawQuery(sql);
            if (cursor.moveToFirst()) {
                rc = cursor.getInt(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rc;
    }

    public static int getTotalCountForInspection(UUID inspectionGuid) {
        if (inspectionGuid == null) {
            return 0;
        }
        Cursor cursor = null;
        int rc = 0;
        try {
            // This counts inactive rows too, unlike the other per-inspection queries here.
            cursor = AutoCheckDatabase.safeRawQuery("SELECT COUNT(*) FROM InspectionMedia WHERE InspectionGuid = ?", new String[] { inspectionGuid.toString() });
            if (cursor.moveToFirst()) {
                rc = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rc;
    }

    /**
     * Opens and returns the full size image.
     * 
     * @param imageFileName
     * @return
     */
    public static Bitmap loadImage(String imageFileName) {
        File photo = buildFileForImage(imageFileName);
        if (photo != null && photo.exists()) {
            // this loads the full size of the image for display
            Bitmap full = decodeSampledBitmap(photo);
            return full;
        }
        return null;
    }

    /**
     * Renames the image file and its thumbnail if they exist.
     * 
     * @param oldName
     * @param newName
     * @return true if the image file was renamed, false otherwise or if an
     *         exception occurred.
     */
    public static boolean renameFileAndThumbnailIfTheyExist(String oldName, String newName) {
        try {
            File thumb = buildFileForImageThumbnail(oldName);
            File newThumb = buildFileForImageThumbnail(newName);
            if (thumb.exists()) {

                // The thumbnail is moved even when the main image is missing, and its rename
                // result is ignored. The return value reflects only the main image.
                thumb.renameTo(newThumb);
            }
            thumb = buildFileForImage(oldName);
            newThumb = buildFileForImage(newName);
            if (thumb.exists()) {
                thumb.renameTo(newThumb);
                return true;
            }
        } catch (Exception exe) {
        }

        return false;
    }

    /**
     * Reads the exif orientation of the given file.
     * 
     * @param someFile
     * @return
     * @throws IOException
     */
    public static int resolveBitmapOrientation(File someFile) throws IOException {
        ExifInterface exif = new ExifInterface(someFile.getAbsolutePath());
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Repoints all the media associated with the current inspection to the new
     * InspectionGuid and marks it dirty again so it gets synced.
     * 
     * @param newInspectionGuid
     * @param currentInspectionGuid
     */
    public static void updateMediaToNewInspection(UUID newInspectionGuid, UUID currentInspectionGuid) {
        ContentValues values = new ContentValues();
        values.put("InspectionGuid", newInspectionGuid.toString());
        values.put("IsDirty", 1);
        // This is cleared together with setting IsDirty, so the moved rows are sent again with no
        // recorded byte index.
        values.put("BytesIndexSentTo", (Integer) null);
        // Every row of the current inspection is moved, inactive ones included. Both GUIDs must be
        // non-null because toString is called on each.
        AutoCheckDatabase.updateRows("InspectionMedia", values, "InspectionGuid = ?", new String[] { currentInspectionGuid.toString() });
    }

    /**
     * Writes the given bitmap out to the given file as a thumbnail.
     * 
     * @param thumbNail
     * @param file
     */
    private static void writeThumbNail(final Bitmap thumbNail, final File file) {
        if (thumbNail != null) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    thumbNail.compress(Bitmap.CompressFormat.PNG, getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false), out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (FileNotFoundException e) {
                ErrorNotifier.showError(e);
            } catch (IOException e) {
                ErrorNotifier.showError(e);
            }
        }
    }

    /**
     * Writes the given bitmap as a thumbnail out to file by creating a Thumbnail file name based on the filename and writing it out.
     * 
     * @param thumbNail
     * @param fileName
     */
    public static void writeThumbNail(final Bitmap thumbNail, final String fileName) {
        if (thumbNail != null) {
            writeThumbNail(thumbNail, buildFileForImageThumbnail(fileName));
        }
    }

    /**
     * Writes the given bitmap out to file as a thumbnail.
     * 
     * @param thumbNail
     * @param inspectionMediaGuid
     */
    public static void writeThumbNail(final Bitmap thumbNail, final UUID inspectionMediaGuid) {
        if (thumbNail != null) {
            writeThumbNail(thumbNail, buildFileForImageThumbnail(inspectionMediaGuid));
        }
    }

    public String calculateMD5HashOfFile() {
        try {
            File f = getFileForMedia();
            // The result is null when the file is missing or hashing fails.
            if (f.exists()) {
                return FileHashUtils.calculateMD5(f);
            }
        } catch (Exception exe) {
            ErrorNotifier.showError(exe);
        }
        return null;
    }

    public void deletePhoto() {
        try {
            File photoFile = getFileForMedia();
            if (photoFile != null && photoFile.exists()) {
                photoFile.delete();
            }

            // now do the thumbnail
            if (!isVideo()) {
                photoFile = getFileForThumbnailImage();
                if (photoFile != null && photoFile.exists()) {
                    photoFile.delete();
                }
            }

        } catch (Exception exe) {
            ErrorNotifier.showError(exe);
        }

    }

    public boolean doesFileExistOnDevice() {
        try {
            File f = getFileForMedia();
            return f.exists();
        } catch (Exception exe) {
            ErrorNotifier.showError(exe);
            return false;
        }
    }

    /**
     * @return the BytesIndexSentTo
     */
    public Integer getBytesIndexSentTo() throws AppException {
        return (Integer) getValue("BytesIndexSentTo");
    }

    /**
     * @return the Caption
     */
    public String getCaption() throws AppException {
        return (String) getValue("Caption");
    }

    /**
     * @return the CreatedOn
     */
    public Date getCreatedOn() throws AppException {
        return (Date) getValue("CreatedOn");
    }

    /**
     * @return the DisplayOnFirstPage
     */
    public Boolean getDisplayOnFirstPage() throws AppException {
        return (Boolean) getValue("DisplayOnFirstPage");
    }

    /**
     * @return the ExcludeFromReport
     */
    public Boolean getExcludeFromReport() throws AppException {
        return (Boolean) getValue("ExcludeFromReport");
    }

    public File getFileForMedia() {
        if (isVideo()) {
            return InspectionMedia.buildFileForVideo(InspectionMediaGUID);
        } else {
            return InspectionMedia.buildFileForImage(InspectionMediaGUID);
        }
    }

    public File getFileForThumbnailImage() {
        if (isVideo()) {
            return null;
        } else {
            return InspectionMedia.buildFileForImageThumbnail(InspectionMediaGUID);
        }
    }

    /**
     * @return the FullFileName
     */
    public String getFullFileName() throws AppException {
        return (String) getValue("FullFileName");
    }

    /**
     * @return the Inactive
     */
    public Boolean getInactive() throws AppException {
        return (Boolean) getValue("Inactive");
    }

    /**
     * @return the InspectionGUID
     */
    public UUID getInspectionGUID() throws AppException {
        return (UUID) getValue("InspectionGUID");
    }

    /**
     * @return the InspectionImageGuid
     */
    public UUID getInspectionImageGuid() throws AppException {
        return (UUID) getValue("InspectionImageGuid");
    }

    /**
     * @return the InspectionMediaGUID
     */
    public UUID getInspectionMediaGUID() throws AppException {
        return (UUID) getValue("InspectionMediaGUID");
    }

    /**
     * @return the InspectionResultId
     */
    public Integer getInspectionResultId() throws AppException {
        return (Integer) getValue("InspectionResultId");
    }

    public int getJpegQFactor(boolean fullQualityRequest) {
        int rc = 0;

        try {
            rc = getJpegQFactorForInspection(getInspectionGUID(), fullQualityRequest);
        } catch (Exception e) {
            rc = getJpegQFactorForInspection(null, fullQualityRequest);
        }
        return rc;
    }

    /**
     * @return the MD5
     */
    public String getMD5() throws AppException {
        return (String) getValue("MD5");
    }

    /**
     * Gives back the maximum dimension for the product owning this object. If
     * the inspection can't be read it falls back to the global setting.
     * 
     * @return the MaxImageDimension
     */
    public int getMaxImageDimension() {
        int rc = 0;
        try {
            rc = getMaxImageDimensionForInspection(getInspectionGUID());
        } catch (Exception exe) {
            rc = getMaxImageDimensionForInspection(null);
        }
        return rc;
    }

    /**
     * @return the MediaType
     */
    public String getMediaType() throws AppException {
        return (String) getValue("MediaType");
    }

    /**
     * @return the Ordinal
     */
    public Integer getOrdinal() throws AppException {
        return (Integer) getValue("Ordinal");
    }

    /**
     * @return the Tag
     */
    public String getTag() throws AppException {
        return (String) getValue("Tag");
    }

    /**
     * @return the UpdatedByUserName
     */
    public String getUpdatedByUserName() throws AppException {
        return (String) getValue("UpdatedByUserName");
    }

    /**
     * Opens and returns the full size image.
     * 
     * @return
     */
    public Bitmap imageBitmap() {
        // Videos yield no bitmap, and neither does a missing file.
        if (isVideo()) {
            return null;
        }
        File photo = getFileForMedia();
        if (photo != null && photo.exists()) {
            // this loads the full size of the image for display
            Bitmap full = decodeSampledBitmap(photo);
            return full;
        }
        return null;
    }

    public boolean isVideo() {
        // The match is case-insensitive, and a null or empty type counts as not a video.
        if (StringUtils.isEmpty(MediaType)) {
            return false;
        } else if (MediaType.equalsIgnoreCase("video")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param BytesIndexSentTo
     *            the BytesIndexSentTo to set
     */
    public void setBytesIndexSentTo(Integer BytesIndexSentTo) throws AppException {
        setValue("BytesIndexSentTo", BytesIndexSentTo);
    }

    /**
     * @param Caption
     *            the Caption to set
     */
    public void setCaption(String Caption) throws AppException {
        setValue("Caption", Caption);
    }

    /**
     * @param CreatedOn
     *            the CreatedOn to set
     */
    public void setCreatedOn(Date CreatedOn) throws AppException {
        setValue("CreatedOn", CreatedOn);
    }

    /**
     * @param DisplayOnFirstPage
     *            the DisplayOnFirstPage to set
     */
    public void setDisplayOnFirstPage(Boolean DisplayOnFirstPage) throws AppException {
        setValue("DisplayOnFirstPage", DisplayOnFirstPage);
    }

    /**
     * @param ExcludeFromReport
     *            the ExcludeFromReport to set
     */
    public void setExcludeFromReport(Boolean ExcludeFromReport) throws AppException {
        setValue("ExcludeFromReport", ExcludeFromReport);
    }

    /**
     * @param FullFileName
     *            the FullFileName to set
     */
    public void setFullFileName(String FullFileName) throws AppException {
        setValue("FullFileName", FullFileName);
    }

    /**
     * @param Inactive
     *            the Inactive to set
     */
    public void setInactive(Boolean Inactive) throws AppException {
        setValue("Inactive", Inactive);
    }

    /**
     * @param InspectionGUID
     *            the InspectionGUID to set
     */
    public void setInspectionGUID(UUID InspectionGUID) throws AppException {
        setValue("InspectionGUID", InspectionGUID);
    }

    /**
     * @param InspectionImageGuid
     *            the InspectionImageGuid to set
     */
    public void setInspectionImageGuid(UUID InspectionImageGuid) throws AppException {
        setValue("InspectionImageGuid", InspectionImageGuid);
    }

    /**
     * @param InspectionMediaGUID
     *            the InspectionMediaGUID to set
     */
    public void setInspectionMediaGUID(UUID InspectionMediaGUID) throws AppException {
        setValue("InspectionMediaGUID", InspectionMediaGUID);
    }

    /**
     * @param InspectionResultId
     *            the InspectionResultId to set
     */
    public void setInspectionResultId(Integer InspectionResultId) throws AppException {
        setValue("InspectionResultId", InspectionResultId);
    }

    /**
     * @param MD5
     *            the MD5 to set
     */
    public void setMD5(String MD5) throws AppException {
        setValue("MD5", MD5);
    }

    /**
     * @param MediaType
     *            the MediaType to set
     */
    public void setMediaType(String MediaType) throws AppException {
        setValue("MediaType", MediaType);
    }

    /**
     * @param Ordinal
     *            the Ordinal to set
     */
    public void setOrdinal(Integer Ordinal) throws AppException {

        // A null ordinal is stored as 0.
        if (Ordinal == null) {
            Ordinal = new Integer(0);
        }
        setValue("Ordinal", Ordinal);
    }

    /**
     * @param Tag
     *            the Tag to set
     */
    public void setTag(String Tag) throws AppException {
        setValue("Tag", Tag);
    }

    /**
     * @param UpdatedByUserName
     *            the UpdatedByUserName to set
     */
    public void setUpdatedByUserName(String UpdatedByUserName) throws AppException {
        setValue("UpdatedByUserName", UpdatedByUserName);
    }

    @Override
    public String tableName() {
        return "InspectionMedia";
    }

    /**
     * Opens and returns the thumbnail image scaled to at most 250 pixels,
     * falling back to the full size image file if no thumbnail can be read.
     * 
     * @return
     */
    public Bitmap thumbnailBitmap() {
        if (isVideo()) {
            return null;
        }
        File thumbNailFile = getFileForThumbnailImage();
        Bitmap thumb = null;
        // Saved thumbnails are written at about 400 pixels, so they are scaled down again here to
        // a 250 pixel cap.
        if (thumbNailFile != null && thumbNailFile.exists()) {
            // this is used to load the thumbnail for nice snappy display, the
            // thumbnail was presisted previously out to disk.
            thumb = decodeSampledBitmap(thumbNailFile, 250);
            if (thumb != null) {
                // we have a thumb so we can return it now.
                return thumb;
            }
        }
        // The fallback decodes the full image at full resolution before scaling, which costs far
        // more memory than the thumbnail path.
        thumbNailFile = getFileForMedia();
        if (thumbNailFile != null && thumbNailFile.exists()) {
            // no usable thumbnail, so scale down the full size image instead
            thumb = decodeSampledBitmap(thumbNailFile, 250);
        }

        return thumb;
    }

    @Override
    public String updateWhereClause() {
        try {
            // A UUID string holds only hex digits and dashes, so it is placed inside the quotes as
            // it stands. A failure to read the GUID yields a null clause.
            return String.format("InspectionMediaGUID = '%s'", getInspectionMediaGUID().toString());
        } catch (AppException e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }
}
