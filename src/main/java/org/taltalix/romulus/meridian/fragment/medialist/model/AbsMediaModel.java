/*
 * Base model pairing a list adapter with a loader over a fixed list of media info objects. The
 * loader turns the info list into a MatrixCursor whose rows come from each info's toMatrixValues,
 * caches the last cursor and closes replaced ones. getUriList and getPlayableUriList pass the info
 * list's paths through MixedMediaDBCursor and keep entries with a playable MIME type, or every
 * entry when the "pref_play_hidden_key" preference is true. MediaCursor can also be built as a
 * title-filtered copy of an existing cursor.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.SimpleCursorAdapter;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.Utils;

/**
 * Abstract iterator style model used for Media storage, displaying, and dataset control
 * <p/>
 *
 */
public abstract class AbsMediaModel {
    /**
     * Column name under which rows store the media URI, read back on item clicks.
     */
    public final static String URI = "uri";
    protected AbsMediaAdapter mAdapter;
    protected MediaLoader<? extends AbsMediaInfo> mLoader;
    protected int mLastPosition = 0;

    public AbsMediaAdapter getAdapter() {
        return mAdapter;
    }

    protected void setLastPosition(int lastPosition) {
        mLastPosition = lastPosition;
    }

    /**
     * mLoader is replaced only when createLoader returns a loader; a null result leaves the
     * previous loader in place and returns null.
     */
    public MediaLoader<? extends AbsMediaInfo> initLoader() {
        MediaLoader<? extends AbsMediaInfo> loader = createLoader();

        if (null == loader) {
            return null;
        }

        mLoader = loader;
        return mLoader;
    }

    protected abstract MediaLoader<? extends AbsMediaInfo> createLoader();

    public void setLoader(MediaLoader<? extends AbsMediaInfo> loader) {
        mLoader = loader;
    }

    public MediaLoader<? extends AbsMediaInfo> getLoader() {
        return mLoader;
    }

    /**
     * The loader is created on demand, so this can be called before any load has run.
     */
    public ArrayList<Uri> getUriList() {
        if (null == mLoader) {
            mLoader = initLoader();
        }

        List<? extends AbsMediaInfo> infos = mLoader.getInfoList();
        ArrayList<String> pathList = new ArrayList<>();

        for (int i = 0; i < infos.size(); i++) {
            AbsMediaInfo info = infos.get(i);
            if (info != null) {
                // Only the path part of each URI is collected, and null infos are skipped.
                pathList.add(info.getUri().getPath());
            }
        }

        // An empty path list returns a new empty list without opening the database cursor.
        if (pathList.size() == 0) {
            return new ArrayList<>();
        }

        ArrayList<Uri> newList = new ArrayList<>();
        MixedMediaDBCursor cursor = new MixedMediaDBCursor(pathList);

        boolean showAllMedia = ApplicationInstance.getSharedPreferences().getBoolean("pref_play_hidden_key", false);

        // The do-while reads the cursor before the first moveToNext, so it relies on the cursor
        // already being positioned on its first row.
        do {
            if (showAllMedia || Utils.isPlayableMime(cursor.getMime())) {
                newList.add(cursor.getUri());
            }
        } while (cursor.moveToNext());
        cursor.close();

        return newList;
    }

    /**
     * retrieve playable media uri list from a MediaLoader instance
     *
     * @return uri list
     */
    public ArrayList<Uri> getPlayableUriList() {
        // Unlike getUriList, mLoader is used directly here without being created on demand.
        List<? extends AbsMediaInfo> infos = mLoader.getInfoList();
        ArrayList<String> pathList = new ArrayList<>();

        for (int i = 0; i < infos.size(); i++) {
            AbsMediaInfo info = infos.get(i);
            if (info != null) {
                Uri uri = info.getUri();

                // The scheme is lowercased. File URIs are kept only if their path is an existing
                // regular file, and then as the path. Schemes starting with "http" or "rtsp" are
                // kept as the full URI string. Null and other schemes are dropped.
                String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : null;
                if (scheme != null) {
                    if (scheme.equals("file")) {
                        String path = uri.getPath();
                        File f = new File(path);
                        if (f.isFile()) {
                            pathList.add(path);
                        }
                    } else if (scheme.toLowerCase().startsWith("http") || scheme.toLowerCase().startsWith("rtsp")) {
                        pathList.add(uri.toString());
                    }
                }
            }
        }

        if (pathList.size() == 0) {
            return new ArrayList<>();
        }

        ArrayList<Uri> newList = new ArrayList<>();
        MixedMediaDBCursor cursor = new MixedMediaDBCursor(pathList);

        boolean showAllMedia = ApplicationInstance.getSharedPreferences().getBoolean("pref_play_hidden_key", false);

        do {
            // Besides playable MIME types, any MIME containing "network" is accepted, so stream
            // entries are kept.
            if (showAllMedia || Utils.isPlayableMime(cursor.getMime()) || cursor.getMime().contains("network")) {
                newList.add(cursor.getUri());
            }
        } while (cursor.moveToNext());
        cursor.close();

        return newList;
    }

