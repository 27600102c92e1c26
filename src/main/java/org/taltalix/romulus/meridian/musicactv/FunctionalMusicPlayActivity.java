/*
 * A music playback screen that adds nothing to BaseMusicPlayActivity and inherits all of its
 * behavior.
 */
package org.taltalix.romulus.meridian.musicactv;

public class FunctionalMusicPlayActivity extends BaseMusicPlayActivity{
}
