package palio.services;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import palio.GroupThread;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLTransaction;
import palio.designer.portal.versionControl.VersionControlServicePerInstance;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.portal.exporting.PortalExportUtils;
import palio.services.users.DesignerUser;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.net.ServerUtils;
import torn.omea.net.User;
import torn.omea.utils.JavaUtils;

/**
 * SQL connector context that logs designer changes into DS_HISTORY and archives
 * the state of changed objects.
 */
public class PalioConnectorContext extends SQLConnectorContext {
  /**
   * Definie time between activations of delayed archiviser
   */
  private static final int ARCHIVISER_PERIOD = 5 * 60 * 1000;

  /**
   * Delayed archiving will archive objects older than this value in ms
   */
  private static final int ARCHIVISER_OBJECT_TIMEOUT = 20 * 60 * 1000;






  //===========================================================
  //  GLOBAL CLASS/THREAD FIELDS
  //===========================================================


  /**
   * Delayed content archiviser thread
   */
  private static final GroupThread archiviser = new GroupThread("Delayed archiviser",
                                                                 ARCHIVISER_PERIOD,
                                                                 ARCHIVISER_PERIOD);

  private final VersionControlServicePerInstance versionControl;

  /**
   * Connectable context for designer database
   */
  private final ConnectableContext designerConnectable = new ConnectableContext(PalioMetaData.getInstance());

  /**
   * Create new extended connector context.
   * @param database database that creates context
   */
  public PalioConnectorContext(SQLConnectorDatabase database) {
    super(database);
    designerConnectable.connect(this);
    // The archiver calls this context by the method name given as a string, so renaming
    // delayedArchiving means changing this argument too. The thread is static and shared, so every
    // context created registers itself on it.
    archiviser.registerMethod(this, "delayedArchiving", connector.getInstance());
    versionControl = new VersionControlServicePerInstance(connector.getInstance(), this);
    addContextListener(versionControl);
  }

  /**
   * Get designer connectable context for this context
   * @return designer connectable context
   */
  public ConnectableContext getDesignerConnectable() {
    return designerConnectable;
  }

  public VersionControlServicePerInstance getVersionControlService() {
    return versionControl;
  }





  //===========================================================
  //  TRANSACTION STUFF
  //===========================================================

