/*
 * Exposes android.util.LruCache under this name with only its size constructor; by LruCache's
 * default each entry counts as one toward maxSize.
 */
package o;

import android.util.LruCache;

/**
 * A cache holding at most the given number of entries; the least recently used is dropped first.
 */
public class MediaBrowserCompatApi21$SubscriptionCallbackProxy<K, V> extends LruCache<K, V> {
    public MediaBrowserCompatApi21$SubscriptionCallbackProxy(int maxSize) {
        super(maxSize);
    }
}
