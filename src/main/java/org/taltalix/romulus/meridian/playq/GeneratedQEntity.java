package org.taltalix.romulus.meridian.playq;

// this is a temporary q entity only exists in runtime.
public class GeneratedQEntity extends QEntity {
	public interface HasGeneratedQEntity {
		public final static String SCHEME = "generated";
	}

	@Override
	public void delete(PlayQ playQ) {}

	@Override
	public boolean save(PlayQ playQ) {
		return true;
	}
}
