/*
 * Serves remote operations on the lang module's translations, dispatching on a short code in
 * element 0 of an array request. The two query operations can also return sorted lists of
 * languages and categories next to their search results. The other operations read a table, write
 * translations, run a filtered search, add a language or delete a translation, each through the
 * Lang module. PalioException failures are turned into a transportable form before they are sent
 * back.
 */
package palio.services.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import palio.Instance;
import palio.PalioException;
import palio.modules.Lang;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Service Agent obsługujący operacje na tłumaczeniach modułu lang.
 */
public class PalioLangServiceAgent implements ServiceAgent {

	
	private final Instance instance;
	
	
	
	public PalioLangServiceAgent(Instance instance) {
		
		this.instance = instance;
	}
	
	
	
	
	public void removeNotificationListener(User user) { }
	
	public void addNotificationListener(User user) { }
	
	
	
	
	/**
	 * Operation codes expected in element 0 of the request array; the client must send exactly
	 * these strings.
	 */
	private static final String QUERY_SEARCH_BY_VALUE = "Q";
	private static final String QUERY_ALL_FROM_CATEGORY = "QC";
	private static final String QUERY_SEARCH_FILTERED = "QF";
	
	private static final String READ_TABLE = "R";
	private static final String WRITE_TABLE = "W";
	
	private static final String NEW_LANGUAGE = "NL";
	private static final String DELETE_TRANSLATION = "DT";
	
	
	public void handleCall(Object request, Call call) throws OmeaException {
	
		try {
		
			if (!(request instanceof Object[])) throw new PalioException("Unknown request: " + request);
			
			Object[] data = (Object[]) request;
			Lang lang = (Lang)instance.getModule("lang");
			
			String operation = (String)data[0];
			
			// Both query codes share a three-element reply of languages, categories and matching
			// rows, and any of the three may be null.
			if (operation.equals(QUERY_ALL_FROM_CATEGORY) || operation.equals(QUERY_SEARCH_BY_VALUE)) {
				
				// When this is false, no language or category lists are built, and the first two
				// reply elements stay null.
				boolean getDefinitions = (Boolean)data[1];
				
				Map<String, String> langs = null;
				if (getDefinitions) {
					
					langs = new TreeMap<String, String>();
					for (Object[] _lang : lang.getLanguageList()) {
						
						langs.put((String) _lang[1], (String)(_lang[1] != null ? _lang[1] : _lang[2]));
					}
				}
				
				Set<String> categories = null;
				if (getDefinitions) {
					
					categories = new TreeSet<String>();
					for (Object[] _cat : lang.getCategoryList()) {
						
						categories.add((String)_cat[1]);
					}
				}

				// Stays null when the search language is missing, or for Q when the search text is
				// missing, so the third reply element is then null.
				List<Object[]> result = null;
				
				String searchLang = (String)data[2];
				
				if (operation.equals(QUERY_SEARCH_BY_VALUE)) {
					
					String searchText = (String)data[3];
					boolean searchIgnoreCase = (Boolean)data[4];
					
					if (searchLang != null && searchText != null) {
						
						result = lang.findTranslations(searchLang, searchText, searchIgnoreCase);
					}
				}
				else if (operation.equals(QUERY_ALL_FROM_CATEGORY)) {
					
					String category = (String)data[3];
					
					if (searchLang != null) {
						
						result = lang.getAllTranslationsFromCategory(searchLang, category);
					}
				}
				
				// wpisujemy wyniki
				call.say(new Object[] {
					
					langs,
					categories,
					result
				});
			}
			else if (operation.equals(READ_TABLE)) {
				
				String category = (String)data[1];
				String key = (String)data[2];
				
				call.say(lang.getTranslationTable(category, key));
			}
			else if (operation.equals(WRITE_TABLE)) {
				
				String saveCategory = (String)data[1];
				String saveName = (String)data[2];
				// Each map entry is saved as one translation of saveName in saveCategory, keyed by
				// language. An empty map writes nothing but still gets a confirmation.
				Map<String, String> saveLangTexts = (Map<String, String>)data[3];

				for (Map.Entry<String, String> entry : saveLangTexts.entrySet()) {
					
					lang.setTranslation(saveName, entry.getKey(), saveCategory, entry.getValue());
				}
				
				call.say(CallParts.CONFIRMATION);
			}
			else if (operation.equals(QUERY_SEARCH_FILTERED)) {
				
				List<Object[]> translations = new ArrayList<Object[]>();
				
				String key = (String)data[1];
				// After the key, the remaining elements are read as name/value pairs. With 5
				// elements, data[2] and data[3] form one pair; the unpaired data[4] is ignored
				// because the check 5 < 5 fails.
				int i = 2;
				
				Map<String, String> paramsTranslations = new HashMap<String, String>();
				while (i+1 < data.length) {
					
					// Arguments are evaluated left to right, so data[i] becomes the key and
					// data[i+1] the value. A repeated name keeps the later value.
					paramsTranslations.put((String)data[i++], (String)data[i++]);
				}
				
				translations = lang.getFilteredTranslations(key, paramsTranslations);
				
				call.say(translations);
			}
			else if (operation.equals(NEW_LANGUAGE)) {
				
				String langName = (String)data[1];
				call.say(lang.addLanguageIfNotExists(langName));
			}
			else if (operation.equals(DELETE_TRANSLATION)) {
				
				String category = (String)data[1];
				String name = (String)data[2];
				
				call.say(lang.deleteTranslation(category, name));
			}
		}
		catch (PalioException e) {
			
			call.say(e.createTransportableException());
		}
	}
}
