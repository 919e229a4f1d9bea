/*
 * Merges the pools of a parsed portal export into the server database within one transaction. Each
 * exported object is matched to a stored one through the id built from its key. doImport runs the
 * pool importers in a fixed sequence over one TransactionContext and commits once at the end. Each
 * importer registers its own error listener, loads the stored objects it may touch in one query
 * through PortalImportUtils, and then creates, edits or skips each object according to the pool's
 * merge option. Each child element of an exported object is copied into the attribute or reference
 * of the same name.
 */
package palio.services.portal.importing;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.services.designer.PalioMetaData;
import palio.util.FileStorage;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.utils.JavaUtils;

/**
 * Imports data received in the portal export format, matching objects by their ids.
 * (non-destructive version)
 */
class PortalImportProcessUsingIds {

    /**
     * Any exception from an importer propagates before commit is reached, and the transaction is
     * still disposed. Types, mime types, media and objects run before pages and the privilege,
     * role, task and global pools. Which importPool overload runs for each call is fixed at
     * compile time by the declared return type of the PalioMetaData method.
     */
    public static void doImport(ZipFile zip, Element database, ServerContext context, PortalImportOptions importOptions)
            throws ParseException, OmeaException, IOException {

        TransactionContext omeaTransaction = new TransactionContext(context);

        try {
            // Types are handled by their own importer because their parent references must be
            // saved in order.
            importTypes(omeaTransaction, database, importOptions);

            importPool(omeaTransaction, database, PalioMetaData.mimeTypes(), importOptions);

            importMedia(omeaTransaction, database, zip, importOptions);
            importObjects(omeaTransaction, database, zip, importOptions);

            importPool(omeaTransaction, database, PalioMetaData.pages(), importOptions);

            importPool(omeaTransaction, database, PalioMetaData.privs(), importOptions);
            importPool(omeaTransaction, database, PalioMetaData.pagesPrivs(), importOptions);

            importPool(omeaTransaction, database, PalioMetaData.roles(), importOptions);
            importPool(omeaTransaction, database, PalioMetaData.privsRoles(), importOptions);

            importPool(omeaTransaction, database, PalioMetaData.tasksGroups(), importOptions);
            importPool(omeaTransaction, database, PalioMetaData.tasks(), importOptions);

            importPool(omeaTransaction, database, PalioMetaData.globals(), importOptions);

            // This listener covers only the commit: each importer has already removed its own
            // listener in its finally block.
            ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
            omeaTransaction.addEditableContextListener(listener);
            try {
                // Errors are checked on both sides of the commit, so anything the listener
                // collected becomes an exception instead of passing silently.
                PortalImport.throwIfError(listener);
                omeaTransaction.commit();
                PortalImport.throwIfError(listener);
            } finally {
                omeaTransaction.removeEditableContextListener(listener);
            }
        } finally {
            // Runs on every path, including when an importer or the commit throws.
            omeaTransaction.dispose();
        }
    }


