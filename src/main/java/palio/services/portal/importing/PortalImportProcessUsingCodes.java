/*
 * Imports an exported portal database into the designer server of an Instance, inside one
 * TransactionContext that is committed only after every pool has been processed. The constructor
 * walks a fixed list of pool names, and importPools sends each pool to a handler chosen by the
 * pool's name and kind: a tree of types, objects or media with file content from the zip, pools
 * matched by a unique slot, pools matched by primary key, and pair pools. All handlers share
 * poolToIndex, which maps each pool's unique-slot strings to object ids. It is filled from
 * existing objects and from newly created ones, and parseReference uses it to resolve references,
 * so pools must be imported in an order that indexes a referenced pool first. Each handler
 * registers its own error listener and checks it around every safepoint.
 */
package palio.services.portal.importing;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.Instance;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.portal.importing.PortalImportOptions.MergeOption;
import palio.util.FileStorage;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.utils.JavaUtils;

class PortalImportProcessUsingCodes {

  /**
   * Source of the content files; a content slot names its zip entry through its "file" attribute.
   */
  private final ZipFile zip;
  /**
   * Root export element; PortalImport.getPoolElement finds each pool's element under it by pool
   * id.
   */
  private final Element database;
  private final PortalImportOptions importOptions;
  /**
   * One transaction shared by every import step; created in the constructor and committed or
   * disposed there.
   */
  private final TransactionContext context;
  /**
   * Per-pool index from unique-slot value (full dotted code for types) to object id, built lazily
   * by getPoolCache and reused across handlers and parseReference.
   */
  private final Map<OmeaPool, Map<String, OmeaObjectId>> poolToIndex = new HashMap<OmeaPool, Map<String, OmeaObjectId>>();

  /**
   * The whole import runs inside the constructor, so building the object either commits everything
   * or throws.
   */
  PortalImportProcessUsingCodes(Instance instance, ZipFile zip, Element database,
      PortalImportOptions importOptions) throws IOException, OmeaException, ParseException {
    this.zip = zip;
    this.database = database;
    this.importOptions = importOptions;
    this.context = new TransactionContext(DesignerServices.getPalioDesignerServer(instance));
    try {
      // Order matters: a reference into types is resolved only from poolToIndex, with no query
      // fallback, so types must be indexed before any pool that references them.
      importPools("types", "mime types", "media", "objects", "pages", "privs", "pages privs", "roles",
          "privs roles", "tasks-groups", "tasks", "globals");

      // Attached only around the commit; each import method registers and removes its own listener
      // for its safepoints.
      ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
      context.addEditableContextListener(listener);
      try {
        PortalImport.throwIfError(listener);
        context.commit();
        PortalImport.throwIfError(listener);
      } finally {
        context.removeEditableContextListener(listener);
      }
    } finally {
      // Runs whether the imports and commit succeed or throw, so a failed import leaves nothing
      // committed through this context.
      context.dispose();
    }
  }

  /**
   * objects and media are special-cased by name before the generic dispatch; any other simple pool
   * is matched by unique slot when it has one, otherwise by primary key.
   */
  private void importPools(String... poolNames) throws ParseException, OmeaException, IOException {
    for (String poolName : poolNames) {
      OmeaPool pool = context.getMetaData().getPool(poolName);
      if (poolName.equals("types"))
        importTypesTree(context);
      else if (poolName.equals("objects"))
        importPoolWithContent(context, (SimplePool) pool, "tag", (SimplePool) pool.getReferencedPool("tag"), false);
      else if (poolName.equals("media"))
        importPoolWithContent(context, (SimplePool) pool, "content", (SimplePool) pool.getReferencedPool("content"), true);
      else if (pool instanceof SimplePool) {
        // A null unique slot means the pool has neither a code attribute nor a special-cased id,
        // so objects can only be matched by their "key" attribute.
        if (getUniqueSlotForPool(pool) == null)
          importOldStylePool(context, (SimplePool) pool);
        else
          importIndexedPool(context, (SimplePool) pool);
      } else if (pool instanceof PairPool)
        importJoiningPool(context, (PairPool) pool);
      else
        throw new OmeaException("Unknown pool: " + poolName);
    }
  }

