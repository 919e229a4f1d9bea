package palio.modules;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.pelements.PSession;

/**
* Module for Palio - Engine for I18N and L10N features.
* It is based on contents of P_LANGS, P_LANG_CATEGORIES, P_LANG_STRINGS tables.
* <p>Translations read from the database are kept in the Cache module.
* All translations can be preloaded on startup with the loadAllOnStartup config parameter.
* <p>Module also allows import/export of translations into XLS.
*/

public class Lang extends Module {
	
	/** Module version */
	private static final String VERSION = "2.1.0";
	
	/** Session parameter holding the default language */ 
	public static final String LANGUAGE_DEFAULT = "LANGUAGE_DEFAULT";
	
	/** Request parameter holding the language code */
	public static final String LANGUAGE_PARAM = "lang.languageCode";
	
	/** Category of languages for page/form/... */
	public static final String CATEGORY_PARAM = "lang.languageCategoryCode";
	
	/**
	 * Cache name for languages module
	 */
	public static final String CACHE_NAME="module.lang.main";
	
	/** Refference to Cache module */
	private Cache cache;
	
	/** Refference to XLS module */
	private XLS xls;

	private final boolean insertIfNotExists;
	
	private static final String SELECT_VALUE_L_SQL =
		"select ls.VALUE from P_LANGS l, P_LANG_STRINGS ls where "
		+"l.ID=ls.LANG_ID and ls.CATEGORY_ID is null "
		+"and l.CODE=? and ls.NAME=?";

	private static final String SELECT_VALUE_LC_SQL =
		"select ls.VALUE from P_LANGS l, P_LANG_STRINGS ls, P_LANG_CATEGORIES lc where "
		+"l.ID=ls.LANG_ID and lc.ID=ls.CATEGORY_ID "
		+"and l.CODE=? and lc.CODE=? and ls.NAME=?";

	/**
	 * Tells getTranslation not to return the key when translaion was not found,
	 * but return null.
	 */
	private final static String MODE_RETURN_NULL_IF_NOT_EXISTS =
		"RETURN_NULL_IF_NOT_EXISTS";

	private final static String MODE_INSERT_IF_NOT_EXISTS = "INSERT_IF_NOT_EXISTS";
	private final static String MODE_DEFAULT = "DEFAULT";

	private static final String SELECT_ALL_SQL =
			"select (select CODE from P_LANG_CATEGORIES where ID=ls.CATEGORY_ID) as cat, "
					+"(select CODE from P_LANGS where ID=ls.LANG_ID) as lang, "
					+"ls.NAME, ls.VALUE "
					+"from P_LANG_STRINGS ls "
					+"order by cat, name, lang";
	private static final String UPDATE_VALUE_L_SQL =
			"update P_LANG_STRINGS set VALUE=? where "
					+"LANG_ID=(select ID from P_LANGS where CODE=?) and CATEGORY_ID is null and NAME=?";
	private static final String UPDATE_VALUE_LC_SQL =
			"update P_LANG_STRINGS set VALUE=? where "
					+"LANG_ID=(select ID from P_LANGS where CODE=?) and CATEGORY_ID=(select ID from P_LANG_CATEGORIES where CODE=?) and NAME=?";
	private static final String SELECT_LANG_LIST_SQL =
			"select ID,CODE,NAME from P_LANGS order by CODE";
	private static final String SELECT_LANG_BY_CODE_SQL =
			"select ID from P_LANGS where CODE=?";
	private static final String SELECT_LANG_BY_ID_SQL =
			"select CODE from P_LANGS where ID=?";
	private static final String INSERT_LANG_SQL =
			"insert into P_LANGS(ID, CODE, NAME, STATUS) values(?, ?, ?, ?)";
	private static final String SELECT_CATEGORY_LIST_SQL =
			"select ID,CODE from P_LANG_CATEGORIES order by CODE";
	private static final String SELECT_CATEGORY_SQL =
			"select ID from P_LANG_CATEGORIES where CODE=?";
	private static final String INSERT_CATEGORY_SQL =
			"insert into P_LANG_CATEGORIES(ID, PARENT_ID, CODE, NAME, GROUP_NAME) values(?, ?, ?, ?, ?)";
	private static final String INSERT_VALUE_SQL =
			"insert into P_LANG_STRINGS(ID, LANG_ID, CATEGORY_ID, NAME, VALUE) values(?, ?, ?, ?, ?)";
	private static final String SELECT_TRANSLATIONS_BY_LANG_AND_VALUE_SQL =
			"select C.CODE,S.NAME,S.VALUE from P_LANG_STRINGS S left outer join P_LANG_CATEGORIES C on S.CATEGORY_ID=C.ID where S.VALUE=? and S.LANG_ID=(select ID from P_LANGS where CODE=?) order by C.CODE,S.NAME";
	private static final String SELECT_TRANSLATIONS_BY_LANG_AND_VALUE_IGNORE_CASE_SQL =
			"select C.CODE,S.NAME,S.VALUE from P_LANG_STRINGS S left outer join P_LANG_CATEGORIES C on S.CATEGORY_ID=C.ID where lower(S.VALUE)=? and S.LANG_ID=(select ID from P_LANGS where CODE=?) order by C.CODE,S.NAME";
	private static final String SELECT_TRANSLATIONS_BY_LANG_AND_CATEGORY_SQL =
			"select C.CODE,S.NAME,S.VALUE from P_LANG_CATEGORIES C, P_LANG_STRINGS S where S.CATEGORY_ID=C.ID and C.CODE = ? and S.LANG_ID=(select ID from P_LANGS where CODE=?) order by C.CODE,S.NAME";
	private static final String SELECT_TRANSLATIONS_BY_LANG_AND_EMPTY_CATEGORY_SQL =
			"select '',S.NAME,S.VALUE from P_LANG_STRINGS S where S.CATEGORY_ID is null and S.LANG_ID=(select ID from P_LANGS where CODE=?) order by S.NAME";
	private static final String SELECT_TRANSLATIONS_BY_CATEGORY_AND_KEY_SQL =
			"select L.CODE, S.VALUE from P_LANG_STRINGS S, P_LANGS L where S.LANG_ID = L.ID and S.CATEGORY_ID=(select ID from P_LANG_CATEGORIES where CODE=?) AND S.NAME = ?";
	private static final String SELECT_TRANSLATIONS_BY_EMPTY_CATEGORY_AND_KEY_SQL =
			"select L.CODE, S.VALUE from P_LANG_STRINGS S, P_LANGS L where S.LANG_ID = L.ID and S.CATEGORY_ID is null AND S.NAME = ?";
	private static final String DELETE_TRANSLATION = "delete from P_LANG_STRINGS where name = ? and CATEGORY_ID IS NULL";
	private static final String DELETE_TRANSLATION_WITH_CATEGORY = "delete from P_LANG_STRINGS where name = ? and CATEGORY_ID = (select ID from P_LANG_CATEGORIES where CODE = ?)";

