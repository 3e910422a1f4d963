/*
 * Shows the vehicle picture for the current inspection form (interior, underside, damage or
 * exterior) with the stored damage spots drawn as red dots, and turns taps on it into damage
 * entries. A same-sized colour map is loaded beside the picture, and the colour of the tapped map
 * pixel decides which items or comment colour the tap refers to. A tap near an existing dot offers
 * edit or delete. A tap elsewhere opens an item or component picker, or a comments editor, in a
 * child activity. The tap position, the selected marker GUID, imageId and imageArea are kept in
 * fields while that activity is open. onActivityResult reads them back to create or update the
 * marker, then redraws. loadImageAndMap must run before drawMarkers, and drawMarkers must run
 * before any tap, because findImageNear reads the marker list that drawMarkers loads.
 */
package app.ui.vehicleimage;

import app.forms.InspectionFormFragment;
import dialogs.DialogUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Colours;
import com.pelsabex.autocheck.model.referential.Components;
import com.pelsabex.autocheck.model.referential.Images;
import com.pelsabex.autocheck.model.referential.Items;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.Types;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.ResultComponent;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.pelsabex.autocheck.ui.inspection.damageentry.CommentsOnlyActivity;
import com.pelsabex.autocheck.ui.inspection.damageentry.ItemDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import session.AppSession;

public class VehicleImageFragment extends InspectionFormFragment {
	
	ImageView imageView;
	int imageId;
	/**
	 * Set by drawMarkers: 0 for exterior, 1 for interior, 2 for underside; passed on to the
	 * comments editor.
	 */
	int imageKind;
	InspectionImages.ImageLocation imageArea;
	/**
	 * Size of the vehicle picture, kept only to compare against the colour map.
	 */
	float bitmapWidth, bitmapHeight;
	/**
	 * GUID of the marker being edited; null means a saved result should create a new marker at
	 * tapX, tapY.
	 */
	UUID selectedImageGuid;
	/**
	 * Pixel position of the last tap in colour-map coordinates, reused as the new marker's
	 * position when a child activity returns.
	 */
	int tapX, tapY;

	PhotoViewAttacher photoViewAttacher;

	/**
	 * Markers for the current image area, reloaded on every drawMarkers call and searched by
	 * findImageNear.
	 */
	List<InspectionImages> inspectionImages;
	/**
	 * Radius in bitmap pixels, used both to draw a dot and as the hit distance when tapping one.
	 */
	final int markerRadius = 12;
	
	View rootView = null;
	Bitmap imageBitmap = null;
	Bitmap mapBitmap = null;
	Boolean imageMissing = false;
	Boolean imageBad = false;
	/**
	 * When set, picking an item opens its detail straight away without asking for a component.
	 */
	public boolean itemMode = false;
	/**
	 * When set, taps lead to the comments editor keyed by map colour instead of to item detail.
	 */
	public boolean coloursMode = false;
	
	/**
	 * Starts item detail for a new spot; clearing selectedImageGuid makes a saved result create a
	 * new marker. The section is taken from the inspection results: the loop has no break, so the
	 * last result with this item wins, and if none matches the section extra is null.
	 */
	private void openItemDetail(int itemId, Integer componentId, Integer parentComponentId) {
		try {
			selectedImageGuid = null;			
			Intent intent = new Intent(this.rootView.getContext(), ItemDetailActivity.class);
			intent.putExtra("ComponentID", componentId);
			intent.putExtra("ParentComponentID", parentComponentId);
			intent.putExtra("ItemID", itemId);
			intent.putExtra("LaunchedAsDialog", true);
			
			Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
			InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
			Integer sectionId = null;
			for (InspectionResult result : inspectionResultXml.results) {
				if (Integer.parseInt(result.ItemId) == itemId) {
					sectionId = Integer.parseInt(result.SectionId);					
				}
			}
			
			intent.putExtra("OverrideSectionID", sectionId);
			// Request code 8997 is handled by the first branch of onActivityResult.
			startActivityForResult(intent, 8997);
		} catch (Exception e) {
			ErrorNotifier.showError(e);
		}		
	}

