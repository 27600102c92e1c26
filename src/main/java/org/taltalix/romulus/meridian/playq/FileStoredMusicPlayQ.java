/*
 * Implements a music queue stored in a file, whose name and file are kept by a FileStoredQEntity
 * and whose uri is that file's uri. Conversion to video or audiobook wraps the same file and items
 * in another queue class. Conversion to a MediaStore playlist looks up the audio ID of every uri.
 * It reuses a playlist of the same name after clearing it, or inserts a new one, then hands the
 * IDs to an AndroidCommonPlayQ and deletes this queue's stored data.
 */
package org.taltalix.romulus.meridian.playq;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class FileStoredMusicPlayQ extends MusicPlayQ {

    public FileStoredMusicPlayQ(Uri uri, String name, ArrayList<PlayItem> itemList,
                                int order, int orderScope, String imagePath,
                                Uri last, int lastTime) {
        super(uri, itemList, order, orderScope, imagePath, last, lastTime,
                new FileStoredQEntity(uri, name));
    }

    /**
     * The backing file is created before the queue object, so an IOException leaves no queue
     * behind.
     */
    public static PlayQ create(String name, int order, int orderScope) throws IOException {
        File f = FileStoredQEntity.create(name);
        return new FileStoredMusicPlayQ(Uri.fromFile(f), name, new ArrayList<PlayItem>(),
                order, orderScope, null, null, 0);
    }

    @Override
    public String getName() {
        FileStoredQEntity entity = (FileStoredQEntity)mEntity;
        return entity.getName();
    }

    @Override
    public void setName(String name) {
        FileStoredQEntity entity = (FileStoredQEntity)mEntity;
        entity.setName(name);
        // The file is renamed with the queue, and the uri follows it.
        mUri = Uri.fromFile(entity.mFile);
    }

    @Override
    public PlayQ convertTo(PlayQ.Type next) {
        // Music returns this queue. Video and AudioBook share mUri, so both objects point at one
        // file. Only AndroidCommon continues past the switch.
        switch (next) {
            case Music:
                return this;
            case Video:
                return new FileStoredVideoPlayQ(mUri, getName(), getItemList(),
                        mOrder, mOrderScope, mImagePath, mLastPlayed, mLastPlayedTime);
            case AudioBook:
                return new AudioBookPlayQ(mUri, getName(), getItemList(),
                        mOrder, mOrderScope, mImagePath, mLastPlayed, mLastPlayedTime);
            case AndroidCommon:
                break;
        }

		ArrayList<ArrayList<Uri>> uriListList = this.getSeparatedUriList();
		
		// Need to get Song ID.
		String inString;
		ArrayList<Long> songIdList = new ArrayList<>();
		// Each group gets one query whose placeholder list matches its size: a group of three
		// paths builds "?,?,?,", and the trailing comma is cut to give DATA IN (?,?,?).
		for (ArrayList<Uri> uriList: uriListList) {
			inString = "";
			String[] params = new String[uriList.size()];
			for (int i = 0; i < uriList.size(); i++) {
				params[i] = uriList.get(i).getPath();
				inString += "?,";
			}

			if (inString.endsWith(",")) {
				inString = inString.substring(0, inString.length() - 1);
			}

			ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();
			Cursor cursor = resolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] {MediaStore.Audio.Media._ID},
					MediaStore.Audio.Media.DATA + " IN (" + inString + ")",
					params,
					null);
			// A uri with no media row yields no ID, so the ID list can be shorter than the uri
			// list.
			if (cursor != null) {
                    while (cursor.moveToNext()) {
						songIdList.add(cursor.getLong(0));
					}

				cursor.close();	
			}
					
		}
        ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();

        // Find playlist for this name.
        Cursor cursor = resolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists._ID },
                MediaStore.Audio.Playlists.NAME + "=?",
                new String[] { getName() },
                MediaStore.Audio.Playlists.NAME);

		// -1 marks that no playlist with this name was found; if several rows match, the first one
		// is used.
		long playlistId = -1;
        if (cursor != null) {
			cursor.moveToFirst();
			if(!cursor.isAfterLast()) {
				playlistId = cursor.getInt(0);
			}
			cursor.close();
        }

		// An existing playlist is emptied so that only this queue's songs go into it.
		if (playlistId >= 0) {
            Uri playlistUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
			Utils.clearPlaylist(ApplicationInstance.getContext(), playlistId);
        } else {
			// Not existed.  Simply insert.
			ContentValues content = new ContentValues(1);
			content.put(MediaStore.Audio.Playlists.NAME, getName());
            Uri playlistUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, content);
			playlistId = ContentUris.parseId(playlistUri);
		}
        // The new queue's constructor reads the playlist's current members; the looked-up IDs are
        // then appended to its ID list before this queue is deleted.
        AndroidCommonPlayQ androidPlayQ = new AndroidCommonPlayQ(playlistId, getName());
        androidPlayQ.addSongsById(songIdList);
        delete();
		return androidPlayQ;
    }

}