	public Lang(Instance instance, Properties params) throws PalioException {
		super(instance, params);

		// Read once at construction. It decides the mode used by the getTranslation overloads that
		// take no mode.
		insertIfNotExists = Boolean.valueOf(getConfigParam("insertIfNotExists"));
		// The cache is filled before the first lookup. Boolean.valueOf is false for a missing
		// parameter or any text other than "true" (any case).
		if (Boolean.valueOf(getConfigParam("loadAllOnStartup"))) loadAll();
	}

	/**
	 * Return Module version.
	 * @see Module
	 */
	@Override
	public String getVersion() {
		return VERSION;
	}
	
	/**
	 * Get translation from Cache or null if it is not in module's cache.
	 * 
	 * @param key cache key (see makeCacheKey)
	 * @return cached translation or null
	 */
	private String getFromCache(String key) throws PalioException {
		if (!getCache().isCacheCreated(CACHE_NAME)) {
			return null;
		}
		return (String)getCache().get(CACHE_NAME, key);
	}
	
	/**
	 * Put the object into Cache.
	 * 
	 * @param key
	 * @param value
	 * @throws PalioException
	 */
	private void putIntoCache(String key, String value) throws PalioException {
		// The cache is created lazily on the first write. getFromCache only reports a miss when
		// the cache does not exist yet.
		if (!getCache().isCacheCreated(CACHE_NAME)) {
			getCache().createSimpleCache(CACHE_NAME);
		}
		getCache().put(CACHE_NAME, key, value);
	}
	
	/**
	 * Prepare String key for caching.
	 * @param languageCode
	 * @param categoryCode
	 * @param key
	 * @return cache key
	 */
	private String makeCacheKey(String languageCode, String categoryCode, String key) {
		assert (languageCode!=null && key!=null) : "languageCode and key cannot be null";  
		// Example: ("en", null, "title") gives "en_default_title", and ("en", "menu", "title")
		// gives "en_menu_title". loadAll builds the same keys, so preloaded entries are hit by
		// _get.
		return new StringBuilder(languageCode)
			.append("_")
			.append((categoryCode==null)?"default":categoryCode)
			.append("_").append(key).toString();
	}
	
