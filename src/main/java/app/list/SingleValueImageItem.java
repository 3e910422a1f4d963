/*
 * A single line of text beside an optional image resource. setImageResId and clearImage change the
 * image for the next bind. getView2 reuses a recycled row, sets the text, shows or clears the
 * image, and paints the background from the highlighted flag.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class SingleValueImageItem implements ListItem {
	public boolean highlighted = false;
	/**
	 * Boxed so that null can mean no image, apart from any resource id.
	 */
	Integer imageResId = null;
	/**
	 * The view this item last bound or inflated.
	 */
	View itemView;
	public String text;
	private String key;
	
	public SingleValueImageItem(String text, String key) {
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

			itemView = inflater.inflate(R.layout.single_value_image_list_item,
					null);
		} else {
			itemView = convertView;
		}
		TextView textview = (TextView) itemView
				.findViewById(R.id.single_value_image_list_item_text1);
		textview.setText(text);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.single_value_image_list_item_imageView);
		if (imageResId != null) {
			imageView.setImageResource(imageResId);
		} else {
			// Cleared because a reused row may still show another item's image.
			imageView.setImageDrawable(null);
		}
		
		// Set background color based on being selected or not.
		textview.setTextColor(Color.BLACK);
		itemView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return itemView;
	}

	@Override
	public int getViewType() {
		return ListItemType.SINGLEVALUE_IMAGE_ITEM.ordinal();
	}

	public void setImageResId(int roId) {
		imageResId = roId;
	}
	public void clearImage() {
		imageResId = null;
	}
	
}
