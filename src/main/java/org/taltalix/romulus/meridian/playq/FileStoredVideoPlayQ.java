/*
 * Video queue whose data lives in an .mpq file through a FileStoredQEntity. create reserves a new
 * file and returns an empty queue for it; name reads and changes go through the entity, and
 * convertTo rebuilds the same state as another queue type.
 */
package org.taltalix.romulus.meridian.playq;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class FileStoredVideoPlayQ extends VideoPlayQ {
	public FileStoredVideoPlayQ(Uri uri, String name, ArrayList<PlayItem> itemList,
			int order, int orderScope, String imagePath, Uri lastPlayed,
			int lastPlayedTime) {
		super(uri, itemList, order, orderScope, imagePath, lastPlayed, lastPlayedTime,
				new FileStoredQEntity(uri, name));
	}
	
	public static PlayQ create(String name, int order, int orderScope) throws IOException {
		File file = FileStoredQEntity.create(name);
		return new FileStoredVideoPlayQ(Uri.fromFile(file), name, new ArrayList<PlayItem>(),
				order, orderScope, null, null, 0);
	}

	@Override
	public String getName() {
		// The cast holds because the constructor always passes a FileStoredQEntity.
		return ((FileStoredQEntity) mEntity).getName();
	}

	@Override
	public void setName(String name) {
		((FileStoredQEntity) mEntity).setName(name);
		// The file is renamed with the queue, and the uri follows it.
		mUri = Uri.fromFile(((FileStoredQEntity) mEntity).mFile);
	}
	
	@Override
	public PlayQ convertTo(Type type){
		// Music and AudioBook get a new queue on the same uri with this queue's name, items, order
		// and playback state, while Video returns this instance.
		switch(type){
		case Music:
			return new FileStoredMusicPlayQ(mUri, getName(),
					getItemList(), mOrder, mOrderScope, mImagePath, mLastPlayed, mLastPlayedTime);
		case AudioBook:
			return new AudioBookPlayQ(mUri, getName(),
					getItemList(), mOrder, mOrderScope, mImagePath, mLastPlayed, mLastPlayedTime);
		case Video:
		default:
			return this;	
		}					
	}
	
}
