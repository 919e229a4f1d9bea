/*
 * Looks up text in one resource bundle that is loaded once for the default locale. Depending on
 * the overload, it fills named variables through a template realizer, fills positional arguments
 * through Text.format, or splits the text into an array. The overloads with two or three named
 * variables build a map and pass it to the Map version, so template handling and its error
 * fallback live in one place.
 */
package palio.resources;

import java.text.ParseException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import palio.Logger;
import palio.modules.Text;

import torn.util.TemplateRealizer;

public class PResources {
    /**
     * Loaded when the class initializes, using the default locale in effect at that moment; if the
     * bundle is missing, class initialization fails.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("palio/resources/properties/PalioResources");

    public static String get(String key) {
        return bundle.getString(key);
    }
    
    public static String get(String key, String varName, String varValue) {
        return get(key, Collections.singletonMap(varName, varValue));
    }

    public static String get(String key, String varName1, String varValue1, String varName2, String varValue2) {
        Map<String, String> map = new TreeMap<String, String>(); 
        map.put(varName1, varValue1);
        map.put(varName2, varValue2);
        return get(key, map);
    }
    
    public static String get(String key, String varName1, String varValue1, String varName2, String varValue2, String varName3, String varValue3) {
        Map<String, String> map = new TreeMap<String, String>(); 
        map.put(varName1, varValue1);
        map.put(varName2, varValue2);
        map.put(varName3, varValue3);
        return get(key, map);
    }
    
    public static String get(String key, Map variables) {
        String template = bundle.getString(key);
        try {
            return TemplateRealizer.realizeTemplate(template, variables);
        } catch(ParseException e) {
            Logger.error("Cannot parse template for base name " + key + " in locale " + Locale.getDefault().toString(), e);
            // If the template cannot be parsed, the error is logged and the raw template text is
            // returned, so the caller gets unfilled text rather than an exception.
            return template;
        }
    }
    
    public static String get(String key, Object... variables) {
        String pattern = bundle.getString(key);
        return Text.format(pattern, variables);
    }
    
    public static String[] getArray(String key) {
	    return getArray(key, null);
    }

	/**
	 * The delimiter is a regular expression passed to String.split, so trailing empty pieces are
	 * dropped; for example "a;b;" with the default ";" gives ["a", "b"].
	 */
	public static String[] getArray(String key, String delimiter) {
		if (delimiter == null) {
			delimiter = ";";
		}
		return get(key).split(delimiter);
	}
}
