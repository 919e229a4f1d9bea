package palio.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.pelements.PSession;
import palio.pelements.PUser;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * <p>Title: Session Module</p>
 * <p>Description: JPaliom Module for sessions</p>
 */

public final class Session extends Module implements Constants {

  /* Module version */
  private static final String VERSION = "0.1.1";

  static {
    /* register module */
    ModuleManager.registerModule("session", Session.class, 2);
  }

  /*****************************************************************************
   * Module constructor
   ***************************************************************************{*/
  public Session(Instance instance, Properties prop)
         {
    super(instance, prop);
  }

  @Override
  public final String getVersion() {return VERSION;}



  /***********************************************
   **** session management ************************
   ***********************************************/

  public static final Long createSession() throws PalioException {
    return Instance.getCurrent().createSession(null);
  }

  public static final Long createSession(Long userID) throws PalioException {
    Current current = Instance.getCurrent();
    // The result of the user lookup is passed on unchecked. createSession() above passes null to
    // the same call.
    return current.createSession(current.getInstance().getUser(userID));
  }

  public static final Long createSession(String login) throws PalioException {
    Current current = Instance.getCurrent();
    PUser user = current.getInstance().getUser(login);
    // An unknown login gives null here, while the admin variants below throw PalioException
    // instead.
    if (user!=null)
      return current.createSession(user);
    else
      return null;
  }

  /**
   * An unknown user ID raises PalioException carrying that ID, and no session is created.
   */
  public static final Long createSessionAdmin(Long userID) throws PalioException {
    Current current = Instance.getCurrent();
    PUser user = current.getInstance().getUser(userID);
    if (user!=null)
      return current.createSessionAdmin(user);
    else
      throw new PalioException("No such userID "+userID);
  }

  /**
   * An unknown login raises PalioException carrying that login, and no session is created.
   */
  public static final Long createSessionAdmin(String login) throws PalioException {
    Current current = Instance.getCurrent();
    PUser user = current.getInstance().getUser(login);
    if (user!=null)
      return Instance.getCurrent().createSessionAdmin(user);
    else
      throw new PalioException("No such user "+login);
  }

  /***
   * kills current session (i.e. logs out current user)
   */
  public static final void killSession() {
    Current current = Instance.getCurrent();
    PSession session = current.getSession();
    // Without a current session nothing happens. Otherwise the session is logged out first, and
    // then the cookie for its ID is removed through the current request and response.
    if (session!=null) {
      session.logout();
      current.getInstance().removeCookieSession(
        current.getResponse(),
        current.getRequest(),
        session.getID());
    }
  }

  /***
   * Kills specified session
   * @param sessionID
   * @param sessionKey
   */
  public final void killSession(Long sessionID, String sessionKey) {
    // A session is found only by its ID and key together. Unlike the static killSession(), no
    // cookie is removed here, since the target need not belong to the current request.
    PSession session = instance.getSession(sessionID, sessionKey);
    if (session!=null) {
      session.logout();
    }
  }