    /**
     * Imports one key-addressed pool. Objects missing from the store are created, and stored ones
     * are edited only when the merge option allows updating. Each object passes its own safepoint.
     * Any OmeaException raised while handling it is rethrown with the pool id and key attached,
     * while a ParseException from a malformed key or value propagates unwrapped.
     */
    private static void importPool(
            TransactionContext context,
            Element database,
            SimplePool _pool,
            PortalImportOptions importOptions)
            throws ParseException, OmeaException {

        final PortalImportOptions.MergeOption mergeOption = importOptions.getOptionsFor(_pool);

        // When the option does not insert, the pool is left untouched, including the objects
        // already stored.
        if (!mergeOption.isInserting()) return;
        final boolean allowUpdate = mergeOption.isUpdating();

        // Collects errors the transaction reports while this pool is edited; throwIfError turns
        // them into exceptions at each checkpoint below.
        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        context.addEditableContextListener(listener);
        try {
            Element pool = PortalImport.getPoolElement(database, _pool.getId());
            // A missing pool element means the export has no data for this pool; the finally block
            // still unregisters the listener.
            if (pool == null) return;

            Class keyClass = _pool.getKeyClass();

            NodeList objects = pool.getChildNodes();
            Collection<OmeaObjectId> omeaIdCollection = new ArrayList<OmeaObjectId>(objects.getLength());

            // Collecting ids of all imported objects
            for (int i = objects.getLength() - 1; i >= 0; i--) {
                Node node = objects.item(i);
                // Text nodes between elements are skipped, and only elements named object are
                // imported.
                if (!(node instanceof Element)) continue;

                Element object = (Element) node;
                if (!object.getTagName().equals("object")) continue;

                // The key attribute is parsed into the pool's key class so that the id built from
                // it equals the id the store uses.
                Object key = PortalImport.parse(keyClass, object.getAttribute("key"));
                omeaIdCollection.add(_pool.getObjectId(key));


            }
            // Fetch the already existing objects in one query rather than in the loop
            HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects =
                    PortalImportUtils.cacheExistingElements(context, omeaIdCollection);

            // The second pass walks the same children from last to first again and parses each key
            // a second time instead of reusing the first pass's ids.
            for (int i = objects.getLength() - 1; i >= 0; i--) {
                Node node = objects.item(i);
                if (!(node instanceof Element)) continue;

                Element object = (Element) node;
                if (!object.getTagName().equals("object")) continue;

                Object key = PortalImport.parse(keyClass, object.getAttribute("key"));

                try {
                    OmeaObjectId omeaId = _pool.getObjectId(key);
                    // Yields a new permanent object when the id is not cached, an editable object
                    // when it is cached and updating is allowed, or null, which skips this
                    // element.
                    OmeaObject _object = PortalImportUtils.getExistingObject(context, existingOmeaObjects, omeaId, allowUpdate);
                    if (_object == null) continue;

                    NodeList slots = object.getChildNodes();
                    // Each child element is one slot, and its tag name is the attribute or
                    // reference name it fills.
                    for (int j = slots.getLength() - 1; j >= 0; j--) {
                        Node slotNode = slots.item(j);
                        if (!(slotNode instanceof Element)) continue;

                        Element slot = (Element) slotNode;
                        String value = PortalImport.getTextContent(slot);
                        String slotName = slot.getTagName();

                        // Any slot that is not an attribute is handled as a reference. Its text is
                        // a key in the referenced pool, so a value "12" is parsed with that pool's
                        // key class and becomes that pool's id for key 12.
                        if (_pool.isAttribute(slotName)) {
                            _object.setAttribute(slotName, PortalImport.parse(_pool.getAttributeClass(slotName), value));
                        } else {
                            if (JavaUtils.isEmpty(value)) {
                                // Reference value may be null
                                _object.setReference(slotName, null);
                            } else {
                                SimplePool targetPool = (SimplePool) _pool.getReferencedPool(slotName);
                                _object.setReference(slotName, targetPool.getObjectId(PortalImport.parse(targetPool.getKeyClass(), value)));
                            }
                        }

                        // Task activate option overrides
                        if (_pool.getId().equals("tasks")) {
                            // Runs after every slot, so the override is written last and replaces
                            // any active value read from the file. It is applied only when the
                            // object has at least one child element. A null option keeps the
                            // file's value.
                            Boolean activateOption = importOptions.isActivateTasks();
                            if (activateOption != null) {
                                _object.setAttribute("active", activateOption);
                            }
                        }
                    }
                    // Errors reported while setting slots are raised before the safepoint, and
                    // those reported by the safepoint are raised right after it, so each failure
                    // is tied to this object's key.
                    PortalImport.throwIfError(listener);

                    context.safepoint();

                    PortalImport.throwIfError(listener);
                } catch (OmeaException e) {
                    // Adds the pool id and key to the message so a failure points at the exported
                    // object that caused it.
                    throw new OmeaException("Error while creating/updating " + _pool.getId() + " - " + key, e);
                }
            }
        } finally {
            context.removeEditableContextListener(listener);
        }
    }


