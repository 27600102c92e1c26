/*
 * Wraps one MediaStore audio playlist as a play queue, keyed by the playlist's content uri. On
 * construction the member rows are read in play order into two parallel lists: file uris for
 * playback and audio IDs for writing back. Moving or removing entries changes both lists in step,
 * and the ContentQEntity passed to the superclass persists them by reading the ID list through
 * listSongIds. Playback expands the queue through a PlayQBrowser and hands the resulting uri list
 * to the music player. Converting to a file-stored music queue copies the uris over and deletes
 * the playlist.
 */
package org.taltalix.romulus.meridian.playq;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.core.browser.MeridianBrowser;
import org.taltalix.romulus.meridian.core.browser.PlayQBrowser;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.playitem.LocalAudioItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

import tw.norlara.common.SLog;

public class AndroidCommonPlayQ extends PlayQ implements ContentQEntity.HasContentQEntity {

    String mName = "<Noname>";

    /**
     * Index i of this list and of mSongIdList describe the same playlist member; moveItem and
     * removeItem apply the same change to both, so they keep the same length and order.
     */
    ArrayList<Uri> mSongUriList = new ArrayList<>();
    ArrayList<Long> mSongIdList = new ArrayList<>();

    /**
     * The queue uri is the playlist uri with the ID appended. The item list starts empty and the
     * order, scope, image and last-played values start at zero or null, because the members are
     * read from MediaStore rather than held as PlayItems.
     */
    public AndroidCommonPlayQ(long playListId, String name) {
        super(ContentUris.withAppendedId(
                android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playListId),
                new ArrayList<PlayItem>(),
                0, 0,
                null, null, 0, new ContentQEntity());

        if (name != null)
            mName = name;
        // Must run after super(), because fillUriList parses the playlist ID back out of mUri.
        fillUriList();
    }

    @Override
    public PlayQ.Type getType() {
        return Type.AndroidCommon;
    }

    @Override
    public void resumePlay() {
        if (!checkResumability())
            return;

        if (mSongUriList.size() == 0)
            return;

        // Resumes at the recorded last-played uri, or else at the first playlist member; an empty
        // playlist returns before this point without launching anything.
        Uri firstUri = (mLastPlayed == null) ? mSongUriList.get(0) : mLastPlayed;
        // The browser gets a no-op callback and a ListView that is never shown; it is built only
        // so that exec() can resolve the queue into the flat uri list the player needs.
        PlayQBrowser browser = PlayQBrowser.makeBrowser(ApplicationInstance.getContext(),
                MeridianBrowser.newNullCallback(), new ListView(ApplicationInstance.getContext()), this);
        browser.exec();
        // The chain frame is identified by a "playq" scheme uri whose scheme-specific part is this
        // playlist's content uri.
        MusicPlayActivity.launch(ApplicationInstance.getContext(),
                new ChainFrame(
                        Uri.fromParts("playq", mUri.toString(), null),
                        getName(),
                        browser.getMusicUriList()),
                firstUri, mLastPlayedTime);
    }

    /**
     * Each song becomes its own one-element group, so callers that work per group, such as the ID
     * lookup in FileStoredMusicPlayQ, see one group per member.
     */
    @Override
    public ArrayList<ArrayList<Uri>> getSeparatedUriList() {
        ArrayList<ArrayList<Uri>> result = new ArrayList<>();
        for (Uri u : mSongUriList) {
            ArrayList<Uri> ua = new ArrayList<>();
            ua.add(u);
            result.add(ua);
        }
        return result;
    }

    @Override
    public ArrayList<Uri> getWholeUriList() {
        return mSongUriList;
    }

