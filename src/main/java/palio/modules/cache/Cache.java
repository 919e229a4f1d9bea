/*
 * Declares a key-to-object store: single and bulk insertion, lookup, removal, membership test,
 * clearing, size and key set.
 */
package palio.modules.cache;

import java.util.Map;
import java.util.Set;

public interface Cache {

	public Object get(Object key);

	public void put(Object key, Object object);

	public void putAll(Map map);

	public void remove(Object key);

	public boolean containsKey(Object key);

	public void clear();

	public int size();

	public Set keys();

}
