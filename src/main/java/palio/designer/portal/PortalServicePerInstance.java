/*
 * Keeps an in-memory, versioned copy of one instance's portal structure and serves it to designer
 * clients, either whole or as the joined changes since a version. The version is stored in the
 * PORTAL_VERSION row of P_CONFIG. readStructure loads that copy lazily and long-polls up to 20
 * seconds when the client is already current. writeStructureDelta writes a client's delta through
 * the table handlers in one database transaction, bumps the version, keeps the delta in a short
 * history and merges it into the copy. transactionCommited does the same for notices raised
 * elsewhere, skipping notices this class raised itself. A read-write lock guards the copy and the
 * history, and a separate monitor wakes waiting readers after each change.
 */
package palio.designer.portal;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.Version;
import palio.connectors.SQLConnectable;
import palio.pelements.PMedia;
import palio.pelements.PObject;
import palio.services.designer.DesignerServices;

import pl.com.torn.evvotix.portal.PalioFolder;
import pl.com.torn.evvotix.portal.PalioGlobalParam;
import pl.com.torn.evvotix.portal.PalioMedia;
import pl.com.torn.evvotix.portal.PalioMimeType;
import pl.com.torn.evvotix.portal.PalioObject;
import pl.com.torn.evvotix.portal.PalioPage;
import pl.com.torn.evvotix.portal.PalioPriv;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;
import pl.com.torn.evvotix.util.soap.MTOMUtils;
import pl.com.torn.evvotix.util.soap.MTOMWrapper;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

class PortalServicePerInstance implements ContextListener {
  /**
   * Handlers are static and therefore shared by every instance; each one reads, writes, deletes
   * and builds deltas for one kind of element.
   */
  private static final PortalServiceDatabaseAbstractHandler<Long, PalioFolder> databaseFolders = new PortalServiceDatabaseFoldersHandler();

  private static final PortalServiceDatabaseAbstractHandler<Long, PalioObject> databaseObjects = new PortalServiceDatabaseObjectsHandler();
  private static final PortalServiceDatabaseAbstractHandler<Long, PalioMimeType> databaseMimeTypes = new PortalServiceDatabaseMimeTypes();
  private static final PortalServiceDatabaseAbstractHandler<String, PalioGlobalParam> databaseGlobalParams = new PortalServiceDatabaseGlobals();
  private static final PortalServiceDatabaseAbstractHandler<Long, PalioMedia> databaseMedia = new PortalServiceDatabaseMediaHandler();
  private static final PortalServiceDatabaseAbstractHandler<Long, PalioPage> databasePages = new PortalServiceDatabasePagesHandler();
  private static final PortalServiceDatabaseAbstractHandler<Long, PalioPriv> databasePrivs = new PortalServiceDatabasePrivsHandler();
  private static final PortalServiceDatabasePagesPrivsHandler databasePagesPrivs = new PortalServiceDatabasePagesPrivsHandler();

  /**
   * When true, readStructure holds up clients that already have the current version until a change
   * or a timeout, and every change wakes them.
   */
  private static final boolean DELAY_UPDATING_THREADS = true;
  /**
   * Used only for wait and notifyAll, never to guard data; a reader parked here wakes on notifyAll
   * or after 20 seconds, whichever comes first.
   */
  private final Object updateDelayerBarrier = new Object();
  /**
   * Forward order used for loading, inserts/updates, sequence lookup and delta building; global
   * params come last here although declared fourth.
   */
  private static final PortalServiceDatabaseAbstractHandler<?, ?>[] databaseHandlers = new PortalServiceDatabaseAbstractHandler<?, ?>[]{
    databaseFolders, databaseObjects, databaseMimeTypes, databaseMedia, databasePages, databasePrivs, databaseGlobalParams
  };

  /**
   * Deletes run in exactly the opposite order to inserts and updates.
   */
  private static final PortalServiceDatabaseAbstractHandler<?, ?>[] databaseHandlers_reversed = new PortalServiceDatabaseAbstractHandler<?, ?>[]{
    databaseGlobalParams, databasePrivs, databasePages, databaseMedia, databaseMimeTypes, databaseObjects, databaseFolders
  };

  /**
   * Weak keys let entries for notices that never come back disappear once the notice is collected;
   * the synchronized wrapper is needed because puts and removes happen outside the read-write
   * lock.
   */
  private final Map<TransactionNotice, Object> generatedOmeaNotices = Collections.synchronizedMap(new WeakHashMap<TransactionNotice, Object>());

  /**
   * Once more versions than this have passed, a client's old version has no key left in the
   * history, so it receives the full structure. At version 25 the keys are 15 to 24, and a client
   * at 14 gets everything.
   */
  private static final int KEEP_RECENT_TRANSACTIONS = 10;

