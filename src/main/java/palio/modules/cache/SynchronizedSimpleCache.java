package palio.modules.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Thread safe (synchronized) cache without capacity limit - cache type SIMPLE.
 */
public class SynchronizedSimpleCache implements Cache {

    private final HashMap<Object, Object> objects = new HashMap<Object, Object>();

    public synchronized Object get(Object key) {
        return objects.get(key);
    }

    public synchronized void put(Object key, Object object) {
        objects.put(key, object);
    }

    public synchronized void putAll(Map map) {
        objects.putAll(map);
    }

    public synchronized void remove(Object key) {
        objects.remove(key);
    }

    public synchronized boolean containsKey(Object key) {
        return objects.containsKey(key);
    }

    public synchronized void clear() {
        objects.clear();
    }

    public synchronized int size() {
        return objects.size();
    }

    /** @return copy of the keys, safe to iterate while other threads use the cache */
    public synchronized Set keys() {
        return new HashSet<Object>(objects.keySet());
    }
}
