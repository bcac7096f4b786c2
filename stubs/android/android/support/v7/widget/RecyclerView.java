/*
 * Small stand-in for the Android support library class android.support.v7.widget.RecyclerView
 * (with its Adapter, ViewHolder and OnScrollListener). The support library ships no usable jar
 * here (AARs without their R classes), so this is a plain working list: a ScrollView whose one
 * child is a vertical LinearLayout holding one row per adapter item. Rows are made and bound by
 * the adapter's onCreateViewHolder/onBindViewHolder and kept in step by its notify calls; no rows
 * are recycled. Scrolling (touch, scrollBy, scrollToPosition) and layouts that change the visible
 * rows are reported to the OnScrollListeners as onScrolled(dx, dy), as the real one does.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final long NO_ID = -1;
    public static final int NO_POSITION = -1;

    /** Holds the rows; child i is the item view of holders.get(i), bound to adapter position i. */
    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private Adapter adapter;
    private boolean hasFixedSize;
    private int pendingScrollPosition = NO_POSITION;
    private int reportedFirst = NO_POSITION;
    private int reportedLast = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The real one uses this hint to skip relayouts; this list lays out after every change, so it is only kept. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    /** Replaces the adapter: the old rows go, and one row is made and bound per item of the new one. */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        removeRows(0, holders.size());
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            insertRows(0, adapter.getItemCount());
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    /**
     * Scrolls the least amount that shows the row at position. Before the first layout (or while
     * one is pending) the row is put at the top once laid out.
     */
    public void scrollToPosition(int position) {
        if (position < 0 || position >= holders.size())
            return;
        if (!isLaidOut() || isLayoutRequested()) {
            pendingScrollPosition = position;
            return;
        }
        View row = rows.getChildAt(position);
        int top = rows.getTop() + row.getTop();
        int bottom = rows.getTop() + row.getBottom();
        if (top < viewportTop())
            scrollTo(0, top - getPaddingTop());
        else if (bottom > viewportBottom())
            scrollTo(0, bottom - getHeight() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < holders.size())
            scrollTo(0, rows.getTop() + rows.getChildAt(pendingScrollPosition).getTop() - getPaddingTop());
        pendingScrollPosition = NO_POSITION;
        // As the real one, a layout that changes which rows are visible is reported as a scroll of 0.
        if (firstVisible() != reportedFirst || lastVisible() != reportedLast)
            dispatchScrolled(0, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchScrolled(l - oldl, t - oldt);
    }

    private void dispatchScrolled(int dx, int dy) {
        reportedFirst = firstVisible();
        reportedLast = lastVisible();
        for (OnScrollListener listener : new ArrayList<>(scrollListeners))
            listener.onScrolled(this, dx, dy);
    }

    private int viewportTop() {
        return getScrollY() + getPaddingTop();
    }

    private int viewportBottom() {
        return getScrollY() + getHeight() - getPaddingBottom();
    }

    /** Adapter position of the first row that shows at least partly, or NO_POSITION. */
    int firstVisible() {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (shows(i, false))
                return i;
        return NO_POSITION;
    }

    /** Adapter position of the last row that shows at least partly, or NO_POSITION. */
    int lastVisible() {
        for (int i = rows.getChildCount() - 1; i >= 0; i--)
            if (shows(i, false))
                return i;
        return NO_POSITION;
    }

    /** Adapter position of the first row that shows completely, or NO_POSITION. */
    int firstCompletelyVisible() {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (shows(i, true))
                return i;
        return NO_POSITION;
    }

    private boolean shows(int index, boolean completely) {
        if (!isLaidOut() || getHeight() == 0)
            return false;
        View row = rows.getChildAt(index);
        int top = rows.getTop() + row.getTop();
        int bottom = rows.getTop() + row.getBottom();
        if (completely)
            return top >= viewportTop() && bottom <= viewportBottom();
        return bottom > viewportTop() && top < viewportBottom();
    }

    private ViewHolder createHolder(int position) {
        int viewType = adapter.getItemViewType(position);
        ViewHolder holder = adapter.onCreateViewHolder(this, viewType);
        holder.itemViewType = viewType;
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int position) {
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
    }

    private void insertRows(int start, int count) {
        for (int i = start; i < start + count; i++) {
            ViewHolder holder = createHolder(i);
            holders.add(i, holder);
            rows.addView(holder.itemView, i);
        }
        for (int i = start + count; i < holders.size(); i++)
            holders.get(i).position = i;
        for (int i = start; i < start + count; i++)
            bind(holders.get(i), i);
    }

    private void removeRows(int start, int count) {
        for (int i = start + count - 1; i >= start; i--) {
            holders.remove(i).position = NO_POSITION;
            rows.removeViewAt(i);
        }
        for (int i = start; i < holders.size(); i++)
            holders.get(i).position = i;
    }

    private void changeRows(int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (holders.get(i).itemViewType != adapter.getItemViewType(i)) {
                removeRows(i, 1);
                insertRows(i, 1);
            } else {
                bind(holders.get(i), i);
            }
        }
    }

    /** Brings the rows in step with the whole adapter, reusing the rows that exist. */
    private void reloadRows() {
        int count = adapter.getItemCount();
        if (holders.size() > count)
            removeRows(count, holders.size() - count);
        int kept = holders.size();
        changeRows(0, kept);
        insertRows(kept, count - kept);
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null)
                recyclerView.reloadRows();
        }

        public final void notifyItemInserted(int position) {
            if (recyclerView != null)
                recyclerView.insertRows(position, 1);
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /** The adapter position of the item this row shows, or NO_POSITION once it is removed. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class OnScrollListener {

        /** Called after a scroll by dx, dy pixels, and with 0, 0 after a layout that changes the visible rows. */
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
