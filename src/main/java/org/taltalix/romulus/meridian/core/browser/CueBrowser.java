package org.taltalix.romulus.meridian.core.browser;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.chain.CueMChain;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;

/**
 * Plays a cue sheet: the player gets a "cue" chain named by the sheet's path, from its first
 * file.
 */
public class CueBrowser {

	public static void startActivity(Context ctx, File cueFile) {
		CueMChain chain = CueMChain.load(ctx, cueFile);
		if (chain.getCueSheet() == null || chain.getCueSheet().getFileData().isEmpty())
			return;
		String mediaFile = chain.getCueSheet().getFileData().get(0).getFile();
		// A FILE name without a leading slash is relative to the sheet's folder.
		if (!mediaFile.startsWith("/"))
			mediaFile = cueFile.getParent() + "/" + mediaFile;
		Uri uri = Utils.pathToUri(mediaFile);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(uri);
		ChainFrame frame = new ChainFrame(chain.getFrame().getChainUri(), cueFile.getPath(), uris);
		MusicPlayActivity.launch(ctx, frame, uri);
	}
}
