/*
 * Adds load-more to the swipe-to-refresh container. dispatchTouchEvent tracks the drag, and both
 * touch release and the ListView's scroll callback test one condition: the list shows its last
 * row, no load is running, and the finger moved up by at least the touch slop. When it holds,
 * loading is set, the footer is added and the listener is called. The listener's owner ends the
 * load with setLoading(false), which removes the footer and zeroes the drag.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout that also calls onLoadMore when its ListView child shows the last item
 * and the user has dragged up by at least the touch slop. A footer is shown while loading.
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private ListView listView;
    private OnLoadListener loadListener;
    private View footerView;
    private boolean loading = false;
    private int touchDownY;
    private int touchMoveY;
    /**
     * System touch slop in pixels; the smallest upward drag that counts.
     */
    private int touchSlop;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent so it can be added to and removed from the list as a footer
        // more than once.
        footerView = inflater.inflate(R.layout.footer, null, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw Y is in screen coordinates, so dragging up makes touchMoveY smaller than
                // touchDownY.
                touchDownY = (int) event.getRawY();
                touchMoveY = touchDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoveY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Checking on release too lets a drag load more on a list too short to scroll.
                if (shouldLoadMore()) {
                    triggerLoad();
                }
                break;
        }
        // The event is always passed on, so refresh and list scrolling keep working.
        return super.dispatchTouchEvent(event);
    }

    private boolean shouldLoadMore() {
        return isListAtBottom() && !loading && isPullDistanceEnough();
    }

    private boolean isListAtBottom() {
        // An empty list also passes, since both sides are -1.
        return (listView != null)
                && (listView.getAdapter() != null)
                && (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1);
    }

    private boolean isPullDistanceEnough() {
        // Example: down at 900 and last move at 860 gives 40, which passes with a slop of 24; a
        // downward drag gives a negative value and never passes.
        return (touchDownY - touchMoveY) >= touchSlop;
    }

    private void triggerLoad() {
        if (loadListener != null) {
            // Set before the listener runs so callbacks during onLoadMore see loading and start no
            // second load.
            setLoading(true);
            loadListener.onLoadMore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Looked up at layout because children are not attached yet in the constructor. The first
        // ListView among the children is used (child 0 is the layout's own refresh circle).
        if (listView == null) {
            getListView();
        }
    }

    private void getListView() {
        final int childCount = getChildCount();
        // Stops at the first ListView found.
        for (int i = 0; i < childCount && listView == null; i++) {
            View childView = getChildAt(i);
            if (childView instanceof ListView) {
                listView = (ListView) childView;
                listView.setOnScrollListener(this);
            }
        }
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The drag values come from the latest gesture.
        if (shouldLoadMore()) {
            triggerLoad();
        }
    }

    public void setLoading(boolean state) {
        try {
            if (footerView != null) {
                // Assigned before the footer call, so if the list is not found yet the exception
                // is swallowed and only the flag changes.
                loading = state;
                if (loading) {
                    listView.addFooterView(footerView);
                } else {
                    listView.removeFooterView(footerView);
                    // Zeroing makes the pull distance 0, so scroll callbacks after a load cannot
                    // start another until a new drag.
                    touchDownY = 0;
                    touchMoveY = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    public interface OnLoadListener {
        /**
         * Called from touch or scroll handling on the UI thread; no further load starts until
         * setLoading(false) is called.
         */
        void onLoadMore();
    }
}