  /**
   * This event is called just prior transaction commits changes into database. This is last place where changed or
   * deleted objects are still connectable
   *
   * @param created
   * @param changed
   * @param deleted
   * @throws PalioException
   */
  protected void priorTransactionAction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed,
                                        Set<OmeaObjectId> deleted) throws PalioException {
    // archive deleted object
    if (deleted != null) {
      // Deleted objects must be archived here: after commit they can no longer be loaded. Passing
      // true allows objects whose latest entry already belongs to a revision.
      for (OmeaObjectId id : deleted) {
        archiveObject(id, true);
      }
    }
    // when some object is updated, then also archive it, when last update was done by another user.
    if (changed != null && !changed.isEmpty()) {
      User user = ServerUtils.getUser();
      if (user instanceof DesignerUser) {
        String login = ((DesignerUser) user).getName();
        for (OmeaObjectId id : changed) {
          String lastTransactionUser = getLastTransactionUser(id);
          // An object with no previous transaction user is not archived. It is archived only when
          // someone else changed it last, so that user's state is kept before this change
          // overwrites it.
          if (lastTransactionUser != null && !lastTransactionUser.equals(login)) {
            archiveObject(id, true);
          }
        }
      }
    }
  }

  /**
   * This event is called just after transaction commited into database. Logs the performed operations.
   *
   * @param created
   * @param changed
   * @param deleted
   * @throws PalioException
   */
  protected void postTransactionAction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed,
                                       Set<OmeaObjectId> deleted) throws PalioException {
    logOperations(created, changed, deleted);
  }

  /**
   * Logs created, updated and deleted objects into DS_HISTORY for the current designer user.
   *
   * @param created
   * @param updated
   * @param deleted
   * @throws PalioException
   */
  public void logOperations(Set<OmeaObjectId> created, Set<OmeaObjectId> updated, Set<OmeaObjectId> deleted) throws PalioException {
    // The owning ids must be swapped in before the admin-pool check and the logging, so history
    // rows name the "media" or "objects" entry, not its content or tag row.
    updated = removePhantomTablesFromHistory(created, updated, deleted);
    // Null and empty sets both count as admin-only. If there is nothing to log, no user or patch
    // lookup is done.
    if (containsOnlyAdminObjects(created) && containsOnlyAdminObjects(updated) && containsOnlyAdminObjects(deleted)) {
      return;
    }

    User user = ServerUtils.getUser();
    // Changes made by users who are not designer users leave no history.
    if (!(user instanceof DesignerUser)) {
      return;
    }

    Long userId = ((DesignerUser) user).getId();
    Timestamp now = new Timestamp(System.currentTimeMillis());

    // load current patch id
    Long patchId; {
      // No current patch gives a null row, and the history is logged with a null patch id.
      Object[] patch = connector.readLine("select ID, END_DATE from DS_PATCHES where ID = (select CURRENT_PATCH_ID from DS_USERS where ID = " + userId + ")");
      if (patch != null) {
        // A patch with an END_DATE is closed, so logging into it is refused with an exception.
        if (patch[1] != null) {
          throw new PalioException("Cannot perform transaction: Patch process, that you had selected, have been completed");
        }
        patchId = (Long) patch[0];
      }
      else {
        patchId = null;
      }
    }

    // perform operations
    performLogs(created, SQL_LOG_OPERATION_CREATED, now, userId, patchId);
    performLogs(deleted, SQL_LOG_OPERATION_DELETED, now, userId, patchId);
    performLogs(updated, SQL_LOG_OPERATION_UPDATED, now, userId, patchId);
  }

  /**
   * Replaces updated "media contents" and "object tags" ids with ids of their owning "media" and "objects"
   * entries, unless those are already part of the transaction.
   *
   * @param created
   * @param updated
   * @param deleted
   */
  private Set<OmeaObjectId> removePhantomTablesFromHistory(Set<OmeaObjectId> created, Set<OmeaObjectId> updated, Set<OmeaObjectId> deleted) {
    if (updated != null) {
      Set<OmeaObjectId> copyOfUpdated = null;
      // Example: updated = {media contents 7} becomes {media 7}. If media 7 is already created,
      // updated or deleted in this transaction, it becomes {}. The owner is looked up under the
      // same key.
      for (OmeaObjectId updateId : updated) {
        final OmeaObjectId correlatedId;
        if (updateId.getPool().getId().equals("media contents")) {
          correlatedId = PalioMetaData.media().getObjectId(((SimplePool.Id) updateId).getKey());
        }
        else if (updateId.getPool().getId().equals("object tags")) {
          correlatedId = PalioMetaData.objects().getObjectId(((SimplePool.Id) updateId).getKey());
        }
        else {
          continue;
        }
        // The copy is made only when a phantom id turns up, so the caller's set is never changed.
        // When nothing matches, the original set is returned as is.
        if (copyOfUpdated == null) {
          copyOfUpdated = new HashSet<OmeaObjectId>(updated);
        }
        copyOfUpdated.remove(updateId);

        if (((created != null) && created.contains(correlatedId))
            || updated.contains(correlatedId)
            || ((deleted != null) && deleted.contains(correlatedId)))
        {
          // nop
        }
        else {
          copyOfUpdated.add(correlatedId);
        }

      }
      return (copyOfUpdated != null) ? copyOfUpdated : updated;
    }
    else {
      // nop
      return null;
    }
  }

  /**
   * Check if set contains only administration objects that doesn't have to be logged into DS_HISTORY table.
   *
   * @param objects
   * @return true if the set is null or all its objects belong to admin pools
   */
  private static boolean containsOnlyAdminObjects(Set objects) {
    if (objects == null) {
      return true;
    }
    for (Object object : objects) {
      if (!DesignerServices.isAdminPool(((OmeaObjectId) object).getPool().getId())) {
        return false;
      }
    }
    return true;
  }

  private static final String SQL_LOG_OPERATION_CREATED = "insert into DS_HISTORY(id, object_pool, object_id, object_code, " +
      "object_parent_id, operation_type, operation_date, user_id, patch_id) values (?, ?, ?, ?, ?, 'C', ?, ?, ?)";

  private static final String SQL_LOG_OPERATION_UPDATED = "insert into DS_HISTORY(id, object_pool, object_id, object_code, " +
      "object_parent_id, operation_type, operation_date, user_id, patch_id) values (?, ?, ?, ?, ?, 'U', ?, ?, ?)";

  private static final String SQL_LOG_OPERATION_DELETED = "insert into DS_HISTORY(id, object_pool, object_id, object_code, " +
      "object_parent_id, operation_type, operation_date, user_id, patch_id) values (?, ?, ?, ?, ?, 'D', ?, ?, ?)";

  /**
   * Logs the given operation for every object that doesn't belong to an admin pool.
   */
  private void performLogs(Set<OmeaObjectId> objects, String sqlLogOperation, Date now, Long userId, Long patchId) throws PalioException {
    if (objects != null && !objects.isEmpty()) {
      for (OmeaObjectId id : objects) {
        if (DesignerServices.isAdminPool(id.getPool().getId())) {
          continue;
        }
        performLog(sqlLogOperation, now, userId, patchId, id);
      }
    }
    else {
      // nop
    }
  }

  private void performLog(String sqlLogOperation, Date now, Long userId, Long patchId, OmeaObjectId id) throws PalioException {
    String code = null;
    Long parentId = null;
    // Deletions log no code or parent, because the object can no longer be read after commit. The
    // check relies on the constant itself being passed in.
    if (!SQL_LOG_OPERATION_DELETED.equals(sqlLogOperation) && (id instanceof SimplePool.Id)) {
      // determine if we can save code and if so then save
      SimplePool.Id match = null;
      if (id.getPool().getId().equals("object tags")) {
        match = PalioMetaData.objects().getObjectId(((SimplePool.Id) id).getKey());
      }
      else if (id.getPool().getId().equals("media contents")) {
        match = PalioMetaData.media().getObjectId(((SimplePool.Id) id).getKey());
      }
      else if (id.getPool().getId().equals("types")) {
        match = (SimplePool.Id) id;
      }
      else if (id.getPool().isAttribute("code") && id.getPool().isReference("type")) {
        match = (SimplePool.Id) id;
      }
      if (match != null) {
        try {
          OmeaObject object = get(match);
          code = (String) object.getAttribute("code");
          // A pool with a "parent" reference logs that as the parent id. Any other pool logs its
          // "type" reference instead.
          if (object.getReference(match.getPool().isReference("parent") ? "parent" : "type") == null) {
            parentId = null;
          }
          else {
            parentId = (Long) ((SimplePool.Id) object.getReference(match.getPool().isReference("parent") ? "parent" : "type")).getKey();
          }
        }
        catch (OmeaException e) {
          throw new PalioException("Cannot load information about saved element " + match, e);
        }
      }
    }
    // The argument order must follow the placeholders: id, pool, object id, code, parent, date,
    // user, patch. The operation letter is fixed in the SQL.
    connector.write(sqlLogOperation, new Object[]{
        connector.getSequence("DS_HISTORY_S"), id.getPool().getId(), JavaUtils.format(id),
        code, parentId, now, userId, patchId
    });
  }





  //===========================================================
  //  DESIGNER APPLICATION PART
  //===========================================================



  /**
   * SQL command for loading information about history of changes of selected object
   */
  private static final String GET_HISTORY = "select DSH.OPERATION_TYPE, DSH.OPERATION_DATE, DSU.LOGIN, DSR.ID, " +
      "DSR.DESCRIPTION from DS_HISTORY DSH join DS_USERS DSU on DSU.ID = DSH.USER_ID left outer join " +
      "DS_REVISIONS DSR on DSR.ID = DSH.REVISION_ID where DSH.OBJECT_POOL = ? and DSH.OBJECT_ID = ? and " +
      "DSH.OBJECT_PROPERTIES is not null";

  /**
   * Get history of changes of selected object
   * @param id id of object
   * @return list of history records, each record is object of type Object[] { String operationType, Date
   *     operationTime, String userLogin, Long revisionId, String revisionDescription }
   * @throws PalioException
   */
  public Collection<Object[]> getHistory(OmeaObjectId id) throws PalioException {
    // Only archived entries are listed, in whatever order the database returns them.
    final List<Object[]> result = new ArrayList<Object[]>();
    connector.fastRead(new SQLConnectable.QueryReader() {
      public void read(Object[] row) throws PalioException {
        result.add(row);
      }
    }, GET_HISTORY, id.getPool().getId(), JavaUtils.format(id));
    return result;
  }

  /**
   * 'Y' means the entry already holds a properties snapshot.
   */
  private static final String IS_ARCHIVED = "case when DSH.OBJECT_PROPERTIES is null then 'N' else 'Y' end ";

  /**
   * SQL command used to list all dirties
   */
  private static final String LIST_DIRTIES_ALL_USERS =
      "select DSH.OBJECT_POOL, DSH.OBJECT_ID, DSU.LOGIN, " + IS_ARCHIVED +
      ", DSH.OPERATION_DATE, DSH.OPERATION_TYPE, DSH2.OBJECT_PARENT_ID, DSH2.OBJECT_CODE " +
      "from DS_HISTORY DSH " +
      "join (select OBJECT_POOL, OBJECT_ID, max(OPERATION_DATE) as MAX_DATE from DS_HISTORY group by OBJECT_POOL, OBJECT_ID ) DSHG on DSHG.OBJECT_POOL = DSH.OBJECT_POOL and DSHG.OBJECT_ID = DSH.OBJECT_ID and DSHG.MAX_DATE = DSH.OPERATION_DATE " +
      "left outer join (select OBJECT_POOL, OBJECT_ID, max(OPERATION_DATE) as MAX_DATE from DS_HISTORY where OBJECT_CODE is not null group by OBJECT_POOL, OBJECT_ID ) DSH2G on DSH2G.OBJECT_POOL = DSHG.OBJECT_POOL and DSH2G.OBJECT_ID = DSHG.OBJECT_ID " +
      "left outer join DS_HISTORY DSH2 on DSH2G.OBJECT_POOL = DSH2.OBJECT_POOL and DSH2G.OBJECT_ID = DSH2.OBJECT_ID and DSH2G.MAX_DATE = DSH2.OPERATION_DATE " +
      "join DS_USERS DSU on DSU.ID = DSH.USER_ID " +
      "where DSH.REVISION_ID is null";

  // delayed archiviser, older variant selecting the latest entry by operation date
  private final static String LIST_DIRTIES_TO_DELAYED_ARCHIVING_OLD =
      "select DSH.OBJECT_POOL, DSH.OBJECT_ID from DS_HISTORY DSH join " +
      "(select OBJECT_POOL, OBJECT_ID, max(OPERATION_DATE) as MAX_DATE " +
      "from DS_HISTORY where OBJECT_POOL not in ('pages privs', 'privs roles') group by OBJECT_POOL, OBJECT_ID) " +
      "DSH2 on DSH2.OBJECT_POOL = DSH.OBJECT_POOL and " +
      "DSH2.OBJECT_ID = DSH.OBJECT_ID and " +
      "DSH2.MAX_DATE = DSH.OPERATION_DATE " +
      "join DS_USERS DSU on DSU.ID = DSH.USER_ID  where DSH.OPERATION_TYPE <> 'D' and " +
      "DSH.OBJECT_PROPERTIES is null and DSH.OPERATION_DATE < ?";

  // delayed archiviser, selects the latest entry by DS_HISTORY.ID
  private final static String LIST_DIRTIES_TO_DELAYED_ARCHIVING =
      "select DSH.OBJECT_POOL, DSH.OBJECT_ID from DS_HISTORY DSH join " +
      "(select OBJECT_POOL, OBJECT_ID, max(ID) as ID " +
      "from DS_HISTORY where OBJECT_POOL not in ('pages privs', 'privs roles') group by OBJECT_POOL, OBJECT_ID ) " +
      "DSH2 on DSH2.ID = DSH.ID where DSH.OPERATION_TYPE <> 'D' and " +
      "DSH.OBJECT_PROPERTIES is null and DSH.OPERATION_DATE < ?";

  /**
   * SQL command used to list dirties of one user
   */
  private static final String LIST_DIRTIES_ONE_USER =
      "select DSH.OBJECT_POOL, DSH.OBJECT_ID, DSU.LOGIN, " + IS_ARCHIVED +
      ", DSH.OPERATION_DATE, DSH.OPERATION_TYPE, DSH2.OBJECT_PARENT_ID, DSH2.OBJECT_CODE " +
      "from DS_HISTORY DSH " +
      "join (select OBJECT_POOL, OBJECT_ID, max(OPERATION_DATE) as MAX_DATE from DS_HISTORY group by OBJECT_POOL, OBJECT_ID ) DSHG on DSHG.OBJECT_POOL = DSH.OBJECT_POOL and DSHG.OBJECT_ID = DSH.OBJECT_ID and DSHG.MAX_DATE = DSH.OPERATION_DATE " +
      "left outer join (select OBJECT_POOL, OBJECT_ID, max(OPERATION_DATE) as MAX_DATE from DS_HISTORY where OBJECT_CODE is not null group by OBJECT_POOL, OBJECT_ID ) DSH2G on DSH2G.OBJECT_POOL = DSHG.OBJECT_POOL and DSH2G.OBJECT_ID = DSHG.OBJECT_ID " +
      "left outer join DS_HISTORY DSH2 on DSH2G.OBJECT_POOL = DSH2.OBJECT_POOL and DSH2G.OBJECT_ID = DSH2.OBJECT_ID and DSH2G.MAX_DATE = DSH2.OPERATION_DATE " +
      "join DS_USERS DSU on DSU.ID = DSH.USER_ID " +
      "where DSH.REVISION_ID is null " +
      "and DSU.ID = ?";

  /**
   * List changes (and) dirties on given connector instance for given user or for all users
   * @param allUsers if true then return changes for all users; or only for logged user otherwise.
   * @return list of Object[] where: row[0] = OmeaObjectId id, row[1] = String userName, row[2] = Boolean archived,
   *     row[3] = Date operationDate, row[4] = String operationType, row[5] = parent type id, row[6] = String code
   * @throws PalioException
   */
  public Collection<Object[]> listDirties(boolean allUsers) throws PalioException {
    final List<Object[]> result = new ArrayList<Object[]>();
    SQLConnectable.QueryReader queryReader = new SQLConnectable.QueryReader() {
      public void read(Object[] row) throws PalioException {
        // The eight SQL columns become seven fields. Pool and id are merged into one OmeaObjectId,
        // and the archived flag becomes a Boolean.
        result.add(new Object[] {
            JavaUtils.parse(PalioMetaData.getInstance().getPool((String) row[0]), (String) row[1]),
            row[2],
            "Y".equals(row[3]),
            row[4],
            row[5],
            (row[6] != null) ? PalioMetaData.types().getObjectId(row[6]) : null,
            row[7]
        });
      }
    };
    if (allUsers) {
      connector.fastRead(queryReader, LIST_DIRTIES_ALL_USERS);
    }
    else {
      // The one-user variant requires the current user to be a DesignerUser. Any other user fails
      // the cast.
      connector.fastRead(queryReader, LIST_DIRTIES_ONE_USER, ((DesignerUser) ServerUtils.getUser()).getId());
    }
    return result;
  }

  private static final String REVISION_CREATE = "insert into DS_REVISIONS (ID, USER_ID, CREATE_DATE, DESCRIPTION) " +
      "values (?, ?, ?, ?)";

  private static final String REVISION_ASSIGN = "update DS_HISTORY set REVISION_ID = ? where ID = ?";

  /**
   * Create new revision for objects assigned to given logged User
   * @param comment revision description
   * @param objects objects to assign to revision
   * @throws PalioException
   */
  public void createRevision(String comment, Collection<OmeaObjectId> objects) throws PalioException {
    // All archiving, the revision row and the assignments share one transaction. Any
    // PalioException, including an object without history, rolls back the whole revision.
    SQLTransaction transaction = SQLTransaction.start(connector);
    try {
      // Keyed by object id, so an object listed twice is assigned only once.
      Map<OmeaObjectId, Long> archivedEntries = new HashMap<OmeaObjectId, Long>();
      for (OmeaObjectId object : objects) {
        // archive the object and remember its history entry
        Long entry = archiveObject(object, false);
        if (entry == null) {
          throw new PalioException("Cannot create revision for object " + object
              + " because there is no any historical entry for this object");
        }
        else {
          archivedEntries.put(object, entry);
        }
      }
      // create new revision
      Long revisionId = connector.getSequence("DS_REVISIONS_S");
      connector.write(REVISION_CREATE, new Object[] {
          revisionId, ((DesignerUser) ServerUtils.getUser()).getId(), new Date(), comment
      });
      // assign archived history entries ti new revision
      for (Long historyEntryId : archivedEntries.values()) {
        connector.write(REVISION_ASSIGN, new Object[] { revisionId, historyEntryId });
      }
      transaction.commit();
    }
    catch (PalioException ex) {
      transaction.rollback();
      throw ex;
    }
    finally {
      SQLTransaction.stop();
    }
    // This is reached only after a successful commit, because every failure path rethrows.
    versionControl.revisionCreated(objects);
  }

  private String getLastTransactionUser(OmeaObjectId id) throws PalioException {
    return versionControl.getLastTransactionUser(id);
  }





  //===========================================================
  //  ARCHIVISER CODE
  //===========================================================


  @SuppressWarnings("unchecked")
  public Object[] getArchiveState(OmeaObjectId id, Date timestamp) throws PalioException {
    // Returns the newest archived state at or before the timestamp. Entries without properties are
    // never chosen.
    Object[] result = connector.readLine(GET_ARCHIVE_STATE,  new Object[] { timestamp, id.getPool().getId(), JavaUtils.format(id) });
    if (result != null) {
      Long parentId = (Long) result[4];
      if (parentId != null) {
        result[4] = PalioMetaData.types().getObjectId(parentId);
      }
      // Empty or null text gives an empty Properties.
      result[5] = loadProperties((String) result[5]);
      // Only "objects" content is turned back into text. Other pools keep their raw bytes.
      if (id.getPool().getId().equals("objects") && result[6] != null) {
        try {
          result[6] = new String((byte[]) result[6], "UTF-8");
        }
        catch (UnsupportedEncodingException ignore) {
          // will never happen
        }
      }
    }
    return result;
  }

  private static final String GET_ARCHIVE_STATE =
      "select DSH.OPERATION_TYPE, DSH.OPERATION_DATE, DSH.REVISION_ID, DSH.OBJECT_CODE, DSH.OBJECT_PARENT_ID, " +
      "DSH.OBJECT_PROPERTIES, DSH.OBJECT_CONTENT from DS_HISTORY DSH join " +
      "(select OBJECT_POOL, OBJECT_ID, max(OPERATION_DATE) as MAX_DATE from DS_HISTORY " +
      "where OPERATION_DATE <= ? and OBJECT_PROPERTIES is not null group by OBJECT_POOL, OBJECT_ID) " +
      "DSH2 on DSH2.OBJECT_POOL = DSH.OBJECT_POOL and " +
      "DSH2.OBJECT_ID = DSH.OBJECT_ID and " +
      "DSH2.MAX_DATE = DSH.OPERATION_DATE where DSH.OBJECT_POOL = ? and DSH.OBJECT_ID = ? and " +
      "DSH.OBJECT_PROPERTIES is not null";

  private static String extractProperties(OmeaObject element) {
    OmeaPool pool = element.getPool();
    Collection<String> slots = pool.getSlotCollection();
    Properties properties = new Properties();
    for (String slot : slots) {
      // Code, type and parent are skipped because they have their own DS_HISTORY columns.
      // Read-only slots are never stored.
      if (pool.isSlotReadonly(slot) || slot.equals("code") || slot.equals("type")|| slot.equals("parent")) {
        continue;
      }
      if (pool.isAttribute(slot)) {
        Object value = element.getAttribute(slot);
        // A null value is stored as "", so after loading it cannot be told apart from an empty
        // string.
        properties.setProperty(slot, (value == null) ? "" : PortalExportUtils.format(pool.getAttributeClass(slot), value));
      }
      else {
        SimplePool.Id ref = (SimplePool.Id) element.getReference(slot);
        properties.setProperty(slot, (ref == null) ? "" : PortalExportUtils.format(SimplePool.Id.class, ref));
      }
    }
    StringWriter writer = new StringWriter();
    try {
      // Properties.store writes a date comment line first. Two snapshots of the same values
      // therefore give different text.
      properties.store(writer, null);
    }
    catch (IOException ignore) {
      // can't ever happen
    }
    return writer.toString();
  }

  private static Properties loadProperties(String text) {
    Properties properties = new Properties();
    if (!JavaUtils.isEmpty(text)) {
      try {
        properties.load(new StringReader(text));
      }
      catch (IOException ignore) {
        // can't ever happen
      }
    }
    return properties;
  }

  /**
   * The latest entry is chosen by OPERATION_DATE. Its code and parent feed the synthetic deletion
   * entry.
   */
  private static final String ARCHIVE_PRE_CHECK =
      "select DSH.ID, DSH.REVISION_ID, DSH.OPERATION_TYPE, case when DSH.OBJECT_PROPERTIES is null then 'N' else 'Y' end , " +
      "DSH.OBJECT_CODE, DSH.OBJECT_PARENT_ID from DS_HISTORY DSH join " +
      "(select OBJECT_POOL, OBJECT_ID, max(OPERATION_DATE) as MAX_DATE from DS_HISTORY " +
      "group by OBJECT_POOL, OBJECT_ID) " +
      "DSH2 on DSH2.OBJECT_POOL = DSH.OBJECT_POOL and " +
      "DSH2.OBJECT_ID = DSH.OBJECT_ID and " +
      "DSH2.MAX_DATE = DSH.OPERATION_DATE where DSH.OBJECT_POOL = ? and DSH.OBJECT_ID = ?";

  private static final String ARCHIVE_WRITE =
      "update DS_HISTORY set OBJECT_PROPERTIES = ?, OBJECT_CONTENT = ? where ID = ?";

  /**
   * Archive data of single object.
   *
   * @param id object id
   *
   * @param  mayAlreadyBeRevised if false, an object whose latest entry is already assigned to a revision is rejected
   *
   * @return history id
   * @throws PalioException
   */
  private Long archiveObject(OmeaObjectId id, final boolean mayAlreadyBeRevised) throws PalioException {
    try {
      String objectPool = id.getPool().getId();
      String object_id = JavaUtils.format(id);
      Object[] row = connector.readLine(ARCHIVE_PRE_CHECK, new Object[] { objectPool, object_id });
      // No history at all gives null. createRevision treats that as an error.
      if (row == null) {
        return null;
      }
      Long entryId = (Long) row[0];
      // Ids from pools other than SimplePool are never snapshotted. Only their latest entry id is
      // returned.
      if (!(id instanceof SimplePool.Id)) {
        return entryId;
      }
      Long revisionId = (Long) row[1];
      if (revisionId != null && !mayAlreadyBeRevised) {
        throw new PalioException("Object " + id + " is already archived and assigned to revision");
      }

      String operationType = (String) row[2];
      // A deletion has nothing left to store, and an entry that already has properties keeps them.
      // The first snapshot taken for an entry is never overwritten.
      if (operationType.equals("D") || "Y".equals(row[3])) {
        // nop, latest entry is a deletion or is already archived
        return entryId;
      }

      OmeaObject object = null;
      try {
        // The object is gone, so a 'D' entry is added with no user and no patch. Code and parent
        // are copied from the latest entry, and the new entry is returned unarchived.
        object = get(id);
      }
      catch (OmeaObjectDoesNotExistException e) {
        // insert new "deleted" history entry without content and return it
        Long deleteHistoryId = connector.getSequence("DS_HISTORY_S");
        connector.write(SQL_LOG_OPERATION_DELETED,
                        new Object[] { deleteHistoryId, id.getPool().getId(), JavaUtils.format(id),
                                       row[4], row[5], new Date(), null, null
        });
        return deleteHistoryId;
      }
      String properties = extractProperties(object);
      final byte[] content;

      if (objectPool.equals("objects") || objectPool.equals("object tags")) {
        // Text content for "objects" and "object tags" comes from the object tags row with the
        // same key, stored as UTF-8 bytes. getArchiveState decodes it with the same charset.
        String text = (String) get(PalioMetaData.objectTags().getObjectId(((SimplePool.Id) id).getKey())).getAttribute("content");
        content = (text != null) ? text.getBytes("UTF-8") : null;
      }
      else if (objectPool.equals("media") || objectPool.equals("media contents")) {
        content = (byte[]) get(PalioMetaData.mediaContents().getObjectId(((SimplePool.Id) id).getKey()))
                             .getAttribute("content");
      }
      else {
        content = null;
      }
      // The snapshot goes into the existing latest entry, so no new history row is created.
      connector.write(ARCHIVE_WRITE, new Object[] { properties, content, entryId });
      return entryId;
    }
    catch (OmeaException e) {
      throw new PalioException("Cannot archive object " + id + " in instance " + connector.getInstance().getName(), e);
    }
    catch (UnsupportedEncodingException e) {
      throw new PalioException(e);
    }
  }

  /**
   * Runs every five minutes and archives each object whose newest entry is not a deletion, is not
   * archived yet and is more than 20 minutes old. For example, an entry written at 10:00 becomes
   * eligible at 10:20 and is archived by the first run after that, so by 10:25 at the latest.
   */
  public void delayedArchiving() {
    try {
      // This is the cut-off: only entries written before it are archived.
      final Date nowMinus20Minutes = new Date(System.currentTimeMillis() - ARCHIVISER_OBJECT_TIMEOUT);
      connector.fastRead(new SQLConnectable.QueryReader() {
        public void read(Object[] row) throws PalioException {
          archiveObject(JavaUtils.parse(PalioMetaData.getInstance().getPool((String) row[0]), (String) row[1]), false);
        }
      }, LIST_DIRTIES_TO_DELAYED_ARCHIVING, nowMinus20Minutes);
    }
    catch (PalioException e) {
      // A failure on any row stops the rest of this run. The remaining objects are picked up by
      // the next run.
      Logger.error(connector.getInstance(), "Cannot process delayed archiving of modified objects", e);
    }
  }

}
