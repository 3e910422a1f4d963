/*
 * Shows, captures, picks or deletes one photo that belongs either to an inspection or to a
 * contact, and returns the photo's guid to the activity that started it. onCreate reads the intent
 * extras and then either loads a preview of an existing photo or, when no guid was given, asks for
 * camera permission and launches the camera. A taken or picked image is decoded to a capped size
 * and written as JPEG to the app's external files directory as <guid>.jpg. It is then recorded as
 * a ContactImage or InspectionMedia, given a <guid>.thumb.jpg thumbnail, and the activity
 * finishes. The photoGuid field is the shared state: it names the files, decides which menu items
 * appear, and is carried across activity recreation through the saved instance state.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.photocontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.base.PermissionIdleActivity;
import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.ContactImage;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.ImageCropActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.PhotoDetailsActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.PhotoDrawingActivityActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import session.AppSession;

public class ViewPhotoActivity extends PermissionIdleActivity {

	/**
	 * Null means no photo yet. Once set, it is the base name of both the image and thumbnail files
	 * and the guid of the saved record.
	 */
	UUID photoGuid = null;
	/**
	 * Plain file URI of the file the camera writes to; its path is read back when the camera
	 * result arrives.
	 */
	Uri capturedImageUri;
	/**
	 * Set by loadPreviewImage when neither the thumbnail nor the full image decodes;
	 * onPrepareOptionsMenu then hides the edit actions.
	 */
	boolean isMissingImage = false;

	ImageView imageView = null;

	/**
	 * Default caption for new inspection media, replaced by the "useCaption" extra when present.
	 */
	String caption = "Photo";

	/**
	 * The request codes are distinct so onActivityResult can route each result;
	 * REQUEST_CODE_CAMERA is used only for the permission request.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 8986;
	private static final int REQUEST_CODE_SELECT_PHOTO = 8987;
	private static final int REQUEST_CODE_CROP_PHOTO = 8978;
	private static final int REQUEST_CODE_DRAW_PHOTO = 8992;
	private static final int REQUEST_CODE_DETAILS = 8976;
	private static final int REQUEST_CODE_CAMERA = 1;

	private UUID contactGuid;
	private UUID contactLicenceGuid;
	private UUID inspectionImageGuid;
	private String tag;
	private int maxImageDimension;
	private int jpegQuality;
	private int ordinal;
	/**
	 * When true, the delete action changes no local records and passes the guid back with a
	 * shouldDelete flag instead.
	 */
	private boolean doNotDelete = false;
	/**
	 * Chooses between ContactImage and InspectionMedia storage for every save, load and delete.
	 */
	private boolean isContactImage = false;
	private String imageType;
	private boolean defaultPhoto;

	/**
	 * The picked image arrives in the REQUEST_CODE_SELECT_PHOTO branch of onActivityResult.
	 */
	private void startImagePick() {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
	}

	private void requestCameraPermission() {
		// Granting the permission goes straight to launchCamera; a denial only shows a toast and
		// leaves photoGuid unchanged.
		requestPermissionsFromList(buildPermissionList(new String[] { Manifest.permission.CAMERA }), REQUEST_CODE_CAMERA, new PermissionCallback() {
			@Override
			public void onPermissionsGranted(int requestCode) {
				launchCamera();
			}

			@Override
			public void onPermissionsDenied(int requestCode) {
				showNoCameraPermission();
			}
		});
	}

	/**
	 * Saves the bitmap object to thumbNail file. The thumb nail file name is
	 * based on the photo guid. it is the image file name followed by .thumb. if
	 * a thumbnail is created then it is always saved
	 * 
	 * @param thumbNail
	 */
	private void saveThumbnail(Bitmap thumbNail) {
		// The file name is derived from photoGuid, so nothing can be written without it.
		if (thumbNail == null || photoGuid == null)
			return;

		try {
			File thumbFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), photoGuid.toString()
					+ ".thumb.jpg");

			FileOutputStream fosThumb = new FileOutputStream(thumbFile);

			try {
				thumbNail.compress(Bitmap.CompressFormat.PNG, InspectionMedia.getJpegQFactorForInspection(
						AppSession.getInstance().inspectionId, false, 50), fosThumb);
				fosThumb.flush();
			} finally {
				fosThumb.close();
			}

		} catch (FileNotFoundException e) {
			ErrorNotifier.showError(e);
		} catch (IOException e) {
			ErrorNotifier.showError(e);
		}
	}

	private void launchCamera() {
		// A new time-based guid is assigned before the camera starts, so the output file, the
		// saved record and the thumbnail all share one name. If the capture is cancelled,
		// onActivityResult clears it again.
		photoGuid = DateUtils.createTimeUuid();

		File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), photoGuid.toString() + ".jpg");

		capturedImageUri = Uri.fromFile(file);

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera app receives a content URI from FileProvider for the same file, while
		// capturedImageUri keeps the file URI for local reads. The authority string must match a
		// FileProvider the app declares.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.pelsabex.autocheck.fileprovider", file));
		cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
	}

	private void showNoCameraPermission() {
		Toast.makeText(this, "No permission to access camera or external storage", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Always reports RESULT_OK. PhotoGuid is added only for a non-null guid, imageType only for
	 * contact images, and shouldDelete only when true, so a null guid returns an intent carrying
	 * no PhotoGuid.
	 */
	private void finishWithResult(UUID resultGuid, boolean shouldDelete) {
		Intent intent = new Intent();
		if (resultGuid != null) {
			intent.putExtra("PhotoGuid", resultGuid.toString());
			if (isContactImage) {
				intent.putExtra("imageType", imageType);
			}
		}
		if (shouldDelete) {
			intent.putExtra("shouldDelete", true);
		}

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Callers write <guid>.jpg before calling this, so the MD5 is taken after both the file and
	 * the guid are in place.
	 */
	private void saveContactImage() throws AppException {
		ContactImage image = new ContactImage(true);
		image.setContactImageGUID(photoGuid);
		image.setContactGUID(contactGuid);
		image.setContactLicenceGUID(contactLicenceGuid);
		image.setImageType(imageType);
		image.setMD5(image.calculateMD5HashOfFile());
		image.Save();
	}

	/**
	 * setDisplayOnFirstPage is called twice; the later call with defaultPhoto sets the stored
	 * value.
	 */
	private void saveInspectionMedia() throws AppException {
		InspectionMedia m = new InspectionMedia(true);

		m.setInspectionMediaGUID(photoGuid);
		m.setCaption(caption);
		m.setBytesIndexSentTo(0);
		m.setCreatedOn(new Date());
		m.setDisplayOnFirstPage(false);
		m.setExcludeFromReport(false);
		m.setFullFileName("");
		m.setInactive(false);
		m.setInspectionGUID(AppSession.getInstance().inspectionId);
		m.setInspectionImageGuid(inspectionImageGuid);
		m.setInspectionResultId(null);
		m.setMediaType("PHOTO");
		m.setTag(tag);
		m.setOrdinal(ordinal);
		m.setDisplayOnFirstPage(defaultPhoto);
		// The MD5 is computed from the file that onActivityResult has already written.
		m.setMD5(m.calculateMD5HashOfFile());
		m.Save();

	}

	/**
	 * Only reachable for inspection photos, because onPrepareOptionsMenu removes crop for contact
	 * images. The crop screen is given the record's own guid.
	 */
	private void openCropActivity() {
		try {
			InspectionMedia m = InspectionMedia.getInspectionMedia(photoGuid);
			Intent intent = new Intent(ViewPhotoActivity.this, ImageCropActivity.class);
			intent.putExtra("InspectionMediaGuid", m.getInspectionMediaGUID().toString());

			startActivityForResult(intent, REQUEST_CODE_CROP_PHOTO);
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
	}

	private void openDrawActivity() {
		try {
			Intent intent = PhotoDrawingActivityActivity.createIntent(photoGuid, ViewPhotoActivity.this);

			startActivityForResult(intent, REQUEST_CODE_DRAW_PHOTO);
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
	}

	private void openDetailsActivity() {
		try {
			InspectionMedia m = InspectionMedia.getInspectionMedia(photoGuid);
			// The details screen is opened with the guid read back from the stored record, so a
			// missing record surfaces through the catch block.
			Intent intent = PhotoDetailsActivity.createIntent(m.getInspectionMediaGUID().toString(), ViewPhotoActivity.this);
			startActivityForResult(intent, REQUEST_CODE_DETAILS);
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
	}

	/**
	 * Rebuilds the preview from disk each time it runs, so edits made by the crop, draw or details
	 * screens show up once they return.
	 */
	private void loadPreviewImage() {
		try {
			File bitmap_sized = null;
			File bitmap_thumb = null;

			// locate the full size image and its thumbnail
			if (isContactImage) {
				bitmap_sized = new File(AutoCheck.getAppContext().getExternalFilesDir(null), photoGuid.toString() + ".jpg");
				bitmap_thumb = new File(AutoCheck.getAppContext().getExternalFilesDir(null), photoGuid.toString() + ".thumb.jpg");
			} else {
				// For inspection photos the record is fetched first; a lookup failure throws
				// AppException and is shown by the catch block.
				InspectionMedia m = InspectionMedia.getInspectionMedia(photoGuid);
				bitmap_sized = new File(AutoCheck.getAppContext().getExternalFilesDir(null), m.getInspectionMediaGUID().toString()
						+ ".jpg");
				bitmap_thumb = new File(AutoCheck.getAppContext().getExternalFilesDir(null), m.getInspectionMediaGUID().toString()
						+ ".thumb.jpg");

			}

			Bitmap previewBitmap = null;

			// The thumbnail is tried first as the smaller file. The full-size image is only a
			// fallback when no thumbnail file exists.
			if (bitmap_thumb.exists()) {
				String filePath = bitmap_thumb.getPath();
				previewBitmap = BitmapFactory.decodeFile(filePath);
			} else if (bitmap_sized.exists()) {
				String filePath = bitmap_sized.getPath();
				previewBitmap = BitmapFactory.decodeFile(filePath);
			}

			// A missing file and a file that fails to decode both count as missing, and both show
			// the placeholder drawable.
			isMissingImage = (previewBitmap == null);

			if (isMissingImage) {
				imageView.setImageResource(R.drawable.missingimage);
			} else {
				imageView.setImageBitmap(previewBitmap);

			}

		} catch (AppException appe) {
			ErrorNotifier.showError(appe);
		}
	}

	private int readExifOrientation(File imageFile) throws IOException {
		ExifInterface ei = new ExifInterface(imageFile.getAbsolutePath());
		// Returns ORIENTATION_NORMAL when the file has no orientation tag, so callers skip
		// rotation for such images.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		return orientation;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// These three results reload the preview whatever their result code.
		if (requestCode == REQUEST_CODE_DRAW_PHOTO || requestCode == REQUEST_CODE_DETAILS
				|| requestCode == REQUEST_CODE_CROP_PHOTO) {
			// photo may have changed, so display new bitmap
			loadPreviewImage();
		} else if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
			if (resultCode == Activity.RESULT_OK && intent != null) {
				// The picked content URI is resolved to a file path; a null path aborts with a
				// toast, leaving state unchanged.
				String filePath = InspectionMedia.getPickedImagePath(getContentResolver(), intent.getData());
				if (filePath == null) {
					Toast.makeText(this, "Unable to read the selected image", Toast.LENGTH_SHORT).show();
					return;
				}

				// generate a fileguid. if everything goes well then this will
				// be used
				try {
					photoGuid = DateUtils.createTimeUuid();

					String outFileName = AutoCheck.getAppContext().getExternalFilesDir(null) + "/" + photoGuid.toString() + ".jpg";

					File inFile = new File(filePath);
					File outFile = new File(outFileName);

					// Decoding is capped at maxImageDimension, so the stored JPEG is downsampled
					// rather than a copy of the original.
					Bitmap bitmap = InspectionMedia.decodeSampledBitmap(inFile, maxImageDimension);

					if (bitmap == null) {
						// Undoing the new guid and refreshing the menu brings back the take and
						// select actions.
						photoGuid = null;
						Toast.makeText(this, "Unable to read the selected image", Toast.LENGTH_SHORT).show();
						invalidateOptionsMenu();
						return;
					}

					FileOutputStream fos = new FileOutputStream(outFile);

					// The image is re-encoded at jpegQuality into <guid>.jpg, and this file is
					// what the record's MD5 and the thumbnail are built from.
					bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
					fos.close();

					// the inspection media MUST be saved first since a guid is
					// set
					// and that guid is used for actual image name
					if (isContactImage) {
						saveContactImage();
					} else {
						saveInspectionMedia();
					}

					// The thumbnail is generated from the freshly written file, because the picker
					// supplies no thumbnail.
					saveThumbnail(InspectionMedia.createThumbnailFromImage(outFileName));

					finishWithResult(photoGuid, false);

				} catch (AppException appe) {
					ErrorNotifier.showError(appe);
				} catch (IOException ioe) {
					ErrorNotifier.showError(ioe);
				}
			}
		} else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// capture an image of the picture taken.
				try {
					// The file URI set in launchCamera, or rebuilt in onCreate after recreation,
					// points at the camera's output.
					File file = new File(capturedImageUri.getPath());

					// Read the EXIF orientation BEFORE re-writing EXIF-stripped bitmap
					int orientation = readExifOrientation(file);

					Bitmap bitmap = InspectionMedia.decodeSampledBitmap(file, maxImageDimension);

					if (bitmap != null) {
						// Rotation is applied only when the tag is not normal, because the
						// rewritten JPEG no longer carries the orientation tag.
						if (orientation != ExifInterface.ORIENTATION_NORMAL) {
							bitmap = InspectionMedia.applyOrientation(bitmap, orientation);
						}
						// clean up the meta tags by saving the bitmap
						String outFileName = file.getAbsolutePath();

						// Overwrites the camera's own file in place, so the stored image keeps the
						// guid name that launchCamera chose.
						FileOutputStream fos = new FileOutputStream(outFileName);

						bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
						fos.close();

						// the inspection media MUST be saved first since a guid is
						// set
						// and that guid is used for actual image name
						if (isContactImage) {
							saveContactImage();
						} else {
							saveInspectionMedia();
						}

						Bitmap thumbNailBitmap = null;

						String photoFileName = capturedImageUri.getPath();

						// A bitmap in the "data" extra is used as the thumbnail when the camera
						// returns one; otherwise a thumbnail is built from the saved file.
						if (intent != null && intent.hasExtra("data")) {
							thumbNailBitmap = (Bitmap) intent.getParcelableExtra("data");
						} else {
							thumbNailBitmap = InspectionMedia.createThumbnailFromImage(photoFileName);
						}
						saveThumbnail(thumbNailBitmap);
						finishWithResult(photoGuid, false);
					} else {
						// An undecodable capture leaves the activity open with no photo, and the
						// menu again offers take and select.
						photoGuid = null;
						invalidateOptionsMenu();
					}
				} catch (AppException appe) {
					ErrorNotifier.showError(appe);
				} catch (IOException ioe) {
					ErrorNotifier.showError(ioe);
				}

			} else {
				// A cancelled capture clears the guid that launchCamera assigned, so no record or
				// thumbnail refers to it.
				photoGuid = null;
				invalidateOptionsMenu();
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_photo);

		imageView = (ImageView) findViewById(R.id.view_photo_imageview);

		try {

			Intent intent = getIntent();

			// All extras are read before any photo work starts, because the preview and camera
			// paths below depend on them.
			isContactImage = intent.getBooleanExtra("isContactImage", false);
			doNotDelete = intent.getBooleanExtra("doNotDelete", false);
			/*
			 * if the image being edited is for a contact (contact image) then
			 * these are needed
			 */
			if (isContactImage) {
				imageType = intent.getStringExtra("imageType");
				imageType = (imageType != null) ? imageType : "";

				// UUID.fromString throws when contactGuid is absent or malformed; the outer catch
				// then shows the error and the rest of setup is skipped.
				contactGuid = UUID.fromString(intent.getStringExtra("contactGuid"));
				String licenceGuid = intent.getStringExtra("contactLicenceGuid");
				try {
					// A bad licence guid is caught here, so setup continues and contactLicenceGuid
					// stays null.
					contactLicenceGuid = StringUtils.isEmpty(licenceGuid) ? null : UUID.fromString(licenceGuid);
				} catch (Exception ex) {
					ErrorNotifier.showError(ex);
				}

			}

			String imageGuid = intent.getStringExtra("inspectionImageGuid");

			inspectionImageGuid = StringUtils.isEmpty(imageGuid) ? null : UUID.fromString(imageGuid);

			// Intent extras override the per-inspection defaults for the decode size and the JPEG
			// quality.
			maxImageDimension = intent.getIntExtra("maximagedimension",
					InspectionMedia.getMaxImageDimensionForInspection(AppSession.getInstance().inspectionId));
			jpegQuality = intent.getIntExtra("jpegqfactor",
					InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false));

			tag = intent.getStringExtra("Tag");

			ordinal = intent.getIntExtra("Ordinal", 0);

			defaultPhoto = intent.getBooleanExtra("defaultphoto", false);

			if (intent.hasExtra("useCaption")) {
				caption = intent.getStringExtra("useCaption");
			}

			if (intent.hasExtra("photoGuid")) {
				// An empty photoGuid extra is treated the same as having none, which starts the
				// capture flow.
				if (!StringUtils.isEmpty(intent.getStringExtra("photoGuid")))
					photoGuid = UUID.fromString(intent.getStringExtra("photoGuid"));
			}

			// After recreation, for example while the camera was open, the saved guid is restored.
			// The capture URI is rebuilt from it because both derive the same <guid>.jpg path.
			if (savedInstanceState != null) {
				try {
					// Restore value of members from saved state
					if (savedInstanceState.containsKey("myPhotoGuid")) {
						UUID myPhotoGuid = (UUID) savedInstanceState.getSerializable("myPhotoGuid");
						photoGuid = myPhotoGuid;
						File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), photoGuid.toString() + ".jpg");
						capturedImageUri = Uri.fromFile(file);
					} else {
						// With no saved guid the capture URI points at a placeholder file name.
						File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), "unknown.jpg");
						capturedImageUri = Uri.fromFile(file);
					}
				} catch (Exception ex) {

				}
			}

			// With no photo the camera flow starts at once; with a restored or supplied guid only
			// the preview is shown.
			if (photoGuid == null) {
				requestCameraPermission();
			} else {
				loadPreviewImage();
			}

		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_photo, menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// A contact or inspection record is marked inactive and saved before its photo files are
		// deleted. Errors are shown, and the activity then finishes with no guid.
		if (id == R.id.action_dynamicdeletephoto) {
			// need to first delete the image media
			// then close the window

			try {

				if (doNotDelete) {
					// This path changes no local records and hands the guid to finishWithResult
					// with shouldDelete set.
					finishWithResult(photoGuid, true);
				} else if (isContactImage) {
					ContactImage image = ContactImage.getContactImage(photoGuid);
					image.setInactive(true);
					image.Save();
					image.deletePhoto();

				} else {
					InspectionMedia mediaToDelete = InspectionMedia.getInspectionMedia(photoGuid);

					mediaToDelete.setInactive(true);

					mediaToDelete.Save();

					mediaToDelete.deletePhoto();
				}
			} catch (Exception e) {
				ErrorNotifier.showError(e);
			}

			finishWithResult(null, false);
			return true;
		}

		if (id == R.id.action_dynamicselectphoto) {
			startImagePick();
			return true;
		}

		if (id == R.id.action_dynamictakephoto) {
			requestCameraPermission();
			return true;
		}

		if (id == R.id.action_dynamicphotodetails) {
			openDetailsActivity();
			return true;
		}

		if (id == R.id.action_dynamicphotodraw) {
			openDrawActivity();
			return true;
		}

		if (id == R.id.action_dynamicphotocrop) {
			openCropActivity();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Take and select are offered only while there is no photo. Details, draw and crop also
		// need an inspection photo whose image loaded, and delete needs a photo.
		if (photoGuid != null) {
			menu.removeItem(R.id.action_dynamictakephoto);
			menu.removeItem(R.id.action_dynamicselectphoto);
			if (isContactImage || isMissingImage) {
				menu.removeItem(R.id.action_dynamicphotodetails);
				menu.removeItem(R.id.action_dynamicphotodraw);
				menu.removeItem(R.id.action_dynamicphotocrop);
			}
		} else {
			menu.removeItem(R.id.action_dynamicdeletephoto);
			menu.removeItem(R.id.action_dynamicphotodetails);
			menu.removeItem(R.id.action_dynamicphotodraw);
			menu.removeItem(R.id.action_dynamicphotocrop);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		/*
		 * Save the current photo guid
		 */
		if (savedInstanceState != null) {

			if (photoGuid == null) {
				// Removing the key when no photo exists makes onCreate take its placeholder-URI
				// branch on recreation.
				savedInstanceState.remove("myPhotoGuid");
			} else {
				// UUID is Serializable, and onCreate reads it back as a UUID under the same key.
				savedInstanceState.putSerializable("myPhotoGuid", photoGuid);
			}

		}
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

	}

}
