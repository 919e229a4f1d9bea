/*
 * Keeps the instance's caches in step with committed database transactions, and when a cluster
 * exists, passes each committed notice on to it. A commit first goes to the cluster and then to
 * performUpdate. performUpdate is static and takes the instance and notice as arguments, so it can
 * run apart from a listener. It sorts the notice's changed, deleted and created ids by pool name
 * into sets of keys. It evicts those keys from the element-by-code cache and the per-kind caches,
 * and then decides separately whether to drop the whole privs-to-roles hierarchy.
 */
package palio.services.designer;

import java.util.Set;
import java.util.TreeSet;

import palio.Instance;
import palio.cluster.Cluster;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * ContextLister, ktry aktualizuje cache Instancji, gdy w
 * bazie danych zostanie wykonana transakcja. Update nastpuje
 * zarwno po stronie lokalnej, jak i zdalnej (jeli dziaamy
 * jako serwer klastra).
 */

public class InstanceCacheUpdater implements ContextListener
{
  //
  // Atrybuty:
  //

  private final Instance instance;

  //
  // Konstruktor:
  //

  public InstanceCacheUpdater(Instance instance)
  {
    // The instance is dereferenced on every commit, so a null here fails at the first commit
    // rather than at construction.
    this.instance = instance;
  }

  //
  // Metody interfejsu ContextListener:
  //

  public void contextOpened()
  {
  }

  public void contextClosed()
  {
  }

  /**
   * The cluster is told before the local caches are touched, so if sendDesignerChanges throws, the
   * local update for this notice does not run.
   */
  public void transactionCommited(TransactionNotice transactionNotice)
  {
    Cluster cluster = instance.getCluster();
    // With no cluster, only the local caches are updated.
    if (cluster != null)
      cluster.sendDesignerChanges(transactionNotice);

    performUpdate(instance, transactionNotice);
  }

  /**
   * Wykonuje aktualizacj cache-y dla podanej instancji
   * i transakcji.
   */

  public static void performUpdate(Instance instance, TransactionNotice t)
  {
    // The two updates read the same notice independently, so their order does not change which
    // entries are cleared.
    updateGeneralAndCodeCaches(instance, t);
    updatePrivsToRolesHierarchy(instance, t);
  }

  /**
   * Drops the hierarchy at most once and returns on the first match, because clearing is
   * all-or-nothing. A changed "roles" id triggers it, but a changed "privs" id does not, while
   * created or deleted ids in either pool do. For example, a transaction that only edits a priv
   * leaves the hierarchy intact, but one that creates a priv clears it.
   */
  private static void updatePrivsToRolesHierarchy(Instance instance, TransactionNotice t)
  {
    for(OmeaObjectId id : t.getChangedObjects())
    {
      String poolId = id.getPool().getId();
      if (poolId.equals("roles"))
      {
        instance.clearPrivsToRolesHierarchy();
        return;
      }
    }
    for(OmeaObjectId id : t.getCreatedObjects())
    {
      String poolId = id.getPool().getId();
      if (poolId.equals("roles") || poolId.equals("privs"))
      {
        instance.clearPrivsToRolesHierarchy();
        return;
      }
    }
    for(OmeaObjectId id : t.getDeletedObjects())
    {
      String poolId = id.getPool().getId();
      if (poolId.equals("roles") || poolId.equals("privs"))
      {
        instance.clearPrivsToRolesHierarchy();
        return;
      }
    }
  }

