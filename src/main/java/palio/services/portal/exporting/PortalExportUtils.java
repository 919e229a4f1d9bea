/*
 * Helpers shared by the exporters. They format values as strings, write a slot as an XML element
 * or a property pair, escape text for XML, and choose which rows of a pool get exported.
 */
package palio.services.portal.exporting;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.utils.EmptyQueryResult;
import torn.omea.utils.JavaUtils;
import torn.util.FormatHandlers;

/**
 * Klasa pomocnicza dla mechanizmu eksportowania kolekcji danych.
 */
public class PortalExportUtils
{

	//                     ==================================
	//                     ========= TAG/PROPERTY API =======
	//                     ==================================

	public static void exportFieldAsTag(Writer writer, String slot, String value) throws IOException
	{
		// Values that JavaUtils.isEmpty treats as empty give a self-closing element. The slot name
		// becomes the element name unchanged, and only the value is escaped.
		if (JavaUtils.isEmpty(value))
			writer.write("      <" + slot + "/>\n");
		else
			writer.write("      <" + slot + '>' + toXML(value) + "</" + slot + ">\n");
	}

	/**
	 * Writes slot=value; with any semicolon in the value escaped, so the terminator stays
	 * distinct: slot title with value a;b gives title=a\;b;
	 */
	public static void exportFieldAsProperty(Writer writer, String slot, String value) throws IOException
	{
		writer.write(slot);
		writer.write('=');
		if (!JavaUtils.isEmpty(value)) writer.write(toProperty(value));
		writer.write(';');
	}

	public static String format(Object value)
	{
		return format(value.getClass(), value);
	}

	/**
	 * An id is formatted by recursing on its key with the pool's key class. A date becomes epoch
	 * milliseconds, which PortalImport.parse turns back into a Date. Any other class uses its
	 * registered format handler.
	 */
	public static String format(Class clazz, Object value)
	{
		if (SimplePool.Id.class == clazz)
			return format(((SimplePool) ((SimplePool.Id) value).getPool()).getKeyClass(), ((SimplePool.Id) value).getKey());
		if (Date.class.isAssignableFrom(clazz))
			return String.valueOf(((Date) value).getTime());
		return FormatHandlers.formatHandlerForClass(clazz).format(value);
	}

	private static String toProperty(String s)
	{
		return s.replace(";", "\\;");
	}

	//                    ============================================
	//                    ========= XML UTILITY FUNCTIONS ============
	//                    ============================================

	/**
	 * Funkcja konwertująca zadany <code>String</code> do postaci XML. Zakłada, że <code>String</code> umieszczony bedzie
	 * między tagami.
	 * Znaki <b>&lt;</b>, <b>&gt;</b> oraz <b>&amp;</b> są
	 * zastępowane odpowiadającymi im stałymi: <code>&amp;lt;, &amp;gt;, &amp;amp;</code>.
	 *
	 * @param data dane do sformatowana
	 * @return skonwertowane dane tj. znormalizowane do postaci XML
	 */
	public static String toXML(String data)
	{
		// The input is returned as is when it contains none of these five characters. Otherwise it
		// is rebuilt, with only the three characters in the switch replaced.
		if ((data.indexOf('\n') == -1) && (data.indexOf('>') == -1) && (data.indexOf('<') == -1) &&
				(data.indexOf('\"') == -1) && (data.indexOf('&') == -1)) return data;

		int len = data.length();
		StringBuffer buf = new StringBuffer(len);
		for (int i = 0; i < len; i++)
		{
			char c = data.charAt(i);
			switch (c)
			{
				case '>':
					buf.append("&gt;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '&':
					buf.append("&amp;");
					break;
				default:
					buf.append(c);
			}
		}
		return buf.toString();
	}

	//                             =======================================
	//                             =============== HELPER ================
	//                             =======================================

	static QueryResult getQuery(OmeaContext omeaContext, OmeaPool pool, PortalExportDelegate diff)
	{
		// A null delegate selects the whole pool. An empty change set returns an empty result, so
		// callers skip the pool; otherwise only the changed ids are selected.
		if (diff == null) return omeaContext.select(Queries.all(pool));

		Set changes = diff.getCreatedOrUpdatedObjects(pool);
		if (changes.isEmpty()) return new EmptyQueryResult();

		return omeaContext.select(Queries.oneOf(changes));
	}
}
