/*
 * Adapter that hands each call to the item at the given position. The item supplies the view type,
 * BaseItem builds the holder for that type, and the item binds it. The list is held by reference,
 * so changes to it become visible only after the usual RecyclerView notify calls.
 */
package app.ui.list;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Guards the cache field in clearCache.
     */
    private final Object lock = new Object();

    private List<Item> items;
    private List<Item> cache;

    public ItemAdapter(List<Item> items)
    {
        this.cache = null;
        this.items = items;
    }

    public int getItemCount()
    {
        return this.items.size();
    }

    /**
     * This ordinal comes back as viewType in onCreateViewHolder, where createViewHolderForType
     * maps it to a holder class.
     */
    public int getItemViewType(int position)
    {
        return this.items.get(position).getViewType();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        this.items.get(position).bind(viewHolder);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return BaseItem.createViewHolderForType(parent, viewType);
    }

    public void clearCache()
    {
        synchronized (this.lock)
        {
            this.cache = null;
        }
    }

    public Item getItem(int index)
    {
        return this.items.get(index);
    }

}