  /**
   * V mene akejsi efektivity nacitame do pamate vsetky hodnoty z tohto zdrojoveho xml suboru (podla parent sluzi ako stromova struktura).
   */
  private void importTypesTree(TransactionContext context) throws ParseException, OmeaException {
    SimplePool simplePool = PalioMetaData.types();
    MergeOption mergeOption = importOptions.getOptionsFor(simplePool);
    // When inserting is not allowed the whole pool is skipped, including updates of existing
    // types.
    if (!mergeOption.isInserting())
      return;
    boolean allowUpdate = mergeOption.isUpdating();
    ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
    context.addEditableContextListener(listener);
    try {
      Element pool = PortalImport.getPoolElement(database, simplePool.getId());
      if (pool == null)
        return;

      NodeList objects = pool.getChildNodes();
      // Both maps are keyed by the full dotted code, which is how cacheAndIndexExistingTreeTypes
      // also keys existing types in the shared index.
      HashMap<String, Element> fullCodeToElement = new HashMap<String, Element>();
      HashMap<String, String> fullCodeToParentFullCode = new HashMap<String, String>();
      // vsetci posledny budu prvi
      for (int i = objects.getLength() - 1; i >= 0; i--) {
        Node node = objects.item(i);
        if (!(node instanceof Element))
          continue;
        Element object = (Element) node;
        if (!object.getTagName().equals("object"))
          continue;
        String fullCode = object.getAttribute("code");
        // Fakt potrebujeme ich tu kvoli code, lebo nevieme skor aky je id!
        fullCodeToElement.put(fullCode, object);
        // A null parent marks a root; it is replaced below if a parent slot exists.
        fullCodeToParentFullCode.put(fullCode, null);
        NodeList slots = object.getChildNodes();
        // Scanning slots backwards and stopping at the first hit means the last parent slot in the
        // element is used.
        for (int j = slots.getLength() - 1; j >= 0; j--) {
          Node slotNode = slots.item(j);
          if (!(slotNode instanceof Element))
            continue;
          Element slot = (Element) slotNode;
          if (!slot.getTagName().equals("parent"))
            continue;
          fullCodeToParentFullCode.put(fullCode, PortalImport.getTextContent(slot));
          break;
        }
      }
      // Also fills the types index in poolToIndex, which is why index below already holds every
      // existing type by full code.
      Map<OmeaObjectId, OmeaObject> cache = cacheAndIndexExistingTreeTypes(context);
      Map<String, OmeaObjectId> index = getPoolCache(simplePool);

      // Nakoniec musia byt nove typy vysledne
      while (!fullCodeToParentFullCode.isEmpty()) {
        Set<String> codeToClear = new TreeSet<String>();
        // Najprv sa insertuju tie, co maju null alebo ten parent uz bol
        for (Map.Entry<String, String> entry : fullCodeToParentFullCode.entrySet()) {
          String fullCode = entry.getKey();
          String parentFullCode = entry.getValue();
          // A parent code that never occurs in the import is not pending, so the child proceeds
          // and resolves the parent from the existing types in the index.
          if (parentFullCode != null && fullCodeToParentFullCode.containsKey(parentFullCode))
            continue;
          // Marked for removal before the update check, so an existing type skipped because
          // updates are off still leaves the pending map and the loop can end.
          codeToClear.add(fullCode);
          // Inak mozeme tento type aj updatnut, takze aj updatujeme.
          Element object = fullCodeToElement.get(fullCode);
          OmeaObjectId objectId = index.get(fullCode);
          OmeaObject omeaObject = (objectId == null) ? null : cache.get(objectId);
          try {
            if (omeaObject != null) {
              if (!allowUpdate)
                continue;
              // Only an editable copy can take new values; the cached object came from a plain
              // select.
              omeaObject = context.getEditable(omeaObject);
            } else {
              // creating ID
              omeaObject = context.newTransitoryObject(Queries.all(simplePool));
              // assure the ID getting
              omeaObject.makePermanent();
              // vlastny code bez prefixu parenta
              omeaObject.setAttribute("code", (parentFullCode == null) ? fullCode : fullCode.substring(parentFullCode.length() + 1));
              // The stored code is relative: full code "a.b" with parent "a" stores "b", while the
              // index keeps "a.b" so children can find it by full code.
              index.put(fullCode, omeaObject.getId());
            }
            NodeList slots = object.getChildNodes();
            // Every child element of the object is applied as an attribute or reference; unknown
            // slot names are ignored.
            for (int j = slots.getLength() - 1; j >= 0; j--) {
              Node slotNode = slots.item(j);
              if (!(slotNode instanceof Element))
                continue;
              Element slot = (Element) slotNode;
              String value = PortalImport.getTextContent(slot);
              String slotName = slot.getTagName();
              // For types, a non-empty reference slot is resolved from parentFullCode rather than
              // from the slot text; the text only decides between null and a reference.
              if (simplePool.isAttribute(slotName))
                omeaObject.setAttribute(slotName, PortalImport.parse(simplePool.getAttributeClass(slotName), value));
              else if (simplePool.isReference(slotName))
                omeaObject.setReference(slotName, JavaUtils.isEmpty(value) ? null : parseReference(context,
                    (SimplePool) omeaObject.getPool().getReferencedPool(slotName), parentFullCode));
            }

            PortalImport.throwIfError(listener);
            // Safepoint after each type, with listener checks on both sides, so a failing type is
            // reported with its full code by the catch below.
            context.safepoint();
            PortalImport.throwIfError(listener);
          } catch (OmeaException e) {
            throw new OmeaException("Error while creating/updating folders - " + fullCode, e);
          }
        }
        // Removal happens after the entry loop because the map cannot be changed while its entry
        // set is being iterated.
        for (String anIdToClear : codeToClear)
          fullCodeToParentFullCode.remove(anIdToClear);
        codeToClear.clear();
      }
      PortalImport.throwIfError(listener);
      context.safepoint(); // END TYPES
      PortalImport.throwIfError(listener);
    } finally {
      context.removeEditableContextListener(listener);
    }
  }

