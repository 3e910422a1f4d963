/*
 * Holds the three TextViews of dual_line_list_item. They are looked up once when the holder is
 * created, so DualLineItem.bind can set them without searching the view tree again.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class DualLineViewHolder2 extends RecyclerView.ViewHolder
{

    public TextView firstText;
    public TextView secondText;
    public TextView thirdText;

    public DualLineViewHolder2(View view)
    {
        super(view);

        this.firstText = view.findViewById(R.id.dual_line_list_item_text1);
        this.secondText = view.findViewById(R.id.dual_line_list_item_text2);
        this.thirdText = view.findViewById(R.id.dual_line_list_item_text3);
    }

}
