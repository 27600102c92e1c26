/*
 * Exposes a fragment's index type through a single getter.
 */
package org.norlara.hdmeridian;

public interface MeridianFragment {
	public int getType();

}
