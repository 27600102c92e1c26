/*
 * Kinds of play item; each item class here sets one in its constructor.
 */
package org.taltalix.romulus.meridian.playq.playitem;

public enum ItemType {
	LocalVideo,
    LocalAudio,
    RemoteAddress,
    Directory,
    Album,
    Artist,
    Composer,
    Genre,
    CueFile
}
