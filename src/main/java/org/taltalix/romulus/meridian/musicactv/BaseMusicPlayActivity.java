package org.taltalix.romulus.meridian.musicactv;

import androidx.appcompat.app.AppCompatActivity;

import org.taltalix.romulus.meridian.MusicPlaybackService;

/**
 * The host of the now-playing screens. mService is the bound playback service, null until a
 * connection arrives; the screen and its click listeners set it.
 */
public class BaseMusicPlayActivity extends AppCompatActivity {
	public MusicPlaybackService mService;
}
