/*
 * Base for media models that hold a MusicPlaybackService reference, which is given at construction
 * and can be replaced through updateService.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.Context;

import org.taltalix.romulus.meridian.MusicPlaybackService;

public abstract class MusicBoundAbsMediaModel extends AlmightyAbsMediaModel {

	protected MusicPlaybackService mService;

	public MusicBoundAbsMediaModel(Context context, MusicPlaybackService service) {
		super(context);
		mService = service;
	}

	public void updateService(MusicPlaybackService service) {
		mService = service;
	}

}
