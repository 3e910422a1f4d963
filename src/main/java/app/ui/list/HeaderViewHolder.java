/*
 * Holds the single title text view of a header row, found by id once when the holder is created.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView titleText;

    public HeaderViewHolder(View itemView) {
        super(itemView);

        titleText = (TextView)itemView.findViewById(R.id.header_list_item_text1);
    }
}
