/*
 * Keeps the one TextView of dashboard_single_value_recycler_item for DashboardSingleValueItem. The
 * field is package-private, so only code in app.ui.list reads it.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class SingleValueViewHolder2 extends RecyclerView.ViewHolder
{

    TextView text;

    public SingleValueViewHolder2(View view)
    {
        super(view);
        text = (TextView) view.findViewById(R.id.single_value_recycler_item_text1);
    }

}