  /**
   * Handles pools whose objects carry a separate content record: the main object is written first,
   * then the record with the same key in contentPool gets the loaded content. binary chooses
   * between reading the file as bytes (media) or as text (objects).
   */
  private void importPoolWithContent(TransactionContext context, SimplePool simplePool, String refToContent,
      SimplePool contentPool, boolean binary) throws ParseException, OmeaException, IOException {
    MergeOption mergeOption = importOptions.getOptionsFor(simplePool);
    if (!mergeOption.isInserting())
      return;
    // UPDATE_OLD_INSERT updates an existing object only when the incoming one is not older;
    // UPDATE_ALL_INSERT updates it regardless.
    boolean allowUpdateOlder = mergeOption.isOneOf(MergeOption.UPDATE_OLD_INSERT);
    boolean allowUpdateAll = mergeOption.isOneOf(MergeOption.UPDATE_ALL_INSERT);
    ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
    context.addEditableContextListener(listener);
    try {
      Element pool = PortalImport.getPoolElement(database, simplePool.getId());
      if (pool == null)
        return;

      String uniqueSlot = getUniqueSlotForPool(simplePool);

      NodeList objects = pool.getChildNodes();
      // Fills the shared index with existing objects by unique slot; new objects are added to it
      // below, so a duplicate value later in the loop is treated as existing.
      Map<OmeaObjectId, OmeaObject> cache = cacheAndIndexExistingElements(context, simplePool);
      Map<String, OmeaObjectId> index = getPoolCache(simplePool);

      for (int i = objects.getLength() - 1; i >= 0; i--) {
        Node node = objects.item(i);
        if (!(node instanceof Element))
          continue;
        Element object = (Element) node;
        if (!object.getTagName().equals("object"))
          continue;
        // An object without the unique attribute yields an empty string, which then acts as its
        // matching value.
        String uniqueValue = object.getAttribute(uniqueSlot);
        OmeaObject omeaObject = null;
        try {
          // updatnut subor vtedy, ked je starsi alebo je update all.
          if (index.containsKey(uniqueValue)) {
            // Neither update mode is on, so existing objects are left untouched and only new ones
            // are inserted.
            if (!allowUpdateAll && !allowUpdateOlder)
              continue;
            if (!allowUpdateAll) {
              assert allowUpdateOlder;
              // interesuje nas len ten novsi,
              OmeaObject existingObject = cache.get(index.get(uniqueValue));
              Date existingLastUpdated = (existingObject != null) ? (Date) existingObject.getAttribute("lastUpdated") : null;
              NodeList objectLastUpdatedNodes = object.getElementsByTagName("lastUpdated");
              Date newLastUpdated = null;
              if (objectLastUpdatedNodes.getLength() > 0)
                newLastUpdated = (Date) PortalImport.parse(Date.class,
                                    PortalImport.getTextContent(objectLastUpdatedNodes.item(0)));
              // An existing object without lastUpdated is always updated. Otherwise the incoming
              // date must be equal or later: incoming 10:00 against existing 09:00 updates, while
              // incoming 08:00, or a missing incoming date, leaves omeaObject null and skips.
              if (existingLastUpdated == null || (newLastUpdated != null && newLastUpdated.compareTo(existingLastUpdated) >= 0))
                omeaObject = context.getEditable(existingObject);
              if (omeaObject == null)
                continue;
            } else
              omeaObject = context.getEditable(cache.get(index.get(uniqueValue)));
          } else {
            // A new object is made permanent at once so its id is known and can be indexed by its
            // unique value.
            omeaObject = context.newTransitoryObject(Queries.all(simplePool));
            omeaObject.makePermanent();
            omeaObject.setAttribute(uniqueSlot, uniqueValue);
            index.put(uniqueValue, omeaObject.getId());
          }
          NodeList slots = object.getChildNodes();
          Object content = null;
          for (int j = slots.getLength() - 1; j >= 0; j--) {
            Node slotNode = slots.item(j);
            if (!(slotNode instanceof Element))
              continue;
            Element slot = (Element) slotNode;
            String value = PortalImport.getTextContent(slot);
            String slotName = slot.getTagName();
            // Checked before the attribute test, so the content slot is never parsed as an
            // attribute; its file is read from the zip entry named in "file".
            if (slotName.equals(refToContent)) {
              content = binary ? FileStorage.readBytes(zip.getInputStream(zip.getEntry(slot.getAttribute("file")))) :
                          FileStorage.readText(zip.getInputStream(zip.getEntry(slot.getAttribute("file"))));
            } else if (simplePool.isAttribute(slotName))
              omeaObject.setAttribute(slotName, PortalImport.parse(simplePool.getAttributeClass(slotName), value));
            else if (simplePool.isReference(slotName))
              omeaObject.setReference(slotName, JavaUtils.isEmpty(value) ? null : parseReference(context,
                  (SimplePool) omeaObject.getPool().getReferencedPool(slotName), value));
          }
          PortalImport.throwIfError(listener);
          // The main object passes a safepoint before its content record is edited.
          context.safepoint();
          PortalImport.throwIfError(listener);
          // Druha cast: Content dame as attribute - editovatelny!
          omeaObject = context.getEditable(contentPool.getObjectId(((SimplePool.Id) omeaObject.getId()).getKey()));
          omeaObject.setAttribute("content", content);
          PortalImport.throwIfError(listener);
          context.safepoint();
          PortalImport.throwIfError(listener);
        } catch (OmeaException e) {
          // Wraps any failure with the pool id and unique value so the broken element can be found
          // in the export.
          throw new OmeaException("Error while creating/updating " + simplePool.getId() + " - " + uniqueValue, e);
        }
      }
    } finally {
      context.removeEditableContextListener(listener);
    }
  }

