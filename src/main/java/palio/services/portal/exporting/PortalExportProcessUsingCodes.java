/*
 * Writes a portal database as one XML document to the given Writer, while tag sources and media
 * bytes go to separate files under storeDirectory that the XML names by relative path.
 * exportDatabase fixes the order of output: the optional installation list, then types and mime
 * types, objects, media, pages, privileges, roles, their pairings, tasks, task groups and globals.
 * A map from type id to dotted type code is built once up front and passed down, so references to
 * types are written as codes instead of keys. Each pool writer gets its objects from
 * PortalExportUtils.getQuery, writes nothing for an empty result, checks the monitor for
 * cancellation before the query and before each object, and hands slot output to exportSlots and
 * reference text to formatReference.
 */
package palio.services.portal.exporting;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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
import torn.omea.framework.queries.Queries;
import torn.omea.utils.BackgroundProcess;

/**
 * Main performer of Portal export. In one call exports all contents and all
 * administrative information, which can be exported.
 */
class PortalExportProcessUsingCodes {
	/**
	 * Performs data export to given database.
	 *
	 * @param context where OMEA database is.
	 * @param writer output to save database XML into.
	 * @param storeDirectory database file and the storage should be in the same directory!!!
	 * @param delegate it has set of objects to export (can be null).
	 * @param monitor it can give feedback about running process.
	 * @throws IOException if problems with IO operations detected.
	 * @throws OmeaException if any error detected during the process of accessing
	 *                OMEA database or saving data to database.
	 * @throws BackgroundProcess.CanceledException if this process is canceled by the monitor. 
	 */
	public static void exportDatabase(final OmeaContext context, final Writer writer, final File storeDirectory, final PortalExportDelegate delegate, final PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException {
		// The declaration claims UTF-8, so the caller's Writer has to encode in UTF-8 for the file
		// to match it; the codes attribute matches how formatReference writes references by code
		// where a pool has one.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		writer.write("<database version=\"1.2\" codes=\"true\">\n");

		// Written before any pool, and only when a delegate with a non-empty set of objects to
		// execute is given.
		PortalExportProcessUsingCodes.objectsToExecute(writer, context, delegate);


		// Built before the first pool is written because formatReference looks up every reference
		// into the types pool in this map.
		final Map<Long, String> typesIndex = PortalExportProcessUsingCodes.buildTypesIndex(context);

		// Each exportPool call writes one whole pool element or nothing, so a pool with no
		// selected objects leaves no trace in the XML.
		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.types(), delegate, monitor);
		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.mimeTypes(), delegate, monitor);

		// Objects and media use their own writers because, besides the XML, they write one file
		// per object into storeDirectory.
		PortalExportProcessUsingCodes.exportObjects(writer, context, typesIndex, storeDirectory, delegate, monitor);