  /**
   * Each set stays null until its first matching id, so kinds the transaction never touched skip
   * clearing entirely. TreeSet collapses repeated keys, so the same page reached through both
   * "pages" and "pages privs" is cleared once. The casts assume every key is a Long, and any other
   * key type throws ClassCastException.
   */
  private static void updateGeneralAndCodeCaches(Instance instance, TransactionNotice t)
  {
    //
    // Zbieramy informacje o tym, co trzeba wyrzuci z cache:
    //

    Set<Long>
    types = null,
    pages = null,
    objects = null,
    media = null,
    mimeTypes = null,
    privs = null,
    roles = null;

    // Pair pools contribute a single side. For example, a changed "pages privs" id whose left part
    // has key 5 adds 5 to pages, and "privs roles" adds its right part's key to roles.
    for(OmeaObjectId id : t.getChangedObjects())
    {
      String poolId = id.getPool().getId();
      if (poolId.equals("types"))
        (types != null ? types : (types=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("pages"))
        (pages != null ? pages : (pages=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("pages privs"))
        (pages != null ? pages : (pages=new TreeSet<Long>())).add((Long)((SimplePool.Id)((PairPool.Id)id).getLeft()).getKey());
      else if (poolId.equals("objects") || poolId.equals("object tags"))
        (objects != null ? objects : (objects=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("mime types"))
        (mimeTypes != null ? mimeTypes : (mimeTypes=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("media") || poolId.equals("media contents"))
        (media != null ? media : (media=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("privs"))
        (privs != null ? privs : (privs=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("roles"))
        (roles != null ? roles : (roles=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("privs roles"))
        (roles != null ? roles : (roles=new TreeSet<Long>())).add((Long)((SimplePool.Id)((PairPool.Id)id).getRight()).getKey());
    }
    // Deleted ids map to sets exactly as changed ids do.
    for(OmeaObjectId id : t.getDeletedObjects())
    {
      String poolId = id.getPool().getId();
      if (poolId.equals("types"))
        (types != null ? types : (types=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("pages"))
        (pages != null ? pages : (pages=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("pages privs"))
        (pages != null ? pages : (pages=new TreeSet<Long>())).add((Long)((SimplePool.Id)((PairPool.Id)id).getLeft()).getKey());
      else if (poolId.equals("objects") || poolId.equals("object tags"))
        (objects != null ? objects : (objects=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("mime types"))
        (mimeTypes != null ? mimeTypes : (mimeTypes=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("media") || poolId.equals("media contents"))
        (media != null ? media : (media=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("privs"))
        (privs != null ? privs : (privs=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("roles"))
        (roles != null ? roles : (roles=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
      else if (poolId.equals("privs roles"))
        (roles != null ? roles : (roles=new TreeSet<Long>())).add((Long)((SimplePool.Id)((PairPool.Id)id).getRight()).getKey());
    }
    // For created ids, only the two pair pools and "objects"/"object tags" add keys; created ids
    // of any other pool add nothing here.
    for(OmeaObjectId id : t.getCreatedObjects())
    {
      String poolId = id.getPool().getId();
      if (poolId.equals("pages privs"))
        (pages != null ? pages : (pages=new TreeSet<Long>())).add((Long)((SimplePool.Id)((PairPool.Id)id).getLeft()).getKey());
      else if (poolId.equals("privs roles"))
        (roles != null ? roles : (roles=new TreeSet<Long>())).add((Long)((SimplePool.Id)((PairPool.Id)id).getRight()).getKey());
      else if (poolId.equals("objects") || poolId.equals("object tags"))
        (objects != null ? objects : (objects=new TreeSet<Long>())).add((Long)((SimplePool.Id)id).getKey());
    }

    //
    // Aktualizacja cache elementowo-kodowego:
    //

    if (objects != null)
      instance.getElementByCodeCache().clearCache(Instance.OBJECT, objects);
    // Only objects, types, media and pages are evicted from the element-by-code cache; mime types,
    // privs and roles are not.
    if (types != null)
      instance.getElementByCodeCache().clearCache(Instance.TREE_TYPE, types);
    if (media != null)
      instance.getElementByCodeCache().clearCache(Instance.MEDIA, media);
    if (pages != null)
      instance.getElementByCodeCache().clearCache(Instance.PAGE, pages);

    //
    // Zrzucanie cache:
    //

    if (types != null)
      instance.clear(Instance.TREE_TYPE, types);
    // Each non-null set is then cleared from the instance cache of its own kind.
    if (pages != null)
      instance.clear(Instance.PAGE, pages);
    if (objects != null)
      instance.clear(Instance.OBJECT, objects);
    if (media != null)
      instance.clear(Instance.MEDIA, media);
    if (mimeTypes != null)
      instance.clear(Instance.MIME_TYPE, mimeTypes);
    if (privs != null)
      instance.clear(Instance.PRIV, privs);
    if (roles != null)
      instance.clear(Instance.ROLE, roles);
  }
}
