/*
 * Builds the list row for an appointment and picks one of four layouts by how many of the optional
 * texts (location, detail, note) are non-empty. getView2 fills the title, subtitle and time,
 * places each set optional text into the next free extra text view, shows or hides the right icon,
 * tints the background when highlighted, and lets imageBinder fill the left status image.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import java.util.UUID;

public class AppointmentListItem implements ListItem {
	public String title;
	public String subtitle;
	public String location;
	public String detail;
	public String time;
	public String note;
	public boolean urgent = false;
	public UUID appointmentId;
	/**
	 * Boxed Boolean that is unboxed when the view is built, so it must not be null at that point.
	 */
	public Boolean highlighted = false;
	public Integer iconResource;
	/**
	 * Set only by the constructor; getKey calls toString on it, so a null id makes getKey throw.
	 */
	private UUID itemId;
	public ListItemImage imageBinder;

	
	public AppointmentListItem(String title, String subtitle, String location, String detail, String time, UUID itemId, Integer iconResource) {
		this.title = title;
		this.subtitle = subtitle;
		this.location = location;
		this.detail = detail;
		this.time = time;
		this.iconResource = iconResource;
		this.itemId = itemId;
	}
	
	
	@Override
	public String getKey() {
		return itemId.toString();
	}

	@Override
	public int getViewType() {
		// Returns the enum ordinal, so reordering ListItemType changes this value.
		return ListItemType.APPOINTMENT_ITEM.ordinal();
	}

	@Override
	public View getView2(LayoutInflater inflater, View view) {
		
		// one extra line for each optional text that is set
		int lines = 2;
		if (location != null && !location.isEmpty())
			lines++;
		if (detail != null && !detail.isEmpty())
			lines++;
		if (note != null && !note.isEmpty())
			lines++;

		int listItem;
		// lines is always 2 to 5, so default is only a fallback. Example: location and note set,
		// detail empty gives 4 and the four-line layout.
		switch (lines) {
		case 2:
		default:
			listItem = R.layout.appointment_list_item_two_line;
			break;
		case 3:
			listItem = R.layout.appointment_list_item_three_line;
			break;
		case 4:
			listItem = R.layout.appointment_list_item_four_line;
			break;
		case 5:
			listItem = R.layout.appointment_list_item;
			break;
		}


		View v;
		// The view argument is ignored; a fresh layout is inflated on every call.
		v = inflater.inflate(listItem , null);
		TextView tv1;
		TextView tv2;
		TextView tv3 = null;
		TextView tv4 = null;
		TextView tv5 = null;
		TextView tv6;
		ImageView right = null;
		ImageView leftImageView = null;

		tv1 = (TextView) v.findViewById(R.id.appointment_list_item_textView1);
		tv2 = (TextView) v.findViewById(R.id.appointment_list_item_textView2);
		tv6 = (TextView) v.findViewById(R.id.appointment_list_item_textView6);
		leftImageView =  (ImageView) v.findViewById(R.id.appointment_list_item_imageViewStatus);

		right = (ImageView) v.findViewById(R.id.appointment_list_item_right_image);
		if (right != null) {
			if (iconResource == null) {
				right.setVisibility(View.GONE);
			} else {
				right.setImageResource(iconResource);
				right.setVisibility(View.VISIBLE);
			}
		}
		// Extra text views are looked up only in layouts that have them; in smaller layouts they
		// stay null.
		if (listItem == R.layout.appointment_list_item_three_line || listItem == R.layout.appointment_list_item_four_line || listItem == R.layout.appointment_list_item) {
			tv3 = (TextView) v.findViewById(R.id.appointment_list_item_textView3);
		}
		if (listItem == R.layout.appointment_list_item_four_line || listItem == R.layout.appointment_list_item) {
			tv4 = (TextView) v.findViewById(R.id.appointment_list_item_textView4);
		}

		if (listItem == R.layout.appointment_list_item) {
			tv5 = (TextView) v.findViewById(R.id.appointment_list_item_textView5);
		}

		tv1.setText(title);
		tv2.setText(subtitle);
		tv6.setText(time);

		// The optional texts that are set fill text views 3 to 5 in order.
		TextView[] extraViews = { tv3, tv4, tv5 };
		int nextView = 0;
		// The number of non-empty texts here equals the count that chose the layout, so nextView
		// never reaches a null view. Example: location empty, detail and note set puts detail in
		// tv3 and note in tv4.
		for (String extraText : new String[] { location, detail, note }) {
			if (extraText != null && !extraText.isEmpty()) {
				extraViews[nextView++].setText(extraText);
			}
		}
		v.setBackgroundColor(Color.parseColor(highlighted ? "#F3C0C0" : "#FFFFFF"));

		// Without a binder the left image is reset to the blank drawable.
		if (imageBinder != null) {
			imageBinder.applyInteriorImage(leftImageView);
		} else {
			leftImageView.setImageResource(R.drawable.ic_dashlist_blank);
		}

		return v;
		
	}
}
