/*
 * A single line of text beside an optional image drawn by a ListItemImage. setImage sets the
 * source for the next bind. getView2 reuses a recycled row and sets the text; it asks the source
 * to paint its interior image, or clears the image view when no source is set, and then paints the
 * background from the highlighted flag.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class SingleValueLeftImageWrappingItem implements ListItem {
	public boolean highlighted = false;
	/**
	 * Null means no image.
	 */
	ListItemImage image = null;
	View itemView;
	public String text;
	private String key;
	
	public SingleValueLeftImageWrappingItem(String text, String key) {
		this.text = text;
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public View getView2(LayoutInflater inflater, View convertView) {
		// Set the view and the text displayed on the list item
		if (convertView == null) {

			itemView = inflater.inflate(R.layout.single_value_left_image_wrapping_list_item,
					null);
		} else {
			itemView = convertView;
		}
		TextView textview = (TextView) itemView
				.findViewById(R.id.single_value_left_image_wrapping_list_item_text1);
		textview.setText(text);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.single_value_left_image_wrapping_list_item_imageView);
		if (image != null) {
			// With ExteriorFirstImage this tries the interior bitmap, then the exterior one, then
			// a blank drawable.
			image.applyInteriorImage(imageView);
		} else {
			// Cleared so that a reused row drops a previous item's picture.
			imageView.setImageDrawable(null);
		}
		
		// Set background color based on being selected or not.
		textview.setTextColor(Color.BLACK);
		itemView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return itemView;
	}

	@Override
	public int getViewType() {
		return ListItemType.SINGLEVALUE_LEFT_IMAGE_WRAPPING_ITEM.ordinal();
	}

	public void setImage(ListItemImage image) {
		this.image = image;
	}
	
}
