/*
 * Lists results for a fixed query. createLoader asks MediaSearchProvider with the query as the
 * only selection argument and copies each row's suggestion columns into a SearchResultInfo. It
 * returns an IndexLoader over that list. The adapter binds a title, a secondary line and an icon
 * resource per row through a ViewHolder. Its filter provider narrows the loader's current cursor
 * by title. createLoader does not assign mLoader itself, so initLoader must run before the filter
 * does.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.MediaSearchProvider;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class SearchResultModel extends IndexModel {
    public static final String _ID = "_id";
    public static final String IMAGE = "image";
    public static final String TEXT = "text";
    public static final String TITLE = "title";
    public static final String URI = "uri";
    /**
     * The column order must match SearchResultInfo.toMatrixValues.
     */
    public static final String[] COLS = { _ID, IMAGE, TEXT, TITLE, URI };

    public static final int INDEX_IMAGE = 1;
    public static final int INDEX_TEXT = 2;
    public static final int INDEX_TITLE = 3;
    public static final int INDEX_URI = 4;

    /**
     * Fixed at construction; each createLoader call runs the same query again.
     */
    private String mQuery;

    public SearchResultModel(String query) {
        super();

        mQuery = query;

        mAdapter = new SearchResultAdapter(null);
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return new IndexCursor<SearchResultInfo>(
                        COLS, (IndexCursor<SearchResultInfo>) mLoader.cursor,
                        constraint.toString());
            }
        });
    }

    @Override
    protected IndexLoader<SearchResultInfo> createLoader() {
        // A null projection asks for all columns. The query text reaches the provider only as the
        // argument for the single placeholder in the selection.
        Cursor mediaCursor = ApplicationInstance
                .getContext()
                .getContentResolver()
                .query(MediaSearchProvider.URI, null, " ? ",
                        new String[] { mQuery }, null);

        List<SearchResultInfo> list = new ArrayList<SearchResultInfo>();

        // A null cursor gives an empty list and a loader with no rows. The cursor is closed once
        // its rows are copied, because the list keeps everything needed.
        if (mediaCursor != null) {
            while (mediaCursor.moveToNext()) {
                list.add(new SearchResultInfo(mediaCursor));
            }
            mediaCursor.close();
        }

        return new IndexLoader<SearchResultInfo>(COLS, list);
    }

    protected String getExtraQueryKey() {
        return null;
    };

    protected String getExtraQueryValue() {
        return null;
    };

    public class SearchResultAdapter extends IndexAdapter {
        public SearchResultAdapter(Cursor cur) {
            // Empty from/to arrays map no columns; bindView fills every view itself.
            super(ApplicationInstance.getContext(),
                    R.layout.li_index_search_result, cur, new String[] {},
                    new int[] {}, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The li_index_search_result layout must contain these ids; the holder stored as the
            // tag saves repeated lookups.
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();

            vh.image = (ImageView) v.findViewById(R.id.image);
            vh.title = (TextView) v.findViewById(R.id.title);
            vh.text = (TextView) v.findViewById(R.id.text);

            v.setTag(vh);

            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) v.getTag();
            String value = null;

            // The TITLE column fills the view with id text, and the TEXT column fills the view
            // with id title.
            value = cursor.getString(INDEX_TITLE);
            if (null != value) {
                vh.text.setText(value);
            } else {
                // Cleared explicitly so a recycled row shows no earlier title.
                vh.text.setText(null);
            }

            value = cursor.getString(INDEX_TEXT);
            if (null != value) {
                vh.title.setText(value);
                vh.title.setVisibility(View.VISIBLE);
            } else {
                // A missing secondary line hides its view; the other branch shows it again for
                // recycled rows.
                vh.title.setVisibility(View.GONE);
            }

            // The image column holds a drawable resource id taken from suggest_icon_1.
            vh.image.setImageResource(cursor.getInt(INDEX_IMAGE));
        }

        @Override
        protected PlayItem getPlayQItem(Cursor c) {
            // This bindView does not call IndexAdapter.bindView, so no in-list marker is set and
            // this null item is never looked up.
            return null;
        }

        class ViewHolder {
            ImageView image;
            TextView text;
            TextView title;
        }
    }

    public class SearchResultInfo extends IndexInfo {
        protected int image;
        protected String title;
        protected String text;
        protected String uri;

        /**
         * Reads the search-suggestion columns by name from the current row. name is set to the
         * title so that the shared filter matches titles.
         */
        public SearchResultInfo(Cursor cur) {
            image = cur.getInt(cur
                    .getColumnIndex("suggest_icon_1"));
            title = cur.getString(cur
                    .getColumnIndex("suggest_text_1"));
            name = title;
            text = cur.getString(cur
                    .getColumnIndex("suggest_text_2"));
            uri = cur.getString(cur
                    .getColumnIndex("suggest_intent_data"));
        }

        @Override
        public Object[] toMatrixValues(long id) {
            // Values follow COLS: image, title, text, then uri.
            return new Object[] { id, image, title, text, uri };
        }
    }
}
