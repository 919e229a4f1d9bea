/*
 * Writes tree types, objects and pages into the P_TREE_TYPES, P_OBJECTS and P_PAGES tables through
 * the sql module on the "palio" connector, and reads them back through the instance's element
 * caches. Each write records the affected id in an actions buffer kept as module data of the
 * current instance under "designer.ActionsBuffer", sorted into inserted, updated and deleted sets
 * per pool. notifyDesigner passes those sets to the designer server as an external transaction
 * notice and then drops the buffer, so it belongs after a batch of writes. Lookups by code go
 * through the element-by-code cache to an id and then to the cached element, and cache failures
 * become null rather than exceptions.
 */
package palio.modules;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.modules.core.Module;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PTreeType;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

public class Designer extends Module {
	/**
	 * Ids of the PObject.Type values, exposed as Long so callers can compare them with index 2 of
	 * the array returned by getObject.
	 */
	public static final Long OBJECT_TYPE_EVVOTIX_CLASSIC = PObject.Type.EVVOTIX_CLASSIC.getId();
	public static final Long OBJECT_TYPE_EVVOTIX_STATIC = PObject.Type.EVVOTIX_STATIC.getId();
	public static final Long OBJECT_TYPE_GROOVY = PObject.Type.GROOVY.getId();
	public static final Long OBJECT_TYPE_JAVA = PObject.Type.JAVA.getId();
	public static final Long OBJECT_TYPE_JPA_MAPPING_CLASS = PObject.Type.JPA_MAPPING_CLASS.getId();
	public static final Long OBJECT_TYPE_STATIC = PObject.Type.STATIC.getId();

	/**
	 * Connector name used for every SQL call here and for the connector type check that picks the
	 * Oracle clob path.
	 */
	private final String CONNECTOR = "palio";

	/**
	 * Filled lazily by sql() on first use.
	 */
	private Sql sql;

	static {
		// Runs when the class is loaded and registers this class under the module name "designer".
		ModuleManager.registerModule("designer", Designer.class, 2);
	}

