/*
 * Base for in-memory list indexes. A subclass builds a list of IndexInfo entries in createLoader.
 * IndexLoader turns that list into an IndexCursor in the background, and the subclass's
 * IndexAdapter binds rows to views. mLoader is the state shared by the loader side and the
 * adapters' filter providers, so initLoader must run before getLoader or filtering. Filtering
 * builds a new IndexCursor from an existing cursor's list, keeping entries whose name contains the
 * filter text.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.playq.PlayQPicker;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public abstract class IndexModel {
    protected IndexAdapter mAdapter;
    protected IndexLoader<? extends IndexInfo> mLoader;

    public IndexModel() {
    }

    public IndexAdapter getAdapter() {
        return mAdapter;
    }

    public IndexLoader<? extends IndexInfo> initLoader() {
        // Whatever createLoader returns becomes mLoader, replacing any value createLoader assigned
        // itself.
        return mLoader = createLoader();
    }

    public IndexLoader<? extends IndexInfo> getLoader() {
        return mLoader;
    }

    protected abstract IndexLoader<? extends IndexInfo> createLoader();

    public static class IndexCursor<T extends IndexInfo> extends MatrixCursor {
        protected List<T> mList;

        /**
         * Row ids come from getCount just before each addRow, so they run 0, 1, 2 in list order.
         */
        public IndexCursor(String[] columnNames, List<T> list) {
            super(columnNames);
            mList = list;

            for (T t : list) {
                addRow(t.toMatrixValues(getCount()));
            }
        }

        /**
         * Keeps the source's full list rather than its visible rows and then closes the source, so
         * the caller owns the new cursor. Ids are renumbered over matching entries only: with
         * [Rock, Pop, Jazz] and filter "o", Rock gets id 0 and Pop id 1.
         */
        public IndexCursor(String[] columnNames, IndexCursor<T> otherCursor,
                String filterStr) {
            super(columnNames);

            mList = otherCursor.mList;

            // A null or empty filter copies every entry.
            boolean noFilter = filterStr == null || filterStr.length() == 0;

            for (T t : mList) {
                if (noFilter || t.filter(filterStr)) {
                    addRow(t.toMatrixValues(getCount()));
                }
            }

            otherCursor.close();
        }
    }

    public abstract static class IndexInfo {
        protected String name;

        /**
         * Case-insensitive substring match: the name "Hip Hop" matches the filter "HOP".
         */
        public boolean filter(String filterStr) {
            String cond = name.toLowerCase();
            String queryStr = filterStr.toLowerCase();
            return cond.contains(queryStr);
        }

        public abstract Object[] toMatrixValues(long id);
    }

    /**
     * Caches the last delivered cursor. Restarting redelivers it at once and reloads only when
     * content changed or nothing is cached.
     */
    public static class IndexLoader<T extends IndexInfo> extends
            AsyncTaskLoader<IndexCursor<T>> {
        protected IndexCursor<T> cursor;
        protected String[] columns;
        protected List<T> indecies;

        public IndexLoader(String[] columns, List<T> index) {
            super(ApplicationInstance.getContext());
            this.indecies = index;
            this.columns = columns;
        }

        @Override
        protected void onStartLoading() {
            if (cursor != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(cursor);
            }

            if (takeContentChanged() || cursor == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        public void onCanceled(IndexCursor<T> cursor) {
            // A cancelled result is never delivered, so it is closed here instead of leaking.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            this.cursor = null;
        }

        @Override
        public void deliverResult(IndexCursor<T> cursor) {
            if (isReset()) {
                // A result came in while the loader is reset
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // The new cursor is cached and delivered before the old one is closed, so listeners
            // have already switched away from it. Delivering the same cursor again does not close
            // it.
            IndexCursor<T> oldCursor = this.cursor;
            this.cursor = cursor;

            if (isStarted()) {
                super.deliverResult(cursor);
            }

            if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }

        @Override
        public IndexCursor<T> loadInBackground() {
            // Each load builds a fresh cursor over the list given to the constructor, so the data
            // changes only when a new loader is created.
            return new IndexCursor<T>(columns, indecies);
        }
    }

    public abstract static class IndexAdapter extends SimpleCursorAdapter {
        public IndexAdapter(Context c, int l, Cursor cur, String[] from, int[] to,
                int flags) {
            // SimpleCursorAdapter always gets flags 0, whatever is passed.
            super(c, l, cur, from, to, 0);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            // The row layout must contain R.id.inlist. While picking, it shows the row's 1-based
            // position in the picked queue: indexOf 0 shows "1", and -1 shows the hyphen string.
            TextView inList = (TextView) v.findViewById(R.id.inlist);
            if (PlayQPicker.isPicking()) {
                inList.setVisibility(View.VISIBLE);
                int idx = PlayQPicker.getPlayQ().indexOf(getPlayQItem(c));

                if (idx < 0)
                    inList.setText(R.string.hifen);
                else
                    inList.setText(String.valueOf(idx + 1));
            } else {
                inList.setVisibility(View.GONE);
            }

            // The superclass binds the mapped from/to columns after the marker is set.
            super.bindView(v, context, c);
        }

        protected abstract PlayItem getPlayQItem(Cursor c);
    }
}
