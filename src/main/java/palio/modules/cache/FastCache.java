/*
 * Keeps cached objects in one HashMap with no locking and no eviction, so each call goes straight
 * to the map and it grows until remove or clear.
 */
package palio.modules.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fast, not synchronized cache without capacity limit - cache type FAST (not for use by many threads).
 */
public class FastCache implements Cache {

    private final HashMap<Object, Object> objects = new HashMap<Object, Object>();

    public Object get(Object key) {
        return objects.get(key);
    }

    public void put(Object key, Object object) {
        objects.put(key, object);
    }

    public void putAll(Map map) {
        objects.putAll(map);
    }

    public void remove(Object key) {
        objects.remove(key);
    }

    public boolean containsKey(Object key) {
        return objects.containsKey(key);
    }

    public void clear() {
        objects.clear();
    }

    public int size() {
        return objects.size();
    }

    /**
     * Returns the map's live key view, not a copy: later puts and removes show in it, and changing
     * the cache while iterating it can fail.
     */
    public Set keys() {
        return objects.keySet();
    }
}
