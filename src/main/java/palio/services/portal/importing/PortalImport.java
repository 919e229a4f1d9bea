/*
 * Imports a portal from a zip archive that holds database.xml and the files it refers to. The
 * export version decides between the code-based and id-based import, and whether an installation
 * step runs. The import runs in one SQL transaction on the palio connector, with designer
 * connectivity switched off meanwhile. Existing data is deleted first as the options require, then
 * rows are loaded, committed and the instance cleared, and finally the listed objects are
 * executed. The static helpers serve the import process classes with DOM lookup and value parsing.
 */
package palio.services.portal.importing;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.Instance;
import palio.connectors.ConnectorLogConfiguration;
import palio.connectors.SQLConnector;
import palio.connectors.SQLTransaction;
import palio.services.designer.DesignerServices;
import palio.util.FileStorage;

import pl.com.torn.evvotix.util.VersionUtils;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.utils.JavaUtils;
import torn.util.FormatHandlers;

/**
 * Klasa umożliwiająca import portalu.
 */
@SuppressWarnings("InstanceofInterfaces")
public class PortalImport
{

	/**
	 * Dokonuje importu z danych archiwum zip. Najpierw zapisuje dane do tymczasowego pliku, a następnie
	 * wywołuje <code>doImport</code>.
	 *
	 * @param data źródło danych do importu
	 * @see #doImport(Instance,File, PortalImportOptions)
	 */
	public static void doImport(Instance instance, byte[] data, PortalImportOptions importOptions) throws Throwable
	{
		// The bytes are staged in a temporary file because ZipFile opens a file. The finally
		// removes it whether the import succeeds or throws.
		File zipFile = File.createTempFile("zip_", ".zip");
		try
		{
			FileStorage.writeToFile(zipFile, data);
			doImport(instance,zipFile, importOptions);
		}
		finally
		{
			try
			{
				zipFile.delete();
			}
			catch (Exception ignored)
			{}
		}
	}

	public static void doImport(Instance instance,
	                           File file,
	                           PortalImportOptions importOptions) throws Throwable
	{
		ZipFile zip = new ZipFile(file);
		try
		{
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// setFeature throws a ParserConfigurationException when the parser does not support a
			// feature, which ends the import before anything is deleted.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Element database = factory.
					newDocumentBuilder().
					parse(zip.getInputStream(zip.getEntry("database.xml"))).
					getDocumentElement();

			// reading export file version
			String version = database.getAttribute("version");
			// Files without a version attribute count as 1.0. Since codes is read only from 1.2
			// on, older files always take the id-based path.
			if (JavaUtils.isEmpty(version)) version = "1.0";
			boolean codes = false;
			if (VersionUtils.compareVersions(version, "1.2") >= 0)
				codes = Boolean.parseBoolean(database.getAttribute("codes"));

			// disable designer connectivity
			DesignerServices.manageDesignerConnectable(instance, false);
			// A dedicated log configuration stays in place for the whole import and is set back to
			// null in the finally.
			SQLConnector palioConnector = (SQLConnector) instance.getPalioConnector();
			palioConnector.setDedicatedLogConfiguration(new ConnectorLogConfiguration("", "patches", "patches.error", true, true, true));
			SQLTransaction palioTransaction = SQLTransaction.start();
			try
			{
				palioTransaction.addConnector(palioConnector);

				// performing deletes (if required)
				PortalImportDeletes.doReset(palioConnector, importOptions);

				// Version 1.2 files with codes="true" go to the code-based import. Every other
				// file, including what PortalExportProcessUsingIds writes, goes to the id-based
				// one.
				if (codes)
					new PortalImportProcessUsingCodes(instance, zip, database, importOptions);
				else
					PortalImportProcessUsingIds.doImport(zip, database, DesignerServices.getPalioDesignerServer(instance), importOptions);

				palioTransaction.commit();
			}
			finally
			{
				// Stopping the transaction, re-enabling the designer and clearing the log
				// configuration all happen even when the import throws.
				SQLTransaction.stop();

				// enable designer connectivity
				DesignerServices.manageDesignerConnectable(instance, true);
				palioConnector.setDedicatedLogConfiguration(null);
			}
			// Reached only after a successful commit. The installation step that follows executes
			// objects outside the import transaction, and only for files of version 1.1 or later.
			instance.clear();

			// executing additional content (if specified)
			if (VersionUtils.compareVersions(version, "1.1") >= 0)
				PortalImportInstallation.doExecute(instance, database, codes);
		}
		finally
		{
			zip.close();
		}
	}

	//                     =======================================
	//                     ============== INTERNAL API ===========
	//                     =======================================

	static void throwIfError(ErrorReportingEditableContextListener syncCallback) throws OmeaException
	{
		// in case of failure
		if (syncCallback.getLastError() != null) throw syncCallback.getLastError();
	}

	//                     =======================================
	//                     =========== DOM TREE HANDLING =========
	//                     =======================================

	static Element getPoolElement(Element database, String poolName)
	{
		NodeList nodes = database.getChildNodes();
		// Scans the children from last to first, so when several pools share a name the last one
		// is returned. Null means the export had no rows for that pool.
		for (int i = nodes.getLength() - 1; i >= 0; i--)
		{
			Node node = nodes.item(i);
			if (!(node instanceof Element)) continue;

			Element element = (Element) node;
			if (!element.getTagName().equals("pool")) continue;
			if (poolName.equals(element.getAttribute("name"))) return element;
		}
		return null;
	}

	static String getTextContent(Node element)
	{
		NodeList nl = element.getChildNodes();
		// Only the first child node's value is taken. A self-closing element, such as those
		// written for empty slots, has no children and yields null.
		return nl.getLength() > 0 ? nl.item(0).getNodeValue() : null;
	}

	static Object parse(Class c, String string) throws ParseException
	{
		// Null or empty text maps to null. Dates are read as epoch milliseconds, the inverse of
		// PortalExportUtils.format.
		if (string == null || string.length() == 0) return null;
		if (c == Date.class) return new Date(Long.parseLong(string));
		return FormatHandlers.formatHandlerForClass(c).parse(string);
	}
}