  /**
   * Handles simple pools without a unique slot: objects are matched by primary key parsed from the
   * "key" attribute with the pool's key class. Existing objects are fetched in one batch first
   * instead of one lookup per element.
   */
  private void importOldStylePool(TransactionContext context, SimplePool simplePool)
      throws ParseException, OmeaException {
    MergeOption mergeOption = importOptions.getOptionsFor(simplePool);
    if (!mergeOption.isInserting())
      return;
    boolean allowUpdate = mergeOption.isUpdating();
    ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
    context.addEditableContextListener(listener);
    try {
      Element pool = PortalImport.getPoolElement(database, simplePool.getId());
      if (pool == null)
        return;

      Class keyClass = simplePool.getKeyClass();
      NodeList objects = pool.getChildNodes();

      // Priprava gruntu s cache
      Collection<OmeaObjectId> omeaIdCollection = new ArrayList<OmeaObjectId>(objects.getLength());

      // First pass only collects ids for the batch lookup; the second pass below parses the key
      // again and applies the slots.
      for (int i = objects.getLength() - 1; i >= 0; i--) {
        Node node = objects.item(i);
        if (!(node instanceof Element))
          continue;
        Element object = (Element) node;
        if (!object.getTagName().equals("object"))
          continue;
        omeaIdCollection.add(simplePool.getObjectId(PortalImport.parse(keyClass, object.getAttribute("key"))));
      }
      HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects = PortalImportUtils.cacheExistingElements(context, omeaIdCollection);
      for (int i = objects.getLength() - 1; i >= 0; i--) {
        Node node = objects.item(i);
        if (!(node instanceof Element))
          continue;
        Element object = (Element) node;
        if (!object.getTagName().equals("object"))
          continue;
        Object key = PortalImport.parse(keyClass, object.getAttribute("key"));
        try {
          OmeaObjectId omeaId = simplePool.getObjectId(key);
          // Returns an editable copy of an existing object, null when it exists but updates are
          // off, or a new permanent object with exactly this id.
          OmeaObject omeaObject = getExistingObject(context, existingOmeaObjects, omeaId, allowUpdate);
          if (omeaObject == null)
            continue;
          NodeList slots = object.getChildNodes();
          for (int j = slots.getLength() - 1; j >= 0; j--) {
            Node slotNode = slots.item(j);
            if (!(slotNode instanceof Element))
              continue;
            Element slot = (Element) slotNode;
            String value = PortalImport.getTextContent(slot);
            String slotName = slot.getTagName();
            if (simplePool.isAttribute(slotName))
              omeaObject.setAttribute(slotName, PortalImport.parse(simplePool.getAttributeClass(slotName), value));
            else if (simplePool.isReference(slotName))
              omeaObject.setReference(slotName, JavaUtils.isEmpty(value) ? null : parseReference(context,
                  (SimplePool) omeaObject.getPool().getReferencedPool(slotName), value));
          }
          // Safepoint per object, so a failure is reported with the offending key.
          PortalImport.throwIfError(listener);
          context.safepoint();
          PortalImport.throwIfError(listener);
        } catch (OmeaException e) {
          throw new OmeaException("Error while creating/updating " + simplePool.getId() + " - " + key, e);
        }

      }
    } finally {
      context.removeEditableContextListener(listener);
    }
  }

