/*
 * Checks the list row classes and list helpers on a plain Activity, with no server involved. Every
 * row type must inflate and bind through its adapter, and reused or partly filled rows must show
 * their own data. The swipe-delete, drag-reorder, segmented and multi-select widgets must respond
 * to synthetic touches and clicks as a user would produce them. show() installs a list as the
 * activity's content at a fixed 480 by 800 size and idles until the rows are laid out; touch() and
 * middleOf() build MotionEvents at the vertical centre of a visible row, so they need that layout
 * first.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.ui.helpers.DynamicListView;
import com.pelsabex.autocheck.ui.helpers.TextListMultiSelectActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.list.*;
import app.ui.list.*;
import dialogs.SingleValueListAdapter;
import dialogs.SwipeDeleteHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up Activity to
     * provide context, inflater and window.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    ListView show(ListView list) {
        // The fixed size gives the list a real width, which the swipe distances and the
        // button-width checks are computed from.
        activity.setContentView(list, new FrameLayout.LayoutParams(480, 800));
        // Runs the pending layout so that getChildAt and the child sizes are valid once this
        // returns.
        AppDriver.idle();
        return list;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same for every event; a gesture is built from separate
        // calls aimed at the same view.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool once dispatched, so it is used only inside this call.
        event.recycle();
    }

    static float middleOf(ListView list, int row) {
        // Child indexes count from the first visible position, so the row must be on screen, or
        // getChildAt returns null and this throws. For example, with the first visible position at
        // 0, row 2 is child 2 and its middle is its top plus half its height.
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        return child.getTop() + child.getHeight() / 2f;
    }

    @Test
    public void everyRowBindsItsLayout() {
        List<String> two = Arrays.asList("Yes", "No");
        // One instance of each app.list row type. Names that app.ui.list could also supply are
        // written out in full because both packages are imported with wildcards.
        List<app.list.ListItem> rows = Arrays.asList(new app.list.AppointmentListItem("1", "2", "3", "4", "5", UUID.randomUUID(), null),
                new CheckBoxListItem("Keys", true, "k", false), new CheckListItem2("a", "b", "k", "c", true, true),
                new CheckboxListItem("Part", "$10", true, "k", 30), new DrivingLicenceItem("L1", "", "2030", true, true, false, "k"),
                new DualColumnListItem("l", "r", "k"), new app.list.DualLineItem("1", "2", "k", "3"), new DualLineLeftImageItem("1", "2", "k", "3"),
                new DualLineTitleValueItem("t", "v", "k"), new DualLineTitleValueItem2("t", "v", "k"), new DualPhotoListItem(null, null, "k", "v", null),
                new FooterItem("f"), new app.list.HeaderItem("h"), new HeaderRightAlignItem("h"), new MenuItem2("m", "k", true),
                new NameValueArrayListItem(new String[] {"a"}, new String[] {"1"}, "k"), new NotificationListItem(), new PhotoListItem(null, "p"),
                new RealButtonsListItem(two, "k", null), new SegmentedListItem("t", two, 0, "k", null), new SingleValueImageItem("t", "k"),
                new SingleValueItem("t", "k", null, true), new SingleValueLeftImageWrappingItem("t", "k"), new TextListItem("a", "b", "k"),
                new TypeResultCodeItem(new ArrayList<>(), null, "k"));
        ListView list = show(new ListView(activity));
        ListItemAdapter adapter = new ListItemAdapter(activity, rows);
        // getView with no convertView must return a view for every row; the row's class name is
        // the failure message, so a failure names the broken type.
        for (int i = 0; i < rows.size(); i++) assertNotNull(rows.get(i).getClass().getName(), adapter.getView(i, null, list));

        // The icon row is given an image loader from IconFactory before it is bound, unlike the
        // other rows, which pass null for their extra arguments.
        DashboardTestIconItem icon = new DashboardTestIconItem(DashboardItemType.DashboardProduct, "t", "k", 0xff00ff00, null);
        icon.setImageLoader(IconFactory.keyIcon());
        List<Item> items = Arrays.asList(icon, new app.ui.list.HeaderItem("h"), new NameValueItem("a", "b", "k", null),
                new RealButtonsItem(two, "k", null), new SegmentedButtonV2ListItem(two, 1, "k", null), new SingleValueListItem("t", "k"),
                new SingleTextFieldListItem("l", "v", InputType.TYPE_CLASS_TEXT, "k", null, null), new SinglePhotoAndTitleListItem("t", "k", null, null),
                new app.ui.list.DualLineItem("1", "2", "k", "3", null, null), new VehicleListItem("m", "b", "r", "s", "n", "v", "i", UUID.randomUUID(), null, null),
                new HeaderListItem(DashboardItemType.DashboardHeader, "h"), new DualLineListItem(DashboardItemType.DashboardNotification, "1", "2", "k", null, null),
                new DashboardAppointmentListItem(DashboardItemType.DashboardAppointment, "t", "s", "1", "2", "f", 1, "k", null, null),
                new DashboardSingleValueItem(DashboardItemType.DashboardSearch, "t", "k", null, null),
                new DashboardLeftImageWrappingItem(DashboardItemType.DashboardProduct, "t", "k", null, null));
        ItemAdapter itemAdapter = new ItemAdapter(items);
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        for (int i = 0; i < items.size(); i++) {
            // Holders are created and bound by hand, as a RecyclerView would, using the view type
            // the adapter reports for each position. After binding, each item's getView must be
            // its holder's itemView, so every item keeps the view it was bound to.
            RecyclerView.ViewHolder holder = itemAdapter.onCreateViewHolder(parent, itemAdapter.getItemViewType(i));
            itemAdapter.onBindViewHolder(holder, i);
            assertEquals(holder.itemView, items.get(i).getView());
        }
    }

    @Test
    public void rowsShowTheirOwnItemWhenPartlyFilledOrReused() {
        ListView list = show(new ListView(activity));
        ListItemAdapter adapter = new ListItemAdapter(activity, Arrays.<app.list.ListItem>asList(
                new app.list.AppointmentListItem("1", "2", "", "4", "", UUID.randomUUID(), null),
                new PhotoListItem(null, "video"), new PhotoListItem(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "photo", false)));

        // With the third and fifth values empty, textView3 must still show the fourth value, "4".
        View appointment = adapter.getView(0, null, list);
        assertEquals("4", ((TextView) appointment.findViewById(R.id.appointment_list_item_textView3)).getText().toString());

        // The view built for row 1 (a video with no bitmap) is passed back as convertView for row
        // 2, so reuse must set up the crop button again; for the photo row it must be enabled.
        View photo = adapter.getView(2, adapter.getView(1, null, list), list);
        assertTrue(photo.findViewById(R.id.photo_list_item_crop_button).isEnabled());
    }

    @Test
    public void buttonRowSharesTheListsWidth() {
        ListView list = show(new ListView(activity));
        list.setAdapter(new ListItemAdapter(activity, Arrays.<app.list.ListItem>asList(new RealButtonsListItem(Arrays.asList("Add damage", "Accept"), "k", null))));
        // The list must be laid out after setAdapter, otherwise getChildAt(0) returns null.
        AppDriver.idle();
        android.view.ViewGroup container = list.getChildAt(0).findViewById(R.id.real_buttons_list_item_layout);
        android.view.ViewGroup row = (android.view.ViewGroup) container.getChildAt(0);
        // The content width is the container width minus its left and right padding. With two
        // labels each button gets half, truncated: for example, a content width of 461 gives 230
        // per button.
        int width = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        assertEquals(width, row.getWidth());
        assertEquals(width / 2, row.getChildAt(0).getWidth());
    }

    @Test
    public void segmentedRowClearsOnASecondTap() {
        // The value starts at 5, which the callback never reports, so a callback that never fires
        // fails the first assertion.
        final int[] selected = {5};
        SegmentedListItem row = new SegmentedListItem("Spare", Arrays.asList("Yes", "No"), -1, "k", new app.list.ListItem.ItemActionListener() {
            @Override
            public void onItemAction(int button, app.list.ListItem item) {
                selected[0] = button;
            }
        });
        View view = row.getView2(activity.getLayoutInflater(), null);
        // The view with id 1001 reports button index 1 when tapped.
        View no = view.findViewById(1001);
        no.performClick();
        assertEquals(1, selected[0]);
        // A second tap on the checked option clears it: the callback reports -1 and the
        // RadioButton is unchecked.
        no.performClick();
        assertEquals(-1, selected[0]);
        assertEquals(false, ((android.widget.RadioButton) no).isChecked());
    }

    @Test
    public void swipeDeletesARowThatMayGo() {
        List<app.list.ListItem> rows = new ArrayList<>(Arrays.asList(new SingleValueItem("Wallet", "1"), new SingleValueItem("Phone", "2"), new SingleValueItem("Keys", "3")));
        final ListView list = show(new ListView(activity));
        list.setAdapter(new ListItemAdapter(activity, rows));
        AppDriver.idle();
        final List<Integer> deleted = new ArrayList<>();
        // canDelete refuses position 2, so only row 1 may go; onDelete records the first of the
        // positions it is handed.
        SwipeDeleteHelper helper = new SwipeDeleteHelper(list, new SwipeDeleteHelper.Callback() {
            @Override
            public boolean canDelete(int position) {
                return position != 2;
            }

            @Override
            public void onDelete(ListView listView, int[] reverseSortedPositions) {
                deleted.add(reverseSortedPositions[0]);
            }
        });
        list.setOnTouchListener(helper);
        // The scroll listener is set as well as the touch listener, because the helper takes both.
        list.setOnScrollListener(helper.getScrollListener());
        // Rows 1 and 2 are each swiped a short 30% and a long 80% of the list width, so exactly
        // [1] may be recorded. With a width of 480, the short swipe ends at x = 10 + 144 = 154 and
        // the long one at 10 + 384 = 394, each passing a midway move first.
        for (int row : new int[] {1, 2}) {
            for (float fraction : new float[] {0.3f, 0.8f}) {
                float y = middleOf(list, row);
                touch(list, MotionEvent.ACTION_DOWN, 10, y);
                touch(list, MotionEvent.ACTION_MOVE, 10 + list.getWidth() * fraction / 2, y);
                touch(list, MotionEvent.ACTION_MOVE, 10 + list.getWidth() * fraction, y);
                touch(list, MotionEvent.ACTION_UP, 10 + list.getWidth() * fraction, y);
                // Idling one second lets the animation and any callbacks of the swipe run before
                // the next gesture begins.
                shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        assertEquals(Arrays.asList(1), deleted);
    }

    @Test
    public void dragReordersTheList() {
        ArrayList<String> lines = new ArrayList<>(Arrays.asList("Make", "Model", "Rego", "Colour"));
        DynamicListView list = new DynamicListView(activity, null);
        // The same list goes to setItems and to the adapter, so the reorder done by the view is
        // seen both by the adapter and by the assertion on lines.
        list.setItems(lines);
        list.setAdapter(new SingleValueListAdapter(activity, R.layout.single_value_list_item, lines));
        show(list);
        touch(list, MotionEvent.ACTION_DOWN, 10, middleOf(list, 0));
        // The press is held for a second before moving, which is longer than the platform's
        // long-press timeout.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_MOVE, 10, middleOf(list, 2));
        touch(list, MotionEvent.ACTION_UP, 10, middleOf(list, 2));
        // Dropping row 0 at row 2 moves Make to index 2, and Model and Rego each shift up one
        // place.
        assertEquals(Arrays.asList("Model", "Rego", "Make", "Colour"), lines);
        AppDriver.idle();
        // After idling, the rebuilt row at index 2 must show the moved text, not the text it had
        // before.
        assertEquals("Make", ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.single_value_list_item_text1)).getText().toString());
    }

    @Test
    public void multiSelectReturnsTheTickedStringsAndTag() {
        Intent intent = new Intent(activity, TextListMultiSelectActivity.class)
                .putStringArrayListExtra("Strings", new ArrayList<>(Arrays.asList("Bonnet", "Bumper", "Door"))).putExtra("tag", "addpart");
        Activity picker = Robolectric.buildActivity(TextListMultiSelectActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.text_list_multi_select_list);
        // Tapping Bonnet, Door and then Bonnet again toggles Bonnet off, so only Door is returned.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        picker.findViewById(R.id.text_list_multi_select_done).performClick();
        // Done sets the result intent with the ticked strings under SelectedItems and the tag
        // under "tag".
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList("Door"), result.getStringArrayListExtra("SelectedItems"));
        assertEquals("addpart", result.getStringExtra("tag"));
    }
}
