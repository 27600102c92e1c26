package org.taltalix.romulus.meridian.playq;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.SubMenu;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.index.PlayQListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.model.PlayQMediaModel;
import org.taltalix.romulus.meridian.playq.playitem.AlbumItem;
import org.taltalix.romulus.meridian.playq.playitem.ArtistItem;
import org.taltalix.romulus.meridian.playq.playitem.ComposerItem;
import org.taltalix.romulus.meridian.playq.playitem.DirectoryItem;
import org.taltalix.romulus.meridian.playq.playitem.GenreItem;
import org.taltalix.romulus.meridian.playq.playitem.LocalAudioItem;
import org.taltalix.romulus.meridian.playq.playitem.LocalVideoItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

import tw.norlara.common.SLog;

/**
 * A saved play queue: items, an order (index into order_by_labels), an order scope (0 sorts each
 * item's songs apart, otherwise the whole queue as one), an image, and where playing stopped.
 * The QEntity keeps it.
 */
public abstract class PlayQ {
	/**
	 * Saved files hold the ordinal, so the order must not change.
	 */
	public enum Type { Music, Video, AudioBook, AndroidCommon }

	/** The FileProvider authority that PlayQ files are shared under. */
	public static final String PROVIDER_AUTHORITY = "org.taltalix.romulus.meridian.provider";
	/** The name of the PlayQ folder's root in res/xml/playq_paths.xml. */
	private static final String PROVIDER_ROOT = "playq";
	private static final String SUFFIX = ".mpq";

	protected Uri mUri;
	protected ArrayList<PlayItem> mItemList;
	protected int mOrder;
	protected int mOrderScope;
	protected String mImagePath;
	protected Uri mLastPlayed;
	protected int mLastPlayedTime;
	protected QEntity mEntity;

	protected PlayQ(Uri uri, ArrayList<PlayItem> items, int order, int orderScope, String imagePath,
			Uri lastPlayed, int lastPlayedTime, QEntity entity) {
		mUri = uri;
		mItemList = items;
		mOrder = order;
		mOrderScope = orderScope;
		mImagePath = imagePath;
		mLastPlayed = lastPlayed;
		mLastPlayedTime = lastPlayedTime;
		mEntity = entity;
	}

	public abstract Type getType();

	public abstract void resumePlay();

	public abstract String getName();

	public abstract void setName(String name);

	public abstract PlayQ convertTo(Type type);

