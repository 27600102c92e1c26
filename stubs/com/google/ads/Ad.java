/* Stand-in for the Google AdMob SDK (com.google.ads), which is not served: an ad. */
package com.google.ads;

public interface Ad {
}
