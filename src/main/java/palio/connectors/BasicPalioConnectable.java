/*
 * Declares the data-access contract a Palio connector must meet: lookups and bulk reads of pages,
 * objects, media, MIME types and tree types; management of users, roles, privileges and regions
 * and the links between them; session bookkeeping; and reading and writing configuration values.
 * Every operation except getName may throw PalioException, so callers handle backend failures
 * through one checked type. Records are created with identifiers the caller passes in, and
 * separate getFree...ID methods return Long values for users, sessions, roles, privileges and
 * regions.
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

public interface BasicPalioConnectable {

	/**
	 * The only member declared without PalioException, so implementations must produce the name
	 * without reporting a backend error.
	 */
	public String getName();
	
	public PTreeType getTreeType(Long treeTypeID) throws PalioException;

	public Collection<PPage> getAllPages() throws PalioException;
		
	public PPage getPage(Long id) throws PalioException;
	
	/**
	 * The caller supplies both the visit count and the visit date; nothing in this signature
	 * derives them.
	 */
	public void visitingPage(Long id, Long visitedCount, Date visitDate) throws PalioException;

	public Collection<PObject> getAllObjects() throws PalioException;
		
	public PObject getObject(Long id) throws PalioException;
	
	public Collection<PMedia> getAllMedia() throws PalioException;
		
	public PMedia getMedia(Long id) throws PalioException;
	
	public PMimeType getMimeType(Long id) throws PalioException;
	
	public Collection<PRole> getAllRoles() throws PalioException;

	public PRole getRole(Long id) throws PalioException;

	/**
	 * Roles, privileges, regions and users can each be looked up either by numeric id or by string
	 * code through paired overloads.
	 */
	public PRole getRole(String code) throws PalioException;

	/**
	 * A role grant is scoped to a region and carries an expiry date; removeRoleFromUser identifies
	 * a grant by the same user, role and region, without the date.
	 */
	public void addRoleToUser(Long userID, Long roleID, Long regionID, Date expireDate) throws PalioException;

	public void removeRoleFromUser(Long userID, Long roleID, Long regionID) throws PalioException;
	
	public Collection<PPriv> getAllPrivs() throws PalioException;
	
	public PPriv getPriv(Long id) throws PalioException;

	public PPriv getPriv(String code) throws PalioException;

	public PRegion getRegion(Long id) throws PalioException;

	public PRegion getRegion(String code) throws PalioException;

	public PUser getUser(Long id) throws PalioException;

	public PUser getUser(String code) throws PalioException;
	
	/**
	 * Returns a raw Collection, unlike the typed getAll methods, so callers must cast its
	 * elements.
	 */
	public Collection getUsers() throws PalioException;
		
	/**
	 * The password arrives as bytes, and the id is chosen by the caller, for example one obtained
	 * from getFreeUserID.
	 */
	public void addUser(Long id, String login, byte[] password, Date from, Date to, 
						Long language, Long defaultRegion) throws PalioException;
		
	/**
	 * Changes a single field, named by its column, so updating several fields takes one call per
	 * field.
	 */
	public void updateUser(Long id, String column, Object value) throws PalioException;
	
	public void removeUser(Long id) throws PalioException;

	public void lockUser(Long id) throws PalioException;
	
	public void unlockUser(Long id) throws PalioException;
	
	public Long getFreeUserID() throws PalioException;

	public PSession getSession(Long id) throws PalioException;

	public int loadSessions() throws PalioException;
		
	public Long getFreeSessionID() throws PalioException;
	
 	/**
 	 * Session operations take the whole PSession rather than an id, so callers pass the session
 	 * object they already hold.
 	 */
 	public void putSession(PSession session) throws PalioException;

 	public void setUserSession(PSession session) throws PalioException;
	
 	public void setSessionRegion(PSession session) throws PalioException;
	
	public void activateSession(PSession session, Long pageID, String additionalInfo) throws PalioException;
	
	public void updateSessionParam(PSession session, String parName, Object parVal) throws PalioException;
	
	public void addSessionParam(PSession session, String parName, Object parVal) throws PalioException;
	
	public void closeSession(PSession session) throws PalioException;
	
	/**
	 * These list queries return raw LinkedList values whose element types this interface does not
	 * state.
	 */
	public LinkedList getRolesList() throws PalioException;
	
	public Long getFreeRoleID() throws PalioException;

	public void createRole(Long id, String name, String displayName, String description, Long parentID) throws PalioException;
	
	/**
	 * Differs from the other createRole only in having no parentID argument.
	 */
	public void createRole(Long id, String name, String displayName, String description) throws PalioException;
	
	public void updateRole(Long id, String name, String displayName, String description, Long parentID) throws PalioException;

	public void deleteRole(Long id) throws PalioException;
	
	public LinkedList getPrivsList() throws PalioException;
	
	public LinkedList getRolePrivs(Long roleID) throws PalioException;

	public LinkedList getRolesRegionsForUser(Long userID) throws PalioException;

	public Long getFreePrivID() throws PalioException;

	public void createPriv(Long id, Long typeID, String name, String code, String description) throws PalioException;
	
	public void deletePriv(Long id) throws PalioException;

	public void addPrivToRole(Long roleID, Long privID) throws PalioException;
	
	public void remPrivFromRole(Long roleID, Long privID) throws PalioException;
	
	public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException;
	
	public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException;

	/**
	 * Regions are created with a parent id, as roles can be.
	 */
	public void createRegion(Long id, String name, String displayName, Long parentID) throws PalioException;
	
	public void deleteRegion(Long id) throws PalioException;
	
	public Long getFreeRegionID() throws PalioException;

	public void putMedia(PMedia media) throws PalioException;
	
	public void putObject(PObject object) throws PalioException;
	
	/**
	 * Configuration is read all at once as Properties but written one name and value pair per
	 * setConfig call.
	 */
	public Properties loadConfig() throws PalioException;
	
	public void setConfig(String name, String value) throws PalioException;

}
