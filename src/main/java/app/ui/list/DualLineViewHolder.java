/*
 * Caches the two text views of a dual-line row; the second field is read from the layout's text3
 * id, not text2.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class DualLineViewHolder extends RecyclerView.ViewHolder {
    TextView firstText;
    TextView secondText;

    public DualLineViewHolder (View itemView) {
        super(itemView);

        firstText = (TextView)itemView.findViewById(R.id.dual_line_recycler_item_text1);
        secondText = (TextView)itemView.findViewById(R.id.dual_line_recycler_item_text3);
    }
}
