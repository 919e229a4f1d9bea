/*
 * Admin is a script-callable module for administrative tasks on the running portal instance. Its
 * largest job copies the code tables (privileges, tree types, MIME types, media, objects, pages
 * and page privileges) from one SQL connector to another. It reads the source fully, then deletes
 * and rewrites the target inside one transaction. It also clears cache entries and reports
 * creation, update and visit data for objects and pages, looked up by the current execution, by id
 * or by code. Further calls change page privileges, install a patch as a designer user, report
 * versions and cache sizes, and queue messages for instance or server users.
 */
package palio.modules;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.Version;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.modules.core.Module;
import palio.pelements.PMedia;
import palio.pelements.PObject;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportOptions;
import palio.services.users.DesignerUser;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

import torn.omea.net.ServerUtils;

/**
 * Calls that need no argument (current object, current page, page start time) read the thread's
 * current Instance, so they only work while a request is being handled.
 */
public class Admin extends Module {
	
	final private static
		String VERSION = "1.6.4";
	
	static {
		// The static block runs once when the class is loaded and registers this class with
		// ModuleManager under the name "admin".
		ModuleManager.registerModule("admin", Admin.class, 2);
	}
	
	public Admin(Instance instance, Properties props) {
		super(instance, props);
	}

	public String getVersion() {
		return VERSION;
	}
	
	///////////////////////////
	// private methods
	///////////////////////////
	
