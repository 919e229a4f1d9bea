// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.transaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.utils.SecureContext;

/**
 * A unit of work over a base context (a ServerContext, possibly behind a SecureContext or ConnectableContext):
 * edited objects are kept here, safepoint() writes them to the server's storage (deletes wait for commit),
 * commit() commits the storage and the server tells its listeners. All calls belong to one thread.
 */
public class TransactionContext implements OmeaContext
{
	private final OmeaContext base;
	private final List<EditableContextListener> listeners = new CopyOnWriteArrayList<EditableContextListener>();
	private final Map<OmeaObjectId, Edit> edits = new LinkedHashMap<OmeaObjectId, Edit>();
	private final Set<OmeaObjectId> created = new LinkedHashSet<OmeaObjectId>();
	private final Set<OmeaObjectId> changed = new LinkedHashSet<OmeaObjectId>();
	private final Set<OmeaObjectId> deleted = new LinkedHashSet<OmeaObjectId>();

	public TransactionContext(OmeaContext base)
	{
		this.base = base;
	}

	public void addEditableContextListener(EditableContextListener listener)
	{
		listeners.add(listener);
	}

	public void removeEditableContextListener(EditableContextListener listener)
	{
		listeners.remove(listener);
	}

	private void error(OmeaException e)
	{
		for (EditableContextListener listener : listeners)
			listener.errorOccurred(e);
	}

	public ContextMetaData getMetaData()
	{
		return base.getMetaData();
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		Edit edit = edits.get(id);
		if (edit == null)
			return base.get(id);
		if (edit.transitory)
			throw new OmeaObjectDoesNotExistException(id);
		return edit;
	}

	/** The base's objects, edited ones as edited here, deleted ones left out. */
	public QueryResult select(Query query)
	{
		final QueryResult result = base.select(query);
		return new QueryResult()
		{
			private OmeaObject next = advance();

			private OmeaObject advance()
			{
				while (result.hasNext())
				{
					OmeaObject object = result.next();
					Edit edit = edits.get(object.getId());
					if (edit == null)
						return object;
					if (!edit.transitory)
						return edit;
				}
				return null;
			}

			public boolean hasNext()
			{
				return next != null;
			}

			public OmeaObject next()
			{
				if (next == null)
					throw new NoSuchElementException();
				OmeaObject object = next;
				next = advance();
				return object;
			}
		};
	}

	public OmeaObject getEditable(OmeaObjectId id) throws OmeaException
	{
		Edit edit = edits.get(id);
		return edit != null ? edit : edit(base.get(id));
	}

	public OmeaObject getEditable(OmeaObject object) throws OmeaException
	{
		Edit edit = edits.get(object.getId());
		return edit != null ? edit : edit(object);
	}

	private Edit edit(OmeaObject object)
	{
		Edit edit = new Edit(object.getId(), false);
		OmeaPool pool = object.getPool();
		for (String slot : pool.getSlotCollection())
			edit.values.put(slot, pool.isAttribute(slot) ? object.getAttribute(slot) : object.getReference(slot));
		edits.put(edit.id, edit);
		return edit;
	}

	/** Queries.is(id) creates that id; Queries.all(pool) creates a new object with a new key of the storage. */
	public OmeaObject newTransitoryObject(Query query) throws OmeaException
	{
		OmeaObjectId id;
		if (query instanceof Queries.Is)
			id = ((Queries.Is) query).id;
		else if (query instanceof Queries.All && ((Queries.All) query).pool instanceof SimplePool)
		{
			SimplePool pool = (SimplePool) ((Queries.All) query).pool;
			id = pool.getObjectId(server().createKey(pool));
		}
		else
			throw new OmeaException("Cannot create an object for " + query);
		Edit edit = new Edit(id, true);
		OmeaObject defaults = ((StandardPool) id.getPool()).getObjectFactory().createObject(id, false);
		for (String slot : id.getPool().getSlotCollection())
		{
			Object value = id.getPool().isAttribute(slot) ? defaults.getAttribute(slot) : defaults.getReference(slot);
			if (value != null)
			{
				edit.values.put(slot, value);
				edit.dirty.add(slot);
			}
		}
		edits.put(id, edit);
		return edit;
	}

	private SecureContext secure;

