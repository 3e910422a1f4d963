/*
 * Supplies a row picture for one image id from the referential Images store. An exterior request
 * tries the exterior bitmap first and falls back to the interior one; an interior request does the
 * reverse. When neither bitmap exists, or the id is zero or negative, the view shows a blank
 * drawable instead.
 */
package app.list;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Images;

public class ExteriorFirstImage extends ListItemImage {

	int imageId = 0;
	public ExteriorFirstImage(int imageId) {
		this.imageId = imageId;
		
	}
	
	/**
	 * Example: id 5 with no exterior bitmap returns the interior bitmap for 5, or null if that is
	 * missing too.
	 */
	private Bitmap findExteriorThenInterior(int imageId) {
		if( imageId > 0 ) {
			Bitmap image = Images.getExteriorImageForId(imageId);
			if( image == null)  
				image = Images.getInteriorImageForId(imageId);

			return image;
		}
		return null;
	}
	
	private Bitmap findInteriorThenExterior(int imageId) {
		if( imageId > 0 ) {
			Bitmap image = Images.getInteriorImageForId(imageId);
			if( image == null)  
				image = Images.getExteriorImageForId(imageId);

			return image;
		}
		return null;
	}
	
	@Override
	public void applyExteriorImage(ImageView view) {
		if (view != null) {
			Bitmap image = findExteriorThenInterior(imageId);
			if (image != null) {
				view.setImageBitmap(image);
			} else {
				view.setImageResource(R.drawable.ic_dashlist_blank);
			}
		}
	}
	
	@Override
	public void applyInteriorImage(ImageView view) {
		if (view != null) {
			Bitmap image = findInteriorThenExterior(imageId);
			if (image != null) {
				view.setImageBitmap(image);
			} else {
				view.setImageResource(R.drawable.ic_dashlist_blank);
			}
		}
	}

}
