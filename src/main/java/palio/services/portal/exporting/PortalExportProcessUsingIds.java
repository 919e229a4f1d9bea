/*
 * Writes a portal database as one XML document to a Writer, while tag sources and media bytes go
 * to separate files under a store directory that the XML names by relative path. exportDatabase
 * writes the header and an optional installation list, then each pool in a fixed sequence. Each
 * pool is handled by exportObjects, exportMedia or one of two exportPool overloads, chosen by the
 * shape of the pool. Every pool writer picks its rows through PortalExportUtils.getQuery, so a
 * null delegate exports everything and a delegate limits output to created or updated objects. The
 * monitor, when given, is polled for cancellation before each pool and each object.
 */
package palio.services.portal.exporting;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Set;

import palio.services.designer.PalioMetaData;
import palio.util.FileStorage;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.BackgroundProcess;

/**
 * Klasa wykonująca proces eksportu bazy.
 */
public class PortalExportProcessUsingIds
{
	//                   =============================================
	//                   ====== FULL DATABASE EXPORTING METHODS ======
	//                   =============================================

	/**
	 * Exports Palio Portal database to the <code>Writer</code> (including files!).
	 *
	 * @param omeaContext context from which database should be exported
	 * @param writer      writer used to write database xml contents
	 * @param storeDirectory directory where all files (media,tags) are stored
	 */
	public static void exportDatabase(OmeaContext omeaContext, Writer writer, File storeDirectory, PortalExportDelegate diff, PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException
	{
		// Version 1.2 with codes="false" sends PortalImport down the id-based import path, and a
		// version of 1.1 or later lets it run the installation section.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		writer.write("<database version=\"1.2\" codes=\"false\">\n");

		// serializing objects execution
		objectsToExecute(writer, diff);

		// portal objects management
		exportPool(writer, omeaContext, PalioMetaData.types(), diff, monitor);
		exportPool(writer, omeaContext, PalioMetaData.mimeTypes(), diff, monitor);
		// Objects and media have their own writers because each row also owns a content file
		// stored beside the XML.
		exportObjects(writer, omeaContext, storeDirectory, diff, monitor);
		exportMedia(writer, omeaContext, storeDirectory, diff, monitor);

		// portal page management
		exportPool(writer, omeaContext, PalioMetaData.pages(), diff, monitor);
		exportPool(writer, omeaContext, PalioMetaData.privs(), diff, monitor);
		exportPool(writer, omeaContext, PalioMetaData.pagesPrivs(), diff, monitor);

		// portal roles & users management
		exportPool(writer, omeaContext, PalioMetaData.roles(), diff, monitor);
		exportPool(writer, omeaContext, PalioMetaData.privsRoles(), diff, monitor);

		// portal tasks management
		exportPool(writer, omeaContext, PalioMetaData.tasks(), diff, monitor);
		exportPool(writer, omeaContext, PalioMetaData.tasksGroups(), diff, monitor);

		// portal global parameters
		exportPool(writer, omeaContext, PalioMetaData.globals(), diff, monitor);

		writer.write("</database>");
	}

	/**
	 * Writes the installation element that lists objects to execute after import. Nothing is
	 * written when there is no delegate or its set is empty, so a full export has no such section.
	 * Each entry holds the plain key, which PortalImportInstallation parses as a Long when codes
	 * is false.
	 */
	private static void objectsToExecute(Writer writer, PortalExportDelegate diff) throws IOException, OmeaException
	{
		if (diff == null) return;

		Set<OmeaObjectId> toExecute = diff.getObjectsToExecute();
		if (toExecute.isEmpty()) return;

		writer.write("  <installation>\n");

		for (OmeaObjectId element : toExecute)
			writer.write("    <object key=\"" + PortalExportUtils.format(SimplePool.Id.class, element) + "\"/>\n");

		writer.write("  </installation>\n");
	}

	/**
	 * Exports portal objects along with their tags.
	 */
	private static void exportObjects(Writer writer, OmeaContext omeaContext, File storeDirectory, PortalExportDelegate diff, PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException
	{
		// Cancellation is checked before the query runs and again before each object is written.
		if (monitor != null && monitor.isCancelled()) throw new BackgroundProcess.CanceledException();

		SimplePool pool = PalioMetaData.objects();
		SimplePool contentsPool = PalioMetaData.objectTags();
		QueryResult q = PortalExportUtils.getQuery(omeaContext, pool, diff);
		// An empty result writes no pool element at all, so the importer's pool lookup by this
		// name returns null.
		if (!q.hasNext()) return;
		writer.write("  <pool name=\"" + pool.getId() + "\">\n");
		while (q.hasNext())
		{
			OmeaObject obj = q.next();
			if (monitor != null)
			{
				if (monitor.isCancelled()) throw new BackgroundProcess.CanceledException();
				monitor.willExport(obj.getId());
			}

			writer.write("    <object key=\"" + PortalExportUtils.format(SimplePool.Id.class, obj.getId()) + "\">\n");

			// exporting tag
			Object key = ((SimplePool.Id) obj.getId()).getKey();
			// Tag source goes to tags/<key>.palio, so key 17 gives tags/17.palio. The text is read
			// from the object tags pool under the same key, and the XML keeps only the relative
			// path.
			String file = "tags/" + key + ".palio";
			FileStorage.writeToFile(new File(storeDirectory, file), (String) omeaContext.get(contentsPool.getObjectId(key)).getAttribute("content"));
			writer.write("      <tag file=\"" + file + "\"/>\n");

			exportSlots(writer, pool, obj);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Exports multimedia objects.
	 */
	private static void exportMedia(Writer writer, OmeaContext omeaContext, File storeDirectory, PortalExportDelegate diff, PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException
	{
		if (monitor != null && monitor.isCancelled()) throw new BackgroundProcess.CanceledException();

		SimplePool pool = PalioMetaData.media();
		SimplePool contentsPool = PalioMetaData.mediaContents();
		QueryResult q = PortalExportUtils.getQuery(omeaContext, pool, diff);
		if (!q.hasNext()) return;
		writer.write("  <pool name=\"" + pool.getId() + "\">\n");
		while (q.hasNext())
		{
			OmeaObject obj = q.next();
			if (monitor != null)
			{
				if (monitor.isCancelled()) throw new BackgroundProcess.CanceledException();
				monitor.willExport(obj.getId());
			}

			writer.write("    <object key=\"" + PortalExportUtils.format(SimplePool.Id.class, obj.getId()) + "\">\n");

			// exporting content
			Object key = ((SimplePool.Id) obj.getId()).getKey();
			// The file name's extension is kept when FileStorage finds one. For key 42 and a file
			// name that yields png, the file is media/42.png; otherwise it is media/42.media.
			String ext = FileStorage.getFileExtension((String) obj.getAttribute("fileName"));
			String file = "media/" + key + (ext != null ? ('.' + ext) : ".media");
			// Media bytes come from the contents pool under the same key as the media row.
			FileStorage.writeToFile(new File(storeDirectory, file), (byte[]) omeaContext.get(contentsPool.getObjectId(key)).getAttribute("content"));
			writer.write("      <content file=\"" + file + "\"/>\n");

			exportSlots(writer, pool, obj);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Generic method exporting pool state.
	 */
	private static void exportPool(Writer writer, OmeaContext omeaContext, SimplePool pool, PortalExportDelegate diff, PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException
	{
		if (monitor != null && monitor.isCancelled()) throw new BackgroundProcess.CanceledException();

		QueryResult q = PortalExportUtils.getQuery(omeaContext, pool, diff);
		if (!q.hasNext()) return;
		writer.write("  <pool name=\"" + pool.getId() + "\">\n");
		while (q.hasNext())
		{
			OmeaObject obj = q.next();
			if (monitor != null)
			{
				if (monitor.isCancelled()) throw new BackgroundProcess.CanceledException();
				monitor.willExport(obj.getId());
			}

			// Simple pools identify each row by its formatted key alone.
			writer.write("    <object key=\"" + PortalExportUtils.format(SimplePool.Id.class, obj.getId()) + "\">\n");

			exportSlots(writer, pool, obj);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Generic method exporting pool state.
	 */
	private static void exportPool(Writer writer, OmeaContext omeaContext, PairPool pool, PortalExportDelegate diff, PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException
	{
		if (monitor != null && monitor.isCancelled()) throw new BackgroundProcess.CanceledException();

		QueryResult q = PortalExportUtils.getQuery(omeaContext, pool, diff);
		if (!q.hasNext()) return;
		writer.write("  <pool name=\"" + pool.getId() + "\">\n");
		while (q.hasNext())
		{
			OmeaObject obj = q.next();
			if (monitor != null)
			{
				if (monitor.isCancelled()) throw new BackgroundProcess.CanceledException();
				monitor.willExport(obj.getId());
			}

			// Pair pools are keyed by two simple ids, written as left and right attributes that
			// hold each side's formatted key.
			PairPool.Id id = (PairPool.Id) obj.getId();
			writer.write("    <object left=\"" + PortalExportUtils.format(SimplePool.Id.class, id.getLeft()) + "\" right=\"" + PortalExportUtils.format(SimplePool.Id.class, id.getRight()) + "\">\n");

			exportSlots(writer, pool, obj);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Writes one child element per writable slot, in the order the pool's slot collection yields
	 * them, and skips read-only slots. Attribute slots are formatted by their declared attribute
	 * class. Every other slot is read as a reference to a simple-pool id and written as that id's
	 * key.
	 */
	private static void exportSlots(Writer writer, OmeaPool pool, OmeaObject obj) throws IOException
	{
		// exporting slots
		Collection slotsCollection = pool.getSlotCollection();
		for (Object element : slotsCollection)
		{
			String slot = (String) element;
			if (pool.isSlotReadonly(slot)) continue;

			if (pool.isAttribute(slot))
			{
				// atrybut object slota
				Object value = obj.getAttribute(slot);
				PortalExportUtils.exportFieldAsTag(writer, slot, (value == null ? null : PortalExportUtils.format(pool.getAttributeClass(slot), value)));
				continue;
			}

			// odwołanie object slota
			SimplePool.Id ref = (SimplePool.Id) obj.getReference(slot);
			// A missing reference, like a null attribute, produces a self-closing element, which
			// the importer's getTextContent reads back as null.
			PortalExportUtils.exportFieldAsTag(writer, slot, (ref == null ? null : PortalExportUtils.format(SimplePool.Id.class, ref)));
		}
	}

}