	/**
	 * Starts item detail on an existing result. Storing the marker's GUID stops onActivityResult
	 * from creating a second marker when this edit is saved.
	 */
	private void openItemDetailForResult(Integer itemId, int sectionId,Integer componentId, Integer parentComponentId, Integer resultId, Integer inspectionResultComponentId, UUID imageGuid) {
		try {
			this.selectedImageGuid = imageGuid;			

			Intent intent = new Intent(this.rootView.getContext(), ItemDetailActivity.class);
			intent.putExtra("ComponentID", componentId);
			intent.putExtra("ParentComponentID", parentComponentId);
			intent.putExtra("ItemID", itemId);
			intent.putExtra("LaunchedAsDialog", true);

			intent.putExtra("AutoOpenItem", 1);
			intent.putExtra("InspectionResultComponentId", inspectionResultComponentId);
			intent.putExtra("InspectionResultId", resultId);
			intent.putExtra("OverrideSectionID", sectionId);
			startActivityForResult(intent, 8997);
		} catch (Exception e) {
			ErrorNotifier.showError(e);
		}		
	}

	/**
	 * Finds the result and result component that the marker points to, and opens them for editing.
	 * The break leaves only the inner loop. If nothing matches, itemId and sectionId stay 0 and
	 * componentId stays null.
	 */
	private void editDamageImage(InspectionImages image) {
		try {
			int itemId = 0;
			Integer componentId = null;
			Integer parentComponentId = null;
			int sectionId = 0;
	
			Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
			InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
			for (InspectionResult result : inspectionResultXml.results) {
				if (Integer.parseInt(result.ResultId) == image.getInspectionResultId()) {
					for (ResultComponent resultComponent : result.ResultComponentList) {
						if (Integer.parseInt(resultComponent.ResultComponentId) == image.getInspectionResultComponentId()) {
							sectionId = Integer.parseInt(result.SectionId);
							componentId = Integer.parseInt(resultComponent.ComponentId);
							itemId = Integer.parseInt(result.ItemId);
							if (resultComponent.ParentComponentId != null && resultComponent.ParentComponentId.length() > 0)
								parentComponentId = Integer.parseInt(resultComponent.ParentComponentId);
							break;
						}
					}					
				}
			}
	
			openItemDetailForResult(itemId, sectionId,componentId, parentComponentId, image.getInspectionResultId(), image.getInspectionResultComponentId(), image.getInspectionImageGUID());
		} catch (Exception e) {
			ErrorNotifier.showError(e);
		}		
	}

	/**
	 * Opens the comments editor with the product's comment and photo settings, the image kind and
	 * id, and the tap position. If newIntent returns null, nothing is started and no result comes
	 * back.
	 */
	private void openCommentsEditor(Integer colourId, InspectionImages image) {
		try {
			Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
			Product p = Product.getProduct(inspection.getProductID());
			
			boolean useManualDamageComments = p.getUseManualDamageComments();
			boolean damageUsesPhotos = p.damageUsesPhotos();
			Intent intent = CommentsOnlyActivity.newIntent(AppSession.getInstance().inspectionId, colourId,
					image, imageKind, imageId, tapX, tapY, useManualDamageComments, damageUsesPhotos, rootView.getContext());
			if (intent != null)
				startActivityForResult(intent, 8947);
		} catch (Exception e) {
			ErrorNotifier.showError(e);
		}		
	}
	
