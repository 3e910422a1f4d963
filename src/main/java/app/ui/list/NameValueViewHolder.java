/*
 * Keeps the main and secondary TextViews of name_value_recycler_item, found once at creation.
 * NameValueItem.bind and setSecondaryText use them.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class NameValueViewHolder extends RecyclerView.ViewHolder
{

    public TextView text;
    public TextView secondaryText;

    public NameValueViewHolder(View view)
    {
        super(view);

        this.text = view.findViewById(R.id.name_value_recycler_item_text1);
        this.secondaryText = view.findViewById(R.id.name_value_recycler_item_text2);
    }

}
