/*
 * Sorts the fetched songs by track ascending, ignoring the order preference.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

public class AlbumMediaListFragment extends FetchAudioListFragment{
	@Override
	protected String defineOrderedBy(){
		return "track ASC";
	}
}
