/*
 * Provides generic Hibernate data access for one entity type, whose class is read from the
 * subclass's generic declaration when the object is built. A Hibernate session must be injected
 * with setSession before any query method runs, and every operation uses that one stored session.
 * Lookups, listing, query-by-example, saving, deleting and criteria searches each log a
 * RuntimeException through Logger. Each rethrows it, except remove, which reports failure by
 * returning false.
 */
package palio.connectors.hibernate;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;

import palio.Logger;
import palio.dao.GenericDAO;

/**
 * Implementacja uniwersalnego DAO dla Hibernate.
 * 
 * @param <T>
 *            klasa przechowywanego obiektu.
 * @param <ID>
 *            klasa <em>Serializable</em> będąca typem klasy klucza głównego obiektu.
 */
public abstract class GenericHibernateDAO<T, ID extends Serializable> //
		implements GenericDAO<T, ID>
{
	private Class<T> persistentClass;

	// Once instantiated set define below
	private Session session;

	// Use reflection to locate the persistent class
	@SuppressWarnings("unchecked")
	public GenericHibernateDAO()
	{
		// Works only when the direct superclass is parameterized, as in a subclass declaring
		// concrete type arguments; otherwise the cast to ParameterizedType throws
		// ClassCastException.
		ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
		this.persistentClass = (Class<T>) pt.getActualTypeArguments()[0];
	}

	/**
	 * Zwraca sesję bieżącą. Sesja musi być ustawiona na DAO przez <em>setSession(Session)</em> <br>
	 * przed użyciem DAO.
	 * 
	 * @return sesja bieżąca
	 * @throws IllegalStateException
	 *             Wyjątek zostanie rzucony, jeśli sesja nie została ustawiona.
	 */
	protected Session getSession()
	{
		if (this.session == null)
			throw new IllegalStateException(//
					"Session has not been set on DAO before usage");
		return this.session;
	}

	/**
	 * Zwraca klasę przechowywanego obiektu.
	 * 
	 * @return klasa obiektu przechowywanego w DAO.
	 */
	public Class<T> getPersistentClass()
	{
		return this.persistentClass;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getById(ID id, boolean lock)
	{
		T entity = null;

		Session session = getSession();

		try
		{
			// With lock set, LockOptions.UPGRADE asks Hibernate for a pessimistic row lock held
			// until the transaction ends; either branch yields null when no row has this id.
			if (lock)
			{
				entity = (T) session.get(getPersistentClass(), id,//
						LockOptions.UPGRADE);
			}
			else
			{
				entity = (T) session.get(getPersistentClass(), id);
			}
		}
		catch (RuntimeException ex)
		{
			Logger.error("Hibernate@getById() ", ex);
			// Rethrowing after logging keeps the caller's transaction handling aware of the
			// failure.
			throw ex;
		}

		return entity;
	}

	public T getById(ID id)
	{
		return this.getById(id, false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> getAll()
	{
		List<T> result = null;

		Session session = getSession();

		try
		{
			// HQL accepts the fully qualified entity name, so this selects every row of the mapped
			// entity with no filter or ordering.
			Query query = session.createQuery("from " + this.persistentClass.getName());

			result = (List<T>) query.list();
		}
		catch (RuntimeException ex)
		{
			Logger.error("Hibernate@getAll() ", ex);
			throw ex;
		}

		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> getByExample(T exampleInstance, String... excludeProperty)
	{
		List<T> result = null;

		Session session = getSession();

		try
		{
			Criteria crit = session.createCriteria(getPersistentClass());
			Example example = Example.create(exampleInstance);

			// Each excluded name is left out of the example match; with no names given, matching
			// uses the example's default property selection.
			for (String exclude : excludeProperty)
			{
				example.excludeProperty(exclude);
			}

			crit.add(example);

			result = (List<T>) crit.list();
		}
		catch (RuntimeException ex)
		{
			Logger.error("Hibernate@getByExample() ", ex);
			throw ex;
		}

		return result;
	}

	@Override
	public T persist(T entity)
	{
		Session session = getSession();

		try
		{
			// saveOrUpdate inserts a transient instance or reattaches and updates a detached one,
			// and the same reference is returned.
			session.saveOrUpdate(entity);
		}
		catch (RuntimeException ex)
		{
			Logger.error("Hibernate@persist() ", ex);
			throw ex;
		}

		return entity;
	}

	@Override
	public boolean remove(T entity)
	{
		Session session = getSession();

		try
		{
			session.delete(this.persistentClass.getName(), entity);
		}
		catch (RuntimeException ex)
		{
			Logger.error("Hibernate@remove() ", ex);
			// Unlike the other operations, a failed delete is swallowed after logging and reported
			// only as false.
			return false;
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	protected List<T> findByCriteria(Collection<Criterion> criterion)
	{
		List<T> result = null;

		Session session = getSession();

		try
		{
			Criteria crit = session.createCriteria(getPersistentClass());

			// Criteria added one after another are combined with AND; an empty collection returns
			// all rows.
			for (Criterion c : criterion)
			{
				crit.add(c);
			}

			result = (List<T>) crit.list();
		}
		catch (RuntimeException ex)
		{
			Logger.error("Hibernate@findByCriteria() ", ex);
			throw ex;
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	protected List<T> findByCriteria(Collection<Criterion> criterion, //
			String orderColumn, boolean ascOrder, Integer offset, Integer count)
	{
		List<T> result = null;

		Session session = getSession();

		try
		{
			Criteria crit = session.createCriteria(getPersistentClass());

			for (Criterion c : criterion)
			{
				crit.add(c);
			}

			// A null column leaves the result order to the database.
			if (orderColumn != null)
			{
				Order order = ascOrder ? Order.asc(orderColumn) //
						: Order.desc(orderColumn);
				crit.addOrder(order);
			}

			// Paging applies only when both values are non-null and non-negative: offset 20, count
			// 10 returns rows 21 to 30, while offset 20 with count null returns every row.
			if ((offset != null) && (offset > -1) && (count != null) && (count > -1))
			{
				crit.setFirstResult(offset);
				crit.setMaxResults(count);
			}

			result = (List<T>) crit.list();
		}
		catch (RuntimeException ex)
		{
			Logger.error("Hibernate@findByCriteria() ", ex);
			throw ex;
		}

		return result;
	}

	public void setSession(Session s)
	{
		// Can be replaced between calls to point the DAO at another session.
		this.session = s;
	}
}
