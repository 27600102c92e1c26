package org.taltalix.romulus.meridian;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import host.MediaScanner;

/**
 * The test media (src/test/resources/media) copied into a fresh folder and scanned into the
 * media database, as the start does with its folder.
 */
public class TestMedia {

	/**
	 * Copies music/ and video/ under dir and scans every file; returns dir. The user has let the
	 * app read the storage.
	 */
	public static File scanInto(File dir) throws IOException {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		for (String sub : new String[] {"music", "video"}) {
			File from = new File(TestMedia.class.getResource("/media/" + sub).getPath());
			File to = new File(dir, sub);
			to.mkdirs();
			for (File f : from.listFiles()) {
				File copy = new File(to, f.getName());
				Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				MediaScanner.scan(ctx, copy.getPath());
			}
		}
		return dir;
	}
}
