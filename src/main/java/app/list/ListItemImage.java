/*
 * A source that paints an exterior or interior picture into a given ImageView.
 */
package app.list;

import android.widget.ImageView;

public abstract class ListItemImage {
	public abstract void applyExteriorImage(ImageView view);
	public abstract void applyInteriorImage(ImageView view);
}
