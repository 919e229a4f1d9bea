/*
 * Stores bug reports in SQL tables and answers queries about them, as a module registered with the
 * module manager. Public overloads mostly pass their work to private methods that take an
 * SQLConnectable. Before rows are written or filtered, those methods turn priority, category,
 * state and info-type codes into ids through the inner BugResources cache. A report is one p_bugs
 * row plus p_bug_info rows: the row with info type 0 holds the report text and optional stack
 * trace, the others are comments, and the newest info row gives the current state and active flag.
 * Free-form name/value data goes to p_bug_params, and keywords go to p_bug_keywords through a link
 * table. setDefaultConnector replaces the module's connector field and the cache's connector
 * together, then reloads the cache.
 */
package palio.modules;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.config.PalioConfig;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.factories.BugBaseScriptFactory;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Implements Constants so that LONG_ZERO and LONG_ONE can be used unqualified in addBug and in the
 * resource loader.
 */
public class BugBase extends Module implements Constants {

	/**
	 * Returned by getVersion and also passed to createOrUpdateDatabaseForModule in the
	 * constructor, so changing it affects the schema check for the bugbase module as well as the
	 * reported version.
	 */
	private static final String VERSION = "2.2.3";

	static {
		// Runs once when the class is loaded, making this class available to the module manager
		// under the name "bugbase".
		ModuleManager.registerModule("bugbase", BugBase.class, 3);
	}

	/**
	 * Cache of priorities, categories, modules, states and info types; it is an inner-class
	 * instance, so it can only be built in the constructor after connector has been set.
	 */
	private final BugResources bugResources;
	private final String bugReportUrl;
	/**
	 * Default connector for every overload without a connector argument; it is not final because
	 * setDefaultConnector replaces it.
	 */
	private SQLPalioConnector connector;

	/**
	* Standardowy konstruktor modułu.
	*
	* @param instance instancja
	*/
	public BugBase(Instance instance, Properties parameters) throws PalioException {
		super(instance, parameters);
		String connectorParam = getConfigParam("connector");
		// A missing "connector" config entry falls back to the connector named "data"; the cast
		// requires that connector to be an SQLPalioConnector.
		connector = (SQLPalioConnector) instance.getConnector(connectorParam != null ? connectorParam : "data");
		bugResources = new BugResources(connector);
		// The cache built just above only creates empty maps and does not query until its first
		// lookup, so the schema is created or updated before load() reads P_BUG_RESOURCES.
		connector.createOrUpdateDatabaseForModule(false, "bugbase", VERSION, new BugBaseScriptFactory());
		bugReportUrl = getConfigParam("bugReportUrl");
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	private SQLConnector getConnector() {
		return connector;
	}

	public String getConnectorName() {
		return connector.getName();
	}

	@Deprecated
	public Collection getBugModules() throws PalioException {
		// Lists cached MODULE entries that have a code, ordered by code, as a live view of the
		// cache rather than a snapshot.
		return bugResources.getResourceByType("MODULE");
	}

	@Deprecated
	public Collection getBugModules(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return bugResources.getResourceByType("MODULE");
	}

	@Deprecated
	public Object[] getBugModule(Long id) throws PalioException {
		return bugResources.getResourceById("MODULE", id);
	}

	@Deprecated
	public Object[] getBugModule(Long id, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return bugResources.getResourceById("MODULE", id);
	}

	@Deprecated
	public Long addBugModule(String name, String description) throws PalioException {
		// Creates a module with no code, so it is indexed only by id and name and does not appear
		// in getBugModules or getModules, which list from the code index.
		return bugResources.addResource("MODULE", name, null, description);
	}

	@Deprecated
	public Long addBugModule(String name, String description, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return bugResources.addResource("MODULE", name, null, description);
	}

	@Deprecated
	public void updateBugModule(Long id, String name, String description) throws PalioException {
		// A null code here also removes any earlier code key of this module from the cache,
		// because updateResource drops the old name and code keys before storing the new row.
		bugResources.updateResource(id, "MODULE", name, (String) null, description);
	}

	@Deprecated
	public void updateBugModule(Long id, String name, String description, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		bugResources.updateResource(id, "MODULE", name, (String) null, description);
	}

	@Deprecated
	public String getPriorityName(String priorityId) throws PalioException {
		// Index 1 of a resource row is its name; the lookup itself is by code.
		return (String) bugResources.getResourceByCode("PRIORITY", priorityId)[1];
	}

	@Deprecated
	public String getCategoryName(String categoryId) throws PalioException {
		return (String) bugResources.getResourceByCode("CATEGORY", categoryId)[1];
	}

	@Deprecated
	public String getStatusName(String status) throws PalioException {
		return (String) bugResources.getResourceByCode("STATE", status)[1];
	}

	public Collection getBugs(String title, String keywords, Long module, String category,
			String priority, Date after, Date before, String status, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId) throws PalioException {
		// Public search overloads fill in onlyActive=false, bugId=null and the default connector
		// where those are not given, and they end in the private code-resolving getBugs.
		return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, false, null, connector);
	}

