/*
 * Persists a queue into a MediaStore audio playlist, identified by the trailing ID of the queue's
 * uri. Saving reads the song IDs through HasContentQEntity, so the cast requires the queue to
 * implement that interface, and it rewrites the member rows wholesale. Deleting removes the
 * playlist row.
 */
package org.taltalix.romulus.meridian.playq;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;

public class ContentQEntity extends QEntity {

    public interface HasContentQEntity {
        ArrayList<Long> listSongIds();
    }

    @Override
    public boolean save(PlayQ playQ) {
        HasContentQEntity entity = (HasContentQEntity)playQ;
        long playlistId = ContentUris.parseId(playQ.getUri());
        ArrayList<Long> songIdList = entity.listSongIds();
        int len = songIdList.size();
        ContentValues[] songsMap = new ContentValues[len];

        ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();
        Uri mediaUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // All existing members are removed first, so the stored play order matches the list
        // exactly: IDs [7, 3] become rows with PLAY_ORDER 0 and 1.
        resolver.delete(mediaUri, null, null);
        for (int i = 0; i < len; i++) {
            songsMap[i] = new ContentValues();
            songsMap[i].put(
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            songsMap[i].put(
                    MediaStore.Audio.Playlists.Members.AUDIO_ID, songIdList.get(i));
        }

        resolver.bulkInsert(mediaUri, songsMap);
        // Reports success without checking the delete or insert results.
        return true;
    }

    @Override
    public void delete(PlayQ playQ) {
        long playlistId = ContentUris.parseId(playQ.getUri());
        ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();
        resolver.delete(
                ContentUris.withAppendedId(
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId),
                null, null);
    }
}