    /**
     * Imports a pool whose objects are identified by a pair of ids from two key-addressed pools,
     * taken from the left and right attributes. Unlike the key-addressed importer, it loads every
     * stored object of the pool, runs one safepoint after all objects, and rethrows errors without
     * the failing pair.
     */
    private static void importPool(
            TransactionContext context,
            Element database,
            PairPool _pool,
            PortalImportOptions importOptions)
            throws ParseException, OmeaException {

        final PortalImportOptions.MergeOption mergeOption = importOptions.getOptionsFor(_pool);

        if (!mergeOption.isInserting()) return;
        final boolean allowUpdate = mergeOption.isUpdating();

        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        context.addEditableContextListener(listener);
        try {
            Element pool = PortalImport.getPoolElement(database, _pool.getId());
            if (pool == null) return;

            // Both sides are cast to SimplePool, so each side must be key-addressed for the keys
            // below to parse.
            SimplePool leftPool = (SimplePool) _pool.getLeftPool();
            SimplePool rightPool = (SimplePool) _pool.getRightPool();

            Class leftKeyClass = leftPool.getKeyClass();
            Class rightKeyClass = rightPool.getKeyClass();

            NodeList objects = pool.getChildNodes();
            // Fetch all existing objects of the pool in one query rather than in the loop
            HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects =
                    PortalImportUtils.cacheExistingElements(context, _pool);

            for (int i = objects.getLength() - 1; i >= 0; i--) {
                Node node = objects.item(i);
                if (!(node instanceof Element)) continue;

                Element object = (Element) node;
                if (!object.getTagName().equals("object")) continue;

                // For example, left="3" and right="7" are parsed with each side's key class,
                // turned into ids in the left and right pools, and combined into one pair id.
                Object leftKey = PortalImport.parse(leftKeyClass, object.getAttribute("left"));
                Object rightKey = PortalImport.parse(rightKeyClass, object.getAttribute("right"));

                PairPool.Id omeaId = _pool.getObjectId(leftPool.getObjectId(leftKey), rightPool.getObjectId(rightKey));
                // The same create, edit or skip rule as for key-addressed pools applies to the
                // pair id.
                OmeaObject _object = PortalImportUtils.getExistingObject(context, existingOmeaObjects, omeaId, allowUpdate);
                if (_object == null) continue;

                NodeList slots = object.getChildNodes();
                for (int j = slots.getLength() - 1; j >= 0; j--) {
                    Node slotNode = slots.item(j);
                    if (!(slotNode instanceof Element)) continue;

                    Element slot = (Element) slotNode;
                    String value = PortalImport.getTextContent(slot);
                    String slotName = slot.getTagName();

                    if (_pool.isAttribute(slotName)) {
                        _object.setAttribute(slotName, PortalImport.parse(_pool.getAttributeClass(slotName), value));
                    } else {
                        if (JavaUtils.isEmpty(value)) {
                            // Reference value may be null
                            _object.setReference(slotName, null);
                        } else {
                            SimplePool targetPool = (SimplePool) _pool.getReferencedPool(slotName);
                            _object.setReference(slotName, targetPool.getObjectId(PortalImport.parse(targetPool.getKeyClass(), value)));
                        }
                    }
                }
            }
            // One check and one safepoint cover the whole pool, so an error here is reported
            // without the pair that caused it.
            PortalImport.throwIfError(listener);

            context.safepoint();
            PortalImport.throwIfError(listener);
        } finally {
            context.removeEditableContextListener(listener);
        }
    }


