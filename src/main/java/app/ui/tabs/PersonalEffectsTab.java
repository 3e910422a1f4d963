/*
 * Shows the personal-effects comments of the session's current inspection as a list and lets the
 * user add or swipe-delete them. Comments live in an InspectionComments model parsed from the
 * inspection's stored comment string, and only groups of type "PERS" are shown. Each add or delete
 * edits that model in place, serializes it with getXML, writes it into a freshly fetched
 * Inspection and saves. The add paths then call loadComments, which re-reads the inspection and
 * rebuilds the adapter, so onCreateView must set rootView before any of these run.
 */
package app.ui.tabs;

import app.forms.InspectionFormFragment;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;
import app.list.TextListItem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import java.util.ArrayList;
import java.util.List;

import dialogs.DialogUtils;
import dialogs.SwipeDeleteHelper;

import app.util.AppException;
import app.util.ErrorNotifier;

import session.AppSession;

public class PersonalEffectsTab extends InspectionFormFragment {
    /**
     * Inflated layout; every method takes its views and dialog contexts from it, so onCreateView
     * must set it first.
     */
    View rootView = null;
    /**
     * Parsed comment model, replaced on each loadComments call and changed in place by the add and
     * delete paths before being serialized back.
     */
    InspectionComments comments = null;
    /**
     * Adapter over the visible rows, whose positions follow the order in which loadComments walks
     * the PERS groups; deleteComments relies on that order.
     */
    private ListItemAdapter adapter;
    /**
     * Swiped positions, kept from the swipe callback until the confirm dialog's OK button is
     * pressed.
     */
    int[] selectedPositions;
    /**
     * Index of the chosen lookup, read later by the number dialog to pick from the same lookups
     * list.
     */
    int selectedIndex;