	private void writeAll(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) SQLConnector connTo,
						  @PalioParam(language=PalioParamLanguage.SQL) String query,
						  List list,
						  PrintWriter out) throws PalioException {
		// Each element of list must be an Object[] whose values bind in order to the placeholders
		// of query, so the row length must match the placeholder count. With progress output, one
		// dot is printed per written row after a line break.
		if (out != null) out.print("<br>");
		for (Iterator iter=list.iterator(); iter.hasNext(); ) {
			Object[] row = (Object[]) iter.next();
			connTo.write(query, row);
			if (out != null) out.print('.');
		}
	}
	
	///////////////////////////
	// get methods
	///////////////////////////
	
	public Date getStartedDate() {
		return PalioServer.StartedDate;
	}

	public Date getPageStartedDate() {
		return Instance.getCurrent().getStartTime();
	}

	///////////////////////////
	// dev methods
	///////////////////////////
	
	/**
	 * Synchronize code from one connection to other.
	 */
	public final void synchronizeCode(String connectorFrom,
									  String connectorTo,
									  Boolean printProgress) throws PalioException {
		
		// Both connectors are cast to SQLPalioConnector, so naming any other kind of connector
		// fails with a ClassCastException before anything is read.
		SQLPalioConnector connFrom = (SQLPalioConnector) instance.getConnector(connectorFrom);
		SQLPalioConnector connTo = (SQLPalioConnector) instance.getConnector(connectorTo);
		
		PrintWriter out = null;
		// printProgress is unboxed here, so passing null throws a NullPointerException. When it is
		// false, out stays null and every progress print below is skipped.
		if (printProgress) {
			out = Instance.getCurrent().getWriter();
		}
		
		// All source data is loaded into memory before the target is touched, so the later deletes
		// never race with reading. The two privilege lists are both ordered by id because the
		// merge below walks them side by side.
		if (out != null) out.print("Reading: .");
		Iterator fromPrivs = connFrom.read("select id, name, description from P_PRIVS order by id").iterator();
		if (out != null) out.print('.');
		Iterator toPrivs = connTo.read("select id, name, description from P_PRIVS order by id").iterator();
		if (out != null) out.print('.');
		// nvl(parent_id, -9999999) sorts root tree types (null parent) first, so most children
		// follow their parent in this list and the ordering pass below usually needs a single
		// sweep.
		LinkedList treeTypes = connFrom.read("select id, parent_id, number_from, number_count, name, description from P_TREE_TYPES order by nvl(parent_id, -9999999), id");
		if (out != null) out.print('.');
		LinkedList mimeTypes = connFrom.read("select ID, NAME, VALUE from P_MIME_TYPES");
		if (out != null) out.print('.');
		LinkedList media = connFrom.read("select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION from P_MEDIA");
		if (out != null) out.print('.');
		LinkedList objects = connFrom.read("select ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, COMPRESSION, CODE, TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED from P_OBJECTS");
		if (out != null) out.print('.');
		LinkedList pages = connFrom.read("select ID, P_TREE_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, P_MIME_TYPE_ID, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM, LANG_CATEGORY_CODE, NAME from P_PAGES");
		if (out != null) out.print('.');
		LinkedList pagesPrivs = connFrom.read("select P_PRIV_ID, P_PAGE_ID from P_PAGES_PRIVS");
		if (out != null) out.print('.');
		if (out != null) out.print("<br>");
		
		// Deletes and inserts run in one transaction. A PalioException rolls back, is logged and
		// is rethrown. transactionStop runs in every case.
		try {
			connTo.transactionStart();
			
			// delete all
			if (out != null) out.print("Deleting: .");
			// Tables are cleared with the rows that reference other ids by column first: page
			// privileges, then pages, objects, media, MIME types and tree types. P_PRIVS is never
			// deleted here; it is merged instead.
			connTo.write("delete from p_pages_privs");
			if (out != null) out.print('.');
			connTo.write("delete from p_pages");
			if (out != null) out.print('.');
			connTo.write("delete from p_objects");
			if (out != null) out.print('.');
			connTo.write("delete from p_media");
			if (out != null) out.print('.');
			connTo.write("delete from p_mime_types");
			if (out != null) out.print('.');
			connTo.write("delete from p_tree_types");
			if (out != null) out.print('.');
			if (out != null) out.print("<br>");
			// write all
			if (out != null) out.print("Writing: .");
			// This is a merge of two id-sorted lists, with tmp as the current target privilege.
			// Target privileges with no source row are kept. Example: source ids 1,3,5 and target
			// ids 2,3. Id 1 is below 2, so it is inserted. Id 3 advances the target to 3 and is
			// updated only if its fields differ. Id 5 runs the target out, so it is inserted.
			Object[] tmp = toPrivs.hasNext()? (Object[]) toPrivs.next() : null;
			while (fromPrivs.hasNext()) {
				Object[] row = (Object[]) fromPrivs.next();
				// Once the target list is exhausted, tmp stays null and every remaining source
				// privilege is inserted.
				if (tmp == null) {
					connTo.write("insert into P_PRIVS (id, name, description) values (?, ?, ?)",
							new Object[] { row[0], row[1], row[2] });
					if (out != null) out.print('.');
				} else {
					// Ids are cast to Long, and only the sign of compareTo is used.
					int compare = ((Long) row[0]).compareTo((Long) tmp[0]);
					// This skips target privileges whose id is smaller than the source id. Such
					// privileges exist only in the target and are left untouched.
					while (compare > 0) {
						tmp = toPrivs.hasNext()? (Object[]) toPrivs.next() : null;
						if (tmp == null) break;
						compare = ((Long) row[0]).compareTo((Long) tmp[0]);
					}
					if (tmp == null || compare < 0) {
						connTo.write("insert into P_PRIVS (id, name, description) values (?, ?, ?)",
								new Object[] { row[0], row[1], row[2] });
						if (out != null) out.print('.');
					} else if (compare == 0) {
						// An update happens when the names differ, or when the descriptions are
						// not both null and the source one is null or unequal. Example: source
						// description null and target "x" gives an update; both null gives no
						// update unless the name changed. row[1] must be non-null or equals
						// throws.
						if (!row[1].equals(tmp[1]) || (row[2] != null || tmp[2] != null) && (row[2] == null || !row[2].equals(tmp[2]))) {
							connTo.write("update P_PRIVS set name=?, description=? where id=?",
									new Object[] { row[1], row[2], row[0] });
							if (out != null) out.print('.');
						}
					}
						
				}
			}
			// order tree types;
			LinkedList sortedTypes = new LinkedList();
			// Each sweep moves roots to the front and places any row whose parent is already in
			// sortedTypes after that parent. A row whose parent is not yet placed waits for a
			// later sweep. A parent id absent from the data is never matched, so the loop reaches
			// 101 sweeps and throws.
			for (int i = 1; treeTypes.size() > 0; i++) {
				if (i > 100) throw new PalioException("Tree types cannot be ordered: missing parent");
				for (ListIterator typesIter = treeTypes.listIterator(); typesIter.hasNext(); ) {
					Object[] row = (Object[]) typesIter.next();
					// Roots are pushed to the front with addFirst, so every root precedes every
					// child placed so far.
					if (row[1] == null) {
						sortedTypes.addFirst(row);
						typesIter.remove();
					} else {
						Object parentID = row[1];
						searchParentID:
						for (ListIterator sortedIter = sortedTypes.listIterator(); sortedIter.hasNext(); )
							if (parentID.equals(((Object[]) sortedIter.next())[0])) {
								// The child is added after the element that follows its parent, or
								// at the end when the parent is last. Either way it ends up after
								// its parent, which is what the insert below needs.
								if (sortedIter.hasNext()) {
									sortedIter.next();
									sortedIter.add(row);
								} else
									sortedTypes.addLast(row);
								typesIter.remove();
								break searchParentID;
							}
					}
				}
			}
			
			// Tree types are written in parent-before-child order, so each parent_id refers to a
			// row already inserted. MIME types come next because media and pages refer to them.
			writeAll(connTo, "insert into P_TREE_TYPES (id, parent_id, number_from, number_count, name, description) values(?, ?, ?, ?, ?, ?)", sortedTypes, out);
			writeAll(connTo, "insert into P_MIME_TYPES (ID, NAME, VALUE) values(?, ?, ?)", mimeTypes, out);
			if (out != null) out.print("<br>");
			// Media and objects go through putMedia and putObject instead of plain inserts. The
			// constructor argument order differs from the select's column order, hence the
			// explicit indexes.
			for (Iterator iter=media.iterator(); iter.hasNext(); ) {
				Object[] row = (Object[]) iter.next();
				connTo.putMedia(new PMedia(instance,
								(Long) row[0], // ID
								(Long) row[1], // P_TREE_TYPE_ID
								(Long) row[2], // P_MIME_TYPE_ID
								(String) row[5], // NAME
								(String) row[6], // FILE_NAME
								(java.util.Date) row[3], // LAST_UPDATED
								(Long) row[4], // DOC_SIZE
								(byte[]) row[7], // CONTENT
								(String) row[8])); // DESCRIPTION
				if (out != null) out.print('.');
			}
			if (out != null) out.print("<br>");
			for (Iterator iter=objects.iterator(); iter.hasNext(); ) {
				Object[] row = (Object[]) iter.next();
				// COMPRESSION is read as a string column and turned into a boolean by
				// Utils.getBoolean before the object is built.
				connTo.putObject(new PObject(instance,
								(Long) row[0], // ID
								(Long) row[1], // P_TREE_TYPE_ID
								(java.util.Date) row[9], // CREATED
								(java.util.Date) row[10], // LAST_UPDATED
								(String) row[2], // NAME
								(String) row[3], // TAG
								(String) row[4], // DESCRIPTION
								(String) row[6], // CODE
								Utils.getBoolean((String) row[5]), // COMPRESSION
								(Long) row[7], // TYPE_ID
								(Long) row[8])); // COMPATIBLE
				if (out != null) out.print('.');
			}
			// Pages come after objects and MIME types, which they reference by id. Page privileges
			// come last because they reference both pages and privileges.
			writeAll(connTo, "insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, P_MIME_TYPE_ID, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM, LANG_CATEGORY_CODE, NAME) values(?, ?, ?, ?, ?, ?, ?, ?, ? ,?, ?)", pages, out);
			writeAll(connTo, "insert into P_PAGES_PRIVS (P_PRIV_ID, P_PAGE_ID) values(?, ?)", pagesPrivs, out);
			
			connTo.commit();
		} catch(PalioException e) {
			connTo.rollback();
			Logger.error(instance, "Synchronization Exception", e);
			throw(e);
		} finally {
			connTo.transactionStop();
		}
	}
	
	/**
	 * Clear existence of any element in cache.
	 */
	public final void cacheClear(String cacheType, Long ID) {
		// The comparison is exact and case-sensitive. An unknown cacheType does nothing, "ALL"
		// ignores ID, and a null cacheType throws a NullPointerException.
		if (cacheType.equals("ALL"))
			instance.clear();
		else if (cacheType.equals("OBJECT"))
			instance.clear(Instance.OBJECT, ID);
		else if (cacheType.equals("PAGE"))
			instance.clear(Instance.PAGE, ID);
		else if (cacheType.equals("TREE_TYPE"))
			instance.clear(Instance.TREE_TYPE, ID);
		else if (cacheType.equals("MEDIA"))
			instance.clear(Instance.MEDIA, ID);
		else if (cacheType.equals("MIME_TYPE"))
			instance.clear(Instance.MIME_TYPE, ID);
		else if (cacheType.equals("ROLE"))
			instance.clear(Instance.ROLE, ID);
		else if (cacheType.equals("PRIV"))
			instance.clear(Instance.PRIV, ID);
		else if (cacheType.equals("REGION"))
			instance.clear(Instance.REGION, ID);
	}

	/**
	 * Count of any sessions in cache.
	 */
	public Long countSessions() {
		// The value is the same as getCachedSessions.
		return new Long(instance.getCacheSize(Instance.SESSION));
	}

	/**
	 * Count of any users in cache.
	 */
	public Long countUsers() {
		return new Long(instance.getCacheSize(Instance.USER));
	}

	/**
	 * Get date which corresponding object has been created.
	 */
	public Date getObjectCreatedDate() {
		// The current object comes from the current object execution context, so this only applies
		// while an object is executing.
		return Instance.getCurrent().getObjectExecutionContext().getObject().getCreated();
	}

	/**
	 * Get date which corresponding object has been created.
	 */
	public Date getObjectCreatedDate(@PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long ID) throws PalioException {
		return instance.getObject(ID).getCreated();
	}

	/**
	 * Get date which corresponding object has been created.
	 */
	public Date getObjectCreatedDate(@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE) String code) throws PalioException {
		// The code is first resolved to an id through the element-by-code cache, and that id is
		// then loaded with getObject. The code-based overloads below use the same two steps.
		return instance.getObject(instance.getElementByCodeCache().getObject(code)).getCreated();
	}

	/**
	 * Get date which corresponding object has been updated last.
	 */
	public Date getObjectLastUpdated() {
		return Instance.getCurrent().getObjectExecutionContext().getObject().getLastUpdated();
	}
	
	/**
	 * Get date which corresponding object has been updated last.
	 */
	public Date getObjectLastUpdated(@PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long ID) throws PalioException {
		return instance.getObject(ID).getLastUpdated();
	}
	
	/**
	 * Get date which corresponding object has been updated last.
	 */
	public Date getObjectLastUpdated(@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE) String code) throws PalioException {
		return instance.getObject(instance.getElementByCodeCache().getObject(code)).getLastUpdated();
	}

	/**
	 * Get date which corresponding page has been created.
	 */
	public Date getPageCreatedDate() {
		// The current request's page is used, so this needs an active request.
		return Instance.getCurrent().getPage().getCreated();
	}
	/**
	 * Get date which corresponding page has been created.
	 */
	public Date getPageCreatedDate(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long ID) throws PalioException {
		return instance.getPage(ID).getCreated();
	}
	
	/**
	 * Get date which corresponding page has been created.
	 */
	public Date getPageCreatedDate(String code) throws PalioException {
		return instance.getPage(instance.getElementByCodeCache().getPage(code)).getCreated();
	}
	/**
	 * Get date which corresponding page has been updated last.
	 */
	public Date getPageLastUpdated() {
		return Instance.getCurrent().getPage().getLastUpdated();
	}

	/**
	 * Get date which corresponding page has been updated last.
	 */
	public Date getPageLastUpdated(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long ID) throws PalioException {
		return instance.getPage(ID).getLastUpdated();
	}
	
	/**
	 * Get date which corresponding page has been updated last.
	 */
	public Date getPageLastUpdated(@PalioParam(meaning=PalioParamMeaning.PAGE_CODE) String code) throws PalioException {
		return instance.getPage(instance.getElementByCodeCache().getPage(code)).getLastUpdated();
	}
	

	/**
	 * Get date which corresponding page has been visited last.
	 */
	public Date getPageLastVisited() {
		return Instance.getCurrent().getPage().getLastVisited();
	}
	/**
	 * Get date which corresponding page has been visited last.
	 */
	public Date getPageLastVisited(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long ID) throws PalioException {
		return instance.getPage(ID).getLastVisited();
	}

	/**
	 * Get date which corresponding page has been visited last.
	 */
	public Date getPageLastVisited(@PalioParam(meaning=PalioParamMeaning.PAGE_CODE) String code) throws PalioException {
		return instance.getPage(instance.getElementByCodeCache().getPage(code)).getLastVisited();
	}

	/**
	 * Get how many times corresponding page has been visited.
	 */
	public Long getPageVisitedCount() {
		return Instance.getCurrent().getPage().getVisitedCount();
	}

	/**
	 * Get how many times corresponding page has been visited.
	 */
	public Long getPageVisitedCount(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long ID) throws PalioException {
		return instance.getPage(ID).getVisitedCount();
	}

	/**
	 * Get how many times corresponding page has been visited.
	 */
	public Long getPageLastVisitedCount(@PalioParam(meaning=PalioParamMeaning.PAGE_CODE) String code) throws PalioException {
		// Despite the name, this returns the same visit count as getPageVisitedCount, with the
		// page looked up by code.
		return instance.getPage(instance.getElementByCodeCache().getPage(code)).getVisitedCount();
	}

	public final void connectorClose(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector) {
		// The connector is looked up by name on this instance and closed.
		instance.getConnector(connector).close();
	}
	
	public final void addPrivToPage(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID,
									@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageID) throws PalioException {
		// The database is written first, so a failing write leaves the cached page unchanged. The
		// cached page is then updated in place rather than evicted.
		instance.getPalioConnector().addAccessPrivToPage(privID, pageID);
		instance.getPage(pageID).addAccessPriv(privID);
	}
	
	public final void delPrivFromPage(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID,
									  @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageID) throws PalioException {
		instance.getPalioConnector().delAccessPrivFromPage(privID, pageID);
		// the cached page is dropped so that it is reloaded without the priv
		instance.clear(Instance.PAGE, pageID);
	}

	/**
	 * These static getters delegate to Version and need no instance.
	 */
	public static String getModulesSpecificationVersion() {
		return Version.getModulesSpecificationVersion();
	}

	public static String getModulesImplementationVersion() {
		return Version.getModulesImplementationVersion();
	}

	public static String getPalioSpecificationVersion() {
		return Version.getSpecificationVersion();
	}

	public static String getPalioImplementationVersion() {
		return Version.getImplementationVersion();
	}
	
	/**
	 * Install patch defined in given byte[].
	 */
	public void installPatch(Long dsUserID,
							 String dsUserName,
							 byte[] patch,
							 Object[] options) throws Throwable {
		
		// The import runs under a DesignerUser built from the given id and name, with the instance
		// name and the "designer" role, registered through ServerUtils.setUser.
		ServerUtils.setUser(new DesignerUser(dsUserID,
											 dsUserName,
											 instance.getName(),
											 dsUserName,
											 new String[] { "designer" }));
		PortalImportOptions importOptions = new PortalImportOptions();
		// The options array is converted into PortalImportOptions before doImport applies the
		// patch bytes to this instance. Any failure propagates as a Throwable.
		importOptions.importCompatibleOptions(options);
		
		PortalImport.doImport(instance, patch, importOptions);
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public void setWorkingTreeType(String code) {
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public void setWorkingTreeType(Long ID) {
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public String getWorkingTreeType() {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public Long getWorkingTreeTypeID() {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public LinkedList<String> getRootTreeType() {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public LinkedList<Long> getRootTreeTypeIDs() {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public String geFirstTreeType() {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public Long getFirstTreeTypeID() {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public String getParentTreeType() {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public Long getParentTreeTypeID() {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public LinkedList<String> getChildrenTreeType(String code) {
		return null;
	}

	/**
	 * TODO: zrobic implementacje
	 */
	public LinkedList<Long> getChildrenTreeType(Long ID) {
		return null;
	}
	
	/**
	 * Add info to user info queue.
	 */
	public void addInstanceInfo(String info) {
		// Instance messages are kept in a static map keyed by instance name. If this instance has
		// no entry, get returns null and the call throws a NullPointerException. The server
		// variants use one global queue on PalioServer instead.
		Instance.userInformation.get(instance.getName()).addInfo(info);
	}

	/**
	 * Add info to user info queue.
	 */
	public void addServerInfo(String info) {
		PalioServer.userMessages.addInfo(info);
	}

	/**
	 * Add warning to user info queue.
	 */
	public void addInstanceWarning(String Warning) {
		Instance.userInformation.get(instance.getName()).addWarning(Warning);
	}

	/**
	 * Add warning to user info queue.
	 */
	public void addServerWarning(String Warning) {
		PalioServer.userMessages.addWarning(Warning);
	}

	/**
	 * Add error to user info queue.
	 */
	public void addInstanceError(String Error) {
		Instance.userInformation.get(instance.getName()).addError(Error);
	}

	/**
	 * Add error to user info queue.
	 */
	public void addServerError(String Error) {
		PalioServer.userMessages.addError(Error);
	}

	/**
	 * Add error to user info queue.
	 */
	public void addInstanceError(String Error, Throwable exception) {
		Instance.userInformation.get(instance.getName()).addError(Error, exception);
	}

	/**
	 * Add error to user info queue.
	 */
	public void addServerError(String Error, Throwable exception) {
		PalioServer.userMessages.addError(Error, exception);
	}
	
	/**
	 * Get version of portal database.
	 */
	public String getDatabaseVersion() {
		// The value comes straight from the instance.
		return instance.getDatabaseVersion();
	}

	/**
	 * get count of cached sessions.
	 */
	public Long getCachedSessions() {
		return new Long(instance.getCacheSize(Instance.SESSION));
	}

	/**
	 * get count of cached users.
	 */
	public Long getCachedUsers() {
		return new Long(instance.getCacheSize(Instance.USER));
	}

	/**
	 * get count of current clients.
	 */
	public Long getCurrentClients() {
		// The instance's current client count is wrapped in a Long.
		return new Long(instance.getCurrentClients());
	}

	/**
	 * get info about loaded modules.
	 */
	public List<Object[]> getModulesInfo() {
		// Each result row is {module name, module version}. The list is presized to the map size
		// and follows the map's iteration order.
		Map<String, Module> modules = instance.getModuleManager().getModules();
		ArrayList<Object[]> result = new ArrayList<Object[]>(modules.size());
		for (Map.Entry<String, Module> entry: modules.entrySet())
			result.add(new Object[] {
				entry.getKey(),
				entry.getValue().getVersion()
			});
		return result;
	}
	
}
