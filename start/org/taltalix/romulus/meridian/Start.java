package org.taltalix.romulus.meridian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import host.MediaScanner;

/**
 * The start: runs the program in its host, Robolectric. It launches MainActivity as the launcher
 * intent would, answers its storage permission request as a user who allows it, prints the texts
 * the screen shows, in order, and writes a screenshot to target/screen.png. Given -Dmedia=DIR, it
 * first scans every file under DIR into the media provider and prints the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String media = System.getProperty("media", "");
		// Surefire passes "${media}" through when the property isn't given.
		if (media.length() > 0 && !media.startsWith("${")) {
			scanMedia(new File(media));
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// The host answers the storage permission request as a user who allows it.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (asked != null) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
			activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[asked.requestedPermissions.length]);
		}
		ShadowLooper.idleMainLooper();
		show(activity);
	}

	/** Scans every file under dir into the media provider and prints the audio and video rows. */
	static void scanMedia(File dir) {
		Context ctx = RuntimeEnvironment.getApplication();
		int n = scanTree(ctx, dir);
		System.out.println("== media: " + n + " media files under " + dir);
		String[] audio = { "_data", "title", "artist", "album", "duration || ' ms'" };
		print(ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio, null, null, "_data"), dir);
		String[] video = { "_data", "title", "resolution", "_size || ' bytes'", "duration || ' ms'" };
		print(ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, null, null, "_data"), dir);
	}

	private static int scanTree(Context ctx, File f) {
		if (f.isDirectory()) {
			int n = 0;
			File[] children = f.listFiles();
			Arrays.sort(children);
			for (File child : children) {
				n += scanTree(ctx, child);
			}
			return n;
		}
		return MediaScanner.scan(ctx, f.getAbsolutePath()) == null ? 0 : 1;
	}

	private static void print(Cursor c, File dir) {
		while (c.moveToNext()) {
			StringBuilder line = new StringBuilder(c.getString(0).substring(dir.getAbsolutePath().length() + 1));
			for (int i = 1; i < c.getColumnCount(); i++) {
				line.append(" | ").append(c.getString(i));
			}
			System.out.println(line);
		}
		c.close();
	}

	/** Prints the activity's visible texts and writes its screenshot. */
	static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
