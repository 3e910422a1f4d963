package dialogs;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a ListView row sideways to delete it. The row follows the finger; let go past half its
 * width, it slides back and Callback.onDelete is told, which removes it (after asking, if it
 * likes). Set the helper as the list's touch listener and getScrollListener() as its scroll
 * listener, which holds swipes off while the list scrolls.
 */
public class SwipeDeleteHelper implements View.OnTouchListener {
    public interface Callback {
        boolean canDelete(int position);

        void onDelete(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final Callback callback;
    private final int touchSlop;
    private boolean paused;
    private boolean swiping;
    private float downX;
    private float downY;
    private int downPosition;
    private View downView;

    public SwipeDeleteHelper(ListView listView, Callback callback) {
        this.listView = listView;
        this.callback = callback;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                downView = paused || downPosition == ListView.INVALID_POSITION || !callback.canDelete(downPosition)
                        ? null : listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downView == null) return false;
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list stops treating the touch as a press or a scroll.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) downView.setTranslationX(dx);
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downView == null) return false;
                boolean wasSwiping = swiping;
                boolean delete = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX) > downView.getWidth() / 2f;
                downView.animate().translationX(0);
                downView = null;
                swiping = false;
                if (delete) callback.onDelete(listView, new int[] {downPosition});
                return wasSwiping;
            default:
                return false;
        }
    }
}
