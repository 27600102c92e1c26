/*
 * A music playback screen that adds nothing to BaseMusicPlayActivity and inherits all of its
 * behavior.
 */
package org.norlara.hdmeridian;

import org.taltalix.romulus.meridian.musicactv.BaseMusicPlayActivity;

public class HDMusicPlayActivity extends BaseMusicPlayActivity{

	
}
