/*
 * Builds the list shown for a play queue by turning each queued URI into a media info object and
 * dropping those that give none. createLoader picks one of two fill paths from the queue's order
 * scope. One sorts the whole queue at once. The other sorts each of the queue's separated groups
 * on its own and joins them in group order. Both turn file URIs into real paths and walk them in
 * batches of 500 beside one MixedMediaDBCursor and a tag cursor per batch, building each entry in
 * makeMediaInfo.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.FilterQueryProvider;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.mediainfo.DBAudioAbsInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.NetMediaInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.UnknownMediaInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.VideoFileInfo;
import org.taltalix.romulus.meridian.playq.PlayQ;

public class PlayQMediaModel extends AlmightyAbsMediaModel {
	
	/**
	 * Source of the URI lists, order scope and sort order; both fill methods return an empty list
	 * when it is null.
	 */
	private PlayQ mPlayQ;
	
	public PlayQMediaModel(Context context, PlayQ playq) {
		super(context);
		this.mPlayQ = playq;
		this.mAdapter = new AlmightyMediaAdatper(context);
		// Filtering builds a new cursor over the loader's current cursor with the typed text, so
		// it needs createLoader to have run first.
		this.mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				String cs = constraint.toString();
				return new MediaCursor<AlmightyMediaInfo>(COLS, (MediaCursor<AlmightyMediaInfo>) mLoader.cursor, cs);
			}
		});
	}

	@Override
	protected MediaLoader<? extends AbsMediaInfo> createLoader() {
		ArrayList<AlmightyMediaInfo> l = null;
		// Any non-zero scope sorts the queue as one list; zero keeps each group apart.
		if (mPlayQ.getOrderScope() != 0) {
			l = fillPlayQWhole();
		} else {
			l = fillPlayQSeparated();
		}
		// The star threshold is applied after sorting, so it filters the already ordered list.
		l = applyStarThreshold(l);
		return new MediaLoader<AlmightyMediaInfo>(COLS, l);
	}
	
	private ArrayList<AlmightyMediaInfo> fillPlayQSeparated() {
		ArrayList<AlmightyMediaInfo> rgl = new ArrayList<AlmightyMediaInfo>();
		if (mPlayQ == null) return rgl;
		
		ArrayList<ArrayList<Uri>> paths = mPlayQ.getSeparatedUriList();
		
		ArrayList<Uri> whole_path = new ArrayList<Uri>();
		// Cumulative end positions of the groups in the flattened list; e.g. groups of 3, 0 and 2
		// paths give [3, 5], since the empty group repeats 3 and is skipped.
		ArrayList<Integer> ls = new ArrayList<Integer>();
		ArrayList<String> plain_paths = new ArrayList<String>();
		int pathWholeIndex = 0;
		for (ArrayList<Uri> pArr : paths) {
			for (Uri p: pArr) {
				whole_path.add(p);
				pathWholeIndex++;
				// A URI with no scheme fails this test and is kept as its string form.
				if ("file".equals(p.getScheme())) {
					File f = new File(StorageUtils.toRealPath(p.getPath()));
					String fp = StorageUtils.getPathWorkAround(f);
					plain_paths.add(fp);
				} else plain_paths.add(p.toString());
			}
			if (!ls.contains(pathWholeIndex) && pathWholeIndex > 0) ls.add(pathWholeIndex);
		}
		
		int segment = 500; // paths handled per batch
		MixedMediaDBCursor mdc = new MixedMediaDBCursor(plain_paths);
		ArrayList<AlmightyMediaInfo> rels = new ArrayList<AlmightyMediaInfo>();
		for (int offset = 0; offset < plain_paths.size(); offset+=segment) {
			AudioTagManager.openAdapter();
			String[] filterArr = new String[
				(plain_paths.size()-offset > segment)?(segment):(plain_paths.size()-offset)];
			for (int k=0, t=offset; k<filterArr.length; k++, t++) filterArr[k] = plain_paths.get(t);
			AudioTagCursor _audiocursor = AudioTagManager.createTag(filterArr);
			
			for (int i = 0; i<filterArr.length; i++) {
				AlmightyMediaInfo ami = makeMediaInfo(filterArr, i, mdc, _audiocursor);
				if (ami != null) rels.add(ami);
				// When the running position reaches the next group end, that group's entries are
				// sorted alone and appended, which keeps groups in queue order.
				if (ls.get(0) == offset+i+1) {
					ls.remove(0);
					AlmightyAbsMediaModel.sort(rels, mPlayQ.getOrder());
					rgl.addAll(rels);
					rels = new ArrayList<AlmightyMediaInfo>();
				}
				// Stepped once per path, including skipped ones, so the cursor row stays matched
				// to the path being handled.
				mdc.moveToNext();
			}
			if (_audiocursor != null) _audiocursor.close();
		}
		mdc.close();
		AudioTagManager.closeAdapter();
		return rgl;
	}

	private ArrayList<AlmightyMediaInfo> fillPlayQWhole() {
		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<AlmightyMediaInfo> rgl = new ArrayList<AlmightyMediaInfo>();
		if (mPlayQ == null) return rgl;
		
		for (Uri p: mPlayQ.getWholeUriList()) {
			// URIs without a scheme are left out here, unlike the separated path.
			if (p.getScheme() != null) {
				if (p.getScheme().equals("file")) {
					File f = new File(StorageUtils.toRealPath(p.getPath()));
					String fp = StorageUtils.getPathWorkAround(f);
					paths.add(fp);
				} else paths.add(p.toString());
			}
		}
		
		ArrayList<String> ps = new ArrayList<String>();
		for (String p: paths) {
			if (p != null) ps.add(p);
		}
		paths = ps;
		
		int segment = 500; // paths handled per batch
		MixedMediaDBCursor mdc = new MixedMediaDBCursor(paths);
		for (int offset = 0; offset < paths.size(); offset+=segment) {
			AudioTagManager.openAdapter();
			String[] filterArr = new String[
				(paths.size()-offset > segment)?(segment):(paths.size()-offset)];
			for (int k=0, t=offset; k<filterArr.length; k++, t++) filterArr[k] = paths.get(t);
			AudioTagCursor _audiocursor = AudioTagManager.createTag(filterArr);
			
			for (int i = 0; i<filterArr.length; i++) {
				AlmightyMediaInfo ami = makeMediaInfo(filterArr, i, mdc, _audiocursor);
				if (ami != null) rgl.add(ami);
				mdc.moveToNext();
			}
			if (_audiocursor != null) _audiocursor.close();
		}
		mdc.close();
		// A single sort over the whole queue, after all batches.
		AlmightyAbsMediaModel.sort(rgl, mPlayQ.getOrder());
		AudioTagManager.closeAdapter();
		return rgl;
	}

	private AlmightyMediaInfo makeMediaInfo(String[] filterArr, int i,
			MixedMediaDBCursor mdc, AudioTagCursor _audiocursor) {
		AlmightyMediaInfo ami = null;
		String plain_path = filterArr[i];
		File mdcf = new File(plain_path);
		// Checked before the cursor type, so http and rtsp paths become network entries whatever
		// the cursor row says.
		if (plain_path.toLowerCase().startsWith("http")
			|| plain_path.toLowerCase().startsWith("rtsp")) {
			ami = new NetMediaInfo(Uri.parse(plain_path));
		} else if (mdc.getType() == MixedMediaDBCursor.MimeCategory.Audio) {
			// An audio path missing from the tag cursor gives null and is dropped by the caller.
			if (_audiocursor != null && _audiocursor.moveToPath(plain_path)) {
				ami = DBAudioAbsInfo.makeInfoFromTagCursor(_audiocursor);
			}
		} else if (mdc.getType() == MixedMediaDBCursor.MimeCategory.Video) {
			ami = new VideoFileInfo(mdcf);
		} else {
			String mime = mdc.getMime();
			// When the cursor has no MIME type, it is guessed from the text after the last dot of
			// the file name.
			if ("".equals(mime)) {
				MimeTypeMap mtm = MimeTypeMap.getSingleton();
				int dot = mdcf.getName().lastIndexOf('.');
				if (dot >= 0)
					mime = mtm.getMimeTypeFromExtension(mdcf.getName().substring(dot+1));
			}
			if (Utils.isAndlessMime(mime)
				|| Utils.isAudioDatabasableMime(mime)
				|| Utils.isVideoMime(mime)) { // unknown
				// Only these MIME families get an entry; anything else returns null.
				ami = new UnknownMediaInfo(Uri.fromFile(mdcf));
				if (mdcf.exists()) {
					// The notifier is created for an existing file and its reference discarded.
					@SuppressWarnings("unused")
					MediaScannerNotifier msn =
						new MediaScannerNotifier(mdcf.getPath(), mime);
				}
			}
		}
		return ami;
	}
	
	public PlayQ getPlayQ() { return this.mPlayQ; }
}
