/*
 * Holds one role as a cached, indexed element: its ID, its parent role, its name, display name and
 * description, and a set of privilege IDs. One constructor builds the role from already loaded
 * values and privilege rows. The other reserves a new ID, creates the role through the instance's
 * connector and puts it in the role cache. Setters change only the object in memory; save writes
 * name, display name, description and parent through the connector. It does not write privileges.
 */
package palio.pelements;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.connectors.PalioConnectable;

public final class PRole implements Serializable, PIndexedElement
{
	private static final long serialVersionUID = 7836820310557960324L;
	private final Long ID;
	private Long parentID;
	private String name;
	private String displayName;
	private String description;
	/**
	 * A HashSet, so adding the same privilege ID twice keeps one entry, and removing an absent one
	 * does nothing.
	 */
	private final Set<Long> privs = new HashSet<Long>();
	
	public PRole (Long ID, Long parentID, String name, String displayName, String description, LinkedList privsSQL)
	{
		this.ID = ID;
		this.parentID = parentID;
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		// Each row is an Object array whose first column must be a Long privilege ID; any other
		// type in that column fails the cast with ClassCastException.
		for (Iterator iter = privsSQL.iterator (); iter.hasNext ();)
		{
			privs.add((Long) ((Object [])iter.next ())[0]);
		}
	}
	
	public PRole (Instance instance, Long parentID, String name, String displayName, String description) throws PalioException
	{
		final PalioConnectable palioConnector = instance.getPalioConnector ();
		// The ID is reserved before createRole so the stored row and the cached object share it.
		// If createRole throws, the role is not added to the cache.
		this.ID = palioConnector.getFreeRoleID ();
		this.parentID = parentID;
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		
		palioConnector.createRole (ID, name, displayName, description, parentID);
		instance.addToCache (Instance.ROLE, this, ID, name);
	}
	
	public final Long getID ()
	{
		return ID;
	}
	
	public final Long getParentID ()
	{
		return parentID;
	}
	
	public final String getName ()
	{
		return name;
	}
	
	public final String getDisplayName ()
	{
		return displayName;
	}
	
	public final String getDescription ()
	{
		return description;
	}
	
	public void addPriv (Long priv)
	{
		privs.add(priv);
	}

	public void removePriv (Long priv)
	{
		privs.remove(priv);
	}

	public final Iterator getPrivsIterator ()
	{
		return privs.iterator ();
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void setParentID(Long parentID)
	{
		this.parentID = parentID;
	}

	public boolean hasPriv (Long privID)
	{
		return privs.contains(privID);
	}
	
	public void save () throws PalioException
	{
		final PalioConnectable palioConnector = Instance.getCurrent().getInstance().getPalioConnector ();
		palioConnector.updateRole(ID, name, displayName, description, parentID);
	}

    /**
     * Values are in the same order as the arguments of updateRole in save, with parentID last.
     */
    public Object[] getParamsAsTable()
    {
        return new Object[] {ID, name, displayName, description, parentID};
    }

	@Override
	public String getIndexedValue()
	{
		return name;
	}

}
