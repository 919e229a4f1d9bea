/*
 * Holds one session: its ID, random key, client IP and headers, login, activity and logout times,
 * bound user and region, and a parameter map. Activation, login, logout, parameter writes and
 * region changes first update the fields in memory. Most of them then queue a connector write on
 * instance.QueueSessions, so a failure there is only logged; setRegionID calls the connector
 * directly. If a cluster is set, these changes are also sent to it. The External methods apply
 * changes that come from elsewhere and update the fields only. Timeouts use the user's own limits
 * when the user sets them, and the instance defaults otherwise.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;

public final class PSession extends Authorization implements Serializable, PElement
{
	private static final long serialVersionUID = 4439399449439622831L;
	private static final SecureRandom KEY_RANDOM = new SecureRandom();
	private Long ID;
	private String key;
	private String clientIP;
	private Map<String,String> headers;
	private Date loginDate;
	private Map<String,Object> paramsMap;
	private Date lastActivated;
	private Date logoutDate;
	private Long userID;
	private String userName;
	private Long regionID;
	
	private String generateKey ()
	{
		// Masking with Long.MAX_VALUE clears the sign bit, so the key is a non-negative decimal
		// string; for example nextLong of -5 gives 9223372036854775803.
		return Long.toString(KEY_RANDOM.nextLong() & Long.MAX_VALUE);
	}
	
	public PSession (Instance instance, Long ID, Long userID, Date loginDate, Date lastActivated, Date logoutDate, String key, String clientIP, Long regionID, Map<String,String> headers, Map<String,Object> params) throws PalioException
	{
		this.instance = instance;
		Cluster cluster = instance.getCluster ();
		if (cluster != null)
		{
			Map map = cluster.querySessionParams (ID);
			// Parameters held by the cluster take precedence over the ones passed in; the passed
			// map is used only when the cluster returns null or there is no cluster.
			this.paramsMap = map != null ? map : params;
		}
		else
			this.paramsMap = params;
		this.ID = ID; 
		this.key = key;
		this.loginDate = loginDate;
		this.lastActivated = lastActivated;
		this.clientIP = clientIP;
		this.headers = headers;
		this.logoutDate = logoutDate;
		this.userID = userID;
		this.regionID = regionID;
		// All fields are assigned before this check because isTimeOut reads lastActivated and
		// loginDate. A session that has expired is logged out here, and a live session with a user
		// is registered with that user and authorized again.
		if (logoutDate == null)
		{
			if (isTimeOut())
				logout ();
			else if (userID != null)
			{
				final PUser user = instance.getUser(userID);
				this.userName = user.getName ();
				user.addSession(ID);
				this.authorize(user);
			}
		}
	}
	
	public PSession (Instance instance, PUser user, String clientIP, Long regionID, Map<String,String> headers) throws PalioException
	{
		this.instance = instance;
		this.paramsMap = new HashMap<String,Object> ();
		this.ID = instance.getPalioConnector().getFreeSessionID();
		this.key = generateKey ();
		this.loginDate = new Date();
		this.lastActivated = loginDate;
		this.clientIP = clientIP;
		this.regionID = regionID;
		this.headers = headers;
		this.userID = user != null ? user.getID() : null;
		
		// The session is cached, then written synchronously with putSession before authorization,
		// so a connector failure aborts construction but leaves the session in the cache.
		instance.addToCache (Instance.SESSION, this, ID);
		instance.getPalioConnector().putSession(this);

		if (user != null)
		{
			this.userName = user.getName ();
			this.authorize(user);
			Logger.info(instance, "Login user: " + userName + ", session: " + ID + ", IP: " + clientIP);
		}
		else
			Logger.info(instance, "Login empty session: " + ID + ", IP: " + clientIP);
	}
	
	public final Long getID ()
	{
		return ID;
	}
	
	public final String getKey ()
	{
		return key;
	}
	
	public final Date getLoginDate (){return loginDate;}

	public final Date getLastActivated (){return lastActivated;}
	
	public final String getClientIP (){return clientIP;}

	public final Map<String,String> getHTTPHeaders (){return headers;}

	public final Date getLogoutDate (){return logoutDate;}

	public final Long getUserID (){return userID;} 

	public final String getUserName () {return userName;} 
	
	public final @Deprecated PUser getUser () throws PalioException {return instance.getUser(userID);}

    final void setUser (PUser user) throws PalioException
    {
    	// Only an anonymous session can take a user; a second call throws RuntimeException,
    	// whatever the user is.
    	if (this.userID == null)
    	{
    		this.userID = user.getID ();
    		this.userName = user.getName();
    		this.authorize(user);
    		
    		instance.QueueSessions.execute (new Runnable ()
    		{
    			public void run ()
    			{
    				try
    				{
    					instance.getPalioConnector ().setUserSession(PSession.this);
    				}
    				catch (Throwable ex)
    				{
    					Logger.error(instance, "setUser, Session: " + ID, ex);    					
    				}
    			}
    		}, "setUser, Session: " + ID);
    		Logger.info(instance, "Login user: " + userName + ", existing session: " + ID + ", IP: " + clientIP);
    	}
    	else
    	{
    		throw new RuntimeException("User can be assigned only to anonymous session.");
    	}
    }
    
	private class ActivateRunner implements Runnable
	{
		private Long pageID;
		private String params;
		/**
		 * Page ID and request parameters are read now, when activate runs, not later when the
		 * queued run executes; they stay null when the session activity log is off.
		 */
		ActivateRunner ()
		{
			if (instance.isSessionActivityLog ())
			{
	   	  		final Current current = Instance.getCurrent();
	   	    	pageID = current.getPageID ();
	   	     	params = current.getParamsAsString ();
			}
		}

		public void run ()
		{
			try
			{
				instance.getPalioConnector().activateSession(PSession.this, pageID, params);
			}
			catch (Throwable ex)
			{
				Logger.error(instance, "sessionActivate, Session: " + ID, ex);
			}
		}
	}

	public final void activate () throws PalioException
	{
		this.lastActivated = new Date();
   		// lastActivated is set before the write is queued, so the queued write and the cluster
   		// message both carry the new time.
   		instance.QueueSessions.execute (new ActivateRunner(), ID.toString());
   		
   		Cluster cluster = instance.getCluster ();
   		if (cluster != null)
   			cluster.sendSessionActivated (ID, lastActivated);
	}
	
	public final void activateExternal (Date lastActivated)
	{
		this.lastActivated = lastActivated;
	}

	public final boolean isTimeOut () throws PalioException
	{
		final long currTime = System.currentTimeMillis();
		long timeout = -1l;
		long maxDuration = -1l;
		
		if (userID != null)
		{
			timeout     = instance.getUser(userID).getSessionTimeoutInMillis();
			maxDuration = instance.getUser(userID).getMaxSessionDurationInMillis();
		}
		
		// A limit of -1 falls back to the instance default, and a limit of 0 or less turns that
		// check off. Example: timeout 1800000 ms and last activity 1860000 ms ago gives 1860000 >
		// 1800000, so the session has timed out.
		if (timeout == -1l)
			timeout = instance.getSessionTimeoutInMillis();
		if (maxDuration == -1l)
			maxDuration = instance.getSessionMaxDurationInMillis();
		
		if (timeout > 0l && currTime - lastActivated.getTime() > timeout)
			return true;
		if (maxDuration > 0l && currTime - loginDate.getTime() > maxDuration)
			return true;
		
		return false;
	}

	public final boolean isAlive ()
	{
		return logoutDate == null;
	}
	
	public final void logout ()
	{
		logout (true);
	}

	final void logout (boolean remove)
	{
    	// The null check makes a repeated logout do nothing.
    	if (logoutDate == null)
    	{
    		logoutDate = new Date();
    		if (userID != null)
    		{
    			try
    			{
        			final PUser user = instance.getUser(userID);
        			// With remove set, the user's last session removes the whole user from the
        			// cache; otherwise only this session ID is dropped. With remove false the
        			// user's session list is left untouched.
        			if (remove)
        				if (user.getSessionsCount () == 1)
        				{
        					instance.clear (Instance.USER, userID);
        				}
        				else
        					user.removeSession(ID);
        			Logger.info(instance, "Logout user: " + user.getName() + ", session: " + ID + ", IP: " + clientIP);
    			}
    			catch (PalioException ex)
    			{
    				Logger.error(instance, "Logout userID: " + userID + ", session: " + ID + ", IP: " + clientIP, ex);
    			}
    		}
    		else
    			Logger.info(instance, "Logout empty session: " + ID);
    		
    		instance.QueueSessions.execute (new Runnable ()
    		{
    			public void run ()
    			{
    		   		try
    	        	{
    					instance.getPalioConnector ().closeSession(PSession.this);
    				}
    				catch (Throwable ex)
    				{
    					Logger.error(instance, "logoutSession, Session: " + ID, ex);    					
    				}
    			}
    		}, "logoutSession, Session: " + ID);
			Cluster cluster = instance.getCluster ();
			if (cluster != null)
				cluster.sendSessionLogout (ID, logoutDate);
			
			final Current current = Instance.getCurrent();
	    	if (current != null)
	    		current.clearSession (this);
    	}
	}
	
	/**
	 * Updates local state only: no queued close and no cluster message. Unlike logout, it neither
	 * checks for an earlier logout nor clears the current context.
	 */
	public void logoutExternal (Date logoutDate)
	{
		this.logoutDate = logoutDate;
		try
		{
			if (userID != null)
				instance.getUser(userID).removeSession(ID);
		}
		catch (PalioException ex)
		{
			Logger.fatal(instance, "Can't get User :" + userID, ex);
		}
	}

	public final Object getParam (String name)
	{
		return paramsMap.get(name);
	}
	
	public Map<String,Object> getParams ()
	{
		return paramsMap;
	}
	
	public final void setParam (final String name, final Object value)
	{
		// Whether the key existed is read before put, because that decides between
		// updateSessionParam and addSessionParam. The cluster message is sent even when writing
		// parameters is turned off.
		final boolean exist = paramsMap.containsKey(name);
		paramsMap.put(name, value);
    	if (instance.isSessionWriteParams ())
    	{
    		if (exist)
    			instance.QueueSessions.execute (new Runnable ()
    			{
    				public void run ()
    				{
    					try
    					{
    						instance.getPalioConnector ().updateSessionParam(PSession.this, name, value);
    					}
    					catch (Throwable ex)
    					{
    						Logger.error(instance, "updateSessionParam, Session: " + ID + ", Param: " + name , ex);    						
    					}
    				}
    			}, "updateSessionParam, Session: " + ID + ", Param: " + name);
    		else
    			instance.QueueSessions.execute (new Runnable ()
    			{
    				public void run ()
    				{
    					try
    					{
    						instance.getPalioConnector ().addSessionParam (PSession.this, name, value);
    					}
    					catch (Throwable ex)
    					{
    						Logger.error(instance, "addSessionParam, Session: " + ID + ", Param: " + name ,ex);    						
    					}
    				}
    			}, "addSessionParam, Session: " + ID + ", Param: " + name);
    	}
    	Cluster cluster = instance.getCluster ();
    	if (cluster != null)
    		cluster.sendSessionParameter (ID, name, value);
	}

	public final void setParamExternal (String name, Object value)
	{
		paramsMap.put(name, value);
	}
	
	/**
	 * The field order here must match readObject exactly. Instance and any state inherited from
	 * Authorization are not written, so setInstance has to be called after deserialization before
	 * any method that uses instance.
	 */
	private void writeObject (ObjectOutputStream stream) throws IOException
	{
		stream.writeObject (ID        );
		stream.writeObject (key       );
		stream.writeObject (clientIP  );
		stream.writeObject (headers   );
		stream.writeObject (loginDate );
		stream.writeObject (paramsMap          );
		stream.writeObject (lastActivated );
		stream.writeObject (logoutDate);
		stream.writeObject (userID    );
		stream.writeObject (userName  );
		stream.writeObject (regionID  );
	}
	
	private void readObject (ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		ID        = (Long) stream.readObject ();
		key       = (String) stream.readObject ();
		clientIP  = (String) stream.readObject ();
		headers   = (Map) stream.readObject ();
		loginDate = (Date) stream.readObject ();
		paramsMap = (Map) stream.readObject ();
		lastActivated = (Date) stream.readObject ();
		logoutDate = (Date) stream.readObject ();
		userID    = (Long) stream.readObject ();
		userName  = (String) stream.readObject ();
		regionID  = (Long) stream.readObject ();
	}
    
	// dla cache'owanych
    public void setInstance (Instance instance)
    {
    	this.instance = instance;
    }
    
	/**
     * Ustawia nowy region sesji.
     */

	public void preSetRegionID (Long regionID) throws PalioException
	{
		this.regionID = regionID ;
	}
	
	/**
     * Ustawia nowy region sesji.
     */

	public void setRegionID (Long regionID) throws PalioException
	{
		this.regionID = regionID ;
    	// Unlike the other changes, this write is synchronous, so a PalioException reaches the
    	// caller before the cluster is told.
    	instance.getPalioConnector ().setSessionRegion (this);
    	
		Cluster cluster = instance.getCluster ();
		if (cluster != null)
			cluster.sendSessionChangeRegion (ID, regionID);
	}
	
	public Long getRegionID ()
	{
		return regionID;
	}

	public String toString ()
	{
		// Produces output such as "Session: 42 user:7(admin)"; the user part is left out for an
		// anonymous session.
		final StringBuilder buf = new StringBuilder(128).append("Session: ").append(ID);
		if (userID != null)
			buf.append(" user:").append(userID).append('(').append(userName).append(')');
		return buf.toString();
    }

	public Locale getLocale () throws PalioException
	{
		return instance.getUser(userID).getLocale ();
	}
}
