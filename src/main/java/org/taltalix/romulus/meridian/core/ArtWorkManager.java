/*
 * Finds, caches, saves and deletes album artwork for audio albums known to MediaStore. getArtwork
 * tries the MediaStore album art URI first. On failure it tries the first track's embedded tag,
 * then image files under the external AlbumArt folder or named files beside the track, then the
 * bundled default. Art found by that fallback is written back into the album art table by
 * storeArtworkPath, and a list-sized drawable goes into the shared sArtCache keyed by album name.
 * saveArt writes a user bitmap to a place chosen by getAndTestArtFile, then postWork drops the
 * stale MediaStore entry and re-runs getArtwork to refill it.
 */
package org.taltalix.romulus.meridian.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.exception.CursorFailedException;

import tw.norlara.common.SLog;

public class ArtWorkManager {
	/**
	 * Pairs a decoded bitmap with the file it was read from. source is null for art decoded from a
	 * tag and for defaults, and isDefault tells storeArtworkPath to drop the cache entry instead
	 * of persisting the bitmap.
	 */
	public static class BitmapSourceWrapper {
		public Bitmap bitmap;
		public File source;
		public boolean isDefault;

		public BitmapSourceWrapper(Bitmap bitmap, File source) {
			super();
			this.bitmap = bitmap;
			this.source = source;
			isDefault = false;
		}

		/**
		 * Decodes a fresh default image each time; the wrapper has no source and is the only kind
		 * flagged isDefault.
		 */
		public static BitmapSourceWrapper makeDefault(Context context) {
			BitmapSourceWrapper ret = new BitmapSourceWrapper(ArtWorkManager.getDefaultArtwork(context), null);
			ret.isDefault = true;
			return ret;
		}
	}

	/**
	 * Draws its bitmap unscaled at the canvas origin with no paint, and reports itself opaque;
	 * alpha and colour filter calls are ignored.
	 */
	public static class FastBitmapDrawable extends Drawable {
		private Bitmap mBitmap;

		public FastBitmapDrawable(Bitmap b) {
			mBitmap = b;
		}

		@Override
		public void draw(Canvas canvas) {
			if (canvas != null && mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		/**
		 * The bitmap is recycled on finalization only before Ice Cream Sandwich; on later versions
		 * it is left to the garbage collector.
		 */
		@Override
		protected void finalize() throws Throwable {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mBitmap.recycle();
			}
			super.finalize();
		}
	}

	/**
	 * Shared by every getArtworkQuick call, which rewrites inJustDecodeBounds and inSampleSize on
	 * it for each decode.
	 */
	static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	/**
	 * Used by getArtwork for full-size decodes from the album art URI.
	 */
	public static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	private static BitmapDrawable sDefaultAlbumIcon;
	/**
	 * The MediaStore album art table; appending an album id gives that album's art row.
	 */
	public static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	/**
	 * Drawables keyed by album name, filled by storeArtworkPath and read by getCachedArtwork.
	 */
	public static final ImageCache<String, Drawable> sArtCache = new ImageCache<String, Drawable>();
	
	static {
		// 565 is faster to decode and display
		sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
		sBitmapOptionsCache.inDither = false;
		// Purgeable pixel memory may be reclaimed by the system and re-decoded on demand.
		sBitmapOptionsCache.inPurgeable = true;
		
		sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		sBitmapOptions.inDither = false;
		sBitmapOptions.inPurgeable = true;
	}