    /**
     * Imports media records and their binary content. A stored record is replaced under
     * UPDATE_ALL_INSERT, or under UPDATE_OLD_INSERT when the exported lastUpdated is not older
     * than the stored one; isUpdating is not consulted. After a record passes its safepoint, its
     * bytes are written to the mediaContents object with the same key.
     */
    private static void importMedia(
            TransactionContext context,
            Element database,
            ZipFile zip,
            PortalImportOptions importOptions)
            throws ParseException, OmeaException, IOException {

        SimplePool _pool = PalioMetaData.media();
        SimplePool _content = PalioMetaData.mediaContents();

        final PortalImportOptions.MergeOption mergeOption = importOptions.getOptionsFor(_pool);

        if (!mergeOption.isInserting()) return;
        // If neither flag is set, stored records are skipped and only new ones are created.
        final boolean allowUpdateOlder = mergeOption.isOneOf(PortalImportOptions.MergeOption.UPDATE_OLD_INSERT);
        final boolean allowUpdateAll = mergeOption.isOneOf(PortalImportOptions.MergeOption.UPDATE_ALL_INSERT);

        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        context.addEditableContextListener(listener);
        try {
            Element pool = PortalImport.getPoolElement(database, "media");
            if (pool == null) return;

            Class keyClass = _pool.getKeyClass();

            NodeList objects = pool.getChildNodes();
            Collection<OmeaObjectId> omeaIdCollection = new ArrayList<OmeaObjectId>(objects.getLength());

            // Collecting ids of all imported objects
            for (int i = objects.getLength() - 1; i >= 0; i--) {
                Node node = objects.item(i);
                if (!(node instanceof Element)) continue;

                Element object = (Element) node;
                if (!object.getTagName().equals("object")) continue;

                Object key = PortalImport.parse(keyClass, object.getAttribute("key"));
                omeaIdCollection.add(_pool.getObjectId(key));


            }
            // Cache existing objects to check timestamps later
            // and query them once rather than in the loop
            HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects =
                    PortalImportUtils.cacheExistingElements(context, omeaIdCollection);

            for (int i = objects.getLength() - 1; i >= 0; i--) {
                Node node = objects.item(i);
                if (!(node instanceof Element)) continue;

                Element object = (Element) node;
                if (!object.getTagName().equals("object")) continue;

                Object key = PortalImport.parse(keyClass, object.getAttribute("key"));

                try {
                    OmeaObjectId omeaId = _pool.getObjectId(key);
                    // Returns null to skip the record when the merge flags or the lastUpdated
                    // comparison rule out updating it.
                    OmeaObject _object = PortalImportUtils.getExistingElementsTimestampCheck(context, existingOmeaObjects, omeaId, object, allowUpdateOlder, allowUpdateAll);
                    if (_object == null) continue;

                    NodeList slots = object.getChildNodes();
                    // Stays null when the element has no content slot, and that null is then
                    // written as the content below.
                    byte[] content = null;
                    for (int j = slots.getLength() - 1; j >= 0; j--) {
                        Node slotNode = slots.item(j);
                        if (!(slotNode instanceof Element)) continue;

                        Element slot = (Element) slotNode;
                        String value = PortalImport.getTextContent(slot);
                        String slotName = slot.getTagName();

                        if (slotName.equals("content")) {
                            // The content slot holds no inline value: its file attribute names a
                            // zip entry, and those bytes are kept until the media record has
                            // passed its safepoint.
                            content = FileStorage.readBytes(zip.getInputStream(zip.getEntry(slot.getAttribute("file"))));
                        } else if (_pool.isAttribute(slotName)) {
                            _object.setAttribute(slotName, PortalImport.parse(_pool.getAttributeClass(slotName), value));
                        } else {
                            if (JavaUtils.isEmpty(value)) {
                                // Reference value may be null
                                _object.setReference(slotName, null);
                            } else {
                                SimplePool targetPool = (SimplePool) _pool.getReferencedPool(slotName);
                                _object.setReference(slotName, targetPool.getObjectId(PortalImport.parse(targetPool.getKeyClass(), value)));
                            }
                        }
                    }
                    PortalImport.throwIfError(listener);

                    context.safepoint();
                    PortalImport.throwIfError(listener);

                    // The content lives in a separate pool under the same key, so media key 5
                    // writes to mediaContents key 5, and only after the media record itself has
                    // been accepted.
                    _object = context.getEditable(_content.getObjectId(key));
                    _object.setAttribute("content", content);

                    PortalImport.throwIfError(listener);

                    context.safepoint();
                    PortalImport.throwIfError(listener);
                } catch (OmeaException e) {
                    throw new OmeaException("Error while creating/updating " + _pool.getId() + " - " + key, e);
                }
            }
        } finally {
            context.removeEditableContextListener(listener);
        }
    }

