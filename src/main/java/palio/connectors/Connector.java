/*
 * Base class and factory for connectors to external repositories. getConnector builds a subclass
 * either by reflection on a given class or by trying each known subclass's acceptsURL in turn,
 * then calls init(name, ...) to set the name, shared log settings and refresh interval;
 * setInstance and init() come later. Log settings are shared per connector, but a thread may
 * override them, and every log helper reads them through getLogConfiguration. getInfo and info
 * describe the connector as an array or as HTML table cells that subclasses extend.
 */
package palio.connectors;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.pelements.PSession;

/**
 * Connector is used to establish connection to different repository.
 */
public abstract class Connector {

	/**
	 * Returns an initialised connector, or throws PalioException when no class is given and no URL
	 * prefix matches.
	 */
	public static Connector getConnector(Class clazz, String name, String url, Properties properties, 
			int autoRefresh, boolean traceRead, boolean traceWrite, boolean traceExecute) throws PalioException {
		Connector conn = null;
        if (clazz != null) {
            try {
                // Needs a public (String, Properties) constructor; every reflection failure,
                // including an exception thrown inside that constructor, becomes a PalioException.
                conn = (Connector)clazz.getConstructor(new Class[]{String.class, Properties.class})
                		.newInstance(new Object[]{url, properties});
            } catch (NoSuchMethodException e) {
                throw new PalioException(e);
            } catch (InstantiationException e) {
                throw new PalioException(e);
            } catch (IllegalAccessException e) {
                throw new PalioException(e);
            } catch (InvocationTargetException e) {
                throw new PalioException(e);
            }
        } else {
	        // Checks run in this order and the first acceptsURL that returns true wins, so a URL
	        // matched by two subclasses goes to the earlier one.
	        if (PalioConnector.acceptsURL(url)) {
	            conn = new PalioConnector(url, properties);
	        } else
	        if (RemoteConnector.acceptsURL(url)) {
	            conn = new RemoteConnector(url, properties);
	        } else
	        if (OracleConnector.acceptsURL(url)) {
	            conn = new OracleConnector(url, properties);
	        } else
	        if (HSQLDBConnector.acceptsURL(url)) {
	            conn = new HSQLDBConnector(url, properties);
	        } else
			if (PostgreSQLConnector.acceptsURL(url)) {
				conn = new PostgreSQLConnector(url, properties);
			} else
			if (MySQLConnector.acceptsURL(url)) {
				conn = new MySQLConnector(url, properties);
			} else
	        if (TCPConnector.acceptsURL(url)) {
	            conn = new TCPConnector(url, properties);
	        } else
	        if (LDAPConnector.acceptsURL(url)) {
	            conn = new LDAPConnector(url, properties);
	        } else
	        if (FTPConnector.acceptsURL(url)) {
	            conn = new FTPConnector(url, properties);
	        } else
			if (DB2SQLConnector.acceptsURL(url)) {
				conn = new DB2SQLConnector(url, properties);
			} else
			if (JTDSConnector.acceptsURL(url)) {
				conn = new JTDSConnector(url, properties);
			} else
			if (MSSQL2k5Connector.acceptsURL(url)) {
				conn = new MSSQL2k5Connector(url, properties);
			} else
			if (MSSQL2kConnector.acceptsURL(url)) {
				conn = new MSSQL2kConnector(url, properties);
			} else
			if (SybaseConnector.acceptsURL(url)) {
				conn = new SybaseConnector(url, properties);
			} else 
			if (ClusterConnector.acceptsURL(url)) {
				conn = new ClusterConnector(url, properties);
			}else
			if (LinkConnector.acceptsURL(url)) {
				conn = new LinkConnector(url, properties);
			}
        }
        if (conn != null) {
        	conn.init(name, autoRefresh, traceRead, traceWrite, traceExecute);
        	return conn;
        } else {
        	throw new PalioException("No Driver can service this URL: " + url);
        }
	}

	/**
	 * A null argument always clears membership; a non-null one throws if any cluster, even the
	 * same one, is already set.
	 */
	void setCluster(ClusterConnector cluster) {
		if (this.cluster != null && cluster != null) {
			throw new RuntimeException("Connector can be only in one cluster");
		}
		this.cluster = cluster;
	}
	
