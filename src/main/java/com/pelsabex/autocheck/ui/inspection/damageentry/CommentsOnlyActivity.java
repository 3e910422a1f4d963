package com.pelsabex.autocheck.ui.inspection.damageentry;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Colours;
import com.pelsabex.autocheck.model.referential.Comments;
import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.photocontrol.ViewPhotoActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.base.PermissionIdleActivity;
import app.list.CheckBoxListItem;
import app.list.DualLineTitleValueItem2;
import app.list.DualPhotoListItem;
import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import session.AppSession;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

/**
 * Screen for choosing preset comments, free text and photos for one spot (a point at xPixel,
 * yPixel on an inspection image), filtered by colour. Photos taken here are held under a temporary
 * spot GUID and only linked to the real spot on OK.
 */
public class CommentsOnlyActivity extends PermissionIdleActivity {

    // region "Properties"

    private ListView listView;
    private Button okButton;
    private Button cancelButton;

    /**
     * Required: onCreate closes the screen when the "inspectionGuid" extra is missing or empty.
     */
    private UUID inspectionGuid;
    private Integer colourId;
    private String colourName = "";
    /**
     * Time-based GUID set on the photos taken in this screen. saveAndClose replaces it with
     * inspectionGuid.
     */
    private UUID photoInspectionGuid;

    private boolean allowFreeText = true;
    private boolean allowPhotos = true;

    /**
     * Null for a new spot, and also when the passed spot GUID does not resolve to a record.
     */
    private UUID spotGuid;
    /**
     * Temporary spot GUID that groups the photos taken in this screen. It is kept across
     * recreation through the saved state so those photos can still be found.
     */
    private UUID photoSpotGuid;

    private String freeTextComment = "";

    private int imageTypeId;
    private int xPixel;
    private int yPixel;
    private List<Comments> comments;
    /**
     * Holds Integer objects, so remove(Object) removes by value and not by index.
     */
    private ArrayList<Integer> selectedCommentIds;
    private ArrayList<UUID> photosToDelete; //previously saved photos that need to be deleted on save
    /**
     * True when no stored spot was found. Saving then creates a new InspectionImages record
     * instead of updating one.
     */
    private Boolean isNewSpot = false;
    private int imageId;
    private ArrayList<InspectionMedia> existingPhotos = new ArrayList<>();
    private ArrayList<InspectionMedia> spotPhotos = new ArrayList<>();
    /**
     * Existing photos plus photos taken here, minus those marked for deletion. This list decides
     * whether the spot counts as empty.
     */
    private ArrayList<InspectionMedia> newPhotos = new ArrayList<>();
    /**
     * Read once from the session when the activity is created. When true, nothing is edited or
     * saved.
     */
    Boolean globalReadOnly = AppSession.getInstance().readOnly;
    Boolean readOnly = false; //true while the spot can be edited

    private List<ListItem> listItems = new ArrayList<>();
    private ListItemAdapter adapter = null;

    // endregion

    // region "Helper Methods"

    private ArrayList<InspectionMedia> collectUnlinkedPhotos() {
        ArrayList<InspectionMedia> unlinkedPhotos = new ArrayList<>();
        for (InspectionMedia photo : existingPhotos) {
            try {
                if (!photosToDelete.contains(photo.getInspectionMediaGUID()))
                    unlinkedPhotos.add(photo);
            } catch (Exception e) {
            }
        }

        for (InspectionMedia photo : spotPhotos) {
            try {
                if (!photosToDelete.contains(photo.getInspectionMediaGUID()))
                    unlinkedPhotos.add(photo);
            } catch (Exception e) {
            }
        }
        return unlinkedPhotos;
    } //collectUnlinkedPhotos

    /**
     * Cancel path. Photos taken in this session are deactivated and their files deleted. Existing
     * photos and the pending photosToDelete are left untouched, so earlier deletion marks are
     * dropped.
     */
    private void discardPhotos() { // removes the photos taken in this session
        for (InspectionMedia photo : spotPhotos) {
            try {
                photo.deletePhoto();
                photo.setInactive(true);
                photo.Save();
            } catch (Exception e) {
            } //ignore
        }
        finish();
    } //discardPhotos

