package org.taltalix.romulus.meridian.playq;

/**
 * Where a PlayQ keeps its data: a file, a MediaStore playlist, or nothing (generated queues).
 */
public abstract class QEntity {
	public abstract boolean save(PlayQ playQ);

	public abstract void delete(PlayQ playQ);
}
