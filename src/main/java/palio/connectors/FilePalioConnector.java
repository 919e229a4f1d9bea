/*
 * Implements the connector contract as a connector that stores nothing: every lookup, list and
 * free-ID method returns null, loadSessions returns 0, and every create, update, delete and
 * session method returns without effect. The constructor hands the URL and properties to Connector
 * and nothing else. The class declares no fields, so there is no shared state and calls can come
 * in any order. Because a write leaves nothing behind, a later read of the same item still returns
 * null.
 */
package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

/**
 * Declares no fields of its own; the only configuration is whatever Connector keeps from the
 * constructor arguments.
 */
public class FilePalioConnector extends Connector implements BasicPalioConnectable {

	/**
	 * Passes url and properties straight to Connector and does not open, read or check anything
	 * here.
	 */
	public FilePalioConnector(String url, Properties properties) {
		super(url, properties);
	}

	/**
	 * There are no resources held by this class, so close does nothing and can be called
	 * repeatedly.
	 */
	public void close() {
	}

	/**
	 * There is no cached data to reload, so refresh returns without effect.
	 */
	public void refresh() throws PalioException {
		
	}

	/**
	 * Returns null for any ID, including a null ID, so a caller that uses the result without a
	 * null check gets a NullPointerException.
	 */
	public PObject getObject(Long ID) throws PalioException {
		return null;
	}

	public PPage getPage(Long ID) throws PalioException {
		return null;
	}


	public PMedia getMedia(Long ID) throws PalioException {
		return null;
	}

	/**
	 * The collection getters return null rather than an empty collection, so a for-each loop over
	 * the result throws a NullPointerException.
	 */
	public Collection getAllMedia() throws PalioException {
		return null;
	}

	public Collection<PObject> getAllObjects() throws PalioException {
		return null;
	}

	public Collection getAllPages() throws PalioException {
		return null;
	}


	public Collection getAllPrivs() throws PalioException {
		return null;
	}

	public Collection getAllRoles() throws PalioException {
		return null;
	}

	public PMimeType getMimeType(Long ID) throws PalioException {
		return null;

    }

	public PPriv getPriv(Long ID) throws PalioException {
		return null;
	}

	/**
	 * The name is ignored; a lookup by name returns null just as a lookup by ID does.
	 */
	public PPriv getPriv(String name) throws PalioException {
		return null;
	}

	public LinkedList getPrivsList() throws PalioException {
		return null;
	}

	public PRegion getRegion(Long ID) throws PalioException {
		return null;
	}

	public PRegion getRegion(String name) throws PalioException {
		return null;
	}

	public PRole getRole(Long ID) throws PalioException {
		return null;
	}

	public PRole getRole(String name) throws PalioException {
		return null;
	}

	public LinkedList getRolePrivs(Long roleID) throws PalioException {
		return null;
	}

	public LinkedList getRolesList() throws PalioException {
		return null;
	}

	public LinkedList getRolesRegionsForUser(Long userID) throws PalioException {
		return null;
	}

	public PSession getSession(Long ID) throws PalioException {
		return null;
	}

	public PTreeType getTreeType(Long ID) throws PalioException {
		return null;
	}

	public PUser getUser(Long ID) throws PalioException {
		return null;
	}

	public PUser getUser(String name) throws PalioException {
		return null;
	}

	public Collection getUsers() throws PalioException {
		return null;
	}

	/**
	 * The free-ID methods return a null Long, so unboxing it, as in getFreeUserID() + 1, throws a
	 * NullPointerException.
	 */
	public Long getFreePrivID() throws PalioException {
		return null;
	}

	public Long getFreeRegionID() throws PalioException {
		return null;
	}

	public Long getFreeRoleID() throws PalioException {    	
		return null;
	}

	public Long getFreeSessionID() throws PalioException {
		return null;
	}

	public Long getFreeUserID() throws PalioException {
		return null;

	}

	/**
	 * Neither the session object nor its fields are changed by this call.
	 */
	public void activateSession(PSession session, Long pageID, String params) throws PalioException {

	}

	public void addPrivToRole(Long roleID, Long privID) throws PalioException {

	}

	public void addRoleToUser(Long userID, Long roleID, Long regionID, Date expireDate) throws PalioException {
	
	}

	public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException {

	}

	public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException {
	
	}

	/**
	 * The password array and other arguments are not read or kept, so getUser for the same Id or
	 * name still returns null.
	 */
	public void addUser(Long Id, String name, byte[] password, Date createdDate, Date expireDate, Long expireSessions, Long sessionTimeout) throws PalioException {

	}

	public void closeSession(PSession session) throws PalioException {

	}

	public void createPriv(Long ID, Long typeID, String name, String code, String description) throws PalioException {

	}

	public void createRegion(Long ID, String name, String displayName, Long parent) throws PalioException {

	}

	
	public void createRole(Long ID, String name, String displayName, String description, Long parentID) throws PalioException {

	}

	public void createRole(Long ID, String name, String displayName, String description) throws PalioException {

	}

	public void updateRole(Long ID, String name, String displayName, String description, Long parentID) throws PalioException {

	}

	
    public void deletePriv(Long ID) throws PalioException {
    }

	
    public void deleteRegion(Long ID) throws PalioException {

    }

	public void deleteRole(Long ID) throws PalioException {

	}

	/**
	 * Returns 0 without reading anything.
	 */
	public int loadSessions() throws PalioException {
		return 0;
	}

	public void lockUser(Long userID) throws PalioException {
	
	}

	public void putMedia(PMedia media) throws PalioException {

	}

	public void putObject(PObject object) throws PalioException {

	}

	public void putSession(PSession session) throws PalioException {

	}

	/**
	 * The name and value are discarded, and getSession returns null, so no stored parameter can be
	 * read back.
	 */
	public void addSessionParam(PSession session, String name, Object value) throws PalioException {

	}

	
	public void updateSessionParam(PSession session, String name, Object value) throws PalioException {

	}

	public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
	}

	public void removeRoleFromUser(Long userID, Long roleID, Long regionID) throws PalioException {
	}

	public void removeUser(Long userID) throws PalioException {

	}

	public void setUserSession(PSession s) throws PalioException {

	}

	public void setSessionRegion(PSession s) throws PalioException {
	
	}

	public void unlockUser(Long userID) throws PalioException {
	}

	public void updateUser(Long Id, String field, Object value) throws PalioException {

	}

	public void visitingPage(Long pageID, Long visitingCount, Date lastVisited) throws PalioException {
	
	}

	/**
	 * Returns null rather than an empty Properties, so calling getProperty on the result throws a
	 * NullPointerException.
	 */
	public Properties loadConfig() throws PalioException 
	{
		return null;
	}

	/**
	 * Returns null for every name, so a caller cannot tell an unset key from a set one.
	 */
	public String getConfig(String name) throws PalioException{
		return null;
	}

	/**
	 * The value is discarded; getConfig with the same name afterwards still returns null.
	 */
	public void setConfig(String name, String value) throws PalioException {
		
	}

}
