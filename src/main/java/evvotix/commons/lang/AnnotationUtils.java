/*
 * Reads an annotation's attribute values by invoking each declared method and returns them keyed
 * by attribute name.
 */
package evvotix.commons.lang;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AnnotationUtils {

	public static Map<String, Object> getAnnotationAttributes(Annotation annotation)
			throws IllegalArgumentException,
				IllegalAccessException,
				InvocationTargetException {
		Map<String, Object> attributes = new HashMap<>();
		for (Method m : annotation.annotationType().getDeclaredMethods()) {
			Object value = m.invoke(annotation);
			// Null and empty-string values are skipped, so an attribute set to "" is absent from
			// the map.
			if (value != null && !"".equals(value)) {
				attributes.put(m.getName(), value);
			}
		}
		return attributes;
	}

}