    /**
     * Re-fetches the inspection by the session's inspection id, reparses its comments and builds a
     * new adapter and swipe helper, so each call discards the old list state. An AppException is
     * reported through ErrorNotifier instead of propagating.
     */
    final void loadComments() {
        try {
            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            comments = new InspectionComments(i.getInspectionComments());
            ListView lv = (ListView) rootView.findViewById(R.id.tab_personal_effects_listview);
            List<ListItem> items = new ArrayList<>();
            // Taps pass the row's ListItem on to onItemSelected.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onItemSelected((ListItem) parent.getItemAtPosition(position));
                }
            });
            // Only "PERS" groups are listed, in stored order.
            for (InspectionCommentTypes type : comments.CommentTypes) {
                if (type.CommentType.equals("PERS")) {
                    for (InspectionComment toAdd : type.InspectionTypeComments) {
                        // Display text prefers the comment's own Text; failing that, CommentId is
                        // parsed as a decimal integer and looked up; with neither, the row is
                        // blank. For example, Text "" and CommentId "12" shows
                        // Lookup.getValue(12).
                        String text = toAdd.Text != null && !toAdd.Text.isEmpty() ? toAdd.Text : toAdd.CommentId != null && !toAdd.CommentId.isEmpty() ? Lookup.getValue(Integer.parseInt(toAdd.CommentId)) : "";
                        // A comment with a Number shows it as a second value in a TextListItem;
                        // without one, a SingleValueItem holds only the text.
                        if (toAdd.Number != null && !toAdd.Number.isEmpty())
                            items.add(new TextListItem(text, toAdd.Number, ""));
                        else
                            items.add(new SingleValueItem(text, ""));
                    }
                }
            }
            adapter = new ListItemAdapter(AutoCheck.getAppContext(), items);
            // Every row may be swiped, but removal waits for confirmation.
            SwipeDeleteHelper swipeDeleteHelper = new SwipeDeleteHelper(lv, new SwipeDeleteHelper.Callback() {
                @Override
                public boolean canDelete(int item) {
                    return true;
                }

                @Override
                public void onDelete(ListView listView, int[] reverseSortedPositions) {
                    // In read-only sessions the swipe is ignored and no dialog appears.
                    if (AppSession.getInstance().readOnly) {
                        return;
                    }
                    // Positions arrive highest first, so removing them one by one in
                    // deleteComments leaves the lower positions still pointing at the same rows.
                    selectedPositions = reverseSortedPositions;
                    AlertDialogs.showOkCancel("Are you sure you wish to delete this item?", rootView.getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button deletes; any other button leaves both the
                            // rows and the stored comments unchanged.
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                dialog.dismiss();
                                deleteComments(selectedPositions);
                            }
                        }
                    });
                }
            });

            lv.setOnTouchListener(swipeDeleteHelper);
            lv.setOnScrollListener(swipeDeleteHelper.getScrollListener());
            lv.setAdapter(adapter);
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
    }

    private void onItemSelected(ListItem item) {

    }

    /**
     * Opens a multi-line text dialog whose OK button hands the entered text, which may be empty,
     * to addComment, which then asks for a number. Read-only sessions get no dialog.
     */
    private void addFreeText() {
        if (AppSession.getInstance().readOnly) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(rootView.getContext());
        alert.setTitle("Item");
        final EditText input = new EditText(rootView.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setVerticalScrollBarEnabled(true);
        input.setSingleLine(false);
        input.setMinLines(5);
        input.setMaxLines(8);
        input.setHorizontalScrollBarEnabled(false);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        alert.setView(input);

        // Both buttons hide the soft keyboard before closing, because it is forced open below.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ((InputMethodManager) rootView.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                input.clearFocus();
                String text = input.getText().toString();
                addComment(text);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ((InputMethodManager) rootView.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                input.clearFocus();
                dialog.cancel();
            }
        });
        alert.show();

        // Focus and a forced keyboard come after show so the user can start typing at once.
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Lists the lookup values of category PERS, then asks for a number for the chosen one and
     * stores a comment holding that lookup's id and the number.
     */
    private void showLookupPicker() {
        try {
            if (AppSession.getInstance().readOnly) {
                return;
            }
            List<CharSequence> items = new ArrayList<>();
            // The list is final so the nested listener can index it; dialog positions match this
            // list's order.
            final List<Lookup> lookups = Lookup.getLookupsForCategory("PERS");
            for (Lookup l : lookups) {
                items.add(l.getLookupValue());
            }

            DialogUtils.showItemDialog(getText(R.string.tab_personal_effects_add_spinner_title), rootView.getContext(), items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                    final EditText input = new EditText(rootView.getContext());
                    // The field accepts only digits, but an empty entry is still saved as an empty
                    // Number, which loadComments then shows as a SingleValueItem.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);

                    new AlertDialog.Builder(rootView.getContext())
                            .setTitle("Number")
                            .setMessage("")
                            .setView(input)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        String number = input.getText().toString();
                                        // selectedIndex was set when the lookup was chosen and is
                                        // read only now, when OK is pressed.
                                        Lookup lookup = lookups.get(selectedIndex);
                                        // True if a "PERS" group exists. The comment is then added
                                        // to the first such group; otherwise one group is created.
                                        boolean added = false;
                                        // The scan only records whether any PERS group exists; the
                                        // loop below then adds to the first one.
                                        for (InspectionCommentTypes type : comments.CommentTypes) {
                                            if (type.CommentType.equals("PERS")) {
                                                added = true;
                                            }
                                        }
                                        InspectionComment toAdd = new InspectionComment();
                                        // The comment stores the lookup id instead of text, so
                                        // loadComments resolves its display text through
                                        // Lookup.getValue.
                                        toAdd.CommentId = lookup.getLookupID().toString();
                                        toAdd.Number = number;
                                        if (added) {
                                            for (InspectionCommentTypes type : comments.CommentTypes) {
                                                if (type.CommentType.equals("PERS")) {
                                                    type.InspectionTypeComments.add(toAdd);
                                                    break;
                                                }
                                            }
                                        } else {
                                            InspectionCommentTypes addedType = new InspectionCommentTypes();
                                            addedType.InspectionTypeComments.add(toAdd);
                                            addedType.CommentName = "Personal Effects";
                                            addedType.CommentType = "PERS";
                                            comments.CommentTypes.add(addedType);
                                        }
                                        // Saving goes through a freshly fetched Inspection, and
                                        // loadComments then reparses what was saved.
                                        String xml = comments.getXML();
                                        Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                                        i.setInspectionComments(xml);
                                        i.Save();

                                        loadComments();
                                    } catch (AppException ex) {
                                        ErrorNotifier.showError(ex);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();

                }
            });
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Removes each swiped row from the adapter and the matching comment from the model, then saves
     * once for all positions. Positions must come in descending order, as the swipe helper
     * supplies them, so that earlier removals don't shift later ones.
     */
    private void deleteComments(final int[] positions) {
        try {
            for (int position : positions) {
                adapter.remove((ListItem) adapter.getItem(position));
                // Rows count the comments of every "PERS" group in stored order.
                int row = 0;
                for (InspectionCommentTypes type : comments.CommentTypes) {
                    if (type.CommentType.equals("PERS")) {
                        // Maps a flat row to a group: with PERS groups of 2 and 3 comments,
                        // position 3 fails the first group (3 - 0 is not below 2), row becomes 2,
                        // and index 1 of the second group is removed.
                        if (position - row < type.InspectionTypeComments.size()) {
                            type.InspectionTypeComments.remove(position - row);
                            break;
                        }
                        row += type.InspectionTypeComments.size();
                    }
                }
            }
            String xml = comments.getXML();
            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            i.setInspectionComments(xml);
            i.Save();
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
        // Runs even when saving fails, so the list still reflects the rows already removed from
        // the adapter.
        adapter.notifyDataSetChanged();
    }


    /**
     * Asks for a number for the free text, then adds a comment with that Text and Number to the
     * first PERS group, creating one named "Personal Effects" when none exists, and saves.
     */
    private void addComment(final String text) {
        final EditText input = new EditText(rootView.getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(rootView.getContext())
                .setTitle("Number")
                .setMessage("")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            String number = input.getText().toString();
                            // Same grouping rule as the lookup path: add to the first "PERS" group
                            // or create one.
                            boolean added = false;
                            for (InspectionCommentTypes type : comments.CommentTypes) {
                                if (type.CommentType.equals("PERS")) {
                                    added = true;
                                }
                            }
                            InspectionComment toAdd = new InspectionComment();
                            // Text is set and CommentId is left unset, so loadComments shows this
                            // text directly.
                            toAdd.Text = text;
                            toAdd.Number = number;
                            if (added) {
                                for (InspectionCommentTypes type : comments.CommentTypes) {
                                    if (type.CommentType.equals("PERS")) {
                                        type.InspectionTypeComments.add(toAdd);
                                        break;
                                    }
                                }
                            } else {
                                InspectionCommentTypes addedType = new InspectionCommentTypes();
                                addedType.InspectionTypeComments.add(toAdd);
                                addedType.CommentName = "Personal Effects";
                                addedType.CommentType = "PERS";
                                comments.CommentTypes.add(addedType);
                            }
                            String xml = comments.getXML();
                            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                            i.setInspectionComments(xml);
                            i.Save();

                            loadComments();
                        } catch (AppException ex) {
                            ErrorNotifier.showError(ex);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

        // Focus goes to the number field; unlike addFreeText, this method doesn't force the
        // keyboard open.
        input.requestFocus();
    }

    @Override
    public void reset() {
        // No state is cleared here; the only step is notifyAccepted.
        notifyAccepted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflation must come before loadComments, which reads the list view and dialog contexts
        // through rootView.
        rootView = inflater.inflate(R.layout.tab_personal_effects_fragment, container, false);
        Button add = (Button) rootView.findViewById(R.id.tab_personal_effects_toolbar_add);
        Button free = (Button) rootView.findViewById(R.id.tab_personal_effects_toolbar_addfreetext);
        // Add opens the lookup picker and the free-text button opens the text dialog; both return
        // early in read-only sessions.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLookupPicker();
            }
        });
        free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFreeText();
            }
        });
        loadComments();
        return rootView;
    }

}
