/*
 * Lets a host pass a filter string to an implementing fragment.
 */
package org.taltalix.romulus.meridian.fragment;

public interface Filterable {
    void setFilterString(String s);
}
