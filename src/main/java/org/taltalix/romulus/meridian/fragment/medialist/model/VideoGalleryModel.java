/*
 * Lists videos from the external MediaStore for a gallery view. createLoader queries video rows in
 * the order chosen in preferences and turns each into a VideoGalleryInfo. Its description is built
 * from file size, bitrate and bookmark, and in one mode from a parse of the MP4 header. The last
 * played video is marked. Each info is flattened into a row laid out as COLS. VideoGalleryAdapter
 * reads those rows by the INDEX_ constants and loads thumbnails by media id through an ImageLoader
 * that uses the adapter as its callback.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.romulus.lp4parser.LightMP4Parser;
import org.taltalix.romulus.lp4parser.MP4Information;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.ImageLoader;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.core.browser.MeridianBrowser;
import org.taltalix.romulus.meridian.playq.PlayQPicker;

import tw.norlara.common.SLog;

public class VideoGalleryModel extends AbsMediaModel {
	
	public static final String _ID = MediaStore.Video.Media._ID;
	public static final String TITLE = MediaStore.Video.Media.TITLE;
	public static final String DURATION = MediaStore.Video.Media.DURATION;
	public static final String INDICATOR = "indicator";
	public static final String DESC = "desc";
	/**
	 * Row layout of the loader's cursor; the INDEX_ constants below and toMatrixValues must keep
	 * this order.
	 */
	public static final String[] COLS = new String[]{
		_ID, "uri", TITLE, DURATION, DESC, INDICATOR
	};
	public static final int INDEX_ID = 0;
	public static final int INDEX_URI = 1;
	public static final int INDEX_TITLE = 2;
	public static final int INDEX_DURATION = 3;
	public static final int INDEX_DESC = 4;
	public static final int INDEX_INDICATOR = 5;
	
	/**
	 * Columns read from MediaStore; create reads them by name, and BOOKMARK only outside the
	 * path-ending-in-wmv case.
	 */
	public static final String[] QUERY_COLS = new String[]{
		_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
		MediaStore.Video.Media.DURATION, MediaStore.Video.Media.BOOKMARK
	};
	
	public static class VideoGalleryInfo extends AbsMediaInfo {
		protected long id;
		protected String durationString;
		protected String extraInfo;
		
		/**
		 * Drawable resource shown beside the row, or -1 for none.
		 */
		public int indicator = -1;
		
		public VideoGalleryInfo(Uri uri, String title) {
			super(uri, title);
		}
		
		public VideoGalleryInfo(Uri uri, long id, String title, String durationString, String extraInfo) {
			super(uri, title);
			this.id = id;
			this.durationString = durationString;
			this.extraInfo = extraInfo;
		}
		
		public static VideoGalleryInfo create(Cursor c) {
			String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
			String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
			File file = new File(path);
			Uri uri = Utils.pathToUri(path);
			VideoGalleryInfo vgi = new VideoGalleryInfo(uri, name);
			vgi.id = c.getLong(c.getColumnIndexOrThrow(_ID));
			
			// Any path ending in wmv, in any case, only gets its format name and size.
			boolean isWMV = path.toLowerCase().endsWith("wmv");
			int bookdur = 0;
			long filelen = file.length();
			String filesize = Utils.parseFilesize(filelen);
			int dur = (int)c.getLong(c.getColumnIndex(MediaStore.Video.Media.DURATION));
			if (isWMV) {
				vgi.extraInfo = "Windows Media, " + filesize;
			}
			else if (ApplicationInstance.getSharedPreferences()
					.getBoolean("pref_rapid_video_list_key", true)) {
				String dur_string = "";
				if (dur > 0) dur_string =
					(filelen*8)/dur + "kbps";
				bookdur = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK));
				StringBuffer sb = new StringBuffer();
				sb.append(dur_string).append(" ").append(filesize)
					.append((bookdur>0?", @"
					+Utils.MSecToHMMSS(bookdur):""));
				vgi.extraInfo = sb.toString();
			}
			else {
				MP4Information mi = LightMP4Parser.parse(path);
				// When MediaStore has no duration, the header duration is used; the times-1000
				// treats it as seconds.
				if (dur <= 0) dur = mi.duration*1000;
				
				String dur_string = "";
				if (dur > 0) dur_string = // kbit/s
					(filelen*8)/dur + "kbps";
				
				bookdur = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK));
				
				StringBuffer sb = new StringBuffer();
				sb.append(mi.codec_v).append("/").append(mi.codec_a).append(" ")
					.append(dur_string).append(", ")
					.append(mi.width).append("x").append(mi.height).append(", ")
					.append(filesize).append((bookdur>0?", @"
					+Utils.MSecToHMMSS(bookdur):""));
				vgi.extraInfo = sb.toString();
			}
			// Uses the duration after any header fallback; a zero or negative one leaves the text
			// empty.
			vgi.durationString = dur>0?(Utils.MSecToHMMSS(dur)):("");
			return vgi;
		}

		@Override
		public Object[] toMatrixValues(long num) {
			return new Object[]{
				id, uri, title, durationString, extraInfo, indicator
			};
		}
	}
	
	public static class VideoGalleryAdapter extends AbsMediaAdapter
	implements ImageLoader.IImageLoaderCallback<Long, Bitmap> {
		private ImageLoader<Long, Bitmap> mImageLoader;
		
		public VideoGalleryAdapter() {
			// Empty from/to arrays leave all row binding to bindView.
			super(ApplicationInstance.getContext(), R.layout.li_content_video_gallery, new String[]{}, new int[]{}, 0);
			mImageLoader = new ImageLoader<Long, Bitmap>(
				ApplicationInstance.getContext(), this);
		}
		
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			View rview = super.newView(context, c, parent);
			ViewHolder vh = new ViewHolder();
			vh.inlist = (TextView)rview.findViewById(R.id.inlist);
			vh.image = (ImageView)rview.findViewById(R.id.row_image);
			vh.title = (TextView)rview.findViewById(R.id.row_text);
			vh.duration = (TextView)rview.findViewById(R.id.row_text2);
			vh.desc = (TextView)rview.findViewById(R.id.row_desc);
			vh.indicator = (ImageView)rview.findViewById(R.id.indicator);
			rview.setTag(vh);
			return rview;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor c) {
			ViewHolder vh = (ViewHolder)view.getTag();
			
			String title = c.getString(INDEX_TITLE);
			if (title != null) vh.title.setText(title);
			
			String duration = c.getString(INDEX_DURATION);
			if (duration != null) vh.duration.setText(duration);
			
			// Multi-line mode lets the title wrap and keeps the duration on one line; otherwise
			// the reverse.
			if (MeridianBrowser.isMultiLine()) {
				vh.title.setSingleLine(false);
				vh.duration.setSingleLine(true);
			} else {
				vh.title.setSingleLine(true);
				vh.duration.setSingleLine(false);
			}
			
			String desc = c.getString(INDEX_DESC);
			if (desc != null) {
				// A literal "null" or empty description hides the view the same as a missing one.
				if ("null".equals(desc) || desc.length() == 0)
					vh.desc.setVisibility(View.GONE);
				else {
					vh.desc.setVisibility(View.VISIBLE);
					vh.desc.setText(desc);
				}
			} else vh.desc.setVisibility(View.GONE);
			
			ImageView iv = vh.image;
			Long id = c.getLong(INDEX_ID);
			
			Bitmap b;
			// A cached thumbnail is set at once; otherwise the id and view go to the loader, which
			// was given this adapter as its callback.
			if ((b = mImageLoader.getCache(id)) != null) {
				iv.setImageBitmap(b);
			} else {
				ImageLoader.LoadParameter<Long> param = new ImageLoader.LoadParameter<Long>(id, iv);
				mImageLoader.displayImage(param);
			}
			
			int onFlag = c.getInt(INDEX_INDICATOR);
			// Negative values, the -1 default, hide the indicator; others are used as a drawable
			// id.
			if (onFlag >= 0) {
				vh.indicator.setVisibility(View.VISIBLE);
				vh.indicator.setImageResource(onFlag);
			} else vh.indicator.setVisibility(View.GONE);
			
			if (PlayQPicker.isPicking()) {
				vh.inlist.setVisibility(View.VISIBLE);
				// While picking, the number shown is the row's 1-based place in the picked queue,
				// or a hyphen string when it is not queued.
				int i = PlayQPicker.getPlayQ().indexOf(
					Uri.parse(c.getString(INDEX_URI)));
				if (i >= 0) vh.inlist.setText(String.valueOf(i+1));
				else vh.inlist.setText(R.string.hifen);
			} else vh.inlist.setVisibility(View.GONE);
		}
		
		class ViewHolder {
			TextView title;
			TextView duration;
			ImageView image;
			TextView desc;
			TextView inlist;
			ImageView indicator;
		}

		@Override
		public Bitmap getImage(ImageLoader.LoadParameter<Long> param) {
			ContentResolver cr = ApplicationInstance.getContext().getContentResolver();
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// A sample size of 1 decodes the micro thumbnail at full size.
			bfo.inSampleSize=1;
			Bitmap bitmap = null;
			try {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr,
					param.key.longValue(),
					MediaStore.Video.Thumbnails.MICRO_KIND, bfo);
			} catch (IllegalArgumentException e) {
				SLog.w("Videogallery get thumbnail failed.");
			}
			return bitmap;
		}

		@Override
		public void setImage(ImageLoader.LoadParameter<Long> param, Bitmap image) {
			if (image != null) param.imageView.setImageBitmap(image);
			else param.imageView.setImageResource(R.drawable.popup_background);
		}
	}
	
	public VideoGalleryModel() {
		mAdapter = new VideoGalleryAdapter();
	}
	
	@Override
	protected MediaLoader<VideoGalleryInfo> createLoader() {
		ArrayList<VideoGalleryInfo> glist_v = new ArrayList<VideoGalleryInfo>();
		SharedPreferences sp = ApplicationInstance.getSharedPreferences();
		String order = "title";
		// 1 sorts newest added first, 2 by file path; 0 and any other number sort by title. A
		// value that is not a number makes parseInt throw.
		switch (Integer.parseInt(sp.getString("pref_order_by_key", "0"))) {
			case 1:
				order = MediaStore.Video.Media.DATE_ADDED+" DESC";
				break;
			case 2:
				order = MediaStore.Video.Media.DATA+" ASC";
		}
		Utils.QueryParam mfp = Utils.getMediaFolderParam(true, new String[]{"%/HiddenVideo/%"});
		Cursor vc = ApplicationInstance.getContext().getContentResolver()
			.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, QUERY_COLS, 
				"NOT (" + MediaStore.Video.Media.DATA + " LIKE ?) " + mfp.clause,
				mfp.args, order);
		
		// A null cursor gives an empty list, not an error.
		if (vc == null) return new MediaLoader<VideoGalleryInfo>(COLS, glist_v);
		
		Uri lastVideoUri = Resumer.getLastVideoUri(Uri.EMPTY);
		while (vc.moveToNext()) {
			VideoGalleryInfo vgi = VideoGalleryInfo.create(vc);
			// Only the row whose URI equals the last played video gets the bar_last indicator.
			if (vgi.uri.equals(lastVideoUri))
				vgi.indicator = R.drawable.bar_last;
			else vgi.indicator = -1;
			
			glist_v.add(vgi);
		}
		vc.close();
		return new MediaLoader<VideoGalleryInfo>(COLS, glist_v);
	}
}
