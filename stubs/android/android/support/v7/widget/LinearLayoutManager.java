/*
 * Small stand-in for the Android support library class android.support.v7.widget.LinearLayoutManager
 * (vertical). The support library ships no usable jar here; RecyclerView's stand-in lays out its
 * rows itself, and this answers the counts and positions the app asks for from those rows.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The number of rows that show at least partly. */
    public int getChildCount() {
        if (recyclerView == null)
            return 0;
        int first = recyclerView.firstVisible();
        return first == RecyclerView.NO_POSITION ? 0 : recyclerView.lastVisible() - first + 1;
    }

    /** The number of items in the adapter. */
    public int getItemCount() {
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public int findFirstVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstVisible() : RecyclerView.NO_POSITION;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisible() : RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null)
            recyclerView.scrollToPosition(position);
    }
}
