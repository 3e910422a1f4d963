/*
 * Row of radio-style segments built from a list of labels, with one selected index kept by the
 * item. Each bind clears the SegmentedGroup and inflates one button per label, giving button i the
 * id i + 1000 and checking it when i equals selectedIndex. A click maps the id back to an index,
 * updates selectedIndex, rebuilds the buttons through the held view holder and reports any change
 * to the listener through onItemButtonClicked.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.pelsabex.autocheck.ui.segmented.DeselectableRadioButton;

import app.list.ListItemType;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SegmentedButtonV2ListItem extends BaseItem {

    private boolean allowDeselect;
    private List<String> items;
    private List<RadioButton> buttons;
    /**
     * Index of the checked segment, or -1 for none; it is the only selection state, since the
     * buttons are rebuilt from it.
     */
    private int selectedIndex;

    public SegmentedButtonV2ListItem(List<String> items, int selectedIndex, String id, Item.Listener listener) {
        this(items, selectedIndex, false, id, null, listener);
    }

    public SegmentedButtonV2ListItem(List<String> items, int selectedIndex, boolean allowDeselect, String id, Integer backgroundColor, Item.Listener listener) {
        super(id, backgroundColor, listener);

        this.allowDeselect = allowDeselect;

        if (items == null) {
            this.items = new LinkedList<>();
            this.selectedIndex = -1;
        }
        else {
            this.items = items;
            // An index at or past the list size becomes -1; with two labels, 2 gives -1 while 1 is
            // kept.
            if (selectedIndex < items.size()) this.selectedIndex = selectedIndex;
            else this.selectedIndex = -1;
        }

        buttons = new ArrayList<RadioButton>();
    }

    private void addButton(LayoutInflater inflater, SegmentedGroup rgroup, String desc, int id, boolean isChecked) {
        DeselectableRadioButton button = (DeselectableRadioButton)inflater.inflate(R.layout.deselect_radio_button_item, null);

        button.setText((StringUtils.isEmpty(desc)) ? "unknown" : desc);
        button.setId(id);
        button.setChecked(isChecked);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    RadioButton buttonClicked = (RadioButton) v;
                    // Ids start at 1000, so a click on the button with id 1002 selects index 2.
                    onButtonSelected(buttonClicked.getId() - 1000);
                } catch (Exception ex) {
                    // classcastexception
                }
            }
        });

        rgroup.addView(button);
        buttons.add(button);
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.segmentedbuttonv2_list_item, viewGroup, false);
        SegmentedButtonV2ViewHolder svh = new SegmentedButtonV2ViewHolder(itemView);
        return svh;
    }

    private void onButtonSelected(int index) {
        boolean change = false;

        // Without allowDeselect only a click on a different segment counts, and a click on the
        // checked one is ignored. With it every click counts: with selectedIndex 1, clicking index
        // 1 gives -1 and clicking index 3 gives 3.
        if ((index >= 0 && selectedIndex != index) || allowDeselect) {
            change = true;
            selectedIndex = (selectedIndex >= 0) ? (selectedIndex == index) ? -1 : index : index;
        }

        // Rebuilds the buttons even when nothing changed, so the checked states always follow
        // selectedIndex rather than what the click left on screen; a null holder skips the redraw.
        bindButtons((SegmentedButtonV2ViewHolder)holder);

        if (change) {
            notifySelection();
        }
    }

    private void bindButtons(SegmentedButtonV2ViewHolder sbViewHolder) {
        if (sbViewHolder == null) return;

        try {
            sbViewHolder.segmentedGroup.removeAllViews();

            buttons = new ArrayList<>();

            int buttonId = 0;

            for (String viewTitle : items) {
                addButton(LayoutInflater.from(sbViewHolder.itemView.getContext()), sbViewHolder.segmentedGroup, (StringUtils.isEmpty(viewTitle)) ? "" : viewTitle, buttonId + 1000, (selectedIndex == buttonId));
                buttonId++;
            }
            sbViewHolder.segmentedGroup.updateBackground();
        }
        catch (Exception ex) {
            // A failure while building is passed to ErrorNotifier instead of propagating, leaving
            // the group with the buttons added so far.
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder) {
        super.bind(holder);

        SegmentedButtonV2ViewHolder svh = (SegmentedButtonV2ViewHolder)holder;

        if (svh != null) {
            bindButtons(svh);
        }
    }

    private void notifySelection() {
        if (listener != null) {
            listener.onItemButtonClicked(selectedIndex, this);
        }

    }

    @Override
    public int getViewType() { return ListItemType.SEGMENTEDBUTTONV2_ITEM.ordinal(); }
}