	/**
	 * @return 
	 * 		two statuses:<br/>
	 * 		1. AlbumArt/{ALBUM_NAME}.jpg (albumName != null)<br/>
	 * 		2. {OWN_FOLDER}/AlbumArt.jpg (firstfilepath != null)<br/>
	 */
	public static File getAndTestArtFile(String albumName, String firstfilepath) {
		File f = null;
		
		// With an album name, the target is {external}/AlbumArt/{albumName}.jpg. It is accepted
		// only if its canonical path stays inside that folder and the file can be deleted, or else
		// created and deleted again, which shows the location is writable.
		if (albumName != null) {
			f = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
					+ albumName + ".jpg");
			boolean success = isInsideArtFolder(f);

			if (success && f.exists()) {
				// An existing file is removed so the caller writes a fresh one in its place.
				success &= f.delete();
			} else if (success) {
				// make directory
				f.getParentFile().mkdirs();
				// try to create and remove a temp file
				try {
					success &= f.createNewFile();
					success = success && f.delete();
				} catch (FileNotFoundException e) {
					SLog.w("Error on saving file", e);
					success = false;
				} catch (IOException e) {
					SLog.w("Error on saving file", e);
					success = false;
				}
			}

			if (success) {
				return f;
			}
		}

		// Fallback when the name is missing or the AlbumArt location failed; here firstfilepath is
		// treated as the folder itself, and the result is not tested for writability.
		if (firstfilepath != null) {
			f = new File(firstfilepath + "/AlbumArt.jpg");
		} else {
			f = null;
		}

		return f;
	}
	
