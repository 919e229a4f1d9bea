/*
 * Helpers shared by the portal importers. They load the stored objects an import may touch into a
 * map keyed by id, in one query. They also decide for each imported id whether to create a new
 * object, edit the stored one, or skip it. The maps are filled once per pool and only read
 * afterwards, so objects created during the import are never added to them.
 */
package palio.services.portal.importing;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;

class PortalImportUtils {

    /**
     * Loads every object of the pair pool, not only those named in the export.
     */
    static HashMap<OmeaObjectId, OmeaObject> cacheExistingElements(TransactionContext context, PairPool allFromPool) throws OmeaException {
        HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects = new HashMap<OmeaObjectId, OmeaObject>();
        QueryResult query = context.select(Queries.all(allFromPool));
        while (query.hasNext()) {
            OmeaObject object = query.next();
            existingOmeaObjects.put(object.getId(), object);
        }
        return existingOmeaObjects;
    }

    static HashMap<OmeaObjectId, OmeaObject> cacheExistingElements(TransactionContext context, Collection<OmeaObjectId> omeaIdCollection) throws OmeaException {
        HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects = new HashMap<OmeaObjectId, OmeaObject>();
        // An empty id list returns an empty map without running a query.
        if (omeaIdCollection.isEmpty()) {
            return existingOmeaObjects;
        }
        QueryResult query = context.select(Queries.oneOf(omeaIdCollection));
        while (query.hasNext()) {
            OmeaObject object = query.next();
            existingOmeaObjects.put(object.getId(), object);
        }
        return existingOmeaObjects;
    }

    /**
     * A cached id gives an editable object, or null when updating is off. An id absent from the
     * cache gets a new transitory object bound to that id, which is made permanent before it is
     * returned.
     */
    static OmeaObject getExistingObject(TransactionContext context,
                                        HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects,
                                        OmeaObjectId omeaId, boolean allowUpdating)
            throws OmeaException {

        // Get or create object
        if (existingOmeaObjects.containsKey(omeaId)) {
            return allowUpdating ? context.getEditable(existingOmeaObjects.get(omeaId)) : null;
        } else {
            OmeaObject _object = context.newTransitoryObject(Queries.is(omeaId));
            _object.makePermanent();
            return _object;
        }
    }

    /**
     * Used for records that carry lastUpdated. A cached id gives an editable object under
     * allowUpdateAll, null when neither flag is set, and otherwise an editable object only if the
     * imported date is not older than the stored one. An id absent from the cache always gets a
     * new object.
     */
    static OmeaObject getExistingElementsTimestampCheck(TransactionContext context,
                                                        HashMap<OmeaObjectId, OmeaObject> existingOmeaObjects,
                                                        OmeaObjectId omeaId,
                                                        org.w3c.dom.Element object,
                                                        boolean allowUpdateOlder,
                                                        boolean allowUpdateAll)
            throws OmeaException, ParseException {

        // Get or create object
        if (existingOmeaObjects.containsKey(omeaId)) {
            // Checked first, so allowUpdateAll wins when both flags are set.
            if (allowUpdateAll) {
                return context.getEditable(existingOmeaObjects.get(omeaId));
            }
            if (!allowUpdateOlder) { //ignore
                return null;
            }

            // do the update but only if the existing object has no last updated date
            // or the imported one is not older than it
            else {
                OmeaObject existingObject = existingOmeaObjects.get(omeaId);
                Date existingLastUpdated =
                        existingObject != null ?
                                (Date) existingObject.getAttribute("lastUpdated") :
                                null;
                // getElementsByTagName searches all descendants of the element, and only the first
                // match is used.
                org.w3c.dom.NodeList objectLastUpdatedNodes = object.getElementsByTagName("lastUpdated");
                Date newLastUpdated = null;
                if (objectLastUpdatedNodes.getLength() > 0) {
                    newLastUpdated = (Date) PortalImport.parse(Date.class, PortalImport.getTextContent(objectLastUpdatedNodes.item(0)));
                }
                // With a stored date of 10:00, an import dated 09:00 or undated is skipped, while
                // one dated 10:00 or later updates. A stored object without lastUpdated is always
                // updated.
                if (existingLastUpdated != null &&
                        (newLastUpdated == null || newLastUpdated.compareTo(existingLastUpdated) < 0)) {
                    // the imported one is undated or older than the existing one - do nothing
                    return null;
                }
                return context.getEditable(existingObject);
            }
        } else {
            OmeaObject _object = context.newTransitoryObject(Queries.is(omeaId));
            _object.makePermanent();
            return _object;
        }
    }
}