	protected ClusterConnector cluster = null;
    protected String name; // unique name for reference
    protected ConnectorLogConfiguration sharedConfiguration;
    /**
     * Per-thread override of sharedConfiguration, set through setDedicatedLogConfiguration.
     */
    private final ThreadLocal<ConnectorLogConfiguration> customConfigurations = new ThreadLocal<ConnectorLogConfiguration>();
    protected Instance instance; //link to code instance
    protected String url; //connection URL
    protected Properties properties; //URL params
    protected int refreshInterval; //auto refresh interval in milliseconds
    
    protected Connector(final String url, final Properties properties) {
        this.url = url;
        // Null properties become an empty set so subclasses can call getProperty without a null
        // check.
        this.properties = properties != null ? properties : new Properties();
    }
    
    public void init(String name, int autoRefresh, boolean traceRead, boolean traceWrite, boolean traceExecute) {
    	this.name = name;
    	this.sharedConfiguration = new ConnectorLogConfiguration("Connector " + name + " | ", 
    			"connector." + name, "connector." + name + ".error", 
    			traceRead, traceWrite, traceExecute);
    	// Minutes to milliseconds: 5 gives 300000. Zero or less means no periodic refresh in
    	// init(); above 35791 minutes the int product overflows.
    	refreshInterval = autoRefresh * 60 * 1000;
    }
    
    protected ConnectorLogConfiguration getLogConfiguration() {
    	// A thread's own settings take precedence over the shared ones.
    	final ConnectorLogConfiguration customConfiguration = customConfigurations.get();
    	return customConfiguration != null ? customConfiguration : sharedConfiguration;
    }    
    
    /** Configuration for current thread. */
    public void setDedicatedLogConfiguration(final ConnectorLogConfiguration customLogConfiguration) {
    	// The value stays for this thread until replaced; passing null makes the thread use the
    	// shared settings again.
    	customConfigurations.set(customLogConfiguration);
    }
    
    /** Prepare, check and startup resources to use connector. */
    public void init() throws PalioException {
        if(refreshInterval > 0){
	    	// Registers refresh, by method name, with the server together with the interval.
	    	PalioServer.registerMethod(this, "refresh", instance, refreshInterval);
	    }
    }
    
    /**
     * Frees all resources used by this object.
     */
    public abstract void close();
    
    public abstract void refresh() throws PalioException;
    
    /** Assign instance. */
    public final void setInstance(final Instance instance) throws PalioException {
        // A second call throws. The message reads sharedConfiguration, which init(name, ...) sets.
        if (this.instance != null)
            throw new PalioException(sharedConfiguration.getNameForLog() + " Method setInstance can be only once initialized");
        this.instance = instance;
    }
    
    /**
     * Returns instance assigned to this connector.
     * @return instance
     */
    public final Instance getInstance() {
        return this.instance;
    }
    
    /**
     * Returns the logical name of the connector
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Returns the URL of the connector
     */
    public final String getUrl() {
        return url;
    }
    
    protected final void log(String logMsg) {
    	final ConnectorLogConfiguration configuration = getLogConfiguration();
    	Logger.getLogger(instance, configuration.getFileLog()).info(configuration.getNameForLog() + logMsg);
    }

    protected final void logError(String logMsg) {
    	final ConnectorLogConfiguration configuration = getLogConfiguration();
        Logger.getLogger(instance, configuration.getFileLog()).error(configuration.getNameForLog() + logMsg);
        // Errors go both to this connector's log and to the common "evvotix.error" log.
        Logger.getLogger(instance, "evvotix.error").error(configuration.getNameForLog() + logMsg);
    }

    protected final void logError(String logMsg, Throwable ex) {
    	final ConnectorLogConfiguration configuration = getLogConfiguration();
        Logger.getLogger(instance, configuration.getFileLog()).error(configuration.getNameForLog() + logMsg, ex);
        Logger.getLogger(instance, "evvotix.error").error(configuration.getNameForLog() + logMsg, ex);
    }

    protected final void logDebug(String logMsg) {
    	final ConnectorLogConfiguration configuration = getLogConfiguration();
    	Logger.getLogger(instance, configuration.getFileLog()).debug(configuration.getNameForLog() + logMsg);
    }

    protected final void logWarning(String logMsg) {
    	final ConnectorLogConfiguration configuration = getLogConfiguration();
    	Logger.getLogger(instance, configuration.getFileLog()).warn(configuration.getNameForLog() + logMsg);
    }

