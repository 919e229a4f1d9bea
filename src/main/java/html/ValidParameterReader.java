package html;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class ValidParameterReader {

	private static final Pattern AMP = Pattern.compile("amp;");
	
	private ValidParameterReader() {

	}

	/**
	 * Returns the parameter value; if it is missing or empty, the value of the parameter named 'amp;[parameter name]' is returned instead.
	 * 
	 * @param request
	 *            A request that is being parsed
	 * @param parameterName
	 *            The input name of the parameter
	 * @return The the parameter object as String value if exists
	 */
	public static String getParameter(HttpServletRequest request, String parameterName) {

		String parameterValue = request.getParameter(parameterName);

		if (parameterValue == null || parameterValue.isEmpty()) {
			parameterValue = request.getParameter("amp;" + parameterName);
		}

		return parameterValue;
	}

	/**
	 * Converts the parameter name to a valid one by removing 'amp;' from the beginning.
	 * 
	 * @param name
	 *            Parameter name that could start with 'amp;'
	 * @return Valid parameter name without 'amp;' part in the beginning if exists
	 */
	public static String getParameterName(String name) {

		String validName = name;

		if (validName.startsWith("amp;")) {

			validName = AMP.matcher(validName).replaceFirst("");

		}

		return validName;
	}

}