	/** The server below the base, checking writes against a SecureContext on the way. */
	private ServerContext server() throws OmeaException
	{
		OmeaContext context = base;
		while (!(context instanceof ServerContext))
		{
			if (context instanceof SecureContext)
			{
				secure = (SecureContext) context;
				context = secure.getContext();
			}
			else if (context instanceof ConnectableContext)
				context = ((ConnectableContext) context).getConnectedContext();
			else
				throw new OmeaException("Context " + context + " cannot be edited");
		}
		return (ServerContext) context;
	}

	/** Writes the pending edits: new and changed objects now, deleted ones at commit. */
	public void safepoint() throws OmeaException
	{
		ServerContext server = server();
		for (Edit edit : edits.values())
		{
			if (secure != null && (edit.fresh || edit.transitory || !edit.dirty.isEmpty()) && !secure.canWrite(edit.getPool()))
				throw new OmeaException("No write access to " + edit.getPool());
			if (edit.transitory)
			{
				if (!edit.fresh)
					deleted.add(edit.id);
				created.remove(edit.id);
				changed.remove(edit.id);
			}
			else if (edit.fresh)
			{
				if (!edit.permanent)
					continue;
				server.write(edit, true, edit.dirty);
				created.add(edit.id);
				edit.fresh = false;
			}
			else if (!edit.dirty.isEmpty())
			{
				server.write(edit, false, edit.dirty);
				if (!created.contains(edit.id))
					changed.add(edit.id);
			}
			edit.dirty.clear();
		}
		for (java.util.Iterator<Edit> i = edits.values().iterator(); i.hasNext();)
		{
			Edit edit = i.next();
			if (edit.transitory && edit.fresh)
				i.remove();
		}
	}

	public void commit() throws OmeaException
	{
		try
		{
			safepoint();
			server().commit(new LinkedHashSet<OmeaObjectId>(created), new LinkedHashSet<OmeaObjectId>(changed),
					new LinkedHashSet<OmeaObjectId>(deleted));
		}
		catch (OmeaException e)
		{
			rollback();
			error(e);
			throw e;
		}
		clear();
	}

	public void rollback()
	{
		try
		{
			server().rollback();
		}
		catch (OmeaException e)
		{
			// nothing was written
		}
		clear();
	}

	private void clear()
	{
		edits.clear();
		created.clear();
		changed.clear();
		deleted.clear();
	}

	/** Releases the context (rolling back what was not committed); it is not used afterwards. */
	public void dispose()
	{
		if (!edits.isEmpty() || !created.isEmpty() || !changed.isEmpty())
			rollback();
		listeners.clear();
	}

	/** An object edited in this transaction. */
	private final class Edit implements OmeaObject
	{
		final OmeaObjectId id;
		final Map<String, Object> values = new HashMap<String, Object>();
		final Set<String> dirty = new LinkedHashSet<String>();
		boolean fresh;
		boolean permanent;
		boolean transitory;

		Edit(OmeaObjectId id, boolean fresh)
		{
			this.id = id;
			this.fresh = fresh;
		}

		public OmeaObjectId getId()
		{
			return id;
		}

		public OmeaPool getPool()
		{
			return id.getPool();
		}

		public Object getAttribute(String slot)
		{
			return values.get(slot);
		}

		public OmeaObjectId getReference(String slot)
		{
			return (OmeaObjectId) values.get(slot);
		}

		public void setAttribute(String slot, Object value)
		{
			Class<?> c = getPool().getAttributeClass(slot);
			if (!getPool().isAttribute(slot))
				error(new OmeaException("No attribute " + slot + " in " + getPool()));
			else if (value != null && !c.isInstance(value))
				error(new OmeaException("Attribute " + getPool() + "." + slot + " takes " + c.getName() + ", not " + value.getClass().getName()));
			else
				set(slot, value);
		}

		public void setReference(String slot, OmeaObjectId value)
		{
			if (!getPool().isReference(slot))
				error(new OmeaException("No reference " + slot + " in " + getPool()));
			else if (value != null && !value.getPool().equals(getPool().getReferencedPool(slot)))
				error(new OmeaException("Reference " + getPool() + "." + slot + " takes " + getPool().getReferencedPool(slot) + ", not " + value));
			else
				set(slot, value);
		}

		private void set(String slot, Object value)
		{
			values.put(slot, value);
			dirty.add(slot);
		}

		public void makePermanent()
		{
			permanent = true;
			transitory = false;
		}

		public void makeTransitory()
		{
			transitory = true;
		}

		@Override
		public String toString()
		{
			return id + values.toString();
		}
	}
}
