// Stands in for the connection to Android's media scanner service, which the host lacks: a
// Robolectric shadow of MediaScannerConnection whose static and instance scanFile really scan,
// through MediaScanner, on the calling thread. robolectric.properties names it.
package host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
	private Context mContext;
	private MediaScannerConnectionClient mClient;
	private volatile boolean mConnected;

	@Implementation
	protected void __constructor__(Context context, MediaScannerConnectionClient client) {
		mContext = context;
		mClient = client;
	}

	/** Connects at once and tells the client on the calling thread. */
	@Implementation
	protected void connect() {
		mConnected = true;
		if (mClient != null) {
			mClient.onMediaScannerConnected();
		}
	}

	@Implementation
	protected void disconnect() {
		mConnected = false;
	}

	@Implementation
	protected boolean isConnected() {
		return mConnected;
	}

	/** Scans the file and reports its row's uri (null for an unknown or missing file). */
	@Implementation
	protected void scanFile(String path, String mimeType) {
		if (!mConnected) {
			throw new IllegalStateException("not connected to MediaScannerService");
		}
		Uri uri = MediaScanner.scan(mContext, path);
		if (mClient != null) {
			mClient.onScanCompleted(path, uri);
		}
	}

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			OnScanCompletedListener callback) {
		for (String path : paths) {
			Uri uri = MediaScanner.scan(context, path);
			if (callback != null) {
				callback.onScanCompleted(path, uri);
			}
		}
	}
}
