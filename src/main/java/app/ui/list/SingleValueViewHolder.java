/*
 * Holds the single value text view of a one-value row, looked up by id once when the holder is
 * built.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class SingleValueViewHolder extends RecyclerView.ViewHolder {
    public TextView valueText;

    public SingleValueViewHolder(View itemView) {
        super(itemView);

        valueText = (TextView)itemView.findViewById(R.id.single_value_recycler_item_text1);
    }
}
