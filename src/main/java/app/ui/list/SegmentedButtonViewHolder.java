/*
 * Holds the LinearLayout container of the older segmented button row, found once by id when the
 * holder is created.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class SegmentedButtonViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layout;

    public SegmentedButtonViewHolder(View itemView) {
        super(itemView);

        layout = (LinearLayout)itemView.findViewById(R.id.segmented_button_list_item_layout);
    }
}
