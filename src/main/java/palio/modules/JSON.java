package palio.modules;

import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * This module allow to parse JSON and create Palio data structures from json code or convert palio data structures to json code.
 * */

@SuppressWarnings("rawtypes")
public class JSON extends Module {
	private static final String VERSION = "1.0.1";

	static {
		ModuleManager.registerModule("json", JSON.class, 2);
	}

	public JSON(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Converts any Palio object that can be represented in json to it's corresponding json representation.
	 * 
	 * @param palioObj
	 * 		Palio Object to convert
	 * @return <code>String</code> with the json code
	 * */
	public static String toJSON(Object palioObj) {
		return JSONSerializer.toJSON(palioObj).toString(4);
	}

	/**
	 * Convert a json representation of an object (STRING) to a Palio object of Class clazz. For this to work it should be possible to map items in json the properties of the object of class clazz.   
	 * 
     * @param json
     * 		A json string representing an object to be transformed to Palio object
     * @param clazz
     * 		Class the json item should be converted to
     * @param classMap
     * 		A map defining collection types
	 * */
	@SuppressWarnings("unchecked")
	public static <T> T fromJSON(String json, Class<T> clazz, Map<String, Class<?>> classMap) {
		JSONObject jsonObject = JSONObject.fromObject(json);

		return (T) JSONObject.toBean(jsonObject, clazz, classMap);
	}
}
