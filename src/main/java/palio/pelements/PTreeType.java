package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import palio.Instance;

public final class PTreeType implements Serializable, PElement
{
	private static final long serialVersionUID = -4568876344433368957L;
	/**
	 * The owning instance is left out of the serialized form. After deserialization it stays null
	 * until setInstance supplies it.
	 */
	private Instance instance;
	private Long ID;
	private Long parentID;
	private String name;
	private String code;

	public PTreeType (Instance instance, Long ID, Long parentID, String name, String code)
	{
		this.instance = instance;
		this.ID = ID;
		this.parentID = parentID;
		this.name = name;
		this.code = code;
	}

	public Instance getInstance ()
	{
		return instance;
	}
	
	public Long getID ()
	{
		return ID;
	}
	
	public Long getParentID ()
	{
		return parentID;
	}

	public String getName ()
	{
		return name;
	}
	
	public String getCode ()
	{
		return code;
	}
	
	/**
	 * Writes only the four data fields, in a fixed order. readObject must read them back in
	 * exactly this order with matching casts, or values land in the wrong field or a
	 * ClassCastException is thrown.
	 */
	private void writeObject (ObjectOutputStream stream) throws IOException
	{
		stream.writeObject (ID);
		stream.writeObject (parentID);
		stream.writeObject (name);
		stream.writeObject (code);
	}
	
	private void readObject (ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
	    ID = (Long)stream.readObject();
	    parentID = (Long)stream.readObject();
	    name = (String)stream.readObject();
	    code = (String)stream.readObject();
	}
	    
	/**
	 * Reattaches the instance after deserialization, because readObject never restores it.
	 */
	public void setInstance (Instance instance)
    {
    	this.instance = instance;
    }
}
