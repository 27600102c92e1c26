/*
 * Builds the genre index. createLoader lists external media-store genres by name, ignoring case,
 * and runs one more query per genre to count its music members. It wraps the resulting GenreInfo
 * list in an IndexLoader and also stores that loader in mLoader. The adapter shows each genre's
 * name and song count. Its filter provider narrows the loader's current cursor, so a load must
 * have been delivered before any filtering runs.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.FilterQueryProvider;

import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.playq.playitem.GenreItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class GenreIndexModel extends IndexModel {
    public static final String _ID = "_id";
    public static final String GENRE_ID = "genre_id";
    public static final String GENRE_NAME = "genre_name";
    public static final String COUNT = "count";
    /**
     * The column order must match the array from GenreInfo.toMatrixValues, and INDEX_GENRE_ID and
     * INDEX_GENRE_NAME are positions in it.
     */
    public static final String[] COLS = { _ID, GENRE_ID, GENRE_NAME, COUNT };

    public static final int INDEX_GENRE_ID = 1;
    public static final int INDEX_GENRE_NAME = 2;

    public GenreIndexModel() {
        super();

        mAdapter = new GenreAdapter(null);
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // The new cursor reuses the source cursor's full list and closes the source, so
                // the filter always starts from every genre whatever filter ran before.
                return new IndexCursor<GenreInfo>(
                        COLS, (IndexCursor<GenreInfo>) mLoader.cursor,
                        constraint.toString());
            }
        });
    }

    @Override
    protected IndexLoader<GenreInfo> createLoader() {
        Context context = ApplicationInstance.getContext();

        String genresProj[] = { MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME };
        // The projection is empty because only the row count of the members query is used.
        String membersProj[] = {};

        List<GenreInfo> list = new ArrayList<GenreInfo>();

        Cursor genreCursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genresProj, null,
                null, MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ASC");

        if (genreCursor != null && genreCursor.moveToFirst()) {
            do {
                // Column 0 is Genres._ID and column 1 is NAME, in the order of genresProj.
                long genreId = genreCursor.getLong(0);
                // Only members with is_music=1 are counted. A null cursor leaves count at 0, so
                // the genre is still listed, with 0 songs.
                Cursor membersCursor = context
                        .getContentResolver()
                        .query(MediaStore.Audio.Genres.Members
                                .getContentUri("external", genreId),
                                membersProj, "is_music=1", null, null);
                int count = 0;
                if (membersCursor != null) {
                    count = membersCursor.getCount();
                    membersCursor.close();
                }
                list.add(new GenreInfo(genreId, genreCursor.getString(1), count));
            } while (genreCursor.moveToNext());
            genreCursor.close();
        } else {
            // With no cursor or no genre rows the list stays empty, and the loader yields a cursor
            // without rows.
            if (genreCursor != null) {
                genreCursor.close();
            }
            mLoader = new IndexLoader<GenreInfo>(COLS, list);
            return new IndexLoader<GenreInfo>(COLS, list);
        }
        return (IndexLoader<GenreInfo>) (mLoader = new IndexLoader<GenreInfo>(COLS, list));
    }

    public static class GenreAdapter extends IndexAdapter {
        public GenreAdapter(IndexCursor<GenreInfo> cursor) {
            super(ApplicationInstance.getContext(),
                    R.layout.li_index_genre,
                    cursor,
                    new String[] { GenreIndexModel.GENRE_NAME, GenreIndexModel.COUNT },
                    new int[] { R.id.big_text, R.id.small_text }, 0);
        }

        @Override
        protected PlayItem getPlayQItem(Cursor cursor) {
            // A row's play-queue item is built from the genre name alone, and
            // IndexAdapter.bindView uses it to find the row's place in the queue being picked.
            return new GenreItem(
                    ApplicationInstance.getContext(),
                    cursor.getString(INDEX_GENRE_NAME));
        }
    }

    /**
     * The name field comes from IndexInfo, so the shared filter matches on the genre name.
     */
    public static class GenreInfo extends IndexInfo {
        protected long genreId;
        protected int count;

        public GenreInfo(long genreId, String name, int count) {
            this.genreId = genreId;
            this.name = name;
            this.count = count;
        }

        @Override
        public Object[] toMatrixValues(long id) {
            // The count becomes localized text through R.string.song_count here, so the COUNT
            // column holds display text rather than a number.
            return new Object[] {
                    id,
                    genreId,
                    name,
                    ApplicationInstance.getContext().getString(R.string.song_count, count)
            };
        }
    }
}
