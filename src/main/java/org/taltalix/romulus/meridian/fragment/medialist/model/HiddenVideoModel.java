/*
 * Lists the HiddenVideo folder under the default storage directory through FolderModel; HIDDEN_DIR
 * is computed once, when the class initializes.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.Context;

import java.io.File;

import org.taltalix.romulus.meridian.core.StorageUtils;

public class HiddenVideoModel extends FolderModel {

	public final static String HIDDEN_DIR_KEYWORD = "HiddenVideo";

	public final static File HIDDEN_DIR = new File(StorageUtils.getDefaultStorageDirectory().getPath() + "/"
			+ HIDDEN_DIR_KEYWORD);

	public HiddenVideoModel(Context context) {
		super(context, HIDDEN_DIR);
	}

}
