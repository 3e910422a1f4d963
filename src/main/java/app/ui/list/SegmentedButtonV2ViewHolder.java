/*
 * Holds the SegmentedGroup of a V2 segmented row; the item class fills it with buttons on every
 * bind, so the holder keeps only this one container.
 */
package app.ui.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;
import info.hoang8f.android.segmented.SegmentedGroup;

public class SegmentedButtonV2ViewHolder extends RecyclerView.ViewHolder {
    public SegmentedGroup segmentedGroup;

    public SegmentedButtonV2ViewHolder(View itemView) {
        super(itemView);

        segmentedGroup = (SegmentedGroup)itemView.findViewById(R.id.segmented_buttonv2_segmentedgroup);
    }
}
