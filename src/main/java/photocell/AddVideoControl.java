/*
 * Records, plays and holds a single inspection video as a form cell. getView2 builds the row and
 * sends taps to onCellTapped, which records at once when there is no video file, or else asks
 * whether to play it or record again. recordVideo picks a new GUID into pendingGuid and hands the
 * camera app a file URI for it. onActivityResult then saves an InspectionMedia record under that
 * GUID and only afterwards makes it the cell's value, so the two calls must run in that order.
 */
package photocell;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.VideoPlayer;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import app.dynamic.form.DynamicControl;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import dialogs.DialogUtils;
import session.AppSession;

/**
 * Form cell holding one video, the sibling of DynamicPhotoCell: its value is the media GUID.
 * Without a video a tap records one with the device's camera app into the GUID's .mp4 file;
 * with one, a tap offers to play it (VideoPlayer) or to record it again.
 */
public class AddVideoControl extends DynamicControl {

    /**
     * The committed value; null or empty means no video yet.
     */
    public String videoGuid;
    /**
     * GUID of the recording in progress, set by recordVideo and cleared once onActivityResult has
     * saved it, so a cancelled recording never replaces videoGuid.
     */
    private UUID pendingGuid;
    View rootView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView videoView;

    /**
     * Null when there is no GUID or it cannot be parsed as a UUID (the parse error is shown); the
     * file returned may not exist yet.
     */
    private File videoFile() {
        try {
            if (!StringUtils.isEmpty(videoGuid))
                return InspectionMedia.buildFileForVideo(UUID.fromString(videoGuid));
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        return null;
    }

    private void refreshView() {
        applyBackground(rootView);
        titleView.setText(StringUtils.isEmpty(labelText) ? "" : labelText);
        subtitleView.setText(StringUtils.isEmpty(checkCaption) ? "" : checkCaption);
        File file = videoFile();
        // A GUID whose file is missing still shows the camera icon.
        videoView.setImageResource(file != null && file.exists() ? R.drawable.movie : R.drawable.ic_action_camera);
    }

    public void recordVideo() {
        try {
            pendingGuid = DateUtils.createTimeUuid();
            File file = InspectionMedia.buildFileForVideo(pendingGuid);
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The camera app writes straight into the GUID's file through the app's FileProvider,
            // and the grant flags let it open that URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.pelsabex.autocheck.fileprovider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // MediaStore quality extra: 1 is high and 0 is low, chosen by the
            // RecordVideoInHighQuality setting, which is off by default.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, SystemSettingsStore.getBooleanSetting("RecordVideoInHighQuality", false) ? 1 : 0);
            getLauncher().startActivity(this, intent);
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    public void playVideo() {
        Intent intent = new Intent(getContext(), VideoPlayer.class);
        intent.putExtra("videoPath", videoFile().getAbsolutePath());
        getContext().startActivity(intent);
    }

    public void onCellTapped() {
        // Both the session's read-only flag and this cell's own flag block taps.
        if (AppSession.getInstance().readOnly || readOnly)
            return;

        File file = videoFile();
        if (file == null || !file.exists()) {
            recordVideo();
            return;
        }
        DialogUtils.showStringItemDialog(labelText, getContext(), new CharSequence[] {"Play", "Record again"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is "Play" and 1 is "Record again".
                        if (which == 0) playVideo();
                        else recordVideo();
                    }
                });
    }

    /**
     * Must run while pendingGuid is still set, since the record is keyed by it; a cell without
     * label text saves its caption as "VIDEO".
     */
    private void saveVideoRecord() throws Exception {
        InspectionMedia media = new InspectionMedia(true);
        media.setInspectionMediaGUID(pendingGuid);
        media.setCaption(StringUtils.isEmpty(labelText) ? "VIDEO" : labelText);
        media.setBytesIndexSentTo(0);
        media.setCreatedOn(new Date());
        media.setDisplayOnFirstPage(false);
        media.setExcludeFromReport(false);
        media.setFullFileName("");
        media.setInactive(false);
        media.setInspectionGUID(AppSession.getInstance().inspectionId);
        media.setInspectionResultId(null);
        media.setMediaType("VIDEO");
        media.setTag(tag);
        media.setOrdinal(order);
        media.setMD5(media.calculateMD5HashOfFile());
        media.Save();
    }

    @Override
    public void onValueSet(String value) {
        this.videoGuid = value;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_ADD_VIDEO_CONTROL.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView) {
        // Inflated anew on every call, ignoring convertView, so the view fields always point at
        // the latest row.
        rootView = inflater.inflate(R.layout.dynamic_cell_photo_item, null);
        titleView = rootView.findViewById(R.id.dynamic_cell_photo_item_text1);
        subtitleView = rootView.findViewById(R.id.dynamic_cell_photo_item_text2);
        videoView = rootView.findViewById(R.id.dynamic_cell_photo_item_imageview);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCellTapped();
            }
        });
        refreshView();
        return rootView;
    }

    @Override
    public String getValue() {
        return videoGuid;
    }

    @Override
    public boolean isDisplayOnly() {
        // Hidden cells count as display-only, as does any cell that already holds a video GUID.
        if (!isVisible())
            return true;
        return !StringUtils.isEmpty(videoGuid);
    }

    /**
     * A recording counts only when the camera app wrote the file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || pendingGuid == null || !InspectionMedia.buildFileForVideo(pendingGuid).exists())
            return;
        try {
            saveVideoRecord();
            // The value moves over only after Save succeeds; if it throws, videoGuid and
            // pendingGuid keep their old values.
            videoGuid = pendingGuid.toString();
            pendingGuid = null;
            refreshView();
            listener.onValueCommitted(this);
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }
}
