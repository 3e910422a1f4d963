/*
 * Keeps the single TextView of header_list_item, found once when the holder is created, for
 * HeaderItem.bind.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class HeaderViewHolder2 extends RecyclerView.ViewHolder
{

    public TextView text;

    public HeaderViewHolder2(View view)
    {
        super(view);

        this.text = view.findViewById(R.id.header_list_item_text1);
    }

}