		PortalExportProcessUsingCodes.exportMedia(writer, context, typesIndex, storeDirectory, delegate, monitor);

		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.pages(), delegate, monitor);
		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.privs(), delegate, monitor);
		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.pagesPrivs(), delegate, monitor);
		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.roles(), delegate, monitor);
		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.privsRoles(), delegate, monitor);

		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.tasks(), delegate, monitor);
		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.tasksGroups(), delegate, monitor);
		PortalExportProcessUsingCodes.exportPool(writer, context, typesIndex, PalioMetaData.globals(), delegate, monitor);

		writer.write("</database>");
	}

	/**
	 * Maps type ids to their full dotted codes, built from the parent chain.
	 */
	private static Map<Long, String> buildTypesIndex(final OmeaContext wContext) throws OmeaException {
		// Codes and parent links are gathered in one pass and joined afterwards, so a parent can
		// be resolved whatever order the query returns types in.
		final TreeMap<Long, String> idToCode = new TreeMap<Long, String>();
		final TreeMap<Long, Long> idToParentId = new TreeMap<Long, Long>();

		final QueryResult all = wContext.select(Queries.all(PalioMetaData.types()));
		while (all.hasNext()) {
			final OmeaObject type = all.next();

			// Assumes type ids are SimplePool.Id with Long keys; any other key class fails with a
			// ClassCastException here.
			final Long id = (Long)((SimplePool.Id)type.getId()).getKey();
			idToCode.put(id, (String)type.getAttribute("code"));

			final OmeaObjectId parentType = type.getReference("parent");
			// A root type stores null as its parent, and that null is what ends the walk in the
			// loop below.
			idToParentId.put(id, parentType == null? null: (Long)((SimplePool.Id)parentType).getKey());
		}

		final TreeMap<Long, String> idToFullCode = new TreeMap<Long, String>();

		for (final Map.Entry<Long, String> entry: idToCode.entrySet()) {
			String fullCode = entry.getValue();

			// Prepends each ancestor's code in turn: for type 3 "c" with parent 2 "b" with parent
			// 1 "a" and no parent, the result is "a.b.c".
			for (Long parentId = idToParentId.get(entry.getKey()); parentId != null; parentId = idToParentId.get(parentId)) {
				fullCode = idToCode.get(parentId) + "." + fullCode;
			}

			idToFullCode.put(entry.getKey(), fullCode);
		}

		return idToFullCode;
	}


	/**
	 * Writes the objects to execute on installation, if the delegate has any.
	 */
	private static void objectsToExecute(final Writer writer, final OmeaContext context, final PortalExportDelegate delegate) throws IOException, OmeaException {
		// A null delegate means no installation section at all.
		if (delegate == null) {
			return;
		}

		final Set<OmeaObjectId> toExecute = delegate.getObjectsToExecute();
		if (toExecute.isEmpty()) {
			return;
		}

		writer.write("  <installation>\n");
		for (final OmeaObjectId element: toExecute) {
			// Each id becomes one attribute, such as code="..." or key="...", chosen by the pool
			// the id belongs to.
			writer.write("    <object " + PortalExportProcessUsingCodes.formatReference(context, null, (SimplePool.Id)element, null, true) + "/>\n");
		}
		writer.write("  </installation>\n");
	}

	/**
	 * Same as exportPool(), but with tag externalization.
	 */
	private static void exportObjects(final Writer writer, final OmeaContext context, final Map<Long, String> typesIndex, final File storeDirectory, final PortalExportDelegate diff, final PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException {
		// Checked before the query runs, so a cancel that arrives between pools stops the export
		// before the next pool is started.
		if (monitor != null) {
			if (monitor.isCancelled()) {
				throw new BackgroundProcess.CanceledException();
			}
		}

		final SimplePool objects = PalioMetaData.objects();
		final SimplePool tags = PalioMetaData.objectTags();

		final QueryResult all = PortalExportUtils.getQuery(context, objects, diff);

		// No pool element is written when nothing is selected.
		if (!all.hasNext()) {
			return;
		}

		writer.write("  <pool name=\"" + objects.getId() + "\">\n");
		while (all.hasNext()) {
			final OmeaObject element = all.next();
			if (monitor != null) {
				if (monitor.isCancelled()) {
					throw new BackgroundProcess.CanceledException();
				}
				// The monitor hears about each object before any of its output is written.
				monitor.willExport(element.getId());
			}
			writer.write("    <object " + PortalExportProcessUsingCodes.formatReference(context, typesIndex, null, element, true) + ">\n");

			final Object key = ((SimplePool.Id)element.getId()).getKey();

			// The file is named by the object's key, so key 42 gives tags/42.palio; the same
			// relative path goes into the XML, while the file itself is created under
			// storeDirectory.
			final String path = "tags/" + key + ".palio";
			// The tag text is read from the tags pool under the same key as the object, so every
			// exported object needs a matching tag object.
			FileStorage.writeToFile(new File(storeDirectory, path), (String)context.get(tags.getObjectId(key)).getAttribute("content"));

			writer.write("      <tag file=\"" + path + "\"/>\n");


			// Slots follow the tag element inside the same object element.
			PortalExportProcessUsingCodes.exportSlots(writer, context, objects, typesIndex, element);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Same as exportPool(), but with media content externalization.
	 */
	private static void exportMedia(final Writer writer, final OmeaContext context, final Map<Long, String> typesIndex, final File storeDirectory, final PortalExportDelegate diff, final PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException {
		if (monitor != null) {
			if (monitor.isCancelled()) {
				throw new BackgroundProcess.CanceledException();
			}
		}

		final SimplePool media = PalioMetaData.media();
		final SimplePool contents = PalioMetaData.mediaContents();

		final QueryResult all = PortalExportUtils.getQuery(context, media, diff);
		if (!all.hasNext()) {
			return;
		}

		writer.write("  <pool name=\"" + media.getId() + "\">\n");
		while (all.hasNext()) {
			final OmeaObject element = all.next();
			if (monitor != null) {
				if (monitor.isCancelled()) {
					throw new BackgroundProcess.CanceledException();
				}
				monitor.willExport(element.getId());
			}
			writer.write("    <object " + PortalExportProcessUsingCodes.formatReference(context, typesIndex, null, element, true) + ">\n");

			final Object key = ((SimplePool.Id)element.getId()).getKey();

			// The extension comes from the stored file name: fileName "logo.png" on key 7 gives
			// media/7.png, and a name without an extension gives media/7.media.
			final String defaultExtension = FileStorage.getFileExtension((String)element.getAttribute("fileName"));

			final String path = "media/" + key + (defaultExtension != null ? '.' + defaultExtension : ".media");
			// The bytes are read from the media contents pool under the same key as the media
			// object.
			FileStorage.writeToFile(new File(storeDirectory, path), (byte[])context.get(contents.getObjectId(key)).getAttribute("content"));

			writer.write("      <content file=\"" + path + "\"/>\n");


			PortalExportProcessUsingCodes.exportSlots(writer, context, media, typesIndex, element);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Exports selected objects of given simple pool.
	 */
	private static void exportPool(final Writer writer, final OmeaContext context, final Map<Long, String> typesIndex, final SimplePool pool, final PortalExportDelegate diff, final PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException {
		if (monitor != null) {
			if (monitor.isCancelled()) {
				throw new BackgroundProcess.CanceledException();
			}
		}

		final QueryResult all = PortalExportUtils.getQuery(context, pool, diff);
		if (!all.hasNext()) {
			return;
		}

		writer.write("  <pool name=\"" + pool.getId() + "\">\n");
		while (all.hasNext()) {
			final OmeaObject element = all.next();
			if (monitor != null) {
				if (monitor.isCancelled()) {
					throw new BackgroundProcess.CanceledException();
				}
				monitor.willExport(element.getId());
			}
			// Passing the loaded object rather than its id lets formatReference read the code or
			// value without a second lookup.
			writer.write("    <object " + PortalExportProcessUsingCodes.formatReference(context, typesIndex, null, element, true) + ">\n");
			PortalExportProcessUsingCodes.exportSlots(writer, context, pool, typesIndex, element);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Exports selected objects of given pair pool, identified by their left and right references.
	 */
	private static void exportPool(final Writer writer, final OmeaContext context, final Map<Long, String> typesIndex, final PairPool pool, final PortalExportDelegate diff, final PortalExportMonitor monitor) throws IOException, OmeaException, BackgroundProcess.CanceledException {
		if (monitor != null) {
			if (monitor.isCancelled()) {
				throw new BackgroundProcess.CanceledException();
			}
		}

		final QueryResult all = PortalExportUtils.getQuery(context, pool, diff);
		if (!all.hasNext()) {
			return;
		}

		writer.write("  <pool name=\"" + pool.getId() + "\">\n");
		while (all.hasNext()) {
			final OmeaObject element = all.next();
			if (monitor != null) {
				if (monitor.isCancelled()) {
					throw new BackgroundProcess.CanceledException();
				}
				monitor.willExport(element.getId());
			}
			// Pair objects have no key of their own; they are identified by the left and right
			// ids, each written as a bare value without a slot name.
			final PairPool.Id id = (PairPool.Id)element.getId();
			writer.write("    <object "
					+ "left=\"" + PortalExportProcessUsingCodes.formatReference(context, typesIndex, (SimplePool.Id)id.getLeft(), null, false) + "\" "
					+ "right=\"" + PortalExportProcessUsingCodes.formatReference(context, typesIndex, (SimplePool.Id)id.getRight(), null, false) + "\">\n");
			PortalExportProcessUsingCodes.exportSlots(writer, context, pool, null, element);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Writes one tag per writable slot: attributes are formatted by their declared class,
	 * references become codes, values or keys through formatReference, and a null value or
	 * reference is passed on as null.
	 */
	private static void exportSlots(final Writer writer, final OmeaContext context, final OmeaPool pool, final Map<Long, String> typesIndex, final OmeaObject element) throws IOException, OmeaException {
		final Collection<String> slots = pool.getSlotCollection();

		for (final String slot: slots) {
			// Skipped because formatReference already put the code on the object element as an
			// attribute.
			if (slot.equals("code")) {
				continue;
			}
			// Read-only slots are left out of the export.
			if (pool.isSlotReadonly(slot)) {
				continue;
			}
			if (pool.isAttribute(slot)) {
				final Object value = element.getAttribute(slot);
				PortalExportUtils.exportFieldAsTag(writer, slot, value == null? null: PortalExportUtils.format(pool.getAttributeClass(slot), value));
			} else {
				final SimplePool.Id ref = (SimplePool.Id)element.getReference(slot);
				PortalExportUtils.exportFieldAsTag(writer, slot, ref == null? null: PortalExportProcessUsingCodes.formatReference(context, typesIndex, ref, null, false));
			}
		}
	}

	/**
	 * 
	 * @param context
	 * @param typesIndex full codes of types by their ids.
	 * @param elementId Id of object  to format, <i>cannot be mixed with parameter
	 *                  <code>elementContent</code>, one of this parameters should
	 *                  be <code>null</code>!</i>
	 * @param elementContent object to get Id from, <i>cannot be mixed with parameter
	 *                  <code>elementId</code>, one of this parameters should
	 *                  be <code>null</code>!</i>
	 * @param includeSlotName whether to prefix the value with its slot name.
	 * @throws OmeaException
	 */
	private static String formatReference(final OmeaContext context, final Map<Long, String> typesIndex, SimplePool.Id elementId, OmeaObject elementContent, final boolean includeSlotName) throws OmeaException {
		String slot;

		// When the loaded object is given, its id replaces elementId, so elementId may be null in
		// that case.
		if (elementContent != null) {
			elementId = (SimplePool.Id)elementContent.getId();
		}

		final OmeaPool pool = elementId.getPool();

		// Types are written by their full dotted code from the index without reading the database,
		// e.g. code="a.b.c", or just a.b.c inside a tag.
		if (pool.getId().equals("types")) {
			final Long refId = (Long)elementId.getKey();
			slot = typesIndex.get(refId);

			return (includeSlotName? "code=\"" + slot + "\"": slot);
		}

    	// Mime types are identified by their value attribute; the object is fetched from the
    	// context only when it was not passed in.
    	if (pool.getId().equals("mime types")) {
        	final OmeaObject object = elementContent != null? elementContent: context.get(elementId);
        	slot = (String)object.getAttribute("value");

    		return (includeSlotName? "value=\"" + slot + "\"": slot);
    	}

		// Any other pool with a code attribute is identified by that code alone, not by a dotted
		// path.
		if (pool.isAttribute("code")) {
        	final OmeaObject object = elementContent != null? elementContent: context.get(elementId);
        	slot = (String)object.getAttribute("code");

    		return (includeSlotName? "code=\"" + slot + "\"": slot);
		}

		// Pools with no code fall back to the id key formatted by PortalExportUtils.
		slot = PortalExportUtils.format(SimplePool.Id.class, elementId);
		return (includeSlotName? "key=\"" + slot + "\"": slot);
	}
}
