/*
 * Checks the identifier format and that the instance exists and is READY, then hands the login to
 * a per-instance performer kept in a synchronized map. The performer tries the instance's admin
 * password first, then its per-login caches, and finally the user row and roles from the database.
 * Each path that returns a password also stores the resolved user with ServerUtils.setUser. Every
 * failure surfaces as a SecurityException, including a wrapped PalioException.
 */
package palio.designer.authorization;

import java.util.HashMap;
import java.util.LinkedList;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.PalioException;
import palio.PalioServer;
import palio.resources.PResources;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.util.Passwords;

import torn.omea.net.ServerUtils;
import torn.omea.net.User;

/**
 * Resolves passwords for users given as "instance/login", using the instance's
 * admin passwords or its user table, and registers the authorized user.
 */
public class GlobalPasswordHandler {

	public String registerUserAndGetPassword(String user) {
		int p;
		// Rejects a missing slash, a leading slash (empty instance) and a trailing slash (empty
		// login); only the first slash splits, so "main/a/b" gives instance "main" and login
		// "a/b".
		if ((p = user.indexOf('/')) == -1 || p == 0
				|| p == user.length() - 1) {
			throw new SecurityException("Invalid user " + user);
		}
		
		String instanceName = user.substring(0, p);
		user = user.substring(p + 1);
		
		Instance instance = PalioServer.getInstance(instanceName);
		if (instance == null) {
			throw new SecurityException("Unknown instance " + instanceName);
		}
		
		if(!instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
			throw new SecurityException("Instance not ready: "
					+ instanceName);
		}
			
		try {
			return getAuhorizationPerformer(instance).getPasswordToService(user);
		} catch (PalioException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	private final HashMap<Instance, InstanceAuthorizationPerformer> authorizationPerformers = new HashMap<Instance, InstanceAuthorizationPerformer>();
	
	/**
	 * Only the password cache is cleared, not the user cache, so the next lookup for that login
	 * reads the database again and replaces both entries.
	 */
	public void clearCacheForInstance(Instance instance) {
		InstanceAuthorizationPerformer aPerformer;
		
		synchronized(authorizationPerformers) {
			aPerformer = authorizationPerformers.get(instance);
			if(aPerformer == null) {
				return;
			}
		}
		
		// Called outside the map lock; the performer synchronizes clearCache on itself.
		aPerformer.clearCache();
	}
	
	private InstanceAuthorizationPerformer getAuhorizationPerformer(Instance instance) {
		InstanceAuthorizationPerformer aPerformer;
		
		synchronized(authorizationPerformers) {
			aPerformer = authorizationPerformers.get(instance);
			if(aPerformer == null) {
				aPerformer = new InstanceAuthorizationPerformer(instance);
				authorizationPerformers.put(instance, aPerformer);
			}
		}
				
		return aPerformer;

	}
	
	private class InstanceAuthorizationPerformer {
		
		private final HashMap<String, String> passwordCache = new HashMap<String, String>();
		private final HashMap<String, User> userCache = new HashMap<String, User>();
		private final Instance instance;
		
		public InstanceAuthorizationPerformer(Instance instance) {
			this.instance = instance;
		}
		
		public String getPasswordToService(String user) throws SecurityException, PalioException {
			// Admin passwords are checked before the caches and the database and are never cached
			// here, so an admin login wins over a ds_users row with the same login.
			String password = instance.getAdminPassword(user);
			if (password != null) {
				ServerUtils.setUser(new AdminUser(user, instance.getName()));
				return password;
			}
			
			synchronized(this) {
				// A cached user is registered even when its password was cleared; in that case the
				// code falls through and reloads both from the database.
				if(userCache.containsKey(user)) {
					ServerUtils.setUser(userCache.get(user));
				}
				
				if(passwordCache.containsKey(user)) {
					return passwordCache.get(user);
				}
			}
			
			Object[] userArray = instance.getPalioConnector().readLine("select id, password, first_name, last_name, locked from ds_users where login='"
							+ user.replace("'", "''") + '\'');
			
			if (userArray == null || userArray.length == 0) {
				throw new SecurityException("Unknown user " + user);
			}

			assert (userArray.length == 5);

			// The fifth column is the locked flag, and "Y" rejects the login.
			if ("Y".equals(userArray[4])) {
				throw new SecurityException(PResources.get("services/user-locked"));
			}
			// In case of user with no password in db
			StringBuilder sb;
			if (userArray[1] != null) {
				final byte[] passwordArray = (byte[]) userArray[1];
				
				sb = new StringBuilder(passwordArray.length * 3);
				// Each byte becomes Integer.toHexString of its int value, with no zero padding and
				// with sign extension: 10 gives "a" and -1 gives "ffffffff"; three characters per
				// byte is only the initial capacity.
				for (byte b : passwordArray) {
					sb.append(Integer.toHexString(b));
				}
			} else {
				// A null password column yields an empty password string.
				sb = new StringBuilder("");
			}
			
			LinkedList u = instance
					.getPalioConnector().read(
							"select system_id from ds_roles where ds_user_id = " + userArray[0]);
			
			String[] userRoles = new String[u.size()];
			int x = 0;
			for(Object o: u) {
				// Each row is an Object[] whose first column is the role's system id.
				userRoles[x++] = (String)((Object[])o)[0];
			}			
			
			DesignerUser designerUser = new DesignerUser((Long)userArray[0], user, instance.getName(), Passwords
					.userName((String) userArray[2], (String) userArray[3]),
					userRoles);
			// Both caches are filled under the performer's lock; two concurrent misses may both
			// query the database, and the later put wins.
			synchronized(this) {
				userCache.put(user, designerUser);
				passwordCache.put(user, sb.toString());
			}						
			
			ServerUtils.setUser(designerUser);

			return sb.toString();
		}
		
		/**
		 * Leaves userCache intact; see clearCacheForInstance.
		 */
		public synchronized void clearCache() {
			passwordCache.clear();
		}
	}
}
