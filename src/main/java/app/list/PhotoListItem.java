/*
 * Shows a photo with delete, crop, draw and details buttons, and turns each click into a
 * PhotoActionEvent sent to every registered listener. readOnly disables crop, draw and details but
 * leaves delete enabled; both constructors force readOnly on when there is no image.
 */
package app.list;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelsabex.autocheck.R;

import java.util.ArrayList;
import java.util.EventObject;

import session.AppSession;

public class PhotoListItem implements ListItem {
    public boolean highlighted = false;
    public Bitmap image;
    private boolean readOnly = false;
	private String title;
	public interface PhotoActionListener {
		void onAction(PhotoActionEvent event);	
	}
	/**
	 * Listeners are called in the order they were added; nothing here removes them.
	 */
	ArrayList<PhotoActionListener> listeners = new ArrayList<PhotoActionListener>();
	/**
	 * Inner class, so it needs an enclosing PhotoListItem; the constructor casts source to
	 * PhotoListItem, so any other source type throws ClassCastException.
	 */
	public class PhotoActionEvent extends EventObject {
		public PhotoListItem source;
		public String action;
		public PhotoActionEvent(Object source, String action) {
			super(source);
			this.source = (PhotoListItem) source;
			this.action = action;
		}
	}	    
    
    public PhotoListItem(Bitmap image, String t) {
    	this.image = image;
    	this.title = t;
    	// With no image the item is read-only; otherwise it starts editable.
    	this.readOnly = image == null;
    }
    
    public PhotoListItem(Bitmap image, String t, boolean readOnly) {
    	this.image = image;
    	// A null image overrides the readOnly argument: (null, t, false) still gives readOnly
    	// true.
    	this.readOnly = image == null ? true : readOnly;
    	this.title = t;
    }
    
    private void notifyListeners(String s) {
    	for(PhotoActionListener listener : listeners) {
    		listener.onAction(new PhotoActionEvent(this, s));
    	}
    }
    
	@Override
	public String getKey() {
		// The title doubles as the key, so two photos with the same title share a key.
		return title;
	}

	@Override
	public int getViewType() {
		return ListItemType.PHOTO_ITEM.ordinal();
	}
	
	
	@Override
	public View getView2(LayoutInflater inflater, View view) {
		if (view == null)
			view = inflater.inflate(R.layout.photo_list_item, null);
		ImageView photoView =  (ImageView) view.findViewById(R.id.photo_list_item_image_view);
		if (image != null) {
			photoView.setImageBitmap(image);
		} else {
			// A missing image shows a placeholder drawable instead of leaving the previous bitmap
			// of a reused view.
			photoView.setImageResource(R.drawable.missingimage);
		}
		
		Button deleteButton = (Button)view.findViewById(R.id.photo_list_item_delete_button);
		Button cropButton = (Button)view.findViewById(R.id.photo_list_item_crop_button);
		Button drawButton = (Button)view.findViewById(R.id.photo_list_item_draw_button);
		Button detailsButton = (Button)view.findViewById(R.id.photo_list_item_details_button);
		// Click handlers are set again on each call, replacing those from an earlier binding of a
		// reused view, so clicks report to this item.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				notifyListeners("Delete");
			}
		});
		cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				notifyListeners("Crop");
			}
		});
		drawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				notifyListeners("Draw");
			}
		});
		detailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				notifyListeners("Details");
			}
		});
		// Delete is not included here, so it stays enabled even when readOnly.
		cropButton.setEnabled(!readOnly);
		drawButton.setEnabled(!readOnly);
		detailsButton.setEnabled(!readOnly);
		view.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return view;
	}

	public void addListener(PhotoActionListener listener) {
		listeners.add(listener);
	}

}
