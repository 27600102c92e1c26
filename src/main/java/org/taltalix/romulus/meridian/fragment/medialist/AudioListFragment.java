/*
 * Builds a song list bound to the playback service. The model's loader opens the tag adapter and
 * asks createAudioTagCursor for a cursor limited to music in the media folders and sorted by
 * defineOrderedBy. It turns each row into a media info. Subclasses narrow or reorder the list by
 * overriding those two methods. When loading finishes, the list scrolls to the last played song
 * unless a play queue is being picked.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.Loader;

import java.util.ArrayList;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.MChain;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.mediainfo.DBAudioAbsInfo;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.MusicBoundAbsMediaModel;
import org.taltalix.romulus.meridian.playq.PlayQPicker;

import tw.norlara.common.SLog;

public abstract class AudioListFragment extends MusicBoundMediaFragment<DBAudioAbsInfo>{
	@Override
	protected MusicBoundAbsMediaModel createModel(MusicPlaybackService service){
		return new MusicBoundAbsMediaModel(getActivity(), service){
			// Runs the whole query when the loader asks for data; the adapter opened first is
			// closed again before the list is returned.
			@Override
			protected AbsMediaModel.MediaLoader<AlmightyAbsMediaModel.AlmightyMediaInfo> createLoader(){
				ArrayList<AlmightyAbsMediaModel.AlmightyMediaInfo> mediaCollects = new ArrayList<>();
				AudioTagManager.openAdapter();
				AudioTagCursor audioTagCursor = AudioListFragment.this.createAudioTagCursor();
				// A null cursor is treated as denied access: the adapter is closed, a toast is
				// shown and an empty list is returned.
				if(audioTagCursor == null){
					AudioTagManager.closeAdapter();
					Utils.showToast(AudioListFragment.this.getActivity(), R.string.access_denied);
					return new AbsMediaModel.MediaLoader<>(COLS, mediaCollects);
				}

				Uri lastPlayUri = MChain.getLastPlayedUri();
				String lastPlay = lastPlayUri.getPath();
				try{
					// A threshold above 0 turns on rating filtering; 0, the default, or less keeps
					// every row without reading ratings.
					int ratingThreshold = ApplicationInstance.getSharedPreferences().getInt("pref_rating_threshold_key", 0);
					if(ratingThreshold > 0){
						boolean showUnrated = ApplicationInstance.getSharedPreferences().getBoolean("pref_show_unrated_key", true);
						// Read the cursor in batches of 500 rows
						for(int i = 0; i < audioTagCursor.getCount(); i += 500){
							for(int j = i; (j < audioTagCursor.getCount()) && (j < (i + 500)); j++){
								audioTagCursor.moveToNext();
								int rating = audioTagCursor.getRating();
								// Rows rated 0 or less pass only when unrated songs are shown; the
								// others need at least the threshold. With a threshold of 3, a
								// rating of 4 passes, 2 is dropped, and 0 passes only if
								// showUnrated is set.
								if(((rating <= 0) && showUnrated) || (rating >= ratingThreshold)){
									AlmightyAbsMediaModel.AlmightyMediaInfo infoCollect = DBAudioAbsInfo.makeInfoFromTagCursor(audioTagCursor);
									// Marks the last played song with the last-played icon, which
									// is done only in the filtered branch.
									if(audioTagCursor.getPath().equals(lastPlay)){
										infoCollect.icon = R.drawable.bar_last;
									}
									mediaCollects.add(infoCollect);
								}
							}
						}
					}else{
						for(int i = 0; i < audioTagCursor.getCount(); i += 500){
							for(int j = i; (j < audioTagCursor.getCount()) && (j < (i + 500)); j++){
								audioTagCursor.moveToNext();
								mediaCollects.add(DBAudioAbsInfo.makeInfoFromTagCursor(audioTagCursor));
							}
						}
					}
				}catch(Exception e){
					// A failure while reading is logged, and the rows collected so far are still
					// returned.
					SLog.e("", e);
				}

				audioTagCursor.close();
				AudioTagManager.closeAdapter();
				return new AbsMediaModel.MediaLoader<>(AlmightyAbsMediaModel.COLS, mediaCollects);
			}
		};
	}

	@Override
	protected AbsMediaModel getModel(){
		return mModel;
	}

	/**
	 * Maps the stored order preference, a numeric string defaulting to "0", to a sort clause: "3"
	 * gives album then track then title, "1" newest added first, "2" file path, and "0" or any
	 * other number the title key.
	 */
	protected String defineOrderedBy(){
		String orderedBy;
		String pref = ApplicationInstance.getSharedPreferences().getString("pref_order_by_key", "0");
		int ob = Integer.parseInt(pref);
		switch(ob){
			case 3:
				orderedBy = MediaStore.Audio.Media.ALBUM + " ASC, "
						+ MediaStore.Audio.Media.TRACK + " ASC, "
						+ MediaStore.Audio.Media.TITLE + " ASC";
				break;
			case 1:
				orderedBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";
				break;
			case 2:
				orderedBy = MediaStore.Audio.Media.DATA + " ASC";
				break;
			case 0:
			default:
				orderedBy = MediaStore.Audio.Media.TITLE_KEY;
				break;
		}
		return orderedBy;
	}

	/**
	 * Selects music rows inside the configured media folders; the folder helper supplies both the
	 * extra clause and its bound arguments.
	 */
	protected AudioTagCursor createAudioTagCursor(){
		Utils.QueryParam mediaFolderParam = Utils.getMediaFolderParam();
		return AudioTagManager.createTag(
				getActivity(),
				MediaStore.Audio.Media.IS_MUSIC + "=1 " + mediaFolderParam.clause,
				mediaFolderParam.args,
				defineOrderedBy());
	}

	@Override
	public void onLoadFinished(Loader<AbsMediaModel.MediaCursor<DBAudioAbsInfo>> loader, AbsMediaModel.MediaCursor<DBAudioAbsInfo> data){
		super.onLoadFinished(loader, data);
		if(!PlayQPicker.isPicking()){
			//scroll to the song played last, if there is one
			Uri lastPlayed = MChain.getLastPlayedUri();
			// indexOf returns -1 when the last played URI is not in this list, and then no scroll
			// happens.
			int pos = getModel().getUriList().indexOf(lastPlayed);
			if(pos >= 0){
				getListView().requestFocusFromTouch();
				getListView().setSelection(pos);
			}
		}
	}
}
