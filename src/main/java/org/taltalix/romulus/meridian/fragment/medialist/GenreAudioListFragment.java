/*
 * Lists the songs of one genre, named by the fetched value, in two steps. First it looks up the
 * genre's id by name in MediaStore. Then it reads that genre's member rows through the tag library
 * and keeps those that pass the rating filter. The argument key plays no part in the query, and
 * because the loader is replaced, the inherited createAudioTagCursor and defineOrderedBy are not
 * used.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.mediainfo.DBAudioAbsInfo;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.MusicBoundAbsMediaModel;

public class GenreAudioListFragment extends FetchAudioListFragment{
	@Override
	protected MusicBoundAbsMediaModel createModel(MusicPlaybackService service){
		return new MusicBoundAbsMediaModel(getActivity(), service){
			@Override
			protected AbsMediaModel.MediaLoader<AlmightyAbsMediaModel.AlmightyMediaInfo> createLoader(){
				ArrayList<AlmightyAbsMediaModel.AlmightyMediaInfo> mediaCollects = new ArrayList<>();
				Context context = ApplicationInstance.getContext();
				ContentResolver resolver = context.getContentResolver();
				String[] ccols = new String[]{
						MediaStore.Audio.Genres._ID
				};
				String whereclause = MediaStore.Audio.Genres.NAME + "=?";
				String[] wargs = new String[]{GenreAudioListFragment.this.fetch};
				// A null cursor gives an empty list; a name with no match closes the cursor and
				// also gives an empty list.
				Cursor c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, ccols, whereclause, wargs, null);
				if(c == null){
					return new AbsMediaModel.MediaLoader<>(AlmightyAbsMediaModel.COLS, mediaCollects);
				}else if(c.moveToFirst()){
					// Only the first matching genre row is used.
					long genreid = c.getLong(c.getColumnIndex(MediaStore.Audio.Genres._ID));
					c.close();
					// Only order preference "3" changes the sort, to album then track; every other
					// value sorts by title.
					String targetCol = (PreferenceManager.getDefaultSharedPreferences(context).getString("pref_order_by_key", "0").equals("3"))
							? MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK
							: MediaStore.Audio.Media.TITLE;

					AudioTagManager.openAdapter();
					Utils.QueryParam mediaFolderParam = Utils.getMediaFolderParam();
					// Queries the genre's members URI on the external volume, limited to music in
					// the media folders.
					AudioTagCursor tc = AudioTagManager.createTag(
							context,
							MediaStore.Audio.Genres.Members.getContentUri("external", genreid),
							MediaStore.Audio.Media.IS_MUSIC + "=1" + mediaFolderParam.clause,
							mediaFolderParam.args,
							targetCol + " ASC");
					if(tc == null){
						AudioTagManager.closeAdapter();
						Utils.showToast(GenreAudioListFragment.this.getActivity(), R.string.access_denied);
						return new AbsMediaModel.MediaLoader<>(COLS, mediaCollects);
					}
					boolean showUnrated = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_unrated_key", true);
					int ratingThreshold = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_rating_threshold_key", 0);
					while(tc.moveToNext()){
						int rating = tc.getRating();
						// Unlike the base loader, this filter applies even at a threshold of 0. In
						// that case every rating of 0 or more passes, and negative ratings pass
						// only when unrated songs are shown. No last-played icon is set here.
						if(((rating <= 0) && showUnrated) || (rating >= ratingThreshold)){
							mediaCollects.add(DBAudioAbsInfo.makeInfoFromTagCursor(tc));
						}
					}
					tc.close();
					AudioTagManager.closeAdapter();
				}else{
					c.close();
				}
				return new AbsMediaModel.MediaLoader<>(AlmightyAbsMediaModel.COLS, mediaCollects);
			}
		};
	}

}
