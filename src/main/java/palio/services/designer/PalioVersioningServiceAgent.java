/*
 * Answers remote versioning requests for one Palio instance. Each request is an Object array whose
 * first element names the operation; the rest are cast to that operation's arguments and passed to
 * the designer server obtained through DesignerServices. Results, confirmations and errors are all
 * sent back through call.say, never thrown.
 */
package palio.services.designer;

import java.util.Collection;
import java.util.Date;

import palio.Instance;
import palio.PalioException;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioVersioningServiceAgent implements ServiceAgent
{
	private final Instance instance;

	public PalioVersioningServiceAgent(Instance instance)
	{
		this.instance = instance;
	}

	/**
	 * Registration requests are accepted and ignored; this agent only answers calls.
	 */
	public void removeNotificationListener(User user)
	{
	}

	public void addNotificationListener(User user)
	{
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		if(request instanceof Object[])
		{
			Object[] data = (Object[])request;
			// Expected layouts are: GET_HISTORY with an OmeaObjectId, LIST_DIRTIES with a Boolean,
			// CREATE_REVISION with a String and a Collection, and GET_ARCHIVE_STATE with an
			// OmeaObjectId and a Date, each after the operation name.
			String operation = (String) data[0];
			if(operation.equals("GET_HISTORY"))
			{
				try
				{
					call.say(DesignerServices.getPalioDesignerServer(instance).getHistory((OmeaObjectId)data[1]));
				}
				catch(PalioException e)
				{
					// The PalioException is turned into a transportable form and sent as the
					// reply, so the caller receives the error as data.
					call.say(e.createTransportableException());
				} 

			}
			else if(operation.equals("LIST_DIRTIES"))
			{
				try
				{
					call.say(DesignerServices.getPalioDesignerServer(instance).listDirties((Boolean)data[1]));
				}
				catch(PalioException e)
				{
					call.say(e.createTransportableException());
				}

			}
			else if(operation.equals("CREATE_REVISION"))
			{
				try
				{
					DesignerServices.getPalioDesignerServer(instance).createRevision((String)data[1], (Collection)data[2]);
					// Nothing from createRevision is sent; on success the caller gets only a
					// confirmation.
					call.say(CallParts.CONFIRMATION);
				}
				catch(PalioException e)
				{
					call.say(e.createTransportableException());
				}

			}
			else if(operation.equals("GET_ARCHIVE_STATE"))
			{
				try
				{
					call.say(DesignerServices.getPalioDesignerServer(instance).getArchiveState((OmeaObjectId)data[1], (Date)data[2]));
				}
				catch(PalioException e)
				{
					call.say(e.createTransportableException());
				}

			}
			else
				call.say(new OmeaException("Unknown operation request: " + operation));
		}
		else
			call.say(new OmeaException("Unknown request: " + request));
	}
}
