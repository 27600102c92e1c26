/*
 * Play item for a directory, expanded to file URIs from either its direct children or its whole
 * subtree. The constructor turns the given URI into a real path through StorageUtils. The XML id
 * is written back in virtual form along with the recursion flag. toString records the flag and the
 * path.
 */
package org.taltalix.romulus.meridian.playq.playitem;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.core.StorageUtils;
import org.xmlpull.v1.XmlSerializer;

public class DirectoryItem extends PlayItem {

	protected static final String ATTR_RECUR = "recursively";
	
	private File mDir = null;
	private boolean mRecursively;
	
	public DirectoryItem (Uri dirUri, boolean recursively) {
		super();
		
		mDir = new File(StorageUtils.getPathWorkAround(
					StorageUtils.toRealUri(dirUri).getPath()));
		
		mRecursively = recursively;
		mType = ItemType.Directory;
	}
	
	/**
	 * Depth-first walk: files are added as they are met, and each subdirectory's files are spliced
	 * in at its place. A null listFiles, as for an unreadable path or a non-directory, yields an
	 * empty list. Entries that are neither file nor directory are skipped.
	 */
	private ArrayList<File> getFilesRecursively (File base) {
		ArrayList<File> retList = new ArrayList<File>();
		
		File[] childs = base.listFiles();
		
		if (childs == null)
			return retList;
		
		for (File f : childs) {
			if (f.isFile())
				retList.add(f);
			else if (f.isDirectory())
				retList.addAll(getFilesRecursively(f));
		}
		
		return retList;
	}

	@Override
	public ArrayList<Uri> getUriList() {
		ArrayList<Uri> aList = new ArrayList<Uri>();
		
		if (mRecursively) {
			for(File f : getFilesRecursively(mDir))
				aList.add(Uri.fromFile(f));
		} else {
			// Flat mode keeps only regular files and ignores subdirectories. File.listFiles gives
			// no order guarantee, so URI order follows the file system.
			File[] arrFile = mDir.listFiles();
			
			if (arrFile == null)
				return aList;
			
			for (File f : arrFile) {
				if (f.isFile())
					aList.add(Uri.fromFile(f));
			}
		}
		return aList;
	}

	@Override
	public String toString() {
		String str = "";
		str += mType.name();
		str += SEPERATOR;
		// For example: Directory, SEPERATOR, true, SEPERATOR, then the path.
		str += String.valueOf(mRecursively);
		str += SEPERATOR;
		str += StorageUtils.getPathWorkAround(mDir);
		return str;
	}
	
	@Override
	public String getTitle() {
		return mDir.getName();
	}
	
	public String getDirPath() {
		return StorageUtils.getPathWorkAround(mDir);
	}
	
	public boolean isRecursively() {
		return mRecursively;
	}

	@Override
	public void writeXMLAttribute(XmlSerializer serializer)
			throws IOException {
		serializer.attribute(null, "id",
				StorageUtils.toVirtualUri(Uri.fromFile(mDir)).toString());
		serializer.attribute(null, ATTR_RECUR,
				String.valueOf(mRecursively));
	}
}
