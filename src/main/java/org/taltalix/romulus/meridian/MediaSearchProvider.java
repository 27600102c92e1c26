/*
 * Answers search-suggestion queries by matching the typed text against the device's external audio
 * library in MediaStore, returning one suggestion row per matching track. The text comes from the
 * first selection argument and is wrapped in LIKE wildcards. It is bound four times, once each for
 * title, artist, album and file path. Each row carries a display line, the file name, a song icon
 * and the absolute path as intent data. Insert, update and delete change nothing and report
 * nothing.
 */
package org.taltalix.romulus.meridian;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

public class MediaSearchProvider extends ContentProvider {
	public static final Uri URI = Uri.parse("content://org.taltalix.romulus.meridian.mediasearch/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    @Override
    public boolean onCreate() {
        return false;

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
    	final String q = selectionArgs[0];
    	final MatrixCursor ret;
    	// Single latin characters are too broad to be worth a search
    	if (q.length() == 0 || (q.length() == 1 && q.charAt(0) < 'z')) {
    		ret = null;
    	} else {
    		ret = new MatrixCursor(
                    new String[] {
                            BaseColumns._ID,
                            SearchManager.SUGGEST_COLUMN_TEXT_1,
                            SearchManager.SUGGEST_COLUMN_TEXT_2,
                            SearchManager.SUGGEST_COLUMN_ICON_1,
                            SearchManager.SUGGEST_COLUMN_INTENT_DATA
                    });
    		
    		// Row ids count from 0 per result and are local to this cursor, not MediaStore ids.
    		long id = 0;
    		// For example, "rock" becomes "%rock%" and matches anywhere in a field; a % or _ typed
    		// by the user also acts as a wildcard.
    		final String blurredQuery = new StringBuilder().append('%').append(q).append('%').toString();
    		final Cursor cursor = getContext().getContentResolver().query(
    				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { android.provider.MediaStore.Audio.Media.DATA, android.provider.MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.ARTIST, android.provider.MediaStore.Audio.Media.ALBUM },
                    "title LIKE ? OR artist LIKE ? OR album LIKE ? OR _data LIKE ?",
                    new String[]{ blurredQuery, blurredQuery, blurredQuery, blurredQuery },
                    null);
    		if (cursor != null) {
	    		while (cursor.moveToNext()) {
	    			// Column 0 is DATA because of the projection order; title, artist and album
	    			// follow at 1 to 3.
	    			final File file = new File(cursor.getString(0));
	    			
	    			// The first text line has the form "title / artist - album", for example "Song
	    			// / Band - Live"; a null column appears as "null".
	    			ret.addRow(
	    					new Object[] {
	    							id,
	    							new StringBuilder(String.valueOf(cursor.getString(1))).append(" / ").append(cursor.getString(2)).append(" - ").append(cursor.getString(3)).toString(),
	    							file.getName(),
	    							R.drawable.ic_song,
	    							file.getAbsolutePath()
	    					});
	    			
	    			id++;
	    		}
			
	    		cursor.close();
    		}
    	}
    	
    	
		return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection,
            String[] selectionArgs) {
        return 0;
    }
    
}
