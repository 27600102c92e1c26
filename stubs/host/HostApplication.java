// Stands in for the device around the program: the application Robolectric starts
// (robolectric.properties names it). Besides ApplicationInstance's own start it registers the
// media provider (MediaStoreProvider, authority "media") and tells Robolectric's MediaPlayer the
// duration of each data source, read from its file.
package host;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.taltalix.romulus.meridian.ApplicationInstance;

import java.io.File;
import java.lang.reflect.Field;

public class HostApplication extends ApplicationInstance {

	@Override
	public void onCreate() {
		super.onCreate();
		MediaStoreProvider provider = new MediaStoreProvider();
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStoreProvider.AUTHORITY;
		info.name = MediaStoreProvider.class.getName();
		provider.attachInfo(this, info);
		ShadowContentResolver.registerProviderInternal(MediaStoreProvider.AUTHORITY, provider);
		final Context context = this;
		ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(context, source));
	}

	/**
	 * The media info of a data source (a path, a file: uri, or a content://media row): its file's
	 * duration. A file that can't be read reports an I/O error when played.
	 */
	static MediaInfo mediaInfo(Context context, DataSource source) {
		File file = fileOf(context, sourceString(source));
		long duration = file == null ? 0 : MediaScanner.durationOf(file);
		MediaInfo info = new MediaInfo((int) duration, 0);
		if (duration <= 0) {
			info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
		return info;
	}

	private static String sourceString(DataSource source) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(source);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static File fileOf(Context context, String s) {
		if (s == null) {
			return null;
		}
		if (s.startsWith("content://" + MediaStoreProvider.AUTHORITY + "/")) {
			Cursor c = context.getContentResolver().query(Uri.parse(s), new String[] { "_data" }, null, null, null);
			String path = null;
			if (c != null) {
				if (c.moveToFirst()) {
					path = c.getString(0);
				}
				c.close();
			}
			return path == null ? null : new File(path);
		}
		if (s.startsWith("file:")) {
			return new File(Uri.parse(s).getPath());
		}
		return s.startsWith("/") ? new File(s) : null;
	}
}