    private void saveAndClose() {
        // Leaving view mode saves nothing. This holds even if photos were added or removed through
        // the popup.
        if (globalReadOnly || !readOnly) {//if it is readonly then there are no changes and nothing to be saved
            finish();
            return;
        }
        try {
            // The spot counts as empty only when all three are true: no comment is selected, there
            // is no free text (or free text is disabled), and there are no photos (or photos are
            // disabled).
            if (selectedCommentIds.size() < 1 && (!allowFreeText || StringUtils.isEmpty(freeTextComment)) && (!allowPhotos || newPhotos.size() < 1)) {
                String message = allowPhotos ? getString(R.string.commentsonlly_no_comments_or_photos_will_delete) :
                        getString(R.string.commentsonly_no_comments_will_delete);
                AlertDialogs.showOkCancel(message, this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {//this is ok(or yes in the case above)
                            try {
                                // An empty existing spot is soft-deleted together with all its
                                // stored photos. A new spot has no stored record to remove.
                                if (!isNewSpot) {//mark all existing photos as deleted if this is an spot that already existed, discard all previously saves images
                                    for (InspectionMedia photo : existingPhotos) {
                                        photo.deletePhoto();
                                        photo.setInactive(true);
                                        photo.Save();
                                    }
                                    InspectionImages spot = InspectionImages.getInspectionImages(spotGuid);
                                    if (spot != null) {
                                        spot.setInActive(true);
                                        spot.Save();
                                    }
                                }

                                for (InspectionMedia photo : spotPhotos) {//delete all new photos taken (discard changes for new photos)
                                    photo.deletePhoto();
                                    photo.setInactive(true);
                                    photo.Save();
                                }
                            } catch (Exception ex) {
                                ErrorNotifier.showError(ex);
                            }
                            finish();
                        }//end if (yes)
                    }//end onClick
                });//end AlertDialogs.showOkCancel
            } else {//if there is something to save then lets save it
                InspectionImages spot;
                if (isNewSpot) {
                    // A new spot is only written here, once it has some content. Leaving without
                    // content never creates a record.
                    spot = InspectionImages.createNewInspectionImage(inspectionGuid, imageId, imageTypeId, xPixel, yPixel);
                } else {
                    spot = InspectionImages.getInspectionImages(spotGuid);
                }
                if (spot == null) {
                    finish();
                    return;
                }

                spot.setFreeTextComments(freeTextComment);
                // Stored as a comma list, for example [3, 7, 12] becomes "3,7,12". parseCommentIds
                // reads it back.
                spot.setCommentIds(joinCommentIds(selectedCommentIds));
                spot.Save();

                //before discarding photos lets discard the existingPhotos that need to be deleted
                for (InspectionMedia photo : existingPhotos) {
                    if (photosToDelete.contains(photo.getInspectionMediaGUID())) {
                        photo.deletePhoto();
                        photo.setInactive(true);
                        photo.Save();
                    }
                }

                for (InspectionMedia photo : spotPhotos) {//save new photos taken, now linked to this spot
                    // Moves the session photos from the temporary photoSpotGuid and
                    // photoInspectionGuid to the real spot and inspection.
                    photo.setInspectionImageGuid(spot.getInspectionImageGUID());
                    photo.setInspectionGUID(inspectionGuid);
                    photo.Save();
                }

                finish();
            }//end else "if (selectedCommentIds.size() < 1 && (!allowFreeText || StringUtils.isEmpty(freeTextComment)) && (!allowPhotos || newPhotos.size() < 1)) "

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    } //endsaveAndClose

    /**
     * Returns null if building the intent throws. A null spot opens the screen for a new spot at
     * xPixel, yPixel.
     */
    public static Intent newIntent(UUID inspectionGuid, int colourID, InspectionImages spot, int imageTypeId, int imageId,
                                   int xPixel, int yPixel, boolean allowFreetext, boolean allowPhotos, Context context) {
        try {
            Intent intent = new Intent(context, CommentsOnlyActivity.class);
            // If this is omitted, the activity finishes right away in onCreate.
            if (inspectionGuid != null)
            intent.putExtra("inspectionGuid", inspectionGuid.toString());
            intent.putExtra("ColourID", colourID);
            if (spot != null) {
                intent.putExtra("spotGuid", spot.getInspectionImageGUID().toString());
            }
            intent.putExtra("imageTypeId", imageTypeId);
            intent.putExtra("imageId", imageId);
            intent.putExtra("xPixel", xPixel);
            intent.putExtra("yPixel", yPixel);
            intent.putExtra("allowFreeText", allowFreetext);
            intent.putExtra("allowPhotos", allowPhotos);
            return intent;
        }catch (Exception e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }

    /**
     * Video media get a fixed movie icon. Null media, or media whose file is not on the device,
     * give a null bitmap.
     */
    private Bitmap thumbnailOf(InspectionMedia media) {
        if (media == null) return null;
        if  (media.isVideo()) return BitmapFactory.decodeResource(this.getResources(), R.drawable.movie);
        if (media.doesFileExistOnDevice()) return media.thumbnailBitmap();
        else return null;
    }

    private void openPhoto(UUID guid) {
        if (guid == null) return;
        // call the photo popup
        Intent intent = new Intent(AutoCheck.getAppContext(), ViewPhotoActivity.class);
        // The "doNotDelete" flag is only set when an existing photo is opened. Both openPhoto and
        // addPhoto use request code 8941, and onActivityResult handles both.
        intent.putExtra("doNotDelete", true);
        intent.putExtra("photoGuid", guid.toString());
        intent.putExtra("inspectionImageGuid", photoSpotGuid.toString());
        startActivityForResult(intent, 8941);

    }//end openPhoto

    /**
     * Reloads the photos from storage before every rebuild, so a change made in the photo popup
     * shows up without keeping local state.
     */
    private void refreshList(){
        try {
            loadPhotos();
            listItems.clear();
            // render comments
            String displayFreetext = StringUtils.isEmpty(freeTextComment) ? " " : freeTextComment;
            // render comments
            Iterator<InspectionMedia> itr = newPhotos.iterator();
            // In view mode only the selected comments are listed, photos fill both columns, and
            // rows have no click action.
            if (!isNewSpot && !readOnly) { // existing spot not being edited: show only what was selected
                listItems.add(new HeaderItem(getString(R.string.commentsonly_comments_header)));
                for (Comments comment : comments) {
                    if (!selectedCommentIds.contains(comment.getCommentID())) continue;

                    CheckBoxListItem commentItem = new CheckBoxListItem(comment.getComment(),
                            selectedCommentIds.contains(comment.getCommentID()),
                            comment.getCommentID().toString(),
                            true); // isclickEditable
                    commentItem.multiline = true;
                    listItems.add(commentItem); //editable click
                }
                // render free text
                if (this.allowFreeText) {
                    DualLineTitleValueItem2 freeTextItem = new DualLineTitleValueItem2("Other comments", displayFreetext, "freetext");
                    listItems.add(freeTextItem);
                }
                // render photos
                if (this.allowPhotos) {
                    listItems.add(new HeaderItem(getString(R.string.commentsonly_photos_header)));
                    // render photos
                    while (itr.hasNext()) {
                        InspectionMedia media1 = itr.next();
                        InspectionMedia media2 = itr.hasNext() ? itr.next() : null;

                        Bitmap t1 = thumbnailOf(media1);
                        Bitmap t2 = thumbnailOf(media2);
                        DualPhotoListItem photoItem = new DualPhotoListItem(t1,
                                t2,
                                media1.getInspectionMediaGUID().toString(),
                                media2 == null ? null : media2.getInspectionMediaGUID().toString(),
                                null);
                        listItems.add(photoItem);
                    }
                }
            } else {
                // Cancel is only shown while editing. onCreate hides it at first.
                cancelButton.setVisibility(View.VISIBLE);
                listItems.add(new HeaderItem(getString(R.string.commentsonly_comments_header)));
                // render comments
                for (Comments comment : comments) {
                    CheckBoxListItem commentItem = new CheckBoxListItem(comment.getComment(),
                            selectedCommentIds.contains(comment.getCommentID()),
                            comment.getCommentID().toString(),
                            false); // is... editable click
                    commentItem.multiline = true;
                    listItems.add(commentItem);
                }
                // render free text
                if (allowFreeText) {
                    DualLineTitleValueItem2 freeTextItem = new DualLineTitleValueItem2("Other comments", displayFreetext, "freetext");
                    listItems.add(freeTextItem);
                }
                // In edit mode the first cell is always the "add" tile, which shifts the photos by
                // one. 3 photos give rows (add, p1) and (p2, p3). With no photos, one row still
                // holds the add tile.
                boolean isFirst = true; // render photos
                if (allowPhotos) {
                    listItems.add(new HeaderItem(getString(R.string.commentsonly_photos_header)));
                    // render photos
                    while (isFirst || itr.hasNext()) {
                        Bitmap t1;
                        String m1 = null;
                        if (isFirst) {
                            t1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.nophotoadd);
                            // This key marks the add tile. The row's click listener checks it to
                            // choose between taking a new photo and opening an existing one.
                            m1 = "add";
                            isFirst = false; // show the add icon for the first item
                        } else {
                            InspectionMedia media1 = itr.next();
                            t1 = thumbnailOf(media1);
                            m1 = media1.getInspectionMediaGUID().toString();
                        }

                        InspectionMedia media2 = itr.hasNext() ? itr.next() : null;
                        Bitmap t2 = thumbnailOf(media2);
                        DualPhotoListItem photoItem = new DualPhotoListItem(t1, t2, m1, media2 == null ? null : media2.getInspectionMediaGUID().toString(),
                                new ListItem.ItemActionListener() {
                                    @Override
                                    public void onItemAction(int index, ListItem item) {
                                        // if one of the column items was clicked then the listener will get fired for an entire row
                                        // so we will check for that and call that item's click handling method
                                        if (item instanceof DualPhotoListItem) {
                                            DualPhotoListItem dualPhotoItem = ((DualPhotoListItem) item);
                                            if (dualPhotoItem != null) {
                                                String k = index == 1 ? dualPhotoItem.getKey() : dualPhotoItem.getValue();
                                                if (k != null) {
                                                    if (k == "add") {
                                                        addPhoto();
                                                    } else {
                                                        try {
                                                            openPhoto(UUID.fromString(k));
                                                        } catch (Exception e) {
                                                            ErrorNotifier.showError(e);
                                                        }
                                                    } //endif "if(k == "add")" else
                                                } //endif "if (k != null)"
                                            } //endif "if (dualPhotoItem != null)"
                                        } //endif " if (item instanceof DualPhotoListItem)"
                                    } //endonItemAction
                                });
                        listItems.add(photoItem);
                    }
                }
            }
            // listItems is the same list instance that was passed to the adapter, so it must be
            // cleared and refilled, not replaced.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    } //refresh List

    private void loadPhotos() {
        try {
            // spotGuid is null for a new spot, so the stored-photo lookup uses null there.
            existingPhotos = InspectionMedia.getInspectionMediaForInspectionImage(spotGuid);
            spotPhotos = InspectionMedia.getInspectionMediaForInspectionImage(photoSpotGuid);
            newPhotos = collectUnlinkedPhotos();
        } catch (Exception e1) {
            // If loading fails, the three lists are reset to empty so the list can still be drawn.
            ErrorNotifier.showError(e1);
            existingPhotos = new ArrayList<>();
            spotPhotos = new ArrayList<>();
            newPhotos = new ArrayList<>();
        }//catch1

    }

    private void addPhoto() {
        // call the photo popup
        Intent intent = new Intent(AutoCheck.getAppContext(), ViewPhotoActivity.class);
        // A null photo GUID asks the popup for a new photo. The GUID that comes back is linked to
        // photoSpotGuid in onActivityResult.
        intent.putExtra("photoGuid", (String) null);
        startActivityForResult(intent, 8941);
    } //end addPhoto

    /**
     * An empty list gives "".
     */
    private String joinCommentIds(List<Integer> commentIds) {
        String result = "";
        boolean isFirst = true;
        for (Integer id : commentIds) {
            result += (isFirst ? "" : ",") + id.toString();
            isFirst = false;
        }
        return result;
    }//endjoinCommentIds

    /**
     * Null or empty input gives an empty list. Entries that are not numbers are skipped, so " 3,
     * x,7" gives [3, 7].
     */
    private ArrayList<Integer> parseCommentIds(String ids) {
        ArrayList<Integer> results = new ArrayList<>();
        if (StringUtils.isEmpty(ids)) return results;
        for (String id : ids.split(",")) {
            try {
                int parsedId = Integer.parseInt(id.trim());
                results.add(parsedId);
            } catch (Exception v) {
            } //ignore on purpose, non-numeric values ignored from the comma list
        }
        return results;
    }//end parseCommentIds

    // endregion

    // region "Event Handlers"

    protected void onListItemClicked (ListItem item, int position) {
        try {
            if (item instanceof CheckBoxListItem) {
                // Clicks only change anything while the spot is being edited and the session is
                // not read-only.
                if (!globalReadOnly && readOnly) {
                    // Kept as Integer so the remove call below removes this value and not the item
                    // at that index.
                    Integer commentID = Integer.parseInt(item.getKey());
                    if (selectedCommentIds.contains(commentID)) {
                        selectedCommentIds.remove(commentID);
                        ((CheckBoxListItem) item).checked = false;
                    } else {
                        selectedCommentIds.add(commentID);
                        ((CheckBoxListItem) item).checked = true;
                    } //end if "if (selectedCommentIds.contains(commentID)) {... else "
                    adapter.notifyDataSetChanged();
                }
            }// end "if (item instanceof CheckBoxListItem)"
            else if (item instanceof DualLineTitleValueItem2) {
                // Request code 8942 is handled in onActivityResult. The free text is limited to
                // 50000 characters.
                if (!globalReadOnly && readOnly)
                    startActivityForResult(FreeTextPopup.buildIntent(freeTextComment, false, true, false, false, false, 50000, null, null, false, null, null, null, null, this), 8942);
            }
            // Note: if a ListItem type that is not being handled, then simply ignore the click and dont generate an error
        }
        catch (Exception e){
            ErrorNotifier.showError(e);
        }
    }//end onListItemClicked

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8942) { //free text
            if (resultCode == RESULT_OK) {
                try {
                    String newComment = data.getStringExtra("NewValue");
                    // A null or empty value from the popup is stored as "".
                    freeTextComment = StringUtils.isEmpty(newComment) ? "" : newComment;
                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            } //end if resultOK
            // The list is rebuilt even when the popup was cancelled.
            refreshList();
        } // end "if (requestCode == 8942)"
        else if (requestCode == 8941) { //photo popup
            try {
                if (resultCode == RESULT_OK) {
                    // photo edited, we have the result photo guid
                    String guid = data.getStringExtra("PhotoGuid");
                    Boolean shouldDeletePhoto = data.getBooleanExtra("shouldDelete", false);

                    // A result without a photo GUID changes nothing but still refreshes the list.
                    if (!StringUtils.isEmpty(guid)) {
                        if (shouldDeletePhoto) {
                            //photos taken for this spot are deleted right away, preexisting ones are remembered for deletion on save
                            UUID photoID = UUID.fromString(guid);
                            for (InspectionMedia im : spotPhotos) {
                                // Only photos taken in this session are deleted at once. Stored
                                // photos are only marked in photosToDelete.
                                if (im.getInspectionMediaGUID().equals(photoID)) {
                                    im.setInactive(true);
                                    im.deletePhoto();
                                    im.Save();
                                    //no need neither to hold this in recollection, we already deleted it
                                    refreshList();
                                    return;
                                }
                            }
                            //if the photo did not belong to the spot then it is preexisting and needs to be kept for soft deletion
                            if (!photosToDelete.contains(photoID))
                                photosToDelete.add(photoID);
                        } else {//something was not deleted then just take the real guid
                            // A new or edited photo is grouped under the temporary GUIDs, so the
                            // next loadPhotos picks it up as a session photo.
                            InspectionMedia photo = InspectionMedia.getInspectionMedia(UUID.fromString(guid));
                            if (photo != null) {
                                photo.setInspectionGUID(photoInspectionGuid);
                                photo.setInspectionImageGuid(photoSpotGuid);
                                photo.Save();
                            }
                        } //end if "if (shouldDelete) " else
                    } // end if "if (!StringUtils.isEmpty(guid))"
                } //end if resultOK
                refreshList();
            }//end try
            catch (Exception e) {
                ErrorNotifier.showError(e);
            } //end catch
        } //end if "if (requestCode == 8941) "
    }

    @Override
    public void onBackPressed() {
        // we get here if user hits the Back hardware key
        // leave only when the spot is not being edited
        if (!readOnly) finish();
    }

    // endregion

    // region "Lifecycle"

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_comments_only);
            Intent intent = getIntent();
            // NOTE: we assume inputs are valid
            allowFreeText = intent.getBooleanExtra("allowFreeText", false);
            allowPhotos = intent.getBooleanExtra("allowPhotos", false);
            colourId = intent.getIntExtra("ColourID", -1);
            imageTypeId = intent.getIntExtra("imageTypeId", 0);
            xPixel = intent.getIntExtra("xPixel", 0);
            yPixel = intent.getIntExtra("yPixel", 0);
            imageId = intent.getIntExtra("imageId", 0);

            InspectionImages spot = null;

            String inputInspectionGuid = intent.getStringExtra("inspectionGuid");
            // Without an inspection GUID, photos and a new spot would have nothing to belong to.
            if (StringUtils.isEmpty(inputInspectionGuid)) {
                finish();
                return;
            }//end if (StringUtils.isEmpty(inputInspectionGuid))

            inspectionGuid = UUID.fromString(inputInspectionGuid);
            String inputSpotGuid = intent.getStringExtra("spotGuid");
            if (StringUtils.isEmpty(inputSpotGuid)) {
                spotGuid = null;
            } else {
                spotGuid = UUID.fromString(inputSpotGuid);
                spot = InspectionImages.getInspectionImages(spotGuid);
            } //end if "if (StringUtils.isEmpty(inputSpotGuid)) {.. } else {"
            // A spot GUID that does not resolve is treated like a new spot, and spotGuid is
            // cleared to match.
            if (spot == null) {//if no spot properly set up then initialize few parameters for a new one
                spotGuid = null;
                isNewSpot = true;
                freeTextComment = "";
                selectedCommentIds = parseCommentIds("");


            } else {
                freeTextComment = spot.getFreeTextComments();
                freeTextComment = StringUtils.isEmpty(freeTextComment) ? "" : freeTextComment;
                selectedCommentIds = parseCommentIds(spot.getCommentIds());
            } //end "if (spot == null) {"
            // New temporary GUIDs for each creation. The saved-state block below restores the
            // earlier ones after recreation.
            photoSpotGuid = DateUtils.createTimeUuid();
            photoInspectionGuid = DateUtils.createTimeUuid();
            photosToDelete = new ArrayList<>();

            // Keys must match those written in onSaveInstanceState. A missing key leaves the value
            // set above.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("spotGuidForPhotos"))
                    photoSpotGuid = (UUID) savedInstanceState.getSerializable("spotGuidForPhotos");

                if (savedInstanceState.containsKey("inspectionGuidForPhotos"))
                    photoInspectionGuid = (UUID) savedInstanceState.getSerializable("inspectionGuidForPhotos");

                if (savedInstanceState.containsKey("currentFreeTextComment"))
                    freeTextComment = savedInstanceState.getString("currentFreeTextComment");

                if (savedInstanceState.containsKey("currentComments"))
                    selectedCommentIds = (ArrayList<Integer>) savedInstanceState.getSerializable("currentComments");

                if (savedInstanceState.containsKey("photosToDelete"))
                    photosToDelete = (ArrayList<UUID>) savedInstanceState.getSerializable("photosToDelete");
            }

            // The flag is true while editing. A new spot opens ready for editing, and an existing
            // one opens in view mode.
            readOnly = spotGuid == null ? true : false;//a new spot starts in edit mode, an existing one starts as readonly
            if (savedInstanceState != null && savedInstanceState.containsKey("editing"))
                readOnly = savedInstanceState.getBoolean("editing");

            // the colour name is the title
            Colours colour = Colours.getColour(colourId);
            colourName = colour == null ? "" : colour.getName();
            setTitle(colourName);

            comments = Comments.getCommentsForColourId(colourId);
            // With no comments for this colour, the screen only shows the notice and closes on
            // confirm. The list, buttons and adapter are never set up.
            if (comments.size() == 0) {
                AlertDialogs.showOkDialog(
                        getString(R.string.commentsonly_nocomments_forarea),
                        this, new AlertDialogs.ImageDialogListener() {
                    //region "ImageDialogListener"
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        //no action
                    }
                    //endregion
                });
                return;
            } //end if "if (comments.size() == 0)"

            listView = (ListView) findViewById(R.id.commentsOnlyActivity_listview);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClicked((ListItem) parent.getItemAtPosition(position), position);
                } //end OnItemClick
            });

            okButton = (Button)findViewById(R.id.commentsOnlyActivity_toolbar_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    saveAndClose();
                }//endOnclick
            });

            cancelButton = (Button)findViewById(R.id.commentsOnlyActivity_toolbar_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    discardPhotos();
                }//endOnclick
            });
            // Hidden until refreshList enters edit mode.
            cancelButton.setVisibility(View.INVISIBLE);

            // bind all items
            adapter = new ListItemAdapter(this, listItems);
            listView.setAdapter(adapter); //"clicking event handler" is defined above

            refreshList();
        }catch(Exception e) {
            ErrorNotifier.showError(e);
            finish();
        }
    } //end Oncreat

    // endregion

    // region "Options Menu"
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comments_only, menu);
        // While editing, Edit and Delete are removed. invalidateOptionsMenu in the Edit handler
        // causes this method to run again.
        if (readOnly) {
            menu.removeItem(R.id.action_comments_only_delete);
            menu.removeItem(R.id.action_comments_only_edit);
        }
        return true;
    } //end oncreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {// Handle action bar item clicks here. The action bar will automatically handle clicks on the ...
        int id = item.getItemId();

        if (id == R.id.action_comments_only_edit) {
            if (!readOnly) {
                // Switches to edit mode. The menu is rebuilt to drop its items, and the list is
                // rebuilt with every comment and the add tile.
                readOnly = true;
                invalidateOptionsMenu(); //meaning that the configurations will need to be refreshed
                refreshList();
            }
            return true;
        } //endif "if (id == R.id.action_comments_only_edit)"
        else if (id == R.id.action_comments_only_delete) {
            // Confirmation is only asked for when the spot has content. An empty spot is closed
            // for deletion without asking.
            if (selectedCommentIds.size() > 0 || (allowFreeText && !StringUtils.isEmpty(freeTextComment)) || (allowPhotos && newPhotos.size() > 0)) {
                if (!AlertDialogs.askYesNo(getString(R.string.commentsonly_confirm_delete_comments), this))
                    return true;
            } //end "if (selectedCommentIds.size() > 0 || (allowFreeText && !StringUtils.isEmpty(freeTextComment)) || (allowPhotos && newPhotos.size() > 0))"

            Intent intent = getIntent();
            // The caller receives its own intent back with "CloseMode" set to "Delete". No record
            // is changed here.
            intent.putExtra("CloseMode", "Delete");
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } //end "if (id == R.id.action_comments_only_delete)"

        return super.onOptionsItemSelected(item);
    } //end onOptionsItemSelected
    // endregion

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Null values, and an empty photosToDelete, remove their key, so onCreate keeps its defaults for them on recreation.
        if (savedInstanceState != null) { //otherwise there was nothing to save
            savedInstanceState.putBoolean("editing", readOnly);
            if (photoSpotGuid == null) savedInstanceState.remove("spotGuidForPhotos");
            else savedInstanceState.putSerializable("spotGuidForPhotos", photoSpotGuid);

            if (photoInspectionGuid == null) savedInstanceState.remove("inspectionGuidForPhotos");
            else savedInstanceState.putSerializable("inspectionGuidForPhotos", photoInspectionGuid);

            if (freeTextComment == null) savedInstanceState.remove("currentFreeTextComment");
            else {
                savedInstanceState.putString("currentFreeTextComment", freeTextComment);
            }
            if (selectedCommentIds == null) savedInstanceState.remove("currentComments");
            else {
                savedInstanceState.putSerializable("currentComments", selectedCommentIds);
            }

            if (photosToDelete == null || photosToDelete.size() < 1) savedInstanceState.remove("photosToDelete");
            else {
                savedInstanceState.putSerializable("photosToDelete", photosToDelete);
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

}//end activity