	public Designer(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	//--------------------------------------------------------------
	// Version
	//--------------------------------------------------------------

	@Override
	public String getVersion() {
		return "0.4.0";
	}

	//--------------------------------------------------------------
	// Module – services
	//--------------------------------------------------------------

	private Sql sql() throws PalioException {
		// Looks the sql module up once and reuses it for later calls.
		if (sql == null)
			sql = (Sql) instance.getModule("sql");
		return sql;
	}

	//--------------------------------------------------------------
	// Tree's types management
	//--------------------------------------------------------------

	public Long addTreeType(Long parentId, String code, String name) throws PalioException {
		// Reuses an existing type with the same parent and code, so repeated calls return the same
		// id instead of inserting a duplicate; only a new row takes an id from P_TREE_TYPES_S.
		Long id = getTreeTypeIdFromDatabase(parentId, code);
		if (id == null) {
			id = sql().getSequence(CONNECTOR, "P_TREE_TYPES_S");
			sql().write(CONNECTOR,
			            "insert into P_TREE_TYPES(ID, PARENT_ID, CODE, NAME) values(?, ?, ?, ?)",
			            new Object[]{id, parentId, code, name});
			getActionsBuffer().addInserted(Pool.TYPES, id);
		}
		return id;
	}

	/**
	 * Same as the three-argument form, but a new row gets the caller's treeTypeId; when the type
	 * already exists, its stored id is returned and treeTypeId is ignored.
	 */
	public Long addTreeType(Long parentId, Long treeTypeId, String code, String name) throws PalioException {
		Long id = getTreeTypeIdFromDatabase(parentId, code);
		if (id == null) {
			id = treeTypeId;
			sql().write(CONNECTOR,
			            "insert into P_TREE_TYPES(ID, PARENT_ID, CODE, NAME) values(?, ?, ?, ?)",
			            new Object[]{id, parentId, code, name});
			getActionsBuffer().addInserted(Pool.TYPES, id);
		}
		return id;
	}

	/**
	 * Walks the codes as a path from the root, finding or creating each level under the previous
	 * one. For {"a","b"} it finds or creates root "a", then "b" under it, and returns the id of
	 * "b"; an empty array returns null, and every element must be a String or the cast fails.
	 */
	public Long addTreeTypes(Object[] treeTypeCodes) throws PalioException {
		Long parentId = null;
		Long currentId = null;
		for (Object element : treeTypeCodes) {
			String code = (String) element;

			if ((currentId = getTreeTypeIdFromDatabase(parentId, code)) == null) {
				currentId = addTreeType(parentId, code, code);
			}

			parentId = currentId;
		}

		return currentId;
	}

	public void removeTreeType(Long treeTypeId) throws PalioException {
		// A null id is a no-op and records nothing in the buffer.
		if (treeTypeId == null)
			return;

		String query = "delete from P_TREE_TYPES where ID=?";
		sql().write(CONNECTOR, query, new Object[]{treeTypeId});
		getActionsBuffer().addDeleted(Pool.TYPES, treeTypeId);
	}

	public void updateTreeTypeParentId(Long id, Long newParentId) throws PalioException {
		if (id==null)
			return;

		String query = "update P_TREE_TYPES set PARENT_ID = ? where ID = ?";
		// A null newParentId is written as is and makes the type a root type.
		Object[] params = {newParentId, id};

		sql().write(CONNECTOR, query, params);
		getActionsBuffer().addUpdated(Pool.TYPES, id);
	}

	/**
	 * Builds the SET clause only from the non-null arguments; the prefix puts a comma between
	 * assignments. With newCode "x" and newName null the statement is "update P_TREE_TYPES set
	 * CODE=? where ID=?" with params [x, id]; with both null nothing is written and nothing is
	 * buffered.
	 */
	public void updateTreeType(Long id, String newCode, String newName) throws PalioException {
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>(3);

		query.append("update P_TREE_TYPES set ");

		String prefix = "";
		boolean doQuery = false;

		if (newCode != null) {
			query.append(prefix).append("CODE=?");
			params.add(newCode);
			prefix = ",";
			doQuery = true;
		}

		if (newName != null) {
			query.append(prefix).append("NAME=?");
			params.add(newName);
			prefix = ",";
			doQuery = true;
		}

		query.append(" where ID=?");
		params.add(id);

		if (doQuery) {
			sql().write(CONNECTOR, query.toString(), params.toArray());
			getActionsBuffer().addUpdated(Pool.TYPES, id);
		}
	}

	public Boolean treeTypeExists(Long treeTypeId) {
		// Answers from the instance cache, not the database, and any lookup failure counts as not
		// existing.
		return getTreeTypeFromCache(treeTypeId) != null;
	}

	/**
	 * Splits the path on "." and descends from the root, querying the database at each step; "a.b"
	 * finds root "a", then "b" under it.
	 */
	public Long getTreeTypeIdByPath(String path) throws PalioException {
		Long currentParent = null;
		for (Object pathPart : Text.split(path, ".")) {
			currentParent = getTreeTypeIdFromDatabase(currentParent, (String) pathPart);
			// a missing path part means the whole path does not exist
			if (currentParent == null)
				return null;
		}
		return currentParent;
	}

	public Object[] getTreeType(Long treeTypeId) {
		PTreeType treeType = getTreeTypeFromCache(treeTypeId);
		if (treeType == null) {
			return null;
		}

		// Layout: [id, parent id, code, name].
		Object[] treeTypeDescription = new Object[4];
		treeTypeDescription[0] = treeType.getID();
		treeTypeDescription[1] = treeType.getParentID();
		treeTypeDescription[2] = treeType.getCode();
		treeTypeDescription[3] = treeType.getName();

		return treeTypeDescription;
	}

	/**
	 * Any PalioException from the cache is turned into null, so callers cannot tell a failure from
	 * a missing type.
	 */
	private PTreeType getTreeTypeFromCache(Long treeTypeId) {
		if (treeTypeId == null)
			return null;

		try {
			return instance.getTreeType(treeTypeId);
		} catch (PalioException e) {
			return null;
		}
	}

	private Long getTreeTypeIdFromDatabase(Long parentId, String code) throws PalioException {
		Object[] rslt;
		// Root types need "is null", because "PARENT_ID=?" with a null parameter never matches a
		// row in SQL.
		if (parentId == null) {
			rslt = sql().readLine(CONNECTOR, "select ID from P_TREE_TYPES where PARENT_ID is null and CODE=?", new Object[]{code});
		} else {
			rslt = sql().readLine(CONNECTOR, "select ID from P_TREE_TYPES where PARENT_ID=? and CODE=?", new Object[]{parentId, code});
		}

		// readLine gives null when no row matches; otherwise the first column is the ID.
		return rslt == null ? null : (Long) rslt[0];
	}

	//--------------------------------------------------------------
	// Objects' management
	//--------------------------------------------------------------

	public Long addObject(Long treeTypeId, Long typeId, String code, String name, String tag, String description) throws PalioException {
		// Ids come from P_OBJECTS_S.
		Long id = sql().getSequence(CONNECTOR, "P_OBJECTS_S");
		// Compression is "Y" only when typeId is 1; typeId must not be null, because comparing it
		// with 1L unboxes it.
		String compression = 1L == typeId ? "Y" : "N";
		switch (((SQLConnector) Instance.getCurrent().getInstance().getConnector(CONNECTOR)).getType()) {
			// an Oracle connector gets an empty clob first and writes the tag separately
			case SQLConnector.ORACLE : {
				sql().write(CONNECTOR, "insert into P_OBJECTS(ID, P_TREE_TYPE_ID, TYPE_ID, COMPRESSION, CREATED, LAST_UPDATED, CODE, NAME, TAG, DESCRIPTION) values(?, ?, ?, ?, ?, ?, ?, ?, empty_clob(), ?)",
				            new Object[]{id, treeTypeId, typeId, compression, new Date(), new Date(), code, name, description});
				// Writes the tag into the clob of the row just inserted, locking it with "for
				// update", so it must run after the insert.
				sql().writeClob(CONNECTOR, "select TAG from P_OBJECTS where ID=? for update", new Object[]{id}, tag);
				break;
			}
			default : {
				sql().write(CONNECTOR, "insert into P_OBJECTS(ID, P_TREE_TYPE_ID, TYPE_ID, COMPRESSION, CREATED, LAST_UPDATED, CODE, NAME, TAG, DESCRIPTION) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				            new Object[]{id, treeTypeId, typeId, compression, new Date(), new Date(), code, name, tag, description});
				break;
			}
		}
		getActionsBuffer().addInserted(Pool.OBJECTS, id);
		return id;
	}

	/**
	 * Same as the sequence-based addObject, but the caller supplies the id and no sequence value
	 * is drawn.
	 */
	public Long addObject(Long treeTypeId, Long typeId, Long id, String code, String name, String tag, String description) throws PalioException {
		String compression = 1L == typeId ? "Y" : "N";
		switch (((SQLConnector) Instance.getCurrent().getInstance().getConnector(CONNECTOR)).getType()) {
			// an Oracle connector gets an empty clob first and writes the tag separately
			case SQLConnector.ORACLE : {
				sql().write(CONNECTOR, "insert into P_OBJECTS(ID, P_TREE_TYPE_ID, TYPE_ID, COMPRESSION, CREATED, LAST_UPDATED, CODE, NAME, TAG, DESCRIPTION) values(?, ?, ?, ?, ?, ?, ?, ?, empty_clob(), ?)",
				            new Object[]{id, treeTypeId, typeId, compression, new Date(), new Date(), code, name, description});
				sql().writeClob(CONNECTOR, "select TAG from P_OBJECTS where ID=? for update", new Object[]{id}, tag);
				break;
			}
			default : {
				sql().write(CONNECTOR, "insert into P_OBJECTS(ID, P_TREE_TYPE_ID, TYPE_ID, COMPRESSION, CREATED, LAST_UPDATED, CODE, NAME, TAG, DESCRIPTION) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					        new Object[]{id, treeTypeId, typeId, compression, new Date(), new Date(), code, name, tag, description});
				break;
			}
		}
		getActionsBuffer().addInserted(Pool.OBJECTS, id);
		return id;
	}

	/**
	 * Null arguments leave their columns unchanged, so this method cannot set any of them to null.
	 * Because LAST_UPDATED is always set, the update runs and the object is buffered even when
	 * every other argument is null. The tag is written in a separate statement afterwards.
	 */
	public void updateObject(Long id, Long newTreeTypeId, Long newTypeId, String newCode, String newName, String newTag, String newDescription) throws PalioException {
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>(7);

		query.append("update P_OBJECTS set LAST_UPDATED=?");
		params.add(new Date());

		if (newTreeTypeId != null) {
			query.append(",P_TREE_TYPE_ID=?");
			params.add(newTreeTypeId);
		}

		if (newTypeId != null) {
			query.append(",TYPE_ID=?");
			params.add(newTypeId);
		}

		if (newCode != null) {
			query.append(",CODE=?");
			params.add(newCode);
		}

		if (newName != null) {
			query.append(",NAME=?");
			params.add(newName);
		}

		if (newDescription != null) {
			query.append(",DESCRIPTION=?");
			params.add(newDescription);
		}

		query.append(" where ID=?");
		params.add(id);

		sql().write(CONNECTOR, query.toString(), params.toArray());
		getActionsBuffer().addUpdated(Pool.OBJECTS, id);

		// The tag change is recorded under OBJECT_TAGS in addition to the OBJECTS entry made
		// above.
		if (newTag != null) {
			switch (((SQLConnector) Instance.getCurrent().getInstance().getConnector(CONNECTOR)).getType()) {
				case SQLConnector.ORACLE : {
					sql().writeClob(CONNECTOR, "select TAG from P_OBJECTS where ID=? for update", new Object[]{id}, newTag);
					break;
				}
				default : {
					sql().write(CONNECTOR, "update P_OBJECTS set TAG=? where ID=?", new Object[]{newTag, id});
					break;
				}
			}
			getActionsBuffer().addUpdated(Pool.OBJECT_TAGS, id);
		}
	}

	public void updateObjectContent(String objectCode, String newTag) throws PalioException {
		// Resolves the code to an id through the element-by-code cache.
		updateObjectContent(getObjectIdFromCache(objectCode), newTag);
	}

	public void updateObjectContent(Long objectId, String newTag) throws PalioException {
		updateObject(objectId, null, null, null, null, newTag, null);
	}

	/**
	 * Returns null when the destination exists and overwrite is false, or when the source is not
	 * found; otherwise returns the id of the destination object.
	 */
	public Long copyObject(String sourceObjectCode, String destObjectCode, Boolean overwrite) throws PalioException {
		PObject dest = getObjectFromCache(destObjectCode);
		if (dest != null && !overwrite)
			return null;

		PObject source = getObjectFromCache(sourceObjectCode);
		if (source == null)
			return null;

		Long id;
		// A source whose name equals its code gets the destination code as its name; otherwise the
		// source's name is kept. Source "a.x" named "a.x" copied to "b.y" yields name "b.y".
		String newObjectName = sourceObjectCode.equals(source.getName()) ? destObjectCode : source.getName();

		// An existing destination keeps its tree type and code, and takes the source's language
		// type, tag and description.
		if (dest != null) {
			id = dest.getID();
			updateObject(id, null, source.getLanguageTypeId(), null, newObjectName, source.getTag(), source.getDescription());
			getActionsBuffer().addUpdated(Pool.OBJECTS, id);
		} else {
			// For a new destination, every part of the code but the last becomes a nested tree
			// type: "b.c.y" finds or creates "b", then "c" under it, and the object goes under
			// "c". A code without dots uses the source's getTypeID value as the tree type.
			String[] splitted = destObjectCode.split("\\.");
			Long treeTypeId = null;

			if (splitted.length <= 1)
				treeTypeId = source.getTypeID();
			else
				for (int i = 0; i < splitted.length - 1; i++)
					treeTypeId = addTreeType(treeTypeId, splitted[i], splitted[i]);

			id = addObject(treeTypeId, source.getLanguageTypeId(), destObjectCode, newObjectName, source.getTag(), source.getDescription());
			getActionsBuffer().addInserted(Pool.OBJECTS, id);
		}

		return id;
	}

	public void removeObject(String objectCode) throws PalioException {
		removeObject(getObjectIdFromCache(objectCode));
	}

	public void removeObject(Long objectId) throws PalioException {
		// A null id, including an unknown code from the String overload, is a no-op.
		if (objectId == null)
			return;

		String query = "delete from P_OBJECTS where ID=?";
		sql().write(CONNECTOR, query, new Object[]{objectId});
		getActionsBuffer().addDeleted(Pool.OBJECTS, objectId);
	}

	/**
	 * Both overloads answer from the caches, so a lookup failure reads as false.
	 */
	public Boolean objectExists(Long objectId) {
		return getObjectFromCache(objectId) != null;
	}

	public Boolean objectExists(String objectCode) {
		return getObjectFromCache(objectCode) != null;
	}

	public Long getObjectId(String objectCode) {
		PObject anObject = getObjectFromCache(objectCode);
		if (anObject == null)
			return null;
		return anObject.getID();
	}

	public String getObjectCode(Long objectId) {
		PObject anObject = getObjectFromCache(objectId);
		if (anObject == null)
			return null;
		return anObject.getCode();
	}

	public String getObjectContent(String objectCode) throws PalioException {
		return getObjectContent(getObjectIdFromCache(objectCode));
	}

	public String getObjectContent(Long objectId) throws PalioException {
		PObject anObject = getObjectFromCache(objectId);
		if (anObject == null)
			return null;
		return anObject.getContent();
	}

	public Object[] getObject(String objectCode) {
		return getObject(getObjectIdFromCache(objectCode));
	}

	/**
	 * Layout: [id, tree type id, object type id, code, name, tag, description], or null when the
	 * object is not cached.
	 */
	public Object[] getObject(Long objectId) {
		PObject anObject = getObjectFromCache(objectId);
		if (anObject == null)
			return null;

		Object[] objectDescription = new Object[7];
		objectDescription[0] = anObject.getID();
		objectDescription[1] = anObject.getTypeID();
		objectDescription[2] = anObject.getType().getId();
		objectDescription[3] = anObject.getCode();
		objectDescription[4] = anObject.getName();
		objectDescription[5] = anObject.getTag();
		objectDescription[6] = anObject.getDescription();

		return objectDescription;
	}

	private PObject getObjectFromCache(String objectCode) {
		return getObjectFromCache(getObjectIdFromCache(objectCode));
	}

	private PObject getObjectFromCache(Long objectId) {
		if (objectId == null)
			return null;

		try {
			return instance.getObject(objectId);
		} catch (PalioException e) {
			return null;
		}
	}

	private Long getObjectIdFromCache(String objectCode) {
		// Turns a PalioException into null, so every String overload treats a failed lookup as a
		// missing element.
		try {
			return instance.getElementByCodeCache().getElementByCode(Instance.OBJECT, objectCode);
		} catch (PalioException e) {
			return null;
		}
	}

	//--------------------------------------------------------------
	// Pages' management
	//--------------------------------------------------------------

	public Long addPage(Long treeTypeId, String code, String name, Long bodyObjectId, Long headerObjectId, Boolean isProtected, Boolean isNoRefresh, Boolean noChecksum, Boolean isBinary, String mimeType, Boolean useCodeAsLangCategory) throws PalioException {
		// Page ids are drawn from the same P_OBJECTS_S sequence as objects. All Boolean flags are
		// unboxed here, so none may be null.
		Long id = sql().getSequence(CONNECTOR, "P_OBJECTS_S");
		String _isProtected = isProtected.booleanValue() ? "Y" : "N";
		String _isNoRefresh = isNoRefresh.booleanValue() ? "Y" : "N";
		String _noChecksum = noChecksum.booleanValue() ? "Y" : "N";
		String _isBinary = isBinary.booleanValue() ? "Y" : "N";
		String _langCategoryCode = useCodeAsLangCategory.booleanValue() ? "Y" : "N";
		// A mime type string is turned into an id by the media module, passing true as its second
		// argument; a null mimeType stores a null id.
		Long mimeTypeId = mimeType == null ? null : ((Media) instance.getModule("media")).getMimeTypeId(mimeType, true);
		// isNoRefresh is stored in the REQ_UNIQUE_ID column, and VISITED_COUNT starts at 0.
		sql().write(CONNECTOR,
		            "insert into P_PAGES(ID, P_TREE_TYPE_ID, CODE, NAME, P_OBJECT_ID_BODY, P_OBJECT_ID_HEADER, IS_PROTECTED, REQ_UNIQUE_ID, NO_CHECKSUM, IS_BINARY, P_MIME_TYPE_ID, CREATED, LAST_UPDATED, VISITED_COUNT, LANG_CATEGORY_CODE) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
		            new Object[]{id, treeTypeId, code, name, bodyObjectId, headerObjectId, _isProtected, _isNoRefresh, _noChecksum, _isBinary, mimeTypeId, new Date(), new Date(), 0, _langCategoryCode});
		getActionsBuffer().addInserted(Pool.PAGES, id);
		return id;
	}

	public Long addPage(Long treeTypeId, String code, String name, Long bodyObjectId, Long headerObjectId, Boolean isProtected, Boolean isNoRefresh, Boolean noChecksum, Boolean isBinary, String mimeType) throws PalioException {
		// Delegates with useCodeAsLangCategory set to false.
		return addPage(treeTypeId, code, name, bodyObjectId, headerObjectId, isProtected, isNoRefresh, noChecksum, isBinary, mimeType, false);
	}

	public void updatePage(Long pageId, Long treeTypeId, String code, String name, Long bodyObjectId, Long headerObjectId, Boolean isProtected, Boolean isNoRefresh, Boolean noChecksum, Boolean isBinary, String mimeType, Boolean useCodeAsLangCategory) throws PalioException {
		// Unlike addPage, null flags are accepted here and mean leave the column unchanged.
		String _isProtected = isProtected==null ? null : (isProtected.booleanValue() ? "Y" : "N");
		String _isNoRefresh = isNoRefresh==null ? null : (isNoRefresh.booleanValue() ? "Y" : "N");
		String _noChecksum = noChecksum==null ? null : (noChecksum.booleanValue() ? "Y" : "N");
		String _isBinary = isBinary==null ? null : (isBinary.booleanValue() ? "Y" : "N");
		String _useCodeAsLangCategory = useCodeAsLangCategory==null ? null : (useCodeAsLangCategory.booleanValue() ? "Y" : "N");
		Long mimeTypeId = mimeType == null ? null : ((Media) instance.getModule("media")).getMimeTypeId(mimeType, true);

		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>(7);

		// With only isProtected false given, the statement is "update P_PAGES set
		// LAST_UPDATED=?,IS_PROTECTED=? where ID=?" with params [now, "N", pageId]. LAST_UPDATED
		// is always set, so the update always runs.
		query.append("update P_PAGES set LAST_UPDATED=?");
		params.add(new Date());

		if (treeTypeId != null) {
			query.append(",P_TREE_TYPE_ID=?");
			params.add(treeTypeId);
		}

		if (code != null) {
			query.append(",CODE=?");
			params.add(code);
		}

		if (name != null) {
			query.append(",NAME=?");
			params.add(name);
		}

		if (bodyObjectId != null) {
			query.append(",P_OBJECT_ID_BODY=?");
			params.add(bodyObjectId);
		}

		if (headerObjectId != null) {
			query.append(",P_OBJECT_ID_HEADER=?");
			params.add(headerObjectId);
		}

		if (_isProtected != null) {
			query.append(",IS_PROTECTED=?");
			params.add(_isProtected);
		}

		if (_isNoRefresh != null) {
			query.append(",REQ_UNIQUE_ID=?");
			params.add(_isNoRefresh);
		}

		if (_noChecksum != null) {
			query.append(",NO_CHECKSUM=?");
			params.add(_noChecksum);
		}

		if (_isBinary != null) {
			query.append(",IS_BINARY=?");
			params.add(_isBinary);
		}

		if (mimeTypeId != null) {
			query.append(",P_MIME_TYPE_ID=?");
			params.add(mimeTypeId);
		}

		if (_useCodeAsLangCategory != null) {
			query.append(",LANG_CATEGORY_CODE=?");
			params.add(_useCodeAsLangCategory);
		}

		query.append(" where ID=?");
		params.add(pageId);

		sql().write(CONNECTOR, query.toString(), params.toArray());
		getActionsBuffer().addUpdated(Pool.PAGES, pageId);
	}

	public void removePage(String pageCode) throws PalioException {
		removePage(getPageIdFromCache(pageCode));
	}

	public void removePage(Long pageId) throws PalioException {
		if (pageId == null)
			return;

		String query = "delete from P_PAGES where ID=?";
		sql().write(CONNECTOR, query, new Object[]{pageId});
		getActionsBuffer().addDeleted(Pool.PAGES, pageId);
	}

	public Boolean pageExists(String pageCode) {
		return getPageFromCache(pageCode) != null;
	}

	public Boolean pageExists(Long pageId) {
		return getPageFromCache(pageId) != null;
	}

	public Long getPageId(String pageCode) {
		PPage page = getPageFromCache(pageCode);
		if (page == null)
			return null;
		return page.getID();
	}

	public String getPageCode(Long pageId) {
		PPage page = getPageFromCache(pageId);
		if (page == null)
			return null;
		return page.getCode();
	}

	public Object[] getPage(String pageCode) throws PalioException {
		return getPage(getPageIdFromCache(pageCode));
	}

	public Object[] getPage(Long pageId) throws PalioException {
		PPage page = getPageFromCache(pageId);
		if (page == null)
			return null;

		// Layout: [id, tree type id, code, name, body id, header id, protected, reqUniqueID,
		// noChecksum, binary, mime type, lang category code].
		Object[] pageDescription = new Object[12];
		pageDescription[0] = page.getID();
		pageDescription[1] = page.getTypeID();
		pageDescription[2] = page.getCode();
		pageDescription[3] = page.getName();
		pageDescription[4] = page.getBodyID();
		pageDescription[5] = page.getHeaderID();
		pageDescription[6] = page.isProtected();
		pageDescription[7] = page.reqUniqueID();
		pageDescription[8] = page.noChecksum();
		// Negates isNotBinary, so true means the page is binary, matching the isBinary argument of
		// addPage.
		pageDescription[9] = !page.isNotBinary();
		pageDescription[10] = page.getMimeType();
		pageDescription[11] = page.isLangCategoryCode();

		return pageDescription;
	}

	private PPage getPageFromCache(String pageCode) {
		return getPageFromCache(getPageIdFromCache(pageCode));
	}

	/**
	 * A PalioException from the cache becomes null, as with objects.
	 */
	private PPage getPageFromCache(Long pageId) {
		if (pageId == null)
			return null;

		try {
			return instance.getPage(pageId);
		} catch (PalioException e) {
			return null;
		}
	}

	private Long getPageIdFromCache(String pageCode) {
		try {
			return instance.getElementByCodeCache().getElementByCode(Instance.PAGE, pageCode);
		} catch (PalioException e) {
			return null;
		}
	}

	//--------------------------------------------------------------
	//  Notifikator
	//--------------------------------------------------------------

	public void notifyDesigner() {
		// Any of the three sets may be null when no write of that kind was recorded since the last
		// notice.
		DesignerActionsBuffer buffer = getActionsBuffer();

		ServerContext context = DesignerServices.getPalioDesignerServer(instance);
		TransactionNoticeDeliverConfirmation confirmation = context.createExternalTransactionNotice(buffer.getInserted(), buffer.getUpdated(), buffer.getDeleted());
		confirmation.confirmNoticeDelivered();

		// Runs only after delivery is confirmed, so an exception above leaves the buffer in place;
		// after a successful notice, the next write starts a fresh buffer.
		Instance.getCurrent().setModuleData("designer.ActionsBuffer", null);
	}

	private DesignerActionsBuffer getActionsBuffer() {
		// Creates the buffer lazily and stores it, so all writes on the current instance fill the
		// same buffer until notifyDesigner removes it.
		DesignerActionsBuffer buffer = (DesignerActionsBuffer) Instance.getCurrent().getModuleData("designer.ActionsBuffer");
		if (buffer == null) {
			buffer = new DesignerActionsBuffer();
			Instance.getCurrent().setModuleData("designer.ActionsBuffer", buffer);
		}
		return buffer;
	}

	//--------------------------------------------------------------
	// Pula i buffer na akcje
	//--------------------------------------------------------------

	private static enum Pool {
		/**
		 * Each name selects a pool in PalioMetaData, which turns a row id into an OmeaObjectId for
		 * that pool.
		 */
		OBJECTS("objects"), PAGES("pages"), TYPES("types"), OBJECT_TAGS("object tags");

		private String poolName;

		Pool(String poolName) {
			this.poolName = poolName;
		}

		public String getPoolName() {
			return poolName;
		}
	}

	/**
	 * Each set is created on its first add, so its getter returns null for any kind of change
	 * never recorded.
	 */
	private static class DesignerActionsBuffer {
		private Set<OmeaObjectId> inserted;
		private Set<OmeaObjectId> updated;
		private Set<OmeaObjectId> deleted;

		public void addInserted(Pool pool, Long id) {
			if (inserted == null)
				inserted = new HashSet<OmeaObjectId>();
			inserted.add(getPool(pool).getObjectId(id));
		}

		public void addUpdated(Pool pool, Object id) {
			if (updated == null)
				updated = new HashSet<OmeaObjectId>();
			updated.add(getPool(pool).getObjectId(id));
		}

		public void addDeleted(Pool pool, Object id) {
			if (deleted == null)
				deleted = new HashSet<OmeaObjectId>();
			deleted.add(getPool(pool).getObjectId(id));
		}

		/**
		 * Looks the pool up by name on every call and casts it to SimplePool.
		 */
		private SimplePool getPool(Pool pool) {
			return (SimplePool) PalioMetaData.getInstance().getPool(pool.getPoolName());
		}

		public Set<OmeaObjectId> getInserted() {
			return inserted;
		}

		public Set<OmeaObjectId> getUpdated() {
			return updated;
		}

		public Set<OmeaObjectId> getDeleted() {
			return deleted;
		}
	}
}