  /***
   * kills other sessions of the current user
   */
  public final void killOtherSessions() throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    // Anonymous sessions and sessions whose user ID is null are left alone. The current session's
    // ID is passed so that it survives.
    if (session!=null) {
      Long userID = session.getUserID();
      if (userID!=null) {
        instance.getUser(userID).killOtherSessions(session.getID());
      }
    }
  }

  /***
   * kills oldest session for specified user
   * @param userName
   */
  public final void killOldestSession(String userName) throws PalioException {
    PUser user = instance.getUser(userName);
    // An unknown user name is ignored silently, with no exception.
    if (user!=null) {
      user.killOldestSession();
    }
  }

  /***
   * kills oldest session for specified user
   * @param userID
   */
  public final void killOldestSession(Long userID) throws PalioException {
    PUser user = instance.getUser(userID);
    // An unknown user ID is ignored silently.
    if (user!=null) {
      user.killOldestSession();
    }
  }

  /***
   * kills all sessions for specified user
   * @param userID
   */
  public final void killAllSessions(Long userID) throws PalioException {
    PUser user = instance.getUser(userID);
    // An unknown user ID is ignored silently. Otherwise every session of that user is ended,
    // including the current one if it belongs to them.
    if (user!=null) {
      user.killAllSessions();
    }
  }



  /***********************************************
   **** session information ************************
   ***********************************************/

  public static final String getUserName() {
    // Like the other session information getters, this returns null when the request has no
    // session.
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getUserName();
    else
      return null;
  }

  public static final Long getUserID() {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getUserID();
    else
      return null;
  }

  public static final Long getId() {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getID();
    else 
      return null;
  }

  public static final String getKey() {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getKey();
    else
      return null;
  }

  public static final java.util.Date getLoginDate() {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getLoginDate();
    else
      return null;
  }

  public static final java.util.Date getLastActivated() {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getLastActivated();
    else
      return null;
  }

  public static final String getClientIP() {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getClientIP();
    else
      return null;
  }

  /**
   * The header map is returned as the session holds it, or null when there is no session.
   */
  public static final java.util.Map<String, String> getHTTPHeaders() {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getHTTPHeaders();
    else
      return null;
  }

  /**
   * returns the value of the pre-defined parameter
   * @param paramName parameter name
   * @return the pre-defined param value or null if the parameter is not defined in the session
   */
  public static final Object getParam(String paramName) {
    // Null here means either that there is no session or that the parameter is not defined, and
    // callers cannot tell which.
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getParam(paramName);
    else
      return null;
  }

  /**
   * returns map with all pre-defined parameters
   * @return parameters map, or null if there is no current session
   */
  public static final Map<String, Object> getParams() {
    // This returns null, not an empty map, when there is no current session.
    PSession session = Instance.getCurrent().getSession();
    if (session!=null)
      return session.getParams();
    else
      return null;
  }

  /***
   * Sets predefined property to the session
   * @param paramName parameter name
   * @param value parameter value, can be any object
   */
  public static final void setParam(String paramName, Object value) throws PalioException {
    Current current = Instance.getCurrent();
    // The value is stored through Current, not on the PSession directly.
    current.setSessionParam(paramName, value);
  }



  /***********************************************
   **** roles *************************************
   ***********************************************/

  /**
   * Returns regions assigned to specified role
   * @param roleID
   * @return regions ids
   */
  public static final Collection<Long> getRoleRegions(
    @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID) {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null) {
      // Two different empty results: with no session this returns an empty set, but with a session
      // that has no entry for the role it returns null. The key set is a view of the map from the
      // session, not a copy.
      Map<Long, Date> rolesRegions = session.getRoleRegions(roleID);
      return rolesRegions!=null?rolesRegions.keySet():null;
    } else {
      return new HashSet<Long>(0);
    }
  }

  /**
   * Returns regions assigned to specified role
   * @param roleName
   * @return regions ids
   */
  public static final Collection<Long> getRoleRegions(
    @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    if (session!=null) {
      // Same rule as the ID overload: an empty set with no session, and null when the session has
      // no regions for this role name.
      Map<Long, Date> rolesRegions = session.getRoleRegions(roleName);
      return rolesRegions!=null?rolesRegions.keySet():null;
    } else {
      return new HashSet<Long>(0);
    }
  }

  /**
   * Returns true if specified user has role relative to specified region
   * The user's roles hierarchy and region's hierarchy will be checked.
   * @param roleID
   * @param regionID
   */
  public static final Boolean hasRole(
      @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
      Long regionID)  {
    PSession session = Instance.getCurrent().getSession();
    // With no current session every role check answers false rather than throwing.
    return session!=null?session.hasRole(roleID, regionID):false;
  }

  /**
   * Returns true if specified user has role relative to specified region
   * The user's roles hierarchy and region's hierarchy will be checked.
   * @param roleName
   * @param regionID
   */
  public static final Boolean hasRole(
      @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
      Long regionID) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasRole(roleName, regionID):false;
  }

  /**
   * Returns true if specified user has role relative to specified region
   * User's roles hierarchy and region's hierarchy will be checked.
   * @param roleName
   * @param regionName
   */
  public static final Boolean hasRole(
      @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
      String regionName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasRole(roleName, regionName):false;
  }

  /***
   * Return true if the user has a role specified by role ID and regionID, where
   * checkRolesHierarchy == true means to check user roles hierarchy if not directly
   * assigned and
   * checkRegionsHierarchy == true means check regions hierarchy if not directly assigned
   * @param roleID Role ID
   * @param regionID Region ID where the role is specified
   * @param checkRolesHierarchy Check Roles' hierarchy
   * @param checkRegionsHierarchy Check Regions' hierarchy
   * @return true if User has the Role
   */
  public static final Boolean hasRole(
      @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
      Long regionID,
      Boolean checkRolesHierarchy,
      Boolean checkRegionsHierarchy) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    // Both hierarchy flags must be non-null when there is a session, because unboxing a null
    // Boolean throws NullPointerException. Without a session they are never read and the result is
    // false.
    return session!=null?session.hasRole(roleID, regionID,
          checkRolesHierarchy.booleanValue(),
          checkRegionsHierarchy.booleanValue()):false;
  }

  /***
   * Return true if the user has a privilege specified by privID and regionID
   * @param privID Priv ID
   * @param regionID Region ID where the priv is specified
   * @param checkRolesHierarchy Check Roles' hierarchy
   * @param checkRegionsHierarchy Check Regions' hierarchy
   * @return true if User has the Priv
   */
  public static final Boolean hasPriv(
      @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID,
      Long regionID,
      Boolean checkRolesHierarchy,
      Boolean checkRegionsHierarchy) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    // Both flags are unboxed only when a session exists, so a null flag fails only in that case.
    return session!=null?session.hasPriv(privID, regionID,
          checkRolesHierarchy.booleanValue(),
          checkRegionsHierarchy.booleanValue()):false;
  }

  public static final Boolean hasOneOfRolesID(
      @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object rolesIDs[],
      Long regionID) {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasOneOfRolesID(rolesIDs, regionID):false;
  }

  public static final Boolean hasOneOfRolesNames(
      @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) Object rolesNames[],
      Long regionID) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasOneOfRolesNames(rolesNames, regionID):false;
  }

  public static final Boolean hasOneOfRolesID(
      @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object rolesIDs[],
      String regionName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasOneOfRolesID(rolesIDs, regionName):false;
  }

  public static final Boolean hasOneOfRolesNames(
      @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) Object rolesNames[],
      String regionName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasOneOfRolesNames(rolesNames, regionName):false;
  }


  /***
   * Method returns all user roles
   * @return All Roles ID
   */
  @PalioMethod(meaning = PalioParamMeaning.ROLE_ID)
  public final static Collection<Long> userRolesID(
  ) {
    PSession session = Instance.getCurrent().getSession();
    // With no session this returns a new empty list, so the caller gets an empty collection
    // instead of null.
    return session!=null?session.getAllRoles():new ArrayList<Long>(0);
  }

  /***
   * Method returns all user roles
   * @return All Roles Name
   */
  @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
  public final static Collection<String> userRoles()
      throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    // With no session this returns an empty list of names.
    return session!=null?session.getAllRolesNames():new ArrayList<String>(0);
  }

  public static final Long getSessionRegionID() throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.getRegionID():null;
  }



  /***********************************************
   **** privileges ********************************
   ***********************************************/

  private static final Collection<Long> getPrivRegions(
    Current current,
    Long privID) {
    PSession session = current.getSession();
    if (session!=null)
      return User.getPrivRegions(session.getPrivRegions(privID));
    else
      return new ArrayList<Long>(0);
  }

  private static final Map<Long, Date> getPrivRegionsAll(
    Current current,
    Long privID) {
    PSession session = current.getSession();
    if (session!=null) {
      // The map comes straight from the session. Only when there is no session is a new empty map
      // built here.
      return session.getPrivRegions(privID);
    } else {
      return new HashMap<Long, Date>(0);
    }
  }

  /**
   * Returns regions IDs of specified privileges in given Session
   * @param privID
   */
  public static final Collection<Long> getPrivRegions(
      Long privID) {
    return getPrivRegions(Instance.getCurrent(), privID);
  }

  /**
   * Returns regions IDs with dates for specified privileges in given Session
   * @param privID
   */
  public static final Map<Long, Date> getPrivRegionsAll(
      Long privID) {
    return getPrivRegionsAll(Instance.getCurrent(), privID);
  }

  /**
   * Returns regions IDs of specified privileges in given Session
   * @param privName
   */
  public static final Collection<Long> getPrivRegions(
      String privName) throws PalioException {
    Current current = Instance.getCurrent();
    // The privilege name is first resolved to its ID, and then the ID-based helper is used.
    return getPrivRegions(current, current.getInstance().getPriv(privName).getID());
  }

  /**
   * Returns regions IDs with dates for specified privileges in given Session
   * @param privName
   */
  public static final Map<Long, Date> getPrivRegionsAll(
      String privName) throws PalioException {
    Current current = Instance.getCurrent();
    // The privilege name is resolved to its ID before the map lookup.
    return getPrivRegionsAll(current, current.getInstance().getPriv(privName).getID());
  }

  /**
   * Returns true if the current session
   * has specified privilege in specified region
   * @param privID
   * @param regionID - may be null if the priv has no REGION attribute
   * @return true if session has the priv, false in other case
   */
  public static final Boolean hasPriv(
      @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID,
      Long regionID)  {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasPriv(privID, regionID):false;
  }

  /**
   * Returns true if the current session
   * has specified privilege in region of the session
   * @param privID
   * @return true if session has the priv, false in other case
   */
  public static final Boolean hasPriv(
      @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID)  {
    PSession session = Instance.getCurrent().getSession();
    // The cast to Long picks the (Long, Long) overload of hasPriv. A bare null would be ambiguous
    // between the Long and String region overloads and would not compile.
    return session!=null?session.hasPriv(privID, (Long)null):false;
  }

  /**
   * Returns true if the current session
   * has specified privilege in region of the session
   * @param privName
   * @return true if session has the priv, false in other case
   */
  public static final Boolean hasPriv(
      @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    // The cast selects the Long region overload, so the privilege is checked with a null region
    // ID.
    return session!=null?session.hasPriv(privName, (Long)null):false;
  }

  /**
   * Returns true if the current session
   * has specified privilege in specified region
   * @param privName
   * @param regionID - may be null if the priv has no REGION attribute
   * @return true if session has the priv, false in other case
   */
  public static final Boolean hasPriv(
      @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName,
      Long regionID) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasPriv(privName, regionID):false;
  }

  /**
   * Returns true if the current session
   * has specified privilege in specified region.
   * @param privID
   * @param regionName - may be null if the priv has no REGION attribute
   * @return true if session has the priv, false in other case
   */
  public static final Boolean hasPriv(
      @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Long privID,
      String regionName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasPriv(privID, regionName):false;
  }

  /**
   * Returns true if the current session
   * has specified privilege in specified region.
   * @param privName
   * @param regionName - may be null if the priv has no REGION attribute
   * @return true if session has the priv, false in other case
   */
  public static final Boolean hasPriv(
      @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName,
      String regionName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasPriv(privName, regionName):false;
  }

  public static final Boolean hasOneOfPrivsID(
      @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object privsIDs[],
      Long regionID) {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasOneOfPrivsID(privsIDs, regionID):false;
  }

  public static final Boolean hasOneOfPrivsID(
      @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object privsIDs[]) {
    PSession session = Instance.getCurrent().getSession();
    // The cast selects the Long region overload of hasOneOfPrivsID.
    return session!=null?session.hasOneOfPrivsID(privsIDs, (Long)null):false;
  }

  public static final Boolean hasOneOfPrivsNames(
      @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object privsNames[],
      Long regionID) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasOneOfPrivsNames(privsNames, regionID):false;
  }

  public static final Boolean hasOneOfPrivsNames(
      @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object privsNames[]
      ) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    // The cast selects the Long region overload of hasOneOfPrivsNames.
    return session!=null?session.hasOneOfPrivsNames(privsNames, (Long)null):false;
  }

  public static final Boolean hasOneOfPrivsID(
      @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object privsIDs[],
      String regionName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasOneOfPrivsID(privsIDs, regionName):false;
  }

  public static final Boolean hasOneOfPrivsNames(
      @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object privsNames[],
      String regionName) throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    return session!=null?session.hasOneOfPrivsNames(privsNames, regionName):false;
  }

  /***
   * Method returns all user privileges
   * @return All Priviliges ID
   */
  @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
  public static final Collection<Long> userPrivsID(
  ) {
    PSession session = Instance.getCurrent().getSession();
    // With no session this returns an empty list, never null.
    if (session!=null)
      return session.getAllPrivs();
    else
      return new LinkedList<Long>();
  }

  /***
   * Method returns all user privileges
   * @return All Priviliges Code
   */
  @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
  public static final Collection<String> userPrivs()
      throws PalioException {
    PSession session = Instance.getCurrent().getSession();
    // With no session this returns an empty list of codes.
    if (session!=null)
      return session.getAllPrivsNames();
    else
      return new ArrayList<String>(0);
  }



  /***********************************************
   **** regions ***********************************
   ***********************************************/

  /**
   * sets up the region of the current session.
   * When the session stores the region, checks whether current user has
   * enough privileges for current page in specified region and restores
   * the previous region otherwise.
   *
   * @param regionID
   */
  public static final void setRegion(Long regionID) throws PalioException {
    Current current = Instance.getCurrent();
    PSession session = current.getSession();
    Long oldRegionID = session.getRegionID();
    if (current.getInstance().isSessionStoreRegion()) {
      // The target region is pre-set before the access check so that canAccess judges the current
      // page's privileges in the new region. If the check fails, the old region is pre-set again
      // before throwing, so the session keeps its previous region. setRegionID is called only
      // after the check passes.
      session.preSetRegionID(regionID);
      if (!Instance.getCurrent().getPage().canAccess(session))
      	{
    	  session.preSetRegionID(oldRegionID);
    	  throw new PalioException("Insufficient privileges to access current page in target Region");
      	}
      else
      	session.setRegionID(regionID);
    } else {
    	// When the instance does not store the region in the session, the region is set directly
    	// and the current page is not checked.
    	session.setRegionID(regionID);
    }
  }
  /**
   * returns the ID of the current session's region
   */
  public static final Long getRegionID() {
    PSession session = Instance.getCurrent().getSession();
    // This returns null when there is no session, and otherwise whatever region ID the session
    // holds.
    if (session==null)
      return null;
    return session.getRegionID();
  }

  /**
   * returns name of the current session's region
   */
  public static final String getRegionName() throws PalioException {
    Current current = Instance.getCurrent();
    PSession session = current.getSession();
    if (session==null)
      return null;
    // The name comes from the instance's region record for the session's region ID, not from the
    // session itself.
    return current.getInstance().getRegion(session.getRegionID()).getName();
  }

  /**
   * returns display-name of the current session's region
   */
  public static final String getRegionDisplayName() throws PalioException {
    Current current = Instance.getCurrent();
    PSession session = current.getSession();
    if (session==null)
      return null;
    // The display name is read from the same region record that getRegionName uses.
    return current.getInstance().getRegion(session.getRegionID()).getDisplayName();
  }

  public static final Long getRegionParentId() throws PalioException {
    Current current = Instance.getCurrent();
    PSession session = current.getSession();
    if (session==null)
      return null;
    // This returns the parent ID of the session's current region.
    return current.getInstance().getRegion(session.getRegionID()).getParentID();
  }


  /***********************************************
   **** i18n ***********************************
   ***********************************************/
  /**
   * sets up country language
   *
   * @param language
   */
  public static final void setLocale(String language) throws PalioException{
	  Current current = Instance.getCurrent();
	  PSession session = current.getSession();
	  // The locale is stored on the user, not on the session. Anonymous sessions and unknown users
	  // are skipped without error.
	  if (session!=null && session.getUserID()!=null)
	  {
		  Long userId=session.getUserID();
		  PUser user=current.getInstance().getUser(userId);
		  if (user!=null)
			  user.setLocale(language);
	  }
  }
  
}