  private final Instance instance;
  private final ReadWriteLock readerWriterLock = new ReentrantReadWriteLock();
  /**
   * Null until the first read or write loads it from the database.
   */
  private PortalStructureData fullStructure;
  /**
   * Keyed by the version a delta starts from; the delta under key k moves the structure from k to
   * k+1, and TreeMap keeps the keys ascending.
   */
  private final SortedMap<Long, PortalStructureDeltaData> recentDeltaStructures = new TreeMap<Long, PortalStructureDeltaData>();

  PortalServicePerInstance(Instance instance) {
    this.instance = instance;
  }

  /**
   * Returns null when the client already holds the current version, a single or joined delta when
   * its version is still in the history, and otherwise the full structure.
   */
  public MTOMWrapper readStructure(long sinceVersion) throws PalioException, IOException {
    boolean shouldWait = false;
    readerWriterLock.readLock().lock();
    try {
      shouldWait = fullStructure != null && sinceVersion == fullStructure.getVersion();
    } finally {
      readerWriterLock.readLock().unlock();
    }

    // The first check is only a hint; the state is checked again after waking, because a write may
    // have happened meanwhile.
    if (DELAY_UPDATING_THREADS && shouldWait) {
      //jesli to ma sens, to wstrzymaj wykonanie watka na 20 sekund
      synchronized (updateDelayerBarrier) {
        try {
          updateDelayerBarrier.wait(20000);
        } catch (InterruptedException ignore) {
        }
      }
    }
    readerWriterLock.readLock().lock();
    try {
      if (fullStructure != null && sinceVersion == fullStructure.getVersion()) {
        return null;
      } else if (fullStructure != null && recentDeltaStructures.containsKey(sinceVersion)) {
        //sytuacja w ktorej mozemy zwrocic same "roznice" do zadanej wersji
        if (sinceVersion == fullStructure.getVersion() - 1) {
          //gdy mamy do wysylki tylko jedna "roznice"
          return MTOMUtils.wrap(recentDeltaStructures.get(sinceVersion), PortalStructureData.class, Version.getSpecificationVersion());
        } else {
          //nu to sklejam
          PortalStructureDeltaData joinedStructure = new PortalStructureDeltaData(sinceVersion, sinceVersion);
          // tailMap includes sinceVersion itself; at current version 7 with sinceVersion 4, the
          // deltas keyed 4, 5 and 6 are imported in that order.
          for (PortalStructureDeltaData deltaStructure : recentDeltaStructures.tailMap(sinceVersion).values()) {
            joinedStructure.importStructure(deltaStructure, false);
          }
          return MTOMUtils.wrap(joinedStructure, PortalStructureData.class, Version.getSpecificationVersion());
        }
      } else if (fullStructure != null) {
        //gdy nie jest to wersja od ktorej mamy obliczona "roznice" of full structure
        return MTOMUtils.wrap(fullStructure, PortalStructureData.class, Version.getSpecificationVersion());
      }
    } finally {
      readerWriterLock.readLock().unlock();
    }

    // Reached only when fullStructure was null. The read lock is released first because a
    // ReentrantReadWriteLock cannot upgrade a read lock, so the null test is repeated in case
    // another thread loaded the structure in between.
    readerWriterLock.writeLock().lock();
    try {
      if (fullStructure == null) {
        fullStructure = selectFromDatabase();
      }

      return MTOMUtils.wrap(fullStructure, PortalStructureData.class, Version.getSpecificationVersion());
    } finally {
      readerWriterLock.writeLock().unlock();
    }
  }

  /**
   * Called with the write lock held. A missing version row is created with value 0, so the first
   * structure ever read has version 0.
   */
  private PortalStructureData selectFromDatabase() throws PalioException {
    Object[] portalVersion = instance.getPalioConnector().readLine("select VALUE from P_CONFIG where NAME = 'PORTAL_VERSION'");
    PortalStructureData structure;
    if (portalVersion == null) {
      instance.getPalioConnector().write("insert into P_CONFIG (NAME, VALUE) values ('PORTAL_VERSION', '0')");
      structure = new PortalStructureData(0L);
    } else {
      structure = new PortalStructureData(Long.parseLong((String) portalVersion[0]));
    }

    for (PortalServiceDatabaseAbstractHandler<?, ?> databaseHandler : databaseHandlers) {
      databaseHandler.selectFromDatabase(instance, structure);
    }
    // Page privileges are loaded after all other handlers, so pages and privileges are already in
    // the structure.
    databasePagesPrivs.selectFromDatabase(instance, structure);

    return structure;
  }

