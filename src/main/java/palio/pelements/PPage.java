package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import palio.Current;
import palio.CurrentListener;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.compiler.MethodCaller;

/**
 * Page with all its attributes.
 * This class implements PElement, so it can be stored
 * inside cache.
 *
 * IMM static allows Page Caching. Static page does not change between requests,
 * so it is enough to buffer the first reply and use it for all other requests for
 * the same page.
 *
 * To check if a page is static the body must be executed. Double check pattern is used
 * to prevent busy locks.
 *
 * If body or any object executed by it changes, static marker is reset and reply buffer dropped.
 *
 */
public final class PPage implements Serializable, PElement {

    // ------------------------------------------------------- static fields --

    private static final long serialVersionUID = -4991702791493737528L;

    // -------------------------------------------------------------- fields --

    private Instance instance;
    private Long ID;
    private Long typeID;
    private Long mimeTypeID;
    private Long headerID;
    private Long bodyID;
    private long visitedCount;
    private Date created;
    private Date lastUpdated;
    private Date lastVisited;
    private String name;
    private String code;
    private boolean isProtected;
    private boolean reqUniqueID;
    private boolean notBinary;
    private boolean noChecksum;
    private Set<Long> accessPrivs;
    private boolean langCategoryCode;


    // IMM static fields

    private ReentrantReadWriteLock  pageLock = new ReentrantReadWriteLock();
    private Boolean isStatic;
    private String cachedBody;
    private Collection<Long> dependentObjects;
    private String eTag;
    private boolean bodyFailed;


    // -------------------------------------------------------- constructor --

    /**
     * Full PPage Constructor.
     *
     * @param instance of this page
     * @param ID of this page in db
     * @param typeID of this page in db
     * @param mimeTypeID of this page in db
     * @param headerID of this page in db
     * @param bodyID of this page in db
     * @param created date of this page in db
     * @param lastUpdated date of this page in db
     * @param lastVisited date of this page in db
     * @param visitedCount visit count of this page in db
     * @param name of this page in db
     * @param code of this page in db
     * @param isProtected of this page
     * @param reqUniqueID of this page
     * @param isBinary of this page
     * @param noChecksum of this page
     * @param privsFromSQL of this page in db
     * @param langCategoryCode of language used in code objects
     */
    @SuppressWarnings({"unchecked"})
    public PPage(Instance instance, Long ID, Long typeID, Long mimeTypeID, Long headerID, Long bodyID,
                 Date created, Date lastUpdated, Date lastVisited, Long visitedCount,
                 String name, String code, boolean isProtected, boolean reqUniqueID, boolean isBinary,
                 boolean noChecksum, boolean langCategoryCode, LinkedList privsFromSQL) {
        this.accessPrivs = new TreeSet<Long>();

        this.instance = instance;
        this.ID = ID;
        this.typeID = typeID;
        this.headerID = headerID;
        this.bodyID = bodyID;
        this.created = created;
        this.lastUpdated = lastUpdated;
        this.lastVisited = lastVisited;
        this.visitedCount = visitedCount != null ? visitedCount : 0;
        this.name = name;
        this.code = code;
        this.mimeTypeID = mimeTypeID;
        this.isProtected = isProtected;
        this.reqUniqueID = reqUniqueID;
        this.notBinary = !isBinary;
        this.noChecksum = noChecksum;
        this.langCategoryCode = langCategoryCode;

        for (Object aPrivsFromSQL : privsFromSQL)
            accessPrivs.add(
                    (Long) (((Object[]) aPrivsFromSQL)[0]));
    }

    // -------------------------------------------------------------- getters --

    public final Long getID() {
        return ID;
    }

    public final Long getHeaderID() {
        return headerID;
    }

    public final Long getBodyID() {
        return bodyID;
    }

    public final String getName() {
        return name;
    }

    public final String getCode() {
        return code;
    }

    public final Long getMimeTypeID() {
        return mimeTypeID;
    }

    public final Date getCreated() {
        return created;
    }

