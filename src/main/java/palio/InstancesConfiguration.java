/*
 * Builds server instances from XML configuration and starts each one on its own background thread.
 * startInstanceFromDOM reads every setting of one instance element, applying a default wherever an
 * attribute is blank, and passes them to the Instance constructor. It then moves the instance
 * through database, ready and running states before applying the admin, versioner, cluster and
 * preload features. Each loader records problems in a UserMessages object registered under the
 * instance name, so a failed start leaves a readable error instead of an instance.
 * startAdminInstance builds a fixed instance on an in-memory HSQLDB database from a patch file,
 * and getAllFiles lists the XML files of the directory given once to setInstancesDir.
 */
package palio;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

import palio.config.ConfigurationUtils;
import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.services.portal.agents.VersionerMetaData;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportOptions;
import palio.webservices.WebServiceData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.Threads;

/**
 * Stores configuration of instances.
 * It reads configuration (related to instance cache, caching, instances directory, etc) to be
 * able to create a new Instance object.
 */
public class InstancesConfiguration implements Constants {

    /**
     * Directory scanned by getAllFiles; null until setInstancesDir is called, so getAllFiles must
     * not run before then.
     */
    private static File instancesDir = null;

    /**
     * The asserts are checked only when assertions are enabled; they require a non-null file that
     * is a directory or does not exist yet, and they forbid setting the directory a second time.
     */
    public static void setInstancesDir(File file) {
        assert(file != null && (!file.exists() || file.isDirectory()));
        assert(instancesDir == null);
        instancesDir = file;
        Logger.info("Setting instances directory to: " + instancesDir);
    }