  /**
   * Prefers the tag held by the instance's cached object and queries P_OBJECTS only when there is
   * none; returns null when no row matches the id.
   */
  public String selectObjectContent(long id) throws PalioException {
    PObject cachedElement = instance.getObject(id);
    if (cachedElement != null && cachedElement.getTag() != null) {
      return cachedElement.getTag();
    } else {
      SQLConnectable connector = instance.getPalioConnector();

      Object[] result = connector.readLine("select TAG from P_OBJECTS where ID = ?", new Object[]{Long.valueOf(id)});
      return result != null ? (String) result[0] : null;
    }
  }


  /**
   * Same cache-then-database lookup as selectObjectContent, for media bytes in P_MEDIA.
   */
  public byte[] selectMediaContent(long id) throws PalioException {
    PMedia cachedElement = instance.getMedia(id);
    if (cachedElement != null && cachedElement.getContent() != null) {
      return cachedElement.getContent();
    } else {
      SQLConnectable connector = instance.getPalioConnector();

      Object[] result = connector.readLine("select CONTENT from P_MEDIA where ID = ?", new Object[]{Long.valueOf(id)});
      return result != null ? (byte[]) result[0] : null;
    }
  }

  /**
   * Finds the handler whose table id equals elementType and reads the sequence named after its
   * table with an "_S" suffix, so table X uses X_S. Types not in databaseHandlers, page privileges
   * included, raise SecurityException.
   */
  public long getSequence(String elementType) throws PalioException {
    for (PortalServiceDatabaseAbstractHandler<?, ?> databaseHandler : databaseHandlers) {
      if (elementType.equals(databaseHandler.getTableId())) {
        return instance.getPalioConnector().getSequence(databaseHandler.getTableName() + "_S");
      }
    }
    throw new SecurityException("Unknown element type form getSequence method: " + elementType);
  }

  public long writeStructureDelta(PortalStructureDeltaData deltaStructure) throws PalioException {
    Set<OmeaObjectId> inserted = new HashSet<OmeaObjectId>();
    Set<OmeaObjectId> updated = new HashSet<OmeaObjectId>();
    Set<OmeaObjectId> deleted = new HashSet<OmeaObjectId>();
    long newPortalVersion;
    readerWriterLock.writeLock().lock();
    try {
      // Loads the structure if nothing has been read yet, so the current version is known before
      // it is incremented.
      if (fullStructure == null) {
        fullStructure = selectFromDatabase();
      }
      long oldPortalVersion = fullStructure.getVersion();
      // A write at version 7 produces version 8.
      newPortalVersion = oldPortalVersion + 1;

      // Sets the thread's Current before the connector is used.
      Instance.setCurrent(new Current(instance, "designer/omea"));
      SQLConnectable connectable = instance.getPalioConnector();

      connectable.transactionStart();
      try {
        for (PortalServiceDatabaseAbstractHandler<?, ?> databaseHandler : databaseHandlers) {
          databaseHandler.insertUpdateToDatabase(instance, fullStructure, deltaStructure, inserted, updated);
        }
        // Inserts and updates go first in forward order, then page privileges are inserted and
        // deleted, and finally the other handlers delete in reversed order.
        databasePagesPrivs.insertUpdateToDatabase(instance, fullStructure, deltaStructure, inserted);
        databasePagesPrivs.deleteFromDatabase(instance, deltaStructure, deleted);
        for (PortalServiceDatabaseAbstractHandler<?, ?> databaseHandler : databaseHandlers_reversed) {
          databaseHandler.deleteFromDatabase(instance, deltaStructure, deleted);
        }

        // The version row and the operation log are written inside the same transaction as the
        // element changes.
        instance.getPalioConnector().write("UPDATE P_CONFIG set VALUE = ? where NAME = 'PORTAL_VERSION'", new Object[]{Long.toString(newPortalVersion)});

        DesignerServices.getPalioDesignerServer(instance).logOperations(inserted, updated, deleted);
        connectable.commit();
      } catch (PalioException ex) {
        connectable.rollback();
        throw ex;
      } finally {
        connectable.transactionStop();
      }

      // Drops the oldest entry before adding, so the history never holds more than ten deltas.
      if (recentDeltaStructures.size() >= KEEP_RECENT_TRANSACTIONS) {
        recentDeltaStructures.remove(recentDeltaStructures.firstKey());
      }

      // The delta is stamped with its since and target versions, filed under the old version and
      // merged into the full copy, matching the keys readStructure looks up.
      deltaStructure.setSinceVersion(oldPortalVersion);
      deltaStructure.setVersion(newPortalVersion);
      recentDeltaStructures.put(oldPortalVersion, deltaStructure);

      fullStructure.importStructure(deltaStructure, true);
    } finally {
      readerWriterLock.writeLock().unlock();
    }

    // Runs after the write lock is released, so woken readers can take the read lock at once.
    if (DELAY_UPDATING_THREADS) {
      synchronized (updateDelayerBarrier) {
        updateDelayerBarrier.notifyAll();
      }
    }

    ServerContext context = DesignerServices.getPalioDesignerServer(instance);
    // The notice is recorded before delivery is confirmed, so that if it comes back to
    // transactionCommited it is recognised and skipped instead of bumping the version a second
    // time.
    TransactionNoticeDeliverConfirmation confirmation = context.createExternalTransactionNotice(inserted, updated, deleted);
    generatedOmeaNotices.put(confirmation.getNotice(), "Y");
    confirmation.confirmNoticeDelivered();

    return newPortalVersion;
  }