    /**
     * Writes one info line for an executed statement: call name, session, page, object, SQL,
     * parameters, row window, result count, thread and time. The buffer is presized from an
     * estimate rather than left to grow.
     */
    final void log(String sql, Object[] params, long start, int range, int update, long time, String name) {
    	final ConnectorLogConfiguration configuration = getLogConfiguration();

    	Long sid = null;
    	Long pid = null;
    	Long oid = null;
    	String pcode = null;
    	String ocode = null;
    	Current cur = Instance.getCurrent();
    	// Estimate: SQL length, page and object code lengths, each String parameter's length plus
    	// 3, 30 per other parameter, the name, and 220 fixed. For 40 chars of SQL and one
    	// parameter "abc": 40 + 6 + 220 = 266.
    	int count = sql.length();
    	if (cur != null) {
    		PSession sess = Instance.getCurrent().getSession();
    		if (sess != null) {
    			sid = sess.getID();
    		}
    		pid = cur.getPageID();
    		if (pid != null) {
    			pcode = cur.getPageCode();
    			// A non-null page ID is taken to come with a non-null page code.
    			count += pcode.length();
    		}
    		ObjectExecutionContext oec = cur.getObjectExecutionContext();
    		if (oec != null && oec.getObject() != null) {
    			ocode = oec.getCode();
    			count += ocode.length();
    		}
    	}
    	if (params != null) {
    		for (Object param : params) {
				if (param instanceof String) {
					count += ((String)param).length() + 3;
				} else {
					count += 30;
				}
			}
    	}
    	if (name != null) {
    		count += name.length();
    	}
    	count += 220;
    	StringBuilder buf = new StringBuilder(count).append(configuration.getNameForLog());
    	if (name != null) {
    		buf.append(name).append(" | ");
    	}
		if (sid != null) {
			buf.append("SessionID ").append(sid).append(" | ");
		}
		if (pid != null) {
			buf.append("Page: ").append(pid).append(" (").append(pcode).append(") | ");
		}
		if (oid != null) {
			buf.append("Object: ").append(oid).append(" (").append(ocode).append(") | ");
		}
		buf.append("[\"").append(sql).append("\"] | ");
		if (params != null) {
			buf.append('[');
			int len = params.length;
			int cond = len - 1;
			for (int i = 0; i < len; i++) {
				// Dates use Utils.timeStampFormat1; other values use their string form, so null
				// prints as "null".
				if (params[i] instanceof Date) {
					buf.append(Utils.timeStampFormat1.format((Date)params[i]));
				} else {
					buf.append(params[i]);
				}
				// The separator goes only between values, not after the last.
				if (i != cond) {
					buf.append(" ; ");
				}
			}
			buf.append("] | ");
		}
		// A start of 0 or less leaves out the row window.
		if (start > 0) {
			buf.append("Rows: from ").append(start).append(", count ").append(range).append(" | ");
		}
		// Negative update values leave out the result count.
		if (update > -1) {
			buf.append(" Result count ").append(update).append(" | ");
		}
		buf.append("Thread ").append(Thread.currentThread().getId()).append(" | ");
		buf.append("Time ").append(time).append(")\n");
		Logger.getLogger(instance, configuration.getFileLog()).info(buf.toString());
		// Reports when the estimate was too small; the line itself is already logged.
		if (buf.length() > count) {
			Logger.fatal(instance, "Connector log count: " + buf.length() + ", reserved: " + count);
		}
    }
    
    public Object[] getInfo() {
    	// Eight slots: this class fills name and class name at 0 and 1, and subclasses such as
    	// ClusterConnector fill later ones.
    	Object[] ret = new Object[8];
    	ret[0] = name;
    	ret[1] = getClass().getSimpleName();
        return ret;
    }
    
    public String info() {
    	StringBuilder s = new StringBuilder(64);
    	info(s);
    	// Two empty cells keep the row as wide as subclass rows that add two cells of their own,
    	// as ClusterConnector does.
    	s.append("<td>&nbsp;</td>");
    	s.append("<td>&nbsp;</td>");
    	return s.toString();
    }
    
    protected void info(StringBuilder s) {
    	s.append("<td>&nbsp;").append(name).append("&nbsp;</td><td>&nbsp;").append(getClass().getSimpleName()).append("&nbsp;</td>");
    }
	
}