    /**
     * Follows the same flow as importMedia for the objects pool: timestamp-checked updates, then a
     * second safepoint for the companion record. The tag slot's zip entry is read as text and
     * stored in objectTags under the same key.
     */
    private static void importObjects(
            TransactionContext context,
            Element database,
            ZipFile zip,
            PortalImportOptions importOptions)
            throws ParseException, OmeaException, IOException {

        SimplePool _pool = PalioMetaData.objects();
        SimplePool _content = PalioMetaData.objectTags();

        final PortalImportOptions.MergeOption mergeOption = importOptions.getOptionsFor(_pool);

        if (!mergeOption.isInserting()) return;
        final boolean allowUpdateOlder = mergeOption.isOneOf(PortalImportOptions.MergeOption.UPDATE_OLD_INSERT);
        final boolean allowUpdateAll = mergeOption.isOneOf(PortalImportOptions.MergeOption.UPDATE_ALL_INSERT);

        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        context.addEditableContextListener(listener);
        try {
            Element pool = PortalImport.getPoolElement(database, "objects");
            if (pool == null) return;

            Class keyClass = _pool.getKeyClass();

            NodeList objects = pool.getChildNodes();
            Collection<OmeaObjectId> omeaIdCollection = new ArrayList<OmeaObjectId>(objects.getLength());

            // Collecting ids of all imported objects
            for (int i = objects.getLength() - 1; i >= 0; i--) {
                Node node = objects.item(i);
                if (!(node instanceof Element)) continue;

                Element object = (Element) node;
                if (!object.getTagName().equals("object")) continue;

                Object key = PortalImport.parse(keyClass, object.getAttribute("key"));
                omeaIdCollection.add(_pool.getObjectId(key));


            }
            // Cache existing objects to check timestamps later
            // and query them once rather than in the loop
            HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects =
                    PortalImportUtils.cacheExistingElements(context, omeaIdCollection);

            for (int i = objects.getLength() - 1; i >= 0; i--) {
                Node node = objects.item(i);
                if (!(node instanceof Element)) continue;

                Element object = (Element) node;
                if (!object.getTagName().equals("object")) continue;

                Object key = PortalImport.parse(keyClass, object.getAttribute("key"));

                try {
                    OmeaObjectId omeaId = _pool.getObjectId(key);
                    OmeaObject _object = PortalImportUtils.getExistingElementsTimestampCheck(context, existingOmeaObjects, omeaId, object, allowUpdateOlder, allowUpdateAll);
                    if (_object == null) continue;

                    NodeList slots = object.getChildNodes();
                    // Stays null when the element has no tag slot, and that null is then written
                    // as the content below.
                    String content = null;
                    for (int j = slots.getLength() - 1; j >= 0; j--) {
                        Node slotNode = slots.item(j);
                        if (!(slotNode instanceof Element)) continue;

                        Element slot = (Element) slotNode;
                        String value = PortalImport.getTextContent(slot);
                        String slotName = slot.getTagName();

                        if (slotName.equals("tag")) {
                            // The tag slot's text is ignored; its file attribute names the zip
                            // entry whose text becomes the tag content.
                            content = FileStorage.readText(zip.getInputStream(zip.getEntry(slot.getAttribute("file"))));
                        } else if (_pool.isAttribute(slotName)) {
                            _object.setAttribute(slotName, PortalImport.parse(_pool.getAttributeClass(slotName), value));
                        } else {
                            if (JavaUtils.isEmpty(value)) {
                                // Reference value may be null
                                _object.setReference(slotName, null);
                            } else {
                                SimplePool targetPool = (SimplePool) _pool.getReferencedPool(slotName);
                                _object.setReference(slotName, targetPool.getObjectId(PortalImport.parse(targetPool.getKeyClass(), value)));
                            }
                        }
                    }
                    PortalImport.throwIfError(listener);

                    context.safepoint();
                    PortalImport.throwIfError(listener);

                    // Written to objectTags under the same key as the object, after the object's
                    // own safepoint has passed.
                    _object = context.getEditable(_content.getObjectId(key));
                    _object.setAttribute("content", content);

                    PortalImport.throwIfError(listener);

                    context.safepoint();
                    PortalImport.throwIfError(listener);
                } catch (OmeaException e) {
                    throw new OmeaException("Error while creating/updating " + _pool.getId() + " - " + key, e);
                }
            }
        } finally {
            context.removeEditableContextListener(listener);
        }
    }