    /**
     * Rebuilds both lists from scratch, so a call discards any unsaved edits; if the query returns
     * no cursor, both lists stay empty.
     */
    private void fillUriList() {

        mSongUriList = new ArrayList<>();
        mSongIdList = new ArrayList<>();

        long playlistId = ContentUris.parseId(mUri);

        String[] cols = new String[] {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.DATA
        };
        ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Sorting by PLAY_ORDER makes list positions follow the playlist's playback order. Column
        // 0 is the audio ID and column 1 is the file path, which is converted to a uri.
        Cursor cursor = resolver.query(uri, cols, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (cursor == null) {
            return;
        }

        while (cursor.moveToNext()) {
            mSongIdList.add(cursor.getLong(0));
            mSongUriList.add(Utils.pathToUri(cursor.getString(1)));
        }

        cursor.close();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        // Skips the database write when the name is unchanged; otherwise the row is updated by _ID
        // selection before the cached name is replaced.
        if(mName.equals(name)){
            return;
        }

        long playlistId = ContentUris.parseId(mUri);
        ContentValues content = new ContentValues();
        content.put(MediaStore.Audio.Playlists.NAME, name);

        ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();
        resolver.update(
                android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                content,
                MediaStore.Audio.Playlists._ID + "=" + playlistId,
                null);
        mName = name;

    }

    public void addSongsById(ArrayList<Long> songList) {
        mSongIdList.addAll(songList);
    }

    private void add(long[] songList) {
        long playlistId = ContentUris.parseId(this.mUri);
        Context context = ApplicationInstance.getContext();
        String[] cols = new String[]{"count(*)"};
        if (songList == null) {
            SLog.e("ListSelection null");
        } else {
            int len = songList.length;
            ContentValues[] songsMap = new ContentValues[len];
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            Cursor cursor = resolver.query(uri, cols, null, null, null);
            if (cursor == null) {
                Log.e("MusicBase", "Cursor null");
            } else {
                cursor.moveToFirst();
                int base = cursor.getInt(0);
                cursor.close();

                for (int i = 0; i < len; i++) {
                    songsMap[i] = new ContentValues();
                    songsMap[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base + i));
                    songsMap[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.valueOf(songList[i]));
                }

                resolver.bulkInsert(uri, songsMap);
            }
        }
    }

    @Override
    public int size() {
        return mSongUriList.size();
    }

    @Override
    public PlayItem getItem(int index) {
        return new LocalAudioItem(mSongUriList.get(index));
    }

    @Override
    public void moveItem(int from, int to) {
        // Removing and then inserting at the target index shifts the elements in between: [a,b,c]
        // with from 0 and to 2 becomes [b,c] and then [b,c,a]. The ID list is moved the same way
        // so it stays aligned.
        Uri uri = mSongUriList.remove(from);
        mSongUriList.add(to, uri);

        Long id = mSongIdList.remove(from);
        mSongIdList.add(to, id);
    }

    @Override
    public void removeItem(int index) {
        mSongUriList.remove(index);
        mSongIdList.remove(index);
    }

    /**
     * The audio ID is looked up by matching the file path against the media DATA column; a file
     * with no media row can't be a playlist member and is not added. Afterwards the whole
     * playlist is rewritten by save().
     */
    @Override
    public void addLocalAudio(Uri uri) {
        ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?",
                new String[]{uri.getPath()},
                null);
        if (cursor.moveToFirst()) {
            mSongUriList.add(uri);
            mSongIdList.add(cursor.getLong(0));
        }
        cursor.close();
        save();
    }

    /**
     * Inserts a new playlist row with the given name and wraps the returned row ID; the playlist
     * has no members yet, so both lists start empty.
     */
    public static PlayQ create(String name) {
        ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri rowUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        return new AndroidCommonPlayQ(ContentUris.parseId(rowUri), name);
    }

    @Override
    protected void addProRelatedContextMenus(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, int pos) {
        // Nothing by default
    }

    @Override
    public ArrayList<Long> listSongIds() {
        return mSongIdList;
    }

    @Override
    public PlayQ convertTo(PlayQ.Type next) {
        // Only Music produces a new queue; AudioBook, Video and AndroidCommon return this one
        // unchanged.
        switch (next) {
            case AndroidCommon:
                return this;
            case Music:
                PlayQ newPlayQ;
                try {
                    // If creating the new queue's backing file throws, the error is logged and
                    // this playlist is kept; the playlist is deleted only after every uri has been
                    // passed to the new queue's addLocalAudio.
                    newPlayQ = FileStoredMusicPlayQ.create(mName, mOrder, mOrderScope);
                    for (Uri uri: mSongUriList) {
                        newPlayQ.addLocalAudio(uri);
                    }
                } catch (IOException e) {
                    SLog.e("", e);
                    return this;
                }

                delete();
                return newPlayQ;
            case AudioBook:
            case Video:
                return this;
        }
        return this;
    }
}