  /**
   * Handles simple pools matched by their unique slot, code for most pools and value for mime
   * types, creating missing objects and updating existing ones when allowed.
   */
  private void importIndexedPool(TransactionContext context, SimplePool simplePool)
      throws ParseException, OmeaException {
    MergeOption mergeOption = importOptions.getOptionsFor(simplePool);
    if (!mergeOption.isInserting())
      return;
    boolean allowUpdate = mergeOption.isUpdating();
    ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
    context.addEditableContextListener(listener);
    try {
      Element pool = PortalImport.getPoolElement(database, simplePool.getId());
      if (pool == null)
        return;

      String uniqueSlot = getUniqueSlotForPool(simplePool);

      // Priprava.
      NodeList objects = pool.getChildNodes();
      Map<OmeaObjectId, OmeaObject> cache = cacheAndIndexExistingElements(context, simplePool);
      Map<String, OmeaObjectId> index = getPoolCache(simplePool);

      // Elements are read from last to first; a unique value seen twice is created from the later
      // element and then treated as existing for the earlier one.
      for (int i = objects.getLength() - 1; i >= 0; i--) {
        Node node = objects.item(i);
        if (!(node instanceof Element))
          continue;
        Element object = (Element) node;
        if (!object.getTagName().equals("object"))
          continue;
        String uniqueValue = object.getAttribute(uniqueSlot);
        try {
          OmeaObject omeaObject;
          if (index.containsKey(uniqueValue)) {
            if (!allowUpdate)
              continue;
            // The index comes from cacheAndIndexExistingElements or from objects created earlier
            // in this loop, which are also in the transaction.
            omeaObject = context.getEditable(cache.get(index.get(uniqueValue)));
          } else {
            omeaObject = context.newTransitoryObject(Queries.all(simplePool));
            omeaObject.makePermanent();
            omeaObject.setAttribute(uniqueSlot, uniqueValue);
            index.put(uniqueValue, omeaObject.getId());
          }
          NodeList slots = object.getChildNodes();
          for (int j = slots.getLength() - 1; j >= 0; j--) {
            Node slotNode = slots.item(j);
            if (!(slotNode instanceof Element))
              continue;
            Element slot = (Element) slotNode;
            String value = PortalImport.getTextContent(slot);
            String slotName = slot.getTagName();
            if (simplePool.isAttribute(slotName))
              omeaObject.setAttribute(slotName, PortalImport.parse(simplePool.getAttributeClass(slotName), value));
            else if (simplePool.isReference(slotName))
              omeaObject.setReference(slotName, JavaUtils.isEmpty(value) ? null : parseReference(context,
                  (SimplePool) omeaObject.getPool().getReferencedPool(slotName), value));
            // Set inside the slot loop, so it follows any imported active slot and the option
            // wins; an element with no child elements gets no override.
            if (simplePool.getId().equals("tasks")) {
              Boolean activateOption = importOptions.isActivateTasks();
              if (activateOption != null)
                omeaObject.setAttribute("active", activateOption);
            }
          }
          PortalImport.throwIfError(listener);
          context.safepoint();
          PortalImport.throwIfError(listener);
        } catch (OmeaException e) {
          throw new OmeaException("Error while creating/updating " + simplePool.getId() + " - " + uniqueValue, e);
        }
      }
    } finally {
      context.removeEditableContextListener(listener);
    }
  }

