/*
 * Feeds a ListView with rows of mixed kinds, letting each item choose its view type and build its
 * own view, and filters the rows by a text query. The filter copies the current items once into
 * allItems under a lock and matches later queries against that copy. It then replaces the
 * adapter's contents with the matches. invalidateCache drops the copy so the next filter pass
 * snapshots the items again.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListItem> implements
        Filterable {

    private LayoutInflater inflater;
    private List<ListItem> items;
    private final Object lock = new Object();
    /**
     * Unfiltered copy taken on the first filter pass. publishResults clears and refills the live
     * list, so later passes must read this copy rather than items.
     */
    private List<ListItem> allItems = null;
    private ListItemFilter filter;


    public ListItemAdapter(Context context, List<ListItem> items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
        this.filter = null;
        this.items = items;
    }

  public void invalidateCache() {
    synchronized (lock) {
      allItems = null;
    }
  }

  @Override
  public Filter getFilter() {
    if ( filter == null ) {
      filter = new ListItemFilter();
    }
    return filter;
  }


    /**
     * View types are enum ordinals, so each one stays below getViewTypeCount, which the ListView
     * needs to recycle views by type.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      // The ListView passes a recycled view only of the same view type, so each item receives its
      // own layout to reuse.
      return getItem(position).getView2(inflater, convertView);
    }

    @Override
    public int getViewTypeCount() {
        return ListItemType.values().length;
    }

    private class ListItemFilter extends Filter {
      @Override
      protected FilterResults performFiltering(CharSequence query) {
        List<ListItem> snapshot;
        synchronized (lock) {
          if ( allItems == null ) {
            allItems = new ArrayList<>(items);
          }
          snapshot = allItems;
        }
        // initialize the result set based on whether or not the search string has
        // any value in it.
        FilterResults results = new FilterResults();
        String search = query == null ? null : query.toString().toLowerCase();
        if (search != null && search.length() > 0) {
          // search string is valid, so populate the result set with
          // filtered items.
          ArrayList<ListItem> fmatch = new ArrayList<>();
          for (int i = 0; i < snapshot.size(); i++) {
            ListItem partial = snapshot.get(i);
            // Matching is a case-insensitive substring test on each item's toString. For example,
            // the query "Tyre" matches an item whose toString contains "front tyre".
            String text = partial.toString().toLowerCase();
            if (text.contains(search)) {
              fmatch.add(partial);
            }
          }
          results.count = fmatch.size();
          results.values = fmatch;
        } else {
          // search string is null or empty so just return everything in our
          // backing collection.
          results.count = snapshot.size();
          // A null or empty query hands back the snapshot list itself.
          results.values = snapshot;
        }
        return results;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence constraint,
                                    FilterResults results) {
        // wipe all items from the list.
        clear();
        if (results != null && results.values != null) {
          // add all necessary items to the list.
          addAll((ArrayList<ListItem>) results.values);
        }

      }
    }
}
