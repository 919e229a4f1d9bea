/*
 * Holds at most maxCapacity key/value pairs, with each value wrapped in an LRUList entry that a
 * HashMap finds by key. A hit calls toFront on its entry, and a put into a full map evicts the
 * entry returned by getLast, so the map and the list change together. Every public method is
 * synchronized on the cache.
 */
package palio.modules.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SynchronizedVolumeCache implements Cache {	
    
    private final int maxCapacity; 
    private final HashMap<Object, Object> objects = new HashMap<Object, Object>();
    private final LRUList objectLRU = new LRUList();

    public SynchronizedVolumeCache(int maxCapacity) {
        // A full map then holds at least one entry for removeLast to evict.
        if(maxCapacity < 1) {
            throw new IllegalArgumentException("maxCapacity");
        }
        this.maxCapacity = maxCapacity;
    }

    public synchronized Object get(Object key) {
        if(key == null) {
            return null;
        }
        LRUList.Entry entry = (LRUList.Entry) objects.get(key);
        if(entry == null) {
            return null;
        }
        entry.toFront();
        return entry.getContent();
    }

    public synchronized void put(Object key, Object object) {
        // Removing the old mapping first means overwriting a key frees its own slot and evicts
        // nothing else.
        remove(key);
        if(objects.size() == maxCapacity) {
            removeLast();
        }
        LRUList.Entry entry = objectLRU.newEntry(object);
        // The key is kept on the entry so removeLast can delete the matching map mapping.
        entry.key = key;
        objects.put(key, entry);	
    }

    public synchronized void putAll(Map map) {		
        for(Object key : map.keySet()) {
            put(key, map.get(key));
        }
    }

    private void removeLast() {
        LRUList.Entry entry = objectLRU.getLast();
        entry.remove();
        objects.remove(entry.key);	}

    public synchronized void remove(Object key) {
        LRUList.Entry entry = (LRUList.Entry) objects.get(key);
        if(entry == null) {
            return;
        }
        entry.remove();
        objects.remove(key);
    }

    public synchronized boolean containsKey(Object key) {	
        return objects.containsKey(key);
    }

    public synchronized void clear() {
        objects.clear();
        objectLRU.clear();	
    }

    public synchronized int size() {
        return objects.size();
    }

    public synchronized Set keys() {
        // A copy, so callers can iterate without holding the cache lock.
        return new HashSet<Object>(objects.keySet());
    }
}
