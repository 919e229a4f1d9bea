package palio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.cluster.Cluster;
import palio.compiler.groovy.GroovyEngine;
import palio.connectors.Connector;
import palio.connectors.LinkConnectable;
import palio.connectors.LinkConnector;
import palio.connectors.PalioConnectable;
import palio.connectors.PooledConnector;
import palio.connectors.SQLConnectable;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.listeners.PalioListener;
import palio.modules.core.Module;
import palio.pelements.PElement;
import palio.pelements.PIndexedElement;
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
import palio.resources.PResources;
import palio.services.portal.agents.VersionerMetaData;
import palio.util.SerialExecutor;
import palio.webservices.WebServiceData;

import pl.com.torn.evvotix.util.VersionUtils;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.utils.JavaUtils;
import torn.util.CollectionUtils;

public final class Instance
{
  private final InstanceType instanceType;
  
  public enum InstanceType {
      MASTER, STANDARD, RESTRICTED
  }

  /**
   * Per-thread execution context, set for the duration of a request or preload and reset to null
   * by clearThreadResources, so a pooled thread does not carry it into its next task.
   */
  private static final ThreadLocal<Current> _current = new ThreadLocal<Current>();
  public static Current getCurrent() { return _current.get(); }
  public static void setCurrent(Current current) {
    _current.set(current);
  }

  public final static String HTML = "html";
  public final static String SCHEDULER = "scheduler";
  public final static String DESIGNER_OMEA = "designer/omea";
  
  /**
   * Shared by all instances and wrapped in a synchronized map, so single get and put calls need no
   * outside lock; iterating it still requires synchronizing on the map itself.
   */
  public final static Map<String,UserMessages> userInformation = Collections.synchronizedMap(new TreeMap<String, UserMessages>());

  /**
   * Website names barred on every instance that has no allow-list of its own. The set is static,
   * so names added by one instance affect all of them; isEnabled consults it.
   */
  private final static Set<String> RestrictedWebsites = new HashSet(21);
  /**
   * Adds under the set's own lock because the set is shared by every instance in the JVM.
   */
  static final void addRestrictedWebsites(Set<String> websites)
  {
      synchronized(RestrictedWebsites)
      {
          RestrictedWebsites.addAll(websites);
      }
  }

  /**
   * Created in the constructor with this instance; preloadCode fills it for tree types, objects
   * and pages, and preloadMedia fills it for media.
   */
  private final ElementByCodeCache elementByCodeCache;

  private ModuleManager modules;
  private Connector palioConnector,dataConnector;
  
  private final PBuffer pBuffer = new PBuffer();
  
  /**
   * Element caches keyed by numeric ID or, for the *Names maps, by indexed name. Each HashMap is
   * guarded by synchronizing on the map itself. A cache is used only when the matching cacheCode,
   * cacheMedia, cacheRole or cacheUser flag is on; otherwise getElement receives null and goes to
   * the connector.
   */
  private final HashMap PTreeTypes = new HashMap(5000);
  private final HashMap PObjects  = new HashMap(20000);
  private final HashMap PMedia  = new HashMap(2000);
  private final HashMap PMimeTypes   = new HashMap(128);
  private final HashMap PRoles      = new HashMap(128);
  private final HashMap PRoleNames  = new HashMap(128);
  private final HashMap PPrivs      = new HashMap(2000);
  private final HashMap PPrivNames  = new HashMap(2000);
  private final HashMap PRegions    = new HashMap(2000);
  private final HashMap PRegionNames= new HashMap(2000);
  private final HashMap PUsers      = new HashMap(5000);
  private final HashMap PUserNames  = new HashMap(5000);
  
  /**
   * Unlike the other caches this is a ConcurrentHashMap, so getElement reads it without locking
   * and the clear methods change it outside synchronized blocks.
   */
  private final Map PPages = new ConcurrentHashMap(10000);
  /**
   * Named listeners built by setListener; a TreeMap, so getListenerNames and getListeners return
   * them sorted by name.
   */
  private final Map<String, PalioListener> listeners = new TreeMap<String, PalioListener>();
  private Map<String, Connector> connectors;
  /**
   * Cached sessions by ID, guarded by synchronizing on the map; when both are held, this map is
   * always locked before askingSessions.
   */
  private final Map<Long, PSession> PSessions = new HashMap<Long, PSession>(20000);

  /**
   * Keys currently being loaded, one set per cache. A loader adds the key, other threads wait on
   * the set until it is removed and notifyAll is called, so each key is fetched from the connector
   * once even under concurrent requests.
   */
  private final HashSet askingTreeTypes  = new HashSet();
  private final HashSet askingPages  = new HashSet();
  private final HashSet askingObjects = new HashSet();
  private final HashSet askingMedia  = new HashSet();
  private final HashSet askingMimeTypes   = new HashSet();
  private final HashSet askingRoles       = new HashSet();
  private final HashSet askingRoleNames   = new HashSet();
  private final HashSet askingPrivs       = new HashSet();
  private final HashSet askingPrivNames   = new HashSet();
  private final HashSet askingRegions     = new HashSet();
  private final HashSet askingRegionNames = new HashSet();
  private final HashSet askingUsers       = new HashSet();
  private final HashSet askingUserNames   = new HashSet();
  private final HashSet askingSessions    = new HashSet();
  
  private final String name;
  /**
   * Mutable: switchToDatabase may replace it with DEFAULT_PAGE from the database configuration,
   * and setDefaultPageID rewrites it.
   */
  private Long defaultPage;
  private Properties configProperties;

  private final boolean pageStatistic, cacheMedia, cacheCode, cacheRole, cacheUser, restrictExceptions;
  private final int runSecure;
  private final String runHost;
  private final int mediaSecure;
  private final String mediaHost;
  private final boolean redirectHTML, includeUrlContext, shared;

  private final Locale locale;
  private final TimeZone timeZone;
  
  private final String SID, messageDigestAlghoritm;
  private final LinkedList<String> stickyParams;
  private final HashMap<String,String> stickyParamDefaultValues;
  private final String stringDateFormat, currencyDecimal, currencyThousand;
  private final DateFormat dateFormat;
  private final int currencyScale;
  
  /**
   * Millisecond forms of the minute settings; zero means no timeout or no maximum duration.
   */
  private final long sessionTimeoutInMillis, sessionMaxDurationInMillis;
  private final Long sessionTimeOut, sessionMaxDuration;
  /**
   * Encoded compatibility version set by switchToDatabase; 70400 when none was given.
   */
  private int compatible; 
  
  /**
   * Zero or a negative value passed to the constructor is turned into Integer.MAX_VALUE, which
   * means no effective limit.
   */
  private final int maxClients, maxSessions;
  @SuppressWarnings("unused")
  public boolean isRestrictExceptions() {
	return restrictExceptions;
  }
  
  /**
   * Number of requests currently holding capacity, kept by reserveCapacity and releaseCapacity.
   */
  private final AtomicInteger currentClients = new AtomicInteger(0);
  
  private final boolean sessionUrl, sessionCookies, sessionCookiesLongTerm, sessionCheckIP;
  /**
   * Cookie names derived once in the constructor from cookieName.
   */
  private String cookieSessionID;
  private String cookieSessionKey;
  private String cookieName;
  private boolean sessionWriteParams, sessionActivityLog, sessionStaticIP, sessionStoreRegion, logBadPasswords;

  private final Map<String, String> requestHeaders;
  /**
   * Comma-prefixed list of the configured header values, built by setHeadersQuery; it stays null
   * when no headers are configured.
   */
  private String headersQuery;
  
  /**
   * When non-null, only these websites are enabled; when null, every website except the static
   * restricted ones is enabled.
   */
  private Set<String> allowWebsites;
  
  private List<WebServiceData> webServicesData;
  
  private final SingletonsManager singletonsManager = new SingletonsManager(new InstanceSingletonsFactory());
  
  /**
   * Lifecycle state. The constructor and the switchTo methods advance it through CREATING,
   * CONFIGURED, DATABASE, READY and RUNNING, and close moves it back down.
   */
  private final AtomicReference<InstanceLifeCycleState> state = new AtomicReference<InstanceLifeCycleState>(InstanceLifeCycleState.CREATING);

  private final ScriptGenerationConfiguration scriptGenerationConfiguration = new ScriptGenerationConfiguration();  

  public final SerialExecutor QueueSessions;
  