  @Override
  public void contextClosed() {
  }

  @Override
  public void contextOpened() {
  }

  /**
   * Handles commits made through other paths. This class's own notices and notices touching no
   * handled pool are ignored.
   */
  @Override
  public void transactionCommited(TransactionNotice notice) {
    if (generatedOmeaNotices.remove(notice) != null) {
      return;
    } else if (!isInterestingTransaction(notice)) {
      return;
    }

    // Sets a Current only when the notifying thread has none, leaving an existing one in place.
    if (Instance.getCurrent() == null) {
      Instance.setCurrent(new Current(instance, "designer/omea"));
    }

    readerWriterLock.writeLock().lock();
    try {
      instance.getPalioConnector().transactionStart();
      try {
        Object[] versionFromDatabase = instance.getPalioConnector().readLine("select VALUE from P_CONFIG where NAME = 'PORTAL_VERSION'");
        // Returning here skips commit, but transactionStop and the unlock still run in the finally
        // blocks; the notifyAll below is skipped.
        if (versionFromDatabase == null) {
          //nothing to update here - it's odd...
          return;
        }
        long currentVersion = Long.parseLong((String) versionFromDatabase[0]);
        // The database version is bumped even when nothing is cached, so a later load sees the new
        // number.
        long newVersion = currentVersion + 1;
        instance.getPalioConnector().write("UPDATE P_CONFIG set VALUE = ? where NAME = 'PORTAL_VERSION'", new Object[]{Long.toString(newVersion)});

        // With no cached structure nothing needs merging; the next read loads everything at the
        // new version.
        if (fullStructure != null) {
          //jesli mamy cokolwiek wczesniej pobranego, to wypada cos wykonac

          PortalStructureDeltaData delta = createStructureDeltaFromTransactionNotice(notice);

          if (recentDeltaStructures.size() >= KEEP_RECENT_TRANSACTIONS) {
            recentDeltaStructures.remove(recentDeltaStructures.firstKey());
          }

          delta.setSinceVersion(currentVersion);
          delta.setVersion(newVersion);
          recentDeltaStructures.put(currentVersion, delta);

          fullStructure.importStructure(delta, true);
        }

        instance.getPalioConnector().commit();
      } catch (PalioException ex) {
        instance.getPalioConnector().rollback();
        throw ex;
      } finally {
        instance.getPalioConnector().transactionStop();
      }
    } catch (PalioException ex) {
      Logger.getLogger(instance, "jdesigner3").error("Cannot handle transaction notification from old jDesigner", ex);
    } finally {
      readerWriterLock.writeLock().unlock();
    }

    if (DELAY_UPDATING_THREADS) {
      synchronized (updateDelayerBarrier) {
        updateDelayerBarrier.notifyAll();
      }
    }
  }

  /**
   * Each handler, then the page-privileges handler, adds to the delta whatever part of the notice
   * falls in its pools.
   */
  private PortalStructureDeltaData createStructureDeltaFromTransactionNotice(TransactionNotice notice) throws PalioException {
    PortalStructureDeltaData delta = new PortalStructureDeltaData();

    for (PortalServiceDatabaseAbstractHandler<?, ?> databaseHandler : databaseHandlers) {
      databaseHandler.fillDeltaStructure(instance, delta, notice);
    }

    databasePagesPrivs.fillDeltaStructure(delta, notice);

    return delta;
  }

  /**
   * True if any deleted, changed or created id belongs to a pool handled by one of the handlers.
   */
  private static boolean isInterestingTransaction(TransactionNotice notice) {
    return isInterestingSet(notice.getDeletedObjects())
            || isInterestingSet(notice.getChangedObjects())
            || isInterestingSet(notice.getCreatedObjects());
  }

  /**
   * A null set counts as uninteresting; the loop returns at the first id whose pool any handler
   * accepts.
   */
  private static boolean isInterestingSet(Set<OmeaObjectId> objects) {
    if (objects == null) {
      return false;
    }
    for (OmeaObjectId object : objects) {
      OmeaPool pool = object.getPool();
      for (PortalServiceDatabaseAbstractHandler<?, ?> databaseHandler : databaseHandlers) {
        if (databaseHandler.isPoolHandled(pool)) {
          return true;
        }
      }
      if (databasePagesPrivs.isPoolHandled(pool)) {
        return true;
      }
    }
    return false;
  }
}
