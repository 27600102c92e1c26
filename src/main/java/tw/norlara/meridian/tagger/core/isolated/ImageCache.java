/*
 * Maps keys to softly referenced values, so the garbage collector may drop cached values under
 * memory pressure; every method is synchronized on the cache.
 */
package tw.norlara.meridian.tagger.core.isolated;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache<K, V> {
    private HashMap<K, SoftReference<V>> mCache = new HashMap<K, SoftReference<V>>();

    public synchronized V get(K key) {
        SoftReference<V> ref = mCache.get(key);
        // Returns null both for an absent key and for a collected value, so callers reload on
        // null.
        return ref == null ? null : ref.get();
    }

    public synchronized void put(K key, V value) {
        mCache.put(key, new SoftReference<V>(value));
    }

    public synchronized V remove(K key) {
        SoftReference<V> ref = mCache.remove(key);
        return ref == null ? null : ref.get();
    }
}