  /**
   * Stores the configuration and derives defaults, leaving the instance in CONFIGURED state;
   * connectors, modules and listeners are attached later by the switchTo methods. For runHost,
   * mediaHost, language, timeZone and dateFormat, an empty string is treated the same as null.
   */
  Instance(String name, Map<String, org.apache.log4j.Logger> loggers, String language, String timeZone,
          boolean cacheMedia, boolean cacheCode, boolean cacheRole, boolean cacheUser,
          int runSecure, String runHost, int mediaSecure, String mediaHost, boolean redirectHTML,
          boolean includeUrlContext, long sessionTimeOut, long sessionMaxDuration, boolean sessionUrl, boolean sessionCheckIP,
          boolean sessionCookies, boolean sessionCookiesLongTerm, String cookiesShared,
          boolean sessionWriteParams, boolean sessionActivityLog, boolean sessionStaticIP, boolean sessionStoreRegion, boolean logBadPasswords,
          Map<String,String> requestHeaders,
          boolean shared, int maxClients, int maxSessions, Long defaultPage, boolean pageStatistic,
          String SID, String algorithm, String dateFormat, String currencyThousand, String currencyDecimal, int currencyScale,
          boolean restrictExceptions, LinkedList<String> stickyParams, HashMap<String,String> stickyParamDefaultValues,
          InstanceType instanceType, Set allowWebsites)
    throws PalioException
  {
    this.name = name;
    this.instanceType = instanceType;
    PalioServer.registerInstance(this);
    this.loggers = loggers;
    Logger.info(this, "");
    Logger.info(this, "");
    Logger.info(this, "Instance starting with evvoTix server version " + PalioServer.getSpecificationVersion()+" ...");
    this.cacheMedia  = cacheMedia;
    this.cacheCode  = cacheCode;
    // shared instances cache neither roles nor users
    this.cacheRole  = cacheRole && !shared;
    this.cacheUser  = cacheUser && !shared;
    this.shared = shared;
    this.restrictExceptions = restrictExceptions;
    this.stickyParams = stickyParams;
    this.stickyParamDefaultValues = stickyParamDefaultValues;
    
    this.runSecure = runSecure;
    // Both null and empty become null, so a single null check tells whether a host override
    // exists.
    this.runHost = runHost != null && !runHost.equals("") ? runHost:null;
    
    this.mediaSecure = mediaSecure;
    this.mediaHost = mediaHost != null && !mediaHost.equals("") ? mediaHost:null;
    this.redirectHTML = redirectHTML;
    this.includeUrlContext = includeUrlContext;  
    this.defaultPage = defaultPage;
    this.pageStatistic = pageStatistic;
    // The one language string fills both parts of the locale, so "de" gives language de and
    // country DE; null or empty falls back to the JVM default locale.
    this.locale = language != null && !language.equals("") ? new Locale(language.toLowerCase(), language.toUpperCase()):Locale.getDefault();
    this.timeZone = timeZone != null && !timeZone.equals("") ? TimeZone.getTimeZone(timeZone):TimeZone.getDefault();
    // A custom pattern gets its own non-lenient SimpleDateFormat, so an out-of-range value such as
    // month 13 fails instead of rolling over. Without a pattern, the text dd-MM-yyyy is reported
    // and the shared Utils.dateFormat object is used.
    if(dateFormat != null && !dateFormat.equals(""))
    {
        this.stringDateFormat = dateFormat;
        this.dateFormat = new SimpleDateFormat(dateFormat);
        this.dateFormat.setLenient(false);
    }
    else
    {
        this.stringDateFormat = "dd-MM-yyyy";
        this.dateFormat = Utils.dateFormat;
    }
    // Only null triggers these defaults; an empty separator string is kept as given.
    this.currencyDecimal = (currencyDecimal!=null ? currencyDecimal : ",");
    this.currencyThousand  = (currencyThousand!=null ? currencyThousand  : " ");
    this.currencyScale = currencyScale;

    // Only null falls back to the built-in default; an empty SID is kept.
    this.SID   = (SID!=null ? SID : "8023123");

    this.messageDigestAlghoritm = algorithm;

    // Timeouts arrive in minutes, so 30 gives 60000 * 30 = 1,800,000 ms. Zero or a negative value
    // disables the limit and stores zero in both forms.
    if(sessionTimeOut > 0)
    {
      this.sessionTimeoutInMillis = 60000 * sessionTimeOut;
      this.sessionTimeOut = new Long(sessionTimeOut);
    }
    else
    {
      this.sessionTimeoutInMillis = 0;
      this.sessionTimeOut = Constants.LONG_ZERO;
    }
	
    if(sessionMaxDuration > 0)
	{
	  this.sessionMaxDurationInMillis = 60000 * sessionMaxDuration;
	  this.sessionMaxDuration = new Long(sessionMaxDuration);
	}
    else
    {
	  this.sessionMaxDurationInMillis = 0;
	  this.sessionMaxDuration = Constants.LONG_ZERO;
    }
	
    this.sessionUrl  = sessionUrl;
    this.sessionCheckIP = sessionCheckIP;
    this.sessionCookies  = sessionCookies;
    this.sessionCookiesLongTerm  = sessionCookiesLongTerm;
    
    // Without a shared name, the context path loses its leading slash, its remaining slashes
    // become underscores and the instance name is appended. Context /app/x and instance shop give
    // app_xshop, and then app_xshop_Session_ID and app_xshop_Session_Key. A non-null cookiesShared
    // is used verbatim instead.
    cookieName = cookiesShared!=null ? cookiesShared : PalioServer.getContextPath().substring(1).replace("/", "_")+name;
    cookieSessionID = cookieName + "_Session_ID";
    cookieSessionKey = cookieName + "_Session_Key";
    
    this.sessionWriteParams = sessionWriteParams;
    this.sessionActivityLog = sessionActivityLog;
    this.logBadPasswords = logBadPasswords;
    this.sessionStoreRegion = sessionStoreRegion;
    this.sessionStaticIP = sessionStaticIP;
    this.requestHeaders = requestHeaders;
    // Must run after requestHeaders is assigned, since it reads that field.
    setHeadersQuery();
    // Non-positive limits mean unlimited: 0 becomes Integer.MAX_VALUE.
    if (maxClients <= 0) maxClients = Integer.MAX_VALUE;
    this.maxClients = maxClients;
    if (maxSessions <= 0) maxSessions = Integer.MAX_VALUE;
    this.maxSessions = maxSessions;
    this.allowWebsites = allowWebsites;
    elementByCodeCache = new ElementByCodeCache(this);
    QueueSessions = new SerialExecutor(name + " - Queue - Session", this);
    state.set(InstanceLifeCycleState.CONFIGURED);
  }
  
  
  public ScriptGenerationConfiguration getScriptGenerationConfiguration() {
    return scriptGenerationConfiguration;
  }
  
  
  /**
   * Requires CONFIGURED state, checked only when assertions are enabled. Gives every connector
   * this instance and initializes it, then requires a "palio" connector; if "data" is absent, a
   * link connector is created and added to the caller's own map. Finally it loads the
   * configuration properties, lets the connector update the database, reads DEFAULT_PAGE and fires
   * a DATABASE event.
   */
  void switchToDatabase(Map<String,Connector> connectors, String compatibleVersion) throws PalioException {
    assert state.get() == InstanceLifeCycleState.CONFIGURED;
    this.connectors = connectors;
    for (Connector conn : connectors.values()) { conn.setInstance(this); conn.init(); }
    palioConnector = connectors.get("palio");
    if(palioConnector == null) throw new PalioException("Instance " + name + " hasn't defined palio connector");
    dataConnector = connectors.get("data");
    if(dataConnector == null)
    {
      dataConnector = new LinkConnector("link://palio",null);
      dataConnector.init("data",0,false,false,false);
      dataConnector.setInstance(this);
      dataConnector.init();
      connectors.put("data",dataConnector);
    }
    // Has to follow the connector setup, because getPalioConnector reads palioConnector;
    // getLongProperty below needs configProperties.
    configProperties = getPalioConnector().loadConfig();
    getPalioConnector().updateDatabase(configProperties);
    // A DEFAULT_PAGE entry in the database configuration overrides the constructor value; a
    // non-numeric value throws NumberFormatException.
    defaultPage = getLongProperty("DEFAULT_PAGE", defaultPage); 
    // An empty compatible version falls back to 70400; otherwise VersionUtils turns the version
    // string into an int.
    compatible = JavaUtils.isEmpty(compatibleVersion) ? 70400 : VersionUtils.decodePalioVersion(compatibleVersion);

    state.set(InstanceLifeCycleState.DATABASE);
    Logger.info(this, "Instance in database state");
    invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.DATABASE));
  } 
  
  /**
   * Requires DATABASE state. Creates the Groovy engine and the module manager, stores the web
   * service data and fires READY; getModule and getGroovyEngine return meaningful results only
   * from here on.
   */
  void switchToReady(Map<String,Properties> modules, List<WebServiceData> webServicesData) throws PalioException {
    assert state.get() == InstanceLifeCycleState.DATABASE;
    groovyEngine = new GroovyEngine(this);
    this.modules = new ModuleManager(this, modules);
    this.webServicesData = webServicesData;
    state.set(InstanceLifeCycleState.READY);
    Logger.info(this, "Instance ready");
    invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.READY));
  }
  
  /**
   * Requires READY. Builds each configured listener, registers checkSessions and checkUsers with
   * the server to run every 60000 ms (once a minute), and fires RUNNING. A failing listener throws
   * before the timers are registered, and the state stays READY.
   */
  @SuppressWarnings("unused")
  void switchToRunning(Map<String,Properties> listeners) throws PalioException {
    assert (state.get() == InstanceLifeCycleState.READY);
    if(listeners != null)
    {
        for (Map.Entry<String,Properties> entry : listeners.entrySet())
        {
            String name = entry.getKey();
            this.setListener(name, entry.getValue());
        }
    } 
    PalioServer.registerMethod(this, "checkSessions", this, 60000);
    PalioServer.registerMethod(this, "checkUsers",this,60000);
    state.set(InstanceLifeCycleState.RUNNING);
    Logger.info(this, "Instance is running");
    invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.RUNNING));
  }
  
  /**
   * Same as isStateMinimumAt(RUNNING).
   */
  @Deprecated
  public boolean isRegistered() {
	  return isStateMinimumAt(InstanceLifeCycleState.RUNNING);
  }
  
  public InstanceLifeCycleState getState() {
      return state.get();
  }
  
  public boolean isStateMinimumAt(InstanceLifeCycleState minimum) {
      return state.get().isEqualOrHigherThan(minimum);
  }
  
  public InstanceType getInstanceType() {
      return this.instanceType;
  }
  
  /**
   * Reads a numeric setting from the loaded configuration, so it can be called only after
   * switchToDatabase has set configProperties; an absent key gives defaultValue.
   */
  private Long getLongProperty(String name, Long defaultValue) {
    final String value = configProperties.getProperty(name);
    if (value != null) return new Long(value);
    else return defaultValue;
  }
  
  /**
   * Puts a comma before each header value: values A and B give ",A,B". The order follows the map's
   * iteration order.
   */
  private void setHeadersQuery()
  {
    if(requestHeaders != null)
    {
      Iterator iterator = requestHeaders.values().iterator();
      StringBuilder query = new StringBuilder(512);
      while(iterator.hasNext())
      {
        query.append(',');
        query.append(iterator.next());
      }
      headersQuery = query.toString();
    }
  }

  public ElementByCodeCache getElementByCodeCache() {
    return elementByCodeCache;
  }

  public final String getName()
  {
    return name;
  }

  public final String getSID()
  {
    return SID;
  }

  /**
   * Creates a new digest on each call, so callers do not share one object between threads. A null
   * or empty setting selects MD5, and an unknown algorithm name yields null rather than an
   * exception.
   */
  public final MessageDigest getMessageDigest()
  {
    try
    {
      return MessageDigest.getInstance(messageDigestAlghoritm != null && !messageDigestAlghoritm.equals("") ? messageDigestAlghoritm:"MD5");
    }
    catch(NoSuchAlgorithmException ex)
    {
      return null;
    }
  }

  public final Locale getLocale()
  {
    return locale;
  }

  public final TimeZone getTimeZone()
  {
    return timeZone;
  }

  public final String getStringDateFormat() { return stringDateFormat; }
  public final DateFormat getDateFormat() { return dateFormat; }
  public final String getCurrencyThousand() { return currencyThousand; }
  public final String getCurrencyDecimal() { return currencyDecimal; }
  public final int getCurrencyScale() { return currencyScale; }

  public final boolean isSessionCookies()
  {
    return sessionCookies;
  }

  public final boolean isSessionCookiesLongTerm()
  {
    return sessionCookiesLongTerm;
  }

  public final boolean isSessionUrl()
  {
    return sessionUrl;
  }

  public final String getCookieName()
  {
    return cookieName;
  }
  
  public String getCookieSession(final Object sessionID)
  {
    return cookieName+sessionID;
  }
  
  /**
   * Writes nothing unless session cookies are on. With sessionUrl, one cookie per session, named
   * cookieName plus the session ID, carries the key; otherwise one fixed ID cookie and one fixed
   * key cookie are written. Long-term cookies get the maximum age; the others get no max age and
   * last for the browser session.
   */
  public void addCookieSession(final HttpServletResponse response, final PSession session)
  {
    if(sessionCookies)
    {
      if(sessionUrl)
      {
        Cookie cookie = new Cookie(getCookieSession(session.getID()),session.getKey());
        cookie.setPath(PalioServer.getContextPath());
        if(sessionCookiesLongTerm) cookie.setMaxAge(Integer.MAX_VALUE);
        response.addCookie(cookie);
      }
      else
      {
        Cookie cookie = new Cookie(getCookieSessionID(),session.getID().toString());
        cookie.setPath(PalioServer.getContextPath());
        if(sessionCookiesLongTerm) cookie.setMaxAge(Integer.MAX_VALUE);
        response.addCookie(cookie);
        cookie = new Cookie(getCookieSessionKey(),session.getKey());
        cookie.setPath(PalioServer.getContextPath());
        if(sessionCookiesLongTerm) cookie.setMaxAge(Integer.MAX_VALUE);
        response.addCookie(cookie);
      }
    }
  }

  /**
   * Expires every cookie with the given name by sending it back with max age 0. The path is reset
   * to the context path because a browser only replaces a cookie whose name and path both match. A
   * null name matches nothing.
   */
  private void removeCookie(final HttpServletResponse response, final Cookie[] cookies, final String name)
  {
    for(Cookie cookie : cookies)
    {
      if(name!=null && name.equals(cookie.getName()))
      {
        cookie.setMaxAge(0);
        cookie.setPath(PalioServer.getContextPath());
        response.addCookie(cookie);
      }
    }
  }
    
  /**
   * Removes the per-session cookie and both fixed ID and key cookies, whichever are present; a
   * null cookie array, which a request without cookies returns, does nothing.
   */
  public void removeCookieSession(final HttpServletResponse response, final Cookie[] cookies, final String cookieSessionName)
  {
    if(cookies != null)
    {
        removeCookie(response, cookies, cookieSessionName);
        removeCookie(response, cookies, cookieSessionID);
        removeCookie(response, cookies, cookieSessionKey);
    }
  }
  
  /**
   * Builds the per-session cookie name from the ID, so it matches the name addCookieSession used;
   * sessionID must not be null.
   */
  public void removeCookieSession(final HttpServletResponse response, final HttpServletRequest request, final Long sessionID)
  {
    if(request != null) removeCookieSession(response, request.getCookies(), getCookieSession(sessionID.toString()));
  }
  
  /**
   * Instance cookies are prefixed with cookieName and an underscore, so app_xshop and lang give
   * app_xshop_lang; they use the context path and no max age.
   */
  public void addInstanceCookie(final HttpServletResponse response, final String cookieName, final String cookieValue)
  {
    final Cookie cookie = new Cookie(getInstanceCookieName(cookieName),cookieValue);
    cookie.setPath(PalioServer.getContextPath());
    response.addCookie(cookie);
  }
  
  public String getInstanceCookie(final HttpServletRequest request, final String cookieName)
  {
    if(request.getCookies() == null) return null;
    final String fullCookieName = getInstanceCookieName(cookieName);
    for(Cookie cookie : request.getCookies())
    {
      if(cookie.getName().equals(fullCookieName)) return cookie.getValue();
    }
    return null;
  }
  
  /**
   * Returns the value of the first matching cookie and tells the browser to drop it; returns null
   * when the request has no cookies or none matches.
   */
  public String removeInstanceCookie(final HttpServletRequest request, final HttpServletResponse response, final String cookieName)
  {
    String cookieValue = null;
    if(request.getCookies() == null) return null;
    final String fullCookieName = getInstanceCookieName(cookieName);
    for(Cookie cookie : request.getCookies())
    {
      if(cookie.getName().equals(fullCookieName))
      {
        cookieValue = cookie.getValue();
        cookie.setMaxAge(0);
        cookie.setPath(PalioServer.getContextPath());
        response.addCookie(cookie);
        break;
      }
    }
    return cookieValue;
  }
  
  private String getInstanceCookieName(final String cookieName)
  {
    return getCookieName()+"_"+cookieName;
  }

  public String getCookieSessionID()
  {
    return cookieSessionID;
  }

  public String getCookieSessionKey()
  {
    return cookieSessionKey;
  }
 
  public boolean logBadPasswords()
  {
    return logBadPasswords;
  }
  
  public final boolean isSessionActivityLog()
  {
    return sessionActivityLog;
  }

  public final boolean isSessionWriteParams()
  {
    return sessionWriteParams;
  }

  public final boolean isSessionStaticIP()
  {
    return sessionStaticIP;
  }

  public final Map<String,String> getRequestHeaders()
  {
    return requestHeaders;
  }

  public final String getHTTPHeadersQuery()
  {
    return headersQuery;
  }
  
  public int getMaxClients()
  {
    return maxClients;
  }
  
  public int getCurrentClients()
  {
    return currentClients.get();
  }  
  
  public int getMaxSessions()
  {
    return maxSessions;
  }
  
  /**
   * Counts every cached session, including dead ones that checkSessions has not yet swept.
   */
  public int getCurrentSessions()
  {
    return PSessions.size();
  }

  public List<WebServiceData> getWebServicesData()
  {
    return webServicesData;
  }
  
  /**
   * Increments first and compares afterwards, so with maxClients 2 the third concurrent caller
   * sees 3 and is refused. The counter stays incremented when the exception is thrown, so every
   * reserveCapacity call, successful or not, needs a matching releaseCapacity.
   */
  public void reserveCapacity() throws PalioException
  {
    if(currentClients.incrementAndGet() > maxClients) throw new PalioException("MaxClients reached. Please, try later");
  }
  
  public void releaseCapacity()
  {
    currentClients.decrementAndGet();
  }  
  
  /**
   * An allow-list, when configured, decides alone. Only without one does the static restricted set
   * apply, and every other website is enabled.
   */
  public boolean isEnabled(String website)
  {
    if(allowWebsites != null) return allowWebsites.contains(website);
    else if(RestrictedWebsites.contains(website)) return false;
    else return true;
  }
  
  /**
   * True only when an allow-list exists and names the website; the static restricted set plays no
   * part.
   */
  public boolean hasWebsiteDefined(String website)
  {
    if(allowWebsites != null) return allowWebsites.contains(website);
    else return false;
  }
  
  public final boolean cacheMedia() {
    return cacheMedia;
  }

  public final boolean cacheCode() {
    return cacheCode;
  }

  public final boolean cacheRole() {
    return cacheRole;
  }

  public final boolean cacheUser() {
    return cacheUser;
  }

  public final int runSecure()
  {
    return runSecure;
  }

  public final String runHost()
  {
    return runHost;
  }

  public final int mediaSecure()
  {
    return mediaSecure;
  }

  public final String mediaHost()
  {
    return mediaHost;
  }

  public boolean isRedirectHTML()
  {
    return redirectHTML;
  }

  public boolean includeUrlContext()
  {
    return includeUrlContext;
  }

  public LinkedList<String> getStickyParams()
  {
    return stickyParams;
  }

  public HashMap<String,String> getStickyParamDefaultValues()
  {
    return stickyParamDefaultValues;
  }

  /**
   * modules is set by switchToReady, so module lookups need READY state or later; a missing module
   * throws with the module name.
   */
  public final Module getModule(String name) throws PalioException {
    Module module = modules.getModule(name);
    if(module == null) throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
    return module;
  }

  /**
   * Also throws when the module exists but is not of the requested class, which makes the
   * unchecked cast below valid.
   */
  public final <C extends Module> C getModule(String name, Class<C> clazz) throws PalioException {
    Module module = modules.getModule(name);
    if(module == null) throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
    if(!clazz.isInstance(module)) throw new PalioException(Messages.getLabel("Error.UnexpectedModuleType"), name);
    return (C)module;
  }



  /**
   * Returns a sorted copy, so callers cannot change the registered listeners through it.
   */
  public final Set<String> getListenerNames()
  {
    return new TreeSet<String>(listeners.keySet());
  }

  public final PalioListener getListener(String name)
  {
    return listeners.get(name);
  }


  /**
   * Loads the class named by the "class" property, requires it to implement PalioListener, and
   * calls its (String, Instance, Properties) constructor with the name, this instance and the
   * params. An existing listener with the same name is replaced. Errors are logged both to this
   * instance's log and with a null instance, then rethrown as PalioException.
   */
  @SuppressWarnings("unchecked")
  public final void setListener(String name, Properties params) throws PalioException
  {
    try
    {
      Class<?> listenerClass = Class.forName(params.getProperty("class"));
      if(!PalioListener.class.isAssignableFrom(listenerClass))
      {
        Logger.error(this, Messages.getLabel("Error.WrongListener")+name);
        Logger.error(null, Messages.getLabel("Error.WrongListener")+name);
        throw new PalioException(Messages.getLabel("Error.WrongListener")+name);
      }
      
      ((Map)listeners).put(name, listenerClass.getConstructor(new Class[]{String.class,Instance.class,Properties.class}).newInstance(new Object[]{name,this,params}));
    }
    catch(ClassNotFoundException e)
    {
      Logger.error(this, Messages.getLabel("Error.NotFoundListener")+name, e);
      Logger.error(null, Messages.getLabel("Error.NotFoundListener")+name, e);
      throw new PalioException(Messages.getLabel("Error.NotFoundListener")+name);
    }
    catch(Throwable e)
    {
      Logger.error(this, Messages.getLabel("Error.Listener")+name, e);
      Logger.error(null, Messages.getLabel("Error.Listener")+name, e);
      throw new PalioException(Messages.getLabel("Error.Listener")+name+": ", e);
    }
  }


  public ModuleManager getModuleManager() {
    return modules;
  }

  public final TreeMap<String, PalioListener> getListeners()
  {
    return new TreeMap<String, PalioListener>(listeners);
  }
 
  /**
   * Unwraps a link connector to the connector it points to, so callers get the underlying palio
   * connector; the cast throws when that connector is not PalioConnectable.
   */
  public final PalioConnectable getPalioConnector()
  {
    return palioConnector instanceof LinkConnectable ?
      (PalioConnectable)((LinkConnectable)palioConnector).getConnector() : (PalioConnectable)palioConnector;
  }


  /**
   * Same unwrapping as getPalioConnector, with the result cast to SQLConnectable.
   */
  public final SQLConnectable getDataConnector()
  {
    return dataConnector instanceof LinkConnectable ?
      (SQLConnectable)((LinkConnectable)dataConnector).getConnector() : (SQLConnectable)dataConnector;
  }


  /**
   * Checks the raw map, so a link connector counts as existing without its target being resolved.
   */
  public final boolean isConnectorExist( String name )
  {
    if (name == null || name.isEmpty())
    {
        return false;
    }
    
    final Connector connector = connectors.get(name);
    
    if (connector != null)
    {
        return true;
    }

    return false;
  }

  
  /**
   * Throws an unchecked exception rather than returning null for a null or unknown name; link
   * connectors are resolved to their target.
   */
  public final Connector getConnector( String name )
  {
    Connector conn;

    if(name != null && (conn=connectors.get(name)) != null)
      return conn instanceof LinkConnectable ? ((LinkConnectable)conn).getConnector() : conn;
    else throw new RuntimeException(PResources.get("Palio.Error.NoSuchConnector",name));
  }


  /**
   * Both operate on the map passed to switchToDatabase; connectors is null before that call.
   */
  public final void removeConnector( String name )
  {
    connectors.remove(name);
  }


  public final void addConnector( String name, Connector c)
  {
    connectors.put(name,c);
  }

  
  /**
   * A sorted copy of the map; link connectors are returned unresolved.
   */
  public final Map<String,Connector> getConnectors()
  {
    return new TreeMap<String,Connector>(connectors);
  }


  public PBuffer getPBuffer()
  {
    return pBuffer;
  }


  /**
   * Element type codes shared by getElement, addToCache, clear and getCacheSize; each selects one
   * cache and one connector lookup.
   */
  public final static int PAGE        = 1;
  public final static int OBJECT      = 2;
  public final static int MEDIA       = 3;
  public final static int MIME_TYPE   = 4;
  public final static int ROLE        = 5;
  public final static int ROLE_NAME   = 6;
  public final static int PRIV        = 7;
  public final static int PRIV_NAME   = 8;
  public final static int REGION      = 9;
  public final static int REGION_NAME = 10;
  public final static int USER        = 11;
  public final static int USER_NAME   = 12;
  public final static int SESSION     = 13;
  public final static int TREE_TYPE   = 14;

  /**
   * Loads one element straight from the palio connector. ID is a Long for most types and a String
   * for the *_NAME types. When the role or user cache is on, a lookup by ID also fills the name
   * cache and a lookup by name also fills the ID cache, so the next lookup the other way hits the
   * cache; the caller fills the cache it asked about.
   */
  private Object getElement(int elemType, Object ID) throws PalioException
  {
    switch(elemType)
    {
      case PAGE :       return getPalioConnector().getPage((Long)ID);
      case TREE_TYPE :  return getPalioConnector().getTreeType((Long)ID);
      case OBJECT :     return getPalioConnector().getObject((Long)ID);
      case MEDIA :      return getPalioConnector().getMedia((Long)ID);
      case MIME_TYPE :  return getPalioConnector().getMimeType((Long)ID);
      case ROLE :
        PRole role = getPalioConnector().getRole((Long)ID);
        if(cacheRole) synchronized(PRoleNames) { PRoleNames.put(role.getIndexedValue(),role); }
        return role;
      case ROLE_NAME :
        role = getPalioConnector().getRole((String)ID);
        if(cacheRole) synchronized(PRoles) { PRoles.put(role.getID(),role); }
        return role;
      case PRIV :
        PPriv priv = getPalioConnector().getPriv((Long)ID);
        if(cacheRole) synchronized(PPrivNames) { PPrivNames.put(priv.getIndexedValue(),priv); }
        return priv;
      case PRIV_NAME :
        priv = getPalioConnector().getPriv((String)ID);
        if(cacheRole) synchronized(PPrivs) { PPrivs.put(priv.getID(),priv); }
        return priv;
      case REGION :
        PRegion region = getPalioConnector().getRegion((Long)ID);
        if(cacheRole) synchronized(PRegionNames) { PRegionNames.put(region.getIndexedValue(),region); }
        return region;
      case REGION_NAME :
        region = getPalioConnector().getRegion((String)ID);
        if(cacheRole) synchronized(PRegions) { PRegions.put(region.getID(),region); }
        return region;
      case USER :
        PUser user = getPalioConnector().getUser((Long)ID);
        if(cacheUser) synchronized(PUserNames) { PUserNames.put(user.getIndexedValue(),user); }
        return user;
      case USER_NAME :
        user = getPalioConnector().getUser((String)ID);
        if(cacheUser) synchronized(PUsers) { PUsers.put(user.getID(),user); }
        return user;
      case SESSION :
        return getPalioConnector().getSession((Long)ID);
      default :
        throw new PalioException("No such method to execute "+elemType);
    }
  }
  
  
  /**
   * Returns a cached element, or loads and caches it; with a null cache it always loads.
   * Concurrent caches are read without a lock. On a miss the thread waits while another thread
   * loads the same key, checks again, then marks the key in askingList and loads outside any lock.
   * The finally block unmarks the key and wakes waiters even when loading fails; a waiter that
   * then finds nothing loads the key itself.
   */
  @SuppressWarnings("unchecked")
  private Object getElement(Map cache, HashSet askingList, int elemType, Object ID) throws PalioException {
      if (cache == null) {
          return getElement(elemType, ID);
      }
      /* Concurrent cache */
      if (cache instanceof ConcurrentHashMap) {
          Object element = cache.get(ID);
          if (element != null)
              return element;
          // A loop rather than an if, because notifyAll wakes waiters for every key in the set; a
          // thread resumes only once its own key is gone.
          synchronized (askingList) {
              while (askingList.contains(ID))
                  try {
                      askingList.wait();
                  } catch (InterruptedException iEx) {
                  }
              element = cache.get(ID);
              if (element != null)
                  return element;
              askingList.add(ID);
          }
          try {
              element = getElement(elemType, ID);
              cache.put(ID, element);
          } finally {
              synchronized (askingList) {
                  askingList.remove(ID);
                  askingList.notifyAll();
              }
          }
          return element;
      }
      /* Blocking cache */
      assert cache instanceof HashMap;
      // Blocking caches are plain HashMaps, so every access locks the map. The asking set is
      // locked inside the map lock, the same order putSessionFromPreload uses for sessions, so the
      // two cannot deadlock each other.
      boolean asking = false;
      Object element;
      synchronized (cache) {   // Blokujemy mape
          element = cache.get(ID);
          if (element == null) {
              synchronized (askingList) {
                  asking = askingList.contains(ID);
                  if (!asking) {
                      askingList.add(ID);
                  }
              }
          }
      }
      // Another thread is loading this key: wait until the key leaves the set, then read the cache
      // again. If that load failed, the element is still null and this thread loads it below.
      if (asking) {
          synchronized (askingList) {
              while(asking) {
                  try {
                      askingList.wait();
                  } catch (InterruptedException iEx) {
                  }
                  asking = askingList.contains(ID);
              }
          }
          // Po tym jak wyrejestruje sie zapytanie do danego obiektu, sprawdzamy cache ponownie
          synchronized (cache) {
              element = cache.get(ID);
          }
      }

      // Loading happens outside the map lock, so a slow connector call does not block lookups of
      // other keys in the same cache.
      if (element == null) {
          try {
              element = getElement(elemType, ID);
              synchronized (cache) {
                  cache.put(ID, element);
              }
          } finally {
              synchronized (askingList) {
                  askingList.remove(ID);
                  askingList.notifyAll();
              }
          }
      }

      return element;
  }

  /**
   * Never loads: returns only what is already cached, and null when caching is off or the key is
   * missing. A String stored under the key is also reported as absent.
   */
  private Object getCachedElement(Map cache, Object ID)
  {
    if(cache == null) return null;
    Object element;
    if(cache instanceof ConcurrentHashMap)
    {
      element = cache.get(ID);
    }
    else
    {
      synchronized(cache) { element = cache.get(ID); }
    }
    if(element instanceof String) return null;
    else return element;
  }
  
  /**
   * Both need configProperties, which switchToDatabase loads; setConfig changes only the in-memory
   * copy, unlike setDefaultPageID.
   */
  public final String getConfig(String property)
  {
    return configProperties.getProperty(property);
  }


  public final void setConfig(String property, String value)
  {
    configProperties.setProperty(property, value);
  }


  public final Long getDefaultPageID()
  {
    return defaultPage;
  }


  /**
   * Goes through getPage, so the page comes from the cache when cacheCode is on.
   */
  public final String getDefaultPageCode() throws PalioException
  {
    return getPage(defaultPage).getCode();
  }


  /**
   * Updates the field, the in-memory configuration and the stored DEFAULT_PAGE through the palio
   * connector; defaultPage must not be null.
   */
  public final void setDefaultPageID(Long defaultPage) throws PalioException
  {
    this.defaultPage = defaultPage;
    configProperties.setProperty("DEFAULT_PAGE",defaultPage.toString());
    getPalioConnector().setConfig("DEFAULT_PAGE",defaultPage.toString());
  }

  
  public final boolean isPageStatistic()
  {
    return pageStatistic;
  }


  /**
   * A null ID means the default page, so getPage(null) and getDefaultPageCode resolve the same
   * page.
   */
  public final PPage getPage(Long ID) throws PalioException
  {
      if(ID==null) ID = defaultPage;
      return (PPage)getElement(cacheCode ? PPages : null, askingPages, PAGE, ID);
  }


  public final PPage getCachedPage(Long ID)
  {
    if(ID==null) ID = defaultPage;
    return (PPage)getCachedElement(cacheCode ? PPages : null, ID);
  }


  /**
   * Tree types, objects, mime types and privileges follow the cacheCode flag, media follows
   * cacheMedia, roles and regions follow cacheRole, and users and sessions follow cacheUser.
   */
  public final PTreeType getTreeType(Long ID) throws PalioException
  {
    return (PTreeType)getElement(cacheCode ? PTreeTypes : null, askingTreeTypes, TREE_TYPE, ID);
  }


  public final PObject getObject(Long ID) throws PalioException
  {
    return (PObject)getElement(cacheCode ? PObjects : null, askingObjects, OBJECT, ID);
  }

  public final PMedia getMedia(Long ID) throws PalioException
  {
    return (PMedia)getElement(cacheMedia ? PMedia : null,askingMedia, MEDIA, ID);
  }



  
  public final PMimeType getMimeType(Long ID) throws PalioException
  {
    return (PMimeType)getElement(cacheCode ? PMimeTypes : null, askingMimeTypes, MIME_TYPE, ID);
  }




  public final PRole getRole(Long ID) throws PalioException
  {
    return (PRole)getElement(cacheRole ? PRoles : null, askingRoles, ROLE, ID);
  }


  public final PRole getCachedRole(Long ID)
  {
    return (PRole)getCachedElement(cacheRole ? PRoles : null, ID);
  }


  public final PRole getRole(String name) throws PalioException
  {
    return (PRole)getElement(cacheRole ? PRoleNames : null, askingRoleNames, ROLE_NAME, name);
  }


  public final PPriv getPriv(Long ID) throws PalioException
  {
    return (PPriv)getElement(cacheCode ? PPrivs : null, askingPrivs, PRIV, ID);
  }

  public final PPriv getPriv(String name) throws PalioException
  {
    return (PPriv)getElement(cacheCode ? PPrivNames : null, askingPrivNames, PRIV_NAME, name);
  }

  public final PRegion getRegion(Long ID) throws PalioException
  {
    return (PRegion)getElement(cacheRole ? PRegions : null, askingRegions, REGION, ID);
  }

  public final PRegion getRegion(String name) throws PalioException
  {
      return (PRegion) getElement(cacheRole ? PRegionNames : null, askingRegionNames, REGION_NAME, name);
  }

  public final PUser getUser(Long userID) throws PalioException
  {
      return (PUser) getElement(cacheUser ? PUsers : null, askingUsers, USER, userID);
  }

  public final PUser getCachedUser(Long userID)
  {
      return (PUser) getCachedElement(cacheUser ? PUsers : null, userID);
  }

  public final PUser getUser(String name) throws PalioException
  {
      return (PUser) getElement(cacheUser ? PUserNames : null, askingUserNames, USER_NAME, name);
  }

  /**
   * Sessions are cached only with cacheUser, which is always false for a shared instance, so there
   * every call loads from the connector.
   */
  public final PSession getSession(Long ID) throws PalioException
  {
    return (PSession)getElement(cacheUser ? PSessions : null, askingSessions, SESSION, ID);
  }

  
  /**
   * Returns the session only if it exists, is alive and its key equals sessionKey. A load failure
   * is logged at debug level and also gives null, so callers see one not-found result for all of
   * these cases.
   */
  public final PSession getSession(Long ID, String sessionKey)
  {
    try
    {
      PSession session = (PSession)getElement(cacheUser ? PSessions : null, askingSessions,SESSION, ID);
      return (session == null || !session.isAlive() || !session.getKey().equals(sessionKey)) ? null:session;
    }
    catch(PalioException pe)
    {
      Logger.debug(this,new StringBuffer(128).append("getSession id: ").append(ID).append(" - key: ").append(sessionKey).toString(),pe);
      return null;
    }
  }


  /**
   * With sessionCheckIP on, the session is also rejected when the given IP differs from the client
   * IP recorded for the session.
   */
  public final PSession getSession(Long ID, String sessionKey, String IP)
  {
    PSession session = getSession(ID,sessionKey);
    if (session != null && sessionCheckIP)
    {
      return session.getClientIP().equals(IP) ? session:null;
    }
    else return session;
  }

  public final PSession getCachedSession(Long ID)
  {
      return (PSession) getCachedElement(cacheUser ? PSessions : null, ID);
  }

  /**
   * Builds a session from a preloaded database row: index 0 is the ID, and indexes 1 to 7 go to
   * the PSession constructor in that order. IDs that are already cached or being loaded are
   * skipped. While the session is built, its ID is marked in askingSessions so getSession callers
   * wait instead of loading it again. The session is stored even when cacheUser is off.
   */
  public final void putSessionFromPreload (Object[] row, Map<String, String> headers, HashMap<String, Object> params) throws PalioException
  {
      Long ID = (Long)row[0];
      // Locks PSessions before askingSessions, the same order getElement uses, so the two paths
      // cannot deadlock.
      synchronized(PSessions)
      {
      	if(PSessions.containsKey(ID)) return;
        synchronized(askingSessions)
        {
      	  if(askingSessions.contains(ID)) return;
          else askingSessions.add(ID);
        }
      }
      PSession session = null;
      try
      {
        session = new PSession(this,(Long)row[0],(Long)row[1],(Date)row[2],(Date)row[3],(Date)row[4],(String)row[5],(String)row[6],(Long)row[7],headers,params);
      }
      finally
      {
        // Storing and unmarking happen under both locks together, so a waiter woken by notifyAll
        // finds the session already in the map; when the constructor throws, only the mark is
        // removed.
        synchronized(PSessions)
        {
          synchronized(askingSessions)
          {
              askingSessions.remove(ID);
              if(session != null) PSessions.put(ID,session);
              askingSessions.notifyAll();
          }
        }
      }
  }

  public final boolean isShared()
  {
    return shared;
  }
  
  /**
   * Puts an element into both the ID cache and the name cache of a named type; each put is skipped
   * when its flag is off. Privileges and regions follow cacheRole here.
   */
  public void addToCache(int elemType, Object elem, Long ID, String name) throws PalioException
  {
    switch(elemType)
    {
      case ROLE :
        if(cacheRole) synchronized(PRoles) { PRoles.put(ID,elem); }
        if(cacheRole) synchronized(PRoleNames) { PRoleNames.put(name,elem); }
        break;
      case PRIV :
        if(cacheRole) synchronized(PPrivs) { PPrivs.put(ID,elem); }
        if(cacheRole) synchronized(PPrivNames) { PPrivNames.put(name,elem); }
        break;
      case REGION :
        if(cacheRole) synchronized(PRegions) { PRegions.put(ID,elem); }
        if(cacheRole) synchronized(PRegionNames) { PRegionNames.put(name,elem); }
        break;
      case USER :
        if(cacheUser) synchronized(PUsers) { PUsers.put(ID,elem); }
        if(cacheUser) synchronized(PUserNames) { PUserNames.put(name,elem); }
        break;
      default :
        throw new PalioException("No such named cache type "+elemType);
    }
  }
  
  /**
   * Single-map types; media is stored here when cacheCode is on. The page cache is concurrent, so
   * it is written without a lock.
   */
  public void addToCache(int elemType, Object elem, Long ID) throws PalioException
  {
    switch(elemType)
    {
      case PAGE :
        if(cacheCode) PPages.put(ID,elem);
        break;
      case OBJECT :
        if(cacheCode) synchronized(PObjects) { PObjects.put(ID,elem); }
        break;
      case MEDIA :
        if(cacheCode) synchronized(PMedia) { PMedia.put(ID,elem); }
        break;
      case MIME_TYPE :
        if(cacheCode) synchronized(PMimeTypes) { PMimeTypes.put(ID,elem); }
        break;
      case SESSION :
        if(cacheUser) synchronized(PSessions) { PSessions.put(ID,(PSession)elem); }
        break;
      default :
        throw new PalioException("No such cache type "+elemType);
    }
  }

  /**
   * Only users can be cached by name alone; any other type throws.
   */
  public void addToCache(int elemType, Object elem, String name) throws PalioException
  {
    switch(elemType)
    {
      case USER :
        if(cacheUser) synchronized(PUserNames) { PUserNames.put(name,elem); }
        break;
      default :
        throw new PalioException("No such cache type "+elemType);
    }
    
  }

  /**
   * Copies the alive sessions under the lock, so callers can iterate the result without holding
   * it.
   */
  public final LinkedList<PSession> getActiveSessions()
  {
    LinkedList<PSession> sessions = new LinkedList<PSession>();
    synchronized(PSessions)
    {
        PSession session;
        for(Iterator i = PSessions.values().iterator();i.hasNext();)
        {
          session = (PSession)i.next();
          if(session != null && session.isAlive()) sessions.add(session);
        }
    }
    return sessions;
  }


  public long getSessionTimeoutInMillis()
  {
    return sessionTimeoutInMillis;
  }


  public Long getSessionTimeout()
  {
	return sessionTimeOut;
  }
  
  public Long getSessionMaxDuration()
  {
	return sessionMaxDuration;
  }
  
  public boolean isSessionStoreRegion()
  {
      return sessionStoreRegion;  
  }
	

  public long getSessionMaxDurationInMillis()
  {
	return sessionMaxDurationInMillis;
  }

  
  /**
   * Reports current entry counts, including for caches whose flag is off; an unknown type gives
   * -1.
   */
  public final int getCacheSize(int elemType)
  {
    switch(elemType)
    {
      case PAGE : return PPages.size();
      case OBJECT : return PObjects.size();
      case MEDIA : return PMedia.size();
      case MIME_TYPE : return PMimeTypes.size();
      case ROLE : return PRoles.size();
      case ROLE_NAME : return PRoleNames.size();
      case PRIV : return PPrivs.size();
      case PRIV_NAME : return PPrivNames.size();
      case REGION : return PRegions.size();
      case REGION_NAME : return PRegionNames.size();
      case USER : return PUsers.size();
      case USER_NAME : return PUserNames.size();
      case SESSION : return PSessions.size();
      case TREE_TYPE : return PTreeTypes.size();
    }
    return -1;
  }


  /**
   * Steps the state down in two stages. From READY or later it closes every named listener and
   * drops to DATABASE; from DATABASE or later it closes every connector and drops to CONFIGURED.
   * On an instance that is only CONFIGURED it does nothing.
   */
  public final void close()
  {
      if (state.get().isEqualOrHigherThan(InstanceLifeCycleState.READY))
      {
          // The update clause of the for loop closes each listener; the loop body is empty.
          for (Iterator i = listeners.values().iterator(); i.hasNext();((PalioListener) i.next()).close());
          state.set(InstanceLifeCycleState.DATABASE);
      }
      if (state.get().isEqualOrHigherThan(InstanceLifeCycleState.DATABASE))
      {
          /* do zamkniecia nie trzeba uwzgledniac sposobu referencji */
          for (Iterator i = connectors.values().iterator(); i.hasNext();((Connector) i.next()).close());
          state.set(InstanceLifeCycleState.CONFIGURED);
      }
  }

  
  /**
   * Drops the object, page, media, mime type, role, privilege, region and tree-type caches plus
   * the compiled Groovy classes, but keeps users and sessions. Other cluster nodes are asked to
   * clear as well, and listeners receive a REFRESH event.
   */
  public final void clear()
  {
    synchronized(PObjects) { PObjects.clear(); }
    // groovyEngine exists only from switchToReady on, so a clear before that skips it.
    if(groovyEngine != null)
    {
        try
        {
            groovyEngine.clearCache();
        }
        catch(PalioException e)
        {
            Logger.error(this,"Cannot drop cached groovy classes",e);
        }
    }
    PPages.clear();
    synchronized(PMedia) { PMedia.clear(); }
    synchronized(PMimeTypes) { PMimeTypes.clear(); }
    synchronized(PRoles) { PRoles.clear(); }
    synchronized(PRoleNames) { PRoleNames.clear(); }
    synchronized(PPrivs)     { PPrivs.clear(); }
    synchronized(PPrivNames) { PPrivNames.clear(); }
    synchronized(PRegions)     { PRegions.clear(); }
    synchronized(PRegionNames) { PRegionNames.clear(); }
    synchronized(PTreeTypes) { PTreeTypes.clear(); }
    if(cluster!=null)
        cluster.sendClearCache();
    invokeListeners(new InstanceEvent(this, InstanceEvent.Type.REFRESH));
  }
  
  /**
   * Ends the per-thread work: lets the current context report completion, asks each pooled
   * connector to release what it holds for this thread, then clears the ThreadLocal. When no
   * context is set, only the connector cleanup runs.
   */
  public void clearThreadResources()
  {
      Current current = getCurrent();
      if(current != null) current.fireExecutionFinished();
      for (Connector conn : connectors.values()) if (conn instanceof PooledConnector) ((PooledConnector) conn).clearThreadResources();
      setCurrent(null);
  }

  /**
   * Removes one entry from an ID cache and uses the removed element's indexed value to drop its
   * name entry too; the two locks are taken one after the other, never nested. A null ID clears
   * both maps. For example, removing role 5 whose indexed value is admin also removes admin from
   * the name map.
   */
  @SuppressWarnings("unchecked")
  private void clear(HashMap cacheID,Map cacheName,Long ID)
  {
    if(ID != null)
    {
      PIndexedElement elem;
      synchronized(cacheID) { elem = (PIndexedElement)cacheID.remove(ID); }
      if(elem != null)
        synchronized(cacheName) { cacheName.remove(elem.getIndexedValue()); }
    }
    else
    {
      synchronized(cacheID) { cacheID.clear(); }
      synchronized(cacheName) { cacheName.clear(); }
    }
  }
  

  /**
   * Batch form: collects the removed elements under the ID lock, then drops their names under the
   * name lock in one pass; IDs that were not cached are ignored.
   */
  @SuppressWarnings("unchecked")
  private void clear(HashMap cacheID,Map cacheName,Collection ID)
  {
    ArrayList elems = new ArrayList(ID.size());
    synchronized(cacheID)
    {
      for(Object id : ID)
      {
        PIndexedElement elem = (PIndexedElement)cacheID.remove(id);
        if(elem != null) elems.add(elem);
      }
    }
    if(!elems.isEmpty())
    {
      synchronized(cacheName)
      {
        for(Object elem : elems)
          cacheName.remove(((PIndexedElement)elem).getIndexedValue());
      }
    }
  }


  
  /**
   * Only the user name cache supports removal by name, and the cluster is told to drop the name
   * too; the user stays in the ID cache.
   */
  public final void clear(int elemType, String name)
  {
    switch(elemType)
    {
      case USER :
        synchronized(PUserNames) { PUserNames.remove(name); }
        if(cluster!=null)
            cluster.sendClearCache(elemType, name);
        break;
      default :
        throw new RuntimeException("No such element type to clear");
    }
  }

  
  /**
   * Removes one entry, or the whole cache for a null ID. Only PAGE and OBJECT reach the end of the
   * method, where the cluster is told and elementChanged fires; the other types return right after
   * the local removal.
   */
  public final void clear(int elemType, Long ID)
  {
    switch(elemType)
    {
      case PAGE :
        if(ID != null) PPages.remove(ID);
        else PPages.clear();
        break;
      case TREE_TYPE :
        synchronized(PTreeTypes)
        {
          if(ID != null) PTreeTypes.remove(ID);
          else PTreeTypes.clear();
        }
        return;
      case OBJECT :
        synchronized(PObjects)
        {
          if(ID != null) PObjects.remove(ID);
          else PObjects.clear();
        }
        try
        {
            // For one object only its compiled class is dropped; a null ID drops every compiled
            // class.
            if(ID != null) groovyEngine.clearCache(Collections.singleton((ID)));
            else groovyEngine.clearCache();
        }
        catch(PalioException e)
        {
            Logger.error(this,"Cannot drop cached groovy classes",e);
        }
        break;
      case MEDIA :
        synchronized(PMedia)
        {
          if(ID != null) PMedia.remove(ID);
          else PMedia.clear();
        }
        return;
      case MIME_TYPE :
        synchronized(PMimeTypes)
        {
          if(ID != null) PMimeTypes.remove(ID);
          else PMimeTypes.clear();
        }
        return;
      case ROLE :
        clear(PRoles,PRoleNames,ID);
        return;
      case PRIV :
        clear(PPrivs,PPrivNames,ID);
        return;
      case REGION :
        clear(PRegions,PRegionNames,ID);
        return;
      case USER :
        clear(PUsers,PUserNames,ID);
        return;
      case SESSION :
        synchronized(PSessions)
        {
          if(ID != null) PSessions.remove(ID);
        }
        return;
      default :
        throw new RuntimeException("No such element type to clear");
    }
    if(cluster!=null)
        cluster.sendClearCache(elemType, ID);
    elementChanged(elemType,ID);
  }

  
  /**
   * Batch form of clear. PAGE, OBJECT, TREE_TYPE and unknown types fall through to the cluster
   * message and to one change notification per ID; the other types return after the local removal.
   */
  @SuppressWarnings("unchecked")
  public final void clear(int elemType, Collection<Long> IDs)
  {
    switch(elemType)
    {
      case PAGE :
    	for (Long ID : IDs) PPages.remove(ID);
        break;
      case OBJECT :
        synchronized (PObjects) {
          for (Long ID : IDs) PObjects.remove(ID);
        }
        if(groovyEngine != null)
        {
          try
          {
              groovyEngine.clearCache(IDs);
          }
          catch(PalioException e)
          {
              Logger.error(this,"Cannot drop cached groovy classes",e);
          }
        }
        break;
      case MEDIA :
        synchronized (PMedia) {
            for (Long ID : IDs) PMedia.remove(ID);
        }
        return;
      case MIME_TYPE :
        synchronized (PMimeTypes) {
            for (Long ID : IDs) PMimeTypes.remove(ID);
        }
        return;
      case ROLE :
        clear(PRoles,PRoleNames,IDs);
        return;
      case PRIV :
        clear(PPrivs,PPrivNames,IDs);
        return;
      case REGION :
        clear(PRegions,PRegionNames,IDs);
        return;
      case USER :
        clear(PUsers,PUserNames,IDs);
        return;
      case SESSION :
        synchronized (PSessions) {
            for (Long ID : IDs) PSessions.remove(ID);
        }
        return;
      case TREE_TYPE:
        synchronized (PTreeTypes) {
          for (Long ID : IDs) PTreeTypes.remove(ID);
        }
        break;
      default :
        break;
    }
    if(cluster!=null)
        cluster.sendClearCache(elemType, IDs);
    for(Long ID : IDs) elementChanged(elemType,ID);
  }
  
  /**
   * Refuses a login once the session cache holds maxSessions entries, then looks the user up by
   * name. A failed lookup is rethrown with the message BadLogin, so every lookup failure reports
   * the same generic text.
   */
  private PUser prepareLogin(String userName) throws PalioException
  {
	  if(PSessions.size() >= maxSessions) throw new PalioException("InstanceMaxSessions");
	  try
	  {
		  return getUser(userName);
	  }
	  catch(PalioException e)
	  {
		  e.setMessage("BadLogin");
		  throw e;
	  }
  }
  public final PSession login(String userName, String password, String clientIP, Map<String,String> headers, PSession session) throws PalioException
  {
    return login(userName,password,clientIP,headers,session,null);
  }

  /**
   * The user object checks the password and creates the session; when it returns null, the session
   * passed in is returned unchanged.
   */
  public final PSession login(String userName, String password, String clientIP, Map<String,String> headers, PSession session, Long region) throws PalioException
  {
    PUser user = prepareLogin(userName);
    PSession newSession = user.login(password,clientIP,region,headers,session);
    return newSession != null ? newSession:session;
  }
  
  /**
   * Timer task that switchToRunning schedules every minute. Dead sessions are removed from the
   * cache at once, sessions that are alive but timed out are collected, and null entries are
   * removed and logged as fatal.
   */
  public void checkSessions() throws PalioException
  {
      PSession session;
      // Collecting the sessions first keeps the iteration over the map free of any change made by
      // logout.
      Collection<PSession> sessionsToKill = new LinkedList<PSession>();
      synchronized(PSessions)
      {
          for(Iterator<PSession> iter = PSessions.values().iterator(); iter.hasNext();)
          {
              session = iter.next();
              if(session != null)
              {
                  if(!session.isAlive()) iter.remove();
                  else if(session.isTimeOut()) sessionsToKill.add(session);
              }
              else
              {
                  iter.remove();
                  Logger.fatal("Found null session, Instance: "+name);
              }
          }
      }
      // logout happens outside the lock on the session cache
      for (PSession aSessionsToKill : sessionsToKill) aSessionsToKill.logout();
  }
  
  /**
   * Timer task: evicts each cached user with no sessions from both user maps and tells the
   * cluster. The name map lock is taken inside the ID map lock.
   */
  public void checkUsers()
  {
      PUser user;
      
      synchronized(PUsers)
      {
          for(Iterator iter = PUsers.values().iterator(); iter.hasNext();)
          {
              user = (PUser)iter.next();
              if(user != null)
              {
                  if(user.getSessionsCount() == 0)
                  {
                      iter.remove();
                      synchronized(PUserNames){PUserNames.remove(user.getName());}
                      if(cluster != null)
                      {
                          cluster.sendClearCache(USER, user.getID());
                      }
                  }
              }
              else
              {
                  iter.remove();
                  Logger.fatal("Found null user, Instance: "+name);
              }
          }
      }
  }

  /**
   * Starts a new thread for each call. Anything the task throws is logged with the title, and the
   * caller is not told.
   */
  public void asynchronicRun(final String title, final Runnable target)
  {
      final Instance instance = this;
      final Thread task = new Thread( new Runnable()
      {
        public void run()
        {
          try
          {
            target.run();
          }
          catch(Throwable e)
          {
            Logger.error(instance, "asynchronicRun - "+title, e);
          }
        }
      }, "evvoTix - "+name+" - asynchronicRun - "+title);
      task.start();
  }

  /**
   * Maps a privilege ID to the IDs of every role that grants it plus those roles' ancestors. It is
   * built lazily and guarded by synchronizing on the map.
   */
  private final Map<Long,List<Long>> privsToRolesHierarchy = new HashMap<Long, List<Long>>();
  
  /**
   * For each role, getRoleHierarchy gives the role and its ancestors, and every privilege of that
   * role gets this list; a privilege held by several roles gets the lists combined with
   * CollectionUtils.sum. Example: role 3 with parent 1 and role 5 with no parent both grant
   * privilege 7, so 7 maps to the combination of [3, 1] and [5].
   */
  public void rebuildPrivsToRolesHierarchy() throws PalioException
  {
      synchronized(privsToRolesHierarchy)
      {
          privsToRolesHierarchy.clear();
          for (Object o : getPalioConnector().getAllRoles()) {
              PRole prole = (PRole) o;
              List<Long> roleHierarchy = getRoleHierarchy(prole.getID());
          
              Iterator privIterator = prole.getPrivsIterator();
              while(privIterator.hasNext())
              {
                  Long currentPriv = (Long) privIterator.next();
              
                  
                  if (!privsToRolesHierarchy.keySet().contains(currentPriv))
                  {
                      privsToRolesHierarchy.put(currentPriv, roleHierarchy);
                  }
                  else
                  {
                      LinkedList sum = new LinkedList<Long>(CollectionUtils.sum(privsToRolesHierarchy.get(currentPriv), roleHierarchy));
                      privsToRolesHierarchy.put(currentPriv, sum);
                  }
              }
          }
        
      }
  }

  public void clearPrivsToRolesHierarchy() {
      synchronized (privsToRolesHierarchy) {
          privsToRolesHierarchy.clear();
      }
  }
  
  /**
   * Rebuilds on first use or after clearPrivsToRolesHierarchy, using an empty map as the signal;
   * the lock is held during the rebuild, which takes the same monitor again, and Java monitors are
   * reentrant. An unknown privilege gives an empty list.
   */
  public List<Long> getPrivRolesHierarchy(Long privID) throws PalioException
  {
      synchronized(privsToRolesHierarchy)
      {
        if(privsToRolesHierarchy.isEmpty()) rebuildPrivsToRolesHierarchy();
        final List<Long> roles = privsToRolesHierarchy.get(privID);
        return roles != null ? roles : Collections.<Long>emptyList();
      }
  }

  /**
   * Returns the live values view of the privilege cache, not a copy.
   */
  public Collection getPPrivs()
  {
      return PPrivs.values();
  }

  /**
   * With user caching on, only cached users are returned, as a live view; otherwise all users come
   * from the connector.
   */
  public Collection getPUsers() throws PalioException
  {
      if(cacheUser) return PUsers.values();
      return getPalioConnector().getUsers();
  }

  /**
   * Walks the parent links upward from the role, loading each role through getRole: role 9 whose
   * parent 4 has a null parent gives [9, 4].
   */
  public List<Long> getRoleHierarchy(Long roleID) throws PalioException
  {
    final LinkedList<Long> roles = new LinkedList<Long>();
    roles.add(roleID);
    for(Long currentRole = getRole(roleID).getParentID(); currentRole != null; currentRole = getRole(currentRole).getParentID())
    {
      roles.add(currentRole);
    }
    return roles;
  }
  
  
  /**
   * Bulk insert under the cache's own lock, keyed by element ID.
   */
  private <E extends PElement> void putElementsToCache(Map<Long,E> cache, Collection<E> elements)
  {
      synchronized(cache)
      {
          for (final E element : elements)
          {
              cache.put(element.getID(),element);
          }
      }
  }

  /**
   * Runs only when sessions have a timeout. A loading failure is logged and followed by a
   * one-minute pause, and zero sessions are then reported as loaded.
   */
  public void preloadSessions()
  {
    if(sessionTimeOut > 0)
    {
      int loadedSessions = 0;
      try
      {
    	loadedSessions = getPalioConnector().loadSessions();
      }
      catch(Throwable e)
      {
        Logger.fatal(this, "PreloadSessions - loadActiveSessions, Instance: "+name, e);
        try { Thread.sleep(60000); } catch(InterruptedException ex) { }
      }
      Logger.info(this , "Loaded "+loadedSessions+" sessions");
    }
    else Logger.info(this , "Omit loading sessions");
  }

  /**
   * Fills the page, role, privilege and object caches from the connector, preloads the code
   * lookups and then compiles every object. Roles go in before rebuildPrivsToRolesHierarchy so its
   * getRole calls can hit the cache. A temporary Current is installed on this thread because
   * compilation runs inside an object execution context; an object that fails is logged and
   * skipped.
   */
  public void preloadCode() throws PalioException
  {
      putElementsToCache(PPages,getPalioConnector().getAllPages());
      putElementsToCache(PRoles,getPalioConnector().getAllRoles());
      getElementByCodeCache().preload(TREE_TYPE);
      getElementByCodeCache().preload(OBJECT);
      getElementByCodeCache().preload(PAGE);
      rebuildPrivsToRolesHierarchy();
      putElementsToCache(PPrivs,getPalioConnector().getAllPrivs());
      
      final Collection<PObject> allObjects = getPalioConnector().getAllObjects();
      putElementsToCache(PObjects, allObjects);
      
      final Current current = new Current(this);
      setCurrent(current);

      try
      {
          for(PObject object : allObjects)
          {
              try
              {
                  current.addObjectExecutionContext(new ObjectExecutionContext(object,null));
                  object.precompile();
              }
              catch (PalioException e)
              {
                  Logger.error(this, "Error during object compilation in preload mode (id = "+object.getID()+", code = "+object.getCode()+"): ", e);
              }
          }
      }
      finally
      {
          // Runs even when compilation throws, so the thread is not left with the preload context.
          current.removeObjectExecutionContext();
          setCurrent(null);
      }
  }
  
  public void preloadMedia()  throws PalioException
  {
      putElementsToCache(PMedia,getPalioConnector().getAllMedia());
      getElementByCodeCache().preload(MEDIA);
  }
  
  /**
   * Reads VERSION from the loaded configuration; 0.0.0 when it is absent.
   */
  public String getDatabaseVersion()
  {
    String version = configProperties.getProperty("VERSION");
    return version == null ? "0.0.0" : version;
  }
  
  public int getCompatible()
  {
      return this.compatible;
  }

  /**
   * Administrator logins and passwords registered at runtime, guarded by the map's lock.
   */
  private final HashMap<String,String> adminUsers = new HashMap<String,String>(1);
  
  public void registerAdmin(String login, String password)
  {
    synchronized(adminUsers)
    {
      adminUsers.put(login,password);
    }
  }
  
  public String getAdminPassword(String login)
  {
    synchronized(adminUsers)
    {
      return adminUsers.get(login);
    }
  }
  
  /**
   * Unknown logins are refused; the stored password is read under the lock and compared after the
   * lock is released.
   */
  public boolean isAdminUser(String login, String password)
  {
    String _password;
    synchronized(adminUsers)
    {
      if(!adminUsers.containsKey(login)) return false;
      _password = adminUsers.get(login);
    }
    return _password.equals(password);
  }
  
  
  /**
   * Connected to at most one source, through registerVersionSource.
   */
  private ConnectableContext versionerSource = new ConnectableContext(VersionerMetaData.getInstance());
  
  /**
   * Asserts that no source is connected yet, so with assertions on only the first registration is
   * allowed.
   */
  public void registerVersionSource(OmeaContext source)
  {
    assert !versionerSource.isConnected();
    versionerSource.connect(source);
  }
  
  public OmeaContext getVersionerSource()
  {
      return this.versionerSource;
  }
  
  
  private Cluster cluster = null;
  
  /**
   * Creates the cluster link once. Until then cluster is null and every cluster broadcast in this
   * class is skipped; addClusterServer must be called only after this.
   */
  public void setupCluster(int port, String password)
  {
    assert cluster == null;
    cluster = new Cluster(this, port, password);
  }
  
  public void addClusterServer(String host, int port)
  {
      cluster.getDispatcher().addServer(host, port);
  }
  
  public Cluster getCluster()
  {
      return this.cluster;
  }
  
  private Map<String, org.apache.log4j.Logger> loggers;

  /**
   * Loggers by name, as passed to the constructor; an unknown name gives null.
   */
  public org.apache.log4j.Logger getLogger(String name) {
    return loggers.get(name);
  }
  
  
  private GroovyEngine groovyEngine;
  
  public GroovyEngine getGroovyEngine()
  {
      return groovyEngine;
  }

  /**
   * Copy-on-write, so invokeListeners can iterate while listeners are added or removed.
   */
  private final List<InstanceListener> instanceListeners = new CopyOnWriteArrayList<InstanceListener>();

  /**
   * Ignores null and listeners already registered, so each listener is called once per event.
   */
  public void addInstanceListener(InstanceListener listener) {
    if(listener!=null && !instanceListeners.contains(listener)) {
      instanceListeners.add(listener);
    }
  }

  public void removeInstanceListener(InstanceListener listener) {
    if(listener!=null && !instanceListeners.isEmpty()) {
      instanceListeners.remove(listener);
    }
  }

  /**
   * Calls each listener in registration order. A PalioException from one listener is logged and
   * the rest still run, while any other exception stops the loop and reaches the caller.
   */
  public void invokeListeners(final InstanceEvent event) {
    if(event!=null) {
      for(InstanceListener l : instanceListeners) {
        try {
        l.handleInstanceEvent(event);
        } catch(PalioException e) {
        Logger.getLogger("listener").error(event.getEventType().name()+": "+l.getClass(), e);
        }
      }
    }
  }

  /**
   * Methods clear notifies listeners but has no knowledge on what element was changed.
   * ElementChanged provides this information.
   */
  private void elementChanged(int elemType, Long id) {
    // For an object change, every cached page receives the changed object ID.
    if(elemType == OBJECT) {
      for(Object element : PPages.values()) {
        PPage page = (PPage) element;
        page.notifyObjectChanged(id);
      }
    }    
    // The changed page or object is loaded again through getPage or getObject, and since clear has
    // just evicted it, this fetches a fresh copy and caches it again. Other types send no event,
    // and a load failure is logged with no event sent.
    try {
        synchronized(instanceListeners) {
          PElement element = null;
          switch (elemType) {
          case PAGE:
            element = getPage(id);
            break;
          case OBJECT:
            element = getObject(id);
            break;
          default:
            break;
          }

          if(element != null) 
            invokeListeners(new InstanceEvent(this, InstanceEvent.Type.ELEMENT_CHANGED, element));
        }
      } catch (PalioException e) {
        Logger.getLogger("listener").error("ELEMENT_CHANGED: Unable to invoke listeners", e);
      }
  }
  
  /**
   * One-time IDs issued by getUniqueID and consumed by checkUniqueID. checkUniqueID reads each
   * value as a millisecond time and expires it after uniqueIDtimeout, 8 * 60 * 60 * 1000 =
   * 28,800,000 ms, which is eight hours.
   */
  private final LinkedList<Long> uniqueIDs = new LinkedList<Long>();
  private final long uniqueIDtimeout = 8*60*60*1000;
  
  public void addUniqueID(Long uid)
  {
      synchronized(uniqueIDs)
      {
          uniqueIDs.add(uid);
      }
  }
  
  public void removeUniqueID(Long uid)
  {
      synchronized(uniqueIDs)
      {
          uniqueIDs.remove(uid);
      }
  }
  
  /**
   * Takes the next ID from the thread's Current, which must be set. A positive ID is recorded here
   * and on the other cluster nodes, so checkUniqueID can accept it once; zero or a negative value
   * is returned negated and is not recorded.
   */
  public long getUniqueID()
  {
      final long uid = getCurrent().getUniqueID();
      if(uid > 0)
      {
          synchronized(uniqueIDs)
          {
              uniqueIDs.add(uid);
          }
          if(cluster != null)
              cluster.addUniqueID(uid);
          return uid;
      }
      else
          return -uid;
  }
 
  /**
   * Scans in list order, dropping entries whose value plus eight hours is at or before now. A
   * match is removed here and in the cluster and then accepted, so each ID passes once. The scan
   * stops with false at the first larger entry, which relies on the list holding IDs in ascending
   * order.
   */
  public boolean checkUniqueID(Long uid)
  {
      long now = System.currentTimeMillis();
    
      synchronized(uniqueIDs)
      {
          for(Iterator<Long> iter = uniqueIDs.iterator();iter.hasNext();)
          {
              long val = iter.next();
              // Example: with now at 30,000,000, the entry 1,000,000 expires because 1,000,000 +
              // 28,800,000 = 29,800,000 is not later than now.
              if(val+uniqueIDtimeout <= now)
              {
                  iter.remove();
              }
              else if(uid == val)
              {
                  iter.remove();
                  if(cluster != null)
                      cluster.removeUniqueID(uid);
                  return true;
              }
              else if(uid < val) return false;
          }
      }
      return false;
  }
    /**
     * Zwraca pojedynczy obiekt danej klasy. W kontekscie jednej Instancji, zawsze zwraca ten sam obiekt. Nowy obiekt jest
     * tworzony poprzez wywolanie konstruktora przyjmujacego Instancje.
     *
     * <b> UWAGA - singletony nie powinny przechowywac zadnego stanu sesji lub uzytkownika,
     * gdyz moga byc swobodnie dzielone pomiedzy watki i sesje.</b>
     *
     * @param singletonClass Klasa singletona
     * @return Singleton
     */
    public <T> T getSingletonInstance(Class<T> singletonClass)
    {
        return (T) singletonsManager.getInstance(singletonClass);
    }

    /**
     * Creates each singleton by calling the class's public constructor that takes an Instance,
     * passing this instance; a class without such a constructor makes the call throw to
     * SingletonsManager.
     */
    private class InstanceSingletonsFactory implements SingletonsManager.SingletonsFactory
    {
        public Object createInstance(Class<?> instanceClass) throws Exception
        {
            return instanceClass.getConstructor(new Class[]{Instance.class}).newInstance(new Object[] { Instance.this });
        }
    }
}