    /**
     * Returns an empty array rather than failing when the directory is missing, so callers can
     * loop over the result without a separate existence check.
     */
    public static File[] getAllFiles() {
        if (!instancesDir.exists()) {
            Logger.warn("Instances directory does not exist: " + instancesDir);
            return new File[0];
        }

        // String.matches tests the whole name, so only names ending in the exact lowercase ".xml"
        // are listed; "a.XML" and "a.xml.bak" are skipped.
        return instancesDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) { return pathname.getName().matches(".*\\.xml"); }
        });
    }

	/**
	 * Strips a short extension from the file name to derive an instance name; for example
	 * "shop.xml" becomes "shop".
	 */
	public static String getDefaultInstanceName(File configFile) {
		String path = configFile.getName();
		int length = path.length();
		// The checks below keep the whole name when there is no dot, when the name starts with a
		// dot (".xml"), when the part after the dot is longer than four characters ("a.backup":
		// dot at 1, which is less than 8 - 5 = 3), or when the name ends with a dot.
		int lastDot = path.lastIndexOf('.');
		if (lastDot == -1) return path;
		if (lastDot == 0) return path;
		if (lastDot < length - 5) return path;
		if (lastDot == length - 1) return path;
		return path.substring(0, lastDot);
	}

    /** Starts instance from XML DOM stored in "Instances.Instance" node */
    public static void startInstanceFromDOM(final Element instance, final String instanceName, final String sourceDescription) {

        // Loading runs asynchronously, so this method returns before the instance exists; success
        // or failure shows only through the log and the UserMessages registered under
        // instanceName.
        Threads.startAsynchronous(
            "evvoTix - Instance loader, name: " + instanceName, true, new Runnable() {
                public void run() {

                    // Registered before any parsing, so warnings and errors from every later step,
                    // including the catch at the end, are stored under this instance name.
                    UserMessages userInformation = new UserMessages();
                    Instance.userInformation.put(instanceName, userInformation);

                    try{

                        //setting instance type
                        String instanceType = instance.getAttribute("type");
                        Instance.InstanceType _instanceType;
                        // A missing or empty type falls back to MASTER with two warnings; any
                        // other value is upper-cased first, so "standard" selects STANDARD.
                        if (instanceType == null || instanceType.length() == 0) {
                            _instanceType = Instance.InstanceType.MASTER;
                            userInformation.addWarning("No instance type set. Setting " + Instance.InstanceType.MASTER + " instance type!");
                            userInformation.addWarning("Note that this default behavior will change to " + Instance.InstanceType.STANDARD
                                    + " in future releases!");
                        } else {

                            try {
                                _instanceType = Instance.InstanceType.valueOf(instanceType.toUpperCase());
                            } catch(IllegalArgumentException ex) {
                                userInformation.addError("Wrong instance type set. " +
                                        "Correct instance types are MASTER, STANDARD and RESTRICTED");
                                userInformation.addError("Instance stopped due to previous error!");
                                return;
                            }
                        }

                        // Only the presence of a shared element counts; its attributes and content
                        // are ignored.
                        boolean shared = ConfigurationUtils.getElement(instance, "shared") != null;

                        String[] compatible =
                            ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "compatible"), "version"
                            );

                        String[] capacity =
                            ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "capacity"), "maxClients", "maxSessions"
                            );

                        // Blank capacity values mean 0; a non-numeric value makes parseInt throw,
                        // which the outer catch reports as a failed instance start.
                        int maxClients = ConfigurationUtils.isFilled(capacity[0]) ?
                            Integer.parseInt(capacity[0]) : 0;
                        int maxSessions = ConfigurationUtils.isFilled(capacity[1]) ?
                            Integer.parseInt(capacity[1]) : 0;

                        Element sessionTmp = ConfigurationUtils.getElement(instance, "session");
                        // The order of these attribute names fixes the session array indexes used
                        // below, from session[0] (timeout) to session[11] (checkIP); adding a name
                        // in the middle shifts every later index.
                        String[] session =
                            ConfigurationUtils.getAttribiutes(
                                sessionTmp, "timeout", "cookies", "sharedCookies",
                                "writeParams", "activityLog", "staticIP", "maxDuration",
                                "storeRegion", "url", "cookiesLongTerm", "logBadPasswords",
                                "checkIP");

                        long sessionTimeOut = ConfigurationUtils.isFilled(session[0]) ?
                            Long.parseLong(session[0]) : 10080 /*7 days*/;

                        boolean sessionCookies =
                            ConfigurationUtils.isFilled(session[1]) &&
                            ConfigurationUtils.parseBoolean(session[1]);

                        String sharedCookies = ConfigurationUtils.isFilled(session[2]) ?
                            session[2] : null;

                        // Unlike most session flags, writeParams defaults to true when blank and
                        // becomes false only when its value parses as false.
                        boolean sessionWriteParams =
                            !ConfigurationUtils.isFilled(session[3]) ||
                            ConfigurationUtils.parseBoolean(session[3]);

                        boolean sessionActivityLog =
                            ConfigurationUtils.isFilled(session[4]) &&
                            ConfigurationUtils.parseBoolean(session[4]);

                        boolean sessionStaticIP =
                            ConfigurationUtils.isFilled(session[5]) &&
                            ConfigurationUtils.parseBoolean(session[5]);

                        long sessionMaxDuration =
                            ConfigurationUtils.isFilled(session[6]) ?
                            Long.parseLong(session[6]) : -1;

                        Map<String, String> headers = null;

                        boolean sessionStoreRegion =
                            ConfigurationUtils.isFilled(session[7]) &&
                            ConfigurationUtils.parseBoolean(session[7]);

                        // URL sessions default to true when the attribute is blank, while
                        // long-term cookies, bad-password logging and the IP check default to
                        // false.
                        boolean sessionUrl =
                        	ConfigurationUtils.isFilled(session[8]) ?
                        	ConfigurationUtils.parseBoolean(session[8]) :
							true;

                        boolean sessionCookiesLongTerm =
                    		ConfigurationUtils.isFilled(session[9]) ?
                    		ConfigurationUtils.parseBoolean(session[9]) :
							false;

                        boolean logBadPasswords =
                            ConfigurationUtils.isFilled(session[10]) ?
                            ConfigurationUtils.parseBoolean(session[10]) :
                            false;

                        boolean sessionCheckIP =
                            ConfigurationUtils.isFilled(session[11]) ?
                            ConfigurationUtils.parseBoolean(session[11]) :
                            false;

                        // headers stays null unless at least one header element exists; each
                        // header maps its name attribute to its column attribute, and a repeated
                        // name keeps the last column.
                        for (Element header : ConfigurationUtils.getElements(sessionTmp, "header")) {
                            if (headers == null)
                                headers = new HashMap<String, String>();
                            headers.put(header.getAttribute("name"), header.getAttribute("column"));
                        }

                        // All caches default to on; Boolean.valueOf yields true only for "true" in
                        // any letter case, so any other filled value turns the cache off.
                        boolean cacheMedia = true;
                        boolean cacheCode = true;
                        boolean cacheRole = true;
                    	boolean cacheUser = true;

                        String[] cache =
                            ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "cache"),
                                    "media", "source", "code", "role", "user");

                        if (ConfigurationUtils.isFilled(cache[0])) cacheMedia = Boolean.valueOf(cache[0]);

                        if (ConfigurationUtils.isFilled(cache[1])) cacheCode = Boolean.valueOf(cache[1]);

                        if (ConfigurationUtils.isFilled(cache[2])) cacheCode = Boolean.valueOf(cache[2]);

                        if (ConfigurationUtils.isFilled(cache[3])) cacheRole = Boolean.valueOf(cache[3]);

                    	if (ConfigurationUtils.isFilled(cache[4])) cacheUser = Boolean.valueOf(cache[4]);

                        // Indexes into URL follow this attribute list: 0 runSecure, 1 runHost, 2
                        // mediaSecure, 3 mediaHost, 4 redirectHTML, 5 stickyParams, 6
                        // includeContext.
                        String[] URL =
                            ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "URL"),
                                "runSecure",
                                "runHost",
                                "mediaSecure",
                                "mediaHost",
                                "redirectHTML",
                                "stickyParams",
								"includeContext");

                        // The URL context is included unless includeContext is filled with
                        // something other than "true".
                        boolean includeUrlContext = true;

                        if (ConfigurationUtils.isFilled(URL[6])) {
                            includeUrlContext = Boolean.valueOf(URL[6]);
                        }


                        // Odczytywanie wartosci ustawien dla lokalizacji i formatowania daty oraz liczb
                        String[] locale =  ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "locale"),
                                "language",
                                "timezone"
                            );

                        String[] date =  ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "date"),
                                "presentation"
                            );

                        String[] currency =  ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "currency"),
                                "thousand",
                                "decimal",
                                "scale"
                            );

                        // Currency scale defaults to 2 digits when the scale attribute is blank.
                        int scale = 2;

                        if (ConfigurationUtils.isFilled(currency[2])) scale = Integer.parseInt(currency[2]);
                       	// koniec odczytow

                        //default page
                        String[] page =  ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "page"),
                                "default",
                                "max-age",
                       			"statistic");

                        // A blank default page falls back to LONG_ONE; a non-numeric value makes
                        // the Long constructor throw and aborts the start.
                        Long defId = ConfigurationUtils.isFilled(page[0]) ? new Long(page[0]) : LONG_ONE;

                        boolean pageStatistic = ConfigurationUtils.isFilled(page[2]) && Boolean.valueOf(page[2]);

                        String[] exceptions =  ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "exceptions"),
                                "restrict"
                            );

                        // Exceptions are restricted only when restrict is explicitly "true"; blank
                        // means unrestricted.
                        boolean restrictExceptions = ConfigurationUtils.isFilled(exceptions[0]) && Boolean.valueOf(exceptions[0]);

                        String[] secure =  ConfigurationUtils.getAttribiutes(
                                ConfigurationUtils.getElement(instance, "secure"),
                                "sid",
                                "algorithm"
                            );


                        // restricted websites
                        Element websitesTmp = ConfigurationUtils.getElement(instance, "websites");
                        Set<String> websites = null;
                        if (websitesTmp != null) {
                            String websitesString = websitesTmp.getTextContent();
					        String[] websitesStrings = websitesString.split("\\s");
					        websites = new HashSet<String>();
					        for (String website : websitesStrings) {
					        	if (!website.isEmpty()) {
					        		websites.add(website);
					        	}
					        }
                        }

                        // The set is handed to Instance's static registry before the instance is
                        // constructed, and the same set is also passed to the constructor below.
                        if (websites != null) {
                        	Instance.addRestrictedWebsites(websites);
                        }


						LinkedList<String> stickyParams = null;
						HashMap<String, String> stickyParamDefaultValues = null;
						// laduje sticky param
						if(ConfigurationUtils.isFilled(URL[5])) {

							// Each comma-separated entry is either "name" or "name=default"; only
							// the first '=' splits, so "lang=en,sid" gives names [lang, sid] with
							// default {lang=en}, and "a=b=c" gives name a with default "b=c".
							for (String _stickyParam: URL[5].split("\\,")) {

								if(_stickyParam!= null && !_stickyParam.equals("")) {

									// Both collections are created together on the first non-empty
									// entry, so they stay null when no sticky parameter is
									// configured and are never null one without the other.
									if(stickyParams==null) {
										stickyParams = new LinkedList<String>();
										stickyParamDefaultValues = new HashMap<String, String>();
									}

									int _eqPos = _stickyParam.indexOf("=");
									if(_eqPos>-1) {

										stickyParams.add(_stickyParam.substring(0, _eqPos));
										stickyParamDefaultValues.put(_stickyParam.substring(0, _eqPos), _stickyParam.substring(_eqPos+1));
									}
									else {

										stickyParams.add(_stickyParam);
									}
								}
							}
						}


                        // Connectors are kept in a TreeMap keyed by their name attribute, so a
                        // second connector with the same name replaces the first.
                        Map<String, Connector> connectorMap = new TreeMap<String, Connector>();

                        for (Element connector :
                                ConfigurationUtils.getElements(instance, "connector")) {

                            String[] con =
                                ConfigurationUtils.getAttribiutes(
                                    connector,
                                    "class", "name", "url", "refresh", "traceRead", "traceWrite",
                                    "traceExecute" );

                            Class connectorClass = null;

                            if (ConfigurationUtils.isFilled(con[0])) {
                                
                            	// The class name is tried as written and then with the
                            	// "palio.connectors." prefix, so "HSQLDBConnector" and
                            	// "palio.connectors.HSQLDBConnector" both resolve; when both
                            	// lookups fail the start aborts with an error.
                            	try { 
                            		connectorClass = Class.forName(con[0]);
                            	} 
                            	catch (ClassNotFoundException e) {
                                    
                            		try {
                                        
                            			connectorClass = Class.forName("palio.connectors." + con[0]);
                                    } 
                            		catch (ClassNotFoundException ee) {
                                    	
										userInformation.addError(con[0] + " not found.", ee);    
										throw new PalioException(con[0] + " not found.", e);
                                    }
                                }
                            }

                            // A blank class attribute leaves connectorClass null for getConnector;
                            // refresh defaults to 0 and the three trace flags to false.
                            connectorMap.put(
								con[1], Connector.getConnector(
								connectorClass,
								con[1],
								con[2],
								ConfigurationUtils.getProperties(connector),
								ConfigurationUtils.isFilled(con[3]) ? Integer.parseInt(con[3]) : 0,
		                        ConfigurationUtils.isFilled(con[4]) && Boolean.valueOf(con[4]),
		                        ConfigurationUtils.isFilled(con[5]) && Boolean.valueOf(con[5]),
		                        ConfigurationUtils.isFilled(con[6]) && Boolean.valueOf(con[6])
		                    ));
                        }

                        // process listeners
                        Map<String, Properties> listenerMap = new TreeMap<String, Properties>();

                        // Listeners and designers share this map, so a designer whose name matches
                        // a listener replaces that listener's properties.
                        for (Element listener :
                                ConfigurationUtils.getElements(instance, "listener")) {

                            listenerMap.put(
                                listener.getAttribute("name"),
                                ConfigurationUtils.getProperties(listener)
                            );
                        }

                        for (Element designer : ConfigurationUtils.getElements(instance, "designer")) {

                            // Each designer is turned into listener properties that name
                            // palio.listeners.DesignerService as the service class.
                            listenerMap.put(designer.getAttribute("name"),
                                ConfigurationUtils.createPropertiesForService(designer, "palio.listeners.DesignerService"));
                        }

                        Map<String, Properties> moduleMap = new TreeMap<String, Properties>();

                        for (Element module :
                                ConfigurationUtils.getElements(instance, "module")) {

							// Module names are lower-cased as keys, so "Shop" and "shop" collide
							// and the later element wins.
							moduleMap.put(
                                module.getAttribute("name").toLowerCase(),
								ConfigurationUtils.getProperties(module)
                            );
                        }

                        Map<String, org.apache.log4j.Logger> loggerMap = new HashMap<String, org.apache.log4j.Logger>();

                        for (Element logger : ConfigurationUtils.getElements(instance, "logger")) {

                            String[] loggerParams = ConfigurationUtils.getAttribiutes(logger, "name", "dir", "level", "appender", "pattern", "additivity");

                            // Logger elements without a name are skipped; any blank optional
                            // attribute is passed as null, and additivity defaults to true.
                            if (!ConfigurationUtils.isFilled(loggerParams[0]))
                                continue;

                            Logger.debug("logger: " + loggerParams[0]);

                            loggerMap.put(loggerParams[0],
                            		Logger.createLogger(instanceName, loggerParams[0],
											ConfigurationUtils.isFilled(loggerParams[1]) ? loggerParams[1] : null,
											ConfigurationUtils.isFilled(loggerParams[2]) ? loggerParams[2] : null,
											ConfigurationUtils.isFilled(loggerParams[3]) ? loggerParams[3] : null,
											ConfigurationUtils.isFilled(loggerParams[4]) ? loggerParams[4] : null,
												(!ConfigurationUtils.isFilled(loggerParams[5]) ||
												ConfigurationUtils.parseBoolean(loggerParams[5]))));
                        }

                        // webServicesData stays null when there is no webServices element, and
                        // becomes an empty list when the element has no service children.
                        List<WebServiceData> webServicesData = null;
                        Element webServicesElement = ConfigurationUtils.getElement(instance, "webServices");
                        if (webServicesElement != null) {
                            webServicesData = new LinkedList<WebServiceData>();
                            for (Element serviceElement : ConfigurationUtils.getElements(webServicesElement, "service")) {
                                String serviceClassName = serviceElement.getAttribute("class");
                                Map<String, String> params = ConfigurationUtils.getParams(serviceElement);
                                Element securityElement = ConfigurationUtils.getElement(serviceElement, "security");
                                Map<String, String> securityInParams = null;
                                Map<String, String> securityOutParams = null;
                                // Security parameters are read only when a security element
                                // exists; its in and out children give the inbound and outbound
                                // parameter maps.
                                if (securityElement != null) {
                                    securityInParams = ConfigurationUtils.getParams(ConfigurationUtils.getElement(securityElement, "in"));
                                    securityOutParams = ConfigurationUtils.getParams(ConfigurationUtils.getElement(securityElement, "out"));
                                }
                                webServicesData.add(new WebServiceData(serviceClassName, params, securityInParams, securityOutParams));
                            }
                        }

                        // The constructor arguments are positional and mirror the settings read
                        // above; the admin loader in startAdminInstance passes its fixed values in
                        // the same order.
                        Instance _instance =
                            new Instance(
                                instanceName,
                                loggerMap,
                                locale[0],
                                locale[1],
                                cacheMedia,
                                cacheCode,
                                cacheRole,
                                cacheUser,
                                ConfigurationUtils.isFilled(URL[0]) ? Integer.parseInt(URL[0]) : 0,
                                URL[1] /* Run host name */,
                                ConfigurationUtils.isFilled(URL[2]) ? Integer.parseInt(URL[2]) : 0,
                                URL[3] /* Media host name */,
                                ConfigurationUtils.isFilled(URL[4]) && Boolean.valueOf(URL[4]),
                                includeUrlContext,
                                sessionTimeOut,
                                sessionMaxDuration,
                                sessionUrl,
                                sessionCheckIP,
                                sessionCookies,
                                sessionCookiesLongTerm,
                                sharedCookies,
                                sessionWriteParams,
                                sessionActivityLog,
                                sessionStaticIP,
                                sessionStoreRegion,
                                logBadPasswords,
                                headers,
                                shared,
                                maxClients,
                                maxSessions,
                                defId /* default page ID */,
                                pageStatistic ,
                                secure[0] /* session ID secure */,
								secure[1] /* session ID algorithm */,
								date[0] /* date presentation */,
								currency[0],
								currency[1],
								scale,
								restrictExceptions,
								stickyParams,
								stickyParamDefaultValues,
								_instanceType,
								websites);

                        // Table and sequence skip rules are applied before the database switch.
                        setScriptGenerationConfiguration(_instance, instance);

                        // The state changes must run in this order: connectors and the compatible
                        // version first, then modules and web services, then listeners. Features
                        // that use a live instance, such as preloading, follow only after the
                        // instance is running.
                        _instance.switchToDatabase(connectorMap, compatible[0]);
                        _instance.switchToReady(moduleMap, webServicesData);
                        _instance.switchToRunning(listenerMap);

                        feature_admin(instance, _instance);
                        feature_versioner(instance, _instance);
                        feature_clusters(instance, _instance);
                        feature_preloading(instance, _instance);

                        Logger.info(
                            new StringBuffer(56)
                                .append("Instance ").append(instanceName)
                                .append(" opened from ").append(sourceDescription).toString()
                        );
                        // The started event is fired last, once all features have been applied, so
                        // listeners see a fully configured instance.
                        _instance.invokeListeners(new InstanceEvent(_instance, InstanceEvent.Type.INSTANCE_STARTED));


                    }catch(Throwable ex){
                        Logger.error("Error during creating instance " + instanceName, ex);
                        userInformation.addError("Error during creating instance.", ex);

                        // The cause is logged separately so the wrapped exception's own trace is
                        // also recorded.
                        if(ex.getCause() != null) Logger.error("Error during creating instance " + instanceName, ex.getCause());
                    }
                }
            }
        );
    }

    /**
     * Marks tables and sequences listed under autoupdate as skipped for script generation; only
     * elements with a non-empty name and action exactly "skip" have any effect, and the others are
     * ignored.
     */
    private static void setScriptGenerationConfiguration(Instance _instance, Element instance) {
        Element autoupdate = ConfigurationUtils.getElement(instance, "autoupdate");
        if (autoupdate != null) {
        	for (Element table : ConfigurationUtils.getElements(autoupdate, "table")) {
	            String[] tableParams = ConfigurationUtils.getAttribiutes(table, "name", "action");
	            if (!JavaUtils.isEmpty(tableParams[0]) && "skip".equals(tableParams[1])) {
	                _instance.getScriptGenerationConfiguration().setTableSkipped(tableParams[0], true);
	            }
	        }
        	for (Element sequence : ConfigurationUtils.getElements(autoupdate, "sequence")) {
	            String[] sequenceParams = ConfigurationUtils.getAttribiutes(sequence, "name", "action");
	            if (!JavaUtils.isEmpty(sequenceParams[0]) && "skip".equals(sequenceParams[1])) {
	                _instance.getScriptGenerationConfiguration().setSequenceSkipped(sequenceParams[0], true);
	            }
	        }
        }
    }

	// --------------------------------------------------------------

	private static void feature_admin(Element element, Instance instance) {

		// Registers one admin per admin element; an element with a missing or empty user or
		// password is logged and skipped instead of failing the start.
		for(Element admin :
				ConfigurationUtils.getElements(element, "admin")) {

			String[] attributes = ConfigurationUtils.getAttribiutes(admin, "user", "password");

			String login = attributes[0];
			String password = attributes[1];

			if(login != null && login.length() > 0 && password != null && password.length() > 0) {

				instance.registerAdmin(login, password);
			}
			else {

				Logger.info("Ignored admin user request for instance: " + instance.getName());
			}
		}
	}

	// --------------------------------------------------------------

	private static void feature_preloading(Element element, Instance instance) throws PalioException {

		// Code and media preloading follow "all" unless set individually, and "all" itself
		// defaults to false; session preloading is the exception and runs unless sessions is
		// filled with something other than "true".
		String[] attributes =
			ConfigurationUtils.getAttribiutes(
                ConfigurationUtils.getElement(element, "preload"),
                "all", "code", "media", "sessions");

		boolean preloadAll =
			ConfigurationUtils.isFilled(attributes[0]) && Boolean.valueOf(attributes[0]);

		boolean preloadCode =
			ConfigurationUtils.isFilled(attributes[1]) ? Boolean.valueOf(attributes[1]) : preloadAll;

		boolean preloadMedia =
			ConfigurationUtils.isFilled(attributes[2]) ? Boolean.valueOf(attributes[2]) : preloadAll;

		boolean preloadSessions =
			!ConfigurationUtils.isFilled(attributes[3]) || Boolean.valueOf(attributes[3]);

		if(preloadCode) {

			instance.preloadCode();
		}

		if(preloadMedia) {

			instance.preloadMedia();
		}

		// A new Current for this instance with "html" is passed to Instance.setCurrent just before
		// preloadSessions is called.
		if(preloadSessions) {

			Instance.setCurrent(new Current(instance, "html"));
			instance.preloadSessions();
		}
	}

	// --------------------------------------------------------------

	private static void feature_versioner(Element element, Instance instance) {

		// Nothing is registered unless both a versioner element and its source child exist.
		Element versioner = ConfigurationUtils.getElement(element, "versioner");
		if(versioner == null) return;

		Element source = ConfigurationUtils.getElement(versioner, "source");
		if(source == null) return;

		String url = source.getAttribute("url");

		String userTmp = null;
		String host = null;
		String port = null;

		// The url is read as "user@host:port/target"; for "bob@srv:6000/db" the indexes are 3, 7
		// and 12, giving user "bob", host "srv", port "6000" and target "db".
		int indexUser = url.indexOf('@');
		int indexPort = url.indexOf(':');
		int indexTarget = url.indexOf('/');

		// Without '@', indexUser is -1, so the host substring starts at index 0 and the user comes
		// from the "user" property instead.
		if(indexUser > -1) {

			userTmp = url.substring(0, indexUser);
		}

		// Without ':', the port stays null and the default port 5465 is used; without '/',
		// indexTarget is -1 and the substring call throws StringIndexOutOfBoundsException.
		if(indexPort > -1) {

			host = url.substring(indexUser + 1, indexPort);
			port = url.substring(indexPort + 1, indexTarget);
		}
		else {

			host = url.substring(indexUser + 1, indexTarget);
		}

		// ---------------------

		Properties prop = ConfigurationUtils.getProperties(source);

		if(userTmp == null) {

			userTmp = prop.getProperty("user");
		}

		final String target = url.substring(indexTarget + 1);
		// The password always comes from the source properties, never from the url.
		final String password = prop.getProperty("password");

		final String user = userTmp;

		DefaultClient client =
			new DefaultClient(
				host,
				port != null ? Integer.parseInt(port) : 5465,
				1,
				new GenericClient.Delegate() {

					public void subscriptionStarted() { }
					public void subscriptionFailed(OmeaException ex) { }

					// On authorization the client sends target, user and password in that order.
					public void authorization(Call call) throws OmeaException {

						call.say(new Object[]{target, user, password});
					}
				},
				new DefaultTimeouts());

		// The context binds the client to the "palio.versioner-sql" service with the versioner
		// metadata and is handed to the instance as its version source.
		OmeaContext context =
			new OmeaServiceClient(
				client,
				"palio.versioner-sql",
				VersionerMetaData.getInstance());

		instance.registerVersionSource(context);
	}

    // --------------------------------------------------------------

	private static void feature_clusters(Element element, Instance instance) {

		Element cluster = ConfigurationUtils.getElement(element, "cluster");
		if(cluster == null) return;

		// The cluster port is required; a blank or missing value makes parseInt throw, and the
		// caller's catch reports the start as failed.
		String[] portAndPassword =
			ConfigurationUtils.getAttribiutes(cluster, "port", "password");

		int port = Integer.parseInt(portAndPassword[0]);
		String password = portAndPassword[1];

		// The listening port is used here first; the same variable is then reused for each
		// server's port in the loop.
		instance.setupCluster(port, password);

		for(Element server :
				ConfigurationUtils.getElements(cluster, "server")) {

			String[] hostAndPort =
				ConfigurationUtils.getAttribiutes(server, "host", "port");

			String host = hostAndPort[0];
			port = Integer.parseInt(hostAndPort[1]);

			instance.addClusterServer(host, port);
		}
	}

	public static void startAdminInstance() {

		// Without the admin patch file there is nothing to import, so no admin instance is
		// started.
		if (!PalioConfig.ADMIN_PATCH_FILE.exists()) {
			return;
		}

		final String instanceName = "_Admin";

		Threads.startAsynchronous( "evvoTix - Admin instance loader", false, new Runnable() {

			public void run() {

				UserMessages userInformation = new UserMessages();
				Instance.userInformation.put(instanceName, userInformation);

				try {

					// Only the built-in HSQLDB connector is tried, and a missing class aborts the
					// admin start.
					Class connectorClass = null;
					try {
						connectorClass = Class.forName("palio.connectors.HSQLDBConnector");
					}
					catch (ClassNotFoundException ex) {
						userInformation.addError("palio.connectors.HSQLDBConnector not found.", ex);
						throw new PalioException("palio.connectors.HSQLDBConnector not found.", ex);
					}

					// The connector points at an in-memory HSQLDB database named _Admin with user
					// "sa" and an empty password, so its contents exist only while the process
					// runs.
					Properties properties = new Properties();
					properties.put("user", "sa");
					properties.put("password", "");
					Connector connector = Connector.getConnector(
						connectorClass,
	                    "palio",
						"jdbc:hsqldb:mem:_Admin",
	                    properties,
	                    0,
	                    false,
	                    false,
	                    false
						);

					Map<String, Connector> connectors = new TreeMap<String, Connector>();
					connectors.put("palio", connector);

					// The single "serveradmin" module is registered with null properties.
					Map<String, Properties> modules = Collections.singletonMap("serveradmin", null);

					// Both admin web services share one inbound security map, which requires a
					// UsernameToken checked by ServerAdminAuthorizationHandler.
					Map<String, String> securityInParams = new TreeMap<String, String>();
					securityInParams.put("action", "UsernameToken");
					securityInParams.put("authorizationHandlerClass", "palio.webservices.security.ServerAdminAuthorizationHandler");

					List<WebServiceData> webServicesData = new LinkedList<WebServiceData>();
					webServicesData.add(new WebServiceData("admin.webservices.history.HistoryServiceImpl", null, securityInParams, null));
					webServicesData.add(new WebServiceData("admin.webservices.instances.InstancesServiceImpl", null, securityInParams, null));

					// Matched by position against the constructor call in startInstanceFromDOM:
					// all caches on, session timeout 10, no maximum duration, URL sessions and the
					// IP check on, cookies and parameter writing off, scale 2, MASTER type, and no
					// restricted websites.
					Instance instance =
						new Instance(
							"_Admin", Collections.<String, org.apache.log4j.Logger>emptyMap(), null, null, true, true, true, true, 0,
							null, 0, null, false, true, 10L, -1L, true, true, false, false,
							null, false, false, false, false, false, null, false, 0, 0,
							LONG_ONE, false, null, null, null, null, null, 2, false, null, null, Instance.InstanceType.MASTER,
							null);

					// The database must be attached before the import, because doImport loads the
					// patch file into this instance.
					instance.switchToDatabase(connectors, null);

                    PortalImport.doImport(instance, PalioConfig.ADMIN_PATCH_FILE, new PortalImportOptions());

					// The default page is set after the import and before the instance becomes
					// ready.
					instance.setDefaultPageID(16L);

                    instance.switchToReady(modules, webServicesData);
					// No listeners are configured for the admin instance, so null is passed.
					instance.switchToRunning(null);

					// Code and media are always preloaded here, whereas regular instances preload
					// them only on request.
					instance.preloadCode();
					instance.preloadMedia();

					Logger.info("Admin instance opened");

					instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.INSTANCE_STARTED));
				}
				catch (Throwable ex) {
					// Failures are handled like regular instance failures: logged, recorded under
					// "_Admin", and the cause logged separately.
					Logger.error("Error during creating admin instance", ex);
					userInformation.addError("Error during creating admin instance.", ex);
					if (ex.getCause() != null) {
						Logger.error("Error during creating admin instance", ex.getCause());
					}
				}
			}
		});

	}
}
