/*
 * Holds the container that RealButtonsItem refills with buttons on each bind. It also keeps the
 * first button created, so the item can enable or disable that button later without a rebind.
 */
package app.ui.list;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class RealButtonsViewHolder extends RecyclerView.ViewHolder
{
    public LinearLayout layout;
    public Button firstButton;

    public RealButtonsViewHolder(View view)
    {
        super(view);

        this.layout = (LinearLayout) view.findViewById(R.id.real_buttons_list_item_layout);
    }
}
