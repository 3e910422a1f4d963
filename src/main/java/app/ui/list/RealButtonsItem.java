/*
 * Row of buttons built in code from a list of labels, rebuilt on every bind. Empty labels become
 * blank spacers that keep their slot. Each button is tagged with its position in the label list,
 * so the listener receives the label index, not a count of buttons. A button reports a press by
 * gaining focus rather than through a click listener. Only the first real button follows the
 * enabled flag, both at bind and through setEnabled.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import java.util.LinkedList;
import java.util.List;

import app.list.ListItemType;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class RealButtonsItem extends BaseItem
{
    /**
     * Null labels become an empty list, so bindButtons can always iterate; a non-null list is kept
     * by reference.
     */
    private List<String> buttonLabels;
    private boolean enabled = true;

    public RealButtonsItem(List<String> buttonLabels, String key, Integer backgroundColor, Listener listener)
    {
        super(key, backgroundColor, listener);

        this.buttonLabels = buttonLabels == null ? new LinkedList<String>() : buttonLabels;
    }

    public RealButtonsItem(List<String> buttonLabels, String key, Listener listener)
    {
        this(buttonLabels, key, null, listener);
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.real_buttons_list_item, parent, false);
        return new RealButtonsViewHolder(view);
    }

    private void bindButtons(final RealButtonsViewHolder holder, List<String> buttonLabels, boolean enabled)
    {
        try
        {
            // Removes the views of an earlier bind; otherwise a recycled holder would stack one
            // button row per bind.
            holder.layout.removeAllViews();

            // Each slot gets width 0 and weight 1, so all slots share the row width equally, at a
            // fixed height of 150 pixels. Example: three labels give each slot a third of the row.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 150, 1);

            LinearLayout linear = new LinearLayout(holder.itemView.getContext());
            linear.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            holder.layout.addView(linear);

            int count = 0;

            // Reset so a recycled holder does not keep a button created for another item.
            holder.firstButton = null;

            for (String label : buttonLabels)
            {
                if (StringUtils.isEmpty(label))
                {
                    TextView addedText = new TextView(holder.itemView.getContext());
                    addedText.setText("");
                    addedText.setLayoutParams(param);
                    linear.addView(addedText);
                }
                else
                {
                    Button b = new Button(holder.itemView.getContext());
                    b.setText(label);

                    // count also counts spacers, so a button is remembered only when label 0 is
                    // non-empty. Example: with labels ["", "OK"], firstButton stays null and
                    // setEnabled has no effect.
                    if (count == 0)
                    {
                        holder.firstButton = b;
                        holder.firstButton.setEnabled(enabled);
                    }

                    // Being focusable in touch mode lets a tap give the button focus, which the
                    // listener below treats as the press.
                    b.setFocusable(true);
                    b.setFocusableInTouchMode(true);

                    // gaining focus acts as a click; the focus is released right away
                    b.setOnFocusChangeListener(new View.OnFocusChangeListener()
                    {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus)
                        {
                            if (hasFocus)
                            {
                                RealButtonsItem.this.onButtonClicked(view.getTag());
                                // Clearing focus lets the next tap on the same button gain focus
                                // and fire again.
                                view.clearFocus();
                            }
                        }
                    });

                    // The tag is the label index, spacers included, and onButtonClicked reads it
                    // back.
                    b.setTag(count);
                    b.setLayoutParams(param);
                    linear.addView(b);
                }


                count++;
            }
        }
        catch (Exception e)
        {

            // Any exception while building is reported through ErrorNotifier instead of leaving
            // bind; the row may stay partly built.
            ErrorNotifier.showError(e);
        }
    }

    public int getViewType()
    {
        return ListItemType.REAL_BUTTONS_ITEM.ordinal();
    }

    public void bind(RecyclerView.ViewHolder h)
    {
        // The null check comes before super.bind here, while the other items check after it.
        RealButtonsViewHolder holder = (RealButtonsViewHolder) h;
        if (holder == null)
            return;

        super.bind(h);


        this.bindButtons(holder, this.buttonLabels, this.enabled);
    }

    protected void onButtonClicked(Object tag)
    {
        // Unboxes the Integer tag set in bindButtons.
        int buttonIndex = (int) tag;

        if (this.listener != null)
        {
            this.listener.onItemButtonClicked(buttonIndex, this);
        }

    }

    /**
     * Only the first button changes in place; the stored flag is used again at the next bind.
     */
    public void setEnabled(boolean enabled)
    {
        boolean isChanged = this.enabled != enabled;

        this.enabled = enabled;

        RealButtonsViewHolder holder = (RealButtonsViewHolder) this.holder;

        if (isChanged && holder != null && holder.firstButton != null)
        {
            holder.firstButton.setEnabled(enabled);
        }

    }

}
