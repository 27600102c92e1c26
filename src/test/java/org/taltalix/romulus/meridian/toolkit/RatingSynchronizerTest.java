/*
 * Checks that RatingSynchronizer converts a star rating from 0 to 5 into the RATING tag of real
 * mp3 and flac files and back again, reading the tag independently through jaudiotagger. Writes go
 * through writeRating or the asynchronous SingleFileWriteTask, and reads go through readRating.
 */
package org.taltalix.romulus.meridian.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.taltalix.romulus.meridian.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class RatingSynchronizerTest {
	/**
	 * Each test gets a fresh folder that is removed afterwards, so tag edits don't carry over to
	 * other tests.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private static String inFile(File f) throws Exception {
		// Reads the raw tag text directly, apart from RatingSynchronizer, so the stored scale is
		// checked on its own.
		return AudioFileIO.read(f).getTag().getFirst(FieldKey.RATING);
	}

	@Test
	public void starsMapToEachTagsScaleAndBack() throws Exception {
		File dir = TestMedia.scanInto(mTmp.getRoot());
		File mp3 = new File(dir, "music/morning_light.mp3");
		File flac = new File(dir, "music/quiet_room.flac");
		// As the now-playing screen writes a rating set there.
		assertTrue(new RatingSynchronizer.SingleFileWriteTask().execute(mp3.getPath(), 5).get(10, TimeUnit.SECONDS));
		assertEquals("255", inFile(mp3));
		assertEquals(5, RatingSynchronizer.readRating(mp3));
		assertTrue(RatingSynchronizer.writeRating(flac, 3));
		assertEquals("60", inFile(flac));
		assertEquals(3, RatingSynchronizer.readRating(flac));
		// Another player's POPM value counts as the nearest step.
		AudioFile af = AudioFileIO.read(mp3);
		af.getTag().setField(FieldKey.RATING, "100");
		// commit writes the changed tag to the file so that readRating sees it.
		af.commit();
		assertEquals(3, RatingSynchronizer.readRating(mp3));
		// 0 removes the rating.
		assertTrue(RatingSynchronizer.writeRating(flac, 0));
		assertEquals("", inFile(flac));
		assertEquals(0, RatingSynchronizer.readRating(flac));
		// A file that isn't audio is neither read nor written.
		File text = mTmp.newFile("notes.mp3");
		FileWriter w = new FileWriter(text);
		w.write("not a song");
		w.close();
		// Although the name ends in .mp3, the write returns false and the read gives 0 instead of
		// throwing.
		assertFalse(RatingSynchronizer.writeRating(text, 4));
		assertEquals(0, RatingSynchronizer.readRating(text));
	}
}
