/*
 * Contract the adapter works against: key, view type, binding to a holder, selection and a
 * text-field flag. Of the Listener events, BaseItem raises onItemClicked and RealButtonsItem
 * raises onItemButtonClicked with a button index.
 */
package app.ui.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface Item
{
    interface Listener
    {
        void onItemButtonClicked(int buttonIndex, Item item);
        void onItemSelected(Item item);
        void onItemClicked(Item item);
    }

    String getKey();

    void setSelected(boolean selected);

    void bind(RecyclerView.ViewHolder viewHolder);

    void unbind();

    View getView();

    void markAsTextField();

    boolean isTextField();

    int getViewType();

    String getLabel();
}