  /**
   * Handles pair pools whose object id is the pair of left and right ids. Unlike the other
   * handlers, there is one safepoint for the whole pool, and errors are not wrapped with the
   * failing element.
   */
  private void importJoiningPool(TransactionContext context, PairPool pairPool)
      throws ParseException, OmeaException {
    MergeOption mergeOption = importOptions.getOptionsFor(pairPool);
    if (!mergeOption.isInserting())
      return;
    boolean allowUpdate = mergeOption.isUpdating();
    ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
    context.addEditableContextListener(listener);
    try {
      Element pool = PortalImport.getPoolElement(database, pairPool.getId());
      if (pool == null)
        return;

      SimplePool leftPool = (SimplePool) pairPool.getLeftPool();
      SimplePool rightPool = (SimplePool) pairPool.getRightPool();

      NodeList objects = pool.getChildNodes();
      // Existing pair objects are loaded up front so getExistingObject can tell updates from
      // inserts.
      HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects = PortalImportUtils.cacheExistingElements(context, pairPool);

      for (int i = objects.getLength() - 1; i >= 0; i--) {
        Node node = objects.item(i);
        if (!(node instanceof Element))
          continue;
        Element object = (Element) node;
        if (!object.getTagName().equals("object"))
          continue;
        // Left and right are resolved like any reference, so the referenced pools must already be
        // imported or indexable; an unresolvable side throws from parseReference.
        OmeaObjectId leftId = parseReference(context, leftPool, object.getAttribute("left"));
        OmeaObjectId rightId = parseReference(context, rightPool, object.getAttribute("right"));
        PairPool.Id omeaId = pairPool.getObjectId(leftId, rightId);

        // Null means the pair exists and updates are off, so the element is skipped.
        OmeaObject omeaObject = getExistingObject(context, existingOmeaObjects, omeaId, allowUpdate);
        if (omeaObject == null)
          continue;

        NodeList slots = object.getChildNodes();
        for (int j = slots.getLength() - 1; j >= 0; j--) {
          Node slotNode = slots.item(j);
          if (!(slotNode instanceof Element))
            continue;
          Element slot = (Element) slotNode;
          String value = PortalImport.getTextContent(slot);
          String slotName = slot.getTagName();
          if (pairPool.isAttribute(slotName))
            omeaObject.setAttribute(slotName, PortalImport.parse(pairPool.getAttributeClass(slotName), value));
          else if (pairPool.isReference(slotName))
            omeaObject.setReference(slotName, JavaUtils.isEmpty(value) ? null : parseReference(context,
                (SimplePool) omeaObject.getPool().getReferencedPool(slotName), value));
        }
      }
      // A single check for the whole pool; earlier pair changes stay pending in the transaction
      // until this point.
      PortalImport.throwIfError(listener);
      context.safepoint();
      PortalImport.throwIfError(listener);
    } finally {
      context.removeEditableContextListener(listener);
    }
  }