    public final Date getLastUpdated() {
        // IMM static, lastUpdated is refreshed from the objects executed by the body
        pageLock.readLock().lock();
        try {
            if (isStatic != null) {
                return lastUpdated;
            }
        } finally {
            pageLock.readLock().unlock();
        }


        pageLock.writeLock().lock();
        try {
            refreshStatic(Instance.getCurrent());
            return lastUpdated;
        } finally {
            pageLock.writeLock().unlock();
        }
    }

    public final Date getLastVisited() {
        return lastVisited;
    }

    public final Long getVisitedCount() {
        return visitedCount;
    }

    public boolean isLangCategoryCode() {
        return langCategoryCode;
    }

    public final String getMimeType() throws PalioException {
        return mimeTypeID != null ? instance.getMimeType(mimeTypeID).getValue() : null;
    }

    public final boolean isNotBinary() {
        return notBinary;
    }

    public final boolean isProtected() {
        return isProtected;
    }

    public final boolean reqUniqueID() {
        return reqUniqueID;
    }

    public final boolean noChecksum() {
        return noChecksum;
    }

    // ------------------------------------------------------------ methods --

    public final void writeHeader() throws PalioException {
        if (headerID != null) {
            instance.getObject(headerID).execute(null);
        }
    }

    private void visiting() throws PalioException {
        // shared instances do not keep page statistics
        if (instance.isShared())
            return;
        visitedCount++;
        lastVisited = new Date();
        instance.getPalioConnector().visitingPage(ID, visitedCount, lastVisited);
    }

    private void refreshStatic(Current current) {
        // static marker
        try {
            if (bodyID != null) {
                PObject body = instance.getObject(bodyID);
                isStatic = body != null && (body.getType() == PObject.Type.EVVOTIX_STATIC ||
                        body.getType().getFamily() == PObject.TypeFamily.STATIC);
            } else {
                isStatic = false;
            }
            // cache content and create etag
            if (isStatic) {
                dependentObjects = new TreeSet<Long>();
                // set listener
                CurrentListener cl = new CurrentListener() {
                    @Override
                    public void willExecuteObject(PObject object) {
                        dependentObjects.add(object.getID());
                        // set last modification date based on object modification time
                        Date objLastUpdated = object.getLastUpdated();
                        if (PPage.this.lastUpdated == null ||
                                objLastUpdated.compareTo(PPage.this.lastUpdated)>0) {
                            PPage.this.lastUpdated = objLastUpdated;
                        }
                    }

                    @Override
                    public void executionStarted() {
                        // nothing
                    }

                    @Override
                    public void executionFinished() {
                        // nothing
                    }
                };
                // set temporary out and body listener
                final StringWriter buffer = new StringWriter(8*1024);
                PrintWriter lastOut = current.getWriter();
                PrintWriter tempOut = new PrintWriter(buffer);
                current.setWriter(tempOut);
                current.addCurrentListener(cl);
                bodyFailed = false;
                try {
                    executeBody(current);
                } finally {
                    // unset out and listener
                    current.setWriter(lastOut);
                    current.removeCurrentListener(cl);
                }
                if (bodyFailed) {
                    isStatic = false;
                    cachedBody = null;
                    dependentObjects = null;
                    return;
                }
                // create etag
                cachedBody = buffer.toString();
                eTag = code + "_" + lastUpdated.getTime() + "_" + cachedBody.length();
            } else {
                // turn off cache
                cachedBody = null;
                dependentObjects = null;
            }
        } catch (PalioException pe) {
            isStatic = false;
            cachedBody = null;
            dependentObjects = null;
        }
    }

    public final void writeBody() throws PalioException {
        if (instance.isPageStatistic())
            visiting();

        Current current = Instance.getCurrent();

        boolean done = false;
        boolean microLockLeak = false;
        // IMM static check with locking
        pageLock.readLock().lock();
        try {
            if (isStatic != null) {
                if (isStatic) {
                    current.getWriter().write(cachedBody);
                    done = true;
                } else {
                    microLockLeak = true; // body is executed outside of the lock
                    done = true;
                }
            }
        } finally {
            pageLock.readLock().unlock();
        }
        if (microLockLeak)
            executeBody(current);
        if (done)
            return;

        // write locking..
        pageLock.writeLock().lock();
        try {
            refreshStatic(current);
            if (isStatic) {
                current.getWriter().write(cachedBody);
                return;
            }
        } finally {
            pageLock.writeLock().unlock();
        }

        executeBody(current);
    }