	/**
	 * Picks picture and map by form-name prefix: "Interior" is tested first, then "Underside",
	 * then whether the session's vehicle type is a damage type, and otherwise exterior. The flags
	 * are worked out after the catch, so they are set even when loading throws. Example: a 800x600
	 * picture with a 400x300 map gives imageBad true, and the form shows the bad-image message
	 * instead of taking taps.
	 */
	private void loadImageAndMap() {
		try {
			Bitmap damageMap;
			Integer imageId = Images.getImageIdForInspection(AppSession.getInstance().inspectionId);
			this.imageId = imageId;
			if (this.formName.startsWith("Interior")) {
				this.imageBitmap = Images.getInteriorImageForId(imageId);
				damageMap = Images.getInteriorMapForId(imageId);
			}
			else if(this.formName.startsWith("Underside")) {
				this.imageBitmap = Images.getUndersideImageForId(imageId);
				damageMap = Images.getUndersideMapForId(imageId);
			}
			else if (Types.getTypes(AppSession.getInstance().vehicleTypeId).getIsDamageType()) {
				this.imageBitmap = Images.getDamageImageForId(imageId);
				damageMap = Images.getDamageMapForId(imageId);
			}
			else {
				this.imageBitmap = Images.getExteriorImageForId(imageId);
				damageMap = Images.getExteriorMapForId(imageId);
			}

			this.mapBitmap = damageMap;
			Bitmap vehicleImage = this.imageBitmap;
			if (vehicleImage!=null) {
				bitmapWidth = vehicleImage.getWidth();
				bitmapHeight = this.imageBitmap.getHeight();
			}

		} catch (Exception e) {
			ErrorNotifier.showError(e);
		}
		// A null picture or map from any branch, or from an exception part way through, marks the
		// image as missing.
		imageMissing = this.imageBitmap == null || this.mapBitmap == null;
		// The colour map must have the same size as the vehicle image
		imageBad = !imageMissing && (bitmapWidth != this.mapBitmap.getWidth() || bitmapHeight != this.mapBitmap.getHeight());
	}
	
	/**
	 * Rebuilds the markers on a fresh copy of imageBitmap each time, so dots of deleted markers
	 * vanish and the original picture is never drawn on. It also sets imageArea and imageKind,
	 * which later saves use.
	 */
	private void drawMarkers() {
		try {
			// The list is replaced wholesale from storage, so callers always see the current
			// markers after a save or delete.
			if (inspectionImages != null) inspectionImages = null;
			
			if (this.formName.startsWith("Interior")) {
				this.imageArea = InspectionImages.ImageLocation.Interior;
				this.imageKind = 1;
			}
			else if (this.formName.startsWith("Underside")) {
				this.imageArea = InspectionImages.ImageLocation.Underside;
				this.imageKind = 2;
			}
			else {
				this.imageArea = InspectionImages.ImageLocation.Exterior;
				this.imageKind = 0;
			}
			
			if (this.formName.startsWith("Interior")) inspectionImages = InspectionImages.getAllInspectionImagesForInspection(AppSession.getInstance().inspectionId, InspectionImages.ImageLocation.Interior);
			else if (this.formName.startsWith("Underside")) inspectionImages = InspectionImages.getAllInspectionImagesForInspection(AppSession.getInstance().inspectionId, InspectionImages.ImageLocation.Underside);
			else inspectionImages = InspectionImages.getAllInspectionImagesForInspection(AppSession.getInstance().inspectionId, InspectionImages.ImageLocation.Exterior);
			
			Bitmap.Config conf = this.imageBitmap.getConfig();
			// getConfig can return null for some bitmap formats, and createBitmap needs a config,
			// so ARGB_8888 is used then.
			if (conf == null) conf = Bitmap.Config.ARGB_8888;
			
			Bitmap newBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), conf);
	        Canvas newCanvas = new Canvas(newBitmap);
	        Paint bitmapPaint = new Paint();
	        // The picture is drawn first so the dots land on top of it.
	        newCanvas.drawBitmap(imageBitmap, 0, 0, bitmapPaint);

			Paint markerPaint = new Paint();
	        markerPaint.setARGB(255, 255, 0, 0);
	        
	        for (InspectionImages img : inspectionImages) {
	        	// Marker coordinates are map pixels, and these match picture pixels because
	        	// imageBad rules out a size mismatch.
	        	newCanvas.drawCircle(img.getImageCoordX(), img.getImageCoordY(), markerRadius, markerPaint);
	        }
	        
