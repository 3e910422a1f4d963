/*
 * Binds a licence record's number, expiry and three yes/no flags to a list row with three icon
 * slots. getView2 reuses a recycled row when one is passed, fills the two text fields, shows or
 * hides a licence, card and picture icon, and then paints the background white or, when
 * highlighted is set, in the session's highlight colour. getKey and getViewType let the list
 * identify the record and choose the row layout.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class DrivingLicenceItem implements ListItem {

	public String licenceNumber;
	public String detail;
	public String expiry;
	public boolean hasPicture;
	public boolean hasCreditCard;
	public boolean hasLicence;

	private String key;
	public boolean highlighted = false;

	/**
	 * Constructor used to create DrivingLicence list item
	 */
	public DrivingLicenceItem(String licenceNumber, String detail, String expiry, boolean hasLicence,
			boolean hasCreditCard, boolean hasPicture, String key) {
		this.licenceNumber = licenceNumber;
		this.detail = detail;
		this.expiry = expiry;
		this.hasLicence = hasLicence;
		this.hasCreditCard = hasCreditCard;
		this.hasPicture = hasPicture;
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getViewType() {
		// The enum ordinal serves as the view-type number, so reordering the ListItemType
		// constants changes it.
		return ListItemType.DRIVING_LICENCE_WITH_IMAGE_ICON_ITEM.ordinal();
	}

	@Override
	public View getView2(LayoutInflater inflater, View convertView) {

		View view = null;
		// Set the view and the text displayed on the list item
		if (convertView == null) {
			// Only a null convertView inflates a fresh layout, with no parent; otherwise the
			// passed row is reused and every field below is set again.
			view = inflater.inflate(
					R.layout.driving_licence_with_image_icons, null);
		} else {
			view = convertView;
		}

		TextView licenceNumberTextView = (TextView) view
				.findViewById(R.id.driving_licence_with_image_icons_text1);
		TextView expiryTextView = (TextView) view
				.findViewById(R.id.driving_licence_with_image_icons_text3);

		ImageView imageView1 = (ImageView) view
				.findViewById(R.id.driving_licence_with_image_icons_imageView1);
		ImageView imageView2 = (ImageView) view
				.findViewById(R.id.driving_licence_with_image_icons_imageView2);
		ImageView imageView3 = (ImageView) view
				.findViewById(R.id.driving_licence_with_image_icons_imageView3);
		// The slots depend on hasPicture. When it is true, the licence goes to slot 1, the card to
		// slot 2 and the picture to slot 3. When it is false, the picture goes to slot 1, the
		// licence to slot 2 and the card to slot 3, so each role gets a different slot either way.
		ImageView picTakenImageView = hasPicture ? imageView3
				: imageView1;
		ImageView creditCardImageView = hasPicture ? imageView2
				: imageView3;
		ImageView driverLicenceImageView = hasPicture ? imageView1
				: imageView2;

		licenceNumberTextView.setText(licenceNumber);
		expiryTextView.setText(expiry);
		licenceNumberTextView.setTextColor(Color.BLACK);
		expiryTextView.setTextColor(Color.BLACK);

		// INVISIBLE keeps the slot's space so the other icons don't move; each flag sets
		// visibility both ways because a reused row may still show the previous record's icons.
		if (hasLicence) {
			driverLicenceImageView.setVisibility(View.VISIBLE);
			driverLicenceImageView.setImageResource(R.drawable.drivinglicence);
		} else {
			driverLicenceImageView.setVisibility(View.INVISIBLE);
		}

		if (hasCreditCard) {
			creditCardImageView.setVisibility(View.VISIBLE);
			creditCardImageView.setImageResource(R.drawable.creditcard);
		} else {
			creditCardImageView.setVisibility(View.INVISIBLE);
		}

		if (hasPicture) {
			picTakenImageView.setVisibility(View.VISIBLE);
			picTakenImageView.setImageResource(R.drawable.picturecard);
		} else {
			picTakenImageView.setVisibility(View.INVISIBLE);
		}

		// Set background color based on being selected or not.
		view.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return view;
	}
}