    /**
     * Imports types so that a parent listed in the export is saved before its children. Parent
     * keys are parsed with this pool's own key class and matched against the exported keys. A
     * first pass indexes elements by key and records parent keys. Repeated passes then save every
     * type whose parent is not still pending, until none remain.
     */
    private static void importTypes(
            TransactionContext context,
            Element database,
            PortalImportOptions importOptions)
            throws ParseException, OmeaException {

        SimplePool _pool = PalioMetaData.types();

        final PortalImportOptions.MergeOption mergeOption = importOptions.getOptionsFor(_pool);

        if (!mergeOption.isInserting()) return;
        final boolean allowUpdate = mergeOption.isUpdating();

        String poolName = "types";

        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        context.addEditableContextListener(listener);
        try {
            Element pool = PortalImport.getPoolElement(database, poolName);
            if (pool == null) return;

            Class keyClass = _pool.getKeyClass();

            NodeList objects = pool.getChildNodes();
            // idToElement lets the save loop find a type's element by key; idToParentId holds the
            // types still waiting to be saved.
            HashMap<Object, Element> idToElement = new HashMap<Object, Element>();
            HashMap<Object, Object> idToParentId = new HashMap<Object, Object>();
            Collection<OmeaObjectId> omeaIdCollection = new ArrayList<OmeaObjectId>(objects.getLength());

            // Collecting all parent keys
            for (int i = objects.getLength() - 1; i >= 0; i--) {
                Node node = objects.item(i);
                if (!(node instanceof Element)) continue;

                Element object = (Element) node;
                if (!object.getTagName().equals("object")) continue;

                Object key = PortalImport.parse(keyClass, object.getAttribute("key"));
                idToElement.put(key, object);
                omeaIdCollection.add(_pool.getObjectId(key));

                NodeList slots = object.getChildNodes();
                for (int j = slots.getLength() - 1; j >= 0; j--) {
                    Node slotNode = slots.item(j);
                    if (!(slotNode instanceof Element)) continue;

                    Element slot = (Element) slotNode;
                    // Scanning stops at the first parent element found from the end. An empty
                    // value maps to null, which marks a root type.
                    if (slot.getTagName().equals("parent")) {
                        String value = PortalImport.getTextContent(slot);

                        Object parentKey = JavaUtils.isEmpty(value) ? null : PortalImport.parse(keyClass, value);
                        idToParentId.put(key, parentKey);
                        break; // next object
                    }
                }
            }

            // Fetch the already existing objects in one query rather than in the loop
            HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects =
                    PortalImportUtils.cacheExistingElements(context, omeaIdCollection);

            // Save objects one by one, ensuring parents first
            while (!idToParentId.isEmpty()) {

                // Each pass saves the types whose parent is no longer pending. Removals wait until
                // the pass ends because the map is being iterated. With A (no parent), B (parent
                // A) and C (parent B), pass one saves A, pass two saves B and pass three saves C.
                // B waits even if it is visited after A in pass one, because A stays in the map
                // until that pass ends.
                HashSet<Object> idToClear = new HashSet<Object>();
                for (Map.Entry<Object, Object> entry : idToParentId.entrySet()) {

                    Object key = entry.getKey();
                    Object parentKey = entry.getValue();
                    // A parent key that is not among the pending keys, such as a type that exists
                    // only in the store, counts as already saved.
                    if (parentKey != null) {
                        // There's a parent that is not yet saved - next object
                        if (idToParentId.containsKey(parentKey)) continue;
                    }

                    // Marked before the save attempt, so a type that is skipped because it exists
                    // and updates are off still releases its children on the next pass.
                    idToClear.add(key); // ready to save this one

                    try {
                        Element object = idToElement.get(key);

                        OmeaObjectId omeaId = _pool.getObjectId(key);
                        OmeaObject _object = PortalImportUtils.getExistingObject(context, existingOmeaObjects, omeaId, allowUpdate);
                        if (_object == null) continue;

                        NodeList slots = object.getChildNodes();
                        for (int j = slots.getLength() - 1; j >= 0; j--) {
                            Node slotNode = slots.item(j);
                            if (!(slotNode instanceof Element)) continue;

                            Element slot = (Element) slotNode;
                            String value = PortalImport.getTextContent(slot);
                            String slotName = slot.getTagName();

                            if (_pool.isAttribute(slotName)) {
                                _object.setAttribute(slotName, PortalImport.parse(_pool.getAttributeClass(slotName), value));
                            } else {
                                if (JavaUtils.isEmpty(value)) {
                                    // Reference value may be null
                                    _object.setReference(slotName, null);
                                } else {
                                    SimplePool targetPool = (SimplePool) _pool.getReferencedPool(slotName);
                                    _object.setReference(slotName, targetPool.getObjectId(PortalImport.parse(targetPool.getKeyClass(), value)));
                                }
                            }
                        }
                        PortalImport.throwIfError(listener);

                        context.safepoint();
                        PortalImport.throwIfError(listener);
                    } catch (OmeaException e) {
                        // The failing type's key is attached so the exception names the type that
                        // could not be saved.
                        throw new OmeaException("Error while creating/updating folders - " + key, e);
                    }
                }
                for (Object anIdToClear : idToClear) {
                    idToParentId.remove(anIdToClear);
                }
                idToClear.clear();
            }
            // A last check and safepoint after every type has been handled.
            PortalImport.throwIfError(listener);

            context.safepoint();
            PortalImport.throwIfError(listener);

        } finally {
            context.removeEditableContextListener(listener);
        }
    }
}