			imageView.setImageBitmap(newBitmap);
		} catch (Exception e) {
			ErrorNotifier.showError(e);
		}		
	}
	
	/**
	 * Ignores taps in read-only sessions and on missing or mismatched images. PhotoViewAttacher
	 * reports x and y as fractions of the photo from 0 to 1, so they are scaled to map pixels.
	 * Example: a 1000x500 map with x=0.25 and y=0.5 gives tapX 250 and tapY 250.
	 */
	private void onImageTapped(View view, float x, float y) {
		if (AppSession.getInstance().readOnly) return;
		
		if (imageBad || imageMissing) return;
		
		try {				
			tapX = (int) (mapBitmap.getWidth() * x);
			tapY = (int) (mapBitmap.getHeight() * y);
			// The map pixel's colour is what links the tapped area to colours and items.
			int pixel = mapBitmap.getPixel(tapX, tapY);			
			int red = Color.red(pixel);
			int blue = Color.blue(pixel);
			int green = Color.green(pixel);

			// An existing marker under the finger takes priority over looking up the area colour.
			InspectionImages image = findImageNear(tapX, tapY);
			if (image != null) {
				if (coloursMode) {
					Integer colourId = Colours.getColourIdFor(red, green, blue);
					if (colourId == null) {
						Toast.makeText(AutoCheck.getAppContext(), "No comments are configured for this area.", Toast.LENGTH_SHORT).show();
						return;
					}			

					// Keeping the marker's GUID makes a saved comment edit update this marker
					// instead of adding one.
					this.selectedImageGuid = image.getInspectionImageGUID();
					openCommentsEditor(colourId, image);					
				}
				else {
					Integer componentId = null;
					Integer parentComponentId = null;
					Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
					InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
					// Resolves the marker's component, and its parent if one is recorded, for the
					// dialog title. There is no break, so the last matching pair wins.
					for (InspectionResult result : inspectionResultXml.results) {
						if (Integer.parseInt(result.ResultId) == image.getInspectionResultId()) {
							for (ResultComponent resultComponent : result.ResultComponentList) {
								if (Integer.parseInt(resultComponent.ResultComponentId) == image.getInspectionResultComponentId()) {
									componentId = Integer.parseInt(resultComponent.ComponentId);
									 if (resultComponent.ParentComponentId != null && resultComponent.ParentComponentId.length() > 0)
										 parentComponentId = Integer.parseInt(resultComponent.ParentComponentId);
								}
							}
						}
					}
					Components selectedComponent = Components.getComponents(componentId);
					// The parent's id and name are copied onto the component so the title reads
					// "Parent - Component".
					if (parentComponentId != null)
					{
						Components parentComponent = Components.getComponents(parentComponentId);
						selectedComponent.ParentComponentID = parentComponentId;
						selectedComponent.ParentComponentName = parentComponent.getReportName();
					}
	
					// In the callback, BUTTON_POSITIVE deletes the marker and BUTTON_NEUTRAL opens
					// it for editing; any other button only closes the dialog.
					AlertDialogs.showThreeButtons(StringUtils.isEmpty(selectedComponent.getParentComponentName()) ? selectedComponent.getReportName() : String.format("%s - %s", selectedComponent.getParentComponentName(), selectedComponent.getReportName()),
													getText(R.string.damage_spot_edit),
													getText(R.string.damage_spot_delete),
													getText(R.string.damage_spot_cancel),
										rootView.getContext(), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	dialog.dismiss();
					    	try {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	image.delete();
					        	// The redraw reloads the marker list, so later taps no longer find
					        	// the deleted marker.
					        	drawMarkers();
					            break;
					        case DialogInterface.BUTTON_NEUTRAL:
								editDamageImage(image);
					            break;
					        }
					    	}
					    	catch(AppException e)
					    	{
								ErrorNotifier.showError(e);
					    	}
					    }
					});
				}
			}
			else {
				if (coloursMode) {
					Integer colourId = Colours.getColourIdFor(red, green, blue);
					if (colourId == null) {
						Toast.makeText(AutoCheck.getAppContext(), "No comments are configured for this area.", Toast.LENGTH_SHORT).show();
						return;
					}			
					// No marker was hit, so a saved comment creates a new marker at tapX, tapY.
					this.selectedImageGuid = null;
					openCommentsEditor(colourId, null);
				}
				else {
					// Items configured for this map colour: none shows a message, one goes
					// straight to component choice, and several open an item picker first.
					List<Items> items = Items.getItemsForColourByRGB(red, green, blue);
					if (items.size() == 0) {
						Toast.makeText(AutoCheck.getAppContext(), "No items are configured for this area.", Toast.LENGTH_SHORT).show();
						return;
					}
					if (items.size() > 1){
						chooseItem(items);
					}else{
						chooseComponentForItem(items.get(0).getItemID());
					}
				}
			}
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
	}

	/**
	 * In itemMode, item detail opens with no component. Otherwise a single component is opened
	 * directly, and more than one opens a picker. A null list does nothing.
	 */
	private void chooseComponentForItem(final int itemId) {
		try {
			final List<Components> componentList = Components.getComponentsForItem(itemId);
			
			if(itemMode){
				openItemDetail(itemId, null, null);
				return;
			}

			if (componentList != null) {
				if (componentList.size() == 1) {
					Components component = componentList.get(0);
					openItemDetail(itemId, component.getComponentID(),component.ParentComponentID);
				}
				else {
					List<String> names = new ArrayList();
					for (Components component : componentList) {
						// The label shows the parent name first when the component has one.
						String componentName = !StringUtils.isEmpty(component.getParentComponentName()) ? String.format("%s - %s", component.getParentComponentName(), component.getReportName()) : component.getReportName();
						names.add(componentName);
					}
					
					// Labels are built in componentList order, so the clicked index maps straight
					// back to the component.
					CharSequence [] list = names.toArray(new CharSequence[names.size()]);
					DialogUtils.showItemDialog(this.getText(R.string.vehicle_image_component_picker), this.rootView.getContext(), list,
			
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								try {
									
									Components component = componentList.get(item);
									int componentId = component.getComponentID();
									openItemDetail(itemId, componentId, component.ParentComponentID);
								} catch (Exception e) {
									ErrorNotifier.showError(e);
									Toast.makeText(AutoCheck.getAppContext(), "An error occured: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
								}
					        }
					    });
						
				}
			}
		} catch (Exception e) {
			ErrorNotifier.showError(e);
			Toast.makeText(AutoCheck.getAppContext(), "An error occured: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Lists items by report name in list order, so the clicked index selects the matching item,
	 * which then goes through component choice.
	 */
	private void chooseItem(final List<Items> items) {
		try {
			List<String> names = new ArrayList();
			for (Items item : items) {
				names.add(item.getReportName());
			}
			
			CharSequence [] list = names.toArray(new CharSequence[names.size()]);
			DialogUtils.showItemDialog(this.getText(R.string.vehicle_image_item_picker), this.rootView.getContext(), list,
	
				new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int item) {
						try {
							int itemId = items.get(item).getItemID();
							chooseComponentForItem(itemId);
						} catch (Exception e) {
							ErrorNotifier.showError(e);
							Toast.makeText(AutoCheck.getAppContext(), "An error occured: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						}
			        }
			    });
		} catch (Exception e) {
			ErrorNotifier.showError(e);
			Toast.makeText(AutoCheck.getAppContext(), "An error occured: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	// Nearest marker within the marker radius of the given point, or null
	private InspectionImages findImageNear(int x, int y) throws AppException {
        // Distance of the best hit so far; it is only compared once a result has been found.
        double distance = 0;
		InspectionImages result = null;
        for (InspectionImages img : inspectionImages) {
            int dx = x - img.getImageCoordX();
            int dy = y - img.getImageCoordY();
            double td = Math.sqrt(dx*dx+dy*dy);
            if (td < 0) td *= -1;
            // Allows half a pixel beyond the radius. Example: for a marker at (100,100), a tap at
            // (108,109) is about 12.04 away and hits, while a tap at (109,109) is about 12.73 away
            // and misses.
            if (td <= markerRadius + 0.5) {
            	// The closest marker wins; on a tie the earlier one in the list is kept.
            	if (result == null || distance > td) {
            		result = img;
            		distance = td;
            	}
            }
        }
        return result;
	}
	
	/**
	 * Android recreates fragments through a public no-argument constructor.
	 */
	public VehicleImageFragment() {
		super();
	}

	/**
	 * Reset only calls notifyAccepted; no image or marker state is cleared here.
	 */
	@Override
	public void reset() {
		this.notifyAccepted();
	}

	/**
	 * Results from item detail (8997) and the comments editor (8947) are applied using the tap and
	 * selection state saved before launch. Every path that does not return early ends with a
	 * redraw.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 8997) 
		{
			try
			{
				// A missing result or close mode returns before the redraw.
				if (data == null || !data.hasExtra("CloseMode")) return;
			
				String closeMode = data.getStringExtra("CloseMode");
				if (closeMode != null && closeMode.equals("Save"))
				{
					int inspectionResultComponentId = data.getIntExtra("InspectionResultComponentId", -1);
					int inspectionResultId = data.getIntExtra("InspectionResultId", -1);
					int itemId = data.getIntExtra("ItemId", -1);
				
					// Each id defaults to -1 when its extra is absent, so all three must be
					// present. A new marker is made only for a fresh spot; an edited existing
					// marker already exists.
					if (inspectionResultComponentId > -1 && inspectionResultId > -1 && itemId > -1 && this.selectedImageGuid == null) {
			             InspectionImages image = InspectionImages.createNewInspectionImage(AppSession.getInstance().inspectionId, imageId, imageArea, tapX, tapY);
			             image.setInspectionResultComponentId(inspectionResultComponentId);
			             image.setInspectionResultId(inspectionResultId);
			             image.setItemID(itemId);
			             image.Save();
					}
				}
				else return;
			}catch(AppException ex){
				ErrorNotifier.showError(ex);
			}			
		}
		else if (requestCode == 8947) {
			// Cancelled comment edits change nothing.
			if(resultCode == Activity.RESULT_OK) {
				try {
					String closeMode = data.getStringExtra("CloseMode");
					if(!StringUtils.isEmpty(closeMode)) {
						if(closeMode.equalsIgnoreCase("Save")) {
							String commentIds = data.getStringExtra("Comments");
							InspectionImages image = null;
							// With no selected marker, the comments become a new marker at the
							// last tap; otherwise the stored marker's comment ids are replaced.
							if (this.selectedImageGuid == null)
							{
								image = InspectionImages.createNewInspectionImage(AppSession.getInstance().inspectionId, imageId, imageArea, tapX, tapY);
							}
							else
							{
								image = InspectionImages.getInspectionImages(this.selectedImageGuid);
							}
							image.setCommentIds(commentIds);
							image.Save();
						}
						else if (closeMode.equalsIgnoreCase("Delete")) {
							// Delete only affects an existing marker; a new spot was never saved,
							// so nothing is removed.
							if (this.selectedImageGuid != null)
							{
								InspectionImages image = InspectionImages.getInspectionImages(this.selectedImageGuid);
								image.delete();
							}
						}
					}
				} catch (Exception e) {
					ErrorNotifier.showError(e);
				}
			}
		}
		
		// The redraw picks up any marker created, changed or deleted above.
		drawMarkers();
	}

	/**
	 * Loads the picture and map before anything is shown, and reports a missing or mismatched
	 * image with a dialog.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.tab_vehicle_image_fragment, container, false);
		this.imageView = (ImageView) this.rootView.findViewById(R.id.tab_vehicle_image_touchimage);
		
		loadImageAndMap();
		int messageId = 0;
		if (imageMissing) {
			messageId = R.string.vehicle_image_form_missing_Image;
			AlertDialogs.showOkDialog(getString(messageId), rootView.getContext(), null);
		} else if (imageBad) {
			messageId = R.string.vehicle_image_form_bad_Image;
			AlertDialogs.showOkDialog(getString(messageId), rootView.getContext(), null);
		}
		// Markers and the zoom and tap handler are set up only for a usable image, so taps are
		// never wired to an invalid map.
		if (!imageBad && !imageMissing) {
			drawMarkers();
		
			photoViewAttacher = new PhotoViewAttacher(imageView); 
			photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					onImageTapped(view, x, y);
				}
			});
		}
		
		return rootView;
	}

}
