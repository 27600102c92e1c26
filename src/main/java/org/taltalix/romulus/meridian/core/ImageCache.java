/*
 * Caches values by key through soft references, so the garbage collector may drop an image under
 * memory pressure; all three methods lock on the instance.
 */
package org.taltalix.romulus.meridian.core;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache<K, V>{
    private HashMap<K, SoftReference<V>> mCache;

    public ImageCache(){
        mCache = new HashMap<K, SoftReference<V>>();
    }

    public synchronized V get(K key){
        SoftReference<V> ref = mCache.get(key);

        // A missing key and a cleared reference both give null.
        return (ref == null) ? null : ref.get();
    }

    public synchronized void put(K key, V image){
        mCache.put(key, new SoftReference<V>(image));
    }

    public synchronized V remove(K key){
        SoftReference<V> ref = mCache.remove(key);

        return (ref == null) ? null : ref.get();
    }
}