	public Uri getUri() {
		return mUri;
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public int getOrderScope() {
		return mOrderScope;
	}

	public void setOrderScope(int orderScope) {
		mOrderScope = orderScope;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public Uri getLastPlayed() {
		return mLastPlayed;
	}

	public void setLastPlayed(Uri lastPlayed) {
		mLastPlayed = lastPlayed;
	}

	public int getLastPlayedTime() {
		return mLastPlayedTime;
	}

	public void setLastPlayedTime(int lastPlayedTime) {
		mLastPlayedTime = lastPlayedTime;
	}

	public ArrayList<PlayItem> getItemList() {
		return mItemList;
	}

	/**
	 * One list of uris per item.
	 */
	public ArrayList<ArrayList<Uri>> getSeparatedUriList() {
		ArrayList<ArrayList<Uri>> result = new ArrayList<ArrayList<Uri>>();
		for (int i = 0; i < size(); i++)
			result.add(getItem(i).getUriList());
		return result;
	}

	public ArrayList<Uri> getWholeUriList() {
		ArrayList<Uri> result = new ArrayList<Uri>();
		for (ArrayList<Uri> uris : getSeparatedUriList())
			result.addAll(uris);
		return result;
	}

	public int size() {
		return mItemList.size();
	}

	public PlayItem getItem(int index) {
		return mItemList.get(index);
	}

	public int indexOf(PlayItem item) {
		return mItemList.indexOf(item);
	}

	/**
	 * The index of the file, video or folder item at this uri, or -1.
	 */
	public int indexOf(Uri uri) {
		String path = StorageUtils.getPathWorkAround(StorageUtils.toRealUri(uri).getPath());
		for (int i = 0; i < size(); i++) {
			PlayItem item = getItem(i);
			String itemPath = null;
			if (item instanceof LocalAudioItem)
				itemPath = ((LocalAudioItem) item).getPath();
			else if (item instanceof LocalVideoItem)
				itemPath = ((LocalVideoItem) item).getPath();
			else if (item instanceof DirectoryItem)
				itemPath = ((DirectoryItem) item).getDirPath();
			if (itemPath != null && StorageUtils.getPathWorkAround(itemPath).equals(path))
				return i;
		}
		return -1;
	}

	public void moveItem(int from, int to) {
		mItemList.add(to, mItemList.remove(from));
		saveUnlessPicked();
	}

	public void removeItem(int index) {
		mItemList.remove(index);
		saveUnlessPicked();
	}

	public void addLocalAudio(Uri uri) {
		addItem(new LocalAudioItem(uri));
	}

	public void addLocalVideo(Uri uri) {
		addItem(new LocalVideoItem(uri));
	}

	public void addDirectory(File dir, boolean recursive) {
		addItem(new DirectoryItem(Uri.fromFile(dir), recursive));
	}

	public void addAlbum(String album) {
		addItem(new AlbumItem(ApplicationInstance.getContext(), album));
	}

	public void addArtist(String artist) {
		addItem(new ArtistItem(ApplicationInstance.getContext(), artist));
	}

	public void addComposer(String composer) {
		addItem(new ComposerItem(ApplicationInstance.getContext(), composer));
	}

	public void addGenre(String genre) {
		addItem(new GenreItem(ApplicationInstance.getContext(), genre));
	}

	private void addItem(PlayItem item) {
		mItemList.add(item);
		saveUnlessPicked();
	}

	/**
	 * Changes are kept at once, except on the queue being picked: PlayQPicker saves or drops
	 * those when picking ends.
	 */
	private void saveUnlessPicked() {
		if (PlayQPicker.getPlayQ() != this)
			save();
	}

	public boolean save() {
		return mEntity.save(this);
	}

	public void delete() {
		mEntity.delete(this);
	}

	/**
	 * Resuming is a feature of the full version.
	 */
	protected boolean checkResumability() {
		if (!PurchaseManager.isFullPurchased()) {
			Utils.showToast(ApplicationInstance.getContext(), R.string.resume_needs_full_version);
			return false;
		}
		return true;
	}

	/**
	 * The first uri of the queue's play list (in its order), or null.
	 */
	protected Uri getFirstUri() {
		ArrayList<Uri> uris = new PlayQMediaModel(ApplicationInstance.getContext(), this).getUriList();
		return uris.isEmpty() ? null : uris.get(0);
	}

	/**
	 * The context menu of this queue's row in PlayQListFragment, with its CMENU ids.
	 */
	public void setupContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int pos) {
		menu.setHeaderTitle(getName());
		menu.add(0, PlayQListFragment.CMENU_RESUME, 0, R.string.resume);
		menu.add(0, PlayQListFragment.CMENU_PLAYQ_PICKER, 0, R.string.start_picking);
		menu.add(0, PlayQListFragment.CMENU_EDIT, 0, R.string.edit_playq);
		menu.add(0, PlayQListFragment.CMENU_CHANGE_ATTRIBUTE, 0, R.string.change_attribute);
		if (getType() == Type.Music && "file".equals(mUri.getScheme()))
			menu.add(0, PlayQListFragment.CMENU_EXPORT, 0, R.string.export_to_playlist);
		if ("file".equals(mUri.getScheme()))
			menu.add(0, PlayQListFragment.CMENU_SHARE, 0, R.string.share);
		menu.add(0, PlayQListFragment.CMENU_DELETE, 0, R.string.delete);
		if (PurchaseManager.isFullPurchased())
			addProRelatedContextMenus(menu, v, menuInfo, pos);
	}

	protected void addProRelatedContextMenus(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int pos) {
		menu.add(0, PlayQListFragment.CMENU_OPEN, 0, R.string.open);
	}

	/**
	 * Accepts a queue file uri, a FileProvider uri of a queue file, a MediaStore playlist uri, a
	 * "generated" uri, and the chain uris "playq:<uri>" and "audiobook:<uri>". Null when nothing
	 * loads.
	 */
	public static PlayQ load(Uri uri) {
		if (uri == null || uri.getScheme() == null)
			return null;
		String scheme = uri.getScheme();
		if ("playq".equals(scheme) || "audiobook".equals(scheme))
			return load(Uri.parse(uri.getSchemeSpecificPart()));
		if ("file".equals(scheme))
			return FileStoredQEntity.loadQFile(uri.getPath());
		if (GeneratedQEntity.HasGeneratedQEntity.SCHEME.equals(scheme)) {
			if (RecentlyAddedMusicPlayQ.SCHEME_SPECIFIC.equals(uri.getSchemeSpecificPart()))
				return new RecentlyAddedMusicPlayQ();
			if (RecentlyAddedVideoPlayQ.SCHEME_SPECIFIC.equals(uri.getSchemeSpecificPart()))
				return new RecentlyAddedVideoPlayQ();
			return null;
		}
		if (!"content".equals(scheme))
			return null;
		if (PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
			List<String> segments = uri.getPathSegments();
			if (segments.size() < 2 || !PROVIDER_ROOT.equals(segments.get(0)))
				return null;
			String relative = uri.getPath().substring(PROVIDER_ROOT.length() + 1);
			return FileStoredQEntity.loadQFile(getPlayQDir() + relative);
		}
		if (uri.toString().startsWith(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString() + "/")) {
			Cursor c = ApplicationInstance.getContext().getContentResolver().query(uri,
					new String[] { MediaStore.Audio.Playlists.NAME }, null, null, null);
			if (c == null)
				return null;
			try {
				if (!c.moveToFirst())
					return null;
				return new AndroidCommonPlayQ(ContentUris.parseId(uri), c.getString(0));
			} finally {
				c.close();
			}
		}
		return null;
	}

	/**
	 * The queue files in the PlayQ folder, by name.
	 */
	private static List<PlayQ> listFileStoredPlayQs() {
		List<PlayQ> list = new ArrayList<PlayQ>();
		File[] files = new File(getPlayQDir()).listFiles();
		if (files == null)
			return list;
		Arrays.sort(files);
		for (File f : files) {
			if (!f.isFile() || !f.getName().endsWith(SUFFIX))
				continue;
			PlayQ q = FileStoredQEntity.loadQFile(f.getPath());
			if (q != null)
				list.add(q);
		}
		return list;
	}

	/**
	 * The audiobook queues of the list, or the others, in the list's order.
	 */
	private static List<PlayQ> only(List<PlayQ> qs, boolean audioBook) {
		List<PlayQ> list = new ArrayList<PlayQ>();
		for (PlayQ q : qs)
			if ((q instanceof AudioBookPlayQ) == audioBook)
				list.add(q);
		return list;
	}

	private static List<PlayQ> listAndroidPlayQs() {
		List<PlayQ> list = new ArrayList<PlayQ>();
		Cursor c = ApplicationInstance.getContext().getContentResolver().query(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
				null, null, MediaStore.Audio.Playlists.NAME);
		if (c == null)
			return list;
		while (c.moveToNext())
			list.add(new AndroidCommonPlayQ(c.getLong(0), c.getString(1)));
		c.close();
		return list;
	}

	public static List<PlayQ> listAudioBookPlayQs() {
		return only(listFileStoredPlayQs(), true);
	}

	/**
	 * The file queues, the Android playlists, then the recently added music and videos.
	 */
	public static List<PlayQ> listNonAudioBookPlayQs() {
		List<PlayQ> list = only(listFileStoredPlayQs(), false);
		list.addAll(listAndroidPlayQs());
		list.add(new RecentlyAddedMusicPlayQ());
		list.add(new RecentlyAddedVideoPlayQ());
		return list;
	}

	/**
	 * The queues items can be added to, in submenu order.
	 */
	private static List<PlayQ> listSubMenuPlayQs() {
		List<PlayQ> files = listFileStoredPlayQs();
		List<PlayQ> list = only(files, false);
		list.addAll(only(files, true));
		list.addAll(listAndroidPlayQs());
		return list;
	}

	/**
	 * Adds "new PlayQ" (id 701) and one entry (id 702) per queue, its order the queue's index for
	 * loadForSubMenuOrder.
	 */
	public static void makeSubMenu(SubMenu menu) {
		menu.add(0, 701, 0, R.string.new_playq);
		List<PlayQ> list = listSubMenuPlayQs();
		for (int i = 0; i < list.size(); i++)
			menu.add(0, 702, i, list.get(i).getName());
	}

	public static PlayQ loadForSubMenuOrder(int order) {
		List<PlayQ> list = listSubMenuPlayQs();
		if (order < 0 || order >= list.size())
			return null;
		return list.get(order);
	}

	public static boolean isNameExist(String name) {
		List<PlayQ> list = listSubMenuPlayQs();
		for (PlayQ q : list)
			if (q.getName().equals(name))
				return true;
		return false;
	}

	/**
	 * A new empty queue, kept at once.
	 */
	public static PlayQ create(String name, Type type, int order, int orderScope) throws IOException {
		PlayQ playQ;
		switch (type) {
		case Music:
			playQ = FileStoredMusicPlayQ.create(name, order, orderScope);
			break;
		case Video:
			playQ = FileStoredVideoPlayQ.create(name, order, orderScope);
			break;
		case AudioBook:
			playQ = AudioBookPlayQ.create(name, order, orderScope);
			break;
		case AndroidCommon:
		default:
			return AndroidCommonPlayQ.create(name);
		}
		// A queue file holds nothing until it is saved, and an empty file loads as no queue.
		playQ.save();
		return playQ;
	}

	/**
	 * The folder of the queue files, made when missing.
	 */
	public static String getPlayQDir() {
		File dir = new File(StorageUtils.getFilesDir(), "PlayQ");
		if (!dir.exists() && !dir.mkdirs())
			SLog.w("Can't make the PlayQ folder " + dir);
		return dir.getPath();
	}
}