	/**
	 * Returns true only when a location was found, the JPEG (quality 100, 8 KB buffer) was written
	 * and postWork succeeded. A null bitmap or no location gives false without writing, and
	 * IOException is logged and also gives false.
	 */
	public static boolean saveArt(Context context, ContentResolver res, Bitmap bm, String albumName, String firstfilepath) {
		boolean success = false;
		try {
			File outputfile = getAndTestArtFile(albumName, firstfilepath);
			if(outputfile != null && bm != null){
				BufferedOutputStream outstream = new BufferedOutputStream(new FileOutputStream(outputfile), 8192);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
				} finally {
					outstream.close();
				}
				success = postWork(context, res, albumName);
			}
		} catch (IOException e) {
			SLog.w("Can't save", e);
		}
		return success;
	}
	
	/**
	 * Returns false only when there is no album name or no matching album id. Once the id is known
	 * it returns true even if the refresh falls back to the default image.
	 */
	public static boolean postWork(Context context, ContentResolver res, String albumName) {
		boolean success = false;
		if (albumName != null) {
			long album_id;
			try {
				album_id = getAlbumId(res, albumName);
			} catch (CursorFailedException e) {
				return success;
			}
			
			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			if (uri != null) {
				// The cached file path is read before the row is deleted, because the path is gone
				// from MediaStore afterwards.
				String cachedpath = getCachedAlbumArtPath(context, album_id);
				if (cachedpath != null) {
					File cachedFile = new File(cachedpath);
					if (cachedFile.exists()) {
						cachedFile.delete();
					}
				}
				// Deleting the row makes the following getArtwork fail on the URI, so it goes
				// through the tag and file fallback and stores whatever it finds.
				res.delete(uri, null, null);

				// Force refresh cache.
				getArtwork(context, albumName, album_id);
			}
			success = true;
		}
		return success;
	}
	
	/**
	 * An unknown or null album name yields the default bitmap instead of an exception.
	 */
	public static Bitmap getArtwork(Context context, String albumName) {
		long album_id;
		try {
			album_id = getAlbumId(context.getContentResolver(), albumName);
		} catch (CursorFailedException e) {
			return getDefaultArtwork(context);
		}
		return getArtwork(context, albumName, album_id);
	}
	
	public static Bitmap getArtwork(Context context, long album_id) {
		return getArtwork(context, null, album_id);
	}

	/**
	 * Synchronized so only one thread at a time runs the decode, fallback and write-back. A
	 * negative id gives the default image, and a decoded null is handled like a missing file so
	 * the fallback runs.
	 */
	public static synchronized Bitmap getArtwork(Context context, String albumName, long album_id) {
		if (album_id < 0) {
			return getDefaultArtwork(context);
		} else {
			ContentResolver res = context.getContentResolver();
			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			if (uri != null) {
				InputStream in = null;
				try {
					in = res.openInputStream(uri);
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, sBitmapOptions);

					if (bitmap == null) {
						throw new FileNotFoundException();
					} else {
						return bitmap;
					}
				} catch (FileNotFoundException ex) {
					// The album art thumbnail does not actually exist. Maybe
					// the user deleted it, or
					// maybe it never existed to begin with.
					BitmapSourceWrapper bitmap_wrapper = getArtworkFromFile(context, album_id);

					// Only real art is written back to MediaStore; a missing bitmap returns the
					// default without storing anything.
					if (bitmap_wrapper != null && bitmap_wrapper.bitmap != null) {
						storeArtworkPath(context, uri, albumName, album_id, bitmap_wrapper);
						return bitmap_wrapper.bitmap;
					} else {
						return getDefaultArtwork(context);
					}
				} catch (OutOfMemoryError e) {
					SLog.w("", e);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ex) {
					}
				}
			}
		}
		// Reached only after an OutOfMemoryError, which is logged; callers then receive null.
		return null;
	}

	/**
	 * Does nothing without an album name. Default wrappers only clear the cache entry; real art
	 * gets a file path, a MediaStore row and a fresh cache entry.
	 */
	private static void storeArtworkPath(Context context, Uri uri, String albumName, long album_id,
			BitmapSourceWrapper wrapper) {
		if (albumName != null) {
			if ((wrapper == null || wrapper.isDefault)) {
				// No usable art was decoded; drop the cached entry so that
				// it is not hit during the next scan.
				sArtCache.remove(albumName);
			} else {
				ContentResolver res = context.getContentResolver();
				Bitmap bitmap = wrapper.bitmap;

				// Art taken from a tag has no source file, so write it out
				// to the album thumbnail folder first.
				String path = null;
				File artFile = wrapper.source;
				// Tag art has no file, so it is written as JPEG quality 90 to
				// {external}/albumthumbs/ under the current time in milliseconds.
				if (artFile == null) {
					path = Environment.getExternalStorageDirectory() + "/albumthumbs/"
							+ String.valueOf(System.currentTimeMillis());
					if (Utils.ensureFileExists(path)) {
						try {
							OutputStream outstream = new FileOutputStream(path);
							// A bitmap with no config is first copied to RGB_565 so it can be
							// compressed; a failed copy or compress returns before the database is
							// touched.
							if (bitmap.getConfig() == null) {
								bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
								if (bitmap == null) {
									return;
								}
							}
							boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
							outstream.close();
							if (success == false) {
								return;
							}
						} catch (FileNotFoundException ex) {
							SLog.e("error creating file");
						} catch (IOException ex) {
							SLog.e("error creating file");
						}
					}
				} else {
					path = artFile.getPath();
				}

				ContentValues values = new ContentValues();
				values.put("album_id", album_id);
				values.put("_data", path);
				Uri newuri = null;
				int r = 0;
				// The existing row is updated first; an exception or zero updated rows leads to an
				// insert.
				try {
					r = res.update(uri, values, null, null);
					SLog.i(r + " rows updated.");
				} catch (Exception e) {
					SLog.i("First insert");
				}
				if (r <= 0) {
					newuri = res.insert(sArtworkUri, values);
					SLog.i("New album art uri inserted: " + newuri);
				}
				// When neither update nor insert took effect, the file at path is removed. That is
				// either the new thumbnail or the found source file when the wrapper carried one.
				if (newuri == null && r <= 0) {
					SLog.i("Can't insert and can't update database, deleting art file: " + path);
					// Could not insert the album art into the database?
					// Delete the art file we found.
					File f = new File(path);
					f.delete();
				}

				// Update cache immediately.
				if (albumName != null) {
					// The cache entry is a square the height of a list item, built by
					// getArtworkQuick from the row just written.
					int px = (int) context.getResources().getDimension(R.dimen.listitem_height);
					sArtCache.put(albumName, getArtworkQuick(context, albumName, px, px));
				}
			}
		}
	}

	/**
	 * Search order: AlbumArt/{name}.jpg, .png, .bmp, then each acceptable name in the first
	 * track's folder. A candidate that exists but fails to decode, including on OutOfMemoryError,
	 * returns the default wrapper instead of trying the next candidate.
	 */
	public static BitmapSourceWrapper getCustomizedArtwork(Context context, String albumName, long album_id, String firstfilepath) {
		if (albumName == null) {
			return null;
		}
		// replace full-width spaces with normal spaces.
		albumName = albumName.replace("　", " ");
		
		// Try {sdcard}/AlbumArt/{album_name}.jpg first.
		File art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
				+ albumName + ".jpg");
		if (!art.exists()) {
			art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
					+ albumName + ".png");
		}
		if (!art.exists()) {
			art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
					+ albumName + ".bmp");
		}
		// The canonical-path check skips names that escape the folder; for example "../x" resolves
		// outside AlbumArt and goes on to the folder-name search.
		if (art.exists() && isInsideArtFolder(art)) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(art.getPath());
				if (bitmap != null) {
					SLog.i("Found art in file.");
					return new BitmapSourceWrapper(bitmap, art);
				}
			} catch (OutOfMemoryError e) {
			}
			// There is an art in file, but cannot decode.
			return BitmapSourceWrapper.makeDefault(context);
		}

		// Then try AlbumArt.jpg/albumart.jpg/folder.jpg.
		for (String s : acceptableNames) {
			art = new File(new File(firstfilepath).getParent() + "/" + s);
			if (art.exists()) {
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(art.getPath());
					if (bitmap != null) {
						SLog.i("Found art in file.");
						return new BitmapSourceWrapper(bitmap, art);
					}
				} catch (OutOfMemoryError e) {
				}
				// There is an art in file, but cannot decode.
				return BitmapSourceWrapper.makeDefault(context);
			}
		}

		return BitmapSourceWrapper.makeDefault(context);
	}
	
	/**
	 * Follows the same search order without decoding, using the album name and path from the first
	 * media row of album_id. It throws FileNotFoundException when there is no row, no album name
	 * or no existing candidate; the cursor is closed on every path.
	 */
	public static File getCustomizedArtworkFile(Context context, long album_id) throws FileNotFoundException, IOException {
		ContentResolver res = context.getContentResolver();
		Cursor c = res.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media.ALBUM, Media.DATA, },
				"album_id=" + album_id, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				  String albumName = c.getString(0);
				  if (albumName == null) {
					  c.close();
					  throw new FileNotFoundException("No album name.");
				  }
				  // replace full-width spaces with normal spaces.
				  albumName = albumName.replace("　", " ");
				  
				  File art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/" + albumName + ".jpg");
				  if (!art.exists()) {
					  art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/" + albumName + ".png");
				  }
				  if (!art.exists()) {
					  art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/" + albumName + ".bmp");
				  }
				  if (art.exists() && isInsideArtFolder(art)) {
					  c.close();
					  return  art;
				  } else {
					  for (String s : acceptableNames) {
						  art = new File(new File(c.getString(1)).getParent() + "/" + s);
						  if (art.exists()) {
							  c.close();
							  return art;
						  }
					  }
				  }
			}
			c.close();
		}
		throw new FileNotFoundException("No customized albumart.");
	}
	
	
	/**
	 * Returns the _data path of the album's art row, or "" when the query gives no cursor or no
	 * row.
	 */
	public static String getCachedAlbumArtPath(Context context, long album_id) {
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

		Cursor cursor = res.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) {
			return "";
		} else if (cursor.moveToFirst()) {
			String ret = cursor.getString(0);
			cursor.close();
			return ret;
		} else {
			return "";
		}
	}

	/**
	 * Never null: "" when the album has no cached art.
	 */
	public static String getCachedAlbumArtPath(long album_id) {
		String ret = getCachedAlbumArtPath(ApplicationInstance.getContext(), album_id);
		return ret == null ? "" : ret;
	}

	/**
	 * Reads the album name and first track path from the first media row, then tries the embedded
	 * tag before getCustomizedArtwork. A negative id or a missing row gives a default bitmap in a
	 * wrapper that, unlike makeDefault, is not flagged isDefault.
	 */
	static BitmapSourceWrapper getArtworkFromFile(Context context, long albumid) {
		if (albumid < 0) {
			return new BitmapSourceWrapper(getDefaultArtwork(context), null);
		}

		String albumName;
		String firstfilepath;
		Cursor c = Utils.query(context, Media.EXTERNAL_CONTENT_URI, new String[] { Media.ALBUM, Media.DATA, },
				"album_id=?", new String[] { String.valueOf(albumid) }, null);

		if (c != null && c.moveToFirst()) {
			albumName = c.getString(0);
			firstfilepath = c.getString(1);
			c.close();
		} else {
			// Something wrong occurred...
			SLog.e("Error reading cursor", new Throwable());
			if (c != null) {
				c.close();
			}
			return new BitmapSourceWrapper(getDefaultArtwork(context), null);
		}

		BitmapSourceWrapper ret;
		try {
			ret = getArtworkInTag(context, firstfilepath);
		} catch (FileNotFoundException e) {
			ret = getCustomizedArtwork(context, albumName, albumid, firstfilepath);
		}
		return ret;
	}

	/**
	 * The first image embedded in the file's tag, or null when it has none.
	 */
	public static Bitmap getArtworkInTag(File file) {
		try {
			return getArtworkInTag(ApplicationInstance.getContext(), file.getPath()).bitmap;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Any read error, missing tag, empty artwork list or decode exception ends in
	 * FileNotFoundException, so callers handle all of them as "no tag art". For MP3 files the
	 * ID3v2 tag read as v2.4 is preferred over the generic tag.
	 */
	private static BitmapSourceWrapper getArtworkInTag(Context context, String pathOfFirstFileInAlbum) throws FileNotFoundException {
		AudioFile f;
		try {
			f = AudioFileIO.read(new File(pathOfFirstFileInAlbum));
		} catch (Exception e){
			throw new FileNotFoundException("No artwork in tag.");
		}
		Tag tag;
		if (f instanceof MP3File) {
			MP3File mp3File = (MP3File) f;
			tag = mp3File.getID3v2TagAsv24();
			if (tag == null) {
				tag = f.getTag();
			}
		}else{
			tag = f.getTag();
		}

		List<Artwork> images;
		if (tag != null) {
			images = tag.getArtworkList();
		} else {
			throw new FileNotFoundException("No artwork in tag.");
		}
		if (images.size() > 0) {
			SLog.i("Found image");
			Artwork img = images.get(0);
			byte[] imageData = img.getBinaryData();
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inPurgeable = true;
				opts.inSampleSize = 1;
				
				// This pass only fills outWidth and outHeight; no pixels are allocated.
				BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
				final int BIG = 1024;
				// Halves until both sides are at most 1024, doubling the sample size each time.
				// For a 3000x2000 image: 1500x1000 with sample 2, then 750x500 with sample 4, then
				// stop.
				while (opts.outHeight > BIG || opts.outWidth > BIG) {
					opts.outHeight /= 2;
					opts.outWidth /= 2;
					opts.inSampleSize *= 2;
				}
				
				opts.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
				return new BitmapSourceWrapper(bitmap, null);
			} catch (Exception e) {
				SLog.e("", e);
			}
		}
		throw new FileNotFoundException("No artwork in tag.");
	}
	
	/**
	 * Decoded anew on every call in ARGB_8888; unlike the icon it is not kept.
	 */
	public static Bitmap getDefaultArtwork(Context context) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inPurgeable = true;
		return BitmapFactory.decodeStream(
				context.getResources().openRawResource(R.drawable.unknown_album_big), null, opts);
	}

	/**
	 * Decoded once and shared by all callers, with filtering and dithering off.
	 */
	public static BitmapDrawable getDefaultArtworkIcon(Context context) {
		if (sDefaultAlbumIcon == null) {
			Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_album);
			sDefaultAlbumIcon = new BitmapDrawable(b);
			// no filter
			sDefaultAlbumIcon.setFilterBitmap(false);
			sDefaultAlbumIcon.setDither(false);
		}
		return sDefaultAlbumIcon;
	}
	
	/**
	 * Checked in this order; the first one that exists is used.
	 */
	static String[] acceptableNames = new String[]{ "AlbumArt.jpg", "albumart.jpg", "folder.jpg" };

	/**
	 * Canonical paths resolve ".." and links. Requiring the trailing separator keeps a sibling
	 * such as AlbumArtX from matching, and an IOException counts as outside.
	 */
	private static boolean isInsideArtFolder(File f) {
		try {
			String base = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt")
					.getCanonicalPath();
			return f.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Try to delete all art-work related.<br/>
	 */
	public static void deleteCustomizedArtwork(ContentResolver res, String albumName) {
		// Try {sdcard}/AlbumArt/{album_name}.jpg first.
		File art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
				+ albumName + ".jpg");
		// Each of the three extension variants is deleted if it exists and lies inside the
		// AlbumArt folder.
		if (art.exists() && isInsideArtFolder(art)) {
			art.delete();
		}
		art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
				+ albumName + ".png");
		if (art.exists() && isInsideArtFolder(art)) {
			art.delete();
		}
		art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
				+ albumName + ".bmp");
		if (art.exists() && isInsideArtFolder(art)) {
			art.delete();
		}

		// Then try AlbumArt.jpg/albumart.jpg/folder.jpg.
		if (albumName != null) {
			// Every track row of the album is visited, and each acceptable name in that track's
			// folder is deleted, so a folder shared by several tracks is checked repeatedly.
			Cursor c = res.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA, }, "album=?",
					new String[] { albumName }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						for (String s : acceptableNames) {
							art = new File(new File(c.getString(0)).getParent() + "/" + s);
							if (art.exists()) {
								art.delete();
							}
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		}
	}
	
	/**
	 * Checks existence only, with no folder containment check and no decode; parentFolder is the
	 * folder itself, not a track path.
	 */
	public static boolean hasCustomizedArtwork(String albumName, String parentFolder) {
		// Try {sdcard}/AlbumArt/{album_name}.jpg first.
		File art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
				+ albumName + ".jpg");
		if (!art.exists()) {
			art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
					+ albumName + ".png");
		}
		if (!art.exists()) {
			art = new File(Environment.getExternalStorageDirectory().getPath() + "/AlbumArt/"
					+ albumName + ".bmp");
		}
		if (art.exists()) {
			return true;
		} else {
			// Then use AlbumArt.jpg, albumart.jpg or folder.jpg
			for (String s : acceptableNames) {
				art = new File(parentFolder + "/" + s);
				if (art.exists()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An unknown or null album name yields the shared default icon.
	 */
	public static Drawable getArtworkQuick(Context context, String albumName, int w, int h) {
		long albumid;
		try {
			albumid = getAlbumId(context.getContentResolver(), albumName);
		} catch (CursorFailedException e) {
			return getDefaultArtworkIcon(context);
		}
		return getArtworkQuick(context, albumid, w, h);
	}

	/**
	 * Returns null when w or h is not positive after w is reduced by one. Example: a 100x100
	 * request for a 400x300 image. w becomes 99, and the ratio 1.33 makes h 75. Halving gives
	 * 200x150, then 100x75 with sample 2, and the loop stops because 75 is not above 75. The
	 * 200x150 decode is then scaled to 99x75.
	 */
	public static Drawable getArtworkQuick(Context context, long albumid, int w, int h) {
		// target width is one pixel less than requested
		w -= 1;
	
		Drawable d = null;
		if (h > 0 && w > 0) {
			ContentResolver res = context.getContentResolver();
			
			Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
			
			if (uri != null) {
				ParcelFileDescriptor fd = null;

				try {
					try {
						fd = res.openFileDescriptor(uri, "r");
					} catch (FileNotFoundException e) {
						try {
							// The album art row has no file, so the customized art file is opened
							// through a file URI. Any other IOException becomes
							// FileNotFoundException so the default icon is returned.
							fd = res.openFileDescriptor(Uri.fromFile(getCustomizedArtworkFile(context, albumid)), "r");
						} catch (FileNotFoundException e1) {
							throw e1;
						} catch (IOException e2) {
							throw new FileNotFoundException();
						}
					}
					int sampleSize = 1;
	
					// decode the bounds first to get the bitmap size
					sBitmapOptionsCache.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),
							null,
							sBitmapOptionsCache);
					int nextWidth = sBitmapOptionsCache.outWidth;
					int nextHeight = sBitmapOptionsCache.outHeight;
					
					// if the image is not a square, make sure the cached image is the same proportions as it will be when it's displayed.
					if (nextHeight != nextWidth) {
						double nativeRatio = 1.0D * nextWidth / nextHeight;
	
						if (nativeRatio > 1) { // if image is wider side
							h = (int)(h / nativeRatio);
						} else if (nativeRatio < 1) {
							w = (int)(w * nativeRatio);
						}
					}
					
					// The sample size doubles only while the halved size still exceeds both
					// targets. Once sampling starts, the decoded bitmap therefore stays larger
					// than the target on both sides, and the final scale only shrinks it.
					nextWidth >>= 1;
					nextHeight >>= 1;
	
					// keep re-halving one at a time till as small as we want
					while (nextWidth > w && nextHeight > h) {
						nextWidth >>= 1;
						nextHeight >>= 1;
						sampleSize = sampleSize << 1;
					}
	
					// use the options cache when we actually decode the bitmap
					// since decodeFileDescriptor was called with justDecodeBounds=true
					sBitmapOptionsCache.inSampleSize = sampleSize;
					sBitmapOptionsCache.inJustDecodeBounds = false;
					Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),
							null,
							sBitmapOptionsCache);
	
					// After the real decode, outWidth and outHeight hold the decoded size. A null
					// decode skips scaling and still yields a FastBitmapDrawable, which then draws
					// nothing.
					if (b != null && 
							(sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h)) {
						Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
						if (tmp != b) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								b.recycle();
							}
						}
						b = tmp;
					}
					d = new FastBitmapDrawable(b);
				} catch (FileNotFoundException e) {
					// A missing file and an IllegalStateException both fall back to the shared
					// default icon.
					d = getDefaultArtworkIcon(context);
				} catch (IllegalStateException e) {
					d = getDefaultArtworkIcon(context);
				} finally {
					try {
						if (fd != null) {
							fd.close();
						}
					} catch (IOException ex) {
					}
				}
			} else {
				d = getDefaultArtworkIcon(context);
			}
		}
		return d;
	}
	/**
	 * Reads only the in-memory cache and never loads art; a null name or a cache miss returns
	 * null.
	 */
	public static Drawable getCachedArtwork(Context context, String albumName) {
		Drawable d = null;
		if (albumName == null) {
			return null;
		}
		
		d = sArtCache.get(albumName);
		return d;
	}
	
	/**
	 * Matches the Albums table by exact title, and the first row wins when titles repeat. It
	 * throws for a null name, a null cursor or no row.
	 */
	public static int getAlbumId(ContentResolver res, String albumName) throws CursorFailedException {
		if (albumName == null) {
			throw new CursorFailedException("Can't get album ID.");
		}
		int ret;
		Cursor c = res.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {Media._ID}, Media.ALBUM + "=?", new String[] { albumName }, null);
		if (c == null || !c.moveToFirst()) {
			throw new CursorFailedException("Can't get album ID.");
		}
		ret = c.getInt(0);
		c.close();
		return ret;
	}
	
	/**
	 * Looks the album up by id and throws when the query gives no cursor or no row.
	 */
	public static String getAlbumName(ContentResolver res, long albumId) throws CursorFailedException {
		String ret;
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
		Cursor c = res.query(uri, new String[] {Media.ALBUM}, null, null, null);
		if (c == null || !c.moveToFirst()) {
			throw new CursorFailedException("Can't get album ID.");
		}
		ret = c.getString(0);
		c.close();
		return ret;
	}
}