  /**
   * Nacita existujuce typy do cache a zindexuje ich podla plneho code (vratane codov parentov).
   */
  private Map<OmeaObjectId, OmeaObject> cacheAndIndexExistingTreeTypes(OmeaContext context) throws OmeaException {
    Map<OmeaObjectId, OmeaObject> cache = new HashMap<OmeaObjectId, OmeaObject>();
    // Najzvazku nacitame existujuci strom. Musi si ho aj zindexovat.
    OmeaPool pool = PalioMetaData.types();
    // Every type is loaded into memory so that parent chains can be walked without further
    // queries.
    QueryResult all = context.select(Queries.all(pool));
    while (all.hasNext()) {
      OmeaObject type = all.next();
      cache.put(type.getId(), type);
    }
    Map<String, OmeaObjectId> index = getPoolCache(pool);
    for (Map.Entry<OmeaObjectId, OmeaObject> entry : cache.entrySet()) {
      OmeaObject type = entry.getValue();
      String fullCode = (String) type.getAttribute("code");
      OmeaObjectId parentId = type.getReference("parent");
      // Walks up the parent chain and prefixes each ancestor's code. For example, "c" under "b"
      // under "a" is indexed as "a.b.c".
      for (; parentId != null; parentId = type.getReference("parent")) {
        type = cache.get(parentId);
        fullCode = type.getAttribute("code") + "." + fullCode;
      }
      index.put(fullCode, entry.getKey());
    }
    return cache;
  }

