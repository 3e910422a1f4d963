/*
 * Shows and edits the comments of one comment type (the commentType code), stored as XML on the
 * current session's inspection. loadComments parses the saved XML into comments and builds one
 * list row per matching comment, in model order across every entry of that type. The other methods
 * turn a row position back into a comment by counting in the same way. New comments come from a
 * lookup picker or a free-text dialog, only free-text rows can be edited, and rows are deleted by
 * a swipe plus a confirmation. Every change rewrites the whole comments XML into the inspection
 * and saves it; adds and edits then call loadComments again so the list and the model match the
 * stored data.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs;

import dialogs.DialogUtils;
import dialogs.SwipeDeleteHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.InspectionComment;
import com.pelsabex.autocheck.model.xml.InspectionCommentTypes;
import com.pelsabex.autocheck.model.xml.InspectionComments;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.forms.InspectionFormFragment;

import java.util.ArrayList;
import java.util.List;

import session.AppSession;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;

public class GeneralCommentsActivity extends InspectionFormFragment {

    /**
     * Set in onCreateView; loadComments and both dialogs reach views and the context through it,
     * so none of them may run before the view is inflated.
     */
    private View rootView = null;
    /**
     * Parsed copy of the inspection's comments XML. Each loadComments replaces it, while
     * deleteComments edits it in place before saving.
     */
    private InspectionComments comments = null;
    /**
     * Recreated by each loadComments call, with one row per comment of commentType.
     */
    private ListItemAdapter adapter;
    /**
     * Index of the item picked in the lookup dialog; it indexes the lookups list, which is in the
     * same order as the names shown.
     */
    private int selectedLookupIndex;
    /**
     * Code that selects which comment entries are listed and which entry new comments join; it
     * defaults to GCON.
     */
    public String commentType = "GCON";

    /**
     * Removes each given row from the adapter and the matching comment from the model, then saves
     * the XML once. If positions come highest first, as the swipe callback's parameter name says,
     * each removal leaves the lower positions still pointing at the same rows. On an AppException
     * the error is shown, but the adapter is still notified afterwards.
     */
    private void deleteComments(final int[] positions) {
        try {
            for (int pos : positions) {
                adapter.remove(adapter.getItem(pos));
                // List rows map to comments of this type in model order, because loadComments adds
                // exactly one row per comment of the matching type, counting on across entries.
                int row = 0;
                for (InspectionCommentTypes items : comments.CommentTypes) {
                    if (items.CommentType.equals(commentType)) {
                        // Example: the matching entries hold 3 and 2 comments and pos is 4. The
                        // first check fails (4 < 3 is false) and row becomes 3; then 4 - 3 = 1 <
                        // 2, so index 1 of the second entry is removed.
                        if (pos - row < items.InspectionTypeComments.size()) {
                            items.InspectionTypeComments.remove(pos - row);
                            break;
                        }
                        row += items.InspectionTypeComments.size();
                    }
                }
            }
            // Saved only after every position is handled; the inspection is fetched again by the
            // session's id, and the new XML is set on it before Save.
            String xml = comments.getXML();
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            inspection.setInspectionComments(xml);
            inspection.Save();
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a multi-line editor prefilled with text. OK passes the list row position, not a model
     * index, to updateComment, and Cancel discards the edit.
     */
    private void showEditDialog(final int position, String text) {
        if (AppSession.getInstance().readOnly) {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        builder.setTitle("Comment");
        final EditText editText = new EditText(rootView.getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setVerticalScrollBarEnabled(true);
        editText.setSingleLine(false);
        editText.setMinLines(5);
        editText.setMaxLines(8);
        editText.setText(text);
        editText.setHorizontalScrollBarEnabled(false);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        
        builder.setView(editText);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateComment(position, editText.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Finds the comment at the given row by counting comments of commentType across the matching
     * entries, exactly as loadComments adds rows. It then replaces that comment's Text, saves the
     * whole XML and reloads the list. If no comment matches the position, nothing is changed or
     * saved.
     */
    private void updateComment(int position, String text) {
        try {
            int pos = 0;
            for (InspectionCommentTypes items :  comments.CommentTypes) {
                if (items.CommentType.equals(commentType)) {
                    for (InspectionComment c : items.InspectionTypeComments) {
                        if (pos == position) {
                            c.Text = text;
                            String xml = comments.getXML();
                            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                            inspection.setInspectionComments(xml);
                            inspection.Save();
                            loadComments();
                        }
                        pos += 1;
                    }
                }
            }
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Appends a free-text comment to the first entry of commentType, or creates a new entry named
     * by getCommentTypeName when none exists, then saves and reloads. Empty text is accepted and
     * stored as it is.
     */
    private void addFreeTextComment(String text) {
        try {
            // The first pass only checks whether an entry of this type exists; the second pass
            // adds the comment to the first such entry.
            boolean canAdd = false;
            for (InspectionCommentTypes items :  comments.CommentTypes) {
                if (items.CommentType.equals(commentType)) {
                    canAdd = true;
                }
            }
            InspectionComment comment = new InspectionComment();
            comment.Text = text;
            if (canAdd) {
                for (InspectionCommentTypes items :  comments.CommentTypes) {
                    if (items.CommentType.equals(commentType)) {
                        items.InspectionTypeComments.add(comment);
                        break;
                    }
                }
            } else {
                InspectionCommentTypes cc = new InspectionCommentTypes();
                cc.InspectionTypeComments.add(comment);
                cc.CommentName = getCommentTypeName();
                cc.CommentType = commentType;
                comments.CommentTypes.add(cc);
            }
            String xml = comments.getXML();
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            inspection.setInspectionComments(xml);
            inspection.Save();
            loadComments();
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Maps the type code to a display name, ignoring case; any other code yields an empty name for
     * the new entry.
     */
    private String getCommentTypeName() {
        if (commentType.equalsIgnoreCase("GCON")) {
            return "General Comments";
        } else if (commentType.equalsIgnoreCase("XTRA")) {
            return "Other Comments";
        } else if (commentType.equalsIgnoreCase("AUCC")) {
            return "Auctioneer Comments";
        } else if (commentType.equalsIgnoreCase("CCON")) {
            return "Condition Comments";
        } else if (commentType.equalsIgnoreCase("VCMT")) {
            return "Valuation Comments";
        } else if (commentType.equalsIgnoreCase("PEOC")) {
            return "PEOL Comments";
        }
        return "";
    }

    /**
     * Re-reads the inspection's comments XML, so comments reflects what was last saved, and
     * rebuilds the adapter, the click listener and the swipe listener from it. Each comment of
     * commentType becomes one row. Non-empty Text is shown with an (FT) prefix; otherwise a
     * non-empty CommentId is parsed as an integer lookup id and that lookup's value is shown;
     * otherwise the row is blank.
     */
    private void loadComments() {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            comments = new InspectionComments(inspection.getInspectionComments());
            ListView listView = (ListView) rootView.findViewById(R.id.activity_general_comments_listview);
            List<ListItem> items = new ArrayList<>();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    openCommentForEdit(position);
                }
            });
            // The loop variable shadows the field, so the field is reached through
            // GeneralCommentsActivity.this.
            for (InspectionCommentTypes commentType : comments.CommentTypes) {
                if (commentType.CommentType.equals(GeneralCommentsActivity.this.commentType)) {
                    for (InspectionComment comment : commentType.InspectionTypeComments) {
                        String textToShow;
                        if (!StringUtils.isEmpty(comment.Text)) {
                            textToShow = String.format("(FT)%s", comment.Text);
                        } else {
                            if (comment.CommentId != null && !comment.CommentId.isEmpty()) {
                                textToShow = Lookup.getValue(Integer.parseInt(comment.CommentId));
                            } else {
                                textToShow = "";
                            }
                        }
                        items.add(new SingleValueItem(textToShow, ""));
                    }
                }
            }
            adapter = new ListItemAdapter(AutoCheck.getAppContext(), items);

            // Create a swipe helper that can be used as a touch listener.
            SwipeDeleteHelper swipeDeleteHelper = new SwipeDeleteHelper(listView, new SwipeDeleteHelper.Callback() {
                // Every row can be swiped; read-only mode is checked in onDelete instead.
                @Override
                public boolean canDelete(int position) {
                    return true;
                }

                @Override
                public void onDelete(ListView listView, final int[] reverseSortedPositions) {
                    if (AppSession.getInstance().readOnly) {
                        return;
                    }
                    // Kept in a field so the dialog's click handler deletes the positions from
                    // this swipe; nothing is removed unless the positive button is pressed.
                    selectedPositions = reverseSortedPositions;
                    AlertDialogs.showOkCancel("Are you sure you wish to delete this item?", rootView.getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                                deleteComments(selectedPositions);
                            }
                        }
                    });
                }
            });
            // The same helper handles both touch and scroll events on the list.
            listView.setOnTouchListener(swipeDeleteHelper);
            listView.setOnScrollListener(swipeDeleteHelper.getScrollListener());

            listView.setAdapter(adapter);
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Maps the tapped row to its comment with the same counting as loadComments, and opens the
     * editor only for comments with free text. Rows backed by a lookup id do nothing when tapped.
     */
    private void openCommentForEdit(int position) {
        if (AppSession.getInstance().readOnly) {
            return;
        }
        
        int pos = 0;
        for (InspectionCommentTypes commentType : comments.CommentTypes) {
            if (commentType.CommentType.equals(GeneralCommentsActivity.this.commentType)) {
                for (InspectionComment comment : commentType.InspectionTypeComments) {
                    if (pos == position && !StringUtils.isEmpty(comment.Text)) {
                        showEditDialog(position, comment.Text);
                        return;
                    }
                    pos++;
                }
            }
        }
    }

    /**
     * Same editor as showEditDialog, but empty; OK adds a new free-text comment.
     */
    private void showFreeTextDialog() {
        if (AppSession.getInstance().readOnly) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        builder.setTitle("Comment");
        final EditText editText = new EditText(rootView.getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setVerticalScrollBarEnabled(true);
        editText.setSingleLine(false);
        editText.setMinLines(5);
        editText.setMaxLines(8);
        editText.setHorizontalScrollBarEnabled(false);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);

        builder.setView(editText);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addFreeTextComment(editText.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Positions from the most recent swipe, held until the delete is confirmed.
     */
    int[] selectedPositions;

    /**
     * Lists the lookups whose category equals commentType. On a pick, it adds a comment carrying
     * only that lookup's id, joining the first entry of this type or creating one, then saves and
     * reloads. Errors from loading lookups and from saving are both reported through
     * ErrorNotifier.
     */
    private void showLookupDialog() {
        try {

            if (AppSession.getInstance().readOnly) {
                return;
            }
            
            List<CharSequence> names = new ArrayList<>();
            final List<Lookup> lookups = Lookup.getLookupsForCategory(commentType);
            for (Lookup l : lookups) {
                names.add(l.getLookupValue());
            }
            DialogUtils.showItemDialog(getText(R.string.tab_personal_effects_add_spinner_title), rootView.getContext(), names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedLookupIndex = which;
                    final EditText input = new EditText(rootView.getContext());
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    try {
                        input.getText().toString();
                        Lookup lookup;
                        // which is a position in names, and names was built from lookups in the
                        // same order, so it indexes lookups directly.
                        lookup = lookups.get(selectedLookupIndex);
                        boolean canAdd = false;
                        for (InspectionCommentTypes items :  comments.CommentTypes) {
                            if (items.CommentType.equals(commentType)) {
                                canAdd = true;
                            }
                        }
                        InspectionComment comment = new InspectionComment();
                        comment.CommentId = lookup.getLookupID().toString();
                        if (canAdd) {
                            for (InspectionCommentTypes items :  comments.CommentTypes) {
                                if (items.CommentType.equals(commentType)) {
                                    items.InspectionTypeComments.add(comment);
                                    break;
                                }
                            }
                        } else {
                            InspectionCommentTypes cc = new InspectionCommentTypes();
                            cc.InspectionTypeComments.add(comment);
                            cc.CommentName = getCommentTypeName();
                            cc.CommentType = commentType;
                            comments.CommentTypes.add(cc);
                        }
                        String xml = comments.getXML();
                        Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                        inspection.setInspectionComments(xml);
                        inspection.Save();
                        loadComments();
                    } catch (AppException e) {
                        ErrorNotifier.showError(e);
                    }
                }
            });
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Holds no form state of its own, so reset only calls notifyAccepted.
     */
    @Override
    public void reset() {
        notifyAccepted();
    }

    /**
     * rootView must be assigned before loadComments runs, because loadComments finds the list
     * through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_general_comments, container, false);
        Button toolAdd = (Button) rootView.findViewById(R.id.activity_general_comments_toolbar_add);
        Button toolAddFreeText = (Button) rootView.findViewById(R.id.activity_general_comments_toolbar_addfreetext);

        toolAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLookupDialog();
            }
        });

        toolAddFreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFreeTextDialog();
            }
        });

        loadComments();
        return rootView;
    }
}
