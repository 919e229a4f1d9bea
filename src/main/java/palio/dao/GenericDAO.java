/*
 * Declares generic data access operations for beans keyed by a serializable id: lookup with
 * optional locking, listing all, query by example with excluded properties, saving and removal.
 */
package palio.dao;

import java.io.Serializable;
import java.util.List;

public interface GenericDAO<T, ID extends Serializable> {

	public T getById(ID id, boolean shouldLock);

	public List<T> getAll();

	public List<T> getByExample(T exampleInstance, String... excludeProperty);

	public T persist(T bean);

	public boolean remove(T bean);
}