  /**
   * Loads every object of the pool and indexes it by its unique slot in the shared index; the
   * returned cache lets callers get an object back from an indexed id.
   */
  private Map<OmeaObjectId, OmeaObject> cacheAndIndexExistingElements(TransactionContext context, OmeaPool pool) throws OmeaException {
    Map<OmeaObjectId, OmeaObject> cache = new HashMap<OmeaObjectId, OmeaObject>();
    // Najzvazku nacitame existujuce objekty. Musi si ich aj zindexovat.
    QueryResult all = context.select(Queries.all(pool));
    while (all.hasNext()) {
      OmeaObject type = all.next();
      cache.put(type.getId(), type);
    }
    Map<String, OmeaObjectId> index = getPoolCache(pool);
    String uniqueSlot = getUniqueSlotForPool(pool);
    for (Map.Entry<OmeaObjectId, OmeaObject> entry : cache.entrySet()) {
      String uniqueSlotValue = (String) entry.getValue().getAttribute(uniqueSlot);
      // An existing object with a null or empty unique value cannot be matched, so the whole
      // import stops.
      if (uniqueSlotValue == null || uniqueSlotValue.length() == 0)
        throw new OmeaException("Element " + entry.getKey() + " has EMPTY " + uniqueSlot);
      // If two existing objects share a value, only the id iterated last from the HashMap stays in
      // the index.
      index.put(uniqueSlotValue, entry.getKey());
    }
    return cache;
  }

  // najde id odkazovaneho objektu; najdene podla unikatneho slotu si uklada do cache.
  private OmeaObjectId parseReference(OmeaContext context, SimplePool pool, String slotValue)
      throws OmeaException, ParseException {
    OmeaObjectId refId;
    // Types are resolved only from the index, filled by cacheAndIndexExistingTreeTypes and
    // importTypesTree, so a full code not indexed there ends in the exception below.
    if (pool.getId().equals("types")) {
      Map<String, OmeaObjectId> poolCache = getPoolCache(pool);
      refId = poolCache.get(slotValue);
    } else if (pool.getId().equals("mime types") || pool.isAttribute("code")) {
      Map<String, OmeaObjectId> poolCache = getPoolCache(pool);
      refId = poolCache.get(slotValue);
      // On an index miss, queries by the pool's unique slot and caches the first match, so each
      // value is queried at most once while it keeps resolving.
      if (refId == null) {
        QueryResult results = context.select(Queries.isEqual(
            OmeaFunctions.attribute(pool, getUniqueSlotForPool(pool)), OmeaFunctions.fixed(slotValue)));
        if (results.hasNext()) {
          OmeaObject object = results.next();
          refId = object.getId();
          poolCache.put(slotValue, refId);
        }
      }
    } else
      refId = pool.getObjectId(PortalImport.parse(pool.getKeyClass(), slotValue));
    // Any unresolved reference aborts the current element with the pool id and the searched value.
    if (refId == null)
      throw new OmeaException("No requested " + pool.getId() + ": " + slotValue);
    return refId;
  }

  /**
   * Lazily creates one sorted map per pool, so every caller for the same pool shares and extends
   * the same index.
   */
  private Map<String, OmeaObjectId> getPoolCache(OmeaPool pool) {
    Map<String,OmeaObjectId> index = poolToIndex.get(pool);
    if (index == null) {
      index = new TreeMap<String, OmeaObjectId>();
      poolToIndex.put(pool, index);
    }
    return index;
  }

  // slot, podla ktoreho sa objekty poolu paruju; null ak pool taky slot nema.
  private static String getUniqueSlotForPool(OmeaPool pool) {
    if (pool.getId().equals("types"))
      return "code";
    if (pool.getId().equals("mime types"))
      return "value";
    // Other pools with a code attribute match by code; the check mirrors the code-pool test in
    // parseReference.
    if (pool.isAttribute("code"))
      return "code";
    return null;
  }

  /**
   * Used by the key-based and pair handlers, where the id is known before any lookup, so a missing
   * object can be created with exactly that id.
   */
  private static OmeaObject getExistingObject(TransactionContext context, HashMap<OmeaObjectId, OmeaObject> cache, OmeaObjectId id, boolean allowUpdate)
      throws OmeaException {
    if (cache.containsKey(id)) {
      // Mozeme updatnut iba editable objekt
      return allowUpdate ? context.getEditable(cache.get(id)) : null;
    } else {
      // Creates an object bound to the given id and makes it permanent at once, so it is inserted
      // under that id.
      OmeaObject object = context.newTransitoryObject(Queries.is(id));
      object.makePermanent();
      return object;
    }
  }


}