	/**
	 * Gets raw value (or null if does not exists) from Cache or database.
	 * This is main module method.
	 * 
	 * @param key
	 * @param languageCode
	 * @param categoryCode
	 * @return value or null
	 * @throws PalioException
	 */
	private String _get(String key, String languageCode, String categoryCode)
		throws PalioException {
		
		assert (languageCode!=null && key!=null) : "languageCode and key cannot be null";
		// An empty category is treated as null, so "" and null share one cache key and the global
		// SQL.
		if (categoryCode!=null && categoryCode.length()==0) categoryCode=null;
		String cacheKey = makeCacheKey(languageCode, categoryCode, key);
		String altCacheKey = null;
		
		//Search in cache
		String value = getFromCache(makeCacheKey(languageCode, categoryCode, key));
		if (value!=null) {
			return value;
		}
		
		PalioConnectable conn=instance.getPalioConnector();
		Object[] rslt;
		if (categoryCode==null) {
			rslt = conn.readLine(SELECT_VALUE_L_SQL, new Object[]{languageCode, key});			
		}
		else {
			rslt = conn.readLine(SELECT_VALUE_LC_SQL,
				new Object[]{languageCode, categoryCode, key});
						
			//Use global category if translation not found on the where we want to search
			if (rslt==null) {
				//Check if global category cache exists
				value = getFromCache(makeCacheKey(languageCode, null, key));
				if (value!=null) {
					return value;
				}
				//no global category cached, so requery and set there altCacheKey
				altCacheKey = makeCacheKey(languageCode, null, key);
				rslt = conn.readLine(SELECT_VALUE_L_SQL, new Object[]{languageCode, key});							
			}
		}
		
		if (rslt!=null) {
			value = (String)rslt[0];
			// A null VALUE is cached as "" because getFromCache returns null for a miss. Storing
			// null would make an existing empty row look missing and re-query every time.
			if (value==null) value="";
			putIntoCache(cacheKey, value);
			if (altCacheKey!=null) putIntoCache(altCacheKey, value);
			return value;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns translation for key from current category of current language.
	 * 
	 * @param key
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key) throws PalioException {
		return getTranslation(key, null, (String)null);
	}

	/**
	 * Returns translation for key from given category and 
	 * current language.
	 * 
	 * @param key
	 * @param categoryCode
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key, String categoryCode) throws PalioException {
		return getTranslation(key, categoryCode, (String)null);
	}

	/**
	 * Returns translation for key from given category and language.
	 * 
	 * @param key
	 * @param categoryCode
	 * @param languageCode
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key, String categoryCode, String languageCode) throws PalioException {
		return getTranslation(key, categoryCode, languageCode, insertIfNotExists ? MODE_INSERT_IF_NOT_EXISTS : null);
	}

	/**
	 * This is the main function used also by get...
	 * 
	 * @param key
	 * @param categoryCode
	 * @param languageCode
	 * @param mode
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key, String categoryCode, String languageCode,
		String mode)
		throws PalioException {

		if (languageCode==null) languageCode = currentLanguage();
		if (categoryCode==null) categoryCode = currentCategory();
		String value = _get(key, languageCode, categoryCode);

		// An empty stored value is handled like a missing one. In insert mode an existing empty
		// row is then overwritten with the key.
		if (value!=null && !"".equals(value)) {
			return value;
		}
		else {
			if (MODE_RETURN_NULL_IF_NOT_EXISTS.equals(mode)) {
				return null;
			}
			else if (MODE_INSERT_IF_NOT_EXISTS.equals(mode)) {
				// The key itself becomes the stored value, so later lookups return the key without
				// reaching this branch.
				_set(key, languageCode, categoryCode, key);
				return key;
			}
			else {
				// Example: key "title" in language "en" with no category gives "en##title", and
				// with category "menu" gives "en#menu#title".
				return languageCode+"#"+((categoryCode==null)?"":categoryCode)+"#"+key;
			}
		}
	}

	/**
	 * Format the message pattern with given parameters.
	 * Non-String parameters are converted with Palio.toString.
	 * @param pattern
	 * @param params
	 * @return
	 */
	private static String formatMessage(String pattern, Object[] params) {
		if (pattern == null) return null;
		if (params == null) return pattern;
		// The caller's array is copied only once a non-String parameter is met, and is never
		// modified. Elements before index i are copied then, because until that point they were
		// only checked. A null element is not a String, so it also goes through Palio.toString.
		Object[] copy = null;
		int s = params.length;
		for (int i = 0; i < s; i++) {
			if (params[i] instanceof String) {
				if (copy != null) copy[i] = params[i];
			} else {
				if (copy == null) {
					copy = new Object[params.length];
					if (i >= 1) System.arraycopy(params, 0, copy, 0, i);
				}
				copy[i] = Palio.toString(params[i]);
			}
		}
		return MessageFormat.format(pattern, (copy != null) ? copy : params);
	}

	/**
	 * Get translation formatted.
	 * 
	 * @param key
	 * @param params
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key, Object[] params) throws PalioException {
		return formatMessage(getTranslation(key, null, (String)null), params);
	}

	/**
	 * Get translation forrmatted.
	 * 
	 * @param key
	 * @param categoryCode
	 * @param params
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key, String categoryCode, Object[] params) throws PalioException {

		return formatMessage(getTranslation(key, categoryCode, (String)null), params);
	}

	/**
	 * Get translation forrmatted.
	 * 
	 * @param key
	 * @param categoryCode
	 * @param params
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key, String categoryCode, Object[] params, String mode)
		throws PalioException {

		return formatMessage(getTranslation(key, categoryCode, (String)null, mode), params);
	}

	/**
	 * Get translation forrmatted.
	 * 
	 * @param key
	 * @param categoryCode
	 * @param languageCode
	 * @param params
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key, String categoryCode, String languageCode,
		Object[] params)
		throws PalioException {

		return formatMessage(getTranslation(key, categoryCode, languageCode), params);
	}

	/**
	 * Get translation forrmatted.
	 * 
	 * @param key
	 * @param categoryCode
	 * @param languageCode
	 * @param params
	 * @param mode
	 * @return
	 * @throws PalioException
	 */
	public String getTranslation(String key, String categoryCode, String languageCode,
		Object[] params, String mode)
		throws PalioException {

		return formatMessage(getTranslation(key, categoryCode, languageCode, mode), params);
	}

	/**
	 * Set language only for the current request.
	 * 
	 * @param code
	 * @throws PalioException
	 */
	public void setLanguage(String code) throws PalioException {
		Palio.setParam(LANGUAGE_PARAM, code);
	}

	/**
	 * Set default language for the current session.
	 * 
	 * @param code
	 * @throws PalioException
	 */
	public void setLanguageSession(String code) throws PalioException {
		Instance.getCurrent().setSessionParam(LANGUAGE_DEFAULT, code);
	}

	/**
	 * Deprecated, use getLanguage() instead.
	 * @return
	 * @throws PalioException
	 */
	@Deprecated
	public String currentLanguage() throws PalioException {
		return getLanguage();
	}

	/**
	 * Get currently set language - see setLanguage()
	 * 
	 * @return
	 * @throws PalioException
	 */
	public String getLanguage() throws PalioException {

		// Order of precedence: request parameter, then the instance-specific cookie, then the
		// session default (a Long is resolved as a P_LANGS id, anything else is taken as the
		// code), then the logged-in user's locale, then the instance locale.
		Object paramValue = Palio.getParam(LANGUAGE_PARAM);
		if (Palio.isNotNull(paramValue)) return (String)paramValue;

		String cookieValue = Page.getCookie(getCookieLanguageParamName());
		if (Palio.isNotNull(cookieValue)) return cookieValue;
		
		PSession session = Instance.getCurrent().getSession(); 
		if (session != null) {
			Object languageFromSession = session.getParam(LANGUAGE_DEFAULT);
			if (languageFromSession != null) {
				if (languageFromSession instanceof Long) {
					// A Long in the session is a P_LANGS id. It resolves to null when no language
					// has that id.
					return getLanguageCode((Long) languageFromSession);
				} else {
					return (String) languageFromSession;					
				}
			} else if (session.getUserID() != null) {
				return session.getLocale().getLanguage();
			}
		}
		
		return instance.getLocale().getLanguage();
	}

	/**
	 * Get currently set category code.
	 * Category may be not set (in this case null value is returned, not instance code).
	 */
	private String currentCategory() {
		// There is no fallback to the page or instance: without the request parameter, the lookup
		// uses the global category.
		Object paramValue = Palio.getParam(CATEGORY_PARAM);
		if (Palio.isNotNull(paramValue)) return (String)paramValue; 
		else return null;
	}

	/**
	 * Set the current page code as current translation category.
	 * This is usualy used when <b>all</b> parameters of a given page are
	 * located in a give category.
	 */
	@Deprecated
	public void setCurrentPageCodeAsCurrentCategory() {
		Palio.setParam(CATEGORY_PARAM, Instance.getCurrent().getPageCode());
	}

	/**
	 * Import byte array containing XLS file into Lang module.
	 * @param input
	 * @throws PalioException
	 */
	public void importTranslations(byte[] input) throws PalioException {

		final XLS xls = getXLS();
		xls.setWorkbook(input);

		//($category | #),$key,(#|$lang_code)...
		Object[] firstRow = xls.getRow(0l, 0l);
		LinkedList<Object[]> list = xls.getRows(0l, 1l);

		for (Object[] row : list) {
			String categoryCode = (String)row[0];
			String key = (String)row[1];
			if (Palio.isNull(key)) continue;
			for (int i = 2; i < row.length; i++) {
				if (!Palio.isNull(firstRow[i])) {
					_set(key, (String)firstRow[i], categoryCode, (String)row[i]);
				}
			}
		}
		// The whole cache is dropped after import. This also removes values _get stored under
		// category keys from the global fallback, which the per-row _set calls do not refresh.
		getCache().clear(CACHE_NAME);
	}

	/**
	 * Export all values from Lang Module into XLS.
	 * @return
	 * @throws PalioException
	 */
	public byte[] exportTranslations() throws PalioException {

		final XLS xls = getXLS();
		xls.setWorkbook();
		// Incremented before each write, so data rows start at sheet row 1 and row 0 stays for the
		// header.
		long currentRow = 0;
		long currentLangIndex = 2; // first language column
		String currentCategory = null;
		String currentKey = null;
		Map<String, Long> langs = new HashMap<String, Long>();

		List<Object[]> rslt = instance.getPalioConnector().read(SELECT_ALL_SQL);

		// SELECT_ALL_SQL orders by cat, name, lang, so all languages of one key arrive
		// consecutively. A new sheet row starts when the key changes or, for the same key, when
		// the category changes.
		for (Object[] row : rslt) {

			String _lang = (String)row[1];

			// is a new Key
			if (!row[2].equals(currentKey)) {
				currentKey = (String)row[2];
				currentCategory = (String)row[0];
				// add new line, category (if any) and key
				currentRow++;
				xls.setCellValue(0l, currentRow, 0l, row[0]);
				xls.setCellValue(0l, currentRow, 1l, row[2]);
			} else {
				if (row[0] != null) {
					if (!row[0].equals(currentCategory)) {
						currentCategory = (String)row[0];
						// add new line, category
						currentRow++;
						xls.setCellValue(0l, currentRow, 0l, row[0]);
						xls.setCellValue(0l, currentRow, 1l, row[2]);
					}
				} else {
					if (currentCategory != null) {
						currentCategory = null;
						// add new line, category
						currentRow++;
						xls.setCellValue(0l, currentRow, 0l, row[0]);
						xls.setCellValue(0l, currentRow, 1l, row[2]);
					}
				}
			}

			// check if lang exists
			if (langs.get(_lang) == null) {
				// Language columns are assigned in order of first appearance, starting at column
				// 2. The header row 0 is written after the loop, once every language is known.
				langs.put((String)row[1], currentLangIndex++);
			}

			// add value
			xls.setCellValue(0l, currentRow, langs.get(_lang), row[3]);
		}
		for (Map.Entry<String, Long> entry : langs.entrySet()) {
			xls.setCellValue(0l, 0l, entry.getValue(), entry.getKey());
		}
		return xls.getWorkbookBytes();
	}

	/**
	 * Load all translations into Cache.
	 * Called on Module startup when loadAllOnStartup is set.
	 * 
	 * @throws PalioException
	 */
	private void loadAll() throws PalioException 
	{
		if (!getCache().isCacheCreated(CACHE_NAME))
			getCache().createSimpleCache(CACHE_NAME);			

		List<Object[]> rslt = instance.getPalioConnector().read(SELECT_ALL_SQL);
		// The capacity equals the row count with load factor 1, so the map is not rehashed while
		// being filled. Columns are cat, lang, name, value as selected by SELECT_ALL_SQL.
		Map<Object, Object> entries = new HashMap<Object, Object>(rslt.size(), 1);
		for (Object[] row : rslt) {
			entries.put(makeCacheKey((String)row[1], (String)row[0], (String)row[2]), row[3]);
		}
		getCache().putAll(CACHE_NAME, entries);
	}
	
	/**
	 * Add or change a value in database.
	 * An existing value is changed only when doUpdate is set.
	 * 
	 * @param key
	 * @param languageCode
	 * @param categoryCode
	 * @param value
	 * @param doUpdate
	 * @throws PalioException
	 */
	
	private void _set(String key, String languageCode, String categoryCode, String value)
		throws PalioException {
		_set(key, languageCode, categoryCode, value, true);
	}
	
	private void _set(String key, String languageCode, String categoryCode, String value,
		boolean doUpdate)
		throws PalioException {
		
		assert (languageCode!=null && key!=null) : "languageCode and key cannot be null";
		if (categoryCode!=null && categoryCode.length()==0) categoryCode=null;

		PalioConnectable conn=instance.getPalioConnector();
		String currentValue = _get(key, languageCode, categoryCode);
		// The value returned by _get may have come from the global fallback rather than from this
		// category. Re-reading the category row here makes such a value count as absent, so a
		// category-specific row is inserted instead of running the category UPDATE, which would
		// match no row.
		if (currentValue!=null && categoryCode!=null
			&& conn.readLine(SELECT_VALUE_LC_SQL, new Object[]{languageCode, categoryCode, key})==null) currentValue = null;
		if (currentValue!=null) {
			//Translation already exists
			if (doUpdate && !currentValue.equals(value)) {
				if (categoryCode==null) {
					conn.write(UPDATE_VALUE_L_SQL, new Object[]{value, languageCode, key});
				}
				else {
					conn.write(UPDATE_VALUE_LC_SQL,
						new Object[]{value, languageCode, categoryCode, key});
				}
				putIntoCache(makeCacheKey(languageCode, categoryCode, key), value);
			}
		}
		else {
			//Check if language exists
			Long langId;
			Object[] rslt = conn.readLine(SELECT_LANG_BY_CODE_SQL, new Object[]{languageCode});
			if (rslt!=null) {
				// A missing language is created with its code also used as NAME and status "N".
				langId = (Long)rslt[0];
			}
			else {
				langId = conn.getSequence("P_LANGS_S");
				conn.write(INSERT_LANG_SQL, new Object[]{langId,languageCode,languageCode,"N"});
			}

			//Check if category exists, if not, create new
			Long categoryId = null;
			if (categoryCode!=null) {
				rslt = conn.readLine(SELECT_CATEGORY_SQL, new Object[]{categoryCode});
				if (rslt!=null) {
					categoryId = (Long)rslt[0];
				}
				else {
					// A missing category is created with its code also used as NAME, and with no
					// parent or group.
					categoryId = conn.getSequence("P_LANG_CATEGORIES_S");
					conn.write(INSERT_CATEGORY_SQL,
						new Object[]{categoryId, null, categoryCode, categoryCode, null});
				}
			}

			//Add new value
			Long valueId = conn.getSequence("P_LANG_STRINGS_S");
			conn.write(INSERT_VALUE_SQL,
				new Object[]{valueId, langId, categoryId, key, value});
			putIntoCache(makeCacheKey(languageCode, categoryCode, key), value);
		}
	}
	
	/**
	 * Create or update a key in database and in Cache.
	 * 
	 * @param key
	 * @param languageCode
	 * @param value
	 * @throws PalioException
	 */
	public void setTranslation(String key, String languageCode, String categoryCode, String value) throws PalioException {
		if (key==null) throw new NullPointerException("key");
		if (languageCode==null) throw new NullPointerException("languageCode");
		_set(key, languageCode, categoryCode, value);
	}

	/**
	 * Insert a key into database and Cache; an already existing
	 * translation is left unchanged.
	 * 
	 * @param key
	 * @param languageCode
	 * @param value
	 * @throws PalioException
	 */
	public void insertTranslation(String key, String languageCode, String categoryCode, String value) throws PalioException {
		if (key==null) throw new NullPointerException("key");
		if (languageCode==null) throw new NullPointerException("languageCode");
		_set(key, languageCode, categoryCode, value, false);
	}

	/**
	 * Get Cache module, throw an Exception if one does not exists.
	 * @return Cache
	 * @throws PalioException
	 */
	private Cache getCache() throws PalioException {
		if (cache == null) {
			cache = (Cache)instance.getModule("cache");
		}
		return cache;
	}

	/**
	 * Get XLS module, throw an Exception if one does not exists.
	 * @return XLS
	 * @throws PalioException
	 */
	private XLS getXLS() throws PalioException {
		if (xls == null) {
			xls = (XLS)instance.getModule("xls");
		}
		return xls;
	}

	/**
	 * Check if a category with given code exists.
	 *
	 * @param categoryCode
	 * @return
	 * @throws PalioException
	 */
	public Boolean categoryExists(String categoryCode) throws PalioException {
		// True only when a P_LANG_CATEGORIES row has this exact code.
		return (instance.getPalioConnector().readLine(SELECT_CATEGORY_SQL,
			new Object[]{categoryCode}) != null) ? true : false;
	}

	public String getLanguageCode(Long languageId) throws PalioException {
		Object[] rslt =
			instance.getPalioConnector().readLine(SELECT_LANG_BY_ID_SQL, new Object[]{languageId});
		return rslt != null ? (String)rslt[0] : null;
	}

	/**
	 * Finds all languages in database.
	 * @return
	 * @throws PalioException
	 */
	public List<Object[]> getLanguageList() throws PalioException {
		return instance.getPalioConnector().read(SELECT_LANG_LIST_SQL);
	}

	/**
	 * Finds all categories in database.
	 * @return
	 * @throws PalioException
	 */
	public List<Object[]> getCategoryList() throws PalioException {
		return instance.getPalioConnector().read(SELECT_CATEGORY_LIST_SQL);
	}

	/**
	 * Finds translations in database matching given parameters.
	 * @param languageCode
	 * @param value
	 * @param ignoreCase if true, do case-insensitive search
	 * @return
	 * @throws PalioException
	 */
	public List<Object[]> findTranslations(String languageCode, String value, Boolean ignoreCase)
		throws PalioException {
		// ignoreCase is unboxed, so it must not be null, and value must not be null when
		// ignoreCase is true. The case-insensitive query compares lower(VALUE) with the
		// lower-cased value.
		return instance.getPalioConnector().read(
			ignoreCase ? SELECT_TRANSLATIONS_BY_LANG_AND_VALUE_IGNORE_CASE_SQL :
			SELECT_TRANSLATIONS_BY_LANG_AND_VALUE_SQL,
			new Object[]{ignoreCase ? value.toLowerCase() : value, languageCode});
	}

	/**
	 * Return list of all translations from specified languageCode and also
	 * in specified category
	 * @param languageCode
	 * @param categoryCode
	 * @return
	 * @throws PalioException
	 * @see SELECT_TRANSLATIONS_BY_LANG_AND_CATEGORY_SQL
	 */
	public List<Object[]> getAllTranslationsFromCategory(String languageCode, String categoryCode)
		throws PalioException {		
		// A null or empty category selects the strings without a category, and the first column is
		// then ''.
		return (categoryCode!=null && categoryCode.length()>0)?
			instance.getPalioConnector().read(
				SELECT_TRANSLATIONS_BY_LANG_AND_CATEGORY_SQL,
				new Object[]{categoryCode, languageCode}):
			instance.getPalioConnector().read(
				SELECT_TRANSLATIONS_BY_LANG_AND_EMPTY_CATEGORY_SQL,
				new Object[]{languageCode});
	}	

	/**
	 * Returns a table (Map) {TheLanguageCode -> Value} for the given
	 * category and key. Keys are always sorted alphabetically.
	 * 
	 * @param category
	 * @param key
	 * @return
	 * @throws PalioException
	 */
	public Map<String, String> getTranslationTable(String category, String key) throws PalioException {

		// A TreeMap keeps language codes sorted. If two rows have the same code, the later one
		// wins.
		final Map<String, String> result = new TreeMap<String, String>();
		SQLConnectable.QueryReader reader = new SQLConnectable.QueryReader() {
			@Override
			public void read(Object[] row) throws PalioException {
				result.put((String)row[0], (String)row[1]);
			}
		};
		if (category != null && category.length() > 0) {
			instance.getPalioConnector().fastRead(reader, SELECT_TRANSLATIONS_BY_CATEGORY_AND_KEY_SQL,
				category, key);
		} else {
			instance.getPalioConnector().fastRead(reader, SELECT_TRANSLATIONS_BY_EMPTY_CATEGORY_AND_KEY_SQL, key);
		}
		return result;
	}

	/** For local use only */
	private HashMap<String,String> langStrings = new HashMap<String,String>();

	private String noSessionLanguage = null;

	//Module registration
	static {
		// Runs when the class is loaded and registers the module under the name "lang".
		ModuleManager.registerModule("lang", Lang.class, 2);
	}

	/** Lock a language */
	public void lockLanguage(Long languageId) throws PalioException {
		// "L" marks the language locked; unlockLanguage restores "N".
		if (languageId != null) {
			instance.getPalioConnector().write(
				"update p_langs set status=? where id=?",
				new Object[]{"L",languageId}
				);
		}
	}

	/** Unlock a language */
	public void unlockLanguage(Long languageId) throws PalioException {
		if (languageId != null) {
			instance.getPalioConnector().write(
				"update p_langs set status=? where id=?",
				new Object[]{"N",languageId}
				);
		}
	}

	/**
	 * Return unique key for HashMap of loaded language strings
	 * @param name
	 * @param languageId
	 * @return String
	 */
	private String makeHashMapKey(String name, Long languageId) {
		// Example: id 3 and name "title" give "3_title".
		return languageId + "_" + name;
	}

	/**
	 * Return session param value as String
	 * @param paramName
	 * @return
	 */
	private String getSessionParam(String paramName) {
		String result = null;
		if (paramName != null && !"".equals(paramName)) {
			PSession session = Instance.getCurrent().getSession();
			if (session != null) {
				Object value = session.getParam(paramName);
				if (value != null) result = value.toString();
			}
		}
		return result;
	}

	/**
	 * Set language for method get if no session available
	 * @param languageId
	 */
	@Deprecated
	public void setNoSessionLanguage(Long languageId) {
		// Kept as text so getText(String) can treat it like the session parameter.
		if (languageId != null)
			noSessionLanguage = languageId.toString();
		else
			noSessionLanguage = null;
	}

	/**
	 * Get language for method get if no session available
	 * @return
	 */
	@Deprecated
	public Long getNoSessionLanguage() {
		if (noSessionLanguage != null) return Long.valueOf(noSessionLanguage);
		return null;
	}

	/**
	 * Add new language
	 * @param name
	 * @return
	 */
	@Deprecated
	public Long addLanguage(String name) throws PalioException {
		if (name != null && name.length() > 0) {
			//Create new language row
			Long rowId = instance.getPalioConnector().getSequence("P_LANGS_S");
			instance.getPalioConnector().write("insert into p_langs (id,name,status) values (?,?,?)",
				new Object[]{rowId, name, "N"});
			return rowId;
		} else {
			return null;
		}
	}

	/**
	 * Add new language, using language code as <code>name</code>
	 */
	public Long addLanguageIfNotExists(String name) throws PalioException {
		if (name != null && name.length() > 0) {
			PalioConnectable palioConnector = instance.getPalioConnector();
			Object[] rslt =
				palioConnector.readLine("select ID from P_LANGS where CODE=?", new Object[]{name});
			Long rowId;
			// The name doubles as the language code, and an existing row with that code is reused.
			if (rslt == null) {
				//Create new language row
				rowId = palioConnector.getSequence("P_LANGS_S");
				palioConnector.write("insert into p_langs (id,code,name,status) values (?,?,?,?)",
					new Object[]{rowId, name, name, "N"});
			} else {
				rowId = (Long)rslt[0];
			}
			return rowId;
		} else {
			return null;
		}
	}

	/**
	 * Get language name
	 * @param languageId
	 * @return
	 */
	public String getLanguageName(Long languageId) throws PalioException {
		if (languageId != null) {
			Object[] row =
				instance.getPalioConnector().readLine("select name from p_langs where id=?",
					new Object[]{languageId}, new Object[]{"String"});
			if (row != null) return (String)row[0];
			else return null;
		} else {
			return null;
		}
	}

	/**
	 * Set language name (change)
	 * @param languageId
	 * @param name
	 */
	public void setLanguageName(Long languageId, String name) throws PalioException {
		if (languageId != null && name != null && !"".equals(name)) {
			instance.getPalioConnector().write("update p_langs set name=? where id=?",
				new Object[]{name, languageId});
		}
	}

	/**
	 * Get language cookie name
	 */
	public String getCookieLanguageParamName() {
		// Example: instance "shop" gives cookie "shop.lang.languageCode", so instances sharing a
		// domain keep separate language cookies.
		return new StringBuilder()
			.append(instance.getName()).append(".")
			.append(LANGUAGE_PARAM).toString();
	}

	/**
	 * Get language parameter name
	 */
	public String getLanguageParamName() {
		return LANGUAGE_PARAM;
	}

	/**
	 * Clear all languages strings
	 */
	@Deprecated
	public void clearTexts() {
		langStrings.clear();
	}

	/**
	 * Load all language strings from db (work for columns nameed 'name' and '"KEY"' too)
	 */
	@Deprecated
	public void loadTexts() throws PalioException {
		LinkedList strings;
		clearTexts();
		try {
			// The first query uses a "name" column. If it throws, the same data is read from a
			// quoted "KEY" column instead. Only languages with status 'N' are loaded, so languages
			// set to 'L' by lockLanguage are left out.
			strings =
				instance.getPalioConnector().read(
					"select pls.lang_id, pls.name, pls.value from p_lang_strings pls, p_langs pl where pls.lang_id=pl.id and pl.status='N'",
					null, new Object[]{"Long", "String", "String"});
		} catch (PalioException e) {
			strings =
				instance.getPalioConnector().
					read("select pls.lang_id, pls.\"KEY\", pls.value from p_lang_strings pls, p_langs pl where pls.lang_id=pl.id and pl.status='N'",
						null, new Object[]{"Long", "String", "String"});
		}
		for (Object string1 : strings) {
			Object[] row = (Object[])string1;
			langStrings.put(makeHashMapKey((String)row[1], (Long)row[0]), (String)row[2]);
		}
	}

	/**
	 * Load language strings from db (work for columns nameed 'name' and '"KEY"' too)
	 * @param languageId
	 */
	@Deprecated
	public void loadTexts(Long languageId) throws PalioException {
		LinkedList strings;
		try {
			strings =
				instance.getPalioConnector().read(
					"select lang_id, name, value from p_lang_strings where lang_id=?",
					new Object[]{languageId}, new Object[]{"Long", "String", "String"});
		} catch (PalioException e) {
			strings =
				instance.getPalioConnector().
					read("select lang_id, \"KEY\", value from p_lang_strings where lang_id=?",
						new Object[]{languageId}, new Object[]{"Long", "String", "String"});
		}
		for (Object string1 : strings) {
			Object[] row = (Object[])string1;
			String hashMapKey = makeHashMapKey((String)row[1], (Long)row[0]);
			// This only refreshes strings already present in the map. New rows of the language are
			// not added.
			if (langStrings.containsKey(hashMapKey)) langStrings.put(hashMapKey, (String)row[2]);
		}
	}

	/**
	 * Get language string by specified language
	 * @param name
	 * @param languageId
	 * @return
	 */
	@Deprecated
	public String getText(String name, Long languageId) throws PalioException {
		Object[] row;
		String result = null;
		if (langStrings != null && languageId != null && name != null && !"".equals(name)) {
			String hashMapKey = makeHashMapKey(name, languageId);
			if (langStrings.containsKey(hashMapKey)) {
				result = langStrings.get(hashMapKey);
			} else {
				try {
					row =
						instance.getPalioConnector().
							readLine("select value from p_lang_strings where name=? and lang_id=?",
								new Object[]{name, languageId});
				} catch (PalioException e) {
					row =
						instance.getPalioConnector().readLine(
							"select value from p_lang_strings where \"KEY\"=? and lang_id=?",
							new Object[]{name, languageId});
				}
				if (row != null) {
					langStrings.put(hashMapKey, (String)row[0]);
					result = (String)row[0];
				}
			}
		}
		// When the session parameter LANGUAGE_DONT_RETURN_KEY is set and non-empty, a missing
		// string yields null instead of the name.
		String dontReturnKey = getSessionParam("LANGUAGE_DONT_RETURN_KEY");
		if (dontReturnKey != null && !"".equals(dontReturnKey))
			return result;
		else {
			if (result != null && !"".equals(result))
				return result;
			else
				return name;
		}
	}

	/**
	 * Get language string from session language
	 * @param name
	 * @return
	 */
	@Deprecated
	public String getText(String name) throws PalioException {
		// The language id is chosen in this order: the no-session language, then the session
		// LANGUAGE_DEFAULT, then the universal parameter, which overrides both. It must parse as a
		// Long, otherwise Long.valueOf throws NumberFormatException.
		String languageId = noSessionLanguage;
		Current current = Instance.getCurrent();
		if (current.getSession() != null) languageId = getSessionParam("LANGUAGE_DEFAULT");
		Object param = current.getUniversalParam("LANGUAGE_DEFAULT");
		if (param != null) languageId = param.toString();
		if (langStrings != null && languageId != null && !"".equals(languageId) && name != null &&
			!"".equals(name)) {
			return getText(name, Long.valueOf(languageId));
		} else {
			String dontReturnKey = getSessionParam("LANGUAGE_DONT_RETURN_KEY");
			if (dontReturnKey != null && !"".equals(dontReturnKey))
				return null;
			else
				return name;
		}
	}

	/**
	 * Get language string from session language
	 * @param name
	 * @return
	 */
	@Deprecated
	public String get(String name) throws PalioException {
		return getText(name);
	}

	/**
	 * Get language string by specified language
	 * @param name
	 * @param languageId
	 * @return
	 */
	@Deprecated
	public String get(String name, Long languageId) throws PalioException {
		return getText(name, languageId);
	}

	/**
	 * Set language string by specified language (or add if not exists)
	 * @param name
	 * @param languageId
	 * @param value
	 */
	@Deprecated
	public void setText(String name, Long languageId, String value) throws PalioException {
		Long rowId;

		// Null or empty values are ignored, so this method never clears a string.
		if (langStrings != null && languageId != null && name != null && !"".equals(name) &&
			value != null && !"".equals(value)) {
			String hashMapKey = makeHashMapKey(name, languageId);
			// Called for its side effect: it loads the string from the database into langStrings
			// if it exists, so containsKey below tells insert from update.
			getText(name, languageId);
			if (!langStrings.containsKey(hashMapKey)) {
				//Add new
				rowId = instance.getPalioConnector().getSequence("P_LANG_STRINGS_S");
				// Like the reads, the write falls back to the quoted "KEY" column when the "name"
				// column statement throws.
				try {
					instance.getPalioConnector().
						write("insert into p_lang_strings (id,lang_id,name,value) values (?,?,?,?)",
							new Object[]{rowId, languageId, name, value});
				} catch (PalioException e) {
					instance.getPalioConnector().
						write("insert into p_lang_strings (id,lang_id,\"KEY\",value) values (?,?,?,?)",
							new Object[]{rowId, languageId, name, value});
				}
				langStrings.put(makeHashMapKey(name, languageId), value);
			} else {
				//Modify
				try {
					instance.getPalioConnector().
						write("update p_lang_strings set value=? where lang_id=? and name=?",
							new Object[]{value, languageId, name});
				} catch (PalioException e) {
					instance.getPalioConnector().
						write("update p_lang_strings set value=? where lang_id=? and \"KEY\"=?",
							new Object[]{value, languageId, name});
				}
				langStrings.put(makeHashMapKey(name, languageId), value);
			}
		}
	}

	/**
	 * Set language string by specified language (or add if not exists)
	 * @param name
	 * @param value
	 */
	@Deprecated
	public void setText(String name, String value) throws PalioException {
		// Unlike getText(String), the universal parameter is not consulted here.
		String languageId = noSessionLanguage;
		if (Instance.getCurrent().getSession() != null) {
			languageId = getSessionParam("LANGUAGE_DEFAULT");
		}
		if (langStrings != null && languageId != null && !"".equals(languageId) && name != null &&
			!"".equals(name)) {
			setText(name, Long.valueOf(languageId), value);
		}
	}

	public List<Object[]> getFilteredTranslations(String key, Map<String, String> paramsTranslations) throws PalioException {

		final List<Object[]> languageList = getLanguageList();
		int numberOfLanguage = languageList.size();
		// With no languages there are no value columns to join, so the query is not built.
		if (numberOfLanguage == 0)
			return new ArrayList<Object[]>();

		final String start = "select distinct T0.name, C.code category";
		final String from = " from P_LANG_STRINGS T0 left outer join P_LANG_CATEGORIES C on (C.id = T0.category_id) ";
		final String where = " where exists (select 1 from P_LANG_STRINGS TSEL, P_LANGS LSEL where LSEL.id = tsel.lang_id and TSEL.name = T0.name and (TSEL.category_id = T0.category_id or (TSEL.category_id is null and T0.category_id is null)) and (";
		// The key match and the language filters are joined by "or", so a row matches when either
		// the key or any filtered value contains the text. Patterns are lower-cased to compare
		// against lower(...).
		final String whereKey = "lower(TSEL.name) like ? or";
		final String like = " ( LSEL.code = ? and lower(TSEL.value) like ? ) or";
		final String order = ") order by T0.name";

		StringBuffer query = new StringBuffer(start);
		for (int i = 1; i <= numberOfLanguage; i++)
			query.append(", T" + i + ".value ");
		query.append(from);
		// One self-join per language, in getLanguageList order (by CODE), so value column i+2 of
		// each result row belongs to the i-th language. Null categories are matched explicitly
		// because "=" never matches two nulls.
		for (int i = 1; i <= numberOfLanguage; i++)
			query.append(
				"left outer join P_LANG_STRINGS T" + i + " on (T0.name = T" + i + ".name" + " and (T0.category_id = T" + i + ".category_id or (T0.category_id is null and T" + i + ".category_id is null)) and T" + i + ".lang_id = ?) ");
		query.append(where);
		if (key != null) query.append(whereKey);
		for (int i = 0; i < paramsTranslations.size(); i++)
			query.append(like);
		// Each filter clause ends in " or" and is trimmed by 2 characters before the closing
		// bracket. With no filter and no key, 6 characters remove the trailing " and (" itself,
		// and the order string's ")" then closes the exists.
		if (paramsTranslations.isEmpty()){
			// no filters: drop the trailing " and ("
			if(key == null)
				query.setLength(query.length()-6);
			else{
				query.setLength(query.length()-2);
				query.append(")");
			}
		}
		else{
			query.setLength(query.length()-2);
			query.append(")");
		}
		query.append(order);

		// Placeholders are bound in SQL order: one language id per T1..Tn join, then the key
		// pattern, then a code and a pattern per filter. For example, 2 languages, key "ok" and
		// filter en->"yes" give [id1, id2, "%ok%", "en", "%yes%"], 2+1+2 = 5.
		final int queryParamSize = numberOfLanguage + (key != null ? 1 : 0) + (paramsTranslations.size() * 2);
		Object[] queryParams = new Object[queryParamSize];
		int actQueryParamIndex = 0;

		for (int i = 0; i < numberOfLanguage; i++) {
			queryParams[actQueryParamIndex++] = languageList.get(i)[0];
		}
		if (key != null)
			queryParams[actQueryParamIndex++] = "%" + key.toLowerCase() + "%";
		// The SQL holds identical clauses, one per filter, so the entries only need to be bound in
		// one consistent order, code before pattern.
		for (Map.Entry<String, String> paramsEntry : paramsTranslations.entrySet()) {
			queryParams[actQueryParamIndex++] = paramsEntry.getKey();
			queryParams[actQueryParamIndex++] = "%" + paramsEntry.getValue().toLowerCase() + "%";
		}

		return instance.getPalioConnector().read(query.toString(), queryParams);
	}
	
	/**
	 * Delete all translations matching given key and category.
	 *
	 * @param key         translation key.
	 * @param category    category code.
	 * @return number of affected records in a database.
	 */
	public Long deleteTranslation(String key, String category) throws PalioException {

		Long result;
		if (category != null && !category.isEmpty()) {
			result = instance.getPalioConnector().write(DELETE_TRANSLATION_WITH_CATEGORY, new Object[] {key, category}).longValue();
		} else {
			result = instance.getPalioConnector().write(DELETE_TRANSLATION, new Object[] {key}).longValue();
		}
		// The delete covers every language of the key, so the whole cache is cleared rather than
		// individual keys. Clearing is skipped when the cache was never created.
		if (getCache().isCacheCreated(CACHE_NAME)) getCache().clear(CACHE_NAME);
		return result;
	}
}