    public void notifyObjectChanged(Long objectID) {
        pageLock.readLock().lock();
        try {
            if (objectID == null || objectID.equals(bodyID) ||
                (dependentObjects != null && dependentObjects.contains(objectID))) { // micro lock leak
                // static state is reset below
            } else {
                return;
            }
        } finally {
            pageLock.readLock().unlock();
        }

        pageLock.writeLock().lock();
        try {
            isStatic = null;
            cachedBody = null;
            dependentObjects = null;
        } finally {
            pageLock.writeLock().unlock();
        }
    }


    private void executeBody(Current current) throws PalioException {
        if (bodyID != null) {
            if (instance.isRestrictExceptions()) {
                MethodCaller.enableTryHandling();

                try {
                    current.fireExecutionStarted(); // page visitors listeners
                    instance.getObject(bodyID).executeAsRoot(current.getParams());
                } catch (Throwable t) {
                    // write error
                    current.setLastException(t);
                    if (pageLock.isWriteLockedByCurrentThread())
                        bodyFailed = true;
                    current.writeError(Messages.getLabel("Error.MethodException"), null, null, null, t, true);
                } finally {
                    MethodCaller.disableTryHandling();
                }
            } else {
                current.fireExecutionStarted(); // page visitors listeners
                instance.getObject(bodyID).executeAsRoot(current.getParams());
            }
        }
    }

    public final void addAccessPriv(Long ID) {
        accessPrivs.add(ID);
    }

    public final void delAccessPriv(Long ID) {
        accessPrivs.remove(ID);
    }

    public final boolean canAccess(PSession ses) throws PalioException {
        if (ses != null) {
            Long regionID = ses.getRegionID();
            if (instance.isSessionStoreRegion() && regionID != null) {
                for (Long p : accessPrivs)
                    if (ses.hasPriv(p, regionID))
                        return true;
            } else {
                for (Long p : accessPrivs)
                    if (ses.hasPriv(p))
                        return true;
            }
        }
        return false;
    }

    /**
     * This returns static flag, refreshing it if it is not known yet, see IMM
     */
    public boolean isStatic() {
        // IMM static check with locking
        pageLock.readLock().lock();
        try {
            if (isStatic != null) {
                return isStatic;
            }
        } finally {
            pageLock.readLock().unlock();
        }

        // write locking..
        pageLock.writeLock().lock();
        try {
            refreshStatic(Instance.getCurrent());
            return isStatic;
        } finally {
            pageLock.writeLock().unlock();
        }
    }

    // ------------------------------------------------------------- private --

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(ID);
        out.writeObject(typeID);
        out.writeObject(mimeTypeID);
        out.writeObject(headerID);
        out.writeObject(bodyID);
        out.writeObject(created);
        out.writeObject(lastUpdated);
        out.writeObject(lastVisited);
        out.writeObject(visitedCount);
        out.writeObject(name);
        out.writeObject(code);
        out.writeBoolean(isProtected);
        out.writeBoolean(reqUniqueID);
        out.writeBoolean(notBinary);
        out.writeBoolean(noChecksum);
        out.writeBoolean(langCategoryCode);
        out.writeObject(accessPrivs);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ID = (Long) in.readObject();
        typeID = (Long) in.readObject();
        mimeTypeID = (Long) in.readObject();
        headerID = (Long) in.readObject();
        bodyID = (Long) in.readObject();
        created = (Date) in.readObject();
        lastUpdated = (Date) in.readObject();
        lastVisited = (Date) in.readObject();
        visitedCount = (Long) in.readObject();
        name = (String) in.readObject();
        code = (String) in.readObject();
        isProtected = in.readBoolean();
        reqUniqueID = in.readBoolean();
        notBinary = in.readBoolean();
        noChecksum = in.readBoolean();
        langCategoryCode = in.readBoolean();
        accessPrivs = (Set<Long>)in.readObject();
        // the lock is not serialized, so it is created again
        pageLock = new ReentrantReadWriteLock();
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    // IMM static getter
    public String getETag() {
        return eTag;
    }

    public Long getTypeID() {
        return typeID;
    }
}
