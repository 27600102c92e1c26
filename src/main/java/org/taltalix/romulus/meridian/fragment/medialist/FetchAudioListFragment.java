/*
 * Lists the songs whose column, named by the single argument's key, equals that argument's string
 * value, and names its chain after that pair.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.meridian.core.Utils;

public class FetchAudioListFragment extends AudioListFragment{
	protected String fetch;
	protected String key;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The single argument's key names the column, its value the value to fetch
		Bundle b = getArguments();
		// The arguments must hold at least one key, because iterator().next() throws on an empty
		// bundle.
		key = b.keySet().iterator().next();
		fetch = b.getString(key);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(generateChainName());
	}

	@Override
	protected AudioTagCursor createAudioTagCursor(){
		// The fetched value goes into the bound arguments for "key=?", while key itself is pasted
		// in as the column name. With key "album", the clause starts "album=? AND is_music=1 ".
		Utils.QueryParam mediaFolderParam = Utils.getMediaFolderParam(new String[]{fetch});
		return AudioTagManager.createTag(
				getActivity(),
				key + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1 " + mediaFolderParam.clause,
				mediaFolderParam.args,
				defineOrderedBy());
	}

	@Override
	protected Uri generateChainUri(){
		return Uri.fromParts(key, fetch, null);
	}

	@Override
	protected String generateChainName(){
		return Utils.convertFetchKeyToTitlePrefix(key) + ": " + fetch;
	}
}
