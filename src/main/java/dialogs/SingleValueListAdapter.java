/*
 * An ArrayAdapter of strings that reports stable ids taken from a string-to-index map built once
 * from the constructor list. Each row is inflated fresh with the item text in black.
 */
package dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import java.util.HashMap;
import java.util.List;

public class SingleValueListAdapter extends ArrayAdapter<String> {
    final int defaultId;
    HashMap<String, Integer> indexByItem;
    private LayoutInflater inflater;

    public SingleValueListAdapter(Context context, int resource, List<String> objects)
    {
        super(context, resource, objects);
        defaultId = -1;
        indexByItem = new HashMap<>();
        inflater = LayoutInflater.from(context);
        // A later duplicate overwrites the earlier index. For ["a","b","a"], "a" maps to 2, so
        // positions 0 and 2 both report id 2.
        for(int i = 0; i < objects.size(); i++)
        {
            indexByItem.put(objects.get(i), i);
        }

    }

    @Override
    public long getItemId(int position)
    {
        // The bound is the list size, which counts repeated strings too.
        if(position < 0 || position >= getCount())
        {
            // Out-of-range positions report -1.
            return -1L;
        } else
        {
            String item = getItem(position);
            return indexByItem.get(item);
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call, and convertView is not reused.
        View v = inflater.inflate(R.layout.single_value_list_item, null);
        TextView textView = v.findViewById(R.id.single_value_list_item_text1);
        textView.setText(getItem(pos));
        textView.setTextColor(Color.BLACK);
        return v;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }
}
