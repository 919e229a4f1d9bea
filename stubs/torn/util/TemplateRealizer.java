// Stand-in for the maker's torn.util library (not available): written from this project's callers only; see README.
package torn.util;

import java.text.ParseException;
import java.util.Map;

/** Replaces the placeholders <code>${name}</code> of a template with the values of a map. */
public class TemplateRealizer
{
	public static String realizeTemplate(String template, Map<?, ?> variables) throws ParseException
	{
		StringBuilder result = new StringBuilder(template.length() + 32);
		int from = 0;
		for (;;)
		{
			int start = template.indexOf("${", from);
			if (start < 0)
				break;
			int end = template.indexOf('}', start + 2);
			if (end < 0)
				throw new ParseException("Unclosed placeholder in template: " + template, start);
			String name = template.substring(start + 2, end);
			if (variables == null || !variables.containsKey(name))
				throw new ParseException("No value for variable '" + name + "' in template: " + template, start);
			result.append(template, from, start).append(variables.get(name));
			from = end + 1;
		}
		return result.append(template, from, template.length()).toString();
	}
}
