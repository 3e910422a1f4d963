/*
 * Contract for a list row: a key, a view-type number and a bound view, plus a callback for button
 * actions.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {
	String getKey();
	int getViewType();
	View getView2(LayoutInflater inflater, View modalView);
	interface ItemActionListener {
		void onItemAction(int button, ListItem item);
	}
}
