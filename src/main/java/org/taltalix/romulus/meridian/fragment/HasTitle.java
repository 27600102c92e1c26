/*
 * Lets an implementing fragment report a title to its host.
 */
package org.taltalix.romulus.meridian.fragment;

public interface HasTitle {
    String getTitle();
}
