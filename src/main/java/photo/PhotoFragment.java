package photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.photocontrol.ViewPhotoActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.forms.InspectionFormFragment;
import app.list.DualPhotoListItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.util.ErrorNotifier;
import session.AppSession;

/**
 * The inspection's Photo* tab: its photos two to a row, led by an "add" tile. The add tile takes a
 * new photo and a photo tile opens that photo, both in ViewPhotoActivity, whose menu also selects,
 * details, draws on, crops and deletes. Read-only sessions get no add tile and no clicks.
 */
public class PhotoFragment extends InspectionFormFragment {
    private static final int ACTION_VIEW_PHOTO = 8941;

    View rootView;
    final List<ListItem> items = new ArrayList<>();
    ListItemAdapter adapter;

    /**
     * Videos get the movie icon; a photo its thumbnail, else missingimage.
     */
    private Bitmap thumbnailOf(InspectionMedia media) {
        if (media == null) return null;
        if (media.isVideo()) return BitmapFactory.decodeResource(getResources(), R.drawable.movie);
        Bitmap bitmap = media.thumbnailBitmap();
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(getResources(), R.drawable.missingimage);
    }

    private void openPhoto(String key) {
        Intent intent = new Intent(getActivity(), ViewPhotoActivity.class);
        // The "add" tile opens the photo screen without a photo, which starts the camera.
        if (!key.equals("add")) {
            intent.putExtra("photoGuid", key);
        }
        startActivityForResult(intent, ACTION_VIEW_PHOTO);
    }

    private void refreshList() {
        try {
            boolean readOnly = AppSession.getInstance().readOnly;
            ListItem.ItemActionListener listener = readOnly ? null : new ListItem.ItemActionListener() {
                @Override
                public void onItemAction(int index, ListItem item) {
                    DualPhotoListItem row = (DualPhotoListItem) item;
                    String key = index == 1 ? row.getKey() : row.getValue();
                    if (key != null) {
                        openPhoto(key);
                    }
                }
            };
            items.clear();
            Iterator<InspectionMedia> it = InspectionMedia.getInspectionMediaForInspection(AppSession.getInstance().inspectionId).iterator();
            boolean isFirst = !readOnly;
            while (isFirst || it.hasNext()) {
                Bitmap leftThumbnail;
                String leftKey;
                if (isFirst) {
                    leftThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.nophotoadd);
                    leftKey = "add";
                    isFirst = false;
                } else {
                    InspectionMedia leftMedia = it.next();
                    leftThumbnail = thumbnailOf(leftMedia);
                    leftKey = leftMedia.getInspectionMediaGUID().toString();
                }
                InspectionMedia rightMedia = it.hasNext() ? it.next() : null;
                items.add(new DualPhotoListItem(leftThumbnail, thumbnailOf(rightMedia), leftKey,
                        rightMedia == null ? null : rightMedia.getInspectionMediaGUID().toString(), listener));
            }
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        ListView listView = rootView.findViewById(R.id.fragment_photo_listview);
        adapter = new ListItemAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        refreshList();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo screen saves (or deletes) the media itself, so the tab only reloads.
        if (requestCode == ACTION_VIEW_PHOTO) {
            refreshList();
        }
    }

    /**
     * Photos are optional, so leaving the tab marks it complete.
     */
    @Override
    public void reset() {
        notifyAccepted();
    }
}
