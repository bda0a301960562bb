// Stand-in for com.commonsware.cwac.adapter.EndlessAdapter of the cwac-endless library (not served
// by any Maven registry); written from this project's callers (EnrollActivity.SearchAdapter).
package com.commonsware.cwac.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps an adapter and adds a pending row after its rows while more may come. Showing that row
 * runs cacheInBackground() on a background thread, then appendCachedData() on the UI thread.
 * Appending stops when cacheInBackground() returns false or throws; restartAppending() resumes it.
 */
public abstract class EndlessAdapter extends BaseAdapter {
    private final Context context;
    private final ListAdapter wrapped;
    private final int pendingLayoutResource;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View pendingView;
    private boolean keepOnAppending = true;
    private boolean loading = false;
    /** Raised by restartAppending, so a load started before it is discarded. */
    private int generation = 0;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingLayoutResource) {
        this.context = context;
        this.wrapped = wrapped;
        this.pendingLayoutResource = pendingLayoutResource;
    }

    /** Runs off the UI thread; fetches the next rows and returns whether more may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Runs on the UI thread after a successful cacheInBackground; adds the fetched rows. */
    protected abstract void appendCachedData();

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    public void restartAppending() {
        keepOnAppending = true;
        generation++;
    }

    private boolean isPending(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (pendingView == null) {
            pendingView = LayoutInflater.from(context).inflate(pendingLayoutResource, parent, false);
        }
        if (!loading) {
            load();
        }
        return pendingView;
    }

    private void load() {
        loading = true;
        final int started = generation;
        // Each load runs on a new Thread, where the library uses an AsyncTask. Rows are appended
        // only when the main looper runs the posted step, so a Robolectric test must idle it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean more = false;
                boolean fetched = false;
                try {
                    more = cacheInBackground();
                    fetched = true;
                } catch (Exception e) {
                    Log.e("EndlessAdapter", "Loading more rows failed", e);
                }
                final boolean hasMore = more;
                final boolean append = fetched;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        // A load from before restartAppending is dropped; the pending row then
                        // starts a fresh one.
                        if (started == generation) {
                            keepOnAppending = hasMore;
                            if (append) {
                                appendCachedData();
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
