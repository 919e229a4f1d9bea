/*
 * Executes the objects listed in an import file's installation element and returns the output they
 * produce. The current request context's writer and error formatting are redirected into a string
 * buffer, and a temporary context is created when none is set. Everything is restored afterwards.
 * Null is returned when the file has no installation element.
 */
package palio.services.portal.importing;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.PalioException;

class PortalImportInstallation
{
	public static String doExecute(Instance instance, Element database, boolean codes) throws ParseException, IOException, PalioException
	{
		Element installation = getInstallationElement(database);
		if (installation == null) return null;

		NodeList objects = installation.getChildNodes();
		StringWriter response = new StringWriter(256);
		PrintWriter writer = new PrintWriter(response);

		Current previousCurrent = Instance.getCurrent();
		Current current = previousCurrent;
		if (current == null)
		{
			// a temporary current context is created and
			// removed afterwards; exported objects are executed
			// using regular "designer/omea" URL
			current = new Current(instance, "designer/omea");
			Instance.setCurrent(current);
		}
		ErrorFormatter errorFormatter = current.getErrorFormatter();
		PrintWriter previousWriter = current.getWriter();
		// HTML-style error formatting and the string writer apply to every executed object. The
		// finally puts them back, along with the previous current context, which may be null.
		current.setErrorFormatter(ErrorFormatter.HTML_STYLE);
		current.setWriter(writer);

		try
		{
			int s = objects.getLength();
			// executing objects
			for (int i = 0; i < s; i++)
			{
				Node node = objects.item(i);
				Long key;

				if (!(node instanceof Element)) continue;
				Element object = (Element) node;
				if (!object.getTagName().equals("object")) continue;

				// in case of codes we must read key by code
				// otherwise we can get it directly
				if (codes)
				{
					// With codes, the object is looked up by CODE in P_OBJECTS, and a missing row
					// stops the loop with an exception. Without codes, the key attribute is parsed
					// as a Long, the form the exporter writes.
					String code = object.getAttribute("code");
					Object[] obj = instance.getPalioConnector().readLine("select ID from P_OBJECTS where CODE=?", new Object[]{code});
					if (obj == null) throw new PalioException("There is no such object to execute: code = " + code);
					key = (Long) obj[0];
				}
				else
				{
					key = (Long) PortalImport.parse(Long.class, object.getAttribute("key"));
				}

				// executing selected object
				instance.getObject(key).execute(null);
			}
		}
		finally
		{
			writer.flush();
			writer.close();
			current.setErrorFormatter(errorFormatter);
			current.setWriter(previousWriter);
			Instance.setCurrent(previousCurrent);
		}

		return response.toString();
	}

	private static Element getInstallationElement(Element database)
	{
		NodeList nodes = database.getChildNodes();
		// Scans from the end, so the last installation element wins when there are several.
		for (int i = nodes.getLength() - 1; i >= 0; i--)
		{
			Node node = nodes.item(i);
			if (!(node instanceof Element)) continue;

			Element element = (Element) node;
			if (!element.getTagName().equals("installation")) continue;
			return element;
		}
		return null;
	}

}