    /**
     * default MediaLoader
     */
    public static class MediaLoader<T extends AbsMediaInfo> extends AsyncTaskLoader<MediaCursor<T>> {
        /**
         * The info list is fixed at construction, and every load rebuilds a cursor from it.
         */
        protected List<T> infos;
        protected MediaCursor<T> cursor;
        protected String[] columns;

        public MediaLoader(String[] columns, List<T> infos) {
            super(ApplicationInstance.getContext());
            this.infos = infos;
            this.columns = columns;
        }

        @Override
        protected void onStartLoading() {
            // A cached cursor is delivered immediately. A new load is forced only when content
            // changed or nothing is cached yet.
            if (cursor != null) {
                deliverResult(cursor);
            }
            if (takeContentChanged() || cursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        public void onCanceled(MediaCursor<T> cursor) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        @Override
        protected void onReset() {
            // Stops loading, then closes and clears the cached cursor so that the next start
            // forces a fresh load.
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            this.cursor = null;
        }

        @Override
        public void deliverResult(MediaCursor<T> cursor) {
            // Results arriving after a reset are closed and dropped instead of being cached.
            if (isReset()) {
                // An async query came in while the loader is reset
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }


            // The new cursor is cached and delivered before the old one is closed, so consumers
            // switch away first. The same instance is never closed against itself.
            MediaCursor<T> oldCursor = this.cursor;
            this.cursor = cursor;

            if (isStarted()) {
                super.deliverResult(cursor);
            }

            if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }

        @Override
        public MediaCursor<T> loadInBackground() {
            // Each background load wraps the same info list in a new cursor.
            return new MediaCursor<>(columns, infos);
        }

        public List<T> getInfoList() {
            return infos;
        }
    }

    public static abstract class AbsMediaAdapter extends SimpleCursorAdapter {
        public AbsMediaAdapter(Context context, int layout, String[] from, int[] to, int flags) {
            // The adapter starts without a cursor, and the flags argument is not passed on; 0 is
            // always used.
            super(context, layout, null, from, to, 0);
        }
    }

    public static abstract class AbsMediaInfo {
        protected Uri uri;
        protected String title = "";

        protected AbsMediaInfo(Uri uri, String title) {
            this.uri = uri;
            this.title = title;
        }

        public boolean filter(String s) {
            // Case-insensitive substring match on the title, e.g. title "Road Trip" passes filter
            // "trip".
            return title.toLowerCase().contains(s.toLowerCase());
        }

        public Uri getUri() {
            return uri;
        }

        public String getTitle() {
            return title;
        }

        public abstract Object[] toMatrixValues(long id);
    }

    public static class MediaCursor<T extends AbsMediaInfo> extends MatrixCursor {
        protected List<T> mList;

        /**
         * Row ids are the cursor's row count before each add, so ids run 0, 1, 2 in list order.
         */
        public MediaCursor(String[] columns, List<T> list) {
            super(columns);

            mList = list;

            for (T info : mList) {
                addRow(info.toMatrixValues(this.getCount()));
            }
        }

        /**
         * A null or empty filter keeps every row. Kept rows are renumbered from 0, so an item's id
         * can differ from its id in the original cursor. The info list is shared, and the original
         * cursor is closed, so callers must not use it afterwards.
         */
        public MediaCursor(String[] columns, MediaCursor<T> originalCursor, String filter) {
            super(columns);

            mList = originalCursor.mList;
            boolean allPassed = (null == filter || filter.length() == 0);
            for (T info : mList) {
                if (allPassed || info.filter(filter)) {
                    addRow(info.toMatrixValues(this.getCount()));
                }
            }

            originalCursor.close();
        }
    }
}