	public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, Long bugId) throws PalioException {
		return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, bugId, connector);
	}

	@Deprecated
	public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, Long bugId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		// The named connector is looked up on the instance for this call only, while codes are
		// still resolved through the cache bound to the module's own connector.
		return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, bugId, (SQLConnectable) instance.getConnector(connector));
	}

	@Deprecated
	public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, false, null, (SQLConnectable) instance.getConnector(connector));
	}

	@Deprecated
	public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, null, (SQLConnectable) instance.getConnector(connector));
	}

	public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive) throws PalioException {
		return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, null, connector);
	}

	public Collection getBugs() throws PalioException {
		Date after = new Date();
		long millis = after.getTime();
		// Seven days is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int, so the product
		// does not overflow before the subtraction; the search then covers bugs created since this
		// moment one week ago.
		millis -= 7 * 24 * 60 * 60 * 1000; // do dzisiaj + 7 ostatnich dni
		after.setTime(millis);
		return getBugs(null, null, null, null, null, after, null, null, null, null);
	}

	@Deprecated
	public Collection getBugs(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		Date after = new Date();
		long millis = after.getTime();
		millis -= 7 * 24 * 60 * 60 * 1000; // do dzisiaj + 7 ostatnich dni
		after.setTime(millis);
		return getBugs(null, null, null, null, null, after, null, null, null, null, connector);
	}

	public Collection getBugs(String title, String keywords, Long moduleId) throws PalioException {
		// Filters only by title, keywords and module, with no date limit, unlike the no-argument
		// getBugs.
		return getBugs(title, keywords, moduleId, null, null, null, null, null, null, null);
	}

	@Deprecated
	public Collection getBugs(String title, String keywords, Long moduleId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return getBugs(title, keywords, moduleId, null, null, null, null, null, null, null, connector);
	}

	/**
	 * Returns the 16-element row built by getBug2, with priority and state ids replaced by codes,
	 * or null when no bug has this id.
	 */
	public Object[] getBug(Long bugId) throws PalioException {
		return getBug(bugId, connector);
	}

	public Object[] getBug(Long bugId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return getBug(bugId, (SQLConnectable) instance.getConnector(connector));
	}

	public Long addBug(String category, Long module,
			String priority, String title, String keywords, String content, Boolean stackTrace, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId) throws PalioException {
		return addBug(category, module, priority, title, keywords, content, stackTrace, pageId, objectId, connector);
	}

	public Long addBug(String category, Long module, String priority, String title, String keywords, String content, Boolean stackTrace, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return addBug(category, module, priority, title, keywords, content, stackTrace, pageId, objectId, (SQLConnectable) instance.getConnector(connector));
	}

	public void addBugComment(Long bugId, String status, String content) throws PalioException {
		// Adds a comment info row: LONG_ONE is looked up as an INFOTYPE by its string form, status
		// as a STATE code, and the session user and current time are recorded, with no stack
		// trace.
		Long userId = Instance.getCurrent().getSession().getUserID();
		Date now = new Date();
		String stack = null;
		addBugInfo(bugId, userId, Constants.LONG_ONE, status, now, content, stack, connector);
	}

	public void addBugComment(Long bugId, String status, String content, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		Long userId = Instance.getCurrent().getSession().getUserID();
		Date now = new Date();
		String stack = null;
		addBugInfo(bugId, userId, Constants.LONG_ONE, status, now, content, stack, (SQLConnectable) instance.getConnector(connector));
	}

	/**
	 * Synchronized on the module, so two addBugParam calls on the same module never interleave
	 * their sequence read, inserts and LOB transaction on the shared connector.
	 */
	public synchronized void addBugParam(Long bugId, String name, Object value) throws PalioException {
		Long id = connector.getSequence("P_BUG_PARAMS_S");
		// When the connector needs LOB writing, the row is first inserted with an empty CLOB and
		// the text is then written through select ... for update inside a transaction; otherwise
		// the value is bound directly. In both paths a non-null value is stored as toString() and
		// null stays null.
		if (connector.needWriteLob()) {
			try {
				connector.transactionStart();
				connector.write("insert into p_bug_params (id, bug_id, name, value) values(?,?,?,EMPTY_CLOB())", new Object[] {id, bugId, name});
				connector.writeLob("select value from p_bug_params where id=? for update", new Object[] {id}, value==null?null:value.toString());
				connector.commit();
				connector.transactionStop();
			} catch (Exception e) {
				// Any failure in the LOB path, including the commit, reaches the caller wrapped in
				// a PalioException.
				throw new PalioException(e);
			}
		} else {
			connector.write("insert into p_bug_params (id, bug_id, name, value) values(?,?,?,?)", new Object[] {id, bugId, name, value==null?null:value.toString()});
		}
	}

	public Object getBugParam(Long bugId, String name) throws PalioException {
		try {
			String queryKw = "select value from p_bug_params where bug_id = ? and name = ? ";
			// Reads one row matching both the bug and the name; the query has no ordering, so when
			// the same name was added more than once the row chosen is up to the database.
			Object[] kwl = connector.readLine(queryKw, new Object[] {bugId, name});
			String value;
			if (kwl != null) {
				value = (String) kwl[0];
			} else {
				value = null;
			}
			// Null is returned both when no row exists and when the stored value is null, so
			// callers cannot tell those cases apart.
			return value;
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}

	public void addBugPageStartParams(Long bugId) throws PalioException{
		// Uses the current request from Instance.getCurrent(): five request attributes are stored
		// first, then every request parameter, each through addBugParam.
		Current cur = Instance.getCurrent();
		String queryString = cur.getRequest().getQueryString();
		addBugParam(bugId, "queryString",queryString);
		String requestURI = cur.getRequest().getRequestURI();
		addBugParam(bugId, "requestURI",requestURI);
		String servletPath = cur.getRequest().getServletPath();
		addBugParam(bugId, "servletPath",servletPath);
		String serverName = cur.getRequest().getServerName();
		addBugParam(bugId, "serverName",serverName);
		String scheme = cur.getRequest().getScheme();
		addBugParam(bugId, "scheme",scheme);
		Map requestParamMap = cur.getRequest().getParameterMap();
		Iterator it = requestParamMap.keySet().iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			// A parameter counts as GET when its name occurs anywhere in the raw query string,
			// e.g. name "id" with query "id=5&x=1" is stored as "getParam=id"; otherwise the
			// "postParam=" prefix is used. Only the first value of a multi-valued parameter is
			// kept.
			if (queryString != null && queryString.indexOf(name) != -1)
				addBugParam(bugId,"getParam=" + name,((String[])requestParamMap.get(name))[0]);
			else
				addBugParam(bugId,"postParam="+name,((String[])requestParamMap.get(name))[0]);
		}

	}

	public Map getBugParams(Long bugId) throws PalioException {
		Object[] bug = getBug(bugId);
		// Returns null for an unknown bug before any params are read, so a null result means the
		// bug is missing, not that it has no params.
		if (bug == null) {
			return null;
		}
		List paramsNamesList = connector.read("select name,value from p_bug_params where bug_id=?",new Object[] {bugId});
		HashMap map = new HashMap();
		for (Iterator it = paramsNamesList.listIterator();it.hasNext();) {
			Object[] row = (Object[])it.next();
			// Stored values become strings or null, and stored params go into the map first. The
			// bug fields are put afterwards, so a param stored under a key such as "bugId" is
			// overwritten by the bug field.
			map.put(row[0], row[1] != null ? row[1].toString() : null);
		}
		// Keys follow the 16-slot row from getBug: slots 0-11 come from the main query (priority
		// and state as codes), 12-13 hold the report text and stack trace, 14 the list of comment
		// rows and 15 the joined keywords.
		map.put("bugId", bug[0]);
		map.put("bugTitle", bug[1]);
		map.put("bugKategory", bug[2]);
		map.put("bugModuleId", bug[3]);
		map.put("bugModuleName", bug[4]);
		map.put("bugPriority", bug[5]);
		map.put("bugUserId", bug[6]);
		map.put("bugUserName", bug[7]);
		map.put("bugDate", bug[8]);
		map.put("bugStatus", bug[9]);
		map.put("bugPage", bug[10]);
		map.put("bugObject", bug[11]);
		map.put("bugComment", bug[12]);
		map.put("bugStackTrace", bug[13]);
		map.put("bugComments", bug[14]);
		map.put("bugTags", bug[15]);
		return map;
	}

	public void addBugPageCurrentParams (Long bugId) throws PalioException {
		// Copies the first value of each current page parameter, as a string, under
		// "currentParam=<name>"; the cast requires every value in the params clone to be an Object
		// array.
		Map paramMap = Instance.getCurrent().getParamsClone();
		Iterator it = paramMap.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			Object[] tmpObj = (Object[]) paramMap.get(name);
			addBugParam(bugId, "currentParam="+name,tmpObj[0] != null ? tmpObj[0].toString() : null);
		}
	}

	/**
	 * Wysyła zapytanie do serwera WWW z podanymi nagłówkami i odsyła odpowiedź.
	 *
	 * @param url wysyłane żądanie
	 * @param user login użytkownika
	 * @param password hasło użytkownika
	 * @param charset kodowanie w jakim dane otrzymane z serwera mają być
	 *   traktowane jako <code>String</code> (domyślnie "ISO-8859-2")
	 * @param headerProperties na wejściu lista nagłówków, jakie mają być wysłane
	 *   do serwera (może być <code>null</code>); na wyjściu nagłówki jakie
	 *   odesłał serwer
	 * @param params URLparametry wywołania skryptu
	 * @return treść strony WWW
	 * @throws palio.PalioException
	 */
	public static String urlPostBug(String url, String user, String password, String charset, Map headerProperties, Map params) throws PalioException {
		StringBuilder content = new StringBuilder();
		BufferedReader in = null;
		try{
			URL _url = new URL(url);
			// Static helper that sends params as a form-style POST body and returns the response
			// text.
			URLConnection urlConnection = _url.openConnection();

			//Dzięki temu połączenie pozwoli na wysyłanie
			urlConnection.setDoOutput(true);

			// nagłówki trzeba ustawić przed nawiązaniem połączenia
			if(headerProperties != null) {
				for(Iterator it = headerProperties.entrySet().iterator();it.hasNext();){
					Map.Entry entry = (Map.Entry)it.next();
					String key = (String)entry.getKey();
					String value = (String)entry.getValue();
					// Entries with an empty or null key are skipped; keys and values must be
					// Strings or the casts fail. Headers are set here because getOutputStream
					// below opens the connection.
					if (Utils.isFilled(key))urlConnection.setRequestProperty(key,value);
				}
			}

			//Dostajemy DataOutputStream
			DataOutputStream cgiInput = new DataOutputStream(urlConnection.getOutputStream());

			//W tym miejscu musimy utworzyć zapytania wednlug wymagań skryptu cgi...
			for (Iterator it = params.keySet().iterator();it.hasNext();) {
				String name = (String) it.next();
				Object tmpObj = params.get(name);
				// Each pair is written as name=value& with only the value URL-encoded in the
				// configured platform charset, and the fixed pair koniec=ok closes the body so it
				// never ends in '&'. Example: {a="x y"} gives a=x+y&koniec=ok. writeBytes keeps
				// only the low byte of each char, which is exact for the encoded ASCII values;
				// names are written as given.
				String inputContent = name + '=' + URLEncoder.encode(tmpObj != null ? tmpObj.toString() : "", PalioConfig.getCharset()) + '&';
				cgiInput.writeBytes(inputContent);
			}
			String inputContent = "koniec=ok";
			cgiInput.writeBytes(inputContent);
			cgiInput.flush();
			cgiInput.close();

			//NIE musimy dostac danych w postaci binanej...
			//... bo na razie tylko czytamy tekst...
			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset == null ? "ISO-8859-2" : charset));

			//Czytamy po lini ...
			String line;
			while ( (line = in.readLine()) != null) {
				// Line endings are normalized: every line of the response, including the last,
				// ends with a single '\n'.
				content.append(line).append('\n');
			}
			//Pobieramy wszystkie nadesłane nagłówki
			if(headerProperties!= null) {
				// The caller's map is reused for output: it is emptied and refilled with the
				// response headers, whose values are the List<String> objects from getHeaderFields
				// rather than the Strings given on input.
				headerProperties.clear();
				for(Iterator it = urlConnection.getHeaderFields().entrySet().iterator();it.hasNext();){
					Map.Entry entry = (Map.Entry)it.next();
					headerProperties.put(entry.getKey(),entry.getValue());
				}
			}
		} catch (IOException ex) {
			// Only I/O failures are wrapped; errors while closing the reader in finally are
			// ignored, so a response already read is still returned.
			throw (new PalioException(ex));
		} finally {
			try {
				if(in != null) in.close();
			} catch(IOException ex) {}
		}
		return content.toString();
	}

	public void closeBug(Long bugId) throws PalioException {
		// Marks the bug inactive by setting every one of its info rows to 'N'; see the private
		// closeBug.
		closeBug(bugId, connector);
	}

	private Long addBug(String category, Long module, String priority,
			String title, String keywords, String content, Boolean stackTrace,
			Long pageId, Long objectId, SQLConnectable con) throws PalioException {
		// A null or unknown category or priority code turns into a null id through getId, so the
		// bug is stored without that reference instead of the call failing.
		return addBug(getId(getCategoryByCode(category)), module, getId(getPriorityByCode(priority)), title, keywords, content, stackTrace, pageId, objectId, con);
	}

	private Long addBug(Long categoryId, Long moduleId,
			Long priorityId, String title, String keywords, String content, Boolean stackTrace, Long pageId, Long objectId, SQLConnectable con) throws PalioException {
		Long bugId = con.getSequence("P_BUGS_S");
		Long userId = Instance.getCurrent().getSession().getUserID();
		Date now = new Date();
		String stack = null;
		try {

			// jeśli trzeba, zapamietujemy bieżący stacktrace
			if (stackTrace) {
				Throwable ex = Instance.getCurrent().getLastException();
				if (ex != null) {
					StringWriter strw = new StringWriter();
					PrintWriter p = new PrintWriter(strw);
					ex.printStackTrace(p);
					p.flush();
					stack = strw.toString();
				}
			}

			// tworzymy rekord zgłoszenia
			con.write(
					"insert into p_bugs (" +
							"id, bug_category_id, bug_module_id, bug_priority_id, p_user_id, creation_date, title, err_page_id, err_object_id) values(?,?,?,?,?,?,?,?,?)",
							new Object[] {bugId, categoryId, moduleId, priorityId, userId, now, title,pageId, objectId});

			// dodajemy rekord info ze zgłoszeniem
			addBugInfo(bugId, userId, LONG_ZERO, "A", now, content, stack, con);

			// przetwarzamy tagi
			if (Utils.isFilled(keywords)) {
				// Semicolons and commas both separate keywords; items are trimmed and the TreeSet
				// drops duplicates. For example, "ui; login,ui " becomes login and ui, and each is
				// linked to the bug once.
				keywords = keywords.replace(";",",");
				String kwt[] = keywords.split(",");
				for (int i=0;i<kwt.length;i++) {
					kwt[i] = kwt[i].trim();
				}
				Set newSet = new TreeSet(Arrays.asList(kwt));
				Iterator it = newSet.iterator();
				while (it.hasNext()){
					String kw = (String)it.next();
					// Keywords are looked up by exact content, so "UI" and "ui" become separate
					// keyword rows; the search in getBugs compares lowercased content and matches
					// both.
					Long kwId = getKeywordId(kw, con);
					con.write("insert into p_bugs_keywords(bugs_id, keyword_id) values (?,?)",new Object[]{bugId, kwId});
				}
			}
			return bugId;
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}

	private Long addBugInfo(Long bugId, Long userId, Long type, String status, Date date, String content, String stack, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
		// Resolves type through its string form as an INFOTYPE code and status as a STATE code; an
		// unknown code becomes a null id in the inserted row.
		return addBugInfo(bugId, userId, getId(getInfoTypeByCode(type.toString())), getId(getStateByCode(status)), date, content, stack, con);
	}

	private Long addBugInfo(Long bugId, Long userId, Long typeId, Long statusId, Date date, String content, String stack, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
		Long bugInfoId = con.getSequence("P_BUG_INFO_S");
		// In LOB mode the row is inserted with empty CLOBs before transactionStart. Content and,
		// when filled, the stack trace are then written through select ... for update, and the
		// transaction is committed. Every new info row starts with active='Y', so commenting on a
		// closed bug makes its newest row active again.
		if (con.needWriteLob()) {
			con.write(
					"insert into p_bug_info (" +
							"id, bugs_id, p_user_id, info_type_id, " +
							"submission_date, state_id, content, " +
							"stack_trace, active ) " +
							"values (?, ?, ?, ?, ?, ?," +
							"EMPTY_CLOB(),EMPTY_CLOB(), 'Y')",
							new Object[] {bugInfoId, bugId, userId, typeId, date, statusId});
			con.transactionStart();
			con.writeLob("select content from p_bug_info where id=? for update", new Object[] {bugInfoId}, content);
			if (Utils.isFilled(stack)) {
				con.writeLob("select stack_trace from p_bug_info where id=? for update", new Object[] {bugInfoId}, stack);
			}
			con.commit();
			con.transactionStop();
		} else {
			con.write(
					"insert into p_bug_info (" +
							"id, bugs_id, p_user_id, info_type_id, " +
							"submission_date, state_id, content, " +
							"stack_trace, active) " +
							"values (?, ?, ?, ?, ?, ?," +
							"?,?, 'Y')",
							new Object[] {bugInfoId, bugId, userId, typeId, date, statusId, content, stack});
		}
		return bugInfoId;
	}

	private Long getKeywordId (String keyword) throws PalioException {
		return getKeywordId(keyword, connector);
	}

	private Long getKeywordId (String keyword, SQLConnectable con) throws PalioException {
		// Looks the keyword up by exact content and inserts a new keyword row on a miss, so the id
		// returned refers to a stored keyword row.
		Object[] row = con.readLine("select id from p_bug_keywords where content=?", new Object[] {keyword});
		if (row != null) {
			return (Long) row[0];
		} else {
			Long keywordId = con.getSequence("P_BUG_KEYWORDS_S");
			con.write("insert into p_bug_keywords (id, content) values (?,?)", new Object[] {keywordId, keyword});
			return keywordId;
		}
	}

	private static void closeBug(Long bugId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
		// getBugs reads active from the newest info row, so after this call the bug is excluded by
		// onlyActive=true until a later info row is added.
		con.write("update P_BUG_INFO set ACTIVE='N' where bugs_id = ?", new Object[] {bugId});
	}

	private void deleteBugCategory(Long categoryId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
		con.write("delete from P_BUG_CATEGORIES where id = ?", new Object[] {categoryId});
	}

	private Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, Long bugId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {

		// Codes are turned into ids through the cache; a null or unknown code gives a null id,
		// which drops that filter rather than matching nothing.
		return getBugs(title, keywords, module, getId(getCategoryByCode(category)), getId(getPriorityByCode(priority)), after, before, getId(getStateByCode(status)), pageId, objectId, onlyActive, bugId, con);
	}

	private Collection getBugs(String title, String keywords, Long moduleId, Long categoryId,
			Long priorityId, Date after, Date before, Long stateId, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectId,Boolean onlyActive, Long bugId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {

		StringBuilder queryBuffer = new StringBuilder();
		ArrayList params = new ArrayList(10);
		// Columns: 0 id, 1 title, 2 category id, 3 module id, 4 slot for the module name, 5
		// priority id, 6 user id, 7 login, 8 creation date, 9 count of non-report info rows, 10
		// last submission date, 11 state id, 12 page, 13 object, 14 active. The i join picks each
		// bug's newest info row.
		queryBuffer.append(
				"select b.id, b.title, b.bug_category_id, b.bug_module_id, null, " +
						"b.bug_priority_id, p.id, p.login, b.creation_date, " +
						"(select count(*) from p_bug_info where bugs_id=b.id and info_type_id<>0), " +
						" i.submission_date, i.state_id, err_page_id,err_object_id, i.active " +
				" from p_users p, p_bug_info i, p_bugs b " +
				" where p.id = b.p_user_id  " +
				" and i.id = (select max(id) from p_bug_info where bugs_id=b.id)");

		// Each filter appends its and-clause and its bind value in the same order, which keeps
		// params aligned with the ? marks. For example, title "log" binds "%log%".
		if (Utils.isFilled(title)) {
			queryBuffer.append("and b.title like ? ");
			params.add("%" + title + "%");
		}
		if (Utils.isFilled(keywords)) {
			// Matches bugs linked to any of the comma-separated words, compared in lower case. For
			// example, "UI, Login" adds in (?,?) with "ui" and "login". Only commas split here,
			// not semicolons as in addBug.
			queryBuffer.append("and b.id in (select bugs_id from p_bugs_keywords where keyword_id in " +
			"(select id from p_bug_keywords where lower(content) in (");
			// TODO to_lower_case powinno pracować wzgledem regional settings oracla
			String kwt[] = keywords.split(",");
			for (int i=0;i<kwt.length;i++) {
				kwt[i] = kwt[i].trim();
				if (i > 0) {
					queryBuffer.append(',');
				}
				queryBuffer.append('?');
				params.add(kwt[i].toLowerCase());
			}
			queryBuffer.append(")))");
		}

		// A zero id means no filter, just like null, for module, category, priority and state;
		// object and page filter on any non-null value.
		if (moduleId != null && moduleId != 0) {
			queryBuffer.append("and b.bug_module_id=? ");
			params.add(moduleId);
		}
		if (categoryId != null && categoryId != 0) {
			queryBuffer.append("and b.bug_category_id=? ");
			params.add(categoryId);
		}
		if (priorityId != null && priorityId != 0) {
			queryBuffer.append("and b.bug_priority_id=? ");
			params.add(priorityId);
		}
		if (before != null) {
			queryBuffer.append("and b.creation_date<=? ");
			params.add(before);
		}
		if (after != null) {
			queryBuffer.append("and b.creation_date>=? ");
			params.add(after);
		}
		if (stateId != null && stateId != 0) {
			queryBuffer.append("and i.state_id=? ");
			params.add(stateId);
		}
		if (objectId != null) {
			queryBuffer.append("and b.err_object_id=? ");
			params.add(objectId);
		}
		if (pageId != null) {
			queryBuffer.append("and b.err_page_id=? ");
			params.add(pageId);
		}
		// onlyActive is unboxed and must not be null; it tests the active flag of the newest info
		// row.
		if (onlyActive) {
			queryBuffer.append("and i.active='Y' ");
		}
		if (bugId != null) {
			queryBuffer.append("and b.id = ? ");
			params.add(bugId);
		}
		// Newest bugs come first.
		queryBuffer.append(" order by b.creation_date desc ");
		List<Object[]> result = con.read(queryBuffer.toString(), params.toArray());
		for (Object[] row : result) {
			try {
				// Column 4 gets the module name; when the module id is null or not cached, getName
				// throws and the id itself is shown instead.
				row[4] = getName(getModuleById((Long) row[3]));
			} catch (PalioException e) {
				row[4] = row[3];
			}
			try {
				// Priority and state ids are replaced by codes; when no resource matches, the
				// exception is swallowed and the id stays, so these columns may hold either a code
				// or an id.
				row[5] = getCode(getPriorityById((Long) row[5]));
			} catch (PalioException e) {}

			try {
				row[11] = getCode(getStateById((Long) row[11]));
			} catch (PalioException e) {}
		}
		return result;
	}

	@Deprecated
	private Object[] getBug(Long bugId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
		// Replaces the priority id (slot 5) and state id (slot 9) in the row from getBug2 with
		// codes, leaving the ids in place when no resource matches.
		Object[] row = getBug2(bugId, con);
		if (row == null) {
			return null;
		}
		try {
			row[5] = getCode(getPriorityById((Long) row[5]));
		} catch (PalioException e) {}
		try {
			row[9] = getCode(getStateById((Long) row[9]));
		} catch (PalioException e) {}
		return row;
	}

	private Object[] getBug2(Long bugId, @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
		String query =
			"select b.id, b.title, b.bug_category_id, b.bug_module_id, null, " +
					"b.bug_priority_id, p.id, p.login, b.creation_date, " +
					"i.state_id, err_page_id,err_object_id" +
					" from p_users p, p_bug_info i, p_bugs b " +
					" where p.id = b.p_user_id " +
					" and i.id = (select max(id) from p_bug_info where bugs_id=b.id) " +
					" and b.id = ?";
			// Columns 0-11 match the layout that getBug documents: 9 is the state id of the newest
			// info row, 10 the page and 11 the object.
			Object[] ret = con.readLine(query,new Object[]{bugId});
			if (ret == null) {
				return null;
			}
			Object[] module = getModuleById((Long) ret[3]);
			// Slot 4 becomes the module name, or null when the module id is null or not cached.
			ret[4] = module != null ? module[1] : null;

			// Widens the 12-column row to 16 slots so that slots 12 to 15 can hold the report
			// text, stack trace, comment list and keyword string.
			Object[] ret2 = new Object[16];
			System.arraycopy(ret, 0, ret2, 0, ret.length);

			String query2 =
				"select i.content, i.stack_trace from p_users p, p_bug_info i " +
						"where p.id = i.p_user_id and i.bugs_id=? and info_type_id=0 " +
						"order by i.id";
			// Reads the info row with info_type_id 0, which is the report row written by addBug;
			// the query orders rows by id.
			Object[] zgl = con.readLine(query2, new Object[]{bugId});
			ret2[12] = zgl[0];
			ret2[13] = zgl[1];

			String query3 =
				"select p.id, p.login, i.submission_date, i.info_type_id, i.state_id, " +
						"i.content, i.stack_trace from p_users p, p_bug_info i " +
						"where p.id = i.p_user_id and i.bugs_id=? and info_type_id<>0 " +
						"order by i.id";
			// Slot 14 is a list of rows (user id, login, date, type id, state id, content, stack
			// trace), one per non-report info row, oldest first.
			ret2[14] = con.read(query3,new Object[]{bugId});

			String queryKw = "select content from p_bug_keywords where id in " +
			"(select keyword_id from p_bugs_keywords where bugs_id=?)";
			List kwl = con.read(queryKw, new Object[] {bugId});
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (Iterator it = kwl.iterator();it.hasNext();) {
				Object[] row = (Object[]) it.next();
				String kw = (String) row[0];
				if (i>0) {
					sb.append(", ");
				}
				sb.append(kw);
				i++;
			}
			// Keywords are joined with ", " in the order the query returns them, e.g. ui and login
			// give "ui, login"; a bug with no keywords gets an empty string.
			ret2[15] = sb.toString();

			return ret2;
	}

	// /////////////////////////////
	// Klasa zarządzająca zasobami //
	// /////////////////////////////

	public class BugResources {

		/**
		 * Each of the five type keys maps to its own index. All three indexes hold the same Object
		 * array {id, name, code, description, type} for a resource. The name and code indexes are
		 * TreeMaps, so their values come out sorted by key.
		 */
		private HashMap<String,HashMap<Object,Object[]>> resourceById;
		private HashMap<String,TreeMap<Object,Object[]>> resourceByName;
		private HashMap<String,TreeMap<Object,Object[]>> resourceByCode;
		private SQLConnectable con;
		/**
		 * Set only at the end of load() and cleared by reload(); while it is false, the getters
		 * load the cache lazily.
		 */
		private boolean loaded = false;

		/**
		 * This constructor leaves con unset, so con must be assigned before the first lookup,
		 * which triggers load().
		 */
		public BugResources () {
			preload();
		}

		public BugResources(SQLConnectable connector) {
			con = connector;
			preload();
		}

		/**
		 * Creates empty indexes for the five supported types. add, update, delete and every getter
		 * reject any other type with "Invalid resource Type".
		 */
		private void preload () {
			resourceById = new HashMap<String,HashMap<Object,Object[]>>();
			resourceById.put("PRIORITY",new HashMap<Object,Object[]>());
			resourceById.put("CATEGORY",new HashMap<Object,Object[]>());
			resourceById.put("MODULE",new HashMap<Object,Object[]>());
			resourceById.put("STATE",new HashMap<Object,Object[]>());
			resourceById.put("INFOTYPE",new HashMap<Object,Object[]>());

			resourceByName = new HashMap<String,TreeMap<Object,Object[]>>();
			resourceByName.put("PRIORITY",new TreeMap<Object,Object[]>());
			resourceByName.put("CATEGORY",new TreeMap<Object,Object[]>());
			resourceByName.put("MODULE",new TreeMap<Object,Object[]>());
			resourceByName.put("STATE",new TreeMap<Object,Object[]>());
			resourceByName.put("INFOTYPE",new TreeMap<Object,Object[]>());


			resourceByCode = new HashMap<String,TreeMap<Object,Object[]>>();
			resourceByCode.put("PRIORITY",new TreeMap<Object,Object[]>());
			resourceByCode.put("CATEGORY",new TreeMap<Object,Object[]>());
			resourceByCode.put("MODULE",new TreeMap<Object,Object[]>());
			resourceByCode.put("STATE",new TreeMap<Object,Object[]>());
			resourceByCode.put("INFOTYPE",new TreeMap<Object,Object[]>());
		}

		/**
		 * Unlike the constructor, this loads eagerly, so database errors surface from reload
		 * itself.
		 */
		private void reload () throws PalioException {
			this.loaded = false;
			this.resourceById.clear();
			this.resourceByName.clear();
			this.resourceByCode.clear();
			preload();
			load();
		}

		private void load () throws PalioException {
			LinkedList results = con.read(
					"select ID, NAME, CODE, DESCRIPTION, TYPE " +
					"from P_BUG_RESOURCES");

			// Two fixed INFOTYPE rows with codes "0" and "1" are appended after the table rows, so
			// in the maps they replace any table row with the same id, name or code.
			results.add(new Object[]{LONG_ZERO, "B\u0142\u0105d", "0", "Informacja o b\u0142\u0119dzie","INFOTYPE"});
			results.add(new Object[]{LONG_ONE, "Komentarz", "1", "Komentarz do b\u0142\u0119du","INFOTYPE"});

			for (Iterator i = results.iterator();i.hasNext();) {
				Object[] row = (Object[])i.next();
				// Rows whose TYPE is not one of the five keys are skipped, and a resource without
				// a code is indexed by id and name only. When two rows of one type share a name or
				// code, the later row wins that key.
				if (this.resourceById.containsKey(row[4])) {
					((Map<Object,Object[]>)this.resourceById.get(row[4])).put(row[0],row);
					((Map<Object,Object[]>)this.resourceByName.get(row[4])).put(row[1],row);
					if (row[2] != null) ((Map<Object,Object[]>)this.resourceByCode.get(row[4])).put(row[2],row);
				}
			}
			this.loaded = true;
		}

		public Long addResource(String resourceType,String name,String code,String description) throws PalioException {
			if (this.resourceById.containsKey(resourceType)){
				Long id = con.getSequence("P_BUG_RESOURCES_S");
				Object[] row = new Object[]{id, name, code, description, resourceType};
				// The array bound to the insert is the same array stored in the cache. The cache
				// is updated even before the first load, and a later load() re-reads every row and
				// replaces it by key.
				con.write(
						"insert into p_bug_resources " +
						" (id, name, code, description,type ) " +
						" values (?, ?, ?, ?, ?)", row);
				((Map<Object,Object[]>)this.resourceById.get(resourceType)).put(id,row);
				((Map<Object,Object[]>)this.resourceByName.get(resourceType)).put(name,row);
				if (code != null) ((Map<Object,Object[]>)this.resourceByCode.get(resourceType)).put(code,row);
				return id;
			} else {
				throw new PalioException("Invalid resource Type");
			}
		}

		public Long updateResource(Long id, String resourceType,String name,String code,String description) throws PalioException {
			if (this.resourceById.containsKey(resourceType)){
				con.write (
						"update p_bug_resources set " +
								"type=?, name=?, code=?, description=? " +
								"where id=?",
								new Object[]{resourceType, name, code, description, id});
				Object[] row = new Object[]{id, name, code, description, resourceType};
				// The old name and code keys are removed before the new row is stored, so a rename
				// or recode leaves no stale entry. The old row is looked up only under the given
				// type.
				Object[] old = ((Map<Object,Object[]>)this.resourceById.get(resourceType)).get(id);
				if (old != null) {
					if (old[1] != null) ((Map<Object,Object[]>)this.resourceByName.get(resourceType)).remove(old[1]);
					if (old[2] != null) ((Map<Object,Object[]>)this.resourceByCode.get(resourceType)).remove(old[2]);
				}
				((Map<Object,Object[]>)this.resourceById.get(resourceType)).put(id,row);
				((Map<Object,Object[]>)this.resourceByName.get(resourceType)).put(name,row);
				if (code != null) ((Map<Object,Object[]>)this.resourceByCode.get(resourceType)).put(code,row);
				return id;
			} else {
				throw new PalioException("Invalid resource Type");
			}
		}

		public Long delResource (Long id, String resourceType) throws PalioException {
			// Looking up through getResourceById loads the cache first. An unknown type or id then
			// fails before anything is deleted from the table.
			Object[] row = this.getResourceById(resourceType, id);
			if (row != null){
				con.write("delete from p_bug_resources where id=?",new Object[]{id});
				((Map<Object,Object[]>)this.resourceById.get(resourceType)).remove(id);
				((Map<Object,Object[]>)this.resourceByName.get(resourceType)).remove(row[1]);
				if (row[2] != null) ((Map<Object,Object[]>)this.resourceByCode.get(resourceType)).remove(row[2]);
				return id;
			} else {
				throw new PalioException("Brak elementu o ID:" + id + " i Typie:" + resourceType + " do usuni\u0119cia.");
			}
		}

		public Object[] getResourceById(String resourceType,Long id) throws PalioException {
			// A null key returns null before any loading, which is how getId and the search
			// methods let an absent code fall through as a null id.
			if(id == null) return null;
			if (!this.loaded) this.load();
			if (this.resourceById.containsKey(resourceType)){
				return ((Map<Object,Object[]>)this.resourceById.get(resourceType)).get(id);
			} else {
				throw new PalioException("Invalid resource Type");
			}
		}

		public Object[] getResourceByName(String resourceType,String name) throws PalioException {
			if(name == null) return null;
			if (!this.loaded) this.load();
			if (this.resourceByName.containsKey(resourceType)){
				return ((Map<Object,Object[]>)this.resourceByName.get(resourceType)).get(name);
			} else {
				throw new PalioException("Invalid resource Type");
			}
		}

		public Object[] getResourceByCode(String resourceType,String code) throws PalioException {
			if(code == null) return null;
			if (!this.loaded) this.load();
			if (this.resourceByCode.containsKey(resourceType)){
				return ((Map<Object,Object[]>)this.resourceByCode.get(resourceType)).get(code);
			} else {
				throw new PalioException("Invalid resource Type");
			}
		}

		public Collection<Object[]> getResourceByType(String resourceType) throws PalioException {
			if(resourceType == null) return null;
			if (!this.loaded) this.load();
			// Lists from the code index, so only resources with a code appear, sorted by code; the
			// collection is a live view that changes as the cache changes.
			if (this.resourceByCode.containsKey(resourceType)){
				return ((Map<Object,Object[]>)this.resourceByCode.get(resourceType)).values();
			} else {
				throw new PalioException("Invalid resource Type");
			}
		}
	}

	public void reloadModuleResources() throws PalioException {
		// Throws away all cached resources and reads them again at once from the current
		// connector.
		bugResources.reload();
	}


	public void setDefaultConnector(String name) throws PalioException {
		SQLPalioConnector con = (SQLPalioConnector) instance.getConnector(name);
		if (con == null) {
			throw new PalioException("Brak konektora o nazwie \""+name+"\"");
		} else {
			// The module connector and the cache connector are replaced together and the cache is
			// reloaded, so cached ids and codes come from the new database.
			connector = con;
			bugResources.con = connector;
			bugResources.reload();
		}
	}

	// /////////////////////////////
	// NOWE API do obsługi modułu  //
	// /////////////////////////////

	// ADDERS

	public Long addModule(String name,String code,String description)
		throws PalioException {
		// The adders, updaters and deleters below differ only in the type key they pass to the
		// cache, which writes to the database and updates its indexes in the same call.
		return bugResources.addResource("MODULE",name,code,description);
	}

	public Long addCategory(String name,String code,String description)
		throws PalioException {
		return bugResources.addResource("CATEGORY",name,code,description);
	}

	public Long addState(String name,String code,String description)
		throws PalioException {
		return bugResources.addResource("STATE",name,code,description);
	}

	public Long addPriority(String name,String code,String description)
		throws PalioException {
		return bugResources.addResource("PRIORITY",name,code,description);
	}

	public Long addInfoType(String name,String code,String description)
		throws PalioException{
		return bugResources.addResource("INFOTYPE",name,code,description);
	}

	// UPDATERS

	public Long updateModule(Long ID, String name,String code,String description)
		throws PalioException {
		return bugResources.updateResource(ID, "MODULE",name,code,description);
	}

	public Long updateCategory(Long ID, String name, String code, String description)
			throws PalioException {
		return bugResources.updateResource(ID, "CATEGORY",name,code,description);
	}

	public Long updateState(Long ID, String name, String code, String description)
			throws PalioException {
		return bugResources.updateResource(ID, "STATE",name,code,description);
	}

	public Long updatePriority(Long ID, String name, String code, String description)
			throws PalioException {
		return bugResources.updateResource(ID, "PRIORITY",name,code,description);
	}

	public Long updateInfoType(Long ID, String name, String code, String description)
			throws PalioException {
		return bugResources.updateResource(ID, "INFOTYPE",name,code,description);
	}

	// DELETATORS

	public Long delModule(Long ID) throws PalioException {
		return bugResources.delResource(ID,"MODULE");
	}

	public Long delCategory(Long ID) throws PalioException {
		return bugResources.delResource(ID,"CATEGORY");
	}

	public Long delState(Long ID) throws PalioException {
		return bugResources.delResource(ID,"STATE");
	}

	public Long delPriority(Long ID) throws PalioException {
		return bugResources.delResource(ID,"PRIORITY");
	}

	public Long delInfoType(Long ID) throws PalioException {
		return bugResources.delResource(ID,"INFOTYPE");
	}

	// GETERS BY ID
		public Object[] getModuleById(Long ID) throws PalioException {
		// Getters return the cached row array itself, so a caller that changes its elements
		// changes what every later lookup sees.
		return bugResources.getResourceById("MODULE",ID);
	}

	public Object[] getCategoryById(Long ID) throws PalioException {
		return bugResources.getResourceById("CATEGORY",ID);
	}

	public Object[] getStateById(Long ID) throws PalioException {
		return bugResources.getResourceById("STATE",ID);
	}

	public Object[] getPriorityById(Long ID) throws PalioException {
		return bugResources.getResourceById("PRIORITY",ID);
	}

	public Object[] getInfoTypeById(Long ID)
	throws PalioException{
		return bugResources.getResourceById("INFOTYPE",ID);
	}

	// GETERS BY NAME
		public Object[] getModuleByName(String name) throws PalioException {
		return bugResources.getResourceByName("MODULE",name);
	}

	public Object[] getCategoryByName(String name) throws PalioException {
		return bugResources.getResourceByName("CATEGORY",name);
	}

	public Object[] getStateByName(String name) throws PalioException {
		return bugResources.getResourceByName("STATE",name);
	}

	public Object[] getPriorityByName(String name) throws PalioException {
		return bugResources.getResourceByName("PRIORITY",name);
	}

	public Object[] getInfoTypeByName(String name)
	throws PalioException{
		return bugResources.getResourceByName("INFOTYPE",name);
	}

	// GETERS BY CODE
		public Object[] getModuleByCode(String code) throws PalioException {
		return bugResources.getResourceByCode("MODULE",code);
	}

	public Object[] getCategoryByCode(String code) throws PalioException {
		return bugResources.getResourceByCode("CATEGORY",code);
	}

	public Object[] getStateByCode(String code) throws PalioException {
		return bugResources.getResourceByCode("STATE",code);
	}

	public Object[] getPriorityByCode(String code) throws PalioException {
		return bugResources.getResourceByCode("PRIORITY",code);
	}

	public Object[] getInfoTypeByCode(String code)
	throws PalioException{
		return bugResources.getResourceByCode("INFOTYPE",code);
	}

	// GENERIC GETERS

	public Collection getModules() throws PalioException {
		// Like getResourceByType, these lists contain only resources that have a code.
		return bugResources.getResourceByType("MODULE");
	}

	public Collection getCategories() throws PalioException {
		return bugResources.getResourceByType("CATEGORY");
	}

	public Collection getStates() throws PalioException {
		return bugResources.getResourceByType("STATE");
	}

	public Collection getPriorities() throws PalioException {
		return bugResources.getResourceByType("PRIORITY");
	}

	public Collection getInfoTypes() throws PalioException {
		return bugResources.getResourceByType("INFOTYPE");
	}

	// GETERS BY SPECIFIED COLUMN
		public static Long getId(Object[] resource) throws PalioException {
		// Returns null for a missing resource, while the other column getters throw, so a lookup
		// that finds nothing becomes a null id for filters and inserts.
		if (resource == null)
		 return null;
		return (Long)resource[0];
	}

	public static String getName(Object[] resource) throws PalioException {
		if (resource == null)
		 throw new PalioException("No resource");
		// Column indexes follow the row layout {id, name, code, description, type} used by
		// BugResources.
		return (String)resource[1];
	}

	public static String getCode(Object[] resource) throws PalioException {
		if (resource == null)
		 throw new PalioException("No resource");
		return (String)resource[2];
	}

	public static String getDescription(Object[] resource) throws PalioException {
		if (resource == null)
		 throw new PalioException("No resource");
		return (String)resource[3];
	}

	public static String getType(Object[] resource) throws PalioException{
		if (resource == null)
		 throw new PalioException("No resource");
		return (String)resource[4];
	}

}
